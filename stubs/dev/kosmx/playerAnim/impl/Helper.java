// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.Helper, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.impl;

public final class Helper {
    private Helper() {
    }

    /** Bends are kept for each model part (IBendHelper) and applied to the body, so bending is on. */
    public static boolean isBendEnabled() {
        return true;
    }
}
