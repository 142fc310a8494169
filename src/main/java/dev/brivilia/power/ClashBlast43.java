package dev.brivilia.power;

import net.minecraft.server.level.ServerPlayer;

/** Tells whether a player is firing a laser blast outside the ultimate. */
public final class ClashBlast43 {
    private ClashBlast43() {
    }

    public static boolean blasting(ServerPlayer player) {
        PowerState state = Energy26.state32(player);
        // True only while blastUntil is still ahead of f_19797_ and no ultimate is running.
        return state != null && state.blastUntil > player.f_19797_ && state.ultimateStart < 0;
    }
}
