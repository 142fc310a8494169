package dev.brivilia.ironman43.weapons;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Pure rules for the missiles: which suit pieces a missile kind needs.
 */
public final class MissilesRules43 {

    private MissilesRules43() {}

    /** The pieces a missile kind needs: kind 3 needs the hand(s) of the given sides, every other kind the chest. */
    public static int need(int kind, int sides) {
        // Kind 3 with sides 0 needs nothing, and zoneOk then always passes. Sides 3 needs both
        // hands.
        if (kind != 3) return IronManWeapons43.P_CHEST;
        return ((sides & 1) != 0 ? IronManWeapons43.P_R_HAND : 0)
             | ((sides & 2) != 0 ? IronManWeapons43.P_L_HAND : 0);
    }

    /** The missile zone gate: {@code IronManWeapons43.zoneOk} with the kind's need and name. */
    public static boolean zoneOk(ServerPlayer p, int kind, int sides) {
        // Kind 2 is reported as shoulder missiles, and every kind other than 2 and 3 as
        // micro-missiles.
        return IronManWeapons43.zoneOk(p, need(kind, sides),
                kind == 3 ? "wrist missiles"
                        : kind == 2 ? "shoulder missiles" : "micro-missiles");
    }

    /** Delegates to {@link IronManWeapons43#has}. */
    public static boolean has(LivingEntity e, int need) { return IronManWeapons43.has(e, need); }

    /** Everything else the player is firing, missiles excluded. */
    public static int othersFiring(Player p) {
        // FIRE_MISSILES is excluded so the player's own launch does not count against itself.
        return IronManWeapons43.firing(p, IronManWeapons43.FIRE_MISSILES);
    }
}
