/*
 * Draws a 9 by 5 pixel infinity sign at (x, y) in one color, filling a one-pixel-high rectangle
 * for each horizontal run in the table.
 */
package dev.brivilia.energy26;

import net.minecraft.client.gui.GuiGraphics;

public final class EnergyHud29 {
    // Horizontal pixel runs {x0, y, x1} of the infinity glyph.
    private static final int[][] INFINITY = {
            {1, 0, 3}, {6, 0, 8}, {0, 1, 1}, {3, 1, 4}, {5, 1, 6}, {8, 1, 9}, {0, 2, 1},
            {4, 2, 5}, {8, 2, 9}, {0, 3, 1}, {3, 3, 4}, {5, 3, 6}, {8, 3, 9}, {1, 4, 3}, {6, 4, 8}
    };

    /**
     * Matches the largest x1 (9) and the largest y plus one (5) in the run table.
     */
    public static final int INFINITY_WIDTH = 9;

    public static final int INFINITY_HEIGHT = 5;

    private EnergyHud29() {
    }

    public static void drawInfinity(GuiGraphics g, int x, int y, int color) {
        for (int[] run : INFINITY) {
            g.m_280509_(x + run[0], y + run[1], x + run[2], y + run[1] + 1, color);
        }
    }
}
