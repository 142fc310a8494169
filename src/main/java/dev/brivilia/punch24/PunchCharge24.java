package dev.brivilia.punch24;

/**
 * Pure tuning math for the charged punch and the jab combo.
 *
 * <p>Charge progress maps to damage and to a knockback distance in blocks, which is turned
 * into a clamped forward launch speed and an upward lift.</p>
 */
public final class PunchCharge24 {
    /**
     * Ticks past the tap window needed for a full charge. Progress reaches 1 at 45 elapsed ticks.
     */
    public static final int FULL_TICKS = 40;
    /** The final-hit window after release before damage and launch resolve. */
    public static final int STRIKE_DELAY = 3;
    /** Recovery length after a punch, in ticks. */
    public static final int RECOVERY_TICKS = 12;
    /** A tap never stores a strike charge. Client and server tap windows differ. */
    public static final int TAP_TICKS = 5;
    public static final int TAP_SERVER_TICKS = 3;
    /**
     * Minimum ticks between consecutive jabs.
     */
    public static final int JAB_INTERVAL = 3;

    /** Charged-hit damage at zero and full charge. */
    public static final float MIN_DAMAGE = 20f;
    public static final float MAX_DAMAGE = 100f;
    /** Knockback distance at zero and full charge, in blocks. */
    public static final float MIN_KNOCKBACK_BLOCKS = 6f;
    public static final float MAX_KNOCKBACK_BLOCKS = 38f;

    private PunchCharge24() {
    }

    /** Linear charge progress past the tap window. */
    public static float progress(float elapsedTicks) {
        // At 25 ticks, (25-5)/40 = 0.5. Anything at or below 5 ticks gives 0.
        return clamp01((elapsedTicks - TAP_TICKS) / (float) FULL_TICKS);
    }

    /** Charged-hit damage at the given elapsed ticks. */
    public static float damage(int elapsedTicks) {
        return damageForProgress(progress(elapsedTicks));
    }

    /** Charged-hit damage at a given progress. */
    public static float damageForProgress(float progress) {
        // Progress 0.5 gives 20 + 80 * 0.5 = 60.
        return lerp(MIN_DAMAGE, MAX_DAMAGE, clamp01(progress));
    }

    /** One jab's damage, identical for the left and right side. */
    public static float jabDamage() {
        return 10f;
    }

    /** Knockback distance in blocks for a given progress, smoothed. */
    public static float knockbackBlocks(float progress) {
        // Progress 0.5 smooths to 0.5 and gives 6 + 32 * 0.5 = 22 blocks.
        return lerp(MIN_KNOCKBACK_BLOCKS, MAX_KNOCKBACK_BLOCKS, smooth(progress));
    }

    /**
     * Forward launch speed (blocks/tick) for a knockback distance in blocks, clamped.
     */
    public static double launchSpeed(float blocks) {
        // 22 blocks gives 2.316. Full charge's 38 blocks gives 3.804, just under the 3.85 cap.
        return Math.max(0.6, Math.min(3.85, 0.093 * blocks + 0.27));
    }

    /** Upward velocity for the same launch, so a fast hit arcs instead of chording. */
    public static double launchUp(double speed) {
        // Lift is 0.42 at speed 1 or below and 0.92 from 3.8 up. Full charge's 3.804 clamps to
        // 0.92.
        double t = Math.max(0.0, Math.min(1.0, (speed - 1.0) / 2.8));
        return 0.42 + 0.5 * t;
    }

    public static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Smoothstep so both ends of the charge decelerate. */
    public static float smooth(float v) {
        v = clamp01(v);
        return v * v * (3f - 2f * v);
    }

    /** Cubic ease-out. */
    public static float easeOut(float v) {
        v = 1f - clamp01(v);
        return 1f - v * v * v;
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
