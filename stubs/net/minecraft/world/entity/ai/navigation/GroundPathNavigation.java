// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.GroundPathNavigation, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation {
}
