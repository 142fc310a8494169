/*
 * Generates lightning geometry from seeds and draws it as additive quads that face the camera.
 * `build`, and `arc`, which picks a subdivision depth and calls `build`, run `channel`'s midpoint
 * displacement with two `Rng` streams. The result is a main polyline plus forks and sub-branches,
 * gathered in a `Shape`. `draw` walks that `Shape`'s `Line`s, gates each one by `reveal` and
 * flicker, and calls `ribbon` three times with a wider halo each time. `glow`, `ring` and `disc`
 * emit standalone quads through the same `vert` helper, four vertices per quad for the QUADS mode
 * declared in `Types`, and every emitter adds to the static `quads` counter.
 */
package dev.brivilia.shazam42.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * 稲妻の形を種から生成し、加算リボンとして描く無状態ユーティリティ。
 *   {@link #build}  主稲妻＋フォーク＋フォークからの枝を生成（種のみで決定）
 *   {@link #arc}    距離に応じた細かさの短い弧放電
 *   {@link #draw}   進行度・明滅つきの 3 層（outer/inner/core）リボン描画
 *   {@link #glow}   camera-facing の円形スプライト
 *   {@link #ring}   x/z 平面の輪
 *   {@link #disc}   x/z 平面の不規則な放射状ディスク
 */
public final class Bolt42 {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private Bolt42() {}

    /** ひと筆の折れ線。p は x,y,z を n 点ぶん。 */
    public static final class Line {
        /**
         * Holds `n` points packed as x,y,z, but `p.length` can exceed `n*3` because `add` grows
         * the array with slack, so readers must bound loops by `n`.
         */
        public float[] p;
        public int n;
        /** 線の太さ（描画時に倍率を掛ける）。 */
        public float width;
        /** この線の基準明るさ。 */
        public float bright;
        /** 0=本体, 1=本体からのフォーク, 2=フォークからの枝。 */
        public int depth;
        /** 描画時の進行度がこの値に達すると線が現れる。 */
        public float reveal;
        /** 線ごとの ID（フォークの明滅ハッシュに使う）。 */
        public int id;

        /**
         * `cap` counts floats, not points; callers pass `(2^levels+1)*3` so that `channel`'s
         * output fits without growing.
         */
        Line(int cap) { this.p = new float[cap]; }

        void add(double x, double y, double z) {
            // One more point needs `n*3+3` floats. The new size doubles and adds 3, so even a
            // zero-length array can grow, from 0 to 3.
            if (n * 3 + 3 > p.length) {
                float[] b = new float[p.length * 2 + 3];
                // Only the `n*3` floats in use are copied; slack is not carried over.
                System.arraycopy(p, 0, b, 0, n * 3);
                p = b;
            }
            p[n * 3] = (float) x; p[n * 3 + 1] = (float) y; p[n * 3 + 2] = (float) z;
            n++;
        }
    }

    /** {@link #build} の出力：本体＋フォーク群、および始点〜終点の距離。 */
    public static final class Shape {
        /**
         * Index 0 is always the main line from `build`; forks follow, each sub-branch placed right
         * after its parent fork.
         */
        public final List<Line> lines = new ArrayList<>();
        public double length;
    }

    /* ===== 決定的 PRNG（形の生成用）===== */

    static final class Rng {
        /**
         * Each `next()` call advances `s` by a fixed odd constant and returns a multiply/xor-shift
         * mix of it, so equal seeds always replay the same sequence, which `build` relies on.
         */
        long s;
        Rng(long seed) { s = seed ^ 0x5DEECE66DL; }
        long next() {
            long z = (s += 0x9E3779B97F4A7C15L);
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }
        /**
         * The top 53 bits scaled by 2^-53 give an evenly spaced double in [0,1).
         */
        double d() { return (next() >>> 11) * (1.0 / (1L << 53)); } // [0,1)
        /**
         * Linear map of `d()` from [0,1) onto [-1,1).
         */
        double s() { return d() * 2 - 1; } // [-1,1]
    }

    /* ===== ビルド ===== */

    /**
     * 稲妻を生成。seed は大きな形とフォークの配置を、fine は細部のぶれを決める。
     */
    public static Shape build(long seed, long fine, Vec3 a, Vec3 b, float width, int levels,
                              double roughness, int forks, float forkScale) {
        // Bumps the public static `shapesBuilt` counter on every call; nothing in this class
        // resets it.
        shapesBuilt++;
        Shape out = new Shape();
        // `rng` drives the coarse subdivision passes and every fork decision, while `f` drives
        // only the fine passes, so changing `fine` alters small jitter but not where forks sprout.
        Rng rng = new Rng(seed);
        Rng f = new Rng(fine);

        // 本体：上位 levels-2 段（最低 1 段）は seed 由来、残りの細部は fine 由来。
        Line main = new Line(((1 << levels) + 1) * 3);
        main.width = width; main.bright = 1f; main.depth = 0; main.reveal = 0f;
        main.id = 0;
        // With levels 5, the first 3 passes (1+2+4 midpoints, three draws each) consume `rng`, and
        // the last 2 passes (8+16) use `f`. Changing `levels` therefore shifts every later `rng`
        // draw and moves the forks.
        double[] pts = channel(rng, f, a, b, levels, roughness, Math.max(1, levels - 2));
        for (int k = 0; k < pts.length; k += 3)
            main.add(pts[k], pts[k + 1], pts[k + 2]);
        out.lines.add(main);
        // This value scales every fork and sub-branch length below.
        out.length = a.m_82554_(b);

        // Ids start at 1 because the main line holds 0; `draw` hashes the id, so each fork
        // flickers independently.
        int fid = 1;
        for (int i = 0; i < forks; i++) {
            // `t` lies in [0.12,0.88), keeping fork roots away from both ends.
            double t = 0.12 + 0.76 * rng.d();
            int idx = (int) Math.round(t * (main.n - 1));
            // Clamping to [1,n-2] lets `fork` take a tangent from a neighbour on each side; for
            // example n=33 and t=0.5 give idx 16.
            idx = Math.max(1, Math.min(main.n - 2, idx));
            // 根元に近いほど長いフォーク
            double flen = out.length * (0.10 + 0.26 * rng.d()) * forkScale * (1 - t * 0.45);
            // For example, length 10, `rng` 0.5, `forkScale` 1 and t=0.5 give flen 10·0.23·0.775 ≈
            // 1.78. Reveal is idx/(n-1), so a fork appears once the main bolt's progress reaches
            // its root.
            Line frag = fork(rng, f, main, idx, flen, width * 0.55f, levels - 1,
                    roughness * 1.1, 1, (float) idx / (main.n - 1), fid++);
            // `fork` returns null when `levels-1` < 1, so a main line built with levels 1 never
            // gets forks, only consumed `rng` draws.
            if (frag != null) {
                out.lines.add(frag);
                // `rng.d()` is evaluated before `frag.n` is checked, so this draw happens even for
                // short forks, which keeps the random sequence the same whatever the fork's size.
                // `n>4` means the fork has at least 2 levels.
                if (rng.d() < 0.55 && frag.n > 4) { // フォークからさらに枝
                    // The root index runs from 1 to n-3; the branch length is 0.05–0.15 of the
                    // shape length with no taper by position. Reveal moves 15% of the way toward
                    // 1, so a parent reveal of 0.4 gives 0.49.
                    Line sub = fork(rng, f, frag, 1 + (int) (rng.d() * (frag.n - 3)),
                            out.length * (0.05 + 0.10 * rng.d()) * forkScale,
                            width * 0.35f, levels - 2, roughness * 1.2, 2, frag.reveal + (1f - frag.reveal) * 0.15f, fid++);
                    if (sub != null) out.lines.add(sub);
                }
            }
        }
        return out;
    }

    /** from の idx から斜めに生える枝。短すぎる・細分段数が足りない・接線が潰れている場合は null。 */
    static Line fork(Rng rng, Rng fine, Line from, int idx, double len, float width, int levels,
                     double rough, int depth, float reveal, int id) {
        // Branches shorter than 0.15 or with no subdivision level are dropped.
        if (len < 0.15 || levels < 1) return null;
        // Central-difference tangent at `idx`, falling back to a one-sided difference at either
        // end of `from`.
        int i0 = Math.max(0, idx - 1), i1 = Math.min(from.n - 1, idx + 1);
        double dx = from.p[i1 * 3] - from.p[i0 * 3];
        double dy = from.p[i1 * 3 + 1] - from.p[i0 * 3 + 1];
        double dz = from.p[i1 * 3 + 2] - from.p[i0 * 3 + 2];
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident neighbours give no usable direction, so no branch is made.
        if (dl < 1e-6) return null;
        dx /= dl; dy /= dl; dz /= dl;
        // 接線から 20〜55 度傾けた方向へ伸ばす
        double[] perp = perpendicular(dx, dy, dz, rng.d() * Math.PI * 2);
        double tilt = Math.toRadians(20.0 + 35.0 * rng.d());
        double ct = Math.cos(tilt), st = Math.sin(tilt);
        // cos·tangent + sin·perp is already a unit vector, because `perp` is a unit vector
        // orthogonal to the unit tangent.
        double ex = dx * ct + perp[0] * st, ey = dy * ct + perp[1] * st, ez = dz * ct + perp[2] * st;
        Vec3 ap = new Vec3(from.p[idx * 3], from.p[idx * 3 + 1], from.p[idx * 3 + 2]);
        Vec3 bp = ap.m_82520_(ex * len, ey * len, ez * len);
        Line out = new Line(((1 << levels) + 1) * 3);
        // Forks off the main line get brightness 0.8; deeper branches get 0.6.
        out.width = width; out.bright = depth == 1 ? 0.8f : 0.6f; out.depth = depth; out.reveal = reveal;
        out.id = id;
        // Only the final subdivision pass of a branch uses the `fine` stream.
        double[] pts = channel(rng, fine, ap, bp, levels, rough, Math.max(1, levels - 1));
        for (int k = 0; k < pts.length; k += 3)
            out.add(pts[k], pts[k + 1], pts[k + 2]);
        return out;
    }

    /** 単位ベクトル (dx,dy,dz) に垂直な単位ベクトルを、軸回りに roll だけ回して返す。 */
    static double[] perpendicular(double dx, double dy, double dz, double roll) {
        double ux, uy, uz;
        // Chooses a helper vector orthogonal to d: (dz,0,-dx) when d is not near vertical,
        // otherwise (0,-dz,dy). In the first case dx²+dz² > 0.19, and in the second |dy| ≥ 0.9, so
        // `ul` is never near zero.
        if (Math.abs(dy) < 0.9) { ux = dz; uy = 0; uz = -dx; } else { ux = 0; uy = -dz; uz = dy; }
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        // v = d × u completes an orthonormal frame, which requires d to be a unit vector.
        double vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
        double c = Math.cos(roll), s = Math.sin(roll);
        // Rotates u toward v by `roll`, so every roll value gives a unit vector perpendicular to
        // d.
        return new double[] { ux * c + vx * s, uy * c + vy * s, uz * c + vz * s };
    }

    /** 中点変位で a→b の折れ線（2^levels+1 点、x,y,z 並び）を作る。 */
    static double[] channel(Rng coarse, Rng fine, Vec3 a, Vec3 b, int levels, double rough, int coarseLevels) {
        // n is the segment count and the array holds n+1 points; negative levels act as 0, leaving
        // just the two endpoints.
        int n = 1 << Math.max(0, levels);
        double[] p = new double[(n + 1) * 3];
        p[0] = a.f_82479_; p[1] = a.f_82480_; p[2] = a.f_82481_;
        p[n * 3] = b.f_82479_; p[n * 3 + 1] = b.f_82480_; p[n * 3 + 2] = b.f_82481_;
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // When the endpoints coincide, all interior points collapse onto a and no random numbers
        // are drawn.
        if (dl < 1e-6) { for (int i = 1; i < n; i++) { p[i * 3] = a.f_82479_; p[i * 3 + 1] = a.f_82480_; p[i * 3 + 2] = a.f_82481_; } return p; }
        dx /= dl; dy /= dl; dz /= dl;
        int level = 0;
        // Each pass halves `step` and sets the midpoint between points already fixed `step` apart.
        // With levels 3, steps 8, 4 and 2 fill index 4, then 2 and 6, then 1, 3, 5 and 7.
        for (int step = n; step > 1; step >>= 1, level++) {
            // The first `coarseLevels` passes draw from `coarse`, the rest from `fine`.
            Rng r = level < coarseLevels ? coarse : fine; // 上位段＝coarse / 下位段＝fine
            // Amplitude shrinks with segment size: with dl 8, n 8 and rough 0.3, the passes use
            // 2.4, 1.2 and 0.6.
            double amp = (dl * step / n) * rough;
            for (int i = 0; i < n; i += step) {
                int m = i + step / 2;
                double mx = 0.5 * (p[i * 3] + p[(i + step) * 3]);
                double my = 0.5 * (p[i * 3 + 1] + p[(i + step) * 3 + 1]);
                double mz = 0.5 * (p[i * 3 + 2] + p[(i + step) * 3 + 2]);
                // Three draws per midpoint: a roll angle, a sideways offset in [-amp,amp), and a
                // shift of up to 12% of the segment length along the straight a→b axis.
                double[] q = perpendicular(dx, dy, dz, r.d() * Math.PI * 2);
                double o = amp * r.s();
                double along = dl * (step / (double) n) * 0.12 * r.s();
                p[m * 3] = mx + q[0] * o + dx * along;
                p[m * 3 + 1] = my + q[1] * o + dy * along;
                p[m * 3 + 2] = mz + q[2] * o + dz * along;
            }
        }
        return p;
    }

    /** 短い弧放電。距離に応じて細分段数が増える。 */
    public static Shape arc(long seed, Vec3 a, Vec3 b, float width, double rough, int forks) {
        double len = a.m_82554_(b);
        // Finer subdivision for longer arcs; for example a separation of 3.0 falls in the levels-5
        // band, giving 33 points.
        int levels = len < 0.6 ? 3 : len < 2.5 ? 4 : len < 8.0 ? 5 : 6;
        // The fine seed is derived from `seed`, so a single seed fixes the whole arc.
        return build(seed, seed * 31L + 7, a, b, width, levels, rough, forks, 0.9f);
    }

    /* ===== レンダリング ===== */

    /**
     * 描画用のカメラ情報：カメラ位置（cx,cy,cz）、画面右（rx,ry,rz）、画面上（ux,uy,uz）。
     */
    public static final class View {
        /**
         * Camera position is kept as double; `ribbon` subtracts each point from it to get the view
         * direction, and `glow` spans its sprite with the r and u axes.
         */
        public double cx, cy, cz;
        public float rx, ry, rz;
        public float ux, uy, uz;
    }

    /**
     * ビルド済みの形を進行度・明滅つきで 3 層（外ハロー・中ヘイズ・core）のリボンとして描く。
     * @param draw    進行度。1 未満なら本体は途中まで、フォークは到達後に伸びる。
     * @param glow    全体の強度。0.003 以下なら何も描かない。1 を超えると明るく太くなる。
     * @param width   線の太さに掛ける倍率。
     * @param flicker 非ゼロならフォーク（depth>0）を明滅させるシード。
     * @param tick    明滅を進める時刻。
     */
    public static void draw(VertexConsumer vc, Matrix4f pose, View v, Shape shape,
                            float draw, float glow, float width, long flicker, int tick) {
        // Near-zero intensity skips all output, including the quad counting.
        if (glow <= 0.003f) return;
        for (Line l : shape.lines) {
            // The main line has reveal 0, so it is always drawn once intensity passes the check
            // above.
            if (l.reveal > draw) continue; // まだ到達していない線
            // 明滅：フォークのみ。一部のフレームでは消える。
            float bright = l.bright;
            if (flicker != 0L && l.depth > 0) {
                // Forks whose hash falls below 0.22 vanish for this tick. The rest are scaled by
                // 0.65+0.55h, a factor between about 0.77 and 1.2. The main line never flickers.
                float h = hash01(flicker, l.id, tick);
                if (h < 0.22f) continue;
                bright *= 0.65f + 0.55f * h;
            }
            // 進行度：本体は進行度ぶん、フォークは到達後 2.5 倍速で伸びる
            int nPos = l.n;
            if (l.depth == 0 && draw < 1f)
                nPos = Math.max(2, Math.min(l.n, (int) Math.ceil(draw * (l.n - 1)) + 1));
            else if (l.depth > 0 && draw < 1f) {
                // With reveal 0.4 and draw 0.52, s = 0.12/0.6·2.5 = 0.5, so the fork shows about
                // half its points. The 0.05 floor keeps the division bounded when reveal is near
                // 1.
                float s = Math.min(1f, (draw - l.reveal) / Math.max(0.05f, 1f - l.reveal) * 2.5f);
                nPos = Math.max(2, Math.min(l.n, (int) Math.ceil(s * (l.n - 1)) + 1));
            }
            float w = l.width * width;
            // Intensity above 1 does not raise base alpha; the excess `hot` widens and brightens
            // layers instead.
            float alpha = Math.min(1f, glow) * bright;
            float hot = Math.max(0f, glow - 1f); // 強度 1 を超えた分
            // At glow 2 (hot 1), the outer halo gets 0.4·alpha, the haze 0.88·alpha, and the core
            // min(1, 2·alpha) at 1.5× width. The core passes taper=false, so a fork core narrows
            // only to 0.4 rather than 0.25.
            ribbon(vc, pose, v, l, nPos, w * 7.0f, OUTER, alpha * 0.20f * (1f + hot), true);  // 外ハロー
            ribbon(vc, pose, v, l, nPos, w * 2.6f, INNER, alpha * 0.55f * (1f + hot * 0.6f), true);  // 中ヘイズ
            ribbon(vc, pose, v, l, nPos, w * (1f + hot * 0.5f), CORE, Math.min(1f, alpha * (1f + hot)), false); // core
        }
    }

    /**
     * These colour arrays are shared and mutable, so writing into one recolours every later draw
     * that uses it.
     */
    static final float[] CORE = {1.00f, 1.00f, 1.00f};   // 白いコア
    static final float[] INNER = {0.78f, 0.88f, 1.00f};  // 薄青の中ヘイズ
    static final float[] OUTER = {0.42f, 0.60f, 1.00f};  // 青いハロー
    /**
     * Incremented by `ribbon`, `glow`, `ring` and `disc`; nothing in this class resets it.
     */
    public static long quads; // デバッグ：描画した quad の累計
    public static long shapesBuilt;

    /**
     * 折れ線の先頭 nPos 点を camera-facing のリボンとして描く。横方向は接線×視線方向で、
     * 中心線（不透明度 a0）から左右の縁（透明）へフェードする 2 枚の quad をセグメントごとに出す。
     *
     * @param taper フォークで先端へ向けて強めに細くする。
     */
    static void ribbon(VertexConsumer vc, Matrix4f pose, View v, Line l, int nPos, float halfWidth,
                       float[] rgb, float a0, boolean taper) {
        // Skips nearly invisible layers and any run with fewer than 2 points, which would have no
        // segment.
        if (a0 <= 0.002f || nPos < 2) return;
        float[] p = l.p;
        // Zero-initialised, but only read from the second point on.
        float pLx = 0, pLy = 0, pLz = 0, pLSx = 0, pLSy = 0, pLSz = 0, pLw = 0; // 前の点の位置・横方向・半幅
        for (int i = 0; i < nPos; i++) {
            float x = p[i * 3], y = p[i * 3 + 1], z = p[i * 3 + 2];
            // The tangent is clamped to `nPos`, so the visible tip of a partly drawn line uses a
            // backward difference.
            int i0 = Math.max(0, i - 1), i1 = Math.min(nPos - 1, i + 1);
            float tx = p[i1 * 3] - p[i0 * 3], ty = p[i1 * 3 + 1] - p[i0 * 3 + 1], tz = p[i1 * 3 + 2] - p[i0 * 3 + 2];
            float vx = (float) (v.cx - x), vy = (float) (v.cy - y), vz = (float) (v.cz - z);
            float sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx; // tangent × viewDir
            float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            // Side = tangent × (camera − point), normalised. When that cross product is near zero,
            // the screen-right axis is used instead.
            if (sl < 1e-6f) { sx = v.rx; sy = v.ry; sz = v.rz; } else { sx /= sl; sy /= sl; sz /= sl; } // 接線が視線と平行なら画面右へフォールバック
            // Position along the line is measured against the full `l.n`, so a partly grown fork
            // keeps its root width and has not yet thinned at the visible tip.
            float s = l.n <= 1 ? 0f : (float) i / (l.n - 1);
            // The main line never tapers; forks shrink to 0.25 of the width at the tip with
            // `taper` and to 0.4 without.
            float w = halfWidth * (taper && l.depth > 0 ? (1f - 0.75f * s) : l.depth > 0 ? (1f - 0.6f * s) : 1f);
            // Each segment emits two quads sharing the centre edge, ordered previous edge,
            // previous centre, current centre, current edge, with alpha 0 on the outer edges.
            if (i > 0) {
                float lx = x - sx * w, ly = y - sy * w, lz = z - sz * w;
                float rxo = x + sx * w, ry = y + sy * w, rzo = z + sz * w;
                // 左側 quad：左縁（0）/ 中心線（a0）
                vert(vc, pose, pLx - pLSx * pLw, pLy - pLSy * pLw, pLz - pLSz * pLw, rgb, 0f);
                vert(vc, pose, pLx, pLy, pLz, rgb, a0);
                vert(vc, pose, x, y, z, rgb, a0);
                vert(vc, pose, lx, ly, lz, rgb, 0f);
                // 右側 quad：中心線（a0）/ 右縁（0）
                vert(vc, pose, pLx, pLy, pLz, rgb, a0);
                vert(vc, pose, pLx + pLSx * pLw, pLy + pLSy * pLw, pLz + pLSz * pLw, rgb, 0f);
                vert(vc, pose, rxo, ry, rzo, rgb, 0f);
                vert(vc, pose, x, y, z, rgb, a0);
                quads += 2;
            }
            // The previous point's side vector and width are reused for the next segment, so
            // adjacent quads share their edges exactly.
            pLx = x; pLy = y; pLz = z; pLSx = sx; pLSy = sy; pLSz = sz; pLw = w;
        }
    }

    /** 点 (cx,cy,cz) を中心に、中心から縁へフェードする camera-facing の円形スプライトを描く。 */
    public static void glow(VertexConsumer vc, Matrix4f pose, View v, double cx, double cy, double cz,
                            float r, float[] rgb, float alpha) {
        if (alpha <= 0.002f || r <= 0.001f) return;
        // 14 wedges approximate the circle.
        final int N = 14;
        float p0x = (float) cx, p0y = (float) cy, p0z = (float) cz;
        for (int i = 0; i < N; i++) {
            double a0 = Math.PI * 2 * i / N, a1 = Math.PI * 2 * (i + 1) / N;
            float c0 = (float) Math.cos(a0) * r, s0 = (float) Math.sin(a0) * r;
            float c1 = (float) Math.cos(a1) * r, s1 = (float) Math.sin(a1) * r;
            // Repeating the centre vertex turns each quad into a triangle wedge of a fan.
            vert(vc, pose, p0x, p0y, p0z, rgb, alpha);
            vert(vc, pose, p0x, p0y, p0z, rgb, alpha);
            // Rim points lie in the plane of the view's right and up axes, so the sprite stays
            // flat to the screen.
            vert(vc, pose, p0x + v.rx * c0 + v.ux * s0, p0y + v.ry * c0 + v.uy * s0, p0z + v.rz * c0 + v.uz * s0, rgb, 0f);
            vert(vc, pose, p0x + v.rx * c1 + v.ux * s1, p0y + v.ry * c1 + v.uy * s1, p0z + v.rz * c1 + v.uz * s1, rgb, 0f);
            quads++;
        }
    }

    /**
     * x/z 平面の輪：半径 radius で不透明、内外 thickness の位置で透明になる。
     */
    public static void ring(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                            float radius, float thickness, float[] rgb, float alpha) {
        if (alpha <= 0.002f || radius <= 0.01f) return;
        final int N = 40;
        // The inner radius is clamped at 0 when thickness exceeds radius.
        float r0 = Math.max(0f, radius - thickness), r1 = radius, r2 = radius + thickness;
        for (int i = 0; i < N; i++) {
            double a0 = Math.PI * 2 * i / N, a1 = Math.PI * 2 * (i + 1) / N;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float x = (float) cx, y = (float) cy, z = (float) cz;
            // 内ランプ
            vert(vc, pose, x + c0 * r0, y, z + s0 * r0, rgb, 0f);
            vert(vc, pose, x + c0 * r1, y, z + s0 * r1, rgb, alpha);
            vert(vc, pose, x + c1 * r1, y, z + s1 * r1, rgb, alpha);
            vert(vc, pose, x + c1 * r0, y, z + s1 * r0, rgb, 0f);
            // 外ランプ
            vert(vc, pose, x + c0 * r1, y, z + s0 * r1, rgb, alpha);
            vert(vc, pose, x + c0 * r2, y, z + s0 * r2, rgb, 0f);
            vert(vc, pose, x + c1 * r2, y, z + s1 * r2, rgb, 0f);
            vert(vc, pose, x + c1 * r1, y, z + s1 * r1, rgb, alpha);
            quads += 2;
        }
    }

    /**
     * x/z 平面の放射状ディスク（中心→縁へフェード）。縁の半径を seed で 0.75〜1.15 倍に揺らすので完全な円にならない。
     */
    public static void disc(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                            float r, float[] rgb, float alpha, long seed) {
        // Unlike `ring`, no lower bound is placed on `r`.
        if (alpha <= 0.002f) return;
        final int segs = 18;
        float x = (float) cx, y = (float) cy, z = (float) cz;
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            // Each rim vertex radius comes from `hash01(seed,i,3)`, giving 0.75–1.15 times r, so
            // the same seed always yields the same outline.
            float r0 = r * (0.75f + 0.4f * hash01(seed, i, 3));
            // The modulo wraps the last wedge's end onto the first wedge's start radius, closing
            // the outline without a seam.
            float r1 = r * (0.75f + 0.4f * hash01(seed, (i + 1) % segs, 3));
            // The doubled centre vertex makes each quad a fan wedge, fading from the centre to the
            // rim.
            vert(vc, pose, x, y, z, rgb, alpha);
            vert(vc, pose, x, y, z, rgb, alpha);
            vert(vc, pose, x + (float) Math.cos(a0) * r0, y, z + (float) Math.sin(a0) * r0, rgb, 0f);
            vert(vc, pose, x + (float) Math.cos(a1) * r1, y, z + (float) Math.sin(a1) * r1, rgb, 0f);
            quads++;
        }
    }

    static void vert(VertexConsumer vc, Matrix4f pose, float x, float y, float z, float[] rgb, float a) {
        // Alpha is clamped to [0,1] here; RGB values are passed through unchanged.
        vc.m_252986_(pose, x, y, z).m_85950_(rgb[0], rgb[1], rgb[2], Math.max(0f, Math.min(1f, a))).m_5752_();
    }

    /**
     * seed, a, b から決まる [0,1) のハッシュ値。
     */
    public static float hash01(long seed, int a, int b) {
        // Wrapping long products mix the three inputs, then an xor-shift and multiply scramble the
        // bits.
        long h = seed * 0x9E3779B97F4A7C15L + a * 0xC2B2AE3D27D4EB4FL + b * 1609587929392839161L;
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32;
        // The top 24 bits divided by 2^24 give a float in [0,1), exact in steps of 2^-24.
        return ((h >>> 40) & 0xFFFFFF) / (float) (1 << 24);
    }

    /* ===== RenderType（POSITION_COLOR の QUADS）===== */

    public static final class Types extends RenderType {
        /**
         * The private constructor means no instances are made; the subclass exists so its static
         * initialisers can use the members inherited from `RenderType` unqualified.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        /**
         * SRC_ALPHA, ONE adds colour·alpha onto the framebuffer, so overlapping layers only
         * brighten. The clear step turns blending off and restores the default blend function.
         */
        private static final TransparencyStateShard ADD =
                new TransparencyStateShard("shazam42_additive",
                        () -> { RenderSystem.enableBlend(); RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); },
                        () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });

        /** 加算ブレンドのリボン・グロー用。 */
        public static final RenderType GLOW = m_173215_("examplemaker_shazam42_glow", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 262_144, false, false,
                RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(ADD)
                        .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));

        /** 煙用（加算ではない透過）。 */
        public static final RenderType SMOKE = m_173215_("examplemaker_shazam42_smoke", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 65_536, false, false,
                RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_)
                        .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
    }
}
