/*
 * Plays the repulsor's client sounds: one-shot cues bound to a player or placed at a fixed world
 * point, plus two looping hums tracked per entity id in two maps. Callers pass a player and its
 * RepulsorVis43 state to beamLoop or shieldLoop. A new loop starts only when the matching flag is
 * on and no live loop exists for that id. The loop then rereads that same state object every tick
 * to follow the player, shape its volume and pitch, and stop itself. clear ends and forgets all
 * loops. Sound-manager exceptions are swallowed, so a failed cue never reaches the caller.
 */
package dev.brivilia.ironman43.skill.client;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * The repulsor sound bank — one-shots (charge/fire/impact, shield form/drop/hit)
 * plus the two continuous loop instances (beam hum, shield hum).
 */
public final class RepulsorSounds43 {
    private RepulsorSounds43() {}

    /**
     * Every cue id sits in the brivilia namespace.
     */
    static SoundEvent event(String name) {
        // Called during class initialization for every cue constant, so each cue id resolves under
        // the brivilia namespace.
        return SoundEvent.m_262824_(new ResourceLocation("brivilia", name));
    }

    // One-shots + continuous loops.
    static final SoundEvent CHARGE = event("ironman43.repulsor_charge");
    static final SoundEvent FIRE = event("ironman43.repulsor_fire");
    static final SoundEvent BEAM = event("ironman43.repulsor_beam");
    static final SoundEvent POWERDOWN = event("ironman43.repulsor_powerdown");
    static final SoundEvent IMPACT = event("ironman43.repulsor_impact");
    /** Shield sounds: form, looping hum, hit and drop. */
    static final SoundEvent SHIELD_FORM = event("ironman43.shield_form");
    static final SoundEvent SHIELD_LOOP = event("ironman43.shield_loop");

    /**
     * Keyed by entity id. An entry may still hold a loop that has already stopped; beamLoop
     * replaces it on the next start.
     */
    private static final java.util.Map<Integer, BeamLoop> LOOPS = new java.util.HashMap<>();
    private static final java.util.Map<Integer, ShieldLoop> SHIELD_LOOPS =
            new java.util.HashMap<>();

    /** Sound counters. */
    public static long shieldForms, shieldDrops, shieldLoops, charges, fires, impacts,
            loopsStarted, powerdowns;
    /** The most recent sound cue. */
    public static String lastSound = "none";

    /**
     * Stops each tracked instance before emptying the maps, so no hum keeps playing after its
     * entry is gone.
     */
    static void clear() {
        for (BeamLoop l : LOOPS.values()) l.end();
        LOOPS.clear();
        for (ShieldLoop l : SHIELD_LOOPS.values()) l.end();
        SHIELD_LOOPS.clear();
    }

    /** Shield-form + drop: one-shots bound to the player. */
    static void shieldForm(net.minecraft.world.entity.player.Player player) {
        shieldForms++;
        lastSound = "shield_form";
        // Pitch comes from the player's own random: 0.97 plus up to 0.06, giving 0.97 to 1.03.
        playOn(player, SHIELD_FORM, 0.9f, 0.97f + 0.06f * player.m_217043_().m_188501_());
    }

    static void shieldDrop(net.minecraft.world.entity.player.Player player) {
        shieldDrops++;
        lastSound = "shield_drop";
        playOn(player, SHIELD_DROP, 0.8f, 1.0f);
    }

    /** Shield impact: a short positional sound at the struck point.
     *  Lower pitch for kind 2. */
    static void shieldHit(net.minecraft.world.phys.Vec3 at, int deep) {
        shieldHits++;
        lastSound = "shield_hit";
        try {
            net.minecraft.util.RandomSource rand =
                    net.minecraft.util.RandomSource.m_216327_();
            // Kind 2 gives a pitch of 0.75 to 0.87; any other value gives 0.95 to 1.07.
            float pitch = (deep == 2 ? 0.75f : 0.95f)
                    + 0.12f * rand.m_188501_();
            net.minecraft.client.Minecraft.m_91087_().m_91106_()
                    .m_120367_(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                            SHIELD_HIT, net.minecraft.sounds.SoundSource.PLAYERS, 0.85f,
                            pitch, rand, at.f_82479_, at.f_82480_, at.f_82481_));
        } catch (Throwable ignored) {}
    }

    /**
     * Declared below the methods that use them, but still initialized at class load, before any of
     * those methods can run.
     */
    static final SoundEvent SHIELD_DROP = event("ironman43.shield_drop");
    static final SoundEvent SHIELD_HIT = event("ironman43.shield_hit");
    public static long shieldHits;

    /** Starts the shield hum for the player if the shield is on and no loop is
     *  playing. Won't stack. */
    static void shieldLoop(net.minecraft.world.entity.player.Player player,
                           RepulsorVis43 vis) {
        ShieldLoop cur = SHIELD_LOOPS.get(player.m_19879_());
        // A loop that is still fading out counts as live. If the shield comes back on during that
        // fade, no second loop starts; the existing one resumes its hum on its next tick.
        if (vis.shieldOn && (cur == null || cur.m_7801_())) {
            cur = new ShieldLoop(player, vis);
            SHIELD_LOOPS.put(player.m_19879_(), cur);
            try {
                net.minecraft.client.Minecraft.m_91087_().m_91106_().m_120367_(cur);
                shieldLoops++;
            } catch (Throwable ignored) {}
        }
    }

    /** The shield hum as a ticking loop that follows the player, ramps in, wobbles
     *  slightly and fades out once the shield is off. */
    static final class ShieldLoop extends AbstractTickableSoundInstance {
        final net.minecraft.world.entity.player.Player player;
        final RepulsorVis43 vis;
        int age;

        ShieldLoop(net.minecraft.world.entity.player.Player p, RepulsorVis43 v) {
            super(SHIELD_LOOP, net.minecraft.sounds.SoundSource.PLAYERS,
                    net.minecraft.util.RandomSource.m_216327_());
            this.player = p;
            this.vis = v;
            // Looping with no repeat delay. It starts nearly silent and 0.4 below eye height, and
            // its first tick ramps the volume up.
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.01f;
            this.f_119575_ = p.m_20185_();
            this.f_119576_ = p.m_20188_() - 0.4;
            this.f_119577_ = p.m_20189_();
        }

        void end() { m_119609_(); }

        @Override
        public void m_7788_() {
            // Stops at once if the player entity has been removed, whatever the shield state.
            if (player.m_213877_()) { m_119609_(); return; }
            age++;
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20188_() - 0.4;
            f_119577_ = player.m_20189_();
            // With the shield off, volume falls by 0.2 per tick. From the full 0.7 it reaches zero
            // on the fourth tick, and then the loop stops.
            if (!vis.shieldOn) {
                f_119573_ = Math.max(0f, f_119573_ - 0.2f);
                if (f_119573_ <= 0f) m_119609_();
                return;
            }
            // The fade reaches full over four ticks, e.g. age 1 gives 0.25. The sine wobble then
            // keeps volume between 0.644 and 0.7, and pitch swings by plus or minus 1.5 percent.
            float fade = Math.min(1f, age / 4f);
            f_119573_ = 0.7f * fade * (0.92f + 0.08f * net.minecraft.util.Mth.m_14031_(age * 0.37f));
            f_119574_ = 1.0f + 0.015f * net.minecraft.util.Mth.m_14031_(age * 0.21f);
        }
    }

    /** One-shot at the player so every onlooker hears their own repulsor work. */
    static void playOn(net.minecraft.world.entity.player.Player player, SoundEvent ev,
                       float volume, float pitch) {
        try {
            // The instance is bound to the player, so the cue follows them as they move. Its seed
            // comes from the player's random.
            net.minecraft.client.Minecraft.m_91087_().m_91106_()
                    .m_120367_(new EntityBoundSoundInstance(ev,
                            net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch,
                            player, player.m_217043_().m_188505_()));
        } catch (Throwable ignored) {}
    }

    static void charge(net.minecraft.world.entity.player.Player player) {
        charges++;
        lastSound = "charge";
        // Pitch ranges from 0.96 to 1.04, at a quieter 0.75 volume.
        playOn(player, CHARGE, 0.75f, 0.96f + 0.08f * player.m_217043_().m_188501_());
    }

    static void fire(net.minecraft.world.entity.player.Player player) {
        fires++;
        lastSound = "fire";
        // Full volume, with a wider pitch spread of 0.94 to 1.06.
        playOn(player, FIRE, 1.0f, 0.94f + 0.12f * player.m_217043_().m_188501_());
    }

    /** Impact pops stay point-positional. */
    static void impact(net.minecraft.world.phys.Vec3 at) {
        impacts++;
        lastSound = "impact";
        try {
            net.minecraft.util.RandomSource rand =
                    net.minecraft.util.RandomSource.m_216327_();
            // Placed at a fixed point rather than bound to an entity, with a pitch of 0.92 to
            // 1.08.
            net.minecraft.client.Minecraft.m_91087_().m_91106_()
                    .m_120367_(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                IMPACT, net.minecraft.sounds.SoundSource.PLAYERS, 0.9f,
                0.92f + 0.16f * rand.m_188501_(), rand, at.f_82479_, at.f_82480_, at.f_82481_));
        } catch (Throwable ignored) {}
    }

    /** The held beam hum as a one-instance-per-player loop: created once, it tracks
     *  the player itself and expires shortly after the beam stops. */
    static void beamLoop(net.minecraft.world.entity.player.Player player,
                         RepulsorVis43 vis) {
        BeamLoop cur = LOOPS.get(player.m_19879_());
        // Uses the same start rule as shieldLoop: beam on, and no loop for this id or only a
        // stopped one.
        if (vis.beamOn && (cur == null || cur.m_7801_())) {
            cur = new BeamLoop(player, vis);
            LOOPS.put(player.m_19879_(), cur);
            try {
                net.minecraft.client.Minecraft.m_91087_().m_91106_().m_120367_(cur);
                loopsStarted++;
                lastSound = "beam";
            } catch (Throwable ignored) {}
        }
    }

    /** The held beam hum as a ticking loop: louder and slightly higher with two
     *  beams; plays the powerdown once and fades out when the beam stops. */
    static final class BeamLoop extends AbstractTickableSoundInstance {
        final net.minecraft.world.entity.player.Player player;
        final RepulsorVis43 vis;
        /**
         * Stays at -1 while the beam runs. Once the beam stops, it counts the ticks since then,
         * starting from 0.
         */
        int fade = -1;
        int age;

        BeamLoop(net.minecraft.world.entity.player.Player p, RepulsorVis43 v) {
            super(BEAM, net.minecraft.sounds.SoundSource.PLAYERS,
                    net.minecraft.util.RandomSource.m_216327_());
            this.player = p;
            this.vis = v;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.01f;
            this.f_119574_ = 1.0f;
            this.f_119575_ = p.m_20185_();
            this.f_119576_ = p.m_20188_() - 0.3;
            this.f_119577_ = p.m_20189_();
        }

        void end() { m_119609_(); }

        @Override
        public void m_7788_() {
            if (player.m_213877_()) { m_119609_(); return; }
            age++;
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20188_() - 0.3;
            f_119577_ = player.m_20189_();
            // Two or more set bits in beamMask mean two beams. This gives a target volume of 1.0,
            // versus 0.85 for one beam.
            boolean two = Integer.bitCount(vis.beamMask) > 1;
            float target = (vis.beamOn ? 1.0f : 0.0f) * (two ? 1.0f : 0.85f);
            if (!vis.beamOn) {
                // first tick after the beam stops: play the powerdown once
                if (fade < 0) {
                    try {
                        net.minecraft.client.Minecraft.m_91087_().m_91106_()
                                .m_120372_(new EntityBoundSoundInstance(POWERDOWN,
                                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.0f,
                                        player, player.m_217043_().m_188505_()));
                        powerdowns++;
                    } catch (Throwable ignored) {}
                }
                // Volume drops 0.22 per tick. From 1.0 it falls to 0.78, 0.56, 0.34 and 0.12, then
                // clamps to 0 on the fifth stopped tick (fade 4), which stops the loop before the
                // fade limit of 6 is reached.
                fade = fade < 0 ? 0 : fade + 1;
                f_119573_ = Math.max(0f, f_119573_ - 0.22f);
                if (fade > 6 || f_119573_ <= 0f) m_119609_();
                return;
            }
            // The product of two sines lies in -1 to 1, so flutter stays between 0.8 and 1.0.
            float flutter = 0.9f
                    + 0.10f * net.minecraft.util.Mth.m_14031_(age * 1.7f)
                            * net.minecraft.util.Mth.m_14031_(age * 0.63f);
            // Ramps in over three ticks: age 1 gives 0.33 and age 3 gives full target.
            float engage = Math.min(1f, age / 3f);
            f_119573_ = target * engage * flutter;
            // Pitch wanders between 0.93 and 1.01, plus 0.03 when two beams are active.
            f_119574_ = 0.97f
                    + 0.04f * net.minecraft.util.Mth.m_14031_(age * 0.41f)
                    + (two ? 0.03f : 0.0f);
        }
    }
}
