// Stand-in for Minecraft's net.minecraft.client.renderer.PostChain, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * A screen post-process chain read from its JSON ({@code shaders/post/<name>.json}): the passes and
 * each pass's program ({@code shaders/program/<name>.json} with its vertex and fragment files). A
 * missing or broken file fails the load with an IOException. Nothing is rasterised by the
 * stand-in, so a run draws nothing.
 */
public class PostChain implements AutoCloseable {
    private final ResourceLocation location;

    public PostChain(ResourceManager resources, ResourceLocation location) throws IOException {
        this.location = location;
        JsonObject json = readJson(resources, location);
        if (!json.has("passes")) throw new IOException("post chain " + location + " has no passes");
        for (JsonElement e : json.getAsJsonArray("passes")) {
            String program = e.getAsJsonObject().get("name").getAsString();
            ResourceLocation ref = program.contains(":") ? new ResourceLocation(program) : new ResourceLocation(location.m_135827_(), program);
            JsonObject programJson = readJson(resources,
                    new ResourceLocation(ref.m_135827_(), "shaders/program/" + ref.m_135815_() + ".json"));
            exists(resources, ref.m_135827_(), programJson.get("vertex").getAsString(), ".vsh");
            exists(resources, ref.m_135827_(), programJson.get("fragment").getAsString(), ".fsh");
        }
    }

    private static JsonObject readJson(ResourceManager resources, ResourceLocation at) throws IOException {
        try (InputStream in = resources.m_215595_(at); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("invalid json " + at + ": " + e.getMessage(), e);
        }
    }

    private static void exists(ResourceManager resources, String namespace, String name, String ext) throws IOException {
        ResourceLocation ref = name.contains(":") ? new ResourceLocation(name) : new ResourceLocation(namespace, name);
        try (InputStream in = resources.m_215595_(new ResourceLocation(ref.m_135827_(), "shaders/program/" + ref.m_135815_() + ext))) {
            in.readAllBytes();
        }
    }

    /** getName */
    public String m_110022_() {
        return location.toString();
    }

    /** process: runs the passes for the frame. */
    public void m_110023_(float partialTick) {
    }

    /** Nothing to release: a chain here holds no GL objects. */
    @Override
    public void close() {
    }
}
