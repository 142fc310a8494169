/*
 * Defines the cut feature's network channel, its seven message types and the static helpers that
 * build and send them. Server code calls broadcast, limbCut, limbMask and vapor, which turn entity
 * state into fixed-layout records and route them either to tracking clients or to one player. The
 * client-side setters send boolean control messages the other way. Each record's encode writes its
 * fields in one order that its decode reads back, and each handler queues its work onto the main
 * thread before calling into Cut25Server, Pvp26, Cut25Client or Limb38Client. register assigns
 * discriminators 0 to 6 once, and broadcast, limbCut and limbMask update public static counters as
 * they send.
 */
package dev.brivilia.cut25;

import dev.brivilia.config37.Config37;
import dev.brivilia.pvp26.Pvp26;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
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
 * Network channel for the cut feature: client→server control messages and
 * server→client visual broadcasts (slices, vapor, limb cuts and limb masks).
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Cut25Net {
    private Cut25Net() {}

    /** Network protocol version. */
    public static final String PROTOCOL = "4";
    /**
     * Both acceptance predicates require the peer's version string to equal PROTOCOL exactly, so a
     * client and server holding different values refuse each other. A layout or discriminator
     * change made without changing PROTOCOL would let mismatched peers connect and misread bytes.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("brivilia", "cut25"),
        () -> PROTOCOL,
        v -> PROTOCOL.equals(v),
        v -> PROTOCOL.equals(v)
    );

    // ---- Part enumeration ----
    public static final int PART_AUTO = 0;
    /**
     * Each part value is also the index of its name in PART_NAMES, so PART_COUNT (10) matches that
     * array's length. Parts travel as a single byte (partHint).
     */
    public static final int PART_HEAD = 1;
    public static final int PART_ARM_R = 2;
    public static final int PART_ARM_L = 3;
    public static final int PART_LEG_R = 4;
    public static final int PART_LEG_L = 5;
    public static final int PART_TORSO_UPPER = 6;
    public static final int PART_TORSO_LOWER = 7;
    public static final int PART_PLANE = 8;
    public static final int PART_LIMB = 9;
    public static final int PART_COUNT = 10;

    /** Human-readable part names. */
    private static final String[] PART_NAMES = {
        "auto", "head", "arm_r", "arm_l", "leg_r", "leg_l",
        "torso_upper", "torso_lower", "plane", "limb"
    };
    /**
     * Out-of-range values, negative ones included, give "?" instead of throwing. For example,
     * partName(10) and partName(-1) both return "?", while partName(8) returns "plane".
     */
    public static String partName(int part) {
        return part >= 0 && part < PART_NAMES.length ? PART_NAMES[part] : "?";
    }

    // ---- Blood kinds ----
    public static final int BLOOD_NONE = 0;
    /**
     * Blood kinds run from 0 to 10, and BLOOD_KINDS is one past the last. They are cast to a byte
     * and sent without any range check here.
     */
    public static final int BLOOD_RED = 1;
    public static final int BLOOD_GREEN = 2;
    public static final int BLOOD_PURPLE = 3;
    public static final int BLOOD_BONE = 4;
    public static final int BLOOD_SLIME = 5;
    public static final int BLOOD_EMBER = 6;
    public static final int BLOOD_ROTTEN = 7;
    public static final int BLOOD_METAL = 8;
    public static final int BLOOD_SNOW = 9;
    public static final int BLOOD_ICHOR = 10;
    public static final int BLOOD_KINDS = 11;

    // ---- Flags bitmask ----
    public static final int FLAG_CLONE = 0x01;
    /**
     * Flags are OR-ed bits that all fit in the low byte, so they survive the byte cast in each
     * packet. The height-fraction broadcast sends 0x03, which is FLAG_CLONE | FLAG_LEGACY.
     */
    public static final int FLAG_LEGACY = 0x02;
    public static final int FLAG_POINT_BLANK = 0x04;
    public static final int FLAG_NO_GORE = 0x08;       // set when the gore config is off
    public static final int FLAG_STRICT = 0x10;

    // ---- Send-side counters ----
    public static int slicesSent = 0;
    /**
     * Only the seven-argument broadcast updates these. lastSliceBytes records the declared
     * Slice.BYTES, not a measured size, and lastSliceFlags holds the flags after the gore bit has
     * been added.
     */
    public static int lastSliceBytes = 0;
    public static int lastSliceFlags = 0;
    /** Slices sent with {@link #FLAG_NO_GORE} set. */
    public static int noGoreSlices = 0;

    // ---- Limb cut counters ----
    public static int limbCutsSent = 0;
    /**
     * limbCut bumps limbCutsSent and lastLimbCutBytes, and limbMask bumps limbMasksSent. vapor
     * updates no counter.
     */
    public static int limbMasksSent = 0;
    public static int lastLimbCutBytes = 0;

    /**
     * Set by the first register call, so the seven registrations happen once even if register is
     * called again after setup.
     */
    private static boolean registered;

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers register to the main thread instead of running it on the thread that
        // dispatches the common setup event.
        event.enqueueWork(Cut25Net::register);
    }

    public static void register() {
        if (registered) return;
        registered = true;
        // The discriminators 0 to 6 are fixed by these calls. Both sides run this same code, so
        // the ids match, and each type is accepted only in the direction given.
        CHANNEL.registerMessage(0, Held.class, Held::encode, Held::decode, Held::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, Slice.class, Slice::encode, Slice::decode, Slice::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, Mode.class, Mode::encode, Mode::decode, Mode::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(3, Vapor.class, Vapor::encode, Vapor::decode, Vapor::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(4, BlastMode.class, BlastMode::encode, BlastMode::decode, BlastMode::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(5, LimbCut.class, LimbCut::encode, LimbCut::decode, LimbCut::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(6, LimbMask.class, LimbMask::encode, LimbMask::decode, LimbMask::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Forces {@link #FLAG_NO_GORE} into the flags when the gore config is off. */
    private static int goreFlags(int flags) {
        // For example, flags 0x03 with gore off give 0x0B; with gore on, the flags are returned
        // unchanged.
        return Config37.cutGore() ? flags : (flags | FLAG_NO_GORE);
    }

    /**
     * Sends a limb cut on {@code entity} to every client tracking it.
     */
    public static void limbCut(net.minecraft.world.entity.LivingEntity entity,
                               Vec3 hitLocal, Vec3 incoming, Vec3 swipe,
                               int slot, int bloodKind, int flags, int mask) {
        // slot and bloodKind are cut to their low 8 bits and mask to its low 16 bits. The client
        // handler widens mask back with & 0xFFFF, so values from 0 to 65535 arrive intact.
        // incoming and swipe go through unit, falling back to (0,0,1) and (1,0,0).
        LimbCut pkt = new LimbCut(
            entity.m_19879_(), entity.m_20148_(),
            (float) hitLocal.f_82479_, (float) hitLocal.f_82480_, (float) hitLocal.f_82481_,
            unit(incoming, 0, 0, 1),
            unit(swipe, 1, 0, 0),
            (byte) slot, (byte) bloodKind, (byte) goreFlags(flags), (short) mask
        );
        limbCutsSent++;
        lastLimbCutBytes = LimbCut.BYTES;
        // TRACKING_ENTITY reaches clients tracking the entity but, unlike broadcast, does not
        // include the entity itself when it is a player.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), pkt);
    }

    /** Sends the limb mask of {@code entity} to a single player. */
    public static void limbMask(net.minecraft.server.level.ServerPlayer target,
                                net.minecraft.world.entity.LivingEntity entity, int mask) {
        // The counter is bumped before sending. flags carries only FLAG_NO_GORE or 0, and the
        // blood kind comes from Cut25Server.bloodKind rather than from a caller argument.
        limbMasksSent++;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> target),
            new LimbMask(entity.m_19879_(), entity.m_20148_(), (short) mask, (byte) goreFlags(0),
                (byte) Cut25Server.bloodKind(entity)));
    }

    /** Client→server: report whether the cut is held. */
    public static void setCut(boolean held) {
        // sendToServer goes through the client's connection; the server applies the value in
        // Held.handle.
        CHANNEL.sendToServer(new Held(held));
    }

    /** Client→server: select the cut mode. */
    public static void selectMode(boolean cut) {
        CHANNEL.sendToServer(new Mode(cut));
    }

    /** Client→server: set the blast mode (true = vapor). */
    public static void setBlastMode(boolean vapor) {
        CHANNEL.sendToServer(new BlastMode(vapor));
    }

    /** Same as {@link #setBlastMode}. */
    public static void setBlastModeC2S(boolean vapor) {
        setBlastMode(vapor);
    }

    /**
     * Sends a slice to every client tracking {@code victim} and to the victim
     * itself. {@code hitLocal} is in the entity's local frame; {@code incoming}
     * and {@code swipe} are normalized before sending, with fixed fallbacks for
     * degenerate vectors.
     */
    public static void broadcast(net.minecraft.world.entity.LivingEntity victim,
                                 Vec3 hitLocal, Vec3 incoming, Vec3 swipe,
                                 int partHint, int bloodKind, int flags) {
        // Same gore rule as goreFlags, but applied to the int itself so that lastSliceFlags and
        // noGoreSlices see the final value.
        if (!Config37.cutGore()) flags |= FLAG_NO_GORE;
        // The casts keep the low byte of partHint, bloodKind and flags. Vector components are
        // narrowed to float when the record is encoded.
        Slice pkt = new Slice(
            victim.m_19879_(), victim.m_20148_(),
            (float) hitLocal.f_82479_, (float) hitLocal.f_82480_, (float) hitLocal.f_82481_,
            unit(incoming, 0, 0, 1),
            unit(swipe, 1, 0, 0),
            (byte) partHint, (byte) bloodKind, (byte) flags
        );
        slicesSent++;
        lastSliceBytes = Slice.BYTES;
        lastSliceFlags = flags;
        if ((flags & FLAG_NO_GORE) != 0) noGoreSlices++;
        // TRACKING_ENTITY_AND_SELF also delivers to the victim when it is a player, so a player
        // sees cuts on itself.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> victim), pkt);
    }

    /** Builds a hit point at {@code hitFraction} of the entity's height, on the side the
     *  cut comes from with a small random sideways offset, and broadcasts it with the
     *  server-derived part hint. */
    public static void broadcast(net.minecraft.world.entity.LivingEntity victim,
                                 float hitFraction, Vec3 incoming, Vec3 swipe, int bloodKind) {
        // If incoming's m_82556_ is below 1e-8, the direction falls back to (0,0,1), the same
        // fallback unit uses later.
        Vec3 in = incoming.m_82556_() < 1e-8 ? new Vec3(0, 0, 1) : incoming.m_82541_();
        double w = victim.m_20205_();
        double h = victim.m_20206_();
        // The jitter is the random draw minus 0.5, scaled by 0.45 of the width. For example, a
        // draw of 0.9 and a width of 0.6 give 0.4 × 0.6 × 0.45 = 0.108.
        double perpJitter = (victim.m_217043_().m_188500_() - 0.5) * w * 0.45;
        // (-z, 0, x) is horizontal and at right angles to the horizontal part of in. For an in
        // that points straight up or down it is zero; the check below then leaves it zero, and the
        // hit gets no sideways offset.
        Vec3 perp = new Vec3(-in.f_82481_, 0, in.f_82479_);
        if (perp.m_82556_() > 1e-6) perp = perp.m_82541_().m_82490_(perpJitter);
        // x and z sit half a width back along -in, on the side the cut enters from. With in =
        // (0,0,1), width 0.6 and jitter 0.108, perp becomes (-0.108,0,0) and hitLocal is (-0.108,
        // f·h, -0.3). A steep in has a small horizontal part, which pulls the point toward the
        // axis. hitFraction is clamped to 0..1 first, so a value of 1.4 places the hit at h.
        Vec3 hitLocal = new Vec3(
            -in.f_82479_ * (w * 0.5) + perp.f_82479_,
            Math.max(0, Math.min(1, hitFraction)) * h,
            -in.f_82481_ * (w * 0.5) + perp.f_82481_
        );
        // Only the vertical part of swipe is shifted, by (draw − 0.5) × 0.7. The result is not
        // rescaled here because the called broadcast passes it through unit.
        Vec3 swipe2 = new Vec3(swipe.f_82479_, swipe.f_82480_ + (victim.m_217043_().m_188500_() - 0.5) * 0.7,
            swipe.f_82481_);
        // The part hint is derived on the server from hitLocal by Cut25Server.partHint. Flags are
        // fixed at 0x03 on this path, so callers of this overload cannot choose them.
        broadcast(victim, hitLocal, in, swipe2, Cut25Server.partHint(victim, hitLocal), bloodKind, 0x03);
    }

    /** Zero / non-finite / degenerate guard: the renderer must never see a NaN axis. */
    private static Vec3 unit(Vec3 v, double fx, double fy, double fz) {
        // Returns the given fallback when v is null, has a non-finite component, or has an
        // m_82556_ below 1e-10. Otherwise it returns the result of m_82541_.
        if (v == null || !Double.isFinite(v.f_82479_) || !Double.isFinite(v.f_82480_)
                || !Double.isFinite(v.f_82481_) || v.m_82556_() < 1e-10) {
            return new Vec3(fx, fy, fz);
        }
        return v.m_82541_();
    }

    /** Sends the vapor effect on {@code entity} to every client tracking it,
     *  with its current position and box size. */
    public static void vapor(net.minecraft.world.entity.LivingEntity entity) {
        // No gore flag or counter is involved. The record carries the position and both box
        // dimensions as they are at send time.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity),
            new Vapor(entity.m_19879_(), entity.m_20148_(), entity.m_20182_(),
                entity.m_20205_(), entity.m_20206_()));
    }

    // ---- C2S: blast mode ----

    public record BlastMode(boolean vapor) {
        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(vapor);
        }

        public static BlastMode decode(FriendlyByteBuf b) {
            return new BlastMode(b.readBoolean());
        }

        /**
         * The work is queued to the main thread because handlers run on the network thread, and a
         * null sender is ignored. The packet is marked handled at once, before the queued work
         * runs.
         */
        public static void handle(BlastMode m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> {
                ServerPlayer p = c.getSender();
                if (p != null) {
                    Cut25Server.setBlastMode(p, m.vapor);
                }
            });
            c.setPacketHandled(true);
        }
    }

    // ---- C2S: cut held state ----

    /** Client→server: whether the cut is held. */
    public record Held(boolean held) {
        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(held);
        }

        public static Held decode(FriendlyByteBuf b) {
            return new Held(b.readBoolean());
        }

        /**
         * Same queue-then-check-sender pattern as BlastMode; the value goes to Pvp26.cutHeld.
         */
        public static void handle(Held m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> {
                ServerPlayer p = c.getSender();
                if (p != null) Pvp26.cutHeld(p, m.held);
            });
            c.setPacketHandled(true);
        }
    }

    // ---- C2S: cut mode selection ----

    /** Client→server: cut mode selection, passed to {@link Cut25Server#setMode}. */
    public record Mode(boolean cut) {
        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(cut);
        }

        public static Mode decode(FriendlyByteBuf b) {
            return new Mode(b.readBoolean());
        }

        public static void handle(Mode m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> {
                ServerPlayer p = c.getSender();
                if (p != null) {
                    dev.brivilia.cut25.Cut25Server.setMode(p, m.cut);
                }
            });
            c.setPacketHandled(true);
        }
    }

    // ---- S2C: slice broadcast ----

    /** Fixed 59-byte payload. */
    public record Slice(
        int entityId, UUID uuid,
        float hx, float hy, float hz,
        Vec3 incoming, Vec3 swipe,
        byte partHint, byte bloodKind, byte flags
    ) {
        /**
         * 59 = 4 (id) + 16 (uuid) + 12 (hit floats) + 24 (two vectors as floats) + 3 single bytes.
         * This constant has to move with any change to encode.
         */
        public static final int BYTES = 59;

        /**
         * The field order here is the wire layout, and decode reads it in the same order. Vectors
         * are written as floats, so the client sees float precision even though the record holds
         * Vec3.
         */
        public void encode(FriendlyByteBuf b) {
            b.writeInt(entityId);
            b.writeLong(uuid.getMostSignificantBits());
            b.writeLong(uuid.getLeastSignificantBits());
            b.writeFloat(hx);
            b.writeFloat(hy);
            b.writeFloat(hz);
            b.writeFloat((float) incoming.f_82479_);
            b.writeFloat((float) incoming.f_82480_);
            b.writeFloat((float) incoming.f_82481_);
            b.writeFloat((float) swipe.f_82479_);
            b.writeFloat((float) swipe.f_82480_);
            b.writeFloat((float) swipe.f_82481_);
            b.writeByte(partHint);
            b.writeByte(bloodKind);
            b.writeByte(flags);
        }

        public static Slice decode(FriendlyByteBuf b) {
            int id = b.readInt();
            // Java evaluates constructor arguments left to right, so the first readLong becomes
            // the most significant half, matching encode. The same order applies to the vector
            // components below, read as x, y, then z.
            UUID uuid = new UUID(b.readLong(), b.readLong());
            float hx = b.readFloat();
            float hy = b.readFloat();
            float hz = b.readFloat();
            Vec3 incoming = new Vec3(b.readFloat(), b.readFloat(), b.readFloat());
            Vec3 swipe = new Vec3(b.readFloat(), b.readFloat(), b.readFloat());
            byte partHint = b.readByte();
            byte bloodKind = b.readByte();
            byte flags = b.readByte();
            return new Slice(id, uuid, hx, hy, hz, incoming, swipe, partHint, bloodKind, flags);
        }

        public static void handle(Slice m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // unsafeRunWhenOn runs the inner supplier only on the physical client, and the nested
            // lambda keeps Cut25Client from being loaded on a dedicated server. The three hit
            // floats are rebuilt into a Vec3 here.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Cut25Client.accept(
                    m.entityId, m.uuid, new Vec3(m.hx, m.hy, m.hz),
                    m.incoming, m.swipe,
                    m.partHint, m.bloodKind, m.flags
                )
            ));
            c.setPacketHandled(true);
        }
    }

    // ---- S2C: vapor effect ----

    /**
     * The vapor effect: carries the entity's position and box size so the
     * client can draw the effect without looking the entity up.
     */
    public record Vapor(
        int entityId, UUID uuid, Vec3 pos, float width, float height
    ) {
        /**
         * 52 bytes: 4 + 16 + 24 + 8. Unlike Slice, the position is sent as full doubles.
         */
        public void encode(FriendlyByteBuf b) {
            b.writeInt(entityId);
            b.writeLong(uuid.getMostSignificantBits());
            b.writeLong(uuid.getLeastSignificantBits());
            b.writeDouble(pos.f_82479_);
            b.writeDouble(pos.f_82480_);
            b.writeDouble(pos.f_82481_);
            b.writeFloat(width);
            b.writeFloat(height);
        }

        public static Vapor decode(FriendlyByteBuf b) {
            int id = b.readInt();
            UUID uuid = new UUID(b.readLong(), b.readLong());
            // Because arguments are evaluated left to right, width is read before height, matching
            // encode.
            return new Vapor(id, uuid, new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readFloat(), b.readFloat());
        }

        public static void handle(Vapor m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Cut25Client.vapor(m.entityId, m.uuid, m.pos, m.width, m.height)
            ));
            c.setPacketHandled(true);
        }
    }

    // ---- S2C: limb cut ----

    /**
     * Server→tracking clients: a cut landed on the limb in {@code slot}.
     *
     * <p>Fixed 61-byte payload. {@code mask} is the resulting limb mask;
     * {@code flags} reuses the {@link #FLAG_CLONE}/etc. bits.</p>
     */
    public record LimbCut(
        int entityId, UUID uuid,
        float hx, float hy, float hz,
        Vec3 incoming, Vec3 swipe,
        byte slot, byte bloodKind, byte flags, short mask
    ) {
        /**
         * 61 = Slice's 59 plus the 2-byte mask, which is written last.
         */
        public static final int BYTES = 61;

        public void encode(FriendlyByteBuf b) {
            b.writeInt(entityId);
            b.writeLong(uuid.getMostSignificantBits());
            b.writeLong(uuid.getLeastSignificantBits());
            b.writeFloat(hx);
            b.writeFloat(hy);
            b.writeFloat(hz);
            b.writeFloat((float) incoming.f_82479_);
            b.writeFloat((float) incoming.f_82480_);
            b.writeFloat((float) incoming.f_82481_);
            b.writeFloat((float) swipe.f_82479_);
            b.writeFloat((float) swipe.f_82480_);
            b.writeFloat((float) swipe.f_82481_);
            b.writeByte(slot);
            b.writeByte(bloodKind);
            b.writeByte(flags);
            // writeShort keeps the low 16 bits, and decode reads them back as a signed short.
            b.writeShort(mask);
        }

        public static LimbCut decode(FriendlyByteBuf b) {
            int id = b.readInt();
            UUID uuid = new UUID(b.readLong(), b.readLong());
            float hx = b.readFloat();
            float hy = b.readFloat();
            float hz = b.readFloat();
            Vec3 incoming = new Vec3(b.readFloat(), b.readFloat(), b.readFloat());
            Vec3 swipe = new Vec3(b.readFloat(), b.readFloat(), b.readFloat());
            byte slot = b.readByte();
            byte bloodKind = b.readByte();
            byte flags = b.readByte();
            short mask = b.readShort();
            return new LimbCut(id, uuid, hx, hy, hz, incoming, swipe, slot, bloodKind, flags, mask);
        }

        public static void handle(LimbCut m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // mask & 0xFFFF undoes sign extension. For example, a sent mask of 0x8001 decodes as
            // -32767 and reaches Limb38Client as 32769.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Limb38Client.acceptCut(
                    m.entityId, m.uuid, new Vec3(m.hx, m.hy, m.hz),
                    m.incoming, m.swipe, m.slot, m.bloodKind, m.flags, m.mask & 0xFFFF
                )
            ));
            c.setPacketHandled(true);
        }
    }

    // ---- S2C: limb mask sync ----

    /**
     * Server→client: the entity's full limb mask, with gore flags and blood kind.
     */
    public record LimbMask(
        int entityId, UUID uuid, short mask, byte flags, byte bloodKind
    ) {
        /**
         * 24 bytes: 4 + 16 + 2 + 1 + 1, written in the same order decode reads them.
         */
        public void encode(FriendlyByteBuf b) {
            b.writeInt(entityId);
            b.writeLong(uuid.getMostSignificantBits());
            b.writeLong(uuid.getLeastSignificantBits());
            b.writeShort(mask);
            b.writeByte(flags);
            b.writeByte(bloodKind);
        }

        public static LimbMask decode(FriendlyByteBuf b) {
            int id = b.readInt();
            UUID uuid = new UUID(b.readLong(), b.readLong());
            short mask = b.readShort();
            byte flags = b.readByte();
            byte blood = b.readByte();
            return new LimbMask(id, uuid, mask, flags, blood);
        }

        public static void handle(LimbMask m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // mask is widened the same way as in LimbCut, while flags and bloodKind are passed on
            // as signed bytes.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Limb38Client.acceptMask(
                    m.entityId, m.uuid, m.mask & 0xFFFF, m.flags, m.bloodKind
                )
            ));
            c.setPacketHandled(true);
        }
    }

}
