// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp, written for this mod from its callers; not the real class.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    /** Both sides: true where both shapes are. */
    BooleanOp f_82689_ = (a, b) -> a && b;

    boolean m_82701_(boolean a, boolean b);
}
