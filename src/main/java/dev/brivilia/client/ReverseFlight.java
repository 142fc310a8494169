/*
 * Chooses a flight animation for a player from their direction of travel and plays it on a
 * per-player animation layer, with springy bank and pitch added. tick is the per-client-tick entry
 * point: it decides whether the pose is allowed, classifies a direction with direction(), and
 * hands that code to the player's ReverseLayer. The layer holds remote changes for two ticks, then
 * morphs, fades or brakes into a FlightClip built from a named clip. Each layer owns one Dynamics,
 * which is sampled once per tick and read at render time by FlightClip. BrakeClip blends a
 * captured pose into the hover clip when the direction drops to NONE.
 */
package dev.brivilia.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class ReverseFlight
{
    /**
     * Direction codes, also used as indexes into NAMES, so their values and that array's order
     * must stay in step.
     */
    public static final int NONE = 0, REVERSE = 1, LEFT = 2, RIGHT = 3,
            FORWARD_LEFT = 4, FORWARD_RIGHT = 5,
            UPRIGHT = 6, UPRIGHT_LEFT = 7, UPRIGHT_RIGHT = 8, FORWARD_FAST = 9;

    private static final ResourceLocation LAYER =
            new ResourceLocation("brivilia", "reverse_flight_layer");

    /**
     * Clip name per direction code; NONE has no clip, and update never looks up NAMES[NONE].
     */
    private static final String[] NAMES = {
            null, "reverse_flight", "strafe_left", "strafe_right", "bank_left",
            "bank_right", "upright_flight9", "upright_left9", "upright_right9",
            "prone_flight12"
    };

    private ReverseFlight()
    {
    }

    /**
     * The local player is classified from the two floats of f_108618_ with a 0.02 dead zone, where
     * a positive side value means left; for example forward 1 and side -1 without a boost gives
     * UPRIGHT_RIGHT, and with a boost FORWARD_RIGHT.
     */
    public static int direction(AbstractClientPlayer player)
    {
        if (player instanceof LocalPlayer local)
        {
            if (local.f_108618_ == null) return NONE;
            float forward = local.f_108618_.f_108567_;
            float side = local.f_108618_.f_108566_;
            // Needed because a NaN forward fails both comparisons below and would fall through to
            // the side test, yielding LEFT or RIGHT from a broken vector.
            if (!Float.isFinite(forward) || !Float.isFinite(side)) return NONE;
            if (forward < -0.02F) return REVERSE;
            if (forward > 0.02F)
            {
                if (HeroInput9.boosted(player))
                    return side > 0.02F ? FORWARD_LEFT : side < -0.02F ? FORWARD_RIGHT : FORWARD_FAST;
                return side > 0.02F ? UPRIGHT_LEFT : side < -0.02F ? UPRIGHT_RIGHT : UPRIGHT;
            }
            return side > 0.02F ? LEFT : side < -0.02F ? RIGHT : NONE;
        }
        // Remote players have no input vector, so the direction is derived from
        // their horizontal movement; speeds outside a sane range count as none.
        Vec3 velocity = player.m_20184_();
        // Horizontal movement since the previous tick; whichever of this delta and the m_20184_
        // velocity is horizontally larger is used.
        double x = player.m_20185_() - player.f_19854_;
        double z = player.m_20189_() - player.f_19856_;
        if (x * x + z * z < velocity.f_82479_ * velocity.f_82479_
                + velocity.f_82481_ * velocity.f_82481_)
        {
            x = velocity.f_82479_;
            z = velocity.f_82481_;
        }
        double speed = Math.hypot(x, z);
        if (!Double.isFinite(speed) || speed < 0.045 || speed > 9.0) return NONE;
        double yaw = Math.toRadians(player.m_146908_());
        // Projects the movement onto the yaw's forward axis (-sin, cos) and side axis (cos, sin),
        // divided by speed so both lie in [-1, 1]; for example yaw 0, x 0, z 0.2 gives forward 1
        // and side 0.
        double forward = (-Math.sin(yaw) * x + Math.cos(yaw) * z) / speed;
        double side = (Math.cos(yaw) * x + Math.sin(yaw) * z) / speed;
        // The thresholds are asymmetric: reverse needs forward below -0.32, while forward needs at
        // least 0.45, with a side component beyond 0.3 picking the left or right variant.
        if (forward < -0.32) return REVERSE;
        if (forward >= 0.45)
        {
            if (HeroInput9.boosted(player))
                return Math.abs(side) > 0.3 ? side > 0 ? FORWARD_LEFT : FORWARD_RIGHT : FORWARD_FAST;
            return Math.abs(side) > 0.3 ? side > 0 ? UPRIGHT_LEFT : UPRIGHT_RIGHT : UPRIGHT;
        }
        if (Math.abs(forward) < 0.45 && Math.abs(side) > 0.6) return side > 0 ? LEFT : RIGHT;
        return NONE;
    }

    public static boolean backwards(AbstractClientPlayer player) { return direction(player) == REVERSE; }

    /**
     * Passes the caller's intent through only when no flight direction was classified, so any
     * classified direction suppresses it.
     */
    public static boolean forwardIntent(boolean intent, AbstractClientPlayer player)
    {
        return intent && direction(player) == NONE;
    }

    /**
     * Prone group: the three boosted forward codes, which get a larger bank limit and staged
     * morphs when crossing to or from upright.
     */
    static boolean prone(int direction)
    {
        return direction == FORWARD_FAST || direction == FORWARD_LEFT
                || direction == FORWARD_RIGHT;
    }

    static boolean upright(int direction)
    {
        return direction == UPRIGHT || direction == UPRIGHT_LEFT
                || direction == UPRIGHT_RIGHT;
    }

    /**
     * Must run once per client tick per player. BlastPose13 is ticked first, then the layer is
     * found or installed, and wanted stays NONE unless the pose is allowed, no ability is busy and
     * HeroInput9's phase is zero.
     */
    public static void tick(AbstractClientPlayer player, boolean powered,
                            boolean flying, boolean heating)
    {
        BlastPose13.tick(player, powered, flying, heating);

        PlayerAnimationAccess.PlayerAssociatedAnimationData associated =
                PlayerAnimationAccess.getPlayerAssociatedData(player);
        IAnimation current = associated.get(LAYER);
        ReverseLayer layer;
        // Reuses the layer stored under LAYER, so it is added to the animation stack only once at
        // priority 1105; anything else stored under that key is replaced by a fresh layer.
        if (current instanceof ReverseLayer existing) layer = existing;
        else
        {
            layer = new ReverseLayer();
            associated.set(LAYER, layer);
            PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1105, layer);
        }

        boolean allowed = powered && flying && !player.m_20096_() && player.m_6084_()
                && !player.m_5833_() && !player.m_20159_() && !player.m_5803_()
                && !player.m_6069_() && !player.m_21255_();
        ClientPowers.AbilityState abilities = ClientPowers.getAbilities(player);
        boolean busy = abilities.ultimatePhase() != 0 || abilities.punchTicks() > 0
                || abilities.clapTicks() > 0 || 0 > 0
                || -1 >= 0;
        int wanted = allowed && !busy && HeroInput9.phase(player) == 0
                ? direction(player) : NONE;
        // The player must be set before update, since Dynamics and any new FlightClip read it.
        layer.player = player;
        // f_19797_ serves as the tick stamp; repeated calls with the same value are ignored by
        // update.
        layer.update(player.f_19797_, allowed && !busy, wanted);
    }

    /**
     * Per-player state machine; selected is the direction whose clip is currently playing or
     * morphing in.
     */
    static final class ReverseLayer extends ModifierLayer<IAnimation>
    {
        AbstractClientPlayer player;
        private final Dynamics dynamics = new Dynamics();
        private int lastTick = Integer.MIN_VALUE;
        private int selected;
        private int locomotionClock;
        private int brakingEnd;
        private int candidate;
        private int candidateAge;
        private boolean braking;

        void update(int tick, boolean allowed, int wanted)
        {
            // Keeps counters and Dynamics advancing at most once per tick even if tick is called
            // again.
            if (lastTick == tick) return;
            lastTick = tick;
            // Dropping out clears the clip and resets Dynamics and the clock, so the next flight
            // starts level and at loop phase zero.
            if (!allowed)
            {
                clear();
                dynamics.reset();
                locomotionClock = 0;
                return;
            }
            // Counts allowed ticks and becomes the start phase of each new FlightClip, so
            // switching clips keeps the loop phase.
            locomotionClock++;
            dynamics.update(player, wanted);

            // Remote players must hold a new direction for two ticks before it
            // is applied; the local player switches immediately.
            if (!(player instanceof LocalPlayer) && wanted != selected)
            {
                // Example: selected NONE, wanted REVERSE at tick t gives candidate REVERSE, age 1,
                // and the switch is held; at t+1 the age is 2 and it applies. Any flicker to
                // another code restarts the count.
                if (candidate != wanted)
                {
                    candidate = wanted;
                    candidateAge = 1;
                }
                else candidateAge++;
                if (candidateAge < 2) wanted = selected;
            }
            else
            {
                candidate = wanted;
                candidateAge = 0;
            }
            if (wanted == selected)
            {
                // Without a direction change, the only work left is ending a brake: once
                // brakingEnd is reached, the hover clip fades out over 5 ticks.
                if (braking && tick >= brakingEnd)
                {
                    braking = false;
                    replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(
                            5, Ease.INOUTSINE), null, true);
                }
                return;
            }

            // The on-screen pose is captured only while something is playing, so morphs and brakes
            // start from what is visible.
            Vec3f[][] displayed = isActive() ? PoseMorph12.capture(this) : null;
            if (wanted == NONE)
            {
                // Brake from the captured pose into the hover clip; without a
                // captured pose or hover clip, just fade out.
                KeyframeAnimation hover = GroundClips10.get("hover");
                if (displayed == null || hover == null)
                {
                    replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(
                            8, Ease.INOUTSINE), null, true);
                }
                else
                {
                    clearModifiers();
                    // The 12-tick brake length matches brakingEnd below.
                    setAnimation(new BrakeClip(displayed, new FlightClip(
                            hover, player, dynamics, locomotionClock), 12));
                    braking = true;
                    brakingEnd = tick + 12;
                }
            }
            else
            {
                KeyframeAnimation data = GroundClips10.get(NAMES[wanted]);
                // With a missing clip, selected is left unchanged, so the same switch is attempted
                // again next tick.
                if (data == null) return;
                IAnimation target = new FlightClip(data, player, dynamics, locomotionClock);
                // Staged means crossing between the upright and prone groups and takes 16 ticks;
                // reverse takes 10 and the rest 8, so UPRIGHT to FORWARD_FAST morphs over 16.
                boolean staged = upright(selected) && prone(wanted)
                        || prone(selected) && upright(wanted);
                if (displayed != null)
                {
                    clearModifiers();
                    setAnimation(new PoseMorph12(displayed, target,
                            staged ? 16 : wanted == REVERSE ? 10 : 8, staged, prone(wanted)));
                }
                else replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(
                        8, Ease.INOUTSINE), target, true);
                // Clearing braking stops a pending brake end from fading out the new clip.
                braking = false;
            }
            selected = wanted;
        }

        private void clearModifiers()
        {
            while (size() > 0) removeModifier(0);
        }

        private void clear()
        {
            clearModifiers();
            setAnimation(null);
            selected = NONE;
            braking = false;
            candidateAge = 0;
        }
    }

    /**
     * Wraps to [-180, 180); Java's % keeps the sign, so -190 becomes -190 then 170, and 350
     * becomes -10.
     */
    private static float wrap(float degrees)
    {
        degrees %= 360F;
        if (degrees >= 180F) degrees -= 360F;
        if (degrees < -180F) degrees += 360F;
        return degrees;
    }

    private static float lerpAngle(float start, float end, float partial)
    {
        // Interpolates the short way round: start 170, end -170 gives wrap(-340) = 20, so the
        // angle passes 180 rather than 0.
        return start + wrap(end - start) * partial;
    }

    private static float clamp(float value, float min, float max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Spring-damped bank and pitch in radians, stepped once per tick; the old values allow
     * render-time interpolation.
     */
    static final class Dynamics
    {
        float bank, oldBank, bankVelocity;
        float pitch, oldPitch, pitchVelocity;
        float lastYaw;
        boolean initialized;

        void reset()
        {
            bank = oldBank = bankVelocity = 0;
            pitch = oldPitch = pitchVelocity = 0;
            initialized = false;
        }

        void update(AbstractClientPlayer player, int direction)
        {
            Vec3 velocity = player.m_20184_();
            sample(player.m_146908_(), velocity.f_82480_,
                    Math.hypot(velocity.f_82479_, velocity.f_82481_), direction);
        }

        void sample(float yaw, double verticalSpeed, double horizontalSpeed, int direction)
        {
            oldBank = bank;
            oldPitch = pitch;
            // The first sample after a reset uses a turn rate of zero, so a stale lastYaw cannot
            // jolt the bank.
            float turnRate = initialized ? wrap(yaw - lastYaw) : 0F;
            initialized = true;
            lastYaw = yaw;

            boolean moving = direction != NONE;
            float maxBank = prone(direction) ? 8F : 4F;
            // The bank target is -0.75 times the yaw change per tick in degrees, clamped to ±8
            // degrees when prone and ±4 otherwise; a 10-degree turn gives -7.5 prone and -4
            // upright, converted to radians.
            float targetBank = moving ? clamp(-turnRate * .75F, -maxBank, maxBank)
                    * (float) (Math.PI / 180D) : 0F;
            // Pitch follows the climb angle scaled by 0.18 and clamped to ±0.085 rad, and the 0.22
            // horizontal floor stops slow flight from giving steep angles; vertical 0.22 with
            // horizontal 0.1 gives -0.141, clamped to -0.085.
            float targetPitch = moving
                    ? clamp((float) (-Math.atan2(verticalSpeed, Math.max(.22, horizontalSpeed)) * .18),
                    -.085F, .085F) : 0F;
            // Velocity gains 18% (bank) or 16% (pitch) of the error, then is damped by 0.48 or
            // 0.5; with direction NONE both targets are zero, so the pose settles level.
            bankVelocity = (bankVelocity + (targetBank - bank) * .18F) * .48F;
            pitchVelocity = (pitchVelocity + (targetPitch - pitch) * .16F) * .5F;
            bank += bankVelocity;
            pitch += pitchVelocity;
        }

        float bank(float partial) { return oldBank + (bank - oldBank) * clamp(partial, 0, 1); }
        float pitch(float partial) { return oldPitch + (pitch - oldPitch) * clamp(partial, 0, 1); }
    }

    /** A looping clip with the head following the look and bank/pitch from Dynamics added. */
    static final class FlightClip extends KeyframeAnimationPlayer
    {
        final AbstractClientPlayer player;
        final Dynamics dynamics;

        FlightClip(KeyframeAnimation data, AbstractClientPlayer player,
                   Dynamics dynamics, int phase)
        {
            // Looping clips start at returnToTick plus the phase modulo the loop length, where
            // max(1) avoids a zero modulus; returnToTick 10, endTick 30 and phase 45 start at tick
            // 15. Other clips start at 0.
            super(data, data.isInfinite ? data.returnToTick
                    + Math.floorMod(phase, Math.max(1, data.endTick - data.returnToTick)) : 0);
            this.player = player;
            this.dynamics = dynamics;
        }

        @Override
        public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f value)
        {
            Vec3f pose = super.get3DTransform(part, type, partial, value);
            // Only rotations are adjusted; a null player leaves the clip's pose untouched.
            if (player == null || type != TransformType.ROTATION) return pose;
            if ("head".equals(part))
            {
                float p = clamp(partial, 0, 1);
                // The head's X gains the pitch interpolated from f_19860_ to m_146909_, and its Y
                // is replaced by the wrapped difference between the interpolated f_20886_/f_20885_
                // and f_20884_/f_20883_ angles, in radians.
                float lookPitch = player.f_19860_
                        + (player.m_146909_() - player.f_19860_) * p;
                float headYaw = lerpAngle(player.f_20886_, player.f_20885_, p);
                float bodyYaw = lerpAngle(player.f_20884_, player.f_20883_, p);
                return new Vec3f((float) pose.getX() + lookPitch * (float) (Math.PI / 180D),
                        wrap(headYaw - bodyYaw) * (float) (Math.PI / 180D), (float) pose.getZ());
            }
            ClientPowers.AbilityState abilities = ClientPowers.getAbilities(player);
            // Bank and pitch are skipped while heating, blasting or in a nonzero HeroInput9 phase;
            // the head case above still applies.
            if (ClientPowers.get(player).heating() || abilities.blastTicks() > 0
                    || HeroInput9.phase(player) != 0) return pose;
            float bank = dynamics.bank(partial);
            float pitch = dynamics.pitch(partial);
            // The torso takes full pitch and bank, legs 0.35 of the pitch and 0.25 of the bank,
            // and arms counter-rotate by 0.2 and 0.15.
            if ("torso".equals(part))
                return new Vec3f((float) pose.getX() + pitch, (float) pose.getY(),
                        (float) pose.getZ() + bank);
            if (part.endsWith("Leg"))
                return new Vec3f((float) pose.getX() + pitch * .35F, (float) pose.getY(),
                        (float) pose.getZ() + bank * .25F);
            if (part.endsWith("Arm"))
                return new Vec3f((float) pose.getX() - pitch * .2F, (float) pose.getY(),
                        (float) pose.getZ() - bank * .15F);
            return pose;
        }
    }

    /**
     * Blends from a captured pose into the hover clip over a fixed length,
     * adding a brief arm and torso settle on the way.
     */
    static final class BrakeClip implements IAnimation
    {
        private final Vec3f[][] from;
        private final IAnimation hover;
        private final int length;
        /**
         * Ticks since creation; together with partial and length it drives the blend fraction.
         */
        private int age;

        BrakeClip(Vec3f[][] from, IAnimation hover, int length)
        {
            this.from = from;
            this.hover = hover;
            this.length = length;
        }

        /**
         * The hover clip ticks alongside, so it is already in phase when the brake finishes.
         */
        @Override public void tick() { age++; hover.tick(); }
        @Override public boolean isActive() { return hover.isActive(); }
        @Override public void setupAnim(float partial) { hover.setupAnim(partial); }

        @Override
        public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f value)
        {
            Vec3f target = hover.get3DTransform(part, type, partial, value);
            // Fraction of the brake done, clamped to [0, 1]; age 6, partial 0.5 and length 12 give
            // about 0.54.
            float t = clamp((age + clamp(partial, 0, 1)) / length, 0, 1);
            // The part's index in PoseMorph12.PARTS picks the captured row and the type's ordinal
            // the column; parts not listed play the hover pose directly.
            for (int p = 0; p < PoseMorph12.PARTS.length; p++)
            {
                if (!PoseMorph12.PARTS[p].equals(part)) continue;
                Vec3f pose = PoseMorph12.blend(from[p][type.ordinal()], target,
                        PoseMorph12.progress(part, t, true, false), type);
                if (type == TransformType.ROTATION)
                {
                    // sin² of πt is zero at both ends and peaks at t = 0.5, so arms swing up to 6
                    // degrees on Z (right positive, left negative) and the torso 4 degrees on X at
                    // mid-brake.
                    float settle = (float) Math.pow(Math.sin(Math.PI * t), 2)
                            * (float) (Math.PI / 180D);
                    if (part.endsWith("Arm"))
                        return new Vec3f((float) pose.getX(), (float) pose.getY(),
                                (float) pose.getZ() + ("rightArm".equals(part) ? 6 : -6) * settle);
                    if ("torso".equals(part))
                        return new Vec3f((float) pose.getX() + 4F * settle, (float) pose.getY(),
                                (float) pose.getZ());
                }
                return pose;
            }
            return target;
        }
    }
}
