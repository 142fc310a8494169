package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.client.SuitHead40;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.NanoMask43;

import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderArmEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The nanite flow: the suit pouring out of the housing over the body on a deploy and running back
 * into it on a retract, drawn as cells over the player model's boxes.
 *
 * <p>Every box of the model (head, torso, arms, legs) is cut into one-pixel cells. On a deploy
 * each cell gets an arrival time from its path length to the reactor on the chest: the torso
 * first, then arms and legs out to the hands and feet, all covered by {@link #coverT()}; then the
 * helmet from the neck up, and last the faceplate from its edge in. An arriving cell is liquid
 * metal ({@link #GRAIN}) that bulges and settles, hardens into raised plates ({@link #PLATES})
 * and ends as the machined suit ({@link #MACHINE}); its leading edge glows
 * ({@link #MACHINE_GLOW}). A retract runs the same steps backwards, the hands and feet first and
 * the chest last. With the Mark 85 mesh loaded the formed suit is the mesh itself, revealed in the
 * order of its spawn spread behind the liquid front.
 *
 * <p>Times are seconds of forming at rate 1 ({@link NanoClient43#formT()}). The same cells draw
 * single pieces ({@link NanoPartsRender43}), each within its clip band, and the first-person
 * arm. The faceplate of a deployed suit, open or moving, is drawn here as the mask head from the
 * {@link NanoFace43} layers.
 */
public final class NanoRender43 {

    private NanoRender43() {}

    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    public static final ResourceLocation WHITE = tex("nano_white");
    public static final ResourceLocation PLATES = tex("nano_plates");
    public static final ResourceLocation GRAIN = tex("nano_grain");
    public static final ResourceLocation MACHINE = tex("nano_machine");
    public static final ResourceLocation MACHINE_GLOW = tex("nano_machine_glow");

    static ResourceLocation tex(String name) {
        return new ResourceLocation("brivilia", "textures/entity/ironman/" + name + ".png");
    }

    // ---- parts ----

    /** Render parts; VISOR is the faceplate, the front of the helmet, which goes and comes with it. */
    static final int HELMET = 0, TORSO = 1, RARM = 2, LARM = 3, RLEG = 4, LLEG = 5, VISOR = 6, N_PART = 7;
    static final float INF = Float.MAX_VALUE;
    /** Arm cells below this height are the hand. */
    static final float HAND_Y = 6f;

    /** Parts drawn; index 6 is the faceplate. */
    static final boolean[] ON = new boolean[N_PART];
    /** Per part: the clip band of cell heights, and whether the hand is in it. */
    static final float[] CLIP_LO = new float[6], CLIP_HI = new float[6];
    static final boolean[] HAND_IN = new boolean[6];

    static {
        clipAll();
    }

    /** Every part on, unclipped. */
    static void clipAll() {
        for (int i = 0; i < N_PART; i++) ON[i] = true;
        for (int i = 0; i < 6; i++) {
            CLIP_LO[i] = -INF;
            CLIP_HI[i] = INF;
            HAND_IN[i] = true;
        }
    }

    // ---- timeline, seconds of forming ----

    /** Torso, arms and legs are covered by this time. */
    static final float COVER = 1.0f;
    /** Body cells arrive over this share of the cover time; jitter around it. */
    static final float BODY_SPAN = 0.88f, JITTER = 0.06f;
    /** The helmet from the neck up, the faceplate from its edge in, and the helmet tightening. */
    static final float HEAD0 = 1.10f, HEAD1 = 1.62f, VISOR0 = 1.44f, VISOR1 = 1.80f, SHUT = 1.86f;
    /** The end of the forming. */
    static final float END = 2.05f;
    /** A retract releases the skin here, then melts the body back in by BODY_BACK. */
    static final float RELEASE = 0.12f, BODY_BACK = 0.80f;
    /** Retract: the faceplate melts from the centre out, then the helmet from the top down. */
    static final float VISOR_MELT = 0.04f, VISOR_MELT_SPAN = 0.32f, HEAD_MELT = 0.50f, HEAD_MELT_SPAN = 0.30f;
    /** Liquid, plate and glowing-edge phases of a cell, and the lag before it hides the skin. */
    static final float LIQ = 0.18f, PLATE = 0.25f, FRONT = 0.10f, COVER_LAG = 0.06f;
    /** The housing draws until the torso is covered, and again once the nanites come back. */
    static final float HOUSING_BACK = 0.92f;
    /** Flow arm length, as in the Mark 85 full-arm mode. */
    static final float FLOW_ARM_K = 1.10f;

    /** Suit cells sit this far over the skin; the liquid bulges out by up to BULGE. */
    static final float SUIT = 0.45f, BULGE = 0.35f;
    /** Height of the raised plates, per suit. */
    static final float[] RELIEF_H = {0.45f, 0.30f};

    /** The state of the frame drawn last: true for the stowed suit (housing and pieces). */
    public static boolean lastIdle;
    /** The player whose skin the flow draws itself this frame, and which arm skins are hidden. */
    static AbstractClientPlayer kitSkinFor;
    static final boolean[] KIT_ARM_HIDDEN = new boolean[2];
    /** The player whose head the flow drew this frame, with the head cells drawn and expected. */
    static AbstractClientPlayer headDrawnFor;
    static int lastHeadCells, lastHeadVisible;
    /** Eye glow of the forming helmet. */
    public static float lastEye;
    private static boolean lastDeploy = true;

    public static long frames, pieceFrames, fpFrames, maskFrames, idleFrames;
    public static int lastCells;
    public static float lastT;
    public static String lastError = "";

    // ---- math ----

    public static float smooth(float x) {
        float v = Mth.m_14036_(x, 0f, 1f);
        return v * v * (3f - 2f * v);
    }

    /** A hash of two ints, 0 to 1. */
    public static float hash(int a, int b) {
        int h = a * 0x27D4EB2D ^ b * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return (h >>> 8) / 16777216f;
    }

    private static float lattice(int x, int y, int z, int seed) {
        return hash(x * 73856093 ^ y * 19349663 ^ z * 83492791, seed);
    }

    /** Smooth value noise, 0 to 1, on a unit lattice. */
    public static float noise(float x, float y, float z, int seed) {
        int xi = Mth.m_14143_(x), yi = Mth.m_14143_(y), zi = Mth.m_14143_(z);
        float fx = x - xi, fy = y - yi, fz = z - zi;
        float u = fx * fx * (3f - 2f * fx), v = fy * fy * (3f - 2f * fy), w = fz * fz * (3f - 2f * fz);
        float x00 = Mth.m_14179_(u, lattice(xi, yi, zi, seed), lattice(xi + 1, yi, zi, seed));
        float x10 = Mth.m_14179_(u, lattice(xi, yi + 1, zi, seed), lattice(xi + 1, yi + 1, zi, seed));
        float x01 = Mth.m_14179_(u, lattice(xi, yi, zi + 1, seed), lattice(xi + 1, yi, zi + 1, seed));
        float x11 = Mth.m_14179_(u, lattice(xi, yi + 1, zi + 1, seed), lattice(xi + 1, yi + 1, zi + 1, seed));
        return Mth.m_14179_(w, Mth.m_14179_(v, x00, x10), Mth.m_14179_(v, x01, x11));
    }

    /** The player animator's body bend, applied to head and arms. */
    static void bodyBend(PoseStack pose, AnimationApplier anim) {
        if (anim == null) return;
        try {
            IBendHelper.rotateMatrixStack(pose, anim.getBend("body"));
        } catch (Throwable ignored) {
        }
    }

    // ---- timing queries ----

    /** Forming time by which the flow covers the skin of torso, arms and legs. */
    public static float coverT() {
        return COVER;
    }

    /** Whether an arm's skin must be hidden at this flow time: covered on a deploy, not yet let go on a retract. */
    static boolean armSkinHidden(boolean deploy, float formT, boolean right) {
        // The flow reaches the right arm a little before the left, and lets it go a little before.
        float lag = right ? 0f : 0.04f;
        return deploy ? formT >= ARM_COVER + lag : formT < RELEASE + lag;
    }

    /** Arm cover time on a deploy: the last arm cell plus its lag. */
    static final float ARM_COVER = 0.80f;

    /** The body has the kit plates, so the flow draws the whole skin itself. */
    static boolean kitBody(Mk85Mesh43.Seg[] segs) {
        return segs != null && segs.length > 1 && segs[1] != null && segs[1].pbrQuads != null;
    }

    /** The flow draws the wearer's head this frame (the vanilla head is hidden meanwhile). */
    static boolean drawsHead(boolean deploy, float t) {
        // From the cover of the body until the helmet tightens; on a retract from the first melt
        // of the faceplate until the helmet is gone.
        return deploy ? t >= COVER - 0.05f && t < SHUT : t >= VISOR_MELT && t < HEAD_MELT + HEAD_MELT_SPAN + LIQ;
    }

    /** Eye glow while a closing faceplate seats: dark, a flash as it seats, then steady. */
    static float maskEye(float t) {
        if (t < 0.12f) return 0f;
        if (t < 0.15f) return 1.6f * smooth((t - 0.12f) / 0.03f);
        return 1f + 0.6f * (float) Math.exp(-(t - 0.15f) * 14f);
    }

    /** Eye glow of the flowing helmet. */
    static float flowEye(boolean deploy, float t) {
        if (!deploy) return 1f - smooth(t / 0.1f);
        return t < 1.87f ? 0f : t < 1.92f ? 2f * smooth((t - 1.87f) / 0.05f)
                : 1f + (float) Math.exp(-(t - 1.92f) * 14f);
    }

    /** Brings the frame's eye glow up to date with the flow time just read. */
    static void settle() {
        lastEye = flowEye(lastDeploy, NanoClient43.formT());
    }

    // ---- cells ----

    /** One part's cells on its box: corners, skin-layout UVs, normals and the flow schedule. */
    static final class Cells {
        final int part;
        /** Box centre and half extents, in model pixels of the part. */
        float bx, by, bz, hx, hy, hz;
        /** Outer-layer UV offset in the skin. */
        float du, dv;
        int n;
        /** Corners relative to the box centre, 4 x 3 per cell, and UVs, 4 x 2 per cell. */
        float[] p = new float[0], uv = new float[0];
        /** Face normal, centre height, path length, schedule. */
        float[] nrm = new float[0], cy = new float[0], d = new float[0], at = new float[0], melt = new float[0];
        float[][] relief = new float[2][];
        int[] sub = new int[0];
        boolean[] hand = new boolean[0];

        Cells(int part) {
            this.part = part;
        }

        void grow(int need) {
            if (at.length >= need) return;
            int c = Math.max(need, at.length * 2 + 64);
            p = java.util.Arrays.copyOf(p, c * 12);
            uv = java.util.Arrays.copyOf(uv, c * 8);
            nrm = java.util.Arrays.copyOf(nrm, c * 3);
            cy = java.util.Arrays.copyOf(cy, c);
            d = java.util.Arrays.copyOf(d, c);
            at = java.util.Arrays.copyOf(at, c);
            melt = java.util.Arrays.copyOf(melt, c);
            sub = java.util.Arrays.copyOf(sub, c);
            hand = java.util.Arrays.copyOf(hand, c);
        }
    }

    /** Box corner order and faces, as the model's cubes: top, bottom, west, north (front), east, south. */
    static final int[][] LISTS = {{4, 3, 7, 0}, {1, 2, 6, 5}, {7, 3, 6, 2}, {0, 7, 2, 1}, {4, 0, 1, 5}, {3, 4, 5, 6}};
    static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};
    static final int FACE_FRONT = 3;

    /** Cells per model, [0] wide arms and [1] slim, six parts each. */
    private static Cells[][] cells;
    private static CompletableFuture<Cells[][]> prep;
    private static boolean prepFailed;
    private static int prepVariant;

    /** Joint points in torso pixels: the reactor, the shoulders and the hips. */
    static final float[] REACTOR = {0f, 3.5f, -2.2f};

    /** Builds the cells of both models. */
    static Cells[][] build() {
        Cells[][] out = new Cells[2][];
        for (int slim = 0; slim < 2; slim++) {
            Cells[] c = new Cells[6];
            float aw = slim == 1 ? 3f : 4f;
            c[HELMET] = box(HELMET, -4, -8, -4, 8, 8, 8, 0, 0, 32, 0);
            c[TORSO] = box(TORSO, -4, 0, -2, 8, 12, 4, 16, 16, 0, 16);
            c[RARM] = box(RARM, -3 + (4 - aw), -2, -2, aw, 12, 4, 40, 16, 0, 16);
            c[LARM] = box(LARM, -1, -2, -2, aw, 12, 4, 32, 48, 16, 0);
            c[RLEG] = box(RLEG, -2, 0, -2, 4, 12, 4, 0, 16, 0, 16);
            c[LLEG] = box(LLEG, -2, 0, -2, 4, 12, 4, 16, 48, -16, 0);
            out[slim] = c;
        }
        schedule(out);
        return out;
    }

    /** One part's box, x,y,z its corner and w,h,d its size in pixels, u,v its skin origin. */
    static Cells box(int part, float x, float y, float z, float w, float h, float d, float u, float v,
                     float du, float dv) {
        Cells c = new Cells(part);
        c.bx = x + w * 0.5f;
        c.by = y + h * 0.5f;
        c.bz = z + d * 0.5f;
        c.hx = w * 0.5f;
        c.hy = h * 0.5f;
        c.hz = d * 0.5f;
        c.du = du / 64f;
        c.dv = dv / 64f;
        float X = x + w, Y = y + h, Z = z + d;
        float[][] V = {{X, y, z}, {X, Y, z}, {x, Y, z}, {x, y, Z}, {X, y, Z}, {X, Y, Z}, {x, Y, Z}, {x, y, z}};
        float f4 = u, f5 = u + d, f6 = u + d + w, f7 = f6 + w, f8 = f6 + d, f9 = f8 + w;
        float f10 = v, f11 = v + d, f12 = f11 + h;
        float[][] uvs = {{f5, f10, f6, f11}, {f6, f11, f7, f10}, {f4, f11, f5, f12}, {f5, f11, f6, f12},
                {f6, f11, f8, f12}, {f8, f11, f9, f12}};
        for (int k = 0; k < 6; k++) {
            float[] a = V[LISTS[k][0]], b = V[LISTS[k][1]], e = V[LISTS[k][3]];
            float u1 = uvs[k][0] / 64f, v1 = uvs[k][1] / 64f, u2 = uvs[k][2] / 64f, v2 = uvs[k][3] / 64f;
            // Corner j of the face has uv {u2,v1}, {u1,v1}, {u1,v2}, {u2,v2}.
            int ns = Math.max(1, Math.round(dist(a, b))), nt = Math.max(1, Math.round(dist(a, e)));
            for (int j = 0; j < nt; j++) {
                for (int i = 0; i < ns; i++) {
                    c.grow(c.n + 1);
                    int q = c.n;
                    float[][] st = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                    float mx = 0, my = 0, mz = 0;
                    for (int m = 0; m < 4; m++) {
                        float s = st[m][0] / ns, t = st[m][1] / nt;
                        // The faces are rectangles, so a corner is a plus the two edge vectors.
                        float px = a[0] + (b[0] - a[0]) * s + (e[0] - a[0]) * t;
                        float py = a[1] + (b[1] - a[1]) * s + (e[1] - a[1]) * t;
                        float pz = a[2] + (b[2] - a[2]) * s + (e[2] - a[2]) * t;
                        c.p[q * 12 + m * 3] = px - c.bx;
                        c.p[q * 12 + m * 3 + 1] = py - c.by;
                        c.p[q * 12 + m * 3 + 2] = pz - c.bz;
                        c.uv[q * 8 + m * 2] = u2 + (u1 - u2) * s;
                        c.uv[q * 8 + m * 2 + 1] = v1 + (v2 - v1) * t;
                        mx += px * 0.25f;
                        my += py * 0.25f;
                        mz += pz * 0.25f;
                    }
                    c.nrm[q * 3] = NORMALS[k][0];
                    c.nrm[q * 3 + 1] = NORMALS[k][1];
                    c.nrm[q * 3 + 2] = NORMALS[k][2];
                    c.cy[q] = my;
                    c.hand[q] = (part == RARM || part == LARM) && my > HAND_Y;
                    c.sub[q] = part == HELMET && k == FACE_FRONT ? VISOR : part;
                    c.d[q] = path(part, mx, my, mz, k);
                    c.n++;
                }
            }
        }
        return c;
    }

    static float dist(float[] a, float[] b) {
        float x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    static float len(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Path length of a cell centre (part pixels): from the reactor to the torso cell; through the
     * shoulder or hip, then along the limb; for the head, height above the neck; for the
     * faceplate, distance in from its edge.
     */
    static float path(int part, float x, float y, float z, int face) {
        float[] r = REACTOR;
        switch (part) {
            case TORSO:
                return len(x - r[0], y - r[1], z - r[2]);
            case RARM:
            case LARM: {
                // The shoulder entry sits at the top of the arm, its pivot 5 px out and 2 down.
                float sx = part == RARM ? -5f : 5f, ex = part == RARM ? -1f : 1f;
                return len(sx + ex - r[0], 0f - r[1], -r[2]) + len(x - ex, y + 2f, z);
            }
            case RLEG:
            case LLEG: {
                float hx = part == RLEG ? -1.9f : 1.9f;
                return len(hx - r[0], 12f - r[1], -r[2]) + len(x, y, z);
            }
            default:
                if (face == FACE_FRONT) {
                    // Distance in from the nearest edge of the 8 x 8 face.
                    return Math.min(4f - Math.abs(x), Math.min(y + 8f, -y));
                }
                return -y;
        }
    }

    /** Arrival and melt times of every cell, from the path lengths. */
    static void schedule(Cells[][] all) {
        float body = 1e-3f, head = 1e-3f, face = 1e-3f;
        for (Cells[] cs : all) {
            for (Cells c : cs) {
                for (int i = 0; i < c.n; i++) {
                    if (c.part != HELMET) body = Math.max(body, c.d[i]);
                    else if (c.sub[i] == VISOR) face = Math.max(face, c.d[i]);
                    else head = Math.max(head, c.d[i]);
                }
            }
        }
        for (Cells[] cs : all) {
            for (Cells c : cs) {
                for (int i = 0; i < c.n; i++) {
                    // The jitter is keyed on the cell's place, so both models flow alike.
                    float jit = (hash(c.part * 7919 + i, 5) - 0.5f) * JITTER;
                    if (c.part != HELMET) {
                        float k = c.d[i] / body;
                        c.at[i] = Math.max(0f, BODY_SPAN * k + jit);
                        // Far cells let go first, the chest last.
                        c.melt[i] = Math.max(RELEASE, RELEASE + BODY_BACK * (1f - k) + jit);
                    } else if (c.sub[i] == VISOR) {
                        float k = c.d[i] / face;
                        c.at[i] = VISOR0 + (VISOR1 - VISOR0) * k + jit * 0.3f;
                        c.melt[i] = VISOR_MELT + VISOR_MELT_SPAN * (1f - k) + jit * 0.3f;
                    } else {
                        float k = c.d[i] / head;
                        c.at[i] = HEAD0 + (HEAD1 - HEAD0) * k + jit * 0.5f;
                        c.melt[i] = HEAD_MELT + HEAD_MELT_SPAN * (1f - k) + jit * 0.5f;
                    }
                }
            }
        }
    }

    // ---- prewarm ----

    /** Starts building the cells on a worker; {@link #ensure} finishes them. */
    static void prewarm(boolean mk50) {
        prepVariant = mk50 ? SuitVariant43.MK50 : SuitVariant43.MK85;
        if (cells != null || prep != null || prepFailed) return;
        prep = CompletableFuture.supplyAsync(NanoRender43::build, Util.m_183991_());
    }

    static boolean prepDone() {
        return cells != null || prepFailed || (prep != null && prep.isDone());
    }

    /** The cells, built now if no prewarm ran, and the spawn spread of the current suit's mesh. */
    static void ensure() {
        if (cells == null && !prepFailed) {
            try {
                cells = prep != null ? prep.join() : build();
            } catch (Throwable t) {
                prepFailed = true;
                lastError = "cells: " + t;
                LOG.error("Superman Rise: the Mark 85 nanite cells could not be built, the flow stays off", t);
            }
            prep = null;
        }
        spreadMax(SuitVariant43.cur);
    }

    static boolean partsReady() {
        ensure();
        return cells != null;
    }

    /** Builds a suit's plate relief over every cell; true once it is there. */
    static boolean prewarmRelief(int variant) {
        if (!partsReady()) return false;
        int v = variant == SuitVariant43.MK50 ? 1 : 0;
        for (Cells[] cs : cells) {
            for (Cells c : cs) {
                if (c.relief[v] != null && c.relief[v].length >= c.n) continue;
                float[] r = new float[c.n];
                for (int i = 0; i < c.n; i++) {
                    float x = 0, y = 0, z = 0;
                    for (int m = 0; m < 4; m++) {
                        x += c.p[i * 12 + m * 3] * 0.25f;
                        y += c.p[i * 12 + m * 3 + 1] * 0.25f;
                        z += c.p[i * 12 + m * 3 + 2] * 0.25f;
                    }
                    // Plates rise in patches two to three pixels across.
                    r[i] = RELIEF_H[v] * (0.4f + 0.6f * noise(x * 0.4f, y * 0.4f, z * 0.4f, 11 + c.part));
                }
                c.relief[v] = r;
            }
        }
        return true;
    }

    private static int warmStep;
    static final int WARM_STEPS = 16;
    public static long warmCells;

    static void warmReliefReset() {
        warmStep = 0;
    }

    /**
     * Runs the flow over every cell at one more sample time, deploy and retract, so the first
     * real frame is not cold: 0 while samples remain, 1 when done, -1 without cells.
     */
    static int warmReliefStep() {
        if (!partsReady()) return -1;
        float t = END * warmStep / (WARM_STEPS - 1f);
        for (Cells[] cs : cells) {
            for (Cells c : cs) {
                float[] rel = c.relief[prepVariant == SuitVariant43.MK50 ? 1 : 0];
                for (int i = 0; i < c.n; i++) {
                    for (int dir = 0; dir < 2; dir++) {
                        if (stage(c, i, dir == 0, t, rel) != NONE) warmCells++;
                    }
                }
            }
        }
        return ++warmStep >= WARM_STEPS ? 1 : 0;
    }

    // ---- the mesh behind the front ----

    private static final float[] SPREAD = {-1f, -1f};
    private static final Object[] SPREAD_OF = new Object[2];

    /** Largest spawn spread of a suit's mesh, 0 without the mesh. */
    static float spreadMax(int variant) {
        int v = variant == SuitVariant43.MK50 ? 1 : 0;
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segsOf(v);
        if (segs == null) return 0f;
        if (SPREAD_OF[v] != segs) {
            float m = 0f;
            for (int s = 0; s < Math.min(4, segs.length); s++) {
                if (segs[s] == null || segs[s].quadSpread == null) continue;
                for (float q : segs[s].quadSpread) m = Math.max(m, q);
            }
            SPREAD[v] = m;
            SPREAD_OF[v] = segs;
        }
        return SPREAD[v];
    }

    /** The spread the mesh is revealed to at a flow time. */
    static float reveal(boolean deploy, float t, float max) {
        // Behind the liquid: the mesh follows the front by one liquid phase.
        float k = deploy ? (t - LIQ) / (COVER - LIQ) : 1f - (t - RELEASE - LIQ) / (BODY_BACK);
        k = Mth.m_14036_(k, 0f, 1f);
        return k >= 1f ? Float.MAX_VALUE : max * k;
    }

    /** The Mark 85 mesh of the parts that are on, clipped to their bands, revealed to a spread. */
    static void meshFlow(PoseStack pose, MultiBufferSource buffers, HumanoidModel<?> model, AbstractClientPlayer player,
                         int light, int overlay, boolean slim, float partial, boolean world, float reveal,
                         float headScale) {
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            if (!ON[i]) continue;
            mask |= 1 << i;
            Mk85Render43.PIECE_TOP[i] = CLIP_LO[i];
            Mk85Render43.PIECE_CUT[i] = CLIP_HI[i];
        }
        if (headScale < 1e-3f) mask &= ~1;
        if (mask == 0 || reveal <= 0f) return;
        Mk85Render43.pieceMask = mask;
        try {
            Mk85Render43.drawSuit(pose, buffers, model, player, Mk85Render43.animation(player), light, overlay,
                    slim, partial, reveal, world, headScale);
        } finally {
            Mk85Render43.pieceMask = -1;
        }
    }

    // ---- a cell through time ----

    static final int NONE = 0, SKIN = 1, LIQUID = 2, PLATED = 3, FORMED = 4;
    /** Side results of {@link #stage}: shrink about the cell centre, extra lift, edge glow, skin covered. */
    private static float sGrow, sLift, sGlow;
    private static boolean sCovered;

    /** What cell i of c looks like at flow time t. */
    static int stage(Cells c, int i, boolean deploy, float t, float[] relief) {
        float rel = relief != null && i < relief.length ? relief[i] : RELIEF_H[0] * 0.7f;
        sGlow = 0f;
        sLift = 0f;
        sGrow = 1f;
        if (deploy) {
            float age = t - c.at[i];
            sCovered = age >= COVER_LAG;
            if (age < 0f) return NONE;
            if (age < FRONT) sGlow = 1f - age / FRONT;
            if (age < LIQ) {
                // The drop swells in from the point and bulges before it settles.
                sGrow = smooth(age / 0.05f);
                sLift = BULGE * (1f - age / LIQ);
                return LIQUID;
            }
            if (age < LIQ + PLATE) {
                sLift = rel * (1f - smooth((age - LIQ) / PLATE));
                return PLATED;
            }
            return FORMED;
        }
        float age = t - c.melt[i];
        sCovered = age < LIQ * 0.5f;
        if (age < -PLATE) return FORMED;
        if (age < 0f) {
            // The plates unlock and rise before they run.
            sLift = rel * smooth((age + PLATE) / PLATE);
            return PLATED;
        }
        if (age < LIQ) {
            if (age < FRONT) sGlow = 1f - age / FRONT;
            sGrow = 1f - smooth(age / LIQ);
            sLift = BULGE * smooth(age / LIQ);
            return LIQUID;
        }
        return NONE;
    }

    // ---- drawing ----

    /** Captured part matrices: the six parts, then the skin head. */
    private static final Matrix4f[] M = new Matrix4f[8];
    private static final Matrix3f[] N = new Matrix3f[8];
    private static final boolean[] CAPTURED = new boolean[8];
    static final int SKIN_HEAD = 7;

    static {
        for (int i = 0; i < M.length; i++) {
            M[i] = new Matrix4f();
            N[i] = new Matrix3f();
        }
    }

    static ModelPart part(HumanoidModel<?> model, int part) {
        return switch (part) {
            case HELMET -> model.f_102808_;
            case TORSO -> model.f_102810_;
            case RARM -> model.f_102811_;
            case LARM -> model.f_102812_;
            case RLEG -> model.f_102813_;
            default -> model.f_102814_;
        };
    }

    private static void capture(int slot, PoseStack pose) {
        M[slot].set(pose.m_85850_().m_252922_());
        N[slot].set(pose.m_85850_().m_252943_());
        CAPTURED[slot] = true;
    }

    /** Poses the parts of a mask from the model, as the suit does: the body bend on head and arms, none on legs. */
    static void pose(PoseStack pose, HumanoidModel<?> model, AnimationApplier anim, int mask, float headScale,
                     float skinK, boolean skinHead) {
        java.util.Arrays.fill(CAPTURED, false);
        for (int p = 0; p < 6; p++) {
            if ((mask >> p & 1) == 0 && !(p == HELMET && skinHead)) continue;
            pose.m_85836_();
            if (p == HELMET || p == RARM || p == LARM) bodyBend(pose, anim);
            part(model, p).m_104299_(pose);
            if (p == HELMET) {
                pose.m_85841_(headScale, headScale, headScale);
                capture(HELMET, pose);
                if (skinHead) {
                    // The wearer's head draws at its own size, drawn in toward the helmet's fit.
                    PbrHelmet43.skinPose(pose, skinK, headScale, PbrHelmet43.lastNanoScale);
                    capture(SKIN_HEAD, pose);
                }
            } else {
                capture(p, pose);
            }
            pose.m_85849_();
        }
    }

    private static Cells[] cellsOf(boolean slim) {
        return cells[slim ? 1 : 0];
    }

    /** The cell is inside its part's clip band and switched on. */
    static boolean clipped(Cells c, int i) {
        return !ON[c.sub[i]] || clippedBand(c, i);
    }

    /**
     * Draws the flow over the parts of a mask at time t: suit cells in their stages, the glowing
     * edge, the wearer's head under the forming helmet and, with {@code kitOf}, the body skin the
     * suit has not yet covered. Returns the cells drawn.
     */
    static int drawFlow(PoseStack pose, MultiBufferSource buffers, int light, int overlay, HumanoidModel<?> model,
                        AnimationApplier anim, AbstractClientPlayer skinOf, boolean slim, int mask, boolean deploy,
                        float t, float infl, float armK, boolean formed, boolean skinHead, boolean kit,
                        float headScale, int variant) {
        if (!partsReady()) return 0;
        float skinK = deploy ? smooth((t - HEAD0) / (SHUT - HEAD0))
                : 1f - smooth((t - HEAD_MELT) / HEAD_MELT_SPAN);
        pose(pose, model, anim, mask, headScale, skinK, skinHead && skinOf != null);
        Cells[] cs = cellsOf(slim);
        float[][] rel = new float[6][];
        int v = variant == SuitVariant43.MK50 ? 1 : 0;
        if (cs[0].relief[v] == null) prewarmRelief(variant);
        for (int p = 0; p < 6; p++) rel[p] = cs[p].relief[v];
        int drawn = 0;
        // Head cells: what should show on the head (suit cells drawn here, or the skin), and what did.
        boolean headPart = (mask & 1) != 0 && CAPTURED[HELMET];
        int headVisible = 0, headCells = 0;
        if (headPart) {
            Cells c = cs[HELMET];
            for (int i = 0; i < c.n; i++) {
                if (clipped(c, i)) continue;
                int st = stage(c, i, deploy, t, rel[HELMET]);
                if (st != NONE && (formed || st != FORMED)) headVisible++;
            }
        }

        // The suit: liquid, plates and, without the mesh, the formed cells.
        int[] layers = formed ? new int[]{LIQUID, PLATED, FORMED} : new int[]{LIQUID, PLATED};
        for (int layer : layers) {
            ResourceLocation tex = layer == LIQUID ? GRAIN : layer == PLATED ? PLATES : MACHINE;
            VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(tex));
            float k = layer == LIQUID ? 0.86f : 1f;
            for (int p = 0; p < 6; p++) {
                if ((mask >> p & 1) == 0 || !CAPTURED[p]) continue;
                Cells c = cs[p];
                float ak = p == RARM || p == LARM ? armK : 1f;
                for (int i = 0; i < c.n; i++) {
                    if (clipped(c, i) || stage(c, i, deploy, t, rel[p]) != layer) continue;
                    emit(out, p, c, i, SUIT + infl + sLift, sGrow, ak, k, k, k * 1.05f, 1f, light, overlay, 0f, 0f);
                    if (p == HELMET) headCells++;
                    drawn++;
                }
            }
        }
        // The glowing edge, fullbright over the suit.
        VertexConsumer glow = buffers.m_6299_(Mk85Render43.Types.glow(MACHINE_GLOW));
        for (int p = 0; p < 6; p++) {
            if ((mask >> p & 1) == 0 || !CAPTURED[p]) continue;
            Cells c = cs[p];
            float ak = p == RARM || p == LARM ? armK : 1f;
            for (int i = 0; i < c.n; i++) {
                if (clipped(c, i) || stage(c, i, deploy, t, rel[p]) == NONE || sGlow <= 0.01f) continue;
                float g = sGlow;
                emit(glow, p, c, i, SUIT + infl + sLift + 0.02f, sGrow, ak, 0.45f * g, 0.84f * g, g, 1f,
                        0x00F000F0, OverlayTexture.f_118083_, 0f, 0f);
            }
        }

        // The wearer's skin where the suit has not covered it yet.
        if (skinOf != null && (skinHead || kit)) {
            VertexConsumer skin = buffers.m_6299_(RenderType.m_110458_(skinOf.m_108560_()));
            for (int p = 0; p < 6; p++) {
                boolean head = p == HELMET;
                if (head ? !skinHead : !kit) continue;
                if (p == RARM && KIT_ARM_HIDDEN[0] || p == LARM && KIT_ARM_HIDDEN[1]) continue;
                int slot = head ? SKIN_HEAD : p;
                if (!CAPTURED[slot]) continue;
                Cells c = cs[p];
                boolean outer = skinOf.m_36170_(outerPart(p));
                for (int i = 0; i < c.n; i++) {
                    // A cell of a part that is switched off never covers the skin.
                    boolean on = ON[c.sub[i]] && !clippedBand(c, i);
                    stage(c, i, deploy, t, rel[p]);
                    if (on && sCovered) continue;
                    if (head) headVisible++;
                    emit(skin, slot, c, i, 0f, 1f, 1f, 1f, 1f, 1f, 1f, light, overlay, 0f, 0f);
                    if (outer) emit(skin, slot, c, i, head ? 0.5f : 0.25f, 1f, 1f, 1f, 1f, 1f, 1f, light, overlay,
                            c.du, c.dv);
                    if (head) headCells++;
                    drawn++;
                }
            }
        }
        if (skinOf != null && (skinHead || headPart)) {
            headDrawnFor = skinOf;
            lastHeadCells = headCells;
            lastHeadVisible = headVisible;
        }
        lastCells = drawn;
        return drawn;
    }

    /** Only the band test of {@link #clipped}, for the skin under a part. */
    private static boolean clippedBand(Cells c, int i) {
        float y = c.cy[i];
        int part = c.part;
        return y < CLIP_LO[part] || y >= CLIP_HI[part] || (c.hand[i] && !HAND_IN[part]);
    }

    static PlayerModelPart outerPart(int part) {
        return switch (part) {
            case HELMET -> PlayerModelPart.HAT;
            case TORSO -> PlayerModelPart.JACKET;
            case RARM -> PlayerModelPart.RIGHT_SLEEVE;
            case LARM -> PlayerModelPart.LEFT_SLEEVE;
            case RLEG -> PlayerModelPart.RIGHT_PANTS_LEG;
            default -> PlayerModelPart.LEFT_PANTS_LEG;
        };
    }

    /**
     * One cell quad through a captured matrix: its box inflated by {@code infl} pixels, the cell
     * shrunk about its centre by {@code grow}, arms stretched about their top by {@code armK}.
     */
    private static void emit(VertexConsumer out, int slot, Cells c, int i, float infl, float grow, float armK,
                               float r, float g, float b, float a, int light, int overlay, float du, float dv) {
        Matrix4f m = M[slot];
        Matrix3f n = N[slot];
        float sx = (c.hx + infl) / c.hx, sy = (c.hy + infl) / c.hy, sz = (c.hz + infl) / c.hz;
        float cx = 0, cy = 0, cz = 0;
        for (int j = 0; j < 4; j++) {
            cx += c.p[i * 12 + j * 3] * sx * 0.25f;
            cy += c.p[i * 12 + j * 3 + 1] * sy * 0.25f;
            cz += c.p[i * 12 + j * 3 + 2] * sz * 0.25f;
        }
        float nx = c.nrm[i * 3], ny = c.nrm[i * 3 + 1], nz = c.nrm[i * 3 + 2];
        float ex = n.m00() * nx + n.m10() * ny + n.m20() * nz;
        float ey = n.m01() * nx + n.m11() * ny + n.m21() * nz;
        float ez = n.m02() * nx + n.m12() * ny + n.m22() * nz;
        float l = (float) (1.0 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
        for (int j = 0; j < 4; j++) {
            float px = c.p[i * 12 + j * 3] * sx, py = c.p[i * 12 + j * 3 + 1] * sy, pz = c.p[i * 12 + j * 3 + 2] * sz;
            px = cx + (px - cx) * grow;
            py = cy + (py - cy) * grow;
            pz = cz + (pz - cz) * grow;
            float x = (c.bx + px) / 16f, y = c.by + py, z = (c.bz + pz) / 16f;
            // Arms stretch about their top, as the full-arm suit.
            if (armK != 1f) y = -2f + (y + 2f) * armK;
            y /= 16f;
            out.m_5954_(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                    m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                    m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
                    r, g, b, a, c.uv[i * 8 + j * 2] + du, c.uv[i * 8 + j * 2 + 1] + dv, overlay, light,
                    ex * l, ey * l, ez * l);
        }
    }

    // ---- the player ----

    /**
     * The player's suit while it flows, or the stowed housing while pieces or glasses are out.
     * Returns false when the Mark 85 paths should draw instead (formed suit, or a bare housing).
     */
    public static boolean drawPlayer(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                     PlayerModel<AbstractClientPlayer> model, int overlay, float pt, boolean world) {
        int st = NanoClient43.state(player, pt);
        if (st == NanoClient43.IDLE_DEPLOYED) return false;
        AnimationApplier anim = Mk85Render43.animation(player);
        if (st == NanoClient43.IDLE_RETRACTED) {
            // The stowed suit draws here only while pieces or glasses are out, so that they get drawn.
            NanoPartsRender43.Frame f = NanoPartsRender43.frame(player, pt);
            if (!f.any && f.glasses == 0) return false;
            lastIdle = true;
            if (!NanoPartsRender43.ownsReactor(player)) {
                Mk85Render43.drawHousing(pose, buffers, model, anim, light, overlay, pt, world);
            }
            idleFrames++;
            return true;
        }
        boolean deploy = st == NanoClient43.DEPLOYING;
        float t = NanoClient43.formT();
        lastIdle = false;
        lastDeploy = deploy;
        lastT = t;
        lastEye = flowEye(deploy, t);
        // The housing stays on the chest while the nanites pour out, and is back as they return.
        if (deploy ? t < COVER : t > HOUSING_BACK) {
            Mk85Render43.drawHousing(pose, buffers, model, anim, light, overlay, pt, world);
        }
        if (deploy && t < 0f) return true; // the tap: nothing has left the housing yet
        if (!partsReady()) return true;
        clipAll();
        try {
            NanoPartsRender43.keepOut(player);
            boolean helmetKept = !ON[HELMET];
            // A ready PBR helmet forms itself (drawNano); the flow leaves its own helmet out.
            if (PbrHelmet43.hidesNanoHelmet()) {
                ON[HELMET] = false;
                ON[VISOR] = false;
            }
            boolean slim = "slim".equals(player.m_108564_());
            float hs = SuitHead40.headScale(player);
            float spread = spreadMax(SuitVariant43.cur);
            boolean mesh = spread > 0f;
            if (mesh) {
                // The mesh helmet shows once the flow helmet has closed, and until it melts.
                float meshHead = (deploy ? t >= SHUT : t < HEAD_MELT) && ON[HELMET] ? hs : 1e-4f;
                meshFlow(pose, buffers, model, player, light, overlay, slim, pt, world,
                        reveal(deploy, t, spread), meshHead);
            }
            boolean skinHead = drawsHead(deploy, t) && !helmetKept;
            drawFlow(pose, buffers, light, overlay, model, anim, player, slim, 0b111111, deploy, t, 0f, FLOW_ARM_K,
                    !mesh, skinHead, kitSkinFor == player, hs, SuitVariant43.cur);
            eyes(pose, buffers, model, anim, hs, deploy, t);
            frames++;
        } finally {
            clipAll();
        }
        return true;
    }

    /** The eye glow on the closed flow faceplate, through the face layers. */
    private static void eyes(PoseStack pose, MultiBufferSource buffers, HumanoidModel<?> model, AnimationApplier anim,
                             float hs, boolean deploy, float t) {
        if (lastEye <= 0.01f || !ON[VISOR] || !NanoFace43.isReady()) return;
        if (deploy ? t < VISOR1 + LIQ : t > VISOR_MELT + VISOR_MELT_SPAN) return;
        pose.m_85836_();
        bodyBend(pose, anim);
        model.f_102808_.m_104299_(pose);
        pose.m_85841_(hs, hs, hs);
        // Out to the suit's face, over the cells.
        float k = (4f + SUIT + 0.05f) / 4f;
        pose.m_252880_(0f, (1f - k) * -4f / 16f, 0f);
        pose.m_85841_(k, k, k);
        NanoFace43.head(pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_());
        NanoFace43.eyes(buffers, lastEye);
        pose.m_85849_();
    }

    /** Single pieces: the parts of a mask at time t within the clip bands set by the caller. */
    static void drawPieces(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                           PlayerModel<AbstractClientPlayer> model, int overlay, boolean world, int partMask,
                           boolean deploy, float t, float infl, boolean skinHead, float armK) {
        if (!partsReady()) return;
        boolean slim = "slim".equals(player.m_108564_());
        drawFlow(pose, buffers, light, overlay, model, Mk85Render43.animation(player), player, slim, partMask, deploy,
                t, infl, armK, true, skinHead, false, SuitHead40.headScale(player), SuitVariant43.cur);
        pieceFrames++;
    }

    /**
     * A piece's schedule for the cells of a part within a band: deploy start, fully formed, skin
     * covered; retract start, gone, skin shown again.
     */
    static void pieceWindow(int part, float lo, float hi, boolean hand, float[] out) {
        java.util.Arrays.fill(out, 0f);
        if (!partsReady()) return;
        Cells c = cells[0][part];
        float a0 = INF, a1 = -INF, m0 = INF, m1 = -INF;
        for (int i = 0; i < c.n; i++) {
            float y = c.cy[i];
            if (y < lo || y >= hi || (c.hand[i] && !hand)) continue;
            a0 = Math.min(a0, c.at[i]);
            a1 = Math.max(a1, c.at[i]);
            m0 = Math.min(m0, c.melt[i]);
            m1 = Math.max(m1, c.melt[i]);
        }
        if (a0 > a1) return;
        out[0] = a0;
        out[1] = a1 + LIQ + PLATE;
        out[2] = a1 + COVER_LAG;
        out[3] = m0 - PLATE;
        out[4] = m1 + LIQ;
        out[5] = m0 + LIQ * 0.5f;
    }

    // ---- first person ----

    /** The first-person arm of a player: the arm of a model posed for the hand, hanging straight. */
    static ModelPart fpArm(AbstractClientPlayer player, boolean right) {
        PlayerModel<AbstractClientPlayer> m = IronManClient43.firstPersonModel("slim".equals(player.m_108564_()));
        // The model is shared between calls, so whatever a previous pose left is reset first.
        m.f_102608_ = 0f;
        m.f_102817_ = false;
        m.f_102818_ = 0f;
        m.m_6973_(player, 0f, 0f, 0f, 0f, 0f);
        ModelPart arm = right ? m.f_102811_ : m.f_102812_;
        arm.f_104203_ = 0f;
        return arm;
    }

    /** The flow's cells of one arm in first person, at normal length, within the caller's bands. */
    static void firstPersonPieces(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                  ModelPart arm, boolean right, boolean deploy, float t, float infl) {
        if (!partsReady()) return;
        int part = right ? RARM : LARM;
        pose.m_85836_();
        arm.m_104299_(pose);
        java.util.Arrays.fill(CAPTURED, false);
        capture(part, pose);
        pose.m_85849_();
        Cells c = cellsOf("slim".equals(player.m_108564_()))[part];
        float[] rel = c.relief[SuitVariant43.cur == SuitVariant43.MK50 ? 1 : 0];
        for (int layer : new int[]{LIQUID, PLATED, FORMED}) {
            ResourceLocation tex = layer == LIQUID ? GRAIN : layer == PLATED ? PLATES : MACHINE;
            VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(tex));
            float k = layer == LIQUID ? 0.86f : 1f;
            for (int i = 0; i < c.n; i++) {
                if (clipped(c, i) || stage(c, i, deploy, t, rel) != layer) continue;
                emit(out, part, c, i, SUIT + infl + sLift, sGrow, 1f, k, k, k * 1.05f, 1f, light,
                        OverlayTexture.f_118083_, 0f, 0f);
            }
        }
        VertexConsumer glow = buffers.m_6299_(Mk85Render43.Types.glow(MACHINE_GLOW));
        for (int i = 0; i < c.n; i++) {
            if (clipped(c, i) || stage(c, i, deploy, t, rel) == NONE || sGlow <= 0.01f) continue;
            emit(glow, part, c, i, SUIT + infl + sLift + 0.02f, sGrow, 1f, 0.45f * sGlow, 0.84f * sGlow, sGlow, 1f,
                    0x00F000F0, OverlayTexture.f_118083_, 0f, 0f);
        }
    }

    /** The first-person arm while the suit flows: the skin until it is covered, and the arm's cells. */
    public static boolean firstPerson(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        if (player == null || player.m_5833_() || !IronMan43.wearsHousing(player)) return false;
        float pt = Minecraft.m_91087_().m_91296_();
        int st = NanoClient43.state(player, pt);
        if (st != NanoClient43.DEPLOYING && st != NanoClient43.RETRACTING) return false;
        boolean deploy = st == NanoClient43.DEPLOYING;
        float t = NanoClient43.formT();
        // During the tap the vanilla hand stays.
        if (deploy && t < 0f) return false;
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        ModelPart arm = fpArm(player, right);
        boolean slim = "slim".equals(player.m_108564_());
        if (!armSkinHidden(deploy, t, right)) {
            pose.m_85836_();
            arm.m_104299_(pose);
            SkinLimb43.draw(pose, buffers.m_6299_(RenderType.m_110458_(player.m_108560_())), true, right, slim,
                    -INF, INF, null, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
        clipAll();
        try {
            firstPersonPieces(pose, buffers, light, player, arm, right, deploy, t, 0f);
        } finally {
            clipAll();
        }
        event.setCanceled(true);
        fpFrames++;
        return true;
    }

    // ---- armour stands ----

    /**
     * The flow on an armour stand. A stand's suit never flows: no clock reaches here (no entity,
     * no partial tick) and a stand cannot toggle, so it is always settled and the stand's Mark 85
     * paths draw it, deployed or stowed. Returns whether the flow drew.
     */
    public static boolean drawStand(PoseStack pose, MultiBufferSource buffers, int light, ArmorStandArmorModel model,
                                    int overlay, boolean deployed, boolean world) {
        return false;
    }

    /** A stand's faceplate is up, and the face layers are ready to show it. */
    public static boolean standVisor(ArmorStand stand) {
        return NanoFace43.isReady() && NanoMask43.open(stand);
    }

    /** A stand's head with the faceplate up. */
    public static void drawStandMaskHead(PoseStack pose, MultiBufferSource buffers, int light, ArmorStandArmorModel model,
                                         int overlay, boolean world) {
        pose.m_85836_();
        model.f_102808_.m_104299_(pose);
        try {
            maskHeadAt(pose, buffers, light, overlay, NanoClient43.MASK_OPEN, 0f, SuitVariant43.mk50(), 1f, 1f, null);
        } finally {
            pose.m_85849_();
        }
        maskFrames++;
    }

    // ---- the mask head ----

    /** The deployed suit's faceplate is open or moving, and the face layers are ready to draw it. */
    public static boolean maskHead(AbstractClientPlayer player, float pt) {
        return NanoFace43.isReady() && NanoClient43.mask(player, pt) != NanoClient43.MASK_CLOSED;
    }

    /** The helmet with its faceplate opening, open or closing, over the wearer's face. */
    public static void drawMaskHead(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                    PlayerModel<AbstractClientPlayer> model, int overlay, float pt, boolean world) {
        ItemStack housing = IronMan43.housing(player);
        int ms = NanoClient43.mask(player, pt);
        float mt = NanoClient43.maskT;
        float hs = SuitHead40.headScale(player);
        pose.m_85836_();
        bodyBend(pose, Mk85Render43.animation(player));
        model.f_102808_.m_104299_(pose);
        pose.m_85841_(hs, hs, hs);
        try {
            maskHeadAt(pose, buffers, light, overlay, ms, mt, IronMan43.isMk50(housing),
                    NanoMask43.openSeconds(housing), NanoMask43.closeSeconds(housing), player.m_108560_());
        } finally {
            pose.m_85849_();
        }
        maskFrames++;
    }

    /**
     * The mask head in head space: the wearer's face while not shut, the helmet shell, the dark
     * inside, and the faceplate: the Mark 85 hinges it, the Mark 50 dissolves it open and grows it
     * shut from the edge.
     */
    static void maskHeadAt(PoseStack pose, MultiBufferSource buffers, int light, int overlay, int ms, float mt,
                           boolean mk50, float openT, float closeT, ResourceLocation skin) {
        Matrix4f hm = new Matrix4f(pose.m_85850_().m_252922_());
        Matrix3f hn = new Matrix3f(pose.m_85850_().m_252943_());
        boolean shut = ms == NanoClient43.MASK_CLOSED;
        if (!shut && skin != null) {
            // The wearer's face, a little inside the shell.
            pose.m_85836_();
            pose.m_252880_(0f, 0.1f * -4f / 16f, 0f);
            pose.m_85841_(0.9f, 0.9f, 0.9f);
            NanoFace43.head(pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_());
            VertexConsumer face = buffers.m_6299_(RenderType.m_110458_(skin));
            NanoFace43.skin(face, 1f, 0f, 0f, light, overlay);
            NanoFace43.skin(face, 1f, 0.5f, 32f, light, overlay);
            pose.m_85849_();
        }
        NanoFace43.head(hm, hn);
        RenderType baseType = RenderType.m_110458_(Mk85Render43.baseTexture());
        VertexConsumer base = buffers.m_6299_(baseType);
        NanoFace43.shell(base, 1, true, 1f, 1f, 1f, 1f, light, overlay);
        if (!shut) {
            NanoFace43.interior(base, light, overlay);
            NanoFace43.interiorFront(base, light, overlay);
        }
        float eye;
        if (!mk50) {
            switch (ms) {
                case NanoClient43.MASK_OPENING -> {
                    NanoFace43.plateOpening(mt);
                    eye = 1f - smooth(mt / 0.05f);
                }
                case NanoClient43.MASK_OPEN -> {
                    NanoFace43.raised();
                    eye = 0f;
                }
                case NanoClient43.MASK_CLOSING -> {
                    NanoFace43.plateClosing(mt);
                    eye = maskEye(mt);
                }
                default -> {
                    NanoFace43.seated();
                    eye = 1f;
                }
            }
            NanoFace43.plate(base, false, 1f, light, overlay);
            VertexConsumer glow = buffers.m_6299_(Mk85Render43.Types.glow(Mk85Render43.glowTexture()));
            NanoFace43.shellGlow(glow, 0x00F000F0, OverlayTexture.f_118083_);
            if (eye > 0.01f && NanoFace43.isSeated()) {
                NanoFace43.plate(glow, true, Math.min(1f, eye), 0x00F000F0, OverlayTexture.f_118083_);
            }
        } else {
            NanoFace43.seated();
            switch (ms) {
                case NanoClient43.MASK_OPENING -> {
                    NanoFace43.opened();
                    NanoFace43.plateDissolve(buffers, baseType, RenderType.m_110458_(GRAIN), mt, light, light, overlay);
                    eye = 1f - smooth(mt / 0.05f);
                }
                case NanoClient43.MASK_OPEN -> {
                    NanoFace43.opened();
                    eye = 0f;
                }
                case NanoClient43.MASK_CLOSING -> {
                    NanoFace43.closing(mt, Math.max(0.01f, closeT));
                    eye = NanoFace43.isSealed() ? maskEye(mt) : 0f;
                }
                default -> {
                    NanoFace43.sealed();
                    eye = 1f;
                }
            }
            NanoFace43.layers(buffers, light, overlay, light, light);
            NanoFace43.slab(buffers.m_6299_(baseType), false, 0f, light, overlay);
            VertexConsumer glow = buffers.m_6299_(Mk85Render43.Types.glow(Mk85Render43.glowTexture()));
            NanoFace43.shellGlow(glow, 0x00F000F0, OverlayTexture.f_118083_);
        }
        if (eye > 0.01f) NanoFace43.eyes(buffers, eye);
        lastEye = eye;
    }
}
