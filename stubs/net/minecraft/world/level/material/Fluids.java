// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids, written for this mod from its callers; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Fluids {
    public static final Fluid f_76191_ = register("empty");
    public static final Fluid f_76193_ = register("water");
    public static final Fluid f_76195_ = register("lava");

    private static Fluid register(String name) {
        return Registry.m_122965_(BuiltInRegistries.FLUID, new ResourceLocation("minecraft", name), new Fluid());
    }
}
