// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.boss.enderdragon.phases;

/** The dragon's current behaviour. */
public interface DragonPhaseInstance {
    EnderDragonPhase<? extends DragonPhaseInstance> m_7309_();
}
