/*
 * Carries the Clark look between client and server over one channel. A client's key press goes up
 * as an empty Toggle, and Clark45.toggle on the server decides the result. The server sends the
 * look down as Sync packets, either to every tracker of an entity plus the entity itself, or to
 * one observer. register must run before anything is sent; it is queued from common setup, and
 * until then toggle() sends nothing.
 */
package dev.brivilia.clark45;

import dev.brivilia.clark45.client.Clark45Client;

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
 * Сетевой канал Кларка: {@link Toggle} — клиент просит сервер переключить облик
 * (решает {@link Clark45#toggle}), {@link Sync} — сервер сообщает клиентам облик сущности.
 */
public final class Clark45Net {

    public static final String PROTOCOL = "1";

    /**
     * Both directions accept a peer only when its version string equals PROTOCOL, so changing it
     * splits old and new builds.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "clark45"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    /**
     * Guards against registering the messages twice, and lets toggle() tell whether the channel is
     * ready.
     */
    private static boolean registered;

    /** Счётчик исходящих синков облика. */
    public static int sentSyncs;

    /** Счётчик принятых сервером тогглов. */
    public static int receivedToggles;

    private Clark45Net() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The ids 0 and 1 and the directions must be the same on both sides: Toggle only goes to
        // the server, and Sync only goes to clients.
        CHANNEL.registerMessage(0, Toggle.class, Toggle::encode, Toggle::decode, Toggle::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, Sync.class, Sync::encode, Sync::decode, Sync::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Клиент → сервер: игрок нажал транс-клавишу. */
    public record Toggle() {

        public void encode(FriendlyByteBuf buf) {
        }

        public static Toggle decode(FriendlyByteBuf buf) {
            return new Toggle();
        }

        public static void handle(Toggle packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The handler runs on the network thread, so the state change is queued for the main
            // thread.
            c.enqueueWork(() -> {
                ServerPlayer sender = c.getSender();
                // Only a server-side context has a sender, so only real toggles are counted and
                // applied.
                if (sender != null) {
                    receivedToggles++;
                    Clark45.toggle(sender);
                }
            });
            c.setPacketHandled(true);
        }
    }

    /** Сервер → клиенты: облик сущности {@code id}. */
    public record Sync(int id, boolean clark, int phase, int age) {

        public void encode(FriendlyByteBuf buf) {
            // The write order here must match the read order in decode, field for field.
            buf.m_130130_(id);
            buf.writeBoolean(clark);
            buf.writeByte(phase);
            buf.m_130130_(age + 1);  // -1 → 0
        }

        public static Sync decode(FriendlyByteBuf buf) {
            int id = buf.m_130242_();
            boolean clark = buf.readBoolean();
            // The phase is read unsigned, so only values 0 to 255 make the round trip (2 goes out
            // as 2 and comes back as 2).
            int phase = buf.readUnsignedByte();
            // Undoes the shift in encode: an age of -1 is written as 0 and read back as -1.
            return new Sync(id, clark, phase, buf.m_130242_() - 1);
        }

        public static void handle(Sync packet, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The client code runs only on a physical client, so a dedicated server never loads
            // Clark45Client.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> Clark45Client.accept(packet)));
            c.setPacketHandled(true);
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class NetSetup {

        private NetSetup() {
        }

        @SubscribeEvent
        public static void clarkNetSetup(FMLCommonSetupEvent event) {
            event.enqueueWork(Clark45Net::register);
        }
    }

    /** Sync всем, кто видит сущность, включая её саму. */
    public static void around(Entity entity, Object packet) {
        sentSyncs++;
        // Counts one per call, however many players receive it.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    /** Sync одному наблюдателю. */
    public static void to(ServerPlayer observer, Object packet) {
        sentSyncs++;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), packet);
    }

    /** Клиент → сервер (только над собой). */
    public static void toggle() {
        // A press before registration is dropped without any error.
        if (registered) {
            CHANNEL.sendToServer(new Toggle());
        }
    }
}
