package dev.brivilia.ironman43.weapons;

import dev.brivilia.clash43.BeamClash43;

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

/**
 * Shared aim clip. Stops at a locked beam clash first, then walks out the block ray plus
 * the nearest living entity whose box (or slightly inflated box) the line crosses.
 */
public final class WeaponsAim43 {

    private WeaponsAim43() {}

    public static final class Hit {
        public Vec3 pos;
        public Entity entity;
        public BlockPos block;
        public Direction face;
    }

    /**
     * Clip the aim from {@code eye} along {@code look} out to {@code range}.
     */
    public static Hit ray(Player player, Vec3 eye, Vec3 look, double range) {
        // Only pos is always set on return. entity, block and face stay null unless something is
        // hit.
        Hit hit = new Hit();
        // A locked clash IS the aim point -- it ends the ray outright.
        Vec3 lock = BeamClash43.lockedEnd(player);
        // A lock returns before any block or entity test, so all other fields stay null.
        if (lock != null) { hit.pos = lock; return hit; }
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        BlockHitResult blocked = player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block hit shortens the ray, so entities behind the block are never chosen.
        if (blocked.m_6662_() != HitResult.Type.MISS) {
            end = blocked.m_82450_();
            hit.block = blocked.m_82425_();
            hit.face = blocked.m_82434_();
        }
        hit.pos = end;
        // Squared distances throughout. An entity must be strictly nearer than the current end to
        // replace it, and then the block data is cleared.
        double best = eye.m_82557_(end);
        // The search box is grown by 1 so entities just off the line's bounds are still listed for
        // the exact test.
        AABB sweep = new AABB(eye, end).m_82400_(1.0);
        // The lambda below needs an effectively final copy of end.
        final Vec3 rayEnd = end;
        for (Entity e : player.m_9236_().m_6249_(player, sweep,
                ent -> ent instanceof LivingEntity l && l.m_6084_() && !ent.m_5833_()
                        && !player.m_20365_(ent))) {
            AABB box = e.m_20191_();
            Optional<Vec3> t = box.m_82371_(eye, rayEnd);
            // If the exact box misses, a box grown by 0.3 plus the entity's own value is tried
            // before giving up.
            Vec3 at = t.orElseGet(() -> box.m_82400_(0.3 + e.m_6143_()).m_82371_(eye, rayEnd).orElse(null));
            // An eye already inside the box counts as a hit at distance 0, which always wins.
            if (at == null && box.m_82390_(eye)) at = eye;
            if (at != null && eye.m_82557_(at) < best) {
                best = eye.m_82557_(at);
                hit.entity = e;
                hit.pos = at;
                hit.block = null;
                hit.face = null;
            }
        }
        return hit;
    }

    /** Solid obstruction on the straight line between two points that stops short of
     *  {@code to}. */
    public static boolean blocked(Player player, Vec3 from, Vec3 to) {
        BlockHitResult blocked = player.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The line counts as blocked only when the hit lands more than 0.35 from to, compared
        // squared (0.1225), so a hit at the target itself does not block.
        return blocked.m_6662_() != HitResult.Type.MISS
                && blocked.m_82450_().m_82557_(to) > 0.35 * 0.35;
    }
}
