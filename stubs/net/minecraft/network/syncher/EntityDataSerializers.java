// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers, written for this mod from its callers; not the real class.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    /** byte */
    public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>() { };
    /** int */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() { };
    /** float */
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() { };
    /** boolean */
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() { };
    /** long */
    public static final EntityDataSerializer<Long> f_244073_ = new EntityDataSerializer<>() { };
}
