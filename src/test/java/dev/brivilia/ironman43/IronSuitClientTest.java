/*
 * Client-side checks of how the nanotech suit looks and sounds, read from static frame counters
 * and last-state fields on the renderers, HUD pieces and sound classes. Each case takes a snapshot
 * of a counter, types input lines, then asserts that the counter grew or that a sound appeared in
 * the drained log. All cases share one game and player, and the first is ordered ahead because
 * each later wear leaves the old housing in the main hand. Two cases change Forge config values
 * directly and restore them in finally blocks so later cases see the defaults.
 */
package dev.brivilia.ironman43;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.ironman43.client.GraphicsPost43;
import dev.brivilia.ironman43.client.IronManClient43;
import dev.brivilia.ironman43.client.Mk85Config43;
import dev.brivilia.ironman43.client.Mk85Layer43;
import dev.brivilia.ironman43.client.NanoRender43;
import dev.brivilia.ironman43.hud.IronCharge43;
import dev.brivilia.ironman43.hud.IronFriday43;
import dev.brivilia.ironman43.hud.IronHud43;
import dev.brivilia.ironman43.hud.IronPick43;
import dev.brivilia.ironman43.hud.IronToast43;
import dev.brivilia.ironman43.hud.IronWheel43;
import dev.brivilia.ironman43.sound.client.IronSound43;
import dev.brivilia.ironman43.sound.client.IronSoundConfig43;
import dev.brivilia.ironman43.vfx.Vfx43;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraftforge.common.ForgeConfigSpec;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The suit on screen: nano flow and suit layers, skin, first-person arm, sounds, picker and visor HUD. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IronSuitClientTest extends GameCase {

    /**
     * Wears a new, stowed housing and drains the log so the case starts with only its own output.
     */
    private static void freshHousing() {
        in("wear brivilia:ironman_mk85_housing", "tick 2");
        log();
    }

    /**
     * Deploys at once and allows 30 ticks for the form to settle before draining the log.
     */
    private static void suited() {
        in("wear brivilia:ironman_mk85_housing", "cmd ironman deploy on instant", "tick 30");
        log();
    }

    /** Ticks until the log holds the text (wall-clock paced clips), or gives up. */
    private static String tickUntil(String text) {
        // Keeps every drained chunk, because each log() call empties the log and text seen in one
        // round must survive to the next check.
        StringBuilder seen = new StringBuilder();
        // At most 60 rounds of 5 ticks and a 60 ms sleep, about 300 ticks and 3.6 seconds of wall
        // time, before giving up and returning what was seen.
        for (int i = 0; i < 60 && seen.indexOf(text) < 0; i++) {
            in("tick 5");
            seen.append(log());
            // Sleeps only while the text is still missing, letting clips paced by real time catch
            // up.
            if (seen.indexOf(text) < 0) sleep(60);
        }
        return seen.toString();
    }

    private static void sleep(long ms) {
        // Restores the interrupt flag rather than dropping it, so the interruption stays visible
        // to the caller.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** First: the bare arm is drawn only with an empty main hand, and each later `wear` puts the old housing there. */
    @Test
    @Order(1)
    void suitDrawsAsNanoFlowThenMk85WithSkinHiddenAndArmInFirstPerson() {
        in("press key.togglePerspective", "tick 2");                 // third person: the player is drawn
        freshHousing();
        assertEquals("retracted", Mk85Layer43.lastState);
        long flow = NanoRender43.frames, hidden = IronManClient43.skinHidden;
        // 40 ticks into the transform the suit is still nano; 50 more make it deployed.
        in("press key.brivilia.shazam_transform", "tick 40");
        assertEquals("nano", Mk85Layer43.lastState);
        assertTrue(NanoRender43.frames > flow && NanoRender43.lastCells > 0, "the nanite flow is drawn in cells");
        in("tick 50");
        assertEquals("deployed", Mk85Layer43.lastState);
        assertTrue(IronManClient43.skinHidden > hidden, "the skin is hidden under the formed suit");
        // Reads the model the player's renderer holds, to check that parts hidden while the suit
        // draws are visible again once its frame is done.
        @SuppressWarnings("unchecked")
        PlayerModel<?> model = ((LivingEntityRenderer<?, PlayerModel<?>>) (Object) game.minecraft().m_91290_()
                .m_114382_(game.minecraft().f_91074_)).m_7200_();
        assertTrue(model.f_102808_.f_104207_ && model.f_102810_.f_104207_, "and shown again after the suit's frame");
        String deploy = log();
        // Each of the three deploy sounds must appear in the drained log.
        for (String s : new String[] {"nano_tap", "nano_deploy", "nano_complete"}) {
            assertTrue(deploy.contains("sound: brivilia:ironman43." + s), s);
        }

        in("press key.togglePerspective", "tick 2", "press key.togglePerspective", "tick 2");   // back to first person
        // Counts Mark 85 arms drawn in first person over the next 5 ticks.
        long arms = IronManClient43.firstPersonArms;
        in("tick 5");
        assertTrue(IronManClient43.firstPersonArms > arms, "the Mark 85 arm replaces the hand");
        // A second transform press retracts the suit.
        in("press key.brivilia.shazam_transform", "tick 40");
        assertTrue(log().contains("sound: brivilia:ironman43.nano_retract"));
    }

    @Test
    void pickerOpensOverTheHologramAndKeepsClicksFromTheWorld() {
        freshHousing();
        assertTrue(in("cmd ironman glasses").endsWith("returned 1"));
        in("tick 16");
        long ons = IronPick43.cursorOns, offs = IronPick43.cursorOffs, cancels = IronPick43.mouseCancels;
        // Holding the pick key must open the free cursor exactly once and report 10 zone states.
        in("hold key.brivilia.ironman_pick", "tick 3");
        assertEquals(ons + 1, IronPick43.cursorOns, "Left Alt opens the free cursor");
        assertEquals(10, IronPick43.lastStates.length(), "one state per zone");
        // The selected hotbar index is 0-based and the scroll reply 1-based, so +1 converts; while
        // the cursor is open the scroll must leave the slot where it was.
        int slot = game.serverPlayer().m_150109_().selected + 1;
        assertTrue(in("scroll 1").endsWith("(hotbar slot " + slot + ")"), "the open cursor swallows the wheel");
        in("click left", "tick 2");
        assertTrue(IronPick43.mouseCancels > cancels, "the world never sees the picker's clicks");
        in("release key.brivilia.ironman_pick", "tick 2");                // a chord, not a tap: closes
        assertEquals(offs + 1, IronPick43.cursorOffs);
        // With the cursor closed, scroll 1 moves one slot back, wrapping from slot 1 to slot 9.
        assertTrue(in("scroll 1").endsWith("(hotbar slot " + (slot == 1 ? 9 : slot - 1) + ")"), "closed, the wheel moves the hotbar");
        // Toggling the glasses off removes the hologram, and the picker then reports itself
        // unavailable.
        in("cmd ironman glasses", "tick 12");
        assertFalse(IronPick43.lastAvail, "no hologram, no picker");
    }

    @Test
    void fridaySpeaksAdvisoriesOnItsPanelOrTheVisor() {
        freshHousing();                                                      // stowed: F.R.I.D.A.Y's own panel
        long caught = IronFriday43.intercepted, panel = IronFriday43.frames, painted = IronFriday43.hudFrames;
        // Turning auto repair on is caught as one advisory, drawn on the panel and not painted on
        // the visor while the suit is stowed.
        in("cmd ironman auto on", "tick 5");
        assertEquals(caught + 1, IronFriday43.intercepted);
        assertTrue(IronFriday43.lastText.startsWith("AUTO REPAIR ON"), IronFriday43.lastText);
        assertTrue(IronFriday43.frames > panel, "drawn on its own panel");
        assertEquals(painted, IronFriday43.hudFrames);
        assertFalse(in("screen hud").contains("F.R.I.D.A.Y"), "and not in the action bar");
        // The spoken clip is paced by wall time, so the log is polled with tickUntil.
        assertTrue(tickUntil("sound: brivilia:ironman43.friday.auto_on").contains("friday.auto_on"), "and spoken");

        // Once the suit is deployed, the next advisory is painted on the visor.
        in("cmd ironman deploy on instant", "tick 30", "cmd ironman auto off", "tick 5");
        assertTrue(IronFriday43.lastText.startsWith("AUTO REPAIR OFF"), IronFriday43.lastText);
        assertTrue(IronFriday43.hudFrames > painted, "with the visor up it is painted on the visor");
    }

    @Test
    void visorHudChargeBarWheelToastAndLightVfx() {
        suited();
        long hud = IronHud43.frames;
        in("tick 10");
        assertTrue(IronHud43.frames > hud && IronHud43.lastBoot > 0f, "the visor HUD boots on a shut faceplate");
        // No HUD error has been recorded.
        assertEquals("", IronHud43.lastError);

        long vfx = Vfx43.framesComposited;
        in("hold key.brivilia.cold", "tick 12");                          // the unibeam charges
        assertEquals("UNIBEAM", IronCharge43.lastName);
        assertEquals("charge", IronCharge43.lastState);
        assertTrue(Vfx43.framesComposited > vfx, "its glow goes through the light core");
        // 60 ticks after release let the beam finish before the next step.
        in("release key.brivilia.cold", "tick 60");

        long wheel = IronWheel43.frames;
        // Holding punch for 6 ticks shows the melee wheel.
        in("hold key.brivilia.punch", "tick 6");
        assertTrue(IronWheel43.frames > wheel, "the melee wheel is drawn as the radial wheel");
        in("release key.brivilia.punch", "tick 4");

        long toasts = IronToast43.frames;
        // Pressing ultimate twice is refused, and the refusal's toast text starts with MISSILES.
        in("press key.brivilia.ultimate", "tick 3", "press key.brivilia.ultimate", "tick 5");
        assertTrue(IronToast43.frames > toasts, "the refusal shows as a toast");
        assertTrue(IronToast43.lastText.startsWith("MISSILES"), IronToast43.lastText);
        // 120 ticks let the toast and its effects run out before the next case.
        in("tick 120");
    }

    @Test
    void soundPackSwitchAndAntiAliasing() {
        suited();
        // With the default pack, the mask sound resolves to ironmanv.
        assertEquals("ironmanv", IronSound43.resolvedTo("ironman43.nano_mask_open"));
        @SuppressWarnings("unchecked")
        var pack = (ForgeConfigSpec.ConfigValue<IronSoundConfig43.Pack>) IronSoundConfig43.SPEC.getValues().get("ironman.ironmanSoundPack");
        pack.set(IronSoundConfig43.Pack.FH);                                   // the player picks another pack
        try {
            // One tick lets the change take effect; opening the mask then resolves the sound from
            // the fh pack.
            in("tick 1", "cmd ironman mask open", "tick 3");
            assertEquals("fh", IronSound43.resolvedTo("ironman43.nano_mask_open"));
            assertTrue(log().contains("sound: brivilia:ironman43.nano_mask_open -> brivilia:ironman43.nano_mask_open "));
        } finally {
            // Restored in finally, so a failed assertion does not leave later cases on the fh
            // pack.
            pack.set(IronSoundConfig43.Pack.IRONMANV);
        }
        in("tick 1");
        assertEquals("ironmanv", IronSound43.resolvedTo("ironman43.nano_mask_open"));

        assertTrue(GraphicsPost43.active, "the anti-aliasing post chain runs");
        // Turning anti-aliasing off must shut the post chain down exactly once within 2 ticks.
        long off = GraphicsPost43.shutdowns;
        @SuppressWarnings("unchecked")
        var aa = (ForgeConfigSpec.ConfigValue<Boolean>) Mk85Config43.SPEC.getValues().get("graphics.antiAliasing");
        aa.set(false);                                                         // turned off in the graphics config
        try {
            in("tick 2");
            assertFalse(GraphicsPost43.active);
            assertEquals(off + 1, GraphicsPost43.shutdowns);
        } finally {
            // Turned back on even when an assertion fails, for the same reason as the sound pack.
            aa.set(true);
        }
        // Back on, the chain runs again after 2 ticks.
        in("tick 2");
        assertTrue(GraphicsPost43.active);
    }
}
