package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.client.BlastPose13;
import dev.brivilia.client.ClientPowers;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Laser-blast arm layer: while blasting, adds the clip's arm rotation
 * relative to its LOOP_START frame, faded in over LOOP_FADE ticks and
 * scaled by the blast weight and ARM_SCALE.
 */
final class BlastLife39 implements IAnimation {

    static final float LOOP_START = 10f;  // clip frame used as the rest anchor
    static final float LOOP_FADE  = 4f;   // fade-in length past LOOP_START
    static final float ARM_SCALE  = 0.7f; // scale on the clip's arm motion

    private final AbstractClientPlayer player;
    /**
     * Two samplers of the same clip let the anchor seek stay fixed at LOOP_START without moving
     * the live playhead.
     */
    private final ClipSampler39 clip = new ClipSampler39("laser_blast");
    private final ClipSampler39 hold = new ClipSampler39("laser_blast"); // rest anchor
    private boolean blasting;
    private long start, now;

    BlastLife39(AbstractClientPlayer player) { this.player = player; }

    void update(long gameTime) {
        now = gameTime;
        boolean blast = ClientPowers.getAbilities(player).blastTicks() > 0;
        // start is latched only on the rising edge, so a continuing blast keeps its original start
        // tick.
        if (blast && !blasting) start = gameTime;
        blasting = blast;
    }

    /**
     * The age is in ticks since the blast started, plus the partial tick.
     */
    float age(float pt) { return (now - start) + pt; }

    @Override public boolean isActive() {
        // The layer is active from tick 9 (LOOP_START − 1), one tick before the fade leaves zero.
        return blasting && (now - start) >= (long) LOOP_START - 1;
    }

    @Override public void setupAnim(float tickDelta) {}

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float tickDelta, Vec3f value0) {
        // Only arm rotations are changed; every other bone and transform passes through.
        if (type != TransformType.ROTATION || !("rightArm".equals(bone) || "leftArm".equals(bone))) return value0;
        float ticks = age(tickDelta);
        // Fade in after LOOP_START.
        float f = Anim39.smooth((ticks - LOOP_START) / LOOP_FADE);
        if (f <= 0f) return value0;
        float w = BlastPose13.weight(player, tickDelta) * f * ARM_SCALE;
        // If either seek fails, the incoming pose passes through unchanged.
        if (w < 0.0001f || !hold.seek(LOOP_START) || !clip.seek(ticks)) return value0;
        Vec3f anchor = hold.get(bone, TransformType.ROTATION, value0);
        Vec3f pose = clip.get(bone, TransformType.ROTATION, value0);
        // The delta is taken from the anchor frame, so at LOOP_START it is zero and the result is
        // added on top of value0.
        float rx = ((float) pose.getX() - (float) anchor.getX()) * w;
        float ry = ((float) pose.getY() - (float) anchor.getY()) * w;
        float rz = ((float) pose.getZ() - (float) anchor.getZ()) * w;
        // Only the right arm is sampled, recording pitch (x) and roll (z).
        if ("rightArm".equals(bone)) Anim39.sampleBlast(rx, rz);
        return new Vec3f((float) value0.getX() + rx, (float) value0.getY() + ry, (float) value0.getZ() + rz);
    }
}
