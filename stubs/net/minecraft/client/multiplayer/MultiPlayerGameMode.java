// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode, written for this mod from its callers; not the real class.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

/**
 * The client's side of attacking and using, and the own player's game mode as the server's game-mode
 * packet tells it. The stand-in breaks blocks at once, so nothing is ever mid-break.
 */
public class MultiPlayerGameMode {
    private GameType localMode = GameType.SURVIVAL;

    /** isDestroying: a block break in progress. */
    public boolean m_105293_() {
        return false;
    }

    /** The own player's game mode. */
    public GameType localMode() {
        return localMode;
    }

    void setLocalMode(GameType mode) {
        localMode = mode;
    }
}
