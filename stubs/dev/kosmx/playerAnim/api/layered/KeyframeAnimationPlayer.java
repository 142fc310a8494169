// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation.KeyFrame;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation.StateCollection;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.List;

/**
 * Plays a clip: one tick per game tick. Enabled channels replace the incoming value with the
 * clip's (interpolated between frames with the frame's ease); channels the clip doesn't drive
 * keep the incoming value. After endTick a single clip eases back to the incoming pose until
 * stopTick, then stops; a looped clip jumps back to returnToTick. The sub-tick position is the
 * one given to {@link #setupAnim} for the frame.
 */
public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;
    private boolean isRunning = true;
    private float tickDelta;

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int startTick) {
        this.data = animation;
        this.currentTick = startTick;
    }

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this(animation, 0);
    }

    @Override
    public void tick() {
        if (!isRunning) return;
        currentTick++;
        if (data.isInfinite && currentTick > data.endTick) {
            currentTick = data.returnToTick;
        } else if (!data.isInfinite && currentTick >= data.stopTick) {
            isRunning = false;
        }
    }

    @Override
    public boolean isActive() {
        return isRunning;
    }

    @Override
    public void setupAnim(float tickDelta) {
        this.tickDelta = tickDelta;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        StateCollection part = data.getPart(modelName);
        if (part == null || !isRunning) return value0;
        float t = currentTick + this.tickDelta;
        return switch (type) {
            case POSITION -> new Vec3f(sample(part.x, t, value0.getX()), sample(part.y, t, value0.getY()),
                    sample(part.z, t, value0.getZ()));
            case ROTATION -> new Vec3f(sample(part.pitch, t, value0.getX()), sample(part.yaw, t, value0.getY()),
                    sample(part.roll, t, value0.getZ()));
            case BEND -> new Vec3f(sample(part.bendDirection, t, value0.getX()), sample(part.bend, t, value0.getY()),
                    value0.getZ());
        };
    }

    private float sample(StateCollection.State state, float t, float base) {
        List<KeyFrame> frames = state.getKeyFrames();
        if (!state.isEnabled() || frames.isEmpty()) return base;
        if (!data.isInfinite && t > data.endTick) {
            float at = valueAt(frames, data.endTick, base);
            int fade = data.stopTick - data.endTick;
            if (fade <= 0) return base;
            float k = Math.min(1f, (t - data.endTick) / fade);
            return at + (base - at) * k;
        }
        return valueAt(frames, t, base);
    }

    /** Before the first frame: from the incoming value at beginTick; after the last: held. */
    private float valueAt(List<KeyFrame> frames, float t, float base) {
        KeyFrame prev = null;
        for (KeyFrame f : frames) {
            if (f.tick() > t) {
                float fromTick = prev == null ? Math.min(data.beginTick, f.tick()) : prev.tick();
                float fromValue = prev == null ? base : prev.value();
                if (f.tick() <= fromTick) return f.value();
                float p = (t - fromTick) / (f.tick() - fromTick);
                var ease = data.isEasingBefore || prev == null ? f.ease() : prev.ease();
                return fromValue + (f.value() - fromValue) * ease.invoke(Math.max(0f, Math.min(1f, p)));
            }
            prev = f;
        }
        return prev.value();
    }
}
