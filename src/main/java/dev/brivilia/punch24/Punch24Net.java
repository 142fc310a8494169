/*
 * Defines a two-message network channel: Action carries a small code from client to server for
 * Punch24Server, and State carries a player's punch phase, position, power and a direction vector
 * from server to client for Punch24Client. The protocol string must match exactly on both sides or
 * the connection is refused. Setup registers both messages once during common setup, and the sync
 * helpers build State for the player and everyone tracking them.
 */
package dev.brivilia.punch24;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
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

public final class Punch24Net {
    public static final String PROTOCOL = "2";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "punch24"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version)
    );

    /**
     * Action codes fit in one unsigned byte on the wire, so only values 0 to 255 survive encoding.
     */
    public static final int ACTION_PRESS = 0;
    public static final int ACTION_RELEASE = 1;
    public static final int ACTION_HEARTBEAT = 2;
    public static final int ACTION_CANCEL = 3;
    public static final int ACTION_JAB_MAIN = 4;
    public static final int ACTION_JAB_OFF = 5;

    /**
     * Phase is also sent as a single byte; Punch24Fx acts only on HIT, IMPACT and JAB.
     */
    public static final int PHASE_CANCEL = 0;
    public static final int PHASE_CHARGING = 1;
    public static final int PHASE_RELEASED = 2;
    public static final int PHASE_HIT = 3;
    public static final int PHASE_IMPACT = 4;
    public static final int PHASE_JAB = 5;

    private static boolean registered;

    private Punch24Net() {}

    public static void register() {
        // The flag makes repeated calls harmless, so the message IDs 0 and 1 are registered only
        // once.
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(0, Action.class, Action::encode, Action::decode, Action::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, State.class, State::encode, State::decode, State::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void action(int action) {
        CHANNEL.sendToServer(new Action(action));
    }

    /**
     * Phases without a charge level send power 0.
     */
    public static void sync(ServerPlayer player, int phase, int ticks, double x, double y, double z) {
        sync(player, phase, ticks, 0.0F, x, y, z);
    }

    public static void sync(ServerPlayer player, int phase, int ticks, float power, double x, double y, double z) {
        Vec3 look = player.m_20154_();
        // The vector from m_20154_ travels as dx, dy, dz, and the message goes to every client
        // tracking the player and to the player's own client.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new State(player.m_19879_(), player.m_20148_(), phase, ticks, power, x, y, z, (float) look.f_82479_, (float) look.f_82480_, (float) look.f_82481_));
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent e) {
            // Registration is queued to run after the parallel setup phase rather than inside this
            // event.
            e.enqueueWork(Punch24Net::register);
        }
    }

    public record Action(int action) {
        public void encode(FriendlyByteBuf b) { b.writeByte(action); }
        public static Action decode(FriendlyByteBuf b) { return new Action(b.readUnsignedByte()); }
        /**
         * The work runs later on the main thread, where the sender is looked up; a message with no
         * sender is dropped.
         */
        public static void handle(Action p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context context = s.get();
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender != null) Punch24Server.action(sender, p.action);
            });
            context.setPacketHandled(true);
        }
    }

    public record State(int id, UUID uuid, int phase, int ticks, float power, double x, double y, double z, float dx, float dy, float dz) {
        /**
         * Wire layout is 65 bytes; decode must read the fields in exactly this order and with the
         * same widths.
         */
        public void encode(FriendlyByteBuf b) {
            b.writeInt(id);
            b.writeLong(uuid.getMostSignificantBits());
            b.writeLong(uuid.getLeastSignificantBits());
            b.writeByte(phase);
            b.writeInt(ticks);
            b.writeFloat(power);
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
            b.writeFloat(dx);
            b.writeFloat(dy);
            b.writeFloat(dz);
        }

        public static State decode(FriendlyByteBuf b) {
            return new State(b.readInt(), new UUID(b.readLong(), b.readLong()), b.readUnsignedByte(), b.readInt(), b.readFloat(),
                    b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(), b.readFloat());
        }

        public static void handle(State p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context context = s.get();
            // DistExecutor keeps the Punch24Client reference from running on a dedicated server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Punch24Client.accept(p)));
            context.setPacketHandled(true);
        }
    }
}
