// Stand-in for Forge's net.minecraftforge.registries.RegistryObject, written for this mod from its callers; not the real class.
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
