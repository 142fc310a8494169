// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.main.Keys;
import org.lwjgl.glfw.GLFW;

/** Keys and buttons. The window is hidden, so whether a key is down comes from the typed input (Keys). */
public class InputConstants {
    public static final int PRESS = GLFW.GLFW_PRESS;
    public static final int RELEASE = GLFW.GLFW_RELEASE;

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** getOrCreate: the key of this type with the code. */
        public synchronized Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + name(v), this, v));
        }

        private String name(int value) {
            if (this == MOUSE) return value == 0 ? "left" : value == 1 ? "right" : value == 2 ? "middle" : String.valueOf(value + 1);
            if (value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z) return String.valueOf((char) ('a' + value - GLFW.GLFW_KEY_A));
            if (value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9) return String.valueOf((char) ('0' + value - GLFW.GLFW_KEY_0));
            return switch (value) {
                case GLFW.GLFW_KEY_SPACE -> "space";
                case GLFW.GLFW_KEY_LEFT_SHIFT -> "left.shift";
                case GLFW.GLFW_KEY_LEFT_CONTROL -> "left.control";
                case GLFW.GLFW_KEY_LEFT_ALT -> "left.alt";
                case GLFW.GLFW_KEY_ESCAPE -> "escape";
                case GLFW.GLFW_KEY_TAB -> "tab";
                case GLFW.GLFW_KEY_ENTER -> "enter";
                case GLFW.GLFW_KEY_UNKNOWN -> "unknown";
                default -> value >= GLFW.GLFW_KEY_F1 && value <= GLFW.GLFW_KEY_F25 ? "f" + (value - GLFW.GLFW_KEY_F1 + 1) : String.valueOf(value);
            };
        }
    }

    /** A key or button: its name ("key.keyboard.g"), type and code. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        /** getType */
        public Type m_84868_() {
            return type;
        }

        /** getValue */
        public int m_84873_() {
            return value;
        }

        /** getName */
        public String m_84874_() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The unknown key. */
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_UNKNOWN);

    /** getKey for a key event's code (the scan code is used only when the code is unknown). */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    /** isKeyDown on the window. */
    public static boolean m_84830_(long window, int key) {
        return Keys.isDown(key);
    }
}
