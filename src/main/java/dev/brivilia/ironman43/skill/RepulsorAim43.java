/*
 * Casts a ray from the eye along look scaled by range, stops it at the first colliding block with
 * fluids ignored, then checks living entities around that segment for the one it crosses nearest
 * the eye. A nearer entity replaces the block result. When both entity and block are null nothing
 * was hit, and pos is the far end.
 */
package dev.brivilia.ironman43.skill;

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
 * Palm ray: stops at the first colliding block, then takes the nearest living entity along it.
 * The Hit's entity or block tells which it struck.
 */
public final class RepulsorAim43 {

    private RepulsorAim43() {}

    public static final class Hit {
        public Vec3 pos;
        public Entity entity;
        public BlockPos block;
        public Direction face;
    }

    public static Hit ray(Player p, Vec3 eye, Vec3 look, double range) {
        Hit h = new Hit();
        Vec3 far = eye.m_82549_(look.m_82490_(range));
        BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 end = far;
        if (block.m_6662_() != HitResult.Type.MISS) {
            end = block.m_82450_();
            h.block = block.m_82425_();
            h.face = block.m_82434_();
        }
        h.pos = end;
        // Squared distance to the block stop or the far point; an entity wins only if it is
        // strictly nearer than this.
        double best = eye.m_82557_(end);

        // Grown by 1 so entities lying just off the segment are still candidates.
        AABB box = new AABB(eye, end).m_82400_(1.0);
        for (Entity e : p.m_9236_().m_6249_(p, box, x -> x instanceof LivingEntity le
                && le.m_6084_() && !x.m_5833_() && !p.m_20365_(x))) {
            AABB bb = e.m_20191_();
            Optional<Vec3> exact = bb.m_82371_(eye, end);
            // a slightly widened box is used when the exact box is missed
            Vec3 at = exact.isPresent() ? exact.get()
                    : bb.m_82400_(0.3 + (double) e.m_6143_()).m_82371_(eye, end)
                    .orElse(bb.m_82390_(eye) ? eye : null);
            if (at != null && eye.m_82557_(at) < best) {
                best = eye.m_82557_(at);
                h.entity = e;
                h.pos = at;
                // Cleared so the Hit reports only the entity.
                h.block = null;
                h.face = null;
            }
        }
        return h;
    }
}
