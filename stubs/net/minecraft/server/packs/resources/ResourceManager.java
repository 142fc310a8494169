// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager, written for this mod from its callers; not the real class.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Resources by location. */
public interface ResourceManager {
    /** The client's resources: assets/<ns>/<path> on the classpath. */
    ResourceManager ASSETS = location -> {
        List<java.net.URL> urls = ClasspathPack.all("assets/" + location.m_135827_() + "/" + location.m_135815_());
        if (urls.isEmpty()) net.minecraft.client.main.GameLog.missing(location.toString());
        return urls.isEmpty() ? Optional.empty() : Optional.of(new Resource(urls.get(0)));
    };

    /** The resource at a location, if any. */
    Optional<Resource> m_213713_(ResourceLocation location);

    /** Opens the resource at a location; throws when there is none. */
    default InputStream m_215595_(ResourceLocation location) throws IOException {
        return m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString())).m_215507_();
    }
}
