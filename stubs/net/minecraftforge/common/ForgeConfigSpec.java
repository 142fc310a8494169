// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec, written for this mod from its callers; not the real class.
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder<T> {
    }
    public static class ConfigValue<T> {
    }
    public static class DoubleValue {
    }
    public static class EnumValue<T> {
    }
    public static class IntValue {
    }
}
