/*
 * Carries the missile traffic over one Forge SimpleChannel: a client sends a Fire request with a
 * kind byte, and the server sends Salvo and Boom records to players near a point. Each record
 * writes its fields in a fixed order and reads them back in the same order. The handlers queue
 * their work on the main thread; the client-bound ones run only on the client distribution.
 * register must run once at common setup, before any send, so message ids 0 to 2 are bound the
 * same way on both sides.
 */
package dev.brivilia.ironman43.weapons;

import dev.brivilia.ironman43.weapons.client.MissilesClient43;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Network channel for the missiles: fire requests to the server, salvos and
 * detonations to nearby clients.
 */
public final class MissilesNet43 {

    private MissilesNet43() {}

    /**
     * Both sides accept a peer that lacks this channel or reports this same protocol string; a
     * peer reporting another value is refused.
     */
    public static final String PROTOCOL = "2";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43_missiles"),
            () -> PROTOCOL, NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));

    /** Client -> server: fire the given missile kind. */
    public record Fire(byte what) {
        public void encode(FriendlyByteBuf b) { b.writeByte(what); }
        public static Fire decode(FriendlyByteBuf b) { return new Fire(b.readByte()); }
        public static void handle(Fire msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The sender can be null, and then the request is dropped; otherwise it is counted and
            // passed to MissilesServer43.fire.
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender != null) {
                    firesReceived++;
                    MissilesServer43.fire(sender, msg.what());
                }
            });
            context.setPacketHandled(true);
        }
    }

    /** Server -> client: a launched salvo. */
    public record Salvo(int caster, long start, int seed, int target,
                        float x, float y, float z, float w, float h, float flight,
                        byte flags,
                        byte kind,
                        byte sides) {
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(caster);
            b.writeLong(start);
            b.writeInt(seed);
            b.m_130130_(target + 1); // -1 (no target) -> 0, keeps the VarInt non-negative
            b.writeFloat(x); b.writeFloat(y); b.writeFloat(z);
            b.writeFloat(w); b.writeFloat(h);
            b.writeFloat(flight);
            b.writeByte(flags);
            b.writeByte(kind);
            b.writeByte(sides);
        }
        public static Salvo decode(FriendlyByteBuf b) {
            // Arguments are read in the exact order encode writes them; the second VarInt has 1
            // subtracted, undoing the shift so 0 decodes back to -1.
            return new Salvo(b.m_130242_(), b.readLong(), b.readInt(), b.m_130242_() - 1,
                    b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readFloat(), b.readByte(), b.readByte(), b.readByte());
        }
        public static void handle(Salvo msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The client handling sits inside a Dist.CLIENT run, so a dedicated server never runs
            // MissilesClient43 code.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                salvosReceived++;
                MissilesClient43.acceptSalvo(msg);
            }));
            context.setPacketHandled(true);
        }
    }

    /** Server -> client: one missile's detonation. */
    public record Boom(int caster, long start, byte index, float x, float y, float z, byte flags) {
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(caster);
            b.writeLong(start);
            b.writeByte(index);
            b.writeFloat(x); b.writeFloat(y); b.writeFloat(z);
            b.writeByte(flags);
        }
        public static Boom decode(FriendlyByteBuf b) {
            return new Boom(b.m_130242_(), b.readLong(), b.readByte(),
                    b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readByte());
        }
        public static void handle(Boom msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                boomsReceived++;
                MissilesClient43.acceptBoom(msg);
            }));
            context.setPacketHandled(true);
        }
    }

    static final double SEND_R = 160.0;

    private static boolean registered;
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class MissilesNetSetup43 {

        private MissilesNetSetup43() {}

        @SubscribeEvent
        public static void ironmanMissilesNetSetup(FMLCommonSetupEvent e) { e.enqueueWork(MissilesNet43::register); }
    }
    public static void register() {
        // Guarded by a flag so a second call cannot register the same ids twice.
        if (registered) return;
        registered = true;
        // Ids 0, 1 and 2 and the directions must match on client and server; Fire is server-bound
        // only, while Salvo and Boom are client-bound only.
        CHANNEL.registerMessage(0, Fire.class, Fire::encode, Fire::decode, Fire::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, Salvo.class, Salvo::encode, Salvo::decode, Salvo::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, Boom.class, Boom::encode, Boom::decode, Boom::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static long firesSent, firesReceived;
    public static long salvosSent, boomsSent, salvosReceived, boomsReceived;

    // ---- send side ----------------------------

    public static void fire() { fire(MissilesClient43.picked()); }
    /**
     * The kind is cast to a byte, so only values from -128 to 127 arrive intact.
     */
    public static void fire(int kind) { CHANNEL.sendToServer(new Fire((byte) kind)); firesSent++; }

    static void near(ServerLevel level, double x, double y, double z, Object msg) {
        // Sends to players within SEND_R (160 blocks) of the point in the level's dimension;
        // players farther away receive nothing.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                x, y, z, SEND_R, level.m_46472_())), msg);
    }
}
