/*
 * Draws one skin limb as a textured box of 4 by 12 by 4 pixels (3 wide for slim arms), clipped to
 * a height range and optionally bent about its middle. draw picks the box origin and texture
 * origins, clamps the range, fills the shared rotation arrays R and RH, then calls cube once for
 * the base layer and once for the outer layer. cube emits the faces through quad, and quad emits
 * four vertices through vertex, which applies the bend and then the pose matrices. R and RH are
 * static and rewritten by each bent draw, so draw calls must not interleave.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws a player skin limb, arm or leg, base and outer layer, clipped to a height range, with the
 * lower half optionally bent about the middle of the limb.
 */
final class SkinLimb43 {

    /**
     * Number of quads emitted, raised once in each quad call and never reset here.
     */
    static long quads;

    private SkinLimb43() {}

    /** Full bend rotation, applied to vertices below the limb's middle. */
    private static final float[] R = new float[9];

    /** Half bend rotation, applied to vertices at the limb's middle. */
    private static final float[] RH = new float[9];

    /**
     * Draws the part of the limb between the model heights y0 and y1. {@code bend} holds the
     * direction of the bend axis and the bend angle; null or a near-zero angle draws it straight.
     * The bend only applies when the drawn range starts at or below the limb's middle.
     */
    static void draw(
            PoseStack pose,
            VertexConsumer out,
            boolean arm,
            boolean right,
            boolean slim,
            float y0,
            float y1,
            float[] bend,
            int light,
            int overlay) {
        float w = arm && slim ? 3f : 4f;
        float h = 12f, d = 4f;
        // Box origin x: legs span -2..2 about the pivot, the right arm sits to the negative side
        // and the left arm starts at -1; arms also start 2 pixels above their pivot.
        float bx = arm ? (right ? (slim ? -2f : -3f) : -1f) : -2f;
        float by = arm ? -2f : 0f;
        float bz = -2f;
        int u, v, uo, vo;
        // Texture origins on a 64 by 64 skin: for example, the right arm uses (40,16) for the base
        // and (40,32) for the outer layer.
        if (arm) {
            u = right ? 40 : 32;
            v = right ? 16 : 48;
            uo = right ? 40 : 48;
            vo = right ? 32 : 48;
        } else {
            u = right ? 0 : 16;
            v = right ? 16 : 48;
            uo = 0;
            vo = right ? 32 : 48;
        }
        // Clamps the requested range to the box; for an arm the box spans -2..10, so y0=4 and
        // y1=20 give ys=4 and ye=10.
        float ys = Math.max(by, y0), ye = Math.min(by + h, y1);
        // An empty or inverted range draws nothing.
        if (ye <= ys + 1e-4f) {
            return;
        }
        // bend[0] is the direction of the bend axis in the horizontal plane, and bend[1] is the
        // angle.
        float angle = bend == null ? 0f : bend[1];
        boolean bent = Math.abs(angle) > 1e-5f;
        if (bent) {
            // The axis (cos, 0, sin) has unit length, which rot's formula needs.
            float kx = Mth.m_14089_(bend[0]), kz = Mth.m_14031_(bend[0]);
            rot(kx, kz, angle, R);
            // RH uses half the angle for vertices exactly at the middle, so the seam sits halfway
            // between the straight and bent parts.
            rot(kx, kz, angle * 0.5f, RH);
        }
        // Pivot at the box's horizontal centre and mid height: 4 for arms (-2 + 6) and 6 for legs.
        float pivX = bx + w * 0.5f, pivY = by + h * 0.5f;
        // If the range starts above the middle, the whole piece is drawn straight, including any
        // part below the middle, even though R and RH were filled.
        bent &= ys >= pivY - 1e-4f;
        // Base skin layer, then the outer layer grown by 0.25.
        cube(pose, out, u, v, bx, by, bz, w, h, d, 0f, ys, ye, bent, pivX, pivY, light, overlay);
        cube(pose, out, uo, vo, bx, by, bz, w, h, d, 0.25f, ys, ye, bent, pivX, pivY, light, overlay);
    }

    /**
     * Emits the box faces grown by g on every side, limited vertically to ys..ye; the caps are
     * drawn only when the range reaches the box's ends.
     */
    private static void cube(
            PoseStack pose,
            VertexConsumer out,
            int u,
            int v,
            float bx,
            float by,
            float bz,
            float w,
            float h,
            float d,
            float g,
            float ys,
            float ye,
            boolean bent,
            float pivX,
            float pivY,
            int light,
            int overlay) {
        float x0 = bx - g, x1 = bx + w + g, z0 = bz - g, z1 = bz + d + g;
        // Tells whether the range touches the box's true top or bottom, within a small tolerance.
        boolean top = ys <= by + 1e-4f, bottom = ye >= by + h - 1e-4f;
        // Only true ends are pushed out by g, so clipped pieces meet exactly at the cut instead of
        // overlapping.
        float ya = top ? by - g : ys, yb = bottom ? by + h + g : ye;
        // Texture column edges; with u=40, d=4 and w=4 they are 40, 44, 48, 52, 52 and 56, while
        // slim (w=3) gives 40, 44, 47, 50, 51 and 54.
        float col0 = u, col1 = u + d, col2 = u + d + w, col3 = u + d + w + w, col4 = u + d + w + d, col5 = u + d + w + d + w;
        float row0 = v, row1 = v + d;
        // Side texture rows follow the clipped range, so a piece samples only its own strip; ys=4
        // with by=-2 and v=16 gives va = 20 + 6 = 26.
        float va = row1 + (ys - by), vb = row1 + (ye - by);
        // m is the pose's position matrix and n is its normal matrix.
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // The top cap samples columns col1..col2 over rows row0..row1, with normal -y because
        // model y grows downward.
        if (top) {
            quad(
                    out,
                    m,
                    n,
                    bent,
                    pivX,
                    pivY,
                    pivY,
                    x1,
                    ya,
                    z1,
                    col2,
                    row0,
                    x0,
                    ya,
                    z1,
                    col1,
                    row0,
                    x0,
                    ya,
                    z0,
                    col1,
                    row1,
                    x1,
                    ya,
                    z0,
                    col2,
                    row1,
                    0,
                    -1,
                    0,
                    light,
                    overlay);
        }
        // The bottom cap samples columns col2..col3, with its rows running row1 to row0.
        if (bottom) {
            quad(
                    out,
                    m,
                    n,
                    bent,
                    pivX,
                    pivY,
                    pivY,
                    x1,
                    yb,
                    z0,
                    col3,
                    row1,
                    x0,
                    yb,
                    z0,
                    col2,
                    row1,
                    x0,
                    yb,
                    z1,
                    col2,
                    row0,
                    x1,
                    yb,
                    z1,
                    col3,
                    row0,
                    0,
                    1,
                    0,
                    light,
                    overlay);
        }
        // -x side, texture columns col0..col1.
        quad(
                out,
                m,
                n,
                bent,
                pivX,
                pivY,
                pivY,
                x0,
                ya,
                z0,
                col1,
                va,
                x0,
                ya,
                z1,
                col0,
                va,
                x0,
                yb,
                z1,
                col0,
                vb,
                x0,
                yb,
                z0,
                col1,
                vb,
                -1,
                0,
                0,
                light,
                overlay);
        // -z side, columns col1..col2.
        quad(
                out,
                m,
                n,
                bent,
                pivX,
                pivY,
                pivY,
                x1,
                ya,
                z0,
                col2,
                va,
                x0,
                ya,
                z0,
                col1,
                va,
                x0,
                yb,
                z0,
                col1,
                vb,
                x1,
                yb,
                z0,
                col2,
                vb,
                0,
                0,
                -1,
                light,
                overlay);
        // +x side, columns col2..col4, one depth wide.
        quad(
                out,
                m,
                n,
                bent,
                pivX,
                pivY,
                pivY,
                x1,
                ya,
                z1,
                col4,
                va,
                x1,
                ya,
                z0,
                col2,
                va,
                x1,
                yb,
                z0,
                col2,
                vb,
                x1,
                yb,
                z1,
                col4,
                vb,
                1,
                0,
                0,
                light,
                overlay);
        // +z side, columns col4..col5.
        quad(
                out,
                m,
                n,
                bent,
                pivX,
                pivY,
                pivY,
                x0,
                ya,
                z1,
                col5,
                va,
                x1,
                ya,
                z1,
                col4,
                va,
                x1,
                yb,
                z1,
                col4,
                vb,
                x0,
                yb,
                z1,
                col5,
                vb,
                0,
                0,
                1,
                light,
                overlay);
    }

    private static final float[] P = new float[3], N = new float[3];

    /**
     * Sends the four corners in the order a, b, c, d, all with one shared normal.
     */
    private static void quad(
            VertexConsumer out,
            Matrix4f m,
            Matrix3f n,
            boolean bent,
            float pivX,
            float pivY,
            float join,
            float ax,
            float ay,
            float az,
            float au,
            float av,
            float bx,
            float by,
            float bz,
            float bu,
            float bv,
            float cx,
            float cy,
            float cz,
            float cu,
            float cv,
            float dx,
            float dy,
            float dz,
            float du,
            float dv,
            float nx,
            float ny,
            float nz,
            int light,
            int overlay) {
        vertex(out, m, n, bent, pivX, pivY, ax, ay, az, au, av, nx, ny, nz, light, overlay);
        vertex(out, m, n, bent, pivX, pivY, bx, by, bz, bu, bv, nx, ny, nz, light, overlay);
        vertex(out, m, n, bent, pivX, pivY, cx, cy, cz, cu, cv, nx, ny, nz, light, overlay);
        vertex(out, m, n, bent, pivX, pivY, dx, dy, dz, du, dv, nx, ny, nz, light, overlay);
        quads++;
    }

    private static void vertex(
            VertexConsumer out,
            Matrix4f m,
            Matrix3f n,
            boolean bent,
            float pivX,
            float pivY,
            float x,
            float y,
            float z,
            float u,
            float v,
            float nx,
            float ny,
            float nz,
            int light,
            int overlay) {
        // y grows downward, so this affects vertices at or below the middle: those strictly below
        // use the full rotation R, and those at the middle use the half rotation RH.
        if (bent && y >= pivY - 1e-4f) {
            float[] r = y > pivY + 1e-4f ? R : RH;
            // x and y are taken relative to the pivot, while z is used as is because the box is
            // centred on z = 0 (bz=-2, d=4).
            float dx = x - pivX, dy = y - pivY;
            float tx = pivX + r[0] * dx + r[1] * dy + r[2] * z;
            float ty = pivY + r[3] * dx + r[4] * dy + r[5] * z;
            float tz = r[6] * dx + r[7] * dy + r[8] * z;
            // The normal is turned by the same rotation so lighting follows the bent faces.
            float mx = r[0] * nx + r[1] * ny + r[2] * nz;
            float my = r[3] * nx + r[4] * ny + r[5] * nz;
            float mz = r[6] * nx + r[7] * ny + r[8] * nz;
            x = tx;
            y = ty;
            z = tz;
            nx = mx;
            ny = my;
            nz = mz;
        }
        // Converts pixels to blocks, at 16 pixels per block.
        float px = x / 16f, py = y / 16f, pz = z / 16f;
        // JOML's mCR names column C and row R, so m30..m32 add the translation.
        float wx = m.m00() * px + m.m10() * py + m.m20() * pz + m.m30();
        float wy = m.m01() * px + m.m11() * py + m.m21() * pz + m.m31();
        float wz = m.m02() * px + m.m12() * py + m.m22() * pz + m.m32();
        float ex = n.m00() * nx + n.m10() * ny + n.m20() * nz;
        float ey = n.m01() * nx + n.m11() * ny + n.m21() * nz;
        float ez = n.m02() * nx + n.m12() * ny + n.m22() * nz;
        // Renormalizes the transformed normal; the 1e-12 term keeps the division finite for a zero
        // normal.
        float l = (float) (1 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
        // Emits a white vertex with texture coordinates scaled to the 64 by 64 skin.
        out.m_5954_(wx, wy, wz, 1f, 1f, 1f, 1f, u / 64f, v / 64f, overlay, light, ex * l, ey * l, ez * l);
    }

    /** Row-major rotation by {@code a} about the horizontal axis (kx, 0, kz). */
    static void rot(float kx, float kz, float a, float[] r) {
        // Rodrigues' rotation with the axis's y component fixed at 0; for example, kx=1, kz=0 and
        // a=90° give rows (1,0,0), (0,0,-1) and (0,1,0), a quarter turn about x.
        float c = Mth.m_14089_(a), s = Mth.m_14031_(a), t = 1 - c;
        r[0] = c + kx * kx * t;
        r[1] = -kz * s;
        r[2] = kx * kz * t;
        r[3] = kz * s;
        r[4] = c;
        r[5] = -kx * s;
        r[6] = kz * kx * t;
        r[7] = kx * s;
        r[8] = c + kz * kz * t;
    }
}
