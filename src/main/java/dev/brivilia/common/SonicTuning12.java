/*
 * Maps a gear number, clamped to 0 through MAX_GEAR, to a speed of 0.13 per step, so gear 3 gives
 * 0.52.
 */
package dev.brivilia.common;

public final class SonicTuning12 {
  private SonicTuning12() {}

  public static final int MAX_GEAR = 3;
  public static int clamp(int gear) { return Math.max(0, Math.min(MAX_GEAR, gear)); }

  /** Base speed 0.13 at gear 0, otherwise 0.13 times (gear + 1). */
  public static float speed(int gear) {
    int clamped = clamp(gear);
    return clamped == 0 ? 0.13F : 0.13F * (clamped + 1);
  }
}
