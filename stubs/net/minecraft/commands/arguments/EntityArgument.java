// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument, written for this mod from its callers; not the real class.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
