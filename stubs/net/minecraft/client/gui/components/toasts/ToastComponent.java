// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.components.toasts;

/** The toast queue; the stand-in shows no toasts, so there is nothing to clear. */
public class ToastComponent {
    /** clear */
    public void m_94919_() {
    }
}
