// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.main.GameLog;
import net.minecraft.network.chat.Component;

/** The chat box: the lines received (with the HUD tick they came in), its scale and width (vanilla's defaults). */
public class ChatComponent {
    private record Line(Component text, int addedAt) {
    }

    private final List<Line> lines = new ArrayList<>();
    private int now;

    /** A chat line reached the player. */
    public void addMessage(Component message) {
        lines.add(new Line(message, now));
        GameLog.add("message", message == null ? "" : message.getString());
    }

    /** The HUD's tick count, for the age of new lines. */
    public void tick(int tickCount) {
        now = tickCount;
    }

    /** The lines added within the last given ticks, oldest first. */
    public List<Component> recent(int tickCount, int ticks) {
        List<Component> out = new ArrayList<>();
        for (Line l : lines) if (tickCount - l.addedAt() < ticks && l.text() != null) out.add(l.text());
        return out;
    }

    /** getScale */
    public double m_93815_() {
        return 1.0D;
    }

    /** getWidth, in gui pixels */
    public int m_93813_() {
        return 320;
    }
}
