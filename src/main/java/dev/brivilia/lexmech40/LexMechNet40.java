/*
 * Sets up one Forge channel carrying two messages. Fx goes from the server to clients near a
 * point, and Dwell goes from a client to the server. send does nothing until register has run. On
 * the client, each Fx is counted and then handed to clientSink on the main thread. On the server,
 * each Dwell from a player is passed to LexMech40.onDwell on the main thread.
 */
package dev.brivilia.lexmech40;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Network channel of the mech: effect packets to clients and dwell reports
 * from clients to the server.
 */
public final class LexMechNet40 {
    private LexMechNet40() {}

    public static final String PROTOCOL = "1";
    /**
     * acceptMissingOr on both sides lets a peer without this channel connect. A peer that has the
     * channel must report PROTOCOL.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "lexmech40"),
            () -> PROTOCOL, NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));

    public static final int SHOT = 1, BLAST = 2, SMASH = 3, LAUNCH = 4, PART_BREAK = 5, STOMP = 6, BLOWUP = 7;
    public static final int HIT_MISS = 0, HIT_BLOCK = 1, HIT_ENTITY = 2, HIT_RICOCHET = 3;
    /**
     * Each BLAST_ value is its own bit, so they can be OR-ed into one int; for example BLAST_RING
     * | BLAST_DEBRIS is 3.
     */
    public static final int BLAST_RING = 1, BLAST_DEBRIS = 2, BLAST_DEATH = 4, BLAST_FINAL = 8, BLAST_SMALL = 16;

    private static boolean registered;
    public static int sent;
    public static int received;
    /** Client-side receiver of effect packets; may be null. */
    public static volatile Consumer<Fx> clientSink;

    /** Registers both messages once; later calls do nothing. */
    public static void register() {
        if (registered) return;
        registered = true;
        // Ids 0 and 1 and the fixed directions must match on client and server, or packets will
        // not decode.
        CHANNEL.registerMessage(0, Fx.class, Fx::encode, Fx::decode, Fx::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, Dwell.class, Dwell::encode, Dwell::decode, Dwell::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /** One effect packet, sent to the players near its position. */
    public record Fx(int kind, int entity, float x, float y, float z,
                     float x2, float y2, float z2, float a, int b,
                     float dx, float dy, float dz, int seed) {
        public void encode(FriendlyByteBuf buf) {
            // kind must stay within 0 to 255 to come back unchanged, since decode reads it as an
            // unsigned byte.
            buf.writeByte(kind);
            // Shifted by one so that -1 (no entity) fits the var-int.
            buf.m_130130_(entity + 1);
            buf.writeFloat(x); buf.writeFloat(y); buf.writeFloat(z);
            buf.writeFloat(x2); buf.writeFloat(y2); buf.writeFloat(z2);
            buf.writeFloat(a);
            buf.m_130130_(b);
            buf.writeFloat(dx); buf.writeFloat(dy); buf.writeFloat(dz);
            buf.writeInt(seed);
        }

        public static Fx decode(FriendlyByteBuf buf) {
            // Fields are read in exactly the order encode writes them, so a change to one side
            // must be mirrored in the other. An entity of -1 is written as 0 and read back as 0 -
            // 1 = -1.
            return new Fx(buf.readUnsignedByte(), buf.m_130242_() - 1,
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.m_130242_(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readInt());
        }

        public static void handle(Fx fx, Supplier<NetworkEvent.Context> supplier) {
            var ctx = supplier.get();
            // enqueueWork moves the body to the main thread, and DistExecutor runs it only on the
            // client side.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> {
                        received++;
                        // Copying the volatile field once makes the null check and the call use
                        // the same sink.
                        Consumer<Fx> sink = clientSink;
                        if (sink != null) sink.accept(fx);
                    }));
            // The packet is marked handled even when no sink is installed.
            ctx.setPacketHandled(true);
        }
    }

    public static boolean registered() {
        return registered;
    }

    /** A client's report of a local point on a part of a mech. */
    public record Dwell(int mech, int part, float lx, float ly, float lz) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mech);
            buf.m_130130_(part);
            buf.writeFloat(lx);
            buf.writeFloat(ly);
            buf.writeFloat(lz);
        }

        public static Dwell decode(FriendlyByteBuf buf) {
            return new Dwell(buf.m_130242_(), buf.m_130242_(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat());
        }

        public static void handle(Dwell d, Supplier<NetworkEvent.Context> supplier) {
            var ctx = supplier.get();
            ServerPlayer sender = ctx.getSender();
            // With no sending player, the report is dropped. Otherwise onDwell runs on the server
            // thread, not the network thread.
            if (sender != null) ctx.enqueueWork(() ->
                    LexMech40.onDwell(sender, d.mech, d.part, d.lx, d.ly, d.lz));
            ctx.setPacketHandled(true);
        }
    }

    public static void send(ServerLevel level, Fx fx) {
        // Before register, nothing is sent and sent is not incremented.
        if (!registered) return;
        sent++;
        // NEAR delivers to players within 128 blocks of the packet's first point, in the level's
        // dimension.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                fx.x, fx.y, fx.z, 128.0, level.m_46472_())), fx);
    }
}
