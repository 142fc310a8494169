// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A ball of experience: falls, then is removed after 5 minutes. */
public class ExperienceOrb extends Entity {
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.03, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98));
        if (!m_9236_().f_46443_ && ++age >= 6000) m_146870_();
    }

    @Override
    public boolean isAttackable() { return false; }
}
