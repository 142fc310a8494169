/*
 * Draws a blue additive bloom over the GUI after it renders. It shows only for the local player in
 * animation states 2 or 3, while NanoClient43.animT is between 0.25 and 0.75. The strength ramps
 * up quickly, then decays, and is applied through the shader colour. Blend and colour state are
 * reset before returning.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * First-person HUD flash: an additive blue bloom blitted near the bottom of the screen
 * during a short window of the suit animation.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class NanoHud43 {

    private NanoHud43() {}

    public static long flashFrames;
    /** Last drawn flash strength. */
    public static float lastFlash;

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns when there is no player or when either option check fails.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !mc.f_91066_.m_92176_().m_90612_()) return;
        int st = NanoClient43.state(mc.f_91074_, e.getPartialTick());
        if (st != 2 && st != 3) return;  // only in animation states 2 and 3
        float p = NanoClient43.animT - 0.25f;
        if (p < 0f || p > 0.5f) return;
        // Linear rise over the first 0.02, then decay with scale 0.1: p=0.12 gives exp(-1)≈0.37. a
        // drops below 0.01 once p passes about 0.48.
        float a = p < 0.02f ? p / 0.02f : (float) Math.exp(-(p - 0.02f) / 0.1f);  // quick ramp, exponential decay
        if (a < 0.01f) return;
        GuiGraphics g = e.getGuiGraphics();
        int w = g.m_280182_(), h = g.m_280206_();
        int size = Math.round(h * 0.95f);
        // A square of 0.95 * screen height, centred horizontally with its top at h - size/3, so
        // only its upper third is on screen.
        int x = w / 2 - size / 2, y = h - size / 3;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); // additive bloom
        // With SRC_ALPHA, ONE blending and alpha 1, the colour adds directly, so the fade is
        // carried by the RGB scaled by a.
        RenderSystem.setShaderColor(0.55f * a, 0.88f * a, 1.0f * a, 1f);
        g.m_280163_(Mk85Render43.BLOOM, x, y, 0f, 0f, size, size, size, size);
        // Restores the default colour and blending so later GUI drawing is unaffected.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        lastFlash = a;
        flashFrames++;
    }
}
