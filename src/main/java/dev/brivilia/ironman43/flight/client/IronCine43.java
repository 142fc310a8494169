package dev.brivilia.ironman43.flight.client;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.flight.IronFall43;
import dev.brivilia.ironman43.flight.IronFallNet43;
import dev.brivilia.ironman43.flight.IronFlight43;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the aerial cinematics: tracks every live cine, asks the server to start one,
 * drives the local player's motion during it, poses the shared vis from pose tables and plays
 * the cue sounds and effects at their beats. Position is driven only for the local player.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronCine43 {

    /** One live cine, local or remote, dropped once ended or too old. */
    static final class CineState {
        final int id;
        final int kind;
        final long start;
        final float height;
        final boolean local;
        long thrustAt = Long.MIN_VALUE;
        /** tick the cine ended */
        long endAt = Long.MIN_VALUE;
        /** tick the start packet arrived */
        final long seen;
        // save motion state
        boolean braking;
        double brakeAccel;
        int boost;
        double climb;
        boolean swirled;
        int hold;
        /** latched cue bits: 1 dive, 2 ignite, 4 kick, 8 swirl whoosh */
        int sounds;

        CineState(int id, int kind, long start, float height, boolean local, long seen) {
            this.id = id;
            this.kind = kind;
            this.start = start;
            this.height = height;
            this.local = local;
            this.seen = seen;
        }
    }

    static final Map<Integer, CineState> ALL = new HashMap<>();
    private static Object world;
    private static long jumpAt = Long.MIN_VALUE;
    private static boolean diveAsked;
    /** did the save request already go out for this fall */
    private static boolean saveAsked;
    /** did the dive request already get its one retry */
    private static boolean diveRetried;
    /** when the last ask went out, for the retry and the stale reset */
    private static long askedAt = Long.MIN_VALUE;

    // ---- sounds ----
    static final SoundEvent SND_DIVE =
            SoundEvent.m_262824_(new ResourceLocation("brivilia", "ironman43.flight_dive"));
    static final SoundEvent SND_IGNITE =
            SoundEvent.m_262824_(new ResourceLocation("brivilia", "ironman43.flight_takeoff"));
    static final SoundEvent SND_KICK =
            SoundEvent.m_262824_(new ResourceLocation("brivilia", "ironman43.flight_boost_kick"));

    // ---- diagnostics ----
    public static long cinesIn; // cine starts received
    public static long diveAsks; // dive requests sent
    public static long saveAsks; // save requests sent
    public static long pullsLocal; // local dive pull beats
    public static long boostsLocal; // local save boost beats
    public static long endsLocal; // cine ends sent by the local player
    public static long flightsOnLocal; // cines that ended in flight
    public static long landedLocal; // cines that ended on the ground
    public static long drives; // ticks the shared vis was driven
    public static long soundsPlayed; // cue sounds played
    /** the current cine phase name, for debugging */
    public static String lastPhase = "none";
    /** the ask's inputs */
    public static float lastAir, lastDown;
    /** air below when the dive pull fired */
    public static float lastPull;
    /** minimum air below the local player reached during the cine */
    public static double minAgl = 1.0e9;
    public static long spins; // save spins started
    public static float maxSpin;
    static final int SPIN_DIR = -1; // direction of the save spin
    /** the cine time of the last motion tick */
    public static int lastT;

    private IronCine43() {}

    /** is this entity running a cinematic that has not ended */
    public static boolean active(Entity e) {
        CineState c = e == null ? null : ALL.get(Integer.valueOf(e.m_19879_()));
        // Ended cines stay stored for up to 2 ticks but already count as inactive here.
        return c != null && c.endAt == Long.MIN_VALUE;
    }

    /** route a decoded cine packet into the store */
    public static void accept(IronFallNet43.Cine m) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        switch (m.phase()) {
            case 0: { // start
                // A cine counts as local only when its id matches the client player when the start
                // arrives.
                boolean local = mc.f_91074_ != null && m.id() == mc.f_91074_.m_19879_();
                ALL.put(m.id(), new CineState(m.id(), m.kind(), m.start(), m.h(), local, now));
                cinesIn++;
                if (local) minAgl = 1.0e9;
                break;
            }
            // Only the first thrust beat counts for a remote cine; later duplicates are ignored.
            case 1: { // thrust: remote cines take the beat from here, the local one marks it itself
                CineState c = ALL.get(m.id());
                if (c != null && !c.local && c.thrustAt == Long.MIN_VALUE) c.thrustAt = now;
                break;
            }
            case 9: { // end
                CineState c = ALL.get(m.id());
                // Only the first end is kept, so a repeated end does not delay removal.
                if (c != null && c.endAt == Long.MIN_VALUE) c.endAt = now;
                break;
            }
            default:
                break;
        }
    }

    // =====================================================================================
    // Asking the server: a dive request shortly after a jump with enough air below, and a
    // save request decided every tick while the fall would be lethal.
    // =====================================================================================

    @SubscribeEvent
    public static void ironCineJump43(LivingEvent.LivingJumpEvent e) {
        var mc = Minecraft.m_91087_();
        if (!e.getEntity().m_9236_().f_46443_ || e.getEntity() != mc.f_91074_ || mc.f_91073_ == null) return;
        jumpAt = mc.f_91073_.m_46467_();
        diveAsked = false;
        diveRetried = false;
    }

    @SubscribeEvent
    public static void ironCineTick43(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // The world is compared by identity, so joining, leaving or changing worlds wipes all
        // cines and pending asks.
        if (mc.f_91073_ != world) {
            world = mc.f_91073_;
            ALL.clear();
            jumpAt = Long.MIN_VALUE;
            saveAsked = false;
            diveAsked = false;
        }
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();

        var p = mc.f_91074_;
        if (p != null) {
            ask(mc, p, now);
        }

        Iterator<Map.Entry<Integer, CineState>> it = ALL.entrySet().iterator();
        while (it.hasNext()) {
            CineState c = it.next().getValue();
            Entity en = mc.f_91073_.m_6815_(c.id);
            // An entry is dropped once its entity is gone, 2 ticks after its end, or 400 ticks
            // after its start packet arrived, even if no end ever came, so a lost end packet
            // cannot leave a player stuck in a cine.
            if (en == null || (c.endAt != Long.MIN_VALUE && now - c.endAt > 2) || now - c.seen > 400) {
                it.remove();
                continue;
            }
            if (en instanceof AbstractClientPlayer ap && c.endAt == Long.MIN_VALUE) {
                sounds(mc, ap, c, now);
            }
        }
    }

    static void ask(Minecraft mc, LocalPlayer p, long now) {
        // Flying or dying clears the save ask; only landing also clears the dive ask.
        if (p.m_20096_() || p.m_150110_().f_35935_ || !p.m_6084_()) {
            saveAsked = false;
            if (p.m_20096_()) diveAsked = false;
        }
        // Any tracked entry, even one ended up to 2 ticks ago, blocks new asks.
        if (ALL.containsKey(p.m_19879_())) return;
        if (!IronMan43.wearsHousing(p) || !IronFall43.unsuited(p) || !IronFall43.freeFall(p)) return;
        // a save ask that started no cine within 20 ticks may go out again
        if (saveAsked && askedAt != Long.MIN_VALUE && now - askedAt > 20) saveAsked = false;
        // one retry of the dive ask when no cine started within 4 ticks
        if (diveAsked && !diveRetried && askedAt != Long.MIN_VALUE && now - askedAt >= 4
                && now - jumpAt <= 18) {
            diveAsked = false;
            diveRetried = true;
        }
        // leap-dive: one look straight down from the feet, shortly after the jump
        if (!diveAsked && jumpAt != Long.MIN_VALUE && now - jumpAt >= 1 && now - jumpAt <= 14 + (diveRetried ? 4 : 0)) {
            double air = IronFall43.airBelow(mc.f_91073_, p, 26);
            // only dive with at least 25 blocks of air below
            if (air >= 25) {
                // Action 1 is the dive ask with the air found below; 2 is the save ask, 3 the
                // pull, 4 the boost.
                IronFallNet43.act(1, (float) air, 0);
                diveAsked = true;
                askedAt = now;
                lastAir = (float) air;
                diveAsks++;
                return;
            }
        }
        // live save request: falling fast enough, within the save height, and lethal
        double down = -p.m_20184_().f_82480_;
        if (!saveAsked && down > 0.2) {
            double air = IronFall43.airBelow(mc.f_91073_, p, 320);
            if (air <= IronFall43.saveHeight(down) && IronFall43.lethal(p, air)) {
                IronFallNet43.act(2, (float) air, (float) down);
                saveAsked = true;
                askedAt = now;
                lastAir = (float) air;
                lastDown = (float) down;
                saveAsks++;
            }
        }
    }

    // =====================================================================================
    // Driving the local player's motion during a cine.
    // =====================================================================================

    @SubscribeEvent
    public static void ironCineMotion43(TickEvent.PlayerTickEvent e) {
        // Motion is set at tick start, so the player's own movement this tick uses it.
        if (e.phase != TickEvent.Phase.START || !e.side.isClient()) return;
        if (!(e.player instanceof LocalPlayer p)
                || p != Minecraft.m_91087_().f_91074_) return;
        CineState c = ALL.get(p.m_19879_());
        if (c == null || !c.local || c.endAt != Long.MIN_VALUE) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = mc.f_91073_.m_46467_();
        double air = IronFall43.airBelow(mc.f_91073_, p, 64);
        minAgl = Math.min(minAgl, air);

        // touching ground after the first ticks ends the cine
        if (p.m_20096_() && now - c.seen > 3) {
            landedLocal++;
            done(c, now, false);
            return;
        }
        Vec3 v = p.m_20184_();
        v = c.kind == 1 ? diveMotion(mc, p, c, now, v, air) : saveMotion(mc, p, c, now, v, air);
        // Null means the cine ended this tick and the current motion is left alone.
        if (v != null) p.m_20256_(v);
    }

    /** leap-dive: starts from the free-fall velocity, turns forward, pulls up; null leaves the motion */
    static Vec3 diveMotion(Minecraft mc, LocalPlayer p, CineState c, long now,
                          Vec3 v, double air) {
        int t = (int) (now - c.start);
        lastT = t;
        int form = IronFall43.diveFormTicks();
        double down = -v.f_82480_;
        if (c.thrustAt == Long.MIN_VALUE) {
            if (t <= 4) {
                float yaw = p.m_146908_() * (float) (Math.PI / 180);
                // During ticks 0 to 4 the player is nudged 0.035 per tick along the facing yaw.
                v = v.m_82520_(-Mth.m_14031_(yaw) * 0.035, 0, Mth.m_14089_(yaw) * 0.035);
            }
            // From tick 12 the fall is capped at 1.6 per tick, which keeps the pull length
            // bounded.
            if (t >= 12 && v.f_82480_ < -1.6) v = new Vec3(v.f_82479_, -1.6, v.f_82481_); // cap the fall speed
            double need = IronFall43.pullHeight(down);
            // pull when the air below reaches the pull height, or after a time-out
            boolean pull = (t >= form + 6 && air <= need) || (t >= form + 22) || (t >= 14 && air <= need);
            if (!pull) {
                lastPhase = t < 4 ? "jump" : t < 9 ? "arms up" : t < 15 ? "dive" : "x";
                return v;
            }
            c.thrustAt = now;
            lastPull = (float) air;
            pullsLocal++;
            IronFallNet43.act(3, (float) air, (float) down);
        }
        lastPhase = "pull";
        // ===== the pull =====
        long since = now - c.thrustAt;
        // Each tick takes 0.38 off the fall: from -1.6 it goes -1.22, -0.84, -0.46 and so on. An
        // upward or zero speed is set to 0, so the pull itself never lifts.
        double vy = v.f_82480_ < 0 ? Math.min(0, v.f_82480_ + 0.30 + 0.08) : 0;
        // horizontal: push forward while moving forward, otherwise damp; capped at 0.7
        boolean forward = p.f_108618_ != null && p.f_108618_.f_108567_ > 0.1f;
        float yaw = p.m_146908_() * (float) (Math.PI / 180);
        Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 h = new Vec3(v.f_82479_, 0, v.f_82481_);
        // Holding forward adds 0.06 per tick along the facing; otherwise the horizontal speed
        // keeps 85% each tick.
        h = forward ? h.m_82549_(fwd.m_82490_(0.06)) : h.m_82490_(0.85);
        if (h.m_82553_() > 0.7) h = h.m_82541_().m_82490_(0.7);
        v = new Vec3(h.f_82479_, vy, h.f_82481_);
        // Eight ticks after the pull, once the fall is about stopped, either flight takes over or
        // the player holds level; after 40 such held ticks the cine ends without flight.
        if (since >= 8 && vy >= -0.05) {
            if (flyOn(p)) {
                done(c, now, true);
                return null;
            }
            c.hold++;
            if (c.hold > 40) done(c, now, false);
            return new Vec3(v.f_82479_, 0, v.f_82481_);
        }
        return v;
    }

    /** save: brake the fall, then boost up, spin and hover; null leaves the motion */
    static Vec3 saveMotion(Minecraft mc, LocalPlayer p, CineState c, long now,
                          Vec3 v, double air) {
        int t = (int) (now - c.start);
        lastT = t;
        if (c.thrustAt == Long.MIN_VALUE) {
            if (t < 3) { lastPhase = "burst"; return v; }
            if (!c.braking) {
                // size the brake from what we actually see: a = v²/(2·headroom), clamped
                c.braking = true;
                double down = Math.max(0, -v.f_82480_);
                // Example: falling 3.0 with 6 blocks of air gives 9 / (2·4) = 1.125, clamped to
                // 0.9; falling 1.5 with 10 blocks gives 2.25 / 16 = 0.14, raised to 0.32. Headroom
                // is never taken below 0.5 blocks.
                c.brakeAccel = Mth.m_14008_(down * down / (2.0 * Math.max(0.5, air - 2.0)), 0.32, 0.9);
            }
            lastPhase = "brake";
            // Capped at 0, so the brake only cancels the fall and never pushes up; the boost
            // begins once the fall is within 0.02 of stopping.
            double vy = Math.min(0, v.f_82480_ + c.brakeAccel + 0.08);
            if (vy >= -0.02) {
                c.thrustAt = now;
                c.boost = 0;
                boostsLocal++;
                IronFallNet43.act(4, (float) air, 0);
            }
            return new Vec3(v.f_82479_ * 0.88, vy, v.f_82481_ * 0.88);
        }
        c.boost++;
        if (c.boost <= 16) { // boost: climb
            lastPhase = "boost";
            // The climb speed builds 0.45, 0.90, 1.35, then holds at the 1.5 cap, never below the
            // current upward speed.
            c.climb = Math.min(1.5, Math.max(c.climb, Math.max(0, v.f_82480_)) + 0.45);
            return new Vec3(v.f_82479_ * 0.85, c.climb, v.f_82481_ * 0.85);
        }
        if (c.boost <= 31) { // spin: the climb decays into the hover
            lastPhase = "spin";
            // Over the 15 spin ticks a 1.5 climb decays to about 0.05.
            c.climb *= 0.8;
            return new Vec3(v.f_82479_ * 0.8, c.climb, v.f_82481_ * 0.8);
        }
        lastPhase = "hover";
        if (flyOn(p)) {
            done(c, now, true);
            return null;
        }
        // The hover lasts from boost tick 32 to 70, about 39 ticks, before the cine ends on the
        // ground side.
        if (c.boost > 70) {
            done(c, now, false);
            return null;
        }
        // Upward speed is kept at 60% and never goes negative, and 0.08 is added each tick, so the
        // player cannot sink while hovering.
        return new Vec3(v.f_82479_ * 0.8, Math.max(0, v.f_82480_ * 0.6) + 0.08, v.f_82481_ * 0.8);
    }

    /** turn on flight when allowed and the player is a hero; true when flying */
    static boolean flyOn(LocalPlayer p) {
        // Flight is only switched on when the player may fly and is a hero; the ability change is
        // then sent on.
        if (!p.m_150110_().f_35936_ || !IronFlight43.hero(p)) return false;
        if (!p.m_150110_().f_35935_) {
            p.m_150110_().f_35935_ = true;
            p.m_6885_();
        }
        flightsOnLocal++;
        return true;
    }

    /** end the cine locally and tell the server, with whether it ended in flight */
    static void done(CineState c, long now, boolean fly) {
        c.endAt = now;
        endsLocal++;
        lastPhase = fly ? "flying" : "ended";
        // Action 5 carries 1 for ending in flight and 0 for landing.
        IronFallNet43.act(5, fly ? 1f : 0f, 0);
    }

    // =====================================================================================
    // Pose tables: 29 vis channels each, blended toward every tick; [0] is the body pitch and
    // [2] the body spin.
    // =====================================================================================

    static final float[] J_JUMP = {-8, 0, 0, 0, 0, 0, 0, 0, 0, 1, -40, 0, 8, -20, 0, -25, 0, -18, -10, 0, -35, 0, 2, 35, 12, 0, -2, 8, 0};
    static final float[] J_UP = {-38, 0, 0, 0, 0, 0, 0, 0, -15, 0.7f, -170, 0, 14, 0, 0, -170, 0, -14, 0, 0, -5, 0, 1, 0, 5, 0, -1, 0, 0};
    static final float[] J_DIVE = {-118, 0, 0, 0, 0, 0, 0, 0, -30, 0.3f, -178, 0, 9, 0, 0, -178, 0, -9, 0, 0, 4, 0, 1, 0, 4, 0, -1, 0, 0};
    static final float[] J_X = {-92, 0, 0, 0, 0, 0, 0, 0, -45, 0.4f, -15, 0, 95, -30, 90, -15, 0, -95, 30, 90, 18, 0, 14, 30, 18, 0, -14, 30, 0};
    static final float[] J_BRAKE = {8, 0, 0, 0, 0, 0, 0, 0, 0, 0.85f, -10, 0, 52, -8, 90, -10, 0, -50, 8, 90, -16, 0, 4, 30, 6, 0, -3, 14, 0};

    static final float[] S_BRACE = {2, 0, 0, 0, 0, 0, 0, 0, 4, 0.8f, -12, 0, 40, -10, 90, -12, 0, -40, 10, 90, -22, 0, 4, 34, -8, 0, -4, 22, 0};
    static final float[] S_RISE = {1, 0, 0, 0.03f, 0, 2, 0, 0, -22, 0.6f, 14, 0, 9, -4, 90, 14, 0, -9, 4, 90, 3, 0, 1, 3, 3, 0, -1, 3, 0};

    /** @return true when a live cine drove the vis */
    static boolean drive(IronFlightVis43 v, AbstractClientPlayer p, long now) {
        CineState c = ALL.get(p.m_19879_());
        if (c == null || c.endAt != Long.MIN_VALUE) return false;
        drives++;

        // keep last tick's pose and flames for interpolation
        int n = 29;
        // Last tick's pose and flames are copied before blending so rendering can interpolate
        // between ticks.
        System.arraycopy(v.cur, 0, v.old, 0, n);
        v.oldWeight = v.weight;
        System.arraycopy(v.thrust, 0, v.oldThrust, 0, 9);
        System.arraycopy(v.len, 0, v.oldLen, 0, 9);
        // fade fins, fire and sweep and clear the flight flags
        v.oldFin = v.fin;
        v.oldFire = v.fire;
        v.oldSweep = v.sweep;
        v.fin = Math.max(-0.36f, v.fin - IronFins43.meltRate() * 1.5f);
        // Fire fades out within 6 ticks and sweep within 8, and fins shrink no lower than -0.36.
        v.fire = Math.max(0, v.fire - 0.16666667f);
        v.sweep = Math.max(0, v.sweep - 0.125f);
        v.finWant = false;
        v.flying = false;
        v.wasFlying = false;
        v.afterFlight = false;
        v.landKind = 0;

        float[] target = new float[n];
        float[] tt = new float[9];
        float[] tl = new float[9];
        double t = now - c.start;
        double since = c.thrustAt == Long.MIN_VALUE ? -1 : now - c.thrustAt;
        boolean hero;
        int state;
        float rate;

        if (c.kind == 1) {
            // The vis counts as hero from tick 14 of a dive, from tick 3 of a save, and always
            // once the pull starts.
            hero = t >= 14;
            if (since >= 0) { // pull: blend from the X to the brake pose, thrusters ignite
                float k = (float) Mth.m_14008_(since / 8.0, 0, 1);
                // Smoothstep: since 2 gives k 0.25 and 0.156 after easing; since 4 gives 0.5.
                k = k * k * (3 - 2 * k);
                lerp(target, J_X, J_BRAKE, k);
                float ig = (float) Mth.m_14008_(since / 3.0, 0, 1);
                // After 12 ticks of pull the flames settle to 70%.
                float settle = since > 12 ? 0.7f : 1f;
                tt[0] = tt[1] = 1.15f * ig * settle;
                tl[0] = tl[1] = 2.3f * ig * settle;
                tt[2] = tt[3] = 1.3f * ig * settle;
                tl[2] = tl[3] = 3.2f * ig * settle;
                state = 3;
                rate = 0.40f;
                hero = true;
            } else if (t < 4) {
                System.arraycopy(J_JUMP, 0, target, 0, n);
                state = 12;
                rate = 0.45f;
            } else if (t < 9) {
                System.arraycopy(J_UP, 0, target, 0, n);
                state = 12;
                rate = 0.38f;
            } else if (t < 15) {
                System.arraycopy(J_DIVE, 0, target, 0, n);
                state = 12;
                rate = 0.32f;
            } else { // wobble at the X while waiting for the pull
                System.arraycopy(J_X, 0, target, 0, n);
                target[1] += 3 * (float) Math.sin(t * 0.21);
                target[12] += 4 * (float) Math.sin(t * 0.33);
                target[17] -= 4 * (float) Math.sin(t * 0.29 + 1.1);
                state = 12;
                rate = 0.30f;
            }
        } else {
            hero = t >= 3;
            if (since >= 0) { // save rise; thrust fades once the spin starts
                System.arraycopy(S_RISE, 0, target, 0, n);
                boolean spinning = since >= 16;
                float fade = spinning ? 0.8f : 1f;
                tt[0] = tt[1] = 1.25f * fade;
                tl[0] = tl[1] = (spinning ? 2.2f : 3.2f) * fade;
                tt[2] = tt[3] = 1.8f * fade;
                tl[2] = tl[3] = (spinning ? 4.0f : 6.2f) * fade;
                if (spinning) {
                    target[12] = 5;
                    target[17] = -5;
                }
                state = 4;
                rate = 0.45f;
            } else if (t < 2) { // brace with trembling limbs
                // The phase includes the entity id, so different players tremble out of step.
                double w = Math.sin((now + c.id) * 0.9);
                System.arraycopy(S_BRACE, 0, target, 0, n);
                target[0] = 6;
                target[8] = 10;
                target[10] = -150 + 18 * (float) w;
                target[12] = 40;
                target[13] = -30;
                target[15] = -140 - 18 * (float) w;
                target[17] = -45;
                target[18] = 30;
                target[20] = -28 + 14 * (float) w;
                target[23] = 40;
                target[24] = 18 - 14 * (float) w;
                target[27] = 25;
                state = 12;
                rate = 0.50f;
            } else { // brace, thrusters on from tick 3
                System.arraycopy(S_BRACE, 0, target, 0, n);
                if (t >= 3) {
                    tt[1] = 1.2f;
                    tt[0] = 1.2f;
                    tl[1] = 2.4f;
                    tl[0] = 2.4f;
                    tt[3] = 1.55f;
                    tt[2] = 1.55f;
                    tl[3] = 4.2f;
                    tl[2] = 4.2f;
                }
                state = 3;
                rate = 0.60f;
            }
        }
        // Each channel closes the given fraction of its gap per tick, e.g. rate 0.3 moves 30% of
        // the way.
        for (int i = 0; i < n; i++) v.cur[i] += (target[i] - v.cur[i]) * rate;

        // the save's full spin over 14 ticks, starting 16 ticks after the thrust
        if (c.kind == 2 && since >= 16) {
            // u runs from 0 at 16 ticks after the thrust to 1 at 30, e.g. since 23 gives u 0.5.
            float u = (float) ((since - 16) / 14.0);
            if (!c.swirled) {
                c.swirled = true;
                spins++;
                IronSwirl43.start(p, SPIN_DIR, 14, 1);
            }
            // At since 30 (u = 1) the spin is done; old[2] is zeroed along with cur[2] so
            // interpolation does not sweep back from 360 to 0.
            if (u >= 1) { // spin done, back level
                v.cur[2] = 0;
                v.old[2] = 0;
            } else {
                v.cur[2] = SPIN_DIR * 360f * IronSwirl43.ease(u);
                if (c.local) maxSpin = Math.max(maxSpin, Math.abs(v.cur[2]));
            }
        }
        // ease the weight and the flames toward their targets
        v.weight += (1f - v.weight) * 0.6f;
        for (int i = 0; i < 9; i++) {
            // Flames grow at 55% of the gap per tick and shrink at 35%; a flame with no target
            // snaps to 0 once under 0.01.
            v.thrust[i] += (tt[i] - v.thrust[i]) * (tt[i] > v.thrust[i] ? 0.55f : 0.35f);
            v.len[i] += (tl[i] - v.len[i]) * 0.4f;
            if (tt[i] == 0 && v.thrust[i] < 0.01f) v.thrust[i] = 0;
        }
        v.hero = hero;

        // stateAge counts ticks spent in the same state and restarts at 0 on a change.
        if (state != v.state) {
            v.prevState = v.state;
            v.state = state;
            v.stateAge = 0;
        } else {
            v.stateAge++;
        }
        if (c.local) {
            IronFlightVis43.lastState = "cine-" + lastPhase;
            IronFlightVis43.lastStateAge = v.stateAge;
            IronFlightVis43.lastBodyPitch = v.cur[0];
            IronFlightVis43.lastWeight = v.weight;
            IronFlightVis43.lastPalmThrust = v.thrust[0];
            IronFlightVis43.lastSoleThrust = v.thrust[2];
        }
        return true;
    }

    static void lerp(float[] out, float[] a, float[] b, float k) {
        for (int i = 0; i < out.length; i++) out[i] = a[i] + (b[i] - a[i]) * k;
    }

    // =====================================================================================
    // Sounds: each cue plays once per cine, for every tracked player.
    // =====================================================================================

    static void sounds(Minecraft mc, AbstractClientPlayer p, CineState c, long now) {
        double t = now - c.start;
        if (c.kind == 1) {
            // Each cue bit is latched once per cine, so a cue never repeats while the entry lives.
            if ((c.sounds & 1) == 0 && t >= 9) {
                c.sounds |= 1;
                play(mc, p, SND_DIVE, 0.9f, 1.0f);
            }
            if ((c.sounds & 2) == 0 && c.thrustAt != Long.MIN_VALUE) {
                c.sounds |= 2;
                play(mc, p, SND_IGNITE, 1.0f, 1.0f); // thrusters ignite
            }
        } else {
            if ((c.sounds & 4) == 0 && t >= 3) {
                c.sounds |= 4;
                play(mc, p, SND_KICK, 1.0f, 0.9f);
            }
            if ((c.sounds & 8) == 0 && c.thrustAt != Long.MIN_VALUE && now - c.thrustAt >= 16) {
                c.sounds |= 8;
                play(mc, p, SND_DIVE, 0.8f, 1.35f); // the spin's whoosh, higher
            }
            if ((c.sounds & 2) == 0 && c.thrustAt != Long.MIN_VALUE) {
                c.sounds |= 2;
                play(mc, p, SND_IGNITE, 1.0f, 1.1f);
                // ground burst: a dust ring and shock rings on the surface below
                double gy = IronThrustFx43.groundY(mc, p, 8);
                // The ground burst only appears when ground is found within 8 blocks below.
                if (!Double.isNaN(gy)) {
                    Vec3 g = new Vec3(p.m_20185_(), gy + 0.05, p.m_20189_());
                    // dust ring on the ground
                    for (int i = 0; i < 20; i++) {
                        // Twenty puffs spaced 18 degrees apart make the dust ring.
                        double a = i * 6.2831855F / 20.0;
                        double sp = 0.24 + p.m_217043_().m_188500_() * 0.12;
                        IronThrustFx43.puff(g.f_82479_ + Math.cos(a) * 0.3, g.f_82480_ + 0.1,
                                g.f_82481_ + Math.sin(a) * 0.3,
                                Math.cos(a) * sp, 0.02, Math.sin(a) * sp,
                                0.5f, 0.06f, 24f + p.m_217043_().m_188501_() * 10f, 0.72f, 0.55f);
                    }
                    // shock rings
                    IronThrustFx43.ring(g, new Vec3(0, 1, 0), 0.3f, 4.0f, 12f, 0.6f, 0.7f, IronThrustFx43.HOT, false, 0);
                    IronThrustFx43.ring(g.m_82520_(0, 0.02, 0), new Vec3(0, 1, 0), 0.4f, 4.8f, 22f, 0.90f, 0.45f, null, true, 0);
                }
            }
        }
    }

    static void play(Minecraft mc, AbstractClientPlayer p, SoundEvent ev, float volume, float pitch) {
        // A failure while playing a cue is swallowed and is then not counted.
        try {
            mc.m_91106_().m_120367_(new EntityBoundSoundInstance(ev,
                    SoundSource.PLAYERS, volume, pitch, p, p.m_217043_().m_188505_()));
            soundsPlayed++;
        } catch (Throwable t) {
            // never take the client down over a cue
        }
    }

}
