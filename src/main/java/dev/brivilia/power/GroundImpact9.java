/*
 * Finds the supporting block under a position and spawns landing dust; it reads blocks but never
 * changes them. surface scans up to three blocks down for a non-air block that passes m_60838_.
 * support applies it at the player's feet, and dust applies it at each particle point after a
 * loaded-path and raycast check. clearAbove samples four corner columns for air headroom.
 */
package dev.brivilia.power;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ground support checks and landing dust; it never changes block state. */
public final class GroundImpact9 {

    private GroundImpact9() {}

    public static BlockPos support(ServerPlayer player) {
        return surface(player.m_9236_(), player.m_20185_(),
                player.m_20186_(), player.m_20189_());
    }

    /**
     * Returns null on an unloaded block or a non-air block with fluid, and otherwise the first
     * non-air block that passes m_60838_. For y=64.0, top is 63, so blocks 63, 62 and 61 are
     * checked.
     */
    public static BlockPos surface(Level level, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Start just below the feet; flooring handles negative coordinates.
        int top = (int) Math.floor(y - 0.015);
        for (int dy = 0; dy < 3; dy++) {
            var pos = new BlockPos(bx, top - dy, bz);
            if (!level.m_46805_(pos)) return null;
            var state = level.m_8055_(pos);
            if (!state.m_60795_() && !state.m_60819_().m_76178_()) return null;
            if (!state.m_60795_() && state.m_60838_(level, pos)) return pos;
        }
        return null;
    }

    public static boolean clearAbove(ServerPlayer player, double blocks) {
        var level = player.m_9236_();
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        // Samples every 0.2 blocks from 1.7 up to the requested height at four corners 0.29 off
        // centre; a height below 1.7 samples nothing and returns true.
        for (double dy = 1.7; dy <= blocks + 0.01; dy += 0.2) {
            for (double ox : new double[]{-0.29, 0.29}) {
                for (double oz : new double[]{-0.29, 0.29}) {
                    var pos = BlockPos.m_274446_(new Vec3(x + ox, y + dy, z + oz));
                    if (!level.m_46805_(pos)) return false;
                    if (!level.m_8055_(pos).m_60795_()) return false;
                }
            }
        }
        return true;
    }

    /** Spawns dust particles on the ground around the player; visual only. */
    public static void dust(ServerPlayer player, float radius, boolean impact) {
        var level = player.m_284548_();
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        // No dust at all unless the player has support.
        if (support(player) == null) return;
        int points = impact ? 48 : 12;
        for (int i = 0; i < points; i++) {
            // Each point turns 2.4 radians past the last, and its distance grows with the square
            // root of the index, so the points spread over the disc; with 12 points and radius 2,
            // point 0 lies 0.41 blocks out.
            double angle = i * 2.399963229728653;
            double distance = radius * Math.sqrt((i + 0.5) / points);
            double px = x + Math.cos(angle) * distance;
            double pz = z + Math.sin(angle) * distance;
            var surface = surface(level, px, y + 0.2, pz);
            if (surface == null) continue;
            var state = level.m_8055_(surface);

            // Skip points whose path from the player is unloaded or blocked.
            boolean clear = true;
            var start = new Vec3(x, y + 0.3, z);
            var end = new Vec3(px, surface.m_123342_() + 1.08, pz);
            // Eleven evenly spaced samples along the segment must be loaded before the raycast
            // runs.
            for (int step = 0; step <= 10; step++) {
                double t = step / 10.0;
                if (!level.m_46805_(BlockPos.m_274446_(new Vec3(
                        x + (px - x) * t, start.f_82480_
                        + (end.f_82480_ - start.f_82480_) * t, z + (pz - z) * t)))) {
                    clear = false;
                    break;
                }
            }
            if (!clear || level.m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    player)).m_6662_() != HitResult.Type.MISS) continue;
            // An impact spawns 4 particles per point with wider spread and speed; otherwise 1
            // particle spawns.
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    px, surface.m_123342_() + 1.05, pz,
                    impact ? 4 : 1, 0.16, impact ? 0.16 : 0.05, 0.16,
                    impact ? 0.18 : 0.025);
        }
        if (impact) {
            level.m_6263_(null, x, y, z, SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.0F, 0.72F);
        }
    }
}
