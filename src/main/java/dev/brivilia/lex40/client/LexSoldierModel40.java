package dev.brivilia.lex40.client;

import dev.brivilia.lex40.LexSoldier40;
import dev.brivilia.lex40.geo.LexPose40;
import dev.brivilia.lex40.geo.LexSoldierLayout40;
import dev.brivilia.lex40.geo.RobberLayout42;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The Lex soldier model: a humanoid with separate fore-arm and shin parts,
 * posed each frame from a {@link LexPose40}.
 */
public class LexSoldierModel40 extends HumanoidModel<LexSoldier40> {
    public final ModelPart rightFore;
    public final ModelPart leftFore;
    public final ModelPart rightShin;
    public final ModelPart leftShin;

    /**
     * the full pose this will compute each frame
     */
    public final LexPose40 pose = new LexPose40();

    /**
     * the weapon-animation mode the renderer needs for held items,
     * refreshed from the pose on each pose call.
     */
    public int weapon;

    /**
     * Start values that match no real entity and age, so the first frame always triggers a solve.
     */
    private int posedId = Integer.MIN_VALUE;
    private float posedAge = Float.NaN;

    // debug probes: counters and last values that tell which animation paths actually executed
    public static long posesComputed;

    public static float lastRightReachError;
    public static float lastLeftReachError;
    public static int lastState = -1;
    public static int lastMask = -1;
    public static float lastDrop;
    public static float lastFallAngle;
    public static long oneHandedFrames;
    public static long leglessFrames;
    public static long fallFrames;

    /**
     * frames spent in each ground attitude, indexed by the pose's groundDrawn value.
     */
    public static final long[] groundFrames = new long[6]; // 1 fall, 2 down, 3 rise, 4 sit, 5 slump

    public static long fallGroundFrames;

    public static long downFrames;

    public static long riseFrames;
    public static long sitFrames;
    public static long slumpFrames;
    public static long sitPistolFrames;

    public static int lastGround = -1;

    public static float lastGroundPhi;


    public LexSoldierModel40(ModelPart root) {
        super(root);
        // The fore-arms and shins are built as children of their limbs, so they are looked up
        // under those parts, not under the root.
        this.rightFore = f_102811_.m_171324_("right_fore");
        this.leftFore = f_102812_.m_171324_("left_fore");
        this.rightShin = f_102813_.m_171324_("right_shin");
        this.leftShin = f_102814_.m_171324_("left_shin");
    }

    /**
     * builds the Lex hierarchy from its cube list and UV table.
     *
     * @return the entity layer definition for this model.
     */
    public static LayerDefinition createLayer() {
        return createLayer(LexSoldierLayout40.CUBES, LexSoldierLayout40.UV, 128, 128);
    }

    /**
     * builds the robber on the same part hierarchy as the Lex, so the same
     * pose engine drives it.
     */
    public static LayerDefinition createRobberLayer() {
        // Uses the Lex pivot table, so only the cubes, UVs and the 128x64 texture differ from the
        // Lex.
        return createLayer(RobberLayout42.CUBES, RobberLayout42.UV, 128, 64);
    }

    static LayerDefinition createLayer(LexSoldierLayout40.Cube[] outliner,
                                       int[][] uvData, int texW, int texH) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // One builder per part index 0..9; these indices are the rows of PIVOT and of pose.pos and
        // pose.rot, and a cube whose part() lies outside 0..9 throws.
        CubeListBuilder[] builders = new CubeListBuilder[10];
        for (int piv = 0; piv < builders.length; piv++) builders[piv] = CubeListBuilder.m_171558_();

        // each non-retired cube goes into the builder of its part, with its own UV offset
        for (int i = 0; i < outliner.length; i++) {
            LexSoldierLayout40.Cube c = outliner[i];
            if (LexSoldierLayout40.retired(c)) continue;
            int[] uv = uvData[i];
            builders[c.part()].m_171514_(uv[0], uv[1])
                .m_171488_(c.x(), c.y(), c.z(), c.w(), c.h(), c.d(),
                    new CubeDeformation(c.grow()));
        }

        // part offsets from the layout's pivot table; fore-arms and shins hang off their limbs
        float[][] r = LexSoldierLayout40.PIVOT;
        root.m_171599_("head", builders[0],
            PartPose.m_171419_(r[0][0], r[0][1], r[0][2]));
        // Gets no cubes and a zero pose, and is hidden each frame rather than posed.
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("body", builders[1],
            PartPose.m_171419_(r[1][0], r[1][1], r[1][2]));
        PartDefinition ra = root.m_171599_("right_arm", builders[2],
            PartPose.m_171419_(r[2][0], r[2][1], r[2][2]));
        ra.m_171599_("right_fore", builders[3],
            PartPose.m_171419_(r[3][0], r[3][1], r[3][2]));
        PartDefinition la = root.m_171599_("left_arm", builders[4],
            PartPose.m_171419_(r[4][0], r[4][1], r[4][2]));
        la.m_171599_("left_fore", builders[5],
            PartPose.m_171419_(r[5][0], r[5][1], r[5][2]));
        PartDefinition rl = root.m_171599_("right_leg", builders[6],
            PartPose.m_171419_(r[6][0], r[6][1], r[6][2]));
        rl.m_171599_("right_shin", builders[7],
            PartPose.m_171419_(r[7][0], r[7][1], r[7][2]));
        PartDefinition ll = root.m_171599_("left_leg", builders[8],
            PartPose.m_171419_(r[8][0], r[8][1], r[8][2]));
        ll.m_171599_("left_shin", builders[9],
            PartPose.m_171419_(r[9][0], r[9][1], r[9][2]));

        return LayerDefinition.m_171565_(mesh, texW, texH);
    }

    /**
     * solves the full pose for this entity and frame and records the entity and age it was solved for.
     */
    public void computePose(LexSoldier40 lex, float partial, float limbSwing,
                            float limbSwingAmount, float ageInTicks,
                            float netHeadYaw, float headPitch) {
        LexPose40 w = pose;
        lex.fillPose(w, partial, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        w.compute();
        weapon = w.weapon;
        posedId = lex.m_19879_();
        posedAge = ageInTicks;
        posesComputed++;
        lastState = w.state;
        lastMask = w.mask;
        lastDrop = w.drop;
        lastFallAngle = w.fallAngle;
        if (w.state == 3 || w.state == 2
            || w.state == 1) oneHandedFrames++;
        // Counted only when both bits 0x04 and 0x40 are set.
        if ((w.mask & 0x44) == 0x44) leglessFrames++;
        if (w.fallAngle > 0.05f) fallFrames++;
        int gd = w.groundDrawn;
        // Ground values outside 0..5 are not counted but still become lastGround; slot 0 is
        // counted but has no mirror field.
        if (gd >= 0 && gd < groundFrames.length) {
            groundFrames[gd]++;
            fallGroundFrames = groundFrames[1];
            downFrames = groundFrames[2];
            riseFrames = groundFrames[3];
            sitFrames = groundFrames[4];
            slumpFrames = groundFrames[5];
        }
        if (gd == 4 && w.pistolDrawn) sitPistolFrames++;
        lastGround = gd;
        lastGroundPhi = w.gPhi;
    }

    @Override
    public void m_6973_(LexSoldier40 lex, float limbSwing,
                        float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // The pose is solved at most once per entity and age, so repeated calls for the same frame
        // reuse it; the NaN start age never compares equal, so the first call always solves.
        if (lex.m_19879_() != posedId || ageInTicks != posedAge) {
            // Fraction of the current tick, clamped to 0..1; for example an age of 120.4 against
            // an f_19797_ of 120 gives 0.4.
            float partial = Mth.m_14036_(ageInTicks - lex.f_19797_, 0.0F, 1.0F);
            computePose(lex, partial, limbSwing, limbSwingAmount, ageInTicks,
                netHeadYaw, headPitch);
        }
        LexPose40 w = pose;

        // Each part takes the pose slot with the same index as its builder in createLayer.
        apply(this.f_102808_, 0);
        apply(this.f_102810_, 1);
        apply(this.f_102811_, 2);
        apply(this.rightFore, 3);
        apply(this.f_102812_, 4);
        apply(this.leftFore, 5);
        apply(this.f_102813_, 6);
        apply(this.rightShin, 7);
        apply(this.f_102814_, 8);
        apply(this.leftShin, 9);

        this.f_102809_.f_104207_ = false;

        // Straight-line distance between each hand's target and its solved reach, taken after the
        // pose is applied.
        lastRightReachError = dist(w.rightTarget, w.rightReach);
        lastLeftReachError = dist(w.leftTarget, w.leftReach);
    }

    private void apply(ModelPart part, int piv) {
        float[] p = pose.pos[piv];
        float[] q = pose.rot[piv];
        part.f_104200_ = p[0];
        part.f_104201_ = p[1];
        part.f_104202_ = p[2];
        part.f_104203_ = q[0];
        part.f_104204_ = q[1];
        part.f_104205_ = q[2];
    }

    private static float dist(float[] a, float[] b) {
        float x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
