/*
 * Drives three client-side player animation layers from per-tick hero state. A motion layer picks
 * flight poses and adds procedural bank and pitch, a heat layer switches one clip on and off, and
 * a combat layer plays punches, claps, grabs, throws, lasers and ultimate phases. initialize
 * registers factories for the three layers. tick and tickCombat fetch each layer from the player's
 * associated data, attach a new one at the same priority when none is stored, then feed it that
 * frame's state. Clips are looked up by id in the brivilia namespace, and MISSING_ANIMATIONS makes
 * each absent path log only once.
 */
package dev.brivilia.client;

import com.mojang.logging.LogUtils;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

public final class HeroAnimations {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation MOTION = id("hero_motion"), HEAT = id("hero_heat"), COMBAT = id("hero_combat");
    /**
     * Shared by animation() and CombatLayer.play, so a missing clip path is warned about on its
     * first failed lookup only. Nothing in this class ever removes an entry.
     */
    private static final Set<String> MISSING_ANIMATIONS = new HashSet<>();
    /**
     * Guards initialize so the factories are registered by the first call only.
     */
    private static boolean initialized;

    private HeroAnimations() {
    }

    /**
     * Registers the three layers at priorities 1000, 1010 and 1100, the same values tick and
     * tickCombat use when they attach a layer themselves.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(MOTION, 1000, player -> new MotionLayer());
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(HEAT, 1010, player -> new HeatLayer());
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(COMBAT, 1100, player -> new CombatLayer());
    }

    /**
     * Runs the other per-frame hero hooks in a fixed order around the layer updates:
     * HeroAnimations9, JumpAnimation9 and ReverseFlight receive the raw flags, while the two
     * layers here receive flying and heating only through eligible.
     */
    public static void tick(AbstractClientPlayer player, boolean powered, boolean flying, boolean heating) {
        HeroAnimations9.tick(player, powered, flying, heating);
        JumpAnimation9.tick(player, powered, flying, heating);
        HeroAnimations9.transitions(player, powered, flying, heating);
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(player);
        // Reuses the stored layer. If the slot is empty or holds another type, a new layer is both
        // stored and added to the animation stack, so it is attached only on that first update.
        MotionLayer motion = data.get(MOTION) instanceof MotionLayer existing ? existing : new MotionLayer();
        if (!(data.get(MOTION) instanceof MotionLayer)) {
            data.set(MOTION, motion);
            PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1000, motion);
        }
        // Same get-or-attach pattern for the heat layer, at priority 1010.
        HeatLayer heat = data.get(HEAT) instanceof HeatLayer existing ? existing : new HeatLayer();
        if (!(data.get(HEAT) instanceof HeatLayer)) {
            data.set(HEAT, heat);
            PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1010, heat);
        }
        // eligible needs powered, m_6084_ true and the other five checks false. When it drops, the
        // motion layer gets powered false and fades to NONE, and the heat layer gets false and
        // fades its clip out.
        boolean eligible = powered && player.m_6084_()
                && !player.m_5833_()
                && !player.m_5803_()
                && !player.m_20159_()
                && !player.m_6069_()
                && !player.m_21255_();
        motion.update(player, eligible, eligible && flying, eligible && heating);
        heat.update(eligible && heating);
        ReverseFlight.tick(player, powered, flying, heating);
    }

    /**
     * Overload with no laser ticks.
     */
    public static void tickCombat(AbstractClientPlayer player, int ultimatePhase, int punchTicks, int clapTicks) {
        tickCombat(player, ultimatePhase, punchTicks, clapTicks, 0);
    }

    /**
     * Passes -1 as grabbedEntity, which CombatLayer reads as nothing held, and 0 throw ticks.
     */
    public static void tickCombat(AbstractClientPlayer player, int ultimatePhase, int punchTicks, int clapTicks, int laserTicks) {
        tickCombat(player, ultimatePhase, punchTicks, clapTicks, laserTicks, -1, 0);
    }

    public static void tickCombat(AbstractClientPlayer player, int ultimatePhase, int punchTicks, int clapTicks, int laserTicks,
                                  int grabbedEntity, int throwTicks) {
        // Same get-or-attach pattern as tick, at priority 1100.
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(player);
        CombatLayer combat = data.get(COMBAT) instanceof CombatLayer existing ? existing : new CombatLayer();
        if (!(data.get(COMBAT) instanceof CombatLayer)) {
            data.set(COMBAT, combat);
            PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1100, combat);
        }
        combat.update(player, ultimatePhase, punchTicks, clapTicks, laserTicks, grabbedEntity, throwTicks);
    }

    private static ResourceLocation id(String path) { return new ResourceLocation("brivilia", path); }

    /**
     * A null path (Pose.NONE) and a missing resource both give null. Callers treat these
     * differently: NONE fades the layer out, while any other pose is refused.
     */
    private static IAnimation animation(String path) {
        if (path == null) return null;
        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(id(path));
        if (animation == null) {
            if (MISSING_ANIMATIONS.add(path)) LOGGER.warn("Superman animation resource missing: {}", path);
            return null;
        }
        return new AimAnimation(animation);
    }

    /**
     * Each pose names its clip path; NONE has none and means fading the layer to empty.
     */
    private enum Pose {
        NONE(null), TAKEOFF("takeoff"), HOVER("hover"), ACCELERATE("flight_launch"), CRUISE("cruise"), BOOST("boost"),
        BRAKE("brake"), DESCEND("descend"), LANDING("landing");
        final String animation;
        Pose(String animation) { this.animation = animation; }
    }

    private static final class MotionLayer extends ModifierLayer<IAnimation> {
        private Pose pose = Pose.NONE;
        /**
         * age counts updates since the last pose change; airborneAfterFlight counts updates spent
         * after flight ended without m_20096_ reporting true.
         */
        private int age, lastTick = Integer.MIN_VALUE, airborneAfterFlight;
        private boolean wasFlying, heating, pendingLanding, yawInitialized;
        private double speed, lastMeasuredSpeed;
        /**
         * These counters and remoteCoasting are used only for players that are not the
         * LocalPlayer, whose input cannot be read.
         */
        private int slowingTicks, acceleratingTicks, steadyTicks;
        private boolean remoteCoasting;
        private float lastYaw, bank, oldBank, bankVelocity, glideTilt, oldGlideTilt, travelPitch, oldTravelPitch, shoulderLean, oldShoulderLean, hipLean, oldHipLean, yawVelocity;
        void update(AbstractClientPlayer player, boolean powered, boolean flying, boolean heating) {
            // Runs once per f_19797_ value, so a second call in the same frame does not advance
            // age or the smoothing twice.
            if (lastTick == player.f_19797_) return;
            lastTick = player.f_19797_;
            this.heating = heating;
            ++age;
            double horizontalDelta = player.m_20185_() - player.f_19854_, zDelta = player.m_20189_() - player.f_19856_;
            double movementSpeed = Math.sqrt(horizontalDelta * horizontalDelta + zDelta * zDelta);
            double velocitySpeed = Math.sqrt(player.m_20184_().m_165925_());
            // Trust whichever signal reports more.
            double instantaneousSpeed = Math.min(2.0, Math.max(movementSpeed, velocitySpeed));
            double previousSpeed = speed;
            // Moves a quarter of the way towards the new sample each update. From 0 with a steady
            // sample of 0.4, speed reads 0.1, then 0.175, then about 0.231.
            speed += (instantaneousSpeed - speed) * 0.25;
            boolean moving = movementIntent(player, flying, instantaneousSpeed, previousSpeed);
            float yaw = player.m_146908_();
            // The first update has no earlier yaw, so it reports no turn rather than a jump from
            // zero.
            float yawDelta = yawInitialized ? Mth.m_14177_(yaw - lastYaw) : 0.0F;
            lastYaw = yaw;
            yawInitialized = true;

            // Losing power clears any pending landing, so regaining flight later starts clean.
            if (!powered) { change(Pose.NONE, 8); pendingLanding = false; airborneAfterFlight = 0; }
            else if (flying) {
                pendingLanding = false; airborneAfterFlight = 0;
                // Heating in flight forces hover whatever the movement.
                if (heating) change(Pose.HOVER, 6);
                else if (!wasFlying) change(Pose.TAKEOFF, 4);
                else if (pose != Pose.TAKEOFF || age >= 12) {
                    // Takeoff is held for at least 12 updates before movement can change the pose.
                    // The lower threshold of 0.055 once in forward flight, against 0.105
                    // otherwise, stops flicker: at a speed of 0.08 a cruising player keeps
                    // cruising and a hovering one keeps hovering.
                    boolean inFlight = pose == Pose.CRUISE || pose == Pose.BOOST || pose == Pose.ACCELERATE;
                    boolean thresholdMoving = moving && speed > (inFlight ? 0.055 : 0.105);
                    // Fades after a launch are 8 updates into boost and 4 otherwise; after a brake
                    // they are 5, and between other poses 10.
                    boolean boosting = thresholdMoving && (player.m_20142_() || speed > 0.95);
                    // Releasing forward input while in forward flight brakes before any other movement change.
                    if (inFlight && !moving) {
                        // A launch released within its first 6 updates drops straight to hover;
                        // later releases go through the brake clip.
                        change(pose == Pose.ACCELERATE && age < 6 ? Pose.HOVER : Pose.BRAKE, 3);
                    }
                    else if (pose == Pose.BRAKE && !thresholdMoving) { if (age >= 12) change(Pose.HOVER, 5); }
                    else if (pose == Pose.ACCELERATE && age < 12) { /* let the launch complete */ }
                    else if (thresholdMoving && (pose == Pose.HOVER || pose == Pose.TAKEOFF)) {
                        // Starting to move from hover or takeoff goes through the launch clip first.
                        change(Pose.ACCELERATE, 3);
                    }
                    else change(boosting ? Pose.BOOST : thresholdMoving ? Pose.CRUISE : Pose.HOVER,
                            pose == Pose.ACCELERATE ? (boosting ? 8 : 4)
                                    : pose == Pose.BRAKE ? 5 : 10);
                }
            } else {
                // Ending flight arms a landing. It stays armed until m_20096_ reports true, when
                // the landing clip plays.
                if (wasFlying) pendingLanding = true;
                if (pendingLanding && player.m_20096_()) { pendingLanding = false; change(Pose.LANDING, 3); }
                else if (pendingLanding) {
                    ++airborneAfterFlight;
                    // The descend clip plays for the first 80 airborne updates, then the layer
                    // fades out. pendingLanding stays set, so touching down later still plays the
                    // landing.
                    change(airborneAfterFlight < 80 ? Pose.DESCEND : Pose.NONE, 7);
                } else if (pose != Pose.LANDING || age >= 16) change(Pose.NONE, 8);
            }
            // Saved after the pose choice, so !wasFlying is true only on the first flying update.
            wasFlying = flying;
            // Snapshots the previous values before this update changes them, for interpolation in
            // get3DTransform.
            oldBank = bank; oldGlideTilt = glideTilt; oldTravelPitch = travelPitch;
            oldShoulderLean = shoulderLean; oldHipLean = hipLean;
            // Procedural lean applies in cruise and boost, and in a launch from its fifth update
            // on. Other poses drive every target to 0, so the leans ease back out.
            boolean banking = pose == Pose.CRUISE || pose == Pose.BOOST || pose == Pose.ACCELERATE && age >= 5;
            // Bank from the smoothed yaw velocity while gliding.
            yawVelocity = Mth.m_14179_(0.24F, yawVelocity, Mth.m_14036_(yawDelta, -18F, 18F));
            // A smoothed yaw velocity of 5 degrees per update gives -6.75 degrees of target bank,
            // inside the -11 and 11 arguments, then converted to radians.
            float targetBank = banking ? Mth.m_14036_(-yawVelocity * 1.35F, -11F, 11F) * 0.017453292F : 0F;
            // The bank follows a damped spring so released turns swing back through level before
            // settling; the hips trail it.
            shoulderLean = Mth.m_14179_(0.38F, shoulderLean, targetBank);
            // With bank and velocity at 0 and a target of 0.1, velocity becomes 0.1 × 0.14 × 0.58
            // ≈ 0.0081. The 0.58 factor drains velocity every update, which damps the swing.
            bankVelocity = (bankVelocity + (targetBank - bank) * 0.14F) * 0.58F;
            bank += bankVelocity;
            // At a rate of 0.12 against the shoulders' 0.38, the hips follow the spring bank more
            // slowly than the shoulders follow the target.
            hipLean = Mth.m_14179_(0.12F, hipLean, bank);
            // Slowing down gives a positive tilt: a drop of 0.05 in smoothed speed gives 1.8
            // degrees, inside the -3 and 3 arguments.
            float targetTilt = banking
                    ? Mth.m_14036_((float) (previousSpeed - speed) * 36F, -3F, 3F) * 0.017453292F : 0F;
            glideTilt = Mth.m_14179_(0.18F, glideTilt, targetTilt);
            // Use the signed vertical displacement.
            double verticalDelta = player.m_20186_() - player.f_19855_;
            // Accept whichever of position delta and velocity reports the stronger vertical movement.
            double verticalVelocity = player.m_20184_().f_82480_;
            double verticalSignal = Math.abs(verticalDelta) > Math.abs(verticalVelocity) ? verticalDelta : verticalVelocity;
            // The 0.16 floor keeps the angle moderate when horizontal speed is low. A vertical
            // signal of 0.05 at a horizontal speed of 0.02 gives atan2(0.05, 0.16) ≈ 0.30 radians
            // instead of about 1.19. The ±0.4363 arguments are 25 degrees in radians.
            double horizontalDistance = Math.max(0.16, instantaneousSpeed);
            float targetPitch = banking
                    ? (float) Mth.m_14008_(Math.atan2(verticalSignal, horizontalDistance),
                    -0.4363323152065277, 0.4363323152065277) : 0F;
            travelPitch = Mth.m_14179_(0.16F, travelPitch, targetPitch);
        }
        /**
         * Decides whether the player means to move forward. The result always passes through
         * ReverseFlight.forwardIntent.
         */
        private boolean movementIntent(AbstractClientPlayer player, boolean flying, double instantaneousSpeed,
                                       double previousSpeed) {
            if (!flying) {
                // Off flight, every counter resets, so the next flight starts measuring fresh.
                steadyTicks = 0; acceleratingTicks = 0; slowingTicks = 0;
                remoteCoasting = false; lastMeasuredSpeed = instantaneousSpeed;
                return ReverseFlight.forwardIntent(false, player);
            }
            if (player instanceof LocalPlayer local) {
                // The local player's input is read directly.
                return ReverseFlight.forwardIntent(Math.abs(local.f_108618_.f_108567_) > 0.01F
                        || Math.abs(local.f_108618_.f_108566_) > 0.01F, player);
            }
            double accelerationDelta = speed - previousSpeed;
            // Slowing means the smoothed speed dropped by more than the larger of 0.006 and 1.8%
            // of its previous value, while the raw sample sits under 90% of the smoothed one. At a
            // previous speed of 0.5 the drop must exceed 0.009.
            slowingTicks = accelerationDelta < -Math.max(0.006, previousSpeed * 0.018)
                    && instantaneousSpeed < speed * 0.90 ? slowingTicks + 1 : 0;
            acceleratingTicks = accelerationDelta > 0.009 && instantaneousSpeed > speed + 0.025
                    ? acceleratingTicks + 1 : 0;
            // Steady means a raw sample above 0.105 that is within 0.008 of the previous raw
            // sample.
            steadyTicks = instantaneousSpeed > 0.105
                    && Math.abs(instantaneousSpeed - lastMeasuredSpeed) < 0.008 ? steadyTicks + 1 : 0;
            lastMeasuredSpeed = instantaneousSpeed;
            if (slowingTicks >= 2 && (pose == Pose.CRUISE || pose == Pose.BOOST)) {
                // A sustained slowdown while cruising counts as released forward input.
                remoteCoasting = true;
            } else if (acceleratingTicks >= 2 || steadyTicks >= 7) {
                // Renewed acceleration or a steady speed ends coasting.
                remoteCoasting = false;
            }
            return ReverseFlight.forwardIntent(!remoteCoasting, player);
        }
        /**
         * When the new clip is missing, pose and age stay as they are, so the state machine asks
         * again next update while the warning logs once. NONE has a null path, so it always
         * proceeds and fades to an empty layer.
         */
        private void change(Pose next, int fade) {
            if (pose == next) return;
            // Braking out of boost uses its own clip; every other transition uses the pose's path.
            String path = next == Pose.BRAKE && pose == Pose.BOOST ? "brake_boost" : next.animation;
            IAnimation replacement = HeroAnimations.animation(path);
            if (next != Pose.NONE && replacement == null) return;
            pose = next; age = 0;
            // The torso and legs start their fade slightly later than the rest.
            replaceAnimationWithFade(AbstractFadeModifier.functionalFadeIn(fade, (modelName, animationName, sample) -> {
                // A leg at sample 0.5 gives (0.5 - 0.14) / 0.86 ≈ 0.42 before Mth.m_14036_ with 0
                // and 1 and the ease, so the legs trail the rest of the fade.
                float delay = modelName.endsWith("Leg") ? 0.14F : "torso".equals(modelName) ? 0.05F : 0.0F;
                return Ease.INOUTSINE.invoke(Mth.m_14036_((sample - delay) / (1.0F - delay), 0.0F, 1.0F));
            }), replacement, true);
        }
        // While heating, the head keeps its original transform.
        @Override public Vec3f get3DTransform(String modelName, TransformType type, float delta, Vec3f value) {
            if (heating && "head".equals(modelName)) return value;
            Vec3f result = super.get3DTransform(modelName, type, delta, value);
            // Body and head share the same pitch so they tilt together.
            float interpolatedTilt = Mth.m_14179_(delta, oldGlideTilt, glideTilt)
                    + Mth.m_14179_(delta, oldTravelPitch, travelPitch);
            // Each lean is passed with its old value and the frame delta to Mth.m_14179_, matching
            // how the tilt above is computed.
            float shoulderBank = Mth.m_14179_(delta, oldShoulderLean, shoulderLean);
            float hipBank = Mth.m_14179_(delta, oldHipLean, hipLean);
            float naturalBank = Mth.m_14179_(delta, oldBank, bank);
            // X carries the pitch, Z carries the bank.
            if (type == TransformType.ROTATION && "body".equals(modelName)) {
                return new Vec3f(result.getX() + interpolatedTilt, result.getY(),
                        result.getZ() + naturalBank);
            }
            if (type == TransformType.ROTATION && "head".equals(modelName)) {
                return new Vec3f(result.getX() + interpolatedTilt, result.getY(), result.getZ());
            }
            // Torso and arms take a share of the shoulder lean as yaw, and of its difference from
            // the spring bank as roll. That difference is large while the faster shoulder lean
            // leads the spring.
            if (type == TransformType.ROTATION && "torso".equals(modelName)) {
                return new Vec3f(result.getX(),
                        result.getY() + shoulderBank * 0.28F,
                        result.getZ() + (shoulderBank - naturalBank) * 0.22F);
            }
            if (type == TransformType.ROTATION && modelName.endsWith("Arm")) {
                return new Vec3f(result.getX(),
                        result.getY() + shoulderBank * 0.24F,
                        result.getZ() + (shoulderBank - naturalBank) * 0.40F);
            }
            if (type == TransformType.ROTATION && modelName.endsWith("Leg")) {
                // Legs follow the hip lean, mirrored per side.
                float leverage = "rightLeg".equals(modelName) ? -1F : 1F;
                // The leg roll takes a tenth of the hip lean; the other two axes use the gap
                // between hip lean and spring bank.
                return new Vec3f(result.getX() + (hipBank - naturalBank) * 0.20F * leverage,
                        result.getY() + (hipBank - naturalBank) * 0.35F,
                        result.getZ() - hipBank * 0.10F);
            }
            return result;
        }
    }

    /**
     * Keeps one flag for whether the heat clip is playing, and acts only when eligibility changes.
     */
    private static final class HeatLayer extends ModifierLayer<IAnimation> {
        private boolean active;
        void update(boolean eligible) {
            if (active == eligible) return;
            IAnimation replacement = eligible ? HeroAnimations.animation("heat_vision") : null;
            // Do not consume the one activation transition while the resource is absent.
            if (eligible && replacement == null) return;
            active = eligible;
            // Fade in quickly and out slowly.
            replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(eligible ? 6 : 10, Ease.INOUTSINE),
                    replacement, true);
        }
    }

    /**
     * Turns the caller's tick counters into clip choices. current names the running clip, and
     * remaining counts updates left before a timed clip is cleared. The order of precedence is the
     * suit and player checks, ultimate phase, laser, throw, clap, punch, then timers and grabs.
     */
    private static final class CombatLayer extends ModifierLayer<IAnimation> {
        private int lastTick = Integer.MIN_VALUE, previousPunchTicks, previousClapTicks, previousThrowTicks, previousGrabbedEntity = -1, remaining;
        private String current;
        void update(AbstractClientPlayer player, int ultimatePhase, int punchTicks, int clapTicks, int laserTicks,
                    int grabbedEntity, int throwTicks) {
            if (lastTick == player.f_19797_) return;
            lastTick = player.f_19797_;
            // A start is a rise of more than 2 since the previous update. Going from 0 to 20 punch
            // ticks triggers; counting down from 20 to 19 next update does not.
            boolean strike = punchTicks > previousPunchTicks + 2;
            boolean clap = clapTicks > previousClapTicks + 2;
            boolean throwStarted = throwTicks > previousThrowTicks + 2;
            boolean newGrab = grabbedEntity >= 0 && grabbedEntity != previousGrabbedEntity;
            // Negative counters are stored as 0, so a later rise is measured from zero.
            previousPunchTicks = Math.max(0, punchTicks);
            previousClapTicks = Math.max(0, clapTicks);
            previousThrowTicks = Math.max(0, throwTicks);
            previousGrabbedEntity = grabbedEntity;
            // Failing any of these checks fades out whatever is playing. The previous* fields were
            // already updated, so no start is replayed afterwards.
            if (!ClientPowers.suited(player) || !player.m_6084_()
                    || player.m_5833_() || player.m_5803_() || player.m_20159_()) {
                clear(5); return;
            }
            // Ultimate phases take precedence over every other combat clip.
            if (ultimatePhase == 1 || ultimatePhase == 2) {
                if (!"solar_charge".equals(current)) play(player, "solar_charge", 10, 0, true);
                return;
            }
            if (ultimatePhase == 3) {
                // Start the release once and let it run.
                if (!"solar_release".equals(current)) play(player, "solar_release", 5, 0, true);
                return;
            }
            if (laserTicks > 0) {
                // Keep the running blast clip instead of restarting it every tick.
                if (!"laser_blast".equals(current)) play(player, "laser_blast", 3, 0, true);
                return;
            }
            // A throw starts part-way into its clip according to the ticks already elapsed.
            if (throwStarted) {
                // Passing 16 throw ticks gives elapsed 0, a 16-update clip from its start. Passing
                // 12 gives elapsed 4, so the clip starts at tick 4 and is cleared 12 updates
                // later.
                int elapsed = Mth.m_14045_(16 - throwTicks, 0, 15);
                play(player, "grab_throw", 2, 16 - elapsed, false, elapsed);
            } else if (clap) play(player, "thunderclap", 2, 22, false);
            else if (strike) play(player, "super_punch", 2, 17, false);
            else if ("grab_throw".equals(current)) {
                // The throw clip holds the layer until its duration runs out.
                if (remaining > 0 && --remaining == 0) clear(7);
            }
            else if (remaining > 0 && current != null && !current.startsWith("grab_")) {
                // Timed clips that are not grabs are cleared once their count reaches zero.
                if (--remaining == 0) clear(6);
            }
            // While a target is held, reach first, then hold.
            else if (grabbedEntity >= 0) {
                // A new grab id restarts the reach even while a grab clip runs. Otherwise
                // grab_reach counts down its 8 updates and hands over to grab_hold, which has no
                // duration and stays until the grab ends.
                if (!newGrab && current != null && current.startsWith("grab_")) {
                    if ("grab_reach".equals(current) && remaining > 0 && --remaining == 0) {
                        play(player, "grab_hold", 4, 0, false);
                    }
                } else play(player, "grab_reach", 4, 8, false);
            } else if (current != null && current.startsWith("grab_")) clear(7);
            else if (current != null && (current.startsWith("solar_") || "laser_blast".equals(current))) clear(10);
            else if (remaining > 0 && --remaining == 0) clear(6);
        }
        private void play(AbstractClientPlayer player, String path, int fade, int duration, boolean base) {
            play(player, path, fade, duration, base, 0);
        }
        /**
         * A missing clip returns before current changes, so callers that compare against current
         * retry every update. base clips get SolarAimAnimation, with charging only for
         * solar_charge; grab clips get GrabAimAnimation from startTick; the rest play plainly from
         * startTick.
         */
        private void play(AbstractClientPlayer player, String path, int fade, int duration, boolean base, int startTick) {
            KeyframeAnimation data = PlayerAnimationRegistry.getAnimation(id(path));
            if (data == null) {
                if (MISSING_ANIMATIONS.add(path)) LOGGER.warn("Superman animation resource missing: {}", path);
                return;
            }
            IAnimation replacement = base
                    ? new SolarAimAnimation(data, player, "solar_charge".equals(path))
                    : path.startsWith("grab_") ? new GrabAimAnimation(data, player, startTick)
                    : new KeyframeAnimationPlayer(data, startTick);
            // A duration of 0 means no timed clear; such clips end only through the explicit clear
            // branches.
            current = path; remaining = duration;
            replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fade, Ease.INOUTSINE), replacement, true);
        }
        private void clear(int fade) {
            // Returning when nothing plays avoids restarting a fade on every update.
            if (current == null) return;
            current = null; remaining = 0;
            replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fade, Ease.INOUTSINE), null, true);
        }
    }

    /**
     * Adds the player's interpolated view pitch and relative head yaw to the head and right arm
     * of the grab clips.
     */
    private static final class GrabAimAnimation extends KeyframeAnimationPlayer {
        private final AbstractClientPlayer player;
        GrabAimAnimation(KeyframeAnimation animation, AbstractClientPlayer player, int startTick) {
            super(animation, startTick); this.player = player;
        }
        @Override
        public Vec3f get3DTransform(String modelName, TransformType type, float delta, Vec3f value) {
            Vec3f authored = super.get3DTransform(modelName, type, delta, value);
            if (type != TransformType.ROTATION || ("head".equals(modelName) == false && "rightArm".equals(modelName) == false)) return authored;
            // Pitch and both yaws are each passed with their old value and the frame delta to
            // Mth.m_14179_ or Mth.m_14189_. The relative yaw is head yaw minus body yaw through
            // Mth.m_14177_, and both results go through Mth.m_14036_ with ±70 and ±65 degrees
            // before conversion to radians.
            float pitch = Mth.m_14179_(delta, player.f_19860_, player.m_146909_());
            float headYaw = Mth.m_14189_(delta, player.f_20886_, player.f_20885_);
            float bodyYaw = Mth.m_14189_(delta, player.f_20884_, player.f_20883_);
            float relative = Mth.m_14177_(headYaw - bodyYaw);
            return new Vec3f(authored.getX() + Mth.m_14036_(pitch, -70F, 70F) * 0.017453292F,
                    authored.getY() + Mth.m_14036_(relative, -65F, 65F) * 0.017453292F, authored.getZ());
        }
    }

    /**
     * Makes the head of the solar animations follow the player's view direction.
     */
    private static final class SolarAimAnimation extends KeyframeAnimationPlayer {
        private final AbstractClientPlayer player;
        private final boolean charging;
        SolarAimAnimation(KeyframeAnimation animation, AbstractClientPlayer player, boolean charging) {
            super(animation); this.player = player; this.charging = charging;
        }
        @Override
        public Vec3f get3DTransform(String modelName, TransformType type, float delta, Vec3f value) {
            // Sample the head from a zero pose, add the view pitch and replace the yaw with the
            // relative head yaw.
            if ("head".equals(modelName) && type == TransformType.ROTATION) {
                // Only solar_charge sets charging and adds the -40 and 35 degree pitch arguments;
                // the release and laser clips pass the view pitch straight through.
                Vec3f authored = super.get3DTransform(modelName, type, delta, Vec3f.ZERO);
                float pitch = Mth.m_14179_(delta, player.f_19860_, player.m_146909_());
                float headYaw = Mth.m_14189_(delta, player.f_20886_, player.f_20885_);
                float bodyYaw = Mth.m_14189_(delta, player.f_20884_, player.f_20883_);
                if (charging) pitch = Mth.m_14036_(pitch, -40F, 35F);
                return new Vec3f(authored.getX() + pitch * 0.017453292F,
                        Mth.m_14177_(headYaw - bodyYaw) * 0.017453292F, authored.getZ());
            }
            return super.get3DTransform(modelName, type, delta, value);
        }
    }

    /**
     * Wraps the motion and heat clips. Whether the clip has an enabled head part is read once, at
     * construction.
     */
    private static final class AimAnimation extends KeyframeAnimationPlayer {
        private final boolean animateHead;
        AimAnimation(KeyframeAnimation data) {
            super(data); animateHead = data.getPart("head") != null && data.getPart("head").isEnabled();
        }
        @Override
        public Vec3f get3DTransform(String modelName, TransformType type, float delta, Vec3f value) {
            Vec3f base = super.get3DTransform(modelName, type, delta, value);
            // When the clip animates the head, keep the incoming pitch and yaw on top of it.
            if (animateHead && type == TransformType.ROTATION && "head".equals(modelName)) {
                // Adds the incoming pitch and yaw to the clip's head rotation, while the roll
                // comes from the clip alone.
                return new Vec3f(base.getX() + value.getX(), base.getY() + value.getY(), base.getZ());
            }
            return base;
        }
    }
}
