// Stand-in for Minecraft's net.minecraft.client.Camera, written for this mod from its callers; not the real class.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Where the frame is seen from: set up from the camera entity each frame, then moved by the camera events. */
public class Camera {
    /** How far a detached (third person) camera sits behind or before the eyes; walls do not pull it in. */
    private static final double DETACHED_DISTANCE = 4.0;

    private boolean initialized;
    private Entity entity;
    private boolean detached;
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** setup: at the entity's eyes, looking its way; a detached camera backs off, a mirrored one looks back. */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.entity = entity;
        this.detached = detached;
        m_90572_(entity.m_5675_(partialTick), entity.m_5686_(partialTick));
        m_90581_(entity.m_20299_(partialTick));
        if (detached) {
            if (mirrored) m_90572_(yRot + 180.0F, -xRot);
            m_90581_(position.m_82520_(-forwards.x() * DETACHED_DISTANCE, -forwards.y() * DETACHED_DISTANCE,
                    -forwards.z() * DETACHED_DISTANCE));
        }
    }

    /** setRotation(yaw, pitch) */
    public void m_90572_(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    /** setPosition */
    public void m_90581_(Vec3 position) {
        this.position = position;
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** pitch */
    public float m_90589_() {
        return xRot;
    }

    /** yaw */
    public float m_90590_() {
        return yRot;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    /** look vector */
    public Vector3f m_253058_() {
        return forwards;
    }

    public Vector3f m_253028_() {
        return up;
    }

    public Vector3f m_252775_() {
        return left;
    }

    public Entity m_90592_() {
        return entity;
    }

    /** isInitialized: set up at least once. */
    public boolean m_90593_() {
        return initialized;
    }

    /** isDetached: third person. */
    public boolean m_90594_() {
        return detached;
    }
}
