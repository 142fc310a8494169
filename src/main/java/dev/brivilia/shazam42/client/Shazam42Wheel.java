/*
 * Shows a radial screen with two wedges and commits the player's choice between stream and bolts
 * through Shazam42Client.selectType. open records whether the menu key is already held and shows
 * the screen. Init derives the ring radius, the centre and the heading and hint positions from the
 * screen size. Render draws the ring row by row, highlighting the wedge under the mouse (via
 * choiceAt) and the current selection. Mouse clicks, key presses and the auto-close check in tick
 * all end in close, which records the first reason given; static counters record opens, confirms,
 * frames and the last hovered wedge.
 */
package dev.brivilia.shazam42.client;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.LaserMenu32;
import dev.brivilia.shazam42.Shazam42;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Two-wedge wheel for the Shazam 42 attack choice: LEFT = the stream,
 * RIGHT = the bolts. The menu key held while opening is latched so its
 * release does not close the wheel again.
 */
public final class Shazam42Wheel extends Screen {
    private static final ResourceLocation ICONS =
            new ResourceLocation("brivilia", "textures/gui/shazam42_icons.png");
    private static final String KEY = "gui.brivilia.shazam_wheel.";
    private static final int GAP = 3;
    private static final int INNER = 28;          // hole radius
    private static final int BACKDROP = 0x38000000;
    private static final int FILL_HOVER = 0xF0525252;
    private static final int FILL_SELECTED = 0xED354747;
    private static final int FILL_IDLE = 0xE52B2B2B;
    private static final int EDGE_HOVER = 0xFFFFD87B;
    private static final int EDGE_SELECTED = 0xFF9BD7CC;
    private static final int EDGE_IDLE = 0xFF777777;
    private static final int CHECK = 0xFF9BD7CC;

    /**
     * True while the key that opened the wheel is still held; while it is set, a menu key press
     * does not close the wheel. It is cleared on that key's release, or when tick finds the key
     * up.
     */
    private static boolean latch;

    /** Observability counters; qaDown overrides the physical key state when non-negative. */
    public static int qaDown = -1;
    public static int opened;
    public static int confirmed;
    public static int renderFrames;
    public static String lastCloseReason = "";
    public static int lastHover = -1;

    /**
     * Index 0 is the stream and 1 the bolts, matching choiceAt's results and the side loops in
     * render.
     */
    private final String[] labels = new String[2];
    private String heading = "";
    private List<FormattedCharSequence> hint = List.of();
    private int cx;
    private int cy;
    private int r;
    private int headingY;
    private int hintY;
    private boolean closing;

    private Shazam42Wheel() {
        super(Component.m_237115_(KEY + "title"));
    }

    static void open(Minecraft mc) {
        // Latched before the screen exists, so the same held press cannot immediately close it.
        latch = down();
        mc.m_91152_(new Shazam42Wheel());
        // Counted only if the screen change actually left this wheel as the current screen.
        if (mc.f_91080_ instanceof Shazam42Wheel) opened++;
    }

    static boolean down() {
        // A qaDown of 1 means down, 0 means up, and any negative value defers to the physical key.
        return qaDown >= 0 ? qaDown == 1 : LaserMenu32.physicallyDown();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        labels[0] = Component.m_237115_(KEY + "stream").getString();
        labels[1] = Component.m_237115_(KEY + "bolts").getString();
        heading = Component.m_237115_(KEY + "heading").getString();
        Component h = Component.m_237110_(KEY + "hint",
                ClientEvents.MENU.m_90863_(), ClientEvents.HEAT.m_90863_());
        // Hint wrap width is the screen width minus 16, clamped to 80..420; a 300 px wide screen
        // gives 284.
        this.hint = this.f_96547_.m_92923_(h, Math.max(80, Math.min(this.f_96543_ - 16, 420)));
        int lh = 9; // font line height
        // Radius comes from the height, then is capped by the width: a height of 240 gives 70, and
        // a width of 320 allows up to 136, so 70 stays. A height of 200 gives 50, raised to 54; a
        // width of 120 then caps it at 36, raised to the floor of 40.
        this.r = Math.max(54, Math.min(84, (this.f_96544_ - 100) / 2));
        this.r = Math.max(40, Math.min(this.r, (this.f_96543_ - 48) / 2));
        this.cx = this.f_96543_ / 2;
        // Text block height is the heading, a 3 px gap and 10 px per hint line; two hint lines
        // give 9 + 3 + 20 = 32.
        int text = lh + 3 + this.hint.size() * (lh + 1);
        int center = this.f_96544_ / 2;
        int min = 4 + text + 8 + this.r;
        // The centre is pushed down only far enough for the text to fit above the ring, never
        // above mid-screen and never so low that the ring comes within 4 px of the bottom. With a
        // height of 240, r of 70 and text of 32, min is 114, so the centre stays at 120.
        if (center < min) center = Math.max(this.f_96544_ / 2, Math.min(min, this.f_96544_ - this.r - 4));
        this.cy = center;
        this.headingY = Math.max(4, this.cy - this.r - 8 - text);
        this.hintY = this.headingY + lh + 3;
    }

    /** @return 0 = stream, 1 = bolts, -1 = outside the ring band or on the divider. */
    public int choiceAt(double x, double y) {
        double dx = x - this.cx;
        double dy = y - this.cy;
        int px = (int) Math.floor(dx);
        // A 5 px vertical strip, where floor(dx) is -2..2, counts as the divider; dx = -2.5 floors
        // to -3 and is not on it.
        if (px > -3 && px < 3) return -1;
        double d = dx * dx + dy * dy;
        int outer = this.r + 2;
        // The hit band reaches 2 px past the drawn outer radius, while the hub hole of radius
        // INNER gives -1.
        if (d < INNER * INNER || d > outer * outer) return -1;
        return dx < 0 ? 0 : 1;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        int hover = choiceAt(mx, my);
        lastHover = hover;
        int selected = Shazam42Client.boltsSelected() ? 1 : 0;
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, BACKDROP);
        // ring rasterized in 2px rows; per-row half-widths keep the inner
        // edges on the circle of the hub hole.
        for (int row = -this.r; row <= this.r; row += 2) {
            int outerX = (int) Math.sqrt(this.r * this.r - row * row);
            int innerX = Math.abs(row) < INNER ? (int) Math.sqrt(INNER * INNER - row * row) : 0;
            for (int side = 0; side < 2; side++) {
                boolean on = selected == side;
                boolean hovered = hover == side;
                int fill = hovered ? FILL_HOVER : on ? FILL_SELECTED : FILL_IDLE;
                int edge = hovered ? EDGE_HOVER : on ? EDGE_SELECTED : EDGE_IDLE;
                // The left wedge stops at cx - max(innerX, 2) and the right starts at cx +
                // max(innerX, 3), leaving a gap around cx near choiceAt's divider strip.
                int x0 = side == 0 ? this.cx - outerX : this.cx + Math.max(innerX, GAP);
                int x1 = side == 0 ? this.cx - Math.max(innerX, GAP - 1) : this.cx + outerX;
                // Skips rows where the wedge has no width left, such as near the top and bottom of
                // the circle.
                if (x0 < x1) {
                    g.m_280509_(x0, this.cy + row, x1, this.cy + row + 2, fill);
                    // 2px outer edge
                    g.m_280509_(side == 0 ? x0 : x1 - 2, this.cy + row,
                            side == 0 ? x0 + 2 : x1, this.cy + row + 2, edge);
                }
            }
        }
        // Icons sit halfway across the band: with r = 70 they are 49 px from the centre.
        int off = Math.round((this.r + INNER) * 0.5F);
        for (int side = 0; side < 2; side++) {
            int x = this.cx + (side == 0 ? -off : off);
            int y = this.cy;
            // Picks a 16 px cell from a 192 x 16 strip, drawn at offsets -8..8 so that, after the
            // 1.5 scale, it is centred 14 px above the label.
            int cell = side == 0 ? 1 : 11;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y - 14, 0.0F);
            g.m_280168_().m_85841_(1.5F, 1.5F, 1.0F);
            g.m_280163_(ICONS, -8, -8, cell * 16, 0.0F, 16, 16, 192, 16);
            g.m_280168_().m_85849_();
            small(g, this.labels[side], x, y + 3, 0xFFFFFFFF, 0.8F);
            if (selected == side) {
                // checkmark above the chosen wedge
                g.m_280509_(x + 13, y - 22, x + 15, y - 18, CHECK);
                g.m_280509_(x + 15, y - 20, x + 17, y - 16, CHECK);
                g.m_280509_(x + 17, y - 24, x + 19, y - 18, CHECK);
            }
        }
        small(g, "R", this.cx, this.cy - 3, 0xFFCCD5DA, 0.9F);
        g.m_280137_(this.f_96547_, this.heading, this.cx, this.headingY, 0xFFFFFFFF);
        int y = this.hintY;
        for (FormattedCharSequence line : this.hint) {
            g.m_280364_(this.f_96547_, line, this.cx, y, 0xFFE2E2E2);
            y += 9 + 1;
        }
        renderFrames++;
    }

    private void small(GuiGraphics g, String text, int x, int y, int color, float scale) {
        // Shifts left by half the scaled text width so the text is centred on x at any scale.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(
                (float) x - this.f_96547_.m_92895_(text) * scale / 2.0F, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280056_(this.f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    @Override
    public void m_86600_() {
        // Polling the key here also clears the latch when the release event never reached this
        // screen.
        if (latch && !down()) latch = false;
        Minecraft mc = this.f_96541_;
        // Closes by itself when there is no world or player, the player is dead or suited, or no
        // longer transformed, and returns before the normal screen tick.
        if (mc != null && (mc.f_91073_ == null || mc.f_91074_ == null
                || !mc.f_91074_.m_6084_()
                || ClientPowers.suited(mc.f_91074_)
                || !Shazam42.isTransformed(mc.f_91074_))) {
            close("auto");
            return;
        }
        super.m_86600_();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // The menu binding on a mouse button toggles the wheel closed unless it is latched, and
        // the click is consumed either way.
        if (ClientEvents.MENU.m_90830_(button)) {
            if (!latch) close("toggle");
            return true;
        }
        if (button == 1) {
            close("right");
            return true;
        }
        if (button != 0) return false;
        int choice = choiceAt(x, y);
        // A click on a wedge commits the choice and closes.
        if (choice >= 0) {
            Shazam42Client.selectType(choice == 1);
            confirmed++;
            close("commit");
            return true;
        }
        double dx = x - this.cx;
        double dy = y - this.cy;
        int cancel = this.r + 14;
        // Clicks on the hub, on the divider or within 14 px past the ring do nothing and fall
        // through; only farther clicks cancel, beyond 84 px when r is 70.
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
        if (ClientEvents.MENU.m_90832_(key, scan)) {
            if (!latch) close("toggle");
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        // Releasing the menu key clears the latch, so the next press closes the wheel.
        if (ClientEvents.MENU.m_90832_(key, scan)) latch = false;
        return super.m_7920_(key, scan, modifiers);
    }

    private void close(String reason) {
        // Only the first reason is recorded, but every call still closes the screen.
        if (!this.closing) {
            this.closing = true;
            lastCloseReason = reason;
        }
        this.m_7379_();
    }
}
