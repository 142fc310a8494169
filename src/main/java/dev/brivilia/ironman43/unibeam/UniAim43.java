package dev.brivilia.ironman43.unibeam;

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

/** Aim and beam hit resolution for the unibeam. */
public final class UniAim43 {

    private UniAim43() {}

    public static final class Hit {
        public Vec3 pos;
        public Entity entity;
        public BlockPos block;
        public Direction face;
    }

    /** What the eye looks at: the nearest block, then the nearest living body on the line (its box grown by 0.3 plus its pick radius; a body that contains the eye counts too). */
    public static Hit aim(Player p, Vec3 eye, Vec3 look, double range) {
        Hit h = new Hit();
        Vec3 far = eye.m_82549_(look.m_82490_(range));
        BlockHitResult bh = p.m_9236_().m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 end = far;
        if (bh.m_6662_() != HitResult.Type.MISS) {
            end = bh.m_82450_();
            h.block = bh.m_82425_();
            h.face = bh.m_82434_();
        }
        h.pos = end;
        // Squared distances throughout; starting at the block hit means bodies behind that block
        // are never picked.
        double best = eye.m_82557_(end);
        // Grown by 1.0 so bodies whose enlarged box reaches the line are still listed.
        AABB box = new AABB(eye, end).m_82400_(1.0);
        for (Entity e : p.m_9236_().m_6249_(p, box, x -> body(p, x))) {
            AABB bb = e.m_20191_();
            Optional<Vec3> exact = bb.m_82371_(eye, end);
            // The grown box (0.3 plus pick radius) is tried only when the line misses the real
            // box, so an exact hit keeps its real entry point.
            Optional<Vec3> loose = exact.isPresent() ? exact : bb.m_82400_(0.3 + e.m_6143_()).m_82371_(eye, end);
            // A body whose box already contains the eye counts as hit at the eye itself, distance
            // 0, so it wins over everything else.
            Vec3 at = loose.orElse(bb.m_82390_(eye) ? eye : null);
            if (at == null) continue;
            if (eye.m_82557_(at) < best) {
                best = eye.m_82557_(at);
                h.entity = e; h.pos = at;
                h.block = null; h.face = null;
            }
        }
        return h;
    }

    /** Resolves the beam from the muzzle to the aim point: it stops at the first block on the line, then takes the nearest living body within the radius, so a body standing in between is hit instead of the aimed one. */
    public static Hit beam(Player p, Vec3 from, Hit aim, double radius) {
        Hit h = new Hit();
        h.pos = aim.pos; h.entity = aim.entity;
        h.block = aim.block; h.face = aim.face;

        // The beam first stops against a block on the line
        Vec3 to = aim.pos;
        double len = from.m_82554_(to);
        if (len < 0.001) return h;
        BlockHitResult bh = p.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The 0.05 margin ignores a block hit at the aim point itself, so aiming at a block does
        // not drop it.
        if (bh.m_6662_() != HitResult.Type.MISS && from.m_82554_(bh.m_82450_()) < len - 0.05) {
            to = bh.m_82450_();
            len = from.m_82554_(to);
            h.pos = to; h.entity = null;
            h.block = bh.m_82425_(); h.face = bh.m_82434_();
        }

        // The floor avoids dividing by zero when a block sits right at the muzzle.
        Vec3 dir = to.m_82546_(from).m_82490_(1.0 / Math.max(1.0e-6, len));
        double best = h.entity != null ? from.m_82554_(h.pos) : len;
        AABB box = new AABB(from, to).m_82400_(radius + 1.0);
        for (Entity e : p.m_9236_().m_6249_(p, box, x -> body(p, x))) {
            // The aimed body, while still the result, keeps the aim point as its hit position.
            if (e == aim.entity && h.entity == aim.entity) continue;
            AABB bb = e.m_20191_();
            Vec3 at = bb.m_82371_(from, to).orElse(bb.m_82390_(from) ? from : null);
            if (at == null) {
                // the line misses the box itself: still a hit within the beam radius, placed at the point on the line closest to the box centre
                AABB grown = bb.m_82400_(radius + e.m_6143_());
                if (grown.m_82371_(from, to).isEmpty() && !grown.m_82390_(from)) continue;
                Vec3 c = bb.m_82399_();
                // Clamped to 0..len: a centre projecting at 5 on a 3-block beam lands at 3.
                double k = Math.max(0, Math.min(len, c.m_82546_(from).m_82526_(dir)));
                at = from.m_82549_(dir.m_82490_(k));
            }
            double d = from.m_82554_(at);
            if (d < best) {
                best = d;
                h.entity = e; h.pos = at;
                h.block = null; h.face = null;
            }
        }
        return h;
    }

    static boolean body(Player p, Entity x) {
        return x instanceof LivingEntity le && le.m_6084_() && !x.m_5833_() && !p.m_20365_(x);
    }
}
