// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WrappedGoal, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
}
