/*
 * Plays the thunderclap clip on one player, timed by Solar26Client.clapAge. update runs per tick,
 * easing a ground factor in thirds and starting a cancel when the clap age turns negative after a
 * pose was shown. get3DTransform reads the same fields: it blends the clip over the captured base
 * pose, steers the head from the player's view angles, and during a cancel holds heldAge while
 * scaling the blend to nothing over CANCEL_TICKS.
 */
package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.solar26.Solar26Client;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

final class ClapLayer39 implements IAnimation {
    static final float END = 20.0F;
    static final float FADE_IN = 2.0F;
    static final float FADE_OUT = 3.0F;
    static final float CANCEL_TICKS = 3.0F;
    static final float NOD = 0.08F;
    static final float NOD_START = 6.5F;
    static final float NOD_PEAK = 8.5F;
    static final float NOD_END = 12.5F;
    static final float CROUCH_OFFSET = 0.125F;
    static final float GROUND_STEP = 0.33333334F;
    private final AbstractClientPlayer player;
    private final ClipSampler39 clip = new ClipSampler39("thunderclap");
    /**
     * Set from outside; when null the incoming value is used as the blend base.
     */
    CaptureLayer39 capture;
    private float ground = 1.0F;
    private float oldGround = 1.0F;
    /**
     * -1 marks no clap in progress; lastShownAge is the last age actually drawn, and cancel needs
     * it non-negative.
     */
    private float lastAge = -1.0F;
    private float lastShownAge = -1.0F;
    private boolean cancelling;
    private float heldAge;
    private long cancelStart;

    ClapLayer39(AbstractClientPlayer player) {
        this.player = player;
    }

    void update() {
        boolean grounded = this.player.m_20096_() && !ClientPowers.get(this.player).flying();
        this.oldGround = this.ground;
        this.ground = grounded ? Math.min(1.0f, this.ground + GROUND_STEP) : Math.max(0.0f, this.ground - GROUND_STEP);
        long now = this.player.m_9236_().m_46467_();
        float age = this.age(0.0f);
        if (age >= 0.0f) {
            // A smaller age than last tick means a new clap began, so the shown-age record from
            // the old one is dropped.
            if (age < this.lastAge) {
                this.lastShownAge = -1.0f;
            }
            this.lastAge = age;
            this.cancelling = false;
        } else {
            this.cancel(now);
            if (this.cancelling && now - this.cancelStart >= 3L) {
                this.cancelling = false;
            }
        }
    }

    private void cancel(long now) {
        // Starts only once per interrupted clap: it needs an in-window previous age and a drawn
        // pose, and resetting both fields below stops repeat calls from restarting the hold.
        if (!this.cancelling && this.lastAge >= 0.0f && this.lastAge < 23.0f && this.lastShownAge >= 0.0f) {
            this.cancelling = true;
            this.cancelStart = now;
            this.heldAge = this.lastShownAge;
            ++Anim39.clapCancels;
        }
        this.lastAge = -1.0f;
        this.lastShownAge = -1.0f;
    }

    float ground(float partial) {
        return Anim39.smooth(Mth.m_14179_(partial, this.oldGround, this.ground));
    }

    static boolean lowerBody(String part) {
        return "body".equals(part) || "rightLeg".equals(part) || "leftLeg".equals(part);
    }

    float age(float partial) {
        return Solar26Client.clapAge(this.player, partial);
    }

    /**
     * Fades in over 0..2, holds 1 through 20 and fades out until 23, which is END + FADE_OUT.
     * Example: age 21.5 gives 1 - smooth(0.5).
     */
    static float weight(float age) {
        if (age < 0.0f || age >= 23.0f) {
            return 0.0f;
        }
        if (age < FADE_IN) {
            return Anim39.smooth(age / FADE_IN);
        }
        if (age <= END) {
            return 1.0f;
        }
        return 1.0f - Anim39.smooth((age - END) / FADE_OUT);
    }

    /**
     * Zero outside 6.5..12.5; rises to NOD over 2 ticks up to 8.5, then falls over 4 ticks.
     */
    static float nod(float age) {
        if (age <= NOD_START || age >= NOD_END) {
            return 0.0f;
        }
        if (age < NOD_PEAK) {
            return NOD * Anim39.smooth((age - NOD_START) / 2.0f);
        }
        return NOD * (1.0f - Anim39.smooth((age - NOD_PEAK) / 4.0f));
    }

    public boolean isActive() {
        float age = this.age(0.0f);
        // Cancelling and a recorded in-window lastAge keep the layer active so the held fade still
        // renders.
        return age > -1.0f && age < 23.0f || this.cancelling || this.lastAge >= 0.0f && this.lastAge < 23.0f;
    }

    public void setupAnim(float partial) {
    }

    public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f value) {
        float scale = 1.0f;
        float age = this.age(partial);
        if (age < 0.0f || age >= 23.0f) {
            if (age < 0.0f) {
                this.cancel(this.player.m_9236_().m_46467_());
            }
            if (!this.cancelling) {
                return value;
            }
            // a cancelled clap holds its last shown pose while fading out
            age = this.heldAge;
            // Example: 1.5 ticks after the cancel, scale is 1 - smooth(0.5).
            scale = 1.0f - Anim39.smooth(((float)(this.player.m_9236_().m_46467_() - this.cancelStart) + partial) / CANCEL_TICKS);
            if (scale <= 0.0f) {
                return value;
            }
        } else {
            this.lastShownAge = age;
        }
        if (!this.clip.seek(age)) {
            return value;
        }
        Vec3f base = this.capture == null ? value : this.capture.base(part, type, value);
        float weight = ClapLayer39.weight(age) * scale;
        if ("head".equals(part)) {
            if (type == TransformType.POSITION) {
                // Head position shrinks toward zero as the clap weight grows.
                return new Vec3f(base.getX().floatValue() * (1.0f - weight), base.getY().floatValue() * (1.0f - weight), base.getZ().floatValue() * (1.0f - weight));
            }
            if (type != TransformType.ROTATION) {
                return value;
            }
            // Head pitch follows the player's interpolated view, converted to radians, plus the
            // clip's body pitch scaled by weight and ground, plus the nod, clamped to ±1.6.
            float down = this.clip.get("body", TransformType.ROTATION, Vec3f.ZERO).getX().floatValue() * ClapLayer39.weight(age) * this.ground(partial);
            float pitch = Mth.m_14179_(partial, this.player.f_19860_, this.player.m_146909_()) * 0.017453292f + down + ClapLayer39.nod(age);
            float yaw = Mth.m_14177_(Mth.m_14189_(partial, this.player.f_20886_, this.player.f_20885_) - Mth.m_14189_(partial, this.player.f_20884_, this.player.f_20883_)) * 0.017453292f;
            Vec3f held = new Vec3f(Mth.m_14036_(pitch, -1.6f, 1.6f), yaw, 0.0f);
            return scale >= 1.0f ? held : ClapLayer39.lerp(base, held, scale);
        }
        if ("body".equals(part) && type == TransformType.ROTATION) {
            // Only body rotation is reported to Anim39.sampleClap.
            Anim39.sampleClap(this, age, weight);
        }
        // Body and legs are scaled by ground, so the lower-body pose eases out while the grounded
        // check in update fails.
        float partWeight = weight * (ClapLayer39.lowerBody(part) ? this.ground(partial) : 1.0f);
        Vec3f clapValue = this.clip.get(part, type, base);
        // When player.m_6047_() holds, the body position Y is raised by CROUCH_OFFSET on top of
        // the clip.
        if ("body".equals(part) && type == TransformType.POSITION && this.player.m_6047_()) {
            clapValue = new Vec3f(clapValue.getX().floatValue(), clapValue.getY().floatValue() + CROUCH_OFFSET, clapValue.getZ().floatValue());
        }
        return partWeight >= 1.0f ? clapValue : ClapLayer39.lerp(base, clapValue, partWeight);
    }

    static Vec3f lerp(Vec3f from, Vec3f to, float weight) {
        return new Vec3f(Mth.m_14179_(weight, from.getX().floatValue(), to.getX().floatValue()), Mth.m_14179_(weight, from.getY().floatValue(), to.getY().floatValue()), Mth.m_14179_(weight, from.getZ().floatValue(), to.getZ().floatValue()));
    }

    /**
     * Reads the clip at whatever age it was last seeked to: half the right-minus-left arm Y
     * rotation, in degrees.
     */
    float armSpread() {
        float right = this.clip.get("rightArm", TransformType.ROTATION, Vec3f.ZERO).getY().floatValue();
        float left = this.clip.get("leftArm", TransformType.ROTATION, Vec3f.ZERO).getY().floatValue();
        return 0.5f * (right - left) * 57.295776f;
    }
}
