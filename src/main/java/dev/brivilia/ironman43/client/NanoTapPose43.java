/*
 * Adds a playerAnimator layer that blends the right arm and head toward a tapping pose while
 * NanoClient43 reports state 2 or 3. install creates one instance per player, stores it under KEY
 * in the player's associated data and adds it at PRIORITY; later calls only refresh its player.
 * compute reads NanoClient43.animT and turns it into a blend weight w and a press amount.
 * get3DTransform then mixes each bone's incoming transform toward the targets by w.
 */
package dev.brivilia.ironman43.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class NanoTapPose43 implements IAnimation {
    static final ResourceLocation KEY = new ResourceLocation("brivilia", "ironman43_tap");
    static final int PRIORITY = 1260;
    /**
     * Arm rotation targets, which pitch treats as radians; pressX and pressBend are added in
     * proportion to press.
     */
    public static float armX = -0.362f, armY = -0.85f, armZ = 0.272f;
    public static float bendAxis = 0.304f, bend = -1.60f, pressX = 0.06f, pressBend = -0.08f, headDown = 0.22f;
    /**
     * Written only by this class.
     */
    public static int installs;
    public static long frames;
    public static float lastWeight, lastPress;

    AbstractClientPlayer player;
    private float w, press;
    /**
     * MIN_VALUE ensures the first compute never hits the cache.
     */
    private int cacheTick = Integer.MIN_VALUE;
    private float cachePartial = -1.0f;

    /**
     * Delays the fade-out, so weight stays 1 until t=0.35+HOLD=0.4.
     */
    static final float HOLD = 0.05f;

    private NanoTapPose43() {}

    static void install(AbstractClientPlayer p) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(p);
        // Already installed: only the player reference is refreshed, so no second layer is added.
        if (data.get(KEY) instanceof NanoTapPose43 own) { own.player = p; return; }
        NanoTapPose43 pose = new NanoTapPose43();
        pose.player = p;
        data.set(KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
        installs++;
    }

    /**
     * Cubic ease v²(3−2v) applied after m_14036_: 0 at 0, 0.5 at 0.5, 1 at 1.
     */
    static float smooth(float v) {
        v = Mth.m_14036_(v, 0.0f, 1.0f);
        return v * v * (3.0f - 2.0f * v);
    }

    /**
     * Eases in over 0.14, holds to 0.4, then eases out over 0.35. At t=0.575 the argument is 0.5,
     * giving 0.5, and it reaches 0 at t=0.75, the bound isActive uses.
     */
    public static float weight(float t) {
        if (t < 0.0f) return 0.0f;
        if (t < 0.14f) return smooth(t / 0.14f);
        if (t < 0.4f) return 1.0f;
        return 1.0f - smooth((t - 0.35f - HOLD) / 0.35f);
    }

    /**
     * Zero outside 0.12..0.45. It rises to 1 by 0.16, passes through two m_14179_ segments between
     * 1 and −0.25 split at 0.2, holds 1 from 0.25 to 0.37, then eases to 0 over 0.08.
     */
    public static float press(float t) {
        float c1 = 0.16f, c2 = 0.25f, end = 0.37f;
        if (t < 0.12f || t > end + 0.08f) return 0.0f;
        if (t < c1) return smooth((t - 0.12f) / (c1 - 0.12f));
        if (t < 0.2f) return Mth.m_14179_(smooth((t - c1) / (0.2f - c1)), 1.0f, -0.25f);
        if (t < c2) return Mth.m_14179_(smooth((t - 0.2f) / (c2 - 0.2f)), -0.25f, 1.0f);
        if (t < end) return 1.0f;
        return 1.0f - smooth((t - end) / 0.08f);
    }

    @Override
    public boolean isActive() {
        AbstractClientPlayer p = player;
        // Samples state with partial 0 and ignores tapOn, so an active layer can still compute
        // zero weight.
        if (p == null || p.m_213877_()) return false;
        int st = NanoClient43.state(p, 0f);
        return (st == 2 || st == 3) && NanoClient43.animT < 0.75f;
    }

    @Override
    public void setupAnim(float partial) { compute(partial); }

    private void compute(float partial) {
        AbstractClientPlayer p = player;
        if (p == null) return;
        // get3DTransform calls this for every bone and type, so calls with the same tick and
        // partial reuse w and press.
        if (p.f_19797_ == cacheTick && Math.abs(partial - cachePartial) < 1e-4f) return;
        cacheTick = p.f_19797_;
        cachePartial = partial;
        int st = NanoClient43.state(p, partial);
        if ((st != 2 && st != 3) || !NanoClient43.tapOn) { w = 0.0f; press = 0.0f; return; }
        float t = NanoClient43.animT;
        w = weight(t);
        press = press(t);
        if (w > 0.0f) { frames++; lastWeight = w; lastPress = press; }
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f previous) {
        boolean arm = "rightArm".equals(bone), head = "head".equals(bone);
        if (!arm && !head) return previous;
        compute(partial);
        float k = w;
        // Zero weight returns the incoming transform unchanged.
        if (k <= 0.0f) return previous;
        if (arm && type == TransformType.ROTATION) {
            float tx = armX + pressX * press;
            // Only pitch goes through the wrapping blend; the other two axes are lerped directly.
            return new Vec3f(pitch(previous.getX(), tx, k),
                previous.getY() + (armY - previous.getY()) * k,
                previous.getZ() + (armZ - previous.getZ()) * k);
        }
        if (arm && type == TransformType.BEND) {
            float target = bend + pressBend * press;
            float axis = previous.getX() + (bendAxis - previous.getX()) * k;
            float angle = previous.getY() + (target - previous.getY()) * k;
            return new Vec3f(axis, angle, previous.getZ());
        }
        // The head adds headDown·k to its pitch only when m_20096_ on the player is true.
        if (head && type == TransformType.ROTATION && player != null && player.m_20096_()) {
            return new Vec3f(previous.getX() + headDown * k, previous.getY(), previous.getZ());
        }
        return previous;
    }

    /**
     * Both angles pass through m_14177_ in degrees and back to radians. Any angle at or above 2.78
     * rad is then lowered by 2π before the linear blend.
     */
    private static float pitch(float from, float to, float t) {
        float a = Mth.m_14177_(from * 57.295776f) * 0.017453292f;
        float b = Mth.m_14177_(to * 57.295776f) * 0.017453292f;
        if (a >= 2.78f) a -= (float) (Math.PI * 2);
        if (b >= 2.78f) b -= (float) (Math.PI * 2);
        return a + (b - a) * t;
    }
}
