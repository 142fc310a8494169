// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** The dragon: a flying boss with a phase; it counts its death animation instead of dying at once. */
public class EnderDragon extends Mob implements Enemy {
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager();
    public int f_31084_;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        m_20242_(true);
        f_19794_ = true;
    }

    public EnderDragonPhaseManager m_31157_() { return phaseManager; }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (f_20890_) phaseManager.m_31416_(EnderDragonPhase.f_31386_);
    }

    @Override
    protected void m_6153_() {
        f_31084_++;
        if (f_31084_ >= 200 && !m_9236_().f_46443_) m_142687_(RemovalReason.KILLED);
    }
}
