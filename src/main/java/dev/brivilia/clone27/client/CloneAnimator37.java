/*
 * Keeps one layered animation rig per clone and drives it from the render path. prepare finds or
 * creates the clone's Rig in a weak map, replays the game ticks since its last call through update
 * and the stack's tick, then evaluates the stack for the frame's partial tick so get can return
 * per-part transforms. Rig copies clone state (action, intent, movement, flags) into fields that
 * its layers read through the back reference each receives at construction. Static helpers supply
 * smoothstep easing, vector lerp, eased crossfades and action-code tests, and public static
 * counters record diagnostics.
 */
package dev.brivilia.clone27.client;

import com.mojang.logging.LogUtils;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.client.CloneGrab40;
import dev.brivilia.client.GroundClips10;
import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.combo24.CloneCombo40;
import dev.brivilia.punch24.ClonePunch40;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * PlayerAnimator rig for a Superman clone, plus the shared blend/easing helpers.
 *
 * <p>A {@link Rig} is a per-clone {@link AnimationStack} (motion/heat/stance/combat/
 * effect layers) keyed weakly to its {@link SupermanClone27}. {@link #prepare} advances
 * its ticks and evaluates it for the current partial.
 */
public final class CloneAnimator37 {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Weak keys let a rig be dropped once nothing else holds its clone.
   */
  private static final Map<SupermanClone27, Rig> RIGS = new WeakHashMap<>();
  /**
   * Names already reported by clip; nothing in this class removes entries, so each missing name is
   * warned about once per run.
   */
  private static final Set<String> MISSING = new HashSet<>();
  static final float DEG = 0.017453292F;

  private CloneAnimator37() {
  }

  /** Active clone rigs — for diagnostics. */
  public static int rigCount() {
    return RIGS.size();
  }

  /** Advances and evaluates the clone's rig for this frame and returns it. */
  public static Rig prepare(SupermanClone27 clone, float partial) {
    // Creates the rig on first sight; advance runs before frame so the stack is ticked up to the
    // clone's current tick before it is sampled.
    Rig rig = RIGS.computeIfAbsent(clone, k -> new Rig());
    rig.advance(clone);
    rig.frame(clone, partial);
    frames++;
    return rig;
  }

  /** Read-only lookup — prefer {@link #prepare} on the render path. */
  public static Rig current(SupermanClone27 clone) {
    return RIGS.get(clone);
  }

  /** A baked ground-locomotion clip, logging each missing name once. */
  public static KeyframeAnimation clip(String name) {
    KeyframeAnimation data = null;
    // A lookup that throws is treated the same as a missing clip, so callers see null in both
    // cases.
    try {
      data = GroundClips10.get(name);
    } catch (RuntimeException ignored) {
      data = null;
    }
    // MISSING.add returns false for a name already seen, so the counter and warning fire once per
    // name.
    if (data == null && MISSING.add(name)) {
      missingClips++;
      LOGGER.warn("Superman clone animation missing: {}", name);
    }
    return data;
  }

  static float smooth(float x) {
    // Smoothstep of x bounded to 0..1: 3x² − 2x³ has zero slope at both ends, e.g. x = 0.25 gives
    // 0.0625 × 2.5 = 0.15625.
    float clamped = Mth.m_14036_(x, 0.0F, 1.0F);
    return clamped * clamped * (3.0F - 2.0F * clamped);
  }

  static float ease(double t, double a, double b) {
    // Maps t from the range a..b onto 0..1 before smoothing; t = 15 with a = 10 and b = 20 gives
    // 0.5, which smooths to 0.5.
    return smooth((float) ((t - a) / (b - a)));
  }

  /** Eased crossfade of the given length. */
  static AbstractFadeModifier fade(int ticks) {
    return new Blend(ticks, false);
  }

  /** Eased crossfade in which the legs and torso trail behind the rest of the body. */
  static AbstractFadeModifier bodyFade(int ticks) {
    return new Blend(ticks, true);
  }

  static Vec3f lerp(Vec3f a, Vec3f b, float t) {
    // At or beyond either end the endpoint object itself is returned with no new vector; in
    // between each axis is a + (b − a)·t, so x from 2 to 6 at t = 0.25 gives 3.
    if (t <= 0.0F) {
      return a;
    }
    if (t >= 1.0F) {
      return b;
    }
    return new Vec3f(
        a.getX() + (b.getX() - a.getX()) * t,
        a.getY() + (b.getY() - a.getY()) * t,
        a.getZ() + (b.getZ() - a.getZ()) * t);
  }

  public static boolean laser(int action) {
    // Action codes 1 to 4 are laser actions; blast codes 3 and 4 are a subset, so every blast also
    // passes this test.
    return action == 1
        || action == 2
        || action == 3
        || action == 4;
  }

  public static boolean blast(int action) {
    return action == 3
        || action == 4;
  }

  public static boolean breath(int action) {
    // Breath codes 5 and 6 lie outside the laser range.
    return action == 5
        || action == 6;
  }

  static boolean heating(int action) {
    return laser(action);
  }

  /**
   * Verification counters.
   *
   * <p>{@code rigTicks}/{@code frames} account advancement versus frame preparation
   * separately. {@code clipBlendFrames} counts frames with an active cross-fade,
   * {@code lastBlendTicks}/{@code minBlendTicks} record the fade lengths, and
   * {@code windupClips} increments when a new windup starts.
   */
  public static long rigTicks;
  public static long frames;
  public static long clipChanges;
  public static long combatChanges;
  public static int missingClips;
  public static String lastMotionClip = "";
  public static String lastCombatClip = "";
  public static String lastHeatClip = "";
  public static float lastBodyPitchDeg;
  public static float lastBank;
  public static double lastSpeed;
  public static long motionSeeds;
  public static boolean lastSeedFlying;
  public static long preRollHolds;
  public static long clipBlendFrames;
  /**
   * Starts at 1, the value frame reports when no fade is running.
   */
  public static float lastBlendWeight = 1.0F;
  public static int lastBlendTicks;
  /**
   * Starts at Integer.MAX_VALUE so the first blended call replaces it through Math.min.
   */
  public static int minBlendTicks = Integer.MAX_VALUE;
  public static long windupClips;
  public static String lastWindupClip = "";
  public static double lastVerticalSpeed;
  public static String lastReverseClip = "";
  public static String lastTransitionClip = "";
  public static String lastJumpClip = "";
  public static long diveFrames;
  public static long breathFrames;
  public static long braceFrames;
  public static long blastArmFrames;
  public static long blastLifeFrames;
  public static long clapFrames;
  public static long grabFrames;
  public static long punchFrames;
  public static long jabFrames;
  public static long comboFrames;
  public static long solarFrames;
  public static long verticalFrames;
  public static int lastBreathMode;
  public static float lastBreathAge;
  public static float lastBraceStrength;
  public static float lastClapAge;
  public static float lastClapNod;

  /** A fixed-length eased weight crossfade; running while {@code time < length}. */
  static final class Blend extends AbstractFadeModifier {
    private final boolean trailLegs;

    Blend(int ticks, boolean trailLegs) {
      // Lengths below 1 are raised to 1, so weight never divides by zero.
      super(Math.max(1, ticks));
      this.trailLegs = trailLegs;
    }

    int ticks() {
      return length;
    }

    boolean running() {
      // time and length come from AbstractFadeModifier; the fade counts as running until time
      // reaches length.
      return time < length;
    }

    float weight(float partial) {
      // Fraction of the fade done at this frame, partial included, passed through sine in-out;
      // length 8, time 2 and partial 0.5 give an input of 0.3125.
      return Ease.INOUTSINE.invoke(Mth.m_14036_((time + partial) / (float) length, 0.0F, 1.0F));
    }

    @Override
    protected float getAlpha(String part, TransformType type, float progress) {
      // With trailing on, any part whose name ends in Leg starts 0.14 of the progress late and the
      // torso 0.05 late, then the remainder is rescaled so they still reach 1 at progress 1; a leg
      // at progress 0.57 gets (0.57 − 0.14) / 0.86 = 0.5 before easing.
      float lag = !trailLegs ? 0.0F
          : part.endsWith("Leg") ? 0.14F
              : "torso".equals(part) ? 0.05F
                  : 0.0F;
      return Ease.INOUTSINE.invoke(Mth.m_14036_((progress - lag) / (1.0F - lag), 0.0F, 1.0F));
    }
  }

  /** One clone's layered animation stack. */
  public static final class Rig {
    final AnimationStack stack = new AnimationStack();
    /**
     * Every layer gets this rig so it can read the state fields below.
     */
    final CloneMotion40.Motion motion = new CloneMotion40.Motion(this);
    final CloneMotion40.Jump jump = new CloneMotion40.Jump(this);
    final CloneMotion40.Transition transition = new CloneMotion40.Transition(this);
    final CloneHeat40.Heat heat = new CloneHeat40.Heat(this);
    final CloneHeat40.Breath breathLayer = new CloneHeat40.Breath(this);
    final CloneHeat40.Stance stance = new CloneHeat40.Stance(this);
    final CloneCombat40.Combat combat = new CloneCombat40.Combat(this);
    final CloneMotion40.Reverse reverse = new CloneMotion40.Reverse(this);
    final CloneMotion40.Dive dive = new CloneMotion40.Dive(this);
    final CloneHeat40.BlastArms blastArms = new CloneHeat40.BlastArms(this);
    final CloneHeat40.BlastLife blastLife = new CloneHeat40.BlastLife(this);
    final CloneCombat40.Solar solar = new CloneCombat40.Solar(this);
    final CloneCombat40.Clap clap = new CloneCombat40.Clap(this);
    final CloneGrab40 grab = new CloneGrab40(this);
    final ClonePunch40 punch = new ClonePunch40(this);
    final CloneCombo40 combo = new CloneCombo40(this);

    /**
     * Weak so the rig, stored as a map value, does not hold its own key alive; advance replaces it
     * only when the clone instance differs.
     */
    WeakReference<SupermanClone27> entity = new WeakReference<>(null);
    /**
     * Sentinel for a rig that has never advanced, which makes advance reseed.
     */
    int lastTick = Integer.MIN_VALUE;

    float partial;
    int tick;
    long gameTime;
    int action;
    int intent;
    int intentTicks;
    long actionStart;
    /**
     * Long.MIN_VALUE here and in lastIntentStart marks no windup; windupAge then returns -1.
     */
    long intentStart = Long.MIN_VALUE;
    int lastIntent;
    long lastIntentStart = Long.MIN_VALUE;
    int lastIntentTicks;
    boolean alive;
    boolean flying;
    boolean onGround;
    boolean inFluid;
    boolean absorbing;
    int targetId = -1;
    double speed;
    double vy;
    double velX;
    double velY;
    double velZ;
    double moveX;
    double moveZ;
    float headYaw;

    /** The most recently started cross-fade, for diagnostics. */
    Blend newest;

    float pitchDeg;
    float netHeadYawDeg;
    float bodyYawDeg;
    float walkSpeed;
    float walkPos;

    float frameYaw;
    double frameX;
    double frameY;
    double frameZ;
    double frameTime = Double.NaN;

    Rig() {
      // Layers are added with these priorities, from base motion at 1000 up to combo at 1250;
      // stance.head is registered on its own at 1101, above combat, while stance itself sits below
      // combat at 1098.
      stack.addAnimLayer(1000, motion);
      stack.addAnimLayer(1004, jump);
      stack.addAnimLayer(1006, transition);
      stack.addAnimLayer(1010, heat);
      stack.addAnimLayer(1012, breathLayer);
      stack.addAnimLayer(1098, stance);
      stack.addAnimLayer(1100, combat);
      stack.addAnimLayer(1101, stance.head);
      stack.addAnimLayer(1105, reverse);
      stack.addAnimLayer(1110, dive);
      stack.addAnimLayer(1112, blastArms);
      stack.addAnimLayer(1113, blastLife);
      stack.addAnimLayer(1150, solar);
      stack.addAnimLayer(1151, clap);
      stack.addAnimLayer(1165, grab);
      stack.addAnimLayer(1190, punch);
      stack.addAnimLayer(1250, combo);
    }

    public boolean active() {
      return stack.isActive();
    }

    public float partial() {
      return partial;
    }

    public boolean airPose() {
      return flying;
    }

    public Vec3f get(String part, TransformType type, Vec3f original) {
      return stack.get3DTransform(part, type, partial, original);
    }

    public ClonePunch40 punch() {
      return punch;
    }

    public SupermanClone27 entity() {
      return entity.get();
    }

    public int tick() {
      return tick;
    }

    public long gameTime() {
      return gameTime;
    }

    public int action() {
      return action;
    }

    public float actionAge(float partial) {
      // With no action the age is a large constant, so age-driven layers see it as long over;
      // otherwise it is ticks since actionStart plus partial.
      return action == 0 ? 1_000_000.0F : (float) (gameTime - actionStart) + partial;
    }

    public float windupAge(int action, float partial) {
      // Gives -1 unless the last recorded windup was for this action; update keeps that windup
      // after the intent clears, so the action that follows can still read its age.
      return lastIntent == action && lastIntentStart != Long.MIN_VALUE
          ? (float) (gameTime - lastIntentStart) + partial
          : -1.0F;
    }

    public int intent() {
      return intent;
    }

    public int windupTicks(int action) {
      // Zero unless the last recorded windup was for this action.
      return lastIntent == action ? lastIntentTicks : 0;
    }

    public boolean alive() {
      return alive;
    }

    public boolean flying() {
      return flying;
    }

    public boolean onGround() {
      return onGround;
    }

    public int targetId() {
      return targetId;
    }

    public LivingEntity target() {
      SupermanClone27 c = entity();
      // The target is looked up by id through the clone's level on every call; no clone, a
      // negative id, a non-living entity or one failing m_6084_ all give null.
      if (c == null || targetId < 0) {
        return null;
      }
      Entity e = c.m_9236_().m_6815_(targetId);
      return e instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    public float walkSpeed() {
      return walkSpeed;
    }

    public float walkPos() {
      return walkPos;
    }

    public float pitchDeg() {
      return pitchDeg;
    }

    public float netHeadYawDeg() {
      return netHeadYawDeg;
    }

    public float bodyYawDeg() {
      return bodyYawDeg;
    }

    public net.minecraft.world.phys.Vec3 position(float partial) {
      SupermanClone27 c = entity();
      // Falls back to the Vec3 constant once the clone is gone.
      return c == null ? net.minecraft.world.phys.Vec3.f_82478_ : c.m_20318_(partial);
    }

    /** Record a newly started cross-fade for the witness counters. */
    void blended(Blend blend) {
      // Only the latest fade is tracked, so an older fade still running no longer shows in the
      // blend counters or lastBlendWeight.
      newest = blend;
      lastBlendTicks = blend.ticks();
      minBlendTicks = Math.min(minBlendTicks, blend.ticks());
    }

    void advance(SupermanClone27 clone) {
      // Reuses the existing reference while it still points at this clone, so no new WeakReference
      // is made each frame.
      entity = entity.get() == clone ? entity : new WeakReference<>(clone);
      int now = clone.f_19797_;
      // Reseed on first use, when the tick count goes back, or after a gap of over 40 ticks.
      if (lastTick == Integer.MIN_VALUE || now < lastTick || now - lastTick > 40) {
        // Setting lastTick one behind now makes the loop below run exactly one update right after
        // a reseed.
        lastTick = now - 1;
        boolean flyingNow = clone.m_6084_() && !clone.m_213877_() && clone.flying();
        seed(clone, flyingNow);
      }
      // Catch-up is capped at 20 ticks per call: a gap of 35 runs 20 steps and lastTick then jumps
      // to now, dropping the rest; several frames within one tick give 0 steps, so only frame
      // runs.
      int steps = Math.min(20, now - lastTick);
      for (int i = 0; i < steps; i++) {
        // Every catch-up step reads the clone's present values, so repeated steps replay the same
        // state while the stack keeps ticking.
        update(clone);
        stack.tick();
        rigTicks++;
      }
      lastTick = now;
    }

    private void seed(SupermanClone27 clone, boolean flyingNow) {
      // Motion, jump, transition and reverse are seeded into the current pose and all other layers
      // reset, then intent and the smoothed speeds are cleared so no stale windup or velocity
      // carries over.
      motion.seed(flyingNow);
      jump.seed(clone.m_20096_());
      transition.seed(flyingNow && !clone.m_20096_(), clone.m_20096_());
      reverse.seed();
      dive.reset();
      heat.reset();
      combat.reset();
      breathLayer.reset();
      stance.reset();
      blastArms.reset();
      blastLife.reset();
      solar.reset();
      clap.reset();
      grab.reset();
      punch.reset();
      combo.reset();
      intent = 0;
      lastIntent = 0;
      lastIntentStart = Long.MIN_VALUE;
      intentStart = Long.MIN_VALUE;
      speed = 0.0;
      vy = 0.0;
      motionSeeds++;
      lastSeedFlying = flyingNow;
    }

    void frame(SupermanClone27 clone, float partial) {
      // Partial is bounded to 0..1 and stored so get and the layers sample with the same value.
      this.partial = Mth.m_14036_(partial, 0.0F, 1.0F);
      pitchDeg = Mth.m_14179_(this.partial, clone.f_19860_, clone.m_146909_());
      bodyYawDeg = Mth.m_14189_(this.partial, clone.f_20884_, clone.f_20883_);
      // Head yaw is taken relative to the interpolated body yaw.
      netHeadYawDeg = Mth.m_14177_(Mth.m_14189_(this.partial, clone.f_20886_, clone.f_20885_) - bodyYawDeg);
      walkSpeed = Math.min(1.0F, clone.f_267362_.m_267711_(this.partial));
      walkPos = clone.f_267362_.m_267590_(this.partial);
      // setupAnim runs after all the pose inputs above are set, so layers evaluated here see this
      // frame's values.
      stack.setupAnim(this.partial);
      lastBank = reverse.bank(this.partial);
      if (blending()) {
        clipBlendFrames++;
      }
      Blend b = newest;
      // Reports 1 when no fade is running, otherwise the eased weight of the newest fade.
      lastBlendWeight = b == null || !b.running() ? 1.0F : b.weight(this.partial);
    }

    private boolean blending() {
      Blend b = newest;
      return b != null && b.running();
    }

    private void update(SupermanClone27 clone) {
      tick = clone.f_19797_;
      gameTime = clone.m_9236_().m_46467_();
      int nextAction = clone.action();
      if (nextAction != action) {
        // actionStart is rebuilt from the clone's own action age, with negative ages taken as 0;
        // gameTime 500 and age 12.7 give 500 − 12 = 488.
        actionStart = gameTime - Math.max(0, (int) Math.floor(clone.actionAge(0.0F)));
      }
      action = nextAction;
      if (action != 0) {
        actionStart = gameTime - Math.max(0, (int) Math.floor(clone.actionAge(0.0F)));
      }

      int nextIntent = clone.intent();
      if (nextIntent != 0) {
        long start = gameTime - (long) Math.floor(clone.intentAge(0.0F));
        // A windup start is recorded and counted only when the intent value changes or none was in
        // progress, so a steady intent keeps its first start.
        if (nextIntent != intent || intentStart == Long.MIN_VALUE) {
          intentStart = start;
          windupClips++;
          lastWindupClip = String.valueOf(nextIntent);
        }
        lastIntent = nextIntent;
        lastIntentStart = intentStart;
        lastIntentTicks = clone.intentTicks();
      } else {
        // When intent clears, the last windup is kept unless a different action has begun.
        intentStart = Long.MIN_VALUE;
        if (action != 0 && action != lastIntent) {
          lastIntent = 0;
          lastIntentStart = Long.MIN_VALUE;
        }
      }
      intent = nextIntent;
      alive = clone.m_6084_() && !clone.m_213877_();
      flying = alive && clone.flying();
      onGround = clone.m_20096_();
      inFluid = clone.m_20069_() || clone.m_20077_();
      absorbing = clone.absorbing();
      targetId = clone.targetId();
      headYaw = clone.f_20885_;
      Vec3 velocity = clone.m_20184_();
      velX = velocity.f_82479_;
      velY = velocity.f_82480_;
      velZ = velocity.f_82481_;
      // Each direction uses whichever is larger, the position change since the previous tick or
      // the velocity, so a clone moved with zero velocity still reads as moving.
      double dx = clone.m_20185_() - clone.f_19854_;
      double dz = clone.m_20189_() - clone.f_19856_;
      if (dx * dx + dz * dz < velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_) {
        dx = velocity.f_82479_;
        dz = velocity.f_82481_;
      }
      double dy = clone.m_20186_() - clone.f_19855_;
      if (Math.abs(dy) < Math.abs(velocity.f_82480_)) {
        dy = velocity.f_82480_;
      }
      // Non-finite values are zeroed so they cannot spread into the smoothed speeds.
      if (!Double.isFinite(dx) || !Double.isFinite(dz)) {
        dx = 0.0;
        dz = 0.0;
      }
      if (!Double.isFinite(dy)) {
        dy = 0.0;
      }
      moveX = dx;
      moveZ = dz;
      // Horizontal speed is capped at 2 and moves a quarter of the gap per step (0 toward 1 reads
      // 0.25, then 0.4375); vertical moves 0.3 of the gap toward dy bounded to -2..2.
      double measured = Math.min(2.0, Math.hypot(dx, dz));
      speed += (measured - speed) * 0.25;
      vy += (Mth.m_14008_(dy, -2.0, 2.0) - vy) * 0.3;
      lastSpeed = speed;
      lastVerticalSpeed = vy;

      int act = action;
      // With no action running, a laser or blast intent counts as well, so motion, heat and combat
      // get the flag during the windup.
      boolean laserNow = laser(act) || (act == 0 && laser(intent));
      boolean blastNow = blast(act) || (act == 0 && blast(intent));
      boolean clap = act == 8;
      boolean grab = act == 9;
      // Layers are updated in the same order as their stack priorities; the clap and grab flags
      // (codes 8 and 9) only reach transition here.
      motion.update(alive, flying, onGround, laserNow);
      // Jumps are tracked only when alive, not flying, not in fluid and not lasering.
      jump.update(alive && !flying && !inFluid && !laserNow, onGround, velY);
      transition.update(alive, flying && !onGround, onGround,
          laserNow || blastNow || clap || grab);
      heat.update(alive && laserNow);
      breathLayer.update();
      stance.update();
      combat.update(alive, blastNow);
      reverse.update();
      dive.update();
      blastArms.update();
      blastLife.update();
      solar.update();
      // this. is needed because the local clap and grab booleans shadow the layer fields.
      this.clap.update();
      this.grab.update();
      punch.update();
      combo.update();
    }
  }
}
