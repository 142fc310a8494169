/*
 * Exercises LexCorp enemies in a running game. It covers command-spawned squads and robber gangs,
 * spawn eggs, config-driven natural squads, armour-scaled shots, ricochets off a suited hero with
 * reloads, a reload after a relog, and laser-cut arms. Before each test, alone clears entities,
 * empties every equipment slot, sets the armour attribute to 0, fills health and places the player
 * at 0.5 64 0.5, so distances and damage start from known values. soldiers lists the live
 * LexSoldier40 instances, robbers included since Robber42 is one of them. Tests compare static
 * counters on LexSoldier40 and LexEvents40 against snapshots.
 */
package dev.brivilia.lex40;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.lex40.geo.LexSoldierLayout40;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeConfigSpec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** X1 squads, gangs, eggs and natural squads; X2 soldiers shooting, ricochets, reloads, limb-cut reactions. */
class LexCorpTest extends GameCase {

    private static ServerLevel level() {
        return game.server().m_129783_();
    }

    /**
     * Only live soldiers are kept, so bodies still in the entity list are not counted.
     */
    private static List<LexSoldier40> soldiers() {
        return level().entityList().stream().filter(e -> e instanceof LexSoldier40 && e.m_6084_())
                .map(e -> (LexSoldier40) e).toList();
    }

    /** Each test starts alone on fresh ground with full health. */
    @BeforeEach
    void alone() {
        clearEntities();
        ServerPlayer p = game.serverPlayer();
        // Every slot gets the empty stack so that nothing worn in an earlier test can take a shot
        // meant for the player.
        for (EquipmentSlot slot : EquipmentSlot.values()) p.m_8061_(slot, net.minecraft.world.item.ItemStack.f_41583_);
        p.m_21051_(Attributes.f_22284_).m_22100_(0);
        p.m_21153_(p.m_21233_());
        // A fixed position and view direction are set, then the log is read so that each test's
        // checks see only its own output.
        in("tp 0.5 64 0.5", "look 0 0", "tick 2");
        log();
    }

    @Test
    void squadAndGangCommandsRingThePlayer() {
        // Each command returns its spawn count, and 3 plus 2 give the five soldiers counted below.
        assertTrue(in("cmd superman lexsquad 3").endsWith("returned 3"));
        assertTrue(in("cmd superman robbers 2").endsWith("returned 2"));
        String log = log();
        assertTrue(log.contains("message: Spawned 3 LexCorp soldiers"), log);
        assertTrue(log.contains("message: Spawned 2 robbers"), log);
        List<LexSoldier40> all = soldiers();
        assertEquals(2, all.stream().filter(s -> s instanceof Robber42).count());
        assertEquals(5, all.size());
        for (LexSoldier40 s : all) {
            // The soldier's own height is passed as the y, so the distance is measured only across
            // the ground plane.
            double d = Math.sqrt(s.m_20275_(0.5, s.m_20186_(), 0.5));
            assertTrue(d > 13 && d < 21, "ring 14..20 blocks out: " + d);
            assertTrue(s.m_21532_(), "command spawns are persistent");
        }
        // The squad's weapons alternate AK / M4.
        List<Integer> weapons = all.stream().filter(s -> !(s instanceof Robber42)).map(LexSoldier40::weapon).toList();
        // The weapon id is 0 for one rifle and 1 for the other, so a squad of three must hold
        // both.
        assertTrue(weapons.contains(0) && weapons.contains(1), "" + weapons);
        // A count outside 1..12 is refused by the argument, nothing spawns.
        assertFalse(in("cmd superman lexsquad 13").endsWith("returned 13"));
        assertEquals(5, soldiers().size());
    }

    @Test
    void spawnEggsPlaceASoldierWithTheirRifleAndARobber() {
        in("give brivilia:lexcorp_soldier_m4_spawn_egg", "look 0 60", "click right", "tick 3");
        in("give brivilia:robber_spawn_egg", "look 90 70", "click right", "tick 3");
        List<LexSoldier40> all = soldiers();
        assertEquals(2, all.size(), log());
        LexSoldier40 m4 = all.stream().filter(s -> !(s instanceof Robber42)).findFirst().orElseThrow();
        assertEquals(1, m4.weapon(), "the M4 egg hands the soldier an M4");
        assertTrue(all.stream().anyMatch(s -> s instanceof Robber42));
        // The held stack is empty, which shows the egg was used up.
        assertTrue(game.serverPlayer().m_21205_().m_41619_(), "a survival player uses the egg up");
    }

    @Test
    void naturalSquadsArriveOnlyWhenEnabledAndNotInPeaceful() {
        // Both values are read from the spec map and changed in place. The finally block puts
        // naturalSquads back to false and the interval back to 12.
        var values = LexConfig40.SPEC.getValues();
        @SuppressWarnings("unchecked") var on = (ForgeConfigSpec.ConfigValue<Boolean>) values.get("spawning.naturalSquads");
        @SuppressWarnings("unchecked") var minutes = (ForgeConfigSpec.ConfigValue<Integer>) values.get("spawning.minutesBetweenSquads");
        int before = LexEvents40.naturalSquads;
        // A one-minute interval makes squads possible within the 4800-tick, four-minute waits
        // below.
        minutes.set(1);
        try {
            // One roll in 30 every 40 ticks: 120 rolls would bring one 98 times in 100.
            in("tick 4800");
            assertEquals(before, LexEvents40.naturalSquads, "off by default, even one minute apart");
            on.set(true);
            in("cmd difficulty peaceful", "tick 4800");
            assertEquals(before, LexEvents40.naturalSquads, "no squads in peaceful");
            in("cmd difficulty normal");
            // The loop polls in 40-tick steps, at most 200 times, until a squad arrives.
            for (int i = 0; i < 200 && LexEvents40.naturalSquads == before; i++) in("tick 40");
        } finally {
            on.set(false);
            minutes.set(12);
            // Difficulty is set back only if a failure left it other than normal.
            if (level().m_46791_() != Difficulty.NORMAL) in("cmd difficulty normal");
        }
        assertEquals(before + 1, LexEvents40.naturalSquads);
        List<LexSoldier40> squad = soldiers();
        // The squad size must lie between 3 and 5, and each member must be placed further out than
        // command spawns and must not be persistent.
        assertTrue(squad.size() >= 3 && squad.size() <= 5, "squadMin..squadMax: " + squad.size());
        for (LexSoldier40 s : squad) {
            double d = Math.sqrt(s.m_20275_(0.5, s.m_20186_(), 0.5));
            assertTrue(d > 25 && d < 52, "clustered 30..46 out: " + d);
            assertFalse(s.m_21532_(), "natural squads despawn");
        }
    }

    @Test
    void soldierShootsAnUnsuitedPlayerForArmourScaledDamage() {
        ServerPlayer p = game.serverPlayer();
        // Armour 10 lies halfway between the two points in the comment below, which gives the 3.75
        // expected.
        p.m_21051_(Attributes.f_22284_).m_22100_(10);
        LexSoldier40 s = (LexSoldier40) spawn("brivilia:lexcorp_soldier 0.5 64 12.5");
        // The loop ends on the first tick that health drops below 20, so a single round is
        // measured.
        for (int i = 0; i < 100 && p.m_21223_() >= 20F; i++) in("tick");
        s.m_146870_();
        // 5 bare, 2.5 at 20 armour: 3.75 at 10.
        assertEquals(20F - 3.75F, p.m_21223_(), 0.05F);
        // Three ticks let the client's Shot packet and sounds reach the log.
        in("tick 3");
        String log = log();
        assertTrue(log.contains("packet: brivilia:lexcorp40 to client Shot"), "the shot reaches the client");
        assertTrue(log.contains("sound: brivilia:lexcorp.body"), "the client plays the body impact");
        // The pattern accepts either rifle's fire sound, since the soldier may carry either one.
        assertTrue(log.matches("(?s).*sound: brivilia:lexcorp\\.(ak|m4)_fire.*"), "and the gun report");
    }

    @Test
    void roundsRicochetOffASuitedHeroAndTheRifleReloads() {
        in("cmd superman suit", "tick 5");
        ServerPlayer p = game.serverPlayer();
        float health = p.m_21223_();
        LexSoldier40 s = (LexSoldier40) spawn("brivilia:lexcorp_soldier 0.5 64 12.5");
        int reloads = LexSoldier40.reloadsStarted;
        log();
        // The loop allows up to 600 ticks for the first reload, and 60 more let the mag_out,
        // mag_in and bolt cues reach the log.
        for (int i = 0; i < 600 && LexSoldier40.reloadsStarted == reloads; i++) in("tick");
        in("tick 60");
        String log = log();
        assertTrue(LexSoldier40.reloadsStarted > reloads, "30 rounds, then a reload");
        // Health may stay the same or rise, but it must never fall.
        assertTrue(p.m_21223_() >= health, "no round hurt the suited hero");
        assertTrue(log.contains("sound: brivilia:lexcorp.ricochet"), "rounds ricochet");
        assertTrue(log.contains("sound: brivilia:lexcorp.mag_out") && log.contains("sound: brivilia:lexcorp.mag_in")
                && log.contains("sound: brivilia:lexcorp.bolt"), "reload cues on the client");
    }

    @Test
    void aSoldierSavedWithAnEmptyRifleReloadsAfterARelog() {
        in("cmd superman suit", "tick 5");
        spawn("brivilia:lexcorp_soldier 0.5 64 12.5");
        int reloads = LexSoldier40.reloadsStarted;
        for (int i = 0; i < 600 && LexSoldier40.reloadsStarted == reloads; i++) in("tick");
        assertTrue(LexSoldier40.reloadsStarted > reloads, "30 rounds, then a reload");
        in("relog");                                              // saved mid-reload: an empty magazine
        int after = LexSoldier40.reloadsStarted;
        // The snapshot is taken again after the relog, so only a reload by the loaded soldier
        // counts.
        for (int i = 0; i < 200 && LexSoldier40.reloadsStarted == after; i++) in("tick");
        assertTrue(LexSoldier40.reloadsStarted > after, "the loaded soldier reloads its empty rifle");
        assertEquals(1, soldiers().size(), "and fights on");
    }

    @Test
    void laserCutArmsDropTheRifleThenKill() {
        // Suits up, then holds key.brivilia.menu and clicks at gui 248 76 before the heat key is
        // held for the cut.
        in("cmd superman suit", "tick 5", "hold key.brivilia.menu", "tick 3", "gui 248 76", "release key.brivilia.menu", "tick 3");
        LexSoldier40 s = (LexSoldier40) spawn("brivilia:lexcorp_soldier 0.5 64 3.5");
        // The rifle pose holds the left (support) forearm in front of the right one, so the
        // ray toward the right forearm meets the arm that is still there first.
        in("tick 2", "hold key.brivilia.heat");
        // Each tick re-aims at the right forearm's centre because the soldier can move, and the
        // loop ends once any limb bit is set.
        for (int i = 0; i < 80 && s.limbMask() == 0; i++) {
            in(lookAt(s.partCenter(LexSoldierLayout40.R_FORE)), "tick");
        }
        assertTrue(s.limbMask() != 0, "an arm is cut");
        assertTrue(s.m_6844_(EquipmentSlot.MAINHAND).m_41619_(), "the rifle is dropped");
        // A weaponState from 1 to 3 counts as the pistol being drawn.
        assertTrue(s.weaponState() >= 1 && s.weaponState() <= 3, "then the pistol is drawn: " + s.weaponState());
        int kills = LexSoldier40.dyingKills;
        // The same aim continues until isDying. With the first forearm gone, the ray reaches the
        // other one.
        for (int i = 0; i < 80 && !s.isDying(); i++) {
            in(lookAt(s.partCenter(LexSoldierLayout40.R_FORE)), "tick");
        }
        in("release key.brivilia.heat");
        assertTrue(s.isDying(), "both arms lost: dying");
        // Sixty ticks cover the dying time, after which the soldier must be dead and the kill
        // counter up by one.
        in("tick 60");
        assertFalse(s.m_6084_(), "killed after the dying time");
        assertEquals(kills + 1, LexSoldier40.dyingKills);
    }
}
