package dev.brivilia.combo24;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Camera director for the finisher. Each shot is composed in character-local
 * space: offsets are expressed along the hero's facing and the up axis.
 *
 * Shots blend into one another over their blend windows. The resulting pose is
 * then swung, lifted and pulled in so the camera stays out of terrain and keeps
 * a line of sight to the framing point.
 */
public final class ComboCamera37 {
  /**
   * Start ticks must ascend. This array, SHOT_BLEND and SHOT_NAMES share one index, so all three
   * must stay the same length. For example, t = 50 falls in shot 6, throw1.
   */
  static final double[] SHOT_START = {0, 9, 14, 23, 30, 36, 43, 57, 66, 72, 84, 91, 101, 111};
  /**
   * Blend length in ticks after each start. Entry 0 is 0 because shot 0 has no predecessor.
   */
  static final double[] SHOT_BLEND = {0, 2.5, 3, 2.5, 3, 2.5, 3, 3, 3, 3, 3, 3, 3, 3.5};
  static final String[] SHOT_NAMES = {"open", "uppercut", "rise", "launch", "faceoff", "punch1",
    "throw1", "chase1", "punch2", "throw2", "dash", "grab", "dive", "impact"};
  /** Last shot used in the air variant; later ticks hold it. */
  private static final int LAST_AIR_SHOT = 9;

  // --- Obstacle rig tuning ---
  /** Rotations tried when the wanted framing hits terrain, closest to the plan first. */
  private static final double[] SWINGS = {0, 35, -35, 70, -70, 110, -110};
  /** Half-size of the camera box tested against terrain. */
  private static final double BOX = 0.20;
  private static final double ORIGIN_BOX = 0.05;
  /** Margin kept in front of a sight-line hit. */
  private static final double RAY_MARGIN = 0.06;
  /** Closest the camera is pulled toward the sight origin. */
  private static final double NEAR = 1.75;
  /** Seconds of camera motion probed ahead for rising terrain. */
  private static final double LOOKAHEAD = 0.15;
  private static final double LOOKAHEAD_MAX = 1.5;
  /** Upward 0.25 steps tried when lifting the sight origin. */
  private static final int SIGHT_LIFT_STEPS = 4;
  private static final int CRANE_STEPS = 8;

  private ComboCamera37() {}

  // --- Diagnostics ---
  public static String lastShot = "";
  /**
   * Starts at -1 so the first ideal() counts as a shot change.
   */
  public static int lastShotIndex = -1;
  public static int shotChanges;
  /** Frames where the rider had to move inside the wanted distance for sight. */
  public static int pullInFrames;
  /** Frames where the camera had to be pulled up to see over an obstacle. */
  public static int raisedFrames;
  /** Frames where the camera ended up inside terrain. */
  public static int insideBlockFrames;
  /** Where the last inside-terrain frame happened, and its camera position. */
  public static String lastBlockedShot = "";
  public static double[] lastBlockedPos = new double[0];
  /** Frames where guard() moved a camera that was still inside terrain. */
  public static int guardFrames;
  public static String lastGuardShot = "";
  public static String lastGuard = "";
  /** Frames where the camera was raised above its box lift to regain sight. */
  public static int craneFrames;
  public static double lastCrane;
  /** Times the camera rotated away from the wanted framing round an obstacle. */
  public static int swingChanges;
  /** Times it was let back to the exact wanted framing. */
  public static int swingResets;
  /** Frames where no rotation gave a clear line and the best one was kept. */
  public static int blockedSwingTicks;
  public static double lastSwing;
  public static double lastLift;
  /** Frames where an easing raise snapped straight to the needed lift. */
  public static int liftSnapFrames;
  public static double lastPullDistance;
  public static double lastDesiredDistance;
  /** Distances from the camera to each fighter. */
  public static double lastHeroDistance;
  public static double lastVictimDistance;
  /** Whether each fighter is inside the field of view, aiming-axis test. */
  public static boolean lastHeroInView;
  public static boolean lastVictimInView;
  /** Frames where both fighters were framed, and frames checked. */
  public static int bothInViewFrames;
  public static int framedFrames;

  public static Vec3 lastLook = Vec3.f_82478_;
  public static float lastFovDelta;
  public static float lastShake;

  // --- Obstacle rig state (wall-clock damped) ---
  private static double pull = -1, lift = -1, swing, swingTarget;
  /**
   * 0 means there is no previous frame, which gives dt 0.
   */
  private static long lastNanos;
  private static Vec3 startCam, startLook;
  private static double startT = -1;
  private static Vec3 lastGood, prevDesigned;
  static Vec3 lastOrigin = Vec3.f_82478_;

  /** Everything a camera calculation reads from the duel, in world space. */
  static final class Rig {
    ComboPath37 path;
    double scale = 1.0;
    double t;
    Vec3 hero = Vec3.f_82478_;
    Vec3 heroFeet = Vec3.f_82478_;
    Vec3 victim = Vec3.f_82478_;
    Vec3 victimStill58 = Vec3.f_82478_;
    Vec3 victimStill87 = Vec3.f_82478_;
    Vec3 impact = Vec3.f_82478_;
    Vec3 fwd = Vec3.f_82478_;
    Vec3 right = Vec3.f_82478_;
  }

  /** A desired camera pose, output of a shot. */
  static final class Shot {
    Vec3 cam = Vec3.f_82478_;
    Vec3 look = Vec3.f_82478_;
  }

  /** Terrain used for occlusion. */
  interface Terrain {
    /** True when a box of half-size {@code half} around the point touches solid terrain. */
    boolean blocked(Vec3 p, double half);

    /** Distance from a to where the line toward b meets clipping terrain, -1 when clear. */
    double hit(Vec3 a, Vec3 b);
  }

  /**
   * Diagnostic counters are not cleared here. pull and lift are set to -1 to mark them unset.
   */
  static void reset() {
    pull = -1;
    lift = -1;
    lastLift = 0;
    lastCrane = 0;
    lastGood = prevDesigned = null;
    swing = swingTarget = 0;
    lastNanos = 0;
    startCam = startLook = null;
    startT = -1;
    lastShotIndex = -1;
    lastShot = "";
  }

  static void begin(Vec3 cam, Vec3 look) {
    // reset() clears startCam, so it must run before the start pose is stored.
    reset();
    startCam = cam;
    startLook = look;
  }

  /** Scales shot distances with the path's height against a 1.95 reference,
   * clamped to 1..3. */
  static double sizeScale(ComboPath37 path) {
    if (path == null) return 1.0;
    // A height of 1.95 gives 1.0 and a height of 3.9 gives 1.65. Anything shorter than 1.95 stays
    // at 1.
    return Math.max(1.0, Math.min(3.0, 0.35 + 0.65 * path.height / 1.95));
  }

  // ----------------------------------------------------------------- framing

  /**
   * Point at the given azimuth and elevation around a framing point, measured
   * from the duel's backward axis.
   *
   * @param azimuthDeg   degrees off the duel axis (0 behind, 90 in profile)
   * @param elevationDeg degrees above the horizontal
   * @param distance     metres from the framing point
   */
  private static Vec3 orbit(Rig r, Vec3 p, double azimuthDeg, double elevationDeg, double distance) {
    // Only the x and z of fwd and right are used, and elevation is applied along world up. Azimuth
    // 0 puts the camera along -fwd; 90 puts it along right.
    double a = Math.toRadians(azimuthDeg), e = Math.toRadians(elevationDeg), ce = Math.cos(e);
    double hx = (-r.fwd.f_82479_ * Math.cos(a) + r.right.f_82479_ * Math.sin(a)) * ce;
    double hz = (-r.fwd.f_82481_ * Math.cos(a) + r.right.f_82481_ * Math.sin(a)) * ce;
    return new Vec3(p.f_82479_ + hx * distance, p.f_82480_ + Math.sin(e) * distance,
      p.f_82481_ + hz * distance);
  }

  /** Offset p along the duel's right, forward and up axes. */
  private static Vec3 offset(Rig r, Vec3 p, double right, double ahead, double up) {
    return new Vec3(p.f_82479_ + r.right.f_82479_ * right + r.fwd.f_82479_ * ahead,
      p.f_82480_ + up, p.f_82481_ + r.right.f_82481_ * right + r.fwd.f_82481_ * ahead);
  }

  private static Vec3 lerp(Vec3 a, Vec3 b, double w) {
    return new Vec3(a.f_82479_ + (b.f_82479_ - a.f_82479_) * w, a.f_82480_ + (b.f_82480_ - a.f_82480_) * w,
      a.f_82481_ + (b.f_82481_ - a.f_82481_) * w);
  }

  /** Victim position clamped to at most {@code max} from the hero. */
  private static Vec3 near(Vec3 hero, Vec3 victim, double max) {
    Vec3 d = victim.m_82546_(hero);
    double len = d.m_82553_();
    // A zero-length offset is returned unchanged (for a non-negative max), so there is no division
    // by zero.
    return len <= max ? victim : hero.m_82549_(d.m_82490_(max / len));
  }

  /** Look point moved toward the hero as the pair gets closer. */
  private static Vec3 pairLook(Vec3 victim, Vec3 hero, double maxWeight) {
    double dist = victim.m_82554_(hero);
    // The first argument to smooth is 1 at a distance of 3 and 0 at a distance of 23.
    double w = maxWeight * ComboPath37.smooth(1.0 - (dist - 3.0) / 20.0, 0.0, 1.0);
    return lerp(victim, hero, w);
  }

  /** Aim point along the weighted blend of the directions to a and b, at the
   * distance of a, instead of a plain midpoint. */
  private static Vec3 bisect(Vec3 cam, Vec3 a, Vec3 b, double weightA) {
    Vec3 da = a.m_82546_(cam);
    double la = da.m_82553_();
    Vec3 db = b.m_82546_(cam);
    double lb = db.m_82553_();
    if (la < 1.0e-4 || lb < 1.0e-4) return a;
    double x = da.f_82479_ / la * weightA + db.f_82479_ / lb * (1.0 - weightA);
    double y = da.f_82480_ / la * weightA + db.f_82480_ / lb * (1.0 - weightA);
    double z = da.f_82481_ / la * weightA + db.f_82481_ / lb * (1.0 - weightA);
    double l = Math.sqrt(x * x + y * y + z * z);
    // Opposite directions with equal weights cancel out; a is returned instead of a direction of
    // zero length.
    if (l < 1.0e-4) return a;
    // The aim point lies at the same distance as a from the camera.
    return new Vec3(cam.f_82479_ + x / l * la, cam.f_82480_ + y / l * la, cam.f_82481_ + z / l * la);
  }

  /** Camera pose and look target for one shot index, no terrain awareness. */
  static void shot(int index, Rig r, Shot out) {
    double t = r.t;
    Vec3 h = r.hero, v = r.victim;
    double s = r.scale;
    switch (index) {
      case 0: { // 0-9: open
        Vec3 p = lerp(h, v, 0.5).m_82520_(0, 0.10, 0);
        // Distance grows with separation. A gap of 4 at scale 1 gives max(5, 3.6 + 3.4) = 7.0.
        out.cam = orbit(r, p, 58, 11, Math.max(5.0 * s, h.m_82554_(v) * 0.90 + 3.4 * s));
        out.look = p;
        break;
      }
      case 1: { // 9-14: uppercut
        // The victim's height is capped at 2.5 × s above the hero, so the framing does not follow
        // a high launch.
        Vec3 vc = new Vec3(v.f_82479_, Math.min(v.f_82480_, h.f_82480_ + 2.5 * s), v.f_82481_);
        Vec3 p = lerp(h, vc, 0.5);
        out.cam = orbit(r, p, 95, -6, 5.0 * s);
        out.look = p;
        break;
      }
      case 2: { // 14-23: rise
        out.cam = offset(r, v, 5.5 * s, -2.0 * s, -2.0 * s);
        out.look = pairLook(v, h, 0.35);
        break;
      }
      case 3: { // 23-30: launch
        out.cam = offset(r, v, 6.0 * s, -2.5 * s, -2.5 * s);
        out.look = bisect(out.cam, v, h, 0.6);
        break;
      }
      case 4: { // 30-36: faceoff
        Vec3 p = lerp(h, v, 0.5);
        out.cam = orbit(r, p, 62, 9, Math.max(5.2 * s, h.m_82554_(v) * 0.90 + 3.4 * s));
        out.look = p;
        break;
      }
      case 5: { // 36-43: punch1
        Vec3 p = lerp(h, near(h, v, 3.5 * s), 0.5);
        out.cam = orbit(r, p, 96, 3, 5.0 * s);
        out.look = p;
        break;
      }
      case 6: { // 43-57: throw1
        out.cam = offset(r, v, 5.5 * s, 6.5 * s, 1.5 * s);
        out.look = bisect(out.cam, v, h, 0.6);
        break;
      }
      case 7: { // 57-66: chase1, camera anchored at a frozen victim position
        out.cam = offset(r, r.victimStill58, 5.5 * s, 6.5 * s, 1.5 * s);
        out.look = bisect(out.cam, v, h, 0.6);
        break;
      }
      case 8: { // 66-72: punch2
        Vec3 p = lerp(h, near(h, v, 3.5 * s), 0.5);
        out.cam = orbit(r, p, 118, 4, 5.2 * s);
        out.look = p;
        break;
      }
      case 9: { // 72-84: throw2
        out.cam = offset(r, v, 6.0 * s, 6.5 * s, 3.0 * s);
        out.look = bisect(out.cam, v, h, 0.6);
        break;
      }
      case 10: { // 84-91: dash, camera anchored at a frozen victim position
        out.cam = offset(r, r.victimStill87, 6.0 * s, 6.5 * s, 3.0 * s);
        out.look = bisect(out.cam, v, h, 0.55);
        break;
      }
      case 11: { // 91-101: grab, pushing in
        // Over ticks 95–101 the elevation goes from 14° to 8° and the distance from 5.2 to 4.4,
        // times s.
        double push = ComboPath37.smooth(t, 95, 101);
        Vec3 p = lerp(h, v, 0.5);
        out.cam = orbit(r, p, 62, 14 - 6 * push, (5.2 - 0.8 * push) * s);
        out.look = p;
        break;
      }
      case 12: { // 101-111: dive
        Vec3 p = lerp(h, v, 0.5);
        out.cam = offset(r, p, 6.2 * s, -2.2 * s, -0.4 * s);
        out.look = p;
        break;
      }
      default: { // 111+: impact, slow turn and close-in around the impact point
        // Over ticks 117–135 the offset turns by up to 12°, shrinks by 15%, and drops from 2.5 to
        // 2.0 in height, times s.
        double k = ComboPath37.smooth(t, 117, 135);
        double turn = Math.toRadians(12.0 * k);
        double scale = (1.0 - 0.15 * k) * s;
        double ox = (r.right.f_82479_ * 6.8 - r.fwd.f_82479_ * 3.4) * scale;
        double oz = (r.right.f_82481_ * 6.8 - r.fwd.f_82481_ * 3.4) * scale;
        double rx = ox * Math.cos(turn) - oz * Math.sin(turn);
        double rz = ox * Math.sin(turn) + oz * Math.cos(turn);
        out.cam = new Vec3(r.impact.f_82479_ + rx, r.impact.f_82480_ + (2.5 - 0.5 * k) * s,
          r.impact.f_82481_ + rz);
        Vec3 ground = r.impact.m_82520_(0, 0.6 * s, 0);
        // Before tick 117 the look pans from the pair's midpoint to the ground point. After that
        // it sits a quarter of the way toward the hero.
        if (t < 117) out.look = lerp(lerp(h, v, 0.5), ground, ComboPath37.smooth(t, 111, 116.5));
        else out.look = lerp(ground, h, 0.25);
        break;
      }
    }
  }

  // ---------------------------------------------------------------- blending

  /** Active shot index for this tick. */
  static int shotIndex(double t, boolean air) {
    // A t before 0 gives shot 0. In the air variant the index is capped at 9, so ticks after 72
    // hold throw2.
    int i = 0;
    while (i + 1 < SHOT_START.length && t >= SHOT_START[i + 1]) i++;
    return air ? Math.min(i, LAST_AIR_SHOT) : i;
  }

  /**
   * The desired pose: the active shot, eased from the previous one over its
   * blend window, and eased from the starting pose over the first four ticks.
   */
  static void ideal(Rig r, Shot out, Shot scratch) {
    boolean air = r.path.air;
    int i = shotIndex(r.t, air);
    shot(i, r, out);
    double blend = SHOT_BLEND[i];
    // Shot 0 and zero-length windows never blend. w runs from the previous shot's pose at
    // SHOT_START[i] to the current shot's pose at SHOT_START[i] + blend.
    if (i > 0 && blend > 0 && r.t < SHOT_START[i] + blend && !(air && i > LAST_AIR_SHOT)) {
      double w = ComboPath37.smooth(r.t, SHOT_START[i], SHOT_START[i] + blend);
      // scratch must be a different object from out, because out already holds the current shot.
      shot(i - 1, r, scratch);
      out.cam = lerp(scratch.cam, out.cam, w);
      out.look = lerp(scratch.look, out.look, w);
    }
    if (startCam != null) {
      // The four-tick ease is timed from the first ideal() call after begin(). The start pose is
      // dropped once the ease completes.
      if (startT < 0) startT = r.t;
      double w = ComboPath37.smooth(r.t, startT, startT + 4.0);
      if (w >= 1.0) {
        startCam = startLook = null;
      } else {
        out.cam = lerp(startCam, out.cam, w);
        out.look = lerp(startLook, out.look, w);
      }
    }
    if (i != lastShotIndex) {
      lastShotIndex = i;
      lastShot = SHOT_NAMES[i];
      shotChanges++;
    }
  }

  // ----------------------------------------------------- terrain-aware rig

  /** Reusable terrain view over the real level. */
  static final class LevelTerrain implements Terrain {
    net.minecraft.world.level.Level level;
    net.minecraft.world.entity.Entity viewer;

    LevelTerrain set(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity viewer) {
      this.level = level;
      this.viewer = viewer;
      return this;
    }

    @Override
    public boolean blocked(Vec3 p, double half) {
      return !level.m_45772_(new net.minecraft.world.phys.AABB(p.f_82479_ - half,
        p.f_82480_ - half, p.f_82481_ - half, p.f_82479_ + half, p.f_82480_ + half, p.f_82481_ + half));
    }

    @Override
    public double hit(Vec3 a, Vec3 b) {
      // Uses visual block shapes and ignores fluids. The result is the distance from a to the hit
      // location.
      net.minecraft.world.phys.BlockHitResult hit = level.m_45547_(new net.minecraft.world.level.ClipContext(
        a, b, net.minecraft.world.level.ClipContext.Block.VISUAL, net.minecraft.world.level.ClipContext.Fluid.NONE, viewer));
      return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS ? -1 : a.m_82554_(hit.m_82450_());
    }
  }

  /**
   * One shared instance, so the Level entry points are not reentrant. Each one sets it and clears
   * it in finally.
   */
  private static final LevelTerrain LEVEL = new LevelTerrain();

  private static boolean blockedPoint(Terrain w, Vec3 p) {
    return w.blocked(p, BOX);
  }

  /** Step up by 0.25 until the camera box is clear, at most maxSteps times. */
  private static Vec3 raise(Terrain w, Vec3 p, int maxSteps) {
    Vec3 c = p;
    // Returns the last tried position even if it is still blocked. The caller cannot tell that
    // from the result. For example, 16 steps reach at most 4.0 higher.
    for (int i = 0; i < maxSteps && blockedPoint(w, c); i++) c = c.m_82520_(0, 0.25, 0);
    return c;
  }

  /** Look target lifted up to SIGHT_LIFT_STEPS 0.25 steps while a small box
   * around it stays clear. */
  private static Vec3 sightOrigin(Terrain w, Vec3 safeLook) {
    // Stops at the first blocked step, so the origin never jumps through a ceiling. The most added
    // is 1.0.
    Vec3 o = safeLook;
    for (int i = 1; i <= SIGHT_LIFT_STEPS; i++) {
      Vec3 c = safeLook.m_82520_(0, i * 0.25, 0);
      if (w.blocked(c, ORIGIN_BOX)) break;
      o = c;
    }
    return o;
  }

  private static boolean sightClear(Terrain w, Vec3 from, Vec3 to) {
    // hit() returns -1 when clear, so any non-negative value means the line is blocked.
    if (w.hit(from, to) >= 0) return false;
    // Also require a clear line to a point slightly below the target.
    return w.hit(from, to.m_82520_(0, -0.2, 0)) < 0;
  }

  /**
   * Share of the line from the origin toward the lens that the camera may use
   * before its box or its sight meets terrain; 1 when nothing is in the way.
   */
  private static double pullShare(Terrain w, Vec3 origin, Vec3 sight, Vec3 lens, Vec3 d, double len) {
    boolean lensClear = !blockedPoint(w, lens);
    if (!lensClear) {
      // The lens is inside terrain: step back along the line toward the origin
      // for a spot with a clear box and clear sight.
      for (double s = 1 - 0.1 / len; s > 0; s -= 0.1 / len) {
        Vec3 c = origin.m_82549_(d.m_82490_(s));
        if (!blockedPoint(w, c) && sightClear(w, origin, c)) return s;
      }
      return 0;
    }
    double hit = w.hit(origin, sight);
    if (hit >= 0 && hit < NEAR && len > NEAR) {
      // A hit closer than NEAR: test the sight line again starting from NEAR.
      Vec3 s = sight.m_82546_(origin);
      Vec3 from = origin.m_82549_(s.m_82490_(NEAR / s.m_82553_()));
      // A NEAR point whose small box is blocked counts as clear, the same as no hit past NEAR.
      double far = w.blocked(from, ORIGIN_BOX) ? -1 : w.hit(from, sight);
      hit = far < 0 ? -1 : NEAR + far;
    }
    if (hit < 0) return 1;
    // Never pull closer than NEAR; back off in front of the hit until the box is clear.
    double floor = Math.min(1, NEAR / len);
    // Example: a hit at 4 on a line of length 7 gives (4 - 0.06 - 0.2) / 7 ≈ 0.534.
    double share = Math.max(floor, (hit - RAY_MARGIN - BOX) / len);
    while (share > floor && blockedPoint(w, origin.m_82549_(d.m_82490_(share)))) {
      share = Math.max(floor, share - 0.1 / len);
    }
    // If even the floor share leaves the lens inside terrain, 1 is returned and the lens stays
    // where it was. The guard step in solve handles that case.
    return blockedPoint(w, origin.m_82549_(d.m_82490_(share))) ? 1 : share;
  }

  /** Smallest lift on a 0.25 grid, up to CRANE_STEPS, at which the box is clear
   * and the origin is in sight; -1 when there is none. */
  private static double crane(Terrain w, Vec3 c, Vec3 origin) {
    // k = 0 is included, so a camera that is already clear and in sight returns 0. The most tried
    // is 8 × 0.25 = 2.0.
    for (int k = 0; k <= CRANE_STEPS; k++) {
      Vec3 p = k == 0 ? c : c.m_82520_(0, k * 0.25, 0);
      if (!blockedPoint(w, p) && sightClear(w, origin, p)) return k * 0.25;
    }
    return -1;
  }

  /**
   * The camera is inside terrain, so it is repositioned: first along the line
   * toward the origin, then straight up, then in an orbit around the origin,
   * and as a last resort where the camera last had a clear place. Returns null
   * only when none of that has room.
   */
  private static Vec3 guard(Terrain w, Vec3 cam, Vec3 origin) {
    // With a blocked origin, the line walk and the orbit search are both skipped, because every
    // sight test would start inside terrain.
    boolean originOpen = !w.blocked(origin, ORIGIN_BOX);
    Vec3 pulled = null;
    if (originOpen) {
      // Walk from the camera toward the origin for the first clear spot with sight.
      Vec3 d = origin.m_82546_(cam);
      double len = d.m_82553_();
      for (double s = .1; s < len; s += .1) {
        Vec3 c = cam.m_82549_(d.m_82490_(s / len));
        if (!blockedPoint(w, c) && sightClear(w, origin, c)) {
          pulled = c;
          break;
        }
      }
      // Accept it right away only if it stays at least a block from the origin.
      if (pulled != null && pulled.m_82554_(origin) >= 1.0) {
        lastGuard = "pull";
        return pulled;
      }
    }
    // Up to 24 steps of 0.25, so at most 6 blocks higher. No sight test is made here.
    for (int i = 1; i <= 24; i++) {
      Vec3 c = cam.m_82520_(0, i * 0.25, 0);
      if (!blockedPoint(w, c)) {
        lastGuard = "raise";
        return c;
      }
    }
    if (originOpen) {
      // The radius is clamped to 2..6. Twelve bearings, 30° apart and starting from the camera's
      // current bearing, are tried at three elevations. The clear candidate closest to the camera
      // wins.
      double dist = Math.max(2.0, Math.min(6.0, cam.m_82554_(origin)));
      double base = Math.atan2(cam.f_82481_ - origin.f_82481_, cam.f_82479_ - origin.f_82479_);
      Vec3 best = null;
      double bestDist = Double.POSITIVE_INFINITY;
      for (double elevation : new double[] {20.0, 45.0, 70.0}) {
        double e = Math.toRadians(elevation);
        for (int k = 0; k < 12; k++) {
          double a = base + Math.toRadians(k * 30.0);
          Vec3 c = origin.m_82520_(Math.cos(a) * Math.cos(e) * dist,
            Math.sin(e) * dist, Math.sin(a) * Math.cos(e) * dist);
          double m = c.m_82557_(cam);
          if (m < bestDist && !blockedPoint(w, c) && sightClear(w, origin, c)) {
            best = c;
            bestDist = m;
          }
        }
      }
      if (best != null) {
        lastGuard = "orbit";
        return best;
      }
    }
    if (lastGood != null && !blockedPoint(w, lastGood)) {
      lastGuard = "last";
      return lastGood;
    }
    if (pulled != null) {
      lastGuard = "near";
      return pulled;
    }
    // The origin is tested with the full camera box here, not ORIGIN_BOX.
    if (!blockedPoint(w, origin)) {
      lastGuard = "origin";
      return origin;
    }
    return null;
  }

  private static Vec3 rotateAround(Vec3 point, Vec3 pivot, double deg) {
    // Rotation is in the x–z plane only; the height is kept.
    if (Math.abs(deg) < 1.0e-4) return point;
    double a = Math.toRadians(deg);
    double dx = point.f_82479_ - pivot.f_82479_, dz = point.f_82481_ - pivot.f_82481_;
    return new Vec3(pivot.f_82479_ + dx * Math.cos(a) - dz * Math.sin(a), point.f_82480_,
      pivot.f_82481_ + dx * Math.sin(a) + dz * Math.cos(a));
  }

  /** Share of the origin-to-camera line that is clear for a camera swung by
   * swingDeg around the look target; 1 when a small lift gives a clear view. */
  private static double clearFraction(Terrain w, Vec3 cam, Vec3 look, Vec3 origin, double swingDeg) {
    // A rotated camera is first raised by up to 12 steps (3 blocks). Lifts of 0, 0.5, 1.0, 1.5 and
    // 2.0 above that are then tried. Any one that is clear and in sight scores a full 1.
    Vec3 c = raise(w, rotateAround(cam, look, swingDeg), 12);
    double len = origin.m_82554_(c);
    if (len < 1.0e-3) return 1;
    for (int k = 0; k <= 8; k += 2) {
      Vec3 p = k == 0 ? c : c.m_82520_(0, k * 0.25, 0);
      if (!blockedPoint(w, p) && w.hit(origin, p) < 0) return 1;
    }
    double hit = w.hit(origin, c);
    // Otherwise the score is the share of the line before the hit, less 0.25 of margin, and never
    // below 0.
    return hit < 0 ? 1 : Math.max(0, hit - 0.25) / len;
  }

  /**
   * Rotates the wanted framing round the look target while it is blocked, so a
   * tree or a wall between the camera and the plan becomes an angle to work
   * around instead of a reason to fly over it.
   */
  static void chooseSwing(Level level, Entity viewer, Rig r, Shot out, Shot scratch) {
    try {
      chooseSwing(LEVEL.set(level, viewer), r, out, scratch);
    } finally {
      LEVEL.set(null, null);
    }
  }

  static void chooseSwing(Terrain w, Rig r, Shot out, Shot scratch) {
    ideal(r, out, scratch);
    // Uses the same 16-step raise and sight origin as solve, so the swing is judged from the point
    // solve will use.
    Vec3 look = raise(w, out.look, 16);
    Vec3 origin = sightOrigin(w, look);
    double best = Double.NaN, bestFraction = -1, currentFraction = -1;
    double bestBlocked = swingTarget;
    // m runs 0, 1, 3, 5, so the straight framing is tried alone and then the pairs ±35, ±70 and
    // ±110. The loop stops after the first pair that yields a clear swing.
    for (int m = 0; m < SWINGS.length && Double.isNaN(best); m += m == 0 ? 1 : 2) {
      int pairs = m == 0 ? 1 : 2;
      // Compare the current framing first inside each pair, so a tie keeps it.
      boolean flip = pairs == 2 && SWINGS[m + 1] == swingTarget;
      for (int k = 0; k < pairs; k++) {
        double s = SWINGS[m + (flip ? 1 - k : k)];
        double f = clearFraction(w, out.cam, look, origin, s);
        if (s == swingTarget) currentFraction = f;
        if (f >= 0.92) {
          best = s;
          break;
        }
        if (f > bestFraction) {
          bestFraction = f;
          bestBlocked = s;
        }
      }
    }
    if (Double.isNaN(best)) {
      // Nothing is clear: keep the current swing unless another one beats it
      // by more than 0.05.
      best = currentFraction >= 0 && bestFraction <= currentFraction + 0.05
        ? swingTarget : bestBlocked;
      blockedSwingTicks++;
    }
    if (best != swingTarget) {
      swingTarget = best;
      swingChanges++;
      if (best == 0) swingResets++;
    }
  }

  /**
   * Wall-clock damped solve. The rotation relaxes to the value chooseSwing
   * picked, the raise rises quickly to the amount the line needs while falling
   * back slowly, and the pull eases toward the share of the line that is safe,
   * snapping in when that share shrinks.
   */
  static void solve(Level level, Entity viewer, Rig r, Shot out, Shot scratch) {
    long now = Util.m_137569_();
    // dt is in seconds, clamped to 0..0.1. The first frame after reset gets 0, which makes the
    // swing, lift and pull snap instead of easing.
    double dt = lastNanos == 0 ? 0 : Math.min(0.1, Math.max(0, (now - lastNanos) * 1.0e-9));
    lastNanos = now;
    try {
      solve(LEVEL.set(level, viewer), r, out, scratch, dt);
    } finally {
      LEVEL.set(null, null);
    }
  }

  static void solve(Terrain w, Rig r, Shot out, Shot scratch, double dt) {
    ideal(r, out, scratch);
    // Time constant 0.35 s. At dt 0.05 the swing covers about 13% of the remaining gap per frame.
    swing += (swingTarget - swing) * (dt <= 0 ? 1
      : 1 - Math.exp(-dt / 0.35));
    lastSwing = swing;
    Vec3 look = out.look;
    Vec3 safeLook = raise(w, look, 16);
    Vec3 origin = sightOrigin(w, safeLook);
    lastOrigin = origin;
    // This rotates around the same raised look point that chooseSwing used, so the swing it picked
    // is the one applied here.
    Vec3 cam = rotateAround(out.cam, safeLook, swing);
    // Lift needed just to get the camera box out of terrain.
    double boxNeed = raise(w, cam, 16).f_82480_ - cam.f_82480_;
    // Extra lift above that which brings the sight origin into view, if any.
    double crane = crane(w, cam.m_82520_(0, boxNeed, 0), origin);
    double need = boxNeed + Math.max(0, crane);
    // Probe where the designed pose is heading and lift early if terrain
    // rises there.
    if (prevDesigned != null && dt > 0) {
      Vec3 v = cam.m_82546_(prevDesigned);
      double step = v.m_82553_();
      if (step > 1.0e-3) {
        // The probe distance grows with the camera's speed, up to LOOKAHEAD_MAX.
        double lead = Math.min(LOOKAHEAD_MAX, step / dt * LOOKAHEAD);
        Vec3 p = cam.m_82549_(v.m_82490_(lead / step));
        double ahead = raise(w, p, 16).f_82480_ - p.f_82480_;
        Vec3 a = cam.m_82520_(0, ahead, 0);
        // Take the early lift only if that spot is clear and, when a crane
        // was found, still keeps the origin in sight.
        if (ahead > need && !blockedPoint(w, a) && (crane < 0 || sightClear(w, origin, a))) need = ahead;
      }
    }
    // This stores the rotated pose before any lift, so the next frame measures the motion of the
    // designed pose, not of the terrain response.
    prevDesigned = cam;
    lastCrane = Math.max(0, crane);
    if (crane > 0) craneFrames++;
    if (lift < 0 || dt <= 0) {
      lift = need;
    } else if (lift < need) {
      // Rise fast, never staying below what the box alone needs.
      lift = Math.max(boxNeed, lift + (need - lift) * (1 - Math.exp(-dt / 0.07)));
      // If the eased height is still inside terrain, jump to the full need.
      if (lift < (need - 1.0e-4) && blockedPoint(w, cam.m_82520_(0, lift, 0))) lift = need;
    } else {
      // Fall back slowly, but snap down when the eased height is inside
      // terrain or loses sight while a crane height exists; otherwise hold the
      // current lift if it still sees the origin.
      double eased = lift + (need - lift) * (1 - Math.exp(-dt / 0.25));
      if (eased > need + 1.0e-4) {
        Vec3 e = cam.m_82520_(0, eased, 0);
        if (blockedPoint(w, e)) {
          eased = need;
          liftSnapFrames++;
        } else if (!sightClear(w, origin, e)) {
          Vec3 held = cam.m_82520_(0, lift, 0);
          // When a crane height exists, need already includes a height with sight, so snapping
          // down to it is safe for the view. Without one, the current lift is held only if that
          // height is clear and sees the origin.
          if (crane >= 0) {
            eased = need;
            liftSnapFrames++;
          } else if (!blockedPoint(w, held) && sightClear(w, origin, held)) {
            eased = lift;
          }
        }
      }
      lift = eased;
    }
    lastLift = lift;
    Vec3 lifted = cam;
    if (lift > 1.0e-4) {
      lifted = cam.m_82520_(0, lift, 0);
      raisedFrames++;
    }
    Vec3 d = lifted.m_82546_(origin);
    double len = d.m_82553_();
    lastDesiredDistance = len;
    if (len > 1.0e-3) {
      // Judge sight from the full needed lift while the raise is still catching up.
      Vec3 sight = lift < need - 1.0e-4 ? cam.m_82520_(0, need, 0) : lifted;
      double share = pullShare(w, origin, sight, lifted, d, len);
      // The pull snaps in at once when the safe share shrinks and eases back out with a 0.25 s
      // time constant. A dt of 0 or an unset pull (-1) takes the share directly.
      if (pull < 0 || share < pull || dt <= 0) {
        pull = share;
      } else {
        pull += (share - pull) * (1 - Math.exp(-dt / 0.25));
      }
      if (pull < 0.9999) {
        pullInFrames++;
        cam = origin.m_82549_(d.m_82490_(pull));
      } else {
        cam = lifted;
      }
      lastPullDistance = len * pull;
    } else {
      // The camera sits on the origin: there is no line to pull along.
      cam = lifted;
      lastPullDistance = len;
    }
    // Still inside terrain: let guard() find another spot.
    if (blockedPoint(w, cam)) {
      Vec3 g = guard(w, cam, origin);
      if (g != null) {
        cam = g;
        guardFrames++;
        lastGuardShot = lastShot + "@" + Math.round(r.t * 10.0) / 10.0;
      }
    }
    if (blockedPoint(w, cam)) {
      insideBlockFrames++;
      lastBlockedShot = lastShot + "@" + Math.round(r.t * 10.0) / 10.0;
      lastBlockedPos = new double[] {cam.f_82479_, cam.f_82480_, cam.f_82481_};
    } else {
      // Only clear positions are stored, since guard() falls back to lastGood.
      lastGood = cam;
    }
    out.cam = cam;
    // The returned look is the unraised shot target; safeLook only drives the terrain tests.
    out.look = look;
    lastLook = look;
  }

  /** Records where the fighters sit in the frame, using the aiming axis.
   * Diagnostics only: nothing here feeds back into the camera. */
  static void recordFraming(Vec3 cam, Vec3 look, Vec3 hero, Vec3 victim, boolean victimVisible) {
    Vec3 dir = look.m_82546_(cam).m_82541_();
    lastHeroDistance = cam.m_82554_(hero);
    lastVictimDistance = cam.m_82554_(victim);
    // A dot product above 0.77 means within about 39.6° of the aiming axis.
    lastHeroInView = hero.m_82546_(cam).m_82541_().m_82526_(dir) > 0.77;
    // A victim that is not visible counts as in view.
    lastVictimInView = !victimVisible || victim.m_82546_(cam).m_82541_().m_82526_(dir) > 0.77;
    framedFrames++;
    if (lastHeroInView && lastVictimInView) bothInViewFrames++;
  }

  // ------------------------------------------------------------- presentation

  private static double kick(double t, double at, double length, double amount) {
    double u = (t - at) / length;
    // Decays quadratically from amount at tick at to zero at at + length, and is zero outside that
    // window.
    return u < 0 || u >= 1 ? 0.0 : amount * (1 - u) * (1 - u);
  }

  /** Screen shake: decaying kicks at fixed ticks, with more on the ground variant. */
  static double shake(double t, boolean air) {
    double s = kick(t, 12, 6, 1.0) + kick(t, 28, 6, 0.5) + kick(t, 40, 7, 1.3) + kick(t, 69, 7, 1.5);
    if (!air) {
      s += kick(t, 89, 4, 0.4) + kick(t, 117, 14, 3.0);
      if (t >= 106 && t < 117) s += 0.3 * ComboPath37.seg(t, 106, 117);
    }
    return s;
  }

  /** FOV offset: a narrowing before each hit tick and a kick after it, plus
   * smooth pulses over fixed tick ranges. */
  static double fov(double t, boolean air) {
    double d = 0;
    // The air variant uses only the first three hit ticks. Only the fourth beat, on the ground, is
    // the slam.
    int beats = air ? 3 : 4;
    for (int i = 0; i < beats; i++) {
      double b = Combo24Math.HIT_TICKS[i];
      boolean slam = i == 3;
      if (t < b) {
        double pre = ComboPath37.seg(t, b - 3, b);
        d -= (slam ? 2.0 : 3.0) * pre * pre;
      } else d += kick(t, b, slam ? 12 : 6, slam ? 14 : 8);
    }
    // Smooth pulses over ticks 23-29 and 57.5-66.
    d += 6.0 * Math.sin(Math.PI * ComboPath37.seg(t, 23, 29));
    d += 4.0 * Math.sin(Math.PI * ComboPath37.seg(t, 57.5, 66));
    if (!air) {
      d += 4.0 * Math.sin(Math.PI * ComboPath37.seg(t, 84, 90));
      d -= 4.0 * Math.sin(Math.PI * ComboPath37.seg(t, 95, 101.5));
      if (t < 117) d += 9.0 * Math.pow(ComboPath37.seg(t, 103, 116.5), 1.5);
    }
    return d;
  }

  static Minecraft mc() {
    return Minecraft.m_91087_();
  }
}
