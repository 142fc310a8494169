// Stand-in for Minecraft's net.minecraft.world.entity.EntityType, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagData;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A kind of entity: factory, size. The vanilla kinds the mod names are registered here
 * (ids "minecraft:<name>"), so they can be spawned.
 */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final String name;

    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = vanilla("player", null,
            0.6F, 1.8F, net.minecraft.world.entity.player.Player.createAttributes());
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> f_20529_ = vanilla("armor_stand",
            net.minecraft.world.entity.decoration.ArmorStand::new, 0.5F, 1.975F, LivingEntity.createLivingAttributes());

    static {
        VanillaTypes.registerAll();
    }

    public EntityType(EntityFactory<T> factory, EntityDimensions dimensions, boolean fireImmune, String name) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.name = name;
    }

    static <T extends Entity> EntityType<T> vanilla(String path, EntityFactory<T> factory,
            float width, float height, AttributeSupplier.Builder attributes) {
        EntityType<T> type = new EntityType<>(factory, EntityDimensions.m_20395_(width, height),
                path.equals("blaze") || path.equals("magma_cube") || path.equals("ender_dragon") || path.equals("wither")
                        || path.equals("strider") || path.equals("zoglin") || path.equals("zombified_piglin"),
                "minecraft:" + path);
        Registry.m_122965_(BuiltInRegistries.ENTITY_TYPE, new ResourceLocation("minecraft", path), type);
        if (attributes != null) DefaultAttributes.putVanilla(type, attributes.m_22265_());
        return type;
    }

    /** A new entity of this type in the level, or null when the type cannot be created. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public static ResourceLocation m_20613_(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.m_7981_(type);
        // An unregistered type falls back to its own name here; the game's entity type registry is
        // defaulted and gives the pig's id instead.
        return id != null ? id : new ResourceLocation(type.name);
    }

    /** The id's path, e.g. "zombie". */
    public String m_147048_() {
        return m_20613_(this).m_135815_();
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return TagData.contains(tag, m_20613_(this));
    }

    public AABB m_20585_(double x, double y, double z) {
        float hw = dimensions.f_20377_ / 2.0F;
        return new AABB(x - hw, y, z - hw, x + hw, y + dimensions.f_20378_, z + hw);
    }

    public EntityDimensions dimensions() { return dimensions; }
    public boolean fireImmune() { return fireImmune; }

    /** "entity.<namespace>.<path>". */
    public String descriptionId() {
        ResourceLocation id = m_20613_(this);
        return "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    @Override
    public String toString() {
        return name;
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            // The mob category is ignored here, while the game's builder keeps it for the type.
            return new Builder<>(factory);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        /** Tracking range and update interval only matter to a networked server. */
        public Builder<T> m_20702_(int range) { return this; }
        /**
         * Like the setter above, these drop their value, where the game's builder stores tracking
         * range, update interval and velocity updates in the type.
         */
        public Builder<T> m_20717_(int interval) { return this; }
        public Builder<T> setTrackingRange(int range) { return this; }
        public Builder<T> setUpdateInterval(int interval) { return this; }
        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) { return this; }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, dimensions, fireImmune, id);
        }
    }
}
