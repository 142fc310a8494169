package dev.brivilia.ironman43.skill.client;

import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client mod-bus wiring for the repulsor system — the palm layers and the
 * status overlay. Only the one-time registration lives here.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class RepulsorSetup43 {
    private RepulsorSetup43() {}

    /** Number of player renderers that received the palm layer. */
    public static int palmLayers;
    public static boolean overlay;

    @SubscribeEvent
    public static void ironmanRepulsorLayers(EntityRenderersEvent.AddLayers event) {
        // add the palm layer to every player skin renderer
        for (String skin : event.getSkins()) {
            // getSkin's result is cast to PlayerRenderer via Object; null skins are skipped.
            PlayerRenderer r = (PlayerRenderer) (Object) event.getSkin(skin);
            if (r != null) {
                r.m_115326_(new RepulsorHand43.PalmLayer((RenderLayerParent) r));
                // Counts one layer added per renderer on each firing of this event.
                palmLayers++;
            }
        }
    }

    @SubscribeEvent
    public static void ironmanRepulsorOverlay(RegisterGuiOverlaysEvent event) {
        // Drawn above all other overlays; the gui argument is not passed on.
        event.registerAboveAll("ironman43_repulsor", (gui, g, pt, sw, sh) ->
                RepulsorHud43.render(g, pt, sw, sh));
        // Set once the overlay has been registered.
        overlay = true;
    }
}
