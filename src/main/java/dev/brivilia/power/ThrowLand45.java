package dev.brivilia.power;

import com.mojang.logging.LogUtils;

import dev.brivilia.client.ThrowLand45Client;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;

/**
 * Holds a grab-thrown mob in a landing reaction after it hits a wall or the
 * ground, and tells tracking clients which pose to play.
 *
 * <p>Landings are found by diffing {@link GrabThrow26}'s thrown map between
 * ticks: a body that left the map while the throw's impact counter advanced
 * has landed. Wall versus ground is decided by tracing the body's last
 * velocity against the world.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class ThrowLand45 {
    private static final Logger LOG = LogUtils.getLogger();
    public static final String TAG = "sr_land45";

    /**
     * Each reflective handle is null when its class or field cannot be found; detect and snapshot
     * then return early, so throws still work but no body gets a landing reaction.
     */
    private static final Field THROWN = field(GrabThrow26.class, "THROWN");
    private static final Class<?> SAVED = saved();
    private static final Field TARGET = field(SAVED, "target");
    private static final Field PREVIOUS_VELOCITY = field(thrownClass(), "previousVelocity");
    private static final Field PREVIOUS = field(thrownClass(), "previous");

    /**
     * LAST is filled at the end of one tick and consumed at the start of the next, so the diff
     * always spans exactly one tick boundary.
     */
    private static final Map<UUID, Snap> LAST = new HashMap<>();
    private static final Map<UUID, Reaction> ACTIVE = new HashMap<>();
    /**
     * Integer.MIN_VALUE means no baseline yet; detection stays off until snapshot records the
     * counter on a tick that has a thrown body.
     */
    private static int lastImpacts = Integer.MIN_VALUE;

    /**
     * Diagnostic counters; nothing in this class reads them back.
     */
    public static int grounds;
    public static int walls;
    public static int ended;
    public static int cancelled;
    /** Kind, yaw and floor of the last landing handed to the client. */
    public static String lastKind = "";
    public static float lastFace;
    public static double lastFloor;

    private ThrowLand45() {
    }

    private static Class<?> saved() {
        try {
            return Class.forName("dev.brivilia.power.GrabThrow26$Saved");
        } catch (ClassNotFoundException | RuntimeException exception) {
            return null;
        }
    }

    private static Class<?> thrownClass() {
        try {
            return Class.forName("dev.brivilia.power.GrabThrow26$Thrown");
        } catch (ClassNotFoundException | RuntimeException exception) {
            return null;
        }
    }

    private static Field field(Class<?> owner, String name) {
        if (owner == null) {
            return null;
        }
        try {
            Field value = owner.getDeclaredField(name);
            value.setAccessible(true);
            return value;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOG.warn("ThrowLand45 cannot read {}.{}; thrown bodies get no landing reaction",
                    owner.getSimpleName(), name, exception);
            return null;
        }
    }

    /**
     * GROUND and WALL go on the wire as the packet's kind byte and must match the values in
     * ThrowLand45Pose.
     */
    private static final int GROUND = 1;
    private static final int WALL = 2;
    /** Wall reaction length, ticks. */
    private static final int WALL_TICKS = 64;
    /** Ground reaction length, ticks. */
    private static final int GROUND_TICKS = 60;

    /** One live body's last tracked state, captured at the end of each tick. */
    private record Snap(LivingEntity target, Vec3 pos, Vec3 velocity, Direction face, Vec3 hit, double floor) {
    }

    /** One in-progress landing the server holds the body in. */
    private static final class Reaction {
        final LivingEntity target;
        final ServerLevel level;
        final int kind;
        final long start;
        final float face;
        final double x;
        final double z;
        final double y0;
        final double floor;
        /** How far above the floor the body was held in a wall landing. */
        final float pinned;
        /** Outward wall-normal components. */
        final double nx;
        final double nz;
        final boolean noAI;
        final boolean noGravity;

        /**
         * Built before freeze runs, so noAI and noGravity capture the body's own flags rather than
         * the frozen ones, which restore would otherwise put back.
         */
        Reaction(LivingEntity target, ServerLevel level, int kind, long start, float face, double floor,
                float pinned, double nx, double nz) {
            this.target = target;
            this.level = level;
            this.kind = kind;
            this.start = start;
            this.face = face;
            this.x = target.m_20185_();
            this.z = target.m_20189_();
            this.y0 = target.m_20186_();
            this.floor = floor;
            this.pinned = pinned;
            this.nx = nx;
            this.nz = nz;
            this.noAI = target instanceof Mob mob && mob.m_21525_();
            this.noGravity = target.m_20068_();
        }

        int length() {
            return kind == WALL ? WALL_TICKS : GROUND_TICKS;
        }
    }

    /**
     * At the start of the server tick: detects fresh landings and holds the
     * active ones in place.
     */
    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        // Detect runs before hold so a body that landed this tick is already held in the same
        // tick.
        try {
            detect();
            hold();
        } catch (RuntimeException exception) {
            LOG.warn("ThrowLand45 failed; landing reactions are stopped", exception);
            // Any failure drops every reaction and restores the saved flags rather than leaving
            // bodies frozen.
            release(true);
        }
    }

    /**
     * At the end of the server tick: records every thrown body for the next
     * tick's disappearance diff.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void serverTickEnd(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        try {
            snapshot();
        } catch (RuntimeException exception) {
            LOG.warn("ThrowLand45 could not measure the thrown bodies", exception);
            // An empty LAST means the next tick detects no landings.
            LAST.clear();
        }
    }

    private static void detect() {
        if (THROWN == null || TARGET == null) {
            return;
        }
        Map<?, ?> thrown;
        try {
            thrown = THROWN.get(null) instanceof Map<?, ?> map ? map : null;
        } catch (ReflectiveOperationException exception) {
            return;
        }
        if (thrown == null) {
            return;
        }
        int impacts = GrabThrow26.impacts;
        // A body only counts as landed when it left the map while the throw
        // power's impact counter advanced.
        if (lastImpacts != Integer.MIN_VALUE && impacts > lastImpacts && !LAST.isEmpty()) {
            for (Map.Entry<UUID, Snap> entry : LAST.entrySet()) {
                if (thrown.containsKey(entry.getKey())) {
                    continue;
                }
                Snap snap = entry.getValue();
                LivingEntity target = snap.target();
                // Players, non-mobs and bodies outside a server level never get a reaction.
                if (!target.m_6084_() || target.m_213877_() || target instanceof Player || !(target instanceof Mob)
                        || !(target.m_9236_() instanceof ServerLevel level)) {
                    continue;
                }
                land(level, target, snap);
            }
        }
        // Cleared here so a later snapshot that fails or finds nothing cannot replay an old
        // disappearance.
        lastImpacts = impacts;
        LAST.clear();
    }

    private static void snapshot() {
        // Cleared first, so an unreadable map leaves nothing to diff.
        LAST.clear();
        if (THROWN == null || TARGET == null) {
            return;
        }
        Map<?, ?> thrown;
        try {
            thrown = THROWN.get(null) instanceof Map<?, ?> map ? map : null;
        } catch (ReflectiveOperationException exception) {
            return;
        }
        if (thrown == null || thrown.isEmpty()) {
            return;
        }
        // The baseline is taken on the first tick that has a thrown body, so impacts before then
        // never count.
        if (lastImpacts == Integer.MIN_VALUE) {
            lastImpacts = GrabThrow26.impacts;
        }
        for (Object saved : thrown.values()) {
            try {
                if (!(TARGET.get(saved) instanceof LivingEntity target)
                        || !(target.m_9236_() instanceof ServerLevel level)) {
                    continue;
                }
                Vec3 velocity = PREVIOUS_VELOCITY != null && PREVIOUS_VELOCITY.get(saved) instanceof Vec3 value
                        ? value : target.m_20184_();
                Vec3 previous = PREVIOUS != null && PREVIOUS.get(saved) instanceof Vec3 value ? value : target.m_20182_();
                // Trace the flight at chest height, from the previous position
                // to a little ahead of the current one.
                double chest = target.m_20206_() * 0.5D;
                Vec3 from = previous.m_82520_(0.0D, chest, 0.0D);
                Vec3 to = target.m_20182_().m_82520_(0.0D, chest, 0.0D);
                if (target instanceof Mob mob && mob.m_21525_()) {
                    to = to.m_82549_(target.m_20184_());
                }
                // A velocity under the 1e-4 threshold gives way to the traced segment as heading;
                // when that is also under 1e-8 the trace is not extended.
                Vec3 heading = velocity.m_82556_() > 1.0E-4D ? velocity.m_82541_() : to.m_82546_(from);
                if (heading.m_82556_() > 1.0E-8D) {
                    heading = heading.m_82541_();
                    // Past the body's reach so a wall flush against the body still reads.
                    to = to.m_82549_(heading.m_82490_(target.m_20205_() * 0.55D + 0.45D));
                }
                BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, target));
                // Face and hit point are kept only for a block hit; a null face later counts as a
                // ground landing only when the body is near its floor.
                boolean block = hit.m_6662_() == HitResult.Type.BLOCK;
                LAST.put(target.m_20148_(), new Snap(target, target.m_20182_(), velocity,
                        block ? hit.m_82434_() : null, block ? hit.m_82450_() : null, floor(level, target)));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Classifies one landed body as wall or ground, freezes it and tells tracking clients.
     */
    private static void land(ServerLevel level, LivingEntity target, Snap snap) {
        // A body already reacting or currently held is not restarted.
        if (ACTIVE.containsKey(target.m_20148_()) || GrabHold33.held(target)) {
            return;
        }
        Direction face = snap.face();
        // The lower of the snapshot floor and the current floor wins.
        double floor = Math.min(snap.floor(), floor(level, target));
        // Less than 0.6 above the floor counts as grounded.
        boolean grounded = target.m_20096_() || target.m_20186_() - floor < 0.6D;
        int kind;
        double nx = 0.0D;
        double nz = 0.0D;
        if (face != null && face.m_122434_().m_122479_()) {
            kind = WALL;
            nx = face.m_122429_();
            nz = face.m_122431_();
        } else if (face == Direction.UP || (face == null && grounded)) {
            kind = GROUND;
        } else {
            // Any other hit face, or no hit while not grounded, gives no reaction.
            return;
        }
        // Worked yaw: a wall normal of nx = 1, nz = 0 gives atan2(-1, 0) = -90 degrees; a ground
        // velocity of vx = 0, vz = -1 gives atan2(0, 1) = 0.
        float faceYaw;
        if (kind == WALL) {
            // Upright, facing away from the wall.
            faceYaw = (float) Math.toDegrees(Math.atan2(-nx, nz));
        } else {
            double vx = snap.velocity().f_82479_;
            double vz = snap.velocity().f_82481_;
            // Below a horizontal speed of about 0.001 the body's current m_146908_ value is kept
            // as the yaw.
            faceYaw = vx * vx + vz * vz > 1.0E-6D ? (float) Math.toDegrees(Math.atan2(vx, -vz))
                    : target.m_146908_();
        }
        // How far above the floor the wall body is held.
        float pinned = kind == WALL ? (float) Mth.m_14008_(target.m_20186_() - floor, 0.0D, 1.2D) : 0.0F;
        // Distance from the wall hit point to the body along the wall normal.
        float gap = kind == WALL && snap.hit() != null
                ? (float) Math.max(0.0D, (target.m_20185_() - snap.hit().f_82479_) * nx
                        + (target.m_20189_() - snap.hit().f_82481_) * nz)
                : 0.0F;
        // Pinned is clamped to [0, 1.2], so 2.0 above the floor holds at 1.2. Gap projects the
        // offset from the hit onto the normal: x 10.8 against a hit at 10.0 with nx = 1 gives 0.8,
        // never below 0. A ground body is held at most 0.6 above its floor, the same grounded
        // tolerance.
        Reaction reaction = new Reaction(target, level, kind, level.m_46467_(), faceYaw,
                kind == GROUND ? Math.min(target.m_20186_(), floor + 0.6D) : floor, pinned, nx, nz);
        ACTIVE.put(target.m_20148_(), reaction);
        // The original flags go into persistent data before freeze, so a body saved mid-reaction
        // gets them back on join.
        CompoundTag data = new CompoundTag();
        data.m_128379_("NoAI", reaction.noAI);
        data.m_128379_("NoGravity", reaction.noGravity);
        target.getPersistentData().m_128365_(TAG, data);
        freeze(reaction);
        if (kind == WALL) {
            walls++;
            lastKind = "wall";
        } else {
            grounds++;
            lastKind = "ground";
        }
        lastFace = faceYaw;
        lastFloor = reaction.floor;
        // Start is server game time; the client derives the pose age from it.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> target), new Land(target.m_19879_(),
                kind, reaction.start, faceYaw, (float) reaction.floor, pinned, (float) nx, (float) nz, gap));
    }

    private static double floor(ServerLevel level, LivingEntity target) {
        // Traces from 0.05 above the feet to 4 below them; with no block hit it returns the same
        // m_20186_ value land compares against, so the body reads as resting on its floor.
        Vec3 feet = target.m_20182_().m_82520_(0.0D, 0.05D, 0.0D);
        BlockHitResult down = level.m_45547_(new ClipContext(feet, feet.m_82520_(0.0D, -4.05D, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
        return down.m_6662_() == HitResult.Type.BLOCK ? down.m_82450_().f_82480_ : target.m_20186_();
    }

    /**
     * Freezes the body in place: no AI, no movement, and a yaw the client
     * pitches the pose from.
     */
    private static void freeze(Reaction reaction) {
        // Runs on landing and again every held tick, so values changed between ticks are
        // overwritten.
        LivingEntity target = reaction.target;
        if (target instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
        target.m_20242_(true);
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0F;
        target.m_146922_(reaction.face);
        target.f_19859_ = reaction.face;
        target.f_20886_ = reaction.face;
        target.f_20885_ = reaction.face;
        target.f_20884_ = reaction.face;
        target.f_20883_ = reaction.face;
    }

    /**
     * Holds each active body at its landing position and yaw, restores it
     * once the reaction has run its length, and cancels it when the body is
     * gone, changed level or is held.
     */
    private static void hold() {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Reaction> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Reaction reaction = iterator.next();
            LivingEntity target = reaction.target;
            // Age is measured on the clock of the level the reaction started in.
            long age = reaction.level.m_46467_() - reaction.start;
            if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != reaction.level
                    || GrabHold33.held(target)) {
                restore(reaction);
                iterator.remove();
                cancelled++;
                continue;
            }
            // A wall reaction ends at age 64 and a ground one at age 60.
            if (age >= reaction.length()) {
                restore(reaction);
                iterator.remove();
                ended++;
                continue;
            }
            // A wall body slides down to the floor between ticks 10 and 20; a
            // ground body stays on the floor.
            double y = reaction.y0;
            if (reaction.kind == WALL) {
                // Smoothstep over ages 10 to 20, the same window as the slide in
                // ThrowLand45Pose.wall; at age 15 the body is halfway from y0 to the floor.
                double u = Mth.m_14008_((age - 10D) / 10D, 0.0D, 1.0D);
                u = u * u * (3.0D - 2.0D * u);
                y = reaction.y0 + (reaction.floor - reaction.y0) * u;
            } else {
                y = reaction.floor;
            }
            freeze(reaction);
            // Teleport only when the body has left its held position.
            if (target.m_20182_().m_82531_(reaction.x, y, reaction.z) > 1.0E-4D) {
                target.m_6034_(reaction.x, y, reaction.z);
                target.f_19864_ = true;
            }
        }
    }

    /**
     * Puts back the flags captured at landing and drops the tag, so join cannot apply them a
     * second time.
     */
    private static void restore(Reaction reaction) {
        LivingEntity target = reaction.target;
        if (target instanceof Mob mob) {
            mob.m_21557_(reaction.noAI);
        }
        target.m_20242_(reaction.noGravity);
        target.getPersistentData().m_128473_(TAG);
    }

    private static void release(boolean all) {
        // Failures are swallowed per body so one bad body does not leave the rest frozen.
        for (Reaction reaction : ACTIVE.values()) {
            try {
                restore(reaction);
            } catch (RuntimeException ignored) {
            }
        }
        ACTIVE.clear();
        LAST.clear();
    }

    /** Whether this body is currently held in a landing reaction. */
    public static boolean reacting(Entity entity) {
        return entity != null && ACTIVE.containsKey(entity.m_20148_());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        release(true);
        // Dropping the baseline keeps the next server start from comparing against a stale
        // counter.
        lastImpacts = Integer.MIN_VALUE;
    }

    /**
     * A body reloaded mid-landing gets its saved AI and gravity flags back
     * from its persistent tag.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // A body still in ACTIVE keeps its frozen flags; hold restores it later.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity target)
                || ACTIVE.containsKey(target.m_20148_())) {
            return;
        }
        CompoundTag root = target.getPersistentData();
        if (!root.m_128441_(TAG)) {
            return;
        }
        CompoundTag data = root.m_128469_(TAG);
        if (target instanceof Mob mob) {
            mob.m_21557_(data.m_128471_("NoAI"));
        }
        target.m_20242_(data.m_128471_("NoGravity"));
        root.m_128473_(TAG);
    }

    public static final String PROTOCOL = "1";
    /**
     * Client and server accept only an equal PROTOCOL string, so any change to Land's layout needs
     * a new value.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "throwland45"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    private static boolean registered;

    public static void register() {
        // Guarded so a second call does not register message 0 again.
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(0, Land.class, Land::encode, Land::decode, Land::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Tells the client which landing pose one body plays. */
    public record Land(int entityId, int kind, long start, float face, float floor, float pinned,
            float nx, float nz, float gap) {
        public void encode(FriendlyByteBuf buf) {
            buf.writeInt(this.entityId);
            // Kind goes out as one byte and is read back unsigned, so only 0 to 255 survive;
            // encode and decode must keep the same field order.
            buf.writeByte(this.kind);
            buf.writeLong(this.start);
            buf.writeFloat(this.face);
            buf.writeFloat(this.floor);
            buf.writeFloat(this.pinned);
            buf.writeFloat(this.nx);
            buf.writeFloat(this.nz);
            buf.writeFloat(this.gap);
        }

        public static Land decode(FriendlyByteBuf buf) {
            return new Land(buf.readInt(), buf.readUnsignedByte(), buf.readLong(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
        }

        public static void handle(Land packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The handler defers the client call to enqueueWork, and DistExecutor keeps
            // ThrowLand45Client from loading on a dedicated server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ThrowLand45Client.accept(packet)));
            context.setPacketHandled(true);
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class NetSetup {
        private NetSetup() {
        }

        @SubscribeEvent
        public static void throwLandNetSetup(FMLCommonSetupEvent event) {
            // Registration is deferred through enqueueWork instead of running on the parallel
            // setup thread.
            event.enqueueWork(ThrowLand45::register);
        }
    }
}
