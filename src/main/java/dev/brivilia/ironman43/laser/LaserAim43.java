package dev.brivilia.ironman43.laser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Beam ray casts against blocks and living entities. */
public final class LaserAim43 {
    private LaserAim43() {}

    /**
     * block and face are both null unless a block was hit.
     */
    public static final class Hit {
        public Vec3 pos;            // where the beam ends
        public BlockPos block;      // block hit, null on a miss
        public Direction face;
    }

    /** Block-first ray: stops at the first collider, else ends at range. */
    public static Hit aim(Player p, Vec3 eye, Vec3 look, double range) {
        // range is in blocks only when look is a unit vector.
        return line(p, eye, eye.m_82549_(look.m_82490_(range)));
    }

    public static Hit line(Player p, Vec3 eye, Vec3 to) {
        Hit h = new Hit();
        h.pos = to;
        // pos is still set to `to`, so callers always get an end point.
        if (eye.m_82557_(to) < 1.0e-6) return h;     // degenerate segment: no clip
        // Only collision shapes stop the beam, and fluids are passed through.
        BlockHitResult r = p.m_9236_().m_45547_(new ClipContext(eye, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (r.m_6662_() != HitResult.Type.MISS) {
            h.pos = r.m_82450_();
            h.block = r.m_82425_();
            h.face = r.m_82434_();
        }
        return h;
    }

    /** Living entities the segment passes through, or within `radius`
     *  plus their pick radius of it. */
    public static List<LivingEntity> cut(Player p, Vec3 eye, Vec3 to, double radius) {
        List<LivingEntity> out = new ArrayList<>(4);
        // Padded by an extra block beyond radius so entities whose pick radius reaches the segment
        // are still gathered.
        AABB box = new AABB(eye, to).m_82400_(radius + 1.0);
        // The player itself is left out of the search.
        for (Entity e : p.m_9236_().m_6249_(p, box, x -> body(p, x))) {
            AABB bb = e.m_20191_();
            Optional<Vec3> t = bb.m_82371_(eye, to);
            // The eye-inside test is needed because a segment starting inside a box may report no
            // crossing.
            if (t.isPresent() || bb.m_82390_(eye)
                    || bb.m_82400_(radius + e.m_6143_()).m_82371_(eye, to).isPresent())
                out.add((LivingEntity) e);
        }
        return out;
    }

    /** Alive, not a spectator, and not riding with the player. */
    static boolean body(Player p, Entity x) {
        return x instanceof LivingEntity le && le.m_6084_() && !x.m_5833_()
                && !p.m_20365_(x);
    }

}
