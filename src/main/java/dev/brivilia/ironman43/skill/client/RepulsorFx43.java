/*
 * Keeps client-side state for repulsor bolts and draws bolts, held beams, impacts and palm flashes
 * as camera-facing geometry each frame. shot adds a Bolt from an effect packet, tick plays impact
 * sounds, expires bolts and prunes the aim cache, and the render event handler records view
 * matrices at AFTER_SKY and AFTER_PARTICLES before drawing at AFTER_LEVEL. draw writes the layers
 * in a fixed order through cached render types, using sprite, disc, ribbon and jitterRibbon, which
 * all go through vertex and share the static premul flag and scratch vector. The bolt list, aim
 * maps, matrices and frame counter are static and are read and written with no locking.
 */
package dev.brivilia.ironman43.skill.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.ironman43.skill.RepulsorAim43;
import dev.brivilia.ironman43.skill.RepulsorConfig43;
import dev.brivilia.ironman43.skill.RepulsorMath43;
import dev.brivilia.ironman43.skill.RepulsorNet43;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Client-side rendering and state for repulsor bolts, held beams and palm flashes.
 * Everything is drawn as camera-facing sprites, discs and ribbons written straight
 * into render type buffers.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class RepulsorFx43 {

    private RepulsorFx43() {}

    /**
     * Each texture gets its own cached render types from Types; draw picks the blended or additive
     * variant per layer.
     */
    static final ResourceLocation T_GLOW = new ResourceLocation("brivilia",
            "textures/fx/ironman43/rep_glow.png");
    static final ResourceLocation T_BEAM = new ResourceLocation("brivilia",
            "textures/fx/ironman43/rep_beam.png");
    static final ResourceLocation T_RING = new ResourceLocation("brivilia",
            "textures/fx/ironman43/rep_ring.png");
    static final ResourceLocation T_FLARE = new ResourceLocation("brivilia",
            "textures/fx/ironman43/rep_flare.png");

    /**
     * Passed as the light value of every vertex, so the effects do not take world lighting.
     */
    static final int FULL_BRIGHT = 0xF000F0;
    /**
     * These alias the palette's arrays and are read as rgb[0], rgb[1], rgb[2] in vertex and
     * vertexAt.
     */
    static final float[] CORE = EnergyPalette43.REPULSOR.core;
    static final float[] INNER = EnergyPalette43.REPULSOR.inner;
    static final float[] OUTER = EnergyPalette43.REPULSOR.outer;
    static final float[] DEEP = EnergyPalette43.REPULSOR.deep;
    static final float[] HALO = EnergyPalette43.REPULSOR.halo;
    static final float THICK = 2.0f;
    /** QA: keep bolts from expiring. */
    public static boolean qaKeepBolts;

    // ── state ───────────────────────────────────────────────────────────

    static final List<Bolt> BOLTS = new ArrayList<>();
    /**
     * Both maps are keyed by entity id: AIM holds the last aim point and AIM_T its {tick +
     * partial, frame} stamp. tick prunes them together.
     */
    private static final java.util.Map<Integer, double[]> AIM_T = new java.util.HashMap<>();
    private static final java.util.Map<Integer, net.minecraft.world.phys.Vec3> AIM = new java.util.HashMap<>();

    /** View matrix for the current frame, captured at AFTER_PARTICLES. */
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * Set at AFTER_PARTICLES and read and reset at AFTER_LEVEL, so a frame that skips that capture
     * rebuilds VIEW instead of reusing the last frame's matrix.
     */
    private static boolean viewCaptured;
    /** Inverse view captured at AFTER_SKY. */
    static final Matrix4f EARLY_INV = new Matrix4f();
    /** Projection captured at AFTER_SKY. */
    static final Matrix4f PROJ = new Matrix4f();
    /**
     * Advanced once per AFTER_LEVEL pass in the finally block; it stamps aim cache entries and
     * tells entityViewInverse whether EARLY_INV belongs to the current frame.
     */
    static int frame;
    /**
     * Starts at -1 so it cannot equal frame, which starts at 0, before the first AFTER_SKY
     * capture.
     */
    static int earlyFrame = -1;
    /** Whether vertex colours are premultiplied by alpha. */
    private static boolean premul = true;

    /** One bolt in flight from the caster's palm to its impact point. */
    static final class Bolt {
        /**
         * Entity id of the shooter, used to seed the beam and flare salts elsewhere.
         */
        int caster;
        /**
         * Always 0 or 1 after the mask in shot.
         */
        int hand;
        /**
         * Entity id hit, or -1 for none; face is an index into Direction.values(), and -1 or any
         * out-of-range value makes normal() fall back to the flight direction.
         */
        int target = -1;
        int face = -1;
        int seed;
        /**
         * t0 and flight are in the time units passed to shot and tick; the drawers compare them
         * with RepulsorVis43.time. flight is never below 0.75.
         */
        double t0;
        double flight;
        net.minecraft.world.phys.Vec3 from;
        net.minecraft.world.phys.Vec3 to;
        /**
         * Impact point minus the target's position at shot time, so end() can follow a moving
         * target; stays null when no target entity was found.
         */
        net.minecraft.world.phys.Vec3 offset;
        /**
         * Keeps the impact sound to one play per bolt.
         */
        boolean sounded;
        boolean firstPerson;
    }

    /**
     * Empties the bolt list and both aim maps together; debug counters and captured matrices are
     * left as they are.
     */
    static void clear() {
        BOLTS.clear();
        AIM.clear();
        AIM_T.clear();
    }

    /** Bolts leave from the caster's palm, or from the eye when no palm is available. */
    static void shot(Minecraft mc, RepulsorNet43.Fx p, double now) {
        Bolt b = new Bolt();
        b.caster = p.caster();
        // The mask folds any hand value to 0 or 1, e.g. 3 becomes 1.
        b.hand = p.hand() & 1;
        b.target = p.target();
        // The face arrives as a float and is rounded to the nearest int, e.g. 2.6 becomes 3.
        b.face = Math.round(p.b());
        b.seed = p.seed();
        b.t0 = now;
        b.to = new net.minecraft.world.phys.Vec3(p.x(), p.y(), p.z());
        // The caster may not be present on this client, which gives null and skips the palm
        // lookup.
        Entity caster = mc.f_91073_.m_6815_(p.caster());
        if (caster instanceof Player pl) {
            b.firstPerson = RepulsorHand43.firstPersonSelf(pl);
            b.from = RepulsorHand43.palm(pl, b.hand, 1f);
        }
        // When no palm position was found, the bolt starts at the caster's m_146892_ position, or
        // at the impact point itself when the caster is absent; a start equal to the end gives a
        // zero-length chord that boltSpan rejects, so only the impact effects show.
        if (b.from == null) b.from = caster == null ? b.to : caster.m_146892_();
        if (b.target >= 0) {
            Entity t = mc.f_91073_.m_6815_(b.target);
            // The offset is stored only if the target exists now; otherwise end() always returns
            // the fixed impact point.
            if (t != null) b.offset = b.to.m_82546_(t.m_20182_());
        }
        // Flight time is the chord length over 4, at least 0.75: a 10-block shot takes 2.5, a
        // 2-block shot would take 0.5 and is raised to 0.75. The speed 4 matches the head speed in
        // boltSpan.
        b.flight = Math.max(0.75, b.from.m_82554_(b.to) / 4.0);
        lastBoltFlight = b.flight;
        BOLTS.add(b);
    }

    /** Plays impact sounds, expires finished bolts and prunes the aim cache. */
    static void tick(Minecraft mc, double now) {
        // A set QA clock freezes the list: no sounds play and nothing expires.
        boolean frozen = !Double.isNaN(RepulsorVis43.qaClock);
        java.util.Iterator<Bolt> it = BOLTS.iterator();
        while (it.hasNext()) {
            Bolt b = it.next();
            // impact sound lands with the flash
            if (!b.sounded && now >= b.t0 + b.flight && !frozen) {
                b.sounded = true;
                RepulsorSounds43.impact(end(mc, b, 1f));
                impactSounds++;
            }
            // A bolt is removed 18 time units after arrival; 14 is the cutoff used by the longest
            // impact drawers (glow, rings and sparks stop at a >= 14).
            if (!frozen && !qaKeepBolts && now - b.t0 > b.flight + 14.0 + 4.0) it.remove();
        }
        liveBolts = BOLTS.size();
        // Runs when the local player's f_19797_ counter is a multiple of 40: entries whose id no
        // longer resolves are dropped from AIM, then AIM_T keeps only ids still in AIM.
        if (mc.f_91074_ != null && mc.f_91074_.f_19797_ % 40 == 0) {
            AIM.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
            AIM_T.keySet().retainAll(AIM.keySet());
        }
    }

    /** Bolt end now: the target's current interpolated position + offset while it is
     *  alive, otherwise the stored impact point. */
    static net.minecraft.world.phys.Vec3 end(Minecraft mc, Bolt b, float partial) {
        // Any failing check (no offset, no level, no target, or the m_6084_ check false) falls
        // through to the stored impact point.
        if (b.offset != null && mc.f_91073_ != null) {
            Entity t = mc.f_91073_.m_6815_(b.target);
            if (t != null && t.m_6084_()) return t.m_20318_(partial).m_82549_(b.offset);
        }
        return b.to;
    }

    /** Aim point of a player, cached per (tick + partial, frame) so the raycast runs once
     *  no matter how many callers ask. */
    public static net.minecraft.world.phys.Vec3 aim(Player p, float partial) {
        // E.g. tick 120 with partial 0.25 gives key 120.25.
        double key = (double) p.f_19797_ + partial;
        double[] k = AIM_T.get(p.m_19879_());
        net.minecraft.world.phys.Vec3 cached = AIM.get(p.m_19879_());
        // A hit needs both the key and the frame to match exactly, so a cached point is reused
        // only within one frame; both hands of a beam and the debug path therefore share one ray.
        if (k != null && cached != null && k[0] == key && k[1] == frame) return cached;
        net.minecraft.world.phys.Vec3 eye = p.m_20299_(partial);
        net.minecraft.world.phys.Vec3 look = p.m_20252_(partial);
        // The ray is limited to the configured beam range and only its pos is kept.
        net.minecraft.world.phys.Vec3 at = RepulsorAim43.ray(p, eye, look,
                RepulsorConfig43.beamRange()).pos;
        AIM.put(p.m_19879_(), at);
        // The frame is stored as a double beside the key so one array holds both parts of the
        // stamp.
        AIM_T.put(p.m_19879_(), new double[] { key, frame });
        return at;
    }

    // ── rendering ───────────────────────────────────────────────────────

    /** Cached render types keyed by texture. */
    static final class Types extends RenderType {
        /**
         * Extending RenderType lets make() use its protected state shards unqualified; the
         * constructor is private.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode,
                int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        /**
         * One cache per variant, each keyed by texture, so a texture/variant pair builds its
         * RenderType once and then reuses it; these HashMaps are unsynchronized.
         */
        private static final java.util.Map<ResourceLocation, RenderType> TYPES = new java.util.HashMap<>();
        private static final java.util.Map<ResourceLocation, RenderType> TOP = new java.util.HashMap<>();
        private static final java.util.Map<ResourceLocation, RenderType> BLEND = new java.util.HashMap<>();
        private static final java.util.Map<ResourceLocation, RenderType> MIP_ADD = new java.util.HashMap<>();
        private static final java.util.Map<ResourceLocation, RenderType> MIP_BLEND = new java.util.HashMap<>();

        private static RenderType make(String kind, ResourceLocation t,
                RenderStateShard.TransparencyStateShard blend,
                RenderStateShard.DepthTestStateShard depth) {
            return make(kind, t, blend, depth, false);
        }

        private static RenderType make(String kind, ResourceLocation t,
                RenderStateShard.TransparencyStateShard blend,
                RenderStateShard.DepthTestStateShard depth, boolean mipmap) {
            // The name joins prefix, kind and texture path with '/' turned into '_', e.g. kind
            // "add" with textures/fx/ironman43/rep_glow.png gives
            // brivilia_ironman43_rep_add_textures_fx_ironman43_rep_glow.png, so each kind/texture
            // pair gets a distinct name. Quads, 65536-byte buffer.
            return RenderType.m_173215_("brivilia_ironman43_rep_" + kind + "_"
                            + t.m_135815_().replace('/', '_'),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173073_)
                            .m_173290_(new RenderStateShard.TextureStateShard(t, true, mipmap))
                            .m_110685_(blend)
                            .m_110661_(f_110110_)
                            .m_110663_(depth)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        /** Mipmapped instance, additive or alpha-blended. */
        static RenderType mip(ResourceLocation texture, boolean additive) {
            // ensure runs on every call, before the cache lookup, not only when the type is first
            // built.
            ShieldTex43.ensure(texture);
            // The two branches differ only in name and transparency shard; both use the same depth
            // shard as of().
            return additive
                    ? MIP_ADD.computeIfAbsent(texture, t -> make("mipadd", t, f_110135_, f_110113_, true))
                    : MIP_BLEND.computeIfAbsent(texture, t -> make("mipblend", t, f_110139_, f_110113_, true));
        }

        static RenderType of(ResourceLocation texture) {
            return TYPES.computeIfAbsent(texture, t -> make("add", t, f_110135_, f_110113_));
        }

        /** Additive with a different depth test, so it is not cut off by terrain. */
        static RenderType top(ResourceLocation texture) {
            // Same as of() except for the depth shard, cached separately in TOP.
            return TOP.computeIfAbsent(texture, t -> make("top", t, f_110135_, f_110111_));
        }

        /** Alpha-blended instance. */
        static RenderType blend(ResourceLocation texture) {
            return BLEND.computeIfAbsent(texture, t -> make("blend", t, f_110139_, f_110113_));
        }
    }

    /** Captures the view matrices at AFTER_SKY / AFTER_PARTICLES and draws everything at
     *  AFTER_LEVEL. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanRepulsorRender(RenderLevelStageEvent e) {
        // At AFTER_SKY the inverse of the pose matrix and the projection are stored and stamped
        // with the current frame; frame only advances at AFTER_LEVEL, so the stamp stays valid for
        // the rest of this frame.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            EARLY_INV.set(e.getPoseStack().m_85850_().m_252922_()).invert();
            PROJ.set(e.getProjectionMatrix());
            earlyFrame = frame;
            return;
        }
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VIEW.set(e.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
            return;
        }
        // Every other stage is ignored.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        // Read then reset here, before any early return, so next frame starts with no capture
        // unless AFTER_PARTICLES fires again.
        boolean captured = viewCaptured;
        viewCaptured = false;
        try {
            // Returning here still runs the finally block, so frame advances and premul is reset
            // on every AFTER_LEVEL pass, drawn or not.
            if (mc.f_91073_ == null || !anything(mc)) return;
            // no view captured this frame: rebuild it from the camera rotation
            if (!captured) {
                // Rebuilds the view from the camera's two angles in degrees, times π/180 (e.g. 90°
                // gives 1.5708 rad), applied X then Y; entityViewInverse builds the inverse of
                // this same rotation.
                VIEW.rotationX(e.getCamera().m_90589_() * 0.017453292f)
                        .rotateY((e.getCamera().m_90590_() + 180f) * 0.017453292f);
            }
            // with shader transparency, take over the translucent target's depth
            if (Minecraft.m_91085_()) {
                RenderTarget translucent = mc.f_91060_.m_109828_();
                if (translucent != null) {
                    RenderTarget main = mc.m_91385_();
                    // The depth copy happens before draw so the effects are tested against the
                    // depth that target holds.
                    main.m_83945_(translucent);
                    main.m_83947_(false);
                }
            }
            draw(mc, e.getCamera(), e.getPartialTick());
            framesDrawn++;
        } finally {
            // Reset in finally so an exception inside draw cannot leave premul false for the next
            // frame.
            premul = true;
            frame++;
        }
    }

    /** Inverse view of the current frame: the AFTER_SKY capture when there was one this
     *  frame, otherwise rebuilt from the camera rotation. */
    static Matrix4f entityViewInverse() {
        // The returned EARLY_INV is the shared static matrix, so changing it changes later results
        // this frame.
        if (earlyFrame == frame) return EARLY_INV;
        Camera c = Minecraft.m_91087_().f_91063_.m_109153_();
        // Applies the negated angles in the reverse order of the rebuild in the render handler: Y
        // first, then X.
        return new Matrix4f()
                .rotationY(-(c.m_90590_() + 180f) * 0.017453292f)
                .rotateX(-c.m_90589_() * 0.017453292f);
    }

    /** Is anything energy-side live for this frame? Cheap gate for the common empty case. */
    static boolean anything(Minecraft mc) {
        // Any bolt in the list counts, even one that only has impact effects left.
        if (!BOLTS.isEmpty()) return true;
        // Sampled with partial 0, since this only gates whether to draw.
        double t = RepulsorVis43.time(0f);
        if (ShieldFx43.anything(t)) return true;
        for (RepulsorVis43 v : RepulsorVis43.ALL.values())
            if (v.beamOn || v.beamEnd != -1e9 && t - v.beamEnd < 4.0
                    || v.lastActive > t - 1.0) return true;
        return false;
    }

    /** Camera position and basis vectors used to face sprites and ribbons. */
    static final class View {
        /**
         * Filled once per frame in draw and passed to every helper that faces geometry to the
         * camera.
         */
        double cx, cy, cz;
        float rx, ry, rz;  // camera right
        float ux, uy, uz;  // camera up
        float lx, ly, lz = 1f;  // camera look dir
    }

    /** Draw order: bodies → blended outer layers → additive inner layers → rings →
     *  contact light → flares. */
    static void draw(Minecraft mc, Camera camera, float partial) {
        // The pose starts from VIEW and is translated by minus the camera position, so every
        // helper can pass world coordinates straight through m.
        Vec3 cam = camera.m_90583_();
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(VIEW);
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();
        View v = new View();
        v.cx = cam.f_82479_;
        v.cy = cam.f_82480_;
        v.cz = cam.f_82481_;
        // camera right/up/look from the camera's own vectors (right is the negated left)
        org.joml.Vector3f left = camera.m_252775_();
        org.joml.Vector3f up = camera.m_253028_();
        // The camera gives a left vector; negating it gives right, which sprite pairs with up.
        v.rx = -left.x;
        v.ry = -left.y;
        v.rz = -left.z;
        v.ux = up.x;
        v.uy = up.y;
        v.uz = up.z;
        org.joml.Vector3f look = camera.m_253058_();
        v.lx = look.x;
        v.ly = look.y;
        v.lz = look.z;
        // One clock value is shared by every layer so all effects animate in step.
        double t = RepulsorVis43.time(partial);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // the VFX path draws the repulsor itself when it handles this frame
        if (RepulsorVfx43.draw(mc, camera, partial, t)) {
            premul = false;
            ShieldFx43.drawBodies(mc, buffers, m, v, partial, t);
            premul = true;
            ShieldFx43.drawLight(mc, buffers, m, v, partial, t);
            return;
        }
        // Gathered once and reused by every layer below.
        List<BeamDraw> beams = beams(mc, partial, t);

        // Blended layers write unscaled colour with alpha in A; additive layers after this switch
        // premul on so colour is scaled by alpha and fades to nothing.
        premul = false;
        ShieldFx43.drawBodies(mc, buffers, m, v, partial, t);

        // 1) alpha-blended outer layers (halo + haze + waves)
        RenderType rt;
        VertexConsumer vc;
        // Each block gets a consumer for one render type, writes every bolt and beam into it, then
        // passes rt back to buffers before switching types.
        rt = Types.blend(T_BEAM);
        vc = buffers.m_6299_(rt);
        for (Bolt b : BOLTS) drawBoltHalo(mc, vc, m, v, b, t, partial);
        for (BeamDraw bd : beams) drawBeamHalo(vc, m, v, bd, t);
        buffers.m_109912_(rt);
        rt = Types.blend(T_GLOW);
        vc = buffers.m_6299_(rt);
        for (Bolt b : BOLTS) drawImpactHaze(mc, vc, m, v, b, t, partial);
        for (BeamDraw bd : beams) drawBeamEndHaze(vc, m, v, bd, t);
        buffers.m_109912_(rt);
        rt = Types.blend(T_RING);
        vc = buffers.m_6299_(rt);
        for (Bolt b : BOLTS) drawImpactWave(mc, vc, m, b, t, partial);
        for (BeamDraw bd : beams) drawBeamPulses(vc, m, bd, t);
        buffers.m_109912_(rt);

        // 2) additive inner layers
        premul = true;
        rt = Types.of(T_BEAM);
        vc = buffers.m_6299_(rt);
        for (Bolt b : BOLTS) {
            drawBoltStreak(mc, vc, m, v, b, t, partial);
            drawSparks(mc, vc, m, v, b, t, partial);
        }
        for (BeamDraw bd : beams) {
            drawBeam(vc, m, v, bd, t);
            drawBeamSparks(vc, m, v, bd, t);
        }
        buffers.m_109912_(rt);
        rt = Types.of(T_GLOW);
        vc = buffers.m_6299_(rt);
        for (Bolt b : BOLTS) drawBoltGlow(mc, vc, m, v, b, t, partial);
        for (BeamDraw bd : beams) drawBeamGlow(vc, m, v, bd, t);
        // Pass 0 draws charge glow and muzzle flash on the palms.
        palms(mc, vc, m, v, partial, t, 0);
        buffers.m_109912_(rt);

        // 3) rings, contact light, flares
        rt = Types.of(T_RING);
        vc = buffers.m_6299_(rt);
        for (Bolt b : BOLTS) drawImpactRings(mc, vc, m, v, b, t, partial);
        for (BeamDraw bd : beams) drawBeamRings(vc, m, bd, t);
        // Pass 1 adds the expanding palm flash rings.
        palms(mc, vc, m, v, partial, t, 1);
        buffers.m_109912_(rt);
        ShieldFx43.drawLight(mc, buffers, m, v, partial, t);
        rt = Types.of(T_FLARE);
        vc = buffers.m_6299_(rt);
        // Pass 2 adds palm muzzle flares.
        palms(mc, vc, m, v, partial, t, 2);
        for (BeamDraw bd : beams) if (!bd.firstPerson) { // no muzzle flare in first person
            // The salt caster*7 + hand is the one the beam drawers use; size and alpha scale with
            // beam strength k and flicker between 0.8 and 1.
            float f = bd.k * (0.8f + 0.2f * flicker(t, bd.caster * 7 + bd.hand));
            sprite(vc, m, v, toward(v, bd.from, 0.1), 0.24f * f, INNER, 0.75f * f,
                    (float) t * 0.05f + bd.hand);
        }
        buffers.m_109912_(rt);
    }

    /**
     * Pulls p toward the camera by `by`, but at most half the distance: a point 0.6 away with by
     * 0.45 moves 0.3. Within 1e-4 of the camera p is returned unchanged.
     */
    static net.minecraft.world.phys.Vec3 toward(View v, net.minecraft.world.phys.Vec3 p, double by) {
        double dx = v.cx - p.f_82479_, dy = v.cy - p.f_82480_, dz = v.cz - p.f_82481_;
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-4) return p;
        double k = Math.min(by, l * 0.5) / l;
        return new net.minecraft.world.phys.Vec3(p.f_82479_ + dx * k, p.f_82480_ + dy * k, p.f_82481_ + dz * k);
    }

    // ── projectiles: luminous ribbon bolts ──────────────────────────────

    /** The bolt's current head/tail/direction along its chord, or null outside its flight. */
    static net.minecraft.world.phys.Vec3[] boltSpan(Minecraft mc, Bolt b, double t, float partial) {
        // The head moves 4 units per time unit from 0.25 out, capped at the chord length, and the
        // tail trails up to 3 behind but never before the start. Chord 10: tau 0.5 gives head
        // 2.25, tail 0; tau 1.5 gives head 6.25, tail 3.25. Returns {head, tail, dir}.
        double tau = t - b.t0;
        if (tau < 0 || tau >= b.flight) return null;
        // The end is recomputed per call, so a tracked bolt's chord swings with its target.
        net.minecraft.world.phys.Vec3 to = end(mc, b, partial);
        net.minecraft.world.phys.Vec3 d = to.m_82546_(b.from);
        double len = d.m_82553_();
        if (len < 1e-4) return null;
        net.minecraft.world.phys.Vec3 dir = d.m_82490_(1 / len);
        double head = Math.min(len, tau * 4.0 + 0.25);
        double tail = Math.max(0, head - 3.0);
        return new net.minecraft.world.phys.Vec3[] { b.from.m_82549_(dir.m_82490_(head)),
                b.from.m_82549_(dir.m_82490_(tail)), dir };
    }

    static void drawBoltHalo(Minecraft mc, VertexConsumer vc, Matrix4f m, View v,
            Bolt b, double t, float partial) {
        net.minecraft.world.phys.Vec3[] s = boltSpan(mc, b, t, partial);
        // Halo widens from 0.10 at the tail to 0.40 at the head and fades in from 0 to 0.75, in 6
        // segments.
        if (s != null) ribbon(vc, m, v, s[1], s[0], 0.10f, 0.40f, HALO, 0f, 0.75f, 6);
    }

    static void drawBoltStreak(Minecraft mc, VertexConsumer vc, Matrix4f m, View v,
            Bolt b, double t, float partial) {
        net.minecraft.world.phys.Vec3[] s = boltSpan(mc, b, t, partial);
        if (s == null) return;
        net.minecraft.world.phys.Vec3 dir = s[2];
        // Three nested ribbons all ending at the head: outer over the whole span, inner over 55%
        // of it capped at 1.6, core over at most 1.0. A 3-unit span gives inner 1.6 and core 1.0.
        ribbon(vc, m, v, s[1], s[0], 0.040f, 0.220f, OUTER, 0f, 0.75f, 5);
        net.minecraft.world.phys.Vec3 mid = s[0].m_82546_(dir.m_82490_(Math.min(1.6, 0.55 * s[0].m_82554_(s[1]))));
        ribbon(vc, m, v, mid, s[0], 0.040f, 0.150f, INNER, 0.10f, 0.85f, 3);
        ribbon(vc, m, v, s[0].m_82546_(dir.m_82490_(Math.min(1.0, s[0].m_82554_(s[1])))), s[0],
                0.024f, 0.100f, CORE, 0.25f, 1f, 3);
        boltsDrawn++;
    }

    static void drawBoltGlow(Minecraft mc, VertexConsumer vc, Matrix4f m, View v,
            Bolt b, double t, float partial) {
        // Before t0 nothing shows; during flight the head gets three sprites, afterwards the
        // impact burst runs for 14 units.
        double tau = t - b.t0;
        if (tau < 0) return;
        net.minecraft.world.phys.Vec3[] s = boltSpan(mc, b, t, partial);
        if (s != null) {
            sprite(vc, m, v, s[0], 0.30f, CORE, 0.95f, 0f);
            sprite(vc, m, v, s[0], 0.48f, INNER, 0.45f, 0f);
            sprite(vc, m, v, s[0], 0.80f, OUTER, 0.30f, 0f);
            return;
        }
        // impact flash and glow, pushed toward the camera so the burst is not occluded
        // by overlapping terrain.
        double a = tau - b.flight;
        if (a < 0 || a >= 14) return;
        net.minecraft.world.phys.Vec3 at = toward(v, end(mc, b, partial)
                .m_82549_(normal(b).m_82490_(0.05)), 0.45);
        float k = (float) a;
        // Flash holds at 1 for the first unit, then falls linearly over 2.5: k = 2.25 gives 0.5, k
        // >= 3.5 gives 0.
        float flash = k < 1f ? 1f : Math.max(0f, 1f - (k - 1f) / 2.5f);
        sprite(vc, m, v, at, 0.45f + 0.60f * RepulsorMath43.smooth(k / 2f), CORE, 0.95f * flash, 0f);
        sprite(vc, m, v, at, 0.80f + 0.50f * RepulsorMath43.smooth(k / 2f), INNER, 0.50f * flash, 0f);
        // The outer glow fades linearly over 6 units, e.g. k = 3 gives 0.5.
        float glow = Math.max(0f, 1f - k / 6f);
        sprite(vc, m, v, at, 1.30f + 0.50f * RepulsorMath43.smooth(k / 4f), OUTER, 0.38f * glow, 0f);
        impactsDrawn++;
    }

    static void drawImpactHaze(Minecraft mc, VertexConsumer vc, Matrix4f m, View v,
            Bolt b, double t, float partial) {
        // Blended haze lasts 8 units after arrival; alpha is 0.32 times one minus smooth(k/8).
        double a = t - b.t0 - b.flight;
        if (a < 0 || a >= 8) return;
        net.minecraft.world.phys.Vec3 at = toward(v, end(mc, b, partial), 0.45);
        float k = (float) a;
        sprite(vc, m, v, at, 1.8f + 0.50f * RepulsorMath43.smooth(k / 4f), HALO,
                0.32f * (1f - RepulsorMath43.smooth(k / 8f)), 0f);
    }

    static net.minecraft.world.phys.Vec3 normal(Bolt b) {
        // A valid face gives that Direction's unit axis; otherwise the unit vector from impact
        // back to origin, or straight up when the two are within 1e-3 of each other.
        if (b.face >= 0 && b.face < Direction.values().length) {
            Direction f = Direction.values()[b.face];
            return new net.minecraft.world.phys.Vec3(f.m_122429_(), f.m_122430_(), f.m_122431_());
        }
        net.minecraft.world.phys.Vec3 d = b.from.m_82546_(b.to);
        return d.m_82556_() < 1e-6 ? new net.minecraft.world.phys.Vec3(0, 1, 0) : d.m_82541_();
    }

    static net.minecraft.world.phys.Vec3 ringAt(Minecraft mc, Bolt b, float partial) {
        // Lifted 0.04 off a known face, 0.35 otherwise since the surface orientation is not known.
        return end(mc, b, partial).m_82549_(normal(b).m_82490_(b.face >= 0 ? 0.04 : 0.35));
    }

    // ── impact rings ────────────────────────────────────────────────────

    static void drawImpactRings(Minecraft mc, VertexConsumer vc, Matrix4f m, View v,
            Bolt b, double t, float partial) {
        double a = t - b.t0 - b.flight;
        if (a < 0 || a >= 14) return;
        float k = (float) a;
        // Radius grows from 0.20 by up to 1.35 along easeOut(k/8): k = 4 gives 0.20 + 1.35 × 0.875
        // = 1.38, and from k = 8 it holds at 1.55.
        float r1 = 0.20f + 1.35f * easeOut(k / 8f);
        float a1 = 0.90f * (1f - RepulsorMath43.smooth(k / 9f));
        disc(vc, m, ringAt(mc, b, partial), normal(b), r1, INNER, a1, b.seed);
    }

    static void drawImpactWave(Minecraft mc, VertexConsumer vc, Matrix4f m,
            Bolt b, double t, float partial) {
        double a = t - b.t0 - b.flight;
        if (a < 0 || a >= 7) return;
        float k = (float) a;
        // Faster, wider wave over 7 units: k = 2.5 gives 0.15 + 2.00 × 0.875 = 1.90.
        float r2 = 0.15f + 2.00f * easeOut(k / 5f);
        float a2 = 0.60f * (1f - RepulsorMath43.smooth(k / 6f));
        net.minecraft.world.phys.Vec3 n = normal(b);
        // Offset a further 0.02 along n so it does not lie in the ring's plane; seed + 1 turns it
        // differently from the ring.
        disc(vc, m, ringAt(mc, b, partial).m_82549_(n.m_82490_(0.02)), n, r2, HALO, a2, b.seed + 1);
    }

    // ── impact sparks ───────────────────────────────────────────────────

    static void drawSparks(Minecraft mc, VertexConsumer vc, Matrix4f m, View v,
            Bolt b, double t, float partial) {
        double a = t - b.t0 - b.flight;
        if (a < 0 || a >= 14) return;
        net.minecraft.world.phys.Vec3 n = normal(b);
        // Same lift rule as ringAt but 0.05 or 0.30; 16 sparks at speed 0.55 with full alpha.
        net.minecraft.world.phys.Vec3 at = end(mc, b, partial).m_82549_(n.m_82490_(b.face >= 0 ? 0.05 : 0.30));
        sparks(vc, m, v, at, n, b.seed, 16, (float) a, 0.55f, 1f);
    }

    /** Hemispherical ricochet sheet — shared by ball impacts and beam strikes. */
    static void sparks(VertexConsumer vc, Matrix4f m, View v, net.minecraft.world.phys.Vec3 at,
            net.minecraft.world.phys.Vec3 n, long seed, int count, float age, float speed, float alpha) {
        // u and w span the plane perpendicular to n, so each spark leaves along n tilted by spread
        // in a hashed direction.
        net.minecraft.world.phys.Vec3 u = perp(n);
        net.minecraft.world.phys.Vec3 w = n.m_82537_(u);
        for (int i = 0; i < count; i++) {
            // Each spark reads hash slots i*5 to i*5+3 for life, angle, spread and speed, so a
            // seed always yields the same spray; negative or expired ages are skipped.
            float life = 5f + 6f * RepulsorMath43.hash(seed, i * 5);
            if (age >= life || age < 0) continue;
            float ang = 6.2831855f * RepulsorMath43.hash(seed, i * 5 + 1);
            float spread = 0.25f + 0.95f * RepulsorMath43.hash(seed, i * 5 + 2);
            float sp = speed * (0.45f + 0.75f * RepulsorMath43.hash(seed, i * 5 + 3));
            net.minecraft.world.phys.Vec3 vel = n.m_82549_(u.m_82490_(
                    Mth.m_14089_(ang) * spread)).m_82549_(w.m_82490_(Mth.m_14031_(ang) * spread))
                    .m_82541_().m_82490_(sp);
            // integrate analytically: drag + gravity-ish sag
            double drag = 1 - Math.exp(-age * 0.35);
            net.minecraft.world.phys.Vec3 pos = at.m_82549_(vel.m_82490_(drag / 0.35))
                    .m_82520_(0, -0.025 * age * age, 0);
            // The current velocity is the derivative of that position (decayed velocity, sag rate
            // 0.05·age).
            net.minecraft.world.phys.Vec3 velNow = vel.m_82490_(Math.exp(-age * 0.35)).m_82520_(0, -0.05 * age, 0);
            // The tail sits 1.6 current velocities behind, so streaks shorten as sparks slow.
            net.minecraft.world.phys.Vec3 tail = pos.m_82546_(velNow.m_82490_(1.6));
            float fade = 1f - RepulsorMath43.smooth(age / life);
            // Colour steps by age: core under 2, inner under 5, deep after.
            float[] col = age < 2 ? CORE : age < 5 ? INNER : DEEP;
            ribbon(vc, m, v, tail, pos, 0.016f, 0.048f, col, 0, alpha * fade, 1);
        }
    }

    // ── held beams ──────────────────────────────────────────────────────

    static final class BeamDraw {
        int caster;
        int hand;
        net.minecraft.world.phys.Vec3 from;
        net.minecraft.world.phys.Vec3 to;
        /**
         * Beam strength from RepulsorVis43.beam, always above 0 for collected entries.
         */
        float k;
        boolean firstPerson;
    }

    /** Collects the held beams to draw this frame. */
    static List<BeamDraw> beams(Minecraft mc, float partial, double t) {
        List<BeamDraw> out = new ArrayList<>(2);
        for (RepulsorVis43 vis : RepulsorVis43.ALL.values()) {
            // beamStart of -1e9 marks a caster that never started a beam.
            if (vis.beamStart == -1e9) continue;
            Entity e = mc.f_91073_.m_6815_(vis.id);
            if (!(e instanceof Player p) || p.m_20145_()) continue;
            for (int h = 0; h < 2; h++) {
                float k = vis.beam(h, t);
                if (k <= 0f) continue;
                BeamDraw bd = new BeamDraw();
                bd.caster = vis.id;
                bd.hand = h;
                bd.k = k;
                bd.firstPerson = RepulsorHand43.firstPersonSelf(p);
                // Both hands of one player share the aim cache, so they aim at the same point; an
                // entry with either end null is dropped.
                bd.from = RepulsorHand43.palm(p, h, partial);
                bd.to = aim(p, partial);
                if (bd.from == null || bd.to == null) continue;
                out.add(bd);
                // Debug strings are set only for the local player's beams.
                if (p == mc.f_91074_) {
                    lastBeamFrom = String.format("%.2f %.2f %.2f", bd.from.f_82479_, bd.from.f_82480_, bd.from.f_82481_);
                    lastBeamTo = String.format("%.2f %.2f %.2f", bd.to.f_82479_, bd.to.f_82480_, bd.to.f_82481_);
                }
            }
        }
        return out;
    }

    /** Beam flicker in [0, 1]: two sines plus hashed jitter. */
    static float flicker(double t, int salt) {
        // Two sines plus a hash jitter that changes every half time unit (floor(t*2)), clamped to
        // [0, 1]; with both sines and the jitter at zero it gives 0.5.
        float a = Mth.m_14031_((float) (t * 2.7 + salt));
        float b = Mth.m_14031_((float) (t * 7.3 + salt * 1.7));
        float c = RepulsorMath43.hash(salt, (int) Math.floor(t * 2.0)) - 0.5f;
        return Mth.m_14036_(0.5f + 0.25f * a + 0.15f * b + 0.30f * c, 0f, 1f);
    }

    /** Beams are drawn thinner in first person. */
    static float scale(BeamDraw bd) {
        return bd.firstPerson ? 0.55f : 1f;
    }

    static void drawBeamHalo(VertexConsumer vc, Matrix4f m, View v, BeamDraw bd, double t) {
        double len = bd.to.m_82554_(bd.from);
        if (len < 0.05) return;
        int salt = bd.caster * 7 + bd.hand;
        float f = 0.82f + 0.18f * flicker(t, salt);
        float s = scale(bd);
        // About one segment per 0.45 blocks, clamped to 2–64: a 10-block beam gets ceil(22.2) =
        // 23, a 40-block beam 64.
        int segs = Math.max(2, Math.min(64, (int) Math.ceil(len / 0.45)));
        // With f between 0.82 and 1, the width factor 0.92 + 0.16f stays between 1.0512 and 1.08.
        jitterRibbon(vc, m, v, bd.from, bd.to, segs, 0.48f * s * (0.92f + 0.16f * f),
                HALO, 0.50f * bd.k * f, t, salt + 1, 0.026f * s, 0f);
    }

    static void drawBeam(VertexConsumer vc, Matrix4f m, View v, BeamDraw bd, double t) {
        double len = bd.to.m_82554_(bd.from);
        if (len < 0.05) return;
        int salt = bd.caster * 7 + bd.hand;
        float f = 0.82f + 0.18f * flicker(t, salt);
        float s = scale(bd);
        float k = bd.k;
        int segs = Math.max(2, Math.min(64, (int) Math.ceil(len / 0.45)));
        // Three ribbons of falling width (0.24, 0.15, 0.08) and falling jitter; distinct salts +3,
        // +4 and +5 make each wobble independently, and the core stays near straight.
        jitterRibbon(vc, m, v, bd.from, bd.to, segs, 0.24f * s * (0.92f + 0.16f * f),
                OUTER, 0.62f * k * f, t, salt + 3, 0.018f * s, 0.25f);
        jitterRibbon(vc, m, v, bd.from, bd.to, segs, 0.15f * s, INNER, 0.70f * k,
                t, salt + 4, 0.008f * s, 0.35f);
        jitterRibbon(vc, m, v, bd.from, bd.to, segs, 0.08f * s, CORE, k,
                t, salt + 5, 0.003f * s, 0.15f);
        beamsDrawn++;
    }

    static void drawBeamEndHaze(VertexConsumer vc, Matrix4f m, View v, BeamDraw bd, double t) {
        float f = 0.80f + 0.20f * flicker(t, bd.caster * 7 + bd.hand + 11);
        // Large blended haze at the beam end, pulled 0.5 toward the camera.
        sprite(vc, m, v, toward(v, bd.to, 0.5), 1.9f * f, HALO, 0.38f * bd.k, 0f);
    }

    static void drawBeamGlow(VertexConsumer vc, Matrix4f m, View v, BeamDraw bd, double t) {
        int salt = bd.caster * 7 + bd.hand;
        float f = 0.75f + 0.25f * flicker(t, salt + 11);
        // Glow at the aim point is pulled 0.5 toward the camera; the palm glow is added only
        // outside first person.
        net.minecraft.world.phys.Vec3 at = toward(v, bd.to, 0.5);
        sprite(vc, m, v, at, 0.50f * f, CORE, 0.95f * bd.k, 0f);
        sprite(vc, m, v, at, 0.75f * f, INNER, 0.45f * bd.k, 0f);
        sprite(vc, m, v, at, 1.15f * f, OUTER, 0.40f * bd.k, 0f);
        if (!bd.firstPerson) {
            float pf = 0.80f + 0.20f * flicker(t, salt + 21);
            sprite(vc, m, v, toward(v, bd.from, 0.1), 0.26f * pf, CORE, 0.95f * bd.k, 0f);
            sprite(vc, m, v, toward(v, bd.from, 0.1), 0.60f * pf, OUTER, 0.40f * bd.k, 0f);
        }
        beamEndsDrawn++;
    }

    static void drawBeamSparks(VertexConsumer vc, Matrix4f m, View v, BeamDraw bd, double t) {
        int salt = bd.caster * 7 + bd.hand;
        // Sparks start 0.15 back from the end and spray back along -dir, toward the caster.
        net.minecraft.world.phys.Vec3 dir = bd.to.m_82546_(bd.from).m_82541_();
        net.minecraft.world.phys.Vec3 n = dir.m_82490_(-1);
        net.minecraft.world.phys.Vec3 at = bd.to.m_82549_(n.m_82490_(0.15));
        // A new burst seed begins every 2 time units and the five most recent are drawn with their
        // own ages: t = 9 gives bursts started at 8, 6, 4, 2, 0 with ages 1, 3, 5, 7, 9.
        int now = (int) Math.floor(t / 2.0);
        for (int i = 0; i < 5; i++) // keep the last five bursts in flight
            sparks(vc, m, v, at, n, salt * 977L + now - i, 4, (float) (t - (now - i) * 2.0), 0.45f, bd.k);
    }

    static void drawBeamPulses(VertexConsumer vc, Matrix4f m, BeamDraw bd, double t) {
        net.minecraft.world.phys.Vec3 dir = bd.to.m_82546_(bd.from).m_82541_();
        net.minecraft.world.phys.Vec3 n = dir.m_82490_(-1);
        for (int i = 0; i < 2; i++) { // keep 2 in flight so every instant shows a pulse
            // A pulse starts every 3 units and lasts 6, so two overlap: t = 7.5 shows pulses aged
            // 1.5 and 4.5. Radius grows 0.3 to 1.25 and alpha fades linearly; seed base turns each
            // pulse differently.
            double base = Math.floor(t / 3.0) - i;
            float a = (float) (t - base * 3.0);
            if (a < 0 || a > 6f) continue;
            float r = 0.3f + 0.95f * easeOut(a / 6f);
            disc(vc, m, bd.to.m_82549_(n.m_82490_(0.25)), n, r, HALO, 0.6f * bd.k * (1 - a / 6f), (int) base);
        }
    }

    static void drawBeamRings(VertexConsumer vc, Matrix4f m, BeamDraw bd, double t) {
        net.minecraft.world.phys.Vec3 dir = bd.to.m_82546_(bd.from).m_82541_();
        // Outside first person only: a disc just in front of the palm facing along the beam, fixed
        // seed 7 so it does not spin.
        if (!bd.firstPerson)
            disc(vc, m, bd.from.m_82549_(dir.m_82490_(0.04)), dir,
                    0.20f + 0.02f * flicker(t, bd.hand), INNER, 0.60f * bd.k, 7);
    }

    // ── discharge flashes ───────────────────────────────────────────────

    static void palms(Minecraft mc, VertexConsumer vc, Matrix4f m, View v, float partial,
            double t, int pass) {
        for (RepulsorVis43 vis : RepulsorVis43.ALL.values()) {
            // Casters inactive for more than one time unit are skipped.
            if (vis.lastActive < t - 1.0) continue; // dormant
            Entity e = mc.f_91073_.m_6815_(vis.id);
            // The local player in first person is skipped entirely, along with non-players and
            // those failing the m_20145_ check.
            if (!(e instanceof Player p) || p.m_20145_() || RepulsorHand43.firstPersonSelf(p)) continue;
            for (int h = 0; h < 2; h++) {
                float c = vis.charge(h, t);
                float fl = vis.flash(h, t);
                if (c <= 0f && fl <= 0f) continue;
                net.minecraft.world.phys.Vec3 at = RepulsorHand43.palm(p, h, partial); // ball ON the palm
                net.minecraft.world.phys.Vec3 n = RepulsorHand43.palmNormal(p, h, partial);
                // palmNormal is fetched first, but nothing is drawn without a palm position.
                if (at == null) continue;
                // Age runs opposite to flash strength: fl = 1 gives age 0.
                float age = 1f - fl;
                if (pass == 1) { // expanding flash ring
                    // The ring moves out from 0.06 to 0.16 along the normal and grows from 0.19 to
                    // 0.25 as the flash fades.
                    if (fl > 0) disc(vc, m, at.m_82549_(n.m_82490_(0.06 + 0.10 * age)), n,
                            0.19f + 0.06f * easeOut(age), INNER, 0.85f * fl, vis.id + h);
                    continue;
                }
                if (pass == 2) { // muzzle flare
                    if (fl > 0) sprite(vc, m, v, toward(v, at.m_82549_(n.m_82490_(0.10)), 0.08),
                            0.20f + 0.15f * fl, INNER, 0.85f * fl, vis.id * 0.37f + h);
                    continue;
                }
                if (c > 0) { // charge glow
                    // Pulse swings between 0.70 and 1.00; the hand offsets the phase of the two
                    // palms.
                    float pulse = 0.85f + 0.15f * Mth.m_14031_((float) t * 4.1f + h);
                    sprite(vc, m, v, toward(v, at, 0.08), 0.09f + 0.14f * c * pulse, CORE, 0.95f * c, 0f);
                    sprite(vc, m, v, toward(v, at, 0.08), 0.28f + 0.20f * c, OUTER, 0.40f * c, 0f);
                }
                if (fl > 0) { // muzzle flash
                    net.minecraft.world.phys.Vec3 front = toward(v, at.m_82549_(n.m_82490_(0.10)), 0.08);
                    sprite(vc, m, v, front, 0.18f + 0.08f * fl, CORE, 1f * fl, 0f);
                    sprite(vc, m, v, front, 0.32f, INNER, 0.45f * fl, 0f);
                    sprite(vc, m, v, front, 0.55f, OUTER, 0.35f * fl, 0f);

                    flashesDrawn++;
                }
            }
        }
    }

    // ── vertex / geometry helpers ───────────────────────────────────────

    static float easeOut(float x) {
        // Cubic ease-out of x clamped to [0, 1]: 0.5 gives 0.875, 1 gives 1.
        float t = Mth.m_14036_(x, 0f, 1f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** A unit vector perpendicular to n. */
    static net.minecraft.world.phys.Vec3 perp(net.minecraft.world.phys.Vec3 n) {
        // Crosses with up unless n is near vertical (|y| >= 0.9), then with the x axis, so the
        // cross product never nears zero before normalising.
        net.minecraft.world.phys.Vec3 a = Math.abs(n.f_82480_) < 0.9
                ? new net.minecraft.world.phys.Vec3(0, 1, 0) : new net.minecraft.world.phys.Vec3(1, 0, 0);
        return n.m_82537_(a).m_82541_();
    }

    static void vertex(VertexConsumer vc, Matrix4f m, double x, double y, double z, float[] rgb, float a,
            float u, float v) {
        // Alpha is clamped to [0, 1]; with premul on, colour is scaled by it, e.g. (1, 0.5, 0) at
        // 0.5 becomes (0.5, 0.25, 0). The position goes through m using the shared V4, and the
        // normal is fixed at (0, 1, 0).
        float k = Mth.m_14036_(a, 0f, 1f);
        float c = premul ? k : 1f;
        Vector4f w = m.transform(V4.set((float) x, (float) y, (float) z, 1f));
        vc.m_5954_(w.x, w.y, w.z, rgb[0] * c, rgb[1] * c, rgb[2] * c, k, u, v, OverlayTexture.f_118083_,
                FULL_BRIGHT, 0f, 1f, 0f);
    }

    /** Scratch vector for vertex transforms (render thread only). */
    private static final Vector4f V4 = new Vector4f();

    /**
     * Same as vertex but takes coordinates already in view space and applies no matrix.
     */
    static void vertexAt(VertexConsumer vc, float wx, float wy, float wz, float[] rgb, float a, float u, float v) {
        float k = Mth.m_14036_(a, 0f, 1f);
        float c = premul ? k : 1f;
        vc.m_5954_(wx, wy, wz, rgb[0] * c, rgb[1] * c, rgb[2] * c, k, u, v, OverlayTexture.f_118083_,
                FULL_BRIGHT, 0f, 1f, 0f);
    }

    /** Camera-facing quad of half-size r, rotated by rot in the view plane. */
    static void sprite(VertexConsumer vc, Matrix4f m, View v, net.minecraft.world.phys.Vec3 p, float r,
            float[] rgb, float a, float rot) {
        // Quads with near-zero alpha or no size are skipped. The right and up axes are turned by
        // rot: a = right·cos + up·sin, b = up·cos − right·sin, each scaled by r.
        if (a <= 0.003f || r <= 0f) return;
        float c = Mth.m_14089_(rot);
        float s = Mth.m_14031_(rot);
        float ax = (v.rx * c + v.ux * s) * r;
        float ay = (v.ry * c + v.uy * s) * r;
        float az = (v.rz * c + v.uz * s) * r;
        float bx = (v.ux * c - v.rx * s) * r;
        float by = (v.uy * c - v.ry * s) * r;
        float bz = (v.uz * c - v.rz * s) * r;
        vertex(vc, m, p.f_82479_ - ax - bx, p.f_82480_ - ay - by, p.f_82481_ - az - bz, rgb, a, 0f, 1f);
        vertex(vc, m, p.f_82479_ + ax - bx, p.f_82480_ + ay - by, p.f_82481_ + az - bz, rgb, a, 1f, 1f);
        vertex(vc, m, p.f_82479_ + ax + bx, p.f_82480_ + ay + by, p.f_82481_ + az + bz, rgb, a, 1f, 0f);
        vertex(vc, m, p.f_82479_ - ax + bx, p.f_82480_ - ay + by, p.f_82481_ - az + bz, rgb, a, 0f, 0f);
    }

    /** Quad of half-size r lying in the plane with normal n, with a seeded rotation. */
    static void disc(VertexConsumer vc, Matrix4f m, net.minecraft.world.phys.Vec3 p,
            net.minecraft.world.phys.Vec3 n, float r, float[] rgb, float a, int seed) {
        // The in-plane edge e1 is turned by a seeded angle and e2 = n × e1; with n of unit length
        // e2 also has length r, giving a square of half-size r.
        if (a <= 0.003f) return;
        net.minecraft.world.phys.Vec3 u = perp(n);
        net.minecraft.world.phys.Vec3 w = n.m_82537_(u);
        float ang = 6.2831855f * RepulsorMath43.hash(seed, 3);
        net.minecraft.world.phys.Vec3 e1 = u.m_82490_(Mth.m_14089_(ang) * r).m_82549_(w.m_82490_(Mth.m_14031_(ang) * r));
        net.minecraft.world.phys.Vec3 e2 = n.m_82537_(e1);
        vertex(vc, m, p.f_82479_ - e1.f_82479_ - e2.f_82479_, p.f_82480_ - e1.f_82480_ - e2.f_82480_,
                p.f_82481_ - e1.f_82481_ - e2.f_82481_, rgb, a, 0f, 1f);
        vertex(vc, m, p.f_82479_ + e1.f_82479_ - e2.f_82479_, p.f_82480_ + e1.f_82480_ - e2.f_82480_,
                p.f_82481_ + e1.f_82481_ - e2.f_82481_, rgb, a, 1f, 1f);
        vertex(vc, m, p.f_82479_ + e1.f_82479_ + e2.f_82479_, p.f_82480_ + e1.f_82480_ + e2.f_82480_,
                p.f_82481_ + e1.f_82481_ + e2.f_82481_, rgb, a, 1f, 0f);
        vertex(vc, m, p.f_82479_ - e1.f_82479_ + e2.f_82479_, p.f_82480_ - e1.f_82480_ + e2.f_82480_,
                p.f_82481_ - e1.f_82481_ + e2.f_82481_, rgb, a, 0f, 0f);
    }

    /** Camera-facing strip from a to b with width and alpha lerped along its length. */
    static void ribbon(VertexConsumer vc, Matrix4f m, View v, net.minecraft.world.phys.Vec3 a,
            net.minecraft.world.phys.Vec3 b, float w0, float w1, float[] rgb, float a0, float a1, int segs) {
        // Zero-length strips are skipped. Each segment recomputes the side vector at both ends so
        // a long strip keeps facing the camera; with 3 segments the joints sit at 0, 1/3, 2/3 and
        // 1, with width and alpha lerped at each.
        net.minecraft.world.phys.Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        if (len < 1e-5) return;
        net.minecraft.world.phys.Vec3 dir = d.m_82490_(1 / len);
        for (int i = 0; i < segs; i++) {
            double t0 = (double) i / segs;
            double t1 = (double) (i + 1) / segs;
            net.minecraft.world.phys.Vec3 p0 = a.m_82549_(d.m_82490_(t0));
            net.minecraft.world.phys.Vec3 p1 = a.m_82549_(d.m_82490_(t1));
            net.minecraft.world.phys.Vec3 s0 = side(v, p0, dir).m_82490_(Mth.m_14179_((float) t0, w0, w1));
            net.minecraft.world.phys.Vec3 s1 = side(v, p1, dir).m_82490_(Mth.m_14179_((float) t1, w0, w1));
            float al0 = Mth.m_14179_((float) t0, a0, a1);
            float al1 = Mth.m_14179_((float) t1, a0, a1);
            vertex(vc, m, p0.f_82479_ - s0.f_82479_, p0.f_82480_ - s0.f_82480_, p0.f_82481_ - s0.f_82481_, rgb, al0,
                    (float) t0, 0f);
            vertex(vc, m, p0.f_82479_ + s0.f_82479_, p0.f_82480_ + s0.f_82480_, p0.f_82481_ + s0.f_82481_, rgb, al0,
                    (float) t0, 1f);
            vertex(vc, m, p1.f_82479_ + s1.f_82479_, p1.f_82480_ + s1.f_82480_, p1.f_82481_ + s1.f_82481_, rgb, al1,
                    (float) t1, 1f);
            vertex(vc, m, p1.f_82479_ - s1.f_82479_, p1.f_82480_ - s1.f_82480_, p1.f_82481_ - s1.f_82481_, rgb, al1,
                    (float) t1, 0f);
        }
    }

    /** Camera-facing strip whose inner points wobble sideways (hashed per time step) and
     *  whose alpha shimmers in bands travelling along it; it narrows near the start. */
    static void jitterRibbon(VertexConsumer vc, Matrix4f m, View v, net.minecraft.world.phys.Vec3 a,
            net.minecraft.world.phys.Vec3 b, int segs, float halfWidth, float[] rgb, float alpha, double t,
            int salt, float jitter, float shimmer) {
        // There is no length guard here; the callers return when the beam is under 0.05 long.
        net.minecraft.world.phys.Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        net.minecraft.world.phys.Vec3 dir = d.m_82490_(1 / len);
        net.minecraft.world.phys.Vec3 prevP = null;
        net.minecraft.world.phys.Vec3 prevS = null;
        float prevA = alpha;
        // Wobble targets change 3 times per time unit and frac blends between two consecutive
        // hashed targets, so points slide rather than jump.
        int tick = (int) Math.floor(t * 3.0);
        float frac = (float) (t * 3.0 - tick);
        // segs + 1 points make segs quads; each quad is drawn from the previous point to this one.
        for (int i = 0; i <= segs; i++) {
            double f = (double) i / segs;
            net.minecraft.world.phys.Vec3 p = a.m_82549_(d.m_82490_(f));
            net.minecraft.world.phys.Vec3 side = side(v, p, dir);
            // The two end points are never displaced, so the strip stays fixed to palm and target.
            if (i > 0 && i < segs && jitter > 0f) {
                float j0 = RepulsorMath43.hash(salt * 131L + tick, i) - 0.5f;
                float j1 = RepulsorMath43.hash(salt * 131L + tick + 1L, i) - 0.5f;
                p = p.m_82549_(side.m_82490_(2f * jitter * Mth.m_14179_(frac, j0, j1)));
            }
            // Width ramps from 35% at the start to full once 0.15 blocks along.
            double near = Math.min(1.0, f * len / 0.15);
            // Band ranges from 1 − shimmer to 1 and travels along the strip over time, e.g.
            // shimmer 0.25 gives 0.75 to 1; zero shimmer gives a steady 1.
            float band = shimmer > 0f
                    ? 1f - shimmer
                    + shimmer * (0.5f + 0.5f * Mth.m_14031_((float) (f * len * 3.1 - t * 1.4) + salt * 0.7f)) : 1f;
            float al = alpha * band;
            net.minecraft.world.phys.Vec3 s = side.m_82490_(halfWidth * (0.35 + 0.65 * near) * (0.94 + 0.12 * band));
            if (prevP != null) {
                vertex(vc, m, prevP.f_82479_ - prevS.f_82479_, prevP.f_82480_ - prevS.f_82480_,
                        prevP.f_82481_ - prevS.f_82481_, rgb, prevA, 0f, 0f);
                vertex(vc, m, prevP.f_82479_ + prevS.f_82479_, prevP.f_82480_ + prevS.f_82480_,
                        prevP.f_82481_ + prevS.f_82481_, rgb, prevA, 0f, 1f);
                // Texture u runs 0 to 1 across every quad rather than along the whole strip.
                vertex(vc, m, p.f_82479_ + s.f_82479_, p.f_82480_ + s.f_82480_, p.f_82481_ + s.f_82481_, rgb, al, 1f,
                        1f);
                vertex(vc, m, p.f_82479_ - s.f_82479_, p.f_82480_ - s.f_82480_, p.f_82481_ - s.f_82481_, rgb, al, 1f,
                        0f);
            }
            prevP = p;
            prevS = s;
            prevA = al;
        }
    }

    /** Unit vector perpendicular to both the view ray to p and dir; camera up if degenerate. */
    static net.minecraft.world.phys.Vec3 side(View v, net.minecraft.world.phys.Vec3 p,
            net.minecraft.world.phys.Vec3 dir) {
        // Side is (p − camera) × dir normalised; it degenerates when the view ray runs along dir,
        // e.g. looking straight down a beam, and then camera up is used.
        double tx = p.f_82479_ - v.cx;
        double ty = p.f_82480_ - v.cy;
        double tz = p.f_82481_ - v.cz;
        double sx = ty * dir.f_82481_ - tz * dir.f_82480_;
        double sy = tz * dir.f_82479_ - tx * dir.f_82481_;
        double sz = tx * dir.f_82480_ - ty * dir.f_82479_;
        double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (l < 1e-7) return new net.minecraft.world.phys.Vec3(v.ux, v.uy, v.uz);
        return new net.minecraft.world.phys.Vec3(sx / l, sy / l, sz / l);
    }

    // ── debug counters ──────────────────────────────────────────────────
    public static long framesDrawn, boltsDrawn, impactsDrawn, beamsDrawn,
            beamEndsDrawn, flashesDrawn, impactSounds;
    /** Bolts currently alive. */
    public static int liveBolts;
    /** Flight time of the last shot. */
    public static double lastBoltFlight;
    /** Own-player palm (x y z) + aim point (x y z) of the last drawn beam. */
    public static String lastBeamFrom = "", lastBeamTo = "";
}
