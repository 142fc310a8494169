// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    /** lit */
    public static final BooleanProperty f_61443_ = BooleanProperty.create("lit");
    /** waterlogged */
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
}
