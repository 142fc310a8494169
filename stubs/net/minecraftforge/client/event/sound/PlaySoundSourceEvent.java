// Stand-in for Forge's net.minecraftforge.client.event.sound.PlaySoundSourceEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event.sound;

public class PlaySoundSourceEvent {
}
