// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
