// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor, written for this mod from its callers; not the real class.
package net.minecraft.network.syncher;

/** The id of a synced entity value. */
public class EntityDataAccessor<T> {
    private final int id;

    public EntityDataAccessor(int id) {
        this.id = id;
    }

    public int m_135015_() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityDataAccessor<?> a && a.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "<entity data: " + id + ">";
    }
}
