// Stand-in for Minecraft's net.minecraft.client.AttackIndicatorStatus, written for this mod from its callers; not the real class.
package net.minecraft.client;

public enum AttackIndicatorStatus {
    OFF, CROSSHAIR, HOTBAR
}
