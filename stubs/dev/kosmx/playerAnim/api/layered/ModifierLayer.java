// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.ModifierLayer, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api.layered;

public class ModifierLayer<T> {
}
