// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.ModifierLayer, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.List;

/**
 * A layer holding one animation, seen through a chain of modifiers (the first wraps the second
 * ... the last wraps the animation). Finished modifiers drop out on tick.
 */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {
    }

    private void link() {
        for (int i = 0; i < modifiers.size(); i++) {
            modifiers.get(i).setAnim(i + 1 < modifiers.size() ? modifiers.get(i + 1) : animation);
        }
    }

    private IAnimation top() {
        return modifiers.isEmpty() ? animation : modifiers.get(0);
    }

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        link();
    }

    /** Fades from what plays now (or, with fadeFromNothing, from the pose below) to the new animation. */
    public void replaceAnimationWithFade(AbstractFadeModifier fadeModifier, T newAnimation, boolean fadeFromNothing) {
        if (animation != null && animation.isActive() || fadeFromNothing) {
            fadeModifier.setBeginAnimation(animation != null && animation.isActive() ? animation : null);
            modifiers.add(0, fadeModifier);
        }
        setAnimation(newAnimation);
    }

    /** Number of modifiers (running fades). */
    public int size() {
        return modifiers.size();
    }

    public void removeModifier(int idx) {
        modifiers.remove(idx);
        link();
    }

    @Override
    public void tick() {
        IAnimation top = top();
        if (top != null) top.tick();
        if (modifiers.removeIf(AbstractModifier::canRemove)) link();
    }

    @Override
    public boolean isActive() {
        IAnimation top = top();
        return top != null && top.isActive();
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        IAnimation top = top();
        return top == null ? value0 : top.get3DTransform(modelName, type, tickDelta, value0);
    }

    @Override
    public void setupAnim(float tickDelta) {
        IAnimation top = top();
        if (top != null) top.setupAnim(tickDelta);
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        return animation == null ? FirstPersonMode.NONE : animation.getFirstPersonMode(tickDelta);
    }
}
