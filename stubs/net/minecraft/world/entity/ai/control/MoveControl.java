// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
