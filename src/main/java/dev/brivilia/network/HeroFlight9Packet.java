package dev.brivilia.network;

import dev.brivilia.client.HeroInput9;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One player's hero launch, dive or landing track: its serial, phase, age and remaining ticks, the
 * anchor point and the crack radius. HeroInput9 checks the ranges on arrival.
 */
public record HeroFlight9Packet(int entityId, int serial, int phase, int age, int remaining, double x, double y,
    double z, float radius) {
  public void encode(FriendlyByteBuf buf) {
    buf.m_130130_(entityId);
    buf.m_130130_(serial);
    buf.m_130130_(phase);
    buf.m_130130_(age);
    buf.m_130130_(remaining);
    buf.writeDouble(x);
    buf.writeDouble(y);
    buf.writeDouble(z);
    buf.writeFloat(radius);
  }

  public static HeroFlight9Packet decode(FriendlyByteBuf buf) {
    return new HeroFlight9Packet(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
        buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
  }

  public static void handle(HeroFlight9Packet packet, Supplier<NetworkEvent.Context> context) {
    NetworkEvent.Context ctx = context.get();
    ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HeroInput9.accept(packet)));
    ctx.setPacketHandled(true);
  }
}
