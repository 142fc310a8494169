// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, written for this mod from its callers; not the real class.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
