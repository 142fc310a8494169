/*
 * Draws the first-person laser with a fixed radius for each mode and ignores the radii passed in.
 * Each call counts the frame per mode and records the mode, radius, base diameter and phase in
 * public static fields. A non-ultimate blast goes through BeamLook5.drawBlast with a camera-side
 * flag from eye; normal and ultimate beams go through BeamLook5.draw.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** First-person laser adapter with a fixed radius per beam mode. */
public final class FirstPersonLaser25 {
    private static final float OLD_BLAST_RADIUS = 0.108306736F;
    private static final float OLD_ULTIMATE_RADIUS = 0.18707316F;
    public static long frames;
    public static long normalFrames;
    public static long blastFrames;
    public static long ultimateFrames;
    public static int lastMode;
    public static float lastNearRadius;
    public static float lastFarRadius;
    public static float lastBaseDiameter;
    public static float lastPhase;

    private FirstPersonLaser25() {}

    /**
     * Ultimate takes priority over blast: 0.2245 for ultimate, 0.1871 for blast, 0.1083 otherwise.
     */
    public static float radius(boolean blast, boolean ultimate) {
        return ultimate ? 0.2244878F
                : blast ? 0.18707316F : 0.108306736F;
    }

    public static void first(VertexConsumer output, Matrix4f matrix, Vec3 start,
                             Vec3 end, Vec3 camera, float ignoredNear, float ignoredFar,
                             float alpha, float phase, boolean ignored,
                             boolean blast, boolean ultimate) {
        float radius = radius(blast, ultimate);
        frames++;
        // lastMode is 2 for ultimate, 1 for blast and 0 for normal, in the same priority as
        // radius.
        lastMode = ultimate ? 2 : blast ? 1 : 0;
        if (ultimate) ultimateFrames++;
        else if (blast) blastFrames++;
        else normalFrames++;
        lastFarRadius = lastNearRadius = radius;
        // Example: a normal radius of 0.1083 * 2 * 2.87 gives a base diameter of about 0.622.
        lastBaseDiameter = radius * 2F * 2.87F;
        lastPhase = phase;
        if (blast && !ultimate) {
            BeamLook5.drawBlast(
                    output, matrix, start, end, camera, radius, radius, alpha, phase,
                    eye(start, end, camera), true);
        } else {
            BeamLook5.draw(
                    output, matrix, start, end, camera, radius, radius, alpha, phase,
                    0, true);
        }
    }

    /** Which side of the beam the camera is on, in the horizontal plane. */
    private static int eye(Vec3 start, Vec3 end, Vec3 camera) {
        // The sign of the horizontal cross product of the camera-to-start vector and the beam
        // direction. For a beam along +x from (0,0) with the camera at z = -1, side = 1 * 1 = 1,
        // which returns 1; zero or negative returns 0.
        double dx = end.f_82479_ - start.f_82479_;
        double dz = end.f_82481_ - start.f_82481_;
        double side = (start.f_82479_ - camera.f_82479_) * -dz
                + (start.f_82481_ - camera.f_82481_) * dx;
        return side > 0.0 ? 1 : 0;
    }
}
