// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An item lying in the world: falls, slides, is picked up by a player touching it, despawns after 5 minutes. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;

    @SuppressWarnings("unchecked")
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(itemType(), level);
        m_6034_(x, y, z);
        setOldPosAndRot();
        this.item = stack;
        m_146922_(f_19796_.m_188501_() * 360.0F);
        m_20334_(f_19796_.m_188500_() * 0.2 - 0.1, 0.2, f_19796_.m_188500_() * 0.2 - 0.1);
    }

    @SuppressWarnings("unchecked")
    private static EntityType<ItemEntity> itemType() {
        return (EntityType<ItemEntity>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .m_7745_(new net.minecraft.resources.ResourceLocation("minecraft", "item"));
    }

    public ItemStack m_32055_() { return item; }
    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }
    public void setThrower(UUID thrower) { this.thrower = thrower; }

    @Override
    public void m_8119_() {
        if (!item.m_41619_() && item.m_41720_().onEntityItemUpdate(item, this)) return;
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (pickupDelay > 0) pickupDelay--;
        Vec3 v = m_20184_();
        if (!m_20068_()) m_20256_(v.m_82520_(0.0, -0.04, 0.0));
        m_6478_(MoverType.SELF, m_20184_());
        // Minecraft takes ground friction from the block below (0.6 for most, higher on ice); this
        // stub always uses 0.6, so items slide as on stone.
        float friction = m_20096_() ? 0.6F * 0.98F : 0.98F;
        Vec3 m = m_20184_();
        m_20334_(m.f_82479_ * friction, m.f_82480_ * 0.98, m.f_82481_ * friction);
        if (m_20096_() && m_20184_().f_82480_ < 0.0) m_20334_(m_20184_().f_82479_, m_20184_().f_82480_ * -0.5, m_20184_().f_82481_);
        // Unlike Minecraft, this stub never merges nearby stacks of the same item into one entity.
        if (!m_9236_().f_46443_) {
            if (pickupDelay == 0) {
                for (Player p : m_9236_().m_6907_()) {
                    if (p.m_6084_() && !p.m_5833_() && p.m_20191_().m_82400_(1.0).m_82381_(m_20191_())) {
                        if (p.m_150109_().m_36054_(item)) {
                            m_146870_();
                            return;
                        }
                    }
                }
            }
            if (++age >= 6000) m_146870_();
        }
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128441_("Thrower")) thrower = tag.m_128342_("Thrower");
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}
