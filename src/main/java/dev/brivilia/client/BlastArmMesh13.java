/*
 * Builds a textured box mesh for one arm, bent above a pivot, as GroundPoseMesh12 quads. mesh
 * samples nine cross sections along the arm, places each around the bent centre line from center
 * and tilts it, then joins neighbouring sections with four side quads and closes both ends with
 * caps. add gives each quad its normal, and texture coordinates come from a 64-unit grid chosen
 * per layer.
 */
package dev.brivilia.client;

import java.util.ArrayList;
import java.util.List;

/** Builds the bent arm mesh used by the blast pose. */
public final class BlastArmMesh13 {
    private static final float UV_INSET = 0.5F / 4096.0F;

    private BlastArmMesh13() {}

    /**
     * Below the pivot at 0.25 the centre line is straight; above it, the remaining length d is
     * rotated by bend in the y–z plane. With bend −1.2217 at y = 0.625, d = 0.375 gives y ≈ 0.378
     * and z ≈ −0.352.
     */
    public static GroundPoseMesh12.V center(boolean right, boolean slim, double y, double bend) {
        double sign = right ? -1.0 : 1.0;
        double x = sign * (slim ? 0.5 : 1.0) / 16.0;
        double pivot = 6.0 / 24.0;
        if (y <= pivot) return new GroundPoseMesh12.V(x, y, 0.0);
        double d = y - pivot;
        return new GroundPoseMesh12.V(x, pivot + d * Math.cos(bend), d * Math.sin(bend));
    }

    /** layer: 0 skin, 1 suit, 2 sleeve overlay. */
    public static List<GroundPoseMesh12.Quad> mesh(boolean right, boolean slim, double bend, int layer) {
        // Bends are clamped to [-1.9, 0], and a NaN or infinite bend becomes 0, a straight arm.
        double angle = Double.isFinite(bend) ? Math.max(-1.9, Math.min(0.0, bend)) : 0.0;
        boolean seam = layer == 2;
        // The texture origin is 40,16 for the right arm (40,32 for its sleeve) and 32,48 for the
        // left arm (48,48 for its sleeve).
        int x0 = right ? 40 : seam ? 48 : 32;
        int y0 = right ? (seam ? 32 : 16) : 48;
        int armWidth = slim ? 3 : 4;
        int width = layer == 1 ? 4 : armWidth;
        // Suit and sleeve shells are inflated so they sit outside the skin. A slim skin section is
        // 3/16 = 0.1875 wide, and the suit over it is 0.1935.
        double inflation = layer == 1 ? 0.003 : seam ? 0.016 : 0.0;
        double sectionWidth = (armWidth / 16.0) + inflation * 2.0;
        double depth = 0.25 + inflation * 2.0;
        // Sample heights cluster between 0.1875 and 0.3125, around the pivot, so the bend stays
        // smooth there.
        double[] y = {-0.125, 0.0, 0.1875, 0.234375, 0.25,
                0.265625, 0.3125, 0.4375, 0.625};
        GroundPoseMesh12.V[][] slices = new GroundPoseMesh12.V[y.length][4];
        for (int i = 0; i < y.length; i++) {
            double local = y[i];
            double theta = angle * GroundPoseMesh12.smooth((local - 0.1875) / 0.125);
            GroundPoseMesh12.V sectionCenter = center(right, slim, local, angle);
            // The suit's end sections are pushed out by the inflation along the arm, down at the
            // bottom and along the bent direction at the tip, so its caps clear the skin's caps.
            if (layer == 1 && i == 0) sectionCenter = sectionCenter.add(new GroundPoseMesh12.V(0.0, -inflation, 0.0));
            if (layer == 1 && i == y.length - 1) {
                sectionCenter = sectionCenter.add(new GroundPoseMesh12.V(
                        0.0, Math.cos(angle) * inflation, Math.sin(angle) * inflation));
            }
            GroundPoseMesh12.V widthAxis = new GroundPoseMesh12.V(1.0, 0.0, 0.0);
            GroundPoseMesh12.V depthAxis = new GroundPoseMesh12.V(0.0, -Math.sin(theta), Math.cos(theta));
            slices[i] = new GroundPoseMesh12.V[]{
                    sectionCenter.add(widthAxis.mul(-sectionWidth / 2.0)).add(depthAxis.mul(-depth / 2.0)),
                    sectionCenter.add(widthAxis.mul(sectionWidth / 2.0)).add(depthAxis.mul(-depth / 2.0)),
                    sectionCenter.add(widthAxis.mul(sectionWidth / 2.0)).add(depthAxis.mul(depth / 2.0)),
                    sectionCenter.add(widthAxis.mul(-sectionWidth / 2.0)).add(depthAxis.mul(depth / 2.0))};
        }
        float[] uLeft = {(x0 + 4) / 64f, (x0 + 4 + width) / 64f,
                (x0 + 4 + width + 4) / 64f, x0 / 64f};
        float[] uRight = {(x0 + 4 + width) / 64f, (x0 + 4 + width + 4) / 64f,
                (x0 + 4 + width + 4 + width) / 64f, (x0 + 4) / 64f};
        List<GroundPoseMesh12.Quad> faces = new ArrayList<>();
        for (int i = 0; i < y.length - 1; i++) {
            for (int c = 0; c < 4; c++) {
                // v maps y from −0.125 to 0.625 onto 12 texels starting at y0 + 4. For y0 = 16, it
                // runs from 20/64 to 32/64.
                float v0 = (float) ((y0 + 4 + y[i] * 16.0 + 2.0) / 64.0);
                float v1 = (float) ((y0 + 4 + y[i + 1] * 16.0 + 2.0) / 64.0);
                // UV_INSET is half a texel of a 4096-wide texture and pulls only the outer edges
                // inward.
                if (i == 0) v0 += UV_INSET;
                if (i == y.length - 2) v1 -= UV_INSET;
                add(faces, layer, slices[i][c], slices[i][(c + 1) % 4], slices[i + 1][(c + 1) % 4],
                        slices[i + 1][c], uLeft[c] + UV_INSET, v0, uRight[c] - UV_INSET, v1);
            }
        }
        GroundPoseMesh12.V[] bottom = slices[0];
        GroundPoseMesh12.V[] tip = slices[slices.length - 1];
        // The bottom cap lists its corners in reverse order, so its normal points opposite to the
        // tip cap's.
        add(faces, layer, bottom[3], bottom[2], bottom[1], bottom[0],
                (x0 + 4) / 64f + UV_INSET, y0 / 64f + UV_INSET,
                (x0 + 4 + width) / 64f - UV_INSET, (y0 + 4) / 64f - UV_INSET);
        add(faces, layer, tip[0], tip[1], tip[2], tip[3],
                (x0 + 4 + width) / 64f + UV_INSET, y0 / 64f + UV_INSET,
                (x0 + 4 + width * 2) / 64f - UV_INSET, (y0 + 4) / 64f - UV_INSET);
        return faces;
    }

    private static void add(List<GroundPoseMesh12.Quad> faces, int layer, GroundPoseMesh12.V a,
                            GroundPoseMesh12.V b, GroundPoseMesh12.V c, GroundPoseMesh12.V d,
                            float u0, float v0, float u1, float v1) {
        GroundPoseMesh12.V normal = b.sub(a).cross(d.sub(a)).norm();
        faces.add(new GroundPoseMesh12.Quad(layer,
                new GroundPoseMesh12.Vertex(a, u0, v0), new GroundPoseMesh12.Vertex(b, u1, v0),
                new GroundPoseMesh12.Vertex(c, u1, v1), new GroundPoseMesh12.Vertex(d, u0, v1),
                normal));
    }
}
