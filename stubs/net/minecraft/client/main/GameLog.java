// Part of the stand-in game (not a Minecraft class): what happened since the last `log`, for the start and the tests.
package net.minecraft.client.main;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class GameLog {
    private static final List<String> LINES = new ArrayList<>();
    private static final List<String> ERRORS = new ArrayList<>();

    private GameLog() {
    }

    /** kind: message, sound, particle, packet, block, screen, error, ... */
    public static synchronized void add(String kind, String text) {
        LINES.add(kind + ": " + text);
    }

    /** An error the game logged (a handler threw, a resource failed): printed with its trace, and the game goes on. */
    public static synchronized void error(String what, Throwable t) {
        StringWriter w = new StringWriter();
        if (t != null) t.printStackTrace(new PrintWriter(w));
        String text = what + (t == null ? "" : "\n" + w);
        System.err.println("[error] " + text);
        ERRORS.add(text);
        LINES.add("error: " + text);
    }

    /** Lines since the last drain. */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }

    public static synchronized List<String> errors() {
        return new ArrayList<>(ERRORS);
    }
}
