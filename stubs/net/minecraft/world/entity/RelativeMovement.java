// Stand-in for Minecraft's net.minecraft.world.entity.RelativeMovement, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT;

    /**
     * The set the mod passes with absolute coordinates and facing ("teleports to a position and
     * facing"): nothing relative.
     */
    public static final java.util.Set<RelativeMovement> f_263774_ = java.util.Collections.unmodifiableSet(java.util.EnumSet.noneOf(RelativeMovement.class));
}
