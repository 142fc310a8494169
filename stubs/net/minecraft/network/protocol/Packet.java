// Stand-in for Minecraft's net.minecraft.network.protocol.Packet, written for this mod from its callers; not the real class.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A game packet; the receiving side's listener handles it. */
public interface Packet<T extends PacketListener> {
    /** handle. */
    void m_5797_(T listener);
}
