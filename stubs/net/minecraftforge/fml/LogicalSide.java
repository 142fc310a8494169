// Stand-in for Forge's net.minecraftforge.fml.LogicalSide, written for this mod from its callers; not the real class.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
