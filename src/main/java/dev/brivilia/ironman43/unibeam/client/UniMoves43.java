package dev.brivilia.ironman43.unibeam.client;

import java.util.Locale;

/**
 * Pose numbers and solver for the unibeam: the crossed-arm gather stance, the fired pose and
 * the blend between them ({@link #at}); arm points are placed through {@link #rot}.
 *
 * Limb angles are radians (pitch, yaw, roll, elbow bend); dx/dy/dz are shoulder offsets.
 */
public final class UniMoves43 {

    /** One arm: pitch/yaw/roll/bend + offsets. */
    public static final class Limb {
        public float pitch, yaw, roll, bend, dx, dy, dz;

        void set(Limb s) {
            pitch = s.pitch; yaw = s.yaw; roll = s.roll; bend = s.bend;
            dx = s.dx; dy = s.dy; dz = s.dz;
        }
        /**
         * Each field is interpolated linearly, with no angle wrapping.
         */
        void lerp(float t, Limb a, Limb b) {
            pitch = a.pitch + (b.pitch - a.pitch) * t;
            yaw = a.yaw + (b.yaw - a.yaw) * t;
            roll = a.roll + (b.roll - a.roll) * t;
            bend = a.bend + (b.bend - a.bend) * t;
            dx = a.dx + (b.dx - a.dx) * t;
            dy = a.dy + (b.dy - a.dy) * t;
            dz = a.dz + (b.dz - a.dz) * t;
        }
        /** Sign-flipped twin: other arm, same pose (yaw/roll/dx mirror; pitch/bend/dy/dz don't). */
        void mirrorOf(Limb s) {
            pitch = s.pitch; yaw = -s.yaw; roll = -s.roll; bend = s.bend;
            dx = -s.dx; dy = s.dy; dz = s.dz;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "p%.2f y%.2f r%.2f b%.2f", pitch, yaw, roll, bend);
        }
    }

    /** One solved body frame: two arms, torso lean/bend, head, crouch. */
    public static final class Frame {
        public float lean, bend, head, crouch;
        public final Limb armR = new Limb(), armL = new Limb();
        public float gather, thrown, tremble; // 0..1 conveniences for choreography/effects
    }

    private UniMoves43() { }

    /** Arm style of the fired pose (0 or 1). */
    public static int arms = 1;

    // Phase lengths.
    public static final float CROSS = 5f, GATHER = 30f, THROW = 3f;

    // Gather pose envelope.
    static final float HUNCH0 = 0.18f, HUNCH1 = 0.50f;
    static final float LEAN_GATHER = -0.05f, CROUCH_GATHER = 0.30f;
    static final float HEAD_KEEP = 0.35f, TREMBLE = 0.016f;
    // X-stance shoulder offsets.
    static final float X_SHOULDER_FWD = 1.4f, X_SHOULDER_IN = 0.8f, X_SHOULDER_UP = 0.4f;

    // Fired-pose envelope.
    static final float ARCH = 0.38f, ARCH_AIM = 0.50f, ARCH_MIN = -0.10f, ARCH_MAX = 0.62f;
    static final float LEAN_FIRE = 0.03f, LEAN_AIM = 0.10f, CROUCH_FIRE = 0.10f;
    static final float CHIN = 0.12f;
    static final float B_SHOULDER_BACK = 1.2f, A_SHOULDER_FWD = 0.6f;

    // X-stance solver inputs: forearm up-axis and hand-forward vector per arm.
    static final float[] X_UP_R = { 0.32f, 0.40f, -0.86f },  X_FORE_R = { 0.746f, -0.484f, -0.457f };
    static final float[] X_UP_L = {-0.32f, 0.46f, -0.83f},   X_FORE_L = {-0.832f, -0.530f, -0.161f};
    static final float X_UPRIGHT = 0.7f;
    static final float ELBOW_Y = 4.6f, FIST_Y = 10.9f;                  // distance along the arm to elbow and fist

    static final Limb X_R = new Limb(), X_L = new Limb();
    private static final Limb FR = new Limb(), FL = new Limb();
    private static final Limb XR = new Limb(), XL = new Limb();

    /** The X pose in one line (pitch/yaw/roll/bend per arm). */
    public static String xPose() { return X_R + " | " + X_L; }

    /** Elbow and fist points of each arm in the X stance. */
    public static final float[] xFistR = new float[3], xFistL = new float[3];
    public static final float[] xElbowR = new float[3], xElbowL = new float[3];

    static {
        xArms(0f, X_R, X_L);
        armPoint(X_R, -4.8f, ELBOW_Y, xElbowR, false);
        armPoint(X_R, -4.8f, FIST_Y, xFistR, true);
        armPoint(X_L, 4.8f, ELBOW_Y, xElbowL, false);
        armPoint(X_L, 4.8f, FIST_Y, xFistL, true);
    }

    // First-person fist positions and directions, given for the right arm; the left mirrors x.
    public static final float[] FP_X_FIST = {-0.125f, -0.25f, -0.85f},
            FP_X_DIR = {-0.86f, 0.42f, -0.16f};
    public static final float[] FP_A_FIST = { 0.34f, -0.31f, -0.93f};
    public static final float[] FP_A_DIR = {-0.12f, 0.30f, -1.0f};
    public static final float FP_X_FRONT = 0.065f, FP_HAND = 10.8f;

    /** First-person arm retarget target: gather→fired over `thrown`, for the given arm. */
    public static void fpArm(boolean right, float thrown, float[] pivotOut, float[] dirOut) {
        float side = right ? 1f : -1f;
        float k = smooth(thrown);
        float[] fx = {side * FP_X_FIST[0], FP_X_FIST[1],
                FP_X_FIST[2] - (right ? FP_X_FRONT : 0f)};
        double[] from = norm(side * FP_X_DIR[0], FP_X_DIR[1], FP_X_DIR[2]);
        float[] to; double[] td;
        // 0 uses the FP_A tables. Any other value uses the fixed numbers below.
        if (arms == 0) {
            to = new float[]{side * FP_A_FIST[0], FP_A_FIST[1], FP_A_FIST[2]};
            td = norm(side * FP_A_DIR[0], FP_A_DIR[1], FP_A_DIR[2]);
        } else {
            to = new float[]{side * 0.55f, -1.25f, -0.55f}; td = norm(side * 0.20f, -0.6f, 0.3f);
        }
        // Linear blend of the two directions, renormalized so dirOut stays unit length.
        double[] d = norm(from[0] + (td[0] - from[0]) * k, from[1] + (td[1] - from[1]) * k,
                from[2] + (td[2] - from[2]) * k);
        float eh = 0.675f;         // pivot sits this far back from the fist along the direction
        for (int i = 0; i < 3; i++) {
            float p = fx[i] + (to[i] - fx[i]) * k;
            dirOut[i] = (float) d[i];
            // Pivot lies 0.675 back from the fist along the direction. This applies to every arm
            // style.
            pivotOut[i] = p - (float) d[i] * eh;
        }
    }

    static void xArms(float bParam, Limb r, Limb l) {
        // Both solver vectors are turned about x by -0.7 × bParam before solving.
        double rollX = -0.7f * bParam;
        solve(rotX(X_UP_R, rollX), rotX(X_FORE_R, rollX), r);
        solve(rotX(X_UP_L, rollX), rotX(X_FORE_L, rollX), l);
        // Shoulder offsets; the left arm mirrors the right in x.
        r.dx = X_SHOULDER_IN; r.dy = -X_SHOULDER_UP; r.dz = -X_SHOULDER_FWD;
        l.dx = -X_SHOULDER_IN; l.dy = -X_SHOULDER_UP; l.dz = -X_SHOULDER_FWD;
    }

    static float[] rotX(float[] a, double d) {
        double c = Math.cos(d), s = Math.sin(d);
        return new float[]{a[0], (float) (a[1] * c - a[2] * s), (float) (a[1] * s + a[2] * c)};
    }

    /** Solves limb angles from a forearm up-axis and a hand-forward vector. */
    static void solve(float[] up, float[] fwd, Limb out) {
        double[] y = norm(up[0], up[1], up[2]);
        double[] w = norm(fwd[0], fwd[1], fwd[2]);
        double d = y[0] * w[0] + y[1] * w[1] + y[2] * w[2];
        double[] z = norm(w[0] - d * y[0], w[1] - d * y[1], w[2] - d * y[2]);
        double[] hand = {-z[0], -z[1], -z[2]};
        double[] x = {y[1] * hand[2] - y[2] * hand[1], y[2] * hand[0] - y[0] * hand[2],
                y[0] * hand[1] - y[1] * hand[0]};
        // Clamped into asin's domain because rounding can push -x[2] slightly past ±1.
        double yaw = Math.asin(Math.max(-1, Math.min(1, -x[2])));
        double pitch = Math.atan2(y[2], hand[2]);
        double roll = Math.atan2(x[1], x[0]);
        out.pitch = (float) pitch; out.yaw = (float) yaw; out.roll = (float) roll;
        out.bend = (float) -Math.acos(Math.max(-1, Math.min(1, d)));
    }

    static double[] norm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // A zero-length input returns (0, 1, 0) instead of NaN. solve relies on this when forward
        // is parallel to up.
        return l < 1e-9 ? new double[]{0, 1, 0} : new double[]{x / l, y / l, z / l};
    }

    /** Point `along` the arm: clamped at the elbow, or past it through the elbow bend when `fist`. */
    static void armPoint(Limb l, float pivotX, float along, float[] out, boolean fist) {
        double[] v = {0, Math.min(along, ELBOW_Y), 0};
        if (fist && along > ELBOW_Y) {
            double r = along - ELBOW_Y;
            v = new double[]{0, ELBOW_Y + r * Math.cos(l.bend), r * Math.sin(l.bend)};
        }
        double[] p = rot(l.pitch, l.yaw, l.roll, v);
        out[0] = (float) (pivotX + l.dx + p[0]);
        // Results are shifted by pivotX, the limb offsets and a fixed 2.0 in y.
        out[1] = (float) (2.0 + l.dy + p[1]);
        out[2] = (float) (l.dz + p[2]);
    }

    /** Rotates an arm point by pitch, then yaw, then roll. */
    public static double[] rot(double pitch, double yaw, double roll, double[] v) {
        double c = Math.cos(pitch), s = Math.sin(pitch);
        double x = v[0], y = v[1] * c - v[2] * s, z = v[1] * s + v[2] * c;
        c = Math.cos(yaw); s = Math.sin(yaw);
        double x2 = x * c + z * s, z2 = -x * s + z * c;
        c = Math.cos(roll); s = Math.sin(roll);
        double x3 = x2 * c - y * s, y3 = x2 * s + y * c;
        return new double[]{x3, y3, z2};
    }

    static void fireArms(float bend, float lean, float aim, Limb r, Limb l) {
        // Torso bend net of lean is taken off arm pitch. The left arm mirrors the right arm.
        float rel = bend - lean;
        if (arms == 0) {
            float press = 0.45f * aim;   // arm pitch follows the aim
            r.pitch = -0.7f + press - rel;  r.yaw = 0f; r.roll = 0.22f; r.bend = -0.40f;
            r.dx = 0.0f; r.dy = 0f; r.dz = -0.6f;
        } else {
            // Only the body tilt changes the arm pitch here.
            r.pitch = 0.62f - rel; r.yaw = 0f; r.roll = 0.30f; r.bend = -0.22f;
            r.dx = 0.0f; r.dy = 0f; r.dz = B_SHOULDER_BACK;
        }
        l.mirrorOf(r);
    }

    static float smooth(float t) {
        // Input is clamped to [0, 1], and 0.5 maps to 0.5.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    static float easeOut(float t) {
        // Cubic ease-out: 0.5 maps to 0.875.
        t = Math.max(0, Math.min(1, t));
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /**
     * Solves the phase keyframes into a body frame. While beamAge is negative the pose follows
     * age (gather, then the throw after GATHER over THROW); once the beam is on it is fully thrown.
     */
    public static void at(float age, float beamAge, float aim, float ground,
                             double time, Frame out) {
        float g = Math.max(0, age);
        // Gather runs over ages 0 to 30 and the throw over 30 to 33. Negative age counts as 0, and
        // once the beam is on both are forced to 1.
        float thrown = beamAge >= 0 ? 1f : easeOut((g - GATHER) / THROW);
        float gp = beamAge >= 0 ? 1f : smooth(g / GATHER);
        out.gather = gp; out.thrown = thrown;
        float hunch = HUNCH0 + (HUNCH1 - HUNCH0) * gp;
        // Clamped to [-0.10, 0.62]. Aim 0 gives 0.38, and aim 1 would give -0.12, so it is held at
        // -0.10.
        float arch = Math.max(ARCH_MIN, Math.min(ARCH_MAX, ARCH - ARCH_AIM * aim));
        out.bend = hunch + (-arch - hunch) * thrown;
        float leanG = LEAN_GATHER;
        float leanF = LEAN_FIRE - LEAN_AIM * Math.max(0, aim);
        // Lean and crouch scale with ground, so ground 0 removes both.
        out.lean = (leanG + (leanF - leanG) * thrown) * ground;
        // Gather crouch eases in over the first 8 ages. Fully thrown, it is CROUCH_FIRE × ground.
        out.crouch = (CROUCH_GATHER * smooth(g / 8f) + (CROUCH_FIRE - CROUCH_GATHER * smooth(g / 8f)) * thrown) * ground;
        // Gathered, the head cancels 65% of the torso bend. Fired, it cancels all of it and drops
        // CHIN.
        float headG = -0.65f * out.bend + out.lean;
        float headF = -out.bend + out.lean - CHIN;
        out.head = headG + (headF - headG) * thrown;

        fireArms(out.bend, out.lean, aim, FR, FL);
        // Arms are solved into shared static limbs and then blended by thrown, so at is not
        // reentrant.
        xArms(hunch * (1 - thrown) - out.lean, XR, XL);
        out.armR.lerp(thrown, XR, FR);
        out.armL.lerp(thrown, XL, FL);

        // Tremble ramps in from age 4 to 26 and fades as the throw completes. Distinct frequencies
        // and phases keep the limbs out of step.
        float trem = TREMBLE * smooth((g - 4f) / 22f) * (1f - thrown);
        out.tremble = trem / TREMBLE;
        if (trem > 0) { // small per-limb dither while gathering
            out.bend += trem * (float) Math.sin(time * 5.3);
            out.armR.pitch += trem * (float) Math.sin(time * 6.1 + 1.3);
            out.armL.pitch += trem * (float) Math.sin(time * 5.7 + 2.1);
            out.armR.roll += trem * (float) Math.sin(time * 7.3 + 0.4);
            out.armL.roll += trem * (float) Math.sin(time * 6.9 + 2.9);
        }
    }

}
