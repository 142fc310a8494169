// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Makes a layer for each client player when its animation data is created. */
@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    final class FactoryHolder {
        private record Entry(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
        }

        private final List<Entry> factories = new ArrayList<>();

        private FactoryHolder() {
        }

        /** Each new player gets the factory's layer at that priority, stored under id. */
        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.add(new Entry(id, priority, factory));
        }

        /** Called once per player, when its animation state is made. */
        public void prepareAnimations(AbstractClientPlayer player, AnimationStack stack, Map<ResourceLocation, IAnimation> data) {
            for (Entry e : factories) {
                IAnimation animation = e.factory.invoke(player);
                if (animation == null) continue;
                stack.addAnimLayer(e.priority, animation);
                if (e.id != null) data.put(e.id, animation);
            }
        }
    }
}
