package dev.brivilia.ironman43.skill.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.brivilia.ironman43.client.Mk85Hands43;
import dev.brivilia.ironman43.client.Mk85Mesh43;
import dev.brivilia.ironman43.client.Mk85Render43;
import dev.brivilia.ironman43.flight.client.IronThrustLayer43;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The repulsor hands: palm points and normals in the world, hand poses through
 * {@link Mk85Hands43}, the playerAnimator forearm bend, and {@link PalmLayer}, which observes
 * both palms and the hand ring through the rendered arm each frame and draws the ring.
 */
public final class RepulsorHand43 {
    /** The palm of the posed Mk85 hand (open, flexed forward) in arm pixels: x, y, z, then normal. */
    public static final float[] PALM_POSED = {-1.0F, 11.2F, -1.4F, 0.0F, 0.15F, -0.99F};
    /** Fallback palm of the plain arm: the hand's bottom face, pointing down the arm. */
    private static final float[] PALM_FALLBACK = {-1.0F, 10.55F, 0.0F, 0.0F, 1.0F, 0.0F};
    private static float[] palmLocal;

    /** Anchors captured by PalmLayer, per player id; stale after one frame. */
    private static final Map<Integer, Anchor> ANCHORS = new HashMap<>();
    private static final double[] REP = new double[6];
    public static long layerFrames, ringFrames, capturedPalms;

    private RepulsorHand43() {}

    static final class Anchor {
        final Vec3[] palm = new Vec3[2];
        final Vec3[] normal = new Vec3[2];
        final Vec3[] ring = new Vec3[2];
        final Vec3[] ringAxis = new Vec3[2];
        long frame;
    }

    /** True only for the local player, in first person, as the camera entity. */
    public static boolean firstPersonSelf(Player p) {
        Minecraft mc = Minecraft.m_91087_();
        return p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_() && mc.m_91288_() == p;
    }

    /** Whether the Mk85 hand rig is loaded, so the hands can take real poses. */
    public static boolean realHands() {
        return Mk85Hands43.rigLoads > 0 && Mk85Hands43.rigPieces > 0;
    }

    /** Closes the hand (0 right, 1 left). */
    public static void fist(AbstractClientPlayer p, int hand) {
        Mk85Hands43.want(p, hand == 0, 0F);
    }

    /** Opens the hand with the palm turned forward. */
    public static void palmForward(AbstractClientPlayer p, int hand) {
        Mk85Hands43.want(p, hand == 0, 1F, -90F, -85F);
    }

    /**
     * The palm nozzle of the plain arm in arm pixels (x, y, z, normal): the Mk85 arm light
     * farthest down the arm when the mesh lights exist, otherwise the hand's bottom face.
     */
    public static float[] palmLocal() {
        if (palmLocal != null) return palmLocal;
        float[] d = PALM_FALLBACK;
        try {
            Mk85Mesh43.Light[] lit = Mk85Mesh43.lights();
            if (lit == null) return d;
            Mk85Mesh43.Light best = null;
            for (Mk85Mesh43.Light l : lit)
                if (l.part == 2 && l.y > 5.0F && (best == null || l.y > best.y)) best = l;
            if (best != null) {
                float n = (float) Math.sqrt(best.nx * best.nx + best.ny * best.ny + best.nz * best.nz);
                d = n > 1.0e-4F ? new float[]{best.x, best.y, best.z, best.nx / n, best.ny / n, best.nz / n}
                        : new float[]{best.x, best.y, best.z, 0.0F, 1.0F, 0.0F};
            }
        } catch (Throwable ignored) {
        }
        palmLocal = d;
        return d;
    }

    private static Anchor fresh(Player p) {
        Anchor a = ANCHORS.get(p.m_19879_());
        // A capture from the previous frame still serves, as the layer runs before the effects.
        return a != null && a.frame >= RepulsorFx43.frame - 1 ? a : null;
    }

    /**
     * World palm point of the hand (0 right, 1 left): the real hand's recorded palm when there
     * is one, else the point PalmLayer observed through the arm; null when neither is fresh.
     */
    public static Vec3 palm(Player p, int hand, float partial) {
        if (realHands() && Mk85Hands43.repulsor(p, hand == 0, REP)) {
            return new Vec3(REP[0], REP[1], REP[2]);
        }
        Anchor a = fresh(p);
        return a == null ? null : a.palm[hand & 1];
    }

    /** World direction the palm faces, or null as for {@link #palm}. */
    public static Vec3 palmNormal(Player p, int hand, float partial) {
        if (realHands() && Mk85Hands43.repulsor(p, hand == 0, REP)) {
            return new Vec3(REP[3], REP[4], REP[5]);
        }
        Anchor a = fresh(p);
        return a == null ? null : a.normal[hand & 1];
    }

    /** The hand ring: [0] its centre in the world, [1] its axis; null until the layer saw it. */
    public static Vec3[] ringAnchor(Player p, int hand) {
        Anchor a = fresh(p);
        if (a == null || a.ring[hand & 1] == null) return null;
        return new Vec3[]{a.ring[hand & 1], a.ringAxis[hand & 1]};
    }

    /** A point past the bend pivot, rotated by the bend (IronThrustLayer43's rotation). */
    public static Vector3f bent(float[] bend, float px, float py, float pz, float pbx, float pby) {
        return IronThrustLayer43.bent(bend, px, py, pz, pbx, pby);
    }

    /** The same rotation for a direction: no pivot, no threshold. */
    public static Vector3f bentDir(float[] bend, Vector3f d) {
        return IronThrustLayer43.bentDir(bend, d);
    }

    /**
     * Player layer that observes both palms and the hand rings through the rendered arms and
     * stores them as world points, then draws the shield's hand ring on the guarding arm.
     */
    public static final class PalmLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        public PalmLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p,
                float limbSwing, float limbSwingAmount, float partial, float age, float yaw, float pitch) {
            Minecraft mc = Minecraft.m_91087_();
            if (p.m_20145_() || mc.f_91073_ == null) return;
            RepulsorVis43 vis = RepulsorVis43.get(p.m_19879_());
            if (vis == null) return;
            PlayerModel<AbstractClientPlayer> m = m_117386_();
            AnimationApplier anim = Mk85Render43.animation(p);
            Matrix4f inv = RepulsorFx43.entityViewInverse();
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            double t = RepulsorVis43.time(partial);
            int off = ShieldFx43.offHand(p);
            float[] pl = palmLocal();
            Anchor a = ANCHORS.computeIfAbsent(p.m_19879_(), k -> new Anchor());
            for (int h = 0; h < 2; h++) {
                boolean right = h == 0;
                ModelPart arm = right ? m.f_102811_ : m.f_102812_;
                float[] ab = IronThrustLayer43.bend(anim, right ? "rightArm" : "leftArm");
                // The left arm mirrors x; the bend pivot sits at (-mx/16, 0.25).
                float mx = right ? 1.0F : -1.0F;
                pose.m_85836_();
                arm.m_104299_(pose);
                Matrix4f pm = pose.m_85850_().m_252922_();
                Vector3f e = bent(ab, pl[0] * mx / 16.0F, pl[1] / 16.0F, pl[2] / 16.0F, -mx / 16.0F, 0.25F);
                a.palm[h] = world(inv, pm.transformPosition(e), cam);
                Vector3f d = pose.m_85850_().m_252943_().transform(bentDir(ab, new Vector3f(pl[3] * mx, pl[4], pl[5])));
                a.normal[h] = dir(inv, d);
                a.ring[h] = world(inv, pm.transformPosition(ShieldRing43.centre(mx, ab)), cam);
                a.ringAxis[h] = dir(inv, pose.m_85850_().m_252943_().transform(ShieldRing43.axis(ab)));
                capturedPalms++;
                if (h == off) {
                    float build = vis.ringBuild(t);
                    if (build > 0.002F) {
                        // World up seen in the view, for the ring's sky shading.
                        Vector3f up = new Matrix4f(inv).invert().transformDirection(new Vector3f(0F, 1F, 0F));
                        ShieldRing43.draw(pose, buffers, light, mx, ab, up, build, vis.ringLight(t), t, false);
                        ringFrames++;
                    }
                }
                pose.m_85849_();
            }
            a.frame = RepulsorFx43.frame;
            layerFrames++;
        }

        private static Vec3 world(Matrix4f inv, Vector3f view, Vec3 cam) {
            // inv maps the view back to a camera-relative offset; the camera adds back the world.
            Vector3f w = inv.transformPosition(new Vector3f(view));
            return new Vec3(w.x + cam.f_82479_, w.y + cam.f_82480_, w.z + cam.f_82481_);
        }

        private static Vec3 dir(Matrix4f inv, Vector3f view) {
            Vector3f w = inv.transformDirection(new Vector3f(view));
            return new Vec3(w.x, w.y, w.z).m_82541_();
        }
    }
}
