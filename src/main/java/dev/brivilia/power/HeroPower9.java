/*
 * Runs a per-player state machine for four flight moves: a grounded charge that ends in an upward
 * launch, the upward thrust, a braced landing impact, and a steered dive. Client actions enter
 * through filterAction, which starts, renews or cancels a phase. Once per server tick, tick
 * advances the phase, detects a fast downward arrival and keeps the velocities applied. Tracks
 * live in a weak map keyed by player and are rebuilt when the player's level changes. Each phase
 * change goes through begin or finish and is broadcast by publish, which also resends every four
 * ticks.
 */
package dev.brivilia.power;

import dev.brivilia.common.GroundContact11;
import dev.brivilia.common.HeroTuning9;
import dev.brivilia.network.HeroFlight9Packet;
import dev.brivilia.network.HeroNetwork9;
import dev.brivilia.shazam42.Shazam42Server;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Server-side tracking of the ground launch, dive and landing flight phases. */
public final class HeroPower9 {
    /**
     * One flight track per player; weak keys let an entry go once the player object is collected.
     */
    private static final Map<ServerPlayer, Track> TRACKS = new WeakHashMap<>();
    /**
     * Fallback states for players who fly through the hero sources; an entry that is identical to
     * a given state marks that state as such.
     */
    private static final Map<ServerPlayer, PowerState> SHAZAM = new WeakHashMap<>();
    /**
     * These counters rise only when the move is made with one of those fallback states.
     */
    public static int shazamLaunches;
    public static int shazamLandings;
    public static int shazamDives;
    private static Method ironDeployed43;
    private static Method ironSonic43;
    /**
     * Set before the first lookup so the reflective search runs only once, whether or not it finds
     * the classes.
     */
    private static boolean ironLooked43;

    private HeroPower9() {}

    /**
     * True when the hero server reports flight, or when the reflective check passes with sonic set
     * to false.
     */
    static boolean shazam(ServerPlayer player) {
        return Shazam42Server.flightHero(player) || iron43(player, false);
    }

    /** Reflective bridge so the Iron Man classes stay optional. */
    static boolean iron43(ServerPlayer p, boolean sonic) {
        // The first call resolves both methods by name; if a lookup throws, the deployed method is
        // cleared, so every later call returns false.
        if (!ironLooked43) {
            ironLooked43 = true;
            try {
                ironDeployed43 = Class.forName("dev.brivilia.ironman43.IronMan43")
                        .getMethod("deployed", LivingEntity.class);
                ironSonic43 = Class.forName("dev.brivilia.ironman43.flight.IronFlightServer43")
                        .getMethod("sonicBoosting", ServerPlayer.class);
            } catch (Throwable t) { ironDeployed43 = null; }
        }
        // The player must not pass PowerEvents.hasSuit and deployed must return true; with sonic
        // set, sonicBoosting must also return true. Any failure during invocation reads as false.
        try { return ironDeployed43 != null && p != null && !PowerEvents.hasSuit(p)
                && Boolean.TRUE.equals(ironDeployed43.invoke(null, p))
                && (!sonic || ironSonic43 != null && Boolean.TRUE.equals(ironSonic43.invoke(null, p))); }
        catch (Throwable t) { return false; }
    }

    /**
     * A powered given state is returned as is; for a hero player an unpowered or null state is
     * replaced by the player's fallback state, created once and forced to powered; anyone else
     * gets the given value back, possibly null.
     */
    static PowerState state(ServerPlayer player, PowerState given) {
        if (given != null && given.powered) return given;
        if (!shazam(player)) return given;
        PowerState s = SHAZAM.computeIfAbsent(player, k -> new PowerState());
        s.powered = true;
        return s;
    }

    private static boolean isShazamState(ServerPlayer player, PowerState state) {
        return state != null && SHAZAM.get(player) == state;
    }

    /**
     * Fallback states sync through the hero server's dirty flag, and all other states through
     * PowerEvents.
     */
    private static void sync(ServerPlayer player, PowerState state) {
        if (isShazamState(player, state)) Shazam42Server.markDirty(player);
        else PowerEvents.sync(player, state);
    }

    /** Ticks the flight track for Shazam/Iron players using their own power state. */
    public static void tickShazam(ServerPlayer player) {
        // Passing null makes state return the player's fallback state.
        if (shazam(player)) tick(player, state(player, null));
    }

    private static Track track(ServerPlayer player) {
        Track t = TRACKS.get(player);
        // A new track replaces the old one when none exists or its level no longer matches, which
        // resets the phase, serial and stored position.
        if (t == null || t.level.get() != player.m_9236_()) { t = new Track(player); TRACKS.put(player, t); }
        return t;
    }

    static boolean busy(ServerPlayer player, PowerState state) {
        int now = player.f_19797_;
        // Timers are compared against the current tick count, so any one still running, or a held
        // grab, makes the player busy.
        boolean superman = state.ultimateStart >= 0 || state.heating || state.wantsHeat
                || state.blastUntil > now || state.coldUntil > now || state.wantsBreath
                || state.punchUntil > now || state.clapUntil > now || state.throwUntil > now
                || state.grabbed != null;
        // Fallback states are also busy while the hero server reports a busy move.
        return superman || isShazamState(player, state) && Shazam42Server.busyMove(player);
    }

    /** Flight moves are unavailable while in water or lava. */
    static boolean usable(ServerPlayer player, PowerState state) {
        // Either FlightPower8 allows flight, or this is a fallback state of a hero player who is
        // not spectating, sleeping or riding and has no menu open other than the inventory.
        boolean hero = FlightPower8.usable(player) || (isShazamState(player, state) && shazam(player)
                && !player.m_5833_() && !player.m_5803_() && !player.m_20159_()
                && player.f_36096_ == player.f_36095_);
        // A null state fails here, so callers may pass one.
        return state != null && state.powered && hero && !player.m_20069_() && !player.m_20077_();
    }

    /**
     * Codes 17 to 21 are consumed and return -1; the listed other codes end any active phase
     * before every code outside 17 to 21 passes to FlightPower8.
     */
    public static int filterAction(ServerPlayer player, int action, Map<UUID, PowerState> states) {
        PowerState state = state(player, states.get(player.m_20148_()));
        Track t = TRACKS.get(player);
        int now = player.f_19797_;
        // Code 19 cancels only the charge and impact phases.
        if (action == 19) {
            if (t != null && (t.phase == 1 || t.phase == 3)) finish(player, state, t);
            return -1;
        }
        if (action == 21) {
            // During a dive, code 21 lands if tick left the arrival armed and still valid, the
            // impact speed is at least 1.5, the look is steeply down and there is ground support;
            // otherwise the dive just ends.
            if (t != null && t.phase == 4) {
                if (usable(player, state) && t.armedUntil > 0 && now <= t.armedUntil
                        && t.impactSpeed >= 1.5 && player.m_20154_().f_82480_ <= -0.6
                        && !busy(player, state) && GroundContact11.supported(player)) land(player, state, t);
                else finish(player, state, t);
            }
            return -1;
        }
        if (action == 18) {
            // Code 18 extends a grounded charge by 12 ticks; without it, tick ends the charge once
            // the lease passes.
            if (t != null && t.phase == 1 && usable(player, state) && GroundContact11.supported(player))
                t.lease = now + 12;
            return -1;
        }
        if (action == 17) {
            // Code 17 starts a charge only from idle and while grounded; it clears the sonic boost
            // and stops sprinting and flying before bracing.
            if (usable(player, state) && GroundContact11.supported(player) && !busy(player, state)
                    && (t == null || t.phase == 0)) {
                t = track(player);
                state.sonicBoostUntil = 0;
                player.m_6858_(false); player.m_150110_().f_35935_ = false; player.m_6885_();
                begin(player, t, 1, 3.4F); t.lease = now + 12; freezeFeet(player); publish(player, t);
            }
            return -1;
        }
        if (action == 20) {
            // Code 20 needs airborne flight, a look below -0.55 and sprinting or boosting;
            // repeating it during a dive only renews the lease, so the dive counter rises once per
            // dive.
            if (usable(player, state) && !busy(player, state) && player.m_150110_().f_35935_
                    && !GroundContact11.supported(player) && player.m_20154_().f_82480_ < -0.55
                    && (player.m_20142_() || state.sonicBoostUntil > now)) {
                t = track(player);
                if (t.phase == 0 || t.phase == 4) {
                    if (t.phase != 4) {
                        begin(player, t, 4, 0.0F); publish(player, t);
                        if (isShazamState(player, state)) shazamDives++;
                    }
                    t.lease = now + 12;
                }
            }
            return -1;
        }
        if (t != null && t.phase != 0 && (action == 0 || action == 1
                || action >= 3 && action <= 10 || action == 12)) finish(player, state, t);
        return FlightPower8.filterAction(player, action, states);
    }

    /**
     * Order matters: arming uses the movement since the previous tick, touchdown compares with
     * last tick's ground state, and the stored position and flags are refreshed only at the end.
     */
    public static void tick(ServerPlayer player, PowerState state) {
        Track t = track(player); int now = player.f_19797_;
        // A repeat call within the same tick count only ticks shockwaves, so phases and velocities
        // advance once per tick.
        if (t.lastTick == now) { Shockwaves18.tick(player); return; }
        t.lastTick = now;
        // Unusable flight ends the phase and resets the observation flags, so the next usable tick
        // cannot count as a touchdown.
        if (!usable(player, state)) { finish(player, state, t); t.observed = false; t.flightSeen = false; Shockwaves18.tick(player); return; }
        double dx = player.m_20185_() - t.x, dy = player.m_20186_() - t.y, dz = player.m_20189_() - t.z;
        boolean supported = GroundContact11.supported(player), flying = player.m_150110_().f_35935_;
        // A non-finite delta or a move longer than 10 blocks (squared distance over 100) counts as
        // a jump: the phase ends and arming and observation are cleared.
        if (!Double.isFinite(dx + dy + dz) || dx * dx + dy * dy + dz * dz > 100.0) {
            finish(player, state, t);
            t.armedUntil = 0; t.observed = false; t.flightSeen = false;
        }
        if (!supported && flying) t.flightSeen = true;
        // HeroTuning9.dive arms a landing for 3 ticks; impactSpeed is this tick's drop capped at
        // 3.5, so falling 2 blocks in one tick arms with 2.0. Looking above -0.6 or descending
        // less than 0.1 disarms.
        if (t.observed && !supported && flying && t.phase != 1 && t.phase != 2) {
            if (HeroTuning9.dive(dx, dy, dz, player.m_20154_().f_82480_, player.m_20142_()
                    || state.sonicBoostUntil > now || t.phase == 4)) {
                t.armedUntil = now + 3;
                t.impactSpeed = Math.min(3.5, -dy);
            } else if (player.m_20154_().f_82480_ > -0.6 || dy > -0.1) {
                t.armedUntil = 0; t.impactSpeed = 0.0;
            }
        }
        // A touchdown is the first supported tick after airborne flight was seen; it lands only
        // inside the armed window.
        boolean touchdown = t.observed && supported && !t.wasGround && t.flightSeen;
        boolean landed = touchdown && t.armedUntil > 0 && now <= t.armedUntil
                && t.impactSpeed >= 1.5 && player.m_20154_().f_82480_ <= -0.6
                && t.phase != 1 && t.phase != 2 && !busy(player, state);
        if (landed) land(player, state, t);
        else if (touchdown) {
            // A soft touchdown clears arming and ends a dive without an impact.
            t.flightSeen = false; t.armedUntil = 0; t.impactSpeed = 0.0;
            if (t.phase == 4) finish(player, state, t);
        }
        if (t.phase != 0 && busy(player, state)) finish(player, state, t);
        int age = now - t.start;
        // The charge ends if the player leaves the ground, the lease lapses or the player drifts
        // more than about 0.89 blocks (squared 0.8) from the anchor; at age 22 it launches.
        if (t.phase == 1) {
            double ax = player.m_20185_() - t.anchorX, az = player.m_20189_() - t.anchorZ;
            if (!supported || now > t.lease || age < 0 || ax * ax + az * az > 0.8) finish(player, state, t);
            else if (age >= 22) launch(player, state, t);
            else {
                freezeFeet(player);
                // Dust grows through the charge: age 6 gives about 1.55, age 12 about 2.09, age 18
                // about 2.64.
                if (age > 0 && age % 6 == 0) GroundImpact9.dust(player, 1f + 2f * age / 22f, false);
            }
        } else if (t.phase == 2) {
            // Thrust lasts under 14 ticks. If the room above for this tick's thrust plus 1.8,
            // capped at 3, is blocked, motion stops and the phase ends; otherwise the vertical
            // speed follows the thrust curve and horizontal speed keeps 75% each tick.
            if (!flying || age >= 14 || age < 0) finish(player, state, t);
            else if (!GroundImpact9.clearAbove(player,
                    Math.min(3.0, HeroTuning9.thrust(age) + 1.8))) { player.m_20256_(Vec3.f_82478_); player.f_19864_ = true; finish(player, state, t); }
            else { Vec3 m = player.m_20184_(); player.m_20256_(new Vec3(m.f_82479_ * .75, HeroTuning9.thrust(age),
                    m.f_82481_ * .75)); player.f_19864_ = true; }
        } else if (t.phase == 3) {
            // The impact phase freezes the player for 42 ticks and ends at 50 ticks or on leaving
            // the ground.
            if (!supported || age >= 50 || age < 0) finish(player, state, t);
            else if (age < 42) freezeFeet(player);
        } else if (t.phase == 4) {
            // The dive ends on ground, when flight stops, when the lease lapses or on a look above
            // -0.45; otherwise velocity runs along the look vector at the dive speed, faster while
            // sonic boosting.
            if (supported || !flying || now > t.lease
                    || player.m_20154_().f_82480_ > -.45 || age < 0) finish(player, state, t);
            else {
                Vec3 look = player.m_20154_();
                boolean sonic = state.sonicBoostUntil > now
                        || isShazamState(player, state) && (Shazam42Server.sonicBoosting(player) || iron43(player, true));
                double speed = HeroTuning9.diveSpeed(sonic);
                player.m_20256_(new Vec3(look.f_82479_ * speed, look.f_82480_ * speed, look.f_82481_ * speed));
                player.f_19864_ = true;
            }
        }
        // Active phases are resent every 4 ticks besides the immediate sends on changes.
        if (t.phase != 0 && now >= t.nextSync) publish(player, t);
        t.x = player.m_20185_(); t.y = player.m_20186_(); t.z = player.m_20189_();
        // Saved for the next tick's touchdown and movement checks.
        t.wasGround = GroundContact11.supported(player);
        t.wasFlying = player.m_150110_().f_35935_; t.observed = true;
        Shockwaves18.tick(player);
    }

    private static void launch(ServerPlayer player, PowerState state, Track t) {
        // Without 3.9 blocks of room above, the charge just ends; otherwise flight is enabled,
        // fall distance is reset and the tick-0 thrust pushes upward as the thrust phase starts
        // with a 3.8 shockwave.
        if (!GroundImpact9.clearAbove(player, 3.9)) { finish(player, state, t); return; }
        state.sonicBoostUntil = 0; state.lastFlying = true; state.landingPending = false;
        player.m_150110_().f_35936_ = true; player.m_150110_().f_35935_ = true;
        player.m_150110_().m_35943_(.065F); player.m_6853_(false); player.f_19789_ = 0F;
        player.m_20256_(new Vec3(0, HeroTuning9.thrust(0), 0)); player.f_19864_ = true; player.m_6885_();
        t.flightSeen = true; t.impactSpeed = 0; begin(player, t, 2, 3.8F);
        Shockwaves18.launch(player, 3.8F, true); publish(player, t);
        if (isShazamState(player, state)) shazamLaunches++;
        sync(player, state);
    }

    private static void land(ServerPlayer player, PowerState state, Track t) {
        // Stops flight and braces the player, then starts the impact phase with a crack radius
        // from the armed impact speed; clearing arming stops the same arrival from landing twice.
        player.m_150110_().f_35935_ = false; player.m_150110_().m_35943_(.065F); player.m_6858_(false); player.m_6885_();
        state.sonicBoostUntil = 0; state.lastFlying = false; state.landingPending = false; player.f_19789_ = 0F;
        freezeFeet(player); float radius = t.impactSpeed >= .75 ? HeroTuning9.crackRadius(t.impactSpeed) : 2.5F;
        begin(player, t, 3, radius); t.armedUntil = 0; t.flightSeen = false; t.impactSpeed = 0;
        Shockwaves18.land(player, t.radius, true); publish(player, t);
        if (isShazamState(player, state)) shazamLandings++;
        sync(player, state);
    }

    private static void begin(ServerPlayer player, Track t, int phase, float radius) {
        // Bumps serial, restarts the age clock at the current tick and anchors the phase at the
        // player's position.
        t.phase = phase; t.serial++; t.start = player.f_19797_; t.nextSync = t.start;
        t.anchorX = player.m_20185_(); t.anchorY = player.m_20186_(); t.anchorZ = player.m_20189_();
        t.radius = radius;
    }

    private static void finish(ServerPlayer player, PowerState state, Track t) {
        // Only the charge and impact phases restore the base flying speed, and only for a powered
        // state outside an ultimate; the idle phase is then published.
        if (t == null || t.phase == 0) return; boolean restore = t.phase == 1 || t.phase == 3; t.phase = 0;
        t.lease = 0; t.armedUntil = 0;
        if (restore && state != null && state.powered && state.ultimateStart < 0) {
            player.m_150110_().m_35943_(FlightPower8.base(player)); player.m_6885_();
        }
        publish(player, t);
    }

    static void freezeFeet(ServerPlayer player) { GroundContact11.brace(player); player.f_19864_ = true; }

    public static float flightSpeed(float speed, PowerState state, ServerPlayer player) {
        Track t = TRACKS.get(player);
        // Zeroes flight speed during the charge and the first 42 ticks of the impact, matching the
        // freeze window in tick.
        return t != null && (t.phase == 1 || t.phase == 3 && player.f_19797_ - t.start < 42) ? 0F : speed;
    }

    public static void disable(ServerPlayer player) {
        // The track is removed outright, so the next tick builds a fresh one; an active phase is
        // first published as idle.
        Shockwaves18.clear(player); Track t = TRACKS.remove(player);
        if (t != null && t.phase != 0) { t.phase = 0; publish(player, t); }
    }

    static void publish(ServerPlayer player, Track t) {
        // Age and remaining ticks are clamped at 0; a charge at age 5 reports 17 remaining, and a
        // dive always reports 12.
        int age = Math.max(0, player.f_19797_ - t.start);
        int remaining = t.phase == 1 ? 22 - age : t.phase == 2 ? 14 - age : t.phase == 3 ? 50 - age
                : t.phase == 4 ? 12 : 0;
        HeroNetwork9.sync(player, new HeroFlight9Packet(player.m_19879_(), t.serial, t.phase, age,
                Math.max(0, remaining), t.anchorX, t.anchorY, t.anchorZ, t.radius));
        t.nextSync = player.f_19797_ + 4;
    }

    static int phase(ServerPlayer player) {
        Track t = TRACKS.get(player); return t == null ? 0 : t.phase;
    }

    static final class Track {
        /**
         * The level is held weakly so the track does not keep it alive; x, y and z hold the
         * position at the end of the last tick, and the anchor holds where the phase began.
         */
        final WeakReference<Object> level; int phase; int serial; int start; int lease;
        int lastTick = Integer.MIN_VALUE; int armedUntil; int nextSync; boolean observed;
        boolean wasFlying; boolean wasGround; boolean flightSeen; double x; double y; double z;
        double anchorX; double anchorY; double anchorZ; double impactSpeed; float radius;
        Track(ServerPlayer player) { level = new WeakReference<>(player.m_9236_());
            x = player.m_20185_(); y = player.m_20186_(); z = player.m_20189_(); }
    }
}
