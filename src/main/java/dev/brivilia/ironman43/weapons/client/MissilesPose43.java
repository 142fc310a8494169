/*
 * Poses a player's bones while missiles are mounted on their back or on arm tubes, as a layer in
 * the player-animation stack. `install` attaches one instance per player. `isActive` keeps the
 * layer running while either kind of salvo exists. Each frame, `get3DTransform` blends the
 * incoming transform toward a target pose by a weight derived from the salvo's timing. An arm tube
 * pose on an arm overrides the back pose for that arm. The public static counters and last-value
 * fields record what the local player's pose last used.
 */
package dev.brivilia.ironman43.weapons.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.ironman43.client.Mk85Hands43;
import dev.brivilia.ironman43.weapons.IronManWeapons43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class MissilesPose43 implements IAnimation {
    /**
     * Key under which the instance is stored in the player's associated data, so a repeat
     * `install` finds it instead of stacking a second layer.
     */
    static final ResourceLocation KEY =
        new ResourceLocation("brivilia", "ironman43_missiles_pose");
    public static final int PRIORITY = 1197;

    /**
     * Radian targets for the back-salvo pose; left-side bones use the Y and Z targets negated.
     */
    static final float ARM_X = -0.1F, ARM_Y = 0.1F, ARM_Z = 0.44F, ARM_BEND = -0.4F;
    static final float LEG_XR = 0.05F, LEG_XL = -0.04F, LEG_Z = 0.16F, KNEE = 0.2F;
    static final float CHEST = -0.05F, KICK = 0.1F, KICK_S = 0.07F;
    /**
     * Fade-in and fade-out durations of the back pose, in seconds.
     */
    static final float IN_S = 0.12F, OUT_S = 0.35F;

    AbstractClientPlayer player;

    static final float TUBE_IN = 0.05F, TUBE_KICK = 0.16F, TUBE_KICK_S = 0.08F;

    /**
     * `installs` counts every new layer; `frames`, `tubeFrames` and the last-value fields change
     * only when the local player is posed.
     */
    public static long installs, frames, tubeFrames;
    public static float lastWeight, lastKick, lastTubeWeight;

    /**
     * If a pose already exists for this player, it is only rebound to the given player object and
     * no layer is added.
     */
    public static void install(AbstractClientPlayer p) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data =
            PlayerAnimationAccess.getPlayerAssociatedData(p);
        if (data.get(KEY) instanceof MissilesPose43 own) { own.player = p; return; }
        MissilesPose43 pose = new MissilesPose43();
        pose.player = p;
        data.set(KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
        installs++;
    }


    /**
     * Ticks are turned into seconds by dividing by 20, and the fade-out ends 7 ticks after
     * `socketsMeltAt()`; for example, 1.2 ticks after start gives 0.06 s / 0.12 = 0.5 before
     * smoothing.
     */
    static float weight(int id, double t) {
        MissilesClient43.Salvo s = MissilesClient43.onBack(id, t);
        if (s == null) return 0f;
        float in  = (float) ((t - s.start) / 20.0) / IN_S;
        float out = (float) ((s.socketsMeltAt() + 7.0 - t) / 20.0) / OUT_S;
        return IronManWeapons43.smooth(Math.min(1f, Math.min(in, out)));
    }

    /**
     * The side bit in `sides` selects the arm (0 right, 1 left). This pose fades in over 3 ticks
     * and fades out over the last 5 ticks before `goneAt()`.
     */
    static float tubeWeight(int id, double t, int side) {
        MissilesClient43.Salvo s = MissilesClient43.onArm(id, t);
        if (s == null || (s.sides >> side & 1) == 0) return 0f;
        float in  = (float) ((t - s.start) / 3.0);
        float out = (float) ((s.goneAt() - t) / 5.0);
        return IronManWeapons43.smooth(Math.min(1f, Math.min(in, out)));
    }

    /**
     * The recoil starts from the first launch, rises linearly over 0.03 s, then decays with a 0.08
     * s time constant; after 0.6 s it is zero.
     */
    static float tubeKick(int id, double t) {
        MissilesClient43.Salvo s = MissilesClient43.onArm(id, t);
        if (s == null) return 0f;
        double since = (t - s.launchAt(0)) / 20.0;
        if (since < 0 || since > 0.6) return 0f;
        return TUBE_KICK * (float) Math.min(1.0, since / 0.03) * (float) Math.exp(-since / TUBE_KICK_S);
    }

    /**
     * Sums one recoil pulse per launch pair, keyed to launches 0, 2 and 4, so overlapping pairs
     * add together.
     */
    static float kick(MissilesClient43.Salvo s, double t) {
        float k = 0f;
        for (int pair = 0; pair < 3; pair++) {
            double since = (t - s.launchAt(pair * 2)) / 20.0;
            if (!(since >= 0 && since < 0.6)) continue;
            float rise = (float) Math.min(1.0, since / 0.03);
            k += KICK * rise * (float) Math.exp(-since / KICK_S);
        }
        return k;
    }

    static double now() {
        return WeaponsVis43.time(Minecraft.m_91087_().m_91296_());
    }


    /**
     * The layer stays active while the player exists, `m_213877_()` is false, and either a back
     * weight or an arm salvo is present.
     */
    @Override public boolean isActive() {
        AbstractClientPlayer p = player;
        if (p == null || p.m_213877_()) return false;
        double t = now();
        return weight(p.m_19879_(), t) > 0f
            || MissilesClient43.onArm(p.m_19879_(), t) != null;
    }
    @Override public void setupAnim(float fc) {}

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float fc, Vec3f orElse) {
        AbstractClientPlayer p = player;
        if (p == null) return orElse;

        double t = WeaponsVis43.time(fc);
        // `h` is 0 for the right arm, 1 for the left arm, and -1 for any other bone.
        int h = "rightArm".equals(bone) ? 0 : "leftArm".equals(bone) ? 1 : -1;
        float tw = h >= 0 ? tubeWeight(p.m_19879_(), t, h) : 0f;
        if (tw > 0f) {
            if (type == TransformType.ROTATION) {
                float sg = h == 0 ? 1f : -1f;
                // The view pitch is converted from degrees to radians, and then the tube recoil
                // and a fixed 0.12 lift are subtracted.
                float pitch = p.m_5686_(fc) * 0.017453292f - tubeKick(p.m_19879_(), t) - 0.12f;
                float yaw = Mth.m_14177_(p.m_5675_(fc) - Mth.m_14189_(fc, p.f_20884_, p.f_20883_))
                          * 0.017453292f;
                // The arm is aimed along the view: -π/2 lifts it forward, and the pitch is clamped
                // to ±1.2 rad and the relative yaw to ±0.9 rad.
                float x = -1.5707964f + Mth.m_14036_(pitch, -1.2f, 1.2f);
                float y = Mth.m_14036_(yaw, -0.9f, 0.9f) - sg * 0.05f;
                if (p == Minecraft.m_91087_().f_91074_) { lastTubeWeight = tw; tubeFrames++; }
                // X and Y are interpolated toward the aim by `tw`, while Z fades toward zero.
                return new Vec3f(orElse.getX() + (x - orElse.getX()) * tw,
                                 orElse.getY() + (y - orElse.getY()) * tw,
                                 orElse.getZ() * (1f - tw));
            }
            if (type == TransformType.BEND)
                return new Vec3f(orElse.getX() * (1f - tw), orElse.getY() * (1f - tw), orElse.getZ());
            return orElse;
        }

        float w = weight(p.m_19879_(), t);
        if (w <= 0f) return orElse;
        boolean ground = p.m_20096_();

        if (type == TransformType.ROTATION) {
            if (h >= 0) {
                float sg = h == 0 ? 1f : -1f;
                return new Vec3f(orElse.getX() + (ARM_X - orElse.getX()) * w,
                                 orElse.getY() + (sg * ARM_Y - orElse.getY()) * w,
                                 orElse.getZ() + (sg * ARM_Z - orElse.getZ()) * w);
            }
            // The leg targets apply only while `m_20096_()` holds, so legs are left alone in the
            // air.
            if (ground && ("rightLeg".equals(bone) || "leftLeg".equals(bone))) {
                float s = "rightLeg".equals(bone) ? 1f : -1f;
                float kx = s > 0 ? LEG_XR : LEG_XL;
                return new Vec3f(orElse.getX() + (kx - orElse.getX()) * w,
                                 orElse.getY(),
                                 orElse.getZ() + (s * LEG_Z - orElse.getZ()) * w);
            }
        } else if (type == TransformType.BEND) {
            if (h >= 0)
                return new Vec3f(orElse.getX() * (1f - w), orElse.getY() + (ARM_BEND - orElse.getY()) * w, orElse.getZ());
            if ("body".equals(bone)) {
                // The chest bend adds the summed launch recoil to `CHEST`, and both are scaled by
                // `w`.
                MissilesClient43.Salvo s = MissilesClient43.onBack(p.m_19879_(), t);
                float k = s == null ? 0f : kick(s, t);
                if (p == Minecraft.m_91087_().f_91074_) { lastWeight = w; lastKick = k; frames++; }
                return new Vec3f(orElse.getX(), orElse.getY() + (CHEST + k) * w, orElse.getZ());
            }
            if (ground && ("rightLeg".equals(bone) || "leftLeg".equals(bone)))
                return new Vec3f(orElse.getX(), orElse.getY() + KNEE * w, orElse.getZ());
        }
        return orElse;
    }

    /**
     * Requests fists for both hands. A tube arm gets the extra -90 rotation arguments, and a
     * back-only pose uses the plain form. Anything `Mk85Hands43` throws is swallowed.
     */
    static void fists(AbstractClientPlayer p, double t) {
        boolean back = weight(p.m_19879_(), t) > 0f;
        boolean r = tubeWeight(p.m_19879_(), t, 0) > 0f;
        boolean l = tubeWeight(p.m_19879_(), t, 1) > 0f;
        if (!back && !r && !l) return;
        try {
            if (r) Mk85Hands43.want(p, true, 0f, -90f, 0f);
            else if (back) Mk85Hands43.want(p, true, 0f);
            if (l) Mk85Hands43.want(p, false, 0f, -90f, 0f);
            else if (back) Mk85Hands43.want(p, false, 0f);
        } catch (Throwable ignored) {}
    }

    static float clamp(float v) { return Mth.m_14036_(v, 0f, 1f); }
}
