// Stand-in for Forge's net.minecraftforge.entity.PartEntity, written for this mod from its callers; not the real class.
package net.minecraftforge.entity;

public class PartEntity<T> {
}
