/*
 * A hostile rifle-armed mob whose weapon and posture change as its limbs are severed. Losing one
 * arm makes it drop the rifle and draw a pistol with the other hand, losing both starts a timed
 * death, and losing a leg runs a loop of falling, lying, rising, sitting and slumping. Shared
 * state lives in synched entity data, with start ticks stored as masked game time, so the server
 * and client derive the same elapsed times. The server tick (m_8107_) advances weapon and ground
 * timers, weaponTick fires bursts, and limb hits are tested against a pose cached once per tick.
 * The client tick (m_8119_) smooths aim, turn and scoot values and raises sound and animation
 * cues.
 */
package dev.brivilia.lex40;

import dev.brivilia.cut25.Limb38;
import dev.brivilia.lex40.geo.LexGuns40;
import dev.brivilia.lex40.geo.LexPose40;
import dev.brivilia.lex40.geo.LexSoldierLayout40;
import dev.brivilia.power.SolarCombat;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public class LexSoldier40 extends Monster implements Limb38.Limbed {

    /**
     * Weapon ids stored in DATA_WEAPON; weapon() reads any value other than M4 as AK. FX_PISTOL is
     * passed to the ballistics call in place of a weapon id when the pistol fires.
     */
    public static final int AK = 0;
    public static final int M4 = 1;
    public static final int FX_PISTOL = 3;

    /**
     * Model units are 16 per block divided by this scale; toModel and toWorld both depend on it.
     */
    public static final float MODEL_SCALE = 0.9375F;

    /**
     * Byte holding the rifle id, AK or M4.
     */
    private static final EntityDataAccessor<Byte> DATA_WEAPON =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135027_);
    /**
     * Bit set of FLAG_AIM, FLAG_RELOAD and FLAG_EMPTY, read and written through flag and setFlag.
     */
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135027_);
    /**
     * Game time, masked to 31 bits, at which the current reload began; -1 while no reload runs.
     */
    private static final EntityDataAccessor<Integer> DATA_RELOAD =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135028_);
    /**
     * Mask of severed limbs: bits 1 and 2 are the arms, bits 4 and 64 the legs.
     */
    private static final EntityDataAccessor<Integer> DATA_LIMBS =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135028_);
    /**
     * Weapon state 0 to 4, as listed on weaponState.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135027_);
    /**
     * Masked game time at which the weapon state was last set; stateTime measures from it.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE_T =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135028_);
    /**
     * Packed pistol data: bit 0 is the hand, bits 1 and 2 the draw source, bit 3 whether the
     * pistol is drawn.
     */
    private static final EntityDataAccessor<Byte> DATA_GUN =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135027_);
    /**
     * Last cut, packed as (slot + 1) in the top byte and the low 24 bits of game time below; 0
     * means no cut yet.
     */
    private static final EntityDataAccessor<Integer> DATA_CUT =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135028_);
    /**
     * Ground state 0 to 5, as listed on ground().
     */
    private static final EntityDataAccessor<Byte> DATA_GROUND =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135027_);
    /**
     * Masked game time at which the ground state was entered; groundTime measures from it.
     */
    private static final EntityDataAccessor<Integer> DATA_GROUND_T =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135028_);
    /**
     * Body yaw frozen while grounded; turnOnGround turns it step by step.
     */
    private static final EntityDataAccessor<Float> DATA_GROUND_YAW =
            SynchedEntityData.m_135353_(LexSoldier40.class, EntityDataSerializers.f_135029_);

    /**
     * Attribute values shared by attributes() and balance41.
     */
    public static final double MAX_HEALTH = 20.0;
    public static final double ARMOR = 20.0;
    public static final double TOUGHNESS = 0.0;

    static final int FLAG_AIM = 1;
    static final int FLAG_RELOAD = 2;
    static final int FLAG_EMPTY = 4;

    /**
     * Both leg bits, 4 and 64, as set in DATA_LIMBS.
     */
    static final int MASK_LEGS = 68;

    /**
     * Both arm bits; bit 1 is the arm of hand 0, bit 2 the arm of hand 1.
     */
    static final int MASK_ARMS = 3;

    /**
     * Static and shared by every instance: when 0 or more, m_6518_ uses it as the weapon instead
     * of a coin flip.
     */
    static int pendingWeapon = -1;

    /**
     * Limb layout handed to Limb38 through limbPlan.
     */
    static final Limb38.Plan PLAN = new Limb38.Plan(
            1, 1, true,
            0.39F, 0.75F, 9.0F,
            0.35F, 0.42F, 0.39F
    );

    /**
     * Rifle rounds, 0 to 30; refilled when a rifle reload finishes and clamped to that range on
     * load.
     */
    int ammo = 30;
    /**
     * Ticks left until the running reload completes; counted down on the server in m_8107_.
     */
    int reloadLeft;
    /**
     * Rounds still to fire in the current burst.
     */
    int burstLeft;
    /**
     * Fractional shots built up at rate / 20 per tick; each whole unit fires one round.
     */
    float shotClock;
    /**
     * Ticks to wait after a burst before another may start.
     */
    int pause;
    /**
     * Shots fired so far in this burst; each one widens the spread in fireAt.
     */
    int burstIndex;
    int seeTicks;

    /**
     * Pistol rounds, 0 to 15.
     */
    int pistolAmmo = 15;

    /**
     * Id of the entity that last severed a limb; finishDying looks it up to credit the kill, and
     * it is saved as LexCutter.
     */
    @Nullable
    UUID lastCutter;

    /**
     * Static counters shared by every instance, only incremented here.
     */
    public static int reloadsStarted, burstsStarted, roundsFired, armsLost, legsLost,
            rifleDrops, pistolDraws, pistolRounds, pistolReloads;

    public static int dyingStarted, dyingKills;

    /**
     * Last result of limbClassify and the part name behind it; -99 until the first classification.
     */
    public static int limbClassifications, lastClassify = -99;
    public static String lastClassifyPart = "";

    public static int falls, rises, slumps, hitSlumps, sitRounds, scootTicks;

    /**
     * Ticks the lying or sitting state lasts before groundTick moves on, compared with groundTime.
     */
    int groundHold;

    /**
     * Game time before which damage cannot cause another slump; slump sets it 70 ticks ahead.
     */
    long nextHitSlump;

    /**
     * Hysteresis for turnOnGround: turning starts above 14 degrees of error and stops below 2.
     */
    boolean scooting;

    /**
     * Each O field holds the previous tick's value so render code can interpolate with partial
     * ticks.
     */
    public float aimO, aim;

    public float bladeO, blade;

    public float groundYawO, groundYawNow;

    public float scootO, scoot;

    /**
     * Time of the last shot on the clientTime scale; -1000 keeps recoil at zero until a shot is
     * fired.
     */
    public float lastShotTime = -1000F;

    public float recoilSide;

    /**
     * Yaw locked on entering the dying state; NaN until then.
     */
    public float deathYaw = Float.NaN;

    /**
     * Client-side cue progress; the stored start ticks let a new reload or state be told apart
     * from one already cued.
     */
    private int reloadCueStage;
    private int lastReloadStart = Integer.MIN_VALUE;
    private int lastCueState = -1;
    private int lastCueStart = Integer.MIN_VALUE;
    private int cueStage;
    /**
     * -1 so the first observed state records a baseline without firing stateChanged.
     */
    private int clientState = -1;

    /**
     * Server pose cache, rebuilt once per tick by serverPose; partInv holds the inverse of each of
     * the 10 part matrices and rootInv the inverse root.
     */
    private final LexPose40 serverPose = new LexPose40();
    private int serverPoseTick = Integer.MIN_VALUE;
    private final float[][] partInv = new float[10][16];
    private final float[] rootInv = new float[16];
    private final float[] scratch = new float[16];

    /**
     * Static hook for client effects; every call site checks it for null first.
     */
    public static ClientEvents clientEvents;

    public interface ClientEvents {
        void stateChanged(LexSoldier40 soldier, int from, int to);

        void cue(LexSoldier40 soldier, String cue);
    }

    public LexSoldier40(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;

        this.m_274367_(0.6F);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, MAX_HEALTH)
                .m_22268_(Attributes.f_22284_, ARMOR)
                .m_22268_(Attributes.f_22285_, TOUGHNESS)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22278_, 0.15);
    }

    /**
     * Defaults for each synched key; DATA_RELOAD starts at -1 (not reloading) and zero start ticks
     * are stamped with the real time in onAddedToWorld.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_WEAPON, (byte) 0);
        this.f_19804_.m_135372_(DATA_FLAGS, (byte) 0);
        this.f_19804_.m_135372_(DATA_RELOAD, -1);
        this.f_19804_.m_135372_(DATA_LIMBS, 0);
        this.f_19804_.m_135372_(DATA_STATE, (byte) 0);
        this.f_19804_.m_135372_(DATA_STATE_T, 0);
        this.f_19804_.m_135372_(DATA_GUN, (byte) 0);
        this.f_19804_.m_135372_(DATA_CUT, 0);
        this.f_19804_.m_135372_(DATA_GROUND, (byte) 0);
        this.f_19804_.m_135372_(DATA_GROUND_T, 0);
        this.f_19804_.m_135372_(DATA_GROUND_YAW, 0.0F);
    }

    /**
     * Hunt is registered twice, with true at priority 1 and false at priority 4.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new LexAi40.Combat(this));
        this.f_21345_.m_25352_(5, new LexAi40.Stroll(this, 0.7));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new LexAi40.Hunt(this, true));
        this.f_21346_.m_25352_(2, new LexAi40.Retaliate(this));
        this.f_21346_.m_25352_(3, new LexAi40.HuntMonsters(this));
        this.f_21346_.m_25352_(4, new LexAi40.Hunt(this, false));
    }

    public int weapon() {
        return this.f_19804_.m_135370_(DATA_WEAPON) == M4 ? M4 : AK;
    }

    /**
     * Any id other than M4 is stored as AK; the rifle item is equipped only in state 0, so a
     * soldier already on the pistol keeps its hands as they are.
     */
    public void setWeapon(int weapon) {
        int w = weapon == M4 ? M4 : AK;
        this.f_19804_.m_135381_(DATA_WEAPON, (byte) w);

        if (weaponState() == 0) {
            ItemStack gun = new ItemStack(w == M4 ? LexRegistry40.M4A1 : LexRegistry40.AK47);

            this.m_8061_(EquipmentSlot.MAINHAND, gun);
            this.m_21409_(EquipmentSlot.MAINHAND, 0.03F);
        }
    }

    private boolean flag(int f) {
        return (this.f_19804_.m_135370_(DATA_FLAGS) & f) != 0;
    }

    /**
     * Writes the byte only when a bit actually changes.
     */
    private void setFlag(int f, boolean on) {
        byte b = this.f_19804_.m_135370_(DATA_FLAGS);
        byte n = (byte) (on ? (b | f) : (b & ~f));
        if (n != b) this.f_19804_.m_135381_(DATA_FLAGS, n);
    }

    public boolean isAimingRifle() {
        return flag(FLAG_AIM);
    }

    void setAimingRifle(boolean on) {
        setFlag(FLAG_AIM, on);
    }

    public boolean isReloading() {
        return flag(FLAG_RELOAD);
    }

    public int ammo() {
        return this.ammo;
    }

    public int limbMask() {
        return this.f_19804_.m_135370_(DATA_LIMBS);
    }

    // 0 rifle, 1 dropping rifle, 2 drawing pistol, 3 pistol, 4 dying
    public int weaponState() {
        return this.f_19804_.m_135370_(DATA_STATE);
    }

    /**
     * Falls back to "?" for a state outside the name table.
     */
    public String weaponStateName() {
        int s = weaponState();
        return s >= 0 && s < LexPose40.STATE_NAMES.length ? LexPose40.STATE_NAMES[s] : "?";
    }

    /**
     * Game time is masked to 31 bits like the stored start, so the difference stays consistent;
     * for example start 100, now 110, partial 0.5 gives 110 - 100 + 0.5 - 1 = 9.5. The result is
     * clamped to 0..100000, so a start in the future reads as 0.
     */
    public float stateTime(float partial) {
        long now = this.m_9236_().m_46467_() & 0x7FFFFFFFL;
        float t = (now - this.f_19804_.m_135370_(DATA_STATE_T)) + partial - 1F;
        return Math.max(0F, Math.min(100_000F, t));
    }

    /**
     * Bit 0 of DATA_GUN.
     */
    public int pistolHand() {
        return this.f_19804_.m_135370_(DATA_GUN) & 1;
    }

    /**
     * Bits 1 and 2 of DATA_GUN; drawSourceFor yields 0, 1 or 2.
     */
    public int drawSource() {
        return (this.f_19804_.m_135370_(DATA_GUN) >> 1) & 3;
    }

    public boolean pistolDrawn() {
        return (this.f_19804_.m_135370_(DATA_GUN) & 8) != 0;
    }

    public boolean isDying() {
        return weaponState() == 4;
    }

    public boolean hasPistol() {
        int s = weaponState();
        return s == 3;
    }

    /**
     * True only with both leg bits set; oneLeg is true with exactly one.
     */
    public boolean legless() {
        return (limbMask() & MASK_LEGS) == MASK_LEGS;
    }

    public boolean oneLeg() {
        int legs = limbMask() & MASK_LEGS;
        return legs != 0 && legs != MASK_LEGS;
    }

    /**
     * Walking needs both legs, standing ground state, and a state other than dying or dropping the
     * rifle.
     */
    public boolean canWalk() {
        int s = weaponState();
        return (limbMask() & MASK_LEGS) == 0
                && !grounded()
                && s != 4
                && s != 1;
    }

    // 0 standing, 1 falling, 2 lying, 3 rising, 4 sitting, 5 slumping
    public int ground() {
        // A raw 0 with a leg already gone reads as sitting, so callers see sitting before
        // groundTick has switched the stored value.
        int g = this.f_19804_.m_135370_(DATA_GROUND);
        if (g == 0 && (limbMask() & MASK_LEGS) != 0) {
            return 4;
        }
        return g;
    }

    public String groundName() {
        int g = ground();
        return g >= 0 && g < LexPose40.GROUND_NAMES.length ? LexPose40.GROUND_NAMES[g] : "?";
    }

    public boolean grounded() {
        return ground() != 0;
    }

    /**
     * Same masked arithmetic and clamping as stateTime, measured from DATA_GROUND_T.
     */
    public float groundTime(float partial) {
        long now = this.m_9236_().m_46467_() & 0x7FFFFFFFL;
        float t = (now - this.f_19804_.m_135370_(DATA_GROUND_T)) + partial - 1F;
        return Math.max(0F, Math.min(100_000F, t));
    }

    /**
     * Firing is allowed standing, or after at least 3 ticks of sitting.
     */
    public boolean groundAllowsFire() {
        int g = ground();
        return g == 0
                || (g == 4 && groundTime(0F) >= 3.0F);
    }

    /**
     * Stamps the start tick and stores the hold, then calls m_6210_ because m_6972_ derives size
     * from the ground state.
     */
    void setGround(int g, int hold) {
        this.f_19804_.m_135381_(DATA_GROUND, (byte) g);
        this.f_19804_.m_135381_(DATA_GROUND_T, (int) (this.m_9236_().m_46467_() & 0x7FFFFFFFL));
        this.groundHold = hold;

        m_6210_();
    }

    /**
     * Freezes the yaw the body shows now, body yaw plus blade offset, so the fall keeps its
     * facing; also cancels any burst.
     */
    void startFall() {
        float yaw = Mth.m_14177_(this.f_20883_ + bladeOffset(1F));
        this.f_19804_.m_135381_(DATA_GROUND_YAW, yaw);
        this.groundYawO = this.groundYawNow = yaw;
        this.m_21573_().m_26573_();
        this.burstLeft = 0;
        setGround(1, 0);
        falls++;
    }

    /**
     * Only sitting (4) or rising (3) can slump; other states return without changes. Sets a
     * 70-tick cooldown that hit slumps in m_6469_ respect.
     */
    void slump(boolean hit) {
        int g = ground();
        if (g != 4 && g != 3) return;
        this.burstLeft = 0;
        setGround(5, 0);
        this.nextHitSlump = this.m_9236_().m_46467_() + 70L;
        slumps++;
        if (hit) hitSlumps++;
    }

    public boolean slideLocked() {
        return flag(FLAG_EMPTY);
    }

    /**
     * Works in 24-bit time to match DATA_CUT, adding 2^24 when the clock has wrapped: stored
     * 16777210 with now at 5 gives 5 - 16777210 + 16777216 = 11 ticks. With no cut it returns
     * 1000.
     */
    public float cutTime(float partial) {
        int v = this.f_19804_.m_135370_(DATA_CUT);
        if (v == 0) return 1_000F;
        long now = this.m_9236_().m_46467_() & 0x00FFFFFFL;
        long t = now - (v & 0x00FFFFFF);
        if (t < 0) t += (1L << 24);
        return t + partial - 1F;
    }

    /**
     * -1 when no cut is stored, else the top byte minus one.
     */
    public int cutSlot() {
        int v = this.f_19804_.m_135370_(DATA_CUT);
        return v == 0 ? -1 : (v >>> 24) - 1;
    }

    void setState(int state) {
        this.f_19804_.m_135381_(DATA_STATE, (byte) state);
        this.f_19804_.m_135381_(DATA_STATE_T, (int) (this.m_9236_().m_46467_() & 0x7FFFFFFFL));
    }

    /**
     * Example: hand 1, source 2, drawn packs to 1 | 4 | 8 = 13.
     */
    void setGun(int hand, int source, boolean drawn) {
        this.f_19804_.m_135381_(DATA_GUN, (byte) (
                (hand & 1)
                        | ((source & 3) << 1)
                        | (drawn ? 8 : 0)));
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_LIMBS.equals(key) || DATA_GROUND.equals(key)) m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions d = super.m_6972_(pose);
        int g = ground();
        float t = groundTime(0F);
        return switch (g) {

            case 1 -> t < 9.0F
                    ? d : EntityDimensions.m_20395_(1.6F, 0.6F);

            case 2 -> EntityDimensions.m_20395_(1.6F, 0.6F);

            case 3 -> t < 24.0F
                    ? EntityDimensions.m_20395_(1.3F, 1.0F)
                    : EntityDimensions.m_20395_(1.1F, 1.3F);
            case 4 -> EntityDimensions.m_20395_(1.1F, 1.3F);

            case 5 -> t < 6.0F
                    ? EntityDimensions.m_20395_(1.1F, 1.3F) : EntityDimensions.m_20395_(1.6F, 0.6F);
            default -> d;
        };
    }

    @Override
    public void m_6210_() {
        double y = this.m_20186_();
        super.m_6210_();

        if (!this.m_9236_().f_46443_
                && this.m_20186_() > y + 1.0E-4
                && grounded()) {
            this.m_6034_(this.m_20185_(), y, this.m_20189_());
        }
    }

    @Override
    public boolean m_6094_() {

        return !grounded() && super.m_6094_();
    }

    @Override
    public void m_147240_(double strength, double x, double z) {

        super.m_147240_(grounded() ? strength * 0.2 : strength, x, z);
    }

    public boolean m_21526_() {
        return false;
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData data,
                                  @Nullable CompoundTag tag) {
        SpawnGroupData out = super.m_6518_(level, difficulty, reason, data, tag);
        // pendingWeapon wins when set; otherwise a random boolean picks AK or M4.
        int w = pendingWeapon >= 0 ? pendingWeapon
                : (this.f_19796_.m_188499_() ? AK : M4);
        setWeapon(w);
        return out;
    }

    @Override
    protected void m_213945_(RandomSource random, DifficultyInstance difficulty) {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("LexWeapon", weapon() == M4 ? "m4a1" : "ak47");
        tag.m_128405_("LexAmmo", this.ammo);
        tag.m_128344_("LexState", (byte) weaponState());
        tag.m_128344_("LexGun", this.f_19804_.m_135370_(DATA_GUN));
        tag.m_128405_("LexPistolAmmo", this.pistolAmmo);
        tag.m_128405_("LexLimbs", limbMask());
        if (this.lastCutter != null) tag.m_128362_("LexCutter", this.lastCutter);
        tag.m_128344_("LexGround", (byte) ground());
        tag.m_128350_("LexGroundYaw", this.f_19804_.m_135370_(DATA_GROUND_YAW));
        tag.m_128379_("LexBalance41", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("LexWeapon")) {
            this.f_19804_.m_135381_(DATA_WEAPON,
                    (byte) ("m4a1".equals(tag.m_128461_("LexWeapon")) ? M4 : AK));
        }
        if (tag.m_128441_("LexAmmo")) {
            this.ammo = Mth.m_14045_(tag.m_128451_("LexAmmo"), 0, 30);
        }
        if (tag.m_128441_("LexPistolAmmo")) {
            this.pistolAmmo = Mth.m_14045_(tag.m_128451_("LexPistolAmmo"), 0, 15);
        }
        if (tag.m_128403_("LexCutter")) this.lastCutter = tag.m_128342_("LexCutter");

        int limbs = tag.m_128451_("LexLimbs") & 0x47;
        this.f_19804_.m_135381_(DATA_LIMBS, limbs);
        this.f_19804_.m_135381_(DATA_GUN, tag.m_128445_("LexGun"));

        int state = tag.m_128445_("LexState");
        if ((limbs & MASK_ARMS) == MASK_ARMS) state = 4;
        else if ((limbs & MASK_ARMS) != 0) {
            state = 3;
            // The pistol goes to the surviving side: bit 1 set means the arm of hand 0 is gone, so
            // hand 1 is used.
            int hand = (limbs & 1) != 0 ? 1 : 0;
            setGun(hand, drawSourceFor(hand, limbs), true);
        } else state = 0;
        this.f_19804_.m_135381_(DATA_STATE, (byte) state);
        this.f_19804_.m_135381_(DATA_STATE_T, 0);

        int ground = (limbs & MASK_LEGS) != 0 ? 4 : 0;
        this.f_19804_.m_135381_(DATA_GROUND, (byte) ground);
        this.f_19804_.m_135381_(DATA_GROUND_T, 0);
        float gy = tag.m_128441_("LexGroundYaw") ? tag.m_128457_("LexGroundYaw") : this.f_20883_;
        this.f_19804_.m_135381_(DATA_GROUND_YAW, gy);
        this.groundYawO = this.groundYawNow = gy;
        // Hold of 120 to 239 ticks before the loaded sitter slumps.
        this.groundHold = 120
                + this.f_19796_.m_188503_(120);

        if (!tag.m_128471_("LexBalance41")) balance41();
        m_6210_();
    }

    private void balance41() {
        // Resets the attributes while keeping the health fraction: 30 of 40 health gives 0.75,
        // which becomes 15 of 20. The result is at least 1.
        AttributeInstance hp = this.m_21051_(Attributes.f_22276_);
        AttributeInstance armor = this.m_21051_(Attributes.f_22284_);
        AttributeInstance tough = this.m_21051_(Attributes.f_22285_);
        float frac = this.m_21233_() > 0 ? this.m_21223_() / this.m_21233_() : 1F;
        if (hp != null) hp.m_22100_(MAX_HEALTH);
        if (armor != null) armor.m_22100_(ARMOR);
        if (tough != null) tough.m_22100_(TOUGHNESS);
        this.m_21153_(Math.max(1F, this.m_21233_() * frac));
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!this.m_9236_().f_46443_
                && this.f_19804_.m_135370_(DATA_STATE_T) == 0) {
            this.f_19804_.m_135381_(DATA_STATE_T,
                    (int) (this.m_9236_().m_46467_() & 0x7FFFFFFFL));
        }
        if (!this.m_9236_().f_46443_
                && this.f_19804_.m_135370_(DATA_GROUND_T) == 0) {
            this.f_19804_.m_135381_(DATA_GROUND_T,
                    (int) (this.m_9236_().m_46467_() & 0x7FFFFFFFL));
        }
    }

    @Override
    public boolean m_7307_(Entity other) {
        return LexFaction40.calm(this, other) || super.m_7307_(other);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {

        return !LexFaction40.calm(this, target) && super.m_6779_(target);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_7639_() != null && source.m_7639_() != this
                && LexFaction40.calm(this, source.m_7639_())) {
            return false;
        }
        boolean hurt = super.m_6469_(source, amount);

        if (hurt && !this.m_9236_().f_46443_ && m_6084_() && amount > 0
                && !isDying()) {
            int g = ground();
            if (g == 4
                    && this.m_9236_().m_46467_() >= this.nextHitSlump
                    && this.f_19796_.m_188501_() < 0.6F) {
                slump(true);
            } else if (g == 3
                    && groundTime(0F) > 6.0F
                    && this.m_9236_().m_46467_() >= this.nextHitSlump
                    && this.f_19796_.m_188501_() < 0.5F) {
                slump(true);
            }
        }
        return hurt;
    }

    @Override
    public boolean m_6107_() {

        int s = weaponState();
        return super.m_6107_()
                || s == 4
                || s == 1;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12323_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12322_;
    }

    @Override
    public float m_6100_() {
        // Ranges from 0.82 to 0.92.
        return 0.82F + this.f_19796_.m_188501_() * 0.10F;
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dims) {
        return dims.f_20378_ * 0.9F;
    }

    @Override
    public Limb38.Plan limbPlan() {
        return PLAN;
    }

    @Override
    public double limbReach() {
        return 0.9;
    }

    /**
     * Hand 0 draws from source 0 and hand 1 from source 1 unless that side's leg (bit 4 or 64) is
     * gone, in which case source 2 is used; for example hand 1 with limbs 0x41 gives 2.
     */
    int drawSourceFor(int hand, int limbs) {
        if (hand == 0) return (limbs & 4) == 0
                ? 0 : 2;

        return (limbs & 0x40) == 0
                ? 1 : 2;
    }

    @Override
    public boolean onLimbSevered(int slot, int mask, Vec3 hitLocal, LivingEntity cutter) {
        if (this.m_9236_().f_46443_) return false;
        int limbs = mask & 0x47;
        this.f_19804_.m_135381_(DATA_LIMBS, limbs);

        // slot + 1 in the top byte, low 24 bits of the game time below
        this.f_19804_.m_135381_(DATA_CUT,
                ((slot + 1) << 24) | (int) (this.m_9236_().m_46467_() & 0x00FFFFFFL));
        if (cutter != null) this.lastCutter = cutter.m_20148_();
        m_6210_();

        this.serverPoseTick = Integer.MIN_VALUE;

        // Slot 2 is the leg with bit 4 and source 0; the other leg has bit 64 and source 1.
        if (!Limb38.isArm(slot)) {

            legsLost++;
            int state = weaponState();
            int src = drawSource();
            int legBit = slot == 2 ? 4 : 64;
            int legSrc = slot == 2 ? 0 : 1;
            // If the pistol was still in the holster on the lost leg (dropping the rifle, drawing
            // for under 4.8 ticks, or reloading the pistol), its source becomes 2 and it counts as
            // not drawn. A reloading pistol state returns to drawing with a full magazine.
            if (src == legSrc && (limbs & legBit) != 0) {
                boolean inHolster = state == 1
                        || (state == 2 && stateTime(0F) < 4.8F)
                        || (state == 3 && isReloading());
                if (inHolster) {
                    setGun(pistolHand(), 2, false);
                    if (state == 3) {

                        stopReload();
                        this.pistolAmmo = 15;
                        setFlag(FLAG_EMPTY, false);
                        setState(2);
                    }
                } else if (state == 0) {

                    setGun(0, 2, false);
                }

            }
            // Standing starts a fall, sitting or rising slumps, and lying restarts lying with a
            // new hold of 24 to 37 ticks.
            if (!isDying()) {
                int g = this.f_19804_.m_135370_(DATA_GROUND);
                if (g == 0) {
                    startFall();
                } else if (g == 4 || g == 3) {
                    slump(false);
                } else if (g == 2) {
                    setGround(2,
                            24
                                    + this.f_19796_.m_188503_(14));
                }
            }
            return false;
        }
        armsLost++;

        // True while the arm is still attached, that is while its bit is clear.
        boolean armR = (limbs & 1) == 0;
        boolean armL = (limbs & 2) == 0;

        // With no arm left the soldier dies; otherwise it drops the rifle and enters state 1,
        // which m_8107_ turns into drawing after 12 ticks.
        if (!armR && !armL) {
            startDying();
        } else {
            int hand = armR ? 0 : 1;
            stopReload();
            this.burstLeft = 0;

            this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            setGun(hand, drawSourceFor(hand, limbs), false);
            setAimingRifle(false);
            setState(1);
            rifleDrops++;
        }
        return true;
    }

    private void stopReload() {
        this.reloadLeft = 0;
        setFlag(FLAG_RELOAD, false);
        this.f_19804_.m_135381_(DATA_RELOAD, -1);
    }

    /**
     * Returns at once if already dying. Locks the current visible yaw, empties both hands, and
     * keeps the drawn bit if a pistol was out.
     */
    void startDying() {
        if (isDying()) return;

        this.deathYaw = this.f_20883_ + bladeOffset(1F);
        stopReload();
        this.burstLeft = 0;
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        setAimingRifle(false);

        this.m_21573_().m_26573_();

        boolean drawn = pistolDrawn() || weaponState() == 3;
        setGun(pistolHand(), drawSource(), drawn);
        setState(4);
        dyingStarted++;
    }

    private void finishDying() {
        // Server only, and only while alive. A living player cutter gets the damage source from
        // SolarCombat, or the fallback if that call throws; any other case uses the default
        // source. The lethal hit is followed by m_6074_ and then zero health with m_6667_, each
        // only if the entity is still alive.
        if (!(this.m_9236_() instanceof ServerLevel level) || !m_6084_()) return;

        DamageSource src = null;
        if (this.lastCutter != null) {
            Entity cutter = level.m_8791_(this.lastCutter);
            if (cutter instanceof ServerPlayer p && p.m_6084_()) {
                try {

                    src = SolarCombat.laserDamageSource(p);
                } catch (RuntimeException | LinkageError e) {

                    src = this.m_269291_().m_269075_(p);
                }
            }
        }
        if (src == null) src = this.m_269291_().m_287172_();

        this.f_19802_ = 0;
        super.m_6469_(src, Float.MAX_VALUE);

        if (m_6084_()) this.m_6074_();
        if (m_6084_()) {
            this.m_21153_(0F);
            this.m_6667_(src);
        }
        dyingKills++;
        Entity by = src.m_7639_();
        lastDyingKill = src.m_19385_() + " by " + (by == null ? "-" : by.m_7755_().getString());
    }

    public static String lastDyingKill = "";

    /**
     * Rotates an offset relative to the entity into model space by the drawn yaw and converts it
     * to model units, with y measured down from 1.501 blocks; offset (0, 0, 0) gives y = 1.501 *
     * 16 = 24.016. toWorld undoes this exactly and adds the entity position.
     */
    private void toModel(double lx, double ly, double lz, float[] out) {
        float drawn = drawnYaw(1F);
        double yaw = Math.toRadians(drawn);

        double r = lx * -Math.cos(yaw) + lz * -Math.sin(yaw);
        double f = -lx * Math.sin(yaw) + lz * Math.cos(yaw);
        out[0] = (float) (-r * 16 / MODEL_SCALE);
        out[1] = (float) ((1.501 - ly / MODEL_SCALE) * 16);
        out[2] = (float) (-f * 16 / MODEL_SCALE);
    }

    Vec3 toWorld(float[] model) {
        float drawn = drawnYaw(1F);
        double yaw = Math.toRadians(drawn);
        double rr = -model[0] * MODEL_SCALE / 16.0;
        double uu = (1.501 - model[1] / 16.0) * MODEL_SCALE;
        double ff = -model[2] * MODEL_SCALE / 16.0;
        double x = this.m_20185_() + rr * -Math.cos(yaw) + ff * -Math.sin(yaw);
        double z = this.m_20189_() + rr * -Math.sin(yaw) + ff * Math.cos(yaw);
        return new Vec3(x, this.m_20186_() + uu, z);
    }

    /**
     * Interpolated body yaw plus the blade offset, the yaw the model is drawn with.
     */
    public float drawnYaw(float partial) {
        return Mth.m_14189_(partial, this.f_20884_, this.f_20883_) + bladeOffset(partial);
    }

    /**
     * Builds the pose at most once per value of f_19797_, with head yaw relative to body yaw, then
     * inverts each part matrix and the root for hit tests.
     */
    LexPose40 serverPose() {
        int tick = this.f_19797_;
        if (this.serverPoseTick != tick) {
            this.serverPoseTick = tick;

            float head = Mth.m_14177_(this.f_20885_ - this.f_20883_);

            fillPose(this.serverPose, 1F,
                    this.f_267362_.m_267756_(),
                    Math.min(1F, this.f_267362_.m_267731_()),
                    this.f_19797_, head, this.m_146909_());
            this.serverPose.compute();
            float[] m = this.scratch;
            for (int i = 0; i < 10; i++) {
                this.serverPose.partMatrix(i, m);
                LexPose40.invertRigid(m, this.partInv[i]);
            }
            LexPose40.invertRigid(this.serverPose.root, this.rootInv);
        }
        return this.serverPose;
    }

    /**
     * Axis-aligned box for each of the 10 parts in part-local model units, the union of its cubes
     * without retired ones and antenna cubes, padded by 0.35 on every side. Parts with no cube
     * stay null.
     */
    private static final float[][] PART_BOX = partBoxes();

    private static float[][] partBoxes() {
        float[][] b = new float[10][];
        for (LexSoldierLayout40.Cube c : LexSoldierLayout40.CUBES) {
            if (LexSoldierLayout40.retired(c)) continue;
            if (c.mat().equals("antenna")) continue;
            float[] r = b[c.part()];
            if (r == null) {
                r = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                        -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                b[c.part()] = r;
            }
            r[0] = Math.min(r[0], c.x() - c.grow());
            r[1] = Math.min(r[1], c.y() - c.grow());
            r[2] = Math.min(r[2], c.z() - c.grow());
            r[3] = Math.max(r[3], c.x() + c.w() + c.grow());
            r[4] = Math.max(r[4], c.y() + c.h() + c.grow());
            r[5] = Math.max(r[5], c.z() + c.d() + c.grow());
        }

        float pad = 0.35F;
        for (float[] r : b) {
            if (r == null) continue;
            for (int i = 0; i < 3; i++) {
                r[i] -= pad;
                r[i + 3] += pad;
            }
        }
        return b;
    }

    /**
     * Both parts of a limb map to the same slot: 0, 1, 2 or 6; any other part gives -1.
     */
    private static int slotOf(int part) {
        return switch (part) {
            case 2, 3 -> 0;
            case 4, 5 -> 1;
            case 6, 7 -> 2;
            case 8, 9 -> 6;
            default -> -1;
        };
    }

    private boolean inside(int part, float[] p, float[] local) {
        // No box means no hit; otherwise the point is moved into the part's own space before the
        // box test.
        float[] box = PART_BOX[part];
        if (box == null) return false;
        LexPose40.apply(this.partInv[part], p, local);
        return local[0] >= box[0] && local[0] <= box[3]
                && local[1] >= box[1] && local[1] <= box[4]
                && local[2] >= box[2] && local[2] <= box[5];
    }

    /**
     * Test order for limbClassify; the first part hit on a still-attached limb wins.
     */
    private static final int[] LIMB_PARTS = {
            3, 5,
            2, 4,
            7, 9,
            6, 8
    };

    private final float[] classifyM = new float[3];
    private final float[] classifyP = new float[3];
    private final float[] classifyLocal = new float[3];

    @Override
    public int limbClassify(double lx, double ly, double lz, int mask) {
        limbClassifications++;
        serverPose();
        float[] m = this.classifyM;
        toModel(lx, ly, lz, m);
        float[] p = this.classifyP;
        LexPose40.apply(this.rootInv, m, p);
        float[] local = this.classifyLocal;

        int severed = -1;
        for (int part : LIMB_PARTS) {
            int slot = slotOf(part);
            if (inside(part, p, local)) {
                if ((mask & Limb38.bit(slot)) == 0) {
                    lastClassify = slot;
                    lastClassifyPart = LexSoldierLayout40.PART_NAMES[part];
                    return slot;
                }
                severed = slot;
            }
        }

        if (inside(0, p, local)) {
            lastClassify = 101;
            lastClassifyPart = "head";
            return 101;
        }
        if (inside(1, p, local)) {
            int part = local[1] < 6F ? 6
                    : 7;
            lastClassify = 100 + part;
            lastClassifyPart = "body";
            return 100 + part;
        }
        return severed >= 0 ? severed : -1;
    }

    public Vec3 partCenter(int part) {
        // Box center transformed by the part and root matrices, then into world space; a part with
        // no box returns the entity position.
        serverPose();
        float[] box = PART_BOX[part];
        if (box == null) return this.m_20182_();
        float[] c = {
                (box[0] + box[3]) * 0.5F, (box[1] + box[4]) * 0.5F, (box[2] + box[5]) * 0.5F
        };
        float[] m = new float[16];
        this.serverPose.partMatrix(part, m);
        float[] w = new float[16];
        LexPose40.mul(this.serverPose.root, m, w);
        float[] out = new float[3];
        LexPose40.apply(w, c, out);
        return toWorld(out);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_) return;

        if (this.reloadLeft > 0 && --this.reloadLeft == 0) {

            if (weaponState() == 3) {
                this.pistolAmmo = 15;
                setFlag(FLAG_EMPTY, false);
            } else {
                this.ammo = 30;
            }
            setFlag(FLAG_RELOAD, false);
            this.f_19804_.m_135381_(DATA_RELOAD, -1);
        }

        int state = weaponState();
        float t = stateTime(0F);
        if (state == 1 && t >= 12.0F) {
            setState(2);
        } else if (state == 2) {
            if (!pistolDrawn() && t >= 4.8F) {
                setGun(pistolHand(), drawSource(), true);

                ItemStack pistol = new ItemStack(LexRegistry40.PISTOL);
                EquipmentSlot slot = pistolHand() == 0
                        ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
                this.m_8061_(slot, pistol);
                this.m_21409_(slot, 0.03F);
                pistolDraws++;
            }
            if (t >= 16.0F) setState(3);
        } else if (state == 4) {

            this.m_21573_().m_26573_();
            if (Float.isNaN(this.deathYaw)) this.deathYaw = this.f_20883_;
            if (!Float.isNaN(this.deathYaw)) {
                this.m_146922_(this.deathYaw);
                this.f_20883_ = this.deathYaw;
                this.f_20885_ = this.deathYaw;
            }
            if (t >= 18.0F && m_6060_()) m_20095_();
            if (t >= 46.0F) finishDying();
        }
        groundTick();
    }

    /**
     * Any leg lost while raw ground is 0 sits directly with a hold of 120 to 279 ticks. Once dead
     * or dying the state stops advancing. Otherwise it cycles: fall 20 ticks, lie until the hold
     * (24 to 39), rise 36 ticks, sit until the hold (120 to 279) while turning, slump 13 ticks,
     * then lie again for 10 to 27.
     */
    private void groundTick() {
        int raw = this.f_19804_.m_135370_(DATA_GROUND);

        if ((limbMask() & MASK_LEGS) == 0) {

            if (raw != 0) {
                setGround(0, 0);
            }
            return;
        }
        if (raw == 0) {

            this.f_19804_.m_135381_(DATA_GROUND_YAW,
                    Mth.m_14177_(this.f_20883_ + bladeOffset(1F)));
            setGround(4,
                    120
                            + this.f_19796_.m_188503_(160));
            return;
        }

        if (!m_6084_() || isDying()) return;

        this.m_21573_().m_26573_();
        float t = groundTime(0F);
        switch (raw) {
            case 1 -> {
                if (t >= 20.0F) {

                    setGround(2,
                            24
                                    + this.f_19796_.m_188503_(16));
                }
            }
            case 2 -> {
                if (t >= this.groundHold) {
                    setGround(3, 0);
                }
            }
            case 3 -> {
                if (t >= 36.0F) {

                    setGround(4,
                            120
                                    + this.f_19796_.m_188503_(160));
                    rises++;
                }
            }
            case 4 -> {
                if (t >= this.groundHold) {
                    slump(false);
                } else {
                    turnOnGround();
                }
            }
            case 5 -> {
                if (t >= 13.0F) {
                    setGround(2,
                            10
                                    + this.f_19796_.m_188503_(18));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Aims at head yaw plus the blade target. Example: an error of 30 degrees turns 4.5 per tick;
     * after six steps the error is 3, the seventh step closes it, and the next tick sees less than
     * 2 and stops scooting.
     */
    private void turnOnGround() {
        float want = Mth.m_14177_(this.f_20885_ + bladeTarget());
        float cur = this.f_19804_.m_135370_(DATA_GROUND_YAW);
        float err = Mth.m_14177_(want - cur);

        if (!this.scooting && Math.abs(err) > 14.0F) {
            this.scooting = true;
        }
        if (this.scooting) {
            float step = Mth.m_14036_(err,
                    -4.5F,
                    4.5F);
            this.f_19804_.m_135381_(DATA_GROUND_YAW, Mth.m_14177_(cur + step));
            scootTicks++;
            if (Math.abs(err) < 2.0F) {
                this.scooting = false;
            }
        }
    }

    /**
     * Does nothing while a reload is running. The pistol takes 48 ticks and the rifle uses its
     * table entry; a running burst is cancelled.
     */
    void startReload() {
        if (this.reloadLeft > 0) return;
        boolean pistol = weaponState() == 3;
        this.reloadLeft = pistol ? 48 : LexGuns40.RELOAD_TICKS[weapon()];
        this.burstLeft = 0;
        setFlag(FLAG_RELOAD, true);
        this.f_19804_.m_135381_(DATA_RELOAD,
                (int) (this.m_9236_().m_46467_() & 0x7FFFFFFFL));
        if (pistol) pistolReloads++;
        else reloadsStarted++;
    }

    /**
     * Only rifle and pistol states fire, and nothing happens during a reload. Each tick adds rate
     * / 20 to shotClock, and each whole unit fires one round with a delay inside the 50 ms tick.
     * For the pistol (rate 3) a new burst sets the clock to 0.85, the recursive call adds 0.15,
     * and the first round fires at once with delay 50.
     */
    void weaponTick(LivingEntity target, boolean canFire) {
        int state = weaponState();
        if (state != 0 && state != 3) {
            this.burstLeft = 0;
            return;
        }

        boolean pistol = state == 3;
        if (this.reloadLeft > 0) return;

        float rate = pistol ? 3.0F : LexGuns40.RATE[weapon()];
        int magazine = pistol ? 15 : 30;

        if (this.burstLeft > 0) {
            if (canFire && target != null) {
                float inc = rate / 20F;
                this.shotClock += inc;
                while (this.shotClock >= 1F && this.burstLeft > 0
                        && rounds(pistol) > 0) {

                    // position of the shot inside the 50 ms tick
                    float over = this.shotClock - 1F;
                    int delay = Mth.m_14045_(Math.round(50F * (1F - over / inc)),
                            0, 50);
                    this.shotClock -= 1F;
                    fireAt(target, delay, pistol);
                    this.burstLeft--;
                    if (pistol) this.pistolAmmo--;
                    else this.ammo--;
                    this.burstIndex++;
                }
                // An empty magazine marks the pistol slide and starts a reload; otherwise a
                // finished burst waits 16 to 35 ticks for the pistol or 12 to 33 for the rifle.
                if (rounds(pistol) <= 0) {
                    if (pistol) setFlag(FLAG_EMPTY, true);
                    startReload();
                } else if (this.burstLeft == 0) {
                    this.pause = pistol ? 16 + this.f_19796_.m_188503_(20)
                            : 12 + this.f_19796_.m_188503_(22);
                }
            } else {
                // Losing the target or the right to fire cancels the burst with a 6 to 13 tick
                // pause.
                this.burstLeft = 0;
                this.pause = 6 + this.f_19796_.m_188503_(8);
            }
            return;
        }

        if (this.pause > 0) {
            this.pause--;
            return;
        }

        if (canFire && target != null && rounds(pistol) <= 0) {
            if (pistol) setFlag(FLAG_EMPTY, true);
            startReload();
        } else if (canFire && target != null) {
            // Burst size is 2 to 4 pistol or 3 to 7 rifle rounds, never more than are loaded. The
            // recursive call fires on this same tick.
            this.burstLeft = Math.min(rounds(pistol),
                    pistol ? 2 + this.f_19796_.m_188503_(3)
                            : 3 + this.f_19796_.m_188503_(5));
            this.shotClock = 1F - rate / 20F;
            this.burstIndex = 0;
            burstsStarted++;
            weaponTick(target, true);
        } else if (target == null && rounds(pistol) < magazine / 2) {
            startReload();
        }
    }

    private int rounds(boolean pistol) {
        return pistol ? this.pistolAmmo : this.ammo;
    }

    public Vec3 muzzle() {
        // Uses the posed muzzle while a gun is drawn; otherwise a point 0.6 along look from eye.
        LexPose40 p = serverPose();
        if (p.rifleDrawn || p.pistolDrawn) {
            float[] w = new float[3];
            LexPose40.apply(p.root, p.muzzle, w);
            return toWorld(w);
        }

        Vec3 eye = this.m_146892_();
        Vec3 look = Vec3.m_82498_(this.m_146909_(), this.m_6080_());
        return eye.m_82549_(look.m_82490_(0.60));
    }

    /**
     * Target point raised by 0.64 of m_20206_ from the target's position.
     */
    static Vec3 aimPoint(LivingEntity t) {
        return t.m_20182_().m_82520_(0.0, t.m_20206_() * 0.64, 0.0);
    }

    /**
     * Spread starts at 1.5 for the pistol, 1.05 for the M4 or 1.45 for the AK and grows per burst
     * shot; the third AK round (index 2) gets 1.45 + 0.64 = 2.09 before the two movement
     * additions. lastShotTime includes the sub-tick delay so recoil starts when the round leaves.
     */
    private void fireAt(LivingEntity target, int delayMs, boolean pistol) {
        Vec3 from = muzzle();
        Vec3 aim = aimPoint(target);
        Vec3 dir = aim.m_82546_(from).m_82541_();

        int w = weapon();
        float spread;
        if (pistol) {

            spread = 1.5F + this.burstIndex * 0.55F;
        } else {
            spread = (w == M4 ? 1.05F : 1.45F)
                    + this.burstIndex * (w == M4 ? 0.22F : 0.32F);
        }

        if (this.m_20184_().m_165925_() > 0.003) spread += 0.55F;
        if (!target.m_20096_()) spread += 0.45F;

        dir = LexBallistics40.spread(dir, spread, this.f_19796_);

        roundsFired++;
        if (grounded()) sitRounds++;
        this.lastShotTime = clientTime(0F) + delayMs / 50F;

        if (pistol) {
            pistolRounds++;
            LexBallistics40.fire(this, from, dir,
                    LexConfig40.range(), LexConfig40.pistolDamage(),
                    LexConfig40.pistolDamageArmored(),
                    FX_PISTOL, delayMs);
        } else {
            LexBallistics40.fire(this, from, dir,
                    LexConfig40.range(), LexConfig40.rifleDamage(),
                    LexConfig40.rifleDamageArmored(),
                    w, delayMs);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        this.aimO = this.aim;
        float want = isAimingRifle() ? 1F : 0F;

        this.aim += Mth.m_14036_(want - this.aim, -0.2F, 0.25F);

        this.bladeO = this.blade;
        this.blade += Mth.m_14036_(bladeTarget() - this.blade,
                -12.0F, 12.0F);

        this.groundYawO = this.groundYawNow;
        this.groundYawNow = this.f_19804_.m_135370_(DATA_GROUND_YAW);

        float turned = Math.abs(Mth.m_14177_(this.groundYawNow - this.groundYawO));
        if (turned > 60F) {
            this.groundYawO = this.groundYawNow;
            turned = 0F;
        }
        this.scootO = this.scoot;
        float scootWant = grounded() && turned > 0.4F ? 1F : 0F;
        this.scoot += Mth.m_14036_(scootWant - this.scoot, -0.20F, 0.34F);

        int g = ground();
        // Size depends on time in these transitional states, so it is refreshed every tick while
        // they last.
        if (g == 1 || g == 3
                || g == 5) m_6210_();

        if (this.m_9236_().f_46443_) {
            // Client only: a state change fires stateChanged, except for the first state seen, and
            // a soldier seen entering the dying state gets its yaw locked here as well.
            int state = weaponState();
            if (this.clientState != state) {
                int from = this.clientState;
                this.clientState = state;

                if (state == 4 && Float.isNaN(this.deathYaw)) {
                    this.deathYaw = this.f_20883_ + bladeOffset(1F);
                }
                if (from >= 0 && clientEvents != null) {
                    clientEvents.stateChanged(this, from, state);
                }
            }
            reloadCues();
            stateCues();
            groundCues();
        }
    }

    private int lastGroundKey = -1;
    private int lastGroundStart = Integer.MIN_VALUE;
    private int groundCueStage;

    /**
     * One cue per fall at 15 ticks and per slump at 10; a new ground state or start tick resets
     * it.
     */
    private void groundCues() {
        int g = ground();
        int start = this.f_19804_.m_135370_(DATA_GROUND_T);
        if (g != this.lastGroundKey || start != this.lastGroundStart) {
            this.lastGroundKey = g;
            this.lastGroundStart = start;
            this.groundCueStage = 0;
        }
        float at;
        String cue;
        if (g == 1) {
            at = 15.0F;
            cue = "groundfall";
        } else if (g == 5) {
            at = 10.0F;
            cue = "groundslump";
        } else {
            return;
        }
        if (this.groundCueStage == 0 && groundTime(0F) >= at) {
            this.groundCueStage = 1;
            if (clientEvents != null) clientEvents.cue(this, cue);
        }
    }

    /**
     * Rifle reloads only. The sounds play at 11%, 64% and 76% of progress, and the loop catches up
     * on stages if progress jumped past several in one tick.
     */
    private void reloadCues() {
        if (weaponState() != 0) return;
        float p = reloadProgress(0F);
        int start = this.f_19804_.m_135370_(DATA_RELOAD);
        if (p < 0F) {
            this.reloadCueStage = 0;
            return;
        }
        if (start != this.lastReloadStart) {
            this.lastReloadStart = start;
            this.reloadCueStage = 0;
        }
        float[] cues = {0.11F, 0.64F, 0.76F};
        while (this.reloadCueStage < 3 && p >= cues[this.reloadCueStage]) {
            int stage = this.reloadCueStage++;
            SoundEvent s = stage == 0
                    ? LexRegistry40.MAG_OUT
                    : stage == 1
                    ? LexRegistry40.MAG_IN
                    : LexRegistry40.BOLT;
            if (s != null) {
                this.m_9236_().m_7785_(this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                        s, this.m_5720_(), 0.85F, 0.95F + this.f_19796_.m_188501_() * 0.1F, false);
            }
        }
    }

    /**
     * A pistol reload keys its cues on the reload start with bit 30 flipped and key 103, so it
     * never matches the plain state 3 key. The draw cue fires at 34% of the 16-tick draw, about
     * 5.4 ticks; bodyfall fires at 28 ticks of dying.
     */
    private void stateCues() {
        int state = weaponState();
        int start = this.f_19804_.m_135370_(DATA_STATE_T);
        boolean reloading = state == 3 && isReloading();
        if (reloading) start = this.f_19804_.m_135370_(DATA_RELOAD) ^ 0x40000000;

        int key = reloading ? 100 + state : state;
        if (key != this.lastCueState || start != this.lastCueStart) {
            this.lastCueState = key;
            this.lastCueStart = start;
            this.cueStage = 0;
        }
        String[] names;
        float[] at;
        float now;
        if (state == 2) {
            names = new String[]{"draw"};
            at = new float[]{0.34F};
            now = stateTime(0F) / 16.0F;
        } else if (reloading) {
            names = new String[]{"pistol_mag_out", "holster", "pistol_mag_in", "draw", "slide"};
            at = new float[]{0.08F, 0.3F,
                    0.62F, 0.72F, 0.86F};
            now = reloadProgress(0F);
        } else if (state == 4) {
            names = new String[]{"bodyfall"};
            at = new float[]{28.0F};
            now = stateTime(0F);
        } else return;
        while (this.cueStage < names.length && now >= at[this.cueStage]) {
            String cue = names[this.cueStage++];
            if (clientEvents != null) clientEvents.cue(this, cue);
        }
    }

    /**
     * Rifle uses a fixed blade angle; the pistol angle's sign follows the hand and eases in
     * between 40% and 90% of the 16-tick draw. Other states return 0.
     */
    float bladeTarget() {
        int s = weaponState();
        float pistol = pistolHand() == 0
                ? LexPose40.PISTOL_BLADE : -LexPose40.PISTOL_BLADE;
        return switch (s) {
            case 0 -> LexPose40.BLADE;

            case 2 -> pistol * LexPose40.smooth(0.4F, 0.9F,
                    stateTime(0F) / 16.0F);
            case 3 -> pistol;
            default -> 0F;
        };
    }

    public float aimBlend(float partial) {
        return Mth.m_14179_(partial, this.aimO, this.aim);
    }

    /**
     * Yaw offset from the body: locked death yaw while dying, the interpolated ground yaw while
     * grounded, and otherwise head yaw plus blade scaled by smoothstep of aim, so half aim (0.5)
     * gives half the offset.
     */
    public float bladeOffset(float partial) {
        float body = Mth.m_14189_(partial, this.f_20884_, this.f_20883_);
        if (isDying() && !Float.isNaN(this.deathYaw)) {
            return Mth.m_14177_(this.deathYaw - body);
        }
        if (grounded()) {
            return Mth.m_14177_(Mth.m_14189_(partial, this.groundYawO, this.groundYawNow) - body);
        }
        float a = aimBlend(partial);
        if (a <= 0F) return 0F;
        float head = Mth.m_14189_(partial, this.f_20886_, this.f_20885_);
        float want = head + Mth.m_14179_(partial, this.bladeO, this.blade);
        return Mth.m_14177_(want - body) * smooth(a);
    }

    /**
     * Smoothstep: 0.25 maps to 0.15625, while 0 and 1 map to themselves.
     */
    private static float smooth(float t) {
        return t * t * (3F - 2F * t);
    }

    /**
     * Game time modulo 100000, the same scale lastShotTime is stored on.
     */
    public float clientTime(float partial) {
        return (this.m_9236_().m_46467_() % 100_000L) + partial;
    }

    /**
     * Rises linearly over the first 0.3 ticks, then decays with a 0.9-tick constant: at dt = 1.2
     * it is exp(-1), about 0.37. It is zero before the shot and after 6 ticks.
     */
    public float recoil(float partial) {
        float dt = clientTime(partial) - this.lastShotTime;
        if (dt < 0F || dt > 6.0F) return 0F;
        return dt < 0.3F
                ? dt / 0.3F
                : (float) Math.exp(-(dt - 0.3F) / 0.9F);
    }

    public int reloadLength() {
        return weaponState() == 3
                ? 48 : LexGuns40.RELOAD_TICKS[weapon()];
    }

    /**
     * -1 when not reloading, without a start tick, or more than 400 ticks out; otherwise elapsed
     * over length clamped to 0..1, so 24 ticks into a 48-tick pistol reload gives 0.5.
     */
    public float reloadProgress(float partial) {
        if (!isReloading()) return -1F;
        int start = this.f_19804_.m_135370_(DATA_RELOAD);
        if (start < 0) return -1F;
        long now = this.m_9236_().m_46467_() & 0x7FFFFFFFL;
        float t = (now - start) + partial;
        if (t < 0F || t > 400.0F) return -1F;
        return Mth.m_14036_(t / reloadLength(), 0F, 1F);
    }

    /**
     * Head yaw is made relative to the drawn yaw. Reload progress is filled only in the rifle and
     * pistol states, and the vanilla death timer is used only when the soldier is not in its own
     * dying state.
     */
    public void fillPose(LexPose40 p, float partial,
                          float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        p.limbSwing = limbSwing;
        p.limbSwingAmount = limbSwingAmount;
        p.age = ageInTicks;

        p.headYaw = Mth.m_14177_(netHeadYaw - bladeOffset(partial));
        p.headPitch = headPitch;
        p.aim = aimBlend(partial);
        p.recoil = recoil(partial);
        p.recoilSide = this.recoilSide;
        p.weapon = weapon();
        p.mask = limbMask();
        p.state = weaponState();
        p.stateTime = stateTime(partial);
        p.hand = pistolHand();
        p.source = drawSource();
        p.drawn = pistolDrawn();
        int s = p.state;
        p.reload = (s == 0 || s == 3)
                ? reloadProgress(partial) : -1F;
        p.slideLocked = slideLocked();
        p.cutTime = cutTime(partial);
        p.cutSlot = cutSlot();
        p.ground = ground();
        p.groundTime = groundTime(partial);
        p.scoot = Mth.m_14179_(partial, this.scootO, this.scoot);
        p.dead = this.f_20919_ > 0 && !isDying() ? this.f_20919_ + partial : 0F;
    }
}
