/*
 * Loads the booster's mesh levels (a raw level plus three coarser ones), a glow mesh, a heat-disc
 * mesh and three PBR maps on each client resource reload, and uploads the mesh levels into static
 * vertex and index buffers. Each frame draw() takes one of three paths: one GPU batch when the
 * booster is built; a GPU forming pass with CPU-side face counts while it fuses or dissolves; or a
 * CPU vertex path when neither GPU path draws. Glints and tendril roots gathered into shared
 * scratch buffers during that pass are then turned into stars and chrome strands. A glow shell, a
 * heat disc and bloom quads follow, each tried as a GPU shell first with a CPU loop behind it. All
 * state is static; draw() does not check that meshes are loaded, so it relies on ready() having
 * returned true.
 */
package dev.brivilia.ironman43.flight.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.ironman43.client.GlowGpu43;
import dev.brivilia.ironman43.client.GpuWarm43;
import dev.brivilia.ironman43.client.MeshZ43;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL11.GL_BYTE;
import static org.lwjgl.opengl.GL11.GL_SHORT;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_INT;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_SHORT;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;

// The mesh-based booster: loads the booster meshes and PBR maps, draws them from
// static GPU buffers when it can and from CPU vertices otherwise, and adds the
// forming effects, the glow shell, the heat disc and the bloom.
public final class BoosterPbr43 {

    private BoosterPbr43() {}

    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    static final float TOP = 6.6f;    // mesh height where the build ramp starts
    static final float R_DISC = 4.8f; // disc radius for the disc's planar UV
    /**
     * Fit names. FACES is indexed in parallel, and fitIndex() maps `fit` into this range.
     */
    static final String[] FITS = { "uniform" };
    static final float[]  FACES = { 29.426f }; // face height per fit
    /**
     * Written from outside; fitIndex() clamps it, so any out-of-range value falls back to the
     * first or last fit.
     */
    public static volatile int fit = 0;
    /**
     * With one entry in FITS, every value of `fit` clamps to 0.
     */
    static int fitIndex() { return Mth.m_14045_(fit, 0, FITS.length - 1); }
    static float face() { return FACES[fitIndex()]; }

    /**
     * The order is relied on by bind(): index 0 goes to sampler 0, index 1 to sampler 3 and index
     * 2 to sampler 4.
     */
    static final ResourceLocation[] TEX = {
        tex("albedo"), tex("normal"), tex("mrao"),
    };
    static final int LEVELS = 4;           // raw mesh plus three LODs
    /**
     * The coarsest level. ready() needs some CPU-side mesh reachable from it, and the CPU forming
     * path always draws it.
     */
    static final int CPU_LEVEL = 3;
    static ResourceLocation tex(String what) {
        return new ResourceLocation("brivilia", "textures/entity/ironman43f/boosterpbr_" + what + ".png");
    }
    /**
     * Level 0 maps to "raw" and levels 1 to 3 map to "lod0" to "lod2". For example, fit 0 at level
     * 3 gives ironman43f/boosterpbr_uniform_lod2.bin.
     */
    static ResourceLocation meshAt(int f, int level) {
        return part(f, level == 0 ? "raw" : "lod" + (level - 1));
    }
    static ResourceLocation part(int f, String what) {
        return new ResourceLocation("brivilia", "ironman43f/boosterpbr_" + FITS[f] + "_" + what + ".bin");
    }
    static final ResourceLocation GLOW_TEX = tex("glow");
    static final ResourceLocation BLOOM = new ResourceLocation("brivilia", "textures/entity/ironman/mk85_bloom.png");

    // eye glow: a rest level plus a heat-scaled boost
    static final float EYE_REST = 0.55f, EYE_FIRE = 0.75f;
    /**
     * Glow shell colour is GLOW_K times the eye power. At full heat eye is 0.55 + 0.75 = 1.3,
     * which gives c = 0.65.
     */
    static final float GLOW_K = 0.5f;
    static final float GLOW_OUT = 0.07f;   // glow shell offset along the normal
    /**
     * Base bloom radius in mesh pixels, multiplied by bloom()'s size argument.
     */
    static final float BLOOM_PX = 1.6f;

    // forming reveal band widths (fuse / dissolve) and the strand shape
    static final float W_FORM = 0.9f, W_MELT = 0.75f;
    /**
     * Strand length range in mesh units. Each root's hash picks a point in it before the growth
     * factor scales it.
     */
    static final float STRAND_MIN = 3.5f, STRAND_MAX = 7.5f;
    static final float STRAND_W = 0.26f;   // ribbon base half-width
    /**
     * Each ribbon has STRAND_SEG + 1 points and STRAND_SEG quads.
     */
    static final int STRAND_SEG = 5;
    static final float STRAND_D = 0.45f;
    static final float STRAND_END = 0.5f;
    /**
     * Packed light with block and sky both at 15 under the decoding used in bloom(), so glow
     * vertices ignore world light.
     */
    static final int FULL_BRIGHT = 0xF000F0;

    /**
     * When false, ready() returns false, reloads skip preload(), and warm() reports nothing to do.
     */
    public static volatile boolean enabled = true;

    // debug stats
    public static long frames, gpuDraws, cpuDraws, gpuBuilds;
    public static int lastTris, lastLod = -1, lastGlints, lastStrands, lastDisc, lastLights, lastFit = -1;
    public static double lastMs, preloadMs, lastFace;
    public static long gpuBytes;
    public static boolean lastGpu;
    public static String lastError = "";

    /**
     * Floats per vertex: 0-2 position, 3-5 normal, 6-8 tangent, 9 tangent sign, 10-11 uv.
     */
    static final int STRIDE = 12;

    /**
     * After a GPU upload, levels 0 and 1 drop v and t but keep nv. mesh() and formHelpers() treat
     * a null v as "no CPU data".
     */
    static final class Mesh {
        float[] v;      // position, normal, tangent + sign, uv
        int[] t;
        int nv;         // v.length / STRIDE
    }

    static final Mesh[][] MESH = new Mesh[FITS.length][LEVELS];   // raw + lod0..2 per fit
    static final Mesh[]   GLOW_MESH = new Mesh[FITS.length];
    static final Mesh[]   DISC_MESH = new Mesh[FITS.length];
    /**
     * `tried` is set at the start of preload(), so a failed load is not retried from ready() on
     * every frame; only the reload listener runs it again. `texturesLoaded` stays true once any
     * load has succeeded.
     */
    static boolean tried, texturesLoaded;

    static int texSkip = -1; // mip levels skipped; -1 = not loaded yet

    /**
     * The first call loads everything. Each later call compares the mip skip of the loaded maps
     * with the current quality, so a quality change reloads the maps. The result needs the maps,
     * some level with CPU vertices, and the shader program.
     */
    public static boolean ready() {
        if (!enabled) return false;
        if (!tried) preload();
        // quality can change at runtime: re-load the maps with the matching mip skip
        if (texturesLoaded && texSkip != lod()) loadTextures();
        return texturesLoaded && mesh(fitIndex(), CPU_LEVEL) != null && program() != null;
    }

    /**
     * Order matters. Old GPU buffers and shells are freed first, and SHELL_TRIED is cleared so
     * shells rebuild lazily. Meshes load before the uploads that read them. formHelpers() runs
     * last because it reads level 3 vertices, which are never dropped after an upload.
     */
    static void preload() {
        tried = true;
        freeGpu();
        for (int i = 0; i < GLOW_SHELLS.length; i++) {
            if (GLOW_SHELLS[i] != null) { GLOW_SHELLS[i].close(); GLOW_SHELLS[i] = null; }
            if (DISC_SHELLS[i] != null) { DISC_SHELLS[i].close(); DISC_SHELLS[i] = null; }
        }
        java.util.Arrays.fill(SHELL_TRIED, false);
        long t0 = System.nanoTime();
        ResourceManager rm = Minecraft.m_91087_().m_91098_();
        for (int f = 0; f < FITS.length; f++) {
            for (int l = 0; l < LEVELS; l++) {
                ResourceLocation r = meshAt(f, l);
                // A level whose resource is absent is left null without logging. A present but
                // unreadable one is logged by loadMesh().
                MESH[f][l] = rm.m_213713_(r).isPresent() ? loadMesh(r) : null;
            }
            // The glow and disc meshes load without the presence check, so a missing file is
            // logged and leaves the slot null.
            GLOW_MESH[f] = loadMesh(part(f, "glow"));
            DISC_MESH[f] = loadMesh(part(f, "disc"));
        }
        loadTextures();
        // Cleared before the uploads. Any upload failure sets it again, and drawGpu() then returns
        // 0 until the next preload.
        gpuFailed = false; // a fresh set gets a fresh chance
        for (int f = 0; f < FITS.length; f++) {
            for (int l = 0; l < LEVELS; l++) {
                Mesh me = MESH[f][l];
                if (me == null || me.v == null) continue;
                // The face height is passed so each vertex's build height can be baked into the
                // buffer.
                GPU[f][l] = upload(me, FACES[f]);
                // the two finest levels only live on the GPU once uploaded
                if (l < 2 && GPU[f][l] != null) { me.v = null; me.t = null; }
            }
            // Needs MESH[f][3].v, which survives because only levels 0 and 1 drop their vertices.
            formHelpers(f);
        }
        preloadMs = (System.nanoTime() - t0) / 1e6;
    }

    // Reloads the booster with every client resource reload.
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class BoosterPbrSetup43 {
        private BoosterPbrSetup43() {}
        @SubscribeEvent
        public static void boosterPbrReload43(RegisterClientReloadListenersEvent e) {
            // Runs preload() on every reload. Any throwable is stored in lastError and logged
            // instead of escaping into the reload.
            e.registerReloadListener((ResourceManagerReloadListener) rm -> {
                try {
                    if (enabled) preload();
                } catch (Throwable t) {
                    lastError = "preload: " + t;
                    LOG.error("Superman Rise: the Meshy booster did not load (the code booster stays)", t);
                }
            });
        }
    }

    /**
     * Searches coarser levels first (level up to 3), then finer ones downward, and returns the
     * first level that still has CPU vertices. For example, a request for level 1 when levels 0
     * and 1 live only on the GPU returns level 2.
     */
    static Mesh mesh(int f, int level) {
        for (int l = level; l < LEVELS; l++) if (MESH[f][l] != null && MESH[f][l].v != null) return MESH[f][l];
        for (int l = level - 1; l >= 0; l--) if (MESH[f][l] != null && MESH[f][l].v != null) return MESH[f][l];
        return null;
    }
    /**
     * Matches by identity and returns 0 for null or a mesh that is not in the table.
     */
    static int levelOf(int f, Mesh m) {
        for (int l = 0; l < LEVELS; l++) if (MESH[f][l] == m) return l;
        return 0;
    }

    // mesh level from the optional config's quality: HIGH 1, LOW 2, otherwise 0
    static Method qualityM;
    static boolean qualityLooked;
    /**
     * The reflective lookup happens once. If the config class or method is missing, the catch
     * clears qualityM and it stays null, because qualityLooked is never reset. Each later call
     * then returns 0 without retrying. The method is invoked on every call, so a changing quality
     * is seen at once.
     */
    static int lod() {
        try {
            if (!qualityLooked) {
                qualityLooked = true;
                qualityM = Class.forName("dev.brivilia.ironman43.client.Mk85Config43").getMethod("quality");
            }
            if (qualityM == null) return 0;
            String q = String.valueOf(qualityM.invoke(null));
            return "LOW".equals(q) ? 2 : "HIGH".equals(q) ? 1 : 0;
        } catch (Throwable t) {
            qualityM = null;
            return 0;
        }
    }

    /**
     * Stream layout after MeshZ43.open, read as big-endian: a magic int, version 1, vertex count
     * n, n*STRIDE floats, triangle count t, then 3t int indices. A wrong magic or version, a short
     * stream or a negative count throws. The catch turns every failure into null after logging.
     */
    static Mesh loadMesh(ResourceLocation r) {
        try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(r);
                DataInputStream in = new DataInputStream(new BufferedInputStream(MeshZ43.open(raw)))) {
            if (in.readInt() != 0x574E4731) throw new IOException("not a booster mesh");
            int version = in.readInt();
            if (version != 1) throw new IOException("mesh version " + version);
            int n = in.readInt();
            float[] v = new float[n * STRIDE];
            for (int i = 0; i < v.length; i++) v[i] = in.readFloat();
            int t = in.readInt();
            int[] ix = new int[t * 3];
            for (int k = 0; k < ix.length; k++) ix[k] = in.readInt();
            Mesh m = new Mesh();
            m.v = v; m.t = ix; m.nv = n;
            LOG.info("Superman Rise: the Meshy booster {}: {} vertices, {} triangles", r.m_135815_(), n, t);
            return m;
        } catch (Throwable e) {
            lastError = "mesh: " + e;
            LOG.error("Superman Rise: cannot load the Meshy booster {} (the code booster stays)", r, e);
            return null;
        }
    }

    /**
     * Each map becomes a MipTexture with the current mip skip and is registered under its
     * location, replacing the previous one. `ok` is checked after registration. On failure neither
     * texturesLoaded nor texSkip changes, so if earlier maps are loaded, ready() calls this again
     * while texSkip differs from lod().
     */
    static void loadTextures() {
        int skip = lod();
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            for (ResourceLocation r : TEX) {
                WingPbr43.MipTexture t = new WingPbr43.MipTexture(r, skip);
                tm.m_118495_(r, t);
                if (!t.ok) throw new IOException("texture " + r + " did not load");
            }
            texturesLoaded = true;
            texSkip = skip;
        } catch (Throwable e) {
            lastError = "textures: " + e;
            LOG.error("Superman Rise: cannot load the Meshy booster's maps (the code booster stays)", e);
        }
    }

    /**
     * Runs as the texture state's setup in type(), so each apply of the render type binds the
     * three maps.
     */
    static void bind() {
        RenderSystem.setShaderTexture(0, TEX[0]); // albedo
        RenderSystem.setShaderTexture(3, TEX[1]); // normal
        RenderSystem.setShaderTexture(4, TEX[2]); // mrao
    }

    static ShaderInstance program() { return WingPbr43.program(); }

    static RenderType type;

    /**
     * Built lazily on first use and kept for the life of the class.
     */
    static RenderType type() {
        if (type == null) type = Types.make();
        return type;
    }

    static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean c, boolean a,
                Runnable su, Runnable cl) {
            super(n, f, m, s, c, a, su, cl);
        }

        /**
         * A triangle-mode render type with a 256 KiB buffer. The shader comes from program() and
         * the textures from bind(). The remaining shards are the library's preset states.
         */
        static RenderType make() {
            return m_173215_("brivilia_boosterpbr43", DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.TRIANGLES, 256 * 1024, true, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(BoosterPbr43::program))
                            .m_173290_(new RenderStateShard.EmptyTextureStateShard(
                                    BoosterPbr43::bind, () -> {}))
                            .m_110685_(RenderStateShard.f_110134_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110671_(RenderStateShard.f_110152_)
                            .m_110677_(RenderStateShard.f_110154_)
                            .m_110691_(false));
        }
    }

    /**
     * Shared scratch. Every transform overwrites V3, so callers copy its components out before the
     * next call. ID is passed to star() because glint and bloom positions are already in view
     * space.
     */
    static final Vector3f V3 = new Vector3f();
    static final Matrix4f ID = new Matrix4f();
    // forming glint sites + tendril roots, gathered this frame
    static float[] glintBuf = new float[0];
    static int glintN;
    /**
     * Eight floats per root: mesh-space position, normal, freshness and a per-root hash.
     */
    static float[] rootBuf = new float[0];
    static int rootN;

    /**
     * Stage 1 fuses and stage 3 dissolves; any other stage draws the built booster. k is the stage
     * progress. The push here is matched by the pop at the end, and every path in between draws
     * under the 1/16 scale.
     */
    static void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            int stage, float k, float heat, double time) {
        long t0 = System.nanoTime();
        pose.m_85836_();
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        boolean fuse = stage == 1, dissolve = stage == 3;
        boolean forming = fuse || dissolve;
        // The front runs past 1 by a band width, so the band can leave the top. A fuse at k = 0.5
        // gives front 0.5 * 1.9 = 0.95. The built value 9 lies above every normalised height.
        float front = fuse ? k * (1f + W_FORM) : dissolve ? k * (1f + W_MELT) : 9f;
        float hot = Mth.m_14036_(heat, 0, 1);
        // Eye glow is 0.55 cold and 1.3 at full heat.
        float eye = EYE_REST + EYE_FIRE * hot;

        int lod = lod();
        int f = fitIndex();
        float face = FACES[f];
        int tris = 0, band = 0, hardening = 0;
        boolean gpu = false;
        glintN = 0; rootN = 0;

        if (!forming) {
            // fully built: one static batch on the GPU
            tris = drawGpu(f, m, nm, lod, light, overlay, eye);
            // A zero count means no GPU buffer, no shader or a failed draw, and it sends the frame
            // to the CPU path below.
            gpu = tris > 0;
        } else if (FORM_MIN[f] != null && GPU[f][3] != null && !GlowGpu43.qaOldPaths) {
            // forming on the GPU: flush pending vertices first, then count the
            // revealed faces and gather the effect sites on the CPU
            if (buffers instanceof MultiBufferSource.BufferSource bs) bs.m_173043_();
            // The forming pass always uses level 3. A zero result leaves gpu false, so the CPU
            // path draws the frame instead.
            if (drawGpu(f, m, nm, 3, light, overlay, eye,
                    fuse ? 1 : 2, fuse ? k * (1f + W_FORM) : k * (1f + W_MELT)) > 0) {
                gpu = true;
                formGpuDraws++;
                lastLod = 3;
                // The sorted per-triangle heights give the same drawn, film and hardening counts
                // that drawCpu would tally for level 3.
                int[] c = formCounts(f, fuse, front);
                tris = c[0];
                band = c[1];
                hardening = c[2];
                formSites(f, m, nm, fuse, front, time);
            }
        }
        if (!gpu) {
            // CPU fallback
            int[] res = drawCpu(buffers, m, nm, f, face, forming ? 3 : Math.max(2, lod),
                    light, overlay, fuse, dissolve, front, time, eye);
            tris = res[0];
            band = res[1];
            hardening = res[2];
            cpuDraws++;
        }
        int strandN = 0;
        // Roots and glints were gathered either by formSites() or by drawCpu(), whichever path
        // drew this frame.
        if (forming) {
            // strands and glints of the forming effect
            IronBooster43.Shade sh = new IronBooster43.Shade(m, nm, light, time);
            VertexConsumer vc = buffers.m_6299_(IronThrustLayer43.Types.chrome(IronBooster43.WHITE));
            strandN = strands(vc, sh, face, dissolve);
            if (glintN > 0) {
                vc = buffers.m_6299_(IronThrustLayer43.Types.glow(IronBooster43.GLINT_T));
                float[] g = IronBooster43.GLINT;
                // Glint positions are already in view space, which is why ID is used as the
                // matrix.
                for (int i = 0; i < glintN; i++) {
                    int o = i * 5;
                    float tw = glintBuf[o + 3], hs = glintBuf[o + 4];
                    IronBooster43.star(vc, ID, glintBuf[o], glintBuf[o + 1], glintBuf[o + 2],
                            hs, hs, g[0] * tw, g[1] * tw, g[2] * tw);
                }
            }
            IronBooster43.formingFrames++;
            IronBooster43.filmFaces += band;
            IronBooster43.streakFaces += hardening;
            IronBooster43.glints += glintN;
        }

        // glow shell, bloom and heat disc: always when built, near the end of a
        // fuse and near the start of a dissolve
        boolean lit = !forming
                || (fuse && front >= 1f + W_FORM - 0.225f)
                || (dissolve && front < 0.15f);
        int lights = 0;
        int disc = 0;
        if (lit) {
            float power = Math.min(1.5f, eye);
            if (GLOW_MESH[f] != null) {
                // GPU shell first, CPU glowShell as the fallback
                float c = GLOW_K * power;
                // The CPU glowShell runs only when the GPU shell is missing or its draw fails.
                // Below c = 0.01 neither is drawn.
                if (c > 0.01f && !shellDraw(buffers, IronThrustLayer43.Types.glow(GLOW_TEX), m,
                        shellOf(GLOW_SHELLS, f, GLOW_MESH[f], GLOW_OUT, false),
                        Math.min(1f, c), Math.min(1f, c), Math.min(1f, c))) {
                    glowShell(buffers.m_6299_(IronThrustLayer43.Types.glow(GLOW_TEX)), m, GLOW_MESH[f], c);
                }
            }
            VertexConsumer vc = buffers.m_6299_(IronThrustLayer43.Types.glow(BLOOM));
            lights += bloom(vc, m, face, light, power, 1f);
            if (hot > 0.01f && DISC_MESH[f] != null) {
                // same flicker and colour ramp as discHeat
                float fl = 0.88f + 0.12f * IronThrustFx43.flicker(time * 1.9, 73);
                float h = hot * fl;
                float hr = Math.min(1f, 0.55f * h + 0.45f * h * h);
                float hg = Math.min(1f, 0.62f * h + 0.33f * h * h);
                float hb = Math.min(1f, 0.8f * h + 0.15f * h * h);
                if (shellDraw(buffers, IronThrustFx43.Types.add(IronThrustFx43.T_GLOW), m,
                        shellOf(DISC_SHELLS, f, DISC_MESH[f], 0.05f, true), hr, hg, hb)) {
                    // The GPU shell holds the whole disc mesh, so the count is its triangle count.
                    disc = DISC_MESH[f].t.length / 3;
                } else {
                    disc = discHeat(buffers.m_6299_(IronThrustFx43.Types.add(IronThrustFx43.T_GLOW)),
                            m, DISC_MESH[f], hot, time);
                }
                // A second, wider bloom (size 2.2) scaled by heat instead of eye power.
                lights += bloom(buffers.m_6299_(IronThrustLayer43.Types.glow(BLOOM)), m, face, light, hot, 2.2f);
            }
        }

        IronBooster43.lastQuads = tris;
        IronBooster43.lastStage = fuse ? "fuse" : dissolve ? "dissolve" : "on";
        IronBooster43.lastNano = forming
                ? "meshy film " + band + " streaks " + hardening + " strands " + strandN
                        + " glints " + glintN : "";
        IronBooster43.frames++;

        frames++;
        lastGpu = gpu;
        lastTris = tris;
        lastGlints = glintN;
        lastStrands = strandN;
        lastDisc = disc;
        lastLights = lights;
        lastFit = f;
        lastFace = face;
        // Time spent in this call, from before the push to before the pop.
        lastMs = (System.nanoTime() - t0) / 1e6;
        pose.m_85849_();
    }

    /**
     * Quantises eye glow in steps of 1/31, clamped to 0..63. Eye 1.3 gives 40. The GPU path
     * divides by 31 again; the CPU path adds 128 for the tangent sign, which 63 stays below.
     */
    static int eyeCode(float eye) { return Math.max(0, Math.min(63, Math.round(eye * 31f))); }

    // Pre-draws the static and the forming GPU path once through GpuWarm43.
    public static boolean warm() {
        if (!enabled || gpuFailed) return true;
        if (!texturesLoaded || gpuAt(0, lod()) == null) return false;
        Matrix4f m = new Matrix4f().scaling(0.0625f);
        Matrix3f nm = new Matrix3f();
        int lastLodWas = lastLod; // warm-up draws don't count as the last LOD
        boolean ok = GpuWarm43.run(() -> {
            drawGpu(0, m, nm, lod(), 0xF000F0, OverlayTexture.f_118083_, 1f);
            drawGpu(0, m, nm, 3, 0xF000F0, OverlayTexture.f_118083_, 1f, 1, 0.5f);
        });
        lastLod = lastLodWas;
        return ok;
    }

    /**
     * Eight slots per shell kind. SHELL_TRIED keeps glow shells at f and disc shells at f + 8.
     */
    static final GlowGpu43.Shell[] GLOW_SHELLS = new GlowGpu43.Shell[8];
    static final GlowGpu43.Shell[] DISC_SHELLS = new GlowGpu43.Shell[8];
    static final boolean[] SHELL_TRIED = new boolean[16];
    static final int VSIZE = 24; // bytes per GPU vertex

    // built once per fit on first use; null when the GPU shell isn't available
    static GlowGpu43.Shell shellOf(GlowGpu43.Shell[] shells, int f, Mesh g, float out, boolean discUv) {
        if (f < 0 || f >= shells.length || !GlowGpu43.ready()) return null;
        int slot = f + (shells == DISC_SHELLS ? 8 : 0);
        if (shells[f] == null && !SHELL_TRIED[slot]) {
            SHELL_TRIED[slot] = true;
            float[] v = g.v;
            int n = v.length / STRIDE;
            float[] xyz = new float[n * 3];
            float[] uv = new float[n * 2];
            float inv = 1f / (2f * R_DISC);
            for (int i = 0; i < n; i++) {
                int o = i * STRIDE;
                xyz[i * 3] = v[o] + v[o + 3] * out;
                xyz[i * 3 + 1] = v[o + 1] + v[o + 4] * out;
                xyz[i * 3 + 2] = v[o + 2] + v[o + 5] * out;
                uv[i * 2] = discUv ? 0.5f + v[o] * inv : v[o + 10];
                uv[i * 2 + 1] = discUv ? 0.5f + v[o + 2] * inv : v[o + 11];
            }
            shells[f] = GlowGpu43.build(xyz, uv, g.t);
        }
        return shells[f];
    }

    static boolean shellDraw(MultiBufferSource buffers, RenderType rt, Matrix4f m,
            GlowGpu43.Shell s, float r, float g, float b) {
        return s != null && GlowGpu43.draw(buffers, rt, s, m, r, g, b, 1f);
    }

    /**
     * Emits each triangle as four vertices, repeating the third corner, so each triangle fills one
     * four-vertex primitive. The grey level is c capped at 1, with full-bright light and an up
     * normal.
     */
    static void glowShell(VertexConsumer vc, Matrix4f m, Mesh g, float c) {
        if (c <= 0.01f) return;
        float[] v = g.v;
        int[] t = g.t;
        float k = Math.min(1f, c);
        for (int q = 0; q + 2 < t.length; q += 3) {
            for (int j = 0; j < 4; j++) {
                int o = t[q + Math.min(j, 2)] * STRIDE;
                m.transformPosition(v[o] + v[o + 3] * GLOW_OUT,
                        v[o + 1] + v[o + 4] * GLOW_OUT,
                        v[o + 2] + v[o + 5] * GLOW_OUT, V3);
                vc.m_5954_(V3.x, V3.y, V3.z, k, k, k, 1f, v[o + 10], v[o + 11],
                        OverlayTexture.f_118083_, FULL_BRIGHT, 0, 1f, 0);
            }
        }
    }

    // the heat disc with planar xz UVs; returns the triangles drawn
    static int discHeat(VertexConsumer vc, Matrix4f m, Mesh disc, float hot, double time) {
        float[] v = disc.v;
        int[] t = disc.t;
        float fl = 0.88f + 0.12f * IronThrustFx43.flicker(time * 1.9, 73);
        float h = hot * fl;
        float r = Math.min(1f, 0.55f * h + 0.45f * h * h);
        float g = Math.min(1f, 0.62f * h + 0.33f * h * h);
        float b = Math.min(1f, 0.8f * h + 0.15f * h * h);
        float inv = 1f / (2f * R_DISC);
        for (int q = 0; q + 2 < t.length; q += 3) {
            for (int j = 0; j < 4; j++) {
                int o = t[q + Math.min(j, 2)] * STRIDE;
                float x = v[o], y = v[o + 1], z = v[o + 2];
                m.transformPosition(x + v[o + 3] * 0.05f, y + v[o + 4] * 0.05f,
                        z + v[o + 5] * 0.05f, V3);
                vc.m_5954_(V3.x, V3.y, V3.z, r, g, b, 1f, 0.5f + x * inv, 0.5f + z * inv,
                        OverlayTexture.f_118083_, FULL_BRIGHT, 0, 1f, 0);
            }
        }
        return t.length / 3;
    }

    // a bloom quad just above the booster face, faded by facing and stronger in the dark
    static int bloom(VertexConsumer vc, Matrix4f m, float face, int light, float on, float size) {
        if (on <= 0.01f) return 0;
        Minecraft mc = Minecraft.m_91087_();
        int block = light >> 4 & 0xF, sky = light >> 20 & 0xF;
        float day = mc.f_91073_ != null
                ? Mth.m_14036_((mc.f_91073_.m_104805_(1f) - 0.2f) / 0.8f, 0, 1) : 1f;
        float dark = 1f - Math.max(block, sky * day) / 15f;
        float strength = (0.22f + 0.78f * dark) * on;
        m.transformPosition(0f, face + 0.15f, 0f, V3);
        float vx = V3.x, vy = V3.y, vz = V3.z;
        float dist = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
        if (dist < 1e-3f) return 0;
        float fx = m.m10(), fy = m.m11(), fz = m.m12(); // local +y in view space
        float fl = Mth.m_14116_(fx * fx + fy * fy + fz * fz) + 1e-6f;
        // Positive when the booster's up axis points at the camera. fk then ramps from 0 at facing
        // -0.45 to 1 at 0.15.
        float facing = -(fx * vx + fy * vy + fz * vz) / (dist * fl);
        float fk = Mth.m_14036_((facing + 0.45f) / 0.6f, 0, 1);
        if (fk <= 0f) return 0;
        float kk = (dist - Math.min(0.15f, 0.1f * dist)) / dist;
        // Length of the pose's local x axis times 16, which is 1 for a unit parent pose under the
        // 1/16 scale. With size 1 and kk 1 the radius is 0.1.
        float unit = Mth.m_14116_(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02()) * 16f;
        float rad = BLOOM_PX * size / 16f * unit * kk;
        float al = 0.55f * strength * fk;
        IronBooster43.star(vc, ID, vx * kk, vy * kk, vz * kk, rad, rad,
                Math.min(1f, 0.62f * al), Math.min(1f, 0.87f * al), Math.min(1f, al));
        return 1;
    }

    /**
     * GL handles, index count, the program the attributes were last bound for, and the per-axis
     * bounds centre and half-extent used to dequantise positions.
     */
    static final class Gpu {
        int vbo, ebo, vao, count;
        int vaoProg;
        final float[] mid = new float[3], half = new float[3];
    }

    static final Gpu[][] GPU = new Gpu[FITS.length][LEVELS];
    static boolean gpuFailed;

    static final org.joml.Matrix4f POSE = new org.joml.Matrix4f();
    static final org.joml.Matrix3f NM = new org.joml.Matrix3f();

    // 24-byte vertex: position quantised relative to the mesh bounds, build
    // height, uv, normal, tangent + sign.
    static Gpu upload(Mesh me, float face) {
        ByteBuffer a = null, ix = null;
        try {
            float[] v = me.v;
            int n = me.nv;
            Gpu g = new Gpu();
            for (int k = 0; k < 3; k++) {
                float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
                for (int i = 0; i < n; i++) {
                    lo = Math.min(lo, v[i * STRIDE + k]);
                    hi = Math.max(hi, v[i * STRIDE + k]);
                }
                g.mid[k] = 0.5f * (lo + hi);
                g.half[k] = Math.max(1e-4f, 0.5f * (hi - lo));
            }
            a = MemoryUtil.memAlloc(n * VSIZE);
            for (int i = 0; i < n; i++) {
                int o = i * STRIDE, at = i * VSIZE;
                a.putShort(at, WingPbr43.snorm16((v[o] - g.mid[0]) / g.half[0]));
                a.putShort(at + 2, WingPbr43.snorm16((v[o + 1] - g.mid[1]) / g.half[1]));
                a.putShort(at + 4, WingPbr43.snorm16((v[o + 2] - g.mid[2]) / g.half[2]));
                a.putShort(at + 6, WingPbr43.unorm16(
                        Mth.m_14036_((v[o + 1] - TOP) / (face - TOP), 0, 1))); // build height
                a.putShort(at + 8, WingPbr43.unorm16(v[o + 10]));
                a.putShort(at + 10, WingPbr43.unorm16(v[o + 11]));
                a.putShort(at + 12, WingPbr43.snorm16(v[o + 3]));
                a.putShort(at + 14, WingPbr43.snorm16(v[o + 4]));
                a.putShort(at + 16, WingPbr43.snorm16(v[o + 5]));
                a.putShort(at + 18, (short) 0);
                a.put(at + 20, WingPbr43.snorm8(v[o + 6]));
                a.put(at + 21, WingPbr43.snorm8(v[o + 7]));
                a.put(at + 22, WingPbr43.snorm8(v[o + 8]));
                a.put(at + 23, (byte) (v[o + 9] > 0 ? 127 : -127));
            }
            int[] t = me.t;
            ix = MemoryUtil.memAlloc(t.length * 4);
            for (int k = 0; k < t.length; k++) ix.putInt(k * 4, t[k]);
            BufferUploader.m_231208_();
            g.vbo = GlStateManager._glGenBuffers();
            g.ebo = GlStateManager._glGenBuffers();
            g.vao = GlStateManager._glGenVertexArrays();
            // The element buffer is bound while the VAO is bound so the VAO records it. The VAO is
            // unbound before the array buffer so that binding is not lost. Attribute pointers come
            // later, in vao().
            GlStateManager._glBindVertexArray(g.vao);
            GlStateManager._glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, g.ebo);
            GL15.glBufferData(GL_ELEMENT_ARRAY_BUFFER, ix, GL_STATIC_DRAW);
            GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, g.vbo);
            GL15.glBufferData(GL_ARRAY_BUFFER, a, GL_STATIC_DRAW);
            GlStateManager._glBindVertexArray(0);
            GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, 0);
            g.count = t.length;
            // The client-side buffers are freed in finally once glBufferData has taken the data,
            // on success and on failure alike.
            gpuBytes += a.capacity() + ix.capacity();
            gpuBuilds++;
            return g;
        } catch (Throwable e) {
            gpuFailed = true;
            lastError = "gpu upload: " + e;
            LOG.error("Superman Rise: the Meshy booster's static buffers failed, the CPU draws it", e);
            return null;
        } finally {
            if (a != null) MemoryUtil.memFree(a);
            if (ix != null) MemoryUtil.memFree(ix);
        }
    }

    static void freeGpu() { for (Gpu[] gs : GPU) freeGpu(gs); gpuBytes = 0; }
    /**
     * GL errors during deletion are swallowed, so every slot is still cleared to null.
     */
    static void freeGpu(Gpu[] gs) {
        for (int l = 0; l < gs.length; l++) {
            Gpu g = gs[l];
            if (g == null) continue;
            try {
                BufferUploader.m_231208_();
                if (g.vao != 0) GL30.glDeleteVertexArrays(g.vao);
                for (int buf : new int[] { g.vbo, g.ebo })
                    if (buf != 0) GlStateManager._glDeleteBuffers(buf);
            } catch (Throwable ignored) {}
            gs[l] = null;
        }
    }

    // binds the vertex attributes once per shader program
    static void vao(Gpu g, int prog) {
        if (g.vaoProg == prog) return;
        GlStateManager._glBindVertexArray(g.vao);
        GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, g.vbo);
        WingPbr43.attrib(prog, "Position", 3, GL_SHORT, 0);
        WingPbr43.attrib(prog, "UV0", 2, GL_UNSIGNED_SHORT, 8);
        WingPbr43.attrib(prog, "Normal", 3, GL_SHORT, 12);
        WingPbr43.attrib(prog, "Tangent", 4, GL_BYTE, 20);
        WingPbr43.attrib(prog, "Build", 1, GL_UNSIGNED_SHORT, 6);
        GlStateManager._glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, g.ebo);
        GlStateManager._glBindVertexArray(0);
        g.vaoProg = prog;
    }

    /**
     * Like mesh() but only over levels 0 to 2, so the static batch never picks the forming level
     * 3. With lod 2 and level 2 missing, it returns level 1.
     */
    static Gpu gpuAt(int f, int level) {
        for (int l = level; l < 3; l++) if (GPU[f][l] != null) return GPU[f][l];
        for (int l = level - 1; l >= 0; l--) if (GPU[f][l] != null) return GPU[f][l];
        return null;
    }

    static int drawGpu(int f, Matrix4f m, Matrix3f nm, int level, int light, int overlay, float eye) {
        return drawGpu(f, m, nm, level, light, overlay, eye, 0, 0f);
    }

    // form: 0 the static batch, 1 fuse, 2 dissolve (both on the coarsest level)
    static int drawGpu(int f, Matrix4f m, Matrix3f nm, int level, int light, int overlay,
            float eye, int form, float front) {
        if (gpuFailed) return 0;
        try {
            ShaderInstance sh = WingPbr43.gpuProgram();
            Gpu g = form != 0 ? GPU[f][3] : gpuAt(f, level);
            if (sh == null || g == null) return 0;
            // Only levels 0 to 2 update lastLod here; draw() sets 3 itself for the forming pass.
            for (int l = 0; l < 3; l++) if (GPU[f][l] == g) lastLod = l;
            vao(g, sh.m_108943_());
            RenderType rt = type();
            rt.m_110185_(); // applies the render state

            for (int i = 0; i < 12; i++)
                sh.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
            if (sh.f_173308_ != null) sh.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
            if (sh.f_173309_ != null) sh.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
            if (sh.f_200956_ != null)
                sh.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
            if (sh.f_173312_ != null) sh.f_173312_.m_5941_(RenderSystem.getShaderColor());
            if (sh.f_173315_ != null) sh.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
            if (sh.f_173316_ != null) sh.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
            if (sh.f_173317_ != null) sh.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
            if (sh.f_202432_ != null)
                sh.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
            if (sh.f_173310_ != null) sh.f_173310_.m_5679_(RenderSystem.getTextureMatrix());
            if (sh.f_173319_ != null) sh.f_173319_.m_5985_(RenderSystem.getShaderGameTime());
            if (sh.f_173311_ != null) {
                Window win = Minecraft.m_91087_().m_91268_();
                sh.f_173311_.m_7971_(win.m_85441_(), win.m_85442_());
            }
            RenderSystem.setupShaderLights(sh);

            sh.m_173356_("Turn").m_7971_(1f, 0f);
            sh.m_173356_("Lift").m_5985_(0f);
            sh.m_173356_("Pivot").m_7971_(0f, 0f);
            sh.m_173356_("Cut").m_5985_(0f);
            sh.m_173356_("EyeGlow").m_5985_(eyeCode(eye) / 31f);
            sh.m_173356_("LightUV").m_7971_(light & 0xFFFF, light >>> 16 & 0xFFFF);
            sh.m_173356_("OverlayUV").m_7971_(overlay & 0xFFFF, overlay >>> 16 & 0xFFFF);
            if (form != 0) {
                // reveal as a linear function of the build height, matching formReveal
                sh.m_173356_("RevCfg").m_5805_(2f, 0f, 0f, 1f);
                // Rev = (x, y) gives a reveal of x + y*d, the unclamped formReveal. For a fuse,
                // 0.5 + 0.5(front - d)/0.9 gives y = -0.5/0.9. At front 0.95 this is about 1.028
                // at d = 0 and 0.472 at d = 1.
                sh.m_173356_("Rev").m_5805_(form == 1
                        ? 0.5f + 0.5f * front / W_FORM
                        : 1f - 0.5f * (front - 1f) / W_MELT,
                        form == 1 ? -0.5555556f : -0.6666667f, 0f, 1f);
                sh.m_173356_("FilmCap").m_5985_(1f);
            }
            BufferUploader.m_231208_(); // flush pending immediate-mode vertices

            // positions are stored relative to the bounds, so fold them into the pose
            POSE.set(m).translate(g.mid[0], g.mid[1], g.mid[2]).scale(g.half[0], g.half[1], g.half[2]);
            NM.set(nm);
            sh.m_173356_("PoseMat").m_5679_(POSE);
            sh.m_173356_("NormalMat").m_200759_(NM);
            sh.m_173363_();

            GlStateManager._glBindVertexArray(g.vao);
            GlStateManager._drawElements(GL_TRIANGLES, g.count, GL_UNSIGNED_INT, 0);
            GlStateManager._glBindVertexArray(0);

            if (form != 0) {
                // restore the static defaults for the next draw
                sh.m_173356_("RevCfg").m_5805_(0f, 0f, 0f, 1f);
                sh.m_173356_("FilmCap").m_5985_(1f);
            }
            sh.m_173362_();
            rt.m_110188_();
            gpuDraws++;
            // Triangles drawn, the indices divided by three.
            return g.count / 3;
        } catch (Throwable t) {
            gpuFailed = true;
            lastError = "gpu draw: " + t;
            LOG.error("Superman Rise: the Meshy booster's static buffers failed, the CPU draws it", t);
            return 0;
        }
    }

    // per-fit helpers for the GPU forming path: sorted per-triangle reveal
    // heights and the glint / tendril-root vertex sites
    static final float[][] FORM_MIN = new float[FITS.length][];
    static final float[][] FORM_MAX = new float[FITS.length][];
    static final int[][] GLINT_SITES = new int[FITS.length][];
    static final int[][] ROOT_SITES = new int[FITS.length][];
    public static long formGpuDraws;

    /**
     * Normalised height d runs 0 at TOP and 1 at the face. Glint sites and tendril roots are
     * picked once by fixed hashes, roots only below d = 0.45. Per-triangle min and max heights are
     * sorted separately; this loses which triangle is which, but formCounts needs only counts.
     */
    static void formHelpers(int f) {
        // Cleared first, so a missing level 3 leaves FORM_MIN null and draw() skips the GPU
        // forming branch.
        FORM_MIN[f] = null;
        FORM_MAX[f] = null;
        Mesh me = MESH[f][3];
        if (me == null || me.v == null || me.t == null) return;
        float[] v = me.v;
        float span = FACES[f] - TOP;
        int n = me.nv;
        float[] d = new float[n];
        int[] gs = new int[n], rs = new int[n];
        int ng = 0, nr = 0;
        for (int i = 0; i < n; i++) {
            d[i] = Mth.m_14036_((v[i * STRIDE + 1] - TOP) / span, 0, 1);
            if (IronFins43.hash(i, 191) < 0.035f) gs[ng++] = i;
            // tendril roots: low vertices, sparse by hash
            if (d[i] < 0.45f && IronFins43.hash(i, 195) < 0.02f) rs[nr++] = i;
        }
        int[] t = me.t;
        int nt = t.length / 3;
        float[] lo = new float[nt], hi = new float[nt];
        for (int k = 0; k < nt; k++) {
            float a = d[t[k * 3]], b = d[t[k * 3 + 1]], c = d[t[k * 3 + 2]];
            lo[k] = Math.min(a, Math.min(b, c));
            hi[k] = Math.max(a, Math.max(b, c));
        }
        java.util.Arrays.sort(lo); // sorted for the binary searches in formCounts
        java.util.Arrays.sort(hi);
        GLINT_SITES[f] = java.util.Arrays.copyOf(gs, ng);
        ROOT_SITES[f] = java.util.Arrays.copyOf(rs, nr);
        FORM_MAX[f] = hi;
        FORM_MIN[f] = lo; // set last: draw() checks FORM_MIN
    }

    // reveal of a vertex at normalised height d for the current front
    static float formReveal(boolean fuse, float front, float d) {
        return fuse
                ? 0.5f + 0.5f * Mth.m_14036_((front - d) / W_FORM, -1, 1)
                : 0.5f + 0.5f * Mth.m_14036_(
                        1f - (front - (1f - d)) / W_MELT, -1, 1);
    }

    // number of leading entries of the ascending array whose reveal is at
    // least x (the reveal falls as the height rises)
    static int revealAtLeast(float[] a, boolean fuse, float front, float x) {
        int lo = 0, hi = a.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (formReveal(fuse, front, a[mid]) >= x) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    // [drawn, film band, hardening]
    static int[] formCounts(int f, boolean fuse, float front) {
        int drawn = revealAtLeast(FORM_MIN[f], fuse, front, 0.5f);
        int set = revealAtLeast(FORM_MAX[f], fuse, front, 0.62f);
        int hard = revealAtLeast(FORM_MAX[f], fuse, front, 0.97f);
        return new int[] { drawn, drawn - set, set - hard };
    }

    // glints and tendril roots at the reveal front, for the GPU forming path
    static void formSites(int f, Matrix4f m, Matrix3f nm, boolean fuse, float front, double time) {
        Mesh me = MESH[f][3];
        float[] v = me.v;
        float span = FACES[f] - TOP;
        for (int i : GLINT_SITES[f]) {
            int o = i * STRIDE;
            float r = formReveal(fuse, front, Mth.m_14036_((v[o + 1] - TOP) / span, 0, 1));
            if (r < 0.5f || r >= 0.8f) continue;
            float tw = IronBooster43.blink(time, IronFins43.hash(i, 192), IronFins43.hash(i, 193));
            if (tw <= 0.02f) continue;
            m.transformPosition(v[o], v[o + 1], v[o + 2], V3);
            float x = V3.x, y = V3.y, z = V3.z;
            nm.transform(v[o + 3], v[o + 4], v[o + 5], V3);
            V3.normalize();
            glint(x + V3.x * 0.01f, y + V3.y * 0.01f, z + V3.z * 0.01f,
                    tw, 0.075f / 2f * (0.85f + 0.3f * IronFins43.hash(i, 194)));
        }
        for (int i : ROOT_SITES[f]) {
            int o = i * STRIDE;
            float r = formReveal(fuse, front, Mth.m_14036_((v[o + 1] - TOP) / span, 0, 1));
            if (r < 0.5f || r >= 0.72f) continue;
            root(v[o], v[o + 1], v[o + 2], v[o + 3], v[o + 4], v[o + 5],
                    (0.72f - r) / 0.22f, IronFins43.hash(i, 196));
        }
    }

    // per-vertex scratch for the CPU path
    static float[] px = new float[0], py = px, pz = px, qx = px, qy = px, qz = px,
            oa = px, ob = px, rv = px;
    static final float[] OCT = new float[2];

    // CPU path: the colour carries the packed tangent, the eye code and the reveal
    static int[] drawCpu(MultiBufferSource buffers, Matrix4f m, Matrix3f nm, int f,
            float face, int lod, int light, int overlay, boolean fuse, boolean dissolve,
            float front, double time, float eye) {
        Mesh me = mesh(f, lod);
        lastLod = levelOf(f, me);
        VertexConsumer out = buffers.m_6299_(type());
        int code = eyeCode(eye);
        // eye code in the blue channel, +128 where the tangent sign is positive
        float hand = (128 + code + 0.5f) / 255f, none = (code + 0.5f) / 255f;

        int n = me.nv;
        if (px.length < n) {
            px = new float[n]; py = new float[n]; pz = new float[n];
            qx = new float[n]; qy = new float[n]; qz = new float[n];
            oa = new float[n]; ob = new float[n]; rv = new float[n];
        }
        float[] v = me.v;
        float span = face - TOP;
        for (int i = 0; i < n; i++) {
            int o = i * STRIDE;
            m.transformPosition(v[o], v[o + 1], v[o + 2], V3);
            px[i] = V3.x; py[i] = V3.y; pz[i] = V3.z;
            nm.transform(v[o + 3], v[o + 4], v[o + 5], V3); // normal
            V3.normalize();
            qx[i] = V3.x; qy[i] = V3.y; qz[i] = V3.z;
            nm.transform(v[o + 6], v[o + 7], v[o + 8], V3); // tangent
            V3.normalize();
            oct(V3.x, V3.y, V3.z);
            oa[i] = WingPbr43.b8(OCT[0] * 0.5f + 0.5f); // octahedral tangent
            ob[i] = WingPbr43.b8(OCT[1] * 0.5f + 0.5f);
            float d = Mth.m_14036_((v[o + 1] - TOP) / span, 0, 1);
            float r;
            if (fuse) r = 0.5f + 0.5f * Mth.m_14036_((front - d) / W_FORM, -1, 1);
            else if (dissolve) r = 0.5f + 0.5f * Mth.m_14036_(
                    1f - (front - (1f - d)) / W_MELT, -1, 1);
            else r = 1f;
            rv[i] = r;
            // gather this frame's glints and tendril roots at the reveal front
            if (r < 0.5f || r >= 0.8f) continue;
            if (IronFins43.hash(i, 191) < 0.035f) {
                float tw = IronBooster43.blink(time, IronFins43.hash(i, 192), IronFins43.hash(i, 193));
                if (tw > 0.02f) {
                    glint(px[i] + qx[i] * 0.01f, py[i] + qy[i] * 0.01f, pz[i] + qz[i] * 0.01f,
                            tw, 0.075f / 2f * (0.85f + 0.3f * IronFins43.hash(i, 194)));
                }
            }
            if (r < 0.72f && d < 0.45f && IronFins43.hash(i, 195) < 0.02f) {
                root(v[o], v[o + 1], v[o + 2], v[o + 3], v[o + 4], v[o + 5],
                        (0.72f - r) / 0.22f, IronFins43.hash(i, 196));
            }
        }

        int tris = 0, band = 0, hardening = 0;
        int[] t = me.t;
        // Triangles with every corner below 0.5 are skipped. The lowest corner reveal picks film
        // (< 0.62) or hardening (< 0.97). Fully built triangles count as neither.
        for (int k = 0; k + 2 < t.length; k += 3) {
            int i0 = t[k], i1 = t[k + 1], i2 = t[k + 2];
            float r0 = rv[i0], r1 = rv[i1], r2 = rv[i2];
            if (r0 < 0.5f && r1 < 0.5f && r2 < 0.5f) continue; // not revealed yet
            float lo = Math.min(r0, Math.min(r1, r2));
            if (lo < 0.62f) band++;
            else if (lo < 0.97f) hardening++;
            corner(out, v, i0, hand, none, light, overlay);
            corner(out, v, i1, hand, none, light, overlay);
            corner(out, v, i2, hand, none, light, overlay);
            tris++;
        }
        return new int[] { tris, band, hardening };
    }

    /**
     * Colour channels carry the octahedral tangent (red, green), the eye code plus sign (blue) and
     * the reveal byte (alpha). Overlay precedes light in this vertex call.
     */
    static void corner(VertexConsumer out, float[] v, int i, float hand, float none,
            int light, int overlay) {
        int o = i * STRIDE;
        out.m_5954_(px[i], py[i], pz[i],
                oa[i], ob[i], v[o + 9] > 0 ? hand : none, WingPbr43.b8(rv[i]),
                v[o + 10], v[o + 11], overlay, light, qx[i], qy[i], qz[i]);
    }

    /**
     * Grows by doubling, to at least 64 floats (12 glints), when the next five floats would not
     * fit.
     */
    static void glint(float x, float y, float z, float tw, float hs) {
        int o = glintN * 5;
        if (glintBuf.length < o + 5) glintBuf = java.util.Arrays.copyOf(glintBuf,
                Math.max(64, glintBuf.length * 2));
        glintBuf[o] = x; glintBuf[o + 1] = y; glintBuf[o + 2] = z;
        glintBuf[o + 3] = tw; glintBuf[o + 4] = hs;
        glintN++;
    }

    /**
     * Grows by doubling, to at least 128 floats (16 roots). Freshness is clamped to 0..1 here.
     */
    static void root(float x, float y, float z, float nx, float ny, float nz,
            float fresh, float h) {
        int o = rootN * 8;
        if (rootBuf.length < o + 8) rootBuf = java.util.Arrays.copyOf(rootBuf,
                Math.max(128, rootBuf.length * 2));
        rootBuf[o] = x; rootBuf[o + 1] = y; rootBuf[o + 2] = z;
        rootBuf[o + 3] = nx; rootBuf[o + 4] = ny; rootBuf[o + 5] = nz;
        rootBuf[o + 6] = Mth.m_14036_(fresh, 0, 1); rootBuf[o + 7] = h;
        rootN++;
    }

    // chrome ribbons growing upward along the surface from the tendril roots
    static int strands(VertexConsumer vc, IronBooster43.Shade sh, float face, boolean dissolve) {
        int made = 0;
        for (int s = 0; s < rootN && s < 48; s++) { // at most 48 strands
            int o = s * 8;
            float rx = rootBuf[o], ry = rootBuf[o + 1], rz = rootBuf[o + 2];
            float nx = rootBuf[o + 3], ny = rootBuf[o + 4], nz = rootBuf[o + 5];
            float nl = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
            if (nl < 1e-4f) continue;
            nx /= nl; ny /= nl; nz /= nl;
            float edge = rootBuf[o + 6], hs = rootBuf[o + 7];
            float grow = dissolve
                    ? IronBooster43.smooth(0.1f, 0.5f, edge)
                            * (1f - IronBooster43.smooth(0.85f, 1f, edge))
                    : IronBooster43.smooth(0.18f, 0.65f, edge);
            if (grow <= 0.01f) continue;
            float dx = -ny * nx, dy = 1f - ny * ny, dz = -ny * nz; // up projected onto the surface
            float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
            if (dl < 0.2f) continue;
            dx /= dl; dy /= dl; dz /= dl;
            float cx = dy * nz - dz * ny, cy = dz * nx - dx * nz, cz = dx * ny - dy * nx;
            float cl = Mth.m_14116_(cx * cx + cy * cy + cz * cz);
            if (cl < 1e-4f) continue;
            cx /= cl; cy /= cl; cz /= cl;
            float len = (STRAND_MIN + (STRAND_MAX - STRAND_MIN) * hs) * grow;
            len = Math.min(len, Math.max(0, (TOP + 0.5f * (face - TOP) - ry)
                    / Math.max(0.05f, dy))); // stay below half the booster height
            if (len < 1.2f) continue;
            float twist = (IronFins43.hash(s, 301) - 0.5f) * 0.55f;
            boolean peel = IronFins43.hash(s, 302) > 0.87f;
            float lift1 = peel ? 0.5f + 0.5f * IronFins43.hash(s, 303) : 0.16f;
            float w0 = STRAND_W * (0.85f + 0.4f * IronFins43.hash(s, 304));
            IronBooster43.maxStrandPx = Math.max(IronBooster43.maxStrandPx, len);
            float qx0 = 0, qy0 = 0, qz0 = 0, pw = 0, pr = 0, pg = 0, pb = 0, pa = 0;
            // Along each ribbon the bend grows with t², the lift rises from 0.08 to lift1, and the
            // width tapers as (1 - t)^0.8 to zero at the tip. Alpha falls from 1 to 0.3. Each step
            // after the first emits one quad from the previous point pair to the current one.
            for (int j = 0; j <= STRAND_SEG; j++) {
                float tt = (float) j / STRAND_SEG;
                float along = len * tt;
                float bend = twist * len * tt * tt;
                float lift = 0.08f + (lift1 - 0.08f) * tt * tt;
                float x = rx + dx * along + cx * bend + nx * lift;
                float y = ry + dy * along + cy * bend + ny * lift;
                float z = rz + dz * along + cz * bend + nz * lift;
                float wd = w0 * (float) Math.pow(1f - tt, 0.8);
                sh.shade(x, y, z, nx, ny, nz, 0.25f * edge);
                float sheen = 0.1f * (1f - Math.abs(tt * 2 - 0.7f));
                float r = Math.min(1f, sh.rgb[0] + sheen * sh.amb);
                float g = Math.min(1f, sh.rgb[1] + sheen * sh.amb);
                float b = Math.min(1f, sh.rgb[2] + sheen * sh.amb);
                float a = 1f - 0.7f * tt * tt;
                if (j > 0) {
                    IronBooster43.cv(vc, sh.m, qx0 - cx * pw, qy0 - cy * pw, qz0 - cz * pw, pr, pg, pb, pa);
                    IronBooster43.cv(vc, sh.m, qx0 + cx * pw, qy0 + cy * pw, qz0 + cz * pw, pr, pg, pb, pa);
                    IronBooster43.cv(vc, sh.m, x + cx * wd, y + cy * wd, z + cz * wd, r, g, b, a);
                    IronBooster43.cv(vc, sh.m, x - cx * wd, y - cy * wd, z - cz * wd, r, g, b, a);
                }
                qx0 = x; qy0 = y; qz0 = z; pw = wd; pr = r; pg = g; pb = b; pa = a;
            }
            made++;
        }
        return made;
    }

    // octahedral encoding of a unit vector into OCT
    static void oct(float x, float y, float z) {
        float s = Math.abs(x) + Math.abs(y) + Math.abs(z) + 1e-12f;
        float a = x / s, b = y / s;
        if (z < 0) {
            float na = (1f - Math.abs(b)) * (a >= 0 ? 1f : -1f);
            float nb = (1f - Math.abs(a)) * (b >= 0 ? 1f : -1f);
            a = na; b = nb;
        }
        OCT[0] = a; OCT[1] = b;
    }
}
