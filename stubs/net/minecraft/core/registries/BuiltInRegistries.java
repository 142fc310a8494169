// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries, written for this mod from its callers; not the real class.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
