package dev.brivilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.main.Main;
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

    @AfterEach
    void noErrorLogged() {
        List<String> errors = GameLog.errors();
        List<String> fresh = errors.subList(Math.min(seenErrors, errors.size()), errors.size());
        seenErrors = errors.size();
        assertTrue(fresh.isEmpty(), () -> "the game logged errors:\n" + String.join("\n", fresh));
    }
}
