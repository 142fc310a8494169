// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * Animations loaded from resource packs (assets/&lt;namespace&gt;/player_animation). This build ships
 * no animation files, so the map stays empty and lookups find nothing.
 */
public final class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, KeyframeAnimation> ANIMATIONS = new HashMap<>();

    private PlayerAnimationRegistry() {
    }

    /** The animation with that id, or null. */
    public static KeyframeAnimation getAnimation(ResourceLocation identifier) {
        return ANIMATIONS.get(identifier);
    }
}
