/*
 * Draws the Shazam mode overlays: a skill bar rebuilt every frame from the player's state, a
 * charge bar over the hotbar while a strike charges, and a full-screen flash, plus an energy bar
 * routine callable with a player. The nested Setup class registers the hud, flash and cut
 * overlays. hud fills the shared SKILLS list, passes it to SkillHud42.render, and then calls
 * charge when chargeKind is non-zero. The public counters and last values are written only here
 * and record what recent frames drew.
 */
package dev.brivilia.shazam42.client;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.CompactHud27;
import dev.brivilia.client.ExtraClient24;
import dev.brivilia.client.SkillHud42;
import dev.brivilia.energy26.Energy26Client;
import dev.brivilia.energy26.EnergyHud29;
import dev.brivilia.shazam42.Shazam42;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Экранные оверлеи режима Шазама: скилл-бар, полоса заряда и вспышка.
 */
public final class Shazam42Hud {
    /**
     * Icon sheet used by every slot except the type slot, which draws from SkillHud42.GLYPHS;
     * cells are chosen by index, with ICON_W passed alongside.
     */
    static final ResourceLocation ICONS =
            new ResourceLocation("brivilia", "textures/gui/shazam42_icons.png");
    static final int ICON_W = 192;
    /**
     * Stream icon cell; in bolts mode the lightning slot uses CELL_BOLTS instead.
     */
    static final int CELL_STREAM = 1;
    static final int CELL_BOLTS = 11;
    static final int CELL_GRAB = 10;

    /**
     * Reused between frames: cleared at the start of each hud call and refilled, so its size after
     * rendering is what lastSlots records.
     */
    private static final List<SkillHud42.Skill> SKILLS = new ArrayList<>();
    public static int frames;
    public static int chargeFrames;
    public static int flashFrames;
    public static int lastSlots;
    public static float lastCharge;

    private Shazam42Hud() {}

    /**
     * Key label for a binding, passing false as the second argument to CompactHud27.binding.
     */
    static String key(KeyMapping k) { return CompactHud27.binding(k, false); }

    static String name(String id) {
        String s = Component.m_237115_("hud.brivilia.shazam." + id).getString();
        // An untranslated key comes back as the key itself, which starts with "hud.", so the raw
        // id is shown instead; with no entry for punch, the label is simply punch.
        return s.startsWith("hud.") ? id : s;
    }

    static String skillText(String id, Object... args) {
        String key = "hud.brivilia.skill42." + id;
        String s = Component.m_237110_(key, args).getString();
        // Same fallback as name, but args are substituted into the text, as lightning_type does
        // with the wheel type name.
        return s.startsWith("hud.") ? id : s;
    }

    /**
     * Скилл-бар: до превращения — только кнопка превращения, после — полный
     * набор способностей; при зарядке удара под ним рисуется полоса заряда.
     */
    static void hud(GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Nothing is drawn and no counter changes without a player, while the options flag read
        // here is set, or when the Shazam set check fails.
        if (player == null || mc.f_91066_.f_92062_ || !Shazam42.isShazamSet(player)) return;
        Shazam42.St st = Shazam42.state(player);
        // A missing state counts as untransformed, so only the transform button shows.
        boolean transformed = st != null && st.transformed;

        SKILLS.clear();
        // Built before the branch because both layouts use it: alone before transforming, and
        // between clap and ultimate afterwards; it lights while Shazam42.striking is true.
        SkillHud42.Skill shazam = SkillHud42.skill("transform", 2, ICONS,
                0, ICON_W, Shazam42Client.TRANSFORM, name("transform"), Shazam42.striking(player));
        if (!transformed) {
            SKILLS.add(shazam);
        } else {
            // Kind 1 lights punch and kind 2 lights blast; any other value lights neither.
            int kind = Shazam42.chargeKind(player);
            boolean bolts = st.rBolts;
            // In bolts mode the lightning slot also lights while releaseAge with 5, 0 and 8 is
            // zero or more; in stream mode shooting stays false.
            boolean shooting = bolts && Shazam42.releaseAge(player, 5, 0f, 8f) >= 0f;
            boolean clapping = Shazam42.releaseAge(player, 4, 0f, 20f) >= 0f;
            boolean hood = Shazam42.hoodUp(player);
            // Localised name of the current lightning type, fed into the type slot's text.
            String type = Component.m_237115_("gui.brivilia.shazam_wheel."
                    + (bolts ? "bolts" : "stream")).getString();
            // Both the icon cell and the label switch with bolts mode.
            SKILLS.add(SkillHud42.skill("lightning", 0, ICONS, bolts ? CELL_BOLTS : CELL_STREAM,
                    ICON_W, ClientEvents.HEAT, name(bolts ? "bolts" : "lightning"),
                    st.firing || shooting));
            SKILLS.add(SkillHud42.skill("punch", 0, ICONS, 2,
                    ICON_W, ClientEvents.PUNCH, name("punch"), kind == 1));
            SKILLS.add(SkillHud42.skill("blast", 0, ICONS, 3,
                    ICON_W, ClientEvents.COLD, name("blast"), kind == 2));
            SKILLS.add(SkillHud42.skill("lift", 0, ICONS, 5,
                    ICON_W, ClientEvents.BREATH, name("lift"), st.lifting));
            // Lit while heldId is zero or more.
            SKILLS.add(SkillHud42.skill("grab", 0, ICONS, CELL_GRAB,
                    ICON_W, ClientEvents.GRAB, name("grab"), st.heldId >= 0));
            // Flight and run are marked as toggles; flight's lit state comes from a player field
            // rather than from St.
            SKILLS.add(SkillHud42.skill("flight", 1, ICONS, 4,
                    ICON_W, ClientEvents.FLIGHT, name("flight"), player.m_150110_().f_35935_)
                    .toggle(true));
            SKILLS.add(SkillHud42.skill("run", 1, ICONS, 8,
                    ICON_W, ExtraClient24.RUN, name("run"), st.running).toggle(true));
            SKILLS.add(SkillHud42.skill("clap", 2, ICONS, 9,
                    ICON_W, ClientEvents.CLAP, name("clap"), clapping));
            SKILLS.add(shazam);
            SKILLS.add(SkillHud42.skill("ultimate", 2, ICONS, 7,
                    ICON_W, ClientEvents.ULTIMATE, name("ultimate"), st.ulting));
            // The label switches between hood_up and hood_down, marked(hood) flags the raised
            // state, and the lit argument is always false.
            SKILLS.add(SkillHud42.skill("hood", 3, ICONS, 6,
                    ICON_W, Shazam42Client.HOOD, skillText(hood ? "hood_up" : "hood_down"),
                    false).toggle(true).marked(hood));
            SKILLS.add(SkillHud42.skill("type", 3, SkillHud42.GLYPHS, 0,
                    16, ClientEvents.MENU, skillText("lightning_type", type), false).toggle(true));
        }

        // The list holds 1 slot before transforming and 12 after.
        SkillHud42.render(g, "shazam", SKILLS);
        lastSlots = SKILLS.size();
        frames++;

        if (transformed) {
            // Read again after rendering so the charge bar is drawn over the skill bar.
            int kind = Shazam42.chargeKind(player);
            if (kind != 0) charge(g, player, kind, partial);
        }
    }

    /**
     * Полоса энергии слева от хотбара; если места не хватает — над ним.
     * При бесконечной энергии рисуется знак бесконечности.
     */
    static void energy(GuiGraphics g, LocalPlayer player, int width, int height) {
        boolean unlimited = Energy26Client.unlimited(player);
        float shown = Energy26Client.displayedEnergy(player);
        // Space left of the hotbar: on a 427-pixel screen this is 213 - 91 - 36 = 86, so widget =
        // min(126, 80) = 80.
        int maxWidth = width / 2 - 91 - 36;
        int widget = Math.min(126, maxWidth - 6);
        int x;
        int y;
        // With at least 64 pixels the bar ends at maxWidth on row height - 22; otherwise it moves
        // to x = 6, 31 pixels higher, with a width of 64 to 126, e.g. a 300-wide screen gives
        // widget 126.
        if (widget >= 64) {
            x = maxWidth - widget;
            y = height - 22;
        } else {
            widget = Math.min(126, Math.max(64, width - 12));
            x = 6;
            y = height - 53;
        }
        // The first 24 pixels hold the bolt icon; barW leaves 28 pixels for icon and borders and
        // is never below 1.
        int bx = x + 24;
        int right = x + widget;
        int barW = Math.max(1, widget - 28);
        g.m_280509_(bx, y + 4, right, y + 15, 0xE5101626);
        g.m_280509_(bx + 1, y + 5, right - 1, y + 14, 0xFF1C2A44);
        // shown is treated as a percentage: barW 52 at 50 gives a fill of 26.
        int fill = Math.round(barW * shown / 100f);
        if (fill > 0) {
            g.m_280509_(bx + 2, y + 6, bx + 2 + fill, y + 13, 0xFF5FB4FF);
            // A 2-pixel strip over the top of the fill acts as a highlight.
            g.m_280509_(bx + 2, y + 6, bx + 2 + fill, y + 8, 0xFFE6F4FF);
        }
        // значок-молния слева от полосы
        int[][] bolt = {{9, 0, 13, 2}, {7, 2, 11, 4}, {5, 4, 13, 6},
                {8, 6, 11, 8}, {6, 8, 9, 10}, {4, 10, 7, 12}, {3, 12, 5, 14}};
        // Each row is {x0, y0, x1, y1} relative to x and y, shifted down 2 pixels.
        for (int[] r : bolt) {
            g.m_280509_(x + r[0], y + r[1] + 2, x + r[2], y + r[3] + 2, 0xFFFFE070);
        }
        if (unlimited) {
            // The infinity mark sits 12 pixels inside the bar's right end.
            EnergyHud29.drawInfinity(g, right - 3 - 9, y + 7, 0xFFFFFFFF);
        }
    }

    /**
     * Полоса заряда над хотбаром: проявляется после начала зарядки,
     * заполнение — от синего к голубому и белому, на полном заряде кайма пульсирует.
     */
    static void charge(GuiGraphics g, LocalPlayer player, int kind, float partial) {
        Shazam42.St st = Shazam42.state(player);
        // Long.MIN_VALUE means no charge has started, so t is only computed from a real start
        // tick.
        if (st == null || st.chargeAt == Long.MIN_VALUE) return;
        // Ticks since the charge began plus the partial tick, so the fade moves smoothly between
        // ticks.
        float t = (float) (player.m_9236_().m_46467_() - st.chargeAt) + partial;
        float prog = Shazam42.charge(player, partial);
        // The bar appears after 4 ticks for kind 2 and 5 otherwise, fading over 3 ticks: kind 1 at
        // t = 6.5 gives fade 0.5 and a = 128; alpha of 2 or less draws nothing.
        float start = kind == 2 ? 4f : 5f;
        float fade = Mth.m_14036_((t - start) / 3f, 0f, 1f);
        int a = Math.round(255f * fade);
        if (a <= 2) return;

        int width = 120;
        // A 120-pixel bar centred horizontally, 62 pixels above the bottom.
        int x = g.m_280182_() / 2 - width / 2;
        int y = g.m_280206_() - 62;
        boolean full = prog >= 1f;
        if (full) {
            // pulse runs from 0 to 1 with t, so the outer glow alpha moves between 25% and 60% of
            // a.
            float pulse = 0.5f + 0.5f * Mth.m_14031_(t * 0.6f);
            g.m_280509_(x - 3, y - 3, x + width + 3, y + 8,
                    argb(Math.round(a * (0.25f + 0.35f * pulse)), 0x9FD8FF));
        }
        // A dark border one pixel larger than the track, then the track itself.
        g.m_280509_(x - 1, y - 1, x + width + 1, y + 6, argb(Math.round(a * 0.75f), 0x0B1020));
        g.m_280509_(x, y, x + width, y + 5, argb(a, 0x1A2238));
        // With prog 0.5, 60 pixels are filled.
        int fill = Math.round(width * prog);
        int segments = 30;
        // 30 segments of 4 pixels: the loop stops at the first segment starting past the fill and
        // trims the last one to it, so the gradient is sampled per segment.
        for (int i = 0; i < segments; i++) {
            int x0 = x + i * width / segments;
            int x1 = x + (i + 1) * width / segments;
            if (x0 >= x + fill) break;
            x1 = Math.min(x1, x + fill);
            // f is the segment centre as a share of the bar: below 0.6 it blends blue into light
            // blue, above it light blue into white; f = 0.3 sits halfway through the first blend.
            float f = (((x0 + x1) * 0.5f) - x) / width;
            int c = f < 0.6f ? lerp(0x2F7DFF, 0x8FD0FF, f / 0.6f)
                    : lerp(0x8FD0FF, 0xFFFFFF, (f - 0.6f) / 0.4f);
            g.m_280509_(x0, y, x1, y + 5, (a << 24) | c);
            // A brighter top line at 40% alpha.
            g.m_280509_(x0, y, x1, y + 1, argb(Math.round(a * 0.4f), 0xFFFFFF));
        }
        // A 1-pixel white marker at the fill edge, left out when the bar is empty or full.
        if (fill > 0 && fill < width) {
            g.m_280509_(x + fill - 1, y - 1, x + fill, y + 6, argb(a, 0xFFFFFF));
        }
        // Tick marks at the quarters: x + 30, x + 60 and x + 90.
        for (int q = 1; q <= 3; q++) {
            int tx = x + q * width / 4;
            g.m_280509_(tx, y, tx + 1, y + 5, argb(Math.round(a * 0.55f), 0xFFFFFF));
        }
        // At full charge a pulsing white wash goes over the track, drawn last so it lies on top.
        if (full) {
            float pulse = 0.5f + 0.5f * Mth.m_14031_(t * 0.6f);
            g.m_280509_(x, y, x + width, y + 5,
                    argb(Math.round(a * (0.15f + 0.35f * pulse)), 0xFFFFFF));
        }
        // Updated only when the bar got past the alpha check.
        lastCharge = prog;
        chargeFrames++;
    }

    static void flash(GuiGraphics g, float partial, int width, int height) {
        float a = Shazam42Fx.flashAlpha(partial);
        // Alpha of 0.004 or less draws nothing and counts no frame.
        if (a <= 0.004f) return;
        // Opacity is capped at 0.85, so the screen is never fully covered.
        g.m_280509_(0, 0, width, height, argb(Math.round(Math.min(0.85f, a) * 255f), 0xF4F8FF));
        flashFrames++;
    }

    static int argb(int alpha, int rgb) {
        // Alpha is held to 0..255 and rgb to its low 24 bits: argb(300, 0x1A2238) gives
        // 0xFF1A2238.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    static int lerp(int a, int b, float t) {
        // Each channel is interpolated separately: lerp(0x2F7DFF, 0x8FD0FF, 0.5) gives red 95,
        // green round(166.5) = 167 and blue 255, i.e. 0x5FA7FF.
        t = Mth.m_14036_(t, 0f, 1f);
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int green = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int blue = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        // No alpha in the result; callers add it with argb or a shift.
        return (r << 16) | (green << 8) | blue;
    }

    /**
     * Subscribed on the mod bus, client side only.
     */
    @Mod.EventBusSubscriber(modid = "brivilia",
            bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void shazamOverlays(RegisterGuiOverlaysEvent e) {
            // The skill bar with its charge bar, the full-screen flash and Shazam42Cut's overlay
            // are registered in that order.
            e.registerAboveAll("shazam42_hud",
                    (gui, g, partial, width, height) -> hud(g, partial, width, height));
            e.registerAboveAll("shazam42_flash",
                    (gui, g, partial, width, height) -> flash(g, partial, width, height));
            e.registerAboveAll("shazam42_cut",
                    (gui, g, partial, width, height) -> Shazam42Cut.overlay(g, partial, width, height));
        }
    }
}
