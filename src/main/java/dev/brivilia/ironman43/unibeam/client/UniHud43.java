/*
 * Draws the unibeam HUD layers for one frame. render fetches the local player's UniVis43 state and
 * draws the bottom-edge glow only when the camera checks pass. It then draws the status toast,
 * whose timing and reason come from UniClient43's toast fields. Glow strength merges the charge,
 * beam, reactor and ignition levels, and each drawn layer updates the public counters.
 */
package dev.brivilia.ironman43.unibeam.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * HUD overlay for the unibeam: an additive glow along the bottom of the screen in first person
 * and a status toast.
 */
public final class UniHud43 {

    /** Counters of the last drawn frames. */
    public static long glowFrames;
    public static long toastFrames;
    public static float lastGlow;
    public static String lastToastText = "";

    private UniHud43() { }

    public static void render(GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Nothing draws without a player and a loaded level.
        if (p == null || mc.f_91073_ == null) return;
        double t = UniVis43.time(partialTick);
        UniVis43 v = UniVis43.get(p.m_19879_());

        // The glow is skipped unless the camera check passes and the camera entity is the local
        // player; the toast still draws either way.
        if (v != null && mc.f_91066_.m_92176_().m_90612_()
                && mc.m_91288_() == p) {
            glow(g, v, t, sw, sh);
        }
        toast(g, t, sw, sh);
    }

    static void glow(GuiGraphics g, UniVis43 v, double t, int sw, int sh) {
        float c = v.charge(t), b = v.beam(t), ig = v.ignite(t), r = v.reactor(t);
        float k = 0f;
        if (c > 0) { // rises with the reactor level while charging
            float age = (float) (t - v.chargeAt);
            // Scales with the square of the reactor level, so at r=0.5 the charge term is about
            // 0.3·0.25 = 0.075.
            k = Math.max(k, 0.30f * r * r
                    * (0.85f + 0.15f * Mth.m_14031_(age * (1f + 2f * c))));
        }
        if (b > 0) k = Math.max(k, b * (0.42f + 0.04f * Mth.m_14031_((float) t * 2.3f))); // while the beam is on
        k = Math.max(k, 0.18f * r); // constant floor from the reactor
        // The strongest term wins, then ignition is added and capped: k=0.3 with ig=1 gives 0.65.
        k = Math.min(1f, k + 0.35f * ig); // ignition adds a flash on top
        // Below this level nothing is drawn and the counters are not bumped.
        if (k <= 0.004f) return;

        // Two glow layers along the bottom edge: a wide sheet and a tighter, brighter spill.
        int w = (int) (sh * 1.5f), h = (int) (sh * 0.95f);
        // The top edge sits at sh − h/2, so only the upper half of the glow quad lies on screen.
        int x = (sw - w) / 2, y = sh - h / 2;
        RenderSystem.enableBlend();
        // Additive blending (SRC_ALPHA, ONE) means the glow can only brighten what is under it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShaderColor(0.45f, 0.72f, 1f, k);
        g.m_280411_(UniFx43.T_GLOW, x, y, w, h, 0f, 0f, 64, 64, 64, 64);
        int w2 = (int) (sh * 0.55f), h2 = (int) (sh * 0.38f);
        RenderSystem.setShaderColor(0.85f, 0.95f, 1f, Math.min(1f, k * 0.9f));
        g.m_280411_(UniFx43.T_GLOW, (sw - w2) / 2, sh - h2 / 2, w2, h2, 0f, 0f, 64, 64, 64, 64);
        // Colour and blend state are restored so later HUD draws do not inherit the tint or the
        // additive blending.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        lastGlow = k;
        glowFrames++;
    }

    static void toast(GuiGraphics g, double t, int sw, int sh) {
        // -1e9 is the sentinel for no toast requested.
        if (UniClient43.toastAt == -1e9) return;

        double age = t - UniClient43.toastAt;
        if (age < 0 || age > 30) return;
        // Fully opaque until age 22, then fades linearly over 8 units; age 26 gives 0.5.
        float a = age < 22 ? 1f : 1f - (float) ((age - 22) / 8.0);
        Component msg;
        // Reason 1 shows the cooldown, 3 shows firing, and any other value shows the energy
        // message.
        if (UniClient43.toastWhy == 1) {
            // Remaining time is divided by 20 and floored at 0.1, so the text never shows 0.0.
            double left = Math.max(0.1, (UniClient43.toastCoolEnd - UniVis43.now()) / 20.0);
            msg = Component.m_237110_("hud.brivilia.ironman43.unibeam_cooldown",
                    new Object[]{String.format("%.1f", left)});
        } else if (UniClient43.toastWhy == 3) {
            msg = Component.m_237115_("hud.brivilia.ironman43.unibeam_firing");
        } else {
            msg = Component.m_237115_("hud.brivilia.ironman43.unibeam_energy");
        }
        int alp = Mth.m_14045_((int) (a * 255), 8, 255);
        // Alpha goes into the top byte of the ARGB colour over a fixed light-blue RGB.
        g.m_280653_(Minecraft.m_91087_().f_91062_, msg, sw / 2, sh / 2 + 22,
                (alp << 24) | 0x9FD8FF);
        lastToastText = msg.getString();
        toastFrames++;
    }
}
