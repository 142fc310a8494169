// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance, written for this mod from its callers; not the real class.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
