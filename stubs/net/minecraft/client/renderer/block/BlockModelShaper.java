// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelShaper, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.block;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Block states to their models' sprites (the stand-in has no block art: a sprite named after the block). */
public class BlockModelShaper {
    /** getParticleIcon */
    public TextureAtlasSprite m_110882_(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.m_7981_(state.m_60734_());
        ResourceLocation sprite = new ResourceLocation(id.m_135827_(), "block/" + id.m_135815_());
        return Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_).apply(sprite);
    }
}
