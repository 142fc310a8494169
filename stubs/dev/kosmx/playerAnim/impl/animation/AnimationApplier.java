// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.animation.AnimationApplier, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.impl.animation;

public class AnimationApplier {
}
