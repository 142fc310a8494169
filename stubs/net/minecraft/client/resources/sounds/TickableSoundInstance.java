// Stand-in for Minecraft's net.minecraft.client.resources.sounds.TickableSoundInstance, written for this mod from its callers; not the real class.
package net.minecraft.client.resources.sounds;

/** A sound that the sound manager ticks every client tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    /** isStopped */
    boolean m_7801_();

    /** tick */
    void m_7788_();
}
