package dev.brivilia.ironman43.hud;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.energy26.Energy26Client;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * The Mark 85 visor HUD, drawn over the screen while the suit is formed and the faceplate is shut.
 *
 * <p>It boots in over {@link #BOOT_SECONDS} (shapes first, text last) and out again when the
 * suit opens or retracts. Every element is drawn with the shared {@link Pen} in three passes,
 * 0 the dark glass behind, 1 the additive glow and 2 the crisp lines and letters, each element on
 * its {@link IronHudMotion43} layer so the visor sways with the head: the frame and the aim
 * reticle stay put, the heading tape, the side panels (the suit hologram left, the
 * {@link IronHudPanel43} key rows right) and the alerts lag behind the look. F.R.I.D.A.Y is
 * painted on the top layer here, and {@link IronFriday43#hudDrew} keeps its own painter off for
 * that frame.
 *
 * <p>The suit is read by reflection, so the HUD stands alone: a module that is missing reads as
 * off.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronHud43 {

    private IronHud43() {}

    /** Seconds the visor takes to boot in, and to go dark. */
    static final float BOOT_SECONDS = 1.2f, DARK_SECONDS = 0.3f;
    /** Visor curvature for the warped layers, in percent at the screen corner. */
    static final int WARP = 3;
    /** Letter spacing, in em. */
    static final float SPACING = 0.05f;

    static final int ACC = 0x45D6FF, MON = 0x5DAED6, HOT = 0xF2FCFF, PALE = 0xBDF3FF, WARN = 0xFFB040,
            ALERT = 0xFF4A3A, GLASS = 0x03111E;

    /** Boot fade, 0 dark to 1 fully up. */
    static float boot;
    /** {@link #boot} as of the last frame, for the wheels that look it up by name. */
    public static float lastBoot;

    /** Hologram counters, kept by {@link IronHolo43}. */
    static String holoError = "";
    static long holoFrames, holoRenders;
    static float lastHoloMs, holoMsAvg;
    static String lastHoloSize = "";

    /** Counters for the overlay. */
    public static long frames, passes, skipped;
    public static String lastError = "";

    /** The left panel around the suit hologram, in GUI pixels. */
    static final Rect PANEL = new Rect();
    /** The shared pen. */
    static final Pen PEN = new Pen();

    /** A screen rectangle. */
    static final class Rect {
        float x0, y0, x1, y1;

        void set(float x0, float y0, float x1, float y1) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
        }
    }

    // ---- the suit, by reflection ----

    private static boolean looked;
    private static Method housingM, formedM, stateM, maskM, flightM;

    /** Looks the suit's members up once; any that is missing stays null for the session. */
    static void look() {
        if (looked) return;
        looked = true;
        housingM = method("dev.brivilia.ironman43.IronMan43", "housing", LivingEntity.class);
        formedM = method("dev.brivilia.ironman43.NanoSuit43", "formed", ItemStack.class);
        stateM = method("dev.brivilia.ironman43.client.NanoClient43", "state", LivingEntity.class, float.class);
        maskM = method("dev.brivilia.ironman43.client.NanoClient43", "mask", LivingEntity.class, float.class);
        flightM = method("dev.brivilia.ironman43.flight.client.IronFlightCam43", "hud");
    }

    /**
     * A method by class and member name, public or declared (then made accessible), static or not;
     * null when the class or the method is missing.
     */
    static Method method(String cls, String name, Class<?>... params) {
        try {
            Class<?> c = Class.forName(cls);
            try {
                return c.getMethod(name, params);
            } catch (NoSuchMethodException e) {
                Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object call(Method m, Object... args) {
        try {
            return m == null ? null : m.invoke(null, args);
        } catch (Throwable t) {
            return null;
        }
    }

    private static ItemStack housing(LocalPlayer p) {
        return call(housingM, p) instanceof ItemStack s ? s : ItemStack.f_41583_;
    }

    /** The worn suit is deployed and fully formed. */
    static boolean suitFormed(LocalPlayer p) {
        look();
        ItemStack s = housing(p);
        return !s.m_41619_() && Boolean.TRUE.equals(call(formedM, s));
    }

    /** The faceplate is shut: the mask is closed (an open, opening or closing one is not). */
    static boolean faceplateClosed(LocalPlayer p, float partial) {
        look();
        // Without the mask clock the plate counts as shut, so the HUD still shows.
        return maskM == null || call(maskM, p, partial) instanceof Integer m && m == 0;
    }

    /**
     * The suit's phase: -1 without a housing, 0 retracted, 1 deployed, 2 deploying, 3 retracting.
     */
    static int suitState(LocalPlayer p, float partial) {
        look();
        if (housing(p).m_41619_()) return -1;
        return call(stateM, p, partial) instanceof Integer st ? st : 0;
    }

    /** The flight module is loaded (its HUD slots can be read). */
    static boolean flightMethod() {
        look();
        return flightM != null;
    }

    // ---- text metrics ----

    /** Glyph number of a character in {@link IronFont43#G}; unknown characters draw as '?'. */
    static int glyphIndex(char c) {
        int i = IronFont43.CHARS.indexOf(c);
        return i >= 0 ? i : IronFont43.CHARS.indexOf('?');
    }

    /** Advance of a character, in em. */
    static float advance(char c) {
        return IronFont43.G[glyphIndex(c) * IronFont43.STRIDE + 4];
    }

    /** Width of a line of text at a cap height, letter spacing included. */
    static float textWidth(String s, float size) {
        if (s == null) return 0f;
        float em = size / IronFont43.CAP, w = 0f;
        for (int i = 0; i < s.length(); i++) w += (advance(s.charAt(i)) + SPACING) * em;
        return w;
    }

    /** Alpha of the visor's letters: they come up over the last part of the boot. */
    static float textAlpha() {
        float x = Mth.m_14036_((boot - 0.55f) / 0.45f, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    // ---- drawing ----

    /**
     * Draws one pass of a finished batch with a program: pass 1 adds its light, the others blend
     * over. A texture id of -1 binds none. A null program drops the batch.
     */
    static void drawPass(BufferBuilder.RenderedBuffer buffer, ShaderInstance shader, int pass, int texId) {
        if (shader == null) {
            buffer.m_231200_();
            return;
        }
        if (texId >= 0) RenderSystem.setShaderTexture(0, texId);
        RenderSystem.setShader(() -> shader);
        RenderSystem.enableBlend();
        if (pass == 1) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        BufferUploader.m_231202_(buffer);
        if (pass == 1) RenderSystem.defaultBlendFunc();
        passes++;
    }

    private static long lastNanos;

    @SubscribeEvent
    public static void ironHud43(RenderGuiEvent.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        long now = System.nanoTime();
        // The frame time is 0 on the first frame and capped at 0.1 s, so a stall does not jump the
        // boot.
        float dt = lastNanos == 0L ? 0f : Mth.m_14036_((now - lastNanos) * 1e-9f, 0f, 0.1f);
        lastNanos = now;
        float partial = e.getPartialTick();
        boolean up = p != null && !p.m_5833_() && p.m_6084_()
                && suitFormed(p) && faceplateClosed(p, partial);
        boot = up ? Math.min(1f, boot + dt / BOOT_SECONDS) : Math.max(0f, boot - dt / DARK_SECONDS);
        lastBoot = boot;
        if (p == null || boot <= 0f || mc.f_91066_.f_92062_) return;
        try {
            draw(mc, e.getGuiGraphics(), p, partial, dt, now);
            frames++;
        } catch (Throwable t) {
            // One bad frame leaves the game drawing; the error is kept for the overlay.
            lastError = String.valueOf(t);
            skipped++;
        }
    }

    private static final float[] QUAD = new float[8];

    static void draw(Minecraft mc, GuiGraphics g, LocalPlayer p, float partial, float dt, long now) {
        int w = g.m_280182_(), h = g.m_280206_();
        float s = Mth.m_14036_(h / 250f, 0.75f, 1.6f);
        // Seconds, wrapped every hour to keep float precision for the animation.
        float t = (float) (now / 1e6 % 3.6e6 / 1000.0);
        float[] fl = call(flightM) instanceof float[] f ? f : null;
        boolean flying = fl != null && fl[0] > 0.5f;
        IronHudPods43.Pod[] pods = IronHudPods43.read(p, partial, fl);
        Matrix4f base = g.m_280168_().m_85850_().m_252922_();
        IronHudMotion43.frame(mc, p, partial, dt, base, w, h, s, boot, flying);

        // The hologram panel at the bottom left; the hands panel keeps clear of its right edge.
        float px0 = 8f * s, px1 = px0 + 62f * s, py1 = h - 30f * s, py0 = py1 - 86f * s;
        PANEL.set(px0, py0, px1, py1);
        double gs = Math.max(1.0, mc.m_91268_().m_85449_());
        boolean holo = IronHolo43.update(mc, p, partial, (int) ((px1 - px0) * gs), (int) ((py1 - py0 - 14f * s) * gs),
                now, g);

        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        Pen pen = PEN;
        pen.s = s;
        pen.px = (float) (1.0 / gs);
        pen.vertices = 0;
        pen.glowK = 1f;
        pen.center(w, h);
        for (int pass = 0; pass < 3; pass++) {
            pen.begin(base, pass);
            pen.alpha = boot;
            pen.warp = WARP;
            IronHudMotion43.use(pen, IronHudMotion43.FIXED);
            frame(pen, w, h, s);
            IronHudMotion43.use(pen, IronHudMotion43.AIM);
            reticle(pen, w * 0.5f, h * 0.5f, s, t);
            IronHudMotion43.use(pen, IronHudMotion43.TAPES);
            heading(pen, w, s, p.m_5675_(partial));
            if (flying) flight(pen, w, h, s, p, fl);
            IronHudMotion43.use(pen, IronHudMotion43.SIDE);
            panel(pen, p, s);
            IronHudPanel43.draw(pen, w, h, s, pods);
            IronHudMotion43.use(pen, IronHudMotion43.ALERTS);
            alerts(pen, w, h, s, t, p);
            IronHudMotion43.use(pen, IronHudMotion43.TOP);
            pen.warp = 0;
            IronFriday43.draw(pen, w, h, s, t, now);
            pen.end();
            if (pass == 0 && holo) {
                // The figure goes over the panel's glass and under its frame and letters.
                float y0 = py0 + 12f * s;
                QUAD[0] = px0 + 2f * s; QUAD[1] = y0;
                QUAD[2] = px0 + 2f * s; QUAD[3] = py1 - 2f * s;
                QUAD[4] = px1 - 2f * s; QUAD[5] = py1 - 2f * s;
                QUAD[6] = px1 - 2f * s; QUAD[7] = y0;
                IronHolo43.draw(IronHudMotion43.matrix(IronHudMotion43.SIDE), QUAD, t, boot,
                        Mth.m_14036_(p.f_20916_ / 10f, 0f, 1f), ACC, 0x0F2D57);
            }
        }
        // F.R.I.D.A.Y has been painted on the visor this frame.
        IronFriday43.hudDrew = true;
        if (!IronFriday43.LINES.isEmpty()) IronFriday43.hudFrames++;
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /** The visor's rim: corner brackets, drawn out from the corners as the visor boots. */
    static void frame(Pen p, int w, int h, float s) {
        float m = 6f * s, k = 26f * s * Mth.m_14036_(boot * 1.6f, 0f, 1f), lw = 0.5f * s;
        if (k <= 0f) return;
        p.path(lw, MON, 0.55f, m, m + k, m, m, m + k, m);
        p.path(lw, MON, 0.55f, w - m - k, m, w - m, m, w - m, m + k);
        p.path(lw, MON, 0.55f, m, h - m - k, m, h - m, m + k, h - m);
        p.path(lw, MON, 0.55f, w - m - k, h - m, w - m, h - m, w - m, h - m - k);
    }

    /** The aim reticle: two broken rings that sweep open with the boot, ticks and a centre mark. */
    static void reticle(Pen p, float cx, float cy, float s, float t) {
        float open = Mth.m_14036_(boot * 1.3f, 0f, 1f);
        float r = 11f * s, lw = 0.5f * s;
        for (int i = 0; i < 4; i++) {
            float a0 = i * 90f + 12f;
            p.arc(cx, cy, r, lw, a0, a0 + 66f * open, ACC, 0.8f);
        }
        float spin = t * 24f;
        for (int i = 0; i < 3; i++) {
            float a0 = spin + i * 120f;
            p.arc(cx, cy, r * 1.45f, 0.35f * s, a0, a0 + 40f * open, MON, 0.45f);
        }
        for (int i = 0; i < 4; i++) p.tick(cx, cy, r * 0.55f, r * 0.8f, i * 90f, lw, PALE, 0.8f);
        p.diamond(cx, cy, 0.9f * s, HOT, 0.9f);
    }

    static final String[] POINTS = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

    /** The heading tape along the top: a tick every 5°, a label every 45°, the bearing boxed. */
    static void heading(Pen p, int w, float s, float yaw) {
        float cx = w * 0.5f, y = 16f * s, half = 70f * s, per = 1.4f * s;
        float a = textAlpha();
        float deg = ((yaw % 360f) + 360f) % 360f;
        p.line(cx - half, y, cx + half, y, 0.35f * s, MON, 0.45f);
        int first = (int) Math.floor((deg - half / per) / 5f) * 5;
        for (int d = first; d <= deg + half / per; d += 5) {
            float x = cx + (d - deg) * per;
            if (x < cx - half || x > cx + half) continue;
            // Fades toward the ends of the tape.
            float edge = 1f - Math.abs(x - cx) / half;
            boolean big = Math.floorMod(d, 45) == 0;
            p.line(x, y, x, y + (big ? 3.2f : 1.6f) * s, 0.35f * s, big ? PALE : MON, 0.8f * edge);
            if (big && a > 0.02f) {
                String label = POINTS[Math.floorMod(d, 360) / 45];
                p.text(label, x, y + 4.2f * s, 2.4f * s, 0, PALE, a * edge);
            }
        }
        p.path(0.5f * s, ACC, 0.9f, cx - 1.6f * s, y - 2.6f * s, cx, y - 0.6f * s, cx + 1.6f * s, y - 2.6f * s);
        if (a > 0.02f) {
            String b = String.format(Locale.ROOT, "%03d", Math.round(deg) % 360);
            float bw = textWidth(b, 2.6f * s) + 3f * s;
            p.chamfer(cx - bw * 0.5f, y - 9.4f * s, cx + bw * 0.5f, y - 3.4f * s, 1.2f * s, 0.4f * s, ACC, 0.7f);
            p.text(b, cx, y - 7.7f * s, 2.6f * s, 0, HOT, a);
        }
    }

    /** In flight: air speed left of the reticle, height right, booster and bank below. */
    static void flight(Pen p, int w, int h, float s, LocalPlayer pl, float[] fl) {
        float a = textAlpha();
        double mx = pl.m_20185_() - pl.f_19854_, my = pl.m_20186_() - pl.f_19855_, mz = pl.m_20189_() - pl.f_19856_;
        // Blocks per tick to blocks per second.
        float speed = (float) Math.sqrt(mx * mx + my * my + mz * mz) * 20f;
        float cx = w * 0.5f, cy = h * 0.5f, off = 46f * s, bh = 34f * s;
        for (int side = 0; side < 2; side++) {
            float x = side == 0 ? cx - off : cx + off;
            p.line(x, cy - bh * 0.5f, x, cy + bh * 0.5f, 0.4f * s, MON, 0.5f);
            float v = side == 0 ? speed : (float) pl.m_20186_();
            // A tick every 2 units, sliding with the value.
            float frac = (v / 2f) % 1f;
            for (int i = -4; i <= 4; i++) {
                float ty = cy + (i + frac) * bh / 8f;
                float len = side == 0 ? -1.6f * s : 1.6f * s;
                p.line(x, ty, x + len, ty, 0.35f * s, MON, 0.55f * (1f - Math.abs(i) / 5f));
            }
            if (a > 0.02f) {
                String txt = side == 0 ? String.format(Locale.ROOT, "%.0f", speed)
                        : String.format(Locale.ROOT, "%.0f", v);
                p.text(txt, side == 0 ? x - 3f * s : x + 3f * s, cy - 1.3f * s, 2.6f * s, side == 0 ? 1 : -1, HOT, a);
                p.text(side == 0 ? "SPD" : "ALT", side == 0 ? x - 3f * s : x + 3f * s, cy - bh * 0.5f - 3f * s,
                        1.8f * s, side == 0 ? 1 : -1, MON, a * 0.8f);
            }
        }
        // The bank ladder: a short bar turned by the roll, under the reticle.
        float bank = fl.length > 4 ? fl[4] : 0f;
        float rad = bank * Pen.DEG, c = Mth.m_14089_(rad), sn = Mth.m_14031_(rad);
        float by = cy + 26f * s, bl = 12f * s;
        p.line(cx - c * bl, by - sn * bl, cx + c * bl, by + sn * bl, 0.45f * s, ACC, 0.7f);
        if (a > 0.02f && fl[1] > 0.5f) p.text("BOOST", cx, by + 3f * s, 2.2f * s, 0, WARN, a);
    }

    /** The left panel: a glass frame for the hologram with the suit's integrity and power. */
    static void panel(Pen p, LocalPlayer pl, float s) {
        Rect r = PANEL;
        float lw = 0.42f * s, a = textAlpha();
        p.glassBox(r.x0, r.y0, r.x1, r.y1, 4f * s, 2.4f * s, GLASS, 0.36f);
        p.chamfer(r.x0, r.y0, r.x1, r.y1, 4f * s, lw, MON, 0.6f);
        p.line(r.x0 + 3f * s, r.y0 + 10f * s, r.x1 - 3f * s, r.y0 + 10f * s, lw, MON, 0.4f);
        float hp = Mth.m_14036_(pl.m_21223_() / Math.max(1f, pl.m_21233_()), 0f, 1f);
        float energy = Mth.m_14036_(Energy26Client.displayedEnergy(pl) / 100f, 0f, 1f);
        // Two bars along the foot, integrity and power.
        for (int i = 0; i < 2; i++) {
            float f = i == 0 ? hp : energy;
            float y = r.y1 + (4f + i * 5f) * s;
            int col = f < 0.25f ? ALERT : f < 0.5f ? WARN : ACC;
            p.line(r.x0 + 16f * s, y, r.x1, y, lw, MON, 0.35f);
            p.line(r.x0 + 16f * s, y, r.x0 + 16f * s + (r.x1 - r.x0 - 16f * s) * f, y, 1f * s, col, 0.9f);
            if (a > 0.02f) p.text(i == 0 ? "ARMOR" : "POWER", r.x0, y - 0.9f * s, 1.8f * s, -1, MON, a * 0.85f);
        }
        if (a > 0.02f) {
            p.text("MARK 85", r.x0 + 3f * s, r.y0 + 3.5f * s, 2.6f * s, -1, PALE, a);
            p.text(Math.round(hp * 100f) + "%", r.x1 - 3f * s, r.y0 + 3.5f * s, 2.6f * s, 1, hp < 0.25f ? ALERT : HOT, a);
        }
    }

    /** Warnings on the alert layer: low integrity and low power, blinking. */
    static void alerts(Pen p, int w, int h, float s, float t, LocalPlayer pl) {
        float hp = pl.m_21223_() / Math.max(1f, pl.m_21233_());
        float energy = Energy26Client.displayedEnergy(pl);
        String msg = hp < 0.25f ? "ARMOR CRITICAL" : energy < 10f ? "POWER CRITICAL" : energy < 20f ? "POWER LOW" : null;
        if (msg == null) return;
        int col = hp < 0.25f || energy < 10f ? ALERT : WARN;
        float blink = (t * 2f) % 1f < 0.6f ? 1f : 0.35f;
        float size = 3f * s, tw = textWidth(msg, size);
        float cx = w * 0.5f, y = h * 0.5f + 40f * s;
        p.glassBox(cx - tw * 0.5f - 5f * s, y - 2f * s, cx + tw * 0.5f + 5f * s, y + size + 2f * s, 2f * s, 1.6f * s,
                GLASS, 0.5f);
        p.chamfer(cx - tw * 0.5f - 5f * s, y - 2f * s, cx + tw * 0.5f + 5f * s, y + size + 2f * s, 2f * s, 0.5f * s,
                col, 0.9f * blink);
        float a = textAlpha();
        if (a > 0.02f) p.text(msg, cx, y, size, 0, col, a * blink);
    }

    /**
     * The HUD pen: collects the flat shapes and the letters of one pass and draws them in
     * {@link #end}. Pass 0 takes only the glass (glass, glassBox, back); passes 1 and 2 take the
     * strokes and fills, pass 1 widened and dimmed into a glow by {@link #glowK}; letters go to
     * {@link IronText43} in every pass, whose program tells the passes apart. Vertices are placed
     * by {@link #m} (skipped while {@link #ident}), after the visor warp when {@link #warp} is set,
     * and faded by {@link #alpha}.
     */
    static final class Pen {
        /** Global alpha, glow strength, one screen pixel in GUI units, and the layout scale. */
        float alpha = 1f, glowK = 1f, px = 1f, s = 1f;
        /** The pass being drawn, the vertices since the caller reset it, and the warp strength. */
        int pass, vertices, warp;
        /** The matrix is the identity, so vertices go in untransformed. */
        boolean ident = true;
        Matrix4f m = new Matrix4f();

        private final BufferBuilder shapes = new BufferBuilder(1 << 16);
        private final BufferBuilder glyphs = new BufferBuilder(1 << 14);
        private int shapeCount, glyphCount;
        /** Warp centre and the radius at which it reaches its full strength. */
        private float wx, wy, wr = 1f;
        private final Vector3f scratch = new Vector3f();

        Pen() {}

        /** Centres the visor warp on a screen of this size. */
        void center(int w, int h) {
            wx = w * 0.5f;
            wy = h * 0.5f;
            wr = Math.max(1f, (float) Math.sqrt(wx * wx + wy * wy));
        }

        void begin(Matrix4f m, int pass) {
            // A pass left open by a failed draw is dropped, not drawn.
            if (shapes.m_85732_()) shapes.m_231175_().m_231200_();
            if (glyphs.m_85732_()) glyphs.m_231175_().m_231200_();
            this.m = m;
            this.ident = (m.properties() & Matrix4fc.PROPERTY_IDENTITY) != 0;
            this.pass = pass;
            shapeCount = 0;
            glyphCount = 0;
            shapes.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            glyphs.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        }

        void end() {
            if (shapes.m_85732_()) {
                BufferBuilder.RenderedBuffer b = shapes.m_231175_();
                if (shapeCount > 0) drawPass(b, GameRenderer.m_172811_(), pass, -1);
                else b.m_231200_();
            }
            if (glyphs.m_85732_()) {
                BufferBuilder.RenderedBuffer b = glyphs.m_231175_();
                if (glyphCount > 0) IronText43.draw(b, pass);
                else b.m_231200_();
            }
        }

        /** Where a point lands: warped about the screen centre, then through the matrix. */
        private Vector3f at(float x, float y) {
            if (warp != 0) {
                float dx = x - wx, dy = y - wy;
                // Points pull in toward the centre by the square of their distance, warp percent at
                // the corner.
                float k = 1f - warp * 0.01f * (dx * dx + dy * dy) / (wr * wr);
                x = wx + dx * k;
                y = wy + dy * k;
            }
            scratch.set(x, y, 0f);
            if (!ident) m.transformPosition(scratch);
            return scratch;
        }

        /** One raw shape vertex; four make a quad. */
        void v(float x, float y, int rgb, float a) {
            Vector3f q = at(x, y);
            float al = Mth.m_14036_(a * alpha, 0f, 1f);
            shapes.m_5483_(q.x, q.y, q.z).m_85950_(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f,
                    (rgb & 255) / 255f, al).m_5752_();
            shapeCount++;
            vertices++;
        }

        /** Strength of strokes and fills in this pass; 0 skips them. */
        private float k() {
            return pass == 0 ? 0f : pass == 1 ? 0.35f * glowK : 1f;
        }

        /** Stroke width in this pass: the glow is wider. */
        private float width(float w) {
            w = Math.max(w, px);
            return pass == 1 ? w + 1.6f * s * glowK : w;
        }

        /** A backdrop quad with an alpha per corner; pass 0 only. */
        void back(float x0, float y0, float a0, float x1, float y1, float a1, float x2, float y2, float a2,
                  float x3, float y3, float a3, int rgb) {
            if (pass != 0) return;
            v(x0, y0, rgb, a0);
            v(x1, y1, rgb, a1);
            v(x2, y2, rgb, a2);
            v(x3, y3, rgb, a3);
        }

        /** A filled quad. */
        void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int rgb, float a) {
            float k = k();
            if (k <= 0f) return;
            v(x0, y0, rgb, a * k);
            v(x1, y1, rgb, a * k);
            v(x2, y2, rgb, a * k);
            v(x3, y3, rgb, a * k);
        }

        void line(float x0, float y0, float x1, float y1, float w, int rgb, float a) {
            float k = k();
            if (k <= 0f) return;
            float dx = x1 - x0, dy = y1 - y0, len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1e-5f) return;
            float hw = width(w) * 0.5f, nx = -dy / len * hw, ny = dx / len * hw;
            v(x0 + nx, y0 + ny, rgb, a * k);
            v(x0 - nx, y0 - ny, rgb, a * k);
            v(x1 - nx, y1 - ny, rgb, a * k);
            v(x1 + nx, y1 + ny, rgb, a * k);
        }

        /** A polyline through x,y pairs. */
        void path(float w, int rgb, float a, float... xy) {
            poly(xy, xy.length / 2, w, rgb, a);
        }

        /** A polyline through the first n points of an x,y array. */
        void poly(float[] xy, int n, float w, int rgb, float a) {
            for (int i = 0; i + 1 < n; i++) line(xy[i * 2], xy[i * 2 + 1], xy[i * 2 + 2], xy[i * 2 + 3], w, rgb, a);
        }

        /** A rectangle outline with its corners cut by {@code cut}. */
        void chamfer(float x0, float y0, float x1, float y1, float cut, float lw, int rgb, float a) {
            float c = Math.min(cut, Math.min(x1 - x0, y1 - y0) * 0.5f);
            path(lw, rgb, a, x0 + c, y0, x1 - c, y0, x1, y0 + c, x1, y1 - c, x1 - c, y1, x0 + c, y1, x0, y1 - c,
                    x0, y0 + c, x0 + c, y0);
        }

        /**
         * A glass pane with its corners cut by {@code r}, fading out over {@code edge} beyond its
         * border; pass 0 only.
         */
        void glassBox(float x0, float y0, float x1, float y1, float r, float edge, int rgb, float a) {
            if (pass != 0) return;
            float c = Math.min(r, Math.min(x1 - x0, y1 - y0) * 0.5f);
            float[] in = {x0 + c, y0, x1 - c, y0, x1, y0 + c, x1, y1 - c, x1 - c, y1, x0 + c, y1, x0, y1 - c, x0, y0 + c};
            float e = edge, ce = c + e * 0.414f;
            float[] out = {x0 + ce - e, y0 - e, x1 - ce + e, y0 - e, x1 + e, y0 + ce - e, x1 + e, y1 - ce + e,
                    x1 - ce + e, y1 + e, x0 + ce - e, y1 + e, x0 - e, y1 - ce + e, x0 - e, y0 + ce - e};
            float cx = (x0 + x1) * 0.5f, cy = (y0 + y1) * 0.5f;
            for (int i = 0; i < 8; i++) {
                int j = (i + 1) % 8;
                // The fill as a fan of degenerate quads from the centre.
                v(cx, cy, rgb, a);
                v(in[i * 2], in[i * 2 + 1], rgb, a);
                v(in[j * 2], in[j * 2 + 1], rgb, a);
                v(in[j * 2], in[j * 2 + 1], rgb, a);
                if (e > 0f) {
                    v(in[i * 2], in[i * 2 + 1], rgb, a);
                    v(out[i * 2], out[i * 2 + 1], rgb, 0f);
                    v(out[j * 2], out[j * 2 + 1], rgb, 0f);
                    v(in[j * 2], in[j * 2 + 1], rgb, a);
                }
            }
        }

        /** A round glass disc of radius r, fading out over its outer w; pass 0 only. */
        void glass(float cx, float cy, float r, float w, int rgb, float a) {
            if (pass != 0) return;
            float ri = Math.max(0f, r - w);
            int steps = segments(r, 360f);
            for (int i = 0; i < steps; i++) {
                float b0 = i * 360f / steps * DEG, b1 = (i + 1) * 360f / steps * DEG;
                float s0 = Mth.m_14031_(b0), c0 = Mth.m_14089_(b0), s1 = Mth.m_14031_(b1), c1 = Mth.m_14089_(b1);
                if (ri > 0f) {
                    v(cx, cy, rgb, a);
                    v(cx + s0 * ri, cy - c0 * ri, rgb, a);
                    v(cx + s1 * ri, cy - c1 * ri, rgb, a);
                    v(cx + s1 * ri, cy - c1 * ri, rgb, a);
                }
                v(cx + s0 * ri, cy - c0 * ri, rgb, a);
                v(cx + s0 * r, cy - c0 * r, rgb, 0f);
                v(cx + s1 * r, cy - c1 * r, rgb, 0f);
                v(cx + s1 * ri, cy - c1 * ri, rgb, a);
            }
        }

        static final float DEG = (float) Math.PI / 180f;

        /** About one segment per 4° of arc, more on large radii, at least 2. */
        private static int segments(float r, float span) {
            return Math.max(2, (int) Math.ceil(Math.abs(span) / Math.max(1.5f, Math.min(4f, 60f / Math.max(1f, r)))));
        }

        /** A filled diamond. */
        void diamond(float cx, float cy, float r, int rgb, float a) {
            quad(cx, cy - r, cx + r, cy, cx, cy + r, cx - r, cy, rgb, a);
        }

        /**
         * A stroke of width w along the circle of radius r from deg0 to deg1; 0° is up and the
         * angles run clockwise.
         */
        void arc(float cx, float cy, float r, float w, float deg0, float deg1, int rgb, float a) {
            float k = k();
            if (k <= 0f || deg1 == deg0) return;
            float hw = width(w) * 0.5f, r0 = Math.max(0f, r - hw), r1 = r + hw;
            int steps = segments(r, deg1 - deg0);
            for (int i = 0; i < steps; i++) {
                float b0 = (deg0 + (deg1 - deg0) * i / steps) * DEG, b1 = (deg0 + (deg1 - deg0) * (i + 1) / steps) * DEG;
                float s0 = Mth.m_14031_(b0), c0 = Mth.m_14089_(b0), s1 = Mth.m_14031_(b1), c1 = Mth.m_14089_(b1);
                v(cx + s0 * r0, cy - c0 * r0, rgb, a * k);
                v(cx + s0 * r1, cy - c0 * r1, rgb, a * k);
                v(cx + s1 * r1, cy - c1 * r1, rgb, a * k);
                v(cx + s1 * r0, cy - c1 * r0, rgb, a * k);
            }
        }

        /** A filled ring sector from r0 (alpha a0) to r1 (alpha a1). */
        void fan(float cx, float cy, float r0, float r1, float deg0, float deg1, int rgb, float a0, float a1) {
            float k = k();
            if (k <= 0f || deg1 == deg0) return;
            int steps = segments(r1, deg1 - deg0);
            for (int i = 0; i < steps; i++) {
                float b0 = (deg0 + (deg1 - deg0) * i / steps) * DEG, b1 = (deg0 + (deg1 - deg0) * (i + 1) / steps) * DEG;
                float s0 = Mth.m_14031_(b0), c0 = Mth.m_14089_(b0), s1 = Mth.m_14031_(b1), c1 = Mth.m_14089_(b1);
                v(cx + s0 * r0, cy - c0 * r0, rgb, a0 * k);
                v(cx + s0 * r1, cy - c0 * r1, rgb, a1 * k);
                v(cx + s1 * r1, cy - c1 * r1, rgb, a1 * k);
                v(cx + s1 * r0, cy - c1 * r0, rgb, a0 * k);
            }
        }

        /** A radial tick from r0 to r1 at deg. */
        void tick(float cx, float cy, float r0, float r1, float deg, float w, int rgb, float a) {
            float b = deg * DEG, sn = Mth.m_14031_(b), c = Mth.m_14089_(b);
            line(cx + sn * r0, cy - c * r0, cx + sn * r1, cy - c * r1, w, rgb, a);
        }

        /**
         * One glyph of em size with its cap line starting at x,y and running along (cos, sin).
         */
        void glyph(int idx, float x, float y, float em, float cos, float sin, int rgb, float a) {
            float[] g = IronFont43.G;
            int o = idx * IronFont43.STRIDE;
            if (idx < 0 || o + IronFont43.STRIDE > g.length) return;
            float al = Mth.m_14036_(a * alpha, 0f, 1f);
            if (al <= 0.003f) return;
            float r = ((rgb >> 16) & 255) / 255f, gr = ((rgb >> 8) & 255) / 255f, b = (rgb & 255) / 255f;
            // Quad corners in em, along the run and down from the cap line.
            float gx0 = g[o + 5] * em, gy0 = g[o + 6] * em, gx1 = g[o + 7] * em, gy1 = g[o + 8] * em;
            glyphV(x, y, gx0, gy0, cos, sin, g[o], g[o + 1], r, gr, b, al);
            glyphV(x, y, gx0, gy1, cos, sin, g[o], g[o + 3], r, gr, b, al);
            glyphV(x, y, gx1, gy1, cos, sin, g[o + 2], g[o + 3], r, gr, b, al);
            glyphV(x, y, gx1, gy0, cos, sin, g[o + 2], g[o + 1], r, gr, b, al);
        }

        private void glyphV(float x, float y, float gx, float gy, float cos, float sin, float u, float t,
                            float r, float g, float b, float a) {
            // The run goes along (cos, sin) and down is (-sin, cos).
            Vector3f q = at(x + gx * cos - gy * sin, y + gx * sin + gy * cos);
            glyphs.m_5483_(q.x, q.y, q.z).m_7421_(u, t).m_85950_(r, g, b, a).m_5752_();
            glyphCount++;
            vertices++;
        }

        /**
         * A line of text with its cap line at y and cap height size; align -1 starts at x, 0
         * centres on it, 1 ends at it.
         */
        void text(String str, float x, float y, float size, int align, int rgb, float a) {
            if (str == null || str.isEmpty()) return;
            float em = size / IronFont43.CAP;
            float tw = textWidth(str, size);
            float cx = align < 0 ? x : align == 0 ? x - tw * 0.5f : x - tw;
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c != ' ') glyph(glyphIndex(c), cx, y, em, 1f, 0f, rgb, a);
                cx += (advance(c) + SPACING) * em;
            }
        }
    }
}
