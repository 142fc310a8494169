// Stand-in for Minecraft's net.minecraft.world.entity.TraceableEntity, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

/** An entity that has an owner (a projectile's shooter). */
public interface TraceableEntity {
    Entity m_19749_();
}
