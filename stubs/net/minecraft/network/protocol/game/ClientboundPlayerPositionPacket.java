// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket, written for this mod from its callers; not the real class.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.RelativeMovement;

/** The server moving the client's own player; values in the relative set are added to the current ones. */
public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
    final double x;
    final double y;
    final double z;
    final float yRot;
    final float xRot;
    final Set<RelativeMovement> relative;

    public ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.relative = relative;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_5682_(this);
    }
}
