// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode, written for this mod from its callers; not the real class.
package net.minecraft.client.multiplayer;

/** The client's side of attacking and using. The stand-in breaks blocks at once, so nothing is ever mid-break. */
public class MultiPlayerGameMode {
    /** isDestroying: a block break in progress. */
    public boolean m_105293_() {
        return false;
    }
}
