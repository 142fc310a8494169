// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache, written for this mod from its callers; not the real class.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** The server level's chunks. The stand-in's flat world is always loaded. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** addRegionTicket: nothing to keep loaded (the whole world always is). */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    /** broadcast: the packet reaches every player tracking the entity, not the entity itself. */
    @SuppressWarnings("unchecked")
    public void m_8445_(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p != entity) p.f_8906_.m_9829_(packet);
        }
    }
}
