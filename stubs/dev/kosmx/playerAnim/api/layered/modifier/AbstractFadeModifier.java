// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;

/**
 * A crossfade over {@code length} ticks from the animation that was playing (or the pose below
 * the layer) to the new one; {@link #getAlpha} gives the new one's weight per part.
 */
public abstract class AbstractFadeModifier extends AbstractModifier {
    /** Ticks since the fade began. */
    protected int time;
    protected final int length;
    private IAnimation beginAnimation;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    /** Weight of the new animation at a fade progress 0..1. */
    protected abstract float getAlpha(String modelName, TransformType type, float progress);

    public void setBeginAnimation(IAnimation beginAnimation) {
        this.beginAnimation = beginAnimation;
    }

    @Override
    public boolean canRemove() {
        return time >= length;
    }

    @Override
    public boolean isActive() {
        return time < length || super.isActive();
    }

    @Override
    public void tick() {
        time++;
        if (beginAnimation != null && beginAnimation.isActive()) beginAnimation.tick();
        super.tick();
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (beginAnimation != null && beginAnimation.isActive()) beginAnimation.setupAnim(tickDelta);
        super.setupAnim(tickDelta);
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        float progress = (time + tickDelta) / length;
        boolean toActive = anim != null && anim.isActive();
        Vec3f to = toActive ? anim.get3DTransform(modelName, type, tickDelta, value0) : value0;
        if (progress >= 1f) return to;
        Vec3f from = beginAnimation != null && beginAnimation.isActive()
                ? beginAnimation.get3DTransform(modelName, type, tickDelta, value0) : value0;
        float a = getAlpha(modelName, type, Math.max(0f, progress));
        return new Vec3f(from.getX() + (to.getX() - from.getX()) * a, from.getY() + (to.getY() - from.getY()) * a,
                from.getZ() + (to.getZ() - from.getZ()) * a);
    }

    /** A fade whose weight follows the ease. */
    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return functionalFadeIn(length, (modelName, type, progress) -> ease.invoke(progress));
    }

    public static AbstractFadeModifier functionalFadeIn(int length, EasingFunction function) {
        return new AbstractFadeModifier(length) {
            @Override
            protected float getAlpha(String modelName, TransformType type, float progress) {
                return function.ease(modelName, type, progress);
            }
        };
    }

    @FunctionalInterface
    public interface EasingFunction {
        float ease(String modelName, TransformType type, float progress);
    }
}
