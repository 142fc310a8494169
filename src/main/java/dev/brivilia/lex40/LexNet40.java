package dev.brivilia.lex40;

import dev.brivilia.lex40.client.LexFx40;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Server-to-client channel for weapon shot effects.
 */
public final class LexNet40 {
    private LexNet40() {}

    public static final String PROTOCOL = "1";
    /**
     * Peers without this channel can still connect; if both have it, the version "1" must match.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("brivilia", "lexcorp40"),
        () -> PROTOCOL, NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));

    /** Players farther than this from the shot line get no packet. */
    public static final double FX_RANGE = 128.0;
    private static boolean registered;

    public static void register() {
        // Repeat calls do nothing, so the message id 0 is registered only once.
        if (registered) return;
        registered = true;
        // Shot only leaves the server; the mod may be absent on the client.
        CHANNEL.registerMessage(0, Shot.class, Shot::encode, Shot::decode, Shot::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Send a shot to every player near the line from start to end. */
    static void broadcast(ServerLevel level, Vec3 start, Vec3 end, Shot shot) {
        Vec3 d = end.m_82546_(start);
        // The floor avoids dividing by zero when start equals end.
        double len2 = Math.max(1.0e-6, d.m_82556_());
        for (ServerPlayer p : level.m_6907_()) {
            Vec3 e = p.m_146892_();
            // The eye is projected onto the segment, with t clamped to [0,1]. Example: start
            // (0,0,0), end (10,0,0), eye (20,5,0) gives t = 200/100 = 2, clamped to 1, so the
            // nearest point is the end, at distance² 125.
            double t = Math.max(0.0, Math.min(1.0, e.m_82546_(start).m_82526_(d) / len2));
            // Squared distances are compared; the limit is 128² = 16384.
            if (e.m_82557_(start.m_82549_(d.m_82490_(t))) > FX_RANGE * FX_RANGE) continue;
            // Only clients that have the channel can receive the packet.
            if (!CHANNEL.isRemotePresent(p.f_8906_.f_9742_)) continue;
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), shot);
            sent++;
        }
    }

    /** Packet counters for diagnostics. */
    public static int sent;
    public static int received;

    /**
     * One shot effect. Shooter and target ids are sent offset by one so that -1 fits a var int.
     */
    public record Shot(
        int shooter, int weapon, int kind, int delay,
        double sx, double sy, double sz,
        float ex, float ey, float ez,
        float nx, float ny, float nz,
        int state, int target) {

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(shooter + 1);
            // Only the low 8 bits are written and decode reads them unsigned, so weapon, kind and
            // delay survive only in 0..255.
            b.writeByte(weapon);
            b.writeByte(kind);
            b.writeByte(delay);
            // The field order here must match decode exactly.
            b.writeDouble(sx); b.writeDouble(sy); b.writeDouble(sz);
            b.writeFloat(ex); b.writeFloat(ey); b.writeFloat(ez);
            b.writeFloat(nx); b.writeFloat(ny); b.writeFloat(nz);
            // A negative state is sent as 0.
            b.m_130130_(Math.max(0, state));
            b.m_130130_(target + 1);
        }

        public static Shot decode(FriendlyByteBuf b) {
            int shooter = b.m_130242_() - 1;
            int weapon = b.readUnsignedByte();
            int kind = b.readUnsignedByte();
            int delay = b.readUnsignedByte();
            double sx = b.readDouble(), sy = b.readDouble(), sz = b.readDouble();
            float ex = b.readFloat(), ey = b.readFloat(), ez = b.readFloat();
            float nx = b.readFloat(), ny = b.readFloat(), nz = b.readFloat();
            int state = b.m_130242_();
            int target = b.m_130242_() - 1;
            return new Shot(shooter, weapon, kind, delay, sx, sy, sz, ex, ey, ez, nx, ny, nz, state, target);
        }

        public static void handle(Shot s, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The effect only runs on the client dist.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                received++;
                LexFx40.onShot(s);
            }));
            // Marked handled at once; the queued effect runs afterwards.
            c.setPacketHandled(true);
        }
    }
}
