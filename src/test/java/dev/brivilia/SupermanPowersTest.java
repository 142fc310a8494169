package dev.brivilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.client.ClientPowers;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import org.junit.jupiter.api.Test;

/** P1-P9: the Superman suit's key powers, driven by typed keys as a player would. */
class SupermanPowersTest extends GameCase {
    private static int spot;
    /** The current spot: the player stands at (x + 0.5, 64, 0.5) on flat ground, facing +Z. */
    private static int x;

    /** A fresh stretch of untouched ground, the 2025 suit on, looking straight ahead (+Z). */
    private static void freshSpot() {
        x = ++spot * 300;
        in("tp " + x + ".5 64 0.5", "look 0 0", "cmd superman suit", "tick 5", "log");
    }

    private static LivingEntity spawn(String type, double dx, double dz) {
        return (LivingEntity) spawn(String.format(Locale.ROOT, "%s %.1f 64 %.1f", type, x + 0.5 + dx, 0.5 + dz));
    }

    private static ServerPlayer player() {
        return game.serverPlayer();
    }

    private static net.minecraft.world.level.Level level() {
        return player().m_9236_();
    }

    /** The block id at (x + dx, y, dz). */
    private static String block(int dx, int y, int dz) {
        return BuiltInRegistries.BLOCK.m_7981_(level().m_8055_(new BlockPos(x + dx, y, dz)).m_60734_()).m_135815_();
    }

    private static void setBlock(int dx, int y, int dz, String id) {
        in("block " + (x + dx) + " " + y + " " + dz + " " + id);
    }

    /** P1: G toggles flight with a hop off the ground; fly speed 0.065, 0.13 while sprinting. */
    @Test
    void flightToggle() {
        freshSpot();
        ServerPlayer p = player();
        in("press key.brivilia.flight", "tick 2");
        assertTrue(p.m_150110_().f_35935_, "flying after G");
        assertTrue(p.m_20186_() > 64.1, "hop on take-off: y " + p.m_20186_());
        assertTrue(log().contains("sound: minecraft:entity.ender_dragon.flap"));
        assertEquals(0.065F, p.m_150110_().m_35942_(), 1e-6);
        in("hold key.forward", "hold key.sprint", "tick 5");
        assertTrue(p.m_20142_(), "sprinting");
        assertEquals(0.13F, p.m_150110_().m_35942_(), 1e-6);
        in("release key.sprint", "release key.forward", "tick 5");
        assertEquals(0.065F, p.m_150110_().m_35942_(), 1e-6);
        in("press key.brivilia.flight", "tick 40");
        assertFalse(p.m_150110_().f_35935_, "G again lands");
        assertTrue(p.m_20096_(), "back on the ground");
        assertTrue(p.m_150110_().f_35936_, "the suit keeps mayfly");
    }

    /** Losing the suit in the air ends flight, gives back the old abilities and spares the fall. */
    @Test
    void flightEndsWithTheSuit() {
        freshSpot();
        ServerPlayer p = player();
        in("press key.brivilia.flight", "tick 3", "tp " + x + ".5 80 0.5", "tick 2");
        assertTrue(p.m_150110_().f_35935_);
        assertTrue(p.getPersistentData().m_128441_("brivilia_flight"), "flight backup kept while powered");
        in("cmd superman suit shazam", "tick 2");
        assertFalse(p.m_150110_().f_35935_, "no flight without the suit");
        assertFalse(p.m_150110_().f_35936_, "survival player may not fly again");
        assertEquals(0.05F, p.m_150110_().m_35942_(), 1e-6);
        assertFalse(p.getPersistentData().m_128441_("brivilia_flight"), "backup used up");
        float health = p.m_21223_();
        in("tick 60");
        assertTrue(p.m_20096_(), "fell back to the ground");
        assertEquals(health, p.m_21223_(), "landing protection: no fall damage");
    }

    /** Without the Superman suit (the Shazam set does not count) the keys do nothing. */
    @Test
    void powersNeedTheSuit() {
        freshSpot();
        in("cmd superman suit shazam", "tick 2");
        LivingEntity zombie = spawn("zombie", 0, 4);
        in("log", "press key.brivilia.flight", "press key.brivilia.clap", "tick 15");
        assertFalse(player().m_150110_().f_35935_);
        assertEquals(zombie.m_21233_(), zombie.m_21223_(), "no clap without the suit");
        assertFalse(log().contains("PowerActionPacket"), "the client sends no action without the suit");
    }

    /** P2: held R heats a mob 10 blocks ahead (hurt, set on fire after the dwell), melts ice and breaks snow. */
    @Test
    void heatVision() {
        freshSpot();
        LivingEntity golem = spawn("iron_golem", 0, 10);
        in("hold key.brivilia.heat", "tick 115");
        assertTrue(in("render").contains("\n  superman_heat_vision"), "beam drawn");
        assertTrue(golem.m_21223_() < golem.m_21233_(), "golem hurt: " + golem.m_21223_());
        assertTrue(golem.m_6060_(), "golem set on fire");
        in("release key.brivilia.heat", "tick 5");
        String log = log();
        assertTrue(log.contains("sound: brivilia:heat_start"), "heat sound");

        golem.m_146870_();
        setBlock(0, 65, 5, "ice");
        in("hold key.brivilia.heat", "tick 15", "release key.brivilia.heat", "tick 3");
        assertEquals("air", block(0, 65, 5), "ice melted");
        setBlock(0, 65, 5, "snow_block");
        in("hold key.brivilia.heat", "tick 15", "release key.brivilia.heat", "tick 3");
        assertEquals("air", block(0, 65, 5), "snow broken");
        setBlock(0, 65, 5, "stone");
        in("hold key.brivilia.heat", "tick 15", "release key.brivilia.heat", "tick 3");
        assertEquals("stone", block(0, 65, 5), "heat vision leaves stone");
    }

    /** Opens the laser wheel (O) and clicks a quadrant: top left heat vision, bottom left blast, bottom right vaporize. */
    private static void pickLaser(String quadrant) {
        in("press key.brivilia.menu", "tick 2");
        assertTrue(in("screen").contains("LaserWheel26"));
        in(switch (quadrant) {
            case "blast" -> "gui 178 150";
            case "vaporize" -> "gui 248 150";
            default -> "gui 178 80";
        }, "tick 2");
        assertEquals("no screen", in("screen"));
    }

    /** P3: in blast mode R fires the 36-block beam: heavy damage, 3x3 terrain hit and fire on the struck face. */
    @Test
    void laserBlast() {
        freshSpot();
        pickLaser("blast");
        LivingEntity zombie = spawn("zombie", 0, 10);
        for (int y = 64; y <= 66; y++) setBlock(0, y, 20, "stone");
        setBlock(0, 65, 40, "stone");
        in("log", "hold key.brivilia.heat", "tick 10");
        assertTrue(zombie.m_21223_() <= zombie.m_21233_() - 8, "heavy damage: " + zombie.m_21223_());
        in("tick 5", "release key.brivilia.heat", "tick 3");
        assertTrue(log().contains("PowerActionPacket"));
        assertEquals("air", block(0, 65, 20), "struck block");
        assertEquals("air", block(0, 64, 20), "3x3 around it");
        assertEquals("air", block(0, 66, 20), "3x3 around it");
        assertEquals("fire", block(0, 65, 19), "fire on the struck face");
        assertEquals("stone", block(0, 65, 40), "beyond the beam's reach");
        pickLaser("heat vision");
    }

    /** P4: a vaporize blast kills a mob under 50 health outright and tells the clients; a stronger mob only takes the blast. */
    @Test
    void vapor() {
        freshSpot();
        pickLaser("vaporize");
        LivingEntity zombie = spawn("zombie", 0, 10);
        in("log", "hold key.brivilia.heat", "tick 8", "release key.brivilia.heat", "tick 3");
        assertFalse(zombie.m_6084_(), "vaporised");
        assertTrue(log().contains("packet: brivilia:cut25 to client Vapor"));
        in("tick 25");
        assertTrue(zombie.m_213877_(), "removed from the world");

        LivingEntity golem = spawn("iron_golem", 0, 10);
        in("hold key.brivilia.heat", "tick 8", "release key.brivilia.heat", "tick 3");
        assertTrue(golem.m_6084_(), "100-health golem is not vaporised");
        assertTrue(golem.m_21223_() < golem.m_21233_(), "but hurt");
        assertFalse(log().contains("to client Vapor"));
        pickLaser("heat vision");
    }

    /** P5: held C freezes a mob in the cone (FROZEN, 100 ticks), puts out fire and turns water to ice. */
    @Test
    void coldBreath() {
        freshSpot();
        LivingEntity zombie = spawn("zombie", 0, 5);
        zombie.m_20254_(10);
        setBlock(0, 64, 3, "fire");
        setBlock(0, 63, 5, "water");
        in("look 0 20", "hold key.brivilia.cold", "tick 12", "release key.brivilia.cold", "tick 2");
        var frozen = zombie.m_21124_(BriviLia.FROZEN.get());
        assertNotNull(frozen, "zombie frozen");
        assertTrue(frozen.m_19557_() > 80 && frozen.m_19557_() <= 100, "frozen for 100 ticks: " + frozen.m_19557_());
        assertFalse(zombie.m_6060_(), "fire on the mob put out");
        assertEquals("air", block(0, 64, 3), "fire put out");
        assertEquals("ice", block(0, 63, 5), "water frozen");
    }

    /** P6: held B pushes a mob in the cone away, hurts it every 5 ticks and blows out fire. */
    @Test
    void superBreath() {
        freshSpot();
        LivingEntity zombie = spawn("zombie", 0, 6);
        setBlock(0, 64, 3, "fire");
        in("hold key.brivilia.breath", "tick 21", "release key.brivilia.breath", "tick 2");
        assertTrue(zombie.m_20189_() > 10, "pushed away: z " + zombie.m_20189_());
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "hurt");
        assertEquals("air", block(0, 64, 3), "wind blows out fire");
        assertTrue(log().contains("sound: brivilia:super_breath_loop"));
    }

    /** The last frame drew through x-ray. */
    private static boolean xrayDrawn() {
        return in("render").contains("\n  superman_xray");
    }

    /** P7: X toggles x-ray; living things within 50 blocks are drawn through a wall; X again stops it. */
    @Test
    void xray() {
        freshSpot();
        for (int dx = -2; dx <= 2; dx++) for (int y = 64; y <= 67; y++) setBlock(dx, y, 4, "stone");
        spawn("cow", 0, 8);
        in("tick 3");
        assertFalse(xrayDrawn());
        assertFalse(ClientPowers.getAbilities(game.minecraft().f_91074_).xray());
        in("press key.brivilia.xray", "tick 3");
        assertTrue(ClientPowers.getAbilities(game.minecraft().f_91074_).xray(), "client got the x-ray state");
        assertTrue(xrayDrawn(), "cow drawn through the wall");
        in("press key.brivilia.xray", "tick 3");
        assertFalse(ClientPowers.getAbilities(game.minecraft().f_91074_).xray());
        assertFalse(xrayDrawn(), "nothing drawn once x-ray is off");
    }

    /** P8: a charged V punch hurts, launches and marks a target within reach as bleeding (no bleed damage by default); with nothing ahead it craters the ground. */
    @Test
    void superPunch() {
        freshSpot();
        LivingEntity golem = spawn("iron_golem", 0, 3);
        in("hold key.brivilia.punch", "tick 20", "release key.brivilia.punch", "tick 10");
        assertTrue(golem.m_21223_() < golem.m_21233_(), "golem hurt");
        assertTrue(golem.m_20189_() > 5, "golem pushed: z " + golem.m_20189_());
        assertTrue(golem.getPersistentData().m_128451_("sr_bleed_remaining") > 0, "golem bleeding");
        float hurt = golem.m_21223_();
        in("tick 100");
        assertEquals(hurt, golem.m_21223_(), 1e-4F, "bleed damage is 0 unless configured");
        golem.m_146870_();
        in("look 0 60", "log", "hold key.brivilia.punch", "tick 20", "release key.brivilia.punch", "tick 30");
        assertEquals("air", block(0, 63, 2), "crater ahead");
        assertTrue(log().contains("sound: minecraft:entity.generic.explode"));
    }

    /** Reach and pacing: a punch misses a mob beyond 7 blocks, x-ray stops at 50 blocks, a second clap waits out the first. */
    @Test
    void rangesAndCooldowns() {
        freshSpot();
        LivingEntity golem = spawn("iron_golem", 0, 10);
        in("hold key.brivilia.punch", "tick 20", "release key.brivilia.punch", "tick 10");
        assertEquals(golem.m_21233_(), golem.m_21223_(), "golem 10 blocks away untouched");
        golem.m_146870_();

        spawn("cow", 0, 60);
        in("press key.brivilia.xray", "tick 2");
        assertTrue(ClientPowers.getAbilities(game.minecraft().f_91074_).xray());
        assertFalse(xrayDrawn(), "a cow 60 blocks away is not drawn");
        in("press key.brivilia.xray", "tick 2");

        LivingEntity zombie = spawn("zombie", 0, 4);
        in("log", "press key.brivilia.clap", "tick 3", "press key.brivilia.clap", "tick 12");
        float afterOne = zombie.m_21223_();
        assertTrue(afterOne < zombie.m_21233_());
        String log = log();
        assertEquals(1, log.split("entity.generic.explode", -1).length - 1, "one clap: " + log);
    }

    /** P9: H hits the target ahead and pushes it, throws up the ground in a 30x10 rectangle and hits mobs in the cone. */
    @Test
    void thunderclap() {
        freshSpot();
        LivingEntity near = spawn("zombie", 0, 4);
        LivingEntity far = spawn("zombie", 1, 15);
        LivingEntity aside = spawn("zombie", 12, 15);
        double z0 = near.m_20189_();
        in("press key.brivilia.clap", "tick 12");
        assertTrue(near.m_21223_() < near.m_21233_(), "target hurt");
        assertTrue(near.m_20189_() > z0 + 2, "target pushed");
        assertTrue(far.m_21223_() < far.m_21233_(), "mob in the cone hurt");
        assertEquals(aside.m_21233_(), aside.m_21223_(), "mob outside the cone spared");
        long falling = level().entityList().stream().filter(e -> e instanceof FallingBlockEntity).count();
        assertTrue(falling > 50, "ground thrown up: " + falling);
        assertEquals("air", block(0, 63, 10));
        assertEquals("air", block(4, 63, 29));
        assertEquals("stone", block(0, 63, 33), "beyond the rectangle");
        assertEquals("stone", block(8, 63, 10), "beside the rectangle");
    }
}
