/*
 * Defines the mod's network channel and its two messages. Action carries a cast, cancel or combo
 * request with an optional target entity id from client to server. State carries a
 * server-to-client snapshot of a caster's phase, timing, position and flags. register adds both
 * messages once, from the common setup event, and each decode must read fields in the order its
 * encode writes them. The static counters are shared and count sends and handled actions.
 */
package dev.brivilia.uplift37;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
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

public final class Uplift37Net {
    public static final String PROTOCOL = "3";
    /**
     * Both version checks accept only the exact string "3", so a peer reporting any other channel
     * version is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "uplift37"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Action codes travel as one unsigned byte, so only values 0 to 255 come back unchanged.
     */
    public static final int ACTION_CAST = 0;
    public static final int ACTION_CANCEL = 1;
    public static final int ACTION_COMBO = 2;

    /**
     * Bit flags, each a distinct power of two, combined with OR into State.flags; all eight fit in
     * the single byte State writes.
     */
    public static final int FLAG_DASHED = 1;
    public static final int FLAG_SPECIAL = 2;
    public static final int FLAG_FROZEN = 4;
    public static final int FLAG_CLENCH = 8;
    public static final int FLAG_AIRBORNE = 16;
    public static final int FLAG_COMBO = 32;
    public static final int FLAG_GROUND = 64;
    public static final int FLAG_EXPLODED = 128;

    private static boolean registered;

    /**
     * Counted once per send call, however many players receive it; receivedActions counts only
     * actions that have a sender.
     */
    public static int sentStates;
    public static int receivedActions;

    private Uplift37Net() {
    }

    public static void register() {
        // Makes repeated calls harmless, so the same message ids are never registered twice.
        if (registered) {
            return;
        }
        registered = true;
        // The ids 0 and 1 and the directions must match on both sides: Action is accepted only
        // toward the server and State only toward the client.
        CHANNEL.registerMessage(0, Action.class, Action::encode, Action::decode, Action::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, State.class, State::encode, State::decode, State::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static boolean registered() {
        return registered;
    }

    public static void action(int action) {
        CHANNEL.sendToServer(new Action(action, -1));
    }

    public static void action(int action, int targetId) {
        CHANNEL.sendToServer(new Action(action, targetId));
    }

    public static void broadcast(ServerPlayer caster, State state) {
        sentStates++;
        // Reaches every player tracking the caster, plus the caster.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), state);
    }

    public static void sendTo(ServerPlayer observer, State state) {
        sentStates++;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), state);
    }

    public record Action(int action, int targetId) {
        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(action);
            // Sent as targetId + 1 so that -1, meaning no target, encodes as 0, and decode
            // subtracts 1 again. For example, 5 is sent as 6 and read as 5, while any id below -1
            // is clamped and arrives as -1.
            buf.m_130130_(Math.max(0, targetId + 1));
        }

        public static Action decode(FriendlyByteBuf buf) {
            int action = buf.readUnsignedByte();
            return new Action(action, buf.m_130242_() - 1);
        }

        public static void handle(Action msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Runs on the server main thread rather than the network thread; with a null sender
            // the action is dropped and not counted.
            context.enqueueWork(() -> {
                ServerPlayer sender = context.getSender();
                if (sender != null) {
                    receivedActions++;
                    Uplift37Server.action(sender, msg.action, msg.targetId);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /** Small server→client state snapshot; never carries damage or block data. */
    public record State(int casterId, UUID casterUuid, int targetId, int phase, int elapsed,
                        double x, double y, double z, int windupAt, int plannedLaser, int flags, float rise) {
        public State(int casterId, UUID casterUuid, int targetId, int phase, int elapsed,
                     double x, double y, double z) {
            // Fills the newer fields with "none" values: -1 for windupAt and plannedLaser, no
            // flags and zero rise.
            this(casterId, casterUuid, targetId, phase, elapsed, x, y, z, -1, -1, 0, 0f);
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeInt(casterId);
            buf.m_130077_(casterUuid);
            buf.writeInt(targetId);
            // Written as one byte and read back unsigned, so phase ids must stay within 0 to 255.
            buf.writeByte(phase);
            buf.m_130130_(Math.max(0, elapsed));
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            // Uses the same +1 shift as Action.targetId, so -1 survives the round trip.
            buf.m_130130_(Math.max(0, windupAt + 1));
            buf.m_130130_(Math.max(0, plannedLaser + 1));
            buf.writeByte(flags);
            buf.writeFloat(rise);
        }

        public static State decode(FriendlyByteBuf buf) {
            int casterId = buf.readInt();
            UUID uuid = buf.m_130259_();
            int targetId = buf.readInt();
            int phase = buf.readUnsignedByte();
            int elapsed = buf.m_130242_();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            int windupAt = buf.m_130242_() - 1;
            int plannedLaser = buf.m_130242_() - 1;
            int flags = buf.readUnsignedByte();
            float rise = buf.readFloat();
            return new State(casterId, uuid, targetId, phase, elapsed, x, y, z, windupAt, plannedLaser, flags, rise);
        }

        public static void handle(State msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The nested supplier refers to Uplift37Client only on the client distribution;
            // elsewhere the snapshot is ignored.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> Uplift37Client.accept(msg)));
            context.setPacketHandled(true);
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent e) {
            // Deferred with enqueueWork so that registration runs on the main thread.
            e.enqueueWork(Uplift37Net::register);
        }
    }
}
