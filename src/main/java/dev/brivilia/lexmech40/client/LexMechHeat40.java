/*
 * Keeps, on the client, a small pool of heat spots for each mech entity, fed by player beams that
 * are traced every client tick and by the addHeat and burn entry points. Each spot is stored in
 * its part's local model-pixel frame, so it follows the animated part. clientTick runs the beams
 * first, so a beam's pending heat lands in the same tick; it then cools, expires and smokes the
 * spots. Ray, snap and projection helpers share static scratch arrays filled by pose(), so pose
 * must run for a mech before its parts are transformed, and each call overwrites the shared Hit
 * results. render and renderPiece project each spot as stacked textured quads onto its part's
 * boxes, using a generated texture and a premultiplied-alpha render type.
 */
package dev.brivilia.lexmech40.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.HeatVisionRenderer;
import dev.brivilia.lexmech40.LexMech40;
import dev.brivilia.lexmech40.LexMechGeo40;
import dev.brivilia.lexmech40.LexMechNet40;
import dev.brivilia.lexmech40.LexMechParts41;
import dev.brivilia.lexmech40.LexMechPose40;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * LexMech 4.0 heat spots.
 *
 * <p>Beam impacts keep a small pool of merged spots per mech. Coordinates stay
 * local to the impacted part and the quads are projected onto that part's
 * boxes. Live beams feed short pulses; stored heat cools down. Very hot spots
 * emit smoke wisps along the surface normal. Blast dwell adds a pulsing surge
 * on top of the normal spot.</p>
 */
public final class LexMechHeat40 {
    /**
     * Heat is counted in seconds of beam time and maps to draw intensity between these two bounds:
     * at 2 or below a spot is invisible, and at 5 it is at full strength. FULL_AT also caps the
     * stored heat in clientTick and the seconds taken by addHeat.
     */
    public static final float VISIBLE_AT = 2f;
    public static final float FULL_AT = 5f;
    /**
     * Cooling runs at 0.025 per tick, so a spot at 5 needs 120 idle ticks to drop below VISIBLE_AT
     * and 200 ticks to reach zero.
     */
    public static final float COOL_PER_SECOND = 0.5f;
    /**
     * Limit per mech; once it is reached, feed reuses the spot with the least heat plus pending
     * heat.
     */
    public static final int MAX_SPOTS = 16;
    /**
     * Beam radii are in blocks; beam multiplies them by 16 into model pixels, giving 8 px for heat
     * vision and 12.8 px for blasts.
     */
    public static final float HEAT_VISION_RADIUS = 0.5f;
    public static final float BLAST_RADIUS = 0.8f;

    static final float TICK_SECONDS = 1f / 20f;
    /**
     * Intensity at which a spot starts to smoke, reached at heat 2 + 0.72 × 3 = 4.16; profile also
     * starts its edge fade at this value.
     */
    static final float WISP_FROM = 0.72f;
    /**
     * Falloff constant of the Gaussian in profile: at half the radius the weight is exp(-0.75),
     * about 0.47.
     */
    static final float K = 3f;
    static final float LIFT = 0.04f; // pixels above the hull
    /**
     * Peak alpha of the dark shadow layer in draw, reached once intensity is 0.42 or more.
     */
    static final float TINT = 0.86f;

    /**
     * Colour ramp stops of {intensity, r, g, b}, which must ascend in intensity; ramp blends the
     * two stops around k, so k = 0.575 gives r = 0.615, halfway between 0.47 and 0.76.
     */
    static final float[][] BODY = {
            {0.00f, 0.00f, 0.000f, 0.000f}, {0.20f, 0.21f, 0.016f, 0.007f},
            {0.45f, 0.47f, 0.040f, 0.016f}, {0.70f, 0.76f, 0.090f, 0.025f},
            {1.00f, 1.00f, 0.240f, 0.045f}
    };
    /**
     * The first stop sits at 0.45, and draw adds the core layer only above it, so the core starts
     * from black.
     */
    static final float[][] CORE = {
            {0.45f, 0.00f, 0.000f, 0.000f}, {0.80f, 0.20f, 0.050f, 0.010f},
            {1.00f, 0.27f, 0.090f, 0.016f}
    };
    /**
     * Colour of the innermost layer, scaled from zero at intensity 0.85 up to these values at 1.
     */
    static final float[] HINT = {0.12f, 0.10f, 0.03f};

    static final class Spot {
        /**
         * The part index and x, y, z are in the part's local pixel frame; prevRadius and prevHeat
         * hold last tick's values for blending by partial tick; pending is heat that the next tick
         * adds; hold is the number of ticks to wait before cooling; wispIn counts ticks to the
         * next smoke puff; seq is the creation number that phases the surge pulse; angle rotates
         * the texture.
         */
        int part;
        float x, y, z;
        int face;
        float radius, prevRadius, radiusTarget;
        float heat, prevHeat, pending;
        float angle;
        int wispIn;
        int seq;
        int hold;
    }

    static final class MechHeat {
        /**
         * Created on demand by feed under the mech's entity id in MECHS, and removed by clientTick
         * once it is empty or the mech and its wreck pieces are gone.
         */
        final List<Spot> spots = new ArrayList<>(MAX_SPOTS);
    }

    /** Reusable ray result. Coordinates are the module-local impact point. */
    static final class Hit {
        /**
         * A part of -1 means no hit. The value t is the fraction along the tested segment, with 2
         * as the no-hit value; dist is the distance that nearestSurface tracks; face is axis × 2
         * plus 1 for the positive side, so 3 is +y.
         */
        int part = -1;
        int face;
        float lx, ly, lz;
        float t;
        float dist;
    }

    /**
     * Keyed by entity id and cleared whenever the client level object changes.
     */
    static final Map<Integer, MechHeat> MECHS = new HashMap<>();
    static final RandomSource RNG = RandomSource.m_216327_();

    /**
     * The last level seen by clientTick, compared by identity to detect a world switch.
     */
    private static Object level;
    /**
     * Counter shared by all mechs, bumped for each created or reused spot; the clear in clientTick
     * leaves it as it is.
     */
    private static int seq;

    // Diagnostics counters.
    public static long beamTicks, beamHits, blastHits, apiCalls, apiHits, apiMisses;
    public static long spotsCreated, spotsMerged, spotsReplaced, spotsExpired;
    public static long spotsDrawn, quadsDrawn, framesDrawn;
    public static long wisps;
    /**
     * These hold the most recent beam hit that carried heat; the coordinates are the world stop
     * point.
     */
    public static int lastHitPart = -1;
    public static int lastHitFace = -1;
    public static double lastHitX, lastHitY, lastHitZ;

    private LexMechHeat40() {
    }

    /**
     * External entry point. The caller supplies the actual world point;
     * the mod calculates the local point and stable face. The radius is in
     * blocks and at least 2 model pixels; seconds are capped at FULL_AT.
     */
    public static void addHeat(int mechEntityId, double x, double y, double z, float seconds, float radius) {
        // A call is refused when there is no level, the id is not a LexMech40 that passes m_6084_,
        // or seconds or radius is not positive; each refusal counts as a miss.
        apiCalls++;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !(mc.f_91073_.m_6815_(mechEntityId) instanceof LexMech40 m)
                || !m.m_6084_() || seconds <= 0f || radius <= 0f) {
            apiMisses++;
            return;
        }
        // Turns the world point into a part, a local point and a face; null means it is nowhere
        // near the hull.
        Hit h = snap(m, x, y, z);
        if (h == null) {
            apiMisses++;
            return;
        }
        // The radius becomes pixels with a floor of 2, so 0.05 blocks (0.8 px) becomes 2 px, and
        // seconds above 5 are cut to 5.
        feed(m, h.part, h.lx, h.ly, h.lz, h.face,
                Math.max(2f, radius * 16f), Math.min(seconds, FULL_AT));
        apiHits++;
    }

    /**
     * World point where the segment first hits the mech's model boxes.
     * Null when the segment misses the model.
     */
    public static Vec3 surfaceHit(Entity mech, Vec3 from, Vec3 to) {
        // A partial tick of 1 tests against the mech's current pose and position.
        return surfaceHit(mech, from, to, 1f);
    }

    /**
     * On a hit, the result is the point RAY.t of the way from from to to; because RAY is shared,
     * the fraction must be read before any other ray call.
     */
    public static Vec3 surfaceHit(Entity mech, Vec3 from, Vec3 to, float pt) {
        return mech instanceof LexMech40 m && rayModel(m, from, to, RAY, pt)
                ? from.m_165921_(to, RAY.t)
                : null;
    }

    /**
     * Must run once per client tick: beams first add pending heat, then the loop below applies it,
     * so a beam counts in the same tick it hits.
     */
    static void clientTick(Minecraft mc) {
        // A new or null level drops every spot, because entity ids from the old level no longer
        // mean anything.
        if (level != mc.f_91073_) {
            level = mc.f_91073_;
            MECHS.clear();
        }
        ClientLevel lvl = mc.f_91073_;
        if (lvl == null) {
            return;
        }
        // Every player in the level is traced, not just the local one, so beams from others heat
        // mechs as well.
        for (AbstractClientPlayer p : lvl.m_6907_()) {
            beam(lvl, p);
        }
        var it = MECHS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            MechHeat h = e.getValue();
            Entity ent = lvl.m_6815_(e.getKey());
            // A mech whose entity is gone keeps its spots while wreck pieces remain, so
            // renderPiece can still draw them as they cool; smoke needs the live entity.
            LexMech40 m = ent instanceof LexMech40 mm && !ent.m_213877_() ? mm : null;
            if (m == null && !LexMechWreck41.hasPieces(e.getKey())) {
                spotsExpired += h.spots.size();
                it.remove();
                continue;
            }
            boolean hot = false;
            for (var si = h.spots.iterator(); si.hasNext(); ) {
                Spot s = si.next();
                s.prevHeat = s.heat;
                s.prevRadius = s.radius;
                // Pending heat goes in whole, up to the cap: heat 4.98 with pending 0.05 becomes
                // 5. Cooling and hold countdown happen only on ticks without new heat.
                if (s.pending > 0f) {
                    s.heat = Math.min(FULL_AT, s.heat + s.pending);
                    s.pending = 0f;
                } else if (s.hold > 0) s.hold--;
                else s.heat = Math.max(0f, s.heat - COOL_PER_SECOND * TICK_SECONDS);
                // Radius eases 20% of the gap each tick; going from 8 toward 12.8 gives 8.96 after
                // one tick.
                s.radius += (s.radiusTarget - s.radius) * 0.20f;
                // Removal waits until the previous heat is zero too, so the blended render reaches
                // zero before the spot goes.
                if (s.heat <= 0f && s.prevHeat <= 0f) {
                    si.remove();
                    spotsExpired++;
                    continue;
                }
                // The mech smokes when any one spot is at or past WISP_FROM.
                hot |= intensity(s.heat) >= WISP_FROM;
            }
            if (h.spots.isEmpty()) {
                it.remove();
            } else if (hot && m != null) {
                wisps(lvl, m, h);
            }
        }
    }

    private static void beam(ClientLevel lvl, AbstractClientPlayer p) {
        // A player who fails ClientPowers.suited or either of the two entity checks casts no beam.
        if (!ClientPowers.suited(p) || p.m_20145_() || p.m_5833_()) {
            return;
        }
        ClientPowers.AbilityState ab = ClientPowers.getAbilities(p);
        // Ultimate phase 3 and active blast ticks count as beams even without heating, but all
        // three need the renderer's beam intensity of at least 0.05.
        boolean ult = ab.ultimatePhase() == 3;
        boolean blast = ab.blastTicks() > 0;
        if ((!ClientPowers.get(p).heating() && !blast && !ult)
                || HeatVisionRenderer.intensity(p, 1f) < 0.05f) {
            return;
        }
        beamTicks++;
        // Beam reach in blocks: 48 for ultimate, 36 for blast, 32 for plain heat vision.
        int range = ult ? 48 : blast ? 36 : 32;
        Vec3 eye = p.m_20299_(1f);
        Vec3 far = eye.m_82549_(p.m_20252_(1f).m_82490_(range));
        // The ray is clipped against block colliders and ignores fluids; stop is where the blocks
        // end it.
        BlockHitResult bh = lvl.m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 stop = bh.m_82450_();
        LexMech40 best = null;
        if (ult || blast) {
            // blast and ultimate beams take the nearest model hit of any mech
            // along the block-clipped ray.
            float bestT = 2f;
            for (LexMech40 m : lvl.m_6443_(LexMech40.class,
                    new AABB(eye, stop).m_82400_(6), Entity::m_6084_)) {
                if (rayModel(m, eye, stop, RAY, 1f) && RAY.t < bestT) {
                    best = m;
                    bestT = RAY.t;
                    // RAY is overwritten by the next rayModel call, so the winning hit is saved in
                    // BEST.
                    copy(RAY, BEST);
                }
            }
            if (best != null) {
                // Shortens the beam to the hull point, which becomes the recorded stop.
                stop = eye.m_165921_(stop, bestT);
            }
        } else {
            // A plain beam stops at the nearest living entity, compared by squared distance. Only
            // a mech whose model the ray meets carries heat; a nearer non-mech blocker clears
            // best.
            double d0 = eye.m_82557_(stop);
            Vec3 blockEnd = stop;
            for (LivingEntity le : lvl.m_6443_(LivingEntity.class,
                    new AABB(eye, stop).m_82400_(1.0),
                    e -> e != p && e.m_6084_() && e.m_6087_() && !e.m_5833_() && !e.m_20365_(p))) {
                // Fallback hit on the entity's box grown by 0.15; for a mech it is replaced by the
                // model hit when there is one.
                var o = le.m_20191_().m_82400_(0.15D).m_82371_(eye, stop);
                boolean plate = false;
                // Each mech is tested against the full block-clipped ray, not the shortened stop,
                // so the model point is independent of the order of the entity list.
                if (le instanceof LexMech40 m && rayModel(m, eye, blockEnd, RAY, 1f)) {
                    o = java.util.Optional.of(eye.m_165921_(blockEnd, RAY.t));
                    plate = true;
                }
                if (o.isPresent() && eye.m_82557_(o.get()) < d0) {
                    stop = o.get();
                    d0 = eye.m_82557_(stop);
                    // A mech whose box is hit but whose model is missed still blocks the beam, but
                    // it leaves best null, so nothing heats.
                    best = plate ? (LexMech40) le : null;
                    if (plate) {
                        copy(RAY, BEST);
                    }
                }
            }
        }
        if (best == null) {
            return;
        }
        beamHits++;
        if (blast || ult) {
            blastHits++;
        }
        lastHitPart = BEST.part;
        lastHitFace = BEST.face;
        lastHitX = stop.f_82479_;
        lastHitY = stop.f_82480_;
        lastHitZ = stop.f_82481_;
        // Each beam tick adds one tick (0.05 s) of heat. Because feed keeps the largest pending
        // value, several beams on one spot in the same tick still add 0.05.
        feed(best, BEST.part, BEST.lx, BEST.ly, BEST.lz, BEST.face,
                (blast || ult ? BLAST_RADIUS : HEAT_VISION_RADIUS) * 16f,
                TICK_SECONDS);
        // The local player's blast hits on a group that isn't broken are
        // reported to the server as a dwell.
        if (blast && !ult && p == Minecraft.m_91087_().f_91074_) {
            // A group below zero means the part belongs to no group and is never reported.
            int g = LexMechParts41.group(BEST.part);
            if (g >= 0 && !LexMechParts41.broken(best.broken(), g)) {
                sendDwell(new LexMechNet40.Dwell(best.m_19879_(),
                        BEST.part, BEST.lx, BEST.ly, BEST.lz));
                // Recorded after the send attempt, whether or not sendDwell actually sent.
                lastDwellGroup = g;
            }
        }
    }

    /** Hottest spot of a part group in world coordinates, or null. */
    static Vec3 hottest(LexMech40 m, int group) {
        // The search picks the spot with the most stored heat among the group's parts; on a tie
        // the earlier spot in the list stays.
        MechHeat h = MECHS.get(m.m_19879_());
        if (h == null) {
            return null;
        }
        Spot best = null;
        for (Spot s : h.spots) {
            if (LexMechParts41.group(s.part) == group
                    && (best == null || s.heat > best.heat)) {
                best = s;
            }
        }
        if (best == null) {
            return null;
        }
        // Needed to fill VIS and the part transforms; a hidden part returns null even though its
        // spot exists.
        pose(m, 1f);
        if (!VIS[best.part]) {
            return null;
        }
        toModel(best.part, best.x, best.y, best.z, MA);
        // Uses the current position and a partial tick of 1, not a blended render position.
        LexMechPose40.modelToWorld(MA[0], MA[1], MA[2], m.m_20185_(),
                m.m_20186_(), m.m_20189_(), LexMechAnim40.yaw(m, 1f), 1.0, W);
        return new Vec3(W[0], W[1], W[2]);
    }

    /** Group of the last dwell report. */
    public static int lastDwellGroup = -1;

    private static void sendDwell(LexMechNet40.Dwell d) {
        // A dwell is sent only when the channel is registered, a connection exists and the server
        // has the channel; otherwise it is dropped and dwellSent stays as it is.
        var conn = Minecraft.m_91087_().m_91403_();
        if (LexMechNet40.registered() && conn != null
                && LexMechNet40.CHANNEL.isRemotePresent(conn.m_104910_())) {
            dwellSent++;
            LexMechNet40.CHANNEL.sendToServer(d);
        }
    }

    public static int dwellSent;

    /**
     * Feeds full heat at a part-local point and holds the spots near it
     * for the given ticks before they cool.
     */
    static void burn(LexMech40 m, int part, float x, float y, float z, int face, float radius, int ticks) {
        // Passing FULL_AT as seconds makes the spot's pending heat 5, so it is at full heat after
        // the next tick.
        feed(m, part, x, y, z, face, radius, FULL_AT);
        MechHeat h = MECHS.get(m.m_19879_());
        if (h == null) {
            return;
        }
        // The nearness test is a cube, not a sphere: with radius 8, a spot offset by (7, 7, 0) is
        // 9.9 px away but still held.
        for (Spot s : h.spots) {
            if (s.part != part
                    || Math.abs(s.x - x) >= radius || Math.abs(s.y - y) >= radius
                    || Math.abs(s.z - z) >= radius) {
                continue;
            }
            // Taking the larger value keeps a shorter burn from cutting an existing hold.
            s.hold = Math.max(s.hold, ticks);
        }
    }

    /**
     * Merges into the nearest spot on the same part that lies within the larger of that spot's
     * target radius and the new radius; otherwise it creates a spot, or reuses one when the pool
     * is full.
     */
    static void feed(LexMech40 m, int part, float x, float y, float z, int face, float radius, float seconds) {
        MechHeat h = MECHS.computeIfAbsent(m.m_19879_(), k -> new MechHeat());
        Spot near = null;
        float best = Float.MAX_VALUE;
        for (Spot s : h.spots) {
            if (s.part != part) {
                continue;
            }
            float dx = s.x - x, dy = s.y - y, dz = s.z - z;
            float d = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
            if (d < Math.max(s.radiusTarget, radius) && d < best) {
                best = d;
                near = s;
            }
        }
        if (near != null) {
            // The move weight falls as stored heat rises. With 0.05 s fed, a spot at heat 4 gets w
            // = 0.05 / 4.05 ≈ 0.012 and barely moves, while a fresh spot (floored at 0.25) gets
            // 0.05 / 0.3 ≈ 0.17.
            float w = seconds / (Math.max(near.heat, 0.25f) + seconds);
            near.x += (x - near.x) * w;
            near.y += (y - near.y) * w;
            near.z += (z - near.z) * w;
            near.radiusTarget = Math.max(near.radiusTarget, radius);
            // Pending keeps the maximum rather than a sum, so feeds that overlap within one tick
            // do not stack.
            near.pending = Math.max(near.pending, seconds);
            spotsMerged++;
            return;
        }
        Spot s;
        // When the pool is full, the spot with the lowest heat plus pending is reset and reused;
        // on a tie the earliest in the list is chosen.
        if (h.spots.size() >= MAX_SPOTS) {
            s = h.spots.get(0);
            for (Spot o : h.spots) {
                if (o.heat + o.pending < s.heat + s.pending) {
                    s = o;
                }
            }
            spotsReplaced++;
        } else {
            s = new Spot();
            h.spots.add(s);
        }
        s.part = part;
        s.x = x;
        s.y = y;
        s.z = z;
        s.face = face;
        // Heat starts at zero and rises by pending on the next tick, which starts the blended
        // render from nothing.
        s.radius = s.prevRadius = s.radiusTarget = radius;
        s.heat = s.prevHeat = 0f;
        s.pending = seconds;
        // A random turn of 0 to 2π, so neighbouring spots do not show the same texture pattern.
        s.angle = RNG.m_188501_() * 6.2831855f;
        s.wispIn = 0;
        s.hold = 0;
        s.seq = ++seq;
        spotsCreated++;
    }

    /**
     * Maps heat onto 0..1 between VISIBLE_AT and FULL_AT: heat 3.5 gives (3.5 − 2) / 3 = 0.5.
     */
    static float intensity(float heat) {
        return Mth.m_14036_((heat - VISIBLE_AT) / (FULL_AT - VISIBLE_AT), 0f, 1f);
    }

    private static void wisps(ClientLevel lvl, LexMech40 m, MechHeat h) {
        boolean posed = false;
        for (Spot s : h.spots) {
            float k = intensity(s.heat);
            // The countdown only runs while a spot is hot, and a puff fires when it reaches zero;
            // the check comes first, so cool spots keep their count.
            if (k < WISP_FROM || --s.wispIn > 0) {
                continue;
            }
            float q = (k - WISP_FROM) / (1f - WISP_FROM);
            // The next interval goes from 9 ticks at q 0 to 4 ticks at q 1, plus a random 0 to 2
            // ticks, so hotter spots smoke more often.
            s.wispIn = Math.round(Mth.m_14179_(q, 9f, 4f)) + RNG.m_188503_(3);
            // The pose is built at most once per mech per tick, and only when some spot actually
            // emits.
            if (!posed) {
                pose(m, 1f);
                posed = true;
            }
            if (!VIS[s.part]) {
                continue;
            }
            toModel(s.part, s.x, s.y, s.z, MA);
            // Turns the stored face into a local unit normal, which is then carried to model and
            // then world space along with the spot point.
            int axis = s.face >> 1;
            float sign = (s.face & 1) == 1 ? 1f : -1f;
            dirToModel(s.part, axis == 0 ? sign : 0f, axis == 1 ? sign : 0f, axis == 2 ? sign : 0f, MB);
            LexMechPose40.modelToWorld(MA[0], MA[1], MA[2], m.m_20185_(), m.m_20186_(),
                    m.m_20189_(), LexMechAnim40.yaw(m, 1f), 1.0, W);
            LexMechPose40.modelDirToWorld(MB[0], MB[1], MB[2], LexMechAnim40.yaw(m, 1f), N);
            // The puff starts 0.06 blocks out along the surface normal and drifts along it with a
            // little sideways jitter and an upward bias.
            double px = W[0] + N[0] * 0.06, py = W[1] + N[1] * 0.06, pz = W[2] + N[2] * 0.06;
            LexMechFx40.smoke(lvl, px, py, pz,
                    N[0] * 0.012 + (RNG.m_188500_() - 0.5) * 0.008,
                    0.014 + Math.max(0.0, N[1]) * 0.010,
                    N[2] * 0.012 + (RNG.m_188500_() - 0.5) * 0.008,
                    24f + RNG.m_188503_(16), 0.07f, 0.42f, 0.62f, 0.07f + 0.09f * q);
            wisps++;
        }
    }

    // pose and ray scratch (client thread only)
    private static final int NP = LexMechGeo40.PARTS.size();
    /**
     * RM holds each part's 3×3 rotation in row-major order and TM its origin, both mapping
     * part-local pixels to model space; VIS is the part's visibility combined with all its
     * ancestors'.
     */
    private static final float[] RM = new float[NP * 9];
    private static final float[] TM = new float[NP * 3];
    private static final boolean[] VIS = new boolean[NP];
    private static final LexMechPose40 POSE = new LexMechPose40();
    /**
     * snap returns these objects themselves, so a result must be used before the next ray or snap
     * call.
     */
    private static final Hit RAY = new Hit();
    private static final Hit BEST = new Hit();
    private static final Hit NEAR = new Hit();
    private static final float[] MA = new float[3];
    private static final float[] MB = new float[3];
    private static final float[] LA = new float[3];
    private static final float[] LB = new float[3];
    private static final float[] R3 = new float[9];
    private static final double[] W = new double[3];
    private static final double[] N = new double[3];

    /** Builds every part's model-space rotation, translation and visibility from the animated pose. */
    private static void pose(LexMech40 m, float pt) {
        // Children read their parent's RM and TM entries, so PARTS must list each parent before
        // its children.
        LexMechAnim40.fill(POSE, m, pt);
        LexMechPose40 p = POSE;
        for (LexMechGeo40.Part def : LexMechGeo40.PARTS) {
            int i = def.id;
            rotation(p.rx[i], p.ry[i], p.rz[i], R3);
            // The part origin is its rest pivot plus the animated offset, expressed in the
            // parent's frame.
            float tx = def.px + p.ox[i], ty = def.py + p.oy[i], tz = def.pz + p.oz[i];
            int o = i * 9;
            if (def.parent < 0) {
                System.arraycopy(R3, 0, RM, o, 9);
                TM[i * 3] = tx;
                TM[i * 3 + 1] = ty;
                TM[i * 3 + 2] = tz;
                VIS[i] = p.visible[i];
                continue;
            }
            int q = def.parent * 9;
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    // Child rotation is the parent rotation times the part's own rotation, so it
                    // composes down the chain.
                    RM[o + r * 3 + c] = RM[q + r * 3] * R3[c]
                            + RM[q + r * 3 + 1] * R3[3 + c]
                            + RM[q + r * 3 + 2] * R3[6 + c];
                }
            }
            int pt3 = def.parent * 3;
            // The child origin is the parent rotation applied to the local offset, plus the parent
            // origin.
            TM[i * 3] = RM[q] * tx + RM[q + 1] * ty + RM[q + 2] * tz + TM[pt3];
            TM[i * 3 + 1] = RM[q + 3] * tx + RM[q + 4] * ty + RM[q + 5] * tz + TM[pt3 + 1];
            TM[i * 3 + 2] = RM[q + 6] * tx + RM[q + 7] * ty + RM[q + 8] * tz + TM[pt3 + 2];
            // A hidden parent hides every descendant, which keeps rays and smoke off parts that
            // are not drawn.
            VIS[i] = VIS[def.parent] && p.visible[i];
        }
    }

    /**
     * Builds Rz·Ry·Rx in row-major order, so the x rotation is applied first and z last.
     */
    private static void rotation(float rx, float ry, float rz, float[] out) {
        float cx = Mth.m_14089_(rx), sx = Mth.m_14031_(rx);
        float cy = Mth.m_14089_(ry), sy = Mth.m_14031_(ry);
        float cz = Mth.m_14089_(rz), sz = Mth.m_14031_(rz);
        out[0] = cz * cy;
        out[1] = cz * sy * sx - sz * cx;
        out[2] = cz * sy * cx + sz * sx;
        out[3] = sz * cy;
        out[4] = sz * sy * sx + cz * cx;
        out[5] = sz * sy * cx - cz * sx;
        out[6] = -sy;
        out[7] = cy * sx;
        out[8] = cy * cx;
    }

    /**
     * Maps a local point into model space as R·p + T.
     */
    private static void toModel(int part, float x, float y, float z, float[] out) {
        int o = part * 9, t = part * 3;
        out[0] = RM[o] * x + RM[o + 1] * y + RM[o + 2] * z + TM[t];
        out[1] = RM[o + 3] * x + RM[o + 4] * y + RM[o + 5] * z + TM[t + 1];
        out[2] = RM[o + 6] * x + RM[o + 7] * y + RM[o + 8] * z + TM[t + 2];
    }

    /**
     * The translation is left out, because a direction only turns.
     */
    private static void dirToModel(int part, float x, float y, float z, float[] out) {
        int o = part * 9;
        out[0] = RM[o] * x + RM[o + 1] * y + RM[o + 2] * z;
        out[1] = RM[o + 3] * x + RM[o + 4] * y + RM[o + 5] * z;
        out[2] = RM[o + 6] * x + RM[o + 7] * y + RM[o + 8] * z;
    }

    /**
     * Inverts toModel by subtracting the origin and applying the transpose of R, which is valid
     * because RM is built only from rotations.
     */
    private static void toLocal(int part, float[] v, float[] out) {
        int o = part * 9, t = part * 3;
        float x = v[0] - TM[t], y = v[1] - TM[t + 1], z = v[2] - TM[t + 2];
        out[0] = RM[o] * x + RM[o + 3] * y + RM[o + 6] * z;
        out[1] = RM[o + 1] * x + RM[o + 4] * y + RM[o + 7] * z;
        out[2] = RM[o + 2] * x + RM[o + 5] * y + RM[o + 8] * z;
    }

    static boolean rayModel(LexMech40 m, Vec3 from, Vec3 to, Hit out, float pt) {
        pose(m, pt);
        float yaw = LexMechAnim40.yaw(m, pt);
        // The entity position is blended by pt to match the pose that fill produced at the same
        // partial tick.
        double ex = Mth.m_14139_(pt, m.f_19854_, m.m_20185_());
        double ey = Mth.m_14139_(pt, m.f_19855_, m.m_20186_());
        double ez = Mth.m_14139_(pt, m.f_19856_, m.m_20189_());
        LexMechPose40.worldToModel(from.f_82479_, from.f_82480_, from.f_82481_,
                ex, ey, ez, yaw, 1.0, MA);
        LexMechPose40.worldToModel(to.f_82479_, to.f_82480_, to.f_82481_,
                ex, ey, ez, yaw, 1.0, MB);
        // Both endpoints go to model space; since every transform is affine, a fraction found in
        // any part's frame is also the fraction along the world segment.
        return rayModelSpace(MA, MB, out);
    }

    private static boolean rayModelSpace(float[] a, float[] b, Hit out) {
        out.part = -1;
        // Starts at 2, so any hit in 0..1 replaces it; slab only accepts strictly nearer hits
        // across all parts and boxes.
        out.t = 2f;
        for (int i = 0; i < NP; i++) {
            List<LexMechGeo40.Box> boxes = LexMechGeo40.PARTS.get(i).boxes;
            if (!VIS[i] || boxes.isEmpty()) {
                continue;
            }
            toLocal(i, a, LA);
            toLocal(i, b, LB);
            for (LexMechGeo40.Box box : boxes) {
                slab(LA, LB, box, i, out);
            }
        }
        return out.part >= 0;
    }

    private static void slab(float[] a, float[] b, LexMechGeo40.Box box, int part, Hit out) {
        // Clips the segment against each axis pair of box planes, with [t0, t1] as the fraction
        // still inside.
        float t0 = 0f, t1 = 1f;
        int face = -1;
        for (int k = 0; k < 3; k++) {
            float o = a[k], d = b[k] - o;
            float lo = k == 0 ? box.x : k == 1 ? box.y : box.z;
            float hi = lo + (k == 0 ? box.w : k == 1 ? box.h : box.d);
            // A segment parallel to an axis misses unless it lies between that axis's planes.
            if (Math.abs(d) < 1.0e-7f) {
                if (o < lo || o > hi) return;
                continue;
            }
            float ta = (lo - o) / d, tb = (hi - o) / d;
            int fa = k * 2;
            // Moving toward −k, the segment enters through the high plane, so the face becomes the
            // positive side: for d < 0 the entry face is k × 2 + 1.
            if (ta > tb) {
                float sw = ta;
                ta = tb;
                tb = sw;
                fa = k * 2 + 1;
            }
            if (ta > t0) {
                t0 = ta;
                face = fa;
            }
            if (tb < t1) {
                t1 = tb;
            }
            if (t0 > t1) return;
        }
        // A face of −1 means the segment started inside the box, which is ignored, so only entries
        // from outside register.
        if (face < 0 || t0 >= out.t) return;
        out.t = t0;
        out.part = part;
        out.face = face;
        out.lx = a[0] + (b[0] - a[0]) * t0;
        out.ly = a[1] + (b[1] - a[1]) * t0;
        out.lz = a[2] + (b[2] - a[2]) * t0;
    }

    private static void copy(Hit from, Hit to) {
        to.part = from.part;
        to.face = from.face;
        to.lx = from.lx;
        to.ly = from.ly;
        to.lz = from.lz;
        to.t = from.t;
        to.dist = from.dist;
    }

    // Snaps a world point to the hull: the nearest surface when it is close,
    // else a ray from the point across the mech's axis, else the nearest surface.
    private static Hit snap(LexMech40 m, double x, double y, double z) {
        pose(m, 1f);
        float yaw = LexMechAnim40.yaw(m, 1f);
        LexMechPose40.worldToModel(x, y, z, m.m_20185_(), m.m_20186_(), m.m_20189_(),
                yaw, 1.0, MA);
        // Looks up to 24 px for the closest box surface and takes it directly when it is within
        // 2.5 px.
        boolean near = nearestSurface(MA, NEAR, 24f);
        if (near && NEAR.dist <= 2.5f) {
            return NEAR;
        }
        float[] from = {MA[0], MA[1], MA[2]};
        // Casts from the point through the mech's vertical axis to 1.5 times the mirrored x and z
        // at the same height, hitting the first hull face that points toward the caller.
        float[] to = {-MA[0] * 1.5f, MA[1], -MA[2] * 1.5f};
        if (rayModelSpace(from, to, RAY)) {
            return RAY;
        }
        // If the ray misses, the far nearest surface is used, or null when nothing is within 24
        // px.
        return near ? NEAR : null;
    }

    private static boolean nearestSurface(float[] p, Hit out, float maxDist) {
        out.part = -1;
        out.dist = maxDist;
        for (int i = 0; i < NP; i++) {
            List<LexMechGeo40.Box> boxes = LexMechGeo40.PARTS.get(i).boxes;
            if (!VIS[i] || boxes.isEmpty()) {
                continue;
            }
            toLocal(i, p, LA);
            for (LexMechGeo40.Box b : boxes) {
                float x0 = b.x, x1 = b.x + b.w;
                float y0 = b.y, y1 = b.y + b.h;
                float z0 = b.z, z1 = b.z + b.d;
                // Closest point on the box; a nonzero offset means the point lies outside.
                float qx = Mth.m_14036_(LA[0], x0, x1);
                float qy = Mth.m_14036_(LA[1], y0, y1);
                float qz = Mth.m_14036_(LA[2], z0, z1);
                float dx = LA[0] - qx, dy = LA[1] - qy, dz = LA[2] - qz;
                float d = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
                int face;
                if (d > 0f) {
                    float ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
                    // The face comes from the dominant offset axis: a point at (20, 5, 5) against
                    // a box from 0 to 16 gives dx = 4, face 1, d = 4.
                    face = ax >= ay && ax >= az ? (dx > 0 ? 1 : 0)
                            : ay >= az ? (dy > 0 ? 3 : 2) : (dz > 0 ? 5 : 4);
                } else {
                    // Inside the box, the depth to each of the six faces is measured and the point
                    // is pushed onto the shallowest one. For (15, 8, 8) in a box from 0 to 16 the
                    // depths are 15, 1, 8, 8, 8, 8, giving face 1, d = 1 and x moved to 16.
                    float[] in = {LA[0] - x0, x1 - LA[0], LA[1] - y0,
                            y1 - LA[1], LA[2] - z0, z1 - LA[2]};
                    face = 0;
                    for (int f = 1; f < 6; f++) {
                        if (in[f] < in[face]) {
                            face = f;
                        }
                    }
                    d = in[face];
                    float f = face == 0 ? x0 : face == 1 ? x1 : face == 2 ? y0
                            : face == 3 ? y1 : face == 4 ? z0 : z1;
                    if (face < 2) {
                        qx = f;
                    } else if (face < 4) {
                        qy = f;
                    } else {
                        qz = f;
                    }
                }
                // Inside depths compete with outside distances on one scale; a strict comparison
                // keeps the first box found on a tie.
                if (d < out.dist) {
                    out.dist = d;
                    out.part = i;
                    out.face = face;
                    out.lx = qx;
                    out.ly = qy;
                    out.lz = qz;
                }
            }
        }
        return out.part >= 0;
    }

    // procedurally generated spot texture
    private static final ResourceLocation TEX = new ResourceLocation("brivilia", "dynamic/lexmech40_heat_spot");
    private static final int TEX_SIZE = 128;
    private static boolean textureReady;
    private static final float[] RGB = new float[3];
    public static long surgeFrames;
    public static long pieceSpotsDrawn;

    static void render(PoseStack stack, MultiBufferSource buffers, LexMech40 m, LexMechModel40 model, float pt) {
        MechHeat h = MECHS.get(m.m_19879_());
        if (h == null || h.spots.isEmpty()) {
            return;
        }
        VertexConsumer vc = null;
        // Time in ticks with the partial tick added, so the surge pulse animates smoothly between
        // ticks.
        float time = m.f_19797_ + pt;
        for (Spot s : h.spots) {
            // Heat is blended between last tick and this tick by pt; intensities of 0.002 or less
            // are skipped.
            float k = intensity(Mth.m_14179_(pt, s.prevHeat, s.heat));
            if (k <= 0.002f) {
                continue;
            }
            // The texture is built and the buffer is fetched only once a spot actually needs
            // drawing.
            if (vc == null) {
                texture();
                vc = buffers.m_6299_(Types.SPOTS);
            }
            // Dwell progress past 0.62 on the spot's group adds a pulsing surge.
            int g = LexMechParts41.group(s.part);
            // Dwell progress from 0.62 to 1 maps onto surge 0..1, so a progress of 0.81 gives 0.5.
            float surge = g < 0 ? 0f : Mth.m_14036_((m.dwellProgress(g) - 0.62f) / 0.38f, 0f, 1f);
            if (surge > 0f) {
                surgeFrames++;
            }
            stack.m_85836_();
            // chain pushes the transforms down to the part; when it returns false the spot is
            // skipped, and push and pop keep the stack balanced either way.
            if (model.chain(s.part, stack)) {
                draw(vc, stack.m_85850_().m_252922_(), stack.m_85850_().m_252943_(), s, k,
                        Mth.m_14179_(pt, s.prevRadius, s.radius), surge, time);
                spotsDrawn++;
            }
            stack.m_85849_();
        }
        if (vc != null) {
            framesDrawn++;
        }
    }

    /**
     * Draws the spots of the parts under root onto a detached piece, using
     * the transforms from root down to each part.
     */
    static void renderPiece(PoseStack stack, MultiBufferSource buffers,
            int mechId, int root, LexMechModel40 model, float pt) {
        // Draws with no surge and a fixed time; the caller must flush the batch with endPieces
        // afterward.
        MechHeat h = MECHS.get(mechId);
        if (h == null || h.spots.isEmpty()) {
            return;
        }
        VertexConsumer vc = null;
        for (Spot s : h.spots) {
            // Only spots on parts under the detached root are drawn, positioned by the transforms
            // from that root.
            if (!LexMechParts41.under(s.part, root)) {
                continue;
            }
            float k = intensity(Mth.m_14179_(pt, s.prevHeat, s.heat));
            if (k <= 0.002f) {
                continue;
            }
            if (vc == null) {
                texture();
                vc = buffers.m_6299_(Types.SPOTS);
            }
            stack.m_85836_();
            if (model.chainFrom(root, s.part, stack)) {
                draw(vc, stack.m_85850_().m_252922_(), stack.m_85850_().m_252943_(), s, k,
                        Mth.m_14179_(pt, s.prevRadius, s.radius), 0f, 0f);
                pieceSpotsDrawn++;
            }
            stack.m_85849_();
        }
    }

    /** Flushes the spot batch filled by renderPiece. */
    static void endPieces(MultiBufferSource.BufferSource buffers) {
        buffers.m_109912_(Types.SPOTS);
    }

    /** Draws a spot's shadow, body, core and hint layers, plus the surge layers when dwelling. */
    private static void draw(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
            Spot s, float k, float radius, float surge, float time) {
        LexMechGeo40.Part part = LexMechGeo40.PARTS.get(s.part);
        // Radius grows from 72% at intensity 0 to 100% at 1, and by up to 30% more under surge:
        // 12.8 px at k 1 with surge 1 gives 16.64 px.
        float r = radius * (0.72f + 0.28f * k) * (1f + 0.30f * surge);
        // The shadow eases in over intensity 0 to 0.42, up to TINT.
        float tint = TINT * smooth(0f, 0.42f, k);
        // The black shadow layer is drawn first, 30% wider, and darkens through its alpha; the
        // coloured layers have zero alpha, so under the premultiplied blend they only add light.
        // Each layer gets its own texture rotation.
        layer(vc, pose, normal, part, s, r * 1.30f, 0f, 0f, 0f, tint, s.angle);
        ramp(BODY, k, RGB);
        layer(vc, pose, normal, part, s, r, RGB[0], RGB[1], RGB[2], 0f, s.angle + 1.3f);
        // The core only appears above 0.45, where its ramp starts.
        if (k > CORE[0][0]) {
            ramp(CORE, k, RGB);
            layer(vc, pose, normal, part, s, r * 0.5f, RGB[0], RGB[1], RGB[2], 0f, s.angle + 2.6f);
        }
        if (k > 0.85f) {
            // The hint fades in from 0.85 to 1, so k = 0.925 gives q = 0.5.
            float q = (k - 0.85f) / 0.15f;
            layer(vc, pose, normal, part, s, r * 0.28f, HINT[0] * q, HINT[1] * q, HINT[2] * q, 0f, s.angle + 4.1f);
        }
        if (surge > 0f) {
            // per-spot phased pulsing orange overlay
            float pulse = 0.6f + 0.4f * Mth.m_14031_(time * (1.1f + 0.9f * surge) + s.seq);
            float q = surge * pulse * k;
            layer(vc, pose, normal, part, s, r * 0.85f, 0.55f * q, 0.20f * q, 0.04f * q, 0f, s.angle + 0.7f);
            layer(vc, pose, normal, part, s, r * 0.42f, 0.75f * q, 0.60f * q, 0.38f * q, 0f, s.angle + 3.3f);
        }
    }

    /** Projects one blob layer onto the faces of the part's boxes that it reaches. */
    private static void layer(VertexConsumer vc, Matrix4f pose, Matrix3f nrm,
            LexMechGeo40.Part part, Spot s, float radius, float r, float g, float b, float a, float angle) {
        // Tiny or almost black layers are dropped before any box is touched.
        if (radius <= 0.05f || r + g + b + a <= 0.003f) {
            return;
        }
        float cx = s.x, cy = s.y, cz = s.z;
        float ca = Mth.m_14089_(angle), sa = Mth.m_14031_(angle);
        float inv = 0.5f / radius;
        for (LexMechGeo40.Box box : part.boxes) {
            float x0 = box.x, x1 = box.x + box.w, y0 = box.y, y1 = box.y + box.h;
            float z0 = box.z, z1 = box.z + box.d;
            // Distance from the spot centre to the box, zero when the centre is inside; boxes at
            // or beyond the radius get no quads.
            float ox = Math.max(Math.max(x0 - cx, cx - x1), 0f);
            float oy = Math.max(Math.max(y0 - cy, cy - y1), 0f);
            float oz = Math.max(Math.max(z0 - cz, cz - z1), 0f);
            if (ox * ox + oy * oy + oz * oz >= radius * radius) {
                continue;
            }
            for (int f = 0; f < 6; f++) {
                int axis = f >> 1;
                boolean positive = (f & 1) == 1;
                float plane, c, cu, cv, u0, u1, v0, v1;
                // For each face, c is the centre coordinate across the face plane, and cu, cv with
                // u0..u1 and v0..v1 are the in-plane axes and the face rectangle.
                if (axis == 0) {
                    plane = positive ? x1 : x0;
                    c = cx;
                    cu = cz;
                    cv = cy;
                    u0 = z0;
                    u1 = z1;
                    v0 = y0;
                    v1 = y1;
                } else if (axis == 1) {
                    plane = positive ? y1 : y0;
                    c = cy;
                    cu = cx;
                    cv = cz;
                    u0 = x0;
                    u1 = x1;
                    v0 = z0;
                    v1 = z1;
                } else {
                    plane = positive ? z1 : z0;
                    c = cz;
                    cu = cx;
                    cv = cy;
                    u0 = x0;
                    u1 = x1;
                    v0 = y0;
                    v1 = y1;
                }
                // Weight by how far the centre is from the face plane: 1 on the plane, about 0.47
                // at half the radius, and 0 at the radius.
                float w = profile(Math.abs(c - plane) / radius);
                if (w < 0.01f) {
                    continue;
                }
                // The quad is the face rectangle intersected with a 2r square around the centre;
                // slivers under 0.01 px are skipped.
                float qu0 = Math.max(u0, cu - radius);
                float qu1 = Math.min(u1, cu + radius);
                float qv0 = Math.max(v0, cv - radius);
                float qv1 = Math.min(v1, cv + radius);
                if (qu1 - qu0 < 0.01f || qv1 - qv0 < 0.01f) {
                    continue;
                }
                // The quad is pushed LIFT outward from the face along its normal.
                float lift = plane + (positive ? LIFT : -LIFT);
                // On the flagged faces the corners run in order 0, 3, 2, 1 instead of 0, 1, 2, 3,
                // so the winding depends on which side the face is on.
                boolean reverse = axis == 2 ? !positive : positive;
                float nx = axis == 0 ? (positive ? 1f : -1f) : 0f;
                float ny = axis == 1 ? (positive ? 1f : -1f) : 0f;
                float nz = axis == 2 ? (positive ? 1f : -1f) : 0f;
                float rr = r * w, gg = g * w, bb = b * w, aa = a * w;
                for (int n = 0; n < 4; n++) {
                    int corner = reverse ? 4 - n & 3 : n;
                    float u = corner == 0 || corner == 3 ? qu0 : qu1;
                    float v = corner < 2 ? qv0 : qv1;
                    float du = u - cu, dv = v - cv;
                    // Texture coordinates are the in-plane offset turned by the spot angle and
                    // scaled so the texture spans 2r centred at 0.5: with an angle of 0 and du
                    // equal to the radius, tu is 1.
                    float tu = 0.5f + (ca * du - sa * dv) * inv;
                    float tv = 0.5f + (sa * du + ca * dv) * inv;
                    float px;
                    float py;
                    float pz;
                    if (axis == 0) {
                        px = lift;
                        py = v;
                        pz = u;
                    } else if (axis == 1) {
                        px = u;
                        py = lift;
                        pz = v;
                    } else {
                        px = u;
                        py = v;
                        pz = lift;
                    }
                    // Positions are divided by 16 to turn model pixels into the pose's block
                    // units.
                    vc.m_252986_(pose, px / 16f, py / 16f, pz / 16f)
                            .m_85950_(rr, gg, bb, aa)
                            .m_7421_(tu, tv)
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(15728880)
                            .m_252939_(nrm, nx, ny, nz)
                            .m_5752_();
                }
                quadsDrawn++;
            }
        }
    }

    static float profile(float q) {
        // A Gaussian times a fade that starts at 0.72 and reaches zero at 1. For q = 0.86,
        // exp(−2.22) ≈ 0.109 times (1 − 0.5) gives about 0.054.
        return q >= 1f ? 0f : (float) Math.exp(-K * q * q) * (1f - smooth(WISP_FROM, 1f, q));
    }

    static float smooth(float e0, float e1, float x) {
        // Smoothstep between e0 and e1: the midpoint gives 0.5, and values outside the range give
        // 0 or 1.
        float t = Mth.m_14036_((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    static void ramp(float[][] stops, float k, float[] out) {
        // Below the first stop the first colour is used, and above the last stop the last colour.
        if (k <= stops[0][0]) {
            out[0] = stops[0][1];
            out[1] = stops[0][2];
            out[2] = stops[0][3];
            return;
        }
        for (int i = 1; i < stops.length; i++) {
            if (k <= stops[i][0]) {
                float t = (k - stops[i - 1][0]) / (stops[i][0] - stops[i - 1][0]);
                for (int c = 0; c < 3; c++) {
                    out[c] = Mth.m_14179_(t, stops[i - 1][c + 1], stops[i][c + 1]);
                }
                return;
            }
        }
        float[] last = stops[stops.length - 1];
        out[0] = last[1];
        out[1] = last[2];
        out[2] = last[3];
    }

    private static void texture() {
        if (textureReady) {
            return;
        }
        // The flag is set first, so the texture is built only once for the run.
        textureReady = true;
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, TEX_SIZE, TEX_SIZE, false);
        for (int y = 0; y < TEX_SIZE; y++) {
            for (int x = 0; x < TEX_SIZE; x++) {
                // Pixel centres map onto −1..1, so the spot profile's radius-1 edge touches the
                // texture borders.
                float u = (x + 0.5f) / TEX_SIZE * 2f - 1f;
                float v = (y + 0.5f) / TEX_SIZE * 2f - 1f;
                // A fixed sum of wave products with magnitude at most 1, which bends the radius by
                // up to 13% into an irregular blob.
                float n = 0.55f * Mth.m_14031_(2.7f * u + 1.9f * v + 0.6f)
                        * Mth.m_14089_(1.3f * u - 2.9f * v + 1.1f)
                        + 0.45f * Mth.m_14031_(4.6f * u - 3.7f * v + 2.3f)
                        * Mth.m_14089_(3.9f * u + 4.4f * v - 0.7f);
                float q = Mth.m_14116_(u * u + v * v) * (1f + 0.13f * n);
                // The same value fills all four channels, giving premultiplied white whose alpha
                // equals its brightness.
                int c = Mth.m_14045_(Math.round(profile(q) * 255f), 0, 255);
                img.m_84988_(x, y, c << 24 | c << 16 | c << 8 | c);
            }
        }
        Minecraft.m_91087_().m_91097_().m_118495_(TEX, new DynamicTexture(img));
    }

    /**
     * Subclasses RenderType only to reach its protected builders and shards; SPOTS is the render
     * type used.
     */
    static final class Types extends RenderType {
        private static final BlendMode OPAQUE_MODE = new BlendMode();
        private static final BlendMode EYES_MODE = new BlendMode(770, 771, 32774);
        private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED =
                new RenderStateShard.TransparencyStateShard("brivilia_lexmech40_heat_premultiplied", () -> {
                    OPAQUE_MODE.m_85526_();
                    EYES_MODE.m_85526_();
                    RenderSystem.enableBlend();
                    // ONE and ONE_MINUS_SRC_ALPHA give dst × (1 − a) + src, so zero-alpha colours
                    // add light and black with alpha darkens.
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                    );
                }, () -> {
                    // Blending goes back to the default function after the batch is drawn.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * A quad batch with a buffer size of 8192, sampling the generated TEX texture through the
         * premultiplied blend above.
         */
        static final RenderType SPOTS = m_173215_("brivilia_lexmech40_heat",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173073_)
                        .m_173290_(new RenderStateShard.TextureStateShard(TEX, true, false))
                        .m_110685_(PREMULTIPLIED)
                        .m_110661_(f_110158_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110669_(f_110118_)
                        .m_110691_(false));

        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }
    }

    /** Debug snapshots. */
    public static int spotCount(int mechId) {
        MechHeat h = MECHS.get(mechId);
        return h == null ? 0 : h.spots.size();
    }

    public static int visibleSpots(int mechId) {
        MechHeat h = MECHS.get(mechId);
        int n = 0;
        if (h != null) {
            for (Spot s : h.spots) {
                // Counts spots with heat above VISIBLE_AT, read from the stored heat without
                // blending.
                if (intensity(s.heat) > 0f) {
                    n++;
                }
            }
        }
        return n;
    }

    public static float maxHeat(int mechId) {
        MechHeat h = MECHS.get(mechId);
        float best = 0f;
        if (h != null) {
            for (Spot s : h.spots) {
                best = Math.max(best, s.heat);
            }
        }
        return best;
    }

    public static float maxIntensity(int mechId) {
        return intensity(maxHeat(mechId));
    }

    /** {x,y,z,heat,intensity,part,lx,ly,lz,radiusBlocks,face,seq}; face uses axis*2+side. */
    public static double[] spot(int mechId, int i, float pt) {
        // Returns null for an out-of-range index or when the entity is missing; it poses at pt and
        // converts the radius back to blocks.
        MechHeat h = MECHS.get(mechId);
        Minecraft mc = Minecraft.m_91087_();
        if (h == null || i < 0 || i >= h.spots.size() || mc.f_91073_ == null
                || !(mc.f_91073_.m_6815_(mechId) instanceof LexMech40 m)) {
            return null;
        }
        Spot s = h.spots.get(i);
        pose(m, pt);
        toModel(s.part, s.x, s.y, s.z, MA);
        LexMechPose40.modelToWorld(MA[0], MA[1], MA[2],
                Mth.m_14139_(pt, m.f_19854_, m.m_20185_()),
                Mth.m_14139_(pt, m.f_19855_, m.m_20186_()),
                Mth.m_14139_(pt, m.f_19856_, m.m_20189_()),
                LexMechAnim40.yaw(m, pt), 1.0, W);
        float heat = Mth.m_14179_(pt, s.prevHeat, s.heat);
        return new double[] {
                W[0], W[1], W[2], heat, intensity(heat), s.part, s.x, s.y, s.z,
                s.radiusTarget / 16f, s.face, s.seq
        };
    }

    /** Debug/helper projection of a local module pixel into world space. */
    public static double[] partPoint(int mechId, int part, float lx, float ly, float lz, float pt) {
        // The part index is checked against the part count before the scratch arrays are indexed.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !(mc.f_91073_.m_6815_(mechId) instanceof LexMech40 m)
                || part < 0 || part >= NP) {
            return null;
        }
        pose(m, pt);
        toModel(part, lx, ly, lz, MA);
        LexMechPose40.modelToWorld(MA[0], MA[1], MA[2],
                Mth.m_14139_(pt, m.f_19854_, m.m_20185_()),
                Mth.m_14139_(pt, m.f_19855_, m.m_20186_()),
                Mth.m_14139_(pt, m.f_19856_, m.m_20189_()),
                LexMechAnim40.yaw(m, pt), 1.0, W);
        return new double[] {W[0], W[1], W[2]};
    }

    public static String describe(int mechId) {
        // Lists each spot's local pixel point, stored heat, intensity and target radius in blocks.
        MechHeat h = MECHS.get(mechId);
        if (h == null || h.spots.isEmpty()) {
            return "no spots";
        }
        StringBuilder b = new StringBuilder();
        for (Spot s : h.spots) {
            b.append(String.format(
                    "#%d %s (%.1f %.1f %.1f) heat %.2f I %.2f r %.2f; ",
                    s.seq, LexMechGeo40.PARTS.get(s.part).name, s.x, s.y, s.z,
                    s.heat, intensity(s.heat), s.radiusTarget / 16f));
        }
        return b.toString();
    }
}
