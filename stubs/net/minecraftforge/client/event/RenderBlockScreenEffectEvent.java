// Stand-in for Forge's net.minecraftforge.client.event.RenderBlockScreenEffectEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Before a full-screen block overlay (fire, water, suffocating block) is drawn; cancelling skips it. */
@Cancelable
public class RenderBlockScreenEffectEvent extends Event {
    public enum OverlayType { FIRE }

    private final Player player;
    private final OverlayType overlayType;

    public RenderBlockScreenEffectEvent(Player player, OverlayType type) {
        this.player = player;
        this.overlayType = type;
    }

    public Player getPlayer() {
        return player;
    }

    public OverlayType getOverlayType() {
        return overlayType;
    }
}
