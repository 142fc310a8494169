/*
 * Carries ultimate state to clients over one simple channel. State messages announce a caster's
 * phase and start tick, either to trackers plus the caster or to a single viewer. Detonate
 * messages start blast effects for players near the origin. setup queues register onto the main
 * thread during common setup, and both handlers queue their work and call client classes only on
 * the client distribution.
 */
package dev.brivilia.ultimate26;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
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

@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Ultimate26Net {
    public static final String PROTOCOL = "2";
    /**
     * Each side accepts the other only when it reports the same version string.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("brivilia", "ultimate26"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    private static boolean registered;
    public static int detonatePacketsSent;
    private Ultimate26Net() { }

    @SubscribeEvent public static void setup(FMLCommonSetupEvent event) { event.enqueueWork(Ultimate26Net::register); }

    /** Idempotent registration of both client-bound messages. */
    public static void register() {
        // The flag keeps message ids 0 and 1 from being registered twice when register is called
        // again.
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(0, State.class, State::encode, State::decode, State::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, Detonate.class, Detonate::encode, Detonate::decode, Detonate::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
    public static void broadcast(ServerPlayer p, long start, int phase) {
        // Goes to every player tracking the caster and to the caster.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), new State(p.m_19879_(), p.m_20148_(), start, phase));
    }
    public static void send(ServerPlayer viewer, ServerPlayer p, long start, int phase) {
        // Goes only to viewer; Ultimate26 uses this when a player starts tracking a caster
        // mid-cast.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new State(p.m_19879_(), p.m_20148_(), start, phase));
    }

    /**
     * Sends the detonation explicitly to every player in the level within
     * max(384, radius * 8) blocks of the origin.
     */
    public static void sendDetonate(ServerLevel level, int casterId, long t100,
            net.minecraft.world.phys.Vec3 origin, float radius, boolean terrain) {
        Detonate msg = new Detonate(casterId, t100, origin.f_82479_, origin.f_82480_,
                origin.f_82481_, radius, terrain);
        // Radius 50 gives 400 blocks, while radius 40 falls to the 384 floor; the check below
        // compares squared distances.
        double range = Math.max(384.0D, radius * 8.0D);
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20238_(origin) <= range * range) {
                // The same message instance goes to each player in range.
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
                detonatePacketsSent++;
            }
        }
    }

    public record State(int casterId, UUID uuid, long startWorldTick, int phase) {
        /**
         * The write order must match decode; phase is written as one byte and read back unsigned,
         * so only values 0 to 255 survive.
         */
        public void encode(FriendlyByteBuf b) { b.writeInt(casterId); b.writeLong(uuid.getMostSignificantBits()); b.writeLong(uuid.getLeastSignificantBits()); b.writeLong(startWorldTick); b.writeByte(phase); }
        public static State decode(FriendlyByteBuf b) { return new State(b.readInt(), new UUID(b.readLong(), b.readLong()), b.readLong(), b.readUnsignedByte()); }
        /**
         * Work is queued to the main thread, and Ultimate26Client is reached only on the client
         * distribution.
         */
        public static void handle(State p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context context = s.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Ultimate26Client.accept(p.casterId, p.uuid, p.startWorldTick, p.phase))); context.setPacketHandled(true); }
    }

    /** Starts the detonation effects on the client; carries the server tick of the blast. */
    public record Detonate(int casterId, long t100, double x, double y, double z, float radius, boolean terrain) {
        /**
         * The origin crosses as three doubles and the radius as a float, in the order that decode
         * reads them.
         */
        public void encode(FriendlyByteBuf b) { b.writeInt(casterId); b.writeLong(t100); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); b.writeFloat(radius); b.writeBoolean(terrain); }
        public static Detonate decode(FriendlyByteBuf b) { return new Detonate(b.readInt(), b.readLong(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readBoolean()); }
        /**
         * Handled like State, but it passes the blast data to NukeFxClient.
         */
        public static void handle(Detonate p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context context = s.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NukeFxClient.accept(p.casterId, p.t100, p.x, p.y, p.z, p.radius, p.terrain))); context.setPacketHandled(true); }
    }
}
