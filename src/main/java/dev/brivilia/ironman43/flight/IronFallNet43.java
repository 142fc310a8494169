/*
 * Sets up a Forge network channel that carries three messages: Act goes from a client to the
 * server, and Cine and Fx go from the server to clients. register() assigns each message its
 * discriminator and is queued from common setup. Clients call act(), and server code calls
 * around(), others() or to() to pick the recipients; each of these calls bumps a public static
 * send counter. Every handler defers its work to the main thread. Act is forwarded to
 * IronFallServer43.act, Cine goes to IronCine43, and Fx is routed by its kind to IronRoll43 or
 * IronFlares43.
 */
package dev.brivilia.ironman43.flight;

import dev.brivilia.ironman43.flight.client.IronCine43;
import dev.brivilia.ironman43.flight.client.IronFlares43;
import dev.brivilia.ironman43.flight.client.IronRoll43;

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

public final class IronFallNet43 {
    public static final String PROTOCOL = "1";
    /**
     * acceptMissingOr lets a peer connect whether it lacks this channel or reports protocol "1",
     * so players without the mod are not refused; a peer reporting any other PROTOCOL string is
     * rejected.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("brivilia", "ironman43_fall"), () -> PROTOCOL, NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));
    /**
     * ACT_ codes travel in Act.action as a single byte, so they must stay within -128..127.
     */
    public static final int ACT_DIVE = 1;
    public static final int ACT_SAVE = 2;
    public static final int ACT_PULL = 3;
    public static final int ACT_BOOST = 4;
    public static final int ACT_DONE = 5;
    public static final int ACT_ROLL = 6;
    public static final int ACT_FLARES = 7;
    public static final int PH_START = 0;
    public static final int PH_THRUST = 1;
    public static final int PH_END = 9;
    /**
     * FX_ codes pick the client handler in Fx.handle, where FX_FLARES and FX_DENY share
     * IronFlares43.
     */
    public static final int FX_ROLL = 1;
    public static final int FX_FLARES = 2;
    public static final int FX_DENY = 3;
    public static final int DENY_FLARES = 1;
    private static boolean registered;
    /**
     * Send counters rise only for messages that go through act, around, others or to; receive
     * counters rise inside the queued main-thread work.
     */
    public static long actsSent;
    public static long actsReceived;
    public static long cinesSent;
    public static long cinesReceived;
    public static long fxSent;
    public static long fxReceived;
    private IronFallNet43() {
    }

    /**
     * Discriminators 0, 1 and 2 must match on both sides. The flag turns later calls into no-ops,
     * so no id is ever registered twice.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(0, Act.class, Act::encode, Act::decode, Act::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, Cine.class, Cine::encode, Cine::decode, Cine::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, Fx.class, Fx::encode, Fx::decode, Fx::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * The id is narrowed to a byte, so 200 arrives as -56.
     */
    public static void act(int id, float x, float z) {
        CHANNEL.sendToServer(new Act((byte) id, x, z));
        actsSent++;
    }

    /**
     * Reaches the players tracking the entity plus the entity itself when it is a player; others()
     * leaves the entity out.
     */
    public static void around(Entity entity, Object msg) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), msg);
        count(msg);
    }

    public static void others(Entity entity, Object msg) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), msg);
        count(msg);
    }

    public static void to(ServerPlayer player, Object msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
        count(msg);
    }

    // Anything that isn't a Cine is counted as an Fx message.
    private static void count(Object msg) {
        if (msg instanceof Cine) {
            cinesSent++;
        } else {
            fxSent++;
        }
    }

    public record Act(byte action, float a, float b) {
        public void encode(FriendlyByteBuf b) {
            b.writeByte(this.action);
            b.writeFloat(this.a);
            b.writeFloat(this.b);
        }

        /**
         * Reads the fields in exactly the order encode wrote them: action, then a, then b.
         */
        public static Act decode(FriendlyByteBuf b) {
            return new Act(b.readByte(), b.readFloat(), b.readFloat());
        }

        public static void handle(Act msg, Supplier<NetworkEvent.Context> ctx) {
            var c = ctx.get();
            // The handler starts on the network thread, so touching the player and server state
            // waits for the main thread; a packet with no sender is dropped and not counted.
            c.enqueueWork(() -> {
                ServerPlayer p = c.getSender();
                if (p == null) {
                    return;
                }
                actsReceived++;
                IronFallServer43.act(p, msg.action, msg.a, msg.b);
            });
            // The packet is marked handled at once, before the queued work has run.
            c.setPacketHandled(true);
        }
    }

    public record Cine(int id, byte kind, byte phase, long start, float h) {
        public void encode(FriendlyByteBuf b) {
            // Field order (id, kind, phase, start, h) must stay identical in decode.
            b.m_130130_(this.id);
            b.writeByte(this.kind);
            b.writeByte(this.phase);
            b.writeLong(this.start);
            b.writeFloat(this.h);
        }

        public static Cine decode(FriendlyByteBuf b) {
            return new Cine(b.m_130242_(), b.readByte(), b.readByte(), b.readLong(), b.readFloat());
        }

        public static void handle(Cine msg, Supplier<NetworkEvent.Context> ctx) {
            var c = ctx.get();
            // The body runs only on a physical client, so client-only classes such as IronCine43
            // are never touched on a dedicated server.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                        cinesReceived++;
                        IronCine43.accept(msg);
                    }));
            c.setPacketHandled(true);
        }
    }

    public record Fx(byte kind, int id, int seed, float a, float b, float c) {
        public void encode(FriendlyByteBuf b) {
            b.writeByte(this.kind);
            b.m_130130_(this.id);
            b.writeInt(this.seed);
            b.writeFloat(this.a);
            b.writeFloat(this.b);
            b.writeFloat(this.c);
        }

        public static Fx decode(FriendlyByteBuf b) {
            return new Fx(b.readByte(), b.m_130242_(), b.readInt(), b.readFloat(), b.readFloat(), b.readFloat());
        }

        public static void handle(Fx msg, Supplier<NetworkEvent.Context> ctx) {
            var c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                        fxReceived++;
                        // Unknown kinds still count as received but do nothing.
                        switch (msg.kind) {
                            case FX_ROLL:
                                IronRoll43.accept(msg);
                                break;

                            case FX_FLARES:
                            case FX_DENY:
                                IronFlares43.accept(msg);
                                break;

                            default:
                                break;
                        }
                    }));
            c.setPacketHandled(true);
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class IronFallNetSetup43 {
        private IronFallNetSetup43() {
        }

        @SubscribeEvent
        public static void ironFallNetSetup43(FMLCommonSetupEvent e) {
            // Common setup may run off the main thread, so registration is queued to run in
            // sequence.
            e.enqueueWork(IronFallNet43::register);
        }
    }
}
