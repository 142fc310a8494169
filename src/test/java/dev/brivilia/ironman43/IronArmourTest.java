/*
 * Checks the Mark 85 housing's damage model on a live server. Rifle rounds and blows below a
 * threshold are stopped without wear, while a heavier blow gets through at a priced amount and
 * wears the struck part, and hero hits wear parts too. Other cases drive nanite transfers between
 * parts and from the reserve, auto repair fed by a skill's need, and upkeep of health, self-repair
 * and reserve refill. Each case suits up at its own distant spot and compares NanoDamage43's
 * static counters before and after, so earlier cases do not skew the results.
 */
package dev.brivilia.ironman43;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.BriviLia;
import dev.brivilia.GameCase;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Locational armour, hero-hit wear, nanite transfer, auto repair and upkeep, by typed lines. */
class IronArmourTest extends GameCase {
    private static ServerPlayer p() { return game.serverPlayer(); }

    private static ItemStack housing() { return IronMan43.housing(p()); }

    private static int nanite(int part) { return NanoDamage43.nanite(housing(), part); }

    /** A fresh housing, formed at once, at a spot of its own; the log drained. */
    private static void suitedAt(double x, double z) {
        in("wear brivilia:ironman_mk85_housing", "tp " + x + " 64 " + z, "cmd ironman deploy on instant", "tick 2");
        log();
    }

    /** Test housekeeping: the mobs of one case leave before the next (the start has no /kill), and so does a freeze they cast. */
    private static void clearMobs() {
        clearEntities();
        game.serverPlayer().m_21195_(BriviLia.FROZEN.get());
        in("tick 1");
    }

    /**
     * Totals the parts' nanites; the assertions below take 600 as the total of an untouched suit,
     * 100 per part.
     */
    private static int sumNanites() {
        int sum = 0;
        for (int i = 0; i < NanoDamage43.N; i++) sum += nanite(i);
        return sum;
    }

    @Test
    void shotsAndLightBlowsStoppedHeavyBlowsWearAPart() {
        suitedAt(200.5, 0.5);
        long shots = NanoDamage43.shotsStopped;
        in("spawn brivilia:lexcorp_soldier 206 64 0.5");
        // Waits in up to 20 steps of 20 ticks for the soldier to fire, stopping as soon as the
        // counter moves.
        for (int i = 0; i < 20 && NanoDamage43.shotsStopped == shots; i++) in("tick 20");
        assertTrue(NanoDamage43.shotsStopped > shots, "rifle rounds are stopped");
        assertTrue(log().contains("ironsnd.p.armor_shot"));
        clearMobs();

        suitedAt(-200.5, 0.5);
        long blunt = NanoDamage43.bluntStopped;
        // The zombie spawns one block from the player, near enough to strike within the 60 ticks.
        in("spawn zombie -199.5 64 0.5", "tick 60");
        assertTrue(NanoDamage43.bluntStopped > blunt, "a zombie's blow is below the blunt threshold");
        assertEquals(600, sumNanites(), "stopped blows wear nothing");

        // Both counters are captured before the giant spawns, so only its blows are measured.
        long through = NanoDamage43.blowsThrough, finals = NanoDamage43.finalsSet;
        in("spawn giant -198 64 0.5", "tick 40");
        assertTrue(NanoDamage43.blowsThrough > through, "a giant's blow gets through");
        assertTrue(NanoDamage43.finalsSet > finals, "at the priced amount, not the vanilla armour's");
        assertEquals(3f, NanoDamage43.lastOut, 1e-4f);
        assertTrue(sumNanites() < 600, "and wears the part it struck");
        String log = log();
        assertTrue(log.contains("ironsnd.p.armor_through"), log);
        clearMobs();
    }

    @Test
    void heroHitsWearTheSuit() {
        suitedAt(0.5, 800.5);
        long hits = IronHeroHits43.heroHits, worn = IronHeroHits43.heroWorn;
        in("spawn brivilia:superman_clone 2 64 800.5");
        // Ticks in 50-tick steps, up to 20 of them, until a hero hit has worn a part.
        for (int i = 0; i < 20 && IronHeroHits43.heroWorn == worn; i++) in("tick 50");
        assertTrue(IronHeroHits43.heroHits > hits, "the clone's blows count as hero hits");
        assertTrue(IronHeroHits43.heroWorn > worn && sumNanites() < 600, "a hero hit wears the struck part");
        clearMobs();
    }

    @Test
    void naniteTransferAndReserve() {
        suitedAt(0.5, -400.5);
        // Part 2 is set to 10, low enough to count as critical for the transfer below.
        in("cmd ironman nanite 2 10");
        assertTrue(in("cmd ironman transfer 4 2").endsWith("returned 1"));   // r_leg -> critical r_arm: whole
        assertTrue(in("cmd ironman transfer 4 2").endsWith("returned 0"), "one transfer at a time");
        // 55 ticks let the transfer finish before the parts are read.
        in("tick 55");
        assertEquals(100, nanite(2));
        assertEquals(0, nanite(4), "a whole transfer empties the donor");
        String done = log();
        assertTrue(done.contains("ironsnd.p.part_restored"), done);

        // As a transfer source, 6 draws on the reserve: with the reserve at 0 the move is refused,
        // and after it is set to 2 one transfer leaves 1.
        in("cmd ironman nanite 3 0", "cmd ironman reserve 0");
        assertTrue(in("cmd ironman transfer 6 3").endsWith("returned 0"));
        assertTrue(log().contains("Mark 85: refused: the reserve is empty"));
        in("cmd ironman reserve 2");
        assertTrue(in("cmd ironman transfer 6 3").endsWith("returned 1"));
        in("tick 55");
        assertEquals(100, nanite(3));
        assertEquals(1, NanoDamage43.reserve(housing()));

        assertTrue(in("cmd ironman transfer 2 2").endsWith("returned 0"));   // from == to
        assertTrue(in("cmd ironman nanite 6 50").endsWith("returned 0"));    // no such part
        // Once the suit is stowed, even a valid transfer is refused.
        in("cmd ironman deploy off instant", "tick 1");
        assertTrue(in("cmd ironman transfer 0 1").endsWith("returned 0"));
        assertTrue(log().contains("Mark 85: refused: the suit is not deployed"));
    }

    @Test
    void autoRepairFeedsALostPartASkillNeeds() {
        suitedAt(400.5, 400.5);
        assertTrue(in("cmd ironman auto on").endsWith("returned 1"));
        // Part 2 at 0 is lost; the repulsor on the heat key needs it, so auto repair moves nanites
        // from the right leg and fills it to 100.
        in("cmd ironman nanite 2 0", "tick 2");
        in("press key.brivilia.heat", "tick 40");                    // a repulsor asks for the right arm
        assertEquals("r_leg -> r_arm", NanoDamage43.lastAuto);
        assertEquals(100, nanite(2));
        // Only on and off are accepted.
        assertTrue(in("cmd ironman auto maybe").endsWith("returned 0"));
        assertTrue(in("cmd ironman auto off").endsWith("returned 1"));
        assertTrue(!NanoDamage43.auto(housing()));
    }

    @Test
    void upkeepHealthSelfRepairAndReserve() {
        suitedAt(-400.5, 400.5);
        assertEquals(50.0f, p().m_21233_(), 1e-4f, "+30 maximum health while formed");
        in("cmd ironman nanite 1 50", "tick 95");                     // a step every 30 ticks
        // 95 ticks hold at least three 30-tick steps, so a part set to 50 must reach 53 or more.
        assertTrue(nanite(1) >= 53, "self-repair: " + nanite(1));
        // At 10 the part is critical, and 60 ticks of self-repair leave it unchanged.
        in("cmd ironman nanite 5 10", "tick 60");
        assertEquals(10, nanite(5), "a critical part is left for transfers");

        in("cmd ironman deploy off instant", "tick 2");
        // Stowed, the maximum is back to 20.
        assertEquals(20.0f, p().m_21233_(), 1e-4f);
        // With the reserve at 0 and part 0 at 40, 41 ticks span two one-second steps, so the part
        // reaches at least 42.
        in("cmd ironman reserve 0", "cmd ironman nanite 0 40", "tick 41");
        assertTrue(nanite(0) >= 42, "a stowed suit regains one percent per part every second");
        // 400 further ticks refill one reserve from 0.
        in("tick 400");
        assertEquals(1, NanoDamage43.reserve(housing()), "a stowed suit refills one reserve in 400 ticks");
    }
}
