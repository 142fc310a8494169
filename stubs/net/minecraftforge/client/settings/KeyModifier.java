// Stand-in for Forge's net.minecraftforge.client.settings.KeyModifier, written for this mod from its callers; not the real class.
package net.minecraftforge.client.settings;

/** The modifier key a mapping needs held; the mod's mappings need none. */
public enum KeyModifier {
    NONE;

    /** NONE needs no modifier held, so it is active in any context. */
    public boolean isActive(IKeyConflictContext conflictContext) {
        return true;
    }
}
