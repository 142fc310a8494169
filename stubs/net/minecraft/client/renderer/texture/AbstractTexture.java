// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import java.io.IOException;
import java.util.concurrent.Executor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.lwjgl.opengl.GL11;

/** A GL texture: its id (made on first use), filter, and how it loads. */
public abstract class AbstractTexture implements AutoCloseable {
    /** The GL id, -1 before one is made. */
    protected int f_117950_ = -1;
    protected boolean f_117951_;
    protected boolean f_117952_;

    /** setFilter: smooth and/or mipmapped sampling of the bound texture. */
    public void m_117960_(boolean blur, boolean mipmap) {
        f_117951_ = blur;
        f_117952_ = mipmap;
        int min = blur ? (mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR) : (mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        m_117966_();
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, min);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
    }

    /** getId: the GL id, made on first call. */
    public int m_117963_() {
        if (f_117950_ == -1) f_117950_ = TextureUtil.generateTextureId();
        return f_117950_;
    }

    /** releaseId: deletes the GL texture. */
    public void m_117964_() {
        if (f_117950_ != -1) {
            TextureUtil.releaseTextureId(f_117950_);
            f_117950_ = -1;
        }
    }

    /** bind */
    public void m_117966_() {
        GlStateManager._bindTexture(m_117963_());
    }

    /** load from the resources (the texture manager calls it once when registered). */
    public abstract void m_6704_(ResourceManager manager) throws IOException;

    /** reset on a resource reload: registers (and so loads) itself again. */
    public void m_6479_(TextureManager manager, ResourceManager resources, ResourceLocation location, Executor executor) {
        manager.m_118495_(location, this);
    }

    @Override
    public void close() {
    }
}
