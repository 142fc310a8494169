package dev.brivilia.ironman43.unibeam.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.brivilia.ironman43.unibeam.Unibeam43;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * First-person Unibeam: cancel {@link RenderHandEvent} and draw the arm
 * ourselves through {@code drawFirstPersonArm}, looked up by reflection.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class UniFirst43 {

    private static final ModelPart EMPTY = new ModelPart(List.of(), Map.of());

    private static Method drawArm;
    private static boolean drawLooked;

    private UniFirst43() {}

    static Method drawArm() {
        // The flag is set before the attempt, so a failed lookup stays null and is never retried
        // each frame.
        if (!drawLooked) {
            drawLooked = true;
            try {
                drawArm = Class.forName("dev.brivilia.ironman43.client.Mk85Render43")
                        .getMethod("drawFirstPersonArm", PoseStack.class, MultiBufferSource.class,
                                ModelPart.class, boolean.class, boolean.class, int.class, float.class);
            } catch (Throwable t) {
                drawArm = null;
            }
        }
        return drawArm;
    }

    private static final UniMoves43.Frame MOVES = new UniMoves43.Frame();

    public static long fpArms, fpCancels, fpGlows, fpFailures;
    public static long shakes;
    public static String lastFp = "";
    public static float lastShake, lastKick;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ironmanUnibeamHands(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || p.m_5833_()) return;
        UniVis43 v = UniVis43.get(p.m_19879_());
        if (v == null) return;
        float partial = e.getPartialTick();
        double t = UniVis43.time(partial);
        float w = v.pose(t);
        if (w <= 0.02f) return;
        Method draw = drawArm();
        if (draw == null) return; // vanilla arms show if not taken over

        boolean mainRight = p.m_5737_() == HumanoidArm.RIGHT;
        // The off hand maps to the arm opposite the main arm.
        boolean right = e.getHand() == InteractionHand.MAIN_HAND ? mainRight : !mainRight;
        // Repulsor owns the arm for its hand; if both fire, repulsor wins.
        if (repulsorOwns(p.m_19879_(), right, partial)) return;

        // Take over the hand and pose the arm from the current move frame.
        e.setCanceled(true);
        fpCancels++;
        // One shared frame that movesAt overwrites on every call, so its values do not outlive
        // this handler.
        UniMoves43.Frame f = MOVES;
        // Converts degrees to radians and clamps to ±1.5 rad, so the pose never reaches straight
        // up or down.
        float pitch = net.minecraft.util.Mth.m_14036_(p.m_5686_(partial) * 0.017453292f, -1.5f, 1.5f);
        UniPose43.movesAt(v, t, pitch, 1f, f);
        if (UniMoves43.arms == 1 && f.thrown > 0.98f && w >= 0.999f) {
            // In this mode the fully thrown arm is not drawn at all.
            lastFp = "out";
            return;
        }
        float[] piv = new float[3], dir = new float[3];
        UniMoves43.fpArm(right, f.thrown, piv, dir);
        org.joml.Vector3f nd = new org.joml.Vector3f(dir[0], dir[1], dir[2]);
        if (f.tremble > 0f) {
            float a = 0.02f * f.tremble;
            // The left arm is phase-shifted by 1.9 so the two arms do not shake in step.
            // Renormalizing keeps nd a unit axis for level().
            nd.add(a * (float) Math.sin(t * 6.3 + (right ? 0 : 1.9)),
                    a * (float) Math.sin(t * 5.1 + 0.7), 0).normalize();
        }
        org.joml.Vector3f pos = new org.joml.Vector3f(piv[0], piv[1], piv[2]);
        org.joml.Quaternionf rot = level(nd);

        // Blend in from the vanilla arm pose while the pose weight ramps up.
        boolean vanillaShown = e.getHand() == InteractionHand.MAIN_HAND && e.getItemStack().m_41619_();
        if (w < 0.999f) {
            org.joml.Vector3f pv = new org.joml.Vector3f();
            org.joml.Quaternionf qv = new org.joml.Quaternionf();
            vanilla(right ? 1f : -1f, vanillaShown, pv, qv);
            // At w = 0.5 the arm sits halfway between the vanilla pose and the Unibeam pose; at w
            // ≥ 0.999 the blend is skipped.
            float k = Unibeam43.smooth(w);
            pos.set(pv).lerp(new org.joml.Vector3f(piv[0], piv[1], piv[2]), k);
            rot = new org.joml.Quaternionf(qv).slerp(rot, k);
        }

        PoseStack ps = e.getPoseStack();
        ps.m_85836_();
        try {
            ps.m_252880_(pos.x, pos.y, pos.z);
            ps.m_252781_(rot);
            UniClient43.fist(p, right);
            boolean slim = "slim".equals(p.m_108564_());
            // The static method takes a null receiver. EMPTY is passed as the ModelPart argument.
            draw.invoke(null, ps, e.getMultiBufferSource(), EMPTY, right, slim, e.getPackedLight(), partial);
            fpArms++;
            lastFp = (right ? "right " : "left ")
                    + String.format("thrown %.2f w %.2f", f.thrown, w);
        } catch (Throwable ex) {
            // The pose is still popped in finally, and the glow below still draws.
            fpFailures++; // count and carry on
        } finally {
            ps.m_85849_();
        }
        // Uses pos and rot directly with an identity matrix, after the pose stack has been
        // restored.
        glow(e.getMultiBufferSource(), v, t, f, pos, rot, right, w);
    }

    // Repulsor ownership without importing repulsor client types into the
    // render-critical method: reflection once, cached.
    private static java.lang.reflect.Method repGet, repWeight, repShield, repTime;
    private static boolean repLooked;

    static boolean repulsorOwns(int id, boolean right, float partial) {
        if (!repLooked) {
            repLooked = true;
            try {
                Class<?> c = Class.forName("dev.brivilia.ironman43.skill.client.RepulsorVis43");
                repGet = c.getMethod("get", int.class);
                repWeight = c.getMethod("weight", int.class, double.class);
                repShield = c.getMethod("shieldArm", double.class);
                repTime = c.getMethod("time", float.class);
            } catch (Throwable t) {
                // Only repGet is reset, and it alone is the sentinel checked below, so partly
                // found methods are never called.
                repGet = null;
            }
        }
        if (repGet == null) return false;
        try {
            Object v = repGet.invoke(null, id);
            if (v == null) return false;
            double t = (double) repTime.invoke(null, partial);
            // Hand index 0 is right and 1 is left. A weight or shield above 0.001 hands the arm to
            // the repulsor; any reflective failure returns false, so the Unibeam draws instead.
            float w = (float) repWeight.invoke(v, right ? 0 : 1, t);
            float s = (float) repShield.invoke(v, t);
            return w > 0.001f || s > 0.001f;
        } catch (Throwable t) {
            return false;
        }
    }

    static org.joml.Quaternionf level(org.joml.Vector3f nd) {
        // Rotation with nd as the arm axis and up kept as close to world-up as possible.
        org.joml.Vector3f u = new org.joml.Vector3f(0, 1, 0).sub(new org.joml.Vector3f(nd).mul(nd.y));
        if (u.lengthSquared() < 1e-6f) u.set(0, 0, 1); // nd is vertical
        u.normalize();
        org.joml.Vector3f x = new org.joml.Vector3f(u).cross(nd);
        org.joml.Vector3f z = new org.joml.Vector3f(u).negate();
        // The columns are the arm's X, Y and Z axes, so local +Y points along nd. For nd =
        // (0,0,-1), up stays (0,1,0).
        return new org.joml.Matrix3f(x, nd, z).getNormalizedRotation(new org.joml.Quaternionf());
    }

    /**
     * The vanilla first-person arm transform for side {@code f} (1 right, -1 left),
     * split into translation and rotation; lowered when no vanilla hand is shown.
     */
    static void vanilla(float f, boolean shown, org.joml.Vector3f pv, org.joml.Quaternionf qv) {
        // Multiplying by f mirrors the pose for the left arm; the 200° rotation is the same on
        // both sides.
        org.joml.Matrix4f van = new org.joml.Matrix4f();
        van.translate(0.64000005f * f, -0.6f, -0.71999997f);
        van.rotate(Axis.f_252436_.m_252977_(45f * f));
        van.translate(-1f * f, 3.6f, 3.5f);
        van.rotate(Axis.f_252403_.m_252977_(120f * f));
        van.rotate(Axis.f_252529_.m_252977_(200f));
        van.rotate(Axis.f_252436_.m_252977_(-135f * f));
        van.translate(5.6f * f, 0f, 0f);
        van.translate(-5f * f / 16f, 0.125f, 0f);
        van.rotate(new org.joml.Quaternionf().rotationZYX(0.1f * f, 0f, 0f));
        van.getTranslation(pv);
        van.getNormalizedRotation(qv);
        // With no vanilla hand on screen, the start pose sits 0.55 lower and 0.1 further back.
        if (!shown) pv.add(0f, -0.55f, 0.1f);
    }

    /**
     * Reactor glow at the wrist and fist, plus the aperture glow in front of the
     * right hand while the arms are still crossed. Scaled by the pose weight.
     */
    static void glow(MultiBufferSource buffers, UniVis43 v, double t, UniMoves43.Frame f,
                     org.joml.Vector3f pos, org.joml.Quaternionf rot, boolean right, float w) {
        float lv = v.reactor(t) * w;
        if (lv <= 0.01f) return;
        org.joml.Matrix4f id = new org.joml.Matrix4f();
        UniFx43.View view = new UniFx43.View();
        // Identity camera basis: right is +X, up is +Y, and the view looks toward −Z.
        view.rx = 1;
        view.uy = 1;
        view.lz = -1;
        org.joml.Vector3f wrist = rot.transform(new org.joml.Vector3f(0, 0.5375f, 0)).add(pos);
        // The wrist and fist points sit 0.1 apart along the arm's local Y.
        org.joml.Vector3f fist = rot.transform(new org.joml.Vector3f(0, 0.6375f, 0)).add(pos);
        // Pull both points slightly toward the camera so they are not buried in the arm.
        net.minecraft.world.phys.Vec3 a = toward(wrist, 0.06f), b = toward(fist, 0.06f);
        float crossed = 1f - Unibeam43.smooth(f.thrown);
        com.mojang.blaze3d.vertex.VertexConsumer vc = buffers.m_6299_(UniFx43.Types.add(UniFx43.T_GLOW));
        // The wrist glow keeps 40% of its strength once the arm is fully thrown.
        UniFx43.sprite(vc, id, view, a, 0.1f, UniFx43.CYAN, 0.3f * lv * (0.4f + 0.6f * crossed), 0);
        UniFx43.sprite(vc, id, view, b, 0.06f, UniFx43.ICE, 0.22f * lv, 0);
        if (right && crossed > 0.05f) {
            // A cyan aperture with a white core.
            net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(0.0, -0.4f, -0.8f);
            UniFx43.sprite(vc, id, view, c, 0.16f, UniFx43.CYAN, 0.28f * lv * crossed, 0);
            UniFx43.sprite(vc, id, view, c, 0.06f, UniFx43.WHITE, 0.3f * lv * crossed, 0);
        }
        fpGlows++;
    }

    /** Pull a camera-space point toward the origin by {@code by}, never past it. */
    static net.minecraft.world.phys.Vec3 toward(org.joml.Vector3f p, float by) {
        float l = p.length();
        // For example, l = 0.5 and by = 0.06 give k = 0.88. A point closer than by lands on the
        // origin, and a near-zero length is left unchanged.
        float k = l < 1e-4f ? 1f : Math.max(0f, l - by) / l;
        return new net.minecraft.world.phys.Vec3(p.x * k, p.y * k, p.z * k);
    }

    /**
     * The charge shake, additive on the view rotation, plus a one-shot kick
     * when the beam is thrown. Skipped while {@code UniVis43.qaClock} is set.
     */
    @SubscribeEvent
    public static void ironmanUnibeamShake(net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null) return;
        // NaN means qaClock is unset; any set value turns the shake off.
        if (!Double.isNaN(UniVis43.qaClock)) return;
        UniVis43 v = UniVis43.get(p.m_19879_());
        if (v == null || v.chargeAt == -1e9) return;
        double t = UniVis43.time((float) e.getPartialTick());
        float a = 0f;
        float age = v.chargeAge(t);
        if (age >= 0f) {
            float fade = 1f;
            // The fade applies only to a cancel belonging to this charge (cancelAt not older than
            // chargeAt), and it reaches zero 6 time units after the cancel.
            if (v.cancelAt != -1e9 && v.cancelAt >= v.chargeAt && t >= v.cancelAt)
                fade = 1f - Unibeam43.smooth((float) ((t - v.cancelAt) / 6.0));
            // The amplitude grows from 0.05 at age 4 to 0.35 at age 26.
            a = (0.05f + 0.3f * Unibeam43.smooth((age - 4f) / 22f)) * fade;
        }
        // The beam keeps a floor under the shake while it is out.
        float beam = v.beam(t);
        a = Math.max(a, 0.26f * beam);
        float kick = 0f;
        double since = t - (v.chargeAt + 30.0);
        // Parsed as (beamAt set and not older than chargeAt) or charging; either one counts as
        // thrown for the kick.
        boolean thrown = v.beamAt != -1e9 && v.beamAt >= v.chargeAt || v.charging;
        if (thrown && since >= 0 && since < 14.0 && (v.cancelAt == -1e9 || v.cancelAt < v.chargeAt)) {
            float s = (float) since / 3f;
            // s·e^(1−s) peaks at 1 when s = 1, three time units after chargeAt + 30; at since =
            // 14, where the window ends, it has fallen to about 0.12.
            kick = s * (float) Math.exp(1f - s);
        }
        // Returns without updating the counters or the last values.
        if (a <= 0f && kick <= 0.001f) return;
        // Two unrelated sine beats per axis; half strength outside first person.
        float k = mc.f_91066_.m_92176_().m_90612_() ? 1f : 0.5f;
        float tt = (float) t;
        e.setPitch(e.getPitch() + k * (a * Mth.m_14031_(tt * 2.9f) * Mth.m_14031_(tt * 1.7f + 0.4f) - 1.3f * kick));
        e.setYaw(e.getYaw() + k * a * 0.8f * Mth.m_14031_(tt * 2.3f + 1.0f));
        e.setRoll(e.getRoll() + k * (a * 0.9f * Mth.m_14031_(tt * 3.7f + 2.0f) + 0.7f * kick * Mth.m_14031_(tt * 1.9f)));
        lastShake = a;
        lastKick = kick;
        shakes++;
    }
}
