// Stand-in for Minecraft's net.minecraft.client.MouseHandler, written for this mod from its callers; not the real class.
package net.minecraft.client;

/** The mouse: its position in window pixels. */
public class MouseHandler {
    private double x;
    private double y;

    /** xpos */
    public double m_91589_() {
        return x;
    }

    /** ypos */
    public double m_91594_() {
        return y;
    }

    /** Moves the mouse (window pixels). */
    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** grabMouse */
    public void m_91601_() {
    }

    /** releaseMouse */
    public void m_91602_() {
    }
}
