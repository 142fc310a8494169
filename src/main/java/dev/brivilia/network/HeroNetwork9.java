/*
 * Binds HeroFlight9Packet to id 5 on the shared ModNetwork channel and sends prepared packets to a
 * player and everyone tracking them.
 */
package dev.brivilia.network;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;

public final class HeroNetwork9 {
  private HeroNetwork9() {
  }

  public static void register() {
    // Id 5 must stay distinct from ids 0 to 4 on the same channel.
    ModNetwork.CHANNEL.registerMessage(5, HeroFlight9Packet.class, HeroFlight9Packet::encode,
        HeroFlight9Packet::decode, HeroFlight9Packet::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
  }

  public static void sync(ServerPlayer player, HeroFlight9Packet packet) {
    ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
  }
}
