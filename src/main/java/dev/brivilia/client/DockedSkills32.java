/*
 * Works out where the 90 by 132 power panel goes and how large it is, then renders
 * NarrowHud29.renderOriginal32 under that translation and scale. The panel sits just right of the
 * screen centre when there is room, and otherwise moves to the bottom-right corner 30 pixels
 * higher. The last layout is kept in last.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

/** Places the power panel scaled near the bottom-right corner of the screen. */
public final class DockedSkills32 {
    public static Layout last;
    public record Layout(float x, float y, float scale, float width, float height) {}
    private DockedSkills32() {}

    public static Layout layout(int screenWidth, int screenHeight) {
        float scale = 0.80F;
        // screenWidth / 2 is integer division; at width 427, x = 213 + 99 = 312 and rightSpace =
        // 110, which keeps scale 0.80.
        float x = screenWidth / 2 + 99F;
        float rightSpace = screenWidth - x - 5F;
        // Between 45 and 72 pixels of room the panel shrinks to fit: width 300 gives rightSpace 46
        // and scale of about 0.511. Below 45, as at width 280 (rightSpace 36), it moves to x = 280
        // - 72 - 5 = 203.
        if (rightSpace < 90F * scale && rightSpace >= 45F) scale = rightSpace / 90F;
        boolean beside = rightSpace >= 45F;
        if (!beside) x = Math.max(4F, screenWidth - 90F * scale - 5F);
        float y = screenHeight - 6 - 132F * scale;
        if (!beside) y = screenHeight - 36 - 132F * scale;
        y = Math.max(4F, y);
        return new Layout(x, y, scale, 90F * scale, 132F * scale);
    }

    public static void render(GuiGraphics graphics) {
        Layout layout = last = layout(graphics.m_280182_(), graphics.m_280206_());
        PoseStack stack = graphics.m_280168_();
        stack.m_85836_();
        try {
            // The (-4, -5) offset is scaled along with the panel, and popping the pose in finally
            // restores it even if the inner render throws.
            stack.m_252880_(layout.x() - 4F * layout.scale(), layout.y() - 5F * layout.scale(), 0);
            stack.m_85841_(layout.scale(), layout.scale(), 1);
            NarrowHud29.renderOriginal32(graphics);
        } finally { stack.m_85849_(); }
    }
}
