// Part of the stand-in game (not a Forge class): the loopback that carries the channels' messages.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.main.GameLog;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.LogicalSide;

/**
 * The one integrated server and the one client share a process, so channels hand messages straight
 * across. Work a handler enqueues runs at the start of its side's next tick (ServerTickEvent /
 * ClientTickEvent START).
 */
public final class NetworkLoopback {
    private record Work(Runnable task, CompletableFuture<Void> done) {
    }

    private static final List<Work> SERVER = new ArrayList<>();
    private static final List<Work> CLIENT = new ArrayList<>();
    /** Server-to-client messages sent before the client had its player, in send order. */
    private static final List<Runnable> IN_FLIGHT = new ArrayList<>();

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, TickEvent.ServerTickEvent.class, e -> {
            if (e.phase == TickEvent.Phase.START) runQueued(SERVER, "server");
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, TickEvent.ClientTickEvent.class, e -> {
            if (e.phase != TickEvent.Phase.START) return;
            deliverInFlight();
            runQueued(CLIENT, "client");
        });
    }

    private NetworkLoopback() {
    }

    static synchronized CompletableFuture<Void> enqueue(LogicalSide side, Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        (side == LogicalSide.SERVER ? SERVER : CLIENT).add(new Work(task, done));
        return done;
    }

    /** A server-to-client message to hand over at the client's next tick. */
    public static synchronized void waitForClientPlayer(Runnable delivery) {
        IN_FLIGHT.add(delivery);
    }

    private static void deliverInFlight() {
        List<Runnable> now;
        synchronized (NetworkLoopback.class) {
            now = new ArrayList<>(IN_FLIGHT);
            IN_FLIGHT.clear();
        }
        for (Runnable r : now) r.run();
    }

    private static void runQueued(List<Work> queue, String side) {
        List<Work> now;
        synchronized (NetworkLoopback.class) {
            now = new ArrayList<>(queue);
            queue.clear();
        }
        for (Work w : now) {
            try {
                w.task.run();
                w.done.complete(null);
            } catch (RuntimeException | LinkageError | AssertionError e) {
                w.done.completeExceptionally(e);
                GameLog.error("enqueued network work on the " + side + " threw", e);
            }
        }
    }

    /** Makes sure the tick listeners are on the bus. */
    public static void init() {
    }
}
