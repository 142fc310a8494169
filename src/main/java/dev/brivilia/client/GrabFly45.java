/*
 * Tracks players in the current client level who fly while holding a grabbed entity, and works out
 * where that entity should hang. The end-of-tick handler creates a Track when a player first
 * becomes active, advances its fly state every tick, and drops it once flight has faded out and
 * nothing is held. Render-side callers read flight, pose, grip point and a Placement through the
 * public getters, which return 0, null or false when there is no track or flight is zero. keep()
 * snaps the held entity to the feet position GrabClient36 computes, and the qa fields collect
 * running figures that drawn() turns into a summary string.
 */
package dev.brivilia.client;

import dev.brivilia.power.GrabFlyPose45;
import dev.brivilia.power.GrabFlyState45;
import dev.brivilia.power.GrabRig36;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side tracking of players that fly while holding a grabbed entity. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class GrabFly45 {
    /**
     * Weak keys let entries for players that are no longer referenced be collected; the whole map
     * is also cleared when the level object changes.
     */
    private static final Map<AbstractClientPlayer, Track> TRACKS = new WeakHashMap<>();
    /**
     * Last level seen by tick(), compared by identity to detect a level switch or unload.
     */
    private static Object level;
    /**
     * Fallback hooks, consulted only when heldId returns -1; the defaults report nothing held and
     * no windup.
     */
    public static ToIntFunction<AbstractClientPlayer> otherHeld = p -> -1;
    public static Predicate<AbstractClientPlayer> otherWindup = p -> false;
    /**
     * NaN until drawn() records the first grip.
     */
    public static double qaGripX = Double.NaN;
    public static double qaGripY = Double.NaN;
    public static double qaGripZ = Double.NaN;
    public static long qaGripFrame;
    public static float qaTilt = Float.NaN;
    public static float qaFlight;
    public static float qaHover;
    public static float qaRise;
    public static float qaCruise;
    public static float qaBoost;
    public static float qaBank;
    /**
     * Largest absolute tilt change, in degrees, between consecutive drawn() calls for the same
     * holder.
     */
    public static float qaMaxTiltStep;
    public static long qaPoseFrames;
    public static String qaSummary = "";
    public static int qaSnaps;

    private GrabFly45() {
    }

    static final class Track {
        final GrabFlyState45 state = new GrabFlyState45();
        final GrabFlyPose45 pose = new GrabFlyPose45();
        /**
         * Entity id the hang state was built for; when it changes, the hang is reset.
         */
        int target = -1;
        /**
         * NaN means no tilt has been recorded yet, so the first drawn() adds no step.
         */
        float lastTilt = Float.NaN;
    }

    /**
     * Output of place(); turn is created once and overwritten in place, so one instance can be
     * reused every frame.
     */
    public static final class Placement {
        public net.minecraft.world.phys.Vec3 origin;
        public final org.joml.Quaternionf turn = new org.joml.Quaternionf();
        public float faceYaw;
        public net.minecraft.world.phys.Vec3 grip;
        public float tilt;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Checked before the null test so that unloading the level also empties the map.
        if (level != mc.f_91073_) {
            TRACKS.clear();
            level = mc.f_91073_;
        }
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        long now = mc.f_91073_.m_46467_();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            Track track = TRACKS.get(p);
            int own = heldId(p);
            // The player's own grab wins; otherHeld is asked only when heldId finds none.
            int held = own >= 0 ? own : otherHeld.applyAsInt(p);
            boolean windup = own >= 0
                    ? GrabClient36.windup(p, 1.0F) > 0.0F
                    : held >= 0 && otherWindup.test(p);
            // Active needs a held id, flight, no windup and usable() all at once.
            boolean active = held >= 0 && flying(p) && !windup && usable(p);
            if (track == null) {
                // No track is created for inactive players, so idle players cost nothing.
                if (!active) continue;
                track = new Track();
                TRACKS.put(p, track);
            }
            // A new target, or a release to -1, resets the hang so swing from the previous entity
            // does not carry over.
            if (held != track.target) {
                track.target = held;
                track.state.resetHang();
            }
            // Ticked even when inactive so flight can ease out instead of stopping at once.
            track.state.tick(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.f_20883_, active, now);
            // Written as !(x > 0) so NaN also counts as finished; the track is removed only when
            // nothing is held, and otherwise it stays to be reused.
            if (!(track.state.flight > 0.0F) && !(track.state.flightO > 0.0F)) {
                if (held < 0) TRACKS.remove(p);
                continue;
            }
            // Partial 1.0 gives the end-of-tick fist position, which drives the hang simulation.
            net.minecraft.world.phys.Vec3 grip = fist(p, track, 1.0F);
            track.state.hangTick(grip.f_82479_, grip.f_82480_, grip.f_82481_);
            keep(mc, p, held);
        }
    }

    private static void keep(Minecraft mc, AbstractClientPlayer holder, int held) {
        // Only a living, alive target that is not the local player is moved.
        if (held < 0 || !(mc.f_91073_.m_6815_(held) instanceof LivingEntity target)
                || target instanceof LocalPlayer || !target.m_6084_()) return;
        net.minecraft.world.phys.Vec3 feet = GrabClient36.renderFeet(holder, target, 1.0F);
        if (feet == null) return;
        // Far off: move the previous positions too so the target does not interpolate across the gap.
        if (feet.m_82557_(target.m_20182_()) > 4.0) {
            target.f_19854_ = feet.f_82479_;
            target.f_19855_ = feet.f_82480_;
            target.f_19856_ = feet.f_82481_;
            target.f_19790_ = feet.f_82479_;
            target.f_19791_ = feet.f_82480_;
            target.f_19792_ = feet.f_82481_;
            // Counts these jumps for the qa summary.
            qaSnaps++;
        }
        target.m_6034_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
    }

    static int heldId(AbstractClientPlayer p) {
        if (!p.m_6084_() || !ClientPowers.suited(p)) return -1;
        ClientPowers.AbilityState a = ClientPowers.getAbilities(p);
        // A grab counts only while throwTicks is 0 or above 10: 5 gives -1, 11 gives the id.
        return a.grabbedEntityId() >= 0 && (a.throwTicks() == 0 || a.throwTicks() > 10)
                ? a.grabbedEntityId() : -1;
    }

    static boolean usable(AbstractClientPlayer p) {
        return !p.m_5833_() && !p.m_5803_() && !p.m_20159_()
                && !p.getPersistentData().m_128471_("sr_ultimate26_active");
    }

    static boolean flying(AbstractClientPlayer p) {
        // Never flying on the ground; the local player's own flag is checked before the
        // ClientPowers state.
        if (p.m_20096_()) return false;
        if (p instanceof LocalPlayer local && local.m_150110_().f_35935_) return true;
        return ClientPowers.get(p).flying();
    }

    public static float flight(AbstractClientPlayer p, float partial) {
        Track t = TRACKS.get(p);
        return t == null ? 0.0F : t.state.flight(partial);
    }

    public static GrabFlyPose45 pose(AbstractClientPlayer p, float partial) {
        Track t = TRACKS.get(p);
        // Besides returning the pose, this records the interpolated state values for the qa
        // summary.
        if (t == null || t.state.flight(partial) <= 0.0F) return null;
        // The time argument is the player's tick counter plus partial, so animation runs smoothly
        // between ticks.
        t.state.pose(t.pose, partial, p.f_19797_ + partial);
        qaPoseFrames++;
        qaFlight = t.state.flight(partial);
        qaHover = GrabFlyState45.lerp(partial, t.state.hoverO, t.state.hover);
        qaRise = GrabFlyState45.lerp(partial, t.state.riseO, t.state.rise);
        qaCruise = GrabFlyState45.lerp(partial, t.state.cruiseO, t.state.cruise);
        qaBoost = GrabFlyState45.lerp(partial, t.state.boostO, t.state.boost);
        qaBank = GrabFlyState45.lerp(partial, t.state.bankO, t.state.bank);
        return t.pose;
    }

    static boolean slim(AbstractClientPlayer p) {
        return "slim".equals(p.m_108564_());
    }

    static float bodyYaw(AbstractClientPlayer p, float partial) {
        return Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
    }

    /**
     * Poses the body, takes the left fist offset (which depends on the slim model), rotates it by
     * the interpolated body yaw and adds it to the interpolated position.
     */
    private static net.minecraft.world.phys.Vec3 fist(AbstractClientPlayer p, Track t, float partial) {
        t.state.pose(t.pose, partial, p.f_19797_ + partial);
        double[] l = t.pose.fistL(slim(p));
        double[] w = GrabFlyPose45.lToWorld(l, bodyYaw(p, partial));
        return p.m_20318_(partial).m_82520_(w[0], w[1], w[2]);
    }

    public static net.minecraft.world.phys.Vec3 grip(AbstractClientPlayer p, float partial) {
        Track t = TRACKS.get(p);
        if (t == null || t.state.flight(partial) <= 0.0F) return null;
        return fist(p, t, partial);
    }

    /**
     * Computes where the target's feet go so that its collar height sits at the grip, hanging
     * along the simulated rotation; returns false with out untouched when there is no flight.
     */
    public static boolean place(AbstractClientPlayer holder, LivingEntity target, float partial, Placement out) {
        Track t = TRACKS.get(holder);
        if (t == null || t.state.flight(partial) <= 0.0F) return false;
        net.minecraft.world.phys.Vec3 grip = fist(holder, t, partial);
        double[] hang = t.state.hang(partial);
        double[] rot = GrabFlyState45.hangRotation(hang);
        net.minecraft.world.phys.Vec3 body = holder.m_20318_(partial).m_82520_(0.0, 1.0, 0.0);
        // Horizontal direction from the grip toward a point one block above the holder's feet.
        net.minecraft.world.phys.Vec3 to = body.m_82546_(grip).m_82542_(1.0, 0.0, 1.0);
        // When the grip is straight above or below that point, the body yaw gives the direction
        // instead: yaw 0 gives (0, 0, -1).
        if (to.m_82556_() < 1.0e-6) {
            float yaw = bodyYaw(holder, partial);
            to = new net.minecraft.world.phys.Vec3(Math.sin(Math.toRadians(yaw)), 0.0, -Math.cos(Math.toRadians(yaw)));
        }
        to = to.m_82541_();
        double collar = GrabRig36.collar(target);
        // Depth is 42% of the target's width.
        double depth = target.m_20205_() * 0.42;
        double[] feet = GrabFlyState45.feetForGrip(new double[] {grip.f_82479_, grip.f_82480_, grip.f_82481_},
                rot, collar, depth, new double[] {to.f_82479_, 0.0, to.f_82481_});
        out.origin = new net.minecraft.world.phys.Vec3(feet[0], feet[1], feet[2]);
        out.turn.set((float) rot[0], (float) rot[1], (float) rot[2], (float) rot[3]);
        // Yaw that faces along to: (0, 0, 1) gives 0°, (-1, 0, 0) gives 90°.
        out.faceYaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        out.grip = grip;
        // Angle between the hang vector and straight down: hang y -1 gives 0°, y 0 gives 90°; the
        // clamp keeps acos within its domain.
        out.tilt = (float) Math.toDegrees(Math.acos(Mth.m_14008_(-hang[1], -1.0, 1.0)));
        return true;
    }

    /**
     * Records figures for a placement filled by place(), whose grip must be set.
     */
    static void drawn(AbstractClientPlayer holder, Placement placement) {
        Track t = TRACKS.get(holder);
        qaGripX = placement.grip.f_82479_;
        qaGripY = placement.grip.f_82480_;
        qaGripZ = placement.grip.f_82481_;
        qaGripFrame++;
        if (t != null) {
            if (!Float.isNaN(t.lastTilt)) {
                qaMaxTiltStep = Math.max(qaMaxTiltStep, Math.abs(placement.tilt - t.lastTilt));
            }
            t.lastTilt = placement.tilt;
        }
        qaTilt = placement.tilt;
        qaSummary = String.format(Locale.ROOT,
                "flight %.2f hover %.2f rise %.2f cruise %.2f boost %.2f bank %.1f tilt %.1f maxTiltStep %.2f frames %d snaps %d",
                qaFlight, qaHover, qaRise, qaCruise, qaBoost, qaBank, qaTilt,
                qaMaxTiltStep, qaGripFrame, qaSnaps);
    }

    public static AbstractClientPlayer flightHolder(Entity e, float partial) {
        if (!(e instanceof LivingEntity l)) return null;
        AbstractClientPlayer holder = GrabClient36.holder(l);
        // Non-null only when e is living, GrabClient36 reports a holder, and that holder's flight
        // is above zero.
        return holder == null || !(flight(holder, partial) > 0.0F) ? null : holder;
    }
}
