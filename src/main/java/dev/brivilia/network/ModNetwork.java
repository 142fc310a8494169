/*
 * Owns the "powers" channel shared by the power messages. Client actions go to the server, while
 * state, ability state and sonic-boom packets go to clients. register binds ids 0 to 3 directly,
 * then delegates 4 and 5 to FxNetwork8 and HeroNetwork9. The send helpers differ only in
 * recipients: the player plus everyone tracking them, or that player alone.
 */
package dev.brivilia.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
  private static final String PROTOCOL = "9-fix10";
  /**
   * Both peers must report exactly "11-fix12" on this channel, or the connection refuses it.
   */
  public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("brivilia",
      "powers"), () -> "11-fix12", "11-fix12"::equals, "11-fix12"::equals);

  private ModNetwork() {
  }

  /**
   * There is no repeat guard here, so every call registers all six messages again.
   */
  public static void register() {
    CHANNEL.registerMessage(0, PowerActionPacket.class, PowerActionPacket::encode, PowerActionPacket::decode,
        PowerActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CHANNEL.registerMessage(1, StatePacket.class, StatePacket::encode, StatePacket::decode, StatePacket::handle,
        Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(2, AbilityStatePacket.class, AbilityStatePacket::encode, AbilityStatePacket::decode,
        AbilityStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    CHANNEL.registerMessage(3, SonicBoomPacket.class, SonicBoomPacket::encode, SonicBoomPacket::decode,
        SonicBoomPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    FxNetwork8.register();
    HeroNetwork9.register();
  }

  /**
   * Sent from the client, and the action number is interpreted on the server by PowerActionPacket.
   */
  public static void sendAction(int action) {
    CHANNEL.sendToServer(new PowerActionPacket(action));
  }

  public static void sync(ServerPlayer player, StatePacket packet) {
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
  }

  /**
   * Sends only to this player, unlike sync, which also reaches players tracking them.
   */
  public static void sendTo(ServerPlayer player, StatePacket packet) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
  }

  public static void syncAbilities(ServerPlayer player, AbilityStatePacket packet) {
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
  }

  public static void sendAbilitiesTo(ServerPlayer player, AbilityStatePacket packet) {
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
  }

  /**
   * Sends to the player and everyone tracking them, so nearby clients see the effect.
   */
  public static void sonicBoom(ServerPlayer player, SonicBoomPacket packet) {
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
  }
}
