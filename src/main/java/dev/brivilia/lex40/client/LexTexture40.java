/*
 * Loads one RGBA image, builds half-size copies of it by alpha-weighted averaging and uploads each
 * level into this texture, keeping filtering tied to whether any level beyond the base exists.
 * Static counters shared by all instances record uploads, failures and the level count of the
 * latest good load. The nested listener creates a fresh texture for each location of a fixed list
 * on every resource reload.
 */
package dev.brivilia.lex40.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;

/**
 * RGBA texture uploaded with a box-filtered mip chain of up to {@link #MAX_LEVEL} levels, stopping
 * before a level would drop below 16 texels or have an odd size.
 */
public final class LexTexture40 extends AbstractTexture {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Caps the chain at five halvings, so at most six images including the base.
     */
    public static final int MAX_LEVEL = 5;
    /** Successful uploads. */
    public static int uploads;
    /** Failed uploads or registrations. */
    public static int failures;
    /** Mip levels on the most recent good upload. */
    public static int lastLevels;

    private final ResourceLocation location;
    private int levels;

    public LexTexture40(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void m_6704_(ResourceManager manager) throws IOException {
        NativeImage base;
        try (InputStream stream = manager.m_215595_(location)) {
            base = NativeImage.m_85048_(NativeImage.Format.RGBA, stream);
        }
        int w = base.m_84982_();
        int h = base.m_85084_();
        // Each pass adds one level only if the current level is even in both axes and the next
        // stays at least 16. A 256×128 image passes for max 0, 1 and 2 and stops at 3, because
        // 16×8 would fall below 16, giving four images.
        int max = 0;
        while (max < MAX_LEVEL && (w >> max) % 2 == 0 && (h >> max) % 2 == 0
                && (w >> (max + 1)) >= 16 && (h >> (max + 1)) >= 16) {
            max++;
        }
        NativeImage[] mips = new NativeImage[max + 1];
        mips[0] = base;
        // A RuntimeException from halving or upload is counted in failures and rethrown as an
        // IOException naming the location; errors while reading the base happen before this block
        // and are not counted.
        try {
            for (int i = 1; i <= max; i++) {
                mips[i] = half(mips[i - 1]);
            }
            TextureUtil.prepareImage(m_117963_(), max, w, h);
            for (int i = 0; i <= max; i++) {
                NativeImage img = mips[i];
                // Clearing the slot before handing the image over keeps the finally block from
                // closing it a second time.
                mips[i] = null; // the upload closes the image itself
                // Level i is written at w >> i by h >> i, which the even-size rule keeps exact.
                img.m_85013_(i, 0, 0, 0, 0, w >> i, h >> i, true, false, max > 0, true);
            }
            levels = max;
            lastLevels = max;
            uploads++;
            super.m_117960_(true, max > 0);
        } catch (RuntimeException e) {
            failures++;
            throw new IOException("Cannot upload " + location, e);
        } finally {
            // Closes only images that never reached the upload, such as the rest of the chain
            // after a failure part way.
            for (NativeImage mip : mips) {
                if (mip != null) {
                    mip.close();
                }
            }
        }
    }

    @Override
    public void m_117960_(boolean blur, boolean mipmap) {
        // Both arguments are ignored: blur is forced on and mipmapping follows the uploaded level
        // count, so callers cannot change either.
        super.m_117960_(true, levels > 0);
    }

    /** Alpha-weighted 2×2 box average, so fully transparent texels add no color. */
    static NativeImage half(NativeImage src) {
        int w = src.m_84982_() >> 1;
        int h = src.m_85084_() >> 1;
        NativeImage dst = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int alphaSum = 0, redSum = 0, greenSum = 0, blueSum = 0;
                for (int k = 0; k < 4; k++) {
                    int argb = src.m_84985_(2 * x + (k & 1), 2 * y + (k >> 1));
                    int pixelAlpha = argb >>> 24;
                    alphaSum += pixelAlpha;
                    // Colors are weighted by alpha: two opaque texels with red 200 beside two
                    // clear ones give alphaSum 510 and redSum 102000, so red stays 200 and alpha
                    // becomes 127 instead of a darkened red of 100. Sums peak at 4 × 255 × 255,
                    // well within int.
                    redSum += (argb & 0xFF) * pixelAlpha;
                    greenSum += (argb >> 8 & 0xFF) * pixelAlpha;
                    blueSum += (argb >> 16 & 0xFF) * pixelAlpha;
                }
                int out;
                // A block with no alpha at all becomes zero, clear black.
                if (alphaSum == 0) {
                    out = 0;
                } else {
                    out = (alphaSum / 4) << 24
                            | Math.min(255, blueSum / alphaSum) << 16
                            | Math.min(255, greenSum / alphaSum) << 8
                            | Math.min(255, redSum / alphaSum);
                }
                dst.m_84988_(x, y, out);
            }
        }
        return dst;
    }

    /** Re-registers the mipped textures on every resource reload. */
    public static final class Reloader implements ResourceManagerReloadListener {
        /** The fixed art set, in reload order: base, decals, robber outfits. */
        static final ResourceLocation[] HD = {LexSoldierRenderer40.TEXTURE, LexSoldierRenderer40.DECALS,
                Robber42Renderer.OUTFITS[0], Robber42Renderer.OUTFITS[1], Robber42Renderer.OUTFITS[2]};

        @Override
        public void m_6213_(ResourceManager manager) {
            TextureManager textureManager = Minecraft.m_91087_().m_91097_();
            for (ResourceLocation loc : HD) {
                try {
                    // A failure for one location is counted and logged and the loop continues with
                    // the rest.
                    textureManager.m_118495_(loc, new LexTexture40(loc));
                } catch (RuntimeException e) {
                    failures++;
                    LOGGER.warn("Superman Rise: LexCorp texture {} failed to load", loc, e);
                }
            }
        }
    }
}
