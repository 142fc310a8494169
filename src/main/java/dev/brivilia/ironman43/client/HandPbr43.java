/*
 * Loads a hinged, multi-piece hand mesh and three material maps on a background thread, uploads
 * them to the GPU a little each frame, and draws each piece with its own hinge transform in a
 * paint pass and an optional chrome pass. ready() starts the loader once and calls pump() on the
 * render thread. pump() first turns one piece per frame into a static vertex buffer, then streams
 * the three mip chains through TexPump43 under a byte budget, publishing pieces and texturesLoaded
 * only when each stage is complete. draw() builds a shared pose from the caller's matrix, then
 * combines it with hingeMatrix() output for each visible piece, sets per-piece uniforms and issues
 * one draw call per piece. Any exception in loading, uploading or drawing sets failed, after which
 * ready() stays false. Setup registers both programs; without the paint program nothing draws, and
 * without the chrome program only the paint pass runs.
 */
package dev.brivilia.ironman43.client;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.brivilia.client.TexZ43;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Mark 85 hands: a mesh of hinged pieces with albedo, normal and MRAO
 * maps. Mesh and images load off the render thread; the GPU uploads are
 * spread over frames, and until everything is up the old hands stay.
 */
public final class HandPbr43 {

    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    static final ResourceLocation MESH = new ResourceLocation("brivilia", "ironman/mk85hand.bin");
    /**
     * The maps are read, mipped and uploaded in this order, so index 0, 1, 2 of images and texStep
     * follows ALBEDO, NORMAL, MRAO; bindTextures puts them on units 0, 3 and 4.
     */
    static final ResourceLocation ALBEDO = new ResourceLocation("brivilia", "textures/entity/ironman/mk85hand_albedo.png");
    static final ResourceLocation NORMAL = new ResourceLocation("brivilia", "textures/entity/ironman/mk85hand_normal.png");
    static final ResourceLocation MRAO = new ResourceLocation("brivilia", "textures/entity/ironman/mk85hand_mrao.png");

    /**
     * When false, ready() returns false without starting the loader, so on() and draw() draw
     * nothing new.
     */
    public static volatile boolean enabled = true;

    /** Cross-section squash on x and z, folded into the palm matrix by palmOld. */
    static final float SQ = 0.82F;

    /** Default pivot height for pieces without a pitch hinge; cuts below it draw nothing. */
    static final float HAND_TOP = 6.0F;

    private HandPbr43() {
    }

    // ---------------------------------------------------------------- mesh

    /** One mesh piece, its vertices packed as {x,y,z,u,v,nx,ny,nz,tx,ty,tz,tw,build}
     *  until they are uploaded to a static vertex buffer. */
    static final class Piece {
        String name;
        /**
         * Eight floats per rig segment as parseHinges lays them out; empty when the rig string has
         * no segment after its first field.
         */
        float[] hinges;
        /**
         * Set to null by pump once the piece's vertex buffer exists.
         */
        float[] data;       // 13 floats/vertex, consumed once into the VBO
        int tris;
        /**
         * Lowest y over the piece's triangle corners; a piece with no triangles keeps
         * Float.MAX_VALUE, which the cut test in draw always skips.
         */
        float minY;
        float bx, by, bz;   // pivot the piece hangs from
        float ax, ay, az;   // rest lie: centroid minus pivot, normalized
        /**
         * Twice the centroid-to-pivot distance, at least 0.1; draw uses it for the top test and
         * for how far grow-in pulls the piece back.
         */
        float len;
        boolean joint;      // conn, t1 and the f?p pieces: they get the chrome band term
        /**
         * Range of the per-corner build value that passHas compares reveal thresholds against;
         * bMax starts at 0, so a piece whose build values are all negative reports bMax 0.
         */
        float bMin = Float.MAX_VALUE, bMax;
        /**
         * Created on the render thread by pump; the failure path in pump closes every one created
         * so far.
         */
        com.mojang.blaze3d.vertex.VertexBuffer vb;
    }

    /**
     * Generic float elements carrying the normal (3), tangent (4) and build (1) streams of each
     * vertex.
     */
    static final VertexFormatElement NORMAL3 = new VertexFormatElement(0,
            VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3);
    static final VertexFormatElement TANGENT4 = new VertexFormatElement(0,
            VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    static final VertexFormatElement BUILD1 = new VertexFormatElement(0,
            VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 1);
    /**
     * Element order here must match the order pump writes each vertex, and the keys are the
     * attribute names the shader programs read.
     */
    static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("Normal", NORMAL3)
            .put("Tangent", TANGENT4)
            .put("Build", BUILD1)
            .build());

    /**
     * Stored by Setup once the program is registered; ready() stays false while it is null.
     */
    static net.minecraft.client.renderer.ShaderInstance shader;
    /**
     * When null, draw never splits into a chrome pass and every reveal state uses the paint
     * program alone.
     */
    static net.minecraft.client.renderer.ShaderInstance chromeShader;

    /** Nano chrome parameters and the six plate matrices (16 floats each),
     *  filled by the caller. */
    public static final float[] CHROME = new float[4];
    /**
     * Six 4x4 matrices back to back; draw reads matrix i from offset i*16 in JOML's column-major
     * order.
     */
    public static final float[] PLATE = new float[96];
    /**
     * Drives the PlateOn uniform and whether unit 5 gets the plate texture in the chrome pass.
     */
    public static boolean plateOn;

    /**
     * Diagnostics: frames counts draw() calls that got past the cut test, draws and chromeDraws
     * count per-piece draw calls of each pass, skips counts pieces culled by cut or top, uploads
     * counts finished upload stages.
     */
    public static long frames, fpFrames, nanoFrames, draws, skips, uploads, cutFrames, chromeDraws;
    public static int lastPieces, pieceCount, triangles;
    /**
     * lastSlim is the x/y scale ratio of the last pose; buildMax is the largest build value in the
     * mesh, at least 0.
     */
    public static float lastSlim = Float.NaN, buildMax;
    public static double lastMs, loadMs;
    public static boolean shaderLoaded, meshLoaded, texturesLoaded, chromeLoaded;
    /**
     * Holds the first stage's name and the exception of the latest failure.
     */
    public static String lastError = "";

    /**
     * Written by the loader thread and read by pump on the render thread; volatile so the render
     * thread sees fully built arrays.
     */
    private static volatile Piece[] loaded;
    private static volatile NativeImage[][] images;
    /**
     * loading is set once and never cleared, so the loader starts at most once; failed is sticky
     * and turns the new hands off until restart.
     */
    private static volatile boolean loading, failed;
    /**
     * Index of the map currently uploading, in ALBEDO, NORMAL, MRAO order; 3 means all are up.
     */
    private static int texStep;

    /**
     * Cheap after success: with pieces, textures and shader all present it returns at once without
     * pumping. Before that each call starts the loader if needed and advances at most one upload
     * step.
     */
    public static boolean ready() {
        if (!enabled || failed) return false;
        if (pieces != null && texturesLoaded && shader != null) return true;
        if (!loading) {
            loading = true;
            // The loader is a daemon so it never holds the JVM open, and it runs one step below
            // normal priority so the render thread keeps the lead.
            Thread th = new Thread(HandPbr43::loadAll, "BriviLia HandPbr43 load");
            th.setDaemon(true);
            th.setPriority(Thread.NORM_PRIORITY - 1);
            th.start();
        }
        // Runs on the calling thread because GPU uploads need it; it does nothing until the loader
        // has published both the mesh and the images.
        pump();
        return pieces != null && texturesLoaded && shader != null;
    }

    /** Whether the new hands are used: never on the Mark 50, otherwise once ready. */
    public static boolean on() {
        if (SuitVariant43.mk50()) return false;
        return ready();
    }

    /**
     * Runs on the loader thread: reads and unpacks the mesh, then decodes each map and builds its
     * mip chain on the CPU, leaving only GPU work for pump.
     */
    private static void loadAll() {
        long t0 = System.nanoTime();
        NativeImage[][] ims = new NativeImage[3][];
        try {
            Piece[] ps = readMesh();
            ResourceLocation[] locs = {ALBEDO, NORMAL, MRAO};
            for (int i = 0; i < 3; i++)
                ims[i] = mips(TexZ43.read(Minecraft.m_91087_().m_91098_(), locs[i]));
            // images is set before loaded; pump returns until both are present, so it never starts
            // on a mesh whose maps are missing.
            images = ims;
            loaded = ps;
            loadMs = (System.nanoTime() - t0) / 1e6;
        } catch (Throwable t) {
            // On failure the mip chains built so far are closed; slots never filled are null and
            // skipped by closeAll.
            failed = true;
            lastError = "load: " + t;
            closeAll(ims);
            LOG.error("Superman Rise: the new Mark 85 hands could not be loaded, the old hands stay", t);
        }
    }

    /**
     * Stream layout: a tag int and a version int, a piece count, then per piece a name, a rig
     * string, a vertex count followed by 13 floats per vertex, and a triangle count followed by
     * three int indices per triangle.
     */
    private static Piece[] readMesh() throws java.io.IOException {
        try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(MESH);
             java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(MeshZ43.open(raw), 65536))) {
            // Any stream whose tag or version differs is rejected before anything else is read.
            if (in.readInt() != 0x484E4431 || in.readInt() != 1) throw new java.io.IOException("not a HND1 hand mesh");
            int n = in.readInt();
            Piece[] ps = new Piece[n];
            float bmax = 0;
            int tris = 0;
            for (int i = 0; i < n; i++) {
                Piece p = new Piece();
                p.name = in.readUTF();
                // Joint pieces are conn, t1 and any three-character name of the form f?p, such as
                // f2p; the chrome pass gives only these the band term.
                p.joint = p.name.equals("conn") || p.name.equals("t1")
                        || (p.name.length() == 3 && p.name.charAt(0) == 'f' && p.name.charAt(2) == 'p');
                String rig = in.readUTF();
                p.hinges = parseHinges(rig);
                int nv = in.readInt();
                // File vertex order is position (3), normal (3), tangent (4), UV (2), build (1);
                // the copy below moves UV up right after position.
                float[] v = new float[nv * 13];
                for (int k = 0; k < v.length; k++) v[k] = in.readFloat();
                int nt = in.readInt();
                int[] t = new int[nt * 3];
                for (int k = 0; k < t.length; k++) t[k] = in.readInt();
                // unpack the indexed triangles to per-corner vertices, packed
                // {x,y,z,u,v,nx,ny,nz,tx,ty,tz,tw,build} 13 floats.
                float[] d = new float[t.length * 13];
                float minY = Float.MAX_VALUE, cx = 0, cy = 0, cz = 0;
                // Centroid, minY and build range are taken over triangle corners, so a vertex
                // shared by several triangles counts once per use in the centroid.
                for (int k = 0; k < t.length; k++) {
                    // An index at or past the vertex count throws, and loadAll turns that into
                    // failed.
                    int o = t[k] * 13;
                    int w = k * 13;
                    d[w] = v[o];
                    d[w + 1] = v[o + 1];
                    d[w + 2] = v[o + 2];
                    d[w + 3] = v[o + 10];
                    d[w + 4] = v[o + 11];
                    System.arraycopy(v, o + 3, d, w + 5, 7);  // normal and tangent
                    d[w + 12] = v[o + 12];
                    minY = Math.min(minY, v[o + 1]);
                    bmax = Math.max(bmax, v[o + 12]);
                    p.bMin = Math.min(p.bMin, v[o + 12]);
                    p.bMax = Math.max(p.bMax, v[o + 12]);
                    cx += v[o];
                    cy += v[o + 1];
                    cz += v[o + 2];
                }
                p.data = d;
                p.tris = nt;
                p.minY = minY;
                tris += nt;
                // pivot: the first pitch hinge, else the centroid at HAND_TOP height
                float k = 1f / Math.max(1, t.length);
                cx *= k;
                cy *= k;
                cz *= k;
                p.bx = cx;
                p.by = HAND_TOP;
                p.bz = cz;
                // Hinge type 0 is an r segment, and only the first one found sets the pivot.
                for (int h = 0; h < p.hinges.length; h += 8) if (p.hinges[h] == 0) {
                    p.bx = p.hinges[h + 1];
                    p.by = p.hinges[h + 2];
                    p.bz = p.hinges[h + 3];
                    break;
                }
                float dx = cx - p.bx, dy = cy - p.by, dz = cz - p.bz;
                float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // When centroid and pivot coincide the rest lie falls back to straight up.
                p.ax = l > 1e-4f ? dx / l : 0;
                p.ay = l > 1e-4f ? dy / l : 1;
                p.az = l > 1e-4f ? dz / l : 0;
                p.len = Math.max(0.1f, 2f * l);
                ps[i] = p;
            }
            buildMax = bmax;
            triangles = tris;
            LOG.info("Superman Rise: the new Mark 85 hands: {} pieces, {} triangles", n, tris);
            return ps;
        }
    }

    /** Parses the ';'-separated rig after its first field into 8 floats per
     *  segment: {type, px,py,pz, ax,ay,az, amount}. type 0 = r, 1 = t,
     *  2 = F, 3 = R, -1 = unknown. */
    static float[] parseHinges(String name) {
        // Example: "x;r:0,6,0,0,0,2,30" yields {0, 0,6,0, 0,0,1, 30}, the first field being
        // ignored and the axis normalized to unit length.
        String[] parts = name.split(";");
        float[] h = new float[(parts.length - 1) * 8];
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            // substring(2) drops the type letter and the single separator after it; a segment
            // shorter than two characters throws, which loadAll catches.
            String[] v = p.substring(2).split(",");
            int o = (i - 1) * 8;
            char ty = p.charAt(0);
            // Type -1 gets a zero angle in hingeMatrix, so an unknown segment has no effect.
            h[o] = ty == 'r' ? 0 : ty == 't' ? 1 : ty == 'F' ? 2 : ty == 'R' ? 3 : -1;
            // Values missing from a segment stay 0, and values past the seventh are ignored.
            for (int c = 0; c < v.length && c < 7; c++) h[o + 1 + c] = Float.parseFloat(v[c]);
            // normalize the rotation axis once
            if (h[o] == 0 || h[o] == 2 || h[o] == 3) {
                float l = (float) Math.sqrt(h[o + 4] * h[o + 4] + h[o + 5] * h[o + 5] + h[o + 6] * h[o + 6]);
                // A near-zero axis is left as is rather than divided by its length.
                if (l > 1e-6f) {
                    h[o + 4] /= l;
                    h[o + 5] /= l;
                    h[o + 6] /= l;
                }
            }
        }
        return h;
    }

    /** Frame of the last pump, so uploads run at most once a frame. */
    private static long pumpFrame = -1;

    /** Bytes of texture data uploaded per pump. */
    static final int MAP_BUDGET = 8 << 20;

    /**
     * The upload of the current map while it is in progress; null between maps.
     */
    private static TexPump43 texPump;

    /** Published only after every piece has its vertex buffer; geometry
     *  uploads one piece a frame, then the textures follow. */
    static Piece[] pieces;
    /**
     * Next piece to turn into a vertex buffer.
     */
    private static int pieceStep;

    /**
     * Two stages on the render thread: geometry, one piece per frame, then the maps in order under
     * MAP_BUDGET; each stage publishes its result only when complete.
     */
    private static void pump() {
        Piece[] ps = loaded;
        NativeImage[][] ims = images;
        if (ps == null || ims == null || failed) return;
        // pump at most once per frame
        if (pumpFrame == TexAhead43.frame) return;
        pumpFrame = TexAhead43.frame;
        try {
            if (pieces == null) {
                // stage one piece's vertex stream into its VBO per frame
                com.mojang.blaze3d.vertex.BufferBuilder b = PbrBodyGpu43.builder(1 << 20);
                Piece p = ps[pieceStep];
                b.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES, FORMAT);
                float[] d = p.data;
                // Each vertex writes position, UV, then the normal, tangent and build elements in
                // FORMAT order, consuming the 13 floats of one triangle corner.
                for (int k = 0; k < d.length; k += 13) {
                    b.m_5483_(d[k], d[k + 1], d[k + 2]);
                    b.m_7421_(d[k + 3], d[k + 4]);
                    b.m_5832_(0, d[k + 5]);
                    b.m_5832_(4, d[k + 6]);
                    b.m_5832_(8, d[k + 7]);
                    b.m_5751_();
                    b.m_5832_(0, d[k + 8]);
                    b.m_5832_(4, d[k + 9]);
                    b.m_5832_(8, d[k + 10]);
                    b.m_5832_(12, d[k + 11]);
                    b.m_5751_();
                    b.m_5832_(0, d[k + 12]);
                    b.m_5751_();
                    b.m_5752_();
                }
                // A static buffer, since this geometry is uploaded once; the float array is
                // dropped right after to free the heap.
                p.vb = new com.mojang.blaze3d.vertex.VertexBuffer(com.mojang.blaze3d.vertex.VertexBuffer.Usage.STATIC);
                p.vb.m_85921_();
                p.vb.m_231221_(b.m_231175_());
                com.mojang.blaze3d.vertex.VertexBuffer.m_85931_();
                p.data = null;
                // Returns every frame until the last piece is done, so a mesh of n pieces takes n
                // frames before pieces is published.
                if (++pieceStep < ps.length) return;
                // Records the piece named palm for palmOld; without one palm stays -1.
                for (int i = 0; i < ps.length; i++) if (ps[i].name.equals("palm")) palm = i;
                pieceCount = ps.length;
                // Published only now, so draw never meets a piece without a vertex buffer.
                pieces = ps;
                meshLoaded = true;
                uploads++;
                // Textures start on the next pump, keeping this frame to one piece's upload.
                return;
            }
            if (!texturesLoaded) {
                ResourceLocation[] locs = {ALBEDO, NORMAL, MRAO};
                if (texPump == null) {
                    // The mip chain is handed to the pump here; clearing the slot means the
                    // failure path no longer closes this chain itself.
                    texPump = TexPump43.register(locs[texStep], ims[texStep], 8, 8f);
                    ims[texStep] = null;
                }
                // 8 << 20 is 8,388,608 bytes per frame, so a large map takes several frames to
                // finish.
                texPump.pump(MAP_BUDGET);
                if (texPump.done()) {
                    texPump = null;
                    texStep++;
                    uploads++;
                }
                // all three maps uploaded: drop the CPU images
                if (texStep >= 3) {
                    // The CPU images are no longer needed once all three maps are on the GPU.
                    images = null;
                    texturesLoaded = true;
                }
            }
        } catch (Throwable t) {
            failed = true;
            lastError = "upload: " + t;
            // Buffers already made are closed; pieces not yet reached have a null vb and are
            // skipped.
            for (Piece p : ps) if (p != null && p.vb != null) p.vb.close();
            closeAll(ims);
            LOG.error("Superman Rise: the new Mark 85 hands could not be uploaded, the old hands stay", t);
        }
    }

    private static void closeAll(NativeImage[][] ims) {
        // Tolerates null chains and null entries, which is what the partly filled or handed-off
        // arrays contain.
        for (NativeImage[] m : ims) if (m != null) for (NativeImage im : m) if (im != null) im.close();
    }

    /** Mip chain by CPU 2x2 box average of all four channels, at most 8
     *  levels and no smaller than 8 pixels. */
    private static NativeImage[] mips(NativeImage img) {
        // Example: 1024x512 passes the test while the next level is at least 8 on both sides,
        // giving 6 extra levels, 7 images in all, the smallest 16x8.
        int levels = 0;
        while (levels < 8 && (img.m_84982_() >> (levels + 1)) >= 8 && (img.m_85084_() >> (levels + 1)) >= 8) levels++;
        NativeImage[] m = new NativeImage[levels + 1];
        m[0] = img;
        for (int l = 1; l <= levels; l++) {
            NativeImage s = m[l - 1];
            // Halving rounds down, so an odd last row or column of the source is dropped.
            int w = Math.max(1, s.m_84982_() / 2), h = Math.max(1, s.m_85084_() / 2);
            NativeImage d = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int c0 = s.m_84985_(2 * x, 2 * y), c1 = s.m_84985_(2 * x + 1, 2 * y);
                int c2 = s.m_84985_(2 * x, 2 * y + 1), c3 = s.m_84985_(2 * x + 1, 2 * y + 1);
                int r = 0;
                // Each 8-bit channel is averaged separately with rounding: 10, 11, 12 and 13 give
                // (46 + 2) / 4 = 12.
                for (int k = 0; k < 32; k += 8) {
                    int sum = ((c0 >>> k) & 0xFF) + ((c1 >>> k) & 0xFF) + ((c2 >>> k) & 0xFF) + ((c3 >>> k) & 0xFF);
                    r |= ((sum + 2) / 4) << k;
                }
                d.m_84988_(x, y, r);
            }
            m[l] = d;
        }
        return m;
    }

    // ---------------------------------------------------------------- draw

    /** A texture holding an uploaded mip chain, anisotropically filtered where supported. */
    static final class Tex extends net.minecraft.client.renderer.texture.AbstractTexture {
        @Override
        public void m_6704_(net.minecraft.server.packs.resources.ResourceManager rm) {
        }

        /**
         * Allocates length-1 extra mip levels at the base size, then uploads each level into its
         * own slot.
         */
        void upload(NativeImage[] m) {
            com.mojang.blaze3d.platform.TextureUtil.prepareImage(m_117963_(), m.length - 1, m[0].m_84982_(), m[0].m_85084_());
            for (int l = 0; l < m.length; l++)
                m[l].m_85013_(l, 0, 0, 0, 0, m[l].m_84982_(), m[l].m_85084_(), true, true, m.length > 1, true);
            // anisotropic filtering up to 8, clamped to the device limit
            try {
                // Only where the extension is reported; any error is swallowed so the texture
                // stays usable without anisotropy.
                if (org.lwjgl.opengl.GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
                    float limit = org.lwjgl.opengl.GL11.glGetFloat(0x84FF);
                    com.mojang.blaze3d.platform.GlStateManager._bindTexture(m_117963_());
                    // The level is the device limit clamped to 1..8: a limit of 16 gives 8, a
                    // limit of 4 gives 4.
                    com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 0x84FE, Math.max(1f, Math.min(8f, limit)));
                }
            } catch (Throwable ignored) {
            }
        }
    }

    static void bindTextures() {
        // Units 0, 3 and 4 reach the program as Sampler0, Sampler3 and Sampler4 through prime.
        RenderSystem.setShaderTexture(0, ALBEDO);
        RenderSystem.setShaderTexture(3, NORMAL);
        RenderSystem.setShaderTexture(4, MRAO);
    }

    /** The chrome pass: the paint maps plus the plate texture at unit 5 when plates are on. */
    static void bindChromeTextures() {
        bindTextures();
        if (plateOn)
            RenderSystem.setShaderTexture(5, NanoRender43.PLATES);
    }

    /**
     * Both are built lazily on first use by type() and chromeType().
     */
    static RenderType type, chromeType;

    static RenderType chromeType() {
        if (chromeType == null) chromeType = Types.chrome();
        return chromeType;
    }

    static RenderType type() {
        if (type == null) type = Types.make();
        return type;
    }

    /**
     * Subclasses RenderType to reach its protected factory and shard constants; both types differ
     * only in name, program and texture callback.
     */
    static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                      boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        /** Same state as make(), with the chrome program and its textures. */
        static RenderType chrome() {
            // Texture binding runs through the setup callback with an empty clear, so unit 5 is
            // set only while plates are on.
            return m_173215_("brivilia_mk85handchrome43", FORMAT, VertexFormat.Mode.TRIANGLES, 256, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(() -> chromeShader))
                            .m_173290_(new RenderStateShard.EmptyTextureStateShard(
                                    HandPbr43::bindChromeTextures, () -> {
                            }))
                            .m_110685_(f_110134_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110691_(false));
        }

        static RenderType make() {
            return m_173215_("brivilia_mk85hand43", FORMAT, VertexFormat.Mode.TRIANGLES, 256, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                            .m_173290_(new RenderStateShard.EmptyTextureStateShard(
                                    HandPbr43::bindTextures, () -> {
                            }))
                            .m_110685_(f_110134_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110691_(false));
        }
    }

    /** Compose a hinge rig into a row-major affine 3x4 (out[0..11]).
     *  Angles in degrees, axis-angle rotations about each hinge pivot. */
    static void hingeMatrix(float[] h, float curl, float roll, float flex, float[] out) {
        // each segment is applied after the ones before it: accumulate = segment * accumulate
        float a00 = 1, a01 = 0, a02 = 0, a03 = 0, a10 = 0, a11 = 1, a12 = 0, a13 = 0, a20 = 0, a21 = 0, a22 = 1, a23 = 0;
        // Composes the segments in rig order into a 3x4 accumulator that starts as identity.
        for (int i = 0; i < h.length; i += 8) {
            float type = h[i], b00, b01, b02, b03, b10, b11, b12, b13, b20, b21, b22, b23;
            // A t segment translates by its offset scaled by curl; its amount field is not read.
            if (type == 1) {
                b00 = 1;
                b01 = 0;
                b02 = 0;
                b03 = h[i + 1] * curl;
                b10 = 0;
                b11 = 1;
                b12 = 0;
                b13 = h[i + 2] * curl;
                b20 = 0;
                b21 = 0;
                b22 = 1;
                b23 = h[i + 3] * curl;
            } else {
                // An r segment turns by amount times curl, F by minus flex, R by roll, anything
                // else by 0; a zero angle is the identity and is skipped.
                float deg = type == 0 ? h[i + 7] * curl : type == 2 ? -flex : type == 3 ? roll : 0f;
                if (deg == 0f) continue;
                float px = h[i + 1], py = h[i + 2], pz = h[i + 3], ax = h[i + 4], ay = h[i + 5], az = h[i + 6];
                float ang = (float) Math.toRadians(deg), c = (float) Math.cos(ang), s = (float) Math.sin(ang), t = 1 - c;
                // Axis-angle rotation matrix from a unit axis, with t = 1 - cos.
                b00 = c + ax * ax * t;
                b01 = ax * ay * t - az * s;
                b02 = ax * az * t + ay * s;
                b10 = ay * ax * t + az * s;
                b11 = c + ay * ay * t;
                b12 = ay * az * t - ax * s;
                b20 = az * ax * t - ay * s;
                b21 = az * ay * t + ax * s;
                b22 = c + az * az * t;
                // Translation keeps the pivot fixed: a 90-degree turn about z through (0, 6, 0)
                // gives offset (6, 6, 0), sending (1, 6, 0) to (0, 7, 0) while the pivot maps to
                // itself.
                b03 = px - (b00 * px + b01 * py + b02 * pz);
                b13 = py - (b10 * px + b11 * py + b12 * pz);
                b23 = pz - (b20 * px + b21 * py + b22 * pz);
            }
            // New accumulator is B * A, so the last segment acts last on a point and turns
            // everything before it along with it.
            float n00 = b00 * a00 + b01 * a10 + b02 * a20, n01 = b00 * a01 + b01 * a11 + b02 * a21, n02 = b00 * a02 + b01 * a12 + b02 * a22, n03 = b00 * a03 + b01 * a13 + b02 * a23 + b03;
            float n10 = b10 * a00 + b11 * a10 + b12 * a20, n11 = b10 * a01 + b11 * a11 + b12 * a21, n12 = b10 * a02 + b11 * a12 + b12 * a22, n13 = b10 * a03 + b11 * a13 + b12 * a23 + b13;
            float n20 = b20 * a00 + b21 * a10 + b22 * a20, n21 = b20 * a01 + b21 * a11 + b22 * a21, n22 = b20 * a02 + b21 * a12 + b22 * a22, n23 = b20 * a03 + b21 * a13 + b22 * a23 + b23;
            a00 = n00;
            a01 = n01;
            a02 = n02;
            a03 = n03;
            a10 = n10;
            a11 = n11;
            a12 = n12;
            a13 = n13;
            a20 = n20;
            a21 = n21;
            a22 = n22;
            a23 = n23;
        }
        // Row-major 3x4: rows at 0, 4 and 8, translation in column 3.
        out[0] = a00;
        out[1] = a01;
        out[2] = a02;
        out[3] = a03;
        out[4] = a10;
        out[5] = a11;
        out[6] = a12;
        out[7] = a13;
        out[8] = a20;
        out[9] = a21;
        out[10] = a22;
        out[11] = a23;
    }

    /**
     * Index of the palm piece, set by pump once the mesh is published; -1 until then or when no
     * piece has that name.
     */
    static int palm = -1;

    /** The palm piece's hinge matrix, same 3x4, with the SQ cross-section
     *  scale folded in. False if the palm piece hasn't loaded. */
    static boolean palmOld(float curl, float roll, float flex, float[] out) {
        // Returns false until the mesh is published, leaving out untouched.
        Piece[] ps = pieces;
        if (ps == null || palm < 0) return false;
        hingeMatrix(ps[palm].hinges, curl, roll, flex, out);
        float[] s = {SQ, 1f, SQ};
        for (int r = 0; r < 3; r++) {
            // Computes S^-1 * M * S with S = diag(SQ, 1, SQ): entry (0,1) grows by 1/0.82, about
            // 1.22, entry (1,0) shrinks by 0.82, the diagonal stays, and translation row r is
            // divided by s[r].
            for (int c = 0; c < 3; c++) out[r * 4 + c] *= s[c] / s[r];
            out[r * 4 + 3] /= s[r];
        }
        return true;
    }

    /**
     * Shared scratch for each piece's hinge matrix, like the matrices below, so draw is meant for
     * one thread at a time.
     */
    private static final float[] PM = new float[12];

    /** The uniforms of one shader, looked up again whenever the shader instance changes. */
    private static final class Us {
        net.minecraft.client.renderer.ShaderInstance of;
        com.mojang.blaze3d.shaders.AbstractUniform light, overlay, rev, mirror, eye, split, pose, normal, chrome,
                plateOn;
        final com.mojang.blaze3d.shaders.AbstractUniform[] plate = new com.mojang.blaze3d.shaders.AbstractUniform[6];

        /**
         * Lookups are redone only when a different ShaderInstance arrives, as after the programs
         * are registered again.
         */
        Us at(net.minecraft.client.renderer.ShaderInstance s) {
            if (of != s) {
                of = s;
                light = s.m_173356_("LightUV");
                overlay = s.m_173356_("OverlayUV");
                rev = s.m_173356_("Rev");
                mirror = s.m_173356_("Mirror");
                eye = s.m_173356_("EyeGlow");
                split = s.m_173356_("RevSplit");
                pose = s.m_173356_("PoseMat");
                normal = s.m_173356_("NormalMat");
                chrome = s.m_173356_("Chrome");
                plateOn = s.m_173356_("PlateOn");
                // PlateF0 through PlateF5 receive the six PLATE matrices.
                for (int i = 0; i < 6; i++) plate[i] = s.m_173356_("PlateF" + i);
            }
            return this;
        }
    }

    /**
     * One cache per pass, so switching between paint and chrome each frame never triggers fresh
     * lookups.
     */
    private static final Us U_PAINT = new Us(), U_CHROME = new Us();

    /**
     * Hands RenderSystem's current state to the program for directly issued draws: samplers 0 to
     * 11 from the shader texture slots, then each standard matrix, color, fog and time uniform the
     * program declares, then lights; it ends by binding the program, which draw's finally
     * releases.
     */
    private static void prime(net.minecraft.client.renderer.ShaderInstance s) {
        for (int i = 0; i < 12; i++)
            s.m_173350_(SAMPLERS[i], RenderSystem.getShaderTexture(i));
        if (s.f_173308_ != null) s.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
        if (s.f_173309_ != null) s.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
        if (s.f_200956_ != null) s.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
        if (s.f_173312_ != null) s.f_173312_.m_5941_(RenderSystem.getShaderColor());
        if (s.f_173315_ != null) s.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        if (s.f_173316_ != null) s.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        if (s.f_173317_ != null) s.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        if (s.f_202432_ != null) s.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        if (s.f_173319_ != null) s.f_173319_.m_5985_(RenderSystem.getShaderGameTime());
        RenderSystem.setupShaderLights(s);
        s.m_173363_();
    }

    private static final String[] SAMPLERS = {"Sampler0", "Sampler1", "Sampler2", "Sampler3", "Sampler4",
            "Sampler5", "Sampler6", "Sampler7", "Sampler8", "Sampler9", "Sampler10", "Sampler11"};

    /**
     * Pushes a value set after prime has bound the program; values that are not Uniform instances
     * are left alone.
     */
    private static void upload(com.mojang.blaze3d.shaders.AbstractUniform u) {
        if (u instanceof com.mojang.blaze3d.shaders.Uniform uu) uu.m_85633_();
    }

    /** Does this piece have any geometry to emit in this pass? */
    private static boolean passHas(Piece p, float[] rev, boolean split, boolean silver) {
        // With no reveal state only the paint pass exists and it draws every piece.
        if (rev == null) return !silver;
        // A reveal threshold at or below the piece's lowest build value draws nothing of it in
        // either pass.
        if (rev[0] <= p.bMin) return false;
        if (!split) return true;
        // Example: bMin 0.2, bMax 0.6, rev[0] 0.5: with rev[2] = 0.4 both passes draw it, with
        // rev[2] = 0.7 only paint, with rev[2] = 0.1 only chrome.
        return silver ? rev[2] <= p.bMax + 1e-3f : rev[2] > p.bMin;
    }

    /**
     * Scratch matrices reused on every call, so draw allocates nothing per frame.
     */
    private static final org.joml.Matrix4f POSE = new org.joml.Matrix4f(), CHAIN = new org.joml.Matrix4f(),
            PIECE = new org.joml.Matrix4f(), TMP = new org.joml.Matrix4f(), PFACE = new org.joml.Matrix4f();
    private static final org.joml.Matrix3f NORM = new org.joml.Matrix3f(), NCHAIN = new org.joml.Matrix3f(),
            NPIECE = new org.joml.Matrix3f(), N3 = new org.joml.Matrix3f();

    /**
     * Draws the new hands, one draw call per visible piece.
     *
     * @param rev   the reveal state {rev0, rev1, rev2, rev3}, or null to draw paint only
     * @param grow  per-piece 0..1 grow-in by piece name, or null for fully built
     * @param cut   pieces whose lowest point is at or above this are skipped;
     *              below HAND_TOP nothing is drawn
     * @param top   pieces reaching no higher than this are skipped
     * @return pieces drawn, 0 when not ready or cut away
     */
    public static int draw(org.joml.Matrix4f m, org.joml.Matrix3f nm, boolean mirror,
                           float shift, float down, float kx, float kz, float bend,
                           float px, float py, float[] infl,
                           float curl, float roll, float flex,
                           float eye, int light, int overlay, float[] rev,
                           java.util.function.ToDoubleFunction<String> grow,
                           float cut, float top) {
        // Before anything is uploaded this draws nothing and returns 0, leaving the caller on its
        // old hands.
        if (!ready()) return 0;
        long t0 = System.nanoTime();
        Piece[] ps = pieces;
        net.minecraft.client.renderer.ShaderInstance sh = shader;
        // slim is the length of the x-axis image of m over that of the y-axis image; a pose
        // scaling x by 0.8 and y by 1 gives 0.8.
        float sy = (float) Math.sqrt(m.m10() * m.m10() + m.m11() * m.m11() + m.m12() * m.m12());
        float sxl = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
        float slim = sy > 1e-6f ? sxl / sy : 1f;
        lastSlim = slim;
        // Counts as a cut frame, and lastSlim still updates.
        if (cut < HAND_TOP) {
            cutFrames++;
            return 0;
        }
        // JOML multiplies on the right, so the steps below act on vertices in reverse: un-squash
        // first, then mirror, inflate, down, bend, shift, and the 1/16 scale last.
        CHAIN.identity().scale(1f / 16f).translate(shift, 0, 0);
        // NCHAIN follows CHAIN for the normals: same rotations, inverse scales
        NCHAIN.identity();
        if (bend != 0f) {
            float l = (float) Math.sqrt(kx * kx + kz * kz);
            if (l > 1e-6f) {
                // Bends by bend radians about the horizontal axis (kx, 0, kz) through (px, py); a
                // zero-length axis skips the bend.
                CHAIN.translate(px, py, 0).rotate(bend, kx / l, 0, kz / l).translate(-px, -py, 0);
                NCHAIN.rotate(bend, kx / l, 0, kz / l);
            }
        }
        CHAIN.translate(0, down, 0);
        // inflate: scale about the pivot infl[0..2] by infl[3..5]
        if (infl != null) {
            CHAIN.translate(infl[0], infl[1], infl[2]).scale(infl[3], infl[4], infl[5])
                    .translate(-infl[0], -infl[1], -infl[2]);
            // Normals take the inverse scale; the uniform 1/16 scale and the translations do not
            // change their direction and are left out.
            NCHAIN.scale(1f / infl[3], 1f / infl[4], 1f / infl[5]);
        }
        if (mirror) {
            CHAIN.scale(-1f, 1f, 1f);
            NCHAIN.scale(-1f, 1f, 1f);
        }
        // undo the pose's x/z squash so the hands keep their own proportions
        float us = 1f / Math.max(0.2f, slim);
        // Example: slim 0.8 gives us 1.25, cancelling the squash; the 0.2 floor caps the widening
        // at 5 times.
        CHAIN.scale(us, 1f, us);
        NCHAIN.scale(slim, 1f, slim);
        POSE.set(m).mul(CHAIN);
        NORM.set(nm).mul(NCHAIN);
        net.minecraft.client.renderer.ShaderInstance ch = chromeShader;
        // The chrome pass needs both a reveal state and a loaded chrome program.
        boolean split = rev != null && ch != null;
        // a paint pass, then a chrome pass when the reveal splits the two
        int drawn = 0;
        for (int pass = 0; pass < (split ? 2 : 1); pass++) {
            boolean silver = pass == 1;
            boolean any = false;
            // Scans first so a pass with nothing to draw never sets up render state.
            for (Piece p : ps) if (passHas(p, rev, split, silver)) {
                any = true;
                break;
            }
            if (!any) continue;
            net.minecraft.client.renderer.ShaderInstance s = silver ? ch : sh;
            Us u = (silver ? U_CHROME : U_PAINT).at(s);
            RenderType rt = silver ? chromeType() : type();
            // Sets up the render type's shards, which binds the textures through the texture
            // callback.
            rt.m_110185_();
            try {
                // Packed light splits into two 16-bit halves: 0x00F000F0 gives (240, 240).
                u.light.m_7971_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
                u.overlay.m_7971_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
                // With no reveal state the threshold 1e30 sits above every build value, so the
                // whole piece shows as paint.
                if (rev == null) u.rev.m_5805_(1e30f, 1f, 0f, 1f);
                else u.rev.m_5805_(rev[0], rev[1], rev[2], rev[3]);
                u.mirror.m_5985_(mirror ? 1f : 0f);
                if (!silver) {
                    u.eye.m_5985_(Math.max(0, Math.min(2, eye)));
                    u.split.m_5985_(split ? 1f : 0f);
                } else {
                    u.plateOn.m_5985_(plateOn ? 1f : 0f);
                    // Each plate matrix is copied from PLATE at offset i*16 through one scratch
                    // matrix.
                    for (int i = 0; i < 6; i++) u.plate[i].m_5679_(PFACE.set(PLATE, i * 16));
                }
                // a mirrored pose flips the winding, so flip the front face with it
                if (mirror) org.lwjgl.opengl.GL11.glFrontFace(org.lwjgl.opengl.GL11.GL_CW);
                // Primed after the render type is set up so prime picks up the textures it bound.
                prime(s);
                try {
                    for (Piece p : ps) {
                        // Example: with cut 10, a piece with minY 10 is skipped; with top 8, a
                        // piece with minY 1 and len 6 reaches 7 and is skipped.
                        if (p.minY >= cut || (p.minY + p.len) < top) {
                        skips++;
                        continue;
                    }
                    if (!passHas(p, rev, split, silver)) continue;
                    // Grow is clamped to 0..1, and a piece at 0 is not drawn at all.
                    float g = grow == null ? 1f : (float) Math.max(0, Math.min(1, grow.applyAsDouble(p.name)));
                    if (g <= 0) continue;
                    hingeMatrix(p.hinges, curl, roll, flex, PM);
                    // Transposes the row-major hinge matrix into JOML's column-major set,
                    // translation in the last column.
                    PIECE.set(PM[0], PM[4], PM[8], 0, PM[1], PM[5], PM[9], 0,
                            PM[2], PM[6], PM[10], 0, PM[3], PM[7], PM[11], 1);
                    // grow-in: pull the piece back toward its pivot along the rest lie
                    if (g < 1f) {
                        // Example: g 0.5 and len 6 pull the piece back 0.5 * 0.55 * 6 = 1.65 units
                        // toward its pivot.
                        float back = (1f - g) * 0.55f * p.len;
                        PIECE.translate(-p.ax * back, -p.ay * back, -p.az * back);
                    }
                    TMP.set(POSE).mul(PIECE);
                    // NormalMat: the 3x3 rotation part of the hinge matrix
                    N3.set(PM[0], PM[4], PM[8], PM[1], PM[5], PM[9], PM[2], PM[6], PM[10]);
                    NPIECE.set(NORM).mul(N3);
                    u.pose.m_5679_(TMP);
                    u.normal.m_200759_(NPIECE);
                    // The program was bound in prime, so values set per piece must be pushed
                    // explicitly before each draw.
                    upload(u.pose);
                    upload(u.normal);
                    if (silver) {
                        // the band term only on joint pieces
                        u.chrome.m_5805_(
                                CHROME[0],
                                0f,
                                p.joint ? CHROME[2] : 0f,
                                0f);
                        upload(u.chrome);
                    }
                    p.vb.m_85921_();
                    p.vb.m_166882_();
                    drawn++;
                    if (silver) chromeDraws++;
                    else draws++;
                    }
                } finally {
                    // always unbind the program, restore the winding and unbind the buffer
                    s.m_173362_();
                    if (mirror) org.lwjgl.opengl.GL11.glFrontFace(org.lwjgl.opengl.GL11.GL_CCW);
                    com.mojang.blaze3d.vertex.VertexBuffer.m_85931_();
                }
            } catch (Throwable t) {
                // failed is sticky: from here on ready() is false and draw returns 0 on every
                // later call.
                failed = true;
                lastError = "draw: " + t;
                LOG.error("Superman Rise: the new Mark 85 hands failed to draw, the old hands come back", t);
            } finally {
                // Clears the render type's state even after a failure, pairing with the setup
                // above.
                rt.m_110188_();
            }
        }
        lastPieces = drawn;
        lastMs = (System.nanoTime() - t0) / 1e6;
        frames++;
        return drawn;
    }

    // ---------------------------------------------------- shader compile

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void handPbrShaders43(RegisterShadersEvent e) {
            try {
                e.registerShader(new net.minecraft.client.renderer.ShaderInstance(
                        e.getResourceProvider(), new ResourceLocation("brivilia", "mk85pbrhand43vbo"),
                        FORMAT), s -> {
                    shader = s;
                    shaderLoaded = true;
                });
            } catch (Throwable t) {
                // Leaving shader null keeps ready() false, so the new hands stay off.
                shader = null;
                lastError = "shader: " + t;
                LOG.error("Superman Rise: the new hands' program failed to load, the old hands stay", t);
            }
            try {
                e.registerShader(new net.minecraft.client.renderer.ShaderInstance(
                        e.getResourceProvider(), new ResourceLocation("brivilia", "mk85handchrome43"),
                        FORMAT), s -> {
                    chromeShader = s;
                    chromeLoaded = true;
                });
            } catch (Throwable t) {
                // Only the chrome pass is lost: with chromeShader null draw never splits.
                chromeShader = null;
                LOG.error("Superman Rise: the new hands' nanite silver program failed to load", t);
            }
        }
    }
}
