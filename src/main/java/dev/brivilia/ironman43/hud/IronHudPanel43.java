package dev.brivilia.ironman43.hud;

import net.minecraft.util.Mth;

/**
 * The right-side HUD panel: grouped key rows (WEAPONS / SYSTEMS on the ground,
 * WEAPONS / FLIGHT / SYSTEMS in the air). Every pod is sourced from {@link IronHudPods43}.
 */
public final class IronHudPanel43 {
    // Live, read-only snapshot of the last frame's mode, fade and geometry.
    /** "ground" or "flight" — the mode the panel is currently showing. */
    public static String lastSet   = "ground";
    /** Current crossfade alpha 0..1 during a ground/flight mode change. */
    public static float  lastFade  = 1f;
    /** Row count and vertical extent of the group just drawn. */
    public static int    lastRows;
    public static float  lastTop, lastBottom;
    /** Per-hand label text, "" when unset. */
    public static String lastHands = "";

    /**
     * Indices into the pods array. Pod 1 sits in WEAPONS on the ground and moves to FLIGHT in the
     * air.
     */
    static final int[] WEAPONS = {0, 6, 7, 4, 2, 3, 11, 1};
    static final int[] SYSTEMS = {5, 12, 13};
    // Airborne weapon rows.
    static final int[] WEAPONS_AIR = {0, 6, 7, 4, 3, 11};
    // Ground weapon rows when a titan is present.
    static final int[] WEAPONS_T = {0, 6, 7, 4, 2, 3, 11, 17, 1};
    // Airborne: the panel adds a FLIGHT group.
    static final int[] FLIGHT = {1, 14, 15, 16};
    private static boolean shownAir;
    private static float fade = 1f;
    private static long lastNanos;
    static final float TITLE = 1.0f;

    private IronHudPanel43() {}

    static void draw(IronHud43.Pen p, int w, int h, float s, IronHudPods43.Pod[] pods) {
        final float xr = w - 10 * s;
        final float lw = 0.42f * s;
        long now = System.nanoTime();
        // The frame delta is clamped to 0..0.1 s, and the first frame counts as 0. A long stall
        // can therefore move fade by at most 0.1/0.12 per frame.
        float dt = lastNanos == 0 ? 0f : Mth.m_14036_((now - lastNanos) * 1.0e-9f, 0f, 0.1f);
        lastNanos = now;
        boolean air = IronHudPods43.flying;
        // Smooth cross-fade between the ground and flight pod sets instead of
        // swapping instantly on takeoff/landing: hold the old set fading to 0,
        // swap, then fade the new set back in.
        final float GROUND_FADE = 0.18f, FLIGHT_FADE = 0.12f;
        // The set only swaps once fade reaches 0, so the old set fades out over 0.12 s and the new
        // set fades in over 0.18 s. If the mode flips back before fade reaches 0, the else branch
        // fades the same set back in with no swap.
        if (air != shownAir) {                     // begin the change
            fade -= dt / FLIGHT_FADE;
            if (fade <= 0f) { fade = 0f; shownAir = air; }
        } else {
            fade = Math.min(1f, fade + dt / GROUND_FADE);
        }
        lastSet = shownAir ? "flight" : "ground";
        lastFade = fade;
        boolean titan = IronHudPods43.titanPresent();
        int[][] groups = shownAir ? new int[][]{WEAPONS_AIR, FLIGHT, SYSTEMS}
                : new int[][]{titan ? WEAPONS_T : WEAPONS, SYSTEMS};
        String[] titles = shownAir ? new String[]{"WEAPONS", "FLIGHT", "SYSTEMS"}
                : new String[]{"WEAPONS", "SYSTEMS"};
        // Apply the fade to everything this panel draws via the pen alpha,
        // restored at the end so nothing else is affected.
        float palpha = p.alpha;
        // This multiplies whatever alpha the pen already has. There is no early return before it
        // is restored below, so nothing drawn after this panel inherits the fade.
        p.alpha = palpha * fade;
        float roomTop = 84f * s, bottom = h * 0.80f;
        int rows = 0;
        for (int[] g : groups) rows += g.length;
        // Each group title takes TITLE row units; row height is clamped to a fixed range.
        final float TITLE = IronHudPanel43.TITLE;
        float units = rows + groups.length * TITLE;
        // Example with s=1 and h=600 on the ground without a titan: units = 8+3 rows + 2 titles =
        // 13, and (480-84)/13 ≈ 30.5 is clamped to 7.6.
        float rh = Mth.m_14036_((bottom - roomTop) / units, 4.6f * s, 7.6f * s);
        // The panel is anchored to bottom and grows upward, so top = 480 - 7.6*13 = 381.2 in that
        // example. When the 4.6*s minimum applies, top can rise above roomTop.
        float top = bottom - rh * units;
        float a = IronHud43.textAlpha();
        // The pods array must cover every index used by the groups; WEAPONS_T reaches index 17.
        boolean firing = pods[0].state == 2;
        // Content-fitted plate: width tracks the longest row (badge + name + chips).
        float width = 0f;
        for (int[] group : groups) for (int i : group) {
            width = Math.max(width, rowWidth(pods[i], rh));
        }
        // Width is measured over the set being shown, so it can change at the swap point of a
        // crossfade.
        float left = xr - width;
        p.glassBox(left - 2f * s, top, xr + 1f * s, bottom, 8f * s, 3f * s, 0x03111E, 0.20f);
        float y = top;
        int drawn = 0;
        for (int gi = 0; gi < groups.length; gi++) {
            int[] group = groups[gi];
            title(p, titles[gi], left, xr, y, rh, s, lw, a);
            y += TITLE * rh;
            // Each row is centred half a row height below its top edge.
            for (int i : group) { row(p, pods[i], xr, y + rh * 0.5f, rh, s, lw, a); y += rh; drawn++; }
        }
        p.alpha = palpha; // restore the global alpha
        // Refresh the read-only snapshot.
        lastRows = drawn;
        lastTop = top; lastBottom = bottom;

        // Hands overlay, drawn unwarped whenever pod 6 is not off.
        if (pods[6].state != 0) {
            int warp = p.warp;
            p.warp = 0;
            IronHudHands43.draw(p, w, h, pods[6].hands, firing, a,
                    (System.nanoTime() % 3_600_000_000_000L) * 1.0e-9f); // wrap at 1h to keep float precision
            p.warp = warp;
        }
    }

    static void title(IronHud43.Pen p, String name, float left, float xr, float y, float rh, float s, float lw, float a) {
        float ly = y + TITLE * rh * 0.78f;
        // flat rule across the plate, kinked up at the right end
        p.path(lw, 0x5DAED6, 0.5f, left, ly, xr - 3f * s, ly, xr, ly - 3f * s);
        if (a > 0.02f) p.text(name, xr - 4f * s, ly - 1f * s - 0.29f * rh, 0.29f * rh, 1, 0x5DAED6, a * 0.9f);
    }

    // -- content-fitted layout: measure first, draw second. The plate grows to the longest row.

    /** Key-badge width: single keys stay square, shift is wider, word labels widen. */
    static float badgeW(IronHudPods43.Pod q, float rh) {
        // Multi-character keys without shift are measured, but the badge is never narrower than
        // the square 0.84 rh.
        if (!q.shift && q.key.length() > 1) {
            return Math.max(0.84f * rh, IronHud43.textWidth(q.key, keySize(q, rh)) + 0.42f * rh);
        }
        return 0.84f * rh * (q.shift ? 1.5f : 1f);
    }

    static float keySize(IronHudPods43.Pod q, float rh) {
        return q.key.length() > 1 && !q.shift ? 0.30f * rh : 0.40f * rh;
    }

    /** Total pixel width of one row: badge + gap + name, plus whatever chips it carries. */
    static float rowWidth(IronHudPods43.Pod q, float rh) {
        float wdt = badgeW(q, rh) + 0.38f * rh + IronHud43.textWidth(q.name, 0.32f * rh);
        // This mirrors row(): a 0.45 rh gap plus a 0.7 rh "O" badge.
        if (q.swap) wdt += 0.45f * rh + 0.7f * rh;           // swap gap + its badge
        // This condition must stay identical to the tag check in row(); otherwise the measured
        // plate width and the drawn chips disagree.
        if (q.tag != null && !q.key.equals("B")) wdt += 0.45f * rh + IronHud43.textWidth(q.tag, 0.28f * rh);
        return wdt + 0.30f * rh; // trailing breathing room
    }

    // Row layout, right to left: [chamfered keycap] NAME, then optional swap and tag chips.
    // Pods with a charge value get a bar under the name.
    static void row(IronHud43.Pen p, IronHudPods43.Pod q, float xr, float yc, float rh, float s, float lw, float a) {
        final boolean active = q.state == 2;
        final int col = q.state == 3 ? 0xFFB040
                : active ? 0xF2FCFF
                : q.state == 1 ? 0x45D6FF
                : 0x5DAED6;
        final float al = q.state == 0 ? 0.35f
                : q.state == 4 ? 0.5f
                : active ? 1f : 0.85f;
        // bs is the badge height; bw can be wider for shift and word keys.
        final float bs = 0.84f * rh;
        final float bw = badgeW(q, rh);
        final float bx0 = xr - bw, by0 = yc - bs * 0.5f, by1 = yc + bs * 0.5f;
        if (active) p.quad(bx0, by0, bx0, by1, xr, by1, xr, by0, 0x45D6FF, 0.22f); // firing fill
        // Key badge outline.
        p.chamfer(bx0, by0, xr, by1, 0.19f * bs, active ? lw * 1.8f : lw * 1.3f, active ? 0xBDF3FF : col, al);
        // The ability label sits to the left of the key badge.
        final float ns = 0.32f * rh;
        final float nx = bx0 - 0.38f * rh; // badge-to-label gap
        final float tw = IronHud43.textWidth(q.name, ns);
        if (active) { // firing: a slanted wash and underline behind the label
            final float gx0 = nx - tw - 0.45f * rh, gx1 = nx + 0.18f * rh;
            final float gy0 = yc - 0.5f * rh, gy1 = yc + 0.5f * rh;
            p.quad(gx0 + 0.3f * rh, gy0, gx0, gy1, gx1, gy1, gx1, gy0, 0x45D6FF, 0.14f); // wash
            p.line(gx0, gy1, gx1, gy1, lw, 0xBDF3FF, 0.7f);
        }
        // Charge bar: a dim rail under the label with a fill growing leftward by q.bar.
        if (q.bar >= 0f) {
            final float barW = Math.max(2.6f * rh, tw); // never narrower than 2.6 row heights
            final float y = yc + 0.42f * rh, rx0 = nx - barW;
            p.line(rx0, y, nx, y, lw, 0x5DAED6, 0.3f * al);
            // The fill starts at the label's right edge; a q.bar of 1 covers the whole rail, and a
            // negative bar skips both lines.
            p.line(nx - barW * q.bar, y, nx, y, 0.8f * s, q.state == 3 ? 0xFFB040 : 0x45D6FF, 0.9f * al);
        }
        // Below this text alpha only shapes are drawn: badge outlines, the wash and the charge
        // bar. All glyphs and labels are skipped.
        if (a <= 0.02f) return;
        final float ks = keySize(q, rh);
        float tx = nx - tw - 0.45f * rh; // swap/tag chips stack to the label's LEFT
        // Key glyph; shift keys also get an arrow and a right-shifted label.
        if (q.shift) {
            shiftArrow(p, bx0 + bs * 0.42f, yc, bs, active ? 0xF2FCFF : col, a * al, lw);
            p.text(q.key, xr - bs * 0.48f, yc - ks * 0.5f, ks, 0, active ? 0xF2FCFF : col, a * al);
        } else {
            p.text(q.key, xr - bw * 0.5f, yc - ks * 0.5f, ks, 0, active ? 0xF2FCFF : col, a * al);
        }
        // the ability name
        p.text(q.name, nx, yc - ns * 0.5f, ns, 1, col, a * al);
        if (q.swap) { // swap chip with an "O" badge
            final float os = 0.7f * rh;
            p.chamfer(tx - os, yc - os * 0.5f, tx, yc + os * 0.5f, 0.18f * os, lw, 0x45D6FF, 0.75f * al);
            p.text("O", tx - os * 0.5f, yc - 0.15f * rh, 0.30f * rh, 0, 0x45D6FF, a * 0.85f * al);
            tx -= os + 0.45f * rh;
        }
        if (q.tag != null && !q.key.equals("B")) { // the "B" row's tag stays hidden
            final float ts = 0.28f * rh;
            p.text(q.tag, tx, yc - ts * 0.5f, ts, 1, q.tagWarn ? 0xFFB040 : 0x5DAED6, a * 0.9f);
        }
    }

    /** SHIFT glyph: an upward arrow outline. */
    static void shiftArrow(IronHud43.Pen p, float x, float y, float bs, int rgb, float a, float lw) {
        final float t = 0.30f * bs, sh = 0.24f * bs, st = 0.10f * bs, dy = 0.04f * bs, bt = 0.27f * bs;
        p.path(lw * 1.2f, rgb, a,
                x, y - t, x + sh, y - dy, x + st, y - dy, x + st, y + bt,
                x - st, y + bt, x - st, y - dy, x - sh, y - dy, x, y - t);
    }
}
