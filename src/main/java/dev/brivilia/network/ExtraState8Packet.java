/*
 * Sent on ModNetwork.CHANNEL under id 4, which FxNetwork8 registers. The gear value is clamped
 * through SonicTuning12 only when written, and decode reads it back raw. The handler queues work
 * and, on the client only, hands the four fields to FlightClient8.accept.
 */
package dev.brivilia.network;

import dev.brivilia.client.FlightClient8;
import dev.brivilia.common.SonicTuning12;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/// Sends a player's sonic, eyes and gear state to clients.
public record ExtraState8Packet(int entityId, boolean sonic, boolean eyes, int gear) {
  /**
   * Derives the gear from the flag: 1 when sonic is set and 0 otherwise.
   */
  public ExtraState8Packet(int entityId, boolean sonic, boolean eyes) {
    this(entityId, sonic, eyes, sonic ? 1 : 0);
  }

  public void encode(FriendlyByteBuf buf) {
    buf.m_130130_(entityId);
    buf.writeBoolean(sonic);
    buf.writeBoolean(eyes);
    // The clamp applies only on the wire, so a receiver can see a different gear than the sender's
    // record held.
    buf.m_130130_(SonicTuning12.clamp(gear));
  }

  public static ExtraState8Packet decode(FriendlyByteBuf buf) {
    return new ExtraState8Packet(buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_());
  }

  public static void handle(ExtraState8Packet packet, Supplier<NetworkEvent.Context> context) {
    NetworkEvent.Context ctx = context.get();
    ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
        FlightClient8.accept(packet.entityId(), packet.sonic(), packet.eyes(), packet.gear())));
    ctx.setPacketHandled(true);
  }
}
