package dev.brivilia.ironman43.cannon.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Reflective bridge to the ironman hud skin's weapon wheel and toasts. Every
 * reference is a runtime lookup, and every miss is a plain false or null.
 */
final class HudWheel43 {

    private static Method layout;
    private static Method draw;
    private static Method post;
    private static Field boot;
    private static boolean looked;

    private HudWheel43() {}

    private static void look() {
        // The flag is set before the lookups, so a failed lookup is never retried and each later
        // call costs one field check.
        if (looked) return;
        looked = true;
        try {
            Class<?> c = Class.forName("dev.brivilia.ironman43.hud.IronWheel43");
            layout = c.getMethod("layout", int.class, int.class);
            draw = c.getMethod("draw", GuiGraphics.class, float.class, float.class,
                    float.class, float.class, long.class, String.class,
                    String[].class, String[].class, float[].class,
                    int.class, int.class, String.class, String.class,
                    String.class, String.class);
        } catch (Throwable t) {
            layout = null;
            draw = null;
        }
        // This lookup is kept apart so the toast and boot members still resolve when the wheel
        // class is absent, and the reverse.
        try {
            boot = Class.forName("dev.brivilia.ironman43.hud.IronHud43").getField("lastBoot");
            post = Class.forName("dev.brivilia.ironman43.hud.IronToast43")
                    .getMethod("post", String.class, int.class);
        } catch (Throwable t) {
            boot = null;
            post = null;
        }
    }

    /** True while the ironman hud skin is alive on this client. */
    static boolean hudUp() {
        look();
        try {
            // The skin counts as up only when the toast method was found and the static lastBoot
            // float is above 0.01.
            return boot != null && post != null && boot.getFloat(null) > 0.01f;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Posts a toast through the hud skin; errors swallowed. */
    static void toast(String text, int kind) {
        look();
        try {
            if (post != null) post.invoke(null, text, kind);
        } catch (Throwable ignored) {}
    }

    /** The wheel layout for the given size; null when the skin cannot be reached. */
    static float[] layout(int w, int h) {
        look();
        try {
            return layout == null ? null : (float[]) layout.invoke(null, w, h);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Draw the wheel skin; false when the skin cannot be reached. */
    static boolean draw(GuiGraphics g, float cx, float cy, float r, float inner,
                        long openedAt, String heading, String[] names, String[] icons,
                        float[] mids, int selected, int hover, String chip,
                        String key, String hint, String sub) {
        look();
        try {
            // A null result from the skin fails the unboxing cast, which the catch turns into
            // false.
            return draw != null && (boolean) draw.invoke(null, g, cx, cy, r, inner,
                    openedAt, heading, names, icons, mids, selected, hover,
                    chip, key, hint, sub);
        } catch (Throwable t) {
            return false;
        }
    }
}
