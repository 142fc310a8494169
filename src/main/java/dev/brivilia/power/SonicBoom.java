/*
 * Builds a sonic boom packet for an eligible player and sends it: emit calls prepare, sends the
 * packet through ModNetwork.sonicBoom when one is built, and reports whether it did.
 */
package dev.brivilia.power;

import dev.brivilia.network.ModNetwork;
import dev.brivilia.network.SonicBoomPacket;
import dev.brivilia.shazam42.Shazam42;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class SonicBoom {
    private SonicBoom() {
    }

    private static boolean hero(ServerPlayer player) {
        // Suit wearers qualify only in ultimate phase 0 and skip the Shazam42 state; others need a
        // non-null state that is transformed and neither ulting nor lifting.
        if (PowerEvents.hasSuit(player)) return PowerEvents.abilityState(player).ultimatePhase() == 0;
        Shazam42.St state = Shazam42.state(player);
        return state != null && state.transformed && !state.ulting && !state.lifting;
    }

    public static Optional<SonicBoomPacket> prepare(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_() || !hero(player)
                || !player.m_150110_().f_35935_ || player.m_20096_() || player.m_20159_() || player.m_5803_())
            return Optional.empty();
        Vec3 motion = player.m_20184_();
        // Fall back to the look direction when barely moving.
        if (motion.m_82556_() < 0.01d) motion = player.m_20154_();
        // Normalized, so only the heading is sent; its components are narrowed to float while the
        // origin stays double.
        motion = motion.m_82541_();
        // Origin sits 55% of m_20206_ above the position, e.g. 0.99 when that value is 1.8.
        Vec3 origin = player.m_20182_().m_82520_(0d, player.m_20206_() * 0.55d, 0d);
        return Optional.of(new SonicBoomPacket(player.m_19879_(), player.m_20148_(), player.m_9236_().m_46472_().m_135782_(), origin.f_82479_, origin.f_82480_, origin.f_82481_,
                (float) motion.f_82479_, (float) motion.f_82480_, (float) motion.f_82481_));
    }

    public static boolean emit(ServerPlayer player) {
        Optional<SonicBoomPacket> packet = prepare(player);
        packet.ifPresent(value -> ModNetwork.sonicBoom(player, value));
        return packet.isPresent();
    }
}
