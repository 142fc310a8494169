package dev.brivilia.ironman43.vfx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Core of the light effects: the shared BufferBuilder + Sink abstraction, the
 * glow/direct/composite shaders, the HDR bloom targets, and the post-world composite hook.
 *
 * <p>The comp pass renders onto a copy of the scene colour, and every render-target pass is
 * wrapped in a save/restore of the blend and depth state. Computed glow is disabled while an
 * Iris shader pack is active.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Vfx43 {

    private Vfx43() {
    }

    static final Logger LOG = LogUtils.getLogger();

    // -----------------------------------------------------------------
    //  State
    // -----------------------------------------------------------------

    static ShaderInstance glow, glowDirect, down, up, comp;

    public static long framesComposited;
    public static long directDraws;
    public static long refusals;
    public static int lastQuads;
    public static int lastLights;
    public static int lastSegments;

    public static String lastError = "";

    /**
     * True once all five shaders are resolved.
     */
    public static boolean ready;

    /**
     * Shared builders: deferred world quads at 2048 quads, direct overlay quads at 256.
     */
    private static final BufferBuilder BUILDER = new BufferBuilder(
            DefaultVertexFormat.f_85812_.m_86020_() * 4 * 2048);
    private static final BufferBuilder DIRECT = new BufferBuilder(
            DefaultVertexFormat.f_85812_.m_86020_() * 4 * 256);

    private static final Sink SINK = new Sink(BUILDER);
    private static final Sink DIRECT_SINK = new Sink(DIRECT);

    /**
     * True only for the frame whose geometry is pending composite. A begin() whose frame
     * differs restarts the builder instead of replaying stale geometry.
     */
    private static boolean building;
    /**
     * -1 never equals the first frame number (0), so the first begin() always starts a fresh
     * builder.
     */
    private static int buildFrame = -1;
    private static int frame;

    /**
     * The render-pass view rotation, captured at AFTER_PARTICLES.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static boolean viewCaptured;

    /**
     * Whether the Iris API is available, resolved reflectively once.
     */
    private static Boolean irisApi;

    /**
     * Cached boxed depth-texture id for the DepthSampler binding.
     */
    private static Integer depthBox;

    // -----------------------------------------------------------------
    //  Entry points (called by the effect classes and the render events)
    // -----------------------------------------------------------------

    /**
     * Sink for deferred post effects, or null. Readiness, shader packs and GPU-target health
     * are checked here; a refusal is counted.
     */
    public static VfxSink43 begin(Camera cam) {
        // Each refused call is counted, so refusals can grow by several per frame when several
        // effects ask.
        if (!ready || shaderPackInUse() || !targetsOk()) {
            refusals++;
            return null;
        }
        // Repeated begin() calls in one frame return the same sink. Every effect in that frame
        // then adds to the same builder and is composited together.
        if (!building || buildFrame != frame) {
            // A builder left open (exception, early return) is closed instead of accumulating
            // into the next frame's geometry.
            if (BUILDER.m_85732_()) {
                BUILDER.m_231175_().m_231200_();
            }
            BUILDER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            SINK.reset();
            building = true;
            buildFrame = frame;
            Vec3 c = cam.m_90583_();
            VfxGeom43.camera(c.f_82479_, c.f_82480_, c.f_82481_);
        }
        return SINK;
    }

    /**
     * True when begin() would hand out a sink.
     */
    public static boolean on() {
        return ready && !shaderPackInUse() && targetsOk();
    }

    /**
     * Immediate overlay: draws the effect in pose-local space through the direct glow shader.
     * The world camera is zeroed for the callback. Depth is tested LEQUAL with the depth mask
     * off. Returns false only when the direct path is unavailable.
     */
    public static boolean direct(Matrix4f pose, Matrix4f proj, double time, Consumer<VfxSink43> fx) {
        if (!ready || glowDirect == null || shaderPackInUse()) {
            return false;
        }
        if (DIRECT.m_85732_()) {
            DIRECT.m_231175_().m_231200_();
        }
        DIRECT.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        DIRECT_SINK.reset();
        // The world camera is zeroed for the callback so the effect's positions come out
        // pose-local. The real camera is saved first, for the restore below.
        double cx = VfxGeom43.camX(), cy = VfxGeom43.camY(), cz = VfxGeom43.camZ();
        VfxGeom43.camera(0, 0, 0);
        try {
            fx.accept(DIRECT_SINK);
        } finally {
            // Restore the real camera even when the callback throws.
            VfxGeom43.camera(cx, cy, cz);
        }
        BufferBuilder.RenderedBuffer rb = DIRECT.m_231175_();
        // Fewer than four vertices count as zero quads, and the buffer is released without a draw.
        if (DIRECT_SINK.quads <= 0) {
            rb.m_231200_();
            return true; // nothing to draw, but the direct path handled it
        }
        Gl.save();
        try {
            ShaderInstance sh = glowDirect;
            Window w = Window.of();
            set(sh, "ModelViewMat", pose);
            set(sh, "ProjMat", proj);
            set2(sh, "ScreenSize", w.w, w.h);
            set4(sh, "VfxParams", 1.25F, 100.0F, (float) time, 0.0F);
            set4(sh, "VfxMode", 0.0F, 0.35F, 1.0F, 1.0F);
            sh.m_173350_("DepthSampler", depthBox(Minecraft.m_91087_().m_91385_().m_83980_()));
            RenderSystem.enableDepthTest();
            // 515 is GL_LEQUAL.
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            sh.m_173363_();
            screenBlend();
            BufferUploader.m_231209_(rb);
            sh.m_173362_();
            directDraws++;
        } catch (Throwable t) {
            fail("direct", t);
        } finally {
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            // main is passed as null, so the direct path leaves the currently bound target as it
            // is.
            Gl.restore(null);
        }
        return true;
    }

    /**
     * Additive blend for the glow build.
     */
    static void addBlend() {
        RenderSystem.enableBlend();
        RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
        // Glow contributions are summed. Two overlapping 0.6 values give 1.2, which the RGBA16F
        // glow target keeps unclamped for the bloom.
        RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
        RenderSystem.colorMask(true, true, true, true);
    }

    /**
     * Screen blend for the direct overlay; destination alpha is kept.
     */
    static void screenBlend() {
        RenderSystem.enableBlend();
        RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
        // Screen blend: result = src + dst·(1 − src). For example, 0.5 over 0.5 gives 0.75, so the
        // result never exceeds 1 when both inputs stay within 0..1. The ZERO/ONE alpha factors
        // leave destination alpha unchanged.
        RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_COLOR, GL11.GL_ZERO, GL11.GL_ONE);
        RenderSystem.colorMask(true, true, true, true);
    }

    /**
     * Game-time clock in seconds, wrapped every hour of ticks; 0 without a level.
     * partial = the world-render partialTick.
     */
    public static double seconds(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // 72000 ticks is one hour at 20 ticks per second. Wrapping keeps the value below about
        // 3600 seconds, so the float cast in the uniforms keeps its precision. For example, tick
        // 72005 with partial 0.5 gives (5 + 0.5)/20 = 0.275.
        return mc.f_91073_ == null ? 0.0 : ((mc.f_91073_.m_46467_() % 72000L) + partial) / 20.0;
    }

    // -----------------------------------------------------------------
    //  Render-pass hooks
    // -----------------------------------------------------------------

    /**
     * Capture the pass view rotation used for the glow build and light positions.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ironVfxView43(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VIEW.set(e.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
        }
    }

    /**
     * Composite the frame's geometry over the scene at AFTER_LEVEL. Every early return closes
     * the builder first; failures are trapped and recorded in lastError.
     */
    static void ironVfxComposite43(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // The capture flag is cleared on every AFTER_LEVEL, so a view from an earlier frame is
        // never reused. Without a fresh AFTER_PARTICLES capture, the pitch/yaw fallback is taken.
        boolean captured = viewCaptured;
        viewCaptured = false;
        try {
            if (!building || buildFrame != frame) {
                return;
            }
            building = false;

            BufferBuilder.RenderedBuffer rb = BUILDER.m_231175_();
            lastQuads = SINK.quads;
            lastLights = SINK.points;
            lastSegments = SINK.segments;
            if (SINK.quads <= 0) {
                rb.m_231200_();
                return;
            }

            if (!captured) {
                // Fallback: rebuild the view rotation from the camera's pitch and yaw.
                Camera c = e.getCamera();
                // 0.017453292 is π/180, converting degrees to radians. The yaw is offset by 180
                // degrees before the rotation.
                VIEW.rotationX(c.m_90589_() * 0.017453292F).rotateY((c.m_90590_() + 180.0F) * 0.017453292F);
            }

            composite(rb, e.getProjectionMatrix(), seconds(e.getPartialTick()));
        } catch (Throwable t) {
            fail("composite", t);
        } finally {
            // frame advances on every AFTER_LEVEL event, even on early returns and failures.
            // Geometry begun in a frame that was never composited is therefore restarted by the
            // next begin(), not replayed.
            frame++;
        }
    }

    // -----------------------------------------------------------------
    //  Composite (glow build -> bloom -> superimpose over the scene copy)
    // -----------------------------------------------------------------

    private static void composite(BufferBuilder.RenderedBuffer rb, Matrix4f proj, double time) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();

        // With shader transparency, copy the translucent target's depth into the main target first.
        if (Minecraft.m_91085_()) {
            RenderTarget translucent = mc.f_91060_.m_109828_();
            if (translucent != null) {
                main.m_83945_(translucent);
            }
        }

        int w = main.f_83915_, h = main.f_83916_;
        Gl.save();
        try {
            // When the targets cannot be built, the finished geometry is released here. Otherwise
            // it would be left behind.
            if (!Gl.ensure(w, h)) {
                rb.m_231200_();
                return;
            }

            // 1) glow build into the HDR target.
            Gl.glowT.m_83947_(true);
            RenderSystem.clearColor(0, 0, 0, 0);
            RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            ShaderInstance g = glow;
            set(g, "ModelViewMat", VIEW);
            set(g, "ProjMat", proj);
            set2(g, "ScreenSize", w, h);
            set4(g, "VfxParams", 1.25F, 0.3F, (float) time, 0.0F);
            set4(g, "VfxMode", 1.0F, 0.35F, 0.0F, 1.0F);
            g.m_173350_("DepthSampler", depthBox(main.m_83980_()));
            g.m_173363_();
            addBlend();
            BufferUploader.m_231209_(rb);
            g.m_173362_();
            RenderSystem.enableCull();

            // 2) bloom pyramid.
            Gl.bloom();

            // 3) superimpose onto the main target, sampling a copy of the scene colour.
            Gl.compositeOnto(main, proj, SINK, time);
            framesComposited++;
        } finally {
            // Never leave the depth buffer masked for the rest of the frame.
            RenderSystem.depthMask(true);
            Gl.restore(main);
        }
    }

    // -----------------------------------------------------------------
    //  Sink
    // -----------------------------------------------------------------

    /**
     * The effect-facing VfxSink43: vertex() packs the vertex into the builder; point/segment/
     * wave/haze entries are gathered per frame through VfxPost43.
     */
    static final class Sink implements VfxSink43 {

        final BufferBuilder b;
        int verts, quads;

        /**
         * Each point takes 2 vec4s (8 floats) in the Lights upload, so 64 floats hold 8 points.
         * segData holds 6 segments of 3 vec4s, waveData 4 waves of 2 vec4s, and hazeData 8 hazes
         * of 2 vec4s.
         */
        final float[] pointData = new float[32 * 2];
        final float[] segData = new float[24 * 3];
        final float[] waveData = new float[32];
        int waves;
        final float[] hazeData = new float[32 * 2];
        int hazes;
        int points, segments;

        Sink(BufferBuilder b) {
            this.b = b;
        }

        void reset() {
            verts = 0;
            quads = 0;
            points = segments = waves = hazes = 0;
        }

        @Override
        public void vertex(float x, float y, float z,
                           float r, float g, float bl, float a,
                           float u, float v, int kindProf, int param, int size, int inten,
                           float nx, float ny, float nz) {
            // Two 16-bit fields are packed into each int, low half first. For example, kindProf 3
            // and param 2 give 0x00020003 (131075). Bits above 0xffff in either input are dropped.
            b.m_5954_(x, y, z, r, g, bl, a, u, v, (kindProf & 0xffff) | ((param & 0xffff) << 16),
                    (size & 0xffff) | ((inten & 0xffff) << 16), nx, ny, nz);
            // A quad is counted on every fourth vertex. Verts 4 and 8 give quads 1 and 2, and a
            // trailing partial quad of 1 to 3 vertices is never counted.
            if ((++verts & 3) == 0) {
                quads++;
            }
        }

        @Override
        public void light(float x, float y, float z, float inten, float r, float g, float bl) {
            points = VfxPost43.addPoint(pointData, points, VIEW, x, y, z, inten, r, g, bl);
        }

        @Override
        public void segmentLight(float ax, float ay, float az, float bx, float by, float bz,
                                 float inten, float r, float g, float bl) {
            segments = VfxPost43.addSegment(segData, segments, VIEW, ax, ay, az, bx, by, bz, inten, r, g, bl);
        }

        @Override
        public void wave(float x, float y, float z, float r1, float r2, float str) {
            waves = VfxPost43.addWave(waveData, waves, VIEW, x, y, z, r1, r2, str);
        }

        @Override
        public void haze(float x0, float y0, float z0, float x1, float y1, float z1,
                         float half, float str) {
            hazes = VfxPost43.addHaze(hazeData, hazes, VIEW, x0, y0, z0, x1, y1, z1, half, str);
        }
    }

    // -----------------------------------------------------------------
    //  Uniform helpers
    // -----------------------------------------------------------------

    static void set(ShaderInstance sh, String name, Matrix4f m) {
        Uniform u = sh.m_173348_(name);
        if (u != null) {
            u.m_5679_(m);
        }
    }

    static void set2(ShaderInstance sh, String name, float x, float y) {
        Uniform u = sh.m_173348_(name);
        if (u != null) {
            u.m_7971_(x, y);
        }
    }

    static void set4(ShaderInstance sh, String name, float x, float y, float z, float w) {
        Uniform u = sh.m_173348_(name);
        if (u != null) {
            u.m_5805_(x, y, z, w);
        }
    }

    /**
     * vec4-array uniform uploaded as a direct glUniform4 on the program's location.
     */
    static void array(ShaderInstance sh, String name, float[] data, int vec4s) {
        if (vec4s <= 0) {
            return;
        }
        int loc = Uniform.m_85624_(sh.m_108943_(), name);
        if (loc >= 0) {
            FloatBuffer fb = Gl.ARRAY;
            fb.clear();
            fb.put(data, 0, vec4s * 4).flip();
            RenderSystem.glUniform4(loc, fb);
        }
    }

    // -----------------------------------------------------------------
    //  GL resources (the render thread only)
    // -----------------------------------------------------------------

    static Integer depthBox(int id) {
        // The same Integer instance is returned as long as the depth texture id is unchanged, so
        // no new box is made each frame.
        if (depthBox == null || depthBox.intValue() != id) {
            depthBox = id;
        }
        return depthBox;
    }

    /**
     * Last-error ledger: the render loop never throws. Each distinct cause is logged once and
     * kept in lastError; repeats are not logged.
     */
    static void fail(String where, Throwable t) {
        String msg = where + ": " + t;
        // Only a message different from the last one is logged. A cause that alternates with
        // another is logged again on every switch.
        if (!msg.equals(lastError)) {
            LOG.error("Superman Rise: Iron Man light effects, {}", where, t);
        }
        lastError = msg;
    }

    static boolean shaderPackInUse() {
        // A null irisApi means not yet resolved. Once the lookup fails it is never tried again.
        // When the API is present, isShaderPackInUse is queried on every call.
        if (Boolean.FALSE.equals(irisApi)) {
            return false;
        }
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            irisApi = Boolean.TRUE;
            return Boolean.TRUE.equals(inst.getClass().getMethod("isShaderPackInUse").invoke(inst));
        } catch (Throwable ignored) {
            irisApi = Boolean.FALSE;
            return false;
        }
    }

    /**
     * GPU-target refusal: Gl.ensure() traps failures and sets broken.
     */
    static boolean targetsOk() {
        return !Gl.broken;
    }

    /**
     * Captures the main target's current width and height as floats for the ScreenSize uniforms.
     */
    record Window(float w, float h) {
        static Window of() {
            RenderTarget m = Minecraft.m_91087_().m_91385_();
            return new Window(m.f_83915_, m.f_83916_);
        }
    }

    /**
     * GL resources: one HDR glow target, a 6-level half-res bloom pyramid, the scene-colour copy
     * the composite samples, one fullscreen triangle, and a private framebuffer with the live
     * main colour attached.
     */
    static final class Gl {

        /**
         * Capacity is 18 vec4s (72 floats). The largest array uploaded, segData, is exactly 72
         * floats. array() must never be asked for more than 18 vec4s, or the put overflows the
         * buffer.
         */
        static final FloatBuffer ARRAY = BufferUtils.createFloatBuffer(18 * 4);

        static HdrTarget glowT;
        static final HdrTarget[] DOWN = new HdrTarget[6];
        /**
         * UP has one fewer level than DOWN. UP[k] matches DOWN[k] in size, and the smallest level,
         * DOWN[5], only feeds the first upsample.
         */
        static final HdrTarget[] UP = new HdrTarget[5];
        static TextureTarget sceneCopy; // the composite's scene copy, sized to main
        static VertexBuffer quad;

        static int mainFbo = -1; // private FBO for the direct main-colour attach
        static int mainFboTex = -1; // texture currently attached (invalidation cache)

        static boolean broken;

        /**
         * Size every target to (w,h) and build the fullscreen triangle. Traps the whole
         * target build so framebuffer failures can never take down the render loop.
         */
        static boolean ensure(int w, int h) {
            try {
                if (glowT == null) {
                    glowT = new HdrTarget(w, h);
                } else if (glowT.f_83915_ != w || glowT.f_83916_ != h) {
                    glowT.m_83941_(w, h, Minecraft.f_91002_);
                }
                for (int k = 0; k < 6; k++) {
                    // Each bloom level halves the size again, starting at half resolution. A
                    // 1920-wide target gives 960, 480, 240, 120, 60 and 30. The floor of 1 keeps
                    // very small windows from producing zero-sized targets.
                    int bw = Math.max(1, w >> (k + 1)), bh = Math.max(1, h >> (k + 1));
                    if (DOWN[k] == null) {
                        DOWN[k] = new HdrTarget(bw, bh);
                    } else if (DOWN[k].f_83915_ != bw || DOWN[k].f_83916_ != bh) {
                        DOWN[k].m_83941_(bw, bh, Minecraft.f_91002_);
                    }
                    if (k < 5) {
                        if (UP[k] == null) {
                            UP[k] = new HdrTarget(bw, bh);
                        } else if (UP[k].f_83915_ != bw || UP[k].f_83916_ != bh) {
                            UP[k].m_83941_(bw, bh, Minecraft.f_91002_);
                        }
                    }
                }
                if (sceneCopy == null) {
                    sceneCopy = new TextureTarget(w, h, false, Minecraft.f_91002_);
                    sceneCopy.m_83936_(GL11.GL_NEAREST);
                } else if (sceneCopy.f_83915_ != w || sceneCopy.f_83916_ != h) {
                    sceneCopy.m_83941_(w, h, Minecraft.f_91002_);
                    sceneCopy.m_83936_(GL11.GL_NEAREST);
                }
                if (quad == null || quad.m_231230_()) {
                    BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                    if (bb.m_85732_()) {
                        return false; // never fight a builder that some other path left open
                    }
                    bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
                    // One oversized triangle, with corners (-1,-1), (3,-1) and (-1,3), covers the
                    // whole -1..1 clip square. No diagonal seam is drawn, as there would be with
                    // two triangles.
                    bb.m_5483_(-1, -1, 0).m_5752_();
                    bb.m_5483_(3, -1, 0).m_5752_();
                    bb.m_5483_(-1, 3, 0).m_5752_();
                    quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    quad.m_85921_();
                    quad.m_231221_(bb.m_231175_());
                    VertexBuffer.m_85931_();
                }
                return glowT.f_83920_ > 0;
            } catch (Throwable t) {
                broken = true;
                fail("targets", t);
                return false;
            }
        }

        static void drawQuad() {
            quad.m_85921_();
            quad.m_166882_();
            VertexBuffer.m_85931_();
        }

        /**
         * Downsample chain, then the weighted upsample chain back into UP[0].
         */
        static void bloom() {
            ShaderInstance dn = down, us = up;
            RenderTarget src = glowT;
            for (int k = 0; k < 6; k++) {
                DOWN[k].m_83947_(true);
                dn.m_173350_("Src", src);
                // The offset is half a source texel. For a 1920x1080 source it is 0.5/1920 ≈
                // 0.00026 by 0.5/1080 ≈ 0.00046.
                Vfx43.set2(dn, "SrcTexel", 0.5F / src.f_83915_, 0.5F / src.f_83916_);
                dn.m_173363_();
                // Blending is off so each pyramid pass overwrites its target, never adding to the
                // previous frame's contents.
                RenderSystem.disableBlend();
                drawQuad();
                dn.m_173362_();
                src = DOWN[k];
            }
            // The upsample starts from the smallest level. Each UP[k] mixes the level below it
            // with DOWN[k] of its own size, by VfxPost43's per-level weights, so the final result
            // lands in UP[0] at half resolution.
            RenderTarget lower = DOWN[5];
            for (int k = 4; k >= 0; k--) {
                UP[k].m_83947_(true);
                us.m_173350_("Src", lower);
                us.m_173350_("Cur", DOWN[k]);
                Vfx43.set2(us, "SrcTexel", 0.5F / lower.f_83915_, 0.5F / lower.f_83916_);
                Vfx43.set2(us, "Weights", VfxPost43.UP_LOW[k], VfxPost43.UP_CUR[k]);
                us.m_173363_();
                RenderSystem.disableBlend();
                drawQuad();
                us.m_173362_();
                lower = UP[k];
            }
        }

        /** Composite scratch: on-screen wave projection + the haze info vec4. */
        static final float[] WAVES_ON_SCREEN = new float[32];
        static final float[] HAZE_INFO = new float[4];

        // GlStateManager's cached blend/depth state, read reflectively so restore can put
        // the same state back.
        private static boolean stateTried, stateOk;
        private static Object blendState, blendMode, depthMode;
        private static Field enabledField, srcRgbField, dstRgbField, srcAlphaField, dstAlphaField;
        private static Field lastAppliedField; // BlendMode's last-applied cache

        private static Object savedBlendMode;
        private static boolean savedBlend, savedDepth;
        private static int savedSrcRgb, savedDstRgb, savedSrcAlpha, savedDstAlpha;

        /**
         * Copy the current scene colour, then draw the comp pass straight onto the main colour
         * through the private framebuffer.
         */
        static void compositeOnto(RenderTarget main, Matrix4f proj, Sink s, double time) {
            int w = main.f_83915_, h = main.f_83916_;
            // The scene colour is copied before the comp pass writes to the main colour. The comp
            // shader then samples sceneCopy, never the texture it draws into, since reading and
            // writing one texture in a single GL draw gives undefined results.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneCopy.f_83920_);
            GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            if (!bindMainColor(main)) {
                return;
            }
            // The last bound target was a bloom level at reduced size, so the full viewport must
            // be set again before the comp pass.
            GlStateManager._viewport(0, 0, w, h);

            ShaderInstance c = comp;
            c.m_173350_("SceneSampler", sceneCopy);
            c.m_173350_("GlowSampler", glowT);
            c.m_173350_("BloomSampler", UP[0]);
            c.m_173350_("DepthSampler", depthBox(main.m_83980_()));

            INV_PROJ.set(proj).invert();
            Vfx43.set(c, "InvProj", INV_PROJ);
            Vfx43.set2(c, "ScreenSize", w, h);
            Vfx43.set4(c, "CompParams", 1.0F, 0.75F, 2.0F, 0.8F);
            int nw = VfxPost43.screenWaves(s.waveData, s.waves, proj, WAVES_ON_SCREEN);
            // The counts are passed as floats in one vec4, with the w component unused.
            Vfx43.set4(c, "LightCount", s.points, s.segments, nw, 0.0F);
            c.m_173363_();
            RenderSystem.disableBlend();

            Vfx43.array(c, "Lights", s.pointData, s.points * 2);
            Vfx43.array(c, "Segs", s.segData, s.segments * 3);
            Vfx43.array(c, "Waves", WAVES_ON_SCREEN, nw * 2);
            Vfx43.array(c, "Hazes", s.hazeData, s.hazes * 2);
            HAZE_INFO[0] = s.hazes;
            // Limits the haze clock to 0..3600 seconds, the same range that seconds() produces.
            HAZE_INFO[1] = (float) (time % 3600.0);
            HAZE_INFO[2] = 2.5F;
            Vfx43.array(c, "HazeInfo", HAZE_INFO, 1);
            drawQuad();

            c.m_173362_();
        }

        // Reused every frame for the inverse projection.
        static final Matrix4f INV_PROJ = new Matrix4f();

        /**
         * Attach the live main colour to Gl's private framebuffer so the composite can be
         * drawn straight onto it. Completeness is checked only when the attached texture changes.
         */
        static boolean bindMainColor(RenderTarget main) {
            if (mainFbo < 0) {
                mainFbo = GlStateManager.glGenFramebuffers();
            }
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFbo);
            int tex = main.m_83975_();
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0);
            // The completeness check runs only when the main colour texture changes. On failure
            // mainFboTex is reset to -1, so the next frame checks again rather than trusting the
            // failed attachment.
            if (tex != mainFboTex) {
                int status = GlStateManager.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
                if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                    fail("main colour framebuffer", new IllegalStateException("status " + status));
                    mainFboTex = -1;
                    return false;
                }
                mainFboTex = tex;
            }
            return true;
        }

        static void release() {
            if (glowT != null) {
                glowT.m_83930_();
                glowT = null;
            }
            for (int k = 0; k < 6; k++) {
                if (DOWN[k] != null) {
                    DOWN[k].m_83930_();
                    DOWN[k] = null;
                }
                if (k < 5 && UP[k] != null) {
                    UP[k].m_83930_();
                    UP[k] = null;
                }
            }
            if (sceneCopy != null) {
                sceneCopy.m_83930_();
                sceneCopy = null;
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
            // This is the only place here that clears broken. A shader reload therefore retries
            // target creation after an earlier failure.
            broken = false;
        }

        private static void resolveState() {
            stateTried = true;
            try {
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
                LOG.warn("Iron Man light effects: GlStateManager cache not readable, using glGet for the state restore ({})",
                        t.toString());
            }
            // BlendMode's last-applied cache is saved and put back too, so later blend-mode
            // applications are not skipped against a stale cache.
            try {
                lastAppliedField = ObfuscationReflectionHelper.findField(BlendMode.class, "f_85499_");
            } catch (Throwable t) {
                lastAppliedField = null;
            }
        }

        static void save() {
            if (!stateTried) {
                resolveState();
            }
            try {
                // The last-applied blend mode is saved independently of the other state. If it
                // cannot be read, it is neither saved nor restored from then on.
                savedBlendMode = lastAppliedField == null ? null : lastAppliedField.get(null);
            } catch (Throwable t) {
                savedBlendMode = null;
                lastAppliedField = null;
            }
            // The reflected GlStateManager cache is read first. Any failure switches permanently
            // to querying GL directly, in the block below.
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
                    stateOk = false;
                }
            }
            savedBlend = GL11.glIsEnabled(GL11.GL_BLEND);
            savedDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            savedSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            savedDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            savedSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            savedDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        }

        static void restore(RenderTarget main) {
            if (main != null) {
                // The composite leaves Gl's private framebuffer bound. Rebinding main sends the
                // rest of the frame back to the main target.
                main.m_83947_(true);
            }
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
            // Put back BlendMode's last-applied cache.
            if (lastAppliedField != null) {
                try {
                    // The cached blend mode is put back after the passes have applied their own.
                    // Later blend-mode applications then compare against the state that is really
                    // in effect.
                    lastAppliedField.set(null, savedBlendMode);
                } catch (Throwable t) {
                    lastAppliedField = null;
                }
            }
        }
    }

    static final class HdrTarget extends RenderTarget {

        HdrTarget(int w, int h) {
            super(false);
            m_83941_(w, h, Minecraft.f_91002_);
        }

        @Override
        public void m_83950_(int w, int h, boolean err) {
            // This target is built without a depth attachment. Its colour texture is RGBA16F, so
            // glow values above 1 survive into the bloom.
            RenderSystem.assertOnRenderThreadOrInit();
            this.f_83917_ = w;
            this.f_83918_ = h;
            this.f_83915_ = w;
            this.f_83916_ = h;
            this.f_83920_ = GlStateManager.glGenFramebuffers();
            this.f_83923_ = TextureUtil.generateTextureId();
            GlStateManager._bindTexture(this.f_83923_);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, w, h, 0,
                    GL11.GL_RGBA, GL11.GL_FLOAT, null);
            this.f_83922_ = GL11.GL_LINEAR;
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.f_83920_);
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, this.f_83923_, 0);
            this.m_83949_();
            this.m_83931_(0, 0, 0, 0);
            this.m_83954_(err);
            this.m_83963_();
        }
    }

    // -----------------------------------------------------------------
    //  Bus wiring: shaders + late-stage hooks
    // -----------------------------------------------------------------

    /**
     * Mod-bus wiring: shader registration, and the client-setup hook that adds the composite
     * listener to the Forge bus.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class VfxSetup43 {

        private VfxSetup43() {
        }

        @SubscribeEvent
        public static void ironVfxShaders43(RegisterShadersEvent e) {
            // ready is recomputed by assign() as each shader resolves.
            ready = false;
            glow = load(e, "ironvfx43_glow", true);
            glowDirect = load(e, "ironvfx43_glowdirect", true);
            down = load(e, "ironvfx43_down", false);
            up = load(e, "ironvfx43_up", false);
            comp = load(e, "ironvfx43_comp", false);
            // Drop the held targets and quad; they are rebuilt on the next composite.
            Gl.release();
        }

        /**
         * `entity` = the glow programs (entity vertex format); the others are the fullscreen
         * quad programs. The registration callback stores the instance and updates ready.
         */
        private static ShaderInstance load(RegisterShadersEvent e, String name, boolean entity) {
            // A one-element array holds the result because the lambda can only capture an
            // effectively final variable. assign() sets the static field whether or not the
            // callback runs before load() returns.
            ShaderInstance[] out = new ShaderInstance[1];
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                                new ResourceLocation("brivilia", name),
                                entity ? DefaultVertexFormat.f_85812_ : DefaultVertexFormat.f_85814_),
                        s -> {
                            out[0] = s;
                            assign(name, s);
                        });
            } catch (Throwable t) {
                // The shader stays null, so ready stays false; the cause is logged.
                Vfx43.fail("shader " + name, t);
            }
            return out[0];
        }

        private static void assign(String name, ShaderInstance s) {
            switch (name) {
                case "ironvfx43_glow" -> glow = s;
                case "ironvfx43_glowdirect" -> glowDirect = s;
                case "ironvfx43_down" -> down = s;
                case "ironvfx43_up" -> up = s;
                // Any name other than the four above is stored as comp. load() is only called with
                // the five shader names.
                default -> comp = s;
            }
            ready = glow != null && glowDirect != null && down != null && up != null && comp != null;
        }

        /**
         * Registers the composite on the Forge bus at LOWEST priority, so it runs after the
         * other AFTER_LEVEL listeners.
         */
        @SubscribeEvent
        public static void ironVfxSetup43(FMLClientSetupEvent e) {
            // Adding the listener at client setup with LOWEST priority puts the composite after
            // the other AFTER_LEVEL listeners. The false flag means cancelled events are not
            // received.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderLevelStageEvent.class,
                    Vfx43::ironVfxComposite43);
        }
    }
}
