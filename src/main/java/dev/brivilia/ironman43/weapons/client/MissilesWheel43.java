/*
 * Runs a four-wedge missile chooser as a Screen. open() installs it, rendering tracks the cursor
 * and the hovered wedge, and each tick checks that the player is present and armed and that the
 * ultimate key is still held. When the key goes up, release() maps the last rendered cursor
 * through choiceAt() and slice() to a wedge, and pick() hands KINDS[choice] to
 * MissilesClient43.pick before close() records the first close reason. Mouse clicks, Escape and
 * key or button release events all feed the same pick and close path. Public static fields let
 * test code force the key state, the hover or a pick, and read counters.
 */
package dev.brivilia.ironman43.weapons.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.ironman43.weapons.IronManWeapons43;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Missile selection wheel shown while the ultimate key is held. Releasing over a wedge picks that
 * missile kind; releasing in the centre or outside the ring closes without changing it.
 */
public final class MissilesWheel43 extends Screen {
    /**
     * Prefix for translation keys; m_7856_ appends k1 to k4, heading and hint.
     */
    private static final String KEY = "gui.brivilia.ironman43m_wheel.";
    /**
     * Half-width in pixels of the dead strip that slice() keeps along each seam.
     */
    private static final int GAP = 3;
    /**
     * Default dead-zone radius; the field inner may be replaced from the HUD layout, while the
     * fallback drawing always uses this constant.
     */
    private static final int INNER = 28;

    /**
     * ARGB colours; fills and edges choose hover first, then selected, then idle.
     */
    private static final int BACKDROP = 0x38000000, FILL_HOVER = 0xF0525252, FILL_SELECTED = 0xED354747,
            FILL_IDLE = 0xE52B2B2B, EDGE_HOVER = 0xFFFFD87B, EDGE_SELECTED = 0xFF9BD7CC,
            EDGE_IDLE = 0xFF777777, CHECK = 0xFF9BD7CC, ICON = 0xFFE6ECEF, ICON_LIT = 0xFFFFB25A;

    /**
     * Missile kind per wedge index: 0 is the top wedge, 1 right, 2 bottom, 3 left, because screen
     * y grows downward.
     */
    static final int[] KINDS = {1, 2, 3, 4};
    /**
     * Seam angles in degrees, measured by atan2 with y pointing down.
     */
    static final double[] BOUNDS = {-135, -45, 45, 135};
    /**
     * Wedge centre angles used to place icons and labels in the fallback drawing.
     */
    static final double[] CENTRES = {-90, 0, 90, 180};
    static final float[] MIDS = {-90f, 0f, 90f, 180f};
    /**
     * One icon name per wedge, passed to HudWheel43.draw together with MIDS.
     */
    static final String[] ICONS = {"msl_back", "msl_shoulder", "msl_wrist", "msl_salvo"};

    /**
     * qaDown of -1 reads real input, while 0 or 1 forces down(); qaHover of -2 computes hover, and
     * any other value, including -1 for none, is returned by choiceAt as is.
     */
    public static int qaDown = -1, qaHover = -2, opened, confirmed, renderFrames;
    public static int lastHover = -1;
    public static String lastCloseReason = "";

    private final String[] labels = new String[4];
    private String heading = "";
    private List<FormattedCharSequence> hint = List.of();
    /**
     * Ring centre, outer radius and text rows in screen pixels, set in m_7856_.
     */
    private int cx, cy, r, headingY, hintY;
    /** Set on the first close so lastCloseReason keeps the first reason. */
    private boolean closing;
    /** Last rendered cursor position, used when the key is released. */
    private double mouseX = -1, mouseY = -1;
    /** HUD wheel layout (centre x, centre y, radius, inner radius), or null. */
    private float[] hudL;
    /** Dead-zone radius inside which nothing is picked. */
    private float inner = INNER;
    /** Open time passed to the HUD wheel renderer. */
    private long openedAt;
    /** Plain hint text for the HUD wheel. */
    private String hintText = "";

    private MissilesWheel43() {
        super(Component.m_237115_("gui.brivilia.ironman43m_wheel.title"));
    }

    /**
     * opened is counted only if mc.f_91080_ holds a wheel after the call.
     */
    static void open(Minecraft mc) {
        mc.m_91152_(new MissilesWheel43());
        if (mc.f_91080_ instanceof MissilesWheel43) opened++;
    }

    /** Is the wheel key currently held (real input or a QA override)? */
    static boolean down() {
        // QA overrides are checked before any real input.
        if (qaDown >= 0) return qaDown == 1;
        if (MissilesClient43.qaHold) return true;
        KeyMapping km = ClientEvents.ULTIMATE;
        InputConstants.Key key = km.getKey();
        Minecraft mc = Minecraft.m_91087_();
        // A null key, a key code equal to that of InputConstants.f_84822_, or a missing window
        // reads as not held.
        if (key == null || key.m_84873_() == InputConstants.f_84822_.m_84873_() || mc.m_91268_() == null) return false;
        long window = mc.m_91268_().m_85439_();
        // Polls the live key or button state on the window; GLFW reports a pressed mouse button as
        // 1.
        if (key.m_84868_() == InputConstants.Type.KEYSYM) return InputConstants.m_84830_(window, key.m_84873_());
        if (key.m_84868_() == InputConstants.Type.MOUSE) return GLFW.glfwGetMouseButton(window, key.m_84873_()) == 1;
        // Other key types fall back to the mapping's own km.m_90857_().
        return km.m_90857_();
    }

    @Override public boolean m_7043_() { return false; }

    @Override protected void m_7856_() {
        super.m_7856_();
        for (int i = 0; i < 4; i++) labels[i] = Component.m_237115_(KEY + "k" + KINDS[i]).getString();
        heading = Component.m_237115_(KEY + "heading").getString();
        Component h = Component.m_237110_(KEY + "hint", ClientEvents.ULTIMATE.m_90863_());
        // The hint wraps at the screen width minus 16, clamped to 80..420; a 300-pixel-wide screen
        // wraps at 284.
        hint = this.f_96547_.m_92923_(h, Math.max(80, Math.min(this.f_96543_ - 16, 420)));
        int lh = this.f_96547_.f_92710_;
        // Radius is (height - 100) / 2 clamped to 54..84, then capped at (width - 48) / 2 with a
        // floor of 40; on 320x240, (240-100)/2 = 70 and the cap of 136 leaves 70.
        r = Math.max(54, Math.min(84, (this.f_96544_ - 100) / 2));
        r = Math.max(40, Math.min(r, (this.f_96543_ - 48) / 2));
        // If the heading and hint don't fit above the ring, push the ring down.
        cx = this.f_96543_ / 2;
        // Text block height is the heading line, a 3-pixel gap and one line plus 1 per hint row;
        // with 9-pixel lines and 2 hint rows that is 9+3+20 = 32.
        int text = lh + 3 + hint.size() * (lh + 1);
        int center = this.f_96544_ / 2;
        // The centre must leave a 4-pixel top margin, the text, an 8-pixel gap and the radius
        // above it: 4+32+8+70 = 114.
        int min = 4 + text + 8 + r;
        if (center < min) {
            // The ring moves down to min, but never lower than r+4 above the bottom edge and never
            // above the screen middle.
            center = Math.max(this.f_96544_ / 2, Math.min(min, this.f_96544_ - r - 4));
        }
        cy = center;
        // The heading sits 8 pixels above the ring top less the text block, and at least 4 pixels
        // from the top.
        headingY = Math.max(4, cy - r - 8 - text);
        hintY = headingY + lh + 3;
        hintText = h.getString();
        openedAt = System.nanoTime();
        // A non-null HUD layout replaces centre, radius and dead zone, so hit tests follow the HUD
        // wheel.
        hudL = HudWheel43.layout(this.f_96543_, this.f_96544_);
        if (hudL != null) { cx = Math.round(hudL[0]); cy = Math.round(hudL[1]); r = Math.round(hudL[2]); inner = hudL[3]; }
    }

    /** Wedge index under (x, y), or -1. A QA hover override takes precedence. */
    public int choiceAt(double x, double y) {
        if (qaHover > -2) return qaHover;
        // Squared distances are compared, so no square root is needed.
        double dx = x - cx, dy = y - cy, d = dx * dx + dy * dy;
        // Hits reach 2 pixels past the drawn radius; with r=70, points up to 72 pixels out still
        // count.
        int outer = r + 2;
        if (d < inner * inner || d > outer * outer) return -1;
        return slice(dx, dy);
    }

    static int slice(double dx, double dy) {
        // For each seam, along is the projection onto the seam ray and off the distance across it;
        // a point within GAP of a seam on its outward side gives -1. For the -45 seam and point
        // (10,-9), along ≈ 7.07+6.36 = 13.4 and off ≈ |7.07-6.36| = 0.71 < 3, so -1.
        for (double b : BOUNDS) {
            double a = Math.toRadians(b), along = dx * Math.cos(a) + dy * Math.sin(a),
                    off = Math.abs(-dx * Math.sin(a) + dy * Math.cos(a));
            if (along > 0 && off < GAP) return -1;   // dead on a seam selects nothing
        }
        // atan2 yields -180..180; anything at 135 or more, or below -135, falls through to the
        // left wedge 3.
        double ang = Math.toDegrees(Math.atan2(dy, dx));
        if (ang >= -135 && ang < -45) return 0;
        if (ang >= -45 && ang < 45) return 1;
        if (ang >= 45 && ang < 135) return 2;
        return 3;
    }

    /**
     * An unknown kind shows wedge 0 as selected.
     */
    static int sliceOf(int kind) {
        for (int i = 0; i < 4; i++) if (KINDS[i] == kind) return i;
        return 0;
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Stored so release() on a tick hit-tests where the cursor was last drawn.
        mouseX = mx; mouseY = my;
        int hover = choiceAt(mx, my);
        lastHover = hover;
        int selected = sliceOf(MissilesClient43.picked());
        // The HUD receives at most the first 3 characters of the key name.
        String key = ClientEvents.ULTIMATE.m_90863_().getString();
        // HUD wheel first; if it doesn't draw, fall back to the wheel drawn below.
        if (hudL != null && HudWheel43.draw(g, hudL[0], hudL[1], hudL[2], hudL[3], openedAt,
                heading, labels, ICONS, MIDS, selected, hover, "ARMED",
                key.length() > 3 ? key.substring(0, 3) : key, hintText, "RELEASE TO ARM")) {
            renderFrames++;
            return;
        }
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, BACKDROP);

        // Pass 1 — wedge fills as 2px scanline runs, then the rim dots.
        for (int row = -r; row <= r; row += 2) {
            // outerX is the disc half-width on this 2-pixel row; x runs one step past outerX with
            // k=-2 so the last open run is flushed.
            int outerX = (int) Math.sqrt(r * r - row * row), run = -2, x0 = 0;
            for (int x = -outerX; x <= outerX + 2; x += 2) {
                int k = -2;
                if (x <= outerX) {
                    double d2 = (double) x * x + (double) row * row;
                    // Each 2x2 cell is classified at its centre (x+1, row+1); cells inside INNER
                    // or on a seam get -1 and stay unfilled.
                    k = d2 < INNER * INNER ? -1 : slice(x + 1, row + 1);
                }
                if (k != run) {
                    // Only runs of a real wedge are filled, from x0 up to where the run changed.
                    if (run >= 0 && x > x0) {
                        g.m_280509_(cx + x0, cy + row, cx + x, cy + row + 2,
                                hover == run ? FILL_HOVER : selected == run ? FILL_SELECTED : FILL_IDLE);
                    }
                    run = k;
                    x0 = x;
                }
            }
        }
        // Rim dots every 2 degrees at radius r-1, skipping those that fall on a seam.
        for (int i = 0; i < 360; i += 2) {
            double a = Math.toRadians(i);
            int ex = (int) Math.round(Math.cos(a) * (r - 1)), ey = (int) Math.round(Math.sin(a) * (r - 1));
            int k = slice(ex, ey);
            if (k >= 0) {
                g.m_280509_(cx + ex - 1, cy + ey - 1, cx + ex + 1, cy + ey + 1,
                        hover == k ? EDGE_HOVER : selected == k ? EDGE_SELECTED : EDGE_IDLE);
            }
        }
        // This local shadows the field, so labels and icons use INNER even when a HUD layout set
        // the field.
        int inner = INNER;
        // Pass 2 — glyph + label per wedge, then the confirmation check.
        float off = (r + inner) * 0.5f;
        for (int side = 0; side < 4; side++) {
            // Icons sit midway between INNER and r along the wedge centre, shifted 4 pixels down;
            // with r=70 that is 49 pixels out.
            double ca = Math.toRadians(CENTRES[side]);
            int x = cx + (int) Math.round(Math.cos(ca) * off),
                    y = cy + (int) Math.round(Math.sin(ca) * off) + 4;
            int ic = hover == side ? ICON_LIT : ICON;
            int kind = KINDS[side];
            if (kind == 1) backIcon(g, x, y - 12, ic);      // back missiles
            else if (kind == 2) podIcon(g, x, y - 12, ic);  // shoulder pod
            else if (kind == 3) tubeIcon(g, x, y - 12, ic); // wrist tube
            else {                                          // salvo: all three
                backIcon(g, x - 7, y - 14, ic);
                podIcon(g, x + 8, y - 15, ic);
                tubeIcon(g, x, y - 7, ic);
            }
            // Top and bottom wedges (even indices) allow 1.3 r of label width, side wedges r -
            // INNER.
            label(g, labels[side], x, y + 5, side % 2 == 0 ? r * 1.3f : r - inner);
            if (selected == side) {
                // Three bars drawn up and to the right of the glyph form the check mark.
                g.m_280509_(x + 15, y - 22, x + 17, y - 18, CHECK);
                g.m_280509_(x + 17, y - 20, x + 19, y - 16, CHECK);
                g.m_280509_(x + 19, y - 24, x + 21, y - 18, CHECK);
            }
        }
        // Hub letter at 90% scale, centred on the ring.
        small(g, "U", cx, cy - 3, 0xFFCCD5DA, 0.9f);
        g.m_280137_(this.f_96547_, heading, cx, headingY, 0xFFFFFFFF);
        int y = hintY;
        for (FormattedCharSequence line : hint) {
            g.m_280364_(this.f_96547_, line, cx, y, 0xFFE2E2E2);
            y += this.f_96547_.f_92710_ + 1;
        }
        renderFrames++;
    }

    /** Three small missiles on a base rail. */
    static void backIcon(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x - 9, y + 5, x + 10, y + 6, c);
        for (int k = -1; k <= 1; k++) {
            int px = x + k * 7;
            g.m_280509_(px, y - 1, px + 1, y + 5, c);
            g.m_280509_(px - 1, y - 6, px + 2, y - 1, c);
            g.m_280509_(px, y - 8, px + 1, y - 6, c);
        }
    }

    /** A pod: box outline, two windows, a short stem below. */
    static void podIcon(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x - 6, y - 4, x + 6, y - 3, c);
        g.m_280509_(x - 6, y + 3, x + 6, y + 4, c);
        g.m_280509_(x - 6, y - 4, x - 5, y + 4, c);
        g.m_280509_(x + 5, y - 4, x + 6, y + 4, c);
        g.m_280509_(x - 3, y - 1, x - 1, y + 1, c);
        g.m_280509_(x + 1, y - 1, x + 3, y + 1, c);
        g.m_280509_(x - 1, y + 4, x + 1, y + 7, c);
    }

    /** A tube: two walls, a closed right end, a flared left muzzle. */
    static void tubeIcon(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x - 9, y - 3, x + 7, y - 2, c);
        g.m_280509_(x - 9, y + 2, x + 7, y + 3, c);
        g.m_280509_(x + 7, y - 3, x + 8, y + 3, c);
        g.m_280509_(x - 10, y - 1, x - 9, y + 1, c);
        g.m_280509_(x - 11, y - 4, x - 10, y + 4, c);
    }

    private void label(GuiGraphics g, String text, int x, int y, float maxW) {
        float s = 0.8f;
        int sp = text.indexOf(' ');
        // Text that fits at 80% scale, or has no space, is drawn on one line.
        if (this.f_96547_.m_92895_(text) * s <= maxW || sp < 0) {
            small(g, text, x, y, 0xFFFFFFFF, s);
        } else {
            int best = sp;
            // Visits every space and keeps the one nearest the middle; "Wrist Tube Missile"
            // (length 18, middle 9) has spaces at 5 and 10, and 10 wins with |10-9| = 1.
            for (int i = sp; i >= 0; i = text.indexOf(' ', i + 1)) {
                if (Math.abs(i - text.length() / 2) < Math.abs(best - text.length() / 2)) best = i;
            }
            small(g, text.substring(0, best), x, y, 0xFFFFFFFF, s);
            // The second line starts after the chosen space, 8 pixels lower.
            small(g, text.substring(best + 1), x, y + 8, 0xFFFFFFFF, s);
        }
    }

    private void small(GuiGraphics g, String text, int x, int y, int color, float scale) {
        g.m_280168_().m_85836_();
        // Shifts left by half the scaled width so the text is centred on x, then scales about that
        // point.
        g.m_280168_().m_252880_(x - this.f_96547_.m_92895_(text) * scale / 2f, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280056_(this.f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    @Override public void m_86600_() {
        Minecraft mc = this.f_96541_;
        // Closes with reason auto when the world or player is missing, the player fails m_6084_(),
        // or IronManWeapons43.armed is false.
        if (mc != null && (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || !IronManWeapons43.armed(mc.f_91074_))) {
            close("auto");
            return;
        }
        // Once down() reports the key up, the tick commits through release() instead of doing its
        // normal work.
        if (!down()) { release(); return; }
        super.m_86600_();
    }

    void release() {
        int choice = choiceAt(mouseX, mouseY);
        // Hovered wedge commits; the centre, a seam or outside keeps the current kind.
        if (choice >= 0) pick(choice, "release");   // commit the hovered wedge
        else close("release");                      // centre/outside → keep the kind, close
    }

    void pick(int choice, String reason) {
        // choice indexes KINDS directly, so it must be 0..3.
        MissilesClient43.pick(KINDS[choice]);
        confirmed++;
        close(reason);
    }

    /** Picks a wedge on the open wheel, for QA. */
    public static void qaPick(int choice) {
        if (Minecraft.m_91087_().f_91080_ instanceof MissilesWheel43 w) w.pick(choice, "qa");
    }

    @Override public boolean m_6375_(double x, double y, int button) {
        // Right button 1 cancels and keeps the kind.
        if (button == 1) { close("right"); return true; }   // cancel keeps the kind
        if (button != 0) return false;
        int choice = choiceAt(x, y);
        if (choice >= 0) {
            pick(choice, "commit");
            return true;
        }
        // choiceAt returns -1 both inside the dead zone and beyond r+2, so only clicks more than
        // 14 pixels past r close; clicks between r+2 and r+14 are ignored.
        double dx = x - cx, dy = y - cy;
        int cancel = r + 14;
        if (dx * dx + dy * dy > cancel * cancel) {
            close("outside");
            return true;
        }
        return false;
    }

    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) { close("esc"); return true; }
        // Repeat presses of the ultimate key are consumed so the parent screen never handles them.
        if (ClientEvents.ULTIMATE.m_90832_(key, scan)) return true;
        return super.m_7933_(key, scan, modifiers);
    }

    @Override public boolean m_7920_(int key, int scan, int modifiers) {
        // Releasing the ultimate key commits at once rather than on the next tick, unless qaDown
        // forces the key state.
        if (ClientEvents.ULTIMATE.m_90832_(key, scan) && qaDown < 0) { release(); return true; }
        return super.m_7920_(key, scan, modifiers);
    }

    @Override public boolean m_6348_(double x, double y, int button) {
        // Same immediate release when the ultimate key is bound to a mouse button.
        if (ClientEvents.ULTIMATE.m_90830_(button) && qaDown < 0) { release(); return true; }
        return super.m_6348_(x, y, button);
    }

    /** Single close path; only the first close reason is recorded. */
    private void close(String reason) {
        // closing is never reset, so later closes still run m_7379_() but keep the first reason.
        if (!closing) { closing = true; lastCloseReason = reason; }
        m_7379_();
    }

}
