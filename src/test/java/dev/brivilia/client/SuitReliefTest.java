/*
 * Checks that every suit piece is drawn through the relief path in both first and third person. It
 * counts passes on VanillaSuit27 and SuperSuitLayer, then reads per-render-type vertex counts from
 * the "render" dump to confirm real geometry came out.
 */
package dev.brivilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import org.junit.jupiter.api.Test;

/** The suit is drawn as relief: each piece's quads captured and re-emitted with the style's profile. */
class SuitReliefTest extends GameCase {
    /** The vertices the last frame drew with a piece's render type, as `render` lists them. */
    private static long drawn(String piece) {
        // Matches a dump line by its exact prefix: two spaces, the render type, the piece's
        // texture and a trailing space. The rest of the line is parsed as the count, so a chest
        // line ending in 1200 gives 1200.
        String type = "  entity_cutout_no_cull brivilia:textures/entity/suit_" + piece + ".png ";
        for (String line : in("render").split("\n")) if (line.startsWith(type)) return Long.parseLong(line.substring(type.length()));
        // No matching line gives 0, which fails the callers' greater-than-zero checks.
        return 0;
    }

    @Test
    void suitPiecesAndFirstPersonArmDrawnAsRelief() {
        // Suiting up otherwise starts in the Clark look, as Clark45Test shows. Switching Clark off
        // makes the suit itself what gets drawn.
        in("cmd superman suit", "cmd clark off", "tick 2");
        long sleeves = VanillaSuit27.firstPersonSleeves;
        in("tick 3");
        assertTrue(VanillaSuit27.firstPersonSleeves > sleeves, "first person: the arm through renderPart");
        assertEquals("2025", VanillaSuit27.lastFirstPersonStyle);
        assertTrue(drawn("chest") > 0, "the sleeve's relief is drawn: " + in("render"));

        long chest = SuperSuitLayer.chestPasses, legs = SuperSuitLayer.legPasses, boots = SuperSuitLayer.bootPasses;
        // A single perspective toggle moves to third person, where each piece goes through
        // SuperSuitLayer.
        in("press key.togglePerspective", "tick 3");
        assertTrue(SuperSuitLayer.chestPasses > chest && SuperSuitLayer.legPasses > legs && SuperSuitLayer.bootPasses > boots,
                "third person: every piece through renderPiece");
        assertTrue(SuitRelief26.maxDisplacement > 0f, "the relief stands out of the skin");
        for (String piece : new String[] {"chest", "legs", "boots"}) assertTrue(drawn(piece) > 0, piece + ": " + in("render"));
    }
}
