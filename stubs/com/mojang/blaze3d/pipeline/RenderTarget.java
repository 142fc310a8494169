// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/** A real GL framebuffer with a colour texture and, when asked, a depth texture. */
public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public final boolean f_83919_;
    public int f_83920_ = -1;
    protected int f_83923_ = -1;
    protected int f_83924_ = -1;
    public int f_83922_;
    private final float[] clearColor = {1.0f, 1.0f, 1.0f, 0.0f};

    public RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    /** resize: drops the buffers and makes them at the new size. */
    public void m_83941_(int width, int height, boolean clearError) {
        // Asserts the render thread here, while Minecraft's resize queues the work as a render
        // call when called from another thread.
        RenderSystem.assertOnRenderThreadOrInit();
        GlStateManager._enableDepthTest();
        if (f_83920_ >= 0) m_83930_();
        m_83950_(width, height, clearError);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** destroyBuffers */
    public void m_83930_() {
        RenderSystem.assertOnRenderThreadOrInit();
        m_83963_();
        if (f_83924_ > -1) {
            TextureUtil.releaseTextureId(f_83924_);
            f_83924_ = -1;
        }
        if (f_83923_ > -1) {
            TextureUtil.releaseTextureId(f_83923_);
            f_83923_ = -1;
        }
        if (f_83920_ > -1) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GlStateManager._glDeleteFramebuffers(f_83920_);
            f_83920_ = -1;
        }
    }

    /** createBuffers */
    public void m_83950_(int width, int height, boolean clearError) {
        RenderSystem.assertOnRenderThreadOrInit();
        // No size check here, unlike Minecraft, which throws when the width or height is not
        // positive or exceeds the maximum texture size.
        f_83917_ = width;
        f_83918_ = height;
        f_83915_ = width;
        f_83916_ = height;
        f_83920_ = GlStateManager.glGenFramebuffers();
        f_83923_ = TextureUtil.generateTextureId();
        if (f_83919_) {
            f_83924_ = TextureUtil.generateTextureId();
            GlStateManager._bindTexture(f_83924_);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, 0);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, null);
        }
        m_83936_(GL11.GL_NEAREST);
        GlStateManager._bindTexture(f_83923_);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, null);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, f_83923_, 0);
        if (f_83919_) {
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, f_83924_, 0);
        }
        m_83949_();
        m_83954_(clearError);
        m_83963_();
    }

    /** setFilterMode of the colour texture */
    public void m_83936_(int filter) {
        RenderSystem.assertOnRenderThreadOrInit();
        f_83922_ = filter;
        GlStateManager._bindTexture(f_83923_);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GlStateManager._bindTexture(0);
    }

    /** checkStatus: throws when the framebuffer is incomplete. */
    public void m_83949_() {
        int status = GlStateManager.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        // The message gives only the raw status number, whereas Minecraft throws a message naming
        // each incomplete-attachment status.
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new RuntimeException("glCheckFramebufferStatus returned " + status);
    }

    /** setClearColor */
    public void m_83931_(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    /** clear colour (and depth) */
    public void m_83954_(boolean clearError) {
        m_83947_(true);
        GlStateManager._clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        int mask = GL11.GL_COLOR_BUFFER_BIT;
        if (f_83919_) {
            GL11.glClearDepth(1.0);
            mask |= GL11.GL_DEPTH_BUFFER_BIT;
        }
        // The clearError argument is ignored here; Minecraft passes it to the clear call, which
        // then reads the GL error.
        GlStateManager._clear(mask);
        m_83970_();
    }

    /** copyDepthFrom: blits the other target's depth into this one. */
    public void m_83945_(RenderTarget other) {
        RenderSystem.assertOnRenderThreadOrInit();
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, other.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, other.f_83915_, other.f_83916_, 0, 0, f_83915_, f_83916_,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** bindWrite, optionally setting the viewport to the target */
    public void m_83947_(boolean setViewport) {
        // Binds at once on any thread; Minecraft queues this as a render call when it is called
        // off the render thread.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        if (setViewport) GlStateManager._viewport(0, 0, f_83917_, f_83918_);
    }

    /** unbindWrite */
    public void m_83970_() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** unbindRead */
    public void m_83963_() {
        GlStateManager._bindTexture(0);
    }

    /** getColorTextureId */
    public int m_83975_() {
        return f_83923_;
    }

    /** getDepthTextureId */
    public int m_83980_() {
        return f_83924_;
    }
}
