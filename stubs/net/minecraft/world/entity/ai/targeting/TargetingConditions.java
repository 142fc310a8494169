// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
