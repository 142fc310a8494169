/*
 * Decides whether an ultimate is blocked: a player's when their Energy26 energy is below 80, a
 * clone's when power is 11 and its energy is below 80.
 */
package dev.brivilia.rules27;

import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.power.Energy26;

import net.minecraft.server.level.ServerPlayer;

public final class FinalRules27 {
    private FinalRules27() {}
    public static boolean blockPlayerUltimate(ServerPlayer p) { return Energy26.energy(p) < 80.0f; }
    /**
     * Any power other than 11 returns false, whatever the clone's energy.
     */
    public static boolean blockCloneUltimate(SupermanClone27 c, int power) { return power == 11 && c.energy() < 80.0f; }
}
