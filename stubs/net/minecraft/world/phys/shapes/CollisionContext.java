// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext, written for this mod from its callers; not the real class.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** The collision context of an entity (or an empty one for null). */
    static CollisionContext m_82750_(Entity entity) {
        return new CollisionContext() {
        };
    }
}
