// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape, written for this mod from its callers; not the real class.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape as a list of boxes (block-local for block shapes). */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) out.add(b.m_82386_(x, y, z));
        return new VoxelShape(out);
    }

    public List<AABB> m_83299_() {
        return new ArrayList<>(boxes);
    }

    /** Every box, as corner coordinates. */
    public void m_83286_(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.m_83161_(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
    }

    /** The smallest coordinate on an axis (+infinity when empty). */
    public double m_83288_(Direction.Axis axis) {
        double v = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) v = Math.min(v, lo(b, axis));
        return v;
    }

    /** The largest coordinate on an axis (-infinity when empty). */
    public double m_83297_(Direction.Axis axis) {
        double v = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) v = Math.max(v, hi(b, axis));
        return v;
    }

    /** The largest coordinate on an axis among boxes covering the point (a, b) on the two other axes; 0 if none. */
    public double m_83290_(Direction.Axis axis, double a, double b) {
        double v = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            double[] lo = {box.f_82288_, box.f_82289_, box.f_82290_};
            double[] hi = {box.f_82291_, box.f_82292_, box.f_82293_};
            int i = axis.ordinal();
            int j = i == 0 ? 1 : 0;
            int k = i == 2 ? 1 : 2;
            if (a >= lo[j] && a <= hi[j] && b >= lo[k] && b <= hi[k]) v = Math.max(v, hi[i]);
        }
        return v == Double.NEGATIVE_INFINITY ? 0 : v;
    }

    /** The box around the whole shape. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(m_83288_(Direction.Axis.X), m_83288_(Direction.Axis.Y), m_83288_(Direction.Axis.Z),
                m_83297_(Direction.Axis.X), m_83297_(Direction.Axis.Y), m_83297_(Direction.Axis.Z));
    }

    private static double lo(AABB b, Direction.Axis axis) {
        return axis == Direction.Axis.X ? b.f_82288_ : axis == Direction.Axis.Y ? b.f_82289_ : b.f_82290_;
    }

    private static double hi(AABB b, Direction.Axis axis) {
        return axis == Direction.Axis.X ? b.f_82291_ : axis == Direction.Axis.Y ? b.f_82292_ : b.f_82293_;
    }
}
