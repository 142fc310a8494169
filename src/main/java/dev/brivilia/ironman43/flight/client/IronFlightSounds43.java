package dev.brivilia.ironman43.flight.client;

import dev.brivilia.ironman43.sound.client.IronSound43;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Client-side flight audio: play-once cues for the server's sequence
 * counters, a dive cue on entering the dive state, and looping
 * thruster/booster voices. Every loop reads its volume from a real
 * thrust signal and tears itself down after a short silence, so a
 * stuck/orphaned loop cannot linger.
 */
public final class IronFlightSounds43 {
    private IronFlightSounds43() {}

    static SoundEvent event(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("brivilia", path));
    }

    static final SoundEvent THRUSTER = event("ironman43.flight_thruster");
    static final SoundEvent BOOSTER = event("ironman43.flight_booster");
    static final SoundEvent TAKEOFF = event("ironman43.flight_takeoff");
    static final SoundEvent KICK = event("ironman43.flight_boost_kick");
    static final SoundEvent BRAKE = event("ironman43.flight_brake");
    static final SoundEvent LAND_HARD = event("ironman43.flight_land_hard");
    static final SoundEvent LAND_SOFT = event("ironman43.flight_land_soft");
    static final SoundEvent BOOM = event("ironman43.flight_sonic_boom");
    static final SoundEvent FUSE = event("ironman43.flight_booster_fuse");
    static final SoundEvent IGNITE = event("ironman43.flight_booster_ignite");
    static final SoundEvent DISSOLVE = event("ironman43.flight_booster_dissolve");
    static final SoundEvent DIVE = event("ironman43.flight_dive");

    /** Looping voices keyed by entity id, torn down when their signal
     *  stays silent or the entity is gone. */
    static final Map<Integer, Loop> THRUST = new HashMap<>();
    static final Map<Integer, Loop> ROCKET = new HashMap<>();
    /** Per-player last state, for rising-edge detection of the dive cue. */
    static final Map<Integer, Integer> STATE = new HashMap<>();
    /** Per-player last dive-cue time (re-arm + dedupe). */
    static final Map<Integer, Long> DIVE_AT = new HashMap<>();

    /** Diagnostic counters: if a sound is never played these tell where
     *  it died. */
    public static long dives;      // dive cues played
    public static long played;     // SimpleSoundInstance successfully queued
    public static long loopsStarted;
    public static String lastSound = "none";
    public static float lastThrustVolume;
    public static float lastThrustPitch;

    /**
     * Ends every voice before forgetting it, so no loop plays on without an owner. Dive-edge
     * memory is reset as well, so a new level starts with no stale edges.
     */
    static void clear() {
        for (Loop l : THRUST.values()) l.end();
        for (Loop l : ROCKET.values()) l.end();
        THRUST.clear();
        ROCKET.clear();
        IronEngine43.clear();
        STATE.clear();
        DIVE_AT.clear();
    }

    /** One-shot: the local player hears it unattenuated and relative to
     *  the listener; other players' cues are placed at their suit,
     *  0.9 above the feet. */
    static void play(AbstractClientPlayer p, SoundEvent ev, float vol,
                     float pit, String tag) {
        // Any failure is swallowed before played and lastSound change, so those counters show
        // whether a cue got through.
        try {
            Minecraft mc = Minecraft.m_91087_();
            SoundInstance s;
            if (p == mc.f_91074_) {
                s = new SimpleSoundInstance(
                    ev.m_11660_(), SoundSource.PLAYERS, vol, pit,
                    RandomSource.m_216327_(), false, 0,
                    SoundInstance.Attenuation.NONE,
                    0, 0, 0, true);
            } else {
                s = new SimpleSoundInstance(
                    ev, SoundSource.PLAYERS, vol, pit, RandomSource.m_216327_(),
                    p.m_20185_(), p.m_20186_() + 0.9, p.m_20189_());
            }
            mc.m_91106_().m_120367_(s);
            played++;
            lastSound = tag;
        } catch (Throwable ignored) {}
    }

    /** Updates cues and loops for every nearby hero; without a level or
     *  player everything is cleared. */
    static void tick(Minecraft mc, long now) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) { clear(); return; }
        Set<Integer> seenEngine = new HashSet<>();
        for (IronFlightVis43 v : IronFlightVis43.ALL.values()) {
            Entity e = mc.f_91073_.m_6815_(v.id);
            if (!(e instanceof AbstractClientPlayer p) || !v.hero) continue;
            // Range cull: players farther than 96 blocks are skipped.
            if (p.m_20280_(mc.f_91074_) > 96.0 * 96.0) continue;

            // ---- one-shot phase cues (server sequence counters) ----
            if (v.sndLaunch != v.launchSeq) {
                // The counter is consumed before play, so each server increment plays at most once
                // even if play fails. Several increments between two ticks still give only one
                // cue.
                v.sndLaunch = v.launchSeq;
                play(p, TAKEOFF, 1.0F, 0.96F + 0.08F * p.m_217043_().m_188501_(), "takeoff");
            }
            if (v.sndBoom != v.boomSeq) {
                v.sndBoom = v.boomSeq;
                play(p, BOOM, 1.6F, 0.95F + 0.06F * p.m_217043_().m_188501_(), "sonic_boom");
                // Booster rig: ignition only on the early boom gears.
                if (v.booster == 2 && v.boomGear <= 1) {
                    play(p, IGNITE, 1.2F, 1.0F, "booster_ignite");
                }
            }
            // Booster rig: fuse build-up and dissolve.
            if (v.sndFuse != v.fuseSeq) {
                v.sndFuse = v.fuseSeq;
                play(p, FUSE, 0.9F, 1.0F, "booster_fuse");
            }
            if (v.sndDissolve != v.dissolveSeq) {
                v.sndDissolve = v.dissolveSeq;
                play(p, DISSOLVE, 0.85F, 1.0F, "booster_dissolve");
            }
            // Fins forming and melting reuse the fuse/dissolve sounds,
            // quieter and higher.
            if (v.sndFin != v.finSeq) {
                v.sndFin = v.finSeq;
                play(p, FUSE, 0.55F, 1.22F, "fins_form");
            }
            if (v.sndFinOff != v.finOffSeq) {
                v.sndFinOff = v.finOffSeq;
                play(p, DISSOLVE, 0.5F, 1.18F, "fins_melt");
            }
            if (v.sndBrake != v.brakeSeq) {
                v.sndBrake = v.brakeSeq;
                // The brake counter is consumed even when too slow, so a brake at speedH 0.22 or
                // less is dropped, not deferred.
                if (v.speedH > 0.22) play(p, BRAKE, 0.8F, 0.95F + 0.1F * p.m_217043_().m_188501_(), "brake");
            }
            if (v.sndFast != v.fastSeq) {
                v.sndFast = v.fastSeq;
                play(p, KICK, 0.85F, 0.95F + 0.1F * p.m_217043_().m_188501_(), "boost_kick");
            }
            if (v.sndLand != v.landSeq) {
                v.sndLand = v.landSeq;
                // Only landKind 14 selects the hard landing; every other value plays the soft one.
                boolean hard = v.landKind == 14;
                play(p, hard ? LAND_HARD : LAND_SOFT, hard ? 1.2F : 0.8F, 0.95F + 0.1F * p.m_217043_().m_188501_(), hard ? "land_hard" : "land_soft");
            }

            // ---- dive cue: rising edge into DIVING ----
            Integer was = STATE.put(v.id, v.state);
            // STATE is written before this test, so was is the previous visited tick's state. A
            // null was means first sight, so a player first seen already in state 11 gets no dive
            // cue.
            if (v.state == 11 && was != null && was != 11) {
                // Once per dive: a flicker can't re-fire it; a gap of
                // more than 30 re-arms it for the next dive.
                Long at = DIVE_AT.get(v.id);
                // The now < at test re-arms when the clock goes backwards instead of blocking
                // forever. For example, a dive cue at 100 that flickers back into state 11 at 120
                // stays silent (gap 20), but a return at 131 plays again.
                if (at == null || now - at > 30 || now < at) {
                    DIVE_AT.put(v.id, now);
                    dives++;
                    play(p, DIVE, 0.9F, 0.96F + 0.08F * p.m_217043_().m_188501_(), "dive");
                }
            }

            // ---- continuous loops ----
            float th = 0F;
            // th is the loudest of thrust channels 0 to 3; channel 4 feeds only the booster loop.
            // For example, {0.1, 0.6, 0.3, 0, 0.9} gives th 0.6 and a booster value of 0.9.
            for (int i = 0; i < 4; i++) th = Math.max(th, v.thrust[i]);

            // Exactly one of the engine voice or the legacy loop is kept per player on each tick;
            // the booster loop runs either way.
            if (IronSound43.ironmanV()) {
                // The engine model owns the thruster audio: drop any
                // legacy loop.
                Loop old = THRUST.remove(p.m_19879_());
                if (old != null) old.end();
                IronEngine43.tick(p, v, th);
                seenEngine.add(p.m_19879_());
            } else {
                // Legacy loop: end any engine voice first.
                IronEngine43.end(p.m_19879_());
                loop(THRUST, p, v, THRUSTER, th, false);
            }
            loop(ROCKET, p, v, BOOSTER, v.thrust[4], true);
        }
        // Engine voices whose ids were not visited this tick (out of range, not a hero, or gone)
        // are handed to sweep.
        IronEngine43.sweep(seenEngine);
        // Reap finished loops.
        Iterator<Map.Entry<Integer, Loop>> it = THRUST.entrySet().iterator();
        while (it.hasNext()) if (it.next().getValue().m_7801_()) it.remove();
        // Drops loops that stopped themselves, including those of players no longer visited, so
        // the maps hold no dead voices.
        Iterator<Map.Entry<Integer, Loop>> it2 = ROCKET.entrySet().iterator();
        while (it2.hasNext()) if (it2.next().getValue().m_7801_()) it2.remove();
    }

    /**
     * Only starts loops and never stops them. A loop starts above 0.05 but fades out at 0.02 or
     * less, so a signal hovering between the two does not restart it. A stopped loop is replaced
     * only when the signal climbs back above 0.05.
     */
    static void loop(Map<Integer, Loop> map, AbstractClientPlayer p,
                     IronFlightVis43 v, SoundEvent ev, float f, boolean rocket) {
        Loop l = map.get(p.m_19879_());
        if (f > 0.05F && (l == null || l.m_7801_())) {
            l = new Loop(ev, p, v, rocket);
            map.put(p.m_19879_(), l);
            // loopsStarted counts only loops that were queued without throwing.
            try { Minecraft.m_91087_().m_91106_().m_120367_(l);
                loopsStarted++;
                } catch (Throwable ignored) {}
        }
    }

    /** A per-entity looping voice. Tracks its player while live and stops
     *  when the player is removed, is no longer a hero, or stays silent. */
    static final class Loop extends AbstractTickableSoundInstance {
        final AbstractClientPlayer player;
        final IronFlightVis43 vis;
        final boolean rocket;
        final boolean self;
        int quiet;

        Loop(SoundEvent ev, AbstractClientPlayer p, IronFlightVis43 v, boolean rocket) {
            super(ev, SoundSource.PLAYERS, RandomSource.m_216327_());
            this.player = p;
            this.vis = v;
            this.rocket = rocket;
            this.self = p == Minecraft.m_91087_().f_91074_;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.01F;
            this.f_119574_ = 1.0F;
            // The local player's loop is relative and unattenuated;
            // everyone else's sits at their player.
            if (self) {
                this.f_119582_ = true;
                this.f_119580_ = SoundInstance.Attenuation.NONE;
                this.f_119575_ = 0.0;
                this.f_119576_ = 0.0;
                this.f_119577_ = 0.0;
            } else {
                this.f_119575_ = p.m_20185_();
                this.f_119576_ = p.m_20186_() + 0.9;
                this.f_119577_ = p.m_20189_();
            }
        }

        void end() {
            this.m_119609_();
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            // Runs every tick while queued; a removed player or lost hero flag stops the voice at
            // once.
            if (player.m_213877_() || !vis.hero) { this.m_119609_(); return; }
            if (!self) {
                // Other players' loops follow their suit each tick, 0.9 above the feet.
                this.f_119575_ = player.m_20185_(); this.f_119576_ = player.m_20186_() + 0.9; this.f_119577_ = player.m_20189_();
            }
            float f;
            if (rocket) {
                f = vis.thrust[4];
            } else {
                f = 0F;
                for (int i = 0; i < 4; i++) f = Math.max(f, vis.thrust[i]);
            }
            // Silent below ~0.02 thrust; up to 1.0 for the roar, 1.25 for
            // the rocket. The wearer's own loop is scaled down.
            float scale = self ? 0.7F : 1.0F;
            // For example, f = 0.5 gives 0.18 + 0.31 = 0.49, or 0.343 for the wearer. At f = 1.5
            // the rocket gets 1.11, while the thruster is clamped to 1.0.
            float target = f <= 0.02F ? 0F
                    : Mth.m_14036_(0.18F + 0.62F * f, 0F, rocket ? 1.25F : 1.0F) * scale;
            // Eases 30% toward the target each tick. Starting at 0.01 with a target of 0.49, the
            // first tick gives 0.154; the low start fades the loop in.
            f_119573_ += (target - f_119573_) * 0.3F;
            // Pitch follows power subtly and continuously; the rocket
            // follows the gear instead.
            float pitchTarget = rocket ? 0.86F + 0.04F * vis.gear
                    : 0.84F + 0.30F * Math.min(1.25F, f)
                            + (vis.state == 7 ? 0.06F : 0F);
            // For example, the rocket at gear 3 targets 0.98, and the thruster at f = 1 targets
            // 1.14, or 1.20 in state 7.
            f_119574_ += (pitchTarget - f_119574_) * 0.25F;
            if (!rocket && self) {
                lastThrustVolume = f_119573_;
                lastThrustPitch = f_119574_;
            }
            // Quiet ticks reset on any louder tick. With a target of 0 the volume keeps 70% each
            // tick, so from 1.0 it takes 11 ticks to fall below 0.02 (0.7^11 ≈ 0.0198), then 9
            // more quiet ticks before the loop stops.
            quiet = f_119573_ < 0.02F ? quiet + 1 : 0;
            if (quiet > 8) this.m_119609_();  // more than 8 quiet ticks → gone
        }
    }
}
