package dev.brivilia.clark45.client;

import dev.brivilia.clark45.Clark45;

/**
 * Shape curves of the Clark transitions, shared by the effects, the camera and the client. Ages
 * are ticks into the running phase (RIP 64, SPIN 42); heights are blocks above the feet.
 */
public final class ClarkShapes45 {
    /** Whole turns the spin makes. */
    static final float SPIN_TURNS = 5.0F;

    private ClarkShapes45() {}

    /** Smoothstep of x clamped to 0..1. */
    public static float smooth(float x) {
        float t = x < 0.0F ? 0.0F : x > 1.0F ? 1.0F : x;
        return t * t * (3.0F - 2.0F * t);
    }

    /** Strength of the blur shell round the body: up by tick 6, held, gone by tick 40. */
    public static float shell(float age) {
        return smooth(age / 6.0F) * (1.0F - smooth((age - 32.0F) / 8.0F));
    }

    /** Strength of the whirlwind funnel: it builds behind the shell and peaks on the switch at 20. */
    public static float funnel(float age) {
        return smooth((age - 2.0F) / 10.0F) * (1.0F - smooth((age - 26.0F) / 12.0F));
    }

    /**
     * Spin angle in degrees: SPIN_TURNS turns over the spin, easing in and out (smootherstep),
     * fastest at the look switch halfway through.
     */
    public static float spinAngle(float age) {
        float t = age / Clark45.length(Clark45.SPIN);
        t = t < 0.0F ? 0.0F : t > 1.0F ? 1.0F : t;
        float s = t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
        return 360.0F * SPIN_TURNS * s;
    }

    /** Radius of the shell at height h: hugging the body, widest at the shoulders. */
    public static float shellRadius(float h) {
        float k = h / 1.95F;
        float shoulders = (float) Math.exp(-((k - 0.72F) * (k - 0.72F)) / 0.02F);
        return 0.40F + 0.06F * (float) Math.sin(Math.PI * Math.min(1.0F, Math.max(0.0F, k)))
                + 0.08F * shoulders;
    }

    /**
     * Alpha of a shell segment at height h. facing is 1 toward the camera and -1 away: the blur
     * reads strongest on the silhouette and fades at the feet and over the head.
     */
    public static float shellAlpha(float h, float facing) {
        float edge = 1.0F - Math.abs(facing);
        float ends = smooth(h / 0.25F) * (1.0F - smooth((h - 1.65F) / 0.3F));
        float back = facing < 0.0F ? 0.6F : 1.0F;
        return (0.30F + 0.70F * edge) * ends * back * 0.85F;
    }

    /** Radius of the funnel at height h (0..2.55): narrow at the feet, opening upward and with age. */
    public static float funnelRadius(float h, float age) {
        float k = Math.max(0.0F, Math.min(1.0F, h / 2.55F));
        float open = 0.55F + 0.45F * smooth(age / 14.0F);
        return (0.38F + 0.95F * k * k) * open;
    }

    /**
     * Colour of the shell at height h into rgbOut: the suit's colours (red boots, blue body, red
     * trunks, gold belt, cape-red shoulders) or Clark's (dark slacks, white shirt, blue tie).
     */
    public static void shellColour(boolean clark, float h, float[] rgbOut) {
        float r, g, b;
        if (clark) {
            if (h < 0.12F) { r = 0.16F; g = 0.14F; b = 0.13F; }        // shoes
            else if (h < 0.90F) { r = 0.30F; g = 0.32F; b = 0.36F; }   // slacks
            else if (h < 0.96F) { r = 0.12F; g = 0.11F; b = 0.10F; }   // belt
            else if (h < 1.50F) {
                // The tie runs down the shirt front; the shell averages it into a cool white.
                r = 0.88F; g = 0.90F; b = 0.96F;
            } else { r = 0.86F; g = 0.70F; b = 0.58F; }                 // skin and hair
        } else {
            if (h < 0.30F) { r = 0.80F; g = 0.10F; b = 0.12F; }        // boots
            else if (h < 0.78F) { r = 0.14F; g = 0.26F; b = 0.78F; }   // legs
            else if (h < 0.92F) { r = 0.82F; g = 0.12F; b = 0.14F; }   // trunks
            else if (h < 0.98F) { r = 0.98F; g = 0.82F; b = 0.20F; }   // belt
            else if (h < 1.50F) { r = 0.16F; g = 0.30F; b = 0.86F; }   // chest
            else { r = 0.86F; g = 0.70F; b = 0.58F; }                   // head
        }
        rgbOut[0] = r;
        rgbOut[1] = g;
        rgbOut[2] = b;
    }
}
