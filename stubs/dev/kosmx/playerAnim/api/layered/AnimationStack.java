// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.AnimationStack, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Layers by priority: sampling runs them from the lowest priority to the highest, each active
 * layer getting the previous result, so a higher layer overrides what is below it.
 */
public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {
    }

    private final List<Layer> layers = new ArrayList<>();

    /** Layers of the same priority stay in the order they were added (the sort is stable). */
    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    @Override
    public void tick() {
        for (Layer l : new ArrayList<>(layers)) {
            if (l.animation.isActive()) l.animation.tick();
        }
    }

    @Override
    public boolean isActive() {
        for (Layer l : layers) {
            if (l.animation.isActive()) return true;
        }
        return false;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        Vec3f value = value0;
        for (Layer l : layers) {
            if (l.animation.isActive()) value = l.animation.get3DTransform(modelName, type, tickDelta, value);
        }
        return value;
    }

    @Override
    public void setupAnim(float tickDelta) {
        for (Layer l : layers) {
            if (l.animation.isActive()) l.animation.setupAnim(tickDelta);
        }
    }

    /** The mode of the highest active layer that has one. */
    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            IAnimation a = layers.get(i).animation;
            if (!a.isActive()) continue;
            FirstPersonMode mode = a.getFirstPersonMode(tickDelta);
            if (mode != FirstPersonMode.NONE) return mode;
        }
        return FirstPersonMode.NONE;
    }
}
