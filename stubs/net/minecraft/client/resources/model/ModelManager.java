// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager, written for this mod from its callers; not the real class.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** The baked models. The stand-in bakes no model art, so every lookup gives the missing model. */
public class ModelManager {
    private final BakedModel missing = new BakedModel() {
        @Override
        public String toString() {
            return "missing model";
        }
    };

    /** getModel (Forge): a model by id. */
    public BakedModel getModel(ResourceLocation id) {
        return missing;
    }

    /** getMissingModel */
    public BakedModel m_119409_() {
        return missing;
    }
}
