package dev.brivilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.main.Main;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * The start, driven in-process through the same calls as typed input. Each test class gets its own
 * game (surefire runs every class in a fresh JVM) in its own run directory, and a test fails on any
 * error the game logged.
 */
public abstract class GameCase {
    protected static Main game;
    private static int seenErrors;

    @BeforeAll
    static void startGame() throws IOException {
        // Each game keeps its configs and saved choices in a run directory of its own.
        System.setProperty("brivilia.run", Files.createTempDirectory("brivilia-run").toString());
        game = Main.start();
        GameLog.drain();
        seenErrors = 0;
    }

    @AfterAll
    static void stopGame() {
        game.stop();
    }

    /** Runs the typed lines in order and answers what the last one printed. */
    protected static String in(String... lines) {
        String out = "";
        for (String line : lines) out = game.input(line);
        return out;
    }

    /** What happened since the last `log`. */
    protected static String log() {
        return game.input("log");
    }

    /** Spawns by the typed line ("zombie 0.5 64 8.5") and answers the entity. */
    protected static Entity spawn(String what) {
        String out = in("spawn " + what);
        assertTrue(out.startsWith("spawned"), out);
        return game.server().m_129783_().m_6815_(Integer.parseInt(out.substring(out.lastIndexOf(' ') + 1)));
    }

    /** Removes every entity but the players (the start has no /kill). */
    protected static void clearEntities() {
        for (Entity e : game.server().m_129783_().entityList()) if (!(e instanceof Player)) e.m_146870_();
    }

    /** The look line that puts the player's eye ray on a point in the world. */
    protected static String lookAt(Vec3 w) {
        Vec3 d = w.m_82546_(game.serverPlayer().m_146892_());
        return String.format(Locale.ROOT, "look %.2f %.2f", Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)),
                -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_))));
    }

    @AfterEach
    void noErrorLogged() {
        List<String> errors = GameLog.errors();
        List<String> fresh = errors.subList(Math.min(seenErrors, errors.size()), errors.size());
        seenErrors = errors.size();
        assertTrue(fresh.isEmpty(), () -> "the game logged errors:\n" + String.join("\n", fresh));
    }
}
