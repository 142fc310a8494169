package dev.brivilia.ironman43.skill.client;

import dev.brivilia.ironman43.skill.RepulsorMath43;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The client-side, purely visual state of one player's Repulsor: how much each palm, the beam and the
 * shield should glow at a given time. The renderer asks this state each frame how much light to draw.
 */
public final class RepulsorVis43 {
  // State
  //   A pair of doubles per palm per effect, in tick time.

  static final Map<Integer, RepulsorVis43> ALL = new HashMap<>();

  /**
   * Far before any world tick, so it marks unset and reads as "long ago" in every ramp.
   */
  public static final double NONE = -1.0e9;

  /** A fixed clock for screenshot capture; NaN means the world's time is used. */
  public static double qaClock = Double.NaN;

  final int id;

  /** Whether both palms act together. */
  boolean two;

  /** When this hand's raise started; with {@link #until}, the weight is ramps joined at the hold. */
  final double[] from = {NONE, NONE};

  /** When this hand's hold ends and the lowering starts. */
  final double[] until = {NONE, NONE};

  final double[] chargeAt = {NONE, NONE};
  final double[] shotAt = {NONE, NONE};

  // Beam

  /** Whether the beam is held. */
  boolean beamOn;

  int beamMask;
  double beamStart = NONE;

  /** When each palm joined the held beam. */
  final double[] beamJoin = {NONE, NONE};

  double beamEnd = NONE;

  /** The last tick anything here was alive. */
  double lastActive = NONE;

  // Shield

  boolean shieldOn;
  double shieldStart = NONE;

  /** When the shield came down. */
  double shieldEnd = NONE;

  /** The shield's side, -1 when unset. */
  public int shieldSide = -1;

  Vec3 shieldF;

  double shieldFAt = NONE;

  /** Recorded shield impacts. */
  final List<double[]> shieldHits = new ArrayList<>();

  /** Ticks the ring takes to build. */
  public static final float RING_BUILD = 1.0f / 0.25f;

  /** Ticks the form panels take to rise after the ring is built. */
  public static final float SHIELD_FORM = 6.0f;

  /** Ticks the form panels take to collapse. */
  public static final float SHIELD_DROP = 1.0f / 0.25f;

  /** Ticks the ring takes to melt away. */
  public static final float RING_MELT = 1.0f / 0.25f;

  RepulsorVis43(int id) {
    this.id = id;
  }

  /** True while the shield is off but its visual still lingering. */
  private boolean shieldDown() {
    // An end earlier than the current start belongs to a previous raise, so the shield is not
    // down.
    return !shieldOn && shieldEnd != NONE && shieldEnd >= shieldStart;
  }

  private float panelUp(double t) {
    // 0 at shieldStart + 4 rising to 1 at shieldStart + 10, for example 104 to 110 when started at
    // tick 100.
    return RepulsorMath43.smooth((float) ((t - shieldStart - RING_BUILD) / SHIELD_FORM));
  }

  /** The form-panel rise in [0..1]. */
  public float shieldForm(double t) {
    if (shieldStart == NONE || t < shieldStart) return 0;
    if (shieldDown() && t > shieldEnd) {
      float atEnd = panelUp(shieldEnd);
      // The collapse scales from the height reached at release, so an early release never jumps
      // upward first.
      return atEnd * (1.0f - RepulsorMath43.smooth((float) ((t - shieldEnd) / SHIELD_DROP)));
    }
    return panelUp(t);
  }

  /**
   * When the ring starts to melt on release: later the further the form panels had risen by then, up to
   * a full melt span.
   */
  double meltAt() {
    // Panels at 0.4 on release delay the melt 4 * 0.6 = 2.4 ticks; any height from 2/3 up gives
    // the full 4.
    return shieldEnd + RING_MELT * Math.min(1.0f, panelUp(shieldEnd) * 1.5f);
  }

  /** The whole ring mesh's presence in [0..1]. */
  public float ringBuild(double t) {
    if (shieldStart == NONE || t < shieldStart) return 0;
    if (shieldDown() && t > shieldEnd) {
      // The ring holds the build level reached at release until meltAt, then fades over RING_MELT.
      float atEnd = Mth.m_14036_((float) ((shieldEnd - shieldStart) / RING_BUILD), 0, 1);
      double m = meltAt();
      return t <= m ? atEnd : atEnd * (1.0f - Mth.m_14036_((float) ((t - m) / RING_MELT), 0, 1));
    }
    return Mth.m_14036_((float) ((t - shieldStart) / RING_BUILD), 0, 1);
  }

  /** The ring's light in [0..1], coming on as the build completes. */
  public float ringLight(double t) {
    if (shieldStart == NONE || t < shieldStart) return 0;
    // The light starts one tick before the build completes and ramps over 2 ticks; a start at 100
    // ramps from 103 to 105.
    float on = RepulsorMath43.smooth((float) ((t - shieldStart - RING_BUILD + 1) / 2.0));
    if (shieldDown() && t > shieldEnd) {
      float atEnd = RepulsorMath43.smooth((float) ((shieldEnd - shieldStart - RING_BUILD + 1) / 2.0));
      double m = meltAt();
      return t <= m ? atEnd : atEnd * (1.0f - RepulsorMath43.smooth((float) ((t - m) / 1.5)));
    }
    return on;
  }

  /**
   * The radial projection's power in [0..1]: the ring's light, eased in after the build and dimmed
   * partly as the form panels rise.
   */
  public float projection(double t) {
    float light = ringLight(t);
    if (light <= 0) return 0;
    // Eases in over 1.5 ticks after the build. Full form dims it to 40 percent; no form leaves it
    // at 100 percent.
    float start = RepulsorMath43.smooth((float) ((t - shieldStart - RING_BUILD) / 1.5));
    return light * start * (0.40f + 0.60f * (1.0f - shieldForm(t)));
  }

  /** The shield arm's presence in [0..1]. */
  public float shieldArm(double t) {
    if (shieldStart == NONE || t < shieldStart) return 0;
    float in = RepulsorMath43.smooth((float) ((t - shieldStart) / 2.4f));
    if (!shieldDown()) return in;
    // The arm fades out once the ring has melted.
    double down = meltAt() + RING_MELT;
    return t <= down ? in : in * (1.0f - RepulsorMath43.smooth((float) ((t - down) / 6.0)));
  }

  /** True while the shield is up or came down less than 15 ticks ago. */
  public boolean shieldActive(double t) {
    // Release keeps the shield reported active for a 15-tick grace.
    return shieldOn || (shieldEnd != NONE && t - shieldEnd < 15.0);
  }

  // Access

  public static RepulsorVis43 get(int id) {
    return ALL.get(id);
  }

  static RepulsorVis43 of(int id) {
    return ALL.computeIfAbsent(id, RepulsorVis43::new);
  }

  static void clear() {
    ALL.clear();
  }

  /** Tick time and its partial tick, the timebase every render query on this state uses. */
  public static double time(float partial) {
    // A set qaClock freezes every query at one time.
    if (!Double.isNaN(qaClock)) return qaClock;
    Minecraft mc = Minecraft.m_91087_();
    // Without a level, time is 0.
    return mc.f_91073_ == null ? 0 : (double) mc.f_91073_.m_46467_() + partial;
  }

  static double now() {
    Minecraft mc = Minecraft.m_91087_();
    return mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
  }

  // The raise/lower
  //   One weight per hand: eased in toward full, eased out toward zero.

  public float weight(int hand, double t) {
    double f = from[hand];
    if (f == NONE || t < f) return 0;
    // Rises over 2.4 ticks, lowers over 6 once the hold ends.
    float in = RepulsorMath43.smooth((float) ((t - f) / 2.4f));
    double u = until[hand];
    float out = t <= u ? 1 : 1 - RepulsorMath43.smooth((float) ((t - u) / 6.0));
    return Math.min(in, out);
  }

  /** True while any of this player's palms, the beam or the shield is up. */
  public boolean active(double t) {
    return weight(0, t) > 0 || weight(1, t) > 0 || beamOn || shieldActive(t);
  }

  void raise(int hand, double t0, double hold) {
    float w = weight(hand, t0);
    if (w <= 0.001f) {
      // Nothing up: start from zero.
      from[hand] = t0;
    } else if (t0 > until[hand]) {
      // Mid-fade: restart the rise from the current weight rather than jumping to full.
      from[hand] = t0 - inverseSmooth(w) * 2.4f;
    }
    // Holds only extend; a shorter hold never cuts an existing one. While still holding, only the
    // hold moves and the rise start stays.
    until[hand] = Math.max(until[hand], hold);
    lastActive = Math.max(lastActive, hold);
  }

  /** Raises this hand and, when both palms act together, the other one too. */
  void activity(int hand, double t0, double hold) {
    raise(hand, t0, hold);
    if (two) raise(RepulsorMath43.other(hand), t0, hold);
  }

  // The palms

  public float charge(int hand, double t) {
    double c = chargeAt[hand];
    if (c == NONE || t < c) return 0;
    // A shot at or after the charge start consumes that charge from the shot on.
    if (shotAt[hand] >= c && t >= shotAt[hand]) return 0; // the shot spent it
    float k = RepulsorMath43.smooth((float) ((t - c) / 3.0));
    double age = t - c;
    // A charge held past 12 ticks dims to nothing over the next 6.
    return age > 12.0 ? k * Math.max(0, 1 - (float) (age - 12.0) / 6.0f) : k;
  }

  public float flash(int hand, double t) {
    double s = shotAt[hand];
    if (s == NONE || t < s) return 0;
    float a = (float) (t - s);
    if (a >= 2.5f) return 0;
    // 1 at the shot, easing to 0 at 2.5 ticks.
    return 1 - RepulsorMath43.smooth(a / 2.5f);
  }

  /** How hard this palm is kicked back by its own bolt. */
  public float recoil(int hand, double t) {
    double s = shotAt[hand];
    return s == NONE ? 0 : RepulsorMath43.recoil((float) (t - s));
  }

  /** The beam burning at this palm. One fade whether it dropped or was let go. */
  public float beam(int hand, double t) {
    // A palm that joined late ramps from its join time, not the beam's start.
    double start = Math.max(beamStart, beamJoin[hand]);
    // Bit 0 is hand 0, bit 1 is hand 1.
    if ((beamMask & (1 << hand)) == 0 || beamStart == NONE || t < start) return 0;
    float in = RepulsorMath43.smooth((float) ((t - start) / 2.0));
    // An end before the start belongs to an earlier beam, so this one is still ramping in or held.
    if (beamOn || beamEnd == NONE || beamEnd < beamStart) return in;
    if (t <= beamEnd) return in;
    return in * (1.0f - RepulsorMath43.smooth((float) ((t - beamEnd) / 3.0)));
  }

  /** The palm light: the strongest of charge, flash and a flickering beam burn. */
  public float palm(int hand, double t) {
    float b = beam(hand, t);
    // The burn flickers between 0.70 and 1.00 of the beam level.
    float flicker = b > 0 ? b * (0.85f + 0.15f * Mth.m_14031_((float) t * 2.9f) * Mth.m_14031_((float) t * 1.3f + hand)) : 0;
    // Charge alone reaches at most 0.55, so a flash or beam outshines it.
    return Math.max(Math.max(0.55f * charge(hand, t), flash(hand, t)), flicker);
  }

  // Helpers

  /**
   * Inverts {@link RepulsorMath43#smooth}: the elapsed fraction whose eased value is {@code y}. Closed form,
   * a cubic's root by trig.
   */
  static float inverseSmooth(float y) {
    float v = Mth.m_14036_(y, 0, 1);
    // Clamping keeps the asin argument in [-1, 1]; 0, 0.5 and 1 map to 0, 0.5 and 1.
    return (float) (0.5 - Math.sin(Math.asin(1.0 - 2.0 * v) / 3.0));
  }
}
