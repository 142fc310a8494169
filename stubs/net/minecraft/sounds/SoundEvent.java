// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent, written for this mod from its callers; not the real class.
package net.minecraft.sounds;

public class SoundEvent {
}
