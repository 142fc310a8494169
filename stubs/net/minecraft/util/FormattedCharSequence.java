// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence, written for this mod from its callers; not the real class.
package net.minecraft.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** Styled characters, walked in order. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    /** Feeds each character to the sink; false when the sink stopped. */
    boolean m_13731_(FormattedCharSink sink);

    /** A string in one style. */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** A component's text, each part in its style (inheriting from parent). */
    static FormattedCharSequence of(Component c, Style parent) {
        Style style = c.m_7383_().m_131146_(parent);
        FormattedCharSequence own = m_13714_(c.m_214077_().text(), style);
        return sink -> {
            if (!own.m_13731_(sink)) return false;
            for (Component s : c.m_7360_()) {
                if (!of(s, style).m_13731_(sink)) return false;
            }
            return true;
        };
    }

    /** The plain text (stand-in helper for drawing and logging). */
    default String text() {
        StringBuilder b = new StringBuilder();
        m_13731_((i, s, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }
}
