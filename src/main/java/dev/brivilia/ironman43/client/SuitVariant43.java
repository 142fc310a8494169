package dev.brivilia.ironman43.client;

import dev.brivilia.ironman43.IronMan43;

import net.minecraft.world.entity.LivingEntity;

/**
 * Which suit variant the renderers are currently drawing.
 */
public final class SuitVariant43 {

    private SuitVariant43() {}

    public static final int MK85 = 0;
    public static final int MK50 = 1;
    public static final int COUNT = 2;

    /**
     * The variant being drawn; set by {@link #begin} and put back by {@link #end}.
     */
    public static int cur = MK85;

    /**
     * MK50 if the entity's housing is a Mark 50, otherwise MK85 (also for null).
     */
    public static int of(LivingEntity e) {
        // Any entity whose housing is not a Mark 50 counts as MK85.
        return e != null && IronMan43.isMk50(IronMan43.housing(e)) ? MK50 : MK85;
    }

    /**
     * Makes the suit of {@code e} current and returns the previous value, to be handed to {@link #end}.
     */
    public static int begin(LivingEntity e) {
        // Nested pairs restore correctly only if each end gets its own begin's value, innermost
        // first.
        int prev = cur;
        cur = of(e);
        // Counted whenever the new value is MK50, whatever it was before.
        if (cur == MK50) mk50Draws++;
        return prev;
    }

    /** Puts back the value {@link #begin} returned. */
    public static void end(int prev) {
        cur = prev;
    }

    /** Whether the Mark 50 is the current variant. */
    public static boolean mk50() {
        return cur == MK50;
    }

    /**
     * How many times {@link #begin} has made the Mark 50 current.
     */
    public static long mk50Draws;
}
