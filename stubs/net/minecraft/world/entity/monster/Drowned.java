// Stand-in for Minecraft's net.minecraft.world.entity.monster.Drowned, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A water zombie. */
public class Drowned extends Zombie {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }

    /** Whether the target is one the drowned may chase: one in water, or any while the drowned is on land. */
    public boolean m_32395_(LivingEntity target) {
        return target != null && (target.m_20069_() || !m_20069_());
    }
}
