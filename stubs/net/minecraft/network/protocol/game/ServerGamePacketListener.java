// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerGamePacketListener, written for this mod from its callers; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The server's side of the game packets. */
public interface ServerGamePacketListener extends PacketListener {
    /** handlePlayerCommand. */
    void m_5997_(ServerboundPlayerCommandPacket packet);
}
