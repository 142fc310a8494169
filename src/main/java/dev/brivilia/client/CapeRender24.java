/*
 * Turns a 13-by-25 vertex cape mesh into render quads: an outer shell, an inner lining and a hem
 * joining them, with an optional alpha dissolve and a glowing band along the dissolve front. draw
 * first calls outer, which resamples each row at 1 to 4 times the column density into the static
 * scratch arrays OP, ON, IN and CN. It then emits shell, lining and hem quads from those arrays
 * and records counts in public static fields. sweepEdge reads the shell left by the latest draw,
 * so it must follow a draw made with the same sub. constrain repairs and limits a mesh before
 * drawing, and frame and rotation build an orthonormal axis set; every scratch vector, matrix and
 * array here is static and is overwritten by the next call.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 12x24 cape mesh renderer: pleated outer shell, inner lining, rolled hem,
 * dissolve sweep and draw metrics.
 */
public final class CapeRender24 {
    public static final int SUB = 4;
    /**
     * Pleat depth along the normal, used by outer only when sub is above 1, so the 12-column draw
     * stays flat.
     */
    public static final float RIPPLE = 0.012F;
    /**
     * RIPPLE_SEAM0 and RIPPLE_SEAM1 bound the v range over which CapeShape6.smoothstep fades the
     * ripple in below the neck.
     */
    public static final float RIPPLE_SEAM0 = 0.03F;
    public static final float RIPPLE_SEAM1 = 0.30F;
    /**
     * Distance the lining sits behind the shell; outer scales it by max(LINING_SEAM_FLOOR,
     * smoothstep), so it never drops below 0.015 * 0.20 = 0.003.
     */
    public static final float THICKNESS = 0.015F;
    public static final float LINING_SEAM_V = 0.25F;
    public static final float LINING_SEAM_FLOOR = 0.20F;
    /**
     * Side hems start at this row, so rows 0 and 1 get no side hem quads.
     */
    public static final int HEM_FIRST_ROW = 2;
    /**
     * Lift along the normal applied to both shell and lining near the neck, faded out by v =
     * SEAM_LIFT_V.
     */
    public static final float SEAM_LIFT = 0.004F;
    public static final float SEAM_LIFT_V = 0.125F;
    /**
     * Grey level used for both the outer shell and the lining; the hem uses HEM_TINT instead.
     */
    public static final float LINING_TINT = 1.0F;
    public static final float HEM_TINT = 0.90F;

    /**
     * Number of full pleat waves across the width; sway shifts their phase by up to 0.15 of a wave
     * per row.
     */
    private static final float FOLDS = 6.0F;
    private static final float FOLD_SWAY = 0.15F;
    /**
     * Texture coordinate inset so hem quads sample just inside the texture edge rather than on it.
     */
    private static final float EDGE_UV = 0.002F;

    private static final int RCOLS = 48;
    /**
     * Outer shell positions: 25 rows of up to RCOLS + 1 = 49 vertices, three floats each, sized
     * for the largest sub of 4; vertex (r, k) starts at (r * w + k) * 3.
     */
    private static final float[] OP = new float[25 * (RCOLS + 1) * 3];
    /**
     * Outer normals, either the interpolated base normal or, when sub > 1, a finite-difference
     * normal taken from OP.
     */
    private static final float[] ON = new float[25 * (RCOLS + 1) * 3];
    /**
     * Interpolated base normals; the lining is drawn with these negated.
     */
    private static final float[] CN = new float[25 * (RCOLS + 1) * 3];
    /**
     * Lining positions, same layout as OP, so one offset addresses the matching vertex in OP, ON,
     * CN and IN.
     */
    private static final float[] IN = new float[25 * (RCOLS + 1) * 3];

    /**
     * Metrics written by the 7-argument draw: frame count, quads emitted, outer column count,
     * smallest shell-to-lining gap and clamped row count.
     */
    public static long liningFrames;
    public static int lastCapeQuads;
    public static int lastCapeColumns;
    public static float lastMinThickness;
    public static int lastRows = 24;

    public static long dissolveDraws;
    /**
     * Per-vertex alpha indexed r * w + k, filled only while dissolving; alphaOf turns a float
     * offset into this index by dividing by 3.
     */
    private static final float[] ALPHA = new float[25 * 49];
    /**
     * Set by each draw and read by alphaOf, so it stays in force for every vertex emitted until
     * the next draw.
     */
    private static boolean dissolving;

    // Sweep height of row 0 and the height step per row.
    static final float ROW_PX = 0.9123333F;
    /**
     * Row r lies at SEAM_PX + r * ROW_PX on the sweep scale; row 24 is at 0.32 + 24 * 0.9123333 =
     * 22.216.
     */
    static final float SEAM_PX = 0.32F;

    // Shared scratch vectors - callers consume the result immediately.
    private static final Vector3f COL0 = new Vector3f(), COL1 = new Vector3f(), COL2 = new Vector3f(), COL3 = new Vector3f();
    /**
     * Scratch for frame(); the Matrix3f it returns is FRAME_OUT, which the next frame call
     * overwrites.
     */
    private static final Matrix4f FRAME4 = new Matrix4f();
    private static final Matrix3f FRAME3 = new Matrix3f(), FRAME_OUT = new Matrix3f();

    private CapeRender24() {}

    /**
     * Runs the matrix check on the 4x4 matrix of the pose stack's current entry.
     */
    public static boolean preview(PoseStack poseStack) {
        return preview(poseStack.m_85850_().m_252922_());
    }

    /**
     * True when any of the first three model matrix columns is non-finite or
     * scaled outside 0.2..4.
     */
    static boolean preview(Matrix4f modelView) {
        // Each of the first three columns holds one axis's scale; a uniform scale of 0.1 gives
        // length 0.1, under 0.2, so the method returns true, as it does for NaN, which fails
        // isFinite.
        for (int i = 0; i < 3; i++) {
            modelView.getColumn(i, COL0);
            float len = COL0.length();
            if (!Float.isFinite(len) || len < 0.2F || len > 4.0F) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts how often constrain replaced a mesh holding NaN or infinite coordinates.
     */
    public static long nanFallbacks;

    /** rotation(model^-1 * view): fabric-local axes into camera space. */
    static Matrix3f frame(Matrix4f model, Matrix4f view) {
        // JOML's mul(view) multiplies on the right, giving model^-1 * view before the 3x3 part is
        // taken.
        FRAME4.set(model).invert().mul(view);
        FRAME3.set(FRAME4);
        return rotation(FRAME3, FRAME_OUT);
    }

    /**
     * Gram-Schmidt + cross product basis: NaN/degenerate axes collapse to exact
     * identity.
     */
    static Matrix3f rotation(Matrix3f in) { return rotation(in, new Matrix3f()); }

    /**
     * Builds an orthonormal basis from the input columns: x is normalized, y has its x component
     * removed and is normalized, and z becomes x cross y, flipped to keep the input's handedness.
     * NaN input, an x shorter than 1e-5, or a y parallel to x gives identity. COL1 to COL3 are
     * reused scratch, so x, y and z are only valid until the next call.
     */
    static Matrix3f rotation(Matrix3f in, Matrix3f out) {
        Vector3f x = in.getColumn(0, COL1), y = in.getColumn(1, COL2), z = in.getColumn(2, COL3);
        if (!finite(x) || !finite(y) || !finite(z) || x.lengthSquared() < 1.0e-10F) {
            return out.identity();
        }
        x.normalize();
        // Gram-Schmidt step, y -= (x.y) x; for example x = (1,0,0) and y = (1,1,0) gives y =
        // (0,1,0).
        y.fma(-x.dot(y), x);
        if (y.lengthSquared() < 1.0e-10F) {
            return out.identity();
        }
        y.normalize();
        // keep the same handedness as the input so no face flips
        float cx = x.y * y.z - x.z * y.y;
        float cy = x.z * y.x - x.x * y.z;
        float cz = x.x * y.y - x.y * y.x;
        // A negative dot product means the input z is mirrored against x cross y, so the cross
        // product is negated; a zero input z leaves it unflipped.
        if (cx * z.x + cy * z.y + cz * z.z < 0.0F) {
            cx = -cx; cy = -cy; cz = -cz;
        }
        z.set(cx, cy, cz);
        return out.setColumn(0, x).setColumn(1, y).setColumn(2, z);
    }

    private static boolean finite(Vector3f v) {
        return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    /**
     * Replaces a mesh holding non-finite positions with the pristine shape, pins
     * the neck row and caps each vertical edge length. Returns the longest edge.
     */
    static float constrain(CapeShape6.Mesh mesh) {
        float[] p = mesh.positions;
        // One bad coordinate replaces the whole array with the cached pristine shape, not just
        // that vertex.
        for (float c : p) {
            if (!Float.isFinite(c)) {
                System.arraycopy(pristine().positions, 0, p, 0, p.length);
                nanFallbacks++;
                break;
            }
        }
        // Pins the 13 neck vertices in a straight line: x = (c * 2 / 12 - 1) * 0.37, so c = 0
        // gives -0.37, c = 6 gives 0 and c = 12 gives 0.37, at y = 0 and z = 0.036.
        for (int c = 0; c <= 12; c++) {
            int i = mesh.index(0, c);
            p[i] = ((float) c * 2.0F / 12.0F - 1.0F) * 0.37F;
            p[i + 1] = 0.0F;
            p[i + 2] = 0.036F;
        }

        final float maxEdge = 0.086F;
        float largest = 0.0F;
        // Rows are walked top down, so a lower vertex pulled up here is already in place when the
        // next row's edge is measured against it.
        for (int r = 1; r <= 24; r++) {
            for (int c = 0; c <= 12; c++) {
                int up = mesh.index(r - 1, c), down = mesh.index(r, c);
                float dx = p[down] - p[up];
                float dy = p[down + 1] - p[up + 1];
                float dz = p[down + 2] - p[up + 2];
                float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Pulls the lower vertex toward the upper one along the same direction; an edge of
                // 0.172 gives s = 0.5, placing it at the midpoint.
                if (len > maxEdge) {
                    float s = maxEdge / len;
                    p[down] = p[up] + dx * s;
                    p[down + 1] = p[up + 1] + dy * s;
                    p[down + 2] = p[up + 2] + dz * s;
                    len = maxEdge;
                }
                largest = Math.max(largest, len);
            }
        }
        // Normals are rebuilt after all moves so that outer's offsets follow the final shape.
        CapeShape6.normals(mesh);
        return largest;
    }

    /**
     * Cached pristine shape, built once on first use with fixed arguments and shared by constrain
     * and previewMesh.
     */
    private static CapeShape6.Mesh preview;

    private static CapeShape6.Mesh pristine() {
        if (preview == null) {
            preview = CapeShape6.make(0.0F, 1.0F, 0.16F, 0.0F, 0.0F);
        }
        return preview;
    }

    private static final CapeShape6.Mesh PREVIEW_OUT = new CapeShape6.Mesh();

    /**
     * Copies the cached shape into PREVIEW_OUT, so edits to the result leave the cache intact, but
     * the same object is returned and refilled on every call.
     */
    static CapeShape6.Mesh previewMesh() {
        CapeShape6.Mesh src = pristine();
        System.arraycopy(src.positions, 0, PREVIEW_OUT.positions, 0, src.positions.length);
        System.arraycopy(src.normals, 0, PREVIEW_OUT.normals, 0, src.normals.length);
        return PREVIEW_OUT;
    }

    static int draw(VertexConsumer consumer, PoseStack poseStack, CapeShape6.Mesh mesh, int light, int sub) {
        // Full 24 rows, and a NaN front turns the dissolve off.
        return draw(consumer, poseStack, mesh, light, sub, 24, Float.NaN);
    }

    /**
     * Outer ripple/thickness at 1..4x column density plus the inner lining and
     * the rolled hem.
     */
    static int draw(VertexConsumer consumer, PoseStack poseStack, CapeShape6.Mesh mesh, int light, int sub, int rows, float sweepFront) {
        // Clamps sub to 1..4 and rows to 2..24; sub 9 becomes 4, giving 48 columns, which matches
        // RCOLS.
        sub = Math.max(1, Math.min(4, sub));
        rows = Math.max(2, Math.min(24, rows));
        lastRows = rows;
        int columns = 12 * sub;
        int w = columns + 1;
        // outer always fills all 25 rows, whatever rows is; only drawing stops at row rows.
        outer(mesh, sub);

        Matrix4f m = poseStack.m_85850_().m_252922_();
        Matrix3f n = poseStack.m_85850_().m_252943_();
        int quads = 0;
        float minThickness = Float.MAX_VALUE;

        // Dissolve: per-vertex alpha relative to the sweep front.
        dissolving = Float.isFinite(sweepFront);
        // A NaN or infinite front disables the dissolve, and alphaOf then returns 1.
        if (dissolving) {
            dissolveDraws++;
            for (int r = 0; r <= rows; r++) {
                float vr = SEAM_PX + r * ROW_PX;
                for (int k = 0; k < w; k++) {
                    ALPHA[r * w + k] = sweepAlpha(sweepFront, vr, k / (float) (w - 1));
                }
            }
        }

        // v spans 0..1 across the drawn rows, so with rows = 12 each row covers 1/12 of the
        // texture height.
        float band = 1f / rows;
        // Outer shell: one quad per dense column, wound top-left, top-right, bottom-right,
        // bottom-left, with ON normals as given.
        for (int r = 0; r < rows; r++) {
            float v0 = r * band, v1 = (r + 1) * band;
            for (int col = 0; col < w - 1; col++) {
                float u0 = col / (float) (w - 1), u1 = (col + 1) / (float) (w - 1);
                int p0 = (r * w + col) * 3, p1 = (r * w + col + 1) * 3;
                int p2 = ((r + 1) * w + col + 1) * 3, p3 = ((r + 1) * w + col) * 3;
                put(consumer, m, n, OP, ON, p0, LINING_TINT, u0, v0, light, 1.0F);
                put(consumer, m, n, OP, ON, p1, LINING_TINT, u1, v0, light, 1.0F);
                put(consumer, m, n, OP, ON, p2, LINING_TINT, u1, v1, light, 1.0F);
                put(consumer, m, n, OP, ON, p3, LINING_TINT, u0, v1, light, 1.0F);
                quads++;
            }
        }

        // Lining: only the 12 base columns, taking every sub-th IN vertex (sub 4, c 2 uses vertex
        // 8), wound in reverse with CN normals negated so it faces away from the shell.
        for (int r = 0; r < rows; r++) {
            float v0 = r * band, v1 = (r + 1) * band;
            for (int c = 0; c < 12; c++) {
                float u0 = c / 12.0F, u1 = (c + 1) / 12.0F;
                int p0 = (r * w + c * sub) * 3, p1 = (r * w + (c + 1) * sub) * 3;
                int p2 = ((r + 1) * w + (c + 1) * sub) * 3, p3 = ((r + 1) * w + c * sub) * 3;
                put(consumer, m, n, IN, CN, p0, LINING_TINT, u0, v0, light, -1.0F);
                put(consumer, m, n, IN, CN, p3, LINING_TINT, u0, v1, light, -1.0F);
                put(consumer, m, n, IN, CN, p2, LINING_TINT, u1, v1, light, -1.0F);
                put(consumer, m, n, IN, CN, p1, LINING_TINT, u1, v0, light, -1.0F);
                quads++;
            }
        }

        // Measures the shell-to-lining gap at every vertex of all 25 rows, not just the drawn
        // rows.
        for (int i = 0; i < 25 * w * 3; i += 3) {
            float dx = OP[i] - IN[i], dy = OP[i + 1] - IN[i + 1], dz = OP[i + 2] - IN[i + 2];
            minThickness = Math.min(minThickness, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        }

        // Rolled hem along both side edges and the bottom edge.
        for (int r = HEM_FIRST_ROW; r < rows; r++) {
            // Left edge: column 0 joined to its inner copy, with column 1 supplying the inward
            // reference; the right edge uses columns and columns - 1.
            quads += hem(consumer, m, n, r * w * 3, (r + 1) * w * 3, (r * w + 1) * 3, EDGE_UV, r * band, EDGE_UV, (r + 1) * band, light);
            quads += hem(consumer, m, n, (r * w + columns) * 3, ((r + 1) * w + columns) * 3,
                    (r * w + columns - 1) * 3, 1.0F - EDGE_UV, r * band, 1.0F - EDGE_UV, (r + 1) * band, light);
        }
        // Bottom hem along row rows, with row rows - 1 as the inward reference and v held just
        // inside 1.
        for (int c = 0; c < columns; c++) {
            quads += hem(consumer, m, n, (rows * w + c) * 3, (rows * w + c + 1) * 3, ((rows - 1) * w + c) * 3,
                    c / (float) columns, 1.0F - EDGE_UV, (c + 1) / (float) columns, 1.0F - EDGE_UV, light);
        }

        liningFrames++;
        lastCapeQuads = quads;
        lastCapeColumns = columns;
        lastMinThickness = minThickness;
        return quads;
    }

    private static void outer(CapeShape6.Mesh mesh, int sub) {
        float[] p = mesh.positions, nn = mesh.normals;
        int w = 12 * sub + 1;
        for (int r = 0; r <= 24; r++) {
            float v = r / 24.0F;
            // Ripple grows from 0.4 to 1.0 of RIPPLE down the cape and is zero for sub 1.
            float ripple = sub > 1 ? RIPPLE * (0.4F + 0.6F * v) * CapeShape6.smoothstep(RIPPLE_SEAM0, RIPPLE_SEAM1, v) : 0.0F;
            float thickness = THICKNESS * Math.max(LINING_SEAM_FLOOR, CapeShape6.smoothstep(0.0F, LINING_SEAM_V, v));
            float lining = SEAM_LIFT * (1.0F - CapeShape6.smoothstep(0.0F, SEAM_LIFT_V, v));
            // Per-row phase shift of the pleats, one full sine cycle from neck to hem.
            float sway = FOLD_SWAY * (float) Math.sin(Math.PI * 2.0 * v);
            for (int k = 0; k < w; k++) {
                // Dense column k lies between base columns sc and sc + 1 at fraction f; capping sc
                // at 11 maps the last k, 12 * sub, to sc 11 with f = 1. With sub 4, k = 10 gives
                // sc 2 and f 0.5.
                int sc = Math.min(11, k / sub);
                float f = (k - sc * sub) / (float) sub;
                int a = mesh.index(r, sc), b = mesh.index(r, sc + 1);
                float nx = nn[a] + (nn[b] - nn[a]) * f;
                float ny = nn[a + 1] + (nn[b + 1] - nn[a + 1]) * f;
                float nz = nn[a + 2] + (nn[b + 2] - nn[a + 2]) * f;
                float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A near-zero blended normal, as from two opposite base normals, falls back to +z.
                if (nl > 1.0e-6F) {
                    nx /= nl;
                    ny /= nl;
                    nz /= nl;
                } else {
                    nx = 0.0F;
                    ny = 0.0F;
                    nz = 1.0F;
                }
                float u = k / (float) (w - 1);
                // 1 + sin keeps the pleat between 0 and twice the ripple, so the shell only moves
                // outward.
                float pleat = ripple * (1.0F + (float) Math.sin(Math.PI * 2.0 * (FOLDS * u + sway)));

                int o = (r * w + k) * 3;
                float px = p[a] + (p[b] - p[a]) * f;
                float py = p[a + 1] + (p[b + 1] - p[a + 1]) * f;
                float pz = p[a + 2] + (p[b + 2] - p[a + 2]) * f;
                OP[o] = px + nx * (pleat + lining);
                OP[o + 1] = py + ny * (pleat + lining);
                OP[o + 2] = pz + nz * (pleat + lining);

                // Each base vertex is pushed back along its own unnormalized normal before
                // blending, so the lining tracks the base normals rather than the blended one.
                IN[o] = p[a] - nn[a] * thickness + (p[b] - nn[b] * thickness - p[a] + nn[a] * thickness) * f;
                IN[o + 1] = p[a + 1] - nn[a + 1] * thickness + (p[b + 1] - nn[b + 1] * thickness - p[a + 1] + nn[a + 1] * thickness) * f;
                IN[o + 2] = p[a + 2] - nn[a + 2] * thickness + (p[b + 2] - nn[b + 2] * thickness - p[a + 2] + nn[a + 2] * thickness) * f;
                // The neck lift moves the lining outward by the same amount as the shell, so the
                // gap there is not narrowed by it.
                if (lining > 0.0F) {
                    IN[o] += nx * lining;
                    IN[o + 1] += ny * lining;
                    IN[o + 2] += nz * lining;
                }

                CN[o] = nx;
                CN[o + 1] = ny;
                CN[o + 2] = nz;
                ON[o] = nx;
                ON[o + 1] = ny;
                ON[o + 2] = nz;
            }
        }
        // With sub 1 there is no ripple, and ON keeps the interpolated normals.
        if (sub == 1) {
            return;
        }
        // Recomputes ON from OP with central differences across columns and rows, one-sided at the
        // edges; reads come only from OP, so overwriting ON in place does not affect neighbours.
        for (int r = 0; r <= 24; r++) {
            int r0 = Math.max(0, r - 1), r1 = Math.min(24, r + 1);
            for (int k = 0; k < w; k++) {
                int c0 = (r * w + Math.max(0, k - 1)) * 3, c1 = (r * w + Math.min(w - 1, k + 1)) * 3;
                int u0 = (r0 * w + k) * 3, u1 = (r1 * w + k) * 3;
                float tx = OP[c1] - OP[c0], ty = OP[c1 + 1] - OP[c0 + 1], tz = OP[c1 + 2] - OP[c0 + 2];
                float sx = OP[u1] - OP[u0], sy = OP[u1 + 1] - OP[u0 + 1], sz = OP[u1 + 2] - OP[u0 + 2];
                float nx = ty * sz - tz * sy, ny = tz * sx - tx * sz, nz = tx * sy - ty * sx;
                float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                int o = (r * w + k) * 3;
                // The new normal is kept only if it is long enough and on the same side as the
                // interpolated one; otherwise the interpolated one stays.
                if (!(nl >= 1.0e-7F && nx * ON[o] + ny * ON[o + 1] + nz * ON[o + 2] > 0.0F)) {
                    continue;
                }
                ON[o] = nx / nl;
                ON[o + 1] = ny / nl;
                ON[o + 2] = nz / nl;
            }
        }
    }

    private static int hem(
            VertexConsumer consumer,
            Matrix4f m,
            Matrix3f n,
            int outerA,
            int outerB,
            int innerA,
            float uA,
            float vA,
            float uB,
            float vB,
            int light
    ) {
        // Outward direction at the edge, from the inward neighbour toward the edge vertex, with
        // its component along the outer normal removed.
        float ex = OP[outerA] - OP[innerA];
        float ey = OP[outerA + 1] - OP[innerA + 1];
        float ez = OP[outerA + 2] - OP[innerA + 2];
        float nx = ON[outerA], ny = ON[outerA + 1], nz = ON[outerA + 2];
        float normal = ex * nx + ey * ny + ez * nz;
        ex -= normal * nx;
        ey -= normal * ny;
        ez -= normal * nz;
        float edgeLength = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        // The negated test also rejects NaN, so a degenerate edge adds no quad and returns 0.
        if (!(edgeLength > 1.0e-7F)) {
            return 0;
        }
        ex /= edgeLength;
        ey /= edgeLength;
        ez /= edgeLength;

        float ax = OP[outerB] - OP[outerA];
        float ay = OP[outerB + 1] - OP[outerA + 1];
        float az = OP[outerB + 2] - OP[outerA + 2];
        float bx = IN[outerA] - OP[outerA];
        float by = IN[outerA + 1] - OP[outerA + 1];
        float bz = IN[outerA + 2] - OP[outerA + 2];
        float pleatX = ay * bz - az * by;
        float pleatY = az * bx - ax * bz;
        float pleatZ = ax * by - ay * bx;
        // The cross product of the edge direction and the shell-to-lining offset is compared with
        // the outward direction to pick a winding whose facing matches e; all four vertices use e
        // as their normal.
        boolean rightHanded = pleatX * ex + pleatY * ey + pleatZ * ez >= 0.0F;
        if (rightHanded) {
            hemVertex(consumer, m, n, OP, outerA, uA, vA, light, ex, ey, ez);
            hemVertex(consumer, m, n, OP, outerB, uB, vB, light, ex, ey, ez);
            hemVertex(consumer, m, n, IN, outerB, uB, vB, light, ex, ey, ez);
            hemVertex(consumer, m, n, IN, outerA, uA, vA, light, ex, ey, ez);
        } else {
            hemVertex(consumer, m, n, OP, outerA, uA, vA, light, ex, ey, ez);
            hemVertex(consumer, m, n, IN, outerA, uA, vA, light, ex, ey, ez);
            hemVertex(consumer, m, n, IN, outerB, uB, vB, light, ex, ey, ez);
            hemVertex(consumer, m, n, OP, outerB, uB, vB, light, ex, ey, ez);
        }
        return 1;
    }

    private static void hemVertex(
            VertexConsumer consumer,
            Matrix4f m,
            Matrix3f n,
            float[] p,
            int i,
            float u,
            float v,
            int light,
            float nx,
            float ny,
            float nz
    ) {
        // i indexes OP and IN alike, so alphaOf finds the same alpha for shell and lining copies
        // of a vertex.
        emit(consumer, m, n, p[i], p[i + 1], p[i + 2], HEM_TINT, alphaOf(i), u, v, light, nx, ny, nz);
    }

    private static void put(VertexConsumer consumer, Matrix4f m, Matrix3f n, float[] p, float[] nn, int at, float tint, float u, float v, int light, float sign) {
        // sign is -1 for the lining, flipping each normal to face the other way.
        emit(consumer, m, n, p[at], p[at + 1], p[at + 2], tint, alphaOf(at), u, v, light, nn[at] * sign, nn[at + 1] * sign, nn[at + 2] * sign);
    }

    private static float alphaOf(int at) {
        return dissolving ? ALPHA[at / 3] : 1.0F;
    }

    /**
     * Transforms one vertex and its normal by the pose and emits it with a
     * grey tint.
     */
    static void emit(VertexConsumer consumer, Matrix4f m, Matrix3f n, float x, float y, float z, float tint, float alpha, float u, float v, int light, float nx, float ny, float nz) {
        // Position is m times (x, y, z, 1) with JOML column-major elements; m30..m32 is the
        // translation. The normal is multiplied by n without renormalizing.
        float wx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
        float wy = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
        float wz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
        float mx = n.m00() * nx + n.m10() * ny + n.m20() * nz;
        float my = n.m01() * nx + n.m11() * ny + n.m21() * nz;
        float mz = n.m02() * nx + n.m12() * ny + n.m22() * nz;
        consumer.m_5954_(wx, wy, wz, tint, tint, tint, alpha, u, v, OverlayTexture.f_118083_, light, mx, my, mz);
    }

    /** Like emit, but with an explicit RGBA colour. */
    static void emitColor(VertexConsumer consumer, Matrix4f m, Matrix3f n, float x, float y, float z, float r, float g, float b, float a, float u, float v, int light, float nx, float ny, float nz) {
        float wx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
        float wy = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
        float wz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
        float mx = n.m00() * nx + n.m10() * ny + n.m20() * nz;
        float my = n.m01() * nx + n.m11() * ny + n.m21() * nz;
        float mz = n.m02() * nx + n.m12() * ny + n.m22() * nz;
        consumer.m_5954_(wx, wy, wz, r, g, b, a, u, v, OverlayTexture.f_118083_, light, mx, my, mz);
    }

    /**
     * Dissolve support: alpha at height {@code v} relative to the jagged sweep
     * front, ramping from 0.1 up to 1 over SWEEP_RAMP.
     */
    static float sweepAlpha(float front, float v, float u01) {
        // d is how far the jagged front lies beyond v; alpha = clamp(0.1 + d / 0.7), so d = 0
        // gives 0.1, d >= 0.63 gives 1, and d <= -0.07 gives 0.
        float d = front + jag(u01, sweepTime) - v;
        return Math.max(0.0F, Math.min(1.0F, 0.10F + d / SWEEP_RAMP));
    }

    /** Glow intensity at a point: peaks on the front line, dies off +-band. */
    static float sweepGlow(float front, float v, float u01) {
        // Linear falloff: a distance of 0.8 from the jagged front gives 0.5, and 1.6 or more gives
        // 0.
        float dist = Math.abs(front + jag(u01, sweepTime) - v);
        return Math.max(0.0F, 1.0F - dist / GLOW_BAND);
    }

    /**
     * Draws the glowing band of the outer shell around the sweep front, using
     * the shell built by the last draw. Fullbright and nudged out along the
     * normal so it sits on top of the fabric. Returns quads emitted.
     */
    static int sweepEdge(VertexConsumer consumer, PoseStack poseStack, int sub, int rows, float front, float flicker) {
        // Must match the sub of the draw that filled OP and ON, since it sets the row stride w.
        sub = Math.max(1, Math.min(4, sub));
        int columns = 12 * sub;
        int w = columns + 1;
        Matrix4f m = poseStack.m_85850_().m_252922_();
        Matrix3f n = poseStack.m_85850_().m_252943_();
        int quads = 0;
        for (int r = 0; r < rows; r++) {
            float vTop = SEAM_PX + r * ROW_PX;
            float vBottom = vTop + ROW_PX;
            // jag never exceeds 1.2 in size, so a margin of GLOW_BAND plus 1.5 keeps every row the
            // band could touch.
            if (vBottom < front - GLOW_BAND - 1.5F || vTop > front + GLOW_BAND + 1.5F) {
                continue;
            }
            for (int col = 0; col < columns; col++) {
                float u0 = col / (float) columns, u1 = (col + 1) / (float) columns;
                float g00 = sweepGlow(front, vTop, u0), g01 = sweepGlow(front, vTop, u1);
                float g11 = sweepGlow(front, vBottom, u1), g10 = sweepGlow(front, vBottom, u0);
                // Skips quads whose four corners are all almost unlit.
                if (g00 + g01 + g11 + g10 < 0.01F) {
                    continue;
                }
                int p0 = (r * w + col) * 3, p1 = (r * w + col + 1) * 3;
                int p2 = ((r + 1) * w + col + 1) * 3, p3 = ((r + 1) * w + col) * 3;
                glowVertex(consumer, m, n, p0, g00 * flicker, u0, r / 24.0f);
                glowVertex(consumer, m, n, p1, g01 * flicker, u1, r / 24.0f);
                glowVertex(consumer, m, n, p2, g11 * flicker, u1, (r + 1) / 24.0f);
                glowVertex(consumer, m, n, p3, g10 * flicker, u0, (r + 1) / 24.0f);
                quads++;
            }
        }
        return quads;
    }

    private static void glowVertex(VertexConsumer consumer, Matrix4f m, Matrix3f n, int i, float glow, float u, float v) {
        // Offset along ON that lifts the glow just above the outer shell.
        float out = 0.0015f;
        float x = OP[i] + ON[i] * out, y = OP[i + 1] + ON[i + 1] * out, z = OP[i + 2] + ON[i + 2] * out;
        float wx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
        float wy = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
        float wz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
        float mx = n.m00() * ON[i] + n.m10() * ON[i + 1] + n.m20() * ON[i + 2];
        float my = n.m01() * ON[i] + n.m11() * ON[i + 1] + n.m21() * ON[i + 2];
        float mz = n.m02() * ON[i] + n.m12() * ON[i + 1] + n.m22() * ON[i + 2];
        // warm white glow; alpha follows the intensity
        float g = Math.max(0.0F, Math.min(1.0F, glow));
        // Colour (g, 0.9g, 0.62g) with alpha g, lit with the fixed packed light 0xF000F0.
        consumer.m_5954_(wx, wy, wz, g, g * 0.9f, g * 0.62f, g, u, v, OverlayTexture.f_118083_, 0xF000F0, mx, my, mz);
    }

    /** Three-sine wobble of the sweep front across the cape width. */
    static float jag(float u01, float time) {
        // Amplitudes 0.55, 0.35 and 0.30 bound the sum to plus or minus 1.2; the middle term moves
        // against time while the others move with it.
        float q = (float) Math.sin(u01 * 23.0f + time * 1.7f) * 0.55F
                + (float) Math.sin(u01 * 61.0f - time * 2.9f) * 0.35F;
        return q + (float) Math.sin(u01 * 7.0f + time * 0.6f) * 0.30F;
    }

    /**
     * Distance over which sweepAlpha rises from 0 at d = -0.07 to 1 at d = 0.63.
     */
    static final float SWEEP_RAMP = 0.70F;   // alpha ramp width
    /**
     * Half-width of the glow band on the sweep scale.
     */
    static final float GLOW_BAND = 1.6F;
    /**
     * Time input to jag, shared by sweepAlpha and sweepGlow and set outside this class.
     */
    static float sweepTime;
}
