package dev.brivilia.ironman43.unibeam.client;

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
 * The unibeam sounds, played as entity-bound instances so they travel with the player.
 * Charge, fire, cancel and tail are one-shot edges; the beam loop is a tickable that
 * follows the player and fades out once the beam stops.
 */
public final class UniSounds43 {

    private UniSounds43() {}

    static SoundEvent event(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("brivilia", name));
    }

    static final SoundEvent CHARGE = event("ironman43.unibeam_charge");
    static final SoundEvent FIRE = event("ironman43.unibeam_fire");
    static final SoundEvent BEAM = event("ironman43.unibeam_beam");
    static final SoundEvent TAIL = event("ironman43.unibeam_tail");

    /**
     * Keyed by entity id, so each player has at most one tracked beam loop and one tracked charge
     * swell.
     */
    private static final Map<Integer, BeamLoop> LOOPS = new HashMap<>();
    private static final Map<Integer, EntityBoundSoundInstance> CHARGES = new HashMap<>();

    /** Pitch of the charge swell. */
    static final float CHARGE_PITCH = 0.72f;

    public static long charges, fires, loops, tails, chargeStops;
    public static String lastSound = "none";

    /** Ends all beam loops and charge swells. */
    static void clear() {
        // Every tracked loop is ended before the map forgets it.
        for (BeamLoop l : LOOPS.values()) l.end();
        LOOPS.clear();
        stopCharges();
    }

    /** Stops all playing charge swells. */
    static void stopCharges() {
        // Failures from the sound manager are ignored; the map is cleared either way.
        try {
            for (EntityBoundSoundInstance s : CHARGES.values())
                Minecraft.m_91087_().m_91106_().m_120399_(s);
        } catch (Throwable ignored) {}
        CHARGES.clear();
    }

    static EntityBoundSoundInstance playOn(Player p, SoundEvent ev, float volume, float pitch) {
        try {
            EntityBoundSoundInstance s = new EntityBoundSoundInstance(ev, SoundSource.PLAYERS,
                    volume, pitch, p, p.m_217043_().m_188505_());
            Minecraft.m_91087_().m_91106_().m_120367_(s);
            return s;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** The charge edge: starts the swell and remembers it so it can be stopped. */
    static void charge(Player p) {
        charges++;
        lastSound = "charge";
        EntityBoundSoundInstance s = playOn(p, CHARGE, 1.0f, CHARGE_PITCH);
        // Only a swell that actually started is tracked.
        if (s != null) CHARGES.put(p.m_19879_(), s);
    }

    /** A charge that never fired: the swell is stopped and a quiet tail plays. */
    static void cancel(Player p) {
        chargeStops++;
        EntityBoundSoundInstance s = CHARGES.remove(p.m_19879_());
        if (s != null) {
            try {
                Minecraft.m_91087_().m_91106_().m_120399_(s);
            } catch (Throwable ignored) {}
        }
        lastSound = "cancel";
        // The tail plays even when no swell was tracked, quieter and lower than the normal tail
        // (0.45 volume, pitch 0.85).
        playOn(p, TAIL, 0.45f, 0.85f);
    }

    /** The fire edge: plays the fire sound with a slightly random pitch and starts the beam loop. */
    static void fire(Player p, UniVis43 v) {
        fires++;
        lastSound = "fire";
        CHARGES.remove(p.m_19879_()); // the swell is no longer tracked once the beam fires
        playOn(p, FIRE, 1.0f, 0.97f + 0.06f * p.m_217043_().m_188501_());
        loop(p, v);
    }

    /** The tail edge: the beam has ended. */
    static void tail(Player p) {
        tails++;
        lastSound = "tail";
        playOn(p, TAIL, 0.85f, 1.0f);
    }

    /** Starts a beam loop for the player if the beam is on and no loop is playing. */
    static void loop(Player p, UniVis43 v) {
        BeamLoop l = LOOPS.get(p.m_19879_());
        // An existing entry is replaced only when m_7801_() is true for it; without the beam on
        // nothing starts.
        if (v.beaming && (l == null || l.m_7801_())) {
            l = new BeamLoop(p, v);
            LOOPS.put(p.m_19879_(), l);
            try {
                Minecraft.m_91087_().m_91106_().m_120367_(l);
                loops++;
            } catch (Throwable ignored) {}
        }
    }

    /** Looping beam hum that follows the player, flickers slightly and fades out after the beam. */
    static final class BeamLoop extends AbstractTickableSoundInstance {
        final Player player;
        final UniVis43 vis;
        int age;

        BeamLoop(Player p, UniVis43 v) {
            super(BEAM, SoundSource.PLAYERS, RandomSource.m_216327_());
            this.player = p;
            this.vis = v;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.01f; // near-silent until the first tick
            this.f_119574_ = 1.0f;
            this.f_119575_ = p.m_20185_();
            this.f_119576_ = p.m_20188_() - 0.45;
            this.f_119577_ = p.m_20189_();
        }

        void end() { this.m_119609_(); }

        @Override
        public void m_7788_() {
            if (player.m_213877_()) { m_119609_(); return; }
            age++;
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20188_() - 0.45;
            f_119577_ = player.m_20189_();
            if (!vis.beaming) {
                // Once the beam stops the volume drops by 0.25 per tick, so from full volume the
                // loop ends after four ticks.
                f_119573_ = Math.max(0.0f, f_119573_ - 0.25f);
                if (f_119573_ <= 0.0f) m_119609_();
                return;
            }
            // mild flicker plus a short ramp-up
            float flick = 0.93f + 0.07f * Mth.m_14031_(age * 1.3f)
                    * Mth.m_14031_(age * 0.57f);
            // ramp is 0.5 at age 1 and 1 from age 2; flick stays within [0.86, 1.0].
            float ramp = Math.min(1.0f, age / 2.0f);
            f_119573_ = ramp * flick;
            // Pitch stays within [0.955, 1.005].
            f_119574_ = 0.98f + 0.025f * Mth.m_14031_(age * 0.33f); // slow pitch drift
        }
    }
}
