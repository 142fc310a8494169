// Stand-in for Minecraft's net.minecraft.world.entity.monster.Slime, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

/** A slime of size 1, 2 or 4; its box scales with the size. */
public class Slime extends Mob implements Enemy {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        setSize(1 << f_19796_.m_188503_(3));
    }

    public int m_33632_() { return size; }

    public void setSize(int size) {
        this.size = Math.max(1, size);
        m_6210_();
        m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(size * size);
        m_21153_(m_21233_());
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20395_(0.51F * size, 0.51F * size);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Size", size - 1);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setSize(tag.m_128451_("Size") + 1);
    }
}
