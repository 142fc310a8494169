// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.PartDefinition, written for this mod from its callers; not the real class.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** One part of a mesh: its cubes, pose and named children. */
public class PartDefinition {
    private final List<CubeListBuilder.CubeDefinition> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeListBuilder.CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** addOrReplaceChild */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(new ArrayList<>(cubes.cubes), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }

    /** bake with the texture size */
    public ModelPart m_171583_(int texWidth, int texHeight) {
        List<ModelPart.Cube> baked = new ArrayList<>();
        for (CubeListBuilder.CubeDefinition c : cubes) {
            baked.add(new ModelPart.Cube(c.u(), c.v(), c.x(), c.y(), c.z(), c.w(), c.h(), c.d(),
                    c.grow().growX, c.grow().growY, c.grow().growZ, texWidth, texHeight));
        }
        // The baked children go through a HashMap first, so their order follows hashing rather
        // than the order they were added; the game's own bake keeps the order of definition.
        Map<String, ModelPart> kids = new HashMap<>();
        children.forEach((name, def) -> kids.put(name, def.m_171583_(texWidth, texHeight)));
        ModelPart part = new ModelPart(baked, new LinkedHashMap<>(kids));
        part.m_233560_(pose);
        part.m_171322_(pose);
        return part;
    }
}
