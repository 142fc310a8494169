// Stand-in for Forge's net.minecraftforge.common.ForgeHooks, written for this mod from its callers; not the real class.
package net.minecraftforge.common;

public class ForgeHooks {
}
