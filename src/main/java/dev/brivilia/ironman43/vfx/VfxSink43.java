package dev.brivilia.ironman43.vfx;

/**
 * Where the light effects go: packed vfx vertices, plus the point, segment, wave and haze entries
 * of the deferred post pass. Positions are camera-relative.
 */
public interface VfxSink43 {

    /**
     * One vfx vertex: position, colour, uv, the packed mode/profile and param fields, size and
     * intensity, and the normal.
     */
    void vertex(float x, float y, float z,
                float r, float g, float bl, float a,
                float u, float v, int kindProf, int param, int size, int inten,
                float nx, float ny, float nz);

    /** A point light. */
    void light(float x, float y, float z, float inten, float r, float g, float bl);

    /** A light along the segment a to b. */
    void segmentLight(float ax, float ay, float az, float bx, float by, float bz,
                      float inten, float r, float g, float bl);

    /** A spherical wave shell around a point, between radii r1 and r2. */
    void wave(float x, float y, float z, float r1, float r2, float str);

    /** A haze column from 0 to 1 with the given half-width. */
    void haze(float x0, float y0, float z0, float x1, float y1, float z1, float half, float str);
}
