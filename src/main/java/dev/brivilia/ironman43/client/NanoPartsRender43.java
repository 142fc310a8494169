package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.NanoDamage43;
import dev.brivilia.ironman43.NanoParts43;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws the nano-parts suit pieces onto the player.
 *
 * <p>Each frame {@link #frame} turns the housing's state into one mode per
 * piece: off (0), static/worn (1), forming (2), melting (3) or flowing (4).
 * Static pieces draw through {@link Mk85Render43} when its piece models are
 * supported, otherwise through {@link NanoRender43}; forming and melting
 * pieces always go through {@link NanoRender43}. Damage frames add the
 * transfer streaks ({@link NanoTransfer43}) and break animations of lost
 * parts. The vanilla skin boxes covered by pieces are hidden around the
 * player render and the still-uncovered limb spans are drawn separately. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class NanoPartsRender43 {
    private NanoPartsRender43() {}

    /** per-piece draw modes. */
    static final int D_OFF = 0, D_STATIC = 1, D_FORM = 2, D_MELT = 3, D_FLOW = 4;

    /** render part of each of the ten pieces. */
    static final int[] PART = {0, 1, 2, 2, 3, 3, 4, 4, 5, 5};

    /** cut heights splitting each arm/leg into its upper and lower piece. */
    static final float ELBOW = 4f, KNEE = 6f, INF = Float.MAX_VALUE;
    /**
     * Per piece: index 0 is the helmet, 1 the torso, then upper/lower pairs in limb order. An
     * upper piece spans below ELBOW or KNEE, a lower one from it on, and only the lower arm pieces
     * include the hand.
     */
    static final float[] LO = {-INF, -INF, -INF, ELBOW, -INF, ELBOW, -INF, KNEE, -INF, KNEE};
    static final float[] HI = {INF, INF, ELBOW, INF, ELBOW, INF, KNEE, INF, KNEE, INF};
    static final boolean[] HAND = {false, false, false, true, false, true, false, false, false, false};

    /** per-piece timing windows, filled once the part geometry is ready. */
    private static float[][] win;

    /** per-entity break tracking: [0]=last lost mask, [1]=last drawn parts,
     * [2..7]=break start tick per part. */
    private static final Map<Integer, long[]> BREAKS = new HashMap<>();
    /** limb indices in frame order [r arm, l arm, r leg, l leg]. */
    static final int L_RARM = 0, L_LARM = 1, L_RLEG = 2, L_LLEG = 3;
    static final int[] UPPER = {2, 4, 6, 8}, LOWER = {3, 5, 7, 9};
    /** time past the end of every window: fully formed. */
    static final float FINAL_T = 50f;
    /** piece → suit part. */
    static final int[] PIECE_PART = {0, 1, 2, 2, 3, 3, 4, 4, 5, 5};
    /** transfer and break timing. */
    static final float XFER_MELT = 0.40f, XFER_FORM = 0.55f, HALF_MELT = 0.45f, HALF_T = 0.85f,
            BREAK_TICKS = 16f, MELT_SKIN = 0.10f, FORM_SKIN = 0.90f, SKIN_THIN = 0.72f;
    /** limb → suit part. */
    static final int[] LIMB_PART = {2, 3, 4, 5};

    /** draw counters for the debug view. */
    public static long frames;
    public static long staticDraws;
    public static long animDraws;
    public static long helmetDraws;
    public static long skinSegments;
    public static long hiddenFrames;
    public static long glassesFrames;
    public static long fpFrames;
    public static long keptFrames;
    public static long damageFrames;
    public static long remnantDraws;
    public static long skinShown;
    public static long transformDraws;

    /** transform span per part for the transfer streaks. */
    static final float[] XF_SPAN = {10f, 13f, 14f, 14f, 14f, 14f};

    /** last mode graph of the local player. */
    public static int lastMask;
    public static String lastModes = "";
    public static float lastGlassesK;

    /** reconciled frame — {@code covered[p]} marks the pieces whose skin
     * must be hidden ({@code infl[p]} their inflation); {@code limb[l]}
     * marks limbs with at least one drawn (non-flow) piece. Reused
     * singleton, refilled per (player, tick, partial). */
    static final class Frame {
        boolean any, flow;
        float flowT;
        final int[] mode = new int[10];
        final float[] t = new float[10];
        final float[] infl = new float[10];
        final boolean[] covered = new boolean[10];
        final boolean[] limb = new boolean[4];
        int glasses;
        /** glasses open fraction. */
        float glassesK;
        /** the frame comes from the damage state. */
        boolean damage;
        /** lost part mask. */
        int lost;
        /** transfer code and its progress (-1 when none); per part the
         * transform mode (0 none, 1 melt, 2 form), its progress, whether
         * it starts near the origin and the origin itself. */
        int xfer;
        float xferT;
        final int[] xf = new int[6];
        final float[] xfT = new float[6];
        final boolean[] xfNear = new boolean[6];
        final float[][] xfO = new float[6][];
        /** blow site on a still-worn transfer target, or null. */
        float[] xferEnd;
    }

    private static final Frame F = new Frame();
    /** shared time output of the piece views. */
    private static final float[] TAU = new float[2];
    private static Object frameFor;
    private static long frameTick = Long.MIN_VALUE;
    private static float framePartial = Float.NaN;

    /**
     * The windows are built lazily, once. Until the part geometry is ready this returns false and
     * every frame stays empty.
     */
    static boolean windows() {
        if (win != null) return true;
        if (!NanoRender43.partsReady()) return false;
        float[][] w = new float[10][6];
        for (int i = 0; i < 10; i++) {
            NanoRender43.pieceWindow(PART[i], LO[i], HI[i], HAND[i], w[i]);
        }
        win = w;
        return true;
    }

    /** maps a share of the deploy or retract span onto the piece's window. */
    static float designT(int piece, boolean deploy, float share) {
        float[] w = win[piece];
        // Deploy maps share 0..1 onto w[0]..w[1], and retract maps it onto w[3]..w[4]. Example:
        // w[0]=2, w[1]=10 and share 0.5 give 6.
        return deploy ? w[0] + (w[1] - w[0]) * share : w[3] + (w[4] - w[3]) * share;
    }

    /** builds the frame for a player, cached per (player, tick, partial). */
    static Frame frame(AbstractClientPlayer p, float partial) {
        Frame f = F;
        long tick = p.m_9236_().m_46467_();
        // The frame is one shared object, so a later call for another player, tick or partial
        // overwrites what an earlier caller got back. Callers must read it before asking for any
        // other frame. framePartial starts as NaN, which never compares equal, so the first call
        // always builds.
        if (frameFor == p && frameTick == tick && framePartial == partial) return f;
        frameFor = p;
        frameTick = tick;
        framePartial = partial;
        f.any = false;
        f.flow = false;
        f.damage = false;
        f.lost = 0;
        f.xfer = 0;
        f.xferT = -1f;
        java.util.Arrays.fill(f.xf, 0);
        f.glasses = 0;
        f.glassesK = 0f;
        java.util.Arrays.fill(f.mode, D_OFF);
        java.util.Arrays.fill(f.covered, false);
        java.util.Arrays.fill(f.limb, false);
        ItemStack s = IronMan43.housing(p);
        // An empty housing, a spectator, or part geometry that is not ready yet leave the frame
        // empty (any false). The t and infl values are not cleared, so they only mean something
        // where a mode is set.
        if (s.m_41619_() || p.m_5833_() || !windows()) return f;
        int st = NanoClient43.state(p, partial);
        if (st == 0) {
            f.glasses = NanoParts43.glassesView(s, tick, partial, TAU);
            // Glasses mode 2 is fully open (1). Mode 1 uses the progress and mode 3 its
            // complement. Any other mode gives 0.
            f.glassesK = f.glasses == 2 ? 1f : f.glasses == 1 ? TAU[1] : f.glasses == 3 ? 1f - TAU[1] : 0f;
            for (int i = 0; i < 10; i++) {
                int v = NanoParts43.view(s, i, tick, partial, TAU);
                switch (v) {
                    case 2 -> {
                        f.mode[i] = D_STATIC;
                        f.covered[i] = true;
                        f.infl[i] = 0f;
                    }
                    case 1 -> {
                        float t = designT(i, true, TAU[1]);
                        f.mode[i] = D_FORM;
                        f.t[i] = t;
                        // A forming piece hides skin from win[i][2] on. The inflation is scaled
                        // from 0.3 by one minus a smooth step over the next 0.22 of t.
                        f.covered[i] = t >= win[i][2];
                        f.infl[i] = 0.3f * (1f - NanoRender43.smooth((t - win[i][2]) / 0.22f));
                    }
                    case 3 -> {
                        float t = designT(i, false, TAU[1]);
                        f.mode[i] = D_MELT;
                        f.t[i] = t;
                        // A melting piece hides skin only until win[i][5]. The inflation grows
                        // from win[i][3] over 0.12 of t.
                        f.covered[i] = t < win[i][5];
                        f.infl[i] = 0.3f * NanoRender43.smooth((t - win[i][3]) / 0.12f);
                    }
                    default -> {}
                }
                f.any |= f.mode[i] != D_OFF;
            }
        } else if (st == 2) {
            int kept = NanoParts43.kept(s);
            if (kept == 0) return f; // nothing kept: pure vanilla
            float tf = NanoClient43.formT();
            f.flow = true;
            f.flowT = tf;
            for (int i = 0; i < 10; i++) {
                // Bit i of kept stands for piece i.
                if ((kept >> i & 1) != 0) {
                    // kept pieces stay worn
                    f.mode[i] = D_STATIC;
                    f.covered[i] = true;
                    f.any = true;
                } else {
                    f.mode[i] = D_FLOW;
                    f.t[i] = tf;
                    f.infl[i] = 0f;
                    f.covered[i] = tf >= win[i][2];
                }
            }
        } else {
            if (st != 1) return f;
            int lost = NanoDamage43.lostParts(s);
            int code = NanoDamage43.transferCode(s);
            // One record per entity id, created on first damage frame.
            long[] bk = BREAKS.computeIfAbsent(p.m_19879_(), k -> new long[8]);
            // parts lost since the last frame that were drawn then start
            // a break animation lasting BREAK_TICKS.
            int newly = lost & ~(int) bk[0] & (int) bk[1];
            int breaking = 0;
            for (int k = 0; k < 6; k++) {
                if ((newly >> k & 1) != 0) bk[2 + k] = tick;
                // A start tick of 0 counts as never started. A lost part stays in breaking for
                // BREAK_TICKS (16) ticks after its start, then drops to plain lost.
                if ((lost >> k & 1) != 0 && bk[2 + k] != 0 && tick - bk[2 + k] < BREAK_TICKS) breaking |= 1 << k;
            }
            bk[0] = lost;
            // An undamaged state records all six parts as drawn, so the first loss after it always
            // starts a break. The frame stays empty and nothing is drawn here.
            if (lost == 0 && code == 0) { // undamaged: treat every part as drawn
                bk[1] = 63L;
                return f;
            }
            float xt = code != 0 ? NanoDamage43.transferT(s, tick, partial) : -1f;
            int src = code != 0 ? NanoDamage43.from(code) : -1;
            int dst = code != 0 ? NanoDamage43.to(code) : -1;
            f.damage = true;
            f.lost = lost;
            f.xfer = code;
            f.xferT = xt;
            // The blow site is set only for a target in 0..5 that is not lost. Otherwise xferEnd
            // is null, even from an earlier frame.
            f.xferEnd = dst >= 0 && dst < 6 && (lost >> dst & 1) == 0 ? blow(s, dst) : null;
            boolean half = code != 0 && NanoDamage43.transferHalf(s);
            for (int i = 0; i < 10; i++) {
                // Branch order sets precedence: source before target before breaking before worn.
                // A part that is both source and target takes the source branch only.
                int part = PIECE_PART[i];
                if (part == src) {
                    // In a half transfer the share is HALF_MELT times Mth.m_14031_ of π·xt/HALF_T,
                    // with xt/HALF_T clamped to 0..1. In a full transfer it is xt/XFER_MELT.
                    // Example: xt=0.2 gives 0.5, and xt ≥ 0.40 gives 1.
                    float sh = half ? HALF_MELT * Mth.m_14031_((float) Math.PI * clamp01(xt / HALF_T))
                            : clamp01(xt / XFER_MELT);
                    // A half transfer always keeps its source drawn. A full one stops drawing it
                    // once the share reaches 1.
                    if (half || sh < 1f) { // a fully melted source is no longer drawn
                        f.mode[i] = D_STATIC;
                        f.covered[i] = sh < MELT_SKIN;
                        f.infl[i] = 0f;
                        xf(f, part, 1, sh,
                                part == 1
                                        ? NanoTransfer43.PORT[Math.min(dst, 5)] : NanoTransfer43.JOINT[part], false);
                    }
                } else if (part == dst && xt >= XFER_FORM) {
                    // Forming runs from xt=XFER_FORM to xt=1. Example: xt=0.775 gives kf=0.5.
                    float kf = clamp01((xt - XFER_FORM) / (1f - XFER_FORM));
                    f.mode[i] = D_STATIC;
                    // A still-worn target keeps its skin hidden throughout. A lost target hides it
                    // only from kf ≥ FORM_SKIN (0.90).
                    f.covered[i] = (lost >> part & 1) == 0 || kf >= FORM_SKIN;
                    f.infl[i] = 0f;
                    xf(f, part, 2, kf,
                            (lost >> part & 1) == 0 ? blow(s, part)
                                    : part == 1
                                            ? (src >= 6 ? NanoTransfer43.REACTOR : NanoTransfer43.PORT[src])
                                            : NanoTransfer43.JOINT[part],
                            true);
                } else if ((breaking >> part & 1) != 0) {
                    // a freshly lost part melts away from its blow site
                    float bt = clamp01((tick - bk[2 + part] + partial) / BREAK_TICKS);
                    f.mode[i] = D_STATIC;
                    f.covered[i] = bt < MELT_SKIN;
                    f.infl[i] = 0f;
                    xf(f, part, 1, bt, blow(s, part), true);
                } else if ((lost >> part & 1) == 0) {
                    f.mode[i] = D_STATIC;
                    f.covered[i] = true;
                    f.infl[i] = 0f;
                }
            }
            // remember the drawn parts for the next frame's break detection
            int drawn = 0;
            // Parts with any drawn piece, kept in bk[1] for the next frame's newly-lost test.
            for (int i = 0; i < 10; i++) if (f.mode[i] != D_OFF) drawn |= 1 << PIECE_PART[i];
            bk[1] = drawn;
            f.any = true;
            damageFrames++;
        }
        // a limb is drawn while either half has a non-flow piece
        for (int l = 0; l < 4; l++) {
            int u = f.mode[UPPER[l]], d = f.mode[LOWER[l]];
            f.limb[l] = (u != D_OFF && u != D_FLOW) || (d != D_OFF && d != D_FLOW);
        }
        if (f.any) {
            // mode graph of the local player for the debug view
            int m = 0;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                if (f.mode[i] != D_OFF) m |= 1 << i;
                sb.append(f.mode[i]);
            }
            // Only the local player's frame feeds the debug fields.
            if (p == Minecraft.m_91087_().f_91074_) {
                lastMask = m;
                lastModes = sb.toString();
            }
        }
        if (f.glasses != 0 && p == Minecraft.m_91087_().f_91074_) lastGlassesK = f.glassesK;
        return f;
    }

    /** the reactor piece is drawn by this class (outside flow). */
    public static boolean ownsReactor(AbstractClientPlayer p) {
        // A partial that differs from the cached one rebuilds the shared frame.
        Frame f = frame(p, Minecraft.m_91087_().m_91296_());
        return !f.flow && f.mode[1] != D_OFF;
    }

    /** during flow, keeps the procedural renderer off the kept (static)
     * pieces: whole parts are switched off, half-kept limbs are clipped to
     * the other half. Returns whether anything was excluded. */
    static boolean keepOut(AbstractClientPlayer p) {
        Frame f = frame(p, Minecraft.m_91087_().m_91296_());
        if (!f.flow) return false;
        keptFrames++;
        boolean any = false;
        if (f.mode[0] == D_STATIC) {
            NanoRender43.ON[0] = false;
            // Index 6 of ON is switched off together with the helmet.
            NanoRender43.ON[6] = false; // helmet + glasses hide as one piece
            any = true;
        }
        if (f.mode[1] == D_STATIC) {
            NanoRender43.ON[1] = false;
            any = true;
        }
        for (int l = 0; l < 4; l++) {
            int u = UPPER[l], d = LOWER[l], part = PART[u];
            boolean ku = f.mode[u] == D_STATIC, kd = f.mode[d] == D_STATIC;
            if (ku && kd) {
                NanoRender43.ON[part] = false;
                any = true;
            } else if (ku) {
                // A kept upper half clips the flow renderer to the lower half's span, and the
                // other way round.
                NanoRender43.CLIP_LO[part] = LO[d];
                NanoRender43.CLIP_HI[part] = HI[d];
                NanoRender43.HAND_IN[part] = HAND[d];
                any = true;
            } else if (kd) {
                NanoRender43.CLIP_LO[part] = LO[u];
                NanoRender43.CLIP_HI[part] = HI[u];
                NanoRender43.HAND_IN[part] = HAND[u];
                any = true;
            }
        }
        return any;
    }

    static void xf(Frame f, int part, int mode, float t, float[] origin, boolean nearFirst) {
        f.xf[part] = mode;
        f.xfT[part] = t;
        f.xfNear[part] = nearFirst;
        f.xfO[part] = origin;
    }

    /** origin of a transform on a part: its strongest recorded hit, else
     * the part's front point. */
    static float[] blow(ItemStack s, int part) {
        float[] h = NanoDamage43.partHits(s, part);
        int best = -1;
        // Hits are read as groups of four: x, y, z and strength. A trailing partial group and
        // strengths ≤ 0 are skipped, and on equal strength the first one wins.
        for (int k = 0; k + 3 < h.length; k += 4) if (h[k + 3] > 0f && (best < 0 || h[k + 3] > h[best + 3])) best = k;
        return best < 0 ? NanoTear43.FRONT[part] : new float[] {h[best], h[best + 1], h[best + 2]};
    }

    /** the player's frame comes from the damage state. */
    public static boolean damageView(AbstractClientPlayer p, float partial) {
        return frame(p, partial).damage;
    }

    /** no piece of the part is drawn. */
    static boolean partOff(Frame f, int part) {
        for (int i = 0; i < 10; i++) if (PIECE_PART[i] == part && f.mode[i] != D_OFF) return false;
        return true;
    }

    /** the helmet is kept (static) during flow. */
    public static boolean helmetKept(AbstractClientPlayer p) {
        Frame f = frame(p, Minecraft.m_91087_().m_91296_());
        return f.flow && f.mode[0] == D_STATIC;
    }

    /** draws the frame's pieces and uncovered skin, then the glasses. */
    public static void drawPlayer(PoseStack pose, MultiBufferSource buffers, int light,
            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, int overlay,
            float partial, boolean world) {
        Frame f = frame(player, partial);
        if (f.any) {
            try {
                drawPieces(pose, buffers, light, player, model, overlay, world, f);
                drawSkin(pose, buffers, light, player, model, overlay, f);
            } finally {
                // Clips are reset even when a draw throws, so later renderers start unclipped.
                NanoRender43.clipAll();
            }
            frames++;
        }
        // The glasses draw only while the head box's visibility flag is set.
        if (f.glasses != 0 && model.f_102808_.f_104207_) {
            NanoGlasses43.draw(pose, buffers, light, player, model, overlay,
                    f.glasses, f.glassesK, world);
            glassesFrames++;
        }
    }

    /** instance id per part for the static piece draw. */
    static final int[] INST = {0, 1, 2, 3, 4, 5};
    private static final float[] PTOP = new float[7], PCUT = new float[7];
    /** player whose skin boxes were hidden for the current render, or null. */
    private static AbstractClientPlayer hiddenFor;

    /** static pieces through the Mk85 piece models when supported (and not
     * flowing), otherwise through the procedural renderer; then the
     * forming/melting pieces. */
    static void drawPieces(PoseStack pose, MultiBufferSource buffers, int light,
            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
            int overlay, boolean world, Frame f) {
        boolean pbr = PbrHelmet43.ready();
        // staticPieces returns true whenever it completes, so outside flow with supported piece
        // models the procedural path below is skipped.
        if (!f.flow && Mk85Render43.piecesSupported()
                && staticPieces(pose, buffers, light, player, model, overlay, world, f, pbr)) {
            animated(pose, buffers, light, player, model, overlay, world, f, pbr);
            return;
        }
        int parts = 0;
        // Clears clips left by earlier draws, because only half-static limbs set new ones below.
        NanoRender43.clipAll();
        for (int i = 0; i < 10; i++) {
            // the helmet goes to the PBR renderer when it is ready
            if (f.mode[i] == D_STATIC && !(i == 0 && pbr)) parts |= 1 << PART[i];
        }
        for (int l = 0; l < 4; l++) {
            int u = UPPER[l], d = LOWER[l], part = PART[u];
            boolean su = f.mode[u] == D_STATIC, sd = f.mode[d] == D_STATIC;
            // With both halves static the whole part draws unclipped. With neither, the part bit
            // is not set at all.
            if (su != sd) { // only one half is static: clip the part to it
                int k = su ? u : d;
                NanoRender43.CLIP_LO[part] = LO[k];
                NanoRender43.CLIP_HI[part] = HI[k];
                NanoRender43.HAND_IN[part] = HAND[k];
            }
        }
        if (parts != 0) {
            NanoRender43.drawPieces(pose, buffers, light, player, model, overlay, world, parts,
                    true, FINAL_T, 0f, false, armK(f));
            staticDraws++;
        }
        if (pbr && f.mode[0] == D_STATIC) {
            PbrHelmet43.drawPlayer(pose, buffers, light, player, model, overlay,
                    Minecraft.m_91087_().m_91296_(), world);
            helmetDraws++;
        }
        animated(pose, buffers, light, player, model, overlay, world, f, pbr);
    }

    /** all static pieces on the Mk85 piece models in one pass, each with its
     * own clip pair, plus the transfer ripple and per-part transforms; the
     * helmet goes to the PBR renderer when ready. */
    static boolean staticPieces(PoseStack pose, MultiBufferSource buffers, int light,
            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
            int overlay, boolean world, Frame f, boolean pbr) {
        int mask = 0;
        // -INF/INF means unclipped. Only limbs with exactly one static half get a real clip pair.
        java.util.Arrays.fill(PTOP, -INF);
        java.util.Arrays.fill(PCUT, INF);
        if (f.mode[1] == D_STATIC) mask |= 1 << INST[1];
        if (f.mode[0] == D_STATIC && !pbr) mask |= 1 << INST[0];
        for (int l = 0; l < 4; l++) {
            int u = UPPER[l], d = LOWER[l], inst = INST[PART[u]];
            boolean su = f.mode[u] == D_STATIC, sd = f.mode[d] == D_STATIC;
            if (su || sd) mask |= 1 << inst;
            if (su != sd) {
                int k = su ? u : d;
                PTOP[inst] = LO[k];
                PCUT[inst] = HI[k];
            }
        }
        try {
            // The ripple is set only when the wave call fills WAVE_P and WAVE_A and returns true.
            if (f.damage && f.xfer != 0
                    && NanoTransfer43.wave(pose, player, model, f.xfer, f.xferT, f.xferEnd, WAVE_P, WAVE_A)) {
                Mk85Render43.setRipple(WAVE_P, WAVE_A, 4);
            }
            for (int part = 0; part < 6; part++) if (f.xf[part] != 0) {
                transformDraws++;
                // the helmet's transform is handled by the PBR renderer
                if (part == 0) {
                    PbrHelmet43.xfMode = f.xf[part];
                    PbrHelmet43.xfT = f.xfT[part];
                    PbrHelmet43.xfNear = f.xfNear[part];
                    System.arraycopy(f.xfO[part], 0, PbrHelmet43.XF_O, 0, 3);
                } else {
                    Mk85Render43.setTransform(part, f.xf[part], f.xfT[part],
                            f.xfO[part], XF_SPAN[part], f.xfNear[part]);
                }
            }
            if (mask != 0) {
                // The widened arm scale is reset in the finally, so it never leaks to the next
                // draw.
                Mk85Render43.pieceArmK = f.damage ? 1.10f : 1f;
                try {
                    Mk85Render43.drawPieces(pose, buffers, model, player,
                            Mk85Render43.animation(player), light, overlay,
                            Minecraft.m_91087_().m_91296_(), world, mask, PTOP, PCUT);
                } finally {
                    Mk85Render43.pieceArmK = 1f;
                }
                staticDraws++;
            }
            if (pbr && f.mode[0] == D_STATIC) {
                PbrHelmet43.drawPlayer(pose, buffers, light, player, model, overlay,
                        Minecraft.m_91087_().m_91296_(), world);
                helmetDraws++;
            }
        } finally {
            Mk85Render43.clearTransforms();
            Mk85Render43.clearRipple();
            PbrHelmet43.xfMode = 0;
        }
        return true;
    }

    /** scratch for the transfer wave. */
    private static final float[] WAVE_P = new float[12], WAVE_A = new float[4];

    /** forming/melting pieces, one at a time. */
    static void animated(PoseStack pose, MultiBufferSource buffers, int light,
            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
            int overlay, boolean world, Frame f, boolean pbr) {
        for (int i = 0; i < 10; i++) {
            int m = f.mode[i];
            if (m == D_FORM || m == D_MELT) {
                boolean deploy = m == D_FORM;
                float t = f.t[i];
                int part = PART[i];
                // Each piece starts from cleared clips so the previous piece's clip range doesn't
                // apply to it.
                NanoRender43.clipAll();
                NanoRender43.CLIP_LO[part] = LO[i];
                NanoRender43.CLIP_HI[part] = HI[i];
                NanoRender43.HAND_IN[part] = HAND[i];
                boolean head = i == 0;
                boolean skinHead = head && NanoRender43.drawsHead(deploy, t);
                NanoRender43.drawPieces(pose, buffers, light, player, model, overlay, world,
                        1 << part, deploy, t, f.infl[i], skinHead, armK(f));
                if (head && pbr) {
                    PbrHelmet43.drawNanoAt(pose, buffers, light, player, model, overlay,
                            Minecraft.m_91087_().m_91296_(), world, deploy, t);
                }
                animDraws++;
            }
        }
    }

    /** arm scale: wider during flow and damage. */
    static float armK(Frame f) {
        return (f.flow || f.damage) ? 1.10f : 1f;
    }

    /** elbow split height for the skin arms: lower during flow and damage. */
    static float elbow(Frame f) {
        // In flow and damage the skin split sits below ELBOW (4 vs 4.6000004).
        return (f.flow || f.damage) ? 4.6000004f : 4f;
    }

    // ---- vanilla skin ----

    /** visibility of the twelve skin boxes before hiding. */
    private static final boolean[] WAS = new boolean[12];

    /** hides the skin boxes covered by pieces (and every box of a drawn
     * limb); in damage frames, parts with no drawn piece show their skin. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void partsHideSkin(RenderPlayerEvent.Pre event) {
        // Cleared first, so an earlier render that never reached Post can't leave a stale player
        // for the restore.
        hiddenFor = null;
        if (!(event.getEntity() instanceof AbstractClientPlayer player)
                || player.m_5833_() || player.m_20145_() || !IronMan43.wearsHousing(player)) return;
        Frame f = frame(player, event.getPartialTick());
        if (!f.any) return;
        PlayerModel<AbstractClientPlayer> m = event.getRenderer().m_7200_();
        // Each limb's inner box sits at 4+2l and its outer box at 5+2l, in the limb order used by
        // the outer array below.
        ModelPart[] parts = {m.f_102808_, m.f_102809_, m.f_102810_, m.f_103378_, m.f_102811_, m.f_103375_,
                m.f_102812_, m.f_103374_, m.f_102813_, m.f_103377_, m.f_102814_, m.f_103376_};
        // The visibility is saved before any change, and partsRestoreSkin puts it back in Post.
        // Lowest priority in Pre and highest in Post make this hide act last and the restore act
        // first.
        for (int i = 0; i < parts.length; i++) WAS[i] = parts[i].f_104207_;
        // A flowing head or torso keeps its skin visible even when covered.
        boolean flowHead = f.flow && f.mode[0] == D_FLOW;
        if (f.covered[0] && !flowHead) {
            m.f_102808_.f_104207_ = false;
            m.f_102809_.f_104207_ = false;
        }
        if (f.covered[1] && f.mode[1] != D_FLOW) {
            m.f_102810_.f_104207_ = false;
            m.f_103378_.f_104207_ = false;
        }
        for (int l = 0; l < 4; l++) {
            if (f.limb[l]) {
                parts[4 + l * 2].f_104207_ = false;
                parts[5 + l * 2].f_104207_ = false;
            }
        }
        // In damage frames, parts with no drawn piece show their inner box again. Their outer box
        // follows m_36170_ for the matching layer.
        if (f.damage) {
            if (partOff(f, 0)) {
                m.f_102808_.f_104207_ = true;
                m.f_102809_.f_104207_ = player.m_36170_(PlayerModelPart.HAT);
                skinShown++;
            }
            if (partOff(f, 1)) {
                m.f_102810_.f_104207_ = true;
                m.f_103378_.f_104207_ = player.m_36170_(PlayerModelPart.JACKET);
                skinShown++;
            }
            PlayerModelPart[] outer = {PlayerModelPart.RIGHT_SLEEVE, PlayerModelPart.LEFT_SLEEVE,
                    PlayerModelPart.RIGHT_PANTS_LEG, PlayerModelPart.LEFT_PANTS_LEG};
            int[] limbPart = {2, 3, 4, 5};
            for (int l = 0; l < 4; l++) {
                if (!f.limb[l] && partOff(f, limbPart[l])) {
                    parts[4 + l * 2].f_104207_ = true;
                    parts[5 + l * 2].f_104207_ = player.m_36170_(outer[l]);
                    skinShown++;
                }
            }
        }
        hiddenFor = player;
        hiddenFrames++;
    }

    /** restores the skin boxes hidden by {@link #partsHideSkin}. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void partsRestoreSkin(RenderPlayerEvent.Post event) {
        // The boxes are restored only for the same entity, but hiddenFor is cleared either way.
        if (hiddenFor != null && event.getEntity() == hiddenFor) {
            PlayerModel<AbstractClientPlayer> m = event.getRenderer().m_7200_();
            ModelPart[] parts = {m.f_102808_, m.f_102809_, m.f_102810_, m.f_103378_, m.f_102811_, m.f_103375_,
                    m.f_102812_, m.f_103374_, m.f_102813_, m.f_103377_, m.f_102814_, m.f_103376_};
            for (int i = 0; i < parts.length; i++) parts[i].f_104207_ = WAS[i];
        }
        hiddenFor = null;
    }

    /** draws the uncovered upper/lower spans of drawn limbs from the
     * player's skin, only for the player whose skin boxes are hidden. */
    static void drawSkin(PoseStack pose, MultiBufferSource buffers, int light,
            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
            int overlay, Frame f) {
        // Skin spans draw only when this player's boxes were hidden, so the limb is never drawn
        // twice.
        if (hiddenFor != player) return;
        boolean slim = "slim".equals(player.m_108564_());
        ResourceLocation skin = player.m_108560_();
        VertexConsumer base = buffers.m_6299_(RenderType.m_110458_(skin));
        AnimationApplier anim = Mk85Render43.animation(player);
        for (int l = 0; l < 4; l++) {
            if (!f.limb[l]) continue;
            boolean arm = l < 2, right = l == 0 || l == 2;
            boolean up = !f.covered[UPPER[l]], down = !f.covered[LOWER[l]];
            if (!up && !down) continue;
            float[] bend = bend(anim, arm ? (right ? "rightArm" : "leftArm")
                    : (right ? "rightLeg" : "leftLeg"));
            ModelPart part = arm ? (right ? model.f_102811_ : model.f_102812_)
                    : (right ? model.f_102813_ : model.f_102814_);
            pose.m_85836_();
            if (arm) NanoRender43.bodyBend(pose, anim);
            part.m_104299_(pose);
            float k = skinThin(f, LIMB_PART[l]);
            // Shifts to the limb's centre line, scales x and z by k, and shifts back. The centre
            // is ±1/16, or ±0.5/16 for slim arms, negative on the right.
            if (k < 1f) { // thin the limb around its centre line
                float cx = arm ? (right ? -1f : 1f) * (slim ? 0.5f : 1f) : 0f;
                pose.m_252880_(cx / 16f, 0f, 0f);
                pose.m_85841_(k, 1f, k);
                pose.m_252880_(-cx / 16f, 0f, 0f);
            }
            float split = arm ? elbow(f) : KNEE;
            if (up) {
                SkinLimb43.draw(pose, base, arm, right, slim, -INF, split, bend, light, overlay);
                skinSegments++;
            }
            if (down) {
                SkinLimb43.draw(pose, base, arm, right, slim, split, INF, bend, light, overlay);
                skinSegments++;
            }
            pose.m_85849_();
        }
    }

    /** horizontal skin scale of a limb under a part transform: a melting
     * part starts thin and widens back at the end, a forming one thins at
     * the start. */
    static float skinThin(Frame f, int part) {
        int m = f.xf[part];
        if (m == D_OFF) return 1f;
        float t = f.xfT[part];
        // Mode 1 is melt and mode 2 form. The added 0.27999997 is 1 − SKIN_THIN, so a full smooth
        // step moves the scale between 0.72 and 1.
        return m == 1
                ? SKIN_THIN + 0.27999997f * NanoRender43.smooth((t - 0.85f) / 0.15f)
                : 1f - 0.27999997f * NanoRender43.smooth(t / MELT_SKIN);
    }

    /** the animator's bend of a body part, or zero. */
    static float[] bend(AnimationApplier anim, String part) {
        float[] out = {0f, 0f};
        if (anim == null) return out;
        // Any failure from the animator leaves a straight limb.
        try {
            Pair<Float, Float> b = anim.getBend(part);
            if (b != null && b.getLeft() != null && b.getRight() != null) {
                out[0] = b.getLeft();
                out[1] = b.getRight();
            }
        } catch (Throwable ignored) {
            // no bend available: straight limb
        }
        return out;
    }

    // ---- first person ----

    /** {@link RenderArmEvent} handling. Returns true when the arm is handled
     * here (the event is cancelled when this class drew it). */
    public static boolean firstPerson(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        if (player == null || player.m_5833_()) return false;
        float partial = Minecraft.m_91087_().m_91296_();
        Frame f = frame(player, partial);
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        int l = right ? 0 : 1;
        if (f.damage) {
            // A lost arm part returns true without cancelling the event. Both halves static are
            // left to the caller.
            if (partOff(f, right ? 2 : 3)) return true;
            if (f.mode[UPPER[l]] == D_STATIC && f.mode[LOWER[l]] == D_STATIC) return false;
        }
        if (!f.any || !f.limb[l]) return false;
        int u = UPPER[l], d = LOWER[l];
        boolean anim = f.mode[u] == D_FORM || f.mode[u] == D_MELT
                || f.mode[d] == D_FORM || f.mode[d] == D_MELT
                || f.mode[u] == D_FLOW || f.mode[d] == D_FLOW;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        try {
            if (!anim) {
                ModelPart arm = NanoRender43.fpArm(player, right);
                Mk85Render43.drawFirstPersonArm(pose, buffers, arm, right,
                        "slim".equals(player.m_108564_()), light, partial);
            } else {
                ModelPart arm = NanoRender43.fpArm(player, right);
                fpSkin(pose, buffers, player, arm, right, light, f);
                for (int k = 0; k < 2; k++) {
                    int i = k == 0 ? u : d;
                    int m = f.mode[i];
                    if (m == D_OFF) continue;
                    int part = PART[i];
                    NanoRender43.clipAll();
                    NanoRender43.CLIP_LO[part] = LO[i];
                    NanoRender43.CLIP_HI[part] = HI[i];
                    NanoRender43.HAND_IN[part] = HAND[i];
                    // Static and flowing pieces draw as deploying.
                    boolean deploy = m != D_MELT;
                    // static pieces draw fully formed
                    float t = m == D_STATIC ? FINAL_T : f.t[i];
                    NanoRender43.firstPersonPieces(pose, buffers, light, player, arm, right,
                            deploy, t, m == D_STATIC ? 0f : f.infl[i]);
                }
            }
        } finally {
            NanoRender43.clipAll();
        }
        event.setCanceled(true);
        fpFrames++;
        return true;
    }

    /** first-person skin clip {top, bottom} of an arm with exactly one
     * static half, or null. */
    static float[] fpClip(AbstractClientPlayer player, boolean right) {
        if (player == null) return null;
        Frame f = frame(player, Minecraft.m_91087_().m_91296_());
        int l = right ? 0 : 1;
        if (!f.any || !f.limb[l]) return null;
        boolean u = f.mode[UPPER[l]] == D_STATIC, d = f.mode[LOWER[l]] == D_STATIC;
        if (u && d) return null;
        // {top, bottom}: skin draws above top and below bottom, with -INF and INF meaning none.
        // Example: a static upper half gives {-INF, ELBOW}, so skin draws only below the elbow.
        return new float[] {u ? -INF : ELBOW, d ? INF : ELBOW};
    }

    /** draws the arm skin above clip[0] and below clip[1] in arm space. */
    static void fpSkinLocal(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
            boolean right, int light, float[] clip) {
        boolean slim = "slim".equals(player.m_108564_());
        VertexConsumer base = buffers.m_6299_(RenderType.m_110458_(player.m_108560_()));
        if (clip[0] > -INF) {
            SkinLimb43.draw(pose, base, true, right, slim, -INF, clip[0], null,
                    light, OverlayTexture.f_118083_);
        }
        if (clip[1] < INF) {
            SkinLimb43.draw(pose, base, true, right, slim, clip[1], INF, null,
                    light, OverlayTexture.f_118083_);
        }
    }

    /** draws the uncovered first-person arm spans. */
    static void fpSkin(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
            ModelPart arm, boolean right, int light, Frame f) {
        int l = right ? 0 : 1;
        boolean up = !f.covered[UPPER[l]], down = !f.covered[LOWER[l]];
        if (!up && !down) return;
        pose.m_85836_();
        arm.m_104299_(pose);
        fpSkinLocal(pose, buffers, player, right, light,
                new float[] {up ? ELBOW : -INF, down ? ELBOW : INF});
        pose.m_85849_();
    }

    /** compact frame description for the debug view. */
    public static String describe(AbstractClientPlayer p) {
        // A partial of 1 forces a rebuild unless the cached frame was also built at partial 1.
        Frame f = frame(p, 1f);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(f.mode[i]);
        return sb + " glasses " + f.glasses
                + " limbs " + f.limb[0] + f.limb[1] + f.limb[2] + f.limb[3];
    }

    static int overlay(AbstractClientPlayer p) {
        return LivingEntityRenderer.m_115338_(p, 0f);
    }

    static Matrix4f m4(PoseStack pose) {
        return pose.m_85850_().m_252922_();
    }

    static Matrix3f m3(PoseStack pose) {
        return pose.m_85850_().m_252943_();
    }

    static float clamp01(float v) {
        return Mth.m_14036_(v, 0f, 1f);
    }
}
