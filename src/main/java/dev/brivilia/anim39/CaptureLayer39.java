/*
 * Passes each bone transform through unchanged while recording the last part, type and value it
 * saw, so ClapLayer39 can read that pose back as its blend base; it is active exactly when its
 * clap layer is.
 */
package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

final class CaptureLayer39 implements IAnimation {
    private final ClapLayer39 clap;
    private String part;
    private TransformType type;
    private float x;
    private float y;
    private float z;

    CaptureLayer39(ClapLayer39 clap) {
        this.clap = clap;
    }

    public boolean isActive() {
        return this.clap.isActive();
    }

    public void setupAnim(float partial) {
    }

    public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f value) {
        this.part = part;
        this.type = type;
        this.x = value.getX().floatValue();
        this.y = value.getY().floatValue();
        this.z = value.getZ().floatValue();
        return value;
    }

    // hands out the captured value once, only for the matching bone and transform
    Vec3f base(String part, TransformType type, Vec3f fallback) {
        if (type == this.type && part.equals(this.part)) {
            // Clearing type means a second lookup returns the fallback until get3DTransform
            // records again.
            this.type = null;
            return new Vec3f(this.x, this.y, this.z);
        }
        return fallback;
    }
}
