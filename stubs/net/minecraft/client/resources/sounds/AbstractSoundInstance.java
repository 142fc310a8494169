// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance, written for this mod from its callers; not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    /** volume */
    protected float f_119573_ = 1.0F;
    /** pitch */
    protected float f_119574_ = 1.0F;
    /** x, y, z */
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    /** looping */
    protected boolean f_119578_;
    /** delay, in ticks, between loops */
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative: positioned from the listener */
    protected boolean f_119582_;

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
    }

    @Override
    public ResourceLocation location() {
        return location;
    }

    @Override
    public double x() {
        return f_119575_;
    }

    @Override
    public double y() {
        return f_119576_;
    }

    @Override
    public double z() {
        return f_119577_;
    }

    @Override
    public float volume() {
        return f_119573_;
    }

    @Override
    public float pitch() {
        return f_119574_;
    }

    @Override
    public boolean looping() {
        return f_119578_;
    }
}
