// Stand-in for Minecraft's net.minecraft.sounds.SoundSource, written for this mod from its callers; not the real class.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, VOICE
}
