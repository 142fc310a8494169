package dev.brivilia.anim39;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.BriviLia;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side setup and ticking of the mod's player animation layers, plus
 * the counters and last samples those layers report.
 */
@Mod.EventBusSubscriber(modid = BriviLia.MOD_ID, value = Dist.CLIENT)
public final class Anim39 {

    /**
     * Static holder only; never instantiated.
     */
    private Anim39() {}

    // Layer priorities.
    public static final int BREATH_PRIORITY = 1012;
    public static final int STANCE_PRIORITY = 1098;  // above breath, below capture
    public static final int CAPTURE_PRIORITY = 1099;
    public static final int STANCE_HEAD_PRIORITY = 1101;
    public static final int HERO_PRIORITY = 1111;
    public static final int BLAST_PRIORITY = 1113;
    public static final int CLAP_PRIORITY  = 1151;
    /**
     * WALK_PRIORITY is the lowest value here, so the walk layer is ordered beneath every other
     * layer in this set.
     */
    public static final int WALK_PRIORITY  = 990;
    /**
     * STEP_PRIORITY is the highest value here, so the skill step is ordered above all the other
     * layers.
     */
    public static final int STEP_PRIORITY = 1244;

    /**
     * These keys locate each player's layers in associated data. Renaming one means existing
     * layers are no longer found, and fresh ones get installed.
     */
    private static final ResourceLocation WALK_KEY = new ResourceLocation(BriviLia.MOD_ID, "anim42_walk");
    private static final ResourceLocation STEP_KEY = new ResourceLocation(BriviLia.MOD_ID, "anim42_skillstep");

    private static final ResourceLocation STANCE_KEY  = new ResourceLocation(BriviLia.MOD_ID, "anim39_stance");
    private static final ResourceLocation BLAST_KEY   = new ResourceLocation(BriviLia.MOD_ID, "anim39_blast");
    private static final ResourceLocation CLAP_KEY    = new ResourceLocation(BriviLia.MOD_ID, "anim39_clap");
    private static final ResourceLocation CAPTURE_KEY = new ResourceLocation(BriviLia.MOD_ID, "anim39_capture");
    private static final ResourceLocation STANCE_HEAD_KEY = new ResourceLocation(BriviLia.MOD_ID, "anim39_stance_head");
    private static final ResourceLocation BREATH_KEY = new ResourceLocation(BriviLia.MOD_ID, "anim40_breath");
    private static final ResourceLocation HERO_KEY = new ResourceLocation(BriviLia.MOD_ID, "anim40_hero");

    /** Frames the clap pose was live... */              public static long clapPoseFrames = 0;
    /** ...and its age at the last sample. */            public static float lastClapAge = -1f;
    /**
     * maxClapArmSpread is reset to -999 at the start of each clap, so the first sample always
     * replaces it.
     */
    public static float lastClapArmSpread = 0f, maxClapArmSpread = 0f;

    /** Frames the heat-vision stance was active. */     public static long heatPoseFrames = 0;
    public static long heatAirTicks = 0;
    public static float lastHeatBreath = 0f, lastHeatStrength = 0f;
    public static float lastStanceDrop = 0f, lastStanceShift = 0f;
    public static long clapCancels = 0;

    /** Frames the laser-blast arm pose was live. */     public static long blastLifeFrames = 0;
    public static float lastBlastArmPitch = 0f, lastBlastArmRoll = 0f;

    /** Number of times the layer set was installed on a player. */
    public static int layerInstalls = 0;

    /** Frames the breathing layer posed the body, and how many were mid-air. */
    public static long breathPoseFrames = 0;
    public static long breathAirFrames = 0;
    public static long breathStarts = 0;
    public static int lastBreathMode = 0;
    public static float lastBreathAge = 0f, lastBreathWeight = 0f;
    public static float lastBreathTorsoPitch = 0f; // degrees
    public static float lastBreathArmPitch = 0f; // degrees

    /** Frames the breath-layer brace was sampled, and its last values. */
    public static long breathBraceFrames = 0;
    public static float lastBreathBraceStrength = 0f;
    public static float lastBreathLean = 0f, lastBreathKnee = 0f, lastBreathDrop = 0f;

    /** Frames each hero move posed the local player, and its last sample. */
    public static long heroChargeFrames = 0;
    public static long heroLaunchFrames = 0;
    public static long heroDiveFrames = 0;
    public static long heroLandFrames = 0;
    public static long heroFlipFrames = 0;
    public static int lastHeroKind = 0; // 0 none, 1 charge, 2 launch, 3 land, 4 dive
    public static float lastHeroTime = 0f, lastHeroWeight = 0f;
    public static float lastHeroFlip = 0f, lastHeroBodyPitch = 0f, lastDiveAngle = 0f;
    public static long heroLandings = 0;
    public static float lastLandingFlip = 0f, maxFlip = 0f;

    /** Frames the walk gait played (weight and amplitude above threshold) + last sample. */
    public static long walkFrames = 0;
    public static float lastWalkWeight = 0f, lastWalkPhase = 0f, lastWalkAmp = 0f;
    public static float lastWalkRun = 0f, lastWalkCadence = 0f;
    public static float lastWalkSpeed = 0f;
    public static float lastWalkThighR = 0f, lastWalkKneeR = 0f, lastWalkArmR = 0f, lastWalkElbowR = 0f;
    public static float lastWalkLean = 0f, lastWalkBob = 0f;

    /** True while this player's walk layer reports a jump. */
    public static boolean walkJumping(AbstractClientPlayer p) {
        // A null player, or a player without a walk layer, reports false.
        return p != null
            && PlayerAnimationAccess.getPlayerAssociatedData(p).get(WALK_KEY) instanceof WalkLayer42 wl
            && wl.jumping();
    }

    /**
     * The walk layer's gait phase at the given partial tick, or NaN when the
     * player has no walk layer.
     */
    public static float gaitPhase(AbstractClientPlayer p, float pt) {
        // NaN is the only "no layer" signal, so callers must test with Float.isNaN rather than ==.
        if (p != null
            && PlayerAnimationAccess.getPlayerAssociatedData(p).get(WALK_KEY) instanceof WalkLayer42 wl) {
            return wl.phaseAt(pt);
        }
        return Float.NaN;
    }

    /** Frames a jump was being led over the gait legs. */
    public static long jumpFrames = 0;
    public static float lastJumpWeight = 0f, lastJumpLead = 0f, lastJumpMove = 0f, lastJumpFall = 0f;
    /** Leg-bone rotations last posed. */
    public static float lastPoseThighR = 0f, lastPoseThighL = 0f, lastPoseKneeR = 0f, lastPoseKneeL = 0f;

    /** Frames the skill-step posed the body (weight>0) and its last sample. */
    public static long stepFrames = 0;
    public static float lastStepWeight = 0f, lastStepForward = 0f, lastStepRight = 0f;
    public static int lastStepHeld = 0;
    public static float lastStepThighR = 0f, lastStepKneeR = 0f, lastStepRollR = 0f, lastStepRollL = 0f;

    public static long remoteGroundProbes = 0;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.m_91087_();
        // With no level loaded, or the game paused, no layer is advanced.
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        // The level's game time is the shared clock handed to every layer below.
        long gt = mc.f_91073_.m_46467_();
        // Covers every player in the client level, remote players included, not just the local
        // one.
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            // Install the layer set when the stance layer is missing.
            var data = PlayerAnimationAccess.getPlayerAssociatedData(p);
            var stance = data.get(STANCE_KEY);
            // The stance layer stands as the marker for the whole set. All seven layers are
            // created, cross-linked, stored and added together.
            if (!(stance instanceof StanceLayer39)) {
                stance = new StanceLayer39(p);
                var head = new StanceLayer39.Head((StanceLayer39) stance);
                var blast = new BlastLife39(p);
                var clap = new ClapLayer39(p);
                var cap = new CaptureLayer39(clap);
                var breath = new BreathLayer40(p);
                var hero = new HeroMoves40(p);
                // These links are set before the layers are stored or updated, so they are never
                // null once the layers run.
                clap.capture = cap;
                ((StanceLayer39) stance).breath = breath;
                data.set(STANCE_KEY, stance);
                data.set(BLAST_KEY, blast);
                data.set(CLAP_KEY, clap);
                data.set(CAPTURE_KEY, cap);
                data.set(STANCE_HEAD_KEY, head);
                data.set(BREATH_KEY, breath);
                data.set(HERO_KEY, hero);
                PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(BREATH_PRIORITY, breath);
                PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(HERO_PRIORITY, hero);
                PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(STANCE_PRIORITY, stance);
                PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(STANCE_HEAD_PRIORITY, head);
                PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(BLAST_PRIORITY, blast);
                PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(CAPTURE_PRIORITY, cap);
                PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(CLAP_PRIORITY, clap);
                layerInstalls++;
            }
            // The walk layer: one per player, ticked on the game clock.
            WalkLayer42 walk;
            // The walk layer is checked separately from the stance set and is created at most once
            // per player's data.
            if (data.get(WALK_KEY) instanceof WalkLayer42 w) {
                walk = w;
            } else {
                walk = new WalkLayer42(p);
                data.set(WALK_KEY, walk);
                PlayerAnimationAccess.getPlayerAnimLayer(p)
                    .addAnimLayer(WALK_PRIORITY, walk);
            }
            // The walk layer is advanced before the step layer, which was built on it, so the step
            // sees this tick's walk state.
            walk.update(gt);

            // The skill-step layer, built on top of the walk layer.
            if (data.get(STEP_KEY) instanceof SkillStep42 step) {
                step.update(gt);
            } else {
                var st = new SkillStep42(p, walk);
                data.set(STEP_KEY, st);
                PlayerAnimationAccess.getPlayerAnimLayer(p)
                    .addAnimLayer(STEP_PRIORITY, st);
                // A newly created step layer is updated in the same tick, so it never renders
                // without an update.
                st.update(gt);
            }

            // Advance the posing layers on the game clock.
            if (data.get(BREATH_KEY) instanceof BreathLayer40 b) b.update(gt);
            ((StanceLayer39) stance).update(gt);
            if (data.get(HERO_KEY) instanceof HeroMoves40 h) h.update(gt);
            if (data.get(BLAST_KEY) instanceof BlastLife39 bl) bl.update(gt);
            // The clap layer takes no game time in its update.
            if (data.get(CLAP_KEY) instanceof ClapLayer39 cl) cl.update();
        }
    }

    // ---------- Pose-layer weight curves ----------

    /** Smoothstep of t clamped to [0, 1]. */
    static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // For example, t = 0.25 gives 0.0625 × 2.5 = 0.15625, and t = 0.5 gives 0.5.
        return t * t * (3f - 2f * t);
    }

    // ---------- Per-layer samples ----------

    static void sampleClap(ClapLayer39 layer, float age, float weight) {
        if (weight <= 0.01f) return;
        // If the age falls by more than one tick, this is a new clap. The -999 sentinel lets the
        // first spread sample become the maximum.
        if (age < lastClapAge - 1f) maxClapArmSpread = -999f; // new clap
        clapPoseFrames++;
        lastClapAge = age;
        lastClapArmSpread = layer.armSpread();
        maxClapArmSpread = Math.max(maxClapArmSpread, lastClapArmSpread);
    }

    static void sampleStance(float strength, float breath, float drop, float shift) {
        if (strength <= 0.01f) return;
        heatPoseFrames++;
        lastHeatStrength = strength;
        lastHeatBreath = breath;
        lastStanceDrop = drop;
        lastStanceShift = shift;
    }

    /** One blast-arm sample: the arm delta applied to the right arm. */
    static void sampleBlast(float pitch, float roll) {
        // There is no weight threshold here. BlastLife39 only calls this after its own weight
        // check.
        blastLifeFrames++;
        lastBlastArmPitch = pitch;
        lastBlastArmRoll = roll;
    }

    /** One breath sample: the torso lean applied, rad to deg. */
    static void sampleBreath(int mode, float age, float weight, float torsoPitchRad, boolean air) {
        if (weight <= 0.01f) return;
        breathPoseFrames++;
        if (air) breathAirFrames++;
        // The value is stored as mode + 1, so 0 still means nothing has been sampled.
        lastBreathMode = mode + 1;
        lastBreathAge = age;
        lastBreathWeight = weight;
        // 57.295776 is 180/π, so 0.5 rad is recorded as about 28.6 degrees.
        lastBreathTorsoPitch = torsoPitchRad * 57.295776f;
    }

    /** One hero-move sample, recorded for the local player only. */
    static void sampleHero(AbstractClientPlayer p, int kind, float t, float weight,
                            float flipDeg, float bodyPitch, float diveAngle) {
        // Samples from remote players are dropped entirely.
        if (p != Minecraft.m_91087_().f_91074_) return;
        if (weight > 0.01f) {
            // Kinds outside 1–4 add to no counter, but they still overwrite the last values below.
            switch (kind) {
                case 1 -> heroChargeFrames++;
                case 2 -> heroLaunchFrames++;
                case 3 -> heroLandFrames++;
                case 4 -> heroDiveFrames++;
            }
        }
        // Flip frames are counted whatever the weight is.
        if (flipDeg > 0.01f) heroFlipFrames++;
        lastHeroKind = kind;
        lastHeroTime = t;
        lastHeroWeight = weight;
        lastHeroFlip = flipDeg;
        lastHeroBodyPitch = bodyPitch;
        lastDiveAngle = diveAngle;
    }

    /** One walk sample: applied weight/amp/speed and a few bones of the pose. */
    static void sampleWalk(float weight, float phase, float amp, float run, float cadence,
                           float[] pose, float bob, float speed) {
        // The frame count needs both thresholds, but the last values below are overwritten on
        // every call.
        if (weight > 0.01f && amp > 0.05f) walkFrames++;
        lastWalkWeight = weight;
        lastWalkPhase = phase;
        lastWalkAmp = amp;
        lastWalkRun = run;
        lastWalkCadence = cadence;
        lastWalkSpeed = speed;
        // The pose array needs at least 11 entries (indices 0, 1, 4, 6 and 10 are read).
        lastWalkThighR = pose[0];
        lastWalkKneeR = pose[1];
        lastWalkArmR = pose[4];
        lastWalkElbowR = pose[6];
        lastWalkLean = pose[10];
        lastWalkBob = bob;
    }

    /** One jump-lead sample: applied weight/lead and the leg bones underneath. */
    static void sampleJump(float activity, float weight, float lead, float moveSpeed, float fall, float[] pose) {
        if (activity > 0.5f && weight > 0.5f) jumpFrames++;
        // The stored weight is the product, for example activity 0.8 × weight 0.5 = 0.4.
        lastJumpWeight = weight * activity;
        lastJumpLead = lead;
        lastJumpMove = moveSpeed;
        lastJumpFall = fall;
        // The pose array needs at least 4 entries.
        lastPoseThighR = pose[0];
        lastPoseThighL = pose[2];
        lastPoseKneeR = pose[1];
        lastPoseKneeL = pose[3];
    }

    /** One skill-step sample: applied weight, step direction, a couple of leg
     * bones and the roll on each side. */
    static void sampleStep(float weight, int held, float fwd, float right, float[] pose) {
        if (weight > 0.01f) stepFrames++;
        lastStepWeight = weight;
        lastStepHeld = held;
        lastStepForward = fwd;
        lastStepRight = right;
        lastStepThighR = pose[0];
        lastStepKneeR = pose[1];
        // The pose array needs at least 14 entries.
        lastStepRollR = pose[12];
        lastStepRollL = pose[13];
    }

    /** One breath-brace sample. */
    static void sampleBreathBrace(float amount, float leanPitch, float kneeBend, float drop) {
        // This sample is unconditional, with no weight threshold.
        breathBraceFrames++;
        lastBreathBraceStrength = amount;
        lastBreathLean = leanPitch;
        lastBreathKnee = kneeBend;
        lastBreathDrop = drop;
    }
}
