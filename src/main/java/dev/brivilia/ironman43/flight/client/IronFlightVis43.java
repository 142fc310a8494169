/*
 * Keeps one animation record per entity id and advances it once per game tick. Each tick reads the
 * synced network flags and, for the local player, stick input, then smooths the entity's motion
 * and picks one of fifteen animation states. From that state it builds a target body pose, the fin
 * form and exhaust levels for each nozzle. Every animated quantity keeps its previous-tick value
 * beside the current one, so render code can interpolate with a partial tick. Records sit in a
 * static map keyed by entity id and are created on first lookup; acceptState() feeds network
 * updates in, which count as fresh for 40 ticks.
 */
package dev.brivilia.ironman43.flight.client;

import dev.brivilia.client.HeroInput9;
import dev.brivilia.ironman43.flight.IronFlight43;
import dev.brivilia.ironman43.flight.IronFlightNet43;
import dev.brivilia.ironman43.flight.PartsFlight43;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Per-entity client render state for suit flight: a state machine driven by motion,
 * input phase and synced network flags, a target body pose eased into the current
 * pose, the fin form, and per-nozzle exhaust thrust/length.
 *
 * <p>{@link #tick} runs once per game tick; render code reads {@link #pose},
 * {@link #thrust}, {@link #length} and {@link #weight} with a partial tick in between.
 */
public final class IronFlightVis43
{
    /** Animation states. */
    public static final int NONE = 0, CROUCH = 1, LAUNCH = 2, HOVER = 3, RISE = 4,
            DESCEND = 5, CRUISE = 6, FAST = 7, BRAKE = 8, STRAFE = 9, BACK = 10,
            DIVE = 11, FALL = 12, LAND_SOFT = 13, LAND_HARD = 14;
    /**
     * Indexed by the state constants, so its order must match them from 0 to 14; tick() uses it
     * for the telemetry state name.
     */
    public static final String[] NAMES = {
            "none", "crouch", "launch", "hover", "rise", "descend", "cruise", "fast",
            "brake", "strafe", "back", "dive", "fall", "land_soft", "land_hard"};

    // -- pose channels (degrees, except the body offsets) ------------------------------
    static final int BP = 0, BR = 1, BYW = 2, BY = 3, BZ = 4,
            TP = 5, TY = 6, TR = 7, HP = 8, HF = 9,
            RAP = 10, RAY = 11, RAR = 12, RAB = 13, RAX = 14,
            LAP = 15, LAY = 16, LAR = 17, LAB = 18, LAX = 19,
            RLP = 20, RLY = 21, RLR = 22, RLB = 23,
            LLP = 24, LLY = 25, LLR = 26, LLB = 27, BB = 28;
    /**
     * Length of every pose array. The channel constants run 0 to 28, so a new channel needs N
     * raised and a value added to every POSE row.
     */
    static final int N = 29;

    /** Target pose per state. */
    static final float[][] POSE = new float[15][];
    /**
     * Each row holds N values in channel order. pose() copies the current state's row as the
     * starting target each tick, so these rows are never changed at run time.
     */
    static
    {
        // NONE doubles as the neutral pose: new records start from it, and both landings ease back
        // to it.
        POSE[NONE]      = new float[]{0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 1.0F, 0F, 0F, 5F, 0F, 0F,
                0F, 0F, -5F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F};
        POSE[HOVER]     = new float[]{-5F, 0F, 0F, 0F, 0F, -2F, 0F, 0F, 2F, 0.9F, 0F, 0F, 33F, -7F, 90F,
                0F, 0F, -31F, 7F, 90F, 14F, -2F, 3F, 28F, -4F, 3F, -3F, 5F, 0F};
        POSE[RISE]      = new float[]{1F, 0F, 0F, 0.03F, 0F, 2F, 0F, 0F, -22F, 0.6F, 14F, 0F, 9F, -4F, 90F,
                14F, 0F, -9F, 4F, 90F, 3F, 0F, 1F, 3F, 3F, 0F, -1F, 3F, 0F};
        POSE[DESCEND]   = new float[]{-4F, 0F, 0F, 0F, 0F, -2F, 0F, 0F, 4F, 0.85F, -6F, 0F, 38F, -12F, 90F,
                -6F, 0F, -38F, 12F, 90F, 4F, 0F, 5F, 20F, -6F, 0F, -5F, 14F, 0F};
        POSE[CRUISE]    = new float[]{-60F, 0F, 0F, 0F, 0F, -3F, 0F, 0F, -48F, 0.6F, 10F, 0F, 18F, 0F, 0F,
                10F, 0F, -18F, 0F, 0F, 8F, 0F, 2F, 16F, 3F, 0F, -2F, 8F, 0F};
        POSE[FAST]      = new float[]{-88F, 0F, 0F, 0.1F, 0F, 0F, 0F, 0F, -78F, 0.55F, 6F, 0F, 9F, 0F, 0F,
                6F, 0F, -9F, 0F, 0F, 1F, 0F, 0F, 0F, -1F, 0F, 0F, 2F, 0F};
        POSE[BRAKE]     = new float[]{14F, 0F, 0F, 0F, 0F, 4F, 0F, 0F, -6F, 0.85F, -72F, 6F, 16F, -14F, 0F,
                -72F, -6F, -16F, -14F, 0F, -22F, 0F, 3F, 30F, -12F, 0F, -3F, 18F, 0F};
        POSE[BACK]      = new float[]{10F, 0F, 0F, 0F, 0F, 2F, 0F, 0F, -4F, 0.85F, -30F, 0F, 22F, -10F, 0F,
                -30F, 0F, -22F, -10F, 0F, -12F, 0F, 3F, 22F, -6F, 0F, -3F, 12F, 0F};
        POSE[STRAFE]    = new float[]{-6F, 0F, 0F, 0F, 0F, -2F, 0F, 0F, 0F, 0.9F, -4F, 0F, 30F, -16F, 90F,
                -4F, 0F, -30F, 16F, 90F, 8F, 0F, 3F, 18F, -2F, 0F, -3F, 8F, 0F};
        POSE[DIVE]      = new float[]{-120F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, -70F, 0.4F, 8F, 0F, 10F, 0F, 0F,
                8F, 0F, -10F, 0F, 0F, 1F, 0F, 0F, 0F, -1F, 0F, 0F, 2F, 0F};
        POSE[CROUCH]    = new float[]{0F, 0F, 0F, -0.175F, 0F, 0F, 0F, 0F, 6F, 0.7F, 24F, 0F, 16F, 0F, 0F,
                24F, 0F, -16F, 0F, 0F, -42F, 0F, 4F, 80F, -42F, 0F, -4F, 80F, 18F};
        POSE[LAUNCH]    = new float[]{0F, 0F, 0F, 0.05F, 0F, 0F, 0F, 0F, -12F, 0.6F, 4F, 0F, 7F, 0F, 0F,
                4F, 0F, -7F, 0F, 0F, 0F, 0F, 1F, 0F, 0F, 0F, -1F, 0F, 0F};
        POSE[FALL]      = new float[]{-4F, 0F, 0F, 0F, 0F, -2F, 0F, 0F, 6F, 0.8F, -24F, 0F, 55F, -14F, 90F,
                -24F, 0F, -55F, 14F, 90F, 12F, 0F, 4F, 26F, -6F, 0F, -4F, 10F, 0F};
        POSE[LAND_SOFT] = new float[]{-3F, 0F, 0F, -0.02F, 0F, -2F, 0F, 0F, 0F, 0.9F, -4F, 0F, 18F, -8F, 90F,
                -4F, 0F, -18F, 8F, 90F, -10F, 0F, 2F, 24F, -10F, 0F, -2F, 24F, 0F};
        POSE[LAND_HARD] = new float[]{-45F, 0F, 0F, -0.3F, 0F, 0F, 0F, 0F, 20F, 0.3F, -65F, 0F, 6F, 0F, 0F,
                55F, 0F, -40F, -10F, 0F, -50F, 0F, 4F, 100F, -125F, 0F, -6F, 95F, 25F};
    }

    /** Palm flame length per state. */
    static final float[] LEN_HAND  = {0f, .5f, 2.0f, 1.25f, 1.9f, .9f, 2.1f, 3.3f, 2.2f, 1.6f, 1.4f, 3.3f, 0f, 1f, .9f};
    /** Sole flame length per state. */
    static final float[] LEN_FOOT  = {0f, .8f, 3.2f, 1.5f, 2.5f, 1.1f, 2.5f, 4.0f, 1.1f, 1.2f, 1.6f, 4.0f, 0f, 1.2f, 1f};
    /** Base exhaust strength per state. */
    static final float[] THRUST    = {0f, .35f, 1.2f, .62f, .9f, .42f, .8f, 1f, .9f, .65f, .7f, 1f, 0f, .45f, .8f};

    // -- exhaust model: 0/1 palms, 2/3 soles, 4 booster, 5-8 fins ----------------------
    static final float PALM_BOOSTER_THRUST = .50f; // palm thrust cap while the booster runs
    static final float PALM_BOOSTER_LEN    = 1.1f; // palm flame length cap while the booster runs
    static final float SOLE_CUT_RATE       = .75f; // sole flame fade when the booster cuts it
    /** Number of exhaust nozzles. */
    public static final int NOZZLES = 9;
    static final float FIN_CUT_RATE        = .6f;  // fin flame fade when the fins stop firing

    /**
     * Keyed by entity id. of() creates a record on first use, while get() returns null for an id
     * never seen.
     */
    static final Map<Integer, IronFlightVis43> ALL = new HashMap<>();

    // -- HUD/telemetry snapshot of the local player (written each tick) ----------------
    public static String lastState = "none";
    /**
     * These snapshot fields are written only when the local player is ticked, so they keep the
     * last local values while other entities tick.
     */
    public static int lastStateAge;
    public static float lastBank, lastBodyPitch, lastWeight;
    /** Cumulative counters. */
    public static long stateChanges, hardLandings, softLandings;
    public static String lastBooster = "none";
    public static float lastPalmThrust, lastSoleThrust, lastFin = -0.36F;
    public static boolean lastFinWant;
    public static float lastFinThrust;
    public static boolean lastWingsOn;
    public static float lastFire;
    public static boolean lastFinFiring;
    public static float lastSweep;
    /**
     * finForms and finMelts count only local-player fin changes, while lurches and the landing and
     * state-change counters grow for every entity ticked.
     */
    public static long finForms, finMelts;
    public static long lurches;
    public static int lastPiecesSide;
    public static float lastPiecesSway;

    /** QA: treat the local player as a non-hero (no flight visuals). */
    public static boolean qaNoLook;
    /** QA clock override; NaN means the live world time is used. */
    public static double qaClock = Double.NaN;

    // -- identity ---------------------------------------------------------------------
    final int id;
    /**
     * Stops tick() from running twice in one game tick; Long.MIN_VALUE means the record has never
     * ticked.
     */
    long lastTick = Long.MIN_VALUE;

    // -- state machine ----------------------------------------------------------------
    int state = NONE, prevState = NONE, stateAge;
    /**
     * Holds the full-suit result first and also becomes true for a partial suit once that is
     * known; qaNoLook clears it for the local player only.
     */
    boolean hero;
    /** A suit with only some pieces, flying on its parts. */
    boolean partial;
    /** Partial suit with fewer than four thrusters: flickering flames. */
    boolean shaky;
    /** Partial suit flagged as stalling by the server. */
    boolean stall;
    /**
     * Measured in the player's tick count. Starting at half of Integer.MIN_VALUE keeps tickCount
     * minus lurchAt from overflowing and leaves the lurch fade at zero until the first lurch;
     * lurchSide is then +1 or -1.
     */
    int lurchAt = Integer.MIN_VALUE / 2; float lurchSide;
    /**
     * Bits 0 to 3: piecesPose() reads bits 0 and 1 as the right and left glove and bits 2 and 3 as
     * the right and left boot, and thrust() lets only nozzles with a set bit burn.
     */
    int partialMask;
    /**
     * wasFlying still holds the previous tick's flying while choose() runs, because tick() updates
     * it only after the state is picked; choose() needs this to detect a take-off.
     */
    boolean flying, wasFlying;
    /**
     * Counts consecutive flying ticks and drops back to 0 on any tick not flying.
     */
    int flightTicks;
    /**
     * Set while flying and kept until ground contact, so choose() can show FALL in the air and
     * then pick a landing kind once.
     */
    boolean afterFlight;
    /**
     * Times in game ticks. Long.MIN_VALUE means never, and every check tests for it before
     * subtracting, since now minus MIN_VALUE would overflow.
     */
    long crouchSeen = Long.MIN_VALUE, launchAt = Long.MIN_VALUE;

    // -- network state ----------------------------------------------------------------
    int netFlags; long netSeen = Long.MIN_VALUE;
    /**
     * booster is 0 off, 1 fuse, 2 on, 3 dissolve. boosterAt is back-dated by the age the sender
     * reports, so progress matches the sender.
     */
    int booster; long boosterAt;
    /**
     * Synced value that lengthens and strengthens the booster flame in thrust().
     */
    int gear;

    // -- motion -----------------------------------------------------------------------
    double speedH, vy, fwd, lat;            // tick-smoothed body-frame velocity
    /**
     * Read by the deceleration test in flightState() and by the hard-landing rule in choose().
     */
    double lastSpeedH;                      // previous-tick horizontal speed
    /** Recent peak descent rate, decaying each tick. */
    double downPeak;
    /**
     * yawRate is degrees per tick, smoothed and clamped to ±20; bank and elev are degrees.
     */
    float yawRate, bank, elev;
    float lastYaw;
    /**
     * False until the first motion() call, so that call sees no yaw delta instead of the full yaw
     * as one turn.
     */
    boolean yawSeen;
    /**
     * LAND_SOFT or LAND_HARD while a landing pose plays, NONE otherwise.
     */
    int landKind;
    long landAt = Long.MIN_VALUE;
    double touchSpeed;
    /**
     * Counts ticks spent in BRAKE for its 8-tick minimum and 24-tick cap.
     */
    int brakeTicks;
    /**
     * Values from HeroInput9; choose() treats phase 1 as crouch charge, 2 launch, 3 hard landing
     * and 4 dive.
     */
    int phase, phaseAge;
    boolean sprinting;
    /**
     * Degrees below horizontal. The smoothing target stays within 15 to 90, except that the held
     * value is reused when nearly stopped.
     */
    float diveAngle = 60f;

    // -- pose channels ----------------------------------------------------------------
    final float[] cur = new float[N], old = new float[N];
    /**
     * target is rebuilt every tick from a POSE row; oldTarget keeps the previous tick's target.
     */
    final float[] target = new float[N], oldTarget = new float[N];
    /**
     * Once player is set, the render-side pose() and weight() hand their work to this smoother
     * instead of plain interpolation.
     */
    final IronFlightSmooth46 smooth = new IronFlightSmooth46();
    /**
     * Set at the start of each tick(), even when a scripted driver then takes over; null until the
     * first tick.
     */
    AbstractClientPlayer player; // the tick() subject
    /**
     * Blend weight of the suit pose from 0 to 1, with the previous tick's value kept for
     * interpolation.
     */
    float weight, oldWeight;

    // -- exhaust ----------------------------------------------------------------------
    final float[] thrust = new float[NOZZLES], oldThrust = new float[NOZZLES];
    /**
     * Flame length per nozzle, with the previous tick's value kept for interpolation.
     */
    final float[] len = new float[NOZZLES], oldLen = new float[NOZZLES];

    // -- fins -------------------------------------------------------------------------
    float fin = -0.36F, oldFin = -0.36F;
    /**
     * fin runs from -0.36, fully melted, up to 1.86, fully formed.
     */
    boolean wingsOn;
    /**
     * Rises or falls by one sixth per tick, so it goes from 0 to 1 in 6 ticks.
     */
    float fire, oldFire;
    boolean finFiring;
    /**
     * Steps at most 0.125 per tick toward 0, 0.6 or 1, so a full sweep takes 8 ticks.
     */
    float sweep, oldSweep;
    boolean finWant;
    /**
     * Ticks since the fins were last wanted; firing lingers while this is at most 4.
     */
    int finOff;
    /**
     * A blocked fin check pushes this 16 ticks ahead; want stays false until then.
     */
    long finBlockUntil = Long.MIN_VALUE;
    /**
     * Chosen at the moment the fins are released; true makes them melt at 1.5 times the normal
     * rate without waiting for the flames.
     */
    boolean finFast;
    /**
     * Bumped once each time the fins start forming or start melting.
     */
    int finSeq, finOffSeq;
    int sndFin, sndFinOff;

    // -- hands and anchors ------------------------------------------------------------
    final boolean[] armTaken = new boolean[2];
    /**
     * Each hand eases 40% per tick toward 0 when armTaken is set and toward 1 otherwise; thrust()
     * scales that palm's flame by it.
     */
    final float[] armFree = {1f, 1f};
    final float[][] armOut = new float[2][3];
    final float[][] hand = new float[2][3];
    boolean handInit;
    final Vec3[] anchor = new Vec3[NOZZLES];
    final Vec3[] dir = new Vec3[NOZZLES];
    int anchorFrame = -100;

    // -- trails -----------------------------------------------------------------------
    final Trail[] trails = new Trail[NOZZLES];

    // -- beats ------------------------------------------------------------------------
    int launchSeq, boomSeq, landSeq, brakeSeq, fastSeq, fuseSeq, dissolveSeq;
    /**
     * In this class brakeSeq, fastSeq, fuseSeq, dissolveSeq and landSeq only ever grow, each by
     * one on its event.
     */
    int fxLaunch, fxBoom, fxLand, fxFast;
    int sndLaunch, sndBoom, sndLand, sndBrake, sndFast, sndFuse, sndDissolve;
    long boomAt = Long.MIN_VALUE;
    int boomGear;

    /**
     * Starts every pose buffer at the NONE row so the first interpolated frame has no jump from
     * zeros, and gives each nozzle its own trail.
     */
    IronFlightVis43(int id)
    {
        this.id = id;
        for (int i = 0; i < NOZZLES; i++) trails[i] = new Trail();
        System.arraycopy(POSE[NONE], 0, cur, 0, N);
        System.arraycopy(POSE[NONE], 0, old, 0, N);
        System.arraycopy(POSE[NONE], 0, target, 0, N);
        System.arraycopy(POSE[NONE], 0, oldTarget, 0, N);
    }

    public static IronFlightVis43 get(int id) { return ALL.get(id); }
    /**
     * Creates and stores a record the first time an id is seen.
     */
    static IronFlightVis43 of(int id) { return ALL.computeIfAbsent(id, IronFlightVis43::new); }
    static void clear() { ALL.clear(); }

    /** Animation clock: the QA override when set, else world game time plus partial tick. */
    public static double time(float partial)
    {
        // NaN never equals itself, so isNaN is the test for "no override".
        if (!Double.isNaN(qaClock)) return qaClock;
        Minecraft mc = Minecraft.m_91087_();
        // Returns 0 with no world loaded; otherwise world game ticks plus the partial-tick
        // fraction.
        return mc.f_91073_ == null ? 0.0 : (double) mc.f_91073_.m_46467_() + partial;
    }

    /**
     * A booster change is handled only when the value differs, so repeated packets with the same
     * booster keep the original start time.
     */
    void acceptState(IronFlightNet43.State s, long now)
    {
        netFlags = s.flags();
        netSeen = now;
        if (s.booster() != booster)
        {
            booster = s.booster();
            // Example: a packet at now=100 reporting age 3 gives boosterAt=97, so a fuse is
            // already 3/7 done.
            boosterAt = now - s.age();
            if (booster == 1) fuseSeq++;
            else if (booster == 3) dissolveSeq++;
        }
        gear = s.gear();
        // Flag bit 2 marks a crouch; choose() treats a stamp within the last tick as crouching,
        // and a take-off within 8 ticks as a launch.
        if ((s.flags() & 2) != 0) crouchSeen = now;
    }

    /**
     * Example: data seen at tick 100 stays fresh through tick 140. MIN_VALUE is tested first to
     * avoid overflow.
     */
    boolean netFresh(long now) { return netSeen != Long.MIN_VALUE && now - netSeen <= 40L; }

    /** Progress 0→1 of the current booster state, from its start time. */
    float boosterProgress(double t)
    {
        // Fuse fills over 7 ticks and dissolve over 6. Example: 3.5 ticks into a fuse gives 0.5.
        double age = t - boosterAt;
        return switch (booster)
        {
            case 1 -> (float) Mth.m_14008_(age / 7.0, 0.0, 1.0);   // fuse
            case 2 -> 1f;                                          // on
            case 3 -> (float) Mth.m_14008_(age / 6.0, 0.0, 1.0);   // dissolve
            default -> 0f;
        };
    }

    /** How strongly the legs are locked straight by the booster. */
    float legLock(double t)
    {
        // During the fuse the lock is 2.5 times progress, so the legs lock fully at progress 0.4,
        // about 2.8 ticks in. During the dissolve it stays 1 until 0.62 and then falls linearly;
        // example: g=0.81 gives 0.5.
        float g = boosterProgress(t);
        return switch (booster)
        {
            case 1 -> Mth.m_14036_(g * 2.5f, 0f, 1f);                  // locks early in the fuse
            case 2 -> 1f;
            case 3 -> 1f - Mth.m_14036_((g - .62f) / .38f, 0f, 1f);    // legs return late in the dissolve
            default -> 0f;
        };
    }

    boolean boosterShown() { return booster != 0; }

    /**
     * The steps must run in order. motion() feeds choose(), and choose() sets the state that
     * pose(), fins() and thrust() read. thrust() reads finFiring and fire from fins(), while
     * fins() reads the fin-nozzle thrust left by the previous tick.
     */
    void tick(AbstractClientPlayer p, long now)
    {
        if (lastTick == now) return;
        lastTick = now;
        player = p;

        // scripted sequences may take over this entity
        if (IronCine43.drive(this, p, now)) return;
        // If either driver returns true, the tick ends after lastTick and player are set, so
        // nothing below advances this tick.
        if (TitanFlight43.drive(this, p, now)) return;

        Minecraft mc = Minecraft.m_91087_();
        // Identity comparison with the client's own player object.
        boolean local = p == mc.f_91074_;
        hero = IronFlight43.hero(p);
        boolean fresh = netFresh(now);
        // Uses hero before the partial result is merged in, so a full suit is never marked
        // partial.
        partial = !hero && PartsFlight43.eligible(p);
        partialMask = partial ? PartsFlight43.thrusters(p) : 0;
        // Fewer than four set bits means one to three thrusters and flickering flames.
        shaky = partial && Integer.bitCount(partialMask) < 4;
        stall = partial && fresh && (netFlags & 0x40) != 0;
        hero |= partial;
        if (qaNoLook && local) hero = false;
        // The local player uses its own flying ability flag; others need fresh data with bit 1
        // set. Both also require not standing on the ground.
        flying = hero
                && (local ? p.m_150110_().f_35935_ && !p.m_20096_() : fresh && (netFlags & 1) != 0 && !p.m_20096_());
        // Wings need fresh data with bit 8 set, and may show on a non-hero wearing piece wings.
        wingsOn = (hero || IronFlight43.piecesWings(p)) && fresh && (netFlags & 8) != 0;
        // After more than 60 ticks without data the booster is dropped, so a lost sender can't
        // leave it burning.
        if (!fresh && booster != 0 && now - netSeen > 60L) booster = 0;
        if (!hero) booster = 0;

        motion(p);
        // Non-heroes get phase 0, which bypasses every phase branch in choose().
        phase = hero ? HeroInput9.phase(p) : 0;
        phaseAge = hero ? HeroInput9.age(p) : 0;
        sprinting = p.m_20142_();

        int next = choose(p, local, now);

        // A state change resets stateAge; FAST counts as a new fast beat only when it does not
        // follow a dive and the booster is off.
        if (next != state)
        {
            prevState = state;
            state = next;
            stateAge = 0;
            stateChanges++;
            if (next == BRAKE) brakeSeq++;
            if (next == FAST && prevState != DIVE && booster == 0) fastSeq++;
        }
        else stateAge++;
        wasFlying = flying;
        flightTicks = flying ? flightTicks + 1 : 0;

        // Each of these steps saves its previous-tick values first, so render interpolation stays
        // consistent.
        pose(p, now);
        fins(p, local, now);
        thrust(now);

        if (local) // HUD/QA snapshot of the local player
        {
            // Copied only for the local player, so the HUD reflects that player alone.
            lastFin = fin; lastFinWant = finWant; lastFinThrust = thrust[5]; lastWingsOn = wingsOn;
            lastFire = fire; lastFinFiring = finFiring; lastSweep = sweep; lastState = NAMES[state]; lastStateAge = stateAge;
            lastBank = bank; lastBodyPitch = cur[BP]; lastWeight = weight;
            lastBooster = booster == 1 ? "fuse" : booster == 2 ? "on"
                    : booster == 3 ? "dissolve" : "none";
            lastPalmThrust = thrust[0]; lastSoleThrust = thrust[2];
        }
    }

    /** Smoothed velocities, turn rate, path pitch and dive angle from the tick's position delta. */
    private void motion(AbstractClientPlayer p)
    {
        // Movement since the previous tick, from the current position minus the stored previous
        // position.
        double dx = p.m_20185_() - p.f_19854_, dy = p.m_20186_() - p.f_19855_, dz = p.m_20189_() - p.f_19856_;
        // A move over 20 blocks in one tick (400 squared) is treated as a teleport and zeroed, so
        // the smoothed speeds don't spike.
        if (dx * dx + dy * dy + dz * dz > 400.0) { dz = 0.0; dy = 0.0; dx = 0.0; } // teleport guard
        double h = Math.sqrt(dx * dx + dz * dz);
        // Halves each tick but jumps to any larger descent. Example: a drop of 1.0 followed by
        // level flight gives 1.0, 0.5, 0.25.
        downPeak = Math.max(downPeak * 0.5, -dy);
        lastSpeedH = speedH;
        // Each smoothed value moves 40% of the way to the raw value per tick.
        speedH += (h - speedH) * 0.4;
        vy += (dy - vy) * 0.4;
        float yaw = p.f_20885_;
        double r = Math.toRadians(yaw);
        // Forward and right unit vectors from the head yaw. Example: yaw 0 gives forward (0, 1)
        // and right (-1, 0) in x and z, so fwd and lat are the projections of the move onto them.
        double fx = -Math.sin(r), fz = Math.cos(r), rx = -Math.cos(r), rz = -Math.sin(r);
        fwd += (dx * fx + dz * fz - fwd) * 0.4;
        lat += (dx * rx + dz * rz - lat) * 0.4;
        // The wrap makes a turn from 359 to 1 degrees count as +2, not -358.
        float dyaw = yawSeen ? Mth.m_14177_(yaw - lastYaw) : 0f;
        lastYaw = yaw;
        yawSeen = true;
        yawRate = Mth.m_14179_(0.3f, yawRate, Mth.m_14036_(dyaw, -20f, 20f));
        double speed = Math.sqrt(h * h + dy * dy);
        // Path pitch is taken only above 0.08 blocks per tick. Example: h=0.3 and dy=0.3 give 45
        // degrees.
        float path = speed > 0.08 ? (float) Math.toDegrees(Math.atan2(dy, Math.max(1e-4, h))) : 0f;
        elev = Mth.m_14179_(0.25f, elev, path);
        // phase here is still the previous tick's value, since tick() updates it after motion().
        if (phase == 4) // diving: follow the descent angle, hold it when nearly stopped
        {
            // Example: dy=-0.5 and h=0.5 give 45 degrees. Below 0.05 the held angle is reused, so
            // a paused dive keeps its pitch.
            float a = speed < 0.05 ? diveAngle
                    : Mth.m_14036_((float) Math.toDegrees(Math.atan2(-dy, h)), 15f, 90f);
            diveAngle += (a - diveAngle) * 0.4f;
        }
    }

    /**
     * Checks run in priority order: non-hero, then input phases, then flight, crouch, fall and
     * landing hold; the first match wins.
     */
    private int choose(AbstractClientPlayer p, boolean local, long now)
    {
        if (!hero)
        {
            afterFlight = false;
            return NONE;
        }
        // Hard landing forced by input; the state check stops it from restarting on every tick it
        // stays.
        if (phase == 3)
        {
            if (state != LAND_HARD) startLanding(LAND_HARD, now);
            return LAND_HARD;
        }
        if (phase == 1) return CROUCH;
        // launchAt is restamped on every phase-2 tick, so LAUNCH keeps 9 ticks of run-out after
        // the phase ends.
        if (phase == 2) { launchAt = now; return LAUNCH; }
        if (flying)
        {
            afterFlight = true;
            landKind = NONE;
            // take-off right after a crouch plays the launch
            if (!wasFlying && crouchSeen != Long.MIN_VALUE && now - crouchSeen <= 8L) launchAt = now;
            if (launchAt != Long.MIN_VALUE && now - launchAt < 9L) return LAUNCH;
            if (phase == 4) return DIVE;
            // Both fuse and on force FAST, while dissolve falls through to motion-based states.
            if (booster != 0 && booster != 3) return FAST;
            return flightState(p, local);
        }
        // Crouch holds while the synced flag is fresh, or for one tick after the last crouch
        // stamp.
        if ((netFlags & 2) != 0 && netFresh(now)
                || crouchSeen != Long.MIN_VALUE && now - crouchSeen <= 1L) return CROUCH;
        boolean ground = p.m_20096_();
        if (afterFlight)
        {
            if (!ground) return FALL;
            afterFlight = false;
            double down = Math.max(0.0, -(p.m_20186_() - p.f_19855_));
            // Takes the largest of this tick's drop, the smoothed descent and the recent peak, so
            // a slowed final tick still counts the fall.
            touchSpeed = Math.max(Math.max(down, -vy), downPeak);
            // Partial suits always land soft. Example: touch 0.9 is hard; touch 0.35 after 1.4
            // horizontal is hard; touch 0.35 at 1.0 horizontal is soft.
            boolean hard = !partial &&
                    (touchSpeed >= 0.85 || state == DIVE
                            || lastSpeedH >= 1.3 && touchSpeed > 0.3);
            startLanding(hard ? LAND_HARD : LAND_SOFT, now);
        }
        // Hard landings last 34 ticks and soft ones 12. Moving cuts them short, but only after 16
        // and 4 ticks.
        if (landKind != NONE)
        {
            long age = now - landAt;
            int length = landKind == LAND_HARD ? 34 : 12;
            // The local player counts as moving on stick input over 0.1; others count on smoothed
            // horizontal speed over 0.08.
            boolean moving = local && p instanceof LocalPlayer lp
                    && (lp.f_108618_ != null && (Math.abs(lp.f_108618_.f_108567_) > 0.1f
                                             || Math.abs(lp.f_108618_.f_108566_) > 0.1f))
                    || !local && this.speedH > 0.08;
            // moving cancels the landing pose after a short minimum
            if (age < length && (!moving || age <= (landKind == LAND_HARD ? 16 : 4))) return landKind;
            landKind = NONE;
        }
        return NONE;
    }

    /**
     * Landing beats and counters change only here, once per landing.
     */
    private void startLanding(int kind, long now)
    {
        landKind = kind;
        landAt = now;
        landSeq++;
        if (kind == LAND_HARD) hardLandings++; else softLandings++;
    }

    /** In-flight state from motion (+ local stick input when piloting). */
    private int flightState(AbstractClientPlayer p, boolean local)
    {
        // Checks run in priority order: FAST, CRUISE, BRAKE, STRAFE, BACK, RISE, DESCEND, and
        // HOVER when nothing else matches.
        double sp = this.speedH;
        float fi = 0f, li = 0f; boolean up = false, down = false;
        // Stick values are read only when piloting locally; remote entities rely on smoothed
        // motion alone.
        if (local && p instanceof LocalPlayer lp && lp.f_108618_ != null)
        {
            fi = lp.f_108618_.f_108567_; li = lp.f_108618_.f_108566_;
            up = lp.f_108618_.f_108572_; down = lp.f_108618_.f_108573_;
        }

        boolean wasMoving = state == CRUISE || state == FAST;
        // Horizontal speed dropped by more than 0.015 since the previous tick.
        boolean decel = speedH < lastSpeedH - 0.015;                // shedding speed this tick
        boolean forwardIntent = local ? fi > 0.1f : fwd > 0.09 && !decel;
        // Fast needs forward intent with speed over 1.15, or over 0.4 while sprinting or boosted.
        boolean fast = forwardIntent && (sp > 1.15
                || (sprinting || HeroInput9.boosted(p)) && sp > 0.4);
        // Entering FAST also needs speed over 0.5, while staying needs only the fast test.
        // Example: sprinting at 0.45 from CRUISE stays CRUISE.
        if (fast && (state == FAST || sp > 0.5))
        {
            brakeTicks = 0;
            return FAST;
        }
        // The lower 0.08 threshold once already moving gives hysteresis, so the state doesn't
        // flicker at about 0.1. FAST survives a lost fast test while speed is over 0.7.
        if (forwardIntent && (sp > (wasMoving ? 0.08 : 0.14) || fwd > 0.12))
        {
            brakeTicks = 0;
            return state == FAST && sp > 0.7 ? FAST : CRUISE;
        }
        // brake after forward movement stops; held until slow, capped at 24 ticks
        if (wasMoving && fwd > 0.18 || state == BRAKE
                && (brakeTicks < 8 || speedH > 0.16) && brakeTicks < 24)
        {
            brakeTicks++;
            return BRAKE;
        }
        brakeTicks = 0;
        // Locally, sideways stick without forward stick. Remotely, sideways speed over 0.07 that
        // also exceeds forward speed.
        boolean lateral = local ? Math.abs(li) > 0.1f && fi <= 0.1f
                : Math.abs(lat) > 0.07 && Math.abs(lat) > Math.abs(fwd);
        if (lateral && (local || sp > 0.07)) return STRAFE;
        boolean backward = local ? fi < -0.1f : fwd < -0.06;
        if (backward) return BACK;

        // Up or down buttons take over locally; otherwise vertical speed beyond ±0.07 decides.
        if (up || vy > 0.07) return RISE;
        if (down || vy < -0.07) return DESCEND;
        return HOVER;
    }

    private void pose(AbstractClientPlayer p, long now)
    {
        // Previous-tick values are saved before anything changes, which render interpolation
        // relies on.
        System.arraycopy(cur, 0, old, 0, N);
        oldWeight = weight;
        System.arraycopy(target, 0, oldTarget, 0, N);

        int s = state;
        // Copies the state's row; every change below edits this copy, never POSE.
        float[] base = POSE[s == STRAFE ? STRAFE : s];
        System.arraycopy(base, 0, target, 0, N);

        double t = now;
        // States 3 to 11: every flight state except FALL.
        boolean airborne = s >= HOVER && s <= DIVE;

        if (s == STRAFE) // roll into the sideways move
        {
            float side = lat >= 0 ? 1f : -1f;
            // Roll scales with sideways speed from 0.4 to 1. Example: lat=0.2 gives k=0.8, so BR
            // drops by 17.6.
            float k = (float) Mth.m_14008_(Math.abs(lat) / 0.25, 0.4, 1.0);
            target[BR] -= 22f * side * k;
            if (side > 0)
            {
                target[LAR] -= 16f * k; target[RAR] -= 6f * k;
            }
            else
            {
                target[RAR] += 16f * k; target[LAR] += 6f * k;
            }
            target[RLR] -= 7f * side * k;
            target[LLR] -= 7f * side * k;
        }
        if (s == CRUISE)
        {
            // Example: elev 20 and speedH 0.6 give +11 then -2.4, so BP goes from -60 to -51.4.
            target[BP] += Mth.m_14036_(this.elev, -40f, 50f) * 0.55f;   // pitch follows the flight path
            target[BP] -= (float) Mth.m_14008_((this.speedH - 0.4) * 12.0, 0.0, 6.0);  // lean more with speed
        }
        if (s == FAST)
        {
            float e = Mth.m_14036_(this.elev, -80f, 85f);
            // Climbing raises BP by 90% of the path pitch, while descending lowers it by 40%, at
            // most 18. Example: elev 30 gives -61; elev -50 gives -106.
            target[BP] = -88f + (e >= 0 ? e * 0.90f : Math.max(-18f, e * 0.40f));
            target[HP] = -78f + Math.max(0f, e) * 0.60f;
        }
        if (s == DIVE)
        {
            // Example: diveAngle 60 gives BP -150 and HP -70.
            target[BP] = -(90f + this.diveAngle);
            target[HP] = Mth.m_14036_(-this.diveAngle * 0.5f - 40f, -85f, -40f);
        }
        if (s == CROUCH && phase == 1) // crouch deepens while charging
        {
            // Deepens fully over 22 ticks of charge.
            float k = Mth.m_14036_(phaseAge / 22f, 0f, 1f);
            target[BY] = -0.175f - 0.06f * k;
            target[RLB] = 80f + 12f * k;
            target[LLB] = 80f + 12f * k;
            target[RLP] = -42f - 6f * k;
            target[LLP] = -42f - 6f * k;
            target[BB] = 18f + 8f * k;
        }
        float bankTarget = 0f;
        if (s == CRUISE || s == FAST || s == HOVER || s == STRAFE || s == RISE || s == DESCEND)
        {
            // bank from the turn rate; faster states bank harder
            float gain = s == FAST ? 4.6f : s == CRUISE ? 4.4f : 2.4f;
            // Example: a yawRate of 5 in FAST gives -23; the result is always kept within ±38.
            bankTarget = Mth.m_14036_(-this.yawRate * gain, -38f, 38f);
        }
        // Bank eases 25% per tick; near-zero values are skipped so limbs don't twitch.
        bank += (bankTarget - bank) * 0.25f;
        if (Math.abs(bank) > 0.05f)
        {
            float k = Math.abs(bank) / 38f;
            target[BR] += bank;
            if (bank > 0)
            {
                target[RAR] += 22f * k; target[LAR] += 6f * k;
                target[LLB] += 20f * k;
                target[RLR] += 6f * k;  target[LLR] += 6f * k;
            }
            else
            {
                target[LAR] -= 22f * k; target[RAR] -= 6f * k;
                target[RLB] += 20f * k;
                target[RLR] -= 6f * k;  target[LLR] -= 6f * k;
            }
        }

        // Only partial suits that are in the air get the unstable overlay.
        if (partial && airborne && this.flying) piecesPose(p);

        float lock = legLock(t);
        if (lock > 0f)
        {
            // Pulls every leg channel toward zero as the lock grows, and a full lock straightens
            // the legs completely.
            for (int i : new int[]{RLP, RLY, RLR, RLB, LLP, LLY, LLR, LLB}) target[i] *= 1f - lock;
        }

        // Ease rate per tick. Landing, launch and crouch react faster; the first 8 ticks of FAST
        // after CRUISE ease in slower.
        float rate = 0.30f;
        if (s == LAND_HARD)
        {
            long age = now - landAt;
            rate = age < 3 ? 0.65f : 0.30f;
            if (age > 22) // ease back to neutral at the end of the landing
            {
                // From tick 22 the target blends into NONE over 12 ticks, reaching it at tick 34,
                // the hard-landing length in choose().
                float k = Mth.m_14036_((age - 22) / 12f, 0f, 1f);
                for (int i = 0; i < N; i++) target[i] = Mth.m_14179_(k, target[i], POSE[NONE][i]);
            }
        }
        else if (s == LAUNCH || s == CROUCH) rate = 0.55f;
        else if (s == LAND_SOFT)
        {
            long age = now - landAt;
            rate = 0.45f;
            if (age > 5)
            {
                // From tick 5 it blends over 7 ticks, reaching NONE at tick 12, the soft-landing
                // length.
                float k = Mth.m_14036_((age - 5) / 7f, 0f, 1f);
                for (int i = 0; i < N; i++) target[i] = Mth.m_14179_(k, target[i], POSE[NONE][i]);
            }
        }
        else if (s == BRAKE) rate = 0.32f;
        else if (s == FAST && prevState == CRUISE && stateAge < 8) rate = 0.26f;

        for (int i = 0; i < N; i++)
        {
            float r = rate;
            // Legs ease at no less than 0.6 while locked, so they snap straight with the booster.
            if (lock > 0f && i >= RLP && i <= LLB) r = Math.max(r, 0.6f);
            cur[i] += (target[i] - cur[i]) * r;
        }

        float w = s == NONE ? 0f : 1f;
        // Weight rises by half the gap each tick and falls by 22%. Example: leaving for NONE from
        // 1 gives 0.78, then about 0.61; below 0.01 it snaps to 0.
        weight += (w - weight) * (w > weight ? 0.5f : 0.22f);
        if (weight < 0.01f && w == 0f) weight = 0f;
        // Once fully faded out in NONE, the pose resets exactly, so the next entry starts from
        // neutral.
        if (!airborne && s == NONE && weight == 0f) System.arraycopy(POSE[NONE], 0, cur, 0, N);
    }

    /** Unstable flight of a partial suit: limbs without thrusters flail, the body sways and lurches. */
    private void piecesPose(AbstractClientPlayer p)
    {
        int m = partialMask;
        boolean rh = (m & 1) != 0;
        boolean lh = (m & 2) != 0;
        boolean rf = (m & 4) != 0;
        boolean lf = (m & 8) != 0;
        int n = Integer.bitCount(m & 0xf);
        // Only one to three thrusters get the overlay.
        if (n >= 4 || n == 0) return;

        // One third with three thrusters, two thirds with two, and 1 with one.
        float weak = (4 - n) / 3f;
        double t = p.f_19797_;
        // Left pieces count +1 and right pieces -1. Example: only a right glove gives -1, so BR
        // drops by 8.
        int side = (lh ? 1 : 0) + (lf ? 1 : 0) - (rh ? 1 : 0) - (rf ? 1 : 0);
        target[BR] += 8f * side;
        // Each sum of two sines at different rates stays within -1 to 1.
        float sway = (float) (Math.sin(t * 0.31) * 0.6 + Math.sin(t * 0.53 + 1.7) * 0.4);
        float nod = (float) (Math.sin(t * 0.23 + 0.6) * 0.6 + Math.sin(t * 0.47) * 0.4);
        target[BR] += 9f * weak * sway;
        target[BP] += 6f * weak * nod;
        target[BY] += 0.035f * weak * (float) Math.sin(t * 0.37);
        // Relies on each arm's five channels being consecutive from RAP and LAP, and each leg's
        // four from RLP and LLP.
        for (int a = 0; a < 2; a++)
        {
            boolean right = a == 0;
            boolean glove = right ? rh : lh;
            int o = right ? RAP : LAP;
            float out = right ? 1f : -1f;
            if (glove)
            {
                target[o] = 4f;
                target[o + 1] = 0f;
                target[o + 2] = 14f * out;
                target[o + 3] = -3f * out;
                target[o + 4] = 90f;
            }
            else
            {
                float flail = (float) Math.sin(t * 0.42 + (right ? 0.0 : 2.1));
                target[o] = -25f + 22f * flail;
                target[o + 1] = 0f;
                target[o + 2] = (62f + 14f * (float) Math.sin(t * 0.29 + (right ? 1.1 : 0.3))) * out;
                target[o + 3] = -38f;
                target[o + 4] = 0f;
            }
        }
        for (int l = 0; l < 2; l++)
        {
            boolean right = l == 0;
            boolean boot = right ? rf : lf;
            int o = right ? RLP : LLP;
            float out = right ? 1f : -1f;
            if (boot)
            {
                target[o] = 2f;
                target[o + 1] = 0f;
                target[o + 2] = 2f * out;
                target[o + 3] = 4f;
            }
            else
            {
                float swing = (float) Math.sin(t * 0.36 + (right ? 0.5 : 2.4));
                target[o] = -18f + 16f * swing;
                target[o + 1] = 0f;
                target[o + 2] = 6f * out;
                target[o + 3] = 48f + 14f * swing;
            }
        }
        // occasional lurch with two or fewer thrusters
        if (n <= 2 && flick(p.f_19797_, 11) > 0.965f && p.f_19797_ - lurchAt > 4)
        {
            lurchAt = p.f_19797_;
            // The side follows the piece imbalance; when balanced, a second hash picks it.
            lurchSide = side != 0 ? Math.signum(side) : flick(p.f_19797_, 5) > 0.5f ? 1f : -1f;
            lurches++;
        }
        // Fades from 1 to 0 over 7 ticks. Example: 3 ticks after a lurch it is 4/7.
        float lurch = Mth.m_14036_(1f - (p.f_19797_ - lurchAt) / 7f, 0f, 1f);
        if (lurch > 0f)
        {
            target[BP] -= 18f * lurch;
            target[BR] -= 14f * lurchSide * lurch;
            target[BY] -= 0.08f * lurch;
            target[RAP] -= 50f * lurch;
            target[LAP] -= 50f * lurch;
            target[RLB] += 25f * lurch;
            target[LLB] += 25f * lurch;
        }
        // A stalling suit shakes at faster rates on top of all the above.
        if (stall)
        {
            target[BR] += 10f * (float) Math.sin(t * 1.9);
            target[BP] += 7f * (float) Math.sin(t * 2.3 + 0.8);
            target[RAP] -= 30f * (0.5f + 0.5f * (float) Math.sin(t * 1.4));
            target[LAP] -= 30f * (0.5f + 0.5f * (float) Math.sin(t * 1.6 + 1.0));
        }
        if (p == Minecraft.m_91087_().f_91074_)
        {
            lastPiecesSide = side;
            lastPiecesSway = sway * weak;
        }
    }

    /**
     * Runs after choose(), so it sees this tick's state, and before thrust(), so the fin flames it
     * reads are from the previous tick.
     */
    private void fins(AbstractClientPlayer p, boolean local, long now)
    {
        oldFin = fin;
        oldFire = fire;
        oldSweep = sweep;
        int s = state;
        // Fins work only in real flight states, never on the ground or during crouch, launch, fall
        // or landing.
        boolean air = hero && flying && !p.m_20096_() && s != NONE && s != CROUCH && s != LAUNCH
                && s != FALL && s != LAND_SOFT && s != LAND_HARD;
        boolean sprint = local ? IronFlightClient43.sprintHeld() : p.m_20142_();
        // The block check runs only when fins could show; a hit blocks them for 16 ticks.
        if ((hero || wingsOn) && (flying || wingsOn || fin > -0.36f) && IronFins43.blocked(p))
            finBlockUntil = now + 16L;
        boolean blocked = finBlockUntil != Long.MIN_VALUE && now < finBlockUntil;
        // Partial suits never want fins.
        boolean want = air && (sprint || wingsOn) && !blocked && !partial;
        finOff = want ? 0 : finOff + 1;
        boolean hard = !air || blocked;
        // keep firing briefly after the request ends, unless forced off
        boolean firing = want || !hard && finFiring && finOff <= 4;
        finFiring = firing;
        fire = firing ? Math.min(1f, fire + 0.16666667f) : Math.max(0f, fire - 0.16666667f);
        // The target is 1 in FAST and DIVE, 0.6 in CRUISE, and 0 otherwise or when not firing.
        float sweepTo = !firing ? 0f : s != FAST && s != DIVE ? s == CRUISE ? 0.6f : 0f : 1f;
        sweep += Mth.m_14036_(sweepTo - sweep, -0.125f, 0.125f);
        boolean keep = firing || wingsOn && !blocked;
        if (keep)
        {
            if (!finWant)
            {
                finWant = true;
                finFast = false;
                finSeq++;
                if (local) finForms++;
            }
            // While kept, fins only grow, capped at 1.86; the return skips the melt logic.
            fin = Math.min(1.86f, fin + IronFins43.formRate());
            return;
        }
        // Losing both hero and wings forces a fast melt.
        hard |= !hero && !wingsOn;
        if (finWant)
        {
            finWant = false;
            finFast = hard;
            if (fin > -0.36f)
            {
                finOffSeq++;
                if (local) finMelts++;
            }
        }
        // melt once the fin flames have died down, or at once when forced
        float flame = 0f;
        // Peak thrust of fin nozzles 5 to 8.
        for (int i = 5; i < 9; i++) flame = Math.max(flame, thrust[i]);
        if (finFast || flame < 0.2f)
            fin = Math.max(-0.36f, fin - IronFins43.meltRate() * (finFast ? 1.5f : 1f));
    }

    /**
     * Either frame above the floor counts, so the last melting frame still renders.
     */
    boolean finShown() { return fin > -0.36f || oldFin > -0.36f; }

    float fin(float partial) { return Mth.m_14179_(partial, oldFin, fin); }

    float fire(float partial)
    {
        float f = Mth.m_14179_(partial, oldFire, fire);
        // Smoothstep of the interpolated value. Example: 0.25 gives about 0.156, and 0.5 stays
        // 0.5.
        return f * f * (3f - 2f * f);
    }

    float sweep(float partial)
    {
        float f = Mth.m_14179_(partial, oldSweep, sweep);
        return f * f * (3f - 2f * f);
    }

    float finGlow(float partial)
    {
        float f = fire(partial);
        // Eases the already eased fire again, then scales it by how lit the current fin form is.
        return IronFins43.lit(fin(partial)) * f * f * (3f - 2f * f);
    }

    private void thrust(long now)
    {
        System.arraycopy(thrust, 0, oldThrust, 0, NOZZLES);
        System.arraycopy(len, 0, oldLen, 0, NOZZLES);
        int s = state;
        // Per-state table values, which the cases below override.
        float th = THRUST[s];
        float lh = LEN_HAND[s];
        float lf = LEN_FOOT[s];
        float hand = th;
        float foot = th;
        if (s == BRAKE) foot = 0.45f;
        else if (s == CROUCH)
        {
            // While charging, the ramp runs over 22 ticks of phase age; otherwise over 3 ticks of
            // state age. Example: k=0.5 gives hand 0.275 and foot 0.475.
            float k = phase == 1 ? Mth.m_14036_(phaseAge / 22f, 0f, 1f)
                    : Mth.m_14036_(stateAge / 3f, 0f, 1f);
            hand = 0.15f + 0.25f * k;
            foot = 0.25f + 0.45f * k;
            lh = 0.35f + 0.4f * k;
            lf = 0.5f + 0.7f * k;
        }
        else if (s == LAUNCH)
        {
            // Launch thrust decays over 9 ticks, from 1.25 and 1.4 down to 0.8 and 0.85.
            long age = now - launchAt;
            float k = Mth.m_14036_(age / 9f, 0f, 1f);
            hand = 1.25f - 0.45f * k;
            foot = 1.4f - 0.55f * k;
        }
        else if (s == LAND_SOFT)
        {
            // Thrust and length fade to zero over 10 ticks after touchdown.
            float k = Mth.m_14036_((now - landAt) / 10f, 0f, 1f);
            hand = foot = 0.45f * (1f - k);
            lh *= 1f - k;
            lf *= 1f - k;
        }
        else if (s == LAND_HARD)
        {
            // Starts higher at 0.8 but is gone within 4 ticks.
            float k = Mth.m_14036_((now - landAt) / 4f, 0f, 1f);
            hand = foot = 0.8f * (1f - k);
            lh *= 1f - k;
            lf *= 1f - k;
        }
        // palms fade out while the hand is holding something
        float[] handGain = {1f, 1f};
        for (int h = 0; h < 2; h++)
        {
            armFree[h] += ((armTaken[h] ? 0f : 1f) - armFree[h]) * 0.4f;
            handGain[h] = armFree[h];
        }
        // the outer palm of a bank burns harder
        float bk = Mth.m_14036_(Math.abs(bank) / 35f, 0f, 1f);
        float outR = bank > 0f ? 1f + 0.35f * bk : 1f;
        float outL = bank < 0f ? 1f + 0.35f * bk : 1f;
        float[] tt = {hand * handGain[0] * outR, hand * handGain[1] * outL, foot, foot, 0f, 0f, 0f, 0f, 0f};
        float[] tl = {lh * outR, lh * outL, lf, lf, 0f, 0f, 0f, 0f, 0f};
        boolean soleCut = false;
        switch (booster)
        {
            // During the fuse the soles go out and the palms are capped, while the booster nozzle
            // stays dark.
            case 1 ->
            {
                tt[3] = 0f; tt[2] = 0f;
                tl[3] = 0f; tl[2] = 0f;
                soleCut = true;
                tt[0] = Math.min(tt[0], 0.5f * handGain[0] * outR);
                tt[1] = Math.min(tt[1], 0.5f * handGain[1] * outL);
                tl[0] = Math.min(tl[0], 1.1f * outR);
                tl[1] = Math.min(tl[1], 1.1f * outL);
            }
            case 2 ->
            {
                tt[3] = 0f; tt[2] = 0f;
                tl[3] = 0f; tl[2] = 0f;
                soleCut = true;
                // Example: gear 2 gives booster thrust 1.6 and length 6.8.
                tt[4] = 1.3f + 0.15f * gear;
                tl[4] = 5.2f + 0.8f * gear;
                tt[0] = 0.5f * handGain[0] * outR;
                tt[1] = 0.5f * handGain[1] * outL;
                tl[0] = 1.1f * outR;
                tl[1] = 1.1f * outL;
            }
            case 3 ->
            {
                // Booster thrust fades with the square of remaining progress. Example: k=0.5 gives
                // 0.3 thrust and 2.5 length.
                float k = boosterProgress(now);
                tt[4] = 1.2f * (1f - k) * (1f - k);
                tl[4] = 5f * (1f - k);
                // soles relight in the second half of the dissolve
                float relight = Mth.m_14036_((k - 0.5f) / 0.5f, 0f, 1f);
                tt[2] *= relight * relight;
                tt[3] *= relight * relight;
                tl[2] *= relight;
                tl[3] *= relight;
                soleCut = relight <= 0f;
            }
            default -> { }
        }
        // Fin flames need firing, a fin form lit above half, and fire at 0.8 or more, which takes
        // 5 ticks.
        boolean finOn = finFiring && IronFins43.lit(fin) > 0.5f && fire >= 0.8f;
        float fk = s != FAST && s != DIVE ? s == CRUISE ? 0.78f : 0.6f : 1f;
        if (booster == 2) fk *= 1.12f;
        for (int i = 5; i < 9; i++)
        {
            // Nozzles 5 and 6 burn longer than 7 and 8.
            boolean lng = i < 7;
            tt[i] = finOn ? fk * (lng ? 0.95f : 0.85f) : 0f;
            tl[i] = finOn ? fk * (lng ? 1.1f : 0.75f) : 0f;
        }
        if (partial)
        {
            // Partial suits light only nozzles 0 to 3 with a set mask bit; the booster and fins
            // stay dark.
            for (int i = 0; i < NOZZLES; i++)
            {
                boolean on = i < 4 && (partialMask >> i & 1) != 0;
                if (!on)
                {
                    tt[i] = 0f;
                    tl[i] = 0f;
                }
                else
                {
                    if (shaky)
                    {
                        // Per-nozzle, per-tick flicker between 0.62 and 1 of thrust.
                        float f = 0.62f + 0.38f * flick(now, i);
                        tt[i] *= f;
                        tl[i] *= 0.8f + 0.2f * f;
                    }
                    if (stall)
                    {
                        // On a separate hash stream, about 30% of ticks keep 0.8, and the rest
                        // drop to 0.08.
                        float f = flick(now * 3L, i + 7) > 0.7f ? 0.8f : 0.08f;
                        tt[i] *= f;
                        tl[i] *= f;
                    }
                }
            }
        }
        for (int i = 0; i < NOZZLES; i++)
        {
            boolean cut = soleCut && (i == 2 || i == 3);
            boolean finCut = i >= 5 && !finOn;
            // Rising flames catch up at 0.45 per tick; cut soles and fins drop faster than a
            // normal fall.
            float r = tt[i] > thrust[i] ? 0.45f : cut ? 0.75f : finCut ? 0.6f : 0.3f;
            thrust[i] += (tt[i] - thrust[i]) * r;
            len[i] += (tl[i] - len[i]) * (cut ? 0.75f : finCut ? 0.6f : 0.35f);
            // Tiny leftovers snap to 0 once the target is 0, so anyThrust() can report no thrust.
            if (thrust[i] < (!cut && !finCut ? 0.004f : 0.03f) && tt[i] == 0f) thrust[i] = 0f;
        }
    }

    /** Deterministic hash of (tick, channel) to [0, 1]. */
    static float flick(long now, int i)
    {
        // Multiply and xor-shift steps, keeping the low 16 bits. Equal inputs always give the same
        // value, so every client shows the same flicker for the same tick.
        long h = now * -7046029254386353131L + i * -4417276706812531889L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        return (h & 0xffffL) / 65535f;
    }

    /**
     * Checks the previous tick too, so a nozzle's last fading frame still renders.
     */
    boolean anyThrust()
    {
        for (int i = 0; i < NOZZLES; i++)
        {
            if (thrust[i] > 0f || oldThrust[i] > 0f) return true;
        }
        return false;
    }

    float thrust(int nozzle, float partial) { return Mth.m_14179_(partial, oldThrust[nozzle], thrust[nozzle]); }

    float length(int nozzle, float partial) { return Mth.m_14179_(partial, oldLen[nozzle], len[nozzle]); }

    void pose(float partial, float[] out)
    {
        // With a tick subject set, the smoother builds the pose; otherwise this is plain
        // interpolation.
        if (player != null)
        {
            smooth.pose(this, player, partial, out);
            return;
        }
        for (int i = 0; i < N; i++) out[i] = Mth.m_14179_(partial, old[i], cur[i]);
    }

    /** Suit pose blend weight, eased in and out. */
    float weight(float partial)
    {
        if (player != null) return smooth.weight(this, player, partial);
        return Mth.m_14179_(partial, oldWeight, weight);
    }

    /**
     * States in which the body stays roughly upright in the air.
     */
    boolean hovering() { return state == HOVER || state == RISE || state == DESCEND || state == STRAFE; }

    /** Fixed-size history of world positions for an exhaust trail, newest first. */
    static final class Trail
    {
        static final int MAX = 24;
        final double[] x = new double[MAX], y = new double[MAX], z = new double[MAX];
        final float[] w = new float[MAX];
        final long[] at = new long[MAX];
        int size;
        long lastTick = Long.MIN_VALUE;

        /**
         * Accepts at most one point per tick. Older points shift one slot back, and the oldest
         * drops off once 24 are stored.
         */
        void push(Vec3 p, float strength, long tick)
        {
            if (tick == lastTick) return;
            lastTick = tick;
            for (int i = Math.min(MAX - 1, size); i > 0; i--)
            {
                x[i] = x[i - 1]; y[i] = y[i - 1]; z[i] = z[i - 1]; w[i] = w[i - 1]; at[i] = at[i - 1];
            }
            x[0] = p.f_82479_; y[0] = p.f_82480_; z[0] = p.f_82481_; w[0] = strength; at[0] = tick;
            size = Math.min(MAX, size + 1);
        }

        /**
         * Only the count is reset; stale entries beyond size are ignored.
         */
        void clear() { size = 0; }
    }
}
