/*
 * Draws the armed player's first-person arm in place of the vanilla hand, with swing, stance,
 * guard and barrage poses, plus a palm glow while charging or firing. The RenderHandEvent listener
 * decides per hand whether to take over, cancels the vanilla render, and pushes the pose stack. It
 * then applies view-space offsets from slashView, katarSwing or ramView, then holdView and
 * guardView, each multiplied onto the pose matrix from the left, before placing the arm with fpArm
 * and drawing arm, blade and glow. fpPalmView and fpPalmWorld reuse fpArm to find the palm for
 * effects. FP_K is one shared scratch array overwritten by every spline call, so those calls must
 * not overlap.
 */
package dev.brivilia.ironman43.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.brivilia.ironman43.client.Mk85Render43;
import dev.brivilia.ironman43.weapons.IronManWeapons43;
import dev.brivilia.ironman43.weapons.ShieldBridge43;

import java.util.Collections;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person weapons hand: while weapons are armed, replaces the vanilla hand render with the
 * armour arm, posed for the barrage, blade, katar, ram and guard states, and draws a glow at the
 * palm while charging or firing beams. {@link #fpPalmWorld} maps that palm point to world space.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class WeaponsHand43 {

    /**
     * One empty model part, built once and handed to the arm renderer on every draw.
     */
    private static final ModelPart EMPTY = new ModelPart(Collections.emptyList(), Collections.emptyMap());
    /** Tangent of the half vertical FOV the hand is rendered with. */
    static final float HAND_FOV_TAN = (float) Math.tan(Math.toRadians(35.0));
    public static long bladeArms;   // instrumentation: frames an arm was drawn with a blade
    public static long barrageArms; // instrumentation: frames an arm was drawn in barrage pose
    public static long guardArms;   // instrumentation: frames the guard roll was applied
    public static long failures;    // instrumentation: hand renders that threw
    /** Last computed view-space palm position, formatted for debugging. */
    public static String lastFpPalm = "";

    private WeaponsHand43() {}

    /** 1 when the player's main hand is the LEFT arm, else 0. */
    static int mainSide(net.minecraft.client.player.LocalPlayer p) {
        // Side index convention used throughout: 0 is the right arm, 1 the left.
        return p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
    }

    /** Arm pose using the default aim targets. */
    static void fpArm(int side, float w, Vector3f pos, Quaternionf rot) {
        // Barrage aim targets; used by the barrage pose and by the palm lookups.
        fpArm(side, w, AIM_S, AIM_H, pos, rot);
    }

    // Shoulder (`S`) and hand (`H`) targets in view space for the right arm; x is mirrored for
    // the left arm. `w` blends the neutral arm (w=0) toward the aimed pose (w=1).
    static final float[] AIM_S = { 0.40F, -0.50F, -0.08F };  // barrage hold
    static final float[] AIM_H = { 0.17F, -0.19F, -0.70F };
    static final float[] KAT_S = { 0.40F, -0.42F, -0.10F };  // katar stance
    static final float[] KAT_H = { 0.27F, -0.52F, -0.70F };
    static final float[] BLD_S = { 0.46F, -0.36F, -0.10F };  // bladed stance
    static final float[] BLD_H = { 0.34F, -0.44F, -0.70F };
    static final float BLD_ROLL = 0.35F;
    static final int HOLD_STYLE = 1;
    /** Debug override of the hold style; when positive it also picks the roll from QA_ROLLS. */
    public static int qaHold = -1;
    static final float[] QA_ROLLS = { 0.0F, 1.5707964F, -1.5707964F, 3.1415927F, 2.7915928F, 0.35F };
    public static long levelHolds; // instrumentation: bladed-stance frames
    /**
     * Writes the arm root position and orientation into pos and rot; the caller owns both and they
     * are fully overwritten. For w=0 the result is the neutral arm, and values between 0 and 1
     * blend toward the aimed pose.
     */
    static void fpArm(int side, float w, float[] sh, float[] hd, Vector3f pos, Quaternionf rot) {
        final boolean right = side == 0;
        final float f = right ? 1f : -1f;
        // Neutral first-person arm transform.
        final Matrix4f van = new Matrix4f();
        // f mirrors every x translation and the rotations about the other two axes, so the left
        // arm is the right arm reflected.
        van.translate(f * 0.64000005F, -0.6F, -0.71999997F);
        van.rotate(Axis.f_252436_.m_252977_(f * 45.0F));
        van.translate(f * -1.0F, 3.6F, 3.5F);
        van.rotate(Axis.f_252403_.m_252977_(f * 120.0F));
        van.rotate(Axis.f_252529_.m_252977_(200.0F));
        van.rotate(Axis.f_252436_.m_252977_(f * -135.0F));
        van.translate(f * 5.6F, 0.0F, 0.0F);
        van.translate(-f * 5.0F / 16.0F, 0.125F, 0.0F);
        van.rotate(new Quaternionf().rotationZYX(f * 0.1F, 0.0F, 0.0F));
        // Only translation and normalized rotation are kept, so any scale in the chain is dropped.
        final Vector3f pv = van.getTranslation(new Vector3f());
        final Quaternionf qv = van.getNormalizedRotation(new Quaternionf());
        // Zero or negative weight returns the neutral pose exactly, skipping the aim math.
        if (w <= 0.0F) { pos.set(pv); rot.set(qv); return; }
        // The aimed pose: arm root at `s`, its y axis pointing toward `h`.
        final Vector3f s = new Vector3f(f * sh[0], sh[1], sh[2]);
        final Vector3f hnd = new Vector3f(f * hd[0], hd[1], hd[2]);
        // For the right-arm barrage targets, hnd - s = (-0.23, 0.31, -0.62), length about 0.730,
        // giving y ≈ (-0.315, 0.425, -0.849).
        final Vector3f y = new Vector3f(hnd).sub(s).normalize();
        // z is world-down with its component along the aim axis removed.
        final Vector3f down = new Vector3f(0.0F, -1.0F, 0.0F);
        // Removes the part of world-down that lies along y. The hand target must not sit straight
        // above or below the shoulder, or this vector is zero before normalizing.
        final Vector3f z = new Vector3f(down).sub(new Vector3f(y).mul(down.dot(y))).normalize();
        // x = y × z completes a right-handed orthonormal basis.
        final Vector3f x = new Vector3f(y).cross(z).normalize();
        // JOML's constructor takes columns, so the arm's local x, y and z axes map onto x, y and z
        // here.
        final Matrix3f basis = new Matrix3f(x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z);
        final Quaternionf qa = basis.getNormalizedRotation(new Quaternionf());
        // Blend neutral -> aimed by w.
        pos.set(pv).lerp(s, w);
        rot.set(qv).slerp(qa, w);
    }

    /** View-space position of the chosen palm for the given aim weight. */
    static Vector3f fpPalmView(int side, float w) {
        final Vector3f pos = new Vector3f();
        final Quaternionf rot = new Quaternionf();
        fpArm(side, w, pos, rot);
        final float mx = side == 0 ? 1f : -1f;
        // palm point at the gauntlet mouth, in arm-model space
        final Vector3f palm = new Vector3f(-1f * mx / 16.0F, 0.66875F, 0.0F);
        return rot.transform(palm).add(pos);
    }

    /** World position of the first-person palm, scaling the hand's view offsets from the hand FOV to the world FOV. */
    public static Vec3 fpPalmWorld(int side, float partial) {
        final Minecraft mc = Minecraft.m_91087_();
        final LocalPlayer p = mc.f_91074_;
        final WeaponsVis43 v = p == null ? null : WeaponsVis43.get(p.m_19879_());
        final double t = WeaponsVis43.time(partial);
        // Without visual state the full aim (w=1) is used; otherwise the weight is floored at
        // 0.05.
        final float w = v == null ? 1.0F : Math.max(0.05F, v.barragePose(t));
        final Vector3f h = fpPalmView(side, w);
        final float m11 = WeaponsFx43.PROJ.m11();
        // m11 of a perspective projection is 1/tan(half vertical FOV); a non-positive or tiny
        // value falls back to the hand FOV, making k = 1.
        final float worldTan = m11 > 0.001F ? 1.0F / m11 : HAND_FOV_TAN;
        // Example: a 90° world FOV gives worldTan 1, so k ≈ 1/0.700 ≈ 1.43 and the sideways and
        // vertical offsets grow by that factor while depth stays.
        final float k = worldTan / HAND_FOV_TAN;
        final Camera cam = mc.f_91063_.m_109153_();
        final Vector3f look = cam.m_253058_();
        final Vector3f up = cam.m_253028_();
        final Vector3f left = cam.m_252775_();
        final Vec3 c = cam.m_90583_();
        final double x = h.x * k;
        final double y = h.y * k;
        // View space looks down -z, so negating z gives the distance along the look vector.
        final double z = -h.z;
        lastFpPalm = String.format("%.3f %.3f %.3f", h.x, h.y, h.z);
        // The view x axis points right, which is minus the camera's left vector; up and look carry
        // y and z.
        return new Vec3(c.f_82479_ - left.x * x + up.x * y + look.x * z,
                c.f_82480_ - left.y * x + up.y * y + look.y * z,
                c.f_82481_ - left.z * x + up.z * y + look.z * z);
    }

    /**
     * Highest priority puts this listener ahead of normal-priority ones, so its cancellation is
     * seen before they draw.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ironmanWeaponsHand(RenderHandEvent e) {
        final Minecraft mc = Minecraft.m_91087_();
        final LocalPlayer p = mc.f_91074_;
        // The vanilla hand stays unless a local player exists, passes the m_5833_ check, and is
        // armed.
        if (p == null || p.m_5833_() || !IronManWeapons43.armed(p)) return;
        final WeaponsVis43 v = WeaponsVis43.get(p.m_19879_());
        if (v == null) return;
        final float partial = e.getPartialTick();
        final double t = WeaponsVis43.time(partial);
        final int main = mainSide(p);
        final boolean isMain = e.getHand() == InteractionHand.MAIN_HAND;
        // Main hand takes the main side and off hand the other: a left-handed player (main = 1)
        // draws the off hand on side 0.
        final int side = isMain ? main : 1 - main;
        final float wb = v.barragePose(t);
        // A shield raised past 0.3 on this arm leaves the arm to the shield rendering.
        final boolean shieldOwns = side == ShieldBridge43.shieldHand(p) && ShieldBridge43.clientArm(p, partial) > 0.3F;
        final int bm = v.sideMode(t, side, main);
        final boolean blades = bm != 0;
        if (shieldOwns) return;
        // Nothing to pose: no barrage and no blade on this side.
        if (wb <= 0.001F && !blades) return;
        // an unposed main hand holding an item is left to the vanilla render
        if (wb <= 0.001F && isMain && !e.getItemStack().m_41619_()) return;
        // Cancelling stops the vanilla hand; the push is paired with the pop in finally so the
        // stack stays balanced even when drawing throws.
        e.setCanceled(true);
        final PoseStack ps = e.getPoseStack();
        ps.m_85836_();
        try {
            final Vector3f pos = new Vector3f();
            final Quaternionf rot = new Quaternionf();
            // Guard weight applies only in plain blade mode without barrage, on the arm that is
            // not the shield hand, and takes the shield arm's raise value.
            final float guard = blades && !v.ram && !v.mallet && !v.katar && wb <= 0.001F
                    && side != ShieldBridge43.shieldHand(p) ? ShieldBridge43.clientArm(p, partial) : 0.0F;
            // qaHold of zero or more overrides the hold style; style 0 turns the bladed level hold
            // off.
            final int style = qaHold >= 0 ? qaHold : 1;
            final float lw = style > 0 && blades && !v.ram && !v.mallet && !v.katar && wb <= 0.001F
                    ? WeaponsPose43.stanceWeight(v, t, side, main) * (1.0F - guard) : 0.0F;
            // View offsets are used only when no barrage is posed. Because each is multiplied in
            // from the left, later offsets (hold, then guard) act on top of the swing.
            if (wb <= 0.001F) {
                if (!v.ram && !v.mallet && !v.katar) {
                    slashView(ps, v, t, side);
                } else if (!v.katar || !katarSwing(ps, v, t, side)) {
                    ramView(ps, v, t, side);
                }
                holdView(ps, v, t, side, main, lw);
                guardView(ps, side, guard);
            }
            if (blades) {
                // Registers the blade for this hand before the arm and blade are drawn.
                WeaponsRender43.wantHand(p, side == 0, bm, v.sideSeconds(t, side, main), v.sideFast(side, main),
                        v.katar);
            }
            // Arm placement priority: katar stance, then bladed level stance, then the barrage aim
            // (wb = 0 gives the neutral arm).
            final float kw = v.katar && wb <= 0.001F ? WeaponsPose43.stanceWeight(v, t, side, main) : 0.0F;
            if (kw > 0.0F) {
                fpArm(side, kw, KAT_S, KAT_H, pos, rot);
                katarHolds++;
            } else if (lw > 0.0F) {
                fpArm(side, lw, BLD_S, BLD_H, pos, rot);
                levelHolds++;
            } else {
                fpArm(side, wb, pos, rot);
            }
            // Translate then rotate, so the arm model sits at pos with orientation rot inside the
            // view offsets applied above.
            ps.m_252880_(pos.x, pos.y, pos.z);
            ps.m_252781_(rot);
            // Default roll is 0.35·lw radians. A positive qaHold picks QA_ROLLS[min(6, qaHold) -
            // 1], e.g. qaHold = 2 gives π/2, and values above 6 use the last entry.
            final float roll = lw * (qaHold > 0 ? QA_ROLLS[Math.min(QA_ROLLS.length, qaHold) - 1] : 0.35F);
            if (guard > 0.0F || roll != 0.0F) {
                // roll the forearm about an axis 1/16 off the arm origin
                final float ax = (side == 0 ? -1.0F : 1.0F) / 16.0F;
                ps.m_252880_(ax, 0.0F, 0.0F);
                ps.m_252781_(Axis.f_252436_.m_252961_((side == 0 ? 1.0F : -1.0F) * (1.45F * guard + roll)));
                ps.m_252880_(-ax, 0.0F, 0.0F);
                if (guard > 0.0F) {
                    guardArms++;
                }
            }
            // Chooses the slim arm variant when the player's model type string is "slim".
            final boolean slim = "slim".equals(p.m_108564_());
            Mk85Render43.drawFirstPersonArm(ps, e.getMultiBufferSource(), EMPTY, side == 0, slim,
                    e.getPackedLight(), partial);
            if (blades) {
                WeaponsRender43.drawFirstPersonBlade(ps, e.getMultiBufferSource(), side == 0, e.getPackedLight(), v, t);
                bladeArms++;
            }
            if (wb > 0.001F) {
                palmGlow(ps, e.getMultiBufferSource(), v, t, side);
                barrageArms++;
            }
        } catch (Throwable ex) {
            failures++;
        } finally {
            ps.m_85849_();
        }
    }

    // Slash keyframes: per key {x, y, roll, pitch} offsets in view space (x and roll mirrored per side).
    static final float[][] FP_FORE = { { 0.28F, 0.04F, 0.6F, 0.0F }, { -0.05F, -0.02F, 0.05F, -0.2F },
            { -0.45F, 0.0F, -0.7F, -0.1F }, { -0.62F, -0.04F, -0.95F, 0.0F } };
    static final float[][] FP_DIAG = { { 0.22F, 0.32F, 0.55F, 0.1F }, { -0.05F, 0.02F, -0.05F, -0.25F },
            { -0.42F, -0.32F, -0.85F, -0.15F }, { -0.58F, -0.44F, -1.05F, 0.0F } };
    static final float[][] FP_BACK = { { -0.4F, 0.06F, -0.7F, 0.0F }, { -0.05F, -0.02F, -0.05F, -0.2F },
            { 0.35F, 0.02F, 0.75F, -0.1F }, { 0.5F, 0.0F, 0.95F, 0.0F } };
    static final float[][] FP_CROSS = { { 0.1F, 0.38F, 0.45F, 0.15F }, { -0.15F, 0.0F, -0.2F, -0.25F },
            { -0.45F, -0.4F, -1.0F, -0.15F }, { -0.58F, -0.5F, -1.15F, 0.0F } };
    // Scratch output of the keyframe spline.
    static final float[] FP_K = new float[4];
    /**
     * Hold tilt in radians (R*) and offsets in view units (T*); holdView uses the RAM_* set when
     * v.ram is true.
     */
    static final float HOLD_RX = -0.16F;
    static final float HOLD_RY = -0.06F;
    static final float HOLD_RZ = -0.22F;
    static final float HOLD_TX = 0.03F;
    static final float HOLD_TY = -0.03F;
    static final float RAM_RX = 0.10F;
    static final float RAM_RY = 0.18F;
    static final float RAM_RZ = -0.06F;
    static final float RAM_TX = -0.03F;
    static final float RAM_TY = 0.04F;

    /**
     * Moves the viewmodel through a blade slash. It returns with no change when no slash is
     * active, when this arm is not in the kind's movers mask (bit `side`, e.g. mask 0b01 moves
     * only the right arm), or when the weight is zero.
     */
    static void slashView(PoseStack ps, WeaponsVis43 v, double t, int side) {
        final int slot = v.activeSlash(t);
        if (slot < 0) return;
        final int kind = v.slashKind(slot);
        final Minecraft mc = Minecraft.m_91087_();
        final int main = v.slashMain(slot, mc.f_91074_ == null ? 0 : mainSide(mc.f_91074_));
        if ((WeaponsPose43.movers(kind, main) >> side & 1) == 0) return;
        final float[] tm = WeaponsPose43.timing(kind, (float) (t - v.slashAt(slot)));
        final float k = tm[0] * tm[2]; // phase envelope × crossfade
        if (k <= 0.0F) return;
        // Kinds 1 and 4 use the diagonal keys, 2 and 3 the cross keys, 5 the backhand, and every
        // other kind the forehand.
        final float[][] fs = switch (kind) {
            case 1, 4 -> FP_DIAG;
            case 2, 3 -> FP_CROSS;
            case 5 -> FP_BACK;
            default -> FP_FORE;
        };
        WeaponsPose43.spline(fs, tm[1], FP_K);
        final float f = side == 0 ? 1f : -1f;
        final float dx = f * FP_K[0] * k;
        final float dy = FP_K[1] * k;
        // A fixed forward push scaled by the weight; -z is away from the camera.
        final float dz = -0.05F * k;
        final float roll = f * FP_K[2] * k;
        final float pitch = FP_K[3] * k;
        // offset, then rotate about the arm anchor
        final Matrix4f cam = new Matrix4f()
            .translate(dx, dy, dz)
            .translate(f * 0.4F, -0.5F, -0.6F).rotateZ(roll)
            .rotateX(pitch)
            .translate(-f * 0.4F, 0.5F, 0.6F);
        ps.m_85850_().m_252922_().mulLocal(cam);
        // The normal matrix takes the same rotations without translation so lighting follows the
        // swing.
        ps.m_85850_().m_252943_().mulLocal(new Matrix3f().rotateZ(roll).rotateX(pitch));
    }

    /** Stance tilt of the held arm, weighted by the stance weight minus the level-hold weight. */
    static void holdView(PoseStack ps, WeaponsVis43 v, double t, int side, int main, float level) {
        // Example: stance weight 1 with level hold 0.8 leaves a 0.2 tilt, so the two poses do not
        // stack.
        final float w = WeaponsPose43.stanceWeight(v, t, side, main) - level;
        if (w <= 0.0F) return;
        if (v.katar) return;

        final float f = side == 0 ? 1f : -1f;
        final boolean ram = v.ram;
        final float rx = ram ? RAM_RX : HOLD_RX;
        final float ry = ram ? RAM_RY : HOLD_RY;
        final float rz = ram ? RAM_RZ : HOLD_RZ;
        final float tx = ram ? RAM_TX : HOLD_TX;
        final float ty = ram ? RAM_TY : HOLD_TY;
        // Offsets first, then Z, Y and X rotations about the pivot (±0.45, -0.55, -0.6), each
        // scaled by w.
        final Matrix4f cam = new Matrix4f()
            .translate(f * tx * w, ty * w, 0f)
            .translate(f * 0.45F, -0.55F, -0.6F)
            .rotateZ(f * rz * w).rotateY(f * ry * w).rotateX(rx * w)
            .translate(-f * 0.45F, 0.55F, 0.6F);
        ps.m_85850_().m_252922_().mulLocal(cam);
        ps.m_85850_().m_252943_().mulLocal(new Matrix3f().rotateZ(f * rz * w).rotateY(f * ry * w).rotateX(rx * w));
    }

    // Ram / mallet / katar keyframes: per key {x, y, z, pitch}.
    static final float[][] FP_JAB = { { 0.05F, -0.1F, 0.12F, 0.2F }, { -0.05F, 0.0F, -0.1F, -0.05F },
            { -0.14F, 0.06F, -0.38F, -0.18F }, { -0.11F, 0.04F, -0.3F, -0.14F } };
    static final float[][] FP_UPPER = { { 0.04F, -0.22F, 0.08F, 0.35F }, { -0.04F, -0.05F, -0.08F, 0.0F },
            { -0.1F, 0.22F, -0.22F, -0.55F }, { -0.08F, 0.26F, -0.18F, -0.6F } };
    static final float[][] FP_HAMMER = { { 0.02F, 0.3F, 0.05F, -0.7F }, { -0.04F, 0.12F, -0.15F, -0.2F },
            { -0.08F, -0.12F, -0.32F, 0.35F }, { -0.06F, -0.16F, -0.26F, 0.4F } };
    static final float[][] FP_KSLASH = { { 0.3F, 0.02F, 0.0F, 0.0F }, { -0.05F, 0.0F, -0.08F, -0.1F },
            { -0.45F, 0.0F, -0.05F, -0.05F }, { -0.6F, -0.02F, 0.0F, 0.0F } };
    static final float[][] FP_SMASH = { { 0.0F, 0.35F, 0.1F, -0.9F }, { 0.0F, 0.15F, -0.05F, -0.3F },
            { -0.05F, -0.25F, -0.3F, 0.55F }, { -0.04F, -0.28F, -0.26F, 0.6F } };
    public static long ramBlowFrames; // instrumentation: frames the view ram-poke applied
    public static long katarSwings; // instrumentation: frames a katar swing moved the viewmodel
    // Katar swing keyframes: per key {x, y, yaw, pitch}.
    static final float[][] FP_KFORE = { { 0.06F, -0.04F, -0.32F, -0.45F }, { 0.0F, 0.0F, -0.08F, 0.1F },
            { -0.08F, 0.04F, 0.3F, 0.75F }, { -0.1F, 0.05F, 0.4F, 0.9F } };
    static final float[][] FP_KBACK = { { -0.06F, -0.04F, 0.35F, -0.45F }, { 0.0F, 0.0F, 0.08F, 0.1F },
            { 0.08F, 0.04F, -0.3F, 0.75F }, { 0.1F, 0.05F, -0.4F, 0.9F } };
    public static long katarHolds; // instrumentation: ready-stance frames
    public static long anchorViewFrames; // instrumentation: anchor cock frames applied
    static final float GUARD_TILT = 0.50F;
    static final float GUARD_ROLL = 1.45F;

    /** Katar swing about the katar shoulder anchor; returns false when no katar swing applies. */
    static boolean katarSwing(PoseStack ps, WeaponsVis43 v, double t, int side) {
        final int slot = v.activeSlash(t);
        if (slot < 0) return false;
        final int kind = v.slashKind(slot);
        if (kind != 15 && kind != 18) return false;
        final Minecraft mc = Minecraft.m_91087_();
        final int main = v.slashMain(slot, mc.f_91074_ == null ? 0 : mainSide(mc.f_91074_));
        if ((WeaponsPose43.movers(kind, main) >> side & 1) == 0) return false;
        final float[] tm = WeaponsPose43.timing(kind, (float) (t - v.slashAt(slot)));
        final float k = tm[0] * tm[2];
        if (k <= 0.0F) return false;
        WeaponsPose43.spline(kind == 18 ? FP_KBACK : FP_KFORE, tm[1], FP_K);
        final float f = side == 0 ? 1f : -1f;
        final float kx = f * FP_K[0] * k;
        final float ky = FP_K[1] * k;
        final float kyaw = f * FP_K[2] * k;
        final float kpit = FP_K[3] * k;
        // Pivots at the katar shoulder target KAT_S, mirrored in x per side.
        final Matrix4f cam = new Matrix4f()
            .translate(kx, ky, 0f)
            .translate(f * KAT_S[0], KAT_S[1], KAT_S[2]).rotateY(kyaw)
            .rotateX(kpit)
            .translate(-f * KAT_S[0], -KAT_S[1], -KAT_S[2]);
        ps.m_85850_().m_252922_().mulLocal(cam);
        ps.m_85850_().m_252943_().mulLocal(new Matrix3f().rotateY(kyaw).rotateX(kpit));
        katarSwings++;
        return true;
    }

    /** First-person ram / mallet / katar blow, plus the anchor cock offset. */
    static void ramView(PoseStack ps, WeaponsVis43 v, double t, int side) {
        final int slot = v.activeSlash(t);
        final float cock = v.anchorCock(t);
        // The anchor offset applies whether or not a blow is active; at cock = 1 the arm moves
        // ±0.06 sideways, 0.36 down and 0.40 toward the camera.
        if (cock > 0.0F) {
            final float b = side == 0 ? 1f : -1f;
            ps.m_85850_().m_252922_().mulLocal(new Matrix4f().translate(
                b * 0.06F * cock, -0.36F * cock, 0.40F * cock));
            anchorViewFrames++;
        }
        if (slot < 0) return;
        final int kind = v.slashKind(slot);
        final Minecraft mc = Minecraft.m_91087_();
        final int main = v.slashMain(slot, mc.f_91074_ == null ? 0 : mainSide(mc.f_91074_));
        // Only ram, mallet and katar kinds move the view, and only on arms set in the movers mask.
        if ((!IronManWeapons43.ramKind(kind) && !IronManWeapons43.malletKind(kind)
                && !IronManWeapons43.katarKind(kind)) || (WeaponsPose43.movers(kind, main) >> side & 1) == 0) return;
        final float[] tm = WeaponsPose43.timing(kind, (float) (t - v.slashAt(slot)));
        final float k = tm[0] * tm[2];
        if (k <= 0.0F) return;
        // Mallet kinds use the smash keys, 15 the katar slash, 9 the uppercut, 10 the hammer, and
        // all others the jab.
        final float[][] fs = IronManWeapons43.malletKind(kind)
            ? FP_SMASH
            : kind == 15 ? FP_KSLASH
            : kind == 9 ? FP_UPPER
            : kind == 10 ? FP_HAMMER : FP_JAB;
        WeaponsPose43.spline(fs, tm[1], FP_K);
        final float df = side == 0 ? 1f : -1f;
        // some kinds push further forward along z
        final float ext = kind == 30 ? 1.35F
            : kind != 11 && kind != 16 ? 1.0F : 1.25F;
        final float dx = df * FP_K[0] * k;
        final float dy = FP_K[1] * k;
        final float dz = FP_K[2] * k * ext;
        final float dpit = FP_K[3] * k;
        final Matrix4f cam = new Matrix4f()
            .translate(dx, dy, dz)
            .translate(df * 0.4F, -0.5F, -0.6F).rotateX(dpit)
            .translate(-df * 0.4F, 0.5F, 0.6F);
        ps.m_85850_().m_252922_().mulLocal(cam);
        ps.m_85850_().m_252943_().mulLocal(new Matrix3f().rotateX(dpit));
        ramBlowFrames++;
    }


    /** Guard tilt about the arm anchor, scaled by the guard weight. */
    static void guardView(PoseStack ps, int side, float guard) {
        // Zero guard leaves the pose untouched. At full guard the tilt is 0.5 radians about the
        // (±0.45, -0.55, -0.6) pivot.
        if (guard <= 0.0F) return;
        final float f = side == 0 ? 1f : -1f;
        final float tilt = GUARD_TILT * guard;
        final Matrix4f cam = new Matrix4f()
            .translate(f * 0.45F, -0.55F, -0.6F).rotateZ(f * tilt)
            .translate(-f * 0.45F, 0.55F, 0.6F);
        ps.m_85850_().m_252922_().mulLocal(cam);
        ps.m_85850_().m_252943_().mulLocal(new Matrix3f().rotateZ(f * tilt));
    }

    // ===== Palm glow while charging or firing beams =====

    static void palmGlow(PoseStack ps, MultiBufferSource buffers, WeaponsVis43 v, double t, int side) {
        final float c = v.charge(t);
        final float b = v.beams(t);
        // Charge counts at 60% of beam strength, e.g. full charge with no beams gives k = 0.6;
        // nearly zero skips the glow.
        final float k = Math.max(0.6F * c, b);
        if (k <= 0.01F) return;
        // Palm point at the gauntlet mouth, mirrored in x per side.
        final float mx = side == 0 ? 1f : -1f;
        // The palm is taken through the current pose matrix, so the quads below are written in
        // already-transformed coordinates.
        final Vector3f palm = ps.m_85850_().m_252922_().transformPosition(
            new Vector3f(-1f * mx / 16.0F, 0.67499995F, 0.0F));
        final VertexConsumer vc = buffers.m_6299_(WeaponsFx43.Types.of(WeaponsFx43.T_GLOW));
        // Time scaled by 4.1 plus the side index feeds the pulse, so the two palms get different
        // arguments.
        final float pulse = 0.85F + 0.15F * Mth.m_14031_((float) t * 4.1F + side);
        // The inner core scales with k and pulse; at k = 0.6 and pulse 1 its half-size is 0.102.
        // The outer halo is 0.232 at half alpha.
        quad(vc, palm, (0.06F + 0.07F * k) * pulse, WeaponsFx43.GOLD_CORE, k);
        quad(vc, palm, 0.16F + 0.12F * k, WeaponsFx43.GOLD, 0.5F * k);
    }

    /**
     * Emits one square of half-size r in x and y at p.z, with colour premultiplied by the alpha
     * clamped to 0..1; vertex positions get no further matrix.
     */
    static void quad(VertexConsumer vc, Vector3f p, float r, float[] rgb, float a) {
        final float k = Mth.m_14036_(a, 0.0F, 1.0F);
        final float cr = rgb[0] * k, cg = rgb[1] * k, cb = rgb[2] * k;
        vc.m_5483_(p.x - r, p.y - r, p.z).m_85950_(cr, cg, cb, k).m_7421_(0.0F, 1.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(0.0F, 0.0F, 1.0F).m_5752_();
        vc.m_5483_(p.x + r, p.y - r, p.z).m_85950_(cr, cg, cb, k).m_7421_(1.0F, 1.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(0.0F, 0.0F, 1.0F).m_5752_();
        vc.m_5483_(p.x + r, p.y + r, p.z).m_85950_(cr, cg, cb, k).m_7421_(1.0F, 0.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(0.0F, 0.0F, 1.0F).m_5752_();
        vc.m_5483_(p.x - r, p.y + r, p.z).m_85950_(cr, cg, cb, k).m_7421_(0.0F, 0.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(0.0F, 0.0F, 1.0F).m_5752_();
    }
}
