// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.data.KeyframeAnimation, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.core.data;

import dev.kosmx.playerAnim.core.util.Ease;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A clip: per body part, channels of keyframes (tick, value, ease). It plays from beginTick to
 * endTick; a looped clip then jumps back to returnToTick, a single one eases back to the pose below
 * until stopTick.
 */
public final class KeyframeAnimation {
    public final int beginTick;
    public final int endTick;
    public final int stopTick;
    /** Looped: it never ends by itself. */
    public final boolean isInfinite;
    public final int returnToTick;
    /** Whether a segment between two frames uses the ease of its later frame (else its earlier one). */
    public final boolean isEasingBefore;
    private final Map<String, StateCollection> bodyParts;

    private KeyframeAnimation(AnimationBuilder b) {
        this.beginTick = b.beginTick;
        this.endTick = b.endTick;
        this.stopTick = Math.max(b.stopTick, b.endTick);
        this.isInfinite = b.isLooped;
        this.returnToTick = b.returnTick;
        this.isEasingBefore = b.isEasingBefore;
        this.bodyParts = Collections.unmodifiableMap(new LinkedHashMap<>(b.bodyParts));
    }

    /** The part's channels, or null when the clip has none for it. */
    public StateCollection getPart(String partID) {
        return bodyParts.get(partID);
    }

    public static final class AnimationBuilder {
        public String name;
        public int beginTick;
        public int endTick;
        public int stopTick;
        public boolean isLooped;
        public int returnTick;
        public boolean isEasingBefore;
        private final Map<String, StateCollection> bodyParts = new LinkedHashMap<>();

        public AnimationBuilder(AnimationFormat format) {
        }

        public StateCollection getOrCreatePart(String name) {
            return bodyParts.computeIfAbsent(name, n -> new StateCollection());
        }

        public KeyframeAnimation build() {
            return new KeyframeAnimation(this);
        }
    }

    /** The channels of one body part. */
    public static final class StateCollection {
        public final State x = new State();
        public final State y = new State();
        public final State z = new State();
        public final State pitch = new State();
        public final State yaw = new State();
        public final State roll = new State();
        public final State bendDirection = new State();
        public final State bend = new State();

        /** Whether any channel is driven. */
        public boolean isEnabled() {
            return x.isEnabled() || y.isEnabled() || z.isEnabled() || pitch.isEnabled() || yaw.isEnabled()
                    || roll.isEnabled() || bendDirection.isEnabled() || bend.isEnabled();
        }

        /** One channel's keyframes, in tick order. */
        public static final class State {
            private final List<KeyFrame> keyFrames = new ArrayList<>();
            private boolean enabled;

            public boolean isEnabled() {
                return enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            /** Adds a frame; a frame at an already keyed tick replaces it. Returns false for a NaN value. */
            public boolean addKeyFrame(int tick, float value, Ease ease) {
                if (Float.isNaN(value)) return false;
                KeyFrame frame = new KeyFrame(tick, value, ease);
                int i = 0;
                while (i < keyFrames.size() && keyFrames.get(i).tick < tick) i++;
                if (i < keyFrames.size() && keyFrames.get(i).tick == tick) keyFrames.set(i, frame);
                else keyFrames.add(i, frame);
                return true;
            }

            public List<KeyFrame> getKeyFrames() {
                return Collections.unmodifiableList(keyFrames);
            }
        }
    }

    public record KeyFrame(int tick, float value, Ease ease) {
    }
}
