package dev.brivilia.laserfx42;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.slf4j.Logger;

/**
 * All the OpenGL work of the full-screen laser passes.
 *
 * <p>The bloom targets, the scene copy and the fullscreen vertex buffer are created lazily
 * and reused; they are only re-created on a size change. {@link #release} frees them.
 * Shaders are loaded through {@link RegisterShadersEvent} and held by direct reference.
 * Samplers are bound by passing a {@code RenderTarget} (or a texture id) to
 * {@code ShaderInstance.setSampler}.</p>
 */
public final class LaserFxGl42 {

    private LaserFxGl42() {}

    static final Logger LOG = LogUtils.getLogger();

    static ShaderInstance sceneShader;
    static ShaderInstance extractShader;
    static ShaderInstance downShader;
    static ShaderInstance upShader;
    static ShaderInstance compositeShader;

    /** Diagnostics: target creations, resize events and releases since load. */
    public static int creates, resizes, releases;
    /** Diagnostics: current pixel size of the scene copy and the bloom base target. */
    public static int sceneW, sceneH, bloomW, bloomH;

    /** Bloom levels below the full-resolution target. */
    private static final int LEVELS = 4;

    /** Up-blur weights for the lower level and the current level, per up level. */
    private static final float[] UP_LOW = {0.60f, 0.70f, 0.80f};
    private static final float[] UP_CUR = {1.00f, 1.00f, 1.00f};

    private static TextureTarget sceneCopy;
    private static final HdrTarget[] DOWN = new HdrTarget[LEVELS];
    /**
     * UP[k] has the same size as DOWN[k]; there is no up level for the smallest DOWN level,
     * because the up chain starts from it.
     */
    private static final HdrTarget[] UP = new HdrTarget[LEVELS - 1];

    /** One fullscreen triangle, positions only, drawn with all five shaders. */
    private static VertexBuffer quad;

    /**
     * Lazy framebuffer with the caller's main colour texture attached, used as the draw
     * target of the full-screen passes.
     */
    private static int mainFbo = -1;
    private static int mainFboTex = -1;
    private static int mainFboW, mainFboH;

    /** Cached box around the depth texture id; one small allocation only when the id changes. */
    private static Integer depthBox;
    /**
     * -1 never matches a depth id accepted by scenePass, which requires a positive id.
     */
    private static int depthBoxId = -1;

    /** GPU timer queries, created once and resolved on a later frame (see {@link LaserFx42#profile}). */
    private static final Timer SCENE_TIMER = new Timer();
    private static final Timer BLOOM_TIMER = new Timer();

    static void register(RegisterShadersEvent event) {
        load(event, "laserfx42_scene", s -> sceneShader = s);
        load(event, "laserfx42_extract", s -> extractShader = s);
        load(event, "laserfx42_down", s -> downShader = s);
        load(event, "laserfx42_up", s -> upShader = s);
        load(event, "laserfx42_composite", s -> compositeShader = s);
    }

    private static void load(RegisterShadersEvent event, String name, Consumer<ShaderInstance> sink) {
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("brivilia", name), DefaultVertexFormat.f_85814_),
                    sink);
        } catch (Throwable t) {
            LOG.error("laserfx42: shader {} failed to load, that laser screen effect stays off", name, t);
            // Clears a shader kept from an earlier load, so a failed reload turns ready() and
            // bloomReady() false instead of keeping a stale program.
            sink.accept(null);
        }
    }

    static boolean bloomReady() {
        return extractShader != null && downShader != null && upShader != null && compositeShader != null;
    }

    public static boolean ready() {
        return sceneShader != null && bloomReady();
    }

    /**
     * Replaces the scene colour with its light-lit version. Copies the current colour into
     * the scene copy and binds the main colour texture as the draw target, so the result
     * never leaves the main target. Full-screen overwrite: no blend, no depth test.
     */
    static boolean scenePass(RenderTarget main, RenderTarget depthTarget, Matrix4f invProjView, float time) {
        ShaderInstance sh = sceneShader;
        int depthTex = depthTarget.m_83980_();
        // These checks come before save(), so an early false here leaves the GL state untouched
        // and skips restore.
        if (sh == null || depthTex <= 0 || main.m_83975_() <= 0 || main.f_83920_ <= 0) return false;
        int w = main.f_83915_, h = main.f_83916_;

        save();
        if (LaserFx42.profile) diagnose("scene-in");
        boolean timed = LaserFx42.profile && SCENE_TIMER.begin();
        try {
            // A false return from here on still runs the finally block, so the timer is closed and
            // the state restored.
            if (!ensureQuad() || !ensureSceneCopy(w, h)) return false;

            // Copy the scene colour out first, so the shader samples the copy while
            // drawing into the main colour texture.
            GlStateManager._glBindFramebuffer(36008, main.f_83920_);
            GlStateManager._glBindFramebuffer(36009, sceneCopy.f_83920_);
            // Source and destination rectangles are the same size, so GL_NEAREST copies pixels one
            // to one with no filtering.
            GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, 16384, 9728);

            if (!bindMainColor(main)) return false;
            GlStateManager._viewport(0, 0, w, h);
            RenderSystem.disableDepthTest();

            sh.m_173350_("SceneSampler", sceneCopy);
            sh.m_173350_("DepthSampler", boxDepth(depthTex));
            mat(sh, "InvProjView", invProjView);
            vec2(sh, "ScreenSize", w, h);
            f1(sh, "Time", time);
            // SCENE_PARAMS must hold at least 12 floats, read as three vec4 blocks.
            float[] p = LaserFx42.SCENE_PARAMS;
            vec4(sh, "LightParams", p[0], p[1], p[2], p[3]);
            vec4(sh, "FxParams", p[4], p[5], p[6], p[7]);
            vec4(sh, "LightParams2", p[8], p[9], p[10], p[11]);
            sh.m_173363_();
            RenderSystem.disableBlend();
            // array writes through the raw glUniform4, which goes to whichever program is current
            // at the call, so keep these calls between m_173363_ and m_173362_.
            array(sh, "Lights", LaserFx42.LIGHTS);
            array(sh, "FpPaths", LaserFx42.FP_PATHS);
            drawQuad();
            sh.m_173362_();
            return true;
        } finally {
            if (timed) {
                SCENE_TIMER.end();
                LaserFx42.gpuSceneMs = SCENE_TIMER.ms;
            }
            restore(main);
        }
    }

    /**
     * Bright-path bloom: extract plus a four-level down chain and a three-level up chain of
     * HDR targets, then one composite pass over the copied scene drawn into the main colour
     * texture. Targets are only allocated on first use or a size change.
     */
    static boolean bloomPassGl(RenderTarget main, int paths, float strength, float vignette, float seed) {
        ShaderInstance ex = extractShader, dn = downShader, us = upShader, co = compositeShader;
        if (ex == null || dn == null || us == null || co == null
                || main.m_83975_() <= 0 || main.f_83920_ <= 0) return false;
        int w = main.f_83915_, h = main.f_83916_;

        save();
        if (LaserFx42.profile) diagnose("bloom-in");
        boolean timed = LaserFx42.profile && BLOOM_TIMER.begin();
        try {
            // ensureSceneCopy comes last; the copy is only needed by the composite step.
            if (!ensureQuad() || !ensureBloom(w, h) || !ensureSceneCopy(w, h)) return false;

            RenderSystem.disableDepthTest();

            // Extract bright paths out of the main colour texture into bloom level 0.
            DOWN[0].m_83947_(true);
            ex.m_173350_("MainSampler", main);
            vec2(ex, "SrcSize", w, h);
            vec4(ex, "BloomParams", paths, 0.42f, 0.92f, 0f);
            ex.m_173363_();
            RenderSystem.disableBlend();
            array(ex, "Paths", LaserFx42.PATHS);
            drawQuad();
            ex.m_173362_();

            // Down chain: each level samples the previous, larger one.
            for (int k = 1; k < LEVELS; k++) {
                HdrTarget src = DOWN[k - 1];
                DOWN[k].m_83947_(true);
                dn.m_173350_("Src", src);
                vec2(dn, "SrcTexel", 1f / src.f_83915_, 1f / src.f_83916_);
                dn.m_173363_();
                RenderSystem.disableBlend();
                drawQuad();
                dn.m_173362_();
            }

            // Up chain: merges each level into its larger neighbour.
            RenderTarget lower = DOWN[LEVELS - 1];
            // With LEVELS = 4 this runs k = 2, 1, 0: DOWN[3] merges into UP[2] with DOWN[2], then
            // UP[2] into UP[1], and UP[1] into UP[0], which the composite reads.
            for (int k = LEVELS - 2; k >= 0; k--) {
                HdrTarget dst = UP[k];
                dst.m_83947_(true);
                us.m_173350_("Src", lower);
                us.m_173350_("Cur", DOWN[k]);
                vec2(us, "SrcTexel", 1f / lower.f_83915_, 1f / lower.f_83916_);
                vec2(us, "Weights", UP_LOW[k], UP_CUR[k]);
                us.m_173363_();
                RenderSystem.disableBlend();
                drawQuad();
                us.m_173362_();
                lower = dst;
            }

            // Composite: copy the current scene out and add the bloom over it in
            // one pass, drawing into the main colour texture.
            GlStateManager._glBindFramebuffer(36008, main.f_83920_);
            GlStateManager._glBindFramebuffer(36009, sceneCopy.f_83920_);
            // The main colour texture has changed since the scene pass and is also the draw target
            // here; reading and writing the same texture in one draw is undefined in OpenGL, so
            // the composite samples a fresh copy.
            GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, 16384, 9728);
            if (!bindMainColor(main)) return false;
            GlStateManager._viewport(0, 0, w, h);
            co.m_173350_("SceneSampler", sceneCopy);
            co.m_173350_("BloomSampler", UP[0]);
            vec4(co, "CompositeParams", strength, vignette, seed, paths);
            co.m_173363_();
            RenderSystem.disableBlend();
            array(co, "Paths", LaserFx42.PATHS);
            drawQuad();
            co.m_173362_();
            return true;
        } finally {
            if (timed) {
                BLOOM_TIMER.end();
                LaserFx42.gpuBloomMs = BLOOM_TIMER.ms;
            }
            restore(main);
        }
    }

    // -------------------------------------------------------------------------
    // Resources
    // -------------------------------------------------------------------------

    /** One oversized triangle covering the viewport; built once through {@link BufferBuilder}. */
    private static boolean ensureQuad() {
        // A quad for which m_231230_ reports true is rebuilt.
        if (quad != null && !quad.m_231230_()) return true;
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        // When m_85732_ reports true the shared builder is left alone; the pass is skipped and the
        // quad is tried again on the next call.
        if (builder.m_85732_()) return false;
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
        // Clip-space corners (-1,-1), (3,-1) and (-1,3): the long edge passes through (1,1), so
        // one triangle covers the whole [-1,1] square and the parts outside are clipped.
        builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(3.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(-1.0, 3.0, 0.0).m_5752_();
        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
        quad.m_85921_();
        quad.m_231221_(rendered);
        VertexBuffer.m_85931_();
        return true;
    }

    private static void drawQuad() {
        quad.m_85921_();
        quad.m_166882_();
        VertexBuffer.m_85931_();
    }

    private static boolean ensureSceneCopy(int w, int h) {
        if (sceneCopy == null) {
            sceneCopy = new TextureTarget(w, h, false, Minecraft.f_91002_);
            // The filter is set after both creation and resize.
            sceneCopy.m_83936_(9729);
            creates++;
        } else if (sceneCopy.f_83915_ != w || sceneCopy.f_83916_ != h) {
            sceneCopy.m_83941_(w, h, Minecraft.f_91002_);
            sceneCopy.m_83936_(9729);
            resizes++;
        }
        sceneW = sceneCopy.f_83915_;
        sceneH = sceneCopy.f_83916_;
        // A non-positive framebuffer id means the copy cannot be used and the pass returns false.
        return sceneCopy.f_83920_ > 0;
    }

    /** Creates or resizes the down and up bloom chains, starting at half resolution. */
    private static boolean ensureBloom(int w, int h) {
        boolean resized = false;
        for (int k = 0; k < LEVELS; k++) {
            // Level k is the size shifted right by k + 1. For 1920x1080: 960x540, 480x270,
            // 240x135, 120x67. Math.max keeps every level at least 1 pixel, so a height of 6 gives
            // 3, 1, 1, 1.
            int bw = Math.max(1, w >> (k + 1));
            int bh = Math.max(1, h >> (k + 1));
            if (DOWN[k] == null) {
                DOWN[k] = new HdrTarget(bw, bh);
                creates++;
            } else if (DOWN[k].f_83915_ != bw || DOWN[k].f_83916_ != bh) {
                DOWN[k].m_83941_(bw, bh, Minecraft.f_91002_);
                resized = true;
            }
            if (k < LEVELS - 1) {
                if (UP[k] == null) {
                    UP[k] = new HdrTarget(bw, bh);
                    creates++;
                } else if (UP[k].f_83915_ != bw || UP[k].f_83916_ != bh) {
                    UP[k].m_83941_(bw, bh, Minecraft.f_91002_);
                    resized = true;
                }
            }
        }
        // Counted once per call, however many targets changed size.
        if (resized) resizes++;
        bloomW = DOWN[0].f_83915_;
        bloomH = DOWN[0].f_83916_;
        // Only level 0 is checked for a framebuffer id; the other levels are not checked here.
        return DOWN[0].f_83920_ > 0;
    }

    /**
     * Attaches {@code main}'s colour texture to the lazy framebuffer as the draw target.
     * The attachment is refreshed every call and the completeness status is checked only
     * when the colour texture or size changes.
     */
    private static boolean bindMainColor(RenderTarget main) {
        // Created once and only deleted by release.
        if (mainFbo < 0) mainFbo = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(36160, mainFbo);
        int tex = main.m_83975_();
        // Attached every call, so a different texture under the same id is still used; the costly
        // completeness check runs only when the id or size differs from the last complete state.
        GlStateManager._glFramebufferTexture2D(36160, 36064, 3553, tex, 0);
        if (tex != mainFboTex || main.f_83915_ != mainFboW || main.f_83916_ != mainFboH) {
            int status = GlStateManager.glCheckFramebufferStatus(36160);
            if (status != 36053) {
                LOG.warn("laserfx42: main colour framebuffer incomplete ({})", status);
                // Resetting the cached id forces the completeness check again on the next call.
                mainFboTex = -1;
                return false;
            }
            mainFboTex = tex;
            mainFboW = main.f_83915_;
            mainFboH = main.f_83916_;
        }
        return true;
    }

    /** Wraps the depth texture id in an {@code Integer}, reusing the box while the id is stable. */
    private static Integer boxDepth(int id) {
        // Integer.valueOf only caches -128 to 127, so without this box a larger texture id would
        // allocate a new Integer every frame.
        if (id != depthBoxId || depthBox == null) {
            depthBoxId = id;
            depthBox = id;
        }
        return depthBox;
    }

    /** Frees the bloom targets, the scene copy, the quad and the GPU timers. Render thread only. */
    static void release() {
        if (sceneCopy != null) {
            sceneCopy.m_83930_();
            sceneCopy = null;
        }
        for (int k = 0; k < LEVELS; k++) {
            if (DOWN[k] != null) {
                DOWN[k].m_83930_();
                DOWN[k] = null;
            }
            if (k < LEVELS - 1 && UP[k] != null) {
                UP[k].m_83930_();
                UP[k] = null;
            }
        }
        if (mainFbo >= 0) {
            GlStateManager._glDeleteFramebuffers(mainFbo);
            mainFbo = -1;
            mainFboTex = -1;
        }
        if (quad != null) {
            quad.close();
            quad = null;
        }
        SCENE_TIMER.release();
        BLOOM_TIMER.release();
        // Reset together with depthBox, so the next boxDepth call boxes the id again.
        depthBoxId = -1;
        depthBox = null;
        // Zero sizes make the diagnostics show that nothing is allocated.
        bloomW = bloomH = sceneW = sceneH = 0;
        releases++;
    }

    // -------------------------------------------------------------------------
    // Uniform helpers
    // -------------------------------------------------------------------------

    private static void f1(ShaderInstance sh, String name, float x) {
        Uniform u = sh.m_173348_(name);
        if (u != null) u.m_5985_(x);
    }

    private static void vec2(ShaderInstance sh, String name, float x, float y) {
        Uniform u = sh.m_173348_(name);
        if (u != null) u.m_7971_(x, y);
    }

    private static void vec4(ShaderInstance sh, String name, float x, float y, float z, float w) {
        Uniform u = sh.m_173348_(name);
        if (u != null) u.m_5805_(x, y, z, w);
    }

    private static void mat(ShaderInstance sh, String name, Matrix4f m) {
        Uniform u = sh.m_173348_(name);
        if (u != null) u.m_5679_(m);
    }

    /**
     * Uploads a flat {@code vec4[]} through {@code RenderSystem.glUniform4}, writing the
     * whole buffer in one call.
     */
    private static void array(ShaderInstance sh, String name, FloatBuffer data) {
        int loc = Uniform.m_85624_(sh.m_108943_(), name);
        if (loc >= 0) {
            // The whole buffer from position 0 is uploaded, so its capacity must be a multiple of
            // 4 floats and no larger than the uniform array.
            data.rewind();
            RenderSystem.glUniform4(loc, data);
        }
    }

    // -------------------------------------------------------------------------
    // State save and restore
    // -------------------------------------------------------------------------

    private static boolean stateTried, stateOk;
    private static Object blendState, blendMode, depthMode;
    private static Field enabledField, srcRgbField, dstRgbField, srcAlphaField, dstAlphaField;
    private static Field lastAppliedField;

    private static Object savedBlendMode;
    private static boolean savedBlend, savedDepth;
    private static int savedSrcRgb, savedDstRgb, savedSrcAlpha, savedDstAlpha;

    private static void resolveState() {
        stateTried = true;
        try {
            // Runs at most once, guarded by stateTried; on any failure save falls back to glGet on
            // every call.
            Field blend = GlStateManager.class.getDeclaredField("BLEND");
            blend.setAccessible(true);
            blendState = blend.get(null);
            Field depth = GlStateManager.class.getDeclaredField("DEPTH");
            depth.setAccessible(true);
            Object depthState = depth.get(null);
            blendMode = ObfuscationReflectionHelper.findField(blendState.getClass(), "f_84577_").get(blendState);
            depthMode = ObfuscationReflectionHelper.findField(depthState.getClass(), "f_84626_").get(depthState);
            enabledField = ObfuscationReflectionHelper.findField(blendMode.getClass(), "f_84586_");
            srcRgbField = ObfuscationReflectionHelper.findField(blendState.getClass(), "f_84578_");
            dstRgbField = ObfuscationReflectionHelper.findField(blendState.getClass(), "f_84579_");
            srcAlphaField = ObfuscationReflectionHelper.findField(blendState.getClass(), "f_84580_");
            dstAlphaField = ObfuscationReflectionHelper.findField(blendState.getClass(), "f_84581_");
            stateOk = true;
        } catch (Throwable t) {
            stateOk = false;
            LOG.warn("laserfx42: GlStateManager cache not readable, using glGet for the state restore ({})",
                    t.toString());
        }
        try {
            // Resolved separately, so the BlendMode field can still be saved and restored when the
            // cache fields above are not readable.
            lastAppliedField = ObfuscationReflectionHelper.findField(BlendMode.class, "f_85499_");
        } catch (Throwable t) {
            lastAppliedField = null;
            LOG.warn("laserfx42: BlendMode.lastApplied not readable ({})", t.toString());
        }
    }

    /**
     * Saves the blend and depth-test enables, the blend functions and the last applied
     * {@code BlendMode}; from the state cache when readable, otherwise through glGet.
     */
    private static void save() {
        if (!stateTried) resolveState();
        try {
            // A failed read disables this field for the rest of the session, and restore then
            // leaves it untouched.
            savedBlendMode = lastAppliedField == null ? null : lastAppliedField.get(null);
        } catch (Throwable t) {
            savedBlendMode = null;
            lastAppliedField = null;
        }
        if (stateOk) {
            try {
                savedBlend = enabledField.getBoolean(blendMode);
                savedDepth = enabledField.getBoolean(depthMode);
                savedSrcRgb = srcRgbField.getInt(blendState);
                savedDstRgb = dstRgbField.getInt(blendState);
                savedSrcAlpha = srcAlphaField.getInt(blendState);
                savedDstAlpha = dstAlphaField.getInt(blendState);
                return;
            } catch (Throwable t) {
                // A single failed read switches to glGet for good; stateOk is never set true again
                // after this.
                stateOk = false;
            }
        }
        savedBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        savedDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        // GL_BLEND_SRC_RGB, GL_BLEND_DST_RGB, GL_BLEND_SRC_ALPHA and GL_BLEND_DST_ALPHA, in the
        // order blendFuncSeparate takes them back.
        savedSrcRgb = GL11.glGetInteger(32969);
        savedDstRgb = GL11.glGetInteger(32968);
        savedSrcAlpha = GL11.glGetInteger(32971);
        savedDstAlpha = GL11.glGetInteger(32970);
    }

    public static String lastDiag = "";
    public static int stateMismatches;
    /**
     * Only the first four bytes are filled, one per colour channel.
     */
    private static final ByteBuffer MASK = BufferUtils.createByteBuffer(16);

    /**
     * Samples the live GL state (enables, blend func, logic op, scissor, colour mask, draw
     * framebuffer) right before the passes and compares it against the values just read
     * from the state cache, counting mismatches.
     */
    private static void diagnose(String where) {
        boolean glBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean glDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean logic = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        MASK.clear();
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, MASK);
        int src = GL11.glGetInteger(32969);
        int dst = GL11.glGetInteger(32968);
        // GL_DRAW_FRAMEBUFFER_BINDING.
        int fb = GL11.glGetInteger(36006);
        // Only counted when the saved values came from the cache; with the glGet fallback they
        // were read from the live state and cannot differ.
        boolean mismatch = stateOk && (glBlend != savedBlend || glDepth != savedDepth
                || src != savedSrcRgb || dst != savedDstRgb);
        if (mismatch) stateMismatches++;
        lastDiag = where + " blend gl=" + glBlend + " cache=" + savedBlend
                + " depth gl=" + glDepth + " cache=" + savedDepth
                + " func gl=" + src + "/" + dst + " cache=" + savedSrcRgb + "/" + savedDstRgb
                + " logicOp=" + logic + " scissor=" + scissor
                + " mask=" + MASK.get(0) + MASK.get(1) + MASK.get(2) + MASK.get(3)
                + " drawFb=" + fb;
    }

    private static void restore(RenderTarget main) {
        // Called from finally, so every exit of both passes, including the early false returns
        // inside try, rebinds main and puts back the depth, blend and BlendMode state saved in
        // save().
        main.m_83947_(true);
        if (savedDepth) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
        RenderSystem.blendFuncSeparate(savedSrcRgb, savedDstRgb, savedSrcAlpha, savedDstAlpha);
        if (savedBlend) {
            RenderSystem.enableBlend();
        } else {
            RenderSystem.disableBlend();
        }
        if (lastAppliedField != null) {
            try {
                // Restores the saved value, even null, so the BlendMode cache matches what was
                // last applied before the passes.
                lastAppliedField.set(null, savedBlendMode);
            } catch (Throwable t) {
                lastAppliedField = null;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Targets
    // -------------------------------------------------------------------------

    /**
     * A {@link RenderTarget} with an RGBA16F, linear-filtered, edge-clamped colour texture
     * and no depth buffer. Render thread only.
     */
    static final class HdrTarget extends RenderTarget {
        HdrTarget(int w, int h) {
            super(false);
            m_83941_(w, h, Minecraft.f_91002_);
        }

        @Override
        public void m_83950_(int w, int h, boolean clearError) {
            RenderSystem.assertOnRenderThreadOrInit();
            this.f_83917_ = w;
            this.f_83918_ = h;
            this.f_83915_ = w;
            this.f_83916_ = h;
            this.f_83920_ = GlStateManager.glGenFramebuffers();
            this.f_83923_ = TextureUtil.generateTextureId();
            GlStateManager._bindTexture(this.f_83923_);
            GlStateManager._texParameter(3553, 10241, 9729);
            GlStateManager._texParameter(3553, 10240, 9729);
            GlStateManager._texParameter(3553, 10242, 33071);
            GlStateManager._texParameter(3553, 10243, 33071);
            // The texture is allocated as RGBA16F with no initial data; the clear below gives it
            // defined contents.
            GlStateManager._texImage2D(3553, 0, 34842, w, h, 0, 6408, 5126, null);
            this.f_83922_ = 9729;
            GlStateManager._glBindFramebuffer(36160, this.f_83920_);
            GlStateManager._glFramebufferTexture2D(36160, 36064, 3553, this.f_83923_, 0);
            m_83949_();
            m_83931_(0f, 0f, 0f, 0f);
            m_83954_(clearError);
            m_83963_();
        }
    }

    // -------------------------------------------------------------------------
    // GPU timing
    // -------------------------------------------------------------------------

    /**
     * GPU timer queries for one pass, reused in a small ring so the result is read back on
     * a later frame. Readback is non-blocking: a query is only resolved once
     * {@code GL_QUERY_RESULT_AVAILABLE}.
     */
    static final class Timer {
        /** Number of queries in the ring. */
        private static final int PENDING = 4;
        private final int[] ids = new int[PENDING];
        private final boolean[] pending = new boolean[PENDING];
        private boolean created;
        private int slot;
        /** Exponential moving average, milliseconds. */
        float ms = -1f;

        /** @return false when this frame cannot be measured (slot still pending, or timing failed). */
        boolean begin() {
            try {
                if (!created) {
                    for (int i = 0; i < PENDING; i++) ids[i] = GL15.glGenQueries();
                    created = true;
                }
                poll();
                if (pending[slot]) return false; // GPU fell more than PENDING queries behind; skip
                // Drained before the query starts, so the error read in end belongs to the timed
                // pass and not to earlier work.
                while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                    // drain a stale error
                }
                // GL_TIME_ELAPSED queries cannot nest, so the scene and bloom passes must not
                // overlap in time.
                GL15.glBeginQuery(35007, ids[slot]);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        void end() {
            GL15.glEndQuery(35007);
            pending[slot] = true;
            // The mask wraps the slot only because PENDING is a power of two: with 4 the slots run
            // 0, 1, 2, 3, 0.
            slot = (slot + 1) & (PENDING - 1);
            // Record and drain any GL error raised by the timed pass.
            int err = GL11.glGetError();
            if (err != GL11.GL_NO_ERROR) {
                LaserFx42.glErrors++;
                LaserFx42.lastError = "GL error 0x" + Integer.toHexString(err);
                while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                    // drain
                }
            }
        }

        private void poll() {
            for (int i = 0; i < PENDING; i++) {
                if (!pending[i]) continue;
                // Only results that are already available are read, so the render thread never
                // waits on the GPU.
                if (GL15.glGetQueryObjecti(ids[i], GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                    long ns = GL33.glGetQueryObjecti64(ids[i], GL15.GL_QUERY_RESULT);
                    pending[i] = false;
                    float v = ns / 1_000_000f;
                    // The first result seeds the average. After that, for example, ms = 2.0 and a
                    // new 4.0 give 2.0 * 0.85 + 4.0 * 0.15 = 2.3.
                    ms = ms < 0f ? v : ms * 0.85f + v * 0.15f;
                }
            }
        }

        void release() {
            // When no queries exist there is nothing to delete; created is cleared so the next
            // begin generates new ones.
            if (!created) return;
            for (int i = 0; i < PENDING; i++) {
                GL15.glDeleteQueries(ids[i]);
                pending[i] = false;
            }
            created = false;
        }
    }
}
