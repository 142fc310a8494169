/*
 * Drives two breath poses, ice_breath and super_breath, on one player's torso and arms. update
 * runs each game tick: mode picks the active power, allowed vetoes clashing states, and the result
 * sets each clip's on flag, start tick and fade weight. get3DTransform then seeks every visible
 * clip to its looped age, blends it over the incoming pose, and reports the strongest clip's torso
 * and right-arm pitch to Anim39.
 */
package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.ColdInput7;
import dev.brivilia.client.HeroInput9;
import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.punch24.Punch24Client;
import dev.brivilia.uplift37.Uplift37Client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

final class BreathLayer40 implements IAnimation {
    static final float FADE_IN_TICKS = 4.0F;
    static final float FADE_OUT_TICKS = 7.0F;
    static final String[] CLIPS = new String[]{"ice_breath", "super_breath"};
    private final AbstractClientPlayer player;
    private final ClipSampler39[] clips = new ClipSampler39[]{new ClipSampler39(CLIPS[0]), new ClipSampler39(CLIPS[1])};
    /**
     * Index 0 is ice_breath, driven by mode 2; index 1 is super_breath, driven by mode 1.
     * oldWeight keeps last tick's value for interpolation.
     */
    private final float[] weight = new float[2];
    private final float[] oldWeight = new float[2];
    private final boolean[] on = new boolean[2];
    private final long[] start = new long[2];
    private long now;

    BreathLayer40(AbstractClientPlayer player) {
        this.player = player;
    }

    /**
     * Cold wins over super breath. Example: receivedAt 100, world time 110, coldTicks 5,
     * superBreathTicks 20 gives age 10; 5 > 10 fails and 20 > 10 holds, so the mode is 1.
     */
    static int mode(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientPowers.AbilityState abilityState = ClientPowers.getAbilities(player);
        if (minecraft.f_91073_ != player.m_9236_() || !player.m_6084_() || player.m_213877_() || !ClientPowers.suited(player) || abilityState.ultimatePhase() != 0) {
            return 0;
        }
        long age = Math.max(0L, player.m_9236_().m_46467_() - abilityState.receivedAt());
        int mode = abilityState.coldTicks() > age ? 2 : abilityState.superBreathTicks() > age ? 1 : 0;
        // Only for minecraft.f_91074_ is the mode also dropped while f_91080_ is non-null,
        // m_91104_() holds, or the chosen mode's key check fails; other players rely on the timers
        // alone.
        if (player == minecraft.f_91074_) {
            if (minecraft.f_91080_ != null || minecraft.m_91104_()) {
                return 0;
            }
            if (mode == 2 && !ColdInput7.coldKeyAllowed()) {
                return 0;
            }
            if (mode == 1 && !ClientEvents.BREATH.m_90857_()) {
                return 0;
            }
        }
        return mode;
    }

    static boolean allowed(AbstractClientPlayer player) {
        if (!ClientPowers.suited(player) || !player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_5803_() || player.m_6069_() || player.m_21255_() || player.m_6047_()) {
            return false;
        }
        ClientPowers.AbilityState state = ClientPowers.getAbilities(player);
        if (state.ultimatePhase() != 0 || state.punchTicks() > 0 || state.clapTicks() > 0 || state.throwTicks() > 0 || state.grabbedEntityId() >= 0) {
            return false;
        }
        return !Combo24Client.active(player) && !Uplift37Client.active(player) && Punch24Client.poseMode(player.m_19879_()) == 0 && HeroInput9.phase(player) == 0;
    }

    void update(long gameTime) {
        this.now = gameTime;
        int mode = BreathLayer40.mode(this.player);
        boolean ok = mode != 0 && BreathLayer40.allowed(this.player);
        // Weight rises 0.25 per tick, full after 4 ticks, and falls 1/7 per tick, empty after 7,
        // matching FADE_IN_TICKS and FADE_OUT_TICKS.
        for (int i = 0; i < 2; ++i) {
            boolean want = ok && mode == (i == 0 ? 2 : 1);
            // The start tick resets only from a fully faded clip, so wanting it again mid fade-out
            // resumes the clip rather than restarting it.
            if (want && !this.on[i] && this.weight[i] <= 0.0f) {
                this.start[i] = gameTime;
                ++Anim39.breathStarts;
            }
            this.on[i] = want;
            this.oldWeight[i] = this.weight[i];
            this.weight[i] = want ? Math.min(1.0f, this.weight[i] + 0.25f) : Math.max(0.0f, this.weight[i] - 0.14285715f);
        }
    }

    boolean on(int index) {
        return this.on[index];
    }

    /**
     * Example: start 100, now 160 gives 60, wrapped to 16 + 44 % 40 = 20; age 56 stays 56 and 57
     * wraps to 17.
     */
    float age(int index, float partial) {
        long age = Math.max(0L, this.now - this.start[index]);
        // after a 16-tick settle the clip loops over a 40-tick period
        if (age > 56L) {
            age = 16L + (age - 16L) % 40L;
        }
        return (float)age + partial;
    }

    float weight(int index, float partial) {
        return Anim39.smooth(Mth.m_14179_(partial, this.oldWeight[index], this.weight[index]));
    }

    /**
     * Previous weights count too, so the tick a weight reaches zero still renders its last
     * interpolated fade.
     */
    public boolean isActive() {
        return this.weight[0] > 0.0f || this.oldWeight[0] > 0.0f || this.weight[1] > 0.0f || this.oldWeight[1] > 0.0f;
    }

    public void setupAnim(float partial) {
    }

    public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f value) {
        boolean effectArm;
        boolean body = "torso".equals(part);
        effectArm = "rightArm".equals(part) || "leftArm".equals(part);
        // Arms take every transform type, the torso only rotation; other parts pass through.
        if (!(!body && !effectArm || body && type != TransformType.ROTATION)) {
            int index;
            float torsoPitch;
            float shownWeight = 0.0f;
            int shownClip = -1;
            float shownAge = 0.0f;
            // Clips blend in order, each over the previous result, so index 1 lands on top during
            // a cross-fade.
            for (index = 0; index < 2; ++index) {
                float weight = this.weight(index, partial);
                if (weight < 0.001f) continue;
                float age = this.age(index, partial);
                ClipSampler39 clip = this.clips[index];
                if (!clip.seek(age)) continue;
                Vec3f clipValue = clip.get(part, type, value);
                switch (type) {
                    case ROTATION: {
                        if (body) {
                            // Torso pitch (X) blends toward the clip, while Y and Z are added as
                            // weighted offsets onto the existing pose.
                            value = new Vec3f(Mth.m_14179_(weight, value.getX().floatValue(), clipValue.getX().floatValue()), value.getY().floatValue() + clipValue.getY().floatValue() * weight, value.getZ().floatValue() + clipValue.getZ().floatValue() * weight);
                            break;
                        }
                        value = new Vec3f(Mth.m_14179_(weight, value.getX().floatValue(), clipValue.getX().floatValue()), Mth.m_14179_(weight, value.getY().floatValue(), clipValue.getY().floatValue()), Mth.m_14179_(weight, value.getZ().floatValue(), clipValue.getZ().floatValue()));
                        break;
                    }
                    case BEND: {
                        value = new Vec3f(Mth.m_14179_(weight, value.getX().floatValue(), clipValue.getX().floatValue()), Mth.m_14179_(weight, value.getY().floatValue(), clipValue.getY().floatValue()), value.getZ().floatValue());
                        break;
                    }
                    case POSITION: {
                        // Arm positions are measured from a rest of x ±5, y 2. Example: a right
                        // arm clip x of -3 at weight 0.5 adds (-3 + 5) * 0.5 = 1 to x.
                        float rest = part.equals("rightArm") ? -5.0f : 5.0f;
                        value = new Vec3f(value.getX().floatValue() + (clipValue.getX().floatValue() - rest) * weight, value.getY().floatValue() + (clipValue.getY().floatValue() - 2.0f) * weight, value.getZ().floatValue() + clipValue.getZ().floatValue() * weight);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Strictly greater, so on a tie index 0 stays the reported clip.
                if (!(weight > shownWeight)) continue;
                shownWeight = weight;
                shownClip = index;
                shownAge = age;
            }
            // Reports use the fully blended rotation; 57.295776 turns radians into degrees.
            if (shownClip >= 0 && type == TransformType.ROTATION) {
                if (body) {
                    torsoPitch = value.getX();
                    Anim39.sampleBreath(shownClip, shownAge, shownWeight, torsoPitch, !this.player.m_20096_() || ClientPowers.get(this.player).flying());
                } else if (part.equals("rightArm")) {
                    Anim39.lastBreathArmPitch = value.getX().floatValue() * 57.295776f;
                }
            }
        }
        return value;
    }
}
