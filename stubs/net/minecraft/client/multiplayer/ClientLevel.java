// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, written for this mod from its callers; not the real class.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
