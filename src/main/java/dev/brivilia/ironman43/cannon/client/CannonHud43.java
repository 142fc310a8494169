package dev.brivilia.ironman43.cannon.client;

import dev.brivilia.ironman43.cannon.CannonConfig43;
import dev.brivilia.ironman43.cannon.IronManCannon43;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The cannon's on-screen gauges below the crosshair — the burst/cooldown bar,
 * the energy bar, and the brief denial toast. While the HUD wheel is up the
 * bars are not drawn (only their fills are recorded) and the toast is handed
 * to the wheel (see {@link #toast}). When the weapons module has rows on
 * screen, the bars move up and the energy bar is left out.
 *
 * <p>Diagnostics: {@link #frames} = gauge frames, {@link #toastFrames} =
 * toast frames, {@link #lastText} = the last denial words,
 * {@link #lastBurst}/{@link #lastEnergy} = the gauge fills,
 * {@link #lastY}/{@link #lastStacked} = where the bars landed and whether the
 * weapons rows were present.
 */
public final class CannonHud43 {
    /** The denial toast's on-screen life, in ticks. */
    static final int TOAST_TICKS = 32;

    // DIAGNOSTICS.
    public static long frames;
    public static long toastFrames;
    public static String lastText = "";
    public static float lastBurst, lastEnergy;
    public static int lastY;
    public static boolean lastStacked;

    private CannonHud43() {}

    // Reflective handles into the optional weapons module, looked up once;
    // absent, nothing is read.
    private static Method wGet;
    private static Method wBlade;
    private static Method wArray;
    private static Field wCool;
    private static boolean wLooked;
    /**
     * NaN never equals a double, so the first denial always posts.
     */
    private static double postedAt = Double.NaN; // the denial last posted to the wheel (posted once per denial)

    public static void render(GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_
                 || !IronManCannon43.armed(mc.f_91074_)) {
            return;
        }
        CannonVis43 v = CannonVis43.get(mc.f_91074_.m_19879_());
        double now = CannonVis43.time(partial);
        // Runs before the null check, so a denial shows even without cannon state.
        toast(mc, g, now, width, height);
        if (v == null) {
            return;
        }
        boolean present = v.ours() && v.present(now);
        boolean cooling = CannonClient43.localCoolUntil > now;
        if (!present && !cooling) {
            return;
        }
        // With the HUD wheel up, only record the fills; nothing is drawn here.
        if (HudWheel43.hudUp()) {
            float hk = Mth.m_14036_(CannonClient43.localHeat, 0.0F, 1.0F);
            // Cooldown in ticks; the floor of 1 keeps the divide finite at zero seconds. Example:
            // 3 s is 60 ticks; 30 left gives a fill of 0.5.
            float cd = Math.max(1.0F, CannonConfig43.cooldownSeconds() * 20.0F);
            // A negative fill marks the cooldown bar in the diagnostics.
            lastBurst = cooling ? -(1.0F - Mth.m_14036_((float) ((CannonClient43.localCoolUntil - now) / cd), 0.0F, 1.0F))
                       : 1.0F - hk;
            lastEnergy = Mth.m_14036_(CannonClient43.localEnergy / 100.0F, 0.0F, 1.0F);
            frames++;
            return;
        }
        int cx = width / 2;
        // The bar sits 17 px below centre and is 2 * half = 48 px wide.
        int y = height / 2 + 17;
        int half = 24;
        // Move up when the weapons module has rows on screen.
        boolean stacked = weaponsRows(mc.f_91074_, now) > 0;
        if (stacked) {
            y -= 4;
        }
        // THE BURST BAR: the unspent fraction of the burst window (1 - heat),
        // with a tick per second of the maximum burst; while cooling, the
        // cooldown's progress instead.
        float heat = Mth.m_14036_(CannonClient43.localHeat, 0.0F, 1.0F);
        g.m_280509_(cx - half - 1, y - 1, cx + half + 1, y + 3, 0x90081018);
        if (cooling) {
            // Blinking red while the cannon cools.
            float cd = Math.max(1.0F, CannonConfig43.cooldownSeconds() * 20.0F);
            float k = 1.0F - Mth.m_14036_((float) ((CannonClient43.localCoolUntil - now) / cd), 0.0F, 1.0F);
            // now * 0.4 changes parity every 2.5 ticks, a 5-tick blink.
            int col = (int) (now * 0.4) % 2 == 0 ? 0xFFFF3A2A : 0xFF9A2014;
            g.m_280509_(cx - half, y, cx - half + Math.round(2 * half * k), y + 2, col);
            lastBurst = -k;
        } else {
            float left = 1.0F - heat;
            // Amber once under 30% of the burst window is left.
            int col = left < 0.3F ? 0xFFFFB04A : 0xFF8FD8FF;
            g.m_280509_(cx - half, y, cx - half + Math.round(2 * half * left), y + 2, col);
            // Example: 4 s gives marks at 1/4, 1/2, 3/4, i.e. 12, 24, 36 px in. One second or less
            // gives no marks.
            int marks = Math.max(1, Math.round(CannonConfig43.maxBurstSeconds()));
            for (int i = 1; i < marks; i++) { // burst-window tick marks
                int x = cx - half + Math.round((float) (2 * half * i) / marks);
                g.m_280509_(x, y, x + 1, y + 2, 0x90081018);
            }
            lastBurst = left;
        }
        // THE ENERGY BAR: drawn only when not stacked.
        lastY = y;
        lastStacked = stacked;
        if (!stacked) {
            y += 4;
            // Energy is kept on a 0..100 scale.
            float e = Mth.m_14036_(CannonClient43.localEnergy / 100.0F, 0.0F, 1.0F);
            g.m_280509_(cx - half - 1, y - 1, cx + half + 1, y + 2, 0x80081018);
            g.m_280509_(cx - half, y, cx - half + Math.round(2 * half * e), y + 1,
                   e < 0.15F ? 0xFFFF6A4A : 0xFFEAF8FF);
            lastEnergy = e;
        }
        frames++;
    }

    /** The denial toast: why the last shot was refused, fading in and out over
     * {@link #TOAST_TICKS}. With the HUD wheel up it is posted to the wheel
     * instead of drawn here. */
    static void toast(Minecraft mc, GuiGraphics g, double now, int width, int height) {
        double at = CannonClient43.denyAt;
        // -1.0e9 means no denial yet; past TOAST_TICKS the toast is gone.
        if (at == -1.0e9 || now < at || now - at > TOAST_TICKS) {
            return;
        }
        float age = (float) (now - at);
        // Fades in over 3 ticks and out over the last 6. Example: age 1.5 and age 29 both give
        // 0.5.
        float a = Math.min(Mth.m_14036_(age / 3.0F, 0.0F, 1.0F),
                           Mth.m_14036_((TOAST_TICKS - age) / 6.0F, 0.0F, 1.0F));
        if (a <= 0.02F) {
            return;
        }
        // Codes 2 and 4 both count as cooling for the colour, the seconds suffix and the wheel
        // kind.
        boolean cooling = CannonClient43.denyWhat == 2 || CannonClient43.denyWhat == 4;
        String s;
        switch (CannonClient43.denyWhat) {
            case 1:
                s = "hud.brivilia.ironman43c.no_energy";
                break;
            case 2:
                s = "hud.brivilia.ironman43c.cooling";
                break;
            case 4:
                s = "hud.brivilia.ironman43c.firing";
                break;
            default:
                s = "hud.brivilia.ironman43c.not_formed";
                break;
        }
        String key = s;
        Component text = Component.m_237115_(key);
        if (cooling && CannonClient43.localCoolUntil > now) {
            // The remaining cooldown, in seconds.
            text = text.m_6881_().m_130946_(String.format(Locale.ROOT, "  %.1fs",
                    (CannonClient43.localCoolUntil - now) / 20.0));
        }
        lastText = text.getString();
        // With the HUD wheel up, post each denial to the wheel once.
        if (HudWheel43.hudUp()) {
            // Exact compare on the denial time: each denial is posted once however many frames it
            // lasts.
            if (at != postedAt) {
                postedAt = at;
                HudWheel43.toast(lastText, cooling ? 1 : 2);
            }
            toastFrames++;
            return;
        }
        int tw = mc.f_91062_.m_92852_(text);
        int w = tw + 14;
        int h = 16;
        int x = (width - w) / 2;
        // At least 29 px below centre and 108 px above the bottom, whichever is lower, sliding up
        // 4 px over the first 3 ticks.
        int y = Math.max(height - 108, height / 2 + 29) - (int) (4.0F * Math.min(1.0F, age / 3.0F));
        // Alpha goes in the top byte; the background peaks at 170 of 255.
        int bg = (int) (a * 170) << 24 | 0x08121C;
        int edge = (int) (a * 230) << 24
                         | (cooling || CannonClient43.denyWhat == 1 ? 0xFF6A4A : 0x8FD8FF);
        int fg = (int) (a * 255) << 24 | 0xEAF8FF;
        g.m_280509_(x + 1, y, x + w - 1, y + h, bg);
        g.m_280509_(x + 1, y, x + w - 1, y + 1, edge);
        g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, edge);
        g.m_280614_(mc.f_91062_, text, x + 7, y + 4, fg, false);
        toastFrames++;
    }

    /**
     * The weapons module's rows on screen — 0 none (or module absent),
     * 1 blades, 2 array mode or weapons cooling. Read reflectively, so a
     * missing module stays a no-op.
     */
    static int weaponsRows(Player p, double now) {
        // Looked up once; a failed lookup is never retried.
        if (!wLooked) {
            wLooked = true;
            try {
                Class<?> vis = Class.forName("dev.brivilia.ironman43.weapons.client.WeaponsVis43");
                wGet = vis.getMethod("get", int.class);
                wBlade = vis.getMethod("bladeMode", double.class);
                wArray = vis.getMethod("arrayMode", double.class);
                wCool = Class.forName("dev.brivilia.ironman43.weapons.client.WeaponsClient43")
                        .getField("localCoolUntil");
            } catch (Throwable t) {
                // Clearing wGet is enough: it is the only handle checked before the others are
                // used.
                wGet = null; // module absent: no rows
            }
        }
        if (wGet == null) {
            return 0;
        }
        try {
            boolean cooling = wCool.getDouble(null) > now;
            Object v = wGet.invoke(null, p.m_19879_());
            // Any throw here, including a failed Integer cast, means no rows.
            boolean array = v != null && (Integer) wArray.invoke(v, now) != 0;
            boolean blades = v != null && (Integer) wBlade.invoke(v, now) != 0;
            return (array || cooling) ? 2 : (blades ? 1 : 0);
        } catch (Throwable t) {
            return 0;
        }
    }
}
