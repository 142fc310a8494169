// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
