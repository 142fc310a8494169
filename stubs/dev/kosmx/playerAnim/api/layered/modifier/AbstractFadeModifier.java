// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api.layered.modifier;

public class AbstractFadeModifier {
}
