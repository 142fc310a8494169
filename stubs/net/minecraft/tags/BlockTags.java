// Stand-in for Minecraft's net.minecraft.tags.BlockTags, written for this mod from its callers; not the real class.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** leaves */
    public static final TagKey<Block> f_13035_ = create("leaves");
    /** fences */
    public static final TagKey<Block> f_13039_ = create("fences");
    /** walls */
    public static final TagKey<Block> f_13103_ = create("walls");
    /** flowers */
    public static final TagKey<Block> f_13041_ = create("flowers");
    /** saplings */
    public static final TagKey<Block> f_13104_ = create("saplings");
    /** crops */
    public static final TagKey<Block> f_13073_ = create("crops");
    /** wither_immune */
    public static final TagKey<Block> f_13070_ = create("wither_immune");
    /** dirt */
    public static final TagKey<Block> f_144274_ = create("dirt");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name));
    }
}
