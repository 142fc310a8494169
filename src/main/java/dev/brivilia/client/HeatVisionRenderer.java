/*
 * Draws eye beams for players on the client. tick advances per-player fade envelopes once per
 * client tick and spawns impact particles. captureEyes records head-model eye positions while
 * entities render. render draws every visible beam at the AFTER_LEVEL stage, using the view matrix
 * it stored at AFTER_PARTICLES in the same frame, or a matrix rebuilt from camera angles if that
 * stage was missed. Beam ends come from trace, which uses a locked clash point, a block clip or
 * the nearest living entity crossed. All geometry is written as quads into three custom render
 * types, and further quad helpers and buffers serve other effects.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.clash43.BeamClash43;
import dev.brivilia.lexmech40.LexMech40;
import dev.brivilia.lexmech40.client.LexMechHeat40;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class HeatVisionRenderer {
    /**
     * Heat-vision shader, set by the registration callback in register; while it is null, render
     * draws nothing and solarBuffer and solarAuraBuffer return null.
     */
    private static ShaderInstance shader;
    /**
     * Optional first-person shader; the FIRST_PERSON type falls back to shader when this is null,
     * and frostBuffer returns null.
     */
    private static ShaderInstance firstPersonShader;
    /**
     * Fade state per entity id, created on the first tick call and dropped by the periodic prune
     * in tick once unseen for more than 80 game ticks.
     */
    private static final Map<Integer, Envelope> ENVELOPES = new HashMap<>();
    /**
     * Latest head-model eye points per entity id from captureEyes; whenever ENVELOPES is pruned,
     * ids that lost their envelope are removed here too.
     */
    private static final Map<Integer, CapturedEyes> EYES = new HashMap<>();
    /**
     * Eye offsets in the head part's local space; captureEyes negates EYE_X for the second eye,
     * and render also uses EYE_X times 15/16 as the sideways origin offset when no capture
     * applies.
     */
    private static final float EYE_X = 0.1415625f;
    private static final float EYE_Y = -0.21460937f;
    private static final float EYE_Z = -0.2840625f;

    private HeatVisionRenderer() {
    }

    /**
     * Queues both shaders with Forge's shader registration; each callback stores the loaded
     * instance in the static field that the render type shader suppliers read, so nothing draws
     * before this event delivers them. Resource loading errors surface as IOException to the
     * caller.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("brivilia", "heat_vision"), DefaultVertexFormat.f_85818_),
                shader -> HeatVisionRenderer.shader = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("brivilia", "heat_vision_first_person"), DefaultVertexFormat.f_85818_),
                shader -> firstPersonShader = shader);
    }

    /**
     * Resets every per-entity cache in this class and in the helper classes listed; afterwards
     * envelopes restart from zero on the next tick.
     */
    public static void clear() {
        BlastArms13.clear();
        HeroInput9.clear();
        FlightClient8.clear();
        CapeFlow6.clear();
        LaserAudioFx.clear();
        ENVELOPES.clear();
        EYES.clear();
    }

    /**
     * value rises 0.22 per firing tick and falls 0.28 otherwise, so from zero it reaches 1 after
     * five firing ticks (0.22, 0.44, 0.66, 0.88, 1.0) and dies out in four. eye rises 0.30 but
     * falls only 0.05, so the eye glow lingers about twenty ticks after the beam stops. Both are
     * clamped to 0..1, and the prior values are kept for interpolation between ticks.
     */
    public static void tick(AbstractClientPlayer player, boolean firing) {
        LaserAudioFx.tick(player, firing);
        Envelope envelope = ENVELOPES.computeIfAbsent(player.m_19879_(), id -> new Envelope());
        envelope.previous = envelope.value;
        envelope.value = Mth.m_14036_(envelope.value + (firing ? 0.22f : -0.28f), 0f, 1f);
        envelope.previousEye = envelope.eye;
        envelope.eye = Mth.m_14036_(envelope.eye + (firing ? 0.30f : -0.05f), 0f, 1f);
        // Stamp the game time so the prune can tell which players stopped being ticked.
        envelope.seen = player.m_9236_().m_46467_();
        // A player who isn't firing gets no trace or particles, but the prune still runs on this
        // path, so it keeps running while nobody fires.
        if (!firing || envelope.value <= 0.2f) {
            // Prunes only on ticks where this player's tick count is a multiple of 80: envelopes
            // whose last stamp is more than 80 game ticks old go first, then any eye capture whose
            // id no longer has an envelope.
            if (player.f_19797_ % 80 == 0) {
                ENVELOPES.entrySet().removeIf(e -> player.m_9236_().m_46467_() - e.getValue().seen > 80L);
                EYES.keySet().removeIf(id -> !ENVELOPES.containsKey(id));
            }
            return;
        }
        // Partial tick 1.0 uses the player's current-tick position and look, since ticks have no
        // frame interpolation.
        Trace trace = trace(player, 1.0f);
        // Impact particles appear only on a hit and only every other tick, three per burst.
        if (trace.hit && player.f_19797_ % 2 == 0) {
            // Particles spawn just in front of the impact point.
            Vec3 origin = trace.end.m_82546_(player.m_20154_().m_82490_(0.07));
            RandomSource random = player.m_217043_();
            for (int index = 0; index < 3; index++) {
                // Each particle drifts back toward the shooter at 0.10 of the look vector, with
                // random jitter of ±0.08 on X and Z and 0 to 0.11 upward.
                Vec3 drift = player.m_20154_().m_82490_(-0.10)
                        .m_82520_((random.m_188500_() - 0.5) * 0.16,
                                random.m_188500_() * 0.11,
                                (random.m_188500_() - 0.5) * 0.16);
                player.m_9236_().m_7106_(ParticleTypes.f_175830_,
                        origin.f_82479_, origin.f_82480_, origin.f_82481_, drift.f_82479_, drift.f_82480_, drift.f_82481_);
            }
            // One extra particle every sixth tick, with a small upward velocity of 0.025.
            if (player.f_19797_ % 6 == 0) {
                player.m_9236_().m_7106_(ParticleTypes.f_123762_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        0.0, 0.025, 0.0);
            }
        }
        // Same prune as the early-return path, so it runs on 80-tick multiples whether or not a
        // beam fires.
        if (player.f_19797_ % 80 == 0) {
            ENVELOPES.entrySet().removeIf(e -> player.m_9236_().m_46467_() - e.getValue().seen > 80L);
            EYES.keySet().removeIf(id -> !ENVELOPES.containsKey(id));
        }
    }

    /**
     * Interpolates between the last two envelope values and applies smoothstep 3t²−2t³, so the
     * ramp starts and ends gently. An interpolated 0.22 becomes about 0.124, and 0.5 stays 0.5. A
     * player with no envelope gets 0, which render and anyBeam treat as no beam.
     */
    public static float intensity(AbstractClientPlayer player, float partialTick) {
        Envelope envelope = ENVELOPES.get(player.m_19879_());
        if (envelope == null) {
            return 0f;
        }
        float t = Mth.m_14179_(partialTick, envelope.previous, envelope.value);
        return t * t * (3f - 2f * t);
    }

    /**
     * Interpolates the slower eye envelope (0 for a player with none) without smoothstep and hands
     * it to FlightClient8.eyeIntensity, which produces the returned value.
     */
    public static float eyeIntensity(AbstractClientPlayer player, float partialTick) {
        Envelope envelope = ENVELOPES.get(player.m_19879_());
        return FlightClient8.eyeIntensity(
                envelope == null ? 0f : Mth.m_14179_(partialTick, envelope.previousEye, envelope.eye),
                player, partialTick);
    }

    /**
     * Expects the pose stack positioned for the entity's model and records where both eyes land
     * after the head part's transform; the push/pop pair leaves the caller's pose unchanged.
     * Skipped while beam intensity is at most 0.001. Each entry stores the tick count and partial
     * tick, so render can reject it on any later frame.
     */
    public static void captureEyes(AbstractClientPlayer entity, PoseStack poseStack,
                                   ModelPart head, float partialTick) {
        if (intensity(entity, partialTick) <= 0.001f) {
            return;
        }
        poseStack.m_85836_();
        head.m_104299_(poseStack);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // transformPosition writes into the fresh vectors, so the stored points are in the pose
        // stack's space; render maps them back to world space with the inverse of VIEW plus the
        // camera position.
        EYES.put(entity.m_19879_(), new CapturedEyes(
                matrix.transformPosition(new Vector3f(-EYE_X, EYE_Y, EYE_Z)),
                matrix.transformPosition(new Vector3f(EYE_X, EYE_Y, EYE_Z)),
                entity.f_19797_, partialTick));
        poseStack.m_85849_();
    }

    /**
     * View rotation stored at AFTER_PARTICLES and reused at AFTER_LEVEL; viewCaptured says whether
     * that happened this frame.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static boolean viewCaptured;
    /**
     * Counters: frames drawn at AFTER_LEVEL, frames that rebuilt VIEW from camera angles, and
     * depth copies made; lastStage names the last stage that drew.
     */
    public static int levelStageFrames, viewFallbacks, depthRestores;
    public static String lastStage = "";
    /**
     * Result of the one-time reflective lookup in flareScale; flareScaleLooked stops it from
     * repeating, and flareScaleFound and flareScaleCalls report its outcome and use.
     */
    private static Method flareScaleMethod;
    private static boolean flareScaleLooked;
    public static boolean flareScaleFound;
    public static long flareScaleCalls;

    /**
     * AFTER_PARTICLES only stores the pose matrix. AFTER_LEVEL draws each visible player's two
     * beams, eye flashes, impact flares and sparks into the BEAM or FIRST_PERSON buffers, then
     * ends both batches and flushes HeatGlow23. All positions are given in world coordinates and
     * placed by a pose translated by minus the camera position.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VIEW.set(event.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // Consume the flag so the next frame must capture the matrix again or take the fallback
        // below.
        boolean good = viewCaptured;
        viewCaptured = false;
        if (shader == null) {
            return;
        }
        HeatGlow23.begin();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        float partialTick = event.getPartialTick();
        // Animation clock from the day-wrapped game time: game time 24010 at partial 0.5 gives (10
        // + 0.5) / 20 = 0.525, and it restarts at zero every 24000 ticks.
        float phase = ((minecraft.f_91073_.m_46467_() % 24000L) + partialTick) / 20f;
        shader.m_173356_("Phase").m_5985_(phase);
        if (firstPersonShader != null) {
            firstPersonShader.m_173356_("Phase").m_5985_(phase);
        }
        // Without a captured matrix, rebuild the view rotation from camera pitch and yaw plus 180
        // degrees; 0.017453292 converts degrees to radians.
        if (!good) {
            VIEW.rotationX(event.getCamera().m_90589_() * 0.017453292f)
                    .rotateY((event.getCamera().m_90590_() + 180f) * 0.017453292f);
            viewFallbacks++;
        }
        // Copy the translucent target's depth into the main target so the
        // beams are occluded by the world.
        if (Minecraft.m_91085_() && (anyBeam(minecraft, partialTick))) {
            RenderTarget translucent = minecraft.f_91060_.m_109828_();
            if (translucent != null) {
                RenderTarget main = minecraft.m_91385_();
                // Runs only when shader-based transparency is on and anyBeam finds a visible beam;
                // after the depth copy, the main target is bound again for writing so the beam
                // quads land in it.
                main.m_83945_(translucent);
                main.m_83947_(false);
                depthRestores++;
            }
        }
        // view starts from VIEW and is then translated by minus the camera position, so the vertex
        // helpers take world coordinates; inverseView undoes only the rotation, for the captured
        // eye points.
        PoseStack view = new PoseStack();
        view.m_85850_().m_252922_().set(VIEW);
        Matrix4f inverseView = new Matrix4f(VIEW).invert();
        levelStageFrames++;
        lastStage = "AFTER_LEVEL";
        Vec3 camera = event.getCamera().m_90583_();
        // Camera right and up axes in world space, used to turn flares toward the viewer;
        // cameraLook is used for the depth tests in front view.
        Vector3f rawRight = new Vector3f(1f, 0f, 0f).rotate(event.getCamera().m_253121_());
        Vector3f rawUp = new Vector3f(0f, 1f, 0f).rotate(event.getCamera().m_253121_());
        Vec3 right = new Vec3(rawRight.x, rawRight.y, rawRight.z);
        Vec3 up = new Vec3(rawUp.x, rawUp.y, rawUp.z);
        Vector3f rawLook = event.getCamera().m_253058_();
        Vec3 cameraLook = new Vec3(rawLook.x, rawLook.y, rawLook.z);
        view.m_85836_();
        view.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(BeamType.BEAM);
        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            ClientPowers.AbilityState abilities = ClientPowers.getAbilities(player);
            // ultimate and sustained choose reach, widths, wobble and flare size below; ultimate
            // takes precedence where both hold.
            boolean ultimate = abilities.ultimatePhase() == 3;
            boolean sustained = abilities.blastTicks() > 0;
            float intensity = intensity(player, partialTick);
            // Same visibility rule as anyBeam: skip faded, unsuited or invisible players.
            if (intensity < 0.002f || !ClientPowers.suited(player) || player.m_20145_()) {
                continue;
            }
            Vec3 look = player.m_20252_(partialTick);
            // Interpolated yaw turned into the horizontal unit vector (cos, 0, sin); the two eye
            // origins and the two beam ends are spread along it.
            float bodyAngle = Mth.m_14189_(partialTick, player.f_20886_, player.f_20885_)
                    * 0.017453292f;
            Vec3 birthForward = new Vec3(Mth.m_14089_(bodyAngle), 0.0, Mth.m_14031_(bodyAngle));
            // Start the beam slightly ahead of the eye position.
            Vec3 eye = player.m_20299_(partialTick).m_82549_(look.m_82490_(0.267));
            // First person only when the local player is the camera entity in a first-person view;
            // f5Front is the third-person front view of that same player.
            boolean firstPerson = player == minecraft.f_91074_
                    && minecraft.m_91288_() == player
                    && minecraft.f_91066_.m_92176_().m_90612_();
            boolean f5Front = player == minecraft.f_91074_
                    && minecraft.m_91288_() == player
                    && minecraft.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT;
            // Reach of 48, 36 or 32 blocks for ultimate, sustained and normal beams.
            Trace trace = trace(player, partialTick, ultimate ? 48 : sustained ? 36 : 32);
            Vec3 end = trace.end;
            CapturedEyes true3d = EYES.get(player.m_19879_());
            for (int side = 0; side < 2; side++) {
                // Fetched for each side so each beam goes to the render type for the current view.
                consumer = buffers.m_6299_(firstPerson
                        ? BeamType.FIRST_PERSON : BeamType.BEAM);
                // Offset each eye's origin sideways along the body axis.
                Vec3 base = eye.m_82549_(birthForward.m_82490_((side == 0 ? -EYE_X : EYE_X) * 15.0 / 16.0));
                // A head-model capture replaces the computed origin only outside first person, and
                // only if it was taken on this tick at nearly this partial tick (within 0.02), so
                // a capture from an earlier frame is never used.
                if (!firstPerson && true3d != null
                        && true3d.tick == player.f_19797_ && Math.abs(true3d.partial - partialTick) < 0.02f) {
                    // Use the eye positions captured from the rendered head model.
                    Vector3f eyeViewPosition = inverseView.transformPosition(new Vector3f(side == 0 ? true3d.left : true3d.right));
                    Vec3 trueEye = new Vec3(eyeViewPosition.x, eyeViewPosition.y, eyeViewPosition.z).m_82549_(camera);
                    base = trueEye;
                }
                // Each beam's end is shifted sideways by its origin's offset along the same axis,
                // clamped to ±0.16, so the two beams stay parallel instead of meeting. With the
                // computed origin and a look perpendicular to that axis, the offset is 0.1415625 ×
                // 15/16 ≈ 0.133 per side; a captured eye farther out still shifts by at most 0.16.
                double muzzleHalfSpan = Mth.m_14008_(base.m_82546_(player.m_20299_(partialTick)).m_82526_(birthForward), -0.16, 0.16);
                Vec3 muzzle = end.m_82549_(birthForward.m_82490_(muzzleHalfSpan));
                // First-person beams start just in front of the camera and converge on the end
                // point, with offsets that shrink as the end nears. At 10 blocks the origin sits
                // 0.14 forward, 0.42 sideways and 0.025 down; at 0.4 blocks it sits 0.12 forward,
                // 0.14 sideways and still 0.025 down. Ends under 0.3 blocks from the camera draw
                // no beam.
                if (firstPerson) {
                    double forward = camera.m_82554_(end);
                    if (forward < 0.3) continue;
                    double muzzleForward = Math.min(0.14, forward * 0.30);
                    double sideOffset = Math.min(0.42, forward * 0.35);
                    base = camera.m_82549_(look.m_82490_(muzzleForward)).m_82549_(right.m_82490_(side == 0 ? -sideOffset : sideOffset))
                            .m_82546_(up.m_82490_(Math.min(0.025, forward * 0.08)));
                    muzzle = end;
                } else if (f5Front) {
                    // The front camera faces the player; clip the beam where it
                    // would pass too close to or behind the camera.
                    double baseDepth = base.m_82546_(camera).m_82526_(cameraLook);
                    double muzzleDepth = muzzle.m_82546_(camera).m_82526_(cameraLook);
                    double bodyDepth = 0.08;
                    // Depths are measured along the camera look. A base nearer than 0.08 drops the
                    // beam; a nearer muzzle is moved along the beam to exactly depth 0.08.
                    // baseDepth 2 and muzzleDepth −4 give t = 1.92 / 6 = 0.32 and depth 2 − 0.32 ×
                    // 6 = 0.08. The divisor is positive because baseDepth ≥ 0.08 > muzzleDepth.
                    if (baseDepth < bodyDepth) continue;
                    if (muzzleDepth < bodyDepth) {
                        muzzle = base.m_165921_(muzzle, (baseDepth - bodyDepth) / (baseDepth - muzzleDepth));
                    }
                }
                // Core width jitter: sustained non-ultimate beams use BeamLook5's wobble, and the
                // others use a ±3.5% sine whose phase differs between sides by 1.7 radians.
                float wobble = sustained && !ultimate
                        ? BeamLook5.coreWobble(phase, side)
                        : 1f + 0.035f * Mth.m_14031_(phase * 37f + side * 1.7f);
                float core = (ultimate ? 0.1785f : sustained ? 0.128f : 0.08f) * wobble;
                float aura = ultimate ? 0.68f : sustained ? 0.48f : 0.32f;
                // Final widths pass through FirstPersonBeam23.profileSize. First person caps the
                // core at 0.046 for ultimate and 0.027 otherwise and uses its own aura sizes;
                // front view caps the core at 0.065 and the aura at 0.32.
                float visibleCore = FirstPersonBeam23.profileSize(firstPerson
                        // Cap the core width in first person.
                        ? Math.min(core, ultimate ? 0.046f : 0.027f) : core, sustained, ultimate, firstPerson);
                float visibleAura = FirstPersonBeam23.profileSize(firstPerson
                        ? (ultimate ? 0.60f : sustained ? 0.42f : 0.26f) : aura, sustained, ultimate, firstPerson);
                float thirdCore = FirstPersonBeam23.profileSize(f5Front
                        ? Math.min(core, 0.065f) : core, sustained, ultimate, firstPerson);
                float thirdAura = FirstPersonBeam23.profileSize(firstPerson
                        ? (ultimate ? 0.70f : sustained ? 0.42f : 0.28f)
                        : f5Front ? Math.min(aura, 0.32f) : aura, sustained, ultimate, firstPerson);
                // First person draws one FirstPersonLaser25 pass per beam. Other views draw a core
                // (blast style for sustained non-ultimate beams), a glow at 90% intensity and a
                // filament pass from BeamLook5.
                if (firstPerson) {
                    FirstPersonLaser25.first(consumer, view.m_85850_().m_252922_(), base, muzzle, camera,
                            visibleAura, thirdAura, intensity, phase, true, sustained, ultimate);
                } else {
                    if (sustained && !ultimate) {
                        BeamLook5.drawBlast(consumer, view.m_85850_().m_252922_(),
                                base, muzzle, camera, visibleCore, thirdCore, intensity, phase, side, false);
                    } else {
                        BeamLook5.draw(consumer, view.m_85850_().m_252922_(), base, muzzle, camera,
                                visibleCore, thirdCore, intensity, phase, side, false);
                    }
                    BeamLook5.skipGlow(consumer, view.m_85850_().m_252922_(), base, muzzle, camera,
                            visibleAura, thirdAura, intensity * 0.90f, phase, false);
                    BeamLook5.skipFilaments(consumer, view.m_85850_().m_252922_(), base, muzzle, camera,
                            visibleCore, thirdCore, intensity, phase, side, false);
                }
                if (!firstPerson) {
                    // Pull the eye flash a little toward the camera and shrink
                    // it to match.
                    Vec3 flashCore = base.m_82546_(look.m_82490_(0.006));
                    float baseFlash = ultimate ? 2.0f : sustained ? 1.35f : 1.0f;
                    Vec3 flashTowardCamera = camera.m_82546_(flashCore);
                    double flashCameraDistance = flashTowardCamera.m_82553_();
                    // Moving the flash toward the camera makes it look larger by the inverse of
                    // the distance that remains, so baseFlash is scaled by that remaining
                    // fraction. At 3 blocks the pull is capped at 0.15 and the size becomes 2.85 /
                    // 3 = 0.95; at 1 block the pull is 0.1 and the size 0.9. The distance check
                    // avoids dividing by near zero.
                    if (flashCameraDistance > 0.0001) {
                        double flashPull = Math.min(0.15, flashCameraDistance * 0.10);
                        flashCore = flashCore.m_82549_(flashTowardCamera.m_82490_(flashPull / flashCameraDistance));
                        baseFlash *= (float) ((flashCameraDistance - flashPull) / flashCameraDistance);
                    }
                    // Optional external size factor; it is 1 when unavailable.
                    float flashScale = flareScale(player, partialTick);
                    baseFlash *= flashScale;
                    // A round flash and a wide flat streak; the streak's half-height stays 0.032
                    // whatever the flash size.
                    flare(consumer, view.m_85850_().m_252922_(), flashCore, right, up,
                            0.25f * baseFlash, 0.21f * baseFlash, intensity * 0.92f);
                    flare(consumer, view.m_85850_().m_252922_(), flashCore, right, up,
                            0.48f * baseFlash, 0.032f, intensity * 0.44f);
                }
            }
            // Impact effects go to the plain beam type, even in first person.
            consumer = buffers.m_6299_(BeamType.BEAM);
            if (trace.hit) {
                // Pulled 0.06 back along the look so the impact flares sit in front of the hit
                // surface. Size pulses ±7% and is multiplied by 4.5 for ultimate and 2.2 for
                // sustained beams.
                Vec3 surface = end.m_82546_(look.m_82490_(0.06));
                float scale = (1f + 0.07f * Mth.m_14031_(phase * 43f)) * (ultimate ? 4.5f : sustained ? 2.2f : 1f);
                flare(consumer, view.m_85850_().m_252922_(), surface, right, up, 0.42f * scale, 0.42f * scale, intensity);
                flare(consumer, view.m_85850_().m_252922_(), surface, right, up, 0.73f * scale, 0.035f * scale, intensity * 0.5f);
                // through is each spark's 0..1 progress, cycling 5.3 times per unit of phase and
                // staggered by 0.173. Directions are 2.399 radians apart in the camera plane and
                // jump 0.61 radians each time a spark's cycle restarts. Over one cycle a shard
                // moves from 0.08 to 0.42 out, up to 0.12 back toward the shooter, grows from 0.07
                // to 0.17 long and fades to zero.
                for (int spark = 0; spark < 6; spark++) {
                    float through = (phase * 5.3f + spark * 0.173f) % 1.0f;
                    float angle = spark * 2.399f + (float) Math.floor(phase * 5.3f + spark * 0.173f) * 0.61f;
                    Vec3 direction = right.m_82490_(Mth.m_14089_(angle)).m_82549_(up.m_82490_(Mth.m_14031_(angle)));
                    Vec3 shardStart = surface.m_82549_(direction.m_82490_(0.08 + through * 0.34))
                            .m_82549_(look.m_82490_(-through * 0.12));
                    Vec3 shardEnd = shardStart.m_82549_(direction.m_82490_(0.07 + through * 0.10));
                    HeatVisionRenderer.glow(consumer, view.m_85850_().m_252922_(), shardStart, shardEnd,
                            camera, 0.023f, 0.023f, intensity * (1f - through) * 0.7f, phase);
                }
            }
        }
        // Flush both beam batches before the glow pass.
        buffers.m_109912_(BeamType.BEAM);
        buffers.m_109912_(BeamType.FIRST_PERSON);
        // Closes the HeatGlow23.begin call made at the start of this stage.
        HeatGlow23.flush();
        // Balances the push made before the camera translation.
        view.m_85849_();
    }

    /**
     * Applies the same visibility test as render's player loop; render uses it to skip the depth
     * copy when no beam will be drawn.
     */
    private static boolean anyBeam(Minecraft minecraft, float partialTick) {
        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            if (!(intensity(player, partialTick) < 0.002f) && ClientPowers.suited(player)
                    && !player.m_20145_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up a static flareScale(LivingEntity, float) on SuitHead40 by reflection once. If the
     * class or method can't be found, including class-loading errors, every call returns 1.
     * Otherwise each call invokes it and uses the result only when it is a finite Float; a
     * non-Float or non-finite result, or a failed call, gives 1.
     */
    private static float flareScale(AbstractClientPlayer player, float partialTick) {
        if (!flareScaleLooked) {
            flareScaleLooked = true;
            try {
                flareScaleMethod = Class.forName("dev.brivilia.client.SuitHead40")
                        .getMethod("flareScale", LivingEntity.class, float.class);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                flareScaleMethod = null;
            }
            flareScaleFound = flareScaleMethod != null;
        }
        if (flareScaleMethod == null) {
            return 1f;
        }
        try {
            Object value = flareScaleMethod.invoke(null, player, partialTick);
            flareScaleCalls++;
            return value instanceof Float scale && Float.isFinite(scale) ? scale : 1f;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return 1f;
        }
    }

    /**
     * Picks the same reach as render (48 ultimate, 36 sustained, 32 otherwise) before tracing.
     */
    private static Trace trace(AbstractClientPlayer player, float partialTick) {
        ClientPowers.AbilityState abilities = ClientPowers.getAbilities(player);
        return trace(player, partialTick, abilities.ultimatePhase() == 3 ? 48
                : abilities.blastTicks() > 0 ? 36 : 32);
    }

    /**
     * Point where the beam ends for this player, from the same trace that render uses.
     */
    public static Vec3 aimTarget(AbstractClientPlayer player, float partialTick) {
        return trace(player, partialTick).end;
    }

    /**
     * While a blast is active, a locked clash point overrides everything and counts as a hit.
     * Otherwise the trace clips blocks by collision shape, ignoring fluids, from the eye along the
     * view for up to maximum blocks. Ultimate and blast beams stop there and pass through
     * creatures; normal beams then test living entities near the segment and keep the nearest
     * crossing.
     */
    private static Trace trace(AbstractClientPlayer player, float partialTick, int maximum) {
        if (ClientPowers.getAbilities(player).blastTicks() > 0) {
            Vec3 locked = BeamClash43.lockedEnd(player);
            if (locked != null) {
                // A locked beam clash ends at the shared clash point.
                return new Trace(locked, true);
            }
        }
        Vec3 from = player.m_20299_(partialTick);
        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(from,
                from.m_82549_(player.m_20252_(partialTick).m_82490_(maximum)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 endpoint = block.m_82450_();
        boolean hit = block.m_6662_() != HitResult.Type.MISS;
        ClientPowers.AbilityState abilities = ClientPowers.getAbilities(player);
        if (abilities.ultimatePhase() == 3 || abilities.blastTicks() > 0) {
            return new Trace(endpoint, hit);
        }
        double nearest = from.m_82557_(endpoint);
        Vec3 solidSurface = endpoint;
        // Candidates come from the segment's bounding box grown by 1; the owner and dead,
        // unpickable, spectator and same-vehicle entities are excluded.
        for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(from, endpoint).m_82400_(1.0),
                candidate -> candidate != player && candidate.m_6084_() && candidate.m_6087_()
                        && !candidate.m_5833_() && !candidate.m_20365_(player))) {
            // Each entity box is grown by 0.15, so a beam that just misses still registers.
            Optional<Vec3> intersection = entity.m_20191_().m_82400_(0.15).m_82371_(from, endpoint);
            // LexMech40 armour can replace the box hit with LexMechHeat40's surface point, tested
            // against the block endpoint rather than the nearest entity found so far.
            if (entity instanceof LexMech40) {
                Vec3 armor = LexMechHeat40.surfaceHit(entity, from, solidSurface, partialTick);
                if (armor != null) {
                    intersection = Optional.of(armor);
                }
            }
            // Squared distances order the same way as real distances, so the nearest crossing wins
            // and counts as a hit even when the block clip missed.
            if (intersection.isPresent() && from.m_82557_(intersection.get()) < nearest) {
                endpoint = intersection.get();
                nearest = from.m_82557_(endpoint);
                hit = true;
            }
        }
        return new Trace(endpoint, hit);
    }

    /**
     * Returns the cross product with world up, or with the X axis when the direction is nearly
     * vertical and that product would be near zero, normalized. Straight up (0, 1, 0) gives (0, 0,
     * −1).
     */
    private static Vec3 perpendicular(Vec3 direction) {
        Vec3 candidate = direction.m_82537_(new Vec3(0, 1, 0));
        if (candidate.m_82556_() < 1.0e-5) {
            candidate = direction.m_82537_(new Vec3(1, 0, 0));
        }
        return candidate.m_82541_();
    }

    /**
     * Blends from near to far with smoothstep over the first 2 blocks and stays at far after that;
     * at distance 1 the fade is 0.5, so the radius is halfway between them.
     */
    private static float radiusAt(float near, float far, float distance) {
        float fade = Mth.m_14036_(distance / 2f, 0f, 1f);
        fade = fade * fade * (3f - 2f * fade);
        return Mth.m_14179_(fade, near, far);
    }

    private static void tube(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to,
                             Vec3 camera, float fromRadius, float toRadius, float intensity, float phase, int side, boolean firstPerson) {
        Vec3 offset = to.m_82546_(from);
        float length = (float) offset.m_82553_();
        if (length < 0.001f) {
            return;
        }
        Vec3 forward = offset.m_82490_(1f / length);
        Vec3 a = perpendicular(forward);
        Vec3 b = forward.m_82537_(a).m_82541_();
        int rings = Math.min(firstPerson ? 128 : 64, Math.max(4, (int) Math.ceil(length / (firstPerson ? 0.22 : 0.45))));
        for (int layer = 0; layer < 2; layer++) {
            float scale = firstPerson ? (layer == 0 ? 0.44f : 0.18f) : (layer == 0 ? 1f : 0.56f);
            for (int segment = 0; segment < rings; segment++) {
                float start = length * segment / rings;
                float end = length * (segment + 1) / rings;
                Vec3 a0 = from.m_82549_(forward.m_82490_(start));
                Vec3 a1 = from.m_82549_(forward.m_82490_(end));
                float radius0 = radiusAt(fromRadius, toRadius, start) * scale * flowRadius(start, phase, side, firstPerson);
                float radius1 = radiusAt(fromRadius, toRadius, end) * scale * flowRadius(end, phase, side, firstPerson);
                for (int slice = 0; slice < 10; slice++) {
                    float angle0 = slice * 6.2831855f / 10f;
                    float angle1 = (slice + 1) * 6.2831855f / 10f;
                    Vec3 offset0 = a.m_82490_(Mth.m_14089_(angle0)).m_82549_(b.m_82490_(Mth.m_14031_(angle0)));
                    Vec3 offset1 = a.m_82490_(Mth.m_14089_(angle1)).m_82549_(b.m_82490_(Mth.m_14031_(angle1)));
                    tubeVertex(consumer, matrix, a0.m_82549_(offset0.m_82490_(radius0)), start, slice / 10f,
                            intensity, layer, firstPerson);
                    tubeVertex(consumer, matrix, a0.m_82549_(offset1.m_82490_(radius0)), start, (slice + 1) / 10f,
                            intensity, layer, firstPerson);
                    tubeVertex(consumer, matrix, a1.m_82549_(offset1.m_82490_(radius1)), end, (slice + 1) / 10f,
                            intensity, layer, firstPerson);
                    tubeVertex(consumer, matrix, a1.m_82549_(offset0.m_82490_(radius1)), end, slice / 10f,
                            intensity, layer, firstPerson);
                }
            }
        }
    }

    private static void glow(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to,
                             Vec3 camera, float fromRadius, float toRadius, float intensity, float phase) {
        glow(consumer, matrix, from, to, camera, fromRadius, toRadius, intensity, phase, false);
    }

    /**
     * Flat ribbon turned toward the camera: its width axis is the cross product of the beam
     * direction with the direction from the segment's midpoint to the camera. When the camera lies
     * on the beam's line that product vanishes and the perpendicular fallback is used. It is split
     * into ceil(length / 1.5) pieces, clamped to 2..20, so the radius can change along it; 10
     * blocks gives 7. U is the distance along the ribbon, and V runs 0 to 1 across it.
     */
    private static void glow(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to,
                             Vec3 camera, float fromRadius, float toRadius, float intensity, float phase, boolean firstPerson) {
        Vec3 offset = to.m_82546_(from);
        float length = (float) offset.m_82553_();
        if (length < 0.001f) {
            return;
        }
        Vec3 forward = offset.m_82490_(1f / length);
        Vec3 faceCandidate = forward.m_82537_(camera.m_82546_(from.m_82549_(to).m_82490_(0.5)));
        Vec3 face = faceCandidate.m_82541_();
        if (face.m_82556_() < 0.01) {
            face = perpendicular(forward);
        }
        int steps = Math.min(20, Math.max(2, (int) Math.ceil(length / 1.5)));
        for (int segment = 0; segment < steps; segment++) {
            float start = length * segment / steps;
            float end = length * (segment + 1) / steps;
            Vec3 c0 = from.m_82549_(forward.m_82490_(start));
            Vec3 c1 = from.m_82549_(forward.m_82490_(end));
            Vec3 width0 = face.m_82490_(radiusAt(fromRadius, toRadius, start));
            Vec3 width1 = face.m_82490_(radiusAt(fromRadius, toRadius, end));
            glowVertex(consumer, matrix, c0.m_82549_(width0), start, 0f, intensity, firstPerson);
            glowVertex(consumer, matrix, c0.m_82546_(width0), start, 1f, intensity, firstPerson);
            glowVertex(consumer, matrix, c1.m_82546_(width1), end, 1f, intensity, firstPerson);
            glowVertex(consumer, matrix, c1.m_82549_(width1), end, 0f, intensity, firstPerson);
        }
    }

    private static void filaments(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to,
                                  Vec3 camera, float fromRadius, float toRadius, float intensity, float phase, int side, boolean firstPerson) {
        Vec3 offset = to.m_82546_(from);
        float length = (float) offset.m_82553_();
        if (length < 0.1f) {
            return;
        }
        Vec3 forward = offset.m_82490_(1f / length);
        Vec3 a = perpendicular(forward);
        Vec3 b = forward.m_82537_(a).m_82541_();
        int steps = Math.min(32, Math.max(2, (int) Math.ceil(length * 1.5)));
        for (int strand = 0; strand < 2; strand++) {
            Vec3 previous = from;
            for (int step = 1; step <= steps; step++) {
                float distance = length * step / steps;
                float traveling = distance - phase * 3.4f;
                float angle = strand * 3.1415927f + 0.30f * Mth.m_14031_(traveling * 3.1f + side);
                float radius = radiusAt(fromRadius, toRadius, distance) * (1.35f + 0.12f * Mth.m_14031_(traveling * 7f));
                Vec3 point = from.m_82549_(forward.m_82490_(distance))
                        .m_82549_(a.m_82490_(Mth.m_14089_(angle) * radius))
                        .m_82549_(b.m_82490_(Mth.m_14031_(angle) * radius));
                float radius2 = Math.max(0.008f, Math.min(0.06f, radius * 0.20f));
                glow(consumer, matrix, previous, point, camera, radius2, radius2, intensity * 0.7f, phase, firstPerson);
                previous = point;
            }
        }
    }

    private static float flowRadius(float distance, float phase, int side, boolean firstPerson) {
        float traveling = distance - phase * 3.4f;
        if (firstPerson) {
            float bead = 0.5f + 0.5f * Mth.m_14031_(traveling * 5.8f);
            return 0.93f + 0.26f * bead * bead * bead;
        }
        return 1f + 0.018f * Mth.m_14031_(traveling * 5.8f + side * 0.55f);
    }

    private static void energyPackets(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to,
                                      Vec3 camera, float fromRadius, float toRadius, float intensity, float phase, int side) {
        Vec3 offset = to.m_82546_(from);
        float length = (float) offset.m_82553_();
        if (length < 0.7f) {
            return;
        }
        Vec3 forward = offset.m_82490_(1f / length);
        Vec3 candidate = forward.m_82537_(camera.m_82546_(from.m_82549_(to).m_82490_(0.5)));
        Vec3 face = candidate.m_82541_();
        if (face.m_82556_() < 0.01) {
            face = perpendicular(forward);
        }
        float spacing = 2.2f;
        float first = (phase * 3.4f + side * 0.31f) % spacing;
        for (float packet = first; packet < length - 0.12f; packet += spacing) {
            float tail = Math.max(0.08f, packet - 0.82f);
            if (packet - tail < 0.08f) {
                continue;
            }
            float fade = Mth.m_14036_((length - packet - 0.12f) / 0.65f, 0f, 1f)
                    * Mth.m_14036_(packet / 0.4f, 0f, 1f);
            float radius = Mth.m_14036_(radiusAt(fromRadius, toRadius, (tail + packet) * 0.5f) * 0.72f, 0.018f, 0.08f);
            Vec3 start = from.m_82549_(forward.m_82490_(tail));
            Vec3 end = from.m_82549_(forward.m_82490_(packet));
            Vec3 width = face.m_82490_(radius);
            streamVertex(consumer, matrix, start.m_82549_(width), 0f, 0f, intensity * fade * 0.96f);
            streamVertex(consumer, matrix, start.m_82546_(width), 0f, 1f, intensity * fade * 0.96f);
            streamVertex(consumer, matrix, end.m_82546_(width), 1f, 1f, intensity * fade * 0.96f);
            streamVertex(consumer, matrix, end.m_82549_(width), 1f, 0f, intensity * fade * 0.96f);
        }
    }

    /**
     * Quad facing the viewer around center, with half-width width and half-height height; its U
     * values of −1 and −2 lie outside the non-negative distance range the ribbon quads use.
     */
    private static void flare(VertexConsumer consumer, Matrix4f matrix, Vec3 center,
                              Vec3 right, Vec3 up, float width, float height, float intensity) {
        Vec3 spread = right.m_82490_(width);
        Vec3 lift = up.m_82490_(height);
        vertex(consumer, matrix, center.m_82546_(spread).m_82549_(lift), -1f, 0f, intensity);
        vertex(consumer, matrix, center.m_82546_(spread).m_82546_(lift), -1f, 1f, intensity);
        vertex(consumer, matrix, center.m_82549_(spread).m_82546_(lift), -2f, 1f, intensity);
        vertex(consumer, matrix, center.m_82549_(spread).m_82549_(lift), -2f, 0f, intensity);
    }

    /**
     * Vertex layout shared by the helpers: position through the matrix, colour, UV. Here RGB is
     * fixed at (1, 0, 0), and alpha carries intensity.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position,
                               float u, float v, float intensity) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(1f, 0f, 0f, intensity).m_7421_(u, v).m_5752_();
    }

    /**
     * Same as vertex except that blue is 1 for first-person glow.
     */
    private static void glowVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position,
                                   float u, float v, float intensity, boolean firstPerson) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(1f, 0f, firstPerson ? 1f : 0f, intensity).m_7421_(u, v)
                .m_5752_();
    }

    private static void tubeVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position,
                                   float u, float v, float intensity, int layer, boolean firstPerson) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(0f, layer, firstPerson ? 1f : 0f, intensity).m_7421_(u, v)
                .m_5752_();
    }

    private static void streamVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position,
                                     float u, float v, float intensity) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(1f, 1f, 0f, intensity).m_7421_(u, v)
                .m_5752_();
    }

    /**
     * Beam end point, and whether it stopped on a block, an entity or a clash point rather than at
     * full reach.
     */
    private record Trace(Vec3 end, boolean hit) {
    }

    /**
     * previous/value hold the beam fade and previousEye/eye the eye fade, for interpolation
     * between ticks; seen is the game time of the last tick call.
     */
    private static final class Envelope {
        float previous;
        float value;
        float previousEye;
        float eye;
        long seen;
    }

    /**
     * Eye points in pose space, plus the tick count and partial tick at which they were captured.
     */
    private record CapturedEyes(Vector3f left, Vector3f right, int tick, float partial) {
    }

    /**
     * Beam-type buffer for other effects, or null when the heat shader isn't loaded; finishSolar
     * ends the whole BEAM batch, including any beam quads still pending in it.
     */
    static VertexConsumer solarBuffer(Minecraft minecraft) {
        return shader == null ? null : minecraft.m_91269_().m_110104_()
                .m_6299_(BeamType.BEAM);
    }

    static void finishSolar(Minecraft minecraft) {
        minecraft.m_91269_().m_110104_().m_109912_(BeamType.BEAM);
    }

    /**
     * First-person-type buffer, or null without the first-person shader; finishFrost ends that
     * whole batch.
     */
    static VertexConsumer frostBuffer(Minecraft minecraft) {
        return firstPersonShader == null ? null : minecraft.m_91269_().m_110104_()
                .m_6299_(BeamType.FIRST_PERSON);
    }

    static void finishFrost(Minecraft minecraft) {
        minecraft.m_91269_().m_110104_().m_109912_(BeamType.FIRST_PERSON);
    }

    /**
     * Three helical ribbons facing the camera, split into at least 8 pieces at 3 per block: 2
     * blocks gives 8 and 5 gives 15. Half-width grows from 0.07 to 0.165 along the jet. Alpha, at
     * 68% of intensity, fades in over the first 0.22 blocks and out over the last 0.65. Jets
     * shorter than 0.1 draw nothing.
     */
    static void frostJet(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to,
            Vec3 camera, float phase, float intensity) {
        Vec3 span = to.m_82546_(from);
        float length = (float) span.m_82553_();
        if (length < 0.1f) return;
        Vec3 axis = span.m_82490_(1f / length);
        Vec3 right = perpendicular(axis);
        Vec3 up = axis.m_82537_(right).m_82541_();
        // If the camera lies on the jet's axis, the fixed perpendicular is used instead.
        Vec3 facing = axis.m_82537_(camera.m_82546_(from.m_82549_(to).m_82490_(0.5))).m_82541_();
        if (facing.m_82556_() < 0.01) facing = right;
        int steps = Math.max(8, (int) Math.ceil(length * 3.0f));
        for (int strand = 0; strand < 3; strand++) {
            for (int step = 0; step < steps; step++) {
                float start = length * step / steps;
                float end = length * (step + 1) / steps;
                float ratio0 = start / length;
                float ratio1 = end / length;
                Vec3 center0 = frostCenter(from, axis, right, up, start, ratio0, phase, strand);
                Vec3 center1 = frostCenter(from, axis, right, up, end, ratio1, phase, strand);
                Vec3 width0 = facing.m_82490_(0.070 + ratio0 * 0.095);
                Vec3 width1 = facing.m_82490_(0.070 + ratio1 * 0.095);
                float alpha0 = intensity * 0.68f * Mth.m_14036_(start / 0.22f, 0f, 1f)
                        * Mth.m_14036_((length - start) / 0.65f, 0f, 1f);
                float alpha1 = intensity * 0.68f * Mth.m_14036_(end / 0.22f, 0f, 1f)
                        * Mth.m_14036_((length - end) / 0.65f, 0f, 1f);
                frostVertex(consumer, matrix, center0.m_82549_(width0), start, 0f, alpha0);
                frostVertex(consumer, matrix, center0.m_82546_(width0), start, 1f, alpha0);
                frostVertex(consumer, matrix, center1.m_82546_(width1), end, 1f, alpha1);
                frostVertex(consumer, matrix, center1.m_82549_(width1), end, 0f, alpha1);
            }
        }
    }

    /**
     * Strands sit 120 degrees apart, twist 2.2 radians per block and turn 4 radians per unit of
     * phase; the helix radius grows from 0.015 at the start to 0.07 at the end.
     */
    private static Vec3 frostCenter(Vec3 from, Vec3 axis, Vec3 right, Vec3 up,
            float distance, float ratio, float phase, int strand) {
        float angle = strand * 6.2831855f / 3f + distance * 2.2f - phase * 4.0f;
        float radius = 0.015f + 0.055f * ratio;
        return from.m_82549_(axis.m_82490_(distance)).m_82549_(right.m_82490_(Mth.m_14089_(angle) * radius))
                .m_82549_(up.m_82490_(Mth.m_14031_(angle) * radius));
    }

    /**
     * RGB is zero, and only alpha carries the fade.
     */
    private static void frostVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
            float u, float v, float alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(0f, 0f, 0f, alpha).m_7421_(u, v).m_5752_();
    }

    /**
     * Buffer of the aura type, or null without the heat shader; finishSolarAura ends that batch.
     */
    static VertexConsumer solarAuraBuffer(Minecraft minecraft) {
        return shader == null ? null : minecraft.m_91269_().m_110104_()
                .m_6299_(BeamType.SOLAR_AURA);
    }

    static void finishSolarAura(Minecraft minecraft) {
        minecraft.m_91269_().m_110104_().m_109912_(BeamType.SOLAR_AURA);
    }

    /**
     * Quad facing the viewer, shaped like flare with U of −1 and −2, whose vertices carry colour
     * (0, 1, 1) and the given alpha.
     */
    static void solarAura(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 right,
            Vec3 up, float width, float height, float alpha) { Vec3 spread = right.m_82490_(width), lift = up.m_82490_(height);
        solarAuraVertex(consumer, matrix, center.m_82546_(spread).m_82549_(lift), -1f, 0f, alpha);
        solarAuraVertex(consumer, matrix, center.m_82546_(spread).m_82546_(lift), -1f, 1f, alpha);
        solarAuraVertex(consumer, matrix, center.m_82549_(spread).m_82546_(lift), -2f, 1f, alpha);
        solarAuraVertex(consumer, matrix, center.m_82549_(spread).m_82549_(lift), -2f, 0f, alpha);
    }

    private static void solarAuraVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position,
            float u, float v, float alpha) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(0f, 1f, 1f, alpha).m_7421_(u, v).m_5752_();
    }

    /**
     * Same quad shape as solarAura, written to whichever consumer is passed, with colour (0, 0,
     * 1).
     */
    static void solarGlow(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 right,
            Vec3 up, float width, float height, float alpha) {
        Vec3 spread = right.m_82490_(width), lift = up.m_82490_(height);
        solarVertex(consumer, matrix, center.m_82546_(spread).m_82549_(lift), -1f, 0f, alpha, false);
        solarVertex(consumer, matrix, center.m_82546_(spread).m_82546_(lift), -1f, 1f, alpha, false);
        solarVertex(consumer, matrix, center.m_82549_(spread).m_82546_(lift), -2f, 1f, alpha, false);
        solarVertex(consumer, matrix, center.m_82549_(spread).m_82549_(lift), -2f, 0f, alpha, false);
    }

    /**
     * Ribbon facing the camera, with fixed half-width radius between two points, U from 0 to 1 and
     * colour (1, 1, 1). A zero-length segment normalizes to a zero axis and is skipped.
     */
    static void solarStreak(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to,
            Vec3 camera, float radius, float alpha) { Vec3 axis = to.m_82546_(from).m_82541_();
        if (axis.m_82556_() < 0.01) return;
        Vec3 faceCandidate = axis.m_82537_(camera.m_82546_(from.m_82549_(to).m_82490_(0.5)));
        Vec3 facing = faceCandidate.m_82541_();
        if (facing.m_82556_() < 0.01) facing = perpendicular(axis);
        facing = facing.m_82490_(radius);
        solarVertex(consumer, matrix, from.m_82549_(facing), 0f, 0f, alpha, true);
        solarVertex(consumer, matrix, from.m_82546_(facing), 0f, 1f, alpha, true);
        solarVertex(consumer, matrix, to.m_82546_(facing), 1f, 1f, alpha, true);
        solarVertex(consumer, matrix, to.m_82549_(facing), 1f, 0f, alpha, true);
    }

    private static void solarVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
            float u, float v, float alpha, boolean streak) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(streak ? 1f : 0f, streak ? 1f : 0f, 1f, alpha)
                .m_7421_(u, v).m_5752_();
    }

    /**
     * Subclass that reaches RenderType's protected factory and state shards. Each of its three
     * static types draws quads and reads its shader through a supplier at draw time, so it picks
     * up shaders registered after class loading.
     */
    private static final class BeamType extends RenderType {
        /**
         * Additive blending: source colour scaled by alpha is added to the framebuffer, so
         * overlapping beams brighten; the clear step restores default blending.
         */
        private static final RenderStateShard.TransparencyStateShard ADDITIVE =
                new RenderStateShard.TransparencyStateShard("heat_additive",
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
         * Main beam type, using ADDITIVE and the heat shader.
         */
        static final RenderType BEAM = m_173215_("superman_heat_vision",
                DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 16_384,
                false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                        .m_110685_(ADDITIVE)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));
        /**
         * Falls back to the heat shader when the first-person one isn't loaded, and uses a stock
         * transparency shard instead of ADDITIVE.
         */
        static final RenderType FIRST_PERSON = m_173215_("superman_first_person_heat",
                DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 16_384,
                false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() ->
                                firstPersonShader == null ? shader : firstPersonShader))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));
        /**
         * Smaller buffer than the beam types; only solarAuraBuffer and finishSolarAura use it.
         */
        static final RenderType SOLAR_AURA = m_173215_("superman_solar_aura",
                DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 2_048,
                false, false, RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_).m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));

        private BeamType(String name, VertexFormat format, VertexFormat.Mode mode,
                         int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                         Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    setupState, clearState);
        }
    }
}
