/*
 * Uploads each body part's quads once into static vertex buffers and draws them through shader
 * programs that receive the pose, bend, mirror, light and cut values as uniforms, so no vertex is
 * posed on the CPU per frame. Parts are cached by variant and part number in KITS, which holds the
 * full PBR quad set, and in SPLITS, which holds one quad list split between GPU and CPU; a cache
 * entry is rebuilt when a different segment or list arrives. Callers bracket draw and drawTorn
 * with begin and end, while drawBase sets up its own render state. Any exception during a build or
 * draw calls fail, which sets a shared flag that makes every draw return early so callers fall
 * back to the CPU, until the main program is registered again. The tear program also reads one
 * byte per vertex from a separate buffer built from a float array.
 */
package dev.brivilia.ironman43.client;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Mark 85 kit's plates drawn from static vertex buffers and posed in shaders. When a GPU draw
 * fails, the path switches off and the CPU draws the plates again.
 */
public final class PbrBodyGpu43 {

    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    /**
     * Extra generic float elements; each format below names them by the key they are put under, so
     * one element object can serve several formats.
     */
    static final VertexFormatElement NORMAL3 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3);
    static final VertexFormatElement TANGENT4 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    static final VertexFormatElement WEIGHT1 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 1);

    /**
     * Position, UV0, Normal, Tangent and Weight come to 12 + 8 + 12 + 16 + 4 = 52 bytes a vertex;
     * only the helmet program is registered with it here.
     */
    static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("Normal", NORMAL3)
            .put("Tangent", TANGENT4)
            .put("Weight", WEIGHT1)
            .build());

    static final VertexFormatElement DISP3 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3);
    static final VertexFormatElement TIME2 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 2);

    /**
     * FORMAT plus a three-float Disp and a two-float QTime, 52 + 12 + 8 = 72 bytes; registered
     * with the relief program.
     */
    static final VertexFormat RELIEF = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("Normal", NORMAL3)
            .put("Tangent", TANGENT4)
            .put("Weight", WEIGHT1)
            .put("Disp", DISP3)
            .put("QTime", TIME2)
            .build());

    /** The lowest and highest Y of a quad's four corners. */
    static final VertexFormatElement QMINY1 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 1);
    /**
     * Every vertex of a quad gets the same pair, so the shader sees one Y range for the whole
     * quad.
     */
    static final VertexFormatElement QMAXY1 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 1);

    /** Sixty bytes a vertex. */
    static final VertexFormat CUT_FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("Normal", NORMAL3)
            .put("Tangent", TANGENT4)
            .put("Weight", WEIGHT1)
            .put("QMinY", QMINY1)
            .put("QMaxY", QMAXY1)
            .build());

    /** One byte of tear code per vertex, fed from its own stream. */
    static final VertexFormatElement TEARCODE1 =
            new VertexFormatElement(0, VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.GENERIC, 1);
    /**
     * CUT_FORMAT plus a one-byte TearCode, 61 bytes; the kit buffers are still built in
     * CUT_FORMAT, and the tear byte comes from the separate stream that drawTorn binds.
     */
    static final VertexFormat TEAR_FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("Normal", NORMAL3)
            .put("Tangent", TANGENT4)
            .put("Weight", WEIGHT1)
            .put("QMinY", QMINY1)
            .put("QMaxY", QMAXY1)
            .put("TearCode", TEARCODE1)
            .build());

    /** The per-vertex attribute's slot, bound by hand for the one draw that carries a stream. */
    static final int TEAR_ATTRIB = 7;

    /**
     * Main kit program used by ready and draw; set only by the registration callback in Setup.
     */
    static ShaderInstance shader;
    public static boolean shaderLoaded;
    static ShaderInstance reliefShader;
    public static boolean reliefShaderLoaded;
    static ShaderInstance tearShader;
    public static boolean tearShaderLoaded;
    /**
     * Set by fail and cleared only when the main program's registration callback runs; while set,
     * ready, baseReady, ok and tearReady report false and every draw returns without drawing.
     */
    private static boolean failed;

    /**
     * Running counters of kit draws, kit builds and begin calls; nothing in this class resets
     * them.
     */
    public static long draws;
    public static long builds;
    public static long gpuFrames;
    /** Draws through the tear program. */
    public static long tornDraws;
    /** Tear streams actually uploaded. */
    public static long tearStreams;
    /**
     * Triangles drawn since the last begin, summed by draw and drawTorn.
     */
    public static int lastTris;
    /**
     * Text of the latest failure, from fail or from a program that failed to register.
     */
    public static String lastError = "";

    /**
     * Tear buffers kept per kit; it has to equal the length of Kit.tearOf and Kit.tearVbo, which
     * are sized 4 directly, because tearStream indexes them up to this count.
     */
    static final int TEAR_SLOTS = 4;

    private PbrBodyGpu43() {
    }

    /**
     * True once the main program is registered and no failure is recorded; it says nothing about
     * whether any kit exists yet.
     */
    static boolean ready() {
        return shader != null && !failed;
    }

    /** The vertices the CPU still poses; null when the part has no kit. */
    static boolean[] cpuMask(Mk85Mesh43.Seg s) {
        // Builds and uploads the kit on the first call for a segment, so asking for the mask can
        // trigger a GPU upload; the result is also null when that build failed.
        Kit k = kit(s);
        return k == null ? null : k.cpu;
    }

    /** A part's quads split between a static buffer and the CPU. */
    static final class Split {
        /**
         * The segment and list are compared by identity; a new array with the same contents forces
         * a rebuild.
         */
        Mk85Mesh43.Seg seg;
        int[] list; // the quad-index list this split was cut from
        VertexBuffer vb;
        /**
         * Triangles held in vb; drawBase skips a split with 0.
         */
        int tris;
        int gpuQuads;
        /**
         * Quad indices left for the CPU, trimmed to their count.
         */
        int[] cpu;
        /**
         * Per-vertex flags, true for every corner of a CPU quad or a glow quad.
         */
        boolean[] mask;
    }

    /**
     * Indexed by (variant * 8 + part) * 2 + kind, with variant clamped to 0..1 and part limited to
     * 0..7, giving 32 slots.
     */
    private static final Split[] SPLITS = new Split[32];

    /**
     * Checks the base program used by drawBase, separately from the main program that ready
     * checks.
     */
    static boolean baseReady() {
        return baseShader != null && !failed;
    }

    /** The first-person split over the overlay's own quad list. */
    static Split fpSplit(Mk85Mesh43.Seg s, int[] list, int[] glow) {
        // Kind 0 puts first-person splits in even slots, so they never evict the rest split of the
        // same part.
        return split(s, list, glow, 0);
    }

    /** The rest split, keyed by its own list. */
    static Split restSplit(Mk85Mesh43.Seg s, int[] list, int[] glow) {
        return split(s, list, glow, 1);
    }

    private static Split split(Mk85Mesh43.Seg s, int[] list, int[] glow, int kind) {
        // Parts outside 0..7 have no slot and get no split.
        if (s == null || s.part < 0 || s.part >= 8) return null;
        // Example: variant 1, part 3 and the rest kind 1 give (8 + 3) * 2 + 1 = 23; variants above
        // 1 share variant 1's slots and negative ones share variant 0's.
        int slot = (Math.max(0, Math.min(1, s.variant)) * 8 + s.part) * 2 + kind;
        Split sp = SPLITS[slot];
        // Reused only when the segment and the list are the same objects as at build time.
        if (sp != null && sp.seg == s && sp.list == list) return sp;
        // The old buffer is closed before the rebuild, and the slot is cleared first, so a
        // throwing build leaves it empty and the next call tries again.
        if (sp != null && sp.vb != null) sp.vb.close();
        SPLITS[slot] = null;
        try {
            sp = buildSplit(s, list, glow);
        } catch (Throwable t) {
            fail("fp build", t);
            return null;
        }
        SPLITS[slot] = sp;
        return sp;
    }

    private static Split buildSplit(Mk85Mesh43.Seg s, int[] list, int[] glow) {
        int[] q = s.q;
        // Quads touching a hand piece stay on the CPU.
        Mk85Hands43.Rig rig = Mk85Hands43.rig(s);
        // pieceOf maps a vertex to a hand piece, with a negative value for none; without a rig
        // every quad goes to the GPU.
        int[] piece = rig == null ? null : rig.pieceOf;
        // A null list means all quads 0..quadCount-1 of the segment.
        int count = list == null ? s.quadCount : list.length;
        int[] gpu = new int[count];
        int[] cpu = new int[count];
        int ng = 0;
        int nc = 0;
        int tris = 0;
        for (int c = 0; c < count; c++) {
            int qi = list == null ? c : list[c];
            boolean hand = false;
            // One corner on a hand piece is enough to keep the whole quad on the CPU.
            for (int j = 0; j < 4 && piece != null; j++) hand |= piece[q[qi * 4 + j]] >= 0;
            if (hand) {
                cpu[nc++] = qi;
            } else {
                gpu[ng++] = qi;
                // A quad whose fourth corner repeats the third emits one triangle, otherwise two;
                // 10 full quads and 2 such quads give 22 triangles.
                tris += q[qi * 4 + 3] != q[qi * 4 + 2] ? 2 : 1;
            }
        }
        float[] v = s.v;
        float[] tan = s.tan;
        // Each triangle is three unshared 60-byte vertices, so 22 triangles need 3960 bytes; a
        // split with no GPU quads still asks for one triangle's worth.
        int bytes = Math.max(1, tris) * 3 * CUT_FORMAT.m_86020_();
        // The shared builder is sized by whichever build creates it first; later builds reuse it
        // whatever they need.
        if (builder == null) builder = new BufferBuilder(bytes);
        BufferBuilder b = builder;
        // Starts a triangle-list batch in CUT_FORMAT, so putBase has to write elements in that
        // format's order.
        b.m_166779_(VertexFormat.Mode.TRIANGLES, CUT_FORMAT);
        for (int i = 0; i < ng; i++) {
            int qi = gpu[i];
            // Corners c0 c1 c2 form the first triangle and c0 c2 c3 the second, keeping the quad's
            // winding.
            int c0 = q[qi * 4], c1 = q[qi * 4 + 1], c2 = q[qi * 4 + 2], c3 = q[qi * 4 + 3];
            // The Y range comes from the untransformed mesh and is the same for all of the quad's
            // vertices.
            float my = quadMinY(s, qi);
            float xy = quadMaxY(s, qi);
            putBase(b, c0, v, tan, my, xy);
            putBase(b, c1, v, tan, my, xy);
            putBase(b, c2, v, tan, my, xy);
            if (c3 != c2) {
                putBase(b, c0, v, tan, my, xy);
                putBase(b, c2, v, tan, my, xy);
                putBase(b, c3, v, tan, my, xy);
            }
        }
        Split sp = new Split();
        sp.seg = s;
        sp.list = list;
        sp.tris = tris;
        sp.gpuQuads = ng;
        // The finished batch is uploaded to a new static buffer, which is bound only for the
        // upload and unbound after.
        sp.vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        sp.vb.m_85921_();
        sp.vb.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        sp.cpu = Arrays.copyOf(cpu, nc);
        // Sized to every vertex of the segment; a corner shared by a CPU quad and a GPU quad is
        // marked, so the CPU still poses it.
        boolean[] mask = new boolean[s.vertexCount];
        mark(mask, q, sp.cpu);
        // Corners of glow quads are marked too, whether or not those quads were baked above.
        mark(mask, q, glow);
        sp.mask = mask;
        baseBuilds++;
        LOG.info("Superman Rise Iron Man baked quads on the GPU: part {} list {} quads ({} triangles) static, {} posed on the CPU",
                s.part, ng, tris, nc);
        return sp;
    }

    private static void putBase(BufferBuilder b, int id, float[] v, float[] tan, float qMinY, float qMaxY) {
        // The mesh stores ten floats per vertex: position at 0..2, normal at 3..5, UV at 6..7 and
        // weight at 8, so vertex 5 starts at float 50.
        int o = id * 10;
        b.m_5483_(v[o], v[o + 1], v[o + 2]);
        // UVs are written as stored, unlike put, which moves them into the part's PBR square.
        b.m_7421_(v[o + 6], v[o + 7]);
        // Each generic element is filled float by float at byte offsets 0, 4, 8 and, for the
        // tangent, 12, before moving to the next element.
        b.m_5832_(0, v[o + 3]);
        b.m_5832_(4, v[o + 4]);
        b.m_5832_(8, v[o + 5]);
        b.m_5751_();
        // Without tangents every vertex gets (1, 0, 0, 1).
        b.m_5832_(0, tan == null ? 1 : tan[id * 4]);
        b.m_5832_(4, tan == null ? 0 : tan[id * 4 + 1]);
        b.m_5832_(8, tan == null ? 0 : tan[id * 4 + 2]);
        b.m_5832_(12, tan == null ? 1 : tan[id * 4 + 3]);
        b.m_5751_();
        b.m_5832_(0, v[o + 8]);
        b.m_5751_(); // Weight
        b.m_5832_(0, qMinY);
        b.m_5751_(); // QMinY
        b.m_5832_(0, qMaxY);
        b.m_5751_(); // QMaxY
        // Ends the vertex; the element order above has to match CUT_FORMAT exactly.
        b.m_5752_();
    }

    /** Draws a split's static quads through the base program. */
    static void drawBase(RenderType rt, Split sp, Matrix4f m, Matrix3f nm, boolean mirror, float shift,
            float armK, float kx, float kz, float angle, float px, float py, int light, int overlay,
            float cutY) {
        ShaderInstance sh = baseShader;
        // Nothing is drawn for a missing or empty split, an unregistered base program, or after
        // any failure.
        if (sp == null || sp.tris == 0 || sh == null || failed) {
            return;
        }
        try {
            // Unlike draw, this sets up and clears the render type around its own single draw, so
            // it needs no begin and end around it.
            rt.m_110185_();
            try {
                // Origin shift after the fit scale.
                POSE.set(m).scale(0.0625F).translate(shift, 0f, 0f);
                // 0.0625 is 1/16, and the translation comes after the scale, so shift is in the
                // mesh's own units: a shift of 8 moves the part 8 / 16 = 0.5 units in m's space.
                sh.m_173356_("PoseMat").m_5679_(POSE);
                // A cut height left at Float.MAX_VALUE is sent as the large finite value 1.0E30
                // instead of the float maximum.
                sh.m_173356_("CutY").m_5985_(cutY < Float.MAX_VALUE ? cutY : 1.0E30F);
                sh.m_173356_("NormalMat").m_200759_(nm);
                sh.m_173356_("Mirror").m_5985_(mirror ? 1f : 0f);
                sh.m_173356_("ArmK").m_5985_(armK);
                sh.m_173356_("Bend").m_5805_(kx, kz, angle, 0f);
                sh.m_173356_("BendPivot").m_7971_(px, py);
                // Packed light holds block light in the low 16 bits and sky light in the high 16;
                // 15728880 (0xF000F0) splits into (240, 240).
                sh.m_173356_("LightUV").m_7971_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
                sh.m_173356_("OverlayUV").m_7971_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
                // The static buffer is bound only for this draw and unbound right after.
                sp.vb.m_85921_();
                sp.vb.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), sh);
                VertexBuffer.m_85931_();
            } finally {
                // The render type is cleared even when the draw throws, before fail records the
                // error.
                rt.m_110188_();
            }
            baseDraws++;
        } catch (Throwable t) {
            fail("fp draw", t);
        }
    }

    static BufferBuilder builder(int bytes) {
        // The size matters only on first creation, with a floor of 64 KB; later callers get the
        // existing builder whatever they ask for.
        if (builder == null) builder = new BufferBuilder(Math.max(bytes, 64 * 1024));
        return builder;
    }

    static boolean ok() {
        return !failed;
    }

    /** Marks the GPU path failed from outside this class. */
    static void failed(String where, Throwable t) {
        // Same effect as an internal failure: every GPU path here stops until the main program is
        // registered again.
        fail(where, t);
    }

    /** The lowest and highest Y of a quad's corners. */
    static float quadMinY(Mk85Mesh43.Seg s, int qi) {
        // Reads Y, float 1 of each corner's ten-float record; a quad that repeats its third corner
        // counts it twice, which leaves the result unchanged.
        float m = Float.MAX_VALUE;
        for (int j = 0; j < 4; j++) m = Math.min(m, s.v[s.q[qi * 4 + j] * 10 + 1]);
        return m;
    }

    static float quadMaxY(Mk85Mesh43.Seg s, int qi) {
        // Starts at -Float.MAX_VALUE rather than Float.MIN_VALUE, which is the smallest positive
        // float.
        float m = -Float.MAX_VALUE;
        for (int j = 0; j < 4; j++) m = Math.max(m, s.v[s.q[qi * 4 + j] * 10 + 1]);
        return m;
    }

    // ---- buffers ----

    private static final class Kit {
        /**
         * The segment this kit was built from, compared by identity to decide reuse.
         */
        Mk85Mesh43.Seg seg;
        VertexBuffer vb;
        int tris;
        /**
         * Flags the vertices of rest quads and glow quads, which the CPU still poses.
         */
        boolean[] cpu;
        int[] ids; // one vertex id per emitted vertex, the key its tear code is read by
        /** Tear streams keyed by the array they were built from, slots reused round-robin. */
        final float[][] tearOf = new float[4][];
        /**
         * GL buffer name per slot, 0 while the slot has none.
         */
        final int[] tearVbo = new int[4];
        /**
         * Slot to overwrite next when no slot holds the requested array, cycling 0, 1, 2, 3.
         */
        int tearNext;

        void close() {
            // Frees the static buffer and every tear buffer; kit calls it when a different segment
            // takes the slot.
            if (vb != null) vb.close();
            for (int i = 0; i < tearVbo.length; i++) {
                if (tearVbo[i] != 0) {
                    RenderSystem.glDeleteBuffers(tearVbo[i]);
                    tearVbo[i] = 0;
                    tearOf[i] = null;
                }
            }
        }
    }

    /**
     * Indexed by variant * 8 + part, with variant clamped to 0..1 and part limited to 0..7;
     * variant 1, part 2 is slot 10.
     */
    private static final Kit[] KITS = new Kit[16];

    /** Shared builder for the static uploads. */
    private static BufferBuilder builder;

    /** Per-draw pose, reused so the frame allocates nothing. */
    private static final Matrix4f POSE = new Matrix4f();

    private static Kit kit(Mk85Mesh43.Seg s) {
        // A segment without PBR quads or tangents never gets a kit, so draw returns 0 and the CPU
        // draws it.
        if (s == null || s.pbrQuads == null || s.tan == null
                || s.part < 0 || s.part >= 8) return null;
        int slot = Math.max(0, Math.min(1, s.variant)) * 8 + s.part;
        Kit k = KITS[slot];
        // The same segment object reuses the kit; a different one closes the old kit, tear buffers
        // included, before rebuilding.
        if (k != null && k.seg == s) return k;
        if (k != null) k.close();
        // Cleared before the build so a throwing build leaves the slot empty.
        KITS[slot] = null;
        try {
            k = build(s);
        } catch (Throwable t) {
            fail("build", t);
            return null;
        }
        KITS[slot] = k;
        return k;
    }

    /** Uploads a part's PBR quads once. */
    private static Kit build(Mk85Mesh43.Seg s) {
        float[] v = s.v;
        float[] tan = s.tan;
        int[] q = s.q;
        // Parts beyond the PBR_SQUARE table keep their UVs unchanged, with scale 1 and offset 0.
        float[] sq = s.part < Mk85Render43.PBR_SQUARE.length ? Mk85Render43.PBR_SQUARE[s.part] : null;
        // UVs become u0 + u * su; with sq = {0, 0, 16, 32, 64, 32}, su = 32 / 16 = 2 and u0 = 32 /
        // 4096 = 0.0078125, so a stored u of 0.25 becomes 0.5078125.
        float su = sq == null ? 1.0F : sq[5] / sq[2];
        float u0 = sq == null ? 0.0F : (sq[3] - sq[0] * su) / 4096.0F;
        float v0 = sq == null ? 0.0F : (sq[4] - sq[1] * su) / 4096.0F;
        int tris = 0;
        // Counted first so the byte size and the ids array fit exactly.
        for (int qi : s.pbrQuads) tris += q[qi * 4 + 3] != q[qi * 4 + 2] ? 2 : 1;
        int bytes = tris * 3 * CUT_FORMAT.m_86020_();
        if (builder == null) builder = new BufferBuilder(bytes);
        BufferBuilder b = builder;
        b.m_166779_(VertexFormat.Mode.TRIANGLES, CUT_FORMAT);
        // Three ids per triangle, in the same order as the emitted vertices, so entry i names the
        // mesh vertex behind emitted vertex i; tearStream relies on this.
        int[] ids = new int[tris * 3];
        int n = 0;
        for (int qi : s.pbrQuads) {
            int c0 = q[qi * 4], c1 = q[qi * 4 + 1], c2 = q[qi * 4 + 2], c3 = q[qi * 4 + 3];
            float my = quadMinY(s, qi);
            float xy = quadMaxY(s, qi);
            put(b, c0, v, tan, su, u0, v0, my, xy);
            put(b, c1, v, tan, su, u0, v0, my, xy);
            put(b, c2, v, tan, su, u0, v0, my, xy);
            ids[n++] = c0;
            ids[n++] = c1;
            ids[n++] = c2;
            if (c3 != c2) {
                put(b, c0, v, tan, su, u0, v0, my, xy);
                put(b, c2, v, tan, su, u0, v0, my, xy);
                put(b, c3, v, tan, su, u0, v0, my, xy);
                ids[n++] = c0;
                ids[n++] = c2;
                ids[n++] = c3;
            }
        }
        Kit k = new Kit();
        k.seg = s;
        k.tris = tris;
        k.ids = ids;
        k.vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        k.vb.m_85921_();
        k.vb.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        // Only rest and glow quads are marked here; the PBR quads drawn from the buffer are not.
        boolean[] cpu = new boolean[s.vertexCount];
        mark(cpu, q, s.restQuads);
        mark(cpu, q, s.glow);
        k.cpu = cpu;
        builds++;
        LOG.info("Superman Rise Iron Man Mark 85 kit part {} on the GPU: {} triangles, {} KB",
                s.part, tris, bytes / 1024);
        return k;
    }

    private static void put(BufferBuilder b, int id, float[] v, float[] tan,
            float su, float u0, float v0, float qMinY, float qMaxY) {
        int o = id * 10;
        b.m_5483_(v[o], v[o + 1], v[o + 2]);
        // Apart from requiring tangents, this differs from putBase only in moving UVs into the
        // part's PBR square.
        b.m_7421_(u0 + v[o + 6] * su, v0 + v[o + 7] * su);
        b.m_5832_(0, v[o + 3]);
        b.m_5832_(4, v[o + 4]);
        b.m_5832_(8, v[o + 5]);
        b.m_5751_(); // Normal
        // No null check on tangents is needed, because kit builds only when s.tan is present.
        b.m_5832_(0, tan[id * 4]);
        b.m_5832_(4, tan[id * 4 + 1]);
        b.m_5832_(8, tan[id * 4 + 2]);
        b.m_5832_(12, tan[id * 4 + 3]);
        b.m_5751_(); // Tangent
        b.m_5832_(0, v[o + 8]);
        b.m_5751_(); // Weight
        b.m_5832_(0, qMinY);
        b.m_5751_(); // QMinY
        b.m_5832_(0, qMaxY);
        b.m_5751_(); // QMaxY
        b.m_5752_();
    }

    /**
     * Sets the flag for all four corners of each listed quad; a null list marks nothing and a
     * repeated quad changes nothing.
     */
    private static void mark(boolean[] cpu, int[] q, int[] quads) {
        if (quads == null) return;
        for (int qi : quads) for (int c = 0; c < 4; c++) cpu[q[qi * 4 + c]] = true;
    }

    // ---- draw ----

    /** Sets up the body triangles' render state for a run of draws. */
    static void begin() {
        // Must be matched by end; draw and drawTorn rely on this state and do not set it
        // themselves.
        PbrHelmet43.Types.bodyTriangles().m_110185_();
        gpuFrames++;
        // lastTris then counts only this run of draws.
        lastTris = 0;
    }

    /** Draws a part's kit; returns the quads drawn, 0 when the CPU must draw them. */
    static int draw(Mk85Mesh43.Seg s, Matrix4f m, Matrix3f nm, boolean mirror, float shift,
            float armK, float kx, float kz, float angle, float px, float py, int light, int overlay,
            float cutY, float topY) {
        // May build and upload the kit on the spot when this segment has none yet.
        Kit k = kit(s);
        ShaderInstance sh = shader;
        // Returning 0 tells the caller to draw the part on the CPU.
        if (k == null || sh == null || failed) {
            return 0;
        }
        try {
            // Origin shift after the fit scale.
            POSE.set(m).scale(0.0625F).translate(shift, 0f, 0f);
            sh.m_173356_("PoseMat").m_5679_(POSE);
            sh.m_173356_("CutY").m_5985_(cutY < Float.MAX_VALUE ? cutY : 1.0E30F);
            // An open top bound at -Float.MAX_VALUE is sent as -1.0E30, the mirror of the CutY
            // handling.
            sh.m_173356_("TopY").m_5985_(topY > -Float.MAX_VALUE ? topY : -1.0E30F);
            sh.m_173356_("NormalMat").m_200759_(nm);
            sh.m_173356_("Mirror").m_5985_(mirror ? 1f : 0f);
            sh.m_173356_("ArmK").m_5985_(armK);
            sh.m_173356_("Bend").m_5805_(kx, kz, angle, 0f);
            sh.m_173356_("BendPivot").m_7971_(px, py);
            sh.m_173356_("LightUV").m_7971_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
            sh.m_173356_("OverlayUV").m_7971_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
            // A mirrored part swaps the facing of every triangle.
            if (mirror) GL11.glFrontFace(GL11.GL_CW);
            try {
                k.vb.m_85921_();
                k.vb.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), sh);
            } finally {
                // Front face goes back to counter-clockwise even when the draw throws, so later
                // draws keep normal culling.
                if (mirror) GL11.glFrontFace(GL11.GL_CCW);
            }
            draws++;
            lastTris += k.tris;
            // Reports the PBR quad count, so the caller knows how many quads it does not need to
            // pose.
            return s.pbrQuads.length;
        } catch (Throwable t) {
            fail("draw", t);
            return 0;
        }
    }

    static boolean tearReady() {
        // Also off while GlowGpu43.qaOldPaths is set, whatever the failure flag says.
        return !GlowGpu43.qaOldPaths && tearShader != null && !failed;
    }

    // ---- the torn plate on the GPU ----

    private static final String[] RIPPLE_U = {"Ripple0", "Ripple1", "Ripple2", "Ripple3"};

    /**
     * Set once the warm-up has been handed off and never cleared, so registering the program again
     * does not warm it again.
     */
    private static boolean tearWarmed;

    /**
     * Draws the tear program once through GpuWarm43 so its first real draw is not cold. Returns
     * false while no kit has been built yet.
     */
    public static boolean warmTear() {
        // Already warmed, no tear program, or a recorded failure all count as done, so the caller
        // stops asking.
        if (tearWarmed || tearShader == null || failed) return true;
        Kit k = null;
        // Takes the first built kit in slot order.
        for (Kit kit : KITS) if (kit != null && kit.vb != null && kit.seg != null) { k = kit; break; }
        if (k == null) return false;
        // Identity pose and normal matrix, full-bright light 15728880, no cut or top bound, and a
        // zero-filled code array sized to the mesh.
        Matrix4f m = new Matrix4f().scaling(1f);
        Matrix3f nm = new Matrix3f();
        float[] rk = new float[k.seg.vertexCount];
        float[] o = new float[3];
        float[] ripple = new float[16];
        Kit kit = k;
        // The second call builds a real tear stream, so the warm-up also runs through tearStream
        // and the attribute binding.
        GpuWarm43.run(() -> {
            begin();
            try {
                // Mode 0: no tear stream.
                drawTorn(kit.seg, m, nm, false, 0, 1, 0, 0, 0, 0, 0, 15728880, OverlayTexture.f_118083_,
                        Float.MAX_VALUE, -Float.MAX_VALUE, 0, null, 0, 0f, false, 1f, o, ripple, 0);
                // Mode 1: builds and binds a tear stream.
                drawTorn(kit.seg, m, nm, false, 0, 1, 0, 0, 0, 0, 0, 15728880, OverlayTexture.f_118083_,
                        Float.MAX_VALUE, -Float.MAX_VALUE, 1, rk, 0, 0f, false, 1f, o, ripple, 0);
            } finally {
                end();
            }
        });
        tearWarmed = true;
        return true;
    }

    /**
     * Like draw, through the tear program. Mode 1 with a key array streams a per-vertex tear code
     * into attribute {@link #TEAR_ATTRIB}; mode 2 passes the mode alone.
     */
    static int drawTorn(Mk85Mesh43.Seg s, Matrix4f m, Matrix3f nm, boolean mirror, float shift,
            float armK, float kx, float kz, float angle, float px, float py, int light, int overlay,
            float cutY, float topY, int tearMode, float[] rk, int xfMode, float xfT, boolean xfNear,
            float xfSpan, float[] xfO, float[] ripple, int rippleN) {
        Kit k = kit(s);
        ShaderInstance sh = tearShader;
        if (k == null || sh == null || failed) {
            return 0;
        }
        try {
            // A stream is made only for mode 1 with a code array; mode 1 with a null array is
            // drawn as mode 0.
            int stream = tearMode == 1 && rk != null ? tearStream(k, rk) : 0;
            POSE.set(m).scale(0.0625F).translate(shift, 0f, 0f);
            sh.m_173356_("PoseMat").m_5679_(POSE);
            sh.m_173356_("CutY").m_5985_(cutY < Float.MAX_VALUE ? cutY : 1.0E30F);
            sh.m_173356_("TopY").m_5985_(topY > -Float.MAX_VALUE ? topY : -1.0E30F);
            sh.m_173356_("NormalMat").m_200759_(nm);
            sh.m_173356_("Mirror").m_5985_(mirror ? 1f : 0f);
            sh.m_173356_("ArmK").m_5985_(armK);
            sh.m_173356_("Bend").m_5805_(kx, kz, angle, 0f);
            sh.m_173356_("BendPivot").m_7971_(px, py);
            sh.m_173356_("LightUV").m_7971_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
            sh.m_173356_("OverlayUV").m_7971_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
            // The shader sees 1 only when a stream is bound, 2 for mode 2, and 0 otherwise.
            sh.m_173356_("TearMode").m_5985_(stream != 0 ? 1f : tearMode == 2 ? 2f : 0f);
            sh.m_173356_("Xf").m_5805_(xfMode, xfT, xfNear ? 1f : 0f, xfSpan);
            // xfO needs at least 3 floats and ripple at least 16, four for each Ripple uniform.
            sh.m_173356_("XfOrigin").m_5889_(xfO[0], xfO[1], xfO[2]);
            for (int i = 0; i < 4; i++) {
                sh.m_173356_(RIPPLE_U[i])
                        .m_5805_(ripple[i * 4], ripple[i * 4 + 1], ripple[i * 4 + 2], ripple[i * 4 + 3]);
            }
            sh.m_173356_("RippleN").m_5985_(rippleN);
            if (mirror) GL11.glFrontFace(GL11.GL_CW);
            try {
                k.vb.m_85921_();
                // The kit buffer is bound first, then the tear buffer is attached to attribute 7
                // with a 1-byte stride, so emitted vertex i reads byte i.
                if (stream != 0) {
                    // 34962: GL_ARRAY_BUFFER, 5121: GL_UNSIGNED_BYTE
                    GlStateManager._glBindBuffer(34962, stream);
                    // Unsigned bytes, not normalised, so the shader receives the raw 0..255 value.
                    GlStateManager._vertexAttribPointer(TEAR_ATTRIB, 1, 5121, false, 1, 0L);
                    GlStateManager._enableVertexAttribArray(TEAR_ATTRIB);
                } else {
                    // With no stream the attribute array is disabled, so a stream left by an
                    // earlier draw is not read.
                    GlStateManager._disableVertexAttribArray(TEAR_ATTRIB);
                }
                try {
                    k.vb.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), sh);
                } finally {
                    // Disabled again after the draw, even if it throws, so later draws in other
                    // formats do not read the tear stream.
                    GlStateManager._disableVertexAttribArray(TEAR_ATTRIB);
                }
            } finally {
                if (mirror) GL11.glFrontFace(GL11.GL_CCW);
            }
            draws++;
            tornDraws++;
            lastTris += k.tris;
            return s.pbrQuads.length;
        } catch (Throwable t) {
            fail("torn draw", t);
            return 0;
        }
    }

    /** The tear-code buffer for a key array, reused while the same array comes back. */
    private static int tearStream(Kit k, float[] rk) {
        // Matches by array identity: refilling the same array in place reuses the old buffer, so
        // new contents need a new array.
        for (int i = 0; i < TEAR_SLOTS; i++) {
            if (k.tearOf[i] == rk && k.tearVbo[i] != 0) return k.tearVbo[i];
        }
        int slot = k.tearNext;
        // With four slots, a fifth distinct array overwrites the buffer built for the first.
        k.tearNext = (slot + 1) % TEAR_SLOTS;
        int[] ids = k.ids;
        // One byte per emitted vertex, allocated outside the Java heap and freed in the finally
        // below even if the upload throws.
        ByteBuffer bb = MemoryUtil.memAlloc(ids.length);
        try {
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                // Vertices whose id lies past the end of rk get 0; the others take the code
                // shifted down four bits and kept to one byte.
                bb.put(i, (byte) (id < rk.length ? NanoTear43.code(rk[id], 0.5F, false) >> 4 & 0xFF : 0));
            }
            BufferUploader.m_231208_();
            // A GL buffer name is generated once per slot and reused by later uploads.
            if (k.tearVbo[slot] == 0) k.tearVbo[slot] = GlStateManager._glGenBuffers();
            // 34962: GL_ARRAY_BUFFER, 35048: GL_STREAM_DRAW
            GlStateManager._glBindBuffer(34962, k.tearVbo[slot]);
            GlStateManager._glBufferData(34962, bb, 35048);
            // The array target is unbound after the upload so later code starts with no buffer
            // bound there.
            GlStateManager._glBindBuffer(34962, 0);
        } finally {
            MemoryUtil.memFree(bb);
        }
        // Recorded only after the upload completes.
        k.tearOf[slot] = rk;
        tearStreams++;
        return k.tearVbo[slot];
    }

    /**
     * Base program for drawBase; set only by its registration callback in Setup.
     */
    static ShaderInstance baseShader;
    public static long baseDraws;
    public static long baseBuilds;
    public static boolean baseShaderLoaded;

    /**
     * Helmet program, registered with FORMAT; no draw in this class uses it.
     */
    static ShaderInstance helmShader;
    public static boolean helmShaderLoaded;

    static void end() {
        // Unbinds any vertex buffer and clears the body-triangle state set by begin.
        VertexBuffer.m_85931_();
        PbrHelmet43.Types.bodyTriangles().m_110188_();
    }

    private static void fail(String where, Throwable t) {
        // Stays set; every GPU path checks it, and only registering the main program again clears
        // it.
        failed = true;
        // Only the latest failure is kept.
        lastError = where + ": " + t;
        LOG.error("Superman Rise: the Mark 85 kit plates on the GPU failed ({}), the CPU draws them again", where, t);
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void pbrBodyGpuShaders43(RegisterShadersEvent e) {
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        new ResourceLocation("brivilia", "mk85pbr43vbo"), CUT_FORMAT), s -> {
                    shader = s;
                    shaderLoaded = true;
                    failed = false;
                });
            } catch (Throwable t) {
                shader = null;
                lastError = "shader: " + t;
                LOG.error("Superman Rise: the Mark 85 kit plates' GPU program failed to load, the CPU draws them", t);
            }
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        new ResourceLocation("brivilia", "mk85pbr43tear"), TEAR_FORMAT), s -> {
                    tearShader = s;
                    tearShaderLoaded = true;
                });
            } catch (Throwable t) {
                tearShader = null;
                lastError = "tear shader: " + t;
                LOG.error("Superman Rise: the Mark 85 torn plates' GPU program failed to load, the CPU draws them", t);
            }
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        new ResourceLocation("brivilia", "mk85base43vbo"), CUT_FORMAT), s -> {
                    baseShader = s;
                    baseShaderLoaded = true;
                });
            } catch (Throwable t) {
                baseShader = null;
                lastError = "base shader: " + t;
                LOG.error("Superman Rise: the first-person gauntlet's GPU program failed to load, the CPU draws it", t);
            }
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        new ResourceLocation("brivilia", "mk85pbrhelm43vbo"), FORMAT), s -> {
                    helmShader = s;
                    helmShaderLoaded = true;
                });
            } catch (Throwable t) {
                helmShader = null;
                lastError = "helmet shader: " + t;
                LOG.error("Superman Rise: the PBR helmet's GPU program failed to load, the CPU draws it", t);
            }
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        new ResourceLocation("brivilia", "mk85relief43vbo"), RELIEF), s -> {
                    reliefShader = s;
                    reliefShaderLoaded = true;
                });
            } catch (Throwable t) {
                reliefShader = null;
                lastError = "relief shader: " + t;
                LOG.error("Superman Rise: the suit-up's plates' GPU program failed to load, the CPU draws them", t);
            }
        }
    }
}
