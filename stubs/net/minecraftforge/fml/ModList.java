// Stand-in for Forge's net.minecraftforge.fml.ModList, written for this mod from its callers; not the real class.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

/** The loaded mods: "minecraft", "forge" and each mod the loader constructed. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> mods = new LinkedHashSet<>(Set.of("minecraft", "forge"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }

    public void add(String modId) {
        mods.add(modId);
    }
}
