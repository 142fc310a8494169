// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist, written for this mod from its callers; not the real class.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
