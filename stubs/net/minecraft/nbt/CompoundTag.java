// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

public class CompoundTag {
}
