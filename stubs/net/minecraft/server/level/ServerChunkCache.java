// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache, written for this mod from its callers; not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** The server level's chunks. The stand-in's flat world is always loaded; tickets are kept for their lifespan. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** addRegionTicket. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.add(new Ticket(type, level.m_46467_()));
    }

    /** Drops expired tickets (each level tick). */
    void tick() {
        long now = level.m_46467_();
        for (Iterator<Ticket> it = tickets.iterator(); it.hasNext(); ) {
            Ticket t = it.next();
            if (t.type.m_9470_() > 0 && now - t.createdAt >= t.type.m_9470_()) it.remove();
        }
    }

    /** broadcast: the packet reaches every player tracking the entity, not the entity itself. */
    @SuppressWarnings("unchecked")
    public void m_8445_(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p != entity) p.f_8906_.m_9829_(packet);
        }
    }

    private record Ticket(TicketType<?> type, long createdAt) {
    }
}
