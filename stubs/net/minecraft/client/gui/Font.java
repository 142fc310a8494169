// Stand-in for Minecraft's net.minecraft.client.gui.Font, written for this mod from its callers; not the real class.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text measuring for the HUD and screens. The stand-in has no glyph art, so every character is taken
 * as 6 pixels wide (5 of glyph and 1 of spacing), lines 9 pixels high.
 */
public class Font {
    private static final int CHAR_WIDTH = 6;

    /** lineHeight */
    public final int f_92710_ = 9;

    /** A line of text made by {@link #m_92923_}. */
    public record Line(String text) implements FormattedCharSequence {
        @Override
        public String toString() {
            return text;
        }
    }

    /** The plain text of a component. */
    public static String plain(Component text) {
        return text == null ? "" : text.getString();
    }

    /** The plain text of a line. */
    public static String plain(FormattedCharSequence text) {
        return text == null ? "" : text.toString();
    }

    /** width */
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    /** width of a component */
    public int m_92852_(Component text) {
        return m_92895_(plain(text));
    }

    /** plainSubstrByWidth: the longest start of the text that fits the width. */
    public String m_92834_(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width) / CHAR_WIDTH));
    }

    /** split: the text broken into lines no wider than the width, at spaces where it can. */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, width / CHAR_WIDTH);
        for (String paragraph : plain(text).split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                lines.add(new Line(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(new Line(rest));
        }
        return lines;
    }
}
