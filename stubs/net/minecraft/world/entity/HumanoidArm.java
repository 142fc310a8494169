// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm m_20828_() { return this == LEFT ? RIGHT : LEFT; }
}
