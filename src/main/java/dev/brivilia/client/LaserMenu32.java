/*
 * Decides when the LaserWheel26 selector screen opens from the LaserWheel26.SELECT_MODE mapping. A
 * latch blocks reopening while the key is still physically held. input runs at the end of each
 * client tick and drains queued clicks. It re-latches to the key state on a world or player
 * change, drops clicks while latched until the key is up, and latches on refused openings.
 * Otherwise it opens the screen on a click. closed and releaseLatchIfUp also reset the latch, and
 * the public counters record each outcome.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.brivilia.cut25.LaserWheel26;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/** Owns selector latching inside the client. */
public final class LaserMenu32 {
    private static Object world;
    private static Object player;
    private static boolean latch;
    public static int opens;
    public static int latchedIgnores;
    public static int latchReleases;
    public static int drainedClicks;
    public static int refusedOpens;
    public static boolean lastPhysical;
    private LaserMenu32() {}

    /**
     * An unbound key or a missing window counts as up; keyboard and mouse keys are read directly
     * from the window (1 is GLFW_PRESS), and other key types fall back to the mapping's own state.
     */
    public static boolean physicallyDown() {
        KeyMapping mapping = LaserWheel26.SELECT_MODE;
        InputConstants.Key key = mapping.getKey();
        if (key == null || key.m_84873_() == InputConstants.f_84822_.m_84873_()) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91268_() == null) return false;
        long window = minecraft.m_91268_().m_85439_();
        InputConstants.Type type = key.m_84868_();
        if (type == InputConstants.Type.KEYSYM) return InputConstants.m_84830_(window, key.m_84873_());
        if (type == InputConstants.Type.MOUSE) return GLFW.glfwGetMouseButton(window, key.m_84873_()) == 1;
        return mapping.m_90857_();
    }

    public static boolean latched() {
        return latch;
    }

    /** Screen-independent recovery: a stale latch must disappear only when the physical key is UP. */
    public static void releaseLatchIfUp() {
        if (latch && !physicallyDown()) {
            latch = false;
            latchReleases++;
            drain();
        }
    }

    /**
     * Consumes every pending click so presses made while the screen was open cannot reopen it.
     */
    private static void drain() {
        KeyMapping mapping = LaserWheel26.SELECT_MODE;
        while (mapping.m_90859_()) drainedClicks++;
    }

    public static void input(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        KeyMapping mapping = LaserWheel26.SELECT_MODE;
        boolean clicked = false;
        while (mapping.m_90859_()) clicked = true;
        boolean physical = physicallyDown();
        lastPhysical = physical;
        // On a change of world or player the latch copies the key state, so a key held across the
        // change opens nothing; this tick never opens.
        if (world != minecraft.f_91073_ || player != minecraft.f_91074_) {
            world = minecraft.f_91073_;
            player = minecraft.f_91074_;
            latch = physical;
            return;
        }
        // The release tick still returns, so opening needs a fresh click on a later tick.
        if (latch) {
            if (clicked) latchedIgnores++;
            if (!physical) {
                latch = false;
                latchReleases++;
            }
            return;
        }
        if (minecraft.f_91080_ instanceof LaserWheel26) return;
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91080_ != null || minecraft.m_91104_()
                || !minecraft.f_91074_.m_6084_() || !ClientPowers.suited(minecraft.f_91074_)) {
            // Refused openings, repeated clicks, and held input consume the same selector latch.
            if (clicked) refusedOpens++;
            if (physical) latch = true;
            return;
        }
        // Latching to the current key state stops a still-held key from reopening the wheel after
        // it closes; the counters rise only if the screen really became current.
        if (clicked) {
            latch = physical;
            minecraft.m_91152_(new LaserWheel26());
            if (minecraft.f_91080_ instanceof LaserWheel26) { LaserWheel26.opened++; opens++; }
        }
    }

    /**
     * Clicks queued while the wheel was open are dropped and the latch follows the key, so closing
     * with the key held needs a release before the next opening.
     */
    public static void closed() {
        drain();
        latch = physicallyDown();
    }
}
