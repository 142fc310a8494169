package dev.brivilia.ironman43.flight;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.power.GroundImpact9;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* Server side of the suit's fall maneuvers: the dive (armour up after a jump), the save
   (armour up during a lethal fall), the sonic roll and the flare burst. While a maneuver
   runs, fall damage is cancelled; after it ends, a short grant keeps the landing safe. */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class IronFallServer43 {

    /** One player's active fall maneuver. kind 0 = none, 1 = dive, 2 = save. The seed fixes
        the flare salvos, so every watcher's decoys agree. */
    static final class Run {
        int kind;
        /**
         * The cinematic's own start time; dive() may set it later than the press, so it is never
         * earlier than asked. The landing and watchdog checks count from asked, not from here.
         */
        long start = Long.MIN_VALUE; // when this run became cinematic
        long asked = Long.MIN_VALUE; // when the press arrived
        int phase;               // what watchers are acting on
        /**
         * Long.MAX_VALUE while a maneuver runs and now + 60 after end(); the fall handler cancels
         * any fall while game time is below it.
         */
        long protectUntil = Long.MIN_VALUE; // tick the current grant's fall-protection ends
        /**
         * Long.MIN_VALUE means "never". Every reader tests for it before subtracting, since now -
         * Long.MIN_VALUE overflows to a negative number and would pass any "within N ticks" test.
         */
        long jumpAt = Long.MIN_VALUE;       // server tick this player last jumped
        long lastRoll = Long.MIN_VALUE;     // last sonic roll (15-tick refractory)
        long flareReady = Long.MIN_VALUE;   // flare bursts unlock here
        double lx, ly, lz;       // our last position (velocity source)
        boolean posSeen;
        /**
         * Stays zero until the second tick after the Run is created; salvos fired earlier get no
         * inherited velocity.
         */
        Vec3 vel = Vec3.f_82478_; // velocity from our own positions
        // flare bursts: server-owned decoys and salvo cadence
        final List<IronFall43.Flare> decoys = new ArrayList<>();
        long salvoAt = Long.MIN_VALUE;
        /**
         * Counts down from 2 per burst; salvoAt is the earliest tick the next salvo may fire.
         */
        int salvosLeft;
        long seed;
        boolean prone;
    }

    /** A steered projectile: a lured shulker bullet or missile, pulled toward a flare
        instead of the player. */
    static final class Lure {
        Entity proj;
        IronFall43.Flare flare;  // current decoy being chased
        long until;              // game tick the lure lets go
        ServerPlayer from;       // to re-aim onto the farthest decoy from this player
        /**
         * The Run's own decoys list, shared rather than copied, so decoys removed or cleared there
         * vanish from every lure's pool too.
         */
        List<IronFall43.Flare> pool;  // the burst's decoys
    }

    /**
     * An entry exists from the first verb or jump until the idle check in the player tick, logout,
     * respawn or dimension change removes it.
     */
    static final java.util.Map<UUID, Run> RUNS = new java.util.HashMap<>();
    /** Projectiles currently steered toward flares. */
    static final List<Lure> LURES = new ArrayList<>();

    /** Last server tick each player was standing on ground while wearing the housing. */
    static final java.util.Map<UUID, Long> GROUND = new java.util.HashMap<>();

    private static final org.apache.logging.log4j.Logger LOG =
        org.apache.logging.log4j.LogManager.getLogger("brivilia/ironman43fall");
    /** Findings counters. */
    public static long dives, saves, refusedDives, refusedSaves, pulls, boosts, ends,
        flightsOn, landedEnds, timeouts, rolls, refusedRolls, flareBursts, refusedFlares,
        lured, luredHits, fallsCancelled, jumpsSeen;
    /** Why the most recent attempt was refused, or what was accepted. The roll and flare
        verbs stamp this too. */
    public static String lastWhy = "none";
    /** Last outcome per verb. */
    public static String lastDiveWhy = "none";
    public static String lastSaveWhy = "none";
    /** Last press's client-reported altitude per verb. */
    public static float lastSaveAir, lastDiveAir;

    private IronFallServer43() {}

    static Run run(ServerPlayer p) {
        return RUNS.computeIfAbsent(p.m_20148_(), k -> new Run());
    }

    public static boolean inCine(ServerPlayer p) {
        Run r = RUNS.get(p.m_20148_());
        return r != null && r.kind != 0;
    }

    /** One entry for the client's verbs: 1 dive, 2 save, 3 pull out, 4 boost, 5 end,
        6 roll, 7 flares. */
    static void act(ServerPlayer p, int action, float a, float b) {
        // Dead players' presses are dropped before a Run can be created for them.
        if (p == null || !p.m_6084_()) return;
        Run r = run(p);
        long now = p.m_9236_().m_46467_();
        switch (action) {
            case 1 -> dive(p, r, now, a);
            case 2 -> save(p, r, now, a, b);
            // Only phase 0 accepts these, so the first of pull out or boost wins. end() sets phase
            // 9, which blocks both after the maneuver.
            case 3, 4 -> { // pull out / sonic boost, first one wins the phase
                if (r.kind != 0 && r.phase == 0) {
                    r.phase = 1;
                    if (action == 3) {
                        pulls++;
                    } else {
                        boosts++;
                        // the sonic boost kicks up dust when it comes down low
                        if (IronFall43.airBelow(p.m_9236_(), p, 7.0) < 6.5)
                            dev.brivilia.power.GroundImpact9.dust(p, 2.4F, false);
                    }
                    IronFallNet43.others(p, new IronFallNet43.Cine(p.m_19879_(),
                        (byte) r.kind, (byte) 1, now, 0f));
                }
            }
            case 5 -> {
                // The float argument is read as a flag: above 0.5 asks to hand back flight.
                if (r.kind != 0) end(p, r, now, a > 0.5f);
            }
            case 6 -> roll(p, r, now, a);
            case 7 -> flares(p, r, now, a > 0.5f);
        }
    }

    /** Dive verb: armours up after a jump. Requires being unsuited, mid-air, after a
        recent jump or ground contact, with enough drop below. */
    static void dive(ServerPlayer p, Run r, long now, float clientAir) {
        lastDiveAir = clientAir;
        String why = null;
        if (r.kind != 0) why = "busy";
        else if (!IronFall43.unsuited(p)) why = "suited";
        else if (p.m_150110_().f_35935_ || p.m_20159_() || p.m_21255_() || p.m_20069_())
            why = "not falling";
        else if (!(r.jumpAt != Long.MIN_VALUE && now - r.jumpAt <= 20L) && !leftGround(p, now))
            why = "no jump"; // a jump or ground contact within 20 ticks; walking off a ledge
                             // is accepted too.
        else if (IronFall43.airBelowMiddle(p.m_9236_(), p, 27.0) < 22.0)
            // dive from a height, not a short hop
            why = "no drop";
        else if (!IronFall43.deploy(p, 0.2f, 2.05f, false)) why = "suit refused";
        if (why != null) {
            refusedDives++;
            lastWhy = lastDiveWhy = "dive: " + why;
            LOG.info("dive refused for {}: {} (client air {}, server air {}, fall {}, mayfly {},"
                + " flying {}, jump {} ticks ago)", p.m_6302_(), why, clientAir,
                IronFall43.airBelow(p.m_9236_(), p, 40.0), p.f_19789_,
                p.m_150110_().f_35936_, p.m_150110_().f_35935_,
                r.jumpAt == Long.MIN_VALUE ? -1 : (now - r.jumpAt));
            return;
        }
        // The press time goes in as asked, so the 4-tick landing grace and the 200-tick watchdog
        // start now even when the cinematic starts later.
        start(p, r, 1, Math.max(now, IronFall43.changed(p)), now, clientAir);
        dives++; lastDiveWhy = "dive"; lastWhy = "dive";
        LOG.info("dive for {} (air {})", p.m_6302_(), clientAir);
    }

    /** Was this player standing on ground with the housing recently, without having
        fallen far since? */
    static boolean leftGround(ServerPlayer p, long now) {
        Long at = GROUND.get(p.m_20148_());
        // Ground contact within 20 ticks and under 8 fallen since. A walk off a ledge counts like
        // a jump.
        return at != null && now - at <= 20L && p.f_19789_ < 8.0f;
    }

    /** Save verb: armour goes up around a falling body. Needs being unsuited, not flying,
        riding or gliding, and a fall the server judges lethal. */
    static void save(ServerPlayer p, Run r, long now, float clientAir, float down) {
        lastSaveAir = clientAir;
        String why = null;
        if (r.kind != 0) why = "busy";
        else if (!IronFall43.unsuited(p)) why = "suited";
        else if (p.m_150110_().f_35935_ || p.m_20159_() || p.m_21255_()) why = "not falling";
        else if (!IronFall43.lethal(p, Math.max(clientAir,
            IronFall43.airBelow(p.m_9236_(), p, Math.max(8.0, clientAir + 4.0))) + 2.0))
            why = "not lethal";
        else if (!IronFall43.deploy(p, 0.0f, 4.1f, true)) why = "suit refused";
        if (why != null) {
            refusedSaves++;
            lastWhy = lastSaveWhy = "save: " + why;
            LOG.info("save refused for {}: {} (client air {}, falling {}, fall {}, health {}, "
                + "mayfly {}, flying {})", p.m_6302_(), why, clientAir, down,
                p.f_19789_, p.m_21223_(), p.m_150110_().f_35936_,
                p.m_150110_().f_35935_);
            return;
        }
        start(p, r, 2, now, now, clientAir);
        saves++; lastSaveWhy = "save"; lastWhy = "save";
        LOG.info("save for {} (air {}, falling {})", p.m_6302_(), clientAir, down);
    }

    /** Enter a cinematic: advertise to the world and protect from fall damage until it ends.
        `asked` is the request moment; `start` is when the cinematic begins. */
    static void start(ServerPlayer p, Run r, int kind, long start, long now, float h) {
        r.kind = kind;
        r.start = start;
        r.asked = now;
        r.phase = 0;
        // Unbounded so that falls stay cancelled for the whole maneuver, however long.
        r.protectUntil = Long.MAX_VALUE; // bounded explicitly in end()
        IronFallNet43.around(p, new IronFallNet43.Cine(p.m_19879_(), (byte) kind,
            (byte) 0, start, h));
    }

    /** Finish the current maneuver: resolution to watchers, a 60-tick fall-damage grant from
        now, and, when asked, flight handed back to a flight-capable hero still in the air. */
    static void end(ServerPlayer p, Run r, long now, boolean fly) {
        int kind = r.kind;
        // kind is cleared before anything else, so inCine() and the fall handler see the run as
        // over from here on.
        r.kind = 0;
        r.phase = 9;
        // A 60-tick (3 s) grant counted from the end, not from the press.
        r.protectUntil = now + 60L;
        // Resetting the fall value keeps fall gathered during the maneuver from landing on the
        // player after the grant.
        p.f_19789_ = 0f;
        ends++;
        if (fly && IronFlight43.hero(p) && !p.m_20096_()) {
            var a = p.m_150110_();
            a.f_35936_ = true;
            // Speed is set and the change pushed only when the player was not already flying; an
            // existing flying state keeps its speed.
            if (!a.f_35935_) { a.f_35935_ = true; a.m_35943_(IronFlight43.CRUISE); p.m_6885_(); }
            flightsOn++;
        }
        IronFallNet43.around(p, new IronFallNet43.Cine(p.m_19879_(), (byte) kind,
            (byte) 9, now, 0f));
    }

    // ---- sonic roll ----

    /** Can this player sonic roll? Needs to be flying in the air, not riding, and either a
        flight hero or flying on at least four intact parts. */
    public static boolean canRoll(ServerPlayer p) {
        if (!p.m_150110_().f_35935_ || p.m_20096_() || p.m_20159_()) return false;
        if (IronFlightServer43.flightHero(p)) return true;
        return PartsFlight43.flying(p) && PartsFlight43.count(p) >= 4
            && PartsFlight43.lostThrusters(p) == 0;
    }

    /** Sonic roll verb. Server-owned 15-tick refractory so a spamming client cannot chain
        rolls. */
    static void roll(ServerPlayer p, Run r, long now, float dir) {
        // The refractory test checks the Long.MIN_VALUE sentinel first; a roll at tick 100 blocks
        // presses until tick 115.
        if (r.kind != 0 || !canRoll(p)
            || (r.lastRoll != Long.MIN_VALUE && now - r.lastRoll < 15)) {
            refusedRolls++;
            lastWhy = "roll refused";
            return;
        }
        r.lastRoll = now;
        rolls++;
        IronFallNet43.others(p, new IronFallNet43.Fx((byte) 1,
            p.m_19879_(), 0, dir >= 0 ? 1f : -1f, 0f, 0f));
    }

    // ---- flare burst: decoys dropped, shulker bullets and missiles lured ----

    /** Flare-burst verb. The cooldown is kept on the server. */
    static void flares(ServerPlayer p, Run r, long now, boolean prone) {
        if (r.kind != 0 || !IronFlightServer43.flightHero(p)
            || !p.m_150110_().f_35935_ || p.m_20096_()) {
            refusedFlares++;
            lastWhy = "flares: not flying";
            return;
        }
        if (r.flareReady != Long.MIN_VALUE && now < r.flareReady) {
            refusedFlares++;
            lastWhy = "flares: cooldown";
            // tell the client how many seconds remain
            float left = (r.flareReady - now) / 20f;
            IronFallNet43.to(p, new IronFallNet43.Fx((byte) 3,
                p.m_19879_(), 0, 1f, left, 0f));
            return;
        }
        r.flareReady = now + 160L;  // 8 s cooldown
        // Watchers receive (int) r.seed; salvo i uses seed + i * 7919, so salvo 0 uses the seed
        // itself and salvo 1 uses seed + 7919.
        r.seed = p.m_217043_().m_188502_();
        r.prone = prone;
        // Clearing also empties the pool of every lure still holding the previous burst's list.
        r.decoys.clear();
        r.salvosLeft = 2;       // the burst is a sequence of salvos
        // The first salvo fires in this call; the second follows 5 ticks later from the player
        // tick.
        r.salvoAt = now;
        flareBursts++;
        lastWhy = "flares";
        IronFallNet43.around(p, new IronFallNet43.Fx((byte) 2,
            p.m_19879_(), (int) r.seed, prone ? 1f : 0f, 0f, 0f));
        salvo(p, r, now);
    }

    /** Emit the next salvo of an active burst from the suit's ports, and lure projectiles
        onto it. */
    static void salvo(ServerPlayer p, Run r, long now) {
        if (r.salvosLeft <= 0 || now < r.salvoAt) return;
        // salvosLeft 2 gives index 0 and salvosLeft 1 gives index 1; this only holds while bursts
        // start at 2.
        int index = 2 - r.salvosLeft;   // 0, 1: which salvo of the burst
        var ports = IronFall43.ports(p, r.prone);
        for (IronFall43.Flare f : IronFall43.salvo(ports[0], ports[1], ports[2], ports[3],
                r.vel, r.seed + index * 7919L)) {
            r.decoys.add(f);
        }
        r.salvosLeft--;
        r.salvoAt = now + 5L;
        lure(p, r);
    }

    /** Missile support resolved by reflection so the dependency stays soft: with the missile
        class absent the branch never runs. The class and the two methods are looked up once. */
    private static Class<?> missileClass;
    private static java.lang.reflect.Method missileTarget, missileSetTarget;
    /**
     * Set before the lookup so a failed lookup is never retried.
     */
    private static boolean missileLooked;

    static boolean missile(Entity e) {
        if (!missileLooked) {
            missileLooked = true;
            try {
                missileClass = Class.forName("dev.brivilia.lexmech40.LexMissile40");
                missileTarget = missileClass.getMethod("targetId");
                missileSetTarget = missileClass.getMethod("setTargetId", int.class);
            } catch (Throwable t) {
                // Clearing the class when any lookup fails keeps both methods non-null whenever
                // missile() returns true.
                missileClass = null;
            }
        }
        return missileClass != null && missileClass.isInstance(e);
    }

    /** Hand live shulker bullets and missiles chasing this player to a decoy. */
    static void lure(ServerPlayer p, Run r) {
        if (r.decoys.isEmpty()) return;
        net.minecraft.server.level.ServerLevel level = p.m_284548_();
        // Only projectiles within 64 blocks of the player's box are considered.
        AABB box = p.m_20191_().m_82400_(64.0);
        Vec3 me = p.m_20182_().m_82520_(0, 1.0, 0);
        for (Entity e : level.m_6249_((Entity) null, box,
                x -> x.m_6084_() && (x instanceof ShulkerBullet || missile(x)))) {
            boolean taken = false;
            // A projectile already lured stays with its first lure; no second lure is added for
            // it.
            for (Lure l : LURES) taken |= l.proj == e;
            if (taken) continue;
            boolean chasing;
            if (missile(e)) {
                // a missile is chasing when it is currently targeting this player
                try {
                    chasing = ((Integer) missileTarget.invoke(e)) == p.m_19879_();
                    // Testing has a side effect: a missile found chasing loses its lock here even
                    // if no decoy is live to take it.
                    if (chasing) missileSetTarget.invoke(e, -1); // drop its lock on the player
                } catch (Throwable t) {
                    chasing = false;
                }
            } else {
                // a bullet is chasing when it is within 40 blocks and moving roughly at us
                Vec3 v = e.m_20184_();
                Vec3 to = me.m_82546_(e.m_20182_());
                // 1600 is 40 squared. A dot product of unit vectors above 0.3 means the bullet
                // heads within about 72 degrees of the direction to the player.
                chasing = to.m_82556_() < 1600.0 && v.m_82556_() > 1.0e-4
                    && v.m_82541_().m_82526_(to.m_82541_()) > 0.3;
            }
            if (!chasing) continue;
            Lure l = new Lure();
            l.proj = e;
            l.from = p;
            l.pool = r.decoys;
            // May be null when every decoy has burned out; tickLures then drops the lure.
            l.flare = farthest(r.decoys, p);
            l.until = level.m_46467_() + 120L;   // 6 s max chase
            LURES.add(l);
            lured++;
        }
    }

    /** The live decoy farthest from this player. */
    static IronFall43.Flare farthest(List<IronFall43.Flare> pool, ServerPlayer p) {
        IronFall43.Flare best = null;
        // Starting below zero lets the first live decoy win; only decoys with age <= life qualify.
        double bd = -1;
        for (IronFall43.Flare f : pool) {
            if (f.age > f.life) continue;
            double d = p.m_20275_(f.x, f.y, f.z);
            if (d > bd) { bd = d; best = f; }
        }
        return best;
    }

    /** Steer the lured projectiles of this level every level tick. */
    static void tickLures(net.minecraft.server.level.ServerLevel level, long now) {
        java.util.Iterator<Lure> it = LURES.iterator();
        while (it.hasNext()) {
            Lure l = it.next();
            Entity e = l.proj;
            // A dead projectile is dropped whatever level ticks, so no level must own it for
            // cleanup.
            if (e == null || !e.m_6084_()) { it.remove(); continue; }
            // Skipped before the deadline check, so a lure only expires on its own level's tick.
            if (e.m_9236_() != level) continue; // handled by its own level's tick
            if (now > l.until || l.flare == null) { it.remove(); continue; } // chase over
            // the chased decoy burned out: re-aim onto the farthest live one
            if (l.flare.age > l.flare.life && l.pool != null && l.from != null) {
                IronFall43.Flare next = farthest(l.pool, l.from);
                if (next == null) { it.remove(); continue; }
                l.flare = next;
            }
            Vec3 at = new Vec3(l.flare.x, l.flare.y, l.flare.z);
            Vec3 to = at.m_82546_(e.m_20182_());
            double d = to.m_82553_();
            // a decoy within 4.5 blocks of its living owner is not clear: rather than hit
            // there, retarget onto the farthest decoy
            boolean clear = l.from == null || !l.from.m_6084_()
                || l.from.m_20238_(at) >= 20.25;
            // Reaching an unclear decoy retargets instead of hitting. If the farthest is that same
            // decoy, the projectile keeps circling it until the player moves off or the lure ends.
            if (d <= 1.6 && !clear && l.pool != null && l.from != null) {
                IronFall43.Flare next = farthest(l.pool, l.from);
                if (next != null && next != l.flare) {
                    l.flare = next;
                    at = new Vec3(next.x, next.y, next.z);
                    to = at.m_82546_(e.m_20182_());
                    d = to.m_82553_();
                }
            }
            if (d <= 1.6 && clear) {  // close enough to count as reaching the decoy
                luredHits++;
                e.m_6469_(level.m_269111_().m_269264_(), 1.0f);
                if (e.m_6084_() && !missile(e)) e.m_146870_(); // bullets vanish; missiles live on
                it.remove();
                continue;
            }
            // constant-ish speed toward the decoy (clamped so it never teleports)
            double speed = Math.max(0.6, Math.min(1.45, e.m_20184_().m_82553_()));
            e.m_20256_(to.m_82490_(speed / Math.max(1e-4, d)));
            e.f_19864_ = true;
        }
    }

    /** Maneuver upkeep, once per server tick per player. */
    @SubscribeEvent
    public static void ironFallTick43(TickEvent.PlayerTickEvent e) {
        // Only the END phase on server players runs upkeep.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        long now = p.m_9236_().m_46467_();
        // ground oracle: only ground touched while wearing the housing counts
        if (p.m_20096_() && dev.brivilia.ironman43.IronMan43.wearsHousing(p))
            GROUND.put(p.m_20148_(), now);
        Run r = RUNS.get(p.m_20148_());
        if (r == null) return;
        // velocity from our own positions
        if (r.posSeen) {
            r.vel = new Vec3(p.m_20185_() - r.lx, p.m_20186_() - r.ly, p.m_20189_() - r.lz);
            // Above 100 (10 blocks per tick squared) the step is treated as a teleport and
            // velocity is zeroed.
            if (r.vel.m_82556_() > 100.0) r.vel = Vec3.f_82478_; // teleport: ignore the jump
        }
        r.lx = p.m_20185_(); r.ly = p.m_20186_(); r.lz = p.m_20189_();
        r.posSeen = true;
        if (r.kind != 0) {
            // no fall builds up while in a maneuver
            p.f_19789_ = Math.min(p.f_19789_, 1f);
            if (!p.m_6084_() || !dev.brivilia.ironman43.IronMan43.wearsHousing(p)) {
                end(p, r, now, false);
            } else if (p.m_20096_() && now - r.asked > 4L) {
                landedEnds++;
                end(p, r, now, false); // landed: end it, don't fly
            } else if (now - r.asked > 200L) {
                timeouts++;
                end(p, r, now, true); // 10 s watchdog: mid-air, hand back to free flight
            }
        }
        // the salvo cadence outlives the maneuver
        if (r.salvosLeft > 0) salvo(p, r, now);
        // age the decoys and lure every 4 ticks while any live
        if (!r.decoys.isEmpty()) {
            java.util.Iterator<IronFall43.Flare> it = r.decoys.iterator();
            while (it.hasNext()) {
                IronFall43.Flare f = it.next();
                IronFall43.step(f);
                if (f.age > f.life) it.remove();
            }
            // Relies on game time, so every player lures on the same ticks.
            if (now % 4L == 0) lure(p, r);
        }
        // The Run is removed only once nothing in it is still needed. The 40-tick margins outlast
        // the 20-tick jump window and the 15-tick roll refractory, so removal never forgets a live
        // timer.
        if (r.kind == 0 && now > r.protectUntil && r.decoys.isEmpty() && r.salvosLeft <= 0
            && (r.flareReady == Long.MIN_VALUE || now > r.flareReady)
            && (r.jumpAt == Long.MIN_VALUE || now - r.jumpAt > 40L)
            && (r.lastRoll == Long.MIN_VALUE || now - r.lastRoll > 40L)) {
            RUNS.remove(p.m_20148_());
        }
    }

    /** Steer lured projectiles on the server level's own tick. */
    @SubscribeEvent
    public static void ironFallLevelTick43(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (LURES.isEmpty()) return;
        tickLures(level, level.m_46467_());
    }

    /** Remember jumps of housing wearers: a jump within 20 ticks arms the dive. */
    @SubscribeEvent
    public static void ironFallJump43(LivingEvent.LivingJumpEvent e) {
        if (e.getEntity() instanceof ServerPlayer p
            && dev.brivilia.ironman43.IronMan43.wearsHousing(p)) {
            // A jump creates a Run for any housing wearer, even one not in a maneuver.
            run(p).jumpAt = p.m_9236_().m_46467_();
            jumpsSeen++;
        }
    }

    /** Cancel falls during a maneuver and during the grant after it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ironFallFall43(LivingFallEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Run r = RUNS.get(p.m_20148_());
        if (r == null) return;
        // The grant covers ticks below protectUntil; the idle check removes the Run only after it.
        if (r.kind != 0 || p.m_9236_().m_46467_() < r.protectUntil) {
            e.setCanceled(true);
            p.f_19789_ = 0f;
            fallsCancelled++;
        }
    }

    /** Disconnect, respawn and dimension change drop the player's maneuver state; a
        disconnect also forgets the ground oracle. */
    @SubscribeEvent public static void ironFallLogout43(PlayerEvent.PlayerLoggedOutEvent e) {
        RUNS.remove(e.getEntity().m_20148_());
        // Only logout forgets ground contact; respawn and dimension change keep it.
        GROUND.remove(e.getEntity().m_20148_());
    }
    @SubscribeEvent public static void ironFallRespawn43(PlayerEvent.PlayerRespawnEvent e) {
        RUNS.remove(e.getEntity().m_20148_());
    }
    @SubscribeEvent public static void ironFallDimension43(PlayerEvent.PlayerChangedDimensionEvent e) {
        RUNS.remove(e.getEntity().m_20148_());
    }
}
