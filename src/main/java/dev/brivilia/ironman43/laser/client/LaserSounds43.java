package dev.brivilia.ironman43.laser.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * Laser audio. Sounds are bound to the firing player so they follow it.
 *
 * Sound is best effort: every call into the client sound engine sits behind a broad catch, so a missing
 * or uninitialised engine is simply silence.
 */
public final class LaserSounds43 {
    static final SoundEvent FORM = event("ironman43.laser_form");
    static final SoundEvent BEAM = event("ironman43.laser_beam");
    static final SoundEvent END = event("ironman43.laser_end");

    /** One looping beam source per firing player. */
    private static final Map<Integer, Loop> LOOPS = new HashMap<>();
    /** Form source per firing player, kept so a cancel can stop it. */
    private static final Map<Integer, EntityBoundSoundInstance> FORMS = new HashMap<>();

    /** Counters and the last sound event, for diagnostics. */
    public static long forms, loops, ends;
    public static String lastSound = "none";

    private LaserSounds43() {
    }

    static SoundEvent event(String id) {
        return SoundEvent.m_262824_(new ResourceLocation("brivilia", id));
    }

    static void clear() {
        // Each loop is ended before the map is emptied so none keeps playing untracked. Tracked
        // charge sounds are dropped without being stopped and play out.
        for (Loop l : LOOPS.values()) l.end();
        LOOPS.clear();
        FORMS.clear();
    }

    /** Entity-bound one-shot on the firing player. Throws are swallowed and yield null. */
    static EntityBoundSoundInstance playOn(Player p, SoundEvent ev, float volume, float pitch) {
        try {
            EntityBoundSoundInstance s = new EntityBoundSoundInstance(
                    ev, SoundSource.PLAYERS, volume, pitch, p, p.m_217043_().m_188505_());
            Minecraft.m_91087_().m_91106_().m_120367_(s);
            return s;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Charge sound, remembered so a cancel can stop it. */
    static void form(Player p) {
        forms++;
        lastSound = "form";
        EntityBoundSoundInstance s = playOn(p, FORM, 0.7f, 1.0f);
        // Only a sound that was queued without a throw is tracked, so a cancel after a failed play
        // finds nothing to stop.
        if (s != null) FORMS.put(p.m_19879_(), s);
    }

    /** Stops the charge sound, if one is still tracked. */
    static void cancel(Player p) {
        EntityBoundSoundInstance s = FORMS.remove(p.m_19879_());
        if (s != null) {
            try { Minecraft.m_91087_().m_91106_().m_120399_(s); } catch (Throwable ignored) {}
        }
        lastSound = "cancel";
    }

    /** The charge sound is left to finish; the beam loop starts. */
    static void fire(Player p, LaserVis43 v) {
        // Untracking the charge sound means a later cancel can no longer cut it off while the beam
        // runs.
        FORMS.remove(p.m_19879_());
        lastSound = "fire";
        loop(p, v);
    }

    /** Spool-down one-shot. */
    static void end(Player p) {
        ends++;
        lastSound = "end";
        playOn(p, END, 0.7f, 1.0f);
    }

    /** Starts the beam loop while the player is beaming. One loop per player: a live loop is left alone,
     *  a stopped one is replaced. */
    static void loop(Player p, LaserVis43 v) {
        Loop l = LOOPS.get(p.m_19879_());
        // Nothing starts unless beaming, so a charge alone never gets a beam loop.
        if (!v.beaming || l != null && !l.m_7801_()) return;
        l = new Loop(p, v);
        // The entry is stored before the play attempt and stays even if the engine throws; loops
        // counts only loops that were handed over without a throw.
        LOOPS.put(p.m_19879_(), l);
        try {
            Minecraft.m_91087_().m_91106_().m_120367_(l);
            loops++;
        } catch (Throwable ignored) {
            // no sound engine; sound is best effort
        }
    }

    static final class Loop extends AbstractTickableSoundInstance {
        final Player player;
        final LaserVis43 vis;
        int age;

        Loop(Player p, LaserVis43 v) {
            super(BEAM, SoundSource.PLAYERS, RandomSource.m_216327_());
            player = p;
            vis = v;
            f_119578_ = true;
            f_119579_ = 0;
            // Starts almost silent; the first tick replaces it with the ramped volume.
            f_119573_ = 0.01f;
            f_119574_ = 1.0f;
            f_119575_ = p.m_20185_();
            // Same 0.35 offset as in the tick, so the first tick does not jump.
            f_119576_ = p.m_20188_() - 0.35;
            f_119577_ = p.m_20189_();
        }

        void end() { m_119609_(); }

        @Override
        public void m_7788_() {
            if (player.m_213877_()) {
                m_119609_();
                return;
            }
            age++;
            // follow the player, just below eye height
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20188_() - 0.35;
            f_119577_ = player.m_20189_();
            if (!vis.beaming) {
                // fade out once the beam has stopped, then stop the loop
                f_119573_ = Math.max(0f, f_119573_ - 0.25f);
                if (f_119573_ <= 0f) m_119609_();
                return;
            }
            // while beaming: ramp in over two ticks, with a slight volume flicker and pitch wobble
            float flick = 0.92f + 0.08f * Mth.m_14031_(age * 1.7f) * Mth.m_14031_(age * 0.61f);
            // Age is raised before this, so the first tick plays at half strength (1 / 2 = 0.5)
            // and full strength comes from age 2.
            float ramp = Math.min(1f, age / 2f);
            f_119573_ = ramp * flick;
            f_119574_ = 0.99f + 0.02f * Mth.m_14031_(age * 0.45f);
        }
    }
}
