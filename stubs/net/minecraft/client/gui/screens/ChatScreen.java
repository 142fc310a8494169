// Stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input line (T); it does not pause the game. */
public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
