/*
 * Keeps one motion state per holder UUID and works out where a held target should stand while its
 * holder flies. spot ticks that state, poses the shared GrabFlyPose45, puts the fist in world
 * space, swings the target from it and probes upward for room. A state is created only while
 * flying and is dropped once flight fades without flying, on forget, or at server stop.
 */
package dev.brivilia.power;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side placement of a target held by a flying player. */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class GrabFlyServer45 {
    private static final Map<UUID, GrabFlyState45> FLY = new HashMap<>();
    /**
     * This single pose object is overwritten on every spot call.
     */
    private static final GrabFlyPose45 POSE = new GrabFlyPose45();

    public static int flightTicks;
    public static int flightBlocked;
    public static float lastFlight;

    private GrabFlyServer45() {}

    public static float flight(ServerPlayer holder) {
        GrabFlyState45 state = FLY.get(holder.m_20148_());
        return state == null ? 0f : state.flight(1f);
    }

    public static Vec3 spot(ServerLevel level, ServerPlayer holder, LivingEntity target,
            boolean flying, long now) {
        GrabFlyState45 state = FLY.get(holder.m_20148_());
        if (state == null) {
            if (!flying) {
                return null;
            }
            state = new GrabFlyState45();
            FLY.put(holder.m_20148_(), state);
        }
        state.tick(holder.m_20185_(), holder.m_20186_(), holder.m_20189_(),
            holder.f_20883_, flying, now);
        lastFlight = state.flight;
        // Null means no flight placement applies. The state is kept while flying continues,
        // because flight is still ramping up from zero.
        if (state.flight <= 0f) {
            if (!flying) {
                FLY.remove(holder.m_20148_());
            }
            return null;
        }

        state.pose(POSE, 1f, holder.f_19797_);
        double[] world = GrabFlyPose45.lToWorld(POSE.fistL(false), holder.f_20883_);
        double[] grip = {
            holder.m_20185_() + world[0],
            holder.m_20186_() + world[1],
            holder.m_20189_() + world[2]
        };
        state.hangTick(grip[0], grip[1], grip[2]);
        double[] orient = GrabFlyState45.hangRotation(state.hang(1f));
        // The horizontal direction from the grip back toward the holder tells feetForGrip which
        // way the throat sits. A zero length falls back to +z.
        double tx = holder.m_20185_() - grip[0];
        double tz = holder.m_20189_() - grip[2];
        double tl = Math.sqrt(tx * tx + tz * tz);
        double[] to = tl < 0.000001 ? new double[]{0, 0, 1} : new double[]{tx / tl, 0, tz / tl};
        double[] feet = GrabFlyState45.feetForGrip(grip, orient, GrabRig36.collar(target),
            target.m_20205_() * 0.42, to);
        // The half-height point is rotated and the unrotated half is taken off again, so the
        // target's middle swings with hang.
        double half = target.m_20206_() * 0.5;
        double[] mid = GrabFlyState45.rotate(orient, new double[]{0, half, 0});
        Vec3 at = new Vec3(feet[0] + mid[0], feet[1] + mid[1] - half, feet[2] + mid[2]);
        flightTicks++;
        // Nudge upward in small steps until the target fits.
        for (int i = 0; i <= 10; i++) {
            Vec3 probe = at.m_82520_(0, i * 0.1, 0);
            if (GrabRig36.clear(level, target, probe)) {
                return probe;
            }
        }
        flightBlocked++;
        return target.m_20182_();
    }

    public static void forget(ServerPlayer holder) {
        FLY.remove(holder.m_20148_());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        FLY.clear();
    }
}
