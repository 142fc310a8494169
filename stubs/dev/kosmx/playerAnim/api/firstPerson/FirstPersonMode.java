// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonMode {
}
