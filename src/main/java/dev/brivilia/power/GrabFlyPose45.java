/*
 * Turns four flight weights, bank, climb and a time value into body, head and limb angles in
 * radians, then maps points on the posed right arm into the holder's local frame and into world
 * space. pose blends the key tables and stores the results in public fields. fistModel, toL and
 * fistL read those fields, so their results reflect the last pose call. rot, bend and lToWorld are
 * stateless helpers.
 */
package dev.brivilia.power;

/**
 * Blends four flight key poses (hover, rise, cruise, boost) into body, head and limb angles.
 */
public final class GrabFlyPose45 {
    static final float DEG_TO_RAD = 0.017453292F;
    
    public static final double SCALE = 1.5 / 1.6;
    public static final double PIVOT = 0.7;
    public static final double DROP = 1.501;

    /**
     * Each table holds 20 entries: body pitch in degrees at 0, body height at 2 and torso pitch at
     * 3, then four entries for each of the right arm, left arm, right leg and left leg. For each
     * limb, the first three entries are degrees and the fourth is a bend angle that set does not
     * convert.
     */
    static final float[] HOVER = {
        -6f, 0f, 0.02f,
        -2f, -114f, 34f, 4f, -0.22f,
        9f, -4f, -10f, -0.42f,
        14f, -2f, -3f, 0.20f,
        -6f, 3f, 3f, 0.34f
    };

    static final float[] RISE = {
        -5f, 0f, 0.04f,
        -4f, -108f, 34f, 4f, -0.18f,
        -168f, -6f, 22f, -0.16f,
        9f, -1f, -1.5f, 0.10f,
        -42f, 2f, 2f, 1.1f
    };

    static final float[] CRUISE = {
        -74f, 0f, 0.14f,
        -2f, -146f, 30f, 4f, -0.14f,
        14f, -5f, -8f, -0.22f,
        4f, -1f, -1f, 0.06f,
        -4f, 2f, 2f, 0.12f
    };

    static final float[] BOOST = {
        -84f, 0f, 0.18f,
        -1f, -132f, 34f, 3f, -0.04f,
        -170f, 2f, -4f, -0.05f,
        1f, 0f, -1f, 0.03f,
        -3f, 1f, 1f, 0.05f
    };

    static final float BANK_PER_TURN = 2.2f;
    static final float BANK_MAX = 26f;

    public float bodyPitch;
    public float bodyRoll;
    public float bodyY;
    public float torsoPitch;
    public float headPitch;
    public float headYaw;

    public final float[] rArm = new float[4];
    public final float[] lArm = new float[4];
    public final float[] rLeg = new float[4];
    public final float[] lLeg = new float[4];

    public void pose(float hover, float rise, float cruise, float boost,
                     float bank, float climb, double t) {
        // Weights are scaled to sum to one, so 2, 0, 1, 1 becomes 0.5, 0, 0.25, 0.25. At a total
        // of 0.0001 or less, hover is forced to 1 and the other weights are left undivided.
        float sum = hover + rise + cruise + boost;
        if (sum <= 0.0001f) {
            hover = 1f;
            sum = 1f;
        }
        hover /= sum;
        rise /= sum;
        cruise /= sum;
        boost /= sum;

        float[] blend = new float[HOVER.length];
        for (int i = 0; i < blend.length; i++) {
            blend[i] = HOVER[i] * hover + RISE[i] * rise + CRUISE[i] * cruise + BOOST[i] * boost;
        }

        float bob = (float) Math.sin(t * 0.065) * (hover + rise * 0.5f);
        // Climb tilts the body only in proportion to cruise plus boost, so a pure hover ignores
        // it.
        bodyPitch = (blend[0] + climb * (cruise + boost)) * DEG_TO_RAD;
        bodyRoll = -clamp(bank, -BANK_MAX, BANK_MAX) * DEG_TO_RAD;
        bodyY = blend[2] + 0.012f * bob;
        torsoPitch = blend[3] * DEG_TO_RAD;

        set(rArm, blend, 4, false);
        set(lArm, blend, 8, false);
        set(rLeg, blend, 12, true);
        set(lLeg, blend, 16, true);

        // These offsets go on after set, so they add to the blended angles instead of being
        // overwritten.
        rLeg[0] += 2f * DEG_TO_RAD * bob;
        lLeg[0] -= 1.5f * DEG_TO_RAD * bob;
        lArm[0] += 1.5f * DEG_TO_RAD * (float) Math.sin(t * 0.05 + 0.7) * (hover + cruise);
        rLeg[2] -= 0.12f * bodyRoll;
        lLeg[2] -= 0.12f * bodyRoll;

        // The head aims at the right fist lowered by 5 units, seen from (0, -4, 0). Pitch is
        // scaled by 0.85 and kept within about -70° to 55°. Yaw is scaled by 0.6, gets 35% of the
        // clamped bank added, and is kept within ±40°. This needs rArm to be filled first.
        double[] fist = fistModel(false);
        double hx = 0, hy = -4, hz = 0;
        double vx = fist[0] - hx;
        double vy = fist[1] - 5 - hy;
        double vz = fist[2] - hz;
        double flat = Math.sqrt(vx * vx + vz * vz);
        float pitch = (float) Math.atan2(vy, Math.max(0.001, flat));
        float yaw = (float) Math.atan2(-vx, -vz);
        headPitch = clamp(pitch * 0.85f, -1.2217305f, 0.9599311f);
        headYaw = clamp(yaw * 0.6f + clamp(bank, -BANK_MAX, BANK_MAX) * 0.35f * DEG_TO_RAD,
            -0.6981317f, 0.6981317f);
    }

    public void copyFrom(GrabFlyPose45 other) {
        bodyPitch = other.bodyPitch;
        bodyRoll = other.bodyRoll;
        bodyY = other.bodyY;
        torsoPitch = other.torsoPitch;
        headPitch = other.headPitch;
        headYaw = other.headYaw;
        System.arraycopy(other.rArm, 0, rArm, 0, 4);
        System.arraycopy(other.lArm, 0, lArm, 0, 4);
        System.arraycopy(other.rLeg, 0, rLeg, 0, 4);
        System.arraycopy(other.lLeg, 0, lLeg, 0, 4);
    }

    /**
     * The fourth value is clamped so that a leg bend is never below zero and an arm bend is never
     * above it.
     */
    private static void set(float[] out, float[] k, int at, boolean leg) {
        out[0] = k[at] * DEG_TO_RAD;
        out[1] = k[at + 1] * DEG_TO_RAD;
        out[2] = k[at + 2] * DEG_TO_RAD;
        out[3] = leg ? Math.max(0f, k[at + 3]) : Math.min(0f, k[at + 3]);
    }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static double armPivotY(boolean slim) {
        return slim ? 2.5 : 2.0;
    }

    /**
     * The point at y 8.5 in arm space (x -0.5 for slim, -1 otherwise) is bent about y 4 by rArm[3]
     * and turned by the arm angles. It is then shifted to the shoulder at x -5 and the height from
     * armPivotY.
     */
    public double[] fistModel(boolean slim) {
        double[] local = {slim ? -0.5 : -1.0, 8.5, 0.0};
        double[] b = bend(4.0, 0.0, rArm[3], local);
        double[] r = rot(rArm[0], rArm[1], rArm[2], b);
        return new double[]{-5.0 + r[0], armPivotY(slim) + r[1], r[2]};
    }

    /**
     * Model units are divided by 16 and scaled by SCALE, x and y are negated, and y is measured
     * from DROP. The point is then pitched and rolled about height PIVOT before bodyY is added.
     */
    public double[] toL(double[] m) {
        double qx = -SCALE * m[0] / 16.0;
        double qy = -SCALE * (m[1] / 16.0 - DROP);
        double qz = SCALE * m[2] / 16.0;
        double[] r = rot(bodyPitch, 0, bodyRoll, new double[]{qx, qy - PIVOT, qz});
        return new double[]{r[0], bodyY + PIVOT + r[1], r[2]};
    }

    public double[] fistL(boolean slim) {
        return toL(fistModel(slim));
    }

    public static double[] rot(double pitch, double yaw, double roll, double[] v) {
        double c = Math.cos(pitch);
        double s = Math.sin(pitch);
        double x1 = v[0];
        double y1 = v[1] * c - v[2] * s;
        double z1 = v[1] * s + v[2] * c;

        c = Math.cos(yaw);
        s = Math.sin(yaw);
        double x2 = x1 * c + z1 * s;
        double z2 = -x1 * s + z1 * c;

        c = Math.cos(roll);
        s = Math.sin(roll);
        return new double[]{x2 * c - y1 * s, x2 * s + y1 * c, z2};
    }

    /**
     * Rodrigues' rotation by angle about the horizontal axis (cos axis, 0, sin axis) at height
     * centre, applied only to points above centre. Points that are not bent, including all points
     * when angle is 0, are returned as the same array.
     */
    public static double[] bend(double centre, double axis, double angle, double[] v) {
        if (v[1] <= centre || angle == 0) {
            return v;
        }
        double kx = Math.cos(axis);
        double kz = Math.sin(axis);
        double px = v[0];
        double py = v[1] - centre;
        double pz = v[2];
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double cx = -kz * py;
        double cy = kz * px - kx * pz;
        double cz = kx * py;
        double dot = kx * px + kz * pz;
        return new double[]{
            px * c + cx * s + kx * dot * (1 - c),
            py * c + cy * s + centre,
            pz * c + cz * s + kz * dot * (1 - c)
        };
    }

    /**
     * l[0] runs along (-cos, -sin) and -l[2] along (-sin, cos), with the yaw in degrees. At yaw 0,
     * (1, 0, 1) becomes (-1, 0, -1).
     */
    public static double[] lToWorld(double[] l, float bodyYaw) {
        double r = Math.toRadians(bodyYaw);
        double fx = -Math.sin(r);
        double fz = Math.cos(r);
        double rx = -Math.cos(r);
        double rz = -Math.sin(r);
        return new double[]{rx * l[0] + fx * (-l[2]), l[1], rz * l[0] + fz * (-l[2])};
    }
}
