package dev.brivilia.ironman43.skill.client;

import dev.brivilia.ironman43.skill.Repulsor43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The repulsor status HUD: the mode TOAST, the HEAT bar and the blue
 * SHIELD ENERGY bar. Render-only; reads the live mode/heat off
 * {@link RepulsorClient43} and the shield energy off the player's persistent data.
 * Rendered via {@link RepulsorSetup43#ironmanRepulsorOverlay}.
 */
public final class RepulsorHud43 {
    /** Toast display length, ticks. */
    static final int TOAST_TICKS = 36;

    /**
     * Each counter rises only when its part is actually drawn; every early return skips the
     * increment.
     */
    public static long toastFrames, heatFrames, shieldBarFrames;
    public static String lastToastText = "";

    private RepulsorHud43() {}

    static void render(GuiGraphics g, float partial, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing without a player or a level, or while the f_92062_ option flag is set.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        double t = RepulsorVis43.time(partial);
        toast(mc, g, t, sw, sh);
        // The toast draws even when unarmed; both bars need Repulsor43.armed.
        if (!Repulsor43.armed(mc.f_91074_)) return;
        heat(mc, g, t, sw, sh);
        shieldEnergy(mc, g, t, sw, sh);
    }

    /** SHIELD ENERGY bar; blinks when energy runs low. */
    static void shieldEnergy(Minecraft mc, GuiGraphics g, double t, int sw, int sh) {
        RepulsorVis43 ring = RepulsorVis43.get(mc.f_91074_.m_19879_());
        if (ring == null || !ring.shieldOn) return;
        net.minecraft.nbt.CompoundTag ptag = mc.f_91074_.getPersistentData();
        // A missing tag reads as 100, a full bar. For example, 50 gives frac 0.5 and fills 15 of
        // the 30 px.
        float energy = ptag.m_128441_("sr_energy26") ? ptag.m_128457_("sr_energy26") : 100f;
        float frac = net.minecraft.util.Mth.m_14036_(energy / 100f, 0f, 1f);
        // Sits 4 px below the heat bar (sh/2 + 11), with the same 30 px width.
        int cx = sw / 2, y = sh / 2 + 15, half = 15;
        boolean crit = energy < 15f;
        // (int)(t × 0.5) changes every 2 units of t, so the critical colour alternates at that
        // rate.
        int col = crit ? ((((int) (t * 0.5)) % 2 == 0) ? 0xFF4A3A : 0x8FD8FF) : 0x5AB4FF;
        g.m_280509_(cx - half - 1, y - 1, cx + half + 1, y + 2, 0x780A1018);
        g.m_280509_(cx - half, y, cx - half + Math.round(2 * half * frac), y + 1, 0xE6000000 | col);
        shieldBarFrames++;
    }

    /** Mode TOAST — a short caption announcing the current repulsor mode. */
    static void toast(Minecraft mc, GuiGraphics g, double t, int sw, int sh) {
        double togAt = RepulsorClient43.toastAt;
        // -1.0E9 marks that no toast has been set.
        if (togAt == -1.0E9) return;
        // nothing before the toast started or after it expired
        if (t < togAt) return;
        if (t - togAt > TOAST_TICKS) return;

        float age = (float) (t - togAt);
        // Fades in over 3 time units and out over the last 6; age 1.5 and age 33 both give 0.5.
        float fade = Math.min(net.minecraft.util.Mth.m_14036_(age / 3f, 0f, 1f),
                net.minecraft.util.Mth.m_14036_((TOAST_TICKS - age) / 6f, 0f, 1f));
        if (fade <= 0.02f) return;

        boolean two = RepulsorClient43.toastTwo;
        int mode = RepulsorClient43.toastMode;
        // Modes 0 to 2 pick the hands; 3 is the busy refusal (the flag blast), 4 a weapon firing
        // and 5 the overheat (both the flag overheat). Precedence: 5, 4, 3, two palms, 2, else right.
        boolean blast = mode == 3;
        boolean overheat = (mode == 4) || (mode == 5);
        boolean overloaded = mode == 5;
        Component msg = Component.m_237115_(overloaded ? "hud.brivilia.ironman43.repulsor_overheat"
                : overheat ? "hud.brivilia.ironman43.repulsor_firing"
                : blast ? "hud.brivilia.ironman43.repulsor_busy"
                : two ? "hud.brivilia.ironman43.repulsor_two"
                : mode == 2 ? "hud.brivilia.ironman43.repulsor_left"
                : "hud.brivilia.ironman43.repulsor_right");
        // record the resolved text
        lastToastText = msg.getString();
        int tw = mc.f_91062_.m_92852_(msg);
        // No glyph while firing or overheated, two while busy, otherwise one per hand.
        int palms = (overheat || blast) ? (overheat ? 0 : 2) : (two ? 2 : 1);
        // Example: 60 px of text with one palm gives pad 26, so the card is 86 px wide.
        int pad = 16 + palms * 10;
        int w = tw + pad, h = 18;
        int x = (sw - w) / 2;
        // rises 4px while fading in
        int y = sh - 92 - (int) (4f * Math.min(1f, age / 3f));

        // Since fade is at most 1, the value stays within one byte before the shift to alpha.
        int a = (int) (fade * 170) << 24;
        int edge = (int) (fade * 230) << 24 | (blast || overheat ? 0xFFB04A : 0x8FD8FF);
        int pal = (int) (fade * 255) << 24 | (blast || overheat ? 0xFFE2B8 : 0xEAF8FF);
        // one-pixel bevel for a crisp HUD card
        g.m_280509_(x + 1, y, x + w - 1, y + h, a | 0x08121C);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, a | 0x08121C);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, a | 0x08121C);
        g.m_280509_(x + 1, y, x + w - 1, y + 1, edge);
        g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, edge);

        // palm glyphs — one per armed hand, two while busy, none while firing or overheated
        for (int i = 0; i < palms; i++) {
            // Glyphs are 8 px wide on a 10 px pitch. The text starts at x + 8 + palms × 10, past
            // the last glyph.
            int px = x + 6 + i * 10, py = y + 4;
            palm(g, px, py, edge, pal);
        }
        g.m_280614_(mc.f_91062_, msg, x + 8 + palms * 10, y + 5, pal, false);
        toastFrames++;
    }

    /** Tiny palm glyph — four finger nubs, a thumb and a glowing palm centre. */
    static void palm(GuiGraphics g, int x, int y, int edge, int pal) {
        // The glyph covers 8 × 10 px from (x, y).
        g.m_280509_(x + 0, y + 1, x + 1, y + 5, edge);
        g.m_280509_(x + 2, y + 0, x + 3, y + 5, edge);
        g.m_280509_(x + 4, y + 0, x + 5, y + 5, edge);
        g.m_280509_(x + 6, y + 1, x + 7, y + 5, edge);
        g.m_280509_(x + 7, y + 5, x + 8, y + 7, edge);
        g.m_280509_(x + 0, y + 5, x + 7, y + 10, edge);
        g.m_280509_(x + 2, y + 6, x + 5, y + 9, pal);
    }

    /** HEAT bar; turns amber above 75% and blinks red while overheated. */
    static void heat(Minecraft mc, GuiGraphics g, double t, int sw, int sh) {
        float h = RepulsorClient43.localHeat;
        boolean over = RepulsorClient43.localOver;
        // Hidden below 0.5 heat unless overheated.
        if (h < 0.5f && !over) return;
        float frac = net.minecraft.util.Mth.m_14036_(h / 100f, 0f, 1f);
        int cx = sw / 2, y = sh / 2 + 11, half = 15;
        // Ramps over heat 0 to 8 up to 0.9; overheating adds 0.1, reaching 1.0.
        float alpha = net.minecraft.util.Mth.m_14036_(h / 8f, 0f, 1f) * 0.9f + (over ? 0.1f : 0f);
        int col = over ? ((((int) (t * 0.5)) % 2 == 0) ? 0xFF3A2A : 0x7A1810)
                : frac > 0.75f ? 0xFFB04A : 0x8FD8FF;
        int a = (int) (alpha * 120) << 24;
        g.m_280509_(cx - half - 1, y - 1, cx + half + 1, y + 2, a | 0x0A1018); // dock
        // While overheated the bar is always full, whatever the heat value.
        int fillW = Math.round(2 * half * (over ? 1f : frac));
        g.m_280509_(cx - half, y, cx - half + fillW, y + 1,
                (int) (alpha * 255) << 24 | col);
        heatFrames++;
    }
}
