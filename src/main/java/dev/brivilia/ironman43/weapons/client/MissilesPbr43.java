/*
 * Loads a gzipped binary mesh of named pieces plus three texture maps, then draws any piece under
 * a caller-supplied pose matrix. preload() starts the mesh read and map decoding on Util's
 * background executor. The first ready() call joins that work, or does it synchronously if preload
 * never ran, then registers the textures; afterwards ready() only reports whether mesh, textures
 * and shader all exist, and a failed load is never retried. draw() works out mirroring from the
 * pose, tries drawGpu(), which lazily builds one static buffer per piece and winding and feeds the
 * pose through uniforms, and otherwise transforms every vertex on the CPU.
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

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.zip.GZIPInputStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The micro-missiles' PBR hand models: the mesh pieces from missiles43.bin, their three
 *  PBR maps, drawn either through static GPU buffers or vertex by vertex on the CPU. */
public final class MissilesPbr43 {
    private MissilesPbr43() {}

    static final Logger LOG = LoggerFactory.getLogger("brivilia");
    static final ResourceLocation MESH = new ResourceLocation("brivilia", "ironman43w/missiles43.bin");
    static final ResourceLocation ALBEDO = new ResourceLocation("brivilia", "textures/fx/ironman43w/missiles43_albedo.png");
    static final ResourceLocation NORMAL = new ResourceLocation("brivilia", "textures/fx/ironman43w/missiles43_normal.png");
    static final ResourceLocation MRAO   = new ResourceLocation("brivilia", "textures/fx/ironman43w/missiles43_mrao.png");

    /**
     * Piece indices; index i matches NAMES[i], and PIECES sizes every per-piece array.
     */
    public static final int SOCKET = 0, POST = 1, CAP = 2, LEG = 3, MISSILE = 4,
            POD_POST = 5, POD_BODY = 6, TUBE = 7, ROCKET = 8, PIECES = 9;
    static final String[] NAMES = {"back_socket", "back_post", "back_cap", "back_leg",
            "back_missile", "pod_post", "pod_body", "arm_tube", "rocket"};
    /**
     * Floats per vertex as read by draw and build: 0-2 position, 3-5 normal, 6-8 tangent, 9
     * handedness sign, 10-11 uv.
     */
    static final int STRIDE = 12;
    /**
     * Per-piece data filled by load(): VERTS holds nv*STRIDE floats, TRIS flat index triples, NV
     * the vertex count; a null VERTS entry means the mesh is not loaded.
     */
    static final float[][] VERTS = new float[PIECES][];
    static final int[][]   TRIS  = new int[PIECES][];
    static final int[]     NV    = new int[PIECES];
    /**
     * tried latches the first ready() call; loaded and texturesLoaded both gate ready()'s answer.
     */
    static boolean tried, loaded, texturesLoaded;
    /**
     * Running totals, only ever increased by draw.
     */
    public static long draws, triangles;
    public static String lastError = "";
    /** Kill switch: off means nothing preloads or draws. */
    public static volatile boolean enabled = true;

    /**
     * Pending background load; ready() takes it and sets it back to null.
     */
    private static CompletableFuture<NativeImage[][]> ahead;

    /** Loads the mesh and decodes the three maps on Util's background executor, so the
     *  first ready() only registers the textures. */
    public static void preload() {
        // Does nothing once ready() has run, while a load is already pending, or when switched
        // off.
        if (tried || ahead != null || !enabled) return;
        // The resource manager is fetched here, on the calling thread, and only captured by the
        // worker.
        ResourceManager rm = Minecraft.m_91087_().m_91098_();
        ahead = CompletableFuture.supplyAsync(() -> {
            // load() catches its own errors, so a bad mesh leaves loaded false without failing the
            // future; join() in ready() makes these writes visible.
            loaded = load();
            ResourceLocation[] maps = {ALBEDO, NORMAL, MRAO};
            NativeImage[][] m = new NativeImage[maps.length][];
            for (int i = 0; i < maps.length; i++) {
                // The supplier cannot throw checked exceptions, so IOException is wrapped; join()
                // rethrows it and ready() logs it.
                try { m[i] = ArrayPbr43.MipTexture.decode(rm, maps[i]); } catch (IOException e) { throw new CompletionException(e); }
            }
            return m;
        }, Util.m_183991_());
    }

    public static boolean ready() {
        if (!enabled) return false;
        // Only the first call loads; if the maps fail here, texturesLoaded stays false and ready()
        // keeps returning false.
        if (!tried) {
            tried = true;
            CompletableFuture<NativeImage[][]> a = ahead;
            ahead = null;
            if (a != null) {
                NativeImage[][] m = null;
                try { m = a.join(); } catch (Throwable e) {
                    lastError = "textures: " + e;
                    LOG.error("Superman Rise: cannot load the micro-missiles' maps (the code's shapes stay)", e);
                }
                if (m != null) loadTextures(m);
            } else {
                // Without preload the mesh and maps load synchronously, with no pre-decoded
                // images.
                loaded = load();
                loadTextures();
            }
        }
        return loaded && texturesLoaded && program() != null;
    }

    static boolean load() {
        try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(MESH);
             DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            // Header is a magic int followed by version 1; anything else aborts the load.
            if (in.readInt() != 0x4D534C31 || in.readInt() != 1) throw new IOException("not the micro-missiles' mesh"); // 'MSL1', version 1
            int n = in.readInt();
            // Each record is a UTF name, a vertex count, nv*12 floats, a triangle count and nt*3
            // ints; for nv = 100 that is 1200 floats.
            for (int p = 0; p < n; p++) {
                String name = in.readUTF();
                int nv = in.readInt();
                float[] v = new float[nv * STRIDE];
                for (int k = 0; k < v.length; k++) v[k] = in.readFloat();
                int nt = in.readInt();
                int[] t = new int[nt * 3];
                for (int k = 0; k < t.length; k++) t[k] = in.readInt();
                // Records with unknown names are read and dropped; a repeated name overwrites the
                // earlier piece.
                for (int i = 0; i < PIECES; i++) if (NAMES[i].equals(name)) { VERTS[i] = v; TRIS[i] = t; NV[i] = nv; }
            }
            // Every named piece must be present, otherwise the whole load reports failure.
            for (int i = 0; i < PIECES; i++) if (VERTS[i] == null) throw new IOException("piece " + NAMES[i] + " missing");
            LOG.info("Superman Rise: the micro-missiles' hand models loaded ({} pieces)", n);
            return true;
        } catch (Throwable e) {
            lastError = "mesh: " + e;
            LOG.error("Superman Rise: cannot load the micro-missiles' models (the code's shapes stay)", e);
            return false;
        }
    }

    static void loadTextures() { loadTextures(null); }

    static void loadTextures(NativeImage[][] pending) {
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            ResourceLocation[] maps = {ALBEDO, NORMAL, MRAO};
            for (int i = 0; i < maps.length; i++) {
                ResourceLocation r = maps[i];
                // Each map gets its pre-decoded images when preload supplied them, otherwise null.
                ArrayPbr43.MipTexture t = new ArrayPbr43.MipTexture(r, pending == null ? null : pending[i]);
                tm.m_118495_(r, t);
                // The first map that fails stops the loop, so texturesLoaded stays false.
                if (!t.ok) throw new IOException("texture " + r + " did not load");
            }
            texturesLoaded = true;
        } catch (Throwable e) {
            lastError = "textures: " + e;
            LOG.error("Superman Rise: cannot load the micro-missiles' maps (the code's shapes stay)", e);
        }
    }

    static ShaderInstance program() { return BladePbr43.program(); }
    /**
     * Culling is on, so triangle winding matters; that is why mirrored poses swap corners. Maps go
     * to texture units 0, 3 and 4.
     */
    static void bindTextures() {
        RenderSystem.enableCull();
        RenderSystem.setShaderTexture(0, ALBEDO);
        RenderSystem.setShaderTexture(3, NORMAL);
        RenderSystem.setShaderTexture(4, MRAO);
    }

    static RenderType type;
    /**
     * Built once on first use and cached.
     */
    public static RenderType type() { if (type == null) type = Types.make(); return type; }

    static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean cr, boolean so, Runnable setup, Runnable clear) { super(n, f, m, s, cr, so, setup, clear); }
        static RenderType make() {
            return m_173215_(
                    "brivilia_missiles43pbr", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 262144, true, false,
                    CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(MissilesPbr43::program))
                            .m_173290_(new RenderStateShard.EmptyTextureStateShard(MissilesPbr43::bindTextures, () -> {}))
                            .m_110685_(f_110134_).m_110661_(f_110158_).m_110671_(f_110152_).m_110677_(f_110154_)
                            .m_110691_(false));
        }
    }

    static final float[] OCT = new float[2];

    /** Draws one piece with the 3x4 pose matrix m and the 3x3 normal matrix n; pieces with
     *  reveal below 0.5 are skipped. Uses the static GPU buffers when available, otherwise
     *  writes the vertices to out. Returns the number of triangles drawn. */
    public static int draw(VertexConsumer out, int p, float[] m, float[] n,
                           int light, int overlay, float reveal) {
        float[] v = VERTS[p]; int[] t = TRIS[p];
        // reveal() returns 0 before its start time, so pieces not yet revealed cost nothing.
        if (v == null || reveal < 0.5f) return 0;
        /* a negative determinant means the pose mirrors the piece */
        boolean mirrored = m[0] * (m[5] * m[10] - m[6] * m[9])
                - m[1] * (m[4] * m[10] - m[6] * m[8])
                + m[2] * (m[4] * m[9] - m[5] * m[8]) < 0;
        // qaOldPaths forces the CPU path; reveal is clamped to at most 1 for either path.
        if (!GlowGpu43.qaOldPaths && drawGpu(p, m, n, light, overlay, Math.min(1f, reveal), mirrored)) {
            // gpuDraws counts only the draws that went through static buffers.
            draws++; gpuDraws++; triangles += t.length / 3; return t.length / 3;
        }
        float rv = BladePbr43.b8(Math.min(1f, reveal));
        // Corner order example: for triangle (a, b, c) a mirrored pose reads c = 0, 1, 2 as
        // offsets 0, 2, 1, giving (a, c, b).
        for (int k = 0; k < t.length; k += 3) for (int c = 0; c < 3; c++) {
            /* mirrored poses swap the last two corners so the winding stays front-facing */
            int i = t[k + (mirrored ? (c == 0 ? 0 : 3 - c) : c)];
            int o = i * STRIDE;
            float x = v[o], y = v[o + 1], z = v[o + 2];
            // m is a row-major 3x4 matrix: row r sits at m[4r..4r+3], with the translation in the
            // last column.
            float px = m[0] * x + m[1] * y + m[2] * z + m[3];
            float py = m[4] * x + m[5] * y + m[6] * z + m[7];
            float pz = m[8] * x + m[9] * y + m[10] * z + m[11];
            // n is a row-major 3x3 matrix applied to normal and tangent alike.
            float nx = n[0] * v[o + 3] + n[1] * v[o + 4] + n[2] * v[o + 5];
            float ny = n[3] * v[o + 3] + n[4] * v[o + 4] + n[5] * v[o + 5];
            float nz = n[6] * v[o + 3] + n[7] * v[o + 4] + n[8] * v[o + 5];
            // The 1e-12 term keeps a zero-length normal from dividing by zero; such a normal stays
            // zero.
            float nl = (float) (1.0 / Math.sqrt(nx * nx + ny * ny + nz * nz + 1e-12));
            nx *= nl; ny *= nl; nz *= nl;
            float tx = n[0] * v[o + 6] + n[1] * v[o + 7] + n[2] * v[o + 8];
            float ty = n[3] * v[o + 6] + n[4] * v[o + 7] + n[5] * v[o + 8];
            float tz = n[6] * v[o + 6] + n[7] * v[o + 7] + n[8] * v[o + 8];
            float tl = (float) (1.0 / Math.sqrt(tx * tx + ty * ty + tz * tz + 1e-12));
            oct(tx * tl, ty * tl, tz * tl);
            /* bit7 = tangent handedness, flipped by a mirrored pose */
            boolean w = (v[o + 9] > 0) != mirrored;
            // The half step centres the value in its byte: 128.5/255 when the bit is set, 0.5/255
            // when not.
            float flags = ((w ? 128f : 0f) + 0.5f) / 255f;
            // Octahedral components in [-1, 1] are remapped to [0, 1] before byte packing; the
            // flags and reveal bytes follow them.
            out.m_5954_(px, py, pz,
                    BladePbr43.b8(OCT[0] * 0.5f + 0.5f), BladePbr43.b8(OCT[1] * 0.5f + 0.5f),
                    flags, rv,
                    v[o + 10], v[o + 11], overlay, light, nx, ny, nz);
        }
        draws++; triangles += t.length / 3; return t.length / 3;
    }

    /** One static buffer per piece and winding (index = piece * 2 + mirrored). */
    static final VertexBuffer[] GPU = new VertexBuffer[PIECES * 2];
    /**
     * Latched by the first GPU exception; from then on every draw uses the CPU path.
     */
    static boolean gpuFailed;
    /**
     * Scratch matrices reused on every call.
     */
    static final Matrix4f POSE = new Matrix4f();
    static final Matrix3f NM = new Matrix3f();
    public static long gpuDraws;

    static boolean drawGpu(int p, float[] m, float[] n, int light, int overlay, float reveal, boolean mirrored) {
        if (gpuFailed) return false;
        ShaderInstance sh = BladePbr43.gpuProgram();
        // Returning false sends draw() to the CPU path whenever the GPU shader or its vertex
        // format is missing.
        if (sh == null || BladePbr43.gpuFormat == null) return false;
        try {
            // Slot example: piece 4 mirrored uses GPU[9], unmirrored GPU[8].
            int s = p * 2 + (mirrored ? 1 : 0);
            if (GPU[s] == null) GPU[s] = build(p, mirrored);
            /* the buffers hold model-space verts; the piece matrix rides PoseMat and NormalMat */
            POSE.set(m[0], m[4], m[8], 0, m[1], m[5], m[9], 0, m[2], m[6], m[10], 0, m[3], m[7], m[11], 1);
            // JOML's set takes values column by column, so the row-major m and n are passed
            // transposed.
            NM.set(n[0], n[3], n[6], n[1], n[4], n[7], n[2], n[5], n[8]);
            sh.m_173356_("PoseMat").m_5679_(POSE);
            sh.m_173356_("NormalMat").m_200759_(NM);
            sh.m_173356_("Turn").m_7971_(1f, 0f);
            sh.m_173356_("Lift").m_5985_(0f);
            sh.m_173356_("Pivot").m_7971_(0f, 0f);
            sh.m_173356_("Cut").m_5985_(0f);
            sh.m_173356_("EyeGlow").m_5985_(0f);
            // Packed light and overlay split into low and high 16 bits; 0x00F000F0 becomes (240,
            // 240).
            sh.m_173356_("LightUV").m_7971_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
            sh.m_173356_("OverlayUV").m_7971_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
            /* the reveal config is set only for this draw and reset afterwards */
            sh.m_173356_("RevCfg").m_5805_(2f, 0f, 0f, 1f);
            sh.m_173356_("Rev").m_5805_(reveal, 0f, -1e30f, 1e30f);
            RenderType rt = type();
            // The render type's setup binds the shader state and textures; its clear runs in the
            // finally below even if drawing throws.
            rt.m_110185_();
            try {
                GPU[s].m_85921_();
                GPU[s].m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), sh);
                VertexBuffer.m_85931_();
            } finally { rt.m_110188_(); sh.m_173356_("RevCfg").m_5805_(0f, 0f, 0f, 1f); }
            return true;
        } catch (Throwable e) {
            // The error is logged once, and the GPU path is never tried again.
            gpuFailed = true;
            lastError = "gpu: " + e;
            LOG.error("Superman Rise: the micro-missiles' static buffers failed, the CPU draws them", e);
            return false;
        }
    }

    static VertexBuffer build(int p, boolean mirrored) {
        float[] v = VERTS[p]; int[] t = TRIS[p];
        VertexFormat f = BladePbr43.gpuFormat;
        // t.length is already the corner count, three per triangle, so this sizes one vertex per
        // corner.
        BufferBuilder b = GlowGpu43.sharedBuilder(t.length * f.m_86020_());
        b.m_166779_(VertexFormat.Mode.TRIANGLES, f);
        for (int k = 0; k < t.length; k += 3) for (int c = 0; c < 3; c++) {
            // Same corner swap as draw(), so the mirrored buffer has its reversed winding built
            // in.
            int i = t[k + (mirrored ? (c == 0 ? 0 : 3 - c) : c)];
            int o = i * STRIDE;
            // Positions stay in model space; the pose is applied in the shader through PoseMat.
            b.m_5483_(v[o], v[o + 1], v[o + 2]);
            b.m_7421_(v[o + 10], v[o + 11]);          // uv
            b.m_5832_(0, v[o + 3]); b.m_5832_(4, v[o + 4]); b.m_5832_(8, v[o + 5]); b.m_5751_(); // n
            // The tangent's sign is handedness flipped by mirroring, matching bit7 of the CPU
            // path's flags.
            b.m_5832_(0, v[o + 6]); b.m_5832_(4, v[o + 7]); b.m_5832_(8, v[o + 8]);
            b.m_5832_(12, (v[o + 9] > 0) != mirrored ? 1f : -1f); b.m_5751_();     // tangent + sign
            b.m_5832_(0, 0f); b.m_5751_();
            b.m_5752_();
        }
        // Uploaded once and kept for the life of the class.
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_(); vb.m_231221_(b.m_231175_()); VertexBuffer.m_85931_();
        return vb;
    }

    /** Octahedral encoding of a unit vector into OCT. */
    static void oct(float x, float y, float z) {
        // Projects onto the octahedron by dividing by the L1 norm; the epsilon guards a zero
        // vector.
        float s = Math.abs(x) + Math.abs(y) + Math.abs(z) + 1e-12f;
        x /= s; y /= s;
        // Lower-hemisphere vectors are folded outward: (0, 0, -1) becomes (1, 1), while (1, 0, 0)
        // stays (1, 0).
        if (z < 0) {
            float tx = (1 - Math.abs(y)) * (x >= 0 ? 1 : -1);
            float ty = (1 - Math.abs(x)) * (y >= 0 ? 1 : -1);
            x = tx; y = ty;
        }
        OCT[0] = x; OCT[1] = y;
    }

    /** 0 before t0, then 0.5 rising to 1 between t0 and t1. */
    public static float reveal(float t, float t0, float t1) {
        // With t0 = 2 and t1 = 4, t = 3 gives 0.75 and t = 2 gives 0.5, which draw() already
        // shows; the 0.001 floor avoids dividing by zero when t1 <= t0.
        if (t < t0) return 0f;
        return 0.5f + 0.5f * Mth.m_14036_((t - t0) / Math.max(0.001f, t1 - t0), 0f, 1f);
    }
}
