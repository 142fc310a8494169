// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ShulkerBullet, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.projectile;

public class ShulkerBullet {
}
