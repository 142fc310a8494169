// Stand-in for Minecraft's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** The texture drawn where one is missing: black and magenta squares. */
public final class MissingTextureAtlasSprite {
    private static DynamicTexture texture;

    private MissingTextureAtlasSprite() {
    }

    /** getTexture */
    public static DynamicTexture m_118080_() {
        if (texture == null) {
            NativeImage image = new NativeImage(16, 16, false);
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++) image.m_84988_(x, y, (x < 8) != (y < 8) ? 0xFFF800F8 : 0xFF000000);
            texture = new DynamicTexture(image);
        }
        return texture;
    }
}
