// Stand-in for Minecraft's net.minecraft.client.CameraType, written for this mod from its callers; not the real class.
package net.minecraft.client;

public class CameraType {
}
