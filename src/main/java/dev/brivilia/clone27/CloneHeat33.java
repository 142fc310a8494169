/*
 * Keeps a per-clone cooldown for beam kinds 1 to 4. ended stores time + 300 in a WeakHashMap keyed
 * by the clone, so a beam ending at 1000 is allowed again from 1300. limit caps beam durations at
 * 40, and all other kinds pass every check.
 */
package dev.brivilia.clone27;

import java.util.Map;
import java.util.WeakHashMap;

public final class CloneHeat33 {
    private static final int COOLDOWN = 300;
    private static final Map<Object, Integer> READY = new WeakHashMap<>();

    private CloneHeat33() {}

    public static boolean beam(int kind) {
        return kind >= 1 && kind <= 4;
    }

    public static boolean allowed(Object clone, int kind, int time) {
        if (!beam(kind)) return true;
        Integer ready = READY.get(clone);
        return ready == null || time >= ready;
    }

    public static void ended(Object clone, int kind, int time) {
        if (beam(kind)) READY.put(clone, time + COOLDOWN);
    }

    public static int limit(int kind, int duration) {
        return beam(kind) ? Math.min(40, duration) : duration;
    }
}
