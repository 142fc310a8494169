// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.animation.AnimationApplier, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * A player's animation (its layer stack) as the model sees it: ticked each client tick, given the
 * frame's partial tick, then sampled per part. Parts: head, torso, rightArm, leftArm, rightLeg,
 * leftLeg; "body" moves the whole model.
 */
public class AnimationApplier {
    private final IAnimation animation;
    private float tickDelta;

    public AnimationApplier(IAnimation animation) {
        this.animation = animation;
    }

    public void tick() {
        animation.tick();
    }

    public boolean isActive() {
        return animation.isActive();
    }

    /** Called by the renderer once per frame, before the model is posed. */
    public void setTickDelta(float tickDelta) {
        this.tickDelta = tickDelta;
        animation.setupAnim(tickDelta);
    }

    public Vec3f get3DTransform(String modelName, TransformType type, Vec3f value0) {
        return animation.get3DTransform(modelName, type, tickDelta, value0);
    }

    /** The part's bend as (axis angle, bend angle), radians. */
    public Pair<Float, Float> getBend(String modelName) {
        Vec3f v = get3DTransform(modelName, TransformType.BEND, Vec3f.ZERO);
        return new Pair<>(v.getX(), v.getY());
    }

    public FirstPersonMode getFirstPersonMode() {
        return animation.getFirstPersonMode(tickDelta);
    }

    /** Poses one model part: position, rotation and bend from the animation over the vanilla pose. */
    public void updatePart(String partName, ModelPart part) {
        Vec3f pos = get3DTransform(partName, TransformType.POSITION, new Vec3f(part.f_104200_, part.f_104201_, part.f_104202_));
        part.f_104200_ = pos.getX();
        part.f_104201_ = pos.getY();
        part.f_104202_ = pos.getZ();
        Vec3f rot = get3DTransform(partName, TransformType.ROTATION, new Vec3f(part.f_104203_, part.f_104204_, part.f_104205_));
        part.f_104203_ = rot.getX();
        part.f_104204_ = rot.getY();
        part.f_104205_ = rot.getZ();
        IBendHelper.INSTANCE.bend(part, getBend(partName));
    }

    /** Poses a humanoid model's parts (the hat follows the head); called at the end of its setupAnim while active. */
    public void updateModel(HumanoidModel<?> model) {
        updatePart("head", model.f_102808_);
        updatePart("torso", model.f_102810_);
        updatePart("rightArm", model.f_102811_);
        updatePart("leftArm", model.f_102812_);
        updatePart("rightLeg", model.f_102813_);
        updatePart("leftLeg", model.f_102814_);
        model.f_102809_.m_104315_(model.f_102808_);
    }
}
