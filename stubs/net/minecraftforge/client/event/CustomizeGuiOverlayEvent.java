// Stand-in for Forge's net.minecraftforge.client.event.CustomizeGuiOverlayEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    /** Where the chat box is drawn this frame. */
    public static class Chat extends CustomizeGuiOverlayEvent {
        private final int posX;
        private int posY;

        public Chat(int posX, int posY) {
            this.posX = posX;
            this.posY = posY;
        }

        public int getPosX() {
            return posX;
        }

        public int getPosY() {
            return posY;
        }

        public void setPosY(int posY) {
            this.posY = posY;
        }
    }
}
