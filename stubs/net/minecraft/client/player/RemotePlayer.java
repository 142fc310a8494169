// Stand-in for Minecraft's net.minecraft.client.player.RemotePlayer, written for this mod from its callers; not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import net.minecraft.client.multiplayer.ClientLevel;

/** Another player, as the client sees it: moved by what the server sends. */
public class RemotePlayer extends AbstractClientPlayer implements IAnimatedPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
