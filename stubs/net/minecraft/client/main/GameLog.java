// Part of the stand-in game (not a Minecraft class): what happened since the last `log`, for the start and the tests.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

public final class GameLog {
    private static final List<String> LINES = new ArrayList<>();
    private static final List<String> ERRORS = new ArrayList<>();
    /** Resources looked up and absent: art that is left out (textures, meshes, sounds), or a real gap. */
    private static final Set<String> MISSING = new HashSet<>();
    private static final Pattern LOCATION = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    static {
        // What the mod logs at ERROR goes here too; the report of a resource that is absent (its cause is the
        // I/O failure for that location: the not-found, or the mod's own "did not load") is a `missing` line.
        AbstractAppender appender = new AbstractAppender("GameLog", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                String text = event.getLoggerName() + ": " + event.getMessage().getFormattedMessage();
                Throwable t = event.getThrown();
                if (aboutMissing(t)) add("missing", text);
                else GameLog.error(text, t);
            }
        };
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().addAppender(appender, Level.ERROR, null);
        context.updateLoggers();
    }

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

    /** A resource was looked up and is not there. */
    public static synchronized void missing(String location) {
        if (MISSING.add(location)) LINES.add("missing: " + location);
    }

    /** An I/O failure in the cause chain names a location that the packs do not hold. */
    private static synchronized boolean aboutMissing(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (!(c instanceof IOException) || c.getMessage() == null) continue;
            Matcher m = LOCATION.matcher(c.getMessage());
            while (m.find()) if (ResourceManager.ASSETS.m_213713_(new ResourceLocation(m.group())).isEmpty()) return true;
        }
        return false;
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
