// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance, written for this mod from its callers; not the real class.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

/** An active effect: kind, ticks left, amplifier and display flags. */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }
    public boolean m_19571_() { return ambient; }
    public boolean m_19572_() { return visible; }
    public boolean m_19575_() { return showIcon; }
    public boolean isInfinite() { return duration == -1; }

    /**
     * Takes over a stronger or longer instance of the same effect. Returns whether anything
     * changed.
     */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // The game keeps the weaker but longer instance as a hidden effect, which comes back when
        // the stronger one runs out; this stub drops it.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.duration > duration || other.isInfinite()) && !isInfinite()) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /** One tick: runs the effect's hook when due, counts down. Returns whether it goes on. */
    public boolean tick(LivingEntity entity) {
        if (duration == 0) return false;
        if (effect.m_6584_(isInfinite() ? 1 : duration, amplifier)) effect.m_6742_(entity, amplifier);
        if (!isInfinite()) duration--;
        return duration != 0;
    }

    @Override
    public int compareTo(MobEffectInstance o) {
        // This stub orders by remaining duration alone, longest first; the game's ordering also
        // weighs the ambient flag.
        return Integer.compare(o.duration, duration);
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
