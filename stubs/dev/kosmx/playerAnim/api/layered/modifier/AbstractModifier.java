// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** Wraps an animation (or the next modifier) and changes what it yields; by default passes it through. */
public abstract class AbstractModifier implements IAnimation {
    protected IAnimation anim;

    public void setAnim(IAnimation anim) {
        this.anim = anim;
    }

    /** Whether the layer may drop this modifier now. */
    public boolean canRemove() {
        return false;
    }

    @Override
    public void tick() {
        if (anim != null) anim.tick();
    }

    @Override
    public boolean isActive() {
        return anim != null && anim.isActive();
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return anim == null ? value0 : anim.get3DTransform(modelName, type, tickDelta, value0);
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (anim != null) anim.setupAnim(tickDelta);
    }
}
