// Stand-in for Forge's net.minecraftforge.common.util.FakePlayer, written for this mod from its callers; not the real class.
package net.minecraftforge.common.util;

public class FakePlayer {
}
