/*
 * Defines a Forge SimpleChannel for the Titan ability and four message records, each with its own
 * encode, decode and handle. The client calls ask(), which sends Ask. The server handler runs on
 * the main thread and passes the sender and target to TitanServer43.ask. The server replies with
 * Session or End through around(), or with Deny through to(). The client handlers forward each
 * message to TitanClient43.accept. register() must run on both sides in the same order before any
 * message is sent, and static counters count the packets sent and received.
 */
package dev.brivilia.ironman43.titan;

import dev.brivilia.ironman43.titan.client.TitanClient43;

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
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Network channel for the Titan ability.
 *
 * <ul>
 *   <li>{@link Ask} (C→S) — the client's cast request at a target.</li>
 *   <li>{@link Session} / {@link End} (S→C, sent to the caster's trackers and the caster,
 *       and to the target's trackers) — the start and end of a cast.</li>
 *   <li>{@link Deny} (S→C, to the caster only) — a refusal with a reason code.</li>
 * </ul>
 */
public final class TitanNet43 {
    /**
     * The class holds only static members and nested types, so it is never instantiated.
     */
    private TitanNet43() {}

    public static final String PROTOCOL = "1";
    /**
     * acceptMissingOr lets a peer connect when it lacks the channel or reports the same PROTOCOL
     * string. A peer with a different value, for example "2", is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43_titan"),
            () -> PROTOCOL, NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));
    /**
     * This flag turns a second register() call into a no-op, so the message ids are never
     * registered twice.
     */
    private static boolean registered;

    /** Refusal reasons. */
    public static final int DENY_SUIT = 1, DENY_TARGET = 2, DENY_FAR = 3, DENY_SIGHT = 4,
            DENY_GROUND = 5, DENY_AIR = 6, DENY_FIRING = 7, DENY_COOLDOWN = 8, DENY_ENERGY = 9,
            DENY_BUSY = 10, DENY_BIG = 11, DENY_ZONE = 12, DENY_NEAR = 13, DENY_SPACE = 14;

    public static void register() {
        if (registered) return;
        registered = true;
        int id = 0;
        // Ids come from the post-increment in call order: Ask 0, Session 1, End 2, Deny 3. Client
        // and server must agree on these numbers, so reordering these calls changes the wire
        // format.
        CHANNEL.registerMessage(id++, Ask.class, Ask::encode, Ask::decode, Ask::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, Session.class, Session::encode, Session::decode, Session::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, End.class, End::encode, End::decode, End::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, Deny.class, Deny::encode, Deny::decode, Deny::handle,
                Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
    }

    // ---- C→S asks ----
    /** Client cast request; the target id is sent shifted by one so that -1 fits the unsigned var-int. */
    public record Ask(int target) {
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(target + 1); }
        /**
         * Reverses the shift in encode: a wire value of 0 gives -1, and 5 gives 4.
         */
        public static Ask decode(FriendlyByteBuf buf) { return new Ask(buf.m_130242_() - 1); }
        public static void handle(Ask m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // enqueueWork moves the body onto the server main thread, so TitanServer43.ask never
            // runs on the network thread.
            c.enqueueWork(() -> {
                ServerPlayer sp = c.getSender();
                // When there is no sender player, the ask is dropped and asksReceived is left
                // unchanged.
                if (sp != null) { asksReceived++; TitanServer43.ask(sp, m.target()); }
            });
            c.setPacketHandled(true);
        }
    }

    // ---- S→C session: the cast's data ----
    public record Session(int caster, int target, long start, double ox, double oy, double oz,
                          float fx, float fz, float h, float r, float d0, boolean boss,
                          float[] ground) {
        /**
         * The field order here must match decode exactly. ground is written as a count followed by
         * that many floats.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(caster); buf.m_130130_(target); buf.writeLong(start);
            buf.writeDouble(ox); buf.writeDouble(oy); buf.writeDouble(oz);
            buf.writeFloat(fx); buf.writeFloat(fz);
            buf.writeFloat(h); buf.writeFloat(r); buf.writeFloat(d0);
            buf.writeBoolean(boss);
            buf.m_130130_(ground.length);
            for (float g : ground) buf.writeFloat(g);
        }
        public static Session decode(FriendlyByteBuf buf) {
            int caster = buf.m_130242_(), target = buf.m_130242_();
            long start = buf.readLong();
            double ox = buf.readDouble(), oy = buf.readDouble(), oz = buf.readDouble();
            float fx = buf.readFloat(), fz = buf.readFloat();
            float h = buf.readFloat(), r = buf.readFloat(), d0 = buf.readFloat();
            boolean boss = buf.readBoolean();
            // The cap limits the array to 256 entries. For example, a received count of 300 gives
            // n = 256, and only 256 floats are read.
            int n = Math.min(256, buf.m_130242_());
            float[] g = new float[n];
            for (int i = 0; i < n; i++) g[i] = buf.readFloat();
            return new Session(caster, target, start, ox, oy, oz, fx, fz, h, r, d0, boss, g);
        }
        public static void handle(Session m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The nested supplier means TitanClient43 is only touched on the physical client. On a
            // dedicated server, neither the call nor sessionsReceived++ runs.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> { sessionsReceived++; TitanClient43.accept(m); }));
            c.setPacketHandled(true);
        }
    }

    // ---- S→C end: cast end + cooldown ----
    public record End(int caster, boolean cancelled, long at, int cooldown) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(caster); buf.writeBoolean(cancelled); buf.writeLong(at);
            // A negative cooldown is clamped before writing, so -5 is sent as 0.
            buf.m_130130_(Math.max(0, cooldown));
        }
        public static End decode(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so the reads happen in the same
            // order as encode's writes.
            return new End(buf.m_130242_(), buf.readBoolean(), buf.readLong(), buf.m_130242_());
        }
        public static void handle(End m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // This uses the same client-only dispatch as Session, and endsReceived only counts on
            // a client.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> { endsReceived++; TitanClient43.accept(m); }));
            c.setPacketHandled(true);
        }
    }

    // ---- S→C deny: reason-coded refusal, caster only ----
    public record Deny(byte reason, float seconds) {
        /**
         * The reason is sent as a single byte, which holds every DENY_ code from 1 to 14.
         */
        public void encode(FriendlyByteBuf buf) { buf.writeByte(reason); buf.writeFloat(seconds); }
        public static Deny decode(FriendlyByteBuf buf) { return new Deny(buf.readByte(), buf.readFloat()); }
        public static void handle(Deny m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> { deniesReceived++; TitanClient43.accept(m); }));
            c.setPacketHandled(true);
        }
    }

    // ---- senders ----
    public static void ask(int targetId) { CHANNEL.sendToServer(new Ask(targetId)); asksSent++; }
    /**
     * Sends to players tracking the caster, plus the caster itself, and then to players tracking
     * the target. A player tracking both entities gets two copies. Each call adds one to the
     * counter regardless of the number of recipients, and message types other than Session and End
     * are not counted.
     */
    public static void around(Entity caster, Entity target, Object m) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), m);
        if (target != null)
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> target), m);
        if (m instanceof Session) sessionsSent++;
        else if (m instanceof End) endsSent++;
    }
    /**
     * Sends to a single player. Only Deny messages increase a counter here.
     */
    public static void to(ServerPlayer p, Object m) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), m);
        if (m instanceof Deny) deniesSent++;
    }

    /* Packet counters for diagnostics. */
    public static long asksSent, asksReceived, sessionsSent, sessionsReceived,
            endsSent, endsReceived, deniesSent, deniesReceived;

    /**
     * Listens on the mod event bus for modid "brivilia", so the channel is registered during mod
     * setup.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class TitanNetSetup43 {
        private TitanNetSetup43() {}

        @SubscribeEvent
        public static void titanNetSetup43(net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent e) {
            // enqueueWork runs register on the main thread after parallel setup. The registered
            // flag makes any earlier or later direct call harmless.
            e.enqueueWork(TitanNet43::register);
        }
    }
}
