package dev.brivilia.ironman43.skill;

import net.minecraft.util.Mth;

/**
 * Pure gameplay rules for the repulsors.
 */
public final class RepulsorMath43 {

    private RepulsorMath43() {
    }

    // ── Hands ───────────────────────────────────────────────────────
    public static final int RIGHT = 0;
    public static final int LEFT = 1;

    // ── FIRE — compressed charge + shot ─────────────────────────────
    /** Charge time before the blast. */
    public static final int CHARGE_TICKS = 3;

    /** How long the charged power holds before it is released. */
    public static final int HOLD_TICKS = 6;

    /** The gimbal beat: raise to the pocket, stay, lower (ticks at 20 Hz). */
    public static final float RAISE_TICKS = 2.4F;
    public static final float STAY_TICKS = 12.0F;
    public static final float LOWER_TICKS = 6.0F;

    /** Ticks between shots while FIRE is held with one hand. */
    public static final float SHOT_INTERVAL = 5.0F;
    /** Dual-wield multiplier on the fire rate. */
    public static final float TWO_HAND_RATE = 1.6F;

    /** Projectile speed, blocks/tick. */
    public static final double BOLT_SPEED = 4.0;

    /** Minimum spacing between beam damage pulses on one target, and how long
     *  the hum survives without a refreshing heartbeat. */
    public static final int BEAM_PULSE = 5;
    public static final int BEAM_HEARTBEAT = 4;
    public static final int BEAM_TIMEOUT = 16;

    // ── EFFECT TIMING ───────────────────────────────────────────────
    /** One-shot recoil pose (radians), raised along the arm's aim and easing
     *  back to the ready pose over the recoil envelope. */
    public static final float RECOIL = 0.13962634F;
    /** Lifetime of a shot's impact ring at its world point. */
    public static final float IMPACT_TICKS = 14.0F;
    /** Lifetime of a shot's muzzle-flash ring at the palm. */
    public static final float FLASH_TICKS = 2.5F;
    /** Fire-roar sustain on the source, ticks. */
    public static final int FIRE_TICKS = 10;

    /** Ticks between shots for a hand of either state. */
    public static float interval(boolean twoHands) {
        // With two hands the gap is 5.0 / 1.6 = 3.125 ticks, against 5.0 ticks for one.
        return twoHands ? SHOT_INTERVAL / TWO_HAND_RATE : SHOT_INTERVAL;
    }

    /**
     * Advance an alternating shot clock, snapping forward to now when the
     * player fell too far behind — a held trigger never fires a burst of
     * the shots it "missed".
     */
    public static double nextShot(double next, double now, double interval) {
        // Either test snaps the clock to now. The second catches a next value far in the past
        // whatever the interval. Example with interval 5: next = 100 and now = 110 gives 115, not
        // 105.
        if (now - next > interval || next < now - 1_000_000) {
            return now + interval;
        }
        return next + interval;
    }

    /** Smooth start/stop across the raise and the lower. */
    public static float smooth(float x) {
        float t = Mth.m_14036_(x, 0.0F, 1.0F);
        // Gives 3t² − 2t³ with zero slope at both ends; 0 → 0, 0.5 → 0.5, 1 → 1. Input outside [0,
        // 1] is clamped first.
        return t * t * (3.0F - 2.0F * t);
    }

    /** One-shot recoil envelope for a shot fired {@code elapsed} ticks ago:
     *  a fast kick, then a settle back to zero. */
    public static float recoil(float elapsed) {
        // The cutoff equals 0.8 + 4.7, so the settle reaches exactly zero where this branch takes
        // over.
        if (elapsed <= 0.0F || elapsed >= 5.5F) {
            return 0.0F;
        }
        // Peaks at 1 when elapsed is 0.8, then falls to 0 at 5.5. For example, elapsed 3.15 gives
        // 0.5.
        return elapsed < 0.8F
                ? smooth(elapsed / 0.8F)
                : 1.0F - smooth((elapsed - 0.8F) / 4.7F);
    }

    /** The other hand. */
    public static int other(int hand) {
        // Any value other than RIGHT, including out-of-range ones, maps to RIGHT.
        return hand == RIGHT ? LEFT : RIGHT;
    }

    /**
     * Deterministic per-index noise (splitmix64-style) — jitter that stays put
     * for a whole shot, so an effect never re-randomises every frame.
     */
    public static float hash(long seed, int i) {
        // The int index is widened to long before the multiply, so the arithmetic runs in 64 bits
        // and wraps instead of failing.
        long x = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 31;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 29;
        // Keeps the top 24 bits and divides by 2^24, so the result lies in [0, 1). The same seed
        // and index always give the same value.
        return (x >>> 40) / 16_777_216.0F;
    }
}
