package dev.brivilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import net.minecraft.client.renderer.RenderType;
import org.junit.jupiter.api.Test;

/** The suit is drawn as relief: each piece's quads captured and re-emitted with the style's profile. */
class SuitReliefTest extends GameCase {
    private static long vertices() {
        return RenderType.drawnVertices().values().stream().mapToLong(Long::longValue).sum();
    }

    @Test
    void suitPiecesAndFirstPersonArmDrawnAsRelief() {
        in("cmd superman suit", "cmd clark off", "tick 2");
        long sleeves = VanillaSuit27.firstPersonSleeves;
        in("tick 3");
        assertTrue(VanillaSuit27.firstPersonSleeves > sleeves, "first person: the arm through renderPart");
        assertEquals("2025", VanillaSuit27.lastFirstPersonStyle);

        long chest = SuperSuitLayer.chestPasses, legs = SuperSuitLayer.legPasses, boots = SuperSuitLayer.bootPasses;
        long drawn = vertices();
        in("press key.togglePerspective", "tick 3");
        assertTrue(SuperSuitLayer.chestPasses > chest && SuperSuitLayer.legPasses > legs && SuperSuitLayer.bootPasses > boots,
                "third person: every piece through renderPiece");
        assertTrue(SuitRelief26.maxDisplacement > 0f, "the relief stands out of the skin");
        assertTrue(vertices() > drawn, "and its geometry reaches the buffers");
    }
}
