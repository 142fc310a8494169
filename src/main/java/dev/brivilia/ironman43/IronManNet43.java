/*
 * Defines a one-message channel that carries an empty Toggle packet from client to server, where
 * it runs IronMan43.toggle on the main thread for the sender. register must run before sendToggle
 * can be used; sent and received count packets on each side.
 */
package dev.brivilia.ironman43;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class IronManNet43 {
    public static final String PROTOCOL = "1";

    /**
     * acceptMissingOr lets a peer connect when it lacks this channel or reports the same PROTOCOL
     * string.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43"),
            () -> PROTOCOL, NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));
    private static boolean registered;
    public static long sent;
    public static long received;

    private IronManNet43() {
    }

    public static void register() {
        // The flag makes repeated calls harmless, so message id 0 is registered only once.
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(0, Toggle.class, Toggle::encode, Toggle::decode,
                Toggle::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    public static void sendToggle() {
        CHANNEL.sendToServer(new Toggle());
        sent++;
    }

    public record Toggle() {
        public void encode(FriendlyByteBuf buffer) {
        }

        public static Toggle decode(FriendlyByteBuf buffer) {
            return new Toggle();
        }

        public static void handle(Toggle message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context network = context.get();
            ServerPlayer player = network.getSender();
            // The handler runs off the main thread, so the toggle is queued with enqueueWork; the
            // packet is marked handled right away, before the queued work runs.
            network.enqueueWork(() -> {
                received++;
                IronMan43.toggle(player);
            });
            network.setPacketHandled(true);
        }
    }

}
