/*
 * Runs the laser tests in a fixed order because they share one world and player. The wheel is
 * refused without the suit; the suit then goes on and stays on for every later test, and the
 * soldier left limbless in the fourth test is the one the fifth makes invisible. Wheel picks are
 * clicks at quadrant centres. Aiming turns a point on a mob's body into a look command, then ticks
 * with the heat key held, and results are read from static counters and tags on both sides.
 */
package dev.brivilia.cut25;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.client.LaserType29;
import dev.brivilia.laserfx42.LaserBeams42;
import dev.brivilia.laserfx42.LaserFx42;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The laser mode wheel (O), the cut laser, limb severing, and the beam light and bloom. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaserCutTest extends GameCase {
    // wheel quadrant centres at the 427x240 gui size
    private static final String NORMAL = "gui 178 85", CUT = "gui 248 85", BLAST = "gui 178 155", VAPORIZE = "gui 248 155";

    private static ServerPlayer player() {
        return game.serverPlayer();
    }

    private static ServerLevel level() {
        return player().m_284548_();
    }

    /** A look line that puts the eye ray on a point of the mob's body (side: to its right, y: above its feet). */
    private static String aim(Mob m, double side, double y) {
        // The body yaw sets the sideways step from the mob's centre, and y is added to its feet
        // height. At yaw 0 the point moves by minus side along x; at yaw 90 it moves by minus side
        // along z.
        double yaw = Math.toRadians(m.f_20883_);
        return lookAt(new Vec3(m.m_20185_() - Math.cos(yaw) * side, m.m_20186_() + y, m.m_20189_() - Math.sin(yaw) * side));
    }

    /** Waits until a mob standing south of the player turns to face it (arms beside the body on the line of sight). */
    private static void facingPlayer(Mob m) {
        // Waits up to 40 ticks for the body yaw to come within about 18 degrees of 180, since cos
        // 18° ≈ 0.95.
        for (int i = 0; i < 40 && Math.cos(Math.toRadians(m.f_20883_ - 180F)) < 0.95; i++) in("tick");
    }

    /** Burns the held beam along the aim until the mob's limb mask holds one of the bits. */
    private static void cutUntil(Mob m, double side, double y, int bits) {
        // Re-aims every tick because the mob moves. It stops after 30 ticks, on death, or once any
        // wanted bit is set in the mask.
        for (int i = 0; i < 30 && m.m_6084_() && (Limb38.mask(m) & bits) == 0; i++) in(aim(m, side, y), "tick");
    }

    @Test
    @Order(1)
    void wheelNeedsTheSuit() {
        in("press key.brivilia.menu", "tick 3");
        // Without the suit the menu key opens no screen.
        assertEquals("no screen", in("screen"));
    }

    @Test
    @Order(2)
    void wheelArmsEachModeOnTheServer() {
        // The suit goes on here and stays on for every later test.
        in("cmd superman suit", "tick 3", "press key.brivilia.menu", "tick 3");
        assertTrue(in("screen").startsWith("screen dev.brivilia.cut25.LaserWheel26"));
        // Each pick is checked on the server through Cut25Server and on the client through the HUD
        // tag or LaserType29. Picking NORMAL last clears both cut and blast and closes the wheel.
        in(CUT, "tick 2");
        assertTrue(Cut25Server.selectedCut(player()));
        assertTrue(game.minecraft().f_91074_.getPersistentData().m_128471_("sr_laser26_cut"), "the HUD flag is set");
        in("press key.brivilia.menu", "tick 3", VAPORIZE, "tick 2");
        assertTrue(Cut25Server.selectedBlastVapor(player()));
        assertTrue(LaserType29.selectedBlast());
        in("press key.brivilia.menu", "tick 3", BLAST, "tick 2");
        assertFalse(Cut25Server.selectedBlastVapor(player()));
        in("press key.brivilia.menu", "tick 3", NORMAL, "tick 2");
        assertFalse(Cut25Server.selectedCut(player()));
        assertFalse(LaserType29.selectedBlast());
        assertEquals("no screen", in("screen"));
    }

    @Test
    @Order(3)
    void cutSlicesASoldierInTwo() {
        in("tp 0.5 64 0.5", "press key.brivilia.menu", "tick 3", CUT, "tick 2");
        Mob soldier = (Mob) spawn("brivilia:lexcorp_soldier 0.5 64 5");
        facingPlayer(soldier);
        log();
        int slices = Cut25Client.slices, bodies = Cut25Client.bodiesDrawn, droplets = Blood26Fx.renderedDropletFrames;
        in(aim(soldier, 0.0, 1.1), "hold key.brivilia.heat");
        for (int i = 0; i < 20 && soldier.m_6084_(); i++) in(aim(soldier, 0.0, 1.1), "tick");
        in("release key.brivilia.heat", "tick 5");
        assertFalse(soldier.m_6084_());
        assertTrue(log().contains("packet: brivilia:cut25 to client Slice"));
        assertEquals(slices + 1, Cut25Client.slices);
        // CutAlive49.lastKinds lists the pieces the slice produced.
        assertEquals("lower,upper", CutAlive49.lastKinds, "two halves lie on the ground");
        assertTrue(Cut25Client.hidden(soldier.m_20148_()), "the victim is replaced by its halves");
        assertTrue(Cut25Client.bodiesDrawn > bodies);
        assertTrue(Blood26Fx.renderedDropletFrames > droplets, "blood flies");
    }

    @Test
    @Order(4)
    void limbsComeOffAndStayOff() {
        in("tp 0.5 64 0.5", "tick 30");
        Mob soldier = (Mob) spawn("brivilia:lexcorp_soldier 0.5 64 5");
        facingPlayer(soldier);
        int cuts = Limb38Client.limbCutsReceived, stumps = Limb38Client.stumpsDrawn;
        in("hold key.brivilia.heat");
        // A point 0.27 to the side at 1.1 high reaches an arm. That cut alone must leave the
        // soldier alive.
        cutUntil(soldier, 0.27, 1.1, Limb38.MASK_ARMS);
        assertNotEquals(0, Limb38.mask(soldier) & Limb38.MASK_ARMS, "an arm is cut off");
        assertTrue(soldier.m_6084_(), "an arm cut is not lethal");
        double speed = soldier.m_21133_(Attributes.f_22279_);
        // The leg bits come from Limb38.plan for this soldier rather than from a fixed mask. The
        // aim point is 0.12 to the side at 0.4 high.
        cutUntil(soldier, 0.12, 0.4, Limb38.legMask(Limb38.plan(soldier)));
        in("release key.brivilia.heat", "tick 10");
        assertNotEquals(0, Limb38.mask(soldier) & Limb38.legMask(Limb38.plan(soldier)), "a leg is cut off");
        // The speed was read after the arm cut, so only the leg loss must bring it below 70%.
        assertTrue(soldier.m_21133_(Attributes.f_22279_) < speed * 0.7, "it crawls");
        assertTrue(Limb38Client.limbCutsReceived >= cuts + 2 && Limb38Client.stumpsDrawn > stumps, "stumps are drawn");

        // the world left and reopened: a new soldier loaded from the saved data
        int mask = Limb38.mask(soldier), masks = Limb38Client.masksReceived;
        // relog reopens the world, so the soldier is a fresh object found by UUID. Its mask and
        // slowdown must come back from saved data, and the client must be sent the mask again.
        in("relog");
        Mob loaded = (Mob) level().m_8791_(soldier.m_20148_());
        assertNotSame(soldier, loaded);
        // The stump count is retaken after the reload, so only draws of the loaded soldier count.
        stumps = Limb38Client.stumpsDrawn;
        in("tick 5");
        assertEquals(mask, Limb38.mask(loaded));
        assertTrue(loaded.m_21133_(Attributes.f_22279_) < speed * 0.7, "still slowed");
        assertTrue(Limb38Client.masksReceived > masks && Limb38Client.stumpsDrawn > stumps, "the client draws its stumps again");
    }

    @Test
    @Order(5)
    void invisibleMobsCutLimbIsNotDrawn() {
        // Targets every soldier left in the world, which here is the reloaded one from the
        // previous test.
        in("cmd effect give @e[type=brivilia:lexcorp_soldier] minecraft:invisibility", "tick");
        int stumps = Limb38Client.stumpsDrawn;
        in("tick 3");
        // Three ticks with no new stump draws show that the invisible soldier's stumps are
        // skipped.
        assertEquals(stumps, Limb38Client.stumpsDrawn, "no stumps drawn for the invisible soldier");
        in("cmd effect clear @e[type=brivilia:lexcorp_soldier]", "tick 3");
        assertTrue(Limb38Client.stumpsDrawn > stumps, "visible again, its stumps are drawn");
    }

    @Test
    @Order(6)
    void blastBeamLightsAndBlooms() {
        int submitted = LaserBeams42.submittedTotal;
        int scene = LaserFx42.sceneFrames, bloom = LaserFx42.bloomFrames;
        // Blast mode with the beam held for 20 ticks. The beam, scene and bloom counters must all
        // grow.
        in("look 0 0", "press key.brivilia.menu", "tick 3", BLAST, "tick 2", "hold key.brivilia.heat", "tick 20",
                "release key.brivilia.heat", "tick 5");
        assertTrue(LaserBeams42.submittedTotal > submitted);
        assertTrue(LaserFx42.sceneFrames > scene && LaserFx42.bloomFrames > bloom, "scene light and bloom passes ran");
        // LaserFx42 must report no errors, and its last error is shown if it does.
        assertEquals(0, LaserFx42.errors, LaserFx42.lastError);
    }
}
