// Stand-in for Forge's net.minecraftforge.client.settings.IKeyConflictContext, written for this mod from its callers; not the real class.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    /** Whether keys of this context may fire now. */
    boolean isActive();
}
