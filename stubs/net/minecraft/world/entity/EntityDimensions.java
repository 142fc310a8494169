// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

/** Width and height of an entity's box. */
public class EntityDimensions {
    public final float f_20377_;
    public final float f_20378_;

    public EntityDimensions(float width, float height) {
        this.f_20377_ = width;
        this.f_20378_ = height;
    }

    public static EntityDimensions m_20395_(float width, float height) {
        return new EntityDimensions(width, height);
    }

    @Override
    public String toString() {
        return "EntityDimensions w=" + f_20377_ + ", h=" + f_20378_;
    }
}
