/*
 * Exercises each Shazam move by pressing, holding and releasing keys through GameCase, then reads
 * the outcome. It looks at the server state from Shazam42.state and the sr_shazam42 saved tag, at
 * static counters kept by the move and client drawing classes, at entity health and position, and
 * at the log. The set is put on once for the class. Before each test the player is made
 * transformed and grounded, placed at the origin facing +z, healed to max and given full energy.
 * Many tests raise a zombie's max health to 100 so the exact damage of one move can be read from
 * what remains.
 */
package dev.brivilia.shazam42;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.power.Energy26;
import dev.brivilia.shazam42.client.Shazam42Char;
import dev.brivilia.shazam42.client.Shazam42Fx;
import dev.brivilia.shazam42.client.Shazam42Hud;
import dev.brivilia.shazam42.client.Shazam42Pose;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Z1-Z17, Z19: the Shazam set, its transformation and every move, driven by the keys. */
class ShazamTest extends GameCase {

    @BeforeAll
    static void shazamSet() {
        in("cmd superman suit shazam", "tick 5");
    }

    /** Each test starts transformed, alone, on the ground, with full health and energy. */
    @BeforeEach
    void ready() {
        // Removes entities left by earlier tests so chaining and area moves hit only this test's
        // spawns.
        clearEntities();
        ServerPlayer p = game.serverPlayer();
        // The transform key toggles, so it is pressed only when the player is neither flying nor
        // transformed; 45 ticks cover the transformation.
        if (!p.m_150110_().f_35935_ && !Shazam42.isTransformed(p)) in("press key.brivilia.shazam_transform", "tick 45");
        // The flight key also toggles, so it is pressed only to end a flight left on by an earlier
        // test.
        if (p.m_150110_().f_35935_) in("press key.brivilia.flight", "tick 3");
        // Thirty ticks after the reset let the player settle on the ground before anything is
        // spawned.
        in("tp 0.5 64 0.5", "look 0 0", "tick 30");
        p.m_21153_(p.m_21233_());
        Energy26.setEnergy(p, Energy26.MAX);
        log();
    }

    private static CompoundTag saved() {
        return game.serverPlayer().getPersistentData().m_128469_("sr_shazam42");
    }

    private static LivingEntity spawn(String type, double x, double z) {
        // Locale.ROOT keeps the decimal separator a dot on any machine, so the spawn command
        // parses.
        return (LivingEntity) spawn(String.format(Locale.ROOT, "%s %.1f 64 %.1f", type, x, z));
    }

    /**
     * The wheel is open only while the menu key is held; clicking 262,120 picks bolts and 164,120
     * the other mode, as the "rb" flag shows afterwards.
     */
    private static void bolts(boolean on) {
        in("hold key.brivilia.menu", "tick 3", on ? "gui 262 120" : "gui 164 120", "release key.brivilia.menu", "tick 3");
    }

    @Test
    void transformAndRevertStrikeAroundTheHero() {
        ServerPlayer p = game.serverPlayer();
        assertTrue(saved().m_128471_("t"));
        LivingEntity zombie = spawn("zombie", 2.5, 0.5);
        // Pressing the transform key while transformed reverts; 26 ticks in, the strike has
        // already slowed the zombie 2 blocks away.
        in("press key.brivilia.shazam_transform", "tick 26");
        assertNotNull(zombie.m_21124_(MobEffects.f_19597_), "the strike slows");
        in("tick 30");
        String log = log();
        assertFalse(Shazam42.isTransformed(p), "K again reverts");
        assertFalse(saved().m_128471_("t"));
        assertEquals(20F, p.m_21233_(), "the +30 health goes with the form");
        assertFalse(p.m_150110_().f_35936_, "and the flight");
        assertTrue(log.contains("sound: minecraft:entity.lightning_bolt.thunder"), log);
        // 20 minus the strike's 8 leaves 12 for a zombie within 3 blocks.
        assertEquals(12F, zombie.m_21223_(), 0.01F, "the strike hits within 3 blocks for 8");
        // Transforms again so the following checks and later tests start transformed.
        in("press key.brivilia.shazam_transform", "tick 45");
        assertTrue(Shazam42.isTransformed(p));
        assertTrue(Shazam42.isTransformed(game.minecraft().f_91074_), "the client knows");
        assertEquals(50F, p.m_21233_());
    }

    @Test
    void hoodTogglesAndIsSaved() {
        // Starts from whatever hood state earlier tests left, and checks that two presses flip it
        // and flip it back.
        boolean up = saved().m_128471_("h");
        in("press key.brivilia.shazam_hood", "tick 12");
        assertEquals(!up, saved().m_128471_("h"));
        assertEquals(!up, Shazam42.hoodUp(game.minecraft().f_91074_), "the client draws the hood");
        in("press key.brivilia.shazam_hood", "tick 12");
        assertEquals(up, saved().m_128471_("h"));
    }

    @Test
    void flightTogglesWithAHop() {
        ServerPlayer p = game.serverPlayer();
        in("press key.brivilia.flight", "tick 5");
        assertTrue(p.m_150110_().f_35935_, "flying");
        // Above 64.2 after 5 ticks shows that the toggle hops the player up off the ground at 64.
        assertTrue(p.m_20186_() > 64.2, "hops off the ground: " + p.m_20186_());
        // Thirty ticks after the second press give the player time to fall back down.
        in("press key.brivilia.flight", "tick 30");
        assertFalse(p.m_150110_().f_35935_);
        assertTrue(p.m_20096_(), "back on the ground");
    }

    @Test
    void handStreamBurnsAndChains() {
        LivingEntity first = spawn("zombie", 0.5, 6.5), second = spawn("zombie", 2.0, 7.5);
        int drawn = Shazam42Fx.handBoltFrames;
        // Pitch 8 aims down at the zombie 6 blocks ahead, and 20 ticks is one second of the
        // stream.
        in("look 0 8", "hold key.brivilia.heat", "tick 20", "release key.brivilia.heat", "tick 3");
        assertTrue(Shazam42Fx.handBoltFrames > drawn, "the arcs are drawn on the client");
        // One second at 10 per second leaves about 10, with 1.5 of slack for the tick on which
        // damage starts.
        assertEquals(20F - 10F, first.m_21223_(), 1.5F, "10 per second on the target");
        assertTrue(second.m_21223_() < 20F, "the arc chains to a body nearby");
        assertTrue(Energy26.energy(game.serverPlayer()) < Energy26.MAX, "5 energy a second");
        assertFalse(Shazam42.state(game.serverPlayer()).firing, "release stops it");
    }

    @Test
    void wheelPicksBoltsAndABoltStrikes() {
        LivingEntity zombie = spawn("zombie", 0.5, 8.5);
        bolts(true);
        assertTrue(saved().m_128471_("rb"), "bolts chosen on the wheel");
        int seen = Shazam42Fx.shotsSeen, frames = Shazam42Fx.framesDrawn;
        // A single press in bolt mode fires one bolt, taking the zombie from 20 to 10.
        in("look 0 6", "press key.brivilia.heat", "tick 15");
        assertTrue(Shazam42Fx.shotsSeen > seen && Shazam42Fx.framesDrawn > frames, "the client draws the bolt");
        assertEquals(10F, zombie.m_21223_(), 0.01F, "one bolt: 10");
        assertTrue(log().contains("sound: brivilia:shazam42.impact"));
        // Switches the mode back so later heat-key tests fire the stream.
        bolts(false);
        assertFalse(saved().m_128471_("rb"));
        // A menu press with no click leaves the wheel screen open, and a second press closes it.
        assertTrue(in("press key.brivilia.menu", "tick 3", "screen").contains("Shazam42Wheel"));
        assertEquals("no screen", in("press key.brivilia.menu", "tick 3", "screen"), "a second press closes the wheel");
    }

    @Test
    void tapJabsAndHoldChargesAPunch() {
        LivingEntity zombie = spawn("zombie", 0.5, 2.5);
        // Raised to 100 health so the jab's 12 and the charged punch can both land without killing
        // it.
        zombie.m_21051_(Attributes.f_22276_).m_22100_(100);
        zombie.m_21153_(100);
        in("tick 2", "press key.brivilia.punch", "tick 8");
        assertEquals(88F, zombie.m_21223_(), 0.01F, "a jab: 12");
        double z = zombie.m_20189_();
        // The player is reset so the charged punch has the same distance and facing as the jab; 30
        // ticks of holding charge it.
        in("tp 0.5 64 0.5", "look 0 0", "hold key.brivilia.punch", "tick 30", "release key.brivilia.punch", "tick 10");
        // Below 76 means the charged hit dealt more than a jab's 12.
        assertTrue(zombie.m_21223_() < 88F - 12F, "a charged punch hits harder: " + zombie.m_21223_());
        assertTrue(zombie.m_20189_() > z + 2, "and knocks back");
        assertTrue(log().contains("sound: brivilia:shazam42.punch_"), "charged punch sound");
    }

    @Test
    void chargedBlastFiresDownTheView() {
        LivingEntity zombie = spawn("zombie", 0.5, 10.5);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(100);
        zombie.m_21153_(100);
        in("look 0 5", "hold key.brivilia.cold", "tick 30", "release key.brivilia.cold", "tick 10");
        float dealt = 100F - zombie.m_21223_();
        // The blast's damage depends on charge, so 30 ticks of hold must land it between 10 and
        // 45.
        assertTrue(dealt >= 10F && dealt <= 45F, "10..45: " + dealt);
        assertTrue(Energy26.energy(game.serverPlayer()) <= Energy26.MAX - 10F, "blast energy");
        assertTrue(log().contains("sound: brivilia:shazam42.blast"));
    }

    @Test
    void superLiftRaisesAndStrikesTheTarget() {
        LivingEntity zombie = spawn("zombie", 0.5, 6.5);
        // Counters are compared with their values before the move, since earlier tests may already
        // have raised them.
        int completes = Shazam42Lift.completes, grabs = Shazam42Lift.grabs;
        in("look 0 10", "tick 2", "press key.brivilia.breath", "tick 5");
        assertTrue(Shazam42.state(game.serverPlayer()).lifting, "lifting");
        // 150 ticks give the lift time to grab, finish and kill the zombie.
        in("tick 150");
        assertEquals(grabs + 1, Shazam42Lift.grabs);
        assertEquals(completes + 1, Shazam42Lift.completes);
        assertFalse(zombie.m_6084_(), "the bolts finish it");
        assertFalse(Shazam42.state(game.serverPlayer()).lifting);
    }

    @Test
    void grabThenThrow() {
        LivingEntity zombie = spawn("zombie", 0.5, 2.5);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(100);
        zombie.m_21153_(100);
        in("look 0 10", "tick 2", "press key.brivilia.grab", "tick 5");
        assertEquals(zombie.m_19879_(), Shazam42.state(game.serverPlayer()).heldId, "held");
        // The grab alone deals 8, taking the zombie from 100 to 92.
        assertEquals(92F, zombie.m_21223_(), 0.01F, "grab: 8");
        in("press key.brivilia.grab", "tick 60");
        assertEquals(-1, Shazam42.state(game.serverPlayer()).heldId, "thrown");
        assertTrue(zombie.m_20189_() > 6, "flung ahead: " + zombie.m_20189_());
        // At most 82 means the landing added at least 10 on top of the grab's 8.
        assertTrue(zombie.m_21223_() <= 82F, "landing impact: 10, " + zombie.m_21223_());
    }

    @Test
    void ultimateNeedsEnergyThenRunsItsCombo() {
        LivingEntity zombie = spawn("zombie", 0.5, 8.5);
        ServerPlayer p = game.serverPlayer();
        int starts = Shazam42Ult.starts, completes = Shazam42Ult.completes;
        // 50 is under the 60 the ult needs, so the press must leave the start count unchanged.
        Energy26.setEnergy(p, 50F);
        in("look 0 5", "tick 2", "press key.brivilia.ultimate", "tick 5");
        assertEquals(starts, Shazam42Ult.starts, "refused under 60 energy");
        Energy26.setEnergy(p, Energy26.MAX);
        in("press key.brivilia.ultimate", "tick 5");
        assertTrue(Shazam42.state(p).ulting);
        // 300 ticks give the whole combo time to run to its end.
        in("tick 300");
        assertEquals(completes + 1, Shazam42Ult.completes);
        assertFalse(zombie.m_6084_(), "the combo kills the zombie");
        // The hero's pitch must stay within ±90 degrees after the combo, the normal range of the
        // view.
        assertTrue(Math.abs(p.m_146909_()) <= 90F, "the hero's view is kept: " + p.m_146909_());
        assertFalse(Shazam42.state(p).ulting);
    }

    @Test
    void anUltCutShortInTheDashLandsTheHero() {
        LivingEntity zombie = spawn("zombie", 0.5, 8.5);
        ServerPlayer p = game.serverPlayer();
        in("look 0 5", "tick 2", "press key.brivilia.ultimate", "tick 5");
        // Steps one tick at a time, for at most 60 ticks, until the session reaches its DASH phase
        // or ends.
        for (int i = 0; i < 60 && Shazam42Ult.session(p) != null && Shazam42Ult.session(p).phase != Shazam42Ult.DASH; i++) in("tick");
        in("tick");
        assertTrue(p.m_150110_().f_35935_, "the dash flies");
        // Removing the zombie mid-dash takes away the ult's target.
        zombie.m_146870_();
        in("tick 3");
        assertFalse(Shazam42.state(p).ulting, "losing the target in the dash ends the ult");
        // The player was not flying before the ult, since the setup ends any flight, so ending the
        // ult must turn flight off again.
        assertFalse(p.m_150110_().f_35935_, "and the hero, not flying before, flies no more");
    }

    @Test
    void aShockedBystanderDyingMidPulseLeavesTheOtherShocks() {
        LivingEntity zombie = spawn("zombie", 0.5, 2.5);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(100);
        zombie.m_21153_(100);
        LivingEntity left = spawn("zombie", -1.0, 3.5), right = spawn("zombie", 2.0, 3.5);
        // At half a point of health, any shock kills the bystanders, so their deaths show the
        // shocks kept going after one of them died.
        left.m_21153_(0.5F);
        right.m_21153_(0.5F);
        for (LivingEntity e : new LivingEntity[]{zombie, left, right}) ((Mob) e).m_21557_(true);
        // Thirty ticks of hold charge the punch, and 20 after release leave time for the pulse and
        // its follow-up shocks.
        in("tick 2", "hold key.brivilia.punch", "tick 30", "release key.brivilia.punch", "tick 20");
        assertFalse(left.m_6084_() || right.m_6084_(), "the riders finish the bystanders");
        assertTrue(zombie.m_21223_() < 100F, "the punched zombie is hit");
    }

    @Test
    void superRunToggles() {
        ServerPlayer p = game.serverPlayer();
        // The fixed UUID of the run-speed modifier on movement speed; whether the modifier is
        // present follows the toggle.
        UUID runSpeed = UUID.fromString("5a7a3420-42f1-4c2b-9d6e-0b0c42a1f005");
        in("press key.brivilia.superrun", "tick 3");
        assertTrue(Shazam42.state(p).running);
        assertNotNull(p.m_21051_(Attributes.f_22279_).m_22111_(runSpeed), "run speed modifier");
        in("press key.brivilia.superrun", "tick 3");
        assertFalse(Shazam42.state(p).running);
        assertNull(p.m_21051_(Attributes.f_22279_).m_22111_(runSpeed));
    }

    @Test
    void thunderclapConeWithCooldown() {
        LivingEntity zombie = spawn("zombie", 0.5, 6.5);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(100);
        zombie.m_21153_(100);
        // One clap in the cone takes the zombie from 100 to 90, slows it, and pushes it from z 6.5
        // to past z 9.
        in("tick 2", "press key.brivilia.clap", "tick 12");
        assertEquals(90F, zombie.m_21223_(), 0.01F, "10 in the cone");
        assertNotNull(zombie.m_21124_(MobEffects.f_19597_));
        assertTrue(zombie.m_20189_() > 9, "blown back: " + zombie.m_20189_());
        int claps = Shazam42Server.claps;
        // A second press inside the 20-tick cooldown must not raise the clap counter.
        in("press key.brivilia.clap", "tick 3");
        assertEquals(claps, Shazam42Server.claps, "20-tick cooldown");
    }

    @Test
    void sonicBoomOnADoubleSprintTapInFlight() {
        ServerPlayer p = game.serverPlayer();
        int booms = Shazam42Server.sonicBooms;
        // Two sprint taps on the ground must not cause a boom, because the boom needs flight.
        in("press key.sprint", "tick 2", "press key.sprint", "tick 3");
        assertEquals(booms, Shazam42Server.sonicBooms, "not on the ground");
        // Turns on flight and climbs for 10 ticks so the player is airborne before the double tap.
        in("press key.brivilia.flight", "tick 3", "hold key.jump", "tick 10", "release key.jump", "tick 2");
        // A press followed by a hold of sprint, while moving forward, makes the double tap.
        in("hold key.forward", "press key.sprint", "tick 2", "hold key.sprint", "tick 5");
        assertEquals(booms + 1, Shazam42Server.sonicBooms);
        assertTrue(Shazam42Server.sonicBoosting(p));
        assertTrue(log().contains("sound: minecraft:entity.warden.sonic_boom"));
        in("release key.sprint", "release key.forward", "tick 25");
        // Releasing sprint ends the boost within 25 ticks.
        assertFalse(Shazam42Server.sonicBoosting(p), "the lease ends with the sprint key");
        // Flight off and 40 ticks to land leave the player on the ground for the next test.
        in("press key.brivilia.flight", "tick 40");
    }

    @Test
    void upkeepWhileTransformedAndLeavingTheSetReverts() {
        ServerPlayer p = game.serverPlayer();
        assertEquals(50F, p.m_21233_());
        assertTrue(p.m_21230_() >= 12, "armour: " + p.m_21230_());
        assertTrue(p.m_150110_().f_35936_, "may fly");
        // A 26-block fall that leaves health at max shows there is no fall damage while
        // transformed.
        in("tp 0.5 90 0.5", "tick 60");
        assertEquals(p.m_21233_(), p.m_21223_(), "no fall damage");
        // Energy is set to 50, and after 40 ticks it must have regenerated above 50.
        Energy26.setEnergy(p, 50F);
        in("tick 40");
        assertTrue(Energy26.energy(p) > 50F, "energy comes back");
        ItemStack boots = p.m_6844_(EquipmentSlot.FEET);
        // Taking the boots off breaks the set, which must revert within 5 ticks.
        p.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        in("tick 5");
        assertFalse(Shazam42.isTransformed(p), "leaving the set reverts");
        assertEquals(20F, p.m_21233_());
        in("press key.brivilia.shazam_transform", "tick 45");
        assertFalse(Shazam42.isTransformed(p), "no transformation without the whole set");
        // Putting the boots back does not transform on its own; the key press below does.
        p.m_8061_(EquipmentSlot.FEET, boots);
        in("tick 5");
        assertFalse(Shazam42.isTransformed(p));
        assertEquals(0F, p.m_21230_(), 0.01F, "an untransformed set gives no armour");
        // Transforms again so later tests start transformed.
        in("press key.brivilia.shazam_transform", "tick 45");
    }

    @Test
    void bareHandsHitForTheFixedAmounts() {
        LivingEntity zombie = spawn("zombie", 0.5, 2.0);
        in("look 0 15", "tick 2", "click left", "tick 3");
        // 20 minus the fist's 8 leaves 12.
        assertEquals(12F, zombie.m_21223_(), 0.01F, "a transformed fist: 8");
        zombie.m_146870_();
        LivingEntity clone = spawn("brivilia:superman_clone", 0.5, 2.0);
        float before = clone.m_21223_();
        in("tick 2", "look 0 15", "click left", "tick 3");
        // The clone loses exactly 1.5, whatever its health was before.
        assertEquals(1.5F, before - clone.m_21223_(), 0.01F, "Superman-class targets take the fixed vs amount");
    }

    @Test
    void lightningKillLeavesACharredBody() {
        LivingEntity zombie = spawn("zombie", 0.5, 8.5);
        // At 5 health, one 10-point bolt kills, which sends the char packet to the client.
        zombie.m_21153_(5F);
        int tinted = Shazam42Char.tintedFrames;
        bolts(true);
        in("look 0 6", "press key.brivilia.heat", "tick 10");
        bolts(false);
        assertFalse(zombie.m_6084_());
        assertTrue(log().contains("packet: brivilia:shazam42 to client Char"));
        assertTrue(Shazam42Char.charred(zombie.m_19879_()), "the client chars the body");
        assertTrue(Shazam42Char.tintedFrames > tinted, "and draws it blackened");
    }

    @Test
    void hudAndPoseDrawnWhileTransformed() {
        int frames = Shazam42Hud.frames, poses = Shazam42Pose.frames;
        // Toggling the hood makes the pose layer move the arm; the HUD dump then shows the skill
        // bar icons and the key letters.
        in("press key.brivilia.shazam_hood", "tick 10");
        String hud = in("screen hud");
        assertTrue(Shazam42Hud.frames > frames, "the skill bar is drawn");
        assertTrue(hud.contains("brivilia:textures/gui/shazam42_icons.png"), hud);
        assertTrue(hud.contains("drew text \"K\""), "key hints");
        assertTrue(Shazam42Pose.frames > poses, "the pose layer moves the arm to the hood");
        // Toggles the hood back to where it started for later tests.
        in("press key.brivilia.shazam_hood", "tick 10");
    }
}
