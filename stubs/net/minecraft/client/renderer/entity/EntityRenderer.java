// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T> {
}
