// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.IUpperPartHelper, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.impl;

public class IUpperPartHelper {
}
