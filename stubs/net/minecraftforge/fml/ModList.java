// Stand-in for Forge's net.minecraftforge.fml.ModList, written for this mod from its callers; not the real class.
package net.minecraftforge.fml;

public class ModList {
}
