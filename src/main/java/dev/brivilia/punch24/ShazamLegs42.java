/*
 * Tracks, frame by frame, a smoothed ground-contact factor plus charge and punch weights built
 * from the charge start and punch time. It feeds these into a PunchLegs24 as the charge and punch
 * layers, keeping the guard and jab layers at zero. It then works out a contact lift so the posed
 * feet clear the ground. After update, callers adjust leg rotation and knee values through leg and
 * body values through body; both leave v untouched while inactive. The static T buffer carries a
 * body target from target into blend and contact.
 */
package dev.brivilia.punch24;

import net.minecraft.util.Mth;

/**
 * Drives the charge and punch leg poses through {@link PunchLegs24}.
 *
 * @see PunchLegs24
 */
public final class ShazamLegs42 {

    final PunchLegs24 legs = new PunchLegs24();

    /**
     * Constant phase offset added to the bounce phase.
     */
    private final float seed = 0.37f;

    /**
     * Static, so it is shared by every instance.
     */
    private static final float[] T = new float[3];

    private boolean charging;
    /**
     * Starts far in the past, so no charge fade plays before the first charge ends.
     */
    private double chargeEnd = -1000;
    private float chargeEndWeight, chargeEndDepth;
    private float chargeFade = 2.5f;

    /**
     * ground moves toward onGround by 0.35 per tick; groundO keeps the previous tick's value for
     * frame interpolation.
     */
    private float ground = 1, groundO = 1;
    private int groundTick = Integer.MIN_VALUE;

    private float wCharge, depth, progress, bounceDip, bounceShift;
    private float wPunch, follow;
    private float punchAge = -1000, power;
    private float g, contactLift, tremble, now;
    private boolean active;

    public static int frames;
    public static float lastDepth, lastWeight, lastBounce;

    public void update(double t, float partial, int tick, long chargeAt, long punchAt, float punchPower, boolean onGround, float walk, float walkPos) {
        // Runs only when the tick changes, however many frames render. Example: leaving the ground
        // takes 1 to 0.65, then to 0.4225.
        if (tick != groundTick) {
            groundTick = tick;
            groundO = ground;
            ground += ((onGround ? 1 : 0) - ground) * 0.35f;
        }
        g = PunchCharge24.lerp(groundO, ground, partial);
        now = tick + partial;

        // Long.MIN_VALUE marks no charge in progress.
        boolean nowCharging = chargeAt != Long.MIN_VALUE;
        if (nowCharging) {
            float tc = (float) (t - chargeAt);
            charging = true;
            wCharge = PunchCharge24.smooth(tc / 5f);
            progress = PunchCharge24.progress(tc);
            float q = 1 - progress;
            // Eases out: progress 0.5 gives depth 0.75.
            depth = 1 - q * q;
            // The extra pulse is added only once progress reaches 1.
            float pulse = progress >= 1 ? 0.025f * (0.5f + 0.5f * Mth.m_14031_(now * 1.9f)) : 0;
            tremble = 0.012f + 0.045f * progress * progress + pulse;
            float amp = PunchLegs24.bounceAmp(tc, progress);
            float ph = PunchLegs24.bouncePhase(tc) + seed;
            // dip between 0 and amp over each bounce period
            bounceDip = amp * (0.5f - 0.5f * Mth.m_14089_(ph));
            // side sway at half the bounce rate
            bounceShift = amp * Mth.m_14031_(0.5f * ph);
        } else {
            // On the first frame without a charge, the weight and depth are frozen so the charge
            // layer fades from that point over 2.5 time units.
            if (charging) {
                charging = false;
                chargeEnd = t;
                chargeEndWeight = wCharge;
                chargeEndDepth = depth;
                chargeFade = 2.5f;
            }
            float r = (float) (t - chargeEnd);
            wCharge = r >= 0 && r < chargeFade ? chargeEndWeight * (1 - PunchCharge24.smooth(r / chargeFade)) : 0;
            depth = chargeEndDepth;
        }

        // With no punch, age -1000 falls outside every punch window.
        float r = punchAt == Long.MIN_VALUE ? -1000 : (float) (t - punchAt);
        punchAge = r;
        if (r >= 0 && r < 15) {
            power = PunchCharge24.clamp01(punchPower);
            wPunch = PunchCharge24.easeOut(r / 2.5f) * (1 - PunchCharge24.smooth((r - 7f) / 8f));
            // eases in after the strike
            follow = PunchCharge24.smooth((r - 2.5f) / 3.5f);
        } else {
            wPunch = 0;
            follow = 0;
        }

        // When inactive, update returns here, so legs and contactLift keep their last values; leg
        // and body check active before reading them.
        active = (wCharge > 0.001f || wPunch > 0.001f) && g > 0.01f;
        if (!active) return;

        // Not mirrored; the guard and jab weights are 0 and their ages of -1000 disable the jab
        // lifts, so only the charge and punch layers and driveLift act.
        legs.update(false, wCharge, depth, bounceDip, bounceShift, 0, 0, -1000, 0,
                0, -1000, 0, wPunch, r, power, walk, walkPos);

        // Must follow legs.update, because contact reads the weights it just stored.
        contactLift = contact();
        frames++;
        lastDepth = depth;
        lastWeight = Math.max(wCharge, wPunch) * g;
        lastBounce = bounceDip;
    }

    public boolean active() {
        return active;
    }

    public float ground() {
        return g;
    }

    public float chargeWeight() {
        return wCharge;
    }

    public float punchWeight() {
        return wPunch;
    }

    /**
     * A bend of false edits the hip rotation; true edits the knee values.
     */
    public boolean leg(int i, boolean bend, float[] v) {
        if (!active) return false;
        if (!bend) return legs.rotation(i, g, v);
        if (!legs.bend(i, g, v)) return false;
        // keep the knee from bending backwards
        if (PunchLegs24.flex(v[0], v[1]) < -0.001f) v[1] = 0;
        return true;
    }

    /**
     * position selects translation targets; otherwise the rotation targets are used.
     */
    public void body(boolean position, float[] v) {
        if (!active) return;
        float w;
        if (wCharge > 0 && target(position, PunchLegs24.CHARGE)) {
            // the vertical drop fades with ground contact
            if (position) T[1] *= g;
            blend(v, wCharge, g);
        }
        if (wPunch > 0 && target(position, PunchLegs24.PUNCH)) {
            if (position) T[1] *= g;
            blend(v, wPunch, g);
        }
        // Tremble applies only while still charging, not during the fade.
        if (charging && (w = wCharge) > 0) {
            float a = tremble * w * g;
            if (position) v[0] += a * 0.12f * Mth.m_14031_(now * 4.3f);
            else v[2] += a * 0.30f * Mth.m_14031_(now * 5.1f);
        }
        if (position) v[1] += contactLift * g;
    }

    /**
     * At g 1 this is a plain lerp toward T by w; at g 0 it adds T*w. Example: v 0.2, T -0.1, w 0.5
     * gives 0.05 at g 1 and 0.15 at g 0.
     */
    private static void blend(float[] v, float w, float g) {
        for (int i = 0; i < 3; i++) {
            float abs = PunchCharge24.lerp(v[i], T[i], w);
            float add = v[i] + T[i] * w;
            v[i] = add + (abs - add) * g;
        }
    }

    /**
     * Writes the layer's body target into T and always returns true; any layer other than CHARGE
     * gets the punch target.
     */
    private boolean target(boolean position, int layer) {
        if (layer == PunchLegs24.CHARGE) {
            float d = depth;
            if (position) {
                T[0] = 0;
                T[1] = (-PunchLegs24.chargeDrop(d) - PunchLegs24.BOUNCE_DROP * bounceDip) * legs.dropScale();
                T[2] = 0.05f * d - PunchLegs24.BOUNCE_SHIFT * bounceShift * g;
            } else {
                T[0] = PunchCharge24.lerp(0.04f, 0.10f, d);
                T[1] = PunchCharge24.lerp(-0.28f, -0.50f, d);
                T[2] = 0;
            }
            return true;
        }
        float f = follow;
        if (position) {
            T[0] = 0;
            T[1] = -PunchLegs24.punchDrop(power) * legs.dropScale();
            T[2] = -(0.15f + 0.30f * power);
        } else {
            T[0] = -0.20f - 0.04f * f;
            T[1] = 0.36f + 0.06f * f;
            T[2] = 0;
        }
        return true;
    }

    /**
     * Blends the lean (rotation T[0]) and drop (position T[1]) of the charge and punch layers by
     * their weights, in layer order, then passes both to contactLift.
     */
    private float contact() {
        if (g < 0.01f) return 0;
        float lean = 0, drop = 0;
        for (int k = 0; k < PunchLegs24.LAYERS; k++) {
            float w = legs.weight[k];
            if (w <= 0.001f) continue;
            // only the charge and punch layers move the body
            if (k != PunchLegs24.CHARGE && k != PunchLegs24.PUNCH) continue;
            int layer = k == PunchLegs24.PUNCH ? PunchLegs24.PUNCH : PunchLegs24.CHARGE;
            target(false, layer);
            lean += (T[0] - lean) * w;
            target(true, layer);
            drop += (T[1] - drop) * w;
        }
        return legs.contactLift(lean, drop);
    }

    /**
     * Returns {leg 0 pitch, leg 1 pitch, leg 0 knee, leg 1 knee} starting from zero inputs; all
     * values are zero while inactive.
     */
    public float[] qaLegs() {
        float[] o = new float[4];
        float[] v = new float[3];
        for (int i = 0; i < 2; i++) {
            v[0] = v[1] = v[2] = 0;
            leg(i, false, v);
            o[i] = v[0];
            v[0] = v[1] = v[2] = 0;
            leg(i, true, v);
            o[2 + i] = v[1];
        }
        return o;
    }

    public float depth() {
        return depth;
    }

    public float progress() {
        return progress;
    }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
