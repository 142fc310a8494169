// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags, written for this mod from its callers; not the real class.
package net.minecraft.tags;

public class DamageTypeTags {
}
