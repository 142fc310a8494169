/*
 * fullTick is true on every 20th world tick, negative ticks included via floorMod; inside accepts
 * finite squared distances from 0 to 2304 (48²).
 */
package dev.brivilia.power;

public final class TimeMath24 {
    public static final int DIVISOR = 20;
    public static final double RANGE = 48.0;

    private TimeMath24() { }

    public static boolean fullTick(long worldTick) {
        return Math.floorMod(worldTick, DIVISOR) == 0;
    }

    public static boolean inside(double distanceSquared) {
        return Double.isFinite(distanceSquared)
                && distanceSquared >= 0.0
                && distanceSquared <= RANGE * RANGE;
    }
}
