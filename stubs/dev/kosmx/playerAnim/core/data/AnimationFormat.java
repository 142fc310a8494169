// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.data.AnimationFormat, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.core.data;

/** Where an animation came from (here: built in code in the emotecraft JSON layout). */
public enum AnimationFormat {
    JSON_EMOTECRAFT
}
