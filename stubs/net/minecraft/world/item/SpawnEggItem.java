// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An egg that spawns its entity type where it is used. */
public class SpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;

    public SpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor,
                        Properties properties) {
        super(properties);
        this.type = type;
    }

    public EntityType<?> m_43228_(net.minecraft.nbt.CompoundTag tag) {
        return type == null ? null : type.get();
    }

    /** Used on a block: spawns the entity on the face that was clicked, finalised as an egg spawn. */
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        BlockPos pos = ctx.m_8083_().m_121945_(ctx.m_43719_());
        Entity e = m_43228_(ctx.m_43722_().m_41783_()).m_20615_(server);
        if (e == null) return InteractionResult.FAIL;
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        if (e instanceof Mob mob) mob.m_6518_(server, server.m_6436_(pos), MobSpawnType.SPAWN_EGG, null, null);
        server.m_7967_(e);
        if (ctx.m_43723_() == null || !ctx.m_43723_().m_150110_().f_35937_) ctx.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }

    /** Spawns a child of the parent mob's type (a plain spawn here: no breeding in this stand-in). */
    public Optional<Mob> m_43215_(Player player, Mob parent, EntityType<? extends Mob> type, ServerLevel level, Vec3 pos,
                                  ItemStack stack) {
        Mob mob = type.m_20615_(level);
        if (mob == null) return Optional.empty();
        mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        level.m_7967_(mob);
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return Optional.of(mob);
    }
}
