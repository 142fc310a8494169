/*
 * Draws a two-piece helmet (shell plus a hinged face plate) for two suit variants, plus the PBR
 * body map loading and render types. The mesh and three texture maps for each variant are loaded
 * lazily and only once. Every draw entry point first calls sync(), so the shared static fields
 * hold the current variant's mesh and fit values. It then captures the head transform into M and
 * NM, which transform, emit, drawGpu, faceLayer, bloom and bloomBack all read. Each piece is drawn
 * either from a cached static vertex buffer through a dedicated shader, or by transforming
 * vertices on the CPU and writing them to a buffer, which is also the fallback when the GPU path
 * fails. All state is static and unsynchronized; the public counters and last* fields record what
 * the most recent frame drew.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.brivilia.client.SuitHead40;
import dev.brivilia.client.TexZ43;
import dev.brivilia.ironman43.NanoMask43;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PbrHelmet43 {
    private PbrHelmet43() {
    }

    /**
     * Mark 85 assets: the gzip mesh read by loadMesh and the three maps that bindTextures puts on
     * shader samplers 0, 3 and 4.
     */
    public static final ResourceLocation MESH = new ResourceLocation("brivilia", "ironman/mk85pbr_helmet.bin");
    public static final ResourceLocation ALBEDO = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk85pbr_helmet_albedo.png");
    public static final ResourceLocation NORMAL = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk85pbr_helmet_normal.png");
    public static final ResourceLocation MRAO = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk85pbr_helmet_mrao.png");
    /**
     * Mark 50 counterparts, chosen wherever mk50() is true after a sync.
     */
    public static final ResourceLocation MESH_MK50 = new ResourceLocation("brivilia",
            "ironman/mk50pbr_helmet.bin");
    public static final ResourceLocation ALBEDO_MK50 = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk50pbr_helmet_albedo.png");
    public static final ResourceLocation NORMAL_MK50 = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk50pbr_helmet_normal.png");
    public static final ResourceLocation MRAO_MK50 = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk50pbr_helmet_mrao.png");
    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    /**
     * Checked by ready() and bodyReady(); when false both report not ready, so nothing here is
     * drawn or loaded. Volatile so a write from another thread is seen by the render thread.
     */
    public static volatile boolean enabled = true;

    /**
     * Frame and sprite counters, only ever incremented by the draw methods.
     */
    public static long frames;
    public static long closedFrames;
    public static long maskFrames;
    public static long nanoFrames;
    public static long standFrames;
    public static long skinFrames;
    public static long bloomSprites;
    public static long backBloomSprites;
    /**
     * Values describing the most recent draw: triangle count, percentage of vertices revealed,
     * plate angle in degrees and eye-glow level.
     */
    public static int lastTris;
    public static int lastFormedPct;
    /**
     * meshLoaded and texturesLoaded are swapped by sync(), so they describe whichever variant is
     * currently live.
     */
    public static boolean shaderLoaded;
    public static boolean meshLoaded;
    public static boolean texturesLoaded;
    public static float lastPlateDeg;
    public static float lastEye;
    /**
     * Starts at 1 and holds the scale from the last nanoScale call made by drawNanoAt.
     */
    public static float lastNanoScale = 1f;
    /**
     * Text of the latest load or shader failure; stays empty until something fails.
     */
    public static String lastError = "";

    /**
     * Set by the shader-registration callback; while null, ready() and bodyReady() return false.
     * The render types read it through a supplier each time they are applied.
     */
    static ShaderInstance shader;

    /**
     * Set before each load attempt and never cleared, so a failed mesh or texture load is not
     * retried for that variant.
     */
    private static boolean meshTried;
    private static boolean texTried;

    /**
     * Piece indices into VERTS, TRIS and NV. Each vertex takes STRIDE floats: position 0-2, normal
     * 3-5, a second direction 6-8, a sign at 9, UV at 10-11 and a reveal order at 12.
     */
    static final int SHELL = 0;
    static final int PLATE = 1;
    static final int STRIDE = 13;

    /**
     * Live mesh data of the active variant. sync() exchanges these references with the parked Helm
     * slot.
     */
    private static final float[][] VERTS = new float[2][];
    private static final int[][] TRIS = new int[2][];
    private static final int[] NV = new int[2];
    /**
     * Hinge point of the plate in mesh units; transform divides positions by 16 only after turning
     * about it.
     */
    static float pivotY;
    static float pivotZ;
    /**
     * Fully open plate angle in degrees and outward lift, applied by drawStand and reached by
     * plate() when fully open.
     */
    static float openDeg;
    static float openLift;
    static float skinY;
    static float skinZ;
    static float skinHalf;
    /**
     * Face rectangle used by faceLayer for skin UVs. loadMesh derives these from the plate; the
     * initial values apply only until a mesh loads.
     */
    static float faceSide = 4.6f;
    static float faceTop = -5.1f;
    /**
     * Fit values read from the optional mesh extras. fitScale, fitQy and fitQz drive the loose
     * nano pose; fitHead and fitPivot drive the mask head scale. These defaults stay when the
     * extras are too short.
     */
    static float fitScale = 2f;
    static float fitQy = -2.3f;
    static float fitQz = 1f;
    static float fitHead = 1f;
    static float fitPivot = -4f;

    /**
     * Depth offsets added to z before drawing the skin face layer and the hat layer, so the two
     * layers sit at different depths.
     */
    static final float FACE_IN = 0.45f;
    static final float HAT_IN = 0.38f;

    /**
     * Two eye-light positions and two back-light positions in mesh units, from the mesh extras.
     * BACKS is used only when backLights is set.
     */
    private static final float[][] EYES = new float[2][3];
    private static final float[][] BACKS = new float[2][3];
    private static boolean backLights;

    /**
     * POP_LIFT is the plate lift at zero angle. LIQ is the width in seconds of the reveal ramp: a
     * vertex's alpha rises from 0 to 1 over LIQ, centred on its reveal time.
     */
    static final float POP_LIFT = 0.06f;
    static final float LIQ = 0.24f;
    /**
     * Scratch arrays filled by transform and read by emit: transformed positions, normals and
     * second directions, one entry per vertex. All nine start as the same empty array and are
     * grown together by ensure.
     */
    private static float[] px = new float[0];
    private static float[] py = px;
    private static float[] pz = px;
    private static float[] qx = px;
    private static float[] qy = px;
    private static float[] qz = px;
    private static float[] tx = px;
    private static float[] ty = px;
    private static float[] tz = px;
    /**
     * Per-vertex reveal alphas for the shell and plate, grown to the piece's vertex count before
     * reveal writes into them.
     */
    private static float[] revShell = new float[0];
    private static float[] revPlate = new float[0];
    /**
     * Head pose and normal matrices captured by headPose or headPoseLoose; every later stage of a
     * draw reads them.
     */
    private static final Matrix4f M = new Matrix4f();
    private static final Matrix3f NM = new Matrix3f();
    /**
     * OCT receives the two outputs of oct(); DEG converts degrees to radians.
     */
    private static final float[] OCT = new float[2];
    private static final float DEG = (float) (Math.PI / 180.0);

    /**
     * Parking slot for one variant's mesh and fit state while the other variant occupies the
     * static fields. Its defaults match the static initial values, so a never-loaded variant
     * starts from the same fit.
     */
    private static final class Helm {
        final float[][] verts = new float[2][];
        final int[][] tris = new int[2][];
        final int[] nv = new int[2];
        final float[][] eyes = new float[2][3];
        final float[][] backs = new float[2][3];
        float pivotY;
        float pivotZ;
        float openDeg;
        float openLift;
        float skinY;
        float skinZ;
        float skinHalf;
        float faceSide = 4.6f;
        float faceTop = -5.1f;
        float fitScale = 2f;
        float fitQy = -2.3f;
        float fitQz = 1f;
        float fitHead = 1f;
        float fitPivot = -4f;
        boolean backLights;
        boolean meshLoaded;
        boolean meshTried;
        boolean texturesLoaded;
        boolean texTried;
    }

    /**
     * Slot index equals variant index. active says which variant is currently held in the static
     * fields, and starts at 0.
     */
    private static final Helm[] HELMS = {new Helm(), new Helm()};
    private static int active;

    // Stores the active suit's helmet state in its slot and loads the other suit's state into the live fields.
    static void sync() {
        // Only variant 1 maps to the Mark 50; any other value is treated as the Mark 85. The early
        // return leaves state untouched when the variant has not changed, so the per-frame cost is
        // one comparison.
        int v = SuitVariant43.cur == 1 ? 1 : 0;
        if (v == active) return;
        Helm a = HELMS[active];
        Helm b = HELMS[v];
        // Mesh arrays are exchanged by reference. Eye and back positions are copied element by
        // element, because EYES and BACKS keep their own row arrays.
        for (int p = 0; p < 2; p++) {
            a.verts[p] = VERTS[p];
            a.tris[p] = TRIS[p];
            a.nv[p] = NV[p];
            System.arraycopy(EYES[p], 0, a.eyes[p], 0, 3);
            System.arraycopy(BACKS[p], 0, a.backs[p], 0, 3);
            VERTS[p] = b.verts[p];
            TRIS[p] = b.tris[p];
            NV[p] = b.nv[p];
            System.arraycopy(b.eyes[p], 0, EYES[p], 0, 3);
            System.arraycopy(b.backs[p], 0, BACKS[p], 0, 3);
        }
        // Scalars and load flags go into the outgoing slot and are then taken from the incoming
        // one. Because the flags travel with the variant, each variant gets its own single load
        // attempt.
        a.pivotY = pivotY;
        a.pivotZ = pivotZ;
        a.openDeg = openDeg;
        a.openLift = openLift;
        a.skinY = skinY;
        a.skinZ = skinZ;
        a.skinHalf = skinHalf;
        a.faceSide = faceSide;
        a.faceTop = faceTop;
        a.fitScale = fitScale;
        a.fitQy = fitQy;
        a.fitQz = fitQz;
        a.fitHead = fitHead;
        a.fitPivot = fitPivot;
        a.backLights = backLights;
        a.meshLoaded = meshLoaded;
        a.meshTried = meshTried;
        a.texturesLoaded = texturesLoaded;
        a.texTried = texTried;
        pivotY = b.pivotY;
        pivotZ = b.pivotZ;
        openDeg = b.openDeg;
        openLift = b.openLift;
        skinY = b.skinY;
        skinZ = b.skinZ;
        skinHalf = b.skinHalf;
        faceSide = b.faceSide;
        faceTop = b.faceTop;
        fitScale = b.fitScale;
        fitQy = b.fitQy;
        fitQz = b.fitQz;
        fitHead = b.fitHead;
        fitPivot = b.fitPivot;
        backLights = b.backLights;
        meshLoaded = b.meshLoaded;
        meshTried = b.meshTried;
        texturesLoaded = b.texturesLoaded;
        texTried = b.texTried;
        active = v;
    }

    /**
     * Reflects the last sync(), not the current suit setting; a method that does not call sync
     * sees whichever variant was live before.
     */
    static boolean mk50() {
        return active == 1;
    }

    public static final ResourceLocation BODY_ALBEDO = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk85pbr_body_albedo.png");
    public static final ResourceLocation BODY_NORMAL = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk85pbr_body_normal.png");
    public static final ResourceLocation BODY_MRAO = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk85pbr_body_mrao.png");
    public static boolean bodyTexturesLoaded;
    private static boolean bodyTexTried;
    public static final ResourceLocation BODY_ALBEDO_MK50 = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk50pbr_body_albedo.png");
    public static final ResourceLocation BODY_NORMAL_MK50 = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk50pbr_body_normal.png");
    public static final ResourceLocation BODY_MRAO_MK50 = new ResourceLocation("brivilia",
            "textures/entity/ironman/mk50pbr_body_mrao.png");
    public static boolean bodyTexturesLoadedMk50;
    private static boolean bodyTexTriedMk50;
    static final float TIGHTEN = 0.18f;
    static final float LOOSEN = 0.04f;
    static final float TORN_AT = 0.5f;

    /**
     * Loads the body maps of the variant chosen by the last sync, once, and reports whether they
     * loaded. It does not call sync itself. A failure is logged and stored in lastError; later
     * calls return false without retrying.
     */
    public static boolean bodyReady() {
        if (!enabled || shader == null) return false;
        if (mk50()) {
            if (!bodyTexturesLoadedMk50 && !bodyTexTriedMk50) {
                bodyTexTriedMk50 = true;
                try {
                    loadMaps(new ResourceLocation[]{BODY_ALBEDO_MK50, BODY_NORMAL_MK50, BODY_MRAO_MK50});
                    bodyTexturesLoadedMk50 = true;
                } catch (Throwable t) {
                    lastError = "Mark 50 body textures: " + t;
                    LOG.error("Superman Rise: cannot load the Mark 50's PBR body maps (its baked body stays)", t);
                }
            }
            return bodyTexturesLoadedMk50;
        }
        if (!bodyTexturesLoaded && !bodyTexTried) {
            bodyTexTried = true;
            try {
                loadMaps(new ResourceLocation[]{BODY_ALBEDO, BODY_NORMAL, BODY_MRAO});
                bodyTexturesLoaded = true;
            } catch (Throwable t) {
                lastError = "body textures: " + t;
                LOG.error("Superman Rise: cannot load the PBR body maps (the baked body stays)", t);
            }
        }
        return bodyTexturesLoaded;
    }

    /**
     * Setup action of the Mark 85 body render types. The samplers match the helmet maps: 0 albedo,
     * 3 normal, 4 the third map.
     */
    static void bindBodyTextures() {
        RenderSystem.setShaderTexture(0, BODY_ALBEDO);
        RenderSystem.setShaderTexture(3, BODY_NORMAL);
        RenderSystem.setShaderTexture(4, BODY_MRAO);
    }

    static void bindBodyTexturesMk50() {
        RenderSystem.setShaderTexture(0, BODY_ALBEDO_MK50);
        RenderSystem.setShaderTexture(3, BODY_NORMAL_MK50);
        RenderSystem.setShaderTexture(4, BODY_MRAO_MK50);
    }

    /**
     * Order matters: the variant is synced first, the mesh is tried once, and textures are
     * attempted only after the mesh loaded. Returns true only when shader, mesh and textures are
     * all in place.
     */
    public static boolean ready() {
        sync();
        if (!enabled || shader == null) return false;
        if (!meshLoaded) {
            if (meshTried) return false;
            loadMesh();
            if (!meshLoaded) return false;
        }
        if (!texturesLoaded && !texTried) loadTextures();
        return texturesLoaded;
    }

    /**
     * Has the same side effects as ready(): a variant sync and possibly a first load.
     */
    static boolean hidesNanoHelmet() {
        return ready();
    }

    static void skinPose(com.mojang.blaze3d.vertex.PoseStack pose, float k, float hs, float big) {
        // Blends scale from 1 at k = 0 to fitHead at k = 1. The translation (1 - s) * fitPivot /
        // 16 keeps the point y = fitPivot / 16 fixed while scaling. Example: fitHead 1.2, k 0.5
        // gives s 1.1, and with fitPivot -4 the shift is 0.025.
        float s = 1 + (fitHead - 1) * k;
        pose.m_252880_(0, (1 - s) * fitPivot / 16f, 0);
        pose.m_85841_(s, s, s);
    }

    public static float nanoScale(boolean deploy, float t) {
        // On deploy, holds fitScale until 1.86 s, eases to 1 over the next 0.18 s, then stays at
        // 1. On retract, eases from 1 to fitScale over the first 0.04 s. Example: fitScale 2 gives
        // 1.5 wherever smooth returns 0.5.
        if (deploy) {
            float t0 = 1.86f;
            float t1 = t0 + 0.18f;
            return t < t0 ? fitScale
                    : t < t1 ? fitScale + (1 - fitScale) * NanoRender43.smooth((t - t0) / (t1 - t0)) : 1f;
        }
        return 1 + (fitScale - 1) * NanoRender43.smooth(t / 0.04f);
    }

    private static void loadMesh() {
        // Marked as tried before reading, so any exception below leaves the variant permanently on
        // the fallback. Arrays may already be partly replaced when an exception is thrown, but
        // meshLoaded stays false.
        meshTried = true;
        ResourceLocation meshLoc = mk50() ? MESH_MK50 : MESH;
        try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(meshLoc);
                java.io.DataInputStream in = new java.io.DataInputStream(
                        new java.io.BufferedInputStream(new java.util.zip.GZIPInputStream(raw)))) {
            // header magic "PBR1"
            if (in.readInt() != 0x50425231) throw new IOException("not a PBR helmet mesh");
            int version = in.readInt();
            if (version != 1) throw new IOException("mesh version " + version);
            // At least two pieces are required. Only the first two are read, as shell then plate,
            // and anything after them is ignored.
            int pieces = in.readInt();
            if (pieces < 2) throw new IOException(pieces + " pieces");
            for (int p = 0; p < 2; p++) {
                // Each piece is a name (skipped), a vertex count, count * STRIDE floats, a
                // triangle count and three ints per triangle.
                in.readUTF();
                int n = in.readInt();
                float[] v = new float[n * STRIDE];
                for (int k = 0; k < v.length; k++) v[k] = in.readFloat();
                int t = in.readInt();
                int[] ix = new int[3 * t];
                for (int k = 0; k < ix.length; k++) ix[k] = in.readInt();
                VERTS[p] = v;
                TRIS[p] = ix;
                NV[p] = n;
            }
            // Extra values: indices 0-12 are required, and a shorter list throws an index error
            // that the catch below turns into a failed load. Later groups are read only when the
            // list reaches their last index.
            int e = in.readInt();
            float[] x = new float[e];
            for (int k = 0; k < e; k++) x[k] = in.readFloat();
            pivotY = x[0];
            pivotZ = x[1];
            openDeg = x[2];
            openLift = x[3];
            for (int k = 0; k < 3; k++) {
                EYES[0][k] = x[4 + k];
                EYES[1][k] = x[7 + k];
            }
            skinY = x[10];
            skinZ = x[11];
            skinHalf = x[12];
            // e > 21 means index 21 exists, so fitScale, fitQy and fitQz are read together or not
            // at all.
            if (e > 21) {
                fitScale = x[19];
                fitQy = x[20];
                fitQz = x[21];
            }
            if (e > 22) fitHead = x[22];
            if (e > 23) fitPivot = x[23];
            // Back lights need index 30 present and a flag value above 0.5 at index 24; otherwise
            // bloomBack draws nothing for this variant.
            backLights = false;
            if (e > 30 && x[24] > 0.5f) {
                for (int k = 0; k < 3; k++) {
                    BACKS[0][k] = x[25 + k];
                    BACKS[1][k] = x[28 + k];
                }
                backLights = true;
            }

            // Derives the face rectangle from plate vertices whose normal z is below -0.2. Those
            // within 0.6 of x = 0 set the vertical span. Example: y from -6 to -1 gives faceTop -6
            // and faceSide 5. If no vertex qualifies, the span is negative infinity, so faceSide
            // falls back to 0.5 and faceTop stays at Float.MAX_VALUE.
            float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE, half = 0;
            float eyeY = (EYES[0][1] + EYES[1][1]) * 0.5f;
            float[] pv = VERTS[PLATE];
            for (int i = 0; i < NV[PLATE]; i++) {
                int o = i * STRIDE;
                if (pv[o + 5] >= -0.2f) continue;
                if (Math.abs(pv[o]) < 0.6f) {
                    top = Math.min(top, pv[o + 1]);
                    bottom = Math.max(bottom, pv[o + 1]);
                }
                if (Math.abs(pv[o + 1] - eyeY) < 0.5f) half = Math.max(half, Math.abs(pv[o]));
            }
            faceSide = Math.max(0.5f, bottom - top);
            faceTop = top;
            meshLoaded = true;
            LOG.info("Superman Rise: PBR Mark 85 helmet: shell {} v / {} t, plate {} v / {} t",
                    NV[SHELL], TRIS[SHELL].length / 3, NV[PLATE], TRIS[PLATE].length / 3);
        } catch (Throwable t) {
            lastError = "mesh: " + t;
            LOG.error("Superman Rise: cannot load the PBR helmet mesh {} (the old helmet stays)", meshLoc, t);
        }
    }

    /**
     * Each map is either completed by SuitPrewarm43.finish, which counts toward pre, or handed to
     * the texture manager as a MipTexture under its own location. A map whose ok flag is still
     * false aborts the whole set with an IOException. The log reports the time spent on the
     * calling thread.
     */
    private static void loadMaps(ResourceLocation[] maps) throws IOException {
        long t0 = System.nanoTime();
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        int pre = 0;
        for (ResourceLocation r : maps) {
            if (SuitPrewarm43.finish(r)) {
                pre++;
                continue;
            }
            MipTexture t = new MipTexture(r);
            tm.m_118495_(r, t);
            if (!t.ok) throw new IOException("texture " + r + " did not load");
        }
        LOG.info("Superman Rise: PBR maps {}: {} of {} read before the first K, {} ms on the render thread",
                maps[0].m_135815_(), pre, maps.length, (System.nanoTime() - t0) / 1_000_000);
    }

    /**
     * Builds both GPU buffers ahead of the first draw, but only when the GPU path is available.
     */
    static void prewarmGpu() {
        if (!gpuReady()) return;
        gpuBuffer(SHELL);
        gpuBuffer(PLATE);
    }

    /**
     * Marked as tried first, so a failure is not retried; texturesLoaded becomes true only if all
     * three maps loaded.
     */
    private static void loadTextures() {
        texTried = true;
        try {
            loadMaps(mk50() ? new ResourceLocation[]{ALBEDO_MK50, NORMAL_MK50, MRAO_MK50}
                    : new ResourceLocation[]{ALBEDO, NORMAL, MRAO});
            texturesLoaded = true;
        } catch (Throwable t) {
            lastError = "textures: " + t;
            LOG.error("Superman Rise: cannot load the PBR helmet maps (the old helmet stays)", t);
        }
    }

    /**
     * Setup action of the Mark 85 helmet render type; it binds the maps to samplers 0, 3 and 4.
     */
    static void bindTextures() {
        RenderSystem.setShaderTexture(0, ALBEDO);
        RenderSystem.setShaderTexture(3, NORMAL);
        RenderSystem.setShaderTexture(4, MRAO);
    }

    static void bindTexturesMk50() {
        RenderSystem.setShaderTexture(0, ALBEDO_MK50);
        RenderSystem.setShaderTexture(3, NORMAL_MK50);
        RenderSystem.setShaderTexture(4, MRAO_MK50);
    }

    /**
     * A texture that builds its own mip chain on load. ok tells loadMaps whether the load reached
     * the upload step.
     */
    static final class MipTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
        final ResourceLocation loc;
        boolean ok;

        MipTexture(ResourceLocation loc) {
            this.loc = loc;
        }

        /**
         * Counts halvings while both sides stay at least 8 after the next halving, up to 7.
         * Example: 1024x512 gives 6 extra levels, down to 16x8. Any non-IO failure is wrapped so
         * callers only see IOException.
         */
        @Override
        public void m_6704_(net.minecraft.server.packs.resources.ResourceManager rm) throws IOException {
            ok = false;
            NativeImage[] mips;
            try {
                NativeImage img = TexZ43.read(rm, loc);
                int levels = 0;
                while (levels < 7
                        && img.m_84982_() >> (levels + 1) >= 8
                        && img.m_85084_() >> (levels + 1) >= 8)
                    levels++;
                mips = new NativeImage[levels + 1];
                mips[0] = img;
                for (int l = 1; l <= levels; l++) mips[l] = half(mips[l - 1]);
            } catch (IOException e) {
                throw e;
            } catch (Throwable t) {
                throw new IOException(t);
            }
            // Off the render thread the upload is queued as a render call and ok is set without
            // waiting for it; on the render thread the upload runs immediately.
            if (!RenderSystem.isOnRenderThreadOrInit()) {
                NativeImage[] m = mips;
                RenderSystem.recordRenderCall(() -> upload(m));
            } else {
                upload(mips);
            }
            ok = true;
        }

        /**
         * Allocates every level first, then uploads each image into its own level at offset 0,0.
         * Anisotropic filtering is set between 1 and 4, bounded by the driver limit. Any error in
         * that step is swallowed, which leaves the default filtering.
         */
        private void upload(NativeImage[] mips) {
            com.mojang.blaze3d.platform.TextureUtil.prepareImage(m_117963_(), mips.length - 1,
                    mips[0].m_84982_(), mips[0].m_85084_());
            GpuWarm43.queueTouch(m_117963_());
            for (int l = 0; l < mips.length; l++) {
                mips[l].m_85013_(l, 0, 0, 0, 0, mips[l].m_84982_(), mips[l].m_85084_(), true, true, mips.length > 1, true);
            }
            try {
                if (org.lwjgl.opengl.GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
                    float limit = org.lwjgl.opengl.GL11.glGetFloat(
                            org.lwjgl.opengl.EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT);
                    com.mojang.blaze3d.platform.GlStateManager._bindTexture(m_117963_());
                    com.mojang.blaze3d.platform.GlStateManager._texParameter(
                            org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                            org.lwjgl.opengl.EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT,
                            Math.max(1f, Math.min(4f, limit)));
                }
            } catch (Throwable ignored) {
            }
        }

        // 2x2 box filter, channel by channel, with rounding
        private static NativeImage half(NativeImage s) {
            // Output sides are half the input, rounded down and at least 1, so an odd last row or
            // column is dropped. Each 8-bit channel adds 2 before dividing by 4. Example: 10, 11,
            // 11, 11 sum to 43, and (43 + 2) / 4 = 11.
            int w = Math.max(1, s.m_84982_() / 2);
            int h = Math.max(1, s.m_85084_() / 2);
            NativeImage d = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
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
            return d;
        }
    }

    /**
     * Extends RenderType to reach its protected factory and state pieces. Each getter creates its
     * type once per variant and caches it. The shader piece reads the static shader field through
     * a supplier, and the texture piece binds the variant's maps on setup with an empty clear.
     */
    static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean c, boolean s, Runnable setup,
                Runnable clear) {
            super(n, f, m, b, c, s, setup, clear);
        }

        private static RenderType helmet;
        private static RenderType helmetMk50;

        /**
         * Helmet geometry is drawn as triangles with a 32768 buffer size; the CPU emit path writes
         * its vertices here.
         */
        static RenderType helmet() {
            if (mk50()) {
                if (helmetMk50 == null) {
                    helmetMk50 = m_173215_("brivilia_mk50pbr43", DefaultVertexFormat.f_85812_,
                            VertexFormat.Mode.TRIANGLES, 32768, true, false,
                            CompositeState.m_110628_()
                                    .m_173292_(new ShaderStateShard(() -> shader))
                                    .m_173290_(new EmptyTextureStateShard(PbrHelmet43::bindTexturesMk50, () -> {
                                    }))
                                    .m_110685_(f_110134_)
                                    .m_110661_(f_110110_)
                                    .m_110671_(f_110152_)
                                    .m_110677_(f_110154_)
                                    .m_110691_(false));
                }
                return helmetMk50;
            }
            if (helmet == null) {
                helmet = m_173215_("brivilia_mk85pbr43", DefaultVertexFormat.f_85812_,
                        VertexFormat.Mode.TRIANGLES, 32768, true, false,
                        CompositeState.m_110628_()
                                .m_173292_(new ShaderStateShard(() -> shader))
                                .m_173290_(new EmptyTextureStateShard(PbrHelmet43::bindTextures, () -> {
                                }))
                                .m_110685_(f_110134_)
                                .m_110661_(f_110110_)
                                .m_110671_(f_110152_)
                                .m_110677_(f_110154_)
                                .m_110691_(false));
            }
            return helmet;
        }

        private static RenderType body;
        private static RenderType bodyMk50;

        /**
         * Body types use a 262144 buffer size, one in quad mode here and one in triangle mode
         * below; both bind the body maps of the synced variant.
         */
        static RenderType body() {
            if (mk50()) {
                if (bodyMk50 == null) {
                    bodyMk50 = m_173215_("brivilia_mk50pbr43_body", DefaultVertexFormat.f_85812_,
                            VertexFormat.Mode.QUADS, 262144, true, false,
                            CompositeState.m_110628_()
                                    .m_173292_(new ShaderStateShard(() -> shader))
                                    .m_173290_(new EmptyTextureStateShard(PbrHelmet43::bindBodyTexturesMk50, () -> {
                                    }))
                                    .m_110685_(f_110134_)
                                    .m_110661_(f_110110_)
                                    .m_110671_(f_110152_)
                                    .m_110677_(f_110154_)
                                    .m_110691_(false));
                }
                return bodyMk50;
            }
            if (body == null) {
                body = m_173215_("brivilia_mk85pbr43_body", DefaultVertexFormat.f_85812_,
                        VertexFormat.Mode.QUADS, 262144, true, false,
                        CompositeState.m_110628_()
                                .m_173292_(new ShaderStateShard(() -> shader))
                                .m_173290_(new EmptyTextureStateShard(PbrHelmet43::bindBodyTextures, () -> {
                                }))
                                .m_110685_(f_110134_)
                                .m_110661_(f_110110_)
                                .m_110671_(f_110152_)
                                .m_110677_(f_110154_)
                                .m_110691_(false));
            }
            return body;
        }

        private static RenderType bodyTrianglesMk50;
        private static RenderType bodyTriangles;

        static RenderType bodyTriangles() {
            if (mk50()) {
                if (bodyTrianglesMk50 == null) {
                    bodyTrianglesMk50 = m_173215_("brivilia_mk50pbr43_body_tri", DefaultVertexFormat.f_85812_,
                            VertexFormat.Mode.TRIANGLES, 262144, true, false,
                            CompositeState.m_110628_()
                                    .m_173292_(new ShaderStateShard(() -> shader))
                                    .m_173290_(new EmptyTextureStateShard(PbrHelmet43::bindBodyTexturesMk50, () -> {
                                    }))
                                    .m_110685_(f_110134_)
                                    .m_110661_(f_110110_)
                                    .m_110671_(f_110152_)
                                    .m_110677_(f_110154_)
                                    .m_110691_(false));
                }
                return bodyTrianglesMk50;
            }
            if (bodyTriangles == null) {
                bodyTriangles = m_173215_("brivilia_mk85pbr43_body_tri", DefaultVertexFormat.f_85812_,
                        VertexFormat.Mode.TRIANGLES, 262144, true, false,
                        CompositeState.m_110628_()
                                .m_173292_(new ShaderStateShard(() -> shader))
                                .m_173290_(new EmptyTextureStateShard(PbrHelmet43::bindBodyTextures, () -> {
                                }))
                                .m_110685_(f_110134_)
                                .m_110661_(f_110110_)
                                .m_110671_(f_110152_)
                                .m_110677_(f_110154_)
                                .m_110691_(false));
            }
            return bodyTriangles;
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class PbrHelmetSetup43 {
        private PbrHelmetSetup43() {
        }

        /**
         * Compiles the shader from the mod's resources with the helmet's vertex format and stores
         * it when the event applies it. A compile failure leaves shader null, so every ready check
         * fails and the non-PBR rendering is kept.
         */
        @SubscribeEvent
        public static void pbrHelmetShaders43(RegisterShadersEvent e) {
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        new ResourceLocation("brivilia", "mk85pbr43"), DefaultVertexFormat.f_85812_),
                        s -> {
                            shader = s;
                            shaderLoaded = true;
                        });
            } catch (Throwable t) {
                shader = null;
                lastError = "shader: " + t;
                LOG.error("Superman Rise: the PBR helmet shader failed to load, the old helmet stays", t);
            }
        }
    }

    public static void drawPlayer(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            PlayerModel<?> model, int overlay, float partial, boolean world) {
        // Sync must come first so the mesh, pivots and mask plate use the current variant. The
        // head pose includes body bend and the player's head scale.
        sync();
        headPose(pose, model.f_102808_, Mk85Render43.animation(player), SuitHead40.headScale(player), true);
        int ms = NanoClient43.mask(player, partial);
        // The Mark 50 plays every non-zero mask state as a nano forming effect instead of a hinged
        // plate.
        if (mk50() && ms != 0) {
            drawMaskNano(pose, buffers, light, player, model, overlay, partial, world, ms, NanoClient43.maskT);
            return;
        }
        VertexConsumer out = buffers.m_6299_(Types.helmet());
        // Head tear damage is read from slot 0. At 1 or above, the helmet is either kept just
        // below 1 while a sweep effect runs (xfMode 1), or skipped entirely and counted as a
        // remnant frame (xfMode 0).
        NanoTear43.damage(player, HEAD_DMG);
        NanoTear43.hits(player, HEAD_HITS);
        tearD = HEAD_DMG[0];
        if (tearD >= 1f && xfMode == 1) tearD = 0.99f;
        boolean torn = tearD >= 0.50f && tearD < 1f;
        if (tearD >= 1f && xfMode == 0) {
            lastTris = 0;
            remnantFrames++;
            tearD = 0f;
            return;
        }
        // The GPU path is used only without tear or sweep effects, since those codes are written
        // per vertex by emit.
        boolean gpu = tearD <= 0f && xfMode == 0 && gpuReady();
        int tris;
        // Closed and intact: the whole shell is drawn without the cut flag and the plate is not
        // drawn separately. If the GPU draw fails, the CPU path runs instead.
        if (ms == 0 && !torn) {
            boolean drawn = false;
            if (gpu) {
                Types.helmet().m_110185_();
                drawn = drawGpu(SHELL, 0, 0, false, 1f, light, overlay);
                Types.helmet().m_110188_();
            }
            if (drawn) tris = TRIS[SHELL].length / 3;
            else {
                transform(SHELL, 0, 0);
                tris = emit(out, SHELL, false, 1f, null, light, overlay);
            }
            lastPlateDeg = 0;
            lastEye = 1f;
            if (world) {
                bloom(buffers, light, partial, 1f, 0, 0);
                bloomBack(buffers, light, partial, 1f);
            }
            closedFrames++;
        } else {
            // A torn but closed helmet still takes this path, with plate angle 0, lift 0 and full
            // eye glow. It draws the shell with the cut flag and the plate as its own piece, so
            // the tear hole applies to the plate only.
            float[] pl = ms == 0 ? new float[]{0, 0, 1f} : plate(ms, NanoClient43.maskT);
            boolean drawn = false;
            if (gpu) {
                Types.helmet().m_110185_();
                drawn = drawGpu(SHELL, 0, 0, true, 1f, light, overlay)
                        && drawGpu(PLATE, pl[0], pl[1], false, pl[2], light, overlay);
                Types.helmet().m_110188_();
            }
            if (drawn) tris = (TRIS[SHELL].length + TRIS[PLATE].length) / 3;
            else {
                transform(SHELL, 0, 0);
                tris = emit(out, SHELL, true, 1f, null, light, overlay);
                transform(PLATE, pl[0], pl[1]);
                // tearHole is true only while the torn plate is emitted, so the shell and other
                // draws get the plain tear code.
                tearHole = torn;
                tris += emit(out, PLATE, false, pl[2], null, light, overlay);
                tearHole = false;
            }
            if (torn) tornFrames++;
            // Draws the wearer's skin face behind the plate whenever the plate path runs, using
            // the player's skin texture.
            wearerFace(buffers, player.m_108560_(), light, overlay);
            lastPlateDeg = pl[0];
            lastEye = pl[2];
            if (world) {
                bloom(buffers, light, partial, pl[2], pl[0], pl[1]);
                bloomBack(buffers, light, partial, 1f);
            }
            maskFrames++;
        }
        lastTris = tris;
        lastFormedPct = 100;
        frames++;
        // Cleared so later draws this frame, such as drawStand or drawNano, emit without tear
        // codes.
        tearD = 0f;
    }

    /**
     * Six damage values and six rows of 16 hit values, filled each frame by NanoTear43. Only index
     * 0 and row 0 are used for the helmet.
     */
    private static final float[] HEAD_DMG = new float[6];
    private static final float[][] HEAD_HITS = new float[6][16];
    private static float tearD;

    /**
     * A non-zero xfMode makes emit add a sweep code per vertex from the vertex's distance to XF_O,
     * with XF_SPAN, xfT and xfNear; mode 2 passes true to NanoTear43.xform.
     */
    static int xfMode;
    static float xfT;
    static boolean xfNear;
    static final float[] XF_O = new float[3];
    static final float XF_SPAN = 10f;
    private static boolean tearHole;
    public static long tornFrames;
    public static long remnantFrames;

    /**
     * Neck tube: elliptical radii in x and z, and three y levels in mesh units that bound two
     * colour bands, drawn with 20 sides.
     */
    static final float NECK_R = 2.0f;
    static final float NECK_RZ = 2.1f;
    static final float NECK_TOP = -0.60f;
    static final float NECK_BAND = -0.15f;
    static final float NECK_BOTTOM = 2.20f;
    static final int NECK_SIDES = 20;

    /**
     * Mask timing: MASK_LOOSE is the loose mask scale, MASK_LOOSEN its easing time on retract,
     * MASK_SHIFT the retract delay, MASK_CLOSE_K the factor from mask time to the forming
     * timeline, and MASK_HEAD_GROW the head-scale change window.
     */
    static final float MASK_LOOSE = 1.22f;
    static final float MASK_LOOSEN = 0.14f;
    static final float MASK_SHIFT = 0.10f;
    public static int lastNeckQuads;
    public static float lastMaskHeadScale;
    static final float MASK_CLOSE_K = 1.23f;
    static final float MASK_HEAD_GROW = 0.13f;
    public static long maskNanoFrames;
    public static int lastMaskShownPct;
    public static float lastMaskHeadK;

    public static void drawNano(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            PlayerModel<?> model, int overlay, float partial, boolean world) {
        // Only state 2 (deploy) and 3 (retract) draw. On deploy, the first 0.35 s of the animation
        // is skipped; on retract, time is clamped at 0, so the helmet is fully shown at the start.
        sync();
        int st = NanoClient43.state(player, partial);
        if (st != 2 && st != 3) return;
        NanoRender43.settle();
        boolean deploy = st == 2;
        float tf = NanoClient43.animT - 0.35f;
        if (deploy && tf < 0f) return;
        float t = deploy ? tf : Math.max(0f, tf);
        drawNanoAt(pose, buffers, light, player, model, overlay, partial, world, deploy, t);
    }

    public static void drawNanoAt(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            PlayerModel<?> model, int overlay, float partial, boolean world, boolean deploy, float t) {
        // When the wearer's visor is open during retract, the plate is left out of the reveal
        // count, the draw and the bloom.
        boolean visorUp = !deploy && NanoMask43.open(player);

        if (revShell.length < NV[SHELL]) revShell = new float[NV[SHELL]];
        if (revPlate.length < NV[PLATE]) revPlate = new float[NV[PLATE]];
        // reveal fills per-vertex alphas and counts vertices at or above 0.5. With nothing shown,
        // the method returns before any pose, draw or counter update.
        int shown = reveal(SHELL, revShell, deploy, t)
                + (visorUp ? 0 : reveal(PLATE, revPlate, deploy, t));
        lastFormedPct = Math.round(100f * shown / (NV[SHELL] + (visorUp ? 0 : NV[PLATE])));
        if (shown == 0) return;

        lastNanoScale = nanoScale(deploy, t);
        // The loose pose scales the helmet by nanoScale about the fit point, so it forms oversized
        // and shrinks onto the head.
        headPoseLoose(pose, model.f_102808_, Mk85Render43.animation(player), SuitHead40.headScale(player),
                lastNanoScale);
        float eye = NanoRender43.lastEye;
        int tris = 0;
        boolean drawn = false;
        // The GPU path passes revLine's linear form, so the shader computes the same alphas that
        // reveal wrote for the CPU path.
        if (gpuReady()) {
            Types.helmet().m_110185_();
            float[] rs = revLine(SHELL, deploy, t);
            float[] rp = revLine(PLATE, deploy, t);
            drawn = drawGpu(SHELL, 0, 0, true, eye, light, overlay, rs[0], rs[1])
                    && (visorUp || drawGpu(PLATE, 0, 0, false, eye, light, overlay, rp[0], rp[1]));
            Types.helmet().m_110188_();
            if (drawn) tris = (TRIS[SHELL].length + (visorUp ? 0 : TRIS[PLATE].length)) / 3;
        }
        if (!drawn) {
            VertexConsumer out = buffers.m_6299_(Types.helmet());
            transform(SHELL, 0, 0);
            tris = emit(out, SHELL, true, eye, revShell, light, overlay);
            if (!visorUp) {
                transform(PLATE, 0, 0);
                tris += emit(out, PLATE, false, eye, revPlate, light, overlay);
            }
        }

        // Front bloom needs the plate shown and an eye level above 0.01; back bloom is tied to the
        // same condition here.
        if (!visorUp && world && eye > 0.01f) {
            bloom(buffers, light, partial, eye, 0f, 0f);
            bloomBack(buffers, light, partial, eye);
        }
        lastTris = tris;
        lastEye = eye;
        lastPlateDeg = 0;
        nanoFrames++;
        frames++;
    }

    static void drawMaskNano(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            PlayerModel<?> model, int overlay, float partial, boolean world, int ms, float mt) {
        // ms 3 deploys, ms 2 means the mask is gone, and any other value retracts.
        boolean deploy = ms == 3;
        boolean gone = ms == 2;

        // Maps mask time onto the forming timeline: deploy starts at 0.72 and runs 1.23 times
        // faster; retract waits MASK_SHIFT and clamps at 0. Example: mt 0.5 on deploy gives t
        // 1.335.
        float t = deploy ? 0.72f + mt * MASK_CLOSE_K : Math.max(0f, mt - MASK_SHIFT);
        float k;
        float eye;
        if (gone) {
            k = 0f;
            eye = 0f;
        } else if (deploy) {
            // k blends the head from its own size to the inset size over roughly 0.34 s after
            // 0.72. Eye glow is 0 until 1.87, rises to 2 by 1.92, then decays toward 1; at t 2.0
            // it is about 1.33.
            k = NanoRender43.smooth((t - 0.72f) / 0.3399999f);
            eye = t < 1.87f
                    ? 0f
                    : t < 1.92f
                    ? 2f * NanoRender43.smooth((t - 1.87f) / (1.92f - 1.87f))
                    : 1f + (float) Math.exp(-(t - 1.92f) * 14f);
        } else {
            // On retract, k falls from 1 to 0 between 0.80 s and 0.93 s, and the eyes fade out
            // over the first 0.1 s.
            float g0 = 0.80f;
            float g1 = g0 + MASK_HEAD_GROW;
            k = 1f - NanoRender43.smooth((t - g0) / (g1 - g0));
            eye = 1f - NanoRender43.smooth(t / 0.1f);
        }
        // Deploy holds the mask at MASK_LOOSE until 1.86 s, then eases it to 1 over TIGHTEN;
        // retract eases from 1 up to MASK_LOOSE over MASK_LOOSEN of mask time.
        float big = gone ? MASK_LOOSE
                : deploy
                ? (t < 1.86f ? MASK_LOOSE
                        : 1f + (MASK_LOOSE - 1f) * (1f - NanoRender43.smooth((t - 1.86f) / TIGHTEN)))
                : 1f + (MASK_LOOSE - 1f) * NanoRender43.smooth(mt / MASK_LOOSEN);

        int shown = 0;
        int tris = 0;
        // The gone state draws no helmet but still draws the bare head and neck below.
        if (!gone) {
            if (revShell.length < NV[SHELL]) revShell = new float[NV[SHELL]];
            if (revPlate.length < NV[PLATE]) revPlate = new float[NV[PLATE]];
            shown = reveal(SHELL, revShell, deploy, t) + reveal(PLATE, revPlate, deploy, t);
            if (shown > 0) {
                headPoseLoose(pose, model.f_102808_, Mk85Render43.animation(player),
                        SuitHead40.headScale(player), big);
                VertexConsumer out = buffers.m_6299_(Types.helmet());
                transform(SHELL, 0, 0);
                tris = emit(out, SHELL, true, eye, revShell, light, overlay);
                transform(PLATE, 0, 0);
                tris += emit(out, PLATE, false, eye, revPlate, light, overlay);
                if (world && eye > 0.01f) {
                    bloom(buffers, light, partial, eye, 0f, 0f);
                    bloomBack(buffers, light, partial, eye);
                }
            }
        }

        // The bare head shows while the mask is gone, before 1.86 s of deploy, or after 0.04 s of
        // retract.
        boolean head = gone || (deploy ? t < 1.86f : t >= 0.04f);
        if (head) {
            com.mojang.blaze3d.vertex.PoseStack ps = pose;
            ps.m_85836_();
            NanoRender43.bodyBend(ps, Mk85Render43.animation(player));
            model.f_102808_.m_104299_(ps);
            float hs = SuitHead40.headScale(player);
            // own scales the player head so its 8-unit width matches the shell width; inset is the
            // size under a loose mask. Example: hs 1 and half-width 5 give own 1.25; fitHead 1 and
            // fitScale 2 give inset 0.61.
            float own = hs * 2f * shellHalfWidth() / 8f;
            float inset = fitHead * MASK_LOOSE / fitScale;
            float sk = own + (inset - own) * k;
            // The pivot shift grows with k, so at k 0 the head is scaled about its own origin.
            ps.m_252880_(0, (1 - sk) * fitPivot * k / 16f, 0);
            ps.m_85841_(sk, sk, sk);
            lastMaskHeadScale = sk;
            NanoFace43.head(ps.m_85850_().m_252922_(), ps.m_85850_().m_252943_());
            ps.m_85849_();
            // The skin is drawn twice: once with 0 and 0, and once with a value that falls from
            // 0.5 to 0.25 as k rises, plus 32.
            com.mojang.blaze3d.vertex.VertexConsumer skin = buffers
                    .m_6299_(net.minecraft.client.renderer.RenderType.m_110473_(player.m_108560_()));
            NanoFace43.skin(skin, k, 0, 0, light, overlay);
            NanoFace43.skin(skin, k, 0.5f + -0.25f * k, 32, light, overlay);
            // The neck is placed at the head part's position after body bend, without the head's
            // rotation, and uses the plain white texture.
            ps.m_85836_();
            NanoRender43.bodyBend(ps, Mk85Render43.animation(player));
            ps.m_252880_(model.f_102808_.f_104200_ / 16f, model.f_102808_.f_104201_ / 16f,
                    model.f_102808_.f_104202_ / 16f);
            lastNeckQuads = neck(buffers.m_6299_(
                    net.minecraft.client.renderer.RenderType.m_110458_(
                            NanoRender43.WHITE)),
                    ps, light, overlay);
            ps.m_85849_();
        }

        // The divisor is at least 1, so an empty mesh gives 0% instead of dividing by zero.
        lastMaskShownPct = Math.round(100f * shown / Math.max(1, NV[SHELL] + NV[PLATE]));
        lastMaskHeadK = k;
        lastTris = tris;
        lastEye = eye;
        lastPlateDeg = 0;
        lastFormedPct = lastMaskShownPct;
        maskNanoFrames++;
        frames++;
    }

    static int neck(VertexConsumer o, com.mojang.blaze3d.vertex.PoseStack pose, int light, int overlay) {
        // Builds a ring of NECK_SIDES segments with two bands each, the upper band lighter than
        // the lower, four vertices per quad. With 20 sides it returns 40.
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        float y0 = NECK_TOP;
        float y1 = NECK_BAND;
        float y2 = NECK_BOTTOM;
        int quads = 0;
        for (int i = 0; i < NECK_SIDES; i++) {
            double a0 = Math.PI * 2 * i / NECK_SIDES, a1 = Math.PI * 2 * (i + 1) / NECK_SIDES;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            for (int band = 0; band < 2; band++) {
                float ya = band == 0 ? y0 : y1, yb = band == 0 ? y1 : y2;
                float g = band == 0 ? 0.30f : 0.19f, b = band == 0 ? 0.33f : 0.21f;
                neckV(o, m, n, c0, s0, ya, g, b, light, overlay);
                neckV(o, m, n, c0, s0, yb, g, b, light, overlay);
                neckV(o, m, n, c1, s1, yb, g, b, light, overlay);
                neckV(o, m, n, c1, s1, ya, g, b, light, overlay);
                quads++;
            }
        }
        return quads;
    }

    private static void neckV(
            VertexConsumer o, Matrix4f m, Matrix3f n, float c, float s,
            float y, float g, float b, int light, int overlay) {
        // Places a vertex on the ellipse at the given angle in mesh units scaled to blocks, with a
        // radial normal. UV is fixed at the texture centre and the colour uses g for red and
        // green.
        o.m_252986_(m, c * NECK_R / 16f, y / 16f, s * NECK_RZ / 16f)
                .m_85950_(g, g, b, 1f)
                .m_7421_(0.5f, 0.5f)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(n, c, 0, s)
                .m_5752_();
    }

    static float shellHalfWidth() {
        // Returns the largest |x| of the shell. It falls back to 4, half a player head, when that
        // is 0.5 or less, which includes an unloaded mesh.
        float[] v = VERTS[SHELL];
        float w = 0;
        for (int i = 0; i < NV[SHELL]; i++) w = Math.max(w, Math.abs(v[i * STRIDE]));
        return w > 0.5f ? w : 4f;
    }

    public static void drawStand(PoseStack pose, MultiBufferSource buffers, int light, ModelPart head, int overlay,
            boolean visor, boolean world) {
        // Sync comes first. The plate-open option exists only for the Mark 85: with it the plate
        // is drawn fully open at openDeg and openLift with no eye glow, otherwise the closed shell
        // gets front bloom. There is no body bend and the head scale is 1.
        sync();
        visor &= !mk50();
        headPose(pose, head, null, 1f, false);
        VertexConsumer out = buffers.m_6299_(Types.helmet());
        transform(SHELL, 0, 0);
        int tris = emit(out, SHELL, visor, 1f, null, light, overlay);
        if (visor) {
            transform(PLATE, openDeg, openLift);
            tris += emit(out, PLATE, false, 0f, null, light, overlay);
        } else if (world) {
            bloom(buffers, light, 1f, 1f, 0, 0);
        }
        if (world) bloomBack(buffers, light, 1f, 1f);
        lastTris = tris;
        standFrames++;
        frames++;
    }

    private static void headPose(PoseStack pose, ModelPart head, AnimationApplier anim, float hs, boolean bend) {
        // The push and pop leave the caller's pose unchanged; only the captured copies in M and NM
        // keep the head transform.
        pose.m_85836_();
        if (bend) NanoRender43.bodyBend(pose, anim);
        head.m_104299_(pose);
        pose.m_85841_(hs, hs, hs);
        M.set(pose.m_85850_().m_252922_());
        NM.set(pose.m_85850_().m_252943_());
        pose.m_85849_();
    }

    /**
     * Scales by hs * s about the point (0, fitQy / 16, fitQz / 16), which the translation (1 - s)
     * * q keeps fixed. Example: s 2 with fitQy -2.3 shifts y by 0.14375.
     */
    private static void headPoseLoose(PoseStack pose, ModelPart head, AnimationApplier anim, float hs, float s) {
        pose.m_85836_();
        NanoRender43.bodyBend(pose, anim);
        head.m_104299_(pose);
        pose.m_252880_(0, (1 - s) * fitQy / 16f, (1 - s) * fitQz / 16f);
        pose.m_85841_(hs * s, hs * s, hs * s);
        M.set(pose.m_85850_().m_252922_());
        NM.set(pose.m_85850_().m_252943_());
        pose.m_85849_();
    }

    // Returns {plate angle in degrees, plate lift, eye glow} for the given mask state.
    static float[] plate(int ms, float t) {
        // p is the fraction of openDeg and pop scales the lift. The result is {openDeg * p, lift,
        // eye}.
        float pop, p, eye;
        switch (ms) {
            // State 3 closes the plate: p falls quadratically from 1 to 0 over 0.12 s, then pop
            // drops from 1 to 0 over 0.02 s, retracting the lift.
            case 3:
                if (t < 0.12f) {
                    float u = t / 0.12f;
                    p = 1f - u * u;
                    pop = 1f;
                } else {
                    float u = net.minecraft.util.Mth.m_14036_((t - 0.12f) / 0.02f, 0f, 1f);
                    p = 0f;
                    pop = 1f - u * u;
                }
                eye = NanoRender43.maskEye(t);
                break;
            // State 1 opens the plate: pop eases in between 0.02 s and 0.05 s, then p follows a
            // cubic in w from -1 to 0 over 0.17 s. It slightly overshoots full open, for example p
            // is about 1.018 at w = -0.2, and the eyes fade over 0.05 s.
            case 1: {
                pop = NanoRender43.smooth((t - 0.02f) / (0.05f - 0.02f));
                float w = net.minecraft.util.Mth.m_14036_((t - 0.05f) / 0.17f, 0f, 1f) - 1f;
                p = 1f + 1.8f * w * w * w + 0.8f * w * w;
                eye = 1f - NanoRender43.smooth(t / 0.05f);
                break;
            }
            // Any other state, including 0 and 2, gives a fully open plate with dark eyes.
            default:
                p = 1f;
                pop = 1f;
                eye = 0f;
        }
        // With p at 0 the lift is just POP_LIFT * pop, so the plate pops out by 0.06 before it
        // turns; the rest of openLift is blended in as p grows.
        float lift = POP_LIFT * pop + (openLift - POP_LIFT) * NanoRender43.smooth(p / 0.35f) * pop;
        return new float[]{openDeg * p, lift, eye};
    }

    private static int reveal(int piece, float[] out, boolean deploy, float t) {
        // Each vertex's time comes from its order value. Deploy runs shell 1.10 to 1.46 and plate
        // 1.44 to 1.84; retract reverses the order, shell 0.80 down to 0.50 and plate 0.36 down to
        // 0.04. Example: deploy shell order 0.5 has time 1.28, so at t 1.34 its alpha is 0.75.
        float[] v = VERTS[piece];
        int n = NV[piece];
        int shown = 0;
        for (int i = 0; i < n; i++) {
            float order = v[i * STRIDE + 12];
            float at;
            if (piece == SHELL)
                at = deploy ? 1.10f + order * 0.36f : 0.5f + (1f - order) * 0.30f;
            else
                at = deploy ? 1.44f + order * 0.40f : 0.04f + (1f - order) * 0.32f;
            float a = 0.5f + (deploy ? t - at : at - t) / LIQ;
            a = net.minecraft.util.Mth.m_14036_(a, 0f, 1f);
            out[i] = a;
            if (a >= 0.5f) shown++;
        }
        return shown;
    }

    private static void ensure(int n) {
        // Grows all nine scratch arrays together and never shrinks them, so transform can index
        // any of them up to n.
        if (px.length < n) {
            px = new float[n];
            py = new float[n];
            pz = new float[n];
            qx = new float[n];
            qy = new float[n];
            qz = new float[n];
            tx = new float[n];
            ty = new float[n];
            tz = new float[n];
        }
    }

    private static void transform(int piece, float deg, float lift) {
        // Turns about the x axis through the hinge, pushes each point radially by lift and rotates
        // normal and second direction alike, then scales by 1/16 and applies M. Example: 90
        // degrees moves relative (y, z) = (0, 1) to (1, 0), and lift 0.5 makes it (1.5, 0).
        int n = NV[piece];
        ensure(n);
        float[] v = VERTS[piece];
        // With no angle and no lift the hinge step is skipped, which also avoids moving the pivot
        // point itself.
        boolean turn = deg != 0 || lift != 0;
        float c = Mth.m_14089_(deg * DEG), s = Mth.m_14031_(deg * DEG);
        Matrix4f m = M;
        Matrix3f nm = NM;
        float m00 = m.m00(), m01 = m.m01(), m02 = m.m02(), m10 = m.m10(), m11 = m.m11(), m12 = m.m12(),
                m20 = m.m20(), m21 = m.m21(), m22 = m.m22(), m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
        float n00 = nm.m00(), n01 = nm.m01(), n02 = nm.m02(), n10 = nm.m10(), n11 = nm.m11(), n12 = nm.m12(),
                n20 = nm.m20(), n21 = nm.m21(), n22 = nm.m22();
        for (int i = 0; i < n; i++) {
            int o = i * STRIDE;
            float x = v[o], y = v[o + 1], z = v[o + 2];
            float nx = v[o + 3], ny = v[o + 4], nz = v[o + 5];
            float ux = v[o + 6], uy = v[o + 7], uz = v[o + 8];
            if (turn) {
                float yy = y - pivotY, zz = z - pivotZ;
                float ry = yy * c + zz * s;
                float rz = -yy * s + zz * c;
                float r = (float) Math.sqrt(ry * ry + rz * rz);
                if (r > 1e-4f) {
                    ry += ry / r * lift;
                    rz += rz / r * lift;
                }
                y = ry + pivotY;
                z = rz + pivotZ;
                float a = ny * c + nz * s, b = -ny * s + nz * c;
                ny = a;
                nz = b;
                a = uy * c + uz * s;
                b = -uy * s + uz * c;
                uy = a;
                uz = b;
            }
            x /= 16f;
            y /= 16f;
            z /= 16f;
            px[i] = m00 * x + m10 * y + m20 * z + m30;
            py[i] = m01 * x + m11 * y + m21 * z + m31;
            pz[i] = m02 * x + m12 * y + m22 * z + m32;

            float ex = n00 * nx + n10 * ny + n20 * nz;
            float ey = n01 * nx + n11 * ny + n21 * nz;
            float ez = n02 * nx + n12 * ny + n22 * nz;
            // The 1e-12 keeps a zero-length vector from dividing by zero after NM is applied.
            float l = (float) (1.0 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
            qx[i] = ex * l;
            qy[i] = ey * l;
            qz[i] = ez * l;

            ex = n00 * ux + n10 * uy + n20 * uz;
            ey = n01 * ux + n11 * uy + n21 * uz;
            ez = n02 * ux + n12 * uy + n22 * uz;
            l = (float) (1.0 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
            tx[i] = ex * l;
            ty[i] = ey * l;
            tz[i] = ez * l;
        }
    }

    // Octahedral encoding of a direction into two values in [-1, 1], written to OCT.
    private static void oct(float x, float y, float z) {
        // The L1 norm makes |x|+|y|+|z| equal 1; the lower hemisphere is folded onto the outer
        // corners. Example: (0, 0, -1) encodes as (1, 1).
        float s = Math.abs(x) + Math.abs(y) + Math.abs(z) + 1e-12f;
        x /= s;
        y /= s;
        if (z < 0) {
            float ox = (1 - Math.abs(y)) * (x >= 0 ? 1 : -1);
            float oy = (1 - Math.abs(x)) * (y >= 0 ? 1 : -1);
            x = ox;
            y = oy;
        }
        OCT[0] = x;
        OCT[1] = y;
    }

    private static float smooth01(float x) {
        // Clamped smoothstep; for example 0.25 gives 0.15625.
        float c = net.minecraft.util.Mth.m_14036_(x, 0f, 1f);
        return c * c * (3 - 2 * c);
    }

    private static float b8(float v) {
        // Snaps to an 8-bit level and returns that level's centre, so a later float-to-byte
        // conversion lands on the same byte. Example: 0.5 gives level 128 and returns 128.5 / 255.
        return (Math.round(net.minecraft.util.Mth.m_14036_(v, 0f, 1f) * 255f) + 0.5f) / 255f;
    }

    /**
     * Keyed by vertex-array identity, so buffers for both variants stay cached. An entry is reused
     * only with the same index array, and a ninth entry first closes and drops all of them.
     */
    private static final java.util.Map<float[], Object[]> GPU_BUFS = new java.util.IdentityHashMap<>();
    private static final Matrix4f GPU_POSE = new Matrix4f();
    public static long gpuDraws;
    public static long gpuBuilds;
    public static long nanoGpuDraws;

    /**
     * True only when the body GPU helper has a helmet shader and reports itself usable.
     */
    private static boolean gpuReady() {
        return PbrBodyGpu43.helmShader != null && PbrBodyGpu43.ok();
    }

    // Cached entries are {VertexBuffer, triangle count, index array}, keyed by the vertex array.
    private static Object[] gpuBuffer(int piece) {
        // Writes one vertex per index in raw mesh units, since drawGpu applies the 1/16 scale. It
        // stores position, UV, normal, second direction with a ±1 sign, and reveal order. Empty or
        // missing pieces return null, which sends the caller to the CPU path.
        float[] v = VERTS[piece];
        int[] t = TRIS[piece];
        if (v == null || t == null || t.length == 0) return null;
        Object[] e = GPU_BUFS.get(v);
        if (e != null && e[2] == t) return e;
        if (GPU_BUFS.size() >= 8) {
            for (Object[] o : GPU_BUFS.values()) ((VertexBuffer) o[0]).close();
            GPU_BUFS.clear();
        }
        com.mojang.blaze3d.vertex.BufferBuilder b = PbrBodyGpu43.builder(t.length * PbrBodyGpu43.FORMAT.m_86020_());
        b.m_166779_(VertexFormat.Mode.TRIANGLES, PbrBodyGpu43.FORMAT);
        for (int k = 0; k < t.length; k++) {
            int o = t[k] * STRIDE;
            b.m_5483_(v[o], v[o + 1], v[o + 2]);
            b.m_7421_(v[o + 10], v[o + 11]);
            b.m_5832_(0, v[o + 3]);
            b.m_5832_(4, v[o + 4]);
            b.m_5832_(8, v[o + 5]);
            b.m_5751_();
            b.m_5832_(0, v[o + 6]);
            b.m_5832_(4, v[o + 7]);
            b.m_5832_(8, v[o + 8]);
            b.m_5832_(12, v[o + 9] > 0 ? 1f : -1f);
            b.m_5751_();
            b.m_5832_(0, v[o + 12]);
            b.m_5751_();
            b.m_5752_();
        }
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        e = new Object[]{vb, t.length / 3, t};
        GPU_BUFS.put(v, e);
        gpuBuilds++;
        return e;
    }

    private static boolean drawGpu(int piece, float deg, float lift, boolean cut, float eye,
            int light, int overlay) {
        // NaN as the first reveal value marks a draw without forming, so drawGpu leaves the reveal
        // uniforms alone.
        return drawGpu(piece, deg, lift, cut, eye, light, overlay, Float.NaN, 0f);
    }

    private static boolean drawGpu(int piece, float deg, float lift, boolean cut, float eye,
            int light, int overlay, float revA, float revB) {
        // The uniforms mirror transform and emit: PoseMat is M scaled by 1/16, Turn carries cos
        // and sin of the angle, and EyeGlow uses the same 0-63 steps of 1/31 as emit's flags. Any
        // exception is reported to the helper and returns false so the caller falls back to the
        // CPU path.
        ShaderInstance sh = null;
        boolean forming = !Float.isNaN(revA);
        try {
            Object[] e = gpuBuffer(piece);
            sh = PbrBodyGpu43.helmShader;
            if (e == null || sh == null) return false;
            if (forming) {
                sh.m_173356_("RevCfg").m_5805_(1f, 1f, 0f, 1f);
                sh.m_173356_("Rev").m_5805_(revA, revB, -1e30f, 1e30f);
            }
            GPU_POSE.set(M).scale(0.0625f);
            sh.m_173356_("PoseMat").m_5679_(GPU_POSE);
            sh.m_173356_("NormalMat").m_200759_(NM);
            sh.m_173356_("Turn").m_7971_(Mth.m_14089_(deg * DEG), Mth.m_14031_(deg * DEG));
            sh.m_173356_("Lift").m_5985_(lift);
            sh.m_173356_("Pivot").m_7971_(pivotY, pivotZ);
            sh.m_173356_("Cut").m_5985_(cut ? 1f : 0f);
            sh.m_173356_("EyeGlow").m_5985_(Math.max(0, Math.min(63, Math.round(eye * 31f))) / 31f);
            // Light and overlay are split into their low and high 16-bit halves.
            sh.m_173356_("LightUV").m_7971_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
            sh.m_173356_("OverlayUV").m_7971_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
            VertexBuffer vb = (VertexBuffer) e[0];
            vb.m_85921_();
            vb.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), sh);
            VertexBuffer.m_85931_();
            gpuDraws++;
            if (forming) nanoGpuDraws++;
            return true;
        } catch (Throwable t) {
            PbrBodyGpu43.failed("helmet draw", t);
            return false;
        } finally {
            // The forming switch is reset even after a failure, so later draws with this shader do
            // not fade vertices.
            if (forming && sh != null) sh.m_173356_("RevCfg").m_5805_(0f, 0f, 0f, 1f);
        }
    }

    // Linear form {a, b} of reveal(): alpha = a + b * order, evaluated in the shader.
    private static float[] revLine(int piece, boolean deploy, float t) {
        // Must stay in step with reveal: for the shell on deploy, 0.5 + (t - 1.10 - 0.36 * order)
        // / LIQ expands to these two terms. Changing either method's constants alone makes the GPU
        // and CPU paths disagree.
        if (piece == SHELL) return deploy
                ? new float[]{0.5f + (t - 1.10f) / LIQ, -0.36f / LIQ}
                : new float[]{0.5f + (0.80f - t) / LIQ, -0.30f / LIQ};
        return deploy
                ? new float[]{0.5f + (t - 1.44f) / LIQ, -0.40f / LIQ}
                : new float[]{0.5f + ((0.04f + 0.32f) - t) / LIQ, -0.32f / LIQ};
    }

    private static int emit(VertexConsumer out, int piece, boolean cut, float eye, float[] reveal, int light,
            int overlay) {
        // Writes one vertex per index, as the GPU buffer does. The colour slots carry data: red
        // and green hold the encoded second direction, blue a flag byte (bits 0-5 eye level, 64
        // cut, 128 positive sign) and alpha the reveal. Example: eye 1, cut and positive sign give
        // 223.
        float[] v = VERTS[piece];
        int[] t = TRIS[piece];
        int flagsBase = (cut ? 64 : 0) | Math.max(0, Math.min(63, Math.round(eye * 31f)));
        float d = tearD;
        float[] rk = null;
        // The tear field is computed only for partial damage; full damage instead gives every
        // vertex the full-tear code.
        if (d > 0f && d < 1f) {
            rk = NanoTear43.field(v, v, STRIDE, 0, 0, HEAD_HITS[0], d, piece == PLATE);
        }
        for (int k = 0; k < t.length; k++) {
            int i = t[k];
            int o = i * STRIDE;
            oct(tx[i], ty[i], tz[i]);
            int flags = flagsBase | (v[o + 9] > 0 ? 128 : 0);
            float a = reveal == null ? 1f : reveal[i];
            // 0x8000 is always set in the overlay, and tear and sweep codes are added to it.
            int ov = overlay | 0x8000;
            if (d >= 1f) ov |= NanoTear43.code(0f, 1f, false);
            else if (rk != null && i < rk.length) ov |= NanoTear43.code(rk[i], d, tearHole);
            if (xfMode != 0) {
                float dx = v[o] - XF_O[0], dy = v[o + 1] - XF_O[1], dz = v[o + 2] - XF_O[2];
                float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                ov |= NanoTear43.xform(NanoTear43.sweep(dist, XF_SPAN, xfT, xfNear), xfMode == 2);
            }
            out.m_5954_(px[i], py[i], pz[i],
                    b8(OCT[0] * 0.5f + 0.5f), b8(OCT[1] * 0.5f + 0.5f),
                    (flags + 0.5f) / 255f, b8(a),
                    v[o + 10], v[o + 11], ov, light,
                    qx[i], qy[i], qz[i]);
        }
        return t.length / 3;
    }

    private static void wearerFace(MultiBufferSource buffers, ResourceLocation tex, int light, int overlay) {
        // Draws the skin's face at u 8 and the hat layer's face at u 40, both behind the plate,
        // through two different render types.
        if (tex == null) return;
        faceLayer(buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110458_(tex)), 8f, FACE_IN, light, overlay);
        faceLayer(buffers.m_6299_(net.minecraft.client.renderer.RenderType.m_110473_(tex)), 40f, HAT_IN, light, overlay);
        skinFrames++;
    }

    private static void faceLayer(VertexConsumer out, float u0, float in, int light, int overlay) {
        // Keeps triangles whose three normal z values sum below -0.6. It writes four vertices per
        // triangle by repeating the third, which gives a degenerate quad. UV maps x across
        // faceSide centred on column 4, and y from faceTop down 8 pixels; with faceSide 5, x 1.25
        // gives u (8 + 6) / 64.
        float[] v = VERTS[PLATE];
        int[] t = TRIS[PLATE];
        float s = faceSide;
        for (int k = 0; k < t.length; k += 3) {
            if (v[t[k] * STRIDE + 5] + v[t[k + 1] * STRIDE + 5] + v[t[k + 2] * STRIDE + 5] > -0.6f) continue;
            for (int c = 0; c < 4; c++) {
                int o = t[k + Math.min(c, 2)] * STRIDE;
                float nx = v[o + 3], ny = v[o + 4], nz = v[o + 5];
                float x = v[o], y = v[o + 1], z = v[o + 2] + in;
                float uu = (u0 + net.minecraft.util.Mth.m_14036_(4 + 8 * x / s, -8f, 16f)) / 64f;
                float vv = (8 + 8 * net.minecraft.util.Mth.m_14036_((y - faceTop) / s, 0f, 1f)) / 64f;
                x /= 16f;
                y /= 16f;
                z /= 16f;
                float ex = NM.m00() * nx + NM.m10() * ny + NM.m20() * nz;
                float ey = NM.m01() * nx + NM.m11() * ny + NM.m21() * nz;
                float ez = NM.m02() * nx + NM.m12() * ny + NM.m22() * nz;
                out.m_5954_(
                        M.m00() * x + M.m10() * y + M.m20() * z + M.m30(),
                        M.m01() * x + M.m11() * y + M.m21() * z + M.m31(),
                        M.m02() * x + M.m12() * y + M.m22() * z + M.m32(),
                        1f, 1f, 1f, 1f, uu, vv, overlay, light, ex, ey, ez);
            }
        }
    }

    private static void bloomBack(MultiBufferSource buffers, int light, float partial, float on) {
        // Strength grows in darker light: the brighter of block light and sky light scaled by the
        // level's value mapped from 0.2-1 to 0-1. Example: full sky in daylight gives 0.22 * on,
        // and complete darkness gives on.
        if (!backLights || on <= 0.01f) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        int block = net.minecraft.client.renderer.LightTexture.m_109883_(light);
        int sky = net.minecraft.client.renderer.LightTexture.m_109894_(light);
        float day = mc.f_91073_ != null
                ? net.minecraft.util.Mth.m_14036_((mc.f_91073_.m_104805_(partial) - 0.2f) / 0.8f, 0f, 1f)
                : 1f;
        float dark = 1f - Math.max(block, sky * day) / 15f;
        float strength = (0.22f + 0.78f * dark) * on;
        com.mojang.blaze3d.vertex.VertexConsumer out = buffers
                .m_6299_(Mk85Render43.Types.glow(Mk85Render43.BLOOM));
        // unit is the scale in M, so sprite size follows head and world scaling.
        float unit = (float) Math.sqrt(M.m00() * M.m00() + M.m01() * M.m01() + M.m02() * M.m02());
        for (float[] e : BACKS) {
            float x = e[0] / 16f, y = e[1] / 16f, z = e[2] / 16f;
            float vx = M.m00() * x + M.m10() * y + M.m20() * z + M.m30();
            float vy = M.m01() * x + M.m11() * y + M.m21() * z + M.m31();
            float vz = M.m02() * x + M.m12() * y + M.m22() * z + M.m32();
            // The forward direction is the head's z axis from NM. Visibility fades in from facing
            // -0.15 to 0.35, and each sprite is pulled 10% toward the camera, at most 0.15.
            // Example: distance 2 gives k 0.925.
            float fx = NM.m20(), fy = NM.m21(), fz = NM.m22();
            float dist = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (dist < 1e-3f) continue;
            float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz) + 1e-6f;
            float facing = -(fx * vx + fy * vy + fz * vz) / (dist * fl);
            float f = net.minecraft.util.Mth.m_14036_((facing + 0.15f) / 0.50f, 0f, 1f);
            if (f <= 0f) continue;
            float k = (dist - Math.min(0.15f, dist * 0.10f)) / dist;
            vx *= k;
            vy *= k;
            vz *= k;
            float rad = 0.059375f * unit * k;
            float al = 0.55f * strength * f;
            float r = ReactorPbr43.lightR(0.62f) * al;
            float g = ReactorPbr43.lightG(0.87f) * al;
            float b = ReactorPbr43.lightB(1.0f) * al;
            // Each sprite is a full-bright quad in the view-aligned xy plane, drawn with the
            // no-overlay value.
            out.m_5954_(vx - rad, vy - rad, vz, r, g, b, 1f, 0f, 1f,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
            out.m_5954_(vx + rad, vy - rad, vz, r, g, b, 1f, 1f, 1f,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
            out.m_5954_(vx + rad, vy + rad, vz, r, g, b, 1f, 1f, 0f,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
            out.m_5954_(vx - rad, vy + rad, vz, r, g, b, 1f, 0f, 0f,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
            bloomSprites++;
            backBloomSprites++;
        }
    }

    private static void bloom(MultiBufferSource buffers, int light, float partial, float eye, float deg, float lift) {
        // Same light-based strength as bloomBack, with the eye level capped at 1.5, larger sprites
        // and a stronger alpha.
        if (eye <= 0.01f) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        int block = net.minecraft.client.renderer.LightTexture.m_109883_(light);
        int sky = net.minecraft.client.renderer.LightTexture.m_109894_(light);
        float day = mc.f_91073_ != null
                ? net.minecraft.util.Mth.m_14036_((mc.f_91073_.m_104805_(partial) - 0.2f) / 0.8f, 0f, 1f) : 1f;
        float dark = 1f - Math.max(block, sky * day) / 15f;
        float strength = (0.22f + 0.78f * dark) * Math.min(1.5f, eye);
        com.mojang.blaze3d.vertex.VertexConsumer out = buffers
                .m_6299_(Mk85Render43.Types.glow(Mk85Render43.BLOOM));
        float unit = (float) Math.sqrt(M.m00() * M.m00() + M.m01() * M.m01() + M.m02() * M.m02());
        float c = Mth.m_14089_(deg * DEG), s = Mth.m_14031_(deg * DEG);
        for (float[] e : EYES) {
            float x = e[0], y = e[1], z = e[2];
            float ny = 0f, nz = -1f;
            // Eye positions and their forward direction, starting at -z, are turned and lifted
            // exactly as transform moves the plate, so the glow follows an opening visor.
            if (deg != 0 || lift != 0) {
                float yy = y - pivotY, zz = z - pivotZ;
                float ry = yy * c + zz * s;
                float rz = -yy * s + zz * c;
                float r = (float) Math.sqrt(ry * ry + rz * rz);
                if (r > 1e-4f) {
                    ry += ry / r * lift;
                    rz += rz / r * lift;
                }
                y = ry + pivotY;
                z = rz + pivotZ;
                float a = ny * c + nz * s;
                nz = -ny * s + nz * c;
                ny = a;
            }
            x /= 16f;
            y /= 16f;
            z /= 16f;
            float vx = M.m00() * x + M.m10() * y + M.m20() * z + M.m30();
            float vy = M.m01() * x + M.m11() * y + M.m21() * z + M.m31();
            float vz = M.m02() * x + M.m12() * y + M.m22() * z + M.m32();
            float fx = NM.m10() * ny + NM.m20() * nz;
            float fy = NM.m11() * ny + NM.m21() * nz;
            float fz = NM.m12() * ny + NM.m22() * nz;
            float dist = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (dist < 1e-3f) continue;
            float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz) + 1e-6f;
            float facing = -(fx * vx + fy * vy + fz * vz) / (dist * fl);
            float f = net.minecraft.util.Mth.m_14036_((facing + 0.15f) / 0.50f, 0f, 1f);
            if (f <= 0f) continue;
            float k = (dist - Math.min(0.15f, dist * 0.10f)) / dist;
            vx *= k;
            vy *= k;
            vz *= k;
            float rad = 0.090625f * unit * k;
            float al = 0.62f * strength * f;
            float r = ReactorPbr43.lightR(0.62f) * al;
            float g = ReactorPbr43.lightG(0.87f) * al;
            float b = ReactorPbr43.lightB(1.0f) * al;
            out.m_5954_(vx - rad, vy - rad, vz, r, g, b, 1f, 0f, 1f,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
            out.m_5954_(vx + rad, vy - rad, vz, r, g, b, 1f, 1f, 1f,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
            out.m_5954_(vx + rad, vy + rad, vz, r, g, b, 1f, 1f, 0f,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
            out.m_5954_(vx - rad, vy + rad, vz, r, g, b, 1f, 0f, 0f,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
            bloomSprites++;
        }
    }
}
