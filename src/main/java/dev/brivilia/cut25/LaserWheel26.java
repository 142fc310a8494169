/*
 * A client-side radial menu for choosing a laser mode. Four ring quadrants hold the labels keyed
 * normal and cut on top and blast and vaporize below, and a two-button toggle in the centre picks
 * which half is active. m_7856_ computes the geometry once, and m_88315_ and the hit tests
 * choiceAt and typeAt then share cx, cy and r, so the drawn shapes and the clickable areas stay
 * aligned. Clicks write the selection through Cut25Client and LaserType29, then close with a
 * reason. LaserMenu32 owns the open/hold latch; this class reports key releases and closes to it.
 */
package dev.brivilia.cut25;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.LaserMenu32;
import dev.brivilia.client.LaserType29;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * The static handlers below are registered on the client event bus, so they run whether or not
 * this screen is open.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class LaserWheel26 extends Screen {
    /**
     * Aliases ClientEvents.MENU, so the key that opens the menu is also the one that toggles it
     * shut and releases the latch.
     */
    public static final KeyMapping SELECT_MODE = ClientEvents.MENU;
    private static final ResourceLocation LASER_ICONS = new ResourceLocation("brivilia", "textures/gui/laser_modes.png");
    private static final ResourceLocation FALLBACK_ICONS = new ResourceLocation("brivilia", "textures/gui/abilities.png");
    /**
     * Cell index per choice in the 256-wide fallback sheet; choices 2 and 3 share one cell.
     */
    private static final int[] FALLBACK_INDEX = {1, 15, 2, 2};

    /**
     * Half-width of the dead cross through the centre; the drawing loop and choiceAt must use the
     * same value or hovers would land in unpainted pixels.
     */
    private static final int GAP = 3;
    private static final String KEY = "gui.brivilia.laser_wheel.";
    private static final int KEY_ESCAPE = 256;
    private static final int BACKDROP = 0x38000000;
    private static final int FILL_HOVER = 0xf0525252;
    private static final int FILL_SELECTED = 0xed354747;
    private static final int FILL_IDLE = 0xe52b2b2b;
    private static final int FILL_DIM = 0xa01c1c1c;
    private static final int EDGE_HOVER = 0xffffd87b;
    private static final int EDGE_SELECTED = 0xff9bd7cc;
    private static final int EDGE_IDLE = 0xff777777;
    private static final int EDGE_DIM = 0xff444444;
    private static final int LABEL = 0xffffffff;
    private static final int LABEL_DIM = 0xff8a8a8a;
    private static final int CHECK = 0xff9bd7cc;

    /**
     * Static counters shared by every instance and kept across screens; nothing in this class
     * resets them.
     */
    public static int opened;
    public static int confirmed;
    public static int canceled;
    public static int renderFrames;
    public static int toggleCloses;
    public static int escCloses;
    public static int outsideCloses;
    public static int autoCloses;
    public static int swallowedRepeats;
    public static int removedCalls;
    public static String lastCloseReason = "";
    /**
     * Mirrors of the layout from whichever instance most recently ran m_7856_.
     */
    public static int lastHintLines;
    public static int lastActiveHalf;
    public static int lastCenterY;
    public static int lastRadius;
    public static int lastHeadingY;
    public static boolean lastIconsFallback;

    /**
     * Set only by commit; m_7861_ counts the screen as canceled when it closes with this still
     * false.
     */
    private boolean committed;
    /**
     * Keeps the removal bookkeeping in m_7861_ from running twice for one instance.
     */
    private boolean closedOnce;
    /**
     * Keeps the first reason, so a later close on the same instance cannot overwrite why it
     * closed.
     */
    private String closeReason;
    private int cx;
    private int cy;
    private int r;
    private int headingY;
    private int hintY;
    private boolean iconsFallback;
    private final String[] labels = new String[4];
    private final String[] typeLabels = new String[2];
    private String typeText = "";
    private String headingText = "";
    private List<FormattedCharSequence> hintLines = List.of();

    public LaserWheel26() {
        super(Component.m_237115_(KEY + "title"));
    }

    /**
     * HIGHEST priority hands each client tick to LaserMenu32 ahead of default-priority
     * subscribers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(TickEvent.ClientTickEvent event) {
        LaserMenu32.input(event);
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        // A release of the menu key anywhere, even with no screen open, lets LaserMenu32 drop its
        // latch.
        if (event.getAction() == GLFW.GLFW_RELEASE && SELECT_MODE.m_90832_(event.getKey(), event.getScanCode())) {
            LaserMenu32.releaseLatchIfUp();
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Post event) {
        if (event.getAction() == GLFW.GLFW_RELEASE && SELECT_MODE.m_90830_(event.getButton())) {
            LaserMenu32.releaseLatchIfUp();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Labels are rebuilt on every call, so a language change shows up the next time the layout
        // is computed.
        labels[0] = Component.m_237115_(KEY + "normal").getString();
        labels[1] = Component.m_237115_(KEY + "cut").getString();
        labels[2] = Component.m_237115_(KEY + "blast").getString();
        labels[3] = Component.m_237115_(KEY + "vaporize").getString();
        typeLabels[0] = labels[0];
        // The centre toggle reuses the normal and blast labels for its two halves.
        typeLabels[1] = labels[2];
        typeText = Component.m_237115_(KEY + "type").getString();
        headingText = Component.m_237115_(KEY + "heading").getString();
        Component hint = Component.m_237110_(KEY + "hint", SELECT_MODE.m_90863_(), ClientEvents.HEAT.m_90863_());
        // Wrap width is the screen width minus 16, clamped to 80..420; for a 320-wide screen that
        // gives 304.
        int wrap = Math.max(80, Math.min(this.f_96543_ - 16, 420));
        this.hintLines = this.f_96547_.m_92923_(hint, wrap);
        // Icons fall back to the shared sheet when there is no client or the resource manager
        // finds no laser sheet.
        this.iconsFallback = this.f_96541_ == null
                || this.f_96541_.m_91098_().m_213713_(LASER_ICONS).isEmpty();
        lastIconsFallback = this.iconsFallback;

        // font line height
        Objects.requireNonNull(this.f_96547_);
        // Fixed line height used for the text block here and for the hint spacing in m_88315_.
        int lh = 9;
        // Radius comes from the height, clamped to 54..84, then is capped by the width with a
        // floor of 40. For 320x240: (240-100)/2 = 70, (320-48)/2 = 136, so r = 70.
        this.r = Math.max(54, Math.min(84, (this.f_96544_ - 100) / 2));
        this.r = Math.max(40, Math.min(this.r, (this.f_96543_ - 48) / 2));
        this.cx = this.f_96543_ / 2;
        int textBlock = lh + 3 + this.hintLines.size() * (lh + 1);
        int center = this.f_96544_ / 2;
        // push the wheel down so the heading and hint fit above it
        int minCenter = 4 + textBlock + 8 + this.r;
        // With two hint lines, textBlock = 9+3+20 = 32 and minCenter = 4+32+8+70 = 114; centre 120
        // is already enough. A lower centre is raised, but never past height-r-4 and never above
        // half the height.
        if (center < minCenter) {
            center = Math.max(this.f_96544_ / 2, Math.min(minCenter, this.f_96544_ - this.r - 4));
        }
        this.cy = center;
        // For the example, headingY = max(4, 120-70-8-32) = 10 and hintY = 22.
        this.headingY = Math.max(4, this.cy - this.r - 8 - textBlock);
        this.hintY = this.headingY + lh + 3;

        lastHintLines = this.hintLines.size();
        lastCenterY = this.cy;
        lastRadius = this.r;
        lastHeadingY = this.headingY;
    }

    public int centerX() { return cx; }

    public int centerY() { return cy; }

    public int radius() { return r; }

    private static boolean inGap(int value) {
        return value > -GAP && value < GAP;
    }

    public int choiceAt(double x, double y) {
        double dx = x - cx;
        double dy = y - cy;
        // floor(dx) or floor(dy) in -2..2 falls in the cross gap, matching the strips m_88315_
        // leaves unpainted.
        if (inGap((int) Math.floor(dx)) || inGap((int) Math.floor(dy))) return -1;
        double d = dx * dx + dy * dy;
        int outer = r + 2;
        // ring between the inner radius 28 and the outer edge
        if (d < 784.0D || d > (double) outer * outer) return -1;
        // Quadrants are numbered left-top 0, right-top 1, left-bottom 2, right-bottom 3.
        return (dx < 0 ? 0 : 1) + (dy < 0 ? 0 : 2);
    }

    public int typeAt(double x, double y) {
        double dx = x - cx;
        double dy = y - cy;
        // A box 17px tall and 26px wide on each side of a 2px centre gap, the same rectangles
        // drawn in m_88315_.
        if (dy < -8.0D || dy >= 9.0D) return -1;
        if (dx >= -27.0D && dx < -1.0D) return 0;
        if (dx >= 1.0D && dx < 27.0D) return 1;
        return -1;
    }

    public static boolean effectiveChoice(int choice) {
        // Top choices 0 and 1 are active when blast is off, and bottom choices 2 and 3 when it is
        // on.
        return choice >= 2 == LaserType29.selectedBlast();
    }

    public boolean selectedChoice(int choice) {
        // Each half keeps its own remembered mode: cut versus normal on top, vaporize versus blast
        // below.
        return choice < 2 ? Cut25Client.selectedCut() == (choice == 1) : Cut25Client.selectedBlastVapor() == (choice == 3);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        int hover = choiceAt(mx, my);
        boolean blast = LaserType29.selectedBlast();
        lastActiveHalf = blast ? 1 : 0;
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, BACKDROP);

        // draw the ring in 2px strips, leaving a horizontal gap through the center
        for (int row = -r; row <= r; row += 2) {
            int y0 = row;
            int y1 = row + 2;
            // Strips overlapping rows -2..2 are clipped to y=-2 above or y=3 below, or skipped if
            // they lie wholly inside. For example, row 2 (2..4) becomes 3..4.
            if (y0 < GAP && y1 > -(GAP - 1)) {
                if (y0 <= -GAP) y1 = -(GAP - 1);
                else if (y1 > GAP) y0 = GAP;
                else continue;
            }
            int outerX = (int) Math.sqrt((double) r * r - (double) row * row);
            // The inner radius is 28; rows beyond it have no hole, so innerX is 0.
            int innerX = Math.abs(row) < 28 ? (int) Math.sqrt((double) 784 - (double) row * row) : 0;
            for (int side = 0; side < 2; side++) {
                int choice = side + (row < 0 ? 0 : 2);
                boolean active = effectiveChoice(choice);
                boolean selected = active && selectedChoice(choice);
                boolean hovered = hover == choice;
                int fill = hovered ? FILL_HOVER : !active ? FILL_DIM : selected ? FILL_SELECTED : FILL_IDLE;
                int edge = hovered ? EDGE_HOVER : !active ? EDGE_DIM : selected ? EDGE_SELECTED : EDGE_IDLE;
                // The left span stops at cx-2 and the right starts at cx+3 at the latest, leaving
                // the same vertical gap that choiceAt rejects.
                int x0 = side == 0 ? cx - outerX : cx + Math.max(innerX, GAP);
                int x1 = side == 0 ? cx - Math.max(innerX, GAP - 1) : cx + outerX;
                if (x0 < x1) {
                    g.m_280509_(x0, cy + y0, x1, cy + y1, fill);
                    // A 2px strip at the outer end of each span forms the rim, coloured by the
                    // same hover/active/selected priority as the fill.
                    g.m_280509_(side == 0 ? x0 : x1 - 2, cy + y0, side == 0 ? x0 + 2 : x1, cy + y1, edge);
                }
            }
        }

        // icons sit on the diagonals, halfway across the ring
        int off = Math.round((r + 28) * 0.35355F);
        // off is the ring's mid-radius times 1/√2, which puts each icon on a diagonal. For r = 70:
        // 98 × 0.35355 = 34.65, rounded to 35.
        for (int choice = 0; choice < 4; choice++) {
            int x = this.cx + ((choice & 1) == 0 ? -off : off);
            int y = this.cy + (choice < 2 ? -off : off);
            boolean active = effectiveChoice(choice);
            boolean lit = active || hover == choice;
            // Dimming tints the icon only; the reset below keeps labels and later draws at full
            // colour.
            if (!lit) g.m_280246_(0.45F, 0.45F, 0.45F, 1.0F);
            if (this.iconsFallback) {
                g.m_280163_(FALLBACK_ICONS, x - 8, y - 17, FALLBACK_INDEX[choice] * 16, 0, 16, 16, 256, 16);
            } else {
                g.m_280163_(LASER_ICONS, x - 8, y - 17, choice * 16, 0, 16, 16, 64, 16);
            }
            if (!lit) g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            g.m_280137_(this.f_96547_, labels[choice], x, y + 3, lit ? LABEL : LABEL_DIM);
            // Three small rectangles form a tick beside the icon of each quadrant that is both
            // active and selected.
            if (active && selectedChoice(choice)) {
                g.m_280509_(x + 11, y - 11, x + 13, y - 7, CHECK);
                g.m_280509_(x + 13, y - 9, x + 15, y - 5, CHECK);
                g.m_280509_(x + 15, y - 13, x + 17, y - 7, CHECK);
            }
        }

        small(g, typeText, this.cx, this.cy - 21, 0xffccd5da, 0.6F);
        int typeHover = typeAt(mx, my);
        // Two centre buttons sit inside the ring's inner hole. Hover takes priority over the on
        // colour, and the on button gets a gold top line.
        for (int t = 0; t < 2; t++) {
            int x0 = this.cx + (t == 0 ? -27 : 1);
            int x1 = x0 + 26;
            boolean on = blast == (t == 1);
            g.m_280509_(x0, this.cy - 8, x1, this.cy + 9,
                    typeHover == t ? 0xf24a4244 : on ? 0xf02c4254 : 0xe01a2937);
            g.m_280509_(x0, this.cy - 8, x1, this.cy - 7, on ? 0xffffd164 : 0xff526570);
            small(g, typeLabels[t], x0 + 13, this.cy - 2, on ? 0xffffde8a : 0xffd9e5ec, 0.6F);
        }

        g.m_280137_(this.f_96547_, headingText, this.cx, this.headingY, LABEL);
        int y = hintY;
        for (int i = 0; i < hintLines.size(); i++) {
            g.m_280364_(this.f_96547_, hintLines.get(i), this.cx, y, 0xffe2e2e2);
            Objects.requireNonNull(this.f_96547_);
            // Steps by the 9px line height plus 1, matching the textBlock size assumed during
            // layout.
            y += 9 + 1;
        }
        renderFrames++;
    }

    /**
     * Centres the text on x at the scaled width, then scales around that point, so the 0.6 scale
     * keeps it centred.
     */
    private void small(GuiGraphics g, String text, int x, int y, int color, float scale) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x - (float) this.f_96547_.m_92895_(text) * scale / 2.0F, (float) y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280056_(this.f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    @Override
    public void m_86600_() {
        LaserMenu32.releaseLatchIfUp();
        Minecraft mc = this.f_96541_;
        // Closes with reason "auto" when the level or player is missing, or when either check on
        // the player fails.
        if (mc != null && (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || !ClientPowers.suited(mc.f_91074_))) {
            autoCloses++;
            close("auto");
            return;
        }
        super.m_86600_();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // While the opening press is still latched, a repeat of the menu button is swallowed
        // instead of closing the menu.
        if (SELECT_MODE.m_90830_(button)) {
            if (LaserMenu32.latched()) swallowedRepeats++;
            else {
                toggleCloses++;
                close("toggle");
            }
            return true;
        }
        if (button == 1) {
            outsideCloses++;
            close("right");
            return true;
        }
        if (button != 0) return false;
        // The type buttons are tested first because their outer corners reach just past radius 28;
        // a point like (26.9, 8.9) from the centre hits both, and the type button wins.
        int type = typeAt(x, y);
        if (type >= 0) {
            LaserType29.select(type == 1);
            commit();
            return true;
        }
        int choice = choiceAt(x, y);
        if (choice >= 0) {
            // Stores the mode for the clicked half and then switches the active type to that half,
            // so one click picks both.
            if (choice < 2) Cut25Client.selectMode(choice == 1);
            else Cut25Client.selectBlastMode(choice == 3);
            LaserType29.select(choice >= 2);
            commit();
            return true;
        }
        double dx = x - cx;
        double dy = y - cy;
        // Only clicks beyond r+14 cancel; a left click in the cross gap or the band between r+2
        // and r+14 returns false and the menu stays open.
        int cancel = r + 14;
        if (dx * dx + dy * dy > (double) cancel * cancel) {
            outsideCloses++;
            close("outside");
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        if (SELECT_MODE.m_90830_(button)) LaserMenu32.releaseLatchIfUp();
        return super.m_6348_(x, y, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == KEY_ESCAPE) {
            escCloses++;
            close("esc");
            return true;
        }
        if (SELECT_MODE.m_90832_(key, scan)) {
            if (LaserMenu32.latched()) swallowedRepeats++;
            else if (SELECT_MODE.getKeyModifier().isActive(SELECT_MODE.getKeyConflictContext())) {
                toggleCloses++;
                close("toggle");
            }
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        // A release of the menu key while the screen is open frees the latch, so the next press
        // can toggle the menu shut.
        if (SELECT_MODE.m_90832_(key, scan)) LaserMenu32.releaseLatchIfUp();
        return super.m_7920_(key, scan, modifiers);
    }

    private void commit() {
        this.committed = true;
        confirmed++;
        close("commit");
    }

    /**
     * Every path that closes the screen goes through here before handing off to m_7379_.
     */
    private void close(String reason) {
        if (this.closeReason == null) this.closeReason = reason;
        this.m_7379_();
    }

    @Override
    public void m_7861_() {
        if (!this.closedOnce) {
            this.closedOnce = true;
            removedCalls++;
            // With no reason recorded, the screen was removed without any of this class's close
            // paths, so the reason is logged as "replaced".
            lastCloseReason = this.closeReason != null ? this.closeReason : "replaced";
            LaserMenu32.closed();
            if (!this.committed) canceled++;
        }
        super.m_7861_();
    }
}
