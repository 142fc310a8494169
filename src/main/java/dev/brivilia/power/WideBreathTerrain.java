/*
 * Every fourth tick of the player, builds a frame from the player's look vector and sweeps sample
 * points through a widening elliptical cone ahead of the origin, replacing matching blocks. Wind
 * mode sets BaseFireBlock blocks to the default state of Blocks.f_50016_, but only where a clip
 * from the origin to the block centre hits nothing. Cold mode first calls
 * Rise131Hooks.breathTerrain, then sets blocks matching Blocks.f_49990_ to Blocks.f_50126_. Each
 * sweep tests a block position once and stops after a fixed number of successful sets.
 */
package dev.brivilia.power;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WideBreathTerrain {
    private WideBreathTerrain() { }

    public static void apply(ServerPlayer player, boolean cold) {
        // Runs only every fourth tick of the player.
        if ((player.f_19797_ & 3) != 0) {
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_146892_();
        Vec3 rawLook = player.m_20154_();
        double lookLength = Math.sqrt(rawLook.f_82479_ * rawLook.f_82479_
                + rawLook.f_82480_ * rawLook.f_82480_
                + rawLook.f_82481_ * rawLook.f_82481_);
        // A zero or non-finite look vector would make the divisions below produce NaN or infinity,
        // so the call ends with no change.
        if (!Double.isFinite(lookLength) || lookLength < 1.0E-6) {
            return;
        }
        // Orthonormal basis around the look direction: forward, horizontal right, and up.
        double forwardX = rawLook.f_82479_ / lookLength;
        double forwardY = rawLook.f_82480_ / lookLength;
        double forwardZ = rawLook.f_82481_ / lookLength;
        double horizontal = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        // When looking straight up or down, the horizontal length is near zero, so right falls
        // back to the X axis. For forward (0,1,0) this gives right (1,0,0) and upper (0,0,1).
        double rightX = horizontal > 1.0E-6 ? forwardZ / horizontal : 1.0;
        double rightZ = horizontal > 1.0E-6 ? -forwardX / horizontal : 0.0;
        // upper is the cross product of right and forward, so all three axes are perpendicular.
        // Because the across and vertical offsets run symmetrically, the sign of each side axis
        // does not change which points are sampled.
        double upperX = -rightZ * forwardY;
        double upperY = rightZ * forwardX - rightX * forwardZ;
        double upperZ = rightX * forwardY;

        if (cold) {
            Rise131Hooks.breathTerrain(player, true);
            applyWideCold(level, player, origin, forwardX, forwardY, forwardZ, rightX, rightZ, upperX, upperY, upperZ);
        } else {
            applyWideWind(level, player, origin, forwardX, forwardY, forwardZ, rightX, rightZ, upperX, upperY, upperZ);
        }
    }

    private static void applyWideWind(ServerLevel level, ServerPlayer player, Vec3 origin,
            double forwardX, double forwardY, double forwardZ,
            double rightX, double rightZ, double upperX, double upperY, double upperZ) {
        Set<BlockPos> seen = new HashSet<>();
        int placed = 0;
        // Because 0.75 is exact in binary, this gives 29 slices from 0.75 to 21.75 blocks ahead.
        for (double distance = 0.75; distance <= 22.01; distance += 0.75) {
            double radiusX = Math.min(3.25, 0.75 + distance * 0.18);
            double radiusY = 0.85 + radiusX * 0.45;
            for (int across = -3; across <= 3; across++) {
                for (int vertical = -2; vertical <= 2; vertical++) {
                    // At distance 0.75, radiusX is 0.885 and radiusY is 1.248. across ±1 scores
                    // 1.28 and is skipped, so only across 0 with vertical -1 to 1 passes. At the
                    // 3.25 cap, across ±3 scores 0.85 and passes.
                    double ellipse = (across * across) / (radiusX * radiusX)
                            + (vertical * vertical) / (radiusY * radiusY);
                    if (ellipse > 1.1) {
                        continue;
                    }
                    BlockPos pos = BlockPos.m_274446_(new Vec3(
                            origin.f_82479_ + forwardX * distance + rightX * across + upperX * vertical,
                            origin.f_82480_ + forwardY * distance + upperY * vertical,
                            origin.f_82481_ + forwardZ * distance + rightZ * across + upperZ * vertical));
                    // seen is per call, so a rounded position reached by overlapping slices is
                    // tested once; positions failing either level check, or holding no
                    // BaseFireBlock, are skipped.
                    if (!seen.add(pos) || !level.m_46805_(pos)
                            || !(level.m_8055_(pos).m_60734_() instanceof BaseFireBlock)
                            || !level.m_7966_(player, pos)) {
                        continue;
                    }
                    Vec3 center = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
                    // The clip uses collider shapes and ignores fluids, so fire behind a solid
                    // block is not replaced.
                    BlockHitResult hit = level.m_45547_(new ClipContext(
                            origin, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                    // Short-circuiting means placed grows only when the set returns true, and the
                    // sweep ends after 96 such sets.
                    if (hit.m_6662_() == HitResult.Type.MISS
                            && level.m_46597_(pos, Blocks.f_50016_.m_49966_())
                            && ++placed >= 96) {
                        return;
                    }
                }
            }
        }
    }

    private static void applyWideCold(ServerLevel level, ServerPlayer player, Vec3 origin,
            double forwardX, double forwardY, double forwardZ,
            double rightX, double rightZ, double upperX, double upperY, double upperZ) {
        Set<BlockPos> seen = new HashSet<>();
        int placed = 0;
        // This gives 19 slices from 0.75 to 14.25. At 0.75, radiusX is 1.265 and radiusY is 1.758,
        // so across ±1 already passes with a score of 0.63.
        for (double distance = 0.75; distance <= 14.51; distance += 0.75) {
            double radiusX = Math.min(4.25, 1.1 + distance * 0.22);
            double radiusY = 1.1 + radiusX * 0.52;
            for (int across = -4; across <= 4; across++) {
                for (int vertical = -3; vertical <= 3; vertical++) {
                    double ellipse = (across * across) / (radiusX * radiusX)
                            + (vertical * vertical) / (radiusY * radiusY);
                    if (ellipse > 1.05) {
                        continue;
                    }
                    BlockPos pos = BlockPos.m_274446_(new Vec3(
                            origin.f_82479_ + forwardX * distance + rightX * across + upperX * vertical,
                            origin.f_82480_ + forwardY * distance + upperY * vertical,
                            origin.f_82481_ + forwardZ * distance + rightZ * across + upperZ * vertical));
                    // Unlike the wind sweep, no clip is made, so matching blocks behind walls are
                    // also replaced.
                    if (!seen.add(pos) || !level.m_46805_(pos)
                            || !level.m_8055_(pos).m_60713_(Blocks.f_49990_)
                            || !level.m_7966_(player, pos)) {
                        continue;
                    }
                    // The cold sweep stops after 160 successful sets.
                    if (level.m_46597_(pos, Blocks.f_50126_.m_49966_()) && ++placed >= 160) {
                        return;
                    }
                }
            }
        }
    }
}
