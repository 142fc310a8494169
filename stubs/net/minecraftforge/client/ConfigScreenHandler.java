// Stand-in for Forge's net.minecraftforge.client.ConfigScreenHandler, written for this mod from its callers; not the real class.
package net.minecraftforge.client;

public class ConfigScreenHandler {
    public static class ConfigScreenFactory {
    }
}
