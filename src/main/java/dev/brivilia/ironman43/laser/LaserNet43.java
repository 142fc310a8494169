/*
 * Sets up the laser's packet channel and routes its three message kinds: key actions from the
 * client go to LaserServer43.act, effect messages go to every client tracking the caster, and
 * per-player status goes to one client. On arrival, each handler queues its work onto the game
 * thread before touching game state. Client-side handlers reach LaserClient43 only through
 * DistExecutor on the client dist. Registration runs once, during common setup, and gives the
 * packet kinds fixed ids in order. Static counters track traffic for diagnostics.
 */
package dev.brivilia.ironman43.laser;

import dev.brivilia.ironman43.laser.client.LaserClient43;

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
 * Network channel of the nano laser, three packet kinds.
 * Client -> server:
 *   ACT  -> PRESS / BEAT / RELEASE.
 * Server -> client, everyone tracking the caster:
 *   FX   -> FX_FORM / FX_BEAM / FX_END / FX_CANCEL with the caster id, a reason and an age.
 * Server -> client, to one player only:
 *   SELF -> energy, cooldown, range and timing limits, plus a deny reason.
 */
public final class LaserNet43 {

    /**
     * Both sides accept a peer that lacks this channel or reports this same version string, so any
     * change to a packet layout should come with a new value here.
     */
    public static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43_laser"),
            () -> PROTOCOL,
            NetworkRegistry.acceptMissingOr(PROTOCOL),
            NetworkRegistry.acceptMissingOr(PROTOCOL));

    /* Act.action values. */
    public static final int PRESS = 1;
    /**
     * These values go over the wire as single bytes, so every value must fit in a byte and client
     * and server must agree on each one.
     */
    public static final int BEAT = 2;
    public static final int RELEASE = 3;

    /* Fx.kind values. */
    public static final int FX_FORM = 1;
    public static final int FX_BEAM = 2;
    public static final int FX_END = 3;
    public static final int FX_CANCEL = 4;

    /* Self.deny values. */
    public static final int DENY_NONE = 0;
    public static final int DENY_COOLDOWN = 1;
    public static final int DENY_ENERGY = 2;
    public static final int DENY_BUSY = 3;
    public static final int DENY_FIRING = 4;

    /**
     * Guards against a second registration, which would give the same message classes new ids on
     * the channel.
     */
    private static boolean registered;

    /** Diagnostic packet counters. */
    public static long actsSent, actsReceived, fxSent, fxReceived;

    private LaserNet43() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Ids follow registration order: Act is 0, Fx is 1 and Self is 2. Both sides run this same
        // code, so their ids match.
        int id = 0;
        CHANNEL.registerMessage(id++, Act.class, Act::encode, Act::decode, Act::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, Fx.class, Fx::encode, Fx::decode, Fx::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id, Self.class, Self::encode, Self::decode, Self::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Client -> server: one key action. */
    public static void act(int action) {
        // The cast keeps only the low byte, so a value outside -128..127 would arrive changed.
        CHANNEL.sendToServer(new Act((byte) action));
        actsSent++;
    }

    /** Everyone tracking the caster plus the caster. */
    public static void fx(Entity caster, Fx fx) {
        // The caster is included, so the firing player's own client also gets the effect.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), fx);
        fxSent++;
    }

    /** Everyone tracking the caster except the caster. */
    public static void fxOthers(Entity caster, Fx fx) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> caster), fx);
        fxSent++;
    }

    /** One message to one player. */
    public static void to(ServerPlayer p, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), message);
        // Any message sent this way is counted in fxSent, including Self status packets.
        fxSent++;
    }

    /* ---- client -> server ---- */

    public record Act(byte action) {

        public void encode(FriendlyByteBuf b) { b.writeByte(action); }

        public static Act decode(FriendlyByteBuf b) { return new Act(b.readByte()); }

        public static void handle(Act p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            c.enqueueWork(() -> {
                // The sender is null for packets that did not come from a player connection, and
                // those are dropped without being counted.
                ServerPlayer sender = c.getSender();
                if (sender != null) {
                    actsReceived++;
                    LaserServer43.act(sender, p.action());
                }
            });
            c.setPacketHandled(true);
        }
    }

    /* ---- server -> client, everyone ---- */

    public record Fx(byte kind, int caster, byte reason, short age) {

        public static Fx of(int kind, int caster, int reason, int age) {
            // Only age is clamped, so the short cast cannot wrap: 40000 becomes 32767 and -5
            // becomes 0. Kind and reason are cast to byte without a check.
            return new Fx((byte) kind, caster, (byte) reason,
                    (short) Math.max(0, Math.min(Short.MAX_VALUE, age)));
        }

        public void encode(FriendlyByteBuf buf) {
            // Writes the fields in the exact order decode reads them: kind, caster, reason, age.
            // Reordering one side alone corrupts every field after the change.
            buf.writeByte(kind);
            buf.m_130130_(caster);
            buf.writeByte(reason);
            buf.writeShort(age);
        }

        public static Fx decode(FriendlyByteBuf buf) {
            return new Fx(buf.readByte(), buf.m_130242_(), buf.readByte(), buf.readShort());
        }

        public static void handle(Fx p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            // The inner supplier runs only on the client dist, which keeps LaserClient43 out of a
            // dedicated server's execution path.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                fxReceived++;
                LaserClient43.acceptFx(p);
            }));
            c.setPacketHandled(true);
        }
    }

    /* ---- server -> client, one player ---- */

    public record Self(float energy, short cooldownLeft, float range, short maxBurstTicks,
                       short cooldownTicks, float energyToStart, byte deny) {

        public void encode(FriendlyByteBuf b) {
            // The seven fields are written in constructor order, and decode reads them back in
            // that same order.
            b.writeFloat(energy);
            b.writeShort(cooldownLeft);
            b.writeFloat(range);
            b.writeShort(maxBurstTicks);
            b.writeShort(cooldownTicks);
            b.writeFloat(energyToStart);
            b.writeByte(deny);
        }

        public static Self decode(FriendlyByteBuf b) {
            return new Self(b.readFloat(), b.readShort(), b.readFloat(), b.readShort(),
                    b.readShort(), b.readFloat(), b.readByte());
        }

        public static void handle(Self p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LaserClient43.acceptSelf(p)));
            c.setPacketHandled(true);
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class LaserNetSetup43 {

        private LaserNetSetup43() {}

        @SubscribeEvent
        public static void ironmanLaserNetSetup(FMLCommonSetupEvent e) {
            // Queued work runs on the main thread after parallel setup, so channel registration
            // does not race with other mods' setup code.
            e.enqueueWork(LaserNet43::register);
        }
    }
}
