/*
 * Defines the combo's network channel and its two messages. Clients send an Action to start or
 * cancel their combo, and the server applies it on the main thread to the sending player. The
 * server sends State snapshots either to the caster plus everyone tracking it, or to one player.
 * Each snapshot carries the ids, anchor, timing and target size the client needs, and it is passed
 * to Combo24Client only on the client side. register must run before any message is sent.
 */
package dev.brivilia.combo24;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Combo24Net {
    /**
     * Both sides must report exactly this string, because the channel compares versions with
     * equals.
     */
    public static final String PROTOCOL = "7-fix40";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "combo24"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Makes repeated register calls do nothing, since ids 0 and 1 may only be registered once.
     */
    private static boolean registered;

    private Combo24Net() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Discriminators 0 and 1 must match on client and server; each message is restricted to a
        // single direction.
        CHANNEL.registerMessage(0, Action.class, Action::encode, Action::decode,
                Action::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, State.class, State::encode, State::decode,
                State::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Action codes: 0 asks to start and 1 asks to cancel.
     */
    public static void start() { CHANNEL.sendToServer(new Action(0)); }

    public static void cancel() { CHANNEL.sendToServer(new Action(1)); }

    public static void broadcast(ServerPlayer caster, State state) {
        // Reaches every player tracking the caster as well as the caster.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), state);
    }

    public static void sendTo(ServerPlayer player, State state) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
    }

    public record Action(int action) {
        /**
         * Only the low 8 bits are written, and they are read back as 0 to 255.
         */
        public void encode(FriendlyByteBuf buf) { buf.writeByte(action); }

        public static Action decode(FriendlyByteBuf buf) {
            return new Action(buf.readUnsignedByte());
        }

        public static void handle(Action message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The work is queued onto the server's main thread, not run on the network thread.
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // Ignores packets that have no sending player.
                if (player == null) return;
                // Any code other than 0 or 1 is ignored.
                if (message.action == 0) Combo24Server.start(player);
                else if (message.action == 1) Combo24Server.cancel(player);
            });
            context.setPacketHandled(true);
        }
    }

    public record State(int casterId, UUID casterUuid, int targetId, UUID targetUuid,
            long startWorldTick, double anchorX, double anchorY, double anchorZ, float yaw,
            float altitude, double impactY, float targetEyeHeight, float targetHeight,
            float targetWidth, double casterStartX, double casterStartY, double casterStartZ,
            int phase, int elapsed) {
        /**
         * The write order must match decode exactly; each UUID travels as its two long halves.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeInt(casterId); buf.writeLong(casterUuid.getMostSignificantBits());
            buf.writeLong(casterUuid.getLeastSignificantBits()); buf.writeInt(targetId);
            buf.writeLong(targetUuid.getMostSignificantBits());
            buf.writeLong(targetUuid.getLeastSignificantBits()); buf.writeLong(startWorldTick);
            buf.writeDouble(anchorX); buf.writeDouble(anchorY); buf.writeDouble(anchorZ);
            buf.writeFloat(yaw); buf.writeFloat(altitude); buf.writeDouble(impactY);
            buf.writeFloat(targetEyeHeight); buf.writeFloat(targetHeight); buf.writeFloat(targetWidth);
            buf.writeDouble(casterStartX); buf.writeDouble(casterStartY);
            // phase is sent as one byte, so only values 0 to 255 survive.
            buf.writeDouble(casterStartZ); buf.writeByte(phase); buf.writeInt(elapsed);
        }

        public static State decode(FriendlyByteBuf buf) {
            return new State(buf.readInt(), new UUID(buf.readLong(), buf.readLong()),
                    buf.readInt(), new UUID(buf.readLong(), buf.readLong()), buf.readLong(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                    buf.readFloat(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readUnsignedByte(), buf.readInt());
        }

        public static void handle(State message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // DistExecutor runs the nested supplier only on the client, so the dedicated server
            // never reaches Combo24Client.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> Combo24Client.accept(message)));
            context.setPacketHandled(true);
        }

        /**
         * The accessor returns the magnitude; air35 reads the sign from the stored field.
         */
        public float altitude() { return Math.abs(altitude); }
        public boolean air35() { return ComboRules35.negative(altitude); }
    }
}
