// Stand-in for Minecraft's net.minecraft.world.level.GameType, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

/** A player's game mode (returned by ServerPlayerGameMode.m_9290_, read by ForgeHooks.onBlockBreakEvent). */
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** Sets the abilities this mode gives: creative flies, builds at once and is invulnerable; spectators fly. */
    public void m_46398_(Abilities a) {
        if (this == CREATIVE) {
            a.f_35936_ = true;
            a.f_35937_ = true;
            a.f_35934_ = true;
        } else if (this == SPECTATOR) {
            a.f_35936_ = true;
            a.f_35937_ = false;
            a.f_35934_ = true;
            a.f_35935_ = true;
        } else {
            a.f_35936_ = false;
            a.f_35937_ = false;
            a.f_35934_ = false;
            a.f_35935_ = false;
        }
        a.f_35938_ = this != ADVENTURE && this != SPECTATOR;
    }
}
