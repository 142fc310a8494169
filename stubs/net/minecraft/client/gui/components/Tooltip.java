// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget's hover text. */
public class Tooltip {
    private final Component text;

    private Tooltip(Component text) {
        this.text = text;
    }

    /** create */
    public static Tooltip m_257550_(Component text) {
        return new Tooltip(text);
    }

    public Component text() {
        return text;
    }
}
