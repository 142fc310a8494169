// Stand-in for Minecraft's net.minecraft.server.players.PlayerList, written for this mod from its callers; not the real class.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** placeNewPlayer: the player joins its level (PlayerLoggedInEvent is Forge's to post). */
    public void m_11261_(Connection connection, ServerPlayer player) {
        player.f_8906_ = new ServerGamePacketListenerImpl(connection, player);
        players.add(player);
        player.m_284548_().m_7967_(player);
    }

    /** remove: the player leaves. */
    public void m_11286_(ServerPlayer player) {
        players.remove(player);
        player.m_9230_();
        player.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /**
     * respawn: a new player for the same profile, with the old one's id, connection and game mode
     * (Forge's PlayerEvent.Clone, wasDeath unless kept), at the world spawn in the old one's place;
     * then Forge's PlayerRespawnEvent.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        ServerLevel level = old.m_284548_();
        players.remove(old);
        if (!old.m_213877_()) old.m_142687_(Entity.RemovalReason.DISCARDED);
        level.removeEntity(old);
        ServerPlayer player = new ServerPlayer(server, level, old.m_36316_());
        player.f_8906_ = new ServerGamePacketListenerImpl(old.f_8906_.f_9742_, player);
        player.setId(old.m_19879_());
        player.m_143403_(old.f_8941_.m_9290_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !keepEverything));
        player.m_7678_(0.5, Level.GROUND_TOP + 1, 0.5, 0.0F, 0.0F);
        players.add(player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayer by UUID, or null. */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getViewDistance in chunks. */
    public int m_11312_() {
        return viewDistance;
    }
}
