// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries, written for this mod from its callers; not the real class.
package net.minecraftforge.registries;

public class ForgeRegistries {
}
