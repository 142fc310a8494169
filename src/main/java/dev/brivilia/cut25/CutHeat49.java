package dev.brivilia.cut25;

/**
 * Pure rules for a cauterized wound: how hot it is, how it cools, and what that
 * looks like.
 */
public final class CutHeat49 {

    private CutHeat49() {}

    /** Ticks for the heat to fall by a factor of e. */
    public static final float TAU = 44.0F;

    /** Wound age in ticks at which the heat is zero. */
    public static final int COLD = 110;

    /** Exponential cooling: 1 at the cut, decaying toward 0, exactly 0 after {@link #COLD}. */
    public static float heat(float age) {
        // A negative age counts as no heat.
        if (age < 0.0F) {
            return 0.0F;
        }
        if (age >= COLD) {
            return 0.0F;
        }
        // Example: age 0 gives 1 and age 44 about 0.37. From age 90 the tail scales it down, so
        // age 100 gives about 0.103 x 0.5 = 0.052, and it reaches 0 at 110.
        float h = (float) Math.exp(-age / TAU);
        // Fade out over the last 20 ticks; never a hard cut to black.
        float tail = Math.min(1.0F, (COLD - age) / 20.0F);
        return h * tail;
    }

    /**
     * Map heat to an overlay color, written in place into a float buffer of
     * three channels (r, g, b). The strength is already multiplied into the
     * channels.
     *
     * <p>Palette, from hot to cold: orange-red to orange, cherry, a dull wet red,
     * then a dark scab.
     */
    public static void glow(float heat, float rim, float[] out) {
        // heat is clamped to 0..1, but rim is used as given.
        float h = Math.max(0.0F, Math.min(1.0F, heat));
        final float r;
        final float g;
        final float b;
        // Each band ends on the colour the next band starts from, so the palette has no jumps at
        // 0.72, 0.42 or 0.18.
        if (h > 0.72F) {            // the plasma itself: orange-red to orange
            float t = (h - 0.72F) / 0.28F;
            r = 1.00F;
            g = 0.45F + 0.17F * t;
            b = 0.10F + 0.12F * t;
        } else if (h > 0.42F) {     // cherry to orange
            float t = (h - 0.42F) / 0.30F;
            r = 0.95F + 0.05F * t;
            g = 0.26F + 0.19F * t;
            b = 0.05F + 0.05F * t;
        } else if (h > 0.18F) {     // dull wet red
            float t = (h - 0.18F) / 0.24F;
            r = 0.62F + 0.33F * t;
            g = 0.08F + 0.18F * t;
            b = 0.02F + 0.03F * t;
        } else {                    // a scab, dry and nearly black
            float t = h / 0.18F;
            r = 0.62F * t;
            g = 0.08F * t;
            b = 0.02F * t;
        }
        // The rim weight adds up to 30% more strength; low heat fades the glow out.
        float k = (0.70F + 0.30F * rim) * Math.min(1.0F, h * 5.0F);
        // Example: heat 0.9 and rim 0 give t 0.643 and colour (1, 0.559, 0.177). Times k 0.7 that
        // is (0.70, 0.391, 0.124). Below heat 0.2, k shrinks linearly; heat 0.1 with rim 1 gives k
        // 0.5.
        out[0] = r * k;
        out[1] = g * k;
        out[2] = b * k;
    }

    /** Ticks between smoke puffs for a heat; 0 means no smoke. */
    public static int smokeGap(float heat) {
        if (heat < 0.10F) {
            return 0;
        }
        // Heat above 0.6 puffs every 2 ticks, above 0.3 every 3, and from 0.10 up to 0.3 every 5.
        return heat > 0.6F ? 2 : heat > 0.3F ? 3 : 5;
    }

    /**
     * How blackened a wound has gone, as a blend weight: grows with age over 60
     * ticks, up to 0.55.
     */
    public static float char01(float age) {
        // Example: age 30 gives 0.275, age 60 or more stays at 0.55, and a negative age gives 0.
        return Math.max(0.0F, Math.min(1.0F, age / 60.0F)) * 0.55F;
    }
}
