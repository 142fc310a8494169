// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance, written for this mod from its callers; not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** A sound to play: which one, where, how loud. */
public interface SoundInstance {
    /** createUnseededRandom */
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }

    /** The sound event's id. */
    ResourceLocation location();

    double x();

    double y();

    double z();

    float volume();

    float pitch();

    boolean looping();

    /** canPlaySound */
    default boolean m_7784_() {
        return true;
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
