// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.BodyRotationControl, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/** Keeps a mob's body under its head: it follows the yaw while moving, the head when it turns far. */
public class BodyRotationControl {
    private final Mob mob;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void m_8121_() {
        double dx = mob.m_20185_() - mob.f_19854_;
        double dz = mob.m_20189_() - mob.f_19856_;
        if (dx * dx + dz * dz > 2.5E-7) {
            mob.f_20883_ = mob.m_146908_();
        } else {
            float rel = Mth.m_14177_(mob.f_20885_ - mob.f_20883_);
            float max = 50.0F;
            if (Math.abs(rel) > max) mob.f_20883_ = mob.f_20885_ - Math.signum(rel) * max;
        }
        float rel = Mth.m_14177_(mob.f_20885_ - mob.f_20883_);
        float max = mob.m_8085_();
        if (rel > max) mob.f_20885_ = mob.f_20883_ + max;
        else if (rel < -max) mob.f_20885_ = mob.f_20883_ - max;
    }
}
