package dev.brivilia.network;

import dev.brivilia.client.SonicBoomRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A sonic boom of one entity: who (entity id and UUID, so the client can check the id still belongs
 * to the same one), the dimension, the origin and the unit direction of travel.
 */
public record SonicBoomPacket(int entityId, UUID playerId, ResourceLocation dimension, double x, double y, double z,
    float dx, float dy, float dz) {
  public void encode(FriendlyByteBuf buf) {
    buf.m_130130_(entityId);
    buf.m_130077_(playerId);
    buf.m_130085_(dimension);
    buf.writeDouble(x);
    buf.writeDouble(y);
    buf.writeDouble(z);
    buf.writeFloat(dx);
    buf.writeFloat(dy);
    buf.writeFloat(dz);
  }

  public static SonicBoomPacket decode(FriendlyByteBuf buf) {
    return new SonicBoomPacket(buf.m_130242_(), buf.m_130259_(), buf.m_130281_(), buf.readDouble(),
        buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat());
  }

  public static void handle(SonicBoomPacket packet, Supplier<NetworkEvent.Context> context) {
    NetworkEvent.Context ctx = context.get();
    // The renderer makes its own dimension, entity and direction checks.
    ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SonicBoomRenderer.accept(packet)));
    ctx.setPacketHandled(true);
  }
}
