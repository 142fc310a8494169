/*
 * Holds tick counts and speeds for the Shazam gestures, plus small pure float helpers: a punch
 * charge curve taken from PunchCharge24, a linear blast charge ramp, interpolation, clamping,
 * smoothstep easing and a seeded hash that gives repeatable 0..1 values.
 */
package dev.brivilia.shazam42;

import dev.brivilia.punch24.PunchCharge24;

/**
 * Timing constants and small math helpers for the Shazam gestures. No Minecraft types.
 */
public final class Shazam42Math {
    private Shazam42Math() {}

    public static final int PUNCH_TAP_TICKS = 5;
    public static final int PUNCH_TAP_SERVER_TICKS = 3;
    public static final int PUNCH_STRIKE_DELAY = 3;
    public static final int BLAST_TAP_TICKS = 4;
    public static final int BLAST_FULL_TICKS = 50;
    public static final int BLAST_FIRE_DELAY = 3;
    public static final int BLAST_BEAM_TICKS = 9;
    public static final int BLAST_RECOVER_TICKS = 16;

    public static final int HAND_DAMAGE_INTERVAL = 5;
    public static final int HAND_HEARTBEAT = 4;
    public static final int HAND_TIMEOUT = 12;

    public static final int SHOCK_TICKS = 30;
    public static final int SHOCK_INTERVAL = 5;
    public static final int SHOT_INTERVAL = 4;
    public static final int SHOT_MIN_GAP = 3;
    public static final double SHOT_SPEED = 3.0;
    public static final double SHOT_LENGTH = 1.8;

    public static float punchProgress(float ticks) {
        return PunchCharge24.progress(ticks);
    }

    /** Linear 0..1 ramp starting after BLAST_TAP_TICKS and reaching 1 after BLAST_FULL_TICKS more. */
    public static float blastProgress(float ticks) {
        // Example: 29 ticks gives (29 - 4) / 50 = 0.5; up to 4 ticks gives 0, and 54 or more gives
        // 1.
        return clamp01((ticks - BLAST_TAP_TICKS) / (float) BLAST_FULL_TICKS);
    }

    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    public static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /** Smoothstep of the input clamped to 0..1. */
    public static float smooth(float v) {
        v = clamp01(v);
        // Example: v = 0.5 gives 0.25 * (3 - 1) = 0.5; the slope is zero at both 0 and 1.
        return v * v * (3f - 2f * v);
    }

    /** Deterministic 0..1 value hashed from the seed and two integers. */
    public static float hash01(long seed, int a, int b) {
        long h = seed * 0x9E3779B97F4A7C15L + a * 0xC2B2AE3D27D4EB4FL + b * 0x165667B19E3779F1L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // Keeps the top 24 bits of the mixed hash and divides by 2^24, so the result lies in [0,
        // 1) and never reaches 1.
        return ((h >>> 40) & 0xFFFFFF) / (float) 0x1000000;
    }
}
