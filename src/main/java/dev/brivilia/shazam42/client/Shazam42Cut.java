package dev.brivilia.shazam42.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Style cuts: a short full-screen overlay started at one instant, with an
 * optional sound, and a camera whip for style 2. Client-only render layer.
 */
public final class Shazam42Cut {
    private Shazam42Cut() {}

    static int style;
    /**
     * -1 means no cut has fired yet; age reports -1 until one does.
     */
    static double start = -1.0;
    /** Duration per style; style 0 draws nothing. */
    static final float[] LENGTH = {0f, 4f, 6f, 7f, 3f};

    /** Client-side counters. */
    public static int cuts;
    public static int framesDrawn;
    public static int lastStyle;

    static void start(int kind) {
        Minecraft mc = Minecraft.m_91087_();
        // Out-of-range kinds clamp to the nearest end: 9 becomes 4, and -2 becomes 0, which draws
        // nothing.
        style = Mth.m_14045_(kind, 0, LENGTH.length - 1);
        start = Shazam42Fx.time(0f);
        cuts++;
        lastStyle = style;
        // A cut is abrupt, so the camera is snapped.
        Shazam42Camera.snap();
        // The snap and counters above always run. Only the sound needs a player.
        if (mc.f_91074_ == null) return;
        double x = mc.f_91074_.m_20185_(), y = mc.f_91074_.m_20186_(), z = mc.f_91074_.m_20189_();
        switch (style) {
            case 1 -> mc.f_91073_.m_7785_(x, y, z, SoundEvents.f_12089_, SoundSource.PLAYERS, 1.4f, 1.4f, false);
            case 2 -> mc.f_91073_.m_7785_(x, y, z, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2f, 0.6f, false);
            case 3 -> mc.f_91073_.m_7785_(x, y, z, Shazam42Sounds.CRACKLE, SoundSource.PLAYERS, 1.0f, 0.8f, false);
            default -> {}
        }
    }

    /** Time since the cut fired, or -1 when no cut has fired. */
    static float age(float partial) {
        return start < 0.0 ? -1f : (float) (Shazam42Fx.time(partial) - start);
    }

    // ---------------- the camera whip ----------------

    /** The yaw the whip cut (style 2) adds, a quadratic ease-out over 5 time units. */
    static float whipYaw(float partial) {
        float t = age(partial);
        if (style != 2 || t < 0f || t > 5f) return 0f;
        float k = 1f - t / 5f;
        // 75 at t=0, 18.75 at t=2.5, and 0 at t=5.
        return 75f * k * k;
    }

    // ---------------- overlay ----------------

    static void overlay(GuiGraphics g, float partial, int w, int h) {
        float t = age(partial);
        if (t < 0f || style <= 0 || t > LENGTH[style]) return;
        // Derived from the start time, so a cut's layout is fixed for its whole run and differs
        // between cuts.
        long seed = (long) (start * 31) + style;
        switch (style) {
            case 1 -> {
                // Hold-then-fade white card with two lightning strokes.
                float a = t < 1f ? 1f : 1f - (t - 1f) / (LENGTH[style] - 1f);
                g.m_280509_(0, 0, w, h, argb(a, 0xF6FAFF));
                if (t < 3.5f) {
                    bolt(g, seed, w * 0.56f, 0f, w * 0.44f, h, 7, argb(a * 0.85f, 0x1A2A55));
                    bolt(g, seed + 3, w * 0.50f, h * 0.35f, w * 0.72f, h * 0.75f, 4, argb(a * 0.60f, 0x22356A));
                }
            }
            case 2 -> {
                // Whip-pan: a faint wash with horizontal streaks sweeping left.
                float a = 1f - t / LENGTH[style];
                g.m_280509_(0, 0, w, h, argb(0.18f * a, 0xEAF2FF));
                for (int i = 0; i < 46; i++) {
                    float y = Bolt42.hash01(seed, i, 1) * h;
                    float len = (0.25f + 0.45f * Bolt42.hash01(seed, i, 2)) * w;
                    // Java's % keeps the dividend's sign, so x can be negative. Streaks then slide
                    // off the left edge instead of wrapping back to the right.
                    float x = (Bolt42.hash01(seed, i, 3) * w * 2f - t * w * 0.9f) % (w * 2f) - len * 0.5f;
                    int th = 1 + (int) (Bolt42.hash01(seed, i, 4) * 3f);
                    g.m_280509_((int) x, (int) y, (int) (x + len), (int) y + th, argb(0.45f * a, 0xFFFFFF));
                }
            }
            case 3 -> {
                // Fade to black, hold, fade out, with small bolts re-seeded
                // every whole time unit.
                float a = t < 2f ? t / 2f : t < 3f ? 1f : 1f - (t - 3f) / 4f;
                g.m_280509_(0, 0, w, h, argb(a, 0x000000));
                // Bolts jump to new positions each whole time unit instead of moving smoothly.
                long tick = (long) Math.floor(t);
                for (int i = 0; i < 6; i++) {
                    long s = seed + tick * 101 + i;
                    float x0 = Bolt42.hash01(s, 1, 1) * w;
                    float y0 = Bolt42.hash01(s, 2, 1) * h;
                    float x1 = x0 + (Bolt42.hash01(s, 3, 1) - 0.5f) * w * 0.60f;
                    float y1 = y0 + (Bolt42.hash01(s, 4, 1) - 0.5f) * h * 0.60f;
                    bolt(g, s, x0, y0, x1, y1, 2, argb(a * 0.9f, 0x9CCBFF));
                }
            }
            // A translucent white flash, easing out.
            default -> {
                // Covers style 4: 0.75 alpha easing to 0 at t=3.
                float a = 0.75f * (1f - t / LENGTH[style]);
                g.m_280509_(0, 0, w, h, argb(a, 0xFFFFFF));
            }
        }
        framesDrawn++;
    }

    /** A jittered polyline, drawn by stamping small squares along each segment. */
    static void bolt(GuiGraphics g, long seed, float x0, float y0, float x1, float y1, int thick, int color) {
        int n = 9;
        float px = x0, py = y0;
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A near-zero span gets a zero normal instead of dividing by zero, and the points then sit
        // on the line.
        float nx = len < 1e-3f ? 0f : -dy / len;
        float ny = len < 1e-3f ? 0f : dx / len;
        for (int i = 1; i <= n; i++) {
            float k = (float) i / n;
            // The last point gets no offset, so the line always ends exactly at (x1, y1). Other
            // points shift by at most ±7% of the length.
            float off = i == n ? 0f : (Bolt42.hash01(seed, i, 7) - 0.5f) * len * 0.14f;
            float qx = x0 + dx * k + nx * off;
            float qy = y0 + dy * k + ny * off;
            // Stamping keeps the stroke a constant width.
            float sl = (float) Math.sqrt((qx - px) * (qx - px) + (qy - py) * (qy - py));
            // About one stamp every 2 pixels, with at least one even for a zero-length segment.
            int steps = Math.max(1, (int) (sl / 2f));
            for (int s = 0; s <= steps; s++) {
                float f = (float) s / steps;
                int cx = (int) (px + (qx - px) * f);
                int cy = (int) (py + (qy - py) * f);
                // thick/2 left and (thick+1)/2 right make the square exactly thick wide. For
                // example, 7 spans -3..+4.
                g.m_280509_(cx - thick / 2, cy - thick / 2, cx + (thick + 1) / 2, cy + (thick + 1) / 2, color);
            }
            px = qx;
            py = qy;
        }
    }

    static int argb(float a, int rgb) {
        // Alpha is clamped to 0..255, so a negative fade draws transparent. For example, 0.5 gives
        // 128.
        int ai = Math.max(0, Math.min(255, Math.round(a * 255f)));
        return (ai << 24) | (rgb & 0xFFFFFF);
    }
}
