// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer, written for this mod from its callers; not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * A player as the client sees it; the stand-in has no skins, so every player wears the default one.
 * The playerAnimator mixin interface (IAnimatedPlayer) is implemented by the concrete LocalPlayer and
 * RemotePlayer, not here: the mod tests {@code player instanceof IAnimatedPlayer} on AbstractClientPlayer
 * values, which Java rejects when the static type already implements it.
 */
public abstract class AbstractClientPlayer extends Player {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** A client tick: the player's animation stack ticks with it. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this instanceof IAnimatedPlayer animated) animated.playerAnimator_getAnimation().tick();
    }

    /** getSkinTextureLocation */
    public ResourceLocation m_108560_() {
        return DEFAULT_SKIN;
    }

    /** getModelName: "default" (wide arms) or "slim". */
    public String m_108564_() {
        return "default";
    }
}
