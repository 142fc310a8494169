package dev.brivilia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.item.ShazamSuitItem;
import dev.brivilia.item.SuitStyle;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

/**
 * The Shazam suit's client look:
 *
 *   1. THE SWEEP. A plane climbs the body with the transform progress;
 *      suit layers are clipped against it, with a current-laced edge
 *      drawn along the contour while it moves.
 *
 *   2. THE BOLTS. Arcs run along the chest emblem's outline and fork
 *      outward, brighter with suit power and the transform glow.
 *
 *   3. SPARKS. A handful of particles ride the ring.
 *
 *   4. THE GEAR. Thick plates (chest emblem, shoulder pieces, knee
 *      plates) skinned to the body parts' bends.
 *
 *   5. THE EYES. A glow pass on the head plus branching lightning
 *      from each eye.
 *
 * Progress, power and glow are read by reflection from the Shazam42
 * API; if it is absent the suit is treated as fully transformed.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class ShazamLook42 {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Fully qualified name of the Shazam42 API class, loaded by reflection in api(). If it fails
     * to load, progress falls back to 1 and power and glow fall back to 0.
     */
    static final String API = "dev.brivilia.shazam42.Shazam42";

    public static final ResourceLocation GEAR = tex("shazam_gear");
    public static final ResourceLocation HOT = tex("suit_shazam_hot");
    public static final ResourceLocation SPRITE = tex("shazam_glow");
    public static final ResourceLocation HANDS = tex("shazam_hands");
    public static final ResourceLocation HANDS_SLIM = tex("shazam_hands_slim");
    /** Frames the Shazam hands were drawn. */
    public static long handFrames;

    /** At or below this progress he is still human: the head waits. */
    public static final float VISIBLE_FROM = 0.0005f;

    /** Sweep height range in model pixels, from progress 0 to 1. */
    public static final float SWEEP_TOP = -9.5f;
    public static final float SWEEP_BOTTOM = 25f;
    static final float EDGE_K = 0.0375f;

    /** Ticks the derived transform glow holds full, then fades over. */
    static final float EYE_HOLD = 8f;
    static final float EYE_FADE = 48f;

    /* ----------------------------- API bridge ---------------------------- */

    /** True when the Shazam42 API's transformProgress was found. */
    public static boolean apiFound;
    /** One readable line describing what the lookup found. */
    public static String apiStatus = "not looked up";

    private static final Map<String, Method> METHODS = new HashMap<>();
    private static boolean looked;

    /** entity id to {last progress, tick the full hold began} */
    private static final Map<Integer, float[]> TRACK = new HashMap<>();

    private ShazamLook42() {}

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("brivilia", "textures/entity/" + name + ".png");
    }

    private static Method api(String name) {
        // The flag is set before the attempt, so a lookup that throws is never retried. Every
        // later call gets null, and callers use their fallbacks.
        if (!looked) {
            looked = true;
            try {
                Class<?> c = Class.forName(API);
                for (String n : new String[] {
                    "transformProgress", "powerLevel", "transformGlow",
                    "hoodProgress", "handCharge", "isTransformed" }) {
                    Method found = null;
                    // Accepts only a static method whose first parameter can take a Player. call()
                    // passes the partial tick only when the method has exactly two parameters.
                    for (Method m : c.getMethods()) {
                        if (m.getName().equals(n)
                            && Modifier.isStatic(m.getModifiers())
                            && m.getParameterCount() >= 1
                            && m.getParameterTypes()[0].isAssignableFrom(Player.class)) {
                            found = m;
                            break;
                        }
                    }
                    if (found != null) METHODS.put(n, found);
                }
                // The API counts as found only if transformProgress resolved. The other names may
                // still be absent one by one, and each missing one uses its fallback.
                apiFound = METHODS.containsKey("transformProgress");
                apiStatus = "found " + METHODS.keySet();
            } catch (Throwable t) {
                apiFound = false;
                apiStatus = "missing (" + t.getClass().getSimpleName() + "): treated as transformed";
            }
            LOGGER.info("Superman Rise Shazam look: {} {}", API, apiStatus);
        }
        return METHODS.get(name);
    }

    /* Forced values for QA / screenshots (NaN = live). */
    public static float qaProgress = Float.NaN, qaPower = Float.NaN, qaEye = Float.NaN, qaHood = Float.NaN;

    /** Frames the head was hidden because he was still human. */
    public static long hiddenFrames;

    /** Calls an API method; any failure returns the fallback. */
    private static float call(String name, Entity e, float partial, float fallback) {
        Method m = api(name);
        // With a null entity or an unresolved method, nothing is invoked.
        if (m == null || e == null) return fallback;
        try {
            Object r = m.getParameterCount() == 2 ? m.invoke(null, e, partial) : m.invoke(null, e);
            // A Boolean result maps to 1 or 0. Any other non-number type, NaN or infinity yields
            // the fallback.
            float v = r instanceof Number n ? n.floatValue()
                : r instanceof Boolean b ? (b ? 1f : 0f) : fallback;
            return Float.isFinite(v) ? v : fallback;
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** Transform progress 0..1; without the API this is 1 (hide nothing). */
    public static float progress(LivingEntity e, float partial) {
        // A forced QA value wins over the live one, but it is still clamped. For example, 1.7
        // becomes 1.
        if (!Float.isNaN(qaProgress)) return clamp01(qaProgress);
        // The fallback of 1 means that without the API nothing is clipped and the head is shown.
        return clamp01(call("transformProgress", e, partial, 1f));
    }

    public static float power(LivingEntity e, float partial) {
        if (!Float.isNaN(qaPower)) return clamp01(qaPower);
        return clamp01(call("powerLevel", e, partial, 0f));
    }

    public static float transformGlow(LivingEntity e, float partial) {
        // If the API has its own glow method, it always wins, even when that method fails and
        // returns 0. The tracked fallback below is used only when the method is missing.
        if (api("transformGlow") != null) return clamp01(call("transformGlow", e, partial, 0f));
        /* Without the API's glow, derive it from the tracked progress:
         * full the moment he finishes, held EYE_HOLD ticks, then faded. */
        float[] tr = TRACK.get(e.m_19879_());
        // A hold start below -1e8 is the "no hold" marker written by the tick handler.
        if (tr == null || tr[1] < -1.0e8f) return 0f;
        // Both the stored start and the current tick are taken mod 100000, so the difference stays
        // small and is exact in float. For example, a hold starting at 200 gives t = 12.5 at tick
        // 212 with partial 0.5.
        float t = (e.m_9236_().m_46467_() % 100000) + partial - tr[1];
        // Example: a hold starting at 99995 and a current tick of 10 give -99985, and adding
        // 100000 gives 15.
        if (t < 0f) t += 100000f; // sampled across the counter wrap
        // Glow is 1 for t < 8. At t = 32, (32 - 8) / 48 = 0.5, which smooths to 0.5. From t = 56
        // it is 0.
        return t < EYE_HOLD ? 1f : 1f - smooth((t - EYE_HOLD) / EYE_FADE);
    }

    private static boolean hoodLooked;
    private static Method hoodCover;
    public static boolean hoodApiFound;

    /** Hood cover 0..1 from ShazamCape42.hoodCover, looked up once by reflection. */
    public static float hood(LivingEntity e, float partial) {
        if (!Float.isNaN(qaHood)) return clamp01(qaHood);
        if (!hoodLooked) {
            hoodLooked = true;
            try {
                Method m = Class.forName("dev.brivilia.client.ShazamCape42")
                    .getMethod("hoodCover", LivingEntity.class, float.class);
                // Only a static hoodCover is kept, since it is invoked with a null receiver. As
                // with the API, a failed lookup is not retried.
                hoodCover = Modifier.isStatic(m.getModifiers()) ? m : null;
            } catch (Throwable t) {
                hoodCover = null;
            }
            hoodApiFound = hoodCover != null;
        }
        if (hoodCover == null) return 0f;
        try {
            Object r = hoodCover.invoke(null, e, partial);
            return r instanceof Number n ? clamp01(n.floatValue()) : 0f;
        } catch (Throwable t) {
            return 0f;
        }
    }

    /**
     * Eye brightness: the transform glow, or a ramp on power above half,
     * whichever is higher.
     */
    public static float eyeLevel(LivingEntity e, float partial) {
        if (!Float.isNaN(qaEye)) return clamp01(qaEye);
        float g = transformGlow(e, partial);
        float pw = power(e, partial);
        // Power only lights the eyes above 0.5. At 0.65, (0.15 / 0.3) = 0.5 smooths to 0.5, and
        // from 0.8 the ramp is 1.
        float p = pw > 0.5f ? smooth((pw - 0.5f) / 0.3f) : 0f;
        return Math.max(g, p);
    }

    /** Body-suit pieces worn (the head bit masked off). */
    public static int bodyMask(LivingEntity e) {
        // Bits 1, 2 and 4 are the body pieces and bit 8 is the head piece, as the head tests below
        // use it.
        return ShazamSuitItem.mask(e) & 7;
    }

    /**
     * Whether the head piece is drawn: it must be worn, and a player must
     * be past the start of the transform.
     */
    public static boolean headShown(LivingEntity e) {
        if ((ShazamSuitItem.mask(e) & 8) == 0) return false;
        // Entities that are not players show a worn head at once. Only players wait for the
        // transform to begin.
        if (!(e instanceof Player)) return true;
        float p = progress(e, Minecraft.m_91087_().m_91296_());
        if (p <= VISIBLE_FROM) { hiddenFrames++; return false; }
        return true;
    }

    /* ---------------------------- the sweep ------------------------------ */

    /** The sweep height in model pixels at 0..1 progress. */
    static float sweep(float progress) {
        // Linear from -9.5 px at progress 0 to 25 px at 1. For example, 0.25 gives -0.875 and 0.5
        // gives 7.75.
        return SWEEP_TOP + (SWEEP_BOTTOM - SWEEP_TOP) * clamp01(progress);
    }

    static final int BOLTS_MIN = 3, BOLTS_MAX = 5; // eye bolts per burst
    static final float REACH_MIN = 1.3f, REACH_MAX = 2.1f; // in pixels
    static final float FACE_X = 3.85f, FACE_TOP = -7.2f, FACE_BOTTOM = -0.6f; // eye-bolt window
    static final float BOLT_Z = -4.16f; // face plane
    static final int MAIN_PTS = 10, BRANCH_PTS = 6, SUB_PTS = 4; // path points

    public static float lastProgress = -1f, lastPower, lastBolt, lastEyeLevel, lastSweep;

    public static float lastGlow;
    public static long sparks; // particles spawned
    /** Frames the body-suit gear rendered. */
    public static long gearFrames;
    public static int lastGearQuads;

    /** Frames the chest arcs drew. */
    public static long arcFrames;
    /** Frames the bolt pulse drew. */
    public static long pulseFrames;
    /** Chest arcs drawn in the last frame. */
    public static int lastArcs;
    /** Frames the sweep edge drew. */
    public static long edgeFrames;
    /** Frames a suit stage was clipped by the sweep. */
    public static long dissolveFrames;
    /** Frames the eyes drew lightning. */
    public static long eyeArcFrames;

    public static int lastEyeArcs;

    /** Quads the dissolve split, and quads it dropped entirely. */
    public static long clippedQuads, clippedAway;

    @SubscribeEvent
    public static void tickShazamLook(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at END. While paused, the track is kept as it is. With no
        // level loaded it is emptied.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) {
            if (mc.f_91073_ == null && !TRACK.isEmpty()) TRACK.clear();
            return;
        }
        long tick = mc.f_91073_.m_46467_() % 100_000;
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            int mask = ShazamSuitItem.mask(p);
            // A player wearing nothing loses the track entry, so the glow starts fresh the next
            // time a suit is worn.
            if (mask == 0) { TRACK.remove(p.m_19879_()); continue; }
            float pr = progress(p, 1f);
            // A new entry starts with no hold (-1e9), so a player first seen already at full
            // progress gets no glow burst.
            float[] tr = TRACK.computeIfAbsent(p.m_19879_(), k -> new float[] { pr, -1e9f });
            // The hold starts only on the rising edge past 0.999. Dropping to between 0.5 and
            // 0.999 and rising again starts a new hold, while dropping below 0.5 clears it.
            if (pr >= 0.999f && tr[0] < 0.999f) tr[1] = tick; // hold begins
            else if (pr < 0.5f) tr[1] = -1e9f; // reset
            else if (tr[1] >= -1.0e8f
                && Math.floorMod(tick - (long) tr[1], 100_000L) >= EYE_HOLD + EYE_FADE) tr[1] = -1e9f; // glow has faded
            tr[0] = pr;

            /* sparks ride the ring while the transform runs, not on invisible players */
            if (pr > 0.01f && pr < 0.99f && !p.m_20145_()) sparks(mc, p, pr, mask);
        }
        // Once more than 64 entries exist, entries whose id no longer resolves in the level are
        // removed.
        if (TRACK.size() > 64) TRACK.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
    }

    private static void sparks(Minecraft mc, AbstractClientPlayer p, float progress, int mask) {
        float ys = sweep(progress);
        float[] ext = ringExtent(ys, mask, "slim".equals(p.m_108564_()));
        if (ext == null) return;
        // The angle 180 minus the yaw lines up model X and Z with world axes for the rotation
        // below.
        double rad = Math.toRadians(180f - p.f_20883_);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        RandomSource rnd = mc.f_91073_.f_46441_;
        // Six particles per tick. Indices 0 and 3 use the first particle type and the rest use the
        // second.
        for (int i = 0; i < 6; i++) {
            // The angle is uniform around the ring, and the point sits on the ellipse with
            // half-axes ext.
            float a = rnd.m_188501_() * 6.2831855f;
            float mx = Mth.m_14089_(a) * ext[0], mz = Mth.m_14031_(a) * ext[1];
            /* model pixels to world offsets, rotated by the body yaw */
            double lx = -0.9375 * mx / 16.0;
            // Model pixels become blocks at a scale of 0.9375 per 16 px, measured down from 1.501
            // blocks. At ys = 0, ly ≈ 1.407. At ys = 24, ly ≈ 0.001, near the feet.
            double ly = 0.9375 * (1.501 - ys / 16.0);
            double lz = 0.9375 * mz / 16.0;
            double wx = lx * cos + lz * sin;
            double wz = -lx * sin + lz * cos;
            double x = p.m_20185_() + wx, y = p.m_20186_() + ly, z = p.m_20189_() + wz;
            /* outward-ish scatter */
            double vx = wx * 0.15 + (rnd.m_188501_() - 0.5) * 0.04;
            double vz = wz * 0.15 + (rnd.m_188501_() - 0.5) * 0.04;
            mc.f_91073_.m_7106_(i % 3 == 0 ? ParticleTypes.f_123815_ : ParticleTypes.f_175830_,
                x, y, z, vx, (rnd.m_188501_() - 0.3) * 0.08, vz);
            sparks++;
        }
    }

    /** The ring's ellipse half-axes in model pixels: { radius X, radius Z }, or null where nothing is worn. */
    static float[] ringExtent(float ys, int mask, boolean slim) {
        boolean head = (mask & 8) != 0;
        // Above y = 0 the ring exists only on a worn head, and it stops at -8.5, just under the
        // top of the sweep range (-9.5).
        if (ys < 0f) return head && ys > -8.5f ? new float[] { 4.2f, 4.2f } : null; // the head
        if (ys < 12f) {
            // From 0 to 12 px the torso ring needs bit 1 above 7.75, and bit 1 or bit 2 from 7.75
            // down. It is wider to cover the arms, and narrower with slim arms.
            boolean worn = ys < 7.75f ? (mask & 1) != 0 : (mask & 3) != 0;
            return worn ? new float[] { slim ? 7.6f : 8.6f, 2.75f } : null;
        }
        if (ys < 24.4f) {
            // From 12 to 24.4 px the leg ring needs bit 2 above 18.25 and bit 4 from there down.
            // Past 24.4 there is no ring.
            boolean worn = ys < 18.25f ? (mask & 2) != 0 : (mask & 4) != 0;
            return worn ? new float[] { 4.6f, 2.75f } : null;
        }
        return null;
    }

    /* --------------- clipping each piece against the sweep --------------- */

    /**
     * A vertex consumer that clips quads against a horizontal plane in the
     * layer's model space, keeping the side above the sweep (or below it
     * when inverted) and forwarding the survivors to the wrapped consumer.
     */
    static final class Dissolve implements VertexConsumer {
        private static final int F = 12; // vertex float stride
        // model-space Y row of the inverse layer pose
        private float rowX, rowY, rowZ, rowW, sweep;
        private boolean invert;

        // quad staging (quads arrive as 4 separate vertex calls)
        private VertexConsumer out;
        /**
         * One staged vertex is 12 floats: position 0-2, colour 3-6, uv 7-8, normal 9-11. Overlay
         * and light are kept in the parallel int arrays.
         */
        private final float[] quadVerts = new float[4 * F];
        private final int[] qo = new int[4], ql = new int[4];
        private int n;
        /**
         * Clipping a quad against one plane leaves at most 5 points, so 8 slots are enough.
         */
        private final float[] poly = new float[8 * F];
        private final int[] po = new int[8], pl = new int[8];
        private final float[] edgeSide = new float[4];

        // builder-style vertex state
        private float bx, by, bz, br = 1, bg = 1, bb = 1, ba = 1;
        private float bu, bv;
        private int bo, bl;
        private float bnx, bny, bnz;

        Dissolve() {}

        Dissolve set(Matrix4f layerPose, float sweepPx, boolean invert, boolean soft) {
            Matrix4f inv = INV.set(layerPose).invert();
            // Row 1 of the inverse pose takes a posed vertex back to model Y in block units.
            // side() scales it by 16 to pixels. Vertices arriving here are already posed, so this
            // undoes that only for the plane test.
            rowX = inv.m01(); rowY = inv.m11(); rowZ = inv.m21(); rowW = inv.m31();
            this.sweep = sweepPx; this.invert = invert;
            return this;
        }

        /**
         * Shares another instance's plane without inverting again. Only the kept side can differ.
         */
        Dissolve copy(Dissolve o, boolean invert, boolean soft) {
            rowX = o.rowX; rowY = o.rowY; rowZ = o.rowZ; rowW = o.rowW;
            this.sweep = o.sweep; this.invert = invert;
            return this;
        }

        /**
         * Resets the staging count, so a quad left incomplete by an earlier stream is dropped. It
         * returns this same instance, so one Dissolve can feed only one stream at a time.
         */
        Dissolve wrap(VertexConsumer out) { this.out = out; n = 0; return this; }

        private float side(float x, float y, float z) {
            float ypx = (rowX * x + rowY * y + rowZ * z + rowW) * 16f;
            // Zero or positive is kept. Not inverted, the kept points have model Y at most the
            // sweep; inverted, at least the sweep. For example, sweep 7.75 and y 4 px give 3.75,
            // which is kept.
            return invert ? ypx - sweep : sweep - ypx;
        }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a,
                            float u, float v, int overlay, int light, float nx, float ny, float nz) {
            int o = n * F;
            quadVerts[o] = x; quadVerts[o + 1] = y; quadVerts[o + 2] = z;
            quadVerts[o + 3] = r; quadVerts[o + 4] = g; quadVerts[o + 5] = b; quadVerts[o + 6] = a;
            quadVerts[o + 7] = u; quadVerts[o + 8] = v;
            quadVerts[o + 9] = nx; quadVerts[o + 10] = ny; quadVerts[o + 11] = nz;
            qo[n] = overlay; ql[n] = light;
            // Every fourth vertex completes a quad, so input must come in groups of four, as a
            // QUADS stream does.
            if (++n == 4) { n = 0; quad(); }
        }

        /** Keep the kept side; clip straddling quads and emit only survivors. */
        private void quad() {
            int kept = 0;
            for (int i = 0; i < 4; i++) {
                edgeSide[i] = side(quadVerts[i * F], quadVerts[i * F + 1], quadVerts[i * F + 2]);
                // A vertex exactly on the plane counts as kept.
                if (edgeSide[i] >= 0f) kept++;
            }
            if (kept == 0) { clippedAway++; return; }
            if (kept == 4) {
                for (int i = 0; i < 4; i++) emit(quadVerts, i * F, qo[i], ql[i]);
                return;
            }
            // Walks each edge i→j, keeping kept corners and adding a crossing point where the edge
            // changes side. One to three kept corners give 3 to 5 points.
            int m = 0;
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) & 3;
                float ei = edgeSide[i], ej = edgeSide[j];
                if (ei >= 0f) {
                    System.arraycopy(quadVerts, i * F, poly, m * F, F);
                    po[m] = qo[i]; pl[m] = ql[i]; m++;
                }
                if ((ei >= 0f) != (ej >= 0f)) { // the crossing point
                    // For example, ei = 1 and ej = -3 give t = 0.25. All 12 floats are
                    // interpolated, including colour, uv and normal, while overlay and light come
                    // from the i end.
                    float t = ei / (ei - ej);
                    for (int k = 0; k < F; k++) {
                        poly[m * F + k] = quadVerts[i * F + k] + (quadVerts[j * F + k] - quadVerts[i * F + k]) * t;
                    }
                    po[m] = qo[i]; pl[m] = ql[i]; m++;
                }
            }
            // Counted as split even when fewer than three points survive.
            clippedQuads++;
            if (m < 3) return;
            /* Fan the clipped polygon from vertex 0 as quads (0, i, i+1, i+2),
             * the last one degenerate when the count is odd. */
            for (int i = 1; i + 1 < m; i += 2) {
                int next = Math.min(i + 2, m - 1);
                emit(poly, 0, po[0], pl[0]);
                emit(poly, i * F, po[i], pl[i]);
                emit(poly, (i + 1) * F, po[i + 1], pl[i + 1]);
                emit(poly, next * F, po[next], pl[next]);
            }
        }

        private void emit(float[] s, int o, int overlay, int light) {
            out.m_5954_(s[o], s[o + 1], s[o + 2], s[o + 3], s[o + 4], s[o + 5], s[o + 6],
                s[o + 7], s[o + 8], overlay, light, s[o + 9], s[o + 10], s[o + 11]);
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            bx = (float) x; by = (float) y; bz = (float) z; return this;
        }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            br = r / 255f; bg = g / 255f; bb = b / 255f; ba = a / 255f; return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) { bu = u; bv = v; return this; }
        /**
         * The two ints are packed as the low 16 bits of u with v shifted up 16.
         */
        @Override public VertexConsumer m_7122_(int u, int v) { bo = (u & 0xFFFF) | (v << 16); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { bl = (u & 0xFFFF) | (v << 16); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            bnx = x; bny = y; bnz = z; return this;
        }
        /**
         * The builder path is sent through m_5954_, so it is staged and clipped the same way.
         * Fields not set for a vertex keep their previous values, and colour starts at 1.
         */
        @Override public void m_5752_() { m_5954_(bx, by, bz, br, bg, bb, ba, bu, bv, bo, bl, bnx, bny, bnz); }
        /**
         * These two calls bypass the clip and go straight to the wrapped consumer.
         */
        @Override public void m_7404_(int r, int g, int b, int a) { out.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { out.m_141991_(); }
    }

    /** Scratch matrix for the dissolve planes. */
    private static final Matrix4f INV = new Matrix4f();

    /** The layer currently being drawn: entity id, partial tick, progress, power, glow, game tick. */
    private static int curId;
    /**
     * This is shared static state for the draw in progress. beginSuit must run before suitOut,
     * glowOut, boltLevel, boltPulse and afterSuit for the same entity, or they use the previous
     * entity's values.
     */
    private static float curPartial, curProgress = 1f, curPower, curGlow;
    private static long curTick;
    /** Clip planes for the suit, its glow pass and the gear. */
    private static final Dissolve SUIT = new Dissolve(), GLOW = new Dissolve(), GEAR_CUT = new Dissolve();
    /**
     * A scratch vector shared by put, headPut, edge and Gear.emit. Each use sets it and reads it
     * back immediately.
     */
    private static final org.joml.Vector4f V4 = new org.joml.Vector4f();

    /** Is the sweep visibly in progress. */
    static boolean sweeping(float progress) {
        // Both ends are excluded, so at progress 0 and 1 (and within 0.0005 of them) streams pass
        // through unwrapped.
        return progress > VISIBLE_FROM && progress < 1f - VISIBLE_FROM;
    }

    /** Prime the per-layer state and the clip planes for a suit draw. */
    static void beginSuit(LivingEntity e, float partial, float progress, PoseStack pose) {
        curId = e.m_19879_();
        curPartial = partial;
        curProgress = progress;
        // Only players read power and glow, so other entities get the base bolt level.
        curPower = e instanceof Player ? power(e, partial) : 0f;
        curGlow = e instanceof Player ? transformGlow(e, partial) : 0f;
        curTick = e.m_9236_().m_46467_();
        lastProgress = progress;
        lastPower = curPower;
        lastGlow = curGlow;
        float ys = sweep(progress);
        lastSweep = ys;
        Matrix4f m = pose.m_85850_().m_252922_();
        // All three suit-side clips share one plane, built from the pose at this moment. Drawing
        // under a different pose leaves them using this one.
        SUIT.set(m, ys, false, false);
        GLOW.copy(SUIT, false, true);
        GEAR_CUT.copy(SUIT, false, false);
        if (sweeping(progress)) dissolveFrames++;
    }

    /** Wrap the solid suit stage with the clip (identity when not sweeping). */
    static VertexConsumer suitOut(VertexConsumer out) {
        return sweeping(curProgress) ? SUIT.wrap(out) : out;
    }

    /** The hands texture over the model, clipped like the suit. */
    static void hands(PlayerModel<?> m, PoseStack pose, MultiBufferSource buffers,
                      int light, int overlay, boolean slim) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(SuitHead40.ensure(slim ? HANDS_SLIM : HANDS)));
        m.m_7695_(pose, suitOut(out), light, overlay, 1f, 1f, 1f, 1f);
        handFrames++;
    }

    /** The glow pass, clipped while sweeping. */
    static VertexConsumer glowOut(VertexConsumer out) {
        return sweeping(curProgress) ? GLOW.wrap(out) : out;
    }

    /* ------------- lightning over the suit ------------------ */

    /**
     * The current's strength: a base plus suit power and transform glow,
     * random crackle every couple of ticks, a flare while the sweep is
     * near the chest, all times a shimmer.
     */
    static float boltLevel() {
        // The id offset puts entities out of phase. Taking the tick mod 2000 keeps the sine
        // arguments small.
        float t = (curTick % 2000) + curPartial + curId * 3.7f;
        // The shimmer stays between 0.76 and 1.0.
        float shimmer = 0.88f + 0.08f * Mth.m_14031_(t * 0.83f) + 0.04f * Mth.m_14031_(t * 2.9f + 1.3f);
        // The crackle is re-rolled every two ticks, with a chance of 0.12 + 0.3 × power. For
        // example, power 1 gives a 42% chance of +0.18.
        float crackle = hash01(curId, (int) ((curTick + (long) curPartial) / 2), 5)
            < 0.12f + 0.3f * curPower ? 0.18f : 0f;
        // With no power, glow or crackle, the level is 0.22 × shimmer.
        float level = 0.22f + 0.75f * curPower + 0.65f * curGlow + crackle;
        if (sweeping(curProgress)) {
            float ys = sweep(curProgress);
            // At ys = 4 the flare adds 1.2. At ys = 9 it adds 1.2 × e^-1 ≈ 0.44.
            level += 1.2f * (float) Math.exp(-sq((ys - 4f) / 5f)); // peaks as the sweep crosses the chest
        }
        return level * shimmer;
    }

    /** Replays the pending glow geometry with the hot texture at the bolt level. */
    static void boltPulse(MultiBufferSource buffers, boolean slim) {
        if (!SuitRelief26.glowPending()) return;
        // For example, level 0.22 gives k ≈ 0.136. From a level of about 1.61 up, k is 1.
        float k = Math.min(1f, boltLevel() * 0.62f);
        lastBolt = k;
        if (k <= 0.002f) return;
        VertexConsumer out = buffers.m_6299_(AbsoluteBlast40.Types.hot(SuitHead40.ensure(HOT)));
        SuitRelief26.replayGlow(sweeping(curProgress) ? GLOW.wrap(out) : out, k * 0.9f, k * 0.96f, k, 1f);
        pulseFrames++;
    }

    /** Gear, chest arcs and the sweep edge, drawn after the suit layers. */
    static void afterSuit(PoseStack pose, MultiBufferSource buffers, PlayerModel<?> parent,
                          LivingEntity e, float partial, int light, int overlay,
                          int mask, float progress, boolean slim) {
        AnimationApplier anim = e instanceof AbstractClientPlayer p ? AbsoluteBlast40.animation(p) : null;
        VertexConsumer gearOut = buffers.m_6299_(RenderType.m_110458_(SuitHead40.ensure(GEAR)));
        if (sweeping(progress)) gearOut = GEAR_CUT.wrap(gearOut);
        int quads = Gear.draw(pose, gearOut, parent, anim, mask, slim, light, overlay);
        lastGearQuads = quads;
        gearFrames++;
        if ((mask & 1) != 0) boltArcs(pose, buffers, parent, anim, progress);
        // The mask passed in may lack the head bit, so it is added here, letting the edge ring
        // appear on a worn head.
        if (sweeping(progress)) edge(pose, buffers, mask | (headWorn(e) ? 8 : 0), progress, slim);
    }

    /** Whether the head piece is worn. */
    private static boolean headWorn(LivingEntity e) {
        return (ShazamSuitItem.mask(e) & 8) != 0;
    }

    static void bodyBend(PoseStack pose, AnimationApplier anim) {
        if (anim == null) return;
        // Any failure in the bend lookup leaves the pose unbent instead of aborting the draw.
        try { IBendHelper.rotateMatrixStack(pose, anim.getBend("body")); } catch (Throwable ignored) {}
    }

    /* -------- the bolts live on the suit ----------------- */

    /** The emblem outline in model pixels, offset outward, with its outward normals. */
    private static float[] outline, outlineNx, outlineNy;
    private static int outlineN;

    private static void buildOutline() {
        // Built once and cached for the lifetime of the class.
        if (outline != null) return;
        double[][] p = SuitRelief26.PShazam.BOLT;
        int n = p.length;
        double area = 0;
        // The shoelace sum, whose sign gives the winding. The sign picks the normal direction
        // below, so either winding yields outward normals.
        for (int i = 0; i < n; i++) area += p[i][0] * p[(i + 1) % n][1] - p[(i + 1) % n][0] * p[i][1];
        double sg = area > 0 ? 1 : -1;
        java.util.List<float[]> pts = new java.util.ArrayList<>();
        double off = 0.45999999999999996; // outward offset in pixels
        for (int i = 0; i < n; i++) {
            double ax = p[i][0], ay = p[i][1];
            double bx = p[(i + 1) % n][0], by = p[(i + 1) % n][1];
            double ex = bx - ax, ey = by - ay, l = Math.hypot(ex, ey);
            double nx = sg * ey / l, ny = -sg * ex / l; // outward for either winding
            // One point about every 0.2 px and at least 2 per edge. For example, an edge of length
            // 1 gets 5. The edge's end point is left out, because it is the next edge's first
            // point.
            int steps = Math.max(2, (int) Math.ceil(l / 0.2));
            for (int s = 0; s < steps; s++) {
                double f = (double) s / steps;
                double x = ax + ex * f + nx * off, y = ay + ey * f + ny * off;
                pts.add(new float[] { (float) x, (float) y, (float) nx, (float) ny });
            }
        }
        outlineN = pts.size();
        outline = new float[outlineN * 3];
        outlineNx = new float[outlineN];
        outlineNy = new float[outlineN];
        SuitRelief26.Profile prof = SuitRelief26.profile(dev.brivilia.item.SuitStyle.SHAZAM);
        for (int i = 0; i < outlineN; i++) {
            float[] q = pts.get(i);
            outline[i * 3] = q[0];
            outline[i * 3 + 1] = q[1];
            // The sample point is clamped into the 8 by 12 px chest area passed as the size.
            float h = prof.own(0, 3, Mth.m_14036_(q[0], 0f, 8f), Mth.m_14036_(q[1], 0f, 12f), 8, 12);
            // Depth is negative z in pixels, set just above the relief height h at that point.
            outline[i * 3 + 2] = -(2.32f + h + 0.08f);
            outlineNx[i] = q[2];
            outlineNy[i] = q[3];
        }
    }

    /**
     * Arcs running along the chest emblem's outline with occasional
     * outward forks, re-struck every few ticks, plus a bloom sprite.
     * Skipped while the sweep is still above the chest.
     */
    static void boltArcs(PoseStack pose, MultiBufferSource buffers, PlayerModel<?> parent,
                         AnimationApplier anim, float progress) {
        float level = boltLevel();
        // Nothing is drawn until the sweep has passed 1 px. The level is still computed first.
        if (sweeping(progress) && sweep(progress) < 1f) return;
        buildOutline();
        pose.m_85836_();
        try {
            bodyBend(pose, anim);
            parent.f_102810_.m_104299_(pose);
            Matrix4f m = pose.m_85850_().m_252922_();
            VertexConsumer bloom = buffers.m_6299_(SuitHead40.Types.eyeGlow(SuitHead40.ensure(SPRITE)));
            float ba = Math.min(0.85f, 0.1f + 0.32f * (level - 0.2f));
            if (ba > 0.01f) {
                AbsoluteBlast40.sprite(bloom, m, new float[] { -0.028125f, 0.18125f, -0.175f }, 0.2125f, 0.78f, 0.88f, 1f, ba);
                AbsoluteBlast40.sprite(bloom, m, new float[] { -0.05625f, 0.3375f, -0.175f }, 0.15625f, 0.78f, 0.88f, 1f, ba * 0.8f);
            }
            VertexConsumer out = buffers.m_6299_(Types.arc());
            /* re-strike cadence; power and glow add more arcs */
            long epoch = (curTick + (long) curPartial) / 3;
            // Gives 1 to 3 arcs from the level, plus 2 above power 0.5 and 2 above glow 0.3, for
            // at most 7.
            int arcs = 1 + Math.round(2 * Math.min(1f, level));
            if (curPower > 0.5f) arcs += 2;
            if (curGlow > 0.3f) arcs += 2;
            lastArcs = arcs;
            for (int a = 0; a < arcs; a++) {
                int seed = (int) (epoch * 7919L) + curId * 31 + a * 104729;
                // hash01 can return exactly 1, so start may equal outlineN. The modulo below wraps
                // it to 0.
                int start = (int) (hash01(seed, a, 1) * outlineN);
                // Covers 6 to 20 outline points.
                int len = 6 + (int) (hash01(seed, a, 2) * 14); // outline points to cover
                float bright = 0.55f + 0.45f * hash01(seed, a, 3);
                float alpha = Math.min(1f, 0.35f + 0.4f * level) * bright;
                /* the jagged path along the outline */
                int n = Math.min(len, 24);
                float[] xs = new float[n], ys = new float[n], zs = new float[n];
                for (int i = 0; i < n; i++) {
                    int k = (start + i) % outlineN;
                    // The perpendicular jag is about ±0.21 px, plus a 0.1 px wave.
                    float jag = (hash01(seed, i, 7) - 0.5f) * 0.42f + 0.1f * Mth.m_14031_(i * 2.1f + a);
                    float pin = (i == 0 || i == n - 1) ? 0f : 1f; // ends stay on the outline
                    xs[i] = outline[k * 3] + outlineNx[k] * jag * pin;
                    ys[i] = outline[k * 3 + 1] + outlineNy[k] * jag * pin;
                    zs[i] = outline[k * 3 + 2];
                }
                // A narrow bright core first, then a wider, fainter halo along the same path.
                ribbonFlat(out, m, xs, ys, zs, n, 0.11f, 0.95f, 0.98f, 1f, alpha);
                ribbonFlat(out, m, xs, ys, zs, n, 0.34f, 0.45f, 0.68f, 1f, alpha * 0.4f);
                /* an outward fork from the arc's middle */
                if (hash01(seed, a, 9) < 0.18f + 0.25f * curPower) {
                    int k = (start + n / 2) % outlineN;
                    float lenOut = 0.9f + 1.6f * hash01(seed, a, 10);
                    int jn = 6;
                    float[] jx = new float[jn], jy = new float[jn], jz = new float[jn];
                    // The tangent is the normal turned 90°, so the fork wanders sideways while
                    // heading outward.
                    float sx = -outlineNy[k], sy = outlineNx[k]; // tangent
                    for (int i = 0; i < jn; i++) {
                        float f = (float) i / (jn - 1);
                        float side = i == 0 ? 0 : (hash01(seed, i, 11) - 0.5f) * 0.5f;
                        jx[i] = outline[k * 3] + outlineNx[k] * lenOut * f + sx * side;
                        jy[i] = outline[k * 3 + 1] + outlineNy[k] * lenOut * f + sy * side;
                        // The fork rises slightly off the surface toward its tip (more negative
                        // z).
                        jz[i] = outline[k * 3 + 2] - 0.05f * f;
                    }
                    ribbonFlat(out, m, jx, jy, jz, jn, 0.09f, 0.95f, 0.98f, 1f, alpha * 0.9f);
                    ribbonFlat(out, m, jx, jy, jz, jn, 0.28f, 0.45f, 0.68f, 1f, alpha * 0.35f);
                }
            }
            arcFrames++;
        } finally {
            pose.m_85849_();
        }
    }

    /** A flat ribbon in the body plane: width along the local normal. */
    private static void ribbonFlat(VertexConsumer out, Matrix4f m, float[] xs, float[] ys,
                                   float[] zs, int n, float w, float r, float g, float b, float a) {
        for (int i = 0; i + 1 < n; i++) {
            float dx = xs[i + 1] - xs[i], dy = ys[i + 1] - ys[i];
            float l = Mth.m_14116_(dx * dx + dy * dy);
            // Zero-length segments are skipped, since their direction is undefined.
            if (l < 1e-4f) continue;
            float nx = -dy / l * w * 0.5f, ny = dx / l * w * 0.5f;
            // The first and last segments fade their outer ends to 60% alpha.
            float a0 = a * (i == 0 ? 0.6f : 1f), a1 = a * (i + 2 == n ? 0.6f : 1f);
            put(out, m, xs[i] - nx, ys[i] - ny, zs[i], r, g, b, a0);
            put(out, m, xs[i] + nx, ys[i] + ny, zs[i], r, g, b, a0);
            put(out, m, xs[i + 1] + nx, ys[i + 1] + ny, zs[i + 1], r, g, b, a1);
            put(out, m, xs[i + 1] - nx, ys[i + 1] - ny, zs[i + 1], r, g, b, a1);
        }
    }

    private static void put(VertexConsumer out, Matrix4f m, float fx, float fy, float zpx,
                            float r, float g, float b, float a) {
        // Outline x runs from 0 to 8 px across the chest, so subtracting 4 centres it on the part
        // origin.
        V4.set((fx - 4f) / 16f, fy / 16f, zpx / 16f, 1f);
        m.transform(V4);
        out.m_5483_(V4.x(), V4.y(), V4.z()).m_85950_(r, g, b, a).m_5752_();
    }

    /* -------- the sweep edge: current on the contour ----------- */

    /**
     * Three jittered strands around the sweep ring, re-seeded every two
     * ticks, drawn in view space as camera-facing ribbons.
     */
    static void edge(PoseStack pose, MultiBufferSource buffers, int mask, float progress,
                     boolean slim) {
        float ys = sweep(progress);
        float[] ext = ringExtent(ys, mask, slim);
        if (ext == null) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer out = buffers.m_6299_(Types.arc());
        long epoch = (curTick + (long) curPartial) / 2;
        // The ring has 36 segments. Point n repeats point 0 (k = i % n), which closes the loop.
        int n = 36;
        float[] vx = new float[n + 1], vy = new float[n + 1], vz = new float[n + 1];
        for (int strand = 0; strand < 3; strand++) {
            int seed = (int) (epoch * 6151L) + curId * 17 + strand * 92821;
            for (int i = 0; i <= n; i++) {
                int k = i % n;
                float ang = 6.2831855f * k / n;
                float jr = 1f + (hash01(seed, k, 1) - 0.5f) * 0.12f;
                float jy = (hash01(seed, k, 2) - 0.5f) * (strand == 2 ? 1.6f : 0.9f);
                float cx = Mth.m_14089_(ang), cz = Mth.m_14031_(ang);
                // The exponent 0.45 squares off the ellipse. At 45°, cos 0.707 becomes about 0.855
                // instead of 0.707.
                float sx = Math.signum(cx) * (float) Math.pow(Math.abs(cx), 0.45);
                float sz = Math.signum(cz) * (float) Math.pow(Math.abs(cz), 0.45);
                V4.set(sx * ext[0] * jr / 16f, (ys + jy) / 16f, sz * ext[1] * jr / 16f, 1f);
                m.transform(V4);
                vx[i] = V4.x(); vy[i] = V4.y(); vz[i] = V4.z();
            }
            // The length of the pose's first column divided by 16 is one model pixel in view
            // units, so ribbon widths follow any scale in the pose.
            float unit = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02()) / 16f;
            if (strand == 0) { // gold glow with a bright core
                ribbonView(out, vx, vy, vz, n + 1, 0.90f * unit, 1f, 0.72f, 0.22f, 0.38f);
                ribbonView(out, vx, vy, vz, n + 1, 0.22f * unit, 1f, 0.97f, 0.85f, 0.95f);
            } else if (strand == 1) { // a thinner gold strand
                ribbonView(out, vx, vy, vz, n + 1, 0.12f * unit, 1f, 0.92f, 0.60f, 0.9f);
            } else { // cool white-blue strand
                ribbonView(out, vx, vy, vz, n + 1, 0.10f * unit, 0.75f, 0.88f, 1f, 0.85f);
            }
        }
        edgeFrames++;
    }


    /** A view-space ribbon along a polyline, widened perpendicular to the view ray. */
    private static void ribbonView(VertexConsumer out, float[] x, float[] y, float[] z, int n,
                                   float w, float r, float g, float b, float a) {
        for (int i = 0; i + 1 < n; i++) {
            float dx = x[i + 1] - x[i], dy = y[i + 1] - y[i], dz = z[i + 1] - z[i];
            // The segment crossed with the point's position vector is perpendicular to both the
            // segment and the ray from the origin. This faces the camera only if the camera sits
            // at the view-space origin.
            float sx = dy * z[i] - dz * y[i], sy = dz * x[i] - dx * z[i], sz = dx * y[i] - dy * x[i];
            float l = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
            // A segment parallel to the view ray has no usable side direction, so it is skipped.
            if (l < 1e-9f) continue;
            float k = w * 0.5f / l;
            sx *= k; sy *= k; sz *= k;
            out.m_5483_(x[i] - sx, y[i] - sy, z[i] - sz).m_85950_(r, g, b, a).m_5752_();
            out.m_5483_(x[i] + sx, y[i] + sy, z[i] + sz).m_85950_(r, g, b, a).m_5752_();
            out.m_5483_(x[i + 1] + sx, y[i + 1] + sy, z[i + 1] + sz).m_85950_(r, g, b, a).m_5752_();
            out.m_5483_(x[i + 1] - sx, y[i + 1] - sy, z[i + 1] - sz).m_85950_(r, g, b, a).m_5752_();
        }
    }

    /* ----------------------- head and eye lightning ---------------------- */

    private static float curHeadProgress = 1f;

    static VertexConsumer headOut(VertexConsumer out) {
        return sweeping(curHeadProgress) ? HEAD.wrap(out) : out;
    }

    /** The head's clip plane, and its inverse for the player's own skin. */
    private static final Dissolve HEAD = new Dissolve(), SKIN = new Dissolve();

    static void beginHead(LivingEntity e, float partial, PoseStack pose) {
        float progress = e instanceof Player ? progress(e, partial) : 1f;
        float ys = sweep(progress);
        Matrix4f m = pose.m_85850_().m_252922_();
        HEAD.set(m, ys, false, false);
        // The skin shares the head plane but keeps the other side, so skin and suit head meet at
        // the sweep without overlap.
        SKIN.copy(HEAD, true, false); // the skin keeps the opposite side
        curHeadProgress = progress;
    }

    public static long skinHeadCuts;

    /**
     * While sweeping, draws the player's own skin head (and hat if shown)
     * on the side of the plane the suit head has not reached.
     */
    static void skinHead(PoseStack pose, MultiBufferSource buffers,
                         PlayerModel<AbstractClientPlayer> parent, AbstractClientPlayer player,
                         int light, int overlay, boolean hatShown) {
        if (!sweeping(curHeadProgress)) return;
        VertexConsumer out = SKIN.wrap(buffers.m_6299_(RenderType.m_110458_(player.m_108560_())));
        boolean hv = parent.f_102808_.f_104207_, hat = parent.f_102809_.f_104207_;
        // Visibility is forced for this draw only. The finally block restores both flags even if
        // drawing throws.
        parent.f_102808_.f_104207_ = true;
        parent.f_102809_.f_104207_ = hatShown;
        try {
            parent.f_102808_.m_104301_(pose, out, light, overlay);
            if (hatShown) parent.f_102809_.m_104301_(pose, out, light, overlay);
        } finally {
            parent.f_102808_.f_104207_ = hv;
            parent.f_102809_.f_104207_ = hat;
        }
        skinHeadCuts++;
    }

    /** Hair is hidden once the hood covers more than half. */
    public static long hairHiddenFrames;
    static boolean hairHidden(LivingEntity e, float partial) {
        if (hood(e, partial) > 0.5f) { hairHiddenFrames++; return true; }
        return false;
    }

    /** Eye glow passes on the head, then lightning from each eye. */
    static void eyePasses(PoseStack pose, MultiBufferSource buffers, ModelPart head,
                          LivingEntity e, float partial) {
        float level = eyeLevel(e, partial);
        lastEyeLevel = level;
        // Below 0.003 neither the glow passes nor the bolts are drawn.
        if (level <= 0.003f) return;
        float t = (e.m_9236_().m_46467_() % 1000 + partial) * 1.3f + e.m_19879_();
        float shimmer = 0.9f + 0.06f * Mth.m_14031_(t) + 0.04f * Mth.m_14031_(t * 2.7f + 0.4f);
        head.m_104306_(pose, buffers.m_6299_(SuitHead40.eyeType(SuitStyle.SHAZAM)),
            15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, Math.min(1f, level * 1.15f));
        /* a white-hot core once the level is high enough */
        float core = smooth((level - 0.35f) / 0.6f) * shimmer;
        if (core > 0.003f) {
            head.m_104306_(pose, buffers.m_6299_(SuitHead40.coreType(SuitStyle.SHAZAM)),
                15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, core);
        }
        eyeGlowFrames++;

        int style = SuitStyle.SHAZAM.ordinal();
        // Guards a style whose ordinal has no eye entry in EYES.
        if (style >= SuitHeadWigData40.EYES.length) return;
        float[] eye = SuitHeadWigData40.EYES[style];
        pose.m_85836_();
        try {
            head.m_104299_(pose);
            Matrix4f m = pose.m_85850_().m_252922_();
            VertexConsumer out = buffers.m_6299_(Types.arc());
            long tick = e.m_9236_().m_46467_();
            float alpha = Math.min(1f, 0.25f + 0.75f * level);
            // Reset per frame, because eyeBolts adds each drawn branch and sub-branch to it.
            frameBranches = 0;
            int bolts = 0;
            for (int si = 0; si < 2; si++) { // left eye mirrors the right
                bolts += eyeBolts(out, m, e.m_19879_(), si, (si == 0 ? -1 : 1) * eye[0], eye[1], tick, partial, level, alpha);
            }
            lastEyeBolts = bolts;
            lastEyeArcs = bolts;
            lastEyeBranches = frameBranches;
            eyeBoltTotal += bolts;
            eyeBranchTotal += frameBranches;
            if (bolts > 0) eyeArcFrames++;
        } finally {
            pose.m_85849_();
        }
    }

    /* Scratch paths for the eye bolts: trunk, branch, sub-branch, offsets, ribbon. */
    private static final float[] MX = new float[MAIN_PTS], MY = new float[MAIN_PTS];
    private static final float[] BRX = new float[BRANCH_PTS], BRY = new float[BRANCH_PTS];
    private static final float[] SBX = new float[SUB_PTS], SBY = new float[SUB_PTS];
    private static final float[] OFS = new float[MAIN_PTS];
    private static final float[] TX = new float[MAIN_PTS + 1], TY = new float[MAIN_PTS + 1],
        TW = new float[MAIN_PTS + 1], TA = new float[MAIN_PTS + 1];

    /**
     * The last burst seen per eye, kept only to count each new burst once in the QA counters. It
     * is shared across entities.
     */
    private static final long[] LAST_BURST = { Long.MIN_VALUE, Long.MIN_VALUE };

    private static int frameBranches; // branches drawn this frame
    /** Per-bolt root angle (radians, 0..2π) for each eye; NaN when not drawn. */
    public static final float[] eyeBoltAngle = new float[10];
    public static int lastEyeBolts, lastEyeBranches;

    /* Cumulative counters for QA. */
    public static int eyeBoltCountMin = 99, eyeBoltCountMax;
    public static float eyeRootMax, eyeBoltDevMax;
    public static long eyeBursts, eyeDarkBursts, eyeArcDoubles, eyeArcBurstFrames;
    public static long eyeBoltTotal, eyeBranchTotal; // sum of bolts, sum of branches
    /** Frames the eye glow passes drew. */
    public static long eyeGlowFrames;
    /** When set (not NaN) the eyes render at this burst age instead of the partial tick. */
    public static float qaBurstAge = Float.NaN;

    /**
     * One eye's burst: a seed per two-tick window (sometimes split into
     * two one-tick bursts), some bursts dark, some firing twice. Each burst
     * throws 3-5 bolts fanned around the eye, each with branches and
     * optional sub-branches, all growing with the burst age. Returns the
     * number of main bolts drawn.
     */
    static int eyeBolts(VertexConsumer out, Matrix4f m, int id, int si,
                        float ex, float ey, long tick, float partial, float level, float alpha) {
        int key = id * 92821 + si * 7919 + 101;
        // Offsetting by si puts the eyes' two-tick windows one tick out of step.
        long tt = tick + si; // the eyes fire a tick apart
        // floorDiv and floorMod keep windows correct for negative ticks.
        long w = Math.floorDiv(tt, 2);
        int ws = key + (int) w * 1299709;
        boolean split = hash01(ws, 1, 1) < 0.5f;
        // For example, tt = 11 gives w = 5. Not split, the whole window is one burst. Split, tick
        // 10 and tick 11 are separate bursts, with sub 0 and 1.
        int sub = split ? (int) Math.floorMod(tt, 2) : 0;
        float pt = Float.isNaN(qaBurstAge) ? partial : qaBurstAge;
        // at is the burst age in ticks. Split bursts use the partial tick (0 to 1). Unsplit ones
        // run from 0 to 2 across the window.
        float at = split ? pt : tt - w * 2L + pt;
        int bs = ws * 31 + sub * 524287 + 17;
        boolean dark = hash01(bs, 2, 1) < 0.17f;
        // Only unsplit, lit bursts can refire, since only they last long enough for the 0.55 to 1
        // gap.
        boolean twice = !split && !dark && hash01(bs, 2, 2) < 0.25f;
        long burst = w * 2 + sub;
        if (LAST_BURST[si] != burst) {
            LAST_BURST[si] = burst;
            eyeBursts++;
            if (dark) eyeDarkBursts++;
            if (twice) eyeArcDoubles++;
        }
        for (int j = 0; j < 5; j++) eyeBoltAngle[si * 5 + j] = Float.NaN;
        // A refiring burst shows nothing from age 0.55 to 1, then returns at 1 fully grown.
        if (dark || (twice && at >= 0.55f && at < 1f)) return 0; // dark burst, or the gap before a refire
        // hash01 can return exactly 1, which would add 3. The min caps base at BOLTS_MAX, giving 3
        // to 5.
        int base = BOLTS_MIN + Math.min((BOLTS_MAX - BOLTS_MIN), (int) (hash01(bs, 2, 3) * (BOLTS_MAX - BOLTS_MIN + 1)));
        // Scales with level and is at least 1. For example, base 4 at level 0 gives round(1.4) =
        // 1. k never exceeds base, so it fits eyeBoltAngle's five slots.
        int k = Math.max(1, Math.round(base * (0.35f + 0.65f * level)));
        boolean again = twice && at >= 1f; // the second firing starts fully grown
        float since = again ? at - 1f : at;
        // The trunk appears at 12% of its length and reaches full length at age 0.35.
        float grow = again ? 1f : Mth.m_14036_(at / 0.35f, 0.12f, 1f);
        float rx = ex + (hash01(bs, 2, 5) - 0.5f) * 0.08f;
        float ry = ey + (hash01(bs, 2, 6) - 0.5f) * 0.06f;
        eyeRootMax = Math.max(eyeRootMax, Mth.m_14116_((rx - ex) * (rx - ex) + (ry - ey) * (ry - ey)));
        if (since < 0.5f) { // flash at the burst root
            burstFlash(out, m, rx, ry, alpha * (1f - since / 0.5f), bs);
            eyeArcBurstFrames++;
        }
        if (level >= 0.99f) {
            eyeBoltCountMin = Math.min(eyeBoltCountMin, k);
            eyeBoltCountMax = Math.max(eyeBoltCountMax, k);
        }

        /* Root fan: one bolt per sector. */
        float a0 = hash01(bs, 2, 4) * 6.2831855f;
        float sector = 6.2831855f / k;
        for (int j = 0; j < k; j++) {
            int js = bs + (j + 1) * 7777;
            float th = a0 + j * sector + (hash01(js, 3, 1) - 0.5f) * sector * 0.6f;
            eyeBoltAngle[si * 5 + j] = wrap2pi(th);
            float reach = fitReach(rx, ry, th, REACH_MIN + (REACH_MAX - REACH_MIN) * hash01(js, 3, 2));
            // Uses 8 to 10 points, never more than MAIN_PTS, so MX, MY and OFS are large enough.
            int n = MAIN_PTS - 2 + Math.min(2, (int) (hash01(js, 3, 3) * 3));
            jag(MX, MY, n, rx, ry, th, reach, 0.16f, js);
            for (int i = (int) Math.ceil(0.4f * (n - 1)); i < n; i++) {
                eyeBoltDevMax = Math.max(eyeBoltDevMax, Math.abs(wrapPi((float) Mth.m_14136_(MY[i] - ry, MX[i] - rx) - th)));
            }
            /* Branches start once the trunk has grown past their fork point. */
            int nb = 1 + Math.min(2, (int) (hash01(js, 3, 4) * 3));
            float sideSign = hash01(js, 3, 5) < 0.5f ? -1f : 1f;
            for (int b = 0; b < nb; b++) {
                int bsd = js + (b + 1) * 3331;
                // The fork index is clamped to 1..n-2, so j0-1 and j0+1 exist for the local
                // direction.
                int j0 = Mth.m_14045_(Math.round((0.22f + 0.5f * hash01(bsd, 4, 1)) * (n - 1)), 1, n - 2);
                float uj = (float) j0 / (n - 1);
                if (grow <= uj) continue;
                // Once the trunk passes the fork, the branch grows 1.6 times as fast. For example,
                // uj 0.5 and grow 0.8 give (0.3 / 0.5) × 1.6 = 0.96.
                float gb = Mth.m_14036_((grow - uj) / (1f - uj) * 1.6f, 0f, 1f);
                float local = (float) Mth.m_14136_(MY[j0 + 1] - MY[j0 - 1], MX[j0 + 1] - MX[j0 - 1]);
                float bth = local + sideSign * (b % 2 == 0 ? 1f : -1f) * (0.35f + 0.55f * hash01(bsd, 4, 2));
                float blen = fitReach(MX[j0], MY[j0], bth, (0.30f + 0.30f * hash01(bsd, 4, 3)) * reach * (1f - 0.4f * uj));
                // Uses 4 to 6 points, within BRANCH_PTS.
                int bn = BRANCH_PTS - 2 + Math.min(2, (int) (hash01(bsd, 4, 4) * 3));
                jag(BRX, BRY, bn, MX[j0], MY[j0], bth, blen, 0.18f, bsd);
                // Branches forking further out are thinner and fainter.
                float bw = (0.075f - 0.045f * uj) * 0.75f;
                float ba = (1f - 0.45f * uj) * 0.9f;
                /* half the branches carry a sub-branch, grown past its own fork point */
                if (hash01(bsd, 4, 5) < 0.5f) {
                    int sj = Mth.m_14045_(Math.round((0.35f + 0.30f * hash01(bsd, 5, 1)) * (bn - 1)), 1, bn - 2);
                    float us = (float) sj / (bn - 1);
                    if (gb > us) {
                        float gs = Mth.m_14036_((gb - us) / (1f - us) * 1.6f, 0f, 1f);
                        float sl = (float) Mth.m_14136_(BRY[sj + 1] - BRY[sj - 1], BRX[sj + 1] - BRX[sj - 1]);
                        float sth = sl + (hash01(bsd, 5, 2) < 0.5f ? -1f : 1f) * (0.30f + 0.50f * hash01(bsd, 5, 3));
                        float slen = fitReach(BRX[sj], BRY[sj], sth, (0.45f + 0.15f * hash01(bsd, 5, 4)) * blen);
                        // Uses 3 or 4 points, within SUB_PTS.
                        int sn = SUB_PTS - 1 + (hash01(bsd, 5, 5) < 0.5f ? 0 : 1);
                        jag(SBX, SBY, sn, BRX[sj], BRY[sj], sth, slen, 0.2f, bsd + 99);
                        bolt(out, m, SBX, SBY, sn, gs, (bw + (0.016f - bw) * us) * 0.7f, 0.012f, (ba + (0.3f - ba) * us) * 0.85f, 0.25f, alpha);
                        frameBranches++; // the sub-branch counts
                    }
                }
                bolt(out, m, BRX, BRY, bn, gb, bw, 0.016f, ba, 0.3f, alpha);
                frameBranches++;
            }
            // the trunk
            bolt(out, m, MX, MY, n, grow, 0.075f, 0.03f, 1f, 0.55f, alpha);
        }
        return k;
    }

    /** Shorten `want` so a path from (x, y) along th stays inside the face window. */
    static float fitReach(float x, float y, float th, float want) {
        float c = Mth.m_14089_(th), s = Mth.m_14031_(th), lim = Float.MAX_VALUE;
        // The limit is the distance along th to each face-window edge. For example, x = 1 and th =
        // 0 give (3.85 - 1) = 2.85, so want is cut to 2.565 or less.
        if (c > 1e-4f) lim = Math.min(lim, (FACE_X - x) / c);
        else if (c < -1e-4f) lim = Math.min(lim, (-FACE_X - x) / c);
        if (s > 1e-4f) lim = Math.min(lim, (FACE_BOTTOM - y) / s);
        else if (s < -1e-4f) lim = Math.min(lim, (FACE_TOP - y) / s);
        // It keeps 90% of the room left and never returns less than 0.2 px, even at the window
        // edge.
        return Math.max(0.2f, Math.min(want, lim * 0.9f));
    }

    /** Midpoint-displacement jag from (x0,y0) along th, length `len`. */
    static void jag(float[] xs, float[] ys, int n, float x0, float y0, float th,
                    float len, float amp, int seed) {
        float c = Mth.m_14089_(th), s = Mth.m_14031_(th);
        // start pinned, end nudged, then divide and displace
        OFS[0] = 0f;
        // The far end drifts at most ±5% of len off the straight line.
        OFS[n - 1] = (hash01(seed, 6, 1) - 0.5f) * 0.10f * len;
        displace(OFS, 0, n - 1, amp * len, seed, 0);
        // A second, finer jitter is added, then each offset is held within ±24% of len.
        for (int i = 1; i < n - 1; i++) OFS[i] = Mth.m_14036_(OFS[i] + (hash01(seed, 7, i) - 0.5f) * 0.06f * len, -0.24f * len, 0.24f * len);
        for (int i = 0; i < n; i++) {
            // interior points get jittered positions along the path
            float u = (i == 0 || i == n - 1) ? (float) i / (n - 1) : (i + (hash01(seed, 8, i) - 0.5f) * 0.5f) / (n - 1);
            // Points are also clamped into the face window, so the jag cannot leave the face.
            xs[i] = Mth.m_14036_(x0 + c * len * u - s * OFS[i], -FACE_X, FACE_X);
            ys[i] = Mth.m_14036_(y0 + s * len * u + c * OFS[i], FACE_TOP, FACE_BOTTOM);
        }
    }
    private static void displace(float[] o, int lo, int hi, float amp, int seed, int depth) {
        // Stops when no index lies between lo and hi.
        if (hi - lo < 2) return;
        int mid = (lo + hi) >>> 1;
        // The mid point is the average of the ends, plus up to ±amp. amp shrinks by 0.55 at each
        // level.
        o[mid] = (o[lo] + o[hi]) * 0.5f + (hash01(seed, 20 + mid, 13 + depth) * 2f - 1f) * amp;
        displace(o, lo, mid, amp * 0.55f, seed, depth + 1);
        displace(o, mid, hi, amp * 0.55f, seed, depth + 1);
    }

    /** A bolt drawn over its first g fraction, core plus halo. */
    private static void bolt(VertexConsumer out, Matrix4f m, float[] xs, float[] ys,
                             int n, float g, float w0, float w1, float a0, float a1, float alpha) {
        if (g <= 0 || n < 2) return;
        // For example, n = 10 and g = 0.5 give f = 4.5. Points 0 to 4 are used, plus a tip halfway
        // to point 5.
        float f = Math.min(1f, g) * (n - 1);
        int k = Math.min(n - 1, (int) f);
        float frac = f - k;
        int cnt = 0;
        for (int i = 0; i <= k; i++) {
            float u = (float) i / (n - 1);
            TX[cnt] = xs[i]; TY[cnt] = ys[i];
            TW[cnt] = w0 + (w1 - w0) * u; TA[cnt] = a0 + (a1 - a0) * u;
            cnt++;
        }
        // A tip of 2% of a segment or less is dropped.
        if (k < n - 1 && frac > 0.02f) { // partial tip segment
            float u = f / (n - 1);
            TX[cnt] = xs[k] + (xs[k + 1] - xs[k]) * frac;
            TY[cnt] = ys[k] + (ys[k + 1] - ys[k]) * frac;
            TW[cnt] = w0 + (w1 - w0) * u; TA[cnt] = a0 + (a1 - a0) * u;
            cnt++;
        }
        if (cnt < 2) return;
        // The core is drawn at the stored widths and the halo at three times them with 42% alpha,
        // fading from the root's width and alpha toward the tip's.
        ribbonTaper(out, m, cnt, 1f, alpha, 0.93f, 0.97f, 1f);
        ribbonTaper(out, m, cnt, 3.0f, alpha * 0.42f, 0.40f, 0.65f, 1f);
    }

    /** A burst's root flash: four crossing bars. */
    private static void burstFlash(VertexConsumer out, Matrix4f m, float x, float y,
                                   float a, int seed) {
        float a0 = hash01(seed, 9, 1) * 3.1415927f;
        for (int k = 0; k < 4; k++) {
            // The four bars are 45° apart, alternating long and short, and squashed vertically to
            // 0.7.
            float ang = a0 + k * 0.7853982f;
            float r = (k % 2 == 0 ? 0.36f : 0.22f) * (0.8f + 0.4f * a);
            float dx = Mth.m_14089_(ang) * r, dy = Mth.m_14031_(ang) * r * 0.7f;
            // This uses the same TX/TY/TW/TA scratch as bolt(). That only works because each call
            // draws before the next one fills the buffers.
            TX[0] = x - dx; TY[0] = y - dy; TX[1] = x + dx; TY[1] = y + dy;
            TW[0] = TW[1] = 0.07f; TA[0] = TA[1] = 1f;
            ribbonTaper(out, m, 2, 1f, a, 0.95f, 0.98f, 1f);
            ribbonTaper(out, m, 2, 3.4f, a * 0.5f, 0.45f, 0.70f, 1f);
        }
    }

    static float wrapPi(float v) {
        float w = wrap2pi(v);
        // The result lies in (-π, π].
        return w > 3.1415927f ? w - 6.2831855f : w;
    }
    static float wrap2pi(float v) {
        float w = v % 6.2831855f;
        // Java's % keeps the sign of v, so a negative remainder is moved into [0, 2π).
        return w < 0 ? w + 6.2831855f : w;
    }

    /** Mitered tapered ribbon over the TX/TY/TW/TA buffers in the head's front plane. */
    private static void ribbonTaper(VertexConsumer out, Matrix4f m, int n, float wMul, float aMul,
                                    float r, float g, float b) {
        float z = wMul <= 1f ? -4.17f : BOLT_Z; // the core sits just in front of the halo
        float plx = 0, ply = 0, prx = 0, pry = 0, pa = 0, lnx = 0, lny = 0;
        boolean have = false;
        for (int i = 0; i < n; i++) {
            float sx = 0, sy = 0, inx = 0, iny = 0;
            boolean in = false;
            if (i > 0) {
                float dx = TX[i] - TX[i - 1], dy = TY[i] - TY[i - 1];
                float l = Mth.m_14116_(dx * dx + dy * dy);
                if (l >= 1e-4f) {
                    inx = -dy / l; iny = dx / l;
                    sx += inx; sy += iny; in = true;
                }
            }
            if (i + 1 < n) {
                float dx = TX[i + 1] - TX[i], dy = TY[i + 1] - TY[i];
                float l = Mth.m_14116_(dx * dx + dy * dy);
                if (l >= 1e-4f) {
                    sx += -dy / l; sy += dx / l;
                    if (!in) { inx = -dy / l; iny = dx / l; in = true; }
                }
            }
            float sl = Mth.m_14116_(sx * sx + sy * sy);
            float miter = 1f, jx, jy;
            if (sl < 1e-3f) {
                // A point whose neighbouring segments both have zero length is skipped until some
                // direction is known. After that it reuses the last one.
                if (!in && !have) continue;
                jx = in ? inx : lnx; jy = in ? iny : lny;
            } else {
                jx = sx / sl;
                jy = sy / sl;
                // The miter is 1 / cos of the half turn, capped at 2×, so sharp turns do not
                // spike.
                if (in) miter = 1f / Math.max(0.5f, jx * inx + jy * iny);
            }
            float h = TW[i] * wMul * 0.5f * miter;
            float ca = TA[i] * aMul;
            float clx = TX[i] + jx * h, cly = TY[i] + jy * h;
            float crx = TX[i] - jx * h, cry = TY[i] - jy * h;
            // Each point after the first closes one quad with the previous point's pair.
            if (have) {
                headPut(out, m, prx, pry, z, r, g, b, pa);
                headPut(out, m, plx, ply, z, r, g, b, pa);
                headPut(out, m, clx, cly, z, r, g, b, ca);
                headPut(out, m, crx, cry, z, r, g, b, ca);
            }
            plx = clx; ply = cly; prx = crx; pry = cry; pa = ca; lnx = jx; lny = jy;
            have = true;
        }
    }
    private static void headPut(VertexConsumer out, Matrix4f m, float x, float y,
                                float z, float r, float g, float b, float a) {
        V4.set(x / 16f, y / 16f, z / 16f, 1f);
        m.transform(V4);
        out.m_5483_(V4.x(), V4.y(), V4.z()).m_85950_(r, g, b, a).m_5752_();
    }

    /* ------------------------------- gear -------------------------------- */

    /**
     * The suit's gear as thick plates: each plate is a polygon in part
     * pixels, extruded along its normal, with both caps and side walls,
     * skinned to the part's bend.
     */
    static final class Gear {
        record Plate(int part, int piece, int region, float[] p, float[] uv, float thick) {}

        private static Plate[] wide, slim;

        /**
         * Two plate sets are built lazily and cached, because the shoulder pieces depend on arm
         * width.
         */
        static Plate[] plates(boolean slimArms) {
            if (slimArms) {
                if (slim == null) slim = build(true);
                return slim;
            }
            if (wide == null) wide = build(false);
            return wide;
        }

        private static Plate[] build(boolean slimArms) {
            List<Plate> out = new ArrayList<>();
            final int CHEST = 1, FEET = 4;
            final int BODY = 0, RARM = 1, LARM = 2, RLEG = 3, LLEG = 4;

            /* chest emblem halves */
            for (int s = 0; s < 2; s++) {
                float xo = -3.98f, xi = -3.62f;
                add(out, BODY, CHEST, 0, s == 1, new float[] {
                    xo, 0.25f, -2.3f, xo, 0.25f, 2.3f, xi, -1.3f, 1.95f,
                    xi, -1.45f, -0.4f, xi, -1.05f, -1.85f,
                }, new float[] { 0f, 1, 1, 1, 1, 0, 0.55f, 0, 0, 0.2f }, 0.30f);
            }

            /* shoulder pieces on each arm */
            float w = slimArms ? 3f : 4f;
            // Shoulder x is placed from the arm width: 4 px wide gives xo = -3.48, and 3 px slim
            // gives xo = -2.48.
            float xo = 1f - w - 0.48f, xc = 1f - w * 0.5f, hw = w * 0.5f;
            for (int side = 0; side < 2; side++) {
                int part = side == 0 ? RARM : LARM;
                boolean mirror = side == 1;
                add(out, part, CHEST, 1, mirror, new float[] {
                    xo, 6.9f, -1.5f, xo, 6.9f, 0.9f, xo - 0.32f, 5.5f, 0.55f,
                    xo - 0.62f, 4.25f, -0.35f, xo - 0.30f, 5.60f, -1.25f,
                }, new float[] { 0f, 1, 1, 1, 1, 0.5f, 0.55f, 0, 0, 0.5f }, 0.22f);
                add(out, part, CHEST, 1, mirror, new float[] {
                    xo, 6.95f, 0.95f, xo, 6.95f, 1.75f, xo - 0.40f, 5.15f, 1.45f,
                }, new float[] { 0f, 1, 1, 1, 0.5f, 0 }, 0.20f);
            }

            /* knee plates on each leg */
            for (int side = 0; side < 2; side++) {
                int part = side == 0 ? RLEG : LLEG;
                boolean mirror = side == 1;
                float zf = -2.4199998f;
                add(out, part, FEET, 2, mirror, new float[] {
                    -1.75f, 7.10f, zf, 1.75f, 7.10f, zf, 1.80f, 5.70f, zf - 0.22f,
                    0.00f, 4.15f, zf - 0.62f, -1.80f, 5.70f, zf - 0.22f,
                }, new float[] { 0f, 1, 1, 1, 1, 0.48f, 0.5f, 0, 0, 0.48f }, 0.30f);
                float xl = -2.4199998f;
                add(out, part, FEET, 1, mirror, new float[] {
                    xl, 7.40f, -1.40f, xl, 7.40f, 0.90f, xl - 0.35f, 5.60f, -0.60f,
                }, new float[] { 0f, 1, 1, 1, 0.5f, 0 }, 0.22f);
            }
            return out.toArray(new Plate[0]);
        }

        private static void add(List<Plate> out, int part, int piece, int region,
                                boolean mirror, float[] p, float[] uv, float thick) {
            float[] q = p.clone();
            float[] u = uv.clone();
            if (mirror) {
                int n = q.length / 3;
                // For example, x = 1.75 becomes -1.75.
                for (int i = 0; i < n; i++) q[i * 3] = -q[i * 3]; // mirror X (winding flips too)
                // reverse the vertex order to restore the winding, with the uvs
                float[] r = new float[q.length];
                float[] ru = new float[u.length];
                for (int i = 0; i < n; i++) {
                    System.arraycopy(q, (n - 1 - i) * 3, r, i * 3, 3);
                    System.arraycopy(u, (n - 1 - i) * 2, ru, i * 2, 2);
                }
                q = r;
                u = ru;
            }
            out.add(new Plate(part, piece, region, q, u, thick));
        }

        private static final float[] Q = new float[3]; // posed point
        private static final float[] NRM = new float[3]; // the emit normal, set before its quad

        /**
         * Draw the plates of the worn pieces on each visible body part,
         * following the body bend. Returns quads drawn.
         */
        static int draw(PoseStack pose, VertexConsumer out, PlayerModel<?> parent,
                        AnimationApplier anim, int mask, boolean slimArms, int light, int overlay) {
            int quads = 0;
            for (int part = 0; part < 5; part++) {
                ModelPart mp = switch (part) {
                    case 0 -> parent.f_102810_;
                    case 1 -> parent.f_102811_;
                    case 2 -> parent.f_102812_;
                    case 3 -> parent.f_102813_;
                    default -> parent.f_102814_;
                };
                // Hidden parts are skipped, so a part switched off by the caller gets no plates.
                if (!mp.f_104207_) continue;

                boolean any = false;
                for (Plate pl : plates(slimArms)) {
                    if (pl.part() == part && (mask & pl.piece()) != 0) { any = true; break; }
                }
                // The pose push is skipped for parts with no worn plate.
                if (!any) continue;
                pose.m_85836_();
                try {
                    // The body and both arms follow the body bend first. Legs do not.
                    if (part <= 2) bodyBend(pose, anim);
                    mp.m_104299_(pose);
                    String bendName = part == 1 ? "rightArm" : part == 2 ? "leftArm"
                        : part == 3 ? "rightLeg" : part == 4 ? "leftLeg" : null;
                    AbsoluteBlast40.bendOf(bendName == null ? null : anim, bendName == null ? "body" : bendName);
                    float cx = part == 1 ? (slimArms ? -0.5f : -1f) : part == 2 ? (slimArms ? 0.5f : 1f) : 0f;
                    // The bend centre is 4 px down on body and arms and 6 px on legs. cx shifts
                    // with slim arms to stay on the arm's centre.
                    float cy = part <= 2 ? 4f : 6f;
                    PoseStack.Pose last = pose.m_85850_();
                    for (Plate pl : plates(slimArms)) {
                        if (pl.part() != part || (mask & pl.piece()) == 0) continue;
                        // Body plates get a NaN centre, which point() treats as unbent.
                        quads += plate(out, last.m_252922_(), last.m_252943_(), pl, part == 0 ? Float.NaN : cx, cy, light, overlay);
                    }
                } finally {
                    pose.m_85849_();
                }
            }
            return quads;
        }

        /** The arm plates alone, drawn on a given arm part without bending. */
        static int drawArm(PoseStack pose, VertexConsumer out, ModelPart arm,
                           boolean right, boolean slimArms, int light, int overlay) {
            int part = right ? 1 : 2;
            int quads = 0;
            pose.m_85836_();
            try {
                arm.m_104299_(pose);
                AbsoluteBlast40.bendOf(null, "rightArm");
                PoseStack.Pose last = pose.m_85850_();
                for (Plate pl : plates(slimArms)) {
                    if (pl.part() != part) continue;
                    // A NaN centre leaves these plates unbent.
                    quads += plate(out, last.m_252922_(), last.m_252943_(), pl, Float.NaN, 0f, light, overlay);
                }
            } finally {
                pose.m_85849_();
            }
            return quads;
        }

        private static int plate(VertexConsumer out, Matrix4f m, Matrix3f nm, Plate pl,
                                 float cx, float cy, int light, int overlay) {
            float[] p = pl.p();
            int n = p.length / 3;
            float nx = 0, ny = 0, nz = 0; // Newell normal
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                nx += (p[i * 3 + 1] - p[j * 3 + 1]) * (p[i * 3 + 2] + p[j * 3 + 2]);
                ny += (p[i * 3 + 2] - p[j * 3 + 2]) * (p[i * 3] + p[j * 3]);
                nz += (p[i * 3] - p[j * 3]) * (p[i * 3 + 1] + p[j * 3 + 1]);
            }
            float nl = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
            // A degenerate polygon has no normal and draws nothing.
            if (nl < 1e-6f) return 0;

            nx /= nl; ny /= nl; nz /= nl;
            float t = pl.thick();
            float[] top = new float[n * 3], bot = new float[n * 3];
            for (int i = 0; i < n; i++) {
                point(p[i * 3], p[i * 3 + 1], p[i * 3 + 2], cx, cy);
                top[i * 3] = Q[0]; top[i * 3 + 1] = Q[1]; top[i * 3 + 2] = Q[2];
                // The bottom cap is the top pushed back along the normal by the plate's thickness.
                point(p[i * 3] - nx * t, p[i * 3 + 1] - ny * t, p[i * 3 + 2] - nz * t, cx, cy);
                bot[i * 3] = Q[0]; bot[i * 3 + 1] = Q[1]; bot[i * 3 + 2] = Q[2];
            }
            // The region picks a quarter of the texture: 0 is top-left, 1 top-right, 2
            // bottom-left, 3 bottom-right. Plate uvs are scaled into it.
            float u0 = (pl.region() % 2) * 0.5f, v0 = (pl.region() / 2) * 0.5f;
            float[] uv = pl.uv();
            int quads = 0;
            /* caps: fan from corner 0, each triangle as a quad with a doubled vertex */
            for (int face = 0; face < 2; face++) {
                float[] v = face == 0 ? top : bot;
                float s = face == 0 ? 1f : -1f;
                // The normal must be set before the quad's vertices, since emit reads NRM.
                normal(nm, nx * s, ny * s, nz * s);
                for (int i = 1; i + 1 < n; i++) {
                    // The bottom cap swaps b and c, reversing its winding to face the other way.
                    int a = 0, b = face == 0 ? i : i + 1, c = face == 0 ? i + 1 : i;
                    emit(out, m, v, a, u0 + uv[a * 2] * 0.5f, v0 + uv[a * 2 + 1] * 0.5f, light, overlay);
                    emit(out, m, v, b, u0 + uv[b * 2] * 0.5f, v0 + uv[b * 2 + 1] * 0.5f, light, overlay);
                    emit(out, m, v, c, u0 + uv[c * 2] * 0.5f, v0 + uv[c * 2 + 1] * 0.5f, light, overlay);
                    // The repeated third vertex turns each fan triangle into a degenerate quad, so
                    // the stream stays in groups of four.
                    emit(out, m, v, c, u0 + uv[c * 2] * 0.5f, v0 + uv[c * 2 + 1] * 0.5f, light, overlay);
                    quads++;
                }
            }
            /* side walls: one quad per edge; normal = edge x plate normal */
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float ex = top[j * 3] - top[i * 3], ey = top[j * 3 + 1] - top[i * 3 + 1], ez = top[j * 3 + 2] - top[i * 3 + 2];
                float wx = ey * nz - ez * ny, wy = ez * nx - ex * nz, wz = ex * ny - ey * nx;
                float wl = Mth.m_14116_(wx * wx + wy * wy + wz * wz);
                // An edge of zero length makes no wall.
                if (wl < 1e-6f) continue;
                normal(nm, wx / wl, wy / wl, wz / wl);
                // Every wall takes the same fixed patch of the texture, u 0.76 to 0.98 and v 0.60
                // to 0.90.
                emit(out, m, top, i, 0.76f, 0.60f, light, overlay);
                emit(out, m, bot, i, 0.76f, 0.90f, light, overlay);
                emit(out, m, bot, j, 0.98f, 0.90f, light, overlay);
                emit(out, m, top, j, 0.98f, 0.60f, light, overlay);
                quads++;
            }
            return quads;
        }

        /** A plate point in model units, bent below the part's bend centre. */
        private static void point(float x, float y, float z, float cx, float cy) {
            // Points at or above the bend centre, or with a NaN centre, only change units from
            // pixels to blocks.
            if (Float.isNaN(cx) || y <= cy) { Q[0] = x / 16f; Q[1] = y / 16f; Q[2] = z / 16f; return; }
            float[] b = AbsoluteBlast40.bent(x / 16f, y / 16f, z / 16f, cx / 16f, cy / 16f);
            Q[0] = b[0]; Q[1] = b[1]; Q[2] = b[2];
        }

        private static void normal(Matrix3f nm, float x, float y, float z) {
            V3.set(x, y, z);
            nm.transform(V3);
            NRM[0] = V3.x(); NRM[1] = V3.y(); NRM[2] = V3.z();
        }

        private static void emit(VertexConsumer out, Matrix4f m, float[] v, int i,
                                 float u, float vv, int light, int overlay) {
            V4.set(v[i * 3], v[i * 3 + 1], v[i * 3 + 2], 1f);
            m.transform(V4);
            out.m_5954_(V4.x(), V4.y(), V4.z(), 1f, 1f, 1f, 1f, u, vv, overlay, light, NRM[0], NRM[1], NRM[2]);
        }
    }

    private static final org.joml.Vector3f V3 = new org.joml.Vector3f();

    /* ------------------------------ helpers ------------------------------ */

    static float hash01(int a, int b, int c) {
        // A result depends only on (a, b, c), which keeps strikes stable within a window. Integer
        // overflow here wraps as in Java.
        int h = a * 374761393 + b * 668265263 + c * 1440662683;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= (h >>> 16);
        // The result is 24 bits over 16777215, so it lies in [0, 1] and can be exactly 1.
        return (h & 0xFFFFFF) / 16777215f;
    }
    static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    /**
     * Smoothstep on a clamped input: 0 gives 0, 0.5 gives 0.5, and 1 gives 1.
     */
    static float smooth(float x) { float t = clamp01(x); return t * t * (3f - 2f * t); }
    static float sq(float v) { return v * v; }

    /* ---------------------------- render types --------------------------- */

    /** Additive, untextured arc render type. */
    static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean aff, boolean sort, Runnable start, Runnable end) {
            super(n, f, m, b, aff, sort, start, end);
        }
        private static RenderType arc;
        static RenderType arc() {
            // Built on first use and reused after that.
            if (arc == null) arc = RenderType.m_173215_("brivilia_shazam42_arc",
                DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 8192, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173091_)
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

            return arc;
        }
    }

    /* ------------------------- armour-stand layer ------------------------ */

    /** Draws the Shazam suit pieces, gear and chest arcs on armour stands, fully transformed. */
    static final class StandLayer extends RenderLayer<ArmorStand, ArmorStandArmorModel> {
        private final PlayerModel<AbstractClientPlayer> model;

        StandLayer(RenderLayerParent<ArmorStand, ArmorStandArmorModel> parent, EntityModelSet models) {
            super(parent);
            model = new PlayerModel<>(models.m_171103_(ClientEvents.SUIT), false);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                            ArmorStand stand, float limbSwing, float limbAmount,
                            float partial, float age, float headYaw, float headPitch) {
            int mask = bodyMask(stand);
            if (mask == 0 || stand.m_20145_()) return;

            PlayerModel<AbstractClientPlayer> m = model;
            ArmorStandArmorModel parent = m_117386_();
            // The stand's model state and part poses are copied into the player-shaped model on
            // every draw.
            m.f_102610_ = parent.f_102610_; // copy the stand's state and pose
            m.f_102817_ = false;
            m.f_102609_ = false;
            m.f_102608_ = 0f;
            m.f_102808_.m_104315_(parent.f_102808_);
            m.f_102810_.m_104315_(parent.f_102810_);
            m.f_102811_.m_104315_(parent.f_102811_);
            m.f_102812_.m_104315_(parent.f_102812_);
            m.f_102813_.m_104315_(parent.f_102813_);
            m.f_102814_.m_104315_(parent.f_102814_);
            /* head, hat and overlay layers stay hidden */
            ModelPart f_102808_ = m.f_102808_, f_102809_ = m.f_102809_;
            m.f_103378_.f_104207_ = false; f_102809_.f_104207_ = false;
            f_102808_.f_104207_ = false;
            ModelPart f_103374_ = m.f_103374_;
            m.f_103375_.f_104207_ = false; f_103374_.f_104207_ = false;
            ModelPart f_103376_ = m.f_103376_;
            m.f_103377_.f_104207_ = false; f_103376_.f_104207_ = false;

            int overlay = LivingEntityRenderer.m_115338_(stand, 0f);
            // Progress 1 means the suit is never clipped on stands, and stands get no power or
            // glow.
            beginSuit(stand, partial, 1f, pose); // stands are always fully transformed

            SuitRelief26.clearBends();
            SuitRelief26.clearGlow();
            SuitStyle s = SuitStyle.SHAZAM;
            SuitRelief26.setWorn(
                (mask & 1) != 0 ? s : null,
                (mask & 2) != 0 ? s : null,
                (mask & 4) != 0 ? s : null);
            ResourceLocation glow = Suit2025.glowTexture(s, false);
            try {
                for (int piece : new int[] { 1, 2, 4 }) {
                    if ((mask & piece) == 0) continue;
                    // Piece 1 draws body and arms, piece 2 body and legs, and piece 4 legs only.
                    m.f_102810_.f_104207_ = piece != 4;
                    m.f_102811_.f_104207_ = m.f_102812_.f_104207_ = piece == 1;
                    m.f_102813_.f_104207_ = m.f_102814_.f_104207_ = piece != 1;
                    SuitRelief26.renderPiece(m, pose,
                        buffers.m_6299_(RenderType.m_110458_(Suit2025.pieceTexture(s, piece, false))),
                        light, overlay, 1f, 1f, 1f, 1f, null, false, piece, s, glow != null && piece == 1);
                    if (piece == 1) {
                        // After piece 1, only the arms stay visible, so the hands texture lands on
                        // the arms alone.
                        m.f_102810_.f_104207_ = false;
                        ModelPart f_102813_ = m.f_102813_;
                        m.f_102814_.f_104207_ = false; f_102813_.f_104207_ = false;
                        hands(m, pose, buffers, light, overlay, false);
                    }
                }
                if (glow != null && SuitRelief26.glowPending()) {
                    SuitRelief26.drawGlow(buffers.m_6299_(RenderType.m_234338_(glow)), true);
                    boltPulse(buffers, false);
                }
            } finally {
                ModelPart f_102810_ = m.f_102810_, f_102811_ = m.f_102811_, f_102812_ = m.f_102812_, f_102813_ = m.f_102813_;
                // All five parts are restored to visible even if a piece draw throws, because the
                // model is reused on the next call.
                m.f_102814_.f_104207_ = true; f_102813_.f_104207_ = true;
                f_102812_.f_104207_ = true; f_102811_.f_104207_ = true;
                f_102810_.f_104207_ = true;
                SuitRelief26.clearGlow();
                SuitRelief26.clearWorn();
            }

            Gear.draw(pose, buffers.m_6299_(RenderType.m_110458_(SuitHead40.ensure(GEAR))), m, null, mask, false, light, overlay);
            if ((mask & 1) != 0) boltArcs(pose, buffers, m, null, 1f);
            standFrames++;
        }
    }

    /** Stand layer draws. */
    public static long standFrames;

    /** Adds the Shazam layer to the armour-stand renderer. */
    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "brivilia",
        bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ShazamSetup42 {
        /** Armour-stand layers added. */
        public static int standLayers;

        private ShazamSetup42() {}
        @SubscribeEvent
        public static void addShazamStandLayer42(EntityRenderersEvent.AddLayers event) {
            try {
                LivingEntityRenderer<ArmorStand, ArmorStandArmorModel> r = event.getRenderer(EntityType.f_20529_);
                // A missing renderer is skipped. Any failure is logged and the armour stand keeps
                // its usual layers.
                if (r != null) { r.m_115326_(new StandLayer(r, event.getEntityModels())); standLayers++; }
            } catch (Throwable t) {
                LOGGER.warn("Superman Rise: Shazam armour-stand layer not added", t);
            }
        }
    }
}
