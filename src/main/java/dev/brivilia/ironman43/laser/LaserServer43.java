package dev.brivilia.ironman43.laser;

import dev.brivilia.balance42.Balance42;
import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.power.Energy26;
import dev.brivilia.pvp26.Pvp26;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server authority for the Iron Man laser — the state machine, timing, energy, and damage.
 *
 * <p>The client only reports press, hold and release (act). Hand choice, aim, range,
 * cooldown, energy cost and hits are all computed here, per server tick, from server-side
 * clocks.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class LaserServer43 {

    private LaserServer43() {}

    // ------------------------------------------------------------------ state

    static final int IDLE = 0, FORM = 1, BEAM = 2;

    static final class St {
        int phase = IDLE;
        long formStart, beamStart, lastBeat;
        /** Release seen during BEAM; the beam ends once past its minimum length. */
        boolean released;
        /** Long.MIN_VALUE = no cooldown yet = ready. */
        long cooldownUntil = Long.MIN_VALUE;
        long nextPulse;
        final BlockPos[] heatBlock = new BlockPos[2];
        final int[] heatTicks = new int[2];
        /* dirty-gated self-sync so we never spam the client */
        float sentEnergy = -1f;
        long sentAt = Long.MIN_VALUE;
        boolean sentCooling;
        /** Hand mask chosen at press time and used until the burst ends. */
        int hands = 3;
    }

    /**
     * The hand mask selected when this player pressed the laser; 0 while idle or untracked.
     */
    static int hands(Player p) {
        // Returns 0 for idle or untracked players, so only a running form or beam reports a mask.
        St s = STATES.get(p.m_20148_());
        return s == null || s.phase == IDLE ? 0 : s.hands;
    }

    /** Per-player laser state, keyed by player UUID. */
    static final Map<UUID, St> STATES = new HashMap<>();

    /** The target, source and exact amount of the PVP laser hit currently being applied. */
    private static final ThreadLocal<Final> FINAL = new ThreadLocal<>();

    // ------------------------------------------------------------------ observability
    // Plain server-side counters for diagnostics.

    public static long presses, forms, cancels;
    public static long burstsStarted, burstsStopped;
    public static long deniedCooldown, deniedEnergy, deniedBusy, deniedFiring;
    /** Hand mask used by the last pulse. */
    public static int lastLaserHands;
    public static long pulses, hits, pveHits, pvpHits, bossLimited, blocksBroken;
    public static int maxBodiesPerPulse, bodiesCut;
    /** PVE/PVP damage amount of the last hit, the final amount dealt, and total energy spent. */
    public static float lastPve, lastPvp, lastFinal, energySpent;

    /** A PVP hit whose final damage amount is pinned by ironmanLaserFinal. */
    record Final(LivingEntity target, DamageSource source, float amount) {}
    /** 0 released, 1 burst cap, 2 depletion, 3 interrupted. -1 = no burst yet. */
    public static int lastStopReason = -1;
    public static int lastBurstTicks;
    public static String lastKind = "", lastTargetType = "", lastOrigin = "", lastEnd = "";
    /** Ids of every entity the laser has hurt since the last QA reset. */
    private static final Set<Integer> CUT = new HashSet<>();

    // ------------------------------------------------------------------ input

    static St state(ServerPlayer p) {
        // State is created on first access. Logout, shutdown and the tick loop remove it.
        return STATES.computeIfAbsent(p.m_20148_(), k -> new St());
    }

    public static boolean active(Player p) {
        St s = STATES.get(p.m_20148_());
        return s != null && s.phase != IDLE;
    }

    /**
     * Client input: 1 press, 2 hold beat, 3 release.
     */
    public static void act(ServerPlayer p, int action) {
        if (p == null) return;
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        switch (action) {
            /** Reaches press() even when unarmed; press() decides what happens. */
            case 1 -> press(p, s, now);
            // Beats while idle are ignored, so a stale beat cannot extend the next form.
            case 2 -> { if (s.phase != IDLE) s.lastBeat = now; }
            case 3 -> {
                if (s.phase == FORM) cancel(p, s);
                else if (s.phase == BEAM) {
                    s.released = true;
                    /** Past the 4-tick minimum: stop now. Inside it: beamTick stops it later. */
                    if (now - s.beamStart >= 4) stop(p, s, now, 0);
                }
            }
            default -> { }
        }
    }

    static void press(ServerPlayer p, St s, long now) {
        presses++;
        // A press while a form or beam is running only refreshes the beat and counts as a press.
        if (s.phase != IDLE) {
            /** In flight already — treat as a live beat. */
            s.lastBeat = now;
            return;
        }
        /**
         * Unarmed or sleeping: nothing forms; a suit wearer is told why.
         */
        if (!(IronManLaser43.armed(p) && !p.m_5803_())) {
            if (!p.m_5803_() && IronManLaser43.wearer(p)) {
                IronManLaser43.refuse(p);
            }
            return;
        }
        // Only the first failing check is reported, in this order. Deny codes: 3 busy, 4 another
        // weapon firing, 1 cooldown, 2 energy.
        int deny = 0;
        if (IronManLaser43.busy(p)) { deniedBusy++; deny = 3; }
        else if (IronManLaser43.othersFiring(p)) { deniedFiring++; IronManLaser43.firingRefusals++; deny = 4; }
        else if (s.cooldownUntil != Long.MIN_VALUE && now < s.cooldownUntil) { deniedCooldown++; deny = 1; }
        else if (Energy26.energy(p) < LaserConfig43.energyToStart()) {
            deniedEnergy++; deny = 2;
        }
        if (deny != 0) {
            sendSelf(p, s, now, deny);
            LaserNet43.to(p, LaserNet43.Fx.of(4, p.m_19879_(), 0, 0));
            return;
        }
        /** The hand set is decided once per activation, not per pulse. */
        s.hands = IronManLaser43.pickHands(p);
        s.phase = FORM;
        s.formStart = now;
        s.lastBeat = now;
        s.released = false;
        forms++;
        LaserNet43.fxOthers(p, LaserNet43.Fx.of(1, p.m_19879_(), s.hands, 0));
    }

    static void cancel(ServerPlayer p, St s) {
        s.phase = IDLE;
        cancels++;
        LaserNet43.fx(p, LaserNet43.Fx.of(4, p.m_19879_(), 0, 0));
    }

    /** Held through the form window: gate energy again, spend the start cost, fire. */
    static void light(ServerPlayer p, St s, long now) {
        // Energy is checked again because it may have dropped during the 14-tick form. The start
        // cost is only spent here, never at press.
        if (Energy26.energy(p) < LaserConfig43.energyToStart()) {
            deniedEnergy++;
            s.phase = IDLE;
            LaserNet43.fx(p, LaserNet43.Fx.of(4, p.m_19879_(), 0, 0));
            sendSelf(p, s, now, 2);
            return;
        }
        spend(p, LaserConfig43.energyToStart());
        s.phase = BEAM;
        s.beamStart = now;
        s.nextPulse = now; // the first pulse cuts on the tick the beam starts
        for (int h = 0; h < 2; h++) { s.heatBlock[h] = null; s.heatTicks[h] = 0; }
        burstsStarted++;
        LaserNet43.fx(p, LaserNet43.Fx.of(2, p.m_19879_(), s.hands, 0));
    }

    /** The single stop path: phase, cooldown, observability, and the local snapshot. */
    static void stop(ServerPlayer p, St s, long now, int reason) {
        // The burst length is read before the phase resets. It is the raw tick count since the
        // beam started.
        lastBurstTicks = (int) (now - s.beamStart);
        s.phase = IDLE;
        s.released = false;
        // Every stop, whether released, capped, depleted or interrupted, starts a full cooldown.
        s.cooldownUntil = now + LaserConfig43.cooldownTicks();
        burstsStopped++;
        lastStopReason = reason;
        LaserNet43.fx(p, LaserNet43.Fx.of(3, p.m_19879_(), reason, lastBurstTicks));
        sendSelf(p, s, now, 0);
    }

    static void spend(ServerPlayer p, float amount) {
        if (amount <= 0f) return;
        Energy26.setEnergy(p, Energy26.energy(p) - amount);
        energySpent += amount;
    }

    /** Authoritative snapshot to the owner. EXACT remaining server ticks: no rounding-up. */
    static void sendSelf(ServerPlayer p, St s, long now, int deny) {
        // The sentinel is tested before subtracting, because now minus Long.MIN_VALUE would
        // overflow. Tick values are clamped to 32767 so they fit a short.
        long left = s.cooldownUntil == Long.MIN_VALUE ? 0 : Math.max(0, s.cooldownUntil - now);
        float energy = Energy26.energy(p);
        s.sentEnergy = energy;
        s.sentAt = now;
        s.sentCooling = left > 0;
        LaserNet43.to(p, new LaserNet43.Self(energy, (short) Math.min(32767, left),
                (float) LaserConfig43.range(), (short) LaserConfig43.maxBurstTicks(),
                (short) Math.min(32767, LaserConfig43.cooldownTicks()), LaserConfig43.energyToStart(),
                (byte) deny));
    }

    // ------------------------------------------------------------------ tick

    /**
     * The single server-side clock: advances forms and beams and re-syncs owners whose
     * cooldown ended or whose energy drifted.
     */
    @SubscribeEvent
    public static void ironmanLaserTick(TickEvent.ServerTickEvent e) {
        // The state machine advances once per server tick, at the END phase only.
        if (e.phase != TickEvent.Phase.END || STATES.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Iterator<Map.Entry<UUID, St>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, St> en = it.next();
            ServerPlayer p = server.m_6846_().m_11259_(en.getKey());
            // Players the server no longer lists are dropped here. Removal must go through the
            // iterator while the map is being walked.
            if (p == null) { it.remove(); continue; }
            St s = en.getValue();
            long now = p.m_9236_().m_46467_();
            // Arming is checked against the hand mask chosen at press. If that no longer holds, a
            // form cancels and a beam stops with reason 3.
            boolean ok = IronManLaser43.armed(p, s.hands) && !p.m_5803_();

            if (s.phase == FORM) {
                // The stale-beat check comes before the light check. A hold that stopped beating
                // cancels instead of firing. Example: a press at tick 100 with beats kept up
                // lights at tick 114.
                if (!ok || now - s.lastBeat > 14) cancel(p, s);
                else if (now - s.formStart >= 14) light(p, s, now);
            }
            // This is not else-if on purpose. A form that lights this tick enters beamTick on the
            // same tick at age 0, and since nextPulse equals now, the first pulse fires at once.
            if (s.phase == BEAM) beamTick(p, s, now, ok);

            /** Re-sync when the cooldown ends, or at most once a second on an energy change. */
            boolean cooling = s.cooldownUntil != Long.MIN_VALUE && now < s.cooldownUntil;
            // The energy re-sync needs at least 20 ticks since the last snapshot and a change of
            // at least 1, so small drift never sends a packet.
            if ((s.sentCooling && !cooling)
                    || (now - s.sentAt >= 20 && Math.abs(Energy26.energy(p) - s.sentEnergy) >= 1f)) {
                sendSelf(p, s, now, 0);
            }
        }
    }

    static void beamTick(ServerPlayer p, St s, long now, boolean ok) {
        long age = now - s.beamStart;
        if (!ok) { stop(p, s, now, 3); return; }
        if (age >= LaserConfig43.maxBurstTicks()) { stop(p, s, now, 1); return; }
        /** Past the 4-tick minimum: a release, or 14 ticks without a beat, ends the beam. */
        if (age >= 4 && (s.released || now - s.lastBeat > 14)) {
            stop(p, s, now, 0);
            return;
        }
        /** Per-tick upkeep after the first tick; running dry stops the beam. */
        if (age > 0) {
            float cost = LaserConfig43.energyPerSecond() / 20f;
            if (Energy26.energy(p) < cost && cost > 0f) {
                stop(p, s, now, 2);
                return;
            }
            spend(p, cost);
        }
        if (now < s.nextPulse) return;
        // Pulses come every 2 ticks from the first one, even when upkeep or other checks ran this
        // tick.
        s.nextPulse = now + 2;
        pulse(p, s);
    }

    // ------------------------------------------------------------------ pulse

    static void pulse(ServerPlayer p, St s) {
        pulses++;
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1f);
        LaserAim43.Hit aim = LaserAim43.aim(p, eye, look, LaserConfig43.range());

        /** Damage is DPS sliced over a 2-tick pulse. */
        float k = 0.1f;
        // Ids go into a set, so a body cut by both hands in one pulse counts once toward
        // maxBodiesPerPulse.
        Set<Integer> pulseBodies = new HashSet<>();
        boolean first = true;
        for (int h = 0; h < 2; h++) {
            // Bit 0 and bit 1 select the two hands, so mask 3 fires both.
            if ((s.hands >> h & 1) == 0) continue;
            /** Each hand's beam runs from its lens to the aim point. */
            Vec3 from = IronManLaser43.lens(p, h, aim.pos, 1f);
            LaserAim43.Hit line = LaserAim43.line(p, from, aim.pos);
            if (first) {
                first = false;
                lastLaserHands = s.hands;
                lastOrigin = String.format("%.2f %.2f %.2f", from.f_82479_, from.f_82480_, from.f_82481_);
                lastEnd = String.format("%.2f %.2f %.2f", line.pos.f_82479_, line.pos.f_82480_, line.pos.f_82481_);
            }
            List<LivingEntity> bodies = LaserAim43.cut(p, from, line.pos, LaserConfig43.laserRadius());
            for (LivingEntity t : bodies) {
                if (hurt(p, t, LaserConfig43.damagePerSecond() * k,
                        LaserConfig43.vsHeroesPerSecond() * k, "ironman_laser")) {
                    pulseBodies.add(t.m_19879_());
                    CUT.add(t.m_19879_());
                }
            }
            if (line.block != null && LaserConfig43.breaksBlocks()
                    && p.m_9236_() instanceof ServerLevel level) {
                if (!line.block.equals(s.heatBlock[h])) { s.heatBlock[h] = line.block; s.heatTicks[h] = 0; }
                // Heat rises by 2 per pulse to match the pulse spacing. Example: a blockBreakTicks
                // of 20 breaks a block after 10 pulses on the same block. Aiming at another block
                // restarts the count.
                if ((s.heatTicks[h] += 2) >= LaserConfig43.blockBreakTicks()) {
                    s.heatTicks[h] = 0;
                    burn(p, level, line.block);
                }
            } else { s.heatBlock[h] = null; s.heatTicks[h] = 0; }
        }
        maxBodiesPerPulse = Math.max(maxBodiesPerPulse, pulseBodies.size());
        bodiesCut = CUT.size();
    }

    /**
     * Breaks a heated block if it is breakable, within the hardness limit, mob griefing is
     * on and the player may build.
     */
    static void burn(ServerPlayer p, ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        float hardness = state.m_60800_(level, pos);
        if (state.m_60795_() || hardness < 0f || hardness > LaserConfig43.maxBlockHardness()
                || !level.m_46469_().m_46207_(GameRules.f_46132_) || !p.m_36326_()) return;
        /** Posted as a player break so other mods can see or veto it. */
        BlockEvent.BreakEvent ev = new BlockEvent.BreakEvent(level, pos, state, p);
        // Forge returns true when a listener cancelled the break, and then the block stays.
        if (MinecraftForge.EVENT_BUS.post(ev)) return;
        level.m_46953_(pos, true, p);
        blocksBroken++;
    }

    // ------------------------------------------------------------------ damage

    /**
     * Whether the target takes the PVP amount instead of the PVE amount.
     */
    public static boolean pvpTarget(LivingEntity t) {
        try {
            // Anything the balance layer throws is swallowed, and the fallback below decides.
            if (Balance42.pvpTarget(t)) return true;
        } catch (Throwable ignored) {
        }
        // Fallback if the balance layer fails or declines.
        return t instanceof Player pl && IronManLaser43.deployed(pl);
    }

    /** Self/dead/removed/spectator/creative rules — and armour stands are never cut. */
    static boolean valid(ServerPlayer caster, Entity e) {
        if (!(e instanceof LivingEntity t) || e == caster || !t.m_6084_()
                || t.m_213877_() || t instanceof ArmorStand) return false;
        if (t instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) return false;
        try {
            return CombatProfile27.allowed(caster, t);
        } catch (RuntimeException ex) {
            return !caster.m_7307_(t);
        }
    }

    static DamageSource source(ServerPlayer caster) {
        return new DamageSource(caster.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(IronManLaser43.DAMAGE), caster);
    }

    /**
     * One laser pulse against one entity. PVP targets take the exact PVP amount; others go
     * through {@link Pvp26} and may be set on fire. The target's motion is left unchanged.
     */
    public static boolean hurt(ServerPlayer caster, LivingEntity t, float pve, float pvp, String kind) {
        if (!valid(caster, t)) return false;
        boolean vs = pvpTarget(t);
        float amount = vs ? pvp : pve;
        // This also rejects NaN amounts.
        if (!(amount > 0f)) return false;
        DamageSource src = source(caster);
        /** Motion before the hit, restored afterwards so the beam adds no knockback. */
        Vec3 before = t.m_20184_();
        t.f_19802_ = 0;
        boolean done;
        if (vs) {
            /** PVP: the final amount is pinned by ironmanLaserFinal. */
            FINAL.set(new Final(t, src, pvp));
            // FINAL is set only for the length of this one hurt call, and finally clears it even
            // if that call throws. Without that, a later unrelated damage event on this thread
            // could be pinned to this amount.
            try { done = t.m_6469_(src, pvp); } finally { FINAL.remove(); }
            if (done) {
                pvpHits++;
                try { Balance42.note(kind, pvp, true); } catch (Throwable ignored) { }
            }
        } else {
            done = Pvp26.hurtBalanced(t, src, pve, pvp, kind);
            if (done) {
                pveHits++;
                /** 0 disables afterburn. */
                int fire = LaserConfig43.igniteSeconds();
                if (fire > 0) t.m_20254_(fire);
            }
        }
        if (done) {
            hits++;
            lastPve = pve;
            lastPvp = pvp;
            lastKind = kind;
            lastTargetType = t.m_6095_().m_147048_() + (vs ? "/pvp" : "/pve");
            /** The beam imparts no movement: restore the motion found before the hit. */
            t.m_20256_(before);
            /** ...and mark it for sync to the client. */
            t.f_19864_ = true;
        }
        return done;
    }

    /**
     * Lowest priority: pins a PVP laser hit to its exact amount and records the final
     * amount of any laser hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ironmanLaserFinal(LivingDamageEvent e) {
        Final fin = FINAL.get();
        // The pin applies only to the same target object and the same DamageSource instance.
        // source() builds a new source for every hit, so a pinned amount cannot carry over to
        // another hit. At LOWEST priority this runs after the LOW boss cap and other listeners, so
        // the pinned amount is what remains.
        if (fin != null && fin.target() == e.getEntity() && fin.source() == e.getSource()) {
            e.setAmount(fin.amount());
            lastFinal = fin.amount();
        } else if (e.getSource().m_276093_(IronManLaser43.DAMAGE)) {
            lastFinal = e.getAmount();
        }
    }

    /** Caps laser damage against bosses through the balance layer. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanLaserBoss(LivingDamageEvent e) {
        LivingEntity t = e.getEntity();
        // The cap applies only on the server, to positive laser damage whose source entity is a
        // server player.
        if (t.m_9236_().f_46443_ || !(e.getAmount() > 0f) || !e.getSource().m_276093_(IronManLaser43.DAMAGE)
                || !(e.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        try {
            if (Balance42.boss(t)) {
                float before = e.getAmount();
                float after = Balance42.limitBoss(t, attacker, before);
                // The amount is only ever lowered, never raised.
                if (after < before) {
                    e.setAmount(after);
                    bossLimited++;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * Ends whatever form or beam the player has in progress.
     */
    static void interrupt(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        if (s == null) return;
        long now = p.m_9236_().m_46467_();
        if (s.phase == BEAM) stop(p, s, now, 3);
        else if (s.phase == FORM) cancel(p, s);
    }

    @SubscribeEvent
    public static void ironmanLaserLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            sendSelf(p, state(p), p.m_9236_().m_46467_(), 0);
        }
    }

    @SubscribeEvent
    public static void ironmanLaserLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        STATES.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void ironmanLaserRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // interrupt() runs first so the snapshot reflects any cooldown the stop started. The
            // snapshot is sent even when nothing was running.
            interrupt(p);
            sendSelf(p, state(p), p.m_9236_().m_46467_(), 0);
        }
    }

    @SubscribeEvent
    public static void ironmanLaserDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            interrupt(p);
            sendSelf(p, state(p), p.m_9236_().m_46467_(), 0);
        }
    }

    @SubscribeEvent
    public static void ironmanLaserDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) interrupt(p);
    }

    /**
     * A player who starts tracking a caster mid-form or mid-beam gets that phase with its
     * current age.
     */
    @SubscribeEvent
    public static void ironmanLaserTracking(PlayerEvent.StartTracking e) {
        if (!(e.getEntity() instanceof ServerPlayer observer)
                || !(e.getTarget() instanceof ServerPlayer caster)) return;
        St s = STATES.get(caster.m_20148_());
        if (s == null || s.phase == IDLE) return;
        long now = caster.m_9236_().m_46467_();
        // The current age is sent so an observer who starts late sees the phase at the right
        // point, not from its start.
        if (s.phase == FORM) LaserNet43.to(observer, LaserNet43.Fx.of(1,
                caster.m_19879_(), s.hands, (int) (now - s.formStart)));
        else LaserNet43.to(observer, LaserNet43.Fx.of(2,
                caster.m_19879_(), s.hands, (int) (now - s.beamStart)));
    }

    @SubscribeEvent
    public static void ironmanLaserStopped(ServerStoppedEvent e) {
        STATES.clear();
    }

    // ------------------------------------------------------------------ QA hooks
    // QA entry points. They call the SAME machine the network path drives — no parallel
    // implementation to drift out of sync.

    /** Clean slate: ends any burst, clears the cooldown and the cut counters. */
    public static void qaReset(ServerPlayer p) {
        St s = state(p);
        if (s.phase == BEAM) stop(p, s, p.m_9236_().m_46467_(), 3);
        else if (s.phase == FORM) cancel(p, s);
        // This runs after stop(), because stop() itself starts a cooldown.
        s.cooldownUntil = Long.MIN_VALUE;
        CUT.clear();
        bodiesCut = 0;
        maxBodiesPerPulse = 0;
        sendSelf(p, s, p.m_9236_().m_46467_(), 0);
    }

    public static int qaPhase(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s == null ? IDLE : s.phase;
    }

    public static long qaCooldown(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s == null || s.cooldownUntil == Long.MIN_VALUE ? 0
                : Math.max(0, s.cooldownUntil - p.m_9236_().m_46467_());
    }
}
