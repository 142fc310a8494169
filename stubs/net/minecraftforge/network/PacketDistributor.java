// Stand-in for Forge's net.minecraftforge.network.PacketDistributor, written for this mod from its callers; not the real class.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Which players a server→client message goes to. */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((server, p) -> List.of(p));
    /** Players within a radius of a point in a dimension (except the excluded one). */
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((server, tp) -> {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players(server)) {
            if (p == tp.excluded || p.m_9236_().m_46472_() != tp.dim) continue;
            double dx = tp.x - p.m_20185_(), dy = tp.y - p.m_20186_(), dz = tp.z - p.m_20189_();
            if (dx * dx + dy * dy + dz * dz < tp.r2) out.add(p);
        }
        return out;
    });
    /**
     * Players tracking an entity. Every player sees every entity of its level here (the client
     * mirrors its whole level), so: the players in the entity's level, the entity itself excluded.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((server, e) -> {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players(server)) if (p != e && p.m_9236_() == e.m_9236_()) out.add(p);
        return out;
    });
    /** As TRACKING_ENTITY, plus the entity when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((server, e) -> {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players(server)) if (p == e || p.m_9236_() == e.m_9236_()) out.add(p);
        return out;
    });

    private final BiFunction<MinecraftServer, T, List<ServerPlayer>> targets;

    private PacketDistributor(BiFunction<MinecraftServer, T, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    private static List<ServerPlayer> players(MinecraftServer server) {
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(this, input.get());
    }

    /** A resolved target: the players a message goes to. */
    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Object arg;

        private PacketTarget(PacketDistributor<?> distributor, Object arg) {
            this.distributor = distributor;
            this.arg = arg;
        }

        @SuppressWarnings("unchecked")
        public List<ServerPlayer> players() {
            return ((PacketDistributor<Object>) distributor).targets.apply(ServerLifecycleHooks.getCurrentServer(), arg);
        }
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r * r;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r, ResourceKey<Level> dim) {
            this(null, x, y, z, r, dim);
        }
    }
}
