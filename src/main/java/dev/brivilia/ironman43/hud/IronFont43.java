package dev.brivilia.ironman43.hud;

/**
 * The HUD font's glyph table, laid out for {@code textures/gui/ironhud43_font.png}: a 16 by 7
 * grid of square one-em cells holding printable ASCII from the space on, row by row, then the
 * degree sign and the middle dot.
 *
 * <p>Each glyph takes 9 floats in {@link #G}: u0, v0, u1, v1 (its ink box in the atlas, as
 * fractions of the atlas), the advance in em, then the quad it is drawn on, x0, y0, x1, y1, in em
 * from the pen point at the left end of the cap line (y grows down, the cap height is 0.75 em).
 * {@link IronHud43#glyphIndex} gives a character's glyph number.
 */
public final class IronFont43 {

    /** The characters of the atlas in cell order. */
    static final String CHARS;
    /** Atlas grid. */
    static final int COLS = 16, ROWS = 7;
    /** Cell top to cap line, and cap line to baseline, in em. */
    static final float ABOVE = 0.125f, CAP = 0.75f;
    /** Floats per glyph. */
    static final int STRIDE = 9;

    /** The glyph table, STRIDE floats per glyph in CHARS order. */
    static final float[] G;

    private IronFont43() {}

    static {
        StringBuilder sb = new StringBuilder();
        for (char c = ' '; c <= '~'; c++) sb.append(c);
        sb.append('\u00b0').append('\u00b7');
        CHARS = sb.toString();
        G = new float[CHARS.length() * STRIDE];
        for (int i = 0; i < CHARS.length(); i++) {
            float adv = width(CHARS.charAt(i));
            int col = i % COLS, row = i / COLS;
            int o = i * STRIDE;
            // The ink box is centred in its cell, as wide as the advance and as tall as the cell.
            G[o] = (col + 0.5f - adv * 0.5f) / COLS;
            G[o + 1] = (float) row / ROWS;
            G[o + 2] = (col + 0.5f + adv * 0.5f) / COLS;
            G[o + 3] = (row + 1f) / ROWS;
            G[o + 4] = adv;
            G[o + 5] = 0f;
            G[o + 6] = -ABOVE;
            G[o + 7] = adv;
            G[o + 8] = 1f - ABOVE;
        }
    }

    /** Advance of a character in em: a condensed face, with narrow and wide letters. */
    static float width(char c) {
        switch (c) {
            case ' ': return 0.34f;
            case '.': case ',': case ':': case ';': case '!': case '\'': case '|': case '\u00b7':
                return 0.22f;
            case '"': case '`': case '(': case ')': case '[': case ']': case '{': case '}':
                return 0.32f;
            case 'I': case 'i': case 'l': case 'j': return 0.26f;
            case '1': case 'J': case 'f': case 't': case 'r': case '\u00b0': return 0.42f;
            case 'M': case 'W': case 'm': case 'w': case '@': case '%': return 0.80f;
            case '-': case '/': case '\\': case '*': case '^': case '~': return 0.44f;
            default:
                return c >= 'a' && c <= 'z' ? 0.54f : 0.62f;
        }
    }
}
