/*
 * Builds the clone's flight animation from several layers that each keep their own per-tick state.
 * `classify` turns horizontal movement, measured against a yaw, into a direction code that indexes
 * `NAMES`; `capture` and `blend` record bone transforms and ease between them. `Motion`, `Jump`,
 * `Transition`, `Reverse` and `Dive` each take one `update` per tick with values read from the
 * rig, and swap clips through `replaceAnimationWithFade`. Each swap also writes the clip name into
 * static fields of `CloneAnimator37`. `Reverse` reads `Dive`'s state through `rig.dive` and feeds
 * `Dynamics`, whose bank and pitch `FlightClip` adds to rotations. The `seed` methods reset state
 * so that a layer restarts cleanly.
 */
package dev.brivilia.clone27.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.client.PoseMorph12;

import net.minecraft.util.Mth;

/**
 * Flight motion layers for the clone. Horizontal movement is projected onto
 * the axes of the given yaw before the flight direction is classified.
 */
final class CloneMotion40 {
    /**
     * The order here is the first index of the arrays `capture` returns, and `BrakeClip` scans it
     * to find a bone's row.
     */
    static final String[] PARTS = {"body", "torso", "head", "rightArm", "leftArm", "rightLeg", "leftLeg"};
    /**
     * Direction codes are array indexes into `NAMES`, so they must stay contiguous from 0; `NONE`
     * maps to a null name that `Reverse` never loads.
     */
    static final int NONE = 0, REVERSE = 1, LEFT = 2, RIGHT = 3,
            FORWARD_LEFT = 4, FORWARD_RIGHT = 5,
            UPRIGHT = 6, UPRIGHT_LEFT = 7, UPRIGHT_RIGHT = 8, FORWARD_FAST = 9;
    /**
     * Entry i is the clip for direction code i.
     */
    static final String[] NAMES = {
            null, "reverse_flight", "strafe_left", "strafe_right",
            "bank_left", "bank_right",
            "upright_flight9", "upright_left9", "upright_right9",
            "prone_flight12",
    };

    private CloneMotion40() {
    }

    /**
     * Prone codes are the fast forward set; `Reverse` compares them with the upright set to detect
     * a stage crossing.
     */
    static boolean prone(int direction) {
        return direction == FORWARD_FAST || direction == FORWARD_LEFT || direction == FORWARD_RIGHT;
    }

    static boolean upright(int direction) {
        return direction == UPRIGHT || direction == UPRIGHT_LEFT || direction == UPRIGHT_RIGHT;
    }

    /**
     * Speeds below 0.045, above 9.0 or not finite give `NONE`. Movement is divided by its speed,
     * so `forward` and `lateral` are the components of a unit vector along and across the yaw.
     * Example: yaw 0, vx 0, vz 0.5 gives forward 1 and lateral 0, so `FORWARD_FAST` when fast,
     * else `UPRIGHT`; vx 0.5, vz 0 gives forward 0 and lateral 1, so `LEFT`.
     */
    static int classify(float yaw, double vx, double vz, boolean fast) {
        double speed = Math.hypot(vx, vz);
        if (!Double.isFinite(speed) || speed < 0.045 || speed > 9.0) {
            return NONE;
        }
        double yawRadians = Math.toRadians(yaw);
        double forward = (-Math.sin(yawRadians) * vx + Math.cos(yawRadians) * vz) / speed;
        double lateral = (Math.cos(yawRadians) * vx + Math.sin(yawRadians) * vz) / speed;
        // Any heading with a forward component below -0.32 counts as reverse, whatever its lateral
        // part.
        if (forward < -0.32) {
            return REVERSE;
        }
        if (forward >= 0.45) {
            // Fast forward flight uses the prone set, slower forward flight the upright set.
            if (fast) {
                // A lateral share above 0.30 picks the banked variant; positive lateral means
                // left.
                return Math.abs(lateral) > 0.30 ? (lateral > 0.0 ? FORWARD_LEFT : FORWARD_RIGHT) : FORWARD_FAST;
            }
            return Math.abs(lateral) > 0.30 ? (lateral > 0.0 ? UPRIGHT_LEFT : UPRIGHT_RIGHT) : UPRIGHT;
        }
        if (Math.abs(forward) < 0.45 && Math.abs(lateral) > 0.60) {
            return lateral > 0.0 ? LEFT : RIGHT;
        }
        return NONE;
    }

    /**
     * Supplies the default value passed to `get3DTransform`, so sampled positions start from the
     * arm and leg offsets; other transform types start at zero.
     */
    static Vec3f rest(String part, TransformType type) {
        if (type != TransformType.POSITION) return Vec3f.ZERO;
        return switch (part) {
            case "rightArm" -> new Vec3f(-5f, 2f, 0f);
            case "leftArm" -> new Vec3f(5f, 2f, 0f);
            case "rightLeg" -> new Vec3f(-1.9f, 12f, 0.1f);
            case "leftLeg" -> new Vec3f(1.9f, 12f, 0.1f);
            default -> Vec3f.ZERO;
        };
    }

    /**
     * Samples every part and every transform type at tickDelta 0 into `out[part][type.ordinal()]`.
     * `Reverse` calls it before replacing its clip, so the next clip can start from the pose on
     * screen.
     */
    static Vec3f[][] capture(IAnimation animation) {
        TransformType[] types = TransformType.values();
        Vec3f[][] out = new Vec3f[PARTS.length][types.length];
        for (int part = 0; part < PARTS.length; part++) {
            for (TransformType type : types) {
                out[part][type.ordinal()] = animation.get3DTransform(
                        PARTS[part], type, 0f, rest(PARTS[part], type));
            }
        }
        return out;
    }

    /**
     * Returns the shortest signed difference in radians, in [-π, π). Java's `%` keeps the sign of
     * the dividend, so both corrections are needed. Example: from 3.0 to -3.0, the difference -6.0
     * stays -6.0 after `%`, is below -π, and becomes about 0.283.
     */
    static float angularDelta(float from, float to) {
        float delta = (float) ((to - from) % (Math.PI * 2.0));
        if (delta >= Math.PI) delta -= (float) (Math.PI * 2.0);
        if (delta < -Math.PI) delta += (float) (Math.PI * 2.0);
        return delta;
    }

    /**
     * Progress at or beyond either end returns the given object itself. Rotations step along
     * `angularDelta`, so the result may pass ±π. Example: from 3.0 to -3.0 at 0.5 gives about
     * 3.1415, not 0.
     */
    static Vec3f blend(Vec3f from, Vec3f to, float progress, TransformType type) {
        if (progress <= 0f) return from;
        if (progress >= 1f) return to;
        boolean rotation = type == TransformType.ROTATION;
        return new Vec3f(
                from.getX() + (rotation ? angularDelta(from.getX(), to.getX()) : to.getX() - from.getX()) * progress,
                from.getY() + (rotation ? angularDelta(from.getY(), to.getY()) : to.getY() - from.getY()) * progress,
                from.getZ() + (rotation ? angularDelta(from.getZ(), to.getZ()) : to.getZ() - from.getZ()) * progress);
    }

    /**
     * When the clip animates the head, its head rotation is added to the
     * incoming X and Y rotation so the player's look is kept.
     */
    static final class AimClip extends KeyframeAnimationPlayer {
        /**
         * Read once from the clip data, so the head rule follows the clip and not the bone's state
         * at runtime.
         */
        private final boolean animateHead;

        AimClip(KeyframeAnimation data) {
            super(data);
            animateHead = data.getPart("head") != null && data.getPart("head").isEnabled();
        }

        @Override
        public Vec3f get3DTransform(String boneName, TransformType type, float tickDelta, Vec3f value0) {
            Vec3f value = super.get3DTransform(boneName, type, tickDelta, value0);
            if (animateHead && type == TransformType.ROTATION && "head".equals(boneName)) {
                // Z is taken from the clip alone; only X and Y keep the incoming rotation.
                return new Vec3f(value.getX() + value0.getX(), value.getY() + value0.getY(), value.getZ());
            }
            return value;
        }
    }

    /**
     * Picks a pose clip (takeoff, hover, descend, landing or none) from per-tick flight flags and
     * cross-fades between them with a `Blend` registered on the rig.
     */
    static final class Motion extends ModifierLayer<IAnimation> {
        private final CloneAnimator37.Rig rig;

        enum Pose {
            NONE(null), TAKEOFF("takeoff"), HOVER("hover"), DESCEND("descend"), LANDING("landing");

            final String clip;

            Pose(String clip) {
                this.clip = clip;
            }
        }

        /**
         * `age` counts ticks since the last pose change; `airborneAfterFlight` counts airborne
         * ticks after flight ended.
         */
        Pose pose = Pose.NONE;
        private int age, airborneAfterFlight;
        private boolean wasFlying, heating, pendingLanding, snapNext;

        Motion(CloneAnimator37.Rig rig) {
            this.rig = rig;
        }

        /**
         * Raising `age` to at least 16 lets the takeoff hold (12) and the landing hold (16) pass
         * at once. `update` clears `snapNext`, so the short fade applies only to a change made
         * during the next update. Turning `TAKEOFF` into `HOVER` here sets only the field; the
         * playing clip stays.
         */
        void seed(boolean activation) {
            wasFlying = activation;
            pendingLanding = false;
            airborneAfterFlight = 0;
            age = Math.max(age, 16);
            snapNext = true;
            if (activation && pose == Pose.TAKEOFF) {
                pose = Pose.HOVER;
            }
        }

        /**
         * A boost forces `HOVER` with a 6-frame fade. The first flying tick starts `TAKEOFF`,
         * which is kept for 12 ticks before `HOVER`.
         */
        void update(boolean powered, boolean flying, boolean onGround, boolean boosting) {
            age++;
            heating = boosting;
            if (!powered) {
                change(Pose.NONE, 8);
                pendingLanding = false;
                airborneAfterFlight = 0;
            } else if (flying) {
                pendingLanding = false;
                airborneAfterFlight = 0;
                if (heating) {
                    change(Pose.HOVER, 6);
                } else if (!wasFlying) {
                    change(Pose.TAKEOFF, 4);
                } else if (pose != Pose.TAKEOFF || age >= 12) {
                    change(Pose.HOVER, 10);
                }
            } else {
                // Leaving flight arms a pending landing, which touching ground turns into
                // `LANDING`. Otherwise, from the fourth airborne tick it shows `DESCEND`; once 80
                // ticks pass, `NONE` replaces it.
                if (wasFlying) {
                    pendingLanding = true;
                }
                if (pendingLanding && onGround) {
                    pendingLanding = false;
                    change(Pose.LANDING, 3);
                } else if (pendingLanding) {
                    airborneAfterFlight++;
                    if (airborneAfterFlight > 3) {
                        change(airborneAfterFlight < 80 ? Pose.DESCEND : Pose.NONE, 7);
                    }
                } else if (pose != Pose.LANDING || age >= 16) {
                    change(Pose.NONE, 8);
                }
            }
            wasFlying = flying;
            snapNext = false;
        }

        /**
         * A missing clip leaves `pose` unchanged, so the same change is retried on the next tick.
         */
        private void change(Pose target, int frames) {
            if (pose == target) return;
            IAnimation next = null;
            if (target != Pose.NONE) {
                KeyframeAnimation data = CloneAnimator37.clip(target.clip);
                if (data == null) {
                    return;
                }
                next = new AimClip(data);
            }
            pose = target;
            age = 0;
            // A snap caps the fade at 2 frames; a request for fewer frames keeps its own count.
            CloneAnimator37.Blend fade = new CloneAnimator37.Blend(snapNext ? Math.min(2, frames) : frames, true);
            rig.blended(fade);
            replaceAnimationWithFade(fade, next, true);
            // `NONE` has no clip name, so an empty string is recorded.
            CloneAnimator37.lastMotionClip = target.clip == null ? "" : target.clip;
            CloneAnimator37.clipChanges++;
        }

        @Override
        public Vec3f get3DTransform(String boneName, TransformType type, float tickDelta, Vec3f value0) {
            // While heating, the head keeps its incoming transform.
            if (heating && "head".equals(boneName)) {
                // While boosting, this layer returns the head's incoming value untouched, skipping
                // its own clip for that bone.
                return value0;
            }
            return super.get3DTransform(boneName, type, tickDelta, value0);
        }
    }

    /**
     * Plays the jump rise and fall clips; `kind` is 0 for none, 1 for rise and 2 for fall.
     */
    static final class Jump extends ModifierLayer<IAnimation> {
        private final CloneAnimator37.Rig rig;
        private int kind, started;
        private boolean wasGround, initialized, armed;

        Jump(CloneAnimator37.Rig rig) {
            this.rig = rig;
        }

        void seed(boolean onGround) {
            clearLayer();
            armed = false;
            wasGround = onGround;
            initialized = true;
        }

        /**
         * After construction, the first call only records the ground state. Any ground contact
         * drops back to no clip.
         */
        void update(boolean allowed, boolean onGround, double verticalSpeed) {
            int tick = rig.tick;
            if (!allowed) {
                clearLayer();
                armed = false;
                wasGround = onGround;
                initialized = true;
                return;
            }
            if (!initialized) {
                wasGround = onGround;
                initialized = true;
                return;
            }
            if (onGround) {
                armed = false;
                select(0);
            } else if (wasGround && Double.isFinite(verticalSpeed) && verticalSpeed > 0.45) {
                armed = true;
                started = tick;
                select(1);
            } else if (armed && verticalSpeed < -0.04 && kind == 1) {
                select(2);
            } else if (armed && (tick < started || tick - started > 100)) {
                armed = false;
                select(0);
            }
            wasGround = onGround;
        }

        /**
         * A missing clip returns before `kind` changes, so the selection is tried again next tick.
         * Clips fade in over 4 frames and out over 5.
         */
        private void select(int target) {
            if (kind == target) return;
            KeyframeAnimationPlayer next = null;
            if (target != 0) {
                KeyframeAnimation data = CloneAnimator37.clip(
                        target == 1 ? "super_jump_rise9" : "super_jump_fall9");
                if (data == null) {
                    return;
                }
                next = new KeyframeAnimationPlayer(data);
            }
            replaceAnimationWithFade(CloneAnimator37.fade(target == 0 ? 5 : 4), next, true);
            kind = target;
            CloneAnimator37.lastJumpClip = target == 0 ? ""
                    : target == 1 ? "super_jump_rise9" : "super_jump_fall9";
        }

        /**
         * Drops all modifiers and the clip at once, with no fade.
         */
        private void clearLayer() {
            while (size() > 0) removeModifier(0);
            setAnimation(null);
            kind = 0;
        }
    }

    /**
     * Plays one-shot takeoff (`kind` 1) and landing (`kind` 2) clips, starting at tick `start`.
     */
    static final class Transition extends ModifierLayer<IAnimation> {
        private final CloneAnimator37.Rig rig;
        private int start, kind, flightAge;
        private boolean initialized, wasFlying, wasGround, sawFlight;

        Transition(CloneAnimator37.Rig rig) {
            this.rig = rig;
        }

        void seed(boolean flying, boolean onGround) {
            clearLayer();
            initialized = true;
            wasFlying = flying;
            wasGround = onGround;
            sawFlight = flying;
        }

        /**
         * Losing power clears the layer and `initialized`, so the next powered tick only records
         * state and plays nothing.
         */
        void update(boolean powered, boolean flying, boolean onGround, boolean vetoed) {
            int tick = rig.tick;
            if (!powered) {
                clearLayer();
                initialized = false;
                sawFlight = false;
                wasFlying = false;
                wasGround = onGround;
                return;
            }
            if (!initialized) {
                initialized = true;
                wasFlying = flying;
                wasGround = onGround;
                sawFlight = flying;
                return;
            }

            // `sawFlight` remembers flight for 400 non-flying ticks; on the 401st it lapses, so a
            // later touchdown plays no landing clip.
            if (flying) {
                sawFlight = true;
                flightAge = 0;
            } else if (sawFlight && ++flightAge > 400) {
                sawFlight = false;
            }
            boolean takeoff = flying && !wasFlying;
            boolean landing = onGround && !wasGround && sawFlight;

            // Priority is veto, then landing, then takeoff, then expiry. Clearing `sawFlight`
            // after a landing stops a bounce from replaying it.
            if (vetoed) {
                clearLayer();
            } else if (landing) {
                play(2, tick);
                sawFlight = false;
            } else if (takeoff) {
                play(1, tick);
            } else if (kind == 0) {
                // No playback state is active.
            } else if ((kind == 1 && (!flying || tick - start >= 18))
                    || (kind == 2 && (flying || tick - start >= 22))) {
                replaceAnimationWithFade(CloneAnimator37.fade(6), null, true);
                kind = 0;
                CloneAnimator37.lastTransitionClip = "";
            }
            wasFlying = flying;
            wasGround = onGround;
        }

        /**
         * A missing clip returns before `start` and `kind` change. Takeoff fades in over 3 frames,
         * landing over 2.
         */
        private void play(int transitionKind, int tick) {
            String clip = transitionKind == 1 ? "takeoff8" : "landing8";
            KeyframeAnimation data = CloneAnimator37.clip(clip);
            if (data == null) {
                return;
            }
            CloneAnimator37.Blend fade = new CloneAnimator37.Blend(transitionKind == 1 ? 3 : 2, false);
            rig.blended(fade);
            replaceAnimationWithFade(fade, new KeyframeAnimationPlayer(data), true);
            start = tick;
            kind = transitionKind;
            CloneAnimator37.lastTransitionClip = clip;
            CloneAnimator37.clipChanges++;
        }

        private void clearLayer() {
            while (size() > 0) removeModifier(0);
            setAnimation(null);
            // `Dive` also writes `lastTransitionClip`, so it is cleared only when this layer was
            // playing something.
            if (kind != 0) CloneAnimator37.lastTransitionClip = "";
            kind = 0;
        }
    }

    /**
     * Holds spring-damped bank and pitch offsets in radians, plus previous values for
     * interpolation between ticks.
     */
    static final class Dynamics {
        float bank, oldBank, bankVelocity, pitch, oldPitch, pitchVelocity, lastYaw;
        boolean initialized;

        void reset() {
            bank = oldBank = bankVelocity = pitch = oldPitch = pitchVelocity = 0f;
            initialized = false;
        }

        void sample(float yaw, double verticalSpeed, double speed, int direction) {
            oldBank = bank;
            oldPitch = pitch;
            // The first sample uses a yaw change of zero, so a stale `lastYaw` gives no jolt.
            float yawDelta = initialized ? Mth.m_14177_(yaw - lastYaw) : 0f;
            initialized = true;
            lastYaw = yaw;

            boolean active = direction != NONE;
            // The bank bound is 8 for prone directions and 4 otherwise; the bounded degrees are
            // then turned into radians.
            float cap = CloneMotion40.prone(direction) ? 8f : 4f;
            float bankTarget = active
                    ? Mth.m_14036_(-yawDelta * 0.75f, -cap, cap) * (float) (Math.PI / 180.0)
                    : 0f;
            // Flooring speed at 0.22 keeps slow horizontal flight from pushing the angle toward
            // ±π/2. Example: vy 0.22 at speed 0.1 gives atan2 of π/4, so -0.141, which the ±0.085
            // bounds then apply to.
            float pitchTarget = active
                    ? Mth.m_14036_((float) (-Math.atan2(verticalSpeed, Math.max(0.22, speed)) * 0.18),
                            -0.085f, 0.085f)
                    : 0f;
            // Each tick the velocity gains 18% of the error and keeps 48% of the total. Example:
            // bank 0, target 0.07, velocity 0 gives velocity and bank of about 0.00605. With
            // direction `NONE` the target is zero, so both settle back.
            bankVelocity = (bankVelocity + (bankTarget - bank) * 0.18f) * 0.48f;
            pitchVelocity = (pitchVelocity + (pitchTarget - pitch) * 0.16f) * 0.50f;
            bank += bankVelocity;
            pitch += pitchVelocity;
        }

        float bank(float partialTick) {
            return oldBank + (bank - oldBank) * Mth.m_14036_(partialTick, 0f, 1f);
        }

        float pitch(float partialTick) {
            return oldPitch + (pitch - oldPitch) * Mth.m_14036_(partialTick, 0f, 1f);
        }
    }

    /**
     * Wraps a flight clip with head aim and the shared bank and pitch from the owning `Reverse`.
     */
    static final class FlightClip extends KeyframeAnimationPlayer {
        private final Reverse layer;

        FlightClip(KeyframeAnimation data, Reverse layer, int clock) {
            // A looping clip starts at `returnToTick` plus the clock modulo the loop length, so
            // swapped clips keep their phase. Example: return 10, end 30, clock 45 gives 15.
            // `max(1, …)` keeps the modulus nonzero.
            super(data, data.isInfinite
                    ? data.returnToTick + Math.floorMod(clock, Math.max(1, data.endTick - data.returnToTick))
                    : 0);
            this.layer = layer;
        }

        @Override
        public Vec3f get3DTransform(String boneName, TransformType type, float tickDelta, Vec3f value0) {
            Vec3f value = super.get3DTransform(boneName, type, tickDelta, value0);
            if (type != TransformType.ROTATION) return value;
            CloneAnimator37.Rig rig = layer.rig;
            if ("head".equals(boneName)) {
                // 0.017453292 is π/180. Head pitch is added in radians, and head yaw replaces the
                // clip's own value.
                return new Vec3f(value.getX() + rig.pitchDeg * 0.017453292f,
                        rig.netHeadYawDeg * 0.017453292f, value.getZ());
            }
            // While firing, body bones keep the clip's rotation without the bank and pitch
            // offsets.
            if (layer.firing) return value;

            float bank = layer.dynamics.bank(tickDelta);
            float pitch = layer.dynamics.pitch(tickDelta);
            if ("torso".equals(boneName)) {
                return new Vec3f(value.getX() + pitch, value.getY(), value.getZ() + bank);
            }
            if (boneName.endsWith("Leg")) {
                return new Vec3f(value.getX() + pitch * 0.35f, value.getY(), value.getZ() + bank * 0.25f);
            }
            // Arms lean against the torso, with smaller pitch and bank shares and the opposite
            // sign.
            if (boneName.endsWith("Arm")) {
                return new Vec3f(value.getX() - pitch * 0.20f, value.getY(), value.getZ() - bank * 0.15f);
            }
            return value;
        }
    }

    /**
     * Morphs from a captured pose to hover over `length` ticks; it lasts and ticks as long as the
     * hover clip.
     */
    static final class BrakeClip implements IAnimation {
        private final Vec3f[][] from;
        private final IAnimation hover;
        private final int length;
        private int age;

        BrakeClip(Vec3f[][] from, IAnimation hover, int length) {
            this.from = from;
            this.hover = hover;
            this.length = length;
        }

        @Override
        public void tick() {
            age++;
            hover.tick();
        }

        @Override
        public boolean isActive() {
            return hover.isActive();
        }

        @Override
        public void setupAnim(float tickDelta) {
            hover.setupAnim(tickDelta);
        }

        @Override
        public Vec3f get3DTransform(String boneName, TransformType type, float tickDelta, Vec3f value0) {
            Vec3f target = hover.get3DTransform(boneName, type, tickDelta, value0);
            // `global` is (age + tickDelta) / length, bounded to 0..1. Example: length 12, age 6,
            // tickDelta 0 gives 0.5.
            float global = Mth.m_14036_((age + Mth.m_14036_(tickDelta, 0f, 1f)) / (float) length, 0f, 1f);
            for (int part = 0; part < PARTS.length; part++) {
                if (!PARTS[part].equals(boneName)) continue;
                Vec3f value = blend(from[part][type.ordinal()], target,
                        PoseMorph12.progress(boneName, global, true, false), type);
                if (type == TransformType.ROTATION) {
                    // sin² peaks at 1° at mid-brake and is zero at both ends. Example: at 0.5, the
                    // right arm Z gains 6° and the torso X gains 4°.
                    float wave = (float) Math.pow(Math.sin(Math.PI * global), 2.0) * 0.017453292f;
                    if (boneName.endsWith("Arm")) {
                        return new Vec3f(value.getX(), value.getY(), value.getZ()
                                + ("rightArm".equals(boneName) ? 6f : -6f) * wave);
                    }
                    if ("torso".equals(boneName)) {
                        return new Vec3f(value.getX() + 4f * wave, value.getY(), value.getZ());
                    }
                }
                return value;
            }
            // Bones outside `PARTS` take the hover value unchanged.
            return target;
        }
    }

    /**
     * Chooses the directional flight clip, debouncing changes and morphing from the current pose
     * when switching.
     */
    static final class Reverse extends ModifierLayer<IAnimation> {
        /**
         * A direction must be wanted for `DEBOUNCE` ticks in a row. Switching between two
         * non-`NONE` directions also waits `DWELL` ticks, except a switch from non-prone to prone.
         */
        static final int DEBOUNCE = 4, DWELL = 8;
        final CloneAnimator37.Rig rig;
        final Dynamics dynamics = new Dynamics();
        private int selected, selectedAge, locomotionClock, brakingEnd, candidate, candidateAge;
        private boolean braking, movingState, fastState, snapNext;
        boolean firing;

        Reverse(CloneAnimator37.Rig rig) {
            this.rig = rig;
        }

        void seed() {
            clear();
            dynamics.reset();
            locomotionClock = 0;
            snapNext = true;
        }

        float bank(float partialTick) {
            return dynamics.bank(partialTick);
        }

        int selected() {
            return selected;
        }

        void update() {
            CloneAnimator37.Rig rig = this.rig;
            int action = rig.action;
            // Being ineligible clears the clip, the dynamics and the loop clock.
            boolean eligible = rig.alive && rig.flying && !rig.onGround && action != 8;
            firing = CloneAnimator37.laser(action) || action == 0 && CloneAnimator37.laser(rig.intent);
            if (!eligible) {
                if (selected != NONE || isActive()) {
                    clear();
                }
                dynamics.reset();
                locomotionClock = 0;
                movingState = false;
                return;
            }

            locomotionClock++;
            selectedAge++;
            // Hysteresis: movement starts above 0.085 and stops at 0.05 or below; fast flight
            // starts above 0.95 and holds while above 0.70.
            movingState = movingState ? rig.speed > 0.05 : rig.speed > 0.085;
            // Action 13 always counts as fast flight; otherwise speed decides with hysteresis.
            fastState = rig.action == 13 || (fastState ? rig.speed > 0.70 : rig.speed > 0.95);
            boolean dive = rig.dive.diving();
            int wanted = movingState && !dive
                    ? classify(rig.headYaw, rig.moveX, rig.moveZ, fastState) : NONE;
            // Dynamics are sampled on every eligible tick, even when no clip changes.
            dynamics.sample(rig.headYaw, rig.velY, Math.hypot(rig.velX, rig.velZ), wanted);

            if (wanted != candidate) {
                candidate = wanted;
                candidateAge = 1;
            } else {
                candidateAge++;
            }
            // Example: `wanted` moves from `UPRIGHT` to `LEFT`; only on the fourth tick in a row
            // does `acceptable` become `LEFT`.
            int acceptable = candidateAge >= DEBOUNCE ? candidate : selected;
            if (acceptable != selected && acceptable != NONE && selected != NONE
                    && selectedAge < DWELL && (!CloneMotion40.prone(acceptable) || CloneMotion40.prone(selected))) {
                acceptable = selected;
            }
            int tick = rig.tick;
            if (acceptable == selected) {
                // A finished brake fades out over 5 frames once the tick reaches `brakingEnd`.
                if (braking && tick >= brakingEnd) {
                    braking = false;
                    replaceAnimationWithFade(CloneAnimator37.fade(5), null, true);
                    CloneAnimator37.lastReverseClip = "";
                }
                return;
            }

            // The pose is captured only when something is playing; otherwise a plain fade is used.
            Vec3f[][] captured = isActive() ? CloneMotion40.capture(this) : null;
            if (acceptable == NONE) {
                KeyframeAnimation hover = CloneAnimator37.clip("hover");
                if (captured != null && hover != null) {
                    clearModifiers();
                    // Stopping eases from the captured pose into hover over 12 ticks; `brakingEnd`
                    // matches this length.
                    setAnimation(new BrakeClip(captured, new FlightClip(hover, this, locomotionClock), 12));
                    braking = true;
                    brakingEnd = tick + 12;
                    CloneAnimator37.lastReverseClip = "brake";
                } else {
                    replaceAnimationWithFade(CloneAnimator37.fade(8), null, true);
                    CloneAnimator37.lastReverseClip = "";
                }
            } else {
                KeyframeAnimation data = CloneAnimator37.clip(NAMES[acceptable]);
                if (data == null) {
                    // A missing clip returns before `selected` changes, so the switch is retried
                    // next tick.
                    return;
                }
                IAnimation next = new FlightClip(data, this, locomotionClock);
                boolean stageCrossing = upright(selected) && prone(acceptable)
                        || prone(selected) && upright(acceptable);
                if (captured != null) {
                    clearModifiers();
                    // The morph lasts 16 ticks between the upright and prone sets, 10 into
                    // reverse, and 8 otherwise.
                    setAnimation(new PoseMorph12(captured, next,
                            stageCrossing ? 16 : acceptable == REVERSE ? 10 : 8,
                            stageCrossing, prone(acceptable)));
                } else {
                    // Right after `seed`, a fade without a captured pose takes 2 frames instead of
                    // 8.
                    CloneAnimator37.Blend fade = new CloneAnimator37.Blend(snapNext ? 2 : 8, false);
                    rig.blended(fade);
                    replaceAnimationWithFade(fade, next, true);
                }
                braking = false;
                CloneAnimator37.lastReverseClip = NAMES[acceptable];
            }
            selected = acceptable;
            selectedAge = 0;
            snapNext = false;
            CloneAnimator37.clipChanges++;
        }

        private void clearModifiers() {
            while (size() > 0) removeModifier(0);
        }

        private void clear() {
            clearModifiers();
            setAnimation(null);
            selected = NONE;
            braking = false;
            candidateAge = 0;
            candidate = NONE;
            CloneAnimator37.lastReverseClip = "";
        }
    }

    /**
     * Shows the dive clip; `Reverse` reads `diving()` to suppress directional clips.
     */
    static final class Dive extends ModifierLayer<IAnimation> {
        private final CloneAnimator37.Rig rig;
        private boolean diveState, showing;

        Dive(CloneAnimator37.Rig rig) {
            this.rig = rig;
        }

        boolean diving() {
            return diveState;
        }

        void reset() {
            while (size() > 0) removeModifier(0);
            setAnimation(null);
            diveState = showing = false;
        }

        void update() {
            CloneAnimator37.Rig rig = this.rig;
            int action = rig.action;
            boolean motionAction = action == 0 || action == 12 || action == 13;
            boolean eligible = rig.alive && rig.flying && !rig.onGround && motionAction;
            // Entering a dive needs vy below -0.42 with a downward speed above 0.9 × speed;
            // staying needs only vy below -0.25. Example: vy -0.5 at speed 0.5 enters, since 0.5 >
            // 0.45.
            diveState = eligible && (diveState
                    ? rig.vy < -0.25 : rig.vy < -0.42 && -rig.vy > rig.speed * 0.9);
            if (!rig.alive) {
                reset();
                return;
            }
            if (diveState != showing) {
                IAnimation next = null;
                if (diveState) {
                    KeyframeAnimation data = CloneAnimator37.clip("dive9");
                    // A missing clip leaves `showing` unchanged, so it is retried next tick.
                    if (data == null) {
                        return;
                    }
                    next = new KeyframeAnimationPlayer(data);
                }
                replaceAnimationWithFade(CloneAnimator37.fade(diveState ? 5 : 7), next, true);
                showing = diveState;
                // Leaving a dive keeps the field's current value; only entering sets it.
                CloneAnimator37.lastTransitionClip = diveState ? "dive9"
                        : CloneAnimator37.lastTransitionClip;
            }
            if (showing) {
                CloneAnimator37.diveFrames++;
            }
        }
    }
}
