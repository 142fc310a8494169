/*
 * Draws a fixed 90 by 132 panel at (4, 5) with one 8-pixel row for each of the sixteen NAMES
 * entries, showing an icon, a localized name and a key label. Active rows are highlighted. Active
 * flags and bindings come from HudExtra8, expanded from eleven base entries. If either result is
 * shorter than NAMES the method throws. After drawing, it copies each row's label and flag plus
 * the layout numbers into public fields and counts the frame. render itself delegates to
 * VerticalSkills33.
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

public final class NarrowHud29 {
    private static final ResourceLocation ICONS = new ResourceLocation("brivilia", "textures/gui/abilities.png");
    /**
     * Order matters: index i picks icon column i times 16 in a 256 by 16 sheet and the key
     * "hud.brivilia.compact." plus the name; rows 1, 2, 9 and 10 get special handling below.
     */
    private static final String[] NAMES = {"flight","heat","blast","cold","breath","xray","punch","clap","grab","ultimate","sonic","eyes","slowtime","superrun","combo","lasermode"};
    public static final int WIDTH = 90;
    public static final int HEIGHT = 132;
    public static final int ROW = 8;
    public static int renderedFrames;
    public static int lastWidth, lastHeight, lastRows, lastColumns, lastSkillCount;
    public static String[] lastBindings = new String[0];
    public static boolean[] lastActive = new boolean[0];
    private NarrowHud29() {}

    public static void renderOriginal32(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !ClientPowers.suited(mc.f_91074_)) return;
        LocalPlayer player = mc.f_91074_;
        ClientPowers.State data = ClientPowers.get(player); ClientPowers.AbilityState ability = ClientPowers.getAbilities(player);
        boolean[] active = HudExtra8.active(new boolean[]{data.flying(), data.heating(), ability.blastTicks() > 0, ability.coldTicks() > 0, ability.superBreathTicks() > 0, ability.xray(), ability.punchTicks() > 0, ability.clapTicks() > 0, ability.grabbedEntityId() >= 0 || ability.throwTicks() > 0, Ultimate26Client.active(player), SonicBoomRenderer.isActiveFor(player.m_19879_())});
        // Row 9 is set straight from Ultimate26Client, whatever HudExtra8 returned for it.
        active[9] = Ultimate26Client.active(player);
        KeyMapping[] bindings = HudExtra8.bindings(new KeyMapping[]{ClientEvents.FLIGHT, ClientEvents.HEAT, ClientEvents.HEAT, ClientEvents.COLD, ClientEvents.BREATH, ClientEvents.XRAY, ClientEvents.PUNCH, ClientEvents.CLAP, ClientEvents.GRAB, ClientEvents.ULTIMATE, mc.f_91066_.f_92091_});
        // Checking up front turns a short array into this exception instead of an index error
        // partway through drawing.
        if (bindings.length < NAMES.length || active.length < NAMES.length) throw new IllegalStateException("Power HUD registry drift");
        int x = 4, y = 5;
        g.m_280509_(x, y, x + WIDTH, y + HEIGHT, 0xB5081828); g.m_280509_(x,y,x+WIDTH,y+1,0xFFA72C3E); g.m_280509_(x,y+1,x+1,y+HEIGHT,0x903D596C); g.m_280509_(x + 1, y + 1, x + 7, y + 2, 0xFFEDCA6B);
        String[] copiedBindings = new String[NAMES.length]; boolean[] copiedActive = new boolean[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            // Row top is y + 4 + i times 8, so row 15 sits at 129 and its highlight ends at 135,
            // inside the panel's bottom at 137.
            int left = x + 2, row = y + 4 + i * ROW, right = x + WIDTH - 3; boolean on = copiedActive[i] = active[i];
            if (on) { g.m_280509_(left, row - 1, right + 1, row + 6, 0xA12C394B); g.m_280509_(left, row - 1, left + 1, row + 6, 0xFFFFD164); }
            // The 16-pixel icon is scaled by 0.375 to 6 pixels; inactive icons are tinted to 0.88.
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left + 2, row, 0); g.m_280168_().m_85841_(0.375F, 0.375F, 1); g.m_280246_(on ? 1:0.88F, on ? 1:0.88F, on ? 1:0.88F, 1); g.m_280163_(ICONS, 0, 0, i * 16, 0, 16, 16, 256, 16); g.m_280246_(1,1,1,1); g.m_280168_().m_85849_();
            // Scale is min(0.60, 22 / label width), with width at least 1 to avoid dividing by
            // zero: a 50-pixel label gives 0.44 and box width ceil(22) + 3 = 25, and a 20-pixel
            // label gives 0.60 and 15. The box is never narrower than 9.
            String key = copiedBindings[i] = CompactHud27.binding(bindings[i], i == 10); float scale = Math.min(0.60F, 22.0F / Math.max(1, mc.f_91062_.m_92895_(key))); int keyWidth = Math.max(9, (int) Math.ceil(mc.f_91062_.m_92895_(key) * scale) + 3); int keyRight = right - keyWidth;
            // The gold strip marks whichever of heat (row 1) or blast (row 2) LaserType29
            // currently selects.
            g.m_280509_(keyRight, row - 1, right, row + 6, on ? 0xD58D2939 : 0xB3223B50); if ((i == 1 && !LaserType29.selectedBlast()) || (i == 2 && LaserType29.selectedBlast())) g.m_280509_(keyRight, row - 1, right, row, 0xFFEDCA6B);
            small(g, mc.f_91062_, key, keyRight + (keyWidth - mc.f_91062_.m_92895_(key)*scale) / 2.0F, row, on ? 0xFFFFE8AD : 0xFFDCE7EE, scale);
            // The room between icon and key box is divided by 0.60 because the name is drawn at
            // that scale, so fit works in unscaled font widths.
            String name = Component.m_237115_("hud.brivilia.compact." + NAMES[i]).getString(); small(g, mc.f_91062_, fit(mc.f_91062_, name, (int)((keyRight - left - 12) / 0.60F)), left + 11, row, on ? 0xffffffff : 0xFFC8D9E5, 0.60F);
        }
        renderedFrames++; lastWidth=WIDTH; lastHeight=HEIGHT; lastRows=NAMES.length; lastColumns=1; lastSkillCount=NAMES.length; lastBindings=copiedBindings; lastActive=copiedActive;
    }

    private static void small(GuiGraphics g, Font f, String text, float x, float y, int color, float s) { g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, y, 0); g.m_280168_().m_85841_(s, s, 1); g.m_280056_(f, text, 0, 0, color, false); g.m_280168_().m_85849_(); }
    /**
     * Text that already fits is returned as is; otherwise the width passed to m_92834_ is never
     * negative.
     */
    private static String fit(Font f, String s, int w) { return f.m_92895_(s) <= w ? s : f.m_92834_(s, Math.max(0, w)); }
    public static void render(GuiGraphics g) { VerticalSkills33.render(g); }
}
