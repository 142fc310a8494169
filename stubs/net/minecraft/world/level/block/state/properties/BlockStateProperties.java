// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
