// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths, written for this mod from its callers; not the real class.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
