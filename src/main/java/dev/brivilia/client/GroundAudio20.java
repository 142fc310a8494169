/*
 * Plays client sounds for each suited player, chosen by the HeroInput9 phase (1 charge, 2 launch,
 * 3 land, 4 dive). tick() resets everything when the level or local player object changes, skips
 * repeated calls in the same local player tick, and keeps one Track per entity id. Each Track owns
 * at most one Clip; update() picks a sound from the phase and uses latches and serials so that
 * one-shot sounds are not repeated. A Clip follows the player and cancels itself when its own
 * conditions fail. Tracks for players missing from a sweep are stopped and removed.
 */
package dev.brivilia.client;

import dev.brivilia.common.GroundContact11;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/** Client sounds for the hero's charge, takeoff, landing and dive. */
public final class GroundAudio20 {
    /**
     * Phase codes from HeroInput9.phase, also used as Clip kinds.
     */
    private static final int CHARGE = 1;
    private static final int LAUNCH = 2;
    private static final int LAND = 3;
    private static final int DIVE = 4;
    /**
     * Keyed by entity id; track.player is compared as well, to catch an id now belonging to
     * another player object.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();
    private static Object world;
    private static Object owner;
    /**
     * Starts at MIN_VALUE so the first call always proceeds.
     */
    private static int lastTick = Integer.MIN_VALUE;
    /**
     * Sweep stamp: tracks not marked with the current value are swept out after the player loop.
     */
    private static long sweep;

    private GroundAudio20() {
    }

    /**
     * Every clip is stopped before the tracks are dropped, so no sound outlives its track.
     */
    public static void clear() {
        for (Track track : TRACKS.values()) track.stop();
        TRACKS.clear();
        owner = null;
        world = null;
        lastTick = Integer.MIN_VALUE;
        sweep = 0L;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Identity comparison; clear() nulls both fields, which are then set to the new objects.
        if (world != minecraft.f_91073_ || owner != minecraft.f_91074_) {
            clear();
            world = minecraft.f_91073_;
            owner = minecraft.f_91074_;
        }
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        if (minecraft.m_91104_()) {
            // While paused, drop invalid tracks and stop the local charge once a screen is open or use is released.
            for (var iterator = TRACKS.values().iterator(); iterator.hasNext();) {
                Track track = iterator.next();
                if (!valid(track.player)) {
                    track.stop();
                    iterator.remove();
                    continue;
                }
                // Only the local player's charge is stopped here; its phase cannot be rechecked,
                // so a screen or a released key decides.
                if (track.player == minecraft.f_91074_ && track.sound != null && track.sound.kind == CHARGE
                        && (minecraft.f_91080_ != null || !minecraft.f_91066_.f_92089_.m_90857_())) {
                    track.stop();
                }
            }
            return;
        }
        // Guards against several calls within the same tick.
        if (lastTick == minecraft.f_91074_.f_19797_) return;
        lastTick = minecraft.f_91074_.f_19797_;
        sweep++;
        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            int id = player.m_19879_();
            Track track = TRACKS.get(id);
            // An id held by a different object, or an invalid player, loses its sound before a
            // fresh track is built.
            if (track != null && (track.player != player || !valid(player))) {
                track.stop();
                TRACKS.remove(id);
                track = null;
            }
            if (!valid(player)) continue;
            if (track == null) {
                track = new Track(player);
                TRACKS.put(id, track);
            }
            track.seen = sweep;
            int phase = HeroInput9.phase(player);
            int age = Math.max(0, HeroInput9.age(player));
            int serial = HeroInput9.serial(player);
            boolean isLocal = player == minecraft.f_91074_;
            // Charge is downgraded to phase 0 when it is not allowed, or when the local player is
            // not holding the key, so update() stops the charge sound.
            if (phase == CHARGE && (!mayCharge(player)
                    || (isLocal && !minecraft.f_91066_.f_92089_.m_90857_()))) {
                phase = 0;
            }
            track.update(phase, age, serial, isLocal);
        }
        // Players that left the list were not stamped this sweep.
        for (var iterator = TRACKS.values().iterator(); iterator.hasNext();) {
            Track track = iterator.next();
            if (track.seen != sweep) {
                track.stop();
                iterator.remove();
            }
        }
    }

    /**
     * Requires the player to be the very object the current level holds under its id, alive, not
     * removed and suited, among other checks.
     */
    static boolean valid(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        return player != null && minecraft.f_91073_ != null && player.m_9236_() == minecraft.f_91073_
                && minecraft.f_91073_.m_6815_(player.m_19879_()) == player
                && player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && ClientPowers.suited(player);
    }

    /**
     * Blocked by an ultimate phase, blast ticks, heating, or an open screen for the local player.
     */
    static boolean mayCharge(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!valid(player)) return false;
        ClientPowers.AbilityState state = ClientPowers.getAbilities(player);
        return state.ultimatePhase() == 0 && state.blastTicks() == 0 && !ClientPowers.get(player).heating()
                && !(player == minecraft.f_91074_ && minecraft.f_91080_ != null);
    }

    private static final class Track {
        final AbstractClientPlayer player;
        int quietTicks;
        int lastLanding = Integer.MIN_VALUE;
        int lastLaunch = Integer.MIN_VALUE;
        boolean landingLatched;
        boolean launchLatched;
        final GroundAudioTiming.LandingContact contact = new GroundAudioTiming.LandingContact();
        long seen;
        Clip sound;

        Track(AbstractClientPlayer player) {
            this.player = player;
        }

        void stop() {
            if (sound != null) sound.cancel();
            sound = null;
        }

        /**
         * Stops any current clip first, keeping at most one sound per track.
         */
        void play(int kind) {
            stop();
            sound = new Clip(player, kind);
            Minecraft.m_91087_().m_91106_().m_120367_(sound);
        }

        void stopCharge() {
            if (sound != null && sound.kind == CHARGE) stop();
        }
        void stopDive() { if (sound != null && sound.kind == DIVE) stop(); }

        void update(int phase, int age, int serial, boolean isLocal) {
            // Drops the reference to a clip that cancelled itself.
            if (sound != null && sound.closed) sound = null;
            boolean supported = GroundContact11.supported(player);
            double vertical = player.m_20184_().f_82480_;
            // Landing is checked first, so a landing sound preempts any other phase that tick;
            // falling means vertical speed below -0.08.
            boolean landed = contact.update(phase, age, serial, supported, vertical < -0.08);
            landingLatched = contact.latched();
            if (landed) {
                play(LAND);
                lastLanding = serial;
                quietTicks = 0;
                return;
            }

            if (phase == CHARGE) {
                quietTicks = 0;
                launchLatched = false;
                landingLatched = false;
                // Does not restart a charge clip that is already playing.
                if (GroundAudioTiming.confirmedCharge(isLocal, serial)
                        && (sound == null || sound.kind != CHARGE)) play(CHARGE);
                return;
            }

            stopCharge();
            if (phase == LAUNCH) {
                quietTicks = 0;
                landingLatched = false;
                stopDive();
                // Takeoff plays once per launch serial and only within the first 6 ticks of the
                // phase: a launch first seen at age 7 stays silent.
                if (!launchLatched && serial != lastLaunch && age <= 6) {
                    play(LAUNCH);
                    launchLatched = true;
                }
                lastLaunch = serial;
                return;
            }
            if (phase == LAND) {
                quietTicks = 0;
                // Keeps the serial current while latched, so that landing is not replayed.
                if (landingLatched) lastLanding = serial;
                return;
            }
            if (phase == DIVE) {
                quietTicks = 0;
                // The dive loop runs only while actually diving and no landing is latched.
                if (diving(player) && !landingLatched) {
                    if (sound == null || sound.kind != DIVE) play(DIVE);
                } else stopDive();
                return;
            }

            stopDive();
            // After 8 consecutive ticks in other phases the latches clear, so the next launch or
            // landing can sound again.
            if (++quietTicks >= 8) {
                landingLatched = false;
                launchLatched = false;
            }
        }
    }

    /**
     * Phase 4, or phase 3 within its first 8 ticks, while unsupported and falling faster than
     * 0.08.
     */
    private static boolean diving(AbstractClientPlayer player) {
        int phase = HeroInput9.phase(player);
        return (phase == DIVE || phase == LAND && HeroInput9.age(player) <= 8)
                && !GroundContact11.supported(player) && player.m_20184_().f_82480_ < -0.08;
    }

    private static final class Clip extends AbstractTickableSoundInstance {
        final AbstractClientPlayer player;
        final Level level;
        final int kind;
        final int maximumTicks;
        boolean closed;
        int elapsed;

        Clip(AbstractClientPlayer player, int kind) {
            super(SoundEvent.m_262824_(new ResourceLocation("brivilia",
                            kind == CHARGE ? "hero_charge21"
                                    : kind == LAUNCH ? "hero_takeoff20"
                                            : kind == DIVE ? "hero_dive23" : "hero_landing20")),
                    SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.player = player;
            this.level = player.m_9236_();
            this.kind = kind;
            // Charge and dive run until cancelled; takeoff is cut at 44 ticks and landing at 47.
            this.maximumTicks = kind == CHARGE || kind == DIVE ? Integer.MAX_VALUE
                    : kind == LAUNCH ? 44 : 47;
            this.f_119578_ = kind == CHARGE || kind == DIVE;
            this.f_119579_ = 0;
            // Charge and dive gains come from the timing curves and are updated each tick; fixed
            // gains are used for takeoff (0.82) and landing (0.88).
            this.f_119573_ = kind == CHARGE ? GroundAudioTiming.chargeGain(HeroInput9.age(player))
                    : kind == LAUNCH ? 0.82F
                    : kind == DIVE ? GroundAudioTiming.diveGain(player.m_20184_().f_82480_) : 0.88F;
            if (kind == DIVE) this.f_119574_ = GroundAudioTiming.divePitch(player.m_20184_().f_82480_);
            follow();
        }

        void follow() {
            this.f_119575_ = player.m_20185_();
            // Landing sounds sit 0.12 above the feet and are never moved again, so they stay at
            // the touchdown spot.
            this.f_119576_ = player.m_20186_() + (kind == LAND ? 0.12 : 0.65);
            this.f_119577_ = player.m_20189_();
        }

        void cancel() {
            // The closed flag makes repeated cancels harmless.
            if (closed) return;
            closed = true;
            m_119609_();
            Minecraft.m_91087_().m_91106_().m_120399_(this);
        }

        @Override
        public void m_7788_() {
            if (closed) return;
            Minecraft minecraft = Minecraft.m_91087_();
            // elapsed counts clip ticks; the clip ends on a level change, an invalid player or
            // running past maximumTicks.
            if (minecraft.f_91073_ != level || !valid(player) || ++elapsed > maximumTicks) {
                cancel();
                return;
            }
            if (kind == CHARGE) {
                // Same end conditions as the charge check in tick(), tested again here so the loop
                // stops promptly.
                if (HeroInput9.phase(player) != CHARGE || !mayCharge(player)
                        || (player == minecraft.f_91074_ && !minecraft.f_91066_.f_92089_.m_90857_())) {
                    cancel();
                    return;
                }
                this.f_119573_ = GroundAudioTiming.chargeGain(HeroInput9.age(player));
            }
            if (kind == DIVE && !diving(player)) {
                cancel();
                return;
            }
            if (kind == DIVE) {
                double vertical = player.m_20184_().f_82480_;
                this.f_119573_ = GroundAudioTiming.diveGain(vertical);
                this.f_119574_ = GroundAudioTiming.divePitch(vertical);
            }
            if (kind != LAND) follow();
        }
    }
}
