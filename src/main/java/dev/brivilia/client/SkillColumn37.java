/*
 * Adapts the older Slot-list API to SkillHud42 and supplies the low-level drawing used for
 * hotbar-style slots. render converts each Slot into a SkillHud42.Skill with no key binding, keeps
 * the key text as a label, and draws them under the "legacy" layout. frame, selector and content
 * each push a pose, translate to a point, scale, and draw from the vanilla widgets texture or an
 * icon atlas. Each then resets the colour and pops the pose, so callers see no leftover state.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Legacy slot-column API, drawn through SkillHud42, plus widget drawing helpers. */
public final class SkillColumn37 {
    private static final ResourceLocation WIDGETS = new ResourceLocation("textures/gui/widgets.png");
    /**
     * Cell width and track height, in pixels of the vanilla widgets hotbar strip.
     */
    public static final int PITCH = 20;
    public static final int THICK = 22;
    public static int frames, lastX, lastY, lastColumns, lastSlotsPerColumn;
    public static float lastScale;
    private static final java.util.List<SkillHud42.Skill> LEGACY = new java.util.ArrayList<>();

    public record Slot(ResourceLocation icons, int index, int textureWidth, boolean active,
                       String key, String name, boolean marked, float cooldown) {
        /**
         * Slots built without a cooldown default to 0, which draws no cooldown overlay.
         */
        public Slot(ResourceLocation icons, int index, int textureWidth, boolean active,
                    String key, String name, boolean marked) {
            this(icons, index, textureWidth, active, key, name, marked, 0.0F);
        }
    }

    private SkillColumn37() {
    }

    public static void render(GuiGraphics g, java.util.List<Slot> slots) {
        LEGACY.clear();
        for (int i = 0; i < slots.size(); i++) {
            Slot s = slots.get(i);
            // The id combines position, texture path and icon index, so identical icons at
            // different positions stay distinct.
            LEGACY.add(new SkillHud42.Skill("slot" + i + ":" + s.icons().m_135815_() + "#" + s.index(), 0,
                    s.icons(), s.index(), s.textureWidth(), null, s.key(), s.name() == null ? "" : s.name(),
                    s.active(), false, s.marked(), s.cooldown()));
        }
        SkillHud42.render(g, "legacy", LEGACY);
    }

    /** Draws a hotbar-style track of n cells with both end caps, rotated 90 degrees when vertical. */
    public static void frame(GuiGraphics g, float x, float y, int n, float scale, boolean vertical, float alpha) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0);
        pose.m_85841_(scale, scale, 1);
        if (vertical) {
            // Shifting by THICK before the 90-degree turn keeps the rotated track inside a
            // THICK-wide column starting at x.
            pose.m_252880_(THICK, 0, 0);
            pose.m_252781_(Axis.f_252403_.m_252977_(90));
        }
        g.m_280246_(1, 1, 1, 0.92F * alpha);
        // Left cap, then n 20-pixel cells, then right cap, so the track is 2 + 20n wide; n = 3
        // gives 62.
        g.m_280218_(WIDGETS, 0, 0, 0, 0, 1, THICK);
        for (int i = 0; i < n; i++) g.m_280218_(WIDGETS, 1 + i * PITCH, 0, 21, 0, PITCH, THICK);
        g.m_280218_(WIDGETS, 1 + n * PITCH, 0, 181, 0, 1, THICK);
        g.m_280246_(1, 1, 1, 1);
        pose.m_85849_();
    }

    /** Vanilla hotbar-selection overlay, tinted amber. */
    public static void selector(GuiGraphics g, float cx, float cy, float scale, float alpha) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, cy, 0);
        pose.m_85841_(scale, scale, 1);
        g.m_280246_(1, 0.82F, 0.25F, alpha);
        // The 24x24 selection frame at v 22 is centred on cx, cy.
        g.m_280218_(WIDGETS, -12, -12, 0, 22, 24, 24);
        g.m_280246_(1, 1, 1, 1);
        pose.m_85849_();
    }

    public static void content(GuiGraphics g, Font font, float cx, float cy, float scale, float alpha,
                               ResourceLocation icons, int index, int textureWidth, boolean active,
                               boolean marked, float cooldown, String key) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, cy, 0);
        pose.m_85841_(scale, scale, 1);
        // Inactive icons are drawn at 78% brightness.
        float shade = active ? 1.0F : 0.78F;
        g.m_280246_(shade, shade, shade, alpha);
        g.m_280163_(icons, -8, -8, index * 16, 0, 16, 16, textureWidth, 16);
        g.m_280246_(1, 1, 1, alpha);
        if (cooldown > 0.0F) {
            // The overlay covers from the top of the icon; cooldown 0.5 darkens the top 8 of 16
            // pixels, and values above 1 are capped at full height.
            int h = Math.round(16 * Math.min(1.0F, cooldown));
            g.m_280509_(-8, -8, 8, -8 + h, 0xA0000000);
        }
        if (marked) g.m_280509_(-7, -7, -4, -4, 0xFFFF4A3D);
        if (key != null && !key.isEmpty()) {
            // Shrink long key labels to fit the slot and pin them to its lower-right corner.
            float ks = 0.5F;
            int kw = font.m_92895_(key);
            // Example: a 40-pixel label at 0.5 would be 20 wide, so the scale drops to max(0.34,
            // 0.425) = 0.425.
            if (kw * ks > 17.0F) ks = Math.max(0.34F, 17.0F / kw);
            pose.m_85836_();
            // Depth 200 draws the label in front of the icon.
            pose.m_252880_(9.0F - kw * ks, 9.0F - 8.0F * ks, 200);
            pose.m_85841_(ks, ks, 1);
            g.m_280056_(font, key, 0, 0, active ? 0xFFFFE08A : 0xFFFFFFFF, true);
            pose.m_85849_();
        }
        g.m_280246_(1, 1, 1, 1);
        pose.m_85849_();
    }
}
