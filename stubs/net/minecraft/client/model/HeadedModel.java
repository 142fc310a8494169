// Stand-in for Minecraft's net.minecraft.client.model.HeadedModel, written for this mod from its callers; not the real class.
package net.minecraft.client.model;

public class HeadedModel {
}
