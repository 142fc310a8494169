/*
 * Runs a server-side flight state machine for players, keeping one mutable Run per player UUID in
 * a static map. Client actions enter through act, which handles the flight toggle (with a ground
 * wind-up before launch), booster taps that arm a fuse and then step gears, lease extension,
 * stopping, and wings. On each END-phase player tick, ironFlightTick43 picks one of three paths:
 * parts flight, disarming a player who is not a flight hero, or the armored path that advances the
 * wind-up and booster and then sets fly speed. Every path finishes with sync, which broadcasts a
 * compact State when something changed or at least every 10 ticks. Separate handlers send state to
 * new trackers, cancel fall damage, and drop the Run on logout.
 */
package dev.brivilia.ironman43.flight;

import dev.brivilia.common.GroundContact11;
import dev.brivilia.common.SonicTuning12;
import dev.brivilia.network.FxNetwork8;
import dev.brivilia.power.GroundImpact9;
import dev.brivilia.power.HeroPower9;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class IronFlightServer43 {
  private IronFlightServer43() {
  }

  /**
   * Per-player state. Timestamp fields use Long.MIN_VALUE to mean unset, and that is why each
   * elapsed-time check tests for the sentinel before subtracting.
   */
  static final class Run {
    boolean granted;
    long lastToggle = Long.MIN_VALUE;
    long takeoffAt = Long.MIN_VALUE;
    /**
     * Booster phase: 0 idle, 1 fuse counting to ignition, 2 live boost, 3 melt that returns to 0
     * after 6 ticks. boosterAt is the world tick at which the current phase began.
     */
    int booster;
    long boosterAt;
    int gear;
    int pendingTaps;
    /**
     * Boost lease: a live boost ends on the first tick where now exceeds this value. boom and
     * action 3 each push it to now + 16.
     */
    long sonicUntil = Long.MIN_VALUE;
    /**
     * Fall damage stays cancelled until this tick; disarm sets it to now + 200.
     */
    long protectUntil = Long.MIN_VALUE;
    /**
     * Consecutive boost ticks with movement under 0.45 blocks per tick; it reaches 6 to end the
     * boost as slow.
     */
    int slowTicks;
    /**
     * Position at the end of the previous armored tick. The booster uses it to measure per-tick
     * distance, and until it is set the distance is taken as 1.0.
     */
    boolean posSeen;
    double lx;
    double ly;
    double lz;
    /**
     * Last values sent by sync. The -1 starting values never match the real ones, so the first
     * sync always sees a change.
     */
    int lastFlags = -1;
    int lastBooster = -1;
    int lastGear = -1;
    int lastSync = Integer.MIN_VALUE;
    /**
     * Starts true so the first sync call broadcasts.
     */
    boolean dirty = true;
    /** Wings out (server-owned state). */
    boolean wings;
    long lastWings = Long.MIN_VALUE;
    /** Currently flying on his own pieces — the {@link PartsFlight43} path. */
    boolean pieces;
  }

  /**
   * Entries are created lazily by act or the tick handler. They are removed on logout, or once a
   * non-hero has no grant, protection window, boost or wings left.
   */
  static final Map<UUID, Run> RUNS = new HashMap<>();

  /**
   * Running totals and last-seen values updated by the state machine. lastEnd holds the cause of
   * the most recent boost end or fuse abort.
   */
  public static long toggles, wingToggles, crouches, launches, fuses, ignitions, booms, dissolves, aborts;
  public static int lastGear, maxGear;
  public static float lastFlySpeed;
  public static double lastMeasuredSpeed;
  public static String lastEnd = "none";

  public static boolean flightHero(ServerPlayer player) {
    return player != null && IronFlight43.hero(player) && !player.m_5803_() && !player.m_20159_();
  }

  public static boolean sonicBoosting(ServerPlayer player) {
    Run run = RUNS.get(player.m_20148_());
    return run != null && run.booster == 2;
  }

  public static int boosterPhase(ServerPlayer player) {
    Run run = RUNS.get(player.m_20148_());
    return run == null ? 0 : run.booster;
  }

  static long now(ServerPlayer player) {
    return player.m_9236_().m_46467_();
  }

  static boolean airborne(ServerPlayer player) {
    return player.m_150110_().f_35935_ && !player.m_20096_() && !player.m_20159_();
  }

  // ---- state machine --------------------------------------------------------

  static void act(ServerPlayer player, int action, float value) {
    if (player == null || !player.m_6084_()) return;
    // Any live player who sends an action gets a Run, even one who fails every branch below.
    Run run = RUNS.computeIfAbsent(player.m_20148_(), uuid -> new Run());
    long now = now(player);
    switch (action) {
      case 1 -> {
        // Armored flight first, then parts flight, then a refusal for a wings wearer without either.
        if (flightHero(player) && (run.lastToggle == Long.MIN_VALUE || now - run.lastToggle >= 3)) {
          run.lastToggle = now;
          toggle(player, run, now);
        } else if (!flightHero(player) && PartsFlight43.eligible(player)
            && (run.lastToggle == Long.MIN_VALUE || now - run.lastToggle >= 3)) {
          run.lastToggle = now;
          PartsFlight43.toggle(player, now);
          run.dirty = true;
        } else if (!flightHero(player) && IronFlight43.wingsWearer(player) && !player.m_5803_()
            && (run.lastToggle == Long.MIN_VALUE || now - run.lastToggle >= 3)) {
          run.lastToggle = now;
          PartsFlight43.refuseFlight(player);
        }
      }

      case 2 -> {
        // The float tap count is rounded and clamped to 1..3: 0.4 becomes 1, and 5.0 becomes 3.
        int taps = Math.max(1, Math.min(3, Math.round(value)));
        sonic(player, run, now, taps);
      }

      case 3 -> {
        if (run.booster == 2 && flightHero(player) && airborne(player)) {
          // Action 3 extends the lease only during a live boost; in any other phase it is ignored.
          run.sonicUntil = now + 16;
        }
      }

      case 4 -> {
        // Stop ends a live boost through the dissolve path, or cancels a fuse; it does nothing
        // while idle or melting.
        if (run.booster == 2) {
          endBoost(player, run, now, "stop");
        } else if (run.booster == 1) {
          abortFuse(player, run, now);
        }
      }

      case 5 -> {
        if (!flightHero(player) && (!IronFlight43.wingsWearer(player) || player.m_5803_())) break;
        // Wings toggles have their own 3-tick cooldown, separate from the flight toggle.
        if (run.lastWings != Long.MIN_VALUE && now - run.lastWings < 3) break;
        run.lastWings = now;
        // Only turning wings on is gated by wingsReady; turning them off is always allowed past
        // the checks above.
        if (!run.wings && !IronFlight43.wingsReady(player)) {
          // Refused: state stays unchanged and the player is told why.
          IronFlight43.refuseWings(player);
          return;
        }
        run.wings = !run.wings;
        wingToggles++;
        run.dirty = true;
      }
      default -> { }
    }
  }

  // ---- flight toggle ---------------------------------------------------------

  /** Turns flight off, resumes it when already in the air, or starts the ground wind-up. */
  static void toggle(ServerPlayer player, Run run, long now) {
    Abilities abilities = player.m_150110_();
    // While a wind-up is pending, a second toggle does nothing and counts nothing.
    if (run.takeoffAt != Long.MIN_VALUE) return; // already winding up
    abilities.f_35936_ = true;
    run.granted = true;
    toggles++;

    // Already flying: this toggle turns flight off, resets speed to 0.065, and winds down any
    // boost or fuse.
    if (abilities.f_35935_) {
      abilities.f_35935_ = false;
      abilities.m_35943_(0.065f);
      player.m_6885_();
      if (run.booster == 2) endBoost(player, run, now, "flight off");
      else if (run.booster == 1) abortFuse(player, run, now);
      run.dirty = true;
      return;
    }

    player.f_19789_ = 0.0f;
    // Unsupported in the air: start flying at once, no wind-up.
    if (!player.m_20096_() && !GroundContact11.supported(player)) {
      abilities.f_35935_ = true;
      abilities.m_35943_(0.065f);
      player.m_6885_();
      run.dirty = true;
      return;
    }

    // Starts the ground wind-up. The tick handler calls launch once 3 ticks have passed, unless
    // flight has resumed by then.
    run.takeoffAt = now;
    crouches++;
    run.dirty = true;
    player.m_6885_();
  }

  static void launch(ServerPlayer player, Run run) {
    Abilities abilities = player.m_150110_();
    abilities.f_35936_ = true;
    abilities.f_35935_ = true;
    abilities.m_35943_(0.065f);
    player.f_19789_ = 0.0f;

    // Halve horizontal motion and guarantee a minimum upward kick.
    Vec3 vel = player.m_20184_();
    // Example: velocity (0.4, 0.1, -0.2) becomes (0.2, 0.62, -0.1). A faster upward speed such as
    // 0.9 is kept.
    player.m_20334_(vel.f_82479_ * 0.5, Math.max(vel.f_82480_, 0.62), vel.f_82481_ * 0.5);
    player.m_6853_(false);
    player.f_19864_ = true;
    // The motion packet is sent directly to this player, which is needed here because the server
    // overwrote their velocity.
    player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
    player.m_6885_();

    launches++;
    GroundImpact9.dust(player, 2.6f, false);
    // Type 1 effect at the player's position with a straight-down direction (0, -1, 0) and
    // strength 1, broadcast to nearby players.
    IronFlightNet43.Fx blast = new IronFlightNet43.Fx((byte) 1, player.m_19879_(),
        (float) player.m_20185_(), (float) player.m_20186_(), (float) player.m_20189_(), 0.0f, -1.0f, 0.0f, 1.0f);
    IronFlightNet43.around(player, blast);
    run.dirty = true;
  }

  // ---- fuse -> ignition -> gears ------------------------------------------------

  static void sonic(ServerPlayer player, Run run, long now, int taps) {
    // Only acts while the hero is airborne.
    if (!flightHero(player) || !airborne(player)) return;
    // Taps are ignored unless the player is an airborne flight hero.
    switch (run.booster) {
      case 0, 3 -> {
        // Re-arming during the melt starts the fuse partway through.
        long carry = 0;
        if (run.booster == 3) {
          // Re-arming during the melt credits unmelted time to the fuse. At melt age 3, melt = 0.5
          // and carry = round(3.5) = 4, so ignition comes 3 ticks later. At age 0 the full 7 is
          // carried, and ignition happens on the next tick.
          double melt = Math.min(1.0, (now - run.boosterAt) / 6.0);
          carry = Math.round((1.0 - melt) * 7.0);
        }
        run.booster = 1;
        run.boosterAt = now - carry;
        run.pendingTaps = taps;
        // The initial lease covers the 7-tick fuse plus the 16-tick boost window.
        run.sonicUntil = now + 7 + 16;
        run.slowTicks = 0;
        fuses++;
        run.dirty = true;
      }
      // Taps made during the fuse are banked, capped at 3, and spent at ignition.
      case 1 -> run.pendingTaps = Math.min(3, run.pendingTaps + taps);
      default -> { // live boost: every tap is a gear-up
        for (int i = 0; i < taps; i++) boom(player, run, now);
      }
    }
  }

  static void ignite(ServerPlayer player, Run run, long now) {
    run.booster = 2;
    run.boosterAt = now;
    run.gear = 0;
    run.slowTicks = 0;
    // Ignition always steps at least one gear, even when no taps were banked.
    int taps = Math.max(1, run.pendingTaps);
    run.pendingTaps = 0;
    ignitions++;
    // Each banked tap steps one gear at ignition.
    for (int i = 0; i < taps; i++) boom(player, run, now);
    run.dirty = true;
  }

  static void boom(ServerPlayer player, Run run, long now) {
    // Gear is capped at 3, so at gear 3 a further boom only refreshes the lease, speed and effect.
    run.gear = Math.min(3, run.gear + 1);
    run.sonicUntil = now + 16;
    player.m_6858_(true);
    flySpeed(player, SonicTuning12.speed(run.gear));
    FxNetwork8.sync(player, run.gear, false);

    booms++;
    lastGear = run.gear;
    maxGear = Math.max(maxGear, run.gear);

    Vec3 vel = player.m_20184_();
    // Below a squared speed of 0.01 the velocity direction is unreliable, so the look vector is
    // used for the shockwave instead.
    Vec3 dir = vel.m_82556_() < 0.01 ? player.m_20154_() : vel.m_82541_();
    IronFlightNet43.Fx shock = new IronFlightNet43.Fx((byte) 2, player.m_19879_(),
        (float) player.m_20185_(), (float) (player.m_20186_() + player.m_20206_() * 0.45), (float) player.m_20189_(),
        (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_, run.gear);
    IronFlightNet43.around(player, shock);
    run.dirty = true;
  }

  static void endBoost(ServerPlayer player, Run run, long now, String cause) {
    run.booster = 3;
    run.boosterAt = now;
    run.gear = 0;
    run.sonicUntil = Long.MIN_VALUE;
    FxNetwork8.sync(player, 0, false);
    // Returns to cruise speed: 0.13 if flying and the m_20142_ check holds, otherwise 0.065, the
    // same rule the tick handler uses.
    flySpeed(player, player.m_150110_().f_35935_ && player.m_20142_()
        ? 0.13f : 0.065f);
    dissolves++;
    lastEnd = cause;
    run.dirty = true;
  }

  static void abortFuse(ServerPlayer player, Run run, long now) {
    // Aborting goes straight into the melt without touching fly speed, because a fuse never raised
    // it.
    run.booster = 3;
    run.boosterAt = now;
    run.pendingTaps = 0;
    aborts++;
    lastEnd = "aborted";
    run.dirty = true;
  }

  // ---- per-tick: fuse countdown, sustain tracking, lease/slow/land ---------

  static void tickBooster(ServerPlayer player, Run run, long now) {
    boolean flying = flightHero(player) && airborne(player);
    switch (run.booster) {
      case 1 -> {
        if (!flying) {
          abortFuse(player, run, now);
        } else if (now - run.boosterAt >= 7) {
          ignite(player, run, now);
        }
      }
      case 2 -> {
        // Distance moved since the previous armored tick, taken from lx/ly/lz; these are written
        // after tickBooster, so they still hold last tick's position here.
        double moved = run.posSeen ? Math.sqrt(sq(player.m_20185_() - run.lx)
            + sq(player.m_20186_() - run.ly) + sq(player.m_20189_() - run.lz)) : 1.0;
        lastMeasuredSpeed = moved;
        // The slow counter only grows after the first 10 boost ticks. For example, 6 straight
        // ticks under 0.45 starting at age 11 end the boost at age 16.
        run.slowTicks = moved < 0.45 && now - run.boosterAt > 10 ? run.slowTicks + 1 : 0;
        if (!flying) {
          // End causes are checked in priority order: not flying, then lease expiry, then
          // slowness.
          endBoost(player, run, now, player.m_20096_() ? "landed" : "not flying");
        } else if (now > run.sonicUntil) {
          endBoost(player, run, now, "lease");
        } else if (run.slowTicks >= 6) {
          endBoost(player, run, now, "slow");
        } else {
          player.m_6858_(true);
        }
      }
      case 3 -> {
        if (now - run.boosterAt >= 6) {
          run.booster = 0;
          run.dirty = true;
        }
      }
      default -> { }
    }
  }

  static double sq(double v) {
    return v * v;
  }

  static void flySpeed(ServerPlayer player, float speed) {
    Abilities abilities = player.m_150110_();
    // The speed is written and the player refreshed only when it changes by more than 1e-4, which
    // avoids resending every tick.
    if (Math.abs(abilities.m_35942_() - speed) > 1.0e-4f) {
      abilities.m_35943_(speed);
      player.m_6885_();
    }
    lastFlySpeed = speed;
  }

  // ---- tick ----------------------------------------------------------------

  @SubscribeEvent
  public static void ironFlightTick43(TickEvent.PlayerTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
    Run run = RUNS.get(player.m_20148_());
    long now = now(player);

    // Parts flight owns this player: the armored path stands down and its state is cleared.
    if (!flightHero(player) && PartsFlight43.tick(player, now)) {
      if (run == null) {
        run = new Run();
        RUNS.put(player.m_20148_(), run);
      }
      // The hero power is disabled only once, on the hand-off.
      if ((run.granted && !run.pieces) || run.booster != 0
          || run.takeoffAt != Long.MIN_VALUE) {
        // Clients are told the gear is 0 only if a gear was actually showing.
        if (run.gear > 0) FxNetwork8.sync(player, 0, false);
        if (run.granted && !run.pieces) {
          HeroPower9.disable(player);
          run.pieces = true;
        }
        run.booster = 0;
        run.gear = 0;
        run.takeoffAt = Long.MIN_VALUE;
        run.dirty = true;
      }
      if (run.wings && !IronFlight43.piecesWings(player)) {
        run.wings = false;
        IronFlight43.wingDrops++;
        run.dirty = true;
      }
      sync(player, run, false);
      return;
    }

    // Not the flight hero: disarm, keep fall protection for its window, then drop the run.
    if (!flightHero(player)) {
      if (run == null) return;
      if (run.granted) disarm(player, run, now);
      // During the protection window, f_19789_ keeps being zeroed every tick.
      if (now < run.protectUntil) player.f_19789_ = 0.0f;
      run.takeoffAt = Long.MIN_VALUE;
      if (run.wings && (!IronFlight43.piecesWings(player) || player.m_5803_())) {
        run.wings = false;
        run.dirty = true;
      }
      if (run.booster != 0) {
        if (run.gear > 0) FxNetwork8.sync(player, 0, false);
        run.booster = 0;
        run.gear = 0;
        run.dirty = true;
      }
      sync(player, run, false);
      // The Run is dropped only when nothing remains to track; otherwise it stays so the
      // protection window and sync keep working.
      if (!run.granted && now >= run.protectUntil && run.booster == 0
          && !run.wings) {
        RUNS.remove(player.m_20148_());
      }
      return;
    }

    if (run == null) {
      run = new Run();
      RUNS.put(player.m_20148_(), run);
    }
    // Reaching this point means armored flight owns the player, so parts flight is handed over and
    // pieces is cleared.
    PartsFlight43.handOver(player);
    run.pieces = false;
    if (run.wings && !IronFlight43.wingsReady(player)) {
      run.wings = false;
      IronFlight43.wingDrops++;
      run.dirty = true;
    }

    Abilities abilities = player.m_150110_();
    boolean dirtyAbility = false;
    if (!abilities.f_35936_) {
      abilities.f_35936_ = true;
      dirtyAbility = true;
    }
    run.granted = true;
    player.f_19789_ = 0.0f;

    // Ground wind-up: launch after 3 ticks unless flight already resumed.
    if (run.takeoffAt != Long.MIN_VALUE) {
      if (abilities.f_35935_) {
        run.takeoffAt = Long.MIN_VALUE;
        run.dirty = true;
      } else if (now - run.takeoffAt >= 3) {
        run.takeoffAt = Long.MIN_VALUE;
        launch(player, run);
      }
    }

    tickBooster(player, run, now);
    float speed;
    if (run.booster == 2) {
      // Gear is floored at 1 so a live boost never uses the gear-0 speed.
      speed = SonicTuning12.speed(Math.max(1, run.gear));
      player.m_6858_(true);
    } else {
      speed = abilities.f_35935_ && player.m_20142_()
          ? 0.13f : 0.065f;
    }
    if (Math.abs(abilities.m_35942_() - speed) > 1.0e-4f) {
      abilities.m_35943_(speed);
      dirtyAbility = true;
    }
    if (dirtyAbility) player.m_6885_();
    lastFlySpeed = speed;

    HeroPower9.tickShazam(player);

    // The position is recorded last, so the next tick's booster distance spans exactly one tick.
    run.lx = player.m_20185_();
    run.ly = player.m_20186_();
    run.lz = player.m_20189_();
    run.posSeen = true;
    sync(player, run, false);
  }

  static void disarm(ServerPlayer player, Run run, long now) {
    HeroPower9.disable(player);
    run.granted = false;
    Abilities abilities = player.m_150110_();
    boolean wasFlying = abilities.f_35935_;
    // Creative and spectator players keep their own flight.
    abilities.f_35936_ = player.m_7500_() || player.m_5833_();
    if (!abilities.f_35936_) abilities.f_35935_ = false;
    abilities.m_35943_(0.05f);
    player.m_6885_();
    run.protectUntil = now + 200;
    player.f_19789_ = 0.0f;
    if (wasFlying && !abilities.f_35935_) {
      // Flight was taken mid-air: damp the motion and clamp the initial drop speed.
      Vec3 vel = player.m_20184_();
      // Horizontal motion is halved and downward speed is clamped to at most 0.15 per tick; upward
      // motion is kept.
      player.m_20334_(vel.f_82479_ * 0.5, Math.max(vel.f_82480_, -0.15), vel.f_82481_ * 0.5);
      player.f_19864_ = true;
    }
    run.dirty = true;
  }

  /**
   * Bit 1: flying and the m_20096_ check false. Bit 2: winding up. Bit 4: flight hero. Bit 8:
   * wings. Non-heroes get PartsFlight43 bits instead of 4, plus 8 only when piecesWings allows it.
   */
  static int flags(ServerPlayer player, Run run) {
    int flags = 0;
    if (player.m_150110_().f_35935_ && !player.m_20096_()) flags |= 1;
    if (run.takeoffAt != Long.MIN_VALUE) flags |= 2;
    if (flightHero(player)) {
      flags |= 4;
      if (run.wings) flags |= 8;
    } else {
      flags |= PartsFlight43.flags(player);
      if (run.wings && IronFlight43.piecesWings(player)) flags |= 8;
    }
    return flags;
  }

  static IronFlightNet43.State state(ServerPlayer player, Run run) {
    // Age is clamped into 0..30000 to fit a short. An untouched boosterAt of 0 makes age the whole
    // world time, which then reads as 30000.
    long age = now(player) - run.boosterAt;
    return new IronFlightNet43.State(player.m_19879_(), (byte) flags(player, run), (byte) run.booster,
        (short) Math.max(0, Math.min(30000, age)), (byte) run.gear);
  }

  static void sync(ServerPlayer player, Run run, boolean force) {
    int flags = flags(player, run);
    boolean changed = flags != run.lastFlags || run.booster != run.lastBooster || run.gear != run.lastGear;
    // The broadcast also fires as a heartbeat once at least 10 ticks of f_19797_ have passed since
    // the last send.
    if (force || run.dirty || changed || player.f_19797_ - run.lastSync >= 10) {
      run.lastFlags = flags;
      run.lastBooster = run.booster;
      run.lastGear = run.gear;
      run.lastSync = player.f_19797_;
      run.dirty = false;
      IronFlightNet43.around(player, state(player, run));
    }
  }

  // ---- tracking / fall / logout ------------------------------------------------

  @SubscribeEvent
  public static void ironFlightTrack43(PlayerEvent.StartTracking event) {
    if (!(event.getEntity() instanceof ServerPlayer observer)
        || !(event.getTarget() instanceof ServerPlayer target)) return;
    Run run = RUNS.get(target.m_20148_());
    // A newly tracking observer receives the target's current state immediately instead of waiting
    // for the next broadcast.
    if (run != null) IronFlightNet43.to(observer, state(target, run));
  }

  /** Heroes, and players still inside their post-disarm protection window, take no fall damage. */
  @SubscribeEvent
  public static void ironFlightFall43(LivingFallEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    Run run = RUNS.get(player.m_20148_());
    // Heroes are protected unconditionally; others only while a Run exists and its protection
    // window is open.
    if (IronFlight43.hero(player) || (run != null && now(player) < run.protectUntil)) {
      event.setCanceled(true);
      player.f_19789_ = 0.0f;
    }
  }

  @SubscribeEvent
  public static void ironFlightLogout43(PlayerEvent.PlayerLoggedOutEvent event) {
    // Logging out discards all state, including any open protection window.
    RUNS.remove(event.getEntity().m_20148_());
  }
}
