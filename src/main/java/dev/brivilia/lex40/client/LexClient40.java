/*
 * Client-side mod-bus handlers that hand the game the layer definitions, entity renderers, extra
 * models, a setup call and a texture reload listener. The soldier and robber types get separate
 * renderers, but both of their layers are built by LexSoldierModel40. Layer locations come from
 * constants on the renderer classes, so the renderers and this registration refer to the same
 * keys.
 */
package dev.brivilia.lex40.client;

import dev.brivilia.lex40.LexRegistry40;
import dev.brivilia.lex40.geo.LexGuns40;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only wiring on the mod bus: renderer registrations + layer definitions + model loading. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LexClient40 {

    private LexClient40() {}

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        // Each layer pairs a renderer's location constant with a LexSoldierModel40 factory, one
        // for each entity type.
        e.registerLayerDefinition(LexSoldierRenderer40.LAYER, LexSoldierModel40::createLayer);
        e.registerLayerDefinition(Robber42Renderer.ROBBER_LAYER, LexSoldierModel40::createRobberLayer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(LexRegistry40.TYPE, LexSoldierRenderer40::new);
        e.registerEntityRenderer(LexRegistry40.ROBBER_TYPE, Robber42Renderer::new);
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional e) {
        // Loose gun part models (item/<id>_nomag and item/<id>_mag) plus the pistol and holster pieces.
        for (String id : LexGuns40.IDS) {
            // For an id such as rifle, this line and the next register brivilia:item/rifle_nomag
            // and brivilia:item/rifle_mag, giving two models per entry in LexGuns40.IDS.
            e.register(new ResourceLocation("brivilia", "item/" + id + "_nomag"));
            e.register(new ResourceLocation("brivilia", "item/" + id + "_mag"));
        }
        // The pistol and holster parts are fixed locations held as constants on
        // LexSoldierRenderer40, registered once each outside the loop.
        e.register(LexSoldierRenderer40.PISTOL_FRAME);
        e.register(LexSoldierRenderer40.PISTOL_SLIDE);
        e.register(LexSoldierRenderer40.PISTOL_MAG);
        e.register(LexSoldierRenderer40.HOLSTER);
        e.register(LexSoldierRenderer40.HOLSTER_STRAPS);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent e) {
        // Client setup only delegates to LexProps41.install.
        LexProps41.install();
    }

    /** Reload our dynamic entity textures with resource packs. */
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // A new LexTexture40.Reloader is created whenever this event fires.
        e.registerReloadListener(new LexTexture40.Reloader());
    }
}
