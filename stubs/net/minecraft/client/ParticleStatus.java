// Stand-in for Minecraft's net.minecraft.client.ParticleStatus, written for this mod from its callers; not the real class.
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
