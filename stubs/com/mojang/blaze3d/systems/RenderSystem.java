// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.nio.FloatBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;

/** The render state the shaders read (matrices, shader, textures, colour, fog, lights) over real GL. */
public class RenderSystem {
    private static Thread renderThread;
    private static final Queue<RenderCall> queue = new ConcurrentLinkedQueue<>();

    private static Supplier<ShaderInstance> shader = () -> null;
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = {1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] fogColor = {0.0f, 0.0f, 0.0f, 0.0f};
    private static float fogStart;
    private static float fogEnd = 1.0f;
    private static FogShape fogShape = FogShape.SPHERE;
    private static float gameTime;
    private static float glintAlpha = 1.0f;
    private static final Vector3f[] lights = {new Vector3f(), new Vector3f()};

    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedVertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final PoseStack modelViewStack = new PoseStack();
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f textureMatrix = new Matrix4f();
    private static final Matrix3f inverseViewRotationMatrix = new Matrix3f();

    /** Stand-in only: the thread that owns the GL context (the window's). */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThreadOrInit() {
        return renderThread == null || Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThreadOrInit() {
        if (!isOnRenderThreadOrInit()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    /** Queues work for the render thread; it runs at the start of the next frame. */
    public static void recordRenderCall(RenderCall call) {
        queue.add(call);
    }

    /** Stand-in only: runs the queued render calls (the frame does this first). */
    public static void replayQueue() {
        for (RenderCall call; (call = queue.poll()) != null; ) call.execute();
    }

    /** Runs the task with fancy graphics on; the stand-in has no other mode. */
    public static void runAsFancy(Runnable task) {
        task.run();
    }

    public static void enableBlend() { GlStateManager._enableBlend(); }
    public static void disableBlend() { GlStateManager._disableBlend(); }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
        GlStateManager._blendFuncSeparate(src.value, dst.value, src.value, dst.value);
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        GlStateManager._blendFuncSeparate(srcRgb.value, dstRgb.value, srcAlpha.value, dstAlpha.value);
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GlStateManager._blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    /** Source alpha over one minus source alpha, alpha kept additive. */
    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    public static void blendEquation(int mode) { GlStateManager._blendEquation(mode); }
    public static void enableDepthTest() { GlStateManager._enableDepthTest(); }
    public static void disableDepthTest() { GlStateManager._disableDepthTest(); }
    public static void depthMask(boolean mask) { GlStateManager._depthMask(mask); }
    public static void depthFunc(int func) { GlStateManager._depthFunc(func); }
    public static void enableCull() { GlStateManager._enableCull(); }
    public static void disableCull() { GlStateManager._disableCull(); }
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { GlStateManager._colorMask(r, g, b, a); }
    public static void clearColor(float r, float g, float b, float a) { GlStateManager._clearColor(r, g, b, a); }

    public static void clear(int mask, boolean checkError) {
        // The checkError flag is ignored here, while Minecraft's version passes it to
        // GlStateManager._clear, which then reads the GL error state when it is true.
        GlStateManager._clear(mask);
    }

    public static void glDeleteBuffers(int buffer) { GL15.glDeleteBuffers(buffer); }

    public static void glUniform4(int location, FloatBuffer values) { GL20.glUniform4fv(location, values); }

    /**
     * In this stub, setShader, setShaderTexture, setShaderColor and setProjectionMatrix store
     * their values at once on any thread, while in Minecraft they record a render call instead
     * when called off the render thread.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setShaderTexture(int unit, ResourceLocation location) {
        if (unit < 0 || unit >= shaderTextures.length) return;
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(location);
        shaderTextures[unit] = texture.m_117963_();
    }

    public static void setShaderTexture(int unit, int id) {
        if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = id;
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() { return shaderColor; }

    public static void setShaderFogStart(float start) { fogStart = start; }
    public static float getShaderFogStart() { return fogStart; }

    /** Stand-in only: the fog end the fog renderer sets. */
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogEnd() { return fogEnd; }

    /** Stand-in only: the fog colour the fog renderer sets. */
    public static void setShaderFogColor(float r, float g, float b, float a) {
        fogColor[0] = r;
        fogColor[1] = g;
        fogColor[2] = b;
        fogColor[3] = a;
    }

    public static float[] getShaderFogColor() { return fogColor; }

    /** Stand-in only: the fog shape the fog renderer sets. */
    public static void setShaderFogShape(FogShape shape) { fogShape = shape; }
    public static FogShape getShaderFogShape() { return fogShape; }

    /** Stand-in only: the game time (0..1 over a day-long loop) the frame sets. */
    public static void setShaderGameTime(long gameTicks, float partialTick) {
        gameTime = ((gameTicks % 24000L) + partialTick) / 24000.0f;
    }

    public static float getShaderGameTime() { return gameTime; }
    /**
     * Glint alpha stays 1 here because this stub has no setter, while Minecraft's class has
     * setShaderGlintAlpha to change it.
     */
    public static float getShaderGlintAlpha() { return glintAlpha; }

    /** Stand-in only: the two light directions (Lighting sets them). */
    public static void setShaderLights(Vector3f light0, Vector3f light1) {
        lights[0].set(light0);
        lights[1].set(light1);
    }

    /** Gives the shader the two light directions. */
    public static void setupShaderLights(ShaderInstance shader) {
        if (shader.light0Direction != null) shader.light0Direction.m_5889_(lights[0].x(), lights[0].y(), lights[0].z());
        if (shader.light1Direction != null) shader.light1Direction.m_5889_(lights[1].x(), lights[1].y(), lights[1].z());
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static VertexSorting getVertexSorting() { return vertexSorting; }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    public static PoseStack getModelViewStack() { return modelViewStack; }

    /** Copies the top of the model-view stack into the model-view matrix the shaders get. */
    public static void applyModelViewMatrix() {
        modelViewMatrix.set(modelViewStack.m_85850_().m_252922_());
    }

    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    /**
     * The texture matrix stays the identity here because nothing sets it, while Minecraft's class
     * has setTextureMatrix and resetTextureMatrix.
     */
    public static Matrix4f getTextureMatrix() { return textureMatrix; }

    /** Stand-in only: the camera's inverse rotation, set by the frame. */
    public static void setInverseViewRotationMatrix(Matrix3f matrix) {
        inverseViewRotationMatrix.set(matrix);
    }

    public static Matrix3f getInverseViewRotationMatrix() { return inverseViewRotationMatrix; }
}
