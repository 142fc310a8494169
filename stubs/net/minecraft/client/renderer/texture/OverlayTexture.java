// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.texture;

/** Overlay coordinates: u = white flash amount (0..15), v = red hurt tint (3) or none (10). */
public class OverlayTexture {
    /** no overlay */
    public static final int f_118083_ = m_118093_(0, 10);

    /** pack */
    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }

    /** u for a white flash 0..1 */
    public static int m_118088_(float whiteOverlay) {
        return (int) (whiteOverlay * 15.0f);
    }

    /** v for hurt (red) or not */
    public static int m_118096_(boolean hurt) {
        return hurt ? 3 : 10;
    }
}
