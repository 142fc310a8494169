package dev.brivilia.client;

import net.minecraft.client.gui.GuiGraphics;

/** Draws the skill bar HUD. */
public final class AbilityHud {
    private AbilityHud() {}

    /**
     * Sole entry point for the HUD; all drawing is done by SkillBar36.
     */
    public static void render(GuiGraphics graphics) {
        SkillBar36.render(graphics);
    }
}
