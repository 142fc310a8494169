// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBossEventPacket, written for this mod from its callers; not the real class.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** One change of a boss bar for the client: added (with its name and progress), progress, removed. */
public class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
    public enum Operation { ADD, UPDATE_PROGRESS, REMOVE }

    public final Operation operation;
    public final UUID id;
    public final Component name;
    public final float progress;

    public ClientboundBossEventPacket(Operation operation, UUID id, Component name, float progress) {
        this.operation = operation;
        this.id = id;
        this.name = name;
        this.progress = progress;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.bossEvent(this);
    }
}
