/*
 * Draws beams as camera-facing quad strips and forwards blast cores to LaserBeams42. draw and
 * drawBlast first hand their arguments to HeatGlow23 and then call ribbon, which splits the beam
 * into segments and emits four vertices per segment, sized by width. drawBlast also submits a thin
 * core and counts its calls in blastDraws. The static qaBlastAsBeam flag reroutes blasts and
 * changes coreWobble.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.laserfx42.LaserBeams42;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders the normal and blast beam ribbons. */
public final class BeamLook5 {
    public static final float CORE_WOBBLE = 0.1F;
    public static final float CORE = 0.08F;
    public static long blastDraws;
    public static boolean qaBlastAsBeam;

    private BeamLook5() {}

    /**
     * First person keeps the base size; otherwise blasts use 0.80 and normal beams 0.75, so a base
     * of 0.5 becomes 0.4 or 0.375.
     */
    public static float size(float base, boolean blast, boolean firstPerson) {
        return base * (firstPerson ? 1.0f : blast ? 0.80f : 0.75f);
    }

    public static void first(VertexConsumer pixels, Matrix4f pose, Vec3 start, Vec3 endpoint, Vec3 camera,
                             float nearWidth, float farWidth, float alpha, float seconds,
                             boolean blast) {
        FirstPersonBeam23.first(pixels, pose, start, endpoint, camera, nearWidth, farWidth, alpha,
                seconds, blast);
    }

    public static void draw(VertexConsumer pixels, Matrix4f pose, Vec3 start, Vec3 endpoint, Vec3 camera,
                            float nearWidth, float farWidth, float alpha, float seconds, int seed,
                            boolean blast) {
        HeatGlow23.capture(pixels, pose, start, endpoint, camera, nearWidth, farWidth, alpha, seconds,
                seed, blast);
        // Normal beams pass full wobble and a third component of 0.
        ribbon(pixels, pose, start, endpoint, camera, nearWidth, farWidth, alpha, seconds, seed,
                1.0f, 0.0f);
    }

    public static void drawBlast(VertexConsumer pixels, Matrix4f pose, Vec3 start, Vec3 endpoint,
                                 Vec3 camera, float nearWidth, float farWidth, float alpha,
                                 float seconds, int seed, boolean firstPerson) {
        // With qaBlastAsBeam set, the blast goes through the normal draw path with full ribbon wobble
        // and a third vertex component of 0. The core submit below still runs either way.
        if (qaBlastAsBeam) {
            draw(pixels, pose, start, endpoint, camera, nearWidth, farWidth, alpha, seconds, seed,
                    firstPerson);
        } else {
            HeatGlow23.captureBlast(pixels, pose, start, endpoint, camera, nearWidth, farWidth, alpha,
                    seconds, seed, firstPerson);
            ribbon(pixels, pose, start, endpoint, camera, nearWidth, farWidth, alpha, seconds, seed,
                    CORE_WOBBLE, blastBlue(seed));
        }
        // The core width uses the same floored and scaled far width as the ribbon, times CORE. A
        // far width of 0.1 gives 0.08 × 0.287 ≈ 0.023.
        LaserBeams42.submit(start.f_82479_, start.f_82480_, start.f_82481_,
                endpoint.f_82479_, endpoint.f_82480_, endpoint.f_82481_,
                CORE * (float) (Math.max(0.025, farWidth) * 2.87), alpha, firstPerson);
        blastDraws++;
    }

    public static float coreWobble(float seconds, int seed) {
        // Amplitude is 0.035 × 0.1 = 0.0035 normally, and the full 0.035 when qaBlastAsBeam is set.
        return 1.0f + 0.035f * (qaBlastAsBeam ? 1.0f : CORE_WOBBLE)
                * (float) Math.sin(seconds * 37.0f + seed * 1.7f);
    }

    /**
     * Even seeds give 0.25 and odd seeds 0.35; seed & 1 still yields 0 or 1 for negative seeds.
     */
    public static float blastBlue(int seed) {
        return 0.25f + 0.10f * (seed & 1);
    }

    private static void ribbon(VertexConsumer pixels, Matrix4f pose, Vec3 start, Vec3 endpoint,
                               Vec3 camera, float nearWidth, float farWidth, float alpha,
                               float seconds, int seed, float wobble, float blastBlue) {
        double dx = endpoint.f_82479_ - start.f_82479_;
        double dy = endpoint.f_82480_ - start.f_82480_;
        double dz = endpoint.f_82481_ - start.f_82481_;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A non-finite, nearly zero-length or invisible beam emits no vertices, which also keeps
        // the division below away from zero.
        if (!Double.isFinite(length) || length < 1.0e-3 || alpha <= 0.0f) return;
        dx /= length; dy /= length; dz /= length;
        // c is the vector from the beam's midpoint to the camera.
        double cx = camera.f_82479_ - (start.f_82479_ + endpoint.f_82479_) * 0.5;
        double cy = camera.f_82480_ - (start.f_82480_ + endpoint.f_82480_) * 0.5;
        double cz = camera.f_82481_ - (start.f_82481_ + endpoint.f_82481_) * 0.5;
        // Side axis perpendicular to both the beam and the view direction.
        double rx = dy * cz - dz * cy;
        double ry = dz * cx - dx * cz;
        double rz = dx * cy - dy * cx;
        double side = Math.sqrt(rx * rx + ry * ry + rz * rz);
        // When the camera lies on the beam's line, the cross product vanishes, so the side axis
        // falls back to the horizontal perpendicular of the beam. A vertical beam zeroes that as
        // well and takes the fixed first axis.
        if (side < 1.0e-7) {
            rx = -dz; ry = 0.0; rz = dx;
            side = Math.hypot(rx, rz);
        }
        if (side < 1.0e-7) { rx = 1.0; ry = 0.0; rz = 0.0; side = 1.0; }
        rx /= side; ry /= side; rz /= side;
        // Segments are about 0.9 units long, clamped to between 2 and 64: a 5-unit beam gets
        // ceil(5.56) = 6 segments, and a 100-unit beam gets 64.
        int segments = Math.max(2, Math.min(64, (int) Math.ceil(length / 0.9)));
        for (int i = 0; i < segments; i++) {
            double t0 = length * i / segments;
            double t1 = length * (i + 1) / segments;
            double w0 = width(nearWidth, farWidth, t0, seed, seconds, wobble);
            double w1 = width(nearWidth, farWidth, t1, seed, seconds, wobble);
            // Each segment is one quad running from +w to -w at t0 and back from -w to +w at t1.
            // The last chained call in vertex receives the distance t and v, which is 0 on the
            // positive side and 1 on the negative.
            vertex(pixels, pose, start, dx, dy, dz, rx, ry, rz, t0, w0, 0.0f, alpha, blastBlue);
            vertex(pixels, pose, start, dx, dy, dz, rx, ry, rz, t0, -w0, 1.0f, alpha, blastBlue);
            vertex(pixels, pose, start, dx, dy, dz, rx, ry, rz, t1, -w1, 1.0f, alpha, blastBlue);
            vertex(pixels, pose, start, dx, dy, dz, rx, ry, rz, t1, w1, 0.0f, alpha, blastBlue);
        }
    }

    private static double width(float nearWidth, float farWidth, double t, int seed,
                                float seconds, float wobble) {
        // Width eases from nearWidth to farWidth over the first 0.9 units with a smoothstep and
        // then holds farWidth. For example, near 0.05 and far 0.15 at t = 0.45 give p = 0.5 and
        // width 0.1, returned as 0.287 before wobble. The result is a half-width, since vertices
        // sit at plus and minus it.
        double p = Math.min(1.0, t / 0.9);
        p = p * p * (3.0 - 2.0 * p);
        double width = nearWidth + (farWidth - nearWidth) * p;
        // The sine term travels along the beam over time with an amplitude of 1.5% of the width
        // times wobble; CORE_WOBBLE cuts this to 0.15%.
        return Math.max(0.025, width) * 2.87 * (1.0 + 0.015 * wobble * Math.sin(t * 3.1 - seconds * 24.0f + seed * 0.3));
    }

    private static void vertex(VertexConsumer pixels, Matrix4f pose, Vec3 start, double dx, double dy,
                               double dz, double rx, double ry, double rz, double t, double signedWidth,
                               float v, float alpha, float blastBlue) {
        pixels.m_252986_(pose, (float) (start.f_82479_ + dx * t + rx * signedWidth),
                (float) (start.f_82480_ + dy * t + ry * signedWidth),
                (float) (start.f_82481_ + dz * t + rz * signedWidth))
                .m_85950_(1.0f, 0.25f, blastBlue, alpha)
                .m_7421_((float) t, v).m_5752_();
    }

    /**
     * Both bodies are empty, so calling either draws nothing.
     */
    public static void skipGlow(VertexConsumer p, Matrix4f m, Vec3 s, Vec3 e, Vec3 c,
                                float n, float f, float a, float sec, boolean b) {}
    public static void skipFilaments(VertexConsumer p, Matrix4f m, Vec3 s, Vec3 e, Vec3 c,
                                     float n, float f, float a, float sec, int seed, boolean b) {}
}
