package dev.brivilia.ironman43.vfx;

import org.joml.Matrix4f;

/**
 * CPU-side builder for the per-frame feed of the screen-space post pass. Each mark is a
 * fixed-size float record (point: 8 floats, segment: 12 floats, wave: 8 floats, haze: 8 floats)
 * appended into a caller-owned scratch buffer; when a kind is full, the weakest mark is replaced
 * if the new one is stronger. Positions are rotated into view space with the view matrix.
 */
public final class VfxPost43 {
    private VfxPost43() {}

    public static final int LEVELS = 6;
    /**
     * UP_LOW and UP_CUR hold five entries each, one fewer than LEVELS.
     */
    public static final float[] UP_LOW = {.78f, .82f, .86f, .90f, .90f};
    public static final float[] UP_CUR = {1.00f, 1.00f, 1.00f, 1.00f, 1.00f};
    public static final float MIN_PX = 1.25f;
    public static final float MAX_ANG = 0.30f;
    public static final float SOFT_RANGE = 0.35f;

    // Tone / grade defaults.
    public static final float EXPOSURE = 1.0f;
    public static final float BLOOM = 0.75f;
    public static final float TINT = 2.0f;
    public static final float SURFACE_LIGHT = 0.80f;

    /**
     * Scratch capacity per kind is max × record size: 64 floats for points, 72 for segments, 32
     * for waves and 64 for hazes.
     */
    public static final int MAX_POINTS = 8;
    public static final int MAX_SEGMENTS = 6;
    public static final int MAX_WAVES = 4;
    public static final int MAX_HAZES = 8;

    /**
     * Returns the record index to write: the next free one while below {@code max}, otherwise the
     * record whose {@code count} values from {@code offset} sum lowest below {@code priority}, or -1
     * if none.
     */
    private static int slot(float[] out, int n, int max, int stride, int offset, int count, float priority) {
        // Assumes n ≤ max. At capacity a record is replaced only if its sum is strictly below
        // priority, so a newcomer of equal strength is dropped.
        if (n < max) return n;
        int weakest = -1;
        float weakestValue = priority;
        for (int i = 0; i < n; i++) {
            int b = i * stride + offset;
            float value = out[b];
            for (int k = 1; k < count; k++) value += out[b + k];
            if (value < weakestValue) {
                weakestValue = value;
                weakest = i;
            }
        }
        return weakest;
    }

    /** Appends a glow point (8 floats): view-space position, radius, colour. */
    public static int addPoint(float[] out, int n, Matrix4f view, float vx, float vy, float vz, float r,
            float cr, float cg, float cb) {
        int i = slot(out, n, MAX_POINTS, 8, 4, 3, cr + cg + cb);
        if (i < 0) return n;
        int b = i * 8;
        // Only the 3×3 part of view is applied, so its translation is never added.
        out[b + 0] = view.m00() * vx + view.m10() * vy + view.m20() * vz;
        out[b + 1] = view.m01() * vx + view.m11() * vy + view.m21() * vz;
        out[b + 2] = view.m02() * vx + view.m12() * vy + view.m22() * vz;
        out[b + 3] = r;
        out[b + 4] = cr;
        out[b + 5] = cg;
        out[b + 6] = cb;
        out[b + 7] = 0;
        // Replacing a record leaves n unchanged, while appending at index n returns n + 1.
        return Math.max(n, i + 1);
    }

    public static int addSegment(float[] out, int n, Matrix4f view, float ax, float ay, float az, float bx, float by,
            float bz, float r, float cr, float cg, float cb) {
        int i = slot(out, n, MAX_SEGMENTS, 12, 8, 3, cr + cg + cb);
        if (i < 0) return n;
        int b = i * 12;
        out[b + 0] = view.m00() * ax + view.m10() * ay + view.m20() * az;
        out[b + 1] = view.m01() * ax + view.m11() * ay + view.m21() * az;
        out[b + 2] = view.m02() * ax + view.m12() * ay + view.m22() * az;
        out[b + 3] = r;
        out[b + 4] = view.m00() * bx + view.m10() * by + view.m20() * bz;
        out[b + 5] = view.m01() * bx + view.m11() * by + view.m21() * bz;
        out[b + 6] = view.m02() * bx + view.m12() * by + view.m22() * bz;
        out[b + 7] = 0;
        out[b + 8] = cr;
        out[b + 9] = cg;
        out[b + 10] = cb;
        out[b + 11] = 0;
        return Math.max(n, i + 1);
    }

    public static int addWave(float[] out, int n, Matrix4f view, float vx, float vy, float vz, float maxWorldR,
            float thickness, float strength) {
        // Offset 5 sums strength with the two zero pads written below, so the comparison is on
        // strength alone.
        int i = slot(out, n, MAX_WAVES, 8, 5, 3, strength);
        if (i < 0) return n;
        int b = i * 8;
        out[b + 0] = view.m00() * vx + view.m10() * vy + view.m20() * vz;
        out[b + 1] = view.m01() * vx + view.m11() * vy + view.m21() * vz;
        out[b + 2] = view.m02() * vx + view.m12() * vy + view.m22() * vz;
        out[b + 3] = maxWorldR;
        out[b + 4] = thickness;
        out[b + 5] = strength;
        out[b + 6] = 0;
        out[b + 7] = 0;
        return Math.max(n, i + 1);
    }

    public static final float HAZE_PX = 2.5f;

    /** Appends a haze capsule (8 floats): view-space ends A and B, radius, strength. */
    public static int addHaze(float[] out, int n, Matrix4f view, float ax, float ay, float az, float bx, float by,
            float bz, float r, float strength) {
        int i = slot(out, n, MAX_HAZES, 8, 7, 1, strength);
        if (i < 0) return n;
        int b = i * 8;
        out[b + 0] = view.m00() * ax + view.m10() * ay + view.m20() * az;
        out[b + 1] = view.m01() * ax + view.m11() * ay + view.m21() * az;
        out[b + 2] = view.m02() * ax + view.m12() * ay + view.m22() * az;
        out[b + 3] = r;
        out[b + 4] = view.m00() * bx + view.m10() * by + view.m20() * bz;
        out[b + 5] = view.m01() * bx + view.m11() * by + view.m21() * bz;
        out[b + 6] = view.m02() * bx + view.m12() * by + view.m22() * bz;
        out[b + 7] = strength;
        return Math.max(n, i + 1);
    }

    /**
     * Projects the 8-float wave records ({@code vx,vy,vz,maxWorldR,thickness,strength,_,_}) to screen
     * space. Writes {@code [uvx,uvy,uvRadius,uvThickness,strength,_,_,_]} per visible wave into
     * {@code out}; waves behind or too close to the camera are skipped. Returns how many were written.
     */
    public static int screenWaves(float[] in, int n, Matrix4f proj, float[] out) {
        int count = 0;
        for (int i = 0; i < n; i++) {
            int ib = i * 8;
            float vx = in[ib], vy = in[ib + 1], vz = in[ib + 2];
            // View space looks down -z, so points behind the camera or less than 0.1 in front of
            // it are skipped.
            if (vz > -0.1f) continue;
            float sx = proj.m00() * vx + proj.m10() * vy + proj.m20() * vz + proj.m30();
            float sy = proj.m01() * vx + proj.m11() * vy + proj.m21() * vz + proj.m31();
            float sw = proj.m03() * vx + proj.m13() * vy + proj.m23() * vz + proj.m33();
            if (sw <= 0.0001f) continue;
            // Converts world size to uv at this depth using the vertical term m11, halved for the
            // 0..1 range. Example: m11 = 2 and vz = -10 give 0.1, so a radius of 5 spans half the
            // screen height.
            float uvPerWorld = (proj.m11() * 0.5f) / -vz;
            // Output is packed with no gaps for skipped waves, so out needs room for n × 8 floats.
            int o = count * 8;
            out[o + 0] = (sx / sw) * 0.5f + 0.5f;
            out[o + 1] = (sy / sw) * 0.5f + 0.5f;
            out[o + 2] = in[ib + 3] * uvPerWorld;
            out[o + 3] = in[ib + 4] * uvPerWorld;
            out[o + 4] = in[ib + 5];
            out[o + 5] = 0;
            out[o + 6] = 0;
            out[o + 7] = 0;
            count++;
        }
        return count;
    }
}
