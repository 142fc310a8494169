/*
 * Static hooks for power effects, each called with the state it needs. They cover damage immunity
 * by tag or by damage id, and a timed flight-speed override whose window sonicStart opens in
 * PowerState and flightSpeed reads. A bleed counter lives in entity persistent data: markBleeding
 * sets it and bleedingTick runs it down. Block-hit, fan and breath effects edit terrain only where
 * the player may interact.
 */
package dev.brivilia.power;

import dev.brivilia.pvp26.Pvp26;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Rise131Hooks {
    private Rise131Hooks() {}

    /**
     * True when the source has the bypass tag, or when its id string contains explosion, sonic,
     * fireworks or badrespawnpoint in any letter case; the surrounding .* lets a match occur
     * anywhere in the id.
     */
    public static boolean isImmuneAttack(DamageSource source, TagKey<DamageType> bypassTag) {
        if (source.m_269533_(bypassTag)) return true;
        return source.m_19385_().matches("(?i).*(explosion|sonic|fireworks|badrespawnpoint).*");
    }

    /**
     * Gives 0.26 in place of a positive speed only while the boost window is still ahead of the
     * player's tick counter and the ability flag is set; zero and negative speeds pass through
     * unchanged.
     */
    public static float flightSpeed(float witnessSpeed, PowerState powerState, ServerPlayer player) {
        return !(witnessSpeed <= 0.0F) && powerState.sonicBoostUntil > player.f_19797_
                && player.m_150110_().f_35935_ ? 0.26F : witnessSpeed;
    }

    /**
     * Opens a 200-tick window for flightSpeed; success is returned untouched so this can wrap the
     * original start result.
     */
    public static boolean sonicStart(boolean success, ServerPlayer player, PowerState powerState) {
        if (success && player.m_150110_().f_35935_) {
            powerState.sonicBoostUntil = player.f_19797_ + 200;
        }
        return success;
    }

    /**
     * A repeat call restarts the counter at 101 rather than adding to it.
     */
    public static void markBleeding(LivingEntity entity) {
        if (!entity.m_6084_()) return;
        CompoundTag persistentData = entity.getPersistentData();
        persistentData.m_128405_("sr_bleed_remaining", 101);
    }

    /**
     * Lowers the counter by one per call and hurts when the value before lowering is a multiple of
     * 20; from 101 that is 100, 80, 60, 40 and 20, so five hits of 1.5 land, one every 20 calls.
     */
    public static void bleedingTick(LivingEntity entity) {
        if (entity.m_9236_().f_46443_) return;
        CompoundTag persistentData = entity.getPersistentData();
        int remaining = persistentData.m_128451_("sr_bleed_remaining");
        if (remaining <= 0) return;
        persistentData.m_128405_("sr_bleed_remaining", remaining - 1);
        if (remaining % 20 != 0) return;
        // clapFan skips targets whose f_19802_ is positive, and this zeroes it right before each
        // bleed hit.
        entity.f_19802_ = 0;
        Pvp26.bleedHurt(entity, entity.m_269291_().m_269425_(), 1.5F);
    }

    public static void igniteTarget(LivingEntity target, boolean pointBlank) {
        if (pointBlank) target.m_20254_(4);
    }

    public static void igniteImpact(ServerPlayer player, BlockHitResult hit) {
        if (hit.m_6662_() != HitResult.Type.BLOCK || player.m_5833_()) return;
        // Uses the neighbour on the struck face, so the block goes against the surface rather than
        // into it.
        BlockPos firePos = hit.m_82425_().m_121945_(hit.m_82434_());
        ServerLevel level = player.m_284548_();
        if (!level.m_7966_(player, firePos) || !level.m_8055_(firePos).m_60795_()) return;
        level.m_46597_(firePos, Blocks.f_50083_.m_49966_());
    }

    public static void beamTerrain(ServerPlayer player, BlockHitResult hit, boolean punching, boolean terrainDestruction) {
        if (hit.m_6662_() != HitResult.Type.BLOCK) return;
        // The blast only applies to non-punching hits with terrain destruction on; ignition below
        // runs for any block hit.
        if (!punching && terrainDestruction) {
            AdvancedPowers.destroyBlastImpact(player, hit.m_82450_());
        }
        igniteImpact(player, hit);
    }

    public static void clapFan(ServerPlayer player) {
        Level level = player.m_9236_();
        Vec3 origin = player.m_20182_();
        Vec3 forward = AdvancedPowers.impactForward(player.m_146908_());
        AABB bounds = player.m_20191_().m_82377_(30.0, 4.0, 30.0);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, bounds, Predicate.not(Predicate.isEqual(null)));
        for (LivingEntity target : targets) {
            if (!AdvancedPowers.canAffect(player, target) || target.f_19802_ > 0) continue;
            Vec3 delta = target.m_20182_().m_82546_(origin);
            double forwardDistance = delta.m_82526_(forward);
            if (forwardDistance < 0.25 || forwardDistance > 30.0) continue;
            // The fan widens linearly from 0.5 at the player to 4.0 at 30 blocks ahead; a target
            // 15 blocks ahead may be 0.5 + 3.5 * 15 / 30 = 2.25 to the side. right is forward
            // turned a quarter turn horizontally, so the side distance ignores height.
            Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
            double sideDistance = Math.abs(delta.f_82479_ * right.f_82479_ + delta.f_82481_ * right.f_82481_);
            double allowedWidth = 0.5 + 3.5 * forwardDistance / 30.0;
            if (sideDistance > allowedWidth || Math.abs(delta.f_82480_) > 4.0) continue;
            if (!player.m_142582_(target)) continue;
            if (!Pvp26.discreteHurt(target, player.m_269291_().m_269075_(player), 30.0F)) continue;
            AdvancedPowers.push(target, forward, 3.5, 1.2);
        }
    }

    public static void breathTerrain(ServerPlayer player, boolean short_) {
        // Acts on every fourth tick only.
        if (player.f_19797_ % 4 != 0) return;
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 view = player.m_20154_();
        // Walks one block per step along the view from the eye, 10 steps when short_ and 22
        // otherwise; air is passed, while a denied position or any other non-air block ends the
        // sweep.
        for (int step = 1; step <= (short_ ? 10 : 22); step++) {
            BlockPos pos = BlockPos.m_274446_(eye.m_82549_(view.m_82490_(step)));
            BlockState state = level.m_8055_(pos);
            if (!level.m_7966_(player, pos)) return;
            if (state.m_60713_(Blocks.f_50083_)) {
                level.m_46597_(pos, Blocks.f_50016_.m_49966_());
            } else if (short_ && state.m_60713_(Blocks.f_49990_)) {
                level.m_46597_(pos, Blocks.f_50126_.m_49966_());
            } else if (!state.m_60795_()) {
                return;
            }
        }
    }
}
