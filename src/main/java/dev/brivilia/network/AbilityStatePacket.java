/*
 * Carries one entity's ability timers, cooldowns, x-ray flag and grabbed-entity id from the server
 * to clients. Encode and decode must keep the same field order and widths, since the buffer
 * carries no field tags. On arrival, handle queues work on the main thread, and only on the client
 * does it pass every field to ClientPowers.acceptAbilityState.
 */
package dev.brivilia.network;

import dev.brivilia.client.ClientPowers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record AbilityStatePacket(int entityId, int coldTicks, int superBreathTicks, boolean xray, int grabbedEntityId,
    int ultimatePhase, int ultimateTicks, int coldCooldown, int breathCooldown, int punchCooldown,
    int clapCooldown, int grabCooldown, int ultimateCooldown, int blastTicks, int blastCooldown, int punchTicks,
    int clapTicks, int throwTicks) {
  public void encode(FriendlyByteBuf buf) {
    buf.m_130130_(entityId);
    buf.m_130130_(coldTicks);
    buf.m_130130_(superBreathTicks);
    buf.writeBoolean(xray);
    // Unlike the other ints, this one is a fixed four bytes rather than a varint, so decode must
    // read it with readInt in fifth position. A negative varint would take five bytes.
    buf.writeInt(grabbedEntityId);
    buf.m_130130_(ultimatePhase);
    buf.m_130130_(ultimateTicks);
    buf.m_130130_(coldCooldown);
    buf.m_130130_(breathCooldown);
    buf.m_130130_(punchCooldown);
    buf.m_130130_(clapCooldown);
    buf.m_130130_(grabCooldown);
    buf.m_130130_(ultimateCooldown);
    buf.m_130130_(blastTicks);
    buf.m_130130_(blastCooldown);
    buf.m_130130_(punchTicks);
    buf.m_130130_(clapTicks);
    buf.m_130130_(throwTicks);
  }

  public static AbilityStatePacket decode(FriendlyByteBuf buf) {
    // Arguments are evaluated left to right, so this order must match encode exactly.
    return new AbilityStatePacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
        buf.readInt(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
        buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
        buf.m_130242_(), buf.m_130242_());
  }

  public static void handle(AbilityStatePacket packet, Supplier<NetworkEvent.Context> context) {
    NetworkEvent.Context ctx = context.get();
    // The dist check keeps ClientPowers from being touched on a dedicated server.
    ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
        ClientPowers.acceptAbilityState(packet.entityId, packet.coldTicks, packet.superBreathTicks, packet.xray,
            packet.grabbedEntityId, packet.ultimatePhase, packet.ultimateTicks, packet.coldCooldown,
            packet.breathCooldown, packet.punchCooldown, packet.clapCooldown, packet.grabCooldown,
            packet.ultimateCooldown, packet.blastTicks, packet.blastCooldown, packet.punchTicks,
            packet.clapTicks, packet.throwTicks)));
    ctx.setPacketHandled(true);
  }
}
