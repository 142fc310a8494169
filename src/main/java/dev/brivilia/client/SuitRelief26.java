/*
 * Builds analytic relief height fields for a suit worn on the player model, and replays the
 * model's captured quads as displaced, seam-stitched geometry with an optional raised emblem plate
 * and a buffer of glowing quads. Each Profile subclass defines band, cap and local heights plus a
 * block grid per face. profile() builds one profile per style on first use, sampling every face
 * into cached FaceGrids and into the emblem lattice. renderPiece and renderPart feed the model's
 * vertices into a Capture, which assembles quads, maps each onto its skin face, clips side faces
 * to the rows the current piece owns, emits the grid cells of every overlapped block, and stitches
 * block seams, including seams against the neighbouring worn profile. Frame state set by setWorn
 * and setBends is read during capture, and recorded glow quads wait in the buffer until drawGlow,
 * replayGlow or clearGlow.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.item.SuitStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Analytic relief heights for the suit surface, per part and face, sampled into per-face grids
 * and a hold-out lattice, plus a buffer of glow quads.
 */
public final class SuitRelief26 {
    /**
     * Number of quads the most recent non-empty drawGlow emitted; only drawGlow writes it.
     */
    public static int lastGlowQuads;
    /**
     * Counts drawGlow calls that found quads to emit; calls on an empty or missing buffer leave it
     * unchanged.
     */
    public static long glowFlushes;
    /**
     * Largest outward relief of the suit surface drawn so far, in blocks: the highest
     * Capture.maximum of every piece rendered.
     */
    public static float maxDisplacement;
    // knee plate outline on the leg front, an octagon filling s 0.75..3.25 and t 3..5.5
    private static final float[][] KNEE = {
        {1.15f, 3f}, {2.85f, 3f}, {3.25f, 3.4f}, {3.25f, 5.1f},
        {2.85f, 5.5f}, {1.15f, 5.5f}, {0.75f, 5.1f}, {0.75f, 3.4f},
    };
    /**
     * Edge lines of KNEE with unit outward normals, for knee's signed-distance test; it is built
     * during class initialisation, so KNEE has to be declared above it.
     */
    private static final float[][] KNEE_EDGES = edges(SuitRelief26.KNEE);
    /**
     * Created by Capture.begin only when a piece has glow rects, so it stays null for styles
     * without glow and every reader checks for null first.
     */
    private static Glow glowBuffer;
    /** One profile per style, built on first use. */
    private static final Profile[] PROFILES = new Profile[SuitStyle.VALUES.length];
    /** The capture every render shares; a nested render while it is busy gets its own. */
    private static final Capture CAPTURE = new Capture();
    /** Styles worn on the chest, legs and boots this frame, or null; they meet at the cut rows. */
    private static SuitStyle wornChest, wornLegs, wornBoots;
    /** Bend angles of torso, right arm, left arm, right leg and left leg, or null. */
    private static float[] bends;

    // Glow buffer: captured quads whose UV bounds fall inside a glow rect.
    // Per vertex: 8 floats (x, y, z, u, v, nx, ny, nz) and 2 ints (ARGB color, overlay).
    private static final class Glow {
        /**
         * Capacity in quads; once it is reached, glowVertex counts each further quad in
         * glowDropped instead of storing it.
         */
        static final int MAX_QUADS = 3072;
        /**
         * Vertex i of quad q starts at q * 32 + i * 8 in this array.
         */
        final float[] f = new float[MAX_QUADS * 4 * 8];
        /**
         * Vertex i of quad q keeps its colour at q * 8 + i * 2 and its overlay one slot later.
         */
        final int[] c = new int[MAX_QUADS * 4 * 2];
        /**
         * Completed quads kept; glowVertex writes the next quad just past this count and raises it
         * only when that quad hits a glow rect, so a miss is overwritten by the quad after it.
         */
        int quads;
    }

    // Emits the buffered glow quads at full brightness; with keep the buffer is left filled.
    public static int drawGlow(VertexConsumer out, boolean keep) {
        // Reads the shared buffer directly, so it returns what every capture since the last clear
        // has recorded, across pieces.
        Glow gb = glowBuffer;
        // Nothing buffered: returns 0 and leaves lastGlowQuads and glowFlushes untouched.
        if (gb == null || gb.quads == 0) return 0;
        int n = gb.quads;
        float[] f = gb.f;
        int[] c = gb.c;
        // Walks n * 4 vertices, since quads are stored as four consecutive vertices with no index
        // list.
        for (int v = 0; v < n * 4; v++) {
            int o = v * 8;
            // The colour is stored packed as ARGB; the shifts below take red from bits 16..23,
            // green from 8..15, blue from 0..7 and alpha from the top byte, each scaled from
            // 0..255 to 0..1.
            int color = c[v * 2];
            // The stored overlay passes through unchanged, while the light argument is the same
            // constant for every vertex whatever light the capture saw.
            out.m_5954_(f[o], f[o + 1], f[o + 2], (color >> 16 & 0xff) * 0.003921569f,
                    (color >> 8 & 0xff) * 0.003921569f, (color & 0xff) * 0.003921569f,
                    (color >>> 24) * 0.003921569f, f[o + 3], f[o + 4], c[v * 2 + 1], 15728880, f[o + 5], f[o + 6],
                    f[o + 7]);
        }
        // Without keep the buffer empties here, so the next capture fills from quad 0; with keep
        // the same quads stay available for replayGlow.
        if (!keep) gb.quads = 0;
        // Records the quads this call emitted, which counts those kept by keep as well.
        lastGlowQuads = n;
        glowFlushes += 1L;
        return n;
    }

    /** Like drawGlow with keep, with every colour channel scaled by r, g, b and a. */
    static void replayGlow(VertexConsumer out, float r, float g, float b, float a) {
        // Uses the same buffer and layout as drawGlow but never empties it and touches none of the
        // counters.
        Glow gb = glowBuffer;
        if (gb == null || gb.quads == 0) return;
        float[] f = gb.f;
        int[] c = gb.c;
        // The quad count is read on every pass through the loop, but nothing here changes it.
        for (int v = 0; v < gb.quads * 4; v++) {
            int o = v * 8;
            int color = c[v * 2];
            // Each channel is first scaled to 0..1 and then by its factor; for example a stored
            // red of 255 with r = 0.5 gives 0.5.
            out.m_5954_(f[o], f[o + 1], f[o + 2], (color >> 16 & 0xff) * 0.003921569f * r,
                    (color >> 8 & 0xff) * 0.003921569f * g, (color & 0xff) * 0.003921569f * b,
                    (color >>> 24) * 0.003921569f * a, f[o + 3], f[o + 4], c[v * 2 + 1], 15728880, f[o + 5], f[o + 6],
                    f[o + 7]);
        }
    }

    /** Drops the buffered glow quads. */
    static void clearGlow() {
        // Keeps the arrays; only the count resets, and later quads overwrite the old data.
        if (glowBuffer != null) glowBuffer.quads = 0;
    }

    /** True while glow quads wait in the buffer. */
    static boolean glowPending() {
        // False both before any glow piece has allocated the buffer and after a flush without
        // keep.
        return glowBuffer != null && glowBuffer.quads > 0;
    }

    /** The styles worn this frame; each piece stitches its cut rows to its neighbour's profile. */
    static void setWorn(SuitStyle chest, SuitStyle legs, SuitStyle boots) {
        // Pieces read these at their cut rows: legs look up to the chest, boots up to the legs,
        // and the chest down to the legs; a null entry makes that cut use the piece's own profile.
        wornChest = chest;
        wornLegs = legs;
        wornBoots = boots;
    }

    /**
     * After this call every cut row stitches against the drawing piece's own profile again.
     */
    static void clearWorn() {
        wornChest = wornLegs = wornBoots = null;
    }

    /** The bend angles applied to the model this frame, for the relief notches at the bends. */
    static void setBends(float torso, float rightArm, float leftArm, float rightLeg, float leftLeg) {
        // Allocates a new array on every call; Capture.useBends later turns each angle into a
        // notch weight of smooth((angle - 0.08) / 0.17).
        bends = new float[]{torso, rightArm, leftArm, rightLeg, leftLeg};
    }

    /**
     * With bends null, capture skips useBends, and every notchW stays at the zero begin wrote.
     */
    static void clearBends() {
        bends = null;
    }

    /** The relief profile of a style, built once. */
    static Profile profile(SuitStyle style) {
        // Profiles are indexed by style ordinal and built lazily, because build samples every face
        // of both model widths and is costly.
        Profile p = PROFILES[style.ordinal()];
        if (p == null) {
            // Any style other than the three named ones falls back to the 2025 profile.
            p = switch (style) {
                case ABSOLUTE -> new PAbsolute();
                case BLACK -> new PBlack();
                case SHAZAM -> new PShazam();
                default -> new P2025();
            };
            // The profile is built fully before it is stored, so a later lookup never returns a
            // profile without grids.
            p.build();
            PROFILES[style.ordinal()] = p;
        }
        return p;
    }

    /**
     * Draws one suit piece of the model (1 chest: torso to the waist and arms, 2 legs: hips and
     * thighs, 4 boots: lower legs) as relief with the style's profile. With glow, the glowing
     * quads stay buffered for drawGlow. The player may be null (armour stands).
     */
    static void renderPiece(PlayerModel<AbstractClientPlayer> model, PoseStack pose, VertexConsumer out, int light,
            int overlay, float r, float g, float b, float a, AbstractClientPlayer player, boolean slim, int piece,
            SuitStyle style, boolean glow) {
        // Always passes useBends true, so whole pieces follow the frame's bends whenever setBends
        // has been called.
        capture(pose, out, slim, piece, true, style, glow, light, overlay,
                c -> model.m_7695_(pose, c, light, overlay, r, g, b, a));
    }

    /** The same for one model part, such as the first-person arm; bends says whether the frame's bends apply. */
    static void renderPart(ModelPart part, PoseStack pose, VertexConsumer out, int light, int overlay, boolean slim,
            int piece, boolean bends, SuitStyle style, boolean glow) {
        // Draws a single part through the same capture path; the caller decides through bends
        // whether the frame's bend notches apply to it.
        capture(pose, out, slim, piece, bends, style, glow, light, overlay,
                c -> part.m_104301_(pose, c, light, overlay));
    }

    /**
     * Runs one draw through a Capture: begin resets it for this piece and style, the neighbouring
     * worn profiles are attached, the pose is read, then the draw feeds vertices until
     * flushPartial and the emblem finish the piece.
     */
    private static void capture(PoseStack pose, VertexConsumer out, boolean slim, int piece, boolean useBends,
            SuitStyle style, boolean glow, int light, int overlay, Consumer<Capture> draw) {
        // The shared CAPTURE is reused unless it is already busy, which happens when drawing
        // starts another capture; the nested one then gets a fresh instance so the outer capture's
        // per-quad arrays stay intact.
        Capture c = CAPTURE.busy ? new Capture() : CAPTURE;
        Profile prof = profile(style);
        // begin sets above and below to prof, so the two lines below only replace them when a
        // neighbouring style is worn.
        c.begin(out, slim, piece, prof, glow);
        // The chest meets the legs at the waist, the legs meet the boots at the shin cut.
        SuitStyle up = piece == 2 ? wornChest : piece == 4 ? wornLegs : null;
        // Piece 1 meets the legs below it and piece 2 meets the boots; piece 4 has nothing below
        // it, and piece 1 has nothing above it.
        SuitStyle down = piece == 1 ? wornLegs : piece == 2 ? wornBoots : null;
        if (up != null) c.above = profile(up);
        if (down != null) c.below = profile(down);
        // Reads the pose before any vertex arrives, since process needs poseK and the normal
        // correction for every quad.
        c.pose(pose);
        // Bends apply only when the caller allows them and setBends has supplied values this
        // frame.
        if (useBends && bends != null) c.useBends(bends);
        try {
            draw.accept(c);
            // Deals with vertices left over from an incomplete quad before the emblem is laid.
            c.flushPartial();
            // The emblem comes last because it lays its points on the front quads that process
            // stored during the draw.
            if (c.shield) c.emblem(light, overlay);
        } finally {
            // In the finally block, so a draw that throws still records its displacement and
            // releases the capture through end.
            maxDisplacement = Math.max(maxDisplacement, c.maximum);
            c.end();
        }
    }

    /** Hook after the suit passes; nothing of the relief is left to draw by then. */
    static void afterSuit(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<AbstractClientPlayer> model) {
    }

    /**
     * Smoothstep of x clamped to 0..1, with zero slope at both ends: 0 gives 0, 0.25 gives
     * 0.15625, 0.5 gives 0.5, and 1 gives 1.
     */
    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    /**
     * Linear 0..1 between a and b, clamped at both ends; with a > b it falls instead, so ramp(t,
     * 10.15, 10) is 1 at t = 10 and 0 at t = 10.15.
     */
    private static float ramp(float x, float a, float b) {
        float f = (x - a) / (b - a);
        return f <= 0f ? 0f : f >= 1f ? 1f : f;
    }

    // Trapezoid: 0 outside (a, d), rising over a..b, 1 on b..c, falling over c..d.
    private static float lplat(float t, float a, float b, float c, float d) {
        // The open bounds make the ends themselves return 0; for example lplat(7.78, 7.75, 7.8125,
        // 8.8125, 8.875) = 0.03 / 0.0625 = 0.48.
        if (t <= a || t >= d) return 0f;
        if (t < b) return (t - a) / (b - a);
        // With b == c the flat top shrinks to one point, which band uses for the collar ridge
        // peaking at t = 0.53.
        return t <= c ? 1f : (d - t) / (d - c);
    }

    /**
     * Unnormalised 2D Gaussian exp(-(x² + y²)), peaking at 1 at the origin, with scaled arguments
     * giving each bump its width.
     */
    private static float gauss(float x, float y) {
        float e = x * x + y * y;
        // Cut to exactly 0 once x² + y² exceeds 16, where exp(-16) is about 1.1e-7, so distant
        // samples skip the exponential.
        return e > 16f ? 0f : (float) Math.exp(-e);
    }

    // sin² bump over (0, len), 0 outside.
    private static float window(float x, float len) {
        // Ends at 0 and len return 0; in between, window(1, 4) = sin²(π/4) = 0.5 and window(2, 4)
        // = 1.
        if (x <= 0f || x >= len) return 0f;
        float s = (float) Math.sin(Math.PI * x / len);
        return s * s;
    }

    /**
     * 0 at row 6, rising linearly to 1 at 0.125 from it; for example notch(6.0625) = 0.5.
     */
    private static float notch(float t) {
        return Math.min(1f, Math.abs(t - 6f) / 0.125f);
    }

    /**
     * Height multiplier near row 6: 1 with no weight or away from the row, 1 - w at the row
     * itself; with w = 0.6 and t = 6.0625 it gives 1 - 0.6 * 0.5 = 0.7.
     */
    static float notchFactor(float t, float w) {
        return w <= 0f ? 1f : 1f - w * (1f - notch(t));
    }

    // ===== offset profiles =====

    static float band(int part, float t) {
        // Sideways offset of a face's edge ring at row t in the 2025 style; it is 0 at every row
        // of the torso except the collar ridge and the belt rows.
        switch (part) {
            case 0:
                // The first term peaks at 0.03 at t = 0.53 and the second adds 0.03 on the belt
                // plateau 7.8125..8.8125.
                return 0.03f * lplat(t, 0.43f, 0.53f, 0.53f, 0.63f)
                        + 0.03f * beltRows(t);
            case 1:
            case 2:
                // Arms hold 0.04 down to row 10 and fade to 0 by 10.15 through the falling ramp.
                return t <= 10f ? 0.04f : 0.04f * ramp(t, 10.15f, 10f);
            default: { // legs
                // Leg rows: a slight sink above 0.62, flat to 6.25, then a shell that steps up to
                // 0.16 by 6.3125, eases back to 0.10 by 6.65, and steps to 0.16 again from
                // 11.3125.
                if (t < 0.62f) return legSink(t);
                if (t <= 6.25f) return 0f;
                if (t < 6.3125f) return 0.16f * (t - 6.25f) / 0.0625f;
                if (t <= 6.45f) return 0.16f;
                // Eases linearly from 0.16 at 6.45 down to 0.10 at 6.65.
                if (t < 6.65f) return 0.16f - 0.06f * (t - 6.45f) / 0.20000029f;
                if (t <= 11.25f) return 0.10f;
                if (t < 11.3125f) return 0.10f + 0.06f * (t - 11.25f) / 0.0625f;
                return 0.16f;
            }
        }
    }

    static float ring(int part, int kind, float t) {
        // On leg rows past 6.25, the side that limbKind maps to 7 carries no ring, so the shell
        // step stays off that side.
        if ((part == 3 || part == 4) && t > 6.25f && limbKind(kind, part == 4) == 7) return 0f;
        return band(part, t);
    }

    /**
     * Kind of the face that meets this one at its s = 0 edge (far false) or its s = w edge (far
     * true), around the band 2, 3, 4, 5; tops and bottoms (0, 1) get 2 and 4.
     */
    static int sNeighbour(int kind, boolean far) {
        return switch (kind) {
            case 2 -> far ? 3 : 5;
            case 4 -> far ? 5 : 3;
            case 5 -> far ? 2 : 4;
            default -> far ? 4 : 2;
        };
    }

    // belt rows 7.75..8.875
    private static float beltRows(float t) { return lplat(t, 7.75f, 7.8125f, 8.8125f, 8.875f); }

    /**
     * -0.04 at the hip row t = 0, rising linearly to 0 at 0.62; t = 0.31 gives -0.02.
     */
    private static float legSink(float t) {
        return t < 0.62f ? -0.04f * (1f - t / 0.62f) : 0f;
    }

    /**
     * Offset of a top (kind 0) or bottom (kind 1) cap: leg bottoms rise 0.16 and leg tops sink
     * 0.04, arm tops rise 0.04, and all torso caps stay at 0.
     */
    static float cap(int part, int kind) {
        if (part == 3 || part == 4) return kind == 1 ? 0.16f : -0.04f;
        if (kind == 0 && (part == 1 || part == 2)) return 0.04f;
        return 0f;
    }

    // ===== local surface frame =====

    static float local(int part, int kind, float s, float t, float w, float h) {
        // Relief on top of the ring. Torso faces add up named zones; limb faces go through
        // limbKind, and on parts 2 and 4 s is measured from the far edge, so one field serves both
        // mirrored limbs.
        switch (part) {
            case 0:
                return switch (kind) {
                    // Side kinds 2 and 4 share the rib field, with kind 4 reading s mirrored so
                    // the ribs sit at the matching edge.
                    case 2 -> ribs(s, t) + sideBelt(s, t);
                    case 3 -> bodyFront(s, t);
                    case 4 -> ribs(4 - s, t) + sideBelt(s, t);
                    case 5 -> bodyBack(s, t);
                    default -> 0f;
                };
            case 1:
            case 2: {
                boolean right = part == 2;
                // Part 2 is the mirrored arm here, so its s runs from w down to 0.
                return armLocal(limbKind(kind, right), right ? w - s : s, t, w);
            }
            default: {
                boolean left = part == 4;
                // Part 4 is the mirrored leg; its s is measured from w.
                return legLocal(limbKind(kind, left), left ? w - s : s, t);
            }
        }
    }

    // Swaps the two side faces of a mirrored limb.
    private static int limbKind(int kind, boolean right) {
        // Kinds 2 and 4 become 6 and 7, swapped on a mirrored limb; other kinds pass through. For
        // example kind 2 on part 4 gives 7 and on part 3 gives 6.
        return kind == 2 ? (right ? 7 : 6) : kind == 4 ? (right ? 6 : 7) : kind;
    }

    /**
     * Belt lift on the front and back: 0 up to m = 0.65, reaching full 0.21 by m = 0.85; m = 0.75
     * gives 0.21 * smooth(0.5) = 0.105 on the belt plateau.
     */
    private static float beltRaise(float m, float t) {
        if (t <= 7.75f || t >= 8.875f || m <= 0.65f) return 0f;
        // The odd divisor keeps the ramp ending at about m = 0.85, which matches the beltFade
        // columns in the grid.
        return 0.21f * beltRows(t) * smooth((m - 0.65f) / 0.20000005f);
    }

    /**
     * The same 0.21 belt for the side faces, fading to 0 within 0.25 of either side edge.
     */
    private static float sideBelt(float s, float t) {
        if (t <= 7.75f || t >= 8.875f) return 0f;
        // a is the distance to the nearer side edge of the 4-wide side face.
        float a = Math.min(s, 4f - s);
        return a <= 0f ? 0f : 0.21f * beltRows(t) * smooth(a / 0.25f);
    }

    /**
     * m is the distance to the nearer side edge, so both halves of the front mirror. Rows above 5
     * hold the chest, 5..7.75 the abdomen, and below that the belt, buckle and strap ridges.
     */
    private static float bodyFront(float s, float t) {
        float m = Math.min(s, 8f - s);
        if (t < 5f)
            return Math.max(collar(s, t, true), yoke(m, t, 0.06f, 0.25f)) + pecs(m, t);
        if (t < 7.75f) return abs(m, t);
        // From here on, rows past 7.75 combine the belt lift with the buckle plate and the strap
        // ridges.
        float b = beltRaise(m, t);
        float sg = b;
        // Buckle plate for 3 < s < 5: it adds only what exceeds band plus belt, so on its plateau
        // the face's total becomes the larger of 0.36 and band + belt, without stacking.
        if (s > 3 && s < 5 && t < 9f)
            sg += Math.max(0f, 0.36f * lplat(s, 3f, 3.0625f, 4.9375f, 5f) * lplat(t, 7.75f, 7.8125f, 8.9375f, 9f) - band(0, t) - b);
        // Narrow strap ridges 0.05 high, at m 0.875..1.5, running from the belt down to about row
        // 9.125.
        if (m > 0.875f && m < 1.5f && t < 9.125f)
            sg += 0.05f * lplat(m, 0.875f, 0.90625f, 1.46875f, 1.5f) * lplat(t, 7.75f, 7.78125f, 9.09375f, 9.125f);
        return sg;
    }

    /**
     * Back face: yoke, collar and shoulder blades above row 5, nothing from 5 to 7.75, and belt
     * and strap ridges from 7.75 to 9.125.
     */
    private static float bodyBack(float s, float t) {
        float m = Math.min(s, 8f - s);
        // shoulder blade relief
        if (t < 5f) {
            // Shoulder-blade bump 0.12 high centred at m = 2.5, t = 3, faded in from the side
            // edge, the top row and row 5.
            float scap = 0.12f * gauss((m - 2.5f) / 1.3f, (t - 3f) / 1.2f)
                    * smooth(m / 0.75f) * smooth(t / 0.9f) * smooth(5f - t);
            return Math.max(collar(s, t, false), yoke(m, t, 0.05f, 0.30f)) + scap;
        }
        // Flat between rows 5 and 7.75 and below 9.125; the grid uses a single whole-width row
        // block there.
        if (t < 7.75f || t >= 9.125f) return 0f;
        float b = beltRaise(m, t);
        // Back strap ridges sit further out than the front ones, at m 1.25..1.875.
        if (m > 1.25f && m < 1.875f)
            b += 0.05f * lplat(m, 1.25f, 1.28125f, 1.84375f, 1.875f) * lplat(t, 7.75f, 7.78125f, 9.09375f, 9.125f);
        return b;
    }

    /**
     * Raised neckline band; zero outside s 1.6..6.4 and above row 0.05.
     */
    private static float collar(float s, float t, boolean front) {
        if (t <= 0.05f || s <= 1.6f || s >= 6.4f) return 0f;
        // the front neckline dips towards the middle, the back one is straight
        float u = Math.max(-1f, Math.min(1f, (s - 4f) * 0.5f)), u2 = u * u;
        // Front lower edge yb is 0.95 at s = 4 (u = 0) and 0.95 - 0.423333 + 0.093333 = 0.62 at s
        // = 2 or 6 (u = ±1), so the band is deepest in the middle; the back stays at 0.63.
        float yb = front ? 0.95f - 0.423333f * u2 + 0.093333f * u2 * u2 : 0.63f;
        if (t >= yb) return 0f;
        // 0.28 front or 0.22 back, faded over 0.25 from the top and bottom edges and over 0.5 at
        // both ends.
        return (front ? 0.28f : 0.22f)
                * smooth((t - 0.05f) / 0.25f) * smooth((yb - t) / 0.25f)
                * smooth((s - 1.6f) / 0.5f) * smooth((6.4f - s) / 0.5f);
    }

    // cos² ridge of half-width sHalf along the YOKE polyline
    private static float yoke(float m, float t, float amp, float sHalf) {
        // Quick box rejection from YOKE's extreme points widened by sHalf, before the polyline
        // distance.
        if (m <= 0.65f || m > 2.075f + sHalf || t < 0.58f - sHalf || t > 3.55f + sHalf) return 0f;
        float dist = polylineDistance(YOKE, m, t, sHalf);
        if (dist >= sHalf) return 0f;
        // cos² profile across the ridge: at dist = sHalf / 2 the height is amp * 0.5, and at sHalf
        // it reaches 0.
        float c = (float) Math.cos(Math.PI / 2 * dist / sHalf);
        // Faded in over m 0.65..0.95, so the ridge does not reach the midline.
        return amp * c * c * smooth((m - 0.65f) / 0.3f);
    }

    /**
     * Yoke ridge polyline in (m, t), from the shoulder line at m = 2.075 down to the midline at t
     * = 3.55; yoke's rejection bounds come from these ends.
     */
    private static final float[][] YOKE = {
        {2.075f, 0.58f}, {1.615f, 0.74f}, {1.125f, 1.075f}, {0.7f, 1.615f},
        {0.385f, 2.30f}, {0.165f, 3.025f}, {0f, 3.55f},
    };

    // Point-to-polyline distance, capped at limit.
    private static float polylineDistance(float[][] line, float x, float y, float limit) {
        // Works in squared distances and takes one square root at the end; any result at or beyond
        // limit comes back as exactly limit, which yoke treats as outside.
        float best = Float.MAX_VALUE;
        for (int i = 0; i + 1 < line.length; i++) {
            float ax = line[i][0], ay = line[i][1];
            float bx = line[i + 1][0] - ax, by = line[i + 1][1] - ay;
            float px = x - ax, py = y - ay;
            float len2 = bx * bx + by * by;
            // Projection onto the segment clamped to its ends; a zero-length segment measures to
            // its start point.
            float proj = len2 > 0f ? Math.max(0f, Math.min(1f, (px * bx + py * by) / len2)) : 0f;
            float dx = px - proj * bx, dy = py - proj * by;
            best = Math.min(best, dx * dx + dy * dy);
        }
        return best >= limit * limit ? limit : (float) Math.sqrt(best);
    }

    /**
     * Lower chest edge in (m, t), from the midline at t = 4.25 up to 4.98 at m = 1.7 and down to
     * 4.30 at m = 3.
     */
    private static final float[][] PEC_LINE = {
        {0f, 4.25f}, {0.45f, 4.62f}, {1.0f, 4.90f}, {1.7f, 4.98f}, {2.4f, 4.78f}, {3.0f, 4.30f},
    };

    // lower edge of the chest, linear between PEC_LINE points
    private static float pecLine(float m) {
        // Piecewise linear through PEC_LINE; for example m = 0.2 gives 4.25 + (0.2 / 0.45) * 0.37
        // ≈ 4.41.
        float[][] p = PEC_LINE;
        // Past m = 3 the edge keeps falling at 0.8 per texel: m = 3.5 gives 3.90.
        if (m >= 3f) return 4.30f - 0.80f * (m - 3f);
        for (int i = 1; i < p.length; i++) {
            if (m <= p[i][0]) {
                float f = (m - p[i - 1][0]) / (p[i][0] - p[i - 1][0]);
                return p[i - 1][1] + f * (p[i][1] - p[i - 1][1]);
            }
        }
        return p[p.length - 1][1];
    }

    /**
     * Chest bump 0.20 high centred at m = 1.9, t = 3.35, cut off at the pec line with a 0.45 fade
     * and kept off the midline for m ≤ 0.45.
     */
    private static float pecs(float m, float t) {
        if (m <= 0.45f) return 0f;
        float line = pecLine(m);
        if (t >= line) return 0f;
        return 0.20f * gauss((m - 1.9f) / 1.35f, (t - 3.35f) / 1.2f)
                * smooth((line - t) / 0.45f) * smooth((m - 0.45f) / 0.6f) * smooth(t / 0.9f);
    }

    /**
     * Abdomen between rows 5 and 7.75: win fades in from row 5 over 0.6, out from row 7 over 0.75,
     * and in from the side edge over 0.75.
     */
    private static float abs(float m, float t) {
        if (t <= 5f || t >= 7.75f) return 0f;
        float win = smooth((t - 5f) / 0.6f) * (1f - smooth((t - 7f) / 0.75f)) * smooth(m / 0.75f);
        if (win <= 0f) return 0f;
        float dx = (m - 3.05f) / 0.45f;
        // keep multiplies the complements of three Gaussian spots at m = 3.05 on rows 5.45, 6.3
        // and 7.15, so 0.04 * (1 - keep) raises a pad at each spot and the mirrored m gives a 2 ×
        // 3 grid of pads.
        float keep = (1f - gauss(dx, (t - 5.45f) / 0.45f))
                * (1f - gauss(dx, (t - 6.3f) / 0.45f))
                * (1f - gauss(dx, (t - 7.15f) / 0.45f));
        return 0.04f * (1f - keep) * win;
    }

    /**
     * Rib panel 0.04 high on the torso side, s 0.6..4 and rows 4.25..6.75, with soft edges 0.2 to
     * 0.25 wide.
     */
    private static float ribs(float s, float t) {
        if (t <= 4.25f || t >= 6.75f || s <= 0.6f || s >= 4f) return 0f;
        return 0.04f * smooth((s - 0.6f) / 0.2f) * smooth((4f - s) / 0.25f)
                * smooth((t - 4.25f) / 0.2f) * smooth((6.75f - t) / 0.2f);
    }

    // ===== limbs =====

    private static float armLocal(int kind, float s, float t, float w) {
        // Arm relief by limb kind: 0 is the top dome, 3 and 5 front and back shoulder muscles, 6
        // the outer side; the inner side (7) stays flat.
        return switch (kind) {
            // Dome reaching 0.26 at the centre of the top face, where window(w/2, w) and window(2,
            // 4) are both 1.
            case 0 -> 0.26f * window(s, w) * window(t, 4f);
            case 3, 5 -> {
                boolean front = kind == 3;
                float win = window(s, w);
                if (win == 0f) yield 0f;
                float b = 0f;
                if (t < 4.4f)
                    b += 0.10f * gauss((s - (front ? 0.25f : 0.75f) * w) / 1.1f, (t - (front ? 1.8f : 1.6f)) / 1.3f) * window(t, 4.4f);
                // Lower bump centred across the width, 0.08 on the front and 0.06 on the back,
                // faded out before row 5.9.
                if (t < 5.9f) b += (front ? 0.08f : 0.06f) * gauss((s - 0.5f * w) / (0.45f * w), (t - (front ? 4.8f : 4.2f)) / (front ? 1.1f : 1.2f))
                        * smooth((5.9f - t) / 0.6f)
                        * smooth(t);
                // The whole front or back field is multiplied by the width window, so it meets the
                // side faces at height 0.
                yield b * win;
            }
            case 6 -> {
                float b = 0f;
                if (t < 4.4f)
                    b += 0.16f * gauss((s - 2f) / 1.6f, (t - 1.5f) / 1.5f) * window(s, 4f) * window(t, 4.4f);
                // three vertical ribs at s = 1.4, 2, 2.6
                if (t > 6.6f && t < 9.7f)
                    b += 0.035f * Math.max(rib(s, 1.4f), Math.max(rib(s, 2f), rib(s, 2.6f)))
                            * lplat(t, 6.6f, 6.85f, 9.45f, 9.7f);
                yield b;
            }
            default -> 0f;
        };
    }

    /**
     * cos² rib of half-width 0.22 around c: 1 on the centre, 0.5 at 0.11 away, 0 from 0.22.
     */
    private static float rib(float s, float c) {
        float d = Math.abs(s - c);
        return d >= 0.22f ? 0f : (float) Math.cos(Math.PI / 2 * d / 0.22f) * (float) Math.cos(Math.PI / 2 * d / 0.22f);
    }

    // ===== cuff =====

    static float cuffShift(float s, float tau) {
        // Downward shift of a warped row: rows at 6.25 move by vTop(s), rows at 6.65 and below by
        // vLow(s), linearly in between; s = 2, t = 6.45 gives 0.3 + 0.025 * 0.5 = 0.3125.
        float a = vTop(s), b = vLow(s);
        return a + (b - a) * clamp((tau - 6.25f) / 0.4000001f, 0f, 1f);
    }

    // inverse of the cuff shift along t
    static float cuffTau(float s, float t) {
        // Inverts t = tau + cuffShift(s, tau) on the linear stretch; s = 2, t = 6.7625 gives tau =
        // 6.25 + 0.2125 / 1.0625 = 6.45, matching the example on cuffShift.
        float a = vTop(s), b = vLow(s);
        float tau = 6.25f + (t - 6.25f - a) / (1f + (b - a) / 0.4000001f);
        // Past 6.65 the shift is the constant vLow(s), so the inverse is simply t - vLow.
        return tau > 6.65f ? t - b : tau;
    }

    // V-shaped dips of the cuff's upper and lower edge around s = 2
    private static float vTop(float s) { return 0.3f * Math.max(0f, 1f - Math.abs(s - 2f) / 0.55f); }

    /**
     * 0.325 at s = 2, falling to 0 at 0.7 either side, wider than vTop's 0.55, so the lower edge
     * of the V is broader.
     */
    private static float vLow(float s) { return 0.325f * Math.max(0f, 1f - Math.abs(s - 2f) / 0.7f); }

    // ===== legs =====

    private static float legLocal(int kind, float s, float t) {
        // Leg relief by limb kind: knee plate and cuff V on the front (3), heel strips on the back
        // and sides.
        return switch (kind) {
            case 3 -> {
                // Above the shell cut only the knee plate shows.
                if (t < 6.25f) yield knee(s, t);
                // Inside |s - 2| < 0.7 the local term becomes band(cuffTau) - band(t), so own
                // equals band at the unshifted row and the shell step follows the V-shaped cuff.
                yield (t > 6.25f && t < 7.5f && Math.abs(s - 2f) < 0.7f)
                        ? band(3, cuffTau(s, t)) - band(3, t) : 0f;
            }
            // Heel strip 0.05 high across the back, on rows 11.1..12.
            case 5 -> 0.05f * window(s, 4f) * heelRows(t);
            // On the sides the heel strip covers only s 0..1.5 (kind 6) or 2.5..4 (kind 7).
            case 6 -> 0.05f * lplat(s, 0f, 0.25f, 1.375f, 1.5f) * heelRows(t);
            case 7 -> 0.05f * lplat(s, 2.5f, 2.625f, 3.75f, 4f) * heelRows(t);
            default -> 0f;
        };
    }

    /**
     * Plateau 0 to 1 over rows 11.1..11.1625, held to 11.9375, falling back by 12.
     */
    private static float heelRows(float t) { return lplat(t, 11.1f, 11.1625f, 11.9375f, 12f); }

    // raised plate inside the KNEE polygon, rising with the depth inside it
    private static float knee(float s, float t) {
        // Box rejection from KNEE's extent; d is the depth inside the octagon.
        if (s <= 0.75f || s >= 3.25f || t <= 3f || t >= 5.5f) return 0f;
        float d = -convexDistance(KNEE_EDGES, s, t);
        if (d <= 0f) return 0f;
        // Reaches 0.12 * 0.9 = 0.108 at depth 0.55 and 0.12 at depth 1.1, a bevel and then a
        // slight crown.
        return 0.12f * smooth(d / 0.55f) * (0.9f + 0.1f * smooth((d - 0.55f) / 0.55f));
    }

    // Signed distance to a convex polygon given by its edges: negative inside.
    private static float convexDistance(float[][] edges, float x, float y) {
        // The largest of the edge-line offsets: negative only when the point lies inside every
        // edge, and equal to minus the distance to the nearest edge line when inside.
        float d = -Float.MAX_VALUE;
        for (float[] e : edges) {
            d = Math.max(d, e[0] * x + e[1] * y - e[2]);
        }
        return d;
    }

    // Edge lines {nx, ny, c} of a polygon with unit outward normals, whatever its winding.
    private static float[][] edges(float[][] poly) {
        // The shoelace sum is twice the signed area; its sign turns each normal outward whatever
        // the winding. c = n · a, so n · p - c is p's signed distance from the edge line.
        int n = poly.length;
        double area = 0.0;
        for (int i = 0; i < n; i++) {
            float[] a = poly[i];
            float[] b = poly[(i + 1) % n];
            // For SHIELD the sum comes out positive, so sign is 1 and the top edge from (2.14375,
            // 1.25) to (5.85625, 1.25) gets the normal (0, -1).
            area += a[0] * b[1] - b[0] * a[1];
        }
        double sign = area > 0.0 ? 1.0 : -1.0;
        float[][] out = new float[n][3];
        for (int i = 0; i < n; i++) {
            float[] a = poly[i];
            float[] b = poly[(i + 1) % n];
            double ex = b[0] - a[0];
            double ey = b[1] - a[1];
            double l = Math.sqrt(ex * ex + ey * ey);
            double nx = sign * ey / l;
            double ny = -sign * ex / l;
            out[i][0] = (float) nx;
            out[i][1] = (float) ny;
            out[i][2] = (float) (nx * a[0] + ny * a[1]);
        }
        return out;
    }

    // Polygon with every edge moved inwards by d; vertex i joins edges i - 1 and i.
    static float[][] inset(float[][] poly, float d) {
        // Lowering each edge's offset by d moves that line inward; vertex i is where edges i - 1
        // and i meet, solved as a 2 × 2 system by Cramer's rule.
        float[][] e = edges(poly);
        int n = poly.length;
        float[][] out = new float[n][2];
        for (int i = 0; i < n; i++) {
            float[] p = e[(i + n - 1) % n];
            float[] q = e[i];
            double c1 = p[2] - d;
            double c2 = q[2] - d;
            double det = p[0] * q[1] - p[1] * q[0];
            // For the square of side 1 inset by 0.1 this gives the square from 0.1 to 0.9.
            out[i][0] = (float) ((c1 * q[1] - p[1] * c2) / det);
            out[i][1] = (float) ((p[0] * c2 - c1 * q[0]) / det);
        }
        return out;
    }
    // face tables for the wide and slim models
    private static final float[][] WIDE = faces(false);
    /**
     * Both tables are built during class initialisation; Capture.face and Profile.build read them.
     */
    private static final float[][] SLIM = faces(true);

    /**
     * The faces of the player model in the 64x64 skin, one row {part, kind, u, v, w, h} each, in
     * texels: part 0 torso, 1 right arm, 2 left arm, 3 right leg, 4 left leg; kind 0 top,
     * 1 bottom, 2 right side, 3 front, 4 left side, 5 back. Slim arms are 3 wide instead of 4.
     */
    private static float[][] faces(boolean slim) {
        // Lays each box out in the skin's usual pattern; the torso box (u 16, v 16, 8 × 12 × 4)
        // gives the front face at (20, 20), 8 × 12, and the top at (20, 16), 8 × 4.
        float aw = slim ? 3f : 4f;
        // {part, u, v, width, height, depth} of each box
        float[][] boxes = {{0, 16, 16, 8, 12, 4}, {1, 40, 16, aw, 12, 4}, {2, 32, 48, aw, 12, 4},
                {3, 0, 16, 4, 12, 4}, {4, 16, 48, 4, 12, 4}};
        // Six faces per box, so thirty rows, in the order face() searches them.
        float[][] out = new float[boxes.length * 6][];
        int n = 0;
        for (float[] b : boxes) {
            float part = b[0], u = b[1], v = b[2], w = b[3], h = b[4], d = b[5];
            // Top and bottom lie above the band of the four sides, which runs right side, front,
            // left side, back.
            out[n++] = new float[]{part, 0, u + d, v, w, d};
            // The bottom sits right of the top, at u + d + w.
            out[n++] = new float[]{part, 1, u + d + w, v, w, d};
            out[n++] = new float[]{part, 2, u, v + d, d, h};
            out[n++] = new float[]{part, 3, u + d, v + d, w, h};
            out[n++] = new float[]{part, 4, u + d + w, v + d, d, h};
            // The back face comes after the right side, front and left side: u + d + w + d.
            out[n++] = new float[]{part, 5, u + d + w + d, v + d, w, h};
        }
        return out;
    }

    /**
     * Rounds each corner of a convex polygon with an arc of radius r[i].
     */
    private static float[][] rounded(float[][] poly, float[] r) {
        // For each corner, the arc centre is where both edge lines meet after moving inward by
        // r[i]; nine points sweep from the previous edge's normal to this edge's normal.
        int n = poly.length;
        float[][] e = edges(poly);
        ArrayList<float[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            float[] a = e[(i + n - 1) % n];
            float[] b = e[i];
            // intersection of the two edge lines, inset by r[i] each
            double c1 = a[2] - r[i], c2 = b[2] - r[i];
            // Both lines satisfy n · p = c - r once inset, and the centre is their intersection by
            // Cramer's rule.
            double det = a[0] * b[1] - a[1] * b[0]; // lines: dot(n_j, p) = c_j
            double cx = (c1 * b[1] - a[1] * c2) / det;
            double cy = (a[0] * c2 - c1 * b[0]) / det;
            // da is the turn between the two edge normals, brought into -π..π so the arc takes the
            // shorter way round.
            double a0 = Math.atan2(a[1], a[0]), da = Math.atan2(b[1], b[0]) - a0;
            while (da > Math.PI) {
                da -= 2 * Math.PI;
            }
            while (da < -Math.PI) {
                da += 2 * Math.PI;
            }
            for (int k = 0; k <= 8; k++) {
                double ang = a0 + da * k / 8.0;
                float px = (float) (cx + r[i] * Math.cos(ang));
                float py = (float) (cy + r[i] * Math.sin(ang));
                float[] last = out.isEmpty() ? null : out.get(out.size() - 1);
                // Points within 1e-4 (Manhattan) of the last one are skipped, so a corner with
                // radius 0 collapses to a single point.
                if (last == null || Math.abs(last[0] - px) + Math.abs(last[1] - py) > 1e-4f) {
                    out.add(new float[]{px, py});
                }
            }
        }
        // drop a closing point that duplicates the first one
        float[] first = out.get(0), last = out.get(out.size() - 1);
        // The last arc can end where the first began; such a duplicate is removed so the outline
        // does not repeat a point.
        if (Math.abs(last[0] - first[0]) + Math.abs(last[1] - first[1]) <= 1e-4f) {
            out.remove(out.size() - 1);
        }
        return out.toArray(new float[0][]);
    }

    /**
     * Reflects across s = 2, the centre of a 4-wide face; the winding reverses, which edges()
     * handles.
     */
    private static float[][] mirror(float[][] poly) {
        float[][] out = new float[poly.length][];
        for (int i = 0; i < poly.length; i++) {
            out[i] = new float[]{4f - poly[i][0], poly[i][1]};
        }
        return out;
    }

    /** cap or ring height plus the local field */
    static float own(int part, int kind, float s, float t, float w, float h) {
        // Same rule as Profile.own, but hard-wired to the 2025 fields.
        if (kind == 0 || kind == 1) {
            return cap(part, kind) + local(part, kind, s, t, w, h);
        }
        return ring(part, kind, t) + local(part, kind, s, t, w, h);
    }

    /** central-difference gradient with 1/64-px taps, clamped to the face */
    static void gradient(int part, int kind, float s, float t, float w, float h, float[] dst, int at) {
        // Central differences 1/64 texel each way, shortened at the face edges so no tap leaves
        // the face; at s = 0 this becomes the one-sided slope over 0..1/64.
        float fe = 1f / 64f;
        float s0 = Math.max(0f, s - fe), s1 = Math.min(w, s + fe);
        float t0 = Math.max(0f, t - fe), t1 = Math.min(h, t + fe);
        // A face of zero width or height gets slope 0 instead of a division by zero.
        dst[at] = s1 > s0 ? (own(part, kind, s1, t, w, h) - own(part, kind, s0, t, w, h)) / (s1 - s0) : 0f;
        dst[at + 1] = t1 > t0 ? (own(part, kind, s, t1, w, h) - own(part, kind, s, t0, w, h)) / (t1 - t0) : 0f;
    }

    private static float clamp(float v, float lo, float hi) {
        // Plain float clamp; lo is expected to be no larger than hi.
        return v < lo ? lo : v > hi ? hi : v;
    }

    static boolean relief(int part, int kind) {
        // Always asks the 2025 profile, building it on the first call.
        return profile(SuitStyle.S2025).relief(part, kind);
    }
    // ────────────────────────────────────────────────────────────────────────
    //  Grid blocks
    // ────────────────────────────────────────────────────────────────────────

    /**
     * One texture block spanning rows {@code t0}..{@code t1}, with its column
     * boundaries {@code s} and row boundaries {@code t}.
     *
     * <p>{@code sx} and {@code tx} are the same boundaries merged with the
     * whole-pixel boundaries of the face.
     */
    static final class Block {
        /**
         * Inclusive row range of the face this block covers.
         */
        final float t0, t1;          // row range
        /**
         * Column lines (s) and row lines (t) of the block's own sample grid.
         */
        final float[] s, t;          // column and row boundaries
        /**
         * One flag per entry of t: whether that row follows the cuff shift; null for blocks
         * without warping.
         */
        final boolean[] warp;
        final float[] sx;            // columns merged with whole pixels
        final float[] tx;            // rows merged with whole pixels

        /**
         * sx adds the whole-pixel columns 0..8 that fall inside the block's s range, and tx adds
         * the whole-pixel rows inside t0..t1, for quads about one texel in size.
         */
        Block(float t0, float t1, float[] s, float[] t, boolean[] warp) {
            this.t0 = t0;
            this.t1 = t1;
            this.s = s;
            this.t = t;
            this.warp = warp;
            // merge drops integers outside s[0]..s[last], so a 4-wide face keeps 0..4 and a 3-wide
            // slim arm keeps 0..3.
            this.sx = merge(s[0], s[s.length - 1], s, range(0, 8, 1));
            this.tx = merge(t0, t1, t, range(0, 12, 1));
        }
    }

    private static Block block(float t0, float t1, float[] s, float[] t) {
        // Rows are t plus both ends t0 and t1, sorted and deduplicated, with no warp.
        return new Block(t0, t1, s, merge(t0, t1, new float[][]{t}), null);
    }

    private static float[] range(float a, float b, float step) {
        // n + 1 evenly spaced values including both ends; the count is rounded, so range(7.2, 9.9,
        // 0.675) gives five values and range(0, 3, 0.375) gives nine.
        int n = Math.round((b - a) / step);
        float[] out = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            // Spacing is recomputed from the rounded count, so the last value is exactly b.
            out[i] = a + (b - a) * i / n;
        }
        return out;
    }

    private static float[] of(float... v) {
        return v;
    }

    /**
     * Collects lo, hi and every value more than 1e-3 inside them into a sorted set; the second
     * pass drops values within 1e-3 of the previously kept one.
     */
    private static float[] merge(float lo, float hi, float[]... sets) {
        TreeSet<Float> all = new TreeSet<>();
        all.add(lo);
        all.add(hi);
        for (float[] m : sets) {
            for (float v : m) {
                if (v > lo + 1e-3f && v < hi - 1e-3f) {
                    all.add(v);
                }
            }
        }
        float[] out = new float[all.size()];
        int n = 0;
        float last = -Float.MAX_VALUE;
        for (float v : all) {
            // Near-duplicates such as 6.25 and 6.2505 collapse into the lower one.
            if (v - last > 1e-3f) {
                out[n++] = v;
                last = v;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** members of {@code other} strictly inside {@code mine}'s extent and not
     *  already near one of {@code mine}'s nodes */
    private static float[] extras(float[] mine, float[] other) {
        // Columns of the other block that fall strictly inside this block's span and that this
        // block lacks; stitching uses them to fill the seam.
        float lo = mine[0], hi = mine[mine.length - 1];
        float[] out = new float[other.length];
        int n = 0;
        for (float v : other) {
            // Values at or beyond this block's end columns are skipped, since the corners already
            // cover them.
            if (v <= lo + 1e-3f || v >= hi - 1e-3f) {
                continue;
            }
            boolean dup = false;
            for (float m : mine) {
                if (Math.abs(m - v) <= 1e-3f) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                out[n++] = v;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** Sampled heights and normals for one face, plus the cross rows against
     *  neighbouring blocks (cached per style). */
    static final class FaceGrid {

        /**
         * One entry per block of the face, in row order; seams pair block bi with bi - 1 and bi +
         * 1.
         */
        final Block[] blocks;
        final float[][] heights;      // [block][sample*9] height + quadrant gradients
        final float[][] heightsPx;    // same at pixel-density nodes
        final float[][] nrm;          // [block][sample*12] unit normals, 4 quadrants
        final float fuS, fvS;         // projected-gradient → shading-normal factors
        final boolean[][] cover;      // [block][t*sn+s] cap-covered samples (lid only)
        final float[][] upS, downS;   // extra s nodes from the neighbouring blocks
        final float[][] upSx, downSx; // pixel-density node pools
        final float[][] upC, downC;   // samples of the extra nodes at my t0 / t1
        final float[][] upCx, downCx; // pixel-density cross rows
        private final float[][][][][] cross; // by style × side × density

        /**
         * Samples every block twice (its own lines and pixel-density lines), derives shading
         * normals, marks lid samples under the shield, and precomputes seam rows against this
         * profile's blocks above and below. Seam rows against other profiles are filled later, on
         * demand, by cross().
         */
        FaceGrid(Profile p, Block[] blocks, int part, int kind, float w, float h) {
            this.blocks = blocks;
            this.owner = p;
            this.part = part;
            this.kind = kind;
            this.w = w;
            this.h = h;
            int n = blocks.length;
            heights = new float[n][];
            heightsPx = new float[n][];
            nrm = new float[n][];
            cover = new boolean[n][];
            upS = new float[n][];
            downS = new float[n][];
            upSx = new float[n][];
            downSx = new float[n][];
            upC = new float[n][];
            downC = new float[n][];
            upCx = new float[n][];
            downCx = new float[n][];
            // One slot per style, with two sides and two densities each, filled lazily by cross().
            this.cross = new float[SuitStyle.VALUES.length][2][2][][];
            // w / (w + 0.64): a width-8 face gets about 0.926 and a width-4 face about 0.862;
            // process reuses the cached normals only when its own fu and fv match these within
            // 0.1%.
            float fuS = w / (w + 0.64f), fvS = h / (h + 0.64f);
            this.fuS = fuS;
            this.fvS = fvS;
            // Part 4 is the mirrored leg, whose warped rows take the cuff shift of w - s.
            boolean left = part == 4;
            for (int bi = 0; bi < n; bi++) {
                Block b = blocks[bi];
                // Block-line heights; warped rows are sampled at their shifted t but stored under
                // their own row index.
                heights[bi] = cache(p, part, kind, w, h, b.s, b.t, b.warp, left);
                // shading normals from the cached quadrant gradients
                nrm[bi] = normals(heights[bi], fuS, fvS);
                // lid samples lying inside the inset shield are covered by the cap
                if (part == 0 && kind == 3) {
                    // A sample counts as covered when it lies more than 0.02 inside the lid
                    // outline; cover stays null for every other face, and emitBlock only reads it
                    // for this one.
                    boolean[] cv = new boolean[b.s.length * b.t.length];
                    for (int j = 0; j < b.t.length; j++) {
                        for (int i = 0; i < b.s.length; i++) {
                            cv[j * b.s.length + i] =
                                    convexDistance(p.topEdges, b.s[i], b.t[j]) < -0.02f;
                        }
                    }
                    cover[bi] = cv;
                }
                // Pixel-density heights use no warp, which is why emitBlock does not warp in pixel
                // mode.
                heightsPx[bi] = cache(p, part, kind, w, h, b.sx, b.tx, null, left);
                // The first block has none above and the last none below, so their seam pools are
                // empty arrays rather than null.
                upS[bi] = bi == 0 ? new float[0] : extras(b.s, blocks[bi - 1].s);
                downS[bi] = bi == n - 1 ? new float[0] : extras(b.s, blocks[bi + 1].s);
                upSx[bi] = bi == 0 ? new float[0] : extras(b.sx, blocks[bi - 1].sx);
                downSx[bi] = bi == n - 1 ? new float[0] : extras(b.sx, blocks[bi + 1].sx);
                // Heights at the extra columns along this block's first row, sampled with this
                // grid's own profile so seam vertices sit on this face's surface.
                upC[bi] = row(p, part, kind, w, h, upS[bi], b.t0);
                downC[bi] = row(p, part, kind, w, h, downS[bi], b.t1);
                upCx[bi] = row(p, part, kind, w, h, upSx[bi], b.t0);
                downCx[bi] = row(p, part, kind, w, h, downSx[bi], b.t1);
            }
        }

        /**
         * The profile whose fields cross() samples for seam rows against a different style.
         */
        private final Profile owner;
        private final int part;
        private final int kind;
        private final float w;
        private final float h;

        /**
         * Nine floats per sample: the height, then four quadrant (ds, dt) slope pairs, stored row
         * by row with s varying fastest at (j * ns + i) * 9.
         */
        private static float[] cache(Profile p, int part, int kind, float w, float h,
                                     float[] ls, float[] lt, boolean[] warp, boolean left) {
            int ns = ls.length;
            float[] hs = new float[ns * lt.length * 9];
            for (int j = 0; j < lt.length; j++) {
                for (int i = 0; i < ns; i++) {
                    float s = ls[i];
                    // warped rows follow the cuff shift (mirrored on the left part)
                    float t = warp != null && warp[j]
                            ? lt[j] + cuffShift(left ? w - s : s, lt[j]) : lt[j];
                    int at = (j * ns + i) * 9;
                    hs[at] = p.own(part, kind, s, t, w, h);
                    p.quadrants(part, kind, s, t, w, h, hs, at + 1);
                }
            }
            return hs;
        }

        /** unit shading normals per quadrant from the cached height gradients,
         *  scaled by the two projection factors */
        private static float[] normals(float[] cache, float fu, float fv) {
            // Each quadrant slope becomes the normal (-hs·fu, -ht·fv, 1), normalised, in the
            // face's (u, v, n) basis; hs = 0.5 with fu = 1 gives (-0.447, 0, 0.894).
            int nv = cache.length / 9;
            float[] out = new float[nv * 12];
            for (int v = 0; v < nv; v++) {
                for (int q = 0; q < 4; q++) {
                    float dnx = -cache[v * 9 + 1 + 2 * q] * fu;
                    float dny = -cache[v * 9 + 2 + 2 * q] * fv;
                    float il = 1f / (float) Math.sqrt(dnx * dnx + dny * dny + 1f);
                    out[v * 12 + q * 3] = dnx * il;
                    out[v * 12 + q * 3 + 1] = dny * il;
                    out[v * 12 + q * 3 + 2] = il;
                }
            }
            return out;
        }

        /**
         * Seam pool and heights against another style's neighbouring block, cached per other
         * style, side and density, with the extras at slot bi * 2 and their heights at bi * 2 + 1.
         */
        float[][] cross(Profile other, boolean up, boolean pixel, int bi, int slimIndex) {
            float[][][] byPx = cross[other.style.ordinal()][up ? 0 : 1];
            float[][] slot = byPx[pixel ? 1 : 0];
            if (slot == null) {
                slot = new float[blocks.length * 2][];
                byPx[pixel ? 1 : 0] = slot;
            }
            if (slot[bi * 2] == null) {
                Block mine = blocks[bi];
                float row = up ? mine.t0 : mine.t1;
                float[] ex = new float[0];
                // The matching block is the one in the other grid (same width, part and kind)
                // whose facing edge row lies within 1e-3 of this block's edge; if none matches,
                // the pool stays empty.
                for (Block ob : other.grids[slimIndex][part][kind].blocks) {
                    if (Math.abs((up ? ob.t1 : ob.t0) - row) <= 1e-3f) {
                        ex = extras(pixel ? mine.sx : mine.s,
                                pixel ? ob.sx : ob.s);
                        break;
                    }
                }
                // Heights come from this grid's own profile at the shared row, so stitch vertices
                // sit on this face's surface.
                slot[bi * 2 + 1] = row(owner, part, kind, w, h, ex, row);
                slot[bi * 2] = ex;
            }
            // reuse one scratch pair per grid
            pair[0] = slot[bi * 2];
            // The returned pair is one scratch array per grid, overwritten by the next call;
            // callers read both entries before calling again.
            pair[1] = slot[bi * 2 + 1];
            return pair;
        }

        private final float[][] pair = new float[2][];

        /**
         * Single-row form of cache, with the same nine floats per entry.
         */
        private static float[] row(Profile p, int part, int kind, float w, float h, float[] ls, float t) {
            float[] hs = new float[ls.length * 9];
            for (int i = 0; i < ls.length; i++) {
                hs[i * 9] = p.own(part, kind, ls[i], t, w, h);
                p.quadrants(part, kind, ls[i], t, w, h, hs, i * 9 + 1);
            }
            return hs;
        }
    }

    /*──────────────── profile + builds ───────────────*/

    abstract static class Profile {
        /**
         * The style this profile belongs to; cross() indexes its cache by this style's ordinal.
         */
        final SuitStyle style;
        final float[][] shield;        // texture polygon
        final float[][] shieldTop;     // polygon inset by the bevel — the cap field's shape
        final float[][] wallTopUv;     // wall top card
        final float[][] wallBaseUv;    // wall base card
        final float[][] topEdges;      // edges of shieldTop
        final float cx, cy;            // pole
        final float height;
        /**
         * Lid cover rect in torso-front texels; process skips the shield's grid cells only when a
         * quad spans it.
         */
        final float cs0, cs1, ct0, ct1; // lid cover region
        /**
         * Number of outline vertices, which is also the number of lattice sectors and wall
         * segments.
         */
        final int n;
        final float tbx0, tbx1, tby0, tby1; // bounding box of shieldTop

        /**
         * Builds the three inset outlines, the lid's bounding box for quick rejection, the cover
         * rect, the per-edge wall flags and the empty lattice arrays; lattice() fills those arrays
         * later during build.
         */
        Profile(SuitStyle s, float[][] base, float cx, float cy, float height,
                float bevel2D, float cardTop, float cardBase, float[] cover, boolean flat) {
            this.style = s;
            this.shield = base;
            this.n = base.length;
            // three inset domains: lid bevel and the two wall cards
            this.shieldTop = inset(base, bevel2D);
            // Wall cards are the raw outline inset by cardTop and by cardBase; their vertices give
            // the texture coordinates at the top and the base of each wall.
            this.wallTopUv = inset(base, cardTop);
            this.wallBaseUv = inset(base, cardBase);
            // Edge lines of the lid outline; FaceGrid and emitBlock use them for the
            // covered-sample test.
            this.topEdges = edges(shieldTop);
            float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE;
            float y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
            // Bounding box of the lid; emitBlock rejects samples outside it before the convex
            // distance test.
            for (float[] p : shieldTop) {
                x0 = Math.min(x0, p[0]);
                x1 = Math.max(x1, p[0]);
                y0 = Math.min(y0, p[1]);
                y1 = Math.max(y1, p[1]);
            }
            this.tbx0 = x0;
            this.tbx1 = x1;
            this.tby0 = y0;
            this.tby1 = y1;
            this.cx = cx;
            this.cy = cy;
            this.height = height;
            this.cs0 = cover[0];
            this.cs1 = cover[1];
            this.ct0 = cover[2];
            this.ct1 = cover[3];
            // Edges whose outward normal has negative t point up the skin, since t grows downward.
            // For SHIELD that is the top edge and the two short upper edges, while the two long
            // lower edges stay textured.
            float[][] oe = edges(base);
            wallFlat = new boolean[n];
            for (int e = 0; e < n; e++) {
                // only the upper walls (edge normal pointing up) are flattened
                wallFlat[e] = flat && oe[e][1] < -0.001f;
            }
            // Tint multiplied into the quad colour by mulColor for walls drawn flat.
            this.wallFlatRgb = 14926458;
            // hold-out lattice: 5×5 per edge, plus 5 samples per edge on both wall cards
            int lat = n * 5 * 5;
            // Each edge reserves a 5 × 5 block although only the fifteen entries with i + j ≤ 4
            // are filled, at e * 25 + i * 5 + j.
            this.plS = new float[lat];
            this.plT = new float[lat];
            this.plH = new float[lat];
            this.plHS = new float[lat];
            this.plHT = new float[lat];
            this.plU = new float[lat];
            this.plV = new float[lat];
            // Five samples per edge, at fractions 0, 0.25, 0.5, 0.75 and 1 along it, at e * 5 + k.
            int wl = n * 5;
            this.wbS = new float[wl];
            this.wbT = new float[wl];
            this.wbH = new float[wl];
            this.wbU = new float[wl];
            this.wbV = new float[wl];
            this.wtU = new float[wl];
            this.wtV = new float[wl];
        }

        /**
         * Lattice position (s, t), height, height slopes and skin texture coordinates per point.
         */
        final float[] plS, plT, plH, plHS, plHT, plU, plV; // [edge*25 + i*5 + j]
        /**
         * Wall base position and height per sample, with skin coordinates on the base card (wb)
         * and the top card (wt).
         */
        final float[] wbS, wbT, wbH, wbU, wbV, wtU, wtV;   // [edge*5 + k]: base samples, base and top card uv
        final int wallFlatRgb;
        final boolean[] wallFlat;
        /**
         * [width][piece slot] glow rects of four floats each, slot 0 for the chest, 1 the legs, 2
         * the boots; null for styles without glow.
         */
        float[][][] glow;
        /**
         * Glow rects Capture uses while it lays the emblem plate.
         */
        float[] glowPlate;
        /**
         * When false, begin never sets shield, so no emblem is laid and no front quads are stored.
         */
        boolean plate = true;
        /**
         * Face grids indexed [slim ? 1 : 0][part][kind].
         */
        final FaceGrid[][][] grids = new FaceGrid[2][5][6];

        /*── profile surface ──*/

        abstract float band(int part, float t);

        /**
         * Offset of a top or bottom cap face, added to its local field.
         */
        abstract float cap(int part, int kind);

        /**
         * Relief field of face (part, kind) at (s, t) on a face w × h texels.
         */
        abstract float local(int part, int kind, float s, float t, float w, float h);

        /**
         * Block lists indexed [part][kind]; build turns each list into a FaceGrid.
         */
        abstract Block[][][] grid(boolean slim);

        /**
         * Same rule as the static ring, but through this profile's band.
         */
        float ring(int part, int kind, float t) {
            // limb faces of kind 7 carry no ring below t = 6.25
            if ((part == 3 || part == 4) && t > 6.25f && limbKind(kind, part == 4) == 7) {
                return 0f;
            }
            return band(part, t);
        }

        /**
         * The height every grid sample stores: the cap offset for kinds 0 and 1 or the ring at row
         * t for sides, plus the local field.
         */
        final float own(int part, int kind, float s, float t, float w, float h) {
            if (kind == 0 || kind == 1) {
                return cap(part, kind) + local(part, kind, s, t, w, h);
            }
            return ring(part, kind, t) + local(part, kind, s, t, w, h);
        }

        /** central-difference gradient with 1/64-px taps, clamped to the face */
        final void gradient(int part, int kind, float s, float t, float w, float h, float[] dst, int at) {
            // Used where emitBlock samples off the cached lines and for the lattice slopes.
            float fe = 1f / 64f;
            float s0 = Math.max(0f, s - fe), s1 = Math.min(w, s + fe);
            float t0 = Math.max(0f, t - fe), t1 = Math.min(h, t + fe);
            dst[at] = s1 > s0 ? (own(part, kind, s1, t, w, h) - own(part, kind, s0, t, w, h)) / (s1 - s0) : 0f;
            dst[at + 1] = t1 > t0 ? (own(part, kind, s, t1, w, h) - own(part, kind, s, t0, w, h)) / (t1 - t0) : 0f;
        }

        /** one-sided gradients for the four quadrants around (s, t), packed
         *  (ds, dt) ×4 */
        final void quadrants(int part, int kind, float s, float t, float w, float h, float[] dst, int at) {
            // Quadrant q sets the signs: q0 (+s, +t), q1 (-s, +t), q2 (-s, -t), q3 (+s, -t). Each
            // slope is a forward difference over 2⁻⁶ texel in its direction, taken half that step
            // into the quadrant across, so a crease along a grid line gives different slopes on
            // its two sides.
            float th = 0.0078125f; // 2^-7
            for (int q = 0; q < 4; q++) {
                float ss = q == 0 || q == 3 ? 1 : -1;
                float st = q < 2 ? 1 : -1;
                float sm = clamp(s + ss * th, 0f, w), tm = clamp(t + st * th, 0f, h);
                float s2 = clamp(s + 2 * ss * th, 0f, w), t2 = clamp(t + 2 * st * th, 0f, h);
                // Steps clipped at the face edge shorten; when a step collapses to nothing the
                // slope is 0.
                dst[at + 2 * q] = s2 != s ? (own(part, kind, s2, tm, w, h) - own(part, kind, s, tm, w, h)) / (s2 - s) : 0f;
                dst[at + 2 * q + 1] = t2 != t ? (own(part, kind, sm, t2, w, h) - own(part, kind, sm, t, w, h)) / (t2 - t) : 0f;
            }
        }

        /** does this face carry any relief at all? */
        boolean relief(int part, int kind) {
            // Side faces always count; a cap counts when the ring at its edge row (0 for tops, 12
            // for bottoms) is nonzero, its cap offset is nonzero, or it is an arm top.
            if (kind != 0 && kind != 1) {
                return true;
            }
            // For the 2025 torso top the ring at row 0 and the cap are both 0, so relief is false
            // and process passes that face through unchanged.
            boolean neighbours = band(part, kind == 0 ? 0 : 12) != 0f;
            return neighbours || cap(part, kind) != 0f || (part == 1 || part == 2) && kind == 0;
        }

        /*── the bakes ──*/

        /** Build the face grids for both model widths and the hold-out lattice. */
        final void build() {
            // Builds both model widths because arm faces are 3 or 4 wide; every face in the table
            // gets a grid, with w and h taken from columns 4 and 5.
            for (int si = 0; si < 2; si++) {
                boolean slim = si == 1;
                Block[][][] b = grid(slim);
                for (float[] f : slim ? SuitRelief26.SLIM : SuitRelief26.WIDE) {
                    int part = (int) f[0], kind = (int) f[1];
                    grids[si][part][kind] = new FaceGrid(this, b[part][kind], part, kind, f[4], f[5]);
                }
            }
            // The lattice depends only on the outline and the torso-front field, not on the grids.
            lattice();
        }

        private void lattice() {
            float[] g = new float[2];
            int n = this.n;
            for (int e = 0; e < n; e++) {
                // pa and pb are the lid outline's edge ends; oa and ob are the raw outline's, used
                // for texture so the lid shows the texture of the full outline.
                float[] pa = shieldTop[e], pb = shieldTop[(e + 1) % n];
                float[] oa = shield[e], ob = shield[(e + 1) % n];
                // 15 points, barycentric (i, j): position (i/4)A + (j/4)B + pole; uv offset by 20
                for (int i = 0; i <= 4; i++) {
                    for (int j = 0; i + j <= 4; j++) {
                        // pe weights the pole: i = j = 0 is the pole, i = 4 is vertex A, j = 4 is
                        // vertex B.
                        float wa = i / 4f, wb = j / 4f, pe = 1 - wa - wb;
                        int at = e * 25 + i * 5 + j;
                        float s = cx * pe + pa[0] * wa + pb[0] * wb;
                        float t = cy * pe + pa[1] * wa + pb[1] * wb;
                        plS[at] = s;
                        plT[at] = t;
                        // Heights and slopes come from the torso front face (part 0, kind 3, 8 ×
                        // 12), on which the plate sits.
                        plH[at] = own(0, 3, s, t, 8, 12);
                        gradient(0, 3, s, t, 8, 12, g, 0);
                        plHS[at] = g[0];
                        plHT[at] = g[1];
                        // The 20 offset is the torso front's corner (20, 20) in the skin, so plU
                        // and plV are skin pixels.
                        plU[at] = 20 + cx * pe + oa[0] * wa + ob[0] * wb;
                        plV[at] = 20 + cy * pe + oa[1] * wa + ob[1] * wb;
                    }
                }
                // wall samples along the raw edge, with uv on both wall cards
                float[] ta = wallTopUv[e], tb = wallTopUv[(e + 1) % n];
                // Wall base positions follow the raw outline, and the two card outlines give each
                // sample's texture at the wall's foot and top.
                float[] ba = wallBaseUv[e], bb = wallBaseUv[(e + 1) % n];
                for (int k = 0; k <= 4; k++) {
                    float f = k / 4f;
                    int at = e * 5 + k;
                    wbS[at] = oa[0] + (ob[0] - oa[0]) * f;
                    wbT[at] = oa[1] + (ob[1] - oa[1]) * f;
                    // Base heights are the torso surface under the raw outline, without the plate
                    // height.
                    wbH[at] = own(0, 3, wbS[at], wbT[at], 8, 12);
                    wbU[at] = 20 + ba[0] + (bb[0] - ba[0]) * f;
                    wbV[at] = 20 + ba[1] + (bb[1] - ba[1]) * f;
                    wtU[at] = 20 + ta[0] + (tb[0] - ta[0]) * f;
                    wtV[at] = 20 + ta[1] + (tb[1] - ta[1]) * f;
                }
            }
        }
    }
    /** Shield outline polygon, in (s, t). */
    static final float[][] SHIELD = {
            {2.14375F, 1.25F}, {5.85625F, 1.25F},
            {6.8125F, 2.4125F}, {4.0F, 5.125F},
            {1.1875F, 2.4125F}};
    /** The shield inset by P2025's bevel and by its two wall cards (top and base). */
    static final float[][] SHIELD_TOP = inset(SHIELD, 0.09F);
    /**
     * Copies of the 2025 insets computed once at class level; P2025's constructor builds its own
     * from the same values.
     */
    static final float[][] SHIELD_WALL_TOP_UV = inset(SHIELD, 0.03125F);
    static final float[][] SHIELD_WALL_BASE_UV = inset(SHIELD, 0.008F);

    /** Profile of the 2025 suit style. */
    static final class P2025 extends SuitRelief26.Profile {
        /**
         * Pole (4, 2.716), plate height 0.1, bevel 0.09, wall cards inset by 0.03125 and 0.008,
         * cover rect s 1..7 and t 1.25..5.25, upper walls flat.
         */
        P2025() {
            super(SuitStyle.S2025, SHIELD, 4.0F, 2.716F,
                    0.1F, 0.09F, 0.03125F, 0.008F,
                    new float[]{1.0F, 7.0F, 1.25F, 5.25F}, true);
        }

        @Override float band(int part, float t) {
            // The 2025 fields are the static methods above; this class only binds them to the
            // Profile interface.
            return SuitRelief26.band(part, t);
        }

        @Override float cap(int part, int kind) {
            return SuitRelief26.cap(part, kind);
        }

        @Override float local(int part, int kind, float s, float t, float w, float h) {
            return SuitRelief26.local(part, kind, s, t, w, h);
        }

        // Vertex grid per part (0 torso, 1/2 arms, 3/4 legs) and face
        // (0/1 top/bottom, 2/4 sides, 3 front, 5 back).
        @Override Block[][][] grid(boolean slim) {
            // Lines are placed on the knots of the fields so the mesh bends where the relief
            // changes slope; anything in between is linear per cell.
            Block[][][] b = new Block[5][6][];
            float[] whole4 = of(0, 4);
            float[] whole8 = of(0, 8);
            // The collar ridge knots 0.43, 0.53, 0.63 and the belt plateau knots 7.75..8.875.
            float[] ringBody = of(0.43F, 0.53F, 0.63F, 7.75F, 7.8125F, 8.8125F, 8.875F);
            // Quarter-texel rows through the chest, plus the collar, yoke and leg-sink knots.
            float[] upperRows = merge(0, 5, range(0, 5, 0.25F),
                    of(0.05F, 0.3F, 0.43F, 0.53F, 0.62F,
                            0.63F, 0.7F, 0.85F, 0.95F));
            // Belt, buckle and strap knots, plus a row at 10.5 where blend fades the torso side
            // wrap.
            float[] beltAll = merge(7.75F, 12, ringBody,
                    of(7.78125F, 8.9375F, 9, 9.09375F,
                            9.125F, 10.5F));
            // Columns 0.65..0.85 and 7.15..7.35, where beltRaise ramps in from each side edge.
            float[] beltFade = of(0.65F, 0.75F, 0.85F, 7.15F,
                    7.25F, 7.35F);
            // Half-texel columns near the edges and quarter-texel columns across the pads at m =
            // 3.05.
            float[] absCols = merge(0, 8,
                    of(0.5F, 1, 1.5F, 6.5F, 7, 7.5F),
                    range(1.75F, 6.25F, 0.25F));
            // Knots of the pad rows 5.45, 6.3 and 7.15, and rows around 6, where the bend notch
            // acts.
            float[] absRows = of(5.25F, 5.45F, 5.5F, 5.75F,
                    5.875F, 6, 6.125F, 6.25F, 6.3F,
                    6.5F, 6.75F, 7, 7.15F, 7.25F, 7.5F);
            // torso front: chest, abdomen, belt
            b[0][3] = new Block[] {
                    new Block(0, 5, merge(0, 8, range(0, 8, 0.25F),
                            of(0.65F, 7.35F)), upperRows, null),
                    block(5, 7.75F, absCols, absRows),
                    block(7.75F, 12,
                            merge(0, 8, beltFade,
                                    of(0.875F, 0.90625F, 1.46875F, 1.5F, 3, 3.0625F, 4.9375F, 5,
                                            6.5F, 6.53125F, 7.09375F, 7.125F)),
                            beltAll)};
            // torso back
            b[0][5] = new Block[] {
                    block(0, 5,
                            merge(0, 8, range(0, 8, 0.5F),
                                    of(0.65F, 1.75F, 6.25F, 7.35F)),
                            merge(0, 5, range(0, 4, 0.25F),
                                    of(0.05F, 0.3F, 0.43F, 0.53F,
                                            0.63F, 4.5F))),
                    block(5, 7.75F, whole8, of()),
                    block(7.75F, 12,
                            merge(0, 8, beltFade,
                                    of(1.25F, 1.28125F, 1.84375F, 1.875F, 6.125F, 6.15625F, 6.71875F, 6.75F)),
                            beltAll)};
            // torso sides
            float[] sideRows = of(0.43F, 0.53F, 0.63F, 4.25F,
                    4.45F, 5.875F, 6, 6.125F, 6.55F,
                    6.75F);
            // Columns where sideBelt fades in over 0.25 from each edge.
            float[] sideBelt = of(0.125F, 0.25F, 3.75F, 3.875F);
            // The two lines where blend's 0.8-wide side wrap ends.
            float[] sideBlend = of(0.8F, 3.2F);
            // The left side differs from the right only in the rib columns, because ribs(4 - s)
            // mirrors the field.
            b[0][2] = new Block[] {
                    SuitRelief26.block(0, 7.75F,
                            merge(0, 4, of(0.6F, 0.8F, 3.75F),
                                    sideBlend),
                            sideRows),
                    SuitRelief26.block(7.75F, 12,
                            merge(0, 4, sideBelt, sideBlend), beltAll)};
            b[0][4] = new Block[] {
                    SuitRelief26.block(0, 7.75F,
                            merge(0, 4, of(0.25F, 3.2F, 3.4F),
                                    sideBlend),
                            sideRows),
                    SuitRelief26.block(7.75F, 12,
                            merge(0, 4, sideBelt, sideBlend), beltAll)};
            // Torso top and bottom carry no relief in this style, so a single cell covers each.
            b[0][0] = new Block[] {block(0, 4, whole8, of())};
            b[0][1] = new Block[] {block(0, 4, whole8, of())};
            // Arms: slim arms are 3 wide instead of 4.
            final float aw = slim ? 3.0F : 4.0F;
            // Arm faces are aw wide, so all arm columns scale with the model width.
            final float[] wholeW = of(0, aw);
            // Eighths of the arm width: nine columns, at 0.5 spacing wide or 0.375 slim.
            final float[] fine = range(0, aw, aw / 8);
            // Quarter-texel rows through the shoulder bump and half-texel rows down to row 6, plus
            // 5.875 before the bend.
            float[] shoulderRows = merge(0, 6, range(0, 3, 0.25F),
                    range(3, 6, 0.5F), of(5.875F));
            // Knots of the arm ring's fade at 10..10.15 and of the rib plateau 6.6..9.7.
            float[] lowerRows = merge(6, 12,
                    of(6.125F, 10, 10.15F), of(6.6F, 6.85F,
                            9.45F, 9.7F));
            // three ribs on the outer lower arm, each five columns wide
            float[] ribCols = of(0, 4);
            // Each rib adds its centre and the points 0.11 and 0.22 to either side, sampling the
            // cos² profile at five points.
            for (float c : new float[] {1.4F, 2.0F, 2.6F}) {
                ribCols = merge(0, 4, ribCols,
                        of(c - 0.22F, c - 0.11F, c, c + 0.11F, c + 0.22F));
            }
            // Inner faces get only two interior columns, since they carry no local relief of their
            // own.
            final float[] innerCols = of(0, 1, 3, 4);
            Block[] outer = {new Block(0, 6, range(0, 4, 0.5F), shoulderRows, null),
                    new Block(6, 12, ribCols, lowerRows, null)};
            Block[] frontBack = {new Block(0, 6, fine, shoulderRows, null),
                    new Block(6, 12, wholeW, lowerRows, null)};
            Block[] inner = {
                    new Block(0, 6, innerCols, shoulderRows, null),
                    new Block(6, 12, innerCols, lowerRows, null)};
            // Part 1's outer side is kind 2 and part 2's is kind 4, matching limbKind's mirrored
            // mapping to kind 6.
            for (int seam : new int[] {1, 2}) {
                b[seam][0] = new Block[] {SuitRelief26.block(0, 4, fine,
                        range(0, 4, 0.5F))};
                b[seam][1] = new Block[] {SuitRelief26.block(0, 4, wholeW, of())};
                b[seam][3] = frontBack; b[seam][5] = frontBack;
                b[seam][seam == 1 ? 2 : 4] = outer;
                b[seam][seam == 1 ? 4 : 2] = inner;
            }
            // Legs
            float[] kneeRows = range(3, 5.5F, 0.25F);
            // Row 0.62 ends the leg sink; the knee rows cover the octagon's t range 3..5.5.
            float[] topRows = merge(0, 6.25F, of(0.62F), kneeRows);
            // Knots of the shell step: full at 6.3125, easing from 6.45 to 6.65, then row 7.5.
            float[] shellRows = of(6.3125F, 6.45F, 6.65F, 7.5F);
            // Heel and sole knots between 11.1 and 12.
            float[] heelRows = of(11.1625F, 11.25F, 11.3125F, 11.9375F);
            // Knots of the side heel strips at s 0..1.5 and 2.5..4.
            float[] heelCols = of(0, 0.25F, 1.375F, 1.5F,
                    2.5F, 2.625F, 3.75F, 4);
            float[] innerHeel = merge(0, 4, heelCols, innerCols);
            float[] backHeel = of(0, 1, 2, 3, 4);
            // Thigh, shell and heel blocks split at 6.25 and 11.1, the leg cut and the heel start.
            Block[] outerLeg = {
                    new Block(0, 6.25F, whole4, topRows, null),
                    block(6.25F, 11.1F, whole4, shellRows),
                    block(11.1F, 12, heelCols, heelRows)};
            Block[] innerLeg = {
                    new Block(0, 6.25F, innerCols, topRows, null),
                    block(6.25F, 11.1F, innerCols, shellRows),
                    block(11.1F, 12, innerHeel, heelRows)};
            Block[] back = {new Block(0, 6.25F, whole4, topRows, null),
                    block(6.25F, 11.1F, whole4, shellRows),
                    block(11.1F, 12, backHeel, heelRows)};
            // front: knee band, then the lower leg with warped rows below the knee
            Block[] front = {
                    block(0, 3, whole4, of(0.62F)),
                    new Block(3, 5.5F,
                            merge(0, 4, range(0.75F, 3.25F, 0.25F)),
                            kneeRows, null),
                    block(5.5F, 6.25F, whole4, of()),
                    new Block(6.25F, 12, of(0, 1.3F, 1.45F, 2, 2.55F, 2.7F, 4),
                            of(6.25F, 6.25F, 6.3125F, 6.45F,
                                    6.65F, 7.5F, 11.1F,
                                    11.1625F, 11.25F, 11.3125F,
                                    11.9375F, 12),
                            new boolean[] {false, true, true, true, true, false, false,
                                    false, false, false, false, false})};
            // The front's last block lists row 6.25 twice, once flat and once warped: the first
            // meets the block above and the second is pushed down by vTop(s), so the V-shaped cuff
            // edge becomes a band of cells between the two.
            for (int seam : new int[] {3, 4}) {
                b[seam][0] = new Block[] {block(0, 4, whole4, of())};
                b[seam][1] = new Block[] {block(0, 4, whole4, of())};
                b[seam][3] = front; b[seam][5] = back;
                b[seam][2] = (seam == 3) ? outerLeg : innerLeg;
                b[seam][4] = (seam == 3) ? innerLeg : outerLeg;
            }
            return b;
        }
    }

    /** Double-precision shape and noise helpers. */
    static final class PH {
        /**
         * Holds only static helpers, so no instance is ever made.
         */
        private PH() {}

        static double clamp(double v, double a, double b) {
            // Double clamp of v into a..b.
            return v < a ? a : v > b ? b : v;
        }

        static double smooth(double x) {
            x = x < 0.0 ? 0.0 : x > 1.0 ? 1.0 : x;
            // Double smoothstep, the same curve as the float smooth above.
            return x * x * (3.0 - 2.0 * x);
        }

        static double ramp(double x, double a, double b) {
            double f = (x - a) / (b - a);
            // Double form of ramp; a > b gives a falling ramp.
            return f <= 0.0 ? 0.0 : f >= 1.0 ? 1.0 : f;
        }

        // trapezoid: rises over a..b, flat to c, falls over c..d
        static double lplat(double t, double a, double b, double c, double d) {
            // Returns 0 outside the open interval (a, d); inside, the same trapezoid as the float
            // lplat.
            if (!(t <= a) && !(t >= d)) {
                if (t < b) {
                    return (t - a) / (b - a);
                }
                return t <= c ? 1.0 : (d - t) / (d - c);
            }
            return 0.0;
        }

        static double gauss(double x, double y) {
            double e = x * x + y * y;
            // Cut to 0 beyond a squared radius of 16, as in the float version.
            return e > 16.0 ? 0.0 : Math.exp(-e);
        }

        // soft bump inside the rectangle [x0, x1] x [y0, y1], zero outside
        static double pillow(double x, double t, double x0, double x1, double y0, double y1) {
            // Inside the rectangle the edges fade over 38% of the width and 40% of the height, and
            // the sine product lifts the middle from 0.55 to 1; at ux = 0.19, uy = 0.5 the value
            // is 0.5 * 0.803 ≈ 0.40.
            if (!(x <= x0) && !(x >= x1) && !(t <= y0) && !(t >= y1)) {
                double ux = (x - x0) / (x1 - x0);
                double uy = (t - y0) / (y1 - y0);
                return smooth(ux / 0.38) * smooth((1.0 - ux) / 0.38) * smooth(uy / 0.4) * smooth((1.0 - uy) / 0.4)
                        * (0.55 + 0.45 * Math.sin(3.141592653589793 * ux) * Math.sin(3.141592653589793 * uy));
            }
            return 0.0;
        }

        static double window(double x, double len) {
            // sin² window over (0, len), 0 at or beyond either end.
            if (!(x <= 0.0) && !(x >= len)) {
                double s = Math.sin(3.141592653589793 * x / len);
                return s * s;
            }
            return 0.0;
        }

        // y on the polyline at x = m, clamped at the ends
        static double lineY(double[][] p, double m) {
            // p must be sorted by x; with PAbsolute.PEC, m = 0.25 gives 4.0 + 0.5 * 0.28 = 4.14.
            if (m <= p[0][0]) {
                return p[0][1];
            }
            for (int i = 1; i < p.length; i++) {
                if (m <= p[i][0]) {
                    return p[i - 1][1] + (m - p[i - 1][0]) / (p[i][0] - p[i - 1][0]) * (p[i][1] - p[i - 1][1]);
                }
            }
            return p[p.length - 1][1];
        }

        // x on the polyline at y = t, clamped at the ends
        static double lineX(double[][] p, double t) {
            // p must be sorted by y; with PBlack.PIPE, t = 5.575 gives 1.72 + 0.5 * 0.23 = 1.835.
            if (t <= p[0][1]) {
                return p[0][0];
            }
            for (int i = 1; i < p.length; i++) {
                if (t <= p[i][1]) {
                    return p[i - 1][0] + (t - p[i - 1][1]) / (p[i][1] - p[i - 1][1]) * (p[i][0] - p[i - 1][0]);
                }
            }
            return p[p.length - 1][0];
        }

        static double sq(double v) {
            // Square, used to keep the distance formulas short.
            return v * v;
        }

        // distance from (x, y) to the nearest segment of the polyline
        static double segDist(double[][] p, double x, double y) {
            // Works in squared distances and takes one square root at the end; each segment's
            // projection is clamped to its ends.
            double best = 1E09;
            for (int i = 0; i + 1 < p.length; i++) {
                double ax = p[i][0];
                double ay = p[i][1];
                double bx = p[i + 1][0] - ax;
                double by = p[i + 1][1] - ay;
                double px = x - ax;
                double py = y - ay;
                double l2 = bx * bx + by * by;
                double f = l2 > 0.0 ? clamp((px * bx + py * by) / l2, 0.0, 1.0) : 0.0;
                best = Math.min(best, sq(px - f * bx) + sq(py - f * by));
            }
            return Math.sqrt(best);
        }

        // edge lines (nx, ny, offset) of a polygon with outward normals
        static double[][] planes(double[][] poly) {
            // Double form of edges(): hypot gives each edge's length, and the shoelace sign turns
            // every normal outward.
            int n = poly.length;
            double area = 0.0;
            for (int i = 0; i < n; i++) {
                double[] a = poly[i];
                double[] b = poly[(i + 1) % n];
                area += a[0] * b[1] - b[0] * a[1];
            }
            double sg = area > 0.0 ? 1.0 : -1.0;
            double[][] out = new double[n][3];
            for (int i = 0; i < n; i++) {
                double[] a = poly[i];
                double[] b = poly[(i + 1) % n];
                double ex = b[0] - a[0];
                double ey = b[1] - a[1];
                double l = Math.hypot(ex, ey);
                out[i][0] = sg * ey / l;
                out[i][1] = -sg * ex / l;
                out[i][2] = out[i][0] * a[0] + out[i][1] * a[1];
            }
            return out;
        }

        // signed distance bound to a convex polygon given by its edge lines
        static double convexSd(double[][] planes, double x, double y) {
            // Largest plane offset; negative only inside every edge.
            double d = -1E09;
            for (double[] p : planes) {
                d = Math.max(d, p[0] * x + p[1] * y - p[2]);
            }
            return d;
        }

        // integer hash of a lattice point
        static int ih(int x, int y, int z, int seed) {
            // Multiply-add mixing with int wrap-around, then two xor-shift rounds; the same four
            // inputs always give the same hash.
            int h = x * 374761393 + y * 668265263 + z * 1440662683 + seed * 1442695041;
            h = (h ^ h >>> 13) * 1274126177;
            return h ^ h >>> 16;
        }

        static double h01(int x, int y, int z, int seed) {
            // The low 24 bits scaled to 0..1; 0xffffff maps to exactly 1.
            return (ih(x, y, z, seed) & 0xffffff) / 1.6777215E07;
        }

        // smoothed 2D value noise in [0, 1]
        static double vnoise2(double x, double y, int seed) {
            // floor rather than a cast, so negative coordinates land in the correct cell.
            int xi = (int) Math.floor(x);
            int yi = (int) Math.floor(y);
            double fx = x - xi;
            double fy = y - yi;
            // Smoothstep weights give the blend zero slope at the cell edges.
            fx = fx * fx * (3.0 - 2.0 * fx);
            fy = fy * fy * (3.0 - 2.0 * fy);
            double a = h01(xi, yi, 0, seed);
            double b = h01(xi + 1, yi, 0, seed);
            double c = h01(xi, yi + 1, 0, seed);
            double d = h01(xi + 1, yi + 1, 0, seed);
            // A bilinear blend of four corner values in [0, 1], so the result stays in [0, 1].
            return (a + (b - a) * fx) * (1.0 - fy) + (c + (d - c) * fx) * fy;
        }
    }

    /**
     * Relief profile for the ABSOLUTE suit style.
     */
    static final class PAbsolute extends Profile {

        // Limb side ids.
        static final int S_ARM_OUTER = 1, S_ARM_FRONT = 2, S_ARM_INNER = 3, S_ARM_BACK = 4;
        static final int S_LEG_OUTER = 5, S_LEG_FRONT = 6, S_LEG_INNER = 7, S_LEG_BACK = 8;

        /** Flame band range along the arms and legs. */
        static final double ARM_LAVA0 = 7.2, ARM_LAVA1 = 9.9;
        /**
         * The flame band runs over rows 7.35..11.6 on the legs and 7.2..9.9 on the arms.
         */
        static final double LEG_LAVA0 = 7.35, LEG_LAVA1 = 11.6;

        /**
         * Torso rows above this line use the upper-body zones and rows below it the hip zones.
         */
        static final double DBT = 7.75;   // waist line on the torso

        /** Shield outline points. */
        static final float[][] SHIELD_ABS = {
                {2.495f, 1.2f}, {5.505f, 1.2f}, {6.15f, 2.05f},
                {4.0f, 4.35f}, {1.85f, 2.05f}};

        /**
         * Pole (4, 2.3665), plate height 0.1, bevel 1/16, wall cards inset by 0.085 and 0.135,
         * cover rect s 1.75..6.25 and t 1.1..4.45, no flat walls.
         */
        PAbsolute() {
            super(SuitStyle.ABSOLUTE, SHIELD_ABS,
                    4, 2.3665f, 0.1f, 1 / 16f, 0.085f, 0.135f,
                    new float[]{1.75f, 6.25f, 1.1f, 4.45f},
                    false);
            this.glow = new float[2][3][];
            for (int si = 0; si < 2; si++) {
                boolean slim = si == 1;
                // The chest slot holds two rects of four floats; on slim models each rect's uMax
                // is 2 lower.
                this.glow[si][0] = new float[]{40, slim ? 54 : 56, 25.75f, 29.88f,
                        32, slim ? 46 : 48, 57.75f, 61.88f};
                // The legs slot holds one rect, the same for both widths.
                this.glow[si][1] = new float[]{21, 27, 28.44f, 30.94f};
                // The boots slot holds two rects, one per leg's skin area.
                this.glow[si][2] = new float[]{
                        0, 16, 26.44f, 31.66f,
                        16, 32, 58.44f, 63.66f};
            }
            // One rect used while the emblem plate is laid.
            this.glowPlate = new float[]{22.78f, 25.88f, 21.38f, 23.84f};
        }

        // Arms keep a fixed inset down to t = 10; the torso has none; legs follow legSink.
        @Override
        float band(int part, float t) {
            if (part == 1 || part == 2) {
                // Same 0.04 arm ring as the 2025 style, fading out between rows 10 and 10.15.
                return t <= 10f ? 0.04f : 0.04f * ramp(t, 10.15f, 10f);
            }
            if (part == 0) {
                return 0f;
            }
            // Legs keep only the hip sink, without the 2025 shell step.
            return legSink(t);
        }

        // Legs get a raised kind-1 cap and a sunken one otherwise; arms a small kind-0 cap.
        @Override
        float cap(int part, int kind) {
            if (part == 3 || part == 4) {
                // Leg bottoms rise 0.06, lower than the 2025 style's 0.16.
                return kind == 1 ? 0.06f : -0.04f;
            }
            if (kind == 0 && (part == 1 || part == 2)) {
                return 0.04f;
            }
            return 0f;
        }

        @Override
        float local(int part, int kind, float s, float t, float w, float h) {
            // Torso faces use the double-precision zone fields, cast back to float.
            if (part == 0) {
                return switch (kind) {
                    case 2 -> (float) side(s, t);
                    case 3 -> (float) front(s, t);
                    case 4 -> (float) side(4.0 - s, t);
                    case 5 -> (float) back(s, t);
                    default -> 0f;   // other torso faces stay flat
                };
            }
            if (part == 1 || part == 2) {
                boolean left = part == 2;
                // On part 2, s is measured from the far edge so one arm field serves both arms.
                float sx = left ? w - s : s;
                return (float) arm(limbKind(kind, left), sx, t, w);
            }
            boolean left = part == 4;
            float sx = left ? w - s : s;
            return (float) leg(limbKind(kind, left), sx, t);
        }

        // ---- Collar: front edge dips toward the sides, back edge is flat ---------------

        static double collar(double x, double t, boolean front) {
            // Same bounds as the 2025 collar: nothing outside s 1.6..6.4 or above row 0.05.
            if (t <= 0.05 || x <= 1.6 || x >= 6.4) {
                return 0;
            }
            double yb = 0.65;
            if (front) {
                double u = PH.clamp((x - 4.0) * 0.5, -1, 1);
                double u2 = u * u;
                // Front neckline: 0.86 at the centre and 0.86 - 0.2 - 0.11 = 0.55 at s = 2 or 6;
                // the back stays at 0.65.
                yb = 0.86 - 0.2 * u2 - 0.11 * u2 * u2;
            }
            if (t >= yb) {
                return 0;
            }
            return 0.24 * PH.smooth((t - 0.05) / 0.25) * PH.smooth((yb - t) / 0.25)
                    * PH.smooth((x - 1.6) / 0.5) * PH.smooth((6.4 - x) / 0.5);
        }

        // ---- Chest: pectorals -----------------------------------------------------------

        // m = distance from the body midline; nothing rises within 0.45 of it.
        static double pecs(double m, double t) {
            if (m <= 0.45) {
                return 0;
            }
            double line = PH.lineY(PEC, m);
            if (t >= line) {
                return 0;
            }
            // Chest bump 0.24 high at m = 1.95, t = 2.85, cut at the PEC line with a 0.45 fade.
            return 0.24 * PH.gauss((m - 1.95) / 1.45, (t - 2.85) / 1.3)
                    * PH.smooth((line - t) / 0.45) * PH.smooth((m - 0.45) / 0.6) * PH.smooth(t / 0.9);
        }

        /**
         * Lower chest edge in (m, t), sorted by m for lineY; it peaks at 4.58 near m = 1.6.
         */
        static final double[][] PEC = {{0.0, 4.0}, {0.5, 4.28}, {1.0, 4.48}, {1.6, 4.58},
                {2.2, 4.52}, {2.8, 4.3}, {3.3, 4.0}, {3.7, 3.72}, {4.0, 3.55}};

        // ---- Stomach: 2 x 3 ab pillows --------------------------------------------------

        static double abs(double x, double t) {
            // x is the raw column here rather than the mirrored m, so the six pillows are laid out
            // across the whole face.
            if (t <= 4.55 || t >= 7.62 || x <= 2.1 || x >= 5.9) {
                return 0;
            }
            // A flat panel plus the strongest of the six pillows.
            double panel = 0.025 * PH.smooth((x - 2.1) / 0.25) * PH.smooth((5.9 - x) / 0.25)
                    * PH.smooth((t - 4.55) / 0.25) * PH.smooth((7.62 - t) / 0.12);
            // The maximum over the pillows keeps adjacent pads from stacking; at a pad's centre
            // the total is 0.025 + 0.075 = 0.1.
            double pad = 0;
            for (double[] cx : ABS_X) {
                for (double[] cy : ABS_Y) {
                    pad = Math.max(pad, PH.pillow(x, t, cx[0], cx[1], cy[0], cy[1]));
                }
            }
            return panel + 0.075 * pad;
        }

        /**
         * Two pillow columns either side of s = 4, with a 0.28 gap between them.
         */
        static final double[][] ABS_X = {{2.25, 3.86}, {4.14, 5.75}};
        /**
         * Three pillow rows with small gaps between them.
         */
        static final double[][] ABS_Y = {{4.68, 5.55}, {5.63, 6.52}, {6.6, 7.52}};

        // ---- Obliques -------------------------------------------------------------------

        static double obliques(double m, double t) {
            // Side swell whose centre line drifts from m = 1.25 at row 4.6 to 1.5 at row 7.6.
            if (m <= 0.65 || t <= 4.4 || t >= 7.62) {
                return 0;
            }
            double cx = 1.25 + 0.25 * (t - 4.6) / 3.0;
            return 0.06 * PH.gauss((m - cx) / 0.45, (t - 6.0) / 1.1)
                    * PH.smooth((m - 0.65) / 0.35) * PH.smooth((7.62 - t) / 0.4) * PH.smooth((t - 4.4) / 0.4);
        }

        // ---- Hip zone below the waist (t > 7.75) ----------------------------------------

        static double lower(double x, double m, double t) {
            // Only below the waist line; belly and hip bumps add together.
            if (t <= DBT) {
                return 0;
            }
            // Belly swell 0.045 high centred at s = 4, t = 8.9, faded in below the waist and out
            // by row 11.3.
            double belly = 0.045 * PH.gauss((x - 4.0) / 1.25, (t - 8.9) / 1.0)
                    * PH.smooth((t - DBT - 0.05) / 0.5) * PH.smooth((11.3 - t) / 0.6)
                    * PH.smooth((m - 0.65) / 0.5);
            double hip = m <= 0.65 ? 0 : 0.04 * PH.gauss((m - 1.05) / 0.4, (t - 8.45) / 0.55)
                    * PH.smooth((m - 0.65) / 0.3) * PH.smooth((t - DBT) / 0.35);
            return belly + hip;
        }

        // ---- Front: upper torso above the waist, hips below -----------------------------

        static double front(double x, double t) {
            // Above the waist the collar, pecs, abs and obliques add together; below it only the
            // hip zone applies.
            double m = Math.min(x, 8 - x);
            if (t < DBT) {
                return collar(x, t, true) + pecs(m, t) + abs(x, t) + obliques(m, t);
            }
            return lower(x, m, t);
        }

        // ---- Back: traps, shoulder blades, lats and spinal erectors ---------------------

        static double back(double x, double t) {
            // Above the waist: collar, traps, shoulder blades, lats and spine ridges add together.
            double m = Math.min(x, 8 - x);
            if (t < DBT) {
                double traps = 0.06 * PH.gauss((x - 4.0) / 1.4, (t - 1.6) / 0.85)
                        * PH.smooth(t / 0.8) * PH.smooth((m - 0.65) / 0.4);
                double scap = 0.11 * PH.gauss((m - 2.35) / 1.15, (t - 2.75) / 1.1)
                        * PH.smooth((m - 0.45) / 0.6) * PH.smooth(t / 0.9) * PH.smooth((5.4 - t) / 0.6);
                double lats = 0.09 * PH.gauss((m - 1.35) / 0.75, (t - 4.9) / 1.5)
                        * PH.smooth((m - 0.65) / 0.35) * PH.smooth((7.6 - t) / 0.4) * PH.smooth(t / 1.5);
                double erect = 0.04 * PH.gauss((m - 3.4) / 0.45, (t - 6.2) / 1.1) * PH.smooth((7.62 - t) / 0.3);
                return collar(x, t, false) + traps + scap + lats + erect;
            }
            // Below the waist: one seat bump 0.10 high at m = 2.2, t = 10.2.
            return 0.10 * PH.gauss((m - 2.2) / 1.35, (t - 10.2) / 1.25)
                    * PH.smooth((t - DBT - 0.05) / 0.6) * PH.smooth((12 - t) / 0.45)
                    * PH.smooth((m - 0.65) / 0.4);
        }

        // ---- Side: lats and obliques above the waist, hip below -------------------------

        static double side(double x, double t) {
            // The side field is multiplied by window(x, 4), so it reaches 0 at both edges where
            // the front and back meet it.
            double wx = PH.window(x, 4);
            if (wx == 0) {
                return 0;
            }
            double h;
            if (t < DBT) {
                double lat = 0.04 * PH.gauss((x - 1.2) / 0.7, (t - 4.8) / 1.4);
                double obl = 0.04 * PH.gauss((x - 2.7) / 0.8, (t - 6.6) / 0.9);
                // Lat and oblique bumps fade out before row 7.62 and in from row 0.
                h = (lat + obl) * PH.smooth((7.62 - t) / 0.4) * PH.smooth(t / 1.0);
            } else {
                h = 0.05 * PH.gauss((x - 1.6) / 1.0, (t - 10.0) / 1.2)
                        * PH.smooth((t - DBT) / 0.5) * PH.smooth((12 - t) / 0.5);
            }
            return h * wx;
        }

        // ---- Arms ----------------------------------------------------------------------

        static double arm(int k, double x, double t, double w) {
            // Limb kinds as in armLocal; the flame band adds on top of every side, with a seed per
            // side.
            switch (k) {
                case 0:
                    // Top dome 0.26, as in the 2025 style.
                    return 0.26 * PH.window(x, w) * PH.window(t, 4);
                case 3:
                case 5: {
                    boolean front = k == 3;
                    double win = PH.window(x, w);
                    double h = 0;
                    if (t < 4.4) {
                        h += 0.10 * PH.gauss((x - (front ? 0.25 : 0.75) * w) / 1.1,
                                (t - (front ? 1.8 : 1.6)) / 1.3) * PH.window(t, 4.4);
                    }
                    if (t < 5.9) {
                        h += (front ? 0.12 : 0.09) * PH.gauss((x - 0.5 * w) / (0.45 * w),
                                (t - (front ? 4.3 : 3.9)) / (front ? 1.15 : 1.3))
                                * PH.smooth((5.9 - t) / 0.6) * PH.smooth(t / 1.2);
                    }
                    // The flame band is not faded by the edge window.
                    return h * win + lava(front ? 2 : 4, x, t, w, ARM_LAVA0, ARM_LAVA1);
                }
                case 6: {
                    double h = 0;
                    if (t < 4.6) {
                        h += 0.18 * PH.gauss((x - 2.0) / 1.6, (t - 1.6) / 1.5) * PH.window(x, 4) * PH.window(t, 4.6);
                    }
                    if (t > 3.0 && t < 5.9) {
                        h += 0.05 * PH.gauss((x - 1.2) / 0.8, (t - 4.4) / 1.0) * PH.window(x, 4)
                                * PH.smooth((5.9 - t) / 0.5) * PH.smooth((t - 3.0) / 0.5);
                    }
                    // Outer side: shoulder bump and a lower band, plus flames with seed 1.
                    return h + lava(1, x, t, 4, ARM_LAVA0, ARM_LAVA1);
                }
                case 7:
                    // The inner side carries only the flame band.
                    return lava(3, x, t, 4, ARM_LAVA0, ARM_LAVA1);
                default:
                    return 0;
            }
        }

        // ---- Legs ----------------------------------------------------------------------

        static double leg(int k, double x, double t) {
            // Front thigh swell, quad ridge and knee bump, on a 3.3-wide window; flames run to
            // 3.28.
            switch (k) {
                case 3: {
                    double h = 0;
                    // The three front bumps are only added above row 6 and inside s < 3.3.
                    if (t < 6.0 && x < 3.3) {
                        double wq = PH.window(x, 3.3);
                        h += 0.08 * PH.gauss((x - 1.9) / 1.1, (t - 2.4) / 1.7) * PH.smooth(t / 0.6) * PH.smooth((5.0 - t) / 0.8);
                        h += 0.06 * PH.gauss((x - 2.6) / 0.45, (t - 4.5) / 0.55) * PH.smooth((6.0 - t) / 0.4);
                        h += 0.05 * PH.gauss((x - 1.85) / 0.75, (t - 5.1) / 0.55) * PH.smooth((5.95 - t) / 0.3);
                        h *= wq;
                    }
                    return h + lava(6, x, t, 3.28, LEG_LAVA0, LEG_LAVA1);
                }
                case 6: {
                    double h = t < 6.0 ? 0.05 * PH.gauss((x - 2.3) / 1.0, (t - 2.6) / 1.8)
                            * PH.window(x, 4) * PH.smooth(t / 0.6) * PH.smooth((6.0 - t) / 0.6) : 0;
                    return h + lava(5, x, t, 4, LEG_LAVA0, LEG_LAVA1);
                }
                case 5: {
                    double h = 0;
                    // The back field starts at s = 0.72, and its flames are shifted by 0.72 to
                    // match.
                    if (t < 6.0 && x > 0.72) {
                        h = 0.06 * PH.gauss((x - 2.3) / 0.9, (t - 2.6) / 1.8)
                                * PH.smooth((x - 0.72) / 0.5) * PH.smooth((4.0 - x) / 0.5) * PH.smooth(t / 0.6) * PH.smooth((5.8 - t) / 0.5);
                    }
                    return h + (x > 0.72 ? lava(8, x - 0.72, t, 3.28, LEG_LAVA0, LEG_LAVA1) : 0);
                }
                case 7:
                    // The inner side carries only the flame band.
                    return lava(7, x, t, 4, LEG_LAVA0, LEG_LAVA1);
                default:
                    return 0;
            }
        }

        // ---- Flame band: 2D value noise thresholded into patches -----------------------

        static double lava(int seed, double x, double t, double w, double t0, double t1) {
            // Zero outside the band rows and outside the face's width.
            if (t <= t0 || t >= t1 || x <= 0 || x >= w) {
                return 0;
            }
            // Each face passes its own seed, which shifts both the x input and the hash seed, so
            // adjacent faces get different patterns.
            double n = PH.vnoise2(x * 1.7 + seed * 3.1, t * 1.7, 977 + seed);
            // Noise below 0.45 gives 0 and from 0.8 the full 0.035, faded over 0.4 and 0.3 at the
            // band ends and over 0.35 at the side edges.
            return 0.035 * PH.smooth((n - 0.45) / 0.35) * PH.smooth((t - t0) / 0.4)
                    * PH.smooth((t1 - t) / 0.3)
                    * PH.smooth(x / 0.35) * PH.smooth((w - x) / 0.35);
        }

        @Override
        Block[][][] grid(boolean slim) {
            Block[][][] b = new Block[5][6][];

            // ---- torso ---------------------------------------------------------------
            float[] whole4 = of(0, 4), whole8 = of(0, 8);
            // Half-texel columns near the edges and quarter-texel columns through the pecs and
            // abs.
            float[] colsF = merge(0, 8, of(0.5f, 0.65f, 1, 1.5f, 6.5f, 7, 7.35f, 7.5f),
                    range(1.75f, 6.25f, 0.25f));
            // Collar knots, then quarter-texel rows from 3 down to the waist, plus 5.875 and 6.125
            // either side of the bend row.
            float[] rowsF = merge(0, 7.75f, of(0.05f, 0.3f, 0.55f, 0.7f, 0.86f, 1, 1.5f, 2, 2.5f),
                    range(3, 7.75f, 0.25f), of(5.875f, 6.125f));
            float[] colsB = merge(0, 8, range(0, 8, 0.5f), of(0.65f, 7.35f));
            float[] rowsB = merge(0, 7.75f, of(0.05f, 0.3f, 0.65f), range(1, 7.5f, 0.5f),
                    of(5.875f, 6.125f));
            // Half-texel rows below the waist, shared by the front, back and sides.
            float[] backLower = merge(7.75f, 12, range(8, 12, 0.5f), of(10.5f));
            float[] colsS = merge(0, 4, range(0, 4, 0.5f), of(0.8f, 3.2f));
            float[] rowsS = merge(0, 7.75f,
                    range(0, 4, 1f),
                    range(4, 7.5f, 0.5f), of(5.875f, 6.125f));

            b[0][3] = new Block[]{block(0, 7.75f, colsF, rowsF), block(7.75f, 12, colsB, backLower)};
            b[0][5] = new Block[]{block(0, 7.75f, colsB, rowsB), block(7.75f, 12, colsB, backLower)};
            b[0][2] = new Block[]{block(0, 7.75f, colsS, rowsS), block(7.75f, 12, colsS, backLower)};
            // Both torso sides share one block list, since side(4 - s) only mirrors the field.
            b[0][4] = b[0][2];
            b[0][0] = new Block[]{block(0, 4, whole8, of())};
            b[0][1] = new Block[]{block(0, 4, whole8, of())};

            // ---- arms ----------------------------------------------------------------
            float w = slim ? 3 : 4;
            float[] fine = range(0, w, w / 8f);
            float[] lavaW = range(0, w, w / 6f);
            // Sixths of the 4-wide outer face, for the flame band.
            float[] lava4 = range(0, 4, 0.6666667f);
            float[] half4 = range(0, 4, 0.5f);
            float[] shoulderRows = merge(0, 6, range(0, 5.5f, 0.5f), of(5.875f));
            // Five rows across the flame band, 7.2 to 9.9 in steps of 0.675, plus the arm ring's
            // fade knots.
            float[] lowerArm = merge(6, 12, of(6.125f, 10, 10.15f), range(7.2f, 9.9f, 0.675f));

            float[] innerCols = of(0, 1, 3, 4);
            Block[] outer = {block(0, 6, half4, shoulderRows), block(6, 12, lava4, lowerArm)};
            Block[] frontBack = {block(0, 6, fine, shoulderRows),
                    block(6, 12, lavaW, lowerArm)};
            Block[] inner = {block(0, 6, innerCols, shoulderRows),
                    block(6, 12, merge(0, 4, range(0, 4, 1f), innerCols), lowerArm)};

            for (int part : new int[]{1, 2}) {
                b[part][0] = new Block[]{block(0, 4, fine, range(0, 4, 0.5f))};
                b[part][1] = new Block[]{block(0, 4, of(0, w), of())};
                b[part][3] = frontBack;
                b[part][5] = frontBack;
                b[part][part == 1 ? 2 : 4] = outer;
                b[part][part == 1 ? 4 : 2] = inner;
            }

            // ---- legs ----------------------------------------------------------------
            float[] legRows = merge(0, 6.25f, new float[][]{of(0.62f, 1, 2, 3, 4, 4.4f, 4.65f,
                    4.9f, 5.15f, 5.4f, 5.65f, 5.875f, 6, 6.125f)});
            // Seven rows across the leg flame band, 7.35 to 11.6.
            float[] bootRows = merge(6.25f, 12, new float[][]{range(7.35f, 11.6f, 0.7083f)});
            // 3.28 is where the front face's flame band ends.
            float[] frontCols = of(0, 0.5f, 1, 1.5f, 2, 2.5f, 3, 3.28f, 4);
            float[] backCols = of(0, 0.72f, 1.22f, 1.72f, 2.22f, 2.72f, 3.22f, 3.72f, 4);
            // Seven columns across the front flame band, 0..3.28.
            float[] shinFront = merge(0, 4, new float[][]{range(0, 3.28f, 0.5466667f)});
            // Back-face flame columns starting at 0.72, where the back field begins.
            float[] shinBack = merge(0, 4, new float[][]{range(0.72f, 4, 0.5466667f)});

            Block[] front = {block(0, 6.25f, frontCols, legRows),
                    block(6.25f, 12, shinFront, bootRows)};
            Block[] back = {block(0, 6.25f, backCols, legRows),
                    block(6.25f, 12, shinBack, bootRows)};
            Block[] outerLeg = {block(0, 6.25f, range(0, 4, 1f), legRows),
                    block(6.25f, 12, lava4, bootRows)};
            Block[] innerLeg = {block(0, 6.25f, innerCols, legRows),
                    block(6.25f, 12, merge(0, 4, range(0, 4, 1f), innerCols), bootRows)};

            for (int part : new int[]{3, 4}) {
                b[part][0] = new Block[]{block(0, 4, whole4, of())};
                b[part][1] = new Block[]{block(0, 4, whole4, of())};
                b[part][3] = front;
                b[part][5] = back;
                b[part][2] = part == 3 ? outerLeg : innerLeg;
                b[part][4] = part == 3 ? innerLeg : outerLeg;
            }
            return b;
        }
    }

    /**
     * Black suit profile: collar, pecs, abs, obliques and clasp on the torso front, traps,
     * scapulae and lats on the back, serratus on the sides, arm and leg forms, and the
     * sculpt block grid.
     */
    static final class PBlack extends Profile {

        /**
         * Pole (4, 2.3945), plate height 0.12, bevel 0.0625, wall cards inset by 0.085 and 0.135,
         * cover rect s 1.9..6.1 and t 1.15..4.5, no flat walls; glow stays null, so this style
         * never glows.
         */
        PBlack() {
            super(
                    SuitStyle.BLACK,
                    SHIELD_BLACK,
                    4f, 2.3945f,
                    0.12f, 0.0625f, 0.085f, 0.135f,
                    new float[] { 1.9f, 6.1f, 1.15f, 4.5f },
                    false);
        }

        /**
         * Seven-point outline with two corners clipped at the top.
         */
        static final float[][] SHIELD_BLACK = {
                { 2.8f, 1.25f }, { 5.2f, 1.25f }, { 5.78f, 1.47f },
                { 6f, 2.04f }, { 4f, 4.4f }, { 2f, 2.04f }, { 2.22f, 1.47f },
        };
        @Override float band(int part, float t) {
            if (part == 1 || part == 2) {
                // Arms: 0.04 holds up to t=10, then ramps off by 10.15; the cuff rings add on top.
                float cut = t <= 10.0f ? 0.04f : 0.04f * ramp(t, 10.15f, 10.0f);
                // Each pair in CUFF is one ring, 0.06 on its plateau with 0.06 ramps; at t = 8.5
                // the first ring adds 0.06, for a total of 0.10.
                for (int i = 0; i < CUFF.length; i += 2)
                    cut += 0.06f * lplat(t, CUFF[i], CUFF[i] + 0.06f, CUFF[i + 1] - 0.06f, CUFF[i + 1]);
                return cut;
            }
            if (part == 3 || part == 4) {
                // Legs: the hip sink, a step to 0.05 over 0.06 at BOOT_SEAM and a step to 0.09 at
                // WELT.
                if (t < 0.62f) return legSink(t);
                if (t <= BOOT_SEAM) return 0f;
                if (t < BOOT_SEAM + 0.06f) return 0.05f * (t - BOOT_SEAM) / 0.06f;
                if (t <= WELT) return 0.05f;
                if (t < WELT + 0.06f) return 0.05f + 0.04f * (t - WELT) / 0.06f;
                return 0.09f; // welt: held step
            }
            // The torso carries no ring in this style.
            return 0f;
        }
        /**
         * Four rings as (start, end) pairs, each 0.34 long with 0.06 gaps between them.
         */
        static final float[] CUFF = { 8.32f, 8.66f, 8.72f, 9.06f, 9.12f, 9.46f, 9.52f, 9.86f };
        static final float BOOT_SEAM = 8.6f; // boot body -> welt
        static final float WELT = 11.5f; // boot -> hem welt
        @Override float cap(int part, int kind) {
            // Leg bottoms rise 0.09, matching the welt's held step so the sole meets the ring.
            if (part == 3 || part == 4) return kind == 1 ? 0.09f : -0.04f;
            if (kind == 0 && (part == 1 || part == 2)) return 0.04f;
            return 0f;
        }

        @Override float local(int part, int kind, float s, float t, float w, float h) {
            return switch (part) {
                // Torso zones use the double fields; the left side reads s mirrored.
                case 0 -> switch (kind) { // torso
                    case 3 -> (float) front(s, t);
                    case 5 -> (float) back(s, t);
                    case 2 -> (float) side(s, t);
                    case 4 -> (float) side(4.0 - s, t); // mirrored side card
                    default -> 0f;
                };
                case 1, 2 -> {
                    boolean left = part == 2;
                    yield (float) arm(limbKind(kind, left), left ? w - s : s, t, w);
                }
                default -> {
                    boolean left = part == 4;
                    yield (float) leg(limbKind(kind, left), left ? w - s : s, t);
                }
            };
        }

        // ---- Field helpers ----

        /** Raised collar band along the top edge of the torso front and back. */
        static double collar(double x, double t, boolean front) {
            // Nothing outside s 1.6..6.4 or above row 0.05.
            if (t <= 0.05 || x <= 1.6 || x >= 6.4) return 0;
            double yb;
            if (front) {
                double u = PH.clamp((x - 4) * 0.5, -1, 1);
                double u2 = u * u;
                yb = 0.8 - 0.22 * u2 - 0.08 * u2 * u2; // 0.8 at the center, 0.5 at the edges
            } else yb = 0.65;
            if (t >= yb) return 0;
            return 0.20 * PH.smooth((t - 0.05) / 0.22) * PH.smooth((yb - t) / 0.20)
                    * PH.smooth((x - 1.6) / 0.5) * PH.smooth((6.4 - x) / 0.5);
        }

        /** Lower pec edge, as {m, t} points. */
        static final double[][] PEC = { {0, 3.95}, {0.5, 4.25}, {1, 4.45}, {1.6, 4.55},
                {2.2, 4.5}, {2.8, 4.28}, {3.3, 3.98}, {3.7, 3.70}, {4, 3.55} };
        /**
         * Pipe line in (m, t), sorted by t for lineX, curving outward from m = 1.55 at the chest
         * to 3.72 at the waist; the ab panel lies outside it.
         */
        static final double[][] PIPE = { {1.55, 4.52}, {1.72, 5.20}, {1.95, 5.95},
                {2.28, 6.70}, {2.85, 7.35}, {3.72, 7.75} };
        /** Ab pillow rows. */
        static final double[][] ABS_Y = { {4.80, 5.55}, {5.70, 6.50}, {6.65, 7.45} }; // {t0, t1}
        /**
         * Waist line separating the upper torso from the clasp and lower zones.
         */
        static final double DBT = 7.75;

        /**
         * Three short ribbons, each rising 0.38 in t over 0.62 in m.
         */
        static final double[][][] SERRATUS = {
            { {0.68, 4.05}, {1.30, 4.43} },
            { {0.68, 4.45}, {1.30, 4.83} },
            { {0.68, 4.85}, {1.30, 5.23} },
        };

        static double pecs(double m, double t) {
            if (m <= 0.45) return 0;
            double line = PH.lineY(PEC, m);
            if (t >= line) return 0;
            // Chest bump 0.20 high at m = 1.95, t = 2.9, cut at the PEC line with a sharper 0.30
            // fade.
            return 0.20 * PH.gauss((m - 1.95) / 1.40, (t - 2.90) / 1.25)
                    * PH.smooth((line - t) / 0.30) * PH.smooth((m - 0.45) / 0.6) * PH.smooth(t / 0.9);
        }
        /**
         * The pipe's m at row t; the abs and obliques both take it as their boundary.
         */
        static double pipeM(double t) {
            return PH.lineX(PIPE, t);
        }
        /** Ab panel outside the pipe line plus three rows of pillows. */
        static double abs(double m, double t) {
            // The panel starts 0.05 past the pipe and reaches full 0.035 over the next 0.15; the
            // pillows run from pipe + 0.16 to m = 3.91, so their inner edge follows the pipe row
            // by row.
            if (t <= 4.6 || t >= 7.62) return 0;
            double pm = pipeM(t);
            if (m <= pm) return 0;
            double panel = 0.035 * PH.smooth((m - pm - 0.05) / 0.15)
                    * PH.smooth((t - 4.6) / 0.2) * PH.smooth((7.62 - t) / 0.12);
            double pad = 0;
            for (double[] cy : ABS_Y)
                pad = Math.max(pad, PH.pillow(m, t, pm + 0.16, 3.91, cy[0], cy[1]));
            return panel + 0.08 * pad;
        }
        /** Oblique swell between the flank and the pipe, plus three serratus ribbons. */
        static double obliques(double m, double t) {
            // Between the flank and the pipe: the swell centres 55% of the way from m = 0.65 to
            // the pipe, with a width of at least 0.20.
            if (m <= 0.65 || t <= 4.0 || t >= 7.62) return 0;
            double pm = pipeM(t);
            double cx = 0.65 + 0.55 * (pm - 0.65);
            double h = 0.05 * PH.gauss((m - cx) / Math.max(0.20, 0.42 * (pm - 0.65)), (t - 6.2) / 1.0)
                * PH.smooth((m - 0.65) / 0.3) * PH.smooth((pm - 0.08 - m) / 0.15)
                * PH.smooth((7.62 - t) / 0.35) * PH.smooth((t - 4.9) / 0.4);
            for (double[][] seg : SERRATUS) {
                // Each ribbon is a cos² ridge of half-width 0.13; cos(π · 0.13 / 0.26)² = 0, so it
                // meets the surface without a step.
                double d = PH.segDist(seg, m, t);
                if (d < 0.13) {
                    h += 0.035 * PH.sq(Math.cos(Math.PI * d / 0.26))
                            * PH.smooth((m - 0.65) / 0.12);
                }
            }
            return h;
        }

        /** Belt clasp: plate and bar with a shallow center groove. */
        static double clasp(double x, double t) {
            // Plate 0.12 and bar 0.06 take the maximum, and the groove cuts 0.03 from the centre;
            // the groove lies inside the plate, so its floor is 0.09.
            double rect = PH.lplat(x, 3.68, 3.74, 4.26, 4.32)
                    * PH.lplat(t, 7.86, 7.92, 8.34, 8.40);
            double bar = PH.lplat(x, 3.25, 3.30, 4.70, 4.75)
                    * PH.lplat(t, 7.98, 8.02, 8.22, 8.26);
            double h = Math.max(0.12 * rect, 0.06 * bar)
                    - 0.030 * PH.lplat(x, 3.80, 3.84, 4.16, 4.20)
                    * PH.lplat(t, 7.98, 8.02, 8.22, 8.26);
            // The floor at 0 keeps the groove from dipping below the surface where the plate and
            // bar are absent.
            return Math.max(0, h);
        }

        /**
         * Above the waist the collar, pecs, abs and obliques add together; below it the clasp and
         * an apron crown.
         */
        static double front(double x, double t) {
            double m = Math.min(x, 8 - x);
            if (t < 7.75)
                return collar(x, t, true) + pecs(m, t) + abs(m, t) + obliques(m, t);
            // Lower front: clasp plus a shallow apron crown.
            double h = clasp(x, t);
            // Apron crown 0.035 high at s = 4, t = 9.4, fading in 0.3 below the waist.
            h += 0.035 * PH.gauss((x - 4) / 1.2, (t - 9.4) / 0.9)
                    * PH.smooth((t - 7.75 - 0.3) / 0.4) * PH.smooth((11.6 - t) / 0.4)
                    * PH.smooth((m - 0.65) / 0.5);
            return h;
        }

        static double back(double x, double t) {
            double m = Math.min(x, 8 - x);
            // Below the waist only the lower-back crown applies.
            if (t >= 7.75)
                return 0.08 * PH.gauss((m - 2.2) / 1.3, (t - 10.3) / 1.2)
                        * PH.smooth((t - 7.75 - 0.6) / 0.5) * PH.smooth((12 - t) / 0.45)
                        * PH.smooth((m - 0.65) / 0.4); // lower back crown
            // Upper back: traps inside the diamond, shoulder blades and lats.
            double diamond = PH.convexSd(DIAMOND_PLANES, x, t);
            // smooth(-diamond / 0.2) is 0 outside the diamond and full 0.2 inside its edge, giving
            // the traps a flat top.
            double traps = 0.06 * PH.smooth(-diamond / 0.2) * PH.smooth((m - 0.65) / 0.3);
            double scap = 0.10 * PH.gauss((m - 2.3) / 1.0, (t - 2.8) / 1.0) * PH.smooth((m - 0.45) / 0.6) * PH.smooth(t / 0.9) * PH.smooth((5.2 - t) / 0.6);
            double lats = 0.07 * PH.gauss((m - 1.35) / 0.75, (t - 5.0) / 1.4) * PH.smooth((m - 0.65) / 0.35) * PH.smooth((7.6 - t) / 0.4) * PH.smooth(t / 1.5);
            return collar(x, t, false) + traps + scap + lats;
        }
        static double side(double x, double t) {
            double wx = PH.window(x, 4);
            if (wx == 0) return 0;
            // Upper: serratus rungs and a flank boss; lower: a shallow crown.
            double h = 0;
            // Above the waist: three ribbon rungs and a flank boss; below it a shallow crown.
            if (t < 7.75) {
                for (double[][] seg : SIDE_SERRATUS) {
                    double d = PH.segDist(seg, x, t);
                    // Rungs of half-width 0.14, with cos² reaching 0 at the edge.
                    if (d < 0.14)
                        h += 0.035 * PH.sq(Math.cos(Math.PI * d / 0.28));
                }
                h += 0.04 * PH.gauss((x - 2.6) / 0.8, (t - 6.6) / 0.8)
                        * PH.smooth((7.62 - t) / 0.4);
            } else {
                h += 0.04 * PH.gauss((x - 1.6) / 1.0, (t - 10.2) / 1.1)
                        * PH.smooth((t - 7.75 - 0.3) / 0.5) * PH.smooth((12 - t) / 0.5);
            }
            // All of the side field is multiplied by the edge window, so it vanishes where the
            // front and back meet it.
            return h * wx;
        }

        // Serratus rungs on the side card, as segments.
        static final double[][][] SIDE_SERRATUS = {
            { {1.6, 3.85}, {3.7, 4.30} },
            { {1.6, 4.35}, {3.7, 4.80} },
            { {1.6, 4.85}, {3.7, 5.30} },
        };

        // ---- Arm heights ----

        static double arm(int k, double x, double t, double w) {
            // Front and back shoulders use the same layout as the 2025 style, with lower bumps
            // 0.09 and 0.07 high.
            if (k == 3 || k == 5) {
                boolean front = k == 3;
                double win = PH.window(x, w), h = 0;
                if (t < 4.4) h += 0.10 * PH.gauss((x - (front ? 0.25 : 0.75) * w) / 1.1, (t - (front ? 1.8 : 1.6)) / 1.3)
                        * PH.window(t, 4.4);
                if (t < 5.9) h += (front ? 0.09 : 0.07) * PH.gauss((x - 0.5 * w) / (0.45 * w), (t - (front ? 4.4 : 4.0)) / (front ? 1.1 : 1.25)) * PH.smooth((5.9 - t) / 0.6) * PH.smooth(t / 1.2);
                return h * win;
            }
            if (k == 6) {
                double h = 0;
                // Outer side: a shoulder bump and a short band; there are no ribs in this style.
                if (t < 4.4) h += 0.16 * PH.gauss((x - 2.0) / 1.6, (t - 1.5) / 1.5) * PH.window(x, 4) * PH.window(t, 4.4);
                if (t > 3.0 && t < 5.9) h += 0.05 * PH.gauss((x - 1.15) / 0.6, (t - 4.4) / 0.9) * PH.window(x, 4) * PH.smooth((5.9 - t) / 0.5) * PH.smooth((t - 3.0) / 0.5);
                return h;
            }
            // Top dome 0.26, as in the other styles.
            if (k == 0) return 0.26 * PH.window(x, w) * PH.window(t, 4);
            return 0;
        }

        // ---- Leg heights ----

        static final double[][] KNEE_PLANES = PH.planes(new double[][] { {1.98, 4}, {2.75, 4.3},
                {3, 4.9}, {2.75, 5.5}, {1.98, 5.85}, {1.2, 5.5}, {0.95, 4.9}, {1.2, 4.3} });

        static double leg(int k, double x, double t) {
            if (k == 3) { // front: thigh swell plus knee cap
                // Front thigh field only above row 6 and inside s < 3.3.
                if (t >= 6 || x >= 3.30) return 0;
                double h = 0.06 * PH.gauss((x - 1.9) / 1.1, (t - 2.2) / 1.5)
                        * PH.smooth(t / 0.6) * PH.smooth((3.7 - t) / 0.6) * PH.window(x, 3.3);
                // Signed distance to the knee octagon; inside it a 0.045 plate with a 0.025 crown
                // centred at (1.98, 4.95).
                double sd = PH.convexSd(KNEE_PLANES, x, t);
                if (sd < 0) {
                    h += 0.045 * PH.smooth(-sd / 0.3)
                            + 0.025 * PH.gauss((x - 1.98) / 0.6, (t - 4.95) / 0.55) * PH.smooth(-sd / 0.3);
                }
                return h;
            }
            if (k == 5) { // back: hamstring above t=6, calf below
                // The back field starts at s = 0.72 and fades in over 0.5.
                if (x <= 0.72) return 0;
                double e = PH.smooth((x - 0.72) / 0.5) * PH.smooth((4 - x) / 0.5);
                double h = 0;
                // A hamstring above row 6 and a calf bump centred at row 8 below it.
                if (t < 6) h += 0.05 * PH.gauss((x - 2.3) / 0.9, (t - 2.6) / 1.8)
                        * PH.smooth(t / 0.6) * PH.smooth((5.8 - t) / 0.5);
                else h += 0.05 * PH.gauss((x - 2.35) / 0.9, (t - 8) / 1.0)
                        * PH.smooth((t - 6.4) / 0.4) * PH.smooth((10.6 - t) / 0.5);
                return h * e;
            }
            // The outer side gets a shallow thigh bump above row 6; the inner side stays flat.
            if (k == 6) return t < 6 ? 0.04 * PH.gauss((x - 2.3) / 1.0, (t - 2.6) / 1.8) * PH.window(x, 4) * PH.smooth(t / 0.6) * PH.smooth((6 - t) / 0.6) : 0;
            return 0;
        }

        // ---- Block grid ----

        static final double[][] DIAMOND_PLANES = PH.planes(new double[][] { {4, 0.7}, {5.8, 2.2}, {4, 4.7}, {2.2, 2.2} });

        @Override Block[][][] grid(boolean slim) {
            Block[][][] b = new Block[5][6][]; // [part][kind], part 0 = torso
            float[] fw4 = of(0, 4), fw8 = of(0, 8);
            // Half-texel columns at the edges and quarter-texel columns through the chest and abs.
            float[] frontCols = merge(0, 8, of(0.50f, 0.65f, 1.0f, 1.5f, 6.5f, 7.0f, 7.35f, 7.5f), range(1.75f, 6.25f, 0.25f));
            float[] frontRows = merge(0, 7.75f, of(0.05f, 0.27f, 0.50f, 0.62f, 0.80f, 1.0f, 1.5f, 2.0f, 2.5f), range(3.0f, 7.75f, 0.25f), of(5.875f, 6.125f));
            float[] backCols = merge(0, 8, range(0, 8, 0.5f), of(0.65f, 7.35f));
            // Collar knots, half-texel rows, and 5.875 and 6.125 either side of the bend row.
            float[] backRows = merge(0, 7.75f, of(0.05f, 0.27f, 0.65f, 0.70f), range(1.0f, 7.5f, 0.5f), of(5.875f, 6.125f));
            float[] sideCols = merge(0, 4, range(0, 4, 0.5f), of(0.8f, 3.2f));
            float[] sideRows = merge(0, 7.75f, range(0, 3, 1), range(3.5f, 7.5f, 0.5f), of(5.875f, 6.125f));
            float[] lowRows = merge(7.75f, 12f, range(8, 12, 1), of(10.5f));
            // Back columns plus every knot of the clasp's plate, bar and groove.
            float[] pistonCols = merge(0, 8, backCols, of(3.25f, 3.3f, 3.68f, 3.74f, 3.8f, 3.84f, 4.16f, 4.2f, 4.26f, 4.32f, 4.7f, 4.75f));
            // Whole-texel rows below the waist plus the clasp's row knots.
            float[] pistonRows = merge(7.75f, 12f, lowRows, of(7.86f, 7.92f, 7.98f, 8.02f, 8.22f, 8.26f, 8.34f, 8.4f));
            b[0][3] = new Block[] { block(0, 7.75f, frontCols, frontRows), block(7.75f, 12f, pistonCols, pistonRows) };
            b[0][5] = new Block[] { block(0, 7.75f, backCols, backRows), block(7.75f, 12f, backCols, lowRows) };
            b[0][2] = new Block[] { block(0, 7.75f, sideCols, sideRows), block(7.75f, 12f, sideCols, lowRows) };
            // Both torso sides share one block list, since side(4 - s) only mirrors the field.
            b[0][4] = b[0][2]; // side planes
            b[0][0] = new Block[] { block(0, 4, fw8, of()) };
            b[0][1] = new Block[] { block(0, 4, fw8, of()) };
            // Arm faces are 3 wide on slim models, so the arm columns scale with it.
            float OW = slim ? 3.0f : 4.0f; // arm width
            float[] armS = range(0, OW, OW / 8f);
            float[] armRows = merge(0, 6, range(0, 5.5f, 0.5f), of(5.875f));
            // Four knots per cuff ring; ring i / 2 fills slots 2i..2i + 3, so the first ring gives
            // 8.32, 8.38, 8.60, 8.66.
            float[] cuffAges = new float[CUFF.length * 2]; // the four plateau knots of each cuff ring
            for (int i = 0; i < CUFF.length; i += 2) {
                cuffAges[2 * i] = CUFF[i];
                cuffAges[2 * i + 1] = CUFF[i] + 0.06f;
                cuffAges[2 * i + 2] = CUFF[i + 1] - 0.06f;
                cuffAges[2 * i + 3] = CUFF[i + 1];
            }
            // Cuff knots plus the arm ring's fade knots at 10 and 10.15.
            float[] lowArmRows = merge(6, 12, of(6.125f, 10.0f, 10.15f), cuffAges);
            float[] innerCols = of(0, 1, 3, 4);
            Block[] outer = { block(0, 6, range(0, 4, 0.5f), armRows), block(6, 12, fw4, lowArmRows) };
            Block[] frnt  = { block(0, 6, armS, armRows), block(6, 12, of(0, OW), lowArmRows) };
            Block[] inner = { block(0, 6, innerCols, armRows), block(6, 12, innerCols, lowArmRows) };
            for (int part : new int[] { 1, 2 }) {
                b[part][0] = new Block[] { block(0, 4, armS, range(0, 4, 0.5f)) };
                b[part][1] = new Block[] { block(0, 4, of(0, OW), of()) };
                b[part][3] = frnt;
                b[part][5] = frnt;
                b[part][part == 1 ? 2 : 4] = outer;
                b[part][part == 1 ? 4 : 2] = inner;
            }
            // Whole-texel rows above the knee, quarter-texel rows through it, then the rows either
            // side of the bend row.
            float[] legRows = merge(0, 6.25f, of(0.62f, 1.0f, 2.0f, 3.0f, 3.5f),
                    range(3.95f, 5.7f, 0.25f), of(5.875f, 6.0f, 6.125f));
            // Boot rows including both knots of the seam step and of the welt step.
            float[] bootRows = merge(6.25f, 12f, of(6.4f, 7.0f, 7.5f, 8.0f, 8.4f, BOOT_SEAM, BOOT_SEAM + 0.06f,
                    9.0f, 9.5f, 10.0f, 10.6f, WELT, WELT + 0.06f));
            // Knee columns, with the inner knee edge at u = 0.95.
            float[] kneeCols = merge(0, 4, of(0.5f), range(0.95f, 3.0f, 0.25f), of(3.28f));
            // Back columns from 0.72, where the back field starts, in half-texel steps.
            float[] bootBackCols = of(0, 0.72f, 1.22f, 1.72f, 2.22f, 2.72f, 3.22f, 3.72f, 4.0f);
            range(0, 4, 0.5f);
            // Front leg: knee columns above the cut, a plain column set on the boot.
            Block[] frontLeg = { block(0, 6.25f, kneeCols, legRows), block(6.25f, 12f, fw4, bootRows) };
            Block[] backLeg = { block(0, 6.25f, of(0, 0.72f, 1.47f, 2.22f, 2.97f, 3.72f, 4.0f), legRows),
                    block(6.25f, 12f, bootBackCols, bootRows) };
            Block[] outLeg = { block(0, 6.25f, range(0, 4, 1), legRows), block(6.25f, 12f, fw4, bootRows) };
            Block[] inLeg = { block(0, 6.25f, innerCols, legRows), block(6.25f, 12f, innerCols, bootRows) };
            for (int part : new int[] { 3, 4 }) {
                b[part][0] = new Block[] { block(0, 4, fw4, of()) };
                b[part][1] = new Block[] { block(0, 4, fw4, of()) };
                b[part][3] = frontLeg;
                b[part][5] = backLeg;
                b[part][2] = part == 3 ? outLeg : inLeg;
                b[part][4] = part == 3 ? inLeg : outLeg;
            }
            return b;
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    //  The Shazam profile (lightning bolt on the chest)
    // ────────────────────────────────────────────────────────────────────────

    static final class PShazam extends Profile {
        /** Lightning-bolt outline as (x, t) points. */
        static final double[][] BOLT = {
                {2.30, 1.15},
                {5.72, 1.23},
                {5.07, 2.50},
                {6.02, 2.65},
                {3.20, 7.38},
                {2.23, 4.02},
                {1.11, 3.68}};
        /**
         * Outline rim width; plateH rises to its peak within this distance outside the bolt.
         */
        static final double RIM = 0.30;  // width of the raised band around the bolt outline
        /**
         * Waist line and the lower edge of the belt.
         */
        static final double DBT = 7.75, BELT1 = 9.05;
        /**
         * Medallion centre (4, 8.4) and radius 0.62 on the torso front.
         */
        static final double MED_X = 4, MED_Y = 8.4, MED_R = 0.62;
        static final double BR0 = 6.75, BR1 = 9.95, WELT = 11.45;

        /**
         * A 1 × 1 square around the pole; with plate false the emblem is never laid from it.
         */
        static final float[][] NO_PLATE = {
                {3.5f, 2.5f}, {4.5f, 2.5f}, {4.5f, 3.5f}, {3.5f, 3.5f}};

        /**
         * Height 0 and pole (4, 3) at the square's centre, with the cover rect equal to the
         * square.
         */
        PShazam() {
            super(SuitStyle.SHAZAM, NO_PLATE,
                    4, 3, 0, 0.0625f, 0.085f, 0.135f,
                    new float[]{3.5f, 4.5f, 2.5f, 3.5f}, false);
            // No separate breastplate: the bolt relief takes its place.
            this.plate = false;
            // Only the chest slot gets a rect; the legs and boots slots stay null, so begin leaves
            // glow off for those pieces.
            this.glow = new float[2][3][];
            for (int si = 0; si < 2; si++)
                glow[si][0] = new float[]{20.7f, 26.45f, 20.75f, 27.75f};
        }

        @Override
        float band(int part, float t) {
            if (part == 1 || part == 2) {
                // Arms: the usual 0.04 ring plus a 0.12 band over rows 6.75..9.95.
                float sl = t <= 10f ? 0.04f : 0.04f * ramp(t, 10.15f, 10f);
                return sl + 0.12f * lplat(t, 6.75f, 6.85f, 9.849999f, 9.95f);
            }
            if (part == 3 || part == 4) {
                if (t < 0.62f) return legSink(t);
                if (t <= 6.25f) return 0f;
                // Legs: a 0.10 step at 6.25..6.3125, then 0.05 more from 11.45, 0.15 in all at the
                // sole.
                return 0.10f * ramp(t, 6.25f, 6.3125f)
                        + 0.05f * ramp(t, 11.45f, 11.5125f);
            }
            // Torso: a 0.03 belt ring over rows 7.75..9.05.
            return 0.03f * lplat(t, 7.75f, 7.8125f, 8.9875f, 9.05f);
        }

        @Override
        float cap(int part, int kind) {
            // Leg bottoms rise 0.15, matching the 0.15 ring at the sole.
            if (part == 3 || part == 4) return kind == 1 ? 0.15f : -0.04f;
            return (kind == 0 && (part == 1 || part == 2)) ? 0.04f : 0f;
        }

        @Override
        float local(int part, int kind, float s, float t, float w, float h) {
            // Torso zones use the double fields, with side kind 4 reading s mirrored; limbs go
            // through limbKind with s measured from the far edge on parts 2 and 4.
            switch (part) {
                case 0:
                    switch (kind) {
                        case 3:
                            return (float) front(s, t);
                        case 5:
                            return (float) back(s, t);
                        case 4:
                            return (float) side(4.0 - s, t);
                        case 2:
                            return (float) side(s, t);
                        default:
                            return 0f;
                    }
                case 1:
                case 2: {  // arms
                    boolean left = part == 2;
                    return (float) arm(limbKind(kind, left),
                            left ? w - s : s, t, w);
                }
                default: {  // legs
                    boolean left = part == 4;
                    return (float) leg(limbKind(kind, left), left ? w - s : s, t);
                }
            }
        }

        // ---- torso zones ----

        /** Signed distance to the bolt outline, negative inside (even-odd test). */
        static double boltSd(double x, double y) {
            // An even-odd crossing count decides inside or outside, which works for the bolt's
            // non-convex outline; the distance is to the nearest edge segment either way.
            int n = BOLT.length;
            boolean in = false;
            double best = 1e18;
            for (int e = 0; e < n; e++) {
                double ax = BOLT[e][0], ay = BOLT[e][1];
                double bx = BOLT[(e + 1) % n][0], by = BOLT[(e + 1) % n][1];
                // Counts edges that cross the row y to the right of x; each crossing toggles in.
                if ((ay > y) != (by > y)) {
                    double xc = ax + (y - ay) * (bx - ax) / (by - ay);
                    if (x < xc) in = !in;
                }
                double dx = bx - ax, dy = by - ay;
                double l2 = dx * dx + dy * dy;
                double f = l2 > 0 ? PH.clamp(((x - ax) * dx + (y - ay) * dy) / l2, 0, 1) : 0;
                double ex = x - (ax + f * dx), ey = y - (ay + f * dy);
                double d = ex * ex + ey * ey;
                best = Math.min(best, d);
            }
            double d = Math.sqrt(best);
            return in ? -d : d;
        }

        /** Raised bolt plate with a rim along its outline. */
        static double plateH(double x, double t) {
            // Box rejection before the bolt distance test.
            if (x < 0.5 || x > 6.7 || t < 0.60 || t > 7.8) return 0;
            double sd = boltSd(x, t);
            if (sd >= RIM) return 0;
            // The height rises to 0.09 over 0.12 towards the outline and dips by 0.03 within 0.08
            // inside it: 0.09 at sd = 0, 0.06 deeper inside, 0.045 at sd = 0.24.
            return 0.09 * PH.smooth((RIM - sd) / 0.12) - 0.03 * PH.smooth(-sd / 0.08);
        }

        /** Neckline band; deeper at the front centre. */
        static double collar(double x, double t, boolean front) {
            if (t <= 0.05 || x <= 1.0 || x >= 7.0) return 0;
            // Front lower edge at 0.95 in the centre, falling linearly to 0.62 at x = 1 or 7; the
            // back stays at 0.70.
            double yb = front ? 0.62 + 0.33 * (1 - Math.min(1, Math.abs(x - 4) / 3)) : 0.70;
            if (t >= yb) return 0;
            return (front ? 0.26 : 0.22)
                    * PH.smooth((t - 0.05) / 0.22) * PH.smooth((yb - t) / 0.18)
                    * PH.smooth((x - 1.0) / 0.45) * PH.smooth((7.0 - x) / 0.45);
        }

        /** Chest muscles, ending at the pec line. */
        static double pecs(double m, double t) {
            if (m <= 0.45) return 0;
            // Reuses PAbsolute's lower chest edge.
            double line = PH.lineY(PAbsolute.PEC, m);
            if (t >= line) return 0;
            return 0.18 * PH.gauss((m - 1.95) / 1.45, (t - 2.85) / 1.30)
                    * PH.smooth((line - t) / 0.45) * PH.smooth((m - 0.45) / 0.60)
                    * PH.smooth(t / 0.90);
        }

        /** Flat abs panel with raised pads. */
        static double abs(double x, double t) {
            // Reuses PAbsolute's pillow layout, with a shallower panel of 0.020 and pads of 0.060.
            if (t <= 4.55 || t >= 7.62 || x <= 2.10 || x >= 5.90) return 0;
            double panel = 0.020 * PH.smooth((x - 2.10) / 0.25) * PH.smooth((5.90 - x) / 0.25)
                    * PH.smooth((t - 4.55) / 0.25) * PH.smooth((7.62 - t) / 0.12);
            double pad = 0;
            for (double[] cx : PAbsolute.ABS_X)
                for (double[] cy : PAbsolute.ABS_Y)
                    pad = Math.max(pad, PH.pillow(x, t, cx[0], cx[1], cy[0], cy[1]));
            return panel + 0.060 * pad;
        }

        static double obliques(double m, double t) {
            if (m <= 0.65 || t <= 4.4 || t >= 7.62) return 0;
            // Same drifting oblique centre as PAbsolute.
            double cx = 1.25 + 0.25 * (t - 4.6) / 3.0;
            return 0.060 * PH.gauss((m - cx) / 0.45, (t - 6.0) / 1.10)
                    * PH.smooth((m - 0.65) / 0.35)
                    * PH.smooth((7.62 - t) / 0.40) * PH.smooth((t - 4.4) / 0.40);
        }

        static double beltRaise(double m, double t) {
            // 0.16 on rows 7.875..8.925, ramping linearly from m = 0.65 to 0.85.
            if (t <= 7.8125 || t >= 8.9875) return 0;
            return 0.16 * PH.lplat(t, 7.8125, 7.875, 8.925, 8.9875)
                    * PH.ramp(m, 0.65, 0.85);
        }

        static double medallion(double x, double t) {
            double r = Math.hypot(x - MED_X, t - MED_Y);
            if (r >= MED_R) return 0;
            // Disc of radius 0.62 at (4, 8.4): the rim reaches 0.12 within 0.16 of the edge, and a
            // 0.07 recess inside r = 0.26 leaves 0.05 at the centre.
            return 0.12 * PH.smooth((MED_R - r) / 0.16) - 0.07 * PH.smooth((0.26 - r) / 0.06);
        }

        /** Belly and hip mounds below the belt. */
        static double lower(double x, double m, double t) {
            // Only below the belt; belly and hip bumps add together.
            if (t <= BELT1) return 0;
            double belly = 0.04 * PH.gauss((x - 4.0) / 1.25, (t - 10.2) / 1.0)
                    * PH.smooth((t - BELT1) / 0.4) * PH.smooth((11.6 - t) / 0.4)
                    * PH.smooth((m - 0.65) / 0.5);
            double hip = m <= 0.65 ? 0
                    : 0.04 * PH.gauss((m - 1.05) / 0.4, (t - 9.9) / 0.6)
                    * PH.smooth((m - 0.65) / 0.3) * PH.smooth((t - BELT1) / 0.3);
            return belly + hip;
        }

        static double front(double x, double t) {
            double m = Math.min(x, 8 - x);
            if (t < DBT)
                return collar(x, t, true) + pecs(m, t) + abs(x, t)
                        + obliques(m, t) + plateH(x, t);
            // Below the waist the belt, medallion and lower mounds add together.
            return beltRaise(m, t) + medallion(x, t) + lower(x, m, t);
        }

        static double back(double x, double t) {
            double m = Math.min(x, 8 - x);
            if (t < DBT) {
                double traps = 0.06 * PH.gauss((x - 4.0) / 1.4, (t - 1.6) / 0.85)
                        * PH.smooth(t / 0.8) * PH.smooth((m - 0.65) / 0.4);
                double scap = 0.11 * PH.gauss((m - 2.35) / 1.15, (t - 2.75) / 1.10)
                        * PH.smooth((m - 0.45) / 0.6) * PH.smooth(t / 0.9) * PH.smooth((5.4 - t) / 0.6);
                double lats = 0.09 * PH.gauss((m - 1.35) / 0.75, (t - 4.9) / 1.5)
                        * PH.smooth((m - 0.65) / 0.35) * PH.smooth((7.6 - t) / 0.4) * PH.smooth(t / 1.5);
                double erect = 0.04 * PH.gauss((m - 3.4) / 0.45, (t - 6.2) / 1.1) * PH.smooth((7.62 - t) / 0.3);
                return collar(x, t, false) + traps + scap + lats + erect;
            }
            double glutes = t <= BELT1 ? 0
                    : 0.100 * PH.gauss((m - 2.2) / 1.35, (t - 10.5) / 1.1) * PH.smooth((t - BELT1) / 0.5)
                    * PH.smooth((12.0 - t) / 0.45) * PH.smooth((m - 0.65) / 0.4);
            // The back below the waist has the belt and a seat bump that starts below the belt.
            return beltRaise(m, t) + glutes;
        }

        static double side(double x, double t) {
            double wx = PH.window(x, 4.0);
            if (wx == 0) return 0;
            if (t < DBT) {
                double lat = 0.04 * PH.gauss((x - 1.2) / 0.7, (t - 4.8) / 1.4);
                double obl = 0.04 * PH.gauss((x - 2.7) / 0.8, (t - 6.6) / 0.9);
                return (lat + obl) * PH.smooth((7.62 - t) / 0.4) * PH.smooth(t / 1.0) * wx;
            }
            // The side belt is not multiplied by the edge window; its own plateau fades it within
            // 0.25 of each edge.
            double belt = 0.16 * PH.lplat(t, 7.8125, 7.875, BELT1 - 0.0625, BELT1)
                    * PH.lplat(x, 0, 0.25, 4 - 0.25, 4);
            double hip = t <= BELT1 ? 0
                    : 0.05 * PH.gauss((x - 1.6) / 1.0, (t - 10.4) / 1.1)
                    * PH.smooth((t - BELT1) / 0.5) * PH.smooth((12.0 - t) / 0.5) * wx;
            return belt + hip;
        }

        // ---- limbs ----

        static double arm(int k, double x, double t, double w) {
            // Same limb layout as PAbsolute, without the flame band.
            switch (k) {
                case 3:
                case 5: { // shoulder and upper-arm muscles
                    boolean front = k == 3;
                    double h = 0;
                    if (t < 4.4)
                        h += 0.10 * PH.gauss((x - (front ? 0.25 : 0.75) * w) / 1.1,
                                (t - (front ? 1.8 : 1.6)) / 1.3) * PH.window(t, 4.4);
                    if (t < 5.9)
                        h += (front ? 0.12 : 0.09) * PH.gauss((x - 0.5 * w) / (0.45 * w),
                                (t - (front ? 4.3 : 3.9)) / (front ? 1.15 : 1.30))
                                * PH.smooth((5.9 - t) / 0.6) * PH.smooth(t / 1.2);
                    return h * PH.window(x, w);
                }
                case 0:
                    return 0.26 * PH.window(x, w) * PH.window(t, 4.0);
                case 6: { // bicep and a lower band
                    double h = 0;
                    if (t < 4.6)
                        h += 0.18 * PH.gauss((x - 2.0) / 1.6, (t - 1.6) / 1.5)
                                * PH.window(x, 4.0) * PH.window(t, 4.6);
                    if (t > 3.0 && t < 5.9)
                        h += 0.05 * PH.gauss((x - 1.2) / 0.8, (t - 4.4) / 1.0)
                                * PH.window(x, 4.0) * PH.smooth((5.9 - t) / 0.5) * PH.smooth((t - 3.0) / 0.5);
                    return h;
                }
                default:
                    return 0;
            }
        }

        static double leg(int k, double x, double t) {
            switch (k) {
                case 5: {
                    // The back field starts at s = 0.72; a hamstring above row 6 and a calf bump
                    // over rows 6.6..10.4.
                    if (x <= 0.72) return 0;
                    double e = PH.smooth((x - 0.72) / 0.5) * PH.smooth((4 - x) / 0.5);
                    if (t < 6.0)
                        return 0.06 * PH.gauss((x - 2.3) / 0.9, (t - 2.6) / 1.8) * PH.smooth(t / 0.6)
                                * PH.smooth((5.8 - t) / 0.5) * e;
                    if (t > 6.6 && t < 10.4)
                        return 0.05 * PH.gauss((x - 2.35) / 0.9, (t - 8.2) / 1.0)
                                * PH.smooth((t - 6.6) / 0.4) * PH.smooth((10.4 - t) / 0.4) * e;
                    return 0;
                }
                case 3: {
                    // Front thigh field only above row 6 and inside s < 3.3.
                    if (t >= 6.0 || x >= 3.3) return 0;
                    double h = 0.08 * PH.gauss((x - 1.9) / 1.1, (t - 2.4) / 1.7)
                            * PH.smooth(t / 0.6) * PH.smooth((5.0 - t) / 0.8);
                    h += 0.06 * PH.gauss((x - 2.6) / 0.45, (t - 4.5) / 0.55) * PH.smooth((6.0 - t) / 0.4);
                    h += 0.05 * PH.gauss((x - 1.85) / 0.75, (t - 5.1) / 0.55) * PH.smooth((5.95 - t) / 0.3);
                    return h * PH.window(x, 3.3);
                }
                case 6:
                    return t < 6.0 ? 0.05 * PH.gauss((x - 2.3) / 1.0, (t - 2.6) / 1.8)
                            * PH.window(x, 4.0) * PH.smooth(t / 0.6) * PH.smooth((6.0 - t) / 0.6) : 0f;
                default:
                    return 0;
            }
        }

        @Override
        Block[][][] grid(boolean slim) {
            Block[][][] b = new Block[5][6][];
            float[] whole4 = of(0, 4), whole8 = of(0, 8);
            float belt1 = (float) BELT1;

            // ─── torso ───
            float[] colsF = merge(0, 8, of(0.5f, 0.65f, 7.35f, 7.5f), range(0.75f, 7.25f, 0.25f));
            // Collar knots, then quarter-texel rows down to the waist, plus 5.875 and 6.125.
            float[] rowsF = merge(0, 7.75f,
                    of(0.05f, 0.27f, 0.46f, 0.66f, 0.86f), range(1, 7.75f, 0.25f), of(5.875f, 6.125f));
            float[] colsB = merge(0, 8, range(0, 8, 0.5f), of(0.65f, 7.35f));
            float[] rowsB = merge(0, 7.75f,
                    of(0.05f, 0.27f, 0.50f, 0.70f), range(1, 7.5f, 0.5f), of(5.875f, 6.125f));
            // Seven rows across the medallion's 8.4 ± 0.62.
            float[] medRows = range(7.78f, 9.02f, 0.2067f);
            // Belt knots, the medallion rows, and half-texel rows over the last 2.5 texels.
            float[] lowerRows = merge(7.75f, 12,
                    of(7.8125f, 7.875f, belt1 - 0.125f, belt1 - 0.0625f, belt1),
                    medRows, range(12 - 2.5f, 12, 0.5f), of(12 - 1.5f));
            // Belt fade columns plus seven columns across the medallion's 4 ± 0.62.
            float[] colsL = merge(0, 8, of(0.65f, 0.75f, 0.85f, 7.15f, 7.25f, 7.35f),
                    range(0, 8, 0.5f), range(3.38f, 4.62f, 0.2067f));
            float[] colsLB = merge(0, 8, of(0.65f, 0.75f, 0.85f, 7.15f, 7.25f, 7.35f),
                    range(0, 8, 0.5f));
            float[] colsS = merge(0, 4, range(0, 4, 0.5f), of(0.25f, 3.75f, 0.8f, 3.2f));
            float[] rowsS = merge(0, 7.75f,
                    range(0, 4, 1), range(4, 7.5f, 0.5f), of(5.875f, 6.125f));

            b[0][3] = new Block[]{block(0, 7.75f, colsF, rowsF), block(7.75f, 12, colsL, lowerRows)};
            b[0][5] = new Block[]{block(0, 7.75f, colsB, rowsB), block(7.75f, 12, colsLB, lowerRows)};
            b[0][2] = new Block[]{block(0, 7.75f, colsS, rowsS), block(7.75f, 12, colsS, lowerRows)};
            b[0][4] = b[0][2];
            b[0][0] = new Block[]{block(0, 4, whole8, of())};
            b[0][1] = new Block[]{block(0, 4, whole8, of())};

            // ─── arms ───
            float w = slim ? 3f : 4f;
            float[] armCols = range(0, w, w / 8f);
            float[] half4 = range(0, 4, 0.5f);
            float[] armRows = merge(0, 6, range(0, 5.5f, 0.5f), of(5.875f));
            // Knots of the 0.12 arm band at 6.75..9.95 and of the ring fade at 10..10.15.
            float[] armRowsL = merge(6, 12,
                    of(6.125f, 6.75f, 6.85f, 9.849999f, 9.95f, 10f, 10.15f),
                    range(7.25f, 9.75f, 0.5f));
            float[] wBd = of(0, 1, 3, 4);
            Block[] bouter = {block(0, 6, half4, armRows), block(6, 12, whole4, armRowsL)};
            Block[] bside = {block(0, 6, armCols, armRows), block(6, 12, of(0, w), armRowsL)};
            Block[] binner = {block(0, 6, wBd, armRows), block(6, 12, wBd, armRowsL)};
            for (int part : new int[]{1, 2}) {
                b[part][0] = new Block[]{block(0, 4, armCols, range(0, 4, 0.5f))};
                b[part][1] = new Block[]{block(0, 4, of(0, w), of())};
                b[part][3] = bside;
                b[part][5] = bside;
                b[part][part == 1 ? 2 : 4] = bouter;
                b[part][part == 1 ? 4 : 2] = binner;
            }

            // ─── legs ───
            float[] legRows = merge(0, 6.25f,
                    new float[][]{of(0.62f, 1, 2, 3, 4, 4.4f, 4.65f, 4.9f, 5.15f, 5.4f, 5.65f,
                            5.875f, 6.0f, 6.0f + 0.125f)});
            // Knots of the 0.10 step at 6.25..6.3125 and of the sole step at 11.45..11.5125.
            float[] bootRows = merge(6.25f, 12, of(6.3125f, 6.6f, 11.45f, 11.5125f, 11.9375f),
                    range(7f, 11f, 0.5f));
            float[] bCols = of(0, 0.5f, 1, 1.5f, 2, 2.5f, 3, 3.28f, 4);
            float[] bColsB = of(0, 0.72f, 1.22f, 1.72f, 2.22f, 2.72f, 3.22f, 3.72f, 4);
            Block[] frontLeg = {block(0, 6.25f, bCols, legRows),
                    block(6.25f, 12, of(0, 3.28f, 4), bootRows)};
            Block[] backLeg = {block(0, 6.25f, bColsB, legRows),
                    block(6.25f, 12, bColsB, bootRows)};
            Block[] bx = {block(0, 6.25f, range(0, 4, 1), legRows),
                    block(6.25f, 12, whole4, bootRows)};
            Block[] bix = {block(0, 6.25f, wBd, legRows),
                    block(6.25f, 12, wBd, bootRows)};
            for (int part : new int[]{3, 4}) {
                b[part][0] = new Block[]{block(0, 4, whole4, of())};
                b[part][1] = new Block[]{block(0, 4, whole4, of())};
                b[part][3] = frontLeg;
                b[part][5] = backLeg;
                b[part][2] = part == 3 ? bx : bix;
                b[part][4] = part == 3 ? bix : bx;
            }
            return b;
        }
    }
    // System-property kill switch; the field itself may still be toggled at runtime.
    public static boolean reliefEnabled = !Boolean.getBoolean("brivilia.suitReliefOff");
    /**
     * Quads that arrived while the glow buffer was full; counted once per four vertices.
     */
    public static long glowDropped;

    /**
     * Vertex consumer that captures the suit's quads and re-emits them as
     * relief geometry: stitched cells, sleeve caps and the emblem plate.
     *
     * <p>A reusable vertex sink that collects four vertices per quad and processes each full quad;
     * begin must run before use, since it resets all counters and state. Everything here is per
     * quad; each quad's geometry overwrites the previous one's, so an instance is not reentrant.
     */
    public static final class Capture implements VertexConsumer {
        private static final int MAX_GRID = 64;
        private static final int MAX_FRONT = 48;
        private static final int REC = 34;
        private static final int MAX_X = 64;
        /**
         * Target of every emitted vertex; end clears it.
         */
        VertexConsumer out;
        boolean slim;
        /**
         * Set by begin for pieces with the chest bit when relief is on and the profile has a
         * plate; only then are front quads stored and the emblem laid.
         */
        boolean shield;
        /**
         * Copy of reliefEnabled taken at begin; when false, side grids are laid flat and caps pass
         * through.
         */
        boolean relief = true;

        /**
         * Bit mask of pieces: 1 chest, 2 legs, 4 boots. The value 7 means the whole model and
         * makes process pass unknown faces through instead of dropping them.
         */
        int piece = 0b111;
        /**
         * True from begin to end; capture then hands nested draws a fresh Capture.
         */
        boolean busy;

        Profile prof;
        /**
         * Profiles used at the waist and shin cut rows; begin sets both to prof, and capture
         * replaces them with the worn neighbours.
         */
        Profile above;
        Profile below;

        /**
         * Model units per texel of displacement: the average axis scale of the pose divided by 16,
         * so an unscaled pose gives 0.0625; 0 means process derives k from each quad instead.
         */
        float poseK;

        /**
         * Notch weight per part (torso, right arm, left arm, right leg, left leg), 0 unless
         * useBends ran.
         */
        final float[] notchW = new float[5];
        /**
         * True when pose found a normal correction to apply; process then maps incoming normals
         * through f and put maps outgoing ones through g.
         */
        boolean mirrored;

        /**
         * f is the pose's normal matrix times the inverse of the stack's normal matrix, scaled to
         * unit determinant; g is f's inverse, written only when f is not near the identity.
         */
        private float f00;
        private float f01;
        private float f02;
        private float f10;
        private float f11;
        private float f12;
        private float f20;
        private float f21;
        private float f22;
        private float g00;
        private float g01;
        private float g02;
        private float g10;
        private float g11;
        private float g12;
        private float g20;
        private float g21;
        private float g22;
        /**
         * Scratch matrices, reused by pose to avoid allocating per call.
         */
        private final Matrix3f matP = new Matrix3f();
        private final Matrix3f matN = new Matrix3f();

        // Corners of the quad being captured.
        private final float[] qx = new float[4];
        private final float[] qy = new float[4];
        private final float[] qz = new float[4];

        private final float[] qu = new float[4];
        private final float[] qv = new float[4];
        private final float[] qnx = new float[4];
        private final float[] qny = new float[4];
        private final float[] qnz = new float[4];

        /**
         * Packed ARGB per corner, from the fixed colour when one is set.
         */
        private final int[] qc = new int[4];
        /**
         * Packed overlay and light per corner; a grid block takes all three values from corner 0.
         */
        private final int[] qo = new int[4];
        private final int[] ql = new int[4];
        /**
         * Slot 0..3 for the next vertex of the quad being collected.
         */
        int index;
        /**
         * Attributes staged by the chained setter calls; m_5752_ copies them into the quad slot.
         */
        float x;
        float y;
        float z;
        float u;
        float v;
        float nx;
        float ny;
        float nz;
        /**
         * Colour defaults to opaque white until a colour call sets it.
         */
        int r = 255;
        int g = 255;
        int b = 255;
        int a = 255;
        /**
         * Two 16-bit halves packed into one int, as the setter below builds them.
         */
        int overlayPacked;
        int lightPacked;
        /**
         * Set by m_7404_ and cleared by m_141991_; while set, every vertex takes fixedColor.
         */
        boolean fixed;
        int fixedColor;
        /**
         * begin resets colorKey to -1 with cr..ca at 1, which is exactly opaque white (0xFFFFFFFF)
         * unpacked, so the sentinel matching a real white still gives the right channels.
         */
        private int colorKey = -1;
        private float cr = 1.0F;
        private float cg = 1.0F;
        private float cb = 1.0F;
        private float ca = 1.0F;
        /**
         * Vertices received through m_5752_, including any that are later dropped.
         */
        int input;

        /**
         * Vertices actually emitted through emit.
         */
        int output;
        /**
         * Vertices emitted per face group: torso front, arms, torso top, and legs.
         */
        int chest;
        int arms;
        int collar;
        int legs;
        /**
         * Grid vertices moved sideways by a neighbouring ring or a cap offset.
         */
        int edgeVertices = 0;
        /**
         * Quads whose UV bounds matched no face of the table.
         */
        int unknown;
        /**
         * Quads and partial quads this piece did not emit.
         */
        int dropped;
        // Quads fully covered by the shield and dropped from the shell.
        int hidden = 0;
        /**
         * Emblem quads from the last plate, lid triangles and walls together.
         */
        int emblemQuads;
        int kneeQuads;
        /** Emission counters. */
        int capQuads;
        /**
         * Normals that blend tilted towards the side edge.
         */
        int innerBlends;
        /**
         * Leg side samples on rows above 0.619, where the leg sink applies.
         */
        int legTopSink = 0;
        /** Number of stitch triangles emitted. */
        int stitchTris;
        /**
         * Outline vertex count of the last emblem laid.
         */
        int shieldPoints;
        /**
         * Largest sample height times 1/16, the same unit as maxDisplacement; sideways ring
         * offsets are not included.
         */
        float maximum = 0f;
        boolean glowOn = false;

        /**
         * Glow state: the plate rects are used only while the emblem is laid, glowFace is decided
         * per block, and glowRects belong to this piece.
         */
        private boolean glowPlateOn;
        private float[] glowPlateRects;
        private boolean glowFace;
        private float[] glowRects;
        /**
         * Vertex slot 0..3 of the glow quad being recorded.
         */
        private int gIndex;

        // Sample s-coordinates of the current row.
        private final float[] gs = new float[64];
        /**
         * Row values and line indexes of the current block; an index of -1 means the value lies
         * off the cached lines.
         */
        private final float[] gt = new float[64];
        private final int[] gsi = new int[64];
        private final int[] gti = new int[64];
        /**
         * Per row: whether its t follows the cuff shift.
         */
        private final boolean[] gw = new boolean[64];
        // Per grid vertex: displaced position, its (s,t), the four corner
        // gradients (8 floats), the shield cover flag and the normal-cache index.
        private final float[] px = new float[4096];
        /**
         * Up to 4096 grid vertices, 64 × 64, indexed j * ns + i.
         */
        private final float[] py = new float[4096];
        private final float[] pz = new float[4096];
        private final float[] ps = new float[4096];
        private final float[] pt = new float[4096];
        // Per-vertex slope pairs (hs, ht), one pair per corner, eight floats per vertex.
        private final float[] vg = new float[32768];
        /**
         * Whether each grid vertex lies under the shield's lid.
         */
        private final boolean[] covered = new boolean[4096];
        // Per-vertex base index into nrmCache, or -1 to use the slope pairs.
        private final int[] pn = new int[4096];
        // Cached corner normals in the quad's (u, v, n) basis, three floats per corner.
        private float[] nrmCache;
        // Extra stitch vertices along the top (0..63) and bottom (64..127) seams: texel
        // coordinates, positions and normals.
        private final float[] xs = new float[128];
        /**
         * Extra stitch vertices use slots 0..63 for the top seam and 64..127 for the bottom seam.
         */
        private final float[] xt = new float[128];
        private final float[] xx = new float[128];
        private final float[] xy = new float[128];
        private final float[] xz = new float[128];
        private final float[] xnx = new float[128];
        private final float[] xny = new float[128];
        private final float[] xnz = new float[128];
        // Top and bottom stitch chain scratch.
        private final int[] chT = new int[66];
        /**
         * 64 extras plus the two corners per chain.
         */
        private final int[] chB = new int[66];
        /**
         * Grid indexes of the cell's four corners, so handles 0..3 map to grid vertices.
         */
        private final int[] pc = new int[4]; // corner handles of the current cell

        // Captured front quads: corners, bounds, rect, normal, basis and scales.
        private final float[][] front = new float[48][34];
        /**
         * Front quads stored for the emblem, up to front.length.
         */
        private int frontCount;
        /**
         * Colour of the last stored front quad; the plate uses it for every emblem vertex.
         */
        private int frontColor;
        /**
         * Lattice positions and normals per emblem point; 200 slots cover n * 25 for outlines of
         * up to 8 points.
         */
        private final float[] plx = new float[200];
        private final float[] ply = new float[200];
        private final float[] plz = new float[200];
        private final float[] pnx = new float[200];
        private final float[] pny = new float[200];
        private final float[] pnz = new float[200];
        /**
         * Scratch vectors for points and normals.
         */
        private final float[] tmp = new float[3];
        private final float[] tmp2 = new float[3];
        // Per-quad corner normals, three floats per corner.
        private final float[] cn = new float[12];
        /**
         * Corners of the wall quad being built.
         */
        private final float[] q4 = new float[12];

        /**
         * Defaults to the 2025 profile with no glow.
         */
        void begin(VertexConsumer out, boolean slim, int piece) {
            begin(out, slim, piece, profile(SuitStyle.S2025), false); // 2025 suit, no glow
        }
        /**
         * Must run before any vertex arrives: it binds the target and profile and resets every
         * counter and flag, since an instance is reused across draws.
         */
        void begin(VertexConsumer out, boolean slim, int piece, Profile prof, boolean glowed) {
            this.out = out; this.slim = slim; this.piece = piece; this.prof = prof;
            this.above = prof; this.below = prof;
            this.relief = reliefEnabled;
            // Only the chest bit can lay the emblem, and only with relief on and a profile that
            // has a plate.
            this.shield = (piece & 1) != 0 && this.relief && prof.plate;
            this.busy = true;
            index = 0; legs = collar = arms = chest = output = input = emblemQuads = 0; hidden = 0;
            dropped = unknown = edgeVertices = 0; shieldPoints = stitchTris = 0; legTopSink = 0;
            innerBlends = 0; capQuads = kneeQuads = 0;
            // maximum resets here, so the Math.max in capture sees only this piece.
            maximum = 0; poseK = 0; mirrored = false; frontCount = 0;
            Arrays.fill(notchW, 0f);
            // Forgets any fixed colour from the previous use.
            fixed = false; a = b = g = r = 255; colorKey = -1; ca = cb = cg = cr = 1f;
            gIndex = 0;
            glowOn = false; glowFace = false; glowRects = null;
            glowPlateOn = false; glowPlateRects = null;
            // Glow is set up only when requested and when the profile defines glow rects.
            if (glowed && prof.glow != null) {
                // Only pieces with glow rects allocate the shared buffer.
                int gi = piece == 1 ? 0 : piece == 2 ? 1 : piece == 4 ? 2 : -1;
                // The second index picks the width: slim models read row 1.
                float[] rs = gi >= 0 ? prof.glow[slim ? 1 : 0][gi] : null;
                // An empty rect array counts as no glow.
                if (rs != null && rs.length > 0) { glowRects = rs; glowOn = true; }
                // Plate glow rects apply only to pieces with the chest bit.
                if ((piece & 1) != 0 && prof.glowPlate != null) { glowPlateRects = prof.glowPlate; glowPlateOn = true; }
                if (glowOn || glowPlateOn) {
                    // The buffer is created once and then shared by every later capture.
                    if (glowBuffer == null) glowBuffer = new Glow();
                }
            }
        }
        /**
         * Computes poseK and the normal correction from the top of the pose stack; both must be
         * set before process sees a quad.
         */
        void pose(PoseStack ps) {
            Matrix4f m = ps.m_85850_().m_252922_();
            float sx = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
            float sy = (float) Math.sqrt(m.m10() * m.m10() + m.m11() * m.m11() + m.m12() * m.m12());
            float sz = (float) Math.sqrt(m.m20() * m.m20() + m.m21() * m.m21() + m.m22() * m.m22());
            // Mean length of the three basis rows, over 16; an unscaled pose gives 1/16.
            float k = (sx + sy + sz) / 3f / 16f;
            // A non-finite or tiny scale leaves poseK at 0, so process falls back to the quad's
            // own size.
            poseK = (Float.isFinite(k) && k > 1e-9f) ? k : 0f;
            mirrored = false;
            // Difference between the pose's normal matrix and the one the target applies.
            Matrix3f nrm = matP.set(m).invert().transpose()
                .mul(matN.set(ps.m_85850_().m_252943_()).invert());
            // The determinant's cube root normalises away uniform scale; a negative determinant
            // still counts as needing correction.
            float det = nrm.determinant();
            float scale = (float) Math.cbrt(Math.abs(det));
            if (!Float.isFinite(det) || scale <= 1.0e-12f) return; // normals stay uncorrected
            float inv = 1f / scale;
            f00 = nrm.m00() * inv; f01 = nrm.m01() * inv; f02 = nrm.m02() * inv;
            f10 = nrm.m10() * inv; f11 = nrm.m11() * inv; f12 = nrm.m12() * inv;
            f20 = nrm.m20() * inv; f21 = nrm.m21() * inv; f22 = nrm.m22() * inv;
            // ddx is the largest deviation of any entry of f from the identity.
            float ddx = Math.max(Math.max(Math.abs(f00 - 1f), Math.abs(f11 - 1f)), Math.abs(f22 - 1f));
            ddx = Math.max(ddx, Math.max(Math.max(Math.abs(f01), Math.abs(f02)),
                    Math.max(Math.abs(f10), Math.abs(f12))));
            ddx = Math.max(ddx, Math.max(Math.abs(f20), Math.abs(f21)));
            // Near identity with a positive determinant: no correction, and mirrored stays false.
            if (det > 0 && ddx < 1e-3f) return; // near-identity: no correction needed
            // Reuses matN, which is free again once nrm has been computed.
            Matrix3f inv2 = matN.set(nrm).invert();
            g00 = inv2.m00() * scale; g01 = inv2.m01() * scale; g02 = inv2.m02() * scale;
            g10 = inv2.m10() * scale; g11 = inv2.m11() * scale; g12 = inv2.m12() * scale;
            g20 = inv2.m20() * scale; g21 = inv2.m21() * scale; g22 = inv2.m22() * scale;
            // Turned on only when every entry of g is finite.
            mirrored = Float.isFinite(g00 + g01 + g02 + g10 + g11 + g12 + g20 + g21 + g22);
        }
        /**
         * A bend of 0.08 or less gives no notch and 0.25 or more the full notch; a bend of 0.165
         * gives smooth(0.5) = 0.5. The array needs at least five entries.
         */
        void useBends(float[] bends) {
            for (int i = 0; i < 5; i++) {
                float t = (bends[i] - 0.08f) / 0.17f;
                notchW[i] = smooth(t);
            }
        }
        /**
         * Counters and maximum are left as they are, so they stay readable until the next begin.
         */
        void end() {
            out = null;
            busy = false;
            index = 0;
            gIndex = 0;
        }

        /**
         * Each setter stores into the staged fields and returns this for chaining.
         */
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) { this.x = (float) x; this.y = (float) y; this.z = (float) z; return this; }
        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) { this.r = r; this.g = g; this.b = b; this.a = a; return this; }
        @Override
        public VertexConsumer m_7421_(float u, float v) { this.u = u; this.v = v; return this; }
        /**
         * Low 16 bits from u, the rest from v; (10, 3) gives 0x0003000A.
         */
        @Override
        public VertexConsumer m_7122_(int u, int v) { this.overlayPacked = (u & 0xFFFF) | (v << 16); return this; }
        @Override
        public VertexConsumer m_7120_(int u, int v) { this.lightPacked = (u & 0xFFFF) | (v << 16); return this; }
        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) { this.nx = nx; this.ny = ny; this.nz = nz; return this; }
        /**
         * Packs the colour once; every following vertex uses it until m_141991_.
         */
        @Override
        public void m_7404_(int r, int g, int b, int a) { fixed = true; fixedColor = pack(r, g, b, a); }
        @Override
        public void m_141991_() { fixed = false; }
        /**
         * Packs into ARGB with each channel masked to 8 bits.
         */
        private static int pack(int r, int g, int b, int a) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF); }
        /**
         * Copies the staged attributes into slot index; attributes not set since the last vertex
         * keep their previous values. The fourth vertex hands the full quad to process.
         */
        @Override
        public void m_5752_() {
            qx[index] = x; qy[index] = y; qz[index] = z;
            qu[index] = u; qv[index] = v; qnx[index] = nx; qny[index] = ny; qnz[index] = nz;
            qc[index] = fixed ? fixedColor : pack(r, g, b, a);
            qo[index] = overlayPacked; ql[index] = lightPacked;
            input++;
            index++;
            if (index == 4) {
                index = 0;
                process();
            }
        }

        // Emits an incomplete quad unchanged only when the whole model is captured.
        void flushPartial() {
            // Whole-model captures emit leftover vertices as they are; a piece counts one drop for
            // any leftover vertex.
            if (piece == 7) {
                for (int i = 0; i < index; i++) {
                    raw(i);
                }
            } else if (index > 0) {
                dropped++;
            }
            index = 0;
        }

        /**
         * Emits a captured corner unchanged, bypassing put's normal correction.
         */
        private void raw(int i) {
            emit(qx[i], qy[i], qz[i], qc[i], qu[i], qv[i], qo[i], ql[i], qnx[i], qny[i], qnz[i]);
        }

        // Applies the mirror correction to the normal before emitting.
        private void put(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx,
                float ny, float nz) {
            // Outgoing normals go through g, the inverse of the correction process applies to
            // incoming ones, so they leave in the frame they arrived in.
            if (mirrored) {
                float ax = g00 * nx + g10 * ny + g20 * nz;
                float ay = g01 * nx + g11 * ny + g21 * nz;
                float az = g02 * nx + g12 * ny + g22 * nz;
                float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
                // A zero-length result keeps the original normal.
                if (l > 1e-9f) {
                    nx = ax / l;
                    ny = ay / l;
                    nz = az / l;
                }
            }
            emit(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }

        private void emit(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx,
                float ny, float nz) {
            // Cache the unpacked float color for runs of equal colors.
            if (color != colorKey) {
                // Unpacks only when the colour changes, since a block emits many vertices with the
                // same colour.
                colorKey = color;
                cr = (color >> 16 & 0xFF) * (1f / 255f);
                cg = (color >> 8 & 0xFF) * (1f / 255f);
                cb = (color & 0xFF) * (1f / 255f);
                ca = (color >>> 24) * (1f / 255f);
            }
            // Every emitted vertex passes through here, so output counts vertices.
            out.m_5954_(x, y, z, cr, cg, cb, ca, u, v, overlay, light, nx, ny, nz);
            output++;
            // glowFace is decided per block and for the plate, so only vertices emitted while it
            // is on are recorded.
            if (glowFace) {
                glowVertex(x, y, z, color, u, v, overlay, nx, ny, nz);
            }
        }

        // Rects are {uMin, uMax, vMin, vMax} in 64-pixel texture units, with a 0.1 tolerance.
        private boolean glowHits(float u0, float u1, float v0, float v1) {
            // Overlap test with 0.1 pixel of slack on every side; a block spanning u 24..28 hits a
            // rect whose uMin is 28.05.
            float[] rc = glowRects;
            for (int k = 0; k + 3 < rc.length; k += 4) {
                if (u1 >= rc[k] - 0.1f && u0 <= rc[k + 1] + 0.1f && v1 >= rc[k + 2] - 0.1f && v0 <= rc[k + 3] + 0.1f) {
                    return true;
                }
            }
            return false;
        }

        // Stores the vertex into the next glow slot; a completed quad is kept only if its UV bounds hit a glow rect.
        private void glowVertex(float x, float y, float z, int color, float u, float v, int overlay, float nx, float ny,
                float nz) {
            // When the buffer is full, vertices are still counted in groups of four so gIndex
            // stays aligned, and each full group counts one dropped quad.
            Glow gb = glowBuffer;
            if (gb.quads >= Glow.MAX_QUADS) {
                if (++gIndex == 4) {
                    gIndex = 0;
                    glowDropped++;
                }
                return;
            }
            int i = gIndex;
            float[] st = gb.f;
            // The quad is written just past the kept count and becomes kept only if it passes the
            // test below.
            int base = gb.quads * 32;
            int o = base + i * 8;
            st[o] = x;
            st[o + 1] = y;
            st[o + 2] = z;
            st[o + 3] = u;
            st[o + 4] = v;
            st[o + 5] = nx;
            st[o + 6] = ny;
            st[o + 7] = nz;
            int c = gb.quads * 8 + i * 2;
            gb.c[c] = color;
            gb.c[c + 1] = overlay;
            if (++gIndex < 4) {
                return;
            }
            gIndex = 0;
            // UV bounds over the four stored vertices; k starts at base + 11, which is vertex 1's
            // u.
            float u0 = st[base + 3];
            float u1 = u0;
            float v0 = st[base + 4];
            float v1 = v0;
            for (int k = base + 11; k < base + 32; k += 8) {
                float uu = st[k];
                float vv = st[k + 1];
                u0 = uu < u0 ? uu : u0;
                u1 = uu > u1 ? uu : u1;
                v0 = vv < v0 ? vv : v0;
                v1 = vv > v1 ? vv : v1;
            }
            // Scaled to skin pixels to match the rect units.
            u0 *= 64f;
            u1 *= 64f;
            v0 *= 64f;
            v1 *= 64f;
            float[] rc = glowRects;
            // Same overlap test as glowHits; a quad that misses is not counted and its slot is
            // reused.
            for (int k = 0; k + 3 < rc.length; k += 4) {
                if (u1 >= rc[k] - 0.1f && u0 <= rc[k + 1] + 0.1f && v1 >= rc[k + 2] - 0.1f && v0 <= rc[k + 3] + 0.1f) {
                    gb.quads++;
                    return;
                }
            }
        }

        /**
         * Emits the quad exactly as captured.
         */
        private void passThrough() {
            for (int i = 0; i < 4; i++) {
                raw(i);
            }
        }

        // Finds the model face whose UV rectangle (u, v at [2], [3]; size at [4], [5]) contains the given range.
        private float[] face(float umin, float umax, float vmin, float vmax) {
            // Returns the first face in table order whose rect holds the UV bounds within 0.001.
            float[][] table = slim ? SLIM : WIDE;
            for (float[] f : table) {
                if (umin >= f[2] - 0.001f && umax <= f[2] + f[4] + 0.001f && vmin >= f[3] - 0.001f
                        && vmax <= f[3] + f[5] + 0.001f) {
                    return f;
                }
            }
            return null;
        }

        /**
         * Tests one bit of the piece mask.
         */
        private boolean has(int bit) {
            return (piece & bit) != 0;
        }

        // First row this piece owns for the part; piece 7 owns everything.
        private float rowsFrom(int part) {
            // Torso sides start at 7.75 when the piece lacks the chest, and leg sides at 6.25 when
            // it lacks the legs; for piece 2 that gives torso rows 7.75..12 and leg rows 0..6.25.
            if (piece == 7) {
                return 0f;
            }
            if (part == 0) {
                return has(1) ? 0f : 7.75f;
            }
            if (part != 1 && part != 2) {
                return has(2) ? 0f : 6.25f;
            }
            return 0f;
        }

        // Last row this piece owns for the part.
        private float rowsTo(int part) {
            // The chest piece owns arm rows down to 10 and no other piece owns arm rows, so rows
            // past 10 are left out in piece mode and the chest closes its sleeves there with
            // sleeveCap.
            if (piece == 7) {
                return 12f;
            }
            if (part == 0) {
                return has(2) ? 12f : 7.75f;
            }
            if (part != 1 && part != 2) {
                return has(4) ? 12f : 6.25f;
            }
            return has(1) ? 10f : 0f;
        }

        private boolean capWanted(int part, int kind) {
            // Torso top with the chest, torso bottom with the legs, leg tops with the legs, leg
            // bottoms with the boots, arm tops with the chest; arm bottoms belong to no piece.
            if (piece == 7) {
                return true;
            }
            if (part == 0) {
                return has(kind == 0 ? 1 : 2);
            }
            if (part != 1 && part != 2) {
                return has(kind == 0 ? 2 : 4);
            }
            return kind == 0 && has(1);
        }

        // Kinds 0 and 1 are caps; others are owned by their row range.
        private boolean owned(int part, int kind, float tLo, float tHi) {
            // Side faces are owned by the rows they span, caps by capWanted.
            if (kind != 0 && kind != 1) {
                return tLo >= rowsFrom(part) - 0.001f && tHi <= rowsTo(part) + 0.001f;
            }
            return capWanted(part, kind);
        }

        /**
         * Handles one complete quad: finds its skin face, decides among pass-through, drop and
         * relief, derives the quad's texel-to-model frame, clips side faces to owned rows, fills
         * the shared Geometry, and emits every block the quad overlaps.
         */
        private void process() {
            float umin = Float.POSITIVE_INFINITY;
            float umax = Float.NEGATIVE_INFINITY;
            float vmin = Float.POSITIVE_INFINITY;
            float vmax = Float.NEGATIVE_INFINITY;
            // UV bounds in skin pixels; the face lookup and all later coordinates use this unit.
            for (int i = 0; i < 4; i++) {
                umin = Math.min(umin, qu[i] * 64.0F);
                umax = Math.max(umax, qu[i] * 64.0F);
                vmin = Math.min(vmin, qv[i] * 64.0F);
                vmax = Math.max(vmax, qv[i] * 64.0F);
            }

            float[] f = face(umin, umax, vmin, vmax);
            boolean pieceMode = (piece != 0b111);
            if (f == null) {
                unknown++;
                // An unknown face is dropped by a piece but passed through when the whole model is
                // captured.
                if (pieceMode) {
                    dropped++;
                } else {
                    passThrough();
                }
                return;
            }
            int part = (int) f[0];
            int kind = (int) f[1];
            // Pass-through quads below are recorded for glow whenever glow is on; emitBlock
            // narrows this per block.
            this.glowFace = glowOn;

            // Quads with no UV extent cannot be mapped, so they pass through when owned.
            if (umax - umin < 0.001F || vmax - vmin < 0.001F) {
                if (pieceMode && !owned(part, kind, vmin - f[3], vmax - f[3])) {
                    dropped++;
                } else {
                    passThrough();
                }
                return;
            }

            boolean side = kind != 0 && kind != 1;

            // Caps not wanted by this piece are dropped whatever their rows.
            if (!side && !capWanted(part, kind)) {
                dropped++;
                return;
            }

            Profile pr = prof;
            // relief() is always true for side kinds, so only caps can pass through here; sides
            // still go through the grid so they are clipped to owned rows.
            if (!pr.relief(part, kind) || (!relief && !side)) {
                passThrough();
                return;
            }

            // Texture-space edge vectors of the quad, in skin pixels.
            float au = (qu[1] - qu[0]) * 64.0F;
            // The u and v change along the edges from corner 0 to corners 1 and 3.
            float av = (qv[1] - qv[0]) * 64.0F;
            float bu = (qu[3] - qu[0]) * 64.0F;
            float bv = (qv[3] - qv[0]) * 64.0F;
            // Zero when the two edges run parallel in texture space, which leaves the mapping
            // unsolvable.
            float det = au * bv - av * bu;
            if (Math.abs(det) < 1e-6F) {
                if (pieceMode && !owned(part, kind, vmin - f[3], vmax - f[3])) {
                    dropped++;
                } else {
                    passThrough();
                }
                return;
            }
            float ax = qx[1] - qx[0];
            float ay = qy[1] - qy[0];
            float az = qz[1] - qz[0];
            float bx = qx[3] - qx[0];
            float by = qy[3] - qy[0];
            float bz = qz[3] - qz[0];
            // Model-space change of position per texture pixel along u and v.
            float eux = (ax * bv - bx * av) / det;
            // Solves edge = eu·Δu + ev·Δv for both edges by Cramer's rule; a side 8 texels long
            // spanning 0.5 model units gives a length of 0.0625 for eu.
            float euy = (ay * bv - by * av) / det;
            float euz = (az * bv - bz * av) / det;
            float evx = (-ax * bu + bx * au) / det;
            float evy = (-ay * bu + by * au) / det;
            float evz = (-az * bu + bz * au) / det;
            float lu = (float) Math.sqrt(eux * eux + euy * euy + euz * euz);
            float lv = (float) Math.sqrt(evx * evx + evy * evy + evz * evz);
            // The face normal from the two texel directions; its sign depends on how u and v are
            // laid out.
            float nx = euy * evz - euz * evy;
            float ny = euz * evx - eux * evz;
            float nz = eux * evy - euy * evx;
            float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Degenerate or non-finite frames fall back to pass-through or drop.
            if (lu <= 1e-9F || lv <= 1e-9F || !Float.isFinite(lu + lv) || nl <= 1e-12F) {
                if (pieceMode && !owned(part, kind, vmin - f[3], vmax - f[3])) {
                    dropped++;
                } else {
                    passThrough();
                }
                return;
            }
            nx /= nl;
            ny /= nl;
            nz /= nl;
            // The corner-0 normal supplied with the quad, corrected by f when a correction
            // applies.
            float rx = qnx[0];
            float ry = qny[0];
            float rz = qnz[0];
            if (mirrored) {
                float tx = f00 * rx + f10 * ry + f20 * rz;
                float ty = f01 * rx + f11 * ry + f21 * rz;
                float tz = f02 * rx + f12 * ry + f22 * rz;
                rx = tx;
                ry = ty;
                rz = tz;
            }
            // The computed normal is flipped to agree with the supplied one, because the cross
            // product's sign follows the texture layout.
            if (nx * rx + ny * ry + nz * rz < 0F) {
                nx = -nx;
                ny = -ny;
                nz = -nz;
            }

            float u0 = f[2];
            float v0 = f[3];
            float w = f[4];
            float h = f[5];
            // The quad's bounds in face-local texels.
            float sLo = umin - u0;
            float sHi = umax - u0;
            float tLo = vmin - v0;
            float tHi = vmax - v0;
            if (side) {
                // Side faces are clipped to the rows this piece owns; a quad spanning rows 0..12
                // of the torso front keeps 7.75..12 under piece 2.
                tLo = Math.max(tLo, rowsFrom(part));
                tHi = Math.min(tHi, rowsTo(part));
                if (tHi - tLo < 0.001F) {
                    dropped++;
                    return;
                }
            }

            // A single Geometry per capture, overwritten for each quad; nested captures use their
            // own instance.
            Geometry geo = geometry;
            geo.part = part;
            geo.kind = kind;
            geo.side = side;
            geo.flat = !relief;
            geo.w = w;
            geo.h = h;
            geo.u0 = u0;
            geo.v0 = v0;
            // Corner 0 in skin pixels, the origin for every du and dv below.
            geo.u0px = qu[0] * 64.0F;
            geo.v0px = qv[0] * 64.0F;
            geo.au = au;
            geo.av = av;
            geo.bu = bu;
            geo.bv = bv;
            geo.det = det;
            geo.invDet = 1.0F / det;
            geo.nx = nx;
            geo.ny = ny;
            geo.nz = nz;
            geo.uhx = eux / lu;
            geo.uhy = euy / lu;
            geo.uhz = euz / lu;
            geo.vhx = evx / lv;
            geo.vhy = evy / lv;
            geo.vhz = evz / lv;
            // uv is the cosine between the texel directions; es is uh with its vh part removed and
            // et is vh with its uh part removed, so for a rectangular quad they equal uh and vh.
            float uv = geo.uhx * geo.vhx + geo.uhy * geo.vhy + geo.uhz * geo.vhz;
            float ex = geo.uhx - uv * geo.vhx;
            float ey = geo.uhy - uv * geo.vhy;
            float ez = geo.uhz - uv * geo.vhz;
            float el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
            geo.esx = ex / el;
            geo.esy = ey / el;
            geo.esz = ez / el;
            ex = geo.vhx - uv * geo.uhx;
            ey = geo.vhy - uv * geo.uhy;
            ez = geo.vhz - uv * geo.uhz;
            el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
            geo.etx = ex / el;
            geo.ety = ey / el;
            geo.etz = ez / el;
            // Model units per texel of height: poseK when known, otherwise the mean of lu and lv
            // each shrunk by size / (size + 0.64); with lu = lv = 0.0625 on an 8 × 12 face that is
            // about 0.0586.
            geo.k = poseK > 0F ? poseK : 0.5F * (lu * w / (w + 0.64F) + lv * h / (h + 0.64F));
            // fu and fv turn slopes per texel into tilts in model space.
            geo.fu = geo.k / lu;
            geo.fv = geo.k / lv;

            // Notches apply only to side faces with relief.
            geo.notch = (side && !geo.flat) ? notchW[part] : 0F;
            // Arm sides in the chest piece end at row 10 with a cap strip.
            geo.capEnd = side && !geo.flat
                    && (part == 1 || part == 2)
                    && piece != 0b111
                    && has(1);

            if (side && !geo.flat) {
                if (part == 0) {
                    // Torso sides blend within 0.8 of their edges; limb sides that limbKind maps
                    // to 7 blend within 1.0.
                    geo.blendW = (kind == 2 || kind == 4) ? 0.8F : 0F;
                } else {
                    geo.blendW = (limbKind(kind, part == 2 || part == 4) == 7) ? 1.0F : 0F;
                }
            } else {
                geo.blendW = 0F;
            }
            // corner0 + corner2 - corner1 - corner3 is zero exactly for a parallelogram.
            float skx = qx[0] + qx[2] - qx[1] - qx[3];
            float sky = qy[0] + qy[2] - qy[1] - qy[3];
            float skz = qz[0] + qz[2] - qz[1] - qz[3];
            // Compared with the squared edge lengths, so the test does not depend on scale;
            // parallelogram quads use affine placement.
            geo.parallel = skx * skx + sky * sky + skz * skz
                    <= 1e-10F * (ax * ax + ay * ay + az * az + bx * bx + by * by + bz * bz);
            geo.eux = eux;
            geo.euy = euy;
            geo.euz = euz;
            geo.evx = evx;
            geo.evy = evy;
            geo.evz = evz;
            // Shield cells are skipped only when the quad covers the whole cover rect, within
            // 0.001; for P2025 that is s 1..7 and t 1.25..5.25.
            geo.skipShield = shield && part == 0 && kind == 3
                    && sLo <= pr.cs0 + 0.001F && sHi >= pr.cs1 - 0.001F
                    && tLo <= pr.ct0 + 0.001F && tHi >= pr.ct1 - 0.001F;
            int before = output;
            // The grid for this width, part and kind.
            FaceGrid fg = pr.grids[slim ? 1 : 0][part][kind];

            // Cached normals assume a parallelogram with perpendicular u and v and the grid's
            // projection factors within 0.1%.
            geo.useN = geo.parallel
                    && Math.abs(uv) < 1e-4F
                    && Math.abs(geo.fu - fg.fuS) <= 1e-3F * fg.fuS
                    && Math.abs(geo.fv - fg.fvS) <= 1e-3F * fg.fvS;
            Block[] blocks = fg.blocks;
            // Quads about one texel in size use the pixel-density lines and caches.
            boolean pixel = (sHi - sLo <= 1.001F && tHi - tLo <= 1.001F);
            for (int bi = 0; bi < blocks.length; bi++) {
                Block blk = blocks[bi];
                // Each block is clipped to the quad's rows, and blocks it does not reach are
                // skipped.
                float lo = Math.max(tLo, blk.t0);
                float hi = Math.min(tHi, blk.t1);
                if (hi - lo < 0.001F) {
                    continue;
                }
                emitBlock(fg, bi, pixel, sLo, sHi, lo, hi);
            }

            int emitted = output - before;
            // Vertex counts per face group, for this piece.
            if (part == 0) {
                if (kind == 3) {
                    chest += emitted;
                } else if (kind == 0) {
                    collar += emitted;
                }
            } else if (part == 1 || part == 2) {
                arms += emitted;
            } else {
                legs += emitted;
            }

            if (part == 0 && kind == 3 && shield) {
                // Stores front quads near the cover rect, with margins of 0.2 in s and 0.15 or
                // 0.25 in t, as long as space remains.
                if (frontCount < front.length
                        && sLo < pr.cs1 + 0.2F && sHi > pr.cs0 - 0.2F
                        && tLo < pr.ct1 + 0.15F && tHi > pr.ct0 - 0.25F) {
                    store(front[frontCount++], sLo, sHi, tLo, tHi, u0, v0);
                    frontColor = qc[0];
                }
            }
        }

        // Packs the quad corners and its current geometry into a 34-float record.
        private void store(float[] fq, float sLo, float sHi, float tLo, float tHi, float u0, float v0) {
            // Record layout: 0..11 the corners, 12..15 the face-local bounds, 16..17 corner 0
            // relative to the face origin, 18..21 the texture edges, 22..24 the normal, 25 k,
            // 26..31 uh and vh, 32..33 fu and fv.
            Geometry geo = geometry;
            for (int i = 0; i < 4; i++) {
                fq[i * 3] = qx[i];
                fq[i * 3 + 1] = qy[i];
                fq[i * 3 + 2] = qz[i];
            }
            fq[12] = sLo;
            fq[13] = sHi;
            fq[14] = tLo;
            fq[15] = tHi;
            fq[16] = geo.u0px - u0;
            fq[17] = geo.v0px - v0;
            fq[18] = geo.au;
            fq[19] = geo.av;
            fq[20] = geo.bu;
            fq[21] = geo.bv;
            fq[22] = geo.nx;
            fq[23] = geo.ny;
            fq[24] = geo.nz;
            fq[25] = geo.k;
            fq[26] = geo.uhx;
            fq[27] = geo.uhy;
            fq[28] = geo.uhz;
            fq[29] = geo.vhx;
            fq[30] = geo.vhy;
            fq[31] = geo.vhz;
            fq[32] = geo.fu;
            fq[33] = geo.fv;
        }

        // Per-face frame and mapping coefficients: the quad currently under construction.
        private static final class Geometry {
            /**
             * Frame and mapping of the quad being processed; it is valid from process until the
             * next quad.
             */
            int part, kind;
            boolean side, flat, skipShield, capEnd;
            float blendW;
            boolean parallel, useN;
            float eux, euy, euz, evx, evy, evz;
            float notch, w, h;
            float u0, v0, u0px, v0px;
            float au, av, bu, bv, det, invDet;
            float nx, ny, nz;
            float uhx, uhy, uhz, vhx, vhy, vhz;
            float esx, esy, esz, etx, ety, etz;
            float k;
            float fu, fv;
        }

        /**
         * Shared by every method below during one quad.
         */
        private final Geometry geometry = new Geometry();
        /**
         * Edge frame at the vertex being placed, set by edgeFrame.
         */
        private float esx;
        private float esy;
        private float esz;
        private float etx;
        private float ety;
        private float etz;

        /**
         * Index of the line within 0.001 of v, or -1.
         */
        private static int lineIndex(float[] lines, float v) {
            for (int i = 0; i < lines.length; i++) {
                if (Math.abs(lines[i] - v) <= 0.001F) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * First lo (or its matching line), then the lines strictly inside, then hi; ends that are
         * not on a line get index -1. Lines {0, 0.5, 1, 1.5, 2} with lo 0.25 and hi 1.5 give 0.25
         * (-1), 0.5 (1), 1 (2), 1.5 (3).
         */
        private static int select(float[] lines, float lo, float hi, float[] dst, int[] idx) {
            int n = 0;
            int first = lineIndex(lines, lo);
            dst[n] = first >= 0 ? lines[first] : lo;
            idx[n++] = first;
            for (int i = 0; i < lines.length; i++) {
                float l = lines[i];
                // Stops adding interior lines once only the final slot remains, so dst never
                // overflows.
                if (l > lo + 0.001F && l < hi - 0.001F && n < dst.length - 1) {
                    dst[n] = l;
                    idx[n++] = i;
                }
            }
            int last = lineIndex(lines, hi);
            dst[n] = last >= 0 ? lines[last] : hi;
            idx[n++] = last;
            return n;
        }

        // Builds the displaced grid of one block of a face and emits its quads,
        // stitching the top/bottom rows to the neighbouring blocks.
        private void emitBlock(FaceGrid fg, int bi, boolean pixel, float sLo, float sHi, float lo, float hi) {
            // Builds the displaced grid of one block clipped to lo..hi and sLo..sHi, then emits
            // its cells, stitches seams with the neighbouring blocks, and may add the sleeve cap.
            Geometry g = geometry;
            Profile prof = this.prof;
            Block b = fg.blocks[bi];
            // Cached heights matching the line set chosen by pixel.
            float[] cache = pixel ? fg.heightsPx[bi] : fg.heights[bi];
            float[] lineS = pixel ? b.sx : b.s;
            float[] lineT = pixel ? b.tx : b.t;
            int ns = select(lineS, sLo, sHi, gs, gsi);
            boolean warped = false;
            int nt;
            // The warped rows are used only when the whole block is covered at block density and
            // fits in 64 rows.
            if (!pixel && b.warp != null && lo <= b.t0 + 0.001f && hi >= b.t1 - 0.001f && b.t.length <= 64) {
                nt = b.t.length;
                System.arraycopy(b.t, 0, gt, 0, nt);
                System.arraycopy(b.warp, 0, gw, 0, nt);
                for (int j = 0; j < nt; j++) gti[j] = j;
                warped = true;
            } else {
                // Otherwise rows come from the lines, and a warped block marks every row -1
                // because its cache holds heights at shifted rows, which these unshifted rows
                // would not match.
                nt = select(lineT, lo, hi, gt, gti);
                for (int j = 0; j < nt; j++) {
                    gw[j] = false;
                    if (b.warp != null && !pixel)
                        gti[j] = -1;
                }
            }
            // Cache indexes use the block's full column count, not the selected subset.
            int cols = lineS.length;
            int part = g.part, kind = g.kind;
            boolean side = g.side, flat = g.flat;
            float w = g.w, h = g.h;
            boolean left = part == 4;
            // Side vertices on rows 0 and 12 move by the cap offsets so the side walls meet the
            // displaced caps.
            float capTopD = flat ? 0f : prof.cap(part, 0);
            float capBottomD = flat ? 0f : prof.cap(part, 1);
            // Rings of the faces meeting this one at s = 0 and s = w.
            int k0 = sNeighbour(kind, false), k1 = sNeighbour(kind, true);
            // Caps sample the neighbouring rings at their own row: 0 for tops, 12 for bottoms.
            float capT = kind == 0 ? 0f : 12f;
            // Cap edges move outward by the neighbouring side's ring, so caps and sides meet.
            float cap0 = !side && !flat ? prof.ring(part, k0, capT) : 0f;
            float cap1 = !side && !flat ? prof.ring(part, k1, capT) : 0f;
            float capUp = !side && !flat ? prof.ring(part, 5, capT) : 0f;
            float capDown = !side && !flat ? prof.ring(part, 3, capT) : 0f;
            float wN = g.notch, k = g.k, invDet = g.invDet;
            boolean anyCovered = false;
            float[] vg = this.vg;
            boolean sinkRows = side && !flat && (part == 3 || part == 4);
            float[][] shieldEdges = g.skipShield ? prof.topEdges : null;
            boolean[] coverLines = shieldEdges != null && !pixel ? fg.cover[bi] : null;
            // Glow is decided per block from the block's UV rect.
            boolean glowBlock = glowOn && glowHits(g.u0 + sLo, g.u0 + sHi, g.v0 + lo, g.v0 + hi);
            glowFace = glowBlock;
            boolean useN = g.useN && !pixel && !flat && !warped;
            nrmCache = useN ? fg.nrm[bi] : null;
            boolean affine = g.parallel;
            float qx0 = qx[0], qy0 = qy[0], qz0 = qz[0];
            for (int j = 0; j < nt; j++) {
                float tLine = gt[j];
                boolean warp = gw[j];
                int row = gti[j];
                // Notch rows lie within 0.140625 of row 6, that is 0.125 plus one 1/64 tap.
                boolean notched = wN > 0f && Math.abs(tLine - 6f) < 0.140625f;
                float nf = notched ? notchFactor(tLine, wN) : 1f;
                // Counts leg side samples above the end of the leg sink.
                if (sinkRows && tLine < 0.619f) legTopSink += ns;
                float lr0, lr1, up, down;
                if (side) {
                    // Side rows: the neighbours' rings at this row, scaled by the notch.
                    lr0 = flat ? 0f : prof.ring(part, k0, tLine) * nf;
                    lr1 = flat ? 0f : prof.ring(part, k1, tLine) * nf;
                    up = capTopD;
                    down = capBottomD;
                } else {
                    lr0 = cap0;
                    lr1 = cap1;
                    up = capUp;
                    down = capDown;
                }
                for (int i = 0; i < ns; i++) {
                    float s = gs[i];
                    // cuffShift takes the cuff-local distance on both ends.
                    float t = warp ? tLine + cuffShift(left ? w - s : s, tLine) : tLine;
                    int col = gsi[i];
                    // Offsets in skin pixels from corner 0.
                    float du = g.u0 + s - g.u0px, dv = g.v0 + t - g.v0px;
                    float al = 0f, be = 0f;   // bilinear coordinates
                    float x, y, z;
                    if (affine) {
                        // Parallelograms map affinely.
                        x = qx0 + g.eux * du + g.evx * dv;
                        y = qy0 + g.euy * du + g.evy * dv;
                        z = qz0 + g.euz * du + g.evz * dv;
                    } else {
                        // al and be come from the linear inverse through edges 0→1 and 0→3, and
                        // the bilinear blend then places the point on the quad.
                        al = (g.bv * du - g.bu * dv) * invDet;
                        be = (-g.av * du + g.au * dv) * invDet;
                        float ia = 1f - al, ib = 1f - be;
                        x = ib * (ia * qx[0] + al * qx[1]) + be * (ia * qx[3] + al * qx[2]);
                        y = ib * (ia * qy[0] + al * qy[1]) + be * (ia * qy[3] + al * qy[2]);
                        z = ib * (ia * qz[0] + al * qz[1]) + be * (ia * qz[3] + al * qz[2]);
                    }
                    int p = j * ns + i;
                    int gp = p * 8;
                    // -1 until a cached normal index is known.
                    pn[p] = -1;
                    float d;
                    if (flat) {
                        // Flat faces keep the captured surface with zero slopes.
                        d = 0f;
                        Arrays.fill(vg, gp, gp + 8, 0f);
                    } else if (row >= 0 && col >= 0) {
                        int ci = (row * cols + col) * 9;
                        d = cache[ci];
                        // On a cached line, the height and all eight slopes come from the cache.
                        System.arraycopy(cache, ci + 1, vg, gp, 8);
                        // A notched vertex cannot use cached normals because the notch changes its
                        // slopes.
                        if (useN && !notched)
                            pn[p] = (row * cols + col) * 12;
                    } else {
                        // Off the cached lines: evaluate the profile directly.
                        d = prof.own(part, kind, s, t, w, h);
                        // Off the lines, a central slope fills all four quadrants.
                        prof.gradient(part, kind, s, t, w, h, tmp, 0);
                        for (int q = 0; q < 4; q++) {
                            vg[gp + 2 * q] = tmp[0];
                            vg[gp + 2 * q + 1] = tmp[1];
                        }
                    }
                    // Notch fade scales the height; its t-slope adds to the t gradient.
                    if (notched) {
                        // With wN = 1, at t = 6.0625 the factor is 0.5 and dnf is 8 for the +t
                        // quadrants.
                        for (int q = 0; q < 4; q++) {
                            float st = q < 2 ? 0.015625f : -0.015625f;
                            float dnf = (notchFactor(tLine + st, wN) - nf) / st;
                            vg[gp + 2 * q] *= nf;
                            vg[gp + 2 * q + 1] = vg[gp + 2 * q + 1] * nf + d * dnf;
                        }
                        d *= nf;
                    }
                    // Displacement along the face normal, in texels until k scales it.
                    float dx = g.nx * d, dy = g.ny * d, dz = g.nz * d;
                    // The s = 0 edge moves against es by lr0 and the s = w edge along es by lr1;
                    // the t edges move along et, so this face's edges line up with the neighbours'
                    // offsets.
                    boolean sEdge = (s < 0.001f && lr0 != 0f) || (s > w - 0.001f && lr1 != 0f);
                    boolean tEdge = (t < 0.001f && up != 0f) || (t > h - 0.001f && down != 0f);
                    if (sEdge || tEdge) {
                        // The frame is local to the vertex on non-parallel quads.
                        edgeFrame(al, be);
                        if (s < 0.001f && lr0 != 0f) {
                            dx -= esx * lr0;
                            dy -= esy * lr0;
                            dz -= esz * lr0;
                        } else if (s > w - 0.001f && lr1 != 0f) {
                            dx += esx * lr1;
                            dy += esy * lr1;
                            dz += esz * lr1;
                        }
                        if (t < 0.001f && up != 0f) {
                            dx -= etx * up;
                            dy -= ety * up;
                            dz -= etz * up;
                        } else if (t > h - 0.001f && down != 0f) {
                            dx += etx * down;
                            dy += ety * down;
                            dz += etz * down;
                        }
                        edgeVertices++;
                    }
                    // Tracked in texels over 16, the same unit as maxDisplacement.
                    float dm = d * 0.0625f;
                    if (dm > maximum)
                        maximum = dm;
                    // Texel heights become model offsets through k.
                    px[p] = x + dx * k;
                    py[p] = y + dy * k;
                    pz[p] = z + dz * k;
                    ps[p] = s;
                    pt[p] = t;
                    boolean cov = false;
                    if (shieldEdges != null) {
                        // Cached cover flags are used on lines; elsewhere the box test comes
                        // first, then the convex distance to the lid edges.
                        cov = coverLines != null && row >= 0 && col >= 0
                            ? coverLines[row * cols + col]
                            : s > prof.tbx0 && s < prof.tbx1
                                && t > prof.tby0 && t < prof.tby1 && convexDistance(shieldEdges, s, t) < -0.02f;
                    }
                    covered[p] = cov;
                    anyCovered |= cov;
                }
            }
            // Seam vertices of the neighbouring blocks along the shared rows.
            int nTop = 0, nBot = 0;
            // Seams sit on the block's own edge rows.
            float tTopRow = b.t0, tBotRow = b.t1;
            // A single row has no cells to stitch.
            if (nt >= 2) {
                // There is a top seam only when a block lies above this one and the quad reaches
                // this block's first row.
                if (bi > 0 && Math.abs(lo - b.t0) <= 0.001f) {
                    // At a cut row the block above belongs to the neighbouring piece's profile.
                    Profile nprof = cutRow(part, b.t0) ? above : prof;
                    float[] estripe, eheight;
                    if (nprof == prof) {
                        estripe = pixel ? fg.upSx[bi] : fg.upS[bi];
                        eheight = pixel ? fg.upCx[bi] : fg.upC[bi];
                    } else {
                        // Cross rows come from a shared scratch pair, so both entries are read
                        // right away.
                        float[][] line = fg.cross(nprof, true, pixel, bi, slim ? 1 : 0);
                        estripe = line[0];
                        eheight = line[1];
                    }
                    if (estripe.length > 0)
                        nTop = stitchRow(estripe, eheight, tTopRow, true, 0, ns, wN);
                }
                // Same for the bottom seam, against the block below.
                if (bi < fg.blocks.length - 1 && Math.abs(hi - b.t1) <= 0.001f) {
                    Profile nprof = cutRow(part, b.t1) ? below : prof;
                    float[] estripe, eheight;
                    if (nprof == prof) {
                        estripe = pixel ? fg.downSx[bi] : fg.downS[bi];
                        eheight = pixel ? fg.downCx[bi] : fg.downC[bi];
                    } else {
                        float[][] line = fg.cross(nprof, false, pixel, bi, slim ? 1 : 0);
                        estripe = line[0];
                        eheight = line[1];
                    }
                    if (estripe.length > 0)
                        nBot = stitchRow(estripe, eheight, tBotRow, false, 64, ns, wN);
                }
            }
            // One colour, overlay and light for the whole block, taken from corner 0.
            int color = qc[0];
            int overlay = qo[0];
            int light = ql[0];
            // Mirrored mapping: reverse the winding.
            boolean flip = g.det < 0;
            // Stitched cells are handled separately only when either seam received extras.
            boolean stitching = nTop > 0 || nBot > 0;
            for (int j = 0; j + 1 < nt; ++j) {
                // Glow is checked per row; warped rows widen the lower bound by 0.325, the largest
                // cuff shift, so shifted rows still test against their span.
                if (glowBlock) {
                    glowFace = glowHits(g.u0 + sLo, g.u0 + sHi,
                        g.v0 + gt[j], g.v0 + gt[j + 1] + (warped ? 0.325f : 0f));
                }
                for (int i = 0; i + 1 < ns; ++i) {
                    // p0 top-left, p1 top-right, p2 bottom-right, p3 bottom-left.
                    int p0 = j * ns + i;
                    int p1 = p0 + 1;
                    int p2 = p0 + ns + 1;
                    int p3 = p0 + ns;
                    // Rows at the same t give degenerate quads.
                    if (pt[p0] == pt[p3] && pt[p1] == pt[p2])
                        continue;
                    // Finds the extras inside this cell's s span on the top row (slots from 0) and
                    // the bottom row (slots from 64).
                    if (stitching) {
                        int ta = 0, tb = 0, ba = 64, bb = 64;
                        if (nTop > 0 && pt[p0] == tTopRow && pt[p1] == tTopRow) {
                            float s0 = ps[p0] + 0.001f, s1 = ps[p1] - 0.001f;
                            while (ta < nTop && xs[ta] <= s0) ++ta;
                            tb = ta;
                            while (tb < nTop && xs[tb] < s1) ++tb;
                        }
                        if (nBot > 0 && pt[p3] == tBotRow && pt[p2] == tBotRow) {
                            float s0 = ps[p3] + 0.001f, s1 = ps[p2] - 0.001f;
                            while (ba < 64 + nBot && xs[ba] <= s0) ++ba;
                            bb = ba;
                            while (bb < 64 + nBot && xs[bb] < s1) ++bb;
                        }
                        // A cell with extras becomes a fan of triangles in place of one quad.
                        if (tb > ta || bb > ba) {
                            stitchCell(p0, p1, p2, p3, ta, tb, ba, bb, flip, color, overlay, light);
                            continue;
                        }
                    }
                    // Cells entirely under the lid are skipped; the plate covers them.
                    if (anyCovered && covered[p0] && covered[p1] && covered[p2] && covered[p3]) {
                        ++hidden;
                        continue;
                    }
                    // Warped cells use one flat normal, since their cached slopes belong to
                    // unshifted rows.
                    if (warped) {
                        facetNormal(p0, p1, p2, p3);
                    } else {
                        // Each corner takes the quadrant slope looking into the cell: q0 at
                        // top-left, q1 top-right, q2 bottom-right, q3 bottom-left.
                        cornerNormal(p0, 0, 0);
                        cornerNormal(p1, 1, 3);
                        cornerNormal(p2, 2, 6);
                        cornerNormal(p3, 3, 9);
                    }
                    float[] nn = cn;
                    // A negative det means the texture is mirrored against the quad, so the corner
                    // order reverses to keep the winding.
                    corner(p0, color, overlay, light, nn[0], nn[1], nn[2]);
                    if (flip) {
                        corner(p3, color, overlay, light, nn[9], nn[10], nn[11]);
                        corner(p2, color, overlay, light, nn[6], nn[7], nn[8]);
                        corner(p1, color, overlay, light, nn[3], nn[4], nn[5]);
                    } else {
                        corner(p1, color, overlay, light, nn[3], nn[4], nn[5]);
                        corner(p2, color, overlay, light, nn[6], nn[7], nn[8]);
                        corner(p3, color, overlay, light, nn[9], nn[10], nn[11]);
                    }
                }
            }
            // When the last row is 10 on an arm side in the chest piece, the sleeve is closed
            // there.
            if (g.capEnd && nt > 0 && Math.abs(gt[nt - 1] - 10f) <= 0.001f)
                sleeveCap(nt - 1, ns, color, overlay, light);
        }

        // Rows where the neighbouring block belongs to the adjacent profile.
        private static boolean cutRow(int part, float t) {
            // The torso meets the legs at 7.75 and the legs meet the boots at 6.25; no other row
            // takes a neighbour's profile.
            if (part == 0)
                return Math.abs(t - 7.75f) <= 0.001f;
            return (part == 3 || part == 4) && Math.abs(t - 6.25f) <= 0.001f;
        }

        // Places the neighbour's seam vertices strictly inside this block's
        // s range into the stitch buffers from slot `at`; returns their count.
        private int stitchRow(float[] row, float[] eh, float t,
                boolean top, int at, int ns, float w) {
            // Computes positions and normals for the neighbour's seam columns at row t, writing
            // from slot at; it returns how many it placed, at most 64.
            Geometry g = geometry;
            // Only columns strictly inside this block's selected span; the corners already cover
            // the ends.
            float sMin = gs[0] + 0.001f, sMax = gs[ns - 1] - 0.001f;
            // Seam rows in the notch zone get the same fade as the grid vertices.
            boolean zone = w > 0f && Math.abs(t - 6f) < 0.140625f;
            float rh = zone ? notchFactor(t, w) : 1f;
            // The top row uses quadrant 0 (+s, +t) and the bottom row quadrant 3 (+s, -t), so
            // slopes look into this block.
            int q = top ? 0 : 3;
            float st = top ? 0.015625f : -0.015625f;
            float zgt = zone ? (notchFactor(t + st, w) - rh) / st : 0f;
            int n = 0;
            for (int e = 0; e < row.length && n < 64; ++e) {
                float s = row[e];
                if (s <= sMin || s >= sMax)
                    continue;
                float du = g.u0 + s - g.u0px, dv = g.v0 + t - g.v0px;
                float x, y, z;
                if (g.parallel) {
                    x = qx[0] + g.eux * du + g.evx * dv;
                    y = qy[0] + g.euy * du + g.evy * dv;
                    z = qz[0] + g.euz * du + g.evz * dv;
                } else {
                    float al = (g.bv * du - g.bu * dv) * g.invDet;
                    float be = (-g.av * du + g.au * dv) * g.invDet;
                    float ia = 1f - al, ib = 1f - be;
                    x = ib * (ia * qx[0] + al * qx[1]) + be * (ia * qx[3] + al * qx[2]);
                    y = ib * (ia * qy[0] + al * qy[1]) + be * (ia * qy[3] + al * qy[2]);
                    z = ib * (ia * qz[0] + al * qz[1]) + be * (ia * qz[3] + al * qz[2]);
                }
                float d = 0f, hs = 0f, ht = 0f;
                // Flat faces keep the seam on the captured surface.
                if (!g.flat) {
                    int o = e * 9;
                    d = eh[o];
                    hs = eh[o + 1 + 2 * q];
                    ht = eh[o + 2 + 2 * q];
                    if (zone) {
                        hs *= rh;
                        ht = ht * rh + d * zgt;
                        d *= rh;
                    }
                }
                // Same displacement along the normal as the grid vertices.
                float kd = d * g.k;
                int slot = at + n;
                xs[slot] = s;
                xt[slot] = t;
                xx[slot] = x + g.nx * kd;
                xy[slot] = y + g.ny * kd;
                xz[slot] = z + g.nz * kd;
                slopeNormal(hs, ht, s, t, tmp, 0);
                xnx[slot] = tmp[0];
                xny[slot] = tmp[1];
                xnz[slot] = tmp[2];
                n++;
            }
            return n;
        }

        /**
         * Stitches one cell: the top chain runs from corner 0 through the
         * extra vertices [topStart, topEnd) to corner 1, the bottom chain from
         * corner 3 through [bottomStart, bottomEnd) to corner 2. Triangles
         * advance along whichever chain has the smaller next s.
         */
        private void stitchCell(
            int c0,
            int c1,
            int c2,
            int c3,
            int topStart,
            int topEnd,
            int bottomStart,
            int bottomEnd,
            boolean flip,
            int color,
            int overlay,
            int light
        ) {
            // Corner normals first, since handle reads cn for handles 0..3.
            cornerNormal(c0, 0, 0);
            cornerNormal(c1, 1, 3);
            cornerNormal(c2, 2, 6);
            cornerNormal(c3, 3, 9);
            pc[0] = c0;
            pc[1] = c1;
            pc[2] = c2;
            pc[3] = c3;
            int nT = 0;
            chT[nT++] = 0; // handles 0-3 are corners, 4 + e are extra vertices
            for (int e = topStart; e < topEnd; e++) {
                chT[nT++] = 4 + e;
            }
            chT[nT++] = 1;
            int nB = 0;
            chB[nB++] = 3;
            for (int e = bottomStart; e < bottomEnd; e++) {
                chB[nB++] = 4 + e;
            }
            chB[nB++] = 2;
            int top = 0, bottom = 0;
            // Advances whichever chain has the smaller next s. With one top extra e: the triangles
            // are (0, e, 3), (e, 1, 3), then (1, 2, 3).
            while (top < nT - 1 || bottom < nB - 1) {
                boolean advanceTop;
                if (top == nT - 1) {
                    advanceTop = false;
                } else if (bottom == nB - 1) {
                    advanceTop = true;
                } else {
                    // Ties advance the top chain.
                    advanceTop = handleS(chT[top + 1]) <= handleS(chB[bottom + 1]);
                }
                if (advanceTop) {
                    triangle(chT[top], chT[top + 1], chB[bottom], flip, color, overlay, light);
                    top++;
                } else {
                    triangle(chT[top], chB[bottom + 1], chB[bottom], flip, color, overlay, light);
                    bottom++;
                }
            }
        }

        private float handleS(int hd) {
            // Handles 0..3 are corners through pc; higher ones are extra slots.
            return hd < 4 ? ps[pc[hd]] : xs[hd - 4];
        }

        private float handleT(int hd) {
            return hd < 4 ? pt[pc[hd]] : xt[hd - 4];
        }

        /**
         * One triangle, emitted as a quad with its last vertex repeated.
         * Triangles with near-zero area in texel space are dropped.
         */
        private void triangle(int ha, int hb, int hc, boolean flip, int color, int overlay, int light) {
            // Triangles with near-zero area in texels are dropped; the rest go out as quads with
            // the last vertex repeated, since the output takes quads.
            float sa = handleS(ha), ta = handleT(ha);
            float area
                = (handleS(hb) - sa) * (handleT(hc) - ta) - (handleS(hc) - sa) * (handleT(hb) - ta);
            if (Math.abs(area) < 1.0e-7F) {
                return;
            }
            stitchTris++;
            handle(ha, color, overlay, light);
            if (flip) {
                handle(hc, color, overlay, light);
                handle(hb, color, overlay, light);
                handle(hb, color, overlay, light);
            } else {
                handle(hb, color, overlay, light);
                handle(hc, color, overlay, light);
                handle(hc, color, overlay, light);
            }
        }

        /**
         * Extras carry their own stitched normals; corners use cn.
         */
        private void handle(int hd, int color, int overlay, int light) {
            if (hd < 4) {
                float[] n = cn;
                corner(pc[hd], color, overlay, light, n[hd * 3], n[hd * 3 + 1], n[hd * 3 + 2]);
            } else {
                int e = hd - 4;
                Geometry geo = geometry;
                put(
                    xx[e],
                    xy[e],
                    xz[e],
                    color,
                    (geo.u0 + xs[e]) * 0.015625F,
                    (geo.v0 + xt[e]) * 0.015625F,
                    overlay,
                    light,
                    xnx[e],
                    xny[e],
                    xnz[e]
                );
            }
        }

        /**
         * The capture quad's orthogonal edge frame over u (right) and v (down)
         * at the bilinear coordinates (al, be); falls back to the quad's
         * fixed frame when the quad is parallel or the frame degenerates.
         */
        private void edgeFrame(float al, float be) {
            // With a parallel quad, the quad-wide frame is reused.
            Geometry geo = geometry;
            if (geo.parallel) {
                esx = geo.esx;
                esy = geo.esy;
                esz = geo.esz;
                etx = geo.etx;
                ety = geo.ety;
                etz = geo.etz;
                return;
            }
            float ib = 1f - be, ia = 1f - al;
            // Derivatives of the bilinear patch at (al, be) along its two parameters.
            float pax = ib * (qx[1] - qx[0]) + be * (qx[2] - qx[3]);
            float pay = ib * (qy[1] - qy[0]) + be * (qy[2] - qy[3]);
            float paz = ib * (qz[1] - qz[0]) + be * (qz[2] - qz[3]);
            float pbx = ia * (qx[3] - qx[0]) + al * (qx[2] - qx[1]);
            float pby = ia * (qy[3] - qy[0]) + al * (qy[2] - qy[1]);
            float pbz = ia * (qz[3] - qz[0]) + al * (qz[2] - qz[1]);
            float inv = geo.invDet;
            // The same texel solve as in process, at this point of the patch.
            float sx = (pax * geo.bv - pbx * geo.av) * inv;
            float sy = (pay * geo.bv - pby * geo.av) * inv;
            float sz = (paz * geo.bv - pbz * geo.av) * inv;
            float tx = (pbx * geo.au - pax * geo.bu) * inv;
            float ty = (pby * geo.au - pay * geo.bu) * inv;
            float tz = (pbz * geo.au - paz * geo.bu) * inv;
            // Normalize both gradients, then make them mutually orthogonal.
            float ls = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            // Degenerate derivatives fall back to the quad-wide frame.
            float lt = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            if (!(ls > 1e-12F && lt > 1e-12F)) {
                esx = geo.esx;
                esy = geo.esy;
                esz = geo.esz;
                etx = geo.etx;
                ety = geo.ety;
                etz = geo.etz;
                return;
            }
            sx /= ls;
            sy /= ls;
            sz /= ls;
            tx /= lt;
            ty /= lt;
            tz /= lt;
            // Each vector has the other's part removed, so they are perpendicular only when the
            // angle is close to right.
            float c = sx * tx + sy * ty + sz * tz;
            float ex = sx - c * tx, ey = sy - c * ty, ez = sz - c * tz;
            float el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
            float fx = tx - c * sx, fy = ty - c * sy, fz = tz - c * sz;
            float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            if (!(el > 1e-9F && fl > 1e-9F)) {
                esx = geo.esx;
                esy = geo.esy;
                esz = geo.esz;
                etx = geo.etx;
                ety = geo.ety;
                etz = geo.etz;
                return;
            }
            esx = ex / el;
            esy = ey / el;
            esz = ez / el;
            etx = fx / fl;
            ety = fy / fl;
            etz = fz / fl;
        }

        /**
         * Normal of corner q of grid vertex p, written to cn at index at:
         * from the normal cache when the vertex has one, else from its
         * slope pair.
         */
        private void cornerNormal(int p, int q, int at) {
            // Cached normals are in the (uh, vh, n) basis and are turned into model space here.
            int ni = pn[p];
            if (ni >= 0) {
                Geometry geo = geometry;
                float[] nr = nrmCache;
                int off = ni + q * 3;
                float ca = nr[off];
                float cb = nr[off + 1];
                float cc = nr[off + 2];
                float nx = ca * geo.uhx + cb * geo.vhx + cc * geo.nx;
                float ny = ca * geo.uhy + cb * geo.vhy + cc * geo.ny;
                float nz = ca * geo.uhz + cb * geo.vhz + cc * geo.nz;
                if (geo.blendW > 0f) {
                    blend(nx, ny, nz, ps[p], pt[p], cn, at);
                } else {
                    cn[at] = nx;
                    cn[at + 1] = ny;
                    cn[at + 2] = nz;
                }
                return;
            }
            slopeNormal(vg[p * 8 + 2 * q], vg[p * 8 + 2 * q + 1], ps[p], pt[p], cn, at);
        }

        /**
         * The normal is n - hs·fu·uh - ht·fv·vh, normalised; hs = 0.5 with fu = 1 and ht = 0 gives
         * (n - 0.5·uh) / 1.118.
         */
        private void slopeNormal(float hsIn, float htIn, float s, float t, float[] dst, int at) {
            Geometry geo = geometry;
            float hs = hsIn * geo.fu;
            float ht = htIn * geo.fv;
            float nx = geo.nx - hs * geo.uhx - ht * geo.vhx;
            float ny = geo.ny - hs * geo.uhy - ht * geo.vhy;
            float nz = geo.nz - hs * geo.uhz - ht * geo.vhz;
            float l = nx * nx + ny * ny + nz * nz;
            if (l > 1e-12F) {
                float il = 1f / (float) Math.sqrt(l);
                nx *= il;
                ny *= il;
                nz *= il;
            } else {
                nx = geo.nx;
                ny = geo.ny;
                nz = geo.nz;
            }
            if (geo.blendW > 0f) {
                blend(nx, ny, nz, s, t, dst, at);
            } else {
                dst[at] = nx;
                dst[at + 1] = ny;
                dst[at + 2] = nz;
            }
        }

        /** Inner-wrap blend: within blendW of either side edge the normal
         * tilts linearly toward the rect's ±es direction. */
        private void blend(float nx, float ny, float nz, float s, float t, float[] dst, int at) {
            // With bw = 0.8 and s = 0.2, wt = 0.75, so the normal is 25% its own and 75% -es, then
            // normalised.
            Geometry geo = geometry;
            float bw = geo.blendW;
            float wt = 0f;
            float sign = 0f;
            if (s < bw) {
                wt = 1f - s / bw;
                sign = -1f;
            } else if (s > geo.w - bw) {
                wt = 1f - (geo.w - s) / bw;
                sign = 1f;
            }
            if (wt > 0f && geo.part == 0) {
                // Part 0: the wrap fades out between rows 10 and 10.5.
                wt *= clamp((10.5f - t) * 2f, 0f, 1f);
            }
            // On the torso the wrap also fades between rows 10 and 10.5: t = 10.25 halves it.
            if (wt > 0f) {
                float bx = nx * (1f - wt) + sign * geo.esx * wt;
                float by = ny * (1f - wt) + sign * geo.esy * wt;
                float bz = nz * (1f - wt) + sign * geo.esz * wt;
                float bl = (float) Math.sqrt(bx * bx + by * by + bz * bz);
                if (bl > 1e-6F) {
                    nx = bx / bl;
                    ny = by / bl;
                    nz = bz / bl;
                    innerBlends++;
                }
            }
            dst[at] = nx;
            dst[at + 1] = ny;
            dst[at + 2] = nz;
        }

        /** Flat facet normal over four grid positions, oriented with the
         *  quad normal and written to all four corners. */
        private void facetNormal(int i0, int i1, int i2, int i3) {
            // The cross product of the diagonals gives the cell's average facing, flipped to match
            // the face normal.
            Geometry geo = geometry;
            float ax = px[i2] - px[i0], ay = py[i2] - py[i0], az = pz[i2] - pz[i0];
            float bx = px[i3] - px[i1], by = py[i3] - py[i1], bz = pz[i3] - pz[i1];
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (l > 1e-12F) {
                nx /= l;
                ny /= l;
                nz /= l;
                if (nx * geo.nx + ny * geo.ny + nz * geo.nz < 0f) {
                    nx = -nx;
                    ny = -ny;
                    nz = -nz;
                }
            } else {
                nx = geo.nx;
                ny = geo.ny;
                nz = geo.nz;
            }
            for (int c = 0; c < 12; c += 3) {
                cn[c] = nx;
                cn[c + 1] = ny;
                cn[c + 2] = nz;
            }
        }

        /** One grid vertex, with explicit normal. */
        private void corner(int p, int color, int overlay, int light, float nx, float ny, float nz) {
            // Corner vertex with its texel mapped back to UV.
            Geometry geo = geometry;
            put(
                px[p],
                py[p],
                pz[p],
                color,
                (geo.u0 + ps[p]) * 0.015625F,
                (geo.v0 + pt[p]) * 0.015625F,
                overlay,
                light,
                nx,
                ny,
                nz
            );
        }

        /**
         * Emits the cap strip between grid row j and an inset ring at row 10
         * of the rect, one quad per pair of neighbouring samples.
         */
        private void sleeveCap(int j, int ns, int color, int overlay, int light) {
            // Ring points are pulled 0.34 inward along -n, and sideways from +0.34 at s = 0 to
            // -0.34 at s = w along es, all scaled by k.
            Geometry geo = geometry;
            float k = geo.k, w = geo.w, in = 0.34F;
            // All cap vertices share the row 9.92 for v and use vh as their normal.
            float v = (geo.v0 + 9.92F) * 0.015625F;
            float lx = 0, ly = 0, lz = 0;
            for (int i = 0; i < ns; i++) {
                float s = gs[i];
                float du = geo.u0 + s - geo.u0px, dv = geo.v0 + 10f - geo.v0px;
                float al = (geo.bv * du - geo.bu * dv) * geo.invDet;
                float be = (-geo.av * du + geo.au * dv) * geo.invDet;
                float ia = 1f - al, ib = 1f - be;
                float side = in - s * 2f * in / w;
                float x = ib * (ia * qx[0] + al * qx[1]) + be * (ia * qx[3] + al * qx[2])
                    + (geo.esx * side - geo.nx * in) * k;
                float y = ib * (ia * qy[0] + al * qy[1]) + be * (ia * qy[3] + al * qy[2])
                    + (geo.esy * side - geo.ny * in) * k;
                float z = ib * (ia * qz[0] + al * qz[1]) + be * (ia * qz[3] + al * qz[2])
                    + (geo.esz * side - geo.nz * in) * k;
                // One quad per pair of neighbouring samples, from the grid row down to the ring.
                if (i > 0) {
                    int pa = j * ns + i - 1;
                    int pb = j * ns + i;
                    float ua = (geo.u0 + gs[i - 1]) * 0.015625F;
                    float ub = (geo.u0 + s) * 0.015625F;
                    put(
                        px[pa],
                        py[pa],
                        pz[pa],
                        color,
                        ua,
                        v,
                        overlay,
                        light,
                        geo.vhx,
                        geo.vhy,
                        geo.vhz
                    );
                    put(
                        px[pb],
                        py[pb],
                        pz[pb],
                        color,
                        ub,
                        v,
                        overlay,
                        light,
                        geo.vhx,
                        geo.vhy,
                        geo.vhz
                    );
                    put(x, y, z, color, ub, v, overlay, light, geo.vhx, geo.vhy, geo.vhz);
                    put(lx, ly, lz, color, ua, v, overlay, light, geo.vhx, geo.vhy, geo.vhz);
                    capQuads++;
                }
                lx = x;
                ly = y;
                lz = z;
            }
        }

        /**
         * Returns the first stored quad whose face-local bounds hold (s, t) within 0.001, or -1.
         */
        private static int find(float[][] list, int count, float s, float t) {
            for (int q = 0; q < count; q++) {
                float[] f = list[q];
                if (s >= f[12] - 0.001F
                    && s <= f[13] + 0.001F
                    && t >= f[14] - 0.001F
                    && t <= f[15] + 0.001F) {
                    return q;
                }
            }
            return -1;
        }

        /**
         * Maps face-local (s, t) back onto the stored quad bilinearly and lifts it by h·k along
         * the stored normal.
         */
        private static void point(float[] f, float s, float t, float h, float[] out) {
            float du = s - f[16], dv = t - f[17];
            float au = f[18], av = f[19];
            float bu = f[20], bv = f[21];
            float det = au * bv - av * bu;
            float al = (bv * du - bu * dv) / det;
            float be = (-av * du + au * dv) / det;
            float ia = 1f - al, ib = 1f - be;
            float dd = h * f[25];
            out[0] = ib * (ia * f[0] + al * f[3])
                + be * (ia * f[9] + al * f[6])
                + f[22] * dd;
            out[1] = ib * (ia * f[1] + al * f[4])
                + be * (ia * f[10] + al * f[7])
                + f[23] * dd;
            out[2] = ib * (ia * f[2] + al * f[5])
                + be * (ia * f[11] + al * f[8])
                + f[24] * dd;
        }

        /**
         * Same slope-to-normal rule as the grid version, using the stored frame.
         */
        private static void slopeNormal(float[] f, float hs, float ht, float[] out) {
            float su = hs * f[32], tv = ht * f[33];
            float nx = f[22] - su * f[26] - tv * f[29];
            float ny = f[23] - su * f[27] - tv * f[30];
            float nz = f[24] - su * f[28] - tv * f[31];
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (l > 1e-6F) {
                out[0] = nx / l;
                out[1] = ny / l;
                out[2] = nz / l;
            } else {
                out[0] = f[22];
                out[1] = f[23];
                out[2] = f[24];
            }
        }

        /** Point on the front surface at (s, t), lifted by h0 + lift;
         *  false when no captured front quad covers (s, t). */
        private boolean surface(float s, float t, float h0, float lift, float[] dst) {
            // Lays a point on whichever stored front quad holds (s, t).
            int q = find(front, frontCount, s, t);
            if (q < 0) {
                return false;
            }
            point(front[q], s, t, h0 + lift, dst);
            return true;
        }

        /**
         * Lays the emblem plate when the four corners and the centre of the
         * profile's emblem rect all lie on captured front quads. The plate
         * uses the glow-plate rects while it is emitted.
         */
        boolean emblem(int light, int overlay) {
            // The plate is laid only when the cover rect's four corners and the pole all lie on
            // stored front quads.
            Profile pr = prof;
            if (frontCount == 0) {
                return false;
            }
            if (find(front, frontCount, pr.cs0, pr.ct0) < 0) {
                return false;
            }
            if (find(front, frontCount, pr.cs1, pr.ct0) < 0) {
                return false;
            }
            if (find(front, frontCount, pr.cs0, pr.ct1) < 0) {
                return false;
            }
            if (find(front, frontCount, pr.cs1, pr.ct1) < 0) {
                return false;
            }
            if (find(front, frontCount, pr.cx, pr.cy) < 0) {
                return false;
            }
            int color = frontColor;
            // The plate temporarily uses the plate glow rects; the finally block restores them and
            // switches glow off.
            float[] prevGlow = glowRects;
            glowRects = glowPlateRects;
            glowFace = glowPlateOn;
            try {
                return plate(light, overlay, color, 4, pr.n);
            } finally {
                glowRects = prevGlow;
                glowFace = false;
            }
        }

        /**
         * First places every lattice point on its front quad and returns false before emitting
         * anything if one misses; then emits the lid triangles; then one wall quad per edge
         * segment, from base samples sunk 0.03 up to the lid's outer row. A miss during the walls
         * returns false with the lid already emitted.
         */
        private boolean plate(int light, int overlay, int color, int div, int n){
            Profile pr = prof;
            // Only entries with i + j ≤ div are placed.
            for (int e = 0; e < n; e++)for (int i = 0; i <= div; i++)for (int j = 0; i + j <= div; j++) {
                int at = e * 25 + i * 5 + j;
                int q = find(front, frontCount, pr.plS[at], pr.plT[at]);
                if (q < 0) return false;
                float[] f = front[q];
                // Lifted by the sample height plus the profile's plate height.
                point(f, pr.plS[at], pr.plT[at], pr.plH[at] + pr.height, tmp);
                plx[at] = tmp[0]; ply[at] = tmp[1]; plz[at] = tmp[2];
                slopeNormal(f, pr.plHS[at], pr.plHT[at], tmp);
                pnx[at] = tmp[0]; pny[at] = tmp[1]; pnz[at] = tmp[2];
            }
            int start = output;
            for (int e=0;e<n;e++){
                int base=e*25;
                // Per sector, triangles pointing up for i + j ≤ div - 1 and down for i + j ≤ div -
                // 2: sixteen when div is 4.
                for(int i=0;i<div;i++)for(int j=0;j<div-i;j++){
                    plateTriangle(base+i*5+j, base+(i+1)*5+j, base+i*5+j+1, color, overlay, light);
                    if (i+j < div - 1) plateTriangle(base+(i+1)*5+j, base+(i+1)*5+j+1, base+i*5+j+1, color, overlay, light);
                }
            }
            float[] q=q4;
            // Colour for flat walls, the quad colour times the tint.
            int flatColor = mulColor(color, pr.wallFlatRgb);
            // Flat walls all use one fixed texture coordinate.
            float swU = 0.421875f;
            float swV = 0.015625f;
            for(int e=0;e<n;e++){
                float[] oa=pr.shield[e], ob=pr.shield[(e+1)%n];
                // Edge normal in (s, t), flipped if it points towards the pole.
                float ex=ob[0]-oa[0], ey=ob[1]-oa[1], len=(float)Math.sqrt(ex*ex+ey*ey);
                float ox=ey/len, oy=-ex/len;
                float mx=(oa[0]+ob[0])*0.5f-pr.cx, my=(oa[1]+ob[1])*0.5f-pr.cy;
                if(ox*mx+oy*my<0f){ox=-ox;oy=-oy;}
                boolean flatWall = pr.wallFlat[e];
                for(int sgm=0;sgm<div;sgm++){
                    int b0=e*5+sgm, b1=b0+1;
                    // Outer lid row points for segment sgm: t0 at (div - sgm, sgm) and t1 one step
                    // towards B; segment 0 starts at vertex A.
                    int t1=e*25+(div-sgm-1)*5+sgm+1, t0=e*25+(div-sgm)*5+sgm;
                    if(!surface(pr.wbS[b0],pr.wbT[b0],pr.wbH[b0],-0.030f,tmp)) return false; copy(tmp,q,0);
                    if(!surface(pr.wbS[b1],pr.wbT[b1],pr.wbH[b1],-0.030f,tmp)) return false; copy(tmp,q,3);
                    q[6]=plx[t1]; q[7]=ply[t1]; q[8]=plz[t1];
                    q[9]=plx[t0]; q[10]=ply[t0]; q[11]=plz[t0];
                    // rq falls back to the first stored quad when no quad holds the midpoint.
                    int rq=find(front,frontCount,(pr.wbS[b0]+pr.wbS[b1])*0.5f,(pr.wbT[b0]+pr.wbT[b1])*0.5f);
                    outward(q,front[Math.max(0,rq)],ox,oy,tmp);
                    // Degenerate walls are skipped without emitting anything.
                    if(!wallNormal(q,tmp,tmp2)) continue;
                    float nx=tmp2[0], ny=tmp2[1], nz=tmp2[2];
                    if(flatWall) {
                        // Flat walls share one colour and one texture coordinate.
                        put(q[0],q[1],q[2],flatColor,swU,swV,overlay,light,nx,ny,nz);
                        put(q[3],q[4],q[5],flatColor,swU,swV,overlay,light,nx,ny,nz);
                        put(q[6],q[7],q[8],flatColor,swU,swV,overlay,light,nx,ny,nz);
                        put(q[9],q[10],q[11],flatColor,swU,swV,overlay,light,nx,ny,nz);
                    } else {
                        // Textured walls span from the base card at the foot to the top card at
                        // the lid.
                        put(q[0],q[1],q[2],color,pr.wbU[b0]*0.015625f,pr.wbV[b0]*0.015625f,overlay,light,nx,ny,nz);
                        put(q[3],q[4],q[5],color,pr.wbU[b1]*0.015625f,pr.wbV[b1]*0.015625f,overlay,light,nx,ny,nz);
                        put(q[6],q[7],q[8],color,pr.wtU[b1]*0.015625f,pr.wtV[b1]*0.015625f,overlay,light,nx,ny,nz);
                        put(q[9],q[10],q[11],color,pr.wtU[b0]*0.015625f,pr.wtV[b0]*0.015625f,overlay,light,nx,ny,nz);
                    }
                }
            }
            // output counts vertices, so dividing by 4 gives quads.
            emblemQuads=(output-start)/4;
            shieldPoints=n;
            // Records a fixed gap value and counts the laid plate.
            lastShieldGap=0.006f;
            shieldFrames++;
            return true;
        }

        /**
         * Per-channel product over 255, with alpha kept; 200 × 128 / 255 gives 100.
         */
        private static int mulColor(int color, int rgb) {
            int r = ((color >> 16) & 255) * ((rgb >> 16) & 255) / 255;
            int g = ((color >> 8) & 255) * ((rgb >> 8) & 255) / 255;
            int b = (color & 255) * (rgb & 255) / 255;
            return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        // a triangle is emitted as a quad whose last vertex is repeated
        private void plateTriangle(int a,int b,int c,int color,int overlay,int light){
            // Emits a triangle as a quad with its last vertex repeated.
            plateVertex(a,color,overlay,light); plateVertex(b,color,overlay,light); plateVertex(c,color,overlay,light); plateVertex(c,color,overlay,light);
        }
        /**
         * Lattice vertex with its skin texture coordinates.
         */
        private void plateVertex(int at,int color,int overlay,int light){
            Profile pr=prof;
            put(plx[at],ply[at],plz[at],color,pr.plU[at]*0.015625f,pr.plV[at]*0.015625f,overlay,light,pnx[at],pny[at],pnz[at]);
        }

        /**
         * Reference point outside the wall: the midpoint of the base edge plus the outward (s, t)
         * direction mapped through the quad's uh and vh, scaled by k.
         */
        private static void outward(float[] q,float[] f,float ox,float oy,float[] dst){
            float k=f[25];
            dst[0]=(q[0]+q[3])*0.5f+(ox*f[26]+oy*f[29])*k;
            dst[1]=(q[1]+q[4])*0.5f+(ox*f[27]+oy*f[30])*k;
            dst[2]=(q[2]+q[5])*0.5f+(ox*f[28]+oy*f[31])*k;
        }
        /**
         * Normal of the wall quad from its base edge and its side, flipped to face the reference;
         * false for a degenerate quad.
         */
        private boolean wallNormal(float[] q,float[] ref,float[] dst){
            float rx=ref[0]-(q[0]+q[3])*0.5f;
            float ry=ref[1]-(q[1]+q[4])*0.5f;
            float rz=ref[2]-(q[2]+q[5])*0.5f;
            float ax=q[3]-q[0],ay=q[4]-q[1],az=q[5]-q[2];
            float bx=q[9]-q[0],by=q[10]-q[1],bz=q[11]-q[2];
            float nx=ay*bz-az*by, ny=az*bx-ax*bz, nz=ax*by-ay*bx;
            float l=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);
            if(l<1.0e-12f)return false;
            nx/=l; ny/=l; nz/=l;
            if(nx*rx+ny*ry+nz*rz<0f){nx=-nx;ny=-ny;nz=-nz;}
            dst[0]=nx; dst[1]=ny; dst[2]=nz;
            return true;
        }
        /**
         * Copies one 3-vector into dst at offset at.
         */
        private static void copy(float[] src,float[] dst,int at){dst[at]=src[0];dst[at+1]=src[1];dst[at+2]=src[2];}
    }
    /**
     * Counts plates laid in full.
     */
    public static long shieldFrames = 0L;
    public static float lastShieldGap = 0.0f;

    /**
     * Stand-alone height for a skin position (u and v in 0..1) by region number, clamped to
     * 0..0.03; any other region gives 0.
     */
    public static float depth(float u,float v,int region) {
        double a = u * 64f;
        double b = v * 64f;
        double z = 0;
        // Region 1: across 8 pixels centred at u = 24 and 12 rows from v = 20, two Gaussian ridges
        // at x = ±0.47 plus a thin rib and edge lines, inside a faded envelope.
        if (region == 1) {
            double x = (a - 24) / 4;
            double y = (b - 20) / 12;
            double env = fade(1 - Math.abs(x), 0, .18) * fade(y, 0, .08) * fade(1 - y, 0, .12);
            double ridge1 = Math.exp(-sq((x - .47) / .37) - sq((y - .23) / .19));
            double ridge2 = Math.exp(-sq((x + .47) / .37) - sq((y - .23) / .19));
            double peak = Math.max(ridge1, ridge2);
            double rib = .0035 * Math.exp(-sq((y - (.045 + .085 * Math.abs(x))) / .018));
            double edge = .002 * Math.exp(-sq((Math.abs(x) - .69) / .025)) * fade(y, .30, .40) * fade(1 - y, .05, .12);
            z = (.024 * peak + rib + edge) * env;
        } else if (region == 2 || region == 3) {
            // Regions 2 and 3 repeat every 4 pixels; Java's % keeps the sign, so negatives are
            // moved back into 0..4.
            double x = (a - (region == 2 ? 40 : 32)) % 4;
            if (x < 0) x += 4;
            x = Math.sin(Math.PI * x / 4);
            double y = (b - (region == 2 ? 20 : 52)) / 5;
            // A bump 5 rows tall, zero outside it.
            z = y <= 0 || y >= 1 ? 0 : .026 * x * x * Math.pow(Math.max(0, Math.sin(Math.PI * y)), 1.3);
        } else if (region == 4 || region == 5) {
            // Regions 4 and 5: a sine product over 4 × 4 cells, with only the positive lobes
            // squared.
            double x = Math.sin(Math.PI * (a - (region == 4 ? 44 : 36)) / 4);
            double y = Math.sin(Math.PI * (b - (region == 4 ? 16 : 48)) / 4);
            z = .028 * Math.pow(Math.max(0, x * y), 2);
        } else if (region == 6) {
            // Region 6: a faint band over 4 rows from v = 16, strongest at u = 24.
            double x = (a - 24) / 4;
            double y = (b - 16) / 4;
            z = .005 * Math.pow(Math.max(0, Math.sin(Math.PI * y)), 2) * Math.pow(Math.max(0, Math.cos(Math.PI * x * .5)), 2);
        }
        // Clamped to 0..0.03 whatever the region produced.
        return (float) Math.max(0, Math.min(.030, z));
    }
    /**
     * Square, used in the Gaussians above.
     */
    private static double sq(double x) { return x * x; }
    /**
     * Smoothstep of x between a and b, clamped to 0..1.
     */
    private static double fade(double x, double a, double b) {
        x = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return x * x * (3 - 2 * x);
    }
}
