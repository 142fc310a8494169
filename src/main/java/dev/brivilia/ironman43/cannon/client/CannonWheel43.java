package dev.brivilia.ironman43.cannon.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.ironman43.cannon.IronManCannon43;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Radial three-slice picker that stays open while CLAP is held. Releasing CLAP commits the slice
 * under the cursor. A left click on a slice commits at once. A right click, Escape, or a left
 * click well outside the ring closes it without a pick.
 */
public final class CannonWheel43 extends Screen {
    private static final String KEY = "gui.brivilia.ironman43c_wheel.";
    private static final int GAP = 3;
    private static final int INNER = 28;
    private static final int BACKDROP = 0x38000000;
    private static final int FILL_HOVER = 0xF0525252;
    private static final int FILL_SELECTED = 0xED354747;
    private static final int FILL_IDLE = 0xE52B2B2B;
    private static final int EDGE_HOVER = 0xFFFFD87B;
    private static final int EDGE_SELECTED = 0xFF9BD7CC;
    private static final int EDGE_IDLE = 0xFF777777;
    private static final int CHECK = 0xFF9BD7CC;
    private static final int ICON = 0xFFE6ECEF;
    private static final int ICON_LIT = 0xFF8FD8FF;

    /** Test override for the CLAP key state: {@code -1} reads the real key, {@code 0} up, {@code 1} down. */
    public static int qaDown = -1;
    /** Test override for the hovered slice; {@code -2} uses the mouse. */
    public static int qaHover = -2;
    /**
     * Counters only ever increase. opened counts opens that really became the current screen,
     * confirmed counts picks, and renderFrames counts frames drawn by either renderer.
     */
    public static int opened, confirmed, renderFrames;

    public static String lastCloseReason = "";
    /** Slice under the cursor in the last rendered frame ({@code -1} = none). */
    public static int lastHover = -1;

    private final String[] labels = new String[3];
    private String heading = "";
    private String keyName = "H";
    private List<net.minecraft.util.FormattedCharSequence> hint = List.of();
    private int cx;
    private int cy;
    private int r;
    private int headingY;
    private int hintY;
    private boolean closing;
    /**
     * Stays -1 until the first frame records the mouse, so a release before any frame is judged at
     * (-1, -1).
     */
    private double mouseX = -1;
    private double mouseY = -1;
    /** HUD layout while open (null = draw the fallback wheel). */
    private float[] hudL;
    /** Inner (dead-centre) radius of the open ring, passed to the shared renderer. */
    private float inner = INNER;
    /** {@link System#nanoTime()} when this wheel opened. */
    private long openedAt;
    private String hintText = "";

    private CannonWheel43() {
        super(Component.m_237115_(KEY + "title"));
    }

    static void open(Minecraft mc) {
        mc.m_91152_(new CannonWheel43());
        // Counted only when the new screen is actually the current one afterwards.
        if (mc.f_91080_ instanceof CannonWheel43) opened++;
    }

    /** The live CLAP state: the quick-action register when the harness drives it. */
    static boolean down() {
        // The test override wins before any key lookup, so it also works with CLAP unbound.
        if (qaDown >= 0) return qaDown == 1;
        KeyMapping km = ClientEvents.CLAP;
        InputConstants.Key key = km.getKey();
        Minecraft mc = Minecraft.m_91087_();
        // An unbound key or a missing window reads as up, and the next tick then releases the
        // wheel.
        if (key == null || key.m_84873_() == InputConstants.f_84822_.m_84873_()
                || mc.m_91268_() == null) {
            return false;
        }
        long window = mc.m_91268_().m_85439_();
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            return InputConstants.m_84830_(window, key.m_84873_());
        }
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
        }
        return km.m_90857_();   // scancode-bound: GLFW polling cannot see it
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        labels[0] = Component.m_237115_(KEY + "array").getString();
        labels[1] = Component.m_237115_(KEY + "fin").getString();
        labels[2] = Component.m_237115_(KEY + "claw").getString();
        heading = Component.m_237115_(KEY + "heading").getString();
        String k = ClientEvents.CLAP.m_90863_().getString();
        // Caps the centre label at three characters; a five-letter key name keeps only its first
        // three.
        keyName = k.length() > 3 ? k.substring(0, 3) : k;
        Component h = Component.m_237110_(KEY + "hint",
                ClientEvents.CLAP.m_90863_(),
                ClientEvents.HEAT.m_90863_());
        // Wrap width is the screen width minus 16, held between 80 and 420. At 320 px it is 304;
        // at 1000 px it is 420.
        hint = f_96547_.m_92923_(h, Math.max(80, Math.min(this.f_96543_ - 16, 420)));
        int lh = f_96547_.f_92710_;
        // Ring radius from the screen size, clamped so it fits both ways.
        r = Math.max(54, Math.min(84, (this.f_96544_ - 100) / 2));
        // The width clamp can go below 54, down to 40. A 150 px wide screen gives (150 - 48) / 2 =
        // 51.
        r = Math.max(40, Math.min(r, (this.f_96543_ - 48) / 2));
        cx = this.f_96543_ / 2;
        // Push the centre down when needed so the heading and hint fit above the ring.
        int text = lh + GAP + hint.size() * (lh + 1);
        int center = this.f_96544_ / 2;
        int min = 4 + text + 8 + r;
        // The centre moves down only far enough to fit 4 px, the text, 8 px, then the ring above
        // it. It never moves above mid-screen and keeps 4 px under the ring. With height 240, a 9
        // px font and two hint lines, text = 32 and min = 114, so the centre stays at 120.
        if (center < min) center = Math.max(this.f_96544_ / 2, Math.min(min, this.f_96544_ - r - 4));
        cy = center;
        // Never above y = 4. If the centre could not move down far enough, the text overlaps the
        // ring.
        headingY = Math.max(4, cy - r - 8 - text);
        hintY = headingY + lh + GAP;
        hintText = h.getString();
        openedAt = System.nanoTime();
        // A HUD layout replaces cx, cy, r and the dead-zone radius, so hit testing follows it.
        // headingY and hintY keep the fallback values, which only the fallback drawing uses.
        hudL = HudWheel43.layout(this.f_96543_, this.f_96544_);
        if (hudL != null) {
            cx = Math.round(hudL[0]);
            cy = Math.round(hudL[1]);
            r = Math.round(hudL[2]);
            inner = hudL[3];
        }
    }

    /** Slice boundary angles in degrees, screen coordinates with y down (0 = right, 90 = down). */
    static final double[] BOUNDS = {-30, 90, 210};
    /** Centre angle of each slice in degrees (array, fins, claw), where its icon and label go. */
    static final double[] CENTRES = {150, 30, -90};
    /** Slice centres in degrees for the shared HUD renderer. */
    static final float[] MIDS = {150f, 30f, -90f}; // array, fins, claw
    /**
     * Every per-slice array is indexed 0 array, 1 fins, 2 claw, the same numbering that slice()
     * returns.
     */
    static final String[] ICONS = {"array", "cluster", "claws"}; // HudWheel43 vocabulary

    /** Slice under a screen point, or {@code -1} for the centre, the outside and the gaps. */
    public int choiceAt(double x, double y) {
        // Any override above -2 is returned as is, including -1 to force "no slice".
        if (qaHover > -2) return qaHover;
        double dx = x - cx;
        double dy = y - cy;
        double d = dx * dx + dy * dy;
        int outer = r + 2; // two pixels of slack past the rim
        // Compared as squares, so no square root. Points inside the dead zone or past the rim
        // slack select nothing.
        if (d < inner * inner || d > outer * outer) return -1;
        return slice(dx, dy);
    }

    /** Slice for an offset from the centre (y down), or -1 inside a gap between slices. */
    static int slice(double dx, double dy) {
        // For each boundary ray: along is the distance along it, off is the distance across it.
        // Points within GAP of the ray on its outward side count as gaps. Requiring along > 0
        // stops the ray's backward extension from cutting the opposite slice.
        for (double b : BOUNDS) {
            double a = Math.toRadians(b);
            double along = dx * Math.cos(a) + dy * Math.sin(a);
            double off = Math.abs(-dx * Math.sin(a) + dy * Math.cos(a));
            if (along > 0 && off < GAP) return -1;
        }
        double ang = Math.toDegrees(Math.atan2(dy, dx)); // y-down angle: right 0, under 90, left 180
        // Half-open ranges that cover the full circle: 2 is [-150, -30), 1 is [-30, 90), and 0 is
        // everything else.
        if (ang >= -150 && ang < -30) return 2;  // top: CLAW
        if (ang >= -30 && ang < 90) return 1;    // right and lower right: FINS
        return 0;                                // left and lower left: ARRAY
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        mouseX = mx;
        mouseY = my;
        // Also stored in mouseX/mouseY, which release() reads on the next tick.
        int hover = choiceAt(mx, my);
        lastHover = hover;
        int selected = CannonClient43.selectedKind();
        // Prefer the shared HUD wheel renderer; draw the fallback below when it declines.
        if (hudL != null
                && HudWheel43.draw(g, hudL[0], hudL[1], hudL[2], hudL[3], openedAt, heading, labels,
                ICONS, MIDS, selected, hover, "EQUIPPED", keyName, hintText, "RELEASE TO EQUIP")) {
            renderFrames++;
            return;
        }
        // Fallback: dim the world and fill the ring slices in 2px rows.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, BACKDROP);
        // Rows two pixels tall; half is the disc's half-width at this row.
        for (int dy = -r; dy <= r; dy += 2) {
            int half = (int) Math.sqrt(r * r - dy * dy);
            int run = -2;            // -2 = outside the ring
            int start = 0;
            // Runs one step past half so the last slice run is flushed when s turns -2.
            for (int dx = -half; dx <= half + 2; dx += 2) {
                int s = -2;
                if (dx <= half) {
                    double q = dx * (double) dx + dy * (double) dy;
                    // Each 2x2 cell is classified at its centre (+1, +1).
                    s = q < INNER * INNER ? -1 : slice(dx + 1, dy + 1);
                }
                if (s != run) {
                    // Only slice runs are filled. The centre and the gaps (-1) and the outside
                    // (-2) stay empty.
                    if (run >= 0 && dx > start) {
                        boolean on = selected == run;
                        boolean hovered = hover == run;
                        g.m_280509_(cx + start, cy + dy, cx + dx, cy + dy + 2,
                                hovered ? FILL_HOVER : on ? FILL_SELECTED : FILL_IDLE);
                    }
                    run = s;
                    start = dx;
                }
            }
        }
        // Outline: 2px dots along the rim every 2 degrees, coloured per slice.
        for (int i = 0; i < 360; i += 2) {
            double a = Math.toRadians(i);
            // Placed at r - 1 so the 2 px dot stays on the disc. Dots that land in a gap are
            // skipped, which leaves breaks in the rim.
            int ex = (int) Math.round(Math.cos(a) * (r - 1));
            int ey = (int) Math.round(Math.sin(a) * (r - 1));
            int k = slice(ex, ey);
            if (k < 0) continue;
            int edge = hover == k ? EDGE_HOVER : selected == k ? EDGE_SELECTED : EDGE_IDLE;
            g.m_280509_(cx + ex - 1, cy + ey - 1, cx + ex + 1, cy + ey + 1, edge);
        }
        // Icon, label and equipped check at each slice's mid-radius.
        float off = (r + INNER) * 0.5f;
        for (int side = 0; side < 3; side++) {
            double ca = Math.toRadians(CENTRES[side]);
            int x = cx + (int) Math.round(Math.cos(ca) * off);
            int y = cy + (int) Math.round(Math.sin(ca) * off) + 4;
            int c = hover == side ? ICON_LIT : ICON;
            if (side == 0) arrayIcon(g, x, y - 14, c);
            else if (side == 1) finIcon(g, x, y - 14, c);
            else clawIcon(g, x, y - 14, c);
            // The claw slice is wider, so its label may run longer.
            label(g, labels[side], x, y + 5, side == 2 ? r * 1.3f : r - INNER);
            if (selected == side) { // check mark on the equipped slice
                g.m_280509_(x + 15, y - 24, x + 17, y - 20, CHECK);
                g.m_280509_(x + 17, y - 22, x + 19, y - 18, CHECK);
                g.m_280509_(x + 19, y - 26, x + 21, y - 20, CHECK);
            }
        }
        // Centre: the live key binding.
        small(g, keyName, cx, cy - 3, 0xFFCCD5DA, 0.9f);
        g.m_280137_(f_96547_, heading, cx, headingY, 0xFFFFFFFF);
        int y = hintY;
        for (var line : hint) {
            g.m_280364_(f_96547_, line, cx, y, 0xFFE2E2E2);
            y += f_96547_.f_92710_ + 1;
        }
        renderFrames++;
    }

    /** Array: hub with six radiating pods. */
    static void arrayIcon(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x - 3, y - 3, x + 3, y + 3, c);
        int[][] pods = {{-11, -7}, {11, -7}, {-13, 2}, {13, 2}, {-8, 9}, {8, 9}};
        for (int[] p : pods) {
            int px = x + p[0];
            int py = y + p[1];
            int steps = 6;
            for (int i = 1; i < steps; i++) {
                int lx = x + p[0] * i / steps;
                int ly = y + p[1] * i / steps;
                g.m_280509_(lx, ly, lx + 1, ly + 1, c);
            }
            g.m_280509_(px - 2, py - 2, px + 2, py + 2, c);
        }
    }

    /** Claws: two diverging jaws from a base block, with a lit core between them. */
    static void clawIcon(GuiGraphics g, int x, int y, int c) {
        for (int i = 0; i <= 14; i++) {
            int up = Math.round(i * 0.42f);
            int dn = Math.round(i * 0.32f);
            g.m_280509_(x - 8 + i, y - 2 - up, x - 7 + i, y - up, c);
            g.m_280509_(x - 8 + i, y + 1 + dn, x - 7 + i, y + 3 + dn, c);
            if (i > 2 && i % 3 == 0) {
                g.m_280509_(x - 8 + i, y - up, x - 7 + i, y - up + 2, c);
                g.m_280509_(x - 8 + i, y + dn - 1, x - 7 + i, y + 1 + dn, c);
            }
        }
        g.m_280509_(x - 14, y - 3, x - 8, y + 4, c);
        g.m_280509_(x - 7, y - 1, x - 4, y + 2, ICON_LIT);   // hot barb core
    }

    /** Fins: four bowed fins around a centre square. */
    static void finIcon(GuiGraphics g, int x, int y, int c) {
        int[] xs = {-15, -8, 8, 15};
        int[] hs = {9, 12, 12, 9};
        for (int k = 0; k < 4; k++) {
            int bow = k < 2 ? -1 : 1;   // bulge away from the centre line
            for (int j = -hs[k]; j <= hs[k]; j++) {
                float u = j / (float) hs[k];
                int bx = x + xs[k] + Math.round(bow * 2.5f * (1 - u * u));
                g.m_280509_(bx - 1, y + j, bx + 2, y + j + 1, c);
            }
        }
        g.m_280509_(x - 2, y - 2, x + 2, y + 2, c);
    }

    /** Draws a label, split at the space nearest its middle when it is wider than {@code maxW}. */
    private void label(GuiGraphics g, String text, int x, int y, float maxW) {
        float s = 0.8f;
        int sp = text.indexOf(' ');
        // One line when it fits, or when there is no space to break at.
        if (f_96547_.m_92895_(text) * s <= maxW || sp < 0) {
            small(g, text, x, y, 0xFFFFFFFF, s);
            return;
        }
        int best = sp; // break nearest the centre
        // Visits every space; on a tie the earlier space stays. "A BB CCC" (middle index 4) breaks
        // at index 4.
        for (int i = sp; i >= 0; i = text.indexOf(' ', i + 1)) {
            if (Math.abs(i - text.length() / 2) < Math.abs(best - text.length() / 2)) best = i;
        }
        small(g, text.substring(0, best), x, y, 0xFFFFFFFF, s);
        // Only one break, so a long second half is not split again.
        small(g, text.substring(best + 1), x, y + 8, 0xFFFFFFFF, s);
    }

    private void small(GuiGraphics g, String text, int x, int y, int color, float scale) {
        g.m_280168_().m_85836_();
        // x is the text's centre: half the scaled width is subtracted.
        g.m_280168_().m_252880_(x - f_96547_.m_92895_(text) * scale / 2, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    @Override
    public void m_86600_() {
        Minecraft mc = this.f_96541_;
        // Close when the world, the player or the armed suit goes away.
        if (mc != null
                && (mc.f_91073_ == null
                        || mc.f_91074_ == null
                        || !mc.f_91074_.m_6084_()
                        || !IronManCannon43.armed(mc.f_91074_))) {
            close("auto");
            return;
        }
        // Polling each tick also covers the test override, while the release events below are
        // ignored.
        if (!down()) {
            release();
            return;
        }
        super.m_86600_();
    }

    void release() {
        // A key-up event and the tick poll can both call this; only the first has any effect.
        if (closing) return;
        int choice = choiceAt(mouseX, mouseY);
        if (choice >= 0) pick(choice, "release");
        else close("release"); // centre, gap or outside the ring
    }

    void pick(int choice, String reason) {
        // close() sets closing first, so a second pick in the same frame does nothing.
        if (closing) return;
        close(reason);
        CannonClient43.selectKind(choice);
        HeavyKeys43.picked(choice);
        confirmed++;
    }

    /** Test hook: picks a slice on the open wheel, if any. */
    public static void qaPick(int choice) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof CannonWheel43 w) w.pick(choice, "qa");
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (button == 1) {
            close("right");
            return true;
        }
        if (button != 0) return false;
        int choice = choiceAt(x, y);
        if (choice >= 0) {
            pick(choice, "commit");
            return true;
        }
        // Only a left click well outside the ring cancels; the centre does not.
        double dx = x - cx;
        double dy = y - cy;
        // Clicks in the centre or in the 12 px band between r + 2 and r + 14 are neither picks nor
        // cancels.
        int cancel = r + 14;
        if (dx * dx + dy * dy > cancel * cancel) {
            close("outside");
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close("esc");
            return true;
        }
        // CLAP key-downs are consumed while the wheel is open.
        if (ClientEvents.CLAP.m_90832_(key, scan)) return true;
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        // When the harness drives qaDown, real key-ups are ignored and only the tick poll
        // releases.
        if (ClientEvents.CLAP.m_90832_(key, scan) && qaDown < 0) {
            release(); // release IS the commit
            return true;
        }
        return super.m_7920_(key, scan, modifiers);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        if (ClientEvents.CLAP.m_90830_(button) && qaDown < 0) {
            release();
            return true;
        }
        return super.m_6348_(x, y, button);
    }

    private void close(String reason) {
        // The first reason is kept, but the close call below still runs on every call.
        if (!closing) {
            closing = true;
            lastCloseReason = reason;
        }
        m_7379_();
    }
}
