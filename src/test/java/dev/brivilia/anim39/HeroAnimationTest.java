/*
 * Drives the running game with scripted inputs and checks that the hero's animation and effect
 * code ran. It compares the static counters of BreathFx39, Anim39, FlightCam46, FlightRoll46,
 * FlightSmooth46 and FlightFx46 before and after each step. Each test suits up, places the player
 * at a fixed spot and heading, snapshots a counter, plays keys and ticks, and then asserts that
 * the counter grew. Only these deltas are compared, so counts left over from earlier tests do not
 * matter.
 */
package dev.brivilia.anim39;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.breath39.BreathFx39;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/**
 * N4: breath visuals and frozen shards; the procedural layers, the walk pace, the barrel roll, the
 * flight camera and effects, each through real frames (any error the game logs fails the test).
 */
class HeroAnimationTest extends GameCase {
    @Test
    void breathConesAndFrozenShards() {
        in("cmd superman suit", "tick 20", "tp 0.5 64 0.5", "look 0 0");
        // The zombie stands five blocks along z from the player at 0.5 64 0.5, which puts it in
        // the path of both breath cones.
        var zombie = spawn("zombie 0.5 64 5.5");
        in("tick 2");
        // The snapshots are taken after the spawn ticks, so the checks below count only frames
        // drawn while a breath key is held.
        int ice = BreathFx39.iceFxFrames, shards = BreathFx39.frozenShardFrames;
        in("hold key.brivilia.cold", "tick 30");
        assertTrue(BreathFx39.iceFxFrames > ice && BreathFx39.iceEmitters > 0, "the ice breath cone is drawn");
        in("release key.brivilia.cold", "tick 5");
        // This needs both a frozen mob and new shard frames, so the ice cone must have actually
        // frozen the zombie before cold was released.
        assertTrue(BreathFx39.frozenMobs > 0 && BreathFx39.frozenShardFrames > shards, "shards on the frozen mob");
        int wind = BreathFx39.windFxFrames;
        in("hold key.brivilia.breath", "tick 30", "release key.brivilia.breath", "tick 5");
        assertTrue(BreathFx39.windFxFrames > wind, "the wind breath cone is drawn");
        zombie.m_146870_();
        in("tick 2");
    }

    @Test
    void walkFlightRollAndCamera() throws Exception {
        in("cmd superman suit", "tick 20", "tp 0.5 64 0.5", "look 0 0");
        // This is checked right after suiting up, before any movement input.
        assertTrue(Anim39.layerInstalls > 0, "the procedural layers are on the player");
        // The speed attribute instance is read once and reused. Querying it with WalkPace42.PACE
        // must give a result on foot and null in flight.
        var speed = game.serverPlayer().m_21051_(Attributes.f_22279_);
        long walk = Anim39.walkFrames;
        // Third person (F5), so the body is drawn and its layers posed.
        in("press key.togglePerspective", "hold key.forward", "tick 20");
        assertNotNull(speed.m_22111_(WalkPace42.PACE), "the suit walks at the calm pace");
        assertTrue(Anim39.walkFrames > walk, "the walk layer poses the legs");
        in("release key.forward", "tick 2");
        // Take off (G), then double-tap a strafe key for a barrel roll.
        in("press key.brivilia.flight", "tick 20");
        assertTrue(game.serverPlayer().m_150110_().f_35935_, "flying");
        assertNull(speed.m_22111_(WalkPace42.PACE), "no walking pace in flight");
        // Snapshots of every flight counter are taken before the roll, so each assertion below
        // measures only this manoeuvre.
        long camFrames = FlightCam46.qaFrames, rolls = FlightRoll46.qaRolls, smooth = FlightSmooth46.qaFrames;
        long trail = FlightFx46.qaTrailQuads;
        int pops = FlightFx46.qaRollPops;
        // Forward is held for 20 ticks of flight, then right is pressed twice two ticks apart to
        // make the double tap. The 30 ticks after that let the roll, the trail and the pop play
        // out.
        in("hold key.forward", "tick 20", "press key.right", "tick 2", "press key.right", "tick 30", "release key.forward", "tick 2");
        // The failure message includes FlightRoll46.qaRefused, so a rejected double tap shows up
        // in the report.
        assertTrue(FlightRoll46.qaRolls > rolls, "a double tap rolls: refused " + FlightRoll46.qaRefused);
        assertTrue(FlightCam46.qaFrames > camFrames, "the flight camera drives the view");
        assertTrue(FlightSmooth46.qaFrames > smooth, "the flight pose is smoothed");
        assertTrue(FlightFx46.qaTrailQuads > trail && FlightFx46.qaRollPops > pops, "vapour trails and the roll's pop are drawn");
        // A second flight press toggles flight off, and 40 ticks pass so later tests do not start
        // in the air.
        in("press key.brivilia.flight", "tick 40");
    }
}
