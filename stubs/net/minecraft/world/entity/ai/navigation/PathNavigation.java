// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

/**
 * Straight-line navigation: a path is the target block; each tick the move control is pointed at
 * it until the mob is there, stuck for 60 ticks, or stopped. A path "reaches" its target when
 * the straight line has no wall higher than a step and stays within the search distance.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected NodeEvaluator f_26508_;
    protected Path path;
    protected double speedModifier;
    private float maxVisitedNodesMultiplier = 1.0F;
    private int stuckTicks;
    private double lastDistance = Double.MAX_VALUE;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        m_5532_(Math.max(16, (int) (followRange() * 16.0)));
    }

    protected abstract PathFinder m_5532_(int maxVisitedNodes);

    private double followRange() {
        var inst = mob.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_);
        return inst == null ? 16.0 : inst.m_22135_();
    }

    /**
     * Does nothing in this stub; Minecraft's navigation passes this flag on to its node evaluator
     * so that paths may cross water by swimming.
     */
    public void m_7008_(boolean canFloat) { }
    public void m_26529_(float multiplier) { this.maxVisitedNodesMultiplier = multiplier; }
    public void m_26517_(double speed) { this.speedModifier = speed; }

    /** A straight path to the block, or null when it is too far to search. */
    public Path m_148218_(BlockPos target, int reach, int maxDistance) {
        // Builds a path to the exact block without any search; Minecraft runs a node search
        // bounded by follow range and visited nodes, and that search can give a partial path that
        // ends short of the target.
        if (target == null) return null;
        double dx = target.m_123341_() + 0.5 - mob.m_20185_();
        double dz = target.m_123343_() + 0.5 - mob.m_20189_();
        double range = Math.max(maxDistance, followRange())
                * Math.max(0.25F, maxVisitedNodesMultiplier) + reach;
        if (dx * dx + dz * dz > range * range * 4.0) return null;
        return new Path(target, straightLineClear(target));
    }

    public Path createPath(Entity entity, int reach) {
        return m_148218_(entity.m_20183_(), reach, 32);
    }

    private boolean straightLineClear(BlockPos target) {
        double x0 = mob.m_20185_(), z0 = mob.m_20189_();
        double x1 = target.m_123341_() + 0.5, z1 = target.m_123343_() + 0.5;
        double len = Math.sqrt((x1 - x0) * (x1 - x0) + (z1 - z0) * (z1 - z0));
        int feet = (int) Math.floor(mob.m_20186_());
        int steps = (int) Math.ceil(len * 2.0);
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            int bx = (int) Math.floor(x0 + (x1 - x0) * t);
            int bz = (int) Math.floor(z0 + (z1 - z0) * t);
            BlockPos above = new BlockPos(bx, feet + 1, bz);
            if (solid(above) && solid(new BlockPos(bx, feet, bz))) return false;
            if (solid(above.m_7494_())) return false;
        }
        return true;
    }

    private boolean solid(BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state != null && !state.m_60795_() && !state.m_60812_(level, pos).m_83281_();
    }

    public boolean m_26536_(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        this.stuckTicks = 0;
        this.lastDistance = Double.MAX_VALUE;
        return path != null;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_148218_(BlockPos.m_274561_(x, y, z), 1, 32), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26536_(createPath(entity, 1), speed);
    }

    public boolean m_26571_() { return path == null; }

    public void m_26573_() {
        path = null;
    }

    /**
     * Steers straight at the target block each tick, while Minecraft follows the searched path
     * node by node.
     */
    public void tick() {
        if (path == null) return;
        BlockPos t = path.target();
        double tx = t.m_123341_() + 0.5, ty = t.m_123342_(), tz = t.m_123343_() + 0.5;
        double dx = tx - mob.m_20185_(), dz = tz - mob.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        double close = Math.max(0.5, mob.m_20205_() * 0.5);
        if (d < close && Math.abs(ty - mob.m_20186_()) < 1.5) {
            path = null;
            return;
        }
        if (d < lastDistance - 0.01) {
            lastDistance = d;
            stuckTicks = 0;
        } else if (++stuckTicks > 60) {
            path = null;
            return;
        }
        mob.m_21566_().m_6849_(tx, ty, tz, speedModifier);
    }
}
