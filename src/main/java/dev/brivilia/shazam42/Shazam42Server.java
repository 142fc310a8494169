/*
 * Runs the server half of a lightning-based power set: numbered client actions come in through
 * action(), per-player timers and channels advance in playerTick(), and state and effect packets
 * go out to nearby players. action() re-checks ready() and busy() for each request and either acts
 * at once or stamps a tick in the per-player Run, which playerTick() later turns into the punch,
 * blast, clap, shots or beam pulses. Every hit goes through zap(), which picks a fixed per-kind
 * amount for pvpTarget() targets, caps bosses, and pins that amount in a thread-local that
 * finalDamage() reads back during the same hurt call. Runtime state lives in the static RUNS and
 * SHOCKS maps, while the transformed, hood and bolt-mode flags persist under one compound in the
 * player's persistent data, read once per Run by ensureLoaded() and written by save().
 */
package dev.brivilia.shazam42;

import com.google.common.collect.Multimap;

import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.common.SonicTuning12;
import dev.brivilia.network.FxNetwork8;
import dev.brivilia.power.Energy26;
import dev.brivilia.power.HeroPower9;
import dev.brivilia.power.PowerEvents;
import dev.brivilia.power.PunchTerrain7;
import dev.brivilia.power.SonicBoom;
import dev.brivilia.punch24.PunchCharge24;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Listens on the Forge event bus through static handlers; most handlers return early unless the
 * entity is a ServerPlayer or the level passes the server-side check, and serverTick only acts on
 * a ServerLevel.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class Shazam42Server {

    // action ids sent by the client
    public static final int ACT_TRANSFORM = 1;
    public static final int ACT_HOOD = 2;
    public static final int ACT_FLIGHT = 3;
    public static final int ACT_HAND_START = 4;
    public static final int ACT_HAND_BEAT = 5;
    public static final int ACT_HAND_STOP = 6;
    /**
     * Press and release come in pairs: a press only records chargeKind and chargeAt, and the
     * matching release turns the held ticks into power; a release whose chargeKind doesn't match
     * its own press kind is ignored.
     */
    public static final int ACT_PUNCH_PRESS = 7;
    public static final int ACT_PUNCH_RELEASE = 8;
    public static final int ACT_BLAST_PRESS = 9;
    public static final int ACT_BLAST_RELEASE = 10;
    public static final int ACT_LIFT = 11;
    public static final int ACT_CANCEL = 12;
    public static final int ACT_ULT = 13;
    public static final int ACT_RUN = 14;
    public static final int ACT_CLAP = 15;
    public static final int ACT_GRAB = 16;
    public static final int ACT_RTYPE = 17;
    /**
     * The value argument of action() carries the hand here, with 0.5 or more selecting hand 1, and
     * carries a tap count for ACT_SONIC and the bolt-mode switch for ACT_RTYPE.
     */
    public static final int ACT_SHOT = 18; // value = hand
    public static final int ACT_SONIC = 19;       // value = tap count
    public static final int ACT_SONIC_BEAT = 20;
    public static final int ACT_SONIC_STOP = 21;

    /**
     * Effect kind ids, placed first in every Shazam42Net.Fx this class sends; the other Fx fields
     * change meaning per kind, for example a size, a hand, a tick count or a hit-type code in the
     * last float.
     */
    public static final int FX_BOLT = 1;
    public static final int FX_SHOCK = 2;
    public static final int FX_ARC = 3;
    public static final int FX_PUNCH = 4;
    public static final int FX_BLAST = 5;
    public static final int FX_JAB = 6;
    public static final int FX_RING = 7;
    public static final int FX_AIRRING = 8;
    public static final int FX_CRASH = 9;
    public static final int FX_CLAP = 10;
    public static final int FX_BLINK = 11;
    public static final int FX_CUT = 12;
    public static final int FX_HANDBOLT = 13;
    public static final int FX_SHOT = 14;
    public static final int FX_HITRING = 15;
    public static final int FX_IMPACT = 16;
    public static final int FX_SONIC = 17;

    /**
     * Damage-type keys that source() resolves through the level's damage-type registry. LIGHTNING
     * deaths are picked up by charred(), and a PUNCH key tells vsSuperman() to fall back to the
     * jab amount for kinds it doesn't list.
     */
    public static final ResourceKey<DamageType> LIGHTNING = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("brivilia", "shazam_lightning"));
    public static final ResourceKey<DamageType> PUNCH = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("brivilia", "shazam_punch"));

    /**
     * Sound events built by sound() from paths under the brivilia namespace; they are played at
     * world positions through the level, so everyone in earshot hears them.
     */
    static final SoundEvent SND_STRIKE = sound("shazam42.strike");
    static final SoundEvent SND_ZAP = sound("shazam42.zap");
    static final SoundEvent SND_PUNCH = sound("shazam42.punch");
    static final SoundEvent SND_BLAST = sound("shazam42.blast");
    static final SoundEvent SND_TRANSFORM = sound("shazam42.transform");
    static final SoundEvent SND_IMPACT = sound("shazam42.impact");
    static final SoundEvent SND_SHOUT = sound("shazam42.shout");
    static final SoundEvent SND_SHOUT_REVERT = sound("shazam42.shout_revert");

    // Punch sound tiers by charge: low, mid from PUNCH_MID_FROM, full at FULL.
    static final SoundEvent SND_PUNCH_LOW = sound("shazam42.punch_low");
    static final SoundEvent SND_PUNCH_MID = sound("shazam42.punch_mid");
    static final SoundEvent SND_PUNCH_FULL = sound("shazam42.punch_full");
    static final float PUNCH_MID_FROM = 0.45F;
    /**
     * Threshold for a full charge, used by punchSound, for the ground crater when a punch hits
     * nothing, and for a blast's crater and recoil; with 0.999 instead of 1, a power of 0.9995
     * still counts as full.
     */
    static final float FULL = 0.999F;

    /**
     * Fixed modifier ids: add() and addModifiers() look up a modifier by id before adding, so
     * calling them every tick keeps at most one copy of each bonus on the player.
     */
    private static final UUID HEALTH = UUID.fromString("5a7a3420-42f1-4c2b-9d6e-0b0c42a1f001");
    private static final UUID ARMOR = UUID.fromString("4b0e7c57-207e-49a7-9118-437b299abcf3");
    private static final UUID TOUGHNESS = UUID.fromString("4b0e7c57-207e-49a7-9118-437b299abcf4");
    private static final UUID KNOCKBACK = UUID.fromString("4b0e7c57-207e-49a7-9118-437b299abcf5");
    /**
     * Minimum upward speed jump() gives a transformed player; lower positive vertical speeds at
     * the jump are raised to it, faster ones are kept.
     */
    static final double JUMP_SPEED = 0.776070327558015;
    /**
     * Key of the compound in the player's persistent data holding the t, h and rb flags; its
     * presence also lets login() and playerTick() handle a player who no longer wears the set.
     */
    private static final String NBT = "sr_shazam42";
    /**
     * Keyed by player UUID. run() creates entries on demand; logout, the clone event and server
     * stop remove them, so a Run never outlives the player entity's session.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    /**
     * Keyed by entity id, so each entity carries at most one rider; shock() extends a live rider
     * on the same entity object instead of stacking a second one.
     */
    private static final Map<Integer, Shock> SHOCKS = new HashMap<>();

    // QA counters
    public static int transforms;
    public static int reverts;
    public static int strikeHits;
    public static int handHits;
    public static int chainHits;
    public static int jabs;
    public static int punches;
    public static int blasts;
    public static int shockHits;
    public static int flightToggles;
    public static int runToggles;
    public static int claps;
    public static int clapHits;
    public static int superJumps;
    public static float lastDamage;
    public static String lastKind = "";
    public static int vsHits;
    public static float lastVs;
    public static String lastVsKind = "";
    public static float vsTotal;
    public static float lastPunchPower;
    public static float lastBlastPower;
    public static int lastChainCount;
    public static int shots;
    public static int shotHits;
    public static int shotBlocks;
    public static int rTypeChanges;
    public static int charredDeaths;
    public static int impacts;
    public static int shouts;
    public static long lastShoutTick = -1L;
    public static float lastImpactStrength;
    public static String lastCharred = "";

    private Shazam42Server() {}

    static SoundEvent sound(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("brivilia", path));
    }

    /** Server-only per-player runtime state. */
    static final class Run {
        /**
         * Tick of the last hand start or beat; tickHands stops the beam once more than 12 ticks
         * pass without a beat, so a client that stops beating loses the beam.
         */
        long handBeat = Long.MIN_VALUE;
        /**
         * Earliest tick for the next beam damage pulse; action sets it one tick after the start
         * and tickHands moves it 5 ticks ahead after each pulse.
         */
        long nextHandDamage;
        Vec3 aim = Vec3.f_82478_;
        /**
         * Entity id under the beam, or -1 when the beam ends on a block or in the air; changing it
         * sets dirty so clients redraw the beam target.
         */
        int mainTarget = -1;
        /**
         * Ids chained from the main target on the last pulse; packet() sends them right after
         * mainTarget in one array.
         */
        int[] chain = new int[0];
        /**
         * Long.MIN_VALUE means nothing is pending; otherwise playerTick lands the punch with
         * punchPendingPower once the game time reaches this tick. The blast pair below works the
         * same way.
         */
        long punchPendingAt = Long.MIN_VALUE;
        float punchPendingPower;
        long blastPendingAt = Long.MIN_VALUE;
        float blastPendingPower;
        /**
         * Clap build-up end; playerTick fires the clap once this tick is reached and clears the
         * stamp even when the player is no longer ready.
         */
        long clapPendingAt = Long.MIN_VALUE;
        /**
         * Flips between 0 and 1 on every jab, so consecutive jabs alternate hands.
         */
        int jabHand;
        /**
         * Marks flight given by this class; disarm() only strips flight while this is set, and
         * upkeep sets it on every transformed tick.
         */
        boolean grantedFlight;
        /**
         * fall() cancels fall damage until this game tick; disarm() sets it 200 ticks ahead.
         */
        long landingProtectUntil = Long.MIN_VALUE;
        /**
         * When true, the next playerTick syncs regardless of the interval; it starts true so a new
         * Run is sent on its first tick.
         */
        boolean dirty = true;
        /**
         * Guards ensureLoaded so the persistent flags are read once per Run; login resets it to
         * force a fresh read, respawn and qaSet set it to skip one.
         */
        boolean loaded;
        /**
         * Player tick count at the last sync; playerTick compares the gap against a 2, 10 or 40
         * tick interval.
         */
        int lastSync = Integer.MIN_VALUE;
        /**
         * ACT_FLIGHT requests within 3 ticks of the previous accepted toggle are ignored, which
         * keeps a double-tap from toggling twice.
         */
        long lastFlightToggle = Long.MIN_VALUE;
        /**
         * Tick of the last accepted shot; ACT_SHOT needs 3 ticks to have passed.
         */
        long lastShot = Long.MIN_VALUE;
        /**
         * Bolts in flight; fireShot adds one per shot and tickShots removes each when its arrival
         * tick comes.
         */
        final List<Shot> shots = new ArrayList<>();
        /**
         * Sonic gear 0 to 3; each boom inside a live lease raises it by one, and sonicStop resets
         * it to 0.
         */
        int sonicGear;
        /**
         * End tick of the sonic lease, or Long.MIN_VALUE when no boost runs; booms and beats push
         * it SONIC_LEASE ticks ahead.
         */
        long sonicUntil = Long.MIN_VALUE;
    }

    /**
     * target is an entity id or -1; at is the arrival tick; block is true only for a shot that hit
     * no entity but did hit a block, and only chooses the landing sound.
     */
    record Shot(int target, long at, Vec3 end, Vec3 dir, boolean block) {}

    /** A lingering electric rider on a target. */
    static final class Shock {
        final LivingEntity target;
        final ServerPlayer caster;
        /**
         * Expiry tick; shock() only ever moves it later.
         */
        long until;
        /**
         * Tick of the next damage pulse, stepped by 5 in tickShocks and left untouched when
         * shock() extends the rider.
         */
        long next;
        /**
         * Damage per second; tickShocks deals a quarter of it on each 5-tick pulse, so four pulses
         * a second add up to the full value.
         */
        float pve;
        float pvp;

        Shock(LivingEntity target, ServerPlayer caster, long until, long next, float pve, float pvp) {
            this.target = target;
            this.caster = caster;
            this.until = until;
            this.next = next;
            this.pve = pve;
            this.pvp = pvp;
        }
    }

    /**
     * Creates the Run on first use; handlers that must not create one, such as sonicBoosting,
     * fall, tracking and markDirty, read RUNS directly instead.
     */
    static Run run(ServerPlayer p) {
        return RUNS.computeIfAbsent(p.m_20148_(), u -> new Run());
    }

    /**
     * The level's game time, the clock that every tick stamp in St and Run is compared against.
     */
    static long now(ServerPlayer p) {
        return p.m_9236_().m_46467_();
    }

    /**
     * Gate for nearly every offensive action: state present and transformed, alive, full set worn,
     * two further player-state checks false, and no strike in progress. Deferred moves call it
     * again when they fire.
     */
    public static boolean ready(ServerPlayer p) {
        Shazam42.St s = Shazam42.state(p);
        return s != null && s.transformed && p.m_6084_() && !p.m_5833_() && !p.m_5803_() && Shazam42.isShazamSet(p)
                && !Shazam42.striking(p);
    }

    /**
     * The hand beam, a held charge, a lift and an ult exclude each other: starting any of them
     * requires this to be false.
     */
    static boolean busy(Shazam42.St s) {
        return s.firing || s.chargeAt != Long.MIN_VALUE || s.lifting || s.ulting;
    }

    /**
     * Targets that take vsSuperman's fixed per-kind amounts instead of the configured pve values:
     * clones, players wearing the suit, transformed players, and players CombatProfile27 reports
     * as powered.
     */
    public static boolean pvpTarget(LivingEntity t) {
        if (t instanceof SupermanClone27) return true;
        return t instanceof Player pl && (PowerEvents.hasSuit(pl)
                || Shazam42.isTransformed(pl)
                || CombatProfile27.powered(pl));
    }

    /**
     * Shared target filter: a living entity other than the caster that passes two state checks and
     * is not an armour stand, and not a player for whom either of two mode checks is true.
     * CombatProfile27 has the final say; if it throws a RuntimeException, the target is allowed
     * only when caster.m_7307_(t) is false.
     */
    public static boolean valid(ServerPlayer caster, Entity e) {
        if (e instanceof LivingEntity t && e != caster && t.m_6084_() && !t.m_213877_() && !(t instanceof ArmorStand)) {
            if (t instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) return false;
            try {
                return CombatProfile27.allowed(caster, t);
            } catch (RuntimeException ex) {
                return !caster.m_7307_(t);
            }
        }
        return false;
    }

    /**
     * Builds a source of the given damage type from the level registry with the caster attached,
     * so finalDamage and meleeDamage can find the caster as the source's entity.
     */
    static DamageSource source(ServerPlayer caster, ResourceKey<DamageType> key) {
        return new DamageSource(caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(key), caster);
    }

    public static boolean zap(ServerPlayer caster, LivingEntity t, float pve, float pvp, ResourceKey<DamageType> key,
            Vec3 push, String kind) {
        // Invalid targets are refused before any damage or knockback.
        if (!valid(caster, t)) return false;
        boolean vs = pvpTarget(t);
        // Amount choice: pvp targets get vsSuperman's value for the kind, with punchFamily true
        // only for the PUNCH key; bosses get pve capped at bossCap; everything else gets pve.
        // Example: pve 40 on a Wither with bossCap 20 deals 20.
        float amount = vs ? vsSuperman(kind, key == PUNCH, pve)
                : boss(t) ? Math.min(pve, Shazam42Config.bossCap()) : pve;
        // A zero amount, such as kind shock on a pvp target, applies neither damage nor push and
        // returns false.
        if (amount <= 0.0F) return false;
        // Velocity before the hit; on a successful hit the push is added to this value and written
        // over whatever velocity the target has after the hurt call.
        Vec3 before = t.m_20184_();
        t.f_19802_ = 0;
        DamageSource src = source(caster, key);
        boolean hurt;
        if (vs) {
            // finalDamage() pins the final amount for this exact hit
            FINAL.set(new Final(t, src, amount, kind));
            // The finally clears the thread-local even if the hurt call throws, so no later damage
            // event can match a stale Final.
            try {
                hurt = t.m_6469_(src, amount);
            } finally {
                FINAL.remove();
            }
        } else {
            hurt = t.m_6469_(src, amount);
        }
        if (hurt) {
            lastDamage = amount;
            lastKind = kind;
            // The push is scaled by max(0, 1 - 0.7 × knockback resistance): the hero bonus of 0.6
            // leaves 0.58 of the push, and about 1.43 or more removes it; a null push keeps the
            // pre-hit velocity unchanged.
            double resist = t.m_21133_(Attributes.f_22278_);
            Vec3 v = push == null ? before : before.m_82549_(push.m_82490_(Math.max(0.0, 1.0 - resist * 0.7)));
            t.m_20256_(v);
            t.f_19864_ = true;
            if (t instanceof ServerPlayer sp) sp.f_19864_ = true;
        }
        return hurt;
    }

    /**
     * Binds the pinned amount to one target and one source object; finalDamage matches both by
     * identity, so only the hit zap started is rewritten.
     */
    record Final(LivingEntity target, DamageSource source, float amount, String kind) {}

    /**
     * Per thread, so the pin only applies to damage events raised inside the hurt call on the zap
     * thread.
     */
    private static final ThreadLocal<Final> FINAL = new ThreadLocal<>();
    /**
     * Charge of the punch or blast being dealt, 0 to 1; punchHit and fireBlast set it before
     * calling zap, and vsSuperman reads it for the charged kinds, so any other kind that reads it
     * sees the last value set.
     */
    static float hitCharge;
    public static int meleeHits;
    /**
     * Ticks a sonic boost lasts after a boom or a renewal beat.
     */
    static final long SONIC_LEASE = 16L;
    public static int sonicBooms;
    public static int sonicGearSeen;
    public static long sonicSprintReleases;
    /**
     * When true, dormant() computes zero for every total and so removes its counter-modifiers.
     */
    public static boolean qaDormantOff;
    public static float lastDormantArmor;
    public static float lastDormantToughness;
    public static int revertShouts;

    /**
     * Narrower than pvpTarget: only clones and players wearing the suit, not transformed or
     * powered players.
     */
    public static boolean superman(LivingEntity t) {
        return t instanceof SupermanClone27
                || (t instanceof Player pl && PowerEvents.hasSuit(pl));
    }

    public static boolean boss(LivingEntity t) {
        // Three fixed boss types first; the loop then matches by simple class name on the target's
        // class and its superclasses, stopping at LivingEntity.
        if (t instanceof WitherBoss || t instanceof EnderDragon || t instanceof Warden) return true;
        // looked up by class name, so no hard dependency on the mech class
        for (Class<?> c = t.getClass(); c != null && c != LivingEntity.class;
                c = c.getSuperclass()) {
            if (c.getSimpleName().equals("LexMech40")) return true;
        }
        return false;
    }

    /** Fixed per-kind damage against Superman-class targets; charged kinds scale with {@link #hitCharge}. */
    static float vsSuperman(String kind, boolean punchFamily, float fallback) {
        // Charge clamped to 0..1 so lerps stay between their end points.
        float x = Math.max(0f, Math.min(1f, hitCharge));
        // The stream value is vsStream × 5 / 20, one share per 5-tick beam pulse: vsStream 8 gives
        // 2 per pulse, and chained targets get half of that.
        float stream = Shazam42Config.vsStream() * 5.0F / 20f;
        // Ult stages deal multiples of vsUltimate / 20: with vsUltimate 60, u is 3, so ult4 deals
        // 12, ult0 deals 9 and ult6 deals 3.
        float u = Shazam42Config.vsUltimate() / 20f;

        float vs = switch (kind) {
            case "ult0", "ult3" -> u * 3f;
            case "ult1", "ult2", "ult5" -> u * 2f;
            case "ult6", "ult7", "ult8", "ult9" -> u;
            case "ult4" -> u * 4f;
            // The final ult stage keeps the caller's own pve amount.
            case "ult-end" -> fallback;

            case "melee" -> Shazam42Config.vsMelee();
            case "grab" -> Shazam42Config.vsGrab();
            case "throw" -> Shazam42Config.vsThrow();
            case "lift-squeeze" -> Shazam42Config.vsSqueeze();
            case "shock" -> 0f; // riders deal no damage
            // Lift bolts scale linearly with the current hitCharge.
            case "lift" -> Shazam42Config.vsLiftBolts() * x;

            case "jab" -> Shazam42Config.vsJab();
            // Example: jab 4, punch max 20 and charge 0.5 give 12; a fully charged punch gives the
            // max.
            case "punch" ->
                Shazam42Math.lerp(Shazam42Config.vsJab(), Shazam42Config.vsPunchMax(), x);
            case "strike" -> Shazam42Config.vsStrike();
            case "clap" -> Shazam42Config.vsClap();

            case "bolt" -> Shazam42Config.vsBolt();
            case "blast" -> Shazam42Math.lerp(
                    Shazam42Config.vsBlastMin(), Shazam42Config.vsBlastMax(), x);
            // Chained blast targets take half of what the main target would at the same charge.
            case "blast-chain" -> Shazam42Math.lerp(
                    Shazam42Config.vsBlastMin(), Shazam42Config.vsBlastMax(), x) * 0.5f;
            case "hand" -> stream;
            case "chain" -> stream * 0.5f;

            // Kinds not listed fall back by damage type: PUNCH callers get the jab amount,
            // everything else the generic bolt amount.
            default -> punchFamily ? Shazam42Config.vsJab() : Shazam42Config.vsOtherBolt();
        };
        return vs;
    }

    /**
     * Last word on damage dealt by a player: pins the scaled amount of our own hits, caps a
     * transformed player's melee on Superman-class targets, then lets the ult take its share.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalDamage(LivingDamageEvent e) {
        // Runs at LOWEST priority, after other handlers have changed the amount, so the amounts
        // set here are final unless the ult changes them.
        LivingEntity t = e.getEntity();
        if (t.m_9236_().f_46443_) return;
        // Only damage whose source entity is a server player is touched.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;

        Final fin = FINAL.get();
        // A pinned hit matches only on the same target and the same source instance, so other
        // damage to that target during the hurt call keeps its own amount.
        if (fin != null && fin.target() == t && fin.source() == e.getSource()) {
            vsCount(fin.amount(), fin.kind());
            e.setAmount(fin.amount());
        } else if (pvpTarget(t) && Shazam42.isTransformed(p)
                && e.getSource().m_276093_(DamageTypes.f_268464_)) {
            // a thrown target takes no melee damage while in flight
            boolean thrown = Shazam42Grab.inFlight(t, p);
            // Unpinned melee of the checked damage type by a transformed player on a pvp target
            // becomes vsMelee, or 0 while the target is flying from the player's throw; only
            // non-zero hits are counted.
            float n = thrown ? 0f : Shazam42Config.vsMelee();
            if (!thrown) vsCount(n, "melee");
            e.setAmount(n);
        }
        // Shazam42Ult.spare runs on every player-caused hit, pinned or not, and the amount is only
        // rewritten when its answer differs.
        float spare = Shazam42Ult.spare(p, t, e.getAmount());
        if (spare != e.getAmount()) e.setAmount(spare);
    }

    /** A transformed player's bare-hand melee deals the configured damage, capped on bosses. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void meleeDamage(LivingHurtEvent e) {
        // Runs at LOW priority on the hurt event, before finalDamage sees the damage event.
        LivingEntity t = e.getEntity();
        if (t.m_9236_().f_46443_) return;
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        // Both the source entity and the direct entity must be the player, so indirect hits such
        // as projectiles keep their amount.
        if (e.getSource().m_7640_() != p) return;
        if (!e.getSource().m_276093_(DamageTypes.f_268464_)) return;
        if (!Shazam42.isTransformed(p)) return;
        // pvp targets are left to finalDamage; a target in flight from this player's throw keeps
        // its unmodified damage.
        if (pvpTarget(t)) return;
        if (Shazam42Grab.inFlight(t, p)) return;

        // Example: meleeDamage 30 and bossCap 20 deal 20 to a Warden and 30 to any other non-pvp
        // target.
        e.setAmount(boss(t) ? Math.min(Shazam42Config.meleeDamage(), Shazam42Config.bossCap())
                : Shazam42Config.meleeDamage());
        meleeHits++;
    }

    /**
     * QA tally for damage dealt to pvp targets through finalDamage.
     */
    static void vsCount(float amount, String kind) {
        vsHits++;
        lastVs = amount;
        lastVsKind = kind;
        vsTotal += amount;
    }

    /** Contact sparks and impact sound at the hit point, sent to everyone around the caster. */
    public static void impact(ServerPlayer p, LivingEntity t, Vec3 at, Vec3 dir, float strength) {
        // Same as the full overload with bare set to false.
        impact(p, t, at, dir, strength, false);
    }

    /**
     * Strength is clamped to 0..1 and drives the effect and the sound: volume 0.45 + 1.15k and
     * pitch 1.30 - 0.45k plus up to 0.08 jitter, so k 1 gives volume 1.6 and pitch near 0.85.
     */
    public static void impact(ServerPlayer p, LivingEntity t, Vec3 at, Vec3 dir, float strength,
            boolean bare) {
        float k = Mth.m_14036_(strength, 0f, 1f);
        impacts++;
        lastImpactStrength = k;
        // no usable direction: fall back to the caster's look
        Vec3 d = (dir == null || dir.m_82556_() < 1.0E-6) ? p.m_20154_() : dir.m_82541_();
        // The target id is -1 when there is none; the last Fx field is 1 for a bare-hand impact
        // and 0 otherwise.
        Shazam42Net.around(p, new Shazam42Net.Fx(FX_IMPACT, p.m_19879_(), t == null ? -1 : t.m_19879_(),
                (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_,
                (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_,
                p.m_217043_().m_188505_(), k, bare ? 1.0F : 0.0F));
        p.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SND_IMPACT, SoundSource.PLAYERS,
                0.45f + 1.15f * k, 1.30f - 0.45f * k + p.m_217043_().m_188501_() * 0.08f);
    }

    // ========================================================================
    // Actions (client → server)
    // ========================================================================

    public static void action(ServerPlayer p, int action, int target, float value) {
        // Entry point for client requests. Dead or missing players are ignored, and ensureLoaded
        // runs before any case reads the persistent flags. Each case re-checks its own conditions
        // on the server, so a request sent while not ready, busy or out of energy is dropped
        // without an answer.
        if (p == null || !p.m_6084_()) return;
        Shazam42.St s = Shazam42.server(p);
        Run r = run(p);
        ensureLoaded(p, s, r);
        long now = now(p);

        switch (action) {
            case ACT_TRANSFORM -> transform(p, s, r);
            // The hood needs only the set, not the transformed form, and is saved at once; hoodAt
            // lets clients animate the change.
            case ACT_HOOD -> {
                if (!Shazam42.isShazamSet(p)) break;
                s.hood = !s.hood;
                s.hoodAt = now;
                save(p, s);
                r.dirty = true;
            }
            case ACT_FLIGHT -> {
                // Flight toggles need readiness, no lift, and 3 ticks since the last accepted
                // toggle.
                if (ready(p) && !s.lifting
                        && (r.lastFlightToggle == Long.MIN_VALUE || now - r.lastFlightToggle >= 3)) {
                    r.lastFlightToggle = now;
                    toggleFlight(p, r);
                }
            }
            case ACT_HAND_START -> {
                // The beam refuses while holding an entity (heldId >= 0), in bolt mode, while
                // busy, or without energy.
                if (!ready(p) || busy(s) || s.heldId >= 0 || s.rBolts || !Energy26.available(p)) break;
                s.firing = true;
                r.handBeat = now;
                r.nextHandDamage = now + 1;
                r.dirty = true;
            }
            case ACT_HAND_BEAT -> {
                // Beats only refresh the timestamp tickHands checks; a beat when the beam isn't
                // firing is ignored.
                if (s.firing) r.handBeat = now;
            }
            case ACT_HAND_STOP -> {
                if (s.firing) stopHands(s, r);
            }
            case ACT_PUNCH_PRESS -> {
                // A new punch charge can't start while a released punch is still pending or while
                // anything is held.
                if (ready(p) && !busy(s) && s.heldId < 0 && r.punchPendingAt == Long.MIN_VALUE) {
                    s.chargeKind = 1;
                    s.chargeAt = now;
                    r.dirty = true;
                }
            }
            case ACT_PUNCH_RELEASE -> {
                // The release only counts for the matching press kind and a live charge;
                // releasePunch clears the charge itself.
                if (s.chargeKind == 1 && s.chargeAt != Long.MIN_VALUE) releasePunch(p, s, r, value);
            }
            case ACT_BLAST_PRESS -> {
                if (ready(p) && !busy(s) && s.heldId < 0
                        && r.blastPendingAt == Long.MIN_VALUE
                        && Energy26.available(p)) {
                    s.chargeKind = 2;
                    s.chargeAt = now;
                    r.dirty = true;
                }
            }
            case ACT_BLAST_RELEASE -> {
                if (s.chargeKind == 2 && s.chargeAt != Long.MIN_VALUE) releaseBlast(p, s, r, value);
            }
            case ACT_LIFT -> {
                if (ready(p) && !busy(s) && s.heldId < 0 && Energy26.available(p)) {
                    Shazam42Lift.start(p, s, target);
                    r.dirty = true;
                }
            }
            case ACT_CANCEL -> cancelMoves(p, s, r);
            case ACT_ULT -> {
                if (ready(p) && !busy(s) && s.heldId < 0) {
                    Shazam42Ult.start(p, s, target);
                    r.dirty = true;
                }
            }
            case ACT_RUN -> {
                if (!ready(p) || s.lifting || s.ulting) break;
                s.running = !s.running;
                runToggles++;
                r.dirty = true;
            }
            case ACT_CLAP -> {
                // A clap needs 20 ticks since the previous clap release. The release fields are
                // set now so clients see the wind-up during the 8-tick build-up before clap()
                // runs.
                if (ready(p) && !busy(s) && s.heldId < 0
                        && r.clapPendingAt == Long.MIN_VALUE
                        && (s.releaseKind != 4 || s.releaseAt == Long.MIN_VALUE
                            || now - s.releaseAt >= 20)) {
                    s.releaseKind = 4; s.releaseAt = now; s.releasePower = 1f; s.releaseHand = 0;
                    r.clapPendingAt = now + 8; // build-up before the boom
                    r.dirty = true;
                }
            }
            case ACT_GRAB -> {
                // Grab presses go through either with something already held or when nothing else
                // runs; Shazam42Grab.press decides what the press does.
                if (ready(p) && (s.heldId >= 0 || !busy(s))) {
                    Shazam42Grab.press(p, s, now);
                    r.dirty = true;
                }
            }
            case ACT_RTYPE -> {
                // A value of 0.5 or more selects bolt mode. Switching to bolts stops a running
                // beam, and dirty is set even without a change so the client gets the current mode
                // back.
                boolean bolts = value >= 0.5f;
                if (Shazam42.isShazamSet(p) && bolts != s.rBolts) {
                    s.rBolts = bolts;
                    rTypeChanges++;
                    if (bolts && s.firing) stopHands(s, r);
                    save(p, s);
                }
                r.dirty = true;
            }
            case ACT_SHOT -> {
                // Shots need bolt mode, no busy channel or held entity, 3 ticks since the last
                // shot, and energy; the value picks the hand.
                if (ready(p) && s.rBolts && !busy(s) && s.heldId < 0
                        && (r.lastShot == Long.MIN_VALUE || now - r.lastShot >= 3)
                        && Energy26.available(p)) {
                    r.lastShot = now;
                    fireShot(p, s, r, value >= 0.5f ? 1 : 0, now);
                }
            }
            case ACT_SONIC -> {
                // The tap count is rounded and clamped to 1..3, and each tap is a separate boom
                // attempt; a refused tap doesn't stop the later ones, so three taps in one tick
                // can reach gear 3.
                int taps = Math.max(1, Math.min(3, Math.round(value)));
                for (int i = 0; i < taps; i++) sonicStart(p, s, r, now);
            }
            case ACT_SONIC_BEAT -> {
                // renews a live lease only; never starts a new boom
                if (r.sonicUntil != Long.MIN_VALUE && r.sonicUntil > now && sonicFlying(p, s))
                    r.sonicUntil = now + SONIC_LEASE;
            }
            // Stops the lease at once; nothing is sent when no lease is active.
            case ACT_SONIC_STOP -> sonicStop(p, r);
            default -> {
            }
        }
    }

    // ========================================================================
    // Sonic boom
    // ========================================================================

    static boolean sonicFlying(ServerPlayer p, Shazam42.St s) {
        // Conditions for a boom or a lease renewal: ready, no suit, not lifting or ulting, flying
        // flag on, and two further player-state checks false.
        return ready(p) && !PowerEvents.hasSuit(p) && !s.lifting && !s.ulting
                && p.m_150110_().f_35935_ && !p.m_20096_() && !p.m_20159_();
    }

    /**
     * Returns false, changing nothing, unless sonicFlying holds and SonicBoom.emit agrees.
     */
    static boolean sonicStart(ServerPlayer p, Shazam42.St s, Run r, long now) {
        if (!sonicFlying(p, s)) return false;
        if (!SonicBoom.emit(p)) return false;

        // a boom inside a live lease raises the gear; an expired lease starts over
        int prev = (r.sonicUntil == Long.MIN_VALUE || r.sonicUntil <= now) ? 0 : r.sonicGear;
        // Gear climbs 1, 2, 3 and stays at 3: three booms within one lease reach 3, while a boom
        // after the lease expired starts again at 1.
        r.sonicGear = Math.min(3, prev + 1);
        r.sonicUntil = now + SONIC_LEASE;

        p.m_6858_(true);
        // Flying speed comes from SonicTuning12 for the new gear; flySpeed writes only when the
        // value differs.
        flySpeed(p, SonicTuning12.speed(r.sonicGear));
        FxNetwork8.sync(p, r.sonicGear, false);
        sonicBooms++;
        sonicGearSeen = Math.max(sonicGearSeen, r.sonicGear);

        // Effect direction follows the motion, or the look when nearly still (squared speed under
        // 0.01).
        Vec3 dir = p.m_20184_().m_82556_() < 0.01 ? p.m_20154_()
                : p.m_20184_().m_82541_();
        // Effect origin sits at 55% of the player's height.
        Vec3 at = p.m_20182_().m_82520_(0, p.m_20206_() * 0.55, 0);
        Shazam42Net.around(p, new Shazam42Net.Fx(FX_SONIC, p.m_19879_(), -1,
                (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_, p.m_217043_().m_188505_(), 0.5f,
                8.0F));
        return true;
    }

    /**
     * Read-only: doesn't create a Run, and reports true only while the lease end lies in the
     * future.
     */
    public static boolean sonicBoosting(ServerPlayer p) {
        Run r = RUNS.get(p.m_20148_());
        return r != null && r.sonicUntil != Long.MIN_VALUE && r.sonicUntil > now(p);
    }

    /**
     * A no-op without a lease, so playerTick can call it on every untransformed tick without
     * sending anything; otherwise clears the lease and gear and tells FxNetwork8 the gear is 0.
     */
    static void sonicStop(ServerPlayer p, Run r) {
        if (r.sonicUntil == Long.MIN_VALUE) return;
        r.sonicUntil = Long.MIN_VALUE;
        r.sonicGear = 0;
        FxNetwork8.sync(p, 0, false);
    }

    /** Set-if-changed flying speed. */
    static void flySpeed(ServerPlayer p, float speed) {
        // Changes below 0.0001 are skipped, so repeated calls don't push the abilities out again.
        Abilities a = p.m_150110_();
        if (Math.abs(a.m_35942_() - speed) > 0.0001f) { a.m_35943_(speed); p.m_6885_(); }
    }

    // ========================================================================
    // Server internals
    // ========================================================================

    private static final UUID DORMANT_ARMOR = UUID.fromString("5a7a3420-42f1-4c2b-9d6e-0b0c42a1f011");
    /**
     * Ids separate from the transformed bonuses, so the dormant counter-modifiers and the hero
     * bonuses never replace each other.
     */
    private static final UUID DORMANT_TOUGHNESS = UUID.fromString("5a7a3420-42f1-4c2b-9d6e-0b0c42a1f012");
    private static final UUID DORMANT_KNOCKBACK = UUID.fromString("5a7a3420-42f1-4c2b-9d6e-0b0c42a1f013");
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** While untransformed, worn Shazam pieces give no armour, toughness or knockback resistance. */
    static void dormant(ServerPlayer p) {
        // recomputed from the worn pieces every tick
        boolean on = !qaDormantOff && p.m_6084_() && !Shazam42.isTransformed(p);
        // Totals stay 0 while transformed, dead or with qaDormantOff, which makes cancel() remove
        // the counter-modifiers.
        double a = 0, t = 0, k = 0;
        // Example: two worn pieces adding 8 and 6 armour give a = 14 and a -14 counter-modifier;
        // pieces not recognised as Shazam pieces are left out of the sum.
        if (on) {
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                ItemStack stack = p.m_6844_(slot);
                if (!Shazam42.isShazamPiece(stack)) continue;

                Multimap<Attribute, AttributeModifier> mods = stack.m_41638_(slot);
                a += sum(mods.get(Attributes.f_22284_));
                t += sum(mods.get(Attributes.f_22285_));
                k += sum(mods.get(Attributes.f_22278_));
            }
        }

        // Counter-modifier = -(dormant armour): exactly enough to make the pieces' total zero.
        cancel(p, Attributes.f_22284_, DORMANT_ARMOR, -a, "Shazam suit, untransformed (armour)");
        cancel(p, Attributes.f_22285_, DORMANT_TOUGHNESS, -t, "Shazam suit, untransformed (toughness)");
        cancel(p, Attributes.f_22278_, DORMANT_KNOCKBACK, -k, "Shazam suit, untransformed (knockback)");

        // Totals of the last run, kept for QA.
        lastDormantArmor = (float) a;
        lastDormantToughness = (float) t;
    }

    /**
     * Only ADDITION modifiers count; other operations are skipped, so multiplied bonuses are not
     * cancelled.
     */
    private static double sum(Collection<AttributeModifier> mods) {
        double v = 0;
        for (AttributeModifier m : mods) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) v += m.m_22218_();
        return v;
    }

    /** Set-if-changed by amount; a zero amount removes the modifier. */
    private static void cancel(ServerPlayer p, Attribute attribute, UUID id, double amount, String name) {
        // Players without the attribute are left alone.
        AttributeInstance inst = p.m_21051_(attribute);
        if (inst == null) return;
        AttributeModifier old = inst.m_22111_(id);

        // Amounts within 1e-6 of zero remove any existing modifier and add none.
        if (Math.abs(amount) < 1.0e-6) {
            if (old != null) inst.m_22120_(id);
            return;
        }
        // Unchanged amounts are left as they are, so the per-tick call doesn't remove and re-add.
        if (old != null && Math.abs(old.m_22218_() - amount) < 1.0e-6) return;

        // The old modifier is removed before the new one is added under the same id.
        if (old != null) inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Starts a strike in either direction; the form itself only flips later in strikeHit, when
     * playerTick reaches the hit tick.
     */
    static void transform(ServerPlayer p, Shazam42.St s, Run r) {
        if (!p.m_6084_() || p.m_5833_() || !Shazam42.isShazamSet(p)) return;
        // Ignored while a strike is already running or during a lift.
        if (Shazam42.striking(p) || s.lifting) return;

        // Every channel is stopped first so nothing keeps running through the strike.
        cancelMoves(p, s, r);

        long now = now(p);
        s.strikeAt = now;
        // +1 transforms and -1 reverts, chosen from the current form.
        s.strikeDir = s.transformed ? -1 : +1;
        r.dirty = true;

        long seed = p.m_217043_().m_188505_();
        boolean revert = s.strikeDir < 0;
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                revert ? SND_SHOUT_REVERT : SND_SHOUT, SoundSource.PLAYERS, 1.0F, 1.0F);

        shouts++;
        if (revert) revertShouts++;
        lastShout = revert ? "shout_revert" : "shout";
        lastShoutTick = now;

        // The last Fx field carries the strike's hit tick for this direction, and the seed is
        // drawn before the shout plays.
        Shazam42Net.around(p, new Shazam42Net.Fx(FX_BOLT, p.m_19879_(), -1,
                (float) p.m_20185_(), (float) p.m_20186_(), (float) p.m_20189_(), 0, 0, 0, seed, 1f,
                Shazam42.hitTick(s.strikeDir)));
        // Synced immediately instead of waiting for the tick throttle.
        sync(p, s, r);
    }

    /**
     * Shout name and tick of the last strike, kept for QA.
     */
    public static String lastShout = "";
    /** Strike age (ticks) at the last strike hit. */
    public static long lastStrikeHitAge = -1;

    /** The strike lands: the form flips and the lightning hits everything around the caster. */
    static void strikeHit(ServerPlayer p, Shazam42.St s, Run r) {
        // Called once from playerTick when the strike age equals the hit tick.
        ServerLevel level = p.m_284548_();
        boolean becoming = s.strikeDir > 0;
        s.transformed = becoming;
        // Saved right away, so the new form is already in persistent data for the rest of the
        // strike.
        save(p, s);
        // A revert also strips the granted flight and HeroPower9 through disarm.
        if (becoming) transforms++; else { reverts++; disarm(p, r); }
        strikeHits++;

        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12090_, SoundSource.WEATHER, 6.0f, 0.85f + p.m_217043_().m_188501_() * 0.2f);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12089_, SoundSource.PLAYERS, 2.5f, 0.75f + p.m_217043_().m_188501_() * 0.15f);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), becoming ? SND_TRANSFORM : SND_STRIKE, SoundSource.PLAYERS, 2.0f, 1.0f);

        double radius = Shazam42Config.strikeRadius();
        float dmg = Shazam42Config.strikeDamage();
        // No area damage when either config value is zero or less, but the ring effect still goes
        // out.
        if (radius > 0 && dmg > 0) {
            // The box spans the radius horizontally and 1.5 vertically around the caster; the loop
            // then tests horizontal distance, so the box corners don't count.
            AABB box = p.m_20191_().m_82377_(radius, 1.5, radius);
            for (LivingEntity t : level.m_6443_(LivingEntity.class, box, e -> valid(p, e))) {
                double dx = t.m_20185_() - p.m_20185_();
                double dz = t.m_20189_() - p.m_20189_();
                double d = Math.sqrt(dx * dx + dz * dz);
                // Horizontal cylinder padded by half the target's width: radius 5 and width 0.6
                // reach 5.3 blocks.
                if (d > radius + t.m_20205_() * 0.5) continue;

                // The push is 0.7 outward plus 0.32 up; a target standing at the centre only gets
                // the upward part.
                Vec3 out = d < 0.001 ? new Vec3(0, 0, 0) : new Vec3(dx / d, 0, dz / d);
                // Kind strike makes vsSuperman use vsStrike for pvp targets; others take
                // strikeDamage, capped on bosses.
                zap(p, t, dmg, Math.min(dmg, 2.0F), LIGHTNING, out.m_82490_(0.7).m_82520_(0, 0.32, 0), "strike");
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 2, false, false));
                Shazam42Net.around(t, new Shazam42Net.Fx(FX_SHOCK, t.m_19879_(), p.m_19879_(),
                        (float) t.m_20185_(), (float) t.m_20186_(), (float) t.m_20189_(), 0, 0, 0,
                        p.m_217043_().m_188505_(), 0.6f, 20.0F));
            }
        }

        // Ring size is radius plus 0.5, at least 2.
        Shazam42Net.around(p, new Shazam42Net.Fx(FX_RING, p.m_19879_(), -1, (float) p.m_20185_(), (float) p.m_20186_(), (float) p.m_20189_(), 0, 0, 0, p.m_217043_().m_188505_(), 1f, (float) Math.max(2.0, radius + 0.5)));
        r.dirty = true;
    }

    static void toggleFlight(ServerPlayer p, Run r) {
        Abilities a = p.m_150110_();
        // Flight is allowed and the flying flag flipped; speed resets to 0.065, the value upkeep
        // uses when not sprinting or boosting.
        a.f_35936_ = true;
        a.f_35935_ = !a.f_35935_;
        a.m_35943_(0.065f);
        p.f_19789_ = 0;
        // Only when flight turns on from the ground; taking off from the air adds no hop.
        if (a.f_35935_ && p.m_20096_()) {
            // a small hop off the ground
            p.m_20256_(p.m_20184_().m_82520_(0, 0.35, 0));
            p.m_6853_(false);
            p.f_19864_ = true;
        }
        p.m_6885_();
        // Marked so disarm later removes this flight.
        r.grantedFlight = true;
        flightToggles++;
        if (a.f_35935_) {
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_11893_, SoundSource.PLAYERS, 0.35f, 1.8f);
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SND_ZAP, SoundSource.PLAYERS, 0.5f, 1.3f);
        }
        r.dirty = true;
    }

    /** Is this player's flight managed by the Shazam power? Not while the strike is running. */
    public static boolean flightHero(ServerPlayer p) {
        // Like ready, but also requires no suit and leaves out two player-state checks; the suit's
        // own flight takes over when it is worn.
        Shazam42.St s = Shazam42.state(p);
        return s != null && s.transformed && p.m_6084_() && Shazam42.isShazamSet(p)
                && !PowerEvents.hasSuit(p) && !Shazam42.striking(p);
    }

    /**
     * False for a player with no state.
     */
    public static boolean busyMove(ServerPlayer p) {
        Shazam42.St s = Shazam42.state(p);
        return s != null && busy(s);
    }

    /** Strip the granted flight — called on revert, on death and when the suit goes away. */
    static void disarm(ServerPlayer p, Run r) {
        // HeroPower9 is disabled on every call, even when no flight was granted.
        HeroPower9.disable(p);

        // Flight this class never granted is left alone.
        if (!r.grantedFlight) return;
        r.grantedFlight = false;
        Abilities a = p.m_150110_();
        boolean wasFlying = a.f_35935_;
        // Flight stays allowed only when one of two player-mode checks is true; everyone else also
        // loses the flying flag.
        a.f_35936_ = p.m_7500_() || p.m_5833_();
        if (!a.f_35936_) a.f_35935_ = false;
        a.m_35943_(0.05f); // restore normal flying speed
        p.m_6885_();
        // no fall damage for the landing that follows
        r.landingProtectUntil = now(p) + 200L;
        p.f_19789_ = 0;
        // A player knocked out of flight keeps half the horizontal speed and starts falling no
        // faster than 0.15 per tick.
        if (wasFlying && !a.f_35935_) {
            Vec3 v = p.m_20184_();
            p.m_20334_(v.f_82479_ * 0.5, Math.max(v.f_82480_, -0.15), v.f_82481_ * 0.5);
            p.f_19864_ = true;
        }
    }

    /**
     * Clears the target and chain so the next sync, which dirty forces, shows no beam.
     */
    static void stopHands(Shazam42.St s, Run r) {
        s.firing = false;
        r.mainTarget = -1;
        r.chain = new int[0];
        r.dirty = true;
    }

    /** Ray along the caster's look: nearest valid entity before the first block, else the block or the far point. */
    static HitResult aim(ServerPlayer p, double range, double inflate) {
        // Returns an entity hit, a block hit, or a point at full range; every caller can read a
        // location from it.
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        Vec3 far = eye.m_82549_(look.m_82490_(range));
        // The block ray ignores fluids; its end point is the block hit or the full range.
        BlockHitResult block = p.m_9236_()
                .m_45547_(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 end = block.m_6662_() == HitResult.Type.MISS ? far : block.m_82450_();
        // The entity search box sweeps the player's box along the look by range and grows by 1 +
        // inflate on every side.
        AABB box = p.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.0 + inflate);
        EntityHitResult best = null;
        // Starts at the squared block distance, so entities behind the first block can't win.
        double bestD = end.m_82557_(eye);
        for (Entity e : p.m_9236_().m_6249_(p, box, other -> valid(p, other))) {
            AABB bb = e.m_20191_().m_82400_(inflate + e.m_6143_());
            Optional<Vec3> hit = bb.m_82371_(eye, end);
            // An entity whose grown box already contains the eye is taken at distance 0 and no
            // intercept is tested.
            if (bb.m_82390_(eye)) {
                if (bestD >= 0.0) {
                    best = new EntityHitResult(e, eye);
                    bestD = 0.0;
                }
                continue;
            }
            if (hit.isPresent()) {
                double d = eye.m_82557_(hit.get());
                if (d < bestD) {
                    best = new EntityHitResult(e, hit.get());
                    bestD = d;
                }
            }
        }
        // On a miss, a result at the far point is built so the caller still gets an end location.
        return best != null ? best
                : block.m_6662_() == HitResult.Type.MISS
                ? BlockHitResult.m_82426_(far, Direction.UP, BlockPos.m_274446_(far)) : block;
    }

    /** One bolt from the given hand; damage is applied on arrival in tickShots(). */
    static void fireShot(ServerPlayer p, Shazam42.St s, Run r, int hand, long now) {
        // Hit entities are found with 0.25 of extra padding, so near misses still count.
        double range = Shazam42Config.boltRange();
        HitResult hit = aim(p, range, 0.25);
        Vec3 look = p.m_20154_();
        // right is the horizontal perpendicular of the look; when it is nearly zero, as when
        // looking straight up or down, it falls back to +X.
        Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        right = right.m_82556_() < 1e-06 ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
        // Origin is 0.55 ahead of the eye, 0.34 to one side depending on the hand, and 0.32 down.
        Vec3 origin = p.m_146892_().m_82549_(look.m_82490_(0.55)).m_82549_(right.m_82490_(hand == 0 ? 0.34 : -0.34))
                .m_82520_(0.0, -0.32, 0.0);
        Vec3 end = hit.m_82450_();
        Vec3 d = end.m_82546_(origin);
        double dist = d.m_82553_();
        Vec3 dir = dist < 0.0001 ? look : d.m_82490_(1.0 / dist);
        int target = hit instanceof EntityHitResult eh ? eh.m_82443_().m_19879_() : -1;
        boolean block = target < 0 && hit.m_6662_() == HitResult.Type.BLOCK;
        // travel time at 3 blocks per tick
        long at = now + Math.max(1L, (long) Math.ceil(dist / 3.0));
        r.shots.add(new Shot(target, at, end, dir, block));
        s.releaseKind = 5;
        s.releaseAt = now;
        s.releasePower = 1.0F;
        s.releaseHand = hand;
        r.dirty = true;
        shots++;
        Energy26.setEnergy(p, Energy26.energy(p) - Shazam42Config.boltEnergy());
        // Last Fx field: 1 for an entity hit, 2 for a block, 0 for nothing.
        Shazam42Net.around(p,
                new Shazam42Net.Fx(FX_SHOT, p.m_19879_(), target, (float) origin.f_82479_, (float) origin.f_82480_,
                (float) origin.f_82481_, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_,
                p.m_217043_().m_188505_(), hand, target >= 0 ? 1.0F : block ? 2.0F : 0.0F));
        p.m_9236_()
                .m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SND_ZAP, SoundSource.PLAYERS, 0.55F,
                1.55F + p.m_217043_().m_188501_() * 0.2F);
    }

    /**
     * Resolves each shot whose arrival tick has come. The target is looked up again by id, so a
     * target that died, left or became invalid in flight takes nothing, and the shot then ends
     * silently because block is false when a target was set.
     */
    static void tickShots(ServerPlayer p, Run r, long now) {
        Iterator<Shot> it = r.shots.iterator();
        while (it.hasNext()) {
            Shot shot = it.next();
            if (now < shot.at()) continue;
            it.remove();
            if (shot.target() >= 0 && p.m_9236_().m_6815_(shot.target()) instanceof LivingEntity t && valid(p, t)) {
                Vec3 push = new Vec3(shot.dir().f_82479_, 0.0, shot.dir().f_82481_);
                // A small push of 0.25 horizontally plus 0.08 up; none for a shot fired straight
                // up or down.
                push = push.m_82556_() < 1e-06 ? Vec3.f_82478_ : push.m_82541_().m_82490_(0.25).m_82520_(0.0, 0.08, 0.0);
                impact(p, t, shot.end(), shot.dir(), 0.12F);
                if (zap(p, t, Shazam42Config.boltDamage(), Shazam42Config.boltPvp(), LIGHTNING, push, "bolt")) {
                    shotHits++;
                }
                p.m_9236_()
                        .m_6263_(null, t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.5, t.m_20189_(), SND_ZAP,
                        SoundSource.PLAYERS, 0.7F, 1.25F + p.m_217043_().m_188501_() * 0.2F);
                continue;
            }
            if (shot.block()) {
                shotBlocks++;
                p.m_9236_()
                        .m_6263_(null, shot.end().f_82479_, shot.end().f_82480_, shot.end().f_82481_,
                        SoundEvents.f_12089_, SoundSource.PLAYERS, 0.25F, 1.9F);
            }
        }
    }

    /** The hand beam: drains energy each tick, damages every 5 ticks and chains to nearby targets. */
    static void tickHands(ServerPlayer p, Shazam42.St s, Run r, long now) {
        // The beam keeps going while ready, beaten within 12 ticks, above zero energy and not
        // lifting; otherwise stopHands ends it.
        if (ready(p) && now - r.handBeat <= 12L && !(Energy26.energy(p) <= 0.0F) && !s.lifting) {
            double range = Shazam42Config.handRange();
            HitResult hit = aim(p, range, 0.35);
            // The beam end point, sent in every sync packet.
            r.aim = hit.m_82450_();
            int main = hit instanceof EntityHitResult eh ? eh.m_82443_().m_19879_() : -1;
            if (main != r.mainTarget) {
                r.mainTarget = main;
                r.dirty = true;
            }
            // Drain of handEnergy / 20 per tick: handEnergy 20 drains 1 energy per tick, 20 per
            // second.
            Energy26.setEnergy(p, Energy26.energy(p) - Shazam42Config.handEnergy() / 20.0F);
            if (now >= r.nextHandDamage) {
                // Pulses every 5 ticks, each dealing a quarter of the per-second values, so four
                // pulses a second add up to handDps.
                r.nextHandDamage = now + 5L;
                float share = 0.25F;
                List<Integer> chained = new ArrayList<>();
                if (hit instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity t) {
                    Vec3 dir = p.m_20154_();
                    if (zap(p, t, Shazam42Config.handDps() * share, Shazam42Config.handPvpDps() * share, LIGHTNING,
                            new Vec3(dir.f_82479_ * 0.12, 0.04, dir.f_82481_ * 0.12), "hand")) {
                        handHits++;
                    }
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 3, false, false));
                    // Up to handChains neighbours within 4 blocks (squared distance 16) of the
                    // main target, nearest first, each take half a pulse.
                    int n = Shazam42Config.handChains();
                    if (n > 0) {
                        List<LivingEntity> near = p.m_9236_()
                                .m_6443_(LivingEntity.class, t.m_20191_().m_82400_(4.0),
                                e -> e != t && valid(p, e) && e.m_20280_(t) <= 16.0);
                        near.sort(Comparator.comparingDouble(e -> e.m_20280_(t)));
                        for (int i = 0; i < Math.min(n, near.size()); i++) {
                            LivingEntity c = near.get(i);
                            Vec3 d = c.m_20182_().m_82546_(t.m_20182_());
                            Vec3 push = d.m_82556_() < 0.0001 ? Vec3.f_82478_ : d.m_82541_().m_82490_(0.08);
                            if (zap(p, c, Shazam42Config.handDps() * share * 0.5F,
                                    Shazam42Config.handPvpDps() * share * 0.5F, LIGHTNING, push, "chain")) {
                                chainHits++;
                            }
                            c.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 2, false, false));
                            chained.add(c.m_19879_());
                        }
                    }
                }
                // The chain sets dirty only when its length changes; a same-length change waits
                // for the regular sync.
                int[] ids = chained.stream().mapToInt(Integer::intValue).toArray();
                if (ids.length != r.chain.length) r.dirty = true;
                r.chain = ids;
                lastChainCount = ids.length;
            }
            return;
        }
        stopHands(s, r);
    }

    /** A short press is a jab; a held one arms a charged punch that lands a few ticks later. */
    static void releasePunch(ServerPlayer p, Shazam42.St s, Run r, float clientHeld) {
        // Clears the charge before the readiness check, so a release always ends the charge even
        // when no punch follows.
        long now = now(p);
        // Server-side held ticks, never negative.
        int held = (int) Math.max(0L, now - s.chargeAt);
        s.chargeAt = Long.MIN_VALUE;
        s.chargeKind = 0;
        r.dirty = true;
        // A tap needs both sides under their thresholds: the client under 5 ticks and the server
        // under 8; a tap becomes an immediate jab.
        boolean tap = clientHeld < 5.0F && held < 8;
        if (!ready(p)) return;
        if (tap) {
            jab(p, s, r);
            return;
        }
        // the client's hold time is trusted up to 4 ticks beyond the server's
        float ticks = Math.min(Math.max(held, clientHeld), held + 4.0F);
        // Example: server 10 ticks and client 20 give max 20, capped at 14, before punchProgress
        // turns that into power.
        float power = Shazam42Math.punchProgress(ticks);
        s.releaseKind = 1;
        s.releaseAt = now;
        s.releasePower = power;
        s.releaseHand = 0;
        // The punch lands 3 ticks later in playerTick, which checks ready again.
        r.punchPendingAt = now + 3L;
        r.punchPendingPower = power;
        // Energy cost scales with power but never below a quarter: power 0.1 still costs 25% of
        // punchEnergy.
        Energy26.setEnergy(p, Energy26.energy(p) - Shazam42Config.punchEnergy() * Math.max(0.25F, power));
        LivingEntity t = meleeTarget(p, 7.0, 0.0);
        if (t != null) {
            // lunge toward a target that is out of reach
            double d = t.m_20270_(p) - (t.m_20205_() * 0.5 + 1.2);
            if (d > 0.6) {
                Vec3 to = t.m_20182_().m_82546_(p.m_20182_());
                Vec3 h = new Vec3(to.f_82479_, 0.0, to.f_82481_).m_82541_();
                // Lunge speed is 0.35 + 0.32 per block of gap, capped at 1.6: a gap of 2 gives
                // 0.99.
                double sp = Math.min(1.6, 0.35 + d * 0.32);
                p.m_20334_(h.f_82479_ * sp, Math.max(p.m_20184_().f_82480_, 0.05), h.f_82481_ * sp);
                p.f_19864_ = true;
            }
        }
    }

    /**
     * Jabs land at once, unlike the deferred punch, alternate hands, and cost no energy in this
     * method.
     */
    static void jab(ServerPlayer p, Shazam42.St s, Run r) {
        long now = now(p);
        r.jabHand = 1 - r.jabHand;
        s.releaseKind = 3;
        s.releaseAt = now;
        s.releasePower = 0.35F;
        s.releaseHand = r.jabHand;
        jabs++;
        // Reach 4.5, with a 3.6-block cone fallback when nothing is under the crosshair.
        LivingEntity t = meleeTarget(p, 4.5, 3.6);
        Vec3 look = p.m_20154_();
        Vec3 at;
        if (t != null) {
            Vec3 push = new Vec3(look.f_82479_, 0.0, look.f_82481_).m_82541_().m_82490_(0.35).m_82520_(0.0, 0.12, 0.0);
            zap(p, t, Shazam42Config.jab(), Shazam42Config.jabPvp(), PUNCH, push, "jab");
            at = t.m_20191_().m_82399_();
            // The impact point is the target's centre pulled back toward the caster by half its
            // width.
            impact(p, t, at.m_82549_(look.m_82490_(-t.m_20205_() * 0.5)), look, 0.28F);
        } else {
            at = p.m_146892_().m_82549_(look.m_82490_(1.6));
        }
        p.m_9236_()
                .m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SND_ZAP, SoundSource.PLAYERS, 0.9F,
                0.9F + p.m_217043_().m_188501_() * 0.3F);
        Shazam42Net.around(p,
                new Shazam42Net.Fx(FX_JAB, p.m_19879_(), t == null ? -1 : t.m_19879_(), (float) at.f_82479_,
                (float) at.f_82480_, (float) at.f_82481_, 0.0F, 0.0F, 0.0F, p.m_217043_().m_188505_(), 0.35F, r.jabHand));
        r.dirty = true;
    }

    /** Entity under the crosshair, else the best-scored target in a forward cone of the given radius. */
    static LivingEntity meleeTarget(ServerPlayer p, double reach, double cone) {
        // The crosshair pick uses 0.6 of padding.
        HitResult hit = aim(p, reach, 0.6);
        if (hit instanceof EntityHitResult eh && eh.m_82443_() instanceof LivingEntity t) return t;
        // A cone of 0 or less turns the fallback off.
        if (cone <= 0.0) return null;
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(cone), other -> valid(p, other))) {
            Vec3 c = e.m_20191_().m_82399_().m_82546_(eye);
            // d is the distance from the eye to the target's centre minus half its width.
            double d = c.m_82553_() - e.m_20205_() * 0.5;
            // Kept when d is within the cone and, if d is negative, the centre is no more than 4
            // blocks away.
            if (!(d > cone) && (!(d < 0.0) || !(c.m_82553_() > 4.0))) {
                double cos = c.m_82541_().m_82526_(look);
                // Only targets within 60 degrees of the look (cosine at least 0.5).
                if (cos < 0.5) continue;
                // Score favours near, centred targets: 2 blocks straight ahead scores 2, the same
                // distance at 60 degrees scores 3.
                double score = d * (2.0 - cos);
                if (score < bestScore) {
                    bestScore = score;
                    best = e;
                }
            }
        }
        return best;
    }

    /**
     * Lands a punch armed by releasePunch: damage and launch scale with power, the target gets a
     * 30-tick shock, and up to two neighbours get weaker 20-tick shocks with arcs; with no target,
     * a full-power punch cracks the ground.
     */
    static void punchHit(ServerPlayer p, Shazam42.St s, Run r, float power) {
        punches++;
        lastPunchPower = power;
        LivingEntity t = meleeTarget(p, 5.5, 4.5);
        Vec3 look = p.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Flat punch direction; looking straight up or down falls back to +Z.
        flat = flat.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
        ServerLevel level = p.m_284548_();
        Vec3 at;
        if (t != null) {
            // Launch speed comes from the knockback distance PunchCharge24 derives from power, and
            // the upward part from that speed.
            double speed = PunchCharge24.launchSpeed(PunchCharge24.knockbackBlocks(power));
            double up = PunchCharge24.launchUp(speed);
            float pve = Shazam42Math.lerp(Shazam42Config.punchMin(), Shazam42Config.punchMax(), power);
            float pvp = Shazam42Math.lerp(Shazam42Config.punchPvpMin(), Shazam42Config.punchPvpMax(), power);
            // Set before zap so vsSuperman scales punch damage on pvp targets with this power.
            hitCharge = power;
            at = t.m_20191_().m_82399_();
            impact(p, t, at.m_82549_(look.m_82490_(-t.m_20205_() * 0.5)), look, 0.45F + 0.55F * power);
            zap(p, t, pve, pvp, PUNCH, new Vec3(flat.f_82479_ * speed, up, flat.f_82481_ * speed), "punch");
            shock(p, t, 30, Shazam42Config.shockDps(), Shazam42Config.shockPvpDps(), 1.0F);
            // Neighbours count within 3 blocks of the target plus a margin of their width squared.
            List<LivingEntity> near = level.m_6443_(LivingEntity.class, t.m_20191_().m_82400_(3.0),
                    e -> e != t && valid(p, e) && e.m_20280_(t) <= 9.0 + e.m_20205_() * e.m_20205_());
            near.sort(Comparator.comparingDouble(e -> e.m_20280_(t)));
            for (int i = 0; i < Math.min(2, near.size()); i++) {
                LivingEntity c = near.get(i);
                shock(p, c, 20, Shazam42Config.shockDps() * 0.75F, Shazam42Config.shockPvpDps() * 0.75F, 0.7F);
                Vec3 a = t.m_20191_().m_82399_();
                Vec3 b = c.m_20191_().m_82399_();
                Shazam42Net.around(t,
                        new Shazam42Net.Fx(FX_ARC, t.m_19879_(), c.m_19879_(), (float) a.f_82479_, (float) a.f_82480_,
                        (float) a.f_82481_, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_,
                        p.m_217043_().m_188505_(), 0.8F, 8.0F));
            }
        } else {
            at = p.m_146892_().m_82549_(look.m_82490_(1.8));
            // With no target, only a full-power punch makes a crater, from the player's position.
            if (power >= FULL) crater(p, null, null, "punch");
        }
        punchSound(level, at, power);
        Shazam42Net.around(p,
                new Shazam42Net.Fx(FX_PUNCH, p.m_19879_(), t == null ? -1 : t.m_19879_(), (float) at.f_82479_,
                (float) at.f_82480_, (float) at.f_82481_, (float) flat.f_82479_, 0.0F, (float) flat.f_82481_,
                p.m_217043_().m_188505_(), power, t == null ? 0.0F : 1.0F));
    }

    public static String lastPunchSound = "";
    public static int punchSounds;
    public static int punchSoundsFull;
    public static int craters;
    public static String lastCrater = "";
    public static int lastCraterBlocks;

    /**
     * Example: power 0.5 plays the mid sound at volume 1.2, 0.999 and up the full sound at 2.5,
     * below 0.45 the low sound at 0.85.
     */
    static void punchSound(ServerLevel level, Vec3 at, float power) {
        SoundEvent e;
        float volume;
        String tier;
        if (power >= FULL) {
            e = SND_PUNCH_FULL;
            volume = 2.5F;
            tier = "full";
            punchSoundsFull++;
        } else if (power >= PUNCH_MID_FROM) {
            e = SND_PUNCH_MID;
            volume = 1.2F;
            tier = "mid";
        } else {
            e = SND_PUNCH_LOW;
            volume = 0.85F;
            tier = "low";
        }
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, e, SoundSource.PLAYERS, volume, 1.0F);
        lastPunchSound = tier;
        punchSounds++;
    }

    /** Terrain damage, only when mob griefing is on. Returns the number of blocks affected. */
    static int crater(ServerPlayer p, Vec3 impact, Vec3 dir, String kind) {
        // Returns 0 with no blocks touched when the checked game rule is off.
        if (!p.m_284548_().m_46469_().m_46207_(GameRules.f_46132_)) return 0;
        // Without an impact point PunchTerrain7 strikes around the player; with one, at that point
        // and direction.
        int n = impact == null ? PunchTerrain7.strike(p, 1.0F) : PunchTerrain7.strikeAt(p, 1.0F, impact, dir);
        if (n > 0) {
            craters++;
            lastCrater = kind;
            lastCraterBlocks = n;
        }
        return n;
    }

    /** Start or extend a shock rider on the target. */
    static void shock(ServerPlayer caster, LivingEntity t, int ticks, float pveDps, float pvpDps, float power) {
        // Uses the caster's level time.
        long now = caster.m_9236_().m_46467_();
        Shock old = SHOCKS.get(t.m_19879_());
        // A rider is extended only if it belongs to the same entity object and is still live;
        // otherwise a new one replaces whatever sat under that id, caster included.
        if (old != null && old.target == t && old.until > now) {
            // Extension keeps the later end and the higher dps of old and new; next is kept, so
            // pulses keep their rhythm.
            old.until = Math.max(old.until, now + ticks);
            old.pve = Math.max(old.pve, pveDps);
            old.pvp = Math.max(old.pvp, pvpDps);
        } else {
            // The first pulse comes 5 ticks after the rider starts.
            SHOCKS.put(t.m_19879_(), new Shock(t, caster, now + ticks, now + 5L, pveDps, pvpDps));
        }
        t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 3, false, false));
        Shazam42Net.around(t,
                new Shazam42Net.Fx(FX_SHOCK, t.m_19879_(), caster.m_19879_(), (float) t.m_20185_(), (float) t.m_20186_(),
                (float) t.m_20189_(), 0.0F, 0.0F, 0.0F, caster.m_217043_().m_188505_(), power, ticks));
    }

    /** Shock riders deal a quarter of their DPS every 5 ticks until they expire. */
    static void tickShocks(long now) {
        // Iterates over a copy because zap can kill the target, and death() removes from SHOCKS
        // during the loop.
        Iterator<Map.Entry<Integer, Shock>> it = new ArrayList<>(SHOCKS.entrySet()).iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Shock> en = it.next();
            Shock k = en.getValue();
            if (!k.target.m_213877_() && k.target.m_6084_() && !k.caster.m_213877_()
                    && k.target.m_9236_() == k.caster.m_9236_()) {
                // A rider is only processed when now equals its own level's time; next keeps it
                // from hitting twice in one tick.
                if (k.target.m_9236_().m_46467_() != now) continue;
                if (now >= k.next) {
                    k.next = now + 5L;
                    float share = 0.25F;
                    // A quarter of the dps per pulse; kind shock gives pvp targets 0, so they only
                    // get the effect.
                    if (zap(k.caster, k.target, k.pve * share, k.pvp * share, LIGHTNING, null, "shock")) {
                        shockHits++;
                    }
                }
                // The two-argument remove drops the entry only if it still holds this rider.
                if (now >= k.until) SHOCKS.remove(en.getKey(), k);
                continue;
            }
            // Riders whose target died or was removed, whose caster was removed, or whose caster
            // and target are in different levels are dropped.
            SHOCKS.remove(en.getKey(), k);
        }
    }

    /** Thunderclap: a widening cone in front of the caster, up to 30 blocks. */
    static void clap(ServerPlayer p, Shazam42.St s, Run r) {
        // Runs when the 8-tick build-up from ACT_CLAP ends.
        claps++;
        ServerLevel level = p.m_284548_();
        float yaw = p.m_146908_();
        // Forward vector from yaw only, so looking up or down doesn't tilt the cone.
        Vec3 f = new Vec3(-Mth.m_14031_(yaw * 0.017453292F), 0.0, Mth.m_14089_(yaw * 0.017453292F));
        Vec3 origin = p.m_20182_();
        // A fixed cost of 8 energy, with no availability check in ACT_CLAP.
        Energy26.setEnergy(p, Energy26.energy(p) - 8.0F);
        for (LivingEntity t : level.m_6443_(LivingEntity.class, p.m_20191_().m_82377_(30.0, 4.0, 30.0),
                e -> valid(p, e))) {
            Vec3 rel = t.m_20182_().m_82546_(origin);
            double ahead = rel.m_82526_(f);
            // Only targets between 0.25 and 30 blocks ahead along the forward line.
            if (!(ahead < 0.25) && !(ahead > 30.0)) {
                // side is the horizontal distance off the forward line (a 2D cross product).
                double side = Math.abs(rel.f_82479_ * -f.f_82481_ + rel.f_82481_ * f.f_82479_);
                // Half-width grows from 0.5 at the caster to 4 at 30 blocks, plus half the
                // target's width: 15 ahead with width 0.6 gives 2.55.
                double halfWidth = ahead * 3.5 / 30.0 + 0.5 + t.m_20205_() * 0.5;
                // Also within 4 blocks vertically and passing the caster's m_142582_ check on the
                // target.
                if (!(side > halfWidth) && !(Math.abs(rel.f_82480_) > 4.0) && p.m_142582_(t)) {
                    // The push fades with distance: 16 ahead keeps 0.75 of it, 30 ahead about
                    // 0.53.
                    double fall = 1.0 - Math.min(1.0, ahead / 32.0) * 0.5;
                    if (zap(p, t, Shazam42Config.clapDamage(), 0.0F, LIGHTNING,
                            new Vec3(f.f_82479_ * 3.5 * fall, 1.2 * fall, f.f_82481_ * 3.5 * fall), "clap")) {
                        clapHits++;
                    }
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 3, false, false));
                    Shazam42Net.around(t,
                            new Shazam42Net.Fx(FX_SHOCK, t.m_19879_(), p.m_19879_(), (float) t.m_20185_(),
                            (float) t.m_20186_(), (float) t.m_20189_(), 0.0F, 0.0F, 0.0F, p.m_217043_().m_188505_(),
                            0.8F, 16.0F));
                }
            }
        }
        Vec3 at = origin.m_82549_(f.m_82490_(1.2)).m_82520_(0.0, 1.3, 0.0);
        // The nearest melee target, if any, only names the target in the impact effect.
        LivingEntity first = meleeTarget(p, 6.0, 0.65);
        impact(p, first, at, f, 0.85F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12090_, SoundSource.WEATHER, 5.0F,
                1.1F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12089_, SoundSource.PLAYERS, 2.2F,
                1.0F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8F,
                0.9F);
        Shazam42Net.around(p,
                new Shazam42Net.Fx(FX_CLAP, p.m_19879_(), -1, (float) origin.f_82479_, (float) origin.f_82480_,
                (float) origin.f_82481_, (float) f.f_82479_, 0.0F, (float) f.f_82481_, p.m_217043_().m_188505_(), 1.0F,
                30.0F));
        r.dirty = true;
    }

    /** Transformed players jump with at least JUMP_SPEED. */
    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent e) {
        // Only transformed players without the suit.
        if (!(e.getEntity() instanceof Player p) || !Shazam42.isTransformed(p) || PowerEvents.hasSuit(p)) return;
        if (p.m_6084_() && !p.m_5833_() && !p.m_150110_().f_35935_ && !p.m_20159_() && !p.m_5803_() && !p.m_20069_()
                && !p.m_20077_()) {
            Vec3 v = p.m_20184_();
            // Only a finite, positive vertical speed below JUMP_SPEED is raised; faster jumps keep
            // their speed.
            if (Double.isFinite(v.f_82480_) && v.f_82480_ > 0.0 && v.f_82480_ < JUMP_SPEED) {
                p.m_20334_(v.f_82479_, JUMP_SPEED, v.f_82481_);
                p.f_19864_ = true;
                superJumps++;
            }
        }
    }

    /**
     * Like releasePunch but with no tap path: every ready release arms a blast 3 ticks later, with
     * the same 4-tick cap on the client's hold time.
     */
    static void releaseBlast(ServerPlayer p, Shazam42.St s, Run r, float clientHeld) {
        long now = now(p);
        int held = (int) Math.max(0L, now - s.chargeAt);
        s.chargeAt = Long.MIN_VALUE;
        s.chargeKind = 0;
        r.dirty = true;
        if (!ready(p)) return;
        float ticks = Math.min(Math.max(held, clientHeld), held + 4.0F);
        float power = Shazam42Math.blastProgress(ticks);
        s.releaseKind = 2;
        s.releaseAt = now;
        s.releasePower = power;
        s.releaseHand = 0;
        r.blastPendingAt = now + 3L;
        r.blastPendingPower = power;
        // Cost is blastEnergy × power, with a floor of 20%.
        Energy26.setEnergy(p, Energy26.energy(p) - Shazam42Config.blastEnergy() * Math.max(0.2F, power));
    }

    /**
     * Fires the blast armed by releaseBlast along the look: damage, push and shock scale with
     * power, an almost full blast arcs to neighbours, and a full one cracks the ground and pushes
     * the caster back.
     */
    static void fireBlast(ServerPlayer p, Shazam42.St s, Run r, float power) {
        blasts++;
        lastBlastPower = power;
        ServerLevel level = p.m_284548_();
        HitResult hit = aim(p, Shazam42Config.blastRange(), 0.6);
        Vec3 end = hit.m_82450_();
        Vec3 look = p.m_20154_();
        LivingEntity t = hit instanceof EntityHitResult eh && eh.m_82443_() instanceof LivingEntity le ? le
                : null;
        if (t != null) {
            float pve = Shazam42Math.lerp(Shazam42Config.blastMin(), Shazam42Config.blastMax(), power);
            float pvp = Shazam42Math.lerp(Shazam42Config.blastPvpMin(), Shazam42Config.blastPvpMax(), power);
            hitCharge = power;
            // Push speed runs from 0.9 to 3.0 over the power range.
            double sp = 0.9 + 2.1 * power;
            Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
            flat = flat.m_82556_() < 0.0001 ? Vec3.f_82478_ : flat.m_82541_();
            impact(p, t, end, look, 0.35F + 0.55F * power);
            zap(p, t, pve, pvp, LIGHTNING, new Vec3(flat.f_82479_ * sp, 0.3 + 0.35 * power, flat.f_82481_ * sp),
                    "blast");
            // Shock lasts 20 to 40 ticks: power 0.5 gives 30.
            shock(p, t, 20 + Math.round(20.0F * power), Shazam42Config.shockDps(), Shazam42Config.shockPvpDps(),
                    0.6F + 0.4F * power);
            // a near-full blast arcs to up to two neighbours
            if (power >= 0.99F) {
                // Neighbours within 5 blocks (squared distance 25), nearest first, each take half
                // damage and a 20-tick shock.
                List<LivingEntity> near = level.m_6443_(LivingEntity.class, t.m_20191_().m_82400_(5.0),
                        e -> e != t && valid(p, e) && e.m_20280_(t) <= 25.0);
                near.sort(Comparator.comparingDouble(e -> e.m_20280_(t)));
                for (int i = 0; i < Math.min(2, near.size()); i++) {
                    LivingEntity c = near.get(i);
                    Vec3 d = c.m_20182_().m_82546_(t.m_20182_());
                    Vec3 push = d.m_82556_() < 0.0001 ? Vec3.f_82478_
                            : d.m_82541_().m_82490_(0.6).m_82520_(0.0, 0.25, 0.0);
                    zap(p, c, pve * 0.5F, pvp * 0.5F, LIGHTNING, push, "blast-chain");
                    shock(p, c, 20, Shazam42Config.shockDps() * 0.75F, Shazam42Config.shockPvpDps() * 0.75F, 0.7F);
                    Vec3 a = t.m_20191_().m_82399_();
                    Vec3 b = c.m_20191_().m_82399_();
                    Shazam42Net.around(t,
                            new Shazam42Net.Fx(FX_ARC, t.m_19879_(), c.m_19879_(), (float) a.f_82479_, (float) a.f_82480_,
                            (float) a.f_82481_, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_,
                            p.m_217043_().m_188505_(), 1.0F, 10.0F));
                }
            }
        }
        if (power >= FULL) {
            Vec3 eye = p.m_146892_();
            double reach = Shazam42Config.blastRange();
            BlockHitResult ground = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(reach)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // A crater needs a block hit, and with a target that block may lie at most 4 blocks
            // past the entity hit.
            if (ground.m_6662_() == HitResult.Type.BLOCK
                    && (t == null || ground.m_82450_().m_82554_(eye) <= end.m_82554_(eye) + 4.0)) {
                crater(p, ground.m_82450_(), look, "blast");
            }
        }
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SND_BLAST, SoundSource.PLAYERS, 1.5F + power,
                1.05F - 0.2F * power);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_, SoundEvents.f_12089_, SoundSource.PLAYERS,
                1.0F + 1.5F * power, 1.3F - 0.4F * power);
        // Thunder only above power 0.6.
        if (power > 0.6F) {
            level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12090_, SoundSource.WEATHER,
                    1.5F + 2.0F * power, 1.3F);
        }
        Shazam42Net.around(p,
                new Shazam42Net.Fx(FX_BLAST, p.m_19879_(), t == null ? -1 : t.m_19879_(), (float) end.f_82479_,
                (float) end.f_82480_, (float) end.f_82481_, (float) look.f_82479_, (float) look.f_82480_,
                (float) look.f_82481_, p.m_217043_().m_188505_(), power, 9.0F));
        if (power >= FULL) {
            // recoil
            Vec3 back = look.m_82490_(-(0.25 + 0.45 * power));
            p.m_20256_(p.m_20184_()
                    .m_82520_(back.f_82479_, p.m_150110_().f_35935_ ? back.f_82480_ * 0.5 : 0.0, back.f_82481_));
            p.f_19864_ = true;
        }
    }

    /** Stop the exclusive channels (hands, charge, pending punch/blast, lift, ult, grab). */
    static void cancelMoves(ServerPlayer p, Shazam42.St s, Run r) {
        // Cancels every channel this class and the Lift, Ult and Grab helpers run, and is safe to
        // call when nothing runs.
        if (s.firing) stopHands(s, r);
        if (s.chargeAt != Long.MIN_VALUE) { s.chargeAt = Long.MIN_VALUE; s.chargeKind = 0; r.dirty = true; }
        // Pending punch and blast are dropped without giving back the energy their release already
        // spent.
        r.punchPendingAt = Long.MIN_VALUE;
        r.blastPendingAt = Long.MIN_VALUE;
        if (s.lifting) {
            Shazam42Lift.cancel(p, s);
            r.dirty = true;
        }
        if (s.ulting) {
            Shazam42Ult.cancel(p, s);
            r.dirty = true;
        }
        // Grab cancel is called on every call, held or not.
        Shazam42Grab.cancel(p, s);
    }

    // ========================================================================
    // Per-tick
    // ========================================================================

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent e) {
        // End of each server player tick. The order matters: suit loss and death revert first,
        // then the strike timer, upkeep, beam, deferred moves, charge timeout, lift, ult, grab and
        // shots, and the throttled sync last, so the packet reflects this tick.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;

        // Runs for every server player, with or without state.
        dormant(p);

        Shazam42.St s = Shazam42.state(p);
        boolean set = Shazam42.isShazamSet(p);
        if (s == null) {
            // Players without the set and without a saved tag are skipped.
            if (!set && !p.getPersistentData().m_128441_(NBT)) return;
            s = Shazam42.server(p);
        }

        Run r = run(p);
        ensureLoaded(p, s, r);
        long now = now(p);

        // lost the suit or died: revert without a strike
        if (!set || !p.m_6084_()) {
            // Also catches a strike in progress that would otherwise finish later and transform
            // the player.
            if (s.transformed || s.strikeAt != Long.MIN_VALUE && Shazam42.striking(p)) {
                cancelMoves(p, s, r);
                boolean was = s.transformed;
                s.transformed = false;
                s.strikeAt = Long.MIN_VALUE;
                s.strikeDir = 0;
                save(p, s);
                disarm(p, r);
                r.dirty = true;
                if (was) reverts++;
            }
        }

        // ---- The strike ----
        if (s.strikeAt != Long.MIN_VALUE) {
            // t is ticks since the strike began; the hit fires once, when t equals hitTick.
            long t = now - s.strikeAt;
            int hit = Shazam42.hitTick(s.strikeDir);
            if (t == hit) { lastStrikeHitAge = t; strikeHit(p, s, r); }
            // rooted during the strike: no horizontal motion, slow descent
            if (t >= 0 && t < hit + 18) {
                Vec3 v = p.m_20184_();
                if (!p.m_150110_().f_35935_ && p.m_20096_()) {
                    p.m_20334_(0, v.f_82480_, 0);
                } else {
                    // In the air, vertical speed is held at 0 while flying; otherwise falling is
                    // capped at 0.08 per tick.
                    p.m_20334_(0, p.m_150110_().f_35935_ ? 0 : Math.max(v.f_82480_, -0.08), 0);
                }
                p.f_19864_ = true;
                p.f_19789_ = 0;
            }
            // Forces a sync on the tick the strike animation ends.
            if (t == Shazam42.strikeTicks(s.strikeDir)) r.dirty = true;
        }

        // ---- Transformed maintenance ----
        if (s.transformed && p.m_6084_()) {
            upkeep(p, s, r, now);
        } else {
            // Untransformed: modifiers, sonic boost and run are cleared every tick; each step does
            // nothing when already clear.
            removeModifiers(p);
            sonicStop(p, r);
            if (s.running) { s.running = false; r.dirty = true; }
        }

        if (s.firing) tickHands(p, s, r, now);

        // ---- Deferred punch/blast/clap ----
        if (r.punchPendingAt != Long.MIN_VALUE && now >= r.punchPendingAt) {
            // Each deferred move clears its stamp before firing and is dropped if the player isn't
            // ready by then.
            float power = r.punchPendingPower;
            r.punchPendingAt = Long.MIN_VALUE;
            if (ready(p)) punchHit(p, s, r, power);
        }
        if (r.blastPendingAt != Long.MIN_VALUE && now >= r.blastPendingAt) {
            float power = r.blastPendingPower;
            r.blastPendingAt = Long.MIN_VALUE;
            if (ready(p)) fireBlast(p, s, r, power);
        }
        if (r.clapPendingAt != Long.MIN_VALUE && now >= r.clapPendingAt) {
            r.clapPendingAt = Long.MIN_VALUE;
            if (ready(p)) clap(p, s, r);
        }

        // a charge held longer than 600 ticks is dropped
        if (s.chargeAt != Long.MIN_VALUE && (!ready(p) || now - s.chargeAt > 600)) {
            // Also dropped as soon as the player stops being ready.
            s.chargeAt = Long.MIN_VALUE;
            s.chargeKind = 0;
            r.dirty = true;
        }

        if (s.lifting) Shazam42Lift.tick(p, s, now);

        if (s.ulting) Shazam42Ult.tick(p, s, now);

        Shazam42Grab.tick(p, s, now);

        if (!r.shots.isEmpty()) tickShots(p, r, now);

        // flying state changes trigger an immediate sync.
        boolean flying = p.m_150110_().f_35935_ && !p.m_20096_();
        if (flying != s.flying) { s.flying = flying; r.dirty = true; }

        // ---- Throttled sync; dirty state goes out immediately ----
        boolean active = s.firing || s.lifting || s.ulting || s.chargeAt != Long.MIN_VALUE
                || Shazam42.striking(p);
        // Sync every 2 ticks while a channel or strike runs, 10 while transformed, 40 otherwise;
        // dirty overrides the interval.
        int interval = active ? 2 : (s.transformed ? 10 : 40);
        if (r.dirty || (p.f_19797_ - r.lastSync) >= interval) sync(p, s, r);
    }

    /**
     * Per-tick maintenance while transformed and alive: flight, sonic lease, speed, fall distance,
     * modifiers, run, power tick and energy regeneration.
     */
    static void upkeep(ServerPlayer p, Shazam42.St s, Run r, long now) {
        Abilities a = p.m_150110_();
        boolean changed = false;

        // Flight is allowed again every tick in case something else took it.
        if (!a.f_35936_) { a.f_35936_ = true; changed = true; }

        // the sonic lease ends when it expires or the player stops flying
        if (r.sonicUntil != Long.MIN_VALUE
                && (now > r.sonicUntil || !sonicFlying(p, s))) {
            sonicStop(p, r);
        }

        // releasing sprint ends the sonic boost
        if (r.sonicUntil != Long.MIN_VALUE && !p.m_20142_()) {
            sonicStop(p, r);
            sonicSprintReleases++;
        }
        boolean sonic = r.sonicUntil != Long.MIN_VALUE;
        if (sonic) p.m_6858_(true);
        // Flying speed choice: left as is during lift or ult, the gear speed during a boost (at
        // least gear 1), 0.13 while flying and sprinting, otherwise 0.065.
        float speed = (s.lifting || s.ulting) ? a.m_35942_()
                : sonic ? SonicTuning12.speed(Math.max(1, r.sonicGear))
                : a.f_35935_ && p.m_20142_() ? 0.13f
                : 0.065f;
        if (Math.abs(a.m_35942_() - speed) > 0.0001f) { a.m_35943_(speed); changed = true; }
        if (changed) p.m_6885_();

        // Set every tick, so disarm always strips flight after a transformed session.
        r.grantedFlight = true;

        // no fall damage while transformed
        p.f_19789_ = 0;
        addModifiers(p);

        // Super-speed only on foot and outside lift and ult.
        runSpeed(p, s.running && !p.m_150110_().f_35935_ && !s.lifting && !s.ulting);

        if (!s.lifting && !s.ulting) HeroPower9.tickShazam(p);
        // passive energy regen only while no channel is held
        boolean active = s.firing || s.lifting || s.ulting || s.chargeAt != Long.MIN_VALUE;
        // Regeneration of 0.125 per tick, 2.5 per second, below 100, paused while any channel is
        // held.
        if (!active && Energy26.energy(p) < 100.0F)
            Energy26.setEnergy(p, Energy26.energy(p) + 0.125f);
    }

    static void addModifiers(ServerPlayer p) {
        // scaled so the health bar keeps its fraction
        AttributeInstance hp = p.m_21051_(Attributes.f_22276_);
        // Adds +30 max health once and rescales health to the same fraction: 10 of 20 becomes 25
        // of 50, never below 1.
        if (hp != null && hp.m_22111_(HEALTH) == null) {
            float frac = p.m_21223_() / Math.max(1f, p.m_21233_());
            hp.m_22118_(new AttributeModifier(HEALTH,
                    "Shazam health", 30.0, AttributeModifier.Operation.ADDITION));
            p.m_21153_(Math.max(1f, frac * p.m_21233_()));
        }

        // Hero bonuses of 12 armour, 5 toughness and 0.6 knockback resistance, each added only
        // when missing.
        add(p, Attributes.f_22284_, ARMOR, 12.0, "Superman armour (Shazam)");
        add(p, Attributes.f_22285_, TOUGHNESS, 5.0, "Superman toughness (Shazam)");
        add(p, Attributes.f_22278_, KNOCKBACK, 0.6, "Superman knockback resistance (Shazam)");
    }

    /** Super-speed run: movement speed ×4 and extra step height while on. */
    private static final UUID RUN_SPEED = UUID.fromString("5a7a3420-42f1-4c2b-9d6e-0b0c42a1f005");
    private static final UUID RUN_STEP = UUID.fromString("5a7a3420-42f1-4c2b-9d6e-0b0c42a1f006");
    /**
     * MULTIPLY_TOTAL with 3.0 multiplies movement speed by 4, and step height gains 0.5; each
     * modifier is only added or removed when its state differs.
     */
    static void runSpeed(ServerPlayer p, boolean on) {
        AttributeInstance speed = p.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            if (on && speed.m_22111_(RUN_SPEED) == null) speed.m_22118_(new AttributeModifier(
                    RUN_SPEED, "Shazam super-speed run", 3.00, AttributeModifier.Operation.MULTIPLY_TOTAL));
            else if (!on && speed.m_22111_(RUN_SPEED) != null) speed.m_22120_(RUN_SPEED);
        }
        AttributeInstance step = p.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (step != null) {
            if (on && step.m_22111_(RUN_STEP) == null) step.m_22118_(new AttributeModifier(
                    RUN_STEP, "Shazam super-speed run step", 0.50, AttributeModifier.Operation.ADDITION));
            else if (!on && step.m_22111_(RUN_STEP) != null) step.m_22120_(RUN_STEP);
        }
    }

    /**
     * Adds only when the id is absent; an existing modifier with this id is never updated.
     */
    private static void add(ServerPlayer p, Attribute attribute, UUID id, double amount, String name) {
        AttributeInstance inst = p.m_21051_(attribute);
        if (inst != null && inst.m_22111_(id) == null)
            inst.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Removes the run, health and, unless the suit is worn, the hero bonuses; called every
     * untransformed tick, so each removal checks presence first.
     */
    static void removeModifiers(ServerPlayer p) {
        runSpeed(p, false);

        // scaled back so the health bar keeps its fraction
        AttributeInstance hp = p.m_21051_(Attributes.f_22276_);
        if (hp != null && hp.m_22111_(HEALTH) != null) {
            // Example: 25 of 50 becomes 10 of 20; clamped between 1 and the new max, and only for
            // a living player.
            float frac = p.m_21223_() / Math.max(1f, p.m_21233_());
            hp.m_22120_(HEALTH);
            if (p.m_6084_()) p.m_21153_(Math.max(1f, Math.min(p.m_21233_(), frac * p.m_21233_())));
        }
        if (PowerEvents.hasSuit(p)) return; // the real suit keeps them
        for (Object[] m : new Object[][]{
                {Attributes.f_22284_, ARMOR},
                {Attributes.f_22285_, TOUGHNESS},
                {Attributes.f_22278_, KNOCKBACK}}) {
            AttributeInstance inst = p.m_21051_((Attribute) m[0]);
            if (inst != null && inst.m_22111_((UUID) m[1]) != null)
                inst.m_22120_((UUID) m[1]);
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.LevelTickEvent e) {
        // Shock riders are ticked from level ticks, so they keep pulsing whether or not the
        // caster's player tick runs; tickShocks filters by each rider's level time.
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel level)) return;
        if (!SHOCKS.isEmpty()) tickShocks(level.m_46467_());
    }

    // ========================================================================
    // Persistence + sync
    // ========================================================================

    static void ensureLoaded(ServerPlayer p, Shazam42.St s, Run r) {
        // Reads the persistent flags at most once per Run.
        if (r.loaded) return;
        r.loaded = true;
        CompoundTag data = p.getPersistentData();
        if (data.m_128441_(NBT)) {
            CompoundTag t = data.m_128469_(NBT);
            // A saved form only counts while the set is still worn.
            s.transformed = t.m_128471_("t") && Shazam42.isShazamSet(p);
            // The hood defaults to on when the tag has no h entry.
            s.hood = !t.m_128441_("h") || t.m_128471_("h");
            s.rBolts = t.m_128471_("rb");
        }
        // Set even without saved data, so the loaded state goes out on the next tick.
        r.dirty = true;
    }

    /** Persist transformed, hood and bolt mode. */
    static void save(ServerPlayer p, Shazam42.St s) {
        // Writes a fresh compound each time, replacing the previous one.
        CompoundTag t = new CompoundTag();
        t.m_128379_("t", s.transformed);
        t.m_128379_("h", s.hood);
        t.m_128379_("rb", s.rBolts);

        p.getPersistentData().m_128365_(NBT, t);
    }

    /**
     * Ticks since at, or -1 when unset, in the future, or more than 100000 ticks old, which also
     * keeps the int cast in range.
     */
    static int age(long now, long at) {
        if (at == Long.MIN_VALUE) return -1;
        long a = now - at;
        return a < 0 || a > 100_000 ? -1 : (int) a;
    }

    static Shazam42Net.Sync packet(ServerPlayer p, Shazam42.St s, Run r) {
        long now = now(p);
        // Bit flags: 1 transformed, 2 hood, 4 firing, 8 flying, 16 lifting, 32 ulting, 64 running,
        // 128 bolt mode.
        int flags = (s.transformed ? 1 : 0) | (s.hood ? 2 : 0) | (s.firing ? 4 : 0)
                | (s.flying ? 8 : 0) | (s.lifting ? 16 : 0) | (s.ulting ? 32 : 0)
                | (s.running ? 64 : 0)
                | (s.rBolts ? 128 : 0);

        // main target first, then the chained ones
        int[] chain = new int[1 + r.chain.length];
        chain[0] = r.mainTarget;
        System.arraycopy(r.chain, 0, chain, 1, r.chain.length);

        // stale ages are sent as -1
        Shazam42Lift.Session ls = Shazam42Lift.session(p);
        int strikeAge = age(now, s.strikeAt);
        // The strike age stops being sent 60 ticks after the strike animation ends; the release,
        // summon and hood ages stop after 200.
        if (strikeAge > Shazam42.strikeTicks(s.strikeDir) + 60) strikeAge = -1;
        int releaseAge = age(now, s.releaseAt);
        if (releaseAge > 200) releaseAge = -1;
        int summonAge = age(now, s.summonAt);
        if (summonAge > 200) summonAge = -1;

        // Without a lift session, the lift fields go out as phase 0, age -1, target -1, yaw 0,
        // rise 0 and size 1.
        return new Shazam42Net.Sync(p.m_19879_(), flags,
                strikeAge, s.strikeDir,
                age(now, s.hoodAt) > 200 ? -1 : age(now, s.hoodAt),
                s.chargeKind, age(now, s.chargeAt),
                s.releaseKind, releaseAge, s.releasePower, s.releaseHand,
                summonAge,
                (float) r.aim.f_82479_, (float) r.aim.f_82480_, (float) r.aim.f_82481_, chain,
                ls == null ? 0 : ls.phase,
                ls == null ? -1 : (int) Math.max(0L, now - ls.phaseAt),
                ls == null ? -1 : ls.targetId, ls == null ? 0.0F : ls.frameYaw,
                ls == null ? 0.0F : ls.rise, ls == null ? 1.0F : ls.size);
    }

    /**
     * Clears dirty and stamps the tick count before sending to every player around.
     */
    static void sync(ServerPlayer p, Shazam42.St s, Run r) {
        r.dirty = false;
        r.lastSync = p.f_19797_;
        Shazam42Net.around(p, packet(p, s, r));
    }

    /** Something changed outside the ticker — sync on the next tick. */
    public static void markDirty(ServerPlayer p) {
        // Does nothing for a player with no Run yet.
        Run r = RUNS.get(p.m_20148_());
        if (r != null) r.dirty = true;
    }

    // ========================================================================
    // Session survival
    // ========================================================================

    /** No fall damage while transformed or shortly after the granted flight was taken away. */
    @SubscribeEvent
    public static void fall(LivingFallEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Shazam42.St s = Shazam42.state(p);
        Run r = RUNS.get(p.m_20148_());
        // Fall damage is cancelled while transformed or inside the landing window disarm set.
        if ((s != null && s.transformed) || (r != null && now(p) < r.landingProtectUntil)) {
            e.setCanceled(true);
            p.f_19789_ = 0;
        }
    }

    /** A player who starts tracking another gets that player's current state right away. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        // Nothing is sent when the tracked player has no state or Run yet; the grab packet only
        // goes out when Shazam42Grab returns one.
        if (!(e.getEntity() instanceof ServerPlayer observer)) return;
        if (!(e.getTarget() instanceof ServerPlayer target)) return;
        Shazam42.St s = Shazam42.state(target);
        Run r = RUNS.get(target.m_20148_());
        if (s == null || r == null) return;

        Shazam42Net.to(observer, packet(target, s, r));

        Shazam42Net.Grab g = Shazam42Grab.packet(target, now(target));
        if (g != null) Shazam42Net.to(observer, g);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // Only players with saved data are handled; loaded is reset so the tag is read again, then
        // the state is synced right away.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!p.getPersistentData().m_128441_(NBT)) return;

        Shazam42.St s = Shazam42.server(p);
        Run r = run(p);
        r.loaded = false;
        ensureLoaded(p, s, r);
        sync(p, s, r);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Moves are cancelled before the Run is dropped, and the form is saved only while
        // transformed.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Shazam42.St s = Shazam42.state(p);
        Run r = RUNS.get(p.m_20148_());
        if (s != null && r != null) {
            cancelMoves(p, s, r);
            if (s.transformed) save(p, s);
        }
        RUNS.remove(p.m_20148_());
        Shazam42.forgetServer(p.m_20148_());
    }

    /** Death reverts the transformation. */
    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        // Reverts without a strike, strips flight and modifiers, and syncs; runs for every living
        // death, so any shock rider on the dying entity is removed as well.
        if (e.getEntity() instanceof ServerPlayer p) {
            Shazam42.St s = Shazam42.state(p);
            Run r = RUNS.get(p.m_20148_());
            if (s != null && r != null) {
                cancelMoves(p, s, r);
                s.transformed = false;
                s.strikeAt = Long.MIN_VALUE;
                save(p, s);
                disarm(p, r);
                removeModifiers(p);
                sync(p, s, r);
            }
        }
        SHOCKS.remove(e.getEntity().m_19879_());
    }

    /** Deaths by our lightning leave a charred body on clients. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void charred(LivingDeathEvent e) {
        // Runs at LOWEST priority on the death event.
        LivingEntity t = e.getEntity();
        if (t.m_9236_().f_46443_) return;
        // Only deaths from the LIGHTNING damage type char; PUNCH deaths don't.
        if (!e.getSource().m_276093_(LIGHTNING)) return;
        if (!charrable(t)) return;

        charredDeaths++;
        lastCharred = EntityType.m_20613_(t.m_6095_()).toString();
        Shazam42Net.around(t, new Shazam42Net.Char(t.m_19879_(), t.m_217043_().m_188505_()));
    }

    /** Bosses, clones, armour stands and mechs are never charred. */
    public static boolean charrable(LivingEntity t) {
        // Unlike boss(), the Warden isn't listed here, so it can still be charred.
        if (t instanceof EnderDragon || t instanceof WitherBoss) return false;
        if (t instanceof SupermanClone27 || t instanceof ArmorStand) return false;
        for (Class<?> c = t.getClass(); c != null && c != LivingEntity.class; c = c.getSuperclass()) {
            if (c.getSimpleName().equals("LexMech40")) return false;
        }
        return true;
    }

    /**
     * Respawn keeps the hood and bolt mode but starts untransformed; a clone without a death
     * (leaving the End) keeps the form while the set is worn.
     */
    @SubscribeEvent
    public static void respawn(PlayerEvent.Clone e) {
        // Rebuilds state for the new player entity from the original's persistent tag.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;

        // The old entity's runtime state is dropped first.
        RUNS.remove(p.m_20148_());
        Shazam42.forgetServer(p.m_20148_());

        Shazam42.St s = Shazam42.server(p);
        CompoundTag old = e.getOriginal().getPersistentData().m_128469_(NBT);
        s.hood = !old.m_128441_("h") || old.m_128471_("h");
        s.rBolts = old.m_128471_("rb");
        // The form carries over only without a death and while the set is worn.
        s.transformed = !e.isWasDeath() && old.m_128471_("t") && Shazam42.isShazamSet(p);
        save(p, s);
        // loaded is set so ensureLoaded won't read back the tag just written.
        run(p).loaded = true;
    }

    /** Changing dimension only cancels the running moves. */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Unlike logout, the form, Run and flight are kept.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Shazam42.St s = Shazam42.state(p);
        Run r = RUNS.get(p.m_20148_());
        if (s != null && r != null) {
            cancelMoves(p, s, r);
            r.dirty = true;
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Clears every static map here and in the helpers, so nothing is carried into a later
        // server run in the same process.
        RUNS.clear();
        SHOCKS.clear();
        Shazam42.clearServer();
        Shazam42Lift.clear();
        Shazam42Ult.clear();
        Shazam42Grab.clear();
    }

    // ========================================================================
    // QA
    // ========================================================================

    /** Set transformed and hood state directly. */
    public static void qaSet(ServerPlayer p, boolean transformed, boolean hood) {
        // Sets the form directly, with no strike; hoodAt only changes when the hood actually
        // changes.
        Shazam42.St s = Shazam42.server(p);
        Run r = run(p);
        r.loaded = true;
        s.transformed = transformed && Shazam42.isShazamSet(p);
        if (s.hood != hood) { s.hood = hood; s.hoodAt = now(p); }
        if (!s.transformed) {
            cancelMoves(p, s, r);
            disarm(p, r);
        }
        save(p, s);
        sync(p, s, r);
    }

    public static float qaEnergy(ServerPlayer p) {
        return Energy26.energy(p);
    }

    /** Is this entity carrying a shock rider? */
    public static boolean qaShocked(Entity e) {
        return SHOCKS.containsKey(e.m_19879_());
    }

    static float clamp(float v, float lo, float hi) {
        return Mth.m_14036_(v, lo, hi);
    }
}
