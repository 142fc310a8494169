// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture made from an image in memory; {@code m_117985_} sends the image's pixels again. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) {
        this.pixels = image;
        if (RenderSystem.isOnRenderThreadOrInit()) {
            TextureUtil.prepareImage(m_117963_(), 0, image.m_84982_(), image.m_85084_());
            m_117985_();
        } else {
            RenderSystem.recordRenderCall(() -> {
                TextureUtil.prepareImage(m_117963_(), 0, image.m_84982_(), image.m_85084_());
                m_117985_();
            });
        }
    }

    @Override
    public void m_6704_(ResourceManager manager) {
    }

    /** upload the image */
    public void m_117985_() {
        if (pixels == null) return;
        m_117966_();
        pixels.m_85013_(0, 0, 0, 0, 0, pixels.m_84982_(), pixels.m_85084_(), false, false, false, false);
    }

    /** getPixels */
    public NativeImage m_117991_() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        m_117964_();
    }
}
