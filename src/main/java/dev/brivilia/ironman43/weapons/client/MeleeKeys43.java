package dev.brivilia.ironman43.weapons.client;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.ExtraClient24;
import dev.brivilia.ironman43.weapons.IronManWeapons43;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The melee key: a tap on V toggles the melee weapon (stows the live one, or forms the
 * selected one), a hold opens the melee wheel. The attack button charges the heavy strike
 * or the anchor while a blade is out.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class MeleeKeys43 {

    // --- the melee combo / wheel model ---
    public static final int HOLD_T = 6;
    public static final int BLADE = 0, KATAR = 1, RAMS = 2, MALLET = 3;
    static final String[] IDS = {"BLADE", "KATAR", "RAMS", "MALLET"};
    public static final String[] NAMES = {"ENERGY BLADE", "KATAR", "BATTERING RAMS", "POWER MALLET"};
    private static final String FILE = "brivilia-ironman-keys.properties";
    /** kind you favor; updated by the in-game wheel */
    static int selected = BLADE;
    private static boolean loaded;

    private MeleeKeys43() { }

    /** kind you favor, loaded from disk */
    public static int selected() {
        load();
        return selected;
    }

    public static String selectedName() {
        return NAMES[selected()];
    }

    /** the melee kind currently out, or -1 when no blade is formed */
    static int current(WeaponsVis43 me) {
        if (me != null && me.blade) {
            // If several flags are set, rams win, then katar, then mallet; only blade alone means
            // BLADE.
            return me.ram ? RAMS : me.katar ? KATAR : me.mallet ? MALLET : BLADE;
        }
        return -1;
    }

    static final int NONE = 0, TAP = 1, HOLD = 2;

    /** Tap/hold detector for a single key. */
    static final class Hold {
        private int held;
        private boolean latch;

        /**
         * One call per tick. A press and release that both land inside one tick give TAP at once.
         * A press still down for HOLD_T ticks gives HOLD: held is 1 on the press tick, so five
         * more down ticks reach 6.
         */
        int step(boolean began, boolean down, boolean usable) {
            // After a HOLD the key stays latched until it is released, so a long hold opens the
            // wheel once and never also ends in a tap.
            if (latch) {
                if (!down) latch = false;
                held = 0;
                return NONE;
            }
            if (held == 0) {
                if (began && usable) {
                    held = 1;
                    if (!down) { // released right away = a tap
                        held = 0;
                        return TAP;
                    }
                    return NONE;
                }
                return NONE;
            }
            if (down && usable) {
                if (++held >= HOLD_T) {
                    held = 0;
                    latch = true;
                    return HOLD; // hold = the wheel
                }
                return NONE;
            }
            // A release after any down time shorter than HOLD_T is a tap. Losing `usable` while
            // down also lands here, and with `down` still true the press is dropped without a tap.
            boolean tap = !down && held < HOLD_T && usable;
            held = 0;
            return tap ? TAP : NONE;
        }

        void clear() {
            held = 0;
            latch = false;
        }
    }

    /** V machine */
    static final Hold V = new Hold();
    /** H machine */
    static final Hold H = new Hold();

    /** key presses this tick (set by the input events) */
    private static boolean vEdge, jEdge, nEdge;
    /** V was down on the last tick */
    private static boolean lastV;
    /** attack button was down on the last tick */
    private static boolean lastRmb;
    /** a charge press is being held */
    private static boolean rmbDown;
    /** the press started as an anchor press */
    private static boolean rmbAnchor;
    /** anchor already planted on this held press (one plant per press) */
    private static boolean rmbPlanted;
    /** time when the press began */
    private static double rmbAt;
    /** last seen value of `arrayAsks` */
    private static long lastArrayAsks = -1L;
    private static Field arrayAsksField;
    private static boolean arrayLooked;
    /** the level seen last tick; a change resets all input state */
    private static Object lastLevel;

    // --- qa seam + observable counters ---
    public static boolean qaHoldV;
    public static boolean qaTapV;
    /** qa: act as if the attack button is held */
    public static boolean qaRmb;
    public static long vTaps;
    public static long wheelOpens;
    public static long picks;
    public static long forms;
    public static long stows;
    public static long heavies;
    public static long anchors;
    public static long hints;
    public static long rmbBlocked;
    public static long arrayForms;
    public static String lastHint = "";

    /** keyboard press edges only; consumed by the next tick */
    @SubscribeEvent
    public static void ironmanMeleeKey(InputEvent.Key e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || e.getAction() != 1) return;
        int k = e.getKey(), s = e.getScanCode();
        // Edges are OR-ed so several presses between two ticks count as one. Action 1 is the GLFW
        // press action, so repeats and releases are ignored.
        vEdge |= ClientEvents.PUNCH.m_90832_(k, s);
        jEdge |= ClientEvents.GRAB.m_90832_(k, s);
        nEdge |= ExtraClient24.RUN.m_90832_(k, s);
    }

    /** mouse button press edges only; consumed by the next tick */
    @SubscribeEvent
    public static void ironmanMeleeMouse(InputEvent.MouseButton.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || e.getAction() != 1) return;
        int b = e.getButton();
        vEdge |= ClientEvents.PUNCH.m_90830_(b);
        jEdge |= ClientEvents.GRAB.m_90830_(b);
        nEdge |= ExtraClient24.RUN.m_90830_(b);
    }

    /** blocks the vanilla use-item action while a melee weapon is out */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ironmanMeleeUse(InputEvent.InteractionKeyMappingTriggered e) {
        if (!e.isUseItem()) return;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || !IronManWeapons43.armed(p)) return;
        WeaponsVis43 v = WeaponsVis43.get(p.m_19879_());
        // Any nonzero blade mode cancels the use action and its swing, not just the charge mode.
        if (v != null && v.bladeMode(WeaponsVis43.now()) != 0) {
            e.setCanceled(true);
            e.setSwingHand(false);
            rmbBlocked++;
        }
    }


    static boolean hTap(boolean began, boolean down, boolean usable) {
        return H.step(began, down, usable) == TAP;
    }

    /**
     * Edge consume + the V machine. `act` = the player may act (no screen etc.).
     */
    static void tick(Minecraft mc, LocalPlayer p, WeaponsVis43 me, double now, boolean act) {
        load();
        // a new level starts from a clean input state
        if (lastLevel != mc.f_91073_) {
            lastLevel = mc.f_91073_;
            reset();
        }
        boolean vKey = ClientEvents.PUNCH.m_90857_() || qaHoldV;
        // qaTapV forces a press edge and, via `down` below, an immediate release, so the machine
        // reports a one-tick tap.
        boolean began = vEdge || (vKey && !lastV) || qaTapV;
        boolean down = vKey && !qaTapV;
        lastV = vKey;
        boolean j = jEdge, n = nEdge;
        // Edges are consumed every tick, whether or not V.step could use them.
        jEdge = nEdge = vEdge = false;
        qaTapV = false;

        int v = V.step(began, down, act);
        if (v == TAP) {
            vTaps++;
            tap(p, me, now);
        } else if (v == HOLD) {
            wheelOpens++;
            MeleeWheel43.open(mc);
        }

        // the old keys now only show a hint
        if (act && j) hint(p, "hud.brivilia.ironman43w.moved_j");
        else if (act && n) hint(p, "hud.brivilia.ironman43w.moved_n");

        rightButton(mc, p, me, now, act);

        // array requests from the cannon module; the first read only records the value
        long asks = arrayAsks();
        if (asks != lastArrayAsks) {
            boolean seen = lastArrayAsks >= 0;
            // The new count is recorded even when no array is formed, so a request made while
            // unable to act is dropped rather than queued.
            lastArrayAsks = asks;
            if (seen && act && !me.array) {
                WeaponsClient43.toggleArray(p, me, now);
                arrayForms++;
            }
        }
    }

    /** tap = stow the present form; with nothing out the tap forms the selected kind. */
    static void tap(LocalPlayer p, WeaponsVis43 me, double now) {
        int cur = current(me);
        if (cur >= 0) {
            stows++;
            switch (cur) {
                case KATAR -> WeaponsClient43.toggleKatar(p, me, now, false);
                case RAMS -> WeaponsClient43.toggleRams(p, me, now);
                case MALLET -> WeaponsClient43.toggleMallet(p, me, now, false);
                default -> WeaponsClient43.toggleBlades(p, me, now);
            }
        } else {
            form(p, me, now, selected);
        }
    }

    /** Bring a kind to the hand; the same form again is a no-op. */
    static void form(LocalPlayer p, WeaponsVis43 me, double now, int kind) {
        // Forming the kind already out does nothing and is not counted in forms.
        if (current(me) == kind) return;
        forms++;
        switch (kind) {
            case KATAR -> WeaponsClient43.toggleKatar(p, me, now, true);
            case RAMS -> WeaponsClient43.toggleRams(p, me, now);
            case MALLET -> WeaponsClient43.toggleMallet(p, me, now, true);
            default -> WeaponsClient43.toggleBlades(p, me, now);
        }
    }

    /**
     * wheel pick: remember the kind, show it, and if the armor is worn and the player is
     * alive, form it right away.
     */
    static void pick(int kind) {
        // Out-of-range kinds are ignored before anything is changed or saved.
        if (kind < 0 || kind > MALLET) return;
        // Loading first means a later lazy load cannot overwrite this pick with the file's value.
        load();
        selected = kind;
        save();
        picks++;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null) return;
        p.m_5661_(Component.m_237110_(
                "hud.brivilia.ironman43w.melee_picked",
                new Object[]{Component.m_237115_("gui.brivilia.ironman43v_wheel.k" + kind)}), true);
        // The pick is announced and saved even when the kind cannot be formed now.
        if (IronManWeapons43.armed(p) && p.m_6084_()) {
            WeaponsVis43 me = WeaponsVis43.of(p.m_19879_());
            form(p, me, WeaponsVis43.now(), kind);
        }
    }

    /**
     * Attack button, tick-polled: a held press charges the heavy strike, or with rams on the
     * ground plants the anchor and strikes on release.
     */
    static void rightButton(Minecraft mc, LocalPlayer p, WeaponsVis43 me, double now, boolean act) {
        // No press is seen while f_91080_ is set, and such a tick also counts as a release.
        boolean key = (mc.f_91066_.f_92095_.m_90857_() || qaRmb) && mc.f_91080_ == null;
        boolean press = key && !lastRmb;
        lastRmb = key;
        if (!rmbDown) {
            // A charge starts only on a fresh press edge, in blade mode 2, with firing not
            // refused.
            if (press && act && me.bladeMode(now) == 2
                    && !WeaponsClient43.refuseFiring(p, now)) {
                rmbDown = true;
                rmbAt = now;
                // Anchor or heavy is decided once, at the press; landing or taking off later does
                // not switch the mode.
                rmbAnchor = me.ram && p.m_20096_();
                rmbPlanted = false;
            }
            return;
        }
        double held = now - rmbAt;
        if (act && me.blade) {
            if (key) {
                if (rmbAnchor) { // plant once per press
                    // 8 is measured in the units of WeaponsVis43.now(); the same threshold gates
                    // heavy, plant and both gauge fills.
                    if (!rmbPlanted && held >= 8 && p.m_20096_()) {
                        WeaponsClient43.anchorPlant(p, me, now);
                        // Counts as planted only if the plant actually set me.anchor. Otherwise
                        // the next held tick tries again.
                        rmbPlanted = me.anchor;
                    }
                } else {
                    // -1E09 marks "not charging"; the charge start is stamped once, at the first
                    // tick past the threshold.
                    if (held >= 8 && me.heavyChargeAt == -1E09)
                        me.heavyChargeAt = now;
                }
                return;
            }
            rmbDown = false;
            me.heavyChargeAt = -1E09;
            if (rmbAnchor) { // release of a planted anchor = the strike
                // The strike needs the anchor still set and anchorEndAt still unset at release. A
                // plain release before the plant does nothing.
                if (rmbPlanted && me.anchor && me.anchorEndAt == -1E09) {
                    WeaponsClient43.anchorStrike(p, me, now);
                    anchors++;
                }
            } else if (held >= 8 && me.bladeMode(now) == 2) {
                WeaponsClient43.heavy(p, me, now);
                heavies++;
            }
        } else {
            rmbDown = false;
            me.heavyChargeAt = -1E09;
            if (rmbPlanted) WeaponsClient43.anchorLift(me, now);
        }
    }

    /**
     * The HUD gauge: { kind, fill }; kind 0 = nothing, 1 = the heavy hold, 2 = the anchor.
     */
    public static float[] charge() {
        Minecraft mc = Minecraft.m_91087_();
        if (!rmbDown || mc.f_91074_ == null) return new float[]{0, 0};
        double now = WeaponsVis43.now();
        double held = now - rmbAt;
        if (rmbAnchor) {
            WeaponsVis43 me = WeaponsVis43.get(mc.f_91074_.m_19879_());
            if (rmbPlanted && me != null && me.anchor)
                return new float[]{2, 0.15f + 0.85f * me.anchorCharge(now)};
            // Before the plant the anchor gauge climbs only to 0.15, e.g. held 4 gives 0.075. The
            // plant's own charge then fills the remaining 0.85.
            return new float[]{2, (float) Math.min(0.15, 0.15 * held / 8)};
        }
        // Heavy gauge: held 4 gives 0.5 and is capped at 1 from 8 on.
        return new float[]{1, (float) Math.min(1, held / 8)};
    }

    /** qa seam: one tap on a kind; stows when that form is already out. */
    public static void qaToggle(int kind) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || kind < 0 || kind > MALLET) return;
        load();
        // The QA selection is kept in memory only and never saved.
        selected = kind;
        switch (kind) {
            case KATAR -> WeaponsClient43.nPresses++;
            case RAMS -> WeaponsClient43.jPresses++;
            case MALLET -> { WeaponsClient43.jPresses++; WeaponsClient43.shiftJPresses++; }
            default -> WeaponsClient43.vPresses++;
        }
        WeaponsVis43 me = WeaponsVis43.of(p.m_19879_());
        double now = WeaponsVis43.now();
        if (current(me) == kind) tap(p, me, now);
        else form(p, me, now, kind);
    }

    /** qa seam: start a run from a clean state. */
    public static void qaReset() {
        // Marking the file as loaded keeps a later load() from replacing these defaults.
        loaded = true; // skip the config file, use the defaults
        selected = BLADE;
        qaRmb = qaTapV = qaHoldV = lastRmb = lastV = false;
        reset();
    }

    /** action-bar hint naming the V key */
    static void hint(LocalPlayer p, String key) {
        hints++;
        lastHint = key;
        p.m_5661_(Component.m_237110_(key, new Object[]{ClientEvents.PUNCH.m_90863_()}), true);
    }

    /**
     * The cannon module's `arrayAsks` counter, looked up reflectively once; 0 when the
     * module or field is missing.
     */
    static long arrayAsks() {
        // The lookup is tried once. Any failure, including link errors, leaves the field null for
        // the rest of the run.
        if (!arrayLooked) {
            arrayLooked = true;
            try {
                arrayAsksField = Class.forName(
                        "dev.brivilia.ironman43.cannon.client.CannonClient43")
                        .getField("arrayAsks");
            } catch (Throwable missing) {
                arrayAsksField = null;
            }
        }
        if (arrayAsksField == null) return 0;
        try {
            // A static field, so no instance is passed. A non-long field or access failure reads
            // as 0.
            return arrayAsksField.getLong(null);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** clears all held input state */
    static void reset() {
        V.clear();
        H.clear();
        nEdge = jEdge = vEdge = false;
        rmbPlanted = false;
        rmbDown = false;
        lastArrayAsks = -1L;
    }

    // ---- selected melee kind, stored in the config dir ----

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    static void load() {
        if (loaded) return;
        // A missing, unreadable or malformed file leaves the BLADE default.
        loaded = true; // one try per boot whether or not the read succeeds
        Properties p = new Properties();
        try {
            Path f = file();
            if (Files.exists(f)) {
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    p.load(r);
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        String id = p.getProperty("melee", IDS[BLADE]);
        for (int i = 0; i < IDS.length; i++) {
            // Matching ignores case and surrounding spaces. An unknown id leaves `selected`
            // unchanged.
            if (IDS[i].equalsIgnoreCase(id.trim())) selected = i;
        }
    }

    static void save() {
        Properties p = new Properties();
        p.setProperty("melee", IDS[selected]);
        // A failed write is ignored; the choice still holds for this session.
        try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
            p.store(w, "Iron Man: the melee weapon V forms (BLADE, KATAR, RAMS, MALLET)");
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
