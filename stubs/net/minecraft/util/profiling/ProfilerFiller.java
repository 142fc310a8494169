// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller, written for this mod from its callers; not the real class.
package net.minecraft.util.profiling;

/** Profiler sections. The stand-in's profiler records nothing. */
public interface ProfilerFiller {
    /** The profiler that records nothing. */
    ProfilerFiller INACTIVE = new ProfilerFiller() {
    };

    /** startTick. */
    default void m_7242_() {
    }

    /** endTick. */
    default void m_7241_() {
    }

    /** push(section). */
    default void m_6180_(String name) {
    }

    /** pop. */
    default void m_7238_() {
    }
}
