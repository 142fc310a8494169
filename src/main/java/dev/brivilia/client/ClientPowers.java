/*
 * Keeps the latest power and ability snapshots per entity id on the client, each stamped with the
 * client level's game time when it arrives. acceptState and acceptAbilityState store snapshots
 * only while a level is loaded. get and getAbilities read them back and build a local default when
 * a snapshot is missing or more than 40 ticks old. prune drops entries whose entity id no longer
 * resolves in the level, and clears both maps when no level is loaded.
 */
package dev.brivilia.client;

import dev.brivilia.item.SuitPieces;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class ClientPowers {
    /**
     * Latest State per entity id; each acceptState replaces the whole entry.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Latest AbilityState per entity id; each acceptAbilityState replaces the whole entry.
     */
    private static final Map<Integer, AbilityState> ABILITIES = new HashMap<>();
    private ClientPowers() {}

    /**
     * Updates that arrive with no level loaded are dropped, because the receive time comes from
     * the level's game time.
     */
    public static void acceptAbilityState(int entityId, int coldTicks, int superBreathTicks, boolean xray,
            int grabbedEntityId, int ultimatePhase, int ultimateTicks, int coldCooldown, int breathCooldown,
            int punchCooldown, int clapCooldown, int grabCooldown, int ultimateCooldown, int blastTicks,
            int blastCooldown, int punchTicks, int clapTicks, int throwTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) ABILITIES.put(entityId, new AbilityState(coldTicks, superBreathTicks, xray,
                grabbedEntityId, ultimatePhase, ultimateTicks, coldCooldown, breathCooldown, punchCooldown,
                clapCooldown, grabCooldown, ultimateCooldown, blastTicks, blastCooldown, punchTicks, clapTicks,
                throwTicks, minecraft.f_91073_.m_46467_()));
    }

    /**
     * A snapshot received at tick 100 is used through tick 140 and is replaced at tick 141. Both
     * the stored and the idle state pass through ColdInput7.filterState; the idle state has
     * grabbedEntityId -1, every counter at zero and the current time as its stamp.
     */
    public static AbilityState getAbilities(Player player) {
        AbilityState state = ABILITIES.get(player.m_19879_());
        // States older than 40 ticks are treated as stale and replaced by an idle state
        return state != null && player.m_9236_().m_46467_() - state.receivedAt() <= 40L
                ? ColdInput7.filterState(state, player)
                : ColdInput7.filterState(new AbilityState(0, 0, false, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                player.m_9236_().m_46467_()), player);
    }

    public static void acceptState(int entityId, boolean powered, boolean flying, boolean heating,
                                   float energy, double x, double y, double z) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) STATES.put(entityId, new State(powered, flying, heating, energy,
                new Vec3(x, y, z), minecraft.f_91073_.m_46467_()));
    }

    public static boolean suited(Player player) { return SuitPieces.full(player); }

    /**
     * Uses the same 40-tick freshness window as getAbilities. The fallback keeps the last known
     * energy even when the snapshot is stale, and uses 100 only when none was ever received.
     * powered comes from the full-suit check, flying from the player's abilities, heating is
     * false, and the beam end lies 32 blocks along the look vector from the eye.
     */
    public static State get(Player player) {
        State state = STATES.get(player.m_19879_());
        if (state != null && player.m_9236_().m_46467_() - state.receivedAt() <= 40L) return state;
        float fallbackEnergy = state == null ? 100F : state.energy();
        return new State(suited(player), player.m_150110_().f_35935_, false, fallbackEnergy,
                player.m_146892_().m_82549_(player.m_20154_().m_82490_(32D)),
                player.m_9236_().m_46467_());
    }

    /**
     * An entry is removed once its id no longer resolves to an entity in the current level.
     */
    public static void prune() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            clear();
            return;
        }
        STATES.entrySet().removeIf(entry -> minecraft.f_91073_.m_6815_(entry.getKey()) == null);
        ABILITIES.entrySet().removeIf(entry -> minecraft.f_91073_.m_6815_(entry.getKey()) == null);
    }

    public static void clear() {
        STATES.clear();
        ABILITIES.clear();
    }

    public record State(boolean powered, boolean flying, boolean heating, float energy,
                        Vec3 beamEnd, long receivedAt) {}
    public record AbilityState(int coldTicks, int superBreathTicks, boolean xray, int grabbedEntityId,
                               int ultimatePhase, int ultimateTicks, int coldCooldown, int breathCooldown,
                               int punchCooldown, int clapCooldown, int grabCooldown, int ultimateCooldown,
                               int blastTicks, int blastCooldown, int punchTicks, int clapTicks, int throwTicks,
                               long receivedAt) {}
}
