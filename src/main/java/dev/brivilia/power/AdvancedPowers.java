/*
 * Runs server-side player powers: action codes open timed windows in a PowerState, and tick plays
 * those windows out each tick. The windows cover delayed punch and clap hits, cold and hot breath,
 * a held blast beam, a three-phase ultimate, and grab and throw. Every deadline is an absolute
 * value of player.f_19797_ ("now"). Zero means idle, and ultimateStart uses -1 for idle.
 * actionBase6 and tick return true when the state changed, and packet turns the same fields into
 * remaining counts. Shared helpers pick targets (clip, firstTarget, canAffect) and break or launch
 * blocks, but only after permission checks and a Forge break event that was not cancelled.
 */
package dev.brivilia.power;

import dev.brivilia.BriviLia;
import dev.brivilia.clap26.ClapRectangle26;
import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.network.AbilityStatePacket;
import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.ultimate26.Ultimate26;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

import org.joml.Vector3f;

/** Server-authoritative implementations for laser, beams, ability, and grab/throw. */
public final class AdvancedPowers {
    public static final float ULTIMATE_DAMAGE = 25.0F;
    public static final int ULTIMATE_DAMAGE_INTERVAL = 5;
    /**
     * Largest number of blocks one destroyUltimateImpact call may break, counted in nearest-first
     * order.
     */
    public static final int ULTIMATE_BLOCK_BUDGET = 80;
    /**
     * A held breath stops once this many ticks pass with no new action 4 signal, so the client
     * must keep re-sending that action while the key is held.
     */
    public static final int BLAST_HEARTBEAT_TIMEOUT = 20;
    public static final int IMPACT_BLOCK_BUDGET = 96;
    /**
     * launchImpactBlocks does not use these as a cone test. They only size its square scan:
     * ceil(hypot(30, 4)) = ceil(30.27) = 31 blocks each way.
     */
    public static final double IMPACT_CONE_LENGTH = 30.0;
    public static final double IMPACT_CONE_HALF_WIDTH = 4.0;

    /**
     * Pale blue dust particle at scale .82, drawn along the cold breath path.
     */
    private static final DustParticleOptions COLD_PARTICLE = new DustParticleOptions(new Vector3f(.28F, .76F, 1.0F), .82F);

    private AdvancedPowers() {}

    /**
     * Starts or refreshes one ability for an action code and returns whether the state changed.
     * Every code is refused while the ultimate runs or while player.m_5803_() or player.m_20159_()
     * is true. Code 8 throws when something is already held and grabs otherwise.
     */
    static boolean actionBase6(ServerPlayer player, PowerState state, int action) {
        int now = player.f_19797_; if (state.ultimateStart >= 0 || player.m_5803_() || player.m_20159_()) return false;
        if (action == 8 && state.grabbed != null) {
            // A pending throw blocks a second one. The throw fires 6 ticks later, and grabExpires
            // is pushed to at least now + 7 so the hold cannot lapse before tick reaches throwAt.
            if (state.throwAt > 0) return false; state.throwAt = now + 6; state.throwUntil = now + 16;
            state.grabExpires = Math.max(state.grabExpires, now + 7); return true;
        }
        switch(action) {
            // Cold breath lasts 40 ticks and cannot be restarted until it ends. It cancels the
            // blast, the hot breath and the heat flags, so only one beam owns the player.
            case 3 -> { if (state.coldUntil > now) return false; state.coldUntil = now + 40; state.blastUntil = 0; stopBreath(state); state.heating = false; state.wantsHeat = false; sound(player, SoundEvents.f_144200_, .6F, .7F); }
            // Action 4 works as a heartbeat. Each signal keeps breathUntil 20 ticks ahead, but the
            // burst push and the sound happen only on the first press. The method returns true
            // only then, so repeated heartbeats do not count as a change.
            case 4 -> { boolean wasHeld = state.wantsBreath; state.wantsBreath = true; state.breathBurstPending |= !wasHeld;
                state.lastBreathSignal = now; state.breathUntil = now + 20; state.blastUntil = 0; state.coldUntil = 0; state.heating = false; state.wantsHeat = false;
                if (!wasHeld) sound(player, SoundEvents.f_11893_, 0F, 1.2F); return !wasHeld; }
            case 5 -> state.xray = !state.xray;
            // Punch: the target is locked now if one lies within 6 blocks (hitbox padded by .30).
            // The hit lands at now + 5, and the move is locked until now + 16. A null target is
            // allowed, because tick searches again.
            case 6 -> { if (state.punchUntil > now) return false; var target = firstTarget(player, 6, .30); state.punchTarget = target == null ? null : target.m_20148_(); state.punchAt = now + 5; state.punchUntil = now + 16; }
            // Clap: same pattern with a wider .65 padding. The hit comes 8 ticks later, and the
            // move is locked for 20.
            case 7 -> { if (state.clapUntil > now) return false; var target = firstTarget(player, 6, .65); state.clapTarget = target == null ? null : target.m_20148_(); state.clapAt = now + 8; state.clapUntil = now + 20; }
            // Grab needs a target within 5 blocks and is refused during a throw's follow-through.
            // The hold lasts at most 100 ticks, and both the target's key and its numeric id are
            // stored.
            case 8 -> { if (state.throwUntil > now) return false; var target = firstTarget(player, 5, .5); if (target == null) return false;
                state.grabbed = target.m_20148_(); state.grabbedId = target.m_19879_(); state.grabExpires = now + 100; target.m_8127_(); }
            case 9 -> { if (!hasSun(player)) { player.m_5661_(Component.m_237115_("message.brivilia.need_sun"), true); return false; }
                // The ultimate fails without sun. It saves the abilities flag f_35935_ so
                // finishUltimate can restore it, and it aims the climb 8 blocks up, capped 3 below
                // the value of m_151558_().
                state.ultimateStart = now; state.ultimateWasFlying = player.m_150110_().f_35935_; state.ultimateTargetY = Math.min(player.m_9236_().m_151558_() - 3, player.m_20186_() + 8);
                // Every other window, lock and grab is cleared so nothing fires during the
                // ultimate. The abilities value set by m_35943_ drops to 0 until finishUltimate.
                state.blastUntil = 0; state.coldUntil = 0; stopBreath(state); state.clapAt = 0; state.punchAt = 0; state.clapUntil = 0; state.punchUntil = 0;
                state.clapTarget = null; state.punchTarget = null; state.heating = false; state.wantsHeat = false; release(state); player.m_150110_().f_35935_ = true; player.m_150110_().f_35936_ = true;
                player.m_150110_().m_35943_(0F); player.m_6885_(); sound(player, SoundEvents.f_11736_, .8F, .65F); }
            // Blast works like breath: each signal pushes blastUntil 20 ticks ahead and refreshes
            // beamEnd from a 36-block clip. It reports a change only when the blast was not
            // already running.
            case 10 -> { boolean wasHeld = state.blastUntil > now; state.blastUntil = now + 20; state.coldUntil = 0; stopBreath(state); state.heating = false; state.wantsHeat = false; state.beamEnd = clip(player, 36).m_82450_(); if (!wasHeld) sound(player, SoundEvents.f_11874_, 0F, .7F); return !wasHeld; }
            default -> { return false; }
        }
        // Cases that do not return early have changed the state.
        return true;
    }

    /**
     * Advances all timed abilities once per tick. The order matters: ColdHold7.beforeTick runs
     * first, then punch and clap. The ultimate returns early, so breath, blast, throw and hold are
     * skipped while it runs.
     */
    static boolean tick(ServerPlayer player, PowerState state) {
        ColdHold7.beforeTick(player, state); int now = player.f_19797_; boolean changed = false;
        if (state.punchAt > 0 && now >= state.punchAt) {
            // With no target locked at the press, a fresh search runs. Otherwise the stored key is
            // resolved, and it may now point to nothing.
            Entity found = state.punchTarget == null ? firstTarget(player, 6, .30) : player.m_284548_().m_8791_(state.punchTarget);
            // A squared distance of 36 or less means within 6 blocks. The target must also still
            // pass canAffect and player.m_142582_.
            if (found instanceof LivingEntity target && canAffect(player, target) && player.m_20280_(target) <= 36 && player.m_142582_(target)) {
                Pvp26.discreteHurt(target, player.m_269291_().m_269075_(player), 20F);
                push(target, player.m_20154_(), 1.65, .50); Pvp26.markBleeding(target, player);
                player.m_284548_().m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 14, .3, .4, .3, .2);
                sound(player, SoundEvents.f_12314_, .8F, .65F);
            }
            // The punch is spent even on a miss. PunchTerrain7.onPunch runs either way.
            state.punchAt = 0; PunchTerrain7.onPunch(player, state); state.punchTarget = null;
        }
        if (state.clapAt > 0 && now >= state.clapAt) {
            Entity found = state.clapTarget == null ? firstTarget(player, 6, .65) : player.m_284548_().m_8791_(state.clapTarget);
            // The default impact point is 3 blocks ahead along the yaw's flat direction, which
            // keeps a missed clap in front of the player. A hit moves the impact point to the
            // target.
            Vec3 forward = impactForward(player.m_146908_()); Vec3 impact = player.m_20182_().m_82549_(forward.m_82490_(3));
            if (found instanceof LivingEntity target && canAffect(player, target) && player.m_20280_(target) <= 36 && player.m_142582_(target)) {
                impact = target.m_20182_(); Pvp26.discreteHurt(target, player.m_269291_().m_269075_(player), 30F);
                push(target, forward, 3.5, 1.2);
            }
            // Debris, thrown blocks and the fan happen on every clap, hit or miss.
            impactDebris(player, impact); launchImpactBlocks(player, impact); Rise131Hooks.clapFan(player);
            player.m_9236_().m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, .8F, .9F);
            state.clapAt = 0; state.clapTarget = null;
        }
        if (state.ultimateStart >= 0) {
            // Phases by elapsed ticks: 0–39 rise, 40–99 hover, 100–159 beam, and 160 or more ends
            // the ultimate. Sun is rechecked every 10 ticks, and only before the beam.
            int elapsed = now - state.ultimateStart; state.heating = false; state.wantsHeat = false;
            if (elapsed >= 160 || (elapsed < 100 && (now % 10 == 0) && !hasSun(player))) { finishUltimate(player, state); return true; }
            // Motion is zeroed every tick so the player hangs in place. Only the rise step below
            // moves them.
            player.m_150110_().f_35935_ = true; player.f_19789_ = 0F; player.m_20256_(Vec3.f_82478_); player.f_19864_ = true;
            if (elapsed < 40) {
                // The rise is capped at .20 per tick. 40 ticks × .20 = 8 blocks, which matches the
                // +8 target height set at the start.
                double deltaY = Math.min(.20, state.ultimateTargetY - player.m_20186_());
                // The player moves only if the bounding box shifted up by deltaY passes the
                // level's m_45756_ check.
                if (deltaY > 0 && player.m_9236_().m_45756_(player, player.m_20191_().m_82386_(0, deltaY, 0))) {
                    player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_() + deltaY, player.m_20189_(), player.m_146908_(), player.m_146909_()); player.m_6853_(false);
                }
            } else if (elapsed >= 100) {
                powerfulBeam(player, state, true, (elapsed % ULTIMATE_DAMAGE_INTERVAL) == 0);
                if (elapsed == 100) sound(player, SoundEvents.f_215771_, 0F, .6F);
            }
            // True only at elapsed 40 and 100, the ticks where packet's phase value changes from 1
            // to 2 and from 2 to 3.
            return elapsed == 40 || elapsed == 100;
        }
        // When cold breath expires, it is reset to 0 once so the change is reported a single time.
        if (state.coldUntil > now) { state.wantsHeat = false; breath(player, true, false); } else if (state.coldUntil != 0) { state.coldUntil = 0; changed = true; }
        if (state.wantsBreath) {
            // Breath stops if the heartbeat has been silent for 20 ticks, or under the same player
            // checks as actionBase6, or when f_36096_ differs from f_36095_.
            if (now - state.lastBreathSignal >= BLAST_HEARTBEAT_TIMEOUT || player.m_5803_() || player.m_20159_() || player.f_36096_ != player.f_36095_) {
                stopBreath(state); changed = true;
            } else {
                // The burst push applies only on the first breath tick after a press.
                state.wantsHeat = false; breath(player, false, state.breathBurstPending); state.breathBurstPending = false;
            }
        }
        if (state.blastUntil != 0 && (player.m_5803_() || player.m_20159_() || player.f_36096_ != player.f_36095_)) { state.blastUntil = 0; changed = true; }
        // The blast beam runs every tick until it expires. On expiry blastUntil returns to 0 and
        // the change is reported once.
        if (state.blastUntil > now) { state.wantsHeat = false; powerfulBeam(player, state, false, (now % 4) == 0); } else if (state.blastUntil != 0) { state.blastUntil = 0; changed = true; }
        if (state.throwAt > 0 && now >= state.throwAt) {
            // release clears throwUntil, so the follow-through value is saved first and restored
            // only if the throw lands.
            LivingEntity target = GrabThrow26.faceHeld(player, state); int followThrough = state.throwUntil;
            release(state);
            if (target != null && canAffect(player, target) && player.m_20280_(target) <= 100 && player.m_142582_(target)) {
                // A squared distance of 100 or less means within 10 blocks. The target is sent 4×
                // along the look direction plus .8 upward.
                GrabThrow26.launchNoDamage(target, player.m_269291_().m_269075_(player), 8F); target.m_20256_(player.m_20154_().m_82490_(4).m_82520_(0, .8, 0)); target.f_19864_ = true;
                state.throwUntil = followThrough; sound(player, SoundEvents.f_12317_, .75F, .8F);
            }
            changed = true;
        }
        if (state.grabbed != null) {
            LivingEntity target = GrabThrow26.faceHeld(player, state);
            if (target == null || !canAffect(player, target) || now >= state.grabExpires || player.m_20280_(target) > 100 || !player.m_142582_(target)) { release(state); changed = true; }
            else {
                // The hold point is 1.8 blocks ahead of the eyes, lowered by .55 ×
                // target.m_20206_() so the target hangs in front of the player.
                Vec3 look = player.m_20154_(); Vec3 holdPoint = player.m_146892_().m_82549_(look.m_82490_(1.8)).m_82520_(0, -target.m_20206_() * .55, 0);
                // If a block lies within 1.8, the hold point is pulled .7 back from the hit so the
                // target is not pressed into the wall.
                BlockHitResult hit = clip(player, 1.8); if (hit.m_6662_() != HitResult.Type.MISS) holdPoint = hit.m_82450_().m_82546_(look.m_82490_(.7)).m_82520_(0, -target.m_20206_() * .55, 0);
                // The correction is capped at length 1, and 70% of it goes to
                // GrabHold33.discardSpring each tick.
                Vec3 correction = holdPoint.m_82546_(target.m_20182_()); if (correction.m_82553_() > 1) correction = correction.m_82541_();
                GrabHold33.discardSpring(target, correction.m_82490_(.7));
                target.f_19789_ = 0F; target.f_19864_ = true;
            }
        }
        return changed;
    }

    /**
     * Clears every window and the x-ray flag, and drops any grab. An ultimate in progress is ended
     * through finishUltimate so the flight flags are restored.
     */
    static void cleanup(ServerPlayer player, PowerState state) {
        state.blastUntil = 0; state.coldUntil = 0; stopBreath(state); state.clapAt = 0; state.punchAt = 0; state.clapUntil = 0; state.punchUntil = 0;
        state.clapTarget = null; state.punchTarget = null; state.xray = false; release(state); if (state.ultimateStart >= 0) finishUltimate(player, state);
    }

    /** True while the ultimate, cold breath, breath or blast is active. */
    static boolean ownsBeam(PowerState state, int now) {
        // Breath counts here through breathUntil, which the heartbeat keeps 20 ticks ahead.
        return state.ultimateStart >= 0 || state.coldUntil > now || state.breathUntil > now || state.blastUntil > now;
    }

    static void stopBreath(PowerState state) { state.wantsBreath = false; state.breathBurstPending = false; state.breathUntil = 0; }

    /**
     * -1 marks the ultimate as idle. f_35935_ becomes true if m_5833_() holds or it was set before
     * the cast. The m_35943_ value goes from 0F back to .065F.
     */
    private static void finishUltimate(ServerPlayer player, PowerState state) {
        state.ultimateStart = -1; player.m_150110_().f_35935_ = player.m_5833_() || state.ultimateWasFlying;
        player.m_150110_().m_35943_(.065F); player.m_6885_(); player.f_19789_ = 0F;
    }

    public static boolean hasSun(ServerPlayer player) {
        // Checks the block at the player's eyes. All four level tests must pass.
        BlockPos pos = BlockPos.m_274446_(player.m_146892_());
        return player.m_9236_().m_6042_().f_223549_() && player.m_9236_().m_46461_() && player.m_9236_().m_45527_(pos)
            && !player.m_9236_().m_46758_(pos);
    }

    public static boolean canAffect(ServerPlayer player, LivingEntity target) {
        // Clones skip every other rule and use CombatProfile27.cloneAllowed alone.
        if (target instanceof SupermanClone27) return CombatProfile27.cloneAllowed(player, target);
        // Excludes the caster and entities that fail the level's liveness and alliance checks.
        // Players are also gated by m_7500_ and player.m_7099_(p).
        return target != player && target.m_6084_() && !target.m_5833_() && !target.m_7307_(player)
                && !target.m_20365_(player) && (!(target instanceof Player p) || (!p.m_7500_() && player.m_7099_(p)));
    }

    /** Delegates to the PVP implementation. */
    public static boolean applyLaserDamage(ServerPlayer player, LivingEntity target, float amount, boolean fire) {
        return Pvp26.applyLaserDamage(player, target, amount, fire);
    }

    /**
     * Range is 14 blocks cold and 24 hot. A target must be in line of sight and within a cone
     * where the dot product is at least .83, about 34° off the look direction. The .1 minimum
     * distance avoids normalizing a near-zero offset.
     */
    private static void breath(ServerPlayer player, boolean cold, boolean burst) {
        Vec3 look = player.m_20154_(); Vec3 eye = player.m_146892_(); double range = cold ? 14 : 24;
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), e -> canAffect(player, e))) {
            Vec3 offset = target.m_20191_().m_82399_().m_82546_(eye); double distance = offset.m_82553_();
            if (distance <= range && distance >= .1 && offset.m_82541_().m_82526_(look) >= .83 && player.m_142582_(target)) {
                target.m_20095_();
                if (cold) {
                    // Frozen is applied only if the target lacks it. m_6742_ runs only when
                    // addFrozen actually added the effect.
                    if (!target.m_21023_(BriviLia.FROZEN.get())) {
                        Pvp26.addFrozen(target, new MobEffectInstance(BriviLia.FROZEN.get(), 100, 0, false, false, true), player);
                        if (target.m_21023_(BriviLia.FROZEN.get())) {
                            BriviLia.FROZEN.get().m_6742_(target, 0);
                        }
                    }
                } else if (!target.m_21023_(BriviLia.FROZEN.get())) {
                    if (burst) push(target, look, .72, .22); else {
                        Vec3 wanted = look.m_82490_(.78).m_82520_(0, .08, 0); target.m_20256_(target.m_20184_().m_165921_(wanted, .28)); target.f_19864_ = true;
                    }
                }
            }
        }
        // Particles appear every other tick at 1, 3, 5… blocks (up to 11 cold, 21 hot). They stop
        // at the first unloaded or blocked point, and their spread grows with distance.
        if ((player.f_19797_ % 2) == 0) {
            for (int i = 1; i <= (cold ? 12 : 22); i += 2) {
                Vec3 point = eye.m_82549_(look.m_82490_(i)); if (!player.m_9236_().m_46805_(BlockPos.m_274446_(point))) break;
                BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)); if (hit.m_6662_() != HitResult.Type.MISS) break;
                player.m_284548_().m_8767_(cold ? COLD_PARTICLE : ParticleTypes.f_123796_, point.f_82479_, point.f_82480_, point.f_82481_, cold ? 2 : 3, cold ? .018 * i : .08 * i, cold ? .013 * i : .06 * i, cold ? .018 * i : .08 * i, cold ? .009 : .05);
            }
        }
        WideBreathTerrain.apply(player, cold);
    }

    /**
     * Beam reach is 48 for the ultimate and 36 for the blast. A candidate is hit when its box
     * centre, projected onto the beam segment, lies within radius plus half its width. For
     * example, a beam from (0,0,0) to (10,0,0) and a centre at (4,1,0) give t = .4 and a gap of 1.
     * With width .6, the blast allows .95 and misses, while the ultimate allows 2.8 and hits for 5
     * instead of 1.
     */
    private static void powerfulBeam(ServerPlayer player, PowerState state, boolean ultimate, boolean hitPulse) {
        Vec3 start = player.m_146892_();
        BlockHitResult hit = clip(player, ultimate ? 48 : 36);
        Vec3 end = hit.m_82450_();
        state.beamEnd = end;
        double damageRadius = ultimate ? 2.5 : 0.65;
        if (true) {
            Vec3 line = end.m_82546_(start);
            double sq = line.m_82556_();
            AABB box = new AABB(start, end).m_82400_(damageRadius);
            for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class, box, e -> canAffect(player, e))) {
                Vec3 point = candidate.m_20191_().m_82399_();
                // t is clamped to the segment, and a near-zero beam length falls back to the start
                // point.
                double t = sq <= .0001 ? 0 : Math.max(0, Math.min(1, point.m_82546_(start).m_82526_(line) / sq));
                Vec3 nearest = start.m_82549_(line.m_82490_(t));
                double allowed = damageRadius + candidate.m_20205_() * .5;
                if (nearest.m_82557_(point) <= allowed * allowed && player.m_142582_(candidate))
                    Pvp26.powerful(player, candidate, ultimate ? 5F : 1F, true, ultimate);
            }
            // During the ultimate, blocks at a block hit are broken on every beam tick.
            if (ultimate && hit.m_6662_() == HitResult.Type.BLOCK)
                destroyUltimateImpact(player, end);
        }
        // Impact particles appear every third tick, and only when the clip hit something.
        if (player.f_19797_ % 3 == 0 && hit.m_6662_() != HitResult.Type.MISS)
            player.m_284548_().m_8767_(ParticleTypes.f_123744_, end.f_82479_, end.f_82480_, end.f_82481_, ultimate ? 15 : 5,
                    damageRadius * .3, damageRadius * .3, damageRadius * .3, .04);
        Rise131Hooks.beamTerrain(player, hit, ultimate, true);
    }

    /**
     * Breaks nothing when m_5833_() holds or the abilities flag f_35938_ is false. Otherwise it
     * scans a 7×7×7 cube for block centres within 2.5 of the impact (2.5² = 6.25) and breaks them
     * nearest first, up to ULTIMATE_BLOCK_BUDGET.
     */
    public static int destroyUltimateImpact(ServerPlayer player, Vec3 impact) {
        ServerLevel level = player.m_284548_();
        if (player.m_5833_() || !player.m_150110_().f_35938_) return 0;
        BlockPos center = BlockPos.m_274446_(impact); List<BlockPos> targets = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-3, -3, -3), center.m_7918_(3, 3, 3)))
            if (Vec3.m_82512_(pos).m_82557_(impact) <= 6.25) targets.add(pos.m_7949_());
        targets.sort(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(impact)));
        int broken = 0;
        for (BlockPos pos : targets) {
            if (broken >= ULTIMATE_BLOCK_BUDGET) break;
            // Skips blocks that are unloaded, outside the m_6857_() bounds or refused by m_7966_.
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_7966_(player, pos)) continue;
            BlockState state = level.m_8055_(pos);
            // Needs a non-air block with no fluid, not m_155947_, and a non-negative m_60800_
            // value. The Forge break event must not return -1, and m_46953_ must succeed.
            if (!state.m_60795_() && state.m_60819_().m_76178_() && !state.m_155947_() && state.m_60800_(level, pos) >= 0
                && ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player, pos) >= 0
                && level.m_46953_(pos, false, player)) broken++;
        }
        return broken;
    }

    public static boolean isInImpactCone(Vec3 impact, float yaw, BlockPos pos) {
        return ClapRectangle26.contains(impact, yaw, pos);
    }

    public static Vec3 impactForward(float yaw) {
        // Converts yaw in degrees to a flat unit vector (-sin, 0, cos). Yaw 0 gives (0,0,1), and
        // yaw 90 gives (-1,0,0).
        double radians = Math.toRadians(yaw); return new Vec3(-Math.sin(radians), 0, Math.cos(radians));
    }

    /**
     * Launches floor blocks around the player's own position (opener) as falling block entities,
     * within the region that ClapRectangle26 accepts. It returns how many were launched, at most
     * 384.
     */
    public static int launchImpactBlocks(ServerPlayer player, Vec3 impact) {
        ServerLevel level = player.m_284548_();
        if (player.m_5833_() || !player.m_150110_().f_35938_) return 0;
        Vec3 opener = player.m_20182_(), forward = impactForward(player.m_146908_());
        // The start block is taken just below the feet, so a player standing on a block scans that
        // block's layer.
        BlockPos start = BlockPos.m_274561_(opener.f_82479_, opener.f_82480_ - .05, opener.f_82481_);
        int ring = (int) Math.ceil(Math.hypot(IMPACT_CONE_LENGTH, IMPACT_CONE_HALF_WIDTH));
        List<BlockPos> floor = new ArrayList<>();
        for (int x = -ring; x <= ring; x++) for (int z = -ring; z <= ring; z++) {
            BlockPos column = start.m_7918_(x, 0, z);
            if (!isInImpactCone(opener, player.m_146908_(), column) || !level.m_46805_(column)) continue;
            // Looks down at most 4 blocks through air for a floor. The result may still be air,
            // and the checks below reject it.
            BlockPos pos = column; for (int i = 0; i < 4 && level.m_8055_(pos).m_60795_(); i++) pos = pos.m_7495_();
            floor.add(pos);
        }
        // Orders blocks by distance along the facing direction, so blocks behind the player
        // (negative values) come first.
        floor.sort(Comparator.comparingDouble(pos -> (pos.m_123341_()+.5-opener.f_82479_)*forward.f_82479_ + (pos.m_123343_()+.5-opener.f_82481_)*forward.f_82481_));
        int launched = 0, perTick = Math.min(floor.size(), 384);
        for (int i = 0; i < perTick; i++) {
            // Picks perTick blocks spread evenly over the sorted list. With 384 or fewer, every
            // index is used. With 768, i = 1 maps to round(767/383) = 2.
            int index = perTick == 1 ? 0 : (int) Math.round(i * (floor.size()-1.0) / (perTick-1));
            BlockPos pos = floor.get(index);
            if (launched >= 384) break;
            if (!level.m_6857_().m_61937_(pos) || !level.m_7966_(player, pos)) continue;
            // Also requires m_60838_ to be true, on top of the same air, fluid and hardness rules
            // used by the destroy methods.
            BlockState state = level.m_8055_(pos); if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_() || state.m_60800_(level, pos) < 0 || !state.m_60838_(level, pos)) continue;
            if (ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player, pos) < 0) continue;
            FallingBlockEntity entity = FallingBlockEntity.m_201971_(level, pos, state);
            // The falling entity was not added; put the block back if it was already removed.
            if (level.m_8791_(entity.m_20148_()) != entity) { if (level.m_8055_(pos).m_60795_()) level.m_46597_(pos, state); continue; }
            // The push is horizontal and points away from the player. A block directly beneath
            // them uses the forward direction instead.
            Vec3 radial = new Vec3(pos.m_123341_()+.5-opener.f_82479_, 0, pos.m_123343_()+.5-opener.f_82481_); double distance = radial.m_82553_(); if (distance < .01) radial = forward;
            // Outward speed grows with distance (.35 + .15d, so 1.85 at 10 blocks). The lift
            // cycles .65, .75, .85, .95 by launch count.
            entity.m_20256_(radial.m_82541_().m_82490_(.35 + distance * .15).m_82520_(0, .65 + (launched % 4) * .10, 0));
            entity.f_19864_ = true; launched++;
        }
        return launched;
    }

    /**
     * Stops the ray one step before the first unloaded block along the look direction, stepping in
     * whole blocks. So a length of 1.8 tests only step 1, and an unloaded step 5 of 36 trims the
     * ray to 4. Fluids are ignored, and a MISS still reports the ray's end point.
     */
    private static BlockHitResult clip(ServerPlayer player, double length) {
        Vec3 start = player.m_146892_(); Vec3 look = player.m_20154_(); double reachable = length;
        for (int i = 1; i <= length; i++) if (!player.m_9236_().m_46805_(BlockPos.m_274446_(start.m_82549_(look.m_82490_(i))))) { reachable = Math.max(0, i - 1); break; }
        return player.m_9236_().m_45547_(new ClipContext(start, start.m_82549_(look.m_82490_(reachable)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    }

    /**
     * Returns the nearest canAffect entity whose box, grown by radius, crosses the ray up to where
     * clip stopped. Because bestDistance starts at the ray length, anything beyond a wall is never
     * chosen.
     */
    private static LivingEntity firstTarget(ServerPlayer player, double length, double radius) {
        Vec3 start = player.m_146892_(); Vec3 end = clip(player, length).m_82450_(); LivingEntity best = null;
        double bestDistance = start.m_82557_(end);
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(radius + 1), e -> canAffect(player, e))) {
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(radius).m_82371_(start, end);
            if (hit.isPresent() && start.m_82557_(hit.get()) < bestDistance) { bestDistance = start.m_82557_(hit.get()); best = candidate; }
        }
        return best;
    }

    private static LivingEntity heldTarget(ServerPlayer player, PowerState state) {
        Entity entity = state.grabbed == null ? null : player.m_284548_().m_8791_(state.grabbed); return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * grabbedId -1 means nothing is held. packet sends this value as is.
     */
    private static void release(PowerState state) { state.grabbed = null; state.grabbedId = -1; state.throwUntil = 0; state.throwAt = 0; }

    /**
     * Replaces the velocity instead of adding to it. The normalized direction is scaled by
     * horizontal, then vertical is added upward. Frozen targets are not moved.
     */
    public static void push(LivingEntity target, Vec3 direction, double horizontal, double vertical) {
        if (target.m_21023_(BriviLia.FROZEN.get())) return;
        target.m_20256_(direction.m_82541_().m_82490_(horizontal).m_82520_(0, vertical, 0)); target.f_19864_ = true;
    }

    private static void impactDebris(ServerPlayer player, Vec3 impact) {
        ServerLevel level = player.m_284548_(); level.m_8767_(ParticleTypes.f_123812_, impact.f_82479_, impact.f_82480_ + .5, impact.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123813_, impact.f_82479_, impact.f_82480_ + .5, impact.f_82481_, 3, .8, .25, .8, 0);
        for (int i = 0; i < 20; i++) {
            // 20 points around a circle, with radii cycling .6, 1.25, 1.9, 2.55.
            double angle = Math.PI * 2 * i / 20, radius = .6 + (i % 4) * .65;
            double x = impact.f_82479_ + Math.cos(angle) * radius, z = impact.f_82481_ + Math.sin(angle) * radius;
            BlockPos pos = BlockPos.m_274561_(x, impact.f_82480_ - .05, z); if (!level.m_46805_(pos)) continue;
            // The particle takes the floor block's look, found up to 4 blocks down. It falls back
            // to Blocks.f_50069_ when the spot is air or fluid.
            int depth=0; while(depth<4&&level.m_8055_(pos).m_60795_()){pos=pos.m_7495_();depth++;} BlockState state = level.m_8055_(pos); if (state.m_60795_() || !state.m_60819_().m_76178_()) state = Blocks.f_50069_.m_49966_();
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state), x, impact.f_82480_ + .15, z, 6, .15, .25, .15, .25);
        }
    }

    private static void sound(ServerPlayer player, SoundEvent event, float volume, float pitch) {
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), event, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Phase 0 is idle, 1 is the rise (u < 40), 2 the hover (u < 100) and 3 the beam (u < 160).
     * remain counts down to the end of the phase, so u = 70 gives phase 2 with remain 30. Every
     * other count is clamped at 0, and the fixed zeros fill the packet's remaining slots.
     */
    static AbilityStatePacket packet(ServerPlayer player, PowerState s) {
        int now = player.f_19797_; int u = s.ultimateStart < 0 ? -1 : now - s.ultimateStart; int phase = u < 0 ? 0 : u < 40 ? 1 : u < 100 ? 2 : u < 160 ? 3 : 0;
        int remain = phase == 1 ? 40 - u : phase == 2 ? 100 - u : phase == 3 ? 160 - u : 0;
        return new AbilityStatePacket(player.m_19879_(), Math.max(0, s.coldUntil - now), Math.max(0, s.breathUntil - now), s.xray, s.grabbedId, phase, remain,
            0, 0, 0, 0, 0, 0, Math.max(0, s.blastUntil - now), 0, Math.max(0, s.punchUntil - now),
            Math.max(0, s.clapUntil - now), Math.max(0, s.throwUntil - now));
    }

    /**
     * Same rules as destroyUltimateImpact on a smaller scale: a 3×3×3 cube, radius 1.5 (2.25
     * squared), and at most 16 blocks.
     */
    static int destroyBlastImpact(ServerPlayer player, Vec3 impact) {
        ServerLevel level = player.m_284548_(); if (player.m_5833_() || !player.m_150110_().f_35938_) return 0;
        BlockPos center = BlockPos.m_274446_(impact); List<BlockPos> targets = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-1, -1, -1), center.m_7918_(1, 1, 1))) if (Vec3.m_82512_(pos).m_82557_(impact) <= 2.25) targets.add(pos.m_7949_());
        targets.sort(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(impact))); int broken = 0;
        for (BlockPos pos : targets) if (broken < 16 && level.m_46805_(pos) && level.m_6857_().m_61937_(pos) && level.m_7966_(player, pos)) {
            BlockState state = level.m_8055_(pos); if (!state.m_60795_() && state.m_60819_().m_76178_() && !state.m_155947_() && state.m_60800_(level, pos) >= 0 && ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player, pos) >= 0 && level.m_46953_(pos, false, player)) broken++; }
        return broken;
    }

    static boolean action(ServerPlayer player, PowerState state, int action) {
        // Code 9 goes to Ultimate26.cast, and every other code goes to ColdHold7.action.
        if (action == 9) return Ultimate26.cast(player);
        return ColdHold7.action(player, state, action);
    }
}
