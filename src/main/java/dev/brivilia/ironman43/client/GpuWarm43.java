/*
 * Draws each queued texture once onto a small offscreen target. queueTouch collects texture ids,
 * and each touchNext call takes one and draws a single textured triangle through run. run swaps in
 * an 8x8 target, an identity model-view and an orthographic projection, then restores the main
 * target, the model-view and the projection however the draw ends. Counters and timings record
 * touches and runs.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class GpuWarm43 {

    private GpuWarm43() {}

    private static final ArrayDeque<Integer> TOUCH = new ArrayDeque<>();
    public static long touches;

    public static long touchMaxNanos;

    public static void queueTouch(int id) {
        // Ids of zero or below, ids already queued, and anything past 256 queued entries are
        // dropped; contains scans at most 256 entries.
        if (id > 0 && TOUCH.size() < 256 && !TOUCH.contains(id)) {
            TOUCH.add(id);
        }
    }

    public static boolean hasTouches() { return !TOUCH.isEmpty(); }

    /** Draws one triangle with the next queued texture offscreen; true once the queue is empty. */
    public static boolean touchNext() {
        Integer id = TOUCH.poll();
        if (id == null) return true;
        // An id that is no longer a texture is dropped without drawing, and the result still
        // reports whether the queue is empty.
        if (!GL11.glIsTexture(id)) return TOUCH.isEmpty();
        long t0 = System.nanoTime();
        // run catches its own errors, so a failed draw still counts in touches, and touchMaxNanos
        // keeps the slowest single touch.
        run(() -> {
            // With culling off, the triangle's winding cannot hide it.
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172817_);
            RenderSystem.setShaderTexture(0, id);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
            // The triangle spans -0.5 to 0.5, inside the -1 to 1 orthographic view that run sets.
            b.m_5483_(-0.5, -0.5, 0.0).m_7421_(0f, 0f).m_5752_();
            b.m_5483_(0.5, -0.5, 0.0).m_7421_(1f, 0f).m_5752_();
            b.m_5483_(0.0, 0.5, 0.0).m_7421_(0.5f, 1f).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
            RenderSystem.enableCull();
        });
        touches++;
        touchMaxNanos = Math.max(touchMaxNanos, System.nanoTime() - t0);
        return TOUCH.isEmpty();
    }

    /**
     * Created on the first run and reused by every later one.
     */
    private static TextureTarget target;

    public static int warms;

    public static long warmNanos;

    public static String lastError = "";

    /** Runs the draw into a small offscreen target, then restores the main target and matrices. */
    public static boolean run(Runnable draw) {
        Minecraft mc = Minecraft.m_91087_();
        long t0 = System.nanoTime();
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        boolean ok = true;
        // The push comes before the try so the pop in finally always has a matching entry.
        mv.m_85836_();
        try {
            if (target == null) {
                // An 8x8 target with depth, cleared to transparent black once when it is created.
                target = new TextureTarget(8, 8, true, Minecraft.f_91002_);
                target.m_83931_(0f, 0f, 0f, 0f);
            }
            mv.m_166856_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(-1, 1, -1, 1, -100, 100),
                    VertexSorting.f_276633_);

            // Cleared before every draw, then bound so the draw lands in this target.
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);
            draw.run();
        } catch (Throwable t) {
            ok = false;
            lastError = String.valueOf(t);
        } finally {
            // The main target is rebound whether the draw returned or threw, and then the pop and
            // the saved projection and sorting undo the changes made above.
            mc.m_91385_().m_83947_(true);
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(proj, sorting);
            // warms and warmNanos count every run, failed ones included.
            warms++;
            warmNanos += System.nanoTime() - t0;
        }
        return ok;
    }
}
