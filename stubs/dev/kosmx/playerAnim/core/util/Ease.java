// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.util.Ease, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.core.util;

/** Easing curves over a progress 0..1. */
public enum Ease {
    INOUTSINE {
        @Override
        public float invoke(float f) {
            return (float) (-(Math.cos(Math.PI * f) - 1) / 2);
        }
    };

    public abstract float invoke(float f);
}
