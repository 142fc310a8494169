// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns the mob's head (and pitch) towards a point for a couple of ticks after each request. */
public class LookControl {
    protected final Mob f_24937_;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int f_186068_;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24950_(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.f_186068_ = 2;
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    /** Whether the pitch levels out each tick before looking. */
    protected boolean m_8106_() { return true; }

    public void m_8128_() {
        if (m_8106_()) f_24937_.m_146926_(0.0F);
        if (f_186068_ > 0) {
            f_186068_--;
            double dx = wantedX - f_24937_.m_20185_();
            double dy = wantedY - f_24937_.m_20188_();
            double dz = wantedZ - f_24937_.m_20189_();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5 || Math.abs(h) > 1.0E-5) {
                float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                float pitch = (float) (-(Math.atan2(dy, h) * (180.0 / Math.PI)));
                f_24937_.f_20885_ = Mth.m_14148_(f_24937_.f_20885_, yaw, yMaxRotSpeed);
                f_24937_.m_146926_(Mth.m_14148_(f_24937_.m_146909_(), pitch, xMaxRotAngle));
            }
        } else {
            f_24937_.f_20885_ = Mth.m_14148_(f_24937_.f_20885_, f_24937_.f_20883_, f_24937_.m_21529_());
        }
        // Clamps the head to within m_8085_ degrees of the body on every tick, unlike Minecraft's
        // LookControl, which clamps it only while the mob's navigation still has a path to follow.
        float rel = Mth.m_14177_(f_24937_.f_20885_ - f_24937_.f_20883_);
        float max = f_24937_.m_8085_();
        if (rel > max) f_24937_.f_20885_ = f_24937_.f_20883_ + max;
        else if (rel < -max) f_24937_.f_20885_ = f_24937_.f_20883_ - max;
    }
}
