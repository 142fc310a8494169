/*
 * Shows the last refusal recorded by LaserClient43 as centred text, picking a translated message
 * from the reason code and fading its alpha with the toast's age on the visual clock.
 */
package dev.brivilia.ironman43.laser.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Refusal toast drawn below the crosshair. Shown for 30 ticks, fading out over the last 8.
 * The cooldown text counts down against the synced cooldown end.
 */
public final class LaserHud43 {
    private LaserHud43() {}

    public static long toastFrames;
    public static String lastText = "";

    static void render(GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        // -1e9 is LaserClient43's never-set value, so nothing is drawn before the first refusal.
        if (LaserClient43.toastAt == -1e9) return;
        double t = LaserVis43.time(pt);
        double age = t - LaserClient43.toastAt;
        if (age < 0 || age > 30) return;
        // Full opacity for 22 ticks, then a linear fall: at age 26, a = 1 - 4/8 = 0.5.
        float a = age < 22 ? 1f : 1f - (float) ((age - 22) / 8);

        Component text;
        if (LaserClient43.toastWhy == 1) {
            // Remaining seconds from the synced cooldown end.
            double left = Math.max(0.1, (LaserClient43.toastCoolEnd - LaserVis43.now()) / 20.0);
            text = Component.m_237110_("hud.brivilia.ironman43.laser_cooldown", String.format("%.1f", left));
        } else if (LaserClient43.toastWhy == 2) {
            text = Component.m_237115_("hud.brivilia.ironman43.laser_energy");
        } else if (LaserClient43.toastWhy == 4) {
            text = Component.m_237115_("hud.brivilia.ironman43.laser_firing");
        } else {
            // Reason 3 and any unknown code show the busy text.
            text = Component.m_237115_("hud.brivilia.ironman43.laser_busy");
        }

        // Keeps alpha in 8..255, so the last frame at age 30 uses 8 rather than 0.
        int alpha = Mth.m_14045_((int) (a * 255), 8, 255);
        int color = 0xFF8A80 | (alpha << 24);
        g.m_280653_(mc.f_91062_, text, sw / 2, sh / 2 + 34, color);
        lastText = text.getString();
        toastFrames++;
    }
}
