// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket, written for this mod from its callers; not the real class.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerCommandPacket {
    public static class Action {
    }
}
