package dev.brivilia.scorch40.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The generated 256x512 RGBA scorch texture with a 5-level mip chain.
 * Each pixel holds one value, written to all four channels.
 */
final class ScorchTexture40 extends AbstractTexture {
    static final int W = 256;
    static final int H = 512;
    static final int LEVELS = 5;

    static int uploads;

    @Override
    public void m_6704_(ResourceManager manager) throws IOException {
        // mips[level] must hold (W >> level) * (H >> level) values in row-major order.
        int[][] mips = ScorchArt40.build(W, H, LEVELS);
        RenderSystem.assertOnRenderThreadOrInit();
        // topLevel = LEVELS-1 allocates the full 5-level mip chain up front
        TextureUtil.prepareImage(m_117963_(), LEVELS - 1, W, H);
        for (int level = 0; level < LEVELS; level++) {
            // Each level halves both sides: 256x512, then 128x256, down to 16x32 at level 4.
            int w = W >> level;
            int h = H >> level;
            NativeImage image = new NativeImage(NativeImage.Format.RGBA, w, h, false);
            int[] px = mips[level];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int v = px[y * w + x];
                    // a single channel byte v -> ABGR with every channel v
                    image.m_84988_(x, y, (v << 24) | (v << 16) | (v << 8) | v);
                }
            }
            // blur on, no clamp, mipmapped, image closed after upload
            image.m_85013_(level, 0, 0, 0, 0, w, h, true, false, true, true);
        }
        // The counter is incremented only after all five levels are uploaded without an exception.
        uploads++;
    }
}
