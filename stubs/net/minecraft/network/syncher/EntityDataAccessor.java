// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor, written for this mod from its callers; not the real class.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
