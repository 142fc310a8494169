// Stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents, written for this mod from its callers; not the real class.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
