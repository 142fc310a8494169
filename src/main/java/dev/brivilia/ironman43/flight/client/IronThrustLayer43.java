/*
 * Renders a player's jet effects and, each time the layer draws, records where every nozzle sits
 * in the world and which way it points. For each nozzle slot it applies the model part's
 * transform, adds the animation bend with bent or bentDir, maps the result back through
 * IronThrustFx43's inverse view matrix plus the camera position, and writes the point and unit
 * direction into the player's IronFlightVis43 arrays. Slots 0-1 are palms, 2-3 soles, 4 the
 * booster and 5-8 the fins. When the booster or fins are hidden, their slots are set to null, and
 * anchorFrame is then set to IronThrustFx43.frame. Sole glow, booster and fins are drawn in the
 * same pass, and static counters and strings hold the local player's latest values.
 */
package dev.brivilia.ironman43.flight.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.client.Mk85Mesh43;
import dev.brivilia.ironman43.client.Mk85Render43;
import dev.brivilia.ironman43.flight.IronFlight43;
import dev.brivilia.ironman43.flight.PartsFlight43;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/* The player's jet effects: palm and sole nozzles, the back booster and the fins. It anchors each
   nozzle through the bent rig (IBendHelper), stores the world nozzle points and directions for the
   flame effects, and draws the sole glow, fading it out edge-on. */
public final class IronThrustLayer43 extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public IronThrustLayer43(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        // Any failure in the cast or call below is swallowed, so the layer is still constructed.
        super(parent);
        // Mark this layer as not belonging to the animated upper body.
        try {
            ((IUpperPartHelper) (Object) this).setUpperPart(false);
        } catch (Throwable ignored) {
        }
    }

    // Debug counters and the local player's last formatted anchors.
    public static long captures;
    public static long boosterFrames;
    public static long palmGlowFrames;
    /**
     * Both strings stay empty until the local player is captured, and fmt also gives an empty
     * string when an anchor or direction is null.
     */
    public static String lastPalm = "";
    public static String lastSole = "";
    /* How many arm captures found the arm away from its recorded extended pose. */
    public static int armsTaken;
    public static long finFrames;
    public static String lastFin = "";

    // Cached render types per texture: an additive glow type and a translucent, sorted chrome type.
    static final class Types extends RenderType {
        /**
         * Subclassing RenderType lets the lambdas below reach RenderType's protected static state
         * shards by their bare names.
         */
        private Types(String name, VertexFormat fmt, VertexFormat.Mode mode, int buf, boolean crumble,
                boolean sort, Runnable setup, Runnable clear) {
            super(name, fmt, mode, buf, crumble, sort, setup, clear);
        }

        /**
         * One glow type per texture, built on first request and reused afterwards.
         */
        private static final Map<ResourceLocation, RenderType> GLOW = new HashMap<>();

        static RenderType glow(ResourceLocation tex) {
            // The type name is built from the texture path with slashes turned into underscores.
            // The glow type uses a 4096-byte buffer with no sorting, while the chrome type below
            // uses 16384 bytes and sorting.
            return GLOW.computeIfAbsent(tex, t -> RenderType.m_173215_(
                    "brivilia_ironman43_flight_glow_" + t.m_135815_().replace('/', '_'),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 4096, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173073_)
                            .m_173290_(new RenderStateShard.TextureStateShard(t, true, false))
                            .m_110685_(f_110135_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false)));
        }

        private static final Map<ResourceLocation, RenderType> CHROME = new HashMap<>();

        static RenderType chrome(ResourceLocation tex) {
            return CHROME.computeIfAbsent(tex, t -> RenderType.m_173215_(
                    "brivilia_ironman43_flight_chrome_" + t.m_135815_().replace('/', '_'),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 16384, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173073_)
                            .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                            .m_110685_(f_110139_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(false)));
        }
    }

    /* The palm nozzle in local arm coords: the arm light with the highest y above 5, with its
       normalized normal. Cached once the mesh lights are available. */
    private static float[] palmLocal;

    /**
     * Scans the mesh lights for part 2 entries with y above 5 and keeps the one with the largest
     * y. Its normal is divided by its length, or replaced by (0,1,0) if that length is at most
     * 1e-4. If lights() returns null, the fallback is returned but not cached, so the scan runs
     * again on the next call. An exception caches the fallback.
     */
    static float[] palmLocal() {
        if (palmLocal == null) {
            float[] d = {-1.0F, 10.55F, 0.0F, 0.0F, 1.0F, 0.0F}; // fallback
            try {
                Mk85Mesh43.Light[] lit = Mk85Mesh43.lights();
                if (lit != null) {
                    Mk85Mesh43.Light best = null;
                    for (Mk85Mesh43.Light l : lit)
                        if (l.part == 2 && l.y > 5.0F && (best == null || l.y > best.y))
                            best = l;
                    if (best != null) {
                        float n = (float) Math.sqrt(best.nx * best.nx + best.ny * best.ny + best.nz * best.nz);
                        d = n > 1.0e-4F
                                ? new float[]{best.x, best.y, best.z, best.nx / n, best.ny / n, best.nz / n}
                                : new float[]{best.x, best.y, best.z, 0.0F, 1.0F, 0.0F};
                    }
                    palmLocal = d;
                }
            } catch (Throwable ignored) {
                palmLocal = d;
            }
            return d;
        }
        return palmLocal;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p,
            float limbSwing, float limbSwingAmount, float ticks, float age, float yaw, float pitch) {
        // Because && binds tighter than ||, this returns when either of the first two player
        // checks holds, or when the player is neither deployed, parts-eligible nor wearing piece
        // wings.
        if (p.m_20145_() || p.m_5833_() || !IronMan43.deployed(p)
                && !PartsFlight43.eligible(p)
                && !IronFlight43.piecesWings(p)) return;
        IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
        Minecraft mc = Minecraft.m_91087_();
        if (v == null || mc.f_91073_ == null) return;
        // Nothing is drawn or anchored for the local player while the inventory paperdoll is rendering.
        if (p == mc.f_91074_ && mc.f_91080_ instanceof EffectRenderingInventoryScreen) return;
        boolean boosterShown = v.boosterShown();
        boolean finShown = v.finShown();
        // Palm and sole anchors are still refreshed while any of thrust, booster or fins is
        // active, even if the limb itself has no thrust.
        if (!v.anyThrust() && !boosterShown && !finShown) return;
        PlayerModel<AbstractClientPlayer> m = m_117386_();
        AnimationApplier anim = Mk85Render43.animation(p);
        float[] body = bend(anim, "body");
        Matrix4f inv = IronThrustFx43.entityViewInverse();
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        // The palm point is in mesh units: x is mirrored by mx for the left arm, and everything is
        // divided by 16 before bending about the arm pivot (-mx/16, 0.25).
        float[] pl = palmLocal();

        for (int h = 0; h < 2; h++) {
            boolean right = h == 0;
            ModelPart arm = right ? m.f_102811_ : m.f_102812_;
            float[] ab = bend(anim, right ? "rightArm" : "leftArm");
            // Palm anchor + emission direction, observed through the bent arm chain and stored as
            // world points.
            float mx = right ? 1.0F : -1.0F;
            pose.m_85836_();
            // The body bend is applied only when its angle exceeds 1e-4, and a failure just leaves
            // the arm unbent by the torso.
            if (Math.abs(body[1]) > 1.0e-4F)
                try { IBendHelper.rotateMatrixStack(pose, new Pair<>(body[0], body[1])); } catch (Throwable ignored) {}
            arm.m_104299_(pose);
            Vector3f a = bent(ab, pl[0] * mx / 16.0F, pl[1] / 16.0F, pl[2] / 16.0F, -mx / 16.0F, 0.25F);
            Vector3f e = pose.m_85850_().m_252922_().transformPosition(new Vector3f(a));
            // The pose result is camera-relative view space. The inverse view matrix turns it into
            // a world offset, and adding the camera position gives the absolute point.
            Vector3f w = inv.transformPosition(new Vector3f(e));
            v.anchor[h] = new Vec3(w.x + camPos.f_82479_, w.y + camPos.f_82480_, w.z + camPos.f_82481_);
            Vector3f d = pose.m_85850_().m_252943_().transform(bentDir(ab, new Vector3f(pl[3] * mx, pl[4], pl[5])));
            Vector3f wd = inv.transformDirection(d);
            // Directions are transformed without translation and then normalised, so the flame
            // code gets a unit vector.
            v.dir[h] = new Vec3(wd.x, wd.y, wd.z).m_82541_();
            // An arm rotated far from its recorded extended pose counts as taken by something else.
            float[] rest = v.armOut[h];
            // This applies only while weight is above 0.5. For example, with rest[0] = 0 and the
            // arm's first rotation at 0.4, the 0.3 limit is exceeded and the arm counts as taken.
            // The second rest value is allowed 0.45.
            boolean taken = v.weight > 0.5F && (Math.abs(arm.f_104203_ - rest[0]) > 0.3F
                    || Math.abs(arm.f_104205_ - rest[2]) > 0.3F || Math.abs(arm.f_104204_ - rest[1]) > 0.45F);
            v.armTaken[h] = taken;
            if (taken) armsTaken++;
            pose.m_85849_();
        }
        for (int h = 0; h < 2; h++) {
            // Sole nozzle at the bottom of the leg box.
            boolean right = h == 0;
            ModelPart leg = right ? m.f_102813_ : m.f_102814_;
            float[] lb = bend(anim, right ? "rightLeg" : "leftLeg");
            pose.m_85836_();
            leg.m_104299_(pose);
            // The sole point is 0.75 below the leg origin, bent about the leg pivot at y 0.375.
            // For a bend of {0, pi/2}, bent turns (0, 0.75, 0) into (0, 0.375, 0.375).
            Vector3f e = bent(lb, 0.0F, 0.75F, 0.0F, 0.0F, 0.375F);
            Vector3f w = pose.m_85850_().m_252922_().transformPosition(new Vector3f(e));
            Vector3f wv = inv.transformPosition(new Vector3f(w));
            v.anchor[2 + h] = new Vec3(wv.x + camPos.f_82479_, wv.y + camPos.f_82480_, wv.z + camPos.f_82481_);
            Vector3f d = pose.m_85850_().m_252943_().transform(bentDir(lb, new Vector3f(0.0F, 1.0F, 0.0F)));
            Vector3f wd = inv.transformDirection(d);
            v.dir[2 + h] = new Vec3(wd.x, wd.y, wd.z).m_82541_();
            float k = v.thrust(2 + h, ticks);
            // The glow sits at 0.75625, just past the sole anchor, and is drawn only when thrust
            // exceeds 0.02, with the strength capped at 1.
            if (k > 0.02F) glowY(pose, buffers, 0.0F, 0.75625F, 0.0F, lb, 0.0F, Math.min(1.0F, k));
            pose.m_85849_();
        }

        if (boosterShown) {
            // Back booster, drawn in the right leg's frame shifted back to the body's x.
            pose.m_85836_();
            m.f_102813_.m_104299_(pose);
            // Translating by minus the leg's x offset (divided by 16) moves the booster onto the
            // body's centre line while keeping the leg's other transforms.
            pose.m_252880_(-m.f_102813_.f_104200_ / 16.0F, 0.0F, 0.0F);
            double t = IronFlightVis43.time(ticks);
            float k = v.boosterProgress(t);
            float heat = Mth.m_14036_(v.thrust(4, ticks), 0.0F, 1.0F);
            int overlay = LivingEntityRenderer.m_115338_(p, 0.0F);
            IronBooster43.draw(pose, buffers, light, overlay, v.booster, k, heat, t);
            // The booster nozzle is at the far end of the booster, LENGTH mesh units along y.
            Vector3f e = pose.m_85850_().m_252922_().transformPosition(new Vector3f(0.0F, IronBooster43.LENGTH / 16.0F, 0.0F));
            Vector3f wv = inv.transformPosition(new Vector3f(e));
            v.anchor[4] = new Vec3(wv.x + camPos.f_82479_, wv.y + camPos.f_82480_, wv.z + camPos.f_82481_);
            Vector3f d = inv.transformDirection(pose.m_85850_().m_252943_().transform(new Vector3f(0.0F, 1.0F, 0.0F)));
            v.dir[4] = new Vec3(d.x, d.y, d.z).m_82541_();
            pose.m_85849_();
            boosterFrames++;
        } else v.anchor[4] = v.dir[4] = null;

        if (finShown) {
            pose.m_85836_();
            // Fins ride the torso frame.
            m.f_102810_.m_104299_(pose);
            // Fin heat is the strongest thrust among the fin nozzles.
            float ig = 0.0F;
            // Slots 5 to 8 are the four fin nozzles, and this uses their highest thrust, clamped
            // to 0-1 below.
            for (int h = 5; h < 9; h++) ig = Math.max(ig, v.thrust(h, ticks));
            float fire = v.fire(ticks);
            float sweep = v.sweep(ticks);
            IronFins43.draw(pose, buffers, light, LivingEntityRenderer.m_115338_(p, 0.0F), v.fin(ticks),
                    fire, sweep, v.finGlow(ticks), Mth.m_14036_(ig, 0.0F, 1.0F), IronFlightVis43.time(ticks));
            for (int h = 5; h < 9; h++) {
                // Nozzle positions depend on the current fire and sweep values, so they are
                // fetched after those values are read and with the same values passed to draw.
                float[] nz = IronFins43.nozzleLocal(h, fire, sweep);
                Vector3f e = pose.m_85850_().m_252922_().transformPosition(
                        new Vector3f(nz[0] / 16.0F, nz[1] / 16.0F, nz[2] / 16.0F));
                Vector3f w = inv.transformPosition(new Vector3f(e));
                v.anchor[h] = new Vec3(w.x + camPos.f_82479_, w.y + camPos.f_82480_, w.z + camPos.f_82481_);
                Vector3f d = inv.transformDirection(pose.m_85850_().m_252943_()
                        .transform(new Vector3f(nz[3], nz[4], nz[5])));
                v.dir[h] = new Vec3(d.x, d.y, d.z).m_82541_();
            }
            pose.m_85849_();
            finFrames++;
            if (p == mc.f_91074_) lastFin = fmt(v.anchor[6], v.dir[6]);
        } else for (int h = 5; h < 9; h++) v.anchor[h] = v.dir[h] = null;
        v.anchorFrame = IronThrustFx43.frame;

        captures++;
        if (p == mc.f_91074_) {
            lastPalm = fmt(v.anchor[0], v.dir[0]);
            lastSole = fmt(v.anchor[2], v.dir[2]);
        }
    }

    static String fmt(Vec3 a, Vec3 d) {
        if (a == null || d == null) return "";
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale is.
        return String.format(Locale.ROOT, "%.3f %.3f %.3f / %.2f %.2f %.2f",
                a.f_82479_, a.f_82480_, a.f_82481_, d.f_82479_, d.f_82480_, d.f_82481_);
    }

    // The sole glow: two additive quads in the sole plane, faded out as the plane turns edge-on
    // to the camera.
    static void glowY(PoseStack pose, MultiBufferSource buffers,
            float cx, float y, float cz, float[] lb, float mx, float k) {
        Matrix4f m = pose.m_85850_().m_252922_();
        // Bend pivot: arm pivot when mirrored, leg pivot otherwise.
        float vx = mx == 0.0F ? 0.0F : -mx / 16.0F;
        // With mx = 0 (the sole case) the pivot is (0, 0.375). Otherwise it is (-mx/16, 0.25),
        // matching the arm pivot used for palms.
        float vy = mx == 0.0F ? 0.375F : 0.25F;
        float[] b = lb != null ? lb : NO_BEND;
        Vector3f w = m.transformPosition(bent(b, cx, y, cz, vx, vy));
        Vector3f d = pose.m_85850_().m_252943_().transform(bentDir(b, new Vector3f(0.0F, 1.0F, 0.0F)));
        float wl = w.length(), dl = d.length();
        // w is the glow centre relative to the camera, so cam is the absolute cosine between the
        // view ray and the sole normal. A zero-length vector counts as facing the camera.
        float cam = wl < 1.0e-4F || dl < 1.0e-4F ? 1.0F : Math.abs(w.dot(d)) / (wl * dl);
        float fade = Mth.m_14036_((cam - 0.12F) / 0.38F, 0.0F, 1.0F);
        // This is a smoothstep of fade. Facing values up to 0.12 give 0, and values from 0.5 give
        // 1. For example, cam = 0.31 gives fade = 0.5, and the smoothstep keeps it at 0.5, so k is
        // halved.
        k *= fade * fade * (3.0F - 2.0F * fade);
        if (k <= 0.01F) return;
        VertexConsumer vc = buffers.m_6299_(Types.glow(IronThrustFx43.T_GLOW));
        // The inner quad's half-size grows with k: at k = 1 it is 0.2 × 1.15 = 0.23, and the outer
        // one below is 0.34375 × 1.15 ≈ 0.395.
        quad(vc, m, b, cx, y, cz,
                0.2F * (0.85F + 0.3F * k), vx, vy, 1.0F * k, 0.85F * k, 0.60F * k);
        // The 0.004 offset keeps the outer quad off the inner quad's plane.
        quad(vc, m, b, cx, y + 0.004F, cz,
                0.34375F * (0.75F + 0.4F * k), vx, vy, 0.9F * k, 0.42F * k, 0.12F * k);
    }

    static void quad(VertexConsumer vc, Matrix4f m, float[] lb,
            float cx, float y, float cz, float r, float shx, float shy, float cr, float cg, float cbl) {
        // Every corner is bent separately, so the quad follows the leg's bend instead of staying
        // flat in the unbent frame.
        Vector3f a = bent(lb, cx - r, y, cz - r, shx, shy), bq = bent(lb, cx + r, y, cz - r, shx, shy);
        Vector3f c = bent(lb, cx + r, y, cz + r, shx, shy), d = bent(lb, cx - r, y, cz + r, shx, shy);
        v(vc, m, a, cr, cg, cbl, 0, 0);
        v(vc, m, bq, cr, cg, cbl, 1, 0);
        v(vc, m, c, cr, cg, cbl, 1, 1);
        v(vc, m, d, cr, cg, cbl, 0, 1);
    }

    // Every vertex is full-bright with the normal (0,1,0).
    static void v(VertexConsumer vc, Matrix4f m, Vector3f p, float r, float g, float b, float u, float vv) {
        // The shared scratch vector avoids an allocation for each vertex, so only one caller may
        // use it at a time.
        Vector4f w = m.transform(V4.set(p.x, p.y, p.z, 1.0F));
        vc.m_5954_(w.x, w.y, w.z, r, g, b, 1.0F, u, vv, OverlayTexture.f_118083_, 0xF000F0, 0.0F, 1.0F, 0.0F);
    }

    /**
     * This scratch vector is written and read within a single call to v.
     */
    private static final Vector4f V4 = new Vector4f();

    /**
     * A zero bend: bent and bentDir return their input unchanged for it.
     */
    private static final float[] NO_BEND = {0.0F, 0.0F};

    // Bend of a named part as {axis angle, bend angle}; zero when unavailable.
    public static float[] bend(AnimationApplier anim, String part) {
        // Each call returns a new array, so callers may keep it. A null applier, a null pair or
        // component, or any exception gives {0, 0}.
        if (anim == null) return new float[]{0.0F, 0.0F};
        try {
            Pair<Float, Float> bend = anim.getBend(part);
            if (bend != null && bend.getLeft() != null && bend.getRight() != null)
                return new float[]{bend.getLeft(), bend.getRight()};
        } catch (Throwable ignored) {
        }
        return new float[]{0.0F, 0.0F};
    }

    // Rotates a point above the bend pivot by the bend angle about the horizontal axis
    // (cos a, 0, sin a) through the pivot (Rodrigues' formula).
    public static Vector3f bent(float[] bend, float px, float py, float pz, float pbx, float pby) {
        float angle = bend[1];
        // Angles below 1e-4 and points whose y is not past the pivot height pby are returned
        // unchanged, so only the part beyond the pivot bends.
        if (Math.abs(angle) < 1.0e-4F || py <= pby) return new Vector3f(px, py, pz);
        float ax = Mth.m_14089_(bend[0]), az = Mth.m_14031_(bend[0]);
        float x = px - pbx, y = py - pby, z = pz;
        float c = Mth.m_14089_(angle), s = Mth.m_14031_(angle);
        // k is the cross product of the axis (ax, 0, az) with the pivot-relative point, and dot is
        // the axis component scaled by (1 - c). Together with x·c these form Rodrigues' rotation.
        float kx = -az * y, ky = az * x - ax * z, kz = ax * y;
        float dot = (ax * x + az * z) * (1.0F - c);
        return new Vector3f(pbx + x * c + kx * s + ax * dot, pby + y * c + ky * s, z * c + kz * s + az * dot);
    }

    // Same rotation for a direction (no pivot, no threshold).
    public static Vector3f bentDir(float[] bend, Vector3f d) {
        float angle = bend[1];
        // Small angles return the same instance rather than a copy, so callers must not assume the
        // result is new.
        if (Math.abs(angle) < 1.0e-4F) return d;
        float ax = Mth.m_14089_(bend[0]), az = Mth.m_14031_(bend[0]);
        float x = d.x, y = d.y, z = d.z;
        float c = Mth.m_14089_(angle), s = Mth.m_14031_(angle);
        float kx = -az * y, ky = az * x - ax * z, kz = ax * y;
        float dot = (ax * x + az * z) * (1.0F - c);
        return new Vector3f(x * c + kx * s + ax * dot, y * c + ky * s, z * c + kz * s + az * dot);
    }

    /** Whether the given player's back booster is active. */
    public static boolean boosterOn(AbstractClientPlayer p) {
        IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
        // A booster value of zero means inactive, and a player with no flight state also counts as
        // inactive.
        return v != null && v.booster != 0;
    }
}
