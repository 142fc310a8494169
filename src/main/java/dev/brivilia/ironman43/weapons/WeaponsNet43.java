/*
 * Defines the weapons network channel and its four message types. Clients send Act inputs to the
 * server. The server answers with State, Fx and Self messages, which are queued onto the game
 * thread and passed to WeaponsClient43 only on the client. Common setup queues register() once,
 * and register() gives each record a discriminator in call order. The send helpers choose who
 * receives a message and bump public counters that every caller shares.
 */
package dev.brivilia.ironman43.weapons;

import dev.brivilia.ironman43.weapons.client.WeaponsClient43;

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

public final class WeaponsNet43 {

    public static final String PROTOCOL = "2";
    /**
     * A peer is accepted if it lacks this channel or reports the same PROTOCOL string, so a peer
     * sending a different version string is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43_weapons"), () -> PROTOCOL,
            NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));

    /**
     * Action codes carried in Act.action. act() casts them to byte, so they must stay within
     * -128..127; for example, 200 would arrive as -56.
     */
    public static final int BLADE_TOGGLE = 1;
    public static final int ARRAY_TOGGLE = 2;
    public static final int SLASH = 3;
    public static final int HEAVY = 4;
    public static final int BARRAGE_ON = 5;
    public static final int BARRAGE_BEAT = 6;
    public static final int BARRAGE_OFF = 7;
    public static final int RAM_TOGGLE = 8;
    public static final int MALLET_TOGGLE = 9;
    public static final int KATAR_TOGGLE = 10;
    public static final int ANCHOR = 40;

    /**
     * Effect kinds carried in Fx.kind, which is also sent as a single byte.
     */
    public static final int FX_SLASH = 1;
    public static final int FX_HIT = 2;
    public static final int FX_DENIED = 3;
    public static final int FX_BLAST = 4;

    /**
     * Bits of State.flags, which is a short. S_ANCHOR at bit 14 is the highest bit that stays
     * positive, and bits from 16 up would be dropped by the cast.
     */
    public static final int S_BLADE = 1 << 0;
    public static final int S_ARRAY = 1 << 1;
    public static final int S_BLADE_FAST = 1 << 2;
    public static final int S_ARRAY_FAST = 1 << 3;
    public static final int S_BOTH = 1 << 4;
    public static final int S_RAM = 1 << 5;
    public static final int S_MALLET = 1 << 6;
    public static final int S_KATAR = 1 << 7;
    public static final int S_ANCHOR = 1 << 14;
    public static final int S_LEAD_LEFT = 1 << 8;

    /**
     * Keeps a second register() call from registering the same discriminators again.
     */
    private static boolean registered;

    private WeaponsNet43() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Act, State, Fx and Self get ids 0 to 3 in this order, so reordering these calls changes
        // the ids used on the wire.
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

    public record Act(byte action, byte arg) {
        public void encode(FriendlyByteBuf b) {
            b.writeByte(action);
            b.writeByte(arg);
        }
        public static Act decode(FriendlyByteBuf b) {
            return new Act(b.readByte(), b.readByte());
        }
        public static void handle(Act p, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The sender lookup and WeaponsServer43.act run later on the server thread. A packet
            // with no sending player is dropped without being counted.
            c.enqueueWork(() -> {
                ServerPlayer sender = c.getSender();
                if (sender != null) {
                    actsReceived++;
                    WeaponsServer43.act(sender, p.action(), p.arg());
                }
            });
            // Marks the packet handled at once; the queued work runs afterwards.
            c.setPacketHandled(true);
        }
    }

    public record State(int entity, short flags, long bladeAt, long arrayAt,
                         byte barrage, long barrageAt) {
        public void encode(FriendlyByteBuf b) {
            // Fields are written here and read in decode in exactly the same order, so any change
            // must be made to both methods together.
            b.m_130130_(entity);
            b.writeShort(flags);
            b.writeLong(bladeAt);
            b.writeLong(arrayAt);
            b.writeByte(barrage);
            b.writeLong(barrageAt);
        }
        public static State decode(FriendlyByteBuf b) {
            return new State(b.m_130242_(), b.readShort(), b.readLong(), b.readLong(),
                    b.readByte(), b.readLong());
        }
        public static void handle(State p, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The nested supplier keeps WeaponsClient43 from being referenced unless the code is
            // running on the client.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> {
                        statesReceived++;
                        WeaponsClient43.acceptState(p);
                    }));
            c.setPacketHandled(true);
        }
    }

    public record Fx(byte kind, int caster, byte arg, float x, float y, float z,
                     int target, float a) {
        /**
         * Builds an effect with position 0,0,0, no target (-1) and a set to 0. kind and arg are
         * cast to byte.
         */
        public static Fx simple(int kind, int caster, int arg) {
            return new Fx((byte) kind, caster, (byte) arg, 0, 0, 0, -1, 0);
        }
        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind);
            buf.m_130130_(caster);
            buf.writeByte(arg);
            buf.writeFloat(x);
            buf.writeFloat(y);
            buf.writeFloat(z);
            // The target is shifted up by one so that the no-target value -1 is written as 0, and
            // decode subtracts one again; for example, target 17 travels as 18.
            buf.m_130130_(target + 1);
            buf.writeFloat(a);
        }
        public static Fx decode(FriendlyByteBuf buf) {
            return new Fx(buf.readByte(), buf.m_130242_(), buf.readByte(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.m_130242_() - 1, buf.readFloat());
        }
        public static void handle(Fx p, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> {
                        fxReceived++;
                        WeaponsClient43.acceptFx(p);
                    }));
            c.setPacketHandled(true);
        }
    }

    public record Self(float energy, float heat, long coolUntil, int combo) {
        public void encode(FriendlyByteBuf b) {
            b.writeFloat(energy);
            b.writeFloat(heat);
            b.writeLong(coolUntil);
            b.m_130130_(combo);
        }
        public static Self decode(FriendlyByteBuf b) {
            return new Self(b.readFloat(), b.readFloat(), b.readLong(), b.m_130242_());
        }
        public static void handle(Self p, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // Unlike State and Fx, Self messages do not bump any diagnostic counter.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> WeaponsClient43.acceptSelf(p)));
            c.setPacketHandled(true);
        }
    }

    /**
     * Called on the client. actsSent counts the call after the send, whatever the server later
     * does with the packet.
     */
    public static void act(int action, int arg) {
        CHANNEL.sendToServer(new Act((byte) action, (byte) arg));
        actsSent++;
    }
    /**
     * Sends to every player tracking e and to e itself if it is a player. Any message that is not
     * a State, including a Self, is counted in fxSent.
     */
    public static void all(Entity e, Object msg) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e), msg);
        if (msg instanceof State) statesSent++;
        else fxSent++;
    }
    /**
     * Sends to the players tracking e but not to e itself. Every message sent here is counted as
     * fx, whatever its type.
     */
    public static void others(Entity e, Object msg) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> e), msg);
        fxSent++;
    }
    /**
     * Sends to one player only, counted the same way as in all().
     */
    public static void to(ServerPlayer p, Object msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
        if (msg instanceof State) statesSent++;
        else fxSent++;
    }

    // Weapons network diagnostics counters
    public static long actsSent, actsReceived, statesSent, statesReceived, fxSent, fxReceived;

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class WeaponsNetSetup43 {
        private WeaponsNetSetup43() {}
        @SubscribeEvent
        public static void ironmanWeaponsNetSetup(FMLCommonSetupEvent e) {
            // Queued so that registration runs on the main thread after the parallel setup
            // dispatch.
            e.enqueueWork(WeaponsNet43::register);
        }
    }
}
