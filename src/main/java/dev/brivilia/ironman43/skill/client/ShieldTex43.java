/*
 * Builds shield panel textures with their own mip chain, capped at MAX_LEVELS extra levels and
 * stopping before a side would drop below 8. prewarm first submits one worker task per panel, and
 * each task decodes the panel and halves it through chain. Later calls register one finished panel
 * per call through ensure. m_6704_ then takes that panel's chain out of AHEAD and uploads it, or
 * decodes and halves on the spot when no chain was prepared. Only prewarm and m_6704_ touch AHEAD;
 * the worker only returns the images.
 */
package dev.brivilia.ironman43.skill.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * A shield panel texture with its own mip chain: the base image is read once and
 * each mip is the 2x2 box average of the finer level, uploaded directly.
 */
final class ShieldTex43 extends AbstractTexture {
    /**
     * Cap on mip levels beyond the base, so an upload holds at most five images.
     */
    static final int MAX_LEVELS = 4;

    private final ResourceLocation location;
    /**
     * Counts successful loads through either path of m_6704_; it is never reset here.
     */
    static int loaded;

    private ShieldTex43(ResourceLocation location) {
        this.location = location;
    }

    private static final ResourceLocation[] PANEL = {tex("rep_shield_body"), tex("rep_shield_lines"),
            tex("rep_shield_lines_fp"), tex("rep_shield_mask")};
    /**
     * Pending or finished mip chains keyed by panel. m_6704_ removes its entry, so a chain is
     * consumed at most once.
     */
    private static final java.util.Map<ResourceLocation, java.util.concurrent.CompletableFuture<NativeImage[]>> AHEAD =
            new java.util.HashMap<>();
    /**
     * Makes the submit phase run once; after it, prewarm only polls AHEAD.
     */
    private static boolean aheadStarted;

    static ResourceLocation tex(String name) {
        return new ResourceLocation("brivilia", "textures/fx/ironman43/" + name + ".png");
    }

    /**
     * Load the panel textures off the render thread. File reads and the mip chain
     * run on a background worker; the texture binds and uploads stay on the render
     * thread, so every {@link TextureUtil} call still happens there. Returns true
     * once the panels can be used; runs every frame until then.
     */
    static boolean prewarm() {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        if (!aheadStarted) {
            aheadStarted = true;
            net.minecraft.server.packs.resources.ResourceManager rm = Minecraft.m_91087_().m_91098_();
            for (ResourceLocation loc : PANEL) {
                // Panels already loaded as ShieldTex43 get no worker task.
                if (tm.m_174786_(loc, MissingTextureAtlasSprite.m_118080_()) instanceof ShieldTex43) continue;
                AHEAD.put(loc, java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                    try {
                        return ShieldTex43.chain(rm, loc);
                    } catch (java.io.IOException e) {
                        // Wrapped unchecked so the supplier compiles; m_6704_ turns the failure
                        // back into an IOException when it joins the future.
                        throw new java.util.concurrent.CompletionException(e);
                    }
                }, net.minecraft.Util.m_183991_()));
            }
            // True here only when every panel was already loaded, so there is nothing to wait for.
            return AHEAD.isEmpty();
        }
        // At most one panel is handled per call, since each branch that acts returns false. True
        // comes only once no PANEL entry is left in AHEAD.
        for (ResourceLocation loc : PANEL) {
            java.util.concurrent.CompletableFuture<NativeImage[]> f = AHEAD.get(loc);
            if (f == null) continue;
            // An unfinished chain holds back the panels after it until a later call.
            if (!f.isDone()) return false;
            if (tm.m_174786_(loc, MissingTextureAtlasSprite.m_118080_()) instanceof ShieldTex43) {
                // Another path got there first; release the CPU chain once it lands.
                AHEAD.remove(loc);
                // join would rethrow a failed task, hence the guard; a failed chain has no images
                // to close.
                if (!f.isCompletedExceptionally()) for (NativeImage img : f.join()) img.close();
                return false;
            }
            ensure(loc); // registers the texture; its load picks up the finished chain
            return false;
        }
        return true;
    }

    /** Worker-thread half of {@link #m_6704_}: file read plus the mip chain. */
    static NativeImage[] chain(net.minecraft.server.packs.resources.ResourceManager rm, ResourceLocation loc)
            throws java.io.IOException {
        NativeImage base;
        try (InputStream in = rm.m_215595_(loc)) {
            base = NativeImage.m_85058_(in);
        }
        int w = base.m_84982_(), h = base.m_85084_();
        int levels = 0;
        while (levels < MAX_LEVELS && (w >> (levels + 1)) >= 8 && (h >> (levels + 1)) >= 8) levels++;
        NativeImage[] images = new NativeImage[levels + 1];
        images[0] = base;
        for (int l = 0; l < levels; l++)
            images[l + 1] = half(images[l], w >> (l + 1), h >> (l + 1));
        return images;
    }

    static void ensure(ResourceLocation loc) {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        // Registers only when no ShieldTex43 is present, so repeated calls do not replace a loaded
        // texture.
        if (!(tm.m_174786_(loc, MissingTextureAtlasSprite.m_118080_()) instanceof ShieldTex43)) tm.m_118495_(loc, new ShieldTex43(loc));
    }

    @Override
    public void m_6704_(net.minecraft.server.packs.resources.ResourceManager rm) throws java.io.IOException {
        // Removing the entry hands the chain's images to this texture, which closes them after
        // upload.
        java.util.concurrent.CompletableFuture<NativeImage[]> ahead = AHEAD.remove(location);
        if (ahead != null) {
            NativeImage[] images;
            try {
                images = ahead.join();
            } catch (RuntimeException e) {
                // A failed worker task comes out of join as a RuntimeException and is rethrown as
                // the IOException this method declares.
                throw new java.io.IOException("Cannot read " + location, e);
            }
            int w = images[0].m_84982_(), h = images[0].m_85084_();
            int levels = images.length - 1;
            // Levels comes from the chain length, so storage matches exactly what chain produced.
            TextureUtil.prepareImage(this.m_117963_(), levels, w, h);
            try {
                for (int l = 0; l <= levels; l++) {
                    images[l].m_85013_(l, 0, 0, 0, 0, images[l].m_84982_(), images[l].m_85084_(), true, true,
                            levels > 0, false);
                }
            } finally {
                // The CPU images are closed whether or not an upload throws.
                for (NativeImage im : images) im.close();
            }
            this.f_117951_ = true;
            this.f_117952_ = levels > 0;
            loaded++;
            return;
        }
        // Fallback when prewarm prepared nothing for this location: the same level rule, computed
        // inline.
        NativeImage base;
        try (InputStream in = rm.m_215595_(location)) {
            base = NativeImage.m_85058_(in);
        }
        int w = base.m_84982_(), h = base.m_85084_();
        int levels = 0;
        while (levels < MAX_LEVELS && (w >> (levels + 1)) >= 8 && (h >> (levels + 1)) >= 8) levels++;
        TextureUtil.prepareImage(this.m_117963_(), levels, w, h);
        // At most two images are alive at a time: each level is uploaded, its half is built, then
        // the level is closed.
        NativeImage cur = base;
        try {
            for (int l = 0; l <= levels; l++) {
                cur.m_85013_(l, 0, 0, 0, 0, cur.m_84982_(), cur.m_85084_(), true, true,
                        levels > 0, false);
                if (l < levels) {
                    NativeImage next = half(cur, w >> (l + 1), h >> (l + 1));
                    cur.close();
                    cur = next;
                }
            }
        } finally {
            // Closes the last level, or the current one if an upload or a halving threw.
            cur.close();
        }
        this.f_117951_ = true;
        this.f_117952_ = levels > 0;
        loaded++;
    }

    /** Exact 2x2 box average, per channel with rounding. */
    static NativeImage half(NativeImage src, int w, int h) {
        NativeImage out = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int s00 = src.m_84985_(2 * x, 2 * y), s10 = src.m_84985_(2 * x + 1, 2 * y);
                int s01 = src.m_84985_(2 * x, 2 * y + 1), s11 = src.m_84985_(2 * x + 1, 2 * y + 1);
                int px = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    int sum = ((s00 >>> shift) & 0xFF) + ((s10 >>> shift) & 0xFF)
                            + ((s01 >>> shift) & 0xFF) + ((s11 >>> shift) & 0xFF);
                    // Adding 2 before dividing rounds to nearest, halves up: channels 10, 10, 11,
                    // 11 sum to 42 and give 11. The largest sum, 1020, gives 255, so no channel
                    // spills into the next.
                    px |= (((sum + 2) / 4) << shift);
                }
                out.m_84988_(x, y, px);
            }
        }
        return out;
    }
}
