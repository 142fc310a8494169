/*
 * Draws the weapons HUD below the crosshair for an armed local player: a barrage bar while the
 * array is out or cooling down, an energy bar under it, and a fading notice after a denied
 * trigger. Every value comes from static fields on WeaponsClient43 and from the per-entity
 * WeaponsVis43 state, sampled at WeaponsVis43.time(partial). When HudWheel43.hudUp() is true
 * nothing is drawn. Instead, the values the bars would show are kept in lastBurst, lastEnergy and
 * lastToast, and each denial is handed to HudWheel43.toast once.
 */
package dev.brivilia.ironman43.weapons.client;

import dev.brivilia.ironman43.weapons.IronManWeapons43;
import dev.brivilia.ironman43.weapons.WeaponsConfig43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class WeaponsHud43 {

  private WeaponsHud43() {}

  /**
   * Lifetime of a notice in the units of now; the fade in toast() raises alpha over the first 3
   * units and lowers it over the last 6.
   */
  static final int             TOAST_TICKS = 32;
  public static long frames;
  public static long toastFrames;
  public static String lastToast    = "";
  public static float  lastBurst;  // +fill left, -fill used/cool
  public static float  lastEnergy;
  /**
   * NaN never equals a number, so the first denial always compares unequal and gets posted.
   */
  private static       double  postedAt     = Double.NaN;

  static void render(GuiGraphics g, float partial, int width, int height) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
    if (!IronManWeapons43.armed(mc.f_91074_)) return;
    WeaponsVis43 v = WeaponsVis43.get(mc.f_91074_.m_19879_());
    final double now = WeaponsVis43.time(partial);
    // the denial notice shows even when no weapon visuals are known
    toast(mc, g, now, width, height);
    if (v == null) return;
    final boolean blade  = v.bladeMode(now)   != 0;
    final boolean array  = v.arrayMode(now)   != 0;
    final boolean cooled = WeaponsClient43.localCoolUntil > now;
    // Bars appear only while a blade or the array is out or the barrage is cooling; with a blade
    // alone, only the energy bar is drawn.
    if (!blade && !array && !cooled) return;
    if (HudWheel43.hudUp()) {
      // the wheel HUD takes over; only record what the bars would show
      final float hk = Mth.m_14036_(WeaponsClient43.localHeat, 0f, 1f);
      // Math.max keeps the divisor at least 1, so a zero or negative cooldown setting cannot
      // divide by zero.
      final float cd = Math.max(1f, WeaponsConfig43.barrageCooldownSeconds() * 20f);
      if (array || cooled) {
        lastBurst = cooled
            ? -(1f - Mth.m_14036_((float) ((WeaponsClient43.localCoolUntil - now) / cd),
                0f, 1f))
            : 1f - hk;
      }
      lastEnergy = Mth.m_14036_(WeaponsClient43.localEnergy / 100f, 0f, 1f);
      frames++;
      return;
    }
    // Bars are 2 * half = 48 pixels wide, centred, start 17 pixels below screen centre and have a
    // 1 pixel backing border.
    final int cx = width / 2;
    int y = height / 2 + 17;
    final int half = 24;

    // barrage bar while the array runs or is cooling down
    if (array || cooled) {
      final float heat = Mth.m_14036_(WeaponsClient43.localHeat, 0f, 1f);
      final int back = 0x90081018;
      g.m_280509_(cx - half - 1, y - 1, cx + half + 1, y + 3, back);
      if (cooled) {
        final float cd = Math.max(1f, WeaponsConfig43.barrageCooldownSeconds() * 20f);
        // k is the share of the cooldown already spent: with a 5 second setting cd is 100, and
        // with 25 left k = 0.75, filling round(48 * 0.75) = 36 pixels.
        final float k  = 1f - Mth.m_14036_((float) ((WeaponsClient43.localCoolUntil - now) / cd), 0f, 1f);
        // Switches between the two colours each time now * 0.4 passes a whole number, which is
        // every 2.5 units of now.
        final int col = ((int) (now * 0.4) % 2 == 0) ? 0xFFFF3A2A : 0xFF9A2014;
        g.m_280509_(cx - half, y, cx - half + Math.round(2 * half * k), y + 2, col);
        lastBurst = -k;
      } else {
        final float left = 1f - heat;
        final int col = left < 0.3f ? 0xFFFFB04A : 0xFF8FD8FF;
        g.m_280509_(cx - half, y, cx - half + Math.round(2 * half * left), y + 2, col);
        // Splits the bar into one segment per configured barrage second, keeping at least one:
        // with 4 seconds the dividers sit at 12, 24 and 36 pixels from the left edge.
        final int marks = Math.max(1, Math.round(WeaponsConfig43.barrageMaxSeconds()));
        for (int i = 1; i < marks; i++) {
          final int x = cx - half + Math.round(2 * half * i / (float) marks);
          g.m_280509_(x, y, x + 1, y + 2, 0x90081018);
        }
        lastBurst = left;
      }
      // The energy bar moves down only when a barrage bar was drawn above it.
      y += 4;
    }

    // energy bar
    final float e = Mth.m_14036_(WeaponsClient43.localEnergy / 100f, 0f, 1f);
    g.m_280509_(cx - half - 1, y - 1, cx + half + 1, y + 2, 0x80081018);
    g.m_280509_(cx - half, y, cx - half + Math.round(2 * half * e), y + 1,
        e < 0.15f ? 0xFFFF6A4A : 0xFFEAF8FF);
    lastEnergy = e;
    frames++;
  }

  /** Fading notice for the last denied trigger, shown for TOAST_TICKS after it.
      With the wheel HUD up it is posted there once instead of drawn. */
  static void toast(Minecraft mc, GuiGraphics g, double now, int width, int height) {
    // -1e9 marks that no denial has happened yet.
    if (WeaponsClient43.denyAt == -1e9) return;
    if (now < WeaponsClient43.denyAt || now - WeaponsClient43.denyAt > TOAST_TICKS) return;
    final float age  = (float) (now - WeaponsClient43.denyAt);
    final float rise = Math.min(1f, age / 3f);
    // alpha rises over the first 3 units and falls over the last 6. At age 1.5 it is 0.5, at age
    // 10 it is 1 and at age 29 it is 0.5; at age 0 it is 0, so the early return skips drawing.
    final float fall = Math.min(Mth.m_14036_(age / 3f, 0f, 1f),
        Mth.m_14036_((TOAST_TICKS - age) / 6f, 0f, 1f));
    final float alpha = fall;
    if (alpha <= 0.02f) return;
    // The cooling message needs denyWhat 3 and a cooldown still running; otherwise denyWhat 3
    // falls back to the no-energy message, as do all codes other than 9, 10 and 11.
    boolean cool = WeaponsClient43.denyWhat == 3
        && WeaponsClient43.localCoolUntil > now;
    final boolean firing = WeaponsClient43.denyWhat == 9;
    final boolean flight = WeaponsClient43.denyWhat == 11;
    final boolean hands  = WeaponsClient43.denyWhat == 10;
    Component line = Component.m_237115_(
        firing        ? "hud.brivilia.ironman43w.firing"
        : flight      ? "hud.brivilia.ironman43w.flight"
        : hands       ? "hud.brivilia.ironman43w.hands"
        : cool        ? "hud.brivilia.ironman43w.cooling" : "hud.brivilia.ironman43w.no_energy");
    // firing/flight/hands always wear the cooling colours
    cool = cool || firing || flight || hands;
    lastToast = line.getString();
    if (HudWheel43.hudUp()) {
      // post each denial once, not once per frame
      if (WeaponsClient43.denyAt != postedAt) {
        postedAt = WeaponsClient43.denyAt;
        HudWheel43.toast(lastToast, cool ? 1 : 2);
      }
      toastFrames++;
      return;
    }
    final int tw  = mc.f_91062_.m_92852_(line);
    final int pad = 7;
    final int w = tw + pad * 2;
    final int h = 16;
    final int x = (width - w) / 2;
    // Sits 108 pixels above the bottom edge and slides up to 4 pixels higher during the first 3
    // units of age.
    final int y = height - 108 - (int) (4f * rise);
    // alpha is scaled into the top byte of each colour so the box, its border lines and the text
    // fade together.
    final int bg   = ((int) (alpha * 170) << 24) | 0x08121C;
    final int edge = ((int) (alpha * 230) << 24) | (cool ? 0xFF6A4A : 0x8FD8FF);
    final int fg   = ((int) (alpha * 255) << 24) | 0xEAF8FF;
    g.m_280509_(x + 1, y,         x + w - 1, y + h,     bg);
    g.m_280509_(x + 1, y,         x + w - 1, y + 1,     edge);
    g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h,     edge);
    g.m_280614_(mc.f_91062_, line, x + pad, y + 4, fg, false);
    toastFrames++;
  }
}
