package dev.brivilia.combo40;

import com.mojang.blaze3d.platform.InputConstants;

import dev.brivilia.client.ClientPowers;
import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.combo24.Combo24Net;
import dev.brivilia.uplift37.Uplift37Client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of the combo wheel: the M key and the hold-to-open wheel.
 *
 * <p>M has to tell a tap from a hold:
 *
 * <ul>
 *   <li>a short press and release is a tap and performs the selected entry;</li>
 *   <li>the wheel opens once M has been down for {@link #HOLD_SECONDS}.</li>
 * </ul>
 *
 * <p>Everything here runs on the client thread; {@link #press} is reached
 * through Combo24Client's press hook.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class ComboWheelClient40 {
    /**
     * Same logger name as ComboWheel40, so both classes log under one category.
     */
    private static final Logger LOG = LogManager.getLogger("brivilia/combowheel40");

    /** How long M has to be held before the wheel opens. */
    public static final double HOLD_SECONDS = 0.3;

    public static final ResourceLocation ICON_COMBO;
    public static final ResourceLocation ICON_UPLIFT;
    public static final ResourceLocation ICON_UPLIFT_COMBO;

    static {
        ICON_COMBO = new ResourceLocation("brivilia", "textures/gui/combo40/combo.png");
        ICON_UPLIFT = new ResourceLocation("brivilia", "textures/gui/combo40/uplift.png");
        ICON_UPLIFT_COMBO = new ResourceLocation("brivilia", "textures/gui/combo40/uplift_combo.png");
    }

    /** A press is waiting for its tap/hold to be decided. */
    private static boolean pending;
    /**
     * System.nanoTime, which is only good for measuring the hold duration, not wall time.
     */
    private static long pressNanos;
    /** One migration pass per session, once the options are there. */
    private static boolean migrationChecked;

    /**
     * The wheel closed while the key was still held: presses are repeats of
     * that hold until the key reads up or is released.
     */
    private static boolean waitRelease;

    public static int presses;
    public static int taps;
    public static int wheelOpens;
    /** Presses that did nothing: a repeat during a hold-through, a second press, or an open screen. */
    public static int ignoredPresses;
    /** Times the old K binding was cleared. */
    public static int keyMigrations;
    public static String lastMigration = "";

    private ComboWheelClient40() {}

    /**
     * M went down. Arms the tap/hold decision; ignored while a press is already
     * pending or a screen is open.
     */
    public static void press() {
        // Still held from a wheel that just closed: a repeat, unless QA pins the key up.
        if (waitRelease) {
            // Only a key pinned up by QA ends the hold-through here; with the real key, the tick
            // or the release event ends it.
            if (qaKeyDown == 0) {
                waitRelease = false;
            } else {
                repeatsAfterClose++;
                ignoredPresses++;
                return;
            }
        }
        // Any further press while one is pending is ignored, so the tap/hold clock is never
        // restarted.
        if (pending || Minecraft.m_91087_().f_91080_ != null) {
            ignoredPresses++;
            return;
        }
        pending = true;
        pressNanos = System.nanoTime();
        presses++;
    }

    /**
     * The live state of the combo key, polled from the window rather than read
     * from the key mapping. {@link #qaKeyDown} overrides it.
     *
     * @return 1 = down, 0 = up, -1 = no window/key to poll
     */
    public static int keyState() {
        // Any positive pin reads as down.
        if (qaKeyDown >= 0) return qaKeyDown > 0 ? 1 : 0;
        Minecraft mc = Minecraft.m_91087_();
        InputConstants.Key k = Combo24Client.COMBO.getKey();
        // -1 without a window, without a key, or for a negative key code.
        if (mc.m_91268_() == null || k == null || k.m_84873_() < 0) return -1;
        long w = mc.m_91268_().m_85439_();
        // Codes beyond GLFW's key or mouse-button range, and other key types, cannot be polled and
        // read -1.
        if (k.m_84868_() == InputConstants.Type.KEYSYM && k.m_84873_() <= GLFW.GLFW_KEY_LAST) {
            return InputConstants.m_84830_(w, k.m_84873_()) ? 1 : 0;
        }
        if (k.m_84868_() == InputConstants.Type.MOUSE && k.m_84873_() <= GLFW.GLFW_MOUSE_BUTTON_LAST) {
            return GLFW.glfwGetMouseButton(w, k.m_84873_()) == GLFW.GLFW_PRESS ? 1 : 0;
        }
        return -1;
    }

    /**
     * The wheel closed. Arms the hold-through if the poll reads the key down -
     * or, when the key cannot be polled, if a press closed the wheel.
     */
    static void wheelClosed(boolean byPress) {
        int s = keyState();
        // With no poll, only a press-close arms it: s = -1 and byPress gives true, s = -1 without
        // byPress gives false.
        waitRelease = s > 0 || (byPress && s < 0);
    }

    /** A press is armed and waiting to be decided. */
    public static boolean pending() {
        return pending;
    }

    /**
     * Decides a pending press once per client tick, after the one-time key
     * migration and the hold-through check. Without a player or a world the
     * press is dropped.
     */
    @SubscribeEvent
    public static void wheelTick(TickEvent.ClientTickEvent e) {
        // START only, so a pending press is decided at most once per tick.
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // One-time K migration, deferred until the options exist.
        if (!migrationChecked && mc.f_91066_ != null) {
            migrationChecked = true;
            migrateKeys(false);
        }
        // The hold-through ends as soon as the key reads up.
        if (waitRelease && keyState() == 0) waitRelease = false;
        if (!pending) return;
        LocalPlayer p = mc.f_91074_;
        // The press is dropped outright; no tap is performed.
        if (p == null || mc.f_91073_ == null) {
            pending = false;
            return;
        }
        decide(comboKeyDown());
    }

    /** Whether the combo key is still down; {@link #qaKeyDown} pins that state. */
    private static boolean comboKeyDown() {
        if (qaKeyDown >= 0) return qaKeyDown > 0;
        return Combo24Client.COMBO.m_90857_();
    }

    /** The combo key came up. */
    @SubscribeEvent
    public static void keyEvent(InputEvent.Key e) {
        if (e.getAction() != GLFW.GLFW_RELEASE) return;
        if (Combo24Client.COMBO.m_90832_(e.getKey(), e.getScanCode())) {
            released();
        }
    }

    /** The mouse-bound combo key came up. */
    @SubscribeEvent
    public static void mouseEvent(InputEvent.MouseButton.Post e) {
        if (e.getAction() != GLFW.GLFW_RELEASE) return;
        if (Combo24Client.COMBO.m_90830_(e.getButton())) {
            released();
        }
    }

    /**
     * M came up: ends a hold-through, then decides a pending press as released
     * when no screen is open.
     */
    private static void released() {
        // While QA pins the key, release events do not end the hold-through.
        if (waitRelease && qaKeyDown < 0) {
            waitRelease = false;
            // Drain the clicks the held key left behind while the wheel was open.
            while (Combo24Client.COMBO.m_90859_()) repeatsAfterClose++;
        }
        // With a screen open the press stays pending; the next tick decides it from the key state.
        if (pending && Minecraft.m_91087_().f_91080_ == null) releaseNow();
    }

    /** Presses swallowed as repeats of a hold that outlived the wheel. */
    public static int repeatsAfterClose;

    private static void releaseNow() {
        Minecraft mc = Minecraft.m_91087_();
        // Only with a world, and not while QA pins the key down.
        if (mc.f_91074_ != null && mc.f_91073_ != null && qaKeyDown <= 0) decide(false);
    }

    /**
     * One decision on the measured hold duration: a release is a tap when it
     * came soon enough, a hold long enough opens the wheel.
     */
    private static void decide(boolean down) {
        Minecraft mc = Minecraft.m_91087_();
        double held = (System.nanoTime() - pressNanos) / 1e9;
        if (!down) {
            pending = false;
            // A release up to half again the hold time still counts as a tap.
            if (held < HOLD_SECONDS * 1.5) {
                taps++;
                ComboWheel40.perform();
            }
            // else: held too long for a tap - nothing happens.
            return;
        }
        if (held >= HOLD_SECONDS) {
            // Cleared even when a screen is open, so that hold is dropped without opening the
            // wheel.
            pending = false;
            if (mc.f_91080_ == null) {
                wheelOpens++;
                mc.m_91152_(new ComboWheelScreen40());
            }
            return;
        }
        // Still held and below the threshold: keep waiting.
    }

    /** QA hook: pins the combo key state - 1 down, 0 up, -1 reads the real key. */
    public static int qaKeyDown = -1;

    /** Whether {@link #press} is installed as Combo24Client's press hook. */
    public static boolean hooked;

    /**
     * Writes the options file when something changed.
     */
    public static boolean migrateKeys(boolean force) {
        return migrateKeys(force, true);
    }

    /**
     * Unbinds the Uplift key when it still sits on K, once; the done flag is
     * persisted. {@code force} runs it again, {@code save} writes the options.
     */
    public static boolean migrateKeys(boolean force, boolean save) {
        // keysMigrated() loads the wheel file on first use.
        if (!force && ComboWheel40.keysMigrated()) {
            lastMigration = "already";
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean changed = false;
        InputConstants.Key key = Uplift37Client.KEY.getKey();
        // Only a keyboard binding on exactly K is cleared; any other binding is left alone.
        if (key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == GLFW.GLFW_KEY_K) {
            Uplift37Client.KEY.m_90848_(InputConstants.f_84822_);
            KeyMapping.m_90854_();
            // With save false the change stays in memory only.
            if (save && mc.f_91066_ != null) mc.f_91066_.m_92169_();
            changed = true;
            keyMigrations++;
        }
        // Marked done even when nothing changed, so K bound again later is not cleared a second
        // time.
        ComboWheel40.markKeysMigrated();
        lastMigration = changed ? "unbound-k" : "nothing";
        LOG.info("Combo wheel: key migration {}", lastMigration);
        return changed;
    }

    static void hookComboKey() {
        // Reflective, so Combo24Client does not depend on this module.
        try {
            // getField finds public fields only; the field must be static (set on null) and accept
            // a Runnable. On failure hooked stays false.
            Combo24Client.class.getField("pressHook").set(null, (Runnable) ComboWheelClient40::press);
            hooked = true;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LOG.warn("Combo wheel: Combo24Client has no pressHook ({}), M keeps starting the combo directly",
                    ex.toString());
        }
    }

    /** Registers the built-in entries and hooks the combo key at client setup. */
    @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class WheelSetup {
        private WheelSetup() {}

        @SubscribeEvent
        public static void registerWheelEntries(final FMLClientSetupEvent e) {
            e.enqueueWork(() -> {
                // Built-ins register before the hook is installed, so the first hooked press
                // already finds entries.
                registerBuiltins();
                hookComboKey();
            });
        }
    }

    /** Can the combo fire right now (suit on, and no combo or uplift in flight). */
    static boolean comboAvailable() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        return p != null && ClientPowers.suited(p) && !Combo24Client.active(p)
                && !Uplift37Client.active(p);
    }

    /**
     * Starts the combo - the same request as the combo key. Nothing without a
     * player, with a screen open, while paused or without the suit; refuses
     * with a message while a combo or an uplift is in flight.
     */
    static void startCombo() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // These refusals are silent; only the busy case below tells the player.
        if (p == null || mc.f_91080_ != null || mc.m_91104_()) return;
        if (!ClientPowers.suited(p)) return;
        if (Combo24Client.active(p) || Uplift37Client.active(p)) {
            p.m_5661_(Component.m_237115_("message.brivilia.combo.busy"), true);
            return;
        }
        Combo24Net.start();
    }

    /**
     * Registers the three built-in entries. {@code uplift} and
     * {@code uplift_combo} register unconditionally and report themselves
     * through their availability rule.
     */
    static void registerBuiltins() {
        // Registration order does not matter: built-ins take their fixed slot in ComboWheel40.
        ComboWheel40.register(ComboWheel40.COMBO, "wheel.brivilia.combo", ICON_COMBO,
                ComboWheelClient40::comboAvailable, ComboWheelClient40::startCombo);
        ComboWheel40.register(ComboWheel40.UPLIFT, "wheel.brivilia.uplift", ICON_UPLIFT,
                () -> Uplift37Client.ready(false), () -> Uplift37Client.trigger(false));
        ComboWheel40.register(ComboWheel40.UPLIFT_COMBO, "wheel.brivilia.uplift_combo", ICON_UPLIFT_COMBO,
                () -> Uplift37Client.ready(true), () -> Uplift37Client.trigger(true));
    }
}
