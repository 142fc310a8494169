// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.util.Vec3f, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.core.util;

public class Vec3f {
}
