// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.data.KeyframeAnimation, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.core.data;

public class KeyframeAnimation {
    public static class AnimationBuilder {
    }
    public static class StateCollection {
        public static class State {
        }
    }
}
