/*
 * Resolves a texture location to an RGBA NativeImage, using a same-named .jpa resource only when
 * the direct resource is missing and the path ends in .png. jpa() reads a header and an alpha
 * section, decodes the embedded colour image, then overwrites each pixel's top byte from one
 * constant or a same-sized grayscale mask, closing the image before rethrowing on any failure.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Loads textures, falling back to a sibling JPA1 resource (a JPEG colour image plus either a
 * constant alpha or a grayscale alpha image) when the requested .png is missing.
 */
public final class TexZ43 {
    /**
     * Big-endian header value that the .jpa bytes must start with; anything else is rejected
     * before further reads.
     */
    public static final int MAGIC = 0x4A504131;
    private TexZ43() {}

    /** Returns a fresh RGBA texture; ownership and upload are the caller's responsibility. */
    public static NativeImage read(ResourceManager resources, ResourceLocation location) throws IOException {
        Optional<Resource> direct = resources.m_213713_(location);
        String path = location.m_135815_();
        if (direct.isEmpty() && path.endsWith(".png")) {
            // Drops the last four characters, so textures/a.png becomes textures/a.jpa in the same
            // namespace.
            ResourceLocation sibling = new ResourceLocation(
                location.m_135827_(),
                path.substring(0, path.length() - 4) + ".jpa");
            Optional<Resource> packed = resources.m_213713_(sibling);
            if (packed.isPresent()) {
                try (InputStream stream = packed.get().m_215507_()) {
                    return jpa(stream.readAllBytes());
                }
            }
        }
        // Reached when the direct resource exists, and also when no .jpa sibling was used.
        try (InputStream stream = direct.isPresent()
                ? direct.get().m_215507_()
                : resources.m_215595_(location)) {
            return NativeImage.m_85048_(NativeImage.Format.RGBA, stream);
        }
    }

    static NativeImage jpa(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readInt() != MAGIC) throw new IOException("not a JPA1 map");
        // Layout after the header: a mode byte; mode 0 carries one alpha byte, any other mode an
        // int length and that many mask bytes; then an int length and the colour image bytes.
        int alphaMode = in.readUnsignedByte();
        int uniformAlpha = 255;
        byte[] alpha = null;
        if (alphaMode == 0) uniformAlpha = in.readUnsignedByte();
        else {
            alpha = new byte[in.readInt()];
            in.readFully(alpha);
        }
        byte[] color = new byte[in.readInt()];
        in.readFully(color);
        NativeImage image = NativeImage.m_85048_(NativeImage.Format.RGBA, new ByteArrayInputStream(color));
        try {
            int width = image.m_84982_(), height = image.m_85084_();
            if (alpha == null) {
                // At 255 the decoded pixels are left as they are.
                if (uniformAlpha != 255) {
                    // Example: alpha 128 gives 0x80000000, turning pixel 0xFF336699 into
                    // 0x80336699 once its top byte is masked off.
                    int shifted = uniformAlpha << 24;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                            image.m_84988_(x, y, (image.m_84985_(x, y) & 0x00FFFFFF) | shifted);
                }
            } else {
                try (NativeImage mask = NativeImage.m_85048_(
                        NativeImage.Format.LUMINANCE, new ByteArrayInputStream(alpha))) {
                    // The mask is read at the colour image's coordinates, so the two sizes must
                    // match exactly.
                    if (mask.m_84982_() != width || mask.m_85084_() != height)
                        throw new IOException("JPA alpha " + mask.m_84982_() + "x" + mask.m_85084_()
                            + " for " + width + "x" + height);
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++)
                            image.m_84988_(x, y, (image.m_84985_(x, y) & 0x00FFFFFF)
                                | ((mask.m_85087_(x, y) & 0xFF) << 24));
                }
            }
            return image;
        } catch (Throwable throwable) {
            // Frees the decoded image so its native memory is not left behind; IOExceptions pass
            // through unchanged and anything else is wrapped with its cause.
            image.close();
            throw throwable instanceof IOException io ? io : new IOException("JPA map", throwable);
        }
    }
}
