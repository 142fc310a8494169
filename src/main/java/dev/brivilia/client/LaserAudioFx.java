/*
 * Plays client-side beam sounds, each Track pairing a one-shot intro Clip with a looping sustain
 * Clip for one player, keyed by entity id. tick first drops every track when the world or local
 * player object changes. While the game is paused it freezes the track clocks. Otherwise it
 * replaces the observed player's track when its mode changes and sweeps out tracks whose player is
 * invalid or whose live mode differs. Mode 0 means silent, 1 is heat and 2 is blast. Each clip's
 * level is recomputed from its track's playback clock through BeamAudioTiming gain curves. That
 * clock starts when the intro's sound source reports starting, or from a fallback based on
 * queuedClock.
 */
package dev.brivilia.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Purely client-side beam sound. No packet, state, combat, or cooldown contribution. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LaserAudioFx {
    /**
     * At most one track per entity id; world and owner hold the last seen level and local player
     * and are compared only by reference.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();
    private static Object world;
    private static Object owner;

    private LaserAudioFx() {}

    @SubscribeEvent
    public static void sourceStarted(PlaySoundSourceEvent event) {
        // Only the intro starts the shared playback clock, at the moment its source really begins;
        // the sustain just records that it started. Closed clips are ignored.
        if (event.getSound() instanceof Clip clip && !clip.closed) {
            if (!clip.loop) clip.track.clock.started(System.nanoTime());
            clip.nativeStarted = true;
        }
    }

    public static void clear() {
        for (Track track : TRACKS.values()) track.stop();
        TRACKS.clear();
        world = null;
        owner = null;
    }

    private static void ensureWorld(Minecraft minecraft) {
        // Tracks hold players of the old world, so any change of level or local player object
        // stops and discards them all.
        if (world != minecraft.f_91073_ || owner != minecraft.f_91074_) {
            clear();
            world = minecraft.f_91073_;
            owner = minecraft.f_91074_;
        }
    }

    private static boolean valid(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The id lookup must return this very object, which rejects a stale player whose id now
        // belongs to another entity.
        return player != null && minecraft.f_91073_ != null && player.m_9236_() == minecraft.f_91073_
                && minecraft.f_91073_.m_6815_(player.m_19879_()) == player && player.m_6084_()
                && !player.m_213877_() && !player.m_5833_() && ClientPowers.suited(player);
    }

    private static int mode(AbstractClientPlayer player, boolean active) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns 0 when inactive, invalid, during a non-zero ultimate phase, or for the local
        // player when a screen is open or ClientEvents.HEAT.m_90857_() is false; otherwise 2 while
        // blastTicks is positive, else 1.
        if (!active || !valid(player)) return 0;
        ClientPowers.AbilityState ability = ClientPowers.getAbilities(player);
        if (ability.ultimatePhase() != 0) return 0;
        if (player == minecraft.f_91074_ && (minecraft.f_91080_ != null || !ClientEvents.HEAT.m_90857_())) return 0;
        return ability.blastTicks() > 0 ? 2 : 1;
    }

    private static int liveMode(AbstractClientPlayer player) {
        // Activity comes from the player's own heating or blast state instead of the caller's
        // flag, so it works for players other than the one being observed.
        return mode(player, ClientPowers.get(player).heating() || ClientPowers.getAbilities(player).blastTicks() > 0);
    }

    private static boolean muted() {
        Minecraft minecraft = Minecraft.m_91087_();
        return BeamAudioTiming.muted(minecraft.f_91066_.m_92147_(SoundSource.MASTER),
                minecraft.f_91066_.m_92147_(SoundSource.PLAYERS));
    }

    public static void tick(AbstractClientPlayer observedPlayer, boolean localHeating) {
        Minecraft minecraft = Minecraft.m_91087_();
        ensureWorld(minecraft);
        if (observedPlayer == null) return;
        // While the game is paused no clip is updated; pausing both clocks keeps the paused time
        // out of elapsed playback, while tracks that became invalid are still stopped.
        if (minecraft.m_91104_()) {
            Iterator<Track> paused = TRACKS.values().iterator();
            while (paused.hasNext()) {
                Track track = paused.next();
                if (!valid(track.player) || track.player == minecraft.f_91074_ && (minecraft.f_91080_ != null || !ClientEvents.HEAT.m_90857_())) {
                    track.stop();
                    paused.remove();
                } else {
                    long now = System.nanoTime();
                    track.clock.pause(now);
                    track.queuedClock.pause(now);
                }
            }
            return;
        }

        int id = observedPlayer.m_19879_();
        int desired = mode(observedPlayer, localHeating);
        Track track = TRACKS.get(id);
        // A track is rebuilt rather than altered, so switching from heat (1) to blast (2) stops
        // the heat clips and starts the blast intro from the beginning.
        if (track != null && (track.player != observedPlayer || track.mode != desired || !valid(track.player))) {
            track.stop();
            TRACKS.remove(id);
            track = null;
        }
        if (desired != 0 && track == null) {
            track = new Track(observedPlayer, desired);
            TRACKS.put(id, track);
            track.start();
        }
        if (track != null) track.update();
        // This sweep covers every track, so a track for a player who is no longer passed to tick
        // still ends once its live mode changes.
        Iterator<Track> iterator = TRACKS.values().iterator();
        while (iterator.hasNext()) {
            Track candidate = iterator.next();
            if (!valid(candidate.player) || liveMode(candidate.player) != candidate.mode) {
                candidate.stop();
                iterator.remove();
            }
        }
    }

    /**
     * clock measures playback position for the gain curves; queuedClock starts when the track is
     * created, so a fallback can back-date clock to that moment.
     */
    private static final class Track {
        final AbstractClientPlayer player;
        final int mode;
        final BeamAudioTiming.SampleTiming timing;
        final BeamAudioTiming.PlaybackClock clock = new BeamAudioTiming.PlaybackClock();
        final BeamAudioTiming.PlaybackClock queuedClock = new BeamAudioTiming.PlaybackClock();
        final boolean initiallyMasterMuted;
        final boolean initiallyMuted;
        final BeamAudioTiming.MuteGate muteGate;
        boolean sustaining;
        boolean fallbackUsed;
        boolean resumedMutedSustain;

        Clip intro;
        Clip sustain;
        Track(AbstractClientPlayer player, int mode) {
            this.player = player;
            this.mode = mode;
            timing = BeamAudioTiming.forMode(mode);
            initiallyMasterMuted = Minecraft.m_91087_().f_91066_.m_92147_(SoundSource.MASTER) <= 0.0F;
            initiallyMuted = muted();
            muteGate = new BeamAudioTiming.MuteGate(initiallyMuted);
        }
        /**
         * When muted at creation the intro cannot report starting, so clock starts now and both
         * clips are cancelled instead of queued.
         */
        void start() {
            long now = System.nanoTime();
            queuedClock.started(now);
            if (initiallyMuted) {
                clock.started(now);
                fallbackUsed = true;
            }
            intro = new Clip(this, false);
            sustain = new Clip(this, true);
            if (initiallyMuted) {
                intro.cancel();
                sustain.cancel();
            } else {
                Minecraft.m_91087_().m_91106_().m_120367_(intro);
                Minecraft.m_91087_().m_91106_().m_120367_(sustain);
            }
        }

        /**
         * Resuming here pairs with the pause calls made while the game was paused.
         */
        void update() {
            long now = System.nanoTime();
            clock.resume(now);
            queuedClock.resume(now);
            boolean nowMuted = muted();
            boolean offsetMuteExpired = muteGate.update(nowMuted);
            // If the intro never started, clock is back-dated by queuedClock's time: queued 300 ms
            // ago gives clock.started(now minus 300 ms), so playback reads 300 ms.
            if (nowMuted) {
                intro.cancel();
                sustain.cancel();
                if (!intro.nativeStarted && !fallbackUsed) {
                    clock.started(now - queuedClock.elapsed(now));
                    fallbackUsed = true;
                }
            }
            // Fall back to a local clock when the intro never reports starting within a second.
            if (!intro.nativeStarted && !fallbackUsed && queuedClock.elapsed(now) >= 1000000000L) {
                clock.started(now - queuedClock.elapsed(now));
                fallbackUsed = true;
            }
            long playbackNow = clock.elapsed(now);
            // When muteGate reports the mute has ended, only a new sustain clip is queued, with
            // its level set before queuing; the intro is not replayed.
            if (offsetMuteExpired) {
                sustain.cancel();
                sustain = new Clip(this, true);
                sustain.gain(now);
                Minecraft.m_91087_().m_91106_().m_120367_(sustain);
                resumedMutedSustain = true;
            }
            sustaining = playbackNow >= timing.sustainAtNanos;
            if (sustain != null) sustain.gain(now);
            if (intro != null) intro.gain(now);
        }

        /**
         * Each caller removes the track from TRACKS right after this, so the nulled clips are
         * never updated again.
         */
        void stop() {
            if (intro != null) intro.cancel();
            if (sustain != null) sustain.cancel();
            intro = null;
            sustain = null;
        }
    }

    /**
     * The sound event is chosen by mode and loop. The sustain starts with f_119573_ at 0 and the
     * intro at its base level, so the loop stays silent until gain raises it.
     */
    private static final class Clip extends AbstractTickableSoundInstance {
        final AbstractClientPlayer player;
        final Level level;
        final int mode;
        final Track track;
        final boolean loop;
        volatile boolean closed;
        volatile boolean nativeStarted;
        Clip(Track track, boolean loop) {
            super(SoundEvent.m_262824_(new ResourceLocation("brivilia",
                    track.mode == 2 ? loop ? "heat_blast_loop" : "heat_blast_start"
                    : loop ? "heat_loop" : "heat_start")), SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.track = track;
            player = track.player;
            level = player.m_9236_();
            mode = track.mode;
            this.loop = loop;
            f_119573_ = loop ? 0.0F : mode == 2 ? 0.72F : 0.46F;
            f_119578_ = loop;
            f_119579_ = 0;
            follow();
        }

        @Override public boolean m_7784_() { return true; }

        /**
         * The base is 0.72 for mode 2 and 0.46 otherwise, multiplied by the sustain or intro curve
         * at the clock's elapsed nanoseconds.
         */
        void gain(long now) {
            long elapsed = track.clock.elapsed(now);
            f_119573_ = (mode == 2 ? 0.72F : 0.46F)
                    * (loop ? track.timing.sustainGain(elapsed) : track.timing.introGain(elapsed));
        }

        void follow() {
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20186_() + player.m_20192_();
            f_119577_ = player.m_20189_();
        }

        void cancel() {
            // closed makes repeat calls no-ops, so the sound manager is told to stop each clip at
            // most once.
            if (closed) return;
            closed = true;
            m_119609_();
            Minecraft.m_91087_().m_91106_().m_120399_(this);
        }

        @Override public void m_7788_() {
            if (closed) return;
            // Each clip checks itself every tick and cancels on a level change, an invalid player
            // or a changed live mode, even if tick is no longer called for that player.
            if (Minecraft.m_91087_().f_91073_ != level || !valid(player) || liveMode(player) != mode) {
                cancel();
                return;
            }
            gain(System.nanoTime());
            follow();
        }
    }
}
