/*
 * Sets up one Forge network channel for flight, carrying three message records: Act from client to
 * server, and State and Fx from server to clients. The nested subscriber runs register once during
 * common setup, binding each record's encode, decode and handle methods. Outgoing traffic goes
 * through act, around or to. Each handler queues its work onto the main thread, bumps a received
 * counter there and passes the data to IronFlightServer43 or IronFlightClient43.
 */
package dev.brivilia.ironman43.flight;

import dev.brivilia.ironman43.flight.client.IronFlightClient43;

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
 * The 4.3 flight network channel. Three packet kinds:
 *
 *   Act    client -> server   control change or a beat
 *   State  server -> trackers continuous flight state
 *   Fx     server -> trackers event FX (booms, takeoff)
 */
public final class IronFlightNet43 {
    /**
     * Both sides must report this same string; acceptMissingOr also lets a peer connect when it
     * lacks the channel entirely.
     */
    public static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43_flight"), () -> PROTOCOL,
            NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));

    /**
     * Codes carried in Act.action; they travel as a single byte.
     */
    public static final int ACT_TOGGLE = 1, ACT_SONIC = 2, ACT_SONIC_BEAT = 3,
            ACT_SONIC_STOP = 4, ACT_WINGS = 5;
    /**
     * Codes carried in Fx.kind.
     */
    public static final int FX_TAKEOFF = 1, FX_BOOM = 2;

    /** State flags. */
    public static final int F_FLYING = 1, F_CROUCH = 2, F_HERO = 4, F_WINGS = 8,
            F_PARTS = 16, F_SHAKY = 32, F_STALL = 64;

    private IronFlightNet43() {
    }

    /**
     * The guard turns repeat calls into no-ops. Discriminators 0, 1 and 2 identify the record on
     * the wire, so client and server must register the same classes under the same indexes.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(0, Act.class, Act::encode, Act::decode, Act::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, State.class, State::encode, State::decode, State::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, Fx.class, Fx::encode, Fx::decode, Fx::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Set only inside register, so only the first call performs registration.
     */
    private static boolean registered;

    // --- sends, with throughput counters -------------------------------------

    public static long actsSent, statesSent, fxSent;
    public static long actsReceived, statesReceived, fxReceived;

    /**
     * kind is narrowed to a byte, so a value such as 300 would arrive at the server as 44.
     */
    public static void act(int kind, float value) {
        CHANNEL.sendToServer(new Act((byte) kind, value));
        actsSent++;
    }

    /** To everyone tracking the entity, including the entity itself. */
    public static void around(Entity e, Object msg) {
        // Reaches every client tracking the entity plus, when the entity is a player, that player
        // itself.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e), msg);
        // Any message that is not a State is counted under fxSent, whatever its actual type.
        if (msg instanceof State) {
            statesSent++;
        } else {
            fxSent++;
        }
    }

    /**
     * Delivers to a single player and leaves the sent counters untouched.
     */
    public static void to(ServerPlayer p, Object msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
    }

    // --- packets -------------------------------------------------------------

    public record Act(byte action, float value) {
        public void encode(FriendlyByteBuf b) {
            b.writeByte(action);
            b.writeFloat(value);
        }

        public static Act decode(FriendlyByteBuf b) {
            return new Act(b.readByte(), b.readFloat());
        }

        public static void handle(Act m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // Decoding happens on the network thread, so the game-state change is deferred to the
            // server's main thread.
            c.enqueueWork(() -> {
                ServerPlayer sp = c.getSender();
                // With no sending player the action is dropped, though the packet is still marked
                // handled below.
                if (sp != null) {
                    actsReceived++;
                    IronFlightServer43.act(sp, m.action(), m.value());
                }
            });
            c.setPacketHandled(true);
        }
    }

    public record State(int id, byte flags, byte booster, short age, byte gear) {
        /**
         * Write order must match the read order in decode exactly, or every later field shifts: id
         * via m_130130_, then flags, booster, age and gear.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(id);
            b.writeByte(flags);
            b.writeByte(booster);
            b.writeShort(age);
            b.writeByte(gear);
        }

        public static State decode(FriendlyByteBuf b) {
            return new State(b.m_130242_(), b.readByte(), b.readByte(), b.readShort(), b.readByte());
        }

        public static void handle(State m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // unsafeRunWhenOn runs the body only on a physical client, so a dedicated server never
            // needs IronFlightClient43.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                statesReceived++;
                IronFlightClient43.acceptState(m);
            }));
            c.setPacketHandled(true);
        }
    }

    public record Fx(byte kind, int id, float x, float y, float z,
                     float dx, float dy, float dz, float power) {
        /**
         * Nine fields are written in declaration order, and decode reads them back in that same
         * order.
         */
        public void encode(FriendlyByteBuf b) {
            b.writeByte(kind);
            b.m_130130_(id);
            b.writeFloat(x);
            b.writeFloat(y);
            b.writeFloat(z);
            b.writeFloat(dx);
            b.writeFloat(dy);
            b.writeFloat(dz);
            b.writeFloat(power);
        }

        public static Fx decode(FriendlyByteBuf b) {
            return new Fx(b.readByte(), b.m_130242_(), b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat());
        }

        public static void handle(Fx m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                fxReceived++;
                IronFlightClient43.acceptFx(m);
            }));
            c.setPacketHandled(true);
        }
    }

    /**
     * Listens on the mod event bus, which is where FMLCommonSetupEvent is posted.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class IronFlightNetSetup43 {
        private IronFlightNetSetup43() {
        }

        @SubscribeEvent
        public static void ironFlightNetSetup43(FMLCommonSetupEvent event) {
            // Common setup handlers can run in parallel, so registration is deferred to
            // enqueueWork, which runs it on the main thread.
            event.enqueueWork(IronFlightNet43::register);
        }
    }
}
