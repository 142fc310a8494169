/*
 * Draws the heat-vision effect for every visible session of Uplift37Client: a pair of eye beams,
 * charge flares at the eyes, an impact core with hashed sparks and embers, and a glow at the lock
 * point. render() keeps the view matrix from the AFTER_PARTICLES stage, then at AFTER_LEVEL runs
 * prepare() for each session. prepare() picks eye positions from a same-frame capture by
 * captureEyes, from held offsets, or from an estimate, and draws flares straight into the LIGHT
 * layer. It also queues Beam records that are then drawn into the BODY and BLOOM layers. All
 * geometry is camera-relative and uses static scratch and per-frame fields, so calls must stay on
 * one thread and in that order.
 */
package dev.brivilia.uplift37;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.client.BeamLook5;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.HeatGlow23;
import dev.brivilia.laserfx42.LaserBeams42;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The heat-vision beam fired from the eyes. Each session draws two beams, one per eye, from the
 * eye positions captured by the eye layer (or a held or estimated fallback) to the impact point,
 * plus charge flares, an impact core and sparks.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class Uplift37Beam {

    /** Eye anchor point in head-model space. */
    static final float EYE_X = 0.1415625F;
    static final float EYE_Y = -0.21460937F;
    static final float EYE_Z = -0.28406250F;

    /** Base beam radius. */
    static final float BLAST_RADIUS = 0.128F;
    /** Scale of the camera-facing flare at each eye. */
    static final float EYE_FLARE_SCALE = 1.35F;
    /** Scale of the impact core. */
    static final float IMPACT_FLARE_SCALE = 2.2F;
    /** Third-person beam half-width. */
    static final float BODY_HALF = 0.35266563F;
    /** First-person beam half-width. */
    static final float FIRST_PERSON_HALF = 0.5368999F;
    /** Bloom ribbon width relative to the body. */
    static final float BLOOM_SCALE = 1.85F;
    /** Largest sideways offset of each beam's endpoint from the shared impact point. */
    static final double EYE_SPREAD_MAX = 0.5 * 0.32D;

    /** How many ticks the last captured eye offsets stay usable when no fresh capture exists. */
    private static final int HELD_EYE_TICKS = 100;

    /**
     * Caps ribbon subdivision: ribbon() uses one segment per 1.5 blocks, so a 36-block beam
     * reaches 24 segments and anything longer gets longer segments instead of more.
     */
    private static final int MAX_SEGMENTS = 24;

    /** Spark streaks per impact. */
    private static final int IMPACT_SPARKS = 10;
    /** Rising embers per impact. */
    private static final int EMBERS = 6;
    /** Crackle streaks per eye while charging. */
    private static final int EYE_SPARKS = 3;

    /**
     * Shader names are resolved under the "brivilia" namespace in Setup.shaders.
     */
    public static final String SHADER_NAME = "uplift37_heat_vision";
    public static final String FIRST_PERSON_SHADER_NAME = "uplift37_heat_vision_first_person";
    public static final String BLOOM_SHADER_NAME = "uplift37_heat_bloom";
    /**
     * Set by the registration callbacks in Setup; render() draws nothing while any of the three is
     * still null.
     */
    private static ShaderInstance shader;
    /**
     * Bound to the BODY render type, so it shades the body ribbons of every beam, third person
     * included.
     */
    private static ShaderInstance firstPersonShader;
    private static ShaderInstance bloomShader;

    /**
     * Per-player eye state in EYES, keyed by the player's m_19879_ value; created lazily by
     * captureEyes or eyesOf.
     */
    private static final class Eyes {
        /**
         * View-space positions written by captureEyes; prepare maps them back to camera-relative
         * coordinates with INVERSE.
         */
        final Vector3f left = new Vector3f();
        final Vector3f right = new Vector3f();
        /** Tick of the latest capture; Integer.MIN_VALUE = never captured. */
        int tick = Integer.MIN_VALUE;
        /** The partial tick of the most recent capture. */
        float partial;
        /** The half-width last drawn during a steady hold; 0 = none. */
        float lastHalf;
        /** Eye offsets from the hero eye position, recorded at the latest capture. */
        double offLX;
        double offLY;
        double offLZ;
        double offRX;
        double offRY;
        double offRZ;
        /**
         * Tick of the last recorded offsets; prepare replays them only while the caster's tick is
         * at most HELD_EYE_TICKS past this.
         */
        int offTick = Integer.MIN_VALUE;
    }

    /**
     * Entries are only removed by clear(), so a player's state survives between sessions.
     */
    private static final Int2ObjectOpenHashMap<Eyes> EYES = new Int2ObjectOpenHashMap<>();

    private Uplift37Beam() {
    }

    /** Forgets all captured eye state. */
    static void clear() {
        EYES.clear();
    }

    // --- per-frame state ------------------------------------------------------------

    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * Inverse of VIEW, recomputed each AFTER_LEVEL frame.
     */
    private static final Matrix4f INVERSE = new Matrix4f();
    /**
     * Set at AFTER_PARTICLES and reset at AFTER_LEVEL, so each level draw uses at most one
     * captured matrix; a frame without a capture rebuilds VIEW from the camera angles.
     */
    private static boolean viewCaptured;
    /**
     * Shared scratch vectors; ANCHOR must be consumed before the next EyeAnchor40.eye call
     * overwrites it.
     */
    private static final Vector3f SCRATCH = new Vector3f();
    private static final Vector3f ANCHOR = new Vector3f();
    private static final Vector3f VTX = new Vector3f();
    /** Scratch outputs for the lock point and the hero eye position. */
    private static final double[] LOCK = new double[3];
    /**
     * Filled by Uplift37Client.heroEye with the world position that held and estimated eyes are
     * placed relative to.
     */
    private static final double[] EYE = new double[3];
    /** Reused beam storage; grows on demand. */
    private static Beam[] beams = new Beam[0];
    /**
     * Slots of beams in use this frame; reset to zero before the sessions are prepared, so Beam
     * objects are reused rather than reallocated.
     */
    private static int beamCount;
    /**
     * Camera world position, subtracted from every world point so all geometry is camera-relative.
     */
    private static double camX;
    private static double camY;
    private static double camZ;
    /**
     * Camera basis copied each frame: screen-right, up and look, used for billboards, first-person
     * eye placement and the behind() test.
     */
    private static float rightX;
    private static float rightY;
    private static float rightZ;
    private static float upX;
    private static float upY;
    private static float upZ;
    private static float lookX;
    private static float lookY;
    private static float lookZ;
    /**
     * Per-frame accumulators copied into beamLayersDrawn, sparkCount and lastBend at the end of
     * render().
     */
    private static int layers;
    private static int sparks;
    private static float frameBend;

    // --- diagnostics ----------------------------------------------------------------

    /** AFTER_LEVEL frames in which at least one session was visible. */
    public static int frames;
    /** Beams recorded in total. */
    public static int beamsDrawn;
    /** The stage of the last completed draw. */
    public static String lastStage = "";
    /** Completed AFTER_LEVEL draws. */
    public static int levelStageFrames;
    /** Frames whose view matrix was rebuilt from the camera angles. */
    public static int viewFallbacks;
    /** Body and bloom layers drawn in the last frame. */
    public static int beamLayersDrawn;
    /** Eye sources used: captured, held, or estimated. */
    public static int capturedEyesUsed, heldEyesUsed, fallbackEyesUsed;
    /**
     * Incremented on every captureEyes call, whether or not the capture is later used.
     */
    public static int eyeCaptures;
    /** Length of the most recent beam (blocks). */
    public static float lastBeamLength;
    /**
     * Holds the body alpha, meaning beam intensity scaled by growth.
     */
    public static float lastIntensity;
    /**
     * Set only by the main shader's callback; the other two shaders are not reflected here.
     */
    public static boolean shadersReady;
    /** Most recent beam half-width. */
    public static float lastNearRadius;
    /** Eye flare pairs drawn. */
    public static int eyeFlares;
    /** Impact cores drawn and their base scale. */
    public static int impactFlares;
    public static float lastImpactScale;
    /** Beams cut short by a surface. */
    public static int surfaceHits;
    /** Frames whose impact was resolved against a mech's surface. */
    public static int mechPlateFrames;
    /** Frames with a visible impact flash. */
    public static int impactFlashFrames;
    /** Sparks drawn in the last frame. */
    public static int sparkCount;
    /**
     * Counts drawCharge calls, so a frame with two charging sessions adds two.
     */
    public static int chargeFlareFrames;
    /**
     * Counted in prepare when the session is no longer holding but has a laser end time, meaning
     * the beam is fading out.
     */
    public static int tailFrames;
    /** Most recent pulse and swell values. */
    public static float lastPulse, lastSwell;
    /** Most recent shoot-out progress (0..1). */
    public static float lastShootOut;
    /** Total vertices emitted to the beam consumers. */
    public static long vertexWrites;
    /** Most recent beam half-width, including growth. */
    public static float lastBodyHalf;
    /** Largest off-axis offset of a ribbon vertex in the last frame; stays zero for straight beams. */
    public static float lastBend;
    /** Angle between the two eye beams in degrees. */
    public static float lastSplay;
    /** Width changes of a steady held beam between frames; should stay zero. */
    public static int widthJumps;
    /** Frames that copied depth from the translucent target into the main target. */
    public static int depthRestores;
    /** Most recent growth of a combination beam. */
    public static float lastGrowth;
    /** World position of the eye midpoint and the impact point of the last combination beam. */
    public static double[] lastEyeWorld = new double[3];
    /**
     * Replaced with a new array on each combination frame, so a reference taken earlier keeps its
     * old values.
     */
    public static double[] lastHitWorld = new double[3];
    /** Angle of the last combination beam from straight down, in degrees. */
    public static double lastBeamTilt;
    /** Eye flares pulled toward the camera. */
    public static int eyeFlaresPulled;
    /** Most recent eye-flare pull toward the camera in blocks. */
    public static double lastEyeFlarePull;

    /**
     * Captures both eye positions from the head's pose while the eye layer renders, in the
     * view space of that render pass.
     */
    static void captureEyes(AbstractClientPlayer player, PoseStack poseStack, ModelPart head, float partial) {
        // Creates the entry on first capture, the same as eyesOf.
        Eyes eyes = EYES.get(player.m_19879_());
        if (eyes == null) {
            eyes = new Eyes();
            EYES.put(player.m_19879_(), eyes);
        }
        poseStack.m_85836_();
        head.m_104299_(poseStack);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // Fills ANCHOR with the left eye (side -1); it is transformed into eyes.left before the
        // right-eye call reuses ANCHOR.
        EyeAnchor40.eye(player, -1, ANCHOR);
        pose.transformPosition(ANCHOR.x(), ANCHOR.y(), ANCHOR.z(), eyes.left);
        EyeAnchor40.eye(player, 1, ANCHOR);
        pose.transformPosition(ANCHOR.x(), ANCHOR.y(), ANCHOR.z(), eyes.right);
        poseStack.m_85849_();
        // prepare trusts the capture only when this tick and partial match the frame it is
        // drawing.
        eyes.tick = player.f_19797_;
        eyes.partial = partial;
        eyeCaptures++;
    }

    /**
     * A session counts as visible when its beam intensity reaches 0.002, the same cutoff prepare
     * uses, or when it is still charging.
     */
    private static boolean visible(Uplift37Client.Session s, float partial) {
        if (s.beamIntensity(partial) >= 0.002F) {
            return true;
        }
        return chargeOf(s, partial) > 0.0F;
    }

    /**
     * In phase 2 with a planned laser, charge ramps from 0 to 1 over the 6 time units before
     * plannedLaser: for plannedLaser 20, t 14 gives 0, t 17 gives 0.5 and t 20 or later gives 1.
     * In phase 3 it fades from 1 to 0 over the first 3 units of laser age, so age 1.5 gives 0.5.
     * Every other case is 0.
     */
    private static float chargeOf(Uplift37Client.Session s, float partial) {
        float t = s.time(partial);
        if (s.phase == 2 && s.plannedLaser >= 0) {
            return Mth.m_14036_((t - (s.plannedLaser - 6.0F)) / 6.0F, 0.0F, 1.0F);
        }
        if (s.phase == 3) {
            final float age = s.laserAge(partial);
            return age >= 0 && age < 3.0F
                    ? 1.0F - age / 3.0F : 0.0F;
        }
        return 0.0F;
    }

    // --- render ---------------------------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Only capture the view matrix here; the beams draw at AFTER_LEVEL.
            VIEW.set(event.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
            return;
        }
        // Every stage other than AFTER_PARTICLES and AFTER_LEVEL is ignored.
        if (stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // The flag is read and cleared before any early return, so a capture never carries over to
        // a later frame.
        boolean captured = viewCaptured;
        viewCaptured = false;
        // Returns without touching the per-frame diagnostics.
        if (shader == null || firstPersonShader == null || bloomShader == null
                || Uplift37Client.sessionCount() == 0) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        float partial = event.getPartialTick();
        boolean any = false;
        final Uplift37Client.Session[] sessions = Uplift37Client.sessionArray();
        // Cheap pre-pass: no GPU state changes or shader uniforms are touched unless at least one
        // session has something to show.
        for (Uplift37Client.Session candidate : sessions) {
            if (visible(candidate, partial)) {
                any = true;
                break;
            }
        }
        // Zeroes the per-frame counters so they don't keep reporting the last visible frame.
        if (!any) {
            beamLayersDrawn = 0;
            sparkCount = 0;
            return;
        }
        // Must run before INVERSE is computed below, since both depend on VIEW.
        prepareViewFallback(event.getCamera(), captured);
        if (Minecraft.m_91085_()) {
            final RenderTarget translucent = mc.f_91060_.m_109828_();
            if (translucent != null) {
                final RenderTarget main = mc.m_91385_();
                main.m_83945_(translucent);
                main.m_83947_(false);
                depthRestores++;
            }
        }
        // Level tick counter modulo 24000 plus the partial tick, divided by 20: tick 12010 at
        // partial 0.5 gives 600.525. The value therefore restarts at 0 every 24000 ticks.
        final float time = (mc.f_91073_.m_46467_() % 24000L + partial) / 20.0F;
        // The same Phase value goes to all three shaders, so their animations stay in step.
        shader.m_173356_("Phase").m_5985_(time);
        firstPersonShader.m_173356_("Phase").m_5985_(time);
        bloomShader.m_173356_("Phase").m_5985_(time);

        // Camera position for the camera-relative conversion; beam coordinates then stay small
        // near the viewer.
        final Vec3 cam = event.getCamera().m_90583_();
        camX = cam.f_82479_;
        camY = cam.f_82480_;
        camZ = cam.f_82481_;
        final Vector3f left = event.getCamera().m_252775_();
        final Vector3f up = event.getCamera().m_253028_();
        final Vector3f look = event.getCamera().m_253058_();
        // The negated camera left vector is screen-right for billboards.
        rightX = -left.x();
        rightY = -left.y();
        rightZ = -left.z();
        upX = up.x();
        upY = up.y();
        upZ = up.z();
        lookX = look.x();
        lookY = look.y();
        lookZ = look.z();
        // VIEW holds either the AFTER_PARTICLES matrix or the rebuilt rotation; every vertex
        // passes through it in put().
        final Matrix4f matrix = VIEW;
        INVERSE.set(matrix).invert();
        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        layers = 0;
        sparks = 0;
        frameBend = 0.0F;

        // Flares are drawn directly into the light layer; beams are collected first and drawn
        // into the body and bloom layers afterwards.
        beamCount = 0;
        // The buffer-source call for LIGHT runs in finally, so it happens even when a session's
        // preparation throws.
        try {
            final VertexConsumer light = buffers.m_6299_(Types.LIGHT);
            for (int i = 0; i < sessions.length; i++) {
                Uplift37Client.Session s = sessions[i];
                if (!visible(s, partial)) {
                    continue;
                }
                // Sessions whose caster is missing, is not a client player, has m_20145_ set, or
                // is not suited are skipped.
                Entity entity = mc.f_91073_.m_6815_(s.casterId);
                if (!(entity instanceof AbstractClientPlayer caster) || caster.m_20145_()
                        || !ClientPowers.suited(caster)) {
                    continue;
                }
                // Draws this session's flares into LIGHT and appends its beams to the beams array.
                prepare(mc, light, matrix, s, caster, partial, time);
            }
        } finally {
            buffers.m_109912_(Types.LIGHT);
        }
        // Beams from all sessions are batched by type: every body ribbon goes into one BODY pass,
        // then every bloom ribbon into one BLOOM pass.
        if (beamCount > 0) {
            try {
                final VertexConsumer body = buffers.m_6299_(Types.BODY);
                for (int i = 0; i < beamCount; i++) {
                    drawBody(body, matrix, beams[i]);
                }
            } finally {
                buffers.m_109912_(Types.BODY);
            }
            try {
                final VertexConsumer bloom = buffers.m_6299_(Types.BLOOM);
                for (int i = 0; i < beamCount; i++) {
                    drawBloom(bloom, matrix, beams[i]);
                }
            } finally {
                buffers.m_109912_(Types.BLOOM);
            }
        }

        // Only a frame that reached the draw publishes its accumulators.
        beamLayersDrawn = layers;
        sparkCount = sparks;
        lastBend = frameBend;
        lastStage = "AFTER_LEVEL";
        levelStageFrames++;
        frames++;
    }

    /**
     * A no-op when the AFTER_PARTICLES matrix was captured this frame.
     */
    private static void prepareViewFallback(Camera camera, boolean captured) {
        if (captured) {
            return;
        }
        // Without a captured view matrix, rebuild the view rotation from the camera angles:
        // Rx(pitch) * Ry(yaw + 180).
        VIEW.rotationX(camera.m_90589_() * 0.017453292F)
                .rotateY((camera.m_90590_() + 180.0F) * 0.017453292F);
        // 0.017453292 converts degrees to radians.
        viewFallbacks++;
    }

    private static void prepare(Minecraft mc, VertexConsumer light, Matrix4f out, Uplift37Client.Session s,
            AbstractClientPlayer caster, float partial, float time) {
        // With no lock point the session draws nothing at all, charge flares included.
        if (!s.lockPoint(partial, LOCK)) {
            return;
        }
        final float alpha = s.beamIntensity(partial);
        final float charge = chargeOf(s, partial);
        final float t = s.time(partial);
        final float age = s.laserAge(partial);
        // First person means the caster is the local player, is the camera entity, and the view
        // option check passes.
        final boolean firstPerson = caster == mc.f_91074_ && mc.m_91288_() == caster
                && mc.f_91066_.m_92176_().m_90612_();
        final Eyes eyes = EYES.get(caster.m_19879_());
        // Captured eyes are only trusted when they come from this tick and this frame's partial tick.
        final boolean captured = !firstPerson && eyes != null && eyes.tick == caster.f_19797_
                && Math.abs(eyes.partial - partial) < 0.02F;

        final double hx;
        final double hy;
        final double hz;
        final double fx;
        final double fy;
        final double fz;
        // anchor is the hero eye position, while eyeX..eyeZ hold the lock point; both are
        // camera-relative.
        Uplift37Client.heroEye(caster, partial, EYE);
        final double anchorX = EYE[0] - camX;
        final double anchorY = EYE[1] - camY;
        final double anchorZ = EYE[2] - camZ;
        final double eyeX = LOCK[0] - camX;
        final double eyeY = LOCK[1] - camY;
        final double eyeZ = LOCK[2] - camZ;
        final double dx;
        final double dy;
        final double dz;
        final double length;
        // The capture came from this frame's view space, so INVERSE maps it back to
        // camera-relative coordinates.
        if (captured) {
            INVERSE.transformPosition(eyes.left, SCRATCH);
            hx = SCRATCH.x;
            hy = SCRATCH.y;
            hz = SCRATCH.z;
            INVERSE.transformPosition(eyes.right, SCRATCH);
            fx = SCRATCH.x;
            fy = SCRATCH.y;
            fz = SCRATCH.z;
            // Remember the eyes relative to the hero eye position so they can be replayed
            // while no fresh capture exists.
            eyes.offLX = hx - anchorX;
            eyes.offLY = hy - anchorY;
            eyes.offLZ = hz - anchorZ;
            eyes.offRX = fx - anchorX;
            eyes.offRY = fy - anchorY;
            eyes.offRZ = fz - anchorZ;
            eyes.offTick = caster.f_19797_;
            capturedEyesUsed++;
        } else if (!firstPerson && eyes != null && eyes.offTick != Integer.MIN_VALUE
                && caster.f_19797_ - eyes.offTick <= HELD_EYE_TICKS) {
            // No fresh capture this frame: replay the last recorded offsets from the current
            // hero eye position.
            hx = anchorX + eyes.offLX;
            hy = anchorY + eyes.offLY;
            hz = anchorZ + eyes.offLZ;
            fx = anchorX + eyes.offRX;
            fy = anchorY + eyes.offRY;
            fz = anchorZ + eyes.offRZ;
            heldEyesUsed++;
        } else if (firstPerson) {
            // First person: place the eyes just ahead of the camera, spread along screen-right and
            // slightly below the view center, scaled down for close lock points.
            final double distance = Math.sqrt(eyeX * eyeX + eyeY * eyeY + eyeZ * eyeZ);
            final double forward = Math.min(0.14D, distance * 0.30D);
            final double spread = Math.min(0.42D, distance * 0.35D);
            final double vertical = Math.min(0.025D, distance * 0.08D);
            hx = lookX * forward - rightX * spread - upX * vertical;
            hy = lookY * forward - rightY * spread - upY * vertical;
            hz = lookZ * forward - rightZ * spread - upZ * vertical;
            fx = lookX * forward + rightX * spread - upX * vertical;
            fy = lookY * forward + rightY * spread - upY * vertical;
            fz = lookZ * forward + rightZ * spread - upZ * vertical;
            fallbackEyesUsed++;
        } else {
            // No captured head pose: estimate the eyes from the hero eye position, pushed toward
            // the lock point horizontally and spread sideways.
            final double horizontalX = eyeX - anchorX;
            final double horizontalZ = eyeZ - anchorZ;
            final double horizontalLength = Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
            final double sideX;
            final double sideZ;
            // With the lock point almost straight above or below, the side axis comes from the
            // caster's angle, interpolated between f_20886_ and f_20885_.
            if (horizontalLength < 1.0E-3) {
                final float yaw = Mth.m_14189_(partial, caster.f_20886_, caster.f_20885_) * 0.017453292F;
                sideX = -Mth.m_14089_(yaw);
                sideZ = -Mth.m_14031_(yaw);
            } else {
                sideX = -horizontalZ / horizontalLength;
                sideZ = horizontalX / horizontalLength;
            }
            // Eyes sit 0.267 toward the target and about 0.133 to each side, about 0.265 apart,
            // both at the hero eye height.
            final double sourceForward = 0.267D;
            final double sourceSpread = 0.132714849896729D;
            final double forwardX = horizontalX / Math.max(1.0E-3, horizontalLength) * sourceForward;
            final double forwardZ = horizontalZ / Math.max(1.0E-3, horizontalLength) * sourceForward;
            hx = anchorX + forwardX - sideX * sourceSpread;
            hy = anchorY;
            hz = anchorZ + forwardZ - sideZ * sourceSpread;
            fx = anchorX + forwardX + sideX * sourceSpread;
            fy = anchorY;
            fz = anchorZ + forwardZ + sideZ * sourceSpread;
            fallbackEyesUsed++;
        }
        // Midpoint between the eyes.
        final double referenceX = (hx + fx) * 0.5D;
        final double referenceY = (hy + fy) * 0.5D;
        final double referenceZ = (hz + fz) * 0.5D;
        dx = eyeX - referenceX;
        dy = eyeY - referenceY;
        dz = eyeZ - referenceZ;
        // The length is measured from the eye midpoint to the lock point; under 0.2 blocks the
        // session draws nothing, charge included.
        length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.2D) {
            return;
        }
        // Unit beam axis, used for the endpoint offsets, the tilt and the impact core's offset
        // toward the eyes.
        final double lineX = dx / length;
        final double lineY = dy / length;
        final double lineZ = dz / length;

        // Only non-combination beams look up a hull for surface hits.
        final Entity hull = s.combo ? null : s.target();
        // Fraction of the way from the eyes to the lock point where the beam hits a surface.
        final double impactFrac;
        // A combination beam always reaches the lock point. For a mech, the fraction is the hit
        // distance over the full distance: 7 of 10 blocks gives 0.7, clamped to 0..1.
        if (s.combo) {
            impactFrac = 1.0D;
        } else if (hull != null && !hull.m_213877_() && Uplift37Client.isMech(hull)
                && Uplift37Client.mechSurfaceAvailable()) {
            final Vec3 from = new Vec3(referenceX + camX, referenceY + camY, referenceZ + camZ);
            final Vec3 to = new Vec3(LOCK[0], LOCK[1], LOCK[2]);
            final double full = from.m_82554_(to);
            impactFrac = full < 1.0E-4D ? 1.0D
                    : Mth.m_14008_(from.m_82554_(s.hitPoint(from, to, partial)) / full, 0.0D, 1.0D);
            mechPlateFrames++;
        } else {
            // Other beams ask the session for the fraction in world coordinates, hence the camera
            // offset added back.
            impactFrac = s.impactFraction(referenceX + camX, referenceY + camY, referenceZ + camZ,
                    LOCK[0], LOCK[1], LOCK[2], partial);
        }
        if (impactFrac < 1.0D) {
            surfaceHits++;
        }

        // lastBeamTilt is acos(-lineY): straight down gives 0 degrees, horizontal gives 90.
        if (s.combo) {
            lastEyeWorld = new double[]{referenceX + camX, referenceY + camY, referenceZ + camZ};
            lastHitWorld = new double[]{referenceX + dx * impactFrac + camX, referenceY + dy * impactFrac + camY, referenceZ + dz * impactFrac + camZ};
            lastBeamTilt = Math.toDegrees(Math.acos(Mth.m_14008_(-lineY, -1.0D, 1.0D)));
        }
        // Pulse is only defined once the laser has started (age 0 or more).
        final float pulse = age >= 0 ? Uplift37Tuning.pulse(age) : 0.0F;
        // Charge flares are drawn before the alpha check, so they show during charge-up while the
        // beam itself is still invisible.
        if (charge > 0.0F && !firstPerson) {
            drawCharge(light, out, s, hx, hy, hz, fx, fy, fz, charge, time, t);
        }
        if (alpha < 0.002F) {
            return;
        }
        // While holding, shoot eases from 0 to 1 over the first 1.5 units of laser age; outside
        // the hold the beam is always at full length.
        final boolean holding = s.phase == 3;
        final float shoot = age >= 0 && holding
                ? Uplift37Tuning.smooth(age / 1.5F)
                : 1.0F;
        if (!holding && s.laserEndAt >= 0) {
            tailFrames++;
        }
        float growth = 1.0F;
        // Only a combination beam in its hold grows; otherwise growth stays 1.
        if (s.combo && age >= 0) {
            growth = holding ? Uplift37Tuning.comboGrowth(age) : 1.0F;
            lastGrowth = growth;
        }
        // Growth scales both the width and the brightness of the beam.
        final float size = 0.2F + 0.8F * growth;
        // Example: growth 0 gives size 0.2 and body 0.55 times alpha; growth 1 gives size 1 and
        // body equal to alpha.
        final float body = alpha * (0.55F + 0.45F * growth);
        lastIntensity = body;
        lastPulse = pulse;
        lastSwell = 1.0F;
        lastShootOut = shoot;
        // Third-person half-width at growth 0 is 0.3527 times 0.2, about 0.071.
        final float half = (firstPerson ? FIRST_PERSON_HALF : BODY_HALF) * size;
        Beam primary = null;
        // Ray 0 starts at the left eye (h) and ray 1 at the right eye (f); both aim at the same
        // base endpoint.
        for (int rayIndex = 0; rayIndex < 2; rayIndex++) {
            final double startX = rayIndex == 0 ? hx : fx;
            final double startY = rayIndex == 0 ? hy : fy;
            final double startZ = rayIndex == 0 ? hz : fz;
            final double baseEndX = referenceX + dx * impactFrac;
            final double baseEndY = referenceY + dy * impactFrac;
            final double baseEndZ = referenceZ + dz * impactFrac;
            double endX = baseEndX;
            double endY = baseEndY;
            double endZ = baseEndZ;
            // In third person, eyes 0.265 apart sit about 0.133 off the midpoint, under the 0.16
            // cap, so each endpoint shifts by its own eye offset and the beams run parallel. In
            // first person both rays converge on the shared point.
            if (!firstPerson) {
                // Offset the endpoint by the eye's sideways offset from the midpoint, measured
                // perpendicular to the beam and capped at EYE_SPREAD_MAX.
                double sideOffsetX = startX - referenceX;
                double sideOffsetY = startY - referenceY;
                double sideOffsetZ = startZ - referenceZ;
                final double along = sideOffsetX * lineX + sideOffsetY * lineY + sideOffsetZ * lineZ;
                sideOffsetX -= lineX * along;
                sideOffsetY -= lineY * along;
                sideOffsetZ -= lineZ * along;
                // eyeOffset(1.0F) is EYE_SPREAD_MAX, 0.16 blocks.
                final double maximumOffset = eyeOffset(1.0F);
                final double offsetLength = Math.sqrt(sideOffsetX * sideOffsetX
                        + sideOffsetY * sideOffsetY + sideOffsetZ * sideOffsetZ);
                if (offsetLength > maximumOffset) {
                    final double scale = maximumOffset / offsetLength;
                    sideOffsetX *= scale;
                    sideOffsetY *= scale;
                    sideOffsetZ *= scale;
                }
                endX = baseEndX + sideOffsetX;
                endY = baseEndY + sideOffsetY;
                endZ = baseEndZ + sideOffsetZ;
            }
            // The visible end advances from the eye toward the endpoint as the shot extends.
            final double dynamicEndX = startX + (endX - startX) * shoot;
            final double dynamicEndY = startY + (endY - startY) * shoot;
            final double dynamicEndZ = startZ + (endZ - startZ) * shoot;
            // A ray is dropped only when both ends lie behind the camera plane; one visible end
            // keeps it.
            if (behind(startX, startY, startZ) && behind(dynamicEndX, dynamicEndY, dynamicEndZ)) {
                continue;
            }
            // Reuses a pooled Beam whose fields set() overwrites completely.
            Beam segment = nextBeam();
            segment.set(startX, startY, startZ, dynamicEndX, dynamicEndY, dynamicEndZ, half, body,
                    firstPerson, rayIndex);
            // lastSplay is only updated when both rays survive the behind test; parallel beams
            // give about 0 degrees.
            if (primary == null) {
                primary = segment;
            } else {
                lastSplay = (float) Math.toDegrees(Math.acos(Mth.m_14008_(
                        primary.dirX * segment.dirX + primary.dirY * segment.dirY + primary.dirZ * segment.dirZ,
                        -1.0D, 1.0D)));
            }
            // Tracked on ray 0 only, so each session frame is counted once.
            if (segment.eye == 0) {
                final Eyes held = eyesOf(caster);
                // Only a fully extended, non-combination hold is expected to keep a steady width.
                if (holding && shoot >= 1.0F && !s.combo) {
                    if (held.lastHalf > 0.0F && Math.abs(held.lastHalf - half) > 1.0E-4F) {
                        widthJumps++;
                    }
                    held.lastHalf = half;
                } else {
                    held.lastHalf = 0.0F;
                }
            }
            lastNearRadius = half;
            lastBodyHalf = half;
            lastBeamLength = (float) segment.length;
            beamsDrawn++;
        }
        // Impact effects wait until the beam has nearly reached the surface.
        if (shoot < 0.98F) {
            return;
        }
        // A strong flash right after the beam starts, then a weaker pulse-driven flash.
        final float startFlash = age >= 0.0F && age < 6.0F
                ? (1.0F - age / 6.0F) * (1.0F - age / 6.0F) : 0.0F;
        // Example: at age 3 startFlash is 0.5 squared, 0.25; with pulse 0.4 the pulse term is
        // 0.14, so flash is body times 0.25.
        final float flash = body * Math.max(startFlash, 0.35F * pulse);
        if (flash > 0.05F) {
            impactFlashFrames++;
        }
        // The impact core sits slightly in front of the hit point, toward the eyes.
        final double hitX = referenceX + dx * impactFrac - lineX * 0.06D;
        final double hitY = referenceY + dy * impactFrac - lineY * 0.06D;
        final double hitZ = referenceZ + dz * impactFrac - lineZ * 0.06D;
        // The core wobbles by 7 percent. With no flash and size 1 its radius is 2.2, so the core
        // billboard has half-extents of 0.924.
        final float impactMotion = 1.0F + 0.07F * Mth.m_14031_(time * 43.0F);
        final float coreRadius = impactMotion * IMPACT_FLARE_SCALE * (1.0F + 0.30F * flash)
                * (0.5F + 0.5F * size);
        flare(light, out, hitX, hitY, hitZ, coreRadius * 0.42F, coreRadius * 0.42F,
                body, 1.0F);
        // A thin horizontal cross through the core.
        flare(light, out, hitX, hitY, hitZ, coreRadius * 0.73F, coreRadius * 0.035F,
                body * 0.50F, 1.0F);
        // A wider glow that grows with the flash.
        flare(light, out, hitX, hitY, hitZ,
                1.10F + 1.30F * flash, 1.10F + 1.30F * flash,
                Math.min(1.0F, body * 0.22F + flash * 0.65F), 1.0F);
        impactFlares++;
        lastImpactScale = IMPACT_FLARE_SCALE;

        // A glow at the lock point sized by the target's width.
        final Entity target = s.target();
        if (target != null) {
            // The target's width is capped at 4, so the size runs from 0.45 up to 1.85; width 0.6
            // gives 0.66. This glow sits at the lock point, not at the hit point.
            final float biological = 0.45F + 0.35F * Math.min(4.0F, target.m_20205_());
            flare(light, out, eyeX, eyeY, eyeZ, biological, biological * 1.2F,
                    body * (0.16F + 0.10F * pulse), 1.0F);
        }

        // Sparks and embers are drawn into LIGHT at the impact core, moving away along the
        // reversed beam axis.
        impactSparks(light, out, s, hitX, hitY, hitZ, lineX, lineY, lineZ, body, age);
    }

    /**
     * Returns the caster's entry and creates it if missing, so prepare can record lastHalf even
     * without a capture.
     */
    private static Eyes eyesOf(AbstractClientPlayer caster) {
        Eyes held = EYES.get(caster.m_19879_());
        if (held == null) {
            held = new Eyes();
            EYES.put(caster.m_19879_(), held);
        }
        return held;
    }

    /**
     * Doubles the pool with a minimum of 4 (0, 4, 8, 16) and fills new slots with fresh Beams, so
     * a returned slot is never null.
     */
    private static Beam nextBeam() {
        if (beamCount == beams.length) {
            final Beam[] grown = new Beam[Math.max(4, beams.length * 2)];
            System.arraycopy(beams, 0, grown, 0, beams.length);
            for (int i = beams.length; i < grown.length; i++) {
                grown[i] = new Beam();
            }
            beams = grown;
        }
        return beams[beamCount++];
    }

    /**
     * The consumer passed in is the BODY one, so these eye flares are drawn with the BODY shader
     * and blending, not LIGHT.
     */
    private static void drawBody(VertexConsumer light, Matrix4f out, Beam beam) {
        ribbon(light, out, beam, beam.half, 1.0F, 0.25F, BeamLook5.blastBlue(beam.eye), beam.alpha);
        // Also hand the beam to the shared laser renderer, in world coordinates.
        LaserBeams42.submit(beam.ax + camX, beam.ay + camY, beam.az + camZ,
                beam.ax + beam.dirX * beam.length + camX, beam.ay + beam.dirY * beam.length + camY,
                beam.az + beam.dirZ * beam.length + camZ, 0.08F * beam.half, beam.alpha, beam.firstPerson);
        layers++;
        if (!beam.firstPerson) {
            // Flare size follows the width up to the normal third-person width: growth 1 gives
            // 1.35, and size 0.2 gives 0.68 times 1.35, about 0.92.
            final float flare = EYE_FLARE_SCALE
                    * (0.6F + 0.4F * Math.min(1.0F, beam.half / BODY_HALF));
            // Tiny eye-local energy core and its spike cross.
            eyeFlare(light, out, beam.ax, beam.ay, beam.az, 0.25F * flare, 0.21F * flare,
                    beam.alpha * 0.92F);
            eyeFlare(light, out, beam.ax, beam.ay, beam.az, 0.48F * flare, 0.032F,
                    beam.alpha * 0.44F);
            // Counts beams, so a session with two third-person rays adds two.
            eyeFlares++;
        }
    }

    /**
     * Eye positions are camera-relative, so length is the distance from the camera; a flare at the
     * camera itself is drawn unchanged.
     */
    private static void eyeFlare(VertexConsumer light, Matrix4f out, double eyeX, double eyeY, double eyeZ,
            float width, float height, float alpha) {
        final double length = Math.sqrt(eyeX * eyeX + eyeY * eyeY + eyeZ * eyeZ);
        if (length < 1.0E-4D) {
            flare(light, out, eyeX, eyeY, eyeZ, width, height, alpha, 1.0F);
            return;
        }
        // Pull the flare toward the camera by a tenth of its distance, at most 0.15 blocks,
        // and shrink it by the same factor.
        final double measuredPull = Math.min(0.15D, length * 0.10D);
        // Position and size shrink by the same factor about the camera, so the on-screen size
        // stays the same while the flare sits nearer in depth. Example: at 1 block the pull is 0.1
        // and the scale 0.9; at 5 blocks the pull is capped at 0.15, a scale of 0.97.
        final double scale = (length - measuredPull) / length;
        flare(light, out, eyeX * scale, eyeY * scale, eyeZ * scale,
                (float) (width * scale), (float) (height * scale), alpha, 1.0F);
        eyeFlaresPulled++;
        lastEyeFlarePull = measuredPull;
    }

    /**
     * Bloom is 1.85 times the body width, with alpha clamped to at most 1.
     */
    private static void drawBloom(VertexConsumer light, Matrix4f out, Beam beam) {
        ribbon(light, out, beam, beam.half * BLOOM_SCALE,
                1.0F, 1.0F, HeatGlow23.blastBloomBlue(beam.eye), Math.min(1.0F, beam.alpha));
        layers++;
    }

    /**
     * The charge-up glow: a core at each eye, a thin cross between them, and crackle streaks
     * around each eye.
     */
    private static void drawCharge(VertexConsumer light, Matrix4f out, Uplift37Client.Session s,
                                   double lx, double ly, double lz, double rx, double ry, double rz,
                                   float charge, float time, float t) {
        // Example: charge 0.5 gives size 0.135 and alpha 0.65, with an 8 percent flicker.
        final float size = 0.06F + 0.30F * charge * charge;
        final float alpha = 0.30F + 0.70F * charge;
        final float flicker = 1.0F + 0.08F * Mth.m_14031_(time * 57.0F);
        eyeFlare(light, out, lx, ly, lz, size * flicker, size * flicker, alpha);
        eyeFlare(light, out, rx, ry, rz, size * flicker, size * flicker, alpha);
        // The cross between the eyes widens with charge (0.55 times charge) and stays 0.022 high.
        eyeFlare(light, out, (lx + rx) * 0.5D, (ly + ry) * 0.5D, (lz + rz) * 0.5D,
                0.55F * charge, 0.022F, alpha * 0.60F);
        eyeCrackle(light, out, s, 0, lx, ly, lz, charge, t);
        eyeCrackle(light, out, s, 1, rx, ry, rz, charge, t);
        chargeFlareFrames++;
    }

    /**
     * Camera-relative points are tested against the look axis; anything less than 0.05 blocks in
     * front counts as behind.
     */
    private static boolean behind(double x, double y, double z) {
        // True when the point is not clearly in front of the camera.
        return x * lookX + y * lookY + z * lookZ < 0.05D;
    }

    /**
     * Deterministic mix of four ints into [0, 1) with 24-bit resolution. The same inputs give the
     * same value every frame, which lets sparks and crackle animate without stored state.
     */
    private static float hash(int caster, int segment, int row, int lane) {
        int h = caster * 0x27D4EB2D + segment * 0x165667B1 + row * 0x61C88647 + lane * 0x3C6EF372;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        return (h & 0xFFFFFF) / 16777216.0F;
    }

    /** Impact sparks and rising embers, stateless and hashed from the caster id and laser age. */
    private static void impactSparks(VertexConsumer light, Matrix4f out, Uplift37Client.Session s,
                                     double hx, double hy, double hz, double dx, double dy, double dz,
                                     float alpha, float age) {
        // Before the laser starts there is no age to drive the cycles.
        if (age < 0.0F) {
            return;
        }
        final int caster = s.casterId;
        // Sparks fly back out of the surface and fall under a simple gravity term.
        for (int i = 0; i < IMPACT_SPARKS; i++) {
            // Each spark loops with a period of 6 to 9 age units and a hashed phase offset.
            // Example: i 1, period 7, hash 0.5 at age 10 gives phase 13.5/7, about 1.93, so cycle
            // 1 and sparkT about 0.93. A new cycle reseeds the direction.
            final float sparkPeriod = 6.0F + (i & 3);
            final float sparkPhase = (age + hash(caster, i, 0, 0) * sparkPeriod) / sparkPeriod;
            final int sparkCycle = (int) Math.floor(sparkPhase);
            final float sparkT = sparkPhase - sparkCycle;
            final double sideX = hash(caster, i, sparkCycle, 1) * 2.0F - 1.0F;
            final double lift = hash(caster, i, sparkCycle, 2) * 1.6F - 0.4F;
            final double sideZ = hash(caster, i, sparkCycle, 3) * 2.0F - 1.0F;
            // Velocity points back along the reversed axis plus a random sideways part, then is
            // rescaled to a hashed speed of 0.8 to 1.7.
            final double vx = -dx * 0.60D + sideX * 0.80D;
            final double vy = -dy * 0.60D + lift * 0.80D;
            final double vz = -dz * 0.60D + sideZ * 0.80D;
            final double vl = Math.max(0.001D, Math.sqrt(vx * vx + vy * vy + vz * vz));
            final double speed = (0.80D + 0.90D * hash(caster, i, sparkCycle, 4)) / vl;
            final double velocityX = vx * speed;
            final double velocityY = vy * speed;
            final double velocityZ = vz * speed;
            // The streak runs from 0.12 of a cycle earlier to now, giving a short trail; a gravity
            // term of 0.6 times t squared bends it down.
            final float previous = Math.max(0.0F, sparkT - 0.12F);
            final double aX = hx + velocityX * previous;
            final double aY = hy + velocityY * previous - 0.6D * previous * previous;
            final double aZ = hz + velocityZ * previous;
            final double bX = hx + velocityX * sparkT;
            final double bY = hy + velocityY * sparkT - 0.6D * sparkT * sparkT;
            final double bZ = hz + velocityZ * sparkT;
            // Alpha falls off with the square of the cycle progress, so sparks fade out before
            // they reseed.
            final float sparkAlpha = alpha * (1.0F - sparkT) * (1.0F - sparkT) * 0.90F;
            if (sparkAlpha > 0.01F) {
                streak(light, out, aX, aY, aZ, bX, bY, bZ, 0.022F, sparkAlpha);
                sparks++;
            }
        }
        // Small embers that rise and sway around the impact point.
        for (int i = 0; i < EMBERS; i++) {
            final float emberPeriod = 14.0F + 3.0F * (i % 3);
            final float emberPhase = (age + hash(caster, i + 32, 0, 0) * emberPeriod) / emberPeriod;
            final int emberCycle = (int) Math.floor(emberPhase);
            final float emberT = emberPhase - emberCycle;
            final double originX = (hash(caster, i + 32, emberCycle, 1) - 0.5F) * 0.50D;
            final double originZ = (hash(caster, i + 32, emberCycle, 3) - 0.5F) * 0.50D;
            final double sway = 0.06D * Math.sin(emberT * 9.0D + i);
            final double emberX = hx + originX + sway;
            // Embers start within 0.15 of the hit height and rise 0.75 over a cycle while
            // shrinking from 0.05 to 0.01.
            final double emberY = hy + (hash(caster, i + 32, emberCycle, 2) - 0.5F) * 0.3D + 0.75D * emberT;
            final double emberZ = hz + originZ - sway;
            final float size = 0.04F * (1.0F - emberT) + 0.01F;
            final float emberAlpha = alpha * (1.0F - emberT) * 0.85F;
            if (emberAlpha > 0.01F) {
                flare(light, out, emberX, emberY, emberZ, size, size, emberAlpha, 1.0F);
                sparks++;
            }
        }
    }

    /** Eye-local crackle: tiny stateless streaks whose cycle and direction are hashed from
     * session time, caster, and eye. */
    private static void eyeCrackle(VertexConsumer light, Matrix4f out, Uplift37Client.Session s, int eye,
                                   double ex, double ey, double ez, float charge, float t) {
        // Folding the eye into the hash seed gives the two eyes different crackle patterns; ids
        // start at 64.
        final int caster = s.casterId * 3 + eye;
        for (int i = 0; i < 3; i++) {
            // Periods of 4, 5 and 6 units of session time; each cycle hashes a new direction.
            final float period = 4.0F + i;
            final float phase = (t + hash(caster, i + 64, 0, 0) * period) / period;
            final int cycle = (int) Math.floor(phase);
            final float localT = phase - cycle;
            double dx = hash(caster, i + 64, cycle, 1) - 0.5D;
            double dy = hash(caster, i + 64, cycle, 2) - 0.5D;
            double dz = hash(caster, i + 64, cycle, 3) - 0.5D;
            // Components in -0.5..0.5 are normalized; the 0.001 floor prevents division by zero.
            final double length = Math.max(0.001D, Math.sqrt(dx * dx + dy * dy + dz * dz));
            dx /= length;
            dy /= length;
            dz /= length;
            // Over a cycle the streak slides outward, from 0.03 to 0.08 at its inner end and 0.06
            // to 0.22 at its outer end, while alpha falls to zero.
            final double inner = 0.030D + 0.050D * localT;
            final double outer = 0.060D + 0.160D * localT;
            final float alpha = charge * (1.0F - localT) * 0.80F;
            if (alpha > 0.02F) {
                streak(light, out, ex + dx * inner, ey + dy * inner, ez + dz * inner,
                        ex + dx * outer, ey + dy * outer, ez + dz * outer, 0.012F, alpha);
                sparks++;
            }
        }
    }

    /**
     * Example: a 10-block beam gets ceil(10/1.5) = 7 segments of about 1.43 blocks. u is the
     * distance along the beam and v runs 0 to 1 across it.
     */
    private static void ribbon(VertexConsumer light, Matrix4f out, Beam beam, float half, float red, float green,
            float blue, float alpha) {
        if (beam.length <= 0.001D || alpha <= 0.001F) {
            return;
        }
        // One side basis for the whole beam.
        final double offsetX = beam.sideX * half;
        final double offsetY = beam.sideY * half;
        final double offsetZ = beam.sideZ * half;
        final int segments = Math.max(1, Math.min(MAX_SEGMENTS, (int) Math.ceil(beam.length / 1.5D)));
        for (int i = 0; i < segments; i++) {
            final double t0 = beam.length * i / segments;
            final double t1 = beam.length * (i + 1) / segments;
            final double ax = beam.ax + beam.dirX * t0;
            final double ay = beam.ay + beam.dirY * t0;
            final double az = beam.az + beam.dirZ * t0;
            final double bx = beam.ax + beam.dirX * t1;
            final double by = beam.ay + beam.dirY * t1;
            final double bz = beam.az + beam.dirZ * t1;
            put(light, out, ax + offsetX, ay + offsetY, az + offsetZ).m_85950_(red, green, blue, alpha).m_7421_((float) t0, 0.0F).m_5752_();
            put(light, out, ax - offsetX, ay - offsetY, az - offsetZ).m_85950_(red, green, blue, alpha).m_7421_((float) t0, 1.0F).m_5752_();
            put(light, out, bx - offsetX, by - offsetY, bz - offsetZ).m_85950_(red, green, blue, alpha).m_7421_((float) t1, 1.0F).m_5752_();
            put(light, out, bx + offsetX, by + offsetY, bz + offsetZ).m_85950_(red, green, blue, alpha).m_7421_((float) t1, 0.0F).m_5752_();
            bend(beam, bx, by, bz);
        }
    }

    /**
     * Projects a vertex onto the beam axis and keeps the largest perpendicular distance in
     * frameBend.
     */
    private static void bend(Beam beam, double x, double y, double z) {
        double px = x - beam.ax;
        double py = y - beam.ay;
        double pz = z - beam.az;
        final double along = px * beam.dirX + py * beam.dirY + pz * beam.dirZ;
        px -= beam.dirX * along;
        py -= beam.dirY * along;
        pz -= beam.dirZ * along;
        final float offset = (float) Math.sqrt(px * px + py * py + pz * pz);
        if (offset > frameBend) {
            frameBend = offset;
        }
    }

    /**
     * Maps a camera-relative point through the view matrix into VTX, counts it, and returns the
     * consumer from m_5483_ for chaining.
     */
    private static VertexConsumer put(VertexConsumer out, Matrix4f m, double x, double y, double z) {
        m.transformPosition((float) x, (float) y, (float) z, VTX);
        vertexWrites++;
        return out.m_5483_(VTX.x, VTX.y, VTX.z);
    }

    /**
     * Written as a negated comparison so that a NaN alpha is also skipped.
     */
    private static void flare(VertexConsumer light, Matrix4f out, double cx, double cy, double cz, float w, float h,
            float alpha, float red) {
        if (!(alpha > 0.002F)) {
            return;
        }
        // Billboard spanned by screen-right and up: w and h are half-extents. Flares use u of -1
        // and -2, while ribbons use u of 0 or more and streaks 0..1.
        final double rx = rightX * w, ry = rightY * w, rz = rightZ * w;
        final double fx = upX * h, fy = upY * h, fz = upZ * h;
        put(light, out, cx - rx + fx, cy - ry + fy, cz - rz + fz).m_85950_(red, 0.0F, 0.0F, alpha).m_7421_(-1.0F, 0.0F).m_5752_();
        put(light, out, cx - rx - fx, cy - ry - fy, cz - rz - fz).m_85950_(red, 0.0F, 0.0F, alpha).m_7421_(-1.0F, 1.0F).m_5752_();
        put(light, out, cx + rx - fx, cy + ry - fy, cz + rz - fz).m_85950_(red, 0.0F, 0.0F, alpha).m_7421_(-2.0F, 1.0F).m_5752_();
        put(light, out, cx + rx + fx, cy + ry + fy, cz + rz + fz).m_85950_(red, 0.0F, 0.0F, alpha).m_7421_(-2.0F, 0.0F).m_5752_();
    }

    /** A thin camera-facing streak between two points. */
    private static void streak(VertexConsumer light, Matrix4f out, double ax, double ay, double az,
            double bx, double by, double bz, float radius, float alpha) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        // Zero-length streaks are skipped.
        final double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0E-4D) {
            return;
        }
        // The camera is the origin in camera-relative coordinates; side = cross(axis, centre).
        final double cx = -(ax + bx) * 0.5D;
        final double cy = -(ay + by) * 0.5D;
        final double cz = -(az + bz) * 0.5D;
        double sx = dy * cz - dz * cy;
        double sy = dz * cx - dx * cz;
        double sz = dx * cy - dy * cx;
        final double side = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // An axis pointing straight at the camera has no side direction, so that streak is
        // skipped.
        if (side < 1.0E-9D) {
            return;
        }
        sx = sx / side * radius;
        sy = sy / side * radius;
        sz = sz / side * radius;
        // Streaks are colored (1, 1, 0) and span u 0..1 end to end.
        put(light, out, ax + sx, ay + sy, az + sz).m_85950_(1.0F, 1.0F, 0.0F, alpha).m_7421_(0.0F, 0.0F).m_5752_();
        put(light, out, ax - sx, ay - sy, az - sz).m_85950_(1.0F, 1.0F, 0.0F, alpha).m_7421_(0.0F, 1.0F).m_5752_();
        put(light, out, bx - sx, by - sy, bz - sz).m_85950_(1.0F, 1.0F, 0.0F, alpha).m_7421_(1.0F, 1.0F).m_5752_();
        put(light, out, bx + sx, by + sy, bz + sz).m_85950_(1.0F, 1.0F, 0.0F, alpha).m_7421_(1.0F, 0.0F).m_5752_();
    }

    /**
     * Scales the cap linearly; the shown code only calls it with 1.0F.
     */
    private static final double eyeOffset(float geometryIntensity) {
        return EYE_SPREAD_MAX * geometryIntensity;
    }

    /**
     * Mod-bus registrations: the three shaders, plus the eye layer on every player renderer.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        /**
         * Each shader's field is set from its load callback, and all use the same vertex format as
         * the render types, so the emitted vertex layout matches.
         */
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) throws IOException {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("brivilia", SHADER_NAME), DefaultVertexFormat.f_85818_), loaded -> {
                shader = loaded;
                shadersReady = true;
            });
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("brivilia", FIRST_PERSON_SHADER_NAME), DefaultVertexFormat.f_85818_),
                    loaded -> firstPersonShader = loaded);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("brivilia", BLOOM_SHADER_NAME), DefaultVertexFormat.f_85818_),
                    loaded -> bloomShader = loaded);
        }

        /**
         * Adds an Uplift37EyeLayer to each player skin renderer; missing renderers are skipped.
         */
        @SubscribeEvent
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static void layers(EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = (PlayerRenderer) (Object) event.getSkin(skin);
                if (renderer != null) {
                    renderer.m_115326_(new Uplift37EyeLayer((RenderLayerParent) renderer, event.getEntityModels()));
                }
            }
        }
    }

    /**
     * One beam queued for the BODY and BLOOM passes: a camera-relative start, unit direction,
     * length, camera-facing side vector, half-width, alpha, view mode and eye index.
     */
    private static final class Beam {
        double ax;
        double ay;
        double az;
        double dirX;
        double dirY;
        double dirZ;
        double length;
        double sideX;
        double sideY;
        double sideZ;
        float half;
        float alpha;
        boolean firstPerson;
        int eye;

        /**
         * Recomputes every field, so a pooled Beam keeps nothing from a previous frame.
         */
        void set(double ax, double ay, double az, double bx, double by, double bz, float half, float alpha,
                 boolean firstPerson, int eye) {
            this.ax = ax;
            this.ay = ay;
            this.az = az;
            final double vx = bx - ax, vy = by - ay, vz = bz - az;
            length = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // The 1e-9 floor keeps a zero-length beam from dividing by zero; its direction becomes
            // zero, and ribbon() skips it.
            final double den = Math.max(1.0E-9D, length);
            dirX = vx / den;
            dirY = vy / den;
            dirZ = vz / den;
            // side = cross(axis, centre) with the camera at the origin, so the ribbon faces the camera.
            final double cx = -(ax + bx) * 0.5D, cy = -(ay + by) * 0.5D, cz = -(az + bz) * 0.5D;
            // The cross product of the axis with the vector toward the camera, from the segment's
            // midpoint.
            double sx = dirY * cz - dirZ * cy;
            double sy = dirZ * cx - dirX * cz;
            double sz = dirX * cy - dirY * cx;
            double ln = Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (ln < 1.0E-7D) {
                // Beam points straight at the camera: fall back to a horizontal side vector.
                sx = -dirZ;
                sy = 0.0D;
                sz = dirX;
                ln = Math.sqrt(sx * sx + sz * sz);
                // A vertical beam aimed at the camera has no horizontal perpendicular either:
                // direction (0, 1, 0) falls back to (1, 0, 0), while (0, 0, 1) gives (-1, 0, 0).
                if (ln < 1.0E-7D) {
                    sx = 1.0D;
                    sz = 0.0D;
                    ln = 1.0D;
                }
            }
            sideX = sx / ln;
            sideY = sy / ln;
            sideZ = sz / ln;
            this.half = half;
            this.alpha = alpha;
            this.firstPerson = firstPerson;
            this.eye = eye;
        }
    }

    /**
     * Extends RenderType to reach its protected factory and state shards; all three layers draw
     * quads, which is why each primitive emits four vertices.
     */
    private static final class Types extends RenderType {
        /**
         * SRC_ALPHA with ONE adds alpha-weighted color to what is already drawn, so overlapping
         * flares only brighten; the clear step restores the default blend.
         */
        private static final RenderStateShard.TransparencyStateShard ADDITIVE =
                new RenderStateShard.TransparencyStateShard("uplift37_additive",
                        () -> {
                            RenderSystem.enableBlend();
                            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                                    GlStateManager.DestFactor.ONE);
                        },
                        () -> {
                            RenderSystem.disableBlend();
                            RenderSystem.defaultBlendFunc();
                        });

        /**
         * Flares, crackle and sparks share this additive layer, which gets a larger buffer size
         * (16384) than the two ribbon layers.
         */
        static final RenderType LIGHT = m_173215_("brivilia_uplift37_beam",
                DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 16384, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                        .m_110685_(ADDITIVE)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));
        /**
         * Unlike the other two layers, it uses firstPersonShader and the f_110139_ transparency
         * shard instead of ADDITIVE.
         */
        static final RenderType BODY = m_173215_("brivilia_uplift37_beam_body",
                DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 4096, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> firstPersonShader))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));
        /**
         * Additive like LIGHT, but shaded by bloomShader.
         */
        static final RenderType BLOOM = m_173215_("brivilia_uplift37_beam_bloom",
                DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 4096, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> bloomShader))
                        .m_110685_(ADDITIVE)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));

        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
        }
    }
}
