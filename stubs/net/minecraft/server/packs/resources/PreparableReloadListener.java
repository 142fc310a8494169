// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener, written for this mod from its callers; not the real class.
package net.minecraft.server.packs.resources;

/** Something that reloads with the resources. The stand-in reloads in one call, on the caller's thread. */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
