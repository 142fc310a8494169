package dev.brivilia.clark45.client;

import static dev.brivilia.combo24.CloneCombo40.blend;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.clark45.Clark45;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Pose layer of the Clark transitions, one per player. RIP (64 ticks): the hands come up to the
 * shirt front, tear it open at tick 10, hold it wide with the chest out, then let go. SPIN (42
 * ticks): the whole body turns on the spot by {@link ClarkShapes45#spinAngle}, arms thrown out.
 * Every transform is mixed into the incoming pose by the phase weight.
 */
public final class ClarkPose45 implements IAnimation {
    private final AbstractClientPlayer player;

    /** Right arm, left arm, body, head rotations (x, y, z) and arm bends, for this frame. */
    private final float[] rightArm = new float[3], leftArm = new float[3], body = new float[3], head = new float[3];
    private float rightBend, leftBend, spin, weight;
    private int phase;

    public static long frames;

    public ClarkPose45(AbstractClientPlayer player) {
        this.player = player;
    }

    @Override
    public boolean isActive() {
        int p = Clark45.phase(player);
        return p == Clark45.RIP || p == Clark45.SPIN;
    }

    @Override
    public void setupAnim(float partial) {
        phase = Clark45.phase(player);
        float age = Clark45.age(player, partial);
        clear();
        if (age < 0.0F) return;
        if (phase == Clark45.RIP) rip(age);
        else if (phase == Clark45.SPIN) spin(age);
        frames++;
    }

    private void clear() {
        for (int i = 0; i < 3; i++) rightArm[i] = leftArm[i] = body[i] = head[i] = 0.0F;
        rightBend = leftBend = spin = weight = 0.0F;
    }

    private void rip(float age) {
        float len = Clark45.length(Clark45.RIP);
        weight = ClarkShapes45.smooth(age / 3.0F) * (1.0F - ClarkShapes45.smooth((age - (len - 8.0F)) / 8.0F));
        // Grip: both hands on the shirt front by tick 8.
        float grip = ClarkShapes45.smooth(age / 8.0F);
        // Tear: the hands pull apart between ticks 9 and 13, on the button burst at 10.
        float tear = ClarkShapes45.smooth((age - 9.0F) / 4.0F);
        // Reveal: chest out and chin up toward the flare at 45.
        float reveal = ClarkShapes45.smooth((age - 38.0F) / 7.0F) * (1.0F - ClarkShapes45.smooth((age - 50.0F) / 10.0F));
        float armX = -1.45F * grip + 0.35F * tear;
        float armY = 0.55F * grip - 0.95F * tear;
        float armZ = -0.05F * grip + 0.35F * tear;
        rightArm[0] = armX;
        rightArm[1] = armY;
        rightArm[2] = armZ;
        leftArm[0] = armX;
        leftArm[1] = -armY;
        leftArm[2] = -armZ;
        rightBend = leftBend = -1.25F * grip + 0.55F * tear;
        body[0] = -0.12F * tear - 0.10F * reveal;
        head[0] = 0.25F * grip * (1.0F - tear) - 0.30F * reveal;
    }

    private void spin(float age) {
        float len = Clark45.length(Clark45.SPIN);
        weight = ClarkShapes45.smooth(age / 2.0F) * (1.0F - ClarkShapes45.smooth((age - (len - 4.0F)) / 4.0F));
        spin = (float) Math.toRadians(ClarkShapes45.spinAngle(age));
        // The arms lift out with the spin's speed, which peaks at the midpoint.
        float fling = (float) Math.sin(Math.PI * Math.min(1.0F, Math.max(0.0F, age / len)));
        rightArm[2] = 1.05F * fling;
        leftArm[2] = -1.05F * fling;
        rightArm[0] = leftArm[0] = -0.20F * fling;
        rightBend = leftBend = -0.25F * fling;
        head[0] = 0.15F * fling;
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType kind, float partial, Vec3f previous) {
        if (weight <= 0.0F || (phase != Clark45.RIP && phase != Clark45.SPIN)) return previous;
        float w = weight;
        if (kind == TransformType.BEND) {
            return switch (bone) {
                case "rightArm" -> blend(previous, 0.0F, rightBend, 0.0F, w);
                case "leftArm" -> blend(previous, 0.0F, leftBend, 0.0F, w);
                default -> previous;
            };
        }
        if (kind != TransformType.ROTATION) return previous;
        return switch (bone) {
            // The spin turns the whole model about its vertical axis, added to what is there.
            case "torso" -> phase == Clark45.SPIN
                    ? new Vec3f(previous.getX(), previous.getY() + spin * w, previous.getZ()) : previous;
            case "body" -> blend(previous, body[0], body[1], body[2], w);
            case "head" -> blend(previous, head[0], head[1], head[2], w);
            case "rightArm" -> blend(previous, rightArm[0], rightArm[1], rightArm[2], w);
            case "leftArm" -> blend(previous, leftArm[0], leftArm[1], leftArm[2], w);
            default -> previous;
        };
    }
}
