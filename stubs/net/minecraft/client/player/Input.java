// Stand-in for Minecraft's net.minecraft.client.player.Input, written for this mod from its callers; not the real class.
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** The local player's movement input for this tick, read from the movement key mappings. */
public class Input {
    /** leftImpulse (+1 left, -1 right) */
    public float f_108566_;
    /** forwardImpulse (+1 forward, -1 back) */
    public float f_108567_;
    /** up, down, left, right keys */
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    /** jumping */
    public boolean f_108572_;
    /** shiftKeyDown */
    public boolean f_108573_;

    /** Reads the keys; sneaking walks at the given fraction of speed. */
    public void tick(Options options, boolean slow, float sneakFactor) {
        f_108568_ = options.keyUp.m_90857_();
        f_108569_ = options.keyDown.m_90857_();
        f_108570_ = options.f_92086_.m_90857_();
        f_108571_ = options.f_92088_.m_90857_();
        f_108567_ = f_108568_ == f_108569_ ? 0.0F : f_108568_ ? 1.0F : -1.0F;
        f_108566_ = f_108570_ == f_108571_ ? 0.0F : f_108570_ ? 1.0F : -1.0F;
        f_108572_ = options.f_92089_.m_90857_();
        f_108573_ = options.f_92090_.m_90857_();
        if (slow) {
            f_108566_ *= sneakFactor;
            f_108567_ *= sneakFactor;
        }
    }
}
