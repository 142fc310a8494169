// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * The light map: 16x16 colours by (block light, sky light), rebuilt in a frame after each tick from
 * the sky's darkness and the gamma option, and uploaded to a real texture.
 */
public class LightTexture implements AutoCloseable {
    /** light map texture */
    private final DynamicTexture f_109870_;
    /** light map pixels */
    private final NativeImage f_109871_;
    /** rebuild wanted */
    private boolean f_109873_;

    public LightTexture() {
        f_109871_ = new NativeImage(16, 16, false);
        f_109870_ = new DynamicTexture(f_109871_);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) f_109871_.m_84988_(x, y, 0xFFFFFFFF);
        f_109870_.m_117985_();
    }

    /** Packs block and sky light (0..15) into light coordinates. */
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    /** block light of packed light coordinates */
    public static int m_109883_(int packed) {
        return packed >> 4 & 0xFFFF;
    }

    /** sky light of packed light coordinates */
    public static int m_109894_(int packed) {
        return packed >> 20 & 0xFFFF;
    }

    /** turnOnLightLayer: the light map on sampler 2. */
    public void m_109896_() {
        RenderSystem.setShaderTexture(2, f_109870_.m_117963_());
    }

    /** turnOffLightLayer */
    public void m_109891_() {
        RenderSystem.setShaderTexture(2, 0);
    }

    /** tick: a rebuild is wanted in the next frame. */
    public void m_109880_() {
        f_109873_ = true;
    }

    private static float brightness(int level) {
        float f = level / 15.0f;
        return f / (4.0f - 3.0f * f);
    }

    private static float curve(float x, float gamma) {
        float i = 1.0f - x;
        float y = x + (1.0f - i * i * i * i - x) * gamma;
        return y + (0.75f - y) * 0.04f;
    }

    /** updateLightTexture: rebuilds the map when a rebuild is wanted. */
    public void m_109881_(float partialTick) {
        if (!f_109873_) return;
        f_109873_ = false;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        float skyDarken = level.m_104805_(partialTick);
        float sky = skyDarken * 0.95f + 0.05f;
        float gamma = (float) Math.max(0.0, mc.f_91066_.m_231927_().m_231551_());
        for (int s = 0; s < 16; s++) {
            for (int b = 0; b < 16; b++) {
                float skyLight = brightness(s) * sky;
                float block = brightness(b) * 1.5f;
                float r = Math.min(1.0f, Math.max(skyLight, block));
                float g = Math.min(1.0f, Math.max(skyLight, block * ((block * 0.6f + 0.4f) * 0.6f + 0.4f)));
                float bl = Math.min(1.0f, Math.max(skyLight, block * (block * block * 0.6f + 0.4f)));
                r = curve(r, gamma);
                g = curve(g, gamma);
                bl = curve(bl, gamma);
                int ri = (int) (Math.min(1.0f, r) * 255.0f), gi = (int) (Math.min(1.0f, g) * 255.0f), bi = (int) (Math.min(1.0f, bl) * 255.0f);
                f_109871_.m_84988_(b, s, 0xFF000000 | bi << 16 | gi << 8 | ri);
            }
        }
        f_109870_.m_117985_();
    }

    @Override
    public void close() {
        f_109870_.close();
    }
}
