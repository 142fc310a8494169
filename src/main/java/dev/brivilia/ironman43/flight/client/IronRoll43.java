package dev.brivilia.ironman43.flight.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.flight.IronFallNet43;
import dev.brivilia.ironman43.flight.IronFlight43;
import dev.brivilia.ironman43.flight.PartsFlight43;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Barrel roll: a double-tap of a strafe key (left = 1, right = -1, within 300 ms) while flying
 * starts a 14-tick roll. The local client starts it immediately and notifies the server; other
 * clients start it when the server relays the action.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronRoll43 {

    // animation layer priority of the roll pose
    static final int PRIORITY = 1181;

    static final class RollStart {
        final int dir;
        final double start;
        RollStart(int dir, double start) { this.dir = dir; this.start = start; }
    }

    /** Active rolls keyed by player id; present = that player is mid-roll. World-scoped. */
    static final Map<Integer, RollStart> ROLLS = new HashMap<>();

    private static long lastTap = Long.MIN_VALUE;
    private static int lastTapDir;
    private static double lastEnd = Double.NEGATIVE_INFINITY;
    private static Object world;

    static final String CUE_ROLL = "ironman43.flight_dive";
    static final SoundEvent SND_ROLL = SoundEvent.m_262824_(
            new ResourceLocation("brivilia", CUE_ROLL));

    // diagnostic counters
    public static long taps, doubleTaps, started, refused, remoteRolls, frames;
    public static float lastAngle, maxAngle;
    public static double lastShift;
    private static Vec3 rollFrom;
    private static float rollYaw;

    private IronRoll43() {}

    @SubscribeEvent
    public static void ironRollKey43(InputEvent.Key e) {
        // Only GLFW_PRESS counts, so key repeat while held never makes a second tap.
        if (e.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91073_ == null) return;

        boolean left = mc.f_91066_.f_92086_.m_90832_(e.getKey(), e.getScanCode());
        boolean right = mc.f_91066_.f_92088_.m_90832_(e.getKey(), e.getScanCode());
        if (!left && !right) return;
        taps++;

        int dir = left ? 1 : -1;
        long now = System.nanoTime();
        // 300000000 ns is 300 ms. A tap in the other direction, or a late one, becomes the new
        // first tap.
        if (lastTap != Long.MIN_VALUE && lastTapDir == dir
                && now - lastTap <= 300000000L) {
            // Clearing the tap means a third quick tap starts a new pair instead of firing again.
            lastTap = Long.MIN_VALUE;
            doubleTaps++;
            request(mc, mc.f_91074_, dir);
        } else {
            lastTap = now;
            lastTapDir = dir;
        }
    }

    public static boolean canRoll(Minecraft mc, LocalPlayer p) {
        if (!p.m_150110_().f_35935_ || p.m_20096_() || p.m_20159_()
                || IronCine43.active(p) || ROLLS.containsKey(p.m_19879_())) return false;
        // The cooldown is 4 time units after the local roll ends (lastEnd is set on removal). It
        // starts at negative infinity, so the first roll is never blocked.
        if (IronFlightVis43.time(0f) - lastEnd < 4.0) return false;
        if (IronFlight43.hero(p)) return true;
        return PartsFlight43.eligible(p)
                && PartsFlight43.count(p) >= 4
                && PartsFlight43.lostThrusters(p) == 0;
    }

    static void request(Minecraft mc, LocalPlayer p, int dir) {
        if (!canRoll(mc, p)) {
            refused++;
            return;
        }
        start(p, dir, IronFlightVis43.time(0f));
        // Only a local request records these, and they are read when the local roll ends.
        rollFrom = p.m_20182_();
        rollYaw = p.m_146908_();
        IronFallNet43.act(6, dir, 0f);
    }

    /** Starts a roll for the player: record it, start the swirl, play the cue. Shared
     *  between request (local player) and accept (relayed remote player). */
    static void start(AbstractClientPlayer p, int dir, double at) {
        // put replaces any entry for this id, so a repeated start restarts the roll.
        ROLLS.put(p.m_19879_(), new RollStart(dir, at));
        started++;
        IronSwirl43.start(p, dir, 14, 0);
        // A failure in playing the sound is swallowed. The roll is already recorded and the swirl
        // started.
        try {
            Minecraft.m_91087_().m_91106_().m_120367_(new EntityBoundSoundInstance(SND_ROLL,
                    SoundSource.PLAYERS, 0.75F, 1.3F, p, p.m_217043_().m_188505_()));
        } catch (Throwable ignored) {
        }
    }

    /** Relayed roll of another player; the direction is the sign of the a param.
     *  The local player's own relayed roll is ignored. */
    public static void accept(IronFallNet43.Fx f) {
        Minecraft mc = Minecraft.m_91087_();
        // The local player's roll already started in request, so its relay is skipped.
        if (mc.f_91073_ == null || (mc.f_91074_ != null && f.id() == mc.f_91074_.m_19879_())) return;
        if (mc.f_91073_.m_6815_(f.id()) instanceof AbstractClientPlayer e) {
            // A remote roll is timed from its arrival here, not from when the sender started it.
            start(e, f.a() >= 0f ? 1 : -1, IronFlightVis43.time(0f));
            remoteRolls++;
        }
    }

    /** Roll progress in [0,1], or NaN if no roll is ongoing or it has finished. */
    static float progress(int id, double t) {
        RollStart r = ROLLS.get(id);
        if (r == null) return Float.NaN;
        float u = (float) ((t - r.start) / 14.0);
        // Example: start 100, t 107 gives u 0.5. A time before the start clamps to 0, and past 1
        // gives NaN.
        return u < 0f ? 0f : u > 1f ? Float.NaN : u;
    }

    /** The roll angle in degrees for a given (dir, u) — ±360 with a quintic smootherstep easing. */
    static float angle(int dir, float u) {
        // This is 6u⁵ - 15u⁴ + 10u³. It is 0 at u=0, 1 at u=1, and 0.5 at u=0.5 (180°), with zero
        // slope at both ends.
        float e = u * u * u * (u * (u * 6.0F - 15.0F) + 10.0F);
        return dir * 360f * e;
    }

    @SubscribeEvent
    public static void ironRollTick43(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Player ids belong to one level, so a level change (compared by identity) drops every
        // roll.
        if (mc.f_91073_ != world) {
            world = mc.f_91073_;
            ROLLS.clear();
        }
        if (mc.f_91073_ == null) return;
        double t = IronFlightVis43.time(0f);
        LocalPlayer self = mc.f_91074_;
        ROLLS.entrySet().removeIf(en -> {
            // An entry lives one unit past the 14-unit roll. From 14 to 15, progress is NaN, so
            // the pose passes through while canRoll still refuses.
            boolean over = t - en.getValue().start > 15.0;
            // on the local player's roll end: start the cooldown and record the sideways
            // distance moved, measured along the strafe axis of the yaw at roll start
            if (over && self != null && en.getKey() == self.m_19879_()) {
                lastEnd = t;
                if (rollFrom != null) {
                    // The displacement is projected on (cos yaw, 0, sin yaw), the same axis the
                    // impulse uses, but with the yaw recorded at roll start.
                    float yaw = rollYaw * 0.017453292F;
                    lastShift = Math.abs((self.m_20185_() - rollFrom.f_82479_) * Mth.m_14089_(yaw)
                            + (self.m_20189_() - rollFrom.f_82481_) * Mth.m_14031_(yaw));
                }
            }
            // An entry is also dropped once its player is no longer in the level, even mid-roll.
            return over || mc.f_91073_.m_6815_(en.getKey()) == null;
        });
        // This runs every tick, and install returns early when a layer is already present.
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_())
            if (IronMan43.wearsHousing(p)) RollPose.install(p);
    }

    /** Sideways impulse for the local player during the roll; it peaks mid-roll and is zero at
     *  both ends (sin envelope × 1.15). */
    @SubscribeEvent
    public static void ironRollMotion43(TickEvent.PlayerTickEvent e) {
        // Only the local player gets the impulse. Remote players move by their own updates.
        if (e.phase != TickEvent.Phase.START || !e.side.isClient()
                || !(e.player instanceof LocalPlayer p) || p != Minecraft.m_91087_().f_91074_)
            return;
        RollStart r = ROLLS.get(p.m_19879_());
        if (r == null || !p.m_150110_().f_35935_) return;
        double t = IronFlightVis43.time(0f);
        float u = (float) ((t - r.start) / 14.0);
        if (u < 0f || u > 1f) return;                                 // outside the roll window
        // The peak at u=0.5 is about 0.0279 per tick, and the value is 0 at u=0 and u=1. It is
        // added to the current motion every tick along the strafe axis of the current yaw.
        double side = 0.02423514332769269 * Math.sin(Math.PI * u) * 1.15 * r.dir;
        float yaw = p.m_146908_() * 0.017453292F;
        Vec3 strafeH = new Vec3(Mth.m_14089_(yaw), 0, Mth.m_14031_(yaw));
        p.m_20256_(p.m_20184_().m_82549_(strafeH.m_82490_(side)));
    }

    /** Player-animator layer that rolls the body about Z and tucks arms and legs during a roll. */
    static final class RollPose implements IAnimation {

        static final ResourceLocation KEY = new ResourceLocation("brivilia", "ironman43_roll");
        final AbstractClientPlayer player;

        RollPose(AbstractClientPlayer player) { this.player = player; }

        // progress and direction, cached per tick and partial tick
        private float u = Float.NaN;
        private int dir;
        private int cacheTick = Integer.MIN_VALUE;
        private float cachePartial = -1f;

        static void install(AbstractClientPlayer p) {
            PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(p);
            // Installation happens once per player object. Stored data from a different player
            // instance is replaced by a new layer.
            if (data.get(KEY) instanceof RollPose own && own.player == p) return;
            RollPose pose = new RollPose(p);
            data.set(KEY, pose);
            PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(IronRoll43.PRIORITY, pose);
        }

        @Override public boolean isActive() { return !player.m_213877_() && ROLLS.containsKey(player.m_19879_()); }
        @Override public void setupAnim(float partial) { compute(partial); }

        private void compute(float partial) {
            // One calculation serves setupAnim and every bone call in the same frame.
            if (player.f_19797_ == cacheTick && Math.abs(partial - cachePartial) < 1e-4f) return;
            cacheTick = player.f_19797_;
            cachePartial = partial;
            RollStart r = ROLLS.get(player.m_19879_());
            u = r == null ? Float.NaN : IronRoll43.progress(player.m_19879_(), IronFlightVis43.time(partial));
            dir = r == null ? 0 : r.dir;
        }

        /** Tuck weight: smoothstep fade-in over the first 15% of the roll and fade-out over
         *  the last 15%, full in between. */
        float tuck() {
            float a = Mth.m_14036_(u / 0.15f, 0f, 1f);
            float b = Mth.m_14036_((1f - u) / 0.15f, 0f, 1f);
            // Example: u=0.075 gives a=0.5, so the weight is 0.5. Between u=0.15 and u=0.85 it is
            // 1, and at 0 and 1 it is 0.
            return a * a * (3f - 2f * a) * b * b * (3f - 2f * b);
        }

        @Override
        public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f prev) {
            compute(partial);
            // No roll, or a finished one, leaves every bone untouched.
            if (Float.isNaN(u)) return prev;
            float roll = IronRoll43.angle(dir, u) * 0.017453292F;     // roll about Z, in radians
            switch (bone) {
                case "body": {
                    if (type == TransformType.ROTATION) {
                        // This pass saves the body's incoming rotation for the POSITION pass
                        // below, so ROTATION must be asked for the body before POSITION. Until
                        // then, prevRot is Vec3f.ZERO.
                        prevRot = prev;                 // kept for the POSITION pass
                        if (player == Minecraft.m_91087_().f_91074_) {    // local player only
                            lastAngle = roll * 57.295776F;
                            maxAngle = Math.max(maxAngle, Math.abs(lastAngle));
                            frames++;
                        }
                        return new Vec3f((float) prev.getX(), (float) prev.getY(),
                                prev.getZ() + roll);
                    }
                    if (type == TransformType.POSITION) {
                        // Shift the body so the roll turns about a point 0.25 up the body
                        // (in the body's current rotation) instead of about its origin.
                        Vec3f pr = prevRot;
                        // The body's rotation is applied Z first, then Y, then X.
                        Matrix3f m = new Matrix3f().rotateZ(pr.getZ()).rotateY(pr.getY()).rotateX(pr.getX());
                        Vector3f a = m.transform(new Vector3f(0f, 0.25f, 0f));
                        // b is a rotated about Z by the roll, and shifting by a - b keeps the
                        // point a in place. Example: at 180°, a = (0,0.25,0) gives b =
                        // (0,-0.25,0), a shift of (0,0.5,0).
                        Vector3f b = new Matrix3f().rotateZ(roll).transform(new Vector3f(a));
                        return new Vec3f((float) prev.getX() + a.x - b.x,
                                (float) prev.getY() + a.y - b.y,
                                (float) prev.getZ() + a.z - b.z);
                    }
                    return prev;
                }
                // arms are pulled in towards a fixed tucked pose and straightened
                case "rightArm": case "leftArm": {
                    float k = tuck();
                    if (k <= 0f) return prev;
                    boolean right = "rightArm".equals(bone);
                    if (type == TransformType.ROTATION) {
                        float z = right ? 0.08F : -0.08F;
                        return new Vec3f(Mth.m_14179_(k, (float) prev.getX(), 0.1F),
                                Mth.m_14179_(k, (float) prev.getY(), 0f),
                                Mth.m_14179_(k, prev.getZ(), z));
                    }
                    if (type == TransformType.BEND)
                        return new Vec3f((float) prev.getX(),
                                Mth.m_14179_(k, (float) prev.getY(), 0f),
                                (float) prev.getZ());
                    return prev;
                }
                // legs are brought together by removing their Z spread
                case "rightLeg": case "leftLeg": {
                    float k = tuck();
                    if (k <= 0f || type != TransformType.ROTATION) return prev;
                    return new Vec3f((float) prev.getX(), (float) prev.getY(),
                            Mth.m_14179_(k, prev.getZ(), 0f));
                }
                default: return prev;
            }
        }

        private Vec3f prevRot = Vec3f.ZERO;
    }
}
