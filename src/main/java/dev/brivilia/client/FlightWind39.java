/*
 * Drives looping wind sounds for flying players on the client. Each end-of-tick event ranks nearby
 * flying remote players and keeps at most MAX_REMOTE of them as voices, then advances one Track
 * per voice plus one for the local player. Each Track pairs a Mix envelope with a WindSound
 * instance: the Mix turns per-tick position deltas into smoothed speed, volume and pitch, and the
 * WindSound copies those values on every sound tick. Tracks leave by fading until Mix.silent, and
 * failed starts are retried with backoff until MAX_ATTEMPTS. All state is static and is cleared by
 * reset whenever the level changes, the player logs out or a tick throws.
 */
package dev.brivilia.client;

import dev.brivilia.shazam42.Shazam42;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class FlightWind39 {

    // ---- target levels ----
    static final float MAX_VOLUME = 0.33f;
    static final float HOVER_VOLUME = 0.025f;
    // Other players' wind is quieter than the local flyer's.
    static final float REMOTE_GAIN = 0.60f;
    // Pitch range across the speed curve.
    static final float PITCH_LOW = 0.85f;
    static final float PITCH_HIGH = 1.15f;
    // Piecewise-linear speed-to-level curve.
    private static final float[] SPEEDS = {0f, 0.15f, 0.5f, 0.95f, 1.6f, 2.9f, 5.8f, 11.6f};
    private static final float[] LEVELS = {0f, 0.02f, 0.16f, 0.38f, 0.55f, 0.74f, 0.92f, 1f};

    // ---- speed estimation ----
    static final float SPEED_EASE = 0.30f;
    static final float SPEED_CAP = 12f;           // blocks/tick
    /**
     * A move longer than this in one tick is not measured, so speed keeps its previous value
     * instead of spiking.
     */
    static final double TELEPORT = 16.0;

    // ---- per-tick envelope and volume steps ----
    static final float LOCAL_FADE_IN = 1f / 14f;
    static final float LOCAL_FADE_OUT = 0.10f;
    static final float REMOTE_FADE_IN = 1f / 6f;
    static final float REMOTE_FADE_OUT = 0.125f;
    static final float FAST_FADE = 0.25f;         // used when the player is gone or dead
    /**
     * Volume closes this fraction of its gap per tick, but never less than MIN_STEP (FAST_MIN_STEP
     * when fast) unless the gap itself is smaller, so tails finish in bounded time.
     */
    static final float VOLUME_EASE = 0.25f;
    static final float FADE_EASE = 0.45f;
    static final float MIN_STEP = 0.004f;
    static final float FAST_EASE = 0.50f;
    static final float FAST_MIN_STEP = 0.02f;
    // Per-tick volume step limits.
    static final float SLEW_UP = 0.02f;
    static final float SLEW_DOWN = 0.03f;
    static final float SLEW_FAST = 0.08f;
    /**
     * Pitch closes a quarter of its gap per tick but moves at most 0.02.
     */
    static final float PITCH_EASE = 0.25f;
    static final float PITCH_SLEW = 0.02f;

    // ---- other-player budget ----
    // At most four remote wind sounds at once.
    static final int MAX_REMOTE = 4;
    // Hysteresis: players already sounding get a longer range and a distance bonus when ranked,
    // so equally distant pilots cannot flicker in and out.
    static final double REMOTE_RANGE = 48.0;
    /**
     * Only a player whose track has a live sound gets the bonus: a newcomer at 46 blocks loses to
     * a sounding player at 49, whose score is 45.
     */
    static final double REMOTE_KEEP = 56.0;
    static final double KEEP_BONUS = 4.0;

    // ---- starting failures ----
    static final int MAX_ATTEMPTS = 3;
    static final int RETRY_TICKS = 40;

    // ---- diagnostic counters ----
    public static int windInstances;
    public static int windRemoteInstances;
    public static int windStarts;
    public static int windStops;
    public static int windStartFailures;
    public static int windGiveUps;
    public static int windDropped;
    public static float lastWindVolume;
    public static float lastWindPitch;
    public static float lastWindSpeed;
    public static float lastRemoteWindVolume;
    public static float windPeakVolume;
    public static float windMaxStep;
    public static int windResets;
    public static int windErrors;

    // ---- client state ----
    private static final Map<Integer, Track> OTHERS = new HashMap<>();
    /**
     * Tracks whose player was replaced; they only fade out, since advance gets want false for
     * them, and are removed once silent.
     */
    private static final List<Track> FADING = new ArrayList<>();
    private static Track local;
    /**
     * Compared by reference only, to detect a level change.
     */
    private static Object lastLevel;
    /**
     * Counts ticks that reach the sound work; retryAt values are measured against it.
     */
    private static int clock;

    private FlightWind39() {}

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, at END.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            tick(mc);
        } catch (RuntimeException ex) {
            // Any failure stops all wind sounds instead of disturbing the tick.
            windErrors++;
            // reset ends every sound and drops all tracks, so the next tick rebuilds from scratch.
            reset(mc);
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset(Minecraft.m_91087_());
        // Forgetting the level makes the first tick after the next join take the level-change
        // path.
        lastLevel = null;
    }

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        if (level != lastLevel) {
            // A new level invalidates every entity reference and every estimate computed from its positions.
            reset(mc);
            lastLevel = level;
        }
        LocalPlayer me = mc.f_91074_;
        if (level == null || me == null) {
            reset(mc);
            return;
        }
        if (mc.m_91104_()) {
            // Returning before clock advances freezes envelopes, volumes and retry timers while
            // m_91104_() holds.
            return;
        }
        clock++;

        SoundManager sounds = mc.m_91106_();
        // When either setting is zero, advance ends live sounds and starts none, but envelopes
        // keep running.
        boolean audible = mc.f_91066_.m_92147_(SoundSource.MASTER) > 0f
                && mc.f_91066_.m_92147_(SoundSource.PLAYERS) > 0f;

        if (local != null && local.player != me) {
            // A respawn creates a fresh local entity. Let the old pilot's voice leave through the ordinary fade.
            FADING.add(local);
            local = null;
        }

        // A current remote gets hysteresis so equal pilots cannot exchange places each tick.
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 ear = camera.m_90593_() ? camera.m_90583_() : me.m_146892_();
        List<Candidate> candidates = new ArrayList<>();
        for (AbstractClientPlayer p : level.m_6907_()) {
            if (p == me || !flying(mc, p)) {
                continue;
            }
            Track t = OTHERS.get(p.m_19879_());
            boolean sounding = t != null && t.player == p && t.sound != null;
            double d = Math.sqrt(p.m_20238_(ear));
            if (d <= (sounding ? REMOTE_KEEP : REMOTE_RANGE)) {
                candidates.add(new Candidate(p, sounding ? d - KEEP_BONUS : d));
            }
        }
        // Lowest score first; only the first MAX_REMOTE candidates are chosen.
        candidates.sort(Comparator.comparingDouble(Candidate::score));

        Set<AbstractClientPlayer> chosen = new HashSet<>();
        for (int i = 0; i < candidates.size() && i < MAX_REMOTE; i++) {
            AbstractClientPlayer p = candidates.get(i).player();
            chosen.add(p);
            Track t = OTHERS.get(p.m_19879_());
            // Same key but a different player object: the old track moves to FADING and a fresh
            // track takes its map slot.
            if (t != null && t.player != p) {
                FADING.add(t);
                t = null;
            }
            if (t == null) {
                OTHERS.put(p.m_19879_(), new Track(p, true));
            }
        }

        // Finish departed, despawned and replaced pilots before counting the budget.
        boolean ownFading = false;
        // playing first counts live remote sounds in FADING, then those in OTHERS, before any
        // OTHERS track may start.
        int playing = 0;
        Iterator<Track> fading = FADING.iterator();
        while (fading.hasNext()) {
            Track t = fading.next();
            boolean done = advance(mc, sounds, t, false, audible, false);
            if (done) {
                fading.remove();
            } else if (t.sound != null) {
                if (t.remote) {
                    playing++;
                } else {
                    ownFading = true;
                }
            }
        }

        boolean flying = flying(mc, me);
        if (local == null && flying) {
            local = new Track(me, false);
        }
        // advance returns true once the local track is silent, so it is dropped and rebuilt the
        // next time the player flies.
        if (local != null && advance(mc, sounds, local, flying, audible, !ownFading)) {
            local = null;
        }
        for (Track t : OTHERS.values()) {
            if (t.sound != null) {
                playing++;
            }
        }

        // Keep the count of playing remote sounds current as sounds start and end.
        Iterator<Track> iterator = OTHERS.values().iterator();
        while (iterator.hasNext()) {
            Track t = iterator.next();
            boolean active = t.sound != null;
            // Unchosen tracks fade in place and are removed once silent; mayStart reads the
            // running count, so with 3 playing only one more track can start this tick.
            boolean done = advance(mc, sounds, t, chosen.contains(t.player), audible, playing < MAX_REMOTE);
            if (!active && t.sound != null) {
                playing++;
            } else if (active && t.sound == null) {
                playing--;
            }
            if (done) {
                iterator.remove();
            }
        }
        publish();
    }

    /** True when the player should produce flight wind. */
    static boolean flying(Minecraft mc, AbstractClientPlayer p) {
        if (!p.m_6084_() || p.m_213877_() || p.m_5833_() || p.m_20159_()
                || p.m_5803_() || p.m_20096_()) {
            return false;
        }
        boolean suited = ClientPowers.suited(p);
        if (p.m_21255_() || p.m_5842_() || p.m_20077_() || !(suited || shazam(p))) {
            return false;
        }
        // No wind during an ultimate phase.
        boolean flight = p == mc.f_91074_ ? p.m_150110_().f_35935_ : ClientPowers.get(p).flying();
        return flight && ClientPowers.getAbilities(p).ultimatePhase() == 0;
    }

    /** Shazam flight check; false when that code cannot be linked. */
    static boolean shazam(AbstractClientPlayer p) {
        try {
            return Shazam42.windFlight(p);
        } catch (LinkageError ex) {
            return false;
        }
    }

    /** @return true when the track and its instance have finished and may be discarded. */
    private static boolean advance(Minecraft mc, SoundManager sounds, Track t,
                                   boolean want, boolean audible, boolean mayStart) {
        AbstractClientPlayer p = t.player;
        // A removed player, or one whose level is not the client's current level, never wants
        // sound and fades at the fast rate.
        boolean gone = p.m_213877_() || p.m_9236_() != mc.f_91073_;
        want &= !gone;

        // measured stays -1 on the first tick, while gone, or after a jump beyond TELEPORT; Mix
        // then keeps the previous speed.
        float measured = -1f;
        Vec3 pos = p.m_20182_();
        if (t.lastPos != null && !gone) {
            double moved = pos.m_82554_(t.lastPos);
            if (moved <= TELEPORT) {
                measured = (float) moved;
            }
        }
        // Updated even after a teleport, so the next tick measures from the new spot.
        t.lastPos = pos;
        t.mix.advance(want, gone || !p.m_6084_(), t.remote, measured);

        // A sound the engine has stopped, or one muted by the volume settings, is ended; a new one may
        // start after the retry delay.
        if (t.sound != null && (!audible || !sounds.m_120403_(t.sound))) {
            if (audible) {
                windDropped++;
            }
            end(sounds, t);
            // Muting sets no delay and is not counted as a drop; a drop waits backoff(attempts),
            // such as 40 ticks after one start or 80 after two.
            t.retryAt = clock + (audible ? backoff(t.attempts) : 0);
        }

        if (t.mix.silent()) {
            if (t.sound != null) {
                // A live sound survives the first silent tick and is ended on the second in a row;
                // quiet returns to 0 whenever the mix is not silent.
                if (++t.quiet < 2) {
                    return false;
                }
                end(sounds, t);
            }
            // true tells the caller to discard the track.
            return true;
        }
        t.quiet = 0;

        if (t.sound == null && want && audible && mayStart) {
            if (t.attempts >= MAX_ATTEMPTS) {
                // gaveUp makes windGiveUps count each track at most once.
                if (!t.gaveUp) {
                    t.gaveUp = true;
                    windGiveUps++;
                }
            } else if (clock >= t.retryAt) {
                start(sounds, t);
            }
        }
        return false;
    }

    /**
     * Doubles the 40-tick base for each attempt past the first, capped at 16 times: attempts 0 or
     * 1 give 40, 3 gives 160, 5 or more give 640.
     */
    static int backoff(int attempts) {
        return RETRY_TICKS << Math.min(4, Math.max(0, attempts - 1));
    }

    private static void start(SoundManager sounds, Track t) {
        // Counted before the outcome is known, so failed starts and restarts after drops all use
        // up MAX_ATTEMPTS.
        t.attempts++;
        WindSound sound = new WindSound(t);
        t.sound = sound;
        sounds.m_120367_(sound);
        // Minecraft may decline a sound for mixer or routing reasons. Keep the engine's decision as
        // authoritative instead of retrying without bound.
        if (sounds.m_120403_(sound)) {
            // Volume restarts at zero, so the new instance rises from silence at most SLEW_UP per
            // tick.
            t.mix.volume = 0f;
            windStarts++;
        } else {
            t.sound = null;
            // Unlinking the track makes the declined instance stop itself if it ever ticks.
            sound.finish();
            t.retryAt = clock + backoff(t.attempts);
            windStartFailures++;
        }
    }

    private static void end(SoundManager sounds, Track t) {
        WindSound sound = t.sound;
        if (sound == null) {
            return;
        }
        // Clearing t.sound first means the instance's own tick sees the mismatch and stops, even
        // when the engine call below is skipped.
        t.sound = null;
        sound.finish();
        if (sounds.m_120403_(sound)) {
            sounds.m_120399_(sound);
        }
        windStops++;
    }

    /**
     * Ends every live sound in all three collections and drops the tracks; windResets counts only
     * resets that silenced at least one sound.
     */
    private static void reset(Minecraft mc) {
        SoundManager sounds = mc.m_91106_();
        boolean any = false;
        if (local != null) {
            any = local.sound != null;
            end(sounds, local);
            local = null;
        }
        for (Track t : OTHERS.values()) {
            any |= t.sound != null;
            end(sounds, t);
        }
        OTHERS.clear();
        for (Track t : FADING) {
            any |= t.sound != null;
            end(sounds, t);
        }
        FADING.clear();
        if (any) {
            windResets++;
        }
        publish();
    }

    /**
     * lastRemoteWindVolume includes silent OTHERS tracks but only remote FADING ones; with no
     * local track, lastWindPitch keeps its previous value.
     */
    private static void publish() {
        int remote = 0;
        int own = local != null && local.sound != null ? 1 : 0;
        float loudest = 0f;
        for (Track t : OTHERS.values()) {
            if (t.sound != null) {
                remote++;
            }
            loudest = Math.max(loudest, t.mix.volume);
        }
        for (Track t : FADING) {
            if (t.remote) {
                loudest = Math.max(loudest, t.mix.volume);
            }
            if (t.sound != null) {
                if (t.remote) {
                    remote++;
                } else {
                    own++;
                }
            }
        }
        windRemoteInstances = remote;
        windInstances = remote + own;
        lastRemoteWindVolume = loudest;
        if (local != null) {
            lastWindVolume = local.mix.volume;
            lastWindPitch = local.mix.pitch;
            lastWindSpeed = local.mix.speed;
            windPeakVolume = Math.max(windPeakVolume, local.mix.volume);
            windMaxStep = Math.max(windMaxStep, local.mix.lastStep);
        } else {
            lastWindVolume = 0f;
            lastWindSpeed = 0f;
        }
    }

    /**
     * Piecewise-linear speed to intensity mapping.
     *
     * @param speed estimated speed in blocks per tick
     * @return the normalized [0, 1] wind level for the speed
     */
    static float level(float speed) {
        // The negated test also maps NaN to 0.
        if (!(speed > 0f)) {
            return 0f;
        }
        // Speed 0.7 lies between 0.5 and 0.95: f = 0.2 / 0.45 ≈ 0.444, so the level is 0.16 + 0.22
        // × 0.444 ≈ 0.258; anything above 11.6 gives 1.
        for (int i = 1; i < SPEEDS.length; i++) {
            if (speed <= SPEEDS[i]) {
                float f = (speed - SPEEDS[i - 1]) / (SPEEDS[i] - SPEEDS[i - 1]);
                return LEVELS[i - 1] + (LEVELS[i] - LEVELS[i - 1]) * f;
            }
        }
        return 1f;
    }

    /** Target volume for an estimated speed. */
    public static float targetVolume(float speed) {
        // Ranges from 0.025 at level 0 to 0.33 at level 1; Mix then scales it by the envelope, so
        // the hover floor is heard only while the envelope is open.
        return HOVER_VOLUME + (MAX_VOLUME - HOVER_VOLUME) * level(speed);
    }

    public static float targetPitch(float speed) {
        return PITCH_LOW + (PITCH_HIGH - PITCH_LOW) * level(speed);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** Smooth-step easing of the envelope. */
    private static float smooth(float f) {
        f = clamp(f, 0f, 1f);
        // 0.5 maps to 0.5 and 0.25 to about 0.156, so fades start and end gently.
        return f * f * (3f - 2f * f);
    }

    /**
     * Per-voice envelope: fading, speed easing and the volume and pitch targets, advanced once per tick.
     */
    static final class Mix {
        float speed;
        float env;
        float volume;
        float pitch = PITCH_LOW;
        float lastStep;

        /**
         * Order matters: speed first, then envelope, then volume from both, then pitch from the
         * new speed.
         */
        void advance(boolean want, boolean fast, boolean remote, float measured) {
            if (measured >= 0f) {
                speed += (Math.min(measured, SPEED_CAP) - speed) * SPEED_EASE;
            }
            float down = fast ? FAST_FADE : remote ? REMOTE_FADE_OUT : LOCAL_FADE_OUT;
            env = want ? Math.min(1f, env + (remote ? REMOTE_FADE_IN : LOCAL_FADE_IN))
                    : Math.max(0f, env - down);

            // A remote pilot at speed 0.7 with a full envelope: 0.025 + 0.305 × 0.258 ≈ 0.104,
            // times 0.6 ≈ 0.062.
            float target = targetVolume(speed) * smooth(env) * (remote ? REMOTE_GAIN : 1f);
            float delta = target - volume;
            float size = Math.abs(delta);
            float ease = fast ? FAST_EASE : want ? VOLUME_EASE : FADE_EASE;
            // The step is the larger of the eased gap and the minimum, never past the target: a
            // wanted gap of 0.01 gives max(0.0025, 0.004) = 0.004.
            float step = Math.copySign(Math.min(size, Math.max(size * ease, fast ? FAST_MIN_STEP : MIN_STEP)), delta);
            step = clamp(step, -(fast ? SLEW_FAST : SLEW_DOWN), SLEW_UP);

            float before = volume;
            volume = clamp(volume + step, 0f, 1f);
            if (env <= 0f && volume < 0.002f) {
                // Snap a near-silent tail to zero.
                volume = 0f;
            }
            // publish feeds this into windMaxStep.
            lastStep = Math.abs(volume - before);

            pitch += clamp((targetPitch(speed) - pitch) * PITCH_EASE, -PITCH_SLEW, PITCH_SLEW);
        }

        boolean silent() {
            // A track lingers after its envelope closes until the volume has drained too.
            return env <= 0f && volume <= 0f;
        }
    }

    /** A remote player and its ranking distance. */
    private record Candidate(AbstractClientPlayer player, double score) {}

    /**
     * Per-voice state: sound is non-null only while an instance counts as playing, and that
     * instance reads mix through its own link back to this track.
     */
    private static final class Track {
        final AbstractClientPlayer player;
        final boolean remote;
        final Mix mix = new Mix();
        Vec3 lastPos;
        WindSound sound;
        /**
         * clock value before which no start is tried.
         */
        int retryAt;
        /**
         * Consecutive silent ticks with a live sound.
         */
        int quiet;
        int attempts;
        boolean gaveUp;

        Track(AbstractClientPlayer player, boolean remote) {
            this.player = player;
            this.remote = remote;
        }
    }

    /**
     * The vanilla elytra loop. The local voice is head-relative; other pilots are positional and follow
     * their upper body.
     */
    static final class WindSound extends AbstractTickableSoundInstance {
        /**
         * Cleared by finish; a null or replaced link makes the next tick stop this instance.
         */
        private Track track;

        WindSound(Track track) {
            super(SoundEvents.f_11886_, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.track = track;
            this.f_119578_ = true;
            this.f_119579_ = 0; // the envelope, not an engine pause, owns onset
            // Starts silent; the first tick copies the mix volume.
            this.f_119573_ = 0f;
            this.f_119574_ = track.mix.pitch;
            if (track.remote) {
                this.f_119582_ = false;
                this.f_119580_ = Attenuation.LINEAR; // fades with distance
                follow(track.player);
            } else {
                // The local voice sits at offset zero relative to the listener, with no distance
                // attenuation.
                this.f_119582_ = true;
                this.f_119580_ = Attenuation.NONE;
                this.f_119575_ = 0d;
                this.f_119576_ = 0d;
                this.f_119577_ = 0d;
            }
        }

        private void follow(AbstractClientPlayer player) {
            this.f_119575_ = player.m_20185_();
            this.f_119576_ = player.m_20186_() + player.m_20206_() * 0.6d;
            this.f_119577_ = player.m_20189_();
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            Track t = track;
            // An instance whose track was finished or moved on to another sound stops itself
            // instead of copying values it no longer owns.
            if (t == null || t.sound != this) {
                finish();
                return;
            }
            this.f_119573_ = t.mix.volume;
            this.f_119574_ = t.mix.pitch;
            if (t.remote) {
                follow(t.player);
            }
        }

        /**
         * Unlinks the track so m_7788_ stops copying mix values, and calls m_119609_ only when
         * m_7801_() is false.
         */
        void finish() {
            track = null;
            if (!this.m_7801_()) {
                this.m_119609_();
            }
        }
    }
}
