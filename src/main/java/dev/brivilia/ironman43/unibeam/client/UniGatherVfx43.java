/*
 * Draws one frame of the unibeam gather effect. It builds an orthonormal frame from the beam
 * origin and direction, asks UniGather43 for each element's position as offsets in that frame, and
 * turns those offsets into world points with px/py/pz. It then emits the charge look and the
 * filament, mote, vortex and ring layers to the sink. The frame and point buffers are static and
 * shared, so overlapping calls would overwrite each other's values. The last* counters record what
 * the latest call drew.
 */
package dev.brivilia.ironman43.unibeam.client;

import dev.brivilia.ironman43.vfx.VfxGeom43;
import dev.brivilia.ironman43.vfx.VfxLook43;
import dev.brivilia.ironman43.vfx.VfxSink43;

/** Gather-phase effects (draw). */
public final class UniGatherVfx43 {

    /** Last-frame draw counters. */
    public static int lastMotes;
    public static int lastFilaments;
    public static int lastVortex;
    public static int lastRings;

    private UniGatherVfx43() { }

    public static void draw(VfxSink43 vfx, double sx, double sy, double sz,
                            double dx, double dy, double dz, float age, float charge,
                            float fade, long seed, boolean firstPerson) {
        // Counters are reset before the early return, so a frame with no fade or a negative age
        // reports zero for every layer.
        lastMotes = lastFilaments = lastVortex = lastRings = 0;
        if (fade <= 0f || age < 0f) return;

        // Orthonormal frame around the beam direction: origin, direction and two side axes.
        double ax = Math.abs(dy) < 0.9 ? 0.0 : 1.0;
        // The helper axis is world Y unless the direction is nearly vertical (|dy| ≥ 0.9), in
        // which case it is world X, so the cross product below never collapses to zero.
        double ay = Math.abs(dy) < 0.9 ? 1.0 : 0.0;
        // u = d × helper; for d=(0,0,1) with helper (0,1,0) this gives u=(-1,0,0).
        double ux = dy * 0 - dz * ay, uy = dz * ax - dx * 0, uz = dx * ay - dy * ax;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        // r = d × u is perpendicular to both, so for d=(0,0,1) r=(0,-1,0); it has unit length only
        // if d is a unit vector.
        double rx = dy * uz - dz * uy, ry = dz * ux - dx * uz, rz = dx * uy - dy * ux;

        final double[] B = UniGatherVfx43.frameBuf;
        B[0] = sx; B[1] = sy; B[2] = sz;
        B[3] = dx; B[4] = dy; B[5] = dz;
        B[6] = ux; B[7] = uy; B[8] = uz;
        B[9] = rx; B[10] = ry; B[11] = rz;

        float lvl = UniGather43.level(age) * fade;
        // Gives a pulse between 0.84 and 1.0 that beats faster as charge rises.
        float surge = 0.92f + 0.08f * (float) Math.sin(age * (0.9f + 1.6f * charge));
        // Ramps from 0 at age 30 to 1 at age 33.
        float hot = UniGather43.smooth((age - 30f) / 3f);
        VfxLook43.unibeamCharge(vfx, sx, sy, sz, dx, dy, dz, lvl, UniGather43.halo(age),
                surge, hot, firstPerson);

        // Filaments: segmented strips drawn out to their current reach.
        for (int f = 0; f < 8; f++) {
            // REACH is passed to filament and then read as the tip fraction REACH[0], which bounds
            // the segment loop and centres the thread() highlight.
            float conv = UniGather43.filament(seed, f, age, REACH) * fade;
            if (conv <= 0.004f) continue;
            final int segs = 18;
            UniGather43.filamentPoint(seed, f, 0f, OFF);
            double px = px(B, OFF), py = py(B, OFF), pz = pz(B, OFF);
            // Width and brightness factor at the strip's start, fed forward as pt so adjacent
            // segments join without a step.
            float pt = thread(0f, (float) REACH[0]);
            for (int s = 1; s <= segs; s++) {
                float tt = (float) s / segs;
                if (tt > REACH[0]) break;               // strip ends at the live tip
                UniGather43.filamentPoint(seed, f, tt, OFF);
                double qx = px(B, OFF), qy = py(B, OFF), qz = pz(B, OFF);
                float qt = thread(tt, (float) REACH[0]);
                VfxGeom43.strip(vfx, px, py, pz, qx, qy, qz, 0.020f, 0.020f, 0.30f,
                        VfxLook43.BLUE, 1.0f * conv, pt, qt, 2, 0f);
                px = qx; py = qy; pz = qz; pt = qt;
            }
            lastFilaments++;
        }

        // Motes: a short trail from an earlier point on the path plus a sprite head.
        for (int m = 0; m < 72; m++) {
            if (!UniGather43.mote(seed, m, age, OFF)) continue;
            // OFF[3] and OFF[4] hold progress along the path and alpha after the three frame
            // offsets.
            float t = (float) OFF[3], alpha = (float) OFF[4] * fade;
            if (alpha <= 0.004f) continue;
            double hx = px(B, OFF), hy = py(B, OFF), hz = pz(B, OFF);
            // The trail starts 0.18 earlier along the same mote path, clamped at 0 so early motes
            // get a shorter trail.
            UniGather43.moteAt(seed, m, Math.max(0f, t - 0.18f), TAIL);
            // Colour by progress: deep below 0.25, normal up to 0.55, hot beyond.
            float[] c = t > 0.55f ? VfxLook43.BLUE_HOT : (t > 0.25f ? VfxLook43.BLUE : VfxLook43.BLUE_DEEP);
            VfxGeom43.strip(vfx, px(B, TAIL), py(B, TAIL), pz(B, TAIL), hx, hy, hz,
                    0.003f, 0.012f, 0.45f, c, 1.8f * alpha, 0f, 1f, 2, 0f);
            VfxGeom43.sprite(vfx, hx, hy, hz, 0.05f + 0.025f * t, 0.30f, c, 1.5f * alpha, 1f, 0, 0f);
            lastMotes++;
        }

        // Vortex arms, each drawn as a chain of strips brightening toward the end.
        float swirl = UniGather43.vortexLight(age) * fade;
        if (swirl > 0.01f) {
            for (int a = 0; a < 3; a++) {
                UniGather43.vortex(a, 0f, age, OFF);
                double px = px(B, OFF), py = py(B, OFF), pz = pz(B, OFF);
                final int SEG = 14;
                for (int s = 1; s <= SEG; s++) {
                    float t = s / (float) SEG;
                    UniGather43.vortex(a, t, age, OFF);
                    double qx = px(B, OFF), qy = py(B, OFF), qz = pz(B, OFF);
                    // Brightness ramps from 0.25 at the arm base to 1.0 at its tip; the first of
                    // 14 segments runs from 0.25 to about 0.30.
                    VfxGeom43.strip(vfx, px, py, pz, qx, qy, qz, 0.028f, 0.028f, 0.30f,
                            VfxLook43.BLUE, 1.6f * swirl, 0.25f + 0.75f * (t - 1f / SEG), 0.25f + 0.75f * t,
                            2, 0f);
                    px = qx; py = qy; pz = qz;
                }
                lastVortex++;
            }
        }

        // Rings on the plane facing the beam; smaller in first person.
        float fan = UniGather43.smooth(age / 30f);
        // Ring radius is cut to 35% in first person.
        float slow = firstPerson ? 0.35f : 1f;
        for (int g = 0; g < 3; g++) {
            UniGather43.ring(g, age, RING);
            // A negative radius marks a ring that is not active at this age.
            if (RING[0] < 0f) continue;
            float r = RING[0] * slow;
            VfxGeom43.disc(vfx, sx + dx * 0.05, sy + dy * 0.05, sz + dz * 0.05, dx, dy, dz,
                    r / 0.8f, 0.8f, 0.07f, VfxLook43.BLUE, 1.3f * (0.3f + 0.35f * fan) * RING[1] * fade,
                    1f, 0, g * 2.1f);
            lastRings++;
        }
    }

    /**
     * Gaussian bump of width 0.10 centred on the tip over a 0.22 floor: 1.12 at the tip, and 0.1
     * behind it u=-1 gives about 0.22+0.90·0.37 ≈ 0.55.
     */
    static float thread(float t, float reach) {
        float u = (t - reach) / 0.10f;
        return 0.22f + 0.90f * (float) Math.exp(-u * u);
    }

    private static final double[] OFF = new double[5];  // reused point buffer: frame offsets, then progress and alpha
    private static final double[] TAIL = new double[5];
    private static final double[] REACH = new double[1];
    private static final float[] RING = new float[2];

    /**
     * Offset o[0] runs along the beam direction, o[1] along u and o[2] along r, each added to the
     * origin stored in b[0..2].
     */
    static double px(double[] b, double[] o) {
        return b[0] + b[3] * o[0] + b[6] * o[1] + b[9] * o[2];
    }
    static double py(double[] b, double[] o) {
        return b[1] + b[4] * o[0] + b[7] * o[1] + b[10] * o[2];
    }
    static double pz(double[] b, double[] o) {
        return b[2] + b[5] * o[0] + b[8] * o[1] + b[11] * o[2];
    }

    private static final double[] frameBuf = new double[12]; // origin, direction, two side axes
}
