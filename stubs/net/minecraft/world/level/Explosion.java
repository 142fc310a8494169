// Stand-in for Minecraft's net.minecraft.world.level.Explosion, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * One explosion. {@link #m_46061_()} finds the blocks it breaks (rays from the centre losing
 * strength through resistant blocks) and hits the entities in reach (after ExplosionEvent.Detonate);
 * {@link #m_46075_(boolean)} breaks the blocks, plays the sound and sets fire if asked.
 */
public class Explosion {
    private static final SoundEvent EXPLODE = SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.generic.explode"));

    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction interaction;
    private final RandomSource random = RandomSource.m_216327_();
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
                     BlockInteraction interaction) {
        this(level, source, null, null, x, y, z, radius, fire, interaction);
    }

    /**
     * The calculator argument is ignored in this stub, so block resistance at 116 always comes
     * from the block's own properties; in Minecraft the calculator decides each block's resistance
     * and whether it may explode.
     */
    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.m_269111_().m_269036_(source, source);
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.interaction = interaction;
    }

    /** Whether the explosion changes blocks. */
    public boolean m_254884_() {
        return interaction != BlockInteraction.KEEP;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    /** Share (0..1) of sample points in the entity's box that a straight line from the centre reaches. */
    public static float m_46064_(Vec3 center, Entity entity) {
        AABB box = entity.m_20191_();
        double sx = 1.0 / ((box.f_82291_ - box.f_82288_) * 2.0 + 1.0);
        double sy = 1.0 / ((box.f_82292_ - box.f_82289_) * 2.0 + 1.0);
        double sz = 1.0 / ((box.f_82293_ - box.f_82290_) * 2.0 + 1.0);
        if (sx < 0 || sy < 0 || sz < 0) return 0.0F;
        int seen = 0, total = 0;
        for (double a = 0; a <= 1.0; a += sx) {
            for (double b = 0; b <= 1.0; b += sy) {
                for (double c = 0; c <= 1.0; c += sz) {
                    Vec3 p = new Vec3(box.f_82288_ + (box.f_82291_ - box.f_82288_) * a,
                            box.f_82289_ + (box.f_82292_ - box.f_82289_) * b,
                            box.f_82290_ + (box.f_82293_ - box.f_82290_) * c);
                    if (entity.m_9236_().m_45547_(new ClipContext(p, center, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, entity)).m_6662_() == HitResult.Type.MISS) {
                        seen++;
                    }
                    total++;
                }
            }
        }
        return total == 0 ? 0.0F : (float) seen / total;
    }

    /** Finds the blocks to break and hits the entities in reach. */
    public void m_46061_() {
        Set<BlockPos> found = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0 * 2.0 - 1.0, dy = j / 15.0 * 2.0 - 1.0, dz = k / 15.0 * 2.0 - 1.0;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= len;
                    dy /= len;
                    dz /= len;
                    float power = radius * (0.7F + random.m_188501_() * 0.6F);
                    double px = x, py = y, pz = z;
                    for (; power > 0.0F; power -= 0.225F) {
                        BlockPos pos = BlockPos.m_274561_(px, py, pz);
                        if (level.m_151570_(pos)) break;
                        BlockState state = level.m_8055_(pos);
                        if (!state.m_60795_() || !state.m_60819_().m_76178_()) {
                            float resistance = Math.max(state.m_60734_().properties().resistance,
                                    state.m_60819_().m_76178_() ? 0.0F : 100.0F);
                            power -= (resistance + 0.3F) * 0.3F;
                        }
                        if (power > 0.0F && !state.m_60795_()) found.add(pos);
                        px += dx * 0.3;
                        py += dy * 0.3;
                        pz += dz * 0.3;
                    }
                }
            }
        }
        toBlow.addAll(found);

        double reach = radius * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        // Only removed entities are left out here; Minecraft also skips entities whose
        // ignoreExplosion() returns true.
        List<Entity> hit = level.m_6249_(source, box, e -> !e.m_213877_());
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit, toBlow));
        Vec3 center = center();
        for (Entity e : hit) {
            double dist = Math.sqrt(e.m_20182_().m_82557_(center)) / reach;
            if (dist > 1.0) continue;
            // Eye height is used for every entity in this stub, while Minecraft takes the plain y
            // of primed TNT.
            Vec3 dir = new Vec3(e.m_20185_() - x, e.m_20188_() - y, e.m_20189_() - z);
            if (dir.m_82553_() == 0.0) continue;
            dir = dir.m_82541_();
            double impact = (1.0 - dist) * m_46064_(center, e);
            e.m_6469_(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            // Knockback is added unreduced in this stub; Minecraft lowers it for living entities
            // by their blast protection.
            e.m_20256_(e.m_20184_().m_82549_(dir.m_82490_(impact)));
        }
    }

    /** Breaks the found blocks (drops: all for DESTROY, one in radius for DESTROY_WITH_DECAY), sound, fire. */
    public void m_46075_(boolean spawnParticles) {
        // spawnParticles is ignored and no explosion particles appear, unlike Minecraft.
        level.m_6263_(null, x, y, z, EXPLODE, SoundSource.BLOCKS, 4.0F, 0.7F + random.m_188501_() * 0.2F);
        if (interaction == BlockInteraction.DESTROY || interaction == BlockInteraction.DESTROY_WITH_DECAY) {
            boolean drops = level.m_46469_().m_46207_(GameRules.DO_TILE_DROPS);
            for (BlockPos pos : toBlow) {
                if (level.m_8055_(pos).m_60795_()) continue;
                boolean drop = drops && (interaction == BlockInteraction.DESTROY || random.m_188501_() < 1.0F / radius);
                level.m_46953_(pos, drop, source);
            }
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (random.m_188503_(3) == 0 && level.m_8055_(pos).m_60795_()
                        && level.m_8055_(pos.m_7495_()).m_60838_(level, pos.m_7495_())) {
                    level.m_46597_(pos, Blocks.f_50083_.m_49966_());
                }
            }
        }
    }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}
