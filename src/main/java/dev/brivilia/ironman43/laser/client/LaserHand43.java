package dev.brivilia.ironman43.laser.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.brivilia.ironman43.client.Mk85Render43;
import dev.brivilia.ironman43.laser.IronManLaser43;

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

/**
 * First-person laser arms. While the local player's laser pose is showing for a hand, the
 * vanilla hand render is cancelled and the suit arm is drawn blended from the vanilla arm
 * position toward an aim from the shoulder to the reach point, followed by the emitter.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class LaserHand43 {
    private LaserHand43() {}

    private static final ModelPart EMPTY = new ModelPart(Collections.emptyList(), Collections.emptyMap());

    /** Shoulder anchor of the right arm; x is mirrored for the left. */
    static final float[] FP_SHOULDER = {0.34f, -0.5f, -0.42f};
    /** Point the arm aims at while beaming. */
    static final float[] FP_REACH = {0.26f, -0.24f, -1.25f};
    /** Point the arm aims at during the charge part of the form. */
    static final float[] FP_CHARGE = {-0.03f, -0.3f, -0.62f};

    /** Extra downward offset of the left arm's charge point. */
    static final float FP_CHARGE_LEFT_DROP = 0.07f;

    public static long firstPersonArms, firstPersonEmitters, failures;

    /**
     * f is the side sign: 1 for right, -1 for left, and it mirrors every x. w blends from the
     * vanilla pose at 0 to the shoulder and aim at 1.
     */
    static void fpArm(float f, float w, boolean vanillaShown, float tremble, float cross,
                      Vector3f pos, Quaternionf rot) {
        // Vanilla first-person arm transform.
        Matrix4f van = new Matrix4f();
        van.translate(f * 0.64000005f, -0.6f, -0.71999997f);
        van.rotate(Axis.f_252436_.m_252977_(f * 45));
        van.translate(f * -1f, 3.6f, 3.5f);
        van.rotate(Axis.f_252403_.m_252977_(f * 120));
        van.rotate(Axis.f_252529_.m_252977_(200));
        van.rotate(Axis.f_252436_.m_252977_(f * -135));
        van.translate(f * 5.6f, 0, 0);
        van.translate(-f * 5 / 16f, 0.125f, 0);
        van.rotate(new Quaternionf().rotationZYX(f * 0.1f, 0, 0));
        Vector3f pv = van.getTranslation(new Vector3f());
        Quaternionf qv = van.getNormalizedRotation(new Quaternionf());
        // Without a vanilla arm to start from, the blend starts 0.55 lower and 0.10 further back
        // in z.
        if (!vanillaShown) pv.add(0, -0.55f, 0.10f);

        Vector3f s = new Vector3f(f * FP_SHOULDER[0], FP_SHOULDER[1], FP_SHOULDER[2]);
        Vector3f reach = new Vector3f(f * FP_REACH[0],
            FP_REACH[1] + tremble, FP_REACH[2]);
        if (cross > 0)
            reach.lerp(new Vector3f(f * FP_CHARGE[0],
                FP_CHARGE[1] - (f < 0 ? FP_CHARGE_LEFT_DROP : 0),
                FP_CHARGE[2]), cross);
        // Arm axis points from the shoulder to the reach; roll keeps the arm's z toward world down.
        Vector3f y = reach.sub(s).normalize();
        Vector3f down = new Vector3f(0, -1, 0);
        // This removes down's component along y, so z is perpendicular to the arm axis.
        Vector3f z = new Vector3f(down).sub(new Vector3f(y).mul(down.dot(y))).normalize();
        Vector3f x = new Vector3f(y).cross(z).normalize();
        // The matrix is built with x, y and z as its columns.
        Quaternionf qa = new Matrix3f(x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z)
            .getNormalizedRotation(new Quaternionf());

        pos.set(pv).lerp(s, w);
        rot.set(qv).slerp(qa, w);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ironmanLaserHand(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || p.m_5833_() || !(IronManLaser43.deployed(p) || IronManLaser43.armed(p))) return;
        LaserVis43 v = LaserVis43.get(p.m_19879_());
        if (v == null) return;
        float partial = e.getPartialTick();
        double t = LaserVis43.time(partial);
        float w = v.pose(t);
        if (w <= 0.001f) return;
        boolean mainRight = p.m_5737_() == HumanoidArm.RIGHT;
        // The main hand is on the right exactly when the main arm is right. For a left-handed
        // player, the off hand is the right one.
        boolean right = (e.getHand() == InteractionHand.MAIN_HAND) == mainRight;
        if (!v.hand(right ? 0 : 1)) return;
        // Only hands in the visual's mask replace the vanilla render.
        e.setCanceled(true);
        // Only an empty main hand starts from the vanilla arm position. The off hand, or a held
        // item, uses the shifted start.
        boolean vanillaShown = e.getHand() == InteractionHand.MAIN_HAND && e.getItemStack().m_41619_();
        LaserClient43.fist(p, right);
        PoseStack ps = e.getPoseStack();
        ps.m_85836_();
        try {
            Vector3f pos = new Vector3f();
            Quaternionf rot = new Quaternionf();
            // Shake of at most 0.004 times the beam factor, on y only.
            float tremble = 0.004f * v.beam(t) * LaserPose43.noise(t, right ? 0 : 1);
            float grown = v.grown(t);
            // Charge blend rises early in the form and falls off toward its end.
            float cross = IronManLaser43.smooth(grown / 0.22f)
                * (1f - IronManLaser43.smooth((grown - 0.74f) / 0.26f));
            fpArm(right ? 1f : -1f, w, vanillaShown, tremble, cross, pos, rot);
            ps.m_252880_(pos.x, pos.y, pos.z);
            ps.m_252781_(rot);
            boolean slim = "slim".equals(p.m_108564_());
            Mk85Render43.drawFirstPersonArm(ps, e.getMultiBufferSource(), EMPTY, right, slim, e.getPackedLight(),
                partial);
            firstPersonArms++;
            if (LaserRender43.drawFirstPerson(ps, e.getMultiBufferSource(), right, e.getPackedLight(), p, v, t,
                partial)) {
                firstPersonEmitters++;
            }
        } catch (Throwable ex) {
            failures++;
        } finally {
            // In finally, so the push stays balanced even when drawing throws.
            ps.m_85849_();
        }
    }
}
