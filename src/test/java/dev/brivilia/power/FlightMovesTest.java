/*
 * Checks flight moves by pressing keys and ticking, then reading server state (FlightPower8, the
 * player's abilities) and client state (FlightClient8, HeroInput9, the renderers and the camera
 * options). grounded() runs before each test and brings the player back to a known start: suited,
 * not flying, at the origin looking level, with no keys held. It presses the suit or flight key
 * only when needed, because both are toggles and an extra press would undo them. flyAt() turns
 * flight on and teleports up; doubleTapSprint() gives two sprint presses two ticks apart.
 */
package dev.brivilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.client.FlightClient8;
import dev.brivilia.client.FlightGlide36;
import dev.brivilia.client.GroundCracks9;
import dev.brivilia.client.HeroInput9;
import dev.brivilia.client.ShoulderCamera;
import dev.brivilia.client.SonicBoomRenderer;
import net.minecraft.client.CameraType;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** P12-P15: sonic boom, red eyes, hero launch/dive/landing, glide, shoulder camera and FOV. */
class FlightMovesTest extends GameCase {
    private static ServerPlayer player() {
        return game.serverPlayer();
    }

    private static LocalPlayer local() {
        return game.minecraft().f_91074_;
    }

    /** Suit on, standing on the ground at the origin, not flying, no keys held. */
    @BeforeEach
    void grounded() {
        in("release key.forward", "release key.sprint", "release key.jump", "tick 2");
        if (!PowerEvents.hasSuit(player())) in("cmd superman suit", "tick 2");
        if (player().m_150110_().f_35935_) in("press key.brivilia.flight", "tick 2");
        // 40 ticks let any fall or landing finish, and the log read drops setup output.
        in("tp 0.5 64 0.5", "look 0 0", "tick 40");
        log();
    }

    private static void flyAt(double y) {
        // Expects the player not to be flying yet, since the key toggles; grounded() makes that
        // so.
        in("press key.brivilia.flight", "tick 3", "tp 0.5 " + y + " 0.5", "tick 3");
        assertTrue(player().m_150110_().f_35935_, "flying");
    }

    private static void doubleTapSprint() {
        // Two presses two ticks apart count as a double tap; three more ticks let the result
        // arrive.
        in("press key.sprint", "tick 2", "press key.sprint", "tick 3");
    }

    @Test
    void sonicBoomClimbsGearsWhileFlying() {
        doubleTapSprint();
        // On the ground the double tap leaves the gear at 0.
        assertEquals(0, FlightPower8.gear(player()), "no boom on the ground");

        flyAt(100);
        in("hold key.forward", "tick 2");
        doubleTapSprint();
        // The client entity id is the key for the client-side gear and boom lookups.
        int id = local().m_19879_();
        assertEquals(1, FlightPower8.gear(player()));
        assertEquals(1, FlightClient8.sonicGear(id), "the client knows the gear");
        assertTrue(SonicBoomRenderer.isActiveFor(id), "boom rings on the client");
        assertTrue(log().contains("to client SonicBoomPacket"));
        doubleTapSprint();
        doubleTapSprint();
        doubleTapSprint();
        // Four double taps in all, yet the gear stops at 3.
        assertEquals(3, FlightPower8.gear(player()), "gears climb 1-2-3 and stop at 3");
        assertTrue(player().m_150110_().m_35942_() > 0.3F, "gear 3 flies fast: " + player().m_150110_().m_35942_());
        in("tick 30");
        assertEquals(3, FlightPower8.gear(player()), "heartbeats keep the boom while moving");

        // Releasing forward for 30 ticks of idle flight lets the boom lapse on server and client.
        in("release key.forward", "tick 30");
        assertEquals(0, FlightPower8.gear(player()), "idle flight ends the boom");
        assertEquals(0, FlightClient8.sonicGear(id));
    }

    @Test
    void redEyesToggle() {
        assertFalse(FlightClient8.eyesActive(local()));
        in("press key.brivilia.eyes", "tick 3");
        assertTrue(FlightClient8.eyesActive(local()), "eyes glow");
        in("press key.brivilia.eyes", "tick 3");
        assertFalse(FlightClient8.eyesActive(local()), "eyes off again");
    }

    @Test
    void holdSpaceWindsUpThenLaunches() {
        in("press key.jump", "tick 20");
        // The ground is at 64, so staying under 66 after 20 ticks marks an ordinary jump.
        assertTrue(player().m_20186_() < 66.0, "a tap is a plain jump");
        assertFalse(player().m_150110_().f_35935_, "a tap does not launch");
        in("tick 20");

        // After 14 ticks of holding, the client is in phase 1 with the feet still at 64; by 30
        // ticks the player is above 70 and flying.
        in("hold key.jump", "tick 14");
        assertEquals(1, HeroInput9.phase(local()), "wind-up");
        assertEquals(64.0, player().m_20186_(), 0.01, "feet stay on the ground during the wind-up");
        in("tick 16");
        String log = log();
        assertTrue(player().m_20186_() > 70.0, "launched: " + player().m_20186_());
        assertTrue(player().m_150110_().f_35935_, "flying after the thrust");
        assertTrue(log.contains("spawn FallingBlockEntity"), "the take-off lifts the ground");
        in("release key.jump", "tick 20");
    }

    @Test
    void plainLandingLeavesTheFeetFree() {
        // Flies to x 40.5 at y 68, turns flight off and waits 30 ticks so the player lands without
        // a dive.
        in("press key.brivilia.flight", "tick 3", "tp 40.5 68 0.5", "tick 3", "press key.brivilia.flight", "tick 30");
        double z = player().m_20189_();
        in("hold key.forward", "tick 20", "release key.forward");
        assertEquals(0, HeroInput9.phase(local()), "no brace after a plain landing");
        // Yaw 0 walks toward positive z; more than 2 blocks in 20 ticks shows movement was not
        // locked.
        assertTrue(player().m_20189_() - z > 2.0, "walks off at once: " + player().m_20189_());
    }

    @Test
    void windUpDrawsTheGroundPoseInThirdPerson() {
        // The perspective press switches to a third-person view, so the render output includes the
        // player model.
        in("press key.togglePerspective", "hold key.jump", "tick 14");
        String render = in("render");
        // Three more presses finish the four-step perspective cycle back to first person.
        in("release key.jump", "press key.togglePerspective", "press key.togglePerspective", "press key.togglePerspective", "tick 20");
        assertTrue(render.contains(" brivilia:textures/entity/suit.png "), "the suit's ground-pose mesh: " + render);
    }

    @Test
    void sonicDiveLandsWithCracksAndAShockwave() {
        LivingEntity zombie = (LivingEntity) spawn("zombie 2.5 64 50.5"); // 2 blocks from where the dive lands
        flyAt(120);
        // Pitch 70 with forward and sprint held starts a dive, phase 4.
        in("look 0 70", "hold key.forward", "hold key.sprint", "tick 4");
        assertEquals(4, HeroInput9.phase(local()), "diving");
        assertTrue(local().m_20184_().f_82480_ < -1.5, "dives at 1.8: " + local().m_20184_());
        in("release key.sprint", "look 0 0", "tick 2");
        assertEquals(0, HeroInput9.phase(local()), "levelling out ends the dive");

        // A double tap first raises the gear, so the next dive is a sonic one, faster than -2.5.
        in("press key.sprint", "tick 2", "press key.sprint", "tick 3", "look 0 70", "hold key.sprint", "tick 4");
        assertTrue(local().m_20184_().f_82480_ < -2.5, "a sonic dive is faster: " + local().m_20184_());
        in("tick 20");
        String log = log();
        assertEquals(3, HeroInput9.phase(local()), "landing brace: " + player());
        assertFalse(player().m_150110_().f_35935_, "flight ends on landing");
        assertTrue(log.contains("brivilia:hero_landing20"), "landing sound");
        assertTrue(GroundCracks9.lastRenderedQuads24 > 0, "landing cracks drawn");
        // The zombie started 2 blocks from the landing spot, so more than 6 means it was thrown.
        assertTrue(zombie.m_20270_(player()) > 6.0, "the shockwave throws a mob in reach clear: " + zombie);
        // grounded() does not clear entities, so the zombie is removed here.
        zombie.m_146870_();
    }

    @Test
    void glideCruisesAlongTheLook() {
        flyAt(100);
        double z = player().m_20189_();
        in("hold key.forward", "tick 30");
        double step = player().m_20189_() - z;
        // 30 ticks at about 0.95 a tick would cover about 28 blocks; the check asks only for more
        // than 15.
        assertEquals(0.95, FlightGlide36.lastSpeed, 0.05, "cruise speed");
        assertTrue(step > 15.0, "flew forward along the look: " + step);
        in("look 90 0", "tick 20");
        // Yaw 90 faces negative x, so the x velocity must drop below -0.5 as the glide turns.
        assertTrue(local().m_20184_().f_82479_ < -0.5, "steers to the new heading: " + local().m_20184_());
    }

    @Test
    void f5CyclesThroughTheShoulderView() {
        var options = game.minecraft().f_91066_;
        // Four presses cycle through first person, shoulder view, plain back view and front view,
        // then back to first person.
        assertEquals(CameraType.FIRST_PERSON, options.m_92176_());
        in("press key.togglePerspective", "tick 2");
        assertEquals(CameraType.THIRD_PERSON_BACK, options.m_92176_());
        assertTrue(ShoulderCamera.isShoulderActive(), "shoulder view first");
        in("press key.togglePerspective", "tick 2");
        assertEquals(CameraType.THIRD_PERSON_BACK, options.m_92176_());
        assertFalse(ShoulderCamera.isShoulderActive(), "then the plain back view");
        in("press key.togglePerspective", "tick 2");
        assertEquals(CameraType.THIRD_PERSON_FRONT, options.m_92176_());
        in("press key.togglePerspective", "tick 2");
        assertEquals(CameraType.FIRST_PERSON, options.m_92176_());
    }

    @Test
    void fovWidensWhileFlyingFast() {
        float[] modifier = new float[1];
        // LOWEST priority runs after other listeners, so the captured value is the final modifier;
        // the one-element array lets the lambda store it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ComputeFovModifierEvent.class,
                e -> modifier[0] = e.getNewFovModifier());
        flyAt(100);
        in("hold key.forward", "tick 5");
        assertEquals(1.1F, modifier[0], 0.001F, "plain flight");
        in("hold key.sprint", "tick 5");
        // Sprinting multiplies the flight value by 1.045: 1.1 × 1.045 ≈ 1.1495.
        assertEquals(1.1F * 1.045F, modifier[0], 0.001F, "wider while flying fast");
    }
}
