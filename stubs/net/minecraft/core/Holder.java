// Stand-in for Minecraft's net.minecraft.core.Holder, written for this mod from its callers; not the real class.
package net.minecraft.core;

public class Holder<T> {
    public static class Reference<T> {
    }
}
