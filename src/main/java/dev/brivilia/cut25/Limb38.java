package dev.brivilia.cut25;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cut38 - the laser cuts off the enemy's limbs.
 *
 * <p>Every living target has a limb plan (biped / legs / quadruped / spider). The
 * laser sweeps along the ray one small step at a time and asks where on the body
 * each point lies. A hit on an intact limb severs it; a hit on the head or torso
 * is lethal. Arm cuts disarm the mob; lost legs slow it down.
 *
 * <p>Severed slots live in a {@link State} keyed per entity, are stored in the
 * entity's persistent data and are sent to clients through {@link Cut25Net}.
 *
 * <p>The hit test ({@link #classify}, {@link #bodyFrame}) is pure.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class Limb38 {
    private Limb38() {}

    public static final String TAG = "sr_cut38_limbs"; // int bitmask in PersistentData

    /**
     * Right legs take slots 2..5 and left legs 6..9, one per row from front to back, so a plan has
     * at most four rows. For example, legSlot(1, 2) = 8. MASK_ARMS = 3 covers slots 0 and 1.
     */
    public static final int SLOT_ARM_R = 0, SLOT_ARM_L = 1, SLOT_LEG_R = 2, SLOT_LEG_L = 6, SLOTS = 10;
    public static final int MASK_ALL = (1 << SLOTS) - 1, MASK_ARMS = 3;

    public static final int PLAN_NONE = 0, PLAN_BIPED = 1, PLAN_LEGS = 2, PLAN_QUAD = 3, PLAN_SPIDER = 4;
    private static final String[] PLAN_NAMES = {"none", "biped", "legs", "quad", "spider"};

    public static final float LIMB_LASER = 0.5f;
    public static final int COOLDOWN = 5; // ticks after a cut during which cooling() reports true
    /** Ticks after a cut during which a lethal hit that passed the fresh stump is shielded. */
    public static final int PASS_GRACE = 12;
    /**
     * Ticks after a cut during which a lethal hit that passed the fresh stump is
     * still shielded when it passes close to the last cut spot.
     */
    public static final int PASS_HOLD = 60;
    public static final double PASS_RADIUS = 0.3; // blocks from a cut hit = same swipe
    private static final double ARM_LATERAL = 0.4; // lateral offset (fraction of width) beyond which a point is arm

    // per severed leg, subtracted from the movement speed multiplier
    public static final float SPEED_PER_LEG = 0.35f, SPEED_PER_SPIDER_LEG = 0.12f,
            SPEED_PER_SNIFFER_LEG = 0.15f, SPEED_FLOOR = 0.25f;
    private static final UUID SPEED_ID = UUID.fromString("6d1c38a4-2f7e-4b91-a3c5-5e0b8d7f1c38");

    private static final double STEP = 0.05; // ray sweep granularity (blocks)
    /**
     * These must stay equal to CLASSIFY_EMPTY and CLASSIFY_LETHAL. resolve compares Limbed
     * classifier results against them: any code of LETHAL or above is lethal, and code minus
     * LETHAL is the hint.
     */
    private static final int EMPTY = -1, LETHAL = 100; // classify() extra returns

    /** Fallback plan for anything we can't classify (bosses, found-nothing). */
    public static final Plan NONE = new Plan(PLAN_NONE, 0, false, 0f, 9f, 9f, 0f, 9f, 9f);

    public static final int CLASSIFY_EMPTY = -1;
    public static final int CLASSIFY_LETHAL = 100;

    // session stats
    public static int limbedResolves;
    public static double lastLimbedReach;
    public static int limbedCallbacks;

    /** Implemented by mobs that describe their own anatomy. */
    public interface Limbed {
        Plan limbPlan();

        /**
         * Gets the raw offsets from the mob's position on world axes, not rotated and not lifted
         * by a drop. It must return a slot id, -1 for empty, or 100 plus a hint for lethal. A slot
         * already set in mask is passed through, not cut again.
         */
        int limbClassify(double lx, double ly, double lz, int mask);

        boolean onLimbSevered(int slot, int mask, Vec3 hitLocal, LivingEntity cutter);

        default float limbDrop(int mask) {
            return 0.0F;
        }

        default double limbReach() {
            return 0.0;
        }
    }

    public static String lastLimbedError = "";
    public static int masksSynced;
    public static int masksLoaded;
    public static int speedUpdates;
    public static float lastSpeedFactor = 1.0F;
    public static int griefingDenied;
    public static int carriedBlocksDropped;
    public static String lastPlanName = "";

    /** Limb layout of a body: y thresholds are fractions of the entity height. */
    public record Plan(int kind, int rows, boolean arms, float legTop, float headTop, float headForward,
                       float perLeg, float headHalf, float armBottom) {
        public boolean none() { return kind == PLAN_NONE; }
        /**
         * kind indexes PLAN_NAMES, so a Limbed plan must use a kind from 0 to 4.
         */
        public String name() { return PLAN_NAMES[kind]; }
    }

    /**
     * A threshold of 9f lies above any height fraction the swept box reaches, so it switches that
     * test off. Bipeds never read headForward.
     */
    private static Plan biped(float legTop, float headTop, float headHalf, float armBottom) {
        return new Plan(PLAN_BIPED, 1, true, legTop, headTop, 9f, SPEED_PER_LEG, headHalf, armBottom);
    }

    private static Plan legs(float legTop, float headTop, float headHalf) {
        return new Plan(PLAN_LEGS, 1, false, legTop, headTop, 9f, SPEED_PER_LEG, headHalf, 9f);
    }

    private static Plan quad(float legTop, float headTop) {
        return new Plan(PLAN_QUAD, 2, false, legTop, headTop, 0.30f, SPEED_PER_LEG, 9f, 9f);
    }

    // --- templates: edit the fractions to retune a new character ---------------
    private static final Plan ZOMBIE = biped(0.385f, 0.750f, 0.42f, 0.57f);
    private static final Plan PIGLIN = biped(0.385f, 0.750f, 0.52f, 0.385f); // wider head
    private static final Plan SKELETON = biped(0.380f, 0.750f, 0.42f, 0.38f);
    private static final Plan ENDERMAN = biped(0.620f, 0.820f, 0.42f, 0.17f); // arms reach low
    private static final Plan GOLEM = biped(0.370f, 0.760f, 0.20f, 0.08f);
    private static final Plan ILLAGER = biped(0.385f, 0.770f, 0.42f, 0.385f);
    private static final Plan VILLAGER = legs(0.385f, 0.770f, 0.42f); // robes hide the arms
    private static final Plan CHICKEN = legs(0.420f, 0.780f, 0.31f);
    private static final Plan STRIDER = legs(0.580f, 9f, 9f);
    private static final Plan SPIDER = new Plan(PLAN_SPIDER, 4, false, 0.35f, 9f, 0.30f, SPEED_PER_SPIDER_LEG, 9f, 9f);
    private static final Plan RAVAGER = quad(0.450f, 9f);
    private static final Plan SNIFFER = new Plan(PLAN_QUAD, 3, false, 0.14f, 9f, 0.30f, SPEED_PER_SNIFFER_LEG, 9f, 9f);
    private static final Plan CREEPER = quad(0.220f, 0.660f);
    private static final Plan COW = quad(0.530f, 9f);
    private static final Plan PIG = quad(0.420f, 9f);
    private static final Plan SHEEP = quad(0.560f, 9f);
    private static final Plan WOLF = quad(0.550f, 9f);
    private static final Plan SMALL_QUAD = quad(0.500f, 9f); // cat, ocelot, fox
    private static final Plan BEAR = quad(0.450f, 9f);
    private static final Plan HOGLIN = quad(0.500f, 9f);
    private static final Plan HORSE = quad(0.430f, 9f);
    private static final Plan LLAMA = quad(0.470f, 9f);
    private static final Plan CAMEL = quad(0.500f, 9f);
    // boss entities never get a plan

    /**
     * true = a biped that lost one leg still crawls at {@link #CRAWL_SPEED};
     * false = only the two-legs-gone crawl speed applies to bipeds.
     */
    public static final boolean CRAWL_ON_ONE_LEG = true;
    public static final float CRAWL_SPEED = 0.35f; // biped, one leg left
    public static final float CRAWL_SPEED_NO_LEGS = 0.2f; // biped, nothing left to push with
    public static final float WRIGGLE_SPEED = 0.15f; // legs-only plan, one leg lost
    public static final float WRIGGLE_SPEED_NO_LEGS = 0.1f;

    public static final int HIT_MISS = 0, HIT_LIMB = 1, HIT_LETHAL = 2;

    public static Plan plan(LivingEntity entity) {
        // Null, players, non-Mob entities and bosses always get NONE. A Limbed mob whose own plan
        // is null gets NONE too.
        if (entity == null || entity instanceof Player
                || !(entity instanceof Mob) || Cut25Server.boss(entity)) return NONE;
        // a mod that knows its own anatomy wins over the class table below
        if (entity instanceof Limbed limbed) {
            Plan own = limbed.limbPlan();
            return own == null ? NONE : own;
        }
        // order matters: subclasses before their parents
        if (entity instanceof Spider) return SPIDER;
        if (entity instanceof Zombie || entity instanceof Giant) return ZOMBIE;
        if (entity instanceof AbstractPiglin) return PIGLIN;
        if (entity instanceof AbstractSkeleton) return SKELETON;
        if (entity instanceof EnderMan) return ENDERMAN;
        if (entity instanceof IronGolem) return GOLEM;
        if (entity instanceof AbstractIllager) return ILLAGER;
        if (entity instanceof Witch || entity instanceof AbstractVillager) return VILLAGER;
        if (entity instanceof Ravager) return RAVAGER;
        if (entity instanceof Sniffer) return SNIFFER;
        if (entity instanceof Chicken) return CHICKEN;
        if (entity instanceof Strider) return STRIDER;
        if (entity instanceof Creeper) return CREEPER;
        if (entity instanceof Cow) return COW;
        if (entity instanceof Pig) return PIG;
        if (entity instanceof Sheep) return SHEEP;
        if (entity instanceof Wolf) return WOLF;
        if (entity instanceof Cat || entity instanceof Ocelot || entity instanceof Fox) return SMALL_QUAD;
        if (entity instanceof Goat || entity instanceof Panda || entity instanceof PolarBear) return BEAR;
        if (entity instanceof Hoglin || entity instanceof Zoglin) return HOGLIN;
        // Llama and Camel must stay above AbstractHorse, which both extend. Below it they would
        // get HORSE.
        if (entity instanceof Llama) return LLAMA;
        if (entity instanceof Camel) return CAMEL;
        if (entity instanceof AbstractHorse) return HORSE;
        return NONE;
    }

    // --- slots / masks ----------------------------------------------------------

    public static int bit(int slot) { return slot >= 0 && slot < SLOTS ? 1 << slot : 0; }
    public static boolean isArm(int slot) { return slot == SLOT_ARM_R || slot == SLOT_ARM_L; }
    public static boolean isLeg(int slot) { return slot >= SLOT_LEG_R && slot < SLOTS; }
    public static int side(int slot) { return slot == SLOT_ARM_L || slot >= SLOT_LEG_L ? 1 : 0; }
    public static int row(int slot) { return slot >= SLOT_LEG_L ? slot - SLOT_LEG_L : slot >= SLOT_LEG_R ? slot - SLOT_LEG_R : -1; }
    public static int legSlot(int side, int row) { return (side == 0 ? SLOT_LEG_R : SLOT_LEG_L) + Math.max(0, Math.min(3, row)); }

    /** Leg bits (both sides) a plan owns. */
    public static int legMask(Plan plan) {
        int m = 0;
        // A quad (2 rows) yields bits 2, 3, 6, 7 = 204. A biped (1 row) yields bits 2 and 6 = 68.
        for (int r = 0; r < plan.rows(); r++) m |= (1 << (SLOT_LEG_R + r)) | (1 << (SLOT_LEG_L + r));
        return m;
    }

    /** all severable slots of a plan. */
    public static int planMask(Plan plan) {
        return plan.none() ? 0 : legMask(plan) | (plan.arms() ? MASK_ARMS : 0);
    }

    /** Hit hint for a slot: 2/3 for the right/left arm, 4/5 for a right/left leg. */
    public static int slotHint(int slot) {
        if (slot == SLOT_ARM_R) return 2;
        if (slot == SLOT_ARM_L) return 3;
        return side(slot) == 0 ? 4 : 5;
    }

    public static String slotName(int slot) {
        if (slot == SLOT_ARM_R) return "arm_r";
        if (slot == SLOT_ARM_L) return "arm_l";
        if (isLeg(slot)) return (side(slot) == 0 ? "leg_r" : "leg_l") + row(slot);
        return "?";
    }

    /** Equipment slot held by an arm slot of this specific mob (depends on handedness). */
    public static EquipmentSlot hand(LivingEntity entity, int armSlot) {
        var arm = armSlot == SLOT_ARM_R ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        // Whichever arm m_5737_ reports holds MAINHAND, so for a left-handed mob SLOT_ARM_L maps
        // to the main hand.
        return entity.m_5737_() == arm ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    // --- drop + speed -----------------------------------------------------------

    /**
     * How far the body sinks in local y: the leg height once every leg of the
     * plan is severed, otherwise nothing.
     */
    public static float drop(Plan plan, LivingEntity entity, int mask) {
        if (entity instanceof Limbed limbed) return limbed.limbDrop(mask); // the mob knows where its feet really are
        int legs = legMask(plan);
        // Legs-only: legTop 0.385 at height 2.0 sinks 0.77 blocks. A single intact leg keeps the
        // body fully up.
        return legs != 0 && (mask & legs) == legs ? plan.legTop() * entity.m_20206_() : 0f;
    }

    /**
     * Movement speed multiplier for a severed mask. Bipeds crawl and legs-only
     * plans wriggle once a leg is gone; everybody else gives up perLeg per lost
     * leg down to SPEED_FLOOR.
     */
    public static float speedFactor(Plan plan, int mask) {
        int legs = Integer.bitCount(mask & legMask(plan));
        // A biped with one leg left gets sqrt(0.35) ≈ 0.59, and with none sqrt(0.2) ≈ 0.45. A legs
        // plan gets sqrt(0.15) ≈ 0.39 and sqrt(0.1) ≈ 0.32.
        if (plan.kind() == PLAN_BIPED && (legs >= 2 || (CRAWL_ON_ONE_LEG && legs == 1)))
            return (float) Math.sqrt(legs == 1 ? CRAWL_SPEED : CRAWL_SPEED_NO_LEGS);
        if (plan.kind() == PLAN_LEGS && legs > 0)
            // legless: wriggle slower than with one leg left
            return (float) Math.sqrt(legs == 1 ? WRIGGLE_SPEED : WRIGGLE_SPEED_NO_LEGS);
        // A quad losing 2 of 4 legs gets 1 - 0.7 = 0.3, and 3 legs floor at 0.25. A spider losing
        // 4 of 8 gets 1 - 0.48 = 0.52. With CRAWL_ON_ONE_LEG false, a biped with one leg lands
        // here at 0.65.
        return legs == 0 ? 1f : Math.max(SPEED_FLOOR, 1f - plan.perLeg() * legs);
    }

    // --- pure hit classification ------------------------------------------------

    /**
     * [pure] classify one point of the hit volume. lx/ly/lz are world-axis
     * offsets from the entity position in blocks, rotated into the body frame
     * by bodyYaw; `drop` is added to ly before it is compared with the plan's
     * height fractions. Returns a slot id, CLASSIFY_LETHAL (+hint), or
     * CLASSIFY_EMPTY.
     */
    static int classify(Plan plan, double lx, double ly, double lz,
                        double height, double width, float bodyYaw, double drop) {
        var f = bodyFrame(lx, ly, lz, bodyYaw);
        double right = f.f_82479_, fwd = f.f_82481_;
        // Adding the drop measures a sunken body against its standing fractions, so the head stays
        // at headTop after the legs are gone.
        double rel = (ly + drop) / height;
        if (drop > 0 && rel > 1) return EMPTY; // above a sunken body
        int side = right >= 0 ? 0 : 1;
        double ar = Math.abs(right);
        switch (plan.kind()) {
            case PLAN_BIPED, PLAN_LEGS -> {
                if (rel >= plan.headTop())
                    return ar > width * plan.headHalf() ? EMPTY : LETHAL + 1; // head
                // With width 0.6, points beyond 0.24 blocks from the centre line are on the arm
                // side.
                boolean armSide = plan.arms() && ar > width * ARM_LATERAL;
                if (armSide && rel >= plan.armBottom())
                    return side == 0 ? SLOT_ARM_R : SLOT_ARM_L;
                // The arm test comes first. Where armBottom lies below legTop, as for ENDERMAN and
                // GOLEM, the outer band below legTop is arm, not leg.
                if (rel < plan.legTop())
                    return legSlot(side, 0);
                if (armSide) return EMPTY; // beside the torso, below the arm
                // torso: hint 6 for the upper half, 7 for the lower half
                double mid = plan.legTop() + (Math.min(1, plan.headTop()) - plan.legTop()) * 0.5;
                return LETHAL + 6 + (rel >= mid ? 0 : 1);
            }
            case PLAN_QUAD -> {
                // Past headForward of the width to the front, and at least 0.08 of the height
                // above the legs, is head.
                if (rel >= plan.headTop() || (fwd > width * plan.headForward() && rel >= plan.legTop() + 0.08))
                    return LETHAL + 1; // head
                if (rel < plan.legTop())
                    return legSlot(side, plan.rows() <= 2 ? (fwd >= 0 ? 0 : 1) : legRow(fwd, width * 0.5, plan.rows()));
                return LETHAL + 8; // belly / back
            }
            case PLAN_SPIDER -> {
                double half = width * 0.5;
                // head up front, narrow and a little above the ground
                if (fwd > half * plan.headForward() && ar < half * 0.45 && rel >= plan.legTop() * 0.6)
                    return LETHAL + 1;
                if (rel >= plan.legTop() && ar <= half * 0.5) return LETHAL + 8; // body proper
                return legSlot(side, legRow(fwd, half, plan.rows())); // low or to the side: legs
            }
            default -> { return LETHAL + 8; }
        }
    }

    private static int legRow(double fwd, double half, int rows) {
        double t = Math.max(-1, Math.min(1, fwd / half)); // +1 front .. -1 back
        // rows partition the body length evenly: t=+1 front pair (row 0) .. t=-1 last pair
        return Math.max(0, Math.min(rows - 1, (int) Math.floor((1 - t) * rows * 0.5)));
    }

    /** world offset -> body frame: x right, y up, z forward. */
    static Vec3 bodyFrame(double lx, double ly, double lz, float bodyYaw) {
        double a = Math.toRadians(bodyYaw);
        // At yaw 0 forward is +z and right is -x. y passes through unchanged.
        return new Vec3(lx * -Math.cos(a) + lz * -Math.sin(a), ly,
                -lx * Math.sin(a) + lz * Math.cos(a));
    }

    public record Hit(int kind, int slot, int hint, Vec3 local, int passedMask, Vec3 passBody) {
        public boolean passed() { return passedMask != 0; }
    }

    /**
     * Sweep the hit segment across the entity bounds one small step at a time
     * and return the first lethal or intact-limb classification, plus which
     * already severed slots the ray passed on the way. Returns HIT_MISS if the
     * sweep found neither.
     */
    public static Hit resolve(LivingEntity target, Plan plan, int mask, Vec3 contact, Vec3 look) {
        // The 0.1 floors keep classify's division by height and its width fractions finite on a
        // zero-sized box.
        double height = Math.max(0.1, target.m_20206_()), width = Math.max(0.1, target.m_20205_());
        double drop = drop(plan, target, mask);
        // a Limbed mob may widen the swept volume by its own reach (capped at 1.5 blocks)
        Limbed limbed = target instanceof Limbed l ? l : null;
        double reach = limbed == null ? 0 : Math.max(0, Math.min(1.5, limbed.limbReach()));
        AABB box = target.m_20191_().m_82400_(0.15 + reach);
        // A near-zero look vector can't be normalized, so the sweep falls back to +z.
        Vec3 dir = look.m_82556_() < 1e-8 ? new Vec3(0, 0, 1) : look.m_82541_();
        Vec3 feet = target.m_20182_();
        // A Limbed mob's sweep starts reach blocks back along the beam, so parts in front of the
        // contact are tested too. Leading points outside the box are skipped.
        Vec3 start = reach > 0 ? contact.m_82546_(dir.m_82490_(reach)) : contact;
        // enough steps to cross the box, with a cap
        int steps = Math.min(limbed == null ? 200 : 260,
                (int) Math.ceil((box.m_82362_() + box.m_82376_() + box.m_82385_()) / STEP) + 1);
        int passed = 0;
        Vec3 pass = null;
        boolean entered = false;
        if (limbed != null) { limbedResolves++; lastLimbedReach = reach; }
        for (int i = 0; i <= steps; i++) {
            Vec3 p = start.m_82549_(dir.m_82490_(i * STEP));
            boolean inside = box.m_82390_(p);
            if (limbed == null) {
                // Without a reach the sweep starts at contact. Point 0 is classified even when it
                // lies outside the box, and the first outside point after it ends the sweep.
                if (i > 0 && !inside) break;
            } else if (!inside) {
                if (entered) break; // segment crossed the volume and exited
                continue;
            } else entered = true;
            double lx = p.f_82479_ - feet.f_82479_, ly = p.f_82480_ - feet.f_82480_, lz = p.f_82481_ - feet.f_82481_;
            // a Limbed mob owns its geometry: its classifier gets the raw offset
            int code = limbed != null
                    ? limbed.limbClassify(lx, ly, lz, mask)
                    : classify(plan, lx, ly, lz, height, width, target.f_20883_, drop);
            if (code == EMPTY) continue;
            if (code >= LETHAL) return new Hit(HIT_LETHAL, -1, code - LETHAL,
                    new Vec3(lx, ly, lz), passed, pass);
            if ((mask & bit(code)) == 0) return new Hit(HIT_LIMB, code, slotHint(code),
                    new Vec3(lx, ly, lz), passed, pass);
            // Only the first severed point is kept. It is stored in the body frame and lifted by
            // the drop, the same frame sever writes cutBody in, so shielded can compare the two.
            if (passed == 0) pass = bodyFrame(lx, ly + drop, lz, target.f_20883_);
            passed |= bit(code); // already severed - the ray passes over/under it
        }
        // A miss reports contact relative to the feet and still carries any stumps it passed.
        return new Hit(HIT_MISS, -1, 0, contact.m_82546_(feet), passed, pass);
    }

    /** True if a lethal hit passed through the stump of the last cut within
     *  {@link #PASS_GRACE}, or within {@link #PASS_HOLD} close to the spot of
     *  that cut. */
    static boolean shielded(LivingEntity e, Hit hit, long now) {
        if (hit.kind() != HIT_LETHAL || !hit.passed()) return false;
        State s = STATES.get(e);
        // Only a pass through the last cut's slot counts. Passing an older stump gives no shield.
        if (s == null || s.lastSlot < 0 || (hit.passedMask() & bit(s.lastSlot)) == 0) return false;
        long dt = now - s.lastCut;
        // grace window: any pass through the fresh stump is shielded
        if (dt >= 0 && dt < PASS_GRACE) return true;
        // hold window: only a pass near the last cut spot counts as the same swipe
        return dt >= 0 && dt < PASS_HOLD && s.cutBody != null && hit.passBody() != null
                && s.cutBody.m_82557_(hit.passBody()) < PASS_RADIUS * PASS_RADIUS;
    }

    // --- per-entity state -------------------------------------------------------

    private static final class State {
        int mask;
        // epoch, not 0: a cut on tick 0 must not read as the cooldown being active
        long lastCut = Long.MIN_VALUE / 4; // same-limb cooldown epoch
        int lastSlot = -1; // which limb that cooldown guards
        Vec3 cutBody; // where the last stump formed, in the body frame
        // cut-time beam + eye for the Limbed survivor shield
        Vec3 cutEye, cutLook;
    }

    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    /** Stamp the beam direction and attacker eye of a cut so a Limbed
     *  survivor can shield a repeat of it ({@link #limbedShield}). */
    static void noteCutBeam(LivingEntity e, Vec3 eye, Vec3 look) {
        State s = STATES.get(e);
        if (s == null) return;
        s.cutEye = eye;
        s.cutLook = look.m_82556_() < 1e-8 ? look : look.m_82541_();
    }

    /** Angle tolerance for the shield's beam match. */
    public static final double LIMBED_HOLD_ANGLE = Math.toRadians(4);
    /** Eye distance tolerance (blocks) for the shield's beam match. */
    public static final double LIMBED_HOLD_MOVE = 0.5;
    /** Limbed survivors held by the grace shield (session stat). */
    public static int limbedGraceHits;

    /** Shield for Limbed mobs: a lethal hit within {@link #PASS_GRACE} of the
     *  last cut, or within {@link #PASS_HOLD} from nearly the same eye and beam
     *  direction, is ignored. */
    static boolean limbedShield(LivingEntity e, Hit hit, Vec3 eye, Vec3 look, long now) {
        if (!(e instanceof Limbed) || hit.kind() != HIT_LETHAL) return false;
        State s = STATES.get(e);
        if (s == null || s.lastSlot < 0) return false;
        long dt = now - s.lastCut;
        // Outside 0..59 ticks after the last cut nothing is shielded. Within the first 12 ticks
        // any lethal hit is shielded, whatever the beam.
        if (dt < 0 || dt >= PASS_HOLD) return false;
        if (dt < PASS_GRACE) {
            limbedGraceHits++;
            return true;
        }
        if (s.cutEye == null || s.cutLook == null || eye == null || look == null
                || look.m_82556_() < 1e-8) return false;
        // cutLook was normalized when stamped unless it was near zero. A zero stamp gives a dot
        // product of 0 and never matches.
        double cos = s.cutLook.m_82526_(look.m_82541_());
        // cos(4 degrees) is about 0.9976. The eye may have moved at most 0.5 blocks, compared
        // squared as 0.25.
        if (cos >= Math.cos(LIMBED_HOLD_ANGLE) && s.cutEye.m_82557_(eye) <= LIMBED_HOLD_MOVE * LIMBED_HOLD_MOVE) {
            limbedGraceHits++;
            return true;
        }
        return false;
    }

    /** The only non-static CompoundTag field of Entity (the persistent-data
     *  store), found by reflection; null when not found, which fails open. */
    private static Field persistentField;
    private static boolean persistentScanned;

    /** Session count of limbs recorded by {@link #severLimb} (cross-mod API). */
    public static int apiSevers;

    private static boolean mayHaveData(Entity e) {
        if (!persistentScanned) {
            // The flag is set before the scan, so the scan runs at most once even when it finds
            // nothing.
            persistentScanned = true;
            Field found = null;
            int n = 0;
            for (Field f : Entity.class.getDeclaredFields())
                if (f.getType() == CompoundTag.class && !Modifier.isStatic(f.getModifiers())) {
                    found = f; n++;
                }
            // Only a single unambiguous field is used. None, several, or a failing setAccessible
            // leave persistentField null, and then every entity counts as possibly having data.
            if (n == 1) try { found.setAccessible(true); persistentField = found; } catch (RuntimeException ignored) {}
        }
        if (persistentField == null) return true;
        // A null field is read as no persistent data, so mask() and join skip the tag lookup.
        try { return persistentField.get(e) != null; } catch (ReflectiveOperationException | RuntimeException ignored) { return true; }
    }

    /** Severed mask, lazily restored from NBT, sanitized against the plan. */
    public static int mask(LivingEntity entity) {
        State s = STATES.get(entity);
        if (s != null) return s.mask;
        // Client levels and non-Mob entities never read the tag here.
        if (!(entity instanceof Mob) || entity.m_9236_().m_5776_() || !mayHaveData(entity)) return 0;
        CompoundTag d = entity.getPersistentData();
        if (!d.m_128425_(TAG, Tag.TAG_INT)) return 0; // the common case: one missing-key probe, no save
        // Bits the current plan doesn't own are dropped, e.g. saved arm bits on a plan without
        // arms.
        int saved = d.m_128451_(TAG) & planMask(plan(entity));
        // Only a nonzero mask is memoized. A stored 0 is read again on every call.
        if (saved != 0) {
            s = new State();
            s.mask = saved;
            STATES.put(entity, s); // memoize: the next call rides the map
        }
        return saved;
    }

    /** tracked entities that still carry stumps. */
    public static int trackedSevered() { return STATES.size(); }

    /** A cut landed on this entity within {@link #COOLDOWN} ticks. */
    static boolean cooling(LivingEntity entity, long now) {
        State s = STATES.get(entity);
        return s != null && now - s.lastCut < COOLDOWN;
    }

    /**
     * Apply a sever to the entity: update mask, NBT, cooldown, drop, speed,
     * broadcast. Returns the new mask.
     */
    static int sever(Mob mob, Plan plan, int slot, Vec3 hitLocal, Vec3 incoming,
                     Vec3 swipe, int blood, int flags) {
        return sever(mob, plan, slot, hitLocal, incoming, swipe, blood, flags, null);
    }

    /** Sever with an attributed cutter: forwarded to Limbed mods via the
     *  onLimbSevered hook so combat code can tell who sliced the limb off. */
    static int sever(Mob mob, Plan plan, int slot, Vec3 hitLocal, Vec3 incoming,
                     Vec3 swipe, int blood, int flags, LivingEntity cutter) {
        State s = STATES.get(mob);
        if (s == null) {
            s = new State();
            // Seeded from mask(), so a cut on a mob whose saved stumps aren't loaded yet keeps
            // them.
            s.mask = mask(mob);
            STATES.put(mob, s);
        }
        // local -> body frame for the pin test, lifted by the current drop
        s.cutBody = bodyFrame(hitLocal.f_82479_, hitLocal.f_82480_ + drop(plan, mob, s.mask), hitLocal.f_82481_,
                mob.f_20883_);
        s.lastSlot = slot;
        // bit() gives 0 for an out-of-range slot. Such a slot leaves the mask unchanged but still
        // becomes lastSlot.
        s.mask |= bit(slot);
        s.lastCut = mob.m_9236_().m_46467_();
        // Written on every cut so the mask survives a save and reload; join and mask() read it
        // back.
        mob.getPersistentData().m_128405_(TAG, s.mask);
        applySpeed(mob, plan, s.mask);
        boolean controlled = false;
        if (mob instanceof Limbed limbed) try {
            controlled = limbed.onLimbSevered(slot, s.mask, hitLocal, cutter);
            limbedCallbacks++;
        } catch (RuntimeException ex) { lastLimbedError = ex.toString(); }
        // a Limbed mob that handled the cut itself keeps its items
        if (isArm(slot) && !controlled) {
            dropHand(mob, hand(mob, slot));
            if (mob instanceof EnderMan enderman) { // the carried block falls with the arm
                BlockState carried = enderman.m_32530_();
                if (carried != null) {
                    enderman.m_32521_(null);
                    enderman.m_19998_(carried.m_60734_());
                    carriedBlocksDropped++;
                }
            }
        }
        lastPlanName = plan.name();
        Cut25Net.limbCut(mob, hitLocal, incoming, swipe, slot, blood, flags, s.mask);
        return s.mask;
    }

    /**
     * Cross-mod API: sever one limb by slot id. Works server side only on a
     * living mob whose plan owns {@code slot} and where that slot is still
     * intact; otherwise returns -1, so a caller may invoke it every tick.
     *
     * <p>The cut point is a fixed body-relative anchor (height fraction of the
     * mob, offset to the slot's side), not derived from any beam.
     *
     * <p>Returns the resulting {@link #mask}, or -1 when not applicable.
     */
    public static int severLimb(Mob mob, int slot, LivingEntity cutter) {
        if (mob == null || mob.m_9236_().m_5776_() || !mob.m_6084_()) return -1;
        Plan plan = plan(mob);
        if (plan.none() || (planMask(plan) & bit(slot)) == 0) return -1; // none, or unsupported slot
        if ((mask(mob) & bit(slot)) != 0) return -1; // already severed: caller may re-apply safely
        // canonical anchor on the slot's side
        double yaw = Math.toRadians(mob.f_20883_);
        // (rx, rz) is the body's right axis in world coordinates, the inverse of bodyFrame's x. At
        // yaw 0 a right-side slot lands at world -x, which classify reads as the right side.
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        // Arms sit 0.32 blocks to the side at 0.62 of the height; legs sit 0.12 blocks to the side
        // at 0.22.
        double lat = (side(slot) == 0 ? 1.0 : -1.0) * (isArm(slot) ? 0.32 : 0.12);
        double y = mob.m_20206_() * (isArm(slot) ? 0.62 : 0.22);
        Vec3 hit = new Vec3(rx * lat, y, rz * lat);
        // Points from the front of the body to its back. It has unit length since cos² + sin² = 1.
        Vec3 incoming = new Vec3(-rz, 0.0, rx); // unit horizontal line through the body
        int result = sever(mob, plan, slot, hit, incoming, new Vec3(0, 1, 0), Cut25Server.bloodKind(mob), 0, cutter);
        apiSevers++;
        return result;
    }

    // --- arm drops --------------------------------------------------------------

    /** Pop the held item as an item entity. Returns true if something dropped. */
    static boolean dropHand(Mob mob, EquipmentSlot hand) {
        ItemStack holding = mob.m_6844_(hand);
        if (holding.m_41619_()) return false;
        // The slot is emptied before the stack is spawned, so the stack leaves the hand first.
        mob.m_8061_(hand, ItemStack.f_41583_);
        ItemEntity e = mob.m_5552_(holding, mob.m_20206_() * 0.55f);
        if (e != null) {
            // Adds a random horizontal nudge of up to 0.05 each way and 0.1 upward.
            e.m_20256_(e.m_20184_().m_82520_((mob.m_217043_().m_188500_() - 0.5) * 0.1,
                    0.1, (mob.m_217043_().m_188500_() - 0.5) * 0.1));
        }
        // Counted even when no item entity came back.
        Cut25Server.droppedHeldItems++;
        return true;
    }

    // --- speed ------------------------------------------------------------------

    static void applySpeed(LivingEntity entity, Plan plan, int mask) {
        AttributeInstance attr = entity.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        float factor = speedFactor(plan, mask);
        // MULTIPLY_TOTAL scales the total by 1 + want, which equals factor. For example, factor
        // 0.3 stores -0.7.
        double want = factor - 1.0;
        AttributeModifier current = attr.m_22111_(SPEED_ID);
        // An unchanged amount returns early, so speedUpdates counts real changes only.
        if (current != null && Math.abs(current.m_22218_() - want) < 1e-6) return;
        if (current != null) attr.m_22120_(SPEED_ID);
        // At factor 1 the old modifier is only removed and nothing is added.
        if (factor < 1f)
            attr.m_22118_(new AttributeModifier(SPEED_ID, "Superman Rise severed legs",
                    want, AttributeModifier.Operation.MULTIPLY_TOTAL));
        lastSpeedFactor = factor;
        speedUpdates++;
    }

    // --- lifecycle --------------------------------------------------------------

    /** Restore mask + speed for stumps read from NBT the moment an entity joins. */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) return;
        Plan plan = plan(mob);
        if (plan.none() || !mayHaveData(mob)) return;
        CompoundTag d = mob.getPersistentData();
        if (!d.m_128425_(TAG, Tag.TAG_INT)) return;
        int saved = d.m_128451_(TAG) & planMask(plan);
        // Only a nonzero saved mask creates state, as in mask().
        if (saved == 0) return;
        State s = new State();
        s.mask = saved;
        STATES.put(mob, s);
        applySpeed(mob, plan, saved);
        masksLoaded++;
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof LivingEntity living) STATES.remove(living);
    }

    /**
     * LOWEST priority lets other death handlers still read the mask. A cancelled death doesn't
     * reach this handler, so the stumps stay.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        STATES.remove(entity);
    }

    /** Late joiners: push stumps (geometry comes from the plan on both sides). */
    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (STATES.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity living)) return;
        State s = STATES.get(living);
        if (s != null && s.mask != 0 && living.m_6084_()) {
            Cut25Net.limbMask(player, living, s.mask);
            masksSynced++;
        }
    }

    /** A mob whose main arm is severed may not grief. */
    @SubscribeEvent
    public static void griefing(EntityMobGriefingEvent event) {
        Entity e = event.getEntity();
        if (STATES.isEmpty() || !(e instanceof Mob mob) || mob.m_9236_().m_5776_()) return;
        State s = STATES.get(mob);
        // only the mob's main arm counts: a left-handed zombie with a severed
        // RIGHT arm keeps griefing with the intact left
        if (s != null && (s.mask & bit(mainArmSlot(mob))) != 0) {
            event.setResult(Event.Result.DENY);
            griefingDenied++;
        }
    }

    /** the arm slot a mob acts with: its dominant hand decides disarm AND grief */
    static int mainArmSlot(LivingEntity entity) {
        return entity.m_5737_() == HumanoidArm.RIGHT ? SLOT_ARM_R : SLOT_ARM_L;
    }

    /** Every fourth tick of each entity: drop the main-hand item if its arm was
     * cut off (covers items picked up after the cut); removed entities are untracked. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || STATES.isEmpty()) return;
        Iterator<Map.Entry<LivingEntity, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, State> entry = it.next();
            LivingEntity e = entry.getKey();
            // Entries whose key is gone are removed through the iterator, which avoids a
            // ConcurrentModificationException.
            if (e == null || e.m_213877_()) { it.remove(); continue; }
            int m = entry.getValue().mask;
            if ((m & MASK_ARMS) != 0 && e.m_6084_() && e instanceof Mob mob
                    && (e.f_19797_ & 3) == 0 && (m & bit(mainArmSlot(mob))) != 0
                    && !mob.m_21205_().m_41619_()) {
                dropHand(mob, EquipmentSlot.MAINHAND);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { STATES.clear(); }
}
