// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.IUpperPartHelper, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.impl;

/**
 * Implemented by render layers: an upper-part layer is drawn folded with the body's bend; a layer
 * can opt out. The stand-in folds no layer, so the choice is not kept.
 */
public interface IUpperPartHelper {
    default void setUpperPart(boolean bl) {
    }
}
