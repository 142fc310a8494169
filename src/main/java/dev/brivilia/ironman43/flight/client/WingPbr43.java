/*
 * Loads and draws two wing shapes, index 0 "upper" and 1 "lower", each posed on two mirrored
 * sides, with physically based texture maps. preload runs at first use and on every resource
 * reload. It reads four detail levels per wing plus an upper-wing glow shell, loads the maps,
 * uploads levels into static GL buffers and builds the sorted build bounds that the forming effect
 * needs. draw is called each frame and chooses the direct GL path in drawGpu, or falls back to
 * drawCpu, which writes vertices into a RenderType buffer; it then adds film, strands, glints,
 * glow shell, bloom, sprites and jets, and records counters. Scratch arrays, vectors and matrices
 * are static and shared by draw, warm and their helpers, so these calls must not overlap. A
 * failing load or draw records lastError and makes the helpers return null or 0, which ready() and
 * draw turn into a fallback.
 */
package dev.brivilia.ironman43.flight.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.client.TexZ43;
import dev.brivilia.ironman43.client.GlowGpu43;
import dev.brivilia.ironman43.client.GpuWarm43;
import dev.brivilia.ironman43.client.MeshZ43;
import dev.brivilia.ironman43.client.PkmMesh43;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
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
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wings, drawn from the Meshy meshes on the GPU or the CPU.
 * Anything that fails to load leaves the code wings as they are.
 */
public final class WingPbr43 {
    private WingPbr43() {}

    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    /**
     * The wing index w used everywhere (0 or 1) picks from this array, so every two-slot array in
     * the class follows the same order.
     */
    static final String[] NAME = {"upper", "lower"};
    /**
     * With ROOT_IN this gives the span that maps a mesh y to a build fraction d = (y + ROOT_IN) /
     * span; for the upper wing the span is 16.6, so y = 7.7 gives about 0.56.
     */
    static final float[] LEN = {15f, 9f};
    /**
     * Added to y before dividing by the span, so y = -ROOT_IN maps to build fraction 0 and y = LEN
     * maps to 1.
     */
    static final float[] ROOT_IN = {1.6f, 1f};

    /** Per wing {albedo, normal, mrao}, bound to samplers 0, 3 and 4. */
    static final ResourceLocation[][] TEX = new ResourceLocation[2][3];

    static {
        // Builds names such as textures/entity/ironman43f/wingpbr_upper_albedo.png, in the albedo,
        // normal, mrao order that bind() relies on.
        for (int w = 0; w < 2; w++) {
            String b = "textures/entity/ironman43f/wingpbr_" + NAME[w] + "_";
            TEX[w] = new ResourceLocation[]{new ResourceLocation("brivilia", b + "albedo.png"),
                    new ResourceLocation("brivilia", b + "normal.png"),
                    new ResourceLocation("brivilia", b + "mrao.png")};
        }
    }

    /**
     * Level 0 is the "_raw" mesh and levels 1 to 3 are "_lod0" to "_lod2", as meshAt builds them.
     */
    static final int LEVELS = 4;
    /**
     * Level 3 keeps its CPU arrays after upload: ready() requires it, the forming path draws it,
     * and filmD, formHelpers, formGlints and drawCpu read its vertices.
     */
    static final int CPU_LEVEL = 3;
    /**
     * Only the upper wing has a glow shell, and draw applies it to frames[0] and frames[1], the
     * two sides of wing 0.
     */
    static final ResourceLocation GLOW_MESH =
            new ResourceLocation("brivilia", "ironman43f/wingpbr_upper_glow.bin");
    static final ResourceLocation GLOW_TEX =
            new ResourceLocation("brivilia", "textures/entity/ironman43f/wingpbr_upper_glow.png");
    static final ResourceLocation BLOOM =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk85_bloom.png");

    /**
     * eye = EYE_REST + EYE_FIRE * glowK, with glowK kept to 0..1, runs from 0.55 to 1.3; eyeCode
     * turns those ends into 17 and 40.
     */
    static final float EYE_REST = 0.55f;
    static final float EYE_FIRE = 0.75f;
    /**
     * The glow shell grey is min(1, GLOW_K * power), and power is at most 1.5, so the shell never
     * exceeds 0.75.
     */
    static final float GLOW_K = 0.5f;
    /** How far the glow shell is pushed out along its normals. */
    static final float GLOW_OUT = 0.07f;
    static final float BLOOM_PX = 0.95f;

    /** Nozzle points per wing, (x, y, z, nx, ny, nz). */
    static final float[][] NOZZLE = {
            {0.05f, 14.4f, 0f, 0f, 1f, 0f},
            {0f, 8.6f, 0f, -0.05f, 1f, 0f}
    };
    static final float[] CROWN_LIGHT = {0.05f, 14.5f, 0f, 0.85f};

    /**
     * The slot runs straight up at x = SLOT_X from SLOT_Y0 to SLOT_Y1, and one extra jet sits at
     * (SLOT_END_X, SLOT_END_Y) past its end.
     */
    static final float SLOT_X = 1.22f;
    static final float SLOT_Y0 = 2.4f;
    static final float SLOT_Y1 = 8f;
    static final float SLOT_END_X = 1.35f;
    static final float SLOT_END_Y = 8.4f;
    /** The mouths, {y, x, radius along x, radius along z}. */
    static final float[][] MOUTHS = {
            {6, 0, 0.50f, 0.65f},
            {8, 0.05f, 0.50f, 0.65f},
            {10.1f, 0.05f, 0.45f, 0.60f},
            {12.2f, 0.05f, 0.40f, 0.50f},
            {14.1f, 0.05f, 0.35f, 0.45f}
    };
    /**
     * Built once when the class initialises; each entry is {x, y, z, unit direction x, y, z, two
     * per-jet scalars} and is handed as-is to the jet emitters in draw.
     */
    static final List<float[]> SLOT_JETS = slotJets();
    static final List<float[]> MOUTH_JETS = mouthJets();

    /**
     * Seven rows from y 2.4 to 8, each with a jet tipped to either side, plus the end jet, give 15
     * entries; row i = 3 has f = 0.5, y = 5.2 and scalars 0.25 and 6.0.
     */
    static List<float[]> slotJets() {
        List<float[]> out = new ArrayList<>();
        int n = 7;
        for (int i = 0; i < n; i++) {
            float f = (float) i / (n - 1);
            float y = SLOT_Y0 + (SLOT_Y1 - SLOT_Y0) * f;
            for (int side = 0; side < 2; side++) {
                float dz = side == 0 ? 0.28f : -0.28f;
                // Normalises (0, 1, dz): with dz = ±0.28 the length is about 1.038, so the
                // direction is about (0, 0.963, ±0.270).
                float dl = Mth.m_14116_(1f + dz * dz);
                out.add(new float[]{SLOT_X, y, 0f, 0f, 1f / dl, dz / dl, 0.2f + 0.1f * f, 3.5f + 5f * f});
            }
        }
        out.add(new float[]{SLOT_END_X, SLOT_END_Y, 0f, 0f, 1f, 0f, 0.5f, 13f});
        return out;
    }

    /**
     * Each of the five mouths gets four jets on an ellipse around it, 20 entries in all; k drops
     * by 0.1 per mouth, so the scalars go from 0.13 and 2.1 at mouth 0 down to 0.094 and 1.5 at
     * mouth 4.
     */
    static List<float[]> mouthJets() {
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < MOUTHS.length; i++) {
            float[] mo = MOUTHS[i];
            float k = 1f - 0.1f * i;
            for (int j = 0; j < 4; j++) {
                // Odd multiples of π/4 (45°, 135°, 225°, 315°) put the four jets on the diagonals,
                // never on the x or z axis.
                double th = (2 * j + 1) * Math.PI / 4.0;
                float ox = (float) Math.cos(th), oz = (float) Math.sin(th);
                // Each jet leans outward by 0.45 of its ellipse direction for every 1 upward, then
                // is normalised; at 45° this gives about (0.29, 0.91, 0.29).
                float dx = 0.45f * ox, dy = 1f, dz = 0.45f * oz;
                float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
                out.add(new float[]{mo[1] + mo[2] * ox, mo[0], mo[3] * oz,
                        dx / dl, dy / dl, dz / dl, 0.09f * k + 0.04f, 1.5f * k + 0.6f});
            }
        }
        return out;
    }

    static float[] nozzle(int wing) {
        return NOZZLE[wing];
    }

    /**
     * When false, ready() returns false, the reload listener skips preload and warm() reports
     * itself done.
     */
    public static volatile boolean enabled = true;

    /**
     * Counters and last-frame figures written by draw, upload and preload so other code can read
     * them; nothing in this class reads them back to make decisions.
     */
    public static long frames;
    public static long gpuDraws, cpuDraws, gpuBuilds;
    public static int lastTris, lastLod = -1, lastGlints, lastGlows;
    public static double lastMs, preloadMs;
    public static long gpuBytes;
    public static boolean lastGpu;
    /**
     * Holds the most recent failure text, with a prefix naming the step that failed.
     */
    public static String lastError = "";

    /** Floats per vertex in a loaded mesh. */
    static final int STRIDE = 12;

    /**
     * v holds nv * STRIDE floats per vertex: position 0-2, normal 3-5, tangent 6-8, handedness
     * sign 9, uv 10-11; t holds three vertex indices per triangle. preload sets v and t to null on
     * levels 0 and 1 once their upload succeeds, so readers of v check for null.
     */
    static final class Mesh {
        float[] v;    // per vertex: position, normal, tangent, handedness, u, v
        int[] t;      // triangle corners
        int nv;       // vertex count
    }

    /**
     * Indexed [wing][level]; an entry is null when that file failed to load.
     */
    static final Mesh[][] MESH = new Mesh[2][LEVELS];
    static Mesh glowMesh;
    /**
     * Set before loading starts, so ready() triggers preload only once; the reload listener calls
     * preload again on each reload whatever this holds.
     */
    static boolean tried;
    static boolean texturesLoaded;
    /**
     * The lod() tier the current maps were loaded at, or -1 before the first successful load;
     * ready() compares it with lod() to spot a changed setting.
     */
    static int texSkip = -1;

    /**
     * Found by name on the first lod() call; qualityLooked then stays true, so a failed lookup is
     * never repeated.
     */
    static Method qualityM;
    static boolean qualityLooked;

    /** @return the draw tier 0 RAW / 1 HIGH / 2 LOW, from the quality setting, if present. */
    static int lod() {
        // Any exception clears qualityM, and because qualityLooked stays true, every later call
        // returns tier 0 without touching reflection again.
        try {
            if (!qualityLooked) {
                qualityLooked = true;
                qualityM = Class.forName("dev.brivilia.ironman43.client.Mk85Config43")
                        .getMethod("quality");
            }
            if (qualityM == null) return 0;
            String q = String.valueOf(qualityM.invoke(null));
            // "LOW" gives 2, "HIGH" gives 1, and any other text, including "null" from a null
            // result, gives 0.
            return "LOW".equals(q) ? 2 : "HIGH".equals(q) ? 1 : 0;
        } catch (Throwable t) {
            qualityM = null;
            return 0;
        }
    }

    /**
     * The gate callers check before draw: true only with the maps loaded, a level-3 mesh (or the
     * nearest one mesh() finds) for both wings, and the CPU shader present.
     */
    public static boolean ready() {
        if (!enabled) return false;
        if (!tried) preload();
        // A changed quality setting reloads the maps at the new size.
        if (texturesLoaded && texSkip != lod()) loadTextures();
        return texturesLoaded
                && mesh(0, CPU_LEVEL) != null && mesh(1, CPU_LEVEL) != null
                && program() != null;
    }

    /**
     * The order matters: old GL objects are freed first so a reload does not keep them; meshes and
     * maps load next; buffers are uploaded only after the meshes exist; formHelpers runs last
     * because it reads the level-3 CPU arrays.
     */
    static void preload() {
        tried = true;
        freeGpu();
        long t0 = System.nanoTime();
        for (int w = 0; w < 2; w++) {
            for (int l = 0; l < LEVELS; l++) MESH[w][l] = loadMesh(meshAt(w, l));
        }
        glowMesh = loadMesh(GLOW_MESH);
        loadTextures();
        // Cleared so that each reload tries the GPU path again, even after an earlier draw or
        // upload failed.
        gpuFailed = false;
        for (int w = 0; w < 2; w++) {
            for (int l = 0; l < LEVELS; l++) {
                Mesh me = MESH[w][l];
                if (me == null || me.v == null) continue;
                // upload computes each level's quantisation box from its own vertices, so every
                // level has its own mid and half.
                GPU[w][l] = upload(me, w);
                // Levels 0 and 1 are drawn only from their GPU buffers, so their CPU copy is dropped.
                if (l < 2 && GPU[w][l] != null) { me.v = null; me.t = null; }
            }
            // Built per wing after its levels are uploaded; level 3 is never stripped, so its
            // arrays are still there to read.
            formHelpers(w);
        }
        preloadMs = (System.nanoTime() - t0) / 1e6;
    }

    /**
     * For example, w = 1 and level 2 give "ironman43f/wingpbr_lower_lod1.bin".
     */
    static ResourceLocation meshAt(int w, int level) {
        return new ResourceLocation("brivilia", "ironman43f/wingpbr_" + NAME[w]
                + (level == 0 ? "_raw" : "_lod" + (level - 1)) + ".bin");
    }

    /**
     * Registered on the client mod bus so preload runs on every resource reload; an exception is
     * logged and kept in lastError, and the previous state stays as far as preload got.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class WingPbrSetup43 {
        private WingPbrSetup43() {}

        @SubscribeEvent
        public static void wingPbrReload43(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((ResourceManagerReloadListener) rm -> {
                try {
                    if (enabled) preload();
                } catch (Throwable t) {
                    lastError = "preload: " + t;
                    LOG.error("Superman Rise: the Meshy wings did not load (the code wings stay)", t);
                }
            });
        }
    }

    /**
     * Looks first at the requested level and the coarser ones, then at the finer ones; if level 1
     * is missing and level 2 loaded, a request for 1 returns level 2. Returns null only when no
     * level of that wing loaded.
     */
    static Mesh mesh(int w, int level) {
        for (int l = level; l < LEVELS; l++) if (MESH[w][l] != null) return MESH[w][l];
        for (int l = level - 1; l >= 0; l--) if (MESH[w][l] != null) return MESH[w][l];
        return null;
    }

    /**
     * Matches by identity; a mesh that is not in the table, null included, reports level 0.
     */
    static int levelOf(int w, Mesh m) {
        for (int l = 0; l < LEVELS; l++) if (MESH[w][l] == m) return l;
        return 0;
    }

    /**
     * The stream passes through MeshZ43.open, and its first int selects the format: one value
     * hands the rest to PkmMesh43, the other reads version 1, a vertex count, count * STRIDE
     * floats, a triangle count and three ints per triangle, all big-endian as DataInputStream
     * reads them. Any failure returns null and records lastError.
     */
    static Mesh loadMesh(ResourceLocation r) {
        try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(r);
             DataInputStream in = new DataInputStream(new BufferedInputStream(MeshZ43.open(raw)))) {
            int magic = in.readInt();
            if (magic == 1347112241) {
                PkmMesh43 p = PkmMesh43.read(in);
                Mesh m = new Mesh();
                m.v = p.v;
                m.t = p.t;
                m.nv = p.n;
                LOG.info("Superman Rise: the Meshy wing {}: {} vertices, {} triangles (packed)",
                        r.m_135815_(), p.n, p.t.length / 3);
                return m;
            }
            // Any leading value other than the two accepted ones is rejected before more data is
            // read.
            if (magic != 1464747825) throw new IOException("not a wing mesh");
            int version = in.readInt();
            if (version != 1) throw new IOException("mesh version " + version);
            int n = in.readInt();
            float[] v = new float[n * STRIDE];
            for (int i = 0; i < v.length; i++) v[i] = in.readFloat();
            int t = in.readInt();
            int[] ix = new int[3 * t];
            for (int k = 0; k < ix.length; k++) ix[k] = in.readInt();
            Mesh m = new Mesh();
            m.v = v;
            m.t = ix;
            m.nv = n;
            LOG.info("Superman Rise: the Meshy wing {}: {} vertices, {} triangles", r.m_135815_(), n, t);
            return m;
        } catch (Throwable e) {
            lastError = "mesh: " + e;
            LOG.error("Superman Rise: cannot load the Meshy wing {} (the code wings stay)", r, e);
            return null;
        }
    }

    /** Loads the maps, halved once per quality step while larger than 256 px. */
    static void loadTextures() {
        int skip = lod();
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            for (ResourceLocation[] set : TEX) {
                for (ResourceLocation r : set) {
                    MipTexture t = new MipTexture(r, skip);
                    // t.ok is set only when MipTexture.m_6704_ finishes, and this check reads it
                    // right after registering, so the load is expected to run within this call.
                    tm.m_118495_(r, t);
                    if (!t.ok) throw new IOException("texture " + r + " did not load");
                }
            }
            texturesLoaded = true;
            texSkip = skip;
        } catch (Throwable e) {
            lastError = "textures: " + e;
            LOG.error("Superman Rise: cannot load the Meshy wings' maps (the code wings stay)", e);
        }
    }

    /**
     * Sampler slots 0, 3 and 4 take albedo, normal and mrao. This runs as the RenderType's texture
     * setup, and drawGpu reads the slots back through RenderSystem.getShaderTexture.
     */
    static void bind(int w) {
        RenderSystem.setShaderTexture(0, TEX[w][0]);
        RenderSystem.setShaderTexture(3, TEX[w][1]);
        RenderSystem.setShaderTexture(4, TEX[w][2]);
    }

    /**
     * Handles to static fields of other classes, found by reflection once and then read on each
     * call.
     */
    static Field cpuShaderF;
    static Field gpuShaderF;
    static VertexFormat gpuFormat;
    static boolean cpuLooked, gpuLooked;

    /**
     * The field is looked up once, but its value is read on every call, so a shader that is still
     * null now can appear on a later call. An exception clears the field for good, since cpuLooked
     * stays true.
     */
    static ShaderInstance program() {
        try {
            if (!cpuLooked) {
                cpuLooked = true;
                cpuShaderF = Class.forName("dev.brivilia.ironman43.client.PbrHelmet43").getDeclaredField("shader");
                cpuShaderF.setAccessible(true);
            }
            return cpuShaderF == null ? null : (ShaderInstance) cpuShaderF.get(null);
        } catch (Throwable t) {
            lastError = "program: " + t;
            cpuShaderF = null;
            return null;
        }
    }

    /** @return the helmet's GPU shader (PbrBodyGpu43.helmShader), once its FORMAT is there too. */
    static ShaderInstance gpuProgram() {
        try {
            if (!gpuLooked) {
                gpuLooked = true;
                Class<?> c = Class.forName("dev.brivilia.ironman43.client.PbrBodyGpu43");
                Field ff = c.getDeclaredField("FORMAT");
                ff.setAccessible(true);
                gpuFormat = (VertexFormat) ff.get(null);
                gpuShaderF = c.getDeclaredField("helmShader");
                gpuShaderF.setAccessible(true);
            }
            return gpuShaderF == null || gpuFormat == null ? null : (ShaderInstance) gpuShaderF.get(null);
        } catch (Throwable t) {
            lastError = "gpu program: " + t;
            gpuShaderF = null;
            return null;
        }
    }

    /**
     * Filled lazily, one RenderType per wing, because each binds its own wing's maps.
     */
    static final RenderType[] TYPES = new RenderType[2];

    static RenderType type(int w) {
        if (TYPES[w] == null) TYPES[w] = Types.make(w);
        return TYPES[w];
    }

    /**
     * A subclass so the protected RenderType members used in make can be reached.
     */
    static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                      boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        /**
         * Triangles with a 256 KiB buffer; the shader state calls program() and the texture state
         * runs bind(w) on setup and nothing on clear.
         */
        static RenderType make(int w) {
            return m_173215_("brivilia_wingpbr43_" + WingPbr43.NAME[w],
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256 * 1024, true, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(WingPbr43::program))
                            .m_173290_(new RenderStateShard.EmptyTextureStateShard(() -> WingPbr43.bind(w), () -> {}))
                            .m_110685_(f_110134_).m_110661_(f_110110_).m_110671_(f_110152_)
                            .m_110677_(f_110154_).m_110691_(false));
        }
    }

    /** The frame's three axes and origin as a column-major matrix. */
    static Matrix4f frameMat(float[] f) {
        return new Matrix4f(f[0], f[1], f[2], 0,
                            f[3], f[4], f[5], 0,
                            f[6], f[7], f[8], 0,
                            f[9], f[10], f[11], 1);
    }

    /**
     * Only the three axes, for turning normals; the origin is left out.
     */
    static Matrix3f frameTurn(float[] f) {
        return new Matrix3f(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]);
    }

    /**
     * Scratch values shared by every draw helper, which is why they must not run concurrently.
     */
    static final Vector3f V3 = new Vector3f();
    static final float[] P3 = new float[3];
    static final Matrix4f ID = new Matrix4f();
    /**
     * Five floats per glint: x, y, z, twinkle and half size, in posed space; draw resets glintN at
     * the start of each frame.
     */
    static float[] glintBuf = new float[0];
    static int glintN;

    /**
     * filmD's cache, keyed by mesh identity, so a reload that replaces the mesh rebuilds it.
     */
    static final Mesh[] FILM_MESH = new Mesh[2];
    static final float[][] FILM_D = new float[2][];
    static final float[] FN = new float[3];
    public static int lastFilm;
    public static int lastStreaks;

    /** Bytes per corner in the GPU buffers. */
    static final int VSIZE = 24;
    /**
     * Indexed like MESH; null where the level is missing or its upload failed.
     */
    static final Gpu[][] GPU = new Gpu[2][LEVELS];
    /**
     * Once set, drawGpu returns 0 at once and warm() reports done, until the next preload clears
     * it.
     */
    static boolean gpuFailed;
    // Reused by every GPU draw.
    static final Matrix4f POSE = new Matrix4f();
    static final Matrix3f NM = new Matrix3f();
    /** Warm-up draws done so far. */
    static int warmStep;
    /** While >= 0, only this wing draws on the GPU. */
    static int warmOnly = -1;

    static final float[][] FORM_MIN = new float[2][];
    static final float[][] FORM_MAX = new float[2][];
    static final int[][] GLINT_SITES = new int[4][];
    public static long formGpuDraws;

    /**
     * Per-vertex scratch for drawCpu, grown to the largest vertex count seen and never shrunk; oa
     * and ob hold the packed tangent, rv the build fraction.
     */
    static float[] px = new float[0], py = px, pz = px;
    static float[] qx = px, qy = px, qz = px;
    static float[] oa = px, ob = px, rv = px;
    /**
     * The two outputs of oct, read right after each call.
     */
    static final float[] OCT = new float[2];

    /**
     * Per-frame entry point. The pose is pushed and scaled by 1/16, then one frame per wing and
     * side is built at index w * 2 + side. After that the body is drawn by GPU or CPU, the forming
     * extras are added while front < 1.859, and the tip glows are added once front >= 1.31. It
     * pops the pose before returning.
     */
    static void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay, float front, float fire,
                     float sweep, float glowK, float heat, double time) {
        long t0 = System.nanoTime();
        pose.m_85836_();
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        // Below this front the wings are still forming, so build fractions, film and glints come
        // into play; from it on the wings are drawn whole.
        boolean forming = front < 1.859f;
        float[][] frames = new float[4][];
        for (int w = 0; w < 2; w++) {
            for (int side = 0; side < 2; side++) frames[w * 2 + side] = WingMesh43.frame(w, side, fire, sweep);
        }
        // The hub shadows fade in with the front, and their strength is further scaled by front /
        // 0.4 kept to 0..1.
        float hubH = IronFins43.smooth(-0.36f, -0.08000001f, front);
        IronFins43.lastShadows = 0;
        if (hubH > 0.05f) {
            VertexConsumer vc = buffers.m_6299_(IronThrustFx43.Types.blend(IronBooster43.WHITE));
            IronFins43.lastShadows = IronFins43.shadows(vc, m, fire, sweep,
                    hubH * Mth.m_14036_(front / 0.4f, 0f, 1f));
        }
        float eye = EYE_REST + EYE_FIRE * Mth.m_14036_(glowK, 0f, 1f);
        int lod = lod();
        int tris = 0;
        boolean gpu = false;
        glintN = 0;
        int film = 0;
        // Formed wings try the GPU at the quality tier; forming wings use the GPU only when
        // formHelpers built both wings' bounds, because the counters and glints for that path come
        // from those bounds.
        if (!forming) {
            tris = drawGpu(m, nm, frames, lod, light, overlay, eye);
            gpu = tris > 0;
        } else if (FORM_MIN[0] != null && FORM_MIN[1] != null && !GlowGpu43.qaOldPaths) {
            // Only a BufferSource gets this call; other buffer sources go straight to the direct
            // draw.
            if (buffers instanceof MultiBufferSource.BufferSource bs) bs.m_173043_();
            if (drawGpu(m, nm, frames, 3, light, overlay, eye, front) > 0) {
                gpu = true;
                formGpuDraws++;
                lastLod = 3;
                // The GPU draws every triangle and the shader hides the unbuilt ones, so the
                // triangle and band counts come from the sorted bounds, not from counting emitted
                // triangles.
                int[] c = formCounts(front);
                tris = c[0];
                film = c[1];
                formGlints(m, nm, frames, front, time);
            }
        }
        // The CPU fallback uses level 3 while forming and max(2, lod) when formed, never levels 0
        // or 1, since those usually lost their CPU arrays after upload.
        if (!gpu) {
            int[] res = drawCpu(buffers, m, nm, frames, forming ? 3 : Math.max(2, lod), light, overlay, front, time,
                    eye);
            tris = res[0];
            film = res[1];
            cpuDraws++;
        }
        int strandN = 0, filmN = 0, streakN = 0;
        // Film, strands and glints only exist while forming; they all use one Shade built from the
        // same pose and light.
        if (forming) {
            IronBooster43.Shade sh = new IronBooster43.Shade(m, nm, light, time);
            int[] fs = filmOver(buffers, sh, frames, front);
            filmN = fs[0];
            streakN = fs[1];
            IronFins43.streakFaces += streakN;
            VertexConsumer vc = buffers.m_6299_(IronThrustLayer43.Types.chrome(IronBooster43.WHITE));
            for (int i = 0; i < 4; i++) {
                IronFins43.Piece pc = new IronFins43.Piece();
                pc.wing = i / 2;
                pc.side = i % 2;
                pc.frame = frames[i];
                strandN += IronFins43.strands(vc, sh, pc, front);
            }
            // Glint positions are already in posed space, so the star is drawn with the identity
            // matrix.
            if (glintN > 0) {
                vc = buffers.m_6299_(IronThrustLayer43.Types.glow(IronBooster43.GLINT_T));
                float[] g = IronBooster43.GLINT;
                for (int i = 0; i < glintN; i++) {
                    int o = i * 5;
                    float tw = glintBuf[o + 3];
                    float hs = glintBuf[o + 4];
                    IronBooster43.star(vc, ID, glintBuf[o], glintBuf[o + 1], glintBuf[o + 2], hs, hs,
                            g[0] * tw, g[1] * tw, g[2] * tw);
                }
            }
            IronFins43.formingFrames++;
            IronFins43.filmFaces += film;
            IronFins43.glints += glintN;
        }
        boolean tipsHard = front >= 1.31f;
        int lights = 0, glows = 0;
        VertexConsumer vc = null;
        if (tipsHard) {
            // power caps eye at 1.5, so the glow shell and bloom both follow glowK but stop
            // growing past that.
            float power = Math.min(1.5f, eye);
            if (glowMesh != null) {
                vc = buffers.m_6299_(IronThrustLayer43.Types.glow(GLOW_TEX));
                for (int side = 0; side < 2; side++) glowShell(vc, m, frames[side], side == 1, GLOW_K * power);
            }
            vc = buffers.m_6299_(IronThrustLayer43.Types.glow(BLOOM));
            for (int side = 0; side < 2; side++) lights += bloom(vc, m, frames[side], light, power);
            vc = buffers.m_6299_(IronThrustFx43.Types.add(IronThrustFx43.T_GLOW));
            // The glow colour mixes a cool tint from glowK with a warm one from heat: g = 1 and h
            // = 0 give (0.3, 0.62, 1), h = 1 and g = 0 give (1, 0.86, 0.6).
            float g = glowK * (0.82f + 0.18f * IronThrustFx43.flicker(time * 1.3, 61));
            float h = Mth.m_14036_(heat, 0f, 1f) * (0.85f + 0.15f * IronThrustFx43.flicker(time * 1.7, 67));
            if (g > 0.01f || h > 0.01f) {
                float r = 0.3f * g + 1f * h;
                float gr = 0.62f * g + 0.86f * h;
                float b = 1f * g + 0.6f * h;
                // Per side: one sprite per mouth, five along the slot at y 2.4, 3.8, 5.2, 6.6 and
                // 8.0, and one at the lower wing's nozzle through frames[2 + side], so 11 sprites
                // per side.
                for (int side = 0; side < 2; side++) {
                    float[] f = frames[side];
                    for (float[] mo : MOUTHS) {
                        glows += sprite(vc, m, f, mo[1], mo[0], 0f, 0.75f * mo[2] + 0.25f,
                                r * 0.6f, gr * 0.6f, b * 0.6f);
                    }
                    for (int i = 0; i < 5; i++) {
                        float y = 2.4f + 5.6f * i / 4f;
                        glows += sprite(vc, m, f, SLOT_X, y, 0f, 0.45f, r * 0.5f, gr * 0.5f, b * 0.5f);
                    }
                    glows += sprite(vc, m, frames[2 + side], NOZZLE[1][0], NOZZLE[1][1], NOZZLE[1][2], 0.55f,
                            r * 0.6f, gr * 0.6f, b * 0.6f);
                }
            }
        }
        int slotN = 0, mouthN = 0;
        if (heat > 0.01f && tipsHard) {
            // A negative count from the first ThrustVfx43 call means it did not take the jets, and
            // all four jet sets are then emitted through IronFins43.jets into an additive buffer;
            // only that first result is checked.
            int sn = ThrustVfx43.wingJets(m, frames[0], 0, SLOT_JETS, heat, time, 1f, 101);
            if (sn >= 0) {
                slotN = sn + ThrustVfx43.wingJets(m, frames[1], 1, SLOT_JETS, heat, time, 1f, 101);
                mouthN = ThrustVfx43.wingJets(m, frames[0], 0, MOUTH_JETS, heat, time, 0.9f, 211)
                        + ThrustVfx43.wingJets(m, frames[1], 1, MOUTH_JETS, heat, time, 0.9f, 211);
            } else {
                vc = buffers.m_6299_(IronThrustFx43.Types.add(IronThrustFx43.T_FLAME));
                for (int side = 0; side < 2; side++) {
                    slotN += IronFins43.jets(vc, m, frames[side], side, SLOT_JETS, heat, time, 1f, 101);
                    mouthN += IronFins43.jets(vc, m, frames[side], side, MOUTH_JETS, heat, time, 0.9f, 211);
                }
            }
        }
        IronFins43.lastSlotJets = slotN;
        IronFins43.lastMouthJets = mouthN;
        IronFins43.lastJets = slotN + mouthN;
        IronFins43.lastLights = lights;
        // Rest and spread frames are counted only near the ends of fire, below 0.05 or above 0.95;
        // values in between count as neither.
        if (fire < 0.05f) {
            IronFins43.restFrames++;
        } else if (fire > 0.95f) {
            IronFins43.spreadFrames++;
        }
        if (sweep > 0.95f) IronFins43.sweptFrames++;
        IronFins43.lastFire = fire;
        IronFins43.lastSweep = sweep;
        IronFins43.lastQuads = tris;
        IronFins43.lastStage = String.format(Locale.ROOT,
                "meshy %s lod %d tris %d %s %.2f swing %.2f sweep %.2f film %d nanofilm %d streaks %d strands %d glints %d jets %d+%d lights %d glows %d shadows %d",
                gpu ? "gpu" : "cpu", lastLod, tris, forming ? "forming" : "formed",
                front, fire, sweep, film, filmN, streakN, strandN, glintN,
                slotN, mouthN, lights, glows, IronFins43.lastShadows);
        IronFins43.frames++;
        WingPbr43.frames++;
        lastGpu = gpu;
        lastTris = tris;
        lastGlints = glintN;
        lastGlows = glows;
        lastMs = (System.nanoTime() - t0) / 1e6;
        // Pairs with the push at the top; an exception in between would leave the pose pushed.
        pose.m_85849_();
    }

    /**
     * Each film texture in IronBooster43.NANO_FILM gets its own pass, and a triangle is drawn only
     * in the pass that filmStep picks for it, so each visible triangle is drawn once per side. The
     * buffer for a pass is requested only when some triangle needs it. Returns the counts of
     * whole-film and streak triangles.
     */
    static int[] filmOver(MultiBufferSource buffers, IronBooster43.Shade sh, float[][] frames, float front) {
        int whole = 0, streaks = 0;
        for (int f = 0; f < IronBooster43.NANO_FILM.length; f++) {
            VertexConsumer vc = null;
            for (int w = 0; w < 2; w++) {
                Mesh me = mesh(w, 3);
                float[] dt = filmD(w, me);
                if (dt == null) continue;
                float[] v = me.v;
                int[] t = me.t;
                for (int side = 0; side < 2; side++) {
                    float[] fr = frames[w * 2 + side];
                    for (int k = 0; k + 2 < t.length; k += 3) {
                        // sigma measures how far the front has passed this triangle, in units of
                        // 0.5; front 0.8 and a triangle at 0.6 give sigma 0.4.
                        float sigma = (front - dt[k / 3]) / 0.5f;
                        int st = IronFins43.stage(sigma);
                        if (st < 1 || st > 3) continue;
                        float share = st == 1 ? 1f : IronFins43.filmShare(sigma);
                        if (IronFins43.filmStep(st, share) != f) continue;
                        float alpha = IronBooster43.filmAlpha(share);
                        if (!(alpha > 0.01f) && !Float.isNaN(alpha)) continue;
                        if (vc == null) vc = buffers.m_6299_(IronThrustLayer43.Types.chrome(IronBooster43.NANO_FILM[f]));
                        // In stage 1 the edge value falls from 1 at sigma 0 to 0 at sigma 0.32, so
                        // sigma 0.16 gives 0.5; later stages use 0.
                        float edge = st == 1 ? 1f - sigma / 0.32f : 0f;
                        // Streak stages sit a little further out along the normal (0.06 against
                        // 0.03).
                        float lift = st == 1 ? 0.03f : 0.06f;
                        // Each triangle goes out as a quad with its last corner repeated.
                        filmCorner(vc, sh, v, t[k], fr, edge, alpha, lift);
                        filmCorner(vc, sh, v, t[k + 1], fr, edge, alpha, lift);
                        filmCorner(vc, sh, v, t[k + 2], fr, edge, alpha, lift);
                        filmCorner(vc, sh, v, t[k + 2], fr, edge, alpha, lift);
                        if (st == 1) whole++;
                        else streaks++;
                    }
                }
            }
        }
        // filmCorner sets sk per corner, so it is put back to 0.5 for the strands that use the
        // same Shade next.
        sh.sk = 0.5f;
        lastFilm = whole;
        lastStreaks = streaks;
        return new int[]{whole, streaks};
    }

    /** Per triangle of the mesh, the build fraction at which its film arrives; cached per mesh. */
    static float[] filmD(int w, Mesh me) {
        if (me == null || me.v == null || me.t == null) return null;
        if (FILM_MESH[w] != me || FILM_D[w] == null) {
            float[] v = me.v;
            int[] t = me.t;
            float span = LEN[w] + ROOT_IN[w];
            float[] d = new float[t.length / 3];
            for (int k = 0; k + 2 < t.length; k += 3) {
                float s = 0f;
                for (int c = 0; c < 3; c++) {
                    s += Mth.m_14036_((v[t[k + c] * STRIDE + 1] + ROOT_IN[w]) / span, 0f, 1f);
                }
                d[k / 3] = s / 3f - (IronFins43.hash(k / 3, w * 7 + 131) - 0.5f) * 0.07f * 0.5f;
            }
            FILM_D[w] = d;
            FILM_MESH[w] = me;
        }
        return FILM_D[w];
    }

    /**
     * Places one corner in the wing frame, turns and normalises its normal (left as-is when
     * shorter than 1e-5), lifts it along that normal, and shades it. across = x + 0.5 z picks the
     * streak and sets u at a quarter scale.
     */
    static void filmCorner(VertexConsumer vc, IronBooster43.Shade sh, float[] v, int i, float[] fr, float edge,
                           float alpha, float lift) {
        int o = i * STRIDE;
        WingMesh43.place(fr, v[o], v[o + 1], v[o + 2], P3);
        WingMesh43.turn(fr, v[o + 3], v[o + 4], v[o + 5], FN);
        float l = Mth.m_14116_(FN[0] * FN[0] + FN[1] * FN[1] + FN[2] * FN[2]);
        if (l > 1e-5f) {
            FN[0] /= l;
            FN[1] /= l;
            FN[2] /= l;
        }
        float x = P3[0] + FN[0] * lift;
        float y = P3[1] + FN[1] * lift;
        float z = P3[2] + FN[2] * lift;
        float across = v[o] + 0.5f * v[o + 2];
        sh.sk = IronBooster43.streak(across);
        sh.shade(x, y, z, FN[0], FN[1], FN[2], edge);
        IronBooster43.cv(vc, sh.m, x, y, z, sh.rgb[0], sh.rgb[1], sh.rgb[2], alpha, across * 0.25f, v[o + 1] * 0.25f);
    }

    /**
     * Rounds eye * 31 and keeps it to 0..63; eye 1 gives 31, so dividing by 31 in drawGpu gives
     * back about 1.
     */
    static int eyeCode(float eye) {
        return Math.max(0, Math.min(63, Math.round(eye * 31f)));
    }

    /** The glow shell, pushed out along its normals and drawn as quads with the last corner repeated. */
    static void glowShell(VertexConsumer vc, Matrix4f m, float[] f, boolean mirror, float c) {
        if (c <= 0.01f) return;
        Matrix4f pm = new Matrix4f(m).mul(frameMat(f));
        float[] v = glowMesh.v;
        int[] t = glowMesh.t;
        float k = Math.min(1f, c);
        for (int q = 0; q + 2 < t.length; q += 3) {
            for (int j = 0; j < 4; j++) {
                int i = t[q + Math.min(j, 2)];
                int o = i * STRIDE;
                pm.transformPosition(v[o] + GLOW_OUT * v[o + 3], v[o + 1] + GLOW_OUT * v[o + 4],
                        v[o + 2] + GLOW_OUT * v[o + 5], V3);
                vc.m_5954_(V3.x, V3.y, V3.z, k, k, k, 1f, v[o + 10], v[o + 11],
                        OverlayTexture.f_118083_, 0xF000F0, 0f, 1f, 0f);
            }
        }
    }

    /** The crown light's bloom, stronger in the dark and only while the crown faces the viewer.
     *  @return 1 if drawn, else 0 */
    static int bloom(VertexConsumer vc, Matrix4f m, float[] f, int light, float on) {
        if (on <= 0.01f) return 0;
        Minecraft mc = Minecraft.m_91087_();
        int block = (light >> 4) & 0xF;
        int sky = (light >> 20) & 0xF;
        // With no level loaded the daylight factor is 1, so sky light counts fully.
        float day = mc.f_91073_ != null
                ? Mth.m_14036_((mc.f_91073_.m_104805_(1f) - 0.2f) / 0.8f, 0f, 1f) : 1f;
        float dark = 1f - Math.max(block, sky * day) / 15f;
        float strength = (0.22f + 0.78f * dark) * on;

        WingMesh43.place(f, CROWN_LIGHT[0], CROWN_LIGHT[1], CROWN_LIGHT[2], P3);
        m.transformPosition(P3[0], P3[1], P3[2], V3);
        float vx = V3.x, vy = V3.y, vz = V3.z;
        float dist = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
        if (dist < 0.001f) return 0;
        // The frame's second axis is turned by the pose's 3x3 part and compared with the view
        // direction to the light; the 1e-6 keeps the division finite for a zero axis.
        float ax = f[3], ay = f[4], az = f[5];
        float fx = m.m00() * ax + m.m10() * ay + m.m20() * az;
        float fy = m.m01() * ax + m.m11() * ay + m.m21() * az;
        float fz = m.m02() * ax + m.m12() * ay + m.m22() * az;
        float fl = Mth.m_14116_(fx * fx + fy * fy + fz * fz) + 1e-6f;
        float facing = -(fx * vx + fy * vy + fz * vz) / (dist * fl);
        float fk = Mth.m_14036_((facing + 0.45f) / 0.60f, 0f, 1f);
        if (fk <= 0f) return 0;

        // pulled back along the view ray, so the billboard sits in front of the plate
        float kk = (dist - Math.min(0.15f, 0.10f * dist)) / dist;
        // The length of the pose's first column times 16 undoes the 1/16 scale, so the star's
        // radius follows any further scale in the pose.
        float unit = Mth.m_14116_(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02()) * 16f;
        float rad = 0.059375f * unit * kk;
        float al = 0.55f * strength * fk;
        IronBooster43.star(vc, ID, vx * kk, vy * kk, vz * kk, rad, rad,
                Math.min(1f, 0.62f * al), Math.min(1f, 0.87f * al), Math.min(1f, al));
        return 1;
    }

    /** A billboard in the wing's own frame, through the same pose the geometry takes. */
    static int sprite(VertexConsumer vc, Matrix4f m, float[] f, float x, float y, float z, float hs,
                      float r, float g, float b) {
        WingMesh43.place(f, x, y, z, P3);
        m.transformPosition(P3[0], P3[1], P3[2], V3);
        float s = hs / 16f;
        IronBooster43.star(vc, ID, V3.x, V3.y, V3.z, s, s, Math.min(1f, r), Math.min(1f, g), Math.min(1f, b));
        return 1;
    }

    /**
     * vboA holds the vertices as loaded and vboB the same vertices with handedness negated for the
     * mirrored side; both VAOs share one index buffer. vaoProg remembers the program the attribute
     * pointers were set up for.
     */
    static final class Gpu {
        int vboA, vboB, ebo, vaoA, vaoB, count, vaoProg;
        /** Positions are stored as snorm16 of (p - mid) / half. */
        final float[] mid = new float[3];
        final float[] half = new float[3];
    }

    /**
     * For inputs in -1..1: 1 gives 32767, -1 gives -32767, and 0.5 gives 16384 (16383.5 rounded
     * up).
     */
    static short snorm16(float x) {
        return (short) Math.round(Mth.m_14036_(x, -1f, 1f) * 32767f);
    }

    /**
     * 1 gives 65535, which the cast stores as the bit pattern of -1; GL reads it back as unsigned
     * 65535, so the full range survives.
     */
    static short unorm16(float x) {
        return (short) Math.round(Mth.m_14036_(x, 0f, 1f) * 65535f);
    }

    static byte snorm8(float x) {
        return (byte) Math.round(Mth.m_14036_(x, -1f, 1f) * 127f);
    }

    /**
     * Packs each vertex into VSIZE bytes against a per-axis box, builds the mirrored copy, and
     * copies both and the indices into new GL objects. On failure it sets gpuFailed and returns
     * null. The staging memory is freed in every case.
     */
    static Gpu upload(Mesh me, int w) {
        ByteBuffer a = null, b = null, ix = null;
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
                // For example x from -2 to 4 gives mid 1 and half 3, so x = 4 stores 32767. The
                // 1e-4 floor keeps a flat axis from dividing by zero.
                g.half[k] = Math.max(1e-4f, 0.5f * (hi - lo));
            }
            // 24 bytes per corner: position snorm16 x3, build unorm16, uv unorm16 x2,
            // normal snorm16 x3 + pad, tangent snorm8 x3 + handedness.
            a = MemoryUtil.memAlloc(n * VSIZE);
            float span = LEN[w] + ROOT_IN[w];
            for (int i = 0; i < n; i++) {
                int o = i * STRIDE, at = i * VSIZE;
                a.putShort(at, snorm16((v[o] - g.mid[0]) / g.half[0]));
                a.putShort(at + 2, snorm16((v[o + 1] - g.mid[1]) / g.half[1]));
                a.putShort(at + 4, snorm16((v[o + 2] - g.mid[2]) / g.half[2]));
                // The build fraction goes into the vertex too, so the shader can hide unbuilt
                // parts without CPU work.
                a.putShort(at + 6, unorm16(Mth.m_14036_((v[o + 1] + ROOT_IN[w]) / span, 0f, 1f)));
                a.putShort(at + 8, unorm16(v[o + 10]));
                a.putShort(at + 10, unorm16(v[o + 11]));
                a.putShort(at + 12, snorm16(v[o + 3]));
                a.putShort(at + 14, snorm16(v[o + 4]));
                a.putShort(at + 16, snorm16(v[o + 5]));
                a.putShort(at + 18, (short) 0);
                a.put(at + 20, snorm8(v[o + 6]));
                a.put(at + 21, snorm8(v[o + 7]));
                a.put(at + 22, snorm8(v[o + 8]));
                // Only the sign of handedness is kept, as ±127.
                a.put(at + 23, (byte) (v[o + 9] > 0f ? 127 : -127));
            }
            b = MemoryUtil.memAlloc(n * VSIZE);
            MemoryUtil.memCopy(a, b);
            // The mirrored copy flips the tangent's handedness.
            for (int i = 0; i < n; i++) b.put(i * VSIZE + 23, (byte) -a.get(i * VSIZE + 23));
            int[] t = me.t;
            ix = MemoryUtil.memAlloc(t.length * 4);
            for (int k = 0; k < t.length; k++) ix.putInt(k * 4, t[k]);

            BufferUploader.m_231208_();
            g.vboA = GlStateManager._glGenBuffers();
            g.vboB = GlStateManager._glGenBuffers();
            g.ebo = GlStateManager._glGenBuffers();
            g.vaoA = GlStateManager._glGenVertexArrays();
            g.vaoB = GlStateManager._glGenVertexArrays();
            // Each VAO records the shared element buffer here; the attribute pointers are left to
            // vaos(), which runs once a program id is known.
            GlStateManager._glBindVertexArray(g.vaoA);
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, g.ebo);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, ix, GL15.GL_STATIC_DRAW);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, g.vboA);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, a, GL15.GL_STATIC_DRAW);
            GlStateManager._glBindVertexArray(g.vaoB);
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, g.ebo);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, g.vboB);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, b, GL15.GL_STATIC_DRAW);
            GlStateManager._glBindVertexArray(0);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            g.count = t.length;
            // Counts both vertex copies and the index buffer.
            gpuBytes += 2L * a.capacity() + ix.capacity();
            gpuBuilds++;
            return g;
        } catch (Throwable e) {
            gpuFailed = true;
            lastError = "gpu upload: " + e;
            LOG.error("Superman Rise: the Meshy wings' static buffers failed, the CPU draws them", e);
            return null;
        } finally {
            if (a != null) MemoryUtil.memFree(a);
            if (b != null) MemoryUtil.memFree(b);
            if (ix != null) MemoryUtil.memFree(ix);
        }
    }

    /**
     * Errors while deleting are ignored, so each slot is still cleared and a broken GL object
     * cannot stop a reload.
     */
    static void freeGpu() {
        for (Gpu[] gs : GPU) {
            for (int l = 0; l < gs.length; l++) {
                Gpu g = gs[l];
                if (g == null) continue;
                try {
                    BufferUploader.m_231208_();
                    for (int vao : new int[]{g.vaoA, g.vaoB}) if (vao != 0) GL30.glDeleteVertexArrays(vao);
                    for (int buf : new int[]{g.vboA, g.vboB, g.ebo}) {
                        if (buf != 0) GlStateManager._glDeleteBuffers(buf);
                    }
                } catch (Throwable ignored) {}
                gs[l] = null;
            }
        }
        gpuBytes = 0;
    }

    /**
     * Normalised attributes, so signed shorts and bytes reach the shader as -1..1 and unsigned
     * shorts as 0..1. An attribute the program does not have (location below 0) is skipped.
     */
    static void attrib(int prog, String name, int size, int type, long offset) {
        int loc = GL20.glGetAttribLocation(prog, name);
        if (loc >= 0) {
            GL20.glEnableVertexAttribArray(loc);
            GL20.glVertexAttribPointer(loc, size, type, true, VSIZE, offset);
        }
    }

    /**
     * Sets up the attribute pointers for both VAOs only when the program id changes; the offsets
     * follow the byte layout written in upload.
     */
    static void vaos(Gpu g, int prog) {
        if (g.vaoProg == prog) return;
        for (int s = 0; s < 2; s++) {
            int vao = s == 0 ? g.vaoA : g.vaoB;
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, s == 0 ? g.vboA : g.vboB);
            attrib(prog, "Position", 3, GL11.GL_SHORT, 0);
            attrib(prog, "UV0", 2, GL11.GL_UNSIGNED_SHORT, 8);
            attrib(prog, "Normal", 3, GL11.GL_SHORT, 12);
            attrib(prog, "Tangent", 4, GL11.GL_BYTE, 20);
            attrib(prog, "Build", 1, GL11.GL_UNSIGNED_SHORT, 6);
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, g.ebo);
            GlStateManager._glBindVertexArray(0);
        }
        g.vaoProg = prog;
    }

    /** The nearest uploaded level below 3, looking first at the coarser ones. */
    static Gpu gpuAt(int w, int level) {
        for (int l = level; l < CPU_LEVEL; l++) if (GPU[w][l] != null) return GPU[w][l];
        for (int l = level - 1; l >= 0; l--) if (GPU[w][l] != null) return GPU[w][l];
        return null;
    }

    /**
     * NaN marks a formed draw, so the forming uniforms are left alone.
     */
    static int drawGpu(Matrix4f m, Matrix3f nm, float[][] frames, int level, int light, int overlay, float eye) {
        return drawGpu(m, nm, frames, level, light, overlay, eye, Float.NaN);
    }

    /**
     * Draws both wings from their static buffers, one glDrawElements per wing and side.
     *
     * @param front the forming front, or NaN for the formed wings
     * @return the triangles drawn, or 0 to make draw take the CPU path
     */
    static int drawGpu(Matrix4f m, Matrix3f nm, float[][] frames, int level, int light, int overlay, float eye, float front) {
        if (gpuFailed) return 0;
        boolean forming = !Float.isNaN(front);
        try {
            ShaderInstance sh = gpuProgram();
            if (sh == null || (forming
                    ? (GPU[0][CPU_LEVEL] == null || GPU[1][CPU_LEVEL] == null)
                    : (gpuAt(0, level) == null || gpuAt(1, level) == null))) return 0;
            int tris = 0;
            for (int w = 0; w < 2; w++) {
                if (warmOnly >= 0 && w != warmOnly) continue;
                Gpu g = forming ? GPU[w][CPU_LEVEL] : gpuAt(w, level);
                if (w == 0) {
                    for (int l = 0; l < LEVELS; l++) if (GPU[w][l] == g) lastLod = l;
                }
                vaos(g, sh.m_108943_());
                RenderType rt = type(w);
                // Opened before the samplers are copied, so the wing's maps from bind(w) are in
                // place, and closed at the end of this wing's loop.
                rt.m_110185_();
                for (int i = 0; i < 12; i++) sh.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
                if (sh.f_173308_ != null) sh.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
                if (sh.f_173309_ != null) sh.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
                if (sh.f_200956_ != null) sh.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
                if (sh.f_173312_ != null) sh.f_173312_.m_5941_(RenderSystem.getShaderColor());
                if (sh.f_173315_ != null) sh.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
                if (sh.f_173316_ != null) sh.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
                if (sh.f_173317_ != null) sh.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
                if (sh.f_202432_ != null) sh.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
                if (sh.f_173310_ != null) sh.f_173310_.m_5679_(RenderSystem.getTextureMatrix());
                if (sh.f_173319_ != null) sh.f_173319_.m_5985_(RenderSystem.getShaderGameTime());
                if (sh.f_173311_ != null) {
                    Window win = Minecraft.m_91087_().m_91268_();
                    sh.f_173311_.m_7971_(win.m_85441_(), win.m_85442_());
                }
                RenderSystem.setupShaderLights(sh);
                // The wing is posed by PoseMat alone, so the shader's own part transforms stay neutral.
                sh.m_173356_("Turn").m_7971_(1f, 0f);
                sh.m_173356_("Lift").m_5985_(0f);
                sh.m_173356_("Pivot").m_7971_(0f, 0f);
                sh.m_173356_("Cut").m_5985_(0f);
                sh.m_173356_("EyeGlow").m_5985_(eyeCode(eye) / 31f);
                sh.m_173356_("LightUV").m_7971_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
                sh.m_173356_("OverlayUV").m_7971_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
                if (forming) {
                    // The second Rev value depends only on front: front 0.6 gives 1.1.
                    sh.m_173356_("RevCfg").m_5805_(2f, 0f, 0f, 1f);
                    sh.m_173356_("Rev").m_5805_(0.5f + 0.5f * front / 0.5f, -1f, 0f, 1f);
                    sh.m_173356_("FilmCap").m_5985_(1f);
                }
                BufferUploader.m_231208_();
                for (int side = 0; side < 2; side++) {
                    float[] f = frames[w * 2 + side];
                    // undoes the buffer's mid/half quantisation
                    POSE.set(m).mul(frameMat(f)).translate(g.mid[0], g.mid[1], g.mid[2])
                            .scale(g.half[0], g.half[1], g.half[2]);
                    NM.set(nm).mul(frameTurn(f));
                    sh.m_173356_("PoseMat").m_5679_(POSE);
                    sh.m_173356_("NormalMat").m_200759_(NM);
                    sh.m_173363_();
                    GlStateManager._glBindVertexArray(side == 0 ? g.vaoA : g.vaoB);
                    // Mirroring reverses the winding, so the front face flips for side 1 and is
                    // put back at once; the catch below also restores it if a draw throws.
                    if (side == 1) GL11.glFrontFace(GL11.GL_CW);
                    GlStateManager._drawElements(GL11.GL_TRIANGLES, g.count, GL11.GL_UNSIGNED_INT, 0L);
                    if (side == 1) GL11.glFrontFace(GL11.GL_CCW);
                    // Counts both sides, so a formed frame reports twice each level's triangle
                    // count per wing.
                    tris += g.count / 3;
                }
                GlStateManager._glBindVertexArray(0);
                if (forming) {
                    sh.m_173356_("RevCfg").m_5805_(0f, 0f, 0f, 1f);
                    sh.m_173356_("FilmCap").m_5985_(1f);
                }
                sh.m_173362_();
                rt.m_110188_();
            }
            gpuDraws++;
            return tris;
        } catch (Throwable t) {
            // A failure turns the GPU path off until the next preload, and this frame is redrawn
            // by the CPU path in draw.
            gpuFailed = true;
            lastError = "gpu draw: " + t;
            GL11.glFrontFace(GL11.GL_CCW);
            LOG.error("Superman Rise: the Meshy wings' static buffers failed, the CPU draws them", t);
            return 0;
        }
    }

    /** One warm-up draw per call, one wing at a time, formed and then forming.
     *  @return true once every warm-up draw has run, or when there is nothing to warm */
    public static boolean warm() {
        if (!enabled || gpuFailed) return true;
        if (!texturesLoaded || GPU[0][3] == null || GPU[1][3] == null || gpuAt(0, lod()) == null
                || gpuAt(1, lod()) == null) {
            return false;
        }
        Matrix4f m = new Matrix4f().scaling(0.0625f);
        Matrix3f nm = new Matrix3f();
        float[][] frames = new float[4][];
        for (int w = 0; w < 2; w++) {
            for (int side = 0; side < 2; side++) frames[w * 2 + side] = WingMesh43.frame(w, side, 0f, 0f);
        }
        if (warmStep >= 4) return true;
        int s = warmStep++;
        int lastLodWas = lastLod;
        // Even steps pick wing 0 and odd steps wing 1; the finally block puts warmOnly back so
        // normal frames draw both wings.
        warmOnly = s & 1;
        try {
            GpuWarm43.run(() -> {
                if (s < 2) {
                    drawGpu(m, nm, frames, lod(), 0xF000F0, OverlayTexture.f_118083_, 1f);
                } else {
                    drawGpu(m, nm, frames, 3, 0xF000F0, OverlayTexture.f_118083_, 1f, 0.6f);
                }
            });
        } finally {
            warmOnly = -1;
        }
        lastLod = lastLodWas;
        return warmStep >= 4;
    }

    /** Sorted per-triangle build bounds and the glint vertices for the GPU forming path. */
    static void formHelpers(int w) {
        FORM_MIN[w] = null;
        FORM_MAX[w] = null;
        Mesh me = MESH[w][3];
        if (me == null || me.v == null || me.t == null) return;
        float[] v = me.v;
        float span = LEN[w] + ROOT_IN[w];
        float[] d = new float[me.nv];
        for (int i = 0; i < me.nv; i++) d[i] = Mth.m_14036_((v[i * STRIDE + 1] + ROOT_IN[w]) / span, 0f, 1f);
        int[] t = me.t;
        int nt = t.length / 3;
        float[] lo = new float[nt];
        float[] hi = new float[nt];
        for (int k = 0; k < nt; k++) {
            float a = d[t[k * 3]];
            float b = d[t[k * 3 + 1]];
            float c = d[t[k * 3 + 2]];
            lo[k] = Math.min(a, Math.min(b, c));
            hi[k] = Math.max(a, Math.max(b, c));
        }
        Arrays.sort(lo);
        Arrays.sort(hi);
        FORM_MIN[w] = lo;
        FORM_MAX[w] = hi;
        for (int side = 0; side < 2; side++) {
            int[] sites = new int[me.nv];
            int ns = 0;
            for (int i = 0; i < me.nv; i++) {
                if (IronFins43.hash(i, w * 2 + side + 91) < 0.035f) sites[ns++] = i;
            }
            GLINT_SITES[w * 2 + side] = Arrays.copyOf(sites, ns);
        }
    }

    /** @return how many entries of the sorted array are <= x */
    static int atMost(float[] a, float x) {
        int lo = 0, hi = a.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] <= x) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /**
     * Matches what drawCpu counts: a triangle shows once its lowest corner d is at most front, and
     * it is in the band while its highest corner is above front - 0.47, which equals drawCpu's r <
     * 0.97. Each wing's count is doubled for its two sides.
     */
    static int[] formCounts(float front) {
        int tris = 0, band = 0;
        for (int w = 0; w < 2; w++) {
            int drawn = atMost(FORM_MIN[w], front);
            tris += 2 * drawn;
            band += 2 * (drawn - atMost(FORM_MAX[w], front - 0.47f));
        }
        return new int[]{tris, band};
    }

    /**
     * Repeats drawCpu's glint test over the stored sites only, so the GPU forming path still gets
     * glints. Each side's matrices are built only when its first site passes.
     */
    static void formGlints(Matrix4f m, Matrix3f nm, float[][] frames, float front, double time) {
        for (int w = 0; w < 2; w++) {
            Mesh me = MESH[w][3];
            float[] v = me.v;
            float span = LEN[w] + ROOT_IN[w];
            for (int side = 0; side < 2; side++) {
                float[] f = frames[w * 2 + side];
                Matrix4f pm = null;
                Matrix3f pn = null;
                for (int i : GLINT_SITES[w * 2 + side]) {
                    int o = i * STRIDE;
                    float d = Mth.m_14036_((v[o + 1] + ROOT_IN[w]) / span, 0f, 1f);
                    // r = 0.5 + (front - d), kept to 0..1, so the window 0.5 <= r < 0.8 lets a
                    // vertex glint from the moment the front reaches it until 0.3 later.
                    float r = 0.5f + 0.5f * Mth.m_14036_((front - d) / 0.5f, -1f, 1f);
                    if (r < 0.5f || r >= 0.8f) continue;
                    float tw = IronBooster43.blink(time, IronFins43.hash(i, 92 + side), IronFins43.hash(i, 93 + w));
                    if (tw <= 0.02f) continue;
                    if (pm == null) {
                        pm = new Matrix4f(m).mul(frameMat(f));
                        pn = new Matrix3f(nm).mul(frameTurn(f));
                    }
                    pm.transformPosition(v[o], v[o + 1], v[o + 2], V3);
                    float x = V3.x, y = V3.y, z = V3.z;
                    pn.transform(v[o + 3], v[o + 4], v[o + 5], V3);
                    V3.normalize();
                    glint(x + V3.x * 0.01f, y + V3.y * 0.01f, z + V3.z * 0.01f, tw,
                            0.0375f * (0.85f + 0.3f * IronFins43.hash(i, 94)));
                }
            }
        }
    }

    /**
     * Two passes per side: each vertex is posed once into the scratch arrays, then triangles are
     * emitted through wound() only if a corner has been reached. Colour carries packed data: red
     * and green hold the octahedral tangent, blue the eye code with handedness, and alpha the
     * build value r. Returns triangles drawn and how many are in the band.
     */
    static int[] drawCpu(MultiBufferSource buffers, Matrix4f m, Matrix3f nm, float[][] frames, int lod, int light,
                         int overlay, float front, double time, float eye) {
        int tris = 0, band = 0;
        int code = eyeCode(eye);
        // The colour's blue channel carries the eye code, offset by 128 on handed corners.
        float hand = (128 + code + 0.5f) / 255f;
        float none = (code + 0.5f) / 255f;
        for (int w = 0; w < 2; w++) {
            Mesh me = mesh(w, lod);
            // Only wing 0 sets lastLod, as in drawGpu.
            if (w == 0) lastLod = levelOf(w, me);
            VertexConsumer out = buffers.m_6299_(type(w));
            int n = me.nv;
            if (px.length < n) {
                px = new float[n];
                py = new float[n];
                pz = new float[n];
                qx = new float[n];
                qy = new float[n];
                qz = new float[n];
                oa = new float[n];
                ob = new float[n];
                rv = new float[n];
            }
            float[] v = me.v;
            float span = LEN[w] + ROOT_IN[w];
            for (int side = 0; side < 2; side++) {
                boolean mirror = side == 1;
                float[] f = frames[w * 2 + side];
                Matrix4f pm = new Matrix4f(m).mul(frameMat(f));
                Matrix3f pn = new Matrix3f(nm).mul(frameTurn(f));
                for (int i = 0; i < n; i++) {
                    int o = i * STRIDE;
                    pm.transformPosition(v[o], v[o + 1], v[o + 2], V3);
                    px[i] = V3.x;
                    py[i] = V3.y;
                    pz[i] = V3.z;
                    pn.transform(v[o + 3], v[o + 4], v[o + 5], V3);
                    V3.normalize();
                    qx[i] = V3.x;
                    qy[i] = V3.y;
                    qz[i] = V3.z;
                    pn.transform(v[o + 6], v[o + 7], v[o + 8], V3);
                    V3.normalize();
                    oct(V3.x, V3.y, V3.z);
                    oa[i] = b8(OCT[0] * 0.5f + 0.5f);
                    ob[i] = b8(OCT[1] * 0.5f + 0.5f);
                    float d = Mth.m_14036_((v[o + 1] + ROOT_IN[w]) / span, 0f, 1f);
                    float r = 0.5f + 0.5f * Mth.m_14036_((front - d) / 0.5f, -1f, 1f);
                    rv[i] = r;
                    if (r >= 0.5f && r < 0.8f && IronFins43.hash(i, w * 2 + side + 91) < 0.035f) {
                        float tw = IronBooster43.blink(time, IronFins43.hash(i, 92 + side), IronFins43.hash(i, 93 + w));
                        if (tw > 0.02f) {
                            glint(px[i] + qx[i] * 0.01f, py[i] + qy[i] * 0.01f, pz[i] + qz[i] * 0.01f, tw,
                                    0.0375f * (0.85f + 0.3f * IronFins43.hash(i, 94)));
                        }
                    }
                }
                int[] t = me.t;
                for (int k = 0; k + 2 < t.length; k += 3) {
                    int i0 = t[wound(k, mirror)];
                    int i1 = t[wound(k + 1, mirror)];
                    int i2 = t[wound(k + 2, mirror)];
                    float r0 = rv[i0], r1 = rv[i1], r2 = rv[i2];
                    // A triangle is drawn when any corner has r of at least 0.5 (or NaN), that is,
                    // once the front has reached at least one of its corners.
                    if (!(r0 < 0.5f) || !(r1 < 0.5f) || !(r2 < 0.5f)) {
                        if (Math.min(r0, Math.min(r1, r2)) < 0.97f) band++;
                        corner(out, v, i0, mirror, hand, none, light, overlay);
                        corner(out, v, i1, mirror, hand, none, light, overlay);
                        corner(out, v, i2, mirror, hand, none, light, overlay);
                        tris++;
                    }
                }
            }
        }
        return new int[]{tris, band};
    }

    static void corner(VertexConsumer out, float[] v, int i, boolean mirror, float hand, float none, int light,
                       int overlay) {
        int o = i * STRIDE;
        // The mirrored side flips the handedness choice, as vboB does on the GPU path.
        boolean wd = (v[o + 9] > 0f) != mirror;
        out.m_5954_(px[i], py[i], pz[i], oa[i], ob[i], wd ? hand : none, b8(rv[i]), v[o + 10], v[o + 11], overlay,
                light, qx[i], qy[i], qz[i]);
    }

    /**
     * Doubles the buffer when full, starting at 64 floats (12 glints), so glint positions from
     * earlier in the frame are kept.
     */
    static void glint(float x, float y, float z, float tw, float hs) {
        int o = glintN * 5;
        if (glintBuf.length < o + 5) glintBuf = Arrays.copyOf(glintBuf, Math.max(64, glintBuf.length * 2));
        glintBuf[o] = x;
        glintBuf[o + 1] = y;
        glintBuf[o + 2] = z;
        glintBuf[o + 3] = tw;
        glintBuf[o + 4] = hs;
        glintN++;
    }

    /** Swaps the last two corners of each triangle on the mirrored side. */
    static int wound(int k, boolean mirror) {
        if (!mirror) return k;
        int c = k % 3;
        return c == 1 ? k + 1 : c == 2 ? k - 1 : k;
    }

    /** Octahedral encoding of a unit vector into OCT. */
    static void oct(float x, float y, float z) {
        float s = Math.abs(x) + Math.abs(y) + Math.abs(z) + 1e-12f;
        float a = x / s;
        float b = y / s;
        if (z < 0f) {
            float na = (1f - Math.abs(b)) * (a >= 0f ? 1f : -1f);
            float nb = (1f - Math.abs(a)) * (b >= 0f ? 1f : -1f);
            a = na;
            b = nb;
        }
        OCT[0] = a;
        OCT[1] = b;
    }

    /** Snaps to the centre of an 8-bit step. */
    static float b8(float v) {
        return (Math.round(Mth.m_14036_(v, 0f, 1f) * 255f) + 0.5f) / 255f;
    }

    /**
     * Decodes through TexZ43, halves once per skip step while both sides exceed 256, builds up to
     * seven further mip levels down to no less than 8 px, and uploads them on the render thread.
     * ok becomes true once the images are ready, even when the upload is still queued.
     */
    static final class MipTexture extends AbstractTexture {
        final ResourceLocation loc;
        final int skip;
        boolean ok;

        MipTexture(ResourceLocation loc, int skip) {
            this.loc = loc;
            this.skip = skip;
        }

        @Override
        public void m_6704_(ResourceManager rm) throws IOException {
            ok = false;
            NativeImage[] mips;
            try {
                NativeImage img = TexZ43.read(rm, loc);
                // A 2048 px map at skip 2 becomes 512; a 512 px map at skip 2 stops at 256 after
                // one halving, because 256 is not larger than 256.
                for (int s = 0; s < skip && img.m_84982_() > 256 && img.m_85084_() > 256; s++) {
                    NativeImage h = half(img);
                    img.close();
                    img = h;
                }
                int levels = 0;
                // A 256 px image gets 5 extra levels (128 down to 8); a 2048 px image reaches the
                // cap of 7 (1024 down to 16).
                while (levels < 7 && (img.m_84982_() >> (levels + 1)) >= 8
                        && (img.m_85084_() >> (levels + 1)) >= 8) {
                    levels++;
                }
                mips = new NativeImage[levels + 1];
                mips[0] = img;
                for (int l = 1; l <= levels; l++) mips[l] = half(mips[l - 1]);
            } catch (IOException e) {
                throw e;
            } catch (Throwable t) {
                throw new IOException(t);
            }
            // Off the render thread the upload is recorded for later; the images stay open until
            // it runs.
            if (!RenderSystem.isOnRenderThreadOrInit()) {
                NativeImage[] mm = mips;
                RenderSystem.recordRenderCall(() -> upload(mm));
            } else {
                upload(mips);
            }
            ok = true;
        }

        /**
         * prepareImage sizes the texture for every level before each image is written, and each
         * level is written at its own index. The anisotropy queried from the driver is kept to
         * 1..4, and any error there is ignored so the texture stays usable.
         */
        private void upload(NativeImage[] mips) {
            TextureUtil.prepareImage(m_117963_(), mips.length - 1, mips[0].m_84982_(), mips[0].m_85084_());
            GpuWarm43.queueTouch(m_117963_());
            for (int l = 0; l < mips.length; l++) {
                mips[l].m_85013_(l, 0, 0, 0, 0, mips[l].m_84982_(), mips[l].m_85084_(), true, true, mips.length > 1,
                        true);
            }
            try {
                // anisotropic filtering, up to 4x where the driver has it
                if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
                    float limit = GL11.glGetFloat(34047);
                    GlStateManager._bindTexture(m_117963_());
                    GlStateManager._texParameter(GL11.GL_TEXTURE_2D, 34046, Math.max(1f, Math.min(4f, limit)));
                }
            } catch (Throwable ignored) {}
        }

        /** A 2x2 box-filtered half of the image, per 8-bit channel. */
        private static NativeImage half(NativeImage s) {
            int w = Math.max(1, s.m_84982_() / 2);
            int h = Math.max(1, s.m_85084_() / 2);
            NativeImage d = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c0 = s.m_84985_(2 * x, 2 * y);
                    int c1 = s.m_84985_(2 * x + 1, 2 * y);
                    int c2 = s.m_84985_(2 * x, 2 * y + 1);
                    int c3 = s.m_84985_(2 * x + 1, 2 * y + 1);
                    int r = 0;
                    for (int k = 0; k < 32; k += 8) {
                        int sum = ((c0 >>> k) & 0xFF) + ((c1 >>> k) & 0xFF) + ((c2 >>> k) & 0xFF) + ((c3 >>> k) & 0xFF);
                        r |= ((sum + 2) / 4) << k;
                    }
                    d.m_84988_(x, y, r);
                }
            }
            return d;
        }
    }
}
