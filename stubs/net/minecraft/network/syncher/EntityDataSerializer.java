// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer, written for this mod from its callers; not the real class.
package net.minecraft.network.syncher;

/** How a synced value is copied (the stand-in's sync is in-process, so only copying matters). */
public interface EntityDataSerializer<T> {
    default T m_7020_(T value) {
        return value;
    }
}
