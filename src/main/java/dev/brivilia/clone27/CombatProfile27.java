/*
 * Routes hits and freezes from SupermanClone27 entities through one gate, allowed, and uses
 * thread-local markers so the event handlers can tell these hits apart from other damage.
 * hurtCapped scales and caps the amount, sets HIT, then calls m_6469_. The LOWEST-priority damage
 * handler matches that marker, recomputes the amount and queues powered ServerPlayer targets in
 * PENDING. At the end of each server tick, queued players whose health fell may have their beam
 * interrupted. addFrozen sets FREEZE so allowFrozen can force the effect on and records FROZEN
 * entries, and trackBurn with the burn handler caps fire damage against the clone's laser budget
 * per fuse.
 */
package dev.brivilia.clone27;

import dev.brivilia.BriviLia;
import dev.brivilia.balance42.Balance42;
import dev.brivilia.balance42.Balance42Config;
import dev.brivilia.cut25.Cut25Server;
import dev.brivilia.power.PowerEvents;
import dev.brivilia.power.SolarCombat;
import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.shazam42.Shazam42;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class CombatProfile27 {
    /**
     * Holds the hit that hurtCapped is delivering on this thread. Nested calls save the outer
     * value and restore it, so an inner hit never erases the outer one.
     */
    private static final ThreadLocal<Hit> HIT = new ThreadLocal<>();
    /**
     * Same save-and-restore pattern as HIT, for the freeze that addFrozen is applying.
     */
    private static final ThreadLocal<FreezeApplication> FREEZE = new ThreadLocal<>();
    /**
     * The keys are weak, so entities no one else references drop out. The end-of-tick pass through
     * hasCloneFrozen also prunes entries.
     */
    private static final Map<LivingEntity, Frozen> FROZEN = new WeakHashMap<>();
    /**
     * The damage handler fills this during a tick, and the end-of-tick handler empties it every
     * tick.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Holds one burn record per target; trackBurn replaces it when the clone or the fuse changes.
     */
    private static final Map<LivingEntity, Burn> BURNS = new WeakHashMap<>();
    // Pvp26.beamActive is not public, so it is called through reflection.
    private static final Method BEAM_ACTIVE = beamMethod();
    /**
     * These public counters and last-seen values are only written in this class.
     */
    public static int incomingEvents;
    public static int outgoingEvents;
    public static int playerInterrupts;
    public static float lastAmount;
    public static float lastDealt;
    public static boolean lastPlayerLike;
    public static boolean lastPaired;
    public static int burnClamps;
    public static int burnsExtinguished;
    public static float lastBurn;

    private CombatProfile27() {
    }

    /**
     * Runs once at class load. A lookup failure becomes ExceptionInInitializerError, so the class
     * fails to initialise instead of misreporting the beam later.
     */
    private static Method beamMethod() {
        try {
            Method method = Pvp26.class.getDeclaredMethod("beamActive", ServerPlayer.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    /**
     * Unboxes the reflective result, so a null return would throw NullPointerException. Reflection
     * failures are rethrown as IllegalStateException.
     */
    private static boolean beamActive(ServerPlayer player) {
        try {
            return (Boolean) BEAM_ACTIVE.invoke(null, player);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static boolean playerLike(LivingEntity target) {
        return target instanceof Player || target instanceof SupermanClone27;
    }

    // IronMan43 is looked up by name once; a missing class or method counts as not deployed.
    private static Method ironDeployed43;
    private static boolean ironLooked43;

    /**
     * Non-players return false before any lookup. The class is looked up only on the first call,
     * and any Throwable during lookup or invoke means not deployed. Only a Boolean.TRUE result
     * counts.
     */
    static boolean ironMan43(LivingEntity target) {
        if (!(target instanceof Player)) {
            return false;
        }
        if (!ironLooked43) {
            ironLooked43 = true;
            try {
                ironDeployed43 = Class.forName("dev.brivilia.ironman43.IronMan43").getMethod("deployed", LivingEntity.class);
            } catch (Throwable ignored) {
                ironDeployed43 = null;
            }
        }
        try {
            return ironDeployed43 != null && Boolean.TRUE.equals(ironDeployed43.invoke(null, target));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A clone is always powered. A player is powered with a suit, a Shazam transformation or a
     * deployed IronMan43.
     */
    public static boolean powered(LivingEntity target) {
        return target instanceof SupermanClone27
                || target instanceof Player player && (PowerEvents.hasSuit(player) || Shazam42.isTransformed(player) || ironMan43(player));
    }

    /**
     * The caster must have a suit. The target must be a clone, or a ServerPlayer with any of the
     * three powers.
     */
    public static boolean paired(ServerPlayer caster, LivingEntity target) {
        return caster != target && caster.m_6084_() && !caster.m_5833_()
                && target.m_6084_() && !target.m_5833_()
                && caster.m_9236_() == target.m_9236_()
                && PowerEvents.hasSuit(caster)
                && (target instanceof ServerPlayer player && (PowerEvents.hasSuit(player) || Shazam42.isTransformed(player) || ironMan43(player))
                || target instanceof SupermanClone27);
    }

    /**
     * The checks run cheapest first and any match returns false. After those, only a ServerPlayer
     * attacking a Player consults m_7099_; every other pair that got this far is allowed.
     */
    public static boolean allowed(LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !attacker.m_6084_() || !target.m_6084_() || target.m_5833_()
                || attacker.m_9236_() != target.m_9236_()
                || attacker.m_7307_(target)
                || target.m_7307_(attacker)
                || attacker.m_20365_(target)
                || target.m_20365_(attacker)) {
            return false;
        }
        // Players whose m_7500_ returns true can never be targeted.
        if (target instanceof Player player && player.m_7500_()) {
            return false;
        }
        // Blocks hits between player-like entities when the server's m_129799_ is false. The check
        // is skipped when there is no server.
        if (playerLike(attacker) && playerLike(target)
                && attacker.m_9236_().m_7654_() != null
                && !attacker.m_9236_().m_7654_().m_129799_()) {
            return false;
        }
        return !(attacker instanceof ServerPlayer self)
                || !(target instanceof Player other)
                || self.m_7099_(other);
    }

    public static boolean cloneAllowed(ServerPlayer owner, LivingEntity target) {
        return allowed(owner, target);
    }

    public static boolean skipSolarAttack(LivingAttackEvent event) {
        return clonePair(event.getSource(), event.getEntity());
    }

    public static boolean skipSolarDamage(LivingDamageEvent event) {
        return clonePair(event.getSource(), event.getEntity());
    }

    /**
     * Gives true only when the causing entity is a clone, the target is powered and the pair is
     * allowed.
     */
    private static boolean clonePair(DamageSource source, LivingEntity target) {
        return source.m_7639_() instanceof SupermanClone27 clone && powered(target) && allowed(clone, target);
    }

    /**
     * LOWEST priority lets every other listener change the amount first. The hit is recognised by
     * identity of both the target and the DamageSource built in hurtCapped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        Hit hit = HIT.get();
        if (hit != null && hit.target == event.getEntity() && hit.damage == event.getSource()) {
            // A hit already reduced to zero or below is left alone.
            if (event.getAmount() <= 0F) {
                return;
            }
            // allowed is checked again here, and a pair that is no longer allowed takes nothing.
            if (!allowed(hit.source, hit.target)) {
                event.setAmount(0F);
                return;
            }
            // Reduces the planned amount by how far m_6103_ fell since hurtCapped captured it.
            // Example: amount 10, captured 4, now 1 gives 10 - 3 = 7. A rise is clamped to no
            // change, and a fall larger than the amount gives 0.
            event.setAmount(Math.max(0F, hit.amount - Math.max(0F, hit.absorption - hit.target.m_6103_())));
            lastAmount = hit.amount;
            outgoingEvents++;
            if (hit.target instanceof ServerPlayer player && powered(player)) {
                // Records health at damage time; the end-of-tick handler compares against this
                // value.
                PENDING.add(new Pending(new WeakReference<>(player), player.m_21223_(), player.m_9236_()));
            }
        } else if (event.getEntity() instanceof SupermanClone27 && event.getAmount() > 0F) {
            incomingEvents++;
        }
    }

    /**
     * Returns true whenever the hit landed, including a zero result after the boss limit. It
     * returns false only for the -1 cases.
     */
    public static boolean hurt(SupermanClone27 clone, LivingEntity target, float pve, float pvp, boolean refreshInvulnerability) {
        return hurtCapped(clone, target, pve, pvp, refreshInvulnerability, Float.MAX_VALUE) >= 0F;
    }

    /**
     * Powered targets use the pvp value. Values at or above half of Float.MAX_VALUE act as
     * unlimited and pass through unscaled. Example: pve 6 with scale 1.5 gives 9.
     */
    public static float scaled(LivingEntity target, float pve, float pvp) {
        float base = powered(target) ? pvp : pve;
        return base >= Float.MAX_VALUE * 0.5F ? Float.MAX_VALUE : base * Balance42Config.cloneDamageScale();
    }

    /**
     * Returns -1 when the pair is disallowed, the cap is not positive (including NaN) or m_6469_
     * refuses. It returns 0 when the boss limit leaves nothing, and otherwise the drop in m_21223_
     * plus m_6103_.
     */
    public static float hurtCapped(
            SupermanClone27 clone,
            LivingEntity target,
            float pve,
            float pvp,
            boolean refreshInvulnerability,
            float maximumDistributedDamage
    ) {
        if (!allowed(clone, target) || !(maximumDistributedDamage > 0F)) {
            return -1F;
        }
        float amount = Math.min(scaled(target, pve, pvp), maximumDistributedDamage);
        // Unlimited amounts skip the boss limit.
        if (Balance42.boss(target) && amount < Float.MAX_VALUE * 0.5F) {
            amount = Balance42.limitBoss(target, clone, amount);
            if (!(amount > 0F)) {
                return 0F;
            }
        }
        // The source uses the SolarCombat.HEAT_VISION key and names the clone as cause. The damage
        // handler matches this exact instance.
        DamageSource damage = new DamageSource(
                clone.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(SolarCombat.HEAT_VISION),
                clone
        );
        // Restored only when the hit is refused; a landed hit keeps whatever value m_6469_ left.
        int originalInvulnerability = target.f_19802_;
        if (refreshInvulnerability) {
            target.f_19802_ = 0;
        }
        float beforeTotal = target.m_21223_() + target.m_6103_();
        // m_6469_ can trigger another hurtCapped, so the outer marker is kept here and put back in
        // finally.
        Hit parent = HIT.get();
        HIT.set(new Hit(clone, target, damage, amount, target.m_6103_()));
        try {
            if (!target.m_6469_(damage, amount)) {
                target.f_19802_ = originalInvulnerability;
                return -1F;
            }
            // If m_6084_ is false afterwards, everything counts as dealt. Example: before 20+4=24
            // and after 15+0 gives 9.
            float afterTotal = target.m_6084_() ? target.m_21223_() + target.m_6103_() : 0F;
            float dealt = Math.max(0F, beforeTotal - afterTotal);
            lastDealt = dealt;
            lastPlayerLike = playerLike(target);
            lastPaired = powered(target);
            return dealt;
        } finally {
            if (parent == null) {
                HIT.remove();
            } else {
                HIT.set(parent);
            }
        }
    }

    /**
     * The same clone and fuse keep the record and only extend its end. Example: time 1000 with 3
     * seconds gives until 1000+60+20=1080.
     */
    static void trackBurn(SupermanClone27 clone, LivingEntity target, int fuse, int durationSeconds) {
        Burn burn = BURNS.get(target);
        if (burn == null || burn.fuse != fuse || burn.clone.get() != clone) {
            burn = new Burn(new WeakReference<>(clone), fuse);
            BURNS.put(target, burn);
        }
        burn.until = target.m_9236_().m_46467_() + durationSeconds * 20L + 20L;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void burn(LivingDamageEvent event) {
        // Only damage of type f_268468_ is considered, and the handler exits at once when no burns
        // are tracked.
        if (BURNS.isEmpty() || !event.getSource().m_276093_(DamageTypes.f_268468_)) {
            return;
        }
        LivingEntity target = event.getEntity();
        Burn burn = BURNS.get(target);
        if (burn == null) {
            return;
        }
        SupermanClone27 clone = burn.clone.get();
        // The record is dropped once its clone is collected or its window has passed.
        if (clone == null || target.m_9236_().m_46467_() > burn.until) {
            BURNS.remove(target);
            return;
        }
        // The amount is clamped to the range from 0 up to the fuse's remaining room, so a negative
        // room gives 0.
        float remaining = clone.laserRoom(burn.fuse);
        float allowedDamage = Math.max(0F, Math.min(event.getAmount(), remaining));
        if (allowedDamage < event.getAmount()) {
            event.setAmount(allowedDamage);
            burnClamps++;
        }
        clone.chargeLaser(burn.fuse, allowedDamage);
        lastBurn = allowedDamage;
        // A budget spent to within 0.001 ends the burn. Example: room 2 and event 5 give amount 2,
        // one clamp, then extinguish.
        if (remaining - allowedDamage <= 0.001F) {
            target.m_20095_();
            BURNS.remove(target);
            burnsExtinguished++;
        }
    }

    /**
     * The game time is stored only when the target is player-like.
     */
    public static void markLaserTarget(ServerPlayer owner, LivingEntity target) {
        if (playerLike(target)) {
            owner.getPersistentData().m_128356_("sr_laser26_pvp_tick", owner.m_9236_().m_46467_());
        }
    }

    /**
     * The effect lasts at most 100 ticks, but the FROZEN window uses the full duration plus 2.
     * Example: duration 160 at time 500 gives an effect of 100 and until 662. The entry is stored
     * before m_147207_ so it is visible during that call, and it is removed if the effect is not
     * applied.
     */
    public static boolean addFrozen(SupermanClone27 clone, LivingEntity target, int duration) {
        if (!allowed(clone, target)) {
            return false;
        }
        MobEffectInstance effect = new MobEffectInstance(BriviLia.FROZEN.get(), Math.min(100, duration));
        FreezeApplication parent = FREEZE.get();
        FREEZE.set(new FreezeApplication(target, effect));
        FROZEN.put(target, new Frozen(new WeakReference<>(clone), target.m_9236_().m_46467_() + duration + 2L));
        try {
            boolean applied = target.m_147207_(effect, clone);
            if (!applied) {
                FROZEN.remove(target);
            }
            return applied;
        } finally {
            if (parent == null) {
                FREEZE.remove();
            } else {
                FREEZE.set(parent);
            }
        }
    }

    /**
     * Allows the effect only for the exact entity and effect instance that addFrozen is applying.
     * The return value tells the caller whether it forced ALLOW.
     */
    public static boolean allowFrozen(MobEffectEvent.Applicable event) {
        FreezeApplication freeze = FREEZE.get();
        if (freeze == null || freeze.target != event.getEntity() || freeze.effect != event.getEffectInstance()) {
            return false;
        }
        event.setResult(Event.Result.ALLOW);
        return true;
    }

    /**
     * Also prunes the entry when the clone is gone, the pair is no longer allowed, the window has
     * passed or m_21023_ no longer reports the effect.
     */
    public static boolean hasCloneFrozen(LivingEntity target) {
        Frozen frozen = FROZEN.get(target);
        SupermanClone27 clone = frozen == null ? null : frozen.source.get();
        if (clone == null
                || !allowed(clone, target)
                || target.m_9236_().m_46467_() > frozen.until
                || !target.m_21023_(BriviLia.FROZEN.get())) {
            FROZEN.remove(target);
            return false;
        }
        return true;
    }

    public static boolean keepFrozen(ServerPlayer target, MobEffect effect) {
        return effect == BriviLia.FROZEN.get() && hasCloneFrozen(target);
    }

    /**
     * Uses the ice breath values with invulnerability refreshed, and only while hasCloneFrozen
     * still holds.
     */
    public static boolean frozenHurt(LivingEntity target) {
        Frozen frozen = FROZEN.get(target);
        SupermanClone27 clone = frozen == null ? null : frozen.source.get();
        return clone != null && hasCloneFrozen(target) && hurt(
                clone,
                target,
                Balance42Config.iceBreath(false),
                Balance42Config.iceBreath(true),
                true
        );
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (Pending pending : PENDING) {
            ServerPlayer player = pending.player.get();
            // A player is interrupted only if still present, m_6084_, in the same level, below the
            // recorded health and beaming, and only when m_217043_().m_188499_() also returns
            // true.
            if (player == null
                    || !player.m_6084_()
                    || player.m_9236_() != pending.level
                    || !(player.m_21223_() < pending.before)
                    || !beamActive(player)
                    || !player.m_217043_().m_188499_()) {
                continue;
            }
            Cut25Server.stop(player);
            PowerEvents.handleAction(player, 2);
            player.getPersistentData().m_128379_("sr_laser26_interrupted", true);
            playerInterrupts++;
        }
        PENDING.clear();
        // Iterates over a copy because hasCloneFrozen removes entries, which would break iteration
        // over keySet directly.
        for (LivingEntity target : new ArrayList<>(FROZEN.keySet())) {
            hasCloneFrozen(target);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        FROZEN.clear();
        PENDING.clear();
        BURNS.clear();
        // ThreadLocal.remove clears only the values of the thread handling this event.
        HIT.remove();
        FREEZE.remove();
    }

    private static final class Burn {
        final WeakReference<SupermanClone27> clone;
        final int fuse;
        /**
         * trackBurn moves this forward each time the same clone and fuse burn again.
         */
        long until;

        Burn(WeakReference<SupermanClone27> clone, int fuse) {
            this.clone = clone;
            this.fuse = fuse;
        }
    }

    /**
     * absorption holds m_6103_ as it was when the hit started.
     */
    private record Hit(SupermanClone27 source, LivingEntity target, DamageSource damage, float amount, float absorption) {
    }

    private record FreezeApplication(LivingEntity target, MobEffectInstance effect) {
    }

    private record Frozen(WeakReference<SupermanClone27> source, long until) {
    }

    /**
     * level is compared by identity only.
     */
    private record Pending(WeakReference<ServerPlayer> player, float before, Object level) {
    }
}
