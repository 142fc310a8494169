// Stand-in for Minecraft's com.mojang.math.Axis, written for this mod from its callers; not the real class.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: gives the quaternion turning by an angle about it. */
@FunctionalInterface
public interface Axis {
    /** +X. */
    Axis f_252529_ = a -> new Quaternionf().rotationX(a);
    /** +Y. */
    Axis f_252436_ = a -> new Quaternionf().rotationY(a);
    /** +Z. */
    Axis f_252403_ = a -> new Quaternionf().rotationZ(a);

    /** Rotation by radians. */
    Quaternionf m_252961_(float radians);

    /** Rotation by degrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
