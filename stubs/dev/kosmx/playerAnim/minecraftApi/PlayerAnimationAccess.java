// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private PlayerAnimationAccess() {
    }

    /** The player's layer stack. */
    public static AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) throws IllegalArgumentException {
        return animated(player).getAnimationStack();
    }

    /** Animations stored on the player by id. */
    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        return new PlayerAssociatedAnimationData(animated(player));
    }

    private static IAnimatedPlayer animated(AbstractClientPlayer player) {
        Object o = player;
        if (o instanceof IAnimatedPlayer animated) return animated;
        throw new IllegalArgumentException(player + " is not a player or the animations are not loaded");
    }

    public static final class PlayerAssociatedAnimationData {
        private final IAnimatedPlayer player;

        public PlayerAssociatedAnimationData(IAnimatedPlayer player) {
            this.player = player;
        }

        public IAnimation get(ResourceLocation id) {
            return player.playerAnimator_getAnimation(id);
        }

        /** Stores (or with null removes) an animation; returns the previous one. */
        public IAnimation set(ResourceLocation id, IAnimation animation) {
            return player.playerAnimator_setAnimation(id, animation);
        }
    }
}
