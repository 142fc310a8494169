/*
 * Runs a server-side timed ultimate. cast checks preconditions, takes energy and records a Cast
 * keyed by player UUID. The end-of-tick handler then advances each cast by world-time age: it
 * broadcasts phase 1 at 60 ticks, detonates at 100 and finishes at 120. Detonation gathers living
 * entities inside the radius sphere and hands them, nearest first, to a Shock that hits each one
 * as an expanding front reaches it over later ticks. Death, logout, dimension change, server stop
 * and cancel32 end casts through finish.
 */
package dev.brivilia.ultimate26;

import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.config37.Config37;
import dev.brivilia.power.AdvancedPowers;
import dev.brivilia.power.Energy26;
import dev.brivilia.power.PowerEvents;
import dev.brivilia.power.SolarCombat;
import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.rules27.FinalRules27;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class Ultimate26 {
    /**
     * One cast per player UUID; entries leave only through finish or server stop, so a stale entry
     * stays until the next tick sees its player or level changed.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * Pending shock fronts; each stays until its tick reports that every target was reached or
     * that its caster is gone.
     */
    private static final List<Shock> SHOCKS = new ArrayList<>();
    /**
     * Set only while hurtBoss runs the hurt call, so bossDamage can recognise that exact hit on
     * the same thread.
     */
    private static final ThreadLocal<BossHit> BOSS_HIT = new ThreadLocal<>();
    /**
     * An entity type in any of these tags counts as a boss, in addition to the four boss classes
     * that boss checks.
     */
    private static final List<TagKey<EntityType<?>>> BOSS_TAGS = List.of(
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses")),
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("c", "bosses")),
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("minecraft", "bosses")),
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("brivilia", "laser_cut_immune")),
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("brivilia", "ultimate_pvp_damage")));

    /**
     * Running counters; the last* values are reset at each detonation and count that blast's hits
     * by category.
     */
    public static int castCount, detonations, hitCount, cancellations, lastHits, lastPlayerHits, lastBossHits, lastMobHits;
    public static int bossHitCount; public static float lastBossDamage;
    public static net.minecraft.world.phys.Vec3 lastOrigin = net.minecraft.world.phys.Vec3.f_82478_;
    public static int lastRadius, activeShocks;
    public static boolean lastTerrain;
    public static int hoverCasts, hoverTicks, flightRestores;
    public static double lastCastY, lastHoverRise;
    public static final int HOVER_RISE = 40;
    private Ultimate26() { }

    /**
     * Requires the stored cast to hold this very player object and its current level, so an entry
     * left from another level reads as inactive.
     */
    public static boolean active(ServerPlayer p) { Cast c = CASTS.get(p.m_20148_()); return c != null && c.caster == p && c.level == p.m_9236_(); }
    /**
     * Age in world ticks since the cast, or -1 with no entry; it skips the checks in active, so it
     * can count a stale entry.
     */
    public static int elapsed(ServerPlayer p) { Cast c = CASTS.get(p.m_20148_()); return c == null ? -1 : (int) (p.m_9236_().m_46467_() - c.start); }

    public static boolean cast(ServerPlayer p) {
        if (FinalRules27.blockPlayerUltimate(p)) return false;
        // Energy is consumed only after every refusal check has passed.
        if (active(p) || !p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_5803_() || !PowerEvents.hasSuit(p) || !Energy26.available(p)
                || Combo24Server.active(p)) return false;
        // Only an airborne cast gets hoverStage 1, which makes hover run each tick.
        boolean airborne = !p.m_20096_() && !p.m_20069_() && !p.m_20077_() && !p.m_21255_();
        boolean wasFlying = p.m_150110_().f_35935_;
        Energy26.consumeForUltimate(p); long now = p.m_9236_().m_46467_(); Cast c = new Cast(p, p.m_9236_(), now, airborne, wasFlying);
        CASTS.put(p.m_20148_(), c); lastCastY = p.m_20186_(); lastHoverRise = 0;
        if (airborne) { c.hoverStage = 1; hoverCasts++; }
        // With terrain enabled the crater is prepared now, 100 ticks ahead of detonation.
        castCount++; Ultimate26Net.broadcast(p, now, 0); if (Config37.ultimateTerrain()) NukeCrater.prepare(Ultimate26Math.radius()); return true;
    }

    private static void finish(Cast c, boolean canceled) {
        // The identity check makes a repeated finish, or one on a Cast already replaced by a newer
        // cast, do nothing.
        if (CASTS.get(c.caster.m_20148_()) != c) return; CASTS.remove(c.caster.m_20148_()); c.hoverStage = 0;
        Energy26.finishUltimate(c.caster);
        // Phase 3 tells clients the effect is over, whether it ended normally or was cancelled.
        Ultimate26Net.broadcast(c.caster, c.start, 3); if (canceled) cancellations++;
    }
    private static void hover(Cast c, ServerPlayer p, int age) {
        if (c.hoverStage == 0) return; p.m_183634_(); hoverTicks++;
        // lastHoverRise stops updating after detonation, so it holds the rise above lastCastY
        // reached by tick 100.
        if (age <= Ultimate26Math.DETONATE) lastHoverRise = p.m_20186_() - lastCastY;
        // After detonation, a caster who was flying at cast time, has f_35936_ set, is not flying
        // and is off the ground gets f_35935_ set back once, guarded by flightRestored.
        if (age > Ultimate26Math.DETONATE && c.wasFlying && !c.flightRestored && p.m_150110_().f_35936_ && !p.m_150110_().f_35935_ && !p.m_20096_()) {
            p.m_150110_().f_35935_ = true; p.m_6885_(); c.flightRestored = true; flightRestores++;
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Iterates a copy because finish removes entries from CASTS inside the loop.
        for (Cast c : new ArrayList<>(CASTS.values())) { ServerPlayer p = c.caster; int age = (int) (p.m_9236_().m_46467_() - c.start);
            // A negative age means world time moved back past the start; like a level change or a
            // failed state check, it cancels the cast.
            if (p.m_9236_() != c.level || !p.m_6084_() || p.m_5833_() || !PowerEvents.hasSuit(p) || age < 0) { finish(c, true); continue; }
            hover(c, p, age);
            // These ages equal CHARGE_END, DETONATE and END, so the broadcast phases agree with
            // Ultimate26Math.phase, which late trackers receive.
            if (age == 60) Ultimate26Net.broadcast(p, c.start, 1);
            if (age == 100) { detonate(p); Energy26.finishUltimate(p); Ultimate26Net.broadcast(p, c.start, 2); }
            if (age >= 120) finish(c, false); }
        if (!SHOCKS.isEmpty()) SHOCKS.removeIf(Shock::tick); activeShocks = SHOCKS.size();
    }

    private static void detonate(ServerPlayer p) {
        // The origin is the centre of the caster's box; t100 is sent to clients and is the shock's
        // start tick.
        ServerLevel lv = p.m_284548_(); Vec3 o = p.m_20191_().m_82399_(); int r = Ultimate26Math.radius(); long t100 = lv.m_46467_();
        lastOrigin = o; lastRadius = r; lastHits = 0; lastPlayerHits = 0; lastBossHits = 0; lastMobHits = 0; detonations++;
        boolean terrain = false;
        // Terrain is carved only when the config allows it and the caster passes both checks;
        // otherwise NukeCrater records the reason, and a denied caster gets a message.
        if (Config37.ultimateTerrain()) {
            if (p.m_150110_().f_35938_ && !p.m_5833_()) terrain = NukeCrater.start(lv, o, r, p);
            else {
                NukeCrater.refuse("caster may not build (adventure mode or no build permission)");
                p.m_5661_(Component.m_237115_("message.brivilia.ultimate_terrain_denied"), true);
            }
        } else NukeCrater.refuse("terrainDestruction=false in brivilia-common.toml");
        lastTerrain = terrain;
        Ultimate26Net.sendDetonate(lv, p.m_19879_(), t100, o, r, terrain);
        // The query box is a cube of half-width r; the loop keeps centres within r, so with r 50 a
        // target at offset 40, 40, 0 (about 56.6) is dropped.
        List<LivingEntity> found = lv.m_6443_(LivingEntity.class, new AABB(o, o).m_82400_(r), t -> t != p && t.m_6084_());
        List<Target> targets = new ArrayList<>(found.size());
        for (LivingEntity t : found) { double d = t.m_20191_().m_82399_().m_82554_(o); if (d <= r) targets.add(new Target(t, d)); }
        // Nearest-first order lets Shock.tick consume targets with one advancing index.
        targets.sort((a,b)->Double.compare(a.distance, b.distance)); Shock s = new Shock(p, lv, o, r, t100, targets);
        // The first step runs at t100 itself; the shock is queued only if targets remain.
        if (!s.tick()) SHOCKS.add(s); activeShocks = SHOCKS.size();
    }

    public static boolean boss(LivingEntity e) {
        if (e instanceof EnderDragon || e instanceof WitherBoss || e instanceof Warden || e instanceof ElderGuardian) return true;
        EntityType<?> type = e.m_6095_(); for (TagKey<EntityType<?>> tag : BOSS_TAGS) if (type.m_204039_(tag)) return true; return false;
    }
    private static boolean hurtBoss(ServerPlayer p, LivingEntity e) {
        if (!AdvancedPowers.canAffect(p, e)) return false;
        DamageSource source = SolarCombat.laserDamageSource(p); float cap = 25.0F;
        // f_19802_ is zeroed before the hit; the previous BossHit is saved so that a nested call
        // restores the outer one.
        int old = e.f_19802_; e.f_19802_ = 0; BossHit previous = BOSS_HIT.get(); BOSS_HIT.set(new BossHit(e, source, cap));
        boolean hurt; try { hurt = e.m_6469_(source, cap); } finally { if (previous == null) BOSS_HIT.remove(); else BOSS_HIT.set(previous); }
        // f_19802_ is put back only when the hurt call failed.
        if (!hurt) e.f_19802_ = old; return hurt;
    }
    /**
     * Lowest priority runs after the other listeners, so a positive final amount is forced back to
     * the cap (8 becomes 25); a zero amount is left alone.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void bossDamage(LivingDamageEvent e) {
        BossHit b = BOSS_HIT.get(); if (b == null || b.target != e.getEntity() || b.source != e.getSource()) return;
        if (e.getAmount() > 0.0F) { e.setAmount(b.amount); lastBossDamage = b.amount; }
    }
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) {
        // A player who starts watching mid-cast gets the phase derived from elapsed time; age 75
        // gives phase 1.
        Entity t = e.getTarget(); if (e.getEntity() instanceof ServerPlayer viewer && t instanceof ServerPlayer caster) { Cast c = CASTS.get(caster.m_20148_());
            if (c != null) Ultimate26Net.send(viewer, caster, c.start, Ultimate26Math.phase(elapsed(caster))); }
    }
    @SubscribeEvent public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) { Cast c = CASTS.get(p.m_20148_()); if (c != null) finish(c, true); }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) { Cast c = CASTS.get(p.m_20148_()); if (c != null) finish(c, true); } }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) { Cast c = CASTS.get(p.m_20148_()); if (c != null) finish(c, true); }
    }
    /**
     * Releases each caster's ultimate energy, then clears casts, shocks and this thread's BossHit.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { for (Cast c : new ArrayList<>(CASTS.values())) Energy26.finishUltimate(c.caster); CASTS.clear(); SHOCKS.clear(); activeShocks = 0; BOSS_HIT.remove(); }
    public static void cancel32(ServerPlayer p) { Cast c = CASTS.get(p.m_20148_()); if (c != null) finish(c, true); }

    private static final class Cast { final ServerPlayer caster; final Object level; final long start; final boolean hover, wasFlying; int hoverStage; boolean flightRestored;
        Cast(ServerPlayer c, Object l, long s, boolean hover, boolean wasFlying) { this.caster = c; this.level = l; this.start = s; this.hover = hover; this.wasFlying = wasFlying; }
    }
    private record BossHit(LivingEntity target, DamageSource source, float amount) { }
    private record Target(LivingEntity entity, double distance) { }
    private static final class Shock { final ServerPlayer caster; final ServerLevel level; final Vec3 origin; final double radius; final long start; final List<Target> targets; int next;
        Shock(ServerPlayer caster, ServerLevel level, Vec3 origin, double radius, long start, List<Target> targets) { this.caster = caster; this.level = level; this.origin = origin; this.radius = radius; this.start = start; this.targets = targets; }
        /**
         * Returns true when done: the caster is gone or in another level, or every target has been
         * reached.
         */
        boolean tick() {
            if (caster.m_213877_() || !caster.m_6084_() || caster.m_9236_() != level) return true;
            // The front reaches the full radius after SHOCK_TICKS calls, and the +1 lets the call
            // at start advance one step. With r 50 the step is 3.125, so a target 20 blocks out is
            // hit on the seventh call (21.875).
            double front = Ultimate26Math.shockSpeed(radius) * (level.m_46467_() - start + 1L);
            while (next < targets.size() && targets.get(next).distance <= front) { Target t = targets.get(next++); hit(t.entity); }
            return next >= targets.size();
        }
        private void hit(LivingEntity target) {
            // The target is re-checked because it may have died, been removed or changed level
            // since the blast.
            if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != level) return; boolean playerLike = CombatProfile27.playerLike(target);
            // fraction uses the target's current distance, and the guard avoids dividing by a
            // near-zero radius.
            boolean boss = Ultimate26.boss(target); double fraction = radius > 1.0e-4 ? target.m_20191_().m_82399_().m_82554_(origin) / radius : 0.0;
            boolean hurt = boss ? hurtBoss(caster, target) : Pvp26.ultimateHurt(caster, target, fraction); if (!hurt) return;
            // Counted only when damage landed; a player-like target never counts as a boss.
            lastHits++; hitCount++; if (playerLike) lastPlayerHits++; else if (boss) { lastBossHits++; bossHitCount++; } else lastMobHits++;
            // Knockback falls from 3.0 at the origin to 1.2 at the edge, so 25 of 50 blocks gives
            // 2.1; beyond the radius it stays 1.2.
            Vec3 push = target.m_20191_().m_82399_().m_82546_(origin); double d = push.m_82553_(); double strength = 1.2 + 1.8 * Math.max(0, 1.0 - d / radius);
            // A target exactly at the origin is pushed straight up; each hit adds 0.35 upward
            // before f_19864_ is set.
            Vec3 dir = push.m_82556_() > 1.0e-8 ? push.m_82541_() : new Vec3(0,1,0); target.m_20256_(target.m_20184_().m_82549_(dir.m_82490_(strength)).m_82520_(0,0.35,0)); target.f_19864_ = true; }
    }
    public static boolean bossRule(LivingEntity target) { return false; }
}
