/*
 * Gives the fin cannon its own network channel with four message records. Act carries a client
 * intent to the server, where it is handed to CannonServer43.act on the main thread. State, Fx and
 * Self travel the other way and reach CannonClient43 only on the client. Registration runs once,
 * queued from common setup, and message ids follow the order of registration, so both sides must
 * register the same sequence. The send helpers choose who receives a message and bump per-type
 * counters that pair with the receive counters.
 */
package dev.brivilia.ironman43.cannon;

import dev.brivilia.ironman43.cannon.client.CannonClient43;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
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
 * The fin cannon's network — four messages on its own channel: the client's
 * intents ({@link Act}), the cannon's state ({@link State}), effects
 * ({@link Fx}) and the shooter's energy/heat ledger ({@link Self}).
 */
public final class CannonNet43 {
    private CannonNet43() {}

    public static final String PROTOCOL = "2";
    /**
     * acceptMissingOr lets a peer without this channel still connect, but a peer that has it must
     * report the same protocol string.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43_cannon"),
            () -> PROTOCOL, NetworkRegistry.acceptMissingOr(PROTOCOL),
            NetworkRegistry.acceptMissingOr(PROTOCOL));

    // --- Act action ids ---
    public static final int SELECT = 1;
    public static final int TOGGLE = 2;   // H: form the fins / melt them down
    public static final int FIRE_ON = 3;  // R held
    public static final int FIRE_BEAT = 4;
    public static final int FIRE_OFF = 5; // R released
    public static final int BOLT = 6;

    // --- Fx kinds ---
    public static final int FX_HIT = 1;
    public static final int FX_LAUNCH = 2;
    public static final int FX_DENIED = 3;
    public static final int FX_BOLT = 4;

    // --- state flags ---
    public static final int S_FIN = 1;
    public static final int S_ON = 2;
    public static final int S_FAST = 4;
    public static final int S_CLAW = 8;
    public static final int S_ONE = 16;
    public static final int S_LEFT = 32;

    private static boolean registered;

    /**
     * The guard makes repeated calls harmless. The ids 0 to 3 come from the order of the id++
     * calls, so reordering these lines changes which id each message uses on the wire.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        int id = 0;
        CHANNEL.registerMessage(id++, Act.class, Act::encode, Act::decode, Act::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, State.class, State::encode, State::decode, State::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, Fx.class, Fx::encode, Fx::decode, Fx::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, Self.class, Self::encode, Self::decode, Self::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Client → server: one intent. */
    public static record Act(byte action, byte arg) {
        public void encode(FriendlyByteBuf buf) { buf.writeByte(action); buf.writeByte(arg); }
        public static Act decode(FriendlyByteBuf buf) { return new Act(buf.readByte(), buf.readByte()); }

        public static void handle(Act pkt, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The work is queued onto the main thread. A packet that did not come from a player
            // connection has no sender and is dropped without being counted.
            c.enqueueWork(() -> {
                ServerPlayer sender = c.getSender();
                if (sender != null) {
                    actsReceived++;
                    CannonServer43.act(sender, pkt.action(), pkt.arg());
                }
            });
            // The packet is marked handled at once, before the queued work has run.
            c.setPacketHandled(true);
        }
    }

    /** Server → clients: a fin cannon's state for one entity. */
    public static record State(int entity, byte flags, long at, byte fire, long fireAt, long coolUntil) {
        public void encode(FriendlyByteBuf buf) {
            // Fields must be read in decode in exactly the order they are written here.
            buf.m_130130_(entity); buf.writeByte(flags); buf.writeLong(at);
            buf.writeByte(fire); buf.writeLong(fireAt); buf.writeLong(coolUntil);
        }
        public static State decode(FriendlyByteBuf buf) {
            return new State(buf.m_130242_(), buf.readByte(), buf.readLong(),
                    buf.readByte(), buf.readLong(), buf.readLong());
        }

        public static void handle(State pkt, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // DistExecutor runs this body only on the client, so a dedicated server never reaches
            // CannonClient43 through this handler.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> { statesReceived++; CannonClient43.acceptState(pkt); }));
            c.setPacketHandled(true);
        }
    }

    /** Server → clients: one effect; the target id travels shifted by one so -1 means none. */
    public static record Fx(byte kind, int caster, byte arg, float x, float y, float z, int target) {
        /**
         * Builds an effect with a zeroed position and no target (-1), for kinds that only need the
         * caster and one argument.
         */
        public static Fx simple(int kind, int caster, int arg) {
            return new Fx((byte) kind, caster, (byte) arg, 0F, 0F, 0F, -1);
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind); buf.m_130130_(caster); buf.writeByte(arg);
            // The target is written plus one so that "none" (-1) becomes 0, and decode subtracts
            // one. For example, target 57 is sent as 58 and read back as 57.
            buf.writeFloat(x); buf.writeFloat(y); buf.writeFloat(z); buf.m_130130_(target + 1);
        }
        public static Fx decode(FriendlyByteBuf buf) {
            return new Fx(buf.readByte(), buf.m_130242_(), buf.readByte(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.m_130242_() - 1);
        }

        public static void handle(Fx pkt, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> { fxReceived++; CannonClient43.acceptFx(pkt); }));
            c.setPacketHandled(true);
        }
    }

    /** Server → one player: the energy/heat ledger. */
    public static record Self(float energy, float heat, long coolUntil) {
        public void encode(FriendlyByteBuf buf) { buf.writeFloat(energy); buf.writeFloat(heat); buf.writeLong(coolUntil); }
        public static Self decode(FriendlyByteBuf buf) { return new Self(buf.readFloat(), buf.readFloat(), buf.readLong()); }

        public static void handle(Self pkt, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> { selfReceived++; CannonClient43.acceptSelf(pkt); }));
            c.setPacketHandled(true);
        }
    }

    // --- senders ---
    public static void act(int action, int arg) {
        CHANNEL.sendToServer(new Act((byte) action, (byte) arg));
        actsSent++;
    }

    public static void all(Entity e, Object message) {
        // The message reaches every client tracking e, plus e itself when it is a player. Anything
        // that is not a State is counted as an effect, so a Self sent through here would raise
        // fxSent.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e), message);
        if (message instanceof State) statesSent++; else fxSent++;
    }

    public static void to(ServerPlayer p, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), message);
        // Unlike all(), this splits the counters three ways: State, Self, and everything else as
        // an effect.
        if (message instanceof State) statesSent++;
        else if (message instanceof Self) selfSent++;
        else fxSent++;
    }

    // --- message counters ---
    public static long actsSent, actsReceived;
    public static long statesSent, statesReceived;
    public static long fxSent, fxReceived;
    public static long selfSent, selfReceived;

    /** Channel wiring executes at mod-event dispatch rather than class init. */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class CannonNetSetup43 {
        private CannonNetSetup43() {}

        @SubscribeEvent
        public static void ironmanCannonNetSetup(FMLCommonSetupEvent e) {
            // Registration is queued to the main thread after parallel setup, not done during
            // class initialisation.
            e.enqueueWork(CannonNet43::register);
        }
    }
}
