// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayers, written for this mod from its callers; not the real class.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
