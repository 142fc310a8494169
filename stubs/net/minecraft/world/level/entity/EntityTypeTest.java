// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest, written for this mod from its callers; not the real class.
package net.minecraft.world.level.entity;

public class EntityTypeTest {
}
