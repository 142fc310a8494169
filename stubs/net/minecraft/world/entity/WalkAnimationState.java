// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

/** Limb swing of a living entity: a speed that eases towards the walked distance, and a phase. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Eases the speed towards the target by the factor and advances the phase. */
    public void m_267566_(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public void setSpeed(float speed) { this.speed = speed; }

    public float m_267731_() { return speed; }
    public float m_267756_() { return position; }
    public float m_267711_(float partial) { return speedOld + (speed - speedOld) * partial; }
    public float m_267590_(float partial) { return position - speed * (1.0F - partial); }
}
