// Stand-in for Minecraft's net.minecraft.Util, written for this mod from its callers; not the real class.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), r -> {
                Thread t = new Thread(r, "Worker-Main-" + WORKERS.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    /** Milliseconds of a monotonic clock. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Nanoseconds of a monotonic clock. */
    public static long m_137569_() {
        return System.nanoTime();
    }

    /** The background worker pool. */
    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }
}
