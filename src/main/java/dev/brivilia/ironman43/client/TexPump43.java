package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.brivilia.client.TexZ43;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * A texture that uploads its mip pyramid to the GPU in row batches across many
 * {@link #pump(int)} calls instead of one spike.
 *
 * The pyramid is decoded and downscaled up front; each pump uploads rows within a byte
 * budget and frees every level as soon as it is complete. pump() must run on the render thread.
 */
public final class TexPump43 extends AbstractTexture {
    final ResourceLocation loc;
    NativeImage[] mips;   // [level] from mip0 down; a null entry is freed
    int level;
    int row;
    boolean allocated;
    volatile boolean done;
    float aniso;
    int maxLevels = 7; // mip ceiling; 0 = no mips

    /** Clamp anisotropic filtering to [1, min(maxLevel, GL limit)] once the texture lands. */
    public TexPump43 aniso(float maxLevel) { this.aniso = maxLevel; return this; }

    public TexPump43(ResourceLocation loc, NativeImage[] mips) {
        this.loc = loc;
        this.mips = mips;
    }

    /** Decode + build the pyramid up to {@code maxLevels} extra levels, stopping before a
     *  level would drop below 8 pixels on either side. */
    public static NativeImage[] decode(ResourceManager rm, ResourceLocation loc) throws IOException {
        return decode(rm, loc, 7);
    }

    public static NativeImage[] decode(ResourceManager rm, ResourceLocation loc, int maxLevels) throws IOException {
        try {
            NativeImage img = TexZ43.read(rm, loc); // throws IOException
            int levels = 0; // extra levels beyond mip0, down the /2 chain
            // For 256x128 with maxLevels 7 this gives 4 extra levels, the smallest being 16x8,
            // since a fifth level would be 8x4.
            while (levels < maxLevels
                    && img.m_84982_() >> (levels + 1) >= 8
                    && img.m_85084_() >> (levels + 1) >= 8) levels++;
            NativeImage[] mips = new NativeImage[levels + 1];
            mips[0] = img;
            // Each level is halved from the one above it, not from mip0.
            for (int i = 1; i <= levels; i++) mips[i] = half(mips[i - 1]);
            return mips;
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Reload: once the texture is fully uploaded, decode it again and upload the new pixels.
     */
    @Override
    public void m_6704_(net.minecraft.server.packs.resources.ResourceManager rm) throws java.io.IOException {
        // Skipped mid-upload and before any upload has finished, so a partly sent pyramid is never
        // restarted.
        if (mips != null || !done) return; // mid-pump or never finished: nothing to redo
        NativeImage[] fresh = decode(rm, loc, maxLevels); // throws IOException
        this.mips = fresh;
        this.level = 0;
        this.row = 0;
        // Storage is prepared again on the next pump, since the new image may differ in size.
        this.allocated = false;
        this.done = false;
        // A reload uploads the whole pyramid in one call rather than spreading it out.
        if (RenderSystem.isOnRenderThreadOrInit()) pump(Integer.MAX_VALUE); // upload everything at once
        else RenderSystem.recordRenderCall(() -> pump(Integer.MAX_VALUE));
    }

    public boolean done() { return done; }

    @Override
    public void close() {
        NativeImage[] mips = this.mips;
        this.mips = null;
        if (mips != null) for (NativeImage m : mips) if (m != null) m.close();
        super.close();
    }

    /**
     * Move up to {@code budget} bytes of pixels to the GPU. Render thread.
     * @return leftover budget (unused portion). 0 means more work remains next tick.
     */
    public int pump(int budget) {
        NativeImage[] mips = this.mips;
        if (done || mips == null) return budget;
        if (!allocated) {
            TextureUtil.prepareImage(m_117963_(), mips.length - 1, mips[0].m_84982_(), mips[0].m_85084_());
            allocated = true; // lazy so a texture released before its first pump never touched GL
        }
        m_117966_(); // bind
        while (budget > 0 && level < mips.length) {
            NativeImage img = mips[level];
            int w = img.m_84982_();
            int h = img.m_85084_();
            // At least one row goes up per pass even when the budget is smaller than a row, so
            // every call makes progress, and the returned budget can drop below zero. At width 256
            // a row costs 1024 bytes: a budget of 5000 sends 4 rows, then 1 more, leaving -120.
            int rows = Math.max(1, Math.min(h - row, budget / Math.max(1, w * 4)));
            img.m_85013_(level, 0, row, 0, row, w, rows, true, true, mips.length > 1, false);
            row += rows;
            budget -= rows * w * 4;
            if (row >= h) { // level complete: free it now, long before the texture finishes
                img.close();
                mips[level] = null;
                level++;
                row = 0;
            }
        }
        // The array is dropped and done set only after the last level. Anisotropy is applied only
        // when aniso is above zero.
        if (level >= mips.length) {
            this.mips = null;
            done = true;
            GpuWarm43.queueTouch(m_117963_());
            if (aniso > 0f) try { // any GL failure is ignored
                if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
                    float limit = GL11.glGetFloat(0x84FF); // GL_MAX_TEXTURE_MAX_ANISOTROPY
                    GlStateManager._texParameter(3553, 34046,
                            Math.max(1f, Math.min(aniso, limit))); // this texture was just bound
                }
            } catch (Throwable ignored) {}
        }
        return budget;
    }

    /** Registers a pump for {@code loc}, replacing whatever was there. */
    public static TexPump43 register(ResourceLocation loc, NativeImage[] mips) {
        return register(loc, mips, 7, 0f);
    }

    public static TexPump43 register(ResourceLocation loc, NativeImage[] mips, int maxLevels, float aniso) {
        TexPump43 t = new TexPump43(loc, mips);
        t.maxLevels = maxLevels;
        t.aniso = aniso;
        Minecraft.m_91087_().m_91097_().m_118495_(loc, t);
        return t;
    }

    /** 2x2 box average per channel, rounded. */
    private static NativeImage half(NativeImage src) {
        // Odd sizes drop the last row or column of the source.
        int w = Math.max(1, src.m_84982_() / 2);
        int h = Math.max(1, src.m_85084_() / 2);
        NativeImage dst = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c0 = src.m_84985_(2 * x, 2 * y);
                int c1 = src.m_84985_(2 * x + 1, 2 * y);
                int c2 = src.m_84985_(2 * x, 2 * y + 1);
                int c3 = src.m_84985_(2 * x + 1, 2 * y + 1);
                int r = 0;
                for (int k = 0; k < 32; k += 8) {
                    int s = ((c0 >>> k) & 0xff) + ((c1 >>> k) & 0xff)
                          + ((c2 >>> k) & 0xff) + ((c3 >>> k) & 0xff);
                    // Each 8-bit channel, alpha included, is rounded to nearest with halves up:
                    // 2,2,3,3 sums to 10 and gives 3. The result never exceeds 255, so no channel
                    // spills into the next.
                    r |= ((s + 2) / 4) << k;
                }
                dst.m_84988_(x, y, r);
            }
        }
        return dst;
    }
}
