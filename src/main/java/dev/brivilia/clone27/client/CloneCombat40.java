/*
 * Builds procedural animation layers for the clone's player model on top of the player-animation
 * library. Combat fades a laser-blast keyframe clip in or out as update reports activity, and
 * wraps it in AimBlast so the head follows the rig's pitch and yaw. Solar blends two hand-posed
 * Frames, a breathing absorb pose and a vertical-flight pose, by weights stepped once per tick and
 * interpolated by the partial tick. Clap plays the thunderclap clip, weights lower-body keys by
 * how grounded the clone is, and holds the last shown frame for a short fade when a clap is cut
 * off. All three read the shared Rig and update counters in CloneAnimator37.
 */
package dev.brivilia.clone27.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.util.Mth;

final class CloneCombat40 {
    private CloneCombat40() {
    }

    /**
     * The clip name in current is the only state; null means nothing is playing, so clear does
     * nothing until a clip has been started.
     */
    static final class Combat extends ModifierLayer<IAnimation> {
        private final CloneAnimator37.Rig rig;
        private String current;
        Combat(CloneAnimator37.Rig rig) { this.rig = rig; }

        /**
         * Removes modifiers from index 0 until none remain, then drops the animation with no fade,
         * so the next update with laser set starts the clip from scratch.
         */
        void reset() {
            while (size() > 0) {
                removeModifier(0);
            }
            setAnimation(null);
            current = null;
        }

        /**
         * Not active fades out over 5 ticks; active without laser fades over 10 only if the blast
         * is playing; laser while the blast already plays returns early so the clip is not
         * restarted every tick.
         */
        void update(boolean active, boolean laser) {
            if (!active) {
                clear(5);
                return;
            }
            if (!laser) {
                if ("laser_blast".equals(current)) {
                    clear(10);
                }
                return;
            }
            if ("laser_blast".equals(current)) {
                return;
            }
            KeyframeAnimation data = CloneAnimator37.clip("laser_blast");
            // With no clip loaded nothing starts and current stays unchanged, so the next update
            // tries again.
            if (data == null) {
                return;
            }
            // With no action, the intent's windup age is used; otherwise the action age plus
            // whatever part of the action's windup has not yet passed, which is never less than
            // the action age. Example: action age 3, windup 5 gives 3 + 2 = 5; action age 7,
            // windup 5 gives 7.
            float windup = rig.action == 0
                    ? rig.windupAge(rig.intent, 0.0F)
                    : rig.actionAge(0.0F) + Math.max(0.0F, rig.windupAge(rig.action, 0.0F) - rig.actionAge(0.0F));
            // The floored, non-negative windup becomes the clip's start tick, passed through Mth
            // with bounds 0 and 40, so a blast that begins mid-windup joins the clip partway
            // instead of at frame zero.
            int start = Mth.m_14045_((int) Math.floor(Math.max(0.0F, windup)), 0, 40);
            current = "laser_blast";
            CloneAnimator37.Blend blend = new CloneAnimator37.Blend(3, false);
            rig.blended(blend);
            replaceAnimationWithFade(blend, new AimBlast(data, rig, start), true);
            // Each start records the clip name and counts one more combat change.
            CloneAnimator37.lastCombatClip = current;
            CloneAnimator37.combatChanges++;
        }

        /**
         * Returning when nothing is current keeps repeated inactive updates from restarting a fade
         * or inflating combatChanges; current is nulled before fading so a later laser update
         * starts a fresh clip.
         */
        private void clear(int fadeTicks) {
            if (current == null) {
                return;
            }
            current = null;
            CloneAnimator37.Blend blend = new CloneAnimator37.Blend(fadeTicks, false);
            rig.blended(blend);
            replaceAnimationWithFade(blend, null, true);
            CloneAnimator37.lastCombatClip = "";
            CloneAnimator37.combatChanges++;
        }
    }

    /**
     * Plays the keyframe clip from startTick but replaces the head rotation with the rig's aim.
     */
    static final class AimBlast extends KeyframeAnimationPlayer {
        private final CloneAnimator37.Rig rig;
        AimBlast(KeyframeAnimation data, CloneAnimator37.Rig rig, int startTick) {
            super(data, startTick);
            this.rig = rig;
        }
        @Override
        public Vec3f get3DTransform(String part, TransformType type, float tick, Vec3f value) {
            if (!"head".equals(part) || type != TransformType.ROTATION) {
                return super.get3DTransform(part, type, tick, value);
            }
            // Sampling the head with a zero default makes the clip's pitch an offset on top of the
            // aim; the clip's yaw is dropped for the net head yaw and its roll is kept.
            // 0.017453292 is pi/180, so pitchDeg 30 adds about 0.5236.
            Vec3f animated = super.get3DTransform(part, type, tick, Vec3f.ZERO);
            return new Vec3f(animated.getX() + rig.pitchDeg * 0.017453292F,
                    rig.netHeadYawDeg * 0.017453292F,
                    animated.getZ());
        }
    }


    // --- Solar reference pose -------------------------------------------
    // Helper for interpolation between rotation values

    static float mix(float from, float to, float t) {
        // Linear interpolation: t 0 gives from, t 1 gives to, and values outside 0..1 extrapolate;
        // mix(2, 6, 0.25) is 3.
        return from + (to - from) * t;
    }

    /**
     * Index 0 is the absorb pose and index 1 the vertical-flight pose; old holds each weight from
     * the previous tick and weight the current one, and rendering interpolates between them.
     */
    static final class Solar implements IAnimation {
        /**
         * Ticks the absorb pose persists after absorbing stops while the clone stays nearly still.
         */
        static final int HOLD_TICKS = 6;
        /**
         * Ticks the clone must be airborne before the vertical pose may begin.
         */
        static final int AIRBORNE_GRACE = 2;
        /**
         * Per-tick weight steps: the absorb pose takes 12 ticks to fade in and 8 to fade out; the
         * vertical pose takes 8 either way.
         */
        private static final float IN_SOLAR = 1.0F / 12.0F;
        private static final float OUT_SOLAR = 1.0F / 8.0F;
        private static final float IN_VERTICAL = 1.0F / 8.0F;
        private static final float OUT_VERTICAL = 1.0F / 8.0F;

        private final CloneAnimator37.Rig rig;
        private int airborne;
        private int hold;
        private final float[] old = new float[2];
        private final float[] weight = new float[2];
        private final Frame solarFrame = new Frame();
        private final Frame verticalFrame = new Frame();
        private final Frame blended = new Frame();
        private final float[] scratch = new float[3];
        /**
         * NaN never equals any stamp, so the first render always builds the frames.
         */
        private double cachedTime = Double.NaN;

        Solar(CloneAnimator37.Rig rig) {
            this.rig = rig;
        }

        /**
         * Zeroes weights and counters so both poses vanish at once with no fade.
         */
        void reset() {
            old[0] = weight[0] = old[1] = weight[1] = 0.0F;
            hold = 0;
            airborne = 0;
        }

        /**
         * Runs once per tick; the decisive action numbers suppress both poses.
         */
        void update() {
            int action = rig.action;
            boolean decisive = action == 3 || action == 4 || action == 7 || action == 9
                    || action == 8 || action == 10;
            boolean absorb = rig.absorbing;
            // While absorbing, hold reloads to 6; afterwards each tick with squared speed at most
            // 0.09 (speed 0.3) counts down and keeps the pose, while any faster motion ends the
            // hold at once.
            if (absorb) {
                hold = HOLD_TICKS;
            } else if (hold > 0) {
                double motion = rig.velX * rig.velX + rig.velY * rig.velY + rig.velZ * rig.velZ;
                if (motion > 0.09) {
                    hold = 0;
                } else {
                    hold--;
                    absorb = true;
                }
            }
            boolean alive = rig.alive;
            boolean solarWanted = alive && !decisive && absorb;
            boolean laser = CloneAnimator37.laser(action) || CloneAnimator37.breath(action);
            // Counts consecutive flying, off-ground ticks, capped at 100; landing resets it to 0.
            airborne = rig.flying && !rig.onGround ? Math.min(airborne + 1, 100) : 0;
            // Needs no absorb pose, which takes priority, no decisive, laser or breath action,
            // more than 2 airborne ticks, scaled upward speed over 0.06 (velY above about 0.098)
            // and squared horizontal speed under 0.012.
            boolean verticalWanted = alive && !solarWanted && !decisive && !laser && rig.flying
                    && airborne > AIRBORNE_GRACE && rig.velY * 0.6122448979591837D > 0.06
                    && rig.velX * rig.velX + rig.velZ * rig.velZ < 0.012;
            boolean[] wanted = new boolean[] { solarWanted, verticalWanted };
            for (int i = 0; i < 2; i++) {
                // The previous weight is saved before stepping; the step stops exactly at the
                // target, so a rising absorb weight reaches 1 after 12 ticks and stays there.
                old[i] = weight[i];
                float target = wanted[i] ? 1.0F : 0.0F;
                float rate = i == 0 ? (wanted[i] ? IN_SOLAR : OUT_SOLAR) : (wanted[i] ? IN_VERTICAL : OUT_VERTICAL);
                weight[i] = target > weight[i]
                        ? Math.min(target, weight[i] + rate)
                        : Math.max(target, weight[i] - rate);
            }
        }

        /**
         * Interpolates between the last and current tick weights by the partial tick, then applies
         * 3r² - 2r³; raw 0.25 gives 0.15625 and raw 0.5 stays 0.5.
         */
        float amount(int index, float tick) {
            float raw = mix(old[index], weight[index], tick);
            return raw * raw * (3.0F - 2.0F * raw);
        }

        @Override
        public boolean isActive() {
            // Checking both old and current weights keeps the layer active until a fade-out has
            // fully played; a dead clone is never active.
            return rig.alive && weight[0] + weight[1] + old[0] + old[1] > 0.0001F;
        }

        @Override
        public void setupAnim(float tick) {
        }

        @Override
        public Vec3f get3DTransform(String part, TransformType type, float tick, Vec3f base) {
            float solar = amount(0, tick);
            float vertical = amount(1, tick);
            float total = solar + vertical;
            if (total < 0.0001F) {
                return base;
            }
            // The summed weight, capped at 1, sets overall strength while blend splits the pose by
            // relative weight: absorb 0.3 and vertical 0.1 give a 75/25 pose applied at 0.4.
            float weightValue = Math.min(1.0F, total);
            // Frames are rebuilt once per distinct game time plus partial tick and reused for
            // every part queried at that stamp.
            double stamp = (double) rig.gameTime + tick;
            if (stamp != cachedTime) {
                cachedTime = stamp;
                solarFrame.solar(stamp);
                verticalFrame.vertical();
                blended.blend(solarFrame, solar, verticalFrame, vertical);
                // Render counters count only frames where a pose has visible weight.
                if (solar > 0.01F) {
                    CloneAnimator37.solarFrames++;
                }
                if (vertical > 0.01F) {
                    CloneAnimator37.verticalFrames++;
                }
            }
            // Parts and types the frame does not drive keep the base transform.
            if (!blended.value(part, type, scratch)) {
                return base;
            }
            return new Vec3f(mix(base.getX(), scratch[0], weightValue),
                    mix(base.getY(), scratch[1], weightValue),
                    mix(base.getZ(), scratch[2], weightValue));
        }
    }

    /**
     * One full pose as plain floats; value maps the fields to parts, axes and transform types.
     */
    static final class Frame {
        float body;
        float bodyY;
        float bodyBend;
        float head;
        float armR;
        float armL;
        float yawR;
        float yawL;
        float rollR;
        float rollL;
        float bendR;
        float bendL;
        float legR;
        float legL;
        /**
         * Leg rolls default to plus and minus 0.015, and clear restores these rather than zero, so
         * a cleared frame still splays the legs slightly.
         */
        float legRollR = 0.015F;
        float legRollL = -0.015F;
        float kneeR;
        float kneeL;

        void clear() {
            body = bodyY = bodyBend = head = 0.0F;
            armR = armL = 0.0F;
            yawR = yawL = 0.0F;
            rollR = rollL = 0.0F;
            bendR = bendL = 0.0F;
            legR = legL = 0.0F;
            legRollR = 0.015F;
            legRollL = -0.015F;
            kneeR = kneeL = 0.0F;
        }

        /**
         * Two sines drive the motion: breath with period about 78.5 ticks and polar about 139.6
         * ticks with a 1.3 phase offset; left and right values mirror each other.
         */
        void solar(double tick) {
            clear();
            float breath = (float) Math.sin(tick * 0.08D);
            float polar = (float) Math.sin(tick * 0.045D + 1.3D);
            body = -0.12F + breath * 0.012F;
            bodyY = breath * 0.025F;
            bodyBend = -0.24F - breath * 0.02F;
            head = -0.55F - breath * 0.03F;
            armR = 0.22F + polar * 0.02F;
            armL = 0.22F - polar * 0.02F;
            rollR = 1.68F + breath * 0.04F;
            rollL = -1.68F - breath * 0.04F;
            yawR = -0.35F;
            yawL = 0.35F;
            bendR = bendL = -0.08F;
            legR = 0.10F + polar * 0.015F;
            legL = 0.05F - polar * 0.015F;
            legRollR = 0.05F;
            legRollL = -0.05F;
            kneeR = 0.14F;
            kneeL = 0.10F;
        }

        /**
         * A fixed pose with arms raised overhead; it takes no time input, so every call gives the
         * same values.
         */
        void vertical() {
            clear();
            head = -0.48F;
            armR = -2.80F;
            armL = -2.55F;
            rollR = 0.10F;
            rollL = -0.10F;
            bendR = -0.20F;
            bendL = -0.32F;
            legR = legL = -0.08F;
            kneeR = kneeL = 0.18F;
        }

        /**
         * Weights are normalised to sum to 1; Solar calls this only after its 0.0001 total check,
         * since a zero total would give NaN.
         */
        void blend(Frame first, float firstWeight, Frame second, float secondWeight) {
            float total = firstWeight + secondWeight;
            float a = firstWeight / total;
            float b = secondWeight / total;
            body = first.body * a + second.body * b;
            bodyY = first.bodyY * a + second.bodyY * b;
            bodyBend = first.bodyBend * a + second.bodyBend * b;
            head = first.head * a + second.head * b;
            armR = first.armR * a + second.armR * b;
            armL = first.armL * a + second.armL * b;
            yawR = first.yawR * a + second.yawR * b;
            yawL = first.yawL * a + second.yawL * b;
            rollR = first.rollR * a + second.rollR * b;
            rollL = first.rollL * a + second.rollL * b;
            bendR = first.bendR * a + second.bendR * b;
            bendL = first.bendL * a + second.bendL * b;
            legR = first.legR * a + second.legR * b;
            legL = first.legL * a + second.legL * b;
            legRollR = first.legRollR * a + second.legRollR * b;
            legRollL = first.legRollL * a + second.legRollL * b;
            kneeR = first.kneeR * a + second.kneeR * b;
            kneeL = first.kneeL * a + second.kneeL * b;
        }

        /**
         * Zeroes output first, then returns false for anything it does not drive so the caller
         * keeps the base; torso returns true with zeros, pulling it toward zero instead of leaving
         * it at the base.
         */
        boolean value(String part, TransformType type, float[] output) {
            output[0] = output[1] = output[2] = 0.0F;
            if (type == TransformType.POSITION) {
                if (!part.equals("body")) {
                    return false;
                }
                output[1] = bodyY;
                return true;
            }
            if (type == TransformType.BEND) {
                switch (part) {
                    case "rightArm" -> output[1] = bendR;
                    case "leftArm" -> output[1] = bendL;
                    case "rightLeg" -> output[1] = kneeR;
                    case "leftLeg" -> output[1] = kneeL;
                    case "body" -> output[1] = bodyBend;
                    case "torso" -> {
                    }
                    default -> {
                        return false;
                    }
                }
                return true;
            }
            // Types other than position, bend and rotation are left alone.
            if (type != TransformType.ROTATION) {
                return false;
            }
            switch (part) {
                case "body" -> output[0] = body;
                case "torso" -> {
                }
                case "head" -> output[0] = head;
                case "rightArm" -> {
                    output[0] = armR;
                    output[1] = yawR;
                    output[2] = rollR;
                }
                case "leftArm" -> {
                    output[0] = armL;
                    output[1] = yawL;
                    output[2] = rollL;
                }
                case "rightLeg" -> {
                    output[0] = legR;
                    output[2] = legRollR;
                }
                case "leftLeg" -> {
                    output[0] = legL;
                    output[2] = legRollL;
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    // Thunderclap clip: lower-body keys are weighted by how grounded the clone
    // is, the head keeps its aim plus a short nod, and a broken clap fades out
    // from the last shown frame.

    static final class Clap implements IAnimation {
        /**
         * Clip ages are in ticks: fade in over 2, full weight through 20, fade out over 3 more, so
         * the clip shows for ages below 23.
         */
        static final float END = 20.0F;
        static final float FADE_IN = 2.0F;
        static final float FADE_OUT = 3.0F;
        static final float CANCEL_TICKS = 3.0F;
        /**
         * Nod of 0.08 that rises from 6.5 to a peak at 8.5 and falls back by 12.5.
         */
        static final float NOD = 0.08F;
        static final float NOD_START = 6.5F;
        static final float NOD_PEAK = 8.5F;
        static final float NOD_END = 12.5F;
        /**
         * Ground weight moves a third per tick, so a full change takes 3 ticks.
         */
        static final float GROUND_STEP = 1.0F / 3.0F;

        // Action ticks that pass before the clip starts.
        static final float CLIP_OFFSET = 4.0F;

        private final CloneAnimator37.Rig rig;
        private final CloneHeat40.Sampler clip = new CloneHeat40.Sampler("thunderclap");
        private float ground = 1.0F;
        private float oldGround = 1.0F;
        /**
         * lastAge is the clip age seen by update, lastShownAge the age last rendered, heldAge the
         * age frozen when a fade starts and cancelStart the game time it started.
         */
        private float lastAge = -1.0F;
        private float lastShownAge = -1.0F;
        private boolean cancelling;
        private float heldAge;
        private long cancelStart;

        Clap(CloneAnimator37.Rig rig) {
            this.rig = rig;
        }

        /**
         * Snaps the ground weight to the current state with no blend and clears all tracking.
         */
        void reset() {
            ground = oldGround = rig.onGround && !rig.flying ? 1.0F : 0.0F;
            lastAge = -1.0F;
            lastShownAge = -1.0F;
            cancelling = false;
        }

        /**
         * Returns -1 when not clapping or dead, -0.5 during the first 4 action ticks, otherwise
         * action age minus 4; an action age of 10.5 gives 6.5.
         */
        float age(float partial) {
            if (rig.action != 8 || !rig.alive) {
                return -1.0F;
            }
            float age = rig.actionAge(partial) - CLIP_OFFSET;
            // -0.5 marks the clap action before the clip has started.
            return age < 0.0F ? -0.5F : age;
        }

        /**
         * Runs once per tick, stepping ground with its previous value kept for interpolation.
         */
        void update() {
            boolean grounded = rig.onGround && !rig.flying;
            oldGround = ground;
            ground = grounded ? Math.min(1.0F, ground + GROUND_STEP) : Math.max(0.0F, ground - GROUND_STEP);
            float age = age(0.0F);
            long gameTime = rig.gameTime;
            if (age >= 0.0F) {
                // The age went backwards, so the clap restarted.
                if (age < lastAge) {
                    lastShownAge = -1.0F;
                }
                lastAge = age;
                // A running clip ends any cancel fade, so a new clap takes over at once.
                cancelling = false;
            } else if (age > -1.0F) {
                // In the pre-clip phase tracking resets, so no fade from an earlier clap can
                // begin.
                lastAge = lastShownAge = -1.0F;
            } else {
                cancel(gameTime);
                // End the cancel fade on the tick grid.
                if (cancelling && gameTime - cancelStart >= (long) CANCEL_TICKS) {
                    cancelling = false;
                }
            }
        }

        /**
         * Starts one fade only if the clip was inside its window and a frame was shown, freezing
         * the last shown age; tracking is cleared on every call so later calls cannot start it
         * again.
         */
        private void cancel(long gameTime) {
            // Start the fade only when a clap was running and a frame was shown.
            if (!cancelling && lastAge >= 0.0F && lastAge < END + FADE_OUT && lastShownAge >= 0.0F) {
                cancelling = true;
                cancelStart = gameTime;
                heldAge = lastShownAge;
            }
            lastAge = lastShownAge = -1.0F;
        }

        /**
         * Ground weight for a render frame, built from the previous and current tick values and
         * the partial tick, then shaped by CloneAnimator37.smooth.
         */
        float ground(float partial) {
            return CloneAnimator37.smooth(Mth.m_14179_(partial, oldGround, ground));
        }

        static boolean lowerBody(String part) {
            return "body".equals(part) || "rightLeg".equals(part) || "leftLeg".equals(part);
        }

        /**
         * Zero outside 0 to 23; rises by smoothing age over 2, holds 1 through 20, then falls; at
         * 21.5 the fraction 0.5 is smoothed and subtracted from 1.
         */
        static float weight(float age) {
            if (age < 0.0F || age >= END + FADE_OUT) {
                return 0.0F;
            }
            if (age < FADE_IN) {
                return CloneAnimator37.smooth(age / FADE_IN);
            }
            return age <= END ? 1.0F : 1.0F - CloneAnimator37.smooth((age - END) / FADE_OUT);
        }

        static float nod(float age) {
            if (age <= NOD_START || age >= NOD_END) {
                return 0.0F;
            }
            return age < NOD_PEAK
                    ? NOD * CloneAnimator37.smooth((age - NOD_START) / (NOD_PEAK - NOD_START))
                    : NOD * (1.0F - CloneAnimator37.smooth((age - NOD_PEAK) / (NOD_END - NOD_PEAK)));
        }

        @Override
        public boolean isActive() {
            float age = age(0.0F);
            // The lastAge term keeps the layer active on the tick the clap ends, before update has
            // called cancel.
            return (age >= 0.0F && age < END + FADE_OUT) || cancelling
                    || (lastAge >= 0.0F && lastAge < END + FADE_OUT);
        }

        @Override
        public void setupAnim(float tick) {
        }

        @Override
        public Vec3f get3DTransform(String part, TransformType type, float tick, Vec3f base) {
            float age = age(tick);
            float fadeOut = 1.0F;
            if (age < 0.0F || age >= END + FADE_OUT) {
                // Hold the last shown frame while the cancel fade runs.
                if (!cancelling) {
                    return base;
                }
                age = heldAge;
                // Fades over 3 ticks from cancelStart including the partial tick; 1.5 ticks in,
                // the fraction is 0.5 before smoothing.
                fadeOut = 1.0F - CloneAnimator37.smooth(((float) (rig.gameTime - cancelStart) + tick) / CANCEL_TICKS);
                if (fadeOut <= 0.0F) {
                    return base;
                }
            } else {
                // Only ages actually rendered are recorded, so a cancel always holds a frame that
                // was seen.
                lastShownAge = age;
            }
            if (!clip.seek(age)) {
                return base;
            }
            float weight = weight(age) * fadeOut;
            if ("head".equals(part)) {
                // Head position shrinks toward the origin by the weight; at full weight it is
                // zero.
                if (type == TransformType.POSITION) {
                    float keep = 1.0F - weight;
                    return new Vec3f(base.getX() * keep, base.getY() * keep, base.getZ() * keep);
                }
                if (type != TransformType.ROTATION) {
                    return base;
                }
                // The head keeps its aim, adds the clip's grounded body lean and the nod.
                float bodyPitch = (float) clip.get("body", TransformType.ROTATION, Vec3f.ZERO).getX()
                        * weight(age) * ground(tick);
                float nod = nod(age);
                float pitch = rig.pitchDeg * 0.017453292F + bodyPitch + nod;
                float yaw = rig.netHeadYawDeg * 0.017453292F;
                Vec3f head = new Vec3f(Mth.m_14036_(pitch, -1.6F, 1.6F), yaw, 0.0F);
                CloneAnimator37.lastClapNod = nod;
                return fadeOut >= 1.0F ? head : CloneAnimator37.lerp(base, head, fadeOut);
            }
            if ("body".equals(part) && type == TransformType.ROTATION) {
                CloneAnimator37.clapFrames++;
                CloneAnimator37.lastClapAge = age;
            }
            // Body and legs are also scaled by groundedness, so an airborne clap moves only the
            // upper body; at full weight the clip value is returned as is.
            float keyed = weight * (lowerBody(part) ? ground(tick) : 1.0F);
            Vec3f value = clip.get(part, type, base);
            return keyed >= 1.0F ? value : CloneAnimator37.lerp(base, value, keyed);
        }
    }
}
