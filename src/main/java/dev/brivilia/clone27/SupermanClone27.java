/*
 * A hostile boss mob that runs numbered superpowers as timed actions. A request passes the checks
 * in issuePower. The server tick then advances the running action by its age through stepAction,
 * and finishAction clears it and reports the outcome to the CloneBrain39 decision object. The
 * action, target, start time, energy, beam end, charge and a packed warning telegraph live in
 * synced entity data, so clients can render them. Grabs, combos and throws freeze the victim with
 * Saved snapshots, which write persistent markers so that repairHold can restore gravity and AI if
 * a hold is lost.
 */
package dev.brivilia.clone27;

import dev.brivilia.BriviLia;
import dev.brivilia.balance42.Balance42;
import dev.brivilia.balance42.Balance42Config;
import dev.brivilia.balance42.SteelBody42;
import dev.brivilia.clap26.ClapRectangle26;
import dev.brivilia.combo24.Combo24Math;
import dev.brivilia.cut25.Cut25Net;
import dev.brivilia.cut25.Cut25Server;
import dev.brivilia.network.ModNetwork;
import dev.brivilia.network.SonicBoomPacket;
import dev.brivilia.power.GrabRig36;
import dev.brivilia.power.Owners37;
import dev.brivilia.power.ThrowMotion29;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

/**
 * Steering and look control come from CloneBrain39, and the brain's think and steer calls are
 * driven from this class's server tick. Static sets track live server and client instances, and
 * public static counters record instrumentation.
 */
public final class SupermanClone27 extends Monster {
    /**
     * Action ids double as indexes into the 19-slot activationCounts and hitCounts arrays, so
     * MELEE at 18 is the largest valid id. HEAT through VAPOR form the laser group.
     */
    public static final int IDLE=0, HEAT=1, CUT=2, BLAST=3, VAPOR=4, COLD=5, BREATH=6, PUNCH=7,
        CLAP=8, GRAB=9, COMBO=10, ULTIMATE=11, FLIGHT=12, SONIC=13, SLOW=14, RUN=15, XRAY=16, SOLAR=17, MELEE=18;
    /**
     * Derived stats are scaled by STRENGTH: MAX_HEALTH is .75 × 50 = 37.5 and ATTACK is .75 × 8 =
     * 6.
     */
    public static final float STRENGTH = .75F, MAX_ENERGY = 100F, PLAYER_SUITED_MAX_HEALTH = 50F,
        MAX_HEALTH = STRENGTH * PLAYER_SUITED_MAX_HEALTH, ATTACK = STRENGTH * 8F,
        LASER_CAP = 10F;
    /**
     * LASER_TICKS is the beam length in ticks. LASER_COOLDOWN ticks start counting when a laser
     * action finishes, not when it starts.
     */
    public static final int LASER_FIRE_SECONDS = 4, LASER_TICKS = 30, LASER_COOLDOWN = 360;
    /**
     * Written into every save; a load carrying a lower number goes through migrate.
     */
    public static final int DATA_VERSION = 37;
    public static final String TAG_HOLD = "sr_clone27_hold", TAG_NO_GRAVITY = "sr_clone27_nograv", TAG_NO_AI = "sr_clone27_noai";
    /**
     * Base values that migrate recognises, within 1e-4, as coming from older saves.
     */
    private static final double LEGACY_MAX_HEALTH = 75D, LEGACY_ATTACK = 11.25D;
    /**
     * Weak keys let unloaded clones be collected without explicit removal. The server tick re-adds
     * the clone each tick, so the set refills even after forgetAll.
     */
    private static final Set<SupermanClone27> LIVE = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<SupermanClone27> CLIENT_LIVE = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Read-only view handed out by clientClones, so callers cannot change the client set.
     */
    private static final Set<SupermanClone27> CLIENT_VIEW = Collections.unmodifiableSet(CLIENT_LIVE);

    /**
     * Current action id, IDLE when nothing runs.
     */
    private static final EntityDataAccessor<Integer> ACTION =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TARGET =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135028_);
    /**
     * Game time at which the current action began; actionAge subtracts it from the current game
     * time.
     */
    private static final EntityDataAccessor<Long> START =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Float> ENERGY =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135029_);
    /**
     * The three BEAM values hold the beam end as an offset from the clone, and beamEnd adds the
     * current position back, so the end follows the clone between updates.
     */
    private static final EntityDataAccessor<Float> BEAM_X =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BEAM_Y =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BEAM_Z =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> CHARGE =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> FLYING =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> EYES =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> SOLAR_ACTIVE =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135035_);
    // Packed replicated telegraph: eight intent bits, eight duration bits, and a
    // sixteen-bit start marker.
    private static final EntityDataAccessor<Integer> INTENT =
        SynchedEntityData.m_135353_(SupermanClone27.class,EntityDataSerializers.f_135028_);
    /**
     * Block tags that meltable checks; heat vision removes only blocks carrying one of them.
     */
    private static final TagKey<Block> ICE=TagKey.m_203882_(Registries.f_256747_,new ResourceLocation("minecraft","ice"));
    private static final TagKey<Block> SNOW=TagKey.m_203882_(Registries.f_256747_,new ResourceLocation("minecraft","snow"));

    // Instrumentation counters.
    public static int laserUses,laserCapStops,laserCooldownRefusals,ultimateRefusals,migratedSaves;
    public static float lastLaserDealt; public static int lastLaserTicks,lastLaserAction;
    public static int restraintStops,ownerRefusals,releases,removalCleanups,stopCleanups,holdRepairs;
    /**
     * -1 marks that no action has started yet.
     */
    public static long actionSwitches; public static int lastAction=-1,minActionTicks=-1,minActionGap=-1;
    public static long tacticSwitches; public static String lastTactic="";
    public static long telegraphs,telegraphCancels; public static int lastTelegraph;
    public static long issueRefusals,replans;
    public static long groundBlocked,stuckRecoveries,lostTargetRecoveries;
    public static long takeoffs,landings,clientLerps,smoothedLerps;
    public static int lastLerpSteps; public static float maxBodyTurn;
    public static float lastThrowForward,lastThrowUp; public static int sonicBooms;

    /**
     * The boss bar's progress is refreshed each server tick from the health ratio, and players are
     * added and removed as they start and stop tracking the clone.
     */
    private final ServerBossEvent boss=new ServerBossEvent(
        Component.m_237115_("entity.brivilia.superman_clone"),BossEvent.BossBarColor.RED,BossEvent.BossBarOverlay.PROGRESS);
    /**
     * thrown holds victims in flight until they hit terrain or 200 ticks pass. cracks holds
     * block-crack overlays until their end game time.
     */
    private final List<Thrown> thrown=new ArrayList<>(); private final List<Crack> cracks=new ArrayList<>();
    /**
     * Maps a bleeding victim to the tick count at which its bleed expires; weak keys drop victims
     * that are gone.
     */
    private final Map<LivingEntity,Integer> bleeding=new WeakHashMap<>();
    /**
     * held is the snapshot of a victim frozen by a grab or combo. origin and targetOrigin are
     * fixed when an action starts, and the combo paths are computed from them.
     */
    private Saved held; private Vec3 grabFrom; private Vec3 origin=Vec3.f_82478_, targetOrigin=Vec3.f_82478_;
    /**
     * lastDamage starts at -10,000, so the regeneration delays are already met at spawn.
     * laserReadyAt is compared against the entity's tick counter.
     */
    private float initialYaw; private double groundY; private int decisionAt,choice,lastDamage=-10_000,solarStill,laserReadyAt;
    /**
     * laserUse goes up once per laser activation, so laserRoom and chargeLaser ignore calls that
     * carry an older activation number.
     */
    private boolean flightLocked,laserPlayerContact; public float laserDealt; private int laserUse;
    public final int[] activationCounts=new int[19], hitCounts=new int[19]; public int terrainThrown,laserContacts;
    public int interruptions,solarTicks; public int throwLaunches,throwImpacts,cracksStarted,cracksCleared,restrainedTicks;
    public int actionStarts;
    /**
     * Shared by all clones; each crack takes the next id, so overlays from different clones never
     * share an id.
     */
    private static int nextCrack=12_000_000;
    final CloneBrain39 mind;

    // Client body yaw turn speed, integrated with a bounded acceleration in m_5632_.
    private float bodyTurnVel;

    // QA puppet mode: the brain holds the given velocity and yaw instead of steering.
    public boolean qaPuppet; public Vec3 qaVelocity; public float qaYaw=Float.NaN;
    /**
     * qaPending holds the action id waiting for its windup to end; 0 means nothing is pending.
     */
    private int qaPending,qaPendingAt; private LivingEntity qaPendingTarget;

    // Minimum interpolation steps for short client position updates.
    public static final int CLIENT_LERP_STEPS=4, THROW_WINDUP=6;

    /**
     * The movement and look controllers are replaced with CloneBrain39's before the brain itself
     * is built around this clone.
     */
    public SupermanClone27(EntityType<? extends SupermanClone27> type,Level level){
        super(type,level); m_21530_(); m_274367_(1.2F); f_21364_=100;
        f_21342_=new CloneBrain39.Mover(this); f_21365_=new CloneBrain39.NoLook(this);
        m_21573_().m_26529_(.4F);
        mind=new CloneBrain39(this);
    }
    /**
     * MAX_HEALTH and ATTACK go onto the two attributes that migrate later rewrites. The remaining
     * four values are fixed here.
     */
    public static AttributeSupplier.Builder attributes(){
        return Monster.m_33035_().m_22268_(Attributes.f_22276_,MAX_HEALTH)
            .m_22268_(Attributes.f_22277_,80D)
            .m_22268_(Attributes.f_22279_,.225D)
            .m_22268_(Attributes.f_22278_,STRENGTH).m_22268_(Attributes.f_22281_,ATTACK)
            .m_22268_(Attributes.f_22284_,0D);
    }
    @Override protected void m_8099_(){ }
    /**
     * Synced defaults: idle, no target (-1), full energy, eyes on, no intent.
     */
    @Override protected void m_8097_(){
        super.m_8097_(); f_19804_.m_135372_(ACTION,IDLE); f_19804_.m_135372_(TARGET,-1); f_19804_.m_135372_(START,0L);
        f_19804_.m_135372_(ENERGY,MAX_ENERGY); f_19804_.m_135372_(BEAM_X,0F); f_19804_.m_135372_(BEAM_Y,0F);
        f_19804_.m_135372_(BEAM_Z,0F); f_19804_.m_135372_(CHARGE,0F); f_19804_.m_135372_(FLYING,false);
        f_19804_.m_135372_(EYES,true); f_19804_.m_135372_(SOLAR_ACTIVE,false);
        f_19804_.m_135372_(INTENT,IDLE);
    }

    public int action(){ return f_19804_.m_135370_(ACTION); }
    public int targetId(){ return f_19804_.m_135370_(TARGET); }
    /**
     * Example: an action stamped at game time 1000, read at 1012 with partial .5, gives an age of
     * 12.5.
     */
    public float actionAge(float partial){ return (float)(m_9236_().m_46467_()-f_19804_.m_135370_(START))+partial; }
    public float energy(){ return f_19804_.m_135370_(ENERGY); }
    /**
     * Values are clamped to 0–100. NaN or infinite input resets energy to full instead of storing
     * garbage.
     */
    public void setEnergy(float value){
        f_19804_.m_135381_(ENERGY,Float.isFinite(value)?Mth.m_14036_(value,0F,MAX_ENERGY):MAX_ENERGY);
    }
    public boolean flying(){ return f_19804_.m_135370_(FLYING); } public boolean eyes(){ return f_19804_.m_135370_(EYES); }
    public boolean absorbing(){ return f_19804_.m_135370_(SOLAR_ACTIVE); }
    public float charge(){ return f_19804_.m_135370_(CHARGE); }
    public Vec3 beamEnd(){ return m_20182_().m_82520_(f_19804_.m_135370_(BEAM_X),f_19804_.m_135370_(BEAM_Y),f_19804_.m_135370_(BEAM_Z)); }
    /**
     * The lock only applies while energy is at 20 or below; the tick clears the field once energy
     * rises above 20.
     */
    public boolean flightLocked(){ return flightLocked && energy()<=20F; }

    /** Visible committed attack kind, 0 while idle. */
    public int intent(){ int packed=f_19804_.m_135370_(INTENT); return packed==IDLE?IDLE:packed&0xFF; }
    /** Duration announced by {@link #intent()}, 0 while idle. */
    public int intentTicks(){ int packed=f_19804_.m_135370_(INTENT); return packed==IDLE?IDLE:(packed>>>8)&0xFF; }
    /** Ticks since the current intent was announced. */
    public float intentAge(float partial){
        int packed=f_19804_.m_135370_(INTENT); if(packed==IDLE) return 0F;
        // The stored marker is only the low 16 bits of game time, so the difference is masked to
        // 16 bits and values over 32768 are treated as negative to survive wraparound. Example:
        // marker 65530 and game time 131076 give (131076−65530) & 0xFFFF = 10 ticks.
        int age=(int)(((m_9236_().m_46467_()-(packed>>>16))&0xFFFFL)); if(age>32768) age-=65536;
        return Math.max(0F,age+partial);
    }
    /** Linear warning phase from 0 to 1. */
    public float intentProgress(float partial){ int span=intentTicks(); return span<=0?0F:Mth.m_14036_(intentAge(partial)/span,0F,1F); }
    /**
     * Packs the action into bits 0–7, the duration (clamped to 1–255) into bits 8–15 and the low
     * 16 bits of game time into the top half. An id outside HEAT..MELEE clears the intent. The
     * unsigned shifts in the readers keep markers of 32768 and above intact even though they land
     * in the sign bit.
     */
    void setIntent(int action,int durationTicks){
        int packed=action<=IDLE||action>MELEE?IDLE:
            (action&0xFF)|(Mth.m_14045_(durationTicks,1,255)<<8)|(((int)(m_9236_().m_46467_()&0xFFFFL))<<16);
        // A repeat call in the same tick leaves the synced value alone. A call in a later tick
        // restamps the start marker and so restarts intentAge.
        if(f_19804_.m_135370_(INTENT)!=packed) f_19804_.m_135381_(INTENT,packed);
    }
    /**
     * Updates the mob's target and the synced id together, so client rendering and server logic
     * agree.
     */
    void retarget(LivingEntity target){ m_6710_(target); f_19804_.m_135381_(TARGET,target==null?-1:target.m_19879_()); }
    static Set<SupermanClone27> live(){ return LIVE; }
    /**
     * Remaining cooldown ticks, or 0 when a laser may start.
     */
    public int laserCooldown(){ return Math.max(0,laserReadyAt-f_19797_); }
    public boolean holding(LivingEntity target){ return held!=null && held.target==target; }
    public boolean throwing(LivingEntity target){ for(var restraint:thrown) if(restraint.target==target) return true; return false; }
    public static boolean laser(int action){ return action>=HEAT && action<=VAPOR; }
    /**
     * Used by the tick to end actions once their age reaches this value. SOLAR is excluded there
     * and ends itself in stepAction. ULTIMATE and unknown ids give 0.
     */
    public static int duration(int action){ return switch(action){
        case HEAT,CUT,BLAST,VAPOR -> LASER_TICKS; case COLD,BREATH,XRAY -> 40; case PUNCH -> 52; case CLAP -> 24;
        case GRAB,RUN -> 60; case COMBO -> 135; case ULTIMATE -> 0; case FLIGHT -> 50; case SONIC -> 30;
        case SLOW -> 80; case SOLAR -> 600; case MELEE -> 12; default -> 0; }; }

    /**
     * Stores the end as an offset from the clone's current position; see beamEnd.
     */
    private void setBeam(Vec3 end){
        Vec3 offset=end.m_82546_(m_20182_());
        f_19804_.m_135381_(BEAM_X,(float)offset.f_82479_);
        f_19804_.m_135381_(BEAM_Y,(float)offset.f_82480_);
        f_19804_.m_135381_(BEAM_Z,(float)offset.f_82481_);
    }
    /**
     * 65536 is 256 squared, so a target must also be within 256 blocks.
     */
    boolean liveTarget(LivingEntity target){
        return target!=null && CombatProfile27.allowed(this,target) && m_20280_(target)<=65536D;
    }
    // Server-side accept/reject of a power request; starts the action when accepted.
    public boolean issuePower(int action,LivingEntity target){
        // Refusals in order: client side, dead, already acting, or id outside HEAT..MELEE.
        if(m_9236_().f_46443_ || !m_6084_() || action()!=IDLE || action<HEAT || action>MELEE) return false;
        // ULTIMATE is refused here, and the tick also ends it at once if it is ever set.
        if(action==ULTIMATE){ ultimateRefusals++; return false; }
        if(laser(action) && f_19797_<laserReadyAt){ laserCooldownRefusals++; return false; }
        // Below 1 energy only the free powers (flight, sonic, grab, solar) may start.
        if(energy()<1F && !freePower(action)) return false;
        // Solar absorption needs no target.
        if(action!=SOLAR && !liveTarget(target)) return false;
        // Movement-heavy powers are refused while the low-energy flight lock holds.
        if((action==FLIGHT||action==SONIC||action==COMBO||action==SOLAR) && flightLocked()) return false;
        // Close-range powers need the target within six blocks.
        if((action==PUNCH||action==GRAB||action==COMBO||action==MELEE) && m_20280_(target)>36D) return false;
        // Bosses and targets that Owners37 refuses cannot be grabbed or comboed; an owner refusal
        // is counted.
        if((action==GRAB||action==COMBO) && Cut25Server.boss(target)) return false;
        if((action==GRAB||action==COMBO) && Owners37.refuse(target)){ ownerRefusals++; return false; }
        if(action==SOLAR && !daylight()) return false;

        // Past this point the power is accepted. The clone faces the target at once and publishes
        // the target id.
        m_6710_(target); if(target!=null) mind.faceNow(target);
        f_19804_.m_135381_(TARGET,target==null?-1:target.m_19879_());
        // Stamping START with the current game time makes actionAge count from 0 in this tick.
        f_19804_.m_135381_(ACTION,action); f_19804_.m_135381_(START,m_9236_().m_46467_());
        // The committed action is now visible on its own, so any warning telegraph is cleared.
        f_19804_.m_135381_(CHARGE,0F); setIntent(IDLE,0);
        activationCounts[action]++; actionStarts++; choice++;
        actionSwitches++; lastAction=action;
        // With no target, which only SOLAR allows, targetOrigin falls back to the clone's own
        // position. groundY is taken from the target's height for the combo path.
        origin=m_20182_(); targetOrigin=target==null?origin:target.m_20182_();
        initialYaw=m_146908_(); groundY=targetOrigin.f_82480_; m_21573_().m_26573_();
        // Initialises the beam for ids 1–6, including COLD and BREATH. The target is non-null here
        // because only SOLAR skips the live-target check.
        if(action>=HEAT&&action<=BREATH) setBeam(target.m_146892_());
        // Each laser activation starts with a fresh damage budget. Bumping laserUse makes
        // laserRoom report 0 for the previous activation.
        if(laser(action)){laserDealt=0F;laserUse++;laserUses++;lastLaserAction=action;}
        // A combo freezes the victim at once, while a grab waits until age 6 to catch it.
        if(action==COMBO){ held=new Saved(target); setFlying(true); sound("punch_sonic24",1F,.9F); }
        else if(action==HEAT || action==CUT){ sound("heat_start",.85F,1F); }
        else if(action==BLAST || action==VAPOR){ sound("heat_blast_start",1F,1F); }
        else if(action==FLIGHT||action==SONIC||action==SOLAR){ setFlying(true);
            if(action==FLIGHT) sound("hero_takeoff20",1F,1F); }
        // The brain is notified only after all state for the new action is set.
        mind.onActionStarted(action,target);
        return true;
    }
    private void finishAction(){ finishAction(false); }
    /**
     * natural is true only when an action ran its full duration or solar absorption completed.
     */
    private void finishAction(boolean natural){
        // Capture the action and its age before clearing the fields.
        int action=action(),age=(int)actionAge(0F);
        // Example: a beam that ends at tick 1000 allows the next laser from tick 1360.
        if(laser(action)){laserReadyAt=f_19797_+LASER_COOLDOWN; lastLaserDealt=laserDealt; lastLaserTicks=age;}
        // Any frozen victim is restored before the action id goes back to IDLE.
        if(held!=null){held.restore(); held=null;}
        f_19804_.m_135381_(ACTION,IDLE); f_19804_.m_135381_(CHARGE,0F); f_19804_.m_135381_(SOLAR_ACTIVE,false);
        decisionAt=f_19797_+12;
        // The brain hears about the finish only when an action was actually running.
        if(action!=IDLE) mind.onActionFinished(action,age,natural);
    }

    /**
     * These ids cost no energy and may start below 1 energy. IDLE is included so idle ticks
     * regenerate instead of draining.
     */
    private static boolean freePower(int action){
        return action==FLIGHT || action==SONIC || action==GRAB || action==SOLAR || action==IDLE;
    }
    /**
     * Turning flight on is blocked while flight-locked; turning it off always goes through.
     * Enabling also clears the no-gravity flag's partner state: the accumulated fall value is
     * reset.
     */
    void setFlying(boolean value){ if(!value || !flightLocked()){ f_19804_.m_135381_(FLYING,value); m_20242_(value); if(value)f_19789_=0F; } }
    /**
     * Daytime is the first 12,000 ticks of each 24,000-tick day in a dimension whose flag allows
     * it. Example: day time 30,000 reduces to 6,000, which counts as day.
     */
    boolean daylight(){ return m_9236_().m_6042_().f_223549_()&&Math.floorMod(m_9236_().m_46468_(),24_000L)<12_000L; }

    @Override public void m_8119_(){
        // The client runs only the base tick. On the server the fall value is reset every tick,
        // and the clone re-adds itself to LIVE.
        super.m_8119_(); if(m_9236_().f_46443_) return; f_19789_=0F; LIVE.add(this);
        // Health is divided by max health with the divisor kept at least 1, and the result is
        // clamped to 0–1 for the boss bar.
        boss.m_142711_(Mth.m_14036_(m_21223_()/Math.max(1F,m_21233_()),0F,1F)); boss.m_8321_(m_6084_());
        // A dead clone releases everything it holds and skips the rest of the tick.
        if(!m_6084_()){ cleanup(); return; }
        thrownTick(); crackTick(); bleedingTick();
        // ULTIMATE never runs. The local action is set to IDLE so the energy step below treats
        // this tick as free.
        int action=action(); if(action==ULTIMATE){ finishAction(); action=IDLE; }
        // Losing the target, by range, death or CombatProfile27 rules, ends every action except
        // SOLAR.
        if(action!=IDLE && action!=SOLAR && !liveTarget(m_5448_())){ finishAction(); action=IDLE; }
        // A restrained or owned clone drops its action and stands still.
        if(m_21525_() || Owners37.owned(this)){
            if(action()!=IDLE){ finishAction(); restraintStops++; }
            // While restrained, the brain is told it was interrupted and absorption progress is
            // reset.
            mind.interrupted(); solarStill=0; f_19804_.m_135381_(SOLAR_ACTIVE,false); m_21573_().m_26573_();
            restrainedTicks++; return;
        }
        // Under FROZEN the clone stops moving and skips energy, regeneration and thinking for this
        // tick.
        if(m_21023_(BriviLia.FROZEN.get())){ mind.interrupted(); m_20256_(Vec3.f_82478_); return; }
        // Stillness for absorption needs SOLAR at height 250 or more in daylight, open sky above
        // the head, no precipitation there, and squared speed under .0025, which is below .05
        // blocks per tick.
        boolean still=action==SOLAR&&m_20186_()>=250D&&daylight()&&m_9236_().m_45527_(m_20183_().m_7494_())
            &&!m_9236_().m_46758_(m_20183_().m_7494_())&&m_20184_().m_82556_()<.0025D;
        solarStill=still?solarStill+1:0;
        // Absorption becomes active only after ten consecutive still ticks.
        f_19804_.m_135381_(SOLAR_ACTIVE,solarStill>=10);
        // The lock clears on its own once energy climbs above 20.
        if(flightLocked && energy()>20F) flightLocked=false;
        // Daytime regeneration once the damage delay has passed.
        if((f_19797_-lastDamage)>=Balance42Config.cloneHealDelayTicks() && daylight() && m_21223_()<m_21233_())
            m_5634_(.1125F);
        // Night-time regeneration once per second while energy is above the flight threshold.
        if((f_19797_-lastDamage)>=120 && !daylight() && energy()>20F && f_19797_%20==0) m_5634_(.75F);

        // Reset every tick; beam contact with a player-like entity sets it again, and the energy
        // step reads it below.
        laserPlayerContact=false;
        if(action()!=IDLE){
            stepAction((int)actionAge(0F),m_5448_());
            // Solar absorption ends itself; every other action ends at its duration.
            if(action()!=IDLE&&action()!=SOLAR&&actionAge(0F)>=duration(action())) finishAction(true);
        }
        else if(qaPuppet) qaTick(); else if(!m_21525_()) mind.think();

        // Absorbing refills; active powers drain, faster while a laser touches a player.
        if(absorbing()){ setEnergy(energy()+.5F); solarTicks++; }
        else if(!freePower(action)) setEnergy(energy()-(laserPlayerContact?.5F:.25F));
        else setEnergy(energy()+.125F);
        // Uses the action read before stepAction, so a power that ran out of energy ends here even
        // if it began this tick.
        if(energy()<=0F && !freePower(action)) finishAction();

        // Steering runs every server tick after the action or decision step, so movement follows
        // the state just chosen.
        if(qaPuppet) mind.qaHold(m_5448_(),qaVelocity,qaYaw); else mind.steer();
        // The clone drops to the ground once the lock is in force.
        if(flightLocked()) setFlying(false);
    }

    /** QA: plays a power on this clone, optionally after a telegraphed windup. */
    public boolean qaPlay(int action,LivingEntity target,int windupTicks){
        if(m_9236_().f_46443_) return false; qaPuppet=true; if(target!=null) retarget(target);
        if(windupTicks>0 && action()==IDLE){
            setIntent(action,windupTicks); qaPending=action; qaPendingAt=f_19797_+windupTicks; qaPendingTarget=target; return true;
        }
        qaPending=0; return issuePower(action,target);
    }
    public void qaFly(boolean value){ qaPuppet=true; setFlying(value); }
    private void qaTick(){
        // The pending fields are cleared before issuing, so a refused power is not retried.
        if(qaPending!=0 && f_19797_>=qaPendingAt){
            int action=qaPending; LivingEntity target=qaPendingTarget; qaPending=0; qaPendingTarget=null;
            setIntent(IDLE,0); issuePower(action,target);
        }
    }

    /** Chases the target: steers velocity while flying, otherwise uses ground navigation. */
    public void pursueGround35(LivingEntity target,double speed){
        if(flying()){
            Vec3 toward=target.m_20182_().m_82520_(0D,1D,0D).m_82546_(m_20182_());
            m_20256_(m_20184_().m_82490_(.65D).m_82549_(toward.m_82541_().m_82490_(speed*.35D)));
        }else m_21573_().m_5624_(target,speed/.225D);
    }

    // Client-side body yaw with bounded turn speed and acceleration.
    @Override protected float m_5632_(float bodyTarget,float amount){
        // The server keeps the default body rotation; only clients use the smoothing below.
        if(!m_9236_().f_46443_) return super.m_5632_(bodyTarget,amount);
        float head=f_20885_;
        float desired;
        if(action()==COMBO) desired=head;
        else{ desired=f_20883_+Mth.m_14177_(bodyTarget-f_20883_)*.30F;
            float off=Mth.m_14177_(head-desired); if(Math.abs(off)>50F) desired+=off-Math.signum(off)*50F; }
        float delta=Mth.m_14177_(desired-f_20883_);
        // The wanted turn is limited to 18° per tick, and a combo uses only 40% of the gap.
        float want=Mth.m_14036_(action()==COMBO?delta*.4F:delta,-18F,18F);
        // Turn speed changes by at most 5° per tick, which gives the bounded acceleration.
        bodyTurnVel+=Mth.m_14036_(want-bodyTurnVel,-5F,5F);
        // If the turn would pass the desired yaw, it is cut to the remaining gap so the body does
        // not overshoot.
        if(bodyTurnVel*delta>0F && Math.abs(bodyTurnVel)>Math.abs(delta)) bodyTurnVel=delta; // clamp-and-follow
        // Small leftover motion snaps to rest instead of jittering.
        if(Math.abs(delta)<.25F && Math.abs(bodyTurnVel)<.25F) bodyTurnVel=0F;
        f_20883_+=bodyTurnVel;
        maxBodyTurn=Math.max(maxBodyTurn,Math.abs(bodyTurnVel));
        return amount;
    }

    @Override public void m_6453_(double x,double y,double z,float yRot,float xRot,int steps,boolean teleport){
        int n=steps;
        if(m_9236_().f_46443_){
            // Smooth short position updates unless the clone is grabbing or in a combo.
            int act=action(); double dx=x-m_20185_(),dy=y-m_20186_(),dz=z-m_20189_();
            // Moves shorter than 12 blocks (144 squared) get at least CLIENT_LERP_STEPS
            // interpolation steps. Grab and combo positions are forced every tick and are left
            // unsmoothed.
            if(act!=COMBO&&act!=GRAB&&dx*dx+dy*dy+dz*dz<144D) n=Math.max(steps,CLIENT_LERP_STEPS);
            clientLerps++; if(n!=steps) smoothedLerps++; lastLerpSteps=n;
        }
        super.m_6453_(x,y,z,yRot,xRot,n,teleport);
    }

    // No walking animation while airborne in flight.
    @Override protected void m_267689_(float distance){
        // While airborne in flight the walk animation is driven toward zero; otherwise its speed
        // is the distance times 4, capped at 1.
        if(flying() && !m_20096_()){ f_267362_.m_267566_(0F,.4F); return; }
        f_267362_.m_267566_(Math.min(distance*4F,1F),.4F);
    }

    /**
     * Dispatches the running action by its whole-tick age. The age-specific branches fire on exact
     * tick values, so each happens once per activation.
     */
    private void stepAction(int age,LivingEntity target){
        int action=action();
        switch(action){
            case HEAT,CUT,BLAST,VAPOR -> beam(target,action,age);
            case COLD,BREATH -> breath(target,action,age);
            case PUNCH -> {
                // The punch charges linearly to full at age 40; for example age 20 gives .5. The
                // blow lands only at exactly age 40 within six blocks.
                f_19804_.m_135381_(CHARGE,Math.min(1F,age/40F));
                if(age==40 && target!=null && m_20280_(target)<=36D && hit(target,
                    Balance42Config.punchCharge(false,1F),
                    Balance42Config.punchCharge(true,1F),true)){
                    // A landed punch knocks the target back hard and starts a 100-tick bleed.
                    push(target,10.5D,.7D); bleeding.put(target,f_19797_+100);
                }
            }
            case CLAP -> { if(age==12) clap(); }
            case GRAB -> grab(target,age);
            case COMBO -> combo(target,age);
            case ULTIMATE -> finishAction();
            // Flight and sonic end if the lock sets in mid-action. Sonic fires its boom once, at
            // age 1.
            case FLIGHT,SONIC -> { if(flightLocked()) finishAction(); else{ setFlying(true); if(action==SONIC&&age==1){ sonicBoom(); } } }
            // SLOW strikes every 20 ticks while the target is within 3 blocks (9 squared).
            case SLOW -> { if(target!=null && m_20280_(target)<9D && age%20==0) hit(target,
                    Balance42Config.melee(false),Balance42Config.melee(true),false); }
            // RUN forces a landing and strikes every 12 ticks within 3 blocks.
            case RUN -> {
                if(flying()) setFlying(false);
                if(age%12==0 && m_20280_(target)<9D) hit(target,
                    Balance42Config.melee(false),Balance42Config.melee(true),false);
            }
            // Writes into the target's persistent data a game time 40 ticks ahead.
            case XRAY -> { if(age==1 && target!=null) target.getPersistentData().m_128356_("sr_clone27_xray_until",m_9236_().m_46467_()+40L); }
            // Solar ends early at night, which does not count as natural, or naturally once it
            // reaches height 250 with full energy or age 600.
            case SOLAR -> {
                if(!daylight()) finishAction(); else{ setFlying(true); if(m_20186_()>=250D && energy()>=99.99F) finishAction(true);
                else if(age>=600) finishAction(true); }
            }
            case MELEE -> {
                // MELEE strikes once at age 6 if the target is within about 3.46 blocks (12
                // squared) and visible, then gives a light push.
                if(age==6 && target!=null && m_20280_(target)<12D && m_142582_(target) && hit(target,
                    Balance42Config.melee(false),Balance42Config.melee(true),false)) push(target,1.1D,.15D);
            }
            default -> { }
        }
    }

    /**
     * Only hits that CombatProfile27 reports as landed are counted, under the current action id.
     */
    private boolean hit(LivingEntity target,float pve,float pvp,boolean continuous){
        boolean landed=CombatProfile27.hurt(this,target,pve,pvp,continuous);
        if(landed) hitCounts[action()]++; return landed;
    }
    /**
     * Replaces the target's velocity with a flat push away from the clone plus a lift.
     */
    private void push(LivingEntity target,double horizontal,double vertical){
        Vec3 away=target.m_20182_().m_82546_(m_20182_());
        Vec3 flat=new Vec3(away.f_82479_,0D,away.f_82481_).m_82541_();
        target.m_20256_(flat.m_82490_(horizontal).m_82520_(0D,vertical,0D)); target.f_19864_=true;
    }

    private void beam(LivingEntity target,int action,int age){
        // The beam acts for LASER_TICKS ticks; the loop sound restarts at ages 1 and 21.
        if(age>=LASER_TICKS || target==null) return;
        boolean blast=action==BLAST||action==VAPOR;
        if(age==1||age==21) sound(blast?"heat_blast_loop":"heat_loop",.55F,1F);
        // The ray runs 64 blocks from the eyes toward the target's eyes and stops at the first
        // block outline; fluids do not stop it.
        Vec3 eye=m_146892_(), dir=target.m_146892_().m_82546_(eye).m_82541_(),end=eye.m_82549_(dir.m_82490_(64D));
        BlockHitResult block=m_9236_().m_45547_(new ClipContext(eye,end,ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,this));
        if(block.m_6662_()==HitResult.Type.BLOCK) end=block.m_82450_();
        // nearest starts at the block hit distance, so entities behind that block cannot be
        // struck.
        LivingEntity struck=null; Vec3 point=end; double nearest=eye.m_82557_(end);
        double radius=blast?.22D:.09D;
        for(LivingEntity e:m_9236_().m_6443_(LivingEntity.class,new AABB(eye,end).m_82400_(radius),e1->e1!=this&&CombatProfile27.allowed(this,e1))){
            // Nearest entity whose inflated box the beam crosses.
            Optional<Vec3> clip=e.m_20191_().m_82400_(radius).m_82371_(eye,end);
            // Of all candidates, only the entity whose inflated box is crossed closest to the eyes
            // is struck this tick.
            if(clip.isPresent()&&eye.m_82557_(clip.get())<nearest){struck=e;point=clip.get();nearest=eye.m_82557_(point);}
        }
        // The visible beam ends at whatever was struck, entity or block.
        setBeam(point); ServerLevel server=(ServerLevel)m_9236_();
        if(!blast && f_19797_%4==0 && (struck!=null || block.m_6662_()!=HitResult.Type.MISS)) server.m_8767_(
            ParticleTypes.f_175834_,point.f_82479_,point.f_82480_,point.f_82481_,2,.035D,.035D,.035D,.005D);
        else if(blast && f_19797_%3==0 && block.m_6662_()!=HitResult.Type.MISS){
            Vec3 at=block.m_82450_();
            server.m_8767_(ParticleTypes.f_123744_,at.f_82479_,at.f_82480_,at.f_82481_,5,.195D,.195D,.195D,.04D);
        }
        // Striking an entity skips all block effects for this tick.
        if(struck!=null) laserStrike(struck,action,point,dir);
        else if(block.m_6662_()==HitResult.Type.BLOCK){
            BlockPos pos=block.m_82425_();
            // Blast and vapor break a 3×3×3 cube around the hit block. Heat and cut remove only
            // the meltable hit block.
            if(blast||meltable(m_9236_().m_8055_(pos))){
                int r=blast?1:0;
                for(int x=-r;x<=r;x++)for(int y=-r;y<=r;y++)for(int z=-r;z<=r;z++){
                    BlockPos at=pos.m_7918_(x,y,z);
                    if(blast||meltable(m_9236_().m_8055_(at))) destroy(at,false,null);
                }
            }
            // Fire goes into the air block on the face that was hit, subject to the griefing
            // checks against the hit block's state.
            BlockPos fire=pos.m_121945_(block.m_82434_());
            if(m_9236_().m_8055_(fire).m_60795_()&&canGrief(fire,m_9236_().m_8055_(pos))){
                BlockState flame=BaseFireBlock.m_49245_(m_9236_(),fire);
                if(flame.m_60710_(m_9236_(),fire)) m_9236_().m_46597_(fire,flame);
            }
        }
    }

    // Damage from one laser activation is capped at LASER_CAP in total.
    private void laserStrike(LivingEntity struck,int action,Vec3 point,Vec3 dir){
        float remaining=LASER_CAP-laserDealt;
        // Once the activation's 10-point budget is used up, the beam ends instead of striking
        // again.
        if(remaining<=.001F){ laserCapStops++; finishAction(); return; }
        laserContacts++; laserPlayerContact=CombatProfile27.playerLike(struck);
        boolean paired=CombatProfile27.powered(struck),boss=Cut25Server.boss(struck);
        // Example for cut: with 10 budget left, a mob whose combined pool is 8 is severed
        // outright, while a pool of 12 takes normal per-tick damage.
        float pool=struck.m_21223_()+struck.m_6103_();
        // Cut and vapor kill ordinary mobs outright when the remaining budget covers them.
        boolean sever=action==CUT&&!boss&&!paired&&struck instanceof Mob&&pool<=remaining;
        // Vapor also requires the mob's health to be under 50.
        boolean vapor=action==VAPOR&&!boss&&!paired&&struck instanceof Mob&&struck.m_21223_()<50F&&pool<=remaining;
        boolean blast=action==BLAST||action==VAPOR;
        // Configured damage is divided by 20, so config values are per second. A sever or vapor
        // hit uses the maximum float for both damage and cap.
        float pve=sever||vapor?Float.MAX_VALUE
            :(blast?Balance42Config.laserBlast(false):Balance42Config.heatVision(false))/20F;
        float pvp=(blast?Balance42Config.laserBlast(true):Balance42Config.heatVision(true))/20F;
        // Every laser except HEAT ignites the target; HEAT ignites only when Balance42 reports
        // enough dwell time on it.
        boolean ignites=action!=HEAT||Balance42.heatDwellIgnites(struck,m_9236_().m_46467_());
        float lost=CombatProfile27.hurtCapped(this,struck,pve,pvp,true,
            sever||vapor?Float.MAX_VALUE:remaining);
        // A negative result counts as no hit. Otherwise the damage actually lost is charged to the
        // budget.
        if(lost>=0F){ hitCounts[action]++; laserDealt+=lost;
            // Fire is set for 4 and credited to this activation only if the target lives and
            // budget remains.
            if(ignites&&struck.m_6084_()&&LASER_CAP-laserDealt>.001F){
                struck.m_20254_(4); CombatProfile27.trackBurn(this,struck,laserUse,4); }
            if(!struck.m_6084_()) if(sever){
                // The cut height is the hit point's height over body height. For example, a hit
                // 1.6 up a 2-block body gives .8, which is at least .72, so the cut sits at .78;
                // lower hits cut at .5. The cut plane's side vector is the beam direction turned
                // flat by 90°.
                double height=(point.f_82480_-struck.m_20186_())/Math.max(.1D,struck.m_20206_());
                Cut25Net.broadcast(struck,height>=.72D?.78F:.5F,dir,new Vec3(-dir.f_82481_,0D,dir.f_82479_),
                    Cut25Server.bloodKind(struck));
            } else if(vapor) Cut25Net.vapor(struck); }
        // The 9.999 threshold absorbs float rounding, so a budget summing to 10 still ends the
        // beam.
        if(laserDealt>=9.999F){ laserCapStops++; finishAction(); }
    }
    // Remaining laser budget of the given activation; 0 once another activation has started.
    float laserRoom(int use){ return use==laserUse?Math.max(0F,LASER_CAP-laserDealt):0F; }
    /**
     * Callers outside the beam add damage to a given activation. After the laser has ended, the
     * reported last total is updated as well.
     */
    void chargeLaser(int use,float amount){
        if(use!=laserUse || amount<=0F) return; laserDealt+=amount;
        if(!laser(action())) lastLaserDealt=laserDealt;
    }
    private static boolean meltable(BlockState state){ return state.m_204336_(ICE)||state.m_204336_(SNOW); }

    private void breath(LivingEntity target,int action,int age){
        // Breath reaches 10 blocks and, unlike the beam, stops at fluids too.
        if(target==null) return;
        if(age==1||age==21) sound(action==COLD?"cold_breath_loop":"super_breath_loop",.7F,1F);
        Vec3 eye=m_146892_(),dir=target.m_146892_().m_82546_(eye).m_82541_();
        Vec3 end=eye.m_82549_(dir.m_82490_(10D));
        BlockHitResult block=m_9236_().m_45547_(new ClipContext(eye,end,ClipContext.Block.OUTLINE,ClipContext.Fluid.ANY,this));
        if(block.m_6662_()==HitResult.Type.BLOCK) end=block.m_82450_();
        setBeam(end);
        for(LivingEntity e:m_9236_().m_6443_(LivingEntity.class,new AABB(eye,end).m_82400_(1.1D),e1->e1!=this&&CombatProfile27.allowed(this,e1))){
            // Entities count only within 10 blocks, inside a cone where the dot product with the
            // aim is at least .9 (about 26°), and in line of sight.
            Vec3 to=e.m_20191_().m_82399_().m_82546_(eye); if(to.m_82553_()>10D||to.m_82541_().m_82526_(dir)<.9D||!m_142582_(e)) continue;
            // Cold breath applies a 100-tick freeze, counted only when CombatProfile27 reports it
            // took.
            if(action==COLD){ if(CombatProfile27.addFrozen(this,e,100)) hitCounts[COLD]++; }
            else{
                // Damage every five ticks without letting the hurt knockback replace the push.
                if(age%5==0&&!e.m_21023_(BriviLia.FROZEN.get())){ Vec3 keep=e.m_20184_();
                    // A quarter of the per-second value every 5 ticks adds up to the full
                    // configured value each second.
                    final float step=.25F;
                    CombatProfile27.hurt(this,e,Balance42Config.superBreath(false)*step,
                        Balance42Config.superBreath(true)*step,true); e.m_20256_(keep); }
                // Every tick, each entity in the cone gets .09 along the breath and .025 upward
                // added to its velocity.
                e.m_20256_(e.m_20184_().m_82549_(dir.m_82490_(.09D)).m_82520_(0D,.025D,0D)); e.f_19864_=true; hitCounts[BREATH]++; }
        }
        // Affect blocks along the breath path.
        for(int step=1;step<=10;step++){ Vec3 sample=eye.m_82549_(dir.m_82490_(step)); if(eye.m_82557_(sample)>eye.m_82557_(end)+1D) break;
            BlockPos center=BlockPos.m_274446_(sample); for(int x=-1;x<=1;x++)for(int y=-1;y<=1;y++)for(int z=-1;z<=1;z++){
            BlockPos at=center.m_7918_(x,y,z); BlockState state=m_9236_().m_8055_(at);
            if(state.m_60734_()==Blocks.f_50083_&&canGrief(at,state)) m_9236_().m_46961_(at,false);
            else if(action==COLD&&state.m_60734_()==Blocks.f_49990_&&canGrief(at,state)) m_9236_().m_46597_(at,Blocks.f_50126_.m_49966_());
        } }
    }

    private void clap(){
        // Shockwave along a 30-block strip in front of the clone.
        Vec3 forward=Combo24Math.forward(m_146908_()),side=new Vec3(forward.f_82481_,0D,-forward.f_82479_);
        for(LivingEntity e:m_9236_().m_6443_(LivingEntity.class,m_20191_().m_82400_(31D),e1->e1!=this&&CombatProfile27.allowed(this,e1))){
            Vec3 rel=e.m_20182_().m_82546_(m_20182_()); double along=rel.m_82526_(forward);
            // Targets must lie 0–30 blocks ahead, within 5 to either side and less than 6
            // vertically. The 31-block search box covers that strip.
            if(along>=0D&&along<=30D&&Math.abs(rel.m_82526_(side))<=5D&&Math.abs(rel.f_82480_)<6D&&hit(e,Balance42Config.thunderclap(false),Balance42Config.thunderclap(true),true)) push(e,2.25D,.675D);
        }
        // The visual/audible impact sits on a close visible target, otherwise in front of the clone.
        LivingEntity target=m_5448_(); Vec3 impact=m_20182_().m_82549_(forward.m_82490_(3D));
        // The impact point is used only when the target is live, within six blocks and visible.
        if(target!=null&&liveTarget(target)&&m_20280_(target)<=36D&&m_142582_(target)) impact=target.m_20182_();
        impactDebris(impact);
        m_9236_().m_6263_(null,impact.f_82479_,impact.f_82480_,impact.f_82481_,
            SoundEvents.f_11913_,SoundSource.HOSTILE,.8F,.9F);
        Vec3 origin=m_20182_(); BlockPos base=BlockPos.m_274561_(origin.f_82479_,origin.f_82480_-.05D,origin.f_82481_);
        // Collect the ground under the clap rectangle, nearest first, and launch up to 384 blocks.
        int reach=(int)Math.ceil(Math.hypot(30D,4D)); List<BlockPos> ground=new ArrayList<>();
        for(int x=-reach;x<=reach;x++)for(int z=-reach;z<=reach;z++){
            BlockPos at=base.m_7918_(x,0,z); if(ClapRectangle26.contains(origin,m_146908_(),at)&&m_9236_().m_46805_(at)){
                int up=0; while(up<4&&m_9236_().m_8055_(at).m_60795_()){at=at.m_7495_();up++;} ground.add(at); }
        }
        // Sorting by distance along the forward vector makes the launch order run outward from the
        // clone.
        ground.sort(Comparator.comparingDouble(p->((p.m_123341_()+.5D-origin.f_82479_)*forward.f_82479_+(p.m_123343_()+.5D-origin.f_82481_)*forward.f_82481_)));
        int work=Math.min(ground.size(),384),lifted=0;
        for(int k=0;k<work&&lifted<384;k++){
            // With more than 384 candidates, evenly spaced indices are chosen across the sorted
            // list. Example: 768 candidates give index round(k × 767 / 383), about every other
            // block.
            BlockPos at=ground.get(work==1?0:(int)Math.round((double)k*(ground.size()-1D)/(work-1D)));
            BlockState state=m_9236_().m_8055_(at);
            if(state.m_60795_()||!state.m_60838_(m_9236_(),at)) continue;
            Vec3 away=new Vec3(at.m_123341_()+.5D-origin.f_82479_,0D,at.m_123343_()+.5D-origin.f_82481_);
            double d=away.m_82553_(); Vec3 dir=d<.01D?forward:away.m_82541_();
            // Launch speed grows with distance: .35 + .15 × d outward, plus .65 to .95 upward,
            // cycling with the lift count. Example: d = 10 gives 1.85 outward.
            if(destroy(at,true,dir.m_82490_(.35D+d*.15D).m_82520_(0D,.65D+lifted%4*.1D,0D))) lifted++;
        }
    }

    private void impactDebris(Vec3 impact){
        ServerLevel level=(ServerLevel)m_9236_();
        level.m_8767_(ParticleTypes.f_123812_,impact.f_82479_,impact.f_82480_+.5D,impact.f_82481_,1,0D,0D,0D,0D);
        level.m_8767_(ParticleTypes.f_123813_,impact.f_82479_,impact.f_82480_+.5D,impact.f_82481_,3,.8D,.25D,.8D,0D);
        for(int i=0;i<20;i++){
            // Twenty points on four ring radii (.6, 1.25, 1.9, 2.55) around the impact, each
            // searched down through up to 4 air blocks.
            double a=Math.PI*2D*i/20D,r=.6D+(i%4)*.65D,x=impact.f_82479_+Math.cos(a)*r,z=impact.f_82481_+Math.sin(a)*r;
            BlockPos pos=BlockPos.m_274561_(x,impact.f_82480_-.05D,z); if(!level.m_46805_(pos)) continue;
            int up=0; while(up<4&&level.m_8055_(pos).m_60795_()){pos=pos.m_7495_();up++;}
            // Air or a state whose fluid is not empty falls back to a fixed block for the particle
            // texture.
            BlockState state=level.m_8055_(pos); if(state.m_60795_()||!state.m_60819_().m_76178_()) state=Blocks.f_50069_.m_49966_();
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,state),x,impact.f_82480_+.15D,z,6,.15D,.25D,.15D,.25D);
        }
    }

    private void sonicBoom(){
        // Uses the velocity direction, or the look direction when squared speed is below .01.
        Vec3 v=m_20184_(); if(v.m_82556_()<.01D) v=m_20154_(); v=v.m_82541_();
        Vec3 at=m_20182_().m_82520_(0D,m_20206_()*.55D,0D);
        // Sent only to clients tracking this clone, from a point at 55% of its height.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(()->this),
            new SonicBoomPacket(m_19879_(),m_20148_(),m_9236_().m_46472_().m_135782_(),at.f_82479_,at.f_82480_,at.f_82481_,(float)v.f_82479_,(float)v.f_82480_,(float)v.f_82481_));
        sonicBooms++;
    }

    private void grab(LivingEntity target,int age){
        // Catch the target at +6 and remember where it was for the blend into the hand.
        if(age==6 && m_20280_(target)<=36D){
            if(Owners37.refuse(target)){ ownerRefusals++; finishAction(); return; }
            held=new Saved(target); grabFrom=target.m_20182_();
        }
        if(held==null) return; if(age<40){
            // The windup fed to GrabRig36 stays 0 until age 34 and then ramps to 1 at age 40.
            float windup=Mth.m_14036_(((float)age-34F)/6F,0F,1F);
            Vec3 anchor=GrabRig36.anchor(m_9236_(),this,target,m_20182_(),m_146908_(),0F,windup);
            Vec3 goal=anchor==null?target.m_20182_():anchor;
            // During ages 6–11 the victim blends from where it was caught toward the hand anchor.
            // Example: age 8 gives t = .4, smoothed by GrabRig36. Each blend point is used only if
            // GrabRig36 finds it clear.
            float t=(age-6)/5F;
            if(anchor!=null&&t<1F&&grabFrom!=null){
                Vec3 blend=grabFrom.m_165921_(anchor,GrabRig36.smooth(t));
                if(GrabRig36.clear(m_9236_(),target,blend)) goal=blend;
            }
            // Each tick re-freezes the victim and places it facing the clone (yaw + 180).
            held.freeze(); place(target,goal,m_146908_()+180F); target.m_146926_(-m_146909_()*.25F);
        }
        if(age==40){
            // The snapshot is restored before the throw, so the Thrown snapshot records the
            // victim's original gravity and AI.
            Saved saved=held; held=null; saved.restore();
            CombatProfile27.hurt(this,target,Balance42Config.throwLaunch(false),
                Balance42Config.throwLaunch(true),true);
            // The victim is tracked as thrown before the launch velocity is set.
            thrown.add(new Thrown(target)); Vec3 launch=throwVelocity(m_146908_());
            target.m_20256_(launch); target.f_19864_=true;
            throwLaunches++; lastThrowForward=(float)Math.sqrt(launch.f_82479_*launch.f_82479_+launch.f_82481_*launch.f_82481_); lastThrowUp=(float)launch.f_82480_;
            sound("punch_sonic24",1F,1F);
        }
    }
    /**
     * 3 blocks per tick along the yaw plus .6 upward.
     */
    static Vec3 throwVelocity(float yaw){
        return Combo24Math.forward(yaw).m_82490_(3D).m_82520_(0D,.6D,0D);
    }
    private void combo(LivingEntity target,int age){
        // The combo needs the hold until age 117; losing it before then aborts.
        if(held==null && age<117){ finishAction(); return; }
        if(age>135) return; if(held!=null) held.freeze();
        // Both paths are computed from the fixed targetOrigin, initialYaw and groundY, so they do
        // not drift with live positions.
        Vec3 victim=Combo24Math.targetPosition(age,targetOrigin.f_82479_,targetOrigin.f_82480_,targetOrigin.f_82481_,initialYaw,12F,groundY);
        Vec3 caster=Combo24Math.casterPosition(age,targetOrigin.f_82479_,targetOrigin.f_82480_,targetOrigin.f_82481_,initialYaw,12F,target.m_20192_(),target.m_20206_(),groundY);
        caster=Combo24Math.approachCaster(age,caster,origin);
        // Abort rather than move either body into an unloaded or out-of-border position.
        if(!loaded(caster)||!loaded(victim)){ finishAction(); return; }
        // The victim is positioned only up to age 117; the clone is positioned for the whole
        // combo.
        if(age<=117) place(target,victim,initialYaw+180F);
        place(this,caster,Combo24Math.casterYaw(age,initialYaw)); setFlying(true);
        for(int i=0;i<Combo24Math.HIT_TICKS.length;i++){
            if(age==Combo24Math.HIT_TICKS[i]){
                float raw=Balance42.comboBeat(i,false,false),pvp=Balance42.comboBeat(i,false,true);
                // The first three beats leave the target at least one health point.
                if(i<3){
                    float scale=Balance42Config.cloneDamageScale();
                    // spare caps the raw beat so that, after scaling, health 1 remains. Example:
                    // health 5 and scale 2 give spare 2, which scales to 4 and leaves 1. A scale
                    // of 1e-4 or less removes the cap.
                    float spare=scale>1e-4F?Math.max(0F,target.m_21223_()-1F)/scale:Float.MAX_VALUE;
                    raw=Math.min(raw,spare);pvp=Math.min(pvp,spare);
                }
                if(raw>0F) hit(target,raw,pvp,true);
                // The fourth beat releases the victim and throws up debris at its position.
                if(i==3 && held!=null){
                    held.restore(); held=null; comboDebris(target.m_20182_());
                }
            }
        }
    }
    private void comboDebris(Vec3 at){
        ServerLevel level=(ServerLevel)m_9236_(); BlockPos below=BlockPos.m_274561_(at.f_82479_,at.f_82480_-.06D,at.f_82481_);
        BlockState ground=level.m_8055_(below);
        // The ground block under the point supplies 48 dust particles.
        if(!ground.m_60795_()) level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,ground),at.f_82479_,at.f_82480_+.12D,at.f_82481_,48,1.4D,.18D,1.4D,.18D);
        for(int i=0;i<20;i++){
            double a=i*Math.PI*2D/20D;
            level.m_8767_(ParticleTypes.f_123759_,at.f_82479_+Math.cos(a)*.8D,at.f_82480_+.15D,at.f_82481_+Math.sin(a)*.8D,0,Math.cos(a),.04D,Math.sin(a),.38D);
        }
        level.m_8767_(ParticleTypes.f_123813_,at.f_82479_,at.f_82480_+.4D,at.f_82481_,1,0D,0D,0D,0D);
        for(int i=0;i<12;i++){
            // Twelve blocks on a ring of radius 1.6–2.3 are flung outward and up.
            double a=i*Math.PI*2D/12D,r=1.6D+i%3*.35D; BlockPos pos=BlockPos.m_274561_(at.f_82479_+Math.cos(a)*r,at.f_82480_-.08D,at.f_82481_+Math.sin(a)*r);
            destroy(pos,true,new Vec3(Math.cos(a)*.3D,.36D+i%3*.07D,Math.sin(a)*.3D));
        }
    }

    private void thrownTick(){ var it=thrown.iterator(); while(it.hasNext()){
        // Throws older than 200 ticks, or whose victim is gone, dead or in another level, are
        // restored and dropped.
        Thrown t=it.next(); if(!t.valid() || f_19797_-t.start>200){ t.restore(); it.remove(); continue; }
        // Without an impact, the current position and velocity are stored for the next tick's
        // sweep.
        BlockHitResult impact=t.impact(); if(impact==null){t.previous=t.target.m_20182_();t.velocity=t.target.m_20184_();continue;}
        // On impact the victim is restored first; damage and terrain effects apply only if the
        // victim is still allowed.
        t.restore(); it.remove();  if(CombatProfile27.allowed(this,t.target)){
            CombatProfile27.hurt(this,t.target,Balance42Config.throwImpact(false),Balance42Config.throwImpact(true),true);
            hitCounts[GRAB]++; throwImpacts++; terrainImpact(impact);
        }
    }}
    private void bleedingTick(){ var it=bleeding.entrySet().iterator(); while(it.hasNext()){
        // Entries expire once the tick count passes the stored expiry or the target stops being
        // live.
        var e=it.next(); LivingEntity t=e.getKey(); if(!liveTarget(t)||f_19797_>e.getValue()){it.remove();continue;}
        float bleed=CombatProfile27.powered(t)?Balance42Config.bleed(true):Balance42Config.bleed(false);
        // One bleed hit per second until expiry.
        if((e.getValue()-f_19797_)%20==0&&bleed>0F){
            CombatProfile27.hurt(this,t,Balance42Config.bleed(false),Balance42Config.bleed(true),true);
            hitCounts[PUNCH]++;
        }
    }}

    private void place(LivingEntity target,Vec3 pos,float yaw){
        // Players are moved through their connection; other entities are moved directly.
        if(target instanceof ServerPlayer player) player.f_8906_.m_9774_(pos.f_82479_,pos.f_82480_,pos.f_82481_,yaw,target.m_146909_());
        else target.m_6034_(pos.f_82479_,pos.f_82480_,pos.f_82481_);
        // Every yaw field, current and previous, is set so the entity does not visibly spin
        // between positions.
        target.m_146922_(yaw); target.f_20886_=yaw; target.f_20885_=yaw; target.f_20884_=yaw; target.f_20883_=yaw; target.f_19859_=yaw;
        // Velocity is zeroed and the fall value reset so carried bodies do not drift or store a
        // fall.
        target.m_20256_(Vec3.f_82478_); target.f_19789_=0F; target.f_19864_=true;
    }
    /**
     * A point counts as usable only when its chunk is loaded and it lies inside the world border.
     */
    private boolean loaded(Vec3 point){ BlockPos pos=BlockPos.m_274446_(point); return m_9236_().m_46805_(pos)&&m_9236_().m_6857_().m_61937_(pos); }
    private BlockPos groundAt(Vec3 point){
        // Searches from 1 above down to 3 below for a non-air block with air on top.
        for(int dy=1;dy>=-3;dy--){ BlockPos pos=BlockPos.m_274446_(point).m_7918_(0,dy,0);
            if(!m_9236_().m_8055_(pos).m_60795_()&&m_9236_().m_8055_(pos.m_7494_()).m_60795_()) return pos; }
        return null;
    }

    private boolean canGrief(BlockPos pos,BlockState state){
        // Requires a loaded position, the mob-griefing event, the world border, passing m_155947_
        // and a non-negative destroy value, and the Forge destroy event. The Forge events are
        // checked last.
        return loaded(Vec3.m_82512_(pos)) && ForgeEventFactory.getMobGriefingEvent(m_9236_(),this) &&
            m_9236_().m_6857_().m_61937_(pos) && !state.m_155947_() && state.m_60800_(m_9236_(),pos)>=0F &&
            ForgeEventFactory.onEntityDestroyBlock(this,pos,state);
    }
    private boolean destroy(BlockPos pos,boolean falling,Vec3 velocity){
        // Air, states holding fluid, and blocks that fail canGrief are left alone.
        BlockState state=m_9236_().m_8055_(pos); if(state.m_60795_()||!state.m_60819_().m_76178_()||!canGrief(pos,state)) return false;
        // Without falling, the block is broken in place with the drop flag off.
        if(!falling) return m_9236_().m_46953_(pos,false,this);
        FallingBlockEntity block=FallingBlockEntity.m_201971_(m_9236_(),pos,state);
        // If the level did not keep the falling block, put the block back and report failure.
        if(((ServerLevel)m_9236_()).m_8791_(block.m_20148_())!=block){
            if(m_9236_().m_8055_(pos).m_60795_()) m_9236_().m_46597_(pos,state); return false;
        }
        // A falling block without a given velocity rises at .5.
        block.f_31943_=false; block.m_20256_(velocity==null?new Vec3(0D,.5D,0D):velocity); block.f_19864_=true;
        terrainThrown++; return true;
    }
    // Throw impact: fling blocks around the hit point and crack a ring around them.
    private void terrainImpact(BlockHitResult hit){
        Vec3 hitAt=hit.m_82450_(); ((ServerLevel)m_9236_()).m_8767_(ParticleTypes.f_123797_,
            hitAt.f_82479_,hitAt.f_82480_,hitAt.f_82481_,28,1D,.5D,1D,.15D);
        m_9236_().m_6263_(null,hitAt.f_82479_,hitAt.f_82480_,hitAt.f_82481_,SoundEvents.f_11913_,SoundSource.HOSTILE,1F,.8F);
        BlockPos center=hit.m_82425_(); Direction face=hit.m_82434_();
        // The disk with u² + v² ≤ 5 covers 21 blocks, each flung along the face normal at .3 plus
        // an upward .4.
        for(int u=-2;u<=2;u++)for(int v=-2;v<=2;v++){ if(u*u+v*v>5) continue; BlockPos at=plane(center,face,u,v);
            Vec3 fling=new Vec3(face.m_122429_(),face.m_122430_(),face.m_122431_()).m_82490_(.3D).m_82520_(u*.1D,.4D,v*.1D);
            destroy(at,true,fling);
        }
        // The ring with 6 ≤ u² + v² ≤ 11 gets crack overlays at stage 9 that are cleared 22 ticks
        // later.
        for(int u=-3;u<=3;u++)for(int v=-3;v<=3;v++){ int ring=u*u+v*v; if(ring<6||ring>11) continue; BlockPos at=plane(center,face,u,v);
            if(m_9236_().m_8055_(at).m_60795_()||!canGrief(at,m_9236_().m_8055_(at))) continue;
            int id=nextCrack++; ((ServerLevel)m_9236_()).m_6801_(id,at,9); cracks.add(new Crack(id,at,m_9236_().m_46467_()+22L)); cracksStarted++;
        }
    }
    private static BlockPos plane(BlockPos c,Direction f,int u,int v){
        // Maps the (u, v) grid onto the plane of the hit face's axis.
        return f.m_122434_()==Direction.Axis.Y?c.m_7918_(u,0,v):f.m_122434_()==Direction.Axis.X?c.m_7918_(0,u,v):c.m_7918_(u,v,0);
    }
    /**
     * A stage of -1 removes the overlay once its end game time is reached.
     */
    private void crackTick(){ var it=cracks.iterator(); while(it.hasNext()){ var c=it.next(); if(m_9236_().m_46467_()>=c.end){
        ((ServerLevel)m_9236_()).m_6801_(c.id,c.pos,-1); cracksCleared++; it.remove(); } } }
    private void burst(Vec3 p,boolean sonic){
        ServerLevel level=(ServerLevel)m_9236_(); level.m_8767_(sonic?ParticleTypes.f_235902_:ParticleTypes.f_123796_,p.f_82479_,p.f_82480_,p.f_82481_,1,0D,0D,0D,0D);
        if(sonic) sound("punch_sonic24",1F,1F);
    }
    private void sound(String name,float volume,float pitch){
        var event=SoundEvent.m_262824_(new ResourceLocation("brivilia",name));
        if(event!=null) m_9236_().m_6263_(null,m_20185_(),m_20186_(),m_20189_(),event,SoundSource.HOSTILE,volume,pitch);
    }

    public void cleanup(){
        // Restores every held and thrown victim, drops bleeds, clears crack overlays and removes
        // boss-bar players. Death, removal, unloading and the dead tick all call it; because the
        // lists are emptied, repeat calls do nothing extra.
        if(held!=null){held.restore();held=null;} for(var t:thrown) t.restore(); thrown.clear(); bleeding.clear();
        if(!m_9236_().f_46443_) for(var c:cracks) ((ServerLevel)m_9236_()).m_6801_(c.id,c.pos,-1); cracks.clear(); boss.m_7706_();
    }
    /** Releases the target from any hold, throw or bleed by this clone. */
    public boolean release(LivingEntity target){
        if(target==null||m_9236_().f_46443_) return false; boolean released=false;
        // Ends the current action if it holds the target or is aimed at it.
        if(holding(target)||(action()!=IDLE&&m_5448_()==target)){ finishAction(); released=true; }
        for(var it=thrown.iterator();it.hasNext();){ var t=it.next(); if(t.target==target){ t.restore(); it.remove(); released=true; } }
        bleeding.remove(target); if(released) releases++; return released;
    }
    // Whether any other live clone currently holds or throws the entity.
    public static boolean heldByClone(LivingEntity e){
        // Skips the entity itself, so a clone is not counted as holding itself.
        if(e==null||e.m_9236_().f_46443_) return false; for(var c:LIVE) if(c!=e&&(c.holding(e)||c.throwing(e))) return true; return false;
    }
    public static int liveCount(){ return LIVE.size(); }
    static int releaseAll(LivingEntity target){
        // Iterates over a copy of the live set.
        int count=0; for(var c:new ArrayList<>(LIVE)) if(c!=target&&c.release(target)) count++; return count;
    }
    static int cleanupAll(){ var all=new ArrayList<>(LIVE); for(var c:all)c.cleanup(); stopCleanups+=all.size(); return all.size(); }
    static void forgetAll(){ LIVE.clear(); }
    // Persistent markers that record the held entity's gravity and AI so a lost hold can be repaired.
    private static void markRepair(LivingEntity target,boolean noGravity,boolean noAi){
        // An existing marker is kept, so nested holds do not overwrite the earliest saved gravity
        // and AI values.
        CompoundTag data=target.getPersistentData(); if(data.m_128471_(TAG_HOLD)) return;
        data.m_128379_(TAG_HOLD,true); data.m_128379_(TAG_NO_GRAVITY,noGravity); data.m_128379_(TAG_NO_AI,noAi);
    }
    private static void clearRepair(LivingEntity target){
        CompoundTag data=target.getPersistentData(); data.m_128473_(TAG_HOLD); data.m_128473_(TAG_NO_GRAVITY); data.m_128473_(TAG_NO_AI);
    }
    // Restores an entity left marked by a hold that no clone still owns.
    static boolean repairHold(LivingEntity living){
        // Runs only when a marker exists and no live clone still holds or throws the entity.
        CompoundTag data=living.getPersistentData(); if(!data.m_128471_(TAG_HOLD)||heldByClone(living)) return false;
        // A clone regains gravity according to its own flight state rather than the saved value.
        living.m_20242_(living instanceof SupermanClone27 clone?clone.flying():data.m_128471_(TAG_NO_GRAVITY));
        if(living instanceof Mob mob) mob.m_21557_(data.m_128471_(TAG_NO_AI));
        clearRepair(living); holdRepairs++; return true;
    }

    @Override public boolean m_6469_(DamageSource source,float amount){
        float before=m_21223_();
        // Sources that steelCandidate accepts are ones m_6673_ would otherwise block, so they land
        // only at the reduced amount through steelPass. A zero reduction leaves them fully
        // blocked.
        float through=steelCandidate(source)?SteelBody42.cloneTakes(this,source,amount,
            source.m_269533_(DamageTypeTags.f_268415_)):0F;
        boolean hurt;
        // steelPass lets the reduced hit through m_6673_ while it is being applied.
        if(through>0F){ steelPass=source; try{ hurt=super.m_6469_(source,through); }finally{ steelPass=null; } }
        else hurt=super.m_6469_(source,amount);
        // Only a real health loss restarts the regeneration delays. The clone switches to the
        // attacker only when it is not mid-hold.
        if(hurt&&m_21223_()<before){ lastDamage=f_19797_; boolean holdingAction=held!=null||action()==GRAB||action()==COMBO;
            if(!holdingAction&&source.m_7639_() instanceof LivingEntity attacker&&liveTarget(attacker)) m_6710_(attacker);
            // A powered attacker has a 50% chance to interrupt an active beam.
            if(laser(action())&&source.m_7639_() instanceof LivingEntity attacker&&CombatProfile27.powered(attacker)&&f_19796_.m_188499_()){
                finishAction(); interruptions++; }
        }
        return hurt;
    }
    boolean steelCandidate(DamageSource source){
        // Candidates exclude the two categories m_6673_ rejects outright and projectiles, except
        // the f_268415_ tag unless the clone caused the damage itself.
        if(source.m_269533_(DamageTypeTags.f_268745_)||source.m_276093_(DamageTypes.f_268722_)) return false;
        if(source.m_269533_(DamageTypeTags.f_268415_)) return source.m_7639_()!=this;
        if(source.m_269533_(DamageTypeTags.f_268524_)||source.m_7640_() instanceof Projectile) return false;
        // An unpowered attacker striking directly qualifies unless it wields a sword with the
        // enchantment checked here.
        return source.m_7639_() instanceof LivingEntity attacker&&(!CombatProfile27.powered(attacker)&&source.m_7640_()==
            attacker&&(!(attacker.m_21205_().m_41720_() instanceof SwordItem)||
            EnchantmentHelper.m_44843_(Enchantments.f_44977_,attacker.m_21205_())==0));
    }
    @Override public boolean m_6673_(DamageSource source){
        // Powered attackers and other sources not listed here take the normal damage path.
        if(super.m_6673_(source)) return true;
        if(source==steelPass) return false;
        if(source.m_269533_(DamageTypeTags.f_268745_)||source.m_269533_(DamageTypeTags.f_268524_)||
            source.m_269533_(DamageTypeTags.f_268415_)||source.m_276093_(DamageTypes.f_268722_)
            ||source.m_7640_() instanceof Projectile) return true;
        if(source.m_7639_() instanceof LivingEntity attacker&&(!CombatProfile27.powered(attacker)&&
            source.m_7640_()==attacker)) return !(attacker.m_21205_().m_41720_() instanceof SwordItem)
                ||EnchantmentHelper.m_44843_(Enchantments.f_44977_,attacker.m_21205_())==0;
        return false;
    }
    private DamageSource steelPass;
    /**
     * Accepts only the FROZEN effect.
     */
    @Override public boolean m_7301_(MobEffectInstance effect){ return effect.m_19544_()==BriviLia.FROZEN.get(); }
    @Override public boolean m_142535_(float distance,float multiplier,DamageSource source){ return false; }
    @Override public boolean m_6040_(){ return true; }
    @Override protected boolean m_8028_(){ return false; }
    @Override public void m_6043_(){ }
    @Override protected float m_6431_(Pose pose,EntityDimensions size){ return 1.62F; }
    @Override public void m_6457_(ServerPlayer player){ super.m_6457_(player); boss.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player){ super.m_6452_(player); boss.m_6539_(player); }
    /**
     * Cleanup runs before the base death handling, so victims are released first.
     */
    @Override public void m_6667_(DamageSource source){ cleanup(); super.m_6667_(source); }
    @Override public void m_142687_(Entity.RemovalReason reason){ cleanup(); super.m_142687_(reason); }
    @Override public void onAddedToWorld(){
        super.onAddedToWorld();
        // Server and client clones are tracked in separate sets.
        if(!m_9236_().f_46443_) LIVE.add(this); else CLIENT_LIVE.add(this);
    }
    public static Set<SupermanClone27> clientClones(){ return CLIENT_VIEW; }
    @Override public void onRemovedFromWorld(){
        if(!m_9236_().f_46443_){
            // Unloading removes the clone from LIVE and still releases its victims.
            LIVE.remove(this);
            // Removal without death (e.g. chunk unload) still has to release any restraint.
            if(held!=null||!thrown.isEmpty()) removalCleanups++;
            cleanup();
        }else CLIENT_LIVE.remove(this);
        super.onRemovedFromWorld();
    }
    @Override public Packet<ClientGamePacketListener> m_5654_(){ return NetworkHooks.getEntitySpawningPacket(this); }

    @Override public void m_7380_(CompoundTag tag){
        super.m_7380_(tag); tag.m_128350_("CloneEnergy",energy()); tag.m_128379_("CloneFlightLocked",flightLocked);
        // The cooldown is saved as remaining ticks and on load is added to the new tick counter,
        // clamped to 0–360.
        tag.m_128405_("CloneChoice",choice); tag.m_128405_("CloneLaserCooldown",laserCooldown());
        tag.m_128405_("CloneDataVersion",DATA_VERSION);
    }
    @Override public void m_7378_(CompoundTag tag){
        super.m_7378_(tag); if(tag.m_128441_("CloneEnergy")) setEnergy(tag.m_128457_("CloneEnergy"));
        flightLocked=tag.m_128471_("CloneFlightLocked"); choice=tag.m_128451_("CloneChoice");
        laserReadyAt=f_19797_+Mth.m_14045_(tag.m_128451_("CloneLaserCooldown"),0,LASER_COOLDOWN);
        // No running action is saved, so a loaded clone starts idle and grounded.
        migrate(tag.m_128451_("CloneDataVersion")); finishAction(); setFlying(false);
    }
    private void migrate(int version){
        // Only saves with the exact legacy base values are migrated; other values are kept.
        if(version<DATA_VERSION){ var health=m_21051_(Attributes.f_22276_); if(health!=null&&Math.abs(health.m_22115_()-LEGACY_MAX_HEALTH)<1e-4D){
            // The health fraction is kept. Example: 30 of a legacy 75 is .4, which becomes 15 of
            // the new 37.5.
            float fraction=(float)(m_21223_()/Math.max(1D,health.m_22135_())); health.m_22100_(MAX_HEALTH);
            m_21153_(Mth.m_14036_(fraction,0F,1F)*m_21233_()); migratedSaves++; }
            var attack=m_21051_(Attributes.f_22281_); if(attack!=null&&Math.abs(attack.m_22115_()-LEGACY_ATTACK)<1e-4D)
                attack.m_22100_(ATTACK); }
        // Health above max is clamped even when no migration took place.
        if(m_21223_()>m_21233_()) m_21153_(m_21233_());
    }

    private record Crack(int id,BlockPos pos,long end){}
    /**
     * Snapshot of a victim's gravity, AI flag, target and rotation taken at construction; restore
     * puts them back.
     */
    private static class Saved {
        final LivingEntity target; final boolean gravity,noAI; final LivingEntity oldTarget;
        final float yaw,body,bodyOld,head,headOld,pitch; boolean frozen;
        Saved(LivingEntity t){ target=t; gravity=t.m_20068_(); noAI=t instanceof Mob m&&m.m_21525_();
            oldTarget=t instanceof Mob m?m.m_5448_():null; yaw=t.m_146908_(); body=t.f_20883_; bodyOld=t.f_20884_;
            head=t.f_20885_; headOld=t.f_20886_; pitch=t.m_146909_(); }
        /**
         * The first freeze writes the repair markers. Every call then reapplies no-gravity, zero
         * velocity, AI off and a cleared target.
         */
        void freeze(){ if(!frozen){frozen=true; markRepair(target,gravity,noAI);} target.m_20242_(true); target.m_20256_(Vec3.f_82478_);
            target.f_19789_=0F; if(target instanceof Mob m){m.m_21557_(true);m.m_6710_(null);} }
        /**
         * The previous target is restored only if it is still alive. Markers are cleared only if
         * this snapshot froze the victim.
         */
        void restore(){ target.m_20242_(gravity); if(target instanceof Mob m){m.m_21557_(noAI);m.m_6710_(oldTarget!=null&&
            oldTarget.m_6084_()?oldTarget:null);} target.m_146922_(yaw); target.m_146926_(pitch); target.f_20883_=body; target.f_20884_=bodyOld; target.f_20885_=head; target.f_20886_=headOld;
            if(frozen){frozen=false; clearRepair(target);} }
    }
    private final class Thrown extends Saved {
        /**
         * start records the throw tick. velocity begins as the launch vector and is then updated
         * each tick by thrownTick.
         */
        final int start=f_19797_; Vec3 previous; Vec3 velocity;
        Thrown(LivingEntity t){ super(t); previous=t.m_20182_(); velocity=throwVelocity(m_146908_()); t.m_20242_(gravity); }
        boolean valid(){ return target.m_6084_()&&!target.m_213877_()&&target.m_9236_()==m_9236_(); }
        /**
         * ThrowMotion29 is advanced on each call, before the first-tick check.
         */
        BlockHitResult impact(){
            int age=f_19797_-start;
            ThrowMotion29.advanceDormantAge(target,age);
            if(age<1) return null;
            // Sweep the body's centre from last tick to just ahead of it along the flight direction.
            Vec3 from=previous.m_82520_(0D,target.m_20206_()*.5D,0D);
            Vec3 to=target.m_20182_().m_82520_(0D,target.m_20206_()*.5D,0D)
                .m_82549_(velocity.m_82541_().m_82490_(target.m_20205_()*.6D+.2D));
            BlockHitResult hit=m_9236_().m_45547_(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,target));
            if(hit.m_6662_()==HitResult.Type.BLOCK) return hit;
            // A falling body that has landed hits the ground beneath its feet.
            if(velocity.f_82480_<-.05D&&target.m_20096_()){
                Vec3 feet=target.m_20182_().m_82520_(0D,.15D,0D);
                hit=m_9236_().m_45547_(new ClipContext(feet,feet.m_82520_(0D,-.65D,0D),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,target));
                if(hit.m_6662_()==HitResult.Type.BLOCK) return hit;
            }
            return null;
        }
    }
}
