/*
 * Drives a player's bones during the Titan event as a PlayerAnimator layer. Each bone query goes
 * through get3DTransform, which checks the layer is active, calls setupAnim to refresh a cached
 * snapshot of the pose and event weight from TitanClient43, then sends the bone to the caster or
 * victim mapping. A caster layer copies the pose's 29-value array, while a victim layer copies
 * four limb arrays of four values each. Angles are converted from degrees to radians and blended
 * over the incoming transform.
 */
package dev.brivilia.ironman43.titan.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.ironman43.titan.TitanPose43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Titan pose as a PlayerAnimator layer. The caster's bones are driven from
 * {@link TitanPose43#p}; the victim's limbs from the pose's target limb angles.
 * Each bone is blended toward the pose by the event weight.
 */
public final class TitanLayer43 implements IAnimation {

  static final ResourceLocation KEY = new ResourceLocation("brivilia", "ironman43_titan");
  /** The victim's layer, installed one priority above the caster's. */
  static final ResourceLocation VICTIM_KEY = new ResourceLocation("brivilia", "ironman43_titan_victim");
  public static final int PRIORITY = 1265;
  public static final int VICTIM_PRIORITY = 1266;
  static final float DEG_TO_RAD = (float) (Math.PI / 180);

  final AbstractClientPlayer player;
  final boolean victim;
  // caster pose in degrees: [0..2]=body rotation, [3..4]=body position, [5..7]=torso,
  // [8]=head pitch, [10..14]=right arm, [15..19]=left arm, [20..23]=right leg,
  // [24..27]=left leg, [28]=body bend
  private final float[] bones = new float[29];
  // victim: rotation x/y/z and bend per limb [0]=rightArm [1]=leftArm [2]=rightLeg [3]=leftLeg
  private final double[][] limbs = new double[4][4];
  private float weight;
  /**
   * NaN never equals any float, so the first setupAnim call always passes the cache check, even
   * when the tick happens to match.
   */
  private float partialCached = Float.NaN;
  private int tickCached = Integer.MIN_VALUE;

  TitanLayer43(AbstractClientPlayer player, boolean victim) {
    this.player = player;
    this.victim = victim;
  }

  /** Install once per player. */
  static void install(AbstractClientPlayer player, boolean victim) {
    // Separate keys let one player carry both a caster and a victim layer at once.
    ResourceLocation key = victim ? VICTIM_KEY : KEY;
    var data = PlayerAnimationAccess.getPlayerAssociatedData(player);
    // Returns early when this player already has a layer under the key, so repeated calls do not
    // stack duplicate layers; installs counts only layers actually added.
    if (data.get(key) instanceof TitanLayer43 own && own.player == player) return;
    TitanLayer43 layer = new TitanLayer43(player, victim);
    data.set(key, layer);
    PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(victim ? VICTIM_PRIORITY : PRIORITY, layer);
    installs++;
  }

  /**
   * These are static, so they are shared by every layer: frames counts caster refreshes,
   * victimFrames counts victim refreshes.
   */
  public static long installs, frames, victimFrames;
  public static float lastBodyPitch, lastWeight;
  // last beat name seen on the local player
  public static String lastBeat = "";

  @Override public boolean isActive() {
    // Activity is judged with a partial of 0, while setupAnim uses the frame's own partial.
    return !player.m_213877_() && TitanClient43.weight(player, victim, 0) > 0;
  }

  @Override public void setupAnim(float partial) {
    // once per partial tick and entity tick
    if (partial == partialCached && player.f_19797_ == tickCached) return;
    partialCached = partial;
    tickCached = player.f_19797_;
    weight = Mth.m_14036_(TitanClient43.weight(player, victim, partial), 0f, 1f);
    TitanPose43 a = TitanClient43.poseFor(player, victim, partial);
    // Without a pose the weight is forced to zero, so every bone returns its incoming transform;
    // the arrays keep their last values.
    if (a == null) { weight = 0; return; }
    if (victim) {
      System.arraycopy(a.tRArm, 0, limbs[0], 0, 4);
      System.arraycopy(a.tLArm, 0, limbs[1], 0, 4);
      System.arraycopy(a.tRLeg, 0, limbs[2], 0, 4);
      System.arraycopy(a.tLLeg, 0, limbs[3], 0, 4);
      victimFrames++;
      return;
    }
    // The pose's p array must hold at least 29 entries.
    System.arraycopy(a.p, 0, bones, 0, 29);
    frames++;
    // local player only
    if (player == Minecraft.m_91087_().f_91074_) {
      lastBodyPitch = bones[0];
      lastWeight = weight;
      // a.beat must be a valid index into BEAT_NAMES.
      lastBeat = TitanPose43.BEAT_NAMES[a.beat];
    }
  }

  /** Blend from the incoming transform toward the given values by {@code weight}. */
  private static Vec3f mix(Vec3f from, float x, float y, float z, float weight) {
    // At full weight the incoming transform is dropped entirely; below that, each axis moves from
    // prev toward the target by weight.
    if (weight >= 1) return new Vec3f(x, y, z);
    return new Vec3f(Mth.m_14179_(weight, from.getX(), x),
        Mth.m_14179_(weight, from.getY(), y),
        Mth.m_14179_(weight, from.getZ(), z));
  }

  @Override public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f prev) {
    if (!isActive()) return prev;
    setupAnim(partial);
    float weight = this.weight;
    if (weight <= 0) return prev;
    return victim ? victimBone(bone, type, prev, weight) : casterBone(bone, type, prev, weight);
  }

  private Vec3f casterBone(String bone, TransformType type, Vec3f prev, float weight) {
    float[] bones = this.bones;
    return switch (bone) {
      // Rotation maps bones[1] to z and bones[2] to y; position leaves x unchanged from 0 and uses
      // bones[3] and bones[4] for y and z.
      case "body" ->
        (type == TransformType.ROTATION)
            ? mix(prev, bones[0] * DEG_TO_RAD, bones[2] * DEG_TO_RAD, bones[1] * DEG_TO_RAD, weight)
            : (type == TransformType.POSITION)
                ? mix(prev, 0, bones[3], bones[4], weight)
                : (type == TransformType.BEND)
                    ? mix(prev, 0, bones[28] * DEG_TO_RAD, 0, weight)
                    : prev;
      case "torso" ->
        (type == TransformType.ROTATION)
            ? mix(prev, bones[5] * DEG_TO_RAD, bones[6] * DEG_TO_RAD, bones[7] * DEG_TO_RAD, weight)
            : (type == TransformType.BEND)
                ? mix(prev, 0, 0, 0, weight) : prev;
      case "head" ->
        (type == TransformType.ROTATION)
            ? mix(prev, bones[8] * DEG_TO_RAD, 0, 0, weight) : prev;
      case "rightArm", "leftArm" -> {
        // Rotation reads o to o+2. Bend puts o+4 on x and o+3 on y, so the left arm bends from
        // bones[19] and bones[18].
        int o = "rightArm".equals(bone) ? 10 : 15;
        if (type == TransformType.ROTATION)
          yield mix(prev, bones[o] * DEG_TO_RAD, bones[o + 1] * DEG_TO_RAD, bones[o + 2] * DEG_TO_RAD, weight);
        if (type == TransformType.BEND)
          yield mix(prev, bones[o + 4] * DEG_TO_RAD, bones[o + 3] * DEG_TO_RAD, 0, weight);
        yield prev;
      }
      case "rightLeg", "leftLeg" -> {
        // Leg bend uses only o+3, on the y axis: bones[23] or bones[27].
        int o = "rightLeg".equals(bone) ? 20 : 24;
        if (type == TransformType.BEND)
          yield mix(prev, 0, bones[o + 3] * DEG_TO_RAD, 0, weight);
        if (type == TransformType.ROTATION)
          yield mix(prev, bones[o] * DEG_TO_RAD, bones[o + 1] * DEG_TO_RAD, bones[o + 2] * DEG_TO_RAD, weight);
        yield prev;
      }
      default -> prev;
    };
  }

  private Vec3f victimBone(String bone, TransformType type, Vec3f prev, float weight) {
    int limb = switch (bone) {
      case "rightArm" -> 0;
      case "leftArm" -> 1;
      case "rightLeg" -> 2;
      case "leftLeg" -> 3;
      default -> -1;
    };
    // The victim's body, torso and head are left to lower layers.
    if (limb < 0) return prev;
    double[] v = limbs[limb];
    if (type == TransformType.ROTATION)
      return mix(prev, (float) v[0] * DEG_TO_RAD, (float) v[1] * DEG_TO_RAD, (float) v[2] * DEG_TO_RAD, weight);
    // For example, an arm value of +30 becomes a bend of 0, and a leg value of -30 also becomes 0.
    if (type == TransformType.BEND)
      // arms bend only negative, legs only positive
      return (limb < 2)
          ? mix(prev, 0, (float) Math.min(0, v[3]) * DEG_TO_RAD, 0, weight)
          : mix(prev, 0, (float) Math.max(0, v[3]) * DEG_TO_RAD, 0, weight);
    return prev;
  }
}
