package dev.brivilia.lexmech40;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Optional hooks, one volatile consumer each. They are null by default, so
 * nothing runs unless a hook is installed.
 */
public final class LexMechHooks40 {
    public static volatile Consumer<LexMech40> mechTick;
    public static volatile Consumer<LexMissile40> missileTick;
    /** Called with the mech and the foot that was planted. */
    public static volatile BiConsumer<LexMech40, Integer> footPlant;

    private LexMechHooks40() {}

    static void mechTick(LexMech40 m) {
        // Reads the field once, so a concurrent reset to null between the check and the call
        // cannot cause a null call.
        Consumer<LexMech40> c = mechTick;
        if (c != null) c.accept(m);
    }

    static void missileTick(LexMissile40 m) {
        Consumer<LexMissile40> c = missileTick;
        if (c != null) c.accept(m);
    }

    static void footPlant(LexMech40 m, int foot) {
        BiConsumer<LexMech40, Integer> c = footPlant;
        if (c != null) c.accept(m, foot);
    }
}
