/*
 * Runs the server side of the repulsor weapons: client actions arrive through act, which switches
 * hand mode, fires blasts, or starts, keeps alive and stops beams. Per-player heat, cadence and
 * beam state live in STATES, and blasts wait in PULSES until their travel time has passed; both
 * are worked through at the end of each server tick, which also cools heat and pushes heat updates
 * to the owner. All damage goes through hurt. Two LivingDamageEvent listeners then put back the
 * intended PvP amount (via the FINAL thread-local) and cap damage to bosses. Login, logout,
 * respawn, dimension change, death and server stop keep the maps and client beam effects in step.
 */
package dev.brivilia.ironman43.skill;

import dev.brivilia.balance42.Balance42;
import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.pvp26.Pvp26;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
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
 * Holds only static members and static state shared by every player, reached from Forge event
 * handlers and from act.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class RepulsorServer43 {
    private RepulsorServer43() {}

    // Per-player heat, cadence and beam state; the sent* fields track what the client last received.
    static final class St {
        float heat;
        boolean overheated;
        /**
         * Long.MIN_VALUE means no heat was ever added; cool checks for it so a fresh state is not
         * held back by the cool delay.
         */
        long lastHeatAt = Long.MIN_VALUE;
        /**
         * Starts far in the past so the first blast passes the cadence check in fire.
         */
        double nextShotAt = -1e9;
        boolean beam;
        /**
         * Bit 0 is the right hand and bit 1 the left, so 3 means both.
         */
        int beamMask;
        /**
         * Last value of Repulsor43.hands seen; beamTick compares against it to notice a hand
         * becoming free or busy.
         */
        int beamHands;
        /**
         * Tick of the last client heartbeat; beamTick stops the beam once it is more than 16 ticks
         * old.
         */
        long beamBeat;
        long beamStart;
        long nextPulse;
        /**
         * Starting at -1 makes the first comparison in sendSelf count as a change.
         */
        float sentHeat = -1f;
        boolean sentOver;
        long sentAt = Long.MIN_VALUE;
        /**
         * A large negative value rather than Long.MIN_VALUE, so that now minus it cannot overflow
         * and the 10-tick windows in firing stay false.
         */
        long lastPressAt = -(1L << 62);
        long lastShotAt = -(1L << 62);
    }

    /**
     * True while a beam is on, or within 10 ticks after the last press or shot; a player without a
     * state entry reads false and no entry is created.
     */
    static boolean firing(Player p) {
        St s = STATES.get(p.m_20148_());
        if (s == null) return false;
        long now = p.m_9236_().m_46467_();
        return s.beam || now - s.lastPressAt < 10 || now - s.lastShotAt < 10;
    }

    // A blast in flight that lands on an entity or block once its travel time has passed.
    static final class Pulse {
        UUID caster;
        /**
         * -1 means no entity target; land then falls back to the block field.
         */
        int target = -1;
        Vec3 end;
        Vec3 dir;
        BlockPos block;
        /**
         * Tick, in the caster's level, at or after which the tick handler lands this pulse.
         */
        long due;
    }

    /**
     * Created on demand by state and removed on logout, on server stop, or when the tick handler
     * finds the player offline.
     */
    static final Map<UUID, St> STATES = new HashMap<>();
    static final List<Pulse> PULSES = new ArrayList<>();
    // Set while a PvP hit is applied so the final damage event can restore the intended amount.
    private static final ThreadLocal<Final> FINAL = new ThreadLocal<>();
    /**
     * land raises this counter while blast damage is applied and lowers it in a finally block, so
     * it is non-zero only during that call on this thread.
     */
    static final ThreadLocal<int[]> BLAST_HIT = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Public counters and last-value fields are updated throughout this class and are not reset by
     * any code in it.
     */
    public static long presses;
    public static long shots;
    public static long shotsRefused;
    public static long busyRefused;
    public static long beamsStarted;
    public static long beamsStopped;
    public static long beamPulses;
    public static long hits;
    public static long pveHits;
    public static long pvpHits;
    public static long bossLimited;
    public static long modeToggles;
    public static long overheats;
    public static long blocksBroken;
    public static long beamHandChanges;
    public static int lastBeamMask;
    public static float lastPve;
    public static float lastPvp;
    public static float lastFinal;
    public static float lastHeat;

    /**
     * Holds the target and source objects so ironmanRepulsorFinal rewrites only the one damage
     * event that this hurt call caused.
     */
    record Final(LivingEntity target, DamageSource source, float amount) {}

    public static String lastKind = "";
    public static String lastTargetType = "";
    public static int lastShotHand = -1;
    public static int lastMode = -1;
    public static long modesRefused;
    /**
     * Grows by one R or L per blast; fire cuts it to its last 40 characters before appending.
     */
    public static String handTrail = "";
    public static double lastShotTravel;

    static St state(ServerPlayer p) {
        return STATES.computeIfAbsent(p.m_20148_(), k -> new St());
    }

    /**
     * Returns the hand index used in this class: 1 for a left main arm, 0 otherwise.
     */
    static int mainHand(Player p) {
        return p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
    }

    /**
     * Action codes: 8 to 10 go to the shield, 6 cycles the hand mode, 1 is a press, 2 a blast, 3
     * starts a beam, 4 is a beam heartbeat, 5 stops the beam; other codes do nothing. Any handIn
     * other than 1 is treated as 0.
     */
    public static void act(ServerPlayer p, int action, int handIn) {
        if (p == null) return;
        int hand = handIn == 1 ? 1 : 0;
        if (action == 8 || action == 9 || action == 10) {
            ShieldServer43.act(p, action);
            return;
        }
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        if (action == 6) {
            if (!Repulsor43.armed(p)) return;
            // The mode cannot change while firing; the client is sent its current mode with bit 8
            // set to mark the refusal.
            if (Repulsor43.anyFiring(p)) {
                Repulsor43.firingRefusals++;
                modesRefused++;
                boolean two = Repulsor43.twoHands(p);
                boolean left = Repulsor43.leftHand(p);
                RepulsorNet43.to(p, RepulsorNet43.Fx.simple(4, p.m_19879_(), (two ? 2 : (left ? 3 : 1)) | 8, 0f));
                sendSelf(p, s, now, true);
                return;
            }
            // Cycle two hands -> right -> left.
            int mode = (Repulsor43.mode(Repulsor43.twoHands(p), Repulsor43.leftHand(p)) + 1) % 3;
            boolean two = mode == 0;
            boolean left = mode == 2;
            Repulsor43.setTwoHands(p, two);
            Repulsor43.setLeftHand(p, left);
            modeToggles++;
            lastMode = mode;
            // A running beam keeps going but takes the new mode's mask at once, and observers get
            // the updated beam effect.
            if (s.beam) {
                s.beamMask = two ? 3 : (1 << Repulsor43.soloHand(left));
                RepulsorNet43.fx(p, RepulsorNet43.Fx.simple(3, p.m_19879_(), s.beamMask, 1f));
            }
            RepulsorNet43.fx(p, RepulsorNet43.Fx.simple(4, p.m_19879_(), two ? 2 : (left ? 3 : 1), 0f));
            sendSelf(p, s, now, true);
            return;
        }
        // With no armour armed or when m_5803_ holds, the beam stops; only a press from a wearer
        // whose weapons pass weaponsTakeFire gets the refusal naming missing hand pieces.
        if (!Repulsor43.armed(p) || p.m_5803_()) {
            if (s.beam) stopBeam(p, s);
            if (action == 1 && !p.m_5803_() && Repulsor43.wearer(p)
                    && !Repulsor43.weaponsTakeFire(p)) Repulsor43.refuse(p, Repulsor43.handPieces(wanted(p)), "repulsors");
            return;
        }
        if (action == 1 || action == 2 || action == 3) {
            // fireHand picks the hand that actually fires; a negative result means none can, and
            // the action is counted as refused.
            int fh = Repulsor43.fireHand(p, hand);
            if (fh < 0) {
                boolean busy = Repulsor43.allHandsBusy(p);
                if (action == 1 && !busy && !Repulsor43.weaponsTakeFire(p)
                        && !Repulsor43.needHands(p, wanted(p))) {
                    Repulsor43.refuse(p, Repulsor43.handPieces(wanted(p)), "repulsors");
                }
                if (busy) busyRefused++;
                shotsRefused++;
                return;
            }
            hand = fh;
        }
        if ((action == 1 || action == 2 || action == 3) && Repulsor43.weaponsTakeFire(p)) {
            // A refused beam start sends an off beam effect to the player alone, so the client
            // drops any beam it began locally.
            if (action == 3) RepulsorNet43.to(p, RepulsorNet43.Fx.simple(3, p.m_19879_(), Repulsor43.twoHands(p) ? 3 : (1 << hand), 0f));
            shotsRefused++;
            return;
        }
        switch (action) {
            case 1 -> {
                presses++;
                // Recording the press keeps firing true for the next 10 ticks, which also blocks
                // mode changes.
                s.lastPressAt = now;
                Repulsor43.needHands(p, wanted(p));
                if (!canFire(s)) {
                    sendSelf(p, s, now, true);
                    return;
                }
                // Only other players get the charge effect; bit 4 marks a two-handed press.
                RepulsorNet43.fxOthers(p, RepulsorNet43.Fx.simple(1, p.m_19879_(),
                        hand | (Repulsor43.twoHands(p) && Repulsor43.bothHands(p) ? 4 : 0), 0f));
            }
            case 2 -> fire(p, s, hand, now);
            case 3 -> startBeam(p, s, hand, now);
            case 4 -> {
                if (s.beam) s.beamBeat = now;
            }
            case 5 -> {
                if (s.beam) stopBeam(p, s);
            }
            default -> {
            }
        }
    }

    /**
     * With the heat limit off, overheating never blocks firing.
     */
    static boolean canFire(St s) {
        return !RepulsorConfig43.heatLimit() || !s.overheated;
    }

    static int wanted(ServerPlayer p) {
        if (Repulsor43.twoHands(p)) {
            // With the shield up in two-hand mode, the shield hand's bit is cleared; for example,
            // shield hand 1 gives 3 & ~2 = 1.
            return ShieldServer43.up(p) ? (3 & ~(1 << Repulsor43.shieldHand(p))) : 3;
        }
        return 1 << Repulsor43.soloHand(Repulsor43.leftHand(p));
    }

    static void fire(ServerPlayer p, St s, int hand, long now) {
        boolean two = Repulsor43.twoHands(p) && Repulsor43.bothHands(p);
        float interval = RepulsorMath43.interval(two);
        // Accepts a shot up to 1.5 ticks early: with nextShotAt 101 and now 100, 101.5 is not
        // below 101, so it fires.
        if (now + 1.5 < s.nextShotAt || !canFire(s)) {
            shotsRefused++;
            sendSelf(p, s, now, true);
            return;
        }
        s.nextShotAt = RepulsorMath43.nextShot(s.nextShotAt, now, interval);
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1f);
        RepulsorAim43.Hit hit = ray(p, eye, look, RepulsorConfig43.blastRange());
        double dist = eye.m_82554_(hit.pos);
        // Travel time in ticks at 4 blocks per tick with a floor of 0.75; a 20-block hit gives 5
        // ticks, so the pulse is due 5 ticks later.
        double travel = Math.max(0.75, dist / 4.0);
        int seed = p.m_217043_().m_188502_();
        int face = hit.face == null ? -1 : hit.face.ordinal();
        // The effect packet carries the hand bits, impact point, hit entity id or -1, travel time,
        // hit face ordinal or -1, and a random seed for the client visuals.
        RepulsorNet43.fx(p, new RepulsorNet43.Fx((byte) 2, p.m_19879_(),
                (byte) (hand | (two ? 4 : 0)), (float) hit.pos.f_82479_, (float) hit.pos.f_82480_, (float) hit.pos.f_82481_,
                hit.entity == null ? -1 : hit.entity.m_19879_(), (float) travel, face, seed));
        Pulse pulse = new Pulse();
        pulse.caster = p.m_20148_();
        pulse.end = hit.pos;
        pulse.dir = look;
        pulse.due = now + Math.max(1L, Math.round(travel));
        // Only a living entity hit, or a block hit when block breaking is enabled, queues a pulse;
        // any other shot is visual only but still adds heat.
        if (hit.entity instanceof LivingEntity) {
            pulse.target = hit.entity.m_19879_();
            PULSES.add(pulse);
        } else if (hit.block != null && RepulsorConfig43.breaksBlocks()) {
            pulse.block = hit.block;
            PULSES.add(pulse);
        }
        addHeat(s, RepulsorConfig43.blastHeat(), now);
        shots++;
        s.lastShotAt = now;
        lastShotHand = hand;
        lastShotTravel = travel;
        handTrail = (handTrail.length() > 40 ? handTrail.substring(handTrail.length() - 40) : handTrail)
                + (hand == 0 ? "R" : "L");
        sendSelf(p, s, now, false);
    }

    /**
     * Two-handed beams need both hands and the shield down; the mask is worked out before the
     * early returns so a refusal can name it.
     */
    static void startBeam(ServerPlayer p, St s, int hand, long now) {
        boolean two = Repulsor43.twoHands(p) && !ShieldServer43.up(p) && Repulsor43.bothHands(p);
        int mask = two ? 3 : (1 << hand);
        // A start request during an active beam only counts as a heartbeat.
        if (s.beam) {
            s.beamBeat = now;
            return;
        }
        if (!canFire(s)) {
            RepulsorNet43.to(p, RepulsorNet43.Fx.simple(3, p.m_19879_(), mask, 0f));
            sendSelf(p, s, now, true);
            return;
        }
        s.beam = true;
        s.beamMask = mask;
        s.beamHands = Repulsor43.hands(p);
        lastBeamMask = mask;
        s.beamBeat = now;
        s.beamStart = now;
        // The first damage pulse comes on the next tick, then every 5 ticks after that.
        s.nextPulse = now + 1;
        beamsStarted++;
        RepulsorNet43.fx(p, RepulsorNet43.Fx.simple(3, p.m_19879_(), mask, 1f));
    }

    /**
     * Observers are told the beam is off using the mask it last had.
     */
    static void stopBeam(ServerPlayer p, St s) {
        s.beam = false;
        beamsStopped++;
        RepulsorNet43.fx(p, RepulsorNet43.Fx.simple(3, p.m_19879_(), s.beamMask, 0f));
    }

    /**
     * Called from the tick handler for each beaming player, before cool for that same player.
     */
    static void beamTick(ServerPlayer p, St s, long now) {
        // The beam needs a client heartbeat at least every 16 ticks.
        if (!Repulsor43.armed(p) || now - s.beamBeat > 16 || !canFire(s)
                || p.m_5803_() || Repulsor43.weaponsTakeFire(p)) {
            stopBeam(p, s);
            return;
        }
        // Every 10 ticks, needHands is asked again about the hands the current mode wants.
        if (now % 10 == 0) Repulsor43.needHands(p, wanted(p));
        int hands = Repulsor43.hands(p);
        if (hands != s.beamHands) {
            s.beamHands = hands;
            // If a hand frees up or gets busy, the mask is rebuilt: for example, mask 3 with only
            // the left hand free (hands 2) becomes 2, and mask 1 with only hands 2 falls back to
            // the lowest free bit, 2. With no free hand the beam stops.
            int mask = (hands == 3 && Repulsor43.twoHands(p) && !ShieldServer43.up(p))
                    ? 3 : (s.beamMask & hands);
            if (mask == 0) mask = Integer.lowestOneBit(hands);
            if (mask == 0) {
                stopBeam(p, s);
                return;
            }
            if (mask != s.beamMask) {
                s.beamMask = mask;
                lastBeamMask = mask;
                beamHandChanges++;
                RepulsorNet43.fx(p, RepulsorNet43.Fx.simple(3, p.m_19879_(), mask, 1f));
            }
        }
        boolean two = Integer.bitCount(s.beamMask) > 1;
        // Two hands multiply heat and damage by 2 times the factor; a factor of 0.75 gives 1.5.
        // Heat is added per tick as the per-second rate divided by 20.
        float share = two ? 2.0f * RepulsorConfig43.twoHandBeamFactor() : 1f;
        addHeat(s, RepulsorConfig43.beamHeatPerSecond() * share / 20f, now);
        if (s.overheated && RepulsorConfig43.heatLimit()) {
            stopBeam(p, s);
            return;
        }
        if (now < s.nextPulse) return;
        s.nextPulse = now + 5;
        beamPulses++;
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1f);
        RepulsorAim43.Hit hit = ray(p, eye, look, RepulsorConfig43.beamRange());
        if (hit.entity instanceof LivingEntity t) {
            // One pulse every 5 ticks carries 5/20 of the per-second values.
            float k = share * 5f / 20f;
            // Knockback is the look direction flattened to the horizontal plane, normalized and
            // scaled by beamPush.
            Vec3 push = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_().m_82490_(RepulsorConfig43.beamPush());
            hurt(p, t, RepulsorConfig43.beamPerSecond() * k, RepulsorConfig43.vsBeamPerSecond() * k, push, "repulsor-beam");
        }
    }

    /**
     * Disabling the heat limit wipes heat and the overheat flag on the next addition instead of
     * accumulating.
     */
    static void addHeat(St s, float amount, long now) {
        if (!RepulsorConfig43.heatLimit()) {
            s.heat = 0;
            s.overheated = false;
            return;
        }
        s.heat = Math.min(100f, s.heat + amount);
        s.lastHeatAt = now;
        // overheats counts each crossing into the overheated state once, not each tick spent at
        // 100.
        if (s.heat >= 100f && !s.overheated) {
            s.overheated = true;
            overheats++;
        }
        lastHeat = s.heat;
    }

    static void cool(St s, long now) {
        if (s.heat <= 0) {
            s.overheated = false;
            return;
        }
        // Parsed as beam OR (heated before AND still inside the cool delay); while beaming, heat
        // never drops.
        if (s.beam || s.lastHeatAt != Long.MIN_VALUE
                && now - s.lastHeatAt < RepulsorConfig43.coolDelayTicks()) return;
        s.heat = Math.max(0, s.heat - RepulsorConfig43.coolPerSecond() / 20f);
        // The overheat flag clears only once heat falls to overheatRelease, not as soon as it
        // drops below 100.
        if (s.overheated && s.heat <= RepulsorConfig43.overheatRelease()) s.overheated = false;
    }

    static void sendSelf(ServerPlayer p, St s, long now, boolean force) {
        // Heat changes are throttled to one update per 3 ticks unless the overheat flag flips or heat reaches zero.
        boolean changed = Math.abs(s.heat - s.sentHeat) >= 1f || s.overheated != s.sentOver;
        // Sends when forced; or when heat changed by at least 1 or the flag flipped and either
        // nothing was sent yet, 3 ticks have passed, or the flag flipped; or when heat just hit
        // zero while the client still shows more. For example, heat sent at tick 100 and changed
        // at 101 waits until tick 103.
        if (force || changed && (s.sentAt == Long.MIN_VALUE || now - s.sentAt >= 3 || s.overheated != s.sentOver)
                || s.heat == 0 && s.sentHeat > 0) {
            s.sentHeat = s.heat;
            s.sentOver = s.overheated;
            s.sentAt = now;
            RepulsorNet43.to(p, new RepulsorNet43.Self(s.heat, s.overheated, Repulsor43.twoHands(p), Repulsor43.leftHand(p)));
        }
    }

    static RepulsorAim43.Hit ray(Player p, Vec3 eye, Vec3 look, double range) {
        return RepulsorAim43.ray(p, eye, look, range);
    }

    /**
     * Balance42 decides first, and any throwable from it is ignored; after that, only a player for
     * whom IronMan43.deployed holds counts as a PvP target.
     */
    public static boolean pvpTarget(LivingEntity t) {
        try {
            if (Balance42.pvpTarget(t)) return true;
        } catch (Throwable ignored) {
        }
        return t instanceof Player pl && IronMan43.deployed(pl);
    }

    /**
     * Rejects the caster itself, non-living entities, armour stands, entities failing m_6084_ or
     * passing m_213877_, and players for whom m_7500_ or m_5833_ holds. If CombatProfile27 throws,
     * the result falls back to m_7307_.
     */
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

    /**
     * A fresh source of the Repulsor43.DAMAGE type with the caster as attacker; the damage
     * listeners recognise repulsor hits by this type.
     */
    static DamageSource source(ServerPlayer caster) {
        return new DamageSource(caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(Repulsor43.DAMAGE), caster);
    }

    public static boolean hurt(ServerPlayer caster, LivingEntity t, float pve, float pvp, Vec3 push, String kind) {
        if (!valid(caster, t)) return false;
        boolean vs = pvpTarget(t);
        float amount = vs ? pvp : pve;
        // Written as a negated comparison so that NaN, zero and negative amounts all deal nothing.
        if (!(amount > 0)) return false;
        DamageSource src = source(caster);
        Vec3 before = t.m_20184_();
        t.f_19802_ = 0;
        boolean hurt;
        if (vs) {
            // FINAL is set only around the PvP hurt call and removed in finally, so the final
            // listener sees it only for events raised inside that call.
            FINAL.set(new Final(t, src, pvp));
            try {
                hurt = t.m_6469_(src, pvp);
            } finally {
                FINAL.remove();
            }
            if (hurt) {
                pvpHits++;
                try {
                    Balance42.note(kind, pvp, true);
                } catch (Throwable ignored) {
                }
            }
        } else {
            // PvE hits go through Pvp26 with both values, and FINAL stays unset.
            hurt = Pvp26.hurtBalanced(t, src, pve, pvp, kind);
            if (hurt) pveHits++;
        }
        if (hurt) {
            hits++;
            lastPve = pve;
            lastPvp = pvp;
            lastKind = kind;
            lastTargetType = t.m_6095_().m_147048_() + (vs ? "/pvp" : "/pve");
            double resist = t.m_21133_(Attributes.f_22278_);
            // The new velocity is built from the velocity taken before the hit, scaled by 1 - 0.7
            // × resistance and clamped at 0. For example, resistance 0.5 keeps 65% of the push,
            // and resistance of about 1.43 or more removes it.
            Vec3 v = push == null ? before : before.m_82549_(push.m_82490_(Math.max(0, 1 - resist * 0.7)));
            t.m_20256_(v);
            t.f_19864_ = true;
            t.f_19812_ = true;
        }
        return hurt;
    }

    /**
     * Forge runs LOWEST after LOW, so this runs after ironmanRepulsorBoss and has the final say on
     * the amount of a matched PvP event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ironmanRepulsorFinal(LivingDamageEvent e) {
        Final fin = FINAL.get();
        if (fin != null && fin.target() == e.getEntity() && fin.source() == e.getSource()) {
            e.setAmount(fin.amount());
            lastFinal = fin.amount();
        } else if (e.getSource().m_276093_(Repulsor43.DAMAGE)) {
            lastFinal = e.getAmount();
        }
        ShieldServer43.soften(e);
    }

    /**
     * Applies only to repulsor-typed damage from a player attacker on a boss when the level's
     * f_46443_ flag is false; it can only lower the amount, and any failure in Balance42 leaves
     * the event untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanRepulsorBoss(LivingDamageEvent e) {
        LivingEntity t = e.getEntity();
        if (t.m_9236_().f_46443_ || !(e.getAmount() > 0) || !e.getSource().m_276093_(Repulsor43.DAMAGE)
                || !(e.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        try {
            if (!Balance42.boss(t)) return;
            float before = e.getAmount();
            float after = Balance42.limitBoss(t, attacker, before);
            if (after < before) {
                e.setAmount(after);
                bossLimited++;
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void ironmanRepulsorTick(TickEvent.ServerTickEvent e) {
        // Work is done once per tick, in the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        if (!PULSES.isEmpty()) {
            Iterator<Pulse> it = PULSES.iterator();
            while (it.hasNext()) {
                Pulse pulse = it.next();
                // A pulse whose caster is offline is dropped; otherwise its due tick is checked
                // against the caster's own level time, and it is removed before land runs.
                ServerPlayer caster = server.m_6846_().m_11259_(pulse.caster);
                if (caster == null) {
                    it.remove();
                    continue;
                }
                long now = caster.m_9236_().m_46467_();
                if (now < pulse.due) continue;
                it.remove();
                land(caster, pulse);
            }
        }
        if (STATES.isEmpty()) return;
        Iterator<Map.Entry<UUID, St>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, St> en = it.next();
            ServerPlayer p = server.m_6846_().m_11259_(en.getKey());
            if (p == null) {
                it.remove();
                continue;
            }
            St s = en.getValue();
            long now = p.m_9236_().m_46467_();
            // Beam heat is added before cooling, and cool skips beaming players anyway; sendSelf
            // then decides whether the new heat is worth a packet.
            if (s.beam) beamTick(p, s, now);
            cool(s, now);
            sendSelf(p, s, now, false);
        }
    }

    /**
     * An entity target is looked up by id in the caster's current level; if it is missing or fails
     * m_6084_, the pulse does nothing.
     */
    static void land(ServerPlayer caster, Pulse pulse) {
        if (pulse.target >= 0) {
            Entity e = caster.m_9236_().m_6815_(pulse.target);
            if (!(e instanceof LivingEntity t) || !t.m_6084_()) return;
            double kb = RepulsorConfig43.blastKnockback();
            Vec3 flat = new Vec3(pulse.dir.f_82479_, 0, pulse.dir.f_82481_);
            // Horizontal push of length kb plus kb/4 upward; for kb 1.0 that is 1 sideways and
            // 0.25 up. A shot straight up or down has no horizontal part, so it gets no push.
            Vec3 push = flat.m_82556_() < 1.0e-6 ? Vec3.f_82478_
                    : flat.m_82541_().m_82490_(kb).m_82520_(0, kb * 0.25, 0);
            int[] depth = BLAST_HIT.get();
            depth[0]++;
            try {
                hurt(caster, t, RepulsorConfig43.blastDamage(), RepulsorConfig43.vsBlast(), push, "repulsor-blast");
            } finally {
                depth[0]--;
            }
        } else if (pulse.block != null && caster.m_9236_() instanceof ServerLevel level) {
            BlockState state = level.m_8055_(pulse.block);
            float hardness = state.m_60800_(level, pulse.block);
            // Only soft, breakable blocks, and only when the game rule allows it.
            if (state.m_60795_() || hardness < 0 || hardness >= 1.0f
                    || !level.m_46469_().m_46207_(GameRules.f_46132_)) return;
            BlockEvent.BreakEvent ev = new BlockEvent.BreakEvent(level, pulse.block, state, caster);
            // post returns true when a listener cancelled the break, in which case the block is
            // left as it is.
            if (!MinecraftForge.EVENT_BUS.post(ev)) {
                level.m_46953_(pulse.block, true, caster);
                blocksBroken++;
            }
        }
    }

    @SubscribeEvent
    public static void ironmanRepulsorLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            St s = state(p);
            sendSelf(p, s, p.m_9236_().m_46467_(), true);
        }
    }

    @SubscribeEvent
    public static void ironmanRepulsorLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        STATES.remove(e.getEntity().m_20148_());
        PULSES.removeIf(pulse -> pulse.caster.equals(e.getEntity().m_20148_()));
    }

    @SubscribeEvent
    public static void ironmanRepulsorClone(PlayerEvent.Clone e) {
        boolean two = e.getOriginal().getPersistentData().m_128471_("sr_irm43_rep_two");
        Repulsor43.setTwoHands(e.getEntity(), two);
        Repulsor43.setLeftHand(e.getEntity(),
                e.getOriginal().getPersistentData().m_128471_("sr_irm43_rep_left"));
    }

    @SubscribeEvent
    public static void ironmanRepulsorRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            St s = state(p);
            if (s.beam) stopBeam(p, s);
            sendSelf(p, s, p.m_9236_().m_46467_(), true);
        }
    }

    @SubscribeEvent
    public static void ironmanRepulsorDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            St s = state(p);
            if (s.beam) stopBeam(p, s);
            sendSelf(p, s, p.m_9236_().m_46467_(), true);
        }
    }

    @SubscribeEvent
    public static void ironmanRepulsorDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            St s = STATES.get(p.m_20148_());
            if (s != null && s.beam) stopBeam(p, s);
        }
    }

    @SubscribeEvent
    public static void ironmanRepulsorTracking(PlayerEvent.StartTracking e) {
        if (!(e.getEntity() instanceof ServerPlayer observer)
                || !(e.getTarget() instanceof ServerPlayer caster)) return;
        St s = STATES.get(caster.m_20148_());
        if (s != null && s.beam) {
            RepulsorNet43.to(observer, RepulsorNet43.Fx.simple(3, caster.m_19879_(), s.beamMask, 1f));
        }
    }

    @SubscribeEvent
    public static void ironmanRepulsorStopped(ServerStoppedEvent e) {
        STATES.clear();
        PULSES.clear();
    }

    /**
     * These helpers read state without creating it; a player with no entry reads zero heat and no
     * beam.
     */
    public static float qaHeat(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s == null ? 0 : s.heat;
    }

    public static boolean qaBeaming(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s != null && s.beam;
    }

    /**
     * Clears heat, overheat and shot cadence but leaves press and shot times, so firing can still
     * be true for up to 10 ticks.
     */
    public static void qaReset(ServerPlayer p) {
        St s = state(p);
        s.heat = 0;
        s.overheated = false;
        s.nextShotAt = -1e9;
        if (s.beam) stopBeam(p, s);
        sendSelf(p, s, p.m_9236_().m_46467_(), true);
    }

    /**
     * Changes only the two-hand flag; the left-hand flag keeps its value.
     */
    public static void qaSetTwoHands(ServerPlayer p, boolean two) {
        Repulsor43.setTwoHands(p, two);
        St s = state(p);
        sendSelf(p, s, p.m_9236_().m_46467_(), true);
    }
}
