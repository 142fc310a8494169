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
 * IRON MAN 43 v-wheel, the hold-to-select melee selector for the four arms. While
 * the punch key is held the wheel stays open and the cursor picks a sector;
 * releasing the key or left-clicking a sector commits it through
 * {@code MeleeKeys43.pick}, a right click cancels.
 *
 * <p>The disc is split into four quadrants by the four diagonals: BLADE up, KATAR
 * right, RAMS down, MALLET left. When {@code HudWheel43} supplies a layout the
 * drawing is handed to it; otherwise the wheel is rasterised here in 2x2 GUI-pixel
 * blocks with flat fills and a stepped ring.
 */
public final class MeleeWheel43 extends Screen {

    private static final String KEY = "gui.brivilia.ironman43v_wheel.";

    /**
     * Half-width, in GUI pixels, of the dead seam along each sector boundary.
     */
    private static final int GAP = 3;

    /**
     * Radius of the dead centre hole.
     */
    private static final int INNER = 28;

    private static final int BACKDROP = 0x38000000;
    private static final int FILL_HOVER = 0xf0525252;
    private static final int FILL_SELECTED = 0xed354747;
    private static final int FILL_IDLE = 0xe52b2b2b;
    private static final int EDGE_HOVER = 0xffffd87b;
    private static final int EDGE_SELECTED = 0xff9bd7cc;
    private static final int EDGE_IDLE = 0xff777777;
    /** Colour of the selection tick. */
    private static final int CHECK = 0xff9bd7cc;
    private static final int ICON = 0xffe6ecef;
    private static final int ICON_LIT = 0xffffb25a;

    /**
     * The four sector boundaries, degrees, with y pointing down.
     */
    static final double[] BOUNDS = {-135, -45, 45, 135};

    /** The centre angle of each sector. */
    static final double[] CENTRES = {-90, 0, 90, 180};

    /** Floats mirror {@code CENTRES} for the shared HUD renderer. */
    static final float[] MIDS = {-90, 0, 90, 180};

    static final String[] ICONS = {"blade", "katar", "rams", "mallet"};

    /**
     * QA override for the punch key: {@code 1} held, {@code 0} released,
     * {@code -1} reads the live key.
     */
    public static int qaDown = -1;

    /**
     * QA override for the hovered sector, by a sector index 0-3 (or {@code -1} for
     * none). {@code -2} reads the live mouse.
     */
    public static int qaHover = -2;

    /**
     * Diagnostic counters and the last observed state.
     */
    public static int opened;
    public static int confirmed;
    public static int renderFrames;
    public static int lastHover = -1;
    public static String lastCloseReason = "";

    private final String[] labels = new String[4];
    private String heading = "";
    private String keyName = "V";
    private List<FormattedCharSequence> hint = List.of();
    private int cx;
    private int cy;
    private int r;
    private int headingY;
    private int hintY;
    private boolean closing;
    private double mouseX = -1;
    private double mouseY = -1;
    private float[] hudL;

    static void open(Minecraft mc) {
        mc.m_91152_(new MeleeWheel43());
        // opened is counted only if the wheel actually became the current screen.
        if (mc.f_91080_ instanceof MeleeWheel43) {
            opened++;
        }
    }

    private MeleeWheel43() {
        super(Component.m_237115_(KEY + "title"));
    }

    /**
     * Whether the punch key is currently held. The QA overrides answer first.
     */
    static boolean down() {
        if (qaDown >= 0) return qaDown == 1;
        // The QA hold flag in MeleeKeys43 also forces the key down, but only when qaDown is
        // negative.
        if (MeleeKeys43.qaHoldV) return true;
        KeyMapping km = ClientEvents.PUNCH;
        InputConstants.Key key = km.getKey();
        Minecraft mc = Minecraft.m_91087_();
        // An unbound key never counts as held.
        if (key == null || key.m_84873_() == InputConstants.f_84822_.m_84873_()
                || mc.m_91268_() == null) return false;
        long window = mc.m_91268_().m_85439_();
        // Keyboard and mouse keys are polled straight from GLFW rather than from the mapping's
        // state. Other key types fall back to the mapping.
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            return InputConstants.m_84830_(window, key.m_84873_());
        }
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
        }
        return km.m_90857_();
    }

    @Override
    public boolean m_7043_() {
        return false; // holding V in single player must not freeze the world
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        for (int i = 0; i < 4; i++) labels[i] = Component.m_237115_(KEY + "k" + i).getString();
        heading = Component.m_237115_(KEY + "heading").getString();
        String k = ClientEvents.PUNCH.m_90863_().getString();
        // Only three characters of the key name are kept, so it fits inside the centre hole.
        keyName = k.length() > 3 ? k.substring(0, 3) : k;

        Component h = Component.m_237110_(KEY + "hint", ClientEvents.PUNCH.m_90863_());
        // The hint wraps to the screen width less margins, held within 80..420.
        hint = f_96547_.m_92923_(h, Math.max(80, Math.min(f_96543_ - 16, 420)));
        int ih = f_96547_.f_92710_ + 1;

        // fit the wheel to the screen height first, then to its width
        r = Math.max(54, Math.min(84, (f_96544_ - 100) / 2));
        r = Math.max(40, Math.min(r, (f_96543_ - 48) / 2));
        cx = f_96543_ / 2;

        // heading and hint sit above the wheel
        int textBlock = f_96547_.f_92710_ + 3 + hint.size() * ih;
        int gap = 8;
        cy = f_96544_ / 2;
        // This is the vertical room the heading and hint need above the wheel. With a 9-pixel font
        // and one hint line, textBlock = 9 + 3 + 10 = 22, so need = 34 + r.
        int need = 4 + textBlock + gap + r;
        if (cy < need) {
            // not enough room above the centred wheel: push it down, but keep it on screen
            cy = Math.max(f_96544_ / 2, Math.min(need, f_96544_ - r - 4));
        }
        headingY = Math.max(4, cy - r - gap - textBlock);
        hintY = headingY + f_96547_.f_92710_ + 3;

        hintText = h.getString();
        openedAt = System.nanoTime();
        hudL = HudWheel43.layout(f_96543_, f_96544_);
        // The HUD layout overrides the geometry after the text layout. Because inner is taken from
        // it too, hit testing matches what HudWheel43 draws.
        if (hudL != null) {
            cx = Math.round(hudL[0]);
            cy = Math.round(hudL[1]);
            r = Math.round(hudL[2]);
            inner = hudL[3];
        }
    }

    /**
     * Which sector a point falls in: 0 BLADE, 1 KATAR, 2 RAMS, 3 MALLET, -1 nothing
     * (the centre hole, outside the ring, or a seam between sectors). A QA-forced
     * hover answers first.
     */
    public int choiceAt(double mx, double my) {
        // A forced hover, including -1, bypasses geometry entirely.
        if (qaHover > -2) return qaHover;
        double ux = mx - cx;
        double uy = my - cy;
        double d2 = ux * ux + uy * uy;
        // Hits count 2 pixels beyond the drawn edge. inner is a float, so it follows the HUD
        // layout once that is set.
        int outer = r + 2;
        if (d2 < inner * inner || d2 > outer * outer) return -1;
        return slice(ux, uy);
    }

    /** Classify an offset into a sector, rejecting the seams.
     *  Each boundary is a ray from the origin; a point's perpendicular distance to
     *  it is |-dx*sin(b) + dy*cos(b)|, and a point on the ray's side that lies closer
     *  than GAP pixels is in a seam and commits nothing. */
    static int slice(double dx, double dy) {
        // A boundary only counts on its own ray (along > 0), so the opposite half-line through the
        // centre is not a seam. For example, the point (10, -10) lies on the -45 ray: along is
        // about 14, off is 0, so it returns -1.
        for (double b : BOUNDS) {
            double a = Math.toRadians(b);
            double along = dx * Math.cos(a) + dy * Math.sin(a);
            double off = Math.abs(-dx * Math.sin(a) + dy * Math.cos(a));
            if (along > 0 && off < GAP) return -1;
        }
        // Past the seam test, atan2 decides the sector. A point exactly on a boundary angle goes
        // to the sector that boundary opens.
        double ang = Math.toDegrees(Math.atan2(dy, dx));
        if (ang >= -135 && ang < -45) return 0; // BLADE, up
        if (ang >= -45 && ang < 45) return 1; // KATAR, right
        if (ang >= 45 && ang < 135) return 2; // RAMS, down
        return 3; // MALLET, left: atan2 in [135, 180] and [-180, -135)
    }

    // state handed to the shared HudWheel43 renderer
    private float inner = INNER;
    private long openedAt;
    private String hintText = "";

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        mouseX = mx;
        mouseY = my;
        int hover = choiceAt(mx, my);
        lastHover = hover;
        int selected = MeleeKeys43.selected();

        // the shared HUD renderer goes first; if it does not draw, the
        // rasterised wheel below is used instead.
        if (hudL != null
                && HudWheel43.draw(g, hudL[0], hudL[1], hudL[2], hudL[3], openedAt,
                        heading, labels, ICONS, MIDS, selected, hover,
                        "EQUIPPED", keyName, hintText, "RELEASE TO EQUIP")) {
            renderFrames++;
            return;
        }

        // backdrop, then the sectors filled as runs of 2x2 GUI-pixel blocks, row by row
        g.m_280509_(0, 0, f_96543_, f_96544_, BACKDROP);
        for (int row = -r; row <= r; row += 2) {
            // This is the half-width of the disc chord at this row. For r = 70 and row = 42,
            // sqrt(4900 - 1764) gives w = 56.
            int w = (int) Math.sqrt((double) r * r - (double) row * row);
            int s0 = -2;
            int startX = 0;
            // The loop runs one step past w, where s stays -2. That sentinel forces the last run
            // of the row to be flushed.
            for (int x = -w; x <= w + 2; x += 2) {
                int s = -2;
                if (x <= w) {
                    double one = (double) x * x + (double) row * row;
                    // Each 2x2 block is classified by its centre (x + 1, row + 1), so rows and
                    // runs land on the same grid as the fills.
                    s = one < INNER * INNER ? -1 : slice(x + 1, row + 1);
                }
                if (s != s0) {
                    // A run is drawn only when the sector changes and the run just ended was a
                    // real sector. Hole (-1) and seam runs stay unfilled.
                    if (s0 >= 0 && x > startX) {
                        g.m_280509_(cx + startX, cy + row, cx + x, cy + row + 2,
                                hover == s0 ? FILL_HOVER : selected == s0 ? FILL_SELECTED : FILL_IDLE);
                    }
                    s0 = s;
                    startX = x;
                }
            }
        }

        // the ring
        for (int i = 0; i < 360; i += 2) {
            double a = Math.toRadians(i);
            int ex = (int) Math.round(Math.cos(a) * (r - 1));
            int ey = (int) Math.round(Math.sin(a) * (r - 1));
            int s = slice(ex, ey);
            if (s < 0) continue;
            g.m_280509_(cx + ex - 1, cy + ey - 1, cx + ex + 1, cy + ey + 1,
                    hover == s ? EDGE_HOVER : selected == s ? EDGE_SELECTED : EDGE_IDLE);
        }

        // The icon sits halfway between the hole radius (28) and r. For r = 70 that is 49.
        float field = (r + INNER) * 0.5f;
        for (int side = 0; side < 4; side++) {
            double ca = Math.toRadians(CENTRES[side]);
            int lx = cx + (int) Math.round(Math.cos(ca) * field);
            int ly = cy + (int) Math.round(Math.sin(ca) * field);
            int icx = lx;
            int icy = ly + 4;
            int ic = hover == side ? ICON_LIT : ICON;
            // Z-order: icons, then labels, then selection marks
            switch (side) {
                case 0 -> bladeIcon(g, icx, icy - 12, ic);
                case 1 -> katarIcon(g, icx, icy - 12, ic);
                case 2 -> ramIcon(g, icx, icy - 12, ic);
                default -> malletIcon(g, icx, icy - 12, ic);
            }
            // Up and down sectors have more horizontal room than left and right, so their labels
            // get a wider wrap limit.
            label(g, labels[side], icx, icy + 5, side % 2 == 0 ? r * 1.3f : r - INNER);
            if (selected == side) { // selection tick beside the icon
                g.m_280509_(icx + 15, icy - 22, icx + 17, icy - 18, CHECK);
                g.m_280509_(icx + 17, icy - 20, icx + 19, icy - 16, CHECK);
                g.m_280509_(icx + 19, icy - 24, icx + 21, icy - 18, CHECK);
            }
        }
        small(g, keyName, cx, cy - 3, 0xffccd5da, 0.9f);

        g.m_280137_(f_96547_, heading, cx, headingY, 0xffffffff);
        int y = hintY;
        for (FormattedCharSequence line : hint) {
            g.m_280364_(f_96547_, line, cx, y, 0xffe2e2e2);
            y += f_96547_.f_92710_ + 1;
        }
        renderFrames++;
    }

    /**
     * Draws a label at 0.8 scale. One too wide for its sector wraps onto two lines
     * at the space nearest its middle; one with no space is drawn on one line.
     */
    void label(GuiGraphics g, String text, int x, int y, float maxW) {
        float s = 0.8f;
        int sp = text.indexOf(' ');
        if (f_96547_.m_92895_(text) * s <= maxW || sp < 0) {
            small(g, text, x, y, 0xffffffff, s);
            return;
        }
        int best = sp;
        // indexOf returns -1 after the last space, which ends the loop. For an 11-character text
        // with spaces at 3 and 6, the middle is 5 and the split is at 6.
        for (int i = sp; i >= 0 && i < text.length(); i = text.indexOf(' ', i + 1)) {
            if (Math.abs(i - text.length() / 2) < Math.abs(best - text.length() / 2)) best = i;
        }
        small(g, text.substring(0, best), x, y, 0xffffffff, s);
        small(g, text.substring(best + 1), x, y + 8, 0xffffffff, s);
    }

    // Sector glyphs, drawn from filled rectangles. The coordinate system is y-down,
    // so up is -y.

    /** A sword blade with a crossguard and grip. */
    static void bladeIcon(GuiGraphics g, int x, int y, int c) {
        for (int i = 0; i < 12; i++) {
            int half = i / 4;
            g.m_280509_(x - 2 - half, y + 4 - i, x - half, y + 5 - i, c);
            g.m_280509_(x + 1 + half, y + 4 - i, x + 3 + half, y + 5 - i, c);
        }
        g.m_280509_(x - 5, y + 5, x + 6, y + 7, c); // guard
        g.m_280509_(x - 1, y + 7, x + 2, y + 10, c); // grip
    }

    /** A narrow pointed blade on a wide guard and grip. */
    static void katarIcon(GuiGraphics g, int x, int y, int c) {
        for (int i = 0; i < 11; i++) {
            int half = i > 8 ? 0 : 1;
            g.m_280509_(x - half - 1, y + 3 - i, x + half + 1, y + 4 - i, c);
        }
        g.m_280509_(x - 5, y + 4, x + 5, y + 6, c); // guard
        g.m_280509_(x - 4, y + 6, x + 4, y + 10, c);
    }

    static void ramIcon(GuiGraphics g, int x, int y, int c) {
        // hollow square with chamfered corners and a cross in the middle
        g.m_280509_(x - 4, y - 7, x + 4, y - 6, c);
        g.m_280509_(x - 4, y + 6, x + 4, y + 7, c);
        g.m_280509_(x - 7, y - 4, x - 6, y + 4, c);
        g.m_280509_(x + 6, y - 4, x + 7, y + 4, c);
        for (int i = 0; i < 3; i++) { // chamfers
            g.m_280509_(x - 6 + i, y - 4 - i, x - 5 + i, y - 3 - i, c);
            g.m_280509_(x + 5 - i, y - 4 - i, x + 6 - i, y - 3 - i, c);
            g.m_280509_(x - 6 + i, y + 3 + i, x - 5 + i, y + 4 + i, c);
            g.m_280509_(x + 5 - i, y + 3 + i, x + 6 - i, y + 4 + i, c);
        }
        g.m_280509_(x - 3, y, x + 4, y + 1, c);
        g.m_280509_(x, y - 3, x + 1, y + 4, c);
    }

    /** A mallet. */
    static void malletIcon(GuiGraphics g, int x, int y, int c) {
        g.m_280509_(x - 8, y - 6, x + 1, y + 1, c); // head
        g.m_280509_(x - 7, y - 5, x, y, 0xff2b2b2b); // striking face
        g.m_280509_(x - 4, y - 3, x - 3, y - 2, c); // a panel in the darkness
        for (int i = 0; i < 9; i++) { // handle
            g.m_280509_(x + i / 2, y + 1 + i, x + 3 + i / 2, y + 2 + i, c);
        }
    }

    private void small(GuiGraphics g, String text, int x, int y, int color, float scale) {
        g.m_280168_().m_85836_();
        // Shifting left by half the scaled width centres the text on x.
        g.m_280168_().m_252880_(x - f_96547_.m_92895_(text) * scale / 2f, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280056_(f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    @Override
    public void m_86600_() {
        Minecraft mc = f_96541_;
        // These checks run before the key check, so the wheel closes without committing once the
        // player is gone, dead or unarmed.
        if (mc != null && (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
                || !IronManWeapons43.armed(mc.f_91074_))) {
            close("auto"); // unarmed, dead, or the world left from under us
            return;
        }
        if (!down()) {
            release();
            return;
        }
        super.m_86600_();
    }

    void release() {
        if (closing) return;
        // The position comes from the last rendered frame. Before any frame it is still (-1, -1).
        int s = choiceAt(mouseX, mouseY);
        if (s >= 0) pick(s, "release");
        else close("release"); // no sector under the cursor: release cancels
    }

    void pick(int sector, String why) {
        if (closing) return;
        // closing is set before the selection is applied. Any later release or click then finds
        // closing true and commits nothing, so a click followed by the key-up commits once.
        close(why);
        MeleeKeys43.pick(sector);
        confirmed++;
    }

    /** QA hook: commits a sector on the open wheel, if there is one. */
    public static void qaPick(int sector) {
        if (Minecraft.m_91087_().f_91080_ instanceof MeleeWheel43 w) w.pick(sector, "qa");
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // A right click cancels anywhere on the screen.
        if (button == 1) {
            close("right");
            return true;
        }
        if (button != 0) return false;
        int s = choiceAt(mx, my);
        if (s >= 0) {
            pick(s, "commit");
            return true;
        }
        // a click in the centre hole or on a seam does nothing; a click well
        // outside the ring cancels.
        double ux = mx - cx;
        double uy = my - cy;
        // Between the hit ring (r + 2) and r + 14 a click is ignored. Only clicks past that
        // cancel.
        int oh = r + 14;
        if (ux * ux + uy * uy > oh * oh) {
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
        // The punch key's own press is swallowed here so it does not fall through to the default
        // key handling.
        if (ClientEvents.PUNCH.m_90832_(key, scan)) return true; // the opening press
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        // While qaDown forces a state, the real key-up is ignored so the override stays in
        // control.
        if (ClientEvents.PUNCH.m_90832_(key, scan) && qaDown < 0) {
            release();
            return true;
        }
        return super.m_7920_(key, scan, modifiers);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (ClientEvents.PUNCH.m_90830_(button) && qaDown < 0) {
            release();
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    private void close(String why) {
        // Only the first close reason is kept, but the screen close call still runs every time.
        if (!closing) {
            closing = true;
            lastCloseReason = why;
        }
        m_7379_();
    }
}
