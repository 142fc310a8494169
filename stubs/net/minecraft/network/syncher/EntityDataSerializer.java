// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer, written for this mod from its callers; not the real class.
package net.minecraft.network.syncher;

/** The kind of a synced value (the stand-in's sync is in-process and its values are immutable, so none is encoded or copied). */
public interface EntityDataSerializer<T> {
}
