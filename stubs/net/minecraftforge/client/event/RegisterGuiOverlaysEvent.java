// Stand-in for Forge's net.minecraftforge.client.event.RegisterGuiOverlaysEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event: HUD overlays join the ordered list (ids in the active mod's namespace). */
public class RegisterGuiOverlaysEvent extends Event {
    private final List<NamedGuiOverlay> overlays;

    public RegisterGuiOverlaysEvent(List<NamedGuiOverlay> overlays) {
        this.overlays = overlays;
    }

    private NamedGuiOverlay named(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id);
        for (NamedGuiOverlay o : overlays) {
            // A repeated id throws IllegalStateException in this stub, unlike Forge, which checks
            // it with Preconditions.checkArgument and so throws IllegalArgumentException.
            if (o.id().equals(key)) throw new IllegalStateException("Overlay already registered: " + key);
        }
        return new NamedGuiOverlay(key, overlay);
    }

    private int indexOf(ResourceLocation other) {
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).id().equals(other)) return i;
        }
        // An unknown target throws IllegalArgumentException in this stub, where Forge throws
        // IllegalStateException.
        throw new IllegalArgumentException("Attempted to order against an unregistered overlay: " + other);
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        NamedGuiOverlay n = named(id, overlay);
        overlays.add(indexOf(other) + 1, n);
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.add(named(id, overlay));
    }
}
