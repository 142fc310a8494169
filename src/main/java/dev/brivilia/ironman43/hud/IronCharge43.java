/*
 * Replaces the vanilla experience bar with a 40-cell suit bar, but only while the suit is formed,
 * the faceplate is closed and the HUD boot level is above zero. The event handler checks these
 * conditions and cancels the vanilla bar; draw then runs look once to bind reflective hooks, asks
 * read for a state and fraction, eases that fraction over real time and paints it in three passes
 * through the shared pen. read also fills nm and val, which bar prints, so read must run before
 * bar in each frame.
 */
package dev.brivilia.ironman43.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** One chargeframe giant bar for every suit charge/cooldown/heat state. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronCharge43 {
    private IronCharge43() {}

    /**
     * State codes index STATES and travel through read's float array as floats before being cast
     * back.
     */
    static final int IDLE = 0, CHARGE = 1, FULL = 2, COOL = 3, HEAT = 4, HOT = 5;
    static final String[] STATES = {"idle", "charge", "full", "cool", "heat", "hot"};
    /**
     * frames counts finished draws; hidden counts frames where the vanilla bar was cancelled.
     */
    public static long frames, hidden;
    public static String lastName = "", lastState = "idle";
    public static float lastFrac = 0.0F;
    private static final String WK = "dev.brivilia.ironman43.weapons.";
    private static final String CK = "dev.brivilia.ironman43.cannon.";
    private static final String UK = "dev.brivilia.ironman43.unibeam.";
    private static final String SK = "dev.brivilia.ironman43.skill.client.";
    /**
     * Guards look so the reflective lookups happen once; a lookup that fails stays null, and every
     * reader then falls back to a default.
     */
    private static boolean looked;
    private static Method meleeCharge, uniGet, uniTime, canTime, wepTime, titanCool;
    private static Field uniCharging, uniBeaming, uniChargeAt, uniCool, canCool, wepCool, canHeat, wepHeat, repHeat, repOver;
    private static double uniChargeTicks = 33.0;
    /**
     * Remaining ticks when the current cooldown was first seen, used as the fill denominator; -1
     * means no cooldown is tracked.
     */
    private static double coolStart = -1.0;
    private static String coolKey = "";
    // Smoothed display fraction, advanced in real seconds so it moves the same at any frame rate.
    private static float shown;
    private static long lastNanos;

    /**
     * Each lookup is independent, so a missing class or member disables only the readings that
     * depend on it.
     */
    private static void look() {
        if (looked) return;
        looked = true;
        meleeCharge = IronHud43.method(WK + "client.MeleeKeys43", "charge");
        uniGet = IronHud43.method(UK + "client.UniVis43", "get", int.class);
        uniTime = IronHud43.method(UK + "client.UniVis43", "time", float.class);
        uniCharging = declared(UK + "client.UniVis43", "charging");
        uniBeaming = declared(UK + "client.UniVis43", "beaming");
        uniChargeAt = declared(UK + "client.UniVis43", "chargeAt");
        uniCool = declared(UK + "client.UniClient43", "localCoolUntil");
        // Uses the charge length from the beam class when that constant can be read, otherwise
        // keeps 33 ticks.
        try { uniChargeTicks = (double) Class.forName(UK + "Unibeam43").getField("CHARGE_TICKS").getInt(null); } catch (Throwable t) { uniChargeTicks = 33.0; }
        canTime = IronHud43.method(CK + "client.CannonVis43", "time", float.class);
        titanCool = IronHud43.method("dev.brivilia.ironman43.titan.client.TitanClient43", "cooldownLeft", Player.class);
        wepTime = IronHud43.method(WK + "client.WeaponsVis43", "time", float.class);
        canCool = declared(CK + "client.CannonClient43", "localCoolUntil");
        wepCool = declared(WK + "client.WeaponsClient43", "localCoolUntil");
        canHeat = declared(CK + "client.CannonClient43", "localHeat");
        wepHeat = declared(WK + "client.WeaponsClient43", "localHeat");
        repHeat = declared(SK + "RepulsorClient43", "localHeat");
        repOver = declared(SK + "RepulsorClient43", "localOver");
    }

    /**
     * setAccessible lets private static fields be read; any failure yields null instead of an
     * exception.
     */
    private static Field declared(String cls, String name) {
        try {
            Field f = Class.forName(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable t) { return null; }
    }

    /**
     * Returns def when the field is null, the value is not a Number or access fails; o is null for
     * static fields.
     */
    private static double num(Field f, Object o, double def) {
        try { return f == null ? def : ((Number) f.get(o)).doubleValue(); } catch (Throwable t) { return def; }
    }

    private static boolean bool(Field f, Object o) {
        try { return f != null && o != null && f.getBoolean(o); } catch (Throwable t) { return false; }
    }

    /**
     * Invokes static methods only (null receiver); any failure returns null.
     */
    private static Object call(Method m, Object... args) {
        try { return m == null ? null : m.invoke(null, args); } catch (Throwable t) { return null; }
    }

    /**
     * -1e9 marks an unavailable clock; a cooldown field that is also missing defaults to -1e9, so
     * until > now is false and no cooldown is reported.
     */
    private static double clock(Method m, float partial) {
        Object o = call(m, partial);
        return o instanceof Number n ? n.doubleValue() : -1.0e9;
    }

    /**
     * Per-frame label and value text written by read and drawn by bar.
     */
    private static String nm = "", val = "";

    /** @return [state, fraction 0..1] for the current charge, cooldown or heat condition. */
    private static float[] read(LocalPlayer p, float partial) {
        // Sources are checked in priority order: unibeam charging or beaming, melee charge,
        // cooldowns, cannon/weapon heat, repulsor heat, then idle.
        int id = p.m_19879_();
        nm = "";
        val = "";
        Object uv = call(uniGet, id);
        if (uv != null) {
            if (bool(uniCharging, uv)) {
                // Example: chargeAt 100, clock 116.5, 33 charge ticks gives 0.5, shown as 50%.
                double f = (clock(uniTime, partial) - num(uniChargeAt, uv, 0.0)) / Math.max(1.0, uniChargeTicks);
                nm = "UNIBEAM";
                float fr = (float) Mth.m_14008_(f, 0.0, 1.0);
                val = fr >= 1.0F ? "FIRING" : Math.round(fr * 100.0F) + "%";
                return new float[] {fr >= 1.0F ? FULL : CHARGE, fr};
            }
            if (bool(uniBeaming, uv)) {
                nm = "UNIBEAM";
                val = "FIRING";
                return new float[] {FULL, 1.0F};
            }
        }
        // mc[0] acts as a mode: above 0.5 means charging, above 1.5 selects the foot clamp label;
        // mc[1] is the fill.
        if (call(meleeCharge) instanceof float[] mc && mc.length >= 2 && mc[0] > 0.5F) {
            float fr = Mth.m_14036_(mc[1], 0.0F, 1.0F);
            nm = mc[0] > 1.5F ? "FOOT CLAMPS" : "HEAVY BLOW";
            val = fr >= 1.0F ? "READY" : Math.round(fr * 100.0F) + "%";
            return new float[] {fr >= 1.0F ? FULL : CHARGE, fr};
        }
        // The heavy weapon pod's name, when set, labels the cannon cooldown and heat.
        IronHudPods43.Pod hp = IronHudPods43.PODS[3];
        String heavyName = hp.name == null ? "HEAVY WEAPON" : hp.name;
        // First active cooldown in priority order wins; its key keeps the start value stable.
        double left = -1.0;
        String key = "", coolName = "";
        // Cooldowns are stored as an absolute end time, so remaining ticks are end minus the
        // matching clock.
        double ct = clock(canTime, partial), cu = num(canCool, null, -1.0e9);
        double wt = clock(wepTime, partial), wu = num(wepCool, null, -1.0e9);
        double ut = clock(uniTime, partial), uu = num(uniCool, null, -1.0e9);
        if (cu > ct && (cu - ct) > 0.0) {
            left = cu - ct;
            key = "cannon";
            coolName = heavyName;
        } else if (wu > wt && (wu - wt) > 0.0) {
            left = wu - wt;
            key = "array";
            coolName = "LIGHTNING REFOCUSER";
        } else if (uu > ut && (uu - ut) > 0.0) {
            left = uu - ut;
            key = "unibeam";
            coolName = "UNIBEAM";
        } else if (call(titanCool, p) instanceof Number tn && tn.doubleValue() > 0.0) {
            // Scaled by 20 into the tick units the others use, since the label divides by 20 to
            // show seconds.
            left = tn.doubleValue() * 20.0;
            key = "titan";
            coolName = "TITAN COMBO";
        }
        if (left > 0.0) {
            // The start value resets when the source changes, when the remaining time jumps more
            // than half a tick above it (a fresh cooldown) or when none is held. Example: start
            // 100, left 60 gives fill 0.6 and "COOLING 3.0 S".
            if (!key.equals(coolKey) || left > coolStart + 0.5 || coolStart <= 0.0) {
                coolKey = key;
                coolStart = left;
            }
            nm = coolName;
            val = String.format(Locale.ROOT, "COOLING %.1f S", left / 20.0);
            return new float[] {COOL, (float) Mth.m_14008_(left / Math.max(1.0, coolStart), 0.0, 1.0)};
        }
        // No cooldown is active, so tracking is cleared and the next cooldown begins at a full
        // bar.
        coolKey = "";
        coolStart = -1.0;
        // Heat is taken as a 0..1 fraction from the hotter of the two sources; above 0.85 it
        // counts as HOT.
        float heat = (float) Math.max(num(canHeat, null, 0.0), num(wepHeat, null, 0.0));
        if (heat > 0.02F) {
            nm = heavyName + " HEAT";
            val = Math.round(Math.min(1.0F, heat) * 100.0F) + "%";
            return new float[] {heat > 0.85F ? HOT : HEAT, Math.min(1.0F, heat)};
        }
        // Repulsor heat is read on a 0..100 scale; the overheat flag forces HOT whatever the
        // level.
        float rh = (float) num(repHeat, null, 0.0) / 100.0F;
        boolean over = repOver != null && Boolean.TRUE.equals(get(repOver));
        if (over || rh > 0.02F) {
            nm = over ? "REPULSORS OVERHEAT" : "REPULSORS HEAT";
            val = Math.round(Math.min(1.0F, rh) * 100.0F) + "%";
            return new float[] {over || rh > 0.85F ? HOT : HEAT, Math.min(1.0F, rh)};
        }
        return new float[] {IDLE, 0.0F};
    }

    /**
     * Reads a static field, returning null on failure.
     */
    private static Object get(Field f) {
        try { return f.get(null); } catch (Throwable t) { return null; }
    }

    @SubscribeEvent
    public static void ironCharge43(RenderGuiOverlayEvent.Pre e) {
        // Only the experience bar slot is replaced; every other overlay passes through.
        if (!e.getOverlay().id().equals(VanillaGuiOverlay.EXPERIENCE_BAR.id())) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Returning here leaves the event uncancelled, so vanilla draws its own bar.
        if (p == null || p.m_5833_() || mc.f_91066_.f_92062_) return;
        float partial = e.getPartialTick();
        IronHud43.look();
        if (!IronHud43.suitFormed(p) || !IronHud43.faceplateClosed(p, partial) || IronHud43.boot <= 0.0F) {
            return;
        }
        // Cancelled before drawing, so a failure inside draw leaves the slot empty rather than
        // showing the vanilla bar.
        e.setCanceled(true);
        hidden++;
        try {
            draw(e.getGuiGraphics(), p, partial);
        } catch (Throwable t) {
        }
    }

    static void draw(GuiGraphics g, LocalPlayer p, float partial) {
        look();
        float[] r = read(p, partial);
        int state = (int) r[0];
        long now = System.nanoTime();
        // Frame time in seconds, clamped to 0..0.1 so a stall cannot make the bar jump; the first
        // frame uses 0.
        float dt = lastNanos == 0L ? 0.0F : Mth.m_14036_((now - lastNanos) * 1.0e-9F, 0.0F, 0.1F);
        lastNanos = now;
        // Eases toward the target, but large drops snap.
        shown = r[1] < shown - 0.3F ? r[1] : shown + (r[1] - shown) * Math.min(1.0F, dt * 20.0F);
        lastFrac = shown;
        lastName = nm;
        lastState = STATES[state];
        int w = g.m_280182_(), h = g.m_280206_();
        // Milliseconds wrap every hour before converting to seconds, keeping the float precise
        // enough for the pulse sine.
        float t = (float) (now / 1.0e6 % 3.6e6 / 1000.0);
        Minecraft mc = Minecraft.m_91087_();
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Three layered passes so the bar glows instead of being flat.
        IronHud43.Pen pen = IronHud43.PEN;
        pen.warp = 0;
        // Pen scale follows screen height, clamped so tiny or huge windows stay readable.
        pen.s = Mth.m_14036_(h / 250.0F, 0.75F, 1.6F);
        // One physical pixel expressed in GUI units, from the window's GUI scale.
        pen.px = (float) (1.0 / Math.max(1.0, mc.m_91268_().m_85449_()));
        pen.vertices = 0;
        pen.glowK = 1.0F;
        // Each pass gets its index through begin and redraws the same geometry.
        for (int pass = 0; pass < 3; pass++) {
            pen.begin(m, pass);
            pen.alpha = IronHud43.boot;
            bar(pen, w, h, state, shown, t);
            pen.end();
        }
        // Restores shader, blend, cull and depth state for overlays drawn after this one.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        frames++;
    }

    static void bar(IronHud43.Pen p, int w, int h, int state, float f, float t) {
        // 182 units wide and centred on the screen, the same width as the vanilla experience bar
        // it replaces.
        float x0 = w * 0.5F - 91.0F, x1 = w * 0.5F + 91.0F, y0 = h - 30.7F, y1 = h - 24.0F;
        boolean idle = state == IDLE;
        int col = switch (state) {
            case FULL -> 0xF2FCFF;
            case COOL -> 0xFFB040;
            // Heat turns amber once the fill passes 0.6.
            case HEAT -> f > 0.6F ? 0xFFB040 : 0x45D6FF;
            case HOT -> 0xFF4A3A;
            case CHARGE -> 0x45D6FF;
            default -> 0x45D6FF;
        };
        // Only FULL pulses, swinging alpha between 0.5 and 1.0.
        float pulse = state == FULL ? 0.75F + 0.25F * Mth.m_14031_(t * 9.0F) : 1.0F;
        // Tray behind the charge grid.
        p.glassBox(x0 + 1.0F, y0 + 1.0F, x1 - 1.0F, y1 - 1.0F, 1.2F, 1.2F, 0x03111E, idle ? 0.45F : 0.72F);
        p.chamfer(x0, y0, x1, y1, 2.0F, 0.42F, state == COOL || state == HOT ? col : 0x45D6FF, idle ? 0.32F : 0.8F);
        int cells = 40;
        // Example: 182 wide minus 6.6 padding gives 175.4 / 40 = 4.385 units per cell.
        float pad = 3.3F, pitch = (x1 - x0 - pad * 2.0F) / cells, cy0 = y0 + 1.85F, cy1 = y1 - 1.85F;
        // Rounded to whole cells: a fill of 0.5 lights 20.
        int lit = Math.round(f * cells);
        for (int cell = 0; cell < cells; cell++) {
            // sl shifts the top edge right and the bottom edge left so each cell is slanted.
            float cx0 = x0 + pad + cell * pitch, cx1 = cx0 + pitch - 1.0F, sl = 0.5F;
            if (cell < lit) {
                p.quad(cx0 + sl, cy0, cx1 + sl, cy0, cx1 - sl, cy1, cx0 - sl, cy1, col, 0.88F * pulse);
                p.line(cx0 + sl, cy0 + 0.2F, cx1 + sl, cy0 + 0.2F, 0.35F, 0xF2FCFF, 0.8F * pulse);
            } else {
                p.quad(cx0 + sl, cy0, cx1 + sl, cy0, cx1 - sl, cy1, cx0 - sl, cy1, 0x5DAED6, idle ? 0.07F : 0.13F);
            }
        }
        // Bright marker at the fill front while charging.
        if (state == CHARGE && lit > 0 && lit < cells) {
            // Marks the right edge of the last lit cell.
            float hx = x0 + pad + lit * pitch - 0.5F;
            p.line(hx, y0 + 0.4F, hx, y1 - 0.4F, 0.5F, 0xF2FCFF, 1.0F);
        }
        // Label + cooldown/percent value above the bar.
        float ly = y0 - 5.6F;
        p.text("CHARGE", x0 + 0.6F, ly + 0.4F, 1.35F, -1, 0x5DAED6, idle ? 0.55F : 0.9F);
        if (!nm.isEmpty()) {
            // The name starts just after the measured width of the CHARGE label.
            p.text(nm, x0 + 0.6F + IronHud43.textWidth("CHARGE", 1.35F) + 3.0F, ly, 1.75F, -1,
                    state == COOL ? 0xFFB040 : state == HOT ? 0xFF4A3A : 0xBDF3FF, 1.0F);
        }
        if (!val.isEmpty()) {
            // The value is anchored at the bar's right edge and uses the FULL pulse as its alpha.
            p.text(val, x1 - 0.6F, ly - 0.1F, 1.85F, 1,
                    state == COOL ? 0xFFB040 : state == HOT ? 0xFF4A3A : 0xF2FCFF, pulse);
        }
    }
}
