// Stand-in for Minecraft's net.minecraft.world.item.context.UseOnContext, written for this mod from its callers; not the real class.
package net.minecraft.world.item.context;

public class UseOnContext {
}
