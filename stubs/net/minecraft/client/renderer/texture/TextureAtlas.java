// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * A sprite atlas. The stand-in has no block art: the atlas is the missing-texture pattern and every
 * sprite asked for covers it whole.
 */
public class TextureAtlas extends AbstractTexture {
    /** The block atlas. */
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    @Override
    public void m_6704_(ResourceManager manager) {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) image.m_84988_(x, y, (x < 8) != (y < 8) ? 0xFFF800F8 : 0xFF000000);
        TextureUtil.prepareImage(m_117963_(), 0, 16, 16);
        image.m_85013_(0, 0, 0, 0, 0, 16, 16, false, false, false, true);
    }

    /** getSprite */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return new TextureAtlasSprite(0.0f, 1.0f, 0.0f, 1.0f);
    }
}
