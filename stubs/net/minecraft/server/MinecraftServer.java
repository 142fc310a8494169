// Stand-in for Minecraft's net.minecraft.server.MinecraftServer, written for this mod from its callers; not the real class.
package net.minecraft.server;

import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** The integrated server: one level (the overworld), the player list, the commands and a tick counter. */
public class MinecraftServer {
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer() {
        this.overworld = new ServerLevel(this);
        this.playerList = new PlayerList(this);
    }

    /**
     * tickServer: ServerTickEvent START, each level's tick, ServerTickEvent END.
     */
    public void m_5705_(BooleanSupplier hasTime) {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : m_129785_()) level.m_8793_(hasTime);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** getTickCount. */
    public int m_129921_() {
        return tickCount;
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getAllLevels. */
    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    /** getLevel: the overworld, or null for any other dimension. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return Level.f_46428_.equals(dimension) ? overworld : null;
    }

    /** overworld. */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** isPvpAllowed (the world's default: on). */
    public boolean m_129799_() {
        return true;
    }

    /** getCommands. */
    public Commands m_129892_() {
        return commands;
    }
}
