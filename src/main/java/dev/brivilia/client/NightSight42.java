package dev.brivilia.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.slf4j.Logger;

/**
 * Night sight for a hero: when the light at the eyes falls to {@link #ON_AT} or below, the sight
 * fades in and brightens the light map and the fog colour; at {@link #OFF_AT} or above it fades
 * out again.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class NightSight42 {

    /**
     * Logs only the one-time failure to find the light map fields.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Lit at or below this: put the sight on. */
    public static final int ON_AT = 6;

    /** Lit at or above this: take it off. */
    public static final int OFF_AT = 8;

    /** Ticks the sight takes to fade fully in or out. */
    public static final float FADE_TICKS = 20f;

    /** Lowest linear channel value the blend lifts dark channels toward. */
    static final float FLOOR = 0.03f;

    /** The ramp value after the last tick. */
    public static float lastLevel;

    /** The wearer's last 0-15 light reading. */
    public static int lastLight = -1;

    /** The sight is wanted; the ramp moves toward 1 while this holds. */
    public static boolean on;

    /**
     * The hero read on the last tick: "superman", "shazam" or "none".
     */
    public static String lastHero = "none";

    /** Number of frames the light map was brightened. */
    public static long blendFrames;

    /** Number of times the fog was lightened. */
    public static long fogFrames;

    /** Number of reflection failures. */
    public static long failures;

    /**
     * True only if all three light map fields were found; after the first call, look() just
     * returns this.
     */
    public static boolean hooked;

    /** QA only: when set, overrides who is read as the hero. */
    public static Boolean qaHero;

    /** The ramp, 0 = off, 1 = fully on, and its value one tick earlier. */
    private static float level;
    private static float prevLevel;

    /** Whether the light map was last left brightened, so that it is rebuilt once more after. */
    private static boolean dirty;

    /**
     * Set before the lookup so that a failed lookup is tried once per run and never again.
     */
    private static boolean looked;
    private static Field fPixels;
    private static Field fTexture;
    private static Field fUpdate;

    /**
     * Same once-only rule for the Shazam lookup; the method stays null if the class is absent or
     * the method is not static.
     */
    private static boolean shazamLooked;
    private static Method shazamTransformed;

    private NightSight42() {}

    /** Who is under the sight, if anyone.  {@link #qaHero} overrides the read when set. */
    static String hero(LocalPlayer p) {
        // A set override of true always reads as "superman", and false as "none".
        if (qaHero != null) return qaHero ? "superman" : "none";
        if (p == null || p.m_5833_()) return "none";
        if (ClientPowers.suited(p)) return "superman";
        return shazamTransformed(p) ? "shazam" : "none";
    }

    /** Asks the Shazam module, found once by reflection, whether the entity is transformed. */
    private static boolean shazamTransformed(Entity e) {
        // The flag is set first, so a missing class costs one lookup, not one per tick.
        if (!shazamLooked) {
            shazamLooked = true;
            try {
                Method m = Class.forName("dev.brivilia.shazam42.Shazam42").getMethod("isTransformed", Entity.class);
                // invoke(null, e) needs a static method, so any other kind is dropped here.
                shazamTransformed = Modifier.isStatic(m.getModifiers()) ? m : null;
            } catch (Throwable t) {
                shazamTransformed = null;
            }
        }
        if (shazamTransformed == null) return false;
        try {
            // A null or non-Boolean result counts as not transformed.
            return Boolean.TRUE.equals(shazamTransformed.invoke(null, e));
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- auto: ambient reading -------------------------------------------------------------

    /**
     * The 0-15 light level at a position: block light, or sky light darkened for the time of day,
     * rain and thunder, whichever is higher.
     */
    static int light(Level level, BlockPos at) {
        double rain = 1.0 - level.m_46722_(1.0f) * 5.0f / 16.0;
        double thunder = 1.0 - level.m_46661_(1.0f) * 5.0f / 16.0;
        double sun = 0.5 + 2.0 * Mth.m_14008_(Mth.m_14089_(level.m_46942_(1.0f) * 6.2831855f), -0.25, 0.25);
        // The product runs 0..1, so ambient runs 11..0; the int cast truncates, so a product of
        // 0.5 gives 5.5 and then 5. A sky reading of 15 less an ambient of 11 leaves 4.
        int ambient = (int) ((1.0 - sun * rain * thunder) * 11.0);
        // Where this flag is false, sky light counts as 0 and only block light decides.
        int sky = level.m_6042_().f_223549_()
                ? level.m_45517_(LightLayer.SKY, at) - ambient : 0;
        int block = level.m_45517_(LightLayer.BLOCK, at);
        // Sky minus ambient can go below zero, so the result is kept in 0..15.
        return Math.max(0, Math.max(sky, block));
    }

    @SubscribeEvent
    public static void tickNightSight(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;

        // Copied before any early return, so while paused prevLevel equals level and frames hold
        // still instead of interpolating.
        prevLevel = level;

        // With no player or world the ramp drops to 0 at once, with no fade.
        if (p == null || mc.f_91073_ == null) {
            level = 0f;
            on = false;
            return;
        }
        // While paused, hold the current state.
        if (mc.m_91104_()) return;

        String hero = hero(p);
        int lit = light(mc.f_91073_, BlockPos.m_274446_(p.m_146892_()));

        // Hysteresis: a reading of 7 keeps whatever state was set before, so light flickering by
        // one level does not toggle the sight.
        if (hero.equals("none")) {
            on = false;
        } else if (on) {
            if (lit >= OFF_AT) on = false;
        } else {
            if (lit <= ON_AT) on = true;
        }

        // Step 0.05, so a full fade from 0 to 1 takes 20 ticks; the result is clamped to 0..1.
        float step = 1f / FADE_TICKS;
        level = on ? Math.min(1f, level + step) : Math.max(0f, level - step);

        lastLight = lit;
        lastHero = hero;
        lastLevel = level;
    }

    // ---- the light map ---------------------------------------------------------------------

    /** Has vanilla rebuild the light map every frame the sight is on, fading, or left it brightened. */
    @SubscribeEvent
    public static void frameNightSight(TickEvent.RenderTickEvent ev) {
        // prevLevel keeps the last fading frame rebuilt; dirty keeps it going until
        // blendNightSight clears it, so that the plain map replaces the brightened one once.
        if (ev.phase != TickEvent.Phase.START || !(level > 0f || prevLevel > 0f || dirty)) return;
        if (!look()) return;
        try {
            LightTexture lt = Minecraft.m_91087_().f_91063_.m_109154_();
            fUpdate.setBoolean(lt, true);
        } catch (Throwable t) {
            failures++;
        }
    }

    /**
     * Lifts the freshly built light map toward full brightness, keeping each pixel's hue, by the
     * eased level, and uploads it again.
     */
    @SubscribeEvent
    public static void blendNightSight(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        float k = prevLevel + (level - prevLevel) * ev.getPartialTick();
        // The negated test also stops on NaN. Clearing dirty here ends the extra rebuilds in
        // frameNightSight.
        if (!(k > 0.002f)) {
            dirty = false;
            return;
        }
        if (!look()) return;
        try {
            LightTexture lt = Minecraft.m_91087_().f_91063_.m_109154_();
            NativeImage img = (NativeImage) fPixels.get(lt);
            DynamicTexture tex = (DynamicTexture) fTexture.get(lt);
            // Nothing is blended or counted while either field is empty.
            if (img == null || tex == null) return;
            float s = smooth(k);
            // gam is floored at 0; only 0..1 goes through the curve inversion below.
            float gam = Math.max(0f, Minecraft.m_91087_().f_91066_.m_231927_().m_231551_().floatValue());
            for (int y = 0; y < img.m_85084_(); y++) {
                for (int x = 0; x < img.m_84982_(); x++) {
                    int c = img.m_84985_(x, y);
                    // Red is the low byte and blue bits 16-23; the top byte is kept as it was when
                    // writing back.
                    int r = c & 0xff;
                    int g = c >> 8 & 0xff;
                    int b = c >> 16 & 0xff;
                    int rr, gg, bb;
                    if (gam <= 1f) {
                        // Work on the values before vanilla's brightness curve, then apply it again.
                        float lr = unfinish((r + 0.5f) / 255f, gam);
                        float lg = unfinish((g + 0.5f) / 255f, gam);
                        float lb = unfinish((b + 0.5f) / 255f, gam);
                        // Flooring m at FLOOR avoids dividing by zero on black; a channel below
                        // FLOOR is raised to FLOOR / m, so black goes to full grey.
                        float m = Math.max(FLOOR, Math.max(lr, Math.max(lg, lb)));
                        // At s = 1, channels 0.2, 0.1 and 0.05 become 1, 0.5 and 0.25: the
                        // brightest reaches 1 and the ratios stay.
                        if (m < 1f) {
                            lr += (Math.max(FLOOR, lr) / m - lr) * s;
                            lg += (Math.max(FLOOR, lg) / m - lg) * s;
                            lb += (Math.max(FLOOR, lb) / m - lb) * s;
                        }
                        // The cast truncates rather than rounds.
                        rr = (int) (finish(lr, gam) * 255f);
                        gg = (int) (finish(lg, gam) * 255f);
                        bb = (int) (finish(lb, gam) * 255f);
                    } else {
                        // Black (m = 0) goes toward 255 in every channel. Otherwise r 100, g 50, b
                        // 0 at s 0.5 gives f 2.55 and r 178.
                        int m = Math.max(r, Math.max(g, b));
                        float f = m <= 0 ? 0f : 255f / m;
                        rr = Math.round(r + ((m <= 0 ? 255f : r * f) - r) * s);
                        gg = Math.round(g + ((m <= 0 ? 255f : g * f) - g) * s);
                        bb = Math.round(b + ((m <= 0 ? 255f : b * f) - b) * s);
                    }
                    // Every channel is capped at 255 before it is packed.
                    img.m_84988_(x, y,
                            c & ~0xffffff | Math.min(255, bb) << 16 | Math.min(255, gg) << 8 | Math.min(255, rr));
                }
            }
            tex.m_117985_();
            // Tells frameNightSight to rebuild the map once more after the sight ends.
            dirty = true;
            blendFrames++;
        } catch (Throwable t) {
            failures++;
        }
    }

    /** Raises the fog colour toward its brightest channel by the eased level. */
    @SubscribeEvent
    public static void fogNightSight(ViewportEvent.ComputeFogColor ev) {
        // The eased value is used directly as the mix weight here.
        float k = smooth(prevLevel + (level - prevLevel) * (float) ev.getPartialTick());
        if (!(k > 0.002f)) return;
        float r = ev.getRed();
        float g = ev.getGreen();
        float b = ev.getBlue();
        float m = Math.max(r, Math.max(g, b));
        // Black fog and fog already at full brightness are left alone; NaN fails m > 0. A fog
        // colour of 0.2, 0.4, 0.1 at k = 1 becomes 0.5, 1, 0.25.
        if (m > 0f && !(m >= 1f)) {
            float f = 1f / m;
            ev.setRed(r + (r * f - r) * k);
            ev.setGreen(g + (g * f - g) * k);
            ev.setBlue(b + (b * f - b) * k);
            fogFrames++;
        }
    }

    /** Finds the light map's private fields once; false if they cannot be reached. */
    private static boolean look() {
        // A failure is logged once; later calls return false without retrying.
        if (!looked) {
            looked = true;
            try {
                fPixels = ObfuscationReflectionHelper.findField(LightTexture.class, "f_109871_");
                fTexture = ObfuscationReflectionHelper.findField(LightTexture.class, "f_109870_");
                fUpdate = ObfuscationReflectionHelper.findField(LightTexture.class, "f_109873_");
                hooked = true;
            } catch (Throwable t) {
                hooked = false;
                LOGGER.warn("Superman Rise: night sight cannot reach the light map", t);
            }
        }
        return hooked;
    }

    /** Vanilla's brightness curve and final grey mix, applied to one channel. */
    static float finish(float x, float gam) {
        float i = 1f - x;
        // x = 0.5 with gam = 1 gives 1 - 0.0625 = 0.9375, and the grey mix then gives 0.93.
        float y = x + (1f - i * i * i * i - x) * gam;
        // This mix keeps the output within 0.03..0.99 for inputs of 0..1, e.g. 0 becomes 0.03.
        y += (0.75f - y) * 0.04f;
        return y < 0f ? 0f : y > 1f ? 1f : y;
    }

    /** Inverse of {@link #finish}, by bisection. */
    static float unfinish(float v, float gam) {
        float lo = 0f;
        float hi = 1f;
        // Bisection needs finish to rise with x, which holds for gam in 0..1. 20 halvings leave an
        // interval of about 1e-6; targets below finish(0) come out near 0.
        for (int n = 0; n < 20; n++) {
            float mid = (lo + hi) * 0.5f;
            if (finish(mid, gam) < v) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) * 0.5f;
    }

    private static float smooth(float x) {
        float t = x < 0f ? 0f : x > 1f ? 1f : x;
        // Smoothstep 3t² - 2t³: 0.25 gives 0.15625 and 0.5 stays 0.5.
        return t * t * (3f - 2f * t);
    }
}
