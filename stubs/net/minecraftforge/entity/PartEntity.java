// Stand-in for Forge's net.minecraftforge.entity.PartEntity, written for this mod from its callers; not the real class.
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

/** One part of a multipart entity (the ender dragon's head, body...): an entity of its own tied to its parent. */
public abstract class PartEntity<T extends Entity> extends Entity {
    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
    }
}
