// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.data.AnimationFormat, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.core.data;

public class AnimationFormat {
}
