// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.resources.ResourceLocation;

/** The boss bars the server sent: each drawn at the top of the HUD, its name above a 182-wide bar filled to its progress. */
public class BossHealthOverlay {
    private static final ResourceLocation BARS = new ResourceLocation("minecraft", "textures/gui/bars.png");

    private record Bar(Component name, float progress) {}

    private final Map<UUID, Bar> bars = new LinkedHashMap<>();

    /** A boss event packet from the server. */
    public void update(ClientboundBossEventPacket p) {
        switch (p.operation) {
            case ADD -> bars.put(p.id, new Bar(p.name, p.progress));
            case UPDATE_PROGRESS -> bars.computeIfPresent(p.id, (id, b) -> new Bar(b.name, p.progress));
            case REMOVE -> bars.remove(p.id);
        }
    }

    public void render(GuiGraphics g, int width) {
        int x = width / 2 - 91, y = 12;
        for (Bar bar : bars.values()) {
            g.m_280218_(BARS, x, y, 0, 0, 182, 5);
            g.m_280218_(BARS, x, y, 0, 5, (int) (bar.progress * 182.0F), 5);
            g.m_280653_(Minecraft.m_91087_().f_91062_, bar.name, width / 2, y - 9, 0xFFFFFF);
            y += 19;
        }
    }
}
