package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.item.SuitStyle;
import java.util.Arrays;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class SuitRelief26 {
    // System-property kill switch; the field itself may still be toggled at runtime.
    public static boolean reliefEnabled = !Boolean.getBoolean("brivilia.suitReliefOff");
    /**
     * Counts glow quads lost to a full buffer, across all captures; nothing here resets it.
     */
    public static long glowDropped;
    private static final float[][] WIDE = faces(false);
    private static final float[][] SLIM = faces(true);
    /**
     * Created lazily by begin and shared by every Capture; quads accumulate across captures.
     */
    private static Glow glowBuffer;

    // Glow buffer: captured quads whose UV bounds fall inside a glow rect.
    // 8 floats (position, uv, normal) and 2 ints (color, overlay) per vertex.
    private static final class Glow {
        static final int MAX_QUADS = 3072;
        final float[] f = new float[MAX_QUADS * 32];
        final int[] c = new int[MAX_QUADS * 8];
        int quads;
    }

    /**
     * Reusable vertex sink that collects four vertices per quad and processes each full quad;
     * begin must run before use, since it resets all counters and state.
     */
    public static final class Capture implements VertexConsumer {
        private static final int MAX_GRID = 64;
        private static final int MAX_FRONT = 48;
        private static final int REC = 34;
        private static final int MAX_X = 64;
        VertexConsumer out;
        boolean slim;
        boolean shield;
        boolean relief = true;
        int piece = 7;
        boolean busy;
        Profile prof;
        Profile above;
        Profile below;
        float poseK;
        final float[] notchW = new float[5];
        boolean mirrored;
        private float f00;
        private float f01;
        private float f02;
        private float f10;
        private float f11;
        private float f12;
        private float f20;
        private float f21;
        private float f22;
        private float g00;
        private float g01;
        private float g02;
        private float g10;
        private float g11;
        private float g12;
        private float g20;
        private float g21;
        private float g22;
        private final Matrix3f matP = new Matrix3f();
        private final Matrix3f matN = new Matrix3f();
        private final float[] qx = new float[4];
        private final float[] qy = new float[4];
        private final float[] qz = new float[4];
        private final float[] qu = new float[4];
        private final float[] qv = new float[4];
        private final float[] qnx = new float[4];
        private final float[] qny = new float[4];
        private final float[] qnz = new float[4];
        private final int[] qc = new int[4];
        private final int[] qo = new int[4];
        private final int[] ql = new int[4];
        int index;
        float x;
        float y;
        float z;
        float u;
        float v;
        float nx;
        float ny;
        float nz;
        int r = 255;
        int g = 255;
        int b = 255;
        int a = 255;
        int overlayPacked;
        int lightPacked;
        boolean fixed;
        int fixedColor;
        /**
         * Starts at -1, the packed form of opaque white, which matches cr..ca = 1, so the cache is
         * consistent before the first emit.
         */
        private int colorKey = -1;
        private float cr = 1.0F;
        private float cg = 1.0F;
        private float cb = 1.0F;
        private float ca = 1.0F;
        int input;
        int output;
        int chest;
        int arms;
        int collar;
        int legs;
        int edgeVertices;
        int unknown;
        int dropped;
        int hidden;
        int emblemQuads;
        int kneeQuads;
        int capQuads;
        int innerBlends;
        int legTopSink;
        int stitchTris;
        int shieldPoints;
        float maximum;
        boolean glowOn;
        private boolean glowPlateOn;
        private float[] glowPlateRects;
        private boolean glowFace;
        private float[] glowRects;
        private int gIndex;
        private final float[] gs = new float[64];
        private final float[] gt = new float[64];
        private final int[] gsi = new int[64];
        private final int[] gti = new int[64];
        private final boolean[] gw = new boolean[64];
        private final float[] px = new float[4096];
        private final float[] py = new float[4096];
        private final float[] pz = new float[4096];
        private final float[] ps = new float[4096];
        private final float[] pt = new float[4096];
        private final float[] vg = new float[32768];
        private final boolean[] covered = new boolean[4096];
        private final int[] pn = new int[4096];
        private float[] nrmCache;
        private final float[] xs = new float[128];
        private final float[] xt = new float[128];
        private final float[] xx = new float[128];
        private final float[] xy = new float[128];
        private final float[] xz = new float[128];
        private final float[] xnx = new float[128];
        private final float[] xny = new float[128];
        private final float[] xnz = new float[128];
        private final int[] chT = new int[66];
        private final int[] chB = new int[66];
        private final int[] pc = new int[4];
        private final float[][] front = new float[MAX_FRONT][REC];
        private int frontCount;
        private int frontColor;
        private final float[] plx = new float[200];
        private final float[] ply = new float[200];
        private final float[] plz = new float[200];
        private final float[] pnx = new float[200];
        private final float[] pny = new float[200];
        private final float[] pnz = new float[200];
        private final float[] tmp = new float[3];
        private final float[] tmp2 = new float[3];
        private final float[] cn = new float[12];
        private final float[] q4 = new float[12];

        void begin(VertexConsumer out, boolean slim, int piece) {
            begin(out, slim, piece, profile(SuitStyle.S2025), false); // 2025 suit, no glow
        }
        void begin(VertexConsumer out, boolean slim, int piece, Profile prof, boolean glowed) {
            this.out = out; this.slim = slim; this.piece = piece; this.prof = prof;
            this.above = prof; this.below = prof;
            this.relief = reliefEnabled;
            // The shield needs piece bit 1, relief enabled and a profile plate.
            this.shield = (piece & 1) != 0 && this.relief && prof.plate;
            this.busy = true;
            index = 0; legs = collar = arms = chest = output = input = emblemQuads = 0; hidden = 0;
            dropped = unknown = edgeVertices = 0; shieldPoints = stitchTris = 0; legTopSink = 0;
            innerBlends = 0; capQuads = kneeQuads = 0;
            maximum = 0; poseK = 0; mirrored = false; frontCount = 0;
            Arrays.fill(notchW, 0f);
            fixed = false; a = b = g = r = 255; colorKey = -1; ca = cb = cg = cr = 1f;
            gIndex = 0;
            glowOn = false; glowFace = false; glowRects = null;
            glowPlateOn = false; glowPlateRects = null;
            if (glowed && prof.glow != null) {
                // Only pieces with glow rects allocate the shared buffer.
                int gi = piece == 1 ? 0 : piece == 2 ? 1 : piece == 4 ? 2 : -1;
                float[] rs = gi >= 0 ? prof.glow[slim ? 1 : 0][gi] : null;
                if (rs != null && rs.length > 0) { glowRects = rs; glowOn = true; }
                if ((piece & 1) != 0 && prof.glowPlate != null) { glowPlateRects = prof.glowPlate; glowPlateOn = true; }
                if (glowOn || glowPlateOn) {
                    if (glowBuffer == null) glowBuffer = new Glow();
                }
            }
        }
        void pose(PoseStack ps) {
            Matrix4f m = ps.m_85850_().m_252922_();
            float sx = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
            float sy = (float) Math.sqrt(m.m10() * m.m10() + m.m11() * m.m11() + m.m12() * m.m12());
            float sz = (float) Math.sqrt(m.m20() * m.m20() + m.m21() * m.m21() + m.m22() * m.m22());
            // Average axis scale divided by 16; an unscaled pose gives 1/16 = 0.0625. Non-finite
            // or near-zero results become 0.
            float k = (sx + sy + sz) / 3f / 16f;
            poseK = (Float.isFinite(k) && k > 1e-9f) ? k : 0f;
            mirrored = false;
            // Difference between the pose's normal matrix and the one the target applies.
            Matrix3f nrm = matP.set(m).invert().transpose()
                .mul(matN.set(ps.m_85850_().m_252943_()).invert());
            float det = nrm.determinant();
            // Dividing by the cube root of |det| removes uniform scale, so a pose scaled by 2 on
            // every axis gives det 8, scale 2, and unit-scale f values.
            float scale = (float) Math.cbrt(Math.abs(det));
            if (!Float.isFinite(det) || scale <= 1.0e-12f) return; // normals stay uncorrected
            float inv = 1f / scale;
            f00 = nrm.m00() * inv; f01 = nrm.m01() * inv; f02 = nrm.m02() * inv;
            f10 = nrm.m10() * inv; f11 = nrm.m11() * inv; f12 = nrm.m12() * inv;
            f20 = nrm.m20() * inv; f21 = nrm.m21() * inv; f22 = nrm.m22() * inv;
            float ddx = Math.max(Math.max(Math.abs(f00 - 1f), Math.abs(f11 - 1f)), Math.abs(f22 - 1f));
            ddx = Math.max(ddx, Math.max(Math.max(Math.abs(f01), Math.abs(f02)),
                    Math.max(Math.abs(f10), Math.abs(f12))));
            ddx = Math.max(ddx, Math.max(Math.abs(f20), Math.abs(f21)));
            // On this early return mirrored stays false, so stale g values from an earlier pose
            // are never read.
            if (det > 0 && ddx < 1e-3f) return; // near-identity: no correction needed
            Matrix3f inv2 = matN.set(nrm).invert();
            // The g values are the inverse of the normalized f matrix, because the inverse of nrm
            // is multiplied back by scale.
            g00 = inv2.m00() * scale; g01 = inv2.m01() * scale; g02 = inv2.m02() * scale;
            g10 = inv2.m10() * scale; g11 = inv2.m11() * scale; g12 = inv2.m12() * scale;
            g20 = inv2.m20() * scale; g21 = inv2.m21() * scale; g22 = inv2.m22() * scale;
            // Set for any correction that survives the checks, including non-mirroring ones with
            // det > 0; a non-finite inverse leaves normals uncorrected.
            mirrored = Float.isFinite(g00 + g01 + g02 + g10 + g11 + g12 + g20 + g21 + g22);
        }
        void useBends(float[] bends) {
            for (int i = 0; i < 5; i++) {
                // Maps bend 0.08 to t = 0 and 0.25 to t = 1. Needs at least five entries.
                float t = (bends[i] - 0.08f) / 0.17f;
                notchW[i] = smooth(t);
            }
        }
        void end() {
            // An unfinished quad is discarded here without being counted, unlike in flushPartial.
            out = null;
            busy = false;
            index = 0;
            gIndex = 0;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) { this.x = (float) x; this.y = (float) y; this.z = (float) z; return this; }
        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) { this.r = r; this.g = g; this.b = b; this.a = a; return this; }
        @Override
        public VertexConsumer m_7421_(float u, float v) { this.u = u; this.v = v; return this; }
        @Override
        public VertexConsumer m_7122_(int u, int v) { this.overlayPacked = (u & 0xFFFF) | (v << 16); return this; }
        @Override
        public VertexConsumer m_7120_(int u, int v) { this.lightPacked = (u & 0xFFFF) | (v << 16); return this; }
        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) { this.nx = nx; this.ny = ny; this.nz = nz; return this; }
        @Override
        public void m_7404_(int r, int g, int b, int a) { fixed = true; fixedColor = pack(r, g, b, a); }
        @Override
        public void m_141991_() { fixed = false; }
        /**
         * ARGB order, so (255, 0, 0, 255) packs to 0xFFFF0000.
         */
        private static int pack(int r, int g, int b, int a) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF); }
        @Override
        public void m_5752_() {
            qx[index] = x; qy[index] = y; qz[index] = z;
            qu[index] = u; qv[index] = v; qnx[index] = nx; qny[index] = ny; qnz[index] = nz;
            qc[index] = fixed ? fixedColor : pack(r, g, b, a);
            qo[index] = overlayPacked; ql[index] = lightPacked;
            input++;
            index++;
            if (index == 4) {
                // index is reset before process runs, so the quad arrays hold a complete quad
                // while it runs.
                index = 0;
                process();
            }
        }

        // Emits an incomplete quad unchanged only when the whole model is captured.
        void flushPartial() {
            if (piece == 7) {
                for (int i = 0; i < index; i++) {
                    raw(i);
                }
            } else if (index > 0) {
                // Any partial quad counts as one drop, whatever its vertex count.
                dropped++;
            }
            index = 0;
        }

        private void raw(int i) {
            emit(qx[i], qy[i], qz[i], qc[i], qu[i], qv[i], qo[i], ql[i], qnx[i], qny[i], qnz[i]);
        }

        // Applies the mirror correction to the normal before emitting.
        private void put(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx,
                float ny, float nz) {
            if (mirrored) {
                // Multiplies the normal by the g matrix and renormalizes; a near-zero result keeps
                // the incoming normal.
                float ax = g00 * nx + g10 * ny + g20 * nz;
                float ay = g01 * nx + g11 * ny + g21 * nz;
                float az = g02 * nx + g12 * ny + g22 * nz;
                float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
                if (l > 1e-9f) {
                    nx = ax / l;
                    ny = ay / l;
                    nz = az / l;
                }
            }
            emit(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }

        private void emit(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx,
                float ny, float nz) {
            // Cache the unpacked float color for runs of equal colors.
            if (color != colorKey) {
                colorKey = color;
                cr = (color >> 16 & 0xFF) * (1f / 255f);
                cg = (color >> 8 & 0xFF) * (1f / 255f);
                cb = (color & 0xFF) * (1f / 255f);
                ca = (color >>> 24) * (1f / 255f);
            }
            out.m_5954_(x, y, z, cr, cg, cb, ca, u, v, overlay, light, nx, ny, nz);
            output++;
            if (glowFace) {
                glowVertex(x, y, z, color, u, v, overlay, nx, ny, nz);
            }
        }

        // Rects are {uMin, uMax, vMin, vMax} in 64-pixel texture units, with a 0.1 tolerance.
        private boolean glowHits(float u0, float u1, float v0, float v1) {
            float[] rc = glowRects;
            for (int k = 0; k + 3 < rc.length; k += 4) {
                if (u1 >= rc[k] - 0.1f && u0 <= rc[k + 1] + 0.1f && v1 >= rc[k + 2] - 0.1f && v0 <= rc[k + 3] + 0.1f) {
                    return true;
                }
            }
            return false;
        }

        // Stores the vertex into the next glow slot; a completed quad is kept only if its UV bounds hit a glow rect.
        private void glowVertex(float x, float y, float z, int color, float u, float v, int overlay, float nx, float ny,
                float nz) {
            Glow gb = glowBuffer;
            // When the shared buffer is full, vertices are still counted in fours so glowDropped
            // counts whole quads, not vertices.
            if (gb.quads >= Glow.MAX_QUADS) {
                if (++gIndex == 4) {
                    gIndex = 0;
                    glowDropped++;
                }
                return;
            }
            int i = gIndex;
            float[] st = gb.f;
            // Vertices are written straight into the next free slot; the quad is kept only by
            // incrementing gb.quads, otherwise the next quad overwrites it.
            int base = gb.quads * 32;
            int o = base + i * 8;
            st[o] = x;
            st[o + 1] = y;
            st[o + 2] = z;
            st[o + 3] = u;
            st[o + 4] = v;
            st[o + 5] = nx;
            st[o + 6] = ny;
            st[o + 7] = nz;
            int c = gb.quads * 8 + i * 2;
            gb.c[c] = color;
            gb.c[c + 1] = overlay;
            if (++gIndex < 4) {
                return;
            }
            gIndex = 0;
            float u0 = st[base + 3];
            float u1 = u0;
            float v0 = st[base + 4];
            float v1 = v0;
            // Starts at vertex 1's u (8 + 3) and steps one vertex at a time, covering vertices 1
            // to 3; vertex 0 seeded the bounds.
            for (int k = base + 11; k < base + 32; k += 8) {
                float uu = st[k];
                float vv = st[k + 1];
                u0 = uu < u0 ? uu : u0;
                u1 = uu > u1 ? uu : u1;
                v0 = vv < v0 ? vv : v0;
                v1 = vv > v1 ? vv : v1;
            }
            // UVs are scaled to 64-pixel units to match the rects, so u = 0.5 becomes 32.
            u0 *= 64f;
            u1 *= 64f;
            v0 *= 64f;
            v1 *= 64f;
            float[] rc = glowRects;
            for (int k = 0; k + 3 < rc.length; k += 4) {
                if (u1 >= rc[k] - 0.1f && u0 <= rc[k + 1] + 0.1f && v1 >= rc[k + 2] - 0.1f && v0 <= rc[k + 3] + 0.1f) {
                    gb.quads++;
                    return;
                }
            }
        }

        private void passThrough() {
            for (int i = 0; i < 4; i++) {
                raw(i);
            }
        }

        // Finds the model face whose UV rectangle (u, v at [2], [3]; size at [4], [5]) contains the given range.
        private float[] face(float umin, float umax, float vmin, float vmax) {
            float[][] table = slim ? SLIM : WIDE;
            for (float[] f : table) {
                // The first matching face wins; each edge has a 0.001 tolerance, and null means no
                // face contains the range.
                if (umin >= f[2] - 0.001f && umax <= f[2] + f[4] + 0.001f && vmin >= f[3] - 0.001f
                        && vmax <= f[3] + f[5] + 0.001f) {
                    return f;
                }
            }
            return null;
        }

        private boolean has(int bit) {
            return (piece & bit) != 0;
        }

        // First row this piece owns for the part; piece 7 owns everything.
        private float rowsFrom(int part) {
            if (piece == 7) {
                return 0f;
            }
            if (part == 0) {
                // Part 0 splits at row 7.75 between bits 1 and 2; parts other than 0, 1 and 2
                // split at 6.25 between bits 2 and 4.
                return has(1) ? 0f : 7.75f;
            }
            if (part != 1 && part != 2) {
                return has(2) ? 0f : 6.25f;
            }
            return 0f;
        }

        // Last row this piece owns for the part.
        private float rowsTo(int part) {
            if (piece == 7) {
                return 12f;
            }
            if (part == 0) {
                return has(2) ? 12f : 7.75f;
            }
            if (part != 1 && part != 2) {
                return has(4) ? 12f : 6.25f;
            }
            // Parts 1 and 2 belong wholly to bit 1, rows 0 to 10; without that bit the range
            // collapses to 0.
            return has(1) ? 10f : 0f;
        }

        private boolean capWanted(int part, int kind) {
            if (piece == 7) {
                return true;
            }
            if (part == 0) {
                // Kind 0 goes to the lower bit of the part's split and kind 1 to the higher; on
                // parts 1 and 2 only kind 0 with bit 1 is wanted.
                return has(kind == 0 ? 1 : 2);
            }
            if (part != 1 && part != 2) {
                return has(kind == 0 ? 2 : 4);
            }
            return kind == 0 && has(1);
        }

        // Kinds 0 and 1 are caps; others are owned by their row range.
        private boolean owned(int part, int kind, float tLo, float tHi) {
            if (kind != 0 && kind != 1) {
                // A face that straddles a split belongs to no single piece: rows 7 to 8 on part 0
                // fail piece 1 (ends at 7.75) and piece 2 (starts at 7.75), and are owned only by
                // piece 7.
                return tLo >= rowsFrom(part) - 0.001f && tHi <= rowsTo(part) + 0.001f;
            }
            return capWanted(part, kind);
        }
    }
}
