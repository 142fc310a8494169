// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics, written for this mod from its callers; not the real class.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * What a HUD or screen draws in one frame. Nothing is rasterised: each call is recorded as a line (in the
 * caller's own coordinates, before the pose) so that the start's `screen` command can print it.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<String> drawn = new ArrayList<>();
    private float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** The recorded draw calls, in order. */
    public List<String> drawn() {
        return drawn;
    }

    private static String hex(int argb) {
        return String.format("#%08X", argb);
    }

    private void record(String line) {
        drawn.add(line);
    }

    /** guiWidth: the scaled width of the window. */
    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    /** guiHeight */
    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /** flush: ends the batch of buffered draws. */
    public void m_280262_() {
        bufferSource.m_109911_();
    }

    /** setColor: the tint for following blits. */
    public void m_280246_(float r, float g, float b, float a) {
        color = new float[] {r, g, b, a};
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record("fill " + x1 + "," + y1 + " to " + x2 + "," + y2 + " " + hex(color));
    }

    /** fillGradient */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        record("gradient " + x1 + "," + y1 + " to " + x2 + "," + y2 + " " + hex(colorFrom) + ".." + hex(colorTo));
    }

    /** drawString; returns the x after the text. A colour without alpha is drawn opaque. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        record("text \"" + text + "\" at " + x + "," + y + " " + hex(color) + (shadow ? " shadow" : ""));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString of a component */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, Font.plain(text), x, y, color, shadow);
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, Font.plain(text), x, y, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        m_280137_(font, Font.plain(text), x, y, color);
    }

    /** blit(texture, x, y, u, v, width, height) from a 256x256 texture */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        m_280411_(texture, x, y, width, height, u, v, width, height, 256, 256);
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        m_280411_(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    /** blit(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        record("blit " + texture + " at " + x + "," + y + " size " + width + "x" + height + " uv " + u + "," + v
                + (color[0] != 1 || color[1] != 1 || color[2] != 1 || color[3] != 1
                ? String.format(" tint %.2f,%.2f,%.2f,%.2f", color[0], color[1], color[2], color[3]) : ""));
    }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_()) return;
        record("item " + BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()) + " at " + x + "," + y);
    }
}
