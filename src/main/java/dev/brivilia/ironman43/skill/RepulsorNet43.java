/*
 * Carries repulsor traffic on one Forge channel. The client reports input through act(), which
 * sends an Act; on the server, Act.handle passes the sender, action and hand to
 * RepulsorServer43.act on the main thread. The server sends Fx to the caster and to players
 * tracking it, and sends Self or any other registered message to a single player through to();
 * client handlers pass these to RepulsorClient43. register() must run before any send, and the
 * static counters tally messages sent and received.
 */
package dev.brivilia.ironman43.skill;

import dev.brivilia.ironman43.skill.client.RepulsorClient43;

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
 * The combat wire. The trigger goes up as an {@link Act}; the server answers
 * the tracking peers with an {@link Fx} describing what they must replay —
 * caster, hand, a point, a target, two values and a seed. The {@link Self}
 * packet carries what the casting player alone must see: heat and hand state.
 */
public final class RepulsorNet43 {

    private RepulsorNet43() {
    }

    /**
     * Both directions accept a peer that has the same version or lacks the channel entirely, so a
     * side without this channel can still connect.
     */
    public static final String PROTOCOL = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43_repulsor"),
            () -> PROTOCOL,
            NetworkRegistry.acceptMissingOr(PROTOCOL),
            NetworkRegistry.acceptMissingOr(PROTOCOL));

    // ── Actions upstream ────────────────────────────────────────────
    public static final int PRESS = 1;
    /**
     * Codes travel as one signed byte, so each must stay within -128..127. Upstream and downstream
     * codes are separate sets, so PRESS and FX_CHARGE can both be 1; the message type tells them
     * apart.
     */
    public static final int FIRE = 2;
    public static final int BEAM_ON = 3;
    public static final int BEAM_BEAT = 4;
    public static final int BEAM_OFF = 5;
    public static final int MODE = 6;
    public static final int RELEASE = 7;

    // ── Actions downstream (kind) ───────────────────────────────────
    public static final int FX_CHARGE = 1;
    public static final int FX_SHOT = 2;
    public static final int FX_BEAM = 3;
    public static final int FX_MODE = 4;

    // ── Shield ──────────────────────────────────────────────────────
    public static final int SHIELD_ON = 8;
    /**
     * The shield's upstream codes carry on after RELEASE, and its effect kinds carry on after
     * FX_MODE, so no code in either set is reused.
     */
    public static final int SHIELD_BEAT = 9;
    public static final int SHIELD_OFF = 10;
    public static final int FX_SHIELD = 5;
    /** A hit on the shield. */
    public static final int FX_SHIELD_HIT = 6;

    /** Traffic counters. */
    public static long actsSent;
    /**
     * These are plain static fields. fxSent also counts Self messages sent through to().
     */
    public static long actsReceived;
    public static long fxSent;
    public static long fxReceived;

    /**
     * Guards against a second call, which would register the same discriminators again.
     */
    private static boolean registered;

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class RepulsorNetSetup43 {
        private RepulsorNetSetup43() {
        }

        @SubscribeEvent
        public static void ironmanRepulsorNetSetup(FMLCommonSetupEvent event) {
            // Queued so that registration runs on the main thread after parallel setup, not on a
            // loader thread.
            event.enqueueWork(RepulsorNet43::register);
        }
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Discriminators 0, 1 and 2 label each message on the wire; both sides must register the
        // same class under the same number.
        CHANNEL.registerMessage(0, Act.class, Act::encode, Act::decode, Act::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, Fx.class, Fx::encode, Fx::decode, Fx::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, Self.class, Self::encode, Self::decode, Self::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Upstream: one input edge of a repulsor. */
    public record Act(byte action, byte hand) {
        public void encode(FriendlyByteBuf b) {
            b.writeByte(action);
            b.writeByte(hand);
        }

        public static Act decode(FriendlyByteBuf b) {
            return new Act(b.readByte(), b.readByte());
        }

        public static void handle(Act p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            // The work runs on the main thread. A packet with no sending player is dropped without
            // being counted.
            c.enqueueWork(() -> {
                ServerPlayer sender = c.getSender();
                if (sender != null) {
                    actsReceived++;
                    RepulsorServer43.act(sender, p.action(), p.hand());
                }
            });
            // The packet is marked handled at once, before the queued work runs.
            c.setPacketHandled(true);
        }
    }

    /** Downstream: what a cast looked like, replayed on every seeing peer. */
    public record Fx(
            byte kind,
            int caster,
            byte hand,
            float x, float y, float z,
            /* target entity id, or -1 for none */
            int target,
            float a, float b,
            int seed) {

        /**
         * Builds an effect with no position, no target (-1), and zero for b and seed.
         */
        public static Fx simple(int kind, int caster, int hand, float a) {
            return new Fx((byte) kind, caster, (byte) hand, 0, 0, 0, -1, a, 0, 0);
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind);
            buf.m_130130_(caster);
            buf.writeByte(hand);
            buf.writeFloat(x);
            buf.writeFloat(y);
            buf.writeFloat(z);
            // Shifted by one so that "no target" (-1) is written as 0 rather than a negative
            // value. For example, target 17 is written as 18, and decode reads it back as 18 - 1 =
            // 17.
            buf.m_130130_(target + 1);
            buf.writeFloat(a);
            buf.writeFloat(b);
            buf.writeInt(seed);
        }

        public static Fx decode(FriendlyByteBuf buf) {
            // Fields must be read in exactly the order encode writes them; changing one method
            // without the other corrupts every field after the change.
            return new Fx(buf.readByte(), buf.m_130242_(), buf.readByte(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.m_130242_() - 1, buf.readFloat(), buf.readFloat(), buf.readInt());
        }

        public static void handle(Fx p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            // The client-only class is reached only on the client distribution, so a dedicated
            // server never loads RepulsorClient43.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                fxReceived++;
                RepulsorClient43.acceptFx(p);
            }));
            c.setPacketHandled(true);
        }
    }

    /** Downstream, casters only: their own heat, overheat lock and hand state. */
    public record Self(float heat, boolean overheated, boolean two, boolean left) {
        /**
         * Written as a float and then three booleans; decode reads them back in the same order.
         */
        public void encode(FriendlyByteBuf b) {
            b.writeFloat(heat);
            b.writeBoolean(overheated);
            b.writeBoolean(two);
            b.writeBoolean(left);
        }

        public static Self decode(FriendlyByteBuf b) {
            return new Self(b.readFloat(), b.readBoolean(), b.readBoolean(), b.readBoolean());
        }

        public static void handle(Self p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> RepulsorClient43.acceptSelf(p)));
            c.setPacketHandled(true);
        }
    }

    // ── Sending ─────────────────────────────────────────────────────

    public static void act(int action, int hand) {
        // Client side only: this goes to the connected server, and the counter goes up after the
        // send call.
        CHANNEL.sendToServer(new Act((byte) action, (byte) hand));
        actsSent++;
    }

    /** To the caster (own camera) plus everyone tracking the entity. */
    public static void fx(Entity caster, Fx fx) {
        // Because the target set includes the caster itself, its own client replays the effect
        // along with its watchers.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), fx);
        fxSent++;
    }

    /** To every peer tracking the entity, the caster excluded. */
    public static void fxOthers(Entity caster, Fx fx) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> caster), fx);
        fxSent++;
    }

    /**
     * Sends any message registered on the channel to one player, and counts it as downstream
     * traffic.
     */
    public static void to(ServerPlayer p, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), message);
        fxSent++;
    }
}
