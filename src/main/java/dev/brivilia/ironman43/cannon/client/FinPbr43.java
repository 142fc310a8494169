/*
 * Loads baked fin and hand meshes with their albedo, normal and mrao maps, and draws them either
 * from static GPU buffers on a shared body program or by emitting vertices through the engine's
 * buffers on the CPU. The first preload call starts a daemon worker that reads the anchor JSON,
 * decodes the meshes, bows the straight fin onto each of four spines, packs quantized vertex and
 * index staging memory and decodes mip chains. Later preload calls stream those to GL within byte
 * budgets. finsReady and handsReady register textures on first use. drawFin and drawHand try
 * drawGpu and fall back to the CPU path when it returns 0, then add a glow shell. Scratch arrays
 * such as AM, AN, CM, P3, px and the FORM object are static and reused by every call, so draws
 * must not overlap.
 */
package dev.brivilia.ironman43.cannon.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.client.TexZ43;
import dev.brivilia.ironman43.client.GlowGpu43;
import dev.brivilia.ironman43.client.GpuWarm43;
import dev.brivilia.ironman43.client.MeshZ43;
import dev.brivilia.ironman43.client.TexAhead43;
import dev.brivilia.ironman43.client.TexPump43;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cannon's Meshy-baked PBR fins and hands. The meshes and maps are loaded and decoded on a background thread,
 * then streamed to static GPU buffers and textures a budget at a time. When the PBR body program is live they are
 * drawn from those buffers; otherwise, or after any GPU failure, they are drawn through the CPU vertex path.
 */
public final class FinPbr43 {

    private FinPbr43() {}

    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    /**
     * Every asset below is resolved in the same "brivilia" namespace through this helper.
     */
    static ResourceLocation rl(String p) {
        return new ResourceLocation("brivilia", p);
    }

    /**
     * INFO is the anchor JSON read by loadInfo. The .bin files are meshes read by loadMesh: the
     * straight bakes feed the GPU packs, the _lod meshes feed the CPU path, and the _glow meshes
     * feed the glow shells.
     */
    static final ResourceLocation INFO = rl("ironman43c/finpbr.json");
    static final ResourceLocation FIN = rl("ironman43c/finpbr.bin");
    static final ResourceLocation FIN_LOD = rl("ironman43c/finpbr_lod.bin");
    static final ResourceLocation FIN_GLOW = rl("ironman43c/finpbr_glow.bin");
    static final ResourceLocation HAND = rl("ironman43c/handpbr.bin");
    static final ResourceLocation HAND_LOD = rl("ironman43c/handpbr_lod.bin");
    static final ResourceLocation HAND_GLOW = rl("ironman43c/handpbr_glow.bin");
    /**
     * Order matters: entry 0 is bound on sampler unit 0, entry 1 on unit 3 and entry 2 on unit 4
     * by Types.make.
     */
    static final ResourceLocation[] FIN_TEX = {
        rl("textures/fx/ironman43c/finpbr_albedo.png"),
        rl("textures/fx/ironman43c/finpbr_normal.png"),
        rl("textures/fx/ironman43c/finpbr_mrao.png"),
    };
    static final ResourceLocation[] HAND_TEX = {
        rl("textures/fx/ironman43c/handpbr_albedo.png"),
        rl("textures/fx/ironman43c/handpbr_normal.png"),
        rl("textures/fx/ironman43c/handpbr_mrao.png"),
    };
    static final ResourceLocation GLOW_TEX = rl("textures/fx/ironman43c/finpbr_glow.png");
    static final ResourceLocation HAND_GLOW_TEX = rl("textures/fx/ironman43c/handpbr_glow.png");
    /**
     * Index 0 is the fin glow and index 1 the hand glow, matching the slots of GLOW_PENDING and
     * GLOW_TP and the argument of GlowTexture.register.
     */
    static final ResourceLocation[] GLOWS = { GLOW_TEX, HAND_GLOW_TEX };

    /** Kill switches; volatile so they can be flipped from another thread. */
    public static volatile boolean enabled = true;
    /**
     * preload returns at once only when both flags are false; finsReady and handsReady each test
     * their own flag.
     */
    public static volatile boolean handsEnabled = true;

    /**
     * Fin eye brightness is clamp(lit * EYE_K, 0, EYE_MAX). For example power 1 and surge 0.5 give
     * lit 1.4, and 1.4 * 0.3 = 0.42, which stays under the 0.45 cap.
     */
    static final float EYE_K = 0.3f;      // fin eye emissive scale
    static final float EYE_MAX = 0.45f;
    static final float GLOW_K = 0.4f;     // fin panel glow scale
    static final float GLOW_OUT = 0.10f;  // glow shell offset along the normal
    static final float HAND_EYE_K = 0.5f; // hand eye emissive scale
    static final float HAND_EYE_MAX = 0.65f;
    /**
     * Hand eye brightness is clamp(max(power, HAND_CORE_E * energy) * HAND_EYE_K, 0,
     * HAND_EYE_MAX), so with power 0 and energy 1 it is 0.6 * 0.5 = 0.3.
     */
    static final float HAND_CORE_E = 0.6f; // share of the energy that lights the hand's eye
    static final float HAND_GLOW_K = 0.7f; // slit glow scale
    static final float HAND_CORE_K = 0.9f; // core glow scale
    static final float HAND_GLOW_OUT = 0.06f; // hand glow shell offset along the normal
    static final float HAND_CORE_R = 0.85f;   // core radius around HAND_CORE in x/z
    static final float HAND_CORE_BACK = 1.3f; // how far below HAND_CORE's y the core reaches
    /**
     * bowed scales every fin y by finHeight(k) / H0, and finThruster scales TIP's y the same way,
     * so the anchors stay on the scaled mesh.
     */
    static final float H0 = 23f;          // height of the straight fin bake
    static final int STRIDE = 12;         // floats per CPU vertex

    /**
     * One decoded mesh, 12 floats per vertex: position at 0..2, normal at 3..5, tangent at 6..8,
     * handedness of +1 or -1 at 9, and uv at 10..11. yMin and yMax are filled by loadMesh and by
     * bowed.
     */
    static final class Mesh {
        float[] v;            // stride 12: pos, normal, tangent xyz, handedness, uv0
        int[] t;              // triangle indices
        int nv;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        /**
         * +1 when most sampled triangles' geometric normals agree with the stored vertex normals,
         * else -1. The draw methods multiply it into a determinant sign to choose the winding.
         */
        int facing = 1;       // winding sign that agrees with the stored normals
    }

    /**
     * One bowed copy of the LOD mesh per fin, drawn by the CPU path. The GPU path draws the packed
     * straight bakes in FIN_GPU instead.
     */
    static final Mesh[] FIN_LODS = new Mesh[4];
    static final Mesh[] FIN_GLOWS = new Mesh[4]; // per fin: the bowed glow shell
    /**
     * The hand is stored unmirrored. The left hand is made at draw time by negating x.
     */
    static Mesh handLod;
    static Mesh handGlow;
    /**
     * Filled by coreWeights on the worker after loadInfo, so it uses the HAND_CORE read from the
     * JSON.
     */
    static float[] handGlowCore; // per glow vertex: 1 inside the core, 0 on the slit
    /**
     * Taken from the straight fin bake and passed to drawGpu. The CPU path uses each LOD mesh's
     * own facing.
     */
    static int finFacing = 1;
    static int handFacing = 1;

    // anchors from finpbr.json
    static final int BINS = 32;
    /**
     * Per-height z offset of the panel surface, 32 bins from the fin's base to its top, read by
     * finPanel. Bins past the JSON array's length stay 0.
     */
    static final float[] PANEL_Z = new float[BINS];
    /**
     * Thruster offset in straight-bake units; finThruster scales its y by the fin's height.
     */
    static final float[] TIP = {0f, 0.2f, 0.4f};
    /** Mesh-local hand anchors, overridden from finpbr.json. */
    public static final float[] HAND_MUZZLE = {-1.0f, 16.5f, 1.44f};
    public static final float[] HAND_CORE = {-1.0f, 15.1f, 1.44f};
    public static final float[] HAND_ARCH = {-1.0f, 15.0f, -1.90f};
    /**
     * Reset to 3.4 whenever the hand object lacks "rear". handLen changes only when "yMax" is
     * present, and it is floored at 1.
     */
    static float handRear = 3.4f;         // model y where the hand starts building
    static float handLen = 12.7f;         // model length from handRear to the tip

    public static boolean loaded() {
        return loaded;
    }

    /**
     * Statistics written by the draw and upload methods; nothing in this class reads them back to
     * decide anything.
     */
    public static long frames;
    public static long finGpuDraws, finCpuDraws, handGpuDraws, handCpuDraws, glowFrames, gpuBuilds, uploadFrames;
    public static long gpuBytes;         // static geometry now resident
    public static int lastTris, lastFinTris, lastHandTris, lastGlowTris;
    public static long handGlowFrames;
    public static int lastHandGlowTris;
    public static int handGlowCoreVerts;  // glow vertices marked as core
    public static float lastHandEye, lastHandCore, lastHandSlit;
    public static double lastMs, preloadMs, uploadMaxMs, lastFinMs, lastHandMs;
    public static float lastEye, lastHandReveal = 1f;
    public static String lastError = "";
    public static boolean lastFinGpu, lastHandGpu;

    static boolean started;
    /**
     * Volatile because the worker sets it after all its other writes, so the render thread sees
     * finished meshes once it reads true. It is set even when loading failed, so readiness also
     * checks finMeshes and handMeshes.
     */
    public static volatile boolean loaded;
    static Thread loader;
    /**
     * The Tried flags make texture registration happen once per part; the Ok flags keep the
     * outcome, and a failed registration is not retried.
     */
    static boolean finTexTried, finTexOk, handTexTried, handTexOk, handGlowOk;
    /**
     * Mip chains decoded on the worker and waiting for the render thread. A slot is set to null
     * once a pump or a texture takes the images.
     */
    static final NativeImage[][] FIN_PENDING = new NativeImage[3][];
    static final NativeImage[][] HAND_PENDING = new NativeImage[3][];
    /**
     * The TexAhead43.frame value at the last pump, so preload does its upload work at most once
     * per value.
     */
    private static long pumpedFrame = -1L;

    /** The first call loads the bakes and decodes the maps on a background thread; later calls send the finished
     * buffers and maps to the GPU, at most once a frame. */
    public static void preload() {
        // With both parts switched off there is nothing to load or stream.
        if (!enabled && !handsEnabled) return;
        if (started) {
            long f = TexAhead43.frame;
            if (f == pumpedFrame) return;
            pumpedFrame = f;
            // Geometry uploads first, then the maps with a 6291456-byte budget. texturesSent
            // latches once pumpTextures reports that every map is done or that it failed.
            if (loaded && !uploaded) pump();
            if (loaded && !texturesSent) texturesSent = pumpTextures(6291456);
            return;
        }
        started = true;
        gpuProgram(); // look up the GPU program and format here, before the worker reads gpuFormat
        // The worker only checks whether this captured format is non-null to decide whether to
        // build GPU staging data.
        final VertexFormat fmt = gpuFormat;
        Thread th = new Thread(() -> {
            long t0 = System.nanoTime();
            try {
                ResourceManager rm = Minecraft.m_91087_().m_91098_();
                // loadInfo must run before the meshes: coreWeights reads HAND_CORE and handBuild
                // reads handRear.
                loadInfo(rm);
                Mesh straight = loadMesh(rm, FIN);
                Mesh lod = loadMesh(rm, FIN_LOD);
                Mesh glow = loadMesh(rm, FIN_GLOW);
                // The fins count as available only when both the straight and the LOD bakes
                // loaded; the glow bake is optional.
                if (straight != null && lod != null) {
                    finFacing = straight.facing;
                    for (int k = 0; k < 4; k++) {
                        FIN_LODS[k] = bowed(lod, k);
                        FIN_GLOWS[k] = glow == null ? null : bowed(glow, k);
                        // The GPU packs come from the straight bake bowed per fin, and the CPU
                        // meshes come from the LOD bake. Nothing is packed when no GPU format was
                        // found.
                        if (fmt != null) FIN_GPU[k] = pack(bowed(straight, k), null);
                    }
                    // One index buffer serves all four fins, because bowed keeps the straight
                    // mesh's triangle array.
                    if (fmt != null) finIdx = indices(straight.t);
                    finMeshes = true;
                    straight = null;
                }
                // Decoding runs here so the render thread only uploads finished pixels.
                for (int i = 0; i < 3; i++) FIN_PENDING[i] = MipTexture.decode(rm, FIN_TEX[i]);
                Mesh hand = loadMesh(rm, HAND);
                handLod = loadMesh(rm, HAND_LOD);
                handGlow = loadMesh(rm, HAND_GLOW);
                handGlowCore = handGlow == null ? null : coreWeights(handGlow);
                if (hand != null && handLod != null) {
                    handFacing = hand.facing;
                    if (fmt != null) {
                        // The hand is packed unbowed, with per-vertex build heights in the Build
                        // attribute so a form can reveal it from the rear.
                        handGpu = pack(hand, handBuild(hand));
                        handIdx = indices(hand.t);
                    }
                    handMeshes = true;
                    hand = null;
                }
                for (int i = 0; i < 3; i++) HAND_PENDING[i] = MipTexture.decode(rm, HAND_TEX[i]);
                // The fin glow map is always decoded; the hand glow map is decoded only when its
                // mesh loaded.
                GLOW_PENDING[0] = MipTexture.decode(rm, GLOW_TEX);
                if (handGlow != null) GLOW_PENDING[1] = MipTexture.decode(rm, HAND_GLOW_TEX);
            } catch (Throwable e) {
                lastError = "preload: " + e;
                LOG.error("Superman Rise: the Meshy fin cannon's background load failed (the drawn drones stay)", e);
            }
            preloadMs = (System.nanoTime() - t0) / 1e6;
            // Written last: under the Java memory model, a thread that reads loaded as true also
            // sees every field written before this write.
            loaded = true;
        }, "BriviLia FinPbr43 load");
        // As a daemon the worker cannot keep the JVM alive at exit.
        th.setDaemon(true);
        th.setPriority(Thread.NORM_PRIORITY - 1); // below normal so the decode yields to the game's own threads
        loader = th;
        th.start();
    }

    public static boolean finsReady() {
        if (!enabled || !loaded || !finMeshes) return false;
        // The first call after loading registers the three fin maps, finishing any pump already
        // started.
        if (!finTexTried) {
            finTexTried = true;
            finTexOk = registerTextures(FIN_TEX, FIN_PENDING, FIN_TP);
            if (finTexOk) {
                try {
                    GlowTexture.register(0); // the fin glow map rides the fin entry
                } catch (Throwable t) {
                    lastError = "glow texture: " + t;
                }
            }
        }
        // The CPU helmet program must also exist, even when the GPU path draws, because the fin
        // render type's shader shard uses program().
        return finTexOk && program() != null;
    }

    // maps being streamed by a pump, and decodes waiting for their pump
    static final TexPump43[] FIN_TP = new TexPump43[3];
    static final TexPump43[] HAND_TP = new TexPump43[3];
    static final TexPump43[] GLOW_TP = new TexPump43[2];
    static final NativeImage[][] GLOW_PENDING = new NativeImage[2][];
    static boolean texturesSent;

    /** Streams the decoded maps into their textures within a byte budget. True once every map is resident, or
     * after a failure, so the caller stops asking. */
    static boolean pumpTextures(int budget) {
        // Runs only after loaded is true, so a slot that is still null means its decode failed or
        // its texture was already registered. Such a slot is skipped and does not hold back the
        // result.
        try {
            boolean all = true;
            // The sets go fin, hand, glow, so the budget is spent in that order and fin maps
            // finish first.
            for (int set = 0; set < 3; set++) {
                ResourceLocation[] tex = set == 0 ? FIN_TEX : set == 1 ? HAND_TEX : GLOWS;
                NativeImage[][] pending = set == 0 ? FIN_PENDING : set == 1 ? HAND_PENDING : GLOW_PENDING;
                TexPump43[] tp = set == 0 ? FIN_TP : set == 1 ? HAND_TP : GLOW_TP;
                for (int i = 0; i < tex.length; i++) {
                    if (tp[i] == null) {
                        NativeImage[] m = pending[i];
                        if (m == null) continue; // not decoded (yet)
                        // The pump takes the decoded images and the pending slot is cleared, so
                        // registerTextures will not build a second texture for it.
                        tp[i] = TexPump43.register(tex[i], m);
                        pending[i] = null;
                    }
                    // Once the budget reaches 0, later pumps are skipped, but done() is still
                    // asked, so the result stays false while anything is unsent.
                    if (budget > 0) budget = tp[i].pump(budget);
                    all &= tp[i].done();
                }
            }
            return all;
        } catch (Throwable e) {
            lastError = "textures: " + e;
            LOG.error("Superman Rise: the Meshy fin cannon's maps could not be sent ahead (sent when wanted)", e);
            // Returning true on failure stops preload from asking again; the maps are registered
            // later by registerTextures or GlowTexture when first needed.
            return true;
        }
    }

    public static boolean handsReady() {
        if (!handsEnabled || !loaded || !handMeshes) return false;
        if (!handTexTried) {
            handTexTried = true;
            handTexOk = registerTextures(HAND_TEX, HAND_PENDING, HAND_TP);
            // The hand glow map is registered only when the hand maps worked and the glow mesh
            // exists; handGlowOk then gates drawHandGlow.
            if (handTexOk && handGlow != null) {
                try {
                    GlowTexture.register(1);
                    handGlowOk = true;
                } catch (Throwable t) {
                    lastError = "hand glow texture: " + t;
                }
            }
        }
        return handTexOk && program() != null;
    }

    // finishes pumped maps at once; the others are registered directly from their decode
    static boolean registerTextures(ResourceLocation[] tex, NativeImage[][] pending, TexPump43[] tp) {
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            for (int i = 0; i < tex.length; i++) {
                // A map already being pumped is finished at once with an unlimited budget instead
                // of being registered again.
                if (tp[i] != null) {
                    tp[i].pump(Integer.MAX_VALUE);
                    continue;
                }
                // When the decode failed, pending[i] is null and the texture decodes the map
                // itself in m_6704_.
                MipTexture t = new MipTexture(tex[i], pending[i]);
                pending[i] = null; // the texture owns the pixels from here
                tm.m_118495_(tex[i], t);
                // ok is set only when the texture's m_6704_ completes, so a failed load throws
                // here and fails the whole set.
                if (!t.ok) throw new IOException("texture " + tex[i] + " did not load");
            }
            return true;
        } catch (Throwable e) {
            lastError = "textures: " + e;
            LOG.error("Superman Rise: cannot load the Meshy fin cannon's maps (the drawn one stays)", e);
            return false;
        }
    }

    /** Registers glow map i (0 fin, 1 hand): finishes its pump, or registers it from its decode. */
    static final class GlowTexture {
        static void register(int i) throws IOException {
            // A pumped glow map only needs its remaining bytes sent.
            if (GLOW_TP[i] != null) { GLOW_TP[i].pump(Integer.MAX_VALUE); return; }
            NativeImage[] m = GLOW_PENDING[i];
            GLOW_PENDING[i] = null;
            // Without a waiting decode, the map is decoded on the calling thread.
            MipTexture t = new MipTexture(GLOWS[i], m != null ? m : MipTexture.decode(
                    Minecraft.m_91087_().m_91098_(), GLOWS[i]));
            Minecraft.m_91087_().m_91097_().m_118495_(GLOWS[i], t);
        }
    }

    // --- assets ---

    static void loadInfo(ResourceManager rm) {
        try (InputStream in = rm.m_215595_(INFO)) {
            JsonObject j = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Any exception, such as a missing panelZ or tip array, abandons the rest of the file,
            // so anchors not yet written keep their defaults.
            if (j.has("drone")) {
                JsonObject d = j.getAsJsonObject("drone");
                JsonArray pz = d.getAsJsonArray("panelZ");
                for (int b = 0; b < BINS && b < pz.size(); b++) PANEL_Z[b] = pz.get(b).getAsFloat();
                JsonArray tp = d.getAsJsonArray("tip");
                for (int i = 0; i < 3; i++) TIP[i] = tp.get(i).getAsFloat();
            }
            if (j.has("hand")) {
                JsonObject h = j.getAsJsonObject("hand");
                f3(h, "muzzle", HAND_MUZZLE);
                f3(h, "core", HAND_CORE);
                f3(h, "arch", HAND_ARCH);
                handRear = h.has("rear") ? h.get("rear").getAsFloat() : 3.4f;
                // For example yMax 16.1 with rear 3.4 gives handLen 12.7. The max keeps the length
                // at least 1 when yMax is not above rear.
                if (h.has("yMax")) handLen = Math.max(1f, h.get("yMax").getAsFloat() - handRear);
            }
        } catch (Throwable e) {
            lastError = "info: " + e;
            LOG.error("Superman Rise: cannot read the Meshy fin cannon's anchors (defaults kept)", e);
        }
    }

    static void f3(JsonObject o, String key, float[] out) {
        // A missing or non-array key leaves out untouched, and a short array updates only its
        // leading entries.
        if (!o.has(key) || !o.get(key).isJsonArray()) return;
        JsonArray a = o.getAsJsonArray(key);
        for (int i = 0; i < 3 && i < a.size(); i++) out[i] = a.get(i).getAsFloat();
    }

    /** CLP2 mesh: positions quantized to a box, oct-coded normals and tangents, 16-bit uvs, then zigzag varint
     * deltas for the triangle indices. */
    static Mesh loadMesh(ResourceManager rm, ResourceLocation r) {
        // The resource stream is wrapped by MeshZ43.open and buffered before the fields are read.
        try (InputStream raw = rm.m_215595_(r); DataInputStream in = new DataInputStream(new BufferedInputStream(
                MeshZ43.open(raw), 65536))) {
            // The header magic and version 1 are required; any other value fails the whole mesh.
            if (in.readInt() != 0x434C5032) throw new IOException("not a CLP2 mesh");
            int version = in.readInt();
            if (version != 1) throw new IOException("mesh version " + version);
            int n = in.readInt();
            // Each position is stored as a signed 16-bit fraction of the box half extent. With mid
            // 2, half 10 and a stored 16384, the axis value is 2 + 10 * 16384 / 32767, about 7.0.
            float[] mid = {in.readFloat(), in.readFloat(), in.readFloat()};
            float[] half = {in.readFloat(), in.readFloat(), in.readFloat()};
            float[] v = new float[n * 12];
            Mesh m = new Mesh();
            // The sections follow in fixed order: all positions, all normals, tangents with their
            // sign bytes, all uvs, then the index stream. Reading any out of order misreads the
            // rest.
            for (int i = 0; i < n; i++)
                for (int a = 0; a < 3; a++) {
                    float x = mid[a] + half[a] * in.readShort() / 32767f;
                    v[i * 12 + a] = x;
                }
            for (int i = 0; i < n; i++) { m.yMin = Math.min(m.yMin, v[i * 12 + 1]); m.yMax = Math.max(m.yMax, v[i * 12 + 1]); }
            // Normals are two signed 16-bit octahedral coordinates scaled to -1..1.
            for (int i = 0; i < n; i++) octDec(in.readShort() / 32767f, in.readShort() / 32767f, v, i * 12 + 3);
            for (int i = 0; i < n; i++) {
                // Tangents are two signed bytes scaled by 1/127, followed by a byte whose sign
                // gives the handedness: 0 or more gives +1.
                octDec(in.readByte() / 127f, in.readByte() / 127f, v, i * 12 + 6);
                v[i * 12 + 9] = in.readByte() >= 0 ? 1f : -1f;
            }
            for (int i = 0; i < n; i++) {
                // Uvs are unsigned 16-bit values scaled to 0..1.
                v[i * 12 + 10] = in.readUnsignedShort() / 65535f;
                v[i * 12 + 11] = in.readUnsignedShort() / 65535f;
            }
            // nt is the triangle count and nb the byte length of the varint index stream that
            // follows.
            int nt = in.readInt();
            int nb = in.readInt();
            byte[] b = new byte[nb];
            in.readFully(b);
            int[] t = new int[nt * 3];
            int at = 0, k = 0;
            long prev = 0;
            // Each index is a base-128 varint, low 7 bits first with the high bit meaning more
            // bytes follow, zigzag-decoded and added to the previous index. For example byte 0x04
            // gives +2, so the index is 2, and byte 0x03 then gives -2, so the next index is 0.
            while (k < t.length) {
                long x = 0;
                int sh = 0, c;
                // A stream shorter than its indices need runs past b and throws, which the catch
                // below turns into a null mesh.
                do { c = b[at++] & 0xff; x |= (long) (c & 0x7f) << sh; sh += 7; } while (c >= 0x80);
                prev += (x >>> 1) ^ -(x & 1);
                t[k++] = (int) prev;
            }
            m.v = v;
            m.t = t;
            m.nv = n;
            m.facing = facing(m);
            LOG.info("Superman Rise: the Meshy fin cannon's {}: {} vertices, {} triangles", r.m_135815_(), n, nt);
            return m;
        } catch (Throwable e) {
            lastError = "mesh " + r.m_135815_() + ": " + e;
            LOG.error("Superman Rise: cannot load the Meshy fin cannon's {} (the drawn one stays)", r, e);
            return null;
        }
    }

    static void octDec(float a, float b, float[] out, int o) {
        // This inverts the octahedral mapping. Points outside the diamond, where z < 0, are folded
        // back to the lower hemisphere. For example (0.75, 0.5) gives z = -0.25, folds to (0.5,
        // 0.25) and normalizes to about (0.816, 0.408, -0.408).
        float z = 1f - Math.abs(a) - Math.abs(b);
        if (z < 0f) {
            float na = (1f - Math.abs(b)) * (a >= 0f ? 1f : -1f);
            float nb = (1f - Math.abs(a)) * (b >= 0f ? 1f : -1f);
            a = na; b = nb;
        }
        // The tiny term keeps a zero vector from dividing by zero.
        float l = (float) Math.sqrt(a * a + b * b + z * z) + 1e-12f;
        out[o] = a / l; out[o + 1] = b / l; out[o + 2] = z / l;
    }

    // which winding agrees with the stored normals, voted over every seventh triangle
    static int facing(Mesh m) {
        float[] v = m.v;
        int[] t = m.t;
        long pos = 0, neg = 0;
        // A step of 21 indices is 7 triangles, so every seventh triangle votes.
        for (int k = 0; k + 2 < t.length; k += 21) {
            int a = t[k] * 12, b = t[k + 1] * 12, c = t[k + 2] * 12;
            float e1x = v[b] - v[a], e1y = v[b + 1] - v[a + 1], e1z = v[b + 2] - v[a + 2];
            float e2x = v[c] - v[a], e2y = v[c + 1] - v[a + 1], e2z = v[c + 2] - v[a + 2];
            float cx = e1y * e2z - e1z * e2y, cy = e1z * e2x - e1x * e2z, cz = e1x * e2y - e1y * e2x;
            // The cross product of the two edges is the geometric normal, and its dot with the
            // summed corner normals is positive when the winding matches them.
            float d = cx * (v[a + 3] + v[b + 3] + v[c + 3]) + cy * (v[a + 4] + v[b + 4] + v[c + 4])
                    + cz * (v[a + 5] + v[b + 5] + v[c + 5]); // geometric normal against the summed vertex normals
            if (d > 0f) pos++; else if (d < 0f) neg++;
        }
        // Ties, including a mesh with no triangles, vote +1.
        return pos >= neg ? 1 : -1;
    }

    // --- each fin bowed onto its own spine ---

    /** Scales a straight fin to fin k's height and shears it onto fin k's spine, correcting the normals and
     * tangents for the shear. */
    static Mesh bowed(Mesh s, int k) {
        // sy rescales the straight bake to this fin's height; for example a fin height of 11.5
        // gives sy 0.5.
        float h = CannonShapes43.finHeight(k);
        float sy = h / FinPbr43.H0;
        float e = 0.01f;
        int n = s.nv;
        float[] o = new float[n * 12];
        float[] v = s.v;
        Mesh m = new Mesh();
        for (int i = 0; i < n; i++) {
            int p = i * 12;
            float y = v[p + 1] * sy;
            // Central differences with step e give the spine's x and z slopes at the scaled
            // height.
            float da = (CannonShapes43.spineX(k, y + e) - CannonShapes43.spineX(k, y - e)) / (2f * e);
            float db = (CannonShapes43.spineZ(k, y + e) - CannonShapes43.spineZ(k, y - e)) / (2f * e); // spine slopes
            // The mapping is x' = x + spineX(sy*y), y' = sy*y, z' = z + spineZ(sy*y).
            o[p] = v[p] + CannonShapes43.spineX(k, y);
            o[p + 1] = y;
            o[p + 2] = v[p + 2] + CannonShapes43.spineZ(k, y);
            // Normals take the inverse transpose of that mapping's Jacobian, (nx, ny/sy - da*nx -
            // db*nz, nz), and are then renormalized. Without this, lighting on bent parts would
            // tilt the wrong way.
            float nx = v[p + 3], ny = v[p + 4] / sy - da * v[p + 3] - db * v[p + 5], nz = v[p + 5];
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-12f;
            o[p + 3] = nx / l; o[p + 4] = ny / l; o[p + 5] = nz / l;
            // Tangents take the Jacobian itself, (tx + da*sy*ty, sy*ty, tz + db*sy*ty), and are
            // renormalized.
            float tx = v[p + 6] + da * sy * v[p + 7], ty = sy * v[p + 7], tz = v[p + 8] + db * sy * v[p + 7];
            float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz) + 1e-12f;
            o[p + 6] = tx / tl; o[p + 7] = ty / tl; o[p + 8] = tz / tl;
            o[p + 9] = v[p + 9]; o[p + 10] = v[p + 10]; o[p + 11] = v[p + 11];
            m.yMin = Math.min(m.yMin, y);
            m.yMax = Math.max(m.yMax, y);
        }
        m.v = o;
        // The triangle array is shared with the source, not copied, so every bowed fin keeps the
        // same index order.
        m.t = s.t;
        m.nv = n;
        m.facing = s.facing;
        return m;
    }

    // --- materials ---

    // looked up by reflection so there is no compile-time dependency on the helmet and body classes
    static Field cpuShaderF, gpuShaderF;
    /**
     * Set once by gpuProgram. preload calls gpuProgram before starting the worker so this is
     * filled when the worker captures it.
     */
    static VertexFormat gpuFormat;
    /**
     * Each lookup is tried once; after a failure the field stays null and every later call returns
     * null.
     */
    static boolean cpuLooked, gpuLooked;

    static ShaderInstance program() {
        try {
            if (!cpuLooked) {
                cpuLooked = true;
                cpuShaderF = Class.forName("dev.brivilia.ironman43.client.PbrHelmet43").getDeclaredField("shader");
                cpuShaderF.setAccessible(true);
            }
            // The static field is read on every call, so a program the other class assigns later
            // is picked up.
            return cpuShaderF == null ? null : (ShaderInstance) cpuShaderF.get(null);
        } catch (Throwable t) {
            lastError = "program: " + t;
            cpuShaderF = null;
            return null;
        }
    }

    /** PbrBodyGpu43's helmet program when it and its vertex format are live, else null (the CPU path draws). */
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
            // Both the program and its vertex format are needed, because the packed buffers match
            // that format.
            return gpuShaderF == null || gpuFormat == null ? null : (ShaderInstance) gpuShaderF.get(null);
        } catch (Throwable t) {
            lastError = "gpu program: " + t;
            gpuShaderF = null;
            return null;
        }
    }

    static RenderType finType;
    static RenderType handType;

    static RenderType finType() {
        // Built lazily on first use and then reused.
        if (finType == null) finType = Types.make("brivilia_finpbr43", FIN_TEX);
        return finType;
    }

    static RenderType handType() {
        if (handType == null) handType = Types.make("brivilia_handpbr43", HAND_TEX);
        return handType;
    }

    /** Entity-format render type on the helmet program, with albedo, normal and mrao bound on units 0, 3 and 4. */
    static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        static RenderType make(String name, ResourceLocation[] tex) {
            // The setup runnable binds the three maps each time this type is set up; the clear
            // runnable does nothing.
            return m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 1 << 18, true, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(FinPbr43::program))
                            .m_173290_(new RenderStateShard.EmptyTextureStateShard(() -> {
                                // The normal map goes to unit 3 and the mrao map to unit 4.
                                RenderSystem.setShaderTexture(0, tex[0]);
                                RenderSystem.setShaderTexture(3, tex[1]);
                                RenderSystem.setShaderTexture(4, tex[2]);
                            }, () -> {}))
                            .m_110685_(f_110134_)
                            .m_110661_(f_110110_) // cull off: the hull is drawn from both sides
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110691_(false));
        }
    }

    // --- GPU geometry: static buffers and VAOs, uploaded a budget at a time ---

    /** Static vertex data, 24 bytes a vertex: pos 3 x snorm16 at 0 (mid + half * value), build unorm16 at 6,
     * uv 2 x unorm16 at 8, normal 3 x snorm16 at 12, extra at 18, tangent 4 x snorm8 at 20. */
    static final class Gpu {
        ByteBuffer v;                                        // staged vertices until fully uploaded
        /**
         * vao and vaoRev share one vertex buffer and attribute setup and differ only in the
         * element buffer they bind.
         */
        int vbo, vao, vaoRev;                                // vaoRev draws the reversed winding
        /**
         * Bytes of v already sent to the GPU.
         */
        long vAt;                                            // upload progress
        boolean ready;
        /**
         * A packed position decodes as mid + half * snorm value on each axis.
         */
        final float[] mid = new float[3], half = new float[3];
        /**
         * The Build attribute decodes to buildLo + unorm * (buildHi - buildLo). Fins pack no build
         * data, so their range stays 0..1 and the value is 0.
         */
        float buildLo, buildHi = 1f;                         // range of the quantized build weight
    }

    /** Uniform state of a sculpted draw: reveal, film cap, fin fold, suction and charge. */
    static final class Form {
        /**
         * fin selects the fin uniforms; rev enables the build reveal using revA and revB.
         */
        boolean fin, rev;
        float revA, revB;
        float film = 1f;
        final float[] finA = new float[4];
        final float[] finB = new float[4];
        final float[] spine = new float[4];
        /**
         * A w of -1e30 in suck switches suction off.
         */
        final float[] suck = {0, 0, 0, -1e30f};
        final float[] charge = new float[4];
    }

    static final Form FORM = new Form(); // reused: each form is consumed by the draw it is built for
    /**
     * BOX, FIN_AM and POSE are scratch matrices rewritten for each draw; IDENT4 is the identity
     * loaded back by unform.
     */
    static final Matrix4f BOX = new Matrix4f(), FIN_AM = new Matrix4f(), IDENT4 = new Matrix4f();
    public static long formGpuDraws; // sculpted draws served by the GPU path
    static final int VSIZE = 24;
    static final int SLICE = 4194304;

    static void form(ShaderInstance sh, Form f, Gpu g) {
        sh.m_173356_("FilmCap").m_5985_(f.film);
        if (f.rev) {
            // The build range lets the program turn the packed unorm Build value back into model
            // units.
            sh.m_173356_("RevCfg").m_5805_(1f, 0f, g.buildLo, g.buildHi);
            sh.m_173356_("Rev").m_5805_(f.revA, f.revB, -1e30f, 1e30f);
        }
        if (f.fin) {
            // fins dequantize through BoxMat so the shader can bend them in model space
            BOX.translation(g.mid[0], g.mid[1], g.mid[2]).scale(g.half[0], g.half[1], g.half[2]);
            sh.m_173356_("BoxMat").m_5679_(BOX);
            sh.m_173356_("FinA").m_5805_(f.finA[0], f.finA[1], f.finA[2], f.finA[3]);
            sh.m_173356_("FinB").m_5805_(f.finB[0], f.finB[1], f.finB[2], f.finB[3]);
            sh.m_173356_("FinSpine").m_5805_(f.spine[0], f.spine[1], f.spine[2], f.spine[3]);
            // AM is row-major 3x4; this reorders it into JOML's column-major set order. AM must
            // already hold this draw's affine, which drawFin sets through affine().
            FIN_AM.set(AM[0], AM[4], AM[8], 0f,    AM[1], AM[5], AM[9], 0f,
                       AM[2], AM[6], AM[10], 0f,    AM[3], AM[7], AM[11], 1f);
            sh.m_173356_("FinAM").m_5679_(FIN_AM);
            sh.m_173356_("Suck").m_5805_(f.suck[0], f.suck[1], f.suck[2], f.suck[3]);
            sh.m_173356_("Charge").m_5805_(f.charge[0], f.charge[1], f.charge[2], f.charge[3]);
        }
    }

    /** Restores the neutral uniform values, since uniforms persist across draws. */
    static void unform(ShaderInstance sh) {
        // These values match what a plain draw expects: film cap 1, no suction, no charge and an
        // identity BoxMat.
        sh.m_173356_("RevCfg").m_5805_(0f, 0f, 0f, 1f);
        sh.m_173356_("FilmCap").m_5985_(1f);
        sh.m_173356_("FinA").m_5805_(0f, 1f, 0f, 0f);
        sh.m_173356_("Suck").m_5805_(0f, 0f, 0f, -1e30f);
        sh.m_173356_("Charge").m_5805_(0f, 0f, 0f, 0f);
        sh.m_173356_("BoxMat").m_5679_(IDENT4);
    }

    /** Fin form for fold f, suction, film and charge (charge < 0 is off). */
    static Form finForm(int k, float f, float suck, float film, float charge) {
        // Returns the shared FORM, so a later finForm or handForm call overwrites it; it must be
        // consumed by one draw first.
        Form fm = FORM;
        fm.fin = true;
        fm.rev = false;
        // film 1 gives a cap of 0.62, and film 0 leaves the cap at 1.
        fm.film = 1f - 0.38f * film;
        float h = CannonShapes43.finHeight(k);
        fm.finA[0] = 1.0f;
        // For a fin of height 20, finA is (1, 20, 5, 15): a flag, the height, and its quarter and
        // three-quarter marks.
        fm.finA[1] = h;
        fm.finA[2] = 0.25f * h;
        fm.finA[3] = 0.75f * h;
        // The fold amount scales to a half turn: f 0.5 gives 90 degrees, or about 1.571 radians.
        // Folds of 1e-3 or less count as 0.
        fm.finB[0] = f > 1e-3f ? f * 180f * 0.017453292f : 0f; // fold angle in radians
        fm.finB[1] = f;
        fm.finB[2] = 0.93f;
        float[] fin = CannonShapes43.FINS[k];
        // The spine tilt comes from FINS[k][7] in degrees, signed by finSide(k).
        float ang = (float) Math.toRadians(fin[7]);
        fm.spine[0] = fin[4];
        fm.spine[1] = CannonShapes43.finSide(k) * (float) Math.sin(ang);
        fm.spine[2] = (float) Math.cos(ang);
        if (suck > 0f) {
            float[] spot = new float[6];
            CannonShapes43.suckAt(k, spot);
            fm.suck[0] = spot[0];
            fm.suck[1] = spot[1];
            fm.suck[2] = spot[2];
            // The suction front is 40 - 14 * suck, so suck 1 gives 26, the same front the CPU path
            // uses.
            fm.suck[3] = 40f - suck * 14f;
        } else fm.suck[3] = -1e30f;
        // A negative charge clears the flag in charge[0], so the charge effect is off.
        fm.charge[0] = charge >= 0f ? 1f : 0f;
        fm.charge[1] = charge;
        return fm;
    }

    /** Hand form: the build reveal when front >= 0, plus the film cap. */
    static Form handForm(float front, float film) {
        Form fm = FORM;
        fm.fin = false;
        fm.rev = front >= 0f;
        // revA + revB * d equals 0.5 + (fr - d) / 3.2, the same ramp as the CPU path's 0.5 + 0.5 *
        // (fr - d) / 1.6. With fr 5, a vertex at build height 5 gets 0.5.
        float fr = built(front) * (handLen + 0.3f);
        fm.revA = 0.5f + fr / 3.2f;
        fm.revB = -0.3125f;
        fm.film = 1f - 0.38f * film;
        return fm;
    }

    /** Index buffers in both windings, the reversed one for mirrored poses. */
    static final class Idx {
        /**
         * fwd holds the triangles as stored and rev the same triangles with the opposite winding.
         * Both are freed after upload.
         */
        ByteBuffer fwd, rev;
        /**
         * count is the number of indices, three per triangle.
         */
        int ebo, eboRev, count;
        /**
         * Bytes of fwd and rev already uploaded.
         */
        long fAt, rAt;
        boolean ready;
    }

    static final Gpu[] FIN_GPU = new Gpu[4];
    static Idx finIdx, handIdx;
    static Gpu handGpu;
    static boolean finMeshes, handMeshes;
    /**
     * uploaded stops preload from pumping. Once gpuFailed is set, drawGpu returns 0 and pump frees
     * staging without sending.
     */
    public static boolean uploaded, gpuFailed;
    static final Matrix4f POSE = new Matrix4f();
    static final Matrix3f NM = new Matrix3f();

    static short snorm16(float x) {
        // The input is clamped to -1..1 and scaled by 32767; for example 0.5 gives 16384.
        return (short) Math.round(Mth.m_14036_(x, -1f, 1f) * 32767f);
    }

    static short unorm16(float x) {
        // 1 scales to 65535, which wraps to -1 as a short but keeps the bit pattern 0xFFFF that GL
        // reads as unsigned.
        return (short) Math.round(Mth.m_14036_(x, 0f, 1f) * 65535f);
    }

    static byte snorm8(float x) {
        return (byte) Math.round(Mth.m_14036_(x, -1f, 1f) * 127f);
    }

    /** Per-vertex build height: model y above the hand's rear. */
    static float[] handBuild(Mesh me) {
        // Heights are measured from handRear, so vertices behind the rear are negative.
        float[] d = new float[me.nv];
        for (int i = 0; i < me.nv; i++) d[i] = me.v[i * 12 + 1] - handRear;
        return d;
    }

    static Gpu pack(Mesh me, float[] d) {
        float[] v = me.v;
        int n = me.nv;
        Gpu g = new Gpu();
        for (int a = 0; a < 3; a++) {
            float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (int k = 0; k < n; k++) {
                lo = Math.min(lo, v[k * 12 + a]);
                hi = Math.max(hi, v[k * 12 + a]);
            }
            g.mid[a] = 0.5f * (lo + hi);
            // A flat axis would give half 0; the floor of 1e-4 keeps the divisions below finite.
            g.half[a] = Math.max(1e-4f, 0.5f * (hi - lo));
        }
        if (d != null) {
            float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (int k = 0; k < n; k++) {
                lo = Math.min(lo, d[k]);
                hi = Math.max(hi, d[k]);
            }
            g.buildLo = lo;
            // The same floor keeps the build range nonzero when every vertex has the same height.
            g.buildHi = Math.max(lo + 1e-4f, hi);
        }
        // Off-heap staging memory owned by this Gpu until sendVerts or freeStaged frees it.
        ByteBuffer b = MemoryUtil.memAlloc(n * 24);
        for (int k = 0; k < n; k++) {
            int o = k * 12, at = k * 24;
            b.putShort(at, snorm16((v[o] - g.mid[0]) / g.half[0]));
            b.putShort(at + 2, snorm16((v[o + 1] - g.mid[1]) / g.half[1]));
            b.putShort(at + 4, snorm16((v[o + 2] - g.mid[2]) / g.half[2]));
            // The height is stored as its position in the build range; for example a range of
            // 0..12.7 and a height of 6.35 give 0.5, stored as 32768.
            b.putShort(at + 6, d == null ? 0 : unorm16((d[k] - g.buildLo) / (g.buildHi - g.buildLo)));
            b.putShort(at + 8, unorm16(v[o + 10]));
            b.putShort(at + 10, unorm16(v[o + 11]));
            b.putShort(at + 12, snorm16(v[o + 3]));
            b.putShort(at + 14, snorm16(v[o + 4]));
            b.putShort(at + 16, snorm16(v[o + 5]));
            b.putShort(at + 18, (short) 0); // extra: unused
            b.put(at + 20, snorm8(v[o + 6]));
            b.put(at + 21, snorm8(v[o + 7]));
            b.put(at + 22, snorm8(v[o + 8]));
            // The handedness sign becomes +127 or -127 in the tangent's w.
            b.put(at + 23, (byte) (v[o + 9] > 0 ? 127 : -127));
        }
        g.v = b;
        return g;
    }

    static Idx indices(int[] t) {
        Idx x = new Idx();
        // Four bytes per index, matching the GL_UNSIGNED_INT type drawGpu draws with.
        x.fwd = MemoryUtil.memAlloc(t.length * 4);
        x.rev = MemoryUtil.memAlloc(t.length * 4);
        for (int k = 0; k < t.length; k++) {
            x.fwd.putInt(k * 4, t[k]);
            int c = k % 3; // swap two corners: the same triangle, opposite winding
            // Corners 1 and 2 of each triple swap, so (a, b, c) becomes (a, c, b).
            x.rev.putInt(k * 4, t[c == 1 ? k + 1 : c == 2 ? k - 1 : k]);
        }
        x.count = t.length;
        return x;
    }

    static void attrib(int prog, String name, int size, int type, long offset) {
        // Attributes the program does not use have no location and are skipped.
        int loc = GL20.glGetAttribLocation(prog, name);
        if (loc >= 0) {
            GL20.glEnableVertexAttribArray(loc);
            // Normalized, so signed shorts and bytes read as -1..1 and unsigned shorts as 0..1,
            // with a 24-byte stride.
            GL20.glVertexAttribPointer(loc, size, type, true, 24, offset);
        }
    }

    /** Uploads the staged index and vertex data, up to about 4 MB a call. */
    static void pump() {
        ShaderInstance sh = gpuProgram();
        if (gpuFailed || sh == null) { freeStaged(); uploaded = true; return; } // no GPU path: the CPU path draws
        long t0 = System.nanoTime();
        // The budget of 1 << 22, or 4194304 bytes, sits in an array so that sendIdx and sendVerts
        // can spend from it.
        int[] budget = {1 << 22};
        try {
            BufferUploader.m_231208_(); // unbind the immediate buffer before touching GL state directly
            // Index buffers go first: sendVerts records their ids in its VAOs and only runs once
            // they are ready.
            for (Idx x : new Idx[]{finIdx, handIdx}) if (x != null && !x.ready && budget[0] > 0) sendIdx(x, budget);
            if (finIdx != null && finIdx.ready) for (int k = 0; k < 4 && budget[0] > 0; k++)
                sendVerts(sh, FIN_GPU[k], finIdx, budget);
            if (handIdx != null && handIdx.ready && budget[0] > 0) sendVerts(sh, handGpu, handIdx, budget);
            // No VAO is left bound, so the engine's own draws are not affected.
            GlStateManager._glBindVertexArray(0);
        } catch (Throwable e) {
            // Any GL failure sends every later draw to the CPU path.
            gpuFailed = true;
            lastError = "gpu upload: " + e;
            LOG.error("Superman Rise: the Meshy fin cannon's static buffers failed, the CPU draws it", e);
        }
        boolean all = (finIdx == null || finIdx.ready) && (handIdx == null || handIdx.ready)
                && (handGpu == null || handGpu.ready);
        for (int k = 0; k < 4; k++) all &= FIN_GPU[k] == null || FIN_GPU[k].ready;
        // Done when every part is resident, or when the GPU path failed and nothing more will be
        // sent.
        uploaded = all || gpuFailed;
        if (gpuFailed) freeStaged();
        uploadFrames++;
        uploadMaxMs = Math.max(uploadMaxMs, (System.nanoTime() - t0) / 1e6);
    }

    /** Frees any staged vertex and index memory that will no longer be sent. */
    private static void freeStaged() {
        // Any buffer not yet uploaded still holds off-heap memory, which is freed here.
        for (Gpu g : new Gpu[]{FIN_GPU[0], FIN_GPU[1], FIN_GPU[2], FIN_GPU[3], handGpu})
            if (g != null && g.v != null) { MemoryUtil.memFree(g.v); g.v = null; }
        for (Idx x : new Idx[]{finIdx, handIdx}) {
            if (x == null) continue;
            if (x.fwd != null) MemoryUtil.memFree(x.fwd);
            if (x.rev != null) MemoryUtil.memFree(x.rev);
            x.fwd = x.rev = null;
        }
    }

    static void sendIdx(Idx x, int[] budget) {
        // The upload binds through GL_ARRAY_BUFFER with no VAO bound, so no VAO's element binding
        // changes. A buffer object can later be bound to any target.
        GlStateManager._glBindVertexArray(0);
        if (x.ebo == 0) {
            x.ebo = GlStateManager._glGenBuffers();
            x.eboRev = GlStateManager._glGenBuffers();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, x.ebo);
            // Each buffer gets its full size once here; the data follows in slices.
            GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, x.fwd.capacity(), GL15.GL_STATIC_DRAW);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, x.eboRev);
            GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, x.rev.capacity(), GL15.GL_STATIC_DRAW);
        }
        // Forward indices go first, then reversed ones, each capped by the budget. For example 3
        // MB each with a 4 MB budget sends all of fwd and 1 MB of rev, and the next call sends the
        // last 2 MB.
        if (x.fAt < x.fwd.capacity()) {
            int n = (int) Math.min(budget[0], x.fwd.capacity() - x.fAt);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, x.ebo);
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, x.fAt, x.fwd.slice((int) x.fAt, n));
            x.fAt += n;
            budget[0] -= n;
        }
        if (budget[0] > 0 && x.fAt >= x.fwd.capacity() && x.rAt < x.rev.capacity()) {
            int n = (int) Math.min(budget[0], x.rev.capacity() - x.rAt);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, x.eboRev);
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, x.rAt, x.rev.slice((int) x.rAt, n));
            x.rAt += n;
            budget[0] -= n;
        }
        // Once both are resident, the staging memory is freed and its size is counted in gpuBytes.
        if (x.fAt >= x.fwd.capacity() && x.rAt >= x.rev.capacity()) {
            gpuBytes += x.fwd.capacity() + x.rev.capacity();
            MemoryUtil.memFree(x.fwd);
            MemoryUtil.memFree(x.rev);
            x.fwd = x.rev = null;
            x.ready = true;
        }
    }

    static void sendVerts(ShaderInstance sh, Gpu g, Idx x, int[] budget) {
        if (g == null || g.ready) return;
        if (g.vao == 0) { // create the vbo and one vao per winding
            g.vbo = GlStateManager._glGenBuffers();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, g.vbo);
            GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, g.v.capacity(), GL15.GL_STATIC_DRAW);
            // Attribute locations come from the program at creation, so the VAOs fit that
            // program's layout.
            int prog = sh.m_108943_();
            for (int pass = 0; pass < 2; pass++) {
                int vao = GlStateManager._glGenVertexArrays();
                GlStateManager._glBindVertexArray(vao);
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, g.vbo);
                attrib(prog, "Position", 3, GL11.GL_SHORT, 0);
                attrib(prog, "UV0", 2, GL11.GL_UNSIGNED_SHORT, 8);
                attrib(prog, "Normal", 3, GL11.GL_SHORT, 12);
                attrib(prog, "Tangent", 4, GL11.GL_BYTE, 20);
                attrib(prog, "Build", 1, GL11.GL_UNSIGNED_SHORT, 6);
                attrib(prog, "Extra", 1, GL11.GL_UNSIGNED_SHORT, 18);
                // The element buffer binding is part of VAO state, so binding it while the VAO is
                // bound records it. Pass 0 gets the forward indices and pass 1 the reversed ones.
                GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, pass == 0 ? x.ebo : x.eboRev);
                if (pass == 0) g.vao = vao; else g.vaoRev = vao;
            }
            GlStateManager._glBindVertexArray(0);
        }
        if (g.vAt < g.v.capacity()) {
            int n = (int) Math.min(budget[0], g.v.capacity() - g.vAt);
            // The VAO is unbound so the vertex upload below cannot change its state.
            GlStateManager._glBindVertexArray(0);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, g.vbo);
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, g.vAt, g.v.slice((int) g.vAt, n));
            g.vAt += n;
            budget[0] -= n;
        }
        // The vertex data is freed once it is fully resident, and the buffer counts as built.
        if (g.vAt >= g.v.capacity()) {
            gpuBytes += g.v.capacity();
            MemoryUtil.memFree(g.v);
            g.v = null;
            g.ready = true;
            gpuBuilds++;
        }
    }

    /** Draws static geometry with pose m (3x4) and normal matrix q; returns the triangles drawn, 0 when the GPU
     * path is not available. */
    static int drawGpu(Gpu g, Idx x, RenderType rt, int facing, float[] m, float[] q, int light, int overlay, float eye,
            Form fm) {
        // Returning 0 for any missing piece lets the caller fall back to the CPU path.
        if (gpuFailed || g == null || !g.ready || x == null || !x.ready) return 0;
        ShaderInstance sh = null;
        try {
            sh = gpuProgram();
            if (sh == null) return 0;
            // A negative determinant times facing means the pose mirrors the mesh. For example
            // warm's mirrored pose has det -s^3 and facing 1, so it draws vaoRev.
            boolean rev = det3(m) * facing < 0f; // mirrored pose: draw the reversed winding
            // m is row-major 3x4; the arguments reorder it into JOML's column-major order.
            POSE.set(m[0], m[4], m[8], 0f,  m[1], m[5], m[9], 0f,  m[2], m[6], m[10], 0f,  m[3], m[7], m[11], 1f);
            boolean fin = fm != null && fm.fin;
            // Draws that are not fins, including fins drawn with no form, fold the dequantize box
            // into POSE. Fins with a form get it through BoxMat in form() instead.
            if (!fin) POSE.translate(g.mid[0], g.mid[1], g.mid[2]).scale(g.half[0], g.half[1], g.half[2]);
            // q is a row-major 3x3 normal matrix, reordered the same way.
            NM.set(q[0], q[3], q[6], q[1], q[4], q[7], q[2], q[5], q[8]);
            sh.m_173356_("PoseMat").m_5679_(POSE);
            sh.m_173356_("NormalMat").m_200759_(NM);
            // These are set to fixed values on each draw, since uniforms keep their last value
            // between draws.
            sh.m_173356_("Turn").m_7971_(1f, 0f);
            sh.m_173356_("Lift").m_5985_(0f);
            sh.m_173356_("Pivot").m_7971_(0f, 0f);
            sh.m_173356_("Cut").m_5985_(0f);
            // Fins pass the raw eye value. Other parts pass it quantized in steps of 1/31, so 0.3
            // becomes 9/31, about 0.290.
            sh.m_173356_("EyeGlow").m_5985_(fin ? eye : eyeCode(eye) / 31f);
            if (fm != null) form(sh, fm, g);
            // The packed light and overlay ints split into their low and high 16 bits as two
            // coordinates.
            sh.m_173356_("LightUV").m_7971_(light & 0xffff, light >>> 16 & 0xffff);
            sh.m_173356_("OverlayUV").m_7971_(overlay & 0xffff, overlay >>> 16 & 0xffff);
            // Setting up the render type binds the maps, which the loop below then copies into the
            // program's samplers 0..11.
            rt.m_110185_();
            for (int i = 0; i < 12; i++) sh.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
            // the engine's standard uniforms, as its own draw would set them
            if (sh.f_173308_ != null) sh.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
            if (sh.f_173309_ != null) sh.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
            if (sh.f_200956_ != null) sh.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
            if (sh.f_173312_ != null) sh.f_173312_.m_5941_(RenderSystem.getShaderColor());
            if (sh.f_267422_ != null) sh.f_267422_.m_5985_(RenderSystem.getShaderGlintAlpha());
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
            sh.m_173363_();
            // The engine's immediate buffer state is cleared before a VAO is bound directly.
            BufferUploader.m_231208_();
            GlStateManager._glBindVertexArray(rev ? g.vaoRev : g.vao);
            GlStateManager._drawElements(GL11.GL_TRIANGLES, x.count, GL11.GL_UNSIGNED_INT, 0L);
            GlStateManager._glBindVertexArray(0);
            // Clearing the program and then the render type undoes the setup calls in reverse
            // order.
            sh.m_173362_();
            rt.m_110188_();
            if (fm != null) formGpuDraws++;
            // The triangle count, always above 0 on success, which tells the caller the GPU drew.
            return x.count / 3;
        } catch (Throwable t) {
            gpuFailed = true;
            lastError = "gpu draw: " + t;
            LOG.error("Superman Rise: the Meshy fin cannon's static buffers failed, the CPU draws it", t);
            return 0;
        } finally {
            // The form uniforms are reset on every exit, including failures, whenever a form was
            // applied to an obtained program.
            if (fm != null && sh != null) unform(sh);
        }
    }

    static int eyeCode(float eye) {
        // The eye value scales by 31, rounds and is clamped to 0..63; for example 0.45 gives 14.
        return Math.max(0, Math.min(63, Math.round(eye * 31f)));
    }

    // scratch: model affine and its normal matrix, composed pose, and per-vertex outputs
    static final float[] AM = new float[12];
    static final float[] AN = new float[9];
    static final float[] CM = new float[12];
    static final float[] CN = new float[9];
    static final float[] E6 = new float[6];
    static final float[] P3 = new float[3];
    static final float[] N3 = new float[3];
    static final float[] T3 = new float[3];
    static final float[] OCT = new float[2];

    /** Stores affine a in AM and its inverse transpose (the normal matrix) in AN. */
    static void affine(float[] a) {
        // AM must hold this affine before compose, poseFin or form read it.
        System.arraycopy(a, 0, AM, 0, 12);
        float a00 = a[0], a01 = a[1], a02 = a[2];
        float a10 = a[4], a11 = a[5], a12 = a[6];
        float a20 = a[8], a21 = a[9], a22 = a[10];
        // The cofactors divided by the determinant give the inverse transpose; a uniform scale of
        // 2 gives 0.5 on AN's diagonal. A near-singular matrix gives an all-zero normal matrix.
        float c00 = a11 * a22 - a12 * a21, c01 = a12 * a20 - a10 * a22, c02 = a10 * a21 - a11 * a20;
        float c10 = a02 * a21 - a01 * a22, c11 = a00 * a22 - a02 * a20, c12 = a01 * a20 - a00 * a21;
        float c20 = a01 * a12 - a02 * a11, c21 = a02 * a10 - a00 * a12, c22 = a00 * a11 - a01 * a10;
        float det = a00 * c00 + a01 * c01 + a02 * c02;
        float s = Math.abs(det) < 1e-12f ? 0f : 1f / det;
        AN[0] = c00 * s; AN[1] = c01 * s; AN[2] = c02 * s;
        AN[3] = c10 * s; AN[4] = c11 * s; AN[5] = c12 * s;
        AN[6] = c20 * s; AN[7] = c21 * s; AN[8] = c22 * s;
    }

    /** CM = xf.m * AM and CN = xf.n * AN. */
    static void compose(CannonRender43.Xf xf) {
        // Only xf's translation is added in column 3, since AM's translation is carried through
        // the product.
        float[] m = xf.m;
        float[] n = xf.n;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                float s = m[r * 4] * AM[c] + m[r * 4 + 1] * AM[4 + c] + m[r * 4 + 2] * AM[8 + c];
                CM[r * 4 + c] = c < 3 ? s : s + m[r * 4 + 3];
            }
            for (int c = 0; c < 3; c++)
                CN[r * 3 + c] = n[r * 3] * AN[c] + n[r * 3 + 1] * AN[3 + c] + n[r * 3 + 2] * AN[6 + c];
        }
    }

    /**
     * Draws fin k with the model affine a under xf. It tries the GPU path with a form unless the
     * fin is still, falls back to the CPU mesh, then adds the glow unless suction or film is
     * strong. It returns five ints: triangles drawn at 0 and glow triangles at 3.
     */
    static int[] drawFin(CannonRender43.Out o, CannonRender43.Xf xf, int k, float[] a, float fold, float curl,
            float suck, float film, float power, float charge, float surge) {
        long t0 = System.nanoTime();
        affine(a);
        // For example power 1 with surge 0.5 gives lit 1.4.
        float lit = power * (1f + 0.8f * surge);
        float eye = Mth.m_14036_(lit * EYE_K, 0f, EYE_MAX);
        int n;
        boolean gpu;
        // Fold and curl drive the same hinge, and the larger one wins.
        float f = Math.max(fold, curl);
        // A still fin passes no form, so the program draws with its neutral uniforms.
        boolean still = f <= 0.001f && suck <= 0f && film <= 0.001f && charge < 0f;
        compose(xf);
        n = drawGpu(FIN_GPU[k], finIdx, finType(), finFacing, CM, CN, o.light, o.overlay, eye,
                still ? null : finForm(k, f, suck, film, charge));
        gpu = n > 0;
        if (gpu) {
            finGpuDraws++;
        } else {
            n = drawFinCpu(o, xf, k, f, suck, film, eye, charge);
            finCpuDraws++;
        }
        // Glow brightness drops with film: lit 1 with film 0.4 gives 0.6.
        int g = !(suck > 0.05f) && !(film > 0.5f) ? drawFinGlow(o, xf, k, f, lit * (1f - film), charge) : 0;
        lastFinGpu = gpu;
        lastFinTris = n;
        lastEye = eye;
        lastFinMs = (System.nanoTime() - t0) / 1e6;
        frames++;
        return new int[]{n, 0, 0, g, 0};
    }

    /** Brightness at fin height y while the charge front climbs the fin (1 when charge < 0). */
    static float chargeAt(int k, float y, float charge) {
        // A negative charge means no charge effect, so full brightness.
        if (charge < 0f) return 1f;
        // e is how far the charge front has climbed past this height's fraction of the fin. The
        // base level ramps 0 to 1 over 0.1, a band peaking at 0.9 sits at e = 0.03 while charge <
        // 1.08, and the sum is capped at 1.6. For example charge 0.5 at fraction 0.47 gives e
        // 0.03, and 0.3 + 0.9 = 1.2.
        float e = charge - y / CannonShapes43.finHeight(k);
        float l = Mth.m_14036_(e / 0.1f, 0f, 1f);
        float b = (e - 0.03f) / 0.05f;
        return Math.min(1.6f, l + (charge < 1.08f ? 0.9f * (float) Math.exp(-b * b) : 0f));
    }

    // CPU vertex scratch: position, normal, oct tangent, reveal, eye code
    static float[] px = new float[0];
    static float[] py = px, pz = px, qx = px, qy = px, qz = px, oa = px, ob = px, rv = px, ec = px;

    static void grow(int n) {
        if (px.length < n) {
            px = new float[n]; py = new float[n]; pz = new float[n];
            qx = new float[n]; qy = new float[n]; qz = new float[n];
            oa = new float[n]; ob = new float[n]; rv = new float[n]; ec = new float[n];
        }
    }

    /** Folds a fin vertex by f, takes it through AM and xf: the final position in P3, normal in N3, tangent in T3,
     * and the AM-space position in E6[3..5]. */
    static void poseFin(CannonRender43.Xf xf, int k, float f, float x, float y, float z, float nx, float ny, float nz,
            float tx, float ty, float tz) {
        if (f > 0.001f) {
            // hingePoint runs twice, once carrying the normal and once the tangent. The folded
            // position from the first call is saved before the second call overwrites P3.
            CannonShapes43.hingePoint(k, f, x, y, z, nx, ny, nz, P3, N3);
            float sx = P3[0], sy = P3[1], sz = P3[2];
            CannonShapes43.hingePoint(k, f, x, y, z, tx, ty, tz, P3, T3);
            x = sx; y = sy; z = sz;
            nx = N3[0]; ny = N3[1]; nz = N3[2];
            tx = T3[0]; ty = T3[1]; tz = T3[2];
        }
        // The position takes the full affine, the normal takes AN, and the tangent takes only AM's
        // linear part.
        float wx = AM[0] * x + AM[1] * y + AM[2] * z + AM[3];
        float wy = AM[4] * x + AM[5] * y + AM[6] * z + AM[7];
        float wz = AM[8] * x + AM[9] * y + AM[10] * z + AM[11];
        float vx = AN[0] * nx + AN[1] * ny + AN[2] * nz;
        float vy = AN[3] * nx + AN[4] * ny + AN[5] * nz;
        float vz = AN[6] * nx + AN[7] * ny + AN[8] * nz;
        float ux = AM[0] * tx + AM[1] * ty + AM[2] * tz;
        float uy = AM[4] * tx + AM[5] * ty + AM[6] * tz;
        float uz = AM[8] * tx + AM[9] * ty + AM[10] * tz;
        P3[0] = wx; P3[1] = wy; P3[2] = wz;
        // T3 briefly holds the final position, so it is copied out before xf.dir reuses T3 for the
        // tangent.
        xf.point(wx, wy, wz, T3);
        float ox = T3[0], oy = T3[1], oz = T3[2];
        xf.dir(vx, vy, vz, N3);
        xf.dir(ux, uy, uz, T3);
        // The AM-space position is kept for drawFinCpu's suction distance, which is measured
        // before xf.
        E6[3] = wx; E6[4] = wy; E6[5] = wz;
        P3[0] = ox; P3[1] = oy; P3[2] = oz;
    }

    /**
     * The CPU fallback for fin k. It poses every LOD vertex into the scratch arrays, packs the
     * tangent, reveal and eye code into color and alpha, then emits the triangles into the fin
     * render type. It returns the triangle count, or 0 when the LOD mesh is missing.
     */
    static int drawFinCpu(CannonRender43.Out o, CannonRender43.Xf xf, int k, float f, float suck, float film, float eye,
            float charge) {
        Mesh me = FIN_LODS[k];
        if (me == null) return 0;
        int n = me.nv;
        grow(n);
        float[] v = me.v;
        float[] spot = new float[6];
        CannonShapes43.suckAt(k, spot);
        float front = 40f - suck * 14f;
        float filmCap = 1f - 0.38f * film;
        // The winding reverses when the product of both determinants and the mesh facing is
        // negative.
        float detA = det3(AM);
        float detX = det3(xf.m);
        for (int i = 0; i < n; i++) {
            int p = i * 12;
            poseFin(xf, k, f, v[p], v[p + 1], v[p + 2], v[p + 3], v[p + 4], v[p + 5], v[p + 6], v[p + 7], v[p + 8]);
            px[i] = P3[0]; py[i] = P3[1]; pz[i] = P3[2];
            qx[i] = N3[0]; qy[i] = N3[1]; qz[i] = N3[2];
            oct(T3[0], T3[1], T3[2]);
            oa[i] = b8(OCT[0] * 0.5f + 0.5f);
            ob[i] = b8(OCT[1] * 0.5f + 0.5f);
            float r = filmCap;
            if (suck > 0f) {
                float dx = E6[3] - spot[0], dy = E6[4] - spot[1], dz = E6[5] - spot[2];
                // Suction reveal is 0.5 + 0.5 * clamp((front - dv) / 1.6, -1, 1) with dv = 40 -
                // distance. For example suck 1 gives front 26, and a vertex 15 away gives dv 25
                // and reveal 0.8125 before the film cap.
                float dv = 40f - (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                r = Math.min(r, 0.5f + 0.5f * Mth.m_14036_((front - dv) / 1.6f, -1f, 1f));
            }
            rv[i] = b8(r);
            // The LOD's y is already scaled to the fin height, so chargeAt turns it into a
            // fraction of the fin. Brightness above 1 is capped here.
            ec[i] = eyeCode(eye * Math.min(1f, chargeAt(k, v[p + 1], charge)));
        }
        VertexConsumer out = o.src.m_6299_(finType());
        emit(out, me, detA * detX * me.facing < 0f, false, o.light, o.overlay);
        return me.t.length / 3;
    }

    /** Emits the scratch vertices: tangent oct code and flags in the color, reveal in alpha. */
    static void emit(VertexConsumer out, Mesh me, boolean rev, boolean mirror, int light, int overlay) {
        float[] v = me.v;
        int[] t = me.t;
        for (int k = 0; k < t.length; k++) {
            int c = k % 3;
            // The same corner swap as indices() gives the reversed winding.
            int i = t[rev ? (c == 1 ? k + 1 : c == 2 ? k - 1 : k) : k];
            int p = i * 12;
            // Mirroring flips the tangent handedness bit.
            boolean w = (v[p + 9] > 0f) != mirror;
            // The eye code sits in the low bits and handedness in bit 7; the +0.5 centers the
            // value in its 8-bit step. For example handedness set and code 9 give (128 + 9 + 0.5)
            // / 255.
            float flags = ((w ? 128 : 0) + ec[i] + 0.5f) / 255f; // bit 7: tangent handedness, low bits: eye code
            out.m_5954_(px[i], py[i], pz[i], oa[i], ob[i], flags, rv[i], v[p + 10], v[p + 11], overlay, light, qx[i],
                    qy[i], qz[i]);
        }
    }

    /**
     * Determinant of the upper-left 3x3 of a row-major 3x4; it is negative when the transform
     * mirrors, for example MIR gives -1.
     */
    static float det3(float[] m) {
        return m[0] * (m[5] * m[10] - m[6] * m[9]) - m[1] * (m[4] * m[10] - m[6] * m[8])
                + m[2] * (m[4] * m[9] - m[5] * m[8]);
    }

    // glow vertex scratch: position and brightness
    static float[] gx = new float[0];
    static float[] gy = gx, gz = gx, gc = gx;
    /**
     * warmStep counts calls: steps 0 to 3 warm the four fins and step 4 warms the hand.
     */
    static boolean warmed;
    static int warmStep;

    /** Draws each static mesh once off screen, one mesh per call (plain, mirrored and sculpted), so the driver
     * compiles its variants before the first real draw. True when done or nothing needs warming. */
    public static boolean warm() {
        // Once the GPU path failed, or both parts are off, there is nothing to warm and callers
        // can stop.
        if (gpuFailed || warmed || (!enabled && !handsEnabled)) return true;
        // Warming waits for loading, uploads, the map stream and the GPU program; until then it
        // reports not done.
        if (!loaded || !uploaded || !texturesSent || gpuProgram() == null) return false;
        final float s = 0.0625f;
        // The mirrored matrix negates x, so its determinant is negative and drawGpu picks the
        // reversed winding.
        final float[] m = {s, 0, 0, 0,  0, s, 0, 0,  0, 0, s, 0};
        final float[] mm = {-s, 0, 0, 0,  0, s, 0, 0,  0, 0, s, 0}; // det < 0: the reversed winding
        final float[] q = {1, 0, 0,  0, 1, 0,  0, 0, 1};
        final int off = OverlayTexture.f_118083_;
        // The step is captured before the increment so the runnable sees its own value.
        int k = warmStep++;
        GpuWarm43.run(() -> {
            if (k < FIN_GPU.length) {
                if (FIN_GPU[k] != null) {
                    drawGpu(FIN_GPU[k], finIdx, finType(), finFacing, m, q, 15728880, off, 0f, null);
                    drawGpu(FIN_GPU[k], finIdx, finType(), finFacing, mm, q, 15728880, off, 0f, null);
                    drawGpu(FIN_GPU[k], finIdx, finType(), finFacing, m, q, 15728880, off, 0f,
                            finForm(k, 0.5f, 0f, 0f, -1f));
                }
            } else if (handGpu != null) {
                drawGpu(handGpu, handIdx, handType(), handFacing, m, q, 15728880, off, 0f, null);
                drawGpu(handGpu, handIdx, handType(), handFacing, mm, q, 15728880, off, 0f, null);
                drawGpu(handGpu, handIdx, handType(), handFacing, m, q, 15728880, off, 0f, handForm(0.5f, 0f));
            }
        });
        // After the fifth call warmStep is 5, which is past the four fins.
        if (warmStep > FIN_GPU.length) warmed = true;
        return warmed;
    }

    /**
     * One static shell per fin, built once. FIN_SHELL_TRIED keeps a failed build from being
     * retried.
     */
    static final GlowGpu43.Shell[] FIN_SHELLS = new GlowGpu43.Shell[4];
    static final boolean[] FIN_SHELL_TRIED = new boolean[4];

    /**
     * Draws fin k's glow shell. An unfolded, uncharged fin uses a static GPU shell when one is
     * ready; otherwise each shell vertex is posed and colored on the CPU. It returns the glow
     * triangles drawn, or 0 when the mesh is missing or the glow is under 0.01.
     */
    static int drawFinGlow(CannonRender43.Out o, CannonRender43.Xf xf, int k, float f, float lit, float charge) {
        Mesh g = FIN_GLOWS[k];
        float base = GLOW_K * lit;
        // base = 0.4 * lit, so lit under 0.025 draws nothing.
        if (g == null || base < 0.01f) return 0;
        int n = g.nv;
        if (gx.length < n) {
            gx = new float[n]; gy = new float[n]; gz = new float[n]; gc = new float[n];
        }
        float[] v = g.v;
        boolean still = f <= 0.001f;
        // CM is needed only for a still fin. The folded path goes through poseFin, which reads the
        // AM and AN that drawFin set.
        if (still) compose(xf);
        // A static shell has fixed geometry and a single color, so it cannot follow a fold or a
        // charge front.
        if (still && charge < 0f && GlowGpu43.ready()) {
            // an unfolded, uncharged fin can use a static GPU shell, built once
            if (FIN_SHELLS[k] == null && !FIN_SHELL_TRIED[k]) {
                FIN_SHELL_TRIED[k] = true;
                float[] xyz = new float[n * 3];
                float[] uv = new float[n * 2];
                for (int i = 0; i < n; i++) {
                    int p = i * 12;
                    // The shell is pushed out along the bowed normal by GLOW_OUT.
                    xyz[i * 3] = v[p] + v[p + 3] * GLOW_OUT;
                    xyz[i * 3 + 1] = v[p + 1] + v[p + 4] * GLOW_OUT;
                    xyz[i * 3 + 2] = v[p + 2] + v[p + 5] * GLOW_OUT;
                    uv[i * 2] = v[p + 10];
                    uv[i * 2 + 1] = v[p + 11];
                }
                FIN_SHELLS[k] = GlowGpu43.build(xyz, uv, g.t);
            }
            // With charge below 0, chargeAt returns 1, so the color is min(1, base).
            float c = Math.min(1f, base * chargeAt(k, 0f, charge));
            float[] tint = o.lights;
            // If the shell draw reports false, the CPU loop below draws the glow instead.
            if (FIN_SHELLS[k] != null && GlowGpu43.draw(o.src, CannonRender43.Types.add(GLOW_TEX), FIN_SHELLS[k],
                    CM, false, c * tint[0], c * tint[1], c * tint[2], 1f)) {
                lastGlowTris = FIN_SHELLS[k].tris;
                glowFrames++;
                return lastGlowTris;
            }
        }
        for (int i = 0; i < n; i++) {
            int p = i * 12;
            float x = v[p] + v[p + 3] * GLOW_OUT;
            float y = v[p + 1] + v[p + 4] * GLOW_OUT;
            float z = v[p + 2] + v[p + 5] * GLOW_OUT;
            if (still) {
                gx[i] = CM[0] * x + CM[1] * y + CM[2] * z + CM[3];
                gy[i] = CM[4] * x + CM[5] * y + CM[6] * z + CM[7];
                gz[i] = CM[8] * x + CM[9] * y + CM[10] * z + CM[11];
            } else {
                poseFin(xf, k, f, x, y, z, v[p + 3], v[p + 4], v[p + 5], v[p + 6], v[p + 7], v[p + 8]);
                gx[i] = P3[0]; gy[i] = P3[1]; gz[i] = P3[2];
            }
            // Per-vertex brightness follows the charge front up the fin.
            gc[i] = Math.min(1f, base * chargeAt(k, v[p + 1], charge));
        }
        float[] tint = o.lights;
        VertexConsumer vc = o.src.m_6299_(CannonRender43.Types.add(GLOW_TEX));
        int[] t = g.t;
        for (int q = 0; q + 2 < t.length; q += 3) { // each triangle as a quad with a repeated corner
            glowVertex(vc, t[q], v, tint);
            glowVertex(vc, t[q + 1], v, tint);
            glowVertex(vc, t[q + 2], v, tint);
            glowVertex(vc, t[q + 2], v, tint);
        }
        lastGlowTris = t.length / 3;
        glowFrames++;
        return lastGlowTris;
    }

    static void glowVertex(VertexConsumer vc, int i, float[] v, float[] tint) {
        float c = gc[i];
        // The color is brightness times tint with alpha 1, with a fixed overlay, light value and
        // upward normal.
        vc.m_5954_(gx[i], gy[i], gz[i], c * tint[0], c * tint[1], c * tint[2], 1f, v[i * 12 + 10], v[i * 12 + 11],
                OverlayTexture.f_118083_, 15728880, 0f, 1f, 0f);
    }

    /** Point on fin k's panel surface at height fraction v. */
    static void finPanel(int k, float v, float[] out) {
        float h = CannonShapes43.finHeight(k);
        float y = v * h;
        // v is a fraction of the fin height, and its bin is floor(v * 32) clamped to 0..31; for
        // example v 0.5 uses bin 16. The point then sits 0.02 beyond the panel.
        int b = Math.max(0, Math.min(BINS - 1, (int) (v * BINS)));
        out[0] = CannonShapes43.spineX(k, y);
        out[1] = y;
        out[2] = CannonShapes43.spineZ(k, y) + PANEL_Z[b] + 0.02f;
    }

    /** Fin k's thruster point. */
    static void finThruster(int k, float[] out) {
        // TIP's y is scaled like bowed scales the mesh, its x and z follow the spine at that
        // height, and the point is lowered by 0.05.
        float y = TIP[1] * CannonShapes43.finHeight(k) / H0;
        out[0] = TIP[0] + CannonShapes43.spineX(k, y);
        out[1] = y - 0.05f;
        out[2] = TIP[2] + CannonShapes43.spineZ(k, y);
    }

    /**
     * MIR negates x. Its inverse transpose is itself, so MIRN is the same matrix in 3x3 form.
     */
    static final float[] MIR = {-1f, 0f, 0f, 0f,  0f, 1f, 0f, 0f,  0f, 0f, 1f, 0f};
    static final float[] MIRN = {-1f, 0f, 0f,  0f, 1f, 0f,  0f, 0f, 1f};

    /** Build progress 0..1 for front, 1 when front < 0. */
    static float built(float front) {
        if (front < 0f) return 1f;
        // front is divided by gauntR.dMax + 0.3 and clamped to 0..1.
        return Mth.m_14036_(front / (CannonRender43.gauntR.dMax + 0.3f), 0f, 1f);
    }

    /**
     * Draws the left or right hand while it builds from the rear. It sets AM and AN for the side,
     * composes them with xf, tries the GPU path with a form unless the hand is whole and has no
     * film, then falls back to the CPU mesh and adds the glow unless film is over 0.5. The result
     * has the same five-int layout as drawFin.
     */
    static int[] drawHand(CannonRender43.Out o, CannonRender43.Xf xf, boolean left, float front, float film,
            float power, float energy) {
        long t0 = System.nanoTime();
        int n;
        boolean gpu;
        if (left) {
            // The left hand is the right-hand mesh mirrored in x.
            System.arraycopy(MIR, 0, AM, 0, 12);
            System.arraycopy(MIRN, 0, AN, 0, 9);
        } else {
            // The right hand uses CannonRender43.IDENT with an identity normal matrix.
            System.arraycopy(CannonRender43.IDENT, 0, AM, 0, 12);
            AN[0] = AN[4] = AN[8] = 1f;
            AN[1] = AN[2] = AN[3] = AN[5] = AN[6] = AN[7] = 0f;
        }
        compose(xf);
        float eye = Mth.m_14036_(Math.max(power, HAND_CORE_E * energy) * HAND_EYE_K, 0f, HAND_EYE_MAX);
        // With no build front and no film there is nothing to sculpt, so no form is sent.
        boolean whole = front < 0f && film <= 0f;
        Form fm = whole ? null : handForm(front, film);
        n = drawGpu(handGpu, handIdx, handType(), handFacing, CM, CN, o.light, o.overlay, eye, fm);
        gpu = n > 0;
        if (gpu && fm != null) {
            // The reveal is estimated at the highest build weight, the last part to appear: revA +
            // revB * buildHi, clamped to 0..1, then limited by the film cap.
            float r = fm.rev ? Mth.m_14036_(fm.revA + fm.revB * handGpu.buildHi, 0f, 1f) : 1f;
            lastHandReveal = Math.min(r, fm.film);
        }
        if (gpu) {
            handGpuDraws++;
        } else {
            n = drawHandCpu(o, xf, left, front, film, eye);
            handCpuDraws++;
        }
        int g = film > 0.5f ? 0 : drawHandGlow(o, front, power, energy);
        lastHandGpu = gpu;
        lastHandTris = n;
        lastHandEye = eye;
        lastHandMs = (System.nanoTime() - t0) / 1e6;
        return new int[]{n, 0, 0, g, 0};
    }

    /**
     * The CPU fallback for a hand. It mirrors x for the left hand, computes the build reveal from
     * each vertex's height above handRear, and emits the LOD mesh. It returns its triangle count,
     * or 0 when the mesh is missing.
     */
    static int drawHandCpu(CannonRender43.Out o, CannonRender43.Xf xf, boolean left, float front, float film, float eye) {
        Mesh me = handLod;
        if (me == null) return 0;
        int n = me.nv;
        grow(n);
        float[] v = me.v;
        // sx negates the x of the position, normal and tangent; emit flips handedness through its
        // mirror flag to match.
        float sx = left ? -1f : 1f;
        float fr = built(front) * (handLen + 0.3f);
        float filmCap = 1f - 0.38f * film;
        float minR = 1f;
        for (int i = 0; i < n; i++) {
            int p = i * 12;
            xf.point(sx * v[p], v[p + 1], v[p + 2], T3);
            px[i] = T3[0]; py[i] = T3[1]; pz[i] = T3[2];
            xf.dir(sx * v[p + 3], v[p + 4], v[p + 5], T3);
            qx[i] = T3[0]; qy[i] = T3[1]; qz[i] = T3[2];
            xf.dir(sx * v[p + 6], v[p + 7], v[p + 8], T3);
            oct(T3[0], T3[1], T3[2]);
            oa[i] = b8(OCT[0] * 0.5f + 0.5f);
            ob[i] = b8(OCT[1] * 0.5f + 0.5f);
            float r = 1f;
            if (front >= 0f) {
                // The reveal is 0.5 + 0.5 * clamp((fr - d) / 1.6, -1, 1). With fr 5, heights up to
                // 3.4 are fully shown, height 5 gives 0.5 and heights from 6.6 up are hidden.
                float d = v[p + 1] - handRear;
                r = 0.5f + 0.5f * Mth.m_14036_((fr - d) / 1.6f, -1f, 1f);
            }
            r = Math.min(r, filmCap);
            minR = Math.min(minR, r);
            rv[i] = b8(r);
            ec[i] = eyeCode(eye);
        }
        lastHandReveal = minR;
        VertexConsumer out = o.src.m_6299_(handType());
        // The mirror sign joins the determinant and facing, so the left hand also reverses its
        // winding.
        emit(out, me, det3(xf.m) * sx * me.facing < 0f, left, o.light, o.overlay);
        return me.t.length / 3;
    }

    /**
     * Draws the hand glow: core vertices brighten with energy and slit vertices with power, both
     * hidden ahead of the build front. It returns the glow triangles drawn.
     */
    static int drawHandGlow(CannonRender43.Out o, float front, float power, float energy) {
        Mesh g = handGlow;
        float[] w = handGlowCore;
        float slit = HAND_GLOW_K * power;
        float core = HAND_CORE_K * energy;
        // It needs the registered glow map, the mesh, the core weights and a brightness of at
        // least 0.01.
        if (!handGlowOk || g == null || w == null || Math.max(slit, core) < 0.01f) return 0;
        int n = g.nv;
        if (gx.length < n) {
            gx = new float[n]; gy = new float[n]; gz = new float[n]; gc = new float[n];
        }
        float[] v = g.v;
        float fr = built(front) * (handLen + 0.3f);
        for (int i = 0; i < n; i++) {
            int p = i * 12;
            float x = v[p] + v[p + 3] * HAND_GLOW_OUT;
            float y = v[p + 1] + v[p + 4] * HAND_GLOW_OUT;
            float z = v[p + 2] + v[p + 5] * HAND_GLOW_OUT;
            // Positions go through CM from drawHand's compose, which already includes the
            // left-hand mirror, so this must run after that compose.
            gx[i] = CM[0] * x + CM[1] * y + CM[2] * z + CM[3];
            gy[i] = CM[4] * x + CM[5] * y + CM[6] * z + CM[7];
            gz[i] = CM[8] * x + CM[9] * y + CM[10] * z + CM[11];
            // Unlike the body ramp this one starts at 0: the glow is dark at the front itself and
            // full 1.6 behind it.
            float r = front < 0f ? 1f : Mth.m_14036_((fr - (v[p + 1] - handRear)) / 1.6f, 0f, 1f);
            // Core weight 1 takes the core brightness and weight 0 the slit brightness, scaled by
            // the reveal and capped at 1.
            gc[i] = Math.min(1f, (w[i] * core + (1f - w[i]) * slit) * r);
        }
        VertexConsumer vc = o.src.m_6299_(CannonRender43.Types.add(HAND_GLOW_TEX));
        float[] tint = o.lights;
        int[] t = g.t;
        for (int q = 0; q + 2 < t.length; q += 3) {
            glowVertex(vc, t[q], v, tint);
            glowVertex(vc, t[q + 1], v, tint);
            glowVertex(vc, t[q + 2], v, tint);
            glowVertex(vc, t[q + 2], v, tint);
        }
        lastHandGlowTris = t.length / 3;
        lastHandCore = core;
        lastHandSlit = slit;
        handGlowFrames++;
        return lastHandGlowTris;
    }

    /** Marks the glow vertices within HAND_CORE_R of HAND_CORE (in x/z) and above HAND_CORE_BACK below it. */
    static float[] coreWeights(Mesh g) {
        float[] w = new float[g.nv];
        int core = 0;
        for (int i = 0; i < g.nv; i++) {
            int p = i * 12;
            float dx = g.v[p] - HAND_CORE[0];
            float dz = g.v[p + 2] - HAND_CORE[2];
            if (dx * dx + dz * dz < 0.7225f && g.v[p + 1] > HAND_CORE[1] - HAND_CORE_BACK) { // 0.7225 = HAND_CORE_R^2
                w[i] = 1f;
                core++;
            }
        }
        // The count of core vertices is kept for statistics.
        handGlowCoreVerts = core;
        return w;
    }

    /** Octahedral code of a direction, into OCT. */
    static void oct(float x, float y, float z) {
        // The direction is normalized and projected onto the octahedron |a| + |b| + |z| = 1, with
        // the lower hemisphere folded out; this is the inverse of octDec. For example (0, 0, -1)
        // codes to (1, 1).
        float l = (float) Math.sqrt(x * x + y * y + z * z) + 1e-12f;
        x /= l; y /= l; z /= l;
        float s = Math.abs(x) + Math.abs(y) + Math.abs(z) + 1e-12f;
        float a = x / s, b = y / s;
        if (z < 0f) {
            float na = (1f - Math.abs(b)) * (a >= 0f ? 1f : -1f);
            float nb = (1f - Math.abs(a)) * (b >= 0f ? 1f : -1f);
            a = na; b = nb;
        }
        OCT[0] = a;
        OCT[1] = b;
    }

    /** Snaps v to the center of its 8-bit step. */
    static float b8(float v) {
        // For example 0.5 gives round(127.5) = 128, so (128 + 0.5) / 255, about 0.504.
        return (Math.round(Mth.m_14036_(v, 0f, 1f) * 255f) + 0.5f) / 255f;
    }

    /** Texture with a box-filtered mip chain, decoded ahead or on load. */
    static final class MipTexture extends AbstractTexture {
        final ResourceLocation loc;
        /**
         * Owned by this texture until its m_6704_ runs, which uses it and clears it.
         */
        NativeImage[] pending;
        /**
         * Set only when m_6704_ finishes, which registerTextures checks after registering.
         */
        boolean ok;

        MipTexture(ResourceLocation loc, NativeImage[] pending) {
            this.loc = loc;
            this.pending = pending;
        }

        /**
         * Reads the base image with TexZ43 and builds halved levels down to 8 pixels on the short
         * side. For example 1024x512 gives 6 extra levels, 7 images ending at 16x8. Any non-IO
         * failure is rethrown as an IOException.
         */
        static NativeImage[] decode(ResourceManager rm, ResourceLocation loc) throws IOException {
            try {
                NativeImage img = TexZ43.read(rm, loc);
                int levels = 0;
                // up to 7 levels, none smaller than 8 pixels
                while (levels < 7 && (img.m_84982_() >> (levels + 1)) >= 8 && (img.m_85084_() >> (levels + 1)) >= 8)
                    levels++;
                NativeImage[] mips = new NativeImage[levels + 1];
                mips[0] = img;
                for (int l = 1; l <= levels; l++) mips[l] = half(mips[l - 1]);
                return mips;
            } catch (IOException e) {
                throw e;
            } catch (Throwable t) {
                throw new IOException(t);
            }
        }

        @Override
        public void m_6704_(ResourceManager rm) throws IOException {
            // Cleared first, so a throw below leaves the texture marked as not loaded.
            ok = false;
            NativeImage[] mips = pending != null ? pending : decode(rm, loc);
            pending = null;
            // Off the render thread, the upload is deferred with recordRenderCall, and ok becomes
            // true before the pixels reach the GPU.
            if (!RenderSystem.isOnRenderThreadOrInit()) {
                NativeImage[] m = mips;
                RenderSystem.recordRenderCall(() -> upload(m));
            } else {
                upload(mips);
            }
            ok = true;
        }

        private void upload(NativeImage[] mips) {
            // The GL texture is sized for the base level, with mips.length - 1 extra levels.
            TextureUtil.prepareImage(m_117963_(), mips.length - 1, mips[0].m_84982_(), mips[0].m_85084_());
            GpuWarm43.queueTouch(m_117963_());
            // Each image l is uploaded as mip level l.
            for (int l = 0; l < mips.length; l++)
                mips[l].m_85013_(l, 0, 0, 0, 0, mips[l].m_84982_(), mips[l].m_85084_(), true, true, mips.length > 1,
                        true);
        }

        private static NativeImage half(NativeImage s) {
            // Each output pixel averages a 2x2 block, so an odd last row or column of the source
            // is dropped.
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
                    for (int k = 0; k < 32; k += 8) { // average each 8-bit channel, rounded
                        int sum = (c0 >>> k & 0xff) + (c1 >>> k & 0xff) + (c2 >>> k & 0xff) + (c3 >>> k & 0xff);
                        // Adding 2 before dividing by 4 rounds to the nearest value; for example
                        // channel values 10, 11, 12 and 13 sum to 46 and give 12.
                        r |= (sum + 2) / 4 << k;
                    }
                    d.m_84988_(x, y, r);
                }
            }
            return d;
        }
    }
}
