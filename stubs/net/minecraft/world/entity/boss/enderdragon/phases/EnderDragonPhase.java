// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhase<T> {
}
