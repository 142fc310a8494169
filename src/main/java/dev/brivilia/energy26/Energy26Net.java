/*
 * Defines the server-to-client channel that carries a player's energy state. Registration is
 * queued once during common setup. sync and send both build a State from Energy26's server values
 * through packet, which also counts what is sent. On arrival, handle queues the work and, only on
 * the client, passes the record to Energy26Client.accept.
 */
package dev.brivilia.energy26;

import dev.brivilia.power.Energy26;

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

@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Energy26Net {
    public static final String PROTOCOL = "2";
    /**
     * Both version predicates accept only an exact match of PROTOCOL, so a client and a server
     * must agree on it to connect on this channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "energy26"), () -> PROTOCOL, v -> PROTOCOL.equals(v), v -> PROTOCOL.equals(v));
    /**
     * Guards register so that repeated calls do not register message id 0 twice.
     */
    private static boolean registered;

    public static int sent;
    public static int sentUnlimited;

    private Energy26Net() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e) {
        // Deferred through enqueueWork, so registration runs after the parallel setup phase.
        e.enqueueWork(Energy26Net::register);
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Restricted to PLAY_TO_CLIENT, so the client never sends a State back.
        CHANNEL.registerMessage(0, State.class, State::encode, State::decode, State::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void sync(ServerPlayer p) {
        // Reaches the player and every client tracking them, which keeps the copies in other
        // clients' persistent tags current as well.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), packet(p));
    }

    public static void send(ServerPlayer observer, ServerPlayer p) {
        // Delivers p's state to a single observer only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), packet(p));
    }

    private static State packet(ServerPlayer p) {
        // Read with no player argument, so at any moment every packet built carries the same
        // unlimited value.
        boolean unlimited = Energy26.unlimited();
        sent++;
        if (unlimited) {
            sentUnlimited++;
        }
        return new State(p.m_19879_(), p.m_20148_(), Energy26.energy(p), Energy26.absorbing(p), unlimited);
    }

    public record State(int id, UUID uuid, float energy, boolean solar, boolean unlimited) {
        /**
         * Older four-value form; it defaults unlimited to false.
         */
        public State(int id, UUID uuid, float energy, boolean solar) {
            this(id, uuid, energy, solar, false);
        }

        /**
         * Write order must match the read order in decode exactly, or every field after the first
         * mismatch is misread.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(id);
            b.m_130077_(uuid);
            b.writeFloat(energy);
            b.writeBoolean(solar);
            b.writeBoolean(unlimited);
        }

        public static State decode(FriendlyByteBuf b) {
            // Java evaluates constructor arguments left to right, so these reads follow the same
            // order as encode.
            return new State(b.m_130242_(), b.m_130259_(), b.readFloat(), b.readBoolean(), b.readBoolean());
        }

        public static void handle(State m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            // The queued work moves accept off the network thread, and unsafeRunWhenOn keeps the
            // client class from loading on a dedicated server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Energy26Client.accept(m)));
            context.setPacketHandled(true);
        }
    }
}
