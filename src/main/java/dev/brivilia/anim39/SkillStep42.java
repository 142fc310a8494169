/*
 * Layers leg stepping onto held skill poses. Each tick, update() picks the held skill kind and
 * moves a step weight toward 1 while stepping is wanted and the player is moving, and toward 0
 * otherwise. During rendering, get3DTransform records the incoming body and leg rotations. It then
 * blends the legs toward the walk layer's step pose by that weight and sets the body height from
 * the lower sole. The body POSITION and leg ROTATION calls use the lean and yaw stored by the
 * latest body ROTATION call. The Iron Man hooks are looked up by reflection once and read as false
 * when absent.
 */
package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.HeroInput9;
import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.finisher40.client.Finisher40Client;
import dev.brivilia.punch24.Punch24Client;
import dev.brivilia.uplift37.Uplift37Client;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Leg stepping while a skill pose is held: the legs take the walker's step pose
 * ({@link WalkLayer42#stepPose}) and the body's height follows the lower sole.
 */
final class SkillStep42 implements IAnimation
{
    /**
     * The weight changes by 1/FADE_TICKS per update, so a full fade in or out takes three updates.
     */
    static final float FADE_TICKS = 3f;
    static final float MOVING = 0.45f; // blocks per second; slower counts as standing

    private final AbstractClientPlayer player;
    private final WalkLayer42 walk;

    /**
     * The raw step weight and its value from the previous update; rendering interpolates between
     * them by partial tick before smoothing.
     */
    private float move, oldMove;
    /// The skill kind from the last update.
    private int held;

    /// Incoming leg rotation (x, y, z) and bend term per leg.
    private final float[] inR = new float[4], inL = new float[4];
    /// The incoming body lean and yaw, captured from the body ROTATION.
    private float inLean, inYaw;
    /// True once a leg ROTATION has been captured.
    private boolean haveIn;

    SkillStep42(AbstractClientPlayer player, WalkLayer42 walk)
    {
        this.player = player;
        this.walk = walk;
    }

    /**
     * Which skill kind is held right now, 0 = none.
     */
    static int held(AbstractClientPlayer player)
    {
        // Suited players get 1 while heating or blasting, else 2 in breath mode, 3 for punch pose
        // modes 1 or 3, else 0. Other players get the Shazam kind if it is nonzero, else 7 for a
        // held Iron Man skill.
        if (ClientPowers.suited(player))
        {
            ClientPowers.AbilityState ab = ClientPowers.getAbilities(player);
            if (!ClientPowers.get(player).heating() && ab.blastTicks() <= 0)
            {
                if (BreathLayer40.mode(player) != 0)
                {
                    return 2;
                }
                int pose = Punch24Client.poseMode(player.m_19879_());
                return pose == 1 || pose == 3 ? 3 : 0;
            }
            return 1;
        }
        int shazam = WalkLayer42.Shazam.held(player);
        return shazam != 0 ? shazam
            : IronMan.held(player) ? 7 : 0;
    }

    /**
     * Hooks into the optional Iron Man module, looked up by name and resolved once; a missing
     * class or method reads as false.
     */
    static final class IronMan
    {
        private static boolean looked;
        private static Method held, formed, deployed, body;

        private IronMan()
        {
        }

        private static void look()
        {
            if (looked)
            {
                return;
            }
            // Set before the lookups so a failed lookup is never retried; a null Method stays null
            // for as long as the class is loaded.
            looked = true;
            held = method("dev.brivilia.ironman43.skill.IronSkillHeld43", "held",
                AbstractClientPlayer.class);
            formed = method("dev.brivilia.ironman43.NanoSuit43", "formed", LivingEntity.class);
            deployed = method("dev.brivilia.ironman43.IronMan43", "deployed", LivingEntity.class);
            body = method("dev.brivilia.ironman43.weapons.IronManWeapons43", "ownsBody",
                Player.class);
        }

        private static Method method(String cls, String name, Class<?> arg)
        {
            try
            {
                // Only public methods with exactly one parameter of the given type match; any
                // failure, including a class that cannot link, yields null.
                return Class.forName(cls).getMethod(name, arg);
            }
            catch (ReflectiveOperationException | RuntimeException | LinkageError e)
            {
                return null;
            }
        }

        private static boolean call(Method m, Object arg)
        {
            if (m == null)
            {
                return false;
            }
            try
            {
                // Invoked with a null receiver, so the target must be static; a null or
                // non-Boolean result counts as false.
                return Boolean.TRUE.equals(m.invoke(null, arg));
            }
            catch (ReflectiveOperationException | RuntimeException | LinkageError e)
            {
                return false;
            }
        }

        /** An Iron Man skill is held. */
        static boolean held(AbstractClientPlayer player)
        {
            look();
            return call(held, player);
        }

        /** The suit is on (formed nano suit, else deployed armor). */
        static boolean suit(AbstractClientPlayer player)
        {
            look();
            // The deployed check is used only when the formed method did not resolve, not when it
            // returns false.
            return formed != null ? call(formed, player) : call(deployed, player);
        }

        /** An Iron Man weapon owns the whole body. */
        static boolean ownsBody(AbstractClientPlayer player)
        {
            look();
            return call(body, player);
        }
    }

    /**
     * A whole-body pose is active, so this layer stays out of the legs.
     */
    static boolean wholeBody(AbstractClientPlayer player)
    {
        ClientPowers.AbilityState ab = ClientPowers.getAbilities(player);
        // Any running ultimate, clap or throw, or a grabbed entity id of 0 or more, counts as
        // whole-body.
        if (ab.ultimatePhase() != 0 || ab.clapTicks() > 0 || ab.throwTicks() > 0
            || ab.grabbedEntityId() >= 0)
        {
            return true;
        }
        if (Punch24Client.poseMode(player.m_19879_()) == 2 || Combo24Client.active(player)
            || Uplift37Client.active(player) || Finisher40Client.active(player))
        {
            return true;
        }
        return HeroInput9.phase(player) != 0 || WalkLayer42.Shazam.wholeBody(player)
            || IronMan.ownsBody(player);
    }

    void update(long now)
    {
        AbstractClientPlayer player = this.player;
        oldMove = move;
        int skill = held(player);
        boolean flying = WalkLayer42.flyingNow(player);
        boolean foot = !flying && (walk.feetDown() || walk.shortAir());
        boolean free = !flying && walk.jumping();
        // Stepping needs a held skill, feet down, a short airtime or a jump, no flight, the listed
        // player state checks passing, and no whole-body pose.
        boolean want = skill != 0 && (foot || free) && player.m_6084_() && !player.m_5833_()
            && !player.m_20159_() && !player.m_6069_() && !player.m_21255_()
            && !player.m_6047_() && !wholeBody(player);
        float speed = walk.speedBps(1f);
        // A jump counts as moving at any speed; otherwise the speed must exceed MOVING. For
        // example, at 0.3 blocks per second the weight falls from 1 to 2/3, then 1/3, then 0.
        boolean moving = want && (free || speed > MOVING);
        move = moving ? Math.min(1f, move + 1f / FADE_TICKS) : Math.max(0f, move - 1f / FADE_TICKS);
        held = skill;
        if (move <= 0f && oldMove <= 0f && held == 0)
        {
            // This waits until both weights are zero and no skill is held, so a fade still in
            // progress keeps its captures.
            haveIn = false; // faded out: start from fresh captures next time
        }
    }

    @Override
    public boolean isActive()
    {
        return held != 0 || move > 0f || oldMove > 0f;
    }

    @Override
    public void setupAnim(float pt)
    {
    }

    private float weight(float pt)
    {
        // For example, oldMove 1/3, move 2/3 and pt 0.5 give 0.5 before smoothing.
        return Anim39.smooth(Mth.m_14179_(pt, oldMove, move));
    }

    @Override
    public Vec3f get3DTransform(String boneName, TransformType type, float pt, Vec3f value)
    {
        switch (boneName)
        {
            case "body" ->
            {
                if (type == TransformType.ROTATION)
                {
                    inLean = value.getX();
                    inYaw = value.getY();
                    // Sampled only for the local player.
                    if (player == Minecraft.m_91087_().f_91074_)
                    {
                        float[] p = walk.stepPose(pt);
                        Anim39.sampleStep(weight(pt), held, walk.dirForward(), walk.dirRight(), p);
                    }
                    return value;
                }
                if (type == TransformType.POSITION)
                {
                    float w = weight(pt);
                    if (w < 0.001f)
                    {
                        return value;
                    }
                    float[] p = walk.stepPose(pt);
                    float lean = inLean, hip = inYaw;
                    /// The body height follows the lower of the two soles.
                    float floor = Math.min(sole(p, true, lean, hip), sole(p, false, lean, hip));
                    // The lower sole is lifted to Stance39Math.FLOOR plus the pose's p[11] offset,
                    // scaled by how grounded the walker is. The result is then reached by blending
                    // the incoming Y with weight w.
                    float wantY = (Stance39Math.FLOOR - floor + p[11]) * walk.groundWeight(pt);
                    return new Vec3f(value.getX() + w * p[14] * 0.05859375F, value.getY()
                        + w * (wantY - value.getY()), value.getZ());
                }
                return value;
            }
            case "rightLeg", "leftLeg" ->
            {
                boolean right = "rightLeg".equals(boneName);
                float[] store = right ? inR : inL;
                float w = weight(pt);
                if (type == TransformType.ROTATION)
                {
                    // The capture happens before the weight check, so the stored rotation stays
                    // current even while the layer is faded out.
                    store[0] = value.getX();
                    store[1] = value.getY();
                    store[2] = value.getZ();
                    haveIn = true;
                    if (w < 0.001f)
                    {
                        return value;
                    }
                    float[] p = walk.stepPose(pt);
                    // The step angle in degrees becomes radians plus the body lean, keeping the
                    // leg's angle relative to a leaning body; the yaw follows the body's captured
                    // yaw.
                    float pitch = p[right ? 0 : 2] * 0.017453292F + inLean;
                    float roll = p[right ? 12 : 13] * 0.017453292F;
                    return new Vec3f(Mth.m_14179_(w, value.getX(), pitch), Mth.m_14179_(w, value.getY(), inYaw),
                        Mth.m_14179_(w, value.getZ(), roll));
                }
                if (type == TransformType.BEND)
                {
                    // This stores the bend amount times the cosine of the bend axis, before the
                    // weight check.
                    store[3] = value.getY() * Mth.m_14089_(value.getX());
                    if (w < 0.001f)
                    {
                        return value;
                    }
                    float[] p = walk.stepPose(pt);
                    float knee = p[right ? 1 : 3] * 0.017453292F;
                    // The bend axis blends toward 0 and the bend amount toward the step pose's
                    // knee angle.
                    return new Vec3f(Mth.m_14179_(w, value.getX(), 0f), Mth.m_14179_(w, value.getY(), knee), value.getZ());
                }
                return value;
            }
            default -> { return value; }
        }
    }

    /**
     * Height of one sole for the step pose under the given body lean and yaw.
     */
    private static float sole(float[] p, boolean right, float lean, float yaw)
    {
        float pitch = p[right ? 0 : 2] * 0.017453292F + lean;
        float roll = p[right ? 12 : 13] * 0.017453292F;
        // The knee angle is clamped to zero or more for the height calculation, so a negative knee
        // value in the pose does not change the sole height.
        return Stance39Math.soleHeight(pitch, yaw, roll, Math.max(0f, p[right ? 1 : 3] * 0.017453292F),
            lean);
    }
}
