// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource, written for this mod from its callers; not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A damage type (from the damage-type registry) with the entity that dealt it and the one behind it. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity direct;
    private final Entity causing;
    private final Vec3 position;

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing, Vec3 position) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
        this.position = position;
    }

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) {
        this(type, direct, causing, null);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    /** The entity that dealt the damage directly (the arrow, the punching player). */
    public Entity m_7640_() { return direct; }

    /** The entity responsible (the shooter). */
    public Entity m_7639_() { return causing; }

    public Vec3 m_7270_() {
        if (position != null) return position;
        return direct != null ? direct.m_20182_() : null;
    }

    public Holder<DamageType> m_269150_() { return type; }
    public String m_19385_() { return type.m_203334_().msgId(); }
    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); }
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203565_(key); }

    /**
     * "death.attack.<msgId>" with the victim's name and the source's entity, if it has one; a source
     * with no entity names the victim's last attacker, if any, by "death.attack.<msgId>.player".
     */
    public Component deathMessage(LivingEntity victim) {
        String key = "death.attack." + m_19385_();
        Entity by = causing != null ? causing : direct;
        if (by != null) return Component.m_237110_(key, victim.displayName(), by.displayName());
        LivingEntity killer = victim.m_21188_();
        if (killer == null) return Component.m_237110_(key, victim.displayName());
        return Component.m_237110_(key + ".player", victim.displayName(), killer.displayName());
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}
