/*
 * Collects laser beam submissions into fixed parallel arrays, which callers read back by index
 * through count() and the per-field getters. The AFTER_SKY stage handler resets count to zero each
 * frame, so beams submitted after that stage stay readable until the next frame's AFTER_SKY. Old
 * values stay in the arrays, so readers must keep indices below count().
 */
package dev.brivilia.laserfx42;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side per-frame queue of laser beam submissions, stored in flat
 * arrays plus a count. The queue is cleared at the AFTER_SKY render stage.
 */
@Mod.EventBusSubscriber(modid = "brivilia",
        value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LaserBeams42 {

    /** Capacity; submissions beyond it are dropped. */
    public static final int MAX = 32;

    /**
     * Slot i across all these arrays describes one beam; only indices below count hold current
     * data.
     */
    private static final double[] SX = new double[MAX], SY = new double[MAX], SZ = new double[MAX];
    private static final double[] EX = new double[MAX], EY = new double[MAX], EZ = new double[MAX];
    private static final float[] CORE = new float[MAX];      // dark-core radius
    private static final float[] INTENSITY = new float[MAX];
    private static final boolean[] FIRST_PERSON = new boolean[MAX];
    private static int count;

    /** Diagnostic counters. */
    public static int submittedTotal;
    public static int framesWithBeams;

    private LaserBeams42() {}

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // Counted before the reset, so a frame adds one only if something was submitted since the
        // previous AFTER_SKY.
        if (count > 0) framesWithBeams++;
        count = 0;
    }

    public static void submit(double sx, double sy, double sz, double ex, double ey, double ez,
                              float coreRadius, float intensity, boolean firstPersonMuzzle) {
        // The negated comparison also rejects NaN, since NaN > 0f is false; intensity 0, negative
        // or NaN adds nothing.
        if (count >= MAX || !(intensity > 0f)) return;
        int i = count++;
        SX[i] = sx; SY[i] = sy; SZ[i] = sz;
        EX[i] = ex; EY[i] = ey; EZ[i] = ez;
        CORE[i] = coreRadius;
        // Caps intensity at 1, so 2.5 is stored as 1.0; no lower bound is needed because
        // non-positive values never get here.
        INTENSITY[i] = Math.min(1f, intensity);
        FIRST_PERSON[i] = firstPersonMuzzle;
        submittedTotal++;
    }

    public static int count() { return count; }

    /**
     * Getters do not check i against count: an index from count up to MAX-1 returns old data, and
     * MAX or more throws ArrayIndexOutOfBoundsException.
     */
    public static double startX(int i) { return SX[i]; }
    public static double startY(int i) { return SY[i]; }
    public static double startZ(int i) { return SZ[i]; }
    public static double endX(int i) { return EX[i]; }
    public static double endY(int i) { return EY[i]; }
    public static double endZ(int i) { return EZ[i]; }
    public static float coreRadius(int i) { return CORE[i]; }
    public static float intensity(int i) { return INTENSITY[i]; }
    public static boolean firstPerson(int i) { return FIRST_PERSON[i]; }
}
