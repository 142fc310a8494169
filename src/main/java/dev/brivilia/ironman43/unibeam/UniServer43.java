/*
 * Runs the server side of the Unibeam for each player, keeping one St record per player UUID that
 * moves from IDLE to CHARGE to BEAM and back to IDLE. Client actions arrive through act, and the
 * end-of-tick handler advances every record: it lights the beam after the charge, drains energy
 * each tick, fires a pulse every 4 ticks and stops the beam on release, silence, length, energy or
 * lost eligibility. Each pulse either damages and pushes a living target through hurt or heats a
 * block until burn breaks it. Two damage-event handlers then adjust Unibeam damage, and the
 * lifecycle handlers interrupt or drop state. sendSelf keeps the client's copy of energy,
 * cooldown, deny reason and config limits current.
 */
package dev.brivilia.ironman43.unibeam;

import dev.brivilia.balance42.Balance42;
import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.power.Energy26;
import dev.brivilia.pvp26.Pvp26;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
 * Server-side Unibeam state machine: charge, beam, pulses, damage and block burning.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class UniServer43 {
    /**
     * Phase values stored in St.phase; act, the tick handler and the qa helpers all branch on
     * them.
     */
    static final int IDLE = 0, CHARGE = 1, BEAM = 2;

    /**
     * Mutable per-player record, touched only through STATES by the static methods here.
     * cooldownUntil uses Long.MIN_VALUE to mean no cooldown was ever set. The sent fields remember
     * what sendSelf last pushed, so the tick handler can tell when a resync is due.
     */
    static final class St {
        int phase = IDLE;
        long chargeStart, beamStart, lastBeat;
        boolean released;
        long cooldownUntil = Long.MIN_VALUE, nextPulse;
        BlockPos heatBlock;
        int heatTicks;
        float sentEnergy = -1;
        long sentAt = Long.MIN_VALUE;
        boolean sentCooling;
    }

    /**
     * Entries are created lazily by state(), removed on logout or when the tick loop no longer
     * finds the player, and cleared when the server stops.
     */
    static final Map<UUID, St> STATES = new HashMap<>();
    /**
     * Set only for the duration of one PvP damage call in hurt, so ironmanUnibeamFinal can match
     * the exact target and source that call produced.
     */
    private static final ThreadLocal<Final> FINAL = new ThreadLocal<>();
    record Final(LivingEntity target, DamageSource source, float amount) {}

    /**
     * Diagnostic counters and last-value snapshots, bumped along the paths below; nothing in this
     * class reads them back.
     */
    public static long presses, charges, cancels, beamsStarted, beamsStopped, deniedCooldown,
            deniedEnergy, deniedFiring, pulses, hits, pveHits, pvpHits, bossLimited, blocksBroken;
    public static float lastPve, lastPvp, lastFinal, energySpent, lastEnergyAtStart;
    public static int lastStopReason = -1;
    public static int lastBeamTicks;
    public static String lastKind = "", lastTargetType = "";
    public static String lastOrigin = "", lastEnd = "";

    private UniServer43() {}

    /**
     * Creates the record on first use, unlike active, interrupt and the qa getters, which only
     * read STATES and so never add entries.
     */
    static St state(ServerPlayer p) { return STATES.computeIfAbsent(p.m_20148_(), k -> new St()); }
    public static boolean active(Player p) { St s = STATES.get(p.m_20148_()); return s != null && s.phase != IDLE; }

    /**
     * Action 1 is a press, action 2 is a heartbeat that keeps a charge or beam alive, and action 3
     * is a release; any other value is ignored.
     */
    public static void act(ServerPlayer p, int action) {
        if (p == null) return;
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        switch (action) {
            case 1 -> press(p, s, now);
            case 2 -> { if (s.phase != IDLE) s.lastBeat = now; }
            case 3 -> {
                if (s.phase == CHARGE) cancel(p, s);
                else if (s.phase == BEAM) {
                    // The flag lets beamTick finish a release that arrives before the minimum
                    // length: a release at age 3 sets it, and the beam stops on the first tick
                    // where the age reaches 6.
                    s.released = true;
                    // Once lit, a beam runs at least 6 ticks.
                    if (now - s.beamStart >= 6L) stop(p, s, now, 0);
                }
            }
            default -> {}
        }
    }

    /**
     * Checks run in a fixed order, so a player who fails several of them gets only the first
     * denial: others firing gives deny 3, cooldown gives 1 and low energy gives 2. Only a press
     * that passes all of them enters CHARGE, and no energy is taken until light.
     */
    static void press(ServerPlayer p, St s, long now) {
        presses++;
        // A repeated press while charging or firing only acts as a heartbeat.
        if (s.phase != IDLE) { s.lastBeat = now; return; }    // already working
        // A sleeping or unarmed player is rejected quietly; only a wearer who is awake gets the
        // refusal.
        if (!Unibeam43.armed(p) || p.m_5803_()) {
            if (!p.m_5803_() && Unibeam43.wearer(p)) {
                Unibeam43.refuse(p);
            }
            return;
        }
        // The press was legitimate, so tell the client why it produced nothing.
        if (Unibeam43.othersFiring(p)) {
            deniedFiring++;
            sendSelf(p, s, now, 3);
            UniNet43.to(p, UniNet43.Fx.of(4, p.m_19879_(), 0, 0));
            return;
        }
        // The sentinel check keeps a never-used record from comparing against Long.MIN_VALUE.
        if (s.cooldownUntil != Long.MIN_VALUE && now < s.cooldownUntil) {
            deniedCooldown++;
            sendSelf(p, s, now, 1);
            UniNet43.to(p, UniNet43.Fx.of(4, p.m_19879_(), 0, 0));
            return;
        }
        if (Energy26.energy(p) < UniConfig43.energyToStart()) {
            deniedEnergy++;
            sendSelf(p, s, now, 2);
            UniNet43.to(p, UniNet43.Fx.of(4, p.m_19879_(), 0, 0));
            return;
        }
        s.phase = CHARGE;
        s.chargeStart = now;
        s.lastBeat = now;
        s.released = false;
        charges++;
        // Other players get the charge cue here; the caster's own client is not sent it.
        UniNet43.fxOthers(p, UniNet43.Fx.of(1, p.m_19879_(), 0, 0));
    }

    /**
     * Costs nothing and sets no cooldown, so the player can press again at once.
     */
    static void cancel(ServerPlayer p, St s) {
        s.phase = IDLE;
        cancels++;
        UniNet43.fx(p, UniNet43.Fx.of(4, p.m_19879_(), 0, 0));
    }

    /**
     * Energy is checked again because it can fall during the 33-tick charge. The start cost is
     * spent once here, and beamTick skips the per-tick cost at age 0 for the same reason.
     */
    static void light(ServerPlayer p, St s, long now) {
        float energy = Energy26.energy(p);
        if (energy < UniConfig43.energyToStart()) {
            // Energy dropped during the charge; treat it as a denied start, not a beam.
            deniedEnergy++;
            s.phase = IDLE;
            UniNet43.fx(p, UniNet43.Fx.of(4, p.m_19879_(), 0, 0));
            sendSelf(p, s, now, 2);
            return;
        }
        lastEnergyAtStart = energy;
        spend(p, UniConfig43.energyToStart());
        s.phase = BEAM;
        s.beamStart = now;
        s.nextPulse = now;    // first pulse this same server tick, so the beam reads at once
        s.heatBlock = null;
        s.heatTicks = 0;
        beamsStarted++;
        UniNet43.fx(p, UniNet43.Fx.of(2, p.m_19879_(), 0, 0));
    }

    /**
     * Every stop starts the cooldown from now. The reason travels to clients and into
     * lastStopReason: 0 for release or silence, 1 for maximum length, 2 for energy and 3 for lost
     * eligibility or an interruption.
     */
    static void stop(ServerPlayer p, St s, long now, int reason) {
        long elapsed = now - s.beamStart;
        lastBeamTicks = (int) elapsed;
        s.phase = IDLE;
        s.released = false;
        s.cooldownUntil = now + UniConfig43.cooldownTicks();
        beamsStopped++;
        lastStopReason = reason;
        UniNet43.fx(p, UniNet43.Fx.of(3, p.m_19879_(), reason, (int) elapsed));
        sendSelf(p, s, now, 0);
    }

    /**
     * Zero or negative amounts are ignored, so a config with no drain neither writes energy nor
     * adds to energySpent.
     */
    static void spend(ServerPlayer p, float amount) {
        if (amount <= 0f) return;
        Energy26.setEnergy(p, Energy26.energy(p) - amount);
        energySpent += amount;
    }

    /**
     * Remaining cooldown is clamped before the cast to short. For example, cooldownUntil 100 at
     * now 40 sends 60, while a cooldown that has already passed sends 0. The sent fields are
     * updated first, so the next tick measures drift from this snapshot.
     */
    static void sendSelf(ServerPlayer p, St s, long now, int deny) {
        long left = s.cooldownUntil == Long.MIN_VALUE ? 0L : Math.max(0L, s.cooldownUntil - now);
        float energy = Energy26.energy(p);
        s.sentEnergy = energy;
        s.sentAt = now;
        s.sentCooling = left > 0;
        UniNet43.to(p, new UniNet43.Self(energy, (short) Math.min(Short.MAX_VALUE, left),
                (float) UniConfig43.range(), (short) UniConfig43.maxBeamTicks(),
                (short) Math.min(Short.MAX_VALUE, UniConfig43.cooldownTicks()),
                UniConfig43.energyToStart(), (byte) deny));
    }

    @SubscribeEvent
    public static void ironmanUnibeamTick(TickEvent.ServerTickEvent e) {
        // Runs once per server tick at the END phase and skips all work when no player has state.
        if (e.phase != TickEvent.Phase.END || STATES.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Iterator<Map.Entry<UUID, St>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, St> en = it.next();
            ServerPlayer p = server.m_6846_().m_11259_(en.getKey());
            // Removing through the iterator is the only safe way to drop an entry while looping
            // over STATES.
            if (p == null) { it.remove(); continue; }    // player is gone; drop the state
            St s = en.getValue();
            long now = p.m_9236_().m_46467_();
            boolean ok = Unibeam43.armed(p) && !p.m_5803_();
            if (s.phase == CHARGE) {
                // A charge dies when the player loses eligibility or sends no heartbeat for more
                // than 14 ticks; otherwise it lights once 33 ticks have passed since chargeStart.
                if (!ok || now - s.lastBeat > 14L) cancel(p, s);
                else if (now - s.chargeStart >= 33L) light(p, s, now);
            }
            // Not an else: a beam lit just above gets its first beamTick in the same tick, at age
            // 0, where it pays no drain and fires a pulse at once.
            if (s.phase == BEAM) beamTick(p, s, now, ok);
            // Resync when the cooldown ends or the energy drifted since the last update.
            boolean cooling = s.cooldownUntil != Long.MIN_VALUE && now < s.cooldownUntil;
            // Parsed as sentCooling and not cooling, or else (at least 20 ticks since the last
            // send and energy off by 1 or more). A cooldown that ends forces a send at once, while
            // energy drift is reported at most every 20 ticks.
            if ((s.sentCooling && !cooling)
                    || now - s.sentAt >= 20L
                    && Math.abs(Energy26.energy(p) - s.sentEnergy) >= 1.0F) {
                sendSelf(p, s, now, 0);
            }
        }
    }

    /**
     * Stop checks come before spending, so a beam that ends this tick is not charged for it. Their
     * order decides the reason: eligibility first, then maximum length, then release or silence.
     */
    static void beamTick(ServerPlayer p, St s, long now, boolean ok) {
        long age = now - s.beamStart;
        if (!ok) { stop(p, s, now, 3); return; }
        if (age >= UniConfig43.maxBeamTicks()) { stop(p, s, now, 1); return; }
        if (age >= 6L
                && (s.released || now - s.lastBeat > 14L)) {
            stop(p, s, now, 0);
            return;
        }
        if (age > 0) {    // the start press itself owns the first tick's energy
            float cost = UniConfig43.energyPerSecond() / 20f;
            // Energy per second is split over 20 ticks; for example, 10 per second costs 0.5 each
            // tick, and the beam stops with reason 2 when less than that is left.
            if (Energy26.energy(p) < cost && cost > 0f) {
                stop(p, s, now, 2);
                return;
            }
            spend(p, cost);
        }
        if (now < s.nextPulse) return;
        // Pulses land every 4 ticks, five per 20 ticks, which is why pulse scales every per-second
        // value by 0.2.
        s.nextPulse = now + 4L;
        pulse(p, s);
    }

    static void pulse(ServerPlayer p, St s) {
        pulses++;
        Vec3 eye = p.m_146892_();
        // Aim is resolved from the eye along the look direction, then the beam is traced from the
        // chest origin toward that aim point with the configured radius.
        Vec3 look = p.m_20252_(1.0F);
        UniAim43.Hit aim = UniAim43.aim(p, eye, look, UniConfig43.range());
        Vec3 from = Unibeam43.chestOrigin(p, 1.0F);    // model -> world, not the eye
        UniAim43.Hit hit = UniAim43.beam(p, from, aim, UniConfig43.beamRadius());
        lastOrigin = String.format("%.2f %.2f %.2f", from.f_82479_, from.f_82480_, from.f_82481_);
        lastEnd = String.format("%.2f %.2f %.2f", hit.pos.f_82479_, hit.pos.f_82480_, hit.pos.f_82481_);
        // With damagePerSecond 10, each pulse deals 2, and five pulses a second give back 10.
        float k = 0.2F;
        if (hit.entity instanceof LivingEntity t) {
            // Horizontal push away from the chest, with a small upward lift.
            Vec3 d = hit.pos.m_82546_(from);
            Vec3 flat = new Vec3(d.f_82479_, 0, d.f_82481_);
            Vec3 recoil;
            double push = UniConfig43.pushPerSecond() * k;
            // A target straight above or below the chest has no horizontal direction, so it gets
            // no push; otherwise the push is set to the configured size, plus 15 percent of it
            // upward.
            recoil = flat.m_82556_() < 1.0E-6 ? Vec3.f_82478_
                    : flat.m_82541_().m_82490_(push).m_82520_(0, push * 0.15, 0);
            hurt(p, t, UniConfig43.damagePerSecond() * k, UniConfig43.vsHeroesPerSecond() * k,
                    recoil, "unibeam");
            // Hitting a living target resets block heat, so a block partly heated before does not
            // keep its progress.
            s.heatBlock = null;
            s.heatTicks = 0;
        } else if (hit.block != null && UniConfig43.breaksBlocks()
                && p.m_9236_() instanceof ServerLevel level) {
            if (!hit.block.equals(s.heatBlock)) {
                s.heatBlock = hit.block;    // re-train the heat on the new target, no instant snap
                s.heatTicks = 0;
            }
            // Heat grows by the 4 ticks between pulses; with blockBreakTicks 20 the block burns on
            // the fifth pulse at the same position, and heat starts again at 0 afterwards.
            s.heatTicks += 4;
            if (s.heatTicks >= UniConfig43.blockBreakTicks()) {
                s.heatTicks = 0;
                burn(p, level, hit.block);
            }
        }
    }

    /** Breaks the block when hardness, mob griefing, build rights and Forge's break event allow it. */
    static void burn(ServerPlayer p, ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        float hardness = state.m_60800_(level, pos);
        // A negative hardness and anything above the configured maximum are both left intact.
        if (state.m_60795_() || hardness < 0 || hardness > UniConfig43.maxBlockHardness()) return;
        if (!level.m_46469_().m_46207_(GameRules.f_46132_) || !p.m_36326_()) return;
        BlockEvent.BreakEvent ev = new BlockEvent.BreakEvent(level, pos, state, p);
        if (MinecraftForge.EVENT_BUS.post(ev)) return;    // other handlers can veto the break
        level.m_46953_(pos, true, p);
        blocksBroken++;
    }

    // ---- damage path

    /** Balance decides first; failing that, only a deployed Unibeam wearer counts as a PvP target. */
    public static boolean pvpTarget(LivingEntity t) {
        try {
            if (Balance42.pvpTarget(t)) return true;
        } catch (Throwable ignored) {
        }
        // Any failure inside Balance42 is swallowed, and the check falls back to whether the
        // target is a player with the Unibeam deployed.
        return t instanceof Player pl && Unibeam43.deployed(pl);
    }

    static boolean valid(ServerPlayer caster, Entity e) {
        // Excludes non-living entities, the caster, targets failing the two state checks, armor
        // stands, and players for whom either of the two player checks is true.
        if (!(e instanceof LivingEntity t) || e == caster || !t.m_6084_() || t.m_213877_()) return false;
        if (t instanceof ArmorStand) return false;
        if (t instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) return false;
        try {
            // If the combat profile check throws, the answer falls back to the negated m_7307_
            // check between caster and target.
            return CombatProfile27.allowed(caster, t);
        } catch (RuntimeException ex) {
            return !caster.m_7307_(t);
        }
    }

    static DamageSource source(ServerPlayer caster) {
        return new DamageSource(caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(Unibeam43.DAMAGE), caster);
    }

    /**
     * Damages and pushes a valid target. PvP hits force the exact PvP amount through the
     * final damage event for the duration of the call; PvE hits go through Pvp26's
     * balanced path.
     */
    public static boolean hurt(ServerPlayer caster, LivingEntity t, float pveAmount, float pvpAmount,
                               Vec3 push, String kind) {
        // Returns false without damaging when the target fails valid or the amount for the chosen
        // side is not positive; the negated comparison also rejects NaN.
        if (!valid(caster, t)) return false;
        boolean vs = pvpTarget(t);
        float amount = vs ? pvpAmount : pveAmount;
        if (!(amount > 0f)) return false;

        DamageSource src = source(caster);
        Vec3 before = t.m_20184_();
        t.f_19802_ = 0;    // lets every pulse land
        boolean hurt;
        if (vs) {
            // The ThreadLocal is cleared in finally, so an exception thrown by the damage call
            // cannot leave a stale override for a later hit.
            FINAL.set(new Final(t, src, pvpAmount));
            try {
                hurt = t.m_6469_(src, pvpAmount);
            } finally {
                FINAL.remove();
            }
            if (hurt) {
                pvpHits++;
                try {
                    Balance42.note(kind, pvpAmount, true);
                } catch (Throwable ignored) {
                }
            }
        } else {
            // PvE hits pass both amounts to Pvp26, which decides how they are balanced.
            hurt = Pvp26.hurtBalanced(t, src, pveAmount, pvpAmount, kind);
            if (hurt) pveHits++;
        }
        if (hurt) {
            hits++;
            lastPve = pveAmount;
            lastPvp = pvpAmount;
            lastKind = kind;
            lastTargetType = t.m_6095_().m_147048_() + (vs ? "/pvp" : "/pve");
            double resist = t.m_21133_(Attributes.f_22278_);
            // Knockback resistance shrinks the push by 70 percent of its value, with a floor of
            // zero: resistance 0.5 keeps 65 percent of the push, and about 1.43 or more removes
            // it. The result is added to the motion captured before the hit and written back, so
            // the pulse sets the target's final motion.
            Vec3 v = push == null ? before : before.m_82549_(push.m_82490_(Math.max(0, 1.0 - resist * 0.7)));
            t.m_20256_(v);
            t.f_19864_ = true;
            t.f_19812_ = true;
        }
        return hurt;
    }

    /** Forces the recorded PvP amount for the exact target and source at the lowest priority. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ironmanUnibeamFinal(LivingDamageEvent e) {
        Final fin = FINAL.get();
        // Matching both target and source by identity keeps a damage event for some other entity,
        // posted during the same call, from taking the forced amount.
        if (fin != null && fin.target() == e.getEntity() && fin.source() == e.getSource()) {
            e.setAmount(fin.amount());
            lastFinal = fin.amount();
        } else if (e.getSource().m_276093_(Unibeam43.DAMAGE)) {
            lastFinal = e.getAmount();
        }
    }

    /** Caps Unibeam damage against bosses through Balance42. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanUnibeamBoss(LivingDamageEvent e) {
        LivingEntity t = e.getEntity();
        // Client-side worlds, non-positive amounts and other damage types are skipped, and only a
        // server player as attacker can trigger the cap.
        if (t.m_9236_().f_46443_ || !(e.getAmount() > 0f) || !e.getSource().m_276093_(Unibeam43.DAMAGE)) return;
        if (!(e.getSource().m_7639_() instanceof ServerPlayer a)) return;
        try {
            if (Balance42.boss(t)) {
                float before = e.getAmount();
                float after = Balance42.limitBoss(t, a, before);
                // The amount is only ever lowered here, never raised.
                if (after < before) {
                    e.setAmount(after);
                    bossLimited++;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // ---- state safety boundaries

    static void interrupt(ServerPlayer p) {
        // Uses get, not state, so players with no record stay without one; a stopped beam still
        // starts its cooldown.
        St s = STATES.get(p.m_20148_());
        if (s == null) return;
        long now = p.m_9236_().m_46467_();
        if (s.phase == BEAM) stop(p, s, now, 3);
        else if (s.phase == CHARGE) cancel(p, s);
    }

    @SubscribeEvent
    public static void ironmanUnibeamLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Creates the record if needed, so the client starts with current energy and limits.
            sendSelf(p, state(p), p.m_9236_().m_46467_(), 0);
        }
    }

    @SubscribeEvent
    public static void ironmanUnibeamLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the record at once rather than waiting for the tick loop to miss the player.
        STATES.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void ironmanUnibeamRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            interrupt(p);
            sendSelf(p, state(p), p.m_9236_().m_46467_(), 0);
        }
    }

    @SubscribeEvent
    public static void ironmanUnibeamDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            interrupt(p);
            sendSelf(p, state(p), p.m_9236_().m_46467_(), 0);
        }
    }

    @SubscribeEvent
    public static void ironmanUnibeamDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) interrupt(p);
    }

    /** One snapshot of a charging or firing caster to a new observer. */
    @SubscribeEvent
    public static void ironmanUnibeamTracking(PlayerEvent.StartTracking e) {
        // Only player-to-player tracking is handled, and only while the caster is charging or
        // firing.
        if (!(e.getEntity() instanceof ServerPlayer observer)
                || !(e.getTarget() instanceof ServerPlayer caster)) return;
        St s = STATES.get(caster.m_20148_());
        if (s == null || s.phase == IDLE) return;
        long now = caster.m_9236_().m_46467_();
        if (s.phase == CHARGE) {
            // The elapsed time lets the observer's client join the charge or beam partway through
            // instead of from its start.
            UniNet43.to(observer, UniNet43.Fx.of(1, caster.m_19879_(),
                    0, (int) (now - s.chargeStart)));
        } else {
            UniNet43.to(observer, UniNet43.Fx.of(2, caster.m_19879_(),
                    0, (int) (now - s.beamStart)));
        }
    }

    @SubscribeEvent
    public static void ironmanUnibeamStopped(ServerStoppedEvent e) {
        STATES.clear();
    }

    /** Stops any charge or beam and clears the cooldown. */
    public static void qaReset(ServerPlayer p) {
        St s = state(p);
        if (s.phase == BEAM) stop(p, s, p.m_9236_().m_46467_(), 3);
        else if (s.phase == CHARGE) cancel(p, s);
        // Clearing the cooldown must come after stop, because stop has just set a new one.
        s.cooldownUntil = Long.MIN_VALUE;
        sendSelf(p, s, p.m_9236_().m_46467_(), 0);
    }

    public static int qaPhase(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s == null ? IDLE : s.phase;
    }

    public static long qaCooldown(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        // Reports remaining cooldown ticks, giving 0 for a missing record, a record with no
        // cooldown, or a cooldown that has already passed.
        return s == null || s.cooldownUntil == Long.MIN_VALUE ? 0L
                : Math.max(0L, s.cooldownUntil - p.m_9236_().m_46467_());
    }
}
