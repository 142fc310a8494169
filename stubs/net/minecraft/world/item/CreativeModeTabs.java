// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla tabs the mod names, registered in the creative tab registry when this class loads. */
public class CreativeModeTabs {
    /** combat */
    public static final ResourceKey<CreativeModeTab> f_256797_ = register("combat");

    private static ResourceKey<CreativeModeTab> register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        Registry.m_122965_(BuiltInRegistries.CREATIVE_MODE_TAB, id, CreativeModeTab.builder()
                .m_257941_(Component.m_237115_("itemGroup." + name)).m_257652_());
        return ResourceKey.m_135785_(Registries.f_279569_, id);
    }

    /** Loads this class, so the vanilla tabs are in the registry. */
    public static void bootstrap() {
    }
}
