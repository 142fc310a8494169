package dev.brivilia.ironman43.flight.client;

import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The hero's landing camera: a spring-damped follow camera that eases its
 * velocity before a wall, shakes on crash landings, crouches in first
 * person and pulls out to a side view in third person while landed.
 * The public counters are telemetry.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronLandCam43 {

    static final double BRAKE_TICKS = 2.5;  // brake ramp: ticks before contact
    static final double BRAKE_KEEP = 0.5;   // velocity kept at contact
    static final double FOLLOW_OMEGA = 10.0; // follow spring frequency
    static final double DIP_SPEED_FP = 2.5;
    static final double SHAKE_TP = 0.03;    // shake amplitude, third person
    static final double SHAKE_FP = 0.022;   // shake amplitude, first person
    static final float ROLL_TP = 0.5f;      // shake roll, third person
    static final float ROLL_FP = 0.45f;     // shake roll, first person
    static final double SHAKE_TAU = 0.10;   // shake decay time, seconds
    static final double VIEW_PIVOT = 0.95;  // third-person landing view: pivot height above feet
    static final double VIEW_DIST = 3.4;    //   distance
    static final float VIEW_PITCH = 26f;
    static final float VIEW_YAW = -38f;
    static final double BLEND_IN = 10.0;    // blend spring frequencies into and out of the landing view
    static final double BLEND_OUT = 6.0;
    static final int HOLD_TICKS = 26;

    // First person: crouch depth and the minimum height above the feet.
    static final double FP_CROUCH = 0.42;
    static final double FP_FLOOR = 0.40;

    private static int seenSeq = Integer.MIN_VALUE;
    private static boolean landing;
    private static long landAt = Long.MIN_VALUE;
    private static double impact;
    private static double blend, blendV;
    private static boolean free, braking;   // free: camera moves on its own spring
    private static double cx, cy, cz;
    private static double vx, vy, vz;
    private static double tx = Double.NaN, ty, tz, lastT = Double.NaN;
    private static double kick;              // queued downward impulse for first person
    private static CameraType lastType;
    // Fall distance of the last four ticks; the peak gives the impact speed.
    private static final double[] FALL = new double[4];
    private static int fallIdx;
    private static double lastY = Double.NaN;
    private static Object world;

    // --- telemetry ---
    public static long landings, frames, brakeFrames, inside;
    public static double maxLag, maxBlend;
    public static String lastInfo = "";

    private IronLandCam43() {}

    /** Clears the landing, blend and follow state. */
    static void reset() {
        landing = false;
        // seenSeq and lastY are kept; only a world change clears them.
        free = braking = false;
        kick = blendV = blend = 0;
        tx = lastT = Double.NaN;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironLandCamTick43(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || world != mc.f_91073_) {
            // No player or a different world: start from a clean state.
            world = mc.f_91073_;
            reset();
            seenSeq = Integer.MIN_VALUE;
            lastY = Double.NaN;
            return;
        }

        double dy = Double.isNaN(lastY) ? 0 : p.m_20186_() - lastY;
        lastY = p.m_20186_();
        if (Math.abs(dy) > 16) dy = 0; // large jumps are teleports, not falls
        // The index wraps with & 3, so it stays in 0..3 even after the int overflows. Only
        // downward moves are stored; rises count as 0.
        FALL[fallIdx++ & 3] = Math.max(0, -dy);

        IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
        if (v == null) return;
        if (v.landSeq != seenSeq) {
            // The sentinel marks that no sequence has been seen yet, so the landing already
            // recorded on joining does not fire.
            boolean first = seenSeq == Integer.MIN_VALUE;
            seenSeq = v.landSeq;
            // Only a crash landing (kind 14) of the hero arms the effect;
            // the first sequence seen after joining is ignored.
            if (!first && v.landKind == 14 && v.hero) {
                double fall = 0;
                for (double f : FALL) fall = Math.max(fall, f);
                impact = fall * 20; // blocks/s
                landAt = v.landAt;
                landing = true;
                landings++;
                // downward camera impulse, scaled by the impact
                kick = Math.min(impact, 2.5) * Mth.m_14008_(impact / 25.0, 0.45, 1.0);
            }
            return;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironLandCam43(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || mc.m_91288_() != p) {
            if (landing || free) reset();
            return;
        }
        IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
        if (v == null || !v.hero) {
            if (landing || free) reset();
            return;
        }

        float partial = (float) e.getPartialTick();
        double gt = (double) mc.f_91073_.m_46467_() + partial;
        // Game ticks become seconds, so a one-tick gap gives 0.05 s. Time running backwards gives
        // 0, and long stalls are capped so the springs cannot jump.
        double dt = Double.isNaN(lastT) ? 0
                : Mth.m_14008_((gt - lastT) / 20.0, 0.0, 0.1);
        lastT = gt;

        CameraType type = mc.f_91066_.m_92176_();
        // lastType starts null, so the first frame counts as a change.
        if (type != lastType) { // view mode changed
            lastType = type;
            free = braking = false; // velocity from the old mode would be noise
        }

        boolean fp = type.m_90612_();
        boolean back = type == CameraType.THIRD_PERSON_BACK;
        // rel is -1 when there is no landing; hold also requires landing, so -1 never holds.
        double rel = landing ? gt - landAt : -1;
        // state 14: landed
        boolean hold = landing && !v.flying && v.state == 14
                && rel < HOLD_TICKS;
        stepBlend(dt, hold ? 1.0 : 0.0);
        double b = Mth.m_14008_(blend, 0, 1); // the blend spring may overshoot

        Vec3 cam = e.getCamera().m_90583_();
        Vec3 eye = p.m_20299_(partial);
        Vec3 feet = p.m_20318_(partial);
        float yaw = e.getYaw(), pitch = e.getPitch();
        Vec3 pivot = eye; // origin for camera clipping

        // 1. target pose: the stock camera, pulled out while blending
        Vec3 target = cam;
        if (back && b > 1e-4) {
            double vanilla = cam.m_82554_(eye);
            // This is the part of the stock camera offset that a straight pull-back along the look
            // vector does not explain; it fades out as b grows.
            Vec3 corr = cam.m_82546_(eye.m_82546_(Vec3.m_82498_(pitch, yaw).m_82490_(vanilla)));
            pivot = eye.m_165921_(feet.m_82520_(0, VIEW_PIVOT, 0), b);
            // At full blend the yaw turns by -38 degrees and the pitch moves to 26.
            float oy = (float) (yaw + VIEW_YAW * b);
            float op = (float) Mth.m_14139_(b, pitch, VIEW_PITCH);
            double dist = Mth.m_14139_(b, vanilla, VIEW_DIST);
            Vec3 look = Vec3.m_82498_(op, oy);
            double room = clip(mc, pivot, look.m_82490_(-1), dist); // clip from the pivot
            target = pivot.m_82546_(look.m_82490_(room))
                    .m_82549_(corr.m_82490_(1.0 - b)); // keep part of the stock offset while blending
            yaw = oy;
            pitch = op;
        } else if (fp && b > 1e-4) {
            // first person: crouch the eye
            target = cam.m_82520_(0, -FP_CROUCH * b, 0);
        }

        // target velocity from the previous frame's target
        double tvx = 0, tvy = 0, tvz = 0;
        // After a reset tx is NaN, so the first frame assumes a still target. The dt guard avoids
        // dividing by almost zero.
        if (!Double.isNaN(tx) && dt > 1e-5) {
            tvx = (target.f_82479_ - tx) / dt;
            tvy = (target.f_82480_ - ty) / dt;
            tvz = (target.f_82481_ - tz) / dt;
        }
        tx = target.f_82479_;
        ty = target.f_82480_;
        tz = target.f_82481_;

        // 2. brake: look for a wall along the motion vector and ease the
        //    camera's velocity as contact gets close (state 11: flying).
        boolean brakeNow = false;
        double keep = 1;
        if (!fp && !landing && v.state == 11 && v.flying) {
            double mx = p.m_20185_() - p.f_19854_, my = p.m_20186_() - p.f_19855_, mz = p.m_20189_() - p.f_19856_;
            double sp = Math.sqrt(mx * mx + my * my + mz * mz);
            // Below 0.6 blocks per tick there is nothing to brake; above 16 the move is treated
            // like the teleport cutoff in the tick handler.
            if (sp > 0.6 && sp < 16) {
                Vec3 dir = new Vec3(mx / sp, my / sp, mz / sp);
                // Looks one tick past the brake ramp, so 3.5 ticks of motion at the current speed.
                double reach = sp * (BRAKE_TICKS + 1);
                BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(feet,
                        feet.m_82549_(dir.m_82490_(reach)), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, p));
                if (hit.m_6662_() == HitResult.Type.BLOCK) {
                    // Ticks left until the feet reach the hit point.
                    double tau = hit.m_82450_().m_82554_(feet) / sp;
                    if (tau < BRAKE_TICKS) {
                        double u = 1.0 - tau / BRAKE_TICKS;
                        // This is a smoothstep from 1 at tau = 2.5 down to BRAKE_KEEP at contact.
                        // For tau = 1.25, u = 0.5 and keep = 0.75.
                        keep = 1.0 - (1.0 - BRAKE_KEEP) * u * u * (3.0 - 2.0 * u);
                        brakeNow = true;
                    }
                }
            }
        }

        // Landing impulse: in first person the camera goes free and drops.
        boolean fresh = false; // went free this frame: skip the spring step
        if (kick > 0) {
            if (fp) {
                if (!free) {
                    free = true;
                    // The spring step is skipped this frame, so the fresh kick is not damped
                    // before it shows.
                    fresh = true;
                    cx = target.f_82479_; cy = target.f_82480_; cz = target.f_82481_;
                    vx = 0; vy = 0; vz = 0;
                }
                vy -= kick;
            }
            // The kick is used up in every view, but only first person acts on it.
            kick = 0;
        }
        // Critically damped spring toward the target:
        // x'' = w^2 (target - x) - 2 w (x' - target').
        if (brakeNow) {
            braking = true;
            // While braking, the velocity is set directly from the target's motion instead of
            // being sprung. On the first braking frame the camera snaps to the target.
            vx = tvx * keep;
            vy = tvy * keep;
            vz = tvz * keep;
            if (!free) {
                free = true;
                cx = target.f_82479_; cy = target.f_82480_; cz = target.f_82481_;
            } else {
                cx += vx * dt; cy += vy * dt; cz += vz * dt;
            }
            brakeFrames++;
        } else if (free && !fresh) {
            braking = false;
            double left = dt;
            double w = FOLLOW_OMEGA;
            while (left > 1e-6) {
                // Explicit Euler with w = 10 stays stable only for small steps. A whole 0.1 s step
                // would make 2wh = 2 and overshoot. Since dt is at most 0.1, this runs at most 24
                // sub-steps.
                double h = Math.min(left, 1.0 / 240); // fixed 240 Hz sub-steps
                left -= h;
                vx += (w * w * (target.f_82479_ - cx) - 2 * w * (vx - tvx)) * h;
                vy += (w * w * (target.f_82480_ - cy) - 2 * w * (vy - tvy)) * h;
                vz += (w * w * (target.f_82481_ - cz) - 2 * w * (vz - tvz)) * h;
                cx += vx * h; cy += vy * h; cz += vz * h;
            }
        }

        // Release the free camera once it has settled on the target.
        double lag = free ? Math.sqrt(sq(cx - target.f_82479_) + sq(cy - target.f_82480_) + sq(cz - target.f_82481_)) : 0;
        double rv = free ? Math.sqrt(sq(vx - tvx) + sq(vy - tvy) + sq(vz - tvz)) : 0;
        if (free && !braking && lag < 0.003 && rv < 0.05) free = false;
        // The landing ends only after 8 ticks, once the hold is over, the camera is no longer free
        // and the blend spring has settled.
        if (landing && !hold && rel > 8 && !free && Math.abs(blend) < 0.002
                && Math.abs(blendV) < 0.02) landing = false;
        // Returns before anything is written, so the stock camera passes through unchanged.
        if (!landing && !free && b <= 1e-4) return; // dormant: stock in, stock out

        Vec3 out = free ? new Vec3(cx, cy, cz) : target;

        // 3. landing shake, then keep the camera out of blocks
        double ts = Math.max(0, rel) / 20.0;
        // Decay e^(-t/0.1), scaled by impact/30 clamped to 0.35..1. At full scale the shake stops
        // (amp <= 1e-3) after about 0.69 s.
        double amp = landing ? Math.exp(-ts / SHAKE_TAU) * Mth.m_14008_(impact / 30.0, 0.35, 1.0) : 0;
        if (amp > 1e-3) {
            double twoPi = 6.2831854820251465; // 2 pi at float precision
            double rx = Math.sin(ts * twoPi * 12.0 + 0.7) * 0.6 + Math.sin(ts * twoPi * 7.3 + 2.1) * 0.4;
            double ry = Math.sin(ts * twoPi * 10.5 + 1.9) * 0.6 + Math.sin(ts * twoPi * 6.1) * 0.4;
            double rz = Math.sin(ts * twoPi * 8.7 + 0.3);
            double a = fp ? SHAKE_FP : SHAKE_TP;
            // The shake on z is 0.6 times that on x and y.
            out = out.m_82520_(a * amp * rx, a * amp * ry, a * amp * rz * 0.6);
            e.setRoll(e.getRoll() + (fp ? ROLL_FP : ROLL_TP) * (float) (amp * rz));
        }
        if (fp) {
            // never drop below the floor height above the feet
            out = new Vec3(out.f_82479_, Math.max(out.f_82480_, feet.f_82480_ + FP_FLOOR), out.f_82481_);
            // The block fallback below then lands on this same point.
            pivot = out;
        } else {
            Vec3 d = out.m_82546_(pivot);
            double len = d.m_82553_();
            if (len > 1e-4) {
                double room = clip(mc, pivot, d.m_82490_(1.0 / len), len);
                out = pivot.m_82549_(d.m_82490_(room / len));
            }
        }
        BlockPos at = BlockPos.m_274446_(out);
        // If the block test fires at the final position, fall back to the pivot. If it fires there
        // too, the pivot is still used and only counted.
        if (mc.f_91073_.m_8055_(at).m_60828_(mc.f_91073_, at)) {
            out = pivot;
            BlockPos pp = BlockPos.m_274446_(out);
            if (mc.f_91073_.m_8055_(pp).m_60828_(mc.f_91073_, pp)) inside++;
        }
        e.getCamera().m_90581_(out);
        // Only the back view rotates; the front view keeps the stock angles.
        if (back && b > 1e-4) { // apply the landing view rotation
            e.getCamera().m_90572_(yaw, pitch);
            e.setYaw(yaw);
            e.setPitch(pitch);
        }

        frames++;
        maxLag = Math.max(maxLag, lag);
        maxBlend = Math.max(maxBlend, b);
        lastInfo = String.format(Locale.ROOT,
                "rel %.1f lag %.2f view %.2f shake %.3f impact %.1f%s %s",
                rel, lag, b, amp, impact, braking ? " brake" : "", fp ? "fp" : (back ? "back" : "front"));
    }

    /** Steps the view blend spring toward target, faster going in than out. */
    static void stepBlend(double dt, double target) {
        double left = dt;
        while (left > 1e-6) {
            double h = Math.min(left, 1.0 / 240);
            left -= h;
            double wb = target > blend ? BLEND_IN : BLEND_OUT;
            blendV += (wb * wb * (target - blend) - 2 * wb * blendV) * h;
            blend += blendV * h;
        }
    }

    static double sq(double v) {
        return v * v;
    }

    /**
     * Free length along dir, up to len, cast from the eight corners of a
     * small box around from and backed off slightly from any hit.
     */
    static double clip(Minecraft mc, Vec3 from, Vec3 dir, double len) {
        double room = len;
        for (int i = 0; i < 8; i++) {
            // The bits of i pick the + or - 0.1 offset on each axis, giving the eight corners.
            double fx = ((i & 1) * 2 - 1) * 0.1;
            double fy = ((i >> 1 & 1) * 2 - 1) * 0.1;
            double fz = ((i >> 2 & 1) * 2 - 1) * 0.1;
            Vec3 start = from.m_82520_(fx, fy, fz);
            Vec3 end = start.m_82549_(dir.m_82490_(len));
            HitResult hit = mc.f_91073_.m_45547_(new ClipContext(start, end, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Backs off 0.05 from the hit, never below 0.
                room = Math.min(room, Math.max(0.0, hit.m_82450_().m_82554_(start) - 0.05));
            }
        }
        return room;
    }
}
