/*
 * Runs the micro-missile and pod salvos on the server. Launch requests pass arming, zone, cooldown
 * and energy checks, pick a target in a cone around the look ray or fall back to a block ray, and
 * add a Salvo to the shared list before announcing it to nearby clients. On each server tick the
 * handler drops salvos whose level is gone, whose missiles are all finished, or that are older
 * than 140 ticks, and calls step for every unfinished slot. step fixes each missile's muzzle and
 * duration when it is released, then advances it along its path, sweeps for bodies and blocks, and
 * hands off to explode, which applies direct and splash damage and announces the blast. Cooldown
 * maps and the salvo list are static and are cleared on server stop or by qaReset.
 */
package dev.brivilia.ironman43.weapons;

import dev.brivilia.power.Energy26;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server side of the Iron Man micro-missile salvos: launch requests, per-tick flight
 * stepping, collision sweeps and explosions. Nearby clients are told about each salvo
 * and each explosion through {@link MissilesNet43}.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class MissilesServer43 {

    /** Maximum missile slots per salvo. */
    static final int N = 6;

    /**
     * One launch: fixed launch parameters plus per-slot arrays that step fills in when each
     * missile is released; the arrays hold N entries but only the first n are used.
     */
    static final class Salvo {
        final UUID caster;
        final int casterId;
        final ResourceKey<Level> dim;
        /**
         * Tick at which the salvo was created; launch ticks and the 140-tick expiry are both
         * measured from it.
         */
        final long start;
        /**
         * Drives the per-slot strike offsets and flight-time variation, and is also sent in the
         * salvo packet.
         */
        final int seed;
        /**
         * Entity id of the picked target, or -1 when the salvo was aimed at a block or point.
         */
        final int target;
        /**
         * True only when a living target was picked; it turns on live re-acquisition in step.
         */
        final boolean body;
        /**
         * Width and height of the target, zero for block aims; flight is the base flight time in
         * seconds.
         */
        final float w, h, flight;
        /** Salvo kind: 1 = shoulder micro-missiles, 2 = shoulder pod, 3 = arm pod. */
        final int kind;
        /** Arm-pod sides bitmask for this salvo. */
        final int sides;
        /**
         * Number of slots in use, taken from the kind and sides.
         */
        final int n;
        /**
         * Muzzle position fixed at release; a null entry means that slot has not been released
         * yet.
         */
        final Vec3[] p0 = new Vec3[N];
        final Vec3[] axis = new Vec3[N];
        final Vec3[] fwd = new Vec3[N];
        /**
         * Position from the previous tick, the start of each collision sweep.
         */
        final Vec3[] last = new Vec3[N];
        /**
         * Aim point per slot; step rewrites it every tick while a body target stays alive.
         */
        final Vec3[] strike = new Vec3[N];
        final float[] dur = new float[N];  // committed flight time (s) — fixed at launch
        /**
         * doneCount always tracks how many done entries are true, because step and explode set
         * both together; the tick handler drops the salvo once it reaches n.
         */
        final boolean[] done = new boolean[N];
        int doneCount;
        /**
         * NaN means explode uses the per-kind default damage; fireTitan replaces both values.
         */
        float titanPve = Float.NaN;   // set by fireTitan: explicit per-missile damage
        float titanPvp = Float.NaN;

        Salvo(ServerPlayer p, long start, int seed, int target, boolean body, Vec3 base,
              float w, float h, float flight) {
            // Plain micro-missile salvo: kind 1 with no arm sides.
            this(p, start, seed, target, body, base, w, h, flight, 1, 0);
        }

        Salvo(ServerPlayer p, long start, int seed, int target, boolean body, Vec3 base,
              float w, float h, float flight, int kind, int sides) {
            this.caster = p.m_20148_();
            this.casterId = p.m_19879_();
            this.dim = p.m_9236_().m_46472_();
            this.start = start;
            this.seed = seed;
            this.target = target;
            this.body = body;
            this.w = w;
            this.h = h;
            this.flight = flight;
            this.kind = kind;
            this.sides = sides;
            this.n = IronManMissiles43.count(kind, sides);
            // Strike points are the base position plus a seeded per-slot offset scaled by the
            // target size, so spread is reproducible from the seed.
            for (int i = 0; i < n; i++) {
                strike[i] = base.m_82549_(IronManMissiles43.strikeOffset(i, seed, w, h, body));
            }
        }

        /** The slot's scheduled launch tick, relative to the salvo start. */
        int launchTick(int slot) {
            return IronManMissiles43.launchTick(kind, slot);
        }
    }

    /**
     * Shared by every level and player; the tick handler removes finished entries through its
     * iterator while walking the list.
     */
    static final List<Salvo> SALVOS = new ArrayList<>();

    /** Whether the player still has a salvo in its launch window. */
    static boolean launching(Player p) {
        // A salvo counts as launching from its start tick until start plus the kind's window, e.g.
        // a shoulder pod started at tick 500 is launching up to tick 514.
        long now = p.m_9236_().m_46467_();
        for (Salvo s : SALVOS) {
            if (s.caster.equals(p.m_20148_()) && now < s.start + launchingT(s.kind)) {
                return true;
            }
        }
        return false;
    }

    static int launchingT(int kind) {
        // Shoulder pod 15 ticks, arm pod 13, otherwise the launch tick of slot 5 plus 10 ticks of
        // margin.
        return kind == 2 ? 15 : kind == 3 ? 13 : IronManMissiles43.launchTick(5) + 10;
    }

    /**
     * Tick before which the player may not fire another micro-missile salvo; set 100 ticks ahead
     * on each successful fire.
     */
    static final Map<UUID, Long> NEXT = new HashMap<>();
    /** [0]=shoulder pod, [1]=arm pods — independent cooldowns. */
    static final Map<UUID, long[]> NEXT_POD = new HashMap<>();

    /**
     * Scratch output for the path functions; step reads it right after each call, before any other
     * path call can overwrite it.
     */
    private static final double[] OUT = new double[3];

    // Visibility counters.
    public static long salvos, launches, booms, bodyHits, blastHits, wallHits, inWay, denials;
    public static long shoulderSalvos;
    /** Arm-pod counters. */
    public static long armSalvos, armMissiles;
    public static int lastKind, lastSides;
    public static float lastDamage;
    public static int lastTarget = -1;
    public static String lastDeny = "";
    public static String hitTrace = "";

    private MissilesServer43() {
    }

    static void deny(ServerPlayer p, String why, float seconds) {
        // Always counts the denial; the seconds value is shown only for a cooldown, with one
        // decimal, e.g. 50 ticks left gives "2.5".
        denials++;
        lastDeny = why;
        // Any reason other than cooldown, firing or hands falls through to the energy message.
        var c = "cooldown".equals(why)
                ? Component.m_237110_("ironman43.missiles.cooldown",
                        String.format("%.1f", seconds))
                : "firing".equals(why)
                        ? Component.m_237115_("ironman43.missiles.firing")
                : "hands".equals(why)
                        ? Component.m_237115_("ironman43.missiles.hands")
                        : Component.m_237115_("ironman43.missiles.energy");
        p.m_5661_(c, true);
    }

    /**
     * Dispatch a launch request by kind: 2 = shoulder pod, 3 = arm pods, 4 = everything,
     * anything else = the shoulder micro-missile salvo.
     */
    public static void fire(ServerPlayer p, int kind) {
        // Kind 4 runs all three launchers in turn, each with its own checks and costs, so some may
        // fire while others are denied.
        switch (kind) {
            case 2:
                firePod(p, 2);
                break;
            case 3:
                firePod(p, 3);
                break;
            case 4:
                fire(p);
                firePod(p, 2);
                firePod(p, 3);
                break;
            default:
                fire(p);
                break;
        }
    }

    /**
     * Fires a shoulder micro-missile salvo at the aimed target, or at the aimed block
     * when no target is picked. Checks zone, cooldown and energy first.
     */
    public static void fire(ServerPlayer p) {
        // These failures only record "unarmed" and send no message, since the player may be null.
        if (p == null || !IronManWeapons43.armed(p) || p.m_5803_()) {
            denials++;
            lastDeny = "unarmed";
            return;
        }
        if (!IronManWeapons43.zoneOk(p, 2, "micro-missiles")) {
            denials++;
            lastDeny = "zone";
            return;
        }
        ServerLevel l = p.m_284548_();
        long now = l.m_46467_();
        // Cooldown is checked before energy, so a denied request never costs energy; e.g. fired at
        // tick 1000, a retry at 1060 is told 2.0 seconds.
        Long next = NEXT.get(p.m_20148_());
        if (next != null && now < next) {
            deny(p, "cooldown", (next - now) / 20f);
            return;
        }
        float e = Energy26.energy(p);
        if (e < 15.0F) {
            deny(p, "energy", 0f);
            return;
        }
        // Energy is spent and the 100-tick cooldown starts only after every check has passed.
        Energy26.setEnergy(p, e - 15.0F);
        NEXT.put(p.m_20148_(), now + 100L);

        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        LivingEntity t = pick(l, p, eye, look);
        float w = 0, h = 0;
        Vec3 base;
        if (t != null) {
            base = t.m_20182_();
            w = t.m_20205_();
            h = t.m_20206_();
        } else {
            // Without a target the salvo aims at the first block within 64 blocks, or at a point
            // 40 blocks ahead when the ray hits nothing.
            BlockHitResult hit = l.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(64)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            base = hit.m_6662_() == HitResult.Type.MISS ? eye.m_82549_(look.m_82490_(40)) : hit.m_82450_();
        }
        // Mixes the tick, the player's entity id and a random int; the long result is truncated to
        // int.
        int seed = (int) (now * 31L + p.m_19879_() * 7919L) ^ p.m_217043_().m_188502_();
        // Base flight time derives from the eye-to-aim distance.
        float flight = IronManMissiles43.baseFlight(base.m_82554_(eye));
        Salvo s = new Salvo(p, now, seed, t == null ? -1 : t.m_19879_(), t != null, base, w, h, flight);
        SALVOS.add(s);
        lastTarget = s.target;
        lastKind = s.kind;
        salvos++;
        // Packet flag byte 1 marks a body target; sides is always 0 for this salvo.
        MissilesNet43.near(l, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                new MissilesNet43.Salvo(p.m_19879_(), now, seed, s.target,
                        (float) base.f_82479_, (float) base.f_82480_, (float) base.f_82481_, w, h, flight,
                        (byte) (t != null ? 1 : 0), (byte) s.kind, (byte) 0));
        MissilesNet43.salvosSent++;
    }

    /**
     * Fires a micro-missile salvo at an explicit target without zone, cooldown or energy
     * checks. {@code pve}/{@code pvp} set the per-missile damage (clamped to zero or more);
     * a positive {@code flightS} sets the flight time. Returns whether it fired.
     */
    public static boolean fireTitan(ServerPlayer p, LivingEntity t, float pve, float pvp, float flightS) {
        // Only arming is checked; zone, cooldown and energy are bypassed.
        if (p == null || t == null || !IronManWeapons43.armed(p)) {
            return false;
        }
        ServerLevel l = p.m_284548_();
        long now = l.m_46467_();
        Vec3 eye = p.m_146892_();
        Vec3 base = t.m_20182_();
        int seed = (int) (now * 31L + p.m_19879_() * 7919L) ^ p.m_217043_().m_188502_();
        // A positive flightS is clamped to 0.95–2.4 seconds, e.g. 3.0 becomes 2.4 and 0.5 becomes
        // 0.95; zero or less falls back to the distance-based flight time.
        float flight = flightS > 0f
                ? Math.max(0.95F, Math.min(2.4F, flightS))
                : IronManMissiles43.baseFlight(base.m_82554_(eye));
        // body is always true here, so every missile follows the target while it lives.
        Salvo s = new Salvo(p, now, seed, t.m_19879_(), true, base, t.m_20205_(), t.m_20206_(), flight);
        // Negative damage values are raised to zero.
        s.titanPve = Math.max(0f, pve);
        s.titanPvp = Math.max(0f, pvp);
        SALVOS.add(s);
        lastTarget = s.target;
        lastKind = s.kind;
        salvos++;
        MissilesNet43.near(l, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                new MissilesNet43.Salvo(p.m_19879_(), now, seed, s.target,
                        (float) base.f_82479_, (float) base.f_82480_, (float) base.f_82481_,
                        t.m_20205_(), t.m_20206_(), flight, (byte) 1, (byte) s.kind, (byte) 0));
        MissilesNet43.salvosSent++;
        return true;
    }

    /**
     * Fires a pod salvo: kind 2 is the shoulder pod, kind 3 the arm pods, launched from
     * the free hands only. Each has its own cooldown; arm cost scales with the sides used.
     */
    static void firePod(ServerPlayer p, int kind) {
        if (p == null || !IronManWeapons43.armed(p) || p.m_5803_()) {
            denials++;
            lastDeny = "unarmed";
            return;
        }
        // Arm pods need at least one usable hand; shoulder pods ignore sides entirely.
        boolean arm = kind == 3;
        int sides = arm ? armSides(p) : 0;
        if (arm && sides == 0) {
            deny(p, "hands", 0f);
            return;
        }
        if (!MissilesRules43.zoneOk(p, kind, sides)) {
            denials++;
            lastDeny = "zone";
            return;
        }
        // Arm pods are refused while othersFiring reports anything nonzero.
        if (arm && MissilesRules43.othersFiring(p) != 0) {
            deny(p, "firing", 0f);
            return;
        }
        ServerLevel l = p.m_284548_();
        long now = l.m_46467_();
        // A new player gets a zeroed pair, so the first request of either kind passes the cooldown
        // check.
        long[] next = NEXT_POD.computeIfAbsent(p.m_20148_(), k -> new long[2]);
        int slot = arm ? 1 : 0;
        if (now < next[slot]) {
            deny(p, "cooldown", (next[slot] - now) / 20f);
            return;
        }
        // Arm cost is 4 per side used, e.g. both sides (mask 3) cost 8; the shoulder pod costs 6.
        float cost = arm ? 4.0F * Integer.bitCount(sides) : 6.0F;
        float e = Energy26.energy(p);
        if (e < cost) {
            deny(p, "energy", 0f);
            return;
        }
        Energy26.setEnergy(p, e - cost);
        // Arm pods cool down for 40 ticks, the shoulder pod for 60, each in its own slot.
        next[slot] = now + (arm ? 40 : 60);

        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        LivingEntity t = pick(l, p, eye, look);
        float w = 0, h = 0;
        Vec3 base;
        if (t != null) {
            base = t.m_20182_();
            w = t.m_20205_();
            h = t.m_20206_();
        } else {
            BlockHitResult hit = l.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(64)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            base = hit.m_6662_() == HitResult.Type.MISS ? eye.m_82549_(look.m_82490_(40)) : hit.m_82450_();
        }
        // Uses different multipliers from fire and mixes in the kind, so the two pod kinds fired
        // on the same tick get different seeds before the random XOR.
        int seed = (int) (now * 37L + p.m_19879_() * 6151L + kind) ^ p.m_217043_().m_188502_();
        // Flight time depends on the pod kind as well as the distance.
        float flight = IronManMissiles43.podFlight(kind, base.m_82554_(eye));
        Salvo s = new Salvo(p, now, seed, t == null ? -1 : t.m_19879_(), t != null, base, w, h, flight,
                kind, sides);
        SALVOS.add(s);
        lastTarget = s.target;
        lastKind = kind;
        lastSides = sides;
        salvos++;
        if (arm) {
            armSalvos++;
        } else {
            shoulderSalvos++;
        }
        MissilesNet43.near(l, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                new MissilesNet43.Salvo(p.m_19879_(), now, seed, s.target,
                        (float) base.f_82479_, (float) base.f_82480_, (float) base.f_82481_, w, h, flight,
                        (byte) (t != null ? 1 : 0), (byte) kind, (byte) sides));
        MissilesNet43.salvosSent++;
    }

    /**
     * Arm-pod sides bitmask (1 = right, 2 = left) the salvo launches from. The shield
     * hand is excluded; if that leaves nothing, the other side is used. Busy hands are
     * always excluded.
     */
    static int armSides(ServerPlayer p) {
        boolean shield = ShieldBridge43.serverUp(p);
        // The shield hand index becomes a bit, e.g. index 0 masks bit 1.
        int shieldBit = shield ? 1 << ShieldBridge43.shieldHand(p) : 0;
        // Two hands give both bits, otherwise only the left or only the right bit.
        int sides = ShieldBridge43.twoHands(p) ? 3 : ShieldBridge43.leftHand(p) ? 2 : 1;
        sides &= ~shieldBit;
        // Fallback only when a shield is up: a single right hand (1) with shield bit 1 becomes 3 &
        // ~1 = 2, the other side.
        if (sides == 0 && shield) {
            sides = 3 & ~shieldBit;
        }
        // Hands busy with another weapon can't launch.
        sides &= ~IronManWeapons43.busyHands(p);
        // Can still come out 0 when busy hands cover every side, which firePod denies as "hands".
        return sides & 3;
    }

    /** Best living target in a narrow cone around the look ray, with line of sight. */
    static LivingEntity pick(ServerLevel l, ServerPlayer p, Vec3 eye, Vec3 look) {
        double range = 64;
        // Search box spans the 64-block ray, grown by 6 on every side.
        AABB box = new AABB(eye, eye.m_82549_(look.m_82490_(range))).m_82400_(6.0);
        LivingEntity best = null;
        double score = Double.MAX_VALUE;
        for (Entity e : l.m_6249_(p, box, x -> x instanceof LivingEntity && WeaponsServer43.valid(p, x))) {
            Vec3 c = e.m_20191_().m_82399_();
            Vec3 d = c.m_82546_(eye);
            // Projection of the offset onto the look vector; entities closer than 1.5 or beyond
            // range along the ray are skipped.
            double along = d.m_82526_(look);
            if (along < 1.5 || along > range) {
                continue;
            }
            double off = d.m_82546_(look.m_82490_(along)).m_82553_();
            // Tolerance widens with distance and body width, e.g. along 20 with width 0.6 gives 1
            // + 1.4 + 0.3 = 2.7.
            double tol = 1.0 + along * 0.07 + e.m_20205_() * 0.5;
            // Line of sight is tested from the eye to the centre of the entity's box.
            if (off > tol || l.m_45547_(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.BLOCK) {
                continue;
            }
            // Lower is better: mostly closeness to the ray, with a small bias toward nearer
            // targets, e.g. off 1.35, tol 2.7 at along 20 scores 0.5 + 0.109 = 0.609; ties keep
            // the earlier entity.
            double sc = off / tol + along / range * 0.35;
            if (sc < score) {
                score = sc;
                best = (LivingEntity) e;
            }
        }
        return best;
    }

    // ---------------------------------------------------------- simulation

    /** Per-tick path advance; salvos are dropped when finished or after 140 ticks. */
    @SubscribeEvent
    public static void ironmanMissilesTick(TickEvent.ServerTickEvent e) {
        // Runs once per tick, in the END phase only.
        if (e.phase != TickEvent.Phase.END || SALVOS.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        Iterator<Salvo> it = SALVOS.iterator();
        while (it.hasNext()) {
            Salvo s = it.next();
            ServerLevel l = server.m_129880_(s.dim);
            // A salvo whose level no longer exists is dropped with no explosions.
            if (l == null) {
                it.remove();
                continue;
            }
            long now = l.m_46467_();
            if (s.doneCount >= s.n || now - s.start > 140) {
                it.remove();
                continue;
            }
            // Can be null if the caster has left; step then retires unreleased slots and skips
            // damage and body sweeps.
            ServerPlayer p = server.m_6846_().m_11259_(s.caster);
            for (int i = 0; i < s.n; i++) {
                if (!s.done[i]) {
                    step(l, p, s, i, now);
                }
            }
        }
    }

    static void step(ServerLevel l, ServerPlayer p, Salvo s, int i, long now) {
        // Absolute release tick for this slot.
        long lt = s.start + s.launchTick(i);
        if (now < lt) {
            return;   // salvo staggering — not yet released
        }
        boolean pod = s.kind != 1;
        if (s.p0[i] == null) {
            // Launch: fix the muzzle, axis and flight time for the whole flight.
            if (p == null || p.m_9236_() != l || !p.m_6084_() || !IronManWeapons43.armed(p)) {
                s.done[i] = true;
                s.doneCount++;
                return;
            }
            float yaw = p.f_20883_;
            // One of two fixed neck heights is chosen from the player's state before the muzzle is
            // placed.
            double neck = p.m_6047_() ? 1.17 : 1.4071874999999998;
            Vec3 look = p.m_20154_();
            if (!pod) {
                Vec3 axis = IronManMissiles43.axisWorld(i, yaw);
                s.axis[i] = axis;
                s.p0[i] = IronManMissiles43.socketWorld(i, p.m_20182_(), yaw, neck)
                        .m_82549_(axis.m_82490_(0.1171875));
                // Flattened look direction; when looking almost straight up or down it falls back
                // to the yaw direction, e.g. yaw 0 gives (0, 0, 1).
                Vec3 f = new Vec3(look.f_82479_, 0, look.f_82481_);
                double r = Math.toRadians(yaw);
                s.fwd[i] = f.m_82556_() < 1e-6 ? new Vec3(-Math.sin(r), 0, Math.cos(r)) : f.m_82541_();
                // Each slot's duration is varied from the base flight time by the seed.
                s.dur[i] = IronManMissiles43.flight(s.flight, s.seed, i);
            } else if (s.kind == 2) {
                // Shoulder pod: aimed from the eye at the strike point.
                Vec3 aim = s.strike[i].m_82546_(p.m_146892_());
                // A degenerate aim vector falls back to the look direction.
                aim = aim.m_82556_() < 1e-6 ? look : aim.m_82541_();
                s.p0[i] = IronManMissiles43.shoulderMuzzle(i, p.m_20182_(), yaw, neck, aim);
                s.axis[i] = aim;
                s.fwd[i] = aim;
                s.dur[i] = IronManMissiles43.podFlight(s.kind, s.strike[i].m_82554_(s.p0[i]));
            } else {
                // Arm pod: straight shot from the wrist muzzle at the strike point.
                int side = IronManMissiles43.armSide(s.sides, i);
                s.p0[i] = IronManMissiles43.armMuzzle(side, p.m_20182_(), yaw, neck, look);
                Vec3 aim = s.strike[i].m_82546_(s.p0[i]);
                aim = aim.m_82556_() < 1e-6 ? look : aim.m_82541_();
                s.axis[i] = aim;
                s.fwd[i] = aim;
                s.dur[i] = IronManMissiles43.podFlight(s.kind, s.strike[i].m_82554_(s.p0[i]));
                armMissiles++;
            }
            // The release tick only places the missile; it first moves on the next tick.
            s.last[i] = s.p0[i];
            launches++;
            return;
        }
        // Live re-acquire: home an in-flight missile onto the target's CURRENT position so it
        // follows a moving mob instead of the cast-time snapshot.
        LivingEntity target = null;
        // If the target dies or is removed, strike keeps its last value and target stays null, so
        // the missile finishes at the last known point.
        if (s.body) {
            Entity t = l.m_6815_(s.target);
            if (t instanceof LivingEntity && t.m_6084_() && !t.m_213877_()) {
                target = (LivingEntity) t;
                s.strike[i] = t.m_20182_().m_82549_(IronManMissiles43.strikeOffset(
                        i, s.seed, t.m_20205_(), t.m_20206_(), true));
            }
        }
        Vec3 strike = s.strike[i];
        // Flight progress, e.g. a 1.5 s duration spans 30 ticks, so 15 ticks after release k is
        // 0.5 and the missile arrives at tick 30.
        double k = (now - lt) / (s.dur[i] * 20.0);
        if (pod) {
            IronManMissiles43.podPath(s.p0[i], s.axis[i], strike, IronManMissiles43.podEase(k), OUT, null);
        } else {
            IronManMissiles43.path(i, s.seed, s.p0[i], s.axis[i], s.fwd[i], strike,
                    IronManMissiles43.ease(k), OUT, null);
        }
        Vec3 pos = new Vec3(OUT[0], OUT[1], OUT[2]);
        Vec3 from = s.last[i];
        // Sweep from the last position: a living body or a block in the way detonates the
        // missile early. Entities are checked first.
        if (now - lt >= (pod ? 1 : 3) && k < 0.97) {
            BlockHitResult bh = l.m_45547_(new ClipContext(from, pos, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            // The entity sweep ends at the block hit, so bodies behind a wall are never struck.
            Vec3 end = bh.m_6662_() == HitResult.Type.BLOCK ? bh.m_82450_() : pos;
            // With no caster there is no entity sweep, only the block test.
            EntityHitResult eh = p == null ? null : ProjectileUtil.m_37304_(l, p, from, end,
                    new AABB(from, end).m_82400_(1.0),
                    x -> x instanceof LivingEntity && WeaponsServer43.valid(p, x));
            if (eh != null && eh.m_82443_() instanceof LivingEntity hitBody) {
                inWay++;
                explode(l, p, s, i, eh.m_82450_(), hitBody, from);
                return;
            }
            if (bh.m_6662_() == HitResult.Type.BLOCK) {
                wallHits++;
                explode(l, p, s, i, bh.m_82450_(), null, from);
                return;
            }
        }
        // Arrival detonates at the strike point, passing the live target if one was re-acquired
        // this tick.
        if (k >= 1.0) {
            explode(l, p, s, i, strike, target, from);
            return;
        }
        // last moves only when the missile survives the tick.
        s.last[i] = pos;
    }

    /** Blast at {@code q}: direct hit (or flight-path contact) + falloff AOE. */
    static void explode(ServerLevel l, ServerPlayer p, Salvo s, int i, Vec3 q,
                        LivingEntity direct, Vec3 from) {
        // The slot is finished before any damage, so it counts as done even if nothing is hurt.
        s.done[i] = true;
        s.doneCount++;
        booms++;
        boolean struck = false;
        boolean arm = s.kind == 3;
        boolean pod = s.kind == 2;
        // Defaults are 7 PvE / 1.2 PvP for arm pods and 6 / 1.0 otherwise; titan values replace
        // both.
        float dmg = arm ? 7.0F : pod ? 6.0F : 6.0F;
        float dmgPvp = arm ? 1.2F : pod ? 1.0F : 1.0F;
        if (!Float.isNaN(s.titanPve)) {
            dmg = s.titanPve;
            dmgPvp = s.titanPvp;
        }
        // Damage needs a living caster in the same level; the blast packet is sent either way.
        if (p != null && p.m_6084_() && p.m_9236_() == l) {
            // Push direction runs from the last position to the blast; a null or equal from gives
            // zero, e.g. an arrival blast with no movement.
            Vec3 dir = q.m_82546_(from == null ? q : from);
            dir = dir.m_82556_() < 1e-6 ? Vec3.f_82478_ : dir.m_82541_();
            // The direct target is checked for validity again before it is hurt.
            if (direct != null && WeaponsServer43.valid(p, direct)) {
                Vec3 push = dir.m_82490_(0.32).m_82520_(0, 0.16, 0);
                if (WeaponsServer43.hurt(p, direct, dmg, dmgPvp, push, "ironman_missile",
                        IronManMissiles43.MISSILE_DAMAGE)) {
                    bodyHits++;
                    struck = true;
                    lastDamage = dmg;
                    trace(direct.m_7755_().getString() + " struck "
                            + Math.round(direct.m_21223_() * 10) / 10f);
                }
            }
            // Splash radius 3.0 for arm pods, 2.5 otherwise; the search box adds 1 block.
            double r = arm ? 3.0 : pod ? 2.5 : 2.5;
            for (Entity e : l.m_6249_(p, new AABB(q, q).m_82400_(r + 1.0),
                    x -> x instanceof LivingEntity && WeaponsServer43.valid(p, x))) {
                // The direct target is skipped so it is not hurt twice.
                if (e == direct) {
                    continue;
                }
                LivingEntity t = (LivingEntity) e;
                AABB bb = t.m_20191_();
                // Distance is measured to the nearest point of the bounding box, so a blast inside
                // the box gives 0.
                double cx = Math.max(bb.f_82288_, Math.min(q.f_82479_, bb.f_82291_));
                double cy = Math.max(bb.f_82289_, Math.min(q.f_82480_, bb.f_82292_));
                double cz = Math.max(bb.f_82290_, Math.min(q.f_82481_, bb.f_82293_));
                double d = Math.sqrt((cx - q.f_82479_) * (cx - q.f_82479_)
                        + (cy - q.f_82480_) * (cy - q.f_82480_) + (cz - q.f_82481_) * (cz - q.f_82481_));
                if (d > r) {
                    continue;
                }
                float f = (float) (1.0 - d / r);
                // Splash economy: a cluster of standers must not equal one direct hit.
                float share = 0.75F * (0.35f + 0.65f * f);
                // Splash knockback is horizontal away from the blast, scaled 0.38 by falloff, plus
                // 0.2 by falloff upward.
                Vec3 away = t.m_20182_().m_82546_(q);
                away = new Vec3(away.f_82479_, 0, away.f_82481_);
                away = away.m_82556_() < 1e-6 ? Vec3.f_82478_
                        : away.m_82541_().m_82490_(0.38 * f);
                if (WeaponsServer43.hurt(p, t, dmg * share, dmgPvp * share, away.m_82520_(0, 0.2 * f, 0),
                        "ironman_missile", IronManMissiles43.MISSILE_DAMAGE)) {
                    blastHits++;
                    trace(t.m_7755_().getString() + " blast "
                            + Math.round(dmg * share * 10) / 10f);
                }
            }
        }
        // Tell nearby clients where the missile exploded.
        // Flag byte: bit 0 = direct hit, upper bits = salvo kind.
        MissilesNet43.near(l, q.f_82479_, q.f_82480_, q.f_82481_,
                new MissilesNet43.Boom(s.casterId, s.start, (byte) i,
                        (float) q.f_82479_, (float) q.f_82480_, (float) q.f_82481_,
                        (byte) ((struck ? 1 : 0) | (s.kind << 1))));
        MissilesNet43.boomsSent++;
    }

    /**
     * Clears cooldowns and in-flight salvos but leaves counters and the hit trace as they are.
     */
    public static void qaReset() {
        NEXT.clear();
        NEXT_POD.clear();
        SALVOS.clear();
    }

    static void trace(String t) {
        // Keeps only the last 300 characters before appending, so the trace stays near that
        // length.
        String h = hitTrace.length() > 300 ? hitTrace.substring(hitTrace.length() - 300) : hitTrace;
        hitTrace = h + t + "; ";
    }

    /**
     * Static state would otherwise carry into the next server started in the same process.
     */
    @SubscribeEvent
    public static void ironmanMissilesStopped(ServerStoppedEvent e) {
        SALVOS.clear();
        NEXT.clear();
        NEXT_POD.clear();
    }
}
