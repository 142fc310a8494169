// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.texture;

/** A rectangle of an atlas, in atlas uv. */
public class TextureAtlasSprite {
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(float u0, float u1, float v0, float v1) {
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /** u0 */
    public float m_118409_() { return u0; }
    /** u1 */
    public float m_118410_() { return u1; }
    /** v0 */
    public float m_118411_() { return v0; }
    /** v1 */
    public float m_118412_() { return v1; }

    /** u at a position 0..16 across the sprite */
    public float m_118367_(double u) {
        return u0 + (u1 - u0) * (float) u / 16.0f;
    }

    /** v at a position 0..16 down the sprite */
    public float m_118393_(double v) {
        return v0 + (v1 - v0) * (float) v / 16.0f;
    }
}
