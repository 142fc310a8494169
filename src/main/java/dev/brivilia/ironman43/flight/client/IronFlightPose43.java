/*
 * Poses a flying player as one animation layer, which install adds to that player's stack. Every
 * bone query in get3DTransform calls setupAnim, and setupAnim refills the pose array from the
 * player's IronFlightVis43 entry only when the partial tick or the tick count has changed. It then
 * adds an idle bob and yaw corrections. Each bone reads its part of the array in degrees and
 * blends it over the previous layer's value by the flight weight.
 */
package dev.brivilia.ironman43.flight.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/// Player animation layer that poses the body while flying. Pose values come
/// from {@link IronFlightVis43} in degrees and are blended over the previous
/// layers by the current flight weight.
public final class IronFlightPose43 implements IAnimation {

    static final ResourceLocation KEY = new ResourceLocation("brivilia", "ironman43_flight_pose");
    /** Priority of this layer in the player animation stack. */
    public static final int PRIORITY = 1180;
    /**
     * Degrees-to-radians factor, π/180.
     */
    static final float D = 0.017453292F;
    static final float HEAD_BACK_LIMIT = -80f * D;

    final AbstractClientPlayer player;
    /**
     * Pose slots: 0 to 4 body, 5 to 7 torso, 8 and 9 head, 10 to 14 right arm, 15 to 19 left arm,
     * 20 to 23 right leg, 24 to 27 left leg, 28 body bend.
     */
    private final float[] p = new float[29];
    private float w, lock;
    private float partialCached = Float.NaN;
    private int tickCached = Integer.MIN_VALUE;

    /** Yaw corrections: the body cancels the head/body offset and the smoothing lag,
     *  the head cancels the lag alone. */
    private float yawFix, headYaw;

    public static long installs, frames;
    public static float lastBodyPitchDeg, lastBodyRollDeg, lastWeight;

    IronFlightPose43(AbstractClientPlayer player) {
        this.player = player;
    }

    static void install(AbstractClientPlayer p) {
        var data = PlayerAnimationAccess.getPlayerAssociatedData(p);
        // The tick calls this every frame, so it returns early when this same player object
        // already owns the stored layer.
        if (data.get(KEY) instanceof IronFlightPose43 own && own.player == p) return;
        var pose = new IronFlightPose43(p);
        data.set(KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
        installs++;
    }

    IronFlightVis43 vis() {
        return IronFlightVis43.get(player.m_19879_());
    }

    @Override
    public boolean isActive() {
        IronFlightVis43 v = vis();
        // Active only while the player has an entry, m_213877_ is false, and the entry's smoothing
        // reports active.
        return v != null && !player.m_213877_() && v.smooth.active(v);
    }

    @Override
    public void setupAnim(float partial) {
        IronFlightVis43 v = vis();
        if (v == null) { w = 0f; return; }
        // Several bones are queried per frame with the same partial tick, so the pose is computed
        // once for each partial and tick pair.
        if (partial == partialCached && player.f_19797_ == tickCached) return;
        partialCached = partial;
        tickCached = player.f_19797_;

        v.pose(partial, p);
        w = Mth.m_14036_(v.weight(partial), 0f, 1f);
        lock = v.legLock(IronFlightVis43.time(partial));

        // Idle bob layered over the pose.
        float k = v.smooth.bob;
        if (k > 0.001f) {
            double t = player.f_19797_ + (double) partial;
            p[3] += 0.03f * k * (float) Math.sin(t * 0.16);
            p[12] += 2.5f * k * (float) Math.sin(t * 0.21);
            p[17] -= 2.5f * k * (float) Math.sin(t * 0.17 + 1.3);
            p[10] += 2.0f * k * (float) Math.sin(t * 0.13 + 0.7);
            p[15] += 2.0f * k * (float) Math.sin(t * 0.15 + 2.1);
            p[1] += 1.2f * k * (float) Math.sin(t * 0.11);
            p[20] += 1.5f * k * (float) Math.sin(t * 0.12 + 0.4);
        }
        float head = Mth.m_14189_(partial, player.f_20886_, player.f_20885_);
        float body = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        float lag = v.smooth.yawLag();
        yawFix = -Mth.m_14177_(head - body) - lag;
        headYaw = -lag;
        frames++;

        Minecraft mc = Minecraft.m_91087_();
        if (player == mc.f_91074_) {
            lastBodyPitchDeg = p[0];
            lastBodyRollDeg = p[1];
            lastWeight = w;
        }
    }

    private static Vec3f mix(Vec3f a, float x, float y, float z, float w) {
        // At full weight the target replaces prev outright; below it, each component is combined
        // with prev by Mth.m_14179_ using w.
        if (w >= 1f) return new Vec3f(x, y, z);
        return new Vec3f(Mth.m_14179_(w, a.getX(), x), Mth.m_14179_(w, a.getY(), y), Mth.m_14179_(w, a.getZ(), z));
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f prev) {
        if (!isActive()) return prev;
        setupAnim(partial);
        float w = this.w;
        if (w <= 0f) return prev;
        float[] p = this.p;

        return switch (bone) {
            case "body" -> switch (type) {
                // Pitch comes from p[0], yaw from p[2] plus yawFix, and roll from p[1].
                case ROTATION -> mix(prev, p[0] * D, (p[2] + yawFix) * D, p[1] * D, w);
                case POSITION -> mix(prev, 0f, p[3], p[4], w);
                case BEND -> mix(prev, 0f, p[28] * D, 0f, w);
                default -> prev;
            };
            case "torso" -> switch (type) {
                case ROTATION -> mix(prev, p[5] * D, p[6] * D, p[7] * D, w);
                case BEND -> mix(prev, 0f, 0f, 0f, w); // reset the inherited bend
                default -> prev;
            };
            case "head" -> {
                if (type == TransformType.ROTATION) {
                    float follow = p[9];
                    // Example: with p[8] = -30°, a follow value of 1 and an incoming pitch of -1.2
                    // rad, the sum of about -1.72 rad is held at the -80° limit, about -1.40 rad.
                    float x = Math.max(HEAD_BACK_LIMIT, p[8] * D + prev.getX() * follow);
                    yield mix(prev, x, headYaw * D, 0f, w);
                }
                yield prev;
            }
            case "rightArm", "leftArm" -> {
                boolean right = "rightArm".equals(bone);
                int o = right ? 10 : 15;
                if (type == TransformType.ROTATION) {
                    float x = p[o] * D, y = p[o + 1] * D, z = p[o + 2] * D;
                    IronFlightVis43 v = vis();
                    if (v != null) {
                        // The blended arm rotation is also stored in the entry's armOut, at index
                        // 0 for the right arm and 1 for the left.
                        float[] out = v.armOut[right ? 0 : 1];
                        out[0] = Mth.m_14179_(w, prev.getX(), x);
                        out[1] = Mth.m_14179_(w, prev.getY(), y);
                        out[2] = Mth.m_14179_(w, prev.getZ(), z);
                    }
                    yield mix(prev, x, y, z, w);
                }
                if (type == TransformType.BEND)
                    yield mix(prev, p[o + 4] * D, p[o + 3] * D, 0f, w);
                yield prev;
            }
            case "rightLeg", "leftLeg" -> {
                boolean right = "rightLeg".equals(bone);
                int o = right ? 20 : 24;
                if (type == TransformType.ROTATION)
                    yield mix(prev, p[o] * D, p[o + 1] * D, p[o + 2] * D, w);
                if (type == TransformType.BEND)
                    yield mix(prev, 0f, p[o + 3] * D, 0f, w);
                yield prev;
            }
            default -> prev;
        };
    }
}
