package dev.brivilia.ironman43.titan;

/**
 * Cinematic camera for the Titan event: a fixed list of shots, each opening at its
 * {@link #START} time and framing the hero and the target from a key direction
 * taken at that start. A shot eases in from the previous one over {@link #BLEND}
 * seconds unless the camera would jump further than {@link #CUT_JUMP}, in which
 * case it cuts. Only the first shot is first person.
 */
public final class TitanShots43 {

  /** Crossfade length into a new shot, in seconds. */
  public static final double BLEND = 2.0;
  /** A camera jump at least this long (blocks) is a cut, not a crossfade. */
  public static final double CUT_JUMP = 2.5;

  // shot k opens at START[k]; shotAt() picks the last one already started
  public static final double[] START = {
      0, 30,
      TitanPose43.MISSILE_LAUNCH[5] + 2,
      TitanPose43.MISSILE_LAUNCH[5] + 16,
      TitanPose43.MISSILE_LAUNCH[5] + 24,
      TitanPose43.MISSILE_LAUNCH[5] + 40 + 6,
      100,
      113,
      122,
      134, 139, 149, 158, 171};
  /**
   * NAMES, START and FOV are parallel arrays indexed by shot, 14 entries each.
   */
  public static final String[] NAMES = {"lock-hud", "launchers-back", "missiles-wide",
      "target-up", "missile-dive", "missiles-boom",
      "kick-approach", "kick-side", "flip-side", "clamps-bite", "clamps-lean",
      "rams-front", "rams-side", "end-wide"};
  // base fov per shot
  public static final double[] FOV = {
      62, 60, 58, 50,
      70,
      55, 55, 55, 52, 50,
      60, 50, 55,
      55};
  /**
   * Indices into the shot arrays: 4 is missile-dive, 5 is missiles-boom.
   */
  public static final int CHASE = 4;
  public static final int BOOM = 5;
  public static final int CHASE_MISSILE = 5;
  public static final double CHASE_HOLD = 3.0;
  // fov zoom steps: start times and the length of each step
  public static final double ZOOM1 = 7, ZOOM2 = 15, ZOOM_T = 3;
  public static final double LOCK_AT = 22;

  /** fov zoom multiplier for time {@code t}. */
  public static double zoom(double t) {
    // Each step eases from 0 to 1 over ZOOM_T seconds, so the multiplier goes 1 → 2 → 4; e.g. t =
    // 8.5 gives 1.5, and any t ≥ 18 gives 4.
    return (1 + step(t, ZOOM1)) * (1 + step(t, ZOOM2));
  }

  static double step(double t, double at) {
    double k = Math.max(0, Math.min(1, (t - at) / ZOOM_T));
    return k * k * (3 - 2 * k);
  }

  /**
   * Outputs of at() and force(), overwritten in place on every call.
   */
  public final double[] eye = new double[3];
  public final double[] look = new double[3];
  public double fov;
  public int shot;
  public boolean firstPerson;
  private final TitanPose43 at = new TitanPose43();

  /**
   * Scans from the end, so START must be ascending; t = 105 gives shot 6, and a t before START[0]
   * still gives shot 0.
   */
  public static int shotAt(double t) {
    for (int k = START.length - 1; k >= 0; k--) if (t >= START[k]) return k;
    return 0;
  }

  /** The camera for time {@code t}: the current shot, eased in from the one before. */
  public void at(TitanPose43 pose, double t) {
    int k = shotAt(t);
    double[] cur = new double[3], look0 = new double[3];
    shotView(pose, k, t, cur, look0);
    // Blend fraction into shot k; it is below 1 only during the first BLEND seconds of the shot.
    double m = (t - START[k]) / BLEND;
    fov = FOV[k];
    // blend only across a small camera move; a bigger jump is a cut
    boolean cut = false;
    // Shot 0 has no shot before it and shot 1 never blends from shot 0, so both always open as
    // cuts.
    if (k > 1 && k != BOOM && m < 1) {
      // BOOM always cuts in
      double[] prev = new double[3], prevLook = new double[3];
      // The previous shot is evaluated at the current t, so the blend starts from where that
      // camera would be now.
      shotView(pose, k - 1, t, prev, prevLook);
      double dx = cur[0] - prev[0], dy = cur[1] - prev[1], dz = cur[2] - prev[2];
      // Compared squared to avoid a square root; a move of 2.5 blocks or more is a cut.
      cut = dx * dx + dy * dy + dz * dz >= CUT_JUMP * CUT_JUMP;
      if (!cut) {
        double w = m * m * (3 - 2 * m);   // smoothstep ease
        for (int i = 0; i < 3; i++) {
          cur[i] = prev[i] + (cur[i] - prev[i]) * w;
          look0[i] = prevLook[i] + (look0[i] - prevLook[i]) * w;
        }
        // FOV eases with the same weight; on a cut it stays FOV[k].
        fov = FOV[k - 1] + (FOV[k] - FOV[k - 1]) * w;
      }
    }
    System.arraycopy(cur, 0, eye, 0, 3);
    System.arraycopy(look0, 0, look, 0, 3);
    shot = k;
    firstPerson = k == 0;  // the lock HUD shot is first person
  }

  /** Snap to a given shot without blending. */
  public void force(TitanPose43 pose, int k, double t) {
    // As in at(), only shot 0 is first person.
    shotView(pose, k, t, eye, look);
    fov = FOV[k];
    shot = k;
    firstPerson = k == 0;
  }

  /** The raw (unblended) camera for shot {@code k} at time {@code t}. */
  void shotView(TitanPose43 pose, int k, double t, double[] eye, double[] look) {
    // Reuses one scratch pose and copies only h, r and d0 into it; the caller's pose is only read.
    TitanPose43 a = at;
    a.h = pose.h;
    a.r = pose.r;
    a.d0 = pose.d0;
    // the framing direction is taken from the pose at the shot's start
    a.at(START[k]);
    // The floor on n keeps the division finite when hero and target coincide horizontally; f then
    // shrinks toward zero.
    double ux = a.tx - a.x, uz = a.tz - a.z, n = Math.max(1e-3, Math.sqrt(ux * ux + uz * uz));
    double[] f = {ux / n, 0, uz / n}, s = {-f[2], 0, f[0]};   // horizontal side, perpendicular to f
    // positions are taken live at t
    a.at(t);
    double h = a.h;
    double[] P = {a.x, a.y, a.z}, T = {a.tx, a.ty, a.tz};
    double[] mid = {(P[0] + T[0]) / 2, (P[1] + T[1]) / 2, (P[2] + T[2]) / 2};
    // Any k above 12 falls through to end-wide.
    switch (k) {
      case 0 -> {   // lock-hud: first person from the hero's model
        set(eye, a.toC(a.modelToL(new double[]{0, -4.5, -3})));
        set(look, add(T, 0, h * 0.75, 0));
      }
      case 1 -> { // launchers-back
        set(eye, comb(P, f, -1.7, s,  0.6, 2.0));
        set(look, comb(P, f,  0, s, 0,  1.3));
      }
      case 2 -> { // missiles-wide
        set(eye, comb(T, f, -1.2, s,  3.0, 1.2));
        set(look, comb(P, f,  1.5, s, 0, 3.4));
      }
      case 3 -> { // target-up
        set(eye, comb(T, f, 2.2, s, 1.0, h * 0.55));
        set(look, comb(T, f, 0, s, 0, h * 0.95));
      }
      case 4 -> { // missile-dive
        set(eye, comb(T, f, 3.5, s, 1.0, 5));
        set(look, comb(T, f, 0, s, 0, h * 0.5));
      }
      case 5 -> { // missiles-boom
        set(eye, comb(T, f, 7, s, 3, 4.5));
        set(look, comb(T, f, 0, s, 0, 1.0));
      }
      case 6 -> { // kick-approach
        set(eye, comb(T, f, -2.0, s, -1.2, 1.0));
        set(look, comb(P, f, 0, s,  0, 1.0));
      }
      case 7 -> { // kick-side
        set(eye, comb(mid, f, 0.0, s,  5, 1.5));
        set(look, comb(mid, f, -0.6, s, 0, 1.25));
      }
      case 8 -> { // flip-side
        set(eye, comb(mid, f, 0.0, s,  7, 1.4));
        set(look, comb(P, f,  0, s,  0, 1.4));
      }
      case 9 -> { // clamps-bite
        set(eye, comb(P, f, 1.5, s,  0.9, 0.16));
        set(look, comb(P, f,  0, s, 0, 0.3));
      }
      case 10 -> { // clamps-lean
        set(eye, comb(P, f, 1.0, s, 2.9, 0.45));
        set(look, comb(P, f,  0.2, s, 0, 0.8));
      }
      case 11 -> { // rams-front
        set(eye, comb(P, f, 2.4, s, -2.8, 1.0));
        set(look, comb(P, f, 1.2, s, 0, 1.2));
      }
      case 12 -> { // rams-side
        set(eye, comb(mid, f, 0.0, s,  4.2, 1.0));
        set(look, comb(mid, f, 0, s,  0, 1.25));
      }
      default -> { // end-wide
        set(eye, comb(mid, f, -0.8, s,  7.5, 2.4));
        set(look, comb(mid, f, 0, s, 0, 1.0));
      }
    }
  }

  static double[] comb(double[] base, double[] f, double df, double[] s, double ds, double up) {
    return new double[]{base[0] + f[0] * df + s[0] * ds, base[1] + up, base[2] + f[2] * df + s[2] * ds};
  }

  static double[] add(double[] base, double dx, double dy, double dz) {
    return new double[]{base[0] + dx, base[1] + dy, base[2] + dz};
  }

  static void set(double[] out, double[] in) { System.arraycopy(in, 0, out, 0, 3); }
}
