// Stand-in for Forge's net.minecraftforge.common.ForgeMod, written for this mod from its callers; not the real class.
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.RegistryObject;

/**
 * Forge's own attributes, registered in the attribute registry. Every living entity has them
 * (world-entity's attribute maps include them); swim speed scales swimming, entity gravity is the
 * downward acceleration per tick, step height addition adds to the step height.
 */
public class ForgeMod {
    public static final RegistryObject<Attribute> SWIM_SPEED = attribute("swim_speed",
            new RangedAttribute("forge.swim_speed", 1.0, 0.0, 1024.0));
    public static final RegistryObject<Attribute> ENTITY_GRAVITY = attribute("entity_gravity",
            new RangedAttribute("forge.entity_gravity", 0.08, -8.0, 8.0));
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = attribute("step_height_addition",
            new RangedAttribute("forge.step_height", 0.0, -512.0, 512.0));

    private static RegistryObject<Attribute> attribute(String name, Attribute attribute) {
        ResourceLocation id = new ResourceLocation("forge", name);
        Registry.m_122965_(BuiltInRegistries.ATTRIBUTE, id, attribute);
        return RegistryObject.of(id, attribute);
    }
}
