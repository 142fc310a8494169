// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api.firstPerson;

/** How an animation shows in first person. */
public enum FirstPersonMode {
    /** The animation does not touch the first-person view. */
    NONE(false);

    private static final ThreadLocal<Boolean> FIRST_PERSON_PASS = ThreadLocal.withInitial(() -> false);

    private final boolean enabled;

    FirstPersonMode(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** True while the game draws the first-person hands with the player model. */
    public static boolean isFirstPersonPass() {
        return FIRST_PERSON_PASS.get();
    }

    /** Set around the first-person hand pass by the renderer. */
    public static void setFirstPersonPass(boolean value) {
        FIRST_PERSON_PASS.set(value);
    }
}
