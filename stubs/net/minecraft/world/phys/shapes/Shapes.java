// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes, written for this mod from its callers; not the real class.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {
    }

    /** The full unit cube (one shared instance). */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    public static VoxelShape m_83064_(AABB box) {
        return new VoxelShape(List.of(box));
    }

    /** Whether op over the two shapes leaves anything (for AND: whether they overlap). */
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.m_82701_(false, false)) return true;
        boolean onlyA = op.m_82701_(true, false), onlyB = op.m_82701_(false, true), both = op.m_82701_(true, true);
        if (onlyA && !a.m_83281_() || onlyB && !b.m_83281_()) return true;
        if (both) {
            for (AABB x : a.boxes) {
                for (AABB y : b.boxes) {
                    if (x.m_82381_(y)) return true;
                }
            }
        }
        return false;
    }

    public interface DoubleLineConsumer {
        void m_83161_(double x0, double y0, double z0, double x1, double y1, double z1);
    }
}
