/*
 * Looks up optional HUD classes by reflection and forwards wheel layout, wheel drawing, HUD-state
 * checks and toast posts to them. When a class or member is missing, or a call throws, each method
 * falls back to null, false or doing nothing. Every entry point calls look() first, so callers
 * need no setup step.
 */
package dev.brivilia.ironman43.weapons.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiGraphics;

/** Reflective bridge to the optional HUD wheel and toast classes. */
final class HudWheel43 {

    private static Method layout, draw, post;
    private static Field boot;
    private static boolean looked;

    private HudWheel43() {}

    /**
     * Runs only once, and a failed lookup is never retried. The wheel members and the HUD/toast
     * members are resolved separately, but failing to find either of boot or post clears both.
     */
    private static void look() {
        if (looked) return;
        looked = true;
        try {
            Class<?> c = Class.forName("dev.brivilia.ironman43.hud.IronWheel43");
            layout = c.getMethod("layout", int.class, int.class);
            // The sixteen parameter types must match the public target method exactly, or the
            // wheel is treated as absent.
            draw = c.getMethod("draw", GuiGraphics.class, float.class, float.class, float.class,
                    float.class, long.class, String.class, String[].class, String[].class,
                    float[].class, int.class, int.class, String.class, String.class, String.class,
                    String.class);
        } catch (Throwable ignored) { layout = null; draw = null; }
        try {
            boot = Class.forName("dev.brivilia.ironman43.hud.IronHud43").getField("lastBoot");
            post = Class.forName("dev.brivilia.ironman43.hud.IronToast43")
                    .getMethod("post", String.class, int.class);
        } catch (Throwable ignored) { boot = null; post = null; }
    }

    static boolean hudUp() {
        look();
        // Reads a static float. The HUD counts as up only when the toast method was also found and
        // the value is above 0.01.
        try { return boot != null && post != null && boot.getFloat(null) > 0.01f; }
        catch (Throwable t) { return false; }
    }

    static void toast(String text, int kind) {
        look();
        try { if (post != null) post.invoke(null, text, kind); } catch (Throwable ignored) {}
    }

    static float[] layout(int w, int h) {
        look();
        // Returns null when the wheel class is absent or the call fails.
        try { return layout == null ? null : (float[]) layout.invoke(null, w, h); }
        catch (Throwable t) { return null; }
    }

    static boolean draw(GuiGraphics g, float cx, float cy, float r, float inner, long openedAt,
                        String heading, String[] names, String[] icons, float[] mids,
                        int selected, int hover, String chip, String key, String hint, String sub) {
        look();
        try {
            // invoke boxes the primitive arguments and the result is cast to Boolean. A missing
            // wheel, a thrown exception and a false result all give false.
            return draw != null && (Boolean) draw.invoke(null, g, cx, cy, r, inner, openedAt,
                heading, names, icons, mids, selected, hover, chip, key, hint, sub);
        } catch (Throwable t) { return false; }
    }
}
