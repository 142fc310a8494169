// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, written for this mod from its callers; not the real class.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The client's copy of the level: it shares blocks, time and rules with the server's level (what the
 * chunk packets would carry) and holds the client's own entities, which the game's mirror keeps in step
 * with the server's (see {@link ClientPacketListener}).
 */
public class ClientLevel extends Level {
    private final Minecraft minecraft;

    public ClientLevel(Minecraft minecraft, Level serverLevel) {
        super(true, serverLevel);
        this.minecraft = minecraft;
    }

    /** players: the client's players (the local one and the remote ones). */
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return entityList();
    }

    /** getSkyDarken: the sky's brightness, 0.2 at night to 1 at noon, dimmed by rain and thunder. */
    public float m_104805_(float partialTick) {
        float angle = m_46942_(partialTick);
        float g = 1.0F - ((float) Math.cos(angle * Math.PI * 2.0) * 2.0F + 0.2F);
        g = Math.max(0.0F, Math.min(1.0F, g));
        g = 1.0F - g;
        g *= 1.0F - m_46722_(partialTick) * 5.0F / 16.0F;
        g *= 1.0F - m_46661_(partialTick) * 5.0F / 16.0F;
        return g * 0.8F + 0.2F;
    }

    /** getSkyFlashTime: ticks of lightning flash left; the stand-in's sky has no lightning. */
    public int m_104819_() {
        return 0;
    }

    /** A sound the local player makes is heard at once; others come from the server. */
    @Override
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        if (player != null && player == minecraft.f_91074_) m_7785_(x, y, z, sound, source, volume, pitch, false);
    }

    /** playLocalSound */
    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                        boolean distanceDelay) {
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch,
                RandomSource.m_216335_(f_46441_.m_188505_()), x, y, z));
    }

    /** addParticle */
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        minecraft.f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }

    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z,
                        double dx, double dy, double dz) {
        minecraft.f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }
}
