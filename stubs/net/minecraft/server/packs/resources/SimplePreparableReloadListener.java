// Stand-in for Minecraft's net.minecraft.server.packs.resources.SimplePreparableReloadListener, written for this mod from its callers; not the real class.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/** A reload listener that prepares (off-thread in the game) and then applies. */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    /** prepare. */
    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);

    /** apply. */
    protected abstract void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        m_5787_(m_5944_(manager, ProfilerFiller.INACTIVE), manager, ProfilerFiller.INACTIVE);
    }
}
