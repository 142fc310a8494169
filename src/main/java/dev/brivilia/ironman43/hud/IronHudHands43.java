package dev.brivilia.ironman43.hud;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hands panel shown left of the hotbar in hand mode: a pointed hexagon frame holding the
 * right and/or left hand picture, palm reticles while firing, and a mode label.
 */
public final class IronHudHands43 {

    /**
     * Both pictures are read once by prewarm() or ready() and are never reloaded afterwards.
     */
    static final ResourceLocation RIGHT_TEX =
            new ResourceLocation("brivilia", "textures/gui/ironhud43_hand_r.png");
    static final ResourceLocation LEFT_TEX =
            new ResourceLocation("brivilia", "textures/gui/ironhud43_hand_l.png");
    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    // Palm centers as UV fractions of each hand picture.
    static final float[] PALM_R = new float[]{0.5156f, 0.6339f};
    /**
     * The left palm mirrors the right across the picture's center: 1 - 0.5156 = 0.4844.
     */
    static final float[] PALM_L = new float[]{0.4844f, 0.6339f};
    static final float PANEL_H = 56f;
    static final float GAP = 4f;      // gap between hotbar left edge and panel right edge
    static final float POINT = 8f;
    /**
     * Plain 0xRRGGBB colors; alpha is passed separately at each draw call.
     */
    static final int FILL = 0x0F2D57, TOP = 0x2C64A6, EDGE = 0x9CD8FF;

    /**
     * texW and texH come from the right picture only. mipLevels holds the level count of the last
     * Tex built, which is the left picture.
     */
    public static int texW, texH, mipLevels;
    public static String error = "";
    public static float lastX0, lastX1, lastHotbarLeft;
    public static long frames;

    /**
     * Both stay null until ready() succeeds, and a failure clears both, so a half-loaded pair is
     * never drawn.
     */
    private static Tex right, left;
    private static boolean tried;

    private IronHudHands43() {}

    /** A hand picture uploaded to the GPU once, with its mip chain. */
    static final class Tex extends AbstractTexture {
        final int w, h;

        Tex(NativeImage img) {
            this(levels(img));
        }

        /** Uploads every level of the given mip chain; level 0 sets the size. */
        Tex(List<NativeImage> level) {
            // levels() always puts the source image first, so level 0 is the full size.
            this.w = level.get(0).m_84982_();
            this.h = level.get(0).m_85084_();
            TextureUtil.prepareImage(m_117963_(), level.size() - 1, w, h);
            for (int l = 0; l < level.size(); l++) {
                NativeImage img = level.get(l);
                // Each level is uploaded at its own index l with its own size.
                img.m_85013_(l, 0, 0, 0, 0, img.m_84982_(), img.m_85084_(), true, true, level.size() > 1, true);
            }
            mipLevels = level.size();
        }

        float aspect() { return (float) w / h; }

        // Uploaded once and never reloaded from the resource manager, so the reload hook
        // has nothing to do.
        @Override public void m_6704_(ResourceManager rm) {}
    }

    /** Mip chain: keeps halving while both sides are at least 16 px. */
    static List<NativeImage> levels(NativeImage img) {
        List<NativeImage> out = new ArrayList<>();
        out.add(img);
        NativeImage cur = img;
        // For example, 64x48 gives 32x24 and then 16x12, where the loop stops because 12 < 16:
        // three levels in all.
        while (cur.m_84982_() >= 16 && cur.m_85084_() >= 16) {
            cur = half(cur);
            out.add(cur);
        }
        return out;
    }

    /** Background read and mip chain of both pictures, joined by the first ready() call. */
    private static CompletableFuture<List<NativeImage>[]> ahead;

    /** Starts reading both pictures in the background, unless already loaded or started. */
    static void prewarm() {
        if (tried || ahead != null) return;
        ResourceManager rm = Minecraft.m_91087_().m_91098_();
        // Decoding and downscaling run off the render thread. The GPU upload in Tex waits for
        // ready(), which runs on the render thread.
        ahead = CompletableFuture.supplyAsync(() -> {
            try {
                return new List[]{levels(read(rm, RIGHT_TEX)), levels(read(rm, LEFT_TEX))};
            } catch (IOException e) {
                // The supplier cannot throw a checked exception. join() rethrows it as a
                // CompletionException, which ready() catches.
                throw new CompletionException(e);
            }
        }, Util.m_183991_());
    }

    static NativeImage read(ResourceManager rm, ResourceLocation rl) throws IOException {
        try (InputStream in = rm.m_215595_(rl)) { return NativeImage.m_85058_(in); }
    }

    /** Box-filters an image down to half size, 2x2 source texels per destination texel. */
    static NativeImage half(NativeImage s) {
        int sw = s.m_84982_(), sh = s.m_85084_();
        // Odd sides drop their last row or column (33 becomes 16). The max keeps a 1 px side from
        // becoming 0.
        int w = Math.max(1, sw / 2), h = Math.max(1, sh / 2);
        NativeImage d = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                long sa = 0, s0 = 0, s1 = 0, s2 = 0, p0 = 0, p1 = 0, p2 = 0;
                for (int j = 0; j < 2; j++) {
                    for (int i = 0; i < 2; i++) {
                        // ABGR bit layout: 0xAABBGGRR
                        int c = s.m_84985_(Math.min(sw - 1, x * 2 + i), Math.min(sh - 1, y * 2 + j));
                        int a = c >>> 24;
                        int c0 = c & 255, c1 = (c >> 8) & 255, c2 = (c >> 16) & 255;
                        sa += a;
                        s0 += c0 * (long) a; s1 += c1 * (long) a; s2 += c2 * (long) a;
                        p0 += c0; p1 += c1; p2 += c2;
                    }
                }
                // Weighted by alpha, so fully transparent texels do not tint the visible average;
                // a fully transparent block falls back to the plain average.
                int c0 = (int) (sa > 0 ? s0 / sa : p0 / 4);
                int c1 = (int) (sa > 0 ? s1 / sa : p1 / 4);
                int c2 = (int) (sa > 0 ? s2 / sa : p2 / 4);
                // The channels are repacked in the source layout; alpha is the plain mean of the
                // four texels.
                d.m_84988_(x, y, ((int) (sa / 4) << 24) | (c2 << 16) | (c1 << 8) | c0);
            }
        }
        return d;
    }

    /** Lazy one-time load; a failure is logged once and keeps the pictures off. */
    static boolean ready() {
        if (!tried) {
            // tried is set before loading so that a failure is not retried on every frame.
            tried = true;
            try {
                if (ahead != null) {
                    // This can block the render thread until the background read finishes.
                    List<NativeImage>[] lv = ahead.join();
                    // Dropping the future releases the decoded images once they are uploaded.
                    ahead = null;
                    right = new Tex(lv[0]);
                    left = new Tex(lv[1]);
                } else {
                    // No prewarm happened, so the pictures are read synchronously on this thread.
                    right = load(RIGHT_TEX);
                    left = load(LEFT_TEX);
                }
                texW = right.w;
                texH = right.h;
            } catch (Throwable t) {
                if (right != null) TextureUtil.releaseTextureId(right.m_117963_());
                right = null;
                left = null;
                error = "textures: " + t;
                LOG.error("Iron Man HUD: the hands' pictures could not be read, the hands panel stays off", t);
            }
        }
        return right != null && left != null;
    }

    static Tex load(ResourceLocation rl) throws IOException {
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(rl)) {
            return new Tex(NativeImage.m_85058_(in));
        }
    }

    /** {x0,y0,x1,y1,k}: panel in pixels, k is the small-screen shrink factor. */
    static float[] box(int w, int h, float holoX1) {
        float k = 1f, pw = 104f;
        // The hotbar is 182 px wide and centered, so w / 2 - 91 is its left edge.
        float x1 = w * 0.5f - 91f - GAP;
        // This is the horizontal space between the panel to the left (its right edge plus GAP) and
        // this panel's right edge.
        float room = x1 - (holoX1 + GAP);
        // Example: room 78 gives k = 0.75, a 78 x 42 panel. k never drops below 0.5, even when the
        // panels then overlap.
        if (room < pw) k = Mth.m_14036_(room / pw, 0.5f, 1f);
        float y1 = h - 1f;
        // The right and bottom edges stay fixed, so shrinking pulls the left and top edges in.
        return new float[]{x1 - pw * k, y1 - PANEL_H * k, x1, y1, k};
    }

    /** Slot rects {x0,y0,x1,y1,side} (0 right, 1 left), one slot per shown hand. */
    static float[][] slots(float[] bx, int hands, float ar, float al) {
        float k = bx[4];
        float ax0 = bx[0] + 10f * k, ax1 = bx[2] - 10f * k;
        float ay0 = bx[1] + 9.5f * k, ay1 = bx[3] - 3f * k;
        float ah = ay1 - ay0, aw = ax1 - ax0, gap = 1f * k;
        // Two hands share one height. At k = 1: ah = 43.5 and aw = 84; with both aspects 0.8, hgt
        // = min(43.5, 83 / 1.6) = 43.5, each slot is 34.8 wide, and the pair is centered.
        if (hands == 2) {
            float hgt = Math.min(ah, (aw - gap) / (ar + al));
            float wr = hgt * ar, wl = hgt * al;
            float x = (ax0 + ax1 - wr - wl - gap) * 0.5f;
            float y = (ay0 + ay1 - hgt) * 0.5f;
            return new float[][]{
                    {x, y, x + wr, y + hgt, 0f},
                    {x + wr + gap, y, x + wr + gap + wl, y + hgt, 1f}};
        }
        // Negative hands means the left hand alone; any other value except 2 shows the right hand.
        float asp = hands < 0 ? al : ar;
        float hgt = Math.min(ah, aw / asp), wd = hgt * asp;
        float x = (ax0 + ax1 - wd) * 0.5f;
        float y = (ay0 + ay1 - hgt) * 0.5f;
        return new float[][]{{x, y, x + wd, y + hgt, hands < 0 ? 1f : 0f}};
    }

    /** Closed pointed hexagon outline inset by d, as x,y pairs. */
    static float[] hexagon(float[] bx, float d) {
        float x0 = bx[0] + d, y0 = bx[1] + d, x1 = bx[2] - d, y1 = bx[3] - d;
        // Inset outlines cut their corners slightly less deep, so the points stay nearly parallel
        // to the outer frame.
        float c = POINT * bx[4] - d * 0.4f;
        float ym = (y0 + y1) * 0.5f;
        // Seven points, starting at the top-left corner and running clockwise; the first point is
        // repeated so the outline closes.
        return new float[]{x0 + c, y0, x1 - c, y0, x1, ym, x1 - c, y1, x0 + c, y1, x0, ym, x0 + c, y0};
    }

    /** Draws the panel's part for the pen's current pass: 0 backdrop, 1 glow, 2 pictures and text. */
    static void draw(IronHud43.Pen p, int w, int h, int hands, boolean firing, float a, float t) {
        boolean pics = ready();
        float[] bx = box(w, h, IronHud43.PANEL.x1);
        float k = bx[4];
        float lw = Math.max(p.px, 0.5f);
        float[] hx = hexagon(bx, 0f);
        if (p.pass == 0) {
            // The interior is filled as a fan from the first point; each call passes four corners
            // whose last two coincide.
            for (int i = 0; i < 6; i++) {
                p.back(hx[0], hx[1], 0.55f, hx[i * 2], hx[i * 2 + 1], 0.55f,
                        hx[i * 2 + 2], hx[i * 2 + 3], 0.55f,
                        hx[i * 2 + 2], hx[i * 2 + 3], 0.55f, FILL);
            }
            float ym = (bx[1] + bx[3]) * 0.5f;
            float c = POINT * k;
            // A highlight band runs from the top edge down halfway to the middle, with its lower
            // ends pulled in.
            p.back(bx[0] + c, bx[1], 0.28f, bx[0] + c * 0.5f, (bx[1] + ym) * 0.5f, 0f,
                    bx[2] - c * 0.5f, (bx[1] + ym) * 0.5f, 0f, bx[2] - c, bx[1], 0.28f, TOP);
            return;
        }
        // Placeholder aspects keep slots, and with them the palm reticles, available when the
        // pictures failed to load.
        float[][] s = slots(bx, hands, pics ? right.aspect() : 1f, pics ? left.aspect() : 0.95f);

        if (p.pass == 2 && pics) {
            for (float[] q : s) quad(p, q, q[4] > 0.5f ? left : right, p.alpha);
        }

        // Pass 0 has already returned, so reticles draw in both the glow pass and the picture
        // pass.
        if (firing) {
            for (float[] q : s) {
                float[] pu = q[4] > 0.5f ? PALM_L : PALM_R;
                // Example: a slot at y 10 that is 40 tall puts the palm at 10 + 40 * 0.6339 =
                // 35.4.
                float px = q[0] + (q[2] - q[0]) * pu[0];
                float py = q[1] + (q[3] - q[1]) * pu[1];
                float r = (q[3] - q[1]) * 0.13f;
                if (p.pass == 1) {
                    float g = p.glowK;
                    // glowK is raised only for this arc and restored, so later glow draws keep
                    // their own factor.
                    p.glowK = 3f;
                    p.arc(px, py, r * 0.5f, r, 0f, 360f, 0x45D6FF, 1f);
                    p.glowK = g;
                } else {
                    p.fan(px, py, 0f, r * 0.55f, 0f, 360f, 0xF2FCFF, 0.5f, 0.5f);
                }
            }
        }
        p.poly(hx, 7, lw * 1.2f, EDGE, 0.9f);
        p.poly(hexagon(bx, 2f * k), 7, lw, EDGE, 0.32f);

        // Text and the last* values are written only in pass 2, so the frames counter counts one
        // per frame.
        if (p.pass == 2 && a > 0.02f) {
            float ts = 2.5f * k;
            float ty = bx[1] + 3f * k;
            float tx0 = bx[0] + 9f * k, bs = 6f * k, bxr = bx[2] - 8f * k - 0.5f * k;
            p.text("HAND MODE", tx0, ty, ts, -1, 0xF2FCFF, a * 0.9f);
            p.chamfer(bxr - bs, ty - 1.5f * k, bxr, ty - 1.5f * k + bs, 1.1f * k, lw, 0xBDF3FF, 0.85f * a);
            p.text("B", bxr - bs * 0.5f, ty - 1.5f * k + bs * 0.5f - 1.3f * k, 2.6f * k, 0, 0xBDF3FF, a);
            String label = hands == 2 ? "BOTH" : hands < 0 ? "LEFT" : "RIGHT";
            p.text(label, bxr - bs - 2f * k, ty, ts, 1, 0x45D6FF, a);
            lastX0 = bx[0];
            lastX1 = bx[2];
            lastHotbarLeft = w * 0.5f - 91f;
            IronHudPanel43.lastHands = (hands == 2 ? "BOTH " : hands < 0 ? "LEFT " : "RIGHT ") + s.length;
            frames++;
        }
    }

    /** Draws one textured quad over the slot rect with the given alpha. */
    static void quad(IronHud43.Pen p, float[] q, Tex tex, float alpha) {
        // Alpha at or below 0.003 draws nothing.
        if (alpha <= 0.003f) return;
        // One buffer is created lazily and reused for every quad.
        if (bb == null) bb = new BufferBuilder(256);
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        float al = Mth.m_14036_(alpha, 0f, 1f);
        // Corner order: top-left, bottom-left, bottom-right, top-right.
        v(p, q[0], q[1], 0f, 0f, al);
        v(p, q[0], q[3], 0f, 1f, al);
        v(p, q[2], q[3], 1f, 1f, al);
        v(p, q[2], q[1], 1f, 0f, al);
        IronHud43.drawPass(bb.m_231175_(), GameRenderer.m_172820_(),
                2, tex.m_117963_());
    }

    private static void v(IronHud43.Pen p, float x, float y, float u, float t, float a) {
        // An identity matrix skips the per-vertex transform.
        VertexConsumer vc = p.ident ? bb.m_5483_(x, y, 0.0)
                : bb.m_252986_(p.m, x, y, 0.0f);
        vc.m_7421_(u, t).m_85950_(1f, 1f, 1f, a).m_5752_();
    }

    private static BufferBuilder bb;
}
