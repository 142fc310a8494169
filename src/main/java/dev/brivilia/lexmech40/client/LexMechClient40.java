/*
 * Registers the mech and missile layer definitions and entity renderers on the mod event bus, and
 * installs LexMechFx40 during client setup. The mech layer registered here is the mesh that
 * LexMechRenderer40 loads through LexMechModel40.LAYER.
 */
package dev.brivilia.lexmech40.client;

import dev.brivilia.lexmech40.LexMechRegistry40;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * With value = Dist.CLIENT, Forge subscribes these handlers only on the client, where the renderer
 * classes exist.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LexMechClient40 {
    private LexMechClient40() {}

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(LexMechModel40.LAYER, LexMechModel40::layer);
        e.registerLayerDefinition(LexMissileRenderer40.LAYER, LexMissileRenderer40::layer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(LexMechRegistry40.MECH, LexMechRenderer40::new);
        e.registerEntityRenderer(LexMechRegistry40.MISSILE, LexMissileRenderer40::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        LexMechFx40.install();
    }
}
