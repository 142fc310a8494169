// Stand-in for Minecraft's com.mojang.blaze3d.platform.Lighting, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import org.joml.Vector3f;

/** The two directional lights entity shaders get. */
public class Lighting {
    private static final Vector3f LEVEL_0 = new Vector3f(0.2f, 1.0f, -0.7f).normalize();
    private static final Vector3f LEVEL_1 = new Vector3f(-0.2f, 1.0f, 0.7f).normalize();
    private static final Vector3f INVENTORY_0 = new Vector3f(0.2f, -1.0f, -1.0f).normalize();
    private static final Vector3f INVENTORY_1 = new Vector3f(-0.2f, -1.0f, 0.0f).normalize();

    /** Lights for an entity drawn in a screen (facing the viewer). */
    public static void m_166384_() {
        RenderSystem.setShaderLights(INVENTORY_0, INVENTORY_1);
    }

    /** Lights for things drawn in the level. */
    public static void m_84931_() {
        RenderSystem.setShaderLights(LEVEL_0, LEVEL_1);
    }
}
