// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel, written for this mod from its callers; not the real class.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkLoopback;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A message channel between the integrated server and the one client: a message is encoded
 * (index byte + the message's encoder) into a FriendlyByteBuf, decoded on the other side and
 * handed to its handler with a NetworkEvent.Context. Each delivery is logged as a packet.
 */
public class SimpleChannel {
    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                            Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
        NetworkLoopback.init();
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Message index " + index + " used twice on " + name);
        if (byType.containsKey(messageType)) throw new IllegalArgumentException("Message " + messageType + " registered twice on " + name);
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, codec);
        byType.put(messageType, codec);
    }

    /** Both ends of the loopback carry every channel of the mod. */
    public boolean isRemotePresent(Connection manager) {
        return true;
    }

    /** Client to server: handled with the server's player as sender. */
    public <M> void sendToServer(M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> players = server == null ? List.of() : server.m_6846_().m_11314_();
        if (players.isEmpty()) {
            GameLog.error("packet " + name + " " + message.getClass().getSimpleName() + " sent to server with no server player", null);
            return;
        }
        FriendlyByteBuf buf = encode(NetworkDirection.PLAY_TO_SERVER, message);
        if (buf != null) receive(NetworkDirection.PLAY_TO_SERVER, buf, players.get(0));
    }

    /**
     * Server to the target's players: reaches the client when they include its player. While the
     * client has no player yet (the player is logging in) the message waits, as it would in the
     * connection, and arrives at the client's next tick once its player exists.
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        List<Integer> ids = new ArrayList<>();
        for (ServerPlayer p : target.players()) ids.add(p.m_19879_());
        if (ids.isEmpty()) return;
        FriendlyByteBuf buf = encode(NetworkDirection.PLAY_TO_CLIENT, message);
        if (buf == null) return;
        if (localPlayer() == null) {
            NetworkLoopback.waitForClientPlayer(() -> {
                LocalPlayer local = localPlayer();
                if (local != null && ids.contains(local.m_19879_())) receive(NetworkDirection.PLAY_TO_CLIENT, buf, null);
            });
            return;
        }
        if (ids.contains(localPlayer().m_19879_())) receive(NetworkDirection.PLAY_TO_CLIENT, buf, null);
    }

    private static LocalPlayer localPlayer() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null ? null : mc.f_91074_;
    }

    /** The wire form: index byte + the message's encoder; null (reported) when sent the wrong way. */
    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(NetworkDirection direction, M message) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        }
        if (codec.direction.isPresent() && codec.direction.get() != direction) {
            GameLog.error("packet " + name + " " + codec.type.getSimpleName() + " sent " + direction
                    + " but registered for " + codec.direction.get(), null);
            return null;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(codec.index);
        codec.encoder.accept(message, buf);
        return buf;
    }

    /** The receiving side: decode, log, hand to the handler with a context. */
    @SuppressWarnings("unchecked")
    private void receive(NetworkDirection direction, FriendlyByteBuf buf, ServerPlayer sender) {
        int index = buf.unwrap().readUnsignedByte();
        Codec<Object> in = (Codec<Object>) byIndex.get(index);
        Object decoded;
        try {
            decoded = in.decoder.apply(buf);
        } catch (RuntimeException e) {
            GameLog.error("decoding packet " + name + " " + in.type.getSimpleName() + " threw", e);
            return;
        }
        if (buf.unwrap().isReadable()) {
            GameLog.error("packet " + name + " " + in.type.getSimpleName() + " left " + buf.unwrap().readableBytes()
                    + " bytes unread", null);
        }
        GameLog.add("packet", name + " " + (direction == NetworkDirection.PLAY_TO_SERVER ? "to server" : "to client")
                + " " + in.type.getSimpleName());
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        try {
            in.handler.accept(decoded, () -> context);
        } catch (RuntimeException | LinkageError | AssertionError e) {
            GameLog.error("handler of packet " + name + " " + in.type.getSimpleName() + " threw", e);
        }
    }
}
