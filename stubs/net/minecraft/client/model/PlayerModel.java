// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel, written for this mod from its callers; not the real class.
package net.minecraft.client.model;

public class PlayerModel<T> {
}
