package dev.brivilia.ironman43.flight.client;

import dev.brivilia.ironman43.client.Mk85Hands43;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Flight hand poses: eases a per-state target pose for each hand and
 * hands it to Mk85Hands43, captures the first-person palm anchor for
 * the repulsor, and hides the vanilla first-person hands while flying.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronHands43 {
    /**
     * Indexed directly by state, 0 to 14. Entry 0 is null and falls back to NEUTRAL in target.
     */
    static final float[][] HAND = new float[15][];  // per state: open / roll / flex
    static final float[] LAND_FIST = {0,0,10};      // right fist held in state 14
    static final float[] NEUTRAL = {1,0,0};
    static {
        HAND[1]  = new float[]{1,68,-45};
        HAND[2]  = new float[]{1,0,-84};
        HAND[3]  = new float[]{1,11,-64};
        HAND[4]  = new float[]{1,68,-76};
        HAND[5]  = new float[]{1,-2,-64};
        HAND[6]  = new float[]{1,-80,-90};
        HAND[7]  = new float[]{1,-80,-90};
        HAND[8]  = new float[]{1,-50,-76};
        HAND[9]  = new float[]{1,10,-76};
        HAND[10] = new float[]{1,-63,-36};
        HAND[11] = new float[]{1,-80,-90};
        HAND[12] = new float[]{1,-14,-47};
        HAND[13] = new float[]{1,-5,-80};
        HAND[14] = new float[]{1,76,29};
    }

    /** First-person palm anchor per arm, captured by
     *  {@link #ironFlightHandFp43} at RenderArmEvent and stored in
     *  camera space, with the time of capture. */
    private static final double[][] FP = new double[2][6]; // right, left: position(view) normal(view)
    private static final long[] FP_AT = {Long.MIN_VALUE, Long.MIN_VALUE};

    public static long wants;
    public static long fpCaptures;
    public static long palmAnchors;
    public static String lastRight = "";
    public static String lastLeft = "";
    public static String lastPalm = "";
    public static long fpHidden;

    private IronHands43() {}

    static float[] target(IronFlightVis43 v, boolean right, boolean firstPerson) {
        int s = v.state;
        if (firstPerson) {
            // First person: neutral at rest, a brake pose in state 8,
            // a low pose otherwise.
            return s == 0 ? NEUTRAL : s == 8 ? new float[]{1, 12, -54} : new float[]{1, 8, -19};
        }
        if (s==14 && right) return LAND_FIST;
        float[] pose = HAND[s];
        return pose == null ? NEUTRAL : pose;
    }

    static void tick(AbstractClientPlayer p, IronFlightVis43 v) {
        Minecraft mc = Minecraft.m_91087_();
        boolean fp = p == mc.f_91074_
                && mc.f_91066_.m_92176_().m_90612_()
                && mc.m_91288_() == p;
        // States 14, 2 and 1 ease faster.
        float rate = v.state == 14 || v.state == 2 || v.state == 1 ? 0.55F : 0.32F;
        for (int h=0;h<2;h++) {
            float[] t = target(v, h==0, fp), c = v.hand[h];
            // On the first tick the current pose snaps to the target instead of easing in from
            // zeros. handInit is set only after both hands.
            if (!v.handInit) System.arraycopy(t,0,c,0,3);
            // For example, at rate 0.32 a flex of 0 heading for -84 moves to -26.88 on the first
            // tick.
            for (int i=0;i<3;i++) c[i] += (t[i]-c[i]) * rate;
        }
        // Easing runs even for non-heroes or near-zero weight, so the pose is current when the
        // weight rises.
        v.handInit = true;
        float w = Mth.m_14036_(v.weight, 0F, 1F);
        if (!v.hero || w < 0.02F) return;
        for (int h=0;h<2;h++) {
            // An arm marked taken gets no pose from here at all.
            if (v.armTaken[h]) continue;
            // The pose is blended in by weight; a fully open hand is
            // passed as NaN.
            float[] c = v.hand[h];
            float open = Mth.m_14179_(w, 1F, c[0]);
            // Roll and flex scale with weight; for example, w = 0.5 turns a roll of 68 into 34.
            float roll = c[1]*w, flex = c[2]*w;
            Mk85Hands43.want(p, h==0,
                open > 0.99F ? Float.NaN : open, roll, flex);
            wants++;
            if (p==mc.f_91074_) {
                String txt=String.format(Locale.ROOT,"%.2f/%.0f/%.0f",open,roll,flex);
                if (h==0) lastRight=txt; else lastLeft=txt;
            }
        }
    }

    /** Palm anchor for the repulsor — world point + palm-outward normal,
     *  or null when unknown. First person re-projects a fresh capture
     *  from camera space; third person asks Mk85Hands43. */
    static Vec3[] palm(AbstractClientPlayer p, boolean right) {
        Minecraft mc = Minecraft.m_91087_();
        boolean fp = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()
                && mc.m_91288_() == p;
        int h = right ? 0 : 1;
        if (fp) {
            // A capture older than 150 ms is stale.
            if (FP_AT[h] == Long.MIN_VALUE || System.nanoTime()-FP_AT[h] > 150_000_000L) return null;
            Camera cam = mc.f_91063_.m_109153_();
            double xr = Math.toRadians(cam.m_90589_());
            // Uses the same pitch and yaw convention, including the +180, as the capture; changing
            // one side alone misplaces the anchor.
            double yr = Math.toRadians(cam.m_90590_()+180);
            // Re-projecting the camera-space capture with the current camera keeps the anchor
            // fixed to the view even if the camera has moved since capture.
            double[] q = fromView(FP[h][0],FP[h][1],FP[h][2], xr,yr);
            double[] n = fromView(FP[h][3],FP[h][4],FP[h][5], xr,yr);
            Vec3 c = cam.m_90583_();
            return new Vec3[]{
                new Vec3(c.f_82479_+q[0], c.f_82480_+q[1], c.f_82481_+q[2]),
                new Vec3(n[0], n[1], n[2]).m_82541_()
            };
        }
        double[] out = new double[6];
        if (!Mk85Hands43.repulsor(p, right, out)) return null;
        // Counts every successful repulsor call, including those rejected just below.
        palmAnchors++;
        Vec3 at = new Vec3(out[0], out[1], out[2]);
        Vec3 d = new Vec3(out[3], out[4], out[5]);
        // A squared length under 1e-8 (length under 1e-4) counts as no direction, and the result
        // is null rather than a normalized noise vector.
        if (d.m_82556_() < 1e-8) return null;
        d = d.m_82541_();
        if (p == mc.f_91074_ && right) lastPalm = String.format(Locale.ROOT,
            "%.3f %.3f %.3f / %.2f %.2f %.2f", at.f_82479_, at.f_82480_, at.f_82481_, d.f_82479_, d.f_82480_, d.f_82481_);
        return new Vec3[]{at, d};
    }

    /** True when a first-person capture is fresh for this arm. */
    static boolean fpShown(boolean right) {
        return FP_AT[right?0:1] != Long.MIN_VALUE
                && System.nanoTime()-FP_AT[right?0:1] <= 150_000_000L;
    }

    /** Captures the first-person palm anchor when the local hero's arm
     *  renders. Runs at LOWEST and also for cancelled events. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void ironFlightHandFp43(RenderArmEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        AbstractClientPlayer p = e.getPlayer();
        if (p == null || p != mc.f_91074_) return;
        IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
        if (v == null || !v.hero) return;
        boolean right = e.getArm() == HumanoidArm.RIGHT;

        double[] out = new double[6];
        if (!Mk85Hands43.repulsor(p, right, out)) return;
        Camera cam = mc.f_91063_.m_109153_();
        // Store the anchor in the camera frame so it can be re-projected
        // with the current camera later.
        Vec3 c = cam.m_90583_();
        double xr = Math.toRadians(cam.m_90589_()), yr = Math.toRadians(cam.m_90590_() + 180);
        // The camera position is subtracted so only the offset is rotated. The normal is a
        // direction and is rotated without it.
        double[] q = toView(out[0] - c.f_82479_, out[1] - c.f_82480_, out[2] - c.f_82481_, xr, yr); // camera-local position
        double[] n = toView(out[3], out[4], out[5], xr, yr); // camera-local outward dir
        int h = right ? 0 : 1;
        System.arraycopy(q, 0, FP[h], 0, 3);
        System.arraycopy(n, 0, FP[h], 3, 3);
        // Stamped with System.nanoTime, the same clock used by the 150 ms freshness checks in palm
        // and fpShown.
        FP_AT[h] = System.nanoTime();
        fpCaptures++;
    }

    /** Hides the vanilla first-person hands while the local hero flies. */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void ironFlightNoHands43(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        AbstractClientPlayer p = mc.f_91074_;
        if (p == null || mc.m_91288_() != p
            || !mc.f_91066_.m_92176_().m_90612_()) return;
        IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
        if (v == null || !v.hero) return;
        // Vanilla hands are hidden only while flying; a hero on the ground keeps them.
        if (v.flying) {
            e.setCanceled(true);
            fpHidden++;
        }
    }

    /**
     * A pure rotation that keeps lengths: yaw about Y, then pitch about X. fromView undoes it, so
     * fromView(toView(v)) returns v up to rounding.
     */
    static double[] toView(double x, double y, double z, double xr, double yr) {
        // y-rotation (yaw), then x-rotation (pitch)
        double cy = Math.cos(yr), sy = Math.sin(yr);
        double x1 = x * cy + z * sy, z1 = -x * sy + z * cy;
        double c = Math.cos(xr), s = Math.sin(xr);
        return new double[]{x1, y * c - z1 * s, y * s + z1 * c};
    }
    /** Inverse of {@link #toView}: undoes pitch, then yaw, with negated
     *  angles — view space → world offset. */
    static double[] fromView(double x, double y, double z, double xr, double yr) {
        // Undoing the steps in reverse order with negated angles is what makes this the exact
        // inverse.
        double c = Math.cos(-xr), s = Math.sin(-xr);
        double y1 = y * c - z * s, z1 = y * s + z * c;
        double cy = Math.cos(-yr), sy = Math.sin(-yr);
        return new double[]{x * cy + z1 * sy, y1, -x * sy + z1 * cy};
    }

}
