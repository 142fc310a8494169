// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDeformation, written for this mod from its callers; not the real class.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
