/*
 * Draws the client HUD bars for a powered hero: it hides the vanilla hearts, armor and food and
 * draws an energy bar above a health bar in their place. hero() picks the mode; the Pre handler
 * cancels the vanilla overlays, and overlay(), registered by Setup above the vanilla health
 * overlay, paints the bars. Smoothed health, ghost and energy values persist in static fields
 * between frames and reset after a pause or a hero change. Each draw records its position in
 * barsAt, barsX0 and barsTop, which the chat handler reads to lift chat clear of the bars. The
 * public fields hold a snapshot of the latest draw and running counters, which this class only
 * writes.
 */
package dev.brivilia.client;

import dev.brivilia.energy26.Energy26Client;
import dev.brivilia.energy26.EnergyHud29;
import dev.brivilia.shazam42.Shazam42;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "brivilia")
public final class HeroBars42 {
    public static final int NONE = 0;
    public static final int SUPERMAN = 1;
    public static final int SHAZAM = 2;
    public static final int PLAIN = 3;

    static final ResourceLocation ICONS = new ResourceLocation("brivilia", "textures/gui/herobars42.png");
    /**
     * Four 9-pixel cells in one row, matching the icon indices 0 to 3 used by the themes.
     */
    private static final int ICONS_W = 36;
    public static final int WIDTH = 182;
    public static final int HEIGHT = 9;
    /**
     * Bar height 9 plus a 1-pixel gap, so the energy bar sits one ROW above the health bar.
     */
    private static final int ROW = 10;

    /**
     * Every field except icon is an ARGB color passed to the fill calls; ghost, textShadow and
     * socket are read only for health themes, which is why the energy themes set them to 0.
     */
    record Theme(int icon, int frame, int frameTop, int frameBottom, int track,
                 int fillTop, int fillBottom, int highlight, int ghost, int textShadow, int socket) {
    }

    static final Theme SUPERMAN_ENERGY = new Theme(0, -14412029, -12966394, -15463422, -13950711,
            -6528, -1007616, -654313784, 0, 0, 0);
    static final Theme SUPERMAN_HEALTH = new Theme(1, -16050632, -13474090, -16314326, -14022128,
            -46526, -5238758, -1056988004, -2070690, -5735912, -16117724);
    static final Theme SHAZAM_ENERGY = new Theme(2, -16313298, -15519650, -16512484, -15853007,
            -721921, -12806913, -520093697, 0, 0, 0);
    static final Theme SHAZAM_HEALTH = new Theme(3, -3566552, -11174, -8497902, -14022136,
            -1030598, -6681066, -1191207794, -2713036, -11925496, -14938108);

    /**
     * stateHero and lastDraw decide when the smoothed values must be reset rather than animated.
     */
    private static int stateHero = NONE;
    private static long lastDraw = Long.MIN_VALUE;
    /**
     * shownHealth eases toward the real fraction; ghostHealth trails behind it after damage;
     * lastActual is the previous frame's fraction, used to detect drops.
     */
    private static float shownHealth;
    private static float ghostHealth;
    private static float lastActual;
    private static long lastDamage = Long.MIN_VALUE;
    private static float shownEnergy;

    /**
     * Written by each overlay draw and read by heroBarsChat.
     */
    private static long barsAt = Long.MIN_VALUE;
    private static int barsX0;
    private static int barsTop;

    /**
     * Snapshot of the latest draw and counts of hidden and shown vanilla overlays; this class only
     * writes them.
     */
    public static int frames;
    public static String lastHero = "none";
    public static int lastX;
    public static int lastW;
    public static int lastEnergyY;
    public static int lastHealthY;
    public static int lastGuiW;
    public static int lastGuiH;
    public static String lastHealthText = "";
    public static float lastHealthFrac;
    public static float lastShown;
    public static float lastGhost;
    public static float lastEnergyFrac;
    public static boolean lastPulse;
    public static boolean lastFlicker;
    public static boolean lastSocket;
    public static float lastAbsorb;
    public static int heartsHidden;
    public static int armorHidden;
    public static int foodHidden;
    public static int heartsShown;
    public static int armorShown;
    public static int foodShown;
    public static int chatShifts;
    public static int lastStackHeight;

    private HeroBars42() {
    }

    public static int hero(LocalPlayer p) {
        // A null player, or one for whom m_5833_ returns true, gets no bars. Suited is checked
        // first, so a player who is both suited and transformed counts as SUPERMAN.
        if (p == null || p.m_5833_()) {
            return NONE;
        }
        if (ClientPowers.suited(p)) {
            return SUPERMAN;
        }
        if (Shazam42.isTransformed(p)) {
            return SHAZAM;
        }
        return Shazam42.isShazamSet(p) ? PLAIN : NONE;
    }

    @SubscribeEvent
    public static void heroBarsHide(RenderGuiOverlayEvent.Pre e) {
        var id = e.getOverlay().id();
        boolean hp = id.equals(VanillaGuiOverlay.PLAYER_HEALTH.id());
        boolean armor = id.equals(VanillaGuiOverlay.ARMOR_LEVEL.id());
        boolean food = id.equals(VanillaGuiOverlay.FOOD_LEVEL.id());
        if (!hp && !armor && !food) {
            return;
        }
        int hero = hero(Minecraft.m_91087_().f_91074_);
        // Both powered modes cancel all three vanilla overlays, and each cancel is counted by
        // type.
        if (hero == SUPERMAN || hero == SHAZAM) {
            e.setCanceled(true);
            if (hp) {
                heartsHidden++;
            } else if (armor) {
                armorHidden++;
            } else {
                foodHidden++;
            }
            return;
        }
        // PLAIN keeps hearts and food and hides only the armor row.
        if (hero == PLAIN && armor) {
            e.setCanceled(true);
            armorHidden++;
        }
    }

    @SubscribeEvent
    public static void heroBarsShown(RenderGuiOverlayEvent.Post e) {
        var id = e.getOverlay().id();
        if (id.equals(VanillaGuiOverlay.PLAYER_HEALTH.id())) {
            heartsShown++;
        } else if (id.equals(VanillaGuiOverlay.ARMOR_LEVEL.id())) {
            armorShown++;
        } else if (id.equals(VanillaGuiOverlay.FOOD_LEVEL.id())) {
            foodShown++;
        }
    }

    @SubscribeEvent
    public static void heroBarsChat(CustomizeGuiOverlayEvent.Chat e) {
        var mc = Minecraft.m_91087_();
        // Chat is moved only while the chat screen is closed and the bars were drawn within the
        // last 150 ms.
        if (mc.f_91080_ instanceof ChatScreen || barsAt == Long.MIN_VALUE
                || Util.m_137550_() - barsAt > 150L) {
            return;
        }
        var chat = mc.f_91065_.m_93076_();
        double scale = chat.m_93815_();
        // Right edge of the chat box in screen pixels: the scaled width rounded up plus 12, times
        // the scale. With width 320 and scale 1.0 that gives 332. If this edge passes the bars'
        // left edge and the chat would sit below the energy bar, chat is pinned one pixel above
        // it.
        int x1 = (int) Math.ceil((Mth.m_14165_(chat.m_93813_() / scale) + 12) * scale);
        if (x1 > barsX0 && e.getPosY() > barsTop - 1) {
            e.setPosY(barsTop - 1);
            chatShifts++;
        }
    }

    static void overlay(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        var mc = gui.getMinecraft();
        var p = mc.f_91074_;
        // Also returns when the options flag f_92062_ is set or when survival elements are not
        // drawn.
        if (p == null || mc.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()) {
            return;
        }

        int hero = hero(p);
        if (hero != SUPERMAN && hero != SHAZAM) {
            return;
        }
        gui.setupOverlayRenderState(true, false);

        long now = Util.m_137550_();
        // max is at least 1, so the division cannot be by zero; energy treats 100 as full.
        float health = Math.max(0.0F, p.m_21223_());
        float max = Math.max(1.0F, p.m_21233_());
        float actual = Mth.m_14036_(health / max, 0.0F, 1.0F);
        float energy = Mth.m_14036_(Energy26Client.displayedEnergy(p) / 100.0F, 0.0F, 1.0F);

        // A hero change or a gap over 500 ms snaps every smoothed value to its current value. dt
        // is capped at 250 ms so a slow frame cannot overshoot.
        boolean fresh = hero != stateHero || now - lastDraw > 500L;
        float dt = fresh ? 0.0F : Math.min(250.0F, now - lastDraw);
        if (fresh) {
            stateHero = hero;
            shownHealth = ghostHealth = lastActual = actual;
            lastDamage = Long.MIN_VALUE;
            shownEnergy = energy;
        }
        lastDraw = now;

        // Only a drop of more than 0.0001 stamps a damage time; healing never does.
        if (actual < lastActual - 0.0001F) {
            lastDamage = now;
        }
        lastActual = actual;
        // Frame-rate independent easing with a 90 ms time constant: a 16 ms frame closes 1 -
        // e^(-16/90), about 16%, of the gap. Gaps under 0.001 snap shut.
        shownHealth += (actual - shownHealth) * (1.0F - (float) Math.exp(-dt / 90.0F));
        if (Math.abs(actual - shownHealth) < 0.001F) {
            shownHealth = actual;
        }
        // The ghost holds still for 450 ms after the latest damage, then chases shownHealth with a
        // 260 ms constant; it is never allowed below shownHealth.
        if (lastDamage == Long.MIN_VALUE || now - lastDamage > 450L) {
            ghostHealth += (shownHealth - ghostHealth) * (1.0F - (float) Math.exp(-dt / 260.0F));
        }
        ghostHealth = Math.max(ghostHealth, shownHealth);
        if (ghostHealth - shownHealth < 0.001F) {
            ghostHealth = shownHealth;
        }
        shownEnergy += (energy - shownEnergy) * (1.0F - (float) Math.exp(-dt / 120.0F));

        boolean superman = hero == SUPERMAN;
        var energyTheme = superman ? SUPERMAN_ENERGY : SHAZAM_ENERGY;
        var healthTheme = superman ? SUPERMAN_HEALTH : SHAZAM_HEALTH;

        // The bars stack above the taller of the left and right HUD stacks and are centered: with
        // width 427, x0 = 213 - 91 = 122.
        int left = Math.max(gui.leftHeight, gui.rightHeight);
        int x0 = width / 2 - WIDTH / 2;
        int hpY = height - left;
        int energyY = hpY - ROW;
        var font = mc.f_91062_;

        int energyEnd = bar(g, x0, energyY, energyTheme, shownEnergy, 0.0F, 1.0F, false);
        sheen(g, x0, energyY, energyEnd, now, superman);
        // The infinity mark is drawn at the right end of the energy bar when energy is unlimited.
        if (Energy26Client.unlimited(p)) {
            EnergyHud29.drawInfinity(g, x0 + WIDTH - 9 - 3, energyY + 2,
                    superman ? -14991448 : -16045462);
        }
        icon(g, x0, energyY, energyTheme.icon());

        // Below 25% health while alive, pulse swings between 0 and 1 with a 900 ms period. Taking
        // now modulo 100000 keeps the float argument small. At the sine's low point pulse is
        // exactly 0, so the plain theme is used and no glow is drawn for that frame.
        float pulse = actual < 0.25F && health > 0.0F
                ? 0.5F + 0.5F * Mth.m_14031_(now % 100000L * (float) Math.PI * 2.0F / 900.0F)
                : 0.0F;
        var hpTheme = pulse > 0.0F ? brighter(healthTheme, 0.38F * pulse) : healthTheme;
        if (pulse > 0.0F) {
            // round(150 * pulse) becomes the alpha byte over a fixed RGB.
            glow(g, x0 + 4, hpY, x0 + WIDTH, Math.round(150.0F * pulse) << 24 | 0x00FF2A1E);
        }
        float absorb = Mth.m_14036_(p.m_6103_() / max, 0.0F, 1.0F);
        bar(g, x0, hpY, hpTheme, shownHealth, ghostHealth, absorb, true);

        // Only Shazam flickers, for 650 ms after damage, with strength falling linearly from 1 to
        // 0.
        boolean flicker = !superman && lastDamage != Long.MIN_VALUE && now - lastDamage < 650L;
        if (flicker) {
            flicker(g, x0, hpY, now, 1.0F - (now - lastDamage) / 650.0F);
        }

        // When f_36078_ is positive and m_245714_ returns null, a framed box is drawn centered on
        // the screen, sized to that number's text plus 3 pixels on each side.
        boolean socket = p.f_36078_ > 0 && p.m_245714_() == null;
        if (socket) {
            String lvl = String.valueOf(p.f_36078_);
            int tw = font.m_92895_(lvl);
            int qx0 = (width - tw) / 2 - 3;
            int qx1 = qx0 + tw + 6;
            g.m_280509_(qx0, hpY, qx1, hpY + HEIGHT, healthTheme.frame());
            g.m_280509_(qx0 + 1, hpY + 1, qx1 - 1, hpY + HEIGHT - 1, healthTheme.socket());
        }

        // 100 appears only at full health; otherwise the floor is clamped to 1 to 99 while alive.
        // For example, 0.1 of 20 gives floor(0.5) = 0, shown as 1%.
        int pct = health >= max ? 100 : Mth.m_14045_((int) Math.floor(actual * 100.0F), health > 0.0F ? 1 : 0, 99);
        String text = pct + "%";
        int tw = font.m_92895_(text);
        int tx = x0 + WIDTH - 3 - tw;
        // The shadow is drawn one pixel right and down first, so the white text lands on top.
        g.m_280056_(font, text, tx + 1, hpY + 2, healthTheme.textShadow(), false);
        g.m_280056_(font, text, tx, hpY + 1, 0xFFFFFFFF, false);

        icon(g, x0, hpY, healthTheme.icon());

        // Raising both stacks by two rows makes overlays drawn later sit above the bars.
        gui.leftHeight = left + 2 * ROW;
        gui.rightHeight = left + 2 * ROW;

        barsAt = now;
        barsX0 = x0;
        barsTop = energyY;

        frames++;
        lastHero = superman ? "superman" : "shazam";
        lastX = x0;
        lastW = WIDTH;
        lastEnergyY = energyY;
        lastHealthY = hpY;
        lastGuiW = width;
        lastGuiH = height;
        lastHealthText = text;
        lastHealthFrac = actual;
        lastShown = shownHealth;
        lastGhost = ghostHealth;
        lastEnergyFrac = energy;
        lastPulse = pulse > 0.0F || actual < 0.25F && health > 0.0F;
        lastFlicker = flicker;
        lastSocket = socket;
        lastAbsorb = absorb;
        lastStackHeight = gui.leftHeight;
    }

    /**
     * Draws a frame starting 4 pixels right of x0 and returns the x where the fill ends. The fill
     * is measured from x0 + 9, past the icon, but painted from x0 + 5. With span 172 and frac 0.5,
     * end = x0 + 95. frac <= 0 yields ix0, which means no fill.
     */
    private static int bar(GuiGraphics g, int x0, int y, Theme t, float frac, float ghost, float absorb, boolean health) {
        int bx0 = x0 + 4;
        int bx1 = x0 + WIDTH;
        int y1 = y + HEIGHT;

        // The top and bottom rows stop one pixel short of each side, so the four corner pixels are
        // left undrawn.
        g.m_280509_(bx0 + 1, y, bx1 - 1, y + 1, t.frameTop());
        g.m_280509_(bx0 + 1, y1 - 1, bx1 - 1, y1, t.frameBottom());
        g.m_280509_(bx0, y + 1, bx0 + 1, y1 - 1, t.frame());
        g.m_280509_(bx1 - 1, y + 1, bx1, y1 - 1, t.frame());

        int ix0 = bx0 + 1;
        int ix1 = bx1 - 1;
        g.m_280509_(ix0, y + 1, ix1, y1 - 1, t.track());
        g.m_280509_(ix0, y + 1, ix1, y + 2, 0x66000000);

        int fx0 = x0 + 9;
        int span = ix1 - fx0;
        int end = frac <= 0.0F ? ix0 : fx0 + Math.round(span * Mth.m_14036_(frac, 0.0F, 1.0F));

        // The ghost segment (health only) covers the stretch between the current fill and where
        // health recently was.
        if (health && ghost > frac + 0.001F) {
            int ghostEnd = fx0 + Math.round(span * Mth.m_14036_(ghost, 0.0F, 1.0F));
            if (ghostEnd > end) {
                g.m_280509_(end, y + 1, ghostEnd, y1 - 1, t.ghost());
                g.m_280509_(end, y + 1, ghostEnd, y + 2, 0x55FFFFFF);
            }
        }

        if (end > ix0) {
            g.m_280024_(ix0, y + 1, end, y1 - 1, t.fillTop(), t.fillBottom());
            g.m_280509_(ix0, y + 1, end, y + 2, t.highlight());
            g.m_280509_(ix0, y1 - 2, end, y1 - 1, 0x38000000);
            // A one-pixel light edge marks the end of a fill that is not full.
            if (end < ix1) {
                g.m_280509_(end - 1, y + 2, end, y1 - 2, 0x50FFFFFF);
            }
        }

        // The absorb segment starts at min(frac, 1 - absorb) so it fits inside the bar: with frac
        // 0.9 and absorb 0.3 it covers 0.7 to 1.0 and overlaps the fill.
        if (health && absorb > 0.0F) {
            float a0 = Math.max(0.0F, Math.min(frac, 1.0F - absorb));
            int ax0 = fx0 + Math.round(span * a0);
            int ax1 = Math.min(ix1, fx0 + Math.round(span * Math.min(1.0F, a0 + absorb)));
            if (ax1 > ax0) {
                g.m_280024_(Math.max(ix0, ax0), y + 1, ax1, y1 - 1, -385883526, -388392420);
                g.m_280509_(Math.max(ix0, ax0), y + 1, ax1, y + 2, -1056966968);
            }
        }
        return end;
    }

    private static void icon(GuiGraphics g, int x0, int y, int cell) {
        // Takes the 9x9 cell at u = cell * 9 from the 36x9 texture.
        g.m_280163_(ICONS, x0, y, cell * 9, 0.0F, 9, 9, ICONS_W, 9);
    }

    /**
     * A soft band sweeps across the filled part of the bar. It needs more than 2 pixels of fill,
     * and it runs from x0 + 9 rather than the bar's track edge.
     */
    private static void sheen(GuiGraphics g, int x0, int y, int end, long now, boolean superman) {
        int ix0 = x0 + 9;
        if (end <= ix0 + 2) {
            return;
        }
        int len = end - ix0;
        int band = superman ? 10 : 7;
        // Superman sweeps once every 4000 ms, spending 1400 ms in motion and idling while t > 1;
        // Shazam sweeps continuously every 1400 ms. The center travels from band pixels before the
        // fill start to band pixels past its end.
        float t = superman ? now % 4000L / 1400.0F : now % 1400L / 1400.0F;
        if (t <= 1.0F) {
            int centre = ix0 + Math.round(t * (len + 2 * band)) - band;
            float strength = superman ? 0.30F : 0.42F;
            for (int dx = -band; dx <= band; dx++) {
                int x = centre + dx;
                if (x < ix0 || x >= end) {
                    continue;
                }
                // Alpha falls linearly with distance from the center, reaching strength / (band +
                // 1) at the band's edge.
                float alpha = strength * (1.0F - (float) Math.abs(dx) / (band + 1));
                g.m_280509_(x, y + 2, x + 1, y + HEIGHT - 2, Math.round(255.0F * alpha) << 24 | 0x00FFFFFF);
            }
        }
        if (!superman) {
            // Shazam sparkles: three hashed candidates per 70 ms bucket, so they stay put within a
            // bucket. A candidate is skipped when its low two bits are zero. Each gets x inside
            // the fill, one of 5 rows and alpha 120 to 219; the unsigned shift keeps h
            // non-negative for the modulo.
            long bucket = now / 70L;
            for (int i = 0; i < 3; i++) {
                long h = bucket * -7046029254386353131L + i * -4658895280553007687L >>> 33;
                if ((h & 3L) == 0L) {
                    continue;
                }
                int x = ix0 + (int) (h % len);
                int yy = y + 2 + (int) ((h >>> 8) % 5L);
                int alpha = 120 + (int) ((h >>> 16) % 100L);
                g.m_280509_(x, yy, x + 1, yy + 1, alpha << 24 | 0x00E8F8FF);
            }
        }
    }

    private static void flicker(GuiGraphics g, int x0, int y, long now, float strength) {
        // Six streaks per 45 ms bucket, each starting within 170 pixels from x0 + 10, 3 to 8
        // pixels long, with alpha strength × (150 to 249). Streaks whose alpha is 6 or less are
        // skipped, and alpha is capped at 255.
        long bucket = now / 45L;
        int bx0 = x0 + 10;
        int span = WIDTH - 12;
        for (int i = 0; i < 6; i++) {
            long h = bucket * -2960836687051489901L + i * -7046029254386353131L >>> 29;
            int x = bx0 + (int) (h % span);
            int len = 3 + (int) ((h >>> 9) % 6L);
            int alpha = Math.round(strength * (150L + (h >>> 15) % 100L));
            if (alpha <= 6) {
                continue;
            }
            int color = Math.min(255, alpha) << 24 | 0x00CFE9FF;
            for (int k = 0; k < len && x + k < x0 + WIDTH - 1; k++) {
                // Bit 20 + k picks whether each pixel sits on the bar's top row or one above it;
                // pixels stop at x0 + WIDTH - 1.
                int yy = y + ((h >>> 20 + k & 1L) == 0L ? 0 : -1);
                g.m_280509_(x + k, yy, x + k + 1, yy + 1, color);
            }
        }
    }

    private static void glow(GuiGraphics g, int x0, int y, int x1, int color) {
        // A one-pixel outline just outside the bar on all four sides, skipping the corners.
        g.m_280509_(x0 + 1, y - 1, x1 - 1, y, color);
        g.m_280509_(x0 + 1, y + HEIGHT, x1 - 1, y + HEIGHT + 1, color);
        g.m_280509_(x0 - 1, y + 1, x0, y + HEIGHT - 1, color);
        g.m_280509_(x1, y + 1, x1 + 1, y + HEIGHT - 1, color);
    }

    private static Theme brighter(Theme t, float amount) {
        // The track blends at 1.4 times the amount, which lerp caps at 1. At full pulse, amount
        // 0.38 moves the fill 38% and the track 53.2% of the way toward these colors.
        return new Theme(t.icon(), t.frame(), t.frameTop(), t.frameBottom(),
                lerp(t.track(), -10744820, amount * 1.4F),
                lerp(t.fillTop(), -15688, amount),
                lerp(t.fillBottom(), -50640, amount),
                t.highlight(), t.ghost(), t.textShadow(), t.socket());
    }

    // blends the RGB channels; the alpha of "from" is kept
    private static int lerp(int from, int to, float amount) {
        // Halfway from red 0 to red 255 gives round(127.5) = 128.
        amount = Mth.m_14036_(amount, 0.0F, 1.0F);
        int rr = Math.round((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * amount);
        int gg = Math.round((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * amount);
        int bb = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * amount);
        return from & ~0xFFFFFF | rr << 16 | gg << 8 | bb;
    }

    /**
     * Lives on the mod bus, where the overlay registration event is posted; the outer class
     * listens on the default bus.
     */
    @Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void heroBarsOverlay(RegisterGuiOverlaysEvent e) {
            // Placed above vanilla health, so leftHeight and rightHeight already include earlier
            // HUD rows when overlay runs.
            e.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "hero_bars42", HeroBars42::overlay);
        }
    }
}
