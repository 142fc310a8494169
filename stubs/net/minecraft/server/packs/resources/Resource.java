// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource, written for this mod from its callers; not the real class.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** One resource file. */
public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    /** Opens the file. */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }
}
