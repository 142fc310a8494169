// Stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block flying or falling as an entity. On landing it is placed back where it lands (when
 * that cell is free), otherwise dropped as an item when dropItem is set; drops can be disabled.
 */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.f_50069_.m_49966_();
    public int time;
    public boolean f_31943_ = true;
    private boolean cancelDrop;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    @SuppressWarnings("unchecked")
    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this((EntityType<FallingBlockEntity>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .m_7745_(new net.minecraft.resources.ResourceLocation("minecraft", "falling_block")), level);
        this.blockState = state;
        m_6034_(x, y, z);
        setOldPosAndRot();
    }

    /** Lifts the block at pos out of the level as a falling block (the cell becomes air). */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, state);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(e);
        return e;
    }

    /** The block will neither be placed nor dropped. */
    public void m_272001_() { this.cancelDrop = true; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        time++;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        if (!m_9236_().f_46443_) {
            if (m_20096_()) {
                land();
                return;
            }
            if (time > 600 || m_20186_() < m_9236_().m_141937_() - 64) {
                if (f_31943_ && !cancelDrop) m_5552_(new ItemStack(blockState.m_60734_()), 0.0F);
                m_146870_();
                return;
            }
        }
        m_20256_(m_20184_().m_82490_(0.98));
    }

    private void land() {
        BlockPos pos = m_20183_();
        m_146870_();
        if (cancelDrop) return;
        BlockState there = m_9236_().m_8055_(pos);
        if (there == null || there.m_60795_()) {
            m_9236_().m_7731_(pos, blockState, 3);
        } else if (f_31943_) {
            m_5552_(new ItemStack(blockState.m_60734_()), 0.0F);
        }
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Time", time);
        tag.m_128379_("DropItem", f_31943_);
        tag.m_128379_("CancelDrop", cancelDrop);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        time = tag.m_128451_("Time");
        f_31943_ = tag.m_128471_("DropItem");
        cancelDrop = tag.m_128471_("CancelDrop");
    }
}
