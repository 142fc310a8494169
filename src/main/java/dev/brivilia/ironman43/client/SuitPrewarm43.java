package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import dev.brivilia.client.SuitTexture37;
import dev.brivilia.ironman43.IronMan43;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Prepares a suit ahead of its first draw, a little each client tick: buffers and shaders, the PBR maps, the style
 * textures, the nanite and helmet buffers, the kit parts, the plate relief and the HUD hands. After the first
 * stage it also spends a limited number of ticks warming the weapon models and other optional renderers, which are
 * looked up by name so that missing ones are simply skipped.
 */
public final class SuitPrewarm43 {

    private SuitPrewarm43() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Texture bytes a map upload may move in one tick (16 MiB). */
    static final int BUDGET = 1 << 24;

    /** One map's decode and upload, carried across ticks. */
    private static final class MapJob {
        /**
         * Runs on Util.m_183991_(); an IOException reaches join as a CompletionException.
         */
        CompletableFuture<NativeImage[]> decode;
        /**
         * Stays null until the decode has been joined.
         */
        TexPump43 tex;
        /**
         * A failed map is skipped by maps() and makes finish() return false; it is never retried.
         */
        boolean failed;
    }

    /**
     * Keyed by map location and shared by both suits; entries are never removed, so finish() can
     * still use them after the stages have moved on.
     */
    private static final Map<ResourceLocation, MapJob> JOBS = new HashMap<>();
    /** The suit being warmed now, or -1 before the first tick that found one */
    private static int variant = -1;
    private static int stage;
    /** The next segment the kit stage looks at */
    private static int kitSeg;
    private static long started;
    /**
     * Stage 3 waits for this before building buffers; null before stage 0 has run.
     */
    private static CompletableFuture<Void> meshJob;
    public static boolean done;
    public static String stageName = "";

    // What it cost, for the log.
    public static long ticks;
    /** Milliseconds from the start of the stages to done, -1 until then. */
    public static long doneMillis = -1;
    /**
     * Includes ticks that only did weapon-stage work.
     */
    public static long longestTickNanos;
    public static long mapBytes;
    public static int mapsSent, stylesSent, kitsBuilt;

    /**
     * Called once per client tick. With no local player or no housing found it returns at once,
     * leaving every counter untouched.
     */
    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        if (p == null) return;
        // The worn housing, else the first one in the inventory
        ItemStack h = IronMan43.housing(p);
        if (h.m_41619_()) {
            for (ItemStack s : p.m_150109_().f_35974_) if (IronMan43.isHousing(s)) { h = s; break; }
        }
        if (h.m_41619_()) return;

        // Anything that is not a Mark 50 housing counts as MK85.
        int v = IronMan43.isMk50(h) ? SuitVariant43.MK50 : SuitVariant43.MK85;
        // Once this suit is ready, look about once a second for the other suit nearby and warm that one too
        if (VARIANT_DONE[v]) {
            // scanTicks only counts while this suit is done, so the first scan is on its first
            // such tick, then on counts 21, 41 and so on; the answer is kept between scans.
            if (++scanTicks % 20 == 1) otherWanted = otherVariant(mc, p, v);
            // Once the other suit is done as well, v falls back to the worn one, whose stages are
            // skipped.
            if (otherWanted >= 0 && !VARIANT_DONE[otherWanted]) v = otherWanted;
        }

        // A change of suit restarts the stages, unless that suit is already ready
        if (v != variant) {
            variant = v;
            if (VARIANT_DONE[v]) {
                // stage and kitSeg keep their old values; step is not called for a finished suit.
                done = true;
            } else {
                stage = 0;
                kitSeg = 0;
                // The weapon-stage counters are not reset, so its 2,400 ticks are shared by both
                // suits.
                splitSeg = 0;
                splitsDone = false;
                done = false;
                stageName = "start";
                started = System.nanoTime();
            }
        }
        // Both are needed: a finished suit still spends ticks on the weapon stage.
        if (done && weaponTicks >= WEAPON_TICKS) return;

        long t0 = System.nanoTime();
        // Queue a GPU touch for every style texture that became ready since the last tick
        while (!SuitTexture37.FRESH.isEmpty()) GpuWarm43.queueTouch(SuitTexture37.FRESH.poll());
        // The renderers read SuitVariant43.cur, so point it at the suit being warmed for the length of this tick
        int prev = SuitVariant43.cur;
        SuitVariant43.cur = v;
        try {
            // Only the stage code sets it; it makes a started weapon stage stand down for this
            // tick.
            heavy = false;
            if (!done) step(mc, v);
            // stage becomes 1 inside the tick that ran stage 0, so the weapon stage can start on
            // that same tick.
            if (stage > 0 && weaponTicks < WEAPON_TICKS
                    // Once the weapons are started, a tick whose stage already did heavy work does no more
                    && !(heavy && weaponsStarted)) {
                // Counted before the checks below, so the first value they see is 1.
                weaponTicks++;
                // One piece of weapon-stage work per tick, picked by priority and by the tick count
                if (weaponsStarted && (weaponTicks & 1) == 0 && !TexAhead43.done()) TexAhead43.step();
                else if (weaponsStarted && weaponTicks % 3 == 1 && v == SuitVariant43.MK85 && !handsReady) {
                    handsReady = HandPbr43.ready();
                } else if (weaponsStarted && weaponTicks % 3 == 2 && v == SuitVariant43.MK85 && !reactorReady) reactorReady = ReactorPbr43.prewarm();
                else if (weaponsStarted && done && !splitsDone && (v == SuitVariant43.MK50 || handsReady)) splitsDone = splits(v);
                else if (weaponsStarted && GpuWarm43.hasTouches()) GpuWarm43.touchNext();
                else if (weaponsStarted && done && !shieldReady) shieldReady = callHidden("dev.brivilia.ironman43.skill.client.ShieldTex43", "prewarm") || ++shieldTries > HIDDEN_TRIES;
                else if (weaponsStarted && done && !warmsDone && weaponTicks % 4 == 0) warmsDone = warms();
                else weapons();
            }
        } catch (Throwable t) {
            // Give up on this suit rather than fail again every tick; the first draw loads what is missing.
            done = true;
            // variant equals v here. Later ticks still run the weapon stage, since only done is
            // set.
            VARIANT_DONE[variant] = true;
            stageName = "stopped";
            LOGGER.error("Superman Rise: the suit's prewarm stopped (the first K reads what is missing)", t);
        } finally {
            // Restored even when a stage throws, so draws outside the prewarm see the value they
            // set.
            SuitVariant43.cur = prev;
        }
        // Counted for the weapon stage as well as the main one
        ticks++;
        longestTickNanos = Math.max(longestTickNanos, System.nanoTime() - t0);
    }

    /**
     * Runs at most one stage per call; a stage that returns without next() is tried again on the
     * next tick. The arrow cases do not fall through.
     */
    private static void step(Minecraft mc, int v) {
        boolean mk50 = v == SuitVariant43.MK50;
        switch (stage) {
            // Buffers and shaders, and the suit's mesh built on a background thread

            case 0 -> {
                NanoRender43.prewarm(mk50);
                // Only started here; stage 3 waits for it to finish.
                meshJob = CompletableFuture.runAsync(() -> Mk85Mesh43.segsOf(v), Util.m_183991_());
                // The results are ignored; a missing class is skipped.
                callHidden("dev.brivilia.ironman43.hud.IronHudHands43", "prewarm");
                callHidden("dev.brivilia.ironman43.hud.IronText43", "prewarm");

                next("maps");
            }
            // The PBR maps: decoded on a worker, then uploaded a budget at a time over the following ticks.

            case 1 -> {
                // True only when all six maps are uploaded, failed or already present; both lists
                // are in the same order.
                if (maps(mc, mk50 ? new ResourceLocation[]{
                        PbrHelmet43.BODY_ALBEDO_MK50, PbrHelmet43.BODY_NORMAL_MK50, PbrHelmet43.BODY_MRAO_MK50,
                        PbrHelmet43.ALBEDO_MK50, PbrHelmet43.NORMAL_MK50, PbrHelmet43.MRAO_MK50}
                        : new ResourceLocation[]{
                        PbrHelmet43.BODY_ALBEDO, PbrHelmet43.BODY_NORMAL, PbrHelmet43.BODY_MRAO,
                        PbrHelmet43.ALBEDO, PbrHelmet43.NORMAL, PbrHelmet43.MRAO}))
                    next("styles");
            }
            // The style textures, one request at a time.

            case 2 -> {
                if (styles(mk50 ? new ResourceLocation[]{
                        Mk85Render43.TEX_MK50, Mk85Render43.GLOW_MK50,
                        NanoRender43.GRAIN, NanoRender43.PLATES,
                        NanoRender43.MACHINE, NanoRender43.MACHINE_GLOW}
                        : new ResourceLocation[]{
                        Mk85Render43.TEX, Mk85Render43.GLOW,
                        NanoRender43.GRAIN, NanoRender43.PLATES,
                        NanoRender43.MACHINE, NanoRender43.MACHINE_GLOW}))
                    next("nanites");
            }
            // Waits for the nanite preparation and the background mesh build before building their buffers.

            case 3 -> {
                // Waiting ticks leave heavy false, so the weapon stage may use them.
                if (!NanoRender43.prepDone() || (meshJob != null && !meshJob.isDone())) return;
                heavy = true;
                NanoRender43.ensure();
                PbrHelmet43.ready();
                next("helmet buffers");
            }

            case 4 -> {
                heavy = true;
                PbrHelmet43.bodyReady();
                PbrHelmet43.prewarmGpu();
                next("kit");
            }
            case 5 -> {
                // The kit parts, one segment per tick.
                heavy = true;
                if (kits(v)) next("plates");
            }

            case 6 -> {
                heavy = true;
                // False keeps the stage on this step for the next tick.
                if (NanoRender43.prewarmRelief(v)) {
                    NanoRender43.warmReliefReset();
                    next("warm");
                }
            }
            case 7 -> {
                // Pending GPU touches go first, then the relief warm a step per tick.
                heavy = true;
                if (GpuWarm43.hasTouches()) {
                    GpuWarm43.touchNext();
                    // The stage stays here; the relief step waits until no touch is pending.
                    break;
                }
                // Zero means not finished: the step runs again next tick.
                int r = NanoRender43.warmReliefStep();
                if (r != 0) {
                    plateWarm = r > 0;  // negative: the warm could not be done, move on
                    next("hud");
                }
            }
            case 8 -> {
                heavy = true;
                hudWarm = callHidden("dev.brivilia.ironman43.hud.IronHudHands43", "ready");

                // The stage is not advanced; done stops step from being called for this suit.
                done = true;
                VARIANT_DONE[variant] = true;
                stageName = "done";
                doneMillis = (System.nanoTime() - started) / 1_000_000L;
                LOGGER.info("Superman Rise Iron Man: the {} is ready for its first K ({} ms, {} ticks, the longest {} ms; {} maps, {} MB of rows; {} style textures; {} kit parts; plates warmed {}, HUD hands {})",
                        mk50 ? "Mark 50" : "Mark 85", doneMillis, ticks, longestTickNanos / 1_000_000L,
                        mapsSent, mapBytes >> 20, stylesSent, kitsBuilt, plateWarm, hudWarm);
                return;
            }
            default -> {
                done = true;
            }
        }
    }

    /** Which of the two suits have finished their stages. */
    private static final boolean[] VARIANT_DONE = new boolean[SuitVariant43.COUNT];
    private static int otherWanted = -1;
    private static int scanTicks;

    /**
     * The other suit's index if a housing of it is in the player's inventory or worn by another player in the
     * level, otherwise -1.
     */
    private static int otherVariant(Minecraft mc, LocalPlayer p, int v) {
        // There are only two variants, so a housing of a different variant means the other index.
        // The inventory is searched before other players.
        for (ItemStack s : p.m_150109_().f_35974_) if (IronMan43.isHousing(s) && (IronMan43.isMk50(s) ? SuitVariant43.MK50 : SuitVariant43.MK85) != v) return v == SuitVariant43.MK50 ? SuitVariant43.MK85 : SuitVariant43.MK50;
        // Other players count only by the housing they wear; f_91073_ may be null.
        if (mc.f_91073_ != null) for (Player o : mc.f_91073_.m_6907_()) {
            if (o == p) continue;
            ItemStack s = IronMan43.housing(o);
            if (!s.m_41619_() && (IronMan43.isMk50(s) ? SuitVariant43.MK50 : SuitVariant43.MK85) != v) return v == SuitVariant43.MK50 ? SuitVariant43.MK85 : SuitVariant43.MK50;
        }
        return -1;
    }

    /** Moves on to the next stage. */
    private static void next(String name) {
        stage++;
        stageName = name;
    }

    /** How many ticks the weapon stage runs for. */
    static final int WEAPON_TICKS = 2_400;

    /**
     * Weapon renderers and the method to call on each, looked up by name. The first two are called once when the
     * weapon stage starts; the rest are also called in rotation afterwards.
     */
    private static final String[][] WEAPONS = {
            {"dev.brivilia.ironman43.cannon.client.CannonRender43", "prewarm"},
            {"dev.brivilia.ironman43.weapons.client.WeaponsRender43", "prewarm"},
            {"dev.brivilia.ironman43.cannon.client.ClawPbr43", "preload"},
            {"dev.brivilia.ironman43.cannon.client.FinPbr43", "preload"},
            {"dev.brivilia.ironman43.weapons.client.ArrayPbr43", "preload"},
            {"dev.brivilia.ironman43.weapons.client.BladePbr43", "preload"},
            {"dev.brivilia.ironman43.weapons.client.WeaponPbr43", "preload"},
            {"dev.brivilia.ironman43.weapons.client.MissilesPbr43", "preload"}
    };

    private static Method[] weaponCalls;
    private static int weaponTicks;
    /** The blade's warm method, called each turn until it reports true */
    private static Method bladeWarm;

    /** Set when this tick's stage did costly work */
    private static boolean heavy;
    /** Set once the weapon stage has made its first calls */
    private static boolean weaponsStarted;
    private static boolean handsReady;
    private static int weaponTurn;
    public static boolean bladeWarmed;
    public static boolean plateWarm;
    public static boolean hudWarm;

    /**
     * The first call looks every method up once; lookups that fail leave null entries, which
     * invoke skips.
     */
    private static void weapons() {
        if (weaponCalls == null) {
            weaponCalls = new Method[WEAPONS.length];
            for (int i = 0; i < WEAPONS.length; i++) {
                try {
                    weaponCalls[i] = Class.forName(WEAPONS[i][0]).getMethod(WEAPONS[i][1]);
                } catch (Throwable ignored) {
                }
            }
            try {
                bladeWarm = Class.forName("dev.brivilia.ironman43.weapons.client.BladePbr43").getMethod("warm");
            } catch (Throwable ignored) {
            }
            // No blade warm method means nothing to wait for
            if (bladeWarm == null) bladeWarmed = true;
        }
        // The first turn calls every entry once and starts the texture read-ahead
        if (!weaponsStarted) {
            weaponsStarted = true;
            for (Method m : weaponCalls) invoke(m);
            TexAhead43.start();
            return;
        }
        // The turn the blade finishes warming does nothing else
        if (!bladeWarmed && bladeWarm != null) {
            try {
                bladeWarmed = Boolean.TRUE.equals(bladeWarm.invoke(null));
            } catch (Throwable ignored) {
                // A throwing warm is treated as finished and not called again.
                bladeWarmed = true;
            }
            if (bladeWarmed) return;
        }
        // Two entries per turn, rotating over those after the first two
        int n = weaponCalls.length - 2;
        for (int k = 0; k < 2 && n > 0; k++) invoke(weaponCalls[2 + weaponTurn++ % n]);
    }

    private static void invoke(Method m) {
        if (m != null) try {
            m.invoke(null);
        } catch (Throwable ignored) {
            // A missing or failing warm call is skipped
        }
    }

    /**
     * Reaches non-public static methods without arguments. Any result but Boolean.FALSE counts as
     * success, null from a void method included; a missing class or method, or a throw, gives
     * false.
     */
    private static boolean callHidden(String cls, String name) {
        try {
            Method m = Class.forName(cls).getDeclaredMethod(name);
            m.setAccessible(true);
            Object r = m.invoke(null);
            return !Boolean.FALSE.equals(r);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Works through the maps strictly in order: a map's decode starts only once the one before is
     * uploaded, failed or already present. Returns true when none is left.
     */
    private static boolean maps(Minecraft mc, ResourceLocation[] maps) {
        for (ResourceLocation r : maps) {
            MapJob j = JOBS.get(r);
            if (j == null) {
                // Already a PbrHelmet43.MipTexture under this location: nothing to read ahead.
                if (mc.m_91097_().m_174786_(r, null) instanceof PbrHelmet43.MipTexture) {
                    continue;
                }
                j = new MapJob();
                JOBS.put(r, j);
                ResourceManager rm = mc.m_91098_();
                j.decode = CompletableFuture.supplyAsync(() -> {
                    try {
                        return TexPump43.decode(rm, r);
                    } catch (IOException e) {
                        throw new CompletionException(e);
                    }
                }, Util.m_183991_());
                // Starting a decode ends the tick's map work.
                return false;
            }
            if (j.failed) continue;
            if (j.tex == null || !j.tex.done()) {
                if (j.tex == null) {
                    // Decode still running: nothing else happens this tick.
                    if (!j.decode.isDone()) return false;
                    try {
                        j.tex = TexPump43.register(r, j.decode.join(), 7, 4.0f);
                    } catch (Throwable t) {
                        j.failed = true;
                        LOGGER.warn("Superman Rise: the map {} could not be read ahead (the first K reads it)", r, t);
                        continue;
                    }
                }
                heavy = true;
                // Counts the budget less what pump returns: a return of 4 MiB adds 12 MiB.
                mapBytes += BUDGET - j.tex.pump(BUDGET);
                // Counted once, on the tick the upload completes.
                if (j.tex.done()) mapsSent++;
                return false;
            }
        }
        return true;
    }

    /**
     * Completes the upload of a map that was read ahead, waiting for its decode if needed. Returns whether the map
     * is now fully uploaded; false if it was never read ahead or could not be used.
     */
    static boolean finish(ResourceLocation r) {
        // Blocks the calling thread on the decode if it has not finished, then uploads the rest
        // without a budget.
        MapJob j = JOBS.get(r);
        if (j == null || j.failed) return false;
        try {
            if (j.tex == null) j.tex = TexPump43.register(r, j.decode.join(), 7, 4.0f);
            j.tex.pump(Integer.MAX_VALUE);
            return j.tex.done();
        } catch (Throwable t) {
            // Marked so that later calls and maps() skip it.
            j.failed = true;
            LOGGER.warn("Superman Rise: the map {} read ahead could not be used (read again now)", r, t);
            return false;
        }
    }

    private static boolean styles(ResourceLocation[] list) {
        // One texture at a time: the first that is neither ready nor failed is requested and the tick ends.
        for (ResourceLocation r : list) {
            if (SuitTexture37.ready(r) || SuitTexture37.failed(r)) continue;
            // A changed lazyBands after a refused request still counts as heavy work.
            long bands = SuitTexture37.lazyBands;
            if (SuitTexture37.request(r)) {
                stylesSent++;
                heavy = true;
            } else if (SuitTexture37.lazyBands != bands) {
                heavy = true;
            }
            return false;
        }
        // Every texture is ready or failed.
        return true;
    }

    /**
     * Warm methods called by name, one per turn, until each has answered something other than false or cannot be
     * found.
     */
    private static final String[][] WARMS = {
            {"dev.brivilia.ironman43.flight.client.WingPbr43", "warm"},
            {"dev.brivilia.ironman43.flight.client.BoosterPbr43", "warm"},
            {"dev.brivilia.ironman43.weapons.client.WeaponPbr43", "warm"},
            {"dev.brivilia.ironman43.cannon.client.ClawPbr43", "warm"},
            {"dev.brivilia.ironman43.cannon.client.FinPbr43", "warm"},
            {"dev.brivilia.ironman43.weapons.client.ArrayPbr43", "warm"},
            {"dev.brivilia.ironman43.client.PbrBodyGpu43", "warmTear"},
            {"dev.brivilia.ironman43.client.ReactorPbr43", "warm"},
            {"dev.brivilia.ironman43.laser.client.LaserRender43", "prewarm"}
    };
    /** Entries already finished. */
    private static final boolean[] WARMED = new boolean[WARMS.length];
    private static int warmTurn;

    /**
     * Resumes after the entry called last time; one call per turn. Returns true only when a pass
     * finds every entry finished. With 9 entries, entries 0 and 1 finished and warmTurn 0, it
     * calls entry 2 and sets warmTurn to 3.
     */
    private static boolean warms() {
        int k = 0;
        while (k < WARMS.length) {
            int i = (warmTurn + k) % WARMS.length;
            if (WARMED[i]) {
                k++;
                continue;
            }
            // May equal WARMS.length; the modulo above wraps it.
            warmTurn = i + 1;
            try {
                // Looked up again on every call.
                Method m = Class.forName(WARMS[i][0]).getMethod(WARMS[i][1]);
                boolean finished = !Boolean.FALSE.equals(m.invoke(null));
                WARMED[i] = finished;
            } catch (Throwable t) {
                // A missing class or method, or a failing call, is not retried
                WARMED[i] = true;
            }
            return false;
        }
        return true;
    }

    private static int splitSeg;
    private static boolean reactorReady;
    private static boolean splitsDone;
    private static boolean shieldReady;
    private static boolean warmsDone;
    private static final int HIDDEN_TRIES = 200;
    private static int shieldTries;

    private static boolean splits(int v) {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segsOf(v);
        // No segments, or the base not ready, counts as finished: the splits are skipped rather
        // than waited for.
        if (segs == null || !PbrBodyGpu43.baseReady()) return true;
        // Only segments 0 to 3 are looked at. Segments without pbrQuads or tan are passed over
        // without using up the turn.
        while (splitSeg < segs.length && splitSeg <= 3) {
            Mk85Mesh43.Seg s = segs[splitSeg++];
            if (s == null || s.pbrQuads == null || s.tan == null) continue;
            // One segment per turn; part 2 also gets its first-person split
            PbrBodyGpu43.restSplit(s, Mk85Render43.formedQuads(s, s.restQuads, false), Mk85Render43.formedQuads(s, null, true));
            if (s.part == 2) PbrBodyGpu43.fpSplit(s, Mk85Render43.formedQuads(s, null, false), Mk85Render43.formedQuads(s, null, true));
            return false;
        }
        return true;
    }

    private static boolean kits(int v) {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segsOf(v);
        // As in splits: no segments, or PbrBodyGpu43 not ready, ends the kit stage with nothing
        // built.
        if (segs == null || !PbrBodyGpu43.ready()) return true;
        // Only segments 0 to 3; kitSeg carries the position across ticks and is reset when the
        // suit changes.
        while (kitSeg < segs.length && kitSeg <= 3) {
            Mk85Mesh43.Seg s = segs[kitSeg++];
            if (s == null || s.pbrQuads == null || s.tan == null) continue;
            // One segment's CPU mask per turn
            PbrBodyGpu43.cpuMask(s);
            kitsBuilt++;
            return false;
        }
        return true;
    }
}
