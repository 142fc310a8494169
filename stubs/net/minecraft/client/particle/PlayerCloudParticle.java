// Stand-in for Minecraft's net.minecraft.client.particle.PlayerCloudParticle, written for this mod from its callers; not the real class.
package net.minecraft.client.particle;

public class PlayerCloudParticle {
}
