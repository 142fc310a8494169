package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.brivilia.client.TexZ43;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Mark 85 nanotech faceplate.
 *
 * <p>The effect is a stack of textured layers over the front of the head.
 * The textures are built once off the main thread from the mask and the
 * faceplate sheets; every layer carries a per-texel alpha derived from the
 * distance to the faceplate boundary, so a single threshold per layer sweeps
 * the nanotech in from the edge towards the centre.
 *
 * <ul>
 *   <li>{@code face_edge} - cool-grey leading bands</li>
 *   <li>{@code face_chrome} - glossy shell</li>
 *   <li>{@code face_liquid} - pale liquid-metal coat</li>
 *   <li>{@code face_hilite} - specular streak ahead of the coat</li>
 *   <li>{@code face_final} - the finished faceplate</li>
 * </ul>
 *
 * <p>When the mesh provides a rounded head, the layers follow its curved
 * front instead of a flat card.
 */
public final class NanoFace43 {
    private NanoFace43() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    // ---- sources ---------------------------------------------------------

    static final ResourceLocation MASK =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk85_faceplate_mask.png");

    /** Open faceplate, full atlas. */
    static final ResourceLocation OPEN_SRC =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk85_open.png");

    /** Open faceplate, front block only; used when the atlas is absent. */
    static final ResourceLocation OPEN_FRONT_SRC =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk85_open_front.png");

    /** The open-faceplate eye glow. */
    static final ResourceLocation GLOW_OPEN_SRC =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk85_glow_open.png");

    // ---- outputs ---------------------------------------------------------

    static final ResourceLocation T_FINAL = tex("face_final");
    static final ResourceLocation T_OPEN = tex("face_open");
    static final ResourceLocation T_LIQUID = tex("face_liquid");
    static final ResourceLocation T_HILITE = tex("face_hilite");
    static final ResourceLocation T_CHROME = tex("face_chrome");
    static final ResourceLocation T_EDGE = tex("face_edge");
    static final ResourceLocation T_GLOW_OPEN = tex("face_glow_open");
    static final ResourceLocation T_EYES = tex("face_eyes");

    /** Clear inside the mask, opaque white elsewhere. */
    static final ResourceLocation T_SHELL = tex("face_shell");
    /** Clear inside the mask, half-alpha white elsewhere. */
    static final ResourceLocation T_SHELL_HALF = tex("face_shell_half");

    /** Liquid coat without the noisy run-off at its edge. */
    static final ResourceLocation T_LIQUID_EDGE = tex("face_liquid_edge");

    /** Mask and distance-field resolution. */
    static final int RES = 256;

    /** Resolution of the finished and open faceplate textures. */
    static final int HI = 512;

    /** Band added around the mask, in blocks (mask = 256 px over 8 px => 32 px per pixel). */
    static final float LIP = 0.35F;

    /** Offset of the first layer off the surface. */
    static final float FACE_Z = 0.001F;

    static final float EDGE_W = 0.2F;
    static final float DARK_W = 0.12F;
    static final float HILITE_W = 0.3F;

    // ---- state -----------------------------------------------------------

    private static CompletableFuture<Prepared> job;
    private static boolean ready;
    private static boolean failed;

    /** Per-texel distance to the region boundary. Inside >= 0, outside -1. */
    static float[] dist = new float[0];
    /** Texels covered by the faceplate mask. */
    static boolean[] hole = new boolean[0];
    static float dMax = 3;

    /** Per-quad distance of the faceplate quads to the region boundary. */
    private static float[] slabD = new float[0];
    /** The faceplate group's quad range in the head mesh. */
    private static int slabStart = -1;
    private static int slabCount;

    /** Threshold of the chrome and edge layers. */
    static float dc;
    /** Threshold of the liquid layers. */
    static float dl;
    /** Threshold of the finished faceplate. */
    static float df;

    public static String error = "";
    public static long prepareMillis = -1;

    /** Where the open faceplate came from: {@code "atlas"} or {@code "front block"}. */
    public static String openFrom = "";
    /** Checksum of the open faceplate texels. */
    public static long openSum;
    public static int regionTexels;
    public static int holeTexels;
    public static int slabQuads;
    public static float lastDc;
    public static float lastDl;
    public static float lastDf;
    public static long layerFrames;
    static final float STREAK_W = 0.3F;
    private static Mk85Mesh43.Seg shellSeg;
    private static boolean shellRead;


    static ResourceLocation tex(String name) {
        return new ResourceLocation("brivilia", "ironman43nano/" + name);
    }

    // ---- progress wiring -------------------------------------------------

    /**
     * The faceplate closing: chrome first, then the liquid, then the finished
     * face, each sweeping over {@code 0.55 * T}.
     */
    public static void closing(float t, float T) {
        float span = 0.55F * T;
        // The three thresholds are staggered: the liquid lags the chrome by 0.12 T and the
        // finished face lags it by 0.3 T. With T = 1 and t = 0.55, dc = dMax, dl ≈ 0.78 dMax and
        // df ≈ 0.45 dMax. df stays negative until t = 0.3 T, so the finished face is skipped until
        // then. It reaches dMax, and isSealed() turns true, at t = 0.85 T.
        dc = dMax * t / span;
        dl = dMax * (t - 0.12F * T) / span;
        df = dMax * (t - 0.3F * T) / span;
        qa();
    }

    /**
     * The faceplate opening, the inverse of {@link #closing}: the finished
     * face retires first, then the liquid, then the chrome.
     */
    public static void opening(float t, float T) {
        float span = 0.55F * T;
        // These mirror closing: df starts at dMax and drops first. dl and dc start above dMax (dc
        // = dMax * (1 + 0.3 / 0.55) at t = 0), which layer treats the same as dMax. dc goes
        // negative after t = 0.85 T, at which point isOpen() is true.
        df = dMax * (1.0F - t / span);
        dl = dMax * (1.0F - (t - 0.12F * T) / span);
        dc = dMax * (1.0F - (t - 0.3F * T) / span);
        qa();
    }

    /** Every layer fully in. */
    public static void sealed() {
        // 1e6 is above any dMax, so isSealed() holds and every layer takes its full threshold.
        df = 1.0E6F;
        dl = 1.0E6F;
        dc = 1.0E6F;
        qa();
    }

    /** No face layer draws at all. */
    public static void opened() {
        // -1 makes every layer skip, and layers() returns 0 straight away.
        df = -1.0F;
        dl = -1.0F;
        dc = -1.0F;
        qa();
    }

    private static void qa() {
        lastDc = dc;
        lastDl = dl;
        lastDf = df;
    }

    /** {@code true} once the finished face covers the whole region. */
    public static boolean isSealed() {
        return df >= dMax;
    }

    /** {@code true} while no face layer is drawn. */
    public static boolean isOpen() {
        return dc < 0;
    }

    // ---- build -----------------------------------------------------------

    /** Threshold for distance {@code d}: 1 at the boundary, 0.1 at {@link #dMax}. */
    static float alpha(float d) {
        // This must stay the 0..1 form of alpha(float, float), or the layer thresholds stop lining
        // up with the baked texture alphas. d = 0 gives 1, d = dMax / 2 gives 0.55, and d = dMax
        // gives 0.1.
        return 1.0F - 0.9F * Mth.m_14036_(d / dMax, 0.0F, 1.0F);
    }

    public static void prepare() {
        // At most one build ever runs. After success or failure it is never restarted.
        if (job != null || ready || failed) return;
        ResourceManager rm = Minecraft.m_91087_().m_91098_();
        // t0 is taken on the calling thread, so the measured time includes any wait for the
        // worker.
        long t0 = System.currentTimeMillis();
        job = CompletableFuture.supplyAsync(() -> {
            Prepared p = build(rm);
            p.millis = System.currentTimeMillis() - t0;
            return p;
        }, Util.m_183991_());
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean ready() {
        if (ready) return true;
        if (failed) return false;
        if (job == null) {
            prepare();
            return false;
        }
        // upload runs on the thread that polls, once the job has finished. Any failure, including
        // one wrapped from build, latches failed for good.
        if (!job.isDone()) return false;
        try {
            Prepared p = job.join();
            upload(p);
            prepareMillis = p.millis;
            ready = true;
            LOGGER.info("Superman Rise Mark 85 faceplate: {} sweep texels (faceplate {}), {} px deep, read in {} ms",
                    regionTexels, holeTexels, dMax, prepareMillis);
        } catch (Throwable t) {
            failed = true;
            error = String.valueOf(t);
            LOGGER.error("Superman Rise: the Mark 85 faceplate textures could not be built", t);
        }
        job = null;
        return ready;
    }

    /** Everything computed off-thread; the textures are then uploaded on the render thread. */
    static final class Prepared {
        int[] fin;
        int[] open;
        int[] liquid;
        int[] liquidEdge;
        int[] hilite;
        int[] chrome;
        int[] edge;
        int[] glowOpen;
        int[] eyes;
        int[] shell;
        int[] shellHalf;
        float[] dist;
        boolean[] hole;
        float dMax;
        long millis;
    }

    static NativeImage read(ResourceManager rm, ResourceLocation rl) throws IOException {
        return TexZ43.read(rm, rl);
    }

    /**
     * Front face of the head in a 64x64 box-UV atlas, sampled nearest at
     * {@code size}x{@code size}.
     */
    static int[] front(NativeImage img, int size) {
        int[] out = new int[size * size];
        float per = img.m_84982_() / 64.0F;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // The head's front sits at atlas units 8..16 in both axes. Output texel centres
                // map into that square, so x = 0 at size 256 samples atlas u ≈ 8.016.
                int sx = Mth.m_14045_((int) ((8.0F + (x + 0.5F) * 8.0F / size) * per), 0, img.m_84982_() - 1);
                int sy = Mth.m_14045_((int) ((8.0F + (y + 0.5F) * 8.0F / size) * img.m_85084_() / 64.0F), 0, img.m_85084_() - 1);
                out[y * size + x] = img.m_84985_(sx, sy);
            }
        }
        return out;
    }

    /**
     * The open-faceplate source, the full atlas if present, else the front
     * block. Records which one was read and a checksum of the texels.
     */
    static int[] openFront(ResourceManager rm) throws IOException {
        int[] open;
        if (rm.m_213713_(OPEN_SRC).isPresent()) {
            try (NativeImage o = read(rm, OPEN_SRC)) {
                open = front(o, HI);
            }
            openFrom = "atlas";
        } else {
            try (NativeImage o = read(rm, OPEN_FRONT_SRC)) {
                open = frontBlock(o, HI);
            }
            openFrom = "front block";
        }
        long h = 1125899906842597L;
        // This is order-sensitive and wraps on long overflow. The same texels in the same order
        // always give the same sum.
        for (int c : open) {
            h = 31L * h + c;
        }
        openSum = h;
        return open;
    }

    /** Front block image that holds only the face, sampled like {@link #front}. */
    static int[] frontBlock(NativeImage blk, int size) {
        int[] out = new int[size * size];
        int bw = blk.m_84982_();
        int bh = blk.m_85084_();
        float per = (bw * 8) / 64.0F;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Here the 8-unit front spans the whole block image, so subtracting its width
                // undoes the 8-unit origin. With size 512, output x = 0 samples source column (x +
                // 0.5) / 512 * bw.
                int sx = Mth.m_14045_((int) ((8.0F + (x + 0.5F) * 8.0F / size) * per) - bw, 0, bw - 1);
                int sy = Mth.m_14045_((int) ((8.0F + (y + 0.5F) * 8.0F / size) * (bh * 8) / 64.0F) - bh, 0, bh - 1);
                out[y * size + x] = blk.m_84985_(sx, sy);
            }
        }
        return out;
    }

    static Prepared build(ResourceManager rm) {
        Prepared p = new Prepared();
        int n = RES * RES;
        float per = RES / 8.0F;

        // Texels the faceplate mask covers.
        boolean[] hole = new boolean[n];
        try (NativeImage m = read(rm, MASK)) {
            int[] px = front(m, RES);
            for (int i = 0; i < n; i++) {
                hole[i] = ((px[i] >>> 24) & 0xFF) > 0;
            }
        } catch (IOException e) {
            throw new CompletionException(e);
        }

        // The swept region is the mask plus a LIP-wide band around it.
        List<int[]> holeEdge = edges(hole);
        boolean[] region = hole.clone();
        // 0.35 * 32 = 11.2 rounds to a band 11 texels wide around the mask.
        int lip = Math.round(LIP * per);
        for (int y = 0; y < RES; y++) {
            for (int x = 0; x < RES; x++) {
                if (hole[y * RES + x]) continue;
                // Only the mask's boundary texels are tested, with an inclusive radius.
                if (near(holeEdge, x, y, lip)) {
                    region[y * RES + x] = true;
                }
            }
        }

        // Distance to the nearest region boundary texel, in blocks; brute force,
        // once, off-thread.
        List<int[]> edge = edges(region);
        float[] dist = new float[n];
        float max = 0.0F;
        for (int y = 0; y < RES; y++) {
            for (int x = 0; x < RES; x++) {
                int i = y * RES + x;
                if (!region[i]) {
                    dist[i] = -1.0F;
                    continue;
                }
                float best = Float.MAX_VALUE;
                for (int[] e : edge) {
                    float dx = e[0] - x;
                    float dy = e[1] - y;
                    best = Math.min(best, dx * dx + dy * dy);
                }
                // Distances are in model pixels: texel distance divided by 32 texels per pixel.
                // Boundary texels are 0, so a texel 64 texels from the nearest boundary gets 2.0.
                float d = (float) Math.sqrt(best) / per;
                dist[i] = d;
                max = Math.max(max, d);
            }
        }
        // The floor keeps dMax above zero, including for an empty region. alpha(...) divides by
        // it.
        max = Math.max(max, 0.5F);

        p.dist = dist;
        p.hole = hole;
        p.dMax = max;

        // Source sheets, front block.
        int[] fin, open;
        try (NativeImage base = read(rm, Mk85Render43.TEX)) {
            fin = front(base, HI);
        } catch (IOException e) {
            throw new CompletionException(e);
        }
        try {
            open = openFront(rm);
        } catch (IOException e) {
            throw new CompletionException(e);
        }
        int[] glowOpen;
        try (NativeImage g = read(rm, GLOW_OPEN_SRC)) {
            glowOpen = front(g, RES);
        } catch (IOException e) {
            throw new CompletionException(e);
        }
        int[] eyes;
        try (NativeImage g = read(rm, Mk85Render43.GLOW)) {
            eyes = front(g, RES);
        } catch (IOException e) {
            throw new CompletionException(e);
        }

        // Mean colour of the finished face under the mask, for the liquid tint.
        long sr = 0, sg = 0, sb = 0, cnt = 0;
        for (int y = 0; y < HI; y++) {
            for (int x = 0; x < HI; x++) {
                // HI is twice RES, so (y / 2, x / 2) picks the mask or distance texel under a
                // finished-face texel. Changing either constant alone breaks these lookups.
                if (hole[(y / 2) * RES + x / 2]) {
                    int c = fin[y * HI + x];
                    sr += c & 0xFF;
                    sg += (c >> 8) & 0xFF;
                    sb += (c >> 16) & 0xFF;
                    cnt++;
                }
            }
        }
        // With an empty mask these fixed tints stand in for the mean.
        float mr = cnt > 0 ? (sr / (float) cnt) / 255 : 0.92F;
        float mg = cnt > 0 ? (sg / (float) cnt) / 255 : 0.86F;
        float mb = cnt > 0 ? (sb / (float) cnt) / 255 : 0.72F;
        float lum = 0.3F * mr + 0.59F * mg + 0.11F * mb;
        // boost the mean's saturation and darken it slightly
        float lr = Mth.m_14036_((lum + (mr - lum) * 2.2F) * 0.86F, 0, 1);
        float lg = Mth.m_14036_((lum + (mg - lum) * 2.2F) * 0.86F, 0, 1);
        float lb = Mth.m_14036_((lum + (mb - lum) * 2.2F) * 0.86F, 0, 1);

        // The finished face, clear outside the region, alpha-ramped inside it.
        p.fin = new int[HI * HI];
        p.open = open;
        for (int y = 0; y < HI; y++) {
            for (int x = 0; x < HI; x++) {
                float d = dist[(y / 2) * RES + (x / 2)];
                // Outside the region, alpha is 0, so no carve threshold keeps those texels.
                p.fin[y * HI + x] = d < 0 ? 0 : withAlpha(fin[y * HI + x], alpha(d, max));
            }
        }

        p.liquid = new int[n];
        p.liquidEdge = new int[n];
        p.hilite = new int[n];
        p.chrome = new int[n];
        p.edge = new int[n];
        p.shell = new int[n];
        p.shellHalf = new int[n];
        p.glowOpen = glowOpen;
        p.eyes = new int[n];

        // Mean luminance of the finished face over the region.
        double fs = 0;
        long fn = 0;
        for (int y = 0; y < RES; y++) {
            for (int x = 0; x < RES; x++) {
                if (dist[y * RES + x] >= 0) {
                    fs += finLum(fin[(2 * y) * HI + 2 * x]);
                    fn++;
                }
            }
        }
        // The 0.4 fallback matches the value finLum gives mostly clear texels.
        float fm = fn > 0 ? (float) (fs / fn) : 0.4F;
        float cx = 0.5F * RES, cy = 0.55F * RES;
        for (int y = 0; y < RES; y++) {
            for (int x = 0; x < RES; x++) {
                int i = y * RES + x;
                // Clear inside the mask, white outside it.
                p.shell[i] = hole[i] ? 0x00FFFFFF : 0xFFFFFFFF;
                p.shellHalf[i] = hole[i] ? 0x00000000 : 0x80FFFFFF;
                // Eye glow made opaque inside the mask, black elsewhere.
                p.eyes[i] = hole[i] ? 0xFF000000 | (eyes[i] & 0x00FFFFFF) : 0xFF000000;

                float d = dist[i];
                if (d < 0) continue;

                int a = alpha(d, max);

                // Liquid-metal coat; its alpha runs ahead in noisy radial streaks.
                float ang = (float) Math.atan2(y - cy, x - cx);
                // The angle from -π..π is split into 64 rays. Angle 0 falls in ray 32.
                int ray = (int) Math.floor((ang + Math.PI) / (Math.PI * 2) * 64.0);
                float run = (float) Math.pow(NanoRender43.noise(d / 0.8F, ray * 1.37F, 0, 61), 1.6) * 0.30F;
                // Subtracting run lowers the texel's distance and so raises its alpha. The coat
                // then passes a given threshold earlier along that ray.
                int al = alpha(Math.max(0, d - run), max);
                // 1.08 at the top row, 0.86 at the bottom.
                float sky = 0.86F + 0.22F * (1.0F - y / (float) RES);
                p.liquid[i] = rgba(lr * sky, lg * sky, lb * sky, al);
                p.liquidEdge[i] = rgba(lr * sky, lg * sky, lb * sky, a);

                // Each channel moves 62% of the way to white, so 0.6 becomes 0.848.
                p.hilite[i] = rgba(lr + (1 - lr) * 0.62F, lg + (1 - lg) * 0.62F, lb + (1 - lb) * 0.62F, a);

                // Chrome: angular streaks, brighter towards the top, scaled by
                // the finished face's own luminance.
                float streak = 0.65F * NanoRender43.noise(ang * 6, 0, 0, 41)
                        + 0.35F * NanoRender43.noise(ang * 15, 3, 0, 43);
                float up = 1 - y / (float) RES;
                float skyK = Mth.m_14036_(0.25F + 0.45F * NanoRender43.smooth((streak - 0.35F) / 0.45F) + 0.3F * up, 0, 1);
                float ks = 0.76F + 0.18F * NanoRender43.smooth((streak - 0.35F) / 0.45F)
                        + 0.04F * (NanoRender43.noise(x / 14.0F, y / 14.0F, 0, 7) - 0.5F) + 0.04F * up;
                float fl = finLum(fin[(2 * y) * HI + 2 * x]);
                // Luminance is pulled 65% towards a rescale that maps the mean fm to 0.45, then
                // scaled by 0.755. With fl = fm = 0.3 the result is about 0.30. The 0.05 floor
                // bounds the rescale for a dark face.
                float g = Mth.m_14036_((fl + (fl * (0.45F / Math.max(0.05F, fm)) - fl) * 0.65F) * 0.755F, 0, 1);
                float sk = Math.min(1F, ks * (0.92F + 0.10F * skyK));
                p.chrome[i] = rgba(g * 0.90F * sk, g * 0.94F * sk, g * sk, a);

                // Edge bands: near-white with a faint blue cast; tinted per layer.
                float e = 0.97F + 0.03F * NanoRender43.noise(x * 0.2F, y * 0.2F, 0, 5);
                p.edge[i] = rgba(e * 0.93F, e * 0.96F, e * 1.0F, a);
            }
        }
        return p;
    }

    /** Alpha byte for distance {@code d}: 255 at the boundary, about 25 at {@code max}. */
    static int alpha(float d, float max) {
        return Math.round(255 * (1.0F - 0.9F * Mth.m_14036_(d / max, 0, 1)));
    }

    /** ABGR luminance of a source texel; mostly clear texels read as 0.4. */
    static float finLum(int c) {
        if ((c >>> 24) < 128) return 0.4F;
        return (0.3F * (c & 0xFF) + 0.59F * ((c >> 8) & 0xFF) + 0.11F * ((c >> 16) & 0xFF)) / 255.0F;
    }

    static int withAlpha(int abgr, int a) {
        return (a << 24) | (abgr & 0x00FFFFFF);
    }

    static int rgba(float r, float g, float b, int a) {
        int ir = Mth.m_14045_(Math.round(r * 255), 0, 255);
        int ig = Mth.m_14045_(Math.round(g * 255), 0, 255);
        int ib = Mth.m_14045_(Math.round(b * 255), 0, 255);
        return (a << 24) | (ib << 16) | (ig << 8) | ir;
    }

    /** Boundary texels of a filled region. */
    static List<int[]> edges(boolean[] in) {
        List<int[]> out = new ArrayList<>();
        for (int y = 0; y < RES; y++) {
            for (int x = 0; x < RES; x++) {
                if (!in[y * RES + x]) continue;
                // A region texel counts as boundary if any 4-neighbour lies outside or if it sits
                // on the image border. Distances are therefore also measured to the border.
                boolean inner = x > 0 && y > 0 && x < RES - 1 && y < RES - 1
                        && in[y * RES + x - 1] && in[y * RES + x + 1]
                        && in[(y - 1) * RES + x] && in[(y + 1) * RES + x];
                if (!inner) out.add(new int[]{x, y});
            }
        }
        return out;
    }

    static boolean near(List<int[]> pts, int x, int y, int r) {
        int r2 = r * r;
        for (int[] e : pts) {
            int dx = e[0] - x;
            int dy = e[1] - y;
            if (dx * dx + dy * dy <= r2) return true;
        }
        return false;
    }

    // ---- upload ----------------------------------------------------------

    static void upload(Prepared p) {
        // These assignments must happen before buildSlab, which samples dist through distAt.
        dist = p.dist;
        hole = p.hole;
        dMax = p.dMax;

        int reg = 0, h = 0;
        for (int i = 0; i < dist.length; i++) {
            if (dist[i] >= 0) reg++;
            if (hole[i]) h++;
        }
        regionTexels = reg;
        holeTexels = h;

        register(T_FINAL, HI, p.fin);
        register(T_OPEN, HI, p.open);
        register(T_LIQUID, RES, p.liquid);
        register(T_LIQUID_EDGE, RES, p.liquidEdge);
        register(T_HILITE, RES, p.hilite);
        register(T_CHROME, RES, p.chrome);
        register(T_EDGE, RES, p.edge);
        register(T_GLOW_OPEN, RES, p.glowOpen);
        register(T_EYES, RES, p.eyes);
        register(T_SHELL, RES, p.shell);
        register(T_SHELL_HALF, RES, p.shellHalf);

        // readHinge comes first, then buildSlab. buildSlab reads dist through distAt and, via
        // rounded(), the back plane from faceplate.json.
        readHinge(Minecraft.m_91087_().m_91098_());
        buildSlab();
    }

    static void register(ResourceLocation loc, int size, int[] abgr) {
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, size, size, false);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                img.m_84988_(x, y, abgr[y * size + x]);
            }
        }
        Minecraft.m_91087_().m_91097_().m_118495_(loc, new DynamicTexture(img));
    }

    // ---- slab ------------------------------------------------------------

    /** Region distance at model coordinates {@code (x, y)}, in blocks; -1 before the build. */
    static float distAt(float x, float y) {
        // Model x -4..4 and y -8..0 map onto 0..RES, so (0, -4) reads texel (128, 128).
        int gx = Mth.m_14045_((int) ((x + 4.0F) * RES / 8.0F), 0, RES - 1);
        int gy = Mth.m_14045_((int) ((y + 8.0F) * RES / 8.0F), 0, RES - 1);
        return dist.length == 0 ? -1.0F : dist[gy * RES + gx];
    }

    /** {@code true} where the faceplate mask covers model coordinates {@code (x, y)}. */
    static boolean holeAt(float x, float y) {
        int gx = Mth.m_14045_((int) ((x + 4.0F) * RES / 8.0F), 0, RES - 1);
        int gy = Mth.m_14045_((int) ((y + 8.0F) * RES / 8.0F), 0, RES - 1);
        return hole.length != 0 && hole[gy * RES + gx];
    }

    static void buildSlab() {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        Mk85Mesh43.Seg s = segs != null && segs.length > 0 ? segs[0] : null;
        // Only segs[0] is searched for the faceplate group. Without it, slabStart stays -1 and
        // every slab and plate draw returns 0.
        int g = s == null || s.groupNames == null ? -1 : s.group("faceplate");
        if (g < 0) {
            slabStart = -1;
            slabCount = 0;
            slabQuads = 0;
            return;
        }

        slabStart = s.groupStart[g];
        slabCount = s.groupCount[g];
        slabD = new float[slabCount];

        float back = -4.0F;
        float chin = -8.0F;
        float brow = 0.0F;
        for (int k = 0; k < slabCount; k++) {
            float d = 0;
            for (int j = 0; j < 4; j++) {
                // Vertices are 10 floats: position 0..2, normal 3..5, UV 6..7. q holds four vertex
                // indices per quad.
                int ov = s.q[(slabStart + k) * 4 + j] * 10;
                d = Math.max(d, Math.max(0, distAt(s.v[ov], s.v[ov + 1])));
                // back, chin and brow begin at -4, -8 and 0. Each is only ever pushed one way from
                // that start, so no quad can place the back plane behind -4.
                back = Math.max(back, s.v[ov + 2]);
                chin = Math.max(chin, s.v[ov + 1]);
                brow = Math.min(brow, s.v[ov + 1]);
            }
            slabD[k] = d;
        }

        // The back plane from faceplate.json is used only with a rounded head and only when the
        // key was present.
        slabBackZ = rounded() && !Float.isNaN(backPlane) ? backPlane : back;
        slabChinY = chin;
        slabBrowY = brow;
        slabQuads = slabCount;
    }

    static boolean isSlab(int qi) {
        return slabStart >= 0 && qi >= slabStart && qi < slabStart + slabCount;
    }

    // ---- rounded shell ---------------------------------------------------

    static int hbStart = -1;
    static int hbCount;
    static int hpStart = -1;
    static int hpCount;
    private static boolean[] hbFront = new boolean[0];
    /** Skin grid cells per face side. */
    static final int SKIN_N = 8;
    private static float[] skP = new float[0];
    private static float[] skN = new float[0];
    private static float[] skB = new float[0];
    static Mk85Mesh43.Seg openSeg;
    private static float[] openH = new float[0];
    static float openK;
    static float openDz;
    private static float[] footP = new float[0];
    private static float backPlane = Float.NaN;
    /** Front grid cells per side. */
    static final int FG = 16;
    private static float[] fgP = new float[0];
    private static float[] fgN = new float[0];
    private static final float[] F6 = new float[6];
    public static int shellQuads;
    public static int plateQuadsOpen;
    public static int skinQuads;
    public static float lastOpenK;

    /** {@code true} when the head mesh has a headbox group. */
    public static boolean rounded() {
        return rounded(Mk85Mesh43.segs());
    }

    /** Re-reads the shell whenever the mesh changes. */
    static synchronized boolean rounded(Mk85Mesh43.Seg[] segs) {
        Mk85Mesh43.Seg s = segs == null || segs.length <= 0 ? null : segs[0];
        // The shell is read once per mesh, compared by identity. A mesh without a headbox is not
        // re-scanned on every call.
        if (!shellRead || s != shellSeg) readShell(segs, s);
        return hbStart >= 0;
    }

    static void readShell(Mk85Mesh43.Seg[] segs, Mk85Mesh43.Seg s) {
        // State is reset before the group check, so a mesh without a headbox leaves hbStart at -1
        // and rounded() false.
        shellRead = true;
        shellSeg = s;
        hbStart = -1;
        hpStart = -1;
        openSeg = null;
        footP = new float[0];
        shellQuads = 0;
        plateQuadsOpen = 0;
        int g = s == null || s.groupNames == null ? -1 : s.group("headbox");
        if (g < 0) return;
        // Radii must be loaded before the NanoShell43.at and foot calls below, which build the
        // grids from them.
        readShape(Minecraft.m_91087_().m_91098_());
        hbStart = s.groupStart[g];
        hbCount = s.groupCount[g];
        int gp = s.group("headplates");
        if (gp >= 0) {
            hpStart = s.groupStart[gp];
            hpCount = s.groupCount[gp];
        }

        // Which headbox quads lie on the front face, by their UV centre.
        hbFront = new boolean[hbCount];
        float[] o = new float[6];
        for (int i = 0; i < hbCount; i++) {
            float cu = 0, cv = 0;
            for (int j = 0; j < 4; j++) {
                int ov = s.q[(hbStart + i) * 4 + j] * 10;
                cu += s.v[ov + 6] * 0.25F;
                cv += s.v[ov + 7] * 0.25F;
            }
            hbFront[i] = NanoShell43.faceOf(cu, cv) == 4;
        }

        // Skin grid: rounded position and normal, and the plain box position.
        int sn = (SKIN_N + 1) * (SKIN_N + 1);
        // 6 faces × 81 grid points × 3 floats = 1458 per array, indexed as in skinV.
        skP = new float[6 * sn * 3];
        skN = new float[6 * sn * 3];
        skB = new float[6 * sn * 3];
        for (int f = 0; f < 6; f++) {
            for (int j = 0; j <= SKIN_N; j++) {
                for (int i = 0; i <= SKIN_N; i++) {
                    int k = ((f * (SKIN_N + 1) + j) * (SKIN_N + 1) + i) * 3;
                    float a = i * 8.0F / SKIN_N;
                    float b = j * 8.0F / SKIN_N;
                    NanoShell43.at(f, a, b, o);
                    System.arraycopy(o, 0, skP, k, 3);
                    System.arraycopy(o, 3, skN, k, 3);
                    NanoShell43.box(f, a, b, o);
                    System.arraycopy(o, 0, skB, k, 3);
                }
            }
        }

        // Shell foot point of every mesh vertex.
        footP = new float[s.vertexCount * 3];
        for (int v = 0; v < s.vertexCount; v++) {
            int ov = v * 10;
            NanoShell43.foot(s.v[ov], s.v[ov + 1], s.v[ov + 2], o);
            System.arraycopy(o, 0, footP, v * 3, 3);
        }

        // The open faceplate's rest mesh, paired quad for quad with the faceplate group.
        int gf = s.group("faceplate");
        Mk85Mesh43.Seg os = segs.length > 5 ? segs[5] : null;
        // The rest mesh is taken from segs[5], and only when its quad count equals the faceplate
        // group's. Rest quad i is later blended with faceplate quad i.
        if (gf >= 0 && os != null && os.quadCount == s.groupCount[gf]) {
            openSeg = os;
            openH = new float[os.vertexCount];
            for (int v = 0; v < os.vertexCount; v++) {
                int ov = v * 10;
                NanoShell43.foot(os.v[ov], os.v[ov + 1], os.v[ov + 2], o);
                // This is the rest vertex's signed height above its shell foot, measured along the
                // foot's normal (o[3..5]). platePoint uses it to rebuild points during the
                // overshoot.
                openH[v] = (os.v[ov] - o[0]) * o[3] + (os.v[ov + 1] - o[1]) * o[4] + (os.v[ov + 2] - o[2]) * o[5];
            }
            plateQuadsOpen = os.quadCount;
        }

        // Front face grid for the layers.
        fgP = new float[(FG + 1) * (FG + 1) * 3];
        fgN = new float[(FG + 1) * (FG + 1) * 3];
        for (int j = 0; j <= FG; j++) {
            for (int i = 0; i <= FG; i++) {
                NanoShell43.at(4, i * 8.0F / FG, j * 8.0F / FG, o);
                int k = (j * (FG + 1) + i) * 3;
                System.arraycopy(o, 0, fgP, k, 3);
                System.arraycopy(o, 3, fgN, k, 3);
            }
        }
        shellQuads = hbCount;
        LOGGER.info("Superman Rise Mark 85 nanotech: rounded head ({} shell quads, {} raised back quads, open rest {} quads; corners {} / {} px, top {} px)",
                hbCount, Math.max(0, hpCount), plateQuadsOpen, NanoShell43.RF, NanoShell43.RB, NanoShell43.RT);
    }

    /** Shell radii and the slab back plane from {@code faceplate.json}; the defaults hold on any failure. */
    static void readShape(ResourceManager rm) {
        try (InputStream in = rm.m_215595_(new ResourceLocation("brivilia", "ironman/faceplate.json"))) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            NanoShell43.RF = number(json, "frontCornerPx", NanoShell43.RF);
            NanoShell43.RB = number(json, "backCornerPx", NanoShell43.RB);
            NanoShell43.RT = number(json, "topEdgePx", NanoShell43.RT);
            backPlane = number(json, "slabBackPlaneZ", Float.NaN);
        } catch (Throwable ignored) {
        }
    }

    static float number(String json, String key, float def) {
        // The key's first occurrence anywhere in the text wins. A match that doesn't parse throws,
        // and readShape's catch then keeps the defaults for that key and every later one.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*([-0-9.eE]+)").matcher(json);
        return m.find() ? Float.parseFloat(m.group(1)) : def;
    }

    /**
     * The head shell. {@code mode} 0 draws everything, 1 all but the front,
     * 2 only the front with face-local UVs.
     */
    static void shell(VertexConsumer o, int mode, boolean plates, float r, float g, float b, float a, int light, int overlay) {
        if (!rounded()) {
            box(o, mode, 0, 0, 0, r, g, b, a, light, overlay);
            return;
        }
        Mk85Mesh43.Seg s = shellSeg;
        for (int i = 0; i < hbCount; i++) {
            if (mode == 1 && hbFront[i]) continue;
            if (mode == 2 && !hbFront[i]) continue;
            meshQuad(o, s, hbStart + i, mode == 2, r, g, b, a, light, overlay);
        }
        if (plates && mode != 2 && hpStart >= 0) {
            for (int i = 0; i < hpCount; i++) {
                meshQuad(o, s, hpStart + i, false, r, g, b, a, light, overlay);
            }
        }
    }

    /** Glowing quads of the shell, apart from its front face. */
    static void shellGlow(VertexConsumer o, int light, int overlay) {
        if (!rounded()) {
            box(o, 1, 0, 0, 0, 1, 1, 1, 1, light, overlay);
            return;
        }
        Mk85Mesh43.Seg s = shellSeg;
        for (int qi : s.glow) {
            boolean head = qi >= hbStart && qi < hbStart + hbCount && !hbFront[qi - hbStart];
            boolean plate = hpStart >= 0 && qi >= hpStart && qi < hpStart + hpCount;
            if (head || plate) {
                meshQuad(o, s, qi, false, 1, 1, 1, 1, light, overlay);
            }
        }
    }

    /** One mesh quad; {@code front} remaps the atlas UV to the front block's 0..1. */
    static void meshQuad(VertexConsumer o, Mk85Mesh43.Seg s, int qi, boolean front, float r, float g, float b, float a,
                         int light, int overlay) {
        for (int j = 0; j < 4; j++) {
            int ov = s.q[qi * 4 + j] * 10;
            float u = s.v[ov + 6];
            float v = s.v[ov + 7];
            if (front) {
                // Atlas UVs scaled to pixels, with the front block starting at 8 and 8 wide. u =
                // 0.125 maps to 0 and u = 0.25 maps to 1.
                u = (u * 64.0F - 8.0F) / 8.0F;
                v = (v * 64.0F - 8.0F) / 8.0F;
            }
            vtx(o, s.v[ov], s.v[ov + 1], s.v[ov + 2], r, g, b, a, u, v, overlay, light,
                    s.v[ov + 3], s.v[ov + 4], s.v[ov + 5]);
        }
    }

    /**
     * Skin over the head: {@code k} blends from the plain box (0) to the
     * rounded shell (1); {@code infl} inflates it, {@code du} shifts its U.
     */
    static void skin(VertexConsumer o, float k, float infl, float du, int light, int overlay) {
        if (k <= 0 || !rounded()) {
            // The fallback draws the plain box as exactly 6 quads.
            box(o, 0, infl, du, 0, 1, 1, 1, 1, light, overlay);
            skinQuads = 6;
            return;
        }
        int n = 0;
        for (int f = 0; f < 6; f++) {
            for (int j = 0; j < SKIN_N; j++) {
                for (int i = 0; i < SKIN_N; i++) {
                    // the top face winds the other way
                    boolean flip = f == 1;
                    skinV(o, f, i, j, k, infl, du, light, overlay);
                    skinV(o, f, flip ? i + 1 : i, flip ? j : j + 1, k, infl, du, light, overlay);
                    skinV(o, f, i + 1, j + 1, k, infl, du, light, overlay);
                    skinV(o, f, flip ? i : i + 1, flip ? j + 1 : j, k, infl, du, light, overlay);
                    n++;
                }
            }
        }
        skinQuads = n;
    }

    static void skinV(VertexConsumer o, int f, int i, int j, float k, float infl, float du, int light, int overlay) {
        int c = ((f * (SKIN_N + 1) + j) * (SKIN_N + 1) + i) * 3;
        float[] fn = NanoShell43.NORMAL[f];
        float grow = 1.0F + infl / 4.0F;
        // Scaling about the box centre (0, -4, 0) by 1 + infl / 4 moves each face of the 4-pixel
        // half-extent box out by exactly infl, matching box(). The rounded point is pushed out by
        // infl along its own normal instead.
        float bx = skB[c] * grow;
        float by = (skB[c + 1] + 4.0F) * grow - 4.0F;
        float bz = skB[c + 2] * grow;
        float rnx = skN[c];
        float rny = skN[c + 1];
        float rnz = skN[c + 2];
        float rx = skP[c] + rnx * infl;
        float ry = skP[c + 1] + rny * infl;
        float rz = skP[c + 2] + rnz * infl;
        float u = (NanoShell43.UV0[f][0] + du + i * 8.0F / SKIN_N) / 64.0F;
        float v = (NanoShell43.UV0[f][1] + j * 8.0F / SKIN_N) / 64.0F;
        // Both position and normal blend from box (k = 0) to rounded shell (k = 1). vtx
        // renormalises the blended normal.
        vtx(o, bx + (rx - bx) * k, by + (ry - by) * k, bz + (rz - bz) * k, 1, 1, 1, 1, u, v, overlay, light,
                fn[0] + (rnx - fn[0]) * k, fn[1] + (rny - fn[1]) * k, fn[2] + (rnz - fn[2]) * k);
    }

    static void frontV(VertexConsumer o, int i, int j, float off, float r, float g, float b, float a, int overlay,
                       int light, float lean) {
        int k = (j * (FG + 1) + i) * 3;
        float nx = fgN[k];
        float ny = fgN[k + 1];
        float nz = fgN[k + 2];
        vtx(o, fgP[k] + nx * off, fgP[k + 1] + ny * off, fgP[k + 2] + nz * off, r, g, b, a, i / (float) FG,
                j / (float) FG, overlay, light, nx, ny + lean, nz);
    }

    /** The rounded front face, pushed {@code off} out along its normals. */
    static void front(VertexConsumer o, float off, float r, float g, float b, float a, int light, int overlay, float lean) {
        for (int j = 0; j < FG; j++) {
            for (int i = 0; i < FG; i++) {
                frontV(o, i, j, off, r, g, b, a, overlay, light, lean);
                frontV(o, i, j + 1, off, r, g, b, a, overlay, light, lean);
                frontV(o, i + 1, j + 1, off, r, g, b, a, overlay, light, lean);
                frontV(o, i + 1, j, off, r, g, b, a, overlay, light, lean);
            }
        }
    }

    // ---- faceplate motion ------------------------------------------------

    static float hingeY = -8.0F; // overwritten by readHinge
    static float hingeZ = -4.0F;

    static final float MARGIN = 0.03F;
    /** Lift off the seat while the plate moves. */
    static final float LIFT = 0.05f;

    /** How far the plate slides back after the roll. */
    public static final float SLIDE_BACK = 0.50F;
    /** How far past {@link #SLIDE_BACK} the slide may continue. */
    static final float OVERSHOOT_CAP = 0.12F;

    /** Back plane of the faceplate quads. */
    static float slabBackZ = -3.75F;

    /** Chin and brow height of the faceplate quads. */
    static float slabChinY = 0.0F;
    static float slabBrowY = -7.35F;

    /** Path phases: lift to the brow until P_UP, roll until P_ROLL, then slide. */
    static final float P_UP = 0.11F;
    static final float P_ROLL = 0.91F;

    /** Current plate rotation, axis position and offset. */
    static float plateDeg;
    static float plateAc = -8.0F;
    static float plateH = -0.25F;

    static float plateP;

    private static float pc = 1.0F;
    private static float ps = 0.0F;

    /** Opening: the plate pops between POP0 and POP1, then follows the path for SWING. */
    public static final float POP0 = 0.02F;
    public static final float POP1 = 0.05F;
    public static final float SWING = 0.17F;
    static final float BACK = 0.80F;
    /** Closing: the plate returns along the path for DOWN, then seats over SEAT. */
    public static final float DOWN = 0.12F;
    public static final float SEAT = 0.02F;

    public static float lastPlateDeg;
    public static float lastPlateK;
    public static float lastPlateP;
    public static long plateFrames;
    public static long dissolveFrames;

    /** Offset of the seated plate: the slab's back plane on the hinge. */
    static float seatedH() {
        // With the defaults, -4 - (-3.75) = -0.25, which is the initial plateH. Seating puts the
        // slab's back plane on the hinge plane.
        return hingeZ - slabBackZ;
    }

    static void pose(float deg, float ac, float h) {
        plateDeg = deg;
        plateAc = ac;
        plateH = h;
        double r = Math.toRadians(deg);
        pc = (float) Math.cos(r);
        ps = (float) Math.sin(r);
        lastPlateDeg = deg;
    }

    /** Plate along its path at {@code p} in 0..1: lift to the brow, roll 90 degrees, then slide back. */
    static void path(float p, float h) {
        float len = slabChinY - slabBrowY;
        float back = 0.0F;
        if (p <= P_UP) {
            // Phase one adds no rotation. Moving the anchor from hingeY to slabBrowY shifts the
            // plate by hingeY - plateAc, because plateXf adds y - plateAc to hingeY.
            pose(0.0F, hingeY + (slabBrowY - hingeY) * Math.max(0.0F, p) / P_UP, h);
        } else if (p <= P_ROLL) {
            float w = (p - P_UP) / (P_ROLL - P_UP);
            double th = Math.toRadians(90.0F * w);
            // The anchor runs from brow to chin while the plate rolls. At w = 0, s = len and the
            // anchor sits at slabBrowY, continuing phase one without a jump. At 45 degrees s = len
            // / 2, and at w = 1 s = 0, so the anchor sits at slabChinY.
            float s = (float) (len * Math.cos(th) / (Math.sin(th) + Math.cos(th)));
            pose(90.0F * w, slabChinY - s, h);
        } else {
            back = SLIDE_BACK * (p - P_ROLL) / (1.0F - P_ROLL);
            // The slide reaches SLIDE_BACK at p = 1. Larger p, which plateOpening produces, slides
            // further, capped at SLIDE_BACK + OVERSHOOT_CAP = 0.62.
            pose(90.0F, slabChinY + Math.min(back, SLIDE_BACK + OVERSHOOT_CAP), h);
        }
        // openK ramps from 0 to 1 across the slide phase. openDz is whatever part of the slide
        // lies past SLIDE_BACK, between 0 and OVERSHOOT_CAP.
        openK = p <= P_ROLL ? 0.0F : Math.min(1.0F, (p - P_ROLL) / (1.0F - P_ROLL));
        openDz = Math.max(0.0F, Math.min(back, SLIDE_BACK + OVERSHOOT_CAP) - SLIDE_BACK);
        lastOpenK = openK;
        plateP = p;
        lastPlateP = p;
    }

    /** Plate seated over the face. */
    public static void seated() {
        pose(0.0F, hingeY, seatedH());
        openK = 0.0F;
        openDz = 0.0F;
        lastOpenK = 0.0F;
        plateP = 0.0F;
        lastPlateK = 0.0F;
    }

    /** Plate at the end of its path. */
    public static void raised() {
        path(1.0F, LIFT);
        lastPlateK = 1.0F;
    }

    public static boolean isSeated() {
        // The tolerance absorbs float error, since seated values are recomputed through path().
        return plateDeg <= 0.0F && plateAc <= hingeY + 1.0e-4F && plateH <= seatedH() + 1.0e-4F;
    }

    public static void plateOpening(float t) {
        float k = NanoRender43.smooth((t - POP0) / (POP1 - POP0));
        float w = Mth.m_14036_((t - POP1) / SWING, 0.0F, 1.0F) - 1.0F;
        // This maps t onto p. w = -1 (t up to POP1) gives p = 0, and w = 0 (t ≥ POP1 + SWING =
        // 0.22) gives p = 1. In between, p exceeds 1 wherever w > -0.444. It peaks near w = -0.296
        // at p ≈ 1.023, which slides 0.63 and is capped to 0.62, giving openDz = 0.12.
        float p = 1.0F + 1.8F * w * w * w + 0.8F * w * w;
        // k is smooth() of the progress through POP0..POP1. The offset moves from seatedH() at k =
        // 0 to LIFT at k = 1, lifting the plate off its seat before it swings.
        path(p, seatedH() + (LIFT - seatedH()) * k);
        lastPlateK = k;
    }

    public static void plateClosing(float t) {
        if (t < DOWN) {
            float u = t / DOWN;
            // The plate runs the path backwards at LIFT height, from p = 1 at t = 0 to p = 0 at t
            // = DOWN. After that the offset drops back to seatedH() by t = DOWN + SEAT = 0.14.
            path(1.0F - u * u, LIFT);
            lastPlateK = 1.0F;
        } else {
            float u = Mth.m_14036_((t - DOWN) / SEAT, 0.0F, 1.0F);
            float k = 1.0F - u * u;
            path(0.0F, seatedH() + (LIFT - seatedH()) * k);
            lastPlateK = k;
        }
    }

    /** Rigid transform of a faceplate point by the current pose. */
    static void plateXf(float x, float y, float z, float[] out) {
        float a = y - plateAc;                // along the axis from the pose's anchor
        float off = plateH - (z - slabBackZ); // perpendicular, measured off the back plane
        // The seated pose (deg 0, plateAc = hingeY, plateH = seatedH()) maps every point to
        // itself. In that pose a = y - hingeY and off = hingeZ - z, so the output is (x, y, z).
        out[0] = x;
        out[1] = hingeY + a * pc - off * ps;
        out[2] = hingeZ - a * ps - off * pc;
    }

    private static final float[] PP = new float[3];
    private static final float[] PV = new float[6];

    /** Dissolve schedule: start, brow-to-chin stagger, duration per quad. */
    static final float D0 = 0.04F;
    static final float DSPAN = 0.22F;
    static final float DLEN = 0.10F;

    /**
     * Position and normal of vertex {@code j} of faceplate quad {@code i}
     * under the current pose, blended towards the open rest mesh by {@code openK}.
     */
    static void platePoint(Mk85Mesh43.Seg s, int i, int j, float[] o) {
        int ov = s.q[(slabStart + i) * 4 + j] * 10;
        plateXf(s.v[ov], s.v[ov + 1], s.v[ov + 2], PP);
        float ny = s.v[ov + 4];
        float nz = s.v[ov + 5];
        o[0] = PP[0];
        o[1] = PP[1];
        o[2] = PP[2];
        o[3] = s.v[ov + 3];
        // The normal goes through the same y/z rotation as the position in plateXf: y' = pc y + ps
        // z and z' = -ps y + pc z.
        o[4] = ny * pc + nz * ps;
        o[5] = -ny * ps + nz * pc;
        Mk85Mesh43.Seg os = openSeg;
        // Blending needs the rest mesh to pair quad for quad with the current faceplate group. The
        // count is checked again here because the slab may have been rebuilt after openSeg was
        // set.
        if (openK <= 0 || os == null || os.quadCount != slabCount) return;
        int oi = os.q[i * 4 + j];
        int oo = oi * 10;
        float x = os.v[oo];
        float y = os.v[oo + 1];
        float z = os.v[oo + 2];
        if (openDz > 0.0F) {
            // overshoot: push the rest point back along the shell, keeping its height
            NanoShell43.foot(x, y, z + openDz, F6);
            float h = openH[oi];
            x = F6[0] + F6[3] * h;
            y = F6[1] + F6[4] * h;
            z = F6[2] + F6[5] * h;
        }
        float k = openK;
        o[0] += (x - o[0]) * k;
        o[1] += (y - o[1]) * k;
        o[2] += (z - o[2]) * k;
        o[3] += (os.v[oo + 3] - o[3]) * k;
        o[4] += (os.v[oo + 4] - o[4]) * k;
        o[5] += (os.v[oo + 5] - o[5]) * k;
    }

    static int plate(VertexConsumer o, boolean glow, float k, int light, int overlay) {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        if (slabStart < 0 || segs == null || k <= 0) return 0;
        // Called for its side effect: it loads openSeg and openH if the mesh changed.
        rounded();
        Mk85Mesh43.Seg s = segs[0];
        int drawn = 0;
        int count = glow ? s.glow.length : slabCount;
        for (int i = 0; i < count; i++) {
            int qi = glow ? s.glow[i] : slabStart + i;
            // Glow quads outside the faceplate range are skipped. platePoint's index is relative
            // to slabStart.
            if (!isSlab(qi)) continue;
            for (int j = 0; j < 4; j++) {
                int ov = s.q[qi * 4 + j] * 10;
                platePoint(s, qi - slabStart, j, PV);
                vtx(o, PV[0], PV[1], PV[2], k, k, k, 1.0f, s.v[ov + 6], s.v[ov + 7],
                        glow ? OverlayTexture.f_118083_ : overlay, light, PV[3], PV[4], PV[5]);
            }
            drawn++;
        }
        plateFrames++;
        return drawn;
    }

    /** Per-quad dissolve progress: below 0 intact, 1 and above gone; brow first, with a per-quad jitter. */
    static float dissolveAt(int qi, float cy, float t) {
        // The 0.5 floor keeps the brow-to-chin division finite for a very flat slab.
        float u = Mth.m_14036_((cy - slabBrowY) / Math.max(0.5F, slabChinY - slabBrowY), 0.0F, 1.0F);
        float jitter = 0.035F * (NanoRender43.hash(qi * 7 + 3, 17) - 0.5F);
        // Quads start dissolving brow first: the brow at t = 0.04, the chin at 0.26, plus jitter.
        // Each takes 0.10 to go from 0 to 1.
        return (t - (D0 + DSPAN * u + jitter)) / DLEN;
    }

    /**
     * Faceplate dissolving quad by quad: painted until its progress passes
     * 0.3, then silver, shrinking to its centre.
     *
     * @return quads submitted
     */
    static int plateDissolve(MultiBufferSource buffers, RenderType paintType, RenderType chromeType,
                             float t, int light, int lightChrome, int overlay) {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        // 0.41 lies past the last quad's end (0.04 + 0.22 + 0.10 = 0.36, plus jitter), so nothing
        // is submitted after it.
        if (slabStart < 0 || segs == null || t > 0.41F) return 0;
        Mk85Mesh43.Seg s = segs[0];
        rounded();
        int drawn = 0;
        // pass 0: painted quads, pass 1: silver quads
        for (int pass = 0; pass < 2; pass++) {
            boolean chromePass = pass == 1;
            VertexConsumer o = buffers.m_6299_(chromePass ? chromeType : paintType);
            for (int i = 0; i < slabCount; i++) {
                int qi = slabStart + i;
                float sy = 0;
                for (int j = 0; j < 4; j++) {
                    // The order uses the unposed mesh height, so it stays the same wherever the
                    // plate is posed.
                    sy += s.v[s.q[qi * 4 + j] * 10 + 1] * 0.25F;
                }
                float g = dissolveAt(qi, sy, t);
                boolean silver = g > 0.3F;
                // Each render type gets its own pass. A quad lands in exactly one pass, decided by
                // whether its progress is past 0.3, and is skipped entirely once it reaches 1.
                if (g >= 1.0F || silver != chromePass) continue;
                // Silver quads shrink about their posed centre, starting at full size at progress
                // 0.3.
                float sc = silver ? 1.0F - NanoRender43.smooth((g - 0.3F) / 0.7F) : 1.0F;
                float cx = 0, cy = 0, cz = 0;
                for (int j = 0; j < 4; j++) {
                    platePoint(s, i, j, PV);
                    cx += PV[0] * 0.25F;
                    cy += PV[1] * 0.25F;
                    cz += PV[2] * 0.25F;
                }
                for (int j = 0; j < 4; j++) {
                    int ov = s.q[qi * 4 + j] * 10;
                    platePoint(s, i, j, PV);
                    float x = cx + (PV[0] - cx) * sc, y = cy + (PV[1] - cy) * sc, z = cz + (PV[2] - cz) * sc;
                    float wy = PV[4], wz = PV[5];
                    if (silver) {
                        // brighter where the normal faces up, with a little noise
                        float sky = Mth.m_14036_(-wy, 0.0F, 1.0F);
                        float nz = NanoRender43.noise(s.v[ov] * 0.6F, s.v[ov + 1] * 0.6F, 0.0F, 29);
                        float ks = 0.80F + 0.12F * sky + 0.06F * nz;
                        float nv = 0.05F * (nz - 0.5F);
                        float mx = 0.40F;
                        float br = 0.118F + 0.30F * (0.32F + 0.34F * sky) + nv;
                        float bg = 0.137F + 0.30F * (0.30F + 0.40F * sky) + nv;
                        float bb = 0.169F + 0.30F * (0.29F + 0.49F * sky) + nv;
                        vtx(o, x, y, z,
                                br + (0.90F * ks - br) * mx,
                                bg + (0.94F * ks - bg) * mx,
                                bb + (Math.min(1.0F, ks) - bb) * mx,
                                1.0f, 0.5f, 0.5f, overlay, lightChrome, PV[3], wy, wz);
                    } else {
                        vtx(o, x, y, z, 1, 1, 1, 1.0f, s.v[ov + 6], s.v[ov + 7], overlay, light, PV[3], wy, wz);
                    }
                }
                drawn++;
            }
        }
        dissolveFrames++;
        return drawn;
    }

    /** Hinge position from the pivot in {@code faceplate.json}; the defaults hold on any failure. */
    static void readHinge(ResourceManager rm) {
        try (InputStream in = rm.m_215595_(
                new ResourceLocation("brivilia", "ironman/faceplate.json"))) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern
                    .compile("\"pivot\"\\s*:\\s*\\[\\s*([-0-9.eE]+)\\s*,\\s*([-0-9.eE]+)\\s*,\\s*([-0-9.eE]+)\\s*\\]")
                    .matcher(json);
            if (m.find()) {
                hingeY = Float.parseFloat(m.group(2));
                // Only y and z of the pivot are used. z is held at -4 or further towards -z.
                hingeZ = Math.min(-4.0F, Float.parseFloat(m.group(3)));
            }
        } catch (Throwable ignored) {
        }
    }

    // ---- geometry --------------------------------------------------------

    private static final Matrix4f HM = new Matrix4f();
    private static final Matrix3f HN = new Matrix3f();
    /** Spacing between stacked layers. */
    static final float LAYER_DZ = 0.001F;
    /** Layer index of the finished face. */
    static final int FINAL_PLANE = 7;

    /** Head pose the vertices are transformed by. */
    static void head(Matrix4f m, Matrix3f n) {
        HM.set(m);
        HN.set(n);
    }

    /** One vertex in model pixels, transformed by the head pose. */
    static void vtx(VertexConsumer o, float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        // Inputs are model pixels; 16 pixels make one unit of the head pose.
        x /= 16.0F;
        y /= 16.0F;
        z /= 16.0F;
        float ox = HM.m00() * x + HM.m10() * y + HM.m20() * z + HM.m30();
        float oy = HM.m01() * x + HM.m11() * y + HM.m21() * z + HM.m31();
        float oz = HM.m02() * x + HM.m12() * y + HM.m22() * z + HM.m32();
        float ex = HN.m00() * nx + HN.m10() * ny + HN.m20() * nz;
        float ey = HN.m01() * nx + HN.m11() * ny + HN.m21() * nz;
        float ez = HN.m02() * nx + HN.m12() * ny + HN.m22() * nz;
        // The small term keeps a zero normal from dividing by zero.
        float l = (float) (1.0 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
        o.m_5954_(ox, oy, oz, r, g, b, a, u, v, overlay, light, ex * l, ey * l, ez * l);
    }

    /** The face, pushed {@code off} out: the rounded front, or a flat card. */
    static void quad(VertexConsumer o, float off, float r, float g, float b, float a, int light, int overlay, float ny) {
        if (rounded()) {
            front(o, off, r, g, b, a, light, overlay, ny);
            return;
        }
        float z = -4.0F - off;
        vtx(o, -4, -8, z, r, g, b, a, 0, 0, overlay, light, 0, ny, -1);
        vtx(o, 4, -8, z, r, g, b, a, 1, 0, overlay, light, 0, ny, -1);
        vtx(o, 4, 0, z, r, g, b, a, 1, 1, overlay, light, 0, ny, -1);
        vtx(o, -4, 0, z, r, g, b, a, 0, 1, overlay, light, 0, ny, -1);
    }

    // ---- draw ------------------------------------------------------------

    /**
     * One layer at threshold {@code d}: a carve pass that keeps texels whose
     * alpha exceeds the threshold, then a tinted fill over them.
     */
    static boolean layer(MultiBufferSource buffers, ResourceLocation tex, float d, int i, float r, float g, float b,
                         int light, int overlay, boolean up) {
        if (d < 0) return false;
        // The carve pass keeps a texel only where its alpha exceeds this threshold. alpha(d) uses
        // the same ramp that baked the texture alphas, so the layer covers exactly the region
        // texels nearer the boundary than d. Once d reaches dMax, the 0.09 floor sits just under
        // the roughly 0.1 alpha at dMax, so every region texel passes. Texels outside the region
        // have alpha 0 and never pass.
        float thr = d >= dMax ? 0.09F : Math.max(0.09F, alpha(d));
        float off = FACE_Z + i * LAYER_DZ;
        float ny = up ? -0.5F : 0;
        // The fill draws the same quads at the same offset. Its colour lands only on the texels
        // the carve pass kept.
        quad(buffers.m_6299_(Types.carve(tex)), off, 1, 1, 1, thr, light, overlay, ny);
        quad(buffers.m_6299_(Types.fill(tex)), off, r, g, b, 1, light, overlay, ny);
        return true;
    }

    /** All face layers for the current thresholds; returns how many were drawn. */
    static int layers(MultiBufferSource buffers, int light, int overlay, int lightChrome, int lightLiquid) {
        if (!ready || dc < 0) return 0;
        int n = 0;
        if (!isSealed()) {
            // The three edge bands run 0, 0.05 and 0.12 ahead of the chrome, which trails dc by
            // 0.2. Tints darken from the leading band inwards.
            n += layer(buffers, T_EDGE, dc, 0, 0.86F, 0.9F, 0.97F, lightChrome, overlay, true) ? 1 : 0;
            n += layer(buffers, T_EDGE, dc - 0.05F, 1, 0.62F, 0.64F, 0.69F, lightChrome, overlay, true) ? 1 : 0;
            n += layer(buffers, T_EDGE, dc - 0.12F, 2, 0.44F, 0.46F, 0.51F, lightChrome, overlay, true) ? 1 : 0;
            n += layer(buffers, T_CHROME, dc - 0.2F, 3, 1, 1, 1, lightChrome, overlay, true) ? 1 : 0;
            n += layer(buffers, T_LIQUID, dl, 4, 1, 1, 1, lightLiquid, overlay, false) ? 1 : 0;
            // Capping these by df plus a width keeps the highlight and the liquid edge just ahead
            // of the finished face rather than the whole coat.
            n += layer(buffers, T_HILITE, Math.min(dl, df + HILITE_W), 5, 1, 1, 1, lightLiquid, overlay, false) ? 1 : 0;
            n += layer(buffers, T_LIQUID_EDGE, Math.min(dl, df + DARK_W), 6, 0.74F, 0.74F, 0.74F, lightLiquid,
                    overlay, false) ? 1 : 0;
        }
        // The finished face is drawn whether or not the face is sealed. When sealed, it is the
        // only layer.
        n += layer(buffers, T_FINAL, df, FINAL_PLANE, 1, 1, 1, light, overlay, false) ? 1 : 0;
        layerFrames++;
        return n;
    }

    static final class Types extends RenderType {
        private static final Map<ResourceLocation, RenderType> CARVE = new HashMap<>();
        private static final Map<ResourceLocation, RenderType> FILL = new HashMap<>();

        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                      boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        /** Depth-only pass over texels above the vertex alpha; writes no colour. */
        static RenderType carve(ResourceLocation texture) {
            // One RenderType is kept per texture and reused on every later call.
            return CARVE.computeIfAbsent(texture, t -> m_173215_("brivilia_nano_face_carve",
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173072_)
                            .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110116_)
                            .m_110691_(false)));
        }

        /** Translucent colour pass over the carved depth. */
        static RenderType fill(ResourceLocation texture) {
            return FILL.computeIfAbsent(texture, t -> m_173215_("brivilia_nano_face_fill",
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173114_)
                            .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                            .m_110685_(f_110134_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110663_(f_110112_)
                            .m_110691_(true)));
        }
    }

    /**
     * The faceplate quads growing out of the shell as {@link #df} advances.
     *
     * @param eye glow strength, used only when {@code glow} is set
     */
    static int slab(VertexConsumer o, boolean glow, float eye, int light, int overlay) {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        if (slabStart < 0 || segs == null || df < 0) return 0;
        Mk85Mesh43.Seg s = segs[0];
        float k = glow ? Math.min(1, eye) : 1;
        if (k <= 0) return 0;

        // Rounded only when every vertex has a foot point on the shell.
        boolean round = rounded() && footP.length == s.vertexCount * 3;
        int drawn = 0;
        int count = glow ? s.glow.length : slabCount;
        for (int i = 0; i < count; i++) {
            int qi = glow ? s.glow[i] : slabStart + i;
            if (!isSlab(qi)) continue;
            // A quad starts growing once df is above its distance minus 0.05. The smooth()
            // argument reaches 1 at its distance plus 0.30.
            float grow = NanoRender43.smooth((df - slabD[qi - slabStart] + 0.05F) / 0.35F);
            if (grow <= 0) continue;
            for (int j = 0; j < 4; j++) {
                int id = s.q[qi * 4 + j];
                int ov = id * 10;
                float x = s.v[ov], y = s.v[ov + 1], z = s.v[ov + 2];
                // Each vertex grows out from its foot on the shell. With grow = 0.5 it sits
                // halfway between the foot and its mesh position.
                if (round) {
                    // grow out of the vertex's foot point on the shell
                    float fx = footP[id * 3], fy = footP[id * 3 + 1], fz = footP[id * 3 + 2];
                    x = fx + (x - fx) * grow;
                    y = fy + (y - fy) * grow;
                    z = fz + (z - fz) * grow;
                } else {
                    // grow out of the flat front plane
                    z = -4.0F + (z + 4.0F) * grow;
                }
                vtx(o, x, y, z, k, k, k, 1, s.v[ov + 6], s.v[ov + 7],
                        glow ? OverlayTexture.f_118083_ : overlay, light,
                        s.v[ov + 3], s.v[ov + 4], s.v[ov + 5]);
            }
            drawn++;
        }
        return drawn;
    }

    /** Fullbright eye glow over the face, faded by {@code eye}. */
    static void eyes(MultiBufferSource buffers, float eye) {
        if (!ready || eye <= 0) return;
        VertexConsumer o = buffers.m_6299_(Mk85Render43.Types.glow(T_EYES));
        float k = Math.min(1, eye);
        int fb = 0xF000F0; // fullbright
        // 0.008 is the finished face's offset (FACE_Z + 7 * LAYER_DZ), so the glow sits on that
        // plane. The flat card uses -4.008 for the same reason.
        if (rounded()) { front(o, 0.008F, k, k, k, 1, fb, OverlayTexture.f_118083_, 0); return; }
        float z = -4.008F;
        vtx(o, -4, -8, z, k, k, k, 1, 0, 0, OverlayTexture.f_118083_, fb, 0, 0, -1);
        vtx(o, 4, -8, z, k, k, k, 1, 1, 0, OverlayTexture.f_118083_, fb, 0, 0, -1);
        vtx(o, 4, 0, z, k, k, k, 1, 1, 1, OverlayTexture.f_118083_, fb, 0, 0, -1);
        vtx(o, -4, 0, z, k, k, k, 1, 0, 1, OverlayTexture.f_118083_, fb, 0, 0, -1);
    }

    // ---- box -------------------------------------------------------------

    /** Corner indices of each box face. */
    static final int[][] LISTS = {
            {4, 3, 7, 0}, {1, 2, 6, 5}, {7, 3, 6, 2},
            {0, 7, 2, 1}, {4, 0, 1, 5}, {3, 4, 5, 6},
    };
    static final float[][] NORMALS = {
            {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1},
    };
    static final int FRONT = 3;

    static final float INSIDE = 0.05F;

    /**
     * The 8x8x8 head box with box-UV at {@code (u, v)}, inflated by
     * {@code infl}. {@code mode} 0 draws all faces, 1 all but the front,
     * 2 only the front with 0..1 UVs.
     */
    static void box(VertexConsumer o, int mode, float infl, float u, float v, float r, float g, float b, float a, int light, int overlay) {
        float x = -4 - infl, y = -8 - infl, z = -4 - infl;
        float X = 4 + infl, Y = 0 + infl, Z = 4 + infl;
        float[][] V = {
                {X, y, z}, {X, Y, z}, {x, Y, z}, {x, y, Z},
                {X, y, Z}, {X, Y, Z}, {x, Y, Z}, {x, y, z},
        };
        float d = 8, w = 8, h = 8;
        // Box-UV layout with 8-pixel sides. Face FRONT takes (u + 8, v + 8) to (u + 16, v + 16),
        // which is the square front() samples.
        float col0 = u, col1 = u + d, col2 = u + d + w, col3 = u + d + w + w;
        float col4 = u + d + w + d, col5 = u + d + w + d + w;
        float row0 = v, row1 = v + d, row2 = v + d + h;
        float[][] uvs = {
                {col1, row0, col2, row1}, {col2, row1, col3, row0}, {col0, row1, col1, row2},
                {col1, row1, col2, row2}, {col2, row1, col4, row2}, {col4, row1, col5, row2},
        };
        for (int k = 0; k < 6; k++) {
            if (mode == 1 && k == FRONT) continue;
            if (mode == 2 && k != FRONT) continue;
            float u1 = uvs[k][0] / 64, v1 = uvs[k][1] / 64, u2 = uvs[k][2] / 64, v2 = uvs[k][3] / 64;
            // Front-only mode spans the whole texture, matching the face-local layer textures.
            if (mode == 2) { u1 = 0; v1 = 0; u2 = 1; v2 = 1; }
            float[][] uv = {{u2, v1}, {u1, v1}, {u1, v2}, {u2, v2}};
            for (int j = 0; j < 4; j++) {
                float[] p = V[LISTS[k][j]];
                vtx(o, p[0], p[1], p[2], r, g, b, a, uv[j][0], uv[j][1], overlay, light,
                        NORMALS[k][0], NORMALS[k][1], NORMALS[k][2]);
            }
        }
    }

    // ---- interior --------------------------------------------------------

    /** Dark wall behind the face, darkest at its centre. */
    static void interiorFront(VertexConsumer o, int light, int overlay) {
        if (rounded()) {
            for (int j = 0; j < FG; j++) {
                for (int i = 0; i < FG; i++) {
                    innerV(o, i, j, light, overlay);
                    innerV(o, i, j + 1, light, overlay);
                    innerV(o, i + 1, j + 1, light, overlay);
                    innerV(o, i + 1, j, light, overlay);
                }
            }
            return;
        }
        // Flat fallback: four quads fanning from the centre.
        float s = 3.98F;
        float z = -3.65F;
        float y0 = -7.98F, y1 = -0.02F;
        float ym = -4.0F;
        float[][] corner = {{-s, y0}, {0, y0}, {s, y0}, {s, ym}, {s, y1}, {0, y1}, {-s, y1}, {-s, ym}};
        for (int q = 0; q < 4; q++) {
            // The modulo wraps the last quad back to corner 0. Each quad joins two rim points and
            // a midpoint with the centre, which is darker (0.06) than the rim (0.17).
            float[] a = corner[q * 2], b = corner[q * 2 + 1], c = corner[(q * 2 + 2) % 8];
            interiorV(o, a[0], a[1], z, 0.17F, light, overlay);
            interiorV(o, 0, ym, z, 0.06F, light, overlay);
            interiorV(o, c[0], c[1], z, 0.17F, light, overlay);
            interiorV(o, b[0], b[1], z, 0.17F, light, overlay);
        }
    }

    static void interiorV(VertexConsumer o, float x, float y, float z, float k, int light, int overlay) {
        vtx(o, x, y, z, k * 1.08F, k * 0.96F, k * 0.96F, 1, 0.5F, 0.5F, overlay, light, 0, 0, -1);
    }

    /** Front grid vertex pulled 0.35 px inside the shell, darker towards the centre. */
    static void innerV(VertexConsumer o, int i, int j, int light, int overlay) {
        int c = (j * (FG + 1) + i) * 3;
        float nx = fgN[c], ny = fgN[c + 1], nz = fgN[c + 2];
        float x = fgP[c] - nx * 0.35F, y = fgP[c + 1] - ny * 0.35F, z = fgP[c + 2] - nz * 0.35F;
        // Shading runs from 0.06 at the grid centre (i = j = 8, half of FG) to 0.17 at the rim. 8
        // must stay FG / 2.
        float k = 0.06F + 0.11F * Math.min(1F, Math.max(Math.abs(i - 8F), Math.abs(j - 8F)) / 8F);
        vtx(o, x, y, z, k * 1.08F, k * 0.96F, k * 0.96F, 1, 0.5F, 0.5F, overlay, light, nx, ny, nz);
    }

    /**
     * The head's inside walls, apart from the front: reversed shell quads
     * pulled slightly inwards, darker towards the front.
     */
    static void interior(VertexConsumer o, int light, int overlay) {
        if (rounded()) {
            Mk85Mesh43.Seg sh = shellSeg;
            for (int i = 0; i < hbCount; i++) {
                if (hbFront[i]) continue;
                // Vertices are taken in reverse order and the normals are negated, so the walls
                // face into the head.
                for (int j = 3; j >= 0; j--) {
                    int ov = sh.q[(hbStart + i) * 4 + j] * 10;
                    float nx = sh.v[ov + 3], ny = sh.v[ov + 4], nz = sh.v[ov + 5];
                    float x = sh.v[ov] - nx * 0.05F, y = sh.v[ov + 1] - ny * 0.05F, z = sh.v[ov + 2] - nz * 0.05F;
                    // k is 0.08 at z = 4 and 0.18 at z = -4.
                    float k = 0.08F + 0.1F * Mth.m_14036_((4.0F - z) / 8.0F, 0.0F, 1.0F);
                    vtx(o, x, y, z, k * 1.08F, k * 0.96F, k * 0.96F, 1, 0.5F, 0.5F, overlay, light, -nx, -ny, -nz);
                }
            }
            return;
        }
        // Flat fallback: back, top, bottom and side walls of a slightly smaller box.
        float s = 3.98F;
        float[][][] faces = {
                {{-s, -4 - s, s}, {s, -4 - s, s}, {s, -4 + s, s}, {-s, -4 + s, s}},
                {{-s, -4 - s, -s}, {s, -4 - s, -s}, {s, -4 - s, s}, {-s, -4 - s, s}},
                {{-s, -4 + s, -s}, {s, -4 + s, -s}, {s, -4 + s, s}, {-s, -4 + s, s}},
                {{-s, -4 - s, -s}, {-s, -4 - s, s}, {-s, -4 + s, s}, {-s, -4 + s, -s}},
                {{s, -4 - s, -s}, {s, -4 - s, s}, {s, -4 + s, s}, {s, -4 + s, -s}},
        };
        float[][] inward = {{0, 0, -1}, {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}};
        for (int f = 0; f < faces.length; f++) {
            float[][] q = faces[f];
            float ax = q[1][0] - q[0][0], ay = q[1][1] - q[0][1], az = q[1][2] - q[0][2];
            float bx = q[2][0] - q[0][0], by = q[2][1] - q[0][1], bz = q[2][2] - q[0][2];
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            // wind every wall to face into the head
            boolean flip = nx * inward[f][0] + ny * inward[f][1] + nz * inward[f][2] < 0;
            for (int j = 0; j < 4; j++) {
                float[] p = q[flip ? 3 - j : j];
                float k = 0.08F + 0.1F * Mth.m_14036_((s - p[2]) / (2 * s), 0.0F, 1.0F);
                vtx(o, p[0], p[1], p[2], k * 1.08F, k * 0.96F, k * 0.96F, 1, 0.5F, 0.5F, overlay, light,
                        inward[f][0], inward[f][1], inward[f][2]);
            }
        }
    }
}
