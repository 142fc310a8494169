// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDeformation, written for this mod from its callers; not the real class.
package net.minecraft.client.model.geom.builders;

/** How far a cube grows on each axis beyond its size (pixels). */
public class CubeDeformation {
    /** no growth */
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0f);

    final float growX, growY, growZ;

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    public CubeDeformation(float growX, float growY, float growZ) {
        this.growX = growX;
        this.growY = growY;
        this.growZ = growZ;
    }

    /** This deformation grown by more on every axis. */
    public CubeDeformation extend(float more) {
        return new CubeDeformation(growX + more, growY + more, growZ + more);
    }
}
