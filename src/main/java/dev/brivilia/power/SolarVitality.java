/*
 * Holds recovery constants and a test requiring flag f_223549_ and an m_46468_ value in the first
 * half of each 24000 cycle.
 */
package dev.brivilia.power;

import net.minecraft.world.entity.player.Player;

public final class SolarVitality {
    public static final int RECOVERY_DELAY = 30;
    public static final float HEALTH_PER_TICK = 0.15f;

    private SolarVitality() {
    }

    public static boolean daylight(Player player) {
        // E.g. 30000 folds to 6000, so true.
        return player.m_9236_().m_6042_().f_223549_() && Math.floorMod(player.m_9236_().m_46468_(), 24000L) < 12000L;
    }
}
