// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/** What spawn code may use of a server level. */
public interface ServerLevelAccessor extends LevelReader {
    boolean m_7967_(Entity entity);

    /** Adds the entity and, after it, each of its passengers. */
    default void m_47205_(Entity entity) {
        m_7967_(entity);
        for (Entity passenger : entity.passengers()) m_47205_(passenger);
    }
}
