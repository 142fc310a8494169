package dev.brivilia.ironman43.cannon.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.ironman43.cannon.CannonConfig43;
import dev.brivilia.ironman43.cannon.IronManCannon43;
import dev.brivilia.ironman43.vfx.Vfx43;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * client-side cannon effects: hull glows, beams, muzzle flares, bolts and
 * hit bursts drawn as additive camera-facing quads and ribbons, plus the
 * camera shake while firing.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class CannonFx43 {

    /** soft glow sprite for halos, jets and orbs */
    static final ResourceLocation T_GLOW = new ResourceLocation("brivilia",
            "textures/fx/ironman43c/glow.png");

    /** beam ribbon texture */
    static final ResourceLocation T_BEAM = new ResourceLocation("brivilia",
            "textures/fx/ironman43c/beam.png");

    /** star flare for the beam end and hit sparks */
    static final ResourceLocation T_FLARE = new ResourceLocation("brivilia",
            "textures/fx/ironman43c/flare.png");

    // blue palette
    static final float[] B_CORE = {0.86f, 0.95f, 1.00f};
    static final float[] B_BLUE = {0.42f, 0.78f, 1.00f};
    static final float[] B_DEEP = {0.10f, 0.38f, 1.00f};
    static final float[] G_CORE = {1.00f, 0.96f, 0.80f};
    static final float[] G_BODY = {1.00f, 0.74f, 0.24f};
    static final float[] G_DEEP = {0.95f, 0.40f, 0.05f};

    // cyan muzzle colors for the claw's charge glow
    static final float[] C_CORE = {0.80f, 1.00f, 1.00f};
    static final float[] C_BODY = {0.25f, 0.95f, 1.00f};

    // claw palette, swapped in by palette(true)
    static final float[] K_CORE = {0.88f, 0.98f, 1.00f};
    static final float[] K_BODY = {0.28f, 0.82f, 1.00f};
    static final float[] K_DEEP = {0.06f, 0.30f, 1.00f};

    // claw beams are drawn wider and claw strikes larger than the cannon's
    static final float CLAW_BEAM_W = 1.8f;
    static final float CLAW_STRIKE_K = 1.5f;

    // the active palette: everything color-facing reads these
    static float[] CORE = B_CORE;
    static float[] BLUE = B_BLUE;
    static float[] DEEP = B_DEEP;

    /**
     * CORE, BLUE and DEEP are shared mutable state. Every pass sets them before drawing and resets
     * them with palette(false) afterwards, so whoever draws next always starts from the cannon
     * palette.
     */
    static void palette(boolean claw) {
        CORE = claw ? K_CORE : B_CORE;
        BLUE = claw ? K_BODY : B_BLUE;
        DEEP = claw ? K_DEEP : B_DEEP;
    }

    // -- the bolt: one projectile flying from a muzzle to its mark ----------
    static final class Bolt {
        /**
         * side is 0 or 1 and indexes the muzzle row of anchors().
         */
        final int caster;
        final int side;
        final int target;          // entity id of the marked mob, or -1 (spot)
        final Vec3 to;
        final double t0;           // time the bolt leaves the muzzle
        /**
         * from stays null until the bolt launches in boltsUpdate. travel is the flight time in
         * ticks.
         */
        Vec3 from;
        double travel;
        boolean landed;
        boolean near;              // drawn in the caster's own first-person view

        Bolt(int caster, int side, Vec3 to, int target, double t0) {
            this.caster = caster;
            this.side = side;
            this.to = to;
            this.target = target;
            this.t0 = t0;
        }
    }

    static final List<Bolt> BOLTS = new ArrayList<>();
    static final double PULSE = 4.0;

    // -- the hit bursts -------------------------------------------------------
    static final List<double[]> HITS = new ArrayList<>();       // x y z tick kind groundY gold

    // -- the aim cache -------------------------------------------------------
    // one shot resolution per (caster, tick, frame).
    static final Map<Integer, Vec3> AIM = new HashMap<>();
    /**
     * Ticks and frame are stored together as doubles. An int frame converts to a double exactly.
     */
    static final Map<Integer, double[]> AIM_T = new HashMap<>();   // [tick, frame]
    public static int frame;

    // -- telemetry -----------------------------------------------------------
    public static long framesDrawn, beamsDrawn, halosDrawn, chargeFlares,
            hitsDrawn, blastsDrawn, strikeFlashes, strikeRings, strikeDusts,
            dustParticles, shakes;
    public static String lastEnd = "";
    // first-person muzzle telemetry: anchors used, the muzzle's screen
    // position and its world position
    public static long fpAnchors;
    public static float fpWorldNdcX = Float.NaN, fpWorldNdcY = Float.NaN;
    public static String lastFpStart = "";

    public static long chargeBeams, boltsQueued, boltsDrawn, boltsLanded,
            knotsDrawn;
    public static float lastReach;
    public static int lastBeams;

    private CannonFx43() {}

    static void hit(Vec3 at, double tick, int kind, Entity target) {
        hit(at, tick, kind, target, false);
    }

    /**
     * records a hit burst. the ground height is the target's feet when
     * there is one, else just below the hit point. gold draws the burst in
     * the claw palette.
     */
    static void hit(Vec3 at, double tick, int kind, Entity target, boolean gold) {
        // Without a target, the ground is placed 0.9 below the hit point.
        double ground = target != null ? target.m_20186_() : at.f_82480_ - 0.9;
        HITS.add(new double[]{at.f_82479_, at.f_82480_, at.f_82481_, tick,
                kind, ground, gold ? 1 : 0});
        // The list holds at most 64 bursts, and the oldest is dropped first.
        if (HITS.size() > 64) HITS.remove(0);
    }

    // -- the quad emitter ----------------------------------------------------

    /** one textured quad render type per texture. */
    static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode,
                      int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();

        static RenderType of(ResourceLocation texture) {
            // One render type is built per texture and reused for every later call.
            return TYPES.computeIfAbsent(texture, t -> RenderType.m_173215_(
                    "brivilia" + "_ironman43c_fx_" + t.m_135815_().replace('/', '_'),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173073_)
                            .m_173290_(new RenderStateShard.TextureStateShard(t, true, false))
                            .m_110685_(f_110135_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)));
        }
    }

    // -- coordinates ---------------------------------------------------------

    /** view space -> world space */
    static Vec3 toWorld(float x, float y, float z) {
        // w = 1 treats the input as a point. The camera position is added afterwards because the
        // pose being inverted is camera-relative.
        Vector4f v = viewInverse().transform(new Vector4f(x, y, z, 1f));
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        return new Vec3(v.x + cam.f_82479_, v.y + cam.f_82480_, v.z + cam.f_82481_);
    }

    static Vec3 dirToWorld(float x, float y, float z) {
        // w = 0 treats the input as a direction, so no translation is applied, and the result is
        // normalised.
        Vector4f v = viewInverse().transform(new Vector4f(x, y, z, 0f));
        return new Vec3(v.x, v.y, v.z).m_82541_();
    }

    /** inverse of the AFTER_SKY pose: view space -> world space */
    static final Matrix4f EARLY_INV = new Matrix4f();
    /** world -> view rotation captured at AFTER_PARTICLES */
    static final Matrix4f VIEW = new Matrix4f();
    /** the event's projection, for back-projecting world points */
    static final Matrix4f PROJ = new Matrix4f();
    static boolean projSet;
    /** meet reach for a first-person caster */
    static final double FP_MEET = 2.0;
    /** first-person width boost for beams */
    static final float FP_MERGED = 1.25f;
    /** reference distance for shrinking first-person sprites */
    static final float NEAR_REF = 4.0f;
    static final float NEAR_MIN = 0.5f;
    /** the frame whose AFTER_SKY pose filled EARLY_INV */
    static int earlyFrame = -1;
    /** VIEW was captured at AFTER_PARTICLES this frame */
    static boolean viewCaptured;

    static Matrix4f viewInverse() {
        // EARLY_INV is only valid for the frame that captured it. Any other frame falls back to a
        // rotation-only inverse built from the camera angles.
        if (earlyFrame == frame) return EARLY_INV;
        // no early pose this frame: rebuild from the camera angles
        Camera c = Minecraft.m_91087_().f_91063_.m_109153_();
        return new Matrix4f().rotationY(-(c.m_90590_() + 180f) * ((float) Math.PI / 180f))
                .rotateX(-c.m_90589_() * ((float) Math.PI / 180f));
    }

    /**
     * tangent of half the vertical fov: from the captured projection when
     * there is one, else from the fov option.
     */
    static float worldTan() {
        // For a perspective projection, m11 is 1 / tan(fov / 2). For example, a 70 degree fov
        // gives tan 35 degrees ≈ 0.700 and m11 ≈ 1.428. The 0.001 guard avoids dividing by a
        // missing or degenerate matrix.
        if (projSet && PROJ.m11() > 0.001f) return 1f / PROJ.m11();
        return (float) Math.tan(Math.toRadians(
                Minecraft.m_91087_().f_91066_.m_231837_().m_231551_()) / 2);
    }

    /** world point -> view space, relative to the camera. */
    static Vector3f viewOf(Vec3 w) {
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The camera offset is subtracted here and w = 0 is used, so only the rotation in VIEW
        // applies.
        Vector4f v = VIEW.transform(new Vector4f((float) (w.f_82479_ - cam.f_82479_),
                (float) (w.f_82480_ - cam.f_82480_), (float) (w.f_82481_ - cam.f_82481_), 0f));
        return new Vector3f(v.x, v.y, v.z);
    }

    /** world direction -> view direction. */
    static Vector3f viewDir(Vec3 d) {
        Vector4f v = VIEW.transform(new Vector4f((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_, 0f));
        return new Vector3f(v.x, v.y, v.z);
    }

    /**
     * straight firing direction for the claw beam: from the eye toward the
     * aim point, or the look direction when the aim point is too close.
     */
    static Vec3 clawDir(AbstractClientPlayer p, float partial) {
        Vec3 d = aim(p, partial).m_82546_(p.m_20299_(partial));
        double l = d.m_82553_();
        // When the aim point is less than half a block from the eye, the look direction is used
        // instead of normalising a near-zero vector.
        return l < 0.5 ? p.m_20252_(partial) : d.m_82490_(1 / l);
    }

    /**
     * the straight beam end: the aim end projected onto dir, at least half
     * a block out.
     */
    static Vec3 straight(Vec3 from, Vec3 dir, Vec3 end) {
        // The aim end is projected onto dir. For example, from (0,0,0), dir (0,0,1) and end
        // (3,4,10) give (0,0,10). An end behind the muzzle still yields a point half a block
        // forward.
        return from.m_82549_(dir.m_82490_(Math.max(0.5, end.m_82546_(from).m_82526_(dir))));
    }

    /** is this the local player, seen from their own first-person camera */
    static boolean fpSelf(Minecraft mc, Entity p) {
        return p == mc.f_91074_ && mc.m_91288_() == p
                && mc.f_91066_.m_92176_().m_90612_();
    }

    /**
     * the first-person muzzle recorded for this side, if recent, scaled to
     * the current projection tangent.
     */
    static Vec3 fpMuzzle(CannonVis43 vis, int side) {
        // A recorded first-person muzzle is used for only 150 ms after it was recorded. Older
        // records return null, and the caller keeps the fallback muzzle.
        if (System.nanoTime() - vis.fpAt[side] > 150_000_000L) return null;
        // x and y are scaled by the ratio of the current fov tangent to the one recorded with the
        // muzzle, and z is left alone, so the muzzle keeps its place on screen when the fov
        // changes. For example, recorded 0.70 and now 0.84 gives k = 1.2.
        float k = worldTan() / Math.max(0.001f, vis.fpTan);
        float[] q = vis.fpMuzzle[side];
        return toWorld(q[0] * k, q[1] * k, q[2]);
    }

    // -- the draw pass -------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanCannonRender(RenderLevelStageEvent e) {
        // sky stage: keep the inverse view pose and the projection
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The AFTER_SKY pose is inverted in place. earlyFrame is stamped with the current
            // frame, and frame only advances after AFTER_LEVEL, so this inverse serves exactly the
            // AFTER_LEVEL pass of the same frame.
            EARLY_INV.set(e.getPoseStack().m_85850_().m_252922_()).invert();
            PROJ.set(e.getProjectionMatrix());
            projSet = true;
            earlyFrame = frame;
            return;
        }
        // particle stage: capture the view rotation used for drawing
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VIEW.set(e.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        // Read and clear in one step, so a VIEW captured in an earlier frame is never taken as
        // this frame's. If AFTER_PARTICLES did not fire this frame, the rebuild below is used
        // instead.
        boolean captured = viewCaptured;
        viewCaptured = false;
        try {
            if (mc.f_91073_ == null) return;
            if (CannonVis43.ALL.isEmpty() && HITS.isEmpty()
                    && BOLTS.isEmpty()) return;

            if (!captured) {
                // no capture this frame: rebuild the view from the camera angles
                VIEW.rotationX(e.getCamera().m_90589_() * ((float) Math.PI / 180f))
                        .rotateY((e.getCamera().m_90590_() + 180f) * ((float) Math.PI / 180f));
            }
            // with the improved transparency pipeline, copy the translucent
            // target's depth into the main target and bind it for drawing
            if (Minecraft.m_91085_()) {
                RenderTarget translucent = mc.f_91060_.m_109828_();
                if (translucent != null) {
                    RenderTarget main = mc.m_91385_();
                    main.m_83945_(translucent);
                    main.m_83947_(false);
                }
            }
            draw(mc, e.getCamera(), e.getPartialTick());
            framesDrawn++;
        } finally {
            // frame advances in finally, so it moves on once per AFTER_LEVEL even when the pass
            // returns early. The aim cache, earlyFrame and the anchor freshness test all compare
            // against it, so skipping the increment would let stale values count as current.
            frame++;
        }
    }

    static boolean target(LivingEntity e) {
        // Armor stands are never aimed at, nor are players for whom m_7500_ holds.
        return e.m_6084_() && !e.m_5833_() && !(e instanceof ArmorStand) &&
                !(e instanceof Player pl && pl.m_7500_());
    }

    /**
     * this frame's shot end for {@code p}, cached per {@code [tick, frame]}
     * so every consumer in one frame shares a single shot() resolution.
     */
    static Vec3 aim(AbstractClientPlayer p, float partial) {
        // The key combines the tick count with the partial tick. For example, tick 120 at partial
        // 0.25 gives 120.25.
        double key = (double) p.f_19797_ + partial;
        double[] k = AIM_T.get(p.m_19879_());
        Vec3 cached = AIM.get(p.m_19879_());
        // A cache hit needs both the tick-plus-partial key and the frame to match. Two frames
        // rendered at the same partial tick still each resolve a fresh shot.
        if (k != null && cached != null && k[0] == key && k[1] == frame) return cached;
        // Passing null for the hit outputs asks shot() for the end point only.
        Vec3 at = IronManCannon43.shot(p, partial, CannonConfig43.range(), CannonConfig43.beamRadius(), CannonFx43::target, null, null);
        AIM.put(p.m_19879_(), at);
        AIM_T.put(p.m_19879_(), new double[]{key, frame});
        return at;
    }

    /** the camera's world-space basis and position for one draw pass. */
    static final class View {
        float rx, ry, rz, ux, uy, uz;
        double cx, cy, cz;
        boolean near;   // the current effect belongs to the first-person player
    }

    static void draw(Minecraft mc, Camera camera, float partial) {
        Vec3 cam = camera.m_90583_();
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(VIEW);
        // Translating by the negated camera position lets put() take absolute world coordinates.
        // Together with the VIEW rotation, this makes m a world-to-view matrix.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();
        View v = new View();
        v.cx = cam.f_82479_;
        v.cy = cam.f_82480_;
        v.cz = cam.f_82481_;
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        // Right is taken as the negated left vector of the camera.
        v.rx = -left.x; v.ry = -left.y; v.rz = -left.z;
        v.ux = up.x; v.uy = up.y; v.uz = up.z;
        double t = CannonVis43.time(partial);
        float[] lights = "GOLD".equals(CannonConfig43.lights()) ? CannonRender43.LIGHT_GOLD
                : CannonRender43.LIGHT_BLUE;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // -- 1. visible players: [player, vis, anchors, first person] -------
        List<Object[]> sets = new ArrayList<>();
        for (CannonVis43 vis : CannonVis43.ALL.values()) {
            Entity e = mc.f_91073_.m_6815_(vis.id);
            if (!(e instanceof AbstractClientPlayer p) || p.m_20145_()) continue;
            // A player is skipped only when not present and not firing.
            if (!vis.present(t) && vis.beams(t) <= 0f) continue;
            sets.add(new Object[]{
                    p,
                    vis,
                    anchors(mc, p, vis, partial),
                    fpSelf(mc, p)
            });
        }
        // Bolts are launched and landed here, before the alternative path can return. Landings and
        // their hit records therefore happen on both paths.
        boltsUpdate(mc, t, partial);

        // -- 1b. fin shadows, when entity shadows are enabled -----------------
        {
            if (mc.f_91066_.m_231818_().m_231551_()) {
                RenderType shadowType = RenderType.m_110485_(CannonFx43.SHADOW);
                VertexConsumer shadowVc = buffers.m_6299_(shadowType);
                for (Object[] row : sets) {
                    shadows(shadowVc, m, mc.f_91073_,
                            (AbstractClientPlayer) row[0],
                            (CannonVis43) row[1], (Vec3[][]) row[2], t);
                }
                buffers.m_109912_(shadowType);
            }
        }

        // -- 2. the alternative effects path draws everything when it is active
        if (CannonVfx43.draw(mc, camera, sets, t, partial, lights)) {
            // This repeats the pruning at the end of draw(), because this path returns early. A
            // hit is dropped once it is older than 14 ticks, or when it lies more than 40 ticks
            // ahead, which means the clock went backwards.
            HITS.removeIf(h -> t - h[3] > 14 || t < h[3] - 40);
            return;
        }

        // -- 3. glow pass
        RenderType rt = Types.of(T_GLOW);
        VertexConsumer vc = buffers.m_6299_(rt);
        for (Object[] row : sets) {
            // near and the palette are set per player before each collector runs.
            v.near = (Boolean) row[3];
            palette(((CannonVis43) row[1]).claw);
            glows(vc, m, v, (AbstractClientPlayer) row[0],
                    (CannonVis43) row[1], (Vec3[][]) row[2], t,
                    ((CannonVis43) row[1]).claw ? CannonRender43.CLAW_CYAN : lights);
            strikeGlows(vc, m, v, (AbstractClientPlayer) row[0],
                    (CannonVis43) row[1], t, partial);
            knots(vc, m, v, (AbstractClientPlayer) row[0],
                    (CannonVis43) row[1], (Vec3[][]) row[2], t, partial);
        }
        // boltGlows sets the claw palette itself and resets it when done.
        boltGlows(vc, m, v, t);            // the bolt rides the claw palette
        palette(false);                    // hits are palette-flagged per record
        v.near = false;
        hitGlows(vc, m, v, t);
        palette(false);
        buffers.m_109912_(rt);

        // -- 3b. beam pass: ribbons and rings
        rt = Types.of(T_BEAM);
        vc = buffers.m_6299_(rt);
        for (Object[] row : sets) {
            v.near = (Boolean) row[3];
            palette(((CannonVis43) row[1]).claw);
            beams(vc, m, v, (AbstractClientPlayer) row[0],
                    (CannonVis43) row[1], (Vec3[][]) row[2], t, partial);
            strikeRings(vc, m, (AbstractClientPlayer) row[0],
                    (CannonVis43) row[1], t, partial);
        }
        boltTrails(vc, m, v, t);           // comet, brightest at the head
        palette(false);
        v.near = false;
        hitRings(vc, m, t);
        palette(false);
        buffers.m_109912_(rt);

        // -- 3c. flare pass
        rt = Types.of(T_FLARE);
        vc = buffers.m_6299_(rt);
        for (Object[] row : sets) {
            v.near = (Boolean) row[3];
            palette(((CannonVis43) row[1]).claw);
            flares(vc, m, v, (AbstractClientPlayer) row[0],
                    (CannonVis43) row[1], (Vec3[][]) row[2], t, partial);
        }
        palette(false);
        v.near = false;
        hitFlares(vc, m, v, t);        // burst sparks
        palette(false);
        buffers.m_109912_(rt);

        HITS.removeIf(h -> t - h[3] > 14 || t < h[3] - 40);
    }

    // -- geometry builders ---------------------------------------------------

    /**
     * world-space anchors: fin panel centers (0), panel directions (1),
     * thruster centers (2) and muzzles (3, one per side). uses the
     * renderer's recorded anchors when they are fresh; otherwise falls back
     * to the muzzle fallback (or the recorded first-person muzzle) and
     * computes the fins from the shape tables.
     */
    static Vec3[][] anchors(Minecraft mc, AbstractClientPlayer p, CannonVis43 vis, float partial) {
        // The renderer's anchors count as fresh if they were recorded this frame or the previous
        // one, and at least one muzzle was recorded.
        boolean fresh = vis.anchorFrame >= frame - 1
                && (vis.muzzle[0] != null || vis.muzzle[1] != null);
        Vec3[][] a = new Vec3[4][];
        // fpView is cleared on every call and set only on the first-person fallback path below.
        // meet() reads it to choose its reach.
        vis.fpView = false;
        if (fresh) {
            // the claw has no fins
            a[0] = vis.claw ? new Vec3[4] : vis.panel.clone();
            a[1] = vis.claw ? new Vec3[4] : vis.front.clone();
            a[2] = vis.claw ? new Vec3[4] : vis.thruster.clone();
            a[3] = vis.muzzle.clone();
            return a;
        }
        a[0] = new Vec3[4];
        a[1] = new Vec3[4];
        a[2] = new Vec3[4];
        a[3] = new Vec3[]{
                CannonRender43.muzzleFallback(p, 0, partial),
                CannonRender43.muzzleFallback(p, 1, partial)};
        if (fpSelf(mc, p)) {
            // first person: prefer the recorded first-person muzzles
            vis.fpView = true;
            boolean drawn = false;
            for (int h = 0; h < 2; h++) {
                Vec3 q = fpMuzzle(vis, h);
                if (q != null) {
                    a[3][h] = q;
                    drawn = true;
                }
            }
            if (drawn) {
                fpAnchors++;
                // Telemetry is recorded only while the side-0 record is recent.
                if (System.nanoTime() - vis.fpAt[0] <= 150_000_000L) {
                    // telemetry: where the side-0 muzzle lands on screen
                    Vector3f q = viewOf(a[3][0]);
                    Vector4f c = PROJ.transform(new Vector4f(q.x, q.y, q.z, 1));
                    // The divide is skipped when w is near zero.
                    if (Math.abs(c.w) > 1e-6f) {
                        fpWorldNdcX = c.x / c.w;
                        fpWorldNdcY = c.y / c.w;
                    }
                    lastFpStart = String.format("%.3f %.3f %.3f", a[3][0].f_82479_, a[3][0].f_82480_, a[3][0].f_82481_);
                }
            }
        }
        // drop muzzles of sides that are not active
        double t = CannonVis43.time(partial);
        if (vis.claw) {
            // The claw drops sides in mode 0 and returns with no fin anchors.
            for (int h = 0; h < 2; h++) if (vis.sideMode(t, h) == 0) a[3][h] = null;
            return a;
        }
        for (int h = 0; h < 2; h++) if (!vis.armOn(h)) a[3][h] = null;
        // This is the interpolated body yaw, in radians.
        float yaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_) * ((float) Math.PI / 180f);
        Vec3 feet = p.m_20318_(partial);
        float[] out = new float[3];
        float[] pt = new float[3];
        for (int k = 0; k < 4; k++) {
            CannonShapes43.finPanel(k, 0.5f, pt);
            CannonShapes43.finToBody(k, 0f, pt[0], pt[1], pt[2], out);
            a[0][k] = bodyToWorld(feet, yaw, out);
            CannonShapes43.finDirToBody(k, 0f, 0f, 1f, out);
            // The direction is scaled by 16 and offset by 24, so that bodyToWorld's (24 - y) / 16
            // mapping cancels out when given a zero origin. The result is (out0, -out1, -out2)
            // rotated by yaw, and it is then normalised.
            a[1][k] = bodyToWorld(Vec3.f_82478_, yaw, new float[]{out[0] * 16f, 24f + out[1] * 16f, out[2] * 16f}).m_82541_();
            CannonShapes43.finThruster(k, pt);
            CannonShapes43.finToBody(k, 0f, pt[0], pt[1], pt[2], out);
            a[2][k] = bodyToWorld(feet, yaw, out);
        }
        return a;
    }

    /** fin shadow tunables: radius, opacity and fade height. */
    static final ResourceLocation SHADOW =
            new ResourceLocation("textures/misc/shadow.png");
    static final float SHADOW_R = 0.3f;
    static final float SHADOW_A = 0.5f;
    static final float SHADOW_FADE = 3.5f;
    public static long shadowsDrawn;
    static final double REACH_T = 3.0;
    static final double RIBBON_STEP = 1.25;
    static final double RIBBON_CAP = 0.2;
    static final int RIBBON_MAX = 40;

    static void shadows(VertexConsumer vc, Matrix4f m, ClientLevel level, AbstractClientPlayer p,
                        CannonVis43 vis, Vec3[][] a, double t) {
        float shown = finsShown(vis, t);
        if (shown <= 0f) return;
        for (int k = 0; k < 4; k++) {
            Vec3 mid = a[0][k];
            if (mid == null) continue;
            // finHeight appears to be in sixteenths of a block, so dividing by 32 gives half the
            // height in blocks. For example, 16 gives 0.5.
            double half = CannonShapes43.finHeight(k) / 32.0;
            // cast straight down from the fin's middle
            BlockHitResult hit = level.m_45547_(new ClipContext(mid,
                    mid.m_82520_(0, -(half + SHADOW_FADE), 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // No block within half the fin height plus 3.5 blocks below means no shadow.
            if (hit.m_6662_() != HitResult.Type.BLOCK) continue;
            // fade with the fin's height above the ground
            double gy = hit.m_82450_().f_82480_;
            // up is the gap between the fin's lower edge and the ground.
            float up = (float) Math.max(0, mid.f_82480_ - half - gy);
            // The shadow fades linearly to zero at 3.5 blocks above the ground. For example, up
            // 1.75 halves the alpha.
            float alpha = SHADOW_A * shown * (1 - Mth.m_14036_(up / SHADOW_FADE, 0, 1));
            if (alpha < 0.02f) continue;
            // At up 1.75 the radius is 0.3 × 1.525 ≈ 0.46.
            float r = SHADOW_R * (1f + 0.3f * up);   // bigger as it fades
            float x0 = (float) (mid.f_82479_ - r), x1 = (float) (mid.f_82479_ + r);
            float z0 = (float) (mid.f_82481_ - r), z1 = (float) (mid.f_82481_ + r);
            // The shadow is lifted 0.015 above the block top so it does not flicker against the
            // face.
            float y = (float) gy + 0.015f;
            shadowVertex(vc, m, x0, y, z0, 0, 0, alpha);
            shadowVertex(vc, m, x0, y, z1, 0, 1, alpha);
            shadowVertex(vc, m, x1, y, z1, 1, 1, alpha);
            shadowVertex(vc, m, x1, y, z0, 1, 0, alpha);
            shadowsDrawn++;
        }
    }

    static void shadowVertex(VertexConsumer vc, Matrix4f m, float x, float y, float z, float u, float v, float alpha) {
        vc.m_252986_(m, x, y, z).m_85950_(1, 1, 1, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(0, 1, 0).m_5752_();
    }

    /** how far the fins are deployed, 0..1. */
    static float finsShown(CannonVis43 vis, double t) {
        if (vis.claw) return 0f;   // the claw has no fins
        float s = vis.seconds(t);
        return switch (vis.mode(t)) {
            case 1 -> IronManCannon43.smooth(0.4f, 0.8f, s);
            case 2 -> 1f;
            case 3 -> 1f - IronManCannon43.smooth(0.2f, 0.9f, s / vis.meltS());
            default -> 0f;
        };
    }

    static Vec3 bodyToWorld(Vec3 feet, float yaw, float[] b) {
        // Body coordinates are in sixteenths of a block, with y measured downward from 24. For
        // example, b = (8, 24, 0) maps to (0.5, 0, 0) before rotation, and b[1] = 0 lies 1.5
        // blocks above the feet.
        double x = b[0] / 16.0;
        double y = (24.0 - b[1]) / 16.0;
        double z = -b[2] / 16.0;
        // This rotates (x, z) about the vertical axis by yaw, in radians.
        double wx = x * Mth.m_14089_(yaw) - z * Mth.m_14031_(yaw);
        double wz = x * Mth.m_14031_(yaw) + z * Mth.m_14089_(yaw);
        return feet.m_82520_(wx, y, wz);
    }

    // -- randomness sources --------------------------------------------------

    /** two incommensurate sines: intensity never visibly loops */
    static float flicker(double t, int salt) {
        // The sines run at 2.70 and 7.30 per tick. The result spans exactly 0 to 1, and the clamp
        // only trims rounding.
        float a = Mth.m_14031_((float) (t * 2.70 + salt));
        float b = Mth.m_14031_((float) (t * 7.30 + salt * 1.7));
        return Mth.m_14036_(0.5f + 0.30f * a + 0.20f * b, 0f, 1f);
    }

    static float easeOut(float k) {
        k = Mth.m_14036_(k, 0f, 1f);
        // This is a cubic ease-out. For example, 0.5 maps to 0.875.
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    // -- collectors ----------------------------------------------------------

    /**
     * hull glow: a halo on each fin panel, jet cones under the thrusters,
     * and the charge glow at the muzzles and panels.
     */
    static void glows(VertexConsumer vc, Matrix4f m, View v, AbstractClientPlayer p,
                      CannonVis43 vis, Vec3[][] a, double t, float[] lights) {
        float power = vis.power(t);
        float charge = vis.charge(t);
        float beams = vis.beams(t);
        int mode = vis.mode(t);
        // fins are out far enough to glow
        boolean grown = mode == 2 || (mode == 1 && vis.seconds(t) > 0.36f)
                || (mode == 3 && vis.seconds(t) < 0.95f * vis.meltS());
        float surge = vis.chargeFlash(t);
        for (int k = 0; k < 4; k++) {
            if (a[0][k] == null) continue;
            if (grown) {
                // panel halo, swelling with the charge flash
                if (power > 0.01f) {
                    Vec3 c = a[0][k].m_82549_(a[1][k].m_82490_(0.12));
                    sprite(vc, m, v, c, 0.60f * (1f + 0.6f * surge),
                            lights, 0.12f * power + 0.22f * surge, 0f);
                    halosDrawn++;
                }
                // jet cone below the thruster
                Vec3 th = a[2][k];
                if (th != null) {
                    float f = 0.8f + 0.2f * flicker(t, k * 13);
                    // Five sprites step down 0.035 each and shrink by 0.008 each, from 0.070 down
                    // to 0.038.
                    for (int i = 0; i < 5; i++) {
                        sprite(vc, m, v, th.m_82520_(0, -0.03 - i * 0.035, 0),
                                (0.070f - i * 0.008f) * f, lights,
                                (0.85f - i * 0.14f) * (0.6f + 0.4f * Math.min(1f, power)), 0f);
                    }
                    sprite(vc, m, v, th.m_82520_(0, -0.06, 0), 0.22f, lights, 0.22f, 0f);
                }
            }
        }
        float g = Math.max(charge, beams);
        if (g > 0f) {
            float pulse = 0.85f + 0.15f * Mth.m_14031_((float) t * 4.1f);
            for (int h = 0; h < 2; h++) {
                // Each side's glow is scaled by how ready that side is.
                float gh = g * vis.sideReady(t, h);
                if (a[3][h] == null || gh <= 0f) continue;
                sprite(vc, m, v, a[3][h], 0.10f + 0.20f * gh * pulse,
                        vis.claw ? C_CORE : CORE, 0.9f * gh, 0f);
                sprite(vc, m, v, a[3][h], 0.30f + 0.30f * gh,
                        vis.claw ? C_BODY : BLUE, 0.45f * gh, 0f);
            }
            // the charge lights the fin panels too
            for (int k = 0; k < 4; k++) {
                if (a[0][k] == null || !grown) continue;
                Vec3 c = a[0][k].m_82549_(a[1][k].m_82490_(0.15));
                // The claw has no panels, so only the cannon ever reaches this.
                sprite(vc, m, v, c, 0.12f + 0.18f * g * pulse, CORE, 0.7f * g, 0f);
            }
            chargeFlares++;
        }
    }

    // -- the beam -------------------------------------------------------------

    static Vec3 meet(AbstractClientPlayer p, Vec3[][] a, float partial) {
        Vec3 mid = a[3][0] == null ? a[3][1] : a[3][1] == null ? a[3][0] : a[3][0].m_82549_(a[3][1]).m_82490_(0.5);
        Vec3 d = aim(p, partial).m_82546_(mid);
        double l = d.m_82553_();
        CannonVis43 vis = CannonVis43.get(p.m_19879_());
        double reach = vis != null && vis.fpView ? FP_MEET : 1.0;
        return l < 0.5 ? mid.m_82549_(p.m_20252_(partial)) : mid.m_82549_(d.m_82490_(Math.min(reach, l * 0.5) / l));
    }

    /** the point a fraction t of the way from a to b */
    static Vec3 along(Vec3 a, Vec3 b, double t) {
        return a.m_82549_(b.m_82546_(a).m_82490_(t));
    }

    /**
     * the beams: one strand per active muzzle and one per fin panel, all
     * growing toward the aim point after firing. claw strands fly straight
     * along the look direction.
     */
    static void beams(VertexConsumer vc, Matrix4f m, View v, AbstractClientPlayer p,
                      CannonVis43 vis, Vec3[][] a, double t, float partial) {
        float k = vis.beams(t);
        // an active side without a muzzle: no beam this frame
        boolean none = vis.claw ? a[3][0] == null && a[3][1] == null
                : vis.armOn(0) && a[3][0] == null || vis.armOn(1) && a[3][1] == null;
        if (k <= 0f || none) {
            if (vis.charge(t) > 0f) chargeBeams++;
            return;
        }
        Vec3 end = aim(p, partial);
        Vec3 dir = vis.claw ? clawDir(p, partial) : null;
        // reach grows from the fire time; -1e9 means never fired
        double age = vis.fireAt == -1e9 ? 99 : t - vis.fireAt;
        float reach = easeOut((float) (age / 3));
        float f = 0.85f + 0.15f * flicker(t, p.m_19879_());
        int n = 0;
        for (int h = 0; h < 2; h++) {
            float r = vis.sideReady(t, h);
            if (a[3][h] == null || r <= 0f) continue;
            // Claw strands run parallel along the claw direction, while cannon strands all
            // converge on the aim end.
            beamTo(vc, m, v, a[3][h], dir == null ? end : straight(a[3][h], dir, end),
                    reach, dir == null ? 1f : CLAW_BEAM_W, k * r, f);
            n++;
        }
        for (int i = 0; i < 4; i++) {
            if (a[0][i] == null) continue;
            // Fin strands start 0.10 in front of each panel and always converge on the aim end.
            beamTo(vc, m, v, a[0][i].m_82549_(a[1][i].m_82490_(0.10)), end, reach, 0.9f, k, f);
            n++;
        }
        beamsDrawn++;
        // Beam telemetry is recorded only for the local player.
        if (p == Minecraft.m_91087_().f_91074_) {
            lastEnd = String.format("%.2f %.2f %.2f", end.f_82479_, end.f_82480_, end.f_82481_);
            lastReach = reach;
            lastBeams = n;
        }
    }

    /** one beam strand: outer glow, main body and bright core ribbons. */
    static void beamTo(VertexConsumer vc, Matrix4f m, View v, Vec3 from, Vec3 end,
                       float reach, float w, float k, float f) {
        Vec3 tip = along(from, end, reach);
        float wk = w * (v.near ? FP_MERGED : 1f);
        // The outer glow widens only 45% as much as the body. For the claw, w = 1.8 gives hk =
        // 1.36, against 1.8 for the body.
        float hk = 1f + (w - 1f) * 0.45f;   // the outer glow widens less than the body
        ribbon(vc, m, v, from, tip, 0.340f * hk * (v.near ? FP_MERGED : 1f) * (0.9f + 0.2f * f), DEEP, 0.30f * k * f);  // outer glow
        ribbon(vc, m, v, from, tip, 0.170f * wk * (0.92f + 0.16f * f), BLUE, 0.75f * k * f);   // main body
        ribbon(vc, m, v, from, tip, 0.065f * wk, CORE, k);                                      // bright core
    }

    // -- the end flare --------------------------------------------------------

    /** the star at the beam end, with a flash when the beam arrives. */
    static void flares(VertexConsumer vc, Matrix4f m, View v, AbstractClientPlayer p,
                       CannonVis43 vis, Vec3[][] a, double t, float partial) {
        float b = vis.beams(t);
        if (b <= 0f) return;
        double age = vis.fireAt == -1e9 ? 99 : t - vis.fireAt;
        float r = b * IronManCannon43.smooth((float) (age / 3));
        if (r <= 0f) return;
        Vec3 end = aim(p, partial);
        float spin = (float) t * 0.05f;
        float sk = vis.claw ? CLAW_STRIKE_K : 1f;
        sprite(vc, m, v, end, 0.90f * r * sk, CORE, 0.95f * r, spin * 2);   // the star
        sprite(vc, m, v, end, 2.00f * r * sk, BLUE, 0.55f * r, -spin);      // the bloom
        sprite(vc, m, v, end, 3.60f * r * sk, DEEP, 0.20f * r, spin);       // wide haze
        // The arrival flash starts when the beam lands at age 3 and fades over 5 ticks.
        double hit = age - 3;
        if (hit >= 0 && hit < 5) {
            float q = 1f - (float) hit / 5;
            sprite(vc, m, v, end, (2.6f + 1.5f * (1f - q)) * sk, CORE, q, -spin);   // the hit flash
        }
    }

    // -- the bolt -------------------------------------------------------------

    /** whether the caster has a bolt that has not landed yet */
    static boolean boltsInFlight(int caster) {
        for (Bolt b : BOLTS) if (b.caster == caster && !b.landed) return true;
        return false;
    }

    /** queues a bolt; it leaves the muzzle at {@code now}. */
    static void bolt(int caster, int side, Vec3 to, int target, double now) {
        BOLTS.add(new Bolt(caster, side, to, target, now));
        // The queue holds at most 48 bolts. When it is full, the oldest is dropped, whether or not
        // it has landed.
        if (BOLTS.size() > 48) BOLTS.remove(0);
        boltsQueued++;
    }

    static void boltsUpdate(Minecraft mc, double t, float partial) {
        for (Bolt b : BOLTS) {
            // A bolt takes its start point at the first update on or after t0, from the anchors as
            // they are then. This means it leaves from where the muzzle is at launch, not where it
            // was when queued.
            if (b.from == null && t >= b.t0) {
                Entity e = mc.f_91073_.m_6815_(b.caster);
                CannonVis43 vis = CannonVis43.get(b.caster);
                Vec3 from = null;
                if (e instanceof AbstractClientPlayer p && vis != null) {
                    Vec3[][] a = anchors(mc, p, vis, partial);
                    // prefer the bolt's side, then the other side, then the fallback muzzle
                    from = a[3][b.side] != null ? a[3][b.side] : a[3][1 - b.side];
                    if (from == null) from = CannonRender43.muzzleFallback(p, b.side, partial);
                    b.near = fpSelf(mc, p);
                }
                // Without a caster entity and its vis, from equals to. The bolt then travels 0
                // blocks for the 1 tick minimum and bursts at its mark.
                b.from = from != null ? from : b.to;
                // three blocks per tick, at least one tick
                b.travel = Math.max(1, b.from.m_82554_(b.to) / 3.0);
                CannonSounds43.boltFire(b.from);
            }
            if (b.from != null && !b.landed && t >= b.t0 + b.travel) {
                b.landed = true;
                Entity target = b.target < 0 ? null : mc.f_91073_.m_6815_(b.target);
                // The burst is stamped with the exact landing time rather than the current time,
                // so its fade starts where the flight ended.
                hit(b.to, b.t0 + b.travel, 4, target, true);
                dust(b.to, target, true);
                CannonSounds43.boltImpact(b.to);
                boltsLanded++;
            }
        }
        // Landed bolts are kept for 2 more ticks before removal.
        BOLTS.removeIf(b -> b.landed && t - (b.t0 + b.travel) > 2
                || t < b.t0 - 40);   // time jumped backward
    }

    /** the bolt's head: sleeve, spinning body and core. */
    static void boltGlows(VertexConsumer vc, Matrix4f m, View v, double t) {
        palette(true);
        for (Bolt b : BOLTS) {
            if (b.from == null || b.landed) continue;
            double age = t - b.t0;
            if (age < 0) continue;
            // Progress is clamped at 1, so a bolt drawn after its travel time but before landing
            // sits on its mark.
            Vec3 pos = along(b.from, b.to, Math.min(1.0, age / b.travel));
            v.near = b.near;
            float f = 0.85f + 0.3f * flicker(t, b.caster + b.side * 7);
            sprite(vc, m, v, pos, 1.45f * f, DEEP, 0.65f, 0f);     // outer sleeve
            sprite(vc, m, v, pos, 0.82f * f, BLUE, 0.95f, (float) t * 0.3f); // spinning body
            sprite(vc, m, v, pos, 0.42f * f, CORE, 1f, 0f);        // white-hot core
            boltsDrawn++;
        }
        v.near = false;
        palette(false);
    }

    /** the bolt's trail: a short ribbon behind the head */
    static void boltTrails(VertexConsumer vc, Matrix4f m, View v, double t) {
        palette(true);
        for (Bolt b : BOLTS) {
            if (b.from == null || b.landed) continue;
            double age = t - b.t0;
            if (age < 0) continue;
            double len = Math.max(0.001, b.from.m_82554_(b.to));
            double k = Math.min(1, age / b.travel);
            Vec3 pos = along(b.from, b.to, k);
            // The tail trails 3.6 blocks behind the head and is clamped at the muzzle. For
            // example, len 12 and k 0.5 put the tail at 0.2.
            Vec3 tail = along(b.from, b.to, Math.max(0, k - 3.6 / len));
            v.near = b.near;
            ribbon(vc, m, v, tail, pos, 0.62f, DEEP, 0.50f);
            ribbon(vc, m, v, tail, pos, 0.32f, BLUE, 0.90f);
            ribbon(vc, m, v, tail, pos, 0.13f, CORE, 1.00f);
        }
        v.near = false;
        palette(false);
    }

    // -- the claw's knots ------------------------------------------------------

    /** orbs drifting along each claw beam. */
    static void knots(VertexConsumer vc, Matrix4f m, View v, AbstractClientPlayer p,
                      CannonVis43 vis, Vec3[][] a, double t, float partial) {
        if (!vis.claw) return;
        float k = vis.beams(t);
        if (k <= 0f) return;
        Vec3 end = aim(p, partial);
        Vec3 dir = clawDir(p, partial);
        double age = vis.fireAt == -1e9 ? 99 : t - vis.fireAt;
        float reach = easeOut((float) (age / 3));
        for (int h = 0; h < 2; h++) {
            if (a[3][h] == null || vis.sideReady(t, h) <= 0f) continue;
            Vec3 from = a[3][h];
            Vec3 to = straight(from, dir, end);
            for (int i = 0; i < 4; i++) {
                // Each orb runs along the strand every 6 / 0.9 ≈ 6.7 ticks. The four orbs sit a
                // quarter cycle apart, and the second side is offset by a further 0.7 ticks.
                double s = (t * 0.9 + i * 1.5 + h * 0.7) % 6.0 / 6.0;
                Vec3 at = along(from, to, s * reach);
                sprite(vc, m, v, at, 0.85f, BLUE, 0.35f * k, 0f);   // soft bloom
                sprite(vc, m, v, at, 0.45f, CORE, 0.6f * k, 0f);     // hot seed
                knotsDrawn++;
            }
        }
    }

    // -- the strike at the beam end --------------------------------------------

    /** a pulsing glow just in front of the beam end once the beam has arrived. */
    static void strikeGlows(VertexConsumer vc, Matrix4f m, View v, AbstractClientPlayer p,
                            CannonVis43 vis, double t, float partial) {
        float b = vis.beams(t);
        if (b <= 0f || vis.fireAt == -1e9) return;
        // The beam arrives 3 ticks after firing. Nothing is drawn before then.
        double age = t - vis.fireAt - 3;
        if (age < 0) return;
        Vec3 end = aim(p, partial);
        Vec3 back = p.m_20299_(partial).m_82546_(end).m_82541_();
        Vec3 at = end.m_82549_(back.m_82490_(0.15));
        // The glow pulses every 4 ticks and decays quadratically within each pulse.
        float ph = (float) (age % 4.0 / 4.0);
        float flash = (1f - ph) * (1f - ph);
        float sk = vis.claw ? CLAW_STRIKE_K : 1f;
        sprite(vc, m, v, at, (0.8f + 0.8f * flash) * sk, CORE, (0.45f + 0.55f * flash) * b, 0f);
        sprite(vc, m, v, at, (2.1f + 0.5f * flash) * sk, DEEP, 0.34f * b, 0f);
        // The arrival flash lasts the first 6 ticks after the beam lands.
        if (age < 6) {
            float k = 1f - (float) age / 6;
            sprite(vc, m, v, at, (1.6f + 1.6f * (1f - k)) * sk, CORE, 0.9f * k, 0f);   // arrival flash
        }
        strikeFlashes++;
    }

    /** expanding rings facing the shooter at the beam end. */
    static void strikeRings(VertexConsumer vc, Matrix4f m, AbstractClientPlayer p,
                            CannonVis43 vis, double t, float partial) {
        float b = vis.beams(t);
        if (b <= 0f || vis.fireAt == -1e9) return;
        Vec3 end = aim(p, partial);
        // n points from the beam end back toward the shooter's eye, so the rings face the shooter.
        Vec3 n = p.m_20299_(partial).m_82546_(end).m_82541_();
        Vec3 c = end.m_82549_(n.m_82490_(0.08));
        float sk = vis.claw ? CLAW_STRIKE_K : 1f;
        double age = t - vis.fireAt - 3;
        if (age < 0) return;
        // a new ring every 4 ticks, each living 8
        for (int i = 0; i < 3; i++) {
            // Ring i was born at tick floor(age / 4) - i, and a is its age. For example, at age 9:
            // ring 0 has a = 1, ring 1 has a = 5, and ring 2 has a = 9, which is skipped.
            double base = Math.floor(age / 4) - i;
            if (base < 0) continue;
            float a = (float) (age - base * 4);
            if (a < 0f || a > 8f) continue;
            float k = a / 8f;
            ring(vc, m, c, n, (0.35f + 1.7f * easeOut(k)) * sk, 0.16f * sk, BLUE, 0.75f * b * (1f - k), 28);
        }
        // the arrival shockwave
        if (age >= 0 && age < 10) {
            float k = (float) age / 10;
            ring(vc, m, c, n, (0.4f + 3.4f * easeOut(k)) * sk, 0.3f * sk, CORE, 0.95f * (1f - k), 40);
            ring(vc, m, c, n, (0.3f + 2.7f * easeOut(k)) * sk, 0.55f * sk, DEEP, 0.45f * (1f - k), 40);
        }
        strikeRings++;
    }

    /** debris where the beam hits a block (not an entity). */
    static void strikeDust(AbstractClientPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        LivingEntity[] body = new LivingEntity[1];
        BlockHitResult[] block = new BlockHitResult[1];
        // This resolves with partial tick 1 and fills body and block. Only a pure block hit goes
        // on to spawn debris.
        IronManCannon43.shot(p, 1f, CannonConfig43.range(), CannonConfig43.beamRadius(), CannonFx43::target, body, block);
        if (body[0] != null || block[0] == null) return;
        BlockHitResult bh = block[0];
        Vec3 to = bh.m_82450_();
        BlockState st = level.m_8055_(bh.m_82425_());
        Vec3 n = Vec3.m_82528_(bh.m_82434_().m_122436_());
        RandomSource r = level.m_213780_();
        boolean solid = !st.m_60795_() && st.m_60799_() != RenderShape.INVISIBLE;
        for (int i = 0; i < 7; i++) {
            // Velocity points out along the face normal with jitter. The y jitter is biased
            // upward, ranging from -0.09 to 0.21.
            Vec3 sp = n.m_82490_(0.15 + 0.2 * r.m_188500_())
                    .m_82520_((r.m_188500_() - 0.5) * 0.35, (r.m_188500_() - 0.3) * 0.3, (r.m_188500_() - 0.5) * 0.35);
            // The first 4 of the 7 particles are debris of the struck block, and only if the block
            // is solid and visible.
            if (solid && i < 4) {
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, st),
                        to.f_82479_ + n.f_82479_ * 0.05, to.f_82480_ + n.f_82480_ * 0.05, to.f_82481_ + n.f_82481_ * 0.05,
                        sp.f_82479_ * 3, sp.f_82480_ * 3, sp.f_82481_ * 3);
            } else if (!Vfx43.on()) {
                level.m_7106_(ParticleTypes.f_123759_,
                        to.f_82479_ + n.f_82479_ * 0.25, to.f_82480_ + n.f_82480_ * 0.25, to.f_82481_ + n.f_82481_ * 0.25,
                        sp.f_82479_ * 0.4, sp.f_82480_ * 0.4, sp.f_82481_ * 0.4);
            }
            dustParticles++;
        }
        strikeDusts++;
    }

    /**
     * a ring of particles at a hit: block debris on the ground when there
     * is ground close below, otherwise airborne particles (unless the
     * effects module is on).
     */
    static void dust(Vec3 at, Entity target, boolean big) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        double gy = target != null ? target.m_20186_() : at.f_82480_ - 0.9;
        BlockPos below = BlockPos.m_274561_(at.f_82479_, gy - 0.3, at.f_82481_);
        BlockState ground = level.m_8055_(below);
        boolean onGround = !ground.m_60795_()
                && ground.m_60799_() != RenderShape.INVISIBLE
                && gy - (below.m_123342_() + 1.0) < 0.6;
        RandomSource r = level.m_213780_();
        int n = big ? 28 : 6;
        for (int i = 0; i < n; i++) {
            // Angles are evenly spaced, with each jittered by up to 0.6 of a slot, so the ring
            // never shows gaps or clumps.
            double a = (i + r.m_188500_() * 0.6) / n * Math.PI * 2;
            double sp = (big ? 0.34 : 0.14) * (0.7 + 0.6 * r.m_188500_());
            double vx = Math.cos(a) * sp, vz = Math.sin(a) * sp;
            // Only even-index particles become ground debris. Odd ones use the airborne particle.
            if (onGround && i % 2 == 0) {
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                        at.f_82479_ + vx, gy + 0.08, at.f_82481_ + vz,
                        vx * 3, 0.4 + 0.3 * r.m_188500_(), vz * 3);
            } else if (!Vfx43.on()) {
                level.m_7106_(ParticleTypes.f_123759_,
                        at.f_82479_ + vx, onGround ? gy + 0.15 : at.f_82480_, at.f_82481_ + vz,
                        vx, 0.01 + 0.03 * r.m_188500_(), vz);
            }
            // Counted per loop step, even when no particle was spawned.
            dustParticles++;
        }
    }

    /**
     * hit glows by kind: 4 = bolt blast (expanding orb), 2 = kill burst,
     * otherwise a small flash (brighter for kind 1).
     */
    static void hitGlows(VertexConsumer vc, Matrix4f m, View v, double t) {
        for (double[] h : HITS) {
            palette(h.length > 6 && h[6] > 0.5);   // gold-flagged hits use the claw palette
            // s is the burst's age divided by 20. Bolt blasts older than 0.7, that is 14 ticks,
            // and other bursts older than 0.6, that is 12 ticks, draw no glow.
            float s = (float) ((t - h[3]) / 20.0);
            if (s < 0 || s > ((int) h[4] == 4 ? 0.7f : 0.6f)) continue;
            Vec3 at = new Vec3(h[0], h[1], h[2]);
            int kind = (int) h[4];
            if (kind == 4) {
                // blast: an expanding, fading orb
                if (s > 0.7f) continue;
                float k = 1f - s / 0.7f;
                float g = easeOut(s / 0.7f);
                sprite(vc, m, v, at, 1.4f + 3.4f * g, DEEP, 0.70f * k, 0f);   // shell
                sprite(vc, m, v, at, 0.9f + 1.9f * g, BLUE, 0.95f * k, s * 2);
                if (s < 0.25f) {
                    float f = 1f - s / 0.25f;
                    sprite(vc, m, v, at, 0.6f + 1.8f * f, CORE, f, 0f);       // flash
                }
                blastsDrawn++;
                continue;
            }
            if (kind == 2) {
                float k = 1f - s / 0.6f;
                sprite(vc, m, v, at, 1.5f * (0.6f + 0.4f * k), CORE, k, 0f);
                sprite(vc, m, v, at, 3.0f, DEEP, 0.50f * k, 0f);
                blastsDrawn++;
                continue;
            }
            if (s > 0.5f) continue;
            float k = 1f - s / 0.5f;
            boolean main = kind == 1;
            sprite(vc, m, v, at, (main ? 0.9f : 0.6f) * (0.6f + 0.4f * k), BLUE, 0.7f * k, 0f);
            if (main && s < 0.2f) {
                float f = 1f - s / 0.2f;
                sprite(vc, m, v, at, 0.7f * (0.7f + 0.3f * f), CORE, 0.9f * f, 0f);
            }
            hitsDrawn++;
        }
    }

    /**
     * shockwave rings: bolt blasts get camera-facing rings plus a ground
     * ring when near the ground; kill bursts get ground rings.
     */
    static void hitRings(VertexConsumer vc, Matrix4f m, double t) {
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        for (double[] h : HITS) {
            if ((int) h[4] == 4) {
                // Bolt blasts always use the claw palette, whatever their gold flag.
                palette(true);
                float age = (float) (t - h[3]);
                if (age < 0 || age > 12) continue;
                float k = age / 12f;
                Vec3 at = new Vec3(h[0], h[1], h[2]);
                Vec3 n = cam.m_82546_(at);
                // This falls back to the up axis when the camera sits on the hit point.
                n = n.m_82556_() < 1e-6 ? up : n.m_82541_();
                ring(vc, m, at.m_82549_(n.m_82490_(0.1)), n, 0.5f + 4.2f * easeOut(k), 0.42f,
                        BLUE, 0.9f * (1f - k), 44);
                ring(vc, m, at.m_82549_(n.m_82490_(0.1)), n, 0.4f + 3.2f * easeOut(k), 0.22f,
                        CORE, 0.8f * (1f - k), 44);
                Vec3 g = new Vec3(h[0], h[5] + 0.06, h[2]);   // on the ground
                // The ground ring is drawn only when the hit is less than 3 blocks above its
                // recorded ground.
                if (h[1] - h[5] < 3.0) ring(vc, m, g, up, 0.6f + 4.6f * easeOut(k), 0.34f,
                        DEEP, 0.75f * (1f - k), 44);
                continue;
            }
            if ((int) h[4] != 2) continue;
            palette(h.length > 6 && h[6] > 0.5);
            float age = (float) (t - h[3]);
            if (age < 0 || age > 12) continue;
            float k = age / 12f;
            Vec3 c = new Vec3(h[0], h[5] + 0.06, h[2]);   // on the ground
            ring(vc, m, c, up, 0.5f + 3.0f * easeOut(k), 0.28f, BLUE, 0.85f * (1f - k), 40);
            ring(vc, m, c, up, 0.4f + 2.4f * easeOut(k), 0.18f, CORE, 0.6f * (1f - k), 40);
        }
    }

    /** sparks flying out of each hit and falling. */
    static void hitFlares(VertexConsumer vc, Matrix4f m, View v, double t) {
        for (double[] h : HITS) {
            palette(h.length > 6 && h[6] > 0.5);
            float s = (float) ((t - h[3]) / 20.0);
            if (s < 0 || s > 0.45f) continue;
            // The seed comes from the hit's position and tick, so the same sparks are drawn in
            // every frame of a burst.
            int salt = (int) (h[0] * 31 + h[2] * 17 + h[3]);   // per-hit seed
            int n = (int) h[4] == 4 ? 24 : (int) h[4] == 2 ? 16 : 8;
            double speed = (int) h[4] == 4 ? 2.3 : (int) h[4] == 2 ? 1.6 : 1.0;
            for (int i = 0; i < n; i++) {
                // A step of about the golden angle spreads successive sparks evenly around the
                // circle.
                double a = (salt * 0.61 + i * 2.39996) % (Math.PI * 2);
                // The upward share ranges from 0.4 to 0.94.
                double up = 0.4 + 0.6 * Math.floorMod(salt + i * 7, 10) / 10.0;
                double r = s * (2.2 + i % 3) * speed;
                // The -3 s² term makes sparks fall as the burst ages.
                Vec3 at = new Vec3(h[0] + Math.cos(a) * r, h[1] + up * r - 3 * s * s,
                        h[2] + Math.sin(a) * r);
                sprite(vc, m, v, at, 0.12f * (1f - s / 0.45f), CORE, 1f - s / 0.45f,
                        (float) a);
            }
        }
    }

    // -- camera shake ----------------------------------------------------------

    /**
     * shakes the local player's camera while their beams fire and after
     * they end, kicks the pitch on firing, and gives a small pitch kick
     * for claw bolts. skipped while the qa clock is set.
     */
    @SubscribeEvent
    public static void ironmanCannonShake(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.m_91087_();
        // qaClock is NaN when unset. Any other value turns the shake off.
        if (mc.f_91074_ == null || !Double.isNaN(CannonVis43.qaClock)) return;
        CannonVis43 vis = CannonVis43.get(mc.f_91074_.m_19879_());
        if (vis == null) return;
        double t = CannonVis43.time((float) e.getPartialTick());
        float k = vis.beams(t);
        // fades out over 6 ticks after the beams end
        double end = vis.endAt;
        // pump fades linearly over the 6 ticks after endAt. For example, 3 ticks after the end it
        // is 0.5.
        float pump = end != -1e9 && t >= end && t - end < 6.0
                ? (float) (1.0 - (t - end) / 6.0) : 0f;
        // claw bolt kick, fading over 4 ticks
        float bolt = vis.claw && vis.boltLast != -1e9 && t >= vis.boltLast
                && t - vis.boltLast < 4 ? (float) (1.0 - (t - vis.boltLast) / 4.0) : 0f;
        // With no beams and no pump, only the bolt kick can apply. It is squared so it eases off
        // quickly.
        if (k <= 0f && pump <= 0f) {
            if (bolt <= 0f) return;
            e.setPitch(e.getPitch() - 1.1f * bolt * bolt);
            shakes++;
            return;
        }
        float tt = (float) t;
        // fire kick: decays over 5 ticks after firing
        float kick = vis.fire == 2 && vis.fireAt != -1e9
                && t >= vis.fireAt && t - vis.fireAt < 5
                ? (float) (1.0 - (t - vis.fireAt) / 5.0) : 0f;
        // At full beams, the shake amplitude is 0.45 degrees, plus 0.35 during the fade-out.
        float a = 0.45f * k + 0.35f * pump;
        // The product of two sines at unrelated rates gives a pitch wobble that does not visibly
        // repeat.
        e.setPitch(e.getPitch() + a * Mth.m_14031_(tt * 2.9f) * Mth.m_14031_(tt * 1.7f) - 1.2f * kick);
        e.setYaw(e.getYaw() + a * 0.8f * Mth.m_14031_(tt * 2.3f + 1.0f));
        e.setRoll(e.getRoll() + a * 0.9f * Mth.m_14031_(tt * 3.7f + 2.0f));
        shakes++;
    }

    // -- emitters ----------------------------------------------------------------

    /** first-person sprites shrink as they get close to the camera. */
    static float near(View v, Vec3 p) {
        if (!v.near) return 1f;
        double dx = p.f_82479_ - v.cx, dy = p.f_82480_ - v.cy, dz = p.f_82481_ - v.cz;
        // The scale is distance / 4, kept within 0.5 to 1. A sprite 1 block away is drawn at half
        // size, and one 3 blocks away at 0.75.
        return Mth.m_14036_((float) (Math.sqrt(dx * dx + dy * dy + dz * dz) / NEAR_REF), NEAR_MIN, 1f);
    }

    /** a camera-facing quad of half-size r, rotated by rot. */
    static void sprite(VertexConsumer vc, Matrix4f m, View v, Vec3 p, float r,
                       float[] rgb, float a, float rot) {
        // Shrinking happens before the size check, so a first-person sprite is never shrunk below
        // half its size.
        r *= near(v, p);
        if (a <= 0.003f || r <= 0f) return;
        // a and b are the right and up vectors turned by rot, each of length r. The four corners
        // are p ± a ± b.
        float c = Mth.m_14089_(rot) * r, s = Mth.m_14031_(rot) * r;
        float ax = v.rx * c + v.ux * s, ay = v.ry * c + v.uy * s, az = v.rz * c + v.uz * s;
        float bx = -v.rx * s + v.ux * c, by = -v.ry * s + v.uy * c, bz = -v.rz * s + v.uz * c;
        float x = (float) p.f_82479_, y = (float) p.f_82480_, z = (float) p.f_82481_;
        // Alpha is baked into the colour, and put() always writes alpha 1. Fading works only by
        // darkening the colour under the additive blending.
        float cr = rgb[0] * a, cg = rgb[1] * a, cb = rgb[2] * a;
        put(vc, m, x - ax - bx, y - ay - by, z - az - bz, cr, cg, cb, 0, 1);
        put(vc, m, x + ax - bx, y + ay - by, z + az - bz, cr, cg, cb, 1, 1);
        put(vc, m, x + ax + bx, y + ay + by, z + az + bz, cr, cg, cb, 1, 0);
        put(vc, m, x - ax + bx, y - ay + by, z - az + bz, cr, cg, cb, 0, 0);
    }

    /**
     * a ribbon strip between two world points, spread perpendicular to both
     * the strip direction and the view ray, in segments of about 1.25 blocks.
     */
    static void ribbon(VertexConsumer vc, Matrix4f m, View v, Vec3 a, Vec3 b, float w,
                       float[] rgb, float k) {
        if (k <= 0.003f) return;
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        if (len < 0.001) return;
        Vec3 dn = d.m_82490_(1 / len);
        // One segment per 1.25 blocks, kept within 1 to 40. For example, 10 blocks gives 8
        // segments, and 100 blocks gives 40.
        int n = Mth.m_14045_((int) Math.ceil(len / RIBBON_STEP), 1, RIBBON_MAX);
        float cr = rgb[0] * k, cg = rgb[1] * k, cb = rgb[2] * k;
        Vec3 pl = null, pr = null;      // previous ring vertices
        Vec3 lastSide = null;
        float pv = 0;
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            Vec3 p = a.m_82549_(d.m_82490_(f));
            // where the view ray runs along the strip, reuse the last good side
            Vec3 view = p.m_82492_(v.cx, v.cy, v.cz);
            // The cross product of the strip direction and the view ray is perpendicular to both,
            // so the strip faces the camera. It vanishes where the view ray runs along the strip.
            Vec3 side = dn.m_82537_(view);
            double sl = side.m_82553_();
            if (sl < 1e-6) {
                // If no good side has been seen yet, the point is skipped, and the strip starts at
                // the next usable point.
                if (lastSide == null) continue;
                side = lastSide;
                sl = 1;
            } else {
                side = side.m_82490_(1 / sl);
                lastSide = side;
            }
            // Width is capped at 20% of the distance to the camera. A point 0.5 blocks away is
            // drawn at most 0.1 wide, so ribbons starting at a first-person muzzle do not fill the
            // screen.
            double ww = Math.min(w, view.m_82553_() * RIBBON_CAP);   // narrower close to the camera
            Vec3 l = p.m_82546_(side.m_82490_(ww));
            Vec3 r = p.m_82549_(side.m_82490_(ww));
            float vv = (float) f;
            // The first usable point only seeds the previous cross-section. Each later point
            // closes one quad with it.
            if (pl != null) {
                put(vc, m, (float) pl.f_82479_, (float) pl.f_82480_, (float) pl.f_82481_, cr, cg, cb, 0, pv);
                put(vc, m, (float) pr.f_82479_, (float) pr.f_82480_, (float) pr.f_82481_, cr, cg, cb, 1, pv);
                put(vc, m, (float) r.f_82479_, (float) r.f_82480_, (float) r.f_82481_, cr, cg, cb, 1, vv);
                put(vc, m, (float) l.f_82479_, (float) l.f_82480_, (float) l.f_82481_, cr, cg, cb, 0, vv);
            }
            pl = l;
            pr = r;
            pv = vv;
        }
    }

    /** annulus in the plane normal to n, centered c — theta segments */
    static void ring(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 n, float r, float w,
                     float[] rgb, float k, int segs) {
        if (k <= 0.003f || r <= 0) return;
        // The cross product is taken with the up axis unless n is nearly vertical, in which case
        // the x axis is used, so u never degenerates to zero length.
        Vec3 u = Math.abs(n.f_82480_) < 0.9 ? n.m_82537_(new Vec3(0, 1, 0)).m_82541_()
                : n.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        Vec3 v = n.m_82537_(u).m_82541_();
        // The inner radius is clamped at 0, so a ring narrower than its width becomes a filled
        // disc.
        float r0 = Math.max(0, r - w), r1 = r + w;
        float cr = rgb[0] * k, cg = rgb[1] * k, cb = rgb[2] * k;
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            Vec3 d0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
            Vec3 d1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
            Vec3 i0 = c.m_82549_(d0.m_82490_(r0)), o0 = c.m_82549_(d0.m_82490_(r1));
            Vec3 i1 = c.m_82549_(d1.m_82490_(r0)), o1 = c.m_82549_(d1.m_82490_(r1));
            put(vc, m, (float) i0.f_82479_, (float) i0.f_82480_, (float) i0.f_82481_, cr, cg, cb, 0, 0);
            put(vc, m, (float) o0.f_82479_, (float) o0.f_82480_, (float) o0.f_82481_, cr, cg, cb, 1, 0);
            put(vc, m, (float) o1.f_82479_, (float) o1.f_82480_, (float) o1.f_82481_, cr, cg, cb, 1, 1);
            put(vc, m, (float) i1.f_82479_, (float) i1.f_82480_, (float) i1.f_82481_, cr, cg, cb, 0, 1);
        }
    }

    static void put(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                    float r, float g, float b, float u, float v) {
        // PUT4 is reused on every call. The transformed value is read at once, before the next put
        // overwrites it.
        Vector4f t = m.transform(PUT4.set(x, y, z, 1f));
        // Colour channels are clamped at 1, since the palette times brightness can exceed it.
        vc.m_5954_(t.x, t.y, t.z, Math.min(1f, r), Math.min(1f, g), Math.min(1f, b),
                1f, u, v, OverlayTexture.f_118083_, 15728880, 0f, 1f, 0f);
    }

    private static final Vector4f PUT4 = new Vector4f();
}
