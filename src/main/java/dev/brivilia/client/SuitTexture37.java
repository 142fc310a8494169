package dev.brivilia.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * HD suit textures with linear-light box-filtered mipmaps. The suit set is
 * decoded during resource reload and uploaded in one go; other HD textures
 * are requested lazily, decoded off-thread and uploaded in per-frame bands.
 */
public final class SuitTexture37 extends AbstractTexture {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final int MAX_LEVEL = 6;

    /** Textures whose smaller edge reaches this size get smooth, mipmapped filtering. */
    public static final int HD_MIN_EDGE = 1024;

    /** Upper bound for anisotropic filtering. */
    public static final float ANISOTROPY = 4.0F;

    /**
     * Diagnostic gauges. This class only writes or increments them and never branches on them.
     */
    public static long reloads;
    public static long registered;
    public static long failures;
    public static long syncLoads;
    public static long filterCalls;
    public static long lastPrepareMillis;
    public static long lastUploadMillis;
    public static long lastVramBytes;
    public static int lastLevels;
    public static float lastAnisotropy;

    /**
     * Each location warns once, until it registers successfully and is removed again.
     */
    private static final Set<ResourceLocation> WARNED = new HashSet<>();
    /**
     * Set by prepare and cleared by apply, so a later prepare can close a staged set that apply
     * never consumed.
     */
    private static volatile Staged pending;

    // ===== lazy GPU upload for HD style textures =====

    /** Per-location lazy state. {@code future} is the decode phase; {@code send}
     * is the GPU upload phase. */
    private static final class Lazy {
        CompletableFuture<NativeImage[]> future; // decode phase, off render thread
        Send send; // upload phase
        int gen; // generation the current/last attempt ran in
        boolean failed; // not retried until the next reload
        long start; // request time, for the lastLazyMillis gauge
    }

    /** GPU-upload phase of {@link Lazy}: decoded mips are pushed in row bands
     * within the per-frame byte budget. */
    private static final class Send {
        /**
         * Entries are nulled as pump finishes each level, so free closes only the levels not yet
         * pushed.
         */
        final NativeImage[] mips;
        final int id; // pre-generated GL id
        final int max;
        final boolean hd;
        final int gen; // generation at decode time
        int level; // next mip to push
        int row; // next row of mips[level]
        long bytes; // bytes pushed so far

        Send(NativeImage[] mips, int gen) {
            this.mips = mips;
            this.gen = gen;
            // Index of the last mip. 0 means a single image with no mipmapping.
            this.max = mips.length - 1;
            this.hd = Math.min(mips[0].m_84982_(), mips[0].m_85084_()) >= HD_MIN_EDGE;
            // The GL id and storage are allocated here, so every Send must either be freed or
            // handed to a texture through m_6704_.
            this.id = TextureUtil.generateTextureId();
            TextureUtil.prepareImage(id, max, mips[0].m_84982_(), mips[0].m_85084_());
        }

        /** Close the remaining CPU images and release the GL id. */
        void free() {
            closeAll(mips);
            TextureUtil.releaseTextureId(id);
        }
    }

    /**
     * Entries are never removed. A failed flag therefore lasts until a reload or a new start
     * resets it.
     */
    private static final Map<ResourceLocation, Lazy> LAZY = new HashMap<>();
    /**
     * Concurrent because Staged() iterates it during reload prepare while request may add to it.
     */
    private static final Set<ResourceLocation> REQUESTED = ConcurrentHashMap.newKeySet();
    private static volatile int generation; // bumps on reload: drops stale decodes

    /** Per-frame byte budget for lazy uploads. */
    static final long FRAME_BYTES = 8L << 20;

    /**
     * Shared by all locations and reset at the end of each render tick. A band is at least one
     * row, so a frame can go past FRAME_BYTES by less than one row.
     */
    private static long frameSent; // bytes pushed in the current frame
    public static long lazyRequests;
    public static long lazyUploads;
    public static long lazyFailures;
    public static long lastLazyMillis;
    /** VRAM of lazily uploaded style textures. */
    public static long lazyVramBytes;
    /** Number of requested style textures currently resident. */
    public static int styleTexturesLoaded;
    /** Pushed row bands, for checking upload pacing. */
    public static long lazyBands;
    /** Largest single-frame push total seen, for pacing verification. */
    public static long lazyMostFrameBytes;

    SuitTexture37(ResourceLocation location, NativeImage[] staged) {
        this.location = location;
        this.staged = staged;
    }

    /**
     * Returns a new array on each call, so callers may modify it.
     */
    public static ResourceLocation[] locations() {
        return new ResourceLocation[] {
            Suit2025.SUIT_HD, Suit2025.SUIT_SLIM_HD, Suit2025.CAPE_HD
        };
    }

    /** True when the texture at {@code loc} is an uploaded {@link SuitTexture37}. */
    public static boolean ready(ResourceLocation loc) {
        // A SuitTexture37 whose load threw still has levels -1 and counts as not ready.
        AbstractTexture t = Minecraft.m_91087_().m_91097_().m_174786_(loc, null);
        return t instanceof SuitTexture37 hd && hd.levels >= 0;
    }

    /**
     * Request the lazy upload of an HD texture.
     *
     * <p>The first call for a location starts an asynchronous decode without
     * blocking the render thread. Later calls push pending mip rows within the
     * per-frame budget and return {@code true} once the texture is registered.
     * Call from the render thread.
     *
     * <p>Failed uploads are remembered and return false until the next
     * resource reload.
     */
    public static boolean request(ResourceLocation loc) {
        if (ready(loc)) return true; // already resident
        var l = LAZY.get(loc);
        // The first request also adds the location to REQUESTED, so every later reload decodes it
        // along with the suit set.
        if (l == null) {
            l = new Lazy();
            LAZY.put(loc, l);
            REQUESTED.add(loc);
            lazyRequests++;
            start(l, loc);
            return false;
        }
        if (l.failed) return false; // failed until reload
        if (l.send != null) return pump(l, loc);
        CompletableFuture<NativeImage[]> f = l.future;
        // Nothing is in flight and nothing is pending, so start a fresh decode.
        if (f == null) {
            start(l, loc);
            return false;
        }
        // The render thread never waits on the decode.
        if (!f.isDone()) return false;
        l.future = null;
        NativeImage[] m;
        Throwable error = null;
        try {
            // join wraps a decode failure in CompletionException. The throwable is kept for the
            // warning.
            m = f.join();
        } catch (Throwable t) {
            m = null;
            error = t;
        }
        // Checked before the null test, so a decode that failed before a reload is retried instead
        // of being marked failed.
        if (l.gen != generation) { // reload raced the decode: discard, retry
            closeAll(m);
            start(l, loc);
            return false;
        }
        if (m == null) {
            l.failed = true;
            lazyFailures++;
            Listener.fail(loc, error);
            return false;
        }
        // The Send constructor allocates GL state. If that throws, the decoded images are closed
        // here.
        try {
            l.send = new Send(m, l.gen);
        } catch (RuntimeException e) {
            closeAll(m);
            l.failed = true;
            lazyFailures++;
            Listener.fail(loc, e);
            return false;
        }
        // Pushes right away, so the first bands use this frame's remaining budget.
        return pump(l, loc);
    }

    /**
     * Push up to {@link #FRAME_BYTES} of pending mip rows into the prepared
     * GL texture. Registers the texture once the last level is resident.
     */
    private static boolean pump(Lazy l, ResourceLocation loc) {
        Send s = l.send;
        // s.free closes the unpushed levels and releases the GL id before a fresh decode starts.
        if (s.gen != generation) { // reload raced the upload: drop, retry fresh
            l.send = null;
            s.free();
            start(l, loc);
            return false;
        }
        long budget = FRAME_BYTES - frameSent;
        if (budget <= 0) return false;
        // Saves the current binding because the bands below work on s.id, and finally puts the
        // saved binding back.
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(s.id);
        try {
            while (budget > 0 && s.level <= s.max) {
                NativeImage img = s.mips[s.level];
                int w = img.m_84982_();
                int h = img.m_85084_();
                // Each RGBA row costs 4*w bytes. At w=2048 a row is 8192 bytes, so a full 8 MiB
                // budget pushes 1024 rows, capped at the rows left in this level. Even when the
                // budget is below one row, at least one row is pushed.
                int rows = (int) Math.max(1, Math.min(h - s.row, budget / (4L * w)));
                // The image stays open across bands and is closed below once its last row has been
                // pushed.
                img.m_85013_(s.level, 0, s.row, 0, s.row, w, rows,
                        s.hd, true, s.max > 0, false);
                long b = 4L * w * rows;
                s.row += rows;
                s.bytes += b;
                budget -= b;
                frameSent += b;
                lazyBands++;
                if (s.row >= h) { // mip level GPU-resident: release its CPU copy
                    img.close();
                    s.mips[s.level] = null;
                    s.level++;
                    s.row = 0;
                }
            }
        } finally {
            GlStateManager._bindTexture(bound); // restore the previous binding
        }
        lazyMostFrameBytes = Math.max(lazyMostFrameBytes, frameSent);
        // Some level still has rows left, so this texture is not registered yet.
        if (s.level <= s.max) return false; // byte budget reached: continue next frame

        // Every level is resident: register the finished texture.
        l.send = null;
        var textures = Minecraft.m_91087_().m_91097_();
        SuitTexture37 tex = new SuitTexture37(loc, null);
        // sent is set before registering, so m_6704_ takes over the pushed GL id instead of
        // decoding again.
        tex.sent = s;
        textures.m_118495_(loc, tex);
        lastLazyMillis = (System.nanoTime() - l.start) / 1_000_000L;
        // If registration did not take, the location is marked failed and is not retried until the
        // next reload.
        if (textures.m_174786_(loc, null) != tex) {
            Listener.fail(loc, null);
            tex.m_117964_();
            l.failed = true;
            lazyFailures++;
            return false;
        }
        // A later failure for this location will log a warning again.
        WARNED.remove(loc);
        registered++;
        lazyUploads++;
        fresh(tex.m_117963_());
        // Adds to the running total. The next reload replaces the total with that reload's sum.
        lazyVramBytes += tex.bytes;
        countStyleTextures();
        LOGGER.info("Superman Rise style texture {}: {} KiB VRAM, loaded in {} ms",
                loc, tex.bytes >> 10, lastLazyMillis);
        return true;
    }

    /** True once a lazy attempt for {@code loc} has failed. */
    public static boolean failed(ResourceLocation loc) {
        var l = LAZY.get(loc);
        return l != null && l.failed;
    }

    /**
     * Resets the entry and starts an off-thread decode. The attempt is tagged with the current
     * generation.
     */
    private static void start(Lazy l, ResourceLocation loc) {
        l.gen = generation;
        l.failed = false;
        l.start = System.nanoTime();
        // The resource manager is read here on the calling thread. The decode thread only uses the
        // captured reference.
        ResourceManager manager = Minecraft.m_91087_().m_91098_();
        l.future = CompletableFuture.supplyAsync(() -> {
            try {
                return decode(manager, loc);
            } catch (IOException e) {
                // The supplier cannot throw a checked exception. join later rethrows this one as
                // CompletionException.
                throw new CompletionException(e);
            }
        }, Util.m_183991_());
    }

    /**
     * Counts only resident textures. Failed or in-flight entries are not counted.
     */
    private static void countStyleTextures() {
        int n = 0;
        for (ResourceLocation loc : LAZY.keySet()) {
            if (ready(loc)) n++;
        }
        styleTexturesLoaded = n;
    }

    /** Uploaded mip levels (-1 before upload). */
    public int levels() {
        return levels;
    }

    public long bytes() {
        return bytes;
    }

    // ===== AbstractTexture lifecycle =====

    public static final ArrayDeque<Integer> FRESH = new ArrayDeque<>();

    /** Remember the GL ids of recently uploaded textures, keeping at most 32. */
    private static void fresh(int id) {
        // Keeps at most 32 ids, and the oldest is dropped first. Adding a 33rd id evicts the first
        // one.
        if (FRESH.size() >= 32) FRESH.poll();
        FRESH.add(id);
    }

    private final ResourceLocation location;
    private NativeImage[] staged;
    private Send sent; // finished lazy upload; consumed by m_6704_
    private boolean smooth; // full-HD mipmap filter at bind time
    private int levels = -1;
    private long bytes;

    public void m_6704_(ResourceManager manager) throws IOException {
        Send s = sent;
        if (s != null) { // GL id already filled by the lazy upload
            sent = null;
            // Send.free is not called here. The id now belongs to this texture, and pump has
            // already closed every mip.
            f_117950_ = s.id;
            levels = s.max;
            smooth = s.hd;
            bytes = s.bytes;
            if (s.hd) anisotropy(m_117963_());
            super.m_117960_(s.hd, s.hd && s.max > 0);
            return;
        }
        // Staged images are taken only once. Any later call decodes synchronously.
        NativeImage[] mips = staged;
        staged = null;
        if (mips == null) {
            syncLoads++; // nothing staged: decode synchronously
            mips = decode(manager, location);
        }
        try {
            upload(mips);
        } catch (RuntimeException e) {
            throw new IOException("Cannot upload " + location, e);
        } finally {
            // Closes whatever upload had not yet handed over, including the images left after a
            // mid-loop failure.
            closeAll(mips);
        }
    }

    private void upload(NativeImage[] mips) {
        int w = mips[0].m_84982_();
        int h = mips[0].m_85084_();
        int max = mips.length - 1;
        // Filtering depends on level 0 only. A 1024x512 texture has 512 as its smaller edge, so it
        // is not HD.
        boolean hd = Math.min(w, h) >= HD_MIN_EDGE;
        TextureUtil.prepareImage(m_117963_(), max, w, h);
        long total = 0;
        for (int i = 0; i <= max; i++) {
            NativeImage img = mips[i];
            mips[i] = null; // the upload closes the image itself
            // A 1024x1024 texture with 6 levels totals
            // 4*(1048576+262144+65536+16384+4096+1024+256) = 5,592,064 bytes, about 4/3 of level
            // 0.
            total += 4L * img.m_84982_() * img.m_85084_();
            // w>>i matches each mip's size because decode halves only even edges.
            img.m_85013_(i, 0, 0, 0, 0, w >> i, h >> i, hd, true, max > 0, true);
        }
        levels = max;
        smooth = hd;
        bytes = total;
        if (hd) anisotropy(m_117963_());
        super.m_117960_(hd, hd && max > 0); // smooth + mipmap: LINEAR_MIPMAP_LINEAR
    }

    /** Anisotropic filtering for HD textures when the extension is available;
     *  otherwise the texture stays trilinear. */
    private static void anisotropy(int id) {
        try {
            if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
                float max = GL11.glGetFloat(34047); // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
                // The limit is capped at ANISOTROPY and floored at 1. A driver limit of 16 gives
                // 4, and a limit of 2 gives 2.
                float a = Math.max(1.0F, Math.min(ANISOTROPY, max));
                GlStateManager._bindTexture(id);
                GlStateManager._texParameter(
                        GL11.GL_TEXTURE_2D, 34046, a); // GL_TEXTURE_MAX_ANISOTROPY_EXT
                lastAnisotropy = a;
            }
        } catch (Throwable ignored) {
            // GL query unavailable: trilinear is still correct.
        }
    }

    /** Full-HD textures keep smooth, mipmapped filtering whatever was asked. */
    @Override
    public void m_117960_(boolean blur, boolean mipmap) {
        filterCalls++;
        // HD textures ignore blur, and mipmapping follows whether any levels exist beyond 0.
        if (smooth) {
            super.m_117960_(true, levels > 0);
        } else {
            super.m_117960_(blur, mipmap);
        }
    }

    @Override
    public void m_6479_(TextureManager manager, ResourceManager resources,
                        ResourceLocation location, Executor executor) {
        // Loaded by the reload listener or lazily; nothing to do here.
    }

    @Override
    public void close() {
        NativeImage[] s = staged;
        staged = null;
        closeAll(s);
    }

    // ===== decode =====

    @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
    public static final class Frames {
        private Frames() {
        }

        @SubscribeEvent
        public static void frameEnd(TickEvent.RenderTickEvent e) {
            // Resets the per-frame budget once per rendered frame, after the frame has ended.
            if (e.phase == TickEvent.Phase.END) frameSent = 0;
        }
    }

    static NativeImage[] decode(ResourceManager manager, ResourceLocation loc) throws IOException {
        NativeImage base = TexZ43.read(manager, loc);
        int w = base.m_84982_();
        int h = base.m_85084_();
        // A 1000x600 texture halves to 500x300, 250x150 and 125x75, then stops at the odd edge,
        // giving 4 images. A 16x16 texture stops at 8x8. An odd edge at level 0 gives one image.
        int levels = 0;
        // Halve while both edges are even and the next level stays at least 8x8.
        while (levels < MAX_LEVEL
                && ((w >> levels) & 1) == 0 && ((h >> levels) & 1) == 0
                && (w >> (levels + 1)) >= 8 && (h >> (levels + 1)) >= 8) {
            levels++;
        }
        NativeImage[] mips = new NativeImage[levels + 1];
        mips[0] = base;
        try {
            for (int l = 1; l <= levels; l++) {
                mips[l] = half(mips[l - 1]);
            }
            return mips;
        } catch (Throwable t) {
            closeAll(mips);
            throw t instanceof IOException io
                    ? io
                    : new IOException("Cannot build mips for " + loc, t);
        }
    }

    // sRGB byte -> linear float, and linear (quantised to ENCODE_SIZE steps) -> sRGB byte.
    private static final float[] TO_LINEAR = new float[256];

    /**
     * There are ENCODE_SIZE+1 entries, so linear 1.0 maps to the last index. sRGB 128 decodes to
     * about 0.2159 linear, which encodes to index 3537, and that entry holds 128 again.
     */
    private static final int ENCODE_SIZE = 16384;
    private static final byte[] TO_SRGB = new byte[ENCODE_SIZE + 1];

    static {
        for (int i = 0; i < 256; i++) {
            double c = i / 255.0;
            TO_LINEAR[i] = (float) (c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        for (int i = 0; i <= ENCODE_SIZE; i++) {
            double l = i / (double) ENCODE_SIZE;
            double s = l <= 0.0031308 ? l * 12.92 : 1.055 * Math.pow(l, 1.0 / 2.4) - 0.055;
            TO_SRGB[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(s * 255.0)));
        }
    }

    private static int encode(float linear) {
        // Adding 0.5 rounds to the nearest step. The index is clamped below, so values outside
        // 0..1 cannot index out of range.
        int i = (int) (linear * ENCODE_SIZE + 0.5F);
        return TO_SRGB[i < 0 ? 0 : Math.min(i, ENCODE_SIZE)] & 0xFF;
    }

    /** Halve an image with a 2x2 box filter. */
    static NativeImage half(NativeImage src) {
        // An odd edge would drop its last row or column. decode only halves even edges.
        int w = src.m_84982_() >> 1;
        int h = src.m_85084_() >> 1;
        NativeImage dst = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        try {
            for (int y = 0; y < h; y++) {
                int sy = y << 1;
                for (int x = 0; x < w; x++) {
                    int sx = x << 1;
                    dst.m_84988_(x, y, box(
                            src.m_84985_(sx, sy), src.m_84985_(sx + 1, sy),
                            src.m_84985_(sx, sy + 1), src.m_84985_(sx + 1, sy + 1)));
                }
            }
            return dst;
        } catch (RuntimeException | Error e) {
            dst.close();
            throw e;
        }
    }

    /** Average four ABGR pixels in linear light, weighting colour by alpha. */
    static int box(int c0, int c1, int c2, int c3) {
        // Uniform block: the average is the pixel itself.
        if (c0 == c1 && c1 == c2 && c2 == c3) return c0;
        // Pixels are ABGR: alpha in the top byte, red in the low byte. The unsigned shift keeps
        // alpha in 0..255.
        int a0 = c0 >>> 24;
        int a1 = c1 >>> 24;
        int a2 = c2 >>> 24;
        int a3 = c3 >>> 24;
        int sa = a0 + a1 + a2 + a3;
        float r;
        float g;
        float b;
        // The block is fully transparent, so colour is a plain average. Weighting by alpha would
        // divide by zero.
        if (sa == 0) {
            r = 0.25F * (TO_LINEAR[c0 & 0xFF] + TO_LINEAR[c1 & 0xFF]
                    + TO_LINEAR[c2 & 0xFF] + TO_LINEAR[c3 & 0xFF]);
            g = 0.25F * (TO_LINEAR[(c0 >> 8) & 0xFF] + TO_LINEAR[(c1 >> 8) & 0xFF]
                    + TO_LINEAR[(c2 >> 8) & 0xFF] + TO_LINEAR[(c3 >> 8) & 0xFF]);
            b = 0.25F * (TO_LINEAR[(c0 >> 16) & 0xFF] + TO_LINEAR[(c1 >> 16) & 0xFF]
                    + TO_LINEAR[(c2 >> 16) & 0xFF] + TO_LINEAR[(c3 >> 16) & 0xFF]);
        } else {
            // Transparent pixels add no colour. One opaque red pixel plus three fully transparent
            // ones gives pure red at alpha 64.
            float inv = 1.0F / sa;
            r = (TO_LINEAR[c0 & 0xFF] * a0 + TO_LINEAR[c1 & 0xFF] * a1
                    + TO_LINEAR[c2 & 0xFF] * a2 + TO_LINEAR[c3 & 0xFF] * a3) * inv;
            g = (TO_LINEAR[(c0 >> 8) & 0xFF] * a0 + TO_LINEAR[(c1 >> 8) & 0xFF] * a1
                    + TO_LINEAR[(c2 >> 8) & 0xFF] * a2 + TO_LINEAR[(c3 >> 8) & 0xFF] * a3) * inv;
            b = (TO_LINEAR[(c0 >> 16) & 0xFF] * a0 + TO_LINEAR[(c1 >> 16) & 0xFF] * a1
                    + TO_LINEAR[(c2 >> 16) & 0xFF] * a2 + TO_LINEAR[(c3 >> 16) & 0xFF] * a3) * inv;
        }
        // Rounds the mean alpha to nearest. The largest sum, 1020, gives 255, so alpha stays
        // within a byte.
        int a = (sa + 2) >> 2;
        return (a << 24) | (encode(b) << 16) | (encode(g) << 8) | encode(r);
    }

    /**
     * Accepts a null array and null entries. Entries are nulled, so a second call does nothing. A
     * close failure does not stop the rest from closing.
     */
    private static void closeAll(NativeImage[] images) {
        if (images == null) return;
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                try {
                    images[i].close();
                } catch (Throwable ignored) {
                }
                images[i] = null;
            }
        }
    }

    // ===== resource-reload listener =====

    static final class Staged {
        final ResourceLocation[] locations;
        final NativeImage[][] mips;
        final Throwable[] errors;

        Staged() {
            // The suit set comes first, then requested locations without duplicates. This takes a
            // snapshot of REQUESTED. Locations requested later are loaded lazily.
            List<ResourceLocation> all = new ArrayList<>(Arrays.asList(locations()));
            for (ResourceLocation loc : REQUESTED) {
                if (!all.contains(loc)) all.add(loc);
            }
            locations = all.toArray(new ResourceLocation[0]);
            // Parallel arrays indexed by location. After prepare, exactly one of mips[i] and
            // errors[i] is set.
            mips = new NativeImage[locations.length][];
            errors = new Throwable[locations.length];
        }

        /**
         * Frees only the slots that apply has not already taken and nulled.
         */
        void close() {
            for (NativeImage[] m : mips) closeAll(m);
        }
    }

    public static final class Listener extends SimplePreparableReloadListener<Staged> {
        @Override
        protected Staged m_5944_(ResourceManager manager, ProfilerFiller profiler) {
            profiler.m_7242_();
            profiler.m_6180_("brivilia_hd_suit");
            long start = System.nanoTime();
            // The previous set was never applied, so its images are closed here.
            Staged old = pending; // reload during pending upload
            pending = null;
            if (old != null) old.close();
            // The bump comes before decoding, so any lazy decode or push started earlier is
            // discarded when it is next looked at.
            generation++; // drop any stale lazy decode from before the reload
            Staged staged = new Staged();
            for (int i = 0; i < staged.locations.length; i++) {
                try {
                    staged.mips[i] = decode(manager, staged.locations[i]);
                } catch (Throwable t) {
                    staged.errors[i] = t;
                }
            }
            pending = staged;
            lastPrepareMillis = (System.nanoTime() - start) / 1_000_000L;
            profiler.m_7238_();
            profiler.m_7241_();
            return staged;
        }

        @Override
        protected void m_5787_(Staged staged, ResourceManager manager, ProfilerFiller profiler) {
            profiler.m_7242_();
            profiler.m_6180_("brivilia_hd_suit_upload");
            // Clears pending only if it is still this set. Otherwise a newer prepare owns it.
            if (pending == staged) pending = null;
            long start = System.nanoTime();
            long vram = 0;
            long styleVram = 0;
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            for (int i = 0; i < staged.locations.length; i++) {
                ResourceLocation loc = staged.locations[i];
                NativeImage[] mips = staged.mips[i];
                // The slot is nulled so Staged.close cannot close images that are now owned by the
                // texture.
                staged.mips[i] = null;
                Lazy lazy = LAZY.get(loc);
                if (lazy != null && lazy.future != null) {
                    // A decode still in flight has its images closed when it completes. If it
                    // fails, nothing runs.
                    lazy.future.thenAccept(SuitTexture37::closeAll); // free late decode
                    lazy.future = null;
                }
                if (lazy != null && lazy.send != null) { // drop partial GPU push
                    lazy.send.free();
                    lazy.send = null;
                }
                // Marked failed, so request will not retry this location until the next reload.
                if (mips == null) {
                    fail(loc, staged.errors[i]);
                    textures.m_118513_(loc);
                    if (lazy != null) lazy.failed = true;
                    continue;
                }
                SuitTexture37 tex = new SuitTexture37(loc, mips);
                try {
                    textures.m_118495_(loc, tex);
                } finally {
                    tex.close(); // frees staged mips if they were not consumed
                }
                // Check that the registration actually took.
                if (textures.m_174786_(loc, null) == tex) {
                    WARNED.remove(loc);
                    registered++;
                    vram += tex.bytes;
                    // The reload result replaces the lazy state, and its size counts toward the
                    // style VRAM total.
                    if (lazy != null) {
                        lazy.failed = false;
                        styleVram += tex.bytes;
                    } else {
                        // Records levels only for locations that were never requested lazily.
                        lastLevels = tex.levels;
                    }
                } else {
                    fail(loc, null);
                    tex.m_117964_();
                    if (lazy != null) lazy.failed = true;
                }
            }
            // The gauges are replaced rather than added to, because each reload re-registers every
            // staged location.
            lastVramBytes = vram;
            lazyVramBytes = styleVram;
            countStyleTextures();
            lastUploadMillis = (System.nanoTime() - start) / 1_000_000L;
            reloads++;
            LOGGER.info("Superman Rise HD suit textures: {} MiB VRAM, prepare {} ms, upload {} ms",
                    vram >> 20, lastPrepareMillis, lastUploadMillis);
            profiler.m_7238_();
            profiler.m_7241_();
        }

        /**
         * Every failure is counted, but each location logs only one warning. error is null when
         * registration did not take.
         */
        private static void fail(ResourceLocation loc, Throwable error) {
            failures++;
            if (WARNED.add(loc)) {
                LOGGER.warn("Superman Rise: HD texture {} not loaded; using fallback textures",
                        loc, error);
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
            // One Listener instance handles all reloads.
            event.registerReloadListener(new Listener());
        }
    }
}
