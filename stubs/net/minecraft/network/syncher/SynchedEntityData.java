// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData, written for this mod from its callers; not the real class.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
