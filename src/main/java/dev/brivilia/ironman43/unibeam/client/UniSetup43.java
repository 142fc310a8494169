/*
 * Registers the unibeam's client hooks on the mod event bus, on the client only. It adds an anchor
 * render layer to each player skin renderer and registers a HUD overlay drawn above all others
 * that hands off to UniHud43.render. At client setup it installs Unibeam43.clientPose so the
 * common code can ask whether a player's visual state is on. Each handler also updates a public
 * static field to record that it ran.
 */
package dev.brivilia.ironman43.unibeam.client;

import dev.brivilia.ironman43.unibeam.Unibeam43;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client registration for the unibeam: the anchor render layer on every player skin,
 * the HUD overlay and the client pose hook.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class UniSetup43 {

    private UniSetup43() {}

    /** Shows which of the client hooks got registered. */
    public static int anchorLayers;
    public static boolean overlay, poseHook;

    @SubscribeEvent
    public static void ironmanUnibeamLayers(EntityRenderersEvent.AddLayers e) {
        for (String skin : e.getSkins()) {
            // Skins whose renderer lookup returns null are skipped, so they get no anchor layer.
            PlayerRenderer r = (PlayerRenderer) (Object) e.getSkin(skin);
            if (r == null) continue;
            r.m_115326_(new UniAnchor43.Layer((RenderLayerParent) r));
            // Counts one per renderer that actually received a layer, so it can be lower than the
            // number of skins.
            anchorLayers++;
        }
    }

    @SubscribeEvent
    public static void ironmanUnibeamOverlay(RegisterGuiOverlaysEvent e) {
        e.registerAboveAll("ironman43_unibeam",
                (gui, g, partial, width, height) -> UniHud43.render(g, partial, width, height));
        overlay = true;
    }

    @SubscribeEvent
    public static void ironmanUnibeamClientSetup(FMLClientSetupEvent e) {
        // A player with no UniVis43 entry for its entity id reports false.
        Unibeam43.clientPose = p -> {
            UniVis43 v = UniVis43.get(p.m_19879_());
            return v != null && v.on();
        };
        poseHook = true;
    }
}
