// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.player;

/** What a player may do: be hurt, fly, build; and its flying and walking speeds. */
public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float m_35942_() { return flyingSpeed; }
    public void m_35943_(float speed) { this.flyingSpeed = speed; }
    public float m_35947_() { return walkingSpeed; }
    public void m_35948_(float speed) { this.walkingSpeed = speed; }

    @Override
    public String toString() {
        return "Abilities{invulnerable=" + f_35934_ + ", flying=" + f_35935_ + ", mayfly=" + f_35936_
                + ", instabuild=" + f_35937_ + ", mayBuild=" + f_35938_ + ", flyingSpeed=" + flyingSpeed
                + ", walkingSpeed=" + walkingSpeed + "}";
    }
}
