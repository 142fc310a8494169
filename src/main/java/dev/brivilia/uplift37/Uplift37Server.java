/*
 * Runs the server side of a targeted uppercut-and-beam ability as a per-caster state machine
 * advanced once per server tick. A cast request passes caster gates, an energy check, target
 * lookup and target refusal. It then creates a Session, registered under the caster in SESSIONS
 * and under the target in TARGETS. advance walks that session through dash, wind-up, rise and
 * laser, or through the combo's chase, smash, plunge, short laser and explosion, then a landing
 * phase before finish. Gravity, AI, dragon phase and flight flags changed on the target or caster
 * are saved in the session and mirrored into persistent data. restoreTarget, restoreCaster, the
 * join repair and the WATCH, FLIGHT and LANDING maps return them after a normal end, cancel,
 * hand-off, logout, death or server stop. Forge event handlers shape damage, teleports and falls
 * around held targets, and phase changes reach clients through Session.packet broadcasts.
 */
package dev.brivilia.uplift37;

import dev.brivilia.BriviLia;
import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.config37.Config37;
import dev.brivilia.cut25.Cut25Server;
import dev.brivilia.energy26.Energy26Net;
import dev.brivilia.network.AbilityStatePacket;
import dev.brivilia.power.AdvancedPowers;
import dev.brivilia.power.Energy26;
import dev.brivilia.power.GrabHold33;
import dev.brivilia.power.GrabThrow26;
import dev.brivilia.power.HeroPower9;
import dev.brivilia.power.Owners37;
import dev.brivilia.power.PowerEvents;
import dev.brivilia.power.SolarCombat;
import dev.brivilia.punch24.Punch24Server;
import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.shazam42.Shazam42;
import dev.brivilia.ultimate26.Ultimate26;
import dev.brivilia.vapor26.Vapor26;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server side of the Uplift: the caster dashes to a target, uppercuts it into
 * the air, holds it there and fires a laser, then restores every flag the lock
 * changed. The combo variant adds a chase, a smash, a plunge into the ground,
 * a short laser and an explosion. Targets taken by another subsystem are handed
 * off and watched until their flags can be restored.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class Uplift37Server {
    private static final Logger LOG = LogManager.getLogger("brivilia/uplift37");

    /**
     * One live session per caster, keyed by the caster's UUID; cast returns early while an entry
     * exists, so a second request during a lock does nothing.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * The same Session objects keyed by the target's UUID, so event handlers can find the lock
     * holding an entity. finish removes an entry only while it still maps to that exact session.
     */
    private static final Map<UUID, Session> TARGETS = new HashMap<>();
    /**
     * Non-null only while explode is inside its level explosion call, so detonate filters that one
     * explosion and ignores every other explosion on the server.
     */
    private static Session exploding;

    /** Entities the caster no longer controls but whose flags were not yet restored. */
    private static final Map<UUID, Watch> WATCH = new HashMap<>();

    /** Entities whose next fall within a grace window deals no damage. */
    private static final Map<UUID, Landing> LANDING = new HashMap<>();

    /** Player victims whose saved flight flags are restored once they land or the grace runs out. */
    private static final Map<UUID, Flight> FLIGHT = new HashMap<>();

    /** Reflective handle on HeroPower9's ground-pose phase. */
    private static final Method GROUND_PHASE = groundMethod();

    /** GrabThrow26's held and thrown maps, read reflectively. */
    private static final Field GRAB_HELD = grabMap("HELD");
    private static final Field GRAB_THROWN = grabMap("THROWN");

    /** Side angles tried, in order, when choosing where the dash stops. */
    private static final double[] SWING_STEPS = {0.0, 35.0, -35.0, 70.0, -70.0, 110.0, -110.0};

    // ---- live telemetry ----

    public static int casts;
    public static int rejects;
    public static String lastReject = "";
    public static int impacts;
    public static int whiffs;
    public static int launches;
    public static int lasersStarted;
    public static int laserTicks;
    public static int laserHits;
    public static int finishes;
    public static int cancels;
    public static int restores;
    public static int repairs;
    public static int energyCharged;
    /**
     * Minus one until the first cast gets past every gate and records the energy it found.
     */
    public static float lastEnergyBefore = -1;
    public static float lastEnergyAfter = -1;
    public static double lastLaunchVy;
    public static double lastRise;
    public static int lastLaserLength;
    public static int lastPhase;
    public static String lastTargetType = "";
    public static int damageCaps;
    public static float lastCappedAmount = -1;
    public static int finalKills;
    public static int vaporKills;
    public static int cloneCasts;
    public static int cloneGravityFixes;
    public static int bleedsApplied;
    public static int impactKills;
    public static int handoffs;
    public static int handoffRestores;
    public static int handoffDrops;
    public static String lastHandoff = "";
    public static int dashes;
    public static double lastDashDistance;
    public static int dashAborts;
    public static String lastDashAbort = "";
    public static int lastDashTicks;
    public static int dashTicks;
    public static int dashSlides;
    public static double lastDashSpeed;
    public static float lastUppercutDamage = -1;
    public static float lastLaserTotal = -1;
    public static int lastLaserTicks;
    public static int pvpLaserHits;
    public static int lethalFinishes;
    public static int bossUplifts;
    public static String lastSpecial = "";
    public static double lastRiseHeight;
    public static int riseCeilingClips;
    public static int dismounts;
    public static int dragonPhaseRestores;
    public static int environmentBlocks;
    public static int teleportBlocks;
    public static int landingProtects;
    public static int casterRestores;
    public static int flightHandoffs;
    public static String lastRefusal = "";
    public static int hintedCasts;
    public static int frozenShatters;
    public static int armorCompensations;
    public static float lastLaserRaw;
    public static int pvpCatchUps;
    public static int blindFinishes;
    public static int victimTeleports;
    public static int flightGrants;
    public static int flightRestores;
    public static int flightReasserts;
    public static int releases;
    public static int fireCleared;
    public static int pearlBlocks;

    /** Combo telemetry; the flight fields remain the base cast's. */
    public static int comboCasts;
    public static int lastComboStage;
    public static int comboChaseTicks;
    public static int comboChaseBlocked;
    public static double lastComboAbove = -1;
    /**
     * Starts at one, the same default as Session.riseSeen, meaning the target reached the full
     * planned rise.
     */
    public static double lastRiseSeen = 1;
    public static double lastHoverAboveTop = -1;
    public static float lastComboUppercut = -1;
    public static float lastComboSmash = -1;
    public static float lastComboLaser = -1;
    public static float lastComboExplosion = -1;
    public static double lastComboRise;
    public static int comboPlunges;
    public static int lastPlungeTicks;
    public static double lastPlungeDepth;
    public static int comboGroundHits;
    /**
     * Empty until the first combo reaches the ground and the first explosion is set off; each then
     * holds an x, y, z triple.
     */
    public static double[] lastCrater = new double[0];
    public static double[] lastExplosion = new double[0];

    /** Distance between the recorded crater and the active target at detonation. */
    public static double lastExplosionTargetDistance = -1;
    public static int comboExplosions;
    public static int lastCraterBlocks = -1;
    public static int lastExplosionVictims;
    public static int explosionCasterSkips;
    public static int explosionProtectedSkips;
    public static float comboCasterDamage;
    public static int comboCasterLandings;
    public static int comboFinishes;
    public static int comboCancels;
    public static int comboCasterAttacks;
    public static int comboSelfAttacks;
    public static String lastCasterAttack = "";

    private Uplift37Server() {
    }

    /** Whether the caster owns an active uplift lock. */
    public static boolean active(ServerPlayer p) {
        return SESSIONS.containsKey(p.m_20148_());
    }

    /** Whether the entity is presently held by any uplift lock. */
    public static boolean targetActive(Entity e) {
        return TARGETS.containsKey(e.m_20148_());
    }

    /** Locked phase for HUD and tests. */
    public static int phase(ServerPlayer p) {
        final Session s = SESSIONS.get(p.m_20148_());
        return s == null ? 0 : s.phase;
    }

    /** Whether the caster's active lock is currently inside the dash. */
    public static boolean dashing(ServerPlayer p) {
        // Phase 5 is the dash in advance's numbering, so this is true from the cast until arrive
        // switches to the wind-up or the dash is aborted.
        return phase(p) == 5;
    }

    public static int sessionCount() {
        return SESSIONS.size();
    }

    public static int watchCount() {
        return WATCH.size();
    }

    /** Whether this entity's flags are waiting for its current controller to release it. */
    public static boolean watched(Entity e) {
        return WATCH.containsKey(e.m_20148_());
    }

    /** Cancels the caster's lock, restoring everything it changed. */
    public static void cancel(ServerPlayer p) {
        final Session s = SESSIONS.get(p.m_20148_());
        if (s != null) {
            finish(s, true);
        }
    }

    /**
     * Whether another action must be refused because the player is casting an
     * uplift or is held by one. Actions 2, 11 and 13 are always let through.
     */
    public static boolean blockAction(ServerPlayer p, int action) {
        // The three exempt codes are let through whatever the player is doing. Any other code is
        // refused while the player is a caster with a session or a target held by one.
        final boolean exempt = action == 2
                || action == 11
                || action == 13;
        return !exempt && (active(p) || targetActive(p));
    }

    public static void action(ServerPlayer p, int action) {
        // A target id of -1 means no client hint; hinted returns null for any negative id, so the
        // server falls back to its own crosshair search.
        action(p, action, -1);
    }

    /** Drives an action with an optional client-supplied target id. */
    public static void action(ServerPlayer p, int action, int targetId) {
        // Code 1 cancels, 0 starts a plain cast and 2 starts the combo; any other code is ignored
        // here.
        if (action == 1) {
            final Session s = SESSIONS.get(p.m_20148_());
            // Only the wind-up and the dash can still be called off.
            if (s != null && (s.phase == 1 || s.phase == 5)) {
                finish(s, true);
            }
        } else if (action == 0) {
            cast(p, targetId, false);
        } else if (action == 2) {
            cast(p, targetId, true);
        }
    }

    /** Whether this caster's live lock is the combo variant. */
    public static boolean comboActive(ServerPlayer p) {
        final Session s = SESSIONS.get(p.m_20148_());
        return s != null && s.combo;
    }

    /** Whether the entity counts as a powered combatant for damage pacing. */
    public static boolean powered(LivingEntity t) {
        return t instanceof SupermanClone27
                || (t instanceof Player pl && (PowerEvents.hasSuit(pl) || Shazam42.isTransformed(pl)))
                || CombatProfile27.powered(t);
    }

    /**
     * Resolved once when the class loads. On failure the field stays null, and groundPhase then
     * reports 0, so the ground-pose gate in blocked never refuses.
     */
    private static Method groundMethod() {
        try {
            final Method m = HeroPower9.class.getDeclaredMethod("phase", ServerPlayer.class);
            m.setAccessible(true);
            return m;
        } catch (RuntimeException | ReflectiveOperationException e) {
            LOG.warn("Uplift37 cannot read the hero ground-pose phase; that gate is skipped", e);
            return null;
        }
    }

    /** HeroPower9's ground-pose phase, or 0 when unreadable. */
    private static int groundPhase(ServerPlayer p) {
        if (GROUND_PHASE == null) {
            return 0;
        }
        try {
            final Object v = GROUND_PHASE.invoke(null, p);
            // A result that is not an Integer is read as 0, the same as "no ground pose".
            return v instanceof Integer i ? i : 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** Whether the caster could act at all, ignoring whatever he is doing. */
    private static boolean casterUsable(ServerPlayer p) {
        return PowerEvents.hasSuit(p)
                && p.m_6084_()
                && !p.m_213877_()
                && !p.m_5833_()
                && !p.m_20159_()
                && !p.m_5803_();
    }

    /** Why the caster may not start a cast right now, or null when he may. */
    static String blocked(ServerPlayer p) {
        // The gates are checked in a fixed order and the first match is the reason stored in
        // lastReject, so a caster who is both in a combo and held reports "combo".
        if (!casterUsable(p)) {
            return "unusable";
        }
        if (p.getPersistentData().m_128471_("sr_combo24")
                || Combo24Server.active(p)
                || Combo24Server.targetActive(p)) {
            return "combo";
        }
        if (targetActive(p)) {
            return "victim";
        }
        if (Ultimate26.active(p) || Energy26.ultimateActive(p)) {
            return "ultimate";
        }
        if (Punch24Server.chargeTicks(p) >= 0) {
            return "punch-charge";
        }
        if (Cut25Server.active(p)) {
            return "cut";
        }
        if (p.getPersistentData().m_128471_("sr_laser26_interrupted")) {
            return "interrupted";
        }

        // Any running timer or non-zero ultimate phase in the ability state counts as another
        // ability in progress, as does a non-negative grabbed entity id.
        final AbilityStatePacket a = PowerEvents.abilityState(p);
        if (a.ultimatePhase() != 0
                || a.blastTicks() > 0
                || a.coldTicks() > 0
                || a.superBreathTicks() > 0
                || a.punchTicks() > 0
                || a.clapTicks() > 0
                || a.throwTicks() > 0
                || a.grabbedEntityId() >= 0) {
            return "ability";
        }
        if (groundPhase(p) != 0) {
            return "ground";
        }
        if (p.m_21023_(BriviLia.FROZEN.get())) {
            return "frozen";
        }
        return null;
    }

    /** Whether a running cast may continue with this caster. */
    private static boolean casterStillValid(Session s) {
        final ServerPlayer p = s.caster;
        // Checked every tick, so it repeats only part of blocked: it adds the same-level test and
        // drops the punch charge, cut, interrupted, ability-state and ground-pose gates, which are
        // only tested when the cast starts.
        return casterUsable(p)
                && p.m_9236_() == s.level
                && !Ultimate26.active(p)
                && !Energy26.ultimateActive(p)
                && !Combo24Server.active(p)
                && !Combo24Server.targetActive(p)
                && !p.m_21023_(BriviLia.FROZEN.get());
    }

    /** Answers a cast the client believed legal but the server refuses. */
    private static void reject(ServerPlayer p, String reason, String messageKey) {
        // Rejects count every refused cast, whether for caster state, energy, missing target or a
        // refused target, and lastReject keeps only the latest reason.
        rejects++;
        lastReject = reason;
        if (messageKey != null) {
            p.m_5661_(message(messageKey), true);
        }
        // An empty state tells the client to drop whatever it predicted.
        Uplift37Net.sendTo(p, new Uplift37Net.State(
                p.m_19879_(), p.m_20148_(), -1, 0, 0,
                p.m_20185_(), p.m_20186_(), p.m_20189_()));
    }

    /** Builds the denial text, filling in the numbers some messages quote. */
    static Component message(String key) {
        // The quoted numbers mirror values used elsewhere: 32 is acquire's search distance and 25
        // the plain cast's energy cost; the combo cost is read from its config at the time of the
        // message.
        return switch (key) {
            case "message.brivilia.uplift_target" -> Component.m_237110_(
                    key, new Object[]{Uplift37Tuning.number(32.0)});
            case "message.brivilia.uplift_energy" -> Component.m_237110_(
                    key, new Object[]{Uplift37Tuning.number(25.0)});
            case "message.brivilia.uplift_combo_energy" -> Component.m_237110_(
                    key, new Object[]{Uplift37Tuning.number(UpliftCombo40Config.energyCost())});
            default -> Component.m_237115_(key);
        };
    }

    /**
     * Looked up once at class load; a null result makes inGrabMap report false, so foreignOwner
     * then relies on GrabHold33.held alone for the grab check.
     */
    private static Field grabMap(String name) {
        try {
            final Field f = GrabThrow26.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (RuntimeException | ReflectiveOperationException e) {
            LOG.warn("Uplift37 cannot read GrabThrow26.{}; falling back to GrabHold33.held", name, e);
            return null;
        }
    }

    /**
     * Reads the static map and tests the target's UUID. A missing field, a value that is not a Map
     * or any read failure counts as not present, so a failure never marks a target as owned.
     */
    private static boolean inGrabMap(Field f, LivingEntity t) {
        if (f == null) {
            return false;
        }
        try {
            final Object map = f.get(null);
            return map instanceof Map<?, ?> m && m.containsKey(t.m_20148_());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * A runtime failure inside GrabHold33 counts as not held, so it cannot stop a cast.
     */
    private static boolean grabbed(LivingEntity t) {
        try {
            return GrabHold33.held(t);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Which foreign subsystem currently controls the target, or null. */
    static String foreignOwner(LivingEntity t) {
        // The first matching owner wins, in the order combo, grab, throw, clone; the clone check
        // runs only when the target's level is a ServerLevel.
        if (Combo24Server.targetActive(t)) {
            return "combo";
        }
        if (inGrabMap(GRAB_HELD, t) || grabbed(t)) {
            return "grab";
        }
        if (inGrabMap(GRAB_THROWN, t)) {
            return "throw";
        }
        if (t.m_9236_() instanceof ServerLevel && SupermanClone27.heldByClone(t)) {
            return "clone";
        }
        return null;
    }

    /** Why this target may not be uplifted, or null when it may. */
    static String refusal(ServerPlayer p, LivingEntity t) {
        // Checked in a fixed order and the first reason wins. A dragon in its death animation is
        // refused as "dead" even while it passes the other checks.
        if (!t.m_6084_() || t.m_213877_()
                || (t instanceof EnderDragon dragon && dying(dragon))) {
            return "dead";
        }
        if (t.m_9236_() != p.m_9236_()) {
            return "dimension";
        }
        if (t.m_5833_()) {
            return "spectator";
        }
        // WATCH is included so an entity whose flags are still waiting for restoration cannot be
        // locked again; a new lock would save the already changed gravity and AI flags as the
        // originals.
        if (TARGETS.containsKey(t.m_20148_())
                || SESSIONS.containsKey(t.m_20148_())
                || WATCH.containsKey(t.m_20148_())) {
            return "owned:uplift";
        }

        // Owners37's answer takes precedence; foreignOwner is asked only when Owners37 names no
        // owner.
        String owner = Owners37.owner(t);
        if (owner == null) {
            owner = foreignOwner(t);
        }
        return owner == null ? null : "owned:" + owner;
    }

    /** Whether the dragon is in its death animation. */
    private static boolean dying(EnderDragon dragon) {
        // The first condition tests the dragon's f_31084_ counter; the second compares the current
        // phase with the phase hover also refuses to replace.
        return dragon.f_31084_ > 0
                || dragon.m_31157_().m_31415_().m_7309_() == EnderDragonPhase.f_31386_;
    }

    /** Classifies targets that get special handling: the dragon, bosses, big bodies and riders. */
    static String special(LivingEntity t) {
        // The clone test comes before the boss and size tests, so a clone is never special however
        // big it is. Example: a body 3.5 wide is "big", one 1.0 wide and 4.5 tall is also "big".
        if (t instanceof EnderDragon) {
            return "dragon";
        }
        if (t instanceof SupermanClone27) {
            return null;
        }
        if (Cut25Server.boss(t)) {
            return "boss";
        }
        if (t.m_20205_() > 3.0F
                || t.m_20206_() > 4.0F) {
            return "big";
        }
        if (t.m_20160_() || t.m_20159_()) {
            return "rider";
        }
        return null;
    }

    /** Starts a lock and either dashes into melee range or winds up on the spot. */
    private static void cast(ServerPlayer p, int targetId, boolean combo) {
        // The order matters: caster gates and energy are checked before any target work, the
        // target is found and checked before energy is spent, and the session is registered only
        // after every refusal path has returned.
        final UUID id = p.m_20148_();
        if (SESSIONS.containsKey(id)) {
            return;
        }
        // Refused before the energy is spent.
        final String why = blocked(p);
        if (why != null) {
            reject(p, why, combo ? "message.brivilia.uplift_combo_busy" : "message.brivilia.uplift_busy");
            return;
        }
        // The cost applies only when the config consumes energy; the current energy is read in
        // either case so lastEnergyBefore can be recorded.
        final boolean pay = Config37.consumeEnergy();
        final float energy = Energy26.energy(p);
        final float cost = combo ? UpliftCombo40Config.energyCost() : 25.0F;
        if (pay && energy < cost) {
            reject(p, "energy",
                    combo ? "message.brivilia.uplift_combo_energy" : "message.brivilia.uplift_energy");
            return;
        }

        // A usable client hint is preferred; hinted returns null on any failed check, so a stale
        // or distant hint quietly falls back to the server's own search.
        LivingEntity target = hinted(p, targetId);
        if (target != null) {
            hintedCasts++;
        } else {
            target = acquire(p);
        }
        if (target == null) {
            reject(p, "no-target", "message.brivilia.uplift_target");
            return;
        }

        final String refused = refusal(p, target);
        if (refused != null) {
            lastRefusal = refused;
            reject(p, "bad-target", "message.brivilia.uplift_invalid");
            return;
        }

        lastEnergyBefore = energy;
        if (pay) {
            Energy26.setEnergy(p, energy - cost);
            Energy26Net.sync(p);
            energyCharged++;
        }
        lastEnergyAfter = Energy26.energy(p);
        PowerEvents.handleAction(p, 2);
        Punch24Server.cancel(p);

        // The session keeps the caster's level at cast time; casterStillValid ends the lock if the
        // caster is later found in another level.
        final Session s = new Session(p, target, p.m_284548_());
        s.combo = combo;
        if (combo) {
            comboCasts++;
            lastComboStage = 0;
            lastComboUppercut = -1;
            lastComboSmash = -1;
            lastComboLaser = -1;
            lastComboExplosion = -1;
            lastCraterBlocks = -1;
            lastExplosionVictims = 0;
            lastExplosionTargetDistance = -1;
            lastComboAbove = -1;
            lastRiseSeen = 1;
        }
        // Always set for the combo and a random choice for a plain cast; it only reaches clients
        // as bit 8 of the packet flags.
        s.clench = combo || p.m_217043_().m_188499_();
        final String special = special(target);
        if (special != null) {
            s.special = true;
            bossUplifts++;
            lastSpecial = special;
        }
        // Both maps now point at the same session, which finish later removes from each.
        SESSIONS.put(id, s);
        TARGETS.put(target.m_20148_(), s);
        casts++;
        if (target instanceof SupermanClone27) {
            cloneCasts++;
        }
        lastTargetType = target.m_6095_().m_147048_();

        // Measured from the eye to the nearest point of the target's box. Example: a target 10
        // blocks off starts the dash (phase 5); one 2.8 blocks off skips it and starts the wind-up
        // at once.
        final double reach = eyeToBox(p.m_146892_(), target.m_20191_());
        if (reach > 3.5) {
            startDash(s);
            setPhase(s, 5);
            p.m_284548_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 1.4F);
        } else {
            // Already inside melee range: pin the caster and wind up at once.
            s.windupAt = 0;
            // windupAt is 0 because s.t is still 0 here, so advance reaches impact on the sixth
            // tick after the cast.
            s.casterAirborne = airborne(p);
            // Horizontal motion and any upward motion are cleared while a downward speed is kept,
            // so a caster in mid-air keeps falling instead of hanging.
            p.m_20334_(0.0, Math.min(0.0, p.m_20184_().f_82480_), 0.0);
            p.f_19864_ = true;
            setPhase(s, 1);
            p.m_284548_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 0.6F, 0.6F);
        }
    }

    /** Distance from the eye to the nearest point of the box; zero inside it. */
    static double eyeToBox(Vec3 eye, AABB box) {
        return Uplift37Tuning.eyeToBox(eye, box);
    }

    /** Client aim is only a hint, resolved by id and re-checked against the server world. */
    private static LivingEntity hinted(ServerPlayer p, int targetId) {
        // Any negative id means there is no hint.
        if (targetId < 0) {
            return null;
        }
        final Entity e = p.m_9236_().m_6815_(targetId);
        if (e instanceof LivingEntity living && candidate(p, living)) {
            // A hint may be up to 34 blocks away, slightly more than the 32-block search acquire
            // uses, before it is dropped.
            if (eyeToBox(p.m_146892_(), living.m_20191_()) > 34.0) {
                return null;
            }
            return p.m_142582_(living) ? living : null;
        }
        return null;
    }

    private static boolean candidate(ServerPlayer p, LivingEntity e) {
        // Excludes the caster himself, anything AdvancedPowers.canAffect rejects, and armour
        // stands for which the m_31677_ check holds.
        return e != p
                && AdvancedPowers.canAffect(p, e)
                && (!(e instanceof ArmorStand stand) || !stand.m_31677_());
    }

    /**
     * Returns 0 when the eye is already inside the inflated box, the distance from the eye to
     * where the ray enters it, or -1 when the ray misses.
     */
    private static double rayHit(AABB box, double margin, Vec3 eye, Vec3 end) {
        final AABB b = box.m_82400_(margin);
        if (b.m_82390_(eye)) {
            return 0;
        }
        final Optional<Vec3> clip = b.m_82371_(eye, end);
        return clip.map(v -> v.m_82554_(eye)).orElse(-1.0);
    }

    /**
     * The crosshair target. The ray stops at the first block; the closest
     * entity box it crosses (slightly inflated, with multipart pieces checked
     * separately) wins. Without a hit, the nearest visible entity close by and
     * roughly in the look direction is taken.
     */
    public static LivingEntity acquire(ServerPlayer p) {
        final Vec3 eye = p.m_146892_();
        final Vec3 look = p.m_20154_();
        // The search ray runs 32 blocks along the look direction.
        final Vec3 far = eye.m_82549_(look.m_82490_(32.0));

        final Vec3 end = p.m_9236_().m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_82450_();
        // Starts just beyond the first block the ray meets, so only an entity whose box is entered
        // before that block can beat it.
        double best = eye.m_82554_(end) + 1.0e-4;

        LivingEntity hit = null;
        // The candidate query spans the ray's box grown by 3 and then by 4 more, 7 blocks in all,
        // which also covers the close-range fallback below.
        final AABB area = new AABB(eye, end).m_82400_(3.0);
        final List<LivingEntity> candidates = p.m_9236_().m_6443_(LivingEntity.class,
                area.m_82400_(4.0), e -> candidate(p, e));
        for (final LivingEntity e : candidates) {
            // The aim tolerance grows with distance.
            final double margin = 0.4 + 0.012 * eye.m_82554_(e.m_20191_().m_82399_());
            double d = rayHit(e.m_20191_(), margin, eye, end);
            // For multipart bodies the smallest non-negative hit over the main box and every part
            // box counts, so aiming at a dragon's wing selects the dragon.
            if (e.isMultipartEntity() && e.getParts() != null) {
                for (final PartEntity<?> part : e.getParts()) {
                    final double pd = rayHit(part.m_20191_(), margin, eye, end);
                    if (pd >= 0 && (d < 0 || pd < d)) {
                        d = pd;
                    }
                }
            }
            // A box entered before the current best only wins if the caster can also see the
            // entity, so a hit through a gap in the blocks does not count unless that check
            // passes.
            if (d >= 0 && d < best && p.m_142582_(e)) {
                best = d;
                hit = e;
            }
        }
        if (hit != null) {
            return hit;
        }

        // Used only when the ray hit nothing: the closest visible entity within 4 blocks plus half
        // its width whose centre lies within a cosine of 0.8 of the look direction, about 37
        // degrees.
        double nearest = Double.MAX_VALUE;
        for (final LivingEntity e : candidates) {
            final Vec3 c = e.m_20191_().m_82399_();
            final Vec3 to = c.m_82546_(eye);
            final double d = to.m_82553_();
            if (d > 4.0 + e.m_20205_() * 0.5) {
                continue;
            }
            // Centres closer than 1e-4 are skipped because the direction to them cannot be
            // normalised.
            if (d >= 1.0e-4 && to.m_82490_(1.0 / d).m_82526_(look) >= 0.8
                    && d < nearest && p.m_142582_(e)) {
                nearest = d;
                hit = e;
            }
        }
        return hit;
    }

    @SubscribeEvent
    public static void sessionTick(TickEvent.ServerTickEvent e) {
        // Only the END phase is used, so sessions advance once per server tick after the worlds
        // have ticked.
        if (e.phase != TickEvent.Phase.END || SESSIONS.isEmpty()) {
            return;
        }
        // Iterates over a copy because finish removes from SESSIONS during the loop; the identity
        // check skips a session that an earlier session's work already ended or replaced in this
        // same tick.
        for (final Session s : new ArrayList<>(SESSIONS.values())) {
            if (SESSIONS.get(s.caster.m_20148_()) != s) {
                continue;
            }
            try {
                advance(s);
            } catch (RuntimeException ex) {
                LOG.error("Uplift37 session failed; restoring the target and the caster", ex);
                // Any runtime failure inside one session ends that session with a cancel,
                // restoring the target and caster, and leaves the other sessions running.
                finish(s, true);
            }
        }
    }

    /**
     * Phases: 1 wind-up, 2 rise, 3 laser, 4 landing, 5 dash, 6 smash, 7 plunge.
     */
    private static void advance(Session s) {
        // The caster is re-checked before any phase work, so a lost suit, a level change or
        // another ability taking over ends the lock on the same tick.
        if (s.caster.m_213877_() || !casterStillValid(s)) {
            finish(s, true);
            return;
        }
        // s.t is incremented before the phase work, so a session's first tick is t = 1 and every
        // other timestamp is compared against this counter.
        s.t++;
        final ServerPlayer p = s.caster;

        if (s.combo) {
            // The combo snapshots the target's position before this tick moves it; observeRise,
            // seenCentre, strike and startPlunge read this snapshot.
            s.seen = s.target != null ? s.target.m_20182_() : null;
        }

        switch (s.phase) {
            // After the dash the session may already be gone, and the return keeps the periodic
            // sync below from broadcasting for a finished lock; an arrival switches to phase 1,
            // which first runs on the next tick.
            case 5 -> {
                dash(s);
                if (SESSIONS.get(p.m_20148_()) != s) {
                    return;
                }
            }
            case 1 -> {
                // The pin applies only to a cast that skipped the dash, and only for its first two
                // wind-up ticks.
                if (!s.dashed && s.t - s.windupAt <= 2) {
                    p.m_20334_(0.0, Math.min(0.0, p.m_20184_().f_82480_), 0.0);
                }
                // Example without a dash: windupAt 0 gives the impact at t = 6. With a dash that
                // arrives at t = 10, windupAt becomes 8 and the impact comes at t = 14, four ticks
                // later.
                if (s.t - s.windupAt >= 6) {
                    impact(s);
                    if (SESSIONS.get(p.m_20148_()) != s) {
                        return;
                    }
                }
            }
            case 2 -> {
                // The hand-off test runs before the validity test so a target taken by another
                // subsystem goes to the watch list instead of having its flags restored while that
                // subsystem holds it.
                if (handOffIfTaken(s)) {
                    break;
                }
                if (!targetValid(s, laserRange(s))) {
                    recover(s);
                    break;
                }
                rise(s);
                if (s.combo) {
                    chase(s);
                    // The combo rises in 12 ticks, so max(12, 14) starts the smash 14 ticks after
                    // the impact, two ticks after the rise has ended.
                    if (s.t - s.impactAt >= Math.max(s.riseTicks, 14)) {
                        startSmash(s);
                    }
                    break;
                }
                // laserDelay is set to 14 by impact, so the plain laser starts 14 ticks after the
                // uppercut.
                if (s.t - s.impactAt >= s.laserDelay) {
                    startLaser(s);
                }
            }
            case 3 -> laser(s);
            case 4 -> {
                if (s.combo) {
                    land(s);
                }
                // The landing phase lasts 10 ticks after recover for a plain cast and 16 for the
                // combo, then the session finishes as completed rather than canceled.
                if (s.t - s.recoverAt >= (s.combo ? 16 : 10)) {
                    finish(s, false);
                    return;
                }
            }
            case 6 -> smashTick(s);
            case 7 -> plungeTick(s);
            // Phase 0 or any value outside 1 to 7 has no handler, so the lock is canceled.
            default -> {
                finish(s, true);
                return;
            }
        }

        // A floating caster has his fall distance cleared every tick the session runs.
        if (s.casterFloating) {
            p.f_19789_ = 0.0F;
        }
        // Besides the send on every setPhase, state is resent after 10 ticks without one; the
        // identity check skips it when this tick ended the session.
        if (SESSIONS.get(p.m_20148_()) == s && s.t - s.lastSync >= 10) {
            sync(s);
        }
    }

    /**
     * Fails for a missing, removed or invalid target, one in another level or one the caster may
     * no longer affect; the distance is from the caster's eye to the box centre and compared
     * squared to avoid a square root.
     */
    private static boolean targetValid(Session s, double range) {
        final LivingEntity t = s.target;
        if (t == null || !t.m_6084_() || t.m_213877_()
                || t.m_9236_() != s.level
                || !AdvancedPowers.canAffect(s.caster, t)) {
            return false;
        }
        return s.caster.m_146892_().m_82557_(t.m_20191_().m_82399_())
                <= range * range;
    }

    /** Reach for the laser and its hold; a taller body or higher rise widens it. */
    private static double laserRange(Session s) {
        // Example: a planned rise of 6 on a target 1.8 tall gives 17.8, so the floor of 36
        // applies; a rise of 30 on a target 4 tall gives 44.
        return Math.max(36.0, s.plannedRise + s.target.m_20206_() + 10.0);
    }

    /**
     * Stops the lock when another subsystem has taken the target. Its float
     * flags are handed to the watch list so they are restored once that
     * subsystem lets go.
     */
    private static boolean handOffIfTaken(Session s) {
        // A removed target is not handed off; the phase's own validity test deals with it instead.
        final LivingEntity t = s.target;
        if (t == null || t.m_213877_()) {
            return false;
        }
        final String owner = foreignOwner(t);
        if (owner == null) {
            return false;
        }
        handoffs++;
        lastHandoff = owner;
        // A Watch is created only when the lock had floated the target, and floating is cleared so
        // the restoreTarget call inside recover leaves gravity and AI alone while the other
        // subsystem holds the entity.
        if (s.floating) {
            WATCH.put(t.m_20148_(), new Watch(t, s.savedNoGravity, s.savedNoAi, s.savedDragonPhase));
            s.floating = false;
        }
        // Clearing launched stops restoreTarget from giving the target a landing grace, a downward
        // push or a fire clear, since it is no longer this lock's to release.
        s.launched = false;
        recover(s);
        return true;
    }

    /**
     * Marks the session as dashed and turns off the caster's gravity, saving the old flag in the
     * session and persistent data; the same keys are written by floatCaster and cleared by
     * restoreCaster.
     */
    private static void startDash(Session s) {
        final ServerPlayer p = s.caster;
        s.dashed = true;
        s.dashFrom = p.m_20182_();
        // Stored in persistent data so a crash mid-dash can still be repaired on the next join.
        s.casterNoGravity = p.m_20068_();
        final CompoundTag tag = p.getPersistentData();
        tag.m_128379_("sr_uplift37_caster", true);
        tag.m_128379_("sr_uplift37_caster_nograv", s.casterNoGravity);
        p.m_20242_(true);
        s.casterFloating = true;
        // Seeds the previous position so the first dash tick measures the target's motion from
        // where it stood at the cast.
        s.lastTargetPos = s.target.m_20182_();
        dashes++;
    }

    /**
     * A looser check than targetValid: it adds the spectator test and measures 48 blocks from feet
     * to feet rather than from the eye.
     */
    private static boolean dashTargetValid(Session s) {
        final LivingEntity t = s.target;
        if (t == null || !t.m_6084_() || t.m_213877_()
                || t.m_9236_() != s.level || t.m_5833_()
                || !AdvancedPowers.canAffect(s.caster, t)) {
            return false;
        }
        final double range = 48.0;
        return s.caster.m_20182_().m_82557_(t.m_20182_()) <= range * range;
    }

    /** Slides the caster against the world, as plain movement would. */
    private static Vec3 collide(ServerPlayer p, Vec3 want) {
        // Runs the static collision routine on Entity against the caster's current box with no
        // extra shapes, returning the part of the wanted motion that the world allows.
        return Entity.m_198894_(p, want, p.m_20191_(), p.m_9236_(), List.of());
    }

    /** Whether the caster fits with his feet at the given position. */
    private static boolean casterFits(ServerPlayer p, Vec3 feet) {
        // Moves the caster's current box so its feet sit at the given point and asks the level's
        // collision test about that box.
        final AABB box = p.m_20191_()
                .m_82386_(feet.f_82479_ - p.m_20185_(), feet.f_82480_ - p.m_20186_(), feet.f_82481_ - p.m_20189_());
        return p.m_9236_().m_45756_(p, box);
    }

    /** The ground under a point, found by clipping a vertical column; NaN when none. */
    private static double groundY(ServerPlayer p, double x, double z, double top, double bottom) {
        // Clips downward through block colliders only, ignoring fluids, and returns the height of
        // the first surface hit.
        final BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(
                new Vec3(x, top, z), new Vec3(x, bottom, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.m_6662_() == HitResult.Type.BLOCK
                ? hit.m_82450_().f_82480_ : Double.NaN;
    }

    /**
     * Where the caster should stop to strike: beside the target on the side he
     * approaches from, led by the target's motion. Side angles are swung
     * outward until a spot the caster fits in is found.
     */
    private static Vec3 stopPoint(Session s, Vec3 hero, Vec3 velocity) {
        // Example: with the caster 16 blocks from the target, lead is 16 / 3.2 = 5 ticks; a target
        // moving 0.2 blocks a tick is aimed at 1 block ahead. The lead stops growing at 6 ticks,
        // from 19.2 blocks on.
        final ServerPlayer p = s.caster;
        final LivingEntity t = s.target;

        final Vec3 feet = t.m_20182_();
        final double lead = Math.min(6.0, hero.m_82554_(feet) / 3.2);
        final Vec3 aim = feet.m_82549_(velocity.m_82490_(lead));

        double dx = hero.f_82479_ - aim.f_82479_;
        double dz = hero.f_82481_ - aim.f_82481_;
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 1.0e-3) {
            // Directly above or below: fall back to the way he is looking.
            final Vec3 look = p.m_20154_();
            dx = -look.f_82479_;
            dz = -look.f_82481_;
            h = Math.max(1.0e-3, Math.sqrt(dx * dx + dz * dz));
        }
        // dx and dz now form a unit horizontal vector pointing from the aim point back toward the
        // caster.
        dx /= h;
        dz /= h;

        // Example: two bodies 0.6 wide stand 0.3 + 0.3 + 0.7 = 1.3 blocks apart, centre to centre.
        final double off = t.m_20205_() * 0.5 + p.m_20205_() * 0.5 + 0.7;

        Vec3 first = null;
        for (int i = 0; i < SWING_STEPS.length; i++) {
            final double a = Math.toRadians(SWING_STEPS[i]);
            // Rotates the unit direction by the swing angle about the vertical axis, so angle 0 is
            // straight back toward the caster and the others fan out to both sides.
            final double rx = dx * Math.cos(a) - dz * Math.sin(a);
            final double rz = dx * Math.sin(a) + dz * Math.cos(a);
            final double x = aim.f_82479_ + rx * off;
            final double z = aim.f_82481_ + rz * off;

            // Stand on nearby ground if there is some, otherwise hang slightly below the target's feet.
            final double ground = groundY(p, x, z, aim.f_82480_ + 1.2, aim.f_82480_ - 2.6);
            // Example with the aim at y 70: ground found at 69 is used; ground at 67 is too far
            // down, so the caster hangs at 68.8.
            final double y = !Double.isNaN(ground) && aim.f_82480_ - ground <= 1.6 ? ground : aim.f_82480_ - 1.2;
            final Vec3 c = new Vec3(x, y, z);
            if (first == null) {
                first = c;
            }
            if (casterFits(p, c)) {
                return c;
            }
            // A spot that does not fit is retried one block higher before the next angle is tried.
            final Vec3 up = c.m_82520_(0.0, 1.0, 0.0);
            if (casterFits(p, up)) {
                return up;
            }
        }
        // Every side is boxed in; keep the first candidate.
        return first;
    }

    /**
     * One tick of the approach: moves the caster toward the stop point with
     * collision, hopping over low obstacles, and arrives or aborts when he is
     * close, stuck or out of time.
     */
    private static void dash(Session s) {
        final ServerPlayer p = s.caster;
        final LivingEntity t = s.target;

        if (!dashTargetValid(s)) {
            abortDash(s, "target");
            return;
        }
        final String owner = foreignOwner(t);
        if (owner != null) {
            abortDash(s, "owned:" + owner);
            return;
        }

        final Vec3 tp = t.m_20182_();
        // The target's per-tick velocity is its movement since the last dash tick, or zero on a
        // tick with no previous position.
        final Vec3 velocity = s.lastTargetPos == null
                ? Vec3.f_82478_ : tp.m_82546_(s.lastTargetPos);
        // A jump of more than four blocks in one tick is a teleport, not motion to lead.
        final Vec3 clamped = velocity.m_82556_() > 16.0 ? Vec3.f_82478_ : velocity;
        s.lastTargetPos = tp;

        final Vec3 hero = p.m_20182_();
        final double reach = eyeToBox(p.m_146892_(), t.m_20191_());
        final Vec3 stop = stopPoint(s, hero, clamped);
        final double remaining = stop.m_82554_(hero);

        // Arrives when within 0.45 of the stop point, or when already within 2.4 of the target's
        // box while the previous step was short, so a fast approach is not cut off in mid-flight.
        if (remaining <= 0.45
                || (reach <= 2.4 && s.lastStep <= 1.3)) {
            arrive(s);
            return;
        }

        // After 24 dash ticks the caster gets a wider 4.5-block allowance before the dash counts
        // as a timeout.
        if (s.dashTicks >= 24) {
            if (reach <= 4.5) {
                arrive(s);
            } else {
                abortDash(s, "timeout");
            }
            return;
        }

        // Speed ramps over the first ticks, 1.4 then 2.4 then 3.2 blocks a tick, and brake slows
        // the approach near the end. Example: 2 blocks left gives brake 1.6 and a step of 1.6; 10
        // blocks left at tick 5 gives brake 5.6 and a step of 3.2.
        final double vmax = s.dashTicks == 0
                ? 1.4
                : s.dashTicks == 1 ? 2.4 : 3.2;
        final double brake = Math.max(0.6, 0.6 + 0.5 * remaining);
        final double step = Math.min(remaining, Math.min(vmax, brake));

        // Arc upward slightly over the approach when lifting off from the ground.
        Vec3 aim = stop;
        final double horizontal = Math.sqrt((stop.f_82479_ - hero.f_82479_) * (stop.f_82479_ - hero.f_82479_)
                + (stop.f_82481_ - hero.f_82481_) * (stop.f_82481_ - hero.f_82481_));
        // Example: 10 blocks of horizontal distance raise the aim by 1.2 blocks; from about 13.3
        // blocks on the raise stays at its 1.6 cap.
        if (s.liftPath()) {
            aim = stop.m_82520_(0.0, Math.min(1.6, horizontal * 0.12), 0.0);
        }

        final Vec3 dir = aim.m_82546_(hero);
        final double len = dir.m_82553_();
        // A zero-length direction cannot be scaled, so a caster already at the aim point arrives.
        if (len < 1.0e-4) {
            arrive(s);
            return;
        }
        final Vec3 want = dir.m_82490_(step / len);
        Vec3 moved = collide(p, want);

        // Blocked horizontally: try the same step lifted over the obstacle.
        final double wantH = Math.sqrt(want.f_82479_ * want.f_82479_ + want.f_82481_ * want.f_82481_);
        double movedH = Math.sqrt(moved.f_82479_ * moved.f_82479_ + moved.f_82481_ * moved.f_82481_);
        // The lifted retry is made only when the wanted horizontal step exceeds 0.2 and less than
        // half of it was achieved, and it is kept only when it gains more than 0.05 horizontally.
        if (wantH > 0.2 && movedH < 0.5 * wantH) {
            final Vec3 hop = collide(p, want.m_82520_(0.0, 1.1, 0.0));
            final double hopH = Math.sqrt(hop.f_82479_ * hop.f_82479_ + hop.f_82481_ * hop.f_82481_);
            if (hopH > movedH + 0.05) {
                moved = hop;
                movedH = hopH;
            }
        }

        // A deviation above 0.0025 squared, 0.05 blocks, means the collision bent the step.
        if (moved.m_82557_(want) > 0.0025) {
            dashSlides++;
        }

        // Two consecutive ticks that achieve under a quarter of the planned step end the dash: it
        // arrives if the target is within 3.5, otherwise it aborts as blocked.
        if (moved.m_82553_() < 0.25 * step) {
            if (++s.stuck >= 2) {
                if (reach <= 3.5) {
                    arrive(s);
                } else {
                    abortDash(s, "blocked");
                }
                return;
            }
        } else {
            s.stuck = 0;
        }

        final Vec3 next = hero.m_82549_(moved);
        // The caster is turned toward the target's box centre as seen from his eye height at the
        // new position; pitch is clamped to ±89 degrees.
        final Vec3 look = t.m_20191_().m_82399_().m_82546_(next.m_82520_(0.0, p.m_20192_(), 0.0));
        final float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        final float pitch = (float) Math.max(-89.0, Math.min(89.0,
                -Math.toDegrees(Math.atan2(look.f_82480_,
                        Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)))));

        place(p, next, yaw, pitch);

        final double stepped = moved.m_82553_();
        s.dashTravel += stepped;
        s.lastStep = stepped;
        s.dashTicks++;
        dashTicks++;
        lastDashSpeed = stepped;
    }

    /** Teleports the caster to a position and facing, clearing his motion. */
    private static void place(ServerPlayer p, Vec3 pos, float yaw, float pitch) {
        // Body and head yaw are set along with the view, and the position goes through the
        // connection teleport so the client is moved with it.
        p.m_146922_(yaw);
        p.m_146926_(pitch);
        p.m_5616_(yaw);
        p.m_5618_(yaw);
        p.f_8906_.m_9780_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch, RelativeMovement.f_263774_);
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0.0F;
        p.m_6853_(false);
    }

    private static void arrive(Session s) {
        // Two ticks of the wind-up are already counted as spent.
        s.windupAt = Math.max(0, s.t - 2);
        s.casterAirborne = airborne(s.caster);
        lastDashTicks = s.dashTicks;
        lastDashDistance = s.dashTravel;
        setPhase(s, 1);
    }

    private static void abortDash(Session s, String reason) {
        dashAborts++;
        lastDashAbort = reason;
        lastDashTicks = s.dashTicks;
        lastDashDistance = s.dashTravel;
        // Only blocked and timeout aborts tell the caster why; a lost or taken target ends the
        // lock with no message.
        if (reason.equals("blocked") || reason.equals("timeout")) {
            s.caster.m_5661_(
                    Component.m_237115_("message.brivilia.uplift_blocked"), true);
        }
        finish(s, true);
    }

    /** Whether the caster has nothing solid within 0.6 blocks beneath him. */
    private static boolean airborne(ServerPlayer p) {
        // True when the caster's box moved 0.6 blocks down passes the collision test, meaning
        // nothing solid lies that close beneath him.
        return p.m_9236_().m_45756_(p, p.m_20191_().m_82386_(0.0, -0.6, 0.0));
    }

    /**
     * Resolves the wind-up into a hit or a whiff, records impactAt, and on a hit starts the rise
     * and moves to phase 2.
     */
    private static void impact(Session s) {
        final ServerPlayer p = s.caster;
        final LivingEntity target = s.target;
        final ServerLevel level = s.level;
        s.impactAt = s.t;

        // The hit reaches up to 6 blocks from the eye, wider than the 3.5 that decides whether to
        // dash, so a target that stepped back during the wind-up is still caught.
        final boolean inReach = target != null && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == level
                && AdvancedPowers.canAffect(p, target)
                && eyeToBox(p.m_146892_(), target.m_20191_()) <= 6.0;
        if (!inReach || !p.m_142582_(target)
                || foreignOwner(target) != null) {
            // A whiff still goes through recover, so the session ends after the normal landing
            // phase and counts as finished, not canceled.
            whiffs++;
            level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12315_, SoundSource.PLAYERS, 0.8F, 0.7F);
            recover(s);
            return;
        }

        impacts++;
        // A frozen target is thawed by the hit and the session's shattered flag sets bit 4 of the
        // packet flags.
        if (target.m_21023_(BriviLia.FROZEN.get())) {
            target.m_21195_(BriviLia.FROZEN.get());
            s.shattered = true;
            frozenShatters++;
        }

        final boolean paired = Pvp26.paired(p, target);
        final boolean pvp = powered(target);
        // The combo reads its uppercut from the config and scales it for powered targets; the
        // plain cast picks fixed PvP or PvE tuning values.
        final float amount = s.combo
                ? UpliftCombo40Config.scaled(UpliftCombo40Config.uppercutDamage(), pvp)
                : pvp ? Uplift37Tuning.UPPERCUT_PVP : Uplift37Tuning.UPPERCUT_PVE;
        final DamageSource attack = p.m_269291_().m_269075_(p);
        // Raise the raw hit so the intended amount survives armour and protection.
        final float raw = paired ? amount : compensated(target, amount, attack);
        if (raw > amount + 0.001F) {
            armorCompensations++;
        }

        // Invulnerability frames are cleared for the hit and put back if it did not land.
        final float before = target.m_21223_() + target.m_6103_();
        final int invulnerable = target.f_19802_;
        boolean hurt = false;
        // While impacting is set, capShow treats the hit as part of the lock and the death handler
        // leaves the session alone, leaving the outcome to this method.
        s.impacting = true;
        try {
            target.f_19802_ = 0;
            hurt = Pvp26.comboHurt(target, attack, paired ? amount : raw);
        } finally {
            s.impacting = false;
            if (!hurt) {
                // The saved frame counter is put back only when the hit did not land, so a landed
                // hit keeps whatever value the damage code set.
                target.f_19802_ = invulnerable;
            }
        }
        lastUppercutDamage = Math.max(0.0F,
                before - (target.m_6084_() ? target.m_21223_() + target.m_6103_() : 0.0F));
        if (s.combo) {
            lastComboUppercut = lastUppercutDamage;
            comboStage(1);
        }

        if (s.phase != 1 || SESSIONS.get(p.m_20148_()) != s) {
            // The hit itself ended or changed the session.
            return;
        }

        // The effect point sits 40 percent of the way up the target's body.
        final Vec3 point = new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.4,
                target.m_20189_());
        s.launchY = target.m_20186_();
        s.laserDelay = 14;
        // plannedLaser tells clients when the beam is due; the combo sends -1 because its laser
        // starts after the plunge at a tick not yet known.
        s.plannedLaser = s.combo ? -1 : s.impactAt + s.laserDelay;
        // A target killed by the uppercut is not floated or raised; the session still moves to
        // phase 2 and broadcasts, then recover ends it below.
        if (!target.m_6084_()) {
            impactKills++;
        } else {
            beginRise(s);
        }

        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_12314_, SoundSource.PLAYERS, 1.0F, 0.6F);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_12313_, SoundSource.PLAYERS, 0.9F, 0.8F);

        // Set directly instead of through setPhase so the broadcast carries the impact point
        // rather than the target's centre.
        s.phase = 2;
        lastPhase = s.phase;
        s.lastSync = s.t;
        Uplift37Net.broadcast(p, s.packet(point));
        if (!target.m_6084_()) {
            recover(s);
        }
    }

    /** Dismounts and floats the target, then plans a kinematic rise clipped to the free space above it. */
    private static void beginRise(Session s) {
        // Clears any mount and passengers, grants a player victim flight, floats the target, and
        // plans a rise from its feet clipped to the free space above; rise then eases it along
        // this plan.
        final LivingEntity t = s.target;
        if (t.m_20159_()) {
            t.m_8127_();
            dismounts++;
        }
        if (t.m_20160_()) {
            t.m_20153_();
            dismounts++;
        }
        if (t instanceof ServerPlayer sp) {
            grantFlight(s, sp);
        }
        floatTarget(s);

        s.launched = true;
        final Vec3 away = t.m_20182_().m_82546_(s.caster.m_20182_());
        final double h = Math.sqrt(away.f_82479_ * away.f_82479_ + away.f_82481_ * away.f_82481_);
        // The plain cast drifts the target 1.2 blocks horizontally away from the caster during the
        // rise; a target straight above or below gets no drift.
        Vec3 push = h > 1.0e-3
                ? new Vec3(away.f_82479_ / h * 1.2, 0.0, away.f_82481_ / h * 1.2)
                : Vec3.f_82478_;

        final double rise = s.combo
                ? Uplift37Tuning.comboRiseFor(t.m_20206_())
                : Uplift37Tuning.riseFor(t.m_20206_());

        if (s.combo) {
            push = Vec3.f_82478_;
            // The combo rises in 12 ticks; the plain cast keeps the default 14.
            s.riseTicks = 12;
        }

        t.m_6853_(false);
        t.f_19789_ = 0.0F;
        t.m_20256_(Vec3.f_82478_);
        s.kinematic = true;
        s.riseFrom = t.m_20182_();

        // The combo caster hovers above the target, so his room is reserved too.
        final double headroom = s.combo ? 2.4 + s.caster.m_20206_() + 0.2 : 0.0;
        final double free = Math.max(0.0, Math.min(rise, freeRise(t, rise + headroom) - headroom));
        if (free < rise - 0.01) {
            riseCeilingClips++;
        }

        final Vec3 apex = s.riseFrom.m_82520_(0.0, free, 0.0);
        // The drift is halved if the apex with full drift is blocked, and dropped if the halved
        // one is too.
        if (!boxFree(t, apex.m_82549_(push))) {
            push = boxFree(t, apex.m_82549_(push.m_82490_(0.5))) ? push.m_82490_(0.5) : Vec3.f_82478_;
        }
        s.riseH = free;
        s.risePush = push;
        s.plannedRise = free;
        // Records the average upward speed over the rise doubled. Example: 6 blocks in 14 ticks
        // gives 0.857.
        lastLaunchVy = 2.0 * free / s.riseTicks;
        lastRiseHeight = s.plannedRise;
        if (s.combo) {
            lastComboRise = free;
        }
        launches++;
    }

    /**
     * Lets a player victim fly while held so the server does not treat the
     * hold as illegal flight. The previous flags are saved in the session and
     * in persistent data for restoration.
     */
    private static void grantFlight(Session s, ServerPlayer sp) {
        // Saves the victim's flight flags at most once per session, so the second call keeps the
        // first values.
        if (s.flightSaved) {
            return;
        }
        final Abilities a = sp.m_150110_();
        // A pending restoration from an earlier lock holds the original flags.
        final Flight pending = FLIGHT.remove(sp.m_20148_());
        s.flightSaved = true;
        s.savedMayfly = pending != null ? pending.mayfly : a.f_35936_;
        s.savedFlyingAbility = pending != null ? pending.flying : a.f_35935_;
        final CompoundTag tag = sp.getPersistentData();
        tag.m_128379_("sr_uplift37_vflight", true);
        tag.m_128379_("sr_uplift37_vmayfly", s.savedMayfly);
        tag.m_128379_("sr_uplift37_vflying", s.savedFlyingAbility);
        // Flight is allowed but not switched on, so the victim is not put into flying mode, only
        // exempted from it being illegal.
        a.f_35936_ = true;
        a.f_35935_ = false;
        sp.m_6885_();
        flightGrants++;
    }

    /** Re-grants the victim's flight permission if something cleared it mid-lock. */
    private static void keepFlight(Session s, ServerPlayer sp) {
        // Only mayfly is put back; the flying flag is not touched.
        if (s.flightSaved && !sp.m_150110_().f_35936_) {
            sp.m_150110_().f_35936_ = true;
            flightReasserts++;
        }
    }

    /** Moves a player victim through the connection so the client follows. */
    private static void placeVictim(ServerPlayer sp, Vec3 pos) {
        // Keeps the victim's own facing, clears motion and fall distance, and counts each
        // teleport.
        sp.f_8906_.m_9780_(pos.f_82479_, pos.f_82480_, pos.f_82481_, sp.m_146908_(), sp.m_146909_(),
                RelativeMovement.f_263774_);
        sp.m_20256_(Vec3.f_82478_);
        sp.f_19789_ = 0.0F;
        sp.m_6853_(false);
        victimTeleports++;
    }

    /**
     * The raw damage needed so that the wanted amount remains after the
     * target's armour, resistance and protection. Unreadable values count as zero.
     */
    static float compensated(LivingEntity t, float wanted, DamageSource source) {
        // A zero, negative or NaN amount returns 0.
        if (!(wanted > 0)) {
            return 0;
        }
        float armor = 0;
        float toughness = 0;
        int resistance = 0;
        int protection = 0;
        // Each tag test gates one reduction, so a source carrying that tag leaves the matching
        // value at zero; a runtime failure while reading resets all four to zero.
        try {
            if (!source.m_269533_(DamageTypeTags.f_268490_)) {
                armor = t.m_21230_();
                toughness = (float) t.m_21133_(Attributes.f_22285_);
            }
            if (!source.m_269533_(DamageTypeTags.f_268437_)) {
                final MobEffectInstance r = t.m_21124_(MobEffects.f_19606_);
                if (r != null && !source.m_269533_(DamageTypeTags.f_268630_)) {
                    // Level value plus one times five, on the 25-point scale compensatedRaw
                    // divides by: the first level gives 5 points.
                    resistance = (r.m_19564_() + 1) * 5;
                }
                if (!source.m_269533_(DamageTypeTags.f_268413_)) {
                    protection = EnchantmentHelper.m_44856_(t.m_6168_(), source);
                }
            }
        } catch (RuntimeException e) {
            armor = 0;
            toughness = 0;
            resistance = 0;
            protection = 0;
        }
        return compensatedRaw(wanted, armor, toughness, resistance, protection,
                t instanceof EnderDragon);
    }

    /**
     * Inverts protection, resistance and armour in turn; armour is inverted by
     * bisection over the vanilla formula. Dragon damage scaling is undone last.
     */
    static float compensatedRaw(float wanted, float armor, float toughness,
            int resistance, int protection, boolean dragon) {
        if (!(wanted > 0)) {
            return 0;
        }
        // Undoes reductions in reverse order of application. Example: wanted 10 with protection 8
        // gives 10 / (1 - 0.32) = 14.71; resistance 5 then gives 14.71 * 25 / 20 = 18.38 before
        // armour.
        float need = wanted;
        if (protection > 0) {
            // Protection is clamped to 20, so this step at most multiplies by five.
            need /= 1.0F - Mth.m_14036_(protection, 0.0F, 20.0F) / 25.0F;
        }
        // Resistance of 25 or more is skipped, since no raw amount could survive it and the
        // division would reach zero or go negative.
        if (resistance > 0 && resistance < 25) {
            need = need * 25.0F / (25.0F - resistance);
        }
        if (armor > 0) {
            // Searches between the current need and just over five times it for the smallest raw
            // amount the armour formula reduces to at least the need; 24 halvings narrow the
            // bracket far below float precision, and hi is kept so the result never falls short.
            float lo = need;
            float hi = need * 5.01F;
            for (int i = 0; i < 24; i++) {
                final float mid = (lo + hi) * 0.5F;
                if (CombatRules.m_19272_(mid, armor, toughness) < need) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            need = hi;
        }
        if (dragon) {
            // Example: a need of 5 becomes 4 * (5 - 1) = 16; a need of 1 becomes 0.8. Both
            // branches give 1 at a need of 1.25, so the curve has no jump.
            need = need > 1.25F ? 4.0F * (need - 1.0F) : need / 1.25F;
        }
        return need;
    }

    /**
     * The upward speed that reaches the given height under vanilla gravity and
     * drag (v = (v - 0.08) * 0.98 per tick), found by bisection.
     */
    static double launchVy(double height) {
        // Bisects the start speed between 0.2 and 6. Each trial simulates until the speed stops
        // being positive or 200 ticks pass; a start speed of 1 peaks near 5.9 blocks. The upper
        // bound is returned so the height is reached.
        double lo = 0.2, hi = 6.0;
        for (int i = 0; i < 30; i++) {
            final double vy = 0.5 * (lo + hi);
            double vel = vy, pos = 0;
            int t = 0;
            while (vel > 0 && t < 200) {
                pos += vel;
                vel = (vel - 0.08) * 0.98;
                t++;
            }
            if (pos < height) {
                lo = vy;
            } else {
                hi = vy;
            }
        }
        return hi;
    }

    private static boolean boxFree(LivingEntity t, Vec3 center) {
        // When f_19794_ is set every position counts as free.
        if (t.f_19794_) {
            return true;
        }
        final AABB box = t.m_20191_().m_82386_(center.f_82479_ - t.m_20185_(),
                center.f_82480_ - t.m_20186_(), center.f_82481_ - t.m_20189_());
        return t.m_9236_().m_45756_(t, box);
    }

    /** How far the target can rise, up to the wanted height, probing in half-block steps. */
    private static double freeRise(LivingEntity t, double want) {
        // Example: a wanted 3 blocks is probed at 0.5, 1.0 and so on; if 2.0 is blocked, 1.5 was
        // the last clear height and 1.45 is returned to keep a small gap under the obstacle.
        if (t.f_19794_) {
            return want;
        }
        final Vec3 from = t.m_20182_();
        double free = 0;
        final int steps = (int) Math.ceil(want / 0.5);
        for (int i = 1; i <= steps; i++) {
            final double h = Math.min(want, i * 0.5);
            if (!boxFree(t, from.m_82520_(0.0, h, 0.0))) {
                return Math.max(0.0, free - 0.05);
            }
            free = h;
        }
        return free;
    }

    /**
     * Turns off the target's gravity and AI while it is held. The previous
     * flags are stored in persistent data so a crash mid-lock can be repaired
     * on the next load.
     */
    private static void floatTarget(Session s) {
        // Idempotent per session, so startLaser and startSmash can call it again without
        // overwriting the saved originals with the floating values.
        if (s.floating) {
            return;
        }
        final LivingEntity t = s.target;
        final CompoundTag tag = t.getPersistentData();
        s.savedNoGravity = t.m_20068_();
        tag.m_128379_("sr_uplift37_nograv", s.savedNoGravity);
        t.m_20242_(true);
        // savedNoAi is only recorded for a Mob; for other entities it stays false and
        // restoreTarget does not use it.
        if (t instanceof Mob m) {
            s.savedNoAi = m.m_21525_();
            tag.m_128379_("sr_uplift37_noai", s.savedNoAi);
        }
        // A dragon keeps its AI and is switched to hover instead; the saved phase id is stored so
        // restoreDragon can tell whether it was already hovering.
        if (t instanceof EnderDragon dragon) {
            s.savedDragonPhase = dragon.m_31157_().m_31415_().m_7309_().m_31405_();
            tag.m_128405_("sr_uplift37_dragon", s.savedDragonPhase);
            hover(dragon);
        } else if (t instanceof Mob m) {
            m.m_21557_(true);
            m.m_6710_(null);
            m.m_21573_().m_26573_();
        }
        // The marker is written after the saved values, and the join repair acts only when it is
        // present.
        tag.m_128379_("sr_uplift37_float", true);
        s.floating = true;
    }

    /** Puts the dragon into its hovering phase unless it is dying. */
    private static void hover(EnderDragon dragon) {
        final EnderDragonPhase<?> phase = dragon.m_31157_().m_31415_().m_7309_();
        // Neither hovering nor dying is replaced, so a dragon in its death animation is never
        // pulled back into hover.
        if (phase != EnderDragonPhase.f_31387_ && phase != EnderDragonPhase.f_31386_) {
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31387_);
        }
    }

    /** Re-applies the float if something changed it mid-lock. */
    private static void keepFloating(Session s) {
        // Called each tick of rise, laser, smash and plunge. A clone's gravity is forced off
        // again, a live dragon is put back into hover and the target's fall distance is cleared.
        final LivingEntity t = s.target;
        if (!s.floating) {
            return;
        }
        if (t instanceof SupermanClone27 && !t.m_20068_()) {
            t.m_20242_(true);
            cloneGravityFixes++;
        }
        if (t instanceof EnderDragon dragon && !dying(dragon)) {
            hover(dragon);
        }
        t.f_19789_ = 0.0F;
    }

    /** One eased step of the rise. */
    private static void rise(Session s) {
        keepFloating(s);
        final LivingEntity t = s.target;

        if (s.kinematic && s.riseFrom != null) {
            // Progress is ticks since impact over riseTicks; for a 14-tick rise, tick 7 gives 0.5.
            // Height and drift both follow the same eased curve.
            final double e = Uplift37Tuning.riseEase(
                    (double) (s.t - s.impactAt) / s.riseTicks);
            final Vec3 pos = s.riseFrom.m_82520_(s.risePush.f_82479_ * e, s.riseH * e, s.risePush.f_82481_ * e);
            // A blocked position is not stored, so the target stays at the last clear point rather
            // than moving into the obstacle.
            if (boxFree(t, pos)) {
                s.lastRisePos = pos;
            }
            // A blocked step holds the last clear point.
            final Vec3 at = s.lastRisePos != null ? s.lastRisePos : t.m_20182_();
            // Player victims are moved through the connection each tick with flight kept allowed;
            // other entities are positioned directly with their motion zeroed.
            if (t instanceof ServerPlayer sp) {
                keepFlight(s, sp);
                placeVictim(sp, at);
            } else {
                t.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                t.m_20256_(Vec3.f_82478_);
            }
            return;
        }
        t.f_19789_ = 0.0F;
    }

    /** Arms the laser and fixes the target at its current height. */
    private static void startLaser(Session s) {
        // Floats the target again in case the rise did not, fixes its hold position where it now
        // stands and resets the beam counters. Phase 3 begins, and laser first runs on the next
        // tick with l = 1.
        final LivingEntity target = s.target;

        floatTarget(s);
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0F;
        target.f_19864_ = true;
        s.holdPos = target.m_20182_();
        // The achieved rise is measured from the feet height at impact, so a clipped or blocked
        // rise shows up here.
        lastRise = target.m_20186_() - s.launchY;

        s.laserAt = s.t;
        s.laserDealt = 0;
        s.laserIntended = 0;
        lastLaserTotal = 0;
        lastLaserTicks = 0;
        lasersStarted++;
        setPhase(s, 3);
    }

    /** How many half-heart hits make up the PvP laser. */
    static int pvpHits() {
        // Half a heart per hit, at least one. Example: a total of 6 gives 12 hits.
        return Math.max(1, Math.round(Uplift37Tuning.LASER_PVP_TOTAL / 0.5F));
    }

    /** The combo's beam total: six tenths of the configured laser damage. */
    static float comboBeamTotal(boolean pvp) {
        return UpliftCombo40Config.scaled(UpliftCombo40Config.laserDamage() * 0.6F, pvp);
    }

    private static void laser(Session s) {
        final ServerPlayer p = s.caster;
        final LivingEntity target = s.target;
        // Ticks since the beam started; 1 on the first laser tick because laserAt is set on the
        // tick before.
        final int l = s.t - s.laserAt;

        if (handOffIfTaken(s)) {
            return;
        }
        if (!targetValid(s, laserRange(s))) {
            // A combo target that died outside the beam's own hits still gets its explosion before
            // the release.
            if (s.combo && target != null && !target.m_6084_()) {
                explode(s);
            }
            recover(s);
            return;
        }
        keepFloating(s);
        if (s.combo) {
            hoverCaster(s);
        }

        final Vec3 eye = p.m_146892_();
        final Vec3 centre = target.m_20191_().m_82399_();
        final boolean clear = s.level.m_45547_(new ClipContext(eye, centre,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                .m_6662_() == HitResult.Type.MISS;
        // Sight is a block-only clip from the eye to the target's centre; more than 6 consecutive
        // blocked ticks end the beam, with the combo exploding first.
        s.lostSight = clear ? 0 : s.lostSight + 1;
        if (s.lostSight > 6) {
            if (s.combo) {
                explode(s);
            }
            recover(s);
            return;
        }

        laserTicks++;
        lastLaserTicks = l;
        final int length = s.combo ? 28 : 60;
        // Only the plain beam has a final tick, on l = 60; the combo's 28-tick beam ends through
        // explode instead.
        s.finalTick = !s.combo && l >= length;
        final boolean pvp = powered(target);
        final boolean paired = Pvp26.paired(p, target);
        final float total = s.combo ? comboBeamTotal(pvp)
                : pvp ? Uplift37Tuning.LASER_PVP_TOTAL : Uplift37Tuning.LASER_PVE_TOTAL;
        // The beam's cumulative damage ramps linearly. Example: a total of 12 at l = 15 of 60
        // means 3 should have been dealt so far.
        final float intended = total * Math.min(l, length) / length;

        // PvP damage comes in discrete hits spread over the beam; missed hits
        // are caught up at most three per tick, all at once on the final tick.
        int hitsNow;
        if (pvp) {
            final int hits = s.combo
                    ? Math.max(1, Math.round(total / 0.5F))
                    : pvpHits();
            // Example: 12 hits over 60 ticks at l = 25 makes 5 due; with 2 done, 3 are dealt this
            // tick, the most allowed outside the final tick.
            final int due = Math.min(l, length) * hits / length;
            final int missing = due - s.pvpHitsDone;
            hitsNow = s.finalTick
                    ? Math.max(0, missing)
                    : Math.max(0, Math.min(3, missing));
            if (hitsNow > 1) {
                pvpCatchUps += hitsNow - 1;
            }
        } else {
            // Against an unpowered target one hit a tick is made, sized to cover whatever the ramp
            // is still owed.
            hitsNow = 1;
        }

        // A target whose damage was capped earlier is finished on the final tick, even without sight.
        final boolean finisher = s.finalTick && s.lethal;
        if (finisher) {
            hitsNow = Math.max(1, hitsNow);
            lethalFinishes++;
            if (!clear) {
                blindFinishes++;
            }
        }

        // A paired target is hit with a fixed 0.5, so no beam source is built for it.
        final DamageSource beam = !paired && hitsNow > 0
                ? SolarCombat.laserDamageSource(p) : null;

        for (int i = 0; i < hitsNow && (clear || finisher)
                && target.m_6084_(); i++) {
            final float missingHp = Math.max(0.0F, intended - s.laserDealt);
            // Each unpaired hit is capped at 4 raw; the last finisher hit is raised to 50 so the
            // capped target dies.
            float raw = paired ? 0.5F : Math.min(4.0F,
                    compensated(target, missingHp, beam));
            if (finisher && i == hitsNow - 1) {
                raw = Math.max(raw, 50.0F);
            }
            // A hit size of zero means the ramp has been met, so the remaining hits this tick are
            // skipped.
            if (!(raw > 0)) {
                break;
            }
            lastLaserRaw = raw;
            final float before = target.m_21223_() + target.m_6103_();
            final int vaporBefore = Vapor26.vaporCount;
            if (Pvp26.powerful(p, target, raw, true, false)) {
                laserHits++;
                if (pvp) {
                    pvpLaserHits++;
                    s.pvpHitsDone++;
                }
            }
            final float after = target.m_6084_()
                    ? target.m_21223_() + target.m_6103_() : 0.0F;
            // Damage is counted from the change in health, not from the raw amount, so armour not
            // covered by compensation or other reductions leave the total short and the next
            // tick's hit larger.
            s.laserDealt += Math.max(0.0F, before - after);
            lastLaserTotal = s.laserDealt;

            // A kill ends the beam at once: the combo records its laser damage and explodes, then
            // the lock recovers.
            if (!target.m_6084_()) {
                if (s.finalTick) {
                    finalKills++;
                }
                if (Vapor26.vaporCount != vaporBefore) {
                    vaporKills++;
                }
                if (s.combo) {
                    lastComboLaser = s.laserDealt;
                    explode(s);
                }
                recover(s);
                return;
            }
        }

        hold(s, l);

        if (!target.m_5825_() && target.m_20094_() < 20) {
            target.m_20254_(4);
        }

        // Reaching the beam's length ends it; the plain cast's final tick has already run its
        // finisher above.
        if (l >= length) {
            if (s.combo) {
                lastComboLaser = s.laserDealt;
                explode(s);
            }
            recover(s);
        }
    }

    /** Keeps the target at its hold position; non-combo targets bob slightly. */
    private static void hold(Session s, int l) {
        // Players are teleported back when they drift more than 0.05 blocks or on every tenth beam
        // tick; other entities are set to the hold position plus a bob whenever that spot is free.
        final LivingEntity target = s.target;
        target.f_19789_ = 0.0F;
        if (s.holdPos == null) {
            target.m_20256_(Vec3.f_82478_);
            return;
        }
        if (target instanceof ServerPlayer sp) {
            keepFlight(s, sp);
            // Players are teleported back when they drift, and every tenth tick regardless.
            if (sp.m_20182_().m_82557_(s.holdPos) > 0.05 * 0.05 || l % 10 == 0) {
                placeVictim(sp, s.holdPos);
            } else {
                sp.m_20256_(Vec3.f_82478_);
            }
            return;
        }
        // The plain beam bobs ±0.06 blocks over a 30-tick period. Example: l = 7.5 gives the full
        // +0.06; the combo holds still.
        final double bob = s.combo ? 0.0 : 0.06 * Math.sin(2.0 * Math.PI * l / 30.0);
        final Vec3 pos = s.holdPos.m_82520_(0.0, bob, 0.0);
        if (boxFree(target, pos)) {
            target.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        }
        target.m_20256_(Vec3.f_82478_);
    }

    /** Latches the deepest combo stage the cast has reached. */
    private static void comboStage(int stage) {
        // Stages reached: 1 uppercut, 2 chase, 3 smash wind-up, 4 smash, 5 ground hit, 6 laser, 7
        // explosion, 8 landed. cast resets the stage to 0 for each combo.
        lastComboStage = Math.max(lastComboStage, stage);
    }

    /** Turns off the caster's gravity, remembering the previous flag. */
    private static void floatCaster(Session s) {
        // A caster who dashed is already floating, so his originally saved gravity flag is kept
        // rather than overwritten.
        if (s.casterFloating) {
            return;
        }
        final ServerPlayer p = s.caster;
        s.casterNoGravity = p.m_20068_();
        final CompoundTag tag = p.getPersistentData();
        tag.m_128379_("sr_uplift37_caster", true);
        tag.m_128379_("sr_uplift37_caster_nograv", s.casterNoGravity);
        p.m_20242_(true);
        s.casterFloating = true;
    }

    /** Places the caster and turns him toward a point. */
    private static void placeFacing(ServerPlayer p, Vec3 pos, Vec3 look) {
        final double dx = look.f_82479_ - pos.f_82479_;
        final double dy = look.f_82480_ - (pos.f_82480_ + p.m_20192_());
        final double dz = look.f_82481_ - pos.f_82481_;
        final double h = Math.sqrt(dx * dx + dz * dz);
        // With less than 0.3 blocks of horizontal offset the yaw is kept, so a point almost
        // straight below does not spin the caster around.
        final float yaw = h < 0.3
                ? p.m_146908_()
                : (float) Math.toDegrees(Math.atan2(-dx, dz));
        final float pitch = (float) Mth.m_14008_(
                -Math.toDegrees(Math.atan2(dy, Math.max(1.0e-4, h))), -89.0, 89.0);
        place(p, pos, yaw, pitch);
    }

    /**
     * The combo caster follows the rising target to a point above its head,
     * starting from his own side and closing the sideways offset late.
     */
    private static void chase(Session s) {
        observeRise(s);

        // The chase waits one tick after the impact: phase 2 first runs at impactAt + 1, where
        // since is -1.
        final int since = s.t - s.impactAt - 2;
        if (since < 0) {
            return;
        }
        final ServerPlayer p = s.caster;
        final LivingEntity t = s.target;
        // The apex is scaled by the fraction of the rise actually observed, so the caster aims
        // above where the target really is when its rise was blocked.
        final Vec3 apex = s.riseFrom != null
                ? s.riseFrom.m_82520_(s.risePush.f_82479_, s.riseH * s.riseSeen, s.risePush.f_82481_)
                : t.m_20182_();

        // Set up once: the caster floats, his start is kept and the horizontal offset from the
        // apex becomes the side he approaches from.
        if (s.chaseFrom == null) {
            floatCaster(s);
            s.casterAirborne = true;
            s.chaseFrom = p.m_20182_();
            s.chaseSide = new Vec3(s.chaseFrom.f_82479_ - apex.f_82479_, 0.0, s.chaseFrom.f_82481_ - apex.f_82481_);
            comboStage(2);
        }

        // The smash point sits the target's height plus 2.4 blocks above the apex.
        s.smashPoint = new Vec3(apex.f_82479_, apex.f_82480_ + t.m_20206_() + 2.4, apex.f_82481_);

        // u reaches 1 on the twelfth chase tick. The vertical share eases along easeInOut; the
        // side factor is 1 minus smooth((u - 0.55) / 0.45), whose argument crosses 0 at u = 0.55
        // and 1 at u = 1, so the offset closes late.
        final double u = Math.min(1.0, (since + 1) / 12.0);
        final double up = Uplift37Tuning.easeInOut(u);
        final double side = 1.0 - Uplift37Tuning.smooth((float) ((u - 0.55) / 0.45));
        final Vec3 want = new Vec3(
                s.smashPoint.f_82479_ + s.chaseSide.f_82479_ * side,
                s.chaseFrom.f_82480_ + (s.smashPoint.f_82480_ - s.chaseFrom.f_82480_) * up,
                s.smashPoint.f_82481_ + s.chaseSide.f_82481_ * side);
        final Vec3 hero = p.m_20182_();
        final Vec3 step = want.m_82546_(hero);
        final Vec3 moved = collide(p, step);
        if (moved.m_82557_(step) > 0.0025) {
            comboChaseBlocked++;
        }
        placeFacing(p, hero.m_82549_(moved), seenCentre(s));
        comboChaseTicks++;
    }

    /**
     * Compares the observed height of the target with the planned rise and
     * records the achieved fraction, used to scale the chase apex.
     */
    private static void observeRise(Session s) {
        // Compared with the plan for one tick earlier, because seen was read at the start of this
        // tick, before rise moved the target.
        final int k = s.t - s.impactAt - 1;
        if (s.seen == null || s.riseFrom == null || k <= 0) {
            return;
        }
        final double planned = s.riseH * Uplift37Tuning.riseEase(
                Math.min(1.0, (double) k / s.riseTicks));
        // The ratio is only taken once at least 0.75 blocks of rise are planned, to avoid dividing
        // by tiny heights, and is clamped to 0.05..1. Example: seen 3 of 4 planned gives 0.75.
        if (planned > 0.75) {
            s.riseSeen = Mth.m_14008_(
                    (s.seen.f_82480_ - s.riseFrom.f_82480_) / planned, 0.05, 1.0);
            lastRiseSeen = s.riseSeen;
        }
    }

    /** The centre of the target as last seen this tick, or its live box centre. */
    private static Vec3 seenCentre(Session s) {
        final LivingEntity t = s.target;
        return s.seen != null
                ? s.seen.m_82520_(0.0, t.m_20206_() * 0.5, 0.0)
                : t.m_20191_().m_82399_();
    }

    /** Holds both bodies in place for a short wind-up before the smash. */
    private static void startSmash(Session s) {
        final LivingEntity t = s.target;
        floatCaster(s);
        floatTarget(s);
        t.m_20256_(Vec3.f_82478_);
        t.f_19789_ = 0.0F;
        s.holdPos = t.m_20182_();
        s.smashAt = s.t + 7;
        s.casterAirborne = true;
        comboStage(3);
        setPhase(s, 6);
    }

    private static void smashTick(Session s) {
        if (handOffIfTaken(s)) {
            return;
        }
        if (!targetValid(s, laserRange(s))) {
            recover(s);
            return;
        }
        keepFloating(s);
        // Before the strike the hold tick count is negative; the combo does not bob, and for
        // players -10 % 10 is still 0, so the periodic re-teleport still occurs.
        hold(s, s.t - s.smashAt);
        hoverCaster(s);
        if (s.t >= s.smashAt) {
            strike(s);
        }
    }

    /** Keeps the caster still; during the combo laser he is kept at the hover point. */
    private static void hoverCaster(Session s) {
        final ServerPlayer p = s.caster;
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0.0F;
        // The caster is moved back only during the combo laser and only when more than 0.2 blocks
        // off, the square root of the 0.04 threshold.
        if (s.hoverPoint != null && s.phase == 3
                && p.m_20182_().m_82557_(s.hoverPoint) > 0.04) {
            placeFacing(p, s.hoverPoint, s.target.m_20191_().m_82399_());
        }
    }

    /**
     * The smash follows the impact's pattern: compensated raw damage, invulnerability frames
     * cleared and put back if it missed, and the impacting flag around the hurt call.
     */
    private static void strike(Session s) {
        final ServerPlayer p = s.caster;
        final LivingEntity t = s.target;
        final boolean pvp = powered(t);
        final boolean paired = Pvp26.paired(p, t);
        final float amount = UpliftCombo40Config.scaled(
                UpliftCombo40Config.smashDamage(), pvp);
        final DamageSource attack = p.m_269291_().m_269075_(p);
        final float raw = paired ? amount : compensated(t, amount, attack);
        if (raw > amount + 0.001F) {
            armorCompensations++;
        }
        final float before = t.m_21223_() + t.m_6103_();
        final int invulnerable = t.f_19802_;
        boolean plunged = false;
        s.impacting = true;
        try {
            t.f_19802_ = 0;
            // A configured smash of zero skips the hurt call, so the frame counter is put back.
            if (amount > 0.0F) {
                plunged = Pvp26.comboHurt(t, attack, paired ? amount : raw);
            }
        } finally {
            s.impacting = false;
            if (!plunged) {
                t.f_19802_ = invulnerable;
            }
        }
        lastComboSmash = Math.max(0.0F, before - (t.m_6084_()
                ? t.m_21223_() + t.m_6103_() : 0.0F));

        // The hit may have ended or changed the session, so nothing is planned unless it is still
        // this caster's lock in phase 6.
        if (SESSIONS.get(p.m_20148_()) != s || s.phase != 6) {
            return;
        }

        comboStage(4);

        final Vec3 shown = s.seen != null ? s.seen : t.m_20182_();
        // The effect point is the top of the target at its snapshot position.
        final Vec3 point = new Vec3(shown.f_82479_, shown.f_82480_ + t.m_20206_(), shown.f_82481_);
        lastComboAbove = p.m_20186_() - point.f_82480_;

        s.level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_12314_,
                SoundSource.PLAYERS, 1.0F, 0.5F);
        s.level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_12313_,
                SoundSource.PLAYERS, 1.0F, 0.7F);

        if (!t.m_6084_()) {
            recover(s);
            return;
        }

        startPlunge(s, point);
    }

    /**
     * Plans the plunge: the target falls straight down to the first ground
     * below, and the caster moves to a hover point behind and above the crater.
     */
    private static void startPlunge(Session s, Vec3 point) {
        // Sweeps the target's box, moved to the snapshot position, straight down up to 64 blocks;
        // the collision result gives the ground height, or 64 below when nothing stops it.
        final ServerPlayer p = s.caster;
        final LivingEntity t = s.target;

        final Vec3 from = s.seen != null ? s.seen : t.m_20182_();
        final AABB box = t.m_20191_().m_82383_(from.m_82546_(t.m_20182_()));
        final Vec3 fall = Entity.m_198894_(t, new Vec3(0.0, -64.0, 0.0), box,
                s.level, List.of());
        s.plungeFrom = from;
        s.groundY = from.f_82480_ + fall.f_82480_;
        s.plungeAt = s.t;
        s.crater = new Vec3(from.f_82479_, s.groundY, from.f_82481_);

        s.diveFrom = p.m_20182_();
        final double hover = Uplift37Tuning.comboHoverFor(t.m_20206_());
        final double yaw = Math.toRadians(p.m_146908_());
        // The caster hangs COMBO_EYE_LEAD behind the crater horizontally, opposite the facing
        // given by his current yaw.
        final double backX = Math.sin(yaw) * Uplift37Tuning.COMBO_EYE_LEAD;
        final double backZ = -Math.cos(yaw) * Uplift37Tuning.COMBO_EYE_LEAD;
        Vec3 best = null;
        // Heights are tried from the full hover height down to 2 in half-block steps and the first
        // one the caster fits at is used, so he hangs as high as the space allows.
        for (double up = hover; up >= 2.0; up -= 0.5) {
            final Vec3 c = new Vec3(s.crater.f_82479_ + backX, s.crater.f_82480_ + up, s.crater.f_82481_ + backZ);
            if (casterFits(p, c)) {
                best = c;
                break;
            }
        }
        // No height fits: stay where he is.
        s.hoverPoint = best != null ? best : s.diveFrom;
        lastHoverAboveTop = s.hoverPoint.f_82480_ - (s.crater.f_82480_ + t.m_20206_());
        comboPlunges++;
        s.phase = 7;
        lastPhase = s.phase;
        s.lastSync = s.t;
        Uplift37Net.broadcast(p, s.packet(point));
    }

    private static void plungeTick(Session s) {
        if (handOffIfTaken(s)) {
            return;
        }
        // The range gains 64 blocks to cover the fall depth startPlunge allows.
        if (!targetValid(s, laserRange(s) + 64.0)) {
            recover(s);
            return;
        }
        keepFloating(s);

        final LivingEntity t = s.target;
        if (s.groundAt < 0) {
            // Accelerating fall, capped per tick, stopping at the planned ground.
            final int k = s.t - s.plungeAt;
            // Fall speed per tick is 1.4, 1.9, 2.4 and so on, capped at 3.6. Example: a 10-block
            // drop covers 8.6 in four ticks and lands on the fifth.
            final double v = Math.min(3.6, 1.4 + 0.5 * Math.max(0, k - 1));
            final double y = Math.max(s.groundY, t.m_20186_() - v);
            final Vec3 pos = new Vec3(s.plungeFrom.f_82479_, y, s.plungeFrom.f_82481_);
            if (t instanceof ServerPlayer sp) {
                keepFlight(s, sp);
                placeVictim(sp, pos);
            } else {
                t.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                t.m_20256_(Vec3.f_82478_);
            }
            t.f_19789_ = 0.0F;
            // Reaching the planned ground, within 1e-4, triggers the ground hit; from then on the
            // target is held at the crater.
            if (y <= s.groundY + 1.0e-4) {
                groundHit(s);
            }
        } else {
            hold(s, s.t - s.groundAt);
            // The combo laser starts 6 ticks after the ground hit, the tick groundHit already sent
            // as plannedLaser.
            if (s.t - s.groundAt >= 6) {
                startComboLaser(s);
            }
        }
        // The caster's dive runs on every plunge tick, during both the fall and the hold.
        dive(s);
    }

    /** Eases the caster from where the smash ended to the hover point. */
    private static void dive(Session s) {
        final ServerPlayer p = s.caster;
        if (s.diveFrom == null || s.hoverPoint == null) {
            hoverCaster(s);
            return;
        }
        // The caster eases from his smash position to the hover point over 9 ticks, moving with
        // collision and turning toward the target.
        final double u = Math.min(1.0, (s.t - s.plungeAt) / 9.0);
        final double e = Uplift37Tuning.easeInOut(u);
        final Vec3 want = s.diveFrom.m_82549_(s.hoverPoint.m_82546_(s.diveFrom).m_82490_(e));
        final Vec3 hero = p.m_20182_();
        final Vec3 moved = collide(p, want.m_82546_(hero));
        placeFacing(p, hero.m_82549_(moved), s.target.m_20191_().m_82399_());
    }

    private static void groundHit(Session s) {
        final LivingEntity t = s.target;
        s.groundAt = s.t;
        comboGroundHits++;
        comboStage(5);
        lastPlungeTicks = s.t - s.plungeAt;
        lastPlungeDepth = s.plungeFrom.f_82480_ - s.groundY;
        // The crater moves to where the target actually ended up, replacing the planned point from
        // startPlunge.
        s.crater = t.m_20182_();
        lastCrater = new double[]{s.crater.f_82479_, s.crater.f_82480_, s.crater.f_82481_};
        s.holdPos = t.m_20182_();
        s.plannedLaser = s.groundAt + 6;

        s.level.m_6263_(null, s.crater.f_82479_, s.crater.f_82480_, s.crater.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8F, 0.55F);
        s.level.m_6263_(null, s.crater.f_82479_, s.crater.f_82480_, s.crater.f_82481_,
                SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5F, 0.5F);

        s.lastSync = s.t;
        Uplift37Net.broadcast(s.caster, s.packet(s.crater));
    }

    /**
     * Like startLaser for the combo, but the PvP hit counter is reset and the broadcast carries
     * the crater point, so phase is set directly instead of through setPhase.
     */
    private static void startComboLaser(Session s) {
        final LivingEntity target = s.target;

        floatTarget(s);
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0F;
        target.f_19864_ = true;
        s.holdPos = target.m_20182_();
        lastRise = target.m_20186_() - s.launchY;

        s.laserAt = s.t;
        s.laserDealt = 0;
        s.laserIntended = 0;
        s.pvpHitsDone = 0;
        s.casterAirborne = true;
        lastLaserTotal = 0;
        lastLaserTicks = 0;
        lasersStarted++;
        comboStage(6);
        s.phase = 3;
        lastPhase = s.phase;
        s.lastSync = s.t;
        Uplift37Net.broadcast(s.caster, s.packet(s.crater != null ? s.crater : target.m_20182_()));
    }

    /**
     * The combo's final explosion: a direct hit on the target worth four
     * tenths of the laser damage, then a world explosion whose entity list is
     * filtered in {@link #detonate}.
     */
    private static void explode(Session s) {
        // Runs at most once per session, whichever of the laser end, lost sight, a beam kill or a
        // dead target calls it first.
        if (s.exploded) {
            return;
        }
        s.exploded = true;
        final ServerPlayer p = s.caster;
        final LivingEntity t = s.target;

        final boolean live = t != null && !t.m_213877_() && t.m_9236_() == s.level;
        // Centred on the live target, or else the crater, or else the caster, raised half a block.
        final Vec3 at = live ? t.m_20182_()
                : s.crater != null ? s.crater : p.m_20182_();
        final Vec3 centre = at.m_82520_(0.0, 0.5, 0.0);

        comboExplosions++;
        comboStage(7);
        lastExplosion = new double[]{centre.f_82479_, centre.f_82480_, centre.f_82481_};
        lastExplosionTargetDistance = live && s.crater != null
                ? t.m_20182_().m_82554_(s.crater) : -1.0;

        if (live && t.m_6084_()) {
            final boolean pvp = powered(t);
            final boolean paired = Pvp26.paired(p, t);
            final float amount = UpliftCombo40Config.scaled(
                    UpliftCombo40Config.laserDamage() * 0.4F, pvp);
            final DamageSource blast = p.m_269291_().m_269036_(p, p);
            // finalTick is set first so capShow does not cap the blast, and a lethal target gets
            // at least 50 raw unless paired.
            s.finalTick = true;
            float raw = paired ? amount : compensated(t, amount, blast);
            if (s.lethal && !paired) {
                raw = Math.max(raw, 50.0F);
                lethalFinishes++;
            }
            final float before = t.m_21223_() + t.m_6103_();
            final int invulnerable = t.f_19802_;
            boolean burst = false;
            s.impacting = true;
            try {
                t.f_19802_ = 0;
                if (raw > 0.0F) {
                    burst = Pvp26.comboHurt(t, blast, paired ? amount : raw);
                }
            } finally {
                s.impacting = false;
                if (!burst) {
                    t.f_19802_ = invulnerable;
                }
            }
            lastComboExplosion = Math.max(0.0F, before - (t.m_6084_()
                    ? t.m_21223_() + t.m_6103_() : 0.0F));
            if (!t.m_6084_()) {
                finalKills++;
            }
        } else {
            lastComboExplosion = 0.0F;
        }

        // The world explosion goes off only if this session is still the caster's live lock after
        // the direct hit.
        if (SESSIONS.get(p.m_20148_()) != s) {
            return;
        }

        // Set around the explosion call so the detonate handler, which runs during it, can find
        // this session; the finally clears it even if the call throws.
        exploding = s;
        try {
            // MOB interaction when the config allows block damage, NONE otherwise.
            final Level.ExplosionInteraction mode = UpliftCombo40Config.blockDamage()
                    ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE;
            s.level.m_254877_(p, p.m_269291_().m_269036_(p, p), null,
                    centre.f_82479_, centre.f_82480_, centre.f_82481_, UpliftCombo40Config.blastPower(), false, mode);
        } finally {
            exploding = null;
        }

        s.lastSync = s.t;
        Uplift37Net.broadcast(p, s.packet(centre));
    }

    /**
     * Filters the combo explosion: the caster and the target are never hit by
     * it, and other living entities only when the config allows and the caster
     * may affect them. Also counts the solid blocks in the crater.
     */
    @SubscribeEvent
    public static void detonate(ExplosionEvent.Detonate e) {
        // Only acts during explode's call; any other explosion finds exploding null and is left
        // untouched.
        final Session s = exploding;
        if (s == null || e.getLevel().m_5776_()) {
            return;
        }
        int solid = 0;
        // Counts affected positions whose block state is not air, and only when the explosion's
        // m_254884_ check holds; otherwise the count is 0.
        if (e.getExplosion().m_254884_()) {
            for (final BlockPos pos : e.getAffectedBlocks()) {
                if (!e.getLevel().m_8055_(pos).m_60795_()) {
                    solid++;
                }
            }
        }
        lastCraterBlocks = solid;

        final boolean others = UpliftCombo40Config.explosionHurtsOthers();
        int victims = 0;
        final Iterator<Entity> it = e.getAffectedEntities().iterator();
        while (it.hasNext()) {
            final Entity en = it.next();
            // The caster and target are always dropped from the entity list; other living entities
            // stay only when the config allows and the caster may affect them; non-living entities
            // are left alone.
            if (en == s.caster) {
                it.remove();
                explosionCasterSkips++;
            } else if (en == s.target) {
                it.remove();
            } else if (en instanceof LivingEntity living) {
                if (others && AdvancedPowers.canAffect(s.caster, living)) {
                    victims++;
                } else {
                    it.remove();
                    explosionProtectedSkips++;
                }
            }
        }
        lastExplosionVictims = victims;
    }

    /** Records attacks on a combo caster, noting those with no or self attribution. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void comboCasterAttacked(LivingAttackEvent e) {
        // Registered at LOWEST priority, so it sees the amount after other listeners; canceled
        // attacks are not delivered to it.
        if (SESSIONS.isEmpty() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        final Session s = SESSIONS.get(p.m_20148_());
        if (s == null || !s.combo || s.caster != p || !(e.getAmount() > 0.0F)) {
            return;
        }
        comboCasterAttacks++;
        final Entity by = e.getSource().m_7639_();
        if (by == null || by == p) {
            comboSelfAttacks++;
        }
        lastCasterAttack = e.getSource().m_19385_()
                + (by == null ? "" : " by " + by.m_6095_().m_147048_());
    }

    /** Sums the damage a combo caster actually takes. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void comboCasterHurt(LivingDamageEvent e) {
        if (SESSIONS.isEmpty() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        final Session s = SESSIONS.get(p.m_20148_());
        if (s != null && s.combo && s.caster == p && e.getAmount() > 0.0F) {
            comboCasterDamage += e.getAmount();
        }
    }

    /**
     * Eases the combo caster down to a clear patch of ground beside the
     * crater, on the side he came from.
     */
    private static void land(Session s) {
        // The landing spot is chosen once, on the first landing tick. Later ticks ease the caster
        // from where he started toward it, counted from recoverAt.
        final ServerPlayer p = s.caster;
        if (!s.casterFloating) {
            return;
        }
        final int k = s.t - s.recoverAt;
        if (s.landFrom == null) {
            s.landFrom = p.m_20182_();
            final Vec3 c = s.crater != null ? s.crater : p.m_20182_();
            final Vec3 ref = s.chaseFrom != null ? s.chaseFrom
                    : s.dashFrom != null ? s.dashFrom : p.m_20182_().m_82549_(p.m_20154_().m_82490_(-1.0));
            double dx = ref.f_82479_ - c.f_82479_;
            double dz = ref.f_82481_ - c.f_82481_;
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h < 0.3) {
                // No side to come back on: step off the way he is facing.
                final double yaw = Math.toRadians(p.m_146908_());
                dx = Math.sin(yaw);
                dz = -Math.cos(yaw);
                h = 1.0;
            }
            dx /= h;
            dz /= h;
            s.landTo = null;
            // Wider targets push the landing spot further out.
            final double wide = s.target != null
                    ? Math.max(0.0, s.target.m_20205_() * 0.5 - 0.3) * 1.5 : 0.0;
            final double near = 3.2 + wide;
            for (final double off : new double[]{near, near + 1.5, near + 3.0}) {
                final double x = c.f_82479_ + dx * off;
                final double z = c.f_82481_ + dz * off;
                // Each spot's ground is searched from one block above the caster's start down to 6
                // blocks below the crater, and must also fit the caster.
                final double gy = groundY(p, x, z, s.landFrom.f_82480_ + 1.0, c.f_82480_ - 6.0);
                if (!Double.isNaN(gy) && casterFits(p, new Vec3(x, gy, z))) {
                    s.landTo = new Vec3(x, gy, z);
                    break;
                }
            }
        }
        if (s.landTo == null) {
            // No clear spot: keep hovering.
            hoverCaster(s);
            return;
        }
        // The descent takes 12 ticks, inside the combo's 16-tick landing phase.
        final double u = Math.min(1.0, (k + 1) / 12.0);
        final double e = Uplift37Tuning.easeInOut(u);
        final Vec3 want = s.landFrom.m_82549_(s.landTo.m_82546_(s.landFrom).m_82490_(e));
        final Vec3 hero = p.m_20182_();
        final Vec3 moved = collide(p, want.m_82546_(hero));
        final Vec3 look = s.crater != null
                ? s.crater.m_82520_(0.0, 1.2, 0.0)
                : hero.m_82549_(p.m_20154_());
        placeFacing(p, hero.m_82549_(moved), look);
        if (u >= 1.0) {
            comboStage(8);
        }
    }

    /**
     * Releases the target and enters the landing phase; the session itself
     * ends a few ticks later.
     */
    private static void recover(Session s) {
        // Idempotent once in the landing phase, so the paths that can reach here in the same tick
        // do not restore twice or reset recoverAt.
        if (s.phase == 4) {
            return;
        }
        if (s.phase == 3) {
            lastLaserLength = s.t - s.laserAt;
            lastLaserTicks = lastLaserLength;
        }

        // The target is released before the landing phase starts, so the landing ticks never hold
        // it.
        restoreTarget(s);

        final LivingEntity target = s.target;
        // A pending bleed is applied only to a live target still in the session's level that the
        // caster may affect.
        if (s.bleedPending) {
            s.bleedPending = false;
            if (target != null && target.m_6084_() && !target.m_213877_()
                    && target.m_9236_() == s.level
                    && AdvancedPowers.canAffect(s.caster, target)) {
                Pvp26.markBleeding(target, s.caster);
                bleedsApplied++;
            }
        }

        s.recoverAt = s.t;
        setPhase(s, 4);
    }

    /** Returns every flag the lock changed on the target to its prior value. */
    private static void restoreTarget(Session s) {
        // Safe to call more than once: each part checks and clears its own flag before acting.
        final LivingEntity t = s.target;
        if (t == null) {
            return;
        }
        final boolean wasFloating = s.floating;
        if (s.floating) {
            s.floating = false;
            restores++;
            t.m_20242_(restoredNoGravity(t, s.savedNoGravity));
            if (t instanceof EnderDragon dragon) {
                restoreDragon(dragon, s.savedDragonPhase);
            } else if (t instanceof Mob m) {
                m.m_21557_(s.savedNoAi);
            }
            clearTags(t);
        }
        final boolean alive = t.m_6084_() && !t.m_213877_();
        if (s.launched) {
            s.launched = false;
            if (alive) {
                releases++;
                // A target released in the air has its horizontal motion halved and a downward
                // speed of 0.3 set, so it drops from the hold instead of hanging.
                if (wasFloating && !t.m_20096_()) {
                    final Vec3 v = t.m_20184_();
                    t.m_20334_(v.f_82479_ * 0.5, -0.3, v.f_82481_ * 0.5);
                    t.f_19864_ = true;
                }
                // Fall damage is cancelled for the first landing within 100 ticks.
                LANDING.put(t.m_20148_(), new Landing(t, t.f_19797_ + 100));
                if (t.m_20094_() > 0) {
                    t.m_20095_();
                    fireCleared++;
                }
            }
        }
        if (s.flightSaved && t instanceof ServerPlayer sp) {
            s.flightSaved = false;
            final Flight f = new Flight(sp, s.savedMayfly, s.savedFlyingAbility,
                    sp.f_19797_ + 100);
            // A live victim keeps flight until he lands; otherwise restore now.
            if (alive && !sp.m_9232_() && !s.savedFlyingAbility) {
                FLIGHT.put(sp.m_20148_(), f);
            } else {
                restoreFlight(f);
            }
        }
    }

    private static void restoreFlight(Flight f) {
        final ServerPlayer sp = f.player;
        final Abilities a = sp.m_150110_();
        if (sp.m_7500_() || sp.m_5833_()) {
            // Creative and spectator flight come from the game mode itself.
            sp.f_8941_.m_9290_().m_46398_(a);
        } else {
            a.f_35936_ = f.mayfly;
            // Flying is restored only when flight is also allowed, so the flags never end up
            // flying without permission.
            a.f_35935_ = f.flying && f.mayfly;
        }
        sp.m_6885_();
        // The persistent copies are removed so the join repair does not restore the flags a second
        // time.
        final CompoundTag tag = sp.getPersistentData();
        tag.m_128473_("sr_uplift37_vflight");
        tag.m_128473_("sr_uplift37_vmayfly");
        tag.m_128473_("sr_uplift37_vflying");
        flightRestores++;
    }

    private static void flushFlight(ServerPlayer p) {
        final Flight f = FLIGHT.remove(p.m_20148_());
        if (f != null) {
            restoreFlight(f);
        }
    }

    /**
     * Returns a living dragon to hovering if that is what it was doing, and
     * otherwise to strafing the player.
     */
    private static void restoreDragon(EnderDragon dragon, int savedPhase) {
        // The range check guards the phase lookup: a missing or invalid id counts as hovering.
        if (!dragon.m_6084_() || dying(dragon)) {
            return;
        }
        final EnderDragonPhase<?> saved = savedPhase >= 0
                && savedPhase < EnderDragonPhase.m_31406_()
                ? EnderDragonPhase.m_31398_(savedPhase) : EnderDragonPhase.f_31387_;
        // Example: a saved hover phase restores hover; any other saved phase, including one
        // mid-charge, becomes the strafing phase rather than the exact one saved.
        final EnderDragonPhase<?> next = saved == EnderDragonPhase.f_31387_
                ? EnderDragonPhase.f_31387_ : EnderDragonPhase.f_31377_;
        if (dragon.m_31157_().m_31415_().m_7309_() != next) {
            dragon.m_31157_().m_31416_(next);
        }
        dragonPhaseRestores++;
    }

    /** A clone's gravity follows its own flying state rather than the saved flag. */
    private static boolean restoredNoGravity(LivingEntity target, boolean saved) {
        // Any other entity gets its saved flag back.
        return target instanceof SupermanClone27 clone ? clone.flying() : saved;
    }

    /**
     * Returns the caster's gravity. A suited caster left in the air with
     * flight allowed is switched to flying so he does not drop.
     */
    private static void restoreCaster(Session s) {
        // Only acts when the session floated the caster, either in the dash or in the combo chase;
        // the flag is cleared first so a second call does nothing.
        if (!s.casterFloating) {
            return;
        }
        s.casterFloating = false;
        final ServerPlayer p = s.caster;
        p.m_20242_(s.casterNoGravity);
        p.f_19789_ = 0.0F;
        final CompoundTag tag = p.getPersistentData();
        tag.m_128473_("sr_uplift37_caster");
        tag.m_128473_("sr_uplift37_caster_nograv");
        casterRestores++;

        // A suited caster who may fly, is not already flying and has air beneath him is switched
        // to flying instead of dropping.
        if (p.m_6084_() && !p.m_213877_() && !p.m_9232_() && PowerEvents.hasSuit(p)
                && p.m_150110_().f_35936_
                && !p.m_150110_().f_35935_ && airborne(p)) {
            p.m_150110_().f_35935_ = true;
            p.m_6885_();
            flightHandoffs++;
        }
    }

    /**
     * Restores the target before the caster, removes both map entries only while they still point
     * at this session, updates the counters and broadcasts an empty phase-0 state.
     */
    private static void finish(Session s, boolean canceled) {
        restoreTarget(s);
        final boolean wasFlying = s.casterFloating;
        restoreCaster(s);

        final UUID id = s.caster.m_20148_();
        if (SESSIONS.get(id) == s) {
            SESSIONS.remove(id);
        }
        if (s.target != null && TARGETS.get(s.target.m_20148_()) == s) {
            TARGETS.remove(s.target.m_20148_());
        }

        if (canceled) {
            cancels++;
        } else {
            finishes++;
        }
        if (s.combo) {
            if (canceled) {
                comboCancels++;
            } else {
                comboFinishes++;
            }

            // A combo caster left falling gets the landing grace.
            final ServerPlayer p = s.caster;
            // A combo caster who was floating, is alive and not flying, with air beneath him, gets
            // a 100-tick fall-damage grace.
            if (wasFlying && p.m_6084_() && !p.m_213877_()
                    && !p.m_150110_().f_35935_ && airborne(p)) {
                LANDING.put(p.m_20148_(),
                        new Landing(p, p.f_19797_ + 100));
                comboCasterLandings++;
            }
        }

        s.phase = 0;
        lastPhase = 0;

        // The final broadcast is skipped when the caster's m_9232_ check holds.
        if (!s.caster.m_9232_()) {
            Uplift37Net.broadcast(s.caster, s.packet(null));
        }
    }

    /**
     * Every phase change through here is broadcast at once with the default point, the target's
     * centre.
     */
    private static void setPhase(Session s, int phase) {
        s.phase = phase;
        lastPhase = phase;
        sync(s);
    }

    private static void sync(Session s) {
        s.lastSync = s.t;
        Uplift37Net.broadcast(s.caster, s.packet(null));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The player's own lock and any lock holding him end before his pending flight restoration
        // runs.
        if (e.getEntity() instanceof ServerPlayer p) {
            endFor(p);
            flushFlight(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            endFor(p);
            flushFlight(p);
        }
    }

    /** Ends the old player's locks and keeps the victim flight tags off the new player. */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        if (e.getOriginal() instanceof ServerPlayer p) {
            endFor(p);
            flushFlight(p);
            if (e.getEntity() instanceof ServerPlayer now) {
                final CompoundTag tag = now.getPersistentData();
                tag.m_128473_("sr_uplift37_vflight");
                tag.m_128473_("sr_uplift37_vmayfly");
                tag.m_128473_("sr_uplift37_vflying");
            }
        }
    }

    /** Ends the player's own lock and any lock holding him. */
    private static void endFor(ServerPlayer p) {
        // As a held target, the lock's flags on him are restored first and the lock then ends as
        // canceled; finish's own restoreTarget finds nothing left to do.
        final Session own = SESSIONS.get(p.m_20148_());
        if (own != null) {
            finish(own, true);
        }
        final Session victim = TARGETS.get(p.m_20148_());
        if (victim != null) {
            restoreTarget(victim);
            finish(victim, true);
        }
    }

    /** A held victim cannot pearl out. */
    @SubscribeEvent
    public static void pearl(EntityTeleportEvent.EnderPearl e) {
        if (held(e.getPlayer())) {
            e.setCanceled(true);
            pearlBlocks++;
        }
    }

    /** A held victim cannot chorus-teleport out. */
    @SubscribeEvent
    public static void chorus(EntityTeleportEvent.ChorusFruit e) {
        if (held(e.getEntityLiving())) {
            e.setCanceled(true);
            pearlBlocks++;
        }
    }

    /** Whether the entity is held in the air by a lock (rise, laser, smash or plunge). */
    private static boolean held(LivingEntity living) {
        // Held only in the rise, laser, smash and plunge phases; wind-up, dash and landing do not
        // count, and client-side entities never count.
        if (living == null || TARGETS.isEmpty() || living.m_9236_().f_46443_) {
            return false;
        }
        final Session s = TARGETS.get(living.m_20148_());
        return s != null && s.target == living
                && (s.phase == 2 || s.phase == 3 || s.phase == 6
                || s.phase == 7);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        // A dead caster's lock ends as canceled. A dead target is released: the dash is aborted,
        // the other phases recover, and phase 0 needs nothing.
        final LivingEntity dead = e.getEntity();
        if (dead.m_9236_().f_46443_) {
            return;
        }
        if (dead instanceof ServerPlayer deadPlayer) {
            flushFlight(deadPlayer);
        }
        final Session own = SESSIONS.get(dead.m_20148_());
        if (own != null) {
            finish(own, true);
        }
        final Session victim = TARGETS.get(dead.m_20148_());
        // A death during the lock's own hit is handled by the hit's caller.
        if (victim != null && victim.target == dead && !victim.impacting) {
            restoreTarget(victim);
            if (victim.phase != 0 && victim.phase != 5) {
                recover(victim);
            } else if (victim.phase == 5) {
                abortDash(victim, "target");
            }
        }
    }

    /**
     * Caps the caster's damage on a held target just short of lethal, so the
     * kill is left to the final laser tick or the explosion.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void capShow(LivingDamageEvent e) {
        // Runs at LOW priority, after most damage changes. The final tick and the explosion are
        // exempt, so they can kill.
        final LivingEntity living = e.getEntity();
        if (TARGETS.isEmpty() || living.m_9236_().f_46443_) {
            return;
        }
        final Session s = TARGETS.get(living.m_20148_());
        if (s == null || s.target != living || s.finalTick) {
            return;
        }
        final boolean show = s.impacting || s.phase == 2 || s.phase == 3
                || s.phase == 6 || s.phase == 7;
        if (!show) {
            return;
        }
        final DamageSource source = e.getSource();
        final Entity attacker = source.m_7639_();
        // Only damage from the caster or with no attacker is capped, and not for a paired target
        // or a source with the f_268738_ tag. Example: 7 health against a 10-point hit is cut to
        // 6, and the lethal flag makes the final tick finish the target.
        if ((attacker == null || attacker == s.caster)
                && !source.m_269533_(DamageTypeTags.f_268738_)
                && !Pvp26.paired(s.caster, living)) {
            final float limit = Math.max(0.0F, living.m_21223_() - 1.0F);
            if (e.getAmount() > limit) {
                e.setAmount(limit);
                s.lethal = true;
                damageCaps++;
                lastCappedAmount = limit;
            }
        }
    }

    /** Cancels unattributed environmental damage to a held target. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void protect(LivingAttackEvent e) {
        // Runs at HIGH priority and cancels attacks with no attacking entity while the target is
        // held in the air, unless the source has the f_268738_ tag; damage from the caster or any
        // other entity is not cancelled here.
        final LivingEntity living = e.getEntity();
        if (TARGETS.isEmpty() || living.m_9236_().f_46443_) {
            return;
        }
        final Session s = TARGETS.get(living.m_20148_());
        if (s == null || s.target != living) {
            return;
        }
        final boolean show = s.phase == 2 || s.phase == 3
                || s.phase == 6 || s.phase == 7;
        final DamageSource source = e.getSource();
        if (show && source.m_7639_() == null
                && !source.m_269533_(DamageTypeTags.f_268738_)) {
            e.setCanceled(true);
            environmentBlocks++;
        }
    }

    /** Keeps endermen and similar from teleporting out of a live lock. */
    @SubscribeEvent
    public static void enderTeleport(EntityTeleportEvent.EnderEntity e) {
        // Blocked in every live phase except landing and phase 0, including the wind-up and dash.
        final LivingEntity living = e.getEntityLiving();
        if (TARGETS.isEmpty() || living == null || living.m_9236_().f_46443_) {
            return;
        }
        final Session s = TARGETS.get(living.m_20148_());
        if (s != null && s.target == living && s.phase != 4 && s.phase != 0) {
            e.setCanceled(true);
            teleportBlocks++;
        }
    }

    /** Cancels fall damage for the first landing inside the grace window. */
    @SubscribeEvent
    public static void fall(LivingFallEvent e) {
        // The grace entry is removed on the first fall event even when it has expired, so only one
        // landing is protected.
        final LivingEntity living = e.getEntity();
        if (LANDING.isEmpty() || living.m_9236_().f_46443_) {
            return;
        }
        final Landing landing = LANDING.remove(living.m_20148_());
        if (landing != null && landing.entity == living && living.f_19797_ <= landing.until) {
            e.setDamageMultiplier(0.0F);
            landingProtects++;
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent e) {
        if (e.getLevel().m_5776_()) {
            return;
        }
        final Entity entity = e.getEntity();
        final Session victim = TARGETS.get(entity.m_20148_());
        if (victim != null && victim.target == entity) {
            restoreTarget(victim);
            finish(victim, true);
        }
        final Watch w = WATCH.get(entity.m_20148_());
        if (w != null && w.entity == entity) {
            WATCH.remove(entity.m_20148_());
            handoffDrops++;
        }
    }

    /**
     * Expires landing grace, restores victim flight once the player lands or
     * the grace runs out, and restores watched entities once no other
     * subsystem holds them.
     */
    @SubscribeEvent
    public static void watchTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        // Expired, removed or dead grace entries are purged every 40 server ticks, so a stale
        // entry can outlive its window by up to 40 ticks.
        if (!LANDING.isEmpty() && e.getServer() != null && e.getServer().m_129921_() % 40 == 0) {
            LANDING.values().removeIf(l -> l.entity.m_213877_() || !l.entity.m_6084_()
                    || l.entity.f_19797_ > l.until);
        }
        if (!FLIGHT.isEmpty()) {
            final Iterator<Flight> fit = FLIGHT.values().iterator();
            while (fit.hasNext()) {
                final Flight f = fit.next();
                final ServerPlayer sp = f.player;
                if (sp.m_213877_() || sp.m_9232_()) {
                    fit.remove();
                    continue;
                }
                // The restoration waits while the player still fails each of these landing-type
                // checks, is alive and is before his deadline; meeting any of them, or reaching
                // the deadline, restores the flags.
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
        final Iterator<Watch> it = WATCH.values().iterator();
        while (it.hasNext()) {
            final Watch w = it.next();
            final LivingEntity t = w.entity;
            if (t.m_213877_() || !t.m_6084_()) {
                it.remove();
                handoffDrops++;
                continue;
            }
            // A watched entity is restored only after every foreign owner lets go; while one still
            // holds it, it is skipped.
            if (foreignOwner(t) != null) {
                continue;
            }
            t.m_20242_(restoredNoGravity(t, w.noGravity));
            if (t instanceof EnderDragon dragon) {
                restoreDragon(dragon, w.dragonPhase);
            } else if (t instanceof Mob m) {
                m.m_21557_(w.noAi);
            }
            clearTags(t);
            it.remove();
            handoffRestores++;
            restores++;
        }
    }

    /**
     * Removes the float marker and every saved value, which turns the join repair off for this
     * entity.
     */
    private static void clearTags(LivingEntity t) {
        final CompoundTag tag = t.getPersistentData();
        tag.m_128473_("sr_uplift37_float");
        tag.m_128473_("sr_uplift37_nograv");
        tag.m_128473_("sr_uplift37_noai");
        tag.m_128473_("sr_uplift37_dragon");
    }

    /**
     * Repairs flags left behind by a lock that did not end cleanly, using the
     * values stored in persistent data, unless a live lock or watch still owns
     * the entity.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        // Runs on every server-side living entity joining a level and repairs three separate
        // things: the caster's gravity, a victim's flight flags and a target's float flags.
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof LivingEntity living)) {
            return;
        }
        final CompoundTag tag = living.getPersistentData();
        if (tag.m_128471_("sr_uplift37_caster") && living instanceof ServerPlayer player) {
            final Session own = SESSIONS.get(player.m_20148_());
            // A caster whose own live session still exists is left floating; otherwise the saved
            // gravity flag comes back.
            if (own == null || own.caster != player) {
                player.m_20242_(tag.m_128471_("sr_uplift37_caster_nograv"));
                tag.m_128473_("sr_uplift37_caster");
                tag.m_128473_("sr_uplift37_caster_nograv");
                repairs++;
            }
        }
        if (tag.m_128471_("sr_uplift37_vflight") && living instanceof ServerPlayer victim) {
            final Session held = TARGETS.get(victim.m_20148_());
            // Skipped while a lock still holds the player or his flight restoration is pending in
            // FLIGHT.
            if ((held == null || held.target != victim) && !FLIGHT.containsKey(victim.m_20148_())) {
                restoreFlight(new Flight(victim, tag.m_128471_("sr_uplift37_vmayfly"),
                        tag.m_128471_("sr_uplift37_vflying"), 0));
                repairs++;
            }
        }
        if (!tag.m_128471_("sr_uplift37_float")) {
            return;
        }
        // A target still held by a live lock or waiting in WATCH keeps its float flags.
        final Session s = TARGETS.get(living.m_20148_());
        if (s != null && s.target == living) {
            return;
        }
        final Watch w = WATCH.get(living.m_20148_());
        if (w != null && w.entity == living) {
            return;
        }
        living.m_20242_(restoredNoGravity(living, tag.m_128471_("sr_uplift37_nograv")));
        if (living instanceof EnderDragon dragon) {
            // A missing dragon tag reads as -1, which restoreDragon treats as hovering.
            restoreDragon(dragon, tag.m_128441_("sr_uplift37_dragon") ? tag.m_128451_("sr_uplift37_dragon") : -1);
        } else if (living instanceof Mob m) {
            m.m_21557_(tag.m_128471_("sr_uplift37_noai"));
        }
        clearTags(living);
        repairs++;
    }

    /** Sends a caster's live state to a player who starts tracking him. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        // A player who starts tracking a caster mid-lock is sent the current state so his client
        // can show it.
        if (e.getEntity() instanceof ServerPlayer observer && e.getTarget() instanceof ServerPlayer caster) {
            final Session s = SESSIONS.get(caster.m_20148_());
            if (s != null) {
                Uplift37Net.sendTo(observer, s.packet(null));
            }
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) {
        final List<Session> all = new ArrayList<>(SESSIONS.values());
        for (final Session s : all) {
            restoreTarget(s);
            restoreCaster(s);
        }
        flushAllFlight();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        final List<Session> all = new ArrayList<>(SESSIONS.values());
        for (final Session s : all) {
            restoreTarget(s);
            restoreCaster(s);
        }
        flushAllFlight();
        SESSIONS.clear();
        TARGETS.clear();
        WATCH.clear();
        LANDING.clear();
    }

    /**
     * FLIGHT is emptied before the restorations run; players for whom the m_9232_ check holds are
     * skipped.
     */
    private static void flushAllFlight() {
        final List<Flight> all = new ArrayList<>(FLIGHT.values());
        FLIGHT.clear();
        for (final Flight f : all) {
            if (!f.player.m_9232_()) {
                restoreFlight(f);
            }
        }
    }

    /**
     * One lock, shared by SESSIONS and TARGETS. The timestamps are values of t, the session's tick
     * counter, and -1 means that step has not happened.
     */
    private static final class Session {
        final ServerPlayer caster;
        final LivingEntity target;
        final ServerLevel level;

        int t;
        int phase;
        int windupAt = -1;
        int impactAt = -1;
        int laserAt = -1;
        int recoverAt = -1;
        int plannedLaser = -1;
        int laserDelay = 14;
        int lastSync;
        int lostSight;

        boolean floating;
        boolean impacting;
        boolean finalTick;
        boolean lethal;
        boolean bleedPending;
        boolean savedNoGravity;
        boolean savedNoAi;
        /**
         * Stays -1 for any target that is not a dragon.
         */
        int savedDragonPhase = -1;
        boolean flightSaved;
        boolean savedMayfly;
        boolean savedFlyingAbility;
        boolean launched;
        boolean shattered;

        double launchY;
        boolean kinematic;
        Vec3 riseFrom;
        /** The last rise position that was known to be clear. */
        Vec3 lastRisePos;
        Vec3 risePush = Vec3.f_82478_;
        double riseH;
        double plannedRise;
        Vec3 holdPos;
        float laserDealt;
        float laserIntended;
        int pvpHitsDone;

        boolean dashed;
        boolean special;
        boolean clench;
        boolean casterFloating;
        boolean casterNoGravity;
        boolean casterAirborne;
        Vec3 dashFrom;
        Vec3 lastTargetPos;
        int dashTicks;
        int stuck;
        double dashTravel;
        double lastStep;

        boolean combo;
        int riseTicks = 14;
        /** Where he stood when the chase began. */
        Vec3 chaseFrom;
        /** Horizontal offset from the apex to the chase start. */
        Vec3 chaseSide;
        /** The point above the target the chase heads for. */
        Vec3 smashPoint;
        /** The target's position as read at the start of this tick. */
        Vec3 seen;
        /** The fraction of the planned rise the target was seen to reach. */
        double riseSeen = 1.0;
        int smashAt = -1;

        Vec3 plungeFrom;
        double groundY;
        int plungeAt = -1;
        int groundAt = -1;
        /** Where the target hit the ground. */
        Vec3 crater;
        /** The caster's position when the plunge began. */
        Vec3 diveFrom;
        /** Where the caster hangs above the crater. */
        Vec3 hoverPoint;
        boolean exploded;

        Vec3 landFrom;
        Vec3 landTo;

        Session(ServerPlayer caster, LivingEntity target, ServerLevel level) {
            this.caster = caster;
            this.target = target;
            this.level = level;
        }

        /** Whether the dash should arc upward: the caster is near the ground or the target stands on it. */
        boolean liftPath() {
            return (dashFrom != null && !caster.m_9236_().m_45756_(caster,
                    caster.m_20191_().m_82386_(0.0, -1.2, 0.0))) || target.m_20096_();
        }

        /**
         * Packs the session's visual flags into bits for the client: 1 dashed, 2 special, 4
         * shattered, 8 clench, 0x10 caster airborne, 0x20 combo, 0x40 ground hit done, 0x80
         * exploded.
         */
        int flags() {
            int f = 0;
            if (dashed) {
                f |= 1;
            }
            if (special) {
                f |= 2;
            }
            if (shattered) {
                f |= 4;
            }
            if (clench) {
                f |= 8;
            }
            if (casterAirborne) {
                f |= 0x10;
            }
            if (combo) {
                f |= 0x20;
            }
            if (groundAt >= 0) {
                f |= 0x40;
            }
            if (exploded) {
                f |= 0x80;
            }
            return f;
        }

        Uplift37Net.State packet(Vec3 point) {
            // A null point stands for the target's box centre, or the caster's position if there
            // is no target.
            Vec3 at = point;
            if (at == null) {
                at = target != null ? target.m_20191_().m_82399_() : caster.m_20182_();
            }
            return new Uplift37Net.State(caster.m_19879_(), caster.m_20148_(),
                    target == null ? -1 : target.m_19879_(), phase, t,
                    at.f_82479_, at.f_82480_, at.f_82481_, windupAt, plannedLaser, flags(), (float) plannedRise);
        }
    }

    /**
     * until is an entity tick count; the fall handler honours the grace only up to that tick.
     */
    private record Landing(LivingEntity entity, int until) {
    }

    /** A player victim's saved flight flags, pending restoration until the given tick. */
    private record Flight(ServerPlayer player, boolean mayfly, boolean flying,
                          int until) {
    }

    /** An entity whose flags are restored once the subsystem that took it lets go. */
    private static final class Watch {
        final LivingEntity entity;
        final boolean noGravity;
        final boolean noAi;
        final int dragonPhase;

        Watch(LivingEntity entity, boolean noGravity, boolean noAi, int dragonPhase) {
            this.entity = entity;
            this.noGravity = noGravity;
            this.noAi = noAi;
            this.dragonPhase = dragonPhase;
        }
    }
}
