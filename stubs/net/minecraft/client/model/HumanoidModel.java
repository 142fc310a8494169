// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel, written for this mod from its callers; not the real class.
package net.minecraft.client.model;

public class HumanoidModel<T> {
    public static class ArmPose {
    }
}
