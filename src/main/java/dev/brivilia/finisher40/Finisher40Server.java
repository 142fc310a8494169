package dev.brivilia.finisher40;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.config37.Config37;
import dev.brivilia.network.AbilityStatePacket;
import dev.brivilia.power.AdvancedPowers;
import dev.brivilia.power.SolarCombat;
import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.shazam42.Shazam42;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server side of the finisher: cast checks and target acquisition, the dash,
 * grab, hold, fire and release phases, damage, restoring the target and the
 * caster, protection of the held target, and the {@code /superman finisher}
 * command.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class Finisher40Server {
    private static final Logger LOG = LogManager.getLogger("brivilia/finisher40");
    /**
     * Keyed by caster. TARGETS is keyed by target and holds the same Session objects. blocked and
     * refusal keep anyone from being caster and target at once.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Session> TARGETS = new HashMap<>();
    /**
     * Handed-off targets whose saved gravity and AI wait until no other feature owns them.
     */
    private static final Map<UUID, Watch> WATCH = new HashMap<>();
    /**
     * One fall protection per released target.
     */
    private static final Map<UUID, Landing> LANDING = new HashMap<>();
    /**
     * Held players whose flight restore is deferred until they land or time runs out.
     */
    private static final Map<UUID, Flight> FLIGHT = new HashMap<>();
    @SuppressWarnings("unchecked")
    private static final TagKey<EntityType<?>>[] BOSS_TAGS = new TagKey[]{
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses")),
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("c", "bosses")),
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("minecraft", "bosses"))};
    /**
     * These tags live in persistent data, which is saved with the entity, so finisherJoin can
     * repair an entity left floating by a session that no longer exists.
     */
    static final String TAG_FLOAT = "sr_finisher40_float";
    static final String TAG_NO_GRAVITY = "sr_finisher40_nograv";
    static final String TAG_NO_AI = "sr_finisher40_noai";
    static final String TAG_CASTER = "sr_finisher40_caster";
    static final String TAG_CASTER_NO_GRAVITY = "sr_finisher40_caster_nograv";
    /** Saved flight abilities of a held player, kept so they can be repaired after a reload. */
    static final String TAG_VICTIM_FLIGHT = "sr_finisher40_vflight";
    static final String TAG_VICTIM_MAYFLY = "sr_finisher40_vmayfly";
    static final String TAG_VICTIM_FLYING = "sr_finisher40_vflying";
    /**
     * Degrees around the approach direction, tried in this order.
     */
    private static final double[] SWING_STEPS = {0, 35, -35, 70, -70, 110, -110};
    private static final int HEARTBEAT = 10;
    private static final int TARGET_FALL_PROTECT_TICKS = 100;
    private static final int VICTIM_FLIGHT_TICKS = 100;
    /** Reused placement scratch: [x, y, z] victim feet from {@link Finisher40#holdFeet}. */
    private static final double[] OUT = new double[3];
    /** Reused plan scratch filled by {@link Finisher40#plan} and {@link Finisher40#collarPlan}. */
    private static final double[] PLAN = new double[4];

    // Observable counters/state (plain static fields).
    public static int casts, rejects;
    public static String lastReject = "";
    /** Why the last cast refused its target. */
    public static String lastRefusal = "";
    /** Casts that used the entity hinted by the client. */
    public static int hintedCasts;
    public static int dashes, dashAborts;
    public static String lastDashAbort = "";
    public static int lastDashTicks;
    public static double lastDashDistance;
    public static int grabs, beats, fires, executions, bursts, pierces, heavyHits, pvpHits, pvpFinishes, lowHealthExecutions, lowHealthPredicted, lowHealthRecovered, pvpLethalSkips;
    /** Death message of the last target killed by the finishing hit. */
    public static String lastDeathMessage = "";
    /** The translation key behind {@link #lastDeathMessage}. */
    public static String lastDeathKey = "";
    public static String lastDamageType = "";
    public static int survivedExecutions, releases, finishes, cancels;
    public static String lastCancel = "";
    /** Floating targets whose gravity and AI were restored. */
    public static int restores;
    /** Stale finisher tags repaired when an entity joined a level. */
    public static int repairs;
    public static int handoffs, environmentBlocks, teleportBlocks, landingProtects;
    public static int flightGrants, flightRestores, victimTeleports, casterRestores, flightHandoffs;
    public static int energyCharged;
    /** Stored energy at the last cast, before and after the charge. */
    public static float lastEnergyBefore = -1f, lastEnergyAfter = -1f;
    public static int lastMove, lastOutcome = -1, lastPhase;
    public static String lastTargetType = "";
    public static boolean lastAirborne;
    public static double[] lastPlan = new double[0];
    public static float lastDamage = -1;
    public static boolean lastKilled;
    public static int[] phaseTicks = new int[6];
    public static double lastVictimLift, lastHeroRise, lastHoldError;
    /** Face offsets used by the last collar grab. */
    public static double[] lastFace = new double[0];
    public static int collarGrabs, collarFallbacks;
    public static int lastMode, fitFallbacks, landings;
    /** Hover height of the last collar grab and the drop of the last collar landing. */
    public static double lastHover, lastLandDrop;
    /** Client face hint [entity id, forward, height] for the cast in progress. */
    private static double[] pendingFace;

    private Finisher40Server() {}

    public static boolean active(ServerPlayer caster) {
        return SESSIONS.containsKey(caster.m_20148_());
    }

    public static boolean targetActive(Entity e) {
        return e != null && TARGETS.containsKey(e.m_20148_());
    }

    public static int phase(ServerPlayer caster) {
        Session s = SESSIONS.get(caster.m_20148_());
        return s == null ? 0 : s.phase;
    }

    public static int sessionCount() {
        return SESSIONS.size();
    }

    public static int watchCount() {
        return WATCH.size();
    }

    /** 0 = execution, 1 = heavy hit, 2 = PvP against a powered target. */
    public static int outcome(LivingEntity victim) {
        // Clones always take the PvP path.
        if (Finisher40Links.isClone(victim)) {
            return 2;
        }
        if (victim instanceof Player player) {
            return !Finisher40Links.hasSuit(player) && !Shazam42.isTransformed(player)
                    && !CombatProfile27.powered(player) ? 0 : 2;
        }
        // Written as !(max > limit) so that a NaN limit counts as within it.
        if (!boss(victim) && !(victim.m_21233_() > Finisher40Config.executeMaxHealth())) {
            return 0;
        }
        return 1;
    }

    public static boolean boss(LivingEntity victim) {
        if (victim instanceof EnderDragon || victim instanceof WitherBoss
                || victim instanceof Warden || victim instanceof ElderGuardian) {
            return true;
        }
        EntityType<?> type = victim.m_6095_();
        for (TagKey<EntityType<?>> tag : BOSS_TAGS) {
            if (type.m_204039_(tag)) {
                return true;
            }
        }
        return false;
    }

    static double[] anchorsOf(LivingEntity victim) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        return id == null ? null : Finisher40.anchors(id.toString());
    }

    static double targetEye(LivingEntity victim, Session s) {
        double[] anchors = anchorsOf(victim);
        if (anchors != null) {
            return anchors[0];
        }
        return s != null && Double.isFinite(s.faceHeight) ? s.faceHeight : victim.m_20192_();
    }

    static double targetFront(LivingEntity victim, Session s) {
        double[] anchors = anchorsOf(victim);
        if (anchors != null) {
            return anchors[1];
        }
        return s != null && Double.isFinite(s.faceForward) ? Math.max(0.0, s.faceForward) : 0.5 * victim.m_20205_();
    }

    public static int modeFor(ServerPlayer caster, LivingEntity victim) {
        return modeFor(caster, victim, null);
    }

    /** 1 when the target is grabbed by the collar (eye above the caster's), else 0. */
    static int modeFor(ServerPlayer caster, LivingEntity victim, Session s) {
        // Height of the target's eye above the caster's eye.
        double eyeAbove = victim.m_20186_() + targetEye(victim, s) - (caster.m_20186_() + caster.m_20192_());
        return Finisher40.collar(victim.m_20205_(), victim.m_20206_(), eyeAbove) ? 1 : 0;
    }

    public static boolean tooBig(LivingEntity victim) {
        return victim instanceof EnderDragon || victim.isMultipartEntity() || victim.m_20205_() > 3.2
                || victim.m_20206_() > 7.0;
    }

    public static void action(ServerPlayer caster, int move, int hint) {
        action(caster, move, hint, Float.NaN, Float.NaN);
    }

    /** Client request: move 0 cancels a running dash, moves 1 and 2 cast. */
    public static void action(ServerPlayer caster, int move, int hint, float faceForward, float faceHeight) {
        if (move == 0) {
            Session s = SESSIONS.get(caster.m_20148_());
            // Only a dash can be cancelled from the client. Once grabbed, the session runs to its
            // end.
            if (s != null && s.phase == 1) {
                finish(s, true, "player");
            }
            return;
        }
        if (move == 1 || move == 2) {
            Entity hinted = hint < 0 ? null : caster.m_9236_().m_6815_(hint);
            // pendingFace is static and lives only for this one cast. The finally block clears it
            // even if the cast throws.
            pendingFace = hinted == null ? null : new double[]{hinted.m_19879_(), faceForward, faceHeight};
            try {
                cast(caster, move, hinted, true);
            } finally {
                pendingFace = null;
            }
        }
    }

    /** Whether the caster is alive, suited and not spectating, riding or sleeping. */
    private static boolean casterUsable(ServerPlayer caster) {
        return Finisher40Links.hasSuit(caster) && caster.m_6084_() && !caster.m_213877_() && !caster.m_5833_()
                && !caster.m_20159_() && !caster.m_5803_();
    }

    /** Why this caster cannot start a finisher, or null when free. */
    static String blocked(ServerPlayer caster) {
        if (!casterUsable(caster)) {
            return "unusable";
        }
        if (TARGETS.containsKey(caster.m_20148_())) {
            return "victim"; // never an attacker at the same time
        }
        if (caster.getPersistentData().m_128471_("sr_combo24")
                || Finisher40Links.comboActive(caster)) {
            return "combo";
        }
        if (Finisher40Links.upliftActive(caster)) {
            return "uplift";
        }
        if (Finisher40Links.ultimate(caster)) {
            return "ultimate";
        }
        if (Finisher40Links.punchCharging(caster)) {
            return "punch-charge";
        }
        if (Finisher40Links.cutActive(caster)) {
            return "cut";
        }
        if (caster.getPersistentData().m_128471_("sr_laser26_interrupted")) {
            return "interrupted";
        }
        AbilityStatePacket ability = Finisher40Links.abilityState(caster);
        if (ability != null && (ability.ultimatePhase() != 0 || ability.blastTicks() > 0
                || ability.coldTicks() > 0 || ability.superBreathTicks() > 0
                || ability.punchTicks() > 0 || ability.clapTicks() > 0
                || ability.throwTicks() > 0 || ability.grabbedEntityId() >= 0)) {
            return "ability";
        }
        if (Finisher40Links.groundPhase(caster) != 0) {
            return "ground";
        }
        MobEffect frozen = Finisher40Links.frozen();
        if (frozen != null && caster.m_21023_(frozen)) {
            return "frozen";
        }
        // Another feature currently owns the caster.
        String owner = Finisher40Links.owner(caster);
        return owner == null ? null : "owned:" + owner;
    }

    /** Why a running session can no longer continue for its caster, or null. */
    private static String casterProblem(Session s) {
        ServerPlayer caster = s.caster;
        if (!casterUsable(caster)) {
            return "unusable";
        }
        if (caster.m_9236_() != s.level) {
            return "dimension";
        }
        if (Finisher40Links.ultimate(caster) || Finisher40Links.comboActive(caster)
                || Finisher40Links.upliftActive(caster)) {
            return "interrupted";
        }
        MobEffect frozen = Finisher40Links.frozen();
        if (frozen != null && caster.m_21023_(frozen)) {
            return "frozen";
        }
        String owner = Finisher40Links.owner(caster);
        return owner == null ? null : "owned:" + owner;
    }

    private static void reject(ServerPlayer caster, String reason, String key, Object... args) {
        rejects++;
        lastReject = reason;
        if (key != null) {
            caster.m_5661_(Component.m_237110_(key, args), true);
        }
    }

    /**
     * Returns null when the target may be finished, else why not: dead, other
     * dimension, spectator, protected, or already owned by a finisher or another feature.
     */
    static String refusal(ServerPlayer caster, LivingEntity e) {
        if (e == null) {
            return "none";
        }
        if (!e.m_6084_() || e.m_213877_()) {
            return "dead";
        }
        if (e.m_9236_() != caster.m_9236_()) {
            return "dimension";
        }
        if (e.m_5833_()) {
            return "spectator";
        }
        if (!candidate(caster, e)) {
            return "protected";
        }
        // WATCH counts too, because a target handed off to another feature still carries saved
        // flags.
        if (TARGETS.containsKey(e.m_20148_()) || SESSIONS.containsKey(e.m_20148_())
                || WATCH.containsKey(e.m_20148_())) {
            return "owned:finisher";
        }
        String owner = Finisher40Links.owner(e);
        return owner == null ? null : "owned:" + owner;
    }

    /** Acquisition candidate: not the caster, affectable by them, not an armor stand. */
    private static boolean candidate(ServerPlayer caster, LivingEntity e) {
        return e != caster && AdvancedPowers.canAffect(caster, e) && !(e instanceof ArmorStand);
    }

    /**
     * Attempts to cast a finisher. Energy is charged only once every check has passed.
     */
    static boolean cast(ServerPlayer caster, int move, Entity hintEntity, boolean trustHint) {
        if (SESSIONS.containsKey(caster.m_20148_())) {
            reject(caster, "running", null);
            return false;
        }
        String why = blocked(caster);
        if (why != null) {
            reject(caster, why, "message.brivilia.finisher_busy");
            return false;
        }
        boolean consume = Config37.consumeEnergy();
        float cost = Finisher40Config.energyCost();
        float energy = Finisher40Links.energy(caster);
        // With consumption off, no energy is needed.
        if (consume && energy < cost) {
            reject(caster, "energy", "message.brivilia.finisher_energy", number(cost));
            return false;
        }
        double range = Finisher40Config.range();
        // The hinted entity wins when it checks out; otherwise the server acquires its own.
        LivingEntity target = hinted(caster, hintEntity, range, trustHint);
        if (target != null) {
            hintedCasts++;
        } else {
            target = acquire(caster, range);
        }
        if (target == null) {
            reject(caster, "no-target", "message.brivilia.finisher_target", number((float) range));
            return false;
        }
        String refused = refusal(caster, target);
        if (refused != null) {
            lastRefusal = refused;
            reject(caster, "bad-target", "message.brivilia.finisher_invalid");
            return false;
        }
        if (tooBig(target)) {
            lastRefusal = "big";
            reject(caster, "too-big", "message.brivilia.finisher_big");
            return false;
        }
        // Energy is charged only here, after every refusal. A zero cost charges nothing.
        lastEnergyBefore = energy;
        if (consume && cost > 0) {
            Finisher40Links.setEnergy(caster, energy - cost);
            energyCharged++;
        }
        lastEnergyAfter = Finisher40Links.energy(caster);
        Finisher40Links.stopBeams(caster);
        Finisher40Links.punchCancel(caster);
        Session s = new Session(caster, target, caster.m_284548_(), move);
        // Client face offsets are used only when they belong to this target.
        double[] stamp = pendingFace;
        // The hint is keyed by entity id. Offsets recorded for any other entity are dropped.
        if (stamp != null && (int) stamp[0] == target.m_19879_()
                && Double.isFinite(stamp[1]) && Double.isFinite(stamp[2])) {
            // Forward is clamped to 0 up to half the width plus 1.6, and height to 0.2 up to the
            // height plus 0.4. A target 0.6 wide and 1.8 tall allows up to 1.9 forward and 2.2
            // high.
            s.faceForward = Mth.m_14008_(stamp[1], 0, 0.5 * target.m_20205_() + 1.6);
            s.faceHeight = Mth.m_14008_(stamp[2], 0.2, target.m_20206_() + 0.4);
        }
        s.outcome = outcome(target);
        s.pvp = s.outcome == 2;
        s.mode = modeFor(caster, target, s);
        // Airborne when the caster is flying and off the ground, or when the target has nothing
        // within 1.6 below it.
        s.airborne = caster.m_150110_().f_35935_ && !caster.m_20096_()
                || !nearGround(target, 1.6);
        // The same session is stored under the caster and under the target, so either one can be
        // looked up.
        SESSIONS.put(caster.m_20148_(), s);
        TARGETS.put(target.m_20148_(), s);
        casts++;
        lastMove = move;
        lastOutcome = s.outcome;
        lastAirborne = s.airborne;
        lastTargetType = target.m_6095_().m_147048_();
        lastDamage = -1;
        lastKilled = false;
        lastHoldError = 0;
        lastDashTicks = 0;
        lastDashDistance = 0;
        // Dash to the target when it is out of reach, otherwise grab at once.
        double reach = Finisher40.pointToBox(caster.m_20185_(), caster.m_20188_(), caster.m_20189_(),
                target.m_20191_().f_82288_, target.m_20191_().f_82289_, target.m_20191_().f_82290_,
                target.m_20191_().f_82291_, target.m_20191_().f_82292_, target.m_20191_().f_82293_);
        // The 1.6 is measured from the caster's eye to the target's box and decides between
        // dashing and grabbing at once.
        if (reach > 1.6) {
            startDash(s);
        } else {
            startGrab(s);
        }
        return true;
    }

    static String number(float value) {
        // Whole numbers show without decimals: 5.0 becomes "5", while 2.5 stays "2.5".
        return value == Math.rint(value) ? Integer.toString((int) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * The hinted entity when it is a candidate within range; a client hint also
     * needs the caster's line of sight. Null otherwise.
     */
    private static LivingEntity hinted(ServerPlayer caster, Entity e, double range,
            boolean trustEye) {
        if (!(e instanceof LivingEntity living) || !candidate(caster, living)) {
            return null;
        }
        AABB b = living.m_20191_();
        double d = Finisher40.pointToBox(caster.m_20185_(), caster.m_20188_(),
                caster.m_20189_(), b.f_82288_, b.f_82289_, b.f_82290_,
                b.f_82291_, b.f_82292_, b.f_82293_);
        // Hints get 2 blocks of slack beyond the range.
        if (d > range + 2.0) {
            return null;
        }
        // Commands pass trustEye false, so their target needs no line of sight.
        return !trustEye || caster.m_142582_(living) ? living : null;
    }

    /** Entry distance of {@code eye->end} into a margin-inflated hitbox (0 when the eye is inside), or -1 on a miss. */
    private static double rayHit(AABB box, double margin, Vec3 eye, Vec3 end) {
        AABB b = box.m_82400_(margin);
        if (b.m_82390_(eye)) {
            return 0;
        }
        Optional<Vec3> clip = b.m_82371_(eye, end);
        return clip.map(v -> v.m_82554_(eye)).orElse(-1.0);
    }

    /**
     * The entity the caster is looking at: the nearest visible candidate whose
     * inflated hitbox (or any of its parts) the block-clipped look ray passes
     * through. Without one, the nearest visible candidate close by inside a
     * narrow cone in front of the caster.
     */
    public static LivingEntity acquire(ServerPlayer caster, double range) {
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        Vec3 far = eye.m_82549_(look.m_82490_(range));
        Vec3 end = caster.m_9236_().m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_82450_();
        // The block hit limits the search, so an entity behind a wall is never picked. The small
        // epsilon keeps an entity touching the hit point.
        double best = eye.m_82554_(end) + 0.0001;
        LivingEntity hit = null;
        // Candidates are gathered around the whole ray, widened by 4, which covers the margins
        // below.
        AABB area = new AABB(eye, end).m_82400_(4.0);
        List<LivingEntity> candidates = caster.m_9236_().m_6443_(LivingEntity.class, area,
                e -> candidate(caster, e));
        for (LivingEntity e : candidates) {
            // The margin grows with distance.
            double margin = 0.4 + 0.012 * eye.m_82554_(e.m_20191_().m_82399_());
            // At 10 blocks the margin is 0.52.
            double d = rayHit(e.m_20191_(), margin, eye, end);
            if (e.isMultipartEntity() && e.getParts() != null) {
                for (PartEntity<?> part : e.getParts()) {
                    double pd = rayHit(part.m_20191_(), margin, eye, end);
                    // For multipart entities the nearest hit over the body and all its parts
                    // counts.
                    if (pd >= 0 && (d < 0 || pd < d)) {
                        d = pd;
                    }
                }
            }
            if (d >= 0 && d < best && caster.m_142582_(e)) {
                best = d;
                hit = e;
            }
        }
        if (hit != null) {
            return hit;
        }
        double nearest = Double.MAX_VALUE;
        for (LivingEntity e : candidates) {
            Vec3 c = e.m_20191_().m_82399_();
            Vec3 to = c.m_82546_(eye);
            double d = to.m_82553_();
            // The fallback cone reaches 4 blocks plus half the entity's width and about 37 degrees
            // off the look direction (cosine 0.8). Entities at the eye are skipped because
            // dividing by their distance would fail.
            if (d > 4.0 + e.m_20205_() * 0.5 || d < 0.0001
                    || to.m_82490_(1 / d).m_82526_(look) < 0.8) {
                continue;
            }
            if (d < nearest && caster.m_142582_(e)) {
                nearest = d;
                hit = e;
            }
        }
        return hit;
    }

    /** Whether the entity is on the ground or has a block (or fluid) within {@code within} below its feet. */
    private static boolean nearGround(LivingEntity e, double within) {
        if (e.m_20096_()) {
            return true;
        }
        BlockHitResult clip = e.m_9236_().m_45547_(new ClipContext(
                e.m_20182_().m_82520_(0, 0.1, 0), e.m_20182_().m_82520_(0, -within, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, e));
        return clip.m_6662_() == HitResult.Type.BLOCK;
    }

    // --- session tick ----------------------------------------------------------------

    @SubscribeEvent
    public static void finisherSessionTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        if (!SESSIONS.isEmpty()) {
            // Iterates over a copy because finish removes entries from SESSIONS.
            for (Session s : new ArrayList<>(SESSIONS.values())) {
                // An earlier session in this pass may have ended this one already.
                if (SESSIONS.get(s.caster.m_20148_()) != s) {
                    continue;
                }
                try {
                    advance(s);
                } catch (RuntimeException ex) {
                    LOG.error("Finisher session failed; restoring the target and the caster", ex);
                    finish(s, true, "error");
                }
            }
        }
        watchTick(e);
    }

    private static void advance(Session s) {
        // A removed caster ends the session before any other check.
        String problem = s.caster.m_213877_() ? "removed" : casterProblem(s);
        if (problem != null) {
            finish(s, true, "caster:" + problem);
            return;
        }
        s.t++;
        if (s.phase >= 0 && s.phase < phaseTicks.length) {
            phaseTicks[s.phase]++;
        }
        switch (s.phase) {
            case 1 -> dash(s);
            case 2, 3, 4 -> hold(s);
            case 5 -> releaseTick(s);
            default -> {
                finish(s, true, "phase");
                return;
            }
        }
        // Only while this session is still current, since the phase step may have ended it.
        if (s.casterFloating && SESSIONS.get(s.caster.m_20148_()) == s) {
            s.caster.f_19789_ = 0;
        }
        // The state is rebroadcast every HEARTBEAT ticks even when the phase has not changed.
        if (SESSIONS.get(s.caster.m_20148_()) == s && s.t - s.lastSync >= HEARTBEAT) {
            sync(s);
        }
    }

    // --- phase: dash -------------------------------------------------------------------

    private static void startDash(Session s) {
        ServerPlayer caster = s.caster;
        s.dashed = true;
        s.dashFrom = caster.m_20182_();
        floatCaster(s);
        s.lastTargetPos = s.target.m_20182_();
        dashes++;
        setPhase(s, 1);
        fx(s, 6, caster.m_20182_().m_82520_(0, 1, 0), Vec3.f_82478_, 0);
    }

    /**
     * Disables the caster's gravity once per session, saving the previous flag
     * in the session and in persistent data so it can be restored.
     */
    private static void floatCaster(Session s) {
        if (s.casterFloating) {
            return;
        }
        ServerPlayer caster = s.caster;
        s.casterNoGravity = caster.m_20068_();
        CompoundTag data = caster.getPersistentData();
        data.m_128379_(TAG_CASTER, true);
        data.m_128379_(TAG_CASTER_NO_GRAVITY, s.casterNoGravity);
        caster.m_20242_(true);
        s.casterFloating = true;
    }

    /** The dash target is still alive, in the level, affectable and within range + 16. */
    private static boolean dashTargetValid(Session s) {
        // Range plus 16, so a target that moves during the dash is not lost at once.
        LivingEntity t = s.target;
        if (t == null || !t.m_6084_() || t.m_213877_() || t.m_9236_() != s.level || t.m_5833_()
                || !AdvancedPowers.canAffect(s.caster, t)) {
            return false;
        }
        double range = Finisher40Config.range() + 16;
        return s.caster.m_20182_().m_82557_(t.m_20182_()) <= range * range;
    }

    private static Vec3 collide(ServerPlayer caster, Vec3 want) {
        return Entity.m_198894_(caster, want, caster.m_20191_(), caster.m_9236_(), List.of());
    }

    /** Whether the caster's body fits with its feet at {@code feet}. */
    private static boolean casterFits(ServerPlayer caster, Vec3 feet) {
        AABB box = caster.m_20191_().m_82386_(feet.f_82479_ - caster.m_20185_(),
                feet.f_82480_ - caster.m_20186_(), feet.f_82481_ - caster.m_20189_());
        return caster.m_9236_().m_45756_(caster, box);
    }

    /** The first block surface at (x, z) scanning down from {@code top} to {@code bottom}, or NaN. */
    private static double groundY(Entity path, double x, double z, double top, double bottom) {
        BlockHitResult hit = path.m_9236_().m_45547_(new ClipContext(
                new Vec3(x, top, z), new Vec3(x, bottom, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, path));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ : Double.NaN;
    }

    /**
     * Where the dash should stop: on the side of the (velocity-led) target facing
     * the caster at the planned grab offset, swinging to alternate sides when that
     * spot is blocked and trying one block higher. Returns the first candidate
     * when none fits.
     */
    private static Vec3 stopPoint(Session s, Vec3 hero,
            Vec3 velocity) {
        ServerPlayer caster = s.caster;
        LivingEntity victim = s.target;
        Vec3 feet = victim.m_20182_();
        // The lead, in ticks of target velocity, grows with distance up to 6. A target 16 blocks
        // away is aimed 5 ticks ahead.
        double lead = Math.min(6, hero.m_82554_(feet) / 3.2);
        Vec3 aim = feet.m_82549_(velocity.m_82490_(lead));
        double dx = hero.f_82479_ - aim.f_82479_;
        double dz = hero.f_82481_ - aim.f_82481_;
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 1.0E-3) { // target essentially above/below: approach along the facing
            Vec3 look = caster.m_20154_();
            dx = -look.f_82479_;
            dz = -look.f_82481_;
            h = Math.max(1.0E-3, Math.sqrt(dx * dx + dz * dz));
        }
        dx /= h;
        dz /= h;
        boolean collar = s.mode == 1;
        double off;
        double airY;
        if (collar) {
            Finisher40.collarPlan(s.move, targetFront(victim, s), targetEye(victim, s),
                    caster.m_20192_(), PLAN);
            off = -PLAN[0] + 0.05;
            airY = aim.f_82480_ + PLAN[1];
        } else {
            Finisher40.plan(s.move, s.airborne, nearGround(victim, 0.6),
                    victim.m_20205_(), victim.m_20206_(), victim.m_20192_(), caster.m_20192_(), PLAN);
            // Never closer than half the victim's width plus 0.35. That keeps a 0.6-wide caster's
            // box 0.05 clear of the victim's box.
            off = Math.max(0.3 + victim.m_20205_() * 0.5 + 0.05, PLAN[0]);
            airY = aim.f_82480_ - PLAN[2];
        }
        Vec3 first = null;
        // Angles are tried in the order 0, ±35, ±70 and ±110 degrees around the approach
        // direction, and each angle is also tried one block higher.
        for (double swing : SWING_STEPS) {
            double a = Math.toRadians(swing);
            double rx = dx * Math.cos(a) - dz * Math.sin(a);
            double rz = dx * Math.sin(a) + dz * Math.cos(a);
            double x = aim.f_82479_ + rx * off;
            double z = aim.f_82481_ + rz * off;
            double y;
            if (s.airborne) {
                y = airY;
            } else {
                // Use the ground only when it is at most 1.6 below the target's feet.
                double ground = groundY(caster, x, z, aim.f_82480_ + 1.2, aim.f_82480_ - 2.6);
                y = Double.isNaN(ground) || aim.f_82480_ - ground > 1.6 ? aim.f_82480_ : ground;
            }
            Vec3 c = new Vec3(x, y, z);
            if (first == null) {
                first = c;
            }
            if (casterFits(caster, c)) {
                return c;
            }
            Vec3 up = c.m_82520_(0, 1, 0);
            if (casterFits(caster, up)) {
                return up;
            }
        }
        return first;
    }

    /**
     * One dash tick: move the caster toward the stop point with collision, face the
     * target, and grab on arrival. Invalid or owned targets, timeouts and blocked
     * paths abort the dash.
     */
    private static void dash(Session s) {
        ServerPlayer caster = s.caster;
        LivingEntity victim = s.target;
        if (!dashTargetValid(s)) {
            abortDash(s, "target");
            return;
        }
        String owner = Finisher40Links.owner(victim);
        if (owner != null) {
            abortDash(s, "owned:" + owner);
            return;
        }
        Vec3 tp = victim.m_20182_();
        Vec3 velocity = s.lastTargetPos == null ? Vec3.f_82478_
                : tp.m_82546_(s.lastTargetPos);
        // A jump of more than 4 blocks in a tick is a teleport, not movement.
        if (velocity.m_82556_() > 16) {
            velocity = Vec3.f_82478_;
        }
        s.lastTargetPos = tp;
        Vec3 hero = caster.m_20182_();
        Vec3 stop = stopPoint(s, hero, velocity);
        double remaining = stop.m_82554_(hero);
        // The grab starts once the caster is within 0.35 of the stop point.
        if (remaining <= 0.35) {
            arrive(s);
            return;
        }
        // The dash lasts at most 24 ticks. At the limit it still grabs when within 2.5 blocks.
        if (s.dashTicks >= 24) {
            if (remaining <= 2.5) {
                arrive(s);
            } else {
                abortDash(s, "timeout");
            }
            return;
        }
        // Speed ramps over the first ticks and brakes near the stop point.
        double vmax = s.dashTicks == 0 ? 1.4 : s.dashTicks == 1 ? 2.4 : 3.2;
        // The top speed is 1.4, then 2.4, then 3.2 blocks per tick. With 2 blocks left the brake
        // allows 1.6.
        double brake = 0.6 + 0.5 * remaining;
        double step = Math.min(remaining, Math.min(vmax, brake));
        // Grounded dashes arc upward with the horizontal distance.
        Vec3 aim = stop;
        double horizontal = Math.sqrt((stop.f_82479_ - hero.f_82479_) * (stop.f_82479_ - hero.f_82479_)
                + (stop.f_82481_ - hero.f_82481_) * (stop.f_82481_ - hero.f_82481_));
        // The arc rises 0.12 per horizontal block, up to 1.6. A stop point 10 blocks away lifts
        // the aim by 1.2.
        if (!s.airborne) {
            aim = stop.m_82520_(0, Math.min(1.6, horizontal * 0.12), 0);
        }
        Vec3 dir = aim.m_82546_(hero);
        double len = dir.m_82553_();
        if (len < 1.0E-4) {
            arrive(s);
            return;
        }
        Vec3 want = dir.m_82490_(step / len);
        Vec3 moved = collide(caster, want);
        double wantH = Math.sqrt(want.f_82479_ * want.f_82479_ + want.f_82481_ * want.f_82481_);
        double movedH = Math.sqrt(moved.f_82479_ * moved.f_82479_ + moved.f_82481_ * moved.f_82481_);
        // When horizontal motion is mostly blocked, try hopping over a ledge.
        if (wantH > 0.2 && movedH < 0.5 * wantH) {
            // The hop asks for the same step plus 1.1 up. It is kept only if it gains at least
            // 0.05 more horizontal distance.
            Vec3 hop = collide(caster, want.m_82520_(0, 1.1, 0));
            double hopH = Math.sqrt(hop.f_82479_ * hop.f_82479_ + hop.f_82481_ * hop.f_82481_);
            if (hopH > movedH + 0.05) {
                moved = hop;
            }
        }
        // Two ticks of little progress: arrive when close, otherwise abort as blocked.
        if (moved.m_82553_() < 0.25 * step) {
            if (++s.stuck >= 2) {
                if (remaining <= 2.5) {
                    arrive(s);
                } else {
                    abortDash(s, "blocked");
                }
                return;
            }
        } else {
            s.stuck = 0;
        }
        Vec3 next = hero.m_82549_(moved);
        Vec3 look = victim.m_20191_().m_82399_().m_82546_(next.m_82520_(0, caster.m_20192_(), 0));
        float yaw = Finisher40.yawTo(look.f_82479_, look.f_82481_);
        float pitch = (float) Mth.m_14008_(-Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_))), -89.0, 89.0);
        placeCaster(caster, next, yaw, pitch);
        s.dashTravel += moved.m_82553_();
        s.dashTicks++;
    }

    /** Fake players have no connection; they are positioned directly. */
    private static void placeCaster(ServerPlayer caster, Vec3 pos, float yaw, float pitch) {
        caster.m_146922_(yaw);
        caster.m_146926_(pitch);
        caster.m_5616_(yaw);
        caster.m_5618_(yaw);
        if (caster instanceof FakePlayer) {
            caster.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        } else {
            caster.f_8906_.m_9780_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch,
                    RelativeMovement.f_263774_);
        }
        caster.m_20256_(Vec3.f_82478_);
        caster.f_19789_ = 0;
        caster.m_6853_(false);
    }

    private static void arrive(Session s) {
        lastDashTicks = s.dashTicks;
        lastDashDistance = s.dashTravel;
        fx(s, 7, s.caster.m_20182_().m_82520_(0, 1, 0), Vec3.f_82478_, 0);
        startGrab(s);
    }

    /** Ends the session from the dash, telling the caster when the path was blocked or timed out. */
    private static void abortDash(Session s, String reason) {
        dashAborts++;
        lastDashAbort = reason;
        lastDashTicks = s.dashTicks;
        lastDashDistance = s.dashTravel;
        if (reason.equals("blocked") || reason.equals("timeout")) {
            s.caster.m_5661_(Component.m_237115_("message.brivilia.finisher_blocked"), true);
        }
        finish(s, true, "dash:" + reason);
    }

    // --- phase: grab -------------------------------------------------------------------

    /** Whether the space 0.6 below the entity's box is free, i.e. it is not standing on anything. */
    private static boolean airborne(LivingEntity e) {
        return e.m_9236_().m_45756_(e, e.m_20191_().m_82386_(0, -0.6, 0));
    }

    /**
     * Starts the hold: dismounts the target, fixes the hold frame, plans the grab
     * (collar hover or regular hold), saves a player target's flight and floats
     * the target.
     */
    private static void startGrab(Session s) {
        ServerPlayer caster = s.caster;
        LivingEntity victim = s.target;
        if (victim == null || !victim.m_6084_() || victim.m_213877_() || victim.m_9236_() != s.level) {
            finish(s, true, "target");
            return;
        }
        // A caster who left the ground during the dash counts as airborne from here on.
        if (!s.airborne && airborne(caster)) {
            s.airborne = true;
        }
        if (s.airborne) {
            floatCaster(s);
        }
        if (victim.m_20159_()) {
            victim.m_8127_();
        }
        if (victim.m_20160_()) {
            victim.m_20153_();
        }
        s.heroAnchor = caster.m_20182_();
        // frameYaw is fixed at the grab and used for the whole hold. When the victim is almost
        // straight above or below (horizontal offset under 0.01 squared), the caster's own yaw is
        // used.
        Vec3 to = victim.m_20182_().m_82546_(s.heroAnchor);
        s.frameYaw = to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_ > 1.0E-4
                ? Finisher40.yawTo(to.f_82479_, to.f_82481_) : caster.m_146908_();
        s.victimStart = victim.m_20182_();
        // The mode is worked out again because the dash changed both positions. The dash used the
        // mode from the cast.
        s.mode = modeFor(caster, victim, s);
        if (s.mode == 1) {
            collarHover(s);
            collarGrabs++;
            floatCaster(s);
        } else {
            boolean victimGround = nearGround(victim, 0.6);
            Finisher40.plan(s.move, s.airborne, victimGround,
                    victim.m_20205_(), victim.m_20206_(), victim.m_20192_(), caster.m_20192_(), PLAN);
            s.holdF = PLAN[0];
            s.holdR = PLAN[1];
            s.holdU = PLAN[2];
            s.heroLift = PLAN[3];
            fitPlan(s);
        }
        lastMode = s.mode;
        lastPlan = new double[]{s.holdF, s.holdR, s.holdU, s.heroLift};
        lastHeroRise = s.heroLift;
        // Any lift of the caster needs the caster's gravity switched off.
        if (s.heroLift > 0.01) {
            floatCaster(s);
        }
        if (victim instanceof ServerPlayer sp) {
            grantFlight(s, sp);
        }
        floatTarget(s);
        s.grabAt = s.t;
        grabs++;
        caster.m_146922_(s.frameYaw);
        caster.m_5616_(s.frameYaw);
        caster.m_5618_(s.frameYaw);
        // A grounded caster keeps no horizontal or upward speed.
        if (!s.airborne && !s.casterFloating) {
            caster.m_20334_(0, Math.min(0, caster.m_20184_().f_82480_), 0);
            caster.f_19864_ = true;
        }
        setPhase(s, 2);
        fx(s, 5, victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.8, 0), Vec3.f_82478_, victim.m_20205_());
        if (victim instanceof Mob m) {
            m.m_8032_();
        }
    }

    /**
     * Lowers the hero lift until the caster fits, then pulls the hold closer and
     * lower until the victim fits. When nothing fits, the hold is set to the
     * victim's current position relative to the hero.
     */
    private static void fitPlan(Session s) {
        ServerPlayer caster = s.caster;
        LivingEntity victim = s.target;
        double lift = s.heroLift;
        // The lift drops in steps of 0.1, down to 0, until the caster fits.
        while (lift > 0.01 && !casterFits(caster, s.heroAnchor.m_82520_(0, lift, 0))) {
            lift = Math.max(0, lift - 0.1);
        }
        s.heroLift = lift;
        double hx = s.heroAnchor.f_82479_;
        double hy = s.heroAnchor.f_82480_ + lift;
        double hz = s.heroAnchor.f_82481_;
        double f = s.holdF;
        double u = s.holdU;
        // Up to 4 pulls of 0.12 closer and 13 drops of 0.1 each, 52 placements in all. The forward
        // offset never goes below half the victim's width plus 0.32.
        for (int pull = 0; pull <= 3; pull++) {
            double tf = Math.max(0.3 + victim.m_20205_() * 0.5 + 0.02,
                    f - pull * 0.12);
            for (int down = 0; down <= 12; down++) {
                double tu = u - down * 0.1;
                Finisher40.holdFeet(hx, hy, hz, s.frameYaw, tf, s.holdR, tu, 0, 0, 0, 1, OUT);
                if (victimFits(victim, OUT[0], OUT[1], OUT[2])) {
                    s.holdF = tf;
                    s.holdU = tu;
                    return;
                }
            }
        }
        // The fallback projects the victim's current offset onto the frame's forward and right
        // axes, so the hold starts where the victim already is.
        double dx = victim.m_20185_() - hx;
        double dz = victim.m_20189_() - hz;
        double fxv = Finisher40.fx(s.frameYaw);
        double fzv = Finisher40.fz(s.frameYaw);
        double rxv = Finisher40.rx(s.frameYaw);
        double rzv = Finisher40.rz(s.frameYaw);
        s.holdF = dx * fxv + dz * fzv;
        s.holdR = dx * rxv + dz * rzv;
        s.holdU = victim.m_20186_() - hy;
        fitFallbacks++;
    }

    /**
     * Finds the collar hover spot for the caster in front of the victim: steps
     * the forward offset back and the height up and down around the plan,
     * settling on the ground where needed, until the caster fits. Falls back to
     * the caster's current position.
     */
    private static void collarHover(Session s) {
        ServerPlayer caster = s.caster;
        LivingEntity victim = s.target;
        Finisher40.collarPlan(s.move, targetFront(victim, s), targetEye(victim, s),
                caster.m_20192_(), PLAN);
        double fxv = Finisher40.fx(s.frameYaw);
        double fzv = Finisher40.fz(s.frameYaw);
        Vec3 base = s.victimStart;
        Vec3 best = null;
        // Tries up to 5 forward offsets, each 0.15 closer, with 11 heights for each. Offsets from
        // the planned height run 0, -0.1, +0.1, -0.2, +0.2 and so on up to ±0.5.
        for (int back = 0; back <= 4 && best == null; back++) {
            double f = PLAN[0] - back * 0.15;
            for (int step = 0; step <= 10 && best == null; step++) {
                // Alternate above and below the planned height.
                double u = PLAN[1]
                        + ((step & 1) == 0 ? step / 2 : -((step + 1) / 2)) * 0.1;
                double x = base.f_82479_ + fxv * f;
                double z = base.f_82481_ + fzv * f;
                double y = base.f_82480_ + u;
                // A spot below ground found within 8 blocks is raised onto that ground.
                double ground = groundY(caster, x, z, y + 1.0, y - 8.0);
                if (!Double.isNaN(ground) && y < ground) {
                    y = ground;
                }
                Vec3 candidate = new Vec3(x, y, z);
                if (casterFits(caster, candidate)) {
                    best = candidate;
                    s.holdF = f;
                }
            }
        }
        // When nothing fits, the caster stays where it stands and the planned forward offset is
        // kept.
        if (best == null) {
            best = caster.m_20182_();
            s.holdF = PLAN[0];
            collarFallbacks++;
        }
        s.collarHover = best;
        s.holdR = 0;
        // holdU is the hover height above the victim's start. heroLift is the hover height above
        // the caster's anchor.
        s.holdU = best.f_82480_ - base.f_82480_;
        s.heroLift = best.f_82480_ - s.heroAnchor.f_82480_;
        lastHover = s.holdU;
        lastFace = new double[]{s.faceForward, s.faceHeight};
    }

    /** Whether the victim's box fits with its feet at (x, y, z); always true for no-clip entities. */
    private static boolean victimFits(LivingEntity victim, double x, double y, double z) {
        if (victim.f_19794_) {
            return true;
        }
        AABB box = victim.m_20191_().m_82386_(x - victim.m_20185_(),
                y - victim.m_20186_(), z - victim.m_20189_());
        return victim.m_9236_().m_45756_(victim, box);
    }

    /**
     * Disables the target's gravity (and a mob's AI, target and navigation),
     * saving the previous flags in the session and in persistent data.
     */
    private static void floatTarget(Session s) {
        // Runs once per session, so the saved flags are always the ones from before the first
        // float.
        if (s.floating) {
            return;
        }
        LivingEntity victim = s.target;
        CompoundTag data = victim.getPersistentData();
        s.savedNoGravity = victim.m_20068_();
        data.m_128379_(TAG_NO_GRAVITY, s.savedNoGravity);
        victim.m_20242_(true);
        if (victim instanceof Mob m) {
            s.savedNoAi = m.m_21525_();
            data.m_128379_(TAG_NO_AI, s.savedNoAi);
            m.m_21557_(true);
            m.m_6710_(null);
            m.m_21573_().m_26573_();
        }
        data.m_128379_(TAG_FLOAT, true);
        s.floating = true;
        victim.f_19789_ = 0;
        victim.m_20256_(Vec3.f_82478_);
    }

    /**
     * Saves a held player's flight abilities (taking over any still pending from an
     * earlier hold) and lets them fly without flying, so the server can hold them in the air.
     */
    private static void grantFlight(Session s, ServerPlayer sp) {
        // Runs once per session, so the saved abilities are always the ones from before this hold.
        if (s.flightSaved) {
            return;
        }
        Abilities a = sp.m_150110_();
        // A pending restore from an earlier hold carries the abilities from before that hold.
        // Taking it over keeps those values instead of the temporary ones granted by that hold.
        Flight pending = FLIGHT.remove(sp.m_20148_());
        s.flightSaved = true;
        s.savedMayfly = pending != null ? pending.mayfly : a.f_35936_;
        s.savedFlyingAbility = pending != null ? pending.flying : a.f_35935_;
        CompoundTag data = sp.getPersistentData();
        data.m_128379_(TAG_VICTIM_FLIGHT, true);
        data.m_128379_(TAG_VICTIM_MAYFLY, s.savedMayfly);
        data.m_128379_(TAG_VICTIM_FLYING, s.savedFlyingAbility);
        a.f_35936_ = true;
        a.f_35935_ = false;
        sp.m_6885_();
        flightGrants++;
    }

    /** One hold tick: place the pair and advance grab, beat and fire phases. */
    private static void hold(Session s) {
        // The handoff check runs first, so a target taken by another feature keeps its float until
        // that owner lets go.
        if (handOffIfTaken(s)) {
            return;
        }
        LivingEntity victim = s.target;
        if (victim == null || !victim.m_6084_() || victim.m_213877_() || victim.m_9236_() != s.level
                || !AdvancedPowers.canAffect(s.caster, victim)) {
            release(s, "target");
            return;
        }
        if (victim.m_20159_()) {
            victim.m_8127_();
        }
        // 36 is 6 squared.
        if (s.lastPlaced != null && victim.m_20182_().m_82557_(s.lastPlaced) > 36.0) {
            release(s, "teleported"); // target moved more than 6 blocks since the last placement
            return;
        }
        // a counts hold ticks since the grab. The grab and beat lengths come from Finisher40 per
        // move and mode.
        int a = s.t - s.grabAt;
        placeHold(s, a, -1);
        s.lastPlaced = victim.m_20182_();
        if (s.phase == 2 && a >= Finisher40.grabTicks(s.move, s.mode)) {
            s.beatAt = s.t;
            beats++;
            setPhase(s, 3);
            if (victim instanceof Mob m && s.move == 1) {
                m.m_8032_();
            }
        } else if (s.phase == 3 && s.t - s.beatAt >= Finisher40.beatTicks(s.move)) {
            s.fireAt = s.t;
            fires++;
            // The PvP outcome becomes an execution when the planned spread damage would leave the
            // victim at or below the execute share. finishingHit checks the share again.
            if (s.pvp && lowAfter(victim, Finisher40Config.pvpDamage())) {
                s.outcome = 0; // the PvP damage would leave the victim low enough to execute
                lastOutcome = s.outcome;
                lowHealthPredicted++;
            }
            setPhase(s, 4);
            fx(s, 8, victim.m_146892_(), heroToVictim(s), 0);
        } else if (s.phase == 4) {
            fire(s);
        }
    }

    /**
     * Places the caster and the victim for hold tick {@code a}. {@code r} is the
     * release tick, or -1 while holding; the victim is only moved while holding.
     */
    private static void placeHold(Session s, int a, int r) {
        ServerPlayer caster = s.caster;
        LivingEntity victim = s.target;
        boolean collar = s.mode == 1;
        Vec3 hero;
        if (collar) {
            double k = Finisher40.collarCurve(a);
            hero = s.heroAnchor.m_82549_(s.collarHover.m_82546_(s.heroAnchor).m_82490_(k));
        } else {
            double rise = s.heroLift * Finisher40.heroLiftCurve(s.move, s.airborne, a, r);
            hero = s.heroAnchor.m_82520_(0, rise, 0);
        }
        if (s.casterFloating) {
            // Reposition only on drift over 0.05 blocks, or every 20 ticks.
            if (caster.m_20182_().m_82557_(hero) > 0.0025 || a % 20 == 0) {
                Vec3 look = victim.m_146892_().m_82546_(hero.m_82520_(0, caster.m_20192_(), 0));
                float pitch = (float) Mth.m_14008_(-Math.toDegrees(Math.atan2(look.f_82480_,
                        Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_))),
                        -89.0, 89.0);
                placeCaster(caster, hero, s.frameYaw, pitch);
            } else {
                caster.m_20256_(Vec3.f_82478_);
            }
        }
        if (collar) {
            OUT[0] = s.victimStart.f_82479_;
            OUT[1] = s.victimStart.f_82480_;
            OUT[2] = s.victimStart.f_82481_;
        } else {
            double k = Finisher40.victimCurve(s.move, a);
            Finisher40.holdFeet(hero.f_82479_, hero.f_82480_, hero.f_82481_, s.frameYaw,
                    s.holdF, s.holdR, s.holdU,
                    s.victimStart.f_82479_, s.victimStart.f_82480_, s.victimStart.f_82481_, k, OUT);
        }
        // Once released (r at least 0, or bit 8 set), only the caster is moved.
        if (r >= 0 || (s.flags & 8) != 0) {
            return;
        }
        double err = Math.sqrt(victim.m_20182_().m_82531_(OUT[0], OUT[1], OUT[2]));
        // The first two ticks and errors of 6 or more are left out of the recorded hold error.
        if (a > 1 && err < 6.0) {
            lastHoldError = Math.max(lastHoldError, err);
        }
        // When the planned spot is blocked, the victim stays where it is this tick and is not
        // turned.
        if (!victimFits(victim, OUT[0], OUT[1], OUT[2])) {
            return;
        }
        float face = Mth.m_14177_(s.frameYaw + 180f); // the victim faces the hero
        victim.m_146922_(face);
        victim.m_5616_(face);
        victim.m_5618_(face);
        victim.f_19789_ = 0;
        if (victim instanceof ServerPlayer sp) {
            // The ability to fly is put back if something cleared it during the hold.
            if (s.flightSaved && !sp.m_150110_().f_35936_) {
                sp.m_150110_().f_35936_ = true;
            }
            // Teleport on drift over 0.05 blocks, or every 10 ticks.
            if (sp.m_20182_().m_82531_(OUT[0], OUT[1], OUT[2]) > 0.0025 || a % 10 == 0) {
                if (sp instanceof FakePlayer) {
                    sp.m_6034_(OUT[0], OUT[1], OUT[2]);
                } else {
                    sp.f_8906_.m_9780_(OUT[0], OUT[1], OUT[2], sp.m_146908_(), sp.m_146909_(),
                            RelativeMovement.f_263774_);
                }
                victimTeleports++;
            }
            sp.m_20256_(Vec3.f_82478_);
            sp.m_6853_(false);
        } else {
            victim.m_6034_(OUT[0], OUT[1], OUT[2]);
            victim.m_20256_(Vec3.f_82478_);
            // A clone's gravity is switched off again every tick if something switched it back on.
            if (Finisher40Links.isClone(victim) && !victim.m_20068_()) {
                victim.m_20242_(true);
            }
        }
        lastVictimLift = OUT[1] - hero.f_82480_;
    }

    /** Unit vector from the caster's eye to the victim's eye, or the frame direction when they coincide. */
    private static Vec3 heroToVictim(Session s) {
        Vec3 eye = s.caster.m_146892_();
        Vec3 d = s.target.m_146892_().m_82546_(eye);
        double l = d.m_82553_();
        return l < 1.0E-4 ? Vec3.m_82498_(0, s.frameYaw) : d.m_82490_(1 / l);
    }

    // --- phases: execution/survival, cancel, release ----------------------------------

    /** Whether health plus absorption minus {@code damage} is at or below the PvP execute share. */
    static boolean lowAfter(LivingEntity victim, float damage) {
        float share = Finisher40Config.pvpExecuteBelow();
        // A share that is zero, negative or NaN turns low-health execution off.
        if (!(share > 0.0f)) {
            return false;
        }
        // With a share of 0.25 and 20 max health the limit is 5. A victim with 8 health and no
        // absorption, after 4 damage, has 4 left and counts as low. The 1.0E-4 tolerance keeps an
        // exact float match on the low side.
        return victim.m_21223_() + victim.m_6103_() - damage <= share * victim.m_21233_() + 1.0E-4f;
    }

    /**
     * One fire tick. In PvP the damage is spread over the fire window in
     * half-point hits; a hit that would kill is skipped. At the end of the
     * window the finishing hit lands and the target is released.
     */
    private static void fire(Session s) {
        // l starts at 1. fireAt is set in the tick that enters phase 4, and fire first runs on the
        // next tick.
        int l = s.t - s.fireAt;
        int length = Finisher40.fireTicks(s.move, s.outcome);
        LivingEntity victim = s.target;
        if (s.pvp) {
            // The PvP damage is split into half-point hits, at least one. 6 damage gives 12 hits.
            int hits = Math.max(1, Math.round(Finisher40Config.pvpDamage() / 0.5f));
            // Hits due grow linearly over the window. 12 hits over 20 ticks means 6 are due at
            // tick 10. length is the divisor here, so fireTicks must return a positive count.
            int due = Math.min(l, length) * hits / length;
            // At most 3 hits per tick, except on the last tick, which deals all remaining hits.
            int now = l >= length
                    ? Math.max(0, due - s.pvpHitsDone)
                    : Math.max(0, Math.min(3, due - s.pvpHitsDone));
            for (int i = 0; i < now && victim.m_6084_(); i++) {
                float before = victim.m_21223_() + victim.m_6103_();
                s.pvpHitsDone++;
                // A half-point hit that would bring health plus absorption to zero is counted as
                // done but not dealt. Setting lethal turns the finishing hit into an execution.
                if (before - 0.5f <= 0.001f) {
                    s.lethal = true;
                    pvpLethalSkips++;
                    continue;
                }
                if (Pvp26.powerful(s.caster, victim, 0.5f, true, false)) {
                    pvpHits++;
                }
                // dealt adds up the health and absorption actually removed, not the nominal half
                // points.
                s.dealt += Math.max(0, before - (victim.m_6084_() ? victim.m_21223_() + victim.m_6103_() : 0));
            }
            if (victim.m_20094_() > 0) {
                victim.m_20095_();
            }
            // A victim killed by the spread hits counts as a low-health execution and is released
            // at once, with no finishing hit.
            if (!victim.m_6084_()) {
                lastDamage = s.dealt;
                lastKilled = true;
                s.hitAt = s.t;
                s.flags |= 0x10 | 0x04;
                s.outcome = 0;
                lowHealthExecutions++;
                executedFx(s, victim.m_146892_(), heroToVictim(s), victim.m_20205_());
                release(s, null);
                return;
            }
        }
        if (l >= length) {
            finishingHit(s);
            release(s, null);
        }
    }

    public static final ResourceKey<DamageType> FINISHER = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("brivilia", "finisher"));

    /**
     * The {@code brivilia:finisher} damage source caused by the caster, or the
     * laser damage source when that type is not registered.
     */
    static DamageSource finisherSource(ServerPlayer attacker) {
        try {
            Optional<Holder.Reference<DamageType>> type = attacker.m_9236_().m_9598_()
                    .m_175515_(Registries.f_268580_)
                    .m_203636_(FINISHER);
            if (type.isPresent()) {
                return new DamageSource(type.get(), attacker);
            }
        } catch (RuntimeException e) {
            LOG.debug("Finishers: no finisher damage type ({})", e.toString());
        }
        return SolarCombat.laserDamageSource(attacker);
    }

    private static void executedFx(Session s, Vec3 head, Vec3 dir, float width) {
        if (s.move == 1) {
            bursts++;
            fx(s, 1, head, dir, width);
        } else {
            pierces++;
            fx(s, 2, head, dir, width);
        }
    }

    /**
     * The hit at the end of the fire phase. A PvP target above the execute share
     * takes no further damage. Executions deal at least 1000 (more when armor
     * and protection would absorb it); heavy hits deal the configured damage
     * compensated for protection. A surviving execution becomes a heavy outcome.
     */
    private static void finishingHit(Session s) {
        ServerPlayer caster = s.caster;
        LivingEntity victim = s.target;
        Vec3 dir = heroToVictim(s);
        Vec3 head = victim.m_146892_();
        s.hitAt = s.t;
        s.flags |= 0x10;
        if (s.pvp) {
            lastDamage = s.dealt;
            // In PvP the finishing hit only lands when a spread hit was skipped as lethal, or when
            // the victim is now at or below the execute share. Otherwise the damage already dealt
            // is the whole result.
            if (!s.lethal && !lowAfter(victim, 0)) {
                if (s.outcome == 0) {
                    s.outcome = 2; // the victim recovered above the execute share
                    lowHealthRecovered++;
                }
                lastKilled = !victim.m_6084_();
                pvpFinishes++;
                fx(s, 4, head, dir, victim.m_20205_());
                return;
            }
            s.outcome = 0;
            lowHealthExecutions++;
        }
        DamageSource source = finisherSource(caster);
        lastDamageType = source.m_19385_();
        float before = victim.m_21223_() + victim.m_6103_();
        float raw;
        if (s.outcome == 0) {
            executions++;
            // An execution asks for 20 more than the health and absorption left, scaled for
            // defenses, and never less than 1000. A target at 30 health with 4 absorption asks for
            // 54 before scaling.
            float compensated = compensated(victim, before + 20f, source);
            raw = Math.max(1000f, compensated);
        } else {
            raw = compensated(victim, Finisher40Config.heavyDamage(), source);
        }
        // The cooldown is saved so that a hit that does not land leaves it unchanged. When the hit
        // lands, whatever value the hurt call set is kept.
        int invulnerable = victim.f_19802_;
        boolean hurt = false;
        // hitting marks this damage as the finisher's own, so finisherProtect lets it through and
        // finisherDeath records the death message instead of releasing the target.
        s.hitting = true;
        try {
            victim.f_19802_ = 0; // bypass the invulnerability cooldown for this hit
            hurt = raw > 0f && victim.m_6469_(source, raw);
        } finally {
            s.hitting = false;
            if (!hurt) {
                victim.f_19802_ = invulnerable;
            }
        }
        float after = victim.m_6084_() ? victim.m_21223_() + victim.m_6103_() : 0f;
        lastDamage = (s.pvp ? s.dealt : 0f) + Math.max(0, before - after);
        // A kill counts when the target is no longer alive or its health has reached zero.
        boolean killed = !victim.m_6084_() || victim.m_21223_() <= 0f;
        lastKilled = killed;
        // Bit 4 tells clients the target was killed. Bit 0x10, set above, tells them the finishing
        // hit happened.
        if (s.outcome == 0 && killed) {
            s.flags |= 4;
            executedFx(s, head, dir, victim.m_20205_());
            return;
        }
        if (s.outcome == 0) {
            survivedExecutions++;
            s.outcome = 1;
        } else {
            heavyHits++;
        }
        fx(s, 3, head, dir, victim.m_20205_());
    }

    /**
     * Moves the session into the release phase, restoring and pushing the target.
     * {@code cancel} names the reason; null means normal completion. A collar
     * caster floating above the ground plans a landing.
     */
    private static void release(Session s, String cancel) {
        // Release happens at most once per session. Later calls do nothing.
        if (s.phase == 5) {
            return;
        }
        if (cancel != null) {
            cancels++;
            lastCancel = cancel;
        }
        s.releaseAt = s.t;
        // Bit 8 stops placeHold from moving the victim from here on.
        s.flags |= 8;
        lastOutcome = s.outcome;
        restoreTarget(s, true);
        releases++;
        // Only a collar caster that floated up from the ground plans a landing. An airborne caster
        // stays where it is.
        if (s.mode == 1 && s.casterFloating && !s.airborne) {
            Vec3 at = s.caster.m_20182_();
            // Ground is searched from half a block above the caster to 12 below. A drop of 0.02 or
            // less counts as already standing.
            double ground = groundY(s.caster, at.f_82479_, at.f_82481_, at.f_82480_ + 0.5, at.f_82480_ - 12.0);
            if (!Double.isNaN(ground) && at.f_82480_ - ground > 0.02) {
                s.landFrom = at;
                s.landY = ground;
                s.landTicks = Finisher40.landTicks(at.f_82480_ - ground);
                lastLandDrop = at.f_82480_ - ground;
            }
        }
        setPhase(s, 5);
    }

    /**
     * Release-phase tick: a collar caster is lowered to the planned landing; a
     * lifted grounded caster keeps following the hold curve. The session
     * finishes after 24 ticks, or once the landing is done.
     */
    private static void releaseTick(Session s) {
        int r = s.t - s.releaseAt;
        if (s.mode == 1) {
            // A collar release lasts 24 ticks, or the landing time plus 4 when that is longer.
            int end = 24;
            if (!Double.isNaN(s.landY) && s.landFrom != null) {
                end = Math.max(end, s.landTicks + 4);
                if (s.casterFloating) {
                    // landTicks is the divisor. The fraction of the drop is clamped to 1 once the
                    // landing time has passed.
                    double k = Finisher40.smooth(Math.min(1.0, (double) r / s.landTicks));
                    Vec3 pos = new Vec3(s.landFrom.f_82479_,
                            s.landFrom.f_82480_ + (s.landY - s.landFrom.f_82480_) * k,
                            s.landFrom.f_82481_);
                    placeCaster(s.caster, pos, s.frameYaw, s.caster.m_146909_());
                    if (r >= s.landTicks && !s.landed) {
                        s.landed = true;
                        landings++;
                        s.caster.m_6853_(true);
                    }
                }
            }
            if (r >= end) {
                finish(s, false, null);
            }
            return;
        }
        // A lifted grounded caster keeps following heroLiftCurve with the hold tick frozen at
        // release and r counting release ticks.
        if (s.casterFloating && !s.airborne && s.heroLift > 0.01) {
            placeHold(s, s.releaseAt - s.grabAt, r);
        }
        if (r >= 24) {
            finish(s, false, null);
        }
    }

    // --- cleanup -----------------------------------------------------------------------

    /**
     * Restores the target's gravity and AI, optionally pushing it away from the
     * caster and protecting it from fall damage, and restores or schedules the
     * restore of a held player's flight.
     */
    private static void restoreTarget(Session s, boolean eject) {
        LivingEntity victim = s.target;
        if (victim == null) {
            return;
        }
        if (s.floating) {
            s.floating = false;
            restores++;
            boolean living = victim.m_6084_() && !victim.m_213877_();
            // A dead or removed target always gets gravity back. For a living clone the value
            // comes from cloneFlying.
            victim.m_20242_(!living ? false : Finisher40Links.isClone(victim)
                    ? Finisher40Links.cloneFlying(victim, s.savedNoGravity) : s.savedNoGravity);
            if (victim instanceof Mob m) {
                m.m_21557_(living && s.savedNoAi);
            }
            clearTags(victim);
            if (eject) {
                Vec3 d = heroToVictim(s);
                boolean alive = victim.m_6084_() && !victim.m_213877_();
                boolean collar = s.mode == 1;
                // Velocity set on release: a living target is pushed 0.55 (move 1) or 0.45 away
                // and lifted 0.22. A collar target gets only 0.16 and 0.08. A dead body barely
                // moves and sinks slightly.
                double shove = !alive ? (collar ? 0.03 : 0.08)
                        : (collar ? 0.16 : (s.move == 1 ? 0.55 : 0.45));
                double up = !alive ? -0.04 : (collar ? 0.08 : 0.22);
                if (victim instanceof ServerPlayer sp && !(sp instanceof FakePlayer)) {
                    sp.m_20334_(d.f_82479_ * shove, up, d.f_82481_ * shove);
                    sp.f_19864_ = true;
                } else {
                    victim.m_20334_(d.f_82479_ * shove, up, d.f_82481_ * shove);
                    victim.f_19864_ = true;
                }
            }
        }
        boolean alive = victim.m_6084_() && !victim.m_213877_();
        if (alive && eject) {
            // Fall protection lasts TARGET_FALL_PROTECT_TICKS of the victim's own ticks and covers
            // one fall only.
            LANDING.put(victim.m_20148_(), new Landing(victim, victim.f_19797_ + TARGET_FALL_PROTECT_TICKS));
        }
        if (s.flightSaved && victim instanceof ServerPlayer sp) {
            s.flightSaved = false;
            // The deferred restore expires VICTIM_FLIGHT_TICKS after release, counted on the
            // player's own tick counter.
            Flight f = new Flight(sp, s.savedMayfly, s.savedFlyingAbility,
                    sp.f_19797_ + VICTIM_FLIGHT_TICKS);
            // A living, connected player who was not flying keeps flight until landing.
            if (!alive || sp.m_9232_() || s.savedFlyingAbility) {
                restoreFlight(f);
            } else {
                FLIGHT.put(sp.m_20148_(), f);
            }
        }
    }

    /**
     * Writes back the saved flight abilities; creative and spectator players get
     * their game mode's abilities instead.
     */
    private static void restoreFlight(Flight f) {
        ServerPlayer sp = f.player;
        Abilities a = sp.m_150110_();
        // Creative and spectator players take their game mode's abilities, so saved survival
        // values never override them.
        if (sp.m_7500_() || sp.m_5833_()) {
            sp.f_8941_.m_9290_().m_46398_(a);
        } else {
            a.f_35936_ = f.mayfly;
            // Flying is restored only together with the ability to fly.
            a.f_35935_ = f.flying && f.mayfly;
        }
        sp.m_6885_();
        CompoundTag data = sp.getPersistentData();
        data.m_128473_(TAG_VICTIM_FLIGHT);
        data.m_128473_(TAG_VICTIM_MAYFLY);
        data.m_128473_(TAG_VICTIM_FLYING);
        flightRestores++;
    }

    /** Restores a pending flight restore for this player at once. */
    private static void flushFlight(ServerPlayer p) {
        Flight f = FLIGHT.remove(p.m_20148_());
        if (f != null) {
            restoreFlight(f);
        }
    }

    private static void restoreCaster(Session s) {
        if (!s.casterFloating) {
            return;
        }
        s.casterFloating = false;
        ServerPlayer caster = s.caster;
        caster.m_20242_(s.casterNoGravity);
        caster.f_19789_ = 0;
        CompoundTag data = caster.getPersistentData();
        data.m_128473_(TAG_CASTER);
        data.m_128473_(TAG_CASTER_NO_GRAVITY);
        casterRestores++;
        if (caster.m_6084_() && !caster.m_213877_() && !caster.m_9232_()
                && Finisher40Links.hasSuit(caster) && caster.m_150110_().f_35936_
                && !caster.m_150110_().f_35935_ && airborne(caster)) {
            // A suited caster left in the air continues flying.
            caster.m_150110_().f_35935_ = true;
            caster.m_6885_();
            flightHandoffs++;
        }
    }

    /** Ends the session for both sides. {@code canceled} marks a session that did not complete. */
    private static void finish(Session s, boolean canceled, String why) {
        // The target is pushed away only if it was grabbed and not yet released, so an aborted
        // dash never ejects anything.
        restoreTarget(s, s.phase != 5 && s.grabAt >= 0);
        restoreCaster(s);
        UUID id = s.caster.m_20148_();
        // Entries are removed only when they still point to this session, so a newer session for
        // the same player or target is left alone.
        if (SESSIONS.get(id) == s) {
            SESSIONS.remove(id);
        }
        if (s.target != null && TARGETS.get(s.target.m_20148_()) == s) {
            TARGETS.remove(s.target.m_20148_());
        }
        if (canceled) {
            cancels++;
            if (why != null) {
                lastCancel = why;
            }
        } else {
            finishes++;
        }
        s.phase = 0;
        lastPhase = 0;
        // Phase 0 tells clients the session has ended.
        if (!s.caster.m_9232_()) {
            Finisher40Net.broadcast(s.caster, s.packet());
        }
    }

    private static void setPhase(Session s, int phase) {
        s.phase = phase;
        lastPhase = phase;
        sync(s);
    }

    private static void sync(Session s) {
        s.lastSync = s.t;
        Finisher40Net.broadcast(s.caster, s.packet());
    }

    /** Broadcasts a one-shot effect of the given kind. */
    private static void fx(Session s, int kind, Vec3 at, Vec3 dir, float extra) {
        Finisher40Net.broadcast(s.caster, new Finisher40Net.Fx(s.caster.m_19879_(),
                s.target == null ? -1 : s.target.m_19879_(), kind,
                (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_, extra));
    }

    /**
     * When another feature has taken the held target, releases it without
     * restoring the float; the saved flags go to the watch list and are restored
     * once the other owner lets go. Returns whether the target was handed off.
     */
    private static boolean handOffIfTaken(Session s) {
        LivingEntity victim = s.target;
        if (victim == null || victim.m_213877_()) {
            return false;
        }
        String owner = Finisher40Links.owner(victim);
        if (owner == null) {
            return false;
        }
        handoffs++;
        if (s.floating) {
            // The saved flags move to the watch list, and floating is cleared first, so release
            // does not restore them while the other feature still holds the target.
            WATCH.put(victim.m_20148_(), new Watch(victim, s.savedNoGravity, s.savedNoAi));
            s.floating = false;
        }
        release(s, "taken:" + owner);
        return true;
    }

    /**
     * Scales {@code wanted} up so that after protection enchantments, resistance
     * and armor (each unless the source bypasses it) about {@code wanted} damage lands.
     */
    static float compensated(LivingEntity victim, float wanted, DamageSource source) {
        // Written as !(x > 0) so that zero, negative and NaN requests all return 0.
        if (!(wanted > 0.0f)) {
            return 0.0f;
        }
        float armor = 0.0f;
        float toughness = 0.0f;
        int resistance = 0;
        int protection = 0;
        try {
            if (!source.m_269533_(DamageTypeTags.f_268490_)) {
                armor = victim.m_21230_();
                toughness = (float) victim.m_21133_(Attributes.f_22285_);
            }
            if (!source.m_269533_(DamageTypeTags.f_268437_)) {
                MobEffectInstance effect = victim.m_21124_(MobEffects.f_19606_);
                if (effect != null && !source.m_269533_(DamageTypeTags.f_268630_)) {
                    resistance = (effect.m_19564_() + 1) * 5;
                }
                if (!source.m_269533_(DamageTypeTags.f_268413_)) {
                    protection = EnchantmentHelper.m_44856_(victim.m_6168_(), source);
                }
            }
        } catch (RuntimeException e) {
            armor = 0.0f;
            toughness = 0.0f;
            resistance = 0;
            protection = 0;
        }
        float need = wanted;
        // Protection counts at most 20 points, each removing 4%. At protection 20 only a fifth is
        // left, so a wanted 10 becomes 50.
        if (protection > 0) {
            need /= 1.0f - Mth.m_14036_(protection, 0.0f, 20.0f) / 25.0f;
        }
        // Each resistance level removes 5 of 25 parts. Level II (amplifier 1) gives 10, so the
        // need is multiplied by 25/15. At 25 or more the hit is fully absorbed, so it is left
        // unscaled.
        if (resistance > 0 && resistance < 25) {
            need = need * 25.0f / (25.0f - resistance);
        }
        // Reductions are undone in the reverse of the order the game applies them (armor, then
        // resistance, then protection), so this search looks for the raw damage that armor cuts
        // down to the amount that must be left after armor. Armor never removes more than four
        // fifths of a hit, so five times the need always gets there, and 5.01 leaves room for
        // float rounding.
        if (armor > 0.0f) {
            // Binary search for the damage that armor reduces to at least the need.
            float lo = need;
            float hi = need * 5.01f;
            for (int i = 0; i < 24; i++) {
                float mid = (lo + hi) * 0.5f;
                if (CombatRules.m_19272_(mid, armor, toughness) < need) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            need = hi;
        }
        return need;
    }

    // --- events ------------------------------------------------------------------------

    @SubscribeEvent
    public static void finisherLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            endFor(p, "logout");
            flushFlight(p);
        }
    }

    @SubscribeEvent
    public static void finisherDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            endFor(p, "dimension");
            flushFlight(p);
        }
    }

    @SubscribeEvent
    public static void finisherClone(PlayerEvent.Clone e) {
        if (e.getOriginal() instanceof ServerPlayer p) {
            endFor(p, "respawn");
            flushFlight(p);
            if (e.getEntity() instanceof ServerPlayer now) {
                // Both sessions are already ended, so the respawned player starts without caster
                // or victim flight tags.
                CompoundTag data = now.getPersistentData();
                data.m_128473_(TAG_VICTIM_FLIGHT);
                data.m_128473_(TAG_VICTIM_MAYFLY);
                data.m_128473_(TAG_VICTIM_FLYING);
                data.m_128473_(TAG_CASTER);
                data.m_128473_(TAG_CASTER_NO_GRAVITY);
            }
        }
    }

    /** Ends the player's own session and any session holding them. */
    private static void endFor(ServerPlayer p, String why) {
        Session own = SESSIONS.get(p.m_20148_());
        if (own != null) {
            finish(own, true, why);
        }
        Session victim = TARGETS.get(p.m_20148_());
        if (victim != null) {
            finish(victim, true, "victim-" + why);
        }
    }

    @SubscribeEvent
    public static void finisherPearl(EntityTeleportEvent.EnderPearl e) {
        if (held(e.getPlayer())) {
            e.setCanceled(true);
            teleportBlocks++;
        }
    }

    @SubscribeEvent
    public static void finisherChorus(EntityTeleportEvent.ChorusFruit e) {
        if (held(e.getEntityLiving())) {
            e.setCanceled(true);
            teleportBlocks++;
        }
    }

    /** Enderman-style teleports are blocked from the dash on. */
    @SubscribeEvent
    public static void finisherEnderTeleport(EntityTeleportEvent.EnderEntity e) {
        LivingEntity living = e.getEntityLiving();
        // Applies from the dash on, while pearls and chorus fruit are blocked only during the
        // hold.
        if (living == null || living.m_9236_().f_46443_ || TARGETS.isEmpty()) {
            return;
        }
        Session s = TARGETS.get(living.m_20148_());
        if (s != null && s.target == living && s.phase >= 1 && s.phase <= 4) {
            e.setCanceled(true);
            teleportBlocks++;
        }
    }

    /** Whether the entity is being held (grab, beat or fire phase). */
    private static boolean held(LivingEntity living) {
        if (living == null || TARGETS.isEmpty() || living.m_9236_().f_46443_) {
            return false;
        }
        Session s = TARGETS.get(living.m_20148_());
        return s != null && s.target == living && s.phase >= 2 && s.phase <= 4;
    }

    @SubscribeEvent
    public static void finisherDeath(LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        if (dead.m_9236_().f_46443_) {
            return;
        }
        if (dead instanceof ServerPlayer deadPlayer) {
            flushFlight(deadPlayer);
        }
        Session own = SESSIONS.get(dead.m_20148_());
        if (own != null) {
            finish(own, true, "caster-died");
        }
        Session victim = TARGETS.get(dead.m_20148_());
        // Record the death message of a target killed by the finishing hit.
        if (victim != null && victim.target == dead && victim.hitting) {
            try {
                Component message = dead.m_21231_().m_19293_();
                lastDeathMessage = message.getString();
                lastDeathKey = message.m_214077_() instanceof TranslatableContents tc ? tc.m_237508_() : "";
            } catch (RuntimeException ex) {
                lastDeathMessage = "?";
            }
        }
        if (victim != null && victim.target == dead && !victim.hitting) {
            // A death during the dash aborts it. A session that is releasing or already ended is
            // left alone.
            if (victim.phase == 1) {
                abortDash(victim, "target");
            } else if (victim.phase != 5 && victim.phase != 0) {
                release(victim, "target-died");
            }
        }
    }

    /** While held, the target takes no damage without an attacker, unless it bypasses invulnerability. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void finisherProtect(LivingAttackEvent e) {
        LivingEntity living = e.getEntity();
        if (TARGETS.isEmpty() || living.m_9236_().f_46443_) {
            return;
        }
        Session s = TARGETS.get(living.m_20148_());
        if (s != null && s.target == living && !s.hitting) {
            boolean holding = s.phase >= 2 && s.phase <= 4;
            DamageSource source = e.getSource();
            // The high priority puts this cancel ahead of normal-priority listeners.
            if (holding && source.m_7639_() == null && !source.m_269533_(DamageTypeTags.f_268738_)) {
                e.setCanceled(true);
                environmentBlocks++;
            }
        }
    }

    /** A released target takes no damage from its first fall within the protection window. */
    @SubscribeEvent
    public static void finisherFall(LivingFallEvent e) {
        LivingEntity living = e.getEntity();
        if (LANDING.isEmpty() || living.m_9236_().f_46443_) {
            return;
        }
        Landing landing = LANDING.remove(living.m_20148_());
        // The entry is removed on the first fall, whether or not it is still inside the window.
        if (landing != null && landing.entity == living && living.f_19797_ <= landing.until) {
            e.setDamageMultiplier(0.0f);
            landingProtects++;
        }
    }

    @SubscribeEvent
    public static void finisherLeave(EntityLeaveLevelEvent e) {
        if (e.getLevel().m_5776_()) {
            return;
        }
        Entity entity = e.getEntity();
        Session victim = TARGETS.get(entity.m_20148_());
        if (victim != null && victim.target == entity) {
            finish(victim, true, "target-left");
        }
        Watch w = WATCH.get(entity.m_20148_());
        if (w != null && w.entity == entity) {
            WATCH.remove(entity.m_20148_());
        }
    }

    /**
     * Prunes expired fall protections, restores pending flight once the player
     * lands, stops flying, dies or times out, and restores handed-off targets
     * once no other feature owns them.
     */
    private static void watchTick(TickEvent.ServerTickEvent e) {
        // Expired fall protections are pruned every 40 server ticks. An entry is also removed when
        // it is used.
        if (!LANDING.isEmpty() && e.getServer() != null && e.getServer().m_129921_() % 40 == 0) {
            LANDING.values().removeIf(l -> l.entity.m_213877_() || !l.entity.m_6084_()
                    || l.entity.f_19797_ > l.until);
        }
        if (!FLIGHT.isEmpty()) {
            Iterator<Flight> fit = FLIGHT.values().iterator();
            while (fit.hasNext()) {
                Flight f = fit.next();
                ServerPlayer sp = f.player;
                if (sp.m_213877_() || sp.m_9232_()) {
                    fit.remove();
                    continue;
                }
                // The restore stays deferred while none of these end conditions hold and the
                // deadline has not passed.
                if (!sp.m_20096_() && !sp.m_20069_() && !sp.m_20077_() && !sp.m_20159_() && sp.m_6084_()
                        && sp.f_19797_ < f.until) {
                    continue;
                }
                fit.remove();
                restoreFlight(f);
            }
        }
        if (WATCH.isEmpty()) {
            return;
        }
        Iterator<Watch> it = WATCH.values().iterator();
        while (it.hasNext()) {
            Watch w = it.next();
            LivingEntity t = w.entity;
            if (t.m_213877_() || !t.m_6084_()) {
                it.remove();
                continue;
            }
            // Still owned by another feature, so it is checked again next tick.
            if (Finisher40Links.owner(t) != null) {
                continue;
            }
            t.m_20242_(Finisher40Links.isClone(t) ? Finisher40Links.cloneFlying(t, w.noGravity) : w.noGravity);
            if (t instanceof Mob m) {
                m.m_21557_(w.noAi);
            }
            clearTags(t);
            it.remove();
            restores++;
        }
    }

    private static void clearTags(LivingEntity t) {
        CompoundTag data = t.getPersistentData();
        data.m_128473_(TAG_FLOAT);
        data.m_128473_(TAG_NO_GRAVITY);
        data.m_128473_(TAG_NO_AI);
    }

    /** Repairs gravity, AI and flight left over by a session that no longer exists (e.g. after a reload). */
    @SubscribeEvent
    public static void finisherJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof LivingEntity living)) {
            return;
        }
        CompoundTag data = living.getPersistentData();
        // A caster tag with no live session for this player means the saved gravity flag was never
        // written back.
        if (data.m_128471_(TAG_CASTER) && living instanceof ServerPlayer player) {
            Session own = SESSIONS.get(player.m_20148_());
            if (own == null || own.caster != player) {
                player.m_20242_(data.m_128471_(TAG_CASTER_NO_GRAVITY));
                data.m_128473_(TAG_CASTER);
                data.m_128473_(TAG_CASTER_NO_GRAVITY);
                repairs++;
            }
        }
        if (data.m_128471_(TAG_VICTIM_FLIGHT) && living instanceof ServerPlayer victim) {
            Session held = TARGETS.get(victim.m_20148_());
            // Skipped while a hold or a deferred restore still owns the flight. The repair
            // restores at once.
            if ((held == null || held.target != victim) && !FLIGHT.containsKey(victim.m_20148_())) {
                restoreFlight(new Flight(victim, data.m_128471_(TAG_VICTIM_MAYFLY),
                        data.m_128471_(TAG_VICTIM_FLYING), 0));
                repairs++;
            }
        }
        if (!data.m_128471_(TAG_FLOAT)) {
            return;
        }
        // A live session or watch entry still owns the float, so the tags stay.
        Session s = TARGETS.get(living.m_20148_());
        if (s != null && s.target == living) {
            return;
        }
        Watch w = WATCH.get(living.m_20148_());
        if (w != null && w.entity == living) {
            return;
        }
        living.m_20242_(data.m_128471_(TAG_NO_GRAVITY));
        if (living instanceof Mob m) {
            m.m_21557_(data.m_128471_(TAG_NO_AI));
        }
        clearTags(living);
        repairs++;
    }

    @SubscribeEvent
    public static void finisherTracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer observer && e.getTarget() instanceof ServerPlayer caster) {
            Session s = SESSIONS.get(caster.m_20148_());
            if (s != null) {
                Finisher40Net.sendTo(observer, s.packet());
            }
        }
    }

    @SubscribeEvent
    public static void finisherStopping(ServerStoppingEvent e) {
        // Restores without ejecting. finisherStopped repeats this, which does nothing for sessions
        // already restored because their floating flags are cleared.
        for (Session s : new ArrayList<>(SESSIONS.values())) {
            restoreTarget(s, false);
            restoreCaster(s);
        }
        flushAllFlight();
    }

    @SubscribeEvent
    public static void finisherStopped(ServerStoppedEvent e) {
        for (Session s : new ArrayList<>(SESSIONS.values())) {
            restoreTarget(s, false);
            restoreCaster(s);
        }
        flushAllFlight();
        // The maps are cleared only once the server has stopped.
        SESSIONS.clear();
        TARGETS.clear();
        WATCH.clear();
        LANDING.clear();
    }

    private static void flushAllFlight() {
        List<Flight> all = new ArrayList<>(FLIGHT.values());
        FLIGHT.clear();
        for (Flight f : all) {
            if (!f.player.m_9232_()) {
                restoreFlight(f);
            }
        }
    }

    /** {@code /superman finisher <move> [target]}, for permission level 2 or creative players. */
    @SubscribeEvent
    public static void finisherCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("superman")
                .requires(src -> src.m_6761_(2) || src.m_81373_() instanceof ServerPlayer p && p.m_7500_())
                .then(Commands.m_82127_("finisher")
                        .then(Commands.m_82129_("move", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("chokehold", "eye_pierce"), b))
                                .executes(c -> command(c.getSource(), StringArgumentType.getString(c, "move"), null))
                                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                        .executes(c -> command(c.getSource(), StringArgumentType.getString(c, "move"),
                                                EntityArgument.m_91452_(c, "target")))))));
    }

    private static int command(CommandSourceStack source, String id, Entity target) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        int move = Finisher40.move(id);
        // Finisher40.move returns 0 for a name it does not know.
        if (move == 0) {
            source.m_81352_(Component.m_237110_("commands.brivilia.finisher_unknown", new Object[]{id}));
            return 0;
        }
        // Commands skip the line-of-sight check on the given target. Without a usable target the
        // server acquires its own.
        if (!cast(p, move, target, false)) {
            source.m_81352_(Component.m_237110_("commands.brivilia.finisher_failed", new Object[]{lastReject}));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("commands.brivilia.finisher",
                new Object[]{Component.m_237115_("wheel.brivilia." + id)}), false);
        return 1;
    }

    static final class Session {
        final ServerPlayer caster;
        final LivingEntity target;
        final ServerLevel level;
        final int move;
        int outcome;
        int mode;
        Vec3 collarHover = Vec3.f_82478_;
        double faceForward = Double.NaN;
        double faceHeight = Double.NaN;
        Vec3 landFrom;
        double landY = Double.NaN;
        int landTicks;
        boolean landed;
        /**
         * Session ticks counted from 0, advanced once per server tick before the phase runs.
         */
        int t;
        /**
         * 1 dash, 2 grab, 3 beat, 4 fire, 5 release, 0 ended.
         */
        int phase;
        /**
         * Bit 4 means killed, 8 released and 0x10 finishing hit done. Bits 1 and 2 are added in
         * flags().
         */
        int flags;
        int lastSync;
        boolean airborne;
        boolean dashed;
        boolean hitting;
        Vec3 heroAnchor = Vec3.f_82478_;
        float frameYaw;
        double holdF;
        double holdR;
        double holdU;
        double heroLift;
        Vec3 victimStart = Vec3.f_82478_;
        Vec3 lastPlaced;
        /**
         * -1 means the step has not happened yet. finish tests grabAt to decide whether to eject.
         */
        int grabAt = -1;
        int beatAt = -1;
        int fireAt = -1;
        int releaseAt = -1;
        int hitAt = -1;
        boolean floating;
        boolean savedNoGravity;
        boolean savedNoAi;
        boolean flightSaved;
        boolean savedMayfly;
        boolean savedFlyingAbility;
        boolean pvp;
        boolean lethal;
        int pvpHitsDone;
        float dealt;
        boolean casterFloating;
        boolean casterNoGravity;
        Vec3 dashFrom;
        Vec3 lastTargetPos;
        int dashTicks;
        int stuck;
        double dashTravel;

        Session(ServerPlayer caster, LivingEntity target, ServerLevel level, int move) {
            this.caster = caster;
            this.target = target;
            this.level = level;
            this.move = move;
        }

        /** Session flags plus 1 when airborne and 2 when dashed. */
        int flags() {
            int f = flags;
            if (airborne) {
                f |= 1;
            }
            if (dashed) {
                f |= 2;
            }
            return f;
        }

        Finisher40Net.State packet() {
            return new Finisher40Net.State(caster.m_19879_(), caster.m_20148_(),
                    target == null ? -1 : target.m_19879_(), move, phase, t, outcome, flags(), frameYaw, (float) holdF,
                    (float) holdR, (float) holdU, (float) heroLift, victimStart.f_82479_, victimStart.f_82480_,
                    victimStart.f_82481_, grabAt, beatAt, fireAt, releaseAt, hitAt, mode);
        }
    }

    private record Landing(LivingEntity entity, int until) {
    }

    /** A held player's saved flight abilities and the tick by which they are restored at the latest. */
    private record Flight(ServerPlayer player, boolean mayfly, boolean flying, int until) {
    }

    private static final class Watch {
        final LivingEntity entity;
        final boolean noGravity;
        final boolean noAi;

        Watch(LivingEntity entity, boolean noGravity, boolean noAi) {
            this.entity = entity;
            this.noGravity = noGravity;
            this.noAi = noAi;
        }
    }
}
