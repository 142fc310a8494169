// Stand-in for Minecraft's net.minecraft.resources.ResourceKey, written for this mod from its callers; not the real class.
package net.minecraft.resources;

public class ResourceKey<T> {
}
