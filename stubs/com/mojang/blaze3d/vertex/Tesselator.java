// Stand-in for Minecraft's com.mojang.blaze3d.vertex.Tesselator, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

/** The one shared builder for immediate drawing. */
public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(0x200000);

    /** getInstance */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end the shared builder and draw it with the current shader */
    public void m_85914_() {
        BufferUploader.m_231202_(builder.m_231175_());
    }
}
