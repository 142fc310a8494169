/*
 * Lazily builds one shared player skeleton and one standalone helmet cube, then draws them beneath
 * the suit mesh. Four cached checks look at the current mesh segments (slot 0 head, 1 torso, 2
 * arms, 3 legs) for marker groups, and showBody hides each base part the mesh supplies, so a limb
 * is not drawn twice. The wrappers pose the shared model from a parent, apply playerAnim bends
 * through syncBends, set visibility with showBody and then draw. The "Again" variants redraw
 * without re-posing, so they depend on an earlier wrapper call having set up the model.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Base player model and helmet cube used beneath the suit mesh, plus the
 * render wrappers that draw them with playerAnim bends applied.
 */
public final class Mk85Model43 {

    /**
     * Single instance built on the first model() call; every wrapper mutates and draws this same
     * object, so pose, bends and visibility left by one call are still there at the next.
     */
    private static PlayerModel<AbstractClientPlayer> model;
    private static ModelPart helmet;
    /**
     * Counters are only ever incremented; bendFailures counts exceptions swallowed by syncBends.
     */
    public static long basePasses, helmetPasses, bendSyncs, bendFailures;
    public static boolean lastMeshArms;
    // cache: head/torso/arms/legs(kit-gated)
    private static Mk85Mesh43.Seg armSeg;
    private static boolean meshArms;
    public static boolean lastMeshHead;
    public static long meshHeadPasses;
    private static Mk85Mesh43.Seg headSeg;
    private static boolean meshHead;
    /**
     * Same caching scheme as the arm fields, applied to segment slots 1 and 3.
     */
    private static Mk85Mesh43.Seg kitTorsoSeg, kitLegSeg;
    private static boolean meshBody, meshLegs;

    private Mk85Model43() {
    }

    /** shared skeleton + vanilla cubes */
    public static PlayerModel<AbstractClientPlayer> model() {
        if (model == null) {
            // Starts from the stock player mesh; the body, arms and legs are then defined again
            // below as plain cubes with no deformation.
            MeshDefinition mesh = PlayerModel.m_170825_(CubeDeformation.f_171458_, false);
            PartDefinition root = mesh.m_171576_();
            root.m_171599_("body",
                    CubeListBuilder.m_171558_().m_171514_(16, 16)
                            .m_171488_(-4.0F, 0.0F, -2.0F, 8, 12, 4, CubeDeformation.f_171458_),
                    PartPose.f_171404_);
            // The pivot sits at x -5 and the box spans x -3 to 1, so the arm hangs outward from
            // the shoulder; the left arm mirrors this with pivot +5 and box -1 to 3.
            root.m_171599_("right_arm",
                    CubeListBuilder.m_171558_().m_171514_(40, 16)
                            .m_171488_(-3.0F, -2.0F, -2.0F, 4, 12, 4, CubeDeformation.f_171458_),
                    PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
            root.m_171599_("left_arm",
                    CubeListBuilder.m_171558_().m_171514_(32, 48)
                            .m_171488_(-1.0F, -2.0F, -2.0F, 4, 12, 4, CubeDeformation.f_171458_),
                    PartPose.m_171419_(5.0F, 2.0F, 0.0F));
            // Legs pivot 1.9 either side of centre at y 12, directly below the 12-unit-tall body
            // box.
            root.m_171599_("right_leg",
                    CubeListBuilder.m_171558_().m_171514_(0, 16)
                            .m_171488_(-2.0F, 0.0F, -2.0F, 4, 12, 4, CubeDeformation.f_171458_),
                    PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
            root.m_171599_("left_leg",
                    CubeListBuilder.m_171558_().m_171514_(16, 48)
                            .m_171488_(-2.0F, 0.0F, -2.0F, 4, 12, 4, CubeDeformation.f_171458_),
                    PartPose.m_171419_(1.9F, 12.0F, 0.0F));
            // Texture size 64x64 matches the uv origins used above, e.g. the left arm at 32,48 and
            // left leg at 16,48.
            model = new PlayerModel<>(LayerDefinition.m_171565_(mesh, 64, 64).m_171564_(), false);
        }
        return model;
    }

    /** head cube at uv 0,0: origin -4,-8,-4, size 8x8x8 */
    public static ModelPart helmet() {
        if (helmet == null) {
            MeshDefinition mesh = new MeshDefinition();
            mesh.m_171576_().m_171599_("head",
                    CubeListBuilder.m_171558_().m_171514_(0, 0)
                            .m_171488_(-4.0F, -8.0F, -4.0F, 8, 8, 8, CubeDeformation.f_171458_),
                    PartPose.f_171404_);
            // A separate mesh lets the helmet be posed and scaled without touching the shared
            // model's head part.
            helmet = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_().m_171324_("head");
        }
        return helmet;
    }

    // true when the current arm segment ships an "armbox" group; recomputed only when the segment changes
    static boolean meshArms() {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        // With no segments loaded, cur is null, meshArms becomes false and the base arms stay
        // visible.
        Mk85Mesh43.Seg cur = segs == null ? null : segs[2];
        if (cur != armSeg) {
            armSeg = cur;
            // A negative group index means the group is absent.
            meshArms = cur != null && cur.group("armbox") >= 0;
        }
        // Updated on every call, not only when the segment changes, so it always reflects the
        // latest check.
        lastMeshArms = meshArms;
        return meshArms;
    }

    static boolean meshHead() {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        Mk85Mesh43.Seg cur = segs == null ? null : segs[0];
        if (cur != headSeg) {
            headSeg = cur;
            // Same rule as the arms, keyed on the "headbox" group of slot 0.
            meshHead = cur != null && cur.group("headbox") >= 0;
        }
        lastMeshHead = meshHead;
        return meshHead;
    }

    /** a torso segment with a "kit_torso" group suppresses the base body */
    static boolean meshBody() {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        Mk85Mesh43.Seg s = segs == null ? null : segs[1];
        if (s != kitTorsoSeg) {
            kitTorsoSeg = s;
            // Slot 1 is only checked for "kit_torso"; no public mirror flag is kept for body or
            // legs.
            meshBody = s != null && s.group("kit_torso") >= 0;
        }
        return meshBody;
    }

    /** a leg segment with a "kit_leg" group suppresses the base legs */
    static boolean meshLegs() {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        Mk85Mesh43.Seg s = segs == null ? null : segs[3];
        if (s != kitLegSeg) {
            kitLegSeg = s;
            meshLegs = s != null && s.group("kit_leg") >= 0;
        }
        return meshLegs;
    }

    /** per-frame visibility: head and overlay layers hidden; body, arms and legs
     *  hidden wherever the mesh supplies them. */
    static void showBody(PlayerModel<AbstractClientPlayer> m) {
        // Evaluated once so both arms always share the same visibility.
        boolean arms = !meshArms();
        // The head is always hidden here; renderHelmet draws the head separately with its own
        // cube.
        m.f_102808_.f_104207_ = false;       //head
        m.f_102809_.f_104207_ = false;       //hat
        m.f_103378_.f_104207_ = false;       //jacket
        m.f_103374_.f_104207_ = false;       //sleeve
        m.f_103375_.f_104207_ = false;       //sleeve
        m.f_103376_.f_104207_ = false;       //pants
        m.f_103377_.f_104207_ = false;       //pants
        m.f_102810_.f_104207_ = !meshBody(); //torso
        m.f_102811_.f_104207_ = arms;        //rightArm
        m.f_102812_.f_104207_ = arms;        //leftArm
        boolean legs = !meshLegs();
        m.f_102813_.f_104207_ = legs;        //rightLeg
        m.f_102814_.f_104207_ = legs;        //leftLeg
    }

    // ---- render wrappers ----
    static void renderPlayer(PlayerModel<AbstractClientPlayer> parent, AnimationApplier anim,
                             PoseStack pose, VertexConsumer out, int light, int overlay) {
        PlayerModel<AbstractClientPlayer> m = model();
        // The parent's state is handed to the shared model first, so the bends and the visibility
        // set next are what end up in effect when drawing.
        parent.m_102872_(m);
        syncBends(m, anim);
        showBody(m);
        m.m_7695_(pose, out, light, overlay, 1f, 1f, 1f, 1f);
        basePasses++;
    }

    static void renderHumanoid(HumanoidModel<?> parent, PoseStack pose, VertexConsumer out, int light, int overlay) {
        PlayerModel<AbstractClientPlayer> m = model();
        // Each part copies its pose from the parent; the head is copied too even though showBody
        // hides it.
        m.f_102808_.m_104315_(parent.f_102808_);
        m.f_102810_.m_104315_(parent.f_102810_);
        m.f_102811_.m_104315_(parent.f_102811_);
        m.f_102812_.m_104315_(parent.f_102812_);
        m.f_102813_.m_104315_(parent.f_102813_);
        m.f_102814_.m_104315_(parent.f_102814_);
        // Flag cleared before drawing so a previous caller's value does not carry over into this
        // pass.
        m.f_102610_ = false;
        // A null animation resets all five bends, undoing any left over from a prior renderPlayer
        // call.
        syncBends(m, null);
        showBody(m);
        // Only the five body parts are drawn; parts hidden by showBody draw nothing.
        m.f_102810_.m_104301_(pose, out, light, overlay);
        m.f_102811_.m_104301_(pose, out, light, overlay);
        m.f_102812_.m_104301_(pose, out, light, overlay);
        m.f_102813_.m_104301_(pose, out, light, overlay);
        m.f_102814_.m_104301_(pose, out, light, overlay);
        basePasses++;
    }

    /** helmet: skipped when the active mesh ships "headbox", else the vanilla
     *  helmet cube posed like the given head. */
    static void renderHelmet(net.minecraft.client.model.geom.ModelPart head, float scale,
                             PoseStack pose, VertexConsumer out, int light, int overlay) {
        // A skip is counted in meshHeadPasses instead of helmetPasses.
        if (meshHead()) { meshHeadPasses++; return; }
        ModelPart h = helmet();
        h.m_104315_(head);
        // One uniform scale on all three axes; for example 1.1 turns the 8-unit cube into one
        // about 8.8 units wide.
        h.f_233553_ = h.f_233554_ = h.f_233555_ = scale;
        // Forced visible because nothing else sets visibility on this standalone cube.
        h.f_104207_ = true;
        h.m_104301_(pose, out, light, overlay);
        helmetPasses++;
    }

    /** renders the already-synced base model again, without re-syncing pose or visibility */
    static void renderBaseAgain(boolean player, PoseStack pose, VertexConsumer out, int light, int overlay) {
        PlayerModel<AbstractClientPlayer> m = model();
        if (player) {
            // The flag must match the earlier wrapper: true redraws the whole model as
            // renderPlayer did, false redraws the five parts as renderHumanoid did.
            m.m_7695_(pose, out, light, overlay, 1f, 1f, 1f, 1f);
        } else {
            m.f_102810_.m_104301_(pose, out, light, overlay);
            m.f_102811_.m_104301_(pose, out, light, overlay);
            m.f_102812_.m_104301_(pose, out, light, overlay);
            m.f_102813_.m_104301_(pose, out, light, overlay);
            m.f_102814_.m_104301_(pose, out, light, overlay);
        }
    }

    /** renders the already-posed helmet again, unless the mesh supplies the head */
    static void renderHelmetAgain(PoseStack pose, VertexConsumer out, int light, int overlay) {
        // meshHead() is re-evaluated here, so the skip follows the current head segment.
        if (meshHead()) return;
        helmet().m_104301_(pose, out, light, overlay);
    }

    /** apply playerAnim bends; torso and body bends are summed onto the torso part */
    static void syncBends(PlayerModel<AbstractClientPlayer> m, AnimationApplier anim) {
        // Any Throwable, including a null bend pair, is counted and swallowed, so bends applied
        // before the failure stay and rendering continues.
        try {
            IBendHelper b = IBendHelper.INSTANCE;
            if (anim != null) {
                Pair<Float, Float> torso = anim.getBend("torso");
                Pair<Float, Float> body = anim.getBend("body");
                // The two bend pairs are added component-wise; for example torso (0.2, 0.5) plus
                // body (0.1, 0.3) gives (0.3, 0.8).
                b.bend(m.f_102810_, torso.getLeft() + body.getLeft(),
                        torso.getRight() + body.getRight());
                b.bend(m.f_102811_, anim.getBend("rightArm"));
                b.bend(m.f_102812_, anim.getBend("leftArm"));
                b.bend(m.f_102813_, anim.getBend("rightLeg"));
                b.bend(m.f_102814_, anim.getBend("leftLeg"));
            } else {
                // Null resets each part to unbent, matching the non-animated humanoid path.
                b.bend(m.f_102810_, null);
                b.bend(m.f_102811_, null);
                b.bend(m.f_102812_, null);
                b.bend(m.f_102813_, null);
                b.bend(m.f_102814_, null);
            }
            bendSyncs++;
        } catch (Throwable t) {
            bendFailures++;
        }
    }

    /** render one arm model-local with its bend neutralized and its pose zeroed;
     *  the pose is restored afterwards. Skipped when the mesh supplies the arms. */
    static void renderArmLocal(boolean right, PoseStack pose, VertexConsumer out, int light, int overlay) {
        // The skip still counts as a base pass.
        if (meshArms()) { basePasses++; return; }
        PlayerModel<AbstractClientPlayer> m = model();
        ModelPart arm = right ? m.f_102811_ : m.f_102812_;
        try {
            // a null bend resets the arm to its unbent state
            IBendHelper.INSTANCE.bend(arm, null);
        } catch (Throwable ignored) {
        }
        // All six position and rotation values are saved so the finally block restores them even
        // if drawing throws.
        float x = arm.f_104200_, y = arm.f_104201_, z = arm.f_104202_;
        float xr = arm.f_104203_, yr = arm.f_104204_, zr = arm.f_104205_;
        arm.f_104200_ = 0; arm.f_104201_ = 0; arm.f_104202_ = 0;
        arm.f_104203_ = 0; arm.f_104204_ = 0; arm.f_104205_ = 0;
        // Visibility is forced on and not restored, so the arm stays visible until the next
        // showBody call.
        arm.f_104207_ = true;
        try {
            arm.m_104301_(pose, out, light, overlay);
        } finally {
            arm.f_104200_ = x; arm.f_104201_ = y; arm.f_104202_ = z;
            arm.f_104203_ = xr; arm.f_104204_ = yr; arm.f_104205_ = zr;
        }
        // Reached only when drawing succeeds; a thrown exception propagates after the pose is
        // restored.
        basePasses++;
    }
}
