package dev.brivilia.ironman43.cannon.client;

import dev.brivilia.client.ClientEvents;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Tap/hold splitting for the CLAP key and the wheel's pick bookkeeping. */
public final class HeavyKeys43 {
    /**
     * Ticks held before a press becomes HOLD.
     */
    public static final int HOLD_T = 6;
    static final int NONE = 0;

    static final int TAP = 1;

    static final int HOLD = 2;

    /** Splits a raw key-down edge into tap/hold by ticks held. */
    static final class Hold {
        private int held;
        private boolean latch;

        /**
         * One client tick. {@code began} = a fresh press started this tick;
         * {@code down} = the key is held now; {@code usable} = the action is available.
         * Returns {@link #NONE}, {@link #TAP} or {@link #HOLD}.
         */
        int step(boolean began, boolean down, boolean usable) {
            // After a HOLD nothing fires until the key is released, so one long press gives one
            // HOLD.
            if (latch) { // fired: wait out the release, then re-arm
                if (!down) latch = false;
                held = 0;
                return NONE;
            }
            // A press is caught only on the tick it begins. A key already held when usable turns
            // true is ignored.
            if (held == 0) { // idle: catch a fresh press AS IT BEGINS
                if (began && usable) {
                    held = 1;
                    if (!down) { // released between ticks: the tap is unambiguous
                        held = 0;
                        return TAP;
                    }
                }
                return NONE;
            }
            if (down && usable) {
                // The start tick sets held to 1, so HOLD fires on the fifth held tick after it.
                if (++held >= HOLD_T) {
                    held = 0;
                    latch = true;
                    return HOLD;
                }
                return NONE;
            }
            // Losing usable mid-press also ends up here and returns NONE.
            boolean tap = !down && held < HOLD_T && usable;
            held = 0;
            return tap ? TAP : NONE;
        }

        void clear() {
            this.held = 0;
            this.latch = false;
        }
    }

    static final Hold hold = new Hold();

    /** Set when the wheel picks a non-array form; consumed by {@link #takePickForm}. */
    private static boolean pickForm;

    public static long picks, hints;

    private HeavyKeys43() {}

    /** Wheel confirmed a slice. */
    static void picked(int kind) {
        picks++;
        // Array picks go to arrayAsks. Other picks share one flag, so repeated picks collapse into
        // a single one.
        if (kind == 0) CannonClient43.arrayAsks++;
        else pickForm = true;
    }

    /** Clears a pending form pick; true only if there was one and it applies to {@code vis}. */
    static boolean takePickForm(CannonVis43 vis) {
        if (!pickForm) return false;
        // Cleared even when vis does not qualify, so each pick is consumed once.
        pickForm = false;
        return vis.ours() && !vis.on;
    }

    static void hintO(LocalPlayer player) {
        hints++;
        player.m_5661_(Component.m_237110_("hud.brivilia.ironman43c.moved_o",
                ClientEvents.CLAP.m_90863_()), true);
    }

    static void reset() {
        hold.clear();
        pickForm = false;
    }
}
