// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.JumpControl, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** A jump request, handed to the mob on the next tick. */
public class JumpControl {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24901_() { jump = true; }

    public void tick() {
        mob.m_6862_(jump);
        jump = false;
    }
}
