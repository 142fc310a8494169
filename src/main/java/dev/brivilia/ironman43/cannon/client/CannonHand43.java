package dev.brivilia.ironman43.cannon.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.client.Mk85Render43;

import java.util.Collections;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The first-person cannon hand pose.
 *
 * <p>The first-person arm is not a model part, so the hand placement is a
 * computed view-space pose that replaces vanilla's. It blends between a fixed
 * rest pose ({@link #start}) and a held pose ({@link #hold}) that aims the
 * barrel at a focal point along the player's aim (or along the claw's
 * direction) with the muzzle on a grip anchor. Any throw is counted and the
 * frame draws nothing.
 *
 * <p>Diagnostics: {@link #fpArms} drawn, {@link #fpLeftArms} of them left
 * arms, {@link #fpFreeArms} hands left to vanilla, {@link #fpFailures}
 * swallowed throws, {@link #fpNdcX}/{@link #fpNdcY} the right muzzle's
 * normalized device position, {@link #lastMuzzle}/{@link #lastFocal} the pose
 * from the last good frame, {@link #lastHoldYaw}/{@link #lastHoldPitch} the
 * tracked aim direction (per arm, 0=right 1=left), and {@link #lastW} the
 * weapon-mode blend (0 = rest, 1 = held).
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class CannonHand43 {
    /**
     * One shared part with no cubes and no children, built once and handed to drawFirstPersonArm
     * on every frame.
     */
    private static final ModelPart EMPTY = new ModelPart(Collections.emptyList(), Collections.emptyMap());

    // Held-pose grip anchor: x and y as fractions of the view half-extents at
    // the anchor depth, depth in view units.
    static final float HOLD_X = 0.40F;
    static final float HOLD_Y = -0.70F;
    static final float HOLD_DEPTH = 1.2F;
    /** The grip anchor for the claw and for meshy hands. */
    static final float CLAW_HOLD_X = 0.60F;
    static final float CLAW_HOLD_Y = -0.42F;
    static final float CLAW_HOLD_DEPTH = 1.0F;
    /** How far the claw drops below its held pose while its blend is off. */
    static final float CLAW_LOW = 0.30F;
    /** Fraction of the focal-point pitch the held hand follows. */
    static final float HOLD_FOLLOW = 0.50F;
    /** Held-pose pitch bias (barrel-up), added to the tracked pitch. */
    static final float HOLD_UP = (float) Math.toRadians(8.0);

    /** How far the rest pose drops when the hand is not shown empty. */
    static final float OFF_DROP = 0.6F;
    /** Rumble while beams fire: aim jitter in rotation and in position.
     * Held pose only. */
    static final float RUMBLE_ROT = 0.010F;
    static final float RUMBLE_POS = 0.003F;

    /** Freshness window, in nanoseconds, for a first-person draw (see fpAt). */
    static final long FRESH_NS = 150_000_000L;

    /** Fallback tangent of the half fov when the projection is unusable. */
    static final float HAND_TAN = (float) Math.tan(Math.toRadians(35.0));

    // DIAGNOSTICS.
    public static long fpArms;
    public static long fpLeftArms;
    public static long fpFreeArms;
    public static long fpFailures;
    public static float lastW, fpNdcX = Float.NaN, fpNdcY = Float.NaN;
    public static String lastMuzzle = "", lastFocal = "";
    /**
     * Indexed by arm: 0 right, 1 left.
     */
    public static final float[] lastHoldYaw = new float[2], lastHoldPitch = new float[2];

    private CannonHand43() {}

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanCannonHand(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || p.m_5833_() || mc.m_91288_() != p || !IronMan43.wearsHousing(p)) {
            return;
        }
        FinPbr43.preload();
        CannonVis43 v = CannonVis43.get(p.m_19879_());
        float partial = e.getPartialTick();
        double t = CannonVis43.time(partial);
        if (v == null || !v.hands(t)) {
            return;
        }
        // Arm 0 is the right arm, 1 the left; the main hand follows the main arm.
        boolean leftHanded = p.m_5737_() == HumanoidArm.LEFT;
        boolean isMain = e.getHand() == InteractionHand.MAIN_HAND;
        // Example: a left-handed player's main hand is arm 1 and the off hand arm 0.
        int arm = isMain ? (leftHanded ? 1 : 0) : (leftHanded ? 0 : 1);
        boolean held = v.claw ? v.sideMode(t, arm) != 0 : v.armOn(arm);
        if (!held) {
            fpFreeArms++; // free: vanilla draws the hand
            return;
        }
        // Cancelled before the try, so a throw below leaves both the vanilla hand and the cannon
        // undrawn for this frame.
        e.setCanceled(true); // held: the drawn arm and cannon replace the vanilla hand
        PoseStack ps = e.getPoseStack();
        // Opened before the try so the finally closes it on every path, including the return in
        // the catch.
        ps.m_85836_();
        try {
            // The real projection's tangent and aspect fix the view-unit
            // placement; if the matrix is unusable, fall back to HAND_TAN and 16:9.
            Matrix4f proj = RenderSystem.getProjectionMatrix();
            // For a perspective projection m11 is 1 / tan(fov/2): m11 ≈ 1.428 gives tan ≈ 0.700.
            // Since m00 is m11 / aspect, m11 / m00 recovers the aspect.
            float tan = proj.m11() > 0.001F ? 1.0F / proj.m11() : HAND_TAN;
            float aspect = proj.m00() > 1.0e-6F ? proj.m11() / proj.m00() : 16.0F / 9.0F;
            float w = CannonPose43.weight(v, t, arm);
            Vector3f pos = new Vector3f();
            Quaternionf rot = new Quaternionf();
            if (v.claw) {
                // CLAW: always the held pose, lowered while the blend is off.
                hold(p, v, arm, t, partial, tan, aspect, pos, rot);
                // Example: w 0 drops the claw 0.30, w 0.5 drops it 0.15, w 1 leaves the held pose
                // as is.
                pos.y -= CLAW_LOW * (1.0F - w);
            } else {
                // Rest pose, blended toward the held pose by the weapon-mode weight.
                start(arm, isMain && e.getItemStack().m_41619_(), pos, rot);
                // At w 0 hold() is skipped, so lastHoldYaw, lastHoldPitch and lastFocal keep older
                // values.
                if (w > 0.0F) {
                    Vector3f hp = new Vector3f();
                    Quaternionf hr = new Quaternionf();
                    hold(p, v, arm, t, partial, tan, aspect, hp, hr);
                    pos.lerp(hp, w);
                    rot.slerp(hr, w);
                }
            }
            ps.m_252880_(pos.x, pos.y, pos.z);
            ps.m_252781_(rot);
            boolean slim = "slim".equals(p.m_108564_());
            Mk85Render43.drawFirstPersonArm(ps, e.getMultiBufferSource(), EMPTY, arm == 0, slim, e.getPackedLight(),
                    partial);
            // Draw the fin by the same pose; the renderer writes the muzzle's
            // view position into q, and for the right arm its NDC position is kept.
            float[] q = v.fpMuzzle[arm];
            if (CannonRender43.drawFirstPerson(ps, e.getMultiBufferSource(), arm == 0, e.getPackedLight(), v, t,
                    partial, q)) {
                // fpAt and fpTan are stamped only when the fin actually drew.
                v.fpAt[arm] = System.nanoTime();
                v.fpTan = tan;
                if (arm == 0) {
                    Vector4f c = proj.transform(new Vector4f(q[0], q[1], q[2], 1.0F));
                    // A near-zero clip w would blow up the divide; the previous NDC values are
                    // then kept.
                    if (Math.abs(c.w) > 1.0e-6F) {
                        fpNdcX = c.x / c.w;
                        fpNdcY = c.y / c.w;
                    }
                    lastMuzzle = String.format("%.3f %.3f %.3f", q[0], q[1], q[2]);
                }
            }
            // Counted whether or not the fin drew.
            lastW = w;
            fpArms++;
            if (arm == 1) {
                fpLeftArms++;
            }
        } catch (Throwable ex) {
            fpFailures++;
            return; // the pushed pose is popped by the finally below
        } finally {
            ps.m_85849_();
        }
    }

    /** The rest pose, built from a fixed chain of transforms and mirrored for
     * the left arm. Translation is the fin frame's origin in view units,
     * rotation its orientation. */
    static void start(int arm, boolean shown, Vector3f pos, Quaternionf rot) {
        // f mirrors every x offset and every rotation sign for the left arm.
        float f = arm == 0 ? 1.0F : -1.0F;
        Matrix4f van = new Matrix4f();
        van.translate(f * 0.64000005F, -0.60F, -0.71999997F);
        van.rotate(Axis.f_252436_.m_252977_(f * 45.0F));
        van.translate(-1.0F * f, 3.6F, 3.5F);
        van.rotate(Axis.f_252403_.m_252977_(f * 120.0F));
        van.rotate(Axis.f_252529_.m_252977_(200.0F));
        van.rotate(Axis.f_252436_.m_252977_(f * -135.0F));
        van.translate(f * 5.6F, 0.0F, 0.0F);
        van.translate(-5.0F / 16.0F * f, 0.125F, 0.0F);
        van.rotate(new Quaternionf().rotationZYX(f * 0.10F, 0.0F, 0.0F)); // the lean
        // Only the translation and the normalized rotation are kept; any scale in the chain is
        // dropped.
        pos.set(van.getTranslation(new Vector3f()));
        rot.set(van.getNormalizedRotation(new Quaternionf()));
        if (!shown) {
            pos.y -= OFF_DROP;
        }
    }

    /** The held pose: the barrel aimed at the focal point (or along the claw's
     * direction), with the muzzle placed on the grip anchor. */
    static void hold(LocalPlayer p, CannonVis43 v, int arm, double t, float partial, float tan, float aspect,
            Vector3f pos, Quaternionf rot) {
        float f = arm == 0 ? 1.0F : -1.0F;
        // The claw and meshy hands use the longer anchor.
        boolean longer = v.claw || CannonRender43.meshyHands(v);
        float hx = longer ? CLAW_HOLD_X : HOLD_X;
        float hy = longer ? CLAW_HOLD_Y : HOLD_Y;
        float hd = longer ? CLAW_HOLD_DEPTH : HOLD_DEPTH;
        // The anchor in view units: the horizontal half-extent at depth hd is hd * tan * aspect,
        // the vertical one hd * tan.
        Vector3f m = new Vector3f(f * hx * hd * tan * aspect, hy * hd * tan, -hd);
        double yaw, pitch;
        if (v.claw) {
            // CLAW: aim straight along the claw's view direction, rescaled from
            // the world fov to the hand fov; no follow factor or bias.
            Vector3f dv = CannonFx43.viewDir(CannonFx43.clawDir(p, partial));
            float k = CannonFx43.worldTan() / tan;
            // Floor of 1e-3 keeps the divide finite and treats a sideways or backward direction as
            // just in front.
            float fz = Math.max(1.0e-3F, -dv.z); // keep the direction in front
            // Dividing by fz projects onto the z = -1 plane; dividing by k maps world-fov offsets
            // to hand-fov offsets.
            Vector3f d = new Vector3f(dv.x / fz / k, dv.y / fz / k, -1.0F);
            // Yaw 0 is straight ahead (-z); positive yaw turns toward +x.
            yaw = Math.atan2(d.x, -d.z);
            pitch = Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z));
        } else {
            Vector3f d = focal(p, partial, tan, m.y).sub(m);
            yaw = Math.atan2(d.x, -d.z);
            // Example: a focal pitch of 20° becomes 20 * 0.5 + 8 = 18°. This caps pitch at 45° +
            // 8°, and the claw branch keeps it below 90° since d.z is -1, so the aim is never
            // parallel to down.
            pitch = Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * HOLD_FOLLOW + HOLD_UP;
        }
        // Recorded before the rumble, so the diagnostics hold the steady aim.
        lastHoldYaw[arm] = (float) yaw;
        lastHoldPitch[arm] = (float) pitch;
        // Rumble while beams fire: small noise on the aim and the anchor.
        float beams = v.beams(t);
        if (beams > 0.0F) {
            // Separate noise channels (6/7 yaw, 8/9 pitch, 10/11 x, 12/13 y) keep axes and arms
            // out of lockstep; depth is never jittered.
            yaw += RUMBLE_ROT * beams * CannonPose43.noise(t, 6 + arm);
            pitch += RUMBLE_ROT * beams * CannonPose43.noise(t, 8 + arm);
            m.add(RUMBLE_POS * beams * CannonPose43.noise(t, 10 + arm), RUMBLE_POS * beams * CannonPose43.noise(t, 12 + arm), 0.0F);
        }
        // THE ROTATION: barrel (y) along the aim, z as close to down as it can
        // be, x completing the frame.
        float cp = (float) Math.cos(pitch);
        // A unit vector: cos²p·(sin²yaw + cos²yaw) + sin²p = 1.
        Vector3f y = new Vector3f((float) Math.sin(yaw) * cp, (float) Math.sin(pitch), (float) -Math.cos(yaw) * cp);
        Vector3f down = new Vector3f(0.0F, -1.0F, 0.0F);
        // Removes down's component along the barrel; non-zero because pitch stays below 90°.
        Vector3f z = new Vector3f(down).sub(new Vector3f(y).mul(down.dot(y))).normalize();
        // y × z completes a right-handed frame.
        Vector3f x = new Vector3f(y).cross(z).normalize();
        // JOML takes these nine values column by column, so the model's y axis (the barrel) maps
        // onto y.
        rot.set(new Matrix3f(x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z).getNormalizedRotation(new Quaternionf()));
        // THE PLACEMENT: the muzzle (model pixels, 16 to a block) lands on the
        // anchor — position is the anchor minus the rotated muzzle offset.
        float[] mz = v.claw ? CannonRender43.clawMuzzle()
                  : CannonRender43.meshyHands(v) ? FinPbr43.HAND_MUZZLE : CannonShapes43.MUZZLE;
        // Example: a muzzle 8 pixels out is 0.5 view units; x mirrors for the left arm.
        Vector3f local = new Vector3f(f * mz[0] / 16.0F, mz[1] / 16.0F, mz[2] / 16.0F);
        // Solves rot·local + pos = m, so the rotated muzzle lands exactly on the anchor.
        pos.set(m).sub(rot.transform(local));
    }

    /** The point the held hand aims at: from the hand-plane centre toward the
     * aim point, at most 2 units out (1 straight ahead when the aim point is
     * closer than 0.5), rescaled from the world fov back to the hand fov. */
    static Vector3f focal(LocalPlayer p, float partial, float tan, float my) {
        float k = CannonFx43.worldTan() / tan; // world fov tangent over hand fov tangent
        // Hand-plane centre scaled into world-fov space to match the aim point it is subtracted
        // from.
        Vector3f mid = new Vector3f(0.0F, my * k, -HOLD_DEPTH);
        Vector3f d = CannonFx43.viewOf(CannonFx43.aim(p, partial)).sub(mid);
        float l = d.length();
        // Example: distance 1 gives a point 0.5 out, 3 gives 1.5, 4 or more gives 2. Below 0.5 the
        // direction is too short to trust.
        Vector3f fw = l < 0.5F
                ? new Vector3f(mid).add(0.0F, 0.0F, -1.0F)
                : new Vector3f(mid).add(d.mul((float) Math.min(2.0, l * 0.5F) / l));
        // Only x and y scale with the field of view; depth is kept.
        Vector3f fh = new Vector3f(fw.x / k, fw.y / k, fw.z);
        lastFocal = String.format("%.3f %.3f %.3f", fh.x, fh.y, fh.z);
        return fh;
    }
}
