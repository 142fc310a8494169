// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.IAnimation, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** An animation layer: ticked once per client tick, sampled per frame. */
public interface IAnimation {
    /** One game tick passed. */
    default void tick() {
    }

    /** Whether it changes the pose now. */
    boolean isActive();

    /** The transform of a part, given what the layers below produced ({@code value0}). */
    Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0);

    /** Called once per frame before sampling, with the frame's partial tick. */
    void setupAnim(float tickDelta);

    default FirstPersonMode getFirstPersonMode(float tickDelta) {
        return FirstPersonMode.NONE;
    }
}
