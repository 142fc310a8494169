// Stand-in for Forge's net.minecraftforge.client.settings.KeyConflictContext, written for this mod from its callers; not the real class.
package net.minecraftforge.client.settings;

public class KeyConflictContext {
}
