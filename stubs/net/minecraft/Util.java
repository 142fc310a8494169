// Stand-in for Minecraft's net.minecraft.Util, written for this mod from its callers; not the real class.
package net.minecraft;

public class Util {
}
