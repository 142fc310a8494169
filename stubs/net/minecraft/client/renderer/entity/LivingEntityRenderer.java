// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T, U> {
}
