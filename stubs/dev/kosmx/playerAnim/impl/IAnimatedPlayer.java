// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.IAnimatedPlayer, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Implemented by the client's players (AbstractClientPlayer): each has an animation stack, its
 * applier, and data stored by id. The state lives here, keyed by the player object.
 */
public interface IAnimatedPlayer {
    default AnimationStack getAnimationStack() {
        return State.of((AbstractClientPlayer) this).stack;
    }

    default AnimationApplier playerAnimator_getAnimation() {
        return State.of((AbstractClientPlayer) this).applier;
    }

    default IAnimation playerAnimator_getAnimation(ResourceLocation id) {
        return State.of((AbstractClientPlayer) this).data.get(id);
    }

    /** Stores (null: removes) an animation under an id, returning the one it replaces. */
    default IAnimation playerAnimator_setAnimation(ResourceLocation id, IAnimation animation) {
        var data = State.of((AbstractClientPlayer) this).data;
        return animation == null ? data.remove(id) : data.put(id, animation);
    }

    /** Per-player state (made on first use, with the registered factories' layers). */
    final class State {
        private static final Map<Object, State> BY_PLAYER = new WeakHashMap<>();

        public final AnimationStack stack = new AnimationStack();
        public final AnimationApplier applier = new AnimationApplier(stack);
        public final Map<ResourceLocation, IAnimation> data = new HashMap<>();

        private State() {
        }

        public static synchronized State of(AbstractClientPlayer player) {
            State s = BY_PLAYER.get(player);
            if (s == null) {
                s = new State();
                BY_PLAYER.put(player, s);
                PlayerAnimationFactory.ANIMATION_DATA_FACTORY.prepareAnimations(player, s.stack, s.data);
            }
            return s;
        }
    }
}
