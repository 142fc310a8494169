// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.minecraftApi;

public class PlayerAnimationFactory {
}
