/*
 * Smooths the model-part pose of living entities on the client and, for flying SupermanClone27
 * clones, chooses a flight clip whose pose replaces the rotations of the main parts. apply() first
 * writes the clip pose, then eases every position and rotation channel of ten parts toward the
 * newly set values, so per-entity state survives between frames. tilt() does the same for a single
 * roll value. All state sits in WeakHashMaps keyed by entity, so entries go away once an entity is
 * otherwise unreferenced.
 */
package dev.brivilia.client;

import dev.brivilia.clone27.SupermanClone27;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Client-only pose smoothing and flight-clip selection. */
public final class CloneSmooth33 {
    static final int PART_COUNT = 10;
    private static final double DAMPING = 0.24;

    private static final Map<LivingEntity, State> POSES = new WeakHashMap<>();
    private static final Map<LivingEntity, float[]> TILTS = new WeakHashMap<>();
    private static final Map<LivingEntity, Mode> MODES = new WeakHashMap<>();

    private CloneSmooth33() {
    }

    /**
     * Non-finite input snaps to the target, or to 0 if that is also non-finite, and a zero or
     * negative step leaves the value unchanged; angle gaps are wrapped into [-π, π] so rotations
     * take the short way.
     */
    public static float follow(float current, float target, float gameTicks, boolean angle) {
        if (!Float.isFinite(current) || !Float.isFinite(target)) {
            return Float.isFinite(target) ? target : 0f;
        }
        if (!Float.isFinite(gameTicks) || gameTicks <= 0f) {
            return current;
        }
        float difference = target - current;
        if (angle) {
            difference = (float) Math.atan2(Math.sin(difference), Math.cos(difference));
        }
        // Exponential easing that does not depend on frame rate: one tick covers 1 - e^-0.24 ≈ 21%
        // of the gap, and steps are capped at 4 ticks (≈ 62%) so a long pause cannot overshoot.
        float blend = (float) (1d - Math.exp(-DAMPING * Math.min(gameTicks, 4f)));
        return current + difference * blend;
    }

    public static int flightClip(LivingEntity entity) {
        if (!(entity instanceof SupermanClone27 clone) || !clone.flying()) {
            return -1;
        }
        int action = clone.action();
        // Only actions 0, 12, 13 and 16 use flight clips; others return -1 and keep the regular
        // pose.
        if (action != 0 && action != 12 && action != 13 && action != 16) {
            return -1;
        }

        Vec3 velocity = clone.m_20184_();
        double speed = Math.hypot(velocity.f_82479_, velocity.f_82481_);
        double yaw = Math.toRadians(clone.m_146908_());
        // Forward velocity along the facing yaw; below -0.055 (backing off) it selects clip 3.
        double forward = -Math.sin(yaw) * velocity.f_82479_ + Math.cos(yaw) * velocity.f_82481_;
        int clip;
        // Clip 0 below 0.035 horizontal speed, 3 when backing, 1 below 0.26; faster flight picks 4
        // or 5 when the wrapped difference between m_146908_ and f_20883_ exceeds 7 degrees either
        // way, else 2.
        if (speed < 0.035d) {
            clip = 0;
        } else if (forward < -0.055d) {
            clip = 3;
        } else if (speed < 0.26d) {
            clip = 1;
        } else {
            float turn = (clone.m_146908_() - clone.f_20883_) % 360f;
            if (turn > 180f) {
                turn -= 360f;
            }
            if (turn < -180f) {
                turn += 360f;
            }
            clip = turn < -7f ? 4 : turn > 7f ? 5 : 2;
        }
        // Hysteresis: a changed clip is accepted only once four ticks have passed since the last
        // switch, so a switch at tick 100 blocks another until tick 104.
        Mode mode = MODES.computeIfAbsent(clone, ignored -> new Mode(clip, clone.f_19797_));
        if (clip != mode.clip && clone.f_19797_ - mode.at >= 4) {
            mode.clip = clip;
            mode.at = clone.f_19797_;
        }
        return mode.clip;
    }

    public static void apply(HumanoidModel<?> model, LivingEntity entity, float age,
            ModelPart exoLeft, ModelPart exoRight, ModelPart chestCore, ModelPart backPlates) {
        if (model == null || entity == null || !Float.isFinite(age)) {
            return;
        }

        // Index order fixes each part's six-value slot in State.values; the last four may be null
        // and are then skipped.
        ModelPart[] parts = {model.f_102808_, model.f_102810_, model.f_102811_,
                model.f_102812_, model.f_102813_, model.f_102814_,
                exoLeft, exoRight, chestCore, backPlates};
        int clip = flightClip(entity);
        if (clip >= 0) {
            float[] pose = CloneFlightClips35.sample(clip, age);
            // Pose segments are three values each; apply writes segments 1 to 6, while tilt reads
            // index 0 as the roll.
            put(model.f_102808_, pose, 2);
            put(model.f_102810_, pose, 1);
            put(model.f_102811_, pose, 3);
            put(model.f_102812_, pose, 4);
            put(model.f_102813_, pose, 5);
            put(model.f_102814_, pose, 6);
            if (exoLeft != null) {
                exoLeft.f_104203_ = clip == 2 ? 0.025f : 0.12f;
            }
            if (exoRight != null) {
                exoRight.f_104203_ = clip == 2 ? 0.025f : 0.12f;
            }
            if (chestCore != null) {
                chestCore.f_104203_ = clip == 3 ? 0.42f : 0.09f;
            }
            if (backPlates != null) {
                backPlates.f_104203_ = 0.08f;
            }
        }

        State state = POSES.get(entity);
        // Smoothing restarts with a snap to the raw values when there is no state, when age moved
        // backward, or when more than four ticks passed, so a reloaded or long-unseen entity does
        // not glide in from a stale pose.
        boolean first = state == null || age < state.time || age - state.time > 4f;
        if (state == null) {
            state = new State();
            POSES.put(entity, state);
        }
        float delta = first ? 0f : age - state.time;
        for (int i = 0; i < parts.length; i++) {
            ModelPart part = parts[i];
            if (part == null) {
                continue;
            }
            float[] raw = {part.f_104200_, part.f_104201_, part.f_104202_,
                    part.f_104203_, part.f_104204_, part.f_104205_};
            for (int channel = 0; channel < raw.length; channel++) {
                int offset = i * 6 + channel;
                // Channels 0 to 2 ease linearly and channels 3 to 5 ease as angles; snapped values
                // that are non-finite become 0.
                state.values[offset] = first
                        ? Float.isFinite(raw[channel]) ? raw[channel] : 0f
                        : follow(state.values[offset], raw[channel], delta, channel >= 3);
            }
            int offset = i * 6;
            part.f_104200_ = state.values[offset];
            part.f_104201_ = state.values[offset + 1];
            part.f_104202_ = state.values[offset + 2];
            part.f_104203_ = state.values[offset + 3];
            part.f_104204_ = state.values[offset + 4];
            part.f_104205_ = state.values[offset + 5];
        }
        state.time = age;
        // Runs after smoothing so f_102809_ takes its values from the already smoothed f_102808_.
        if (model.f_102809_ != null && model.f_102808_ != null) {
            model.f_102809_.m_104315_(model.f_102808_);
        }
    }

    /**
     * Copies the three values at segment * 3 onward into the part's last three channels; segment 6
     * needs a pose of at least 21 values.
     */
    private static void put(ModelPart part, float[] pose, int segment) {
        if (part != null) {
            part.f_104203_ = pose[segment * 3];
            part.f_104204_ = pose[segment * 3 + 1];
            part.f_104205_ = pose[segment * 3 + 2];
        }
    }

    public static float tilt(float rawRoll, LivingEntity entity, float partialTick) {
        float age = entity.f_19797_ + partialTick;
        if (!Float.isFinite(age)) {
            return 0f;
        }
        int clip = flightClip(entity);
        float roll = clip >= 0 ? CloneFlightClips35.sample(clip, age)[0] : rawRoll;
        if (!Float.isFinite(roll)) {
            roll = 0f;
        }
        float[] state = TILTS.get(entity);
        // Same restart rule as apply; state holds [last age, smoothed roll].
        if (state == null || age < state[0] || age - state[0] > 4f) {
            TILTS.put(entity, new float[] {age, roll});
            return roll;
        }
        state[1] = follow(state[1], roll, age - state[0], true);
        state[0] = age;
        return state[1];
    }

    static final class State {
        float time;
        /**
         * Six channels for each of the PART_COUNT parts, laid out part by part.
         */
        final float[] values = new float[PART_COUNT * 6];
    }

    static final class Mode {
        /**
         * at is the entity tick when clip last changed, for the four-tick hold.
         */
        int clip;
        int at;

        Mode(int clip, int at) {
            this.clip = clip;
            this.at = at;
        }
    }
}
