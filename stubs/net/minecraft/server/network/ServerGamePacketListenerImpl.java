// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl, written for this mod from its callers; not the real class.
package net.minecraft.server.network;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.RelativeMovement;

/** A player's connection on the server side; what it sends reaches the one client in the process. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final Connection f_9742_;
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }

    /** send: the player's client handles the packet (a player with no client, such as a fake one, gets nothing). */
    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91074_.m_19879_() != f_9743_.m_19879_()) return;
        ((Packet<ClientGamePacketListener>) packet).m_5797_(ClientGamePacketListener.LOCAL);
    }

    /** teleport: moves the player on the server and on its client. */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        m_9780_(x, y, z, yRot, xRot, EnumSet.noneOf(RelativeMovement.class));
    }

    /**
     * teleport: the values are where the player ends up on the server; the relative set only makes the
     * packet carry the change from the current values, which the client adds to its own (so a relative
     * rotation passed as the player's own is kept on both sides).
     */
    public void m_9780_(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        ServerPlayer p = f_9743_;
        double dx = relative.contains(RelativeMovement.X) ? p.m_20185_() : 0;
        double dy = relative.contains(RelativeMovement.Y) ? p.m_20186_() : 0;
        double dz = relative.contains(RelativeMovement.Z) ? p.m_20189_() : 0;
        float dyRot = relative.contains(RelativeMovement.Y_ROT) ? p.m_146908_() : 0;
        float dxRot = relative.contains(RelativeMovement.X_ROT) ? p.m_146909_() : 0;
        p.m_7678_(x, y, z, yRot, xRot);
        m_9829_(new ClientboundPlayerPositionPacket(x - dx, y - dy, z - dz, yRot - dyRot, xRot - dxRot, relative));
    }

    /** handleSetCarriedItem: the client picked another hotbar slot. */
    public void setCarriedItem(int slot) {
        if (slot >= 0 && slot < 9) f_9743_.m_150109_().selected = slot;
    }

    /**
     * handleSetCreativeModeSlot: a creative player's client puts a stack in an inventory slot (0-35),
     * or throws it out through the player's drop (slot -1). Refused for a player not in creative.
     */
    public void setCreativeModeSlot(int slot, ItemStack stack) {
        if (!f_9743_.m_7500_()) return;
        if (slot >= 0 && slot < f_9743_.m_150109_().f_35974_.size()) f_9743_.m_150109_().f_35974_.set(slot, stack.m_41777_());
        else if (slot == -1 && !stack.m_41619_()) f_9743_.m_36176_(stack.m_41777_(), true);
    }

    @Override
    public void m_5997_(ServerboundPlayerCommandPacket packet) {
        if (packet.m_134090_() == ServerboundPlayerCommandPacket.Action.STOP_SPRINTING) f_9743_.m_6858_(false);
    }
}
