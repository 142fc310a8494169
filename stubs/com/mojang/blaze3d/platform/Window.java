// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** The game window: hidden, with an OpenGL 3.2 core context current on the thread that made it. */
public final class Window implements AutoCloseable {
    private long handle;
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, String title) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (is DISPLAY set? run under xvfb-run)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("no OpenGL 3.2 core context");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        this.width = width;
        this.height = height;
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        this.guiScale = scale;
    }

    /** The GLFW window handle. */
    public long m_85439_() {
        return handle;
    }

    /** framebuffer width */
    public int m_85441_() {
        return width;
    }

    /** framebuffer height */
    public int m_85442_() {
        return height;
    }

    /** screen width (window coordinates, as the mouse position) */
    public int m_85443_() {
        return width;
    }

    /** screen height */
    public int m_85444_() {
        return height;
    }

    /** gui-scaled width */
    public int m_85445_() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    /** gui-scaled height */
    public int m_85446_() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    /** gui scale */
    public double m_85449_() {
        return guiScale;
    }

    @Override
    public void close() {
        if (handle != 0L) GLFW.glfwDestroyWindow(handle);
        handle = 0L;
        GLFW.glfwTerminate();
    }
}
