// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine, written for this mod from its callers; not the real class.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

/** The client's particles, queued by render type; each one that spawns is recorded (GameLog `particle`). */
public class ParticleEngine {
    private static final int MAX_PER_TYPE = 16384;

    /** particles */
    private final Map<ParticleRenderType, Queue<Particle>> f_107289_ = new IdentityHashMap<>();
    private ClientLevel level;

    /** setLevel: a new level starts with no particles. */
    public void m_107342_(ClientLevel level) {
        this.level = level;
        f_107289_.clear();
    }

    /** createParticle: spawns the particle the options describe. */
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        if (level == null) return null;
        GameLog.add("particle", options.m_5942_() + String.format(Locale.ROOT, " at %.2f %.2f %.2f", x, y, z));
        Particle p;
        if (options instanceof DustParticleOptions dust) p = new DustParticle(level, x, y, z, xd, yd, zd, dust);
        else if (options.m_6012_() == ParticleTypes.f_123796_) p = new PlayerCloudParticle(level, x, y, z, xd, yd, zd);
        else p = new Plain(level, x, y, z, xd, yd, zd);
        add(p);
        return p;
    }

    /** Queues a particle under its render type. */
    public void add(Particle particle) {
        Queue<Particle> queue = f_107289_.computeIfAbsent(particle.renderType(), t -> new ArrayDeque<>());
        if (queue.size() >= MAX_PER_TYPE) queue.poll();
        queue.add(particle);
    }

    /** One client tick: each particle ticks; dead ones go. */
    public void tick() {
        for (Queue<Particle> queue : new ArrayList<>(f_107289_.values())) {
            for (Iterator<Particle> it = queue.iterator(); it.hasNext(); ) {
                Particle p = it.next();
                if (p.m_107276_()) p.tick();
                if (!p.m_107276_()) it.remove();
            }
        }
    }

    /** Any other particle kind: drawn from the particle sheet as is. */
    private static final class Plain extends Particle {
        private Plain(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            super(level, x, y, z, xd, yd, zd);
        }

        @Override
        public ParticleRenderType renderType() {
            return ParticleRenderType.f_107430_;
        }
    }
}
