// Stand-in for Forge's net.minecraftforge.client.gui.overlay.GuiOverlayManager, written for this mod from its callers; not the real class.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The ordered HUD overlays (vanilla and registered) the Gui draws each frame, bottom first. */
public final class GuiOverlayManager {
    private static List<NamedGuiOverlay> overlays = vanilla();

    private GuiOverlayManager() {
    }

    static List<NamedGuiOverlay> vanilla() {
        List<NamedGuiOverlay> out = new ArrayList<>();
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) out.add(v.type());
        return out;
    }

    public static List<NamedGuiOverlay> getOverlays() {
        return overlays;
    }

    /** Set once by the loader after RegisterGuiOverlaysEvent. */
    public static void setOverlays(List<NamedGuiOverlay> list) {
        overlays = Collections.unmodifiableList(new ArrayList<>(list));
    }
}
