package dev.brivilia.ironman43.hud;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Nano armour picker HUD: a panel with the suit hologram and one label row
 * per zone. The pick key (Left Alt by default) opens a cursor over it; a
 * click forms / releases a zone, or, with the suit on, moves nanites from a
 * source (the reserve or a part) to a damaged part. A small reactor menu
 * shows while the housing is worn and the suit is retracted.
 *
 * <p>Suit state is read reflectively from NanoParts43 / NanoDamage43 /
 * IronMan43.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronPick43
{
    /**
     * In-game conflict context, Left Alt by default.
     */
    public static final KeyMapping PICK = new KeyMapping("key.brivilia.ironman_pick",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT,
            "key.categories.brivilia");

    /** A release within this time, with no other input, counts as a tap. */
    static final long TAP_NS = 350_000_000L;

    /** Zone names, indexed by zone id. */
    static final String[] NAMES = { "HELMET", "CHEST", "R ARM", "R HAND", "L ARM", "L HAND",
            "R LEG", "R FOOT", "L LEG", "L FOOT" };

    /** Display order of the label rows (zone ids). */
    static final int[] ORDER = { 0, 1, 4, 5, 2, 3, 8, 9, 6, 7 };

    static final int RED = 0xFF7A50;
    static final int WHITE = 0xF2FCFF;
    static final int HI = 0xBDF3FF;
    static final int DIM = 0x8FD3F2;
    static final int AMBER = 0xFFB040;
    static final int CYAN = 0x45D6FF;
    static final int GREEN = 0x5CFF7A;

    // --- reflection (resolved once) ---
    private static Method hologramM, statesM, progressM, sendM, thrustersM, helmetM, glassesM;
    private static Method suitedM, partsM, xferM, sendXferM;
    private static Method wearsM, deployedM, toggleM, glassesSendM;
    private static Method reserveM, autoM, sendAutoM, housingM, mk50M;
    private static boolean looked;

    static void look()
    {
        // Lookups run once; a method not found stays null for the session and its callers fall
        // back to false, 0 or no call.
        if (looked) return;
        looked = true;
        String c = "dev.brivilia.ironman43.NanoParts43";
        hologramM = IronHud43.method(c, "hologram", LivingEntity.class);
        statesM = IronHud43.method(c, "zoneStates", LivingEntity.class);
        progressM = IronHud43.method(c, "zoneProgress", LivingEntity.class, float.class, float[].class);
        sendM = IronHud43.method(c, "sendZone", int.class);
        thrustersM = IronHud43.method(c, "thrusters", LivingEntity.class);
        helmetM = IronHud43.method(c, "helmetOn", LivingEntity.class);
        glassesM = IronHud43.method(c, "glasses", LivingEntity.class);
        String d = "dev.brivilia.ironman43.NanoDamage43";
        suitedM = IronHud43.method(d, "suited", LivingEntity.class);
        partsM = IronHud43.method(d, "parts", LivingEntity.class);
        xferM = IronHud43.method(d, "transfer", LivingEntity.class, float.class, float[].class);
        sendXferM = IronHud43.method(d, "sendTransfer", int.class, int.class);
        String im = "dev.brivilia.ironman43.IronMan43";
        wearsM = IronHud43.method(im, "wearsHousing", LivingEntity.class);
        deployedM = IronHud43.method(im, "deployed", LivingEntity.class);
        toggleM = IronHud43.method("dev.brivilia.ironman43.IronManNet43", "sendToggle");
        glassesSendM = IronHud43.method(c, "sendGlasses");
        // Nanite reserve and the auto-heal flag (read and toggle).
        reserveM = IronHud43.method(d, "reserve", LivingEntity.class);
        autoM = IronHud43.method(d, "auto", LivingEntity.class);
        sendAutoM = IronHud43.method(d, "sendAuto", boolean.class);
        // Which housing the torso wears, and whether it is an MK50.
        housingM = IronHud43.method(im, "housing", LivingEntity.class);
        mk50M = IronHud43.method(im, "isMk50", ItemStack.class);
    }

    /** The suit name for the HUD labels: MARK 50 when the worn housing is an
     *  MK50, otherwise (or on any failure) MARK 85. */
    public static String suitName(LocalPlayer p)
    {
        try
        {
            // Either lookup missing or failing leaves the MARK 85 default.
            if (housingM != null && mk50M != null
                    && Boolean.TRUE.equals(mk50M.invoke(null, housingM.invoke(null, p))))
                return "MARK 50";
        }
        catch (Throwable ignored) {}
        return "MARK 85";
    }

    static int partNanite(LocalPlayer p, long packed, int part)
    {
        // Six part meters packed 7 bits each, part 0 lowest, each 0..127; part 3 reads bits
        // 21..27, e.g. packed = 80L << 21 gives 80 for part 3. With no parts method every part
        // reads 100, so nothing counts as damaged.
        return partsM == null ? 100 : (int) (packed >> (7 * part) & 0x7F);
    }

    /** The 10 zones fold onto their limb / core part (one nanite meter per
     *  part); hand and foot zones share their limb's part. */
    static final int[] ZONE_PART = { 0, 1, 2, 2, 3, 3, 4, 4, 5, 5 };

    /** Part names for the status line, indexed by part. */
    static final String[] PART_SAY = { "HEAD", "CHEST", "R ARM", "L ARM", "R LEG", "L LEG" };

    static long longValue(Method m, LocalPlayer p)
    {
        try
        {
            // Any failure, a null result included, yields 0.
            return m == null ? 0L : (long) m.invoke(null, p);
        }
        catch (Throwable t)
        {
            return 0L;
        }
    }

    static void call(Method m, Object... args)
    {
        try
        {
            if (m != null) m.invoke(null, args);
        }
        catch (Throwable ignored) {}
    }

    static boolean bool(Method m, LocalPlayer p)
    {
        try
        {
            return m != null && Boolean.TRUE.equals(m.invoke(null, p));
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    static int integer(Method m, LocalPlayer p)
    {
        try
        {
            return m == null ? 0 : (int) m.invoke(null, p);
        }
        catch (Throwable t)
        {
            return 0;
        }
    }

    public static boolean available(LocalPlayer p)
    {
        look();
        // A null player is never available; otherwise hologram or suited must report true.
        return p != null && p.m_6084_() && !p.m_5833_()
                && (bool(hologramM, p) || bool(suitedM, p));
    }

    // ---------------- small HUD lifecycle ----------------

    static boolean cursor;     // cursor mode open
    static float grow;         // 0..1 panel grow animation
    static float boot;         // 0..1 panel fade-in
    public static float ringFade; // ring strength in the band layout while the cursor is open
    static int hover = -1;
    static boolean diag;       // suit on: nanite diagnostic mode
    static int selected = -1;  // transfer source: zone id, or RESERVE_SEL
    /**
     * 99 lies outside the zone ids 0..9, so selected < 10 tells a zone pick from the reserve.
     */
    static final int RESERVE_SEL = 99; // sentinel: the reserve is the transfer's source
    /**
     * Source id 6 follows the six parts 0..5.
     */
    static final int RESERVE_SRC = 6;  // the reserve's source id for sendTransfer
    static final int RESERVE_MAX = 4;
    static final float[] RESERVE_RECT = new float[4]; // x0,y0,x1,y1 on screen
    static boolean reserveHover;       // cursor over the reserve chip
    static final float[] AUTO_RECT = new float[4]; // the auto-heal toggle rect
    static boolean autoHover;          // cursor over the auto-heal toggle
    /**
     * Holds the transfer progress, read after the transfer call.
     */
    private static final float[] XT = new float[1];
    /** Reactor menu fade. */
    static float menuA;
    /** Reactor menu row rects: row 0 = suit up, row 1 = glasses. */
    static final float[][] MENU_ROWS = new float[2][4];
    static int menuHover = -1;
    static int pop = -1;       // zone whose pop animation is playing
    static long popAt;
    // --- input: Alt-tap detection ---
    private static boolean altDown, altOther, enteredOnPress;
    private static long altAt, lastNanos;
    /**
     * Per-frame scratch arrays, reused rather than allocated; they hold the states last drawn.
     */
    private static final int[] STATES = new int[10];
    private static final float[] PROG = new float[10];
    private static final float[] C = new float[2];

    /** The hologram's screen rect this frame. */
    static float px0, py0, px1, py1;

    // --- test hooks and counters ---
    public static boolean qaAlt;
    public static float qaU = Float.NaN, qaV = Float.NaN;
    public static boolean qaClick;
    public static long cursorOns, cursorOffs, clicksSent, clicksIgnored, frames;
    public static long mouseCancels, pops;
    /** Diagnostic mode: frames, source selections, transfers sent; reactor
     *  menu frames and clicks. */
    public static long diagFrames, selections, transfersSent, menuFrames, menuClicks;
    /** Reserve source picks. */
    public static long reservePicks;
    /** Auto-heal toggle clicks. */
    public static long autoClicks;
    /** One-shot reactor menu row click (0 = suit up, 1 = glasses). */
    public static int qaMenuClick = -1;
    public static boolean qaReserveClick, qaAutoClick;
    public static int lastHover = -1;
    public static String lastStates = "";
    public static boolean lastAvail;

    private IronPick43()
    {
    }

    /**
     * Key mappings register on the mod bus, apart from the game-bus handlers above.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class IronPickKeys43
    {
        private IronPickKeys43()
        {
        }

        @SubscribeEvent
        public static void ironPickKeys43(RegisterKeyMappingsEvent e)
        {
            e.register(PICK);
        }
    }

    // ---------------- ticks: quick-Alt toggle + lifecycle ----------------

    @SubscribeEvent
    public static void ironPickTick43(TickEvent.ClientTickEvent e)
    {
        // Runs once per tick, in the end phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        boolean avail = p != null && mc.f_91073_ != null && available(p);
        lastAvail = avail;
        long now = System.nanoTime();

        // An open screen counts as the key being up, so a press under a screen never enters and a
        // hold that meets a screen reads as a release.
        boolean down = (PICK.m_90857_() || qaAlt) && mc.f_91080_ == null;
        if (down && !altDown)
        {
            altAt = now;
            altOther = false;
            enteredOnPress = false;
            if (!cursor && avail)
            {
                enter(mc);
                enteredOnPress = true;
            }
        }
        else if (!down && altDown && cursor)
        {
            // A short clean tap that opened the cursor leaves it open; a hold,
            // a chord, or a tap while it was already open closes it.
            boolean tap = now - altAt < TAP_NS && !altOther;
            // Closes unless the release was a clean tap that also opened the cursor; e.g. a 200 ms
            // press that entered leaves it open, and the next tap closes it.
            if (!tap || !enteredOnPress) exit(mc, true);
        }
        altDown = down;

        if (cursor)
        {
            if (mc.f_91080_ != null)
            {
                exit(mc, false); // a screen opened beneath us
            }
            else if (!avail || (!mc.m_91302_() && !qaAlt))
            {
                // The grab follows focus, so an unfocused window does not capture the mouse.
                exit(mc, mc.m_91302_()); // HUD gone or window unfocused
            }
        }

        // Test hooks are one-shot: each is cleared before it acts.
        if (qaClick)
        {
            qaClick = false;
            click(mc);
        }
        if (qaReserveClick)
        {
            qaReserveClick = false;
            pickReserve(mc);
        }
        if (qaAutoClick)
        {
            qaAutoClick = false;
            toggleAuto(mc);
        }
        if (qaMenuClick >= 0)
        {
            int row = qaMenuClick;
            qaMenuClick = -1;
            menuClick(mc, row);
        }
        // No pick survives losing the HUD or the suit.
        if (!avail || (p != null && !bool(suitedM, p))) selected = -1;
    }

    static void enter(Minecraft mc)
    {
        if (cursor) return;
        cursor = true;
        cursorOns++;
        mc.f_91067_.m_91602_(); // release the mouse to the cursor
        try // park the cursor over the left side of the window, near the panel
        {
            double sx = mc.m_91268_().m_85443_() * 0.15, sy = mc.m_91268_().m_85444_() * 0.45;
            GLFW.glfwSetCursorPos(mc.m_91268_().m_85439_(), sx, sy);
        }
        catch (Throwable ignored)
        {
        }
    }

    static void exit(Minecraft mc, boolean grab)
    {
        if (!cursor) return;
        cursor = false;
        hover = -1;
        cursorOffs++;
        // The mouse is re-grabbed only when asked and no screen is open, so a screen keeps its
        // free cursor.
        if (grab && mc.f_91080_ == null) mc.f_91067_.m_91601_();
    }

    // ---------------- the gate ----------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ironPickMouse43(InputEvent.MouseButton.Pre e)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (!cursor || mc.f_91080_ != null) return;
        e.setCanceled(true); // the world never sees our clicks
        mouseCancels++;
        altOther = true;     // a chord with the mouse is not a tap
        // Only a left-button press (action 1, button 0) acts; every other button event is still
        // cancelled.
        if (e.getAction() == 1 && e.getButton() == 0)
        {
            if (menuHover >= 0) menuClick(mc, menuHover);
            else if (autoHover && diag) toggleAuto(mc);
            else if (reserveHover && diag) pickReserve(mc);
            else click(mc);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ironPickScroll43(InputEvent.MouseScrollingEvent e)
    {
        // Scrolling is swallowed too while the cursor is open over the world.
        if (cursor && Minecraft.m_91087_().f_91080_ == null) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void ironPickKey43(InputEvent.Key e)
    {
        // Any other key pressed while the pick key is held makes the release a chord, not a tap.
        if (altDown && e.getAction() == 1 && !PICK.m_90832_(e.getKey(), e.getScanCode()))
            altOther = true;
    }

    @SubscribeEvent
    public static void ironPickCrosshair43(RenderGuiOverlayEvent.Pre e)
    {
        // The crosshair hides while the cursor is open.
        if (cursor && e.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id()))
            e.setCanceled(true);
    }

    /** Click routing: the diagnostic transfer flow with the suit on, else a
     *  form / release request for the hovered zone, else a counted miss. */
    static void click(Minecraft mc)
    {
        int z = hover;
        if (z >= 0 && mc.f_91074_ != null && diag)
        {
            diagClick(mc, z); // source select / transfer send
            return;
        }
        if (z >= 0 && mc.f_91074_ != null && sendM != null)
        {
            // A send that throws skips the pop and sound and counts as ignored.
            try
            {
                sendM.invoke(null, z);
                clicksSent++;
                pop = z;
                popAt = System.nanoTime();
                pops++;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_12490_.get(), 1.7f, 0.22f));
            }
            catch (Throwable t)
            {
                clicksIgnored++;
            }
            return;
        }
        clicksIgnored++;
    }

    /** The two-click flow: pick a source (the reserve or a part with
     *  nanites), then a damaged part to send them to. Clicking a zone of the
     *  source's part again deselects; clicking a healthy part picks it as the
     *  new source; a click on an empty part is ignored. */
    static void diagClick(Minecraft mc, int z)
    {
        long packed = longValue(partsM, mc.f_91074_);
        int part = ZONE_PART[z];
        int n = partNanite(mc.f_91074_, packed, part);
        pop = z;
        popAt = System.nanoTime();
        pops++;

        if (selected == RESERVE_SEL)
        {
            // The reserve is the source: any damaged part takes it.
            if (n < 100)
            {
                call(sendXferM, RESERVE_SRC, part);
                transfersSent++;
                selected = -1;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_11739_, 1.9f, 0.35f));
                return;
            }
            // Drops the reserve pick and falls through: n is 100 here, so the full part becomes
            // the new source.
            selected = -1; // a full part drops the reserve pick
        }
        if (selected >= 0)
        {
            int from = ZONE_PART[selected];
            // Hand and foot zones share their limb's part, so clicking the hand of a selected arm
            // also deselects.
            if (from == part)
            {
                selected = -1; // second click on the source deselects
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_12490_.get(), 1.2f, 0.18f));
                return;
            }
            // A full part (n == 100) is no destination; it falls through and replaces the source.
            if (n < 100)
            {
                call(sendXferM, from, part);
                transfersSent++;
                selected = -1;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_11739_, 1.9f, 0.35f));
                return;
            }
        }
        if (n > 0)
        {
            selected = z;
            selections++;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12490_.get(), 1.9f, 0.25f));
        }
        else
        {
            clicksIgnored++;
        }
    }

    /** Click the RESERVE chip: makes the reserve the transfer source; a
     *  second click cancels; an empty reserve only plays a low click. */
    static void pickReserve(Minecraft mc)
    {
        // Reserve picks only apply with the suit on.
        if (mc.f_91074_ == null || !diag) return;
        if (selected == RESERVE_SEL)
        {
            selected = -1;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12490_.get(), 1.2f, 0.18f));
            return;
        }
        // A zero or unreadable reserve (read as 0) refuses the pick.
        if (integer(reserveM, mc.f_91074_) <= 0)
        {
            clicksIgnored++;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12490_.get(), 0.6f, 0.25f));
            return;
        }
        selected = RESERVE_SEL;
        reservePicks++;
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12490_.get(), 1.9f, 0.25f));
    }

    /** The auto-heal toggle: flip the flag. */
    static void toggleAuto(Minecraft mc)
    {
        if (mc.f_91074_ == null || !diag || sendAutoM == null) return;
        // Sends the opposite of the current flag; an unreadable flag reads false, so true is sent.
        boolean on = !bool(autoM, mc.f_91074_);
        call(sendAutoM, on);
        autoClicks++;
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                on ? SoundEvents.f_11739_ : SoundEvents.f_12490_.get(),
                on ? 1.9f : 1.2f, 0.3f));
    }

    /** Reactor menu rows: row 0 closes the cursor and sends the suit toggle,
     *  row 1 sends the glasses toggle. */
    static void menuClick(Minecraft mc, int row)
    {
        if (mc.f_91074_ == null) return;
        menuClicks++;
        if (row == 0)
        {
            // The cursor closes and the mouse is grabbed back before the suit toggle is sent.
            exit(mc, true);
            call(toggleM);
        }
        else
        {
            call(glassesSendM);
        }
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12490_.get(), 1.5f, 0.25f));
    }

    // ---------------- the draw ----------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironPick43(RenderGuiEvent.Post e)
    {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        ringFade = 0f;
        // ringFade is reset first, so every early return leaves the band ring off.
        if (p == null || mc.f_91066_.f_92062_ || p.m_5833_()) return;
        look();
        long now = System.nanoTime();
        // Frame time in seconds: 0 on the first frame and capped at 0.1, so a stall cannot jump
        // animations to their end.
        float dt = lastNanos == 0L ? 0f : Mth.m_14036_((now - lastNanos) * 1e-9f, 0f, 0.1f);
        lastNanos = now;

        boolean avail = available(p);
        diag = bool(suitedM, p);
        // Shown with the suit on only while the cursor is open, otherwise once
        // retracted; drops out at once while the armour is out without the suit.
        boolean retracted = IronHud43.suitState(p, e.getPartialTick()) <= 0;
        boolean show = avail && (diag ? cursor : retracted);
        // Fades in over 0.45 s and out over 0.25 s; with the suit off and the armour out it drops
        // to 0 at once.
        boot = show ? Math.min(1f, boot + dt / 0.45f)
                : (diag || retracted) ? Math.max(0f, boot - dt / 0.25f) : 0f;
        grow = cursor ? Math.min(1f, grow + dt / 0.22f) : Math.max(0f, grow - dt / 0.18f);

        GuiGraphics g = e.getGuiGraphics();
        int w = g.m_280182_(), h = g.m_280206_();
        // Scale from screen height: h 300 gives 1.2, clamped to 0.75..1.6.
        float s = Mth.m_14036_(h / 250f, 0.75f, 1.6f);
        // Seconds wrapped every hour (3.6e6 ms), keeping float precision in the animation clock.
        float t = (float) (now / 1e6 % 3.6e6 / 1000.0);
        boolean helmet = bool(helmetM, p);
        boolean glasses = bool(glassesM, p);
        // The reactor menu shows while the housing is worn, not deployed, and
        // the suit is retracted.
        boolean reactor = bool(wearsM, p) && !bool(deployedM, p) && retracted;
        // Fades in over 0.30 s, out over 0.20 s while retracted, and snaps to 0 otherwise.
        menuA = reactor ? Math.min(1f, menuA + dt / 0.30f)
                : retracted ? Math.max(0f, menuA - dt / 0.20f) : 0f;
        if (menuA > 0f) reactorMenu(g, w, h, s, t, glasses, helmet);
        else menuHover = -1;
        // Clears hover once the panel has fully faded, so a click cannot act on a zone no longer
        // drawn.
        if (boot <= 0f)
        {
            hover = -1;
            return;
        }

        // Zone states: the nanite diagnostic read with the suit on, the packed
        // form / release states otherwise.
        if (diag)
        {
            diagStates(p, e.getPartialTick(), STATES, PROG);
            diagFrames++;
        }
        else
        {
            int packed = integer(statesM, p);
            // Two bits per zone, zone 0 lowest, so the ten zones use bits 0..19 and each state is
            // 0..3; state 4 only comes from diagStates.
            for (int z = 0; z < 10; z++) STATES[z] = packed >> (2 * z) & 3;
            try
            {
                if (progressM != null)
                    progressM.invoke(null, p, e.getPartialTick(), PROG);
            }
            catch (Throwable ignored)
            {
                Arrays.fill(PROG, 0f);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int z = 0; z < 10; z++) sb.append(STATES[z]);
        lastStates = sb.toString();

        float k = grow < 1f ? easeOut(grow) : 1f;
        boolean old = IronPickHolo43.qaOld;
        boolean band = (helmet || diag) && !old;
        float ph, cy;
        if (band)
        {
            // Fit between the top margin and the hands box.
            float top = 78f * s;
            // The bottom edge sits 3 + 20 * s above the value the hands box gives at index 1.
            float bot = IronHudHands43.box(w, h, IronHud43.PANEL.x1)[1] - 3f - 20f * s;
            // The band height is at least 40 * s even when the gap is smaller.
            ph = Math.max(Math.min(h * 0.42f, bot - top), 40f * s);
            cy = (top + bot) * 0.5f;
        }
        else
        {
            // Base height is 50% of h with the helmet, 58% without, plus up to 24% in the old
            // layout, capped 46 * s short of h.
            ph = Math.min(h * ((helmet ? 0.50f : 0.58f) + (old ? 0.24f * k : 0f)), h - 46f * s);
            // When the panel would reach past the middle of the screen, raise
            // the floor and shrink it to fit.
            float pwd = ph * 0.62f;
            float readR = w * 0.03f + 6f * s * k + pwd + (70f + 40f * k) * s;
            float pyBot = h;
            // readR estimates the right edge of the label column; past the middle less 96 the
            // floor rises to 62 above the screen bottom.
            if (readR > w * 0.5f - 96f)
            {
                pyBot = h - 62f;
                ph = Math.min(ph, pyBot - 46f * s);
            }
            // The centre is clamped so the panel keeps 23 * s above and 21 * s below it.
            cy = Mth.m_14036_(h * (helmet ? 0.62f : 0.53f)
                    - (old ? h * 0.02f * k : 0f),
                    ph * 0.5f + 23f * s, pyBot - ph * 0.5f - 21f * s);
        }
        // The ring shows only in the band layout with the cursor open, at 0.85 of the smaller of
        // boot and grow.
        ringFade = band && cursor ? 0.85f * Math.min(boot, k) : 0f;
        float pw = ph * 0.62f;
        px0 = w * 0.03f + 6f * s * k;
        px1 = px0 + pw;
        py0 = cy - ph * 0.5f;
        py1 = cy + ph * 0.5f;

        // Hologram target size: twice the rect in window pixels, at most 2048
        // tall, rounded to a multiple of 64.
        double gs = mc.m_91268_().m_85449_();
        int tw = Math.round((float) (pw * gs * 2.0));
        int th = Math.round((float) (ph * gs * 2.0));
        if (th > 2048)
        {
            // Scales the width by the same factor so the aspect ratio survives the 2048 cap; 2048
            // is already a multiple of 64.
            tw = Math.round(tw * 2048f / th);
            th = 2048;
        }
        // Rounds to the nearest multiple of 64 with 64 as the floor; e.g. pw 100 at GUI scale 2
        // gives 400, then (400 + 32) / 64 * 64 = 384.
        tw = Math.max(64, (tw + 32) / 64 * 64);
        th = Math.max(64, (th + 32) / 64 * 64);
        // The hologram update must not leave a different screen open.
        Screen before = mc.f_91080_;
        boolean holo = !p.m_20145_() && IronPickHolo43.update(mc, p, tw, th, now, g);
        // Restores whatever screen was open before the hologram update, undoing any screen change
        // made during it.
        if (mc.f_91080_ != before) mc.f_91080_ = before;

        // Pop time as a 0..1 fraction of a 0.45 s animation; pop clears once it reaches 1.
        float popT = pop >= 0 ? (now - popAt) * 1e-9f / 0.45f : -1f;
        if (popT >= 1f) pop = -1;
        int hv = -1;
        if (cursor)
        {
            float u, v;
            // x == x is false only for NaN, so set test hooks override the mouse.
            if (qaU == qaU && qaV == qaV)
            {
                u = qaU;
                v = qaV;
            }
            else
            {
                // Converts window pixels to GUI units; Math.max(1, ...) avoids dividing by zero
                // for a zero-size window.
                double mx = mc.f_91067_.m_91589_() * w / Math.max(1, mc.m_91268_().m_85443_());
                double my = mc.f_91067_.m_91594_() * h / Math.max(1, mc.m_91268_().m_85444_());
                // u and v are 0..1 inside the hologram rect and fall outside that range beyond it.
                u = (float) ((mx - px0) / (px1 - px0));
                v = (float) ((my - py0) / (py1 - py0));
            }
            hv = IronPickHolo43.zoneAt(u, v, t, k, pop, popT);
        }
        // Ticks only on moving onto a new zone, not on leaving one.
        if (hv != hover && hv >= 0)
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.get(), 2f, 0.06f));
        hover = hv;
        lastHover = hv;

        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        IronHud43.Pen pen = IronHud43.PEN;
        pen.warp = 0;
        pen.s = s;
        // One window pixel in GUI units; e.g. GUI scale 3 gives 1/3.
        pen.px = (float) (1.0 / Math.max(1.0, gs));
        pen.vertices = 0;
        pen.glowK = 1f;
        // Alpha saturates once boot reaches about 0.77.
        float a = Mth.m_14036_(boot * 1.3f, 0f, 1f);
        int thr = integer(thrustersM, p);
        // Three pen passes; the hologram draws right after the first.
        for (int pass = 0; pass < 3; pass++)
        {
            pen.begin(m, pass);
            pen.alpha = a;
            // The lens draws only on pass 0 and only without the helmet.
            if (pass == 0 && glasses && !helmet) lens(pen, w, h);
            panel(pen, w, h, s, t, k, thr);
            pen.end();
            // The reserve sentinel 99 is passed as -1, since it is no zone.
            if (pass == 0 && holo) IronPickHolo43.draw(m, px0, py0, px1, py1, t, a, STATES, PROG,
                    hover, k, pop, popT, diag && selected < 10 ? selected : -1, diag);
        }
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        frames++;
    }

    /** Diagnostic zone states: the parts of a running transfer get 3 (source)
     *  or 2 (destination) with its progress; the rest get 4 with the part's
     *  nanite fraction. The transfer code is 0 for none, else
     *  1 + (source part << 3 | destination part). */
    static void diagStates(LocalPlayer p, float partial, int[] states, float[] prog)
    {
        look();
        long packedN = longValue(partsM, p);
        int code;
        try
        {
            code = xferM == null ? 0 : (int) xferM.invoke(null, p, partial, XT);
        }
        catch (Throwable ignored)
        {
            code = 0;
        }
        // Decodes 1 + (src << 3 | dst); e.g. code 51 is 50 = 6 << 3 | 2, the reserve (source id 6)
        // feeding part 2. No zone maps to part 6, so a reserve transfer lights only the
        // destination zones.
        int src = code == 0 ? -1 : (code - 1) >> 3;
        int dst = code == 0 ? -1 : (code - 1) & 7;
        for (int z = 0; z < 10; z++)
        {
            int part = ZONE_PART[z];
            if (part != src && part != dst)
            {
                states[z] = 4;
                prog[z] = partNanite(p, packedN, part) / 100f;
            }
            else
            {
                states[z] = part == src ? 3 : 2;
                prog[z] = Mth.m_14036_(XT[0], 0f, 1f);
            }
        }
    }

    static float easeOut(float x)
    {
        float c1 = 1.4f, c3 = c1 + 1f;
        // Back-style ease out: easeOut(0) = 0 and easeOut(1) = 1, overshooting to about 1.07 near
        // x = 0.61, so k briefly exceeds 1 while the panel grows.
        return 1f + c3 * (float) Math.pow(x - 1f, 3) + c1 * (float) Math.pow(x - 1f, 2);
    }

    // ---------------- the glasses lens ----------------

    /**
     * The glasses: a faint dark wash over the screen, denser toward the
     * corners.
     */
    static void lens(IronHud43.Pen p, int w, int h)
    {
        final int nx = 20, ny = 12;
        for (int j = 0; j < ny; j++)
        {
            float y0 = (float) h * j / ny, y1 = (float) h * (j + 1) / ny;
            for (int i = 0; i < nx; i++)
            {
                float x0 = (float) w * i / nx, x1 = (float) w * (i + 1) / nx;
                p.back(x0, y0, tint(x0, y0, w, h), x0, y1, tint(x0, y1, w, h),
                        x1, y1, tint(x1, y1, w, h), x1, y0, tint(x1, y0, w, h),
                        0x1C1440);
            }
        }
    }

    static float tint(float x, float y, int w, int h)
    {
        float ex = x / (w * 0.5f) - 1f, ey = y / (h * 0.5f) - 1f;
        float t = Mth.m_14036_(((float) Math.sqrt(ex * ex + ey * ey) - 0.62f) / 0.70f, 0f, 1f);
        // Smoothstep of the distance from the centre in half-screen units: flat 0.05 inside 0.62,
        // rising to 0.25 at 1.32 and beyond, so the corners (about 1.41) get the full 0.25.
        return 0.05f + 0.20f * t * t * (3f - 2f * t);
    }

    // ---------------- the readout panel ----------------

    /** The panel around the hologram: header (suit name, nanite total with
     *  the suit on), the auto-heal toggle and reserve chip in diagnostic mode,
     *  one label row per zone with a leader to the hologram, and the status
     *  and key hint lines at the foot. */
    static void panel(IronHud43.Pen p, int w, int h, float s, float t, float k, int thr)
    {
        boolean oneLine = diag && !IronPickHolo43.qaOld;
        float rows0 = py0 + 6f * s;
        // Ten rows span nine gaps; the row height never drops under its minimum, so rows may run
        // past the hologram's bottom.
        float rowH = Math.max((py1 - py0 - 18f * s) / 9f, (oneLine ? 7.6f : 10.5f) * s);
        float bodyBot = rows0 + 9f * rowH + (oneLine ? 7f : 11f) * s;
        // The foot sits below the hologram and below the last label row.
        float foot = Math.max(py1, bodyBot);
        float x0 = px0 - 10f * s, y0 = py0 - 22f * s;
        float x1 = px1 + (60f + 40f * k) * s, y1 = foot + 20f * s;
        p.glassBox(x0, y0, x1, y1, 10f * s, 10f * s, 0x03111E, IronPickHolo43.qaOld ? 0.36f : 0.22f);
        float fa = 0.35f + 0.35f * k;
        p.chamfer(x0, y0, x1, y1, 7f * s, 0.7f * s, CYAN, fa);

        long packedN = diag ? longValue(partsM, Minecraft.m_91087_().f_91074_) : 0L;
        int total = 0;
        if (diag)
        {
            for (int pt = 0; pt < 6; pt++)
                total += partNanite(Minecraft.m_91087_().f_91074_, packedN, pt);
            // The header shows the rounded mean of the six part meters.
            total = Math.round(total / 6f);
        }
        String suit = suitName(Minecraft.m_91087_().f_91074_);
        p.text(diag ? suit + "  NANITES " + total + "%" : suit + "  NANO ARMOUR",
                x0 + 8f * s, y0 + 6f * s, 5.6f * s, -1, HI, 0.95f);
        // Auto-heal toggle; its rect is recorded for the click handler.
        reserveHover = false;
        autoHover = false;
        if (diag && autoM != null)
        {
            boolean on = bool(autoM, Minecraft.m_91087_().f_91074_);
            float aw = IronHud43.textWidth("AUTO", 3.6f * s) + IronHud43.textWidth("OFF", 3.0f * s) + 9f * s;
            float ax1 = x1 - 73f * s, ax0 = ax1 - aw;
            float ay0 = y0 + 16.5f * s, ay1 = y0 + 25.5f * s;
            AUTO_RECT[0] = ax0; AUTO_RECT[1] = ay0; AUTO_RECT[2] = ax1; AUTO_RECT[3] = ay1;
            if (cursor)
            {
                Minecraft mc = Minecraft.m_91087_();
                double mx = mc.f_91067_.m_91589_() * w / Math.max(1, mc.m_91268_().m_85443_());
                double my = mc.f_91067_.m_91594_() * h / Math.max(1, mc.m_91268_().m_85444_());
                // qaU != qaU holds only while qaU is NaN, so the test hook turns off mouse hover
                // here.
                autoHover = qaU != qaU && mx >= ax0 && mx <= ax1 && my >= ay0 && my <= ay1;
            }
            if (autoHover || on)
                p.quad(ax0, ay0, ax0, ay1, ax1, ay1, ax1, ay0,
                        on ? GREEN : CYAN, on ? (0.12f + (autoHover ? 0.06f : 0f)) : 0.14f);
            p.chamfer(ax0, ay0, ax1, ay1, 1.6f * s, 0.5f * s,
                    on ? GREEN : (autoHover ? CYAN : DIM), on ? 0.9f : 0.75f);
            p.text("AUTO", ax0 + 3f * s, ay0 + 2.6f * s, 3.6f * s, -1,
                    on ? WHITE : DIM, 0.95f);
            p.text(on ? "ON" : "OFF", ax1 - 3f * s, ay0 + 2.9f * s, 3.0f * s, 1,
                    on ? GREEN : DIM, 0.95f);
        }
        // Reserve chip at the top right: one small square per reserve charge.
        if (diag)
        {
            // A negative reserve shows as no charges.
            int left = Math.max(0, integer(reserveM, Minecraft.m_91087_().f_91074_));
            float bx1 = x1 - 8f * s, bx0 = bx1 - 62f * s;
            float by0 = y0 + 16.5f * s, by1 = y0 + 25.5f * s;
            RESERVE_RECT[0] = bx0; RESERVE_RECT[1] = by0; RESERVE_RECT[2] = bx1; RESERVE_RECT[3] = by1;
            if (cursor)
            {
                Minecraft mc = Minecraft.m_91087_();
                double mx = mc.f_91067_.m_91589_() * w / Math.max(1, mc.m_91268_().m_85443_());
                double my = mc.f_91067_.m_91594_() * h / Math.max(1, mc.m_91268_().m_85444_());
                // No mouse hover while the qaU/qaV hooks drive the cursor.
                reserveHover = qaU != qaU && mx >= bx0 && mx <= bx1 && my >= by0 && my <= by1;
            }
            boolean picked = selected == RESERVE_SEL;
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 7f);
            if (reserveHover || picked)
                p.quad(bx0, by0, bx0, by1, bx1, by1, bx1, by0, picked ? WHITE : CYAN,
                        picked ? (0.10f + 0.08f * pulse) : 0.14f);
            p.chamfer(bx0, by0, bx1, by1, 1.6f * s, 0.5f * s,
                    picked ? WHITE : (left > 0 ? GREEN : DIM), picked ? 0.7f + 0.3f * pulse : 0.75f);
            p.text("RESERVE", bx0 + 3f * s, by0 + 2.6f * s, 3.6f * s, -1,
                    picked ? WHITE : (left > 0 ? GREEN : DIM), 0.95f);
            for (int i = 0; i < RESERVE_MAX; i++)
            {
                // Four 4.6 * s squares on a 6.5 * s stride end at 58.1 * s, inside the 62 * s
                // chip.
                float cx0 = bx0 + 34f * s + i * 6.5f * s, cy0 = by0 + 2.4f * s;
                if (i < left)
                    p.quad(cx0, cy0, cx0, cy0 + 4.2f * s, cx0 + 4.6f * s, cy0 + 4.2f * s,
                            cx0 + 4.6f * s, cy0, GREEN, 0.9f);
                p.chamfer(cx0, cy0, cx0 + 4.6f * s, cy0 + 4.2f * s, 0.6f * s, 0.4f * s,
                        i < left ? GREEN : DIM, 0.8f);
            }
        }
        p.line(x0 + 8f * s, y0 + 14.5f * s, x1 - 8f * s, y0 + 14.5f * s, 0.5f * s, CYAN, 0.6f);

        // Zone rows. Diag: name + live part % (green 60+, amber 25+, red) +
        // state word. Otherwise: name + form state + progress bar.
        float ca = Mth.m_14036_(k * 1.4f - 0.2f, 0f, 1f);
        float lx = px1 + 14f * s;
        for (int n = 0; n < 10; n++)
        {
            int z = ORDER[n];
            float ty = rows0 + n * rowH;
            int st = STATES[z];
            boolean hv = z == hover;
            int nameCol = hv ? WHITE
                    : st == 1 ? 0xFFC08A : st >= 2 ? WHITE : HI;
            int pctN = diag ? partNanite(Minecraft.m_91087_().f_91074_, packedN, ZONE_PART[z]) : 0;
            int diagCol = pctN >= 60 ? GREEN : pctN >= 25 ? AMBER : RED;
            float size = (hv ? 5.2f : 4.6f) * s;
            if (ca > 0.01f)
            {
                // Leader line from the zone's centre on the hologram to its label.
                if (IronPickHolo43.centre(z, C))
                {
                    float cx2 = px0 + C[0] * (px1 - px0);
                    float cyz = py0 + C[1] * (py1 - py0);
                    int lc = (hv || z == selected && diag) ? WHITE
                            : diag ? diagCol : st == 1 ? RED : CYAN;
                    float la = (hv ? 0.95f : 0.45f) * ca;
                    p.path(0.5f * s, lc, la, cx2, cyz, lx - 6f * s, ty + size * 0.5f,
                            lx - 2f * s, ty + size * 0.5f);
                    // A part under 60% gets a larger, brighter marker.
                    boolean mark = diag && !IronPickHolo43.qaOld && pctN < 60;
                    p.diamond(cx2, cyz, (mark ? 2.4f : 1.6f) * s, lc,
                            mark ? Math.max(la, 0.9f * ca) : la);
                }
                p.text(diag ? NAMES[z] + "  " + pctN + "%" : NAMES[z], lx, ty, size, -1,
                        diag && !hv ? (oneLine && z == selected ? WHITE : diagCol) : nameCol, ca);
                if (!oneLine)
                {
                    String word = st == 1 ? "ONLINE" : st == 2 ? "FORMING"
                            : st == 3 ? "RELEASING" : "OFFLINE";
                    int wc = st == 1 ? RED : st == 2 ? WHITE : st == 3 ? AMBER : DIM;
                    // With the suit on, state 4 rows take their word from the part meter: 60+
                    // ONLINE, 25+ DAMAGED, above 0 CRITICAL, 0 LOST.
                    if (diag && st == 4)
                    {
                        word = z == selected ? "SOURCE" : pctN >= 60 ? "ONLINE"
                                : pctN >= 25 ? "DAMAGED" : pctN > 0 ? "CRITICAL" : "LOST";
                        wc = z == selected ? WHITE : diagCol;
                    }
                    p.text(word, lx + 1f * s, ty + size + 1.6f * s, 3.3f * s, -1, wc, ca * 0.95f);
                }
                // State 2 fills with progress and other states draw 1 - progress; in one-line
                // diagnostic mode the part-meter rows (state 4) get no bar.
                if (st >= 2 && !(oneLine && st >= 4)) // forming / releasing / transfer progress bar
                {
                    float bw = 22f * s, bx = lx + 40f * s, by = ty + size + (oneLine ? 1f : 3.2f) * s;
                    p.line(bx, by, bx + bw, by, 0.9f * s, DIM, ca * 0.5f);
                    float f = Mth.m_14036_(PROG[z], 0f, 1f);
                    p.line(bx, by, bx + bw * (st == 2 ? f : 1f - f), by, 0.9f * s,
                            st == 2 ? RED : AMBER, ca);
                }
            }
        }

        // Status line: thruster count, or the transfer instructions in diag.
        int n = Integer.bitCount(thr & 0xF);
        String flight = n == 0 ? "THRUSTERS OFFLINE"
                : n < 4 ? "THRUSTERS " + n + "/4  UNSTABLE" : "THRUSTERS 4/4  STABLE";
        String keys = cursor ? "CLICK  FORM / RELEASE      ALT  CLOSE" : "ALT  SELECT ARMOUR";
        int flightCol = n == 0 ? DIM : n < 4 ? AMBER : HI;
        if (diag)
        {
            String red = oneLine ? "  >  CLICK A RED PART" : "  >  CLICK A DAMAGED (RED) PART";
            flight = selected == RESERVE_SEL ? "RESERVE" + red
                    : selected >= 0 ? "SOURCE  " + PART_SAY[ZONE_PART[selected]] + red
                    : oneLine ? "RESERVE OR A GREEN PART, THEN A RED ONE"
                    : "CLICK RESERVE OR A GREEN PART, THEN A RED ONE";
            flightCol = selected >= 0 ? WHITE : HI;
            keys = "ALT  CLOSE";
            // A line from the selected source to the cursor.
            boolean fromZone = selected >= 0 && selected < 10 && IronPickHolo43.centre(selected, C);
            if (fromZone || selected == RESERVE_SEL)
            {
                Minecraft mc = Minecraft.m_91087_();
                double mx = qaU == qaU ? px0 + qaU * (px1 - px0)
                        : mc.f_91067_.m_91589_() * w / Math.max(1, mc.m_91268_().m_85443_());
                double my = qaV == qaV ? py0 + qaV * (py1 - py0)
                        : mc.f_91067_.m_91594_() * h / Math.max(1, mc.m_91268_().m_85444_());
                // The reserve line starts at the chip's bottom centre.
                float sx = fromZone ? px0 + C[0] * (px1 - px0) : (RESERVE_RECT[0] + RESERVE_RECT[2]) * 0.5f;
                float sy = fromZone ? py0 + C[1] * (py1 - py0) : RESERVE_RECT[3];
                p.line(sx, sy, (float) mx, (float) my, 0.7f * s, GREEN, 0.7f);
            }
        }
        p.text(flight, x0 + 8f * s, foot + 3f * s, (oneLine ? 3.4f : 3.8f) * s, -1, flightCol, 0.9f);
        p.text(keys, x0 + 8f * s, foot + 10.5f * s, 3.6f * s, -1, cursor ? WHITE : DIM, 0.85f);
    }

    // ---------------- the reactor menu ----------------

    /** The reactor menu at the right edge: row 0 suits up, row 1 toggles the
     *  glasses HUD. Row rects go to {@link #MENU_ROWS} and the hovered row to
     *  {@link #menuHover} for the click path. */
    static void reactorMenu(GuiGraphics g, int w, int h, float s, float t, boolean glasses, boolean helmet)
    {
        Minecraft mc = Minecraft.m_91087_();
        IronHud43.Pen pen = IronHud43.PEN;
        float bw = 112f * s, rh = 13f * s;
        float x1 = w - 8f * s, x0 = x1 - bw;
        float y0 = h * (helmet ? 0.56f : 0.38f); // lower with the helmet on
        float y1 = y0 + 18f * s + 2 * rh;
        float mx = Float.NaN, my = Float.NaN;
        if (cursor)
        {
            mx = (float) (mc.f_91067_.m_91589_() * w / Math.max(1, mc.m_91268_().m_85443_()));
            my = (float) (mc.f_91067_.m_91594_() * h / Math.max(1, mc.m_91268_().m_85444_()));
        }
        menuHover = -1;
        for (int r = 0; r < 2; r++)
        {
            float ry = y0 + 16f * s + r * rh;
            MENU_ROWS[r][0] = x0 + 4f * s;
            MENU_ROWS[r][1] = ry;
            MENU_ROWS[r][2] = x1 - 4f * s;
            MENU_ROWS[r][3] = ry + rh - 1.5f * s;
            // mx stays NaN while the cursor is closed, so no row can be hovered.
            if (mx == mx && mx >= MENU_ROWS[r][0] && mx <= MENU_ROWS[r][2]
                    && my >= MENU_ROWS[r][1] && my <= MENU_ROWS[r][3])
                menuHover = r;
        }

        // Three pen passes over the same geometry.
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        double gs = mc.m_91268_().m_85449_();
        // Pen settings are set here as well, since the menu draws before the panel sets them in
        // the same frame.
        pen.warp = 0;
        pen.s = s;
        pen.px = (float) (1.0 / Math.max(1.0, gs));
        pen.glowK = 1f;
        String[] key = { "K", "I" };
        String[] name = { "SUIT UP", "GLASSES HUD" };
        for (int pass = 0; pass < 3; pass++)
        {
            pen.begin(m, pass);
            pen.alpha = menuA;
            pen.glassBox(x0, y0, x1, y1, 8f * s, 8f * s, 0x03111E, 0.42f);
            pen.chamfer(x0, y0, x1, y1, 5f * s, 0.6f * s, CYAN, 0.55f);
            pen.text(suitName(Minecraft.m_91087_().f_91074_) + "  REACTOR", x0 + 6f * s, y0 + 4.5f * s, 4.4f * s, -1, HI, 0.95f);
            pen.line(x0 + 6f * s, y0 + 11.5f * s, x1 - 6f * s, y0 + 11.5f * s, 0.45f * s, CYAN, 0.55f);
            for (int r = 0; r < 2; r++)
            {
                float[] q = MENU_ROWS[r];
                boolean hv = menuHover == r;
                boolean on = r == 1 && glasses;
                if (hv)
                {
                    pen.quad(q[0], q[1], q[0], q[3], q[2], q[3], q[2], q[1], CYAN, 0.16f);
                    pen.chamfer(q[0], q[1], q[2], q[3], 2f * s, 0.5f * s, WHITE, 0.8f);
                }
                float ty = q[1] + 3.2f * s;
                pen.text(Integer.toString(r + 1), q[0] + 3f * s, ty, 4.4f * s, -1, hv ? WHITE : CYAN, 0.95f);
                pen.text(name[r], q[0] + 12f * s, ty, 4.4f * s, -1, hv ? WHITE : (on ? GREEN : HI), 0.95f);
                // Key hint box at the row's right edge; the glasses row shows
                // ON instead while the glasses are active.
                String kk = on ? "ON" : key[r];
                float kw = (on ? 10f : 6.5f) * s, ks = 3.6f * s;
                float kx1 = q[2] - 3f * s, kx0 = kx1 - kw;
                pen.chamfer(kx0, q[1] + 1.8f * s, kx1, q[3] - 1.8f * s, 1.2f * s, 0.45f * s, on ? GREEN : DIM, 0.8f);
                pen.text(kk, (kx0 + kx1) * 0.5f, ty, ks, 0, on ? GREEN : WHITE, 0.95f);
            }
            pen.end();
        }
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        menuFrames++;
    }
}
