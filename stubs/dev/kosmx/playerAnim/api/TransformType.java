// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.TransformType, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api;

/** What a transform describes: a part's position offset, its rotation, or its bend (x = axis, y = angle). */
public enum TransformType {
    POSITION, ROTATION, BEND
}
