// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener, written for this mod from its callers; not the real class.
package net.minecraft.server.packs.resources;

/** A reload listener that does its work in one step. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload. */
    void m_6213_(ResourceManager manager);

    @Override
    default void reload(ResourceManager manager) {
        m_6213_(manager);
    }
}
