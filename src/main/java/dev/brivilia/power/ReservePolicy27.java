/*
 * Decides whether an action is refused for low energy and how fast combat drains energy. With
 * consumption off, only a flight lock blocks anything. With it on, most actions need a reserve of
 * at least 1, so 0.5 blocks action 3.
 */
package dev.brivilia.power;

import dev.brivilia.config37.Config37;

public final class ReservePolicy27 {
    private ReservePolicy27() { }

    public static boolean blocked(int action, float reserve, boolean flightLocked) {
        if (action == 5) return false;
        if (action == 0) return flightLocked;
        if (!Config37.consumeEnergy()) return false;
        return action != 8 && action != 2 && action != 11 && action != 13 && reserve < 1F;
    }

    public static float costPerSecond(boolean combat, boolean playerLaser) {
        if (!Config37.consumeEnergy()) return 0F;
        return combat ? (playerLaser ? 10F : 5F) : 0F;
    }
}
