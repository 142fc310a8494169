package dev.brivilia.network;

import dev.brivilia.client.ClientPowers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One entity's power state: powered, flying and heating, its energy, and the end point of its heat
 * beam (x, y, z).
 */
public record StatePacket(int entityId, boolean powered, boolean flying, boolean heating, float energy, double x,
    double y, double z) {
  /**
   * Write order must match the read order in decode.
   */
  public void encode(FriendlyByteBuf buf) {
    buf.m_130130_(entityId);
    buf.writeBoolean(powered);
    buf.writeBoolean(flying);
    buf.writeBoolean(heating);
    buf.writeFloat(energy);
    buf.writeDouble(x);
    buf.writeDouble(y);
    buf.writeDouble(z);
  }

  public static StatePacket decode(FriendlyByteBuf buf) {
    return new StatePacket(buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
        buf.readFloat(), buf.readDouble(), buf.readDouble(), buf.readDouble());
  }

  public static void handle(StatePacket packet, Supplier<NetworkEvent.Context> context) {
    NetworkEvent.Context ctx = context.get();
    ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
        ClientPowers.acceptState(packet.entityId, packet.powered, packet.flying, packet.heating, packet.energy,
            packet.x, packet.y, packet.z)));
    ctx.setPacketHandled(true);
  }
}
