/*
 * Runs a separate channel, "extra24", with three messages. Toggle carries a client's ability
 * request to the server. State and TimeSync flow from the server to clients, carrying a player's
 * slow and run flags with the level's game time, and the slow-time zone data. register guards
 * itself with a static flag so that ids are bound only once. The helper methods choose the
 * recipients: the player plus trackers, one given player, or the server.
 */
package dev.brivilia.network;

import dev.brivilia.client.ExtraClient24;
import dev.brivilia.client.TimeSlowClient38;
import dev.brivilia.power.ExtraPowers24;

import io.netty.handler.codec.DecoderException;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ExtraNetwork24 {
  /**
   * Both peers must hold exactly this string, because it serves as the version and as both
   * acceptance tests, or the channel is refused.
   */
  public static final String PROTOCOL = "3" + "8-2";
  public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("brivilia",
      "extra" + 24), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
  /**
   * Set before registering, so a second register call returns without rebinding any ids.
   */
  private static boolean registered;

  private ExtraNetwork24() {
  }

  public static void register() {
    if (registered) {
      return;
    }
    registered = true;
    // These ids only need to be unique within this channel and can overlap ModNetwork's ids.
    CHANNEL.registerMessage(0, Toggle.class, Toggle::encode, Toggle::decode, Toggle::handle,
        Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(1, State.class, State::encode, State::decode, State::handle,
        Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(2, TimeSync.class, TimeSync::encode, TimeSync::decode, TimeSync::handle,
        Optional.of(NetworkDirection.PLAY_TO_CLIENT));
  }

  public static void toggle(int ability) {
    CHANNEL.sendToServer(new Toggle(ability));
  }

  public static void sync(ServerPlayer player, boolean slow, boolean run) {
    // The recipients are the player and everyone tracking them, and the packet carries the current
    // game time of the player's level.
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
        new State(player.m_19879_(), slow, run, player.m_9236_().m_46467_()));
  }

  public static void sendTo(ServerPlayer to, ServerPlayer player, boolean slow, boolean run) {
    // Sends the state of player to the single recipient to.
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> to),
        new State(player.m_19879_(), slow, run, player.m_9236_().m_46467_()));
  }

  public static void time(ServerPlayer to, TimeSync payload) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> to), payload);
  }

  public record Toggle(int ability) {
    public void encode(FriendlyByteBuf buf) {
      // Only the low eight bits are written and decode reads them unsigned, so values arrive as 0
      // to 255. For example, -1 arrives as 255.
      buf.writeByte(ability);
    }

    public static Toggle decode(FriendlyByteBuf buf) {
      return new Toggle(buf.readUnsignedByte());
    }

    public static void handle(Toggle packet, Supplier<NetworkEvent.Context> context) {
      NetworkEvent.Context ctx = context.get();
      ctx.enqueueWork(() -> {
        ServerPlayer player = ctx.getSender();
        // Requests without a sender or with an ability other than 0 or 1 are dropped silently.
        if (player != null && packet.ability >= 0 && packet.ability <= 1) {
          ExtraPowers24.toggle(player, packet.ability);
        }
      });
      ctx.setPacketHandled(true);
    }
  }

  public record State(int entityId, boolean slow, boolean run, long serverTick) {
    public void encode(FriendlyByteBuf buf) {
      buf.m_130130_(entityId);
      buf.writeBoolean(slow);
      buf.writeBoolean(run);
      buf.writeLong(serverTick);
    }

    public static State decode(FriendlyByteBuf buf) {
      return new State(buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.readLong());
    }

    public static void handle(State packet, Supplier<NetworkEvent.Context> context) {
      NetworkEvent.Context ctx = context.get();
      ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
          ExtraClient24.accept(packet.entityId, packet.slow, packet.run, packet.serverTick)));
      ctx.setPacketHandled(true);
    }
  }

  public record TimeSync(ResourceLocation dimension, long gameTime, float factor, float radius,
      boolean selfSlowed, boolean full, double phase, int[] zoneIds, double[] zonePos,
      int[] added, int[] removed) {
    public static final int MAX_ZONES = 256;
    /**
     * Decode rejects more than MAX_ZONES zones. Encode writes any count unchanged, so the receiver
     * throws instead.
     */
    public static final int MAX_IDS = 16384;

    public void encode(FriendlyByteBuf buf) {
      buf.m_130085_(dimension);
      buf.writeLong(gameTime);
      buf.writeFloat(factor);
      buf.writeFloat(radius);
      buf.writeBoolean(selfSlowed);
      buf.writeBoolean(full);
      buf.writeDouble(phase);
      buf.m_130130_(zoneIds.length);
      // zonePos must hold at least three entries per id, or encode fails with an index error.
      for (int i = 0; i < zoneIds.length; i++) {
        buf.m_130130_(zoneIds[i]);
        buf.writeDouble(zonePos[i * 3]);
        buf.writeDouble(zonePos[i * 3 + 1]);
        buf.writeDouble(zonePos[i * 3 + 2]);
      }
      buf.m_130089_(added);
      buf.m_130089_(removed);
    }

    public static TimeSync decode(FriendlyByteBuf buf) {
      ResourceLocation dimension = buf.m_130281_();
      // Only the argument order below decides which record field each value fills.
      long gameTime = buf.readLong();
      float factor = buf.readFloat();
      float radius = buf.readFloat();
      boolean selfSlowed = buf.readBoolean();
      boolean full = buf.readBoolean();
      double phase = buf.readDouble();
      // A NaN or infinite phase becomes 0 instead of reaching the client.
      if (!Double.isFinite(phase)) {
        phase = 0D;
      }
      int zones = buf.m_130242_();
      // Checked before allocating, so at most 256 ids and 768 doubles are created.
      if (zones < 0 || zones > MAX_ZONES) {
        throw new DecoderException("Bad slow-time zone count " + zones);
      }
      int[] ids = new int[zones];
      double[] pos = new double[zones * 3];
      for (int i = 0; i < zones; i++) {
        ids[i] = buf.m_130242_();
        pos[i * 3] = buf.readDouble();
        pos[i * 3 + 1] = buf.readDouble();
        pos[i * 3 + 2] = buf.readDouble();
      }
      // readVarIntArray fails decode for arrays longer than MAX_IDS.
      int[] added = buf.m_130116_(MAX_IDS);
      int[] removed = buf.m_130116_(MAX_IDS);
      return new TimeSync(dimension, gameTime, factor, radius, selfSlowed, full, phase, ids, pos, added, removed);
    }

    public static void handle(TimeSync packet, Supplier<NetworkEvent.Context> context) {
      NetworkEvent.Context ctx = context.get();
      ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TimeSlowClient38.accept(packet)));
      ctx.setPacketHandled(true);
    }
  }
}
