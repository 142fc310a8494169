/*
 * Defines a humanoid model whose arms and legs are each split into an upper part and a child lower
 * part, with slightly enlarged overlay boxes on several parts, and poses it every frame. Each pose
 * call first restores the base pivots and then runs the HumanoidModel defaults with head yaw
 * capped at 80. When the clone has an active CloneAnimator37 rig, the rig's positions, rotations
 * and bends override that pose. For action 10 in a set age window, the right arm is then blended
 * toward aiming at the target. The static fields are shared by every instance; most record the
 * last pose or count frames, and two are scratch objects reused by grip().
 */
package dev.brivilia.clone27.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.combo24.CloneCombo40;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CloneModel27 extends HumanoidModel<SupermanClone27> {
    /**
     * The texture sheet is 128 by 64; every u,v offset passed to box() in layer() lies on this
     * sheet.
     */
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 64;

    /**
     * These child lookups rely on the "forearm" and "shin" names created in layer(), so renaming a
     * child there breaks construction here.
     */
    public final ModelPart rightForearm = f_102811_.m_171324_("forearm");
    public final ModelPart leftForearm = f_102812_.m_171324_("forearm");
    public final ModelPart rightShin = f_102813_.m_171324_("shin");
    public final ModelPart leftShin = f_102814_.m_171324_("shin");

    /**
     * Static pose statistics updated on every m_6973_ call; they hold the last values written by
     * any instance.
     */
    public static long poseFrames;
    public static long gripFrames;
    public static long animatedFrames;
    public static float lastElbow;
    public static float lastKnee;
    public static double lastReach;
    public static float lastRightArmPitch;
    public static float lastTorsoPitch;
    public static long bendClamps;
    public static long headClampFrames;
    /**
     * Start values outside the clamped ranges (elbow -2.4..0, knee 0..2.4), so the first posed
     * frame always replaces them.
     */
    public static float maxElbow = -10.0F;
    public static float minKnee = 10.0F;
    public static float lastTorsoBend;
    /**
     * Reused scratch objects for grip(), which avoids allocating per frame; their contents only
     * matter within one grip() call.
     */
    private static final Matrix4f INVERSE = new Matrix4f();
    private static final Vector3f LOCAL = new Vector3f();

    public CloneModel27(ModelPart root) {
        super(root);
    }

    /**
     * Builds the mesh: head with brow and crest, hat, body with plate, and four limbs of two
     * 4-wide boxes each. The last box() argument inflates overlay copies (0.22 to 0.38) so they
     * sit just outside the base box.
     */
    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition head = root.m_171599_("head",
                box(0, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, 0.0F), PartPose.f_171404_);
        head.m_171599_("brow",
                box(0, 36, -4.0F, -6.1F, -4.95F, 8, 1, 1, 0.0F), PartPose.f_171404_);
        head.m_171599_("crest",
                box(18, 36, -0.5F, -8.95F, -4.2F, 1, 1, 8, 0.0F), PartPose.f_171404_);
        root.m_171599_("hat", box(32, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, 0.35F), PartPose.f_171404_);

        PartDefinition body = root.m_171599_("body",
                box(0, 20, -4.0F, 0.0F, -2.0F, 8, 12, 4, 0.0F), PartPose.f_171404_);
        body.m_171599_("plate",
                box(24, 20, -4.0F, 0.0F, -2.0F, 8, 12, 4, 0.28F), PartPose.f_171404_);

        PartDefinition rightArm = root.m_171599_("right_arm",
                box(64, 0, -3.0F, -2.0F, -2.0F, 4, 6, 4, 0.0F),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        rightArm.m_171599_("shoulder",
                box(96, 0, -3.0F, -2.0F, -2.0F, 4, 6, 4, 0.38F), PartPose.f_171404_);
        // The forearm pivots 4 units below the shoulder pivot, while the upper arm box is 6 tall,
        // so the two boxes overlap by 2 units and the elbow bend shows no gap.
        PartDefinition rightForearm = rightArm.m_171599_("forearm",
                box(64, 10, -3.0F, 0.0F, -2.0F, 4, 6, 4, 0.0F),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F));
        rightForearm.m_171599_("glove",
                box(96, 10, -3.0F, 0.0F, -2.0F, 4, 6, 4, 0.24F), PartPose.f_171404_);

        PartDefinition leftArm = root.m_171599_("left_arm",
                box(80, 0, -1.0F, -2.0F, -2.0F, 4, 6, 4, 0.0F),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        leftArm.m_171599_("shoulder",
                box(112, 0, -1.0F, -2.0F, -2.0F, 4, 6, 4, 0.38F), PartPose.f_171404_);
        PartDefinition leftForearm = leftArm.m_171599_("forearm",
                box(80, 10, -1.0F, 0.0F, -2.0F, 4, 6, 4, 0.0F),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F));
        leftForearm.m_171599_("glove",
                box(112, 10, -1.0F, 0.0F, -2.0F, 4, 6, 4, 0.24F), PartPose.f_171404_);

        PartDefinition rightLeg = root.m_171599_("right_leg",
                box(48, 20, -2.0F, 0.0F, -2.0F, 4, 6, 4, 0.0F),
                PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        // The shin pivots at the bottom of the 6-tall thigh box, so knee rotation turns about the
        // thigh's lower edge.
        PartDefinition rightShin = rightLeg.m_171599_("shin",
                box(64, 20, -2.0F, 0.0F, -2.0F, 4, 6, 4, 0.0F),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));
        rightShin.m_171599_("boot",
                box(96, 20, -2.0F, 0.0F, -2.0F, 4, 6, 4, 0.22F), PartPose.f_171404_);

        PartDefinition leftLeg = root.m_171599_("left_leg",
                box(80, 20, -2.0F, 0.0F, -2.0F, 4, 6, 4, 0.0F),
                PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        PartDefinition leftShin = leftLeg.m_171599_("shin",
                box(112, 20, -2.0F, 0.0F, -2.0F, 4, 6, 4, 0.0F),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));
        leftShin.m_171599_("boot",
                box(48, 30, -2.0F, 0.0F, -2.0F, 4, 6, 4, 0.22F), PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Sets the texture offset and adds one cube with the given origin, size and inflation.
     */
    private static CubeListBuilder box(int u, int v,
            float x, float y, float z, int w, int h, int d, float grow) {
        return CubeListBuilder.m_171558_().m_171514_(u, v)
                .m_171488_(x, y, z, w, h, d, new CubeDeformation(grow));
    }

    /**
     * Delegates to CloneAnimator37.ease so the grip fade here uses the same curve as the animator.
     */
    static float ease(double value, double start, double end) {
        return CloneAnimator37.ease(value, start, end);
    }

    /**
     * Pivots are reset every frame because apply() and upperBend() overwrite positions; without
     * this, the waist fold would build up from frame to frame.
     */
    private void resetPivots() {
        f_102808_.m_104227_(0.0F, 0.0F, 0.0F);
        f_102808_.f_104205_ = 0.0F;
        f_102810_.m_104227_(0.0F, 0.0F, 0.0F);
        f_102810_.m_171327_(0.0F, 0.0F, 0.0F);

        f_102811_.m_104227_(-5.0F, 2.0F, 0.0F);
        f_102812_.m_104227_(5.0F, 2.0F, 0.0F);
        // Leg pivots get z = 0.1, not the 0.0 used in layer().
        f_102813_.m_104227_(-1.9F, 12.0F, 0.1F);
        f_102814_.m_104227_(1.9F, 12.0F, 0.1F);
        // The lower limb parts go back to their initial pose, which clears last frame's bend.
        rightForearm.m_233569_();
        leftForearm.m_233569_();
        rightShin.m_233569_();
        leftShin.m_233569_();
    }

    @Override
    public void m_6973_(SupermanClone27 clone, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        resetPivots();
        // Head yaw is wrapped in degrees and capped to ±80 before the default pose sees it; for
        // example 95 becomes 80 and headClampFrames goes up by one.
        float and = Mth.m_14177_(netHeadYaw);
        if (Math.abs(and) > 80.0F) { and = Math.copySign(80.0F, and); headClampFrames++; }
        super.m_6973_(clone, limbSwing, limbSwingAmount, ageInTicks, and, headPitch);
        CloneAnimator37.Rig player = CloneAnimator37.current(clone);
        // The rig is used only when current() returns one and it reports active; otherwise the
        // default pose stands.
        boolean playerInstalled = player != null && player.active();
        if (playerInstalled) {
            apply(player, "head", f_102808_);
            apply(player, "rightArm", f_102811_);
            apply(player, "leftArm", f_102812_);
            apply(player, "rightLeg", f_102813_);
            apply(player, "leftLeg", f_102814_);
            // The rig's 'torso' bone drives the body part.
            apply(player, "torso", f_102810_);
        }
        if (playerInstalled) {
            // A missing bend on a bone defaults to (0,0,0), which maps to zero flexion and zero
            // roll.
            forearm(rightForearm, player.get("rightArm", TransformType.BEND, new Vec3f(0F, 0F, 0F)));
            forearm(leftForearm, player.get("leftArm", TransformType.BEND, new Vec3f(0F, 0F, 0F)));
            shin(rightShin, player.get("rightLeg", TransformType.BEND, new Vec3f(0F, 0F, 0F)));
            shin(leftShin, player.get("leftLeg", TransformType.BEND, new Vec3f(0F, 0F, 0F)));
            // The 'body' bend folds the whole upper body about the waist: torso, head
            // and arms all pivot together.
            Vec3f bodyBend = player.get("body", TransformType.BEND, new Vec3f(0F, 0F, 0F));
            // Only the angle's share along the axis, halved, folds the waist: bend (axis 0, angle
            // 1.0) gives a tilt of 0.5 rad.
            float bTilt = (float) bodyBend.getY() * Mth.m_14089_((float) bodyBend.getX()) * 0.5F;
            // Tilts of 0.0001 rad or less are skipped, so lastTorsoBend keeps the last real fold.
            if (Math.abs(bTilt) > 0.0001F) { upperBend(bTilt); lastTorsoBend = bTilt; }
            animatedFrames++;
        } else {
            rightForearm.f_104203_ = 0;
            leftForearm.f_104203_ = 0;
            rightShin.f_104203_ = 0;
            leftShin.f_104203_ = 0;
        }

        int action = clone.action();
        // ageInTicks minus the clone's f_19797_ counter is the fraction into the current tick;
        // both actionAge and the grip use it.
        double age = clone.actionAge(ageInTicks - clone.f_19797_);
        float incoming = Mth.m_14036_(ageInTicks - clone.f_19797_, 0.0F, 1.0F);
        // The grip runs only for action 10 while the age is in [89, 117); the ease term fades it
        // out over 114 to 117.
        if (action == 10 && age >= 89.0 && age < 117) {
            float gripWeight = CloneCombo40.gripWeight(age)
                    * (1.0F - ease(age, 114.0, 117.0));
            grip(clone, incoming, true, gripWeight);
        }
        // f_102809_ copies the head's final pose, so this must come after the rig, waist fold and
        // grip have all changed the head.
        f_102809_.m_104315_(f_102808_);

        // The last-value fields record the right side only; maxElbow and minKnee take both sides.
        lastElbow = rightForearm.f_104203_;
        lastKnee = rightShin.f_104203_;
        maxElbow = Math.max(maxElbow, Math.max(rightForearm.f_104203_,
                leftForearm.f_104203_));
        minKnee = Math.min(minKnee, Math.min(rightShin.f_104203_,
                leftShin.f_104203_));
        lastRightArmPitch = f_102811_.f_104203_;
        lastTorsoPitch = f_102810_.f_104203_;
        poseFrames++;
    }

    /**
     * Folds the upper body about the waist (y = 12): the body, head and both arms have
     * their pivots rotated about X by the bend and their pitch increased by the same angle.
     */
    private void upperBend(float bend) {
        float cos = Mth.m_14089_(bend);
        float sin = Mth.m_14031_(bend);
        pivotAboutWaist(f_102810_, cos, sin);
        pivotAboutWaist(f_102808_, cos, sin);
        pivotAboutWaist(f_102811_, cos, sin);
        pivotAboutWaist(f_102812_, cos, sin);
        f_102810_.f_104203_ += bend;
        f_102808_.f_104203_ += bend;
        f_102811_.f_104203_ += bend;
        f_102812_.f_104203_ += bend;
    }

    /**
     * Rotates the pivot's (y, z) about the waist at y = 12. The head at (0, 0) with a 0.5 rad bend
     * moves to y = 12 − 12·0.878 ≈ 1.47, z = −12·0.479 ≈ −5.75.
     */
    private static void pivotAboutWaist(ModelPart part, float cos, float sin) {
        float dy = part.f_104201_ - 12.0F;
        float dz = part.f_104202_;
        part.f_104201_ = 12.0F + dy * cos - dz * sin;
        part.f_104202_ = dy * sin + dz * cos;
    }

    /**
     * The part's current values are the fallbacks, so a bone the rig does not animate keeps the
     * pose set so far; rotation fallbacks are wrapped first so they sit in the degree-wrapped
     * range.
     */
    private void apply(CloneAnimator37.Rig player, String bone, ModelPart part) {
        Vec3f position = player.get(bone, TransformType.POSITION,
                new Vec3f(part.f_104200_, part.f_104201_, part.f_104202_));
        part.f_104200_ = (float) position.getX();
        part.f_104201_ = (float) position.getY();
        part.f_104202_ = (float) position.getZ();
        Vec3f rotation = player.get(bone, TransformType.ROTATION,
                new Vec3f(wrap(part.f_104203_), wrap(part.f_104204_), wrap(part.f_104205_)));
        part.m_171327_((float) rotation.getX(), (float) rotation.getY(), (float) rotation.getZ());
    }

    /**
     * Maps the rig's bend (axis, angle) onto the elbow: pitch is angle·cos(axis), clamped
     * to [-2.4, 0]; roll is angle·sin(axis), clamped to ±0.6.
     */
    private static void forearm(ModelPart lower, Vec3f bend) {
        float roll = (float) bend.getX();
        float pitch = (float) bend.getY();
        float flexion = pitch * Mth.m_14089_(roll);
        // A positive flexion would bend the elbow backward, so it becomes 0 and is counted; bend
        // (0, 1.0) gives pitch 0, while (0, −3.0) gives −2.4 after the max.
        if (flexion > 0) { flexion = 0; bendClamps++; }
        lower.f_104203_ = Math.max(flexion, -2.4F);
        lower.f_104205_ = Mth.m_14036_(pitch * Mth.m_14031_(roll), -0.6F, 0.6F);
    }

    /** Same mapping for the knee, with its pitch clamped to [0, 2.4]. */
    private static void shin(ModelPart lower, Vec3f bend) {
        float roll = (float) bend.getX();
        float pitch = (float) bend.getY();
        float flexion = pitch * Mth.m_14089_(roll);
        // The knee mirrors the elbow: negative flexion becomes 0 and is counted, and (0, 3.0) is
        // capped to 2.4.
        if (flexion < 0) { flexion = 0; bendClamps++; }
        lower.f_104203_ = Math.min(flexion, 2.4F);
        lower.f_104205_ = Mth.m_14036_(pitch * Mth.m_14031_(roll), -0.6F, 0.6F);
    }

    /**
     * Converts radians to degrees, wraps, and converts back: 7.0 rad is about 401°, which wraps to
     * about 41°, or 0.717 rad.
     */
    private static float wrap(float value) {
        return Mth.m_14177_(value * 57.295776F) * 0.017453292F;
    }

    /**
     * Blends the right arm toward aiming at the hold point. The goal is taken into the
     * model's local space through the inverse of the renderer's root matrix.
     */
    private void grip(SupermanClone27 clone, float partial, boolean finalBeat, float weight) {
        // A near-zero weight returns before any entity lookup or matrix work, and gripFrames does
        // not count the frame.
        if (weight <= 0.001F) return;
        Entity target = clone.m_9236_().m_6815_(clone.targetId());
        // A missing target or one that is not a LivingEntity leaves the arm as posed.
        if (!(target instanceof LivingEntity living)) return;
        Vec3 goal = CloneRenderer27.gripGoal(clone, living, partial, finalBeat);
        // The root matrix is written into INVERSE, which is then inverted in place, so the goal
        // lands in the model's local space.
        Vector3f local = CloneRenderer27.rootMatrix(clone, partial, INVERSE).invert()
                .transformPosition(LOCAL.set((float) goal.f_82479_, (float) goal.f_82480_, (float) goal.f_82481_));
        // Offset from the shoulder pivot to the goal in model space.
        Vec3 reach = new Vec3(local.x() + 20.0 / 64.0, local.y() - 8.0 / 64.0, local.z());
        // The 20/64 and 8/64 offsets (0.3125 and 0.125) shift the local goal to the shoulder;
        // lastReach is that distance scaled by 0.975.
        lastReach = reach.m_82553_() * 0.9749999642372131;
        Vec3 n = reach.m_82541_();
        // From the unit direction, pitch is its tilt toward z and yaw its turn in the x–y plane; a
        // direction of (0, 0, 1) gives pitch π/2 and yaw 0.
        float pitch = (float) Math.atan2(n.f_82481_, Math.hypot(n.f_82479_, n.f_82480_));
        float yaw = (float) Math.atan2(-n.f_82479_, n.f_82480_);
        // Each rotation is lerped from its current value by weight, so a weight of 0.5 moves it
        // halfway; y rotation is pulled toward 0, and the computed yaw goes into z rotation.
        f_102811_.f_104203_ = Mth.m_14179_(weight, f_102811_.f_104203_, pitch);
        f_102811_.f_104204_ = Mth.m_14179_(weight, f_102811_.f_104204_, 0.0F);
        f_102811_.f_104205_ = Mth.m_14179_(weight, f_102811_.f_104205_, yaw);
        // The forearm is straightened by the same weight so the arm points along one line toward
        // the goal.
        rightForearm.f_104203_ = Mth.m_14179_(weight, rightForearm.f_104203_, 0.0F);
        rightForearm.f_104205_ = Mth.m_14179_(weight, rightForearm.f_104205_, 0.0F);
        gripFrames++;
    }
}
