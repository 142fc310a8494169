// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.TransformType, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api;

public class TransformType {
}
