// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagData;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with values for its properties; equal when block and values are equal. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return TagData.contains(tag, block.id());
    }

    public boolean m_60795_() {
        return block.properties().air;
    }

    public FluidState m_60819_() {
        if (Boolean.TRUE.equals(values.get(BlockStateProperties.WATERLOGGED))) {
            return net.minecraft.world.level.material.Fluids.f_76193_.m_76145_();
        }
        return block.properties().fluid.m_76145_();
    }

    public boolean m_155947_() {
        return block.properties().blockEntity;
    }

    /** Destroy time; negative for unbreakable blocks. */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    public SoundType m_60827_() {
        return block.soundType(this);
    }

    public RenderShape m_60799_() {
        // Every non-air, non-fluid block gives MODEL here; in Minecraft the block chooses, and
        // some blocks, such as chests, give ENTITYBLOCK_ANIMATED.
        return m_60795_() || !block.properties().fluid.m_76145_().m_76178_() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return new MapColor(block.properties().mapColor);
    }

    /** The outline (selection) shape: the full cube for every solid or plant-like block, nothing for air and fluids. */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        // Minecraft asks the block for its own shape, so a slab, for example, gives a half cube
        // rather than the full one returned here.
        return m_60795_() || !block.properties().fluid.m_76145_().m_76178_() ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.properties().collision ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        // The collision context is ignored here; in Minecraft some blocks give a different shape
        // depending on the entity.
        return m_60812_(level, pos);
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return block.properties().collision;
    }

    /** A full opaque cube. */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return block.properties().collision && !block.properties().noOcclusion;
    }

    /** Whether the block fills the view (a camera inside it sees nothing). */
    public boolean m_60828_(BlockGetter level, BlockPos pos) {
        return m_60838_(level, pos);
    }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // The face argument is ignored, so any colliding block counts as sturdy on all sides;
        // Minecraft checks the block's shape on that face.
        return block.properties().collision;
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        // Each call builds a fresh BlockState, even when the value is unchanged, so states here
        // can be equal without being the same object and must be compared with equals; Minecraft
        // instead returns a shared state from a prebuilt table, where == works.
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    /** Called after the state was placed; blocks here have nothing to set up. */
    public void m_60696_(Level level, BlockPos pos, BlockState old, boolean isMoving) {
    }

    /** Forge: fire reached this block. */
    public void onCaughtFire(Level level, BlockPos pos, Direction face, LivingEntity igniter) {
        block.onCaughtFire(this, level, pos, face, igniter);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(block) + values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(block.id()));
        if (!values.isEmpty()) {
            b.append('[');
            int i = 0;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (i++ > 0) b.append(',');
                b.append(e.getKey().name()).append('=').append(e.getValue());
            }
            b.append(']');
        }
        return b.toString();
    }
}
