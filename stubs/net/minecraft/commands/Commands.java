// Stand-in for Minecraft's net.minecraft.commands.Commands, written for this mod from its callers; not the real class.
package net.minecraft.commands;

public class Commands {
}
