// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod names, plus the ground of the stand-in world and the block kinds it tests. */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(p().air()));
    public static final Block f_50069_ = register("stone", new Block(p().strength(1.5F).resistance(6.0F).color(0x707070)));
    public static final Block BEDROCK = register("bedrock", new Block(p().strength(-1.0F).resistance(3600000.0F).color(0x707070)));
    public static final Block f_50493_ = register("dirt", new Block(p().strength(0.5F).sound(SoundType.GRAVEL).color(0x976D4D)));
    /**
     * A plain Block with no state properties, whereas vanilla grass blocks carry a snowy property;
     * the same holds for podzol and mycelium below.
     */
    public static final Block f_50440_ = register("grass_block", new Block(p().strength(0.6F).sound(SoundType.GRASS).color(0x7FB238)));
    public static final Block f_50546_ = register("coarse_dirt", new Block(p().strength(0.5F).sound(SoundType.GRAVEL).color(0x976D4D)));
    public static final Block f_50599_ = register("podzol", new Block(p().strength(0.5F).sound(SoundType.GRAVEL).color(0x815631)));
    public static final Block f_152549_ = register("rooted_dirt", new Block(p().strength(0.5F).sound(SoundType.GRAVEL).color(0x976D4D)));
    public static final Block f_50093_ = register("farmland", new Block(p().strength(0.6F).sound(SoundType.GRAVEL).color(0x976D4D)));
    public static final Block f_152481_ = register("moss_block", new Block(p().strength(0.1F).sound(SoundType.GRASS).color(0x667F33)));
    public static final Block f_50195_ = register("mycelium", new Block(p().strength(0.6F).sound(SoundType.GRASS).color(0x7F3FB2)));
    public static final Block f_49990_ = register("water", new Block(p().strength(100.0F).fluid(Fluids.f_76193_).color(0x4040FF)));
    public static final Block f_49991_ = register("lava", new Block(p().strength(100.0F).fluid(Fluids.f_76195_).light(15).color(0xFF0000)));
    public static final Block f_50083_ = register("fire", new BaseFireBlock(p().noCollision().needsGround().light(15).sound(SoundType.WOOL).color(0xFF0000)));
    /**
     * Properties here have no friction, so this ice is no more slippery than stone, unlike vanilla
     * ice, whose friction is 0.98.
     */
    public static final Block f_50126_ = register("ice", new Block(p().strength(0.5F).noOcclusion().sound(SoundType.GLASS).color(0xA0A0FF)));
    public static final Block f_50034_ = register("grass", plant(0x7FB238));
    public static final Block f_50035_ = register("fern", plant(0x7FB238));
    public static final Block f_50036_ = register("dead_bush", plant(0x8F7748));
    /**
     * A one-cell plant with no upper or lower half property, unlike vanilla tall grass and large
     * fern, which are two-block double plants.
     */
    public static final Block f_50359_ = register("tall_grass", plant(0x7FB238));
    public static final Block f_50360_ = register("large_fern", plant(0x7FB238));
    public static final Block f_152499_ = register("powder_snow", new Block(p().strength(0.25F).noCollision().sound(SoundType.POWDER_SNOW).color(0xFFFFFF)));
    public static final Block f_50033_ = register("cobweb", new Block(p().strength(4.0F).noCollision().color(0xC7C7C7)));
    public static final Block f_50616_ = register("scaffolding", new Block(p().strength(0.0F).noOcclusion().color(0xF7E9A3)));
    public static final Block f_50374_ = register("slime_block", new Block(p().strength(0.0F).noOcclusion().sound(SoundType.SLIME_BLOCK).color(0x7FB238)));
    public static final Block f_50335_ = register("hay_block", new Block(p().strength(0.5F).sound(SoundType.GRASS).color(0xE5E533)));
    public static final Block f_50719_ = register("honey_block", new Block(p().strength(0.0F).noOcclusion().sound(SoundType.HONEY_BLOCK).color(0xF9801D)));
    public static final Block f_152588_ = register("pointed_dripstone", new Block(p().strength(1.5F).noOcclusion().color(0x4C3223)));
    public static final Block f_50450_ = register("magma_block", new Block(p().strength(0.5F).light(3).color(0x700200)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(p().strength(0.2F).sound(SoundType.SNOW).color(0xFFFFFF)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(p().strength(0.2F).noOcclusion().sound(SoundType.GRASS).color(0x007C00)));
    public static final Block TNT = register("tnt", new TntBlock(p().strength(0.0F).sound(SoundType.GRASS).color(0xFF0000)));
    /**
     * Light is a fixed 15 here, whereas vanilla campfires emit light only while lit.
     */
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(p().strength(2.0F).noOcclusion().blockEntity().light(15).sound(SoundType.f_56736_).color(0x815631)));
    /**
     * Fixed light 3 with no candle-count property, whereas vanilla candles give 3 per candle and
     * only while lit.
     */
    public static final Block CANDLE = register("candle", new CandleBlock(p().strength(0.1F).noOcclusion().light(3).color(0xE4D7A4)));
    public static final Block CANDLE_CAKE = register("candle_cake", new CandleCakeBlock(p().strength(0.5F).light(3).color(0xFFFFFF)));
    public static final Block RED_BED = register("red_bed", new BedBlock(p().strength(0.2F).blockEntity().sound(SoundType.WOOL).color(0x993333)));

    private static Block.Properties p() {
        return Block.Properties.of();
    }

    private static Block plant(int color) {
        return new Block(p().noCollision().needsGround().sound(SoundType.GRASS).color(color));
    }

    private static Block register(String name, Block block) {
        return Registry.m_122965_(BuiltInRegistries.BLOCK, new ResourceLocation("minecraft", name), block);
    }
}
