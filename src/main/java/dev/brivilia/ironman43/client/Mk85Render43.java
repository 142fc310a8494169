/*
 * Draws a segmented armor mesh over a humanoid model. Each instance (helmet, torso, both arms,
 * both legs, reactor housing) first snapshots its model part's pose and normal matrices into
 * static per-instance tables and records a bend from the player animation. transform then moves
 * the mesh vertices into that pose space, applying the hand rig, arm lengthening, mirroring and
 * bend. The emit methods write the results as quads to the base, glow and PBR buffers, or hand
 * them to the GPU helpers, and bloom adds light sprites. All of this state is static and shared.
 * Each entry point (drawSuit, drawHousing, drawPieces, first-person arm) resets ON/CUT/TOP and
 * recaptures before anything reads pos, nrm, tng, PALM or the matrices.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.client.SuitTexture37;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class Mk85Render43 {

    /**
     * HD base texture for the default variant; baseTexture returns it only when
     * SuitTexture37.request reports it ready.
     */
    public static final ResourceLocation TEX =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk85.png");
    /** Low-res texture used when {@link SuitTexture37} has no HD texture ready. */
    public static final ResourceLocation TEX_LOW =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk85_low.png");
    /**
     * Glow texture for the default variant, drawn fullbright through a Types.glow render type.
     */
    public static final ResourceLocation GLOW =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk85_glow.png");
    /**
     * Sprite texture for the bloom quads, used for both variants.
     */
    public static final ResourceLocation BLOOM =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk85_bloom.png");
    /**
     * Mk50 counterparts of the base, low-res and glow textures, picked whenever
     * SuitVariant43.mk50() is true.
     */
    public static final ResourceLocation TEX_MK50 =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk50.png");
    public static final ResourceLocation TEX_LOW_MK50 =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk50_low.png");
    public static final ResourceLocation GLOW_MK50 =
            new ResourceLocation("brivilia", "textures/entity/ironman/mk50_glow.png");

    /**
     * Instance slots index every per-instance array below. Arms share mesh segment 2 and legs
     * share segment 3 through SUIT_SEG. I_HOUSING is only captured by drawHousing and reads
     * segment 4.
     */
    static final int I_HELMET = 0, I_TORSO = 1, I_RARM = 2, I_LARM = 3, I_RLEG = 4, I_LLEG = 5, I_HOUSING = 6;
    static final int N_INST = 7;
    static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Angle handed to the first-person arm rotation in drawFirstPersonArmIn, negated for the left
     * arm.
     */
    public static float FIRST_PERSON_ROLL = 0f;

    /**
     * Captured pose matrix per instance, filled by capture with set so the objects allocated in
     * the static block are reused every frame.
     */
    private static final Matrix4f[] M = new Matrix4f[N_INST];
    /**
     * Captured normal matrix per instance, used alongside M to carry normals into pose space.
     */
    private static final Matrix3f[] NM = new Matrix3f[N_INST];
    /**
     * True once capture has recorded the instance this frame; each entry point first clears all
     * entries, and later steps may turn them off again (helmet scale, piece mask).
     */
    private static final boolean[] ON = new boolean[N_INST];
    /**
     * Left-side instances are drawn mirrored: x, normal x and tangent handedness are negated, and
     * emitPbr reverses triangle winding to compensate.
     */
    private static final boolean[] MIRROR = new boolean[N_INST];
    /**
     * Set in drawSuit when PbrBodyGpu43 produced a CPU mask for the instance; decides whether its
     * PBR quads go through the GPU bracket or through emitPbr.
     */
    private static final boolean[] GPU = new boolean[N_INST];
    /**
     * Split of the base quads into a CPU list and a GPU part, or null when the instance is cut,
     * topped, fully torn or the GPU base path is not ready.
     */
    private static final PbrBodyGpu43.Split[] REST = new PbrBodyGpu43.Split[N_INST];
    public static long helmetSkips;
    /* Per-instance shift and bend, recorded when the pose is captured. */
    private static final float[] SHIFT = new float[N_INST];
    /**
     * KX and KZ together form a unit bend axis in the mesh x-z plane, set by setBend from a single
     * angle.
     */
    private static final float[] BEND = new float[N_INST]; // angle = BEND * vertex weight
    private static final float[] KX = new float[N_INST];   // axis in mesh space (normalized)
    private static final float[] KZ = new float[N_INST];
    /**
     * Bend pivot in mesh units; the rotation turns about a line through (PX, PY, 0).
     */
    private static final float[] PX = new float[N_INST];
    private static final float[] PY = new float[N_INST];
    private static final float[] SEG = new float[N_INST];

    static {
        // Allocates the matrices once so capture and the draws never allocate per frame.
        for (int i = 0; i < N_INST; i++) {
            M[i] = new Matrix4f();
            NM[i] = new Matrix3f();
        }
    }

    private Mk85Render43() {}

    /**
     * Transformed positions per instance, three floats per vertex; transform grows the array when
     * the segment has more vertices but never shrinks it.
     */
    private static float[][] pos = new float[N_INST][0];
    private static float[][] nrm = new float[N_INST][0];
    /** Transformed tangents per instance (xyz + handedness). */
    private static float[][] tng = new float[N_INST][0];

    /** Draws the body through the PBR path when it is ready. */
    public static boolean pbrBody = true;
    /**
     * Diagnostic counters and last-frame figures; none of them feeds back into drawing.
     */
    public static int lastPbrQuads;
    public static int pbrFrames;
    /**
     * Two-float scratch written by octPbr and read immediately by the vertex writer, so each
     * octPbr call overwrites the previous result.
     */
    private static final float[] OCT2 = new float[2];
    /**
     * Hand channels per arm instance, filled by hands from Mk85Hands43.channels and used by the
     * hand rig pose and HandPbr43.draw.
     */
    private static final float[] CURL = new float[N_INST];
    private static final float[] ROLL = new float[N_INST];
    private static final float[] FLEX = new float[N_INST];
    /** Per-arm palm frames (12 floats each) + cuff y, for placing points on the posed hand. */
    private static final float[] PALM = new float[N_INST * 12];
    /**
     * Marks whether PALM and CUFF_Y hold a frame for this instance. point only moves points past
     * the cuff when it is set.
     */
    private static final boolean[] PALM_ON = new boolean[N_INST];
    public static long newHandArms;
    /**
     * Scratch that HandPbr43.palmOld fills; copied into PALM only when that call returns true.
     */
    private static final float[] PALM_NEW = new float[12];
    private static final float[] CUFF_Y = new float[N_INST];
    /** Logical-y cutoff: quads whose lowest y is >= CUT are skipped. */
    private static final float[] CUT = new float[N_INST];
    /** Logical-y top: quads whose highest y is <= TOP are skipped. */
    private static final float[] TOP = new float[N_INST];
    /**
     * CH receives the three hand channels. R1 caches the full-weight bend rotation. RT holds
     * partial-weight rotations in transform and point.
     */
    private static final float[] CH = new float[3];
    private static final float[] R1 = new float[9];
    private static final float[] RT = new float[9];

    public static long suitFrames;
    public static long housingFrames;
    public static long glowFrames;
    public static long bloomFrames;
    public static long firstPersonFrames;
    /* HD texture-selection counters (SuitTexture37). */
    public static long hdFrames;
    public static long lowFrames;
    public static long standFrames;
    public static int lastQuadsDrawn;
    public static int lastGlowQuads;
    public static int lastSprites;

    /** Last bloom darkness: 1 = fully dark .. 0 = full light. */
    public static float lastDarkness;
    public static float lastHeadScale;
    /** Last per-channel bends: torso, rightArm, leftArm, rightLeg, leftLeg. */
    public static final float[] lastBends = new float[5];
    public static long bentFrames;
    public static long baseGlowFrames;
    /** Frames where an arm was cut. */
    public static long cutArmFrames;
    public static float lastMs;
    public static float maxMs;
    /** Optional source of the arm cut height; NaN or a thrown error means uncut. */
    public static volatile ToDoubleFunction<LivingEntity> lowerArmCut;

    /** Cut source for the left arm; falls back to {@link #lowerArmCut} when null. */
    public static volatile ToDoubleFunction<LivingEntity> lowerArmCutLeft;

    static final float HAND_EYE = 0.55f;

    /** Logical-y cut height for an arm (Float.MAX_VALUE = uncut). */
    private static float cutOf(LivingEntity e, boolean left) {
        // The left arm prefers lowerArmCutLeft and falls back to lowerArmCut; the right arm always
        // uses lowerArmCut.
        ToDoubleFunction<LivingEntity> f = left && lowerArmCutLeft != null ? lowerArmCutLeft : lowerArmCut;
        if (f == null || e == null) {
            return Float.MAX_VALUE;
        }
        double c;
        try {
            c = f.applyAsDouble(e);
        } catch (Throwable ignored) {
            return Float.MAX_VALUE;
        }
        if (Double.isNaN(c)) {
            return Float.MAX_VALUE;
        }
        // Turns the source's height into logical mesh y by inverting armY's upper-arm stretch
        // about -2, after adding the hand offset. With armK 1.1 the shift is 0.8, so c = 6 gives
        // -2 + (6 + 0.8 + 2) / 1.1 = 6. With armK 1 the value passes through unchanged.
        float shift = 8f * (armK - 1f);
        return -2f + ((float) c + shift - -2f) / armK;
    }

    /** Base texture for the current variant: HD when available, otherwise the low-res one. */
    static ResourceLocation baseTexture() {
        // The variant is read once so the HD and low-res choices come from the same variant.
        boolean mk50 = SuitVariant43.mk50();
        ResourceLocation tex = mk50 ? TEX_MK50 : TEX;
        ResourceLocation low = mk50 ? TEX_LOW_MK50 : TEX_LOW;
        // Each frame the HD texture is requested first; when it is not ready the low-res one is
        // requested and returned instead. hdFrames and lowFrames count which one won.
        if (SuitTexture37.request(tex)) {
            hdFrames++;
            return tex;
        }
        lowFrames++;
        SuitTexture37.request(low);
        return low;
    }

    /**
     * Requests the variant's glow texture every call and returns it whether or not it is ready.
     */
    static ResourceLocation glowTexture() {
        ResourceLocation glow = SuitVariant43.mk50() ? GLOW_MK50 : GLOW;
        SuitTexture37.request(glow);
        return glow;
    }

    /** Quad list with the reactor/armbox groups (or the old hands) removed where those draw separately. */
    static int[] formedQuads(Mk85Mesh43.Seg s, int[] list, boolean glow) {
        // Arm segments (part 2) outside variant 1 lose their hand groups when the separate PBR
        // hands are on. This branch takes precedence over the reactor/armbox stripping below.
        if (s != null && s.part == 2 && s.variant != 1 && s.groupNames != null
                && HandPbr43.on()) {
            return noHands(s, list, glow);
        }
        // The torso (part 1) outside variant 1 strips reactor and armbox only while the PBR socket
        // is ready, because the socket draws that region itself.
        final boolean socket = s != null && s.variant != 1 && s.part == 1 && s.groupNames != null
                && ReactorPbr43.socketReady();
        // When no stripping applies, the caller's list, or the segment's glow list for glow, is
        // returned untouched; a null segment gives null for glow.
        if (s == null || (s.variant != 1 && !socket) || s.groupNames == null) {
            return glow ? (s == null ? null : s.glow) : list;
        }
        // The filtered lists are built once per segment object and cached. Index 0 holds all
        // quads, index 1 the glow quads and index 2 the rest quads, each without the reactor and
        // armbox groups.
        int[][] c = FORMED.get(s);
        if (c == null) {
            boolean[] skip = new boolean[s.quadCount];
            for (int g = 0; g < s.groupNames.length; g++) {
                String n = s.groupNames[g];
                if (!n.equals("reactor") && !n.equals("armbox")) {
                    continue;
                }
                // Group ranges are clamped to quadCount, so a group running past the end only
                // marks the quads that exist.
                for (int k = s.groupStart[g]; k < s.groupStart[g] + s.groupCount[g] && k < s.quadCount; k++) {
                    skip[k] = true;
                }
            }
            int[] all = new int[s.quadCount];
            for (int q = 0; q < all.length; q++) {
                all[q] = q;
            }
            c = new int[][]{keep(all, skip), keep(s.glow, skip),
                    s.restQuads == null ? null : keep(s.restQuads, skip)};
            FORMED.put(s, c);
        }
        if (glow) {
            return c[1];
        }
        // A null list means every formed quad. A list identical to s.restQuads gets the cached
        // filtered copy. Any other list comes back unfiltered, so callers must pass restQuads
        // itself for filtering to happen.
        return list == null ? c[0] : list == s.restQuads ? c[2] : list;
    }

    /**
     * Keyed by object identity, so two equal-looking segments get separate cache entries.
     */
    private static final Map<Mk85Mesh43.Seg, int[][]> FORMED =
            new IdentityHashMap<>();

    /**
     * Drops indices marked in skip; indices at or past skip.length are kept, and a null list stays
     * null.
     */
    private static int[] keep(int[] quads, boolean[] skip) {
        return quads == null ? null
                : Arrays.stream(quads).filter(q -> q >= skip.length || !skip[q]).toArray();
    }

    private static final Map<Mk85Mesh43.Seg, int[][]> NO_HANDS =
            new IdentityHashMap<>();
    private static final Map<Mk85Mesh43.Seg, boolean[]> HAND_QUADS =
            new IdentityHashMap<>();

    /** The arm quads minus the hand groups, for when the separate hands draw. */
    private static int[] noHands(Mk85Mesh43.Seg s, int[] list, boolean glow) {
        // Hand quads are those in groups hand_r, hand_l, or any group whose name starts with
        // "rig/"; the flags are computed once per segment.
        boolean[] hq = HAND_QUADS.get(s);
        if (hq == null) {
            hq = new boolean[s.quadCount];
            for (int g = 0; g < s.groupNames.length; g++) {
                String n = s.groupNames[g];
                if (n.equals("hand_r") || n.equals("hand_l") || n.startsWith("rig/")) {
                    for (int k = s.groupStart[g]; k < s.groupStart[g] + s.groupCount[g] && k < s.quadCount; k++) {
                        hq[k] = true;
                    }
                }
            }
            HAND_QUADS.put(s, hq);
        }
        int[][] c = NO_HANDS.get(s);
        if (c == null) {
            int[] all = new int[s.quadCount];
            for (int q = 0; q < all.length; q++) {
                all[q] = q;
            }
            c = new int[][]{keep(all, hq), keep(s.glow, hq),
                    s.restQuads == null ? null : keep(s.restQuads, hq)};
            NO_HANDS.put(s, c);
        }
        if (glow) {
            return c[1];
        }
        // Unlike formedQuads, a list other than null or restQuads is filtered again on each call,
        // which allocates a new array every time.
        return list == null ? c[0] : list == s.restQuads ? c[2] : keep(list, hq);
    }

    /** Draws the separate PBR hand for an arm instance unless the arm is fully torn. */
    private static void newHand(int inst, int light, int overlay) {
        // Nothing is drawn for an instance that was not captured this frame or whose damage
        // reached 1 while tears are on.
        if (!ON[inst] || (tears && DMG[inst] >= 1f)) {
            return;
        }
        // The hand is moved down by the same offset armY gives hand vertices; armK 1.1 gives 8 ×
        // 0.1 = 0.8 mesh units.
        final boolean longArm = armK != 1f;
        final float down = longArm ? 8f * (armK - 1f) : 0f;
        if (HandPbr43.draw(M[inst], NM[inst], MIRROR[inst], SHIFT[inst], down,
                KX[inst], KZ[inst], BEND[inst], PX[inst], PY[inst], null, CURL[inst], ROLL[inst], FLEX[inst],
                HAND_EYE, light, overlay, null, null, CUT[inst], TOP[inst]) > 0) {
            newHandArms++;
        }
    }

    /* Glow render types per texture: translucent, no depth write, cached. */
    static final class Types extends RenderType {
        /**
         * One glow render type per texture, created on first use and reused after that; all of
         * them share the same name and differ only in the texture shard.
         */
        private static final Map<ResourceLocation, RenderType>
                GLOW_TYPES = new HashMap<>();

        private Types(String name, VertexFormat format,
                      VertexFormat.Mode mode, int size, boolean crumbling,
                      boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        static RenderType glow(ResourceLocation texture) {
            return GLOW_TYPES.computeIfAbsent(texture, t -> m_173215_("brivilia_mk85_glow",
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 4096, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173073_)
                            .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                            .m_110685_(RenderStateShard.f_110135_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110663_(RenderStateShard.f_110113_)
                            .m_110687_(RenderStateShard.f_110115_)
                            .m_110691_(false)));
        }
    }

    /** Active AnimationApplier or null (no playerAnimator / no animation). Never throws. */
    public static AnimationApplier animation(LivingEntity e) {
        // Returns null when bending is disabled, the entity is not a client player, or it does not
        // implement IAnimatedPlayer. Any throwable during the lookup also gives null, so callers
        // only need to handle null.
        try {
            if (!Helper.isBendEnabled()
                    || !(e instanceof AbstractClientPlayer)
                    || !(e instanceof IAnimatedPlayer ap)) {
                return null;
            }
            AnimationApplier a = ap.playerAnimator_getAnimation();
            return (a != null && a.isActive()) ? a : null;
        } catch (Throwable e2) {
            return null;
        }
    }

    /** Bend of one part, written into out[0..1] (axis angle, bend angle). Zeros when inactive. */
    private static float[] bend(AnimationApplier anim, String part, float[] out) {
        // Zeroes the output first, so a missing bend, a null half of the pair or an exception
        // leaves 0, 0 rather than last frame's values.
        out[0] = 0f;
        out[1] = 0f;
        if (anim == null) {
            return out;
        }
        try {
            Pair<Float, Float> b = anim.getBend(part);
            if (b != null && b.getLeft() != null && b.getRight() != null) {
                out[0] = b.getLeft();
                out[1] = b.getRight();
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** The "body" bend, applied to head and arms, not legs. */
    private static void bodyBend(PoseStack pose, AnimationApplier anim) {
        // Without an animation the pose is left as is; errors from the animation library are
        // swallowed so a broken bend only skips the rotation.
        if (anim == null) {
            return;
        }
        try {
            IBendHelper.rotateMatrixStack(pose, anim.getBend("body"));
        } catch (Throwable ignored) {}
    }

    /**
     * Draw the full armor onto the vanilla model chain. {@code reveal} limits drawn quads by their
     * spread; pass {@code Float.MAX_VALUE} for a fully formed armor.
     */
    public static void drawSuit(PoseStack pose, MultiBufferSource buffers, HumanoidModel<?> model,
                                LivingEntity e, AnimationApplier anim,
                                int light, int overlay, boolean slim, float partial, float reveal,
                                boolean world, float headScale) {
        // With no mesh loaded nothing is drawn and none of the counters move.
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        if (segs == null) {
            return;
        }
        long t0 = System.nanoTime();
        // Reset so that only parts captured below draw: no cut (MAX_VALUE) and no top (-MAX_VALUE)
        // means every quad passes the band tests.
        for (int i = 0; i < N_INST; i++) {
            ON[i] = false;
            CUT[i] = Float.MAX_VALUE;
            TOP[i] = -Float.MAX_VALUE;
        }
        // DMG is refilled every frame; hit data is only fetched when there is damage to tear.
        tears = NanoTear43.damage(e, DMG);
        if (tears) {
            NanoTear43.hits(e, HITS);
        }
        // Arm cut heights come in logical y; a value below MAX_VALUE hides quads whose lowest y
        // reaches it.
        CUT[I_RARM] = cutOf(e, false);
        CUT[I_LARM] = cutOf(e, true);
        if (Math.min(CUT[I_RARM], CUT[I_LARM]) < Float.MAX_VALUE) {
            cutArmFrames++;
        }

        // Each bend goes into its own scratch array so all six results stay valid together until
        // the next frame.
        float[] torso = bend(anim, "torso", B_TORSO);
        float[] body = bend(anim, "body", B_BODY);
        float[] ra = bend(anim, "rightArm", B_RA);
        float[] la = bend(anim, "leftArm", B_LA);
        float[] rl = bend(anim, "rightLeg", B_RL);
        float[] ll = bend(anim, "leftLeg", B_LL);

        // The torso is captured without the body bend; instead torso and body axis and angle are
        // summed into one bend about pivot y 6, with the torso flag negating the axis z component.
        pose.m_85836_();
        model.f_102810_.m_104299_(pose);
        capture(I_TORSO, pose, false, 0f);
        float ta = torso[0] + body[0];
        setBend(I_TORSO, ta, torso[1] + body[1], 0f, 6f, true);
        pose.m_85849_();
        // The helmet gets the body bend, the head transform and a uniform head scale before
        // capture, and carries no bend of its own.
        pose.m_85836_();
        bodyBend(pose, anim);
        model.f_102808_.m_104299_(pose);
        pose.m_85841_(headScale, headScale, headScale);
        capture(I_HELMET, pose, false, 0f);
        setBend(I_HELMET, 0f, 0f, 0f, 0f, false);
        pose.m_85849_();
        // Arms follow the body bend, left is mirrored, and the pivot x is -1 for the right arm and
        // 1 for the left. The pivot y goes through armY so it moves with lengthening: armK 1.1
        // puts it at -2 + 6 × 1.1 = 4.6.
        for (int side = 0; side < 2; side++) {
            boolean right = side == 0;
            int inst = right ? I_RARM : I_LARM;
            ModelPart arm = right ? model.f_102811_ : model.f_102812_;
            pose.m_85836_();
            bodyBend(pose, anim);
            arm.m_104299_(pose);
            capture(inst, pose, !right, 0f);
            float[] b = right ? ra : la;
            setBend(inst, b[0], b[1], right ? -1f : 1f, armY(4f, false), false);
            pose.m_85849_();
        }
        // Legs bend about pivot (0, 6) and are mirrored on the left, like the arms.
        for (int side = 0; side < 2; side++) {
            boolean right = side == 0;
            int inst = right ? I_RLEG : I_LLEG;
            ModelPart leg = right ? model.f_102813_ : model.f_102814_;
            pose.m_85836_();
            leg.m_104299_(pose); // legs ignore the body bend
            capture(inst, pose, !right, 0f);
            float[] b = right ? rl : ll;
            setBend(inst, b[0], b[1], 0f, 6f, false);
            pose.m_85849_();
        }
        // Stored for diagnostics; bentFrames counts only frames with an animation whose summed
        // absolute bend exceeds 1e-4.
        lastBends[0] = torso[1] + body[1];
        lastBends[1] = ra[1];
        lastBends[2] = la[1];
        lastBends[3] = rl[1];
        lastBends[4] = ll[1];
        if (anim != null && (Math.abs(lastBends[0]) + Math.abs(ra[1]) + Math.abs(la[1])
                + Math.abs(rl[1]) + Math.abs(ll[1])) > 1e-4f) {
            bentFrames++;
        }

        lastHeadScale = headScale;
        // A near-zero head scale hides the helmet. drawPieces passes 1e-4, so the helmet never
        // draws in piece mode even when its mask bit is set.
        if (headScale < 1e-3f) {
            ON[I_HELMET] = false;
            helmetSkips++;
        }
        // Hand channels must be read before transform, which poses the hand rig from CURL, ROLL
        // and FLEX.
        hands(e, I_RARM, true);
        hands(e, I_LARM, false);

        // Piece mode: only masked instances draw, each limited to its band.
        boolean pieces = pieceMask >= 0;
        // Masked-out instances are switched off. Kept ones intersect their band with the piece
        // band: a cut of 5 against a piece cut of 3 becomes 3, and a top of -MAX against a piece
        // top of 1 becomes 1.
        if (pieces) {
            for (int i = 0; i < N_INST; i++) {
                if ((pieceMask >> i & 1) == 0) {
                    ON[i] = false;
                } else {
                    TOP[i] = Math.max(TOP[i], PIECE_TOP[i]);
                    CUT[i] = Math.min(CUT[i], PIECE_CUT[i]);
                }
            }
        }
        // Index i pairs an instance with its segment, so both arms read segment 2 and both legs
        // segment 3.
        int[] map = SUIT_INST;
        int[] segOf = SUIT_SEG;
        // PBR drawing needs the flag and a ready body. The GPU path further needs a fully revealed
        // suit, since partial reveal is only handled on the CPU.
        boolean pbr = pbrBody && PbrHelmet43.bodyReady();
        boolean gpu = pbr && reveal >= Float.MAX_VALUE && PbrBodyGpu43.ready();
        for (int i = 0; i < map.length; i++) {
            Mk85Mesh43.Seg s = segs[segOf[i]];
            int inst = map[i];
            // A GPU mask is taken only for a captured instance without a top band (unless
            // qaOldPaths is off), and coded instances also need tear support. transform then
            // processes only the vertices the CPU still needs.
            boolean[] mask = ON[inst] && gpu && (TOP[inst] <= -Float.MAX_VALUE || !GlowGpu43.qaOldPaths)
                    && (!coded(inst) || PbrBodyGpu43.tearReady()) ? PbrBodyGpu43.cpuMask(s) : null;
            GPU[inst] = mask != null;
            // A rest split needs the GPU mask, no cut, no top, a ready base path and an instance
            // not fully torn.
            REST[inst] = mask != null && CUT[inst] >= Float.MAX_VALUE && TOP[inst] <= -Float.MAX_VALUE
                    && PbrBodyGpu43.baseReady() && (!tears || !(DMG[inst] >= 1f))
                    ? PbrBodyGpu43.restSplit(s, formedQuads(s, s.restQuads, false), formedQuads(s, null, true))
                    : null;
            // transform runs before any emit, so pos, nrm and tng hold this frame's values. The
            // split's mask wins over the plain GPU mask.
            if (ON[inst]) {
                transform(inst, s, REST[inst] != null ? REST[inst].mask : mask);
            }
        }
        // Repulsor points are recorded after transform so point sees this frame's matrices and
        // palm frames.
        if (world) {
            repulsor(e, I_RARM, false);
            repulsor(e, I_LARM, false);
        }

        // The vanilla-model parts and helmet are skipped in piece mode, since only the banded mesh
        // pieces should appear.
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(baseTexture()));
        boolean player = model instanceof PlayerModel && e instanceof AbstractClientPlayer;
        if (!pieces) {
            if (player) {
                Mk85Model43.renderPlayer((PlayerModel<AbstractClientPlayer>) model, anim, pose, out, light,
                        overlay);
            } else {
                Mk85Model43.renderHumanoid(model, pose, out, light, overlay);
            }
            pose.m_85836_();
            bodyBend(pose, anim);
            Mk85Model43.renderHelmet(model.f_102808_, headScale, pose, out, light, overlay);
            pose.m_85849_();
        }

        // CPU base quads: a split instance draws its CPU list. Otherwise, when PBR is on and the
        // segment has PBR quads, only the rest quads draw here and the PBR pass covers the others.
        int quads = 0;
        for (int i = 0; i < map.length; i++) {
            Mk85Mesh43.Seg s = segs[segOf[i]];
            PbrBodyGpu43.Split rs = REST[map[i]];
            quads += emit(out, map[i], s, rs != null ? rs.cpu : formedQuads(s,
                    pbr && s.pbrQuads != null ? s.restQuads : null, false), reveal, light, overlay, 1f);
        }
        // Split instances draw their remaining base quads on the GPU.
        RenderType baseType = null;
        // The base render type is looked up only if some instance has a split; the arm length
        // factor is passed so the GPU matches transform.
        for (int i = 0; i < map.length; i++) {
            int inst = map[i];
            PbrBodyGpu43.Split rs = REST[inst];
            if (rs != null) {
                if (baseType == null) {
                    baseType = RenderType.m_110458_(baseTexture());
                }
                final boolean longArm = (inst == I_RARM || inst == I_LARM) && armK != 1f;
                PbrBodyGpu43.drawBase(baseType, rs, M[inst], NM[inst], MIRROR[inst], SHIFT[inst],
                        longArm ? armK : 1f, KX[inst], KZ[inst], BEND[inst], PX[inst], PY[inst], light, overlay,
                        CUT[inst]);
                quads += rs.gpuQuads;
            }
        }
        if (pbr) {
            // GPU instances draw inside one begin/end bracket; the rest fall back to CPU triangles.
            VertexConsumer pout = null;
            // pq counts PBR quads from both the GPU and CPU halves; it becomes lastPbrQuads.
            int pq = 0;
            boolean began = false;
            for (int i = 0; i < map.length; i++) {
                int inst = map[i];
                Mk85Mesh43.Seg s = segs[segOf[i]];
                if (s.pbrQuads == null || !GPU[inst]) {
                    continue;
                }
                // begin is called only when at least one instance takes the GPU path, and end is
                // called once after the loop.
                if (!began) {
                    PbrBodyGpu43.begin();
                    began = true;
                }
                final boolean longArm = (inst == I_RARM || inst == I_LARM) && armK != 1f;
                // Coded instances take the torn draw with mode 2 when fully torn, 1 when a rank
                // field exists and 0 otherwise, plus transform sweep and ripple data.
                if (coded(inst)) {
                    float dmg = tears && inst < DMG.length ? DMG[inst] : 0f;
                    if (dmg >= 1f && XF_MODE[inst] == XF_MELT) {
                        dmg = 0.99f; // a melting instance keeps its ranks
                    }
                    // The rank field exists only for partial damage strictly between 0 and 1.
                    final float[] rk = dmg > 0f && dmg < 1f
                            ? NanoTear43.field(s, s.v, 10, MIRROR[inst] ? 1 : 0, inst, HITS[inst], dmg) : null;

                    pq += PbrBodyGpu43.drawTorn(s, M[inst], NM[inst], MIRROR[inst], SHIFT[inst],
                            longArm ? armK : 1f, KX[inst], KZ[inst], BEND[inst], PX[inst], PY[inst], light, overlay,
                            CUT[inst], TOP[inst], dmg >= 1f ? 2 : rk != null ? 1 : 0, rk, XF_MODE[inst], XF_T[inst],
                            XF_NEAR[inst], XF_SPAN[inst], XF_O[inst], RIPPLE_GPU, rippleN);
                    tornGpuDraws++;
                } else {
                    pq += PbrBodyGpu43.draw(s, M[inst], NM[inst], MIRROR[inst], SHIFT[inst],
                            longArm ? armK : 1f, KX[inst], KZ[inst], BEND[inst], PX[inst], PY[inst], light, overlay,
                            CUT[inst], TOP[inst]);
                }
            }
            if (began) {
                PbrBodyGpu43.end();
            }
            // Instances without a GPU mask get CPU PBR triangles; the triangle buffer is requested
            // on first need only.
            for (int i = 0; i < map.length; i++) {
                int inst = map[i];
                Mk85Mesh43.Seg s = segs[segOf[i]];
                if (s.pbrQuads == null || GPU[inst]) {
                    continue;
                }
                if (pout == null) {
                    pout = buffers.m_6299_(PbrHelmet43.Types.bodyTriangles());
                }
                pq += emitPbr(pout, inst, s, s.pbrQuads, reveal, light, overlay);
            }
            quads += pq;
            lastPbrQuads = pq;
            pbrFrames++;
        }
        // The separate hands draw after the body quads and are skipped inside newHand for torn or
        // uncaptured arms.
        if (HandPbr43.on()) {
            newHand(I_RARM, light, overlay);
            newHand(I_LARM, light, overlay);
        }
        // The socket draws only on a captured default-variant torso whose top band stays below
        // 2.4. bloom reads socketOn to skip the reactor light that the socket already shows.
        socketOn = ON[I_TORSO] && !SuitVariant43.mk50()
                && ReactorPbr43.socketReady() && TOP[I_TORSO] < 2.4f;
        if (socketOn) {
            reactorAffine(I_TORSO);
            ReactorPbr43.drawSocket(buffers, RAFF, light, overlay, 0f, world);
            socketFrames++;
        }
        // lastQuadsDrawn covers base and PBR quads; glow quads are counted separately in
        // lastGlowQuads.
        lastQuadsDrawn = quads;

        // The glow pass ignores world light: every glow quad is written fullbright with the fixed
        // overlay.
        VertexConsumer glow = buffers.m_6299_(Types.glow(glowTexture()));
        int gq = 0;
        for (int i = 0; i < map.length; i++) {
            Mk85Mesh43.Seg s = segs[segOf[i]];
            gq += emit(glow, map[i], s, formedQuads(s, null, true), reveal, 0x00F000F0,
                    OverlayTexture.f_118083_, 1f);
        }
        // Fully formed suit: the base model draws a second, fullbright pass into the glow buffer.
        if (reveal >= Float.MAX_VALUE && !pieces) {
            // Runs only when fully revealed and not in piece mode; the helmet repeat gets the body
            // bend like the first helmet pass.
            Mk85Model43.renderBaseAgain(player, pose, glow, 0x00F000F0, OverlayTexture.f_118083_);
            pose.m_85836_();
            bodyBend(pose, anim);
            Mk85Model43.renderHelmetAgain(pose, glow, 0x00F000F0, OverlayTexture.f_118083_);
            pose.m_85849_();
            baseGlowFrames++;
        }
        lastGlowQuads = gq;
        glowFrames++;

        // Bloom is only added for in-world draws.
        if (world) {
            bloom(buffers, segs, map, light, partial, reveal);
        }

        // Frame time covers the CPU work of this method only, in milliseconds; maxMs keeps the
        // largest seen.
        lastMs = (System.nanoTime() - t0) / 1e6f;
        maxMs = Math.max(maxMs, lastMs);
        suitFrames++;
    }

    /** Full-arm mode: arm length factor, its top anchor and the cuff height. */
    public static final float ARM_K = 1.1f, ARM_TOP = -2f, ARM_CUFF = 6f;
    /**
     * Current arm length factor, read by armY, transform, point and the GPU draws. drawPieces and
     * the first-person arm swap it temporarily and restore it in finally.
     */
    public static float armK = ARM_K;
    /**
     * Weak keys by array identity, so an entry goes away once its mask array is unreachable. A
     * cached index list assumes the mask's contents no longer change.
     */
    private static final Map<boolean[], int[]> MASK_IDX = new WeakHashMap<>();

    /**
     * Panel pieces: drawn through drawSuit with a bit mask of instances, each piece's geometry
     * limited to its band.
     */
    static int pieceMask = -1;
    /**
     * Per-instance piece bands, copied in by drawPieces; they only apply while pieceMask is not
     * -1.
     */
    static final float[] PIECE_TOP = new float[N_INST], PIECE_CUT = new float[N_INST];
    public static long pieceFrames;

    /**
     * Arm length used while drawing pieces, in place of armK.
     */
    static float pieceArmK = 1f;

    /**
     * Pieces need the mesh body, legs and arms all active.
     */
    static boolean piecesSupported() {
        return Mk85Model43.meshBody() && Mk85Model43.meshLegs() && Mk85Model43.meshArms();
    }

    static void drawPieces(PoseStack pose, MultiBufferSource buffers, HumanoidModel<?> model,
                           LivingEntity e, AnimationApplier anim,
                           int light, int overlay, float partial, boolean world,
                           int mask, float[] top, float[] cut) {
        // Bit i of mask enables instance i. top and cut must hold at least N_INST entries. The
        // finally block resets pieceMask to -1 and restores armK even if drawSuit throws.
        pieceMask = mask;
        System.arraycopy(top, 0, PIECE_TOP, 0, N_INST);
        System.arraycopy(cut, 0, PIECE_CUT, 0, N_INST);
        final float k = armK;
        armK = pieceArmK;
        try {
            drawSuit(pose, buffers, model, e, anim, light, overlay, false, partial,
                    Float.MAX_VALUE, world, 1e-4f);
            pieceFrames++;
        } finally {
            pieceMask = -1;
            armK = k;
        }
    }

    /** Reactor housing over the chest: the PBR housing when ready, otherwise the mesh segment. */
    public static void drawHousing(PoseStack pose, MultiBufferSource buffers,
                                   HumanoidModel<?> model, AnimationApplier anim,
                                   int light, int overlay, float partial, boolean world) {
        // When the PBR housing is ready, the mesh segments are not fetched at all. Otherwise
        // segment 4 must exist or nothing is drawn.
        final boolean meshy = ReactorPbr43.housingReady();
        final Mk85Mesh43.Seg[] segs = meshy ? null : Mk85Mesh43.segs();
        if (!meshy && (segs == null || segs[4] == null)) {
            return;
        }
        // Only the housing is captured, so every other instance stays off for the shared tables.
        for (int i = 0; i < N_INST; i++) {
            ON[i] = false;
            CUT[i] = Float.MAX_VALUE;
            TOP[i] = -Float.MAX_VALUE;
        }
        float[] torso = bend(anim, "torso", B_TORSO);
        float[] body = bend(anim, "body", B_BODY);
        pose.m_85836_();
        model.f_102810_.m_104299_(pose);
        capture(I_HOUSING, pose, false, 0f);
        setBend(I_HOUSING, torso[0] + body[0], torso[1] + body[1], 0f, 6f, true);
        pose.m_85849_();
        // The PBR housing draws from an affine basis built out of the housing capture and returns
        // before the mesh fallback.
        if (ReactorPbr43.housingReady()) {
            reactorAffine(I_HOUSING);
            ReactorPbr43.drawHousing(buffers, RAFF, -2.02f,
                    light, overlay, 0f, world);
            housingFrames++;
            return;
        }
        // Fallback: all segment quads go to the base buffer and the segment's glow list to the
        // glow buffer. Bloom then covers only the housing, whose lights use part 4.
        final Mk85Mesh43.Seg s = segs[4];
        transform(I_HOUSING, s);
        emit(buffers.m_6299_(RenderType.m_110458_(baseTexture())), I_HOUSING, s, null,
                Float.MAX_VALUE, light, overlay, 1f);
        emit(buffers.m_6299_(Types.glow(glowTexture())), I_HOUSING, s, s.glow,
                Float.MAX_VALUE, 0x00F000F0, OverlayTexture.f_118083_, 1f);
        if (world) {
            bloom(buffers, segs, ONLY_HOUSING, light, partial, Float.MAX_VALUE);
        }
        housingFrames++;
    }

    /** First-person suit arm, drawn with the local player's suit variant. */
    public static void drawFirstPersonArm(PoseStack pose, MultiBufferSource buffers,
                                          ModelPart arm, boolean right, boolean slim,
                                          int light, float partial) {
        // The suit variant is switched to the local player's for the draw and restored in finally
        // with the token begin returned.
        int _fpv = SuitVariant43.begin(Minecraft.m_91087_().f_91074_);
        try {
            drawFirstPersonArmIn(pose, buffers, arm, right, slim, light, partial);
        } finally {
            SuitVariant43.end(_fpv);
        }
    }

    private static void drawFirstPersonArmIn(PoseStack pose, MultiBufferSource buffers,
                                          ModelPart arm, boolean right, boolean slim,
                                          int light, float partial) {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        if (segs == null) {
            return;
        }
        for (int i = 0; i < N_INST; i++) {
            ON[i] = false;
            CUT[i] = Float.MAX_VALUE;
            TOP[i] = -Float.MAX_VALUE;
        }
        final int inst = right ? I_RARM : I_LARM;
        // Frame weight for the local player at this partial tick, passed to
        // SuitFrame43.firstPerson.
        final float thin = SuitFrame43.weight(Minecraft.m_91087_().f_91074_, partial);
        // The suit frame goes before or after the arm transform depending on the part's state.
        final boolean callerFrame = arm.m_171326_();
        // The frame goes either before the arm transform or after the roll, never both.
        if (callerFrame) {
            SuitFrame43.firstPerson(pose, right, thin);
        }
        pose.m_85836_();
        arm.m_104299_(pose);
        final AbstractClientPlayer me = Minecraft.m_91087_().f_91074_;
        // A non-null clip gives a band for the arm: index 0 becomes TOP and index 1 caps CUT. The
        // nano skin is drawn in the same local pose.
        final float[] pc = NanoPartsRender43.fpClip(me, right);
        if (pc != null) {
            NanoPartsRender43.fpSkinLocal(pose, buffers, me, right, light, pc);
        }
        // Roll the arm about an axis one pixel in from the shoulder.
        final float cx = right ? -1f / 16f : 1f / 16f;
        // Translate, rotate, translate back: the roll turns about an axis through x = ±1/16 rather
        // than the part origin.
        pose.m_252880_(cx, 0f, 0f);
        pose.m_252781_(Axis.f_252436_.m_252961_(right ? FIRST_PERSON_ROLL : -FIRST_PERSON_ROLL));
        pose.m_252880_(-cx, 0f, 0f);
        if (!callerFrame) {
            SuitFrame43.firstPerson(pose, right, thin);
        }
        // Captured like the third-person arm (mirrored when left) but with no bend, pivot y 4.
        capture(inst, pose, !right, 0f);
        setBend(inst, 0f, 0f, 0f, 4f, false);
        // Segment index 2 is the arm segment; I_RARM has the same value, so both arms read it.
        final Mk85Mesh43.Seg s = segs[I_RARM];
        hands(Minecraft.m_91087_().f_91074_, inst, right);

        // The finally block restores armK to the value it had before the call.
        final float k = armK;
        // armK is forced to 1 for this draw and restored in finally.
        armK = 1f; // the first-person arm draws at normal length
        try {
            // The right arm reads the non-left cut source, as in drawSuit.
            CUT[inst] = cutOf(Minecraft.m_91087_().f_91074_, !right);
            if (pc != null) {
                CUT[inst] = Math.min(CUT[inst], pc[1]);
                TOP[inst] = pc[0];
            }
            // The GPU base split is only used without a nano clip, so a clipped arm's quads all go
            // through the CPU band tests.
            final PbrBodyGpu43.Split sp = pc == null && PbrBodyGpu43.baseReady()
                    ? PbrBodyGpu43.fpSplit(s, formedQuads(s, null, false), formedQuads(s, null, true)) : null;
            transform(inst, s, sp == null ? null : sp.mask);

            // Records the repulsor point with the first-person flag from this frame's transform.
            repulsor(Minecraft.m_91087_().f_91074_, inst, true);

            final RenderType baseType = RenderType.m_110458_(baseTexture());
            final VertexConsumer base = buffers.m_6299_(baseType);
            // The vanilla arm goes into the same base buffer before the mesh quads.
            Mk85Model43.renderArmLocal(right, pose, base, light, OverlayTexture.f_118083_);
            emit(base, inst, s, sp == null ? formedQuads(s, null, false) : sp.cpu,
                    Float.MAX_VALUE, light, OverlayTexture.f_118083_, 1f);
            if (sp != null) {
                PbrBodyGpu43.drawBase(baseType, sp,
                        M[inst], NM[inst], MIRROR[inst], SHIFT[inst], 1f,
                        KX[inst], KZ[inst], BEND[inst], PX[inst], PY[inst],
                        light, OverlayTexture.f_118083_, CUT[inst]);
            }
            if (HandPbr43.on()) {
                newHand(inst, light, OverlayTexture.f_118083_);
                HandPbr43.fpFrames++;
            }

            final VertexConsumer glow = buffers.m_6299_(Types.glow(glowTexture()));
            emit(glow, inst, s, formedQuads(s, null, true), Float.MAX_VALUE, 0x00F000F0,
                    OverlayTexture.f_118083_, 1f);
            Mk85Model43.renderArmLocal(right, pose, glow, 0x00F000F0, OverlayTexture.f_118083_);
            // The pose is released before bloom; bloom works from the captured matrix, not the
            // live pose.
            pose.m_85849_();

            bloom(buffers, segs, right ? ONLY_RARM : ONLY_LARM, light, partial, Float.MAX_VALUE);
        } finally {
            armK = k;
        }
        firstPersonFrames++;
    }

    /**
     * Copies the current pose and normal matrices, so later pose changes do not affect the
     * instance, and turns it on.
     */
    private static void capture(int inst, PoseStack pose, boolean mirror, float shift) {
        M[inst].set(pose.m_85850_().m_252922_());
        NM[inst].set(pose.m_85850_().m_252943_());
        MIRROR[inst] = mirror;
        SHIFT[inst] = shift;
        ON[inst] = true;
    }

    private static void setBend(int inst, float axis, float angle, float pivX, float pivY, boolean torso) {
        // Angles under 1e-5 in magnitude become exactly 0, which lets transform and point skip
        // rotation entirely.
        BEND[inst] = Math.abs(angle) < 1e-5f ? 0f : angle;
        // The axis is (cos axis, 0, ±sin axis): axis 0 gives (1, 0, 0), and the torso flips the z
        // component.
        KX[inst] = Mth.m_14089_(axis);
        KZ[inst] = torso ? -Mth.m_14031_(axis) : Mth.m_14031_(axis);
        PX[inst] = pivX;
        PY[inst] = pivY;
    }

    /** Axis-angle rotation matrix about (kx, 0, kz) into a 9-float scratch. */
    private static void rot(float kx, float kz, float a, float[] r) {
        // Rodrigues' rotation with the axis y component fixed at 0. At a = 0, c = 1 and s = 0, so
        // r is the identity.
        float c = Mth.m_14089_(a);
        float s = Mth.m_14031_(a);
        float t = 1f - c;
        r[0] = c + kx * kx * t; r[1] = -kz * s;        r[2] = kx * kz * t;
        r[3] = kz * s;          r[4] = c;              r[5] = -kx * s;
        r[6] = kz * kx * t;     r[7] = kx * s;         r[8] = c + kz * kz * t;
    }

    /** Full-arm band map, shared by geometry and the repulsor light points. */
    public static float armY(float y, boolean hand) {
        // Hand vertices only move down by 8 × (armK − 1). Arm vertices stretch away from ARM_TOP:
        // armK 1.1 maps y 6 to -2 + 8 × 1.1 = 6.8, and the hand at y 7 moves to 7.8.
        return hand ? y + 8f * (armK - 1f) : ARM_TOP + (y - ARM_TOP) * armK;
    }

    /**
     * Plain transform with no mask, falling back to the segment's used set or all vertices.
     */
    private static void transform(int inst, Mk85Mesh43.Seg s) {
        transform(inst, s, null);
    }

    /** Indices of the set entries of a mask, cached per mask array. */
    private static int[] maskIdx(boolean[] m) {
        // Counts the set entries, then fills them in a second pass; an all-false mask yields an
        // empty array, so no vertex is processed.
        int[] r = MASK_IDX.get(m);
        if (r == null) {
            int c = 0;
            for (boolean b : m) {
                if (b) {
                    c++;
                }
            }
            r = new int[c];
            c = 0;
            for (int i = 0; i < m.length; i++) {
                if (m[i]) {
                    r[c++] = i;
                }
            }
            MASK_IDX.put(m, r);
        }
        return r;
    }

    /** Mesh -> captured pose space for one instance; only masked (or used) vertices are processed. */
    private static void transform(int inst, Mk85Mesh43.Seg s, boolean[] mask) {
        // Buffers grow to the segment's vertex count. Tangent storage only grows when the segment
        // has tangents, and then each vertex takes four floats.
        int n = s.vertexCount;
        if (pos[inst].length < n * 3) {
            pos[inst] = new float[n * 3];
            nrm[inst] = new float[n * 3];
        }
        final float[] tanv = s.tan;
        if (tanv != null && tng[inst].length < n * 4) {
            tng[inst] = new float[n * 4];
        }
        float[] tg = tng[inst];
        float[] p = pos[inst];
        float[] q = nrm[inst];
        float[] v = s.v;
        Matrix4f m = M[inst];
        Matrix3f nm = NM[inst];
        boolean mirror = MIRROR[inst];
        float shift = SHIFT[inst];
        float angle = BEND[inst];
        float kx = KX[inst], kz = KZ[inst];
        float cx = PX[inst], cy = PY[inst];
        boolean bent = angle != 0f;
        if (bent) {
            rot(kx, kz, angle, R1);
        }
        // The hand rig pose is applied only when Mk85Hands43.pose returns true. Its palm frame is
        // then copied into PALM for point to use.
        Mk85Hands43.Rig rig = Mk85Hands43.rig(s);
        boolean posed = Mk85Hands43.pose(rig, CURL[inst], ROLL[inst], FLEX[inst]);
        int[] piece = posed ? rig.pieceOf : null;
        float[] pm = posed ? rig.mats : null;
        PALM_ON[inst] = posed && rig.palm >= 0;
        if (PALM_ON[inst]) {
            System.arraycopy(pm, rig.palm * 12, PALM, inst * 12, 12);
            CUFF_Y[inst] = rig.cuffY;
        }
        // With the separate hands on, the palm frame from HandPbr43.palmOld replaces the rig's
        // palm, outside variant 1.
        if (rig != null && rig.palm >= 0 && s.variant != 1
                && HandPbr43.on()
                && HandPbr43.palmOld(CURL[inst], ROLL[inst], FLEX[inst], PALM_NEW)) {
            System.arraycopy(PALM_NEW, 0, PALM, inst * 12, 12);
            PALM_ON[inst] = true;
            CUFF_Y[inst] = rig.cuffY;
        }
        // Vertices usually share weights, so the partial rotation is only rebuilt when the
        // weighted angle changes from the previous vertex.
        float lastA = Float.NaN;
        float m00 = m.m00(), m01 = m.m01(), m02 = m.m02(), m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
        float m20 = m.m20(), m21 = m.m21(), m22 = m.m22(), m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
        float n00 = nm.m00(), n01 = nm.m01(), n02 = nm.m02(), n10 = nm.m10(), n11 = nm.m11(), n12 = nm.m12();
        float n20 = nm.m20(), n21 = nm.m21(), n22 = nm.m22();
        final boolean longArm = (inst == I_RARM || inst == I_LARM) && armK != 1f;
        // The vertex set is the given mask, else the segment's used set, else every vertex.
        boolean[] used = mask != null ? mask : s.used;
        int[] idx = used != null ? maskIdx(used) : null;
        int cnt = idx != null ? idx.length : n;
        for (int k = 0; k < cnt; k++) {
            int i = idx != null ? idx[k] : k;
            // Mask indices past the vertex count end the loop early.
            if (i >= n) {
                break;
            }
            // Each vertex takes 10 floats: position 0–2, normal 3–5, UV 6–7, bend weight 8.
            int o = i * 10;
            float x = v[o], y = v[o + 1], z = v[o + 2];
            float nx = v[o + 3], ny = v[o + 4], nz = v[o + 5];
            float w = v[o + 8]; // bend weight
            // Rig pieces carry 3×4 row-major matrices; position gets the translation column and
            // the normal only the 3×3 part.
            if (piece != null && piece[i] >= 0) {
                int b = piece[i] * 12;
                float tx = pm[b] * x + pm[b + 1] * y + pm[b + 2] * z + pm[b + 3];
                float ty = pm[b + 4] * x + pm[b + 5] * y + pm[b + 6] * z + pm[b + 7];
                float tz = pm[b + 8] * x + pm[b + 9] * y + pm[b + 10] * z + pm[b + 11];
                float ux = pm[b] * nx + pm[b + 1] * ny + pm[b + 2] * nz;
                float uy = pm[b + 4] * nx + pm[b + 5] * ny + pm[b + 6] * nz;
                float uz = pm[b + 8] * nx + pm[b + 9] * ny + pm[b + 10] * nz;
                x = tx; y = ty; z = tz; nx = ux; ny = uy; nz = uz;
            }
            float ux = 0f, uy = 0f, uz = 0f, uw = 0f;
            if (tanv != null) {
                ux = tanv[i * 4];
                uy = tanv[i * 4 + 1];
                uz = tanv[i * 4 + 2];
                uw = tanv[i * 4 + 3];
            }
            // The hand/arm choice reads the unposed y, so a rig-posed finger stays in the hand
            // band. Dividing normal y by armK while multiplying tangent y keeps the normal
            // perpendicular to the stretched surface: (0, 1, 0) becomes (0, 1/1.1, 0) before
            // normalizing.
            if (longArm) {
                boolean hand = v[o + 1] > 6f;
                y = armY(y, hand);
                if (!hand) {
                    ny /= armK;
                    uy *= armK;
                }
            }
            // Mirroring negates x on position, normal and tangent, and flips the stored
            // handedness.
            if (mirror) {
                x = -x;
                nx = -nx;
                ux = -ux;
                uw = -uw;
            }
            // Weights of 0.999 or more use the full rotation. Lower or negative weights rotate by
            // |w| × angle, so w = 0.5 with angle 0.6 turns by 0.3. Rotation is about (cx, cy, 0).
            if (bent && w != 0f) {
                float[] r;
                if (w >= 0.999f) {
                    r = R1;
                } else {
                    float a = (w < 0f ? -w : w) * angle;
                    if (a != lastA) {
                        rot(kx, kz, a, RT);
                        lastA = a;
                    }
                    r = RT;
                }
                float dx = x - cx, dy = y - cy, dz = z;
                x = cx + r[0] * dx + r[1] * dy + r[2] * dz;
                y = cy + r[3] * dx + r[4] * dy + r[5] * dz;
                z = r[6] * dx + r[7] * dy + r[8] * dz;
                float tx = r[0] * nx + r[1] * ny + r[2] * nz;
                float ty = r[3] * nx + r[4] * ny + r[5] * nz;
                float tz = r[6] * nx + r[7] * ny + r[8] * nz;
                nx = tx;
                ny = ty;
                nz = tz;
                if (tanv != null) {
                    tx = r[0] * ux + r[1] * uy + r[2] * uz;
                    ty = r[3] * ux + r[4] * uy + r[5] * uz;
                    tz = r[6] * ux + r[7] * uy + r[8] * uz;
                    ux = tx; uy = ty; uz = tz;
                }
            }
            // Mesh units are sixteenths of a block; the shift applies to x before scaling.
            x = (x + shift) / 16f;
            y = y / 16f;
            z = z / 16f;
            // Column-vector multiply: x, y, z run along the first three columns and the fourth
            // column adds the translation.
            p[i * 3] = m00 * x + m10 * y + m20 * z + m30;
            p[i * 3 + 1] = m01 * x + m11 * y + m21 * z + m31;
            p[i * 3 + 2] = m02 * x + m12 * y + m22 * z + m32;
            // The epsilon keeps a zero normal from dividing by zero and leaves it near zero
            // instead.
            float ex = n00 * nx + n10 * ny + n20 * nz;
            float ey = n01 * nx + n11 * ny + n21 * nz;
            float ez = n02 * nx + n12 * ny + n22 * nz;
            float l = (float) (1.0 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
            q[i * 3] = ex * l;
            q[i * 3 + 1] = ey * l;
            q[i * 3 + 2] = ez * l;
            if (tanv != null) { // tangent through the position matrix
                ex = m00 * ux + m10 * uy + m20 * uz;
                ey = m01 * ux + m11 * uy + m21 * uz;
                ez = m02 * ux + m12 * uy + m22 * uz;
                l = (float) (1.0 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
                tg[i * 4] = ex * l;
                tg[i * 4 + 1] = ey * l;
                tg[i * 4 + 2] = ez * l;
                tg[i * 4 + 3] = uw;
            }
        }
    }

    /** PBR body triangles for one instance, with tear, transform and ripple codes in the overlay. */
    private static int emitPbr(VertexConsumer out, int inst, Mk85Mesh43.Seg s, int[] list, float reveal,
                               int light, int overlay) {
        // Only captured instances draw; the result counts quads, not triangles.
        if (!ON[inst]) {
            return 0;
        }
        // Damage, tear ranks and the transform sweep are stored in static fields that pbrVertex
        // reads, so they must be set before any vertex of this instance is written.
        float dmg = tears && inst < DMG.length ? DMG[inst] : 0f;
        if (dmg >= 1f && XF_MODE[inst] == XF_MELT) {
            dmg = 0.99f;
        }
        float[] rk = dmg > 0f && dmg < 1f
                ? NanoTear43.field(s, s.v, 10, MIRROR[inst] ? 1 : 0, inst, HITS[inst], dmg) : null;
        tearRanks = rk;
        tearDmg = dmg;
        xfMode = XF_MODE[inst];
        xfT = XF_T[inst];
        xfNear = XF_NEAR[inst];
        xfMirror = MIRROR[inst];
        xfO = XF_O[inst];
        xfSpan = XF_SPAN[inst];
        float[] p = pos[inst];
        float[] q = nrm[inst];
        float[] t = tng[inst];
        float[] v = s.v;
        int[] quads = s.q;
        final boolean all = reveal >= Float.MAX_VALUE;
        final float cut = CUT[inst];
        final boolean cutting = cut < Float.MAX_VALUE;
        final float top = TOP[inst];
        final boolean topping = top > -Float.MAX_VALUE;
        int drawn = 0;
        // Remap the part's UVs into its square of the PBR atlas.
        float[] sq = s.part >= 0 && s.part < PBR_SQUARE.length ? PBR_SQUARE[s.part] : null;
        // Remaps UVs into the part's square: part 2 gives su = 2048/1024 = 2 and u0 = (2048 − 2560
        // × 2)/4096 = -0.75, so u = 0.625 lands at 0.5. Parts without an entry keep their UVs.
        float su = sq == null ? 1f : sq[5] / sq[2];
        float u0 = sq == null ? 0f : (sq[3] - sq[0] * su) / ATLAS_PX;
        float v0 = sq == null ? 0f : (sq[4] - sq[1] * su) / ATLAS_PX;
        for (int qi : list) {
            // During reveal, quads whose spread exceeds reveal stay hidden; MAX_VALUE means every
            // quad.
            if (!all && s.quadSpread[qi] > reveal) {
                continue;
            }
            // Band tests use the raw mesh y from v, not the posed y. With cut 5, a quad whose
            // lowest corner is at y 5 or above is dropped.
            if (cutting) {
                float minY = Float.MAX_VALUE;
                for (int j = 0; j < 4; j++) {
                    minY = Math.min(minY, v[quads[qi * 4 + j] * 10 + 1]);
                }
                if (minY >= cut) {
                    continue;
                }
            }
            if (topping) {
                float maxY = -Float.MAX_VALUE;
                for (int j = 0; j < 4; j++) {
                    maxY = Math.max(maxY, v[quads[qi * 4 + j] * 10 + 1]);
                }
                if (maxY <= top) {
                    continue;
                }
            }
            // Each quad becomes triangles (c0, c1, c2) and (c0, c2, c3), reversed when mirrored. A
            // quad whose last two corners coincide draws one triangle.
            boolean rev = MIRROR[inst]; // mirrored instances flip the winding
            int base = qi * 4;
            int c0 = quads[base];
            int c1 = quads[base + 1];
            int c2 = quads[base + 2];
            int c3 = quads[base + 3];
            if (rev) {
                pbrVertex(out, c2, p, q, t, v, su, u0, v0, light, overlay);
                pbrVertex(out, c1, p, q, t, v, su, u0, v0, light, overlay);
                pbrVertex(out, c0, p, q, t, v, su, u0, v0, light, overlay);
                if (c3 != c2) {
                    pbrVertex(out, c3, p, q, t, v, su, u0, v0, light, overlay);
                    pbrVertex(out, c2, p, q, t, v, su, u0, v0, light, overlay);
                    pbrVertex(out, c0, p, q, t, v, su, u0, v0, light, overlay);
                }
            } else {
                pbrVertex(out, c0, p, q, t, v, su, u0, v0, light, overlay);
                pbrVertex(out, c1, p, q, t, v, su, u0, v0, light, overlay);
                pbrVertex(out, c2, p, q, t, v, su, u0, v0, light, overlay);
                if (c3 != c2) {
                    pbrVertex(out, c0, p, q, t, v, su, u0, v0, light, overlay);
                    pbrVertex(out, c2, p, q, t, v, su, u0, v0, light, overlay);
                    pbrVertex(out, c3, p, q, t, v, su, u0, v0, light, overlay);
                }
            }
            drawn++;
        }
        return drawn;
    }

    /** One PBR body vertex from given values: octahedral tangent in the color, handedness in blue. */
    static void nanoPbrVertex(VertexConsumer out, float x, float y, float z, float nx, float ny,
                              float nz, float tx, float ty, float tz, boolean handed,
                              float u, float v, int segPart, int light, int overlay) {
        // Same atlas remap as emitPbr, computed per call from segPart.
        float[] sq = segPart >= 0 && segPart < PBR_SQUARE.length ? PBR_SQUARE[segPart] : null;
        float su = sq == null ? 1f : sq[5] / sq[2];
        float u0 = sq == null ? 0f : (sq[3] - sq[0] * su) / ATLAS_PX;
        float v0 = sq == null ? 0f : (sq[4] - sq[1] * su) / ATLAS_PX;
        octPbr(tx, ty, tz);
        // Handedness sits in the blue byte: 128.5/255 when handed, 0.5/255 otherwise, both at a
        // byte centre.
        float flags = handed ? 128.5f : 0.5f;
        out.m_5954_(x, y, z,
                b8Pbr(OCT2[0] * 0.5f + 0.5f), b8Pbr(OCT2[1] * 0.5f + 0.5f),
                flags / 255f, 1f, u0 + u * su, v0 + v * su,
                overlay, light, nx, ny, nz);
    }

    private static void pbrVertex(VertexConsumer out, int id, float[] p, float[] q, float[] t,
                                  float[] v, float su, float u0, float v0, int light, int overlay) {
        // Red and green carry the octahedral tangent mapped from [-1, 1] to [0, 1]. A positive
        // tangent w counts as handed.
        int o = id * 10;
        octPbr(t[id * 4], t[id * 4 + 1], t[id * 4 + 2]);
        float flags = t[id * 4 + 3] > 0f ? 128.5f : 0.5f; // tangent handedness
        // Tear state is encoded into the overlay.
        final float[] rk = tearRanks;
        // A fully torn instance gets the full-tear code on every vertex. A partial one uses the
        // vertex's rank when there is one; otherwise the overlay is unchanged.
        int ov = tearDmg >= 1f ? overlay | NanoTear43.code(0f, 1f, false)
                : rk != null && id < rk.length
                ? overlay | NanoTear43.code(rk[id], tearDmg, false)
                : overlay;
        /* Transform sweep: distance from the transform origin drives the overlay code. */
        if (xfMode != 0) {
            // The sweep distance is measured in mesh space from the transform origin, with x
            // mirrored to match the instance.
            final float dx = (xfMirror ? -v[o] : v[o]) - xfO[0];
            final float dy = v[o + 1] - xfO[1];
            final float dz = v[o + 2] - xfO[2];
            ov |= NanoTear43.xform(NanoTear43.sweep(
                    (float) Math.sqrt(dx * dx + dy * dy + dz * dz), xfSpan, xfT, xfNear),
                    xfMode == 2);
        }
        /* Ripples only apply when no transform is running. */
        if (xfMode == 0 && rippleN > 0) {
            // Ripple points are compared with posed positions; weights of 0.02 or below add no
            // code.
            final float r = ripple(p[id * 3], p[id * 3 + 1], p[id * 3 + 2]);
            if (r > 0.02f) {
                ov |= NanoTear43.flow(r);
            }
        }
        out.m_5954_(p[id * 3], p[id * 3 + 1], p[id * 3 + 2],
                b8Pbr(OCT2[0] * 0.5f + 0.5f), b8Pbr(OCT2[1] * 0.5f + 0.5f),
                flags / 255f, 1f, u0 + v[o + 6] * su, v0 + v[o + 7] * su,
                ov, light, q[id * 3], q[id * 3 + 1], q[id * 3 + 2]);
    }


    /* ===== Transformations ===== */
    public static final int XF_NONE = 0, XF_MELT = 1, XF_FORM = 2;
    /**
     * Per-instance transform mode; coded treats any value other than XF_NONE as needing the coded
     * path.
     */
    static final int[] XF_MODE = new int[N_INST];   // XF_NONE = armor draws normally

    /** Ripple radius in the units of the ripple points. */
    static final float RIPPLE_R = 0.175f;
    /**
     * Sweep parameters per instance, set together by setTransform and read by emitPbr and the GPU
     * torn draw.
     */
    static final float[] XF_T = new float[N_INST];
    static final boolean[] XF_NEAR = new boolean[N_INST];
    static final float[][] XF_O = new float[N_INST][3];
    static final float[] XF_SPAN = new float[N_INST];
    /**
     * Up to four ripple centres and amplitudes; rippleN says how many are live.
     */
    private static final float[] RIPPLE_P = new float[4 * 3];
    private static final float[] RIPPLE_AMP = new float[4];
    private static int rippleN;
    private static final float[] RIPPLE_GPU = new float[16]; // xyz + amp per slot

    public static long tornGpuDraws;
    /**
     * Copies of the current instance's transform state, set by emitPbr for pbrVertex.
     */
    private static int xfMode;
    private static float xfT, xfSpan;
    private static float[] xfO;
    private static boolean xfNear, xfMirror;
    static boolean socketOn;
    public static long socketFrames;
    /**
     * Reused affine basis filled by reactorAffine before each socket or housing draw.
     */
    private static final ReactorPbr43.Aff RAFF = new ReactorPbr43.Aff();
    private static final float[] RO = new float[3], RX = new float[3];
    private static final float[] RY = new float[3], RZ = new float[3];

    static void setTransform(int inst, int mode, float t, float[] origin, float span, boolean nearFirst) {
        // The origin is copied element by element, so the caller may reuse its array.
        XF_MODE[inst] = mode;
        XF_T[inst] = t;
        XF_O[inst][0] = origin[0];
        XF_O[inst][1] = origin[1];
        XF_O[inst][2] = origin[2];
        XF_SPAN[inst] = span;
        XF_NEAR[inst] = nearFirst;
    }

    static void clearTransforms() {
        // Only the modes are reset; the other sweep fields keep their values but are ignored while
        // the mode is XF_NONE.
        Arrays.fill(XF_MODE, XF_NONE);
    }

    /** Up to four ripple points with amplitudes; also packed as xyz + amp per slot for the GPU. */
    static void setRipple(float[] pts, float[] amp, int n) {
        // n is capped at 4, and pts must hold rippleN × 3 values. A negative n makes the array
        // copies throw. Slots beyond rippleN keep old values.
        rippleN = Math.min(4, n);
        System.arraycopy(pts, 0, RIPPLE_P, 0, rippleN * 3);
        System.arraycopy(amp, 0, RIPPLE_AMP, 0, rippleN);
        for (int k = 0; k < rippleN; k++) {
            RIPPLE_GPU[k * 4] = RIPPLE_P[k * 3];
            RIPPLE_GPU[k * 4 + 1] = RIPPLE_P[k * 3 + 1];
            RIPPLE_GPU[k * 4 + 2] = RIPPLE_P[k * 3 + 2];
            RIPPLE_GPU[k * 4 + 3] = RIPPLE_AMP[k];
        }
    }

    /** Does this instance need the coded path? Damage, transform, or ripple pending. */
    private static boolean coded(int inst) {
        // Any live ripple makes every instance coded, which sends GPU instances through the torn
        // draw.
        return (tears && inst < DMG.length && DMG[inst] > 0f)
                || XF_MODE[inst] != XF_NONE || rippleN > 0;
    }

    static void clearRipple() {
        rippleN = 0;
    }

    /** Ripple weight at a point: max over live ripples of a Gaussian bell. */
    static float ripple(float x, float y, float z) {
        // Distances are in ripple radii. Beyond 3 radii (d2 ≥ 9) a ripple is ignored; at exactly
        // one radius an amplitude of 1 gives exp(-1) ≈ 0.37.
        float r = 0f;
        for (int k = 0; k < rippleN; k++) {
            float dx = x - RIPPLE_P[k * 3], dy = y - RIPPLE_P[k * 3 + 1], dz = z - RIPPLE_P[k * 3 + 2];
            float d2 = (dx * dx + dy * dy + dz * dz) / (RIPPLE_R * RIPPLE_R);
            if (d2 < 9f) {
                r = Math.max(r, RIPPLE_AMP[k] * (float) Math.exp(-d2));
            }
        }
        return r;
    }

    /** Octahedral encoding of a direction into OCT2. */
    private static void octPbr(float x, float y, float z) {
        // L1-normalizes onto the octahedron and folds the lower half outward: (1, 0, 0) gives (1,
        // 0), and (0, 0, -1) gives (1, 1).
        float s = Math.abs(x) + Math.abs(y) + Math.abs(z) + 1e-12f;
        float a = x / s, b = y / s;
        if (z < 0f) {
            float na = (1f - Math.abs(b)) * (a >= 0f ? 1f : -1f);
            float nb = (1f - Math.abs(a)) * (b >= 0f ? 1f : -1f);
            a = na;
            b = nb;
        }
        OCT2[0] = a;
        OCT2[1] = b;
    }

    /** Quantizes a [0,1] value to a byte and returns the byte's center. */
    private static float b8Pbr(float v) {
        // 0.5 rounds to byte 128 and returns 128.5/255 ≈ 0.504; out-of-range inputs clamp first.
        return (Math.round(Mth.m_14036_(v, 0f, 1f) * 255f) + 0.5f) / 255f;
    }

    private static void hands(LivingEntity e, int inst, boolean right) {
        // Writes the three hand channels for the instance into CURL, ROLL and FLEX.
        Mk85Hands43.channels(e, right, CH);
        CURL[inst] = CH[0];
        ROLL[inst] = CH[1];
        FLEX[inst] = CH[2];
    }

    /** Records the first arm light as the repulsor point on the hand. */
    private static void repulsor(LivingEntity e, int inst, boolean firstPerson) {
        // Only the first part-2 light counts, placed through the instance's current transform.
        Mk85Mesh43.Light[] lights = Mk85Mesh43.lights();
        if (e == null || lights == null || !ON[inst]) {
            return;
        }
        for (Mk85Mesh43.Light l : lights) {
            if (l.part == 2) {
                Mk85Hands43.record(
                        e, inst == I_RARM, point(inst, l.x, l.y, l.z, l.nx, l.ny, l.nz, l.w), firstPerson);
                return;
            }
        }
    }

    private static int emit(VertexConsumer out, int inst, Mk85Mesh43.Seg s, int[] only, float reveal,
                            int light, int overlay, float k) {
        // A fully torn instance draws nothing here, even if captured.
        if (tears && inst < DMG.length && DMG[inst] >= 1f) {
            return 0; // fully torn
        }
        if (!ON[inst]) {
            return 0;
        }
        float[] p = pos[inst];
        float[] q = nrm[inst];
        float[] v = s.v;
        int[] quads = s.q;
        // A null list draws every quad of the segment in order.
        int count = only == null ? s.quadCount : only.length;
        int drawn = 0;
        final boolean all = reveal >= Float.MAX_VALUE;
        final float cut = CUT[inst];
        final boolean cutting = cut < Float.MAX_VALUE;
        final float top = TOP[inst];
        final boolean topping = top > -Float.MAX_VALUE;

        for (int c = 0; c < count; c++) {
            int qi = only == null ? c : only[c];
            if (!all && s.quadSpread[qi] > reveal) {
                continue;
            }
            if (cutting) {
                float minY = Float.MAX_VALUE;
                for (int j = 0; j < 4; j++) {
                    minY = Math.min(minY, v[quads[qi * 4 + j] * 10 + 1]);
                }
                if (minY >= cut) {
                    continue;
                }
            }
            if (topping) {
                float maxY = -Float.MAX_VALUE;
                for (int j = 0; j < 4; j++) {
                    maxY = Math.max(maxY, v[quads[qi * 4 + j] * 10 + 1]);
                }
                if (maxY <= top) {
                    continue;
                }
            }
            for (int j = 0; j < 4; j++) {
                int id = quads[qi * 4 + j];
                int o = id * 10;
                // UVs go out as stored, with no atlas remap, and the colour is k on all three
                // channels.
                out.m_5954_(p[id * 3], p[id * 3 + 1], p[id * 3 + 2],
                        k, k, k, 1f,
                        v[o + 6], v[o + 7], overlay, light,
                        q[id * 3], q[id * 3 + 1], q[id * 3 + 2]);
            }
            drawn++;
        }
        return drawn;
    }

    /** Bloom sprites at the suit's lights, stronger in the dark and faded when facing away. */
    private static void bloom(MultiBufferSource buffers, Mk85Mesh43.Seg[] segs, int[] insts,
                              int light, float partial, float reveal) {
        // With no lights loaded, no sprites are drawn and the counters stay unchanged.
        Mk85Mesh43.Light[] lights = Mk85Mesh43.lights();
        if (lights == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The two light channels are unpacked from the packed light. The world value is remapped
        // from [0.2, 1] to [0, 1] (0.6 gives 0.5), and without a world the factor is 1.
        int block = LightTexture.m_109883_(light);
        int sky = LightTexture.m_109894_(light);
        float day = mc.f_91073_ != null
                ? Mth.m_14036_((mc.f_91073_.m_104805_(partial) - 0.2f) / 0.8f, 0f, 1f)
                : 1f;
        // Level 15 gives dark 0 and strength 0.22; level 0 gives strength 1.0.
        float level = Math.max(block, sky * day);
        float dark = 1f - level / 15f;
        lastDarkness = dark;
        float strength = 0.22f + 0.78f * dark;

        VertexConsumer out = buffers.m_6299_(Types.glow(BLOOM));
        int sprites = 0;
        for (int inst : insts) {
            if (!ON[inst]) {
                continue;
            }
            // Instances map to light parts: helmet 0, torso 1, arms 2, legs 3, and anything else
            // (the housing) 4.
            final int part = inst == I_HELMET ? 0 : inst == I_TORSO ? 1
                    : (inst == I_RARM || inst == I_LARM) ? 2
                    : (inst == I_RLEG || inst == I_LLEG) ? 3 : 4;
            for (Mk85Mesh43.Light l : lights) {
                if (l.part != part) {
                    continue;
                }
                // Lights at or past the cut, or above the top band, are skipped using their raw
                // mesh y.
                if (l.y >= CUT[inst]) {
                    continue;
                }
                if (l.y < TOP[inst]) {
                    continue;
                }
                if (socketOn && l == reactorLight(lights)) {
                    continue; // the socket draws the reactor light itself
                }
                float[] at = point(inst, l.x, l.y, l.z, l.nx, l.ny, l.nz, l.w);
                float x = at[0], y = at[1], z = at[2];
                float dist = (float) Math.sqrt(x * x + y * y + z * z);
                if (dist < 1e-3f) {
                    continue;
                }
                // Fade lights that face away from the camera at the origin.
                float facing = -(at[3] * x + at[4] * y + at[5] * z) / dist;
                // Facing -0.15 or less hides the sprite, and facing 0.35 or more gives full
                // strength; facing 0.1 gives 0.5.
                float f = Mth.m_14036_((facing + 0.15f) / 0.50f, 0f, 1f);
                if (f <= 0f) {
                    continue;
                }
                // Pull the sprite slightly toward the camera.
                float pull = Math.min(0.15f, 0.1f * dist);
                // Pulls by at most 0.15; at distance 1 the pull is 0.1 and k is 0.9.
                float k = (dist - pull) / dist;
                x *= k;
                y *= k;
                z *= k;
                // ve is the length of the matrix's first column, the instance scale. Scaling the
                // radius by k keeps the sprite's apparent size after the pull.
                float ve = (float) Math.sqrt(M[inst].m00() * M[inst].m00() + M[inst].m01() * M[inst].m01()
                        + M[inst].m02() * M[inst].m02());
                float rad = l.radius / 16f * ve * k;
                float a = l.intensity * strength * f;
                float r = ReactorPbr43.lightR(l.r) * a, g = ReactorPbr43.lightG(l.g) * a, b = ReactorPbr43.lightB(l.b) * a;
                // Each sprite is a square in the x-y plane at the light's z, with a full 0–1 UV
                // range.
                float lx = x - rad, ux = x + rad, ly = y - rad, uy = y + rad;
                out.m_5954_(lx, ly, z, r, g, b, 1f, 0f, 1f, OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
                out.m_5954_(ux, ly, z, r, g, b, 1f, 1f, 1f, OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
                out.m_5954_(ux, uy, z, r, g, b, 1f, 1f, 0f, OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
                out.m_5954_(lx, uy, z, r, g, b, 1f, 0f, 0f, OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
                sprites++;
            }
        }
        lastSprites = sprites;
        bloomFrames++;
    }

    /** The instance's transform as an affine basis (origin + unit axes) for the reactor draws. */
    private static void reactorAffine(int inst) {
        // Origin and the images of the three unit mesh axes. Each result is copied out because
        // point returns the same shared array every time.
        System.arraycopy(point(inst, 0f, 0f, 0f, 0f, 0f, -1f, 1f), 0, RO, 0, 3);
        System.arraycopy(point(inst, 1f, 0f, 0f, 0f, 0f, -1f, 1f), 0, RX, 0, 3);
        System.arraycopy(point(inst, 0f, 1f, 0f, 0f, 0f, -1f, 1f), 0, RY, 0, 3);
        System.arraycopy(point(inst, 0f, 0f, 1f, 0f, 0f, -1f, 1f), 0, RZ, 0, 3);
        RAFF.set(RO, RX, RY, RZ);
    }

    /** The torso's strongest front light (the reactor), cached per light array. */
    private static Mk85Mesh43.Light rlLight;
    private static Mk85Mesh43.Light[] rlFor;
    /**
     * Recomputed only when a different light array arrives. It picks the part-1 light with z below
     * -2.1 and the largest radius × intensity, or null if none is positive.
     */
    private static Mk85Mesh43.Light reactorLight(Mk85Mesh43.Light[] lights) {
        if (rlFor != lights) {
            rlFor = lights;
            rlLight = null;
            float best = 0f;
            for (Mk85Mesh43.Light l : lights) {
                if (l.part == 1 && l.z < -2.1f && l.radius * l.intensity > best) {
                    best = l.radius * l.intensity;
                    rlLight = l;
                }
            }
        }
        return rlLight;
    }

    /** One mesh point and normal through the instance transform; result in a shared 6-float scratch. */
    private static float[] point(int inst, float x, float y, float z, float nx, float ny, float nz, float w) {
        // The band choice for lengthening uses the y before any palm transform, as transform does.
        boolean hand = y > 6f;
        if (PALM_ON[inst] && y > CUFF_Y[inst]) { // points past the cuff follow the posed palm
            float[] m = PALM; int b = inst * 12;
            float tx = m[b] * x + m[b + 1] * y + m[b + 2] * z + m[b + 3];
            float ty = m[b + 4] * x + m[b + 5] * y + m[b + 6] * z + m[b + 7];
            float tz = m[b + 8] * x + m[b + 9] * y + m[b + 10] * z + m[b + 11];
            float ux = m[b] * nx + m[b + 1] * ny + m[b + 2] * nz;
            float uy = m[b + 4] * nx + m[b + 5] * ny + m[b + 6] * nz;
            float uz = m[b + 8] * nx + m[b + 9] * ny + m[b + 10] * nz;
            x = tx; y = ty; z = tz; nx = ux; ny = uy; nz = uz;
        }
        if ((inst == I_RARM || inst == I_LARM) && armK != 1f) {
            y = armY(y, hand);
        }
        if (MIRROR[inst]) {
            x = -x;
            nx = -nx;
        }
        float angle = BEND[inst];
        if (angle != 0f && w != 0f) {
            // Weights above 1 are clamped, matching transform's full rotation for weights of 0.999
            // or more.
            float a = (w < 0f ? -w : Math.min(1f, w)) * angle;
            rot(KX[inst], KZ[inst], a, RT);
            float dx = x - PX[inst], dy = y - PY[inst], dz = z;
            x = PX[inst] + RT[0] * dx + RT[1] * dy + RT[2] * dz;
            y = PY[inst] + RT[3] * dx + RT[4] * dy + RT[5] * dz;
            z = RT[6] * dx + RT[7] * dy + RT[8] * dz;
            float tx = RT[0] * nx + RT[1] * ny + RT[2] * nz;
            float ty = RT[3] * nx + RT[4] * ny + RT[5] * nz;
            float tz = RT[6] * nx + RT[7] * ny + RT[8] * nz;
            nx = tx; ny = ty; nz = tz;
        }
        x = (x + SHIFT[inst]) / 16f;
        y /= 16f;
        z /= 16f;
        Matrix4f m = M[inst];
        Matrix3f nm = NM[inst];
        float px = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
        float py = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
        float pz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
        float ex = nm.m00() * nx + nm.m10() * ny + nm.m20() * nz;
        float ey = nm.m01() * nx + nm.m11() * ny + nm.m21() * nz;
        float ez = nm.m02() * nx + nm.m12() * ny + nm.m22() * nz;
        float l = (float) (1.0 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
        // The result lives in the shared PT array, so the next call overwrites it; callers read it
        // immediately or copy it.
        float[] r = PT;
        r[0] = px;
        r[1] = py;
        r[2] = pz;
        r[3] = ex * l;
        r[4] = ey * l;
        r[5] = ez * l;
        return r;
    }

    /**
     * Six-float result scratch for point: position then unit normal.
     */
    private static final float[] PT = new float[6];

    // ---- Render scratch and instance tables. ----
    private static final float[] B_TORSO = new float[2];
    /**
     * Per-part bend scratch arrays, each receiving an axis and an angle from bend.
     */
    private static final float[] B_BODY = new float[2];
    private static final float[] B_RA = new float[2];
    private static final float[] B_LA = new float[2];
    private static final float[] B_RL = new float[2];
    private static final float[] B_LL = new float[2];
    /** Suit instances and, at the same index, the mesh segment each draws from. */
    private static final int[] SUIT_INST = {I_HELMET, I_TORSO, I_RARM, I_LARM, I_RLEG, I_LLEG};
    /**
     * Segment index per instance at the same position as SUIT_INST.
     */
    private static final int[] SUIT_SEG = {0, 1, 2, 2, 3, 3};
    /**
     * Single-instance lists for bloom in the housing and first-person draws.
     */
    private static final int[] ONLY_HOUSING = {I_HOUSING};
    private static final int[] ONLY_RARM = {I_RARM};
    private static final int[] ONLY_LARM = {I_LARM};

    /**
     * DMG holds damage per instance from NanoTear43.damage: 1 or more means fully torn. HITS holds
     * 16 floats of hit data per instance.
     */
    static final float[] DMG = new float[N_INST]; static final float[][] HITS = new float[N_INST][16];
    static final float ATLAS_PX = 4096f;
    /**
     * The remap uses each entry as source origin (x, y), source extent, destination origin (x, y)
     * and destination extent, in atlas pixels; only parts 1 to 3 have entries.
     */
    static final float[][] PBR_SQUARE = new float[6][]; // per-part square in the PBR atlas
    static { PBR_SQUARE[1] = new float[]{0f, 2560f, 1536f, 0f, 0f, 2048f };
             PBR_SQUARE[2] = new float[]{2560f, 2560f, 1024f, 2048f, 0f, 2048f };
             PBR_SQUARE[3] = new float[]{1536f, 2560f, 1024f, 0f, 2048f, 2048f }; }

    /**
     * True when NanoTear43 reported damage this frame; every DMG check is gated on it.
     */
    private static boolean tears;

    /**
     * Rank field and damage of the instance emitPbr is currently writing, read by pbrVertex.
     */
    private static float[] tearRanks; private static float tearDmg;
}
