/*
 * Binds ExtraState8Packet to id 4 on the shared ModNetwork channel and sends it to a player and
 * everyone tracking them.
 */
package dev.brivilia.network;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;

public final class FxNetwork8 {
  private FxNetwork8() {
  }

  public static void register() {
    ModNetwork.CHANNEL.registerMessage(4, ExtraState8Packet.class, ExtraState8Packet::encode,
        ExtraState8Packet::decode, ExtraState8Packet::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
  }

  public static void sync(ServerPlayer player, boolean sonic, boolean eyes) {
    // Maps the flag to a gear of 1 or 0.
    sync(player, sonic ? 1 : 0, eyes);
  }

  /**
   * The sonic flag is derived as gear > 0, so gear 0 sends false and gear 2 sends true.
   */
  public static void sync(ServerPlayer player, int gear, boolean eyes) {
    ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
        new ExtraState8Packet(player.m_19879_(), gear > 0, eyes, gear));
  }
}
