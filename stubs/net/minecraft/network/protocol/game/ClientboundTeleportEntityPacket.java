// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket, written for this mod from its callers; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** An entity's position and rotation, for the client. */
public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    final int id;
    final double x;
    final double y;
    final double z;
    final float yRot;
    final float xRot;
    final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.id = entity.m_19879_();
        this.x = entity.m_20185_();
        this.y = entity.m_20186_();
        this.z = entity.m_20189_();
        this.yRot = entity.m_146908_();
        this.xRot = entity.m_146909_();
        this.onGround = entity.m_20096_();
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_6455_(this);
    }
}
