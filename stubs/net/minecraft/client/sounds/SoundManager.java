// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager, written for this mod from its callers; not the real class.
package net.minecraft.client.sounds;

public class SoundManager {
}
