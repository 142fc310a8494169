// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig, written for this mod from its callers; not the real class.
package net.minecraftforge.fml.config;

public class ModConfig {
    public static class Type {
    }
}
