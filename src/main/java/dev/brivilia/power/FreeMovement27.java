/*
 * Wraps Energy26 exhaustion and related combat checks. exhaustCombat surrounds Energy26's private
 * exhaust method, reached by reflection, with FreeEnergy33.before and after; it records flight
 * abilities, velocity and grab/throw fields first, and writes them back afterwards when the player
 * may keep them. blockAction delegates to ReservePolicy27 with the player's energy and flight
 * lock, offensive reports whether any combat activity is running, and renewGrab extends a held
 * grab while its target stays valid.
 */
package dev.brivilia.power;

import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.punch24.Punch24Server;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;

public final class FreeMovement27 {
    /**
     * Looked up on the first exhaustCombat call and reused afterwards.
     */
    private static Method exhaust;

    private FreeMovement27() {
    }

    public static boolean blockAction(ServerPlayer player, int action) {
        return ReservePolicy27.blocked(action, Energy26.energy(player), Energy26.flightLocked(player));
    }

    /**
     * Both consume checks return false whatever they are given.
     */
    public static boolean flightConsumes(Abilities ignored) {
        return false;
    }

    public static boolean groundConsumes(ServerPlayer ignored) {
        return false;
    }

    /** Runs Energy26's exhaustion, then restores flight and a held grab if the player may keep them. */
    public static void exhaustCombat(ServerPlayer player, PowerState state) {
        FreeEnergy33.before(player, state);
        Abilities abilities = player.m_150110_();
        // Flight, speed, velocity and grab/throw fields are recorded before exhaust runs so they
        // can be written back after it.
        boolean flying = abilities.f_35935_;
        boolean mayFly = abilities.f_35936_;
        float flyingSpeed = abilities.m_35942_();
        Vec3 velocity = player.m_20184_();
        UUID throwTarget = state == null ? null : state.grabbed;
        int throwId = state == null ? -1 : state.grabbedId;
        int grabExpiry = state == null ? 0 : state.grabExpires;
        int throwStart = state == null ? 0 : state.throwAt;
        int throwExpiry = state == null ? 0 : state.throwUntil;
        try {
            if (exhaust == null) {
                exhaust = Energy26.class.getDeclaredMethod("exhaust", ServerPlayer.class, PowerState.class);
                exhaust.setAccessible(true);
            }
            // The null receiver suits the static method; an exception inside exhaust arrives
            // wrapped in InvocationTargetException, and any reflective failure is rethrown
            // unchecked.
            exhaust.invoke(null, player, state);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
        // after still runs on this early return, so the saved modes are always consumed.
        if (!player.m_6084_() || !PowerEvents.hasSuit(player) || Energy26.flightLocked(player)
                || Energy26.ultimateActive(player)) {
            FreeEnergy33.after(player, state);
            return;
        }
        if (flying) {
            abilities.f_35935_ = true;
            abilities.f_35936_ = mayFly;
            abilities.m_35943_(flyingSpeed);
            player.m_20256_(velocity);
            player.m_6885_();
        }
        // 100.0 is a squared distance, so the grab is kept only for a living target within 10
        // blocks that is in sight and may be affected.
        if (state != null && throwTarget != null && player.m_284548_().m_8791_(throwTarget) instanceof LivingEntity target
                && AdvancedPowers.canAffect(player, target) && player.m_20280_(target) <= 100.0D
                && player.m_142582_(target)) {
            state.grabbed = throwTarget;
            state.grabbedId = throwId;
            // The grab lasts at least 40 ticks from now, or longer if the saved expiry was later.
            state.grabExpires = Math.max(grabExpiry, player.f_19797_ + 40);
            state.throwAt = throwStart;
            state.throwUntil = throwExpiry;
        }
        if (state != null) {
            PowerEvents.sync(player, state);
        }
        FreeEnergy33.after(player, state);
    }

    /**
     * True if a combo or punch charge is active, or, with a state, any heat, blast, cold, breath,
     * punch or clap timer is still ahead of now or an ultimate has started.
     */
    public static boolean offensive(ServerPlayer player, PowerState state) {
        int now = player.f_19797_;
        return Combo24Server.active(player) || Punch24Server.chargeTicks(player) >= 0
                || false
                || false || state != null
                && (state.wantsHeat
                || state.heating || state.blastUntil > now || state.coldUntil > now
                || state.breathUntil > now || state.wantsBreath || state.punchUntil > now
                || state.clapUntil > now || false
                || state.ultimateStart >= 0);
    }

    public static void renewGrab(ServerPlayer player, PowerState state) {
        // No renewal while throwAt is positive, or when the holder is dead, fails m_5833_, lacks
        // the suit or is in an ultimate.
        if (state == null || state.grabbed == null || state.throwAt > 0 || !player.m_6084_()
                || player.m_5833_() || !PowerEvents.hasSuit(player)
                || Energy26.ultimateActive(player)) {
            return;
        }
        if (player.m_284548_().m_8791_(state.grabbed) instanceof LivingEntity target
                && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == player.m_9236_() && player.m_20280_(target) <= 100.0D
                && AdvancedPowers.canAffect(player, target)
                && player.m_142582_(target)) {
            // Expiry only ever moves later, to at least 40 ticks from now.
            state.grabExpires = Math.max(state.grabExpires, player.f_19797_ + 40);
        }
    }
}
