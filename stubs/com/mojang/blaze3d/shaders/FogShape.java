// Stand-in for Minecraft's com.mojang.blaze3d.shaders.FogShape, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.shaders;

/** Fog measured as a sphere or as a cylinder around the camera. */
public enum FogShape {
    SPHERE(0), CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    /** The value the shader's FogShape uniform takes. */
    public int m_202324_() {
        return index;
    }
}
