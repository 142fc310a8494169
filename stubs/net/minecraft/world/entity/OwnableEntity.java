// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

/** A tameable animal's owner. */
public interface OwnableEntity {
    LivingEntity m_269323_();
}
