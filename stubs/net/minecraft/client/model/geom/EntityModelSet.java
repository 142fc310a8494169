// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet, written for this mod from its callers; not the real class.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The layer definitions by location (the game's and those mods register); each bake is a fresh part tree. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions = new HashMap<>();

    public EntityModelSet() {
        LayerDefinition wide = LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64);
        LayerDefinition slim = LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, true), 64, 64);
        definitions.put(ModelLayers.f_171162_, () -> wide);
        definitions.put(ModelLayers.f_171166_, () -> slim);
    }

    /** Stand-in only: the definitions by location (EntityRenderersEvent.RegisterLayerDefinitions fills it). */
    public Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions() {
        return definitions;
    }

    /** bakeLayer */
    public ModelPart m_171103_(ModelLayerLocation location) {
        Supplier<LayerDefinition> definition = definitions.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.get().m_171564_();
    }
}
