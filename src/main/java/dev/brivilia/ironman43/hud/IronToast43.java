package dev.brivilia.ironman43.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix4f;

/**
 * Redraws the suit's own notices from the vanilla record overlay as a HUD strip, cancelling the
 * vanilla line, and shows lines queued through post(). Any failure leaves the vanilla line alone.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronToast43 {

    // notice kinds, also choosing the strip colour
    static final int INFO = 0, WARN = 1, ERROR = 2;

    /** Frames a notice strip was drawn. */
    public static long frames = 0;

    /** The last notice drawn and its kind. */
    public static String lastText = "";
    public static int lastKind = -1;

    public static String lastError = "";

    /** The Gui's overlay message and its remaining time, found by reflection. */
    private static Field msgF, timeF;
    private static boolean looked;

    /** A line posted through post(), and when. */
    private static String postText = "";
    private static int postKind;
    /**
     * postAt is never reset, so a posted line expires only when POST_NANOS has passed.
     */
    private static long postAt; // nanoTime of the post, 0 = idle
    /** How long a posted line stays, in nanoseconds. */
    static final long POST_NANOS = 1_600_000_000L;


    private IronToast43() {}

    /**
     * Queue a line to be shown over the scene, newest one wins. The kind is clamped to
     * INFO..ERROR.
     */
    public static void post(String text, int kind) {
        postText = text == null ? "" : text;
        // Out-of-range kinds are clamped, not rejected: 5 becomes ERROR and -1 becomes INFO.
        postKind = Math.max(0, Math.min(2, kind));
        postAt = System.nanoTime();
    }

    private static void look() {
        // The fields are looked up only once. If the lookup fails, the vanilla line is left alone
        // for the rest of the session.
        if (looked) return;
        looked = true;
        try {
            msgF = ObfuscationReflectionHelper.findField(Gui.class, "f_92990_");
            timeF = ObfuscationReflectionHelper.findField(Gui.class, "f_92991_");
        } catch (Throwable t) {
            lastError = "fields: " + t;
            msgF = null;
            timeF = null;
        }
    }

    /** Kind of a suit notice, or -1 for any other message. */
    static int kind(Component component) {
        if (component != null && component.m_214077_() instanceof TranslatableContents tc) {
            // only translated lines whose key names the suit; the key decides the kind
            String k = tc.m_237508_().toLowerCase(Locale.ROOT);
            if (!k.contains("ironman")) return -1;
            // Error words are checked before warning words, so a key containing both "lost" and
            // "cool" is an ERROR. "refus" matches refuse and refused.
            if (k.contains("energy") || k.contains("not_formed") || k.contains("lost")
                    || k.contains("offline") || k.contains("refus")) {
                return ERROR;
            }
            if (k.contains("cool") || k.contains("firing") || k.contains("busy") || k.contains("wait")) {
                return WARN;
            }
            return INFO;
        }
        return -1;
    }


    /**
     * Replaces the vanilla record overlay with the strip for the suit's own notices, and draws a
     * posted line while it lasts. Only with the suit formed, the faceplate closed and the HUD booted.
     */
    @SubscribeEvent
    public static void ironToast43(RenderGuiOverlayEvent.Pre e) {
        if (!e.getOverlay().id().equals(VanillaGuiOverlay.RECORD_OVERLAY.id())) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91066_.f_92062_) return;

        look();
        // Without both fields, nothing is cancelled and vanilla draws its own line.
        if (msgF == null || timeF == null) return;

        float pt = e.getPartialTick();
        IronHud43.look();
        if (!IronHud43.suitFormed(player) || !IronHud43.faceplateClosed(player, pt)
                || IronHud43.boot <= 0f) return;

        final Component msg;
        final int time;
        try {
            msg = (Component) msgF.get(mc.f_91065_);
            time = timeF.getInt(mc.f_91065_);
        } catch (Throwable t) {
            lastError = "read: " + t;
            return;
        }
        final int kind = kind(msg);

        // a posted line takes precedence over the overlay message
        long postNs = System.nanoTime() - postAt;
        // nanoTime is only meaningful as a difference, so the age of the post is measured against
        // postAt.
        if (postAt != 0 && postNs < POST_NANOS && !postText.isEmpty()) {
            // The vanilla line is cancelled only when it is a live suit notice. Any other live
            // line stays, and the post is lifted 22 above it.
            boolean ours = kind >= 0 && time > 0;
            if (ours) e.setCanceled(true);
            // fade in over 0.15 s and out over the last 0.3 s
            float a = Math.min(
                    Mth.m_14036_(postNs / 150_000_000f, 0f, 1f),
                    Mth.m_14036_((POST_NANOS - postNs) / 300_000_000f, 0f, 1f));
            a *= IronHud43.boot;
            try {
                draw(e.getGuiGraphics(), postText, postKind, a,
                        !ours && time > 0 ? 22f : 0f); // lifted above a vanilla line still showing
            } catch (Throwable t) {
                lastError = "post: " + t;
            }
            return;
        }
        // Lines that are not suit notices, or whose time has run out, are left to vanilla.
        if (!(kind >= 0 && time > 0)) return;

        e.setCanceled(true);

        // fades out over the last 20 ticks
        float left = time - pt;
        final float a = Mth.m_14036_(left / 20f, 0f, 1f) * IronHud43.boot;
        // The vanilla line is already cancelled here, so a nearly transparent notice shows nothing
        // at all.
        if (a <= 0.01f) return;

        try {
            draw(e.getGuiGraphics(), msg.getString(), kind, a, 0f);
        } catch (Throwable t) {
            lastError = "draw: " + t;
        }
    }

    /** Splits a message into upper-case clauses at bullets, arrows and colons; other non-ASCII
     *  characters become spaces. */
    static List<String> parts(String s) {
        // Dashes, the curly quote and the arrow map to ASCII first, so they are not blanked below.
        // The bullet becomes a middle dot, which then turns into a separator.
        s = s.replace('\u2014', '-').replace('\u2013', '-').replace('\u2019', '\'')
                .replace('\u2192', '>').replace('\u2022', '\u00b7');
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            sb.append(ch == '\u00b7' ? '|' : (ch < 0x80 ? ch : ' '));
        }
        List<String> out = new ArrayList<>();
        // A colon splits only when whitespace follows it, so "12:30" stays whole. "Repulsor:
        // cooling • 3s" gives REPULSOR, COOLING and 3S.
        for (String piece : sb.toString().split("\\s*\\|\\s*|:\\s+|\\s*>\\s*")) {
            String q = piece.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
            if (!q.isEmpty()) out.add(q);
        }
        return out;
    }

    /**
     * Draws one notice as a strip over the scene, in three pen passes.
     */
    static void draw(GuiGraphics graphics, String text, int kind, float a, float lift) {
        Minecraft mc = Minecraft.m_91087_();
        int w = graphics.m_280182_(), h = graphics.m_280206_();
        List<String> parts = parts(text);
        // Empty text draws nothing and leaves lastText as it was.
        if (parts.isEmpty()) return;
        lastText = String.join(" > ", parts);
        lastKind = kind;

        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();

        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        IronHud43.Pen pen = IronHud43.PEN;
        // PEN is shared, so every field the strip relies on is set here rather than assumed.
        pen.warp = 0; // flat, no warp
        // Strip scale follows screen height. A height of 360 gives 1.44, and 150 is clamped up to
        // 0.75.
        float s = Mth.m_14036_(h / 250f, 0.75f, 1.6f);
        pen.s = s;
        // This is one screen pixel in GUI units; the divisor is at least 1, so the value never
        // exceeds 1.
        pen.px = (float) (1.0 / Math.max(1.0, mc.m_91268_().m_85449_()));
        pen.vertices = 0;
        pen.glowK = 1f;

        for (int pass = 0; pass < 3; pass++) {
            pen.begin(pose, pass);
            pen.alpha = a;
            strip(pen, w, h, parts, kind, s, lift);
            pen.end();
        }

        // This restores the render state changed above, so later overlays do not inherit blend on
        // and depth and cull off.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        frames++;
    }

    static void strip(IronHud43.Pen pen, int w, int h, List<String> parts, int kind, float s, float lift) {
        final int col = kind == ERROR ? 0xFF4A3A : kind == WARN ? 0xFFB040 : 0x45D6FF;
        final int ink = kind == INFO ? 0xBDF3FF : col;     // info text is lighter than its frame
        float size = 1.85f * s;
        float gap = size * 2.2f;
        float tw = 0f;
        for (String q : parts) tw += IronHud43.textWidth(q, size);
        // n clauses have n - 1 gaps between them.
        tw += gap * (parts.size() - 1);
        // Shrink an over-long line to fit the screen width.
        float maxW = w - 24f;
        // 17 * s is the two 8.5 * s frame ends. With w 320, s 1 and tw 350, the scale factor is
        // (296 - 17) / 350 ≈ 0.80, applied to size, gap and width.
        if (tw + 17f * s > maxW) {
            float k = (maxW - 17f * s) / tw;
            size *= k;
            gap *= k;
            tw *= k;
        }

        // The strip sits 68 above the bottom edge, raised further by lift.
        float cy = h - 68f - lift, hh = size * 1.35f + 1f * s;
        float x0 = w * 0.5f - tw * 0.5f - 8.5f * s, x1 = w * 0.5f + tw * 0.5f + 8.5f * s;
        float c = 3f * s;

        pen.glassBox(x0 + c, cy - hh, x1 - c, cy + hh, c, 0.8f, 0x03111E, 0.7f);
        // The first point is repeated at the end to close the outline.
        pen.path(0.42f, col, 0.86f, x0+c,cy-hh, x1-c,cy-hh, x1,cy, x1-c,cy+hh, x0+c,cy+hh, x0,cy, x0+c,cy-hh);
        pen.path(0.60f, col, 1.0f, x0 + 1f * s, cy, x0 + 3.4f * s, cy - hh + .7f * s, x0 + 5f * s, cy - hh + .7f * s, x0 + 2.6f * s, cy);
        pen.path(0.60f, col, 1.0f, x1 - 1f * s, cy, x1 - 3.4f * s, cy + hh - .7f * s, x1 - 5f * s, cy + hh - .7f * s, x1 - 2.6f * s, cy);

        float x = w * 0.5f - tw * 0.5f;
        for (int i = 0; i < parts.size(); i++) {
            String q = parts.get(i);
            pen.text(q, x, cy - size * 0.5f, size, 0xFFFFFFFF, ink, 1f);
            x += IronHud43.textWidth(q, size);
            if (i < parts.size() - 1) {          // chevron between the clauses
                // The chevron sits in the middle of the gap and is as tall as 0.72 of the text
                // size.
                float cx = x + gap * 0.5f, p = size * 0.36f;
                pen.path(0.50f, col, 1.0f, cx - p * 0.5f, cy - p, cx + p * 0.5f, cy, cx - p * 0.5f, cy + p);
                x += gap;
            }
        }
    }
}
