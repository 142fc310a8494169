// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.registries;

public class RegisterEvent {
    public static class RegisterHelper<T> {
    }
}
