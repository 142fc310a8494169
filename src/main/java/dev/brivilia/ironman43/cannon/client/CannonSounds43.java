/*
 * Plays the cannon's client sounds. tick compares each event timestamp on CannonVis43 (at,
 * handsAt, fireAt, downAt, endAt) with a matching already-played field on the same object, so each
 * one-shot plays once per new timestamp. While fire is 2, tick also keeps one looping Loop per
 * entity id in LOOPS. Loop follows the player each tick and fades out once fire leaves 2. hit,
 * boltFire, boltImpact and launch play positional one-shots, and the counters and lastSound record
 * what actually played.
 */
package dev.brivilia.ironman43.cannon.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class CannonSounds43 {

    static final SoundEvent FORM = event("ironman43c.form");
    static final SoundEvent DISSOLVE = event("ironman43c.dissolve");
    static final SoundEvent CHARGE = event("ironman43c.charge");
    static final SoundEvent SHOOT = event("ironman43c.shoot");
    static final SoundEvent CLAW_FORM = event("ironman43c.claw_form");
    static final SoundEvent CLAW_MELT = event("ironman43c.claw_melt");
    static final SoundEvent CLAW_CHARGE = event("ironman43c.claw_charge");
    static final SoundEvent CLAW_SHOT = event("ironman43c.claw_shot");
    static final SoundEvent BEAM = event("ironman43c.beam");
    static final SoundEvent END = event("ironman43c.beam_end");
    static final SoundEvent IMPACT = event("ironman43c.impact");

    public static long played;
    public static long loopsStarted;
    public static long impacts;
    public static long shots;
    public static long armSounds;
    public static String lastSound = "none";

    private CannonSounds43() {
    }

    /**
     * Builds a SoundEvent in the "brivilia" namespace through SoundEvent.m_262824_.
     */
    static SoundEvent event(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("brivilia", name));
    }

    /**
     * Keyed by p.m_19879_(); holds at most one loop per key.
     */
    private static final Map<Integer, Loop> LOOPS = new HashMap<>();

    static void clear() {
        // Each loop is ended before the map is emptied, so no loop keeps playing untracked.
        LOOPS.values().forEach(Loop::end);
        LOOPS.clear();
    }

    static void on(Player p, SoundEvent ev, float volume, float pitch, String name) {
        // Any throw while playing is swallowed. played and lastSound advance only when the play
        // call returns.
        try {
            Minecraft.m_91087_().m_91106_().m_120367_(new EntityBoundSoundInstance(
                ev, SoundSource.PLAYERS, volume, pitch, p, p.m_217043_().m_188505_()));
            played++;
            lastSound = name;
        } catch (Throwable ignored) {
        }
    }

    static void at(Vec3 pos, SoundEvent ev, float volume, float pitch, String name) {
        try {
            Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(
                ev, SoundSource.PLAYERS, volume, pitch, RandomSource.m_216327_(),
                pos.f_82479_, pos.f_82480_, pos.f_82481_));
            played++;
            lastSound = name;
        } catch (Throwable ignored) {
        }
    }

    static final double HIT_GAP = 8.0;
    private static double lastHit = -1e9;

    static void hit(Vec3 pos, double now) {
        // Throttle: an impact within HIT_GAP after the last one is dropped. Example: with lastHit
        // at 100, now 105 is skipped and now 108 plays. A now earlier than lastHit plays and
        // resets the gate, and the initial -1e9 lets the first call through.
        if (now - lastHit < HIT_GAP && now >= lastHit) {
            return;
        }
        lastHit = now;
        impacts++;
        at(pos, IMPACT, 0.55f, 1.15f + 0.1f * RandomSource.m_216327_().m_188501_(), "impact");
    }

    static void boltFire(Vec3 pos) {
        at(pos, CLAW_SHOT, 0.9f, 1.3f + 0.1f * RandomSource.m_216327_().m_188501_(), "bolt");
    }

    static void boltImpact(Vec3 pos) {
        impacts++;
        at(pos, IMPACT, 1.0f, 0.78f + 0.1f * RandomSource.m_216327_().m_188501_(), "bolt_impact");
    }

    static void launch(Vec3 pos) {
        impacts++;
        at(pos, IMPACT, 1.0f, 0.85f, "impact_launch");
    }

    static void tick(Player p, CannonVis43 vis, double now) {
        int mode = vis.mode(now);
        // Stamping formSound with at means each formation plays once, even though mode stays 1
        // over many ticks.
        if (mode == 1 && vis.formSound != vis.at) {
            vis.formSound = vis.at;
            on(p, vis.claw ? CLAW_FORM : FORM, 0.95f, 1f,
                vis.claw ? "claw_form" : "form");
        }
        if (mode == 3 && vis.meltSound != vis.at) {
            vis.meltSound = vis.at;
            on(p, vis.claw ? CLAW_MELT : DISSOLVE, 0.85f, vis.fast ? 1.25f : 1f,
                vis.claw ? "claw_melt" : "dissolve");
        }

        // -1e9 marks "no event". A stamp older than 10 is recorded but plays nothing. gained is
        // true when arms has bits that armsBefore lacked.
        if (vis.claw && vis.handsAt != -1e9 && vis.handsSound != vis.handsAt) {
            vis.handsSound = vis.handsAt;
            if (now - vis.handsAt < 10.0) {
                boolean gained = (vis.arms & ~vis.armsBefore) != 0;
                on(p, gained ? CLAW_FORM : CLAW_MELT, 0.8f, gained ? 1.05f : 1f,
                    gained ? "claw_form_arm" : "claw_melt_arm");
                armSounds++;
            }
        }

        // Only plays when the vis was in mode 2 at fireAt.
        if (!vis.claw && vis.fire == 1 && vis.handSound != vis.fireAt
            && vis.mode(vis.fireAt) == 2) {
            vis.handSound = vis.fireAt;
            on(p, FORM, 0.6f, 1.15f, "hands_form");
        }
        // The lowering sound must start within 4 of downAt.
        if (!vis.claw && vis.fire == 0 && vis.downAt != -1e9 && vis.lowerSound != vis.downAt
            && now - vis.downAt < 4.0) {
            vis.lowerSound = vis.downAt;
            on(p, DISSOLVE, 0.5f, 1.2f, "hands_melt");
        }

        if (vis.fire == 1 && vis.chargeSound != vis.fireAt
            && now >= vis.chargeStart()) {
            vis.chargeSound = vis.fireAt;
            on(p, vis.claw ? CLAW_CHARGE : CHARGE, 1f, 1f,
                vis.claw ? "claw_charge" : "charge");
        }

        // Needs an AbstractClientPlayer for CannonFx43.aim. It also plays an impact at the aim
        // point and counts it in impacts.
        if (vis.fire == 2 && vis.fireAt != -1e9 && vis.fireSound != vis.fireAt
            && now - vis.fireAt < 6.0 && p instanceof AbstractClientPlayer cp) {
            vis.fireSound = vis.fireAt;
            on(p, vis.claw ? CLAW_SHOT : SHOOT, 1f,
                0.95f + 0.1f * p.m_217043_().m_188501_(),
                vis.claw ? "claw_shot" : "shoot");
            shots++;
            impacts++;
            at(CannonFx43.aim(cp, 0f), IMPACT, 1f, 0.95f, "impact_strike");
        }

        if (vis.endAt != -1e9 && vis.endSound != vis.endAt) {
            vis.endSound = vis.endAt;
            on(p, END, 0.9f, 1f, "beam_end");
        }

        Loop l = LOOPS.get(p.m_19879_());
        // A new loop is stored before it is played, replacing any old one that reports m_7801_().
        // If play throws, the map still holds the new loop.
        if (vis.fire == 2 && (l == null || l.m_7801_())) {
            l = new Loop(p, vis);
            LOOPS.put(p.m_19879_(), l);
            try {
                Minecraft.m_91087_().m_91106_().m_120367_(l);
                loopsStarted++;
                lastSound = "beam";
            } catch (Throwable ignored) {
            }
        }
    }

    static final class Loop extends AbstractTickableSoundInstance {
        final Player player;
        final CannonVis43 vis;
        int fade = -1;
        int age;

        /**
         * Starts at volume 0.01; the three position fields set from the player here are refreshed
         * every tick.
         */
        Loop(Player p, CannonVis43 v) {
            super(BEAM, SoundSource.PLAYERS, RandomSource.m_216327_());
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

        void end() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            // Stops at once when player.m_213877_() is true.
            if (player.m_213877_()) {
                m_119609_();
                return;
            }
            age++;
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20188_() - 0.3;
            f_119577_ = player.m_20189_();
            if (vis.fire != 2) {
                // Once fire leaves 2, fade counts ticks from 0 and volume drops 0.2 per tick. The
                // loop stops when volume reaches 0 or on the 8th fading tick (fade 7), whichever
                // comes first. From volume 1 it reaches about 0 on the fifth tick.
                fade = fade < 0 ? 0 : fade + 1;
                f_119573_ = Math.max(0f, f_119573_ - 0.2f);
                if (fade > 6 || f_119573_ <= 0f) {
                    m_119609_();
                }
                return;
            }
            float flick = 0.9f + 0.1f * Mth.m_14031_(age * 1.7f) * Mth.m_14031_(age * 0.63f);
            // Volume ramps with min(1, age/2), giving 0.5 at age 1 and full from age 2, and is
            // scaled by flick. Pitch centres on 1.12 for claw and 0.97 otherwise.
            f_119573_ = Math.min(1.0f, age / 2.0f) * flick;
            f_119574_ = (vis.claw ? 1.12f : 0.97f) + 0.04f * Mth.m_14031_(age * 0.41f);
        }
    }
}
