/*
 * Server-side damage balancing for power attacks in player-versus-player combat. Each public hurt
 * helper either applies its ordinary amount directly, or, for a paired attacker and target, runs
 * the hit inside a per-thread Context that the lowest-priority damage handler reads to overwrite
 * the final amount and kind. Freeze and bleed ownership live in weak maps with a game-time expiry;
 * the owner lookup drops entries once they expire or stop matching. A server tick drains hits on
 * players whose beam was active, rolling a coin to interrupt it, and a player tick keeps a fixed
 * maximum-health modifier in step with PowerEvents.hasSuit.
 */
package dev.brivilia.pvp26;

import dev.brivilia.BriviLia;
import dev.brivilia.balance42.Balance42;
import dev.brivilia.balance42.Balance42Config;
import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.cut25.Cut25Server;
import dev.brivilia.cut25.Limb38;
import dev.brivilia.finisher40.Finisher40Server;
import dev.brivilia.power.AdvancedPowers;
import dev.brivilia.power.Energy26;
import dev.brivilia.power.PowerEvents;
import dev.brivilia.power.Rise131Hooks;
import dev.brivilia.power.SolarCombat;
import dev.brivilia.uplift37.Uplift37Server;
import dev.brivilia.vapor26.Vapor26;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class Pvp26 {
    /**
     * Public counters only ever increase while the server runs and are never reset here;
     * damageEvents counts each amount rewrite done by the damage handler.
     */
    public static int damageEvents;
    public static int laserContacts;
    public static int weakCuts;
    public static int frozenApplications;
    /**
     * interruptRolls counts queued victims that passed every check and reached the coin flip,
     * while interruptCount counts only those that won it, so on average it is about half.
     */
    public static int interruptRolls;
    public static int interruptCount;
    /**
     * Amount and kind of the most recent rewrite by the damage handler; lastKind starts empty
     * until the first one.
     */
    public static float lastAmount;
    public static String lastKind = "";
    public static int cutHits;
    public static int cutWaits;

    /**
     * Scope for one balanced hit; matching compares target and source by identity, so only the
     * exact call started by scoped picks it up.
     */
    private record Context(LivingEntity target, DamageSource source, float amount, String kind) { }
    /**
     * Health is captured before the damage event finishes, so a later reading below it shows the
     * hit landed.
     */
    private record Pending(WeakReference<ServerPlayer> victim, Object level, float before) { }
    /**
     * until is an absolute game time from m_46467_, and level is compared by identity so an owner
     * does not carry across dimensions.
     */
    private record Owner(WeakReference<ServerPlayer> player, Object level, long until) { }
    private record LaserMode(float amount, String kind) { }

    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<Application> FREEZE_APPLICATION = new ThreadLocal<>();
    /**
     * One-element array used as a mutable depth counter per thread, so nested skill calls stack
     * and inSkill stays true until the outermost one returns.
     */
    private static final ThreadLocal<int[]> SKILL = ThreadLocal.withInitial(() -> new int[]{0});
    /**
     * Weak keys let entries vanish with unreachable entities; owner(map, target) removes entries
     * that are stale in any other way.
     */
    private static final Map<LivingEntity, Owner> FROZEN = new WeakHashMap<>();
    private static final Map<LivingEntity, Owner> BLEED = new WeakHashMap<>();
    /**
     * A successful balanced hit records its attacker here with zero extra ticks, so the entry is
     * only valid within the same game tick; markBleeding consumes it.
     */
    private static final Map<LivingEntity, Owner> BLEED_HIT = new WeakHashMap<>();
    /**
     * Fixed id so updateHealth can find, replace or remove the same modifier on every call.
     */
    private static final UUID HEALTH_MODIFIER = UUID.fromString("75ac9365-9e4b-4ca6-bf34-b300ef268c50");
    private static final Random RANDOM = new Random();
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Resolved once when the class loads; if PowerEvents has no STATES field,
     * ExceptionInInitializerError stops the class from loading at all.
     */
    private static final Field STATES = states();
    /**
     * MELEE is the melee amount for attackers without the suit; NORMAL_TICK, BLAST_TICK and
     * OTHER_TICK are per-call beam amounts; DISCRETE caps single hits for attackers without the
     * suit.
     */
    public static final float MELEE = 8.0F;
    public static final float NORMAL_TICK = 0.4F;
    public static final float BLAST_TICK = 0.5F;
    public static final float OTHER_TICK = 0.425F;
    public static final float DISCRETE = 8.5F;
    /**
     * Mode set by laser around one beam call so applyLaserDamage on the same thread picks the
     * amount and kind without extra parameters.
     */
    private static final ThreadLocal<LaserMode> LASER = new ThreadLocal<>();

    private static Field states() {
        try { Field field = PowerEvents.class.getDeclaredField("STATES"); field.setAccessible(true); return field; }
        catch (ReflectiveOperationException ex) { throw new ExceptionInInitializerError(ex); }
    }
    private Pvp26() {}

    public static boolean paired(ServerPlayer player, LivingEntity target) { return CombatProfile27.paired(player, target); }
    /**
     * Returns the entity from source.m_7639_ only when it is a ServerPlayer, otherwise null, so
     * callers treat mobs and missing attackers alike.
     */
    private static ServerPlayer attacker(DamageSource source) { Entity entity = source.m_7639_(); return entity instanceof ServerPlayer player ? player : null; }
    private static boolean superman(ServerPlayer player) { return player != null && PowerEvents.hasSuit(player); }
    /**
     * Needs m_7640_ and m_7639_ to be the same entity and one of three damage types; sources whose
     * two entities differ never count as melee.
     */
    private static boolean melee(DamageSource source) { return source.m_7640_() == source.m_7639_() && (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_)); }
    /**
     * All balancing in this class hinges on this: a player attacker, a pair recognised by
     * CombatProfile27, and AdvancedPowers.canAffect.
     */
    private static boolean eligible(DamageSource source, LivingEntity target) { ServerPlayer player = attacker(source); return player != null && paired(player, target) && AdvancedPowers.canAffect(player, target); }
    private static Context matching(LivingEntity target, DamageSource source) { Context context = CONTEXT.get(); return context != null && context.target == target && context.source == source ? context : null; }
    public static boolean inSkill() { return SKILL.get()[0] > 0; }
    /**
     * The decrement sits in finally, so an exception thrown by the action cannot leave inSkill
     * stuck at true.
     */
    private static boolean skill(BooleanSupplier action) { int[] depth = SKILL.get(); depth[0]++; try { return action.getAsBoolean(); } finally { depth[0]--; } }


    /**
     * True when CombatProfile27 asks to skip, or for an eligible pair when either a scoped hit is
     * in progress or the source counts as melee.
     */
    public static boolean skipSolarAttack(LivingAttackEvent event) { if (CombatProfile27.skipSolarAttack(event)) return true;
        return eligible(event.getSource(), event.getEntity()) && (matching(event.getEntity(), event.getSource()) != null || melee(event.getSource())); }
    public static boolean skipSolarDamage(LivingDamageEvent event) { if (CombatProfile27.skipSolarDamage(event)) return true;
        return eligible(event.getSource(), event.getEntity()) && (matching(event.getEntity(), event.getSource()) != null || melee(event.getSource())); }

    /**
     * LOWEST priority means this runs after other handlers at the same event, so the amount set
     * here stands. Non-positive amounts and ineligible pairs pass through. A matching Context
     * forces its amount; otherwise only melee is rewritten, to Balance42Config.melee(true) with
     * the suit or 8.0 without it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.getAmount() <= 0.0F) return; LivingEntity target = event.getEntity();
        if (!eligible(event.getSource(), target)) return; Context context = matching(target, event.getSource());
        if (context != null) { event.setAmount(context.amount); lastKind = context.kind; }
        else { if (!melee(event.getSource())) return; ServerPlayer player = attacker(event.getSource());
            float melee = superman(player) ? Balance42Config.melee(true) : MELEE; event.setAmount(melee); lastKind = "melee";
            Balance42.note(lastKind, melee, true); }
        lastAmount = event.getAmount(); damageEvents++;
        // Queued only when the victim's beam is active; the tick handler later checks that health
        // fell, for example from 20 to 12 after an 8 hit.
        if (target instanceof ServerPlayer victim && beamActive(victim))
            PENDING.add(new Pending(new WeakReference<>(victim), victim.m_9236_(), victim.m_21223_())); }

    /**
     * Saves the outer Context and restores it in finally, so a hit triggered inside another scoped
     * hit leaves the outer scope intact afterwards.
     */
    private static boolean scoped(LivingEntity target, DamageSource source, float amount, String kind, BooleanSupplier action) {
        Context previous = CONTEXT.get(); CONTEXT.set(new Context(target, source, amount, kind));
        try { return skill(action); } finally { if (previous == null) CONTEXT.remove(); else CONTEXT.set(previous); } }
    /**
     * Maps raw charge linearly with clamping: 20 or less gives 0, 100 or more gives 1, and 60
     * gives (60-20)/80 = 0.5.
     */
    private static float chargeOf(float raw) { return Math.max(0.0F, Math.min(1.0F, (raw - 20.0F) / 80.0F)); }
    public static float chargedDamage(float raw) { return Balance42Config.punchCharge(true, chargeOf(raw)); }
    /**
     * Ineligible pairs take the pve amount unscoped; eligible pairs take pvp inside a scope, so
     * the damage handler pins the final amount to pvp. The form !(x > 0) also rejects NaN, so
     * zero, negative and NaN amounts return false without a call.
     */
    public static boolean hurtBalanced(LivingEntity target, DamageSource source, float pve, float pvp, String kind) {
        if (!eligible(source, target)) {
            if (!(pve > 0.0F)) return false;
            boolean hit = skill(() -> target.m_6469_(source, pve)); if (hit) Balance42.note(kind, pve, false); return hit;
        }
        if (!(pvp > 0.0F)) return false;
        boolean hit = scoped(target, source, pvp, kind, () -> target.m_6469_(source, pvp));
        if (hit) { BLEED_HIT.put(target, owner(attacker(source), 0)); Balance42.note(kind, pvp, true); }
        else BLEED_HIT.remove(target);
        return hit;
    }


    /**
     * With the suit, specific raw values pick configured amounts: 30 for clap, 8 or 8.5 for
     * throw-impact, 20 for punch; any other raw value keeps raw against mobs and is capped at 8.5
     * for the pair. Without the suit every hit is capped at DISCRETE.
     */
    public static boolean discreteHurt(LivingEntity target, DamageSource source, float raw) {
        if (!superman(attacker(source))) return hurt(target, source, raw, DISCRETE, "skill");
        if (raw == 30.0F) return hurtBalanced(target, source, Balance42Config.thunderclap(false), Balance42Config.thunderclap(true), "clap");
        if (raw == 8.0F || raw == 8.5F) {
            // f_19802_ is zeroed only for the throw-impact call and put back only when that call
            // reports no hit.
            int old = target.f_19802_; target.f_19802_ = 0;
            boolean hit = hurtBalanced(target, source, Balance42Config.throwImpact(false), Balance42Config.throwImpact(true), "throw-impact");
            if (!hit) target.f_19802_ = old; return hit;
        }
        if (raw == 20.0F) return hurtBalanced(target, source, Balance42Config.punchTap(false), Balance42Config.punchTap(true), "punch");
        return hurtBalanced(target, source, raw, Math.min(DISCRETE, raw), "skill");
    }
    public static boolean comboHurt(LivingEntity t, DamageSource s, float raw) { if (!superman(attacker(s))) return hurt(t, s, raw, Math.min(DISCRETE, raw), "combo"); return hurtBalanced(t, s, raw, raw, "combo"); }
    /**
     * Without the suit the pair amount is 7 + 3 × charge, so raw 60 gives 7 + 1.5 = 8.5; with the
     * suit both amounts come from Balance42Config.punchCharge.
     */
    public static boolean chargedHurt(LivingEntity t, DamageSource s, float raw) { if (!superman(attacker(s))) return hurt(t, s, raw, 7.0F + 3.0F * chargeOf(raw), "charged"); float c = chargeOf(raw); return hurtBalanced(t, s, Balance42Config.punchCharge(false, c), Balance42Config.punchCharge(true, c), "charged"); }
    /**
     * Unlike hurtBalanced, the ineligible path calls m_6469_ with raw directly, outside any skill
     * scope and without Balance42.note.
     */
    private static boolean hurt(LivingEntity target, DamageSource source, float raw, float balanced, String kind) { if (!eligible(source, target)) return target.m_6469_(source, raw); boolean hit = scoped(target, source, balanced, kind, () -> target.m_6469_(source, balanced)); if (hit) BLEED_HIT.put(target, owner(attacker(source), 0)); else BLEED_HIT.remove(target); return hit; }

    /**
     * Marks the laser target only when canAffect allows it, but always returns
     * Cut25Server.intercept's result.
     */
    public static boolean intercept(ServerPlayer caster, LivingEntity target, Vec3 origin) {
        if (AdvancedPowers.canAffect(caster, target)) Energy26.markLaserTarget(caster, target);
        return Cut25Server.intercept(caster, target, origin);
    }
    public static boolean cutEligible(LivingEntity target, ServerPlayer caster) {
        // Without the suit, players are cut only when paired, allowed and at or below 3.0 from
        // m_21223_; with the suit any Mob or Player qualifies.
        if (!superman(caster)) return target instanceof Mob || paired(caster, target) && target.m_21223_() <= 3.0F && AdvancedPowers.canAffect(caster, target);
        return target instanceof Mob || target instanceof Player;
    }
    public static boolean cutHurt(LivingEntity target, DamageSource source, float raw) {
        ServerPlayer caster = attacker(source); if (caster != null && AdvancedPowers.canAffect(caster, target)) Energy26.markLaserTarget(caster, target);
        if (!superman(caster)) return oldCutHurt(target, source, raw, caster);
        if (!AdvancedPowers.canAffect(caster, target)) return false;
        boolean paired = paired(caster, target);
        // Unpaired Limb38.Limbed targets take the raw amount and skip the cut cooldown below.
        if (!paired && target instanceof Limb38.Limbed) { boolean hit = skill(() -> target.m_6469_(source, raw)); if (hit) Balance42.note("cut-kill", raw, false); return hit; }
        // Cooldown is kept by Balance42 against game time; a refused cut counts in cutWaits and
        // returns false without a call.
        long now = target.m_9236_().m_46467_(); if (!Balance42.cutReady(target, now)) { cutWaits++; return false; }
        boolean hit = hurtBalanced(target, source, Balance42Config.laserCut(false), Balance42Config.laserCut(true), "cut");
        if (hit) { Balance42.markCut(target, now); cutHits++; }
        return hit;
    }
    /**
     * Non-players take the raw amount without checks. Paired players above 3.0 take the 0.4 tick;
     * at or below 3.0 the scope forces Float.MAX_VALUE, and weakCuts counts only hits after which
     * the target fails m_6084_.
     */
    private static boolean oldCutHurt(LivingEntity target, DamageSource source, float raw, ServerPlayer caster) {
        if (!(target instanceof ServerPlayer)) return target.m_6469_(source, raw);
        if (caster == null || !paired(caster, target) || !AdvancedPowers.canAffect(caster, target)) return false;
        if (target.m_21223_() > 3.0F) return hurt(target, source, NORMAL_TICK, NORMAL_TICK, "normal");
        boolean hit = scoped(target, source, Float.MAX_VALUE, "weak-cut", () -> target.m_6469_(source, Float.MAX_VALUE));
        if (hit && !target.m_6084_()) weakCuts++; return hit;
    }

    /**
     * With the suit, config values are divided by 20 for each call, so a configured 10 gives 0.5
     * both ways.
     */
    public static boolean normalLaser(ServerPlayer caster, LivingEntity target, float vanilla, boolean fire) { if (!superman(caster)) return laser(caster, target, vanilla, NORMAL_TICK, "normal", fire, false, false); return laser(caster, target, Balance42Config.heatVision(false) / 20.0F, Balance42Config.heatVision(true) / 20.0F, "heat", fire, false, false); }
    public static boolean powerful(ServerPlayer caster, LivingEntity target, float vanilla, boolean fire, boolean ultimate) {
        if (superman(caster) && !ultimate) {
            // An exact vanilla of 0.5, an active Uplift37Server or a nonzero Finisher40Server
            // phase keeps the vanilla amount for mobs and uses BLAST_TICK for the pair.
            boolean tap = vanilla == BLAST_TICK || Uplift37Server.active(caster) || Finisher40Server.phase(caster) != 0;
            if (tap) return laser(caster, target, vanilla, BLAST_TICK, "blast-paced", fire, true, false);
            return laser(caster, target, Balance42Config.laserBlast(false) / 20.0F, Balance42Config.laserBlast(true) / 20.0F, "blast", fire, true, false);
        }
        // Reached without the suit or for ultimates; ultimates use OTHER_TICK and pass the
        // ultimate flag on to Vapor26.apply.
        return laser(caster, target, vanilla, ultimate ? OTHER_TICK : BLAST_TICK, ultimate ? "ultimate" : "blast", fire, true, ultimate);
    }
    /**
     * Blast variants go through Vapor26.apply and heat or normal through
     * AdvancedPowers.applyLaserDamage; the previous mode is restored in finally so nested beams do
     * not leak a mode.
     */
    private static boolean laser(ServerPlayer caster, LivingEntity target, float vanilla, float pvp, String kind, boolean fire, boolean vapor, boolean ultimate) { LaserMode previous = LASER.get(); LASER.set(new LaserMode(pvp, kind)); try { return vapor ? Vapor26.apply(caster, target, vanilla, fire, ultimate) : AdvancedPowers.applyLaserDamage(caster, target, vanilla, fire); } finally { if (previous == null) LASER.remove(); else LASER.set(previous); } }
    public static boolean applyLaserDamage(ServerPlayer caster, LivingEntity target, float vanilla, boolean fire) {
        if (!AdvancedPowers.canAffect(caster, target)) return false; Energy26.markLaserTarget(caster, target); laserContacts++;
        DamageSource source = SolarCombat.laserDamageSource(caster); int old = target.f_19802_;
        if (fire) target.f_19802_ = 0; LaserMode context = LASER.get(); boolean mine = superman(caster);
        // Without a LaserMode, the pair amount falls back to the heat vision config divided by 20
        // with the suit, or 0.4 without it.
        float pvp = context != null ? context.amount : mine ? Balance42Config.heatVision(true) / 20.0F : NORMAL_TICK;
        String kind = context == null ? "normal" : context.kind;
        boolean paired = paired(caster, target);
        // Paired targets are scoped to force pvp; others take the vanilla amount inside skill, so
        // inSkill reads true for both.
        boolean hit = paired ? scoped(target, source, pvp, kind, () -> target.m_6469_(source, pvp)) : skill(() -> target.m_6469_(source, vanilla));
        if (hit && mine) Balance42.note(kind, paired ? pvp : vanilla, paired);
        boolean ignite = hit;
        // Balance42.heatDwellIgnites is evaluated before hit, so it runs even on a miss; fire is
        // then granted only when both hold.
        if (mine && "heat".equals(kind)) ignite = Balance42.heatDwellIgnites(target,
            target.m_9236_().m_46467_()) && hit;
        Rise131Hooks.igniteTarget(target, ignite);
        // When fire zeroed f_19802_, a missed call restores the old value; a hit keeps it zeroed.
        if (!hit) target.f_19802_ = old; return hit;
    }

    /**
     * For a pair, bleeding starts only if this caster landed a balanced hit on the target in the
     * same tick; ownership then lasts 102 ticks and the one-tick record is consumed. Unpaired
     * targets bleed with no owner.
     */
    public static void markBleeding(LivingEntity target, ServerPlayer caster) {
        if (paired(caster, target)) { if (owner(BLEED_HIT, target) != caster) return;
        Rise131Hooks.markBleeding(target);
        BLEED.put(target, owner(caster, 102)); BLEED_HIT.remove(target); } else { Rise131Hooks.markBleeding(target); BLEED.remove(target); } }
    /**
     * until is the player's current game time plus ticks, so 102 ticks from time 1000 gives 1102.
     */
    private static Owner owner(ServerPlayer player, int ticks) { return new Owner(new WeakReference<>(player), player.m_9236_(), player.m_9236_().m_46467_() + ticks); }
    /**
     * Returns the owner only while the reference is live, the level is the same, game time has not
     * passed until, and the pair is still paired and allowed; otherwise it removes the entry. With
     * until 1102 the entry still holds at 1102 and is dropped at 1103.
     */
    private static ServerPlayer owner(Map<LivingEntity, Owner> map, LivingEntity target) { Owner value = map.get(target); ServerPlayer player = value == null ? null : value.player.get(); if (player == null || value.level != target.m_9236_() || target.m_9236_().m_46467_() > value.until || !paired(player, target) || !AdvancedPowers.canAffect(player, target)) { map.remove(target); return null; } return player; }
    private record Application(LivingEntity target, MobEffectInstance effect) { }

    public static boolean addFrozen(LivingEntity target, MobEffectInstance effect, Entity source) {
        // Only the FROZEN effect from a paired ServerPlayer is tracked; anything else is applied
        // directly.
        if (!(source instanceof ServerPlayer player) || !paired(player, target) || effect.m_19544_() != BriviLia.FROZEN.get()) return target.m_147207_(effect, source);
        if (!AdvancedPowers.canAffect(player, target)) return false;
        Application previous = FREEZE_APPLICATION.get(); FREEZE_APPLICATION.set(new Application(target, effect));
        // Ownership is recorded before the effect call, lasting the effect's m_19557_ plus 2
        // ticks, so the event check inside the call already sees a live owner; a failed call puts
        // back the prior owner or removes the entry.
        Owner prior = FROZEN.put(target, owner(player, effect.m_19557_() + 2));
        try { boolean applied = target.m_147207_(effect, source); if (!applied) { if (prior == null) FROZEN.remove(target); else FROZEN.put(target, prior); } else frozenApplications++; return applied; }
        finally { if (previous == null) FREEZE_APPLICATION.remove(); else FREEZE_APPLICATION.set(previous); }
    }

    /**
     * Forces ALLOW only for the exact target and effect instance that addFrozen is applying on
     * this thread, and only while its owner is still valid.
     */
    public static boolean allowFrozen(MobEffectEvent.Applicable event) {
        if (CombatProfile27.allowFrozen(event)) return true;
        Application application = FREEZE_APPLICATION.get(); if (application == null || application.target != event.getEntity() || application.effect != event.getEffectInstance() || owner(FROZEN, application.target) == null) return false;
        event.setResult(Event.Result.ALLOW); return true;
    }
    public static boolean removeEffect(ServerPlayer target, MobEffect effect) {
        if (CombatProfile27.keepFrozen(target, effect)) return false;
        // Removal is refused while a valid freeze owner exists; the effect then stays until
        // ownership lapses.
        if (effect == BriviLia.FROZEN.get() && owner(FROZEN, target) != null) return false;
        return target.m_21195_(effect);
    }


    public static boolean frozenHurt(LivingEntity target, DamageSource original, float vanilla) {
        if (CombatProfile27.hasCloneFrozen(target)) return CombatProfile27.frozenHurt(target);
        ServerPlayer caster = owner(FROZEN, target);
        // Owned freezes deal pair damage through overtime: the ice breath config with the suit,
        // DISCRETE without; unowned freezes use the original source and the pve config.
        if (caster != null) return overtime(caster, target, superman(caster) ? Balance42Config.iceBreath(true) : DISCRETE, "freeze");
        float amount = Balance42Config.iceBreath(false);
        if (!(amount > 0.0F)) return false; boolean hit = skill(() -> target.m_6469_(original, amount));
        if (hit) Balance42.note("freeze", amount, false); return hit;
    }
    public static boolean bleedHurt(LivingEntity target, DamageSource original, float vanilla) {
        ServerPlayer caster = owner(BLEED, target);
        // Owned bleeding requires a positive amount; the unowned path calls m_6469_ with the
        // original source and does not note the hit.
        if (caster != null) { float amount = superman(caster) ? Balance42Config.bleed(true) : DISCRETE; return amount > 0.0F && overtime(caster, target, amount, "bleed"); }
        float amount = Balance42Config.bleed(false); if (!(amount > 0.0F)) return false;
        return skill(() -> target.m_6469_(original, amount));
    }
    /**
     * Damage is dealt from the caster's laser source, not the original, with f_19802_ zeroed and
     * restored only on a miss.
     */
    private static boolean overtime(ServerPlayer caster, LivingEntity target, float amount, String kind) { if (!(amount > 0.0F)) return false; DamageSource source = SolarCombat.laserDamageSource(caster); int old = target.f_19802_; target.f_19802_ = 0; boolean hit = scoped(target, source, amount, kind, () -> target.m_6469_(source, amount)); if (!hit) target.f_19802_ = old; else Balance42.note(kind, amount, true); return hit; }
    public static boolean ultimateExplosionHurt(ServerPlayer caster, LivingEntity target) { return ultimateHurt(caster, target, 0.0D); }
    public static boolean ultimateHurt(ServerPlayer caster, LivingEntity target, double distance) {
        // Distance falloff multiplies only the amount used with the suit.
        if (!AdvancedPowers.canAffect(caster, target)) return false; DamageSource source = SolarCombat.laserDamageSource(caster); boolean paired = paired(caster, target); float falloff = Balance42Config.ultimateFalloff(distance); float amount;
        if (superman(caster)) amount = Balance42Config.ultimateCentre(paired) * falloff;
        else { amount = CombatProfile27.playerLike(target) ? 25.0F : 100.0F; paired = CombatProfile27.playerLike(target); }
        if (!(amount > 0.0F)) return false; float hit = amount; int old = target.f_19802_; target.f_19802_ = 0;
        boolean ok = paired ? scoped(target, source, hit, "ultimate-explosion", () -> target.m_6469_(source, hit)) : skill(() -> target.m_6469_(source, hit));
        if (!ok) target.f_19802_ = old; else Balance42.note("ultimate", hit, paired); return ok;
    }

    /**
     * Reads the caster's entry in PowerEvents.STATES by m_20148_; the beam counts as active when
     * heating or wantsHeat is set or blastUntil is still ahead of f_19797_. Missing fields raise
     * IllegalStateException.
     */
    private static boolean beamActive(ServerPlayer player) { try { Object state = ((Map<?, ?>) STATES.get(null)).get(player.m_20148_()); if (state == null) return false; Class<?> type = state.getClass(); Field heating = type.getDeclaredField("heating"), wants = type.getDeclaredField("wantsHeat"), until = type.getDeclaredField("blastUntil"); heating.setAccessible(true); wants.setAccessible(true); until.setAccessible(true); return heating.getBoolean(state) || wants.getBoolean(state) || until.getInt(state) > player.f_19797_; } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); } }
    /**
     * Only actions 1 and 10 are blocked, and only while the interrupted flag is set in persistent
     * data.
     */
    public static boolean blockAction(ServerPlayer player, int action) { return (action == 1 || action == 10) && player.getPersistentData().m_128471_("sr_laser26_interrupted"); }
    /**
     * Action 2 clears the interrupted flag before it is forwarded, which lets a blocked player use
     * actions 1 and 10 again.
     */
    public static void networkAction(ServerPlayer player, int action) { if (action == 2) player.getPersistentData().m_128473_("sr_laser26_interrupted"); PowerEvents.handleAction(player, action); }
    public static void cutHeld(ServerPlayer player, boolean held) { if (!held) player.getPersistentData().m_128473_("sr_laser26_interrupted"); Cut25Server.setHeld(player, held); }
    /**
     * Adds a 30.0 ADDITION modifier while the suit is worn, replacing one with any other value;
     * without the suit it removes the modifier and clamps m_21223_ down to the new m_21233_.
     */
    public static void updateHealth(ServerPlayer player) { AttributeInstance attribute = player.m_21051_(Attributes.f_22276_); if (attribute == null) return; AttributeModifier modifier = attribute.m_22111_(HEALTH_MODIFIER); boolean suit = PowerEvents.hasSuit(player); if (suit) { if (modifier == null || modifier.m_22218_() != 30.0) { if (modifier != null) attribute.m_22120_(HEALTH_MODIFIER); attribute.m_22118_(new AttributeModifier(HEALTH_MODIFIER, "Superman maximum health", 30.0, AttributeModifier.Operation.ADDITION)); } } else if (modifier != null) { attribute.m_22120_(HEALTH_MODIFIER); if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_()); } }
    /**
     * Runs only in the END phase and only for server players, so the health modifier is rechecked
     * every tick.
     */
    @SubscribeEvent public static void healthTick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) updateHealth(player); }
    /**
     * Login and clone both clear the interrupted flag and reapply the health modifier.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { player.getPersistentData().m_128473_("sr_laser26_interrupted"); updateHealth(player); } }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (event.getEntity() instanceof ServerPlayer player) { player.getPersistentData().m_128473_("sr_laser26_interrupted"); updateHealth(player); } }

    /**
     * Queued entries are checked one by one, so a victim hit twice in a tick can be rolled twice
     * if the beam still reads active. A win stops the cut, sends action 2 straight to PowerEvents
     * and sets the flag after that, so the flag stays set. Key sets are copied because owner()
     * removes entries while they are walked.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) { if (event.phase != TickEvent.Phase.END) return;
        for (Pending hit : PENDING) { ServerPlayer player = hit.victim.get(); if (player != null && player.m_6084_() && player.m_9236_() == hit.level && player.m_21223_() < hit.before && beamActive(player)) {
            interruptRolls++; if (!RANDOM.nextBoolean()) continue; Cut25Server.stop(player); PowerEvents.handleAction(player, 2);
            player.getPersistentData().m_128379_("sr_laser26_interrupted", true); interruptCount++; } }
        PENDING.clear();
        for (LivingEntity target : new ArrayList<>(FROZEN.keySet())) { if (!target.m_21023_(BriviLia.FROZEN.get())) { FROZEN.remove(target); continue; } owner(FROZEN, target); }
        for (LivingEntity target : new ArrayList<>(BLEED.keySet())) owner(BLEED, target);
        for (LivingEntity target : new ArrayList<>(BLEED_HIT.keySet())) owner(BLEED_HIT, target); }
    /**
     * Clears the shared maps and queue; ThreadLocal.remove only affects the thread that handles
     * the stop event.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { FROZEN.clear(); BLEED.clear(); BLEED_HIT.clear(); PENDING.clear(); CONTEXT.remove(); LASER.remove(); FREEZE_APPLICATION.remove(); }
}
