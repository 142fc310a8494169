/*
 * Declares a Forge config spec with general, ultimate, superPunch, laserCut, combo and timeSlow
 * tables, built once in the static initializer and exposed as SPEC. Each public getter goes
 * through one of three typed get overloads that check SPEC.isLoaded() and catch runtime failures,
 * returning the default passed in. Setters do the same loaded check, write the value and save it
 * at once, and the numeric ones clamp to the ranges declared in the spec. The defaults in the
 * getters repeat those given to define, so both must be changed together.
 */
package dev.brivilia.config37;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Common config (config/brivilia-common.toml). Every getter has a fallback
 * default, returned while the config is not loaded or cannot be read, so
 * callers never crash.
 */
public final class Config37 {
  /**
   * Config37Setup registers this spec as the common config, and every getter and setter reads its
   * loaded state.
   */
  public static final ForgeConfigSpec SPEC;

  private static final ForgeConfigSpec.BooleanValue CONSUME_ENERGY;

  private static final ForgeConfigSpec.BooleanValue ULTIMATE_TERRAIN;
  private static final ForgeConfigSpec.IntValue ULTIMATE_RADIUS;
  private static final ForgeConfigSpec.IntValue ULTIMATE_BLOCKS_PER_TICK;
  private static final ForgeConfigSpec.BooleanValue ULTIMATE_BLOCK_ENTITIES;

  private static final ForgeConfigSpec.BooleanValue PUNCH_TERRAIN;
  private static final ForgeConfigSpec.DoubleValue PUNCH_TERRAIN_SCALE;

  private static final ForgeConfigSpec.BooleanValue CUT_GORE;

  private static final ForgeConfigSpec.BooleanValue COMBO_TERRAIN;

  /** Slow Time: speed factor (0.1 => 10%) and zone radius. */
  private static final ForgeConfigSpec.DoubleValue TIME_SLOW_FACTOR;
  private static final ForgeConfigSpec.IntValue TIME_SLOW_RADIUS;

  static {
    // Each push opens a named table and the pop before the next push closes it, so every define
    // lands in the table pushed just before it.
    var b = new ForgeConfigSpec.Builder();
    b.comment("Superman Rise settings").push("general");
    // Each string passed to comment becomes its own comment line above the key, here English and
    // then Vietnamese.
    CONSUME_ENERGY = b.comment("When false, no power ever drains the solar energy bar (it always stays full).",
        "Khi false: không chiêu nào tiêu hao năng lượng, thanh năng lượng luôn đầy.")
        .define("consumeEnergy", true);

    b.pop().push("ultimate");
    ULTIMATE_TERRAIN = b.comment("Ultimate (U) blasts a sphere of terrain like a nuclear explosion.",
        "Tuyệt kỹ phá hủy địa hình hình cầu như bom hạt nhân.")
        .define("terrainDestruction", true);
    // setUltimateRadius clamps to the same 8 to 64 range.
    ULTIMATE_RADIUS = b.comment("Radius in blocks of the destroyed sphere.")
        .defineInRange("destructionRadius", 50, 8, 64);
    ULTIMATE_BLOCKS_PER_TICK = b.comment(
        "How many blocks the expanding blast may remove per server tick (lower = less lag, slower blast).")
        .defineInRange("blocksPerTick", 6000, 500, 40000);
    ULTIMATE_BLOCK_ENTITIES = b.comment(
        "Also destroy blocks with block entities (chests, furnaces...). Their contents are lost.")
        .define("destroyBlockEntities", false);

    b.pop().push("superPunch");
    PUNCH_TERRAIN = b.comment("Charged super punch (V) breaks terrain.")
        .define("terrainDestruction", true);
    PUNCH_TERRAIN_SCALE = b.comment("Multiplier for the size of the terrain damage of a fully charged punch.")
        .defineInRange("terrainScale", 1.0, 0.0, 3.0);

    b.pop().push("laserCut");
    CUT_GORE = b.comment("Blood and gore when the cutting laser severs body parts.")
        .define("gore", true);

    b.pop().push("combo");
    COMBO_TERRAIN = b.comment("The combo slam cracks and throws up terrain at the impact point.")
        .define("terrainDebris", true);

    b.pop().push("timeSlow");
    // The range 0.05 to 0.5 is repeated in timeSlowFactor and setTimeSlowFactor, so all three must
    // change together.
    TIME_SLOW_FACTOR = b.comment("Slow Time (Z): speed of everything inside the zone, as a fraction of normal speed (0.1 = 10%).",
        "Superman, players in the full suit and the Superman clone are never slowed.",
        "Làm chậm thời gian (phím Z): tốc độ của mọi thứ trong vùng, so với bình thường (0.1 = 10%).")
        .defineInRange("timeSlowFactor", 0.1, 0.05, 0.5);
    TIME_SLOW_RADIUS = b.comment("Slow Time (Z): radius in blocks of the zone around each caster.",
        "Làm chậm thời gian: bán kính vùng (khối) quanh người dùng.")
        .defineInRange("timeSlowRadius", 48, 16, 96);

    // Returns the builder to the root before build.
    b.pop();
    // build must come after every define, since values defined later would not belong to SPEC.
    SPEC = b.build();
  }

  private Config37() {
  }

  /**
   * The three get overloads differ only in value type; catching RuntimeException also covers a
   * read that fails after the loaded check.
   */
  private static boolean get(ForgeConfigSpec.BooleanValue v, boolean fallback) {
    try {
      return SPEC.isLoaded() ? v.get() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  private static int get(ForgeConfigSpec.IntValue v, int fallback) {
    try {
      return SPEC.isLoaded() ? v.get() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  private static double get(ForgeConfigSpec.DoubleValue v, double fallback) {
    try {
      return SPEC.isLoaded() ? v.get() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  public static boolean consumeEnergy() {
    return get(CONSUME_ENERGY, true);
  }

  public static boolean ultimateTerrain() {
    return get(ULTIMATE_TERRAIN, true);
  }

  public static int ultimateRadius() {
    return get(ULTIMATE_RADIUS, 50);
  }

  public static int ultimateBlocksPerTick() {
    return get(ULTIMATE_BLOCKS_PER_TICK, 6000);
  }

  public static boolean ultimateBlockEntities() {
    return get(ULTIMATE_BLOCK_ENTITIES, false);
  }

  public static boolean punchTerrain() {
    return get(PUNCH_TERRAIN, true);
  }

  public static double punchTerrainScale() {
    return get(PUNCH_TERRAIN_SCALE, 1.0);
  }

  public static boolean cutGore() {
    return get(CUT_GORE, true);
  }

  public static boolean comboTerrain() {
    return get(COMBO_TERRAIN, true);
  }

  public static double timeSlowFactor() {
    // Clamped again so the fallback and any value read both end up in 0.05 to 0.5; 0.7 would
    // become 0.5.
    return Math.max(0.05, Math.min(0.5, get(TIME_SLOW_FACTOR, 0.1)));
  }

  public static int timeSlowRadius() {
    // Same clamp for the radius: 10 returns 16 and 200 returns 96.
    return Math.max(16, Math.min(96, get(TIME_SLOW_RADIUS, 48)));
  }

  /** Clamps and saves the Slow Time values; ignored before the config is loaded. */
  public static void setTimeSlowFactor(double v) {
    // isFinite rejects NaN and infinities first, because Math.max and Math.min pass NaN through
    // and it would be saved.
    if (SPEC.isLoaded() && Double.isFinite(v)) {
      TIME_SLOW_FACTOR.set(Math.max(0.05, Math.min(0.5, v)));
      // save writes the config file at once, so the change survives a restart.
      TIME_SLOW_FACTOR.save();
    }
  }

  public static void setTimeSlowRadius(int v) {
    if (SPEC.isLoaded()) {
      // An int needs no finiteness check; 200 is stored as 96.
      TIME_SLOW_RADIUS.set(Math.max(16, Math.min(96, v)));
      TIME_SLOW_RADIUS.save();
    }
  }

  // Setters write the new value and save it to the config file.
  public static void setConsumeEnergy(boolean v) {
    set(CONSUME_ENERGY, v);
  }

  public static void setUltimateTerrain(boolean v) {
    set(ULTIMATE_TERRAIN, v);
  }

  public static void setPunchTerrain(boolean v) {
    set(PUNCH_TERRAIN, v);
  }

  public static void setCutGore(boolean v) {
    set(CUT_GORE, v);
  }

  public static void setComboTerrain(boolean v) {
    set(COMBO_TERRAIN, v);
  }

  public static void setUltimateRadius(int v) {
    if (SPEC.isLoaded()) {
      // Clamped to the range declared for destructionRadius, so 100 becomes 64.
      ULTIMATE_RADIUS.set(Math.max(8, Math.min(64, v)));
      ULTIMATE_RADIUS.save();
    }
  }

  /**
   * Shared by the boolean setters; before the spec is loaded the call does nothing, so a value set
   * that early is dropped, not queued.
   */
  private static void set(ForgeConfigSpec.BooleanValue v, boolean value) {
    if (SPEC.isLoaded()) {
      v.set(value);
      v.save();
    }
  }
}
