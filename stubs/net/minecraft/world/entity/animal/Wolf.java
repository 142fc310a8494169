// Stand-in for Minecraft's net.minecraft.world.entity.animal.Wolf, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Wolf extends Animal implements net.minecraft.world.entity.NeutralMob, net.minecraft.world.entity.OwnableEntity {
    public Wolf(net.minecraft.world.entity.EntityType<? extends Wolf> type, net.minecraft.world.level.Level level) { super(type, level); }
    /** Wolves are not tamed here: no owner. */
    @Override
    public net.minecraft.world.entity.LivingEntity m_269323_() { return null; }
}
