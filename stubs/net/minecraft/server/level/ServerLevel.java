// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel, written for this mod from its callers; not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

/** The integrated server's one level, the overworld. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    /** Which players see which entities (startSeenByPlayer / stopSeenByPlayer). */
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /**
     * sendParticles: each player's client adds them as the particle packet would (count 0: one particle
     * moving by the offsets times speed; else count particles spread by gaussian offsets). Returns the
     * number of players reached.
     */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        int reached = 0;
        Minecraft mc = Minecraft.m_91087_();
        for (ServerPlayer p : m_6907_()) {
            if (p.m_20275_(x, y, z) > 32.0 * 32.0) continue;
            reached++;
            if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91074_.m_19879_() != p.m_19879_()) continue;
            if (count == 0) {
                mc.f_91073_.m_6493_(particle, false, x, y, z, speed * dx, speed * dy, speed * dz);
            } else {
                RandomSource r = mc.f_91073_.m_213780_();
                for (int i = 0; i < count; i++) {
                    mc.f_91073_.m_6493_(particle, false, x + r.m_188583_() * dx, y + r.m_188583_() * dy,
                            z + r.m_188583_() * dz, r.m_188583_() * speed, r.m_188583_() * speed, r.m_188583_() * speed);
                }
            }
        }
        return reached;
    }

    /** tick: LevelTickEvent START, weather, time, the mobs' despawn check, every entity, entity tracking, LevelTickEvent END. */
    public void m_8793_(BooleanSupplier hasTime) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, this));
        advanceWeather();
        advanceTime();
        for (Entity e : entityList()) if (e instanceof Mob mob) mob.m_6043_();
        tickEntities();
        track();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this));
    }

    /** Players see every other entity of the level (the flat world is small): tell entities who starts or stops seeing them. */
    private void track() {
        List<ServerPlayer> players = m_6907_();
        Set<Entity> live = new HashSet<>(entityList());
        for (Entity e : live) {
            Set<ServerPlayer> seen = seenBy.computeIfAbsent(e, k -> new HashSet<>());
            for (ServerPlayer p : players) {
                if (p != e && seen.add(p)) e.m_6457_(p);
            }
            for (ServerPlayer p : new ArrayList<>(seen)) {
                if (!players.contains(p)) {
                    seen.remove(p);
                    e.m_6452_(p);
                }
            }
        }
        for (Entity e : new ArrayList<>(seenBy.keySet())) {
            if (live.contains(e)) continue;
            for (ServerPlayer p : seenBy.remove(e)) e.m_6452_(p);
        }
    }
}
