package dev.brivilia.ironman43.titan;

import dev.brivilia.ironman43.weapons.WeaponsConfig43;

/**
 * Tuning for the Titan ability.
 *
 * <p>The {@code pve}/{@code pvp} accessors split the configured damage totals
 * over {@link #MISSILES} missile strikes and the three finishers by the
 * {@code 9/10/10/13} (PvE, out of 42) and {@code 1.5/2.5/2.5/3.5} (PvP,
 * out of 10) share weights.
 */
public final class TitanConfig43 {
    // ---- share weights, out of PVE_OF / PVP_OF ----
    static final float PVE_MISSILES = 9f, PVE_KICK = 10f, PVE_RAMS = 10f, PVE_LAST = 13f, PVE_OF = 42f;
    static final float PVP_MISSILES = 1.5f, PVP_KICK = 2.5f, PVP_RAMS = 2.5f, PVP_LAST = 3.5f, PVP_OF = 10f;

    /** Missiles per cast. */
    public static final int MISSILES = 6;
    /** Range in blocks. */
    public static final double RANGE = 24.0;

    private TitanConfig43() {}

    /**
     * Each weight set sums exactly to its divisor (9+10+10+13 = 42 and 1.5+2.5+2.5+3.5 = 10), so
     * the four parts add back up to the configured total. Keep that sum when retuning. For
     * example, a PvE total of 84 gives missiles 18, kick 20, rams 20 and last 26, and missile()
     * splits the 18 over 6 missiles for 3 each. A PvP total of 20 gives 0.5 per missile, then 5, 5
     * and 7. MISSILES must stay above zero.
     */
    static float pve(float share) { return WeaponsConfig43.titanDamageTotal() * share / PVE_OF; }
    static float pvp(float share) { return WeaponsConfig43.titanPvpTotal() * share / PVP_OF; }

    // ---- per-strike amounts (PvE) ----
    public static float missile() { return pve(PVE_MISSILES) / MISSILES; }
    public static float kick()    { return pve(PVE_KICK); }
    public static float rams()    { return pve(PVE_RAMS); }
    public static float last()    { return pve(PVE_LAST); }

    // ---- per-strike amounts (PvP) ----
    public static float missilePvp() { return pvp(PVP_MISSILES) / MISSILES; }
    public static float kickPvp()    { return pvp(PVP_KICK); }
    public static float ramsPvp()    { return pvp(PVP_RAMS); }
    public static float lastPvp()    { return pvp(PVP_LAST); }

    /** Base energy cost per cast. */
    public static float energy() { return WeaponsConfig43.titanEnergy(); }
    /** Base cooldown (seconds). */
    public static double cooldownSeconds() { return WeaponsConfig43.titanCooldownSeconds(); }
    /**
     * This is a fixed constant, unlike energy and cooldown, which come from WeaponsConfig43.
     */
    public static double range() { return RANGE; }
}
