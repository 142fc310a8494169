/*
 * Plays the weapon sounds on the client through Minecraft's sound manager. One-shot effects go
 * through on(), which binds a sound to a player, or at(), which fixes it at a position. Both
 * swallow any error and update played and lastSound only when the play call returns. The barrage
 * keeps one tickable Loop per shooter in LOOPS, keyed by the player's m_19879_() value. loop()
 * starts it while WeaponsVis43.barrage is 2, the Loop fades and stops itself once that changes,
 * and clear() stops and forgets every loop.
 */
package dev.brivilia.ironman43.weapons.client;

import dev.brivilia.ironman43.weapons.IronManWeapons43;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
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

public final class WeaponsSounds43 {

  private WeaponsSounds43() {}

  // sound ids
  static final SoundEvent BLADE_FORM = event("ironman43w.blade_form");
  static final SoundEvent BLADE_SHING = event("ironman43w.blade_shing");
  static final SoundEvent BLADE_RETRACT = event("ironman43w.blade_retract");
  static final SoundEvent SLASH1 = event("ironman43w.slash1");
  static final SoundEvent SLASH2 = event("ironman43w.slash2");
  static final SoundEvent SLASH3 = event("ironman43w.slash3");
  static final SoundEvent SLASH_HIT = event("ironman43w.slash_hit");
  static final SoundEvent ARRAY_DEPLOY = event("ironman43w.array_deploy");
  static final SoundEvent ARRAY_RETRACT = event("ironman43w.array_retract");
  static final SoundEvent CHARGE = event("ironman43w.barrage_charge");
  static final SoundEvent LOOP = event("ironman43w.barrage_loop");
  static final SoundEvent IMPACT = event("ironman43w.barrage_impact");
  static final SoundEvent END = event("ironman43w.barrage_end");
  static final SoundEvent RAM_LOCK = event("ironman43w.ram_lock");
  static final SoundEvent RAM_SWING = event("ironman43w.ram_swing");
  static final SoundEvent RAM_HIT = event("ironman43w.ram_hit");
  static final SoundEvent RAM_HEAVY = event("ironman43w.ram_heavy");
  static final SoundEvent RAM_BOOST = event("ironman43w.ram_boost");
  static final SoundEvent MALLET_HIT = event("ironman43w.mallet_hit");

  /**
   * Every id lives in the brivilia namespace, so the names above are paths under it.
   */
  static SoundEvent event(String name) {
    return SoundEvent.m_262824_(new ResourceLocation("brivilia", name));
  }

  static void clear() {
    // Each loop is told to end before the map is emptied; otherwise sounds already playing would
    // keep running with nothing left to stop them.
    for (Loop l : LOOPS.values()) l.end();
    LOOPS.clear();
  }

  public static long played;
  public static String lastSound = "none";

  // sound that follows the player
  static void on(Player p, SoundEvent ev, float vol, float pitch, String name) {
    try {
      // The sound's seed comes from the player's own random source, whereas at() draws from a new
      // RandomSource on every call.
      Minecraft.m_91087_().m_91106_().m_120367_(
          new EntityBoundSoundInstance(ev, SoundSource.PLAYERS, vol, pitch, p, p.m_217043_().m_188505_()));
      played++;
      lastSound = name;
    } catch (Throwable ignored) {}
  }

  // sound fixed at a world position
  static void at(Vec3 pos, SoundEvent ev, float vol, float pitch, String name) {
    try {
      RandomSource r = RandomSource.m_216327_();
      Minecraft.m_91087_().m_91106_().m_120367_(
          new SimpleSoundInstance(ev, SoundSource.PLAYERS, vol, pitch, r,
              pos.f_82479_, pos.f_82480_, pos.f_82481_));
      played++;
      lastSound = name;
    } catch (Throwable ignored) {}
  }

  /**
   * Form and shing add a random share of 0.06 and 0.08 to their base pitch; retract keeps pitch 1.
   */
  static void bladeForm(Player p) { on(p, BLADE_FORM, 0.85f, 0.97f + 0.06f * p.m_217043_().m_188501_(), "blade_form"); }
  static void shing(Player p)     { on(p, BLADE_SHING, 0.9f,  0.96f + 0.08f * p.m_217043_().m_188501_(), "blade_shing"); }
  static void bladeRetract(Player p) { on(p, BLADE_RETRACT, 0.8f, 1.0f, "blade_retract"); }

  public static long ramLocks, ramSwings, ramImpacts, ramBoosts;
  public static long malletImpacts;

  /** Ram gauntlet locking in place. */
  static void ramLock(Player p) {
    on(p, RAM_LOCK, 0.9f, 0.92f + 0.06f * p.m_217043_().m_188501_(), "ram_lock");
    ramLocks++;
  }

  /** Anchor planting: a low-pitched lock plus a quiet spool. */
  static void anchorPlant(Player p) {
    // Uses the same lock sound as ramLock at a much lower base pitch, 0.62 instead of 0.92, with
    // the boost sound quietly beneath it.
    on(p, RAM_LOCK, 1.0f, 0.62f + 0.05f * p.m_217043_().m_188501_(), "anchor_lock");
    on(p, RAM_BOOST, 0.35f, 0.7f, "anchor_spool");
    anchorPlants++;
  }

  /** Anchor stab: the mallet impact layered over a lower ram hit. */
  static void anchorStab(Player p) {
    on(p, MALLET_HIT, 0.85f, 0.62f + 0.06f * p.m_217043_().m_188501_(), "anchor_stab");
    on(p, RAM_HIT, 0.6f, 0.55f + 0.05f * p.m_217043_().m_188501_(), "anchor_stab2");
    anchorStabs++;
  }

  /**
   * These counters start at zero and are shared by all callers; declaring them after the methods
   * that raise them changes nothing.
   */
  public static long anchorPlants, anchorStabs;

  /** Ram impact at a position; the heavy kinds add the heavy hit. */
  static void ramHit(Vec3 at, int kind) {
    ramImpacts++;
    RandomSource r = RandomSource.m_216327_();
    // Big kinds lower the base pitch from 0.92 to 0.82. Kinds 11 and 30 also layer the heavy hit,
    // with 30 at a lower base pitch (0.82) than 11 (0.95).
    boolean big = IronManWeapons43.ramBig(kind);
    at(at, RAM_HIT, 1f, (big ? 0.82f : 0.92f) + 0.12f * r.m_188501_(), "ram_hit");
    if (kind == 11 || kind == 30) {
      at(at, RAM_HEAVY, 1f, (kind == 30 ? 0.82f : 0.95f) + 0.08f * r.m_188501_(), "ram_heavy");
    }
  }

  /** Mallet impact over a ram hit; kind 13 adds the heavy hit. */
  static void malletHit(Vec3 at, int kind) {
    malletImpacts++;
    RandomSource r = RandomSource.m_216327_();
    // Every mallet impact stacks the ram hit, quieter and lower, under the mallet hit; kind 13
    // adds a third layer.
    at(at, MALLET_HIT, 1f, 0.85f + 0.10f * r.m_188501_(), "mallet_hit");
    at(at, RAM_HIT, 0.8f, 0.70f + 0.08f * r.m_188501_(), "ram_hit");
    if (kind == 13) {
      at(at, RAM_HEAVY, 1f, 0.80f + 0.08f * r.m_188501_(), "ram_heavy");
    }
  }

  /** Swing sound for a mallet, ram or blade attack kind. */
  static void slash(Player p, int kind) {
    // Kinds are tested in the order mallet, ram, blade, so a kind accepted by malletKind never
    // reaches the ram branch; each branch returns after playing.
    if (IronManWeapons43.malletKind(kind)) {
      // Kind 13 plays the boost sound in front of the swing.
      if (kind == 13) {
        on(p, RAM_BOOST, 0.85f, 1.1f, "ram_boost");
      }
      on(p, RAM_SWING, 1f, 0.62f + 0.08f * p.m_217043_().m_188501_(), "mallet_swing" + kind);
      ramSwings++;
      return;
    }
    if (IronManWeapons43.ramKind(kind)) {
      boolean heavy = kind == 11 || kind == 30;
      boolean dbl = IronManWeapons43.ramBig(kind);
      // Heavy kinds (11, 30) get volume 1 and a fixed pitch of 0.92. Other big kinds get 0.85 at a
      // fixed 1.04, and the rest get 0.72 with pitch 1.12 plus a random share of 0.08.
      on(p, RAM_BOOST, heavy ? 1f : (dbl ? 0.85f : 0.72f),
          heavy ? 0.92f : (dbl ? 1.04f : 1.12f + 0.08f * p.m_217043_().m_188501_()),
          "ram_boost");
      ramBoosts++;
      boolean big = dbl || heavy;
      on(p, RAM_SWING, big ? 1f : 0.85f, (big ? 0.72f : 0.86f) + 0.10f * p.m_217043_().m_188501_(),
          "ram_swing" + kind);
      ramSwings++;
      return;
    }
    // Blade kinds choose among three slash sounds; unlisted kinds, including 0, fall to SLASH1.
    SoundEvent ev = switch (kind) {
      case 1, 4, 14 -> SLASH2;
      case 2, 3, 5, 16 -> SLASH3;
      default -> SLASH1;
    };
    boolean big = kind == 3 || kind == 16;
    // The conditional binds first, so big kinds 3 and 16 play at a fixed 0.82 and only the others
    // get the random spread above 0.94.
    float pitch = big ? 0.82f : 0.94f + 0.12f * p.m_217043_().m_188501_();
    on(p, ev, big ? 1f : 0.85f, pitch, "slash" + kind);
  }

  /** Slash impact at the struck position. */
  static void hit(Vec3 at) {
    at(at, SLASH_HIT, 0.9f, 0.92f + 0.16f * RandomSource.m_216327_().m_188501_(), "slash_hit");
  }
  static void arrayDeploy(Player p)  { on(p, ARRAY_DEPLOY, 0.9f, 1.0f, "array_deploy"); }
  static void arrayRetract(Player p) { on(p, ARRAY_RETRACT, 0.85f, 1.0f, "array_retract"); }
  static void charge(Player p)       { on(p, CHARGE, 0.9f, 1.0f, "barrage_charge"); }

  /** Barrage impact at the aim point. */
  static void impact(Vec3 at) {
    at(at, IMPACT, 1f, 0.95f + 0.10f * RandomSource.m_216327_().m_188501_(), "barrage_impact");
  }

  static void end(Player p) { on(p, END, 0.8f, 1.0f, "barrage_end"); }

  // ---- the barrage loop: one per shooter ----

  /** Starts a loop for a shooter whose barrage is active, unless one is still playing. */
  static void loop(Player p, WeaponsVis43 v) {
    Loop l = LOOPS.get(p.m_19879_());
    // A new loop replaces the stored one only when none exists or the stored one reports
    // m_7801_(), so repeated calls during a barrage do not stack loops.
    if (v.barrage == 2 && (l == null || l.m_7801_())) {
      l = new Loop(p, v);
      LOOPS.put(p.m_19879_(), l);
      try {
        Minecraft.m_91087_().m_91106_().m_120367_(l);
        loopsStarted++;
        lastSound = "barrage_loop";
      } catch (Throwable ignored) {}
    }
  }

  public static long loopsStarted;
  private static final Map<Integer, Loop> LOOPS = new HashMap<>();


  static final class Loop extends AbstractTickableSoundInstance {
    final Player player; final WeaponsVis43 vis;
    /**
     * fade stays -1 while the barrage runs and starts counting on the first tick after it ends;
     * age counts ticks since the loop began.
     */
    int fade = -1, age;
    Loop(Player p, WeaponsVis43 v) {
      super(LOOP, SoundSource.PLAYERS, RandomSource.m_216327_());
      player = p; vis = v;
      // Starts almost silent at 0.01 and at the shooter's position, 0.3 below the m_20188_()
      // height; each tick then moves it with the shooter.
      f_119578_ = true; f_119579_ = 0; f_119573_ = 0.01f; f_119574_ = 1f;
      f_119575_ = p.m_20185_(); f_119576_ = p.m_20188_() - 0.3; f_119577_ = p.m_20189_();
    }

    void end() { m_119609_(); }
    @Override public void m_7788_() {
      // Stops at once, without fading, when player.m_213877_() is true.
      if (player.m_213877_()) { m_119609_(); return; }
      age++;
      // follow the shooter's chest
      f_119575_ = player.m_20185_(); f_119576_ = player.m_20188_() - 0.3; f_119577_ = player.m_20189_();
      if (vis.barrage == 2) {
        // ramp up with a slight flicker while the barrage runs
        float flick = 0.9f + 0.1f * Mth.m_14031_(age * 1.7f) * Mth.m_14031_(age * 0.63f);
        // The ramp reaches full strength after 3 ticks: age 1 gives one third of the flicker
        // value, and age 3 or later gives all of it.
        f_119573_ = Math.min(1f, age / 3f) * flick;
        f_119574_ = 0.98f + 0.03f * Mth.m_14031_(age * 0.41f);
      } else {
        // barrage over: fade out quickly
        if (fade < 0) fade = 0; else fade++;
        // Drops 0.2 per tick, so from full volume it reaches zero in about five ticks. fade > 6
        // ends the loop by the eighth tick even if float rounding leaves a small positive
        // remainder.
        f_119573_ = Math.max(0f, f_119573_ - 0.2f);
        if (fade > 6 || f_119573_ <= 0f) { m_119609_(); }
      }
    }
  }

}
