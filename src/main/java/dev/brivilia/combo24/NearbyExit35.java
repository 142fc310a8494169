/*
 * Searches outward from an entity's position for a stance where its collision box fits. It checks
 * the origin first, then up to one block straight up, then eight directions on four growing rings.
 * Each ring is tried at five heights. It returns the first stance that passes and null if none
 * does or the position is not finite.
 */
package dev.brivilia.combo24;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Finds a nearby collision-free position for an entity stuck in blocks. */
public final class NearbyExit35 {
    private NearbyExit35() {}

    public static Vec3 find(Entity entity) {
        Vec3 origin = entity.m_20182_();
        Level level = entity.m_9236_();
        if (!Double.isFinite(origin.f_82479_ + origin.f_82480_ + origin.f_82481_)) {
            return null;
        }
        if (clear(level, entity, origin, origin)) {
            return origin;
        }
        // Straight up first, in eighth-block steps up to one block.
        for (int i = 1; i <= 8; i++) {
            Vec3 candidate = origin.m_82520_(0.0, i * 0.125, 0.0);
            if (clear(level, entity, origin, candidate)) {
                return candidate;
            }
        }
        // Then a bounded ring search around the origin, rising in quarter blocks.
        for (int radius = 1; radius <= 4; radius++) {
            for (int y = 0; y <= 4; y++) {
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4.0;
                    // Rings are 0.35 apart, so the farthest is 1.4 out, and each is tried at
                    // heights 0 to 1 before the next radius.
                    Vec3 candidate = origin.m_82520_(Math.cos(a) * radius * 0.35, y * 0.25, Math.sin(a) * radius * 0.35);
                    if (clear(level, entity, origin, candidate)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static boolean clear(Level level, Entity entity, Vec3 origin, Vec3 stance) {
        BlockPos feet = BlockPos.m_274446_(stance);
        return level.m_46805_(feet)
                && level.m_6857_().m_61937_(feet)
                && level.m_45756_(entity, entity.m_20191_().m_82383_(stance.m_82546_(origin)));
    }
}
