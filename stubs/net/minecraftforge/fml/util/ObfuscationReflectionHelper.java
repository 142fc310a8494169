// Stand-in for Forge's net.minecraftforge.fml.util.ObfuscationReflectionHelper, written for this mod from its callers; not the real class.
package net.minecraftforge.fml.util;

public class ObfuscationReflectionHelper {
}
