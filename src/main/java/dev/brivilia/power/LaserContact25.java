/*
 * Casts the heat beam from the player's eyes along the look direction, stopping at the nearest
 * block or living entity. It stores the end point on the power state and hands the hit to damage,
 * ignition or block melting.
 */
package dev.brivilia.power;

import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.scorch40.ScorchIgnite40;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeHooks;

/** Heat-beam tracing; the beam only breaks ice and snow blocks. */
public final class LaserContact25 {
    private static final TagKey<net.minecraft.world.level.block.Block> ICE = TagKey.m_203882_(
            Registries.f_256747_, new ResourceLocation("minecraft", "ice"));
    private static final TagKey<net.minecraft.world.level.block.Block> SNOW = TagKey.m_203882_(
            Registries.f_256747_, new ResourceLocation("minecraft", "snow"));

    private LaserContact25() {}

    /**
     * Blocks in the ice or snow tags stop the beam by their outline and are the only ones it can
     * destroy.
     */
    private static boolean meltable(BlockState block) {
        return block.m_204336_(ICE) || block.m_204336_(SNOW);
    }

    /** Traces the heat beam to the nearest living entity or block and applies its effect. */
    static void traceHeat(ServerPlayer player, PowerState state) {
        Vec3 from = player.m_146892_();
        Vec3 look = player.m_20154_();
        double maxDistance = 32.0;
        ServerLevel level = player.m_284548_();
        // The reach stops one block before the first unloaded point along the beam, up to 32; if
        // the point at 5 blocks is unloaded, the reach is 4.
        for (int d = 1; d <= 32; d++) {
            if (!level.m_46805_(BlockPos.m_274446_(from.m_82549_(look.m_82490_(d))))) {
                maxDistance = d - 1; break;
            }
        }
        Vec3 to = from.m_82549_(look.m_82490_(maxDistance));
        BlockHitResult blockHit = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player) {
            // Meltable blocks stop the beam by their full shape rather than their collision shape.
            @Override
            public VoxelShape m_45694_(BlockState block,
                                       BlockGetter world, BlockPos pos) {
                return meltable(block) ? block.m_60808_(world, pos) : super.m_45694_(block, world, pos);
            }
        });
        Vec3 end = blockHit.m_82450_();
        double best = from.m_82557_(end);
        LivingEntity target = null;
        // Searches the beam's box grown by 1, skipping the caster, dead, spectating and unpickable
        // entities, and those riding with the caster.
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class,
                new AABB(from, end).m_82400_(1.0), e -> e != player && e.m_6084_()
                        && !e.m_5833_() && e.m_6087_() && !e.m_20365_(player))) {
            // Each hitbox is padded by 0.15; an eye point inside it hits at distance 0. Only a hit
            // nearer than the current end, compared by squared distance, replaces the target and
            // the end.
            AABB box = candidate.m_20191_().m_82400_(0.15);
            Vec3 hit = box.m_82390_(from) ? from : box.m_82371_(from, end).orElse(null);
            if (hit != null && from.m_82557_(hit) < best) {
                best = from.m_82557_(hit); target = candidate; end = hit;
            }
        }
        state.beamEnd = end;
        // Particles appear every 4 ticks and only when something was hit.
        if (player.f_19797_ % 4 == 0 && (target != null
                || blockHit.m_6662_() != HitResult.Type.MISS))
            level.m_8767_(ParticleTypes.f_175834_, end.f_82479_, end.f_82480_, end.f_82481_,
                    2, .035, .035, .035, .005);
        // A block hit or a miss goes to normalImpact. Damage needs canAffect and no PvP intercept,
        // but the ignition hook runs for any entity hit.
        if (target == null) normalImpact(player, blockHit);
        else {
            if (AdvancedPowers.canAffect(player, target) && !Pvp26.intercept(player, target, end))
                Pvp26.normalLaser(player, target, .5F, true);
            ScorchIgnite40.afterLaserHit(target);
        }
        ScorchIgnite40.heatTick(player, target == null ? blockHit : null);
    }

    public static void normalImpact(ServerPlayer player, BlockHitResult hit) {
        // Needs a block hit and a non-spectator with build permission.
        if (hit.m_6662_() != HitResult.Type.BLOCK || player.m_5833_()
                || !player.m_150110_().f_35938_) return;
        ServerLevel level = player.m_284548_();
        BlockPos pos = hit.m_82425_();
        if (!allowed(player, level, pos)) return;
        BlockState block = level.m_8055_(pos);
        if (!meltable(block)) return;
        // Skips air, blocks holding fluid, block entities and unbreakable blocks (negative
        // hardness), and stops on a cancelled Forge break event; the block is then destroyed
        // without drops.
        if (block.m_60795_() || !block.m_60819_().m_76178_()
                || block.m_155947_() || block.m_60800_(level, pos) < 0) return;
        if (ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player, pos) < 0) return;
        level.m_46953_(pos, false, player);
    }

    private static boolean allowed(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // The position must be loaded, inside build height and the world border, and open to the
        // player's interaction.
        return level.m_46805_(pos) && !level.m_151570_(pos) && level.m_6857_().m_61937_(pos)
                && level.m_7966_(player, pos);
    }
}
