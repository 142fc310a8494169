/*
 * Turns the radii it receives into first-person beam radii and passes them to BeamLook5.draw. When
 * both radii are at least 0.5, the beam is treated as an ultimate: both radii become their mean
 * and are scaled by ULTIMATE_THICKNESS instead of THICKNESS. profileSize enlarges only
 * third-person non-ultimate blasts, by 20%.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** First-person beam adapter that rescales the radii passed to BeamLook5. */
public final class FirstPersonBeam23 {
    static final float THICKNESS = 1.3216F;
    /** Thickness for ultimate beams, about 10.7% below THICKNESS. */
    static final float ULTIMATE_THICKNESS = 1.18F;
    private FirstPersonBeam23() {}

    public static void first(VertexConsumer output, Matrix4f matrix, Vec3 start,
                             Vec3 end, Vec3 camera, float nearRadius, float farRadius,
                             float alpha, float phase, boolean ignored) {
        // Example: radii 0.6 and 0.8 become 0.7, then 0.7 / 4.1 * 1.18 ≈ 0.201; a normal radius of
        // 0.4 gives 0.4 / 4.1 * 1.3216 ≈ 0.129.
        boolean ultimate = nearRadius >= 0.5F && farRadius >= 0.5F;
        if (ultimate) {
            float taper = (nearRadius + farRadius) * 0.5F;
            nearRadius = taper;
            farRadius = taper;
        }
        float scaledThickness = ultimate ? ULTIMATE_THICKNESS : THICKNESS;
        BeamLook5.draw(
                output, matrix, start, end, camera,
                nearRadius / 4.1F * scaledThickness,
                farRadius / 4.1F * scaledThickness,
                alpha, phase, 0, true);
    }

    public static float profileSize(float radius, boolean blast, boolean ultimate,
                                    boolean firstPerson) {
        float size = BeamLook5.size(radius, blast, ultimate);
        return blast && !ultimate && !firstPerson ? size * 1.20F : size;
    }
}
