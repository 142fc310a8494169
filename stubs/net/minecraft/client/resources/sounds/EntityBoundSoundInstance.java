// Stand-in for Minecraft's net.minecraft.client.resources.sounds.EntityBoundSoundInstance, written for this mod from its callers; not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/** A sound that follows an entity and stops when the entity is removed. */
public class EntityBoundSoundInstance extends AbstractTickableSoundInstance {
    private final Entity entity;

    public EntityBoundSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, Entity entity, long seed) {
        super(sound, source, RandomSource.m_216335_(seed));
        this.entity = entity;
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        m_7788_();
    }

    @Override
    public void m_7788_() {
        if (entity.m_213877_()) {
            m_119609_();
            return;
        }
        f_119575_ = entity.m_20185_();
        f_119576_ = entity.m_20186_();
        f_119577_ = entity.m_20189_();
    }
}
