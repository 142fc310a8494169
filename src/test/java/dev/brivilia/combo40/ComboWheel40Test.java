package dev.brivilia.combo40;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** K2 (and the wheel's way into K3/K4): hold M for the wheel, pick an entry, tap M to run it. */
class ComboWheel40Test extends GameCase {
    @BeforeAll
    static void ownConfig() throws Exception {
        in("cmd superman suit", "tick 20", "look 0 0");
    }

    /** Holds M for longer than the wheel's hold time (wall clock, as the wheel measures it), then lets go. */
    private static String holdM() throws InterruptedException {
        in("hold key.brivilia.combo", "tick 2");
        Thread.sleep(400);
        in("tick 1");
        String screen = in("screen");
        in("release key.brivilia.combo", "tick 1");
        return screen;
    }

    private static String saved() throws Exception {
        return Files.readString(Path.of(System.getProperty("brivilia.run"), "config/brivilia-combo-wheel.properties"));
    }

    @Test
    void holdOpensTheWheelAndTheChoiceIsSavedAndRun() throws Exception {
        String wheel = holdM();
        assertTrue(wheel.contains("ComboWheelScreen40"), wheel);
        for (String entry : new String[]{"\"Combo\"", "\"Uplift\"", "\"Uplift Combo\"", "\"Finishers\""})
            assertTrue(wheel.contains(entry), "the wheel shows " + entry);
        // Released: the wheel stays until a slice is clicked. The uplift icon sits at 249,102 (24x24).
        in("gui 261 114");
        assertNull(game.minecraft().f_91080_, "the click picks and closes");
        assertTrue(saved().contains("selected=uplift"), "the choice is saved");
        ComboWheel40.reloadForQa();
        assertEquals("uplift", ComboWheel40.selected(), "and read back");
        in("spawn zombie 0.5 64 4.5", "tick 2");
        log();
        in("press key.brivilia.combo", "tick 3");
        assertTrue(log().contains("brivilia:uplift37 to server Action"), "a tap runs the selected entry");
        in("tick 120");
    }

    @Test
    void deadZoneClickKeepsTheWheelAndRightClickDropsIt() throws Exception {
        ComboWheel40.select(ComboWheel40.COMBO);
        int opened = ComboWheelClient40.wheelOpens;
        holdM();
        assertTrue(ComboWheelClient40.wheelOpens > opened, "holding M opens the wheel");
        // The wheel's centre is a dead zone: a left click there neither picks nor closes.
        int cx = ((ComboWheelScreen40) game.minecraft().f_91080_).centerX();
        int cy = ((ComboWheelScreen40) game.minecraft().f_91080_).centerY();
        in("gui " + cx + " " + cy);
        assertTrue(game.minecraft().f_91080_ instanceof ComboWheelScreen40);
        in("click right", "tick 2");
        assertFalse(game.minecraft().f_91080_ instanceof ComboWheelScreen40);
        assertEquals(ComboWheel40.COMBO, ComboWheel40.selected(), "nothing chosen");
    }
}
