/*
 * Blends each leg's hip rotation (pitch, yaw, roll) and knee angle from five weighted pose layers
 * (charge, guard, two jab layers and punch) into values the caller passes in. It also works out
 * how far the body must rise so the posed feet stay above the ground. update must run first each
 * frame: it stores the weights and shape inputs, fills the target table for both legs, adds up
 * step offsets in add and sets the walk knee swing. rotation, bend and contactLift then read that
 * shared state. Walk strength scales the layer poses down so the walking motion stays visible.
 */
package dev.brivilia.punch24;

/**
 * Routes requested pose layers through the vanilla leg model.
 *
 * @see ShazamLegs42
 */
final class PunchLegs24 {
    static final int CHARGE = 0;
    static final int GUARD = 1;
    static final int JAB_PREV = 2;
    static final int JAB = 3;
    static final int PUNCH = 4;
    static final int LAYERS = 5;
    /**
     * About 17.07, the reciprocal of the 0.9375/16 factor that lowest uses to turn leg-box
     * coordinates into height.
     */
    static final float PX = 16f / 0.9375f;
    static final float BOUNCE_DROP = 0.018f;
    static final float BOUNCE_SHIFT = 0.012f;
    static final float KEEP_WALK = 0.9f;
    static final float STANCE_WALK_CUT = 0.45f;
    static final float STEP_WALK_CUT = 0.4f;
    static final float KNEE_WALK_CUT = 0.3f;
    static final float WALK_KNEE = 0.4f;
    static final float VANILLA_LEG_TILT = 0.005f;
    static final float CONTACT_MARGIN = 0.005859375f;

    /**
     * Blend weight per layer, indexed by the layer constants above and overwritten by each update.
     */
    final float[] weight = new float[LAYERS];
    /**
     * Indexed as [layer][leg][pitch, yaw, roll, knee]; fill clamps the knee entry at zero or
     * above.
     */
    final float[][][] target = new float[LAYERS][2][4];
    /**
     * Per-leg extra [pitch, knee] offsets from the jab and drive lifts, applied after the layer
     * blend in rotation and bend.
     */
    final float[][] add = new float[2][2];
    /**
     * Walk-driven knee bend per leg; at most one leg is non-zero at any moment.
     */
    final float[] walkKnee = new float[2];
    float walk, walkPos;
    /**
     * Three-slot buffer that contactLift reuses for the rotation and bend calls.
     */
    private final float[] scratch = new float[3];

    private float depth, dip, shift, power;

    void update(boolean mirror, float wCharge, float depth, float dip, float shift,
                float wGuard, float wJabPrev, float prevAge, int prevSide, float wJab, float jabAge, int jabSide,
                float wPunch, float punchAge, float punchPower, float walk, float walkPos) {
        this.walk = PunchCharge24.clamp01(walk);
        this.walkPos = walkPos;
        this.depth = depth;
        this.dip = dip;
        this.shift = shift;
        this.power = punchPower;
        weight[CHARGE] = wCharge;
        weight[GUARD] = wGuard;
        weight[JAB_PREV] = wJabPrev;
        weight[JAB] = wJab;
        weight[PUNCH] = wPunch;

        fill(CHARGE, mirror);
        fill(GUARD, mirror);
        // jab layers flip once more when thrown from the other side
        fill(JAB_PREV, mirror ^ (prevSide == 1));
        fill(JAB, mirror ^ (jabSide == 1));
        fill(PUNCH, mirror);

        // jabLift and driveLift add into these slots with -= and +=, so they are cleared first;
        // otherwise the offsets of earlier frames would pile up.
        add[0][0] = 0;
        add[0][1] = 0;
        add[1][0] = 0;
        add[1][1] = 0;
        jabLift(prevAge, mirror ^ (prevSide == 1));
        jabLift(jabAge, mirror ^ (jabSide == 1));
        driveLift(punchAge, mirror);

        // The positive half of the swing bends leg 0 and the negative half bends leg 1, so the
        // knees alternate. For example, swing 0.5 at walk 1 gives walkKnee {0.2, 0}.
        float swing = (float) Math.sin(walkPos * 0.6662f);
        walkKnee[0] = WALK_KNEE * this.walk * Math.max(0, swing);
        walkKnee[1] = WALK_KNEE * this.walk * Math.max(0, -swing);
    }

    /**
     * Moves v (pitch, yaw, roll) in place toward each layer's target, one layer at a time, by
     * weight times g. Each target is scaled by 1 - 0.45*walk and adds 0.9*walk of the incoming
     * pose. At walk 0 with weight 1 and g 1, v ends exactly on the target. Returns whether
     * anything changed v.
     */
    boolean rotation(int leg, float g, float[] v) {
        if (g < 0.01f) return false;
        float keep = KEEP_WALK * walk;
        float scale = 1 - STANCE_WALK_CUT * walk;
        // The incoming pose is copied first so that every layer's keep term uses the original
        // values, not the partly blended ones.
        float px = v[0], py = v[1], pz = v[2];
        boolean touched = false;
        for (int k = 0; k < LAYERS; k++) {
            float w = weight[k] * g;
            if (w <= 0.001f) continue;
            float[] t = target[k][leg];
            v[0] += ((t[0] * scale + keep * px) - v[0]) * w;
            v[1] += ((t[1] * scale + keep * py) - v[1]) * w;
            v[2] += ((t[2] * scale + keep * pz) - v[2]) * w;
            touched = true;
        }
        // Only pitch gets the step offset, and walk damps it: at walk 1 it keeps 60 percent.
        float a = add[leg][0];
        if (a != 0) {
            v[0] += a * g * (1 - STEP_WALK_CUT * walk);
            touched = true;
        }
        return touched;
    }

    /**
     * Pulls v[0] toward zero and v[1] toward the layer knee, scaled by 1 - 0.3*walk, plus the walk
     * knee swing. The knee step offset from add is applied afterwards.
     */
    boolean bend(int leg, float g, float[] v) {
        if (g < 0.01f) return false;
        float scale = 1 - KNEE_WALK_CUT * walk;
        float knee = walkKnee[leg];
        boolean touched = false;
        for (int k = 0; k < LAYERS; k++) {
            float w = weight[k] * g;
            if (w <= 0.001f) continue;
            v[0] += (0 - v[0]) * w;
            v[1] += ((target[k][leg][3] * scale + knee) - v[1]) * w;
            touched = true;
        }
        float a = add[leg][1];
        if (a != 0) {
            v[1] += a * g * (1 - STEP_WALK_CUT * walk);
            touched = true;
        }
        return touched;
    }

    /**
     * Grows with depth: d 0 gives 0.01, d 1 gives 0.109.
     */
    static float chargeDrop(float d) {
        return (0.01f + 0.053f * d + 0.046f * d * d);
    }

    /**
     * Power 0 gives 0.036, power 1 gives 0.09.
     */
    static float punchDrop(float power) {
        return (0.036f + 0.054f * power);
    }

    /**
     * The same factor rotation uses for targets: 0.55 at full walk.
     */
    float dropScale() {
        return 1 - STANCE_WALK_CUT * walk;
    }

    /**
     * The two legs are half a cycle apart (phase shifted by pi), and the value is zero when walk
     * is 0.
     */
    float vanillaPitch(int leg) {
        return (float) Math.cos(walkPos * 0.6662f + (leg == 1 ? Math.PI : 0.0)) * 1.4f * walk;
    }

    /**
     * For each leg it takes the lowest foot corner twice: once with only the walk pitch and a
     * small tilt, and once after rotation and bend plus the body lean and drop. It returns how far
     * to lift so that the posed low point reaches min(-CONTACT_MARGIN, neutral low point), or 0 if
     * no lift is needed. Example: neutral -0.01 and posed -0.05 give a lift of 0.04.
     */
    float contactLift(float lean, float drop) {
        float worst = Float.MAX_VALUE;
        float neutral = Float.MAX_VALUE;
        float[] c = scratch;
        for (int i = 0; i < 2; i++) {
            float tilt = i == 0 ? VANILLA_LEG_TILT : -VANILLA_LEG_TILT;
            float in = vanillaPitch(i);
            neutral = Math.min(neutral, lowest(in, tilt, tilt, 0, 0, 0));
            c[0] = in;
            c[1] = tilt;
            c[2] = tilt;
            rotation(i, 1, c);
            float pitch = c[0], yaw = c[1], roll = c[2];
            // bend starts from a zero knee here, so c[1] holds only the posed knee angle; it is
            // clamped at 0 before use.
            c[0] = 0;
            c[1] = 0;
            c[2] = 0;
            bend(i, 1, c);
            worst = Math.min(worst, lowest(pitch, yaw, roll, Math.max(0, c[1]), lean, drop));
        }
        float base = Math.min(-CONTACT_MARGIN, neutral);
        return Math.max(0, base - worst);
    }

    /**
     * Lowest height of the leg box's foot corners after knee bend, hip
     * pitch, yaw and roll, the body lean and the body drop.
     */
    static float lowest(float pitch, float yaw, float roll, float knee, float lean, float drop) {
        float ck = (float) Math.cos(knee), sk = (float) Math.sin(knee);
        float cx = (float) Math.cos(pitch), sx = (float) Math.sin(pitch);
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cz = (float) Math.cos(roll), sz = (float) Math.sin(roll);
        float cl = (float) Math.cos(lean), sl = (float) Math.sin(lean);
        float low = Float.MAX_VALUE;
        // Each foot corner (x, z = ±2) is turned by the knee about a point 6 units along the leg,
        // then by pitch, yaw and roll in that order. The result is scaled by 0.9375/16, turned by
        // the lean about height 0.7 and shifted by drop.
        for (int a = -1; a <= 1; a += 2) {
            for (int b = -1; b <= 1; b += 2) {
                float x = 2 * a, z = 2 * b;
                float y1 = 6 * ck - z * sk + 6;
                float z1 = 6 * sk + z * ck;
                float y2 = y1 * cx - z1 * sx;
                float z2 = y1 * sx + z1 * cx;
                float x3 = x * cy + z2 * sy;
                float z3 = -x * sy + z2 * cy;
                float y4 = x3 * sz + y2 * cz;
                float uy = -0.9375f * ((y4 + 12f) / 16f - 1.501f);
                float uz = 0.9375f * (z3 + 0.1f) / 16f;
                float h = (uy - 0.7f) * cl - uz * sl + 0.7f + drop;
                low = Math.min(low, h);
            }
        }
        return low;
    }

    /**
     * Returns the angle unchanged at axis 0, and with its sign flipped once the axis passes pi/2;
     * leg uses this to spot a backward knee.
     */
    static float flex(float axis, float angle) {
        return angle * (float) Math.cos(axis);
    }

    /**
     * Larger of the two jab weights.
     */
    float stepWeight() {
        return Math.max(weight[JAB], weight[JAB_PREV]);
    }

    /**
     * Phase of the charge bounce: a steady rate that speeds up after tick 5
     * over a 40-tick ramp.
     */
    static float bouncePhase(float tc) {
        // Example: tc 25 gives x 20 and ramp 400/80 = 5, so the phase is 12.5 + 1.1 = 13.6. Past
        // tc 45 the ramp grows linearly, for a total rate of 0.72 per tick.
        float x = (tc - 5f);
        float t = 40f;
        float ramp = x <= 0 ? 0 : (x < t ? x * x / (2 * t) : t * 0.5f + (x - t));
        return 0.5f * Math.max(0, tc) + 0.22f * ramp;
    }

    /**
     * Bounce amplitude: fades in from tick 3 over 6 ticks and grows with the
     * charge progress.
     */
    static float bounceAmp(float tc, float progress) {
        return PunchCharge24.smooth((tc - 3f) / 6f) * (0.25f + 0.75f * PunchCharge24.clamp01(progress));
    }

    /**
     * Half-sine bump over the open interval (a, b), zero elsewhere.
     */
    static float bump(float r, float a, float b) {
        // Peaks at 1 at the midpoint, so bump(0.8, 0, 1.6) is 1.
        return r > a && r < b ? (float) Math.sin(Math.PI * (r - a) / (b - a)) : 0;
    }

    /**
     * A pose is written once for canonical legs 0 and 1; when mirrored, each leg takes the other
     * leg's canonical pose.
     */
    private void fill(int layer, boolean mirror) {
        for (int leg = 0; leg < 2; leg++) {
            float[] o = target[layer][leg];
            canonical(layer, mirror ? 1 - leg : leg, o);
            if (mirror) {
                // mirroring swaps the legs and negates yaw and roll
                o[1] = -o[1];
                o[2] = -o[2];
            }
            o[3] = Math.max(0, o[3]);
        }
    }

    /**
     * c is the canonical leg index. The charge pose moves from a shallow pose to a deep one as
     * depth rises, and adds bounce dip and sway terms; the punch pose scales with power.
     */
    private void canonical(int layer, int c, float[] o) {
        switch (layer) {
            case CHARGE -> {
                float d = depth;
                // The bounce dip multiplied by the same constants that give the body's vertical
                // drop, then rescaled by PX.
                float dipPx = dip * BOUNCE_DROP * PX;
                float s = shift;
                if (c == 0) {
                    set(o,
                            lerp(0.41f, 0.80f, d) + dipPx * lerp(-0.765f, -0.49f, d) + s * lerp(-0.064f, -0.01f, d),
                            0, 0.06f + 0.02f * d,
                            lerp(0.10f, 0.12f, d) + dipPx * lerp(1.715f, 1.20f, d) + s * lerp(0.172f, 0.044f, d));
                } else {
                    set(o,
                            lerp(-0.22f, -0.70f, d) + dipPx * lerp(-0.70f, -0.285f, d) + s * lerp(-0.096f, -0.018f, d),
                            -lerp(0.12f, 0.26f, d), -0.06f - 0.02f * d,
                            lerp(0.30f, 0.84f, d) + dipPx * lerp(1.355f, 0.47f, d) + s * lerp(0.222f, 0.066f, d));
                }
            }
            case GUARD -> {
                if (c == 0) set(o, -0.20f, 0, 0.05f, 0.32f);
                else set(o, -0.24f, -0.05f, -0.05f, 0.38f);
            }
            case JAB_PREV, JAB -> {
                if (c == 0) set(o, -0.55f, 0.12f, 0.04f, 0.40f);
                else set(o, 0.32f, 0.12f, -0.04f, 0.08f);
            }
            // Reached only for PUNCH.
            default -> {
                float p = power;
                if (c == 0) {
                    set(o, lerp(0.29f, 0.44f, p), 0.10f, 0.06f, 0.06f);
                } else {
                    set(o, lerp(-0.72f, -0.98f, p), 0.18f, -0.06f, lerp(0.62f, 0.80f, p));
                }
            }
        }
    }

    /**
     * r is the jab age. The check is negated, so NaN ages are rejected too. out peaks at r 0.8 and
     * back peaks at r 4; both push pitch down and raise the knee, on leg 1 when mirrored.
     */
    private void jabLift(float r, boolean mirror) {
        if (!(r >= 0 && r < 6)) return;
        int leg = mirror ? 1 : 0;
        float out = bump(r, 0, 1.6f);
        float back = 0.6f * bump(r, 2.5f, 5.5f);
        add[leg][0] -= (0.16f * out + 0.05f * back);
        add[leg][1] += 0.50f * out + 0.40f * back;
    }

    /**
     * The front leg (leg 0 when left) steps during 0 to 2.5 and settles during 9.5 to 13.5. The
     * back leg drags during 1 to 3.5 and follows during 7 to 11. k runs from 0.6 to 1 with power.
     * Example: r 1.25 and power 1 give front pitch -0.22 and knee +0.6.
     */
    private void driveLift(float r, boolean left) {
        if (!(r >= 0 && r < 15)) return;
        int front = left ? 0 : 1;
        int back = 1 - front;
        float k = 0.6f + 0.4f * power;
        float step = k * bump(r, 0, 2.5f);
        float drag = 0.5f * k * bump(r, 1f, 3.5f);
        float follow = bump(r, 7f, 11f);
        float settle = 0.8f * bump(r, 9.5f, 13.5f);
        add[front][0] -= 0.22f * step + 0.06f * settle;
        add[front][1] += 0.60f * step + 0.30f * settle;
        add[back][0] -= 0.05f * drag + 0.12f * follow;
        add[back][1] += 0.35f * drag + 0.40f * follow;
    }

    private static void set(float[] o, float pitch, float yaw, float roll, float knee) {
        o[0] = pitch;
        o[1] = yaw;
        o[2] = roll;
        o[3] = knee;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
