// Stand-in for Minecraft's net.minecraft.client.model.HeadedModel, written for this mod from its callers; not the real class.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A model with a head part. */
public interface HeadedModel {
    /** getHead */
    ModelPart m_5585_();
}
