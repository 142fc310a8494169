/*
 * Cancels the client's fire screen overlay while ClientPowers reports the event's player as
 * suited; Forge registers the static handler through the class annotation.
 */
package dev.brivilia.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides the fire screen overlay for suited players.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class SuitDefenseVisuals {
    private SuitDefenseVisuals() {}

    @SubscribeEvent
    public static void fireOverlay(RenderBlockScreenEffectEvent event) {
        // Only the fire overlay is checked, so other block screen overlays still draw for suited
        // players.
        if (event.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.FIRE
                && ClientPowers.suited(event.getPlayer())) {
            event.setCanceled(true);
        }
    }
}
