// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.Sensing, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Line-of-sight answers of a mob, remembered for one tick. */
public class Sensing {
    private final Mob mob;
    private final Map<Entity, Boolean> seen = new HashMap<>();

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public void tick() {
        seen.clear();
    }

    public boolean m_148306_(Entity other) {
        return seen.computeIfAbsent(other, mob::m_142582_);
    }
}
