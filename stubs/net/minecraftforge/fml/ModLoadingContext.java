// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext, written for this mod from its callers; not the real class.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** The loading mod's context: its configs and extension points. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private String modId = "brivilia";
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public String getActiveNamespace() {
        return modId;
    }

    public void setActiveModId(String modId) {
        this.modId = modId;
    }

    /** Keeps the spec; the loader loads its values (from the defaults) and posts ModConfigEvent.Loading. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        for (ModConfig c : configs) {
            if (c.getFileName().equals(fileName)) {
                throw new IllegalStateException("config file " + fileName + " registered twice");
            }
        }
        ModConfig config = new ModConfig(spec, fileName);
        configs.add(config);
        ModLoader.configRegistered(config);
    }

    public List<ModConfig> configs() {
        return configs;
    }

    public <T> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T> T extension(Class<T> point) {
        Supplier<?> s = extensionPoints.get(point);
        return s == null ? null : (T) s.get();
    }
}
