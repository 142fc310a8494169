/*
 * Draws client-side weapon effects from one level-render handler and adjusts the local player's
 * camera from a camera-angle handler. The render handler runs at three stages. AFTER_SKY stores
 * the inverse view and the projection, AFTER_PARTICLES stores the view matrix, and AFTER_LEVEL
 * checks anything(), builds one BeamSet per active player and emits quads in fixed passes, one
 * render type per texture, before advancing the frame counter. Contacts queued by hit() and ground
 * stabs queued by anchorStab() sit in capped lists; the draw passes read them by age and prune
 * them, and tick() prunes them too. Sparks, jitter and ring rotations are not stored as particles:
 * each is rebuilt every frame from hashes of time and seeds, while per-player weapon state comes
 * from WeaponsVis43.
 */
package dev.brivilia.ironman43.weapons.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.ironman43.weapons.IronManWeapons43;
import dev.brivilia.ironman43.weapons.ShieldBridge43;
import dev.brivilia.ironman43.weapons.WeaponsAim43;
import dev.brivilia.ironman43.weapons.WeaponsBody43;
import dev.brivilia.ironman43.weapons.WeaponsConfig43;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side weapon effects: beams, charge and muzzle glows, blade trails, contact
 * sparks, glows and rings, anchor ground stabs and the camera shake.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class WeaponsFx43 {

    // ===================================================================================
    //  hit queue & shared vector helpers
    // ===================================================================================

    static final ResourceLocation T_GLOW = new ResourceLocation("brivilia", "textures/fx/ironman43w/glow.png");
    /**
     * Each texture gets its own cached render type through Types.of or Blend.of, so draw() opens
     * and ends one buffer batch per texture pass.
     */
    static final ResourceLocation T_BEAM = new ResourceLocation("brivilia", "textures/fx/ironman43w/beam.png");
    static final ResourceLocation T_RING = new ResourceLocation("brivilia", "textures/fx/ironman43w/ring.png");
    static final ResourceLocation T_FLARE = new ResourceLocation("brivilia", "textures/fx/ironman43w/flare.png");
    static final ResourceLocation T_SLASH = new ResourceLocation("brivilia", "textures/fx/ironman43w/slash.png");

    // [x, y, z, tick, kind, dx, dy, dz] -- contact point + unit hit direction
    static final List<double[]> HITS = new ArrayList<>();

    private WeaponsFx43() {
    }

    /**
     * Empties the queued contact hits and both halves of the aim cache; STABS and the camera kick
     * state are not touched here.
     */
    static void clear() {
        HITS.clear();
        AIM.clear();
        AIM_T.clear();
    }

    /**
     * Queues a hit without a direction, which the four-argument overload replaces with the +Z
     * default.
     */
    static void hit(Vec3 at, double tick, int kind) {
        hit(at, tick, kind, null);
    }

    /**
     * Appends one eight-slot record to HITS. The direction slots always hold a normalised vector:
     * when dir is null or nearly zero, (0, 0, 1) is stored instead.
     */
    static void hit(Vec3 at, double tick, int kind, Vec3 dir) {
        Vec3 d = (dir == null || dir.m_82556_() < 1.0e-6) ? new Vec3(0, 0, 1) : dir.m_82541_();
        HITS.add(new double[]{at.f_82479_, at.f_82480_, at.f_82481_, tick, kind, d.f_82479_, d.f_82480_, d.f_82481_});
        // The oldest entry sits at index 0, so HITS works as a first-in, first-out queue: the 49th
        // hit evicts the earliest one.
        if (HITS.size() > 48) HITS.remove(0); // hard cap -- sparks must never pile up
    }

    /**
     * The kind is stored as a double in slot 4 and truncated back to int before the kind tests.
     */
    static boolean ramHit(double[] h) { return IronManWeapons43.ramKind((int) h[4]); }

    static boolean malletHit(double[] h) { return IronManWeapons43.malletKind((int) h[4]); }

    /**
     * Tick of the last ram or mallet kick. The far-past default keeps the shake's 0..7 tick window
     * from matching before any kick has happened.
     */
    static double kickAt = -1.0e9;
    /**
     * Peak strength of the current kick, set together with kickAt by ramKick and scaled down by
     * the exponential decay in the shake handler.
     */
    static float kickK;
    /**
     * In ribbonPath, a sample aged 1.6 ticks gets (1 - 1.6/3.2)^2 = 0.25 as its base alpha before
     * the tail and ramp factors are applied.
     */
    static final float TRAIL_BACK = 3.2f; // how long a blade-trail sample stays visible
    static final float TRAIL_LINGER = 2.5f; // fade-out after the sweep window ends

    /** Starts the camera kick for a ram/mallet impact; strength depends on the kind. */
    static void ramKick(double tick, int kind) {
        // A new impact overwrites the previous kick rather than adding to it, so the decay
        // restarts from full strength.
        kickAt = tick;
        // The checks run in order: kind 13 gives 1.35, kind 12 gives 0.9, kinds 11 and 30 give
        // 1.0, other kinds for which ramBig is true give 0.7, and everything else gives 0.45.
        kickK = kind == 13 ? 1.35f
                : kind == 12 ? 0.9f
                : (kind == 11 || kind == 30) ? 1.0f
                : IronManWeapons43.ramBig(kind) ? 0.7f : 0.45f;
        // Debug counter only; the shake reads kickAt and kickK, not this count.
        ramKicks += 1;
    }

    /**
     * Size factor shared by the ram sparks, glows and rings: kind 30 gives 2.2, kind 11 gives 1.9,
     * other big rams 1.4, the rest 1.0. Values above 1.2 also turn on the extra ground ring in
     * hitRings.
     */
    static float ramSize(double[] h) {
        int k = (int) h[4];
        return k == 30 ? 2.2f
                : k == 11 ? 1.9f
                : IronManWeapons43.ramBig(k) ? 1.4f : 1.0f;
    }

    /** Additive, unculled, non-depth-writing textured quads, one type per texture. */
    static final class Types extends RenderType {
        /**
         * One RenderType per texture, created on first request, so every frame asks the buffer
         * source for the same instance for each texture.
         */
        private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();

        /**
         * Subclassing gives of() access to RenderType's protected factory and state shards; the
         * constructor only forwards its arguments.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                      boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        /**
         * The type name embeds the texture path with '/' replaced by '_', so each texture gets a
         * distinct name. 65536 is the buffer size handed to the factory.
         */
        static RenderType of(ResourceLocation texture) {
            return TYPES.computeIfAbsent(texture, t -> m_173215_(
                    "brivilia_ironman43w_fx_" + t.m_135815_().replace('/', '_'),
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

    /**
     * Packed light value with 0xF0 in both halves, passed with every vertex so the effects are
     * drawn at full brightness whatever the world lighting.
     */
    static final int FULL_BRIGHT = 0xF000F0;
    /**
     * RGB triples in 0..1. vertex() multiplies them by the clamped alpha, so a colour at alpha 0
     * contributes nothing under the additive blend.
     */
    static final float[] WHITE = {1.00f, 1.00f, 1.00f};
    static final float[] ICE = {0.81f, 0.94f, 1.00f};
    static final float[] CYAN = {0.56f, 0.85f, 1.00f};
    static final float[] BLUE = {0.30f, 0.62f, 1.00f};
    static final float[] GOLD_CORE = {1.00f, 0.97f, 0.86f};
    static final float[] PALE_GOLD = {1.00f, 0.92f, 0.62f};
    static final float[] GOLD = {1.00f, 0.82f, 0.32f};
    static final float[] AMBER = {1.00f, 0.52f, 0.12f};

    /** World->view captured at AFTER_PARTICLES. */
    static final Matrix4f VIEW = new Matrix4f();
    static final Matrix4f EARLY_INV = new Matrix4f(); // inverse view captured at AFTER_SKY
    static final Matrix4f PROJ = new Matrix4f(); // projection captured at AFTER_SKY
    /**
     * Set at AFTER_PARTICLES and read-and-reset at AFTER_LEVEL, so each draw knows whether VIEW
     * was captured during this render or has to be rebuilt.
     */
    static boolean viewCaptured;
    public static int frame; // render frames counted at AFTER_LEVEL
    /**
     * Frame number at which EARLY_INV was captured; -1 means never. entityViewInverse trusts
     * EARLY_INV only while this equals frame.
     */
    static int earlyFrame = -1;

    /**
     * LOW priority lets higher-priority subscribers to the same event run first. The two early
     * stages only copy matrices and return; only AFTER_LEVEL draws.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanWeaponsRender(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Copies the pose matrix into EARLY_INV before inverting, so the event's pose stack
            // itself is left unchanged.
            EARLY_INV.set(e.getPoseStack().m_85850_().m_252922_()).invert();
            PROJ.set(e.getProjectionMatrix());
            // frame only advances at AFTER_LEVEL, so this stamp equals frame from now until the
            // end of the same render.
            earlyFrame = frame;
            return;
        }
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VIEW.set(e.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        // Read-and-reset: a render in which AFTER_PARTICLES did not fire falls back to the rebuild
        // below instead of reusing the previous frame's matrix.
        boolean captured = viewCaptured;
        viewCaptured = false;
        try {
            // Returns early when the f_91073_ field is null or anything() finds nothing active;
            // the finally block still advances frame.
            if (mc.f_91073_ == null || !anything(mc, e.getPartialTick())) return;
            if (!captured) { // capture missed: rebuild the view rotation from the camera angles
                // Pitch about X, then yaw + 180 about Y, with 0.017453292 converting degrees to
                // radians. Only the rotation is rebuilt, because draw() applies the camera
                // translation itself.
                VIEW.rotationX(e.getCamera().m_90589_() * 0.017453292f)
                        .rotateY((e.getCamera().m_90590_() + 180f) * 0.017453292f);
            }
            if (Minecraft.m_91085_()) {
                // Fabulous graphics: copy depth from the translucent target into the main target
                // and rebind the main target before drawing.
                RenderTarget translucent = mc.f_91060_.m_109828_();
                // The translucent target can be null, in which case no depth is copied and the
                // main target is not rebound here.
                if (translucent != null) {
                    RenderTarget main = mc.m_91385_();
                    main.m_83945_(translucent);
                    main.m_83947_(false);
                }
            }
            draw(mc, e.getCamera(), e.getPartialTick());
            // Debug counter of renders that actually reached draw().
            framesDrawn += 1;
        } finally {
            // frame advances in finally, so early returns and exceptions still move on the counter
            // that the aim cache, anchor freshness and entityViewInverse compare against.
            frame++;
        }
    }

    /** Inverse view rotation: the AFTER_SKY capture if taken this frame, else rebuilt from the camera. */
    public static Matrix4f entityViewInverse() {
        // The stored capture is used only in the frame it was taken; callers then receive the
        // shared EARLY_INV instance, not a copy.
        if (earlyFrame == frame) return EARLY_INV;
        Camera c = Minecraft.m_91087_().f_91063_.m_109153_();
        // The inverse of the draw-time rebuild: negated angles in reverse order, yaw first and
        // then pitch.
        return new Matrix4f().rotationY(-(c.m_90590_() + 180f) * 0.017453292f)
                .rotateX(-c.m_90589_() * 0.017453292f);
    }

    /** Cheap gate first: the stage fires every frame. */
    static boolean anything(Minecraft mc, float partial) {
        // With no queued hits or stabs, only a player who is firing, charging, or has a slash
        // started less than 20 ticks ago keeps the draw alive.
        if (HITS.isEmpty() && STABS.isEmpty()) {
            double t = WeaponsVis43.time(partial);
            for (WeaponsVis43 v : WeaponsVis43.ALL.values()) {
                if (v.barrageActive(t) || v.charge(t) > 0) return true;
                for (int i = 0; i < 4; i++) {
                    // -1.0e9 marks an empty slash slot in every per-player array read in this
                    // class.
                    if (v.slashAt[i] != -1.0e9 && t - v.slashAt[i] < 20) return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Aim cache keyed by entity id; AIM_T holds the {tick + partial, frame} pair at which each
     * cached point was computed.
     */
    private static final Map<Integer, Vec3> AIM = new HashMap<>();
    private static final Map<Integer, double[]> AIM_T = new HashMap<>();

    /** Aim point per player, ray-cast at most once per tick+partial and frame. */
    public static Vec3 aim(Player p, float partial) {
        // Ticks plus partial names the moment within the tick, e.g. tick 100 with partial 0.25
        // gives 100.25.
        double key = (double) p.f_19797_ + partial;
        double[] k = AIM_T.get(p.m_19879_());
        Vec3 cached = AIM.get(p.m_19879_());
        // Exact equality on both moment and frame, so a repeat call within one render reuses the
        // point, while every new frame casts the ray again.
        if (k != null && cached != null && k[0] == key && k[1] == frame) return cached;
        Vec3 eye = p.m_20299_(partial), look = p.m_20252_(partial);
        // The ray is limited to the configured barrage range, and the cached point is the position
        // field of the result.
        Vec3 at = WeaponsAim43.ray(p, eye, look, WeaponsConfig43.barrageRange()).pos;
        AIM.put(p.m_19879_(), at);
        AIM_T.put(p.m_19879_(), new double[]{key, frame});
        return at;
    }

    /** Camera basis for manual billboarding. */
    static final class View {
        double cx, cy, cz;
        float rx, ry, rz; // unit right
        float ux, uy, uz; // unit up
    }

    /**
     * Sets up the world-space matrix and the camera basis, collects the beam sets, then records
     * each effect family into its own texture pass, ending every batch before the next pass opens
     * one.
     */
    static void draw(Minecraft mc, Camera camera, float partial) {
        Vec3 cam = camera.m_90583_();
        PoseStack pose = new PoseStack();
        // VIEW is copied into a fresh pose and then translated by minus the camera position, so
        // every effect below passes absolute world coordinates.
        pose.m_85850_().m_252922_().set(VIEW);
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();

        View v = new View();
        v.cx = cam.f_82479_;
        v.cy = cam.f_82480_;
        v.cz = cam.f_82481_;
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        // The right axis is the negated vector held in left, and up is copied as is; sprite() and
        // side() build camera-facing quads from this basis.
        v.rx = -left.x;
        v.ry = -left.y;
        v.rz = -left.z;
        v.ux = up.x;
        v.uy = up.y;
        v.uz = up.z;

        // One clock for every effect, in ticks with the partial included; each age below is t
        // minus a stored tick.
        double t = WeaponsVis43.time(partial);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // Pass 0 -- per-player beam sets (pod and palm anchors, shared aim point).
        List<BeamSet> sets = beamSets(mc, partial, t);
        // When the barrage renderer takes over, the classic beams are skipped.
        if (WeaponsVfx43.barrage(mc, camera, sets, t)) sets = Collections.emptyList();

        // Pass 1 -- blade trails.
        RenderType rt = Types.of(T_SLASH);
        VertexConsumer vc = buffers.m_6299_(rt);
        for (WeaponsVis43 vis : WeaponsVis43.ALL.values()) {
            Entity e = mc.f_91073_.m_6815_(vis.id);
            // Players for which m_20145_() is true are skipped, the same test beamSets uses.
            if (e instanceof Player p && !p.m_20145_()) trails(vc, m, v, p, vis, t, partial);
        }
        // Ending the batch here flushes the trail quads before the consumer is switched to the
        // beam texture.
        buffers.m_109912_(rt);

        // Pass 2 -- beams, impact sparks and hit sparks.
        rt = Types.of(T_BEAM);
        vc = buffers.m_6299_(rt);
        for (BeamSet s : sets) {
            for (int i = 0; i < s.from.length; i++) {
                // Null sources, such as a palm suppressed by the shield, are skipped.
                if (s.from[i] != null) beam(vc, m, v, s, i, t);
            }
            // Impact sparks need live beams; a set that is only charging has k of 0 and gets none.
            if (s.k > 0) {
                impactSparks(vc, m, v, s, t);
            }
        }
        hitSparks(vc, m, v, t);
        buffers.m_109912_(rt);

        // Pass 3 -- glows: charge cores, muzzle emitters, head point-lights, contact blooms.
        rt = Types.of(T_GLOW);
        vc = buffers.m_6299_(rt);
        for (BeamSet s : sets) glows(vc, m, v, s, t);
        hitGlows(vc, m, v, t);
        buffers.m_109912_(rt);

        // Pass 4 -- impact discs and hit rings.
        rt = Types.of(T_RING);
        vc = buffers.m_6299_(rt);
        for (BeamSet s : sets) {
            if (s.k > 0) impactRings(vc, m, s, t);
        }
        hitRings(vc, m, t);
        buffers.m_109912_(rt);

        // Pass 5 -- flares on every muzzle.
        rt = Types.of(T_FLARE);
        vc = buffers.m_6299_(rt);
        for (BeamSet s : sets) flares(vc, m, v, s, t);
        buffers.m_109912_(rt);

        // Pass 6 -- anchor ground stabs.
        drawStabs(buffers, m, v, t);
        // The longest age window used above is 12 ticks, so dropping hits after 24 never cuts off
        // a visible effect; tick() applies its own 30-tick limit.
        HITS.removeIf(h -> t - h[3] > 24 || t < h[3] - 40); // expired, or far in the future after a clock rewind
    }

    /**
     * Per-player snapshot built fresh each frame: eight source points, one shared target, beam
     * strength k and charge level.
     */
    static final class BeamSet {
        Player p;
        WeaponsVis43 vis;
        Vec3[] from = new Vec3[8]; // 6 pods + 2 palms; null = not drawn
        /**
         * Only the six pod slots are set true; palm slots stay false, which gives them the
         * narrower 0.8 width and keeps them visible in first person.
         */
        boolean[] pod = new boolean[8];
        Vec3 to;
        /**
         * Beam strength from vis.beams(t); 0 when the player is only charging, which gates the
         * beam, spark, ring and flare passes.
         */
        float k;
        float charge;
        boolean firstPerson;
        /**
         * vis.id * 31, added to every flicker and jitter seed so two players' beams do not shimmer
         * in step.
         */
        int salt;

    }

    static List<BeamSet> beamSets(Minecraft mc, float partial, double t) {
        // Sized for two players; the list grows when more are active.
        List<BeamSet> out = new ArrayList<>(2);
        for (WeaponsVis43 vis : WeaponsVis43.ALL.values()) {
            float k = vis.beams(t), c = vis.charge(t);
            // Players who are neither firing nor charging get no set at all.
            if (k <= 0 && c <= 0) continue;
            Entity e = mc.f_91073_.m_6815_(vis.id);
            if (!(e instanceof Player p) || p.m_20145_()) continue;
            BeamSet s = new BeamSet();
            s.p = p;
            s.vis = vis;
            s.k = k;
            s.charge = c;
            s.salt = vis.id * 31;
            s.firstPerson = p instanceof AbstractClientPlayer ap && WeaponsRender43.firstPersonSelf(ap);
            s.to = aim(p, partial);
            float swing = vis.aimSwing(t);
            // At frame 100, for example, anchors stored at frame 98 or later are accepted.
            boolean fresh = vis.anchorFrame >= frame - 2; // stored anchors only if updated in the last two frames
            for (int i = 0; i < 6; i++) {
                s.pod[i] = true;
                // In first person, or when the stored pod anchor is stale or absent, the muzzle is
                // recomputed from the body model for this partial tick.
                s.from[i] = (!s.firstPerson && fresh && vis.muzzle[i] != null) ? vis.muzzle[i]
                        : WeaponsBody43.muzzle(p, i, swing, partial);
            }
            // Shield hand index when the client arm value from ShieldBridge43 exceeds 0.5;
            // otherwise -1, which matches neither palm index.
            int shield = p instanceof AbstractClientPlayer ap1 && ShieldBridge43.clientArm(ap1, partial) > 0.5f
                    ? ShieldBridge43.shieldHand(p) : -1;
            for (int h = 0; h < 2; h++) {
                int i = 6 + h;
                if (h == shield) { s.from[i] = null; continue; } // no palm beam from the shield hand
                // First person takes the palm from the hand renderer. Third person prefers a fresh
                // stored palm and otherwise computes one aimed at s.to.
                s.from[i] = s.firstPerson ? WeaponsHand43.fpPalmWorld(h, partial)
                        : (fresh && vis.palm[h] != null) ? vis.palm[h] : WeaponsBody43.palm(p, h, s.to, partial);
            }
            out.add(s);
            if (p == mc.f_91074_) {
                // Debug text with the local player's aim point to two decimals.
                lastAim = String.format("%.2f %.2f %.2f", s.to.f_82479_, s.to.f_82480_, s.to.f_82481_);
            }
        }
        return out;
    }

    // ===================================================================================
    //  beams
    // ===================================================================================

    /** Breathing flicker in [0, 1] from two sines plus a stepped random term. */
    static float flicker(double t, int salt) {
        // Slow and fast sines share the salt as a phase offset, so different sources breathe out
        // of step.
        float a = Mth.m_14031_((float) (t * 2.7 + salt));
        float b = Mth.m_14031_((float) (t * 7.3 + salt * 1.7));
        // floor(t * 2) makes the random term step twice per tick while the sines slide smoothly.
        float c = IronManWeapons43.hash(salt, (int) Math.floor(t * 2.0)) - 0.5f;
        // Weighted sum centred on 0.5, clamped into [0, 1] in case the terms add up past either
        // end.
        return Mth.m_14036_(0.5f + 0.25f * a + 0.15f * b + 0.3f * c, 0f, 1f);
    }

    static void beam(VertexConsumer vc, Matrix4f m, View v, BeamSet s, int i, double t) {
        float k = s.k;
        // Charge-only sets draw no beam.
        if (k <= 0) return;
        Vec3 from = s.from[i];
        Vec3 d = s.to.m_82546_(from);
        double len = d.m_82553_();
        // Sources within 0.05 of the target draw nothing; this also keeps jitterRibbon from
        // dividing by a near-zero length.
        if (len < 0.05) return;
        // Each source gets its own seed offset (i * 7), so the eight beams of one player jitter
        // independently.
        int salt = s.salt + i * 7;
        // f stays between 0.82 and 1.0, so the flicker dims a beam by at most 18%.
        float f = 0.82f + 0.18f * flicker(t, salt);
        boolean pod = s.pod[i];
        float w = pod ? 1.0f : 0.8f;

        // Three layers: amber envelope, gold body, gold-white core.
        int segs = Math.max(2, Math.min(48, (int) Math.ceil(len / 0.6)));
        // First person: fade the near end in so the beam does not cover the view.
        double fadeNear = s.firstPerson ? (pod ? 1.4 : 0.25) : 0.0;
        // The layers share endpoints but use different salts and jitter amplitudes: the wide
        // envelope wanders most (0.04), the core least (0.005).
        jitterRibbon(vc, m, v, from, s.to, segs, 0.34f * w * (0.9f + 0.2f * f), AMBER, 0.30f * k * f, t, salt,
                0.04f, fadeNear);
        jitterRibbon(vc, m, v, from, s.to, segs, 0.17f * w * (0.92f + 0.16f * f), GOLD, 0.72f * k * f, t, salt + 3,
                0.02f, fadeNear);
        // The core carries alpha k with no flicker, so it stays steady while the outer layers
        // shimmer.
        jitterRibbon(vc, m, v, from, s.to, segs, 0.065f * w, GOLD_CORE, k, t, salt + 5, 0.005f, fadeNear);
        beamsDrawn += 1;
    }

    /**
     * Source hotspots: a swelling core + bloom on every source while charging, and while
     * firing a head point-light at the aim point, a short flash after firing, and an
     * emitter on every source.
     */
    static void glows(VertexConsumer vc, Matrix4f m, View v, BeamSet s, double t) {
        if (s.charge > 0) {
            // pulse swings between 0.70 and 1.00.
            float pulse = 0.85f + 0.15f * Mth.m_14031_((float) t * 4.1f);
            for (int i = 0; i < s.from.length; i++) {
                if (s.from[i] == null || (s.firstPerson && s.pod[i])) continue; // pods hidden in first person
                // At charge 1 and pulse 1, the core sprite's half-size is 0.10 + 0.22 = 0.32 and
                // the bloom's is 0.3 + 0.35 = 0.65.
                sprite(vc, m, v, s.from[i], 0.10f + 0.22f * s.charge * pulse,
                        GOLD_CORE, 0.9f * s.charge, 0.0f);
                sprite(vc, m, v, s.from[i], 0.3f + 0.35f * s.charge,
                        GOLD, 0.45f * s.charge, 0.0f);
            }
            chargeGlows += 1;
        }
        float k = s.k;
        // A set that is only charging ends here, after the charge glows.
        if (k <= 0) return;
        int salt = s.salt;
        float f = 0.75f + 0.25f * flicker(t, salt + 11);

        // head point-light
        Vec3 dir = s.to.m_82546_(s.p.m_146892_()).m_82541_();
        // The point is moved 0.10 back along the line from the player point returned by
        // m_146892_() to the target.
        Vec3 at = s.to.m_82546_(dir.m_82490_(0.10)); // pulled back off the wall
        sprite(vc, m, v, at, 0.85f * f, GOLD_CORE, 0.95f * k, 0.0f);
        sprite(vc, m, v, at, 2.0f * f, GOLD, 0.55f * k, 0.0f);
        sprite(vc, m, v, at, 3.6f, AMBER, 0.2f * k, 0.0f);

        // flash for the first 5 ticks after firing
        double age = t - s.vis.fireAt;
        // The flash spans five ticks after fireAt. A -1.0e9 fireAt gives a huge age, so it never
        // matches.
        if (age >= 0 && age < 5) {
            // fl falls linearly from 1 to 0 while the sprite grows from 2.6 to 4.1; at age 2.5, fl
            // is 0.5 and the size is 3.35.
            float fl = 1f - (float) age / 5f;
            sprite(vc, m, v, at, 2.6f + 1.5f * (1f - fl), GOLD_CORE, fl, 0.0f);
        }

        // muzzle emitters
        for (int i = 0; i < s.from.length; i++) {
            if (s.from[i] == null || (s.firstPerson && s.pod[i])) continue;
            sprite(vc, m, v, s.from[i], 0.30f * f, GOLD_CORE, 0.9f * k, 0.0f);
            sprite(vc, m, v, s.from[i], 0.70f * f, GOLD, 0.38f * k, 0.0f);
        }
        // Debug counter of sets whose firing glows were drawn.
        impactsDrawn += 1;
    }

    /** Rotating flares on every source plus one at the aim point. */
    static void flares(VertexConsumer vc, Matrix4f m, View v, BeamSet s, double t) {
        if (s.k <= 0) return;
        for (int i = 0; i < s.from.length; i++) {
            if (s.from[i] == null || (s.firstPerson && s.pod[i])) continue;
            // Flicker seeded per source (i * 13), scaling both size and alpha.
            float f = s.k * (0.7f + 0.3f * flicker(t, s.salt + i * 13));
            // Rotation t * 0.07 plus the slot index, so the flares spin slowly with each one
            // offset by i radians.
            sprite(vc, m, v, s.from[i], 0.45f * f, PALE_GOLD, 0.9f * f, (float) t * 0.07f + i);
        }
        Vec3 dir = s.to.m_82546_(s.p.m_146892_()).m_82541_();
        // The target flare is pulled 0.12 back toward the player, a little further than the 0.10
        // point-light.
        sprite(vc, m, v, s.to.m_82546_(dir.m_82490_(0.12)), 1.4f * s.k, GOLD_CORE, 0.8f * s.k, (float) t * 0.05f);
    }

    /** A new spark burst every 2 ticks at the beam's aim point; the last 6 bursts are drawn. */
    static void impactSparks(VertexConsumer vc, Matrix4f m, View v, BeamSet s, double t) {
        Vec3 dir = s.to.m_82546_(s.p.m_146892_()).m_82541_();
        // Sparks spray back toward the player, against the beam direction.
        Vec3 n = dir.m_82490_(-1.0);
        Vec3 at = s.to.m_82546_(dir.m_82490_(0.08));
        // Bursts are keyed by floor(t / 2). At t = 13.4, now is 6, and bursts 6 down to 1 have
        // ages 1.4, 3.4, ... 11.4. Each spark is drawn only within its own life, so older bursts
        // thin out.
        int now = (int) Math.floor(t / 2.0);
        for (int i = 0; i < 6; i++) {
            int burst = now - i;
            float age = (float) (t - burst * 2.0);
            // The seed salt * 977 + burst is fixed per burst, so a burst's spark pattern stays the
            // same from frame to frame as it ages.
            sparks(vc, m, v, at, n, s.salt * 977L + burst, 5, age, 0.55f, s.k, true);
        }
    }

    /** Expanding rings every 3 ticks at the aim point, plus a larger ring right after firing. */
    static void impactRings(VertexConsumer vc, Matrix4f m, BeamSet s, double t) {
        Vec3 dir = s.to.m_82546_(s.p.m_146892_()).m_82541_();
        Vec3 n = dir.m_82490_(-1.0);
        for (int i = 0; i < 3; i++) {
            // Rings start every three ticks; the three most recent are considered. At t = 10 the
            // bases are 3, 2 and 1, with ages 1, 4 and 7.
            double base = Math.floor(t / 3.0) - i;
            float a = (float) (t - base * 3.0);
            // Ages beyond 8 are skipped, so at most the three latest rings show and each lives 8
            // ticks.
            if (a < 0 || a > 8) continue;
            float r = 0.35f + 1.5f * easeOut(a / 8f);
            // Lifted 0.05 off the target toward the player. (int) base seeds the rotation, so each
            // ring keeps its own orientation as it grows.
            disc(vc, m, s.to.m_82549_(n.m_82490_(0.05)), n, r, PALE_GOLD, 0.6f * s.k * (1f - a / 8f),
                    (int) base);
        }
        double age = t - s.vis.fireAt;
        // Firing adds one larger ring that grows to radius 3.6 over 10 ticks; the fixed seed 99
        // gives it a constant orientation.
        if (age >= 0 && age < 10) {
            float k = (float) age / 10f;
            disc(vc, m, s.to.m_82549_(n.m_82490_(0.06)), n, 0.4f + 3.2f * easeOut(k), GOLD_CORE, 0.9f * (1f - k), 99);
        }
    }

    // ===================================================================================
    //  blade trails
    // ===================================================================================

    /** Arcs per slash kind: {roll deg, start angle deg, end angle deg, inner radius, outer radius, height}. */
    static float[][] arcs(int kind) {
        // Kinds without a case of their own get the three-arc default. trails() mirrors roll and
        // angles for the left arm.
        switch (kind) {
            case 0:
                return new float[][]{{-12f, 100f, -70f, 0.75f, 1.65f, 1.2f}};
            case 1:
                return new float[][]{{-45f, -105f, 70f, 0.75f, 1.65f, 1.25f}};
            case 2:
                return new float[][]{{-45f, -110f, 75f, 0.8f, 1.8f, 1.25f},
                        {45f, 110f, -75f, 0.8f, 1.8f, 1.25f}};
            case 4:
                return new float[][]{{45f, 105f, -70f, 0.75f, 1.65f, 1.25f}};
            case 5:
                return new float[][]{{30f, -95f, 115f, 0.85f, 1.95f, 1.2f}};
            case 15:
                return new float[][]{{-50f, 105f, -70f, 0.8f, 1.9f, 1.25f}};
            case 18:
                return new float[][]{{50f, -105f, 70f, 0.8f, 1.9f, 1.25f}};
            default:
                return new float[][]{{-40f, -120f, 85f, 1.0f, 2.4f, 1.15f},
                        {40f, 120f, -85f, 1.0f, 2.4f, 1.15f}, {-5f, 110f, -110f, 1.1f, 2.6f, 1.0f}};
        }
    }

    /**
     * Drawn sweep duration in ticks. Phases 0.2 and 0.6 with slash length 10 give 0.47 * 0.4 * 10
     * = 1.88.
     */
    static float sweepLen(int kind) {
        float[] ph = WeaponsPose43.phases(kind);
        return 0.47f * (ph[1] - ph[0]) * (float) WeaponsVis43.slashLength(kind);
    }

    /**
     * Ticks from the slash start to the first phase, e.g. 0.2 * 10 = 2 for the example above.
     */
    static float sweepDelay(int kind) {
        return WeaponsPose43.phases(kind)[0] * (float) WeaponsVis43.slashLength(kind);
    }

    /** First-person self: fixed arcs around the feet; otherwise recorded blade paths. */
    static void trails(VertexConsumer vc, Matrix4f m, View v, Player p, WeaponsVis43 vis, double t, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player, when the camera option check passes and the camera entity is p,
        // takes the fixed-arc path; everyone else uses recorded blade samples.
        boolean firstPerson = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_() && mc.m_91288_() == p;
        if (!firstPerson) {
            bladeTrails(vc, m, p, vis, t);
            return;
        }
        // Arm index 1 when the main arm is left, otherwise 0; slashMain compares against it to
        // decide mirroring.
        int mainArm = p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
        Vec3 feet = WeaponsBody43.feet(p, partial);
        for (int i = 0; i < 4; i++) {
            double at = vis.slashAt[i];
            // Skips empty slots and slashes whose start is still ahead of the clock.
            if (at == -1.0e9 || t < at) continue;
            int kind = vis.slashKind[i];
            boolean left = vis.slashMain(i, mainArm) == 1;
            // Ram, mallet, 14 and 16 kinds have no foot arc.
            if (IronManWeapons43.ramKind(kind) || IronManWeapons43.malletKind(kind) || kind == 14 || kind == 16) continue;
            // Age is measured from the sweep start, not the slash start.
            float age = (float) (t - at) - sweepDelay(kind);
            float len = sweepLen(kind);
            if (age < 0 || age > len + 4f) continue;
            // Full opacity during the sweep, then a smooth fade over 4 ticks. With len 1.88, age
            // 3.88 is two ticks past the sweep and gives 1 - smooth(0.5).
            float fade = age <= len ? 1f : 1f - IronManWeapons43.smooth((age - len) / 4f);
            // Progress of the leading edge, 0 to 1 over the sweep.
            float head = IronManWeapons43.smooth(Math.min(1f, age / len));
            float yaw = vis.slashYaw[i] * 0.017453292f;
            // Forward and right unit vectors on the ground plane from the slash yaw in radians.
            Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
            Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
            Vec3 up = new Vec3(0, 1, 0);
            for (float[] arc : arcs(kind)) {
                float roll = arc[0] * 0.017453292f;
                float a0 = arc[1];
                float a1 = arc[2];
                if (left) { // mirror for the left arm
                    roll = -roll;
                    a0 = -a0;
                    a1 = -a1;
                }
                // Side axis tilted from right toward up by the arc's roll, giving each arc its
                // slanted plane.
                Vec3 side = right.m_82490_(Mth.m_14089_(roll)).m_82549_(up.m_82490_(Mth.m_14031_(roll)));
                // Centre raised to the arc height above the feet and pushed 0.15 forward.
                Vec3 centre = feet.m_82520_(0, arc[5], 0).m_82549_(fwd.m_82490_(0.15));
                float hd = a0 + (a1 - a0) * head;
                // The tail only starts moving once the head passes 55%. At full progress on a 100
                // to -70 arc, head is -70 and tail is 100 - 170 * 0.45 = 23.5.
                float tl = a0 + (a1 - a0) * Math.max(0f, head - 0.55f);
                ribbonArc(vc, m, centre, fwd, side, tl, hd, arc[3], arc[4], fade, 14);
            }
            trailsDrawn += 1;
        }
    }

    static void bladeTrails(VertexConsumer vc, Matrix4f m, Player p, WeaponsVis43 vis, double t) {
        // Arm index 1 when the main arm is left, otherwise 0.
        int main = p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
        int drawn = 0;
        for (int i = 0; i < 4; i++) {
            double at = vis.slashAt[i];
            if (at == -1.0e9 || t < at) continue;
            int kind = vis.slashKind[i];
            boolean katar = IronManWeapons43.katarKind(kind);
            // Katar kinds draw only when they are 15 or 18.
            if (katar && kind != 15 && kind != 18) continue;
            double len = WeaponsVis43.slashLength(kind);
            float[] ph = WeaponsPose43.phases(kind);
            // The window opens 0.4 tick before the first phase and closes at the second.
            double w0 = at + ph[0] * len - 0.4;
            double w1 = at + ph[1] * len;
            // Samples stay visible until TRAIL_LINGER plus TRAIL_BACK ticks after the window
            // closes.
            if (t < w0 || t > w1 + TRAIL_LINGER + TRAIL_BACK) continue;
            // Bitmask of the sides that move: bit 0 is side 0, bit 1 is side 1. Katar trails use
            // gold, the rest cyan.
            int mv = WeaponsPose43.movers(kind, vis.slashMain(i, main));
            for (int side = 0; side < 2; side++) {
                if ((mv >> side & 1) != 0) {
                    drawn += ribbonPath(vc, m, vis, side, t, w0, w1, katar ? GOLD : CYAN);
                }
            }
        }
        // Counted once per player, however many slashes drew quads.
        if (drawn > 0) {
            trailsDrawn += 1;
            bladeTrailsDrawn += 1;
        }
    }

    /**
     * Scratch arrays for ribbonPath: RQ receives the current interpolated sample and RP keeps the
     * previous one, six values each.
     */
    static final double[] RP = new double[6];
    static final double[] RQ = new double[6];

    /** Catmull-Rom interpolation of a recorded blade sample (base xyz + tip xyz) at segment j, u in [0, 1]. */
    static void pathAt(WeaponsVis43 vis, int side, int j, double u, double[] out) {
        // Samples are packed six doubles per entry in trailP, so sample j starts at index j * 6.
        int n = vis.trailN[side];
        double[] ps = vis.trailP[side];
        // Neighbour indices are clamped to 0..n-1, so the first and last segments reuse their end
        // sample as the missing neighbour.
        int j0 = Math.max(0, j - 1);
        int j1 = j;
        int j2 = Math.min(n - 1, j + 1);
        int j3 = Math.min(n - 1, j + 2);
        double u2 = u * u;
        double u3 = u2 * u;
        for (int c = 0; c < 6; c++) {
            double p0 = ps[j0 * 6 + c];
            double p1 = ps[j1 * 6 + c];
            double p2 = ps[j2 * 6 + c];
            double p3 = ps[j3 * 6 + c];
            // At u = 0 this gives p1 and at u = 1 exactly p2, so consecutive segments meet without
            // a jump.
            out[c] = 0.5 * (2.0 * p1 + (-p0 + p2) * u + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * u2
                    + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * u3);
        }
    }

    /** Draws the recorded blade path of one side as a coloured band plus a white edge band; returns quads drawn. */
    static int ribbonPath(VertexConsumer vc, Matrix4f m, WeaponsVis43 vis, int side, double t, double w0, double w1,
                          float[] col) {
        int n = vis.trailN[side];
        // A strip needs at least two samples.
        if (n < 2) return 0;
        double[] ts = vis.trailT[side];
        // After the window closes, the whole trail fades over TRAIL_LINGER ticks.
        float tail = t <= w1 ? 1f : 1f - IronManWeapons43.smooth((float) ((t - w1) / TRAIL_LINGER));
        if (tail <= 0.01f) return 0;
        int quads = 0;
        // Each recorded segment is split into three sub-steps.
        int sub = 3;
        boolean have = false;
        float prevA = 0;
        for (int j = 0; j < n - 1; j++) {
            double ta = ts[j];
            double tb = ts[j + 1];
            // A segment is dropped if it ends before the window opens, starts after now, is older
            // than TRAIL_BACK, or spans more than 3 ticks.
            if (tb < w0 || ta > t || t - tb > TRAIL_BACK || tb - ta > 3.0) {
                have = false; // gap in the recording: restart the strip
                continue;
            }
            for (int s = 0; s <= sub; s++) {
                // While the strip continues, u = 0 repeats the previous segment's u = 1 point, so
                // it is skipped.
                if (s == 0 && have) continue;
                double u = s / (double) sub;
                double ts0 = ta + (tb - ta) * u;
                pathAt(vis, side, j, u, RQ);
                float age = (float) (t - ts0);
                float a = Mth.m_14036_(1f - age / TRAIL_BACK, 0f, 1f);
                // The squared age falloff is combined with the trail fade and a ramp over the
                // first 0.6 ticks after w0.
                a = a * a * tail * IronManWeapons43.smooth((float) ((ts0 - w0) / 0.6));
                if (have) {
                    // Coloured quad from base to tip, joining the previous sample to the current
                    // one at 85% of the sample alpha.
                    vertex(vc, m, RP[0], RP[1], RP[2], col, prevA * 0.85f, 0, 0);
                    vertex(vc, m, RP[3], RP[4], RP[5], col, prevA * 0.85f, 0, 1);
                    vertex(vc, m, RQ[3], RQ[4], RQ[5], col, a * 0.85f, 1, 1);
                    vertex(vc, m, RQ[0], RQ[1], RQ[2], col, a * 0.85f, 1, 0);
                    // The white edge band runs from 55% of the way along base-to-tip out to the
                    // tip.
                    double k = 0.55;
                    vertex(vc, m, RP[0] + (RP[3] - RP[0]) * k, RP[1] + (RP[4] - RP[1]) * k,
                            RP[2] + (RP[5] - RP[2]) * k, WHITE, prevA * 0.75f, 0, 0);
                    vertex(vc, m, RP[3], RP[4], RP[5], WHITE, prevA * 0.75f, 0, 1);
                    vertex(vc, m, RQ[3], RQ[4], RQ[5], WHITE, a * 0.75f, 1, 1);
                    vertex(vc, m, RQ[0] + (RQ[3] - RQ[0]) * k, RQ[1] + (RQ[4] - RQ[1]) * k,
                            RQ[2] + (RQ[5] - RQ[2]) * k, WHITE, a * 0.75f, 1, 0);
                    quads += 2;
                }
                // The current sample becomes the previous one for the next quad.
                System.arraycopy(RQ, 0, RP, 0, 6);
                prevA = a;
                have = true;
            }
        }
        bladeTrailQuads += quads;
        return quads;
    }

    /** An annular arc band between radii r0 and r1 from angle a0 to a1 (degrees), with a white outer edge. */
    static void ribbonArc(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 fwd, Vec3 side, float a0, float a1, float r0,
                          float r1, float alpha, int segs) {
        // Arcs under half a degree or nearly transparent draw nothing.
        if (Math.abs(a1 - a0) < 0.5f || alpha <= 0.01f) return;
        Vec3 prevIn = null, prevOut = null;
        float prevA = 0;
        for (int i = 0; i <= segs; i++) {
            float u = (float) i / segs;
            float ang = (a0 + (a1 - a0) * u) * 0.017453292f;
            // Angle 0 points along fwd and 90 along side, so a0 to a1 sweeps in that plane.
            Vec3 dir = fwd.m_82490_(Mth.m_14089_(ang)).m_82549_(side.m_82490_(Mth.m_14031_(ang)));
            Vec3 in = c.m_82549_(dir.m_82490_(r0));
            Vec3 out = c.m_82549_(dir.m_82490_(r1));
            // Alpha rises with smooth(u * 1.6), so the tail end of the arc starts faint.
            float a = alpha * IronManWeapons43.smooth(u * 1.6f);
            if (prevIn != null) {
                float[] col = CYAN;
                vertex(vc, m, prevIn.f_82479_, prevIn.f_82480_, prevIn.f_82481_, col, prevA, 0, 0);
                vertex(vc, m, prevOut.f_82479_, prevOut.f_82480_, prevOut.f_82481_, col, prevA, 0, 1);
                vertex(vc, m, out.f_82479_, out.f_82480_, out.f_82481_, col, a, 1, 1);
                vertex(vc, m, in.f_82479_, in.f_82480_, in.f_82481_, col, a, 1, 0);
                // The inner edge of the white band sits 55% of the way from the inner to the outer
                // radius.
                Vec3 pi = prevIn.m_82549_(prevOut.m_82546_(prevIn).m_82490_(0.55));
                Vec3 ni = in.m_82549_(out.m_82546_(in).m_82490_(0.55));
                vertex(vc, m, pi.f_82479_, pi.f_82480_, pi.f_82481_, WHITE, prevA * 0.8f, 0, 0);
                vertex(vc, m, prevOut.f_82479_, prevOut.f_82480_, prevOut.f_82481_, WHITE, prevA * 0.8f, 0, 1);
                vertex(vc, m, out.f_82479_, out.f_82480_, out.f_82481_, WHITE, a * 0.8f, 1, 1);
                vertex(vc, m, ni.f_82479_, ni.f_82480_, ni.f_82481_, WHITE, a * 0.8f, 1, 0);
            }
            prevIn = in;
            prevOut = out;
            prevA = a;
        }
    }

    // ===================================================================================
    //  contact fx
    // ===================================================================================

    public static long ramImpactsDrawn, ramKicks, malletImpactsDrawn;

    static void hitSparks(VertexConsumer vc, Matrix4f m, View v, double t) {
        for (double[] h : HITS) {
            // Hits are used for 12 ticks; negative ages only occur after the clock moves backward.
            float age = (float) (t - h[3]);
            if (age < 0 || age > 12) continue;
            Vec3 at = new Vec3(h[0], h[1], h[2]);
            // Unit vector from the contact to the camera, used as the spray axis for ordinary
            // hits.
            Vec3 n = new Vec3(v.cx - h[0], v.cy - h[1], v.cz - h[2]).m_82541_(); // toward the eye

            if (malletHit(h)) {
                // Kind 13 counts as a slam: 34 sparks at speed 1.0 instead of 22 at 0.8, all
                // sprayed straight up.
                boolean slam = h[4] == 13.0;
                // The seed is built from the hit tick and x, so each hit keeps a stable spark
                // pattern across frames.
                sparks(vc, m, v, at, new Vec3(0, 1, 0), (long) (h[3] * 131 + h[0] * 7),
                        slam ? 34 : 22, age, slam ? 1.0f : 0.8f, 1.0f, true);
                hitsDrawn += 1;
                continue;
            }

            if (ramHit(h)) {
                float sz = ramSize(h);
                // Reverses the hit direction, adds 0.35 upward and blends in the eye direction.
                // Size 2.2 gives round(30.8) = 31 sparks at speed 1.1.
                Vec3 back = new Vec3(-h[5], -h[6] + 0.35, -h[7]).m_82541_();
                sparks(vc, m, v, at, back.m_82549_(n).m_82541_(), (long) (h[3] * 131 + h[0] * 7),
                        Math.round(14 * sz), age, 0.55f + 0.25f * sz, 1.0f, true);
                hitsDrawn += 1;
                continue;
            }

            // Blast and katar hits spray gold; other hits use the white-to-cyan palette. Blasts
            // get 18 sparks instead of 12.
            boolean blast = (int) h[4] == BLAST;
            boolean gold = blast || IronManWeapons43.katarKind((int) h[4]);
            sparks(vc, m, v, at, n, (long) (h[3] * 131 + h[0] * 7),
                    blast ? 18 : 12, age, blast ? 0.7f : 0.5f, 1.0f, gold);
            hitsDrawn += 1;
        }
    }

    public static long hitsDrawn;

    static void hitGlows(VertexConsumer vc, Matrix4f m, View v, double t) {
        for (double[] h : HITS) {
            float age = (float) (t - h[3]);
            // Glows last 8 ticks, and k falls linearly from 1 to 0 over them.
            if (age < 0 || age > 8) continue;
            Vec3 at = new Vec3(h[0], h[1], h[2]);
            float k = 1f - age / 8f;
            if (malletHit(h)) {
                float sz = h[4] == 13.0 ? 1.5f : 1.0f;
                // Exponential flash: at age 1.8 it is down to 1/e, about 0.37.
                float f = (float) Math.exp(-age / 1.8);
                // The mallet glow sits 0.25 above the contact.
                Vec3 up = at.m_82520_(0, 0.25, 0);
                sprite(vc, m, v, up, 1.2f * sz * (0.7f + 0.3f * f), GOLD_CORE, f, 0.0f);
                sprite(vc, m, v, up, 3.2f * sz, PALE_GOLD, 0.45f * k * k, 0.0f);
                malletImpactsDrawn += 1;
                continue;
            }
            if (ramHit(h)) {
                float sz = ramSize(h);
                float f = (float) Math.exp(-age / 1.6);
                sprite(vc, m, v, at, 0.75f * sz * (0.7f + 0.3f * f), GOLD_CORE, f, 0.0f);
                sprite(vc, m, v, at, 1.9f * sz, PALE_GOLD, 0.5f * k * k, 0.0f);
                sprite(vc, m, v, at, 1.1f * sz, CYAN, 0.35f * f, 0.0f);
                ramImpactsDrawn += 1;
                continue;
            }
            boolean blast = (int) h[4] == BLAST;
            boolean gold = blast || IronManWeapons43.katarKind((int) h[4]);
            // Blast glows are larger: 1.4 and 2.8 against 0.55 and 1.1.
            sprite(vc, m, v, at, (blast ? 1.4f : 0.55f) * (0.6f + 0.4f * k),
                    gold ? GOLD_CORE : WHITE, k, 0.0f);
            sprite(vc, m, v, at, blast ? 2.8f : 1.1f, gold ? GOLD : CYAN, 0.45f * k, 0.0f);
        }
    }

    /** Expanding rings for mallet, ram and blast hits. */
    static void hitRings(VertexConsumer vc, Matrix4f m, double t) {
        for (double[] h : HITS) {
            float age = (float) (t - h[3]);
            if (malletHit(h)) {
                if (age < 0 || age > 12) continue;
                // Slam radius 4.0, other mallets 2.4.
                float rr = h[4] == 13.0 ? 4.0f : 2.4f;
                float k = age / 12f;
                // Ground ring + a second, paler ring.
                Vec3 up = new Vec3(0, 1, 0);
                // The first ring grows faster (k * 1.4) and fades quadratically; it reaches full
                // size at about 71% of the 12 ticks.
                disc(vc, m, new Vec3(h[0], h[1] + 0.05, h[2]), up,
                        0.4f + rr * easeOut(Math.min(1f, k * 1.4f)), PALE_GOLD, 0.9f * (1 - k) * (1 - k), 19);
                disc(vc, m, new Vec3(h[0], h[1] + 0.12, h[2]), up,
                        0.3f + 0.8f * rr * easeOut(k), ICE, 0.5f * (1 - k), 23);
                continue;
            }

            if (ramHit(h)) {
                if (age < 0 || age > 9) continue;
                float sz = ramSize(h);
                float k = age / 9f;
                Vec3 at = new Vec3(h[0], h[1], h[2]); // the contact point
                // Both discs lie in the plane facing the stored hit direction, centred on the
                // contact.
                disc(vc, m, at, new Vec3(h[5], h[6], h[7]),
                        (0.35f + 1.45f * easeOut(k)) * sz,
                        PALE_GOLD, 0.85f * (1 - k) * (1 - k), 11);
                // The white ring grows at 1.6 times the speed and is gone once k passes 0.625.
                disc(vc, m, at, new Vec3(h[5], h[6], h[7]),
                        (0.2f + 0.9f * easeOut(Math.min(1f, k * 1.6f))) * sz, WHITE, 0.6f * Math.max(0, 1 - k * 1.6f), 13);
                if (sz > 1.2f) { // big rams: an extra ring on the ground below the contact
                    Minecraft mc = Minecraft.m_91087_();
                    // Fallback height 0.9 below the contact when no block is found.
                    double gy = h[1] - 0.9;
                    if (mc.f_91073_ != null) {
                        // Checks the contact block and the two below it; the first state for which
                        // m_60795_() is false sets the ring height to its y + 1.02.
                        BlockPos bp = BlockPos.m_274561_(h[0], h[1], h[2]);
                        for (int dy = 0; dy < 3; dy++) {
                            if (!mc.f_91073_.m_8055_(bp.m_6625_(dy)).m_60795_()) {
                                gy = bp.m_6625_(dy).m_123342_() + 1.02;
                                break;
                            }
                        }
                    }
                    disc(vc, m, new Vec3(h[0], gy, h[2]), new Vec3(0, 1, 0),
                            (0.5f + 2.4f * easeOut(k)) * sz, ICE, 0.45f * (1 - k), 17);
                }
                continue;
            }

            // Only blast kinds reach this ring: a flat disc that grows to 3.1 over 10 ticks.
            if ((int) h[4] != BLAST || age < 0 || age > 10) continue;
            float k = age / 10f;
            disc(vc, m, new Vec3(h[0], h[1], h[2]), new Vec3(0, 1, 0),
                    0.5f + 2.6f * easeOut(k), PALE_GOLD, 0.8f * (1 - k), 7);
        }
    }

    // ===================================================================================
    //  camera shake
    // ===================================================================================

    /**
     * Local player only: a decaying pitch/roll kick after ram/mallet impacts, and while
     * beams are active a small wobble plus a pitch kick right after firing. Skipped while
     * {@code qaClock} is set.
     */
    @SubscribeEvent
    public static void ironmanWeaponsShake(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only while qaClock is NaN, i.e. when it is not set.
        if (mc.f_91074_ == null || !Double.isNaN(WeaponsVis43.qaClock)) return;
        WeaponsVis43 v = WeaponsVis43.get(mc.f_91074_.m_19879_());
        if (v == null) return;
        double t = WeaponsVis43.time((float) e.getPartialTick());
        // Ticks since the last impact kick.
        float since = (float) (t - kickAt);
        if (since >= 0 && since < 7f) {
            // Exponential decay; at since = 2, j is kickK * 0.33.
            float j = kickK * (float) Math.exp(-since * 0.55);
            e.setPitch(e.getPitch() - 1.5f * j * Mth.m_14089_(since * 1.9f));
            e.setRoll(e.getRoll() + 0.8f * j * Mth.m_14031_(since * 2.6f));
            shakes += 1;
        }
        // The beam wobble applies only while the local player's beams are live.
        float k = v.beams(t);
        if (k <= 0) return;
        float tt = (float) t;
        // Linear from 1 to 0 over the five ticks after fireAt; -1.0e9 means the player has never
        // fired.
        float kick = (v.fireAt != -1.0e9 && t - v.fireAt < 5)
                ? (float) (1 - (t - v.fireAt) / 5) : 0f;
        float a = 0.35f * k;
        // A product of two sines makes an irregular pitch wobble; the firing kick pitches by up to
        // 0.9 on top of it.
        e.setPitch(e.getPitch()
                + a * Mth.m_14031_(tt * 2.9f) * Mth.m_14031_(tt * 1.7f)
                - 0.9f * kick);
        e.setYaw(e.getYaw() + a * 0.8f * Mth.m_14031_(tt * 2.3f + 1));
        e.setRoll(e.getRoll() + a * 0.9f * Mth.m_14031_(tt * 3.7f + 2));
        shakes += 1;
    }

    // ===================================================================================
    //  drawing primitives
    // ===================================================================================

    static float easeOut(float x) {
        // Cubic ease-out on a clamped input: easeOut(0.5) = 0.875.
        float t = Mth.m_14036_(x, 0f, 1f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    static Vec3 perp(Vec3 n) {
        // The helper axis is world up unless |n.y| is 0.9 or more, then X, so it is never close to
        // parallel with n.
        Vec3 a = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return n.m_82537_(a).m_82541_();
    }

    static void vertex(VertexConsumer vc, Matrix4f m, double x, double y, double z,
                       float[] rgb, float a, float u, float v) {
        // Alpha is clamped to [0, 1] and the colour is multiplied by it, so overbright values from
        // callers saturate at 1.
        float k = Mth.m_14036_(a, 0f, 1f);
        vc.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_(rgb[0] * k, rgb[1] * k, rgb[2] * k, k)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(FULL_BRIGHT)
                .m_5601_(0, 1, 0)
                .m_5752_();
    }

    /** A camera-facing quad of half-size {@code r}, rotated by {@code rot} in its plane. */
    static void sprite(VertexConsumer vc, Matrix4f m, View v, Vec3 p, float r,
                       float[] rgb, float a, float rot) {
        // Near-invisible or zero-sized sprites are skipped.
        if (a <= 0.003f || r <= 0) return;
        float c = Mth.m_14089_(rot), s = Mth.m_14031_(rot);
        // right/up rotated in their plane
        float ax = (v.rx * c + v.ux * s) * r, ay = (v.ry * c + v.uy * s) * r, az = (v.rz * c + v.uz * s) * r;
        float bx = (v.ux * c - v.rx * s) * r, by = (v.uy * c - v.ry * s) * r, bz = (v.uz * c - v.rz * s) * r;
        vertex(vc, m, p.f_82479_ - ax - bx, p.f_82480_ - ay - by, p.f_82481_ - az - bz, rgb, a, 0, 1);
        vertex(vc, m, p.f_82479_ + ax - bx, p.f_82480_ + ay - by, p.f_82481_ + az - bz, rgb, a, 1, 1);
        vertex(vc, m, p.f_82479_ + ax + bx, p.f_82480_ + ay + by, p.f_82481_ + az + bz, rgb, a, 1, 0);
        vertex(vc, m, p.f_82479_ - ax + bx, p.f_82480_ - ay + by, p.f_82481_ - az + bz, rgb, a, 0, 0);
    }

    /** A quad lying in the plane with normal {@code n}, rotated by an angle seeded from {@code seed}. */
    static void disc(VertexConsumer vc, Matrix4f m, Vec3 p, Vec3 n, float r, float[] rgb, float a, int seed) {
        // Near-invisible discs are skipped.
        if (a <= 0.003f) return;
        Vec3 u = perp(n);
        Vec3 w = n.m_82537_(u);
        // The rotation comes only from the seed, so a given seed always gives the same
        // orientation, e.g. 99 for the firing ring.
        float ang = 6.2831855f * IronManWeapons43.hash(seed, 3);
        Vec3 e1 = u.m_82490_(Mth.m_14089_(ang) * r).m_82549_(w.m_82490_(Mth.m_14031_(ang) * r));
        // n is expected to be unit length, which every caller in this class supplies, so e2
        // matches e1 in length.
        Vec3 e2 = n.m_82537_(e1);
        vertex(vc, m, p.f_82479_ - e1.f_82479_ - e2.f_82479_, p.f_82480_ - e1.f_82480_ - e2.f_82480_, p.f_82481_ - e1.f_82481_ - e2.f_82481_, rgb, a, 0, 1);
        vertex(vc, m, p.f_82479_ + e1.f_82479_ - e2.f_82479_, p.f_82480_ + e1.f_82480_ - e2.f_82480_, p.f_82481_ + e1.f_82481_ - e2.f_82481_, rgb, a, 1, 1);
        vertex(vc, m, p.f_82479_ + e1.f_82479_ + e2.f_82479_, p.f_82480_ + e1.f_82480_ + e2.f_82480_, p.f_82481_ + e1.f_82481_ + e2.f_82481_, rgb, a, 1, 0);
        vertex(vc, m, p.f_82479_ - e1.f_82479_ + e2.f_82479_, p.f_82480_ - e1.f_82480_ + e2.f_82480_, p.f_82481_ - e1.f_82481_ + e2.f_82481_, rgb, a, 0, 0);
    }

    /**
     * Camera-facing spark streaks flying out around a normal. Stateless: every spark's
     * direction, speed and life come from the seed, its position from the age.
     */
    static void sparks(VertexConsumer vc, Matrix4f m, View v, Vec3 at, Vec3 n, long seed,
                       int count, float age, float speed, float alpha, boolean gold) {
        Vec3 u = perp(n);
        Vec3 w = n.m_82537_(u);
        for (int i = 0; i < count; i++) {
            // Each spark reads four hash lanes, i * 5 through i * 5 + 3, for life, angle, spread
            // and speed.
            float life = 5f + 6f * IronManWeapons43.hash(seed, i * 5);
            if (age < 0 || age >= life) continue;
            float ang = 6.2831855f * IronManWeapons43.hash(seed, i * 5 + 1);
            float spread = 0.25f + 0.95f * IronManWeapons43.hash(seed, i * 5 + 2);
            float sp = speed * (0.45f + 0.75f * IronManWeapons43.hash(seed, i * 5 + 3));
            Vec3 vel = n.m_82549_(u.m_82490_(Mth.m_14089_(ang) * spread)).m_82549_(w.m_82490_(Mth.m_14031_(ang) * spread))
                    .m_82541_().m_82490_(sp);
            // Position is the integral of a velocity decaying as exp(-0.35 * age). At age 2 this
            // is about 1.44 times the initial velocity, plus a drop of 0.1.
            double drag = 1 - Math.exp(-age * 0.35);
            Vec3 pos = at.m_82549_(vel.m_82490_(drag / 0.35)).m_82520_(0, -0.025 * age * age, 0); // drag + gravity
            // The derivative of that position, so the streak points along the spark's current
            // path.
            Vec3 velNow = vel.m_82490_(Math.exp(-age * 0.35)).m_82520_(0, -0.05 * age, 0);
            Vec3 tail = pos.m_82546_(velNow.m_82490_(1.6)); // stretch along the current velocity
            float fade = 1f - IronManWeapons43.smooth(age / life);
            // Colour cools with age: the core colour under 2 ticks, the middle one under 5, then
            // the deepest.
            float[] col = gold ? (age < 2 ? GOLD_CORE : age < 5 ? GOLD : AMBER)
                    : (age < 2 ? WHITE : age < 5 ? ICE : CYAN);
            // A single segment from a faint tail to the full-alpha head, widening from 0.012 to
            // 0.04.
            ribbon(vc, m, v, tail, pos, 0.012f, 0.04f, col, 0, alpha * fade, 1);
        }
    }

    /**
     * A camera-facing quad strip from {@code a} to {@code b}; half-width goes from
     * {@code w0} to {@code w1} and alpha from {@code a0} to {@code a1} along it.
     */
    static void ribbon(VertexConsumer vc, Matrix4f m, View v, Vec3 a, Vec3 b,
                       float w0, float w1, float[] rgb, float a0, float a1, int segs) {
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        // Degenerate strips are skipped so dir is never computed from a zero length.
        if (len < 1.0e-5) return;
        Vec3 dir = d.m_82490_(1.0 / len);
        for (int i = 0; i < segs; i++) {
            double t0 = (double) i / segs;
            double t1 = (double) (i + 1) / segs;
            Vec3 p0 = a.m_82549_(d.m_82490_(t0));
            Vec3 p1 = a.m_82549_(d.m_82490_(t1));
            // side() is evaluated at each endpoint so the strip keeps facing the camera along its
            // length.
            Vec3 s0 = side(v, p0, dir).m_82490_(Mth.m_14179_((float) t0, w0, w1));
            Vec3 s1 = side(v, p1, dir).m_82490_(Mth.m_14179_((float) t1, w0, w1));
            float al0 = Mth.m_14179_((float) t0, a0, a1);
            float al1 = Mth.m_14179_((float) t1, a0, a1);
            vertex(vc, m, p0.f_82479_ - s0.f_82479_, p0.f_82480_ - s0.f_82480_, p0.f_82481_ - s0.f_82481_, rgb, al0, (float) t0, 0);
            vertex(vc, m, p0.f_82479_ + s0.f_82479_, p0.f_82480_ + s0.f_82480_, p0.f_82481_ + s0.f_82481_, rgb, al0, (float) t0, 1);
            vertex(vc, m, p1.f_82479_ + s1.f_82479_, p1.f_82480_ + s1.f_82480_, p1.f_82481_ + s1.f_82481_, rgb, al1, (float) t1, 1);
            vertex(vc, m, p1.f_82479_ - s1.f_82479_, p1.f_82480_ - s1.f_82480_, p1.f_82481_ - s1.f_82481_, rgb, al1, (float) t1, 0);
        }
    }

    /**
     * Beam ribbon with jittered interior nodes and a width taper at the start. Endpoints
     * stay fixed. {@code fadeNear} > 0 fades alpha in over that distance from {@code a}.
     */
    static void jitterRibbon(VertexConsumer vc, Matrix4f m, View v, Vec3 a, Vec3 b,
                             int segs, float halfWidth, float[] rgb, float alpha,
                             double t, int salt, float jitter, double fadeNear) {
        // len is assumed non-zero; beam() filters out lengths below 0.05 before calling.
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        Vec3 dir = d.m_82490_(1.0 / len);
        Vec3 prevP = null, prevS = null;
        float prevA = 0;
        int tick = (int) Math.floor(t * 3.0); // jitter steps 3 times per tick, interpolated
        float frac = (float) (t * 3.0 - tick);
        for (int i = 0; i <= segs; i++) {
            double f = (double) i / segs;
            Vec3 p = a.m_82549_(d.m_82490_(f));
            Vec3 side = side(v, p, dir);
            if (i > 0 && i < segs && jitter > 0f) {
                // Interior nodes blend between the offsets of two consecutive steps, so jitter
                // moves smoothly instead of snapping.
                float j0 = IronManWeapons43.hash(salt * 131L + tick, i) - 0.5f;
                float j1 = IronManWeapons43.hash(salt * 131L + tick + 1, i) - 0.5f;
                p = p.m_82549_(side.m_82490_(2f * jitter * Mth.m_14179_(frac, j0, j1)));
            }
            // The width starts at 35% at the source and reaches full width 0.15 blocks along the
            // beam.
            double near = Math.min(1.0, f * len / 0.15); // taper over the first 0.15 blocks
            Vec3 s = side.m_82490_(halfWidth * (0.35 + 0.65 * near));
            // With fadeNear 1.4, a point 0.7 blocks from the source gets half the alpha.
            float al = alpha * (float) (fadeNear > 0 ? Math.min(1.0, f * len / fadeNear) : 1.0);
            if (prevP != null) {
                vertex(vc, m, prevP.f_82479_ - prevS.f_82479_, prevP.f_82480_ - prevS.f_82480_, prevP.f_82481_ - prevS.f_82481_, rgb, prevA, 0, 0);
                vertex(vc, m, prevP.f_82479_ + prevS.f_82479_, prevP.f_82480_ + prevS.f_82480_, prevP.f_82481_ + prevS.f_82481_, rgb, prevA, 0, 1);
                vertex(vc, m, p.f_82479_ + s.f_82479_, p.f_82480_ + s.f_82480_, p.f_82481_ + s.f_82481_, rgb, al, 1, 1);
                vertex(vc, m, p.f_82479_ - s.f_82479_, p.f_82480_ - s.f_82480_, p.f_82481_ - s.f_82481_, rgb, al, 1, 0);
            }
            prevP = p;
            prevS = s;
            prevA = al;
        }
    }

    /** Unit vector perpendicular to both the view ray to {@code p} and {@code dir}. */
    static Vec3 side(View v, Vec3 p, Vec3 dir) {
        double tx = p.f_82479_ - v.cx, ty = p.f_82480_ - v.cy, tz = p.f_82481_ - v.cz;
        // Cross product of the camera-to-point vector with dir, normalised below.
        double sx = ty * dir.f_82481_ - tz * dir.f_82480_;
        double sy = tz * dir.f_82479_ - tx * dir.f_82481_;
        double sz = tx * dir.f_82480_ - ty * dir.f_82479_;
        double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (l < 1.0e-7) return new Vec3(v.ux, v.uy, v.uz); // looking along the line: use camera up
        return new Vec3(sx / l, sy / l, sz / l);
    }

    // ===================================================================================
    //  housekeeping
    // ===================================================================================

    static void tick(double now) {
        // Pruning is suspended while qaClock is set, so hits persist while that clock is in use.
        if (!Double.isNaN(WeaponsVis43.qaClock)) return;
        Iterator<double[]> it = HITS.iterator();
        while (it.hasNext()) {
            // Hits older than 30 ticks are removed.
            if (now - it.next()[3] > 30) it.remove();
        }
        // Runs only if the render frame count happens to be a multiple of 200 when a tick arrives,
        // so this cleanup is occasional rather than periodic.
        if (frame % 200 == 0) { // drop aim cache entries of entities no longer in the level
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ != null) {
                AIM.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
                // AIM_T is trimmed to the ids left in AIM, keeping both maps in step.
                AIM_T.keySet().retainAll(AIM.keySet());
            }
        }
    }

    // ===================================================================================
    //  anchors -- ground cracks + dust
    // ===================================================================================

    static final ResourceLocation T_CRACK = new ResourceLocation("brivilia", "textures/fx/ironman43w/crack.png");
    static final ResourceLocation T_DUST = new ResourceLocation("brivilia", "textures/fx/ironman43w/dust.png");

    // [x, groundY, z, tick, player id, anchorAt, seed]
    static final List<double[]> STABS = new ArrayList<>();
    /**
     * Near-black crack colour; added on top additively it would barely show, hence the Blend type.
     */
    static final float[] CRACK = {0.10f, 0.08f, 0.07f};
    static final float[] DUST = {0.74f, 0.68f, 0.58f};

    /** Alpha-blended (non-additive) variant of {@link Types}, one type per texture. */
    static final class Blend extends RenderType {
        /**
         * One RenderType per texture, created on first request.
         */
        private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();

        private Blend(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                      boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        static RenderType of(ResourceLocation texture) {
            // Built like Types.of except for the blend shard and a buffer size of 16384.
            return TYPES.computeIfAbsent(texture, t -> m_173215_(
                    "brivilia_ironman43w_blend_" + t.m_135815_().replace('/', '_'),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 16384, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173073_)
                            .m_173290_(new RenderStateShard.TextureStateShard(t, true, false))
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)));
        }
    }

    /** Top of the first non-empty collision shape within three blocks below a point, or NaN. */
    static double groundTop(double x, double y, double z) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return Double.NaN;
        // Starts 0.2 above the point, so a tip slightly below the surface still finds its block;
        // then it checks two blocks further down.
        BlockPos bp = BlockPos.m_274561_(x, y + 0.2, z);
        for (int dy = 0; dy < 3; dy++) {
            BlockPos q = bp.m_6625_(dy);
            if (!mc.f_91073_.m_8055_(q).m_60812_(mc.f_91073_, q).m_83281_()) {
                // Block y plus the shape's top along Y; a full block at y = 64 gives 65.0.
                return q.m_123342_() + mc.f_91073_.m_8055_(q).m_60812_(mc.f_91073_, q).m_83297_(Direction.Axis.Y);
            }
        }
        return Double.NaN;
    }

    /**
     * Records one stab per non-null tip that has ground beneath it, keyed to the player and the
     * anchor start it belongs to.
     */
    static void anchorStab(int player, double anchorAt, Vec3[] tips, double tick) {
        for (Vec3 p : tips) {
            if (p == null) continue;
            double top = groundTop(p.f_82479_, p.f_82480_, p.f_82481_);
            if (Double.isNaN(top)) continue;
            STABS.add(new double[]{p.f_82479_, top, p.f_82481_, tick, player, anchorAt,
                    IronManWeapons43.hash((long) (tick * 977.0 + p.f_82479_ * 131.0), (int) (p.f_82481_ * 17.0))});
            anchorStabs += 1;
        }
        while (STABS.size() > 64) STABS.remove(0);
    }

    /** Crack opacity: fades in, holds while the same anchor lasts, fades out after it ends. */
    static float crackK(double[] s, double t) {
        // Fades in over 1.5 ticks from the stab tick.
        float age = (float) (t - s[3]);
        if (age < 0) return 0f;
        float k = Math.min(1f, age / 1.5f);
        WeaponsVis43 v = WeaponsVis43.get((int) s[4]);
        // Zero once the player's state is gone or their anchorAt differs, meaning a different
        // anchor has started.
        if (v == null || v.anchorAt != s[5]) return 0f;
        // Fades over 20 ticks after the anchor ends. With an end at 100 and t = 110, k is
        // multiplied by 1 - smooth(0.5).
        if (v.anchorEndAt != -1.0e9 && v.anchorEndAt >= v.anchorAt && t > v.anchorEndAt) {
            k *= 1f - IronManWeapons43.smooth((float) ((t - v.anchorEndAt) / 20.0));
        }
        return k;
    }

    static void drawStabs(MultiBufferSource.BufferSource buffers, Matrix4f m, View v, double t) {
        if (STABS.isEmpty()) return;
        RenderType rt = Blend.of(T_CRACK);
        VertexConsumer vc = buffers.m_6299_(rt);
        Vec3 up = new Vec3(0, 1, 0);
        for (double[] s : STABS) {
            float k = crackK(s, t);
            if (k > 0.01f) {
                // Lifted 0.012 so the decal sits just above the surface. Radius 0.42 + 0.08 *
                // seed, with a rotation seeded from it.
                disc(vc, m, new Vec3(s[0], s[1] + 0.012, s[2]), up, 0.42f + 0.08f * (float) s[6], CRACK, 0.9f * k,
                        (int) (s[6] * 1000.0));
            }
        }
        buffers.m_109912_(rt);

        rt = Blend.of(T_DUST);
        vc = buffers.m_6299_(rt);
        for (double[] s : STABS) {
            float age = (float) (t - s[3]);
            if (age < 0 || age > 22) continue;
            // Four dust puffs per stab: direction and spread come from the seed, they drift out
            // over 14 ticks, rise over 18, grow over 16 and fade over 22.
            for (int i = 0; i < 4; i++) {
                float h0 = IronManWeapons43.hash((long) (s[6] * 9973.0), i * 3);
                float h1 = IronManWeapons43.hash((long) (s[6] * 9973.0), i * 3 + 1);
                float ang = 6.2831855f * h0;
                float out = 0.12f + 0.35f * IronManWeapons43.smooth(age / 14f) * (0.6f + 0.4f * h1);
                Vec3 p = new Vec3(s[0] + Mth.m_14089_(ang) * out,
                        s[1] + 0.06 + 0.25 * IronManWeapons43.smooth(age / 18f) * (0.5 + h1),
                        s[2] + Mth.m_14031_(ang) * out);
                float r = 0.14f + 0.22f * IronManWeapons43.smooth(age / 16f);
                sprite(vc, m, v, p, r, DUST, 0.5f * (1f - IronManWeapons43.smooth(age / 22f)), h0 * 6f);
            }
        }
        buffers.m_109912_(rt);
        anchorStabFrames += 1;
        // && binds tighter than ||. A stab is removed once it is older than 30 ticks and its crack
        // has faded, or when it lies more than 40 ticks in the future after a clock rewind.
        STABS.removeIf(s1 -> t - s1[3] > 30 && crackK(s1, t) <= 0f || t < s1[3] - 40);
    }

    // ===================================================================================
    //  debug counters
    // ===================================================================================

    public static long framesDrawn, trailsDrawn, beamsDrawn, impactsDrawn, chargeGlows, shakes;
    public static long bladeTrailQuads, bladeTrailsDrawn;
    public static int lastBeamCount;
    /**
     * Set by beamSets to the local player's aim point, formatted to two decimals.
     */
    public static String lastAim = "";

    public static long anchorStabs, anchorStabFrames;

    /**
     * The hit kind that the spark, glow and ring passes treat as a blast.
     */
    static final int BLAST = 20;
}
