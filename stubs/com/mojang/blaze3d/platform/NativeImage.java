// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * An image in native memory. RGBA pixels are read and written as ints packed ABGR (red in the low
 * byte). Reading accepts PNG data only.
 */
public final class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    public enum Format {
        /**
         * Only two formats exist in this stub; Minecraft's enum also has RGB and LUMINANCE_ALPHA.
         */
        RGBA(4, GL11.GL_RGBA), LUMINANCE(1, GL30.GL_RED);

        final int components;
        final int glFormat;

        Format(int components, int glFormat) {
            this.components = components;
            this.glFormat = glFormat;
        }
    }

    private final Format format;
    private final int width;
    private final int height;
    private ByteBuffer pixels;

    public NativeImage(int width, int height, boolean clear) {
        this(Format.RGBA, width, height, clear);
    }

    public NativeImage(Format format, int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        long size = (long) width * height * format.components;
        this.pixels = clear ? MemoryUtil.memCalloc((int) size) : MemoryUtil.memAlloc((int) size);
    }

    /** read as RGBA */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        return m_85048_(Format.RGBA, in);
    }

    /** read in the given format */
    public static NativeImage m_85048_(Format format, InputStream in) throws IOException {
        // A null format ends in a NullPointerException when the image is built, unlike Minecraft,
        // which takes null as keeping the channel count the file has.
        byte[] data = in.readAllBytes();
        if (data.length < 8) throw new IOException("Bad PNG Signature");
        for (int i = 0; i < 8; i++) if (data[i] != PNG_SIGNATURE[i]) throw new IOException("Bad PNG Signature");
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
        if (decoded == null) throw new IOException("Could not load image");
        NativeImage image = new NativeImage(format, decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                int a = argb >>> 24, r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
                int at = (y * image.width + x) * format.components;
                switch (format) {
                    case RGBA -> {
                        image.pixels.put(at, (byte) r).put(at + 1, (byte) g).put(at + 2, (byte) b).put(at + 3, (byte) a);
                    }
                    case LUMINANCE -> image.pixels.put(at, (byte) luminance(r, g, b));
                }
            }
        }
        return image;
    }

    private static int luminance(int r, int g, int b) {
        return (r * 77 + g * 150 + b * 29) >> 8;
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    /** width */
    public int m_84982_() {
        return width;
    }

    /** height */
    public int m_85084_() {
        return height;
    }

    /** getPixelRGBA, packed ABGR */
    public int m_84985_(int x, int y) {
        if (format != Format.RGBA) throw new IllegalArgumentException("getPixelRGBA only works on RGBA images; have " + format);
        check(x, y);
        return pixels.getInt((y * width + x) * 4);
    }

    /** setPixelRGBA, packed ABGR */
    public void m_84988_(int x, int y, int abgr) {
        if (format != Format.RGBA) throw new IllegalArgumentException("setPixelRGBA only works on RGBA images; have " + format);
        check(x, y);
        pixels.putInt((y * width + x) * 4, abgr);
    }

    /** The luminance byte of a one-channel image, or alpha of an RGBA one. */
    public byte m_85087_(int x, int y) {
        check(x, y);
        int at = (y * width + x) * format.components;
        return switch (format) {
            case RGBA -> pixels.get(at + 3);
            case LUMINANCE -> pixels.get(at);
        };
    }

    /**
     * Uploads a region into the bound texture at a mip level: filter and wrap set as asked, rows and
     * pixels skipped in this image, optionally closing it afterwards.
     */
    public void m_85013_(int level, int xOffset, int yOffset, int skipPixels, int skipRows, int w, int h,
                         boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        // The upload runs at once on whatever thread calls it, while Minecraft's version queues it
        // with RenderSystem.recordRenderCall when called off the render thread.
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        int min = blur ? (mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR) : (mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, min);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        int wrap = clamp ? GL12.GL_CLAMP_TO_EDGE : GL11.GL_REPEAT;
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, width);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, format.components);
        GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, level, xOffset, yOffset, w, h, format.glFormat,
                GL11.GL_UNSIGNED_BYTE, MemoryUtil.memAddress(pixels));
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        if (autoClose) close();
    }

    @Override
    public void close() {
        if (pixels != null) {
            MemoryUtil.memFree(pixels);
            pixels = null;
        }
    }
}
