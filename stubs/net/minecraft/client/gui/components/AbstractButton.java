// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget whose click is a press. */
public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }
}
