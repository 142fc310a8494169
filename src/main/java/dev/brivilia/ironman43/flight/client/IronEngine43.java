/*
 * Drives one set of looping engine sounds per flying player, kept in the static ENGINES map. tick
 * finds or creates the player's Engine and calls update, which turns the speed from the vis and
 * the throttle into six layer weights and a gain for target. target starts layers as needed and
 * sets each layer's target, and each Layer then eases toward it on its own m_7788_ calls and stops
 * itself once quiet. sweep fades engines of unlisted players and drops those with no live layers,
 * while end and clear stop layers at once.
 */
package dev.brivilia.ironman43.flight.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** Layered engine loop sounds for flying players. */
public final class IronEngine43 {

    static final int IDLE = 0, SLOW = 1, MED = 2, MED_ACCEL = 3, FAST = 4, FAST_ACCEL = 5,
            LAYERS = 6;
    static final String[] NAMES = {"engine_idle", "engine_slow", "engine_med",
            "engine_med_accel", "engine_fast", "engine_fast_accel"};
    static final SoundEvent[] LOOPS = new SoundEvent[LAYERS];
    /**
     * One fade sound per speed band, indexed by Engine.lastBand.
     */
    static final SoundEvent[] FADES = new SoundEvent[4];
    static final String[] FADE_NAMES = {"engine_idle_fade", "engine_slow_fade",
            "engine_med_fade", "engine_fast_fade"};
    static {
        for (int i = 0; i < LAYERS; i++) LOOPS[i] = IronFlightSounds43.event("ironsnd.v." + NAMES[i]);
        for (int i = 0; i < 4; i++) FADES[i] = IronFlightSounds43.event("ironsnd.v." + FADE_NAMES[i]);
    }
    /** Speed centres of the four crossfade bands. */
    static final float[] CENTRES = {0f, 0.35f, 0.9f, 1.6f};

    /**
     * Keyed by the player's m_19879_; sweep and end use the same key.
     */
    static final Map<Integer, Engine> ENGINES = new HashMap<>();

    static void tick(AbstractClientPlayer p, IronFlightVis43 v, float th) {
        // Only the first call builds the Engine, so a different v passed later is ignored for that
        // player.
        final Engine en = ENGINES.computeIfAbsent(p.m_19879_(), id -> new Engine(p, v));
        en.update(th);
    }

    /** Stops and forgets one player's engine. */
    static void end(int id) {
        Engine en = ENGINES.remove(id);
        if (en != null) {
            en.stopAll();
        }
    }

    /** Stops and forgets all engines. */
    static void clear() {
        for (Engine en : ENGINES.values()) {
            en.stopAll();
        }
        ENGINES.clear();
    }

    /** Fades out engines of players not in seen and drops engines with no live layers. */
    static void sweep(Set<Integer> seen) {
        int live = 0;
        Iterator<Map.Entry<Integer, Engine>> it = ENGINES.entrySet().iterator();
        while (it.hasNext()) {
            Engine en = it.next().getValue();
            if (!seen.contains(en.player.m_19879_())) {
                // Zero gain sets every existing layer's target to 0, so they fade out in their own
                // m_7788_ calls instead of stopping at once.
                en.target(new float[LAYERS], 0f);
            }
            live += en.live();
            // Removal also happens for seen players once no layer is live; the next tick makes a
            // fresh Engine.
            if (en.idle()) {
                it.remove();
            }
        }
        liveInstances = live;
    }

    /** Layer weights from the speed band crossfade and the throttle. */
    static float[] weights(float speed, float th) {
        final float[] band = new float[4];
        if (speed <= CENTRES[0]) {
            band[0] = 1f;
        } else if (speed >= CENTRES[3]) {
            band[3] = 1f;
        } else {
            // Example: speed 0.6 lies between 0.35 and 0.9, t = 0.25 / 0.55 ≈ 0.45, so only
            // band[1] and band[2] get values, from m_14089_ and m_14031_ of t·π/2.
            for (int i = 0; i < 3; i++) {
                if (speed <= CENTRES[i + 1]) {
                    final float t = (speed - CENTRES[i]) / (CENTRES[i + 1] - CENTRES[i]);
                    band[i] = Mth.m_14089_(t * 1.5707964f);
                    band[i + 1] = Mth.m_14031_(t * 1.5707964f);
                    break;
                }
            }
        }
        // Throttle splits the MED and FAST bands between plain and accel layers: (th - 0.6) / 0.4
        // is 0 at throttle 0.6 and 1 at 1.0, bounded to 0..1 and scaled to 0..π/2. IDLE and SLOW
        // ignore throttle.
        final float a = Mth.m_14036_((th - 0.6f) / 0.4f, 0f, 1f) * 1.5707964f;
        final float[] w = new float[LAYERS];
        w[IDLE] = band[0];
        w[SLOW] = band[1];
        w[MED] = band[2] * Mth.m_14089_(a);
        w[MED_ACCEL] = band[2] * Mth.m_14031_(a);
        w[FAST] = band[3] * Mth.m_14089_(a);
        w[FAST_ACCEL] = band[3] * Mth.m_14031_(a);
        return w;
    }

    static final class Engine {
        final AbstractClientPlayer player;
        final IronFlightVis43 vis;
        final boolean self;
        final Layer[] layers = new Layer[LAYERS];
        float lastTh;
        int lastBand;

        Engine(AbstractClientPlayer p, IronFlightVis43 v) {
            this.player = p;
            this.vis = v;
            this.self = p == Minecraft.m_91087_().f_91074_;
        }

        void update(float th) {
            final float speed = (float) Math.sqrt(vis.speedH * vis.speedH + vis.vy * vis.vy);
            // Throttle of 0.02 or less silences the engine; otherwise th 0.5 gives 0.3 + 0.3 =
            // 0.6, or 0.42 for self.
            final float gain = th <= 0.02f ? 0f
                    : Mth.m_14036_(0.30f + 0.60f * th, 0f, 1f) * (self ? 0.7f : 1f);
            final float[] w = weights(speed, th);
            int band = 0;
            // band is the last i whose midpoint between CENTRES[i-1] and CENTRES[i] the speed
            // exceeds; midpoints are 0.175, 0.625 and 1.25, so speed 0.8 gives band 2.
            for (int i = 1; i < 4; i++) {
                if (speed > (CENTRES[i - 1] + CENTRES[i]) * 0.5f) band = i;
            }
            // Must run before lastBand and lastTh change: the fade plays when gain drops to 0
            // after a throttle above 0.3, using the band and throttle of the last powered update,
            // and lastTh then becomes 0 so it plays only once.
            if (gain == 0f && lastTh > 0.3f) {
                IronFlightSounds43.play(player, FADES[lastBand],
                        Math.min(1f, 0.4f + 0.6f * lastTh), 1f, FADE_NAMES[lastBand]);
                fades++;
            }
            if (gain > 0f) lastBand = band;
            lastTh = gain > 0f ? th : 0f;

            target(w, gain);

            if (self) {
                System.arraycopy(w, 0, lastWeights, 0, LAYERS);
                lastGain = gain;
            }
        }

        /** Sets every layer's target volume, starting layers that are needed. */
        void target(float[] w, float gain) {
            for (int i = 0; i < LAYERS; i++) {
                final float t = gain * w[i];
                Layer l = layers[i];
                // A layer is made when its target exceeds 0.02 and the slot is empty or its
                // m_7801_ is true; if starting fails, the new layer still stays in the slot and
                // layersStarted is not incremented.
                if (t > 0.02f && (l == null || l.m_7801_())) {
                    l = new Layer(this, i);
                    layers[i] = l;
                    try {
                        Minecraft.m_91087_().m_91106_().m_120367_(l);
                        layersStarted++;
                    } catch (Throwable err) {
                        // playback failures are ignored
                    }
                }
                // Existing layers also take targets of 0.02 or less, which lets them fade down.
                if (l != null) l.target = t;
            }
        }

        int live() {
            int n = 0;
            for (Layer l : layers) {
                // Counts present layers whose m_7801_ is false.
                n += l != null && !l.m_7801_() ? 1 : 0;
            }
            return n;
        }

        boolean idle() {
            return live() == 0;
        }

        void stopAll() {
            for (Layer l : layers) {
                if (l != null) l.end();
            }
        }
    }

    /** One engine loop layer; volume chases its target, stops when quiet. */
    static final class Layer extends AbstractTickableSoundInstance {
        final Engine engine;
        float target;
        int quiet;

        Layer(Engine en, int layer) {
            super(LOOPS[layer], SoundSource.PLAYERS, RandomSource.m_216327_());
            this.engine = en;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // Starting near silence lets the layer rise toward its target instead of jumping.
            this.f_119573_ = 0.01f;
            this.f_119574_ = 1f;
            if (en.self) {
                // Own player: relative to the listener, no attenuation.
                this.f_119582_ = true;
                this.f_119580_ = SoundInstance.Attenuation.NONE;
                this.f_119575_ = 0;
                this.f_119576_ = 0;
                this.f_119577_ = 0;
            } else {
                // The player's coordinates, with the second raised by 0.90; m_7788_ refreshes them
                // for other players.
                this.f_119575_ = en.player.m_20185_();
                this.f_119576_ = en.player.m_20186_() + 0.90;
                this.f_119577_ = en.player.m_20189_();
            }
        }

        void end() {
            m_119609_();
        }

        public boolean m_7784_() {
            return true;
        }

        public void m_7788_() {
            final AbstractClientPlayer p = engine.player;
            // Stops at once when the player's m_213877_ is true or the vis no longer reports hero.
            if (p.m_213877_() || !engine.vis.hero) {
                m_119609_();
                return;
            }
            if (!engine.self) {
                this.f_119575_ = p.m_20185_();
                this.f_119576_ = p.m_20186_() + 0.90;
                this.f_119577_ = p.m_20189_();
            }
            // Moves a fifth of the way to target per call: from 0.01 toward 0.5 it becomes 0.108,
            // and with target 0 it shrinks by a factor of 0.8 each call.
            this.f_119573_ += (target - this.f_119573_) * 0.2f;
            // Eases toward 0.97 to 1.03 depending on the engine's last throttle.
            this.f_119574_ += (0.97f + 0.06f * Math.min(1f, engine.lastTh) - this.f_119574_) * 0.2f;
            // Stops after more than 8 consecutive calls below 0.015.
            quiet = this.f_119573_ < 0.015f ? quiet + 1 : 0;
            if (quiet > 8) m_119609_();
        }
    }

    /** Counts of started loop layers and played fade sounds. */
    public static long layersStarted;
    public static long fades;
    /** Live engine instances from the last sweep. */
    public static int liveInstances;
    /** Last layer weights and gain of the own player. */
    public static final float[] lastWeights = new float[LAYERS];
    public static float lastGain;

    private IronEngine43() {
    }
}
