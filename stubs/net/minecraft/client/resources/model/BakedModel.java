// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel, written for this mod from its callers; not the real class.
package net.minecraft.client.resources.model;

/** A model ready to draw. */
public interface BakedModel {
}
