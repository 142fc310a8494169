// Stand-in for Minecraft's com.mojang.blaze3d.platform.GlStateManager, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Thin layer over real GL on the window's context, with a cache of the blend and depth state. */
public class GlStateManager {
    /**
     * Only four destination factors exist here; Minecraft's enum has many more, such as DST_ALPHA
     * and SRC_COLOR.
     */
    public enum DestFactor {
        ZERO(GL11.GL_ZERO), ONE(GL11.GL_ONE), ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA),
        ONE_MINUS_SRC_COLOR(GL11.GL_ONE_MINUS_SRC_COLOR);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }

    /**
     * Likewise only five source factors, a subset of Minecraft's enum.
     */
    public enum SourceFactor {
        ZERO(GL11.GL_ZERO), ONE(GL11.GL_ONE), SRC_ALPHA(GL11.GL_SRC_ALPHA), DST_COLOR(GL11.GL_DST_COLOR),
        ONE_MINUS_DST_COLOR(GL11.GL_ONE_MINUS_DST_COLOR);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    /** An enable flag for one GL capability, as last set. */
    static final class BooleanState {
        private final int capability;
        boolean f_84586_;

        BooleanState(int capability) {
            this.capability = capability;
        }

        void set(boolean enabled) {
            // Neither this method nor any other in this stub asserts the render thread, unlike
            // Minecraft's methods, which assert before touching GL.
            if (enabled == f_84586_) return;
            f_84586_ = enabled;
            if (enabled) GL11.glEnable(capability);
            else GL11.glDisable(capability);
        }
    }

    static final class BlendState {
        final BooleanState f_84577_ = new BooleanState(GL11.GL_BLEND);
        int f_84578_ = GL11.GL_ONE;
        int f_84579_ = GL11.GL_ZERO;
        int f_84580_ = GL11.GL_ONE;
        int f_84581_ = GL11.GL_ZERO;
    }

    static final class DepthState {
        final BooleanState f_84626_ = new BooleanState(GL11.GL_DEPTH_TEST);
        boolean mask = true;
        int func = GL11.GL_LESS;
    }

    private static final BlendState BLEND = new BlendState();
    private static final DepthState DEPTH = new DepthState();
    private static final BooleanState CULL = new BooleanState(GL11.GL_CULL_FACE);
    private static int activeTexture;

    public static void _enableBlend() { BLEND.f_84577_.set(true); }
    public static void _disableBlend() { BLEND.f_84577_.set(false); }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        if (srcRgb == BLEND.f_84578_ && dstRgb == BLEND.f_84579_ && srcAlpha == BLEND.f_84580_ && dstAlpha == BLEND.f_84581_) return;
        BLEND.f_84578_ = srcRgb;
        BLEND.f_84579_ = dstRgb;
        BLEND.f_84580_ = srcAlpha;
        BLEND.f_84581_ = dstAlpha;
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void _blendEquation(int mode) { GL14.glBlendEquation(mode); }

    public static void _enableDepthTest() { DEPTH.f_84626_.set(true); }
    public static void _disableDepthTest() { DEPTH.f_84626_.set(false); }

    public static void _depthMask(boolean mask) {
        if (mask == DEPTH.mask) return;
        DEPTH.mask = mask;
        GL11.glDepthMask(mask);
    }

    public static void _depthFunc(int func) {
        if (func == DEPTH.func) return;
        DEPTH.func = func;
        GL11.glDepthFunc(func);
    }

    public static void _enableCull() { CULL.set(true); }
    public static void _disableCull() { CULL.set(false); }

    /**
     * Colour mask and clear colour go straight to GL on each call; Minecraft caches both and skips
     * unchanged values.
     */
    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) { GL11.glColorMask(r, g, b, a); }
    public static void _clearColor(float r, float g, float b, float a) { GL11.glClearColor(r, g, b, a); }
    /**
     * No error-check flag: Minecraft's clear also takes a boolean that reads the GL error after
     * clearing.
     */
    public static void _clear(int mask) { GL11.glClear(mask); }

    public static void _activeTexture(int unit) {
        if (activeTexture == unit - GL13.GL_TEXTURE0) return;
        activeTexture = unit - GL13.GL_TEXTURE0;
        GL13.glActiveTexture(unit);
    }

    /**
     * Binds on every call; Minecraft tracks the bound texture for each texture unit and skips a
     * repeat bind.
     */
    public static void _bindTexture(int id) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, id); }

    public static int _genTexture() { return GL11.glGenTextures(); }

    public static void _deleteTexture(int id) { GL11.glDeleteTextures(id); }

    public static void _texParameter(int target, int name, int value) { GL11.glTexParameteri(target, name, value); }
    public static void _texParameter(int target, int name, float value) { GL11.glTexParameterf(target, name, value); }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                   int format, int type, IntBuffer pixels) {
        GL11.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public static void _texSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, long pixels) {
        GL11.glTexSubImage2D(target, level, x, y, width, height, format, type, pixels);
    }

    public static void _pixelStore(int name, int value) { GL11.glPixelStorei(name, value); }
    public static void _viewport(int x, int y, int width, int height) { GL11.glViewport(x, y, width, height); }

    public static int _glGenBuffers() { return GL15.glGenBuffers(); }
    public static void _glBindBuffer(int target, int buffer) { GL15.glBindBuffer(target, buffer); }
    public static void _glBufferData(int target, ByteBuffer data, int usage) { GL15.glBufferData(target, data, usage); }
    public static void _glBufferData(int target, long size, int usage) { GL15.glBufferData(target, size, usage); }
    public static void _glDeleteBuffers(int buffer) { GL15.glDeleteBuffers(buffer); }

    public static int _glGenVertexArrays() { return GL30.glGenVertexArrays(); }
    public static void _glBindVertexArray(int array) { GL30.glBindVertexArray(array); }
    public static void _glDeleteVertexArrays(int array) { GL30.glDeleteVertexArrays(array); }

    public static void _enableVertexAttribArray(int index) { GL20.glEnableVertexAttribArray(index); }
    public static void _disableVertexAttribArray(int index) { GL20.glDisableVertexAttribArray(index); }

    public static void _vertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer) {
        GL20.glVertexAttribPointer(index, size, type, normalized, stride, pointer);
    }

    public static void _drawElements(int mode, int count, int type, long indices) { GL11.glDrawElements(mode, count, type, indices); }

    public static int glGenFramebuffers() { return GL30.glGenFramebuffers(); }
    public static void _glBindFramebuffer(int target, int framebuffer) { GL30.glBindFramebuffer(target, framebuffer); }
    public static void _glDeleteFramebuffers(int framebuffer) { GL30.glDeleteFramebuffers(framebuffer); }
    public static int glCheckFramebufferStatus(int target) { return GL30.glCheckFramebufferStatus(target); }

    public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
        GL30.glFramebufferTexture2D(target, attachment, texTarget, texture, level);
    }

    public static void _glBlitFrameBuffer(int sx0, int sy0, int sx1, int sy1, int dx0, int dy0, int dx1, int dy1, int mask, int filter) {
        GL30.glBlitFramebuffer(sx0, sy0, sx1, sy1, dx0, dy0, dx1, dy1, mask, filter);
    }
}
