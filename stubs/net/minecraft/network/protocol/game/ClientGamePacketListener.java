// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener, written for this mod from its callers; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.PacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;

/**
 * The client's side of the game packets. The stand-in applies them to the one client's level the way the
 * client's handlers do: entities by id in Minecraft's level, the own player for position packets.
 */
public interface ClientGamePacketListener extends PacketListener {
    /** The client's listener (one client in the process). */
    ClientGamePacketListener LOCAL = new ClientGamePacketListener() {
    };

    private static Entity entity(int id) {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
    }

    /** handleSetEntityMotion. */
    default void m_5739_(ClientboundSetEntityMotionPacket p) {
        Entity e = entity(p.m_133192_());
        if (e != null) e.m_20256_(p.motion());
    }

    /** handleTeleportEntity. */
    default void m_6455_(ClientboundTeleportEntityPacket p) {
        Entity e = entity(p.id);
        if (e != null) {
            e.m_7678_(p.x, p.y, p.z, p.yRot, p.xRot);
            e.m_6853_(p.onGround);
        }
    }

    /** handleBossUpdate: the HUD's boss bars. */
    default void bossEvent(ClientboundBossEventPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) mc.f_91065_.bossOverlay().update(p);
    }

    /** handleMovePlayer: moves the own player. */
    default void m_5682_(ClientboundPlayerPositionPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc == null ? null : mc.f_91074_;
        if (player == null) return;
        double x = p.x + (p.relative.contains(RelativeMovement.X) ? player.m_20185_() : 0);
        double y = p.y + (p.relative.contains(RelativeMovement.Y) ? player.m_20186_() : 0);
        double z = p.z + (p.relative.contains(RelativeMovement.Z) ? player.m_20189_() : 0);
        float yRot = p.yRot + (p.relative.contains(RelativeMovement.Y_ROT) ? player.m_146908_() : 0);
        float xRot = p.xRot + (p.relative.contains(RelativeMovement.X_ROT) ? player.m_146909_() : 0);
        player.m_7678_(x, y, z, yRot, xRot);
    }
}
