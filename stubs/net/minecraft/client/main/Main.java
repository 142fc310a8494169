// Stand-in for Minecraft's net.minecraft.client.main.Main, written for this mod; not the real class.
// The start: brings up the stand-in game with the mod loaded and answers typed input, one line at a time.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public class Main {
    private long window;
    private long ticks;

    public static Main start() {
        Main game = new Main();
        game.openWindow();
        return game;
    }

    private void openWindow() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (is DISPLAY set? run under xvfb-run)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(854, 480, "brivilia", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("no OpenGL 3.2 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    /** One typed line in, the game's plain-text answer out. */
    public String input(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                ticks += n;
                return "ticked " + n + " (tick " + ticks + ")";
            }
            case "status" -> { return "tick " + ticks; }
            case "" -> { return ""; }
            default -> { return "unknown input: " + w[0]; }
        }
    }

    public void stop() {
        if (window != 0L) GLFW.glfwDestroyWindow(window);
        window = 0L;
        GLFW.glfwTerminate();
    }

    public static void main(String[] args) throws Exception {
        Main game = start();
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) break;
            System.out.println(game.input(line));
        }
        game.stop();
        System.out.println("bye");
    }
}
