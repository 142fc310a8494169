// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SimpleTexture, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture read from one PNG resource. */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation f_118129_;

    public SimpleTexture(ResourceLocation location) {
        this.f_118129_ = location;
    }

    @Override
    public void m_6704_(ResourceManager manager) throws IOException {
        try (TextureImage texture = m_6335_(manager)) {
            NativeImage image = texture.m_118158_();
            TextureUtil.prepareImage(m_117963_(), 0, image.m_84982_(), image.m_85084_());
            image.m_85013_(0, 0, 0, 0, 0, image.m_84982_(), image.m_85084_(), false, false, false, true);
        }
    }

    /** getTextureImage: reads the image (or keeps the failure). */
    protected TextureImage m_6335_(ResourceManager manager) {
        return TextureImage.m_118155_(manager, f_118129_);
    }

    /** A read image, or the error that stopped the read. */
    public static class TextureImage implements Closeable {
        private final IOException exception;
        private final NativeImage image;

        public TextureImage(IOException exception) {
            this.exception = exception;
            this.image = null;
        }

        public TextureImage(NativeImage image) {
            this.exception = null;
            this.image = image;
        }

        /** load */
        public static TextureImage m_118155_(ResourceManager manager, ResourceLocation location) {
            try (InputStream in = manager.m_215595_(location)) {
                return new TextureImage(NativeImage.m_85058_(in));
            } catch (IOException e) {
                return new TextureImage(e);
            }
        }

        /** getImage: the image, or the read's failure. */
        public NativeImage m_118158_() throws IOException {
            if (exception != null) throw exception;
            return image;
        }

        @Override
        public void close() {
            if (image != null) image.close();
        }
    }
}
