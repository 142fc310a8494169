/*
 * Drives a player-animation layer for the rig's action 10: while the rig is alive and in that
 * action, its action age t (0 to 135 ticks) selects a pose that is written to bone transforms.
 * setupAnim samples the pose into the shared pose array, layers sway and flutter on top, derives
 * the blend weight and then the head angles, and caches t so repeated calls for the same time do
 * nothing. get3DTransform reads that cached state and blends each known bone from the incoming
 * transform toward it; reset clears the cache so nothing is applied until the next setupAnim.
 */
package dev.brivilia.combo24;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.clone27.client.CloneAnimator37;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class CloneCombo40 implements IAnimation {
    private final CloneAnimator37.Rig rig;
    /**
     * Channels filled by ComboPose.sample and read by get3DTransform and headTrack: 0–3 right arm
     * (3 is bend), 4–7 left arm (7 is bend), 8–11 body (11 is bend), 12–15 legs (13 and 15 are
     * bends), 16 the body height and 17 the head-tracking blend.
     */
    private final float[] pose = new float[18];
    /**
     * NaN means nothing has been sampled; since NaN never equals a time, the first setupAnim after
     * construction or reset always runs.
     */
    private double frameT = Double.NaN;
    private float weight;
    private float headX;
    private float headY;

    public CloneCombo40(CloneAnimator37.Rig rig) { this.rig = rig; }

    public void reset() { frameT = Double.NaN; }
    public void update() {}

    /**
     * Depends only on t and touches no instance state: progress over ticks 89–95 scaled down by
     * the smooth step over 120–125.
     */
    public static float gripWeight(double t) {
        return (float) (Combo24Math.progress(t, 89, 95) * (1.0 - ComboPath37.smooth(t, 120.0, 125.0)));
    }

    private double time(float partial) {
        CloneAnimator37.Rig current = rig;
        // Returns -1 for a dead rig or any other action, which every caller treats as inactive.
        return current.alive() && current.action() == 10 ? current.actionAge(partial) : -1.0;
    }

    /**
     * Uses partial 0, so activity is judged on the whole-tick age even while rendering between
     * ticks.
     */
    @Override public boolean isActive() { double t = time(0.0F); return t >= 0.0 && t <= 135.0; }

    @Override
    public void setupAnim(float partial) {
        double t = time(partial);
        // Negative time leaves the previous pose and frameT untouched; an unchanged time skips
        // recomputation, so several calls per frame cost one sample.
        if (t < 0.0 || t == frameT) return;
        frameT = t;
        float[] angles = pose;
        Combo24Client.ComboPose.sample(Combo24Client.ComboPose.poseTime(t), angles);
        // Gentle sway while hovering between strikes.
        double hover = ComboPath37.smooth(t, 28.5, 31.0) * (1.0 - ComboPath37.smooth(t, 34.0, 36.0))
                + ComboPath37.smooth(t, 46.0, 51.0) * (1.0 - ComboPath37.smooth(t, 55.0, 57.5))
                + ComboPath37.smooth(t, 75.0, 80.0) * (1.0 - ComboPath37.smooth(t, 82.5, 84.5));
        // Each window is a smooth rise times one minus a smooth fall, so the sway acts only inside
        // the three hover spans; differing phases keep limbs out of step.
        if (hover > 0.0) {
            float hoverF = (float) hover;
            angles[8]  += hoverF * 0.05F * (float) Math.sin(t * 0.35);
            angles[12] += hoverF * 0.10F * (float) Math.sin(t * 0.30);
            angles[14] += hoverF * 0.10F * (float) Math.sin(t * 0.30 + 1.3);
            angles[15] += hoverF * 0.08F * (float) Math.sin(t * 0.30 + 0.6);
            angles[16] += hoverF * 0.03F * (float) Math.sin(t * 0.35);
            angles[6]  += hoverF * 0.05F * (float) Math.sin(t * 0.40);
        }
        // Faster leg flutter (sine rate 1.1 against 0.30–0.40 above) for roughly ticks 103 to
        // 115.5.
        double flutter = ComboPath37.smooth(t, 103.0, 105.0) * (1.0 - ComboPath37.smooth(t, 113.5, 115.5));
        if (flutter > 0.0) {
            angles[12] += (float) (flutter * 0.06 * Math.sin(t * 1.1));
            angles[14] += (float) (flutter * 0.06 * Math.sin(t * 1.1 + 1.7));
        }
        // Adds 0.55·sin(π·s) to body roll, with s from seg over 86.5–90: 0 at s = 0 or 1, 0.55 at
        // s = 0.5.
        angles[10] += (float) (0.55 * Math.sin(Math.PI * ComboPath37.seg(t, 86.5, 90.0)));
        // Must be set before headTrack, which reads it to undo the body's weighted rotation.
        weight = (float) (Combo24Math.progress(t, 0, 4) * (1.0 - Combo24Math.progress(t, 129, 135)));
        headTrack(t, partial);
        // Counts recomputed frames only; skipped calls do not increment it.
        CloneAnimator37.comboFrames += 1L;
    }

    private void headTrack(double t, float partial) {
        float blendWeight = weight;
        float[] angles = pose;
        double trackX = 0.0;
        double trackY = 0.0;
        LivingEntity target = rig.target();
        if (target != null) {
            Vec3 eye = rig.position(partial).m_82520_(0.0, 1.62, 0.0);
            Vec3 head = target.m_20318_(partial).m_82520_(0.0, target.m_20192_(), 0.0);
            double dx = head.f_82479_ - eye.f_82479_;
            double dy = head.f_82480_ - eye.f_82480_;
            double dz = head.f_82481_ - eye.f_82481_;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Removing the caster tilt and the weighted body pitch makes the head pitch relative
            // to the tilted body rather than the world.
            double lean = -Combo24Math.casterTilt(t) - angles[8] * blendWeight;
            // The 0.0001 floor keeps atan2 defined when the target is straight above or below,
            // giving about ±π/2.
            double pitch = Math.atan2(-dy, Math.max(0.0001, horizontal));
            // Example: dx 0, dz 1 gives 0 degrees; dx -1, dz 0 gives 90.
            double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
            double bodyYaw = rig.bodyYawDeg() - Math.toDegrees(angles[9] * blendWeight);
            double relYaw = Math.toRadians(Mth.m_14175_(targetYaw - bodyYaw));
            // Pitch is held to -1.0…1.1 rad and yaw to ±1.1 rad; with no target both stay 0.
            trackX = Mth.m_14008_(pitch - lean, -1.0, 1.1);
            trackY = Mth.m_14008_(relYaw, -1.1, 1.1);
        }
        // angles[17] weights the two sources: at 0 the head counter-rotates against body pitch and
        // yaw by 0.65 and 0.5, at 1 it takes the tracked angles.
        double track = angles[17];
        headX = (float) Mth.m_14139_(track, -angles[8] * 0.65F, trackX);
        headY = (float) Mth.m_14139_(track, -angles[9] * 0.50F, trackY);
    }

    /**
     * Per-axis linear blend: amount 0 keeps previous, 1 gives the new values; previous x 2, x -5,
     * amount 0.5 gives -1.5.
     */
    public static Vec3f blend(Vec3f previous, float x, float y, float z, float amount) {
        return new Vec3f(
                previous.getX() + (x - previous.getX()) * amount,
                previous.getY() + (y - previous.getY()) * amount,
                previous.getZ() + (z - previous.getZ()) * amount);
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType kind, float partial, Vec3f previous) {
        // Passes the incoming transform through while inactive or before the first sample after
        // reset.
        if (!isActive() || Double.isNaN(frameT)) return previous;
        float[] angles = pose;
        float blendWeight = weight;

        if (kind == TransformType.POSITION) {
            Vec3f result = switch (bone) {
                // Positions are fixed rest offsets; only the body's vertical offset comes from the
                // pose.
                case "torso", "head" -> blend(previous, 0.0F, 0.0F, 0.0F, blendWeight);
                case "body" -> blend(previous, 0.0F, angles[16], 0.0F, blendWeight);
                case "rightArm" -> blend(previous, -5.0F, 2.0F, 0.0F, blendWeight);
                case "leftArm" -> blend(previous, 5.0F, 2.0F, 0.0F, blendWeight);
                case "rightLeg" -> blend(previous, -1.9F, 12.0F, 0.0F, blendWeight);
                case "leftLeg" -> blend(previous, 1.9F, 12.0F, 0.0F, blendWeight);
                default -> previous;
            };
            return result;
        }

        if (kind == TransformType.BEND) {
            float bend;
            switch (bone) {
                case "torso" -> bend = 0.0F;
                case "body" -> bend = angles[11];
                case "rightArm" -> bend = -angles[3];
                case "leftArm" -> bend = -angles[7];
                case "rightLeg" -> bend = angles[13];
                case "leftLeg" -> bend = angles[15];
                default -> { return previous; }
            }
            return blend(previous, 0.0F, bend, 0.0F, blendWeight);
        }

        if (kind != TransformType.ROTATION) return previous;
        float x;
        float y;
        float z;
        // Torso takes 12% of body pitch and 18% of body yaw; legs get a fixed ±0.06 roll; unknown
        // bones pass through.
        switch (bone) {
            case "torso" -> {
                x = angles[8] * 0.12F;
                y = angles[9] * 0.18F;
                z = 0.0F;
            }
            case "body" -> {
                x = angles[8];
                y = angles[9];
                z = angles[10];
            }
            case "head" -> {
                x = headX;
                y = headY;
                z = 0.0F;
            }
            case "rightArm" -> {
                x = angles[0];
                y = angles[1];
                z = angles[2];
            }
            case "leftArm" -> {
                x = angles[4];
                y = angles[5];
                z = angles[6];
            }
            case "rightLeg" -> {
                x = angles[12];
                y = 0.0F;
                z = 0.06F;
            }
            case "leftLeg" -> {
                x = angles[14];
                y = 0.0F;
                z = -0.06F;
            }
            default -> { return previous; }
        }
        return blend(previous, x, y, z, blendWeight);
    }
}
