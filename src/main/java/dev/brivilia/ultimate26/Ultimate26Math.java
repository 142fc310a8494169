/*
 * Holds the ultimate's fixed timing and tuning values and its clamped easing helpers.
 */
package dev.brivilia.ultimate26;

import dev.brivilia.config37.Config37;

/** Timing and radius rules of the ultimate. */
public final class Ultimate26Math {
    public static final int CHARGE_END = 60, DETONATE = 100, END = 120;
    public static final double RADIUS = 50.0D;
    public static final float MOB_DAMAGE = 100.0F;
    public static final float PLAYER_DAMAGE = 25.0F;
    public static final int SHOCK_TICKS = 16;
    public static final float DOME_REACH = 1.6F;
    public static final int FX_LIFE = 600;
    public static final int MIN_RADIUS = 8, MAX_RADIUS = 64;

    private Ultimate26Math() { }

    /**
     * Both clamp t to 0..1; at 0.5 smooth gives 0.5 and easeOut gives 0.875.
     */
    public static float smooth(float t) { t = Math.max(0.0F, Math.min(1.0F, t)); return t * t * (3.0F - 2.0F * t); }
    public static float easeOut(float t) { t = Math.max(0.0F, Math.min(1.0F, t)); return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t); }

    /**
     * Age 75 gives phase 1, and any age from 120 on gives 3.
     */
    public static int phase(int age) { return age >= END ? 3 : age >= DETONATE ? 2 : age >= CHARGE_END ? 1 : 0; }
    /**
     * The configured radius is clamped to 8..64, so 100 becomes 64.
     */
    public static int radius() { return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, Config37.ultimateRadius())); }
    public static double shockSpeed(double radius) { return radius / (double) SHOCK_TICKS; }
}
