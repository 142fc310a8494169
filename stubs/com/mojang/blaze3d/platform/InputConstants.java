// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public static class Type {
    }
}
