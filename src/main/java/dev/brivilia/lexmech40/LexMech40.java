/*
 * Runs a walker mob whose server side does all the deciding and whose client side only reads
 * synced values to pose its rig. Each server tick, m_8107_ counts down the weapon cooldowns,
 * advances the laser-dwell gauges and the topple and cook-off timers in tickParts, publishes
 * target and alert state, and steps whichever salvo, smash or stomp is running. combatTick starts
 * at most one new attack per call and then steers the body. Player laser reports arrive through
 * onDwell, are checked against the player's view ray, and fill per-group gauges in blastTouch
 * until breakGroup tears the group off and rewrites the broken mask. Death is held open by a
 * custom death tick that drops loot only at the break-up frame. Nested control classes make the
 * mech turn slowly, slow down while misaligned and path through leaves.
 */
package dev.brivilia.lexmech40;

import dev.brivilia.network.AbilityStatePacket;
import dev.brivilia.power.PowerEvents;
import dev.brivilia.power.SolarCombat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * The MK40-L walker: a cannon arm, a missile pod, a claw and two legs.
 *
 * On the server this class runs combat, the laser-dwell part breaking and
 * every death phase; the client reads the synced state (target, pod, tips,
 * broken mask, dwell progress, death kind) to pose its rig. Damage arrives
 * through the vanilla hurt pipeline like any mob's.
 */
public class LexMech40 extends Monster {

    // --- synced state -------------------------------------------------------
    private static final EntityDataAccessor<Integer> DATA_TARGET =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135028_);
    /**
     * Nonzero while the pod is open: startSalvo sets it to 1, and both the end of a salvo and the
     * loss of the pod set it back to 0.
     */
    private static final EntityDataAccessor<Byte> DATA_POD =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135027_);
    /**
     * Bit mask of loaded tubes, one bit per tube 0..7; it starts at 0xFF, launch clears the fired
     * tube's bit and the reload timer in m_8107_ restores all eight.
     */
    private static final EntityDataAccessor<Byte> DATA_TIPS =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135027_);
    /**
     * Tick count at which the current smash began; the default of -1000 marks no smash since
     * spawn.
     */
    private static final EntityDataAccessor<Integer> DATA_SMASH =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135028_);
    /**
     * Set to 1 whenever a target is held, alive or not, unlike DATA_TARGET, which drops to -1 once
     * the target is no longer alive.
     */
    private static final EntityDataAccessor<Byte> DATA_ALERT =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135027_);
    /**
     * Wreck mask: one bit per group from LexMechParts41.bit, where podLost reads 0x08 and armLost
     * reads 0x04; leg breaks may add 0x10 (right hip) or 0x20 (left hip), and a left topple adds
     * FALL_LEFT.
     */
    private static final EntityDataAccessor<Byte> DATA_BROKEN =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135027_);
    /** Server tick the mech last fell. */
    private static final EntityDataAccessor<Integer> DATA_FALL_AT =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135028_);
    /** Server tick the second leg let go (the slump on top of the fall). */
    private static final EntityDataAccessor<Integer> DATA_SLUMP_AT =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135028_);
    /** Server tick the last part tore free. */
    private static final EntityDataAccessor<Integer> DATA_BREAK_AT =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135028_);
    /** Server tick the pod cooked off; negative until it does. */
    private static final EntityDataAccessor<Integer> DATA_COOKOFF =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135028_);
    /** Four dwell gauges packed one byte each, 0 none .. 255 torn free. */
    private static final EntityDataAccessor<Integer> DATA_DWELL =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135028_);
    /** 0 collapse, 1 cook-off. */
    private static final EntityDataAccessor<Byte> DATA_DEATH_KIND =
            SynchedEntityData.m_135353_(LexMech40.class, EntityDataSerializers.f_135027_);

    /** Broken-mask bit set when the left leg's break toppled the mech. */
    public static final int FALL_LEFT = 64;

    // --- death phases -------------------------------------------------------
    public static final int DEATH_COLLAPSE = 0;
    /**
     * Values stored in DATA_DEATH_KIND; only blowUp writes the cook-off kind, so every other death
     * keeps the default collapse.
     */
    public static final int DEATH_COOKOFF = 1;

    // --- big scripted strikes ------------------------------------------------
    /** Ticks from pod loss to detonation. */
    public static final int COOKOFF_LEN = 30;
    /** Foot stomp: length, impact tick and reach. */
    public static final int STOMP_LEN = 30;
    /**
     * tickStomp applies the hit when stompTick reaches this tick, and startStomp sends it in the
     * effect packet so the client can time the footfall.
     */
    public static final int STOMP_IMPACT = 17;
    /**
     * combatTick adds half the target's width to this reach before it compares it with the
     * horizontal distance.
     */
    public static final double STOMP_RANGE = 3.6;

    /** Collision size once the mech has fallen. */
    public static final EntityDimensions FALLEN_SIZE = EntityDimensions.m_20395_(2.9f, 4.2f);

    // --- smash --------------------------------------------------------------
    /** Ticks in an overhead smash. */
    public static final int SMASH_LEN = 26;
    /** Tick the claw meets the ground. */
    public static final int SMASH_IMPACT = 14;

    /** Weapon engagement band, blocks from the target. */
    public static final double RANGE_MIN = 14.0;
    /**
     * cannon starts a burst only while the horizontal distance is at most RANGE_MAX + 16, which is
     * 56 blocks.
     */
    public static final double RANGE_MAX = 40.0;
    /** Claw reach for smashing, measured target to centre. */
    public static final double SMASH_RANGE = 6.5;

    // --- registry of live entities (both sides) ------------------------------
    private static final Set<LexMech40> SERVER = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Weak-keyed sets, so an entry whose mech is otherwise unreachable can be collected even if it
     * was never removed from the world.
     */
    private static final Set<LexMech40> CLIENT = Collections.newSetFromMap(new WeakHashMap<>());

    // --- validation counters -------------------------------------------------
    public static int spawned;
    public static int bursts;
    public static int shots;
    public static int shotHits;
    /** Shells that struck a hero body and bounced. */
    public static int ricochets;
    /**
     * Indexed by the struck hero body part, so it assumes part numbers 0..6.
     */
    public static final int[] ricochetParts = new int[7];
    /**
     * Stays -1 until the first ricochet.
     */
    public static int lastRicochetPart = -1;
    /** Shells that crossed a superman's box but missed the body. */
    public static int bodyMisses;
    public static int salvos;
    public static int missilesLaunched;
    public static int smashes;
    public static int smashHits;
    public static int collapses;
    public static int slams;
    public static int breakups;
    public static int leavesBroken;
    public static int heatHits;
    public static int laserHitsSilent;
    public static int otherHitsSilent;
    public static int cappedHits;
    public static int landings;
    public static int lastSalvoSize;
    /**
     * Set on each combatTick to "superman", "player" or the target type's value from m_147048_.
     */
    public static String lastTargetKind = "";
    public static double lastShotDistance;
    public static int dwellPackets;
    public static int dwellCounted;
    public static int dwellRejected;
    public static String lastDwellReject = "";
    /**
     * Break counts per group, indexed 0..3 as in dwell.
     */
    public static final int[] partBreaks = new int[4];
    public static int lastBreakGroup = -1;
    public static boolean lastBreakHip;
    public static int topples;
    public static int toppleSlams;
    public static int cookoffs;
    public static int cookoffDeaths;
    public static int fallenDeaths;
    public static int stomps;
    public static int stompHits;
    /** Heat-vision hits capped while a limb was being blasted. */
    public static int limbBlastCapped;
    public static float lastLimbBlastAmount;
    public static int monsterPicks;
    public static int fallenShots;
    public static int fallenSalvos;
    public static int nbtSaves;
    public static int nbtLoads;
    /**
     * Stays -1 until the first NBT load.
     */
    public static int lastLoadedMask = -1;

    // --- weapon state --------------------------------------------------------
    private int cannonCooldown = 30;
    /**
     * burstLeft holds the rounds still to fire; burstTimer counts ticks to the next round.
     */
    private int burstLeft;
    private int burstTimer;
    private int missileCooldown = 70;
    /**
     * -1 while no salvo runs; otherwise the number of ticks since startSalvo.
     */
    private int salvoTick = -1;
    private int salvoSize;
    private int salvoFired;
    /**
     * Permutation of tubes 0..7, starting as the identity and reshuffled by each startSalvo.
     */
    private final int[] tubeOrder = new int[8];
    /**
     * Counts down after a salvo; reaching zero reloads every tube.
     */
    private int reloadTimer;
    /**
     * -1 when idle; tickSmash advances it to SMASH_LEN.
     */
    private int smashTick = -1;
    private int smashCooldown;
    private int strafeTimer;
    /**
     * Sideways drift direction: -1, 0 or 1, rerolled when strafeTimer runs out.
     */
    private float strafeDir = 1f;

    // --- death ----------------------------------------------------------------
    private DamageSource pendingDeath;
    private boolean lootReleased;

    // --- the laser dwell ------------------------------------------------------
    /** Per-group laser dwell, two units per counted tick. */
    private final int[] dwell = new int[4];
    /**
     * Tick of the last accepted report for each group; -100 lets decay start at once on a fresh
     * mech.
     */
    private final int[] lastTouch = {-100, -100, -100, -100};
    /**
     * Tick in which each group last gained dwell, so that many packets in one tick still add only
     * one step.
     */
    private final int[] lastCounted = {-100, -100, -100, -100};
    /**
     * Last touched part per group, -1 if none, in which case breakGroup falls back to the group's
     * joint.
     */
    private final int[] touchPart = {-1, -1, -1, -1};
    private final float[][] touchAt = new float[4][3];
    /**
     * Leg groups only (index 0 right, 1 left): counted ticks on upper versus lower parts, which
     * choose a hip or a lower break.
     */
    private final int[] upperTicks = new int[2];
    private final int[] lowerTicks = new int[2];
    private int lastLimbTouch = -100;
    /**
     * UUID of the last player whose report was applied; blowUp looks it up to credit a cook-off
     * kill.
     */
    private UUID lastBlaster;

    // --- timers ----------------------------------------------------------------
    private int toppleTick = 100000;
    /** Ticks since the pod started cooking off; -1 when it is not. */
    private int cookoffTick = -1;
    /**
     * -1 when idle; stompFoot is 0 for the right foot and 1 for the left.
     */
    private int stompTick = -1;
    private int stompFoot;
    private int stompCooldown;
    /**
     * Ground point where the stomp lands, fixed when it starts.
     */
    private Vec3 stompAt = Vec3.f_82478_;
    private float fallBefore;

    // --- shared pose ------------------------------------------------------------
    final LexMechPose40 serverPose = new LexMechPose40();
    /**
     * Scratch arrays for world(), which copies the result into a new Vec3 before returning.
     */
    private final float[] tmp3 = new float[3];
    private final double[] tmpW = new double[3];

    /** Client-side rig; null on the server. */
    public final LexMechRig40 rig;
    /**
     * Copied each client tick from f_20919_, the counter that m_6153_ advances during death.
     */
    public int clientDeathTime;

    // --- client effect stamps ---------------------------------------------------
    public float recoilAt = -100f;
    public float sparkAt = -100f;

    // --- test-harness knobs (qa entry points; never call from gameplay) -------
    public LivingEntity qaTarget;
    /**
     * Blocks both salvos and the cannon; qaNoMissiles blocks salvos only.
     */
    public boolean qaHoldFire;
    public boolean qaNoMissiles;
    /**
     * Blocks both the smash and the stomp.
     */
    public boolean qaNoSmash;
    public boolean qaStand;
    /** Overrides the cannon cooldown while nonnegative. */
    public int qaCannonCooldown = -1;
    /**
     * Clears the target on every server tick while set.
     */
    public boolean qaPeaceful;

    /** Walk to a point at normal speed. */
    public void qaWalkTo(double x, double y, double z) {
        m_21573_().m_26519_(x, y, z, 1.0);
    }

    /**
     * Clamps to 1..max health, so a request of 0 leaves the mech at 1 and alive.
     */
    public void qaHealth(float hp) {
        m_21153_(Math.max(1f, Math.min(m_21233_(), hp)));
    }

    /** Tear a group free now; for legs, hip picks a break at the hip. */
    public void qaBreak(int group, boolean hip) {
        // Ignored on the client and for groups outside 0..3.
        if (m_9236_().f_46443_ || group < 0 || group >= 4) return;
        // Seeds the leg tick counters so breakGroup's upper-versus-lower test picks a hip break (1
        // > 0) or a lower break (0 > 1 fails).
        if (group <= 1) {
            int s = group;
            upperTicks[s] = hip ? 1 : 0;
            lowerTicks[s] = hip ? 0 : 1;
        }
        breakGroup(group, null);
    }

    /** Finish a fall at once so the mech lies settled. */
    public void qaSettle() {
        // Only a fallen mech can be settled.
        if (!fallen()) return;
        // The sentinel 100000 stops tickParts from advancing the topple, so no further slam fires,
        // and fillPose caps toppleT at 200.
        toppleTick = 100000;
        // Back-dating the fall by 1000 ticks makes the stored stamps read as an old fall; the
        // slump stamp is back-dated only when both legs are gone.
        int now = (int) m_9236_().m_46467_();
        f_19804_.m_135381_(DATA_FALL_AT, now - 1000);
        if (LexMechParts41.legsLost(broken()) == 2) {
            f_19804_.m_135381_(DATA_SLUMP_AT, now - 1000);
        }
    }

    public float qaDwell(int group) {
        // Dwell grows 2 units per counted tick, so halving it gives counted ticks; for example, 60
        // units gives 30.
        return group < 0 || group >= 4 ? 0 : dwell[group] * 0.5f;
    }

    // ---------------------------------------------------------------------------

    public LexMech40(EntityType<? extends LexMech40> type, Level level) {
        super(type, level);
        m_274367_(2.05f);
        this.f_21364_ = 60;
        this.f_21342_ = new HeavyMoveControl(this);
        this.f_21365_ = new HeavyLookControl(this);
        // Leaves cost nothing (the mech breaks through them); water and fire
        // are avoided, and burning blocks are never entered.
        m_21441_(BlockPathTypes.LEAVES, 0f);
        m_21441_(BlockPathTypes.WATER, 8f);
        m_21441_(BlockPathTypes.DANGER_FIRE, 16f);
        m_21441_(BlockPathTypes.DAMAGE_FIRE, -1f);
        // Only the client builds a rig; server code must not touch it.
        this.rig = level.f_46443_ ? new LexMechRig40() : null;
        // Tubes fire in plain order until the first salvo shuffles them.
        for (int i = 0; i < 8; i++) tubeOrder[i] = i;
    }

    /**
     * Base values for the mob; applyConfig later overwrites three of these attributes from
     * LexMechConfig40 when the mob is spawned.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 400.0D)
                .m_22268_(Attributes.f_22284_, 15.0D)
                .m_22268_(Attributes.f_22285_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.23D)
                .m_22268_(Attributes.f_22277_, 56.0D)
                .m_22268_(Attributes.f_22281_, 14.0D)
                .m_22268_(Attributes.f_22282_, 1.5D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8097_() {
        // Defaults: no target, pod shut, all tubes loaded, empty mask and gauges.
        super.m_8097_();
        f_19804_.m_135372_(DATA_TARGET, -1);
        f_19804_.m_135372_(DATA_POD, (byte) 0);
        f_19804_.m_135372_(DATA_TIPS, (byte) 0xFF);
        f_19804_.m_135372_(DATA_SMASH, -1000);
        f_19804_.m_135372_(DATA_ALERT, (byte) 0);
        f_19804_.m_135372_(DATA_BROKEN, (byte) 0);
        // Stamp sentinel: half of Integer.MIN_VALUE, so that a tick count below 2^30 minus this
        // value still fits in an int.
        f_19804_.m_135372_(DATA_FALL_AT, Integer.MIN_VALUE / 2);
        f_19804_.m_135372_(DATA_SLUMP_AT, Integer.MIN_VALUE / 2);
        f_19804_.m_135372_(DATA_BREAK_AT, Integer.MIN_VALUE / 2);
        f_19804_.m_135372_(DATA_COOKOFF, Integer.MIN_VALUE / 2);
        f_19804_.m_135372_(DATA_DWELL, 0);
        f_19804_.m_135372_(DATA_DEATH_KIND, (byte) 0);
    }

    // --- synced accessors -----------------------------------------------------

    public int broken() { return f_19804_.m_135370_(DATA_BROKEN) & 0xFF; }
    /** Collapsed after losing a leg. */
    public boolean fallen() { return LexMechParts41.fallen(broken()); }
    /** The cannon arm is gone. */
    public boolean armLost() { return (broken() & 0x04) != 0; }
    /** The missile pod is gone. */
    public boolean podLost() { return (broken() & 0x08) != 0; }
    /** Which side the mech fell toward: 0 right, 1 left. */
    public int fallSide() { return (broken() & FALL_LEFT) != 0 ? 1 : 0; }
    /**
     * Raw stamps in world-time ticks; they keep the sentinel until the matching event has
     * happened.
     */
    public int fallAt() { return f_19804_.m_135370_(DATA_FALL_AT); }
    public int slumpAt() { return f_19804_.m_135370_(DATA_SLUMP_AT); }
    public int breakAt() { return f_19804_.m_135370_(DATA_BREAK_AT); }
    public int cookoffAt() { return f_19804_.m_135370_(DATA_COOKOFF); }

    /** 0..1 progress of one group's tear, from the synced packed bytes. */
    public float dwellProgress(int group) {
        // Unsigned shift, then the low byte: a packed 0x00FF8000 gives group 1 a byte of 0x80,
        // that is 128/255 ≈ 0.50, and group 2 a byte of 0xFF, that is 1.0.
        return ((f_19804_.m_135370_(DATA_DWELL) >>> (group * 8)) & 0xFF) / 255f;
    }

    public int deathKind() { return f_19804_.m_135370_(DATA_DEATH_KIND); }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The size follows the synced mask, so both sides switch to FALLEN_SIZE once a leg is
        // gone.
        return fallen() ? FALLEN_SIZE : super.m_6972_(pose);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Only broken-mask changes call m_6210_, since that mask alone decides which size m_6972_
        // returns.
        if (DATA_BROKEN.equals(key)) m_6210_();
    }

    // --- persistence: the wreck and the dwell ----------------------------------
    // Part losses and partial tears are state; they must survive saves and
    // chunk reloads, so a leg you burned off does not regrow.

    @Override
    public void m_7380_(CompoundTag tag) {
        // The mask is written only when it is nonzero; the dwell array is cloned so the tag does
        // not share the live array.
        super.m_7380_(tag);
        int mask = broken();
        if (mask != 0) tag.m_128344_("Broken", (byte) mask);
        tag.m_128385_("Dwell", dwell.clone());
        nbtSaves++;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Masking restores all eight bits from the signed stored byte.
        int mask = tag.m_128445_("Broken") & 0xFF;
        // Load-time stamps are set 1000 ticks before the current game time.
        int now = (int) m_9236_().m_46467_();
        f_19804_.m_135381_(DATA_BROKEN, (byte) mask);
        // A loaded fall counts as finished: toppleTick at 100000 suppresses the slam and lets
        // combatTick attack at once.
        if (LexMechParts41.fallen(mask)) {
            // An old fall: show it already settled.
            f_19804_.m_135381_(DATA_FALL_AT, now - 1000);
            toppleTick = 100000;
            if (LexMechParts41.legsLost(mask) == 2) {
                f_19804_.m_135381_(DATA_SLUMP_AT, now - 1000);
            }
        }
        // Back-dates the break stamp too, so it reads as an old break and not a fresh one.
        if (mask != 0) f_19804_.m_135381_(DATA_BREAK_AT, now - 1000);
        // A missing pod on a living mech restarts the cook-off from 0, so it detonates COOKOFF_LEN
        // ticks after loading and kills the mech.
        if ((mask & 0x08) != 0 && m_21223_() > 0) {
            // A pod lost before saving starts cooking off again.
            f_19804_.m_135381_(DATA_COOKOFF, now);
            cookoffTick = 0;
        }
        int[] d = tag.m_128465_("Dwell");
        // Negative values clamp to 0; entries past index 3 are ignored, and a shorter array leaves
        // the remaining gauges unchanged.
        for (int g = 0; g < 4 && g < d.length; g++) dwell[g] = Math.max(0, d[g]);
        nbtLoads++;
        // Only the mask and the gauges are restored here; weapon timers and leg tick counters keep
        // their field defaults.
        lastLoadedMask = mask;
    }

    @Override
    protected void m_8099_() {
        // Combat takes the top movement priority; stroll and idle look goals fill in below it.
        this.f_21345_.m_25352_(1, new LexMechGoals40.Combat(this));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.6D));
        this.f_21345_.m_25352_(7, new LexMechGoals40.Watch(this));
        this.f_21345_.m_25352_(8, new LexMechGoals40.LookAround(this));
        this.f_21346_.m_25352_(1, new LexMechGoals40.Retaliate(this));
        this.f_21346_.m_25352_(2, new LexMechGoals40.Hunt(this));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Replaces the ground navigation with one whose evaluator treats leaves as open.
        return new MechNavigation(this, level);
    }

    @Override
    protected BodyRotationControl m_7560_() {
        return new HeavyBodyControl(this);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        // Config values are applied before the vanilla spawn setup runs.
        applyConfig();
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    public void applyConfig() {
        m_21051_(Attributes.f_22276_).m_22100_(LexMechConfig40.health());
        m_21051_(Attributes.f_22284_).m_22100_(LexMechConfig40.armor());
        m_21051_(Attributes.f_22279_).m_22100_(LexMechConfig40.speed());
        // Health is reset to the new maximum so a spawned mech starts full whatever health the
        // config sets.
        m_21153_(m_21233_());
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Each side registers in its own set; spawned counts only server-side arrivals.
        if (m_9236_().f_46443_) {
            CLIENT.add(this);
        } else {
            SERVER.add(this);
            spawned++;
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (m_9236_().f_46443_) {
            CLIENT.remove(this);
        } else {
            SERVER.remove(this);
        }
    }

    public static List<LexMech40> serverMechs() {
        // Returns a copy, so callers can iterate while mechs join or leave; the empty case shares
        // an immutable List.of(), so callers must not add to the result.
        return SERVER.isEmpty() ? List.of() : new ArrayList<>(SERVER);
    }

    public static List<LexMech40> clientMechs() {
        return CLIENT.isEmpty() ? List.of() : new ArrayList<>(CLIENT);
    }

    // --- synced state accessors (server writes, client reads) -----------------

    public int targetId() { return f_19804_.m_135370_(DATA_TARGET); }
    /**
     * Client-facing reads of the same synced values that the server writes in m_8107_, the salvo
     * code and startSmash.
     */
    public boolean podOpen() { return f_19804_.m_135370_(DATA_POD) != 0; }
    public int tips() { return f_19804_.m_135370_(DATA_TIPS) & 0xFF; }
    public int smashStart() { return f_19804_.m_135370_(DATA_SMASH); }
    public boolean alert() { return f_19804_.m_135370_(DATA_ALERT) != 0; }

    // --- entity model -----------------------------------------------------------

    @Override
    public float m_6431_(Pose pose, EntityDimensions dims) {
        // lower eyes once fallen
        return dims.f_20378_ < 5f ? 2.4f : 5.15f;
    }

    /**
     * HeavyBodyControl clamps the head to within this many degrees of the body.
     */
    @Override
    public int m_8085_() { return 80; }

    @Override
    public int m_21529_() { return 5; }

    @Override
    public int m_8132_() { return 45; }

    @Override
    public boolean m_6040_() { return true; }

    @Override
    public boolean m_6063_() { return false; }

    @Override
    public boolean m_6573_(Player player) { return false; }

    @Override
    protected float m_6121_() { return 2.0f; }

    // --- sounds: no vanilla hurt, death or step sounds -------------------------
    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    /**
     * Only counting happens here; no sound is played.
     */
    @Override
    protected void m_6677_(DamageSource source) {
        // No hurt sound; only count heat-vision hits against the rest.
        if (source.m_276093_(SolarCombat.HEAT_VISION)) {
            laserHitsSilent++;
        } else {
            otherHitsSilent++;
        }
    }

    @Override
    protected SoundEvent m_5592_() {
        return null;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    @Override
    public AABB m_6921_() {
        return m_20191_().m_82377_(4.5, 1.5, 4.5);
    }

    @Override
    public boolean m_6783_(double distance) {
        // render from up to 160 blocks away
        return distance < 160.0 * 160.0;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Heavy landings thud and raise dust but never hurt the mech.
        if (distance > 2.5f) {
            landings++;
            // Landing effect scale: min(5, 2 + 0.15 × distance), so a 10-block drop gives 3.5 and
            // a drop of 20 blocks or more gives 5.
            m_5496_(LexMechRegistry40.STEP, 2.5f, 0.6f);
            if (!m_9236_().f_46443_) {
                LexMechNet40.send((ServerLevel) m_9236_(), new LexMechNet40.Fx(3,
                        m_19879_(), (float) m_20185_(), (float) m_20186_(), (float) m_20189_(),
                        0, 0, 0, Math.min(5f, 2f + distance * 0.15f), 1, 0, 0, 0, f_19796_.m_188502_()));
            }
        }
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        // Compares a squared distance, so 160 × 160 means 160 blocks; the mech is never considered
        // while m_21532_ holds.
        return !m_21532_() && distance > 160.0 * 160.0;
    }

    // --- damage + teams ----------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        Entity attacker = source.m_7639_();
        // Hits from allies are dropped whole, except damage attributed to the mech itself.
        if (attacker != null && attacker != this && LexMechCombat40.ally(attacker)) return false;
        // Missiles never damage the mech.
        Entity shell = source.m_7640_();
        // Checks the direct entity, so a missile's blast never hurts the mech, whoever launched
        // it.
        if (shell instanceof LexMissile40) return false;
        // The kill-command tag bypasses the cap below.
        boolean killCommand = source.m_269533_(DamageTypeTags.f_268738_);
        // Huge hits other than the kill command are cut down.
        if (!killCommand && amount > 300f) {
            cappedHits++;
            amount = 10f;
        }
        if (source.m_276093_(SolarCombat.HEAT_VISION)) {
            heatHits++;
            // The config factor applies first, and the limb cap below then limits the result.
            amount *= LexMechConfig40.heatFactor();
            // While a limb is being blasted, cap what each heat-vision hit
            // can do to the hull.
            if (!m_9236_().f_46443_ && (f_19797_ - lastLimbTouch) <= 20
                    && blasting(source.m_7639_())) {
                // Per-hit cap equals limbBlastDamage / 20; for example, 40 gives at most 2 per
                // hit.
                float cap = LexMechConfig40.limbBlastDamage() / 20f;
                if (amount > cap) { limbBlastCapped++; amount = cap; }
                lastLimbBlastAmount = amount;
            }
        }
        return super.m_6469_(source, amount);
    }

    /** True while the entity is a player firing a laser blast outside ultimate phase 3. */
    static boolean blasting(Entity e) {
        // Non-players are never blasting; for players, the result comes from the PowerEvents
        // ability state.
        if (e instanceof ServerPlayer p) {
            AbilityStatePacket ab = PowerEvents.abilityState(p);
            return ab.blastTicks() > 0 && ab.ultimatePhase() != 3;
        }
        return false;
    }

    @Override
    protected float m_21161_(DamageSource source, float amount) {
        // Heat vision ignores armor.
        if (source.m_276093_(SolarCombat.HEAT_VISION)) return amount;
        return super.m_21161_(source, amount);
    }

    @Override
    public void m_269138_(DamageSource source) {
        // Stamped as a float tick so client effects can measure time since the hit.
        super.m_269138_(source);
        // Stamp the hit time for the plating spark effect.
        sparkAt = f_19797_;
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Allies are rejected before the vanilla test; m_7307_ and m_6710_ apply the same ally
        // rule.
        if (LexMechCombat40.ally(target)) return false; // never battle our own
        return super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(Entity other) {
        return (other != null && other != this && LexMechCombat40.ally(other)) || super.m_7307_(other);
    }

    @Override
    public void m_6710_(LivingEntity target) {
        // Never lock onto an ally.
        if (target != null && LexMechCombat40.ally(target)) return;
        super.m_6710_(target);
    }

    // --- ticking ------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything after this point is client only: death-time copy, rig, hooks.
        if (!m_9236_().f_46443_) return;
        clientDeathTime = f_20919_;
        rig.tick(this);
        LexMechHooks40.mechTick(this);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // From here on the code is server only; the client returned from m_8119_ before this
        // point.
        if (m_9236_().f_46443_) return;
        if (cannonCooldown > 0) cannonCooldown--;
        if (missileCooldown > 0) missileCooldown--;
        if (smashCooldown > 0) smashCooldown--;
        if (stompCooldown > 0) stompCooldown--;

        // Gauges and the topple and cook-off timers advance before any weapon step, so a break
        // this tick cancels its attack before that attack is stepped.
        tickParts();
        // Decrements only while positive; the step that reaches 0 restores all tubes once.
        if (reloadTimer > 0 && --reloadTimer == 0) {
            f_19804_.m_135381_(DATA_TIPS, (byte) 0xFF);
            m_5496_(LexMechRegistry40.HYDRAULIC, 1f, 1.15f); // reloaded
        }

        if (qaPeaceful && m_5448_() != null) m_6710_(null);
        if (qaStand) m_21573_().m_26573_();

        LivingEntity t = m_5448_();
        // Publishes -1 when there is no target or it is not alive, but alert stays set for any
        // held target.
        f_19804_.m_135381_(DATA_TARGET, t != null && t.m_6084_() ? t.m_19879_() : -1);
        f_19804_.m_135381_(DATA_ALERT, (byte) (t != null ? 1 : 0));

        // Each running attack steps here, separately from combatTick, which only starts attacks.
        if (salvoTick >= 0) tickSalvo(t);
        if (smashTick >= 0) tickSmash();
        if (stompTick >= 0) tickStomp();
        // A burst in progress is dropped once the target is lost or the arm breaks.
        if (burstLeft > 0 && (t == null || !t.m_6084_() || armLost())) burstLeft = 0;
        // Leaves are cleared only while standing.
        if (!fallen()) breakLeaves();
    }

    // --- the dwell: gauges decay, full gauges tear parts off --------------------

    private static int need() {
        // Ticks to break = partBreakSeconds × 20 (at least 4), doubled to match the 2-unit dwell
        // steps; for example, 3 seconds gives 60 ticks and 120 units.
        return Math.max(4, Math.round(LexMechConfig40.partBreakSeconds() * 20f)) * 2;
    }

    private void tickParts() {
        // A dying mech's gauges, topple and cook-off stop advancing.
        if (m_21224_()) return;
        int need = need();
        int packed = 0;
        for (int g = 0; g < 4; g++) {
            // After 10 ticks without a report, a gauge loses 1 unit per tick, half its fill rate;
            // a full 120-unit gauge drains in 120 ticks.
            if (dwell[g] > 0 && f_19797_ - lastTouch[g] > 10) dwell[g]--;
            // Scaled to 0..255 against need: 60 of 120 gives round(127.5) = 128, and overfill
            // clamps at 255.
            packed |= Math.min(255, Math.round(255f * dwell[g] / need)) << (g * 8);
        }
        f_19804_.m_135381_(DATA_DWELL, packed);
        // The toppling hull hits the ground 18 ticks after the fall starts.
        if (fallen() && toppleTick < 100000 && ++toppleTick == 18) {
            toppleSlams++;
            slamShockwave((ServerLevel) m_9236_(), 4.5);
        }
        // The pod detonates 30 ticks after it starts cooking off.
        if (cookoffTick >= 0 && ++cookoffTick >= COOKOFF_LEN) {
            cookoffTick = -1;
            blowUp(true);
        }
    }

    /**
     * Checks a player's report that their laser rests on a mech part and, if
     * it holds up, applies it to that mech.
     */
    static void onDwell(ServerPlayer p, int mechId, int part,
                        float lx, float ly, float lz) {
        // Checks run in order; the first failing check sets the reason and the report is dropped.
        dwellPackets++;
        String why = null;
        LexMech40 m = null;
        if (!p.m_6084_() || p.m_5833_() || !PowerEvents.hasSuit(p)) {
            why = "not a suited player";
        } else if (!blasting(p)) {
            why = "no Laser Blast";
        } else if (!(p.m_284548_().m_6815_(mechId) instanceof LexMech40 mm) || !mm.m_6084_() || mm.m_21224_()) {
            why = "no live mech";
        } else if (part < 0 || part >= LexMechGeo40.PARTS.size()
                || LexMechParts41.group(part) < 0) {
            why = "not a destroyable part";
        } else if (!Float.isFinite(lx) || !Float.isFinite(ly) || !Float.isFinite(lz)
                || Math.abs(lx) > 80f || Math.abs(ly) > 80f || Math.abs(lz) > 80f) {
            why = "bad point";
        } else {
            m = mm;
            Vec3 eye = p.m_146892_();
            // Squared eye-to-mech distance; the limit is 44 blocks.
            if (eye.m_82557_(m.m_20182_()) > 44.0 * 44.0) {
                why = "too far";
            } else {
                // Converts the reported local point to world space using the full pose, damage
                // state included.
                Vec3 w = m.world(m.fullPose(), part,
                        new float[]{lx, ly, lz});
                Vec3 look = p.m_20154_();
                // The point must lie close to the player's view ray, ahead
                // of them.
                double along = w.m_82546_(eye).m_82526_(look);
                Vec3 closest = eye.m_82549_(look.m_82490_(along));
                // Allows up to 1 block behind the eye and up to 40 ahead.
                if (along < -1.0 || along > 40.0) {
                    why = "behind the beam";
                } else if (closest.m_82557_(w) > 2.6 * 2.6) {
                    why = String.format("off the beam (%.2f)", Math.sqrt(closest.m_82557_(w)));
                }
            }
        }
        if (why != null) {
            dwellRejected++;
            lastDwellReject = why;
            return;
        }
        // Only a report that passes every check reaches the mech.
        m.blastTouch(p, part, lx, ly, lz);
    }

    private void blastTouch(ServerPlayer by, int part,
                            float lx, float ly, float lz) {
        int g = LexMechParts41.group(part);
        // Already-broken groups and a dying mech ignore reports.
        if (g < 0 || LexMechParts41.broken(broken(), g) || m_21224_()) return;
        // Touch data is recorded for every accepted report, so decay pauses and the tear point
        // tracks the beam even when no dwell is added this tick.
        lastLimbTouch = f_19797_;
        lastTouch[g] = f_19797_;
        touchPart[g] = part;
        touchAt[g][0] = lx; touchAt[g][1] = ly; touchAt[g][2] = lz;
        lastBlaster = by.m_20148_();
        // One counted unit per tick per group: the client packet rate must
        // not be able to speed the tear.
        if (lastCounted[g] == f_19797_) return;
        lastCounted[g] = f_19797_;
        dwellCounted++;
        // Each counted tick adds 2 units, which need() already doubles for.
        dwell[g] += 2;
        if (g == 0 || g == 1) {
            // Only the leg groups keep upper and lower tallies.
            if (LexMechParts41.UPPER[part]) upperTicks[g]++; else lowerTicks[g]++;
        }
        // The gauge crossing need() tears the group off within the same call.
        if (dwell[g] >= need()) breakGroup(g, by);
    }

    private void breakGroup(int g, ServerPlayer by) {
        int mask = broken();
        int bit = LexMechParts41.bit(g);
        // Does nothing if the bit is already set or the level is not a server level.
        if ((mask & bit) != 0 || !(m_9236_() instanceof ServerLevel level)) return;
        int now = (int) level.m_46467_();
        boolean hip = false;
        LexMechPose40 pose = fullPose();
        // Prefers the last touched part and point; otherwise LexMechParts41.joint gives the part
        // index in j[0] and the local point in j[1..3].
        int part = touchPart[g] >= 0 ? touchPart[g] : -1;
        float[] local = touchAt[g];
        if (part < 0) {
            float[] j = LexMechParts41.joint(g, false);
            part = (int) j[0];
            local = new float[]{j[1], j[2], j[3]};
        }
        Vec3 at = world(pose, part, local);

        if (g == 0 || g == 1) {
            // A leg burned mostly from above parts at the hip.
            int s = g == 0 ? 0 : 1;
            // Ties go to a lower break; only more upper ticks than lower ticks gives a hip break.
            hip = upperTicks[s] > lowerTicks[s];
            // Hip bit 0x10 for the right leg, 0x20 for the left.
            if (hip) mask |= s == 0 ? 0x10 : 0x20;
            // The test reads the mask before this leg's bit is added, so it is true only for the
            // first lost leg.
            if (!LexMechParts41.fallen(mask)) {
                // First leg lost: the mech topples.
                f_19804_.m_135381_(DATA_FALL_AT, now);
                if (s == 1) mask |= FALL_LEFT;
                toppleTick = 0;
                topples++;
                level.m_6263_(null, m_20185_(), m_20186_() + 2.0, m_20189_(),
                        LexMechRegistry40.TOPPLE, SoundSource.HOSTILE, 4f, 1f);
            } else {
                // Second leg lost: the hull slumps.
                f_19804_.m_135381_(DATA_SLUMP_AT, now);
            }
            // Navigation stops and any stomp or smash in progress is cancelled; the leg tallies
            // reset.
            m_21573_().m_26573_();
            stompTick = -1; // a dead leg cannot stomp
            smashTick = -1;
            upperTicks[s] = 0; lowerTicks[s] = 0;
        } else if (g == 2) {
            burstLeft = 0; // the cannon arm is gone
        } else {
            // Pod lost: it starts cooking off.
            salvoTick = -1;
            f_19804_.m_135381_(DATA_POD, (byte) 0);
            f_19804_.m_135381_(DATA_COOKOFF, now);
            cookoffTick = 0;
            cookoffs++;
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    LexMechRegistry40.COOKOFF, SoundSource.HOSTILE, 3.5f, 1f);
        }

        // The group bit is added only after the leg branch has used the pre-break mask.
        mask |= bit;
        // The torn part is pushed out from the body, away from its centre.
        Vec3 centre = m_20182_().m_82520_(0, fallen() ? 1.6 : 3.6, 0);
        Vec3 out = new Vec3(
                at.f_82479_ - centre.f_82479_, 0, at.f_82481_ - centre.f_82481_);
        // When the tear point sits above the centre, the push falls back to a direction from the
        // body yaw plus 90 degrees.
        out = out.m_82556_() < 1e-4 ? Vec3.m_82498_(0, f_20883_ + 90f)
                : out.m_82541_();
        // Push is 0.22 outward plus 0.3 upward, or 0.5 upward for the pod.
        Vec3 push = out.m_82490_(0.22)
                .m_82520_(0, g == 3 ? 0.5 : 0.3, 0);
        // Effect kind 5 carries the group in its low bits, with 0x10 added for a hip break.
        LexMechNet40.send(level, new LexMechNet40.Fx(5, m_19879_(),
                (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_,
                local[0], local[1], local[2], part, g | (hip ? 0x10 : 0),
                (float) push.f_82479_, (float) push.f_82480_, (float) push.f_82481_,
                f_19796_.m_188502_()));
        LexMechCombat40.blast(level, this, this, at, 2.4, 6f, 0f, 0.7, 0f, LexMechRegistry40.MISSILE_BLAST);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, LexMechRegistry40.EXPLOSION,
                SoundSource.HOSTILE, 3.0f, 1.08f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, LexMechRegistry40.TEAR,
                SoundSource.HOSTILE, 2.6f, 1f);
        // The break stamp is written before the mask, and the group's gauge returns to 0.
        f_19804_.m_135381_(DATA_BREAK_AT, now);
        f_19804_.m_135381_(DATA_BROKEN, (byte) mask);
        dwell[g] = 0;
        partBreaks[g]++;
        lastBreakGroup = g;
        lastBreakHip = hip;
    }

    /** Pod detonation; with kill set it also finishes the mech. */
    private void blowUp(boolean kill) {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // The blast centre is 6 units below the pod origin in the closed-pod weapon pose.
        Vec3 c = world(weaponPose(0f), LexMechGeo40.POD,
                new float[]{0f, -6f, 0f}); // inside the pod
        // Block power only when the config allows block damage, capped at 5: a power of 1.5 gives
        // 3, and 4 gives 5.
        float power = LexMechConfig40.missileBlockDamage()
                ? Math.min(5f, LexMechConfig40.missileBlockPower() * 2f) : 0f;
        LexMechNet40.send(level, new LexMechNet40.Fx(7, m_19879_(),
                (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_,
                0, 0, 0, 8f, fallen() ? 1 : 0, 0, 0, 0, f_19796_.m_188502_()));
        // Blast damage is 2.5 times the configured missile damage.
        LexMechCombat40.blast(level, this, this, c, 8.0, LexMechConfig40.missileDamage() * 2.5f, 0f, 2.4, power,
                LexMechRegistry40.MISSILE_BLAST);
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, LexMechRegistry40.BLOWUP,
                SoundSource.HOSTILE, 6f, 1f);
        // Marks a cook-off death so m_6153_ takes the fast break-up path.
        f_19804_.m_135381_(DATA_DEATH_KIND, (byte) DEATH_COOKOFF);
        cookoffDeaths++;
        if (kill) {
            // Credits the kill to the last blaster if that player is online; otherwise the mech
            // itself is the damage source.
            ServerPlayer killer = lastBlaster != null
                    ? level.m_7654_().m_6846_().m_11259_(lastBlaster) : null;
            DamageSource src = killer != null ? SolarCombat.laserDamageSource(killer)
                    : m_269291_().m_269036_(this, this);
            // Health is zeroed before m_6667_ so the mech is dead when the death handling runs.
            m_21153_(0f);
            m_6667_(src);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Server only, and only while the mech is neither removed nor already flagged by f_20890_.
        if (!m_9236_().f_46443_ && !m_213877_() && !f_20890_) {
            // Death during a cook-off detonates at once without another kill, since the mech is
            // already dying.
            if (cookoffTick >= 0 && deathKind() != DEATH_COOKOFF) {
                cookoffTick = -1; // killed while the pod was cooking off
                blowUp(false);
            } else if (deathKind() != DEATH_COOKOFF && fallen()) {
                fallenDeaths++;
            }
        }
        super.m_6667_(source);
    }

    // --- foot stomp -------------------------------------------------------------

    private void startStomp(LivingEntity t) {
        ServerLevel level = (ServerLevel) m_9236_();
        // Forward is (-sin yaw, cos yaw) and the hip axis is (-cos yaw, -sin yaw), from the body
        // yaw.
        double yaw = Math.toRadians(f_20883_);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // hip axis (yaw - 90): (-cos, -sin)
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double ox = t.m_20185_() - m_20185_(), oz = t.m_20189_() - m_20189_();
        // The target offset is split into forward and sideways components in the mech's frame.
        double along = ox * fx + oz * fz;
        double side = ox * rx + oz * rz;
        // A target on the non-negative side gets the right foot; for example, side 1 picks foot 0
        // with its hip at +1.125.
        int foot = side >= 0 ? 0 : 1; // right hip at +1.125, left at -1.125
        double hip = (foot == 0 ? 1 : -1) * 1.125;
        // Plant where THEY are, clamped to a real reach of the foot.
        along = Mth.m_14008_(along, -0.4, 2.3);
        // Clamps along to -0.4..2.3 and side to within 1.1 of the hip: the right foot lands
        // between 0.025 and 2.225, and an along of 3 becomes 2.3.
        side = Mth.m_14008_(side, hip - 1.1, hip + 1.1);
        double px = m_20185_() + fx * along + rx * side;
        double pz = m_20189_() + fz * along + rz * side;
        // The ground under the foot: clip straight down.
        ClipContext cc =
                new ClipContext(
                        new Vec3(px, m_20186_() + 2, pz),
                        new Vec3(px, m_20186_() - 3, pz),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this);
        // A downward ray from 2 above to 3 below; with no hit, the foot uses the mech's own y.
        BlockHitResult down = level.m_45547_(cc);
        double py = down.m_6662_() == HitResult.Type.MISS
                ? m_20186_() : down.m_82450_().f_82480_;
        stompAt = new Vec3(px, py, pz);
        stompFoot = foot;
        stompTick = 0;
        stomps++;
        m_5496_(LexMechRegistry40.HYDRAULIC, 1.6f, 0.8f);
        // Effect kind 6 sends the impact tick and foot so the client can animate the stomp.
        LexMechNet40.send(level, new LexMechNet40.Fx(6, m_19879_(),
                (float) px, (float) py, (float) pz, 0, 0, 0, STOMP_IMPACT, foot, 0, 0, 0,
                f_19796_.m_188502_()));
    }

    private void tickStomp() {
        stompTick++;
        // The hit happens once, on tick STOMP_IMPACT.
        if (stompTick == STOMP_IMPACT) {
            ServerLevel level = (ServerLevel) m_9236_();
            Vec3 at = stompAt;
            // The change in LexMechCombat40.blastHits over the call counts this stomp's victims.
            int before = LexMechCombat40.blastHits;
            LexMechCombat40.blast(level, this, this, at.m_82520_(0, 0.5, 0), 2.6,
                    LexMechConfig40.stompDamage(), 0f, 1.3, 0f, LexMechRegistry40.STOMP);
            stompHits += LexMechCombat40.blastHits - before;
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, LexMechRegistry40.SMASH,
                    SoundSource.HOSTILE, 2.4f, 1.15f);
            LexMechNet40.send(level, new LexMechNet40.Fx(3, m_19879_(),
                    (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_, 0, 0, 0,
                    2.6f, 2, 0, 0, 0, f_19796_.m_188502_()));
        }
        // At STOMP_LEN the stomp ends and the cooldown becomes 36..59 ticks.
        if (stompTick >= STOMP_LEN) {
            stompTick = -1;
            stompCooldown = 36 + f_19796_.m_188503_(24);
        }
    }

    /** Missiles are for players, tough targets and crowds. */
    private boolean wantsMissiles(LivingEntity t) {
        // Players, targets with max health of at least 40, or targets with at least 3 monsters
        // within 4 blocks.
        if (t instanceof Player) return true;
        if (t.m_21233_() >= 40f) return true;
        return LexMechCombat40.monstersNear(t, 4.0) >= 3;
    }

    /**
     * The chassis plows through a canopy: leaves it is pushing against are
     * broken (up to 24 per pass), when mob griefing allows it.
     */
    private void breakLeaves() {
        // Runs only when f_19862_ is set and only on even ticks.
        if (!f_19862_ || (f_19797_ & 1) != 0) return;
        if (!ForgeEventFactory.getMobGriefingEvent(m_9236_(), this)) return;
        // Scans a box widened by 0.35 horizontally, from 0.6 above its bottom to 0.5 above its
        // top.
        AABB box = m_20191_().m_82377_(0.35, 0, 0.35);
        int broken = 0;
        for (BlockPos pos : BlockPos.m_121976_(
                Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_ + 0.6),
                Mth.m_14107_(box.f_82290_), Mth.m_14107_(box.f_82291_),
                Mth.m_14107_(box.f_82292_ + 0.5), Mth.m_14107_(box.f_82293_))) {
            BlockState s = m_9236_().m_8055_(pos);
            // The cap is checked before the destroy call, so no more than 24 blocks are broken per
            // pass; only successful destroys count.
            if (s.m_60734_() instanceof LeavesBlock
                    && broken < 24 && m_9236_().m_46953_(pos, true, this)) {
                broken++;
            }
        }
        leavesBroken += broken;
    }

    /** Server pose for weapon points, solved without the damage state. */
    LexMechPose40 weaponPose(float podOpen) {
        // Solved without damage state, so weapon points stay where an intact mech would hold them.
        LexMechPose40 p = serverPose;
        fillPose(p, podOpen);
        p.solve(false);
        return p;
    }

    /** Full pose including the damage state, for hit points and effects. */
    LexMechPose40 fullPose() {
        LexMechPose40 p = serverPose;
        // The pod opening follows the synced pod flag, and the damage state is included in the
        // solve.
        fillPose(p, podOpen() ? 1f : 0f);
        p.solve(true);
        return p;
    }

    private void fillPose(LexMechPose40 p, float podOpen) {
        // Resets to standing before each fill, so nothing from a previous solve remains.
        p.standing();
        // f_20885_ minus f_20883_, wrapped to ±180 degrees, then converted to radians.
        p.torsoYaw = Mth.m_14177_(f_20885_ - f_20883_) * 0.017453292F;
        p.aimPitch = m_146909_() * 0.017453292F;
        LivingEntity t = m_5448_();
        // Toe-in aims at the target's mid-height; with no target the aim yaw is 0, and aim
        // distance and eye keep the values standing() set.
        p.aimYaw = t != null ? cannonToeIn(t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0)) : 0f;
        if (t != null) {
            p.aimDist = lookDistance(m_20185_(), m_20186_(), m_20189_(), t.m_20182_(), t.m_20206_());
            p.aimEye = m_20192_();
        }
        p.podOpen = podOpen;
        int mask = broken();
        p.wreck = mask;
        if (LexMechParts41.fallen(mask)) {
            // toppleT is capped at 200, so the sentinel 100000 poses as fully fallen; slumpT is
            // always 200 once both legs are gone.
            p.toppleT = Math.min(toppleTick, 200);
            p.fallSide = fallSide();
            if (LexMechParts41.legsLost(mask) == 2) p.slumpT = 200f;
        }
    }

    /**
     * Inward yaw that turns the offset cannon toward the aim point; zero when
     * the point is closer than 3 blocks horizontally.
     */
    public float cannonToeIn(Vec3 aim) {
        double dx = aim.f_82479_ - m_20185_();
        double dz = aim.f_82481_ - m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // atan2(1.7, dist): 10 blocks gives about 0.17 rad (9.6°), 3 blocks about 0.52 rad
        // (29.5°), and below 3 blocks 0.
        if (dist < 3.0) return 0f;
        return (float) Math.atan2(1.7, dist);
    }

    /** Distance from the eye to a point 0.55 up a target of height h. */
    public float lookDistance(double x, double y, double z, Vec3 at, double h) {
        double dx = at.f_82479_ - x;
        // Vertical offset runs from the eye height (m_20192_) to 0.55 of h above the point.
        double dy = at.f_82480_ + h * 0.55 - (y + m_20192_());
        double dz = at.f_82481_ - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    Vec3 world(LexMechPose40 p, int part, float[] local) {
        // Uses the tmp3 and tmpW scratch arrays, so calls must not overlap; the body yaw f_20883_
        // and scale 1.0 place the model in the world.
        p.toModel(part, local[0], local[1], local[2], tmp3);
        LexMechPose40.modelToWorld(tmp3[0], tmp3[1], tmp3[2],
                m_20185_(), m_20186_(), m_20189_(), f_20883_, 1.0, tmpW);
        return new Vec3(tmpW[0], tmpW[1], tmpW[2]);
    }

    /** World muzzle point for VFX and impacts (server side). */
    public Vec3 muzzle() {
        return world(weaponPose(podOpen() ? 1f : 0f), LexMechGeo40.BARREL, LexMechGeo40.MUZZLE);
    }

    // --- combat brain ---------------------------------------------------------------

    void combatTick(LivingEntity t) {
        double dx = t.m_20185_() - m_20185_();
        double dz = t.m_20189_() - m_20189_();
        // Horizontal distance only; height gaps are checked separately.
        double dist = Math.sqrt(dx * dx + dz * dz);
        boolean see = m_21574_().m_148306_(t);
        // Look at the target's chest.
        Vec3 aim = t.m_20182_().m_82520_(0, t.m_20206_() * 0.55, 0);
        m_21563_().m_24950_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 4.5f, 4f);
        lastTargetKind = LexMechCombat40.superman(t) ? "superman"
                : t instanceof Player ? "player" : t.m_6095_().m_147048_();
        boolean down = fallen();
        // No attacks while the hull is still toppling.
        boolean falling = down && toppleTick < 36;
        boolean cannonOk = !armLost();
        // The pod is usable only while intact and not cooking off.
        boolean podOk = !podLost() && cookoffTick < 0;

        // Only one attack runs at a time.
        if (!falling && smashTick < 0 && salvoTick < 0 && stompTick < 0) {
            // Claw reach, shorter once fallen.
            double reach = down ? 5.2 : SMASH_RANGE;
            boolean close = dist < reach + t.m_20205_() * 0.5
                    && Math.abs(t.m_20186_() - m_20186_()) < 4.0;
            // yawErr measures the head yaw and bodyErr the body yaw against the target bearing.
            float yawErr = Math.abs(Mth.m_14177_(yawTo(t) - f_20885_));
            float bodyErr = Math.abs(Mth.m_14177_(yawTo(t) - f_20883_));
            // Stomp a target under the hull while standing and roughly
            // facing it.
            boolean stompable = !down && stompCooldown <= 0 && !qaNoSmash
                    && dist < STOMP_RANGE + t.m_20205_() * 0.5
                    && Math.abs(t.m_20186_() - m_20186_()) < 2.5
                    && bodyErr < 75f;
            // Stomp beats smash when the target is within 3.2 blocks or the smash is cooling down;
            // a target at 4 blocks with the smash ready gets the smash.
            if (stompable && (dist < 3.2 || smashCooldown > 0)) {
                startStomp(t);
            } else if (close && smashCooldown <= 0 && !qaNoSmash && yawErr < 35f) {
                startSmash();
            } else if (podOk && missileCooldown <= 0 && !qaNoMissiles && !qaHoldFire && see
                    && dist >= 9 && dist <= 64 && wantsMissiles(t)) {
                startSalvo();
                if (down) fallenSalvos++;
            } else if (cannonOk && !qaHoldFire && see) {
                // The cannon is the fallback, and it only fires when the earlier choices did not
                // apply.
                cannon(t, dist, yawErr);
            }
        }

        // Movement: a fallen mech only turns; during a smash or stomp (or the
        // stand test) it stands still and turns.
        if (down) {
            // A fallen mech stops all movement and only turns, at 1.1 degrees per tick, once the
            // topple is over.
            m_21573_().m_26573_();
            m_21566_().m_24988_(0, 0);
            m_21564_(0);
            m_21570_(0);
            if (!falling) turnBodyTo(t, 1.1f);
            return;
        }
        // Smash, stomp and the stand test keep the mech still while it turns at up to 2.5 degrees
        // per tick.
        if (qaStand || smashTick >= 0 || stompTick >= 0) {
            m_21573_().m_26573_();
            m_21566_().m_24988_(0, 0);
            turnBodyTo(t, 2.5f);
            return;
        }
        if (!cannonOk) {
            // Without the cannon, close in for melee and face the target once
            // in reach.
            if (!see || dist > 2.6 + t.m_20205_() * 0.5) {
                // Without the cannon, the mech repaths every 10 ticks or when navigation is done,
                // until within 2.6 plus half the target's width.
                if (f_19797_ % 10 == 0 || m_21573_().m_26571_())
                    m_21573_().m_5624_(t, 1.0);
            } else {
                m_21573_().m_26573_();
                m_21566_().m_24988_(0, 0);
                turnBodyTo(t, 3.0f);
            }
            return;
        }
        // Unseen or beyond 36 blocks, the mech chases, repathing every 15 ticks or when navigation
        // is done.
        if (!see || dist > 36) {
            if (f_19797_ % 15 == 0 || m_21573_().m_26571_())
                m_21573_().m_5624_(t, 1.0);
            return;
        }

        // In sight: keep facing the target.
        if (dist < 13 && dist > 7.5) {
            // back off slowly while drifting sideways
            m_21573_().m_26573_();
            turnBodyTo(t, 2.5f);
            m_21566_().m_24988_(-0.55f, 0.12f * strafeDir);
        } else {
            m_21573_().m_26573_();
            turnBodyTo(t, 2.5f);
            // Sidestep, picking a new direction (or none) every few seconds.
            if (--strafeTimer <= 0) {
                // A new strafe choice every 50..109 ticks: -1 half the time, otherwise 1 or 0 with
                // equal odds.
                strafeTimer = 50 + f_19796_.m_188503_(60);
                strafeDir = f_19796_.m_188501_() < 0.5f ? -1f
                        : (f_19796_.m_188501_() < 0.5f ? 1f : 0f);
            }
            m_21566_().m_24988_(0, 0.28f * strafeDir);
        }
    }

    float yawTo(Entity t) {
        // Bearing in degrees, shifted by -90 so that a target due +z gives 0 (90 - 90).
        return (float) (Mth.m_14136_(t.m_20189_() - m_20189_(), t.m_20185_() - m_20185_())
                * 57.2957763671875) - 90f;
    }

    private void turnBodyTo(Entity t, float maxDeg) {
        float want = yawTo(t);
        // Rotates the yaw toward the target by at most maxDeg per call.
        float yaw = Mth.m_14148_(m_146908_(), want, maxDeg);
        m_146922_(yaw);
    }

    // --- weapons ---------------------------------------------------------------

    private void cannon(LivingEntity t, double dist, float yawErr) {
        if (burstLeft <= 0) {
            // Pitch needed to reach 0.55 of the target's height from m_20188_, over the horizontal
            // distance.
            float pitchWant = (float) (-Math.atan2(
                    t.m_20186_() + t.m_20206_() * 0.55 - m_20188_(), dist) * 57.2957763671875);
            // A burst starts only within 7 degrees of yaw and 8 of pitch, with the cooldown done.
            boolean aimed = yawErr < 7f
                    && Math.abs(Mth.m_14177_(pitchWant - m_146909_())) < 8f;
            if (cannonCooldown <= 0 && aimed && dist <= RANGE_MAX + 16) {
                burstLeft = LexMechConfig40.cannonBurst();
                burstTimer = 0;
                bursts++;
            }
            return;
        }
        // One round every 3 ticks.
        if (--burstTimer > 0) return;
        burstTimer = 3;
        fireRound(t);
        // After the last round the cooldown is the configured value plus 0..11, unless
        // qaCannonCooldown overrides it.
        if (--burstLeft <= 0) {
            cannonCooldown = qaCannonCooldown >= 0 ? qaCannonCooldown
                : LexMechConfig40.cannonCooldown() + f_19796_.m_188503_(12);
        }
    }

    private void fireRound(LivingEntity t) {
        ServerLevel level = (ServerLevel) m_9236_();
        Vec3 from = muzzle();
        // Aims at 0.62 of the target's height, led by its velocity scaled by 2 horizontally and
        // 0.5 vertically.
        Vec3 aim = t.m_20182_().m_82520_(0, t.m_20206_() * 0.62, 0)
                .m_82549_(t.m_20184_().m_82542_(2, 0.5, 2)); // lead a runner
        Vec3 dir = aim.m_82546_(from).m_82541_();
        // Spread is 1.6 degrees, or 2.8 when the target's horizontal speed squared exceeds 0.01.
        double spread = Math.toRadians(1.6 + (t.m_20184_().m_165925_() > 0.01 ? 1.2 : 0));
        dir = jitter(dir, spread);
        Vec3 end = from.m_82549_(dir.m_82490_(72));
        BlockHitResult bh = level.m_45547_(
                new ClipContext(from, end,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this));
        // The shell ray runs up to 72 blocks and stops at the first colliding block.
        Vec3 stop = bh.m_6662_() == HitResult.Type.MISS
                ? end : bh.m_82450_();
        // Nearest body on the line: plain entities by their boxes, supermen
        // against their body geometry.
        Entity hit = null;
        Vec3 at = null;
        LexMechHeroBody40.Hit body = null;
        double nearest = Double.MAX_VALUE;
        // Candidates lie in the box from muzzle to stop grown by 1, excluding allies, missiles and
        // entities that fail m_6087_.
        for (Entity e : level.m_6249_(this,
                new AABB(from, stop).m_82400_(1.0),
                e -> e.m_6084_() && e.m_6087_() && !LexMechCombat40.ally(e)
                        && !(e instanceof LexMissile40))) {
            // Supermen are tested against their body geometry; crossing only their box is counted
            // and skipped.
            if (e instanceof LivingEntity le && LexMechCombat40.superman(le)) {
                LexMechHeroBody40.Hit h = LexMechHeroBody40.cast(le, from, stop);
                if (h == null) {
                    // Crossed the box but missed the body.
                    if (e.m_20191_().m_82371_(from, stop).isPresent()) bodyMisses++;
                    continue;
                }
                if (h.t < nearest) {
                    nearest = h.t;
                    hit = e;
                    at = h.point;
                    body = h;
                }
            } else {
                AABB box = e.m_20191_();
                // When the muzzle starts inside a box, the hit point is the muzzle itself.
                Optional<Vec3> c = box.m_82390_(from)
                        ? Optional.of(from) : box.m_82371_(from, stop);
                if (c.isPresent() && from.m_82554_(c.get()) < nearest) {
                    nearest = from.m_82554_(c.get());
                    hit = e;
                    at = c.get();
                    body = null;
                }
            }
        }
        shots++;
        if (fallen()) fallenShots++;
        lastShotDistance = from.m_82554_(t.m_20182_());
        m_5496_(LexMechRegistry40.CANNON_FIRE, 3f, 0.92f + f_19796_.m_188501_() * 0.12f);
        int seed = f_19796_.m_188502_();
        if (hit != null) {
            Vec3 rel = at.m_82546_(hit.m_20182_());
            // A hero hit deals no damage: the shell is reflected and only effects are sent.
            if (body != null) {
                // The shell bounces off the hero: reflect it around the
                // struck face's normal, with some scatter.
                ricochets++;
                ricochetParts[body.part]++;
                lastRicochetPart = body.part;
                Vec3 n = LexMechHeroBody40.normalToWorld(
                        (LivingEntity) hit, body.part, body.face);
                // Reflection r = d - 2(d·n)n: d (0,0,1) on normal (0,0,-1) gives (0,0,-1), then 22
                // degrees of scatter.
                Vec3 r = dir.m_82546_(n.m_82490_(2 * dir.m_82526_(n)));
                r = jitter(r.m_82541_(), Math.toRadians(22));
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, LexMechRegistry40.RICOCHET,
                        SoundSource.HOSTILE, 0.9f,
                        0.9f + f_19796_.m_188501_() * 0.3f);
                LexMechNet40.send(level, new LexMechNet40.Fx(1,
                        m_19879_(), (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_,
                        body.right, body.up, body.forward,
                        body.part * 8 + body.face, 3,
                        (float) r.f_82479_, (float) r.f_82480_, (float) r.f_82481_, hit.m_19879_()));
                return;
            } else {
                // Other entities take the configured cannon damage plus a small blast at the hit
                // point.
                shotHits++;
                hit.m_6469_(LexMechCombat40.source(level, LexMechRegistry40.CANNON, this, this),
                        LexMechConfig40.cannonDamage());
                LexMechCombat40.blast(level, this, this, at, 1.6, 2.0f, 0f, 0.35, 0f,
                        LexMechRegistry40.CANNON);
                LexMechNet40.send(level, new LexMechNet40.Fx(1,
                        m_19879_(), (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_,
                        (float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_, 0, 2,
                        (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_, hit.m_19879_()));
                return;
            }
        }
        // Kind 0 is a miss and kind 1 a block hit; for kind 1, state carries Block.m_49956_ of the
        // struck block.
        int kind = bh.m_6662_() == HitResult.Type.MISS ? 0 : 1;
        float state = 0;
        if (kind == 1) {
            state = Block.m_49956_(
                    level.m_8055_(bh.m_82425_()));
            LexMechCombat40.blast(level, this, this, stop, 1.6, 2.0f, 0f, 0.35, 0f, LexMechRegistry40.CANNON);
        }
        LexMechNet40.send(level, new LexMechNet40.Fx(1, m_19879_(),
                (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_,
                (float) stop.f_82479_, (float) stop.f_82480_, (float) stop.f_82481_,
                state, kind, (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_, seed));
    }

    private Vec3 jitter(Vec3 d, double rad) {
        // The helper axis is +y unless d is nearly vertical, so the cross products never
        // degenerate.
        Vec3 a = Math.abs(d.f_82480_) < 0.95
                ? new Vec3(0, 1, 0)
                : new Vec3(1, 0, 0);
        Vec3 u = d.m_82537_(a).m_82541_();
        Vec3 v = d.m_82537_(u).m_82541_();
        // Scaling by sqrt of a uniform draw spreads points evenly over the disc; a radius of 1.6
        // degrees deflects by at most about 1.6 degrees.
        double r = rad * Math.sqrt(f_19796_.m_188500_());
        double th = f_19796_.m_188500_() * Math.PI * 2;
        return d.m_82549_(u.m_82490_(Math.cos(th) * r)).m_82549_(v.m_82490_(Math.sin(th) * r)).m_82541_();
    }

    // --- missile salvo -----------------------------------------------------------

    private void startSalvo() {
        int size = LexMechConfig40.salvo();
        // at most 24 missiles alive nearby
        List<LexMissile40> live = m_9236_().m_45976_(LexMissile40.class,
                m_20191_().m_82400_(128));
        // Size is the smallest of the config value, 24 minus missiles near the mech, and loaded
        // tubes: 6, 20 live and 3 loaded give 3.
        size = Math.min(size, Math.max(0, 24 - live.size()));
        size = Math.min(size, Integer.bitCount(tips()));
        // With nothing to fire, the mech retries after 60 ticks.
        if (size < 1) {
            missileCooldown = 60;
            return;
        }
        salvoTick = 0;
        salvoSize = size;
        salvoFired = 0;
        // shuffle the firing order so the volley looks rippled, not numbered
        for (int i = 7; i > 0; i--) {
            int j = f_19796_.m_188503_(i + 1);
            int s = tubeOrder[i];
            tubeOrder[i] = tubeOrder[j];
            tubeOrder[j] = s;
        }
        f_19804_.m_135381_(DATA_POD, (byte) 1);
        m_5496_(LexMechRegistry40.HYDRAULIC, 1.5f, 0.9f);
        salvos++;
        lastSalvoSize = size;
    }

    private void tickSalvo(LivingEntity t) {
        salvoTick++;
        // The first launch comes at tick 16, then one every 4 ticks.
        int first = 16;
        int gap = 4;
        if (salvoFired < salvoSize && salvoTick >= first && (salvoTick - first) % gap == 0) {
            // next loaded tube in firing order
            int tube = -1;
            int mask = tips();
            // Takes the first loaded tube in the shuffled order.
            for (int i = 0; i < 8 && tube < 0; i++) {
                if ((mask & (1 << tubeOrder[i])) != 0) tube = tubeOrder[i];
            }
            if (tube >= 0 && t != null && t.m_6084_()) {
                launch(tube, t);
                f_19804_.m_135381_(DATA_TIPS, (byte) (mask & ~(1 << tube)));
            }
            // The slot is used up even when no tube is loaded or the target has died, so the salvo
            // still ends on time.
            salvoFired++;
        }
        // The salvo ends 14 ticks after the last slot: size 4 gives 16 + 16 + 14 = 46.
        int end = first + gap * salvoSize + 14;
        if (salvoTick >= end) {
            salvoTick = -1;
            f_19804_.m_135381_(DATA_POD, (byte) 0);
            m_5496_(LexMechRegistry40.HYDRAULIC, 1.3f, 1.0f);
            missileCooldown = LexMechConfig40.missileCooldown() + f_19796_.m_188503_(60);
            // The reload finishes 40 ticks before the missile cooldown ends, but never sooner than
            // 40 ticks; a cooldown of 100 gives a reload of 60.
            reloadTimer = Math.max(40, missileCooldown - 40);
            cannonCooldown = Math.max(cannonCooldown, 10); // short cannon pause after a salvo
        }
    }

    private void launch(int tube, LivingEntity t) {
        ServerLevel level = (ServerLevel) m_9236_();
        LexMechPose40 p = weaponPose(1f); // pod open
        // Mouth is 1.2 units ahead of the tube origin and back is 6 behind; their difference gives
        // the tube's forward axis.
        float[] at = LexMechGeo40.TUBES_AT[tube];
        Vec3 mouth = world(p, LexMechGeo40.POD,
                new float[]{at[0], at[1], at[2] - 1.2f});
        Vec3 back = world(p, LexMechGeo40.POD,
                new float[]{at[0], at[1], at[2] + 6f});
        Vec3 fwd = mouth.m_82546_(back).m_82541_();
        // Adding 0.85 upward before normalizing lifts the launch, then 9 degrees of scatter.
        Vec3 dir = fwd.m_82520_(0, 0.85, 0).m_82541_(); // arc up first
        dir = jitter(dir, Math.toRadians(9));
        LexMissile40 m = new LexMissile40(LexMechRegistry40.MISSILE, level);
        m.m_5602_(this);
        m.m_6034_(mouth.f_82479_, mouth.f_82480_, mouth.f_82481_);
        m.setTargetId(t.m_19879_());
        // The launch direction is scaled by 0.55 for the starting velocity.
        m.m_20256_(dir.m_82490_(0.55));
        m.aimOffset(f_19796_);
        level.m_7967_(m);
        missilesLaunched++;
        level.m_6263_(null, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                LexMechRegistry40.MISSILE_LAUNCH, SoundSource.HOSTILE,
                2.2f, 0.9f + f_19796_.m_188501_() * 0.2f);
        LexMechNet40.send(level, new LexMechNet40.Fx(4,
                m_19879_(), (float) mouth.f_82479_, (float) mouth.f_82480_, (float) mouth.f_82481_,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_,
                0, tube, (float) fwd.f_82479_, (float) fwd.f_82480_, (float) fwd.f_82481_,
                f_19796_.m_188502_()));
    }

    // --- overhead smash ----------------------------------------------------------

    private void startSmash() {
        smashTick = 0;
        // Stamps the start tick so the smash animation can run from it.
        f_19804_.m_135381_(DATA_SMASH, f_19797_);
        m_5496_(LexMechRegistry40.HYDRAULIC, 1.7f, 0.75f);
        smashes++;
    }

    private void tickSmash() {
        smashTick++;
        if (smashTick == SMASH_IMPACT) {
            ServerLevel level = (ServerLevel) m_9236_();
            // Claw pose at the impact frame (14 of 26).
            LexMechPose40 p = weaponPose(0f);
            // Impact frame as a fraction: 14 / 26 = 0.53846157.
            p.smash = 0.53846157f;
            p.solve(false);
            Vec3 tip = world(p, LexMechGeo40.CLAW, LexMechGeo40.CLAW_TIP);
            // Find the ground under the claw tip.
            ClipContext cc =
                    new ClipContext(tip.m_82520_(0, 1, 0),
                            tip.m_82520_(0, -6, 0), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, this);
            BlockHitResult down = level.m_45547_(cc);
            // With no ground within 6 below the tip, the mech's own y is used.
            Vec3 ground = down.m_6662_() == HitResult.Type.MISS
                    ? new Vec3(tip.f_82479_, m_20186_(), tip.f_82481_)
                    : down.m_82450_();
            int before = LexMechCombat40.blastHits;
            // Damage and knock back everything around the impact.
            LexMechCombat40.blast(level, this, this, ground.m_82520_(0, 0.6, 0), 4.5,
                    LexMechConfig40.clawDamage(), 0f, 1.6, 0f, LexMechRegistry40.CLAW);
            smashHits += LexMechCombat40.blastHits - before;
            level.m_6263_(null, ground.f_82479_, ground.f_82480_, ground.f_82481_,
                    LexMechRegistry40.SMASH, SoundSource.HOSTILE, 3f, 0.9f);
            LexMechNet40.send(level, new LexMechNet40.Fx(3, m_19879_(),
                    (float) ground.f_82479_, (float) ground.f_82480_, (float) ground.f_82481_,
                    (float) tip.f_82479_, (float) tip.f_82480_, (float) tip.f_82481_,
                    4.5f, 0, 0, 0, 0, f_19796_.m_188502_()));
        }
        if (smashTick >= SMASH_LEN) {
            smashTick = -1;
            // Cooldown after a smash is 50..79 ticks.
            smashCooldown = 50 + f_19796_.m_188503_(30);
        }
    }

    // --- death ------------------------------------------------------------------------

    @Override
    protected void m_6153_() {
        // The death counter is advanced here on both sides; the client then returns without
        // further work.
        f_20919_++;
        if (m_9236_().f_46443_) return;
        ServerLevel level = (ServerLevel) m_9236_();
        int t = f_20919_;

        // Cook-off: no slow collapse, the mech comes apart at once.
        if (deathKind() == DEATH_COOKOFF) {
            if (t == 3) {
                breakups++;
                releaseLoot();
            }
            if (t >= 8 && !m_213877_()) {
                releaseLoot();
                m_142687_(Entity.RemovalReason.KILLED);
            }
            return;
        }

        boolean down = fallen();
        if (t == 1) {
            collapses++;
            level.m_6263_(null, m_20185_(), m_20186_() + (down ? 1.5 : 2.5), m_20189_(),
                    down ? LexMechRegistry40.COLLAPSE_FALLEN : LexMechRegistry40.COLLAPSE,
                    SoundSource.HOSTILE, 4f, 1f);
        }
        // A standing mech hits the ground at tick 29.
        if (t == 29 && !down) {
            slams++;
            slamShockwave(level, 5.5);
        }
        // Break apart and drop the loot, then remove the mech.
        if (t == 70) {
            breakups++;
            releaseLoot();
        }
        if (t >= 73 && !m_213877_()) {
            releaseLoot();
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    /** Shoves nearby non-allied living entities up and out from the mech. */
    private void slamShockwave(ServerLevel level, double radius) {
        Vec3 c = m_20182_();
        // The search box is inflated by radius - 1.5 horizontally; the circular distance test
        // below trims it to the radius.
        for (Entity e : level.m_6249_(this,
                m_20191_().m_82377_(radius - 1.5, 1.5, radius - 1.5),
                e -> e instanceof LivingEntity && e.m_6084_() && !LexMechCombat40.ally(e)
                        && !(e instanceof Player p && (p.m_7500_() || p.m_5833_())))) {
            double dx = e.m_20185_() - c.f_82479_;
            double dz = e.m_20189_() - c.f_82481_;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > radius) continue;
            // Knock strength: 1.1 at the centre, falling to 0.25 at the edge; radius 5.5 at
            // distance 2.75 gives 0.675.
            double k = 0.25 + 0.85 * (1.0 - dist / radius);
            // Entities at the centre are pushed toward +x.
            double hx = dist < 0.001 ? 1 : dx / dist, hz = dist < 0.001 ? 0 : dz / dist;
            e.m_5997_(hx * k, 0.3 * k, hz * k);
            e.f_19864_ = true;
        }
    }

    @Override
    protected void m_6668_(DamageSource source) {
        // Drops are held back, keeping the latest source, until releaseLoot opens them.
        if (!lootReleased) {
            pendingDeath = source;
            return;
        }
        super.m_6668_(source);
    }

    private void releaseLoot() {
        // Runs once; with no stored source it falls back to m_269264_.
        if (lootReleased) return;
        lootReleased = true;
        DamageSource s = pendingDeath != null ? pendingDeath
                : m_269291_().m_269264_();
        super.m_6668_(s);
    }

    @Override
    public boolean m_6094_() {
        // Once dying, the hulk cannot be pushed.
        return !m_21224_(); // pushable only while alive
    }

    /**
     * Input is zeroed while fallen or under qaStand, so no movement input moves the body.
     */
    @Override
    public void m_7023_(Vec3 input) {
        // the toppled hulk (and the held stand test) do not walk
        super.m_7023_(fallen() || qaStand ? Vec3.f_82478_ : input);
    }

    /** Ground navigation whose node evaluator treats leaves as open. */
    static final class MechNavigation extends GroundPathNavigation {
        MechNavigation(LexMech40 mech, Level level) {
            super(mech, level);
            m_7008_(false);
        }

        @Override
        protected PathFinder m_5532_(int maxVisitedNodes) {
            // A fresh MechNodes evaluator is built for each pathfinder, so leaves always read as
            // open.
            this.f_26508_ = new MechNodes();
            this.f_26508_.m_77351_(false);
            return new PathFinder(this.f_26508_, maxVisitedNodes);
        }
    }

    /** Leaves count as open ground, so paths go straight through canopy. */
    static final class MechNodes extends WalkNodeEvaluator {
        /**
         * Only the leaves type is remapped; every other type keeps the vanilla result.
         */
        @Override
        protected BlockPathTypes m_264405_(BlockGetter level, BlockPos pos, BlockPathTypes type) {
            return type == BlockPathTypes.LEAVES ? BlockPathTypes.OPEN
                    : super.m_264405_(level, pos, type);
        }
    }

    /**
     * Turns at most 4 degrees a tick toward the waypoint and slows down while
     * the body is not facing it.
     */
    static final class HeavyMoveControl extends MoveControl {
        HeavyMoveControl(LexMech40 mech) {
            super(mech);
        }

        @Override
        public void m_8126_() {
            // Anything other than MOVE_TO goes to the vanilla control.
            if (this.f_24981_ != Operation.MOVE_TO) {
                super.m_8126_();
                return;
            }
            // The request is consumed, so the mech needs a new MOVE_TO to keep walking.
            this.f_24981_ = Operation.WAIT;
            double dx = this.f_24975_ - this.f_24974_.m_20185_();
            double dz = this.f_24977_ - this.f_24974_.m_20189_();
            double dy = this.f_24976_ - this.f_24974_.m_20186_();
            double d2 = dx * dx + dy * dy + dz * dz;
            // When the waypoint is effectively reached, forward speed drops to 0.
            if (d2 < 2.5e-7) {
                this.f_24974_.m_21564_(0);
                return;
            }
            float want = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90f;
            // Yaw turns at most 4 degrees per tick toward the waypoint.
            float yaw = Mth.m_14148_(this.f_24974_.m_146908_(), want, 4f);
            this.f_24974_.m_146922_(yaw);
            // Full speed only when facing the waypoint; badly misaligned,
            // crawl at 12%.
            float err = Math.abs(Mth.m_14177_(want - yaw));
            // Speed factor is cos(error) with a floor of 0.12: 0° gives 1, 60° gives 0.5, and at
            // 70° it drops from 0.34 to 0.12.
            float align = err > 70f ? 0.12f : (float) Math.max(0.12, Math.cos(Math.toRadians(err)));
            float speed = (float) (this.f_24978_ * this.f_24974_.m_21133_(Attributes.f_22279_)) * align;
            this.f_24974_.m_7910_(speed);
        }
    }

    /**
     * Look control that levels the head while not looking at anything and
     * keeps the pitch within +/-60 degrees.
     */
    static final class HeavyLookControl extends LookControl {
        HeavyLookControl(LexMech40 mech) {
            super(mech);
        }

        @Override
        protected boolean m_8106_() {
            return false;
        }

        @Override
        public void m_8128_() {
            // The looking state is read before the super call, which may change it.
            boolean looking = this.f_186068_ > 0;
            super.m_8128_();
            if (!looking) {
                // Ease the head back to level.
                this.f_24937_.m_146926_(Mth.m_14121_(this.f_24937_.m_146909_(), 0f, 2f));
            }
            // Pitch is clamped to ±60 degrees on every tick, including while looking at a target.
            this.f_24937_.m_146926_(Mth.m_14036_(this.f_24937_.m_146909_(), -60f, 60f));
        }
    }

    /**
     * The body follows the yaw at most 3 degrees a tick (1.2 once fallen) and
     * keeps the head within the max head rotation of it. When idle and still,
     * a head turned more than 50 degrees away drags the body after it.
     */
    static final class HeavyBodyControl extends BodyRotationControl {
        private final LexMech40 mech;

        HeavyBodyControl(LexMech40 mech) {
            super(mech);
            this.mech = mech;
        }

        @Override
        public void m_8121_() {
            LexMech40 m = this.mech;
            float target = m.m_146908_();
            // Idle means not alert, not under qaStand, and horizontal speed squared below 1e-4.
            if (!m.alert() && !m.qaStand && m.m_20184_().m_165925_() < 1e-4) {
                // Idle: a head turned far from the body pulls the body
                // toward it.
                float rel = Mth.m_14177_(m.f_20885_ - m.f_20883_);
                // More than 50 degrees between head and body makes the head the target; only the
                // server turns the yaw, 3 degrees per tick.
                if (Math.abs(rel) > 50.0f) {
                    target = m.f_20885_;
                    // only the server turns the yaw itself
                    if (!m.m_9236_().f_46443_) {
                        m.m_146922_(Mth.m_14148_(m.m_146908_(), target, 3.0f));
                    }
                }
            }
            // The body turns at 3 degrees per tick, or 1.2 once fallen.
            m.f_20883_ = Mth.m_14148_(m.f_20883_, target,
                    m.fallen() ? 1.2f : 3.0f);
            float rel = Mth.m_14177_(m.f_20885_ - m.f_20883_);
            float max = m.m_8085_();
            // The head is kept within m_8085_ (80 degrees) of the body on each side.
            if (rel > max) m.f_20885_ = m.f_20883_ + max;
            else if (rel < -max) m.f_20885_ = m.f_20883_ - max;
        }
    }
}
