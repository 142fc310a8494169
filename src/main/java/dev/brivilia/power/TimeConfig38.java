/*
 * Reads the time-slow factor and radius from Config37.SPEC by path and clamps each into a fixed
 * range. read returns the given default if the spec isn't loaded, if the path doesn't map to a
 * ConfigValue holding a Number, if that number isn't finite, or if any RuntimeException is thrown.
 * The results of read are then clamped, and the radius is rounded to the nearest whole number
 * first.
 */
package dev.brivilia.power;

import dev.brivilia.config37.Config37;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TimeConfig38 {

    public static final String FACTOR_PATH = "timeSlow.timeSlowFactor";

    public static final String RADIUS_PATH = "timeSlow.timeSlowRadius";

    public static final double DEFAULT_FACTOR = 0.1;

    public static final double MIN_FACTOR = 0.05;

    public static final double MAX_FACTOR = 0.5;

    public static final int DEFAULT_RADIUS = 48;

    public static final int MIN_RADIUS = 16;

    public static final int MAX_RADIUS = 96;

    private TimeConfig38() {}

    public static double factor() {
        return clampFactor(read(FACTOR_PATH, DEFAULT_FACTOR));
    }

    public static int radius() {
        // Math.round yields a long that is cast to int before clamping, so a stored 100.4 becomes
        // 100 and then 96, and a stored 10 becomes 16.
        return clampRadius((int) Math.round(read(RADIUS_PATH, DEFAULT_RADIUS)));
    }

    public static double clampFactor(double value) {
        // NaN or infinity gives DEFAULT_FACTOR, since Math.max and Math.min would pass NaN
        // through. For example, 0.01 becomes 0.05 and 0.7 becomes 0.5.
        return Double.isFinite(value)
                ? Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, value))
                : DEFAULT_FACTOR;
    }

    public static int clampRadius(int value) {
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, value));
    }

    private static double read(String path, double fallback) {
        try {
            if (!Config37.SPEC.isLoaded()) {
                return fallback;
            }
            Object value = Config37.SPEC.getValues().get(path);
            if (!(value instanceof ForgeConfigSpec.ConfigValue<?> config)
                    || !(config.get() instanceof Number number)) {
                return fallback;
            }
            double current = number.doubleValue();
            return Double.isFinite(current) ? current : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
