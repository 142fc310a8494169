/*
 * Uploads triangle meshes of positions and texture coordinates into static vertex buffers and
 * draws them with two custom shader programs, tinted and placed by a per-draw matrix. The Setup
 * subscriber registers both programs when shaders load, and its callbacks fill shader and
 * decalShader; the glow callback also clears failed. build packs a Shell once, and draw or
 * drawDecal replay it, each flushing pending batched geometry, applying the render type's state
 * and uploading uniforms first. Any exception sets the shared failed flag, so build and both draws
 * return null or false until the glow shader is registered again.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

public final class GlowGpu43 {
    /**
     * Owns one uploaded vertex buffer, and tris counts its triangles; close nulls the buffer, so a
     * second close does nothing and both draws reject the shell.
     */
    public static final class Shell {
        VertexBuffer vb;
        public int tris;
        public void close() {
            if (vb != null) { vb.close(); vb = null; }
        }
    }
    private GlowGpu43() {}
    static ShaderInstance shader;
    static ShaderInstance decalShader;
    public static boolean decalShaderLoaded;
    private static boolean failed;
    private static final Matrix4f POSE = new Matrix4f();
    public static boolean shaderLoaded;
    public static long draws;
    public static long builds;
    public static String lastError = "";
    /**
     * When set, both draw methods return false at once without touching the GPU.
     */
    public static volatile boolean qaOldPaths;
    public static boolean ready() { return shader != null && !failed; }
    /**
     * tris holds vertex indices, three per triangle, and index i reads xyz[3i..3i+2] and
     * uv[2i..2i+1]. Vertices are expanded rather than shared: 12 indices give 12 vertices and tris
     * = 4. Returns null when not ready or on any error.
     */
    public static Shell build(float[] xyz, float[] uv, int[] tris) {
        if (!ready()) return null;
        try {
            // Sized as the index count times the vertex format's byte size, because each index
            // becomes one vertex.
            BufferBuilder b = PbrBodyGpu43.builder(tris.length * DefaultVertexFormat.f_85817_.m_86020_());
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            for (int i : tris) {
                b.m_5483_(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2])
                        .m_7421_(uv[i * 2], uv[i * 2 + 1]).m_5752_();
            }
            Shell s = new Shell();
            s.tris = tris.length / 3;
            // The buffer is bound only for the upload and unbound right after it.
            s.vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
            s.vb.m_85921_();
            s.vb.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
            builds++;
            return s;
        } catch (Throwable t) { fail("build", t); return null; }
    }
    /**
     * Returns false and draws nothing when the shell is null or closed, the shader is absent or
     * failed, or src is not a BufferSource whose batches can be flushed first.
     */
    public static boolean draw(MultiBufferSource src, RenderType rt, Shell s,
                               Matrix4f pose, float r, float g, float b, float a) {
        ShaderInstance sh = shader;
        if (qaOldPaths || s == null || s.vb == null || sh == null || failed
                || !(src instanceof MultiBufferSource.BufferSource bs)) return false;
        try {
            // Pending batched geometry is drawn first, so it stays ahead of this buffer in draw
            // order.
            bs.m_173043_();
            // Applies the render type's GL state; the finally below clears it even when the draw
            // throws.
            rt.m_110185_();
            try {
                sh.m_173356_("PoseMat").m_5679_(pose);
                // With r = 0.5, b8 gives (int) 127.5 = 127, so the uniform receives 127/255, about
                // 0.498.
                sh.m_173356_("Tint").m_5805_(b8(r), b8(g), b8(b), b8(a));
                s.vb.m_85921_();
                s.vb.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), sh);
                VertexBuffer.m_85931_();
            } finally { rt.m_110188_(); }
            draws++;
            return true;
        } catch (Throwable t) { fail("draw", t); return false; }
    }
    /** m is a row-major 3x4 affine matrix; it is loaded into POSE column by column. */
    public static boolean draw(MultiBufferSource src, RenderType rt, Shell s,
                               float[] m, boolean mirror, float r, float g, float b, float a) {
        // Reading m[0], m[4], m[8] as the first column transposes the 3x3 part and makes m[3],
        // m[7], m[11] the translation; for an identity m with m[3] = 2 the pose shifts x by 2.
        POSE.set(m[0], m[4], m[8], 0, m[1], m[5], m[9], 0, m[2], m[6], m[10], 0, m[3], m[7], m[11], 1);
        // The scale multiplies on the right, so x is negated in model space before the pose
        // applies.
        if (mirror) POSE.scale(-1, 1, 1);
        // POSE is one static matrix reused by every call, so its value holds only until the next
        // draw.
        return draw(src, rt, s, POSE, r, g, b, a);
    }
    public static boolean drawDecal(MultiBufferSource src, RenderType rt, Shell s,
                                    float[] m, float r, float g, float b, float a,
                                    int light, int overlay) {
        ShaderInstance sh = decalShader;
        // Only a tint whose r, g and b are all zero takes this path; any other colour returns
        // false.
        if (qaOldPaths || s == null || s.vb == null || sh == null || failed
                || r != 0 || g != 0 || b != 0
                || !(src instanceof MultiBufferSource.BufferSource bs)) return false;
        try {
            bs.m_173043_();
            rt.m_110185_();
            try {
                POSE.set(m[0], m[4], m[8], 0, m[1], m[5], m[9], 0, m[2], m[6], m[10], 0, m[3], m[7], m[11], 1);
                sh.m_173356_("PoseMat").m_5679_(POSE);
                sh.m_173356_("Tint").m_5805_(b8(r), b8(g), b8(b), b8(a));
                // Packed ints are split into low and high 16-bit halves; light 0x00F000F0 gives
                // (240, 240).
                sh.m_173356_("LightUV").m_7971_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
                sh.m_173356_("OverlayUV").m_7971_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
                s.vb.m_85921_();
                s.vb.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), sh);
                VertexBuffer.m_85931_();
            } finally { rt.m_110188_(); }
            draws++;
            return true;
        } catch (Throwable t) { fail("decal", t); return false; }
    }
    public static BufferBuilder sharedBuilder(int bytes) {
        return PbrBodyGpu43.builder(bytes);
    }
    /** Quantizes a colour channel to 8 bits, as the CPU path's vertex colours do. */
    static float b8(float c) { return ((int) (c * 255f) & 0xFF) / 255f; }
    /**
     * Setting failed turns off build and both draws together, and lastError keeps only the latest
     * message.
     */
    private static void fail(String where, Throwable t) {
        failed = true;
        lastError = where + ": " + t;
        PbrBodyGpu43.LOG.error(
                "Superman Rise: the glow shells on the GPU failed ({}), the CPU draws them again",
                where, t);
    }
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}
        /**
         * Each program is registered in its own try, so when one fails the other can still load.
         */
        @SubscribeEvent
        public static void glowGpuShaders43(RegisterShadersEvent e) {
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        new ResourceLocation("brivilia", "mk85glow43vbo"),
                        DefaultVertexFormat.f_85817_), s -> {
                    GlowGpu43.shader = s;
                    GlowGpu43.shaderLoaded = true;
                    // Clearing failed here brings the GPU path back after a shader reload.
                    GlowGpu43.failed = false;
                });
            } catch (Throwable t) {
                // With shader null, ready() is false and build returns null.
                GlowGpu43.shader = null;
                GlowGpu43.lastError = "shader: " + t;
                PbrBodyGpu43.LOG.error(
                        "Superman Rise: the glow shells' GPU program failed to load, the CPU draws them", t);
            }
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        new ResourceLocation("brivilia", "mk85decal43vbo"),
                        DefaultVertexFormat.f_85817_), s -> {
                    GlowGpu43.decalShader = s;
                    // This callback leaves failed as it is; only the glow callback clears it.
                    GlowGpu43.decalShaderLoaded = true;
                });
            } catch (Throwable t) {
                GlowGpu43.decalShader = null;
                GlowGpu43.lastError = "decal shader: " + t;
                PbrBodyGpu43.LOG.error(
                        "Superman Rise: the chest ring decal's GPU program failed to load, the CPU draws it", t);
            }
        }
    }
}
