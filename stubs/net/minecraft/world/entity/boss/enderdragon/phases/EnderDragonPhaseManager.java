// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.boss.enderdragon.phases;

/** Holds the dragon's current phase. */
public class EnderDragonPhaseManager {
    private DragonPhaseInstance current = () -> EnderDragonPhase.f_31377_;

    public DragonPhaseInstance m_31415_() { return current; }

    public void m_31416_(EnderDragonPhase<?> phase) {
        this.current = () -> phase;
    }
}
