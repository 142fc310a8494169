// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths, written for this mod from its callers; not the real class.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game's directories, under the run directory (the system property "brivilia.run", else ./run). */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path root = Path.of(System.getProperty("brivilia.run", "run")).toAbsolutePath().normalize();
        return root.resolve(relative);
    }
}
