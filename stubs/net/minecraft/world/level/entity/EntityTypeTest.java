// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest, written for this mod from its callers; not the real class.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    /** A test that passes entities of the given class. */
    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T m_141992_(B value) {
                return type.isInstance(value) ? type.cast(value) : null;
            }
        };
    }

    /** The value as T, or null when it isn't one. */
    T m_141992_(B value);
}
