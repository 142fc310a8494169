/*
 * Manages a short cold breath hold and picks grab targets. filterAction maps an incoming code:
 * code 13 ends the hold and returns -1, and the heat, super breath, ultimate and laser codes end
 * the hold before passing through. action either starts a grab or sets the hold for TIMEOUT ticks,
 * handing other codes to AdvancedPowers.actionBase6. beforeTick expires the hold once its deadline
 * passes or the player can no longer use powers. The hold lives in PowerState.coldUntil, where 0
 * means no hold.
 */
package dev.brivilia.power;

import dev.brivilia.network.PowerActionPacket;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Timed cold breath hold, its release handling, and grab targeting. */
public final class ColdHold7 {
    /**
     * Same value as PowerActionPacket.STOP_COLD_BREATH.
     */
    public static final int STOP = 13;
    /**
     * Each COLD_BREATH request sets coldUntil 12 ticks past the current tick, so the hold lapses
     * unless it is renewed.
     */
    public static final int TIMEOUT = 12;
    private static final double GRAB_RANGE = 5.0;

    private ColdHold7() {
    }

    public static int filterAction(ServerPlayer player, int action, Map<UUID, PowerState> states) {
        PowerState state = states.get(player.m_20148_());
        // The stop code is consumed here, and a sync is sent only if a hold was actually running.
        if (action == STOP) {
            if (state != null && state.coldUntil != 0) { state.coldUntil = 0; PowerEvents.sync(player, state); }
            return -1;
        }
        // These four start other beams that replace the cold hold, so the hold ends but the code
        // still passes through.
        if (action == PowerActionPacket.HEAT_START || action == PowerActionPacket.SUPER_BREATH
                || action == PowerActionPacket.ULTIMATE || action == PowerActionPacket.LASER_BLAST) {
            if (state != null && state.coldUntil != 0) { state.coldUntil = 0; PowerEvents.sync(player, state); }
        }
        return action;
    }

    /** Starts a grab or a cold breath hold; other actions go to the base handler. */
    public static boolean action(ServerPlayer player, PowerState state, int action) {
        // A GRAB while something is already held falls through to the base handler instead of
        // picking a new target.
        if (action == PowerActionPacket.GRAB && state.grabbed == null) return grab(player, state);
        if (action != PowerActionPacket.COLD_BREATH) return AdvancedPowers.actionBase6(player, state, action);
        if (!usable(player) || state.ultimateStart >= 0) return false;
        state.coldUntil = player.f_19797_ + TIMEOUT;
        // Starting the hold cancels the blast, the breath and both heat flags, so only the cold
        // beam stays active.
        state.blastUntil = 0; AdvancedPowers.stopBreath(state); state.heating = false; state.wantsHeat = false;
        return true;
    }

    private static boolean grab(ServerPlayer player, PowerState state) {
        int now = player.f_19797_;
        if (state.ultimateStart >= 0 || player.m_5803_() || player.m_20159_() || state.throwUntil > now) return false;
        LivingEntity target = target(player); if (target == null) return false;
        // The grab stores both the UUID and the numeric id and lasts 100 ticks from now.
        state.grabbed = target.m_20148_(); state.grabbedId = target.m_19879_();
        state.grabExpires = now + 100; target.m_8127_(); return true;
    }

    /**
     * Lowest score wins, and a tie keeps the first candidate found. A padded box holding the eye
     * scores 0 with no sight check. Otherwise the score is the distance to where the 5-block look
     * ray enters the box. If the ray misses, a candidate within 3 blocks with cosine ≥ 0.55 scores
     * distance + (1 − cosine) × 4, e.g. 2.0 away at cosine 0.8 gives 2.8.
     */
    static LivingEntity target(ServerPlayer player) {
        Vec3 eye = player.m_146892_(), look = player.m_20154_(), end = eye.m_82549_(look.m_82490_(GRAB_RANGE));
        LivingEntity best = null; double bestScore = Double.MAX_VALUE;
        AABB area = player.m_20191_().m_82400_(GRAB_RANGE + 1.0);
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class, area,
                entity -> AdvancedPowers.canAffect(player, entity) && !Owners37.owned(entity))) {
            AABB box = candidate.m_20191_().m_82400_(0.5); double score; Optional<Vec3> hit;
            if (box.m_82390_(eye)) {
                score = 0.0;
            } else {
                if ((hit = box.m_82371_(eye, end)).isPresent()) {
                    score = hit.get().m_82554_(eye);
                } else {
                    Vec3 to = candidate.m_20191_().m_82399_().m_82546_(eye);
                    // A near-zero distance counts as straight ahead, which avoids dividing by
                    // zero.
                    double distance = to.m_82553_(), cosine = distance < 0.0001 ? 1.0 : to.m_82526_(look) / distance;
                    if (distance > GRAB_RANGE - 2.0 || cosine < 0.55) continue;
                    score = distance + (1.0 - cosine) * 4.0;
                }
                if (score > GRAB_RANGE || !player.m_142582_(candidate)) continue;
            }
            if (score < bestScore) { bestScore = score; best = candidate; }
        }
        return best;
    }

    static boolean usable(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && PowerEvents.hasSuit(player) && !player.m_5803_()
                && !player.m_20159_() && player.f_36096_ == player.f_36095_;
    }

    /**
     * Ends the hold on the first check at or after coldUntil, e.g. a hold started at tick 100 ends
     * at tick 112.
     */
    public static void beforeTick(ServerPlayer player, PowerState state) {
        if (state.coldUntil != 0 && (!usable(player) || state.ultimateStart >= 0 || player.f_19797_ >= state.coldUntil)) {
            state.coldUntil = 0; PowerEvents.sync(player, state);
        }
    }
}
