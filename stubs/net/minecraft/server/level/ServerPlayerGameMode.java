// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode, written for this mod from its callers; not the real class.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A player's game mode on the server. */
public class ServerPlayerGameMode {
    private GameType gameType = GameType.SURVIVAL;

    /** getGameModeForPlayer. */
    public GameType m_9290_() {
        return gameType;
    }

    /** changeGameModeForPlayer: false when it is already that mode. */
    boolean change(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        return true;
    }
}
