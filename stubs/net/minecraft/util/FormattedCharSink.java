// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink, written for this mod from its callers; not the real class.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled characters; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean m_6411_(int index, Style style, int codePoint);
}
