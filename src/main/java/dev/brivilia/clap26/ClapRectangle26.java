package dev.brivilia.clap26;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class ClapRectangle26 {
    public static final double LENGTH = 30.0;
    public static final double HALF_WIDTH = 5.0;
    public static final int MAX_BLOCKS = 384;

    private ClapRectangle26() {
    }

    /** True iff the block's centre lies inside the 30x10 rectangle ahead of origin for the given yaw. */
    public static boolean contains(Vec3 origin, float yaw, BlockPos ground) {
        // Forward is (-sin, cos) of the yaw: yaw 0 points to +z and yaw 90 points to -x.
        double angle = Math.toRadians(yaw);
        double fx = -Math.sin(angle);
        double fz = Math.cos(angle);
        double dx = ground.m_123341_() + 0.5 - origin.f_82479_;
        double dz = ground.m_123343_() + 0.5 - origin.f_82481_;
        double along = dx * fx + dz * fz;
        double side = dx * (-fz) + dz * fx;
        // The bounds carry small tolerances. The side range is closed at -5 and open at +5.
        return along >= 0.25 && along <= 30.000001 && side >= -5.000001 && side < 4.999999;
    }
}
