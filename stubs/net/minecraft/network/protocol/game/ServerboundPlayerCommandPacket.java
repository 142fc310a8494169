// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket, written for this mod from its callers; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** A player's state change (sprinting, ...) told to the server. */
public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    private final int id;
    private final Action action;

    public ServerboundPlayerCommandPacket(Entity entity, Action action) {
        this.id = entity.m_19879_();
        this.action = action;
    }

    public int id() {
        return id;
    }

    public Action m_134090_() {
        return action;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_5997_(this);
    }

    public enum Action {
        STOP_SPRINTING
    }
}
