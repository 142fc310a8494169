// Part of the stand-in game (not a Minecraft class): which keys the typed input holds down.
package net.minecraft.client.main;

import java.util.HashSet;
import java.util.Set;

/**
 * Typed input never reaches GLFW, so polling a key (InputConstants.isKeyDown) asks here: the keys
 * that `press`/`hold` put down and `release` let go. (Mouse buttons polled with GLFW read as up.)
 */
public final class Keys {
    private static final Set<Integer> KEYS = new HashSet<>();

    private Keys() {
    }

    public static synchronized boolean isDown(int keyCode) {
        return KEYS.contains(keyCode);
    }

    public static synchronized void key(int keyCode, boolean down) {
        if (down) KEYS.add(keyCode);
        else KEYS.remove(keyCode);
    }
}
