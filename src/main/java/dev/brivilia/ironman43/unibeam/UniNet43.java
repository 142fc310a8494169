/*
 * Defines the mod's network channel and its three message records, which carry player beam actions
 * to the server and cast effects and HUD state back to clients. Setup calls register once during
 * common setup. After that, act sends an Act from the client, while fx, fxOthers and to send from
 * the server. Each handler queues its work onto the main thread and then marks the packet handled,
 * and the client handlers pass decoded records to UniClient43.
 */
package dev.brivilia.ironman43.unibeam;

import dev.brivilia.ironman43.unibeam.client.UniClient43;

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
 * UniBeam — network layer.
 *
 * Три типа пакетов:
 *   - Act   : C2S действие игрока (PRESS / BEAT / RELEASE).
 *   - Fx    : S2C эффекты каста (charge / beam / end / cancel),
 *             рассылаются игрокам, отслеживающим кастера.
 *   - Self  : S2C HUD state — энергия, кулдаун, дальность, лимиты, код отказа.
 */
public final class UniNet43 {

    private UniNet43() {}

    public static final String PROTOCOL = "1";

    /**
     * Both acceptance checks use acceptMissingOr, so a peer without this channel is still
     * accepted, while one that has it must report the same PROTOCOL string; changing any message's
     * wire layout calls for a new PROTOCOL value.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43_unibeam"),
            () -> PROTOCOL,
            NetworkRegistry.acceptMissingOr(PROTOCOL),
            NetworkRegistry.acceptMissingOr(PROTOCOL)
    );

    /**
     * Action codes travel in Act as a single byte, so any new code must fit in a byte.
     */
    public static final int PRESS   = 1;
    public static final int BEAT    = 2;
    public static final int RELEASE = 3;

    // FX kinds
    public static final int FX_CHARGE = 1;
    public static final int FX_BEAM   = 2;
    public static final int FX_END    = 3;
    public static final int FX_CANCEL = 4;

    // Deny codes
    public static final int DENY_NONE     = 0;
    public static final int DENY_COOLDOWN = 1;
    public static final int DENY_ENERGY   = 2;
    public static final int DENY_FIRING   = 3;

    /**
     * Guards register so a second call returns early instead of registering the same ids again.
     */
    private static boolean registered;
    public static long actsSent, actsReceived, fxSent, fxReceived;

    public static void register() {
        if (registered) return;
        registered = true;

        // Discriminators 0, 1 and 2 identify each message on the wire, so they must match on
        // client and server and must not be reused.
        CHANNEL.registerMessage(0, Act.class, Act::encode, Act::decode, Act::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(1, Fx.class, Fx::encode, Fx::decode, Fx::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(2, Self.class, Self::encode, Self::decode, Self::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void act(int action) {
        CHANNEL.sendToServer(new Act((byte) action));
        actsSent++;
    }
    public static void fx(Entity caster, Fx fx) {
        // TRACKING_ENTITY_AND_SELF also reaches the caster when it is a player, whereas fxOthers
        // below reaches only the entities tracking it.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), fx);
        fxSent++;
    }

    public static void fxOthers(Entity caster, Fx fx) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> caster), fx);
        fxSent++;
    }

    public static void to(ServerPlayer p, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), message);
        fxSent++;
    }

    // =====================================================================
    // Act — C2S
    // =====================================================================

    public record Act(byte action) {
        public void encode(FriendlyByteBuf b) { b.writeByte(action); }
        public static Act decode(FriendlyByteBuf b) { return new Act(b.readByte()); }

        /**
         * The sender lookup and the call into UniServer43 are queued onto the server thread;
         * getSender can yield null, and such packets are dropped without being counted.
         */
        public static void handle(Act p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            c.enqueueWork(() -> {
                ServerPlayer sender = c.getSender();
                if (sender != null) {
                    actsReceived++;
                    UniServer43.act(sender, p.action);
                }
            });
            c.setPacketHandled(true);
        }
    }

    // =====================================================================
    // Fx — S2C. 1-byte kind + varint caster id + 1-byte reason + 2-byte age
    // =====================================================================

    public record Fx(byte kind, int caster, byte reason, short age) {
        /**
         * Narrows the int arguments for the wire: kind and reason keep only their low byte, and
         * age is clamped into 0..32767 so it fits a signed short, e.g. 40000 becomes 32767 and -5
         * becomes 0.
         */
        public static Fx of(int kind, int caster, int reason, int age) {
            return new Fx((byte) kind, caster, (byte) reason, (short) Math.max(0, Math.min(32767, age)));
        }

        /**
         * decode must read the fields in exactly this order, since the buffer carries no field
         * tags.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind());
            buf.m_130130_(caster());
            buf.writeByte(reason());
            buf.writeShort(age());
        }

        public static Fx decode(FriendlyByteBuf buf) {
            return new Fx(buf.readByte(), buf.m_130242_(), buf.readByte(), buf.readShort());
        }

        public static void handle(Fx p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            // The nested supplier means UniClient43 is only referenced when running on the client
            // dist.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                fxReceived++;
                UniClient43.acceptFx(p);
            }));
            c.setPacketHandled(true);
        }
    }

    // =====================================================================
    // Self — S2C HUD state
    // =====================================================================

    public record Self(float energy, short cooldownLeft,
                       float range, short maxBeamTicks, short cooldownTicks,
                       float energyToStart, byte deny) {
        /**
         * Writes seven fields in a fixed order: float, short, float, short, short, float, byte.
         * decode reads them back in the same sequence, so adding a field means changing both.
         */
        public void encode(FriendlyByteBuf b) {
            b.writeFloat(energy);
            b.writeShort(cooldownLeft);
            b.writeFloat(range);
            b.writeShort(maxBeamTicks);
            b.writeShort(cooldownTicks);
            b.writeFloat(energyToStart);
            b.writeByte(deny);
        }

        public static Self decode(FriendlyByteBuf b) {
            return new Self(b.readFloat(), b.readShort(),
                    b.readFloat(), b.readShort(), b.readShort(),
                    b.readFloat(), b.readByte());
        }

        public static void handle(Self p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context c = s.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    UniClient43.acceptSelf(p)));
            c.setPacketHandled(true);
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class UniNetSetup43 {
        private UniNetSetup43() {}
        /**
         * Subscribed on the mod event bus; enqueueWork defers register to the main thread instead
         * of running it during the parallel setup phase.
         */
        @SubscribeEvent public static void ironmanUnibeamNetSetup(FMLCommonSetupEvent e) {
            e.enqueueWork(UniNet43::register);
        }
    }
}
