/*
 * Draws a fixed 144 by 104 pixel power panel at the top-left of the screen. The panel holds
 * sixteen rows in two columns of eight, and each row has an icon cut from one sprite strip, a
 * translated name and a key label; rows whose power is active are highlighted. render builds the
 * active flags and key mappings, passes both through HudExtra8, and requires each result to have
 * exactly NAMES.length entries, otherwise it throws. binding formats the key labels, small draws
 * scaled text, fit trims names and shield paints the header emblem. After each completed draw,
 * render overwrites the public static snapshot fields.
 */
package dev.brivilia.client;

import dev.brivilia.ultimate26.Ultimate26Client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Compact two-column power HUD with icons, names and key bindings. */
public final class CompactHud27 {
    /**
     * The sprite strip is read as 16 by 16 cells laid side by side, so cell u is index * 16 and
     * the texture width is NAMES.length * 16, which is 256 for sixteen names.
     */
    private static final ResourceLocation ICONS = new ResourceLocation("brivilia", "textures/gui/abilities.png");
    /**
     * Array order fixes each row's position (column index / 8, row index % 8), its icon cell and
     * its translation key suffix; indices 2 and 10 get doubled key labels.
     */
    private static final String[] NAMES = {"flight", "heat", "blast", "cold", "breath", "xray", "punch", "clap", "grab", "ultimate", "sonic", "eyes", "slowtime", "superrun", "combo", "lasermode"};
    private static final int WIDTH = 144;
    private static final int HEIGHT = 104;
    /**
     * Vertical pitch of a row: eight rows starting at y + 15 end at y + 15 + 88 = y + 103, just
     * inside HEIGHT 104.
     */
    private static final int ROW = 11;
    /**
     * Snapshot of the last completed render; render writes these fields but never reads them.
     */
    public static int renderedFrames;
    public static int lastWidth;
    public static int lastHeight;
    public static int lastRows;
    public static int lastColumns;
    public static int lastSkillCount;
    /**
     * Start as empty arrays rather than null, so reads made before the first frame get length 0.
     */
    public static String[] lastBindings = new String[0];
    public static boolean[] lastActive = new boolean[0];

    private CompactHud27() {}

    /**
     * Returns "-" when the mapping's first check holds, otherwise the mapping's displayed key
     * text, with "Ctrl" replacing either Ctrl key; when doubled is set, a multiplication sign and
     * 2 are appended, so a label "X" becomes "X×2".
     */
    public static String binding(KeyMapping binding, boolean doubled) {
        if (binding.m_90862_()) return "-";
        String key = binding.m_90863_().getString();
        // Left or right Ctrl
        if (binding.m_90832_(341, -1) || binding.m_90832_(345, -1)) key = "Ctrl";
        return doubled ? key + "\u00d72" : key;
    }

    public static void render(GuiGraphics graphics) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn, and the snapshot stays unchanged, when there is no local player, when
        // the options flag is set, or when the player is not suited.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !ClientPowers.suited(mc.f_91074_)) return;
        LocalPlayer player = mc.f_91074_;
        ClientPowers.State state = ClientPowers.get(player);
        ClientPowers.AbilityState ability = ClientPowers.getAbilities(player);
        // Eleven flags are built here in NAMES order; HudExtra8.active must return all sixteen or
        // the check below throws.
        boolean[] active = HudExtra8.active(new boolean[]{
                state.flying(), state.heating(), ability.blastTicks() > 0, ability.coldTicks() > 0,
                ability.superBreathTicks() > 0, ability.xray(), ability.punchTicks() > 0,
                ability.clapTicks() > 0, ability.grabbedEntityId() >= 0 || ability.throwTicks() > 0,
                Ultimate26Client.active(player), SonicBoomRenderer.isActiveFor(player.m_19879_())});
        // Slot 9 is written again after HudExtra8 returns, so the ultimate row always follows
        // Ultimate26Client directly.
        active[9] = Ultimate26Client.active(player);
        // The blast row (index 2) reuses the HEAT mapping and index 10 uses a vanilla options
        // mapping; both are shown with the doubled label.
        KeyMapping[] bindings = HudExtra8.bindings(new KeyMapping[]{
                ClientEvents.FLIGHT, ClientEvents.HEAT, ClientEvents.HEAT, ClientEvents.COLD, ClientEvents.BREATH,
                ClientEvents.XRAY, ClientEvents.PUNCH, ClientEvents.CLAP, ClientEvents.GRAB,
                ClientEvents.ULTIMATE, mc.f_91066_.f_92091_});
        if (bindings.length != NAMES.length || active.length != NAMES.length) throw new IllegalStateException("Power HUD registry drift");
        int x = 5; int y = 6;
        // Background fill, then a one-pixel top accent, side and bottom borders, and a header band
        // down to y + 13.
        graphics.m_280509_(x, y, x + WIDTH, y + HEIGHT, 0xC80A192B);
        graphics.m_280509_(x, y, x + WIDTH, y + 1, 0xFFAC2836);
        graphics.m_280509_(x, y + 1, x + 1, y + HEIGHT, 0xFF34506A);
        graphics.m_280509_(x + WIDTH - 1, y + 1, x + WIDTH, y + HEIGHT, 0xFF34506A);
        graphics.m_280509_(x, y + HEIGHT - 1, x + WIDTH, y + HEIGHT, 0xFF34506A);
        graphics.m_280509_(x + 1, y + 1, x + WIDTH - 1, y + 13, 0xD2193551);
        shield(graphics, x + 5, y + 3);
        small(graphics, mc.f_91062_, "SUPERMAN", x + 20, y + 4, 0xFFF4D37B, 0.75F);
        graphics.m_280509_(x + 3, y + 12, x + WIDTH - 3, y + 13, 0xFF8C2939);
        // The column divider sits at x + 72, matching the 72 pixel column stride used for left
        // below.
        graphics.m_280509_(x + 72, y + 16, x + 73, y + HEIGHT - 4, 0x7046A67D);
        String[] keys = new String[NAMES.length];
        for (int index = 0; index < NAMES.length; index++) {
            // Example: index 11 gives column 1 and row 3, so with x = 5 and y = 6, left = 5 + 3 +
            // 72 = 80 and top = 6 + 15 + 33 = 54.
            int column = index / 8, row = index % 8;
            int left = x + 3 + column * 72, top = y + 15 + row * ROW;
            boolean selected = active[index];
            int right = left + 66;
            if (selected) {
                graphics.m_280509_(left, top - 1, right + 2, top + 9, 0x903B3650);
                graphics.m_280509_(left, top - 1, left + 1, top + 9, 0xFFFFD164);
            }
            // The icon is drawn at half scale, so its 16 pixel cell covers 8 screen pixels;
            // inactive rows are tinted to 0.85, and the tint is reset to white afterwards so later
            // text and fills are not dimmed.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(left + 2, top, 0);
            graphics.m_280168_().m_85841_(0.5F, 0.5F, 1);
            graphics.m_280246_(selected ? 1 : 0.85F, selected ? 1 : 0.85F, selected ? 1 : 0.85F, 1);
            graphics.m_280163_(ICONS, 0, 0, index * 16, 0, 16, 16, NAMES.length * 16, 16);
            graphics.m_280246_(1, 1, 1, 1);
            graphics.m_280168_().m_85849_();
            // The label is also stored in keys, a new array each frame, which becomes the
            // lastBindings snapshot.
            String key = keys[index] = binding(bindings[index], index == 2 || index == 10);
            // The scale is capped at 0.65 and shrinks so the label stays within about 22 pixels;
            // Math.max(1, …) avoids dividing by zero on an empty label. A width of 6 gives
            // min(0.65, 3.67) = 0.65, and a width of 50 gives 0.44.
            float keyScale = Math.min(0.65F, 22F / Math.max(1, mc.f_91062_.m_92895_(key)));
            // Scaled label width plus 4 pixels of padding, never below 10; a width of 6 gives
            // ceil(3.9) + 4 = 8, which is raised to 10.
            int keyWidth = Math.max(10, (int) Math.ceil(mc.f_91062_.m_92895_(key) * keyScale) + 4);
            int keyX = right - keyWidth;
            graphics.m_280509_(keyX, top, right, top + 8, selected ? 0xE0A42D3E : 0xC0274057);
            small(graphics, mc.f_91062_, key, keyX + (keyWidth - mc.f_91062_.m_92895_(key) * keyScale) / 2F, top + 1, selected ? 0xFFFFE7AD : 0xFFD7E3ED, keyScale);
            String name = Component.m_237115_("hud.brivilia.compact." + NAMES[index]).getString();
            // Space left for the name, from its start at left + 12 to one pixel before the key
            // box, is divided by 0.65 to get unscaled font units; with keyX = left + 56 that is
            // (56 - 13) / 0.65 = 66.
            small(graphics, mc.f_91062_, fit(mc.f_91062_, name, (int) ((keyX - left - 13) / 0.65F)), left + 12, top + 1, selected ? 0xFFFFFFFF : 0xFFC5D7E5, 0.65F);
        }
        // The active flags are cloned so later changes to the working array do not alter
        // lastActive.
        renderedFrames++; lastWidth = WIDTH; lastHeight = HEIGHT; lastRows = 8;
        lastColumns = 2; lastSkillCount = NAMES.length; lastBindings = keys; lastActive = active.clone();
    }

    private static void small(GuiGraphics graphics, Font font, String text, float x, float y, int color, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        graphics.m_280056_(font, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private static String fit(Font font, String text, int width) {
        // Text that fits is returned as it is; otherwise the font cuts it to the width, with a
        // negative width clamped to 0.
        return font.m_92895_(text) <= width ? text : font.m_92834_(text, Math.max(0, width));
    }

    private static void shield(GuiGraphics graphics, int x, int y) {
        // Each pair is the [start, end) pixel span of one row of the yellow shape, widest (0 to
        // 12) on row 1 and narrowing to 5 to 7 on row 6; the red strokes below are drawn over it.
        int[][] rows = {{1,11},{0,12},{1,11},{2,10},{3,9},{4,8},{5,7}};
        for (int r = 0; r < rows.length; r++) graphics.m_280509_(x + rows[r][0], y + r, x + rows[r][1], y + r + 1, 0xFFFFD264);
        graphics.m_280509_(x + 3, y + 1, x + 10, y + 2, 0xFFB62F3F);
        graphics.m_280509_(x + 2, y + 2, x + 5, y + 3, 0xFFB62F3F);
        graphics.m_280509_(x + 4, y + 3, x + 9, y + 4, 0xFFB62F3F);
        graphics.m_280509_(x + 7, y + 4, x + 9, y + 5, 0xFFB62F3F);
        graphics.m_280509_(x + 5, y + 5, x + 8, y + 6, 0xFFB62F3F);
    }
}
