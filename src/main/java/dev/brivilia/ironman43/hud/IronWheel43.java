package dev.brivilia.ironman43.hud;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Radial selector wheel. The whole group eases open over 160ms (ease-out cubic) and each
 * petal has an eased brightness that follows the hovered slot; the brightness is held across
 * frames and reset whenever the wheel is reopened.
 *
 * <p>PASSES (one begin/end each, same pen): pass 0 draws the gradient sector backs, followed by
 * the petal icons; pass 2 draws the highlight fill of lit and active petals. All other shapes
 * go through the pen in every pass.
 */
public final class IronWheel43 {

  private IronWheel43() {}

  /** Probe: frames rendered (+1 on every successful draw() call). */
  public static long frames;
  /** Probe: icons drawn during last frame. */
  public static int lastIcons;
  /** Probe: hovered index last frame (-9 before the first frame). */
  public static int lastHover = -9;
  /** Probe: last throwable swallowed by draw(). */
  public static String lastError = "";

  /**
   * Brightness per slot, shared by every caller, since the state is static.
   */
  private static final float[] LIT = new float[8];
  private static long session = -1L;
  private static long lastNanos;

  // Icon textures (assets/brivilia/textures/gui/ironman_wheel/<name>.png).
  private static final Map<ResourceLocation, Icon> ICONS = new HashMap<ResourceLocation, Icon>();

  private static final float T1 = 0.16f; // open ease-out
  private static final float C = (float) (Math.PI / 180.0);

  /** Wheel centre, radius and inner radius for this frame. */
  public static float[] layout(int w, int h) {
    // Example: for 640x360, h·0.235 = 84.6 lies between 44 and min(118, 192), so r = 84.6.
    float r = Mth.m_14036_(h * 0.235f, 44f, Math.min(118f, w * 0.30f));
    // The centre is lowered by 4% of r, about 3.4 px in the example above.
    return new float[] {w * 0.5f, h * 0.5f + r * 0.04f, r, r * 0.43f};
  }

  /** Coordinate helpers (authored at 164px radius). */
  private static float u(float R, float v) {
    // Sizes are authored for a 164px radius. At R=82, u(R, 9) = 4.5.
    return v * R / 164f;
  }

  /** Angle measured from the right (as in mids) -> angle clockwise from the top (arc/tick convention). */
  private static float pa(float screenDeg) {
    // Mids use x=cos, y=sin with y downward. The arc convention uses x=sin, y=-cos. Adding 90°
    // maps one to the other: screen 0° (right) becomes 90°, and screen 90° (down) becomes 180°.
    return screenDeg + 90f;
  }

  /** One frame. Returns false on any fault, recording it in lastError. */
  public static boolean draw(
      GuiGraphics g,
      float cx,
      float cy,
      float r,
      float inner,
      long openedAt,
      String heading,
      String[] names,
      String[] icons,
      float[] mids,
      int selected,
      int hover,
      String chip,
      String key,
      String hint,
      String sub) {
    try {
      Minecraft mc = Minecraft.m_91087_();
      long now = System.nanoTime();
      // A new openedAt value marks a reopened wheel. Brightness is then cleared and lastNanos
      // reset, so the first dt is 0 and no petal starts lit.
      if (openedAt != session) {
        session = openedAt;
        Arrays.fill(LIT, 0f);
        lastNanos = now;
      }
      // Frame time is held at 0.1 s or less, so a stall does not make brightness jump straight to
      // its target.
      float dt = Mth.m_14036_((now - lastNanos) * 1e-9f, 0f, 0.1f);
      lastNanos = now;
      // At most 8 slots, the size of LIT, are drawn. mids is indexed without a bounds check, so it
      // must hold at least n entries. icons is checked per entry.
      int n = Math.min(names.length, LIT.length);
      for (int i = 0; i < n; i++) { // petals light only while the cursor points
        float want = (i == hover) ? 1f : 0f;
        // Moves a fixed share of the remaining distance each frame, capped at 1 so it never
        // overshoots. At 60 fps, dt≈0.0167 gives a factor of about 0.27 per frame.
        LIT[i] += (want - LIT[i]) * Math.min(1f, dt * 16f);
      }

      float open = Mth.m_14036_((now - openedAt) * 1e-9f / T1, 0f, 1f);
      // Example: 80 ms after opening, open = 0.5 and e = 1 - 0.125 = 0.875.
      float e = 1f - (1f - open) * (1f - open) * (1f - open); // ease-out cubic
      // inner is scaled by R/r at the call sites, so the inner/outer ratio holds while the wheel
      // grows.
      float R = r * (0.92f + 0.08f * e); // radius eases 0.92R -> R; inner scales in kind
      // Seconds since an arbitrary origin, wrapping every 3600 s so the float keeps enough
      // precision for smooth motion. 3600 is a whole number of turns for both the outer dashes
      // (6°/s, one turn per 60 s) and the inner dashes (10°/s, one turn per 36 s), so the wrap
      // causes no visible jump.
      float t = (float) (now / 1e6 % 3.6e6 / 1000.0);

      int w = g.m_280182_();
      int h = g.m_280206_();
      RenderSystem.enableBlend();
      RenderSystem.disableDepthTest(); // HUD overlay: draw over everything
      RenderSystem.disableCull(); // no back-face culling for the wheel geometry
      Matrix4f m = g.m_280168_().m_85850_().m_252922_();
      IronHud43.Pen pen = IronHud43.PEN;
      pen.warp = 0;
      pen.s = Mth.m_14036_(h / 250f, 0.75f, 1.6f);
      pen.px = (float) (1.0 / Math.max(1, mc.m_91268_().m_85449_())); // one framebuffer px
      pen.vertices = 0;
      pen.glowK = 1f;
      for (int pass = 0; pass < 3; pass++) {
        pen.begin(m, pass);
        pen.alpha = e; // the group eases open as one piece
        wheel(pen, w, cx, cy, R, R * inner / r, t, heading, names, n, mids, selected, hover, chip,
            key, hint, sub);
        pen.end();
        if (pass == 0) {
          // Icons are drawn after pass 0 ends and before pass 1 begins. They therefore cover the
          // sector backs and sit under everything drawn in passes 1 and 2.
          icons(m, cx, cy, R, R * inner / r, names, icons, n, mids, e); // full-colour icons
        }
      }
      RenderSystem.setShader(GameRenderer::m_172811_);
      RenderSystem.defaultBlendFunc();
      RenderSystem.enableCull();
      RenderSystem.enableDepthTest();
      RenderSystem.disableBlend();
      lastHover = hover;
      frames++;
      return true;
    } catch (Throwable ex) {
      // On failure, frames and lastHover are not updated.
      lastError = String.valueOf(ex);
      return false;
    }
  }

  // ========================================================================================

  private static void wheel(
      IronHud43.Pen pen,
      int w,
      float cx,
      float cy,
      float R,
      float rin,
      float t,
      String heading,
      String[] names,
      int n,
      float[] mids,
      int sel,
      int hov,
      String chip,
      String key,
      String hint,
      String sub) {
    final int ACC = 0x45D6FF;
    final int DRK = 0x020B16;
    final int MON = 0x5DAED6;
    final int HOT = 0xF2FCFF;
    final float ir = R * 0.355f; // inner disc radius
    // Half of one slot's angular width, in degrees.
    float half = 180f / n;

    // ---- backing glass behind the whole wheel ---------------------------------------
    pen.glass(cx, cy, R * 1.12f, R * 0.85f, DRK, 0.62f);

    // ---- outer architecture: hairline rim, calibration ticks, rotating dashes,
    //      four axis markers --------------------------------------------------------
    pen.arc(cx, cy, R + u(R, 9), u(R, 0.7f), 0f, 360f, MON, 0.60f);
    // 120 ticks at 3° cover the full circle. Every 10th tick (each 30°) is long and brighter.
    for (int i = 0; i < 120; i++) {
      boolean big = (i % 10) == 0;
      pen.tick(cx, cy, R + u(R, 13), R + u(R, big ? 18f : 15.2f), i * 3f,
          u(R, big ? 1.0f : 0.7f), MON, big ? 0.85f : 0.62f);
    }
    float spin = (t * 6f) % 360f; // slow rotation
    for (int k = 0; k < 3; k++) { // dashed arcs
      float a0 = spin + k * 120f;
      pen.arc(cx, cy, R + u(R, 27), u(R, 1.3f), a0 + 6f, a0 + 54f, ACC, 0.58f);
      pen.arc(cx, cy, R + u(R, 27), u(R, 1.3f), a0 + 62f, a0 + 72f, ACC, 0.35f);
    }
    for (int k = 0; k < 4; k++) { // axis markers at N/E/S/W
      float a = k * 90f * C;
      float sn = Mth.m_14031_(a), cs = Mth.m_14089_(a);
      float rr = R + u(R, 34);
      float tx = cx + sn * rr;
      float ty = cy - cs * rr;
      float s3 = u(R, 3.6f);
      pen.path(u(R, 1.0f), 0xBDF3FF, 0.9f, // chevron pointing at the centre
          tx - cs * s3 + sn * s3 * 1.1f, ty - sn * s3 - cs * s3 * 1.1f,
          tx - sn * s3 * 0.2f, ty + cs * s3 * 0.2f,
          tx + cs * s3 + sn * s3 * 1.1f, ty + sn * s3 - cs * s3 * 1.1f);
    }
    // ---- gradient panels (backs) with highlight lighting ---------------------------
    for (int i = 0; i < n; i++) {
      float lit = LIT[i];
      boolean on = (i == hov), eq = (i == sel);
      // Each slot spans 360/n degrees, and 2.4° is trimmed from each side to leave a gap. With
      // n=8, a petal covers 45 - 4.8 = 40.2°.
      float a0 = pa(mids[i] - half) + 2.4f;
      float a1 = pa(mids[i] + half) - 2.4f;
      int bands = 6;
      for (int b = 0; b < bands; b++) { // inner->outer gradient bands
        float ra = rin + (R - rin) * b / bands;
        float rb = rin + (R - rin) * (b + 1) / bands;
        // Adjacent bands share their edge alpha, so the gradient is continuous: 0.78 at the inner
        // edge down to 0.54 at the outer.
        float ga = 0.78f - 0.24f * b / bands;
        float gb = 0.78f - 0.24f * (b + 1) / bands;
        sector(pen, cx, cy, ra, rb, a0, a1, 0x03111E, ga, gb, true); // dark glass
        // The active slot never drops below 0.24, even when not hovered.
        float k = Math.max(lit, eq ? 0.24f : 0f); // hover brightness, or a faint tint for the active slot
        if (k > 0.002f) {
          // Quadratic in band position: 0.07·k at the inner edge rising to 0.43·k at the outer.
          float ca = (0.07f + 0.36f * b / bands * b / bands) * k; // brighter toward the outer edge
          float cb = (0.07f + 0.36f * (b + 1) / bands * (b + 1) / bands) * k;
          sector(pen, cx, cy, ra, rb, a0, a1, 0x45D6FF, ca, cb, false);
        }
      }
      // ---- petal edges ----------------------------------------------------------------
      int rim = on ? HOT : (eq ? ACC : MON); // outer edge brightens with hover
      pen.arc(cx, cy, R, u(R, on ? 2.6f : (eq ? 1.7f : 1.0f)), a0, a1, rim,
          on || eq ? 1f : 0.82f); // thickest on hover, thicker for the active petal
      pen.arc(cx, cy, rin, u(R, 0.8f), a0, a1, MON, 0.67f); // inner edge
      pen.arc(cx, cy, R - u(R, 8), u(R, 0.6f), a0 + 4, a1 - 4, on ? ACC : MON, on ? 0.6f : 0.35f);
      for (float a : new float[] {a0, a1}) { // broken side contours
        pen.tick(cx, cy, R - u(R, 7), R, a, u(R, 1.0f), rim, 0.90f);
        pen.tick(cx, cy, rin, rin + u(R, 5), a, u(R, 0.8f), MON, 0.8f);
      }
      if (lit > 0.01f) { // ---- lit frame around the hovered petal ----
        pen.arc(cx, cy, R + u(R, 5), u(R, 1.6f), a0 + 1, a1 - 1, ACC, 0.9f * lit);
        pen.tick(cx, cy, R - u(R, 14), R + u(R, 5), a0, u(R, 1.4f), HOT, lit);
        pen.tick(cx, cy, R - u(R, 14), R + u(R, 5), a1, u(R, 1.4f), HOT, lit);
      }
      // ---- slot number near the outer edge --
      float ia = (a0 + 7f) * C;
      float ir2 = R - u(R, 15);
      pen.text(String.format(Locale.ROOT, "%02d", i + 1), cx + Mth.m_14031_(ia) * ir2,
          cy - Mth.m_14089_(ia) * ir2 - u(R, 1.7f), u(R, 3.4f), 0, MON, 0.85f);

      // ---- names in the petal band; the ACTIVE slot also gets a chip ------------------
      float mr = mids[i] * C;
      float mid = (rin + R) * 0.5f;
      float ix = cx + Mth.m_14089_(mr) * mid;
      float iy = cy + Mth.m_14031_(mr) * mid;
      String[] lines = lines(names[i]);
      float icy = iy - u(R, 6 + (lines.length > 1 ? 4 : 0));
      int col = on ? HOT : 0xBDF3FF;
      float ty = icy + u(R, 26); // labels start below the icon
      for (String ln : lines) {
        pen.text(ln, ix, ty, u(R, 5.6f), 0, col, 1f);
        ty += u(R, 10.5f);
      }
      if (eq && chip != null && !chip.isEmpty()) { // chip text under the active slot's name
        float cw = IronHud43.textWidth(chip.toUpperCase(Locale.ROOT), u(R, 3.6f)) + u(R, 10);
        float chy = ty + u(R, 0.5f);
        chipBox(pen, ix - cw * 0.5f, chy, ix + cw * 0.5f, chy + u(R, 10.4f), u(R, 2.6f), R);
        pen.text(chip, ix, chy + u(R, 3.4f), u(R, 3.6f), 0, HOT, 1f);
      }
    }

    // ---- inner disc: shell, rings, counter-rotating dashes, the keybind as a chamfered
    //      button and the hovered slot's name ----------------------------------------
    pen.glass(cx, cy, ir, u(R, 2.0f), 0x03111E, 0.86f);
    pen.arc(cx, cy, ir, u(R, 1.4f), 0, 360, ACC, 1f);
    pen.arc(cx, cy, ir - u(R, 5), u(R, 0.6f), 0, 360, MON, 0.6f);
    float rs = (-t * 10f) % 360f; // counter-rotating dashes
    for (int k = 0; k < 3; k++) {
      float a = rs + k * 120f;
      pen.arc(cx, cy, ir - u(R, 10), u(R, 2.0f), a + 18, a + 100, ACC, 0.9f);
    }
    for (int k = 0; k < 24; k++) { // calibration ticks around the disc
      pen.tick(cx, cy, ir + u(R, 3), ir + u(R, 6), k * 15f, u(R, 0.7f), ACC, 0.67f);
    }
    float bs = u(R, 26.6f);
    float by = cy - u(R, 11) - bs * 0.5f;
    // The key button is at least square (bs wide) and widens for long key names.
    float kw = Math.max(bs, IronHud43.textWidth(key.toUpperCase(Locale.ROOT), u(R, 7.4f)) + u(R, 12));
    float bx = cx - kw * 0.5f;
    float c = bs * 0.22f;
    pen.quad(bx + c, by, bx + kw - c, by, bx + kw, by + c, bx, by + c, ACC, 0.42f); // translucent key panel
    pen.quad(bx, by + c, bx + kw, by + c, bx + kw, by + bs - c, bx, by + bs - c, ACC, 0.42f);
    pen.quad(bx, by + bs - c, bx + kw, by + bs - c, bx + kw - c, by + bs, bx + c, by + bs, ACC, 0.42f);
    pen.chamfer(bx, by, bx + kw, by + bs, c, u(R, 1.0f), HOT, 1f);
    pen.text(key, cx, by + (bs - u(R, 7.4f)) * 0.5f, u(R, 7.4f), 0, HOT, 1f);
    if (hov >= 0 && hov < n) {
      String hn = names[hov].toUpperCase(Locale.ROOT); // shrinks to fit inside the disc
      // Scales the name so its width stays within 1.7× the disc radius. The max(1f, …) keeps an
      // empty name from dividing by zero.
      float hs = Math.min(u(R, 4.2f), ir * 1.7f / Math.max(1f, IronHud43.textWidth(hn, 1f)));
      pen.text(hn, cx, cy + u(R, 15) - hs * 0.5f, hs, 0, HOT, 1f);
    }
    if (sub != null && !sub.isEmpty()) {
      pen.text(sub, cx, cy + u(R, 23.5f), u(R, 3.2f), 0, MON, 1f);
    }

    // ---- heading laid along an arc over the top, flanked by arcs ending in diamonds --
    {
      float hr = R + u(R, 47);
      float hsz = u(R, 6.3f);
      float span = arcText(pen, heading, cx, cy, hr, 0f, hsz, 0xBDF3FF, 1f);
      // The flanking arcs start 3° beyond each end of the heading and run 23° further, ending at
      // the diamonds.
      pen.arc(cx, cy, hr + hsz * 0.35f, u(R, 0.8f), -span - 26, -span - 3, MON, 0.8f);
      pen.arc(cx, cy, hr + hsz * 0.35f, u(R, 0.8f), span + 3, span + 26, MON, 0.8f);
      for (float a : new float[] {-span - 26, span + 26}) {
        float ar = a * C, rr = hr + hsz * 0.35f;
        pen.diamond(cx + Mth.m_14031_(ar) * rr, cy - Mth.m_14089_(ar) * rr, u(R, 2.4f),
            ACC, 1f);
      }
    }
    hint(pen, hint, cx, cy + R + u(R, 55), u(R, 4.5f), w - 16);
  }

  // ---- primitives local to the ring (composition over the pen) ---------------

  /** An annular sector. pass 0 = back (vertex gradient); pass 2 = fill. */
  private static void sector(
      IronHud43.Pen pen,
      float cx,
      float cy,
      float r0,
      float r1,
      float a0,
      float a1,
      int rgb,
      float al0,
      float al1,
      boolean back) {
    if (back ? pen.pass != 0 : pen.pass != 2) return;
    // Roughly one segment per 3°, with at least 2. A 40.2° petal gives ceil(13.4) = 14 segments.
    int steps = Math.max(2, (int) Math.ceil(Math.abs(a1 - a0) / 3f));
    for (int i = 0; i < steps; i++) {
      float b0 = (a0 + (a1 - a0) * i / steps) * C;
      float b1 = (a0 + (a1 - a0) * (i + 1) / steps) * C;
      float s0 = Mth.m_14031_(b0), c0 = Mth.m_14089_(b0);
      float s1 = Mth.m_14031_(b1), c1 = Mth.m_14089_(b1);
      if (back) {
        pen.back(cx + s0 * r0, cy - c0 * r0, al0, cx + s0 * r1, cy - c0 * r1, al1,
            cx + s1 * r1, cy - c1 * r1, al1, cx + s1 * r0, cy - c1 * r0, al0, rgb);
      } else {
        pen.v(cx + s0 * r0, cy - c0 * r0, rgb, al0);
        pen.v(cx + s0 * r1, cy - c0 * r1, rgb, al1);
        pen.v(cx + s1 * r1, cy - c1 * r1, rgb, al1);
        pen.v(cx + s1 * r0, cy - c1 * r0, rgb, al0);
      }
    }
  }

  /** Chamfered filled and framed rectangle for the slot chip. */
  private static void chipBox(
      IronHud43.Pen pen, float x0, float y0, float x1, float y1, float c, float R) {
    pen.quad(x0 + c, y0, x1 - c, y0, x1, y0 + c, x0, y0 + c, 0x45D6FF, 0.45f);
    pen.quad(x0, y0 + c, x1, y0 + c, x1, y1 - c, x0, y1 - c, 0x45D6FF, 0.45f);
    pen.quad(x0, y1 - c, x1, y1 - c, x1 - c, y1, x0 + c, y1, 0x45D6FF, 0.45f);
    pen.chamfer(x0, y0, x1, y1, c, u(R, 0.9f), 0x45D6FF, 1f);
  }

  /**
   * Upper-cased split into at most two lines: at the space nearest the middle, otherwise after
   * a hyphen in names longer than 9 characters.
   */
  static String[] lines(String s) {
    String t = s.toUpperCase(Locale.ROOT).trim();
    int best = -1;
    // Picks the space closest to the middle, keeping the earlier one on a tie. "REPULSOR BLAST"
    // (length 14) splits at index 8.
    for (int i = t.indexOf(' '); i >= 0; i = t.indexOf(' ', i + 1)) {
      if (best < 0 || Math.abs(i - t.length() / 2) < Math.abs(best - t.length() / 2)) best = i;
    }
    if (best > 0) return new String[] {t.substring(0, best), t.substring(best + 1)};
    int hy = t.indexOf('-');
    // The hyphen stays on the first line. It is used only when it is neither first nor last and
    // the name has more than 9 characters.
    if (hy > 0 && hy < t.length() - 1 && t.length() > 9) {
      return new String[] {t.substring(0, hy + 1), t.substring(hy + 1)};
    }
    return new String[] {t};
  }

  /** String laid along an arc, centred on mid; returns half the covered angle in degrees. */
  static float arcText(
      IronHud43.Pen pen,
      String text,
      float cx,
      float cy,
      float r,
      float mid,
      float size,
      int rgb,
      float a) {
    String txt = text.toUpperCase(Locale.ROOT);
    float em = size / 0.75f;
    float total = IronHud43.textWidth(txt, size) * 1.12f;
    // Arc length to angle: a width of 60 at r=200 covers 0.3 rad ≈ 17.2°, so 8.6 is returned.
    float span = (float) Math.toDegrees(total / r);
    float ang = mid - span * 0.5f;
    for (int i = 0; i < txt.length(); i++) {
      char ch = txt.charAt(i);
      float adv = (IronHud43.advance(ch) + 0.05f) * em * 1.12f;
      float centre = ang + (float) Math.toDegrees(adv * 0.5f / r);
      float cr = centre * C;
      float cs = Mth.m_14089_(cr), sn = Mth.m_14031_(cr);
      float px = cx + sn * r, py = cy - cs * r; // glyph rotated with the arc
      float gw = IronHud43.advance(ch) * em;
      // The glyph is shifted back half its width along the tangent (cos, sin), so it is centred on
      // its arc position.
      pen.glyph(IronHud43.glyphIndex(ch), px - cs * gw * 0.5f, py - sn * gw * 0.5f, em, cs, sn,
          rgb, a);
      ang += (float) Math.toDegrees(adv / r);
    }
    return span * 0.5f;
  }

  /** Centred hint split at '·' into small caps separated by diamonds; shrinks rather than overflows. */
  static void hint(IronHud43.Pen pen, String hint, float cx, float y, float size, float maxW) {
    if (hint == null || hint.isEmpty()) return;
    // Splits at '·' and swallows the whitespace around it: "A · B" gives ["A", "B"].
    String[] parts = hint.split("\\s*·\\s*");
    float gap = size * 2.6f;
    float total = 0;
    for (String s : parts) total += IronHud43.textWidth(s.toUpperCase(Locale.ROOT), size);
    total += gap * (parts.length - 1);
    if (total > maxW) { // scale size and gaps down to fit
      // Shrinks size and gaps by the same factor, so the row fits maxW (screen width less 8px each
      // side).
      float k = maxW / total;
      size *= k;
      gap *= k;
      total = maxW;
    }
    float x = cx - total * 0.5f;
    for (int i = 0; i < parts.length; i++) {
      String s = parts[i].toUpperCase(Locale.ROOT);
      pen.text(s, x, y, size, -1, 0xBDF3FF, 0.9f);
      x += IronHud43.textWidth(s, size);
      if (i < parts.length - 1) {
        pen.diamond(x + gap * 0.5f, y + size * 0.5f, size * 0.42f, 0x45D6FF, 0.95f);
        x += gap;
      }
    }
  }

  // ---- full-colour icons on each petal (slightly larger when lit) ----------

  private static void icons(
      Matrix4f m,
      float cx,
      float cy,
      float R,
      float rin,
      String[] names,
      String[] icons,
      int n,
      float[] mids,
      float alpha) {
    int drawn = 0;
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShader(GameRenderer::m_172820_); // textured, vertex-tinted quads
    for (int i = 0; i < n; i++) {
      if (icons == null || i >= icons.length || icons[i] == null) continue;
      Icon ic = icon(new ResourceLocation(
          "brivilia", "textures/gui/ironman_wheel/" + icons[i] + ".png"));
      if (ic == null || !ic.ok) continue;
      float lit = LIT[i];
      float mr = mids[i] * C, mid = (rin + R) * 0.5f; // same anchor as the petal labels
      float ix = cx + Mth.m_14089_(mr) * mid;
      float iy = cy + Mth.m_14031_(mr) * mid;
      // Must match the label anchor in wheel(): the icon centre sits 8 units above icy, and the
      // labels start 26 units below it. Change both together.
      float icy = iy - u(R, 6 + (lines(names[i]).length > 1 ? 4 : 0)) - u(R, 8);
      float size = u(R, 72 + 8 * lit); // grows slightly when lit
      // Fits the longer side to size and keeps the aspect ratio. A 128x64 icon at size 72 is drawn
      // 72x36.
      float k = ic.w >= ic.h ? size / ic.w : size / ic.h;
      float hw = ic.w * k * 0.5f;
      float hh = ic.h * k * 0.5f;
      float b = 0.88f + 0.12f * lit; // brighter when lit
      // Each icon has its own texture, so each is uploaded and drawn as a separate batch.
      RenderSystem.setShaderTexture(0, ic.m_117963_());
      BufferBuilder bb = Tesselator.m_85913_().m_85915_();
      bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
      bb.m_252986_(m, ix - hw, icy - hh, 0f).m_7421_(0f, 0f).m_85950_(b, b, b, alpha).m_5752_();
      bb.m_252986_(m, ix - hw, icy + hh, 0f).m_7421_(0f, 1f).m_85950_(b, b, b, alpha).m_5752_();
      bb.m_252986_(m, ix + hw, icy + hh, 0f).m_7421_(1f, 1f).m_85950_(b, b, b, alpha).m_5752_();
      bb.m_252986_(m, ix + hw, icy - hh, 0f).m_7421_(1f, 0f).m_85950_(b, b, b, alpha).m_5752_();
      BufferUploader.m_231202_(bb.m_231175_());
      drawn++;
    }
    lastIcons = drawn;
  }

  /** Cached icon texture, registered on first use; a failure is recorded in lastError. */
  private static Icon icon(ResourceLocation loc) {
    // The icon is cached before registration. A failed registration then stays cached with
    // ok=false and is not retried every frame.
    Icon ic = ICONS.get(loc);
    if (ic == null) {
      ic = new Icon(loc);
      ICONS.put(loc, ic);
      try {
        Minecraft.m_91087_().m_91097_().m_118495_(loc, ic);
      } catch (Throwable ex) {
        lastError = "icon " + loc + ": " + ex;
        ic.ok = false;
      }
    }
    return ic;
  }

  /**
   * A registered texture that loads its PNG and builds its own mipmap chain. The upload runs on
   * the render thread, or is queued there when loading happens elsewhere.
   */
  static final class Icon extends AbstractTexture {
    final ResourceLocation loc;
    boolean ok;
    int w = 1, h = 1;

    Icon(ResourceLocation loc) { this.loc = loc; }

    @Override
    public void m_6704_(ResourceManager rm) throws IOException {
      // Stays false while loading, so a failed load leaves the icon skipped.
      ok = false;
      NativeImage img;
      try (InputStream in = rm.m_215595_(loc)) {
        img = NativeImage.m_85048_(NativeImage.Format.RGBA, in);
      }
      w = img.m_84982_();
      h = img.m_85084_();
      int levels = 0; // up to 6 levels, stopping once a level would fall under 8px on either side
      while (levels < 6 && (w >> (levels + 1)) >= 8 && (h >> (levels + 1)) >= 8) levels++;
      NativeImage[] mips = new NativeImage[levels + 1];
      mips[0] = img;
      for (int l = 1; l <= levels; l++) mips[l] = half(mips[l - 1]);
      Runnable up = () -> {
        TextureUtil.prepareImage(m_117963_(), mips.length - 1, mips[0].m_84982_(),
            mips[0].m_85084_());
        for (int l = 0; l < mips.length; l++) {
          mips[l].m_85013_(l, 0, 0, 0, 0, mips[l].m_84982_(), mips[l].m_85084_(),
              true, true, mips.length > 1, true);
        }
      }; // GL upload needs the render thread
      if (RenderSystem.isOnRenderThreadOrInit()) up.run();
      else RenderSystem.recordRenderCall(up::run);
      // When the upload was queued, ok is already true before the upload has run.
      ok = true;
    }

    /** Halves one mip level, averaging alpha-weighted colour so transparent pixels do not
     * darken the visible art. */
    private static NativeImage half(NativeImage s) {
      int w = Math.max(1, s.m_84982_() / 2), h = Math.max(1, s.m_85084_() / 2);
      NativeImage d = new NativeImage(w, h, false);
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int[] c = {s.m_84985_(2 * x, 2 * y), s.m_84985_(2 * x + 1, 2 * y),
              s.m_84985_(2 * x, 2 * y + 1), s.m_84985_(2 * x + 1, 2 * y + 1)};
          float sa = 0, sr = 0, sg = 0, sb = 0;
          for (int q : c) {
            // Pixels are packed with alpha in the top byte and red in the low byte. Example: two
            // opaque red (255) pixels and two transparent ones give alpha 128 and red 255 rather
            // than 128.
            float al = (q >>> 24 & 0xFF) / 255f;
            sa += al;
            sr += (q & 0xFF) * al;
            sg += (q >>> 8 & 0xFF) * al;
            sb += (q >>> 16 & 0xFF) * al;
          }
          int alpha = Math.round(sa / 4f * 255f);
          // A fully transparent 2x2 block gets colour 0.
          int red = sa > 0 ? Math.round(sr / sa) : 0;
          int green = sa > 0 ? Math.round(sg / sa) : 0;
          int blue = sa > 0 ? Math.round(sb / sa) : 0;
          d.m_84988_(x, y, alpha << 24 | blue << 16 | green << 8 | red);
        }
      }
      return d;
    }
  }
}
