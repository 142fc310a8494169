/*
 * Draws a textured PBR blade mesh in one of two ways: a cached static vertex buffer drawn with a
 * shader found by reflection, or per-vertex submission through a render type. It also adds a glow
 * shell from a third mesh. preload(), which ready() also calls, first starts a daemon thread that
 * reads three meshes, the prong edge tables and four decoded texture maps; later calls upload
 * textures under a budget, then build the unmirrored and mirrored buffers, one step per call.
 * draw() detects a mirrored pose from the matrix determinant, tries drawGpu, falls back to drawCpu
 * when that returns no triangles, then draws the glow. Load and build failures are caught and
 * recorded in lastError, leaving flags that keep ready() false or force the CPU path.
 */
package dev.brivilia.ironman43.weapons.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.ironman43.client.GlowGpu43;
import dev.brivilia.ironman43.client.GpuWarm43;
import dev.brivilia.ironman43.client.MeshZ43;
import dev.brivilia.ironman43.client.Mk85Config43;
import dev.brivilia.ironman43.client.TexPump43;
import dev.brivilia.ironman43.weapons.IronManWeapons43;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BladePbr43 {
    private BladePbr43() {}


    /**
     * The three meshes share one format read by loadMesh; EDGES has its own format, read by
     * loadEdges.
     */
    static final ResourceLocation MESH = new ResourceLocation("brivilia",
            "ironman/nanoblade43_main.bin");
    
    static final ResourceLocation MESH_LOD = new ResourceLocation("brivilia",
            "ironman/nanoblade43_lod.bin");
    
    static final ResourceLocation MESH_GLOW = new ResourceLocation("brivilia",
            "ironman/nanoblade43_glow.bin");
    
    static final ResourceLocation EDGES = new ResourceLocation("brivilia",
            "ironman/nanoblade43_edges.bin");
    
    /**
     * The albedo, normal and MRAO maps are bound by bindTextures, and the glow map by the glow
     * render type; their order in MAPS fixes their PENDING and TEX slots.
     */
    static final ResourceLocation ALBEDO = new ResourceLocation("brivilia",
            "textures/entity/ironman/nanoblade43_albedo.png");
    
    static final ResourceLocation NORMAL = new ResourceLocation("brivilia",
            "textures/entity/ironman/nanoblade43_normal.png");
    
    static final ResourceLocation MRAO = new ResourceLocation("brivilia",
            "textures/entity/ironman/nanoblade43_mrao.png");
    
    static final ResourceLocation GLOW_TEX = new ResourceLocation("brivilia",
            "textures/entity/ironman/nanoblade43_glow.png");

    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    
    /** Scale from edge strength to the shader's eye-glow value. */
    static final float EYE_K = 0.45f;

    /** Glow shell brightness per unit of edge strength. */
    static final float GLOW_K = 0.12f;

    /** How far the glow shell sits out along the vertex normal. */
    static final float GLOW_OUT = 0.015f;

    /** Width of the reveal band, in reveal-distance units. */
    static final float BAND = 3.5f;
    
    /** Z of the palm the post's reveal distance is measured from. */
    static final float PALM_Z = -0.15f;
    
    /**
     * The post is the set of vertices within POST_R of the line x = 0, y = POST_Y in the x-y plane
     * (a cylinder along z), further limited in z and y by loadMesh; such vertices get reveal
     * distances below 2.
     */
    static final float POST_Y = 0.45f, POST_R = 0.85f;

    /** When off, ready() is false and the code's blade is drawn instead. */
    public static volatile boolean enabled = true;

    /**
     * Floats per vertex in Mesh.v: 0-2 position, 3-5 normal, 6-8 tangent, 9 tangent sign (only its
     * sign is used), 10-11 UV.
     */
    static final int STRIDE = 12;

    /**
     * dMin and dMax start at the extreme float values and are narrowed per vertex, so a mesh with
     * no vertices keeps them.
     */
    static final class Mesh {
        float[] v;      // nv*STRIDE floats, offset into the blade frame
        float[] d;      // per-vertex reveal distance (post first, then blade)
        int[] t;        // 3 per triangle
        int nv;
        float dMin = Float.MAX_VALUE, dMax = -Float.MAX_VALUE;
    }
    
    /**
     * Written once by the loader thread; each stays null if its load failed, and the draw code
     * checks for null before use.
     */
    static Mesh main, lod, glow;
    static boolean tried;
    static boolean texturesLoaded;

    /**
     * Also drives loading, since it calls preload on every poll. True needs the loader done, a
     * main or LOD mesh, every map uploaded, the edge tables and the CPU-path shader, but not the
     * GPU shader or buffers.
     */
    public static boolean ready() {
        if (!enabled) return false;
        preload();
        return loaded && (lod != null || main != null) && texturesLoaded && edgesOk
                && program() != null;
    }

    /** Maps decoded on the loader thread, then uploaded a budget per call. */
    static final ResourceLocation[] MAPS =
            {ALBEDO, NORMAL, MRAO, GLOW_TEX};
    /**
     * Decoded images per MAPS index, filled by the loader thread and set back to null once preload
     * hands them to TexPump43.register.
     */
    static final NativeImage[][] PENDING = new NativeImage[4][];
    /**
     * Registered uploads per MAPS index; each slot is created once, then pumped until done().
     */
    static final TexPump43[] TEX = new TexPump43[4];
    /**
     * Once set, the texture step never runs again, so texturesLoaded and ready() stay false.
     */
    static boolean texFailed;

    /**
     * Wall time of the background load in milliseconds, recorded even when the load failed.
     */
    public static double preloadMs;

    /** Starts the background load once, then advances one step per call. */
    public static void preload() {
        if (!enabled) return;
        // The first call only starts the thread and returns; each later call performs at most one
        // step: a texture upload slice, the unmirrored buffer build or the mirrored buffer build.
        if (!started) {
            started = true;
            tried = true;
            // Resolves the GPU shader class's fields here on the calling thread, so gpuFormat is
            // set before build needs it.
            gpuProgram();
            Thread th = new Thread(() -> {
                long t0 = System.nanoTime();
                try {
                    // loadMesh and loadEdges catch their own errors, so a failed mesh leaves its
                    // field null without stopping the rest; the catch here covers texture decoding
                    // and anything else that escapes.
                    main = loadMesh(MESH);
                    lod = loadMesh(MESH_LOD);
                    glow = loadMesh(MESH_GLOW);
                    loadEdges();
                    for (int idx = 0; idx < MAPS.length; idx++) {
                        PENDING[idx] = TexPump43.decode(
                                Minecraft.m_91087_().m_91098_(),
                                MAPS[idx], 8);
                    }
                } catch (Throwable e) {
                    lastError = "preload: " + e;
                    LOG.error("Superman Rise: the blade's background load "
                            + "failed (the code's blade stays)", e);
                }
                preloadMs = (System.nanoTime() - t0) / 1e6;
                // Set even after a failure, so preload moves on and the null fields or missing
                // images decide the outcome; it is volatile so the render thread sees the write.
                loaded = true;
            }, "BriviLia BladePbr43 load");
            // Made a daemon so it does not hold the JVM open, and run one step below normal
            // priority.
            th.setDaemon(true);
            th.setPriority(Thread.NORM_PRIORITY - 1);
            th.start();
            return;
        }
        if (loaded && !texturesLoaded && !texFailed) {
            try {
                // One upload budget of 6 << 20 = 6,291,456 per call, passed from map to map: each
                // pump returns what is left, and once that reaches zero the remaining maps are
                // only registered this call.
                int budget = 6 << 20;
                boolean all = true;
                for (int i = 0; i < MAPS.length; i++) {
                    if (TEX[i] == null) {
                        // A null image here means decoding failed on the loader thread; the
                        // exception goes to the catch, which ends texture loading for good.
                        if (PENDING[i] == null) throw new java.io.IOException(
                                "texture " + MAPS[i] + " did not load");
                        TEX[i] = TexPump43.register(MAPS[i], PENDING[i], 8,
                                8f);
                        PENDING[i] = null;
                    }
                    if (budget > 0) budget = TEX[i].pump(budget);
                    all &= TEX[i].done();
                }
                // Only true once every map reports done, which can take several calls.
                texturesLoaded = all;
            } catch (Throwable e) {
                texFailed = true;
                lastError = "textures: " + e;
                LOG.error("Superman Rise: cannot load the blade's maps "
                        + "(the code's blade stays)", e);
            }
        } else if (texturesLoaded && main != null && VBO[0] == null
                && gpuProgram() != null && !gpuFailed) {
            // Builds the unmirrored main-mesh buffer into slot 0; a non-null gpuProgram() in the
            // condition means gpuFormat was resolved. A failure sets gpuFailed, which sends every
            // later draw to the CPU path.
            try {
                VBO[0] = build(main, false);
                VBO_TRIS[0] = main.t.length / 3;
                gpuBuilds++;
            } catch (Throwable e) {
                gpuFailed = true;
                lastError = "gpu build: " + e;
            }
        } else if (texturesLoaded && main != null && VBO[1] == null
                && VBO[0] != null && !gpuFailed) {
            // The left mirror is its own buffer, built one call after the
            // right one.
            try {
                VBO[1] = build(main, true);
                VBO_TRIS[1] = main.t.length / 3;
                gpuBuilds++;
            } catch (Throwable e) {
                gpuFailed = true;
                lastError = "gpu build: " + e;
            }
        }
    }

    /**
     * Reveal-distance range taken from the main mesh if it loaded, else from the LOD mesh, else 0;
     * dMax likewise falls back to 1.
     */
    static float dMin() {
        return main != null ? main.dMin : lod != null ? lod.dMin : 0f;
    }
    
    static float dMax() { 
        return main != null ? main.dMax : lod != null ? lod.dMax : 1f; }

    static Field cpuShaderF, gpuShaderF;
    static VertexFormat gpuFormat;
    
    static boolean cpuLooked, gpuLooked;

    /**
     * Returns the CPU-path shader held in a static field of PbrHelmet43, reached by reflection.
     * The Field is resolved once, but its value is read on every call, so a replaced shader
     * instance is picked up.
     */
    static ShaderInstance program() {
        try {
            if (!cpuLooked) {
                cpuLooked = true;
                cpuShaderF = Class.forName("dev.brivilia.ironman43.client"
                        + ".PbrHelmet43").getDeclaredField("shader");
                cpuShaderF.setAccessible(true);
            }
            return cpuShaderF == null ? null
                    : (ShaderInstance) cpuShaderF.get(null);
        } catch (Throwable t) {
            lastError = "program: " + t;
            // Clearing the Field makes every later call return null, because cpuLooked blocks a
            // second lookup.
            cpuShaderF = null;
            return null;
        }
    }

    /**
     * Same pattern for the GPU path: PbrBodyGpu43 supplies both the vertex format used by build
     * and the shader; returns null if either could not be found.
     */
    static ShaderInstance gpuProgram() {
        try {
            if (!gpuLooked) {
                gpuLooked = true;
                Class<?> c = Class.forName("dev.brivilia.ironman43.client"
                        + ".PbrBodyGpu43");
                java.lang.reflect.Field ff = c.getDeclaredField("FORMAT");
                ff.setAccessible(true);
                gpuFormat = (VertexFormat) ff.get(null);
                gpuShaderF = c.getDeclaredField("helmShader");
                gpuShaderF.setAccessible(true);
            }
            return gpuShaderF == null || gpuFormat == null ? null
                    : (ShaderInstance) gpuShaderF.get(null);
        } catch (Throwable t) {
            lastError = "gpu program: " + t;
            gpuShaderF = null;
            return null;
        }
    }

    /** LOW quality draws the LOD mesh. */
    static boolean low() {
        // Any failure reading the setting counts as not LOW, so the main mesh is used.
        try {
            return Mk85Config43.quality() == Mk85Config43.Quality.LOW;
        } catch (Throwable t) { return false; }
    }

    /**
     * Reads one mesh: magic and version ints, vertex count, STRIDE floats per vertex, triangle
     * count, then three indices per triangle. Each vertex also gets a reveal distance and is
     * shifted into the blade frame. Any error is logged and yields null.
     */
    static Mesh loadMesh(ResourceLocation r) {
        try (InputStream raw = Minecraft.m_91087_().m_91098_()
                    .m_215595_(r);
             
                DataInputStream in = new DataInputStream(
                        new BufferedInputStream(MeshZ43.open(raw)))) {
            if (in.readInt() != 0x4E425031) { // "NBP1"
                throw new IOException("not a blade mesh");
            }
            
            int version = in.readInt();
            
            if (version != 1) {
                throw new IOException("mesh version " + version);
            }
            
            int n = in.readInt();
            
            Mesh m = new Mesh();
            
            float[] v = new float[n * STRIDE], d = new float[n];
        
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < STRIDE; k++) v[i * STRIDE + k] = in.readFloat();
                
                int o = i * STRIDE;
                
                // Classification uses the raw file coordinates, before the shift below.
                float x = v[o], y = v[o + 1], z = v[o + 2], dy = y - POST_Y;
                
                boolean post = x * x + dy * dy < POST_R * POST_R
                        && Math.abs(z - PALM_Z) < 3.4f && Math.abs(y) < 1.6f;
                
                // Post vertices reveal first, with distances in [0, 1.95] that grow away from the
                // palm plane; blade vertices get 2 + |y|, so they come later. Example: x = 0.2, y
                // = 0.5, z = 1.0 gives 0.0425 < 0.7225 and |z - PALM_Z| = 1.15, so d = 0.713. A
                // vertex at y = 5 fails the |y| test and gets 7.
                d[i] = post ? Math.min(1.95f, Math.abs(z - PALM_Z) * 0.62f)
                        : 2f + Math.abs(y);
                m.dMin = Math.min(m.dMin, d[i]);
                m.dMax = Math.max(m.dMax, d[i]);
                // Only the position is offset, by (0.3, 7.6, 0); normals, tangents and UVs stay as
                // read.
                v[o] = 0.3f + x;
                v[o + 1] = 7.6f + y;
                v[o + 2] = 0f + z;
            }
            
            int t = in.readInt();
            
            int[] ix = new int[3 * t];
            
            // These index the n vertices just read; both draw paths use them directly to read v
            // and d.
            for (int k = 0; k < ix.length; k++) ix[k] = in.readInt();
            
            m.v = v;
            m.d = d;
            m.t = ix;
            m.nv = n;
            LOG.info("Superman Rise: Meshy's V blade {}: {} vertices, {} "
                    + "triangles", r.m_135815_(), n, t);
            return m;
        } catch (Throwable e) {
            lastError = "mesh: " + e;
            LOG.error("Superman Rise: cannot load Meshy's blade {} (the "
                    + "code's blade stays)", r, e);
            return null;
        }
    }

    /** Edge tables of the two prongs: y samples, inner z, outer z. */
    static final float[][][] EDGE = new float[2][][];
    
    /**
     * Prong tip heights in blade space; prongAt scales s by these.
     */
    static final float[] TIP_Y = new float[2];
    
    /**
     * Set only after both prongs' tables were read completely.
     */
    static boolean edgesOk;

    static void loadEdges() {
        try (InputStream raw = Minecraft.m_91087_().m_91098_()
                    .m_215595_(EDGES);
             DataInputStream in = new DataInputStream(
                     new BufferedInputStream(raw))) {
            // Both ints must match, in order; the || skips reading the version after a wrong
            // magic.
            if (in.readInt() != 0x4E424531 || in.readInt() != 1) { // "NBE1"
                throw new IOException("not the blade's edge tables");
            }
            
            for (int k = 0; k < 2; k++) {
                // The first float of each prong record is read and discarded.
                in.readFloat();
                TIP_Y[k] = in.readFloat();
                int n = in.readInt();
                // Row 0 holds the y samples and rows 1 and 2 the inner and outer z at those
                // samples; interp assumes row 0 is ascending.
                float[][] e = new float[3][n];
                
                for (int i = 0; i < n; i++) {
                    e[0][i] = in.readFloat();
                    e[1][i] = in.readFloat();
                    e[2][i] = in.readFloat();
                }
                
                EDGE[k] = e;
            }
            
            edgesOk = true;
        } catch (Throwable e) {
            lastError = "edges: " + e;
            LOG.error("Superman Rise: cannot load the blade's edge tables "
                    + "(the code's blade stays)", e);
        }
    }

    /** Where prong k sits along its edge. s=0 root, s=1 tip; c: 0 =
     *  inner edge, 1 = outer edge. Blade space. */
    static float[] prongAt(int k, float s, float c, float[] out) {
        // Needs the tables from loadEdges; EDGE[k] is null until then.
        float[][] e = EDGE[k];
        // s is clamped first, so s = 0.5 with TIP_Y[k] = 4 samples y = 2.
        float y = Mth.m_14036_(s, 0f, 1f) * TIP_Y[k];
        float zi = interp(e[0], e[1], y), zo = interp(e[0], e[2], y);
        // c blends linearly between the two edges, so c = 0.5 gives the midline; the point goes to
        // WeaponsShapes43.placeBlade with x = 0.
        return WeaponsShapes43.placeBlade(0f, y, zi + (zo - zi) * c, out);
    }

    /**
     * Piecewise-linear lookup, clamped at both ends, with a linear scan for the segment. Example:
     * xs = {0, 1, 2}, ys = {0, 10, 30} and x = 1.5 stop at i = 1 and return 10 + 20 * 0.5 = 20.
     */
    private static float interp(float[] xs, float[] ys, float x) {
        int n = xs.length;
        
        if (x <= xs[0]) return ys[0];
        
        if (x >= xs[n - 1]) return ys[n - 1];
        
        // The scan stops at n - 2 at most, so i + 1 is always a valid index.
        int i = 0;
        while (i < n - 2 && x > xs[i + 1]) i++;
        return ys[i] + (ys[i + 1] - ys[i]) * (x - xs[i]) / (xs[i + 1] - xs[i]);
    }

    /**
     * Texture setup of the CPU render type; culling is on, so wound() must keep mirrored triangles
     * front-facing.
     */
    static void bindTextures() {
        RenderSystem.enableCull();
        RenderSystem.setShaderTexture(0, ALBEDO);
        RenderSystem.setShaderTexture(3, NORMAL);
        RenderSystem.setShaderTexture(4, MRAO);
    }
    
    /**
     * Created lazily on first use.
     */
    static RenderType type;

    static RenderType type() {
        if (type == null) type = Types.make();
        return type;
    }

    /**
     * Nested in RenderType so that make() can reach its protected state shards.
     */
    static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b,
                boolean c, boolean s, Runnable setup, Runnable clear) {
            super(n, f, m, b, c, s, setup, clear);
        }

        /**
         * Triangle-mode type for drawCpu with a 256 << 10 = 262,144 byte buffer; its shader comes
         * from program() each time the state is set up, and its textures from bindTextures.
         */
        static RenderType make() {
            return RenderType.m_173215_("brivilia_bladepbr43",
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES,
                    256 << 10, true, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(
                                    BladePbr43::program))
                            .m_173290_(new RenderStateShard
                                    .EmptyTextureStateShard(BladePbr43
                                        ::bindTextures, () -> {}))
                            .m_110685_(RenderStateShard.f_110134_)
                            .m_110661_(RenderStateShard.f_110158_)
                            .m_110671_(RenderStateShard.f_110152_)
                            .m_110677_(RenderStateShard.f_110154_)
                            .m_110691_(false));
        }
    }

    /**
     * Draws one blade for a row-major 3x4 pose xm (translation at 3, 7, 11) and a 3x3 normal
     * matrix xn. whole false means a partial reveal at position front; edgeOn, edgeRun and edgeT
     * drive the eye glow. Returns the triangle count drawn by whichever path ran, or 0.
     */
    static int draw(MultiBufferSource src, float[] xm, float[] xn, int light,
            int overlay, boolean whole, float front, float edgeOn,
            boolean edgeRun, float edgeT) {
        long t0 = System.nanoTime();
        // Determinant of the 3x3 part; a negative value means the pose mirrors space, as a scale
        // of -1 on one axis would.
        float det = xm[0] * (xm[5] * xm[10] - xm[6] * xm[9])
                - xm[1] * (xm[4] * xm[10] - xm[6] * xm[8])
                + xm[2] * (xm[4] * xm[9] - xm[5] * xm[8]);
        boolean left = det < 0f;
        float[] m = xm, n = xn;
        if (left) {
            // A mirrored pose: flip the X column back, the mesh mirrors itself.
            System.arraycopy(xm, 0, M12, 0, 12);
            System.arraycopy(xn, 0, N9, 0, 9);
            M12[0] = -M12[0];
            M12[4] = -M12[4];
            M12[8] = -M12[8];
            N9[0] = -N9[0];
            N9[3] = -N9[3];
            N9[6] = -N9[6];
            m = M12;
            n = N9;
        }
        int tris = 0;
        boolean gpu = false;
        // Example: edgeOn = 1 gives eye = 0.45, which is eyeCode 14.
        float eye = Mth.m_14036_(edgeOn * EYE_K, 0f, 2f);
        // The GPU path animates the edge run only during a partial reveal.
        tris = drawGpu(m, n, left, light, overlay, eye, whole, front,
                !whole && edgeRun, edgeT);
        gpu = tris > 0;
        if (!gpu) {
            // The CPU path prefers the LOD mesh whenever it exists, whatever the quality setting.
            Mesh me = lod != null ? lod : main;
            tris = me == null ? 0 : drawCpu(me, src, m, n, left, light, overlay,
                    whole, front, edgeOn, edgeRun, edgeT);
            cpuDraws++;
        }
        // Glow only on a whole draw; passing 0 makes drawGlow return early.
        drawGlow(src, m, left, whole ? edgeOn : 0f);
        frames++;
        lastGpu = gpu;
        lastTris = tris;
        lastMs = (System.nanoTime() - t0) / 1e6;
        return tris;
    }

    /**
     * Scratch for the mirrored matrices, reused by every mirrored call.
     */
    static final float[] M12 = new float[12];
    static final float[] N9 = new float[9];

    /**
     * Quantises eye glow at 31 steps per unit, clamped to 0..63; callers clamp eye to at most 2,
     * so the top code used is 62. Example: 0.45 gives round(13.95) = 14.
     */
    static int eyeCode(float eye) {
        return Math.max(0, Math.min(63, Math.round(eye * 31f)));
    }

    /**
     * Scratch positions for the CPU glow path, grown on demand and never shrunk; all three start
     * as one shared empty array.
     */
    static float[] gx = new float[0], gy = gx, gz = gx;
    /**
     * GPU copy of the glow mesh, built at most once; glowShellTried stops a failed build from
     * being retried.
     */
    static GlowGpu43.Shell glowShell;
    static boolean glowShellTried;

    /**
     * Draws the glow mesh pushed GLOW_OUT along its normals, grey at brightness min(1, GLOW_K *
     * edge) and textured by GLOW_TEX. It tries the cached GPU shell first, then submits the
     * vertices on the CPU.
     */
    static void drawGlow(MultiBufferSource src, float[] m, boolean left,
            float edge) {
        lastGlowTris = 0;
        float k = GLOW_K * edge;
        // Nothing is drawn while k <= 0.01, which is edge below about 0.083.
        if (glow == null || k <= 0.01f) return;
        Mesh g = glow;
        if (glowShell == null && !glowShellTried && GlowGpu43.ready()) {
            glowShellTried = true;
            // The shell is built unmirrored; the left flag goes to GlowGpu43.draw on each draw
            // instead.
            float[] v0 = g.v;
            float[] xyz = new float[g.nv * 3], uv = new float[g.nv * 2];
            for (int i = 0; i < g.nv; i++) {
                int o = i * STRIDE;
                xyz[i * 3] = v0[o] + v0[o + 3] * GLOW_OUT;
                xyz[i * 3 + 1] = v0[o + 1] + v0[o + 4] * GLOW_OUT;
                xyz[i * 3 + 2] = v0[o + 2] + v0[o + 5] * GLOW_OUT;
                uv[i * 2] = v0[o + 10];
                uv[i * 2 + 1] = v0[o + 11];
            }
            glowShell = GlowGpu43.build(xyz, uv, g.t);
        }
        float c0 = Math.min(1f, k);
        // If the shell is missing or its draw reports failure, control falls through to CPU
        // submission.
        if (glowShell != null && GlowGpu43.draw(src,
                WeaponsRender43.Types.glow(GLOW_TEX), glowShell, m, left,
                c0, c0, c0, 1f)) {
            lastGlowTris = glowShell.tris;
            glowDraws++;
            return;
        }
        int n = g.nv;
        if (gx.length < n) {
            gx = new float[n];
            gy = new float[n];
            gz = new float[n];
        }
        // Mirrors the mesh x for a left pose, matching the flipped matrix column from draw.
        float sx = left ? -1f : 1f;
        float[] v = g.v;
        for (int i = 0; i < n; i++) {
            int o = i * STRIDE;
            point(m, sx * (v[o] + v[o + 3] * GLOW_OUT),
                    v[o + 1] + v[o + 4] * GLOW_OUT,
                    v[o + 2] + v[o + 5] * GLOW_OUT, T3);
            gx[i] = T3[0];
            gy[i] = T3[1];
            gz[i] = T3[2];
        }
        float c = Math.min(1f, k);
        VertexConsumer vc = src.m_6299_(WeaponsRender43.Types.glow(GLOW_TEX));
        int[] t = g.t;
        // Four vertices go out per triangle, in wound order so that mirrored triangles keep their
        // facing.
        for (int tri = 0; tri + 2 < t.length; tri += 3) {
            int a = t[wound(tri, left)];
            int b = t[wound(tri + 1, left)];
            int d = t[wound(tri + 2, left)];
            glowVertex(vc, a, v, c);
            glowVertex(vc, b, v, c);
            glowVertex(vc, d, v, c);
            glowVertex(vc, d, v, c); // fourth corner repeats the third
        }
        lastGlowTris = t.length / 3;
        glowDraws++;
    }

    /**
     * Writes one glow vertex from the transformed scratch position, with grey colour c, the
     * vertex's UV, a fixed light value and an upward normal.
     */
    static void glowVertex(VertexConsumer vc, int i, float[] v, float c) {
        int o = i * STRIDE;
        vc.m_5954_(gx[i], gy[i], gz[i], c, c, c, 1f, v[o + 10], v[o + 11],
                OverlayTexture.f_118083_, 15728880, 0f, 1f, 0f);
    }

    // Slots: bit 0 = mirrored, bit 1 = LOD mesh.
    static final VertexBuffer[] VBO = new VertexBuffer[4];
    /**
     * Triangle count per slot, returned by drawGpu.
     */
    static final int[] VBO_TRIS = new int[4];
    /**
     * Set by any GPU build or draw error and never cleared; from then on draws use the CPU path.
     */
    static boolean gpuFailed;
    /**
     * Reused on every draw to pass the pose and normal matrices to the shader.
     */
    static final Matrix4f POSE = new Matrix4f();
    static final Matrix3f NM = new Matrix3f();
    /**
     * Counts GPU draws made during a partial reveal or an edge run.
     */
    public static long formGpuDraws;
    /**
     * Warm-up pose: a uniform 1/16 scale with no translation, row-major like draw's pose; WARM_Q
     * is the identity normal matrix.
     */
    static final float[] WARM_M = {0.0625f, 0f, 0f, 0f, 0f, 0.0625f, 0f, 0f,
            0f, 0f, 0.0625f, 0f};
    static final float[] WARM_Q = {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};

    /**
     * Once slot 0 exists, hands one whole, unmirrored GPU draw to GpuWarm43.run and returns its
     * result; returns false while the buffer is unbuilt or after the GPU path has failed.
     */
    public static boolean warm() {
        if (enabled && texturesLoaded && VBO[0] != null && !gpuFailed) {
            return GpuWarm43.run(() -> drawGpu(WARM_M, WARM_Q, false, 15728880,
                    OverlayTexture.f_118083_, 0f, true, 0f, false, 0f));
        }
        return false;
    }

    /**
     * Draws a static buffer with the PbrBodyGpu43 shader. It picks the slot from mirroring and
     * quality, builds it on first need, sets the uniforms, draws and returns the slot's triangle
     * count; 0 tells the caller to draw on the CPU.
     */
    static int drawGpu(float[] m, float[] q, boolean left, int light,
            int overlay, float eye, boolean whole, float front,
            boolean edgeRun, float edgeT) {
        if (gpuFailed) return 0;
        ShaderInstance sh = null;
        // Forming draws change shared shader state, which the finally block restores.
        boolean forming = !whole || edgeRun;
        try {
            sh = gpuProgram();
            // The LOD mesh is used only at LOW quality, and only if it loaded.
            boolean useLod = low() && lod != null;
            Mesh me = useLod ? lod : main;
            if (sh == null || me == null) return 0;
            // Example: a mirrored LOW draw uses slot 1 + 2 = 3; the LOD slots are built here on
            // first use, not by preload.
            int s = (left ? 1 : 0) + (useLod ? 2 : 0);
            if (VBO[s] == null) {
                VBO[s] = build(me, left);
                VBO_TRIS[s] = me.t.length / 3;
                gpuBuilds++;
            }
            // JOML's set takes column-major order, so each group of four is one column of the
            // row-major pose, and m[3], m[7], m[11] become the translation column.
            POSE.set(m[0], m[4], m[8], 0f, m[1], m[5], m[9], 0f,
                    m[2], m[6], m[10], 0f, m[3], m[7], m[11], 1f);
            // Transposes the row-major normal matrix the same way.
            NM.set(q[0], q[3], q[6], q[1], q[4], q[7], q[2], q[5], q[8]);
            sh.m_173356_("PoseMat").m_5679_(POSE);
            sh.m_173356_("NormalMat").m_200759_(NM);
            sh.m_173356_("Turn").m_7971_(1f, 0f);
            sh.m_173356_("Lift").m_5985_(0f);
            sh.m_173356_("Pivot").m_7971_(0f, 0f);
            sh.m_173356_("Cut").m_5985_(0f);
            // Same quantisation as the CPU flag byte, so both paths glow alike.
            sh.m_173356_("EyeGlow").m_5985_(eyeCode(eye) / 31f);
            // Splits the packed light and overlay values into their low and high 16-bit halves.
            sh.m_173356_("LightUV").m_7971_(light & 0xffff,
                    light >>> 16 & 0xffff);
            sh.m_173356_("OverlayUV").m_7971_(overlay & 0xffff,
                    overlay >>> 16 & 0xffff);
            if (!whole) {
                sh.m_173356_("RevCfg").m_5805_(1f, 1f, 0f, 1f);
                // Encodes the CPU reveal factor as a + b * d. With BAND = 3.5, 0.5 + 0.5 * (front
                // - d) / BAND equals 0.5 + front / 7 - d / 7, so -0.14285715 is -1 / 7. Example:
                // front = 3.5 and d = 2 give 1.0 - 0.2857 = 0.714.
                sh.m_173356_("Rev").m_5805_(0.5f + front / 7f, -0.14285715f,
                        -1e30f, 1e30f);
            }
            if (edgeRun) {
                // Replaces the EyeGlow set above with EYE_K; EyeTabA carries the numbers drawCpu
                // uses for the run: start 0.44, spread about 0.05, the current edgeT and width
                // 0.03.
                sh.m_173356_("EyeGlow").m_5985_(EYE_K);
                sh.m_173356_("EyeCfg").m_5805_(2f, 1f, 2f, 20f);
                sh.m_173356_("EyeTabA").m_5805_(0.44f, 0.049999982f, edgeT,
                        0.03f);
            }
            // The CPU render type's setup and clear run around the draw for texture and render
            // state; the buffer is bound, drawn with the current matrices and this shader, then
            // unbound.
            RenderType rt = type();
            rt.m_110185_();
            VertexBuffer vb = VBO[s];
            vb.m_85921_();
            vb.m_253207_(RenderSystem.getModelViewMatrix(),
                    RenderSystem.getProjectionMatrix(), sh);
            VertexBuffer.m_85931_();
            rt.m_110188_();
            gpuDraws++;
            if (forming) formGpuDraws++;
            return VBO_TRIS[s];
        } catch (Throwable t) {
            gpuFailed = true;
            lastError = "gpu draw: " + t;
            LOG.error("Superman Rise: the blade's static buffers failed, the "
                    + "CPU draws it", t);
            return 0;
        } finally {
            // The shader is shared: put the reveal and edge state back.
            if (forming && sh != null) {
                // Neutral values; because this runs in finally, they are restored even after a
                // failed draw.
                sh.m_173356_("RevCfg").m_5805_(0f, 0f, 0f, 1f);
                sh.m_173356_("EyeCfg").m_5805_(0f, 0f, 0f, 0f);
                sh.m_173356_("EyeTabA").m_5805_(1f, 1f, 1f, 1f);
            }
        }
    }

    /**
     * Bakes a mesh into an unindexed static buffer in gpuFormat, writing each triangle corner in
     * wound order. Per corner it writes position and UV, then three raw-float elements: the
     * normal, the tangent with a ±1 handedness, and the reveal distance. Mirroring negates every x
     * before upload.
     */
    static VertexBuffer build(Mesh me, boolean left) {
        float[] v = me.v;
        int[] t = me.t;
        float sx = left ? -1f : 1f;
        // Sized at one vertex per index: t.length times the format's vertex size in bytes.
        BufferBuilder b = new BufferBuilder(t.length * gpuFormat.m_86020_());
        b.m_166779_(VertexFormat.Mode.TRIANGLES, gpuFormat);
        for (int k = 0; k < t.length; k++) {
            int o = t[wound(k, left)] * STRIDE;
            b.m_5483_(sx * v[o], v[o + 1], v[o + 2]);
            b.m_7421_(v[o + 10], v[o + 11]);
            b.m_5832_(0, sx * v[o + 3]);
            b.m_5832_(4, v[o + 4]);
            b.m_5832_(8, v[o + 5]);
            b.m_5751_();
            b.m_5832_(0, sx * v[o + 6]);
            b.m_5832_(4, v[o + 7]);
            b.m_5832_(8, v[o + 8]);
            // Mirroring flips handedness: a positive stored sign gives 1 unmirrored and -1
            // mirrored.
            b.m_5832_(12, v[o + 9] > 0f != left ? 1f : -1f);
            b.m_5751_();
            b.m_5832_(0, me.d[t[wound(k, left)]]);
            b.m_5751_();
            b.m_5752_();
        }
        // Uploaded while bound, then unbound; the caller keeps the buffer in VBO.
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }

    /**
     * Per-vertex scratch for drawCpu, grown on demand and shared by all meshes.
     */
    static float[] px = new float[0], py = px, pz = px, qx = px, qy = px,
            qz = px, oa = px, ob = px, rv = px, ev = px;
    /**
     * Single-result scratch: T3 for point and dir, OCT for oct.
     */
    static final float[] T3 = new float[3];
    static final float[] OCT = new float[2];

    /**
     * Applies a row-major 3x4 affine matrix to a point.
     */
    static void point(float[] m, float x, float y, float z, float[] out) {
        out[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
        out[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
        out[2] = m[8] * x + m[9] * y + m[10] * z + m[11];
    }

    /**
     * Applies a 3x3 matrix, then normalises; the 1e-12 keeps a zero vector from dividing by zero,
     * and such a vector comes out as zeros.
     */
    static void dir(float[] q, float x, float y, float z, float[] out) {
        float a = q[0] * x + q[1] * y + q[2] * z;
        float b = q[3] * x + q[4] * y + q[5] * z;
        float c = q[6] * x + q[7] * y + q[8] * z;
        float l = (float) (1.0 / Math.sqrt(a * a + b * b + c * c + 1e-12));
        out[0] = a * l;
        out[1] = b * l;
        out[2] = c * l;
    }

    /**
     * Transforms every vertex once into scratch arrays, then emits one vertex per index through
     * the render type. The colour carries packed data: red and green hold the octahedral tangent,
     * blue the flag byte and alpha the reveal factor.
     */
    static int drawCpu(Mesh me, MultiBufferSource src, float[] m, float[] q,
            boolean left, int light, int overlay, boolean whole, float front,
            float edgeOn, boolean edgeRun, float edgeT) {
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
            ev = new float[n];
        }
        float sx = left ? -1f : 1f;
        float[] v = me.v;
        for (int i = 0; i < n; i++) {
            int o = i * STRIDE;
            point(m, sx * v[o], v[o + 1], v[o + 2], T3);
            px[i] = T3[0];
            py[i] = T3[1];
            pz[i] = T3[2];
            dir(q, sx * v[o + 3], v[o + 4], v[o + 5], T3);
            qx[i] = T3[0];
            qy[i] = T3[1];
            qz[i] = T3[2];
            // The tangent rides in the colour's red/green, octahedron-packed.
            dir(q, sx * v[o + 6], v[o + 7], v[o + 8], T3);
            oct(T3[0], T3[1], T3[2]);
            oa[i] = b8(OCT[0] * 0.5f + 0.5f);
            ob[i] = b8(OCT[1] * 0.5f + 0.5f);
            // Reveal factor: 1 for a whole draw; otherwise 0.5 at d = front, reaching 0 and 1 one
            // BAND either side. Example: front = 5 and d = 7 give 0.5 + 0.5 * (-0.571) = 0.214.
            float a = whole ? 1f : 0.5f + 0.5f
                    * Mth.m_14036_((front - me.d[i]) / BAND, -1f, 1f);
            rv[i] = b8(a);
            float e = edgeOn;
            if (edgeRun) {
                // During an edge run this replaces edgeOn. Each vertex's start moves from 0.44 to
                // about 0.49 as d goes from 2 to 22. Example: d = 12 gives sc = 0.5 and at =
                // 0.465, so edgeT = 0.48 feeds 0.5 into smooth.
                float sc = Mth.m_14036_((me.d[i] - 2f) / 20f, 0f, 1f);
                float at = 0.44f + 0.049999982f * sc;
                e = IronManWeapons43.smooth((edgeT - at) / 0.03f);
            }
            ev[i] = e;
        }
        VertexConsumer out = src.m_6299_(type());
        int[] t = me.t;
        for (int k = 0; k < t.length; k++) {
            int i = t[wound(k, left)];
            int o = i * STRIDE;
            // Handedness flips when mirrored, as in build.
            boolean w = v[o + 9] > 0f != left;
            int code = eyeCode(Mth.m_14036_(ev[i] * EYE_K, 0f, 2f));
            // Blue: bit 7 = tangent sign, low bits = eye-glow code.
            float flags = ((w ? 128 : 0) + code + 0.5f) / 255f;
            out.m_5954_(px[i], py[i], pz[i], oa[i], ob[i], flags, rv[i],
                    v[o + 10], v[o + 11], overlay, light, qx[i], qy[i], qz[i]);
        }
        return t.length / 3;
    }

    /** Swaps a triangle's last two corners when mirrored, keeping the
     *  winding front-facing. */
    static int wound(int k, boolean left) {
        // Example when mirrored: indices 3, 4, 5 read 3, 5, 4.
        if (!left) return k;
        int c = k % 3;
        return c == 1 ? k + 1 : c == 2 ? k - 1 : k;
    }

    /**
     * Octahedral encoding of a direction into two values in [-1, 1], left in OCT, with the lower
     * hemisphere folded outward. Example: (0, 0, -1) maps to (0, 0) and then folds to (1, 1).
     */
    static void oct(float x, float y, float z) {
        float s = Math.abs(x) + Math.abs(y) + Math.abs(z) + 1e-12f;
        float a = x / s, b = y / s;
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
        // Example: 0.5 gives round(127.5) = 128, which comes back as 128.5 / 255, the centre of
        // step 128.
        return (Math.round(Mth.m_14036_(v, 0f, 1f) * 255f) + 0.5f) / 255f;
    }

    // ---- accountability ----------------------------------------------
    public static long frames, gpuDraws, cpuDraws, gpuBuilds, glowDraws;

    /**
     * Values from the most recent draw call.
     */
    public static int lastTris, lastGlowTris;

    public static double lastMs;
    
    /**
     * Text of the last caught error, prefixed with the step that failed; empty until one occurs.
     */
    public static String lastError = "";
    
    public static boolean lastGpu;

    /**
     * Guards the one-time thread start in preload.
     */
    static boolean started;

    /**
     * Written by the loader thread when it finishes, and read on the calling thread.
     */
    static volatile boolean loaded;
}
