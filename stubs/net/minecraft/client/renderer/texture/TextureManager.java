// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Textures by location. A texture is loaded when registered; one that fails to load is replaced by
 * the missing texture (a warning, as the game does: missing art is not an error).
 */
public class TextureManager {
    private static final Logger LOG = LogManager.getLogger();
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resources;

    public TextureManager(ResourceManager resources) {
        this.resources = resources;
        byPath.put(TextureAtlas.f_118259_, load(TextureAtlas.f_118259_, new TextureAtlas()));
    }

    /** register: loads the texture and keeps it under the location (closing one it replaces). */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture loaded = load(location, texture);
        AbstractTexture old = byPath.put(location, loaded);
        if (old != null && old != loaded && old != MissingTextureAtlasSprite.m_118080_()) {
            old.m_117964_();
            old.close();
        }
    }

    private AbstractTexture load(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.m_6704_(resources);
            return texture;
        } catch (IOException e) {
            LOG.warn("Failed to load texture: {} ({})", location, e.toString());
            return MissingTextureAtlasSprite.m_118080_();
        }
    }

    /** getTexture: the registered one, or a SimpleTexture read now. */
    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = new SimpleTexture(location);
            m_118495_(location, texture);
            texture = byPath.get(location);
        }
        return texture;
    }

    /** getTexture, or the fallback when none is registered. */
    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    /** release: forgets and deletes the texture. */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null && texture != MissingTextureAtlasSprite.m_118080_()) {
            texture.m_117964_();
            texture.close();
        }
    }
}
