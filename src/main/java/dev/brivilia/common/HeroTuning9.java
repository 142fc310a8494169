package dev.brivilia.common;

public final class HeroTuning9 {
  public static final int IDLE = 0, CHARGE = 1, LAUNCH = 2, LAND = 3, DIVE = 4,
      START = 17, HEARTBEAT = 18, CANCEL = 19, DIVE_HOLD = 20, DIVE_STOP = 21;

  public static final int HOLD_DELAY = 4, CHARGE_TICKS = 22, LEASE = 12,
      THRUST_TICKS = 14, LAND_TICKS = 50, LAND_LOCK = 42, LAND_HOLD = 40;
  public static final int LAND_SETTLE = 2;
  public static final double JUMP_Y = 0.776070327558015;
  private HeroTuning9() {
  }

  /** Height gained from an upward speed, applying gravity (0.08) and drag (0.98) each tick. */
  public static double apex(double up) {
    double y = 0;
    // Capped at 200 ticks; zero, negative or NaN speed gives 0. Example: 0.2 gives 0.2 + 0.1176 +
    // 0.0368, about 0.354.
    for (int i = 0; i < 200 && up > 0; i++, up = (up - 0.08) * 0.98)
      y += up;
    return y;
  }

  /** Thrust falling off quadratically from 2.15 to 1.0 over the thrust ticks; 0 outside them. */
  public static double thrust(int dt) {
    if (dt < 0 || dt >= THRUST_TICKS)
      return 0;
    // Divides by 13, not 14, so the last tick, 13, gives exactly 1.0.
    double t = dt / 13d;
    return 2.15 - 1.15 * t * t;
  }

  public static double diveSpeed(boolean combat) {
    return combat ? 3.0 : 1.8;
  }

  /** 4.5 + (speed - 0.75) * 1.8, kept between 4.5 and 7.5. */

  public static float crackRadius(double speed) {
    // Example: speed 1.75 gives 6.3; the 7.5 cap is reached at about 2.42.
    return (float) Math.max(4.5, Math.min(7.5, 4.5 + (speed - 0.75) * 1.8));
  }

  /** Accept only a real 2.2-block/tick descent, aimed far enough downward. */
  public static boolean dive(double mx, double my, double mz, double look, boolean held) {
    double sq = mx * mx + my * my + mz * mz;
    // 4.84 is 2.2 squared; staying below 100 keeps the speed under 10. A NaN or infinite argument
    // returns false.
    return held && Double.isFinite(mx + my + mz + look) && my <= -1.5 && look <= -0.68
        && sq >= 4.84 && sq < 100d;
  }
}
