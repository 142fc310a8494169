// Stand-in for Minecraft's net.minecraft.world.level.block.Block, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** A block kind: what its states are made of (strength, collision, fluid, sounds, properties). */
public class Block implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS_BY_STATE = new LinkedHashMap<>();

    final Properties properties;
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
    }

    /** Declares a state property with its default value (call from the constructor). */
    protected <T extends Comparable<T>> void addProperty(Property<T> property, T value) {
        defaults.put(property, value);
        defaultState = null;
    }

    public Properties properties() {
        return properties;
    }

    public BlockState m_49966_() {
        if (defaultState == null) defaultState = new BlockState(this, new LinkedHashMap<>(defaults));
        return defaultState;
    }

    /** The numeric id of a state (0 for air). */
    public static synchronized int m_49956_(BlockState state) {
        if (state == null) return 0;
        if (STATE_IDS.isEmpty() && state.m_60734_() != Blocks.f_50016_) m_49956_(Blocks.f_50016_.m_49966_());
        Integer id = IDS_BY_STATE.get(state);
        if (id == null) {
            id = STATE_IDS.size();
            STATE_IDS.add(state);
            IDS_BY_STATE.put(state, id);
        }
        return id;
    }

    /** The state with a numeric id; air for an unknown id. */
    public static synchronized BlockState m_49803_(int id) {
        if (STATE_IDS.isEmpty()) m_49956_(Blocks.f_50016_.m_49966_());
        return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_();
    }

    public ResourceLocation id() {
        return BuiltInRegistries.BLOCK.m_7981_(this);
    }

    public SoundType soundType(BlockState state) {
        return properties.soundType;
    }

    /** The item form of the block: the item registered under the same id, or air. */
    @Override
    public Item m_5456_() {
        ResourceLocation id = id();
        Item item = id == null ? null : BuiltInRegistries.ITEM.m_7745_(id);
        return item == null ? Items.AIR : item;
    }

    /** Whether the state may stay at the position (plants and fire need ground below). */
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (properties.needsGround) {
            BlockState below = level.m_8055_(pos.m_7495_());
            return below.m_60783_(level, pos.m_7495_(), Direction.UP);
        }
        return true;
    }

    /** Forge's hook when fire or a fire-charge reaches the block; plain blocks do nothing. */
    public void onCaughtFire(BlockState state, Level level, BlockPos pos, Direction face, LivingEntity igniter) {
    }

    @Override
    public String toString() {
        return "Block{" + id() + "}";
    }

    /** What a block kind is made of. */
    public static class Properties {
        public float destroyTime;
        public float resistance;
        public boolean air;
        public boolean collision = true;
        public boolean noOcclusion;
        public boolean needsGround;
        public boolean blockEntity;
        public int lightEmission;
        public int mapColor;
        public Fluid fluid = Fluids.f_76191_;
        public SoundType soundType = SoundType.f_56742_;

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            this.resistance = Math.max(0.0F, destroyTime);
            return this;
        }

        public Properties resistance(float resistance) {
            this.resistance = resistance;
            return this;
        }

        public Properties noCollision() {
            this.collision = false;
            return this;
        }

        public Properties noOcclusion() {
            this.noOcclusion = true;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties air() {
            this.air = true;
            this.collision = false;
            return this;
        }

        public Properties needsGround() {
            this.needsGround = true;
            return this;
        }

        public Properties blockEntity() {
            this.blockEntity = true;
            return this;
        }

        public Properties light(int level) {
            this.lightEmission = level;
            return this;
        }

        public Properties color(int rgb) {
            this.mapColor = rgb;
            return this;
        }

        public Properties fluid(Fluid fluid) {
            this.fluid = fluid;
            this.collision = false;
            return this;
        }
    }
}
