package dev.brivilia.punch24;

import dev.brivilia.BriviLia;
import dev.brivilia.balance42.Balance42Config;
import dev.brivilia.network.AbilityStatePacket;
import dev.brivilia.power.AdvancedPowers;
import dev.brivilia.power.Energy26;
import dev.brivilia.power.PowerEvents;
import dev.brivilia.power.PunchTerrain7;
import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.uplift37.Uplift37Server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server authority for the charged punch and the jab combo.
 *
 * <p>A charge is kept alive by client heartbeats and dropped when they stall or the player
 * changes level. A release resolves three server ticks later against whatever entity is on
 * the crosshair at that moment.</p>
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class Punch24Server {
    /** Base punch reach, in blocks; the charged strike adds up to one block. */
    public static final double REACH = 6.0;
    /** Reach of a combo jab, in blocks. */
    public static final double JAB_REACH = 5.0;

    /** A stored charge, keyed by player. */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    /** A released charge waiting three server ticks before its hit resolves. */
    private static final Map<UUID, Strike> STRIKES = new HashMap<>();
    /** Combo state: alternating side `0/1` and a small queue of pending jabs. */
    private static final Map<UUID, Jabs> JABS = new HashMap<>();

    /** Per-attacker landed hit count, charged hits and jabs alike. */
    private static final Map<UUID, Integer> HITS = new HashMap<>();

    /** Per-attacker damage of the last landed hit. */
    private static final Map<UUID, Float> DAMAGES = new HashMap<>();

    /** Launched entities and the game time at which their tracking expires. */
    private static final Map<LivingEntity, Long> LAUNCHED = new WeakHashMap<>();

    /** The single entity whose jab knockback must be blocked while a combo deals damage. */
    private static LivingEntity noKnockback;

    // ---------- inspection counters ----------
    public static int strikesResolved;
    public static int chargedHits, impactsWithoutEntity;
    public static int jabsThrown, jabHits, jabKnockbackCancelled, jabBlocked;
    public static int chargedBlocked, rejectedActions;
    public static float lastStrikePower = -1f;
    public static float lastStrikeDamage;
    public static double lastLaunchSpeed;
    public static double lastLaunchUp;
    public static float lastJabDamage;
    public static int lastJabSide = -1;
    public static boolean lastTargetPvp;
    public static String lastTargetType = "";
    public static int lastTerrainBlocks;
    public static int cloneResets;

    private Punch24Server() {
    }

    // ================= gating =================

    private static int clock(ServerPlayer p) {
        // Server tick counter as an int. All charge, strike and jab timestamps in this class are
        // on this clock.
        return p.f_8924_.m_129921_();
    }

    /**
     * Gate every attack path: energy available, no combo flag or active uplift, suit worn,
     * alive and free to act, and no conflicting ability running.
     */
    public static boolean permitted(ServerPlayer p) {
        if (!Energy26.available(p)) return false;
        // The combo flag and an active uplift each deny the action outright, before the suit and
        // ability checks.
        boolean blocked = p.getPersistentData().m_128471_("sr_combo24");
        if (Uplift37Server.active(p)) blocked = true;
        if (!blocked) {
            if (!PowerEvents.hasSuit(p) || !p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_5803_()) return false;
            AbilityStatePacket s = PowerEvents.abilityState(p);
            if (s.ultimatePhase() != 0 || s.blastTicks() != 0 || s.clapTicks() != 0
                    || s.throwTicks() != 0 || s.grabbedEntityId() >= 0 || s.coldTicks() != 0
                    || s.superBreathTicks() != 0) return false;
            return true;
        }
        return false;
    }

    /**
     * Handles one punch request from the client.
     */
    public static void action(ServerPlayer p, int action) {
        // Action 3 cancels even when the player is otherwise not permitted, so a cancel request is
        // always honoured.
        if (action == 3) { cancel(p); return; }
        if (!permitted(p)) {
            // A denied heartbeat (2) ends the charge quietly. Other denied actions count as
            // rejections and force a clear sync.
            if (action != 2) { rejectedActions++; reject(p); } else cancel(p);
            return;
        }
        int now = clock(p);
        UUID id = p.m_20148_();
        switch (action) {
            case 0 -> {
                // A repeated start is ignored, so the original start tick, and with it the charge
                // length, is kept.
                if (CHARGES.containsKey(id)) return;
                PowerEvents.handleAction(p, 2);
                CHARGES.put(id, new Charge(now, now, p.m_9236_()));
                Punch24Net.sync(p, 1, 0, p.m_20185_(), p.m_20186_(), p.m_20189_());
            }
            case 2 -> {
                Charge c = CHARGES.get(id);
                if (c != null) c.heartbeat = now;
            }
            case 1 -> {
                Charge c = CHARGES.remove(id);
                // A stale charge or one from another level is rejected; a short hold becomes a jab.
                if (c == null || now - c.heartbeat > 30 || c.level != p.m_9236_()) {
                    reject(p); return;
                }
                // A release within 3 ticks becomes a side-0 jab. Past that, progress counts from
                // the 5-tick tap window: held 25 gives (25-5)/40 = 0.5 and 60 damage. Held 3 to 5
                // still stores a strike at minimum damage.
                int held = Math.max(0, now - c.start);
                if (held < 3) { queueJab(p, 0); return; }
                float power = PunchCharge24.progress(held);
                // Power and damage are fixed here at release, and the hit resolves STRIKE_DELAY
                // ticks later.
                STRIKES.put(id, new Strike(now + PunchCharge24.STRIKE_DELAY, power,
                        PunchCharge24.damageForProgress(power), p.m_9236_()));
                Punch24Net.sync(p, 2, held, power, p.m_20185_(), p.m_20186_(), p.m_20189_());
            }
            // A jab input discards any held charge without storing a strike.
            case 4 -> { CHARGES.remove(id); queueJab(p, 0); }
            case 5 -> { CHARGES.remove(id); queueJab(p, 1); }
            default -> { }
        }
    }

    /**
     * Ticks the current charge has been held, or -1 when none is held.
     */
    public static int chargeTicks(ServerPlayer p) {
        Charge c = CHARGES.get(p.m_20148_());
        return c == null ? -1 : Math.max(0, clock(p) - c.start);
    }

    /**
     * Progress of the held charge, or -1 when none is held.
     */
    public static float chargeProgress(ServerPlayer p) {
        int t = chargeTicks(p);
        return t < 0 ? -1f : PunchCharge24.progress(t);
    }

    public static int hitCount(ServerPlayer p) {
        return HITS.getOrDefault(p.m_20148_(), 0);
    }

    public static float lastDamage(ServerPlayer p) {
        return DAMAGES.getOrDefault(p.m_20148_(), 0f);
    }

    public static int pendingJabs(ServerPlayer p) {
        Jabs j = JABS.get(p.m_20148_());
        return j == null ? 0 : j.pending;
    }

    /** Drop every bit of state for a player: held charge, queued strike and pending jabs. */
    public static void cancel(ServerPlayer p) {
        UUID id = p.m_20148_();
        // The clear sync is only sent when something was actually dropped, so repeated cancels
        // stay quiet. The Jabs entry is kept so its nextAt pacing survives.
        boolean had = CHARGES.remove(id) != null;
        had |= STRIKES.remove(id) != null;
        Jabs j = JABS.get(id);
        if (j != null && j.pending > 0) { j.pending = 0; had = true; }
        if (had) Punch24Net.sync(p, 0, 0, 0.0, 0.0, 0.0);
    }

    /**
     * Unlike cancel, this always sends a clear sync, so the client is told to reset even when the
     * server held nothing.
     */
    private static void reject(ServerPlayer p) {
        UUID id = p.m_20148_();
        CHARGES.remove(id);
        STRIKES.remove(id);
        Jabs j = JABS.get(id);
        if (j != null) j.pending = 0;
        Punch24Net.sync(p, 0, 0, 0.0, 0.0, 0.0);
    }

    // ---------- combo ----------

    /**
     * Throw a jab right away when nothing is queued and the interval has passed (and any
     * pending strike has resolved); otherwise queue its side, up to two.
     */
    private static void queueJab(ServerPlayer p, int side) {
        Jabs j = JABS.computeIfAbsent(p.m_20148_(), k -> new Jabs());
        Strike s = STRIKES.get(p.m_20148_());
        // A jab may not land before the tick after a pending strike resolves. A strike at 100 with
        // nextAt 90 gives 101.
        int earliest = s == null ? j.nextAt : Math.max(j.nextAt, s.at + 1);
        int now = clock(p);
        // While anything is queued, a new tap goes behind it, so taps keep their order even once
        // the interval has passed.
        if (j.pending == 0 && now >= earliest) {
            jab(p, side);
            j.nextAt = now + PunchCharge24.JAB_INTERVAL;
        } else if (j.pending < Jabs.MAX) {
            j.sides[j.pending++] = side;
        } // else the tap is dropped
    }

    // ================= tick =================

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        UUID id = p.m_20148_();
        Charge c = CHARGES.get(id);
        Strike s = STRIKES.get(id);
        Jabs j = JABS.get(id);
        boolean jabbing = j != null && j.pending > 0;
        // Idle players return before the permission check, so the gate only runs while something
        // is in flight.
        if (c == null && s == null && !jabbing) return;
        if (!permitted(p)) { cancel(p); return; }
        int now = clock(p);

        if (c != null) {
            // A charge whose heartbeats stop or whose owner changes level is discarded.
            if (now - c.heartbeat > 30 || c.level != p.m_9236_()) {
                cancel(p);
                return;
            }
            int held = now - c.start;
            // Progress is resent every 10 held ticks.
            if (held > 0 && held % 10 == 0) {
                Punch24Net.sync(p, 1, held, PunchCharge24.progress(held),
                        p.m_20185_(), p.m_20186_(), p.m_20189_());
            }
        }
        if (s != null && now >= s.at) {
            // The strike is removed before resolving, so it resolves at most once. A strike stored
            // on another level is dropped without effect.
            STRIKES.remove(id);
            if (s.level == p.m_9236_()) strike(p, s);
        }
        // Release the next queued jab once no strike was pending at the start of this tick.
        if (jabbing && now >= j.nextAt && s == null && !STRIKES.containsKey(id)) {
            // The queue has two slots, so moving slot 1 into slot 0 is the whole dequeue.
            int side = j.sides[0];
            j.sides[0] = j.sides[1];
            j.pending--;
            jab(p, side);
            j.nextAt = now + PunchCharge24.JAB_INTERVAL;
        }
    }

    // ================= resolution =================

    private static void strike(ServerPlayer p, Strike s) {
        strikesResolved++;
        lastStrikePower = s.power;
        lastStrikeDamage = s.damage;
        // Reach grows with power, from 6 blocks at zero charge to 7 at full.
        LivingEntity target = target(p, REACH + 1.0 * s.power);
        if (target == null) {
            int blocks = PunchTerrain7.strike(p, s.power);
            lastTerrainBlocks = blocks;
            impactsWithoutEntity++;
            // When nothing broke, the effect point falls back to 2.2 blocks ahead of the eye.
            Vec3 at = blocks > 0 && PunchTerrain7.lastImpact != null ? PunchTerrain7.lastImpact
                    : p.m_146892_().m_82549_(p.m_20154_().m_82490_(2.2));
            // A radius of 1.26 gives 13. Math.max below keeps a tiny radius from reading as zero.
            int radiusTenths = blocks > 0 ? Math.round(PunchTerrain7.lastRadius * 10f) : 0;
            // Extra carries the effect radius in tenths; zero means nothing broke.
            Punch24Net.sync(p, 4, blocks > 0 ? Math.max(1, radiusTenths) : 0,
                    s.power, at.f_82479_, at.f_82480_, at.f_82481_);
            return;
        }
        lastTargetPvp = Pvp26.paired(p, target);
        lastTargetType = target.m_6095_().m_147048_();
        DamageSource source = p.m_269291_().m_269075_(p);
        // Outside PvP, bypass i-frames so the charged hit is not swallowed.
        int immunity = target.f_19802_;
        if (!lastTargetPvp) target.f_19802_ = 0;
        boolean hurt = Pvp26.chargedHurt(target, source, s.damage);
        // A refused hit puts the saved immunity back, leaving the target's protection as it was.
        if (!hurt) { target.f_19802_ = immunity; chargedBlocked++; return; }
        chargedHits++;
        HITS.merge(p.m_20148_(), 1, Integer::sum);
        DAMAGES.put(p.m_20148_(), s.damage);
        Pvp26.markBleeding(target, p);
        launch(target, p.m_146908_(), s.power);
        // Extra carries the rounded damage. The effect point sits at 55% of the target's height.
        Punch24Net.sync(p, 3, Math.round(s.damage), s.power,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_());
    }

    private static void jab(ServerPlayer p, int side) {
        jabsThrown++;
        lastJabSide = side;
        LivingEntity target = target(p, JAB_REACH);
        if (target == null) {
            Vec3 aim = p.m_146892_().m_82549_(p.m_20154_().m_82490_(1.6));
            Punch24Net.sync(p, 5, side, 0f, aim.f_82479_, aim.f_82480_, aim.f_82481_);
            return;
        }
        boolean pvp = Pvp26.paired(p, target);
        float amount = Balance42Config.punchTap(pvp);
        lastTargetPvp = pvp;
        lastTargetType = target.m_6095_().m_147048_();
        DamageSource source = p.m_269291_().m_269075_(p);
        int immunity = target.f_19802_;
        boolean hurt = false;
        // The previous value is restored in the finally block, so an exception in comboHurt cannot
        // leave an entity stuck without knockback.
        LivingEntity previous = noKnockback;
        noKnockback = target;
        try {
            if (!pvp) target.f_19802_ = 0;
            hurt = Pvp26.comboHurt(target, source, amount);
        } finally {
            noKnockback = previous;
            if (!hurt) target.f_19802_ = immunity;
        }
        if (hurt) {
            jabHits++;
            lastJabDamage = amount;
            HITS.merge(p.m_20148_(), 1, Integer::sum);
            DAMAGES.put(p.m_20148_(), amount);
        } else jabBlocked++;
        // Bits: side, jab marker, PvP target, damage applied.
        int flags = side | 2 | (pvp ? 4 : 0)
                | (hurt ? 8 : 0);
        // A side-1 jab that damaged a PvP target sends 1|2|4|8 = 15.
        Punch24Net.sync(p, 5, flags, 0f, target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_());
    }

    /**
     * Launch a hit target along the striker's aim at a charge-scaled horizontal speed with
     * an upward lift, and track it so its fall distance is cleared while airborne. Frozen
     * targets are not launched.
     */
    public static void launch(LivingEntity target, float yaw, float power) {
        // Frozen targets keep their velocity and are not tracked.
        if (target.m_21023_(BriviLia.FROZEN.get())) return;
        double speed = PunchCharge24.launchSpeed(PunchCharge24.knockbackBlocks(power));
        double up = PunchCharge24.launchUp(speed);
        Vec3 dir = AdvancedPowers.impactForward(yaw);
        target.m_6853_(false);
        target.m_20334_(dir.f_82479_ * speed, up, dir.f_82481_ * speed);
        target.f_19864_ = true;
        target.f_19789_ = 0f;
        lastLaunchSpeed = speed;
        lastLaunchUp = up;
        // Tracking expires 80 game ticks after launch. Until then, or until it lands, serverTick
        // keeps clearing its fall distance.
        LAUNCHED.put(target, target.m_9236_().m_46467_() + 80L);
    }

    /** The living entity on the crosshair within {@link #REACH} at this instant, or null. */
    public static LivingEntity target(ServerPlayer p) {
        return target(p, REACH);
    }

    public static LivingEntity target(ServerPlayer p, double reach) {
        Vec3 eye = p.m_146892_();
        Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(reach));
        net.minecraft.world.phys.BlockHitResult block = p.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        Vec3 stop = block.m_82450_();
        // Candidates must be closer than the first block collider, so entities behind walls are
        // skipped. The small epsilon keeps one lying exactly at the block hit point.
        double best = eye.m_82557_(stop) + 1e-7;
        LivingEntity found = null;
        // The search box spans the clipped ray, grown by 0.75. Each entity's box is grown by 0.3,
        // and the nearest intersection wins.
        for (LivingEntity e : p.m_9236_().m_45976_(LivingEntity.class,
                new AABB(eye, stop).m_82400_(0.75))) {
            if (!AdvancedPowers.canAffect(p, e) || !p.m_142582_(e)) continue;
            java.util.Optional<Vec3> hit = e.m_20191_().m_82400_(0.3).m_82371_(eye, stop);
            if (hit.isPresent()) {
                double d = eye.m_82557_(hit.get());
                if (d < best) { best = d; found = e; }
            }
        }
        return found;
    }

    // ================= fall rules =================

    /**
     * Cancels knockback on the current jab target while the jab's damage is applied.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void knockback(LivingKnockBackEvent e) {
        // The match is by identity, so only the jab's own target loses knockback. HIGH priority
        // cancels it before normal-priority listeners run.
        if (noKnockback != null && e.getEntity() == noKnockback) {
            e.setCanceled(true);
            jabKnockbackCancelled++;
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || LAUNCHED.isEmpty()) return;
        java.util.Iterator<Map.Entry<LivingEntity, Long>> it = LAUNCHED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Long> entry = it.next();
            LivingEntity t = entry.getKey();
            // Dead or expired entries are pruned. Being weak, the map also lets unreferenced
            // entities drop out.
            if (t == null || !t.m_6084_() || t.m_9236_().m_46467_() > entry.getValue()) {
                it.remove();
                continue;
            }
            t.f_19789_ = 0f; // no fall damage while the launch is tracked
            // Stop tracking once it rests on the ground, but not in the first six ticks.
            if (t.m_20096_() && t.m_20184_().m_165925_() < 1.0e-2
                    && t.m_9236_().m_46467_() > entry.getValue() - 80L + 6L) {
                it.remove();
            }
        }
    }

    // ================= cleanup =================

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // cancel runs first, while the Jabs entry still exists; then the per-player statistics are
        // removed.
        cancel(p);
        HITS.remove(p.m_20148_());
        DAMAGES.remove(p.m_20148_());
        JABS.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) cancel(p);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        if (!(e.getOriginal() instanceof ServerPlayer original)) return;
        // Keyed by the original's UUID. Hit count and last damage are left in place across the
        // clone.
        UUID id = original.m_20148_();
        boolean had = CHARGES.remove(id) != null;
        had |= STRIKES.remove(id) != null;
        had |= JABS.remove(id) != null;
        if (had) cloneResets++;
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Static state outlives a server instance in the same process, so everything is cleared on
        // stop.
        CHARGES.clear();
        STRIKES.clear();
        JABS.clear();
        HITS.clear();
        DAMAGES.clear();
        LAUNCHED.clear();
        noKnockback = null;
    }

    public static int launchedCount() {
        return LAUNCHED.size();
    }

    public static java.util.ArrayList<UUID> chargingPlayers() {
        // Returns a copy, so callers cannot change the charge map.
        return new java.util.ArrayList<>(CHARGES.keySet());
    }

    private static final class Charge {
        final int start;
        int heartbeat;
        /**
         * Compared by identity against the player's current level.
         */
        final Object level;

        Charge(int start, int heartbeat, Object level) {
            this.start = start; this.heartbeat = heartbeat; this.level = level;
        }
    }

    /** A released charge waiting for its three-tick final-hit window. */
    private record Strike(int at, float power, float damage, Object level) {
    }

    /** Alternating Left/Right jab state with a tiny pending queue. */
    private static final class Jabs {
        static final int MAX = 2;
        /**
         * This starts at 0, so the first jab is never delayed.
         */
        int nextAt;
        /** Sides queued while the previous hit's recovery is still running. */
        final int[] sides = new int[MAX];
        int pending;
    }
}
