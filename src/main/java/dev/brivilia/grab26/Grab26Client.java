/*
 * Drives a client-side grab and throw pose through the player animation library. At the end of
 * each client tick, tick() puts back any saved entity rotations, then finds or creates one Layer
 * per player in the level, adds new ones to that player's animation stack, and calls update() to
 * advance the throw clock and blend weight. While rendering, the library asks each Layer for bone
 * transforms, which GrabPose35 builds from the smoothed weight. goal() and aim() turn the held
 * target into a world-space hand goal and a pair of model-space angles, and several public static
 * fields keep measurements from the latest frame.
 */
package dev.brivilia.grab26;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.GrabPose35;
import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.solar26.Solar26Client;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the grab and throw pose: keeps one animation layer per player that
 * blends GrabPose35 in while an entity is held or a throw is playing.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Grab26Client {
    /**
     * Key for the layer in each player's associated animation data, so tick() finds and reuses a
     * player's layer instead of adding another one to the stack every tick.
     */
    private static final ResourceLocation KEY =
            new ResourceLocation("brivilia", "grab_throw26");
    /**
     * tick() refills the map from the level's current players, so departed players are dropped; it
     * also clears the map on every level change.
     */
    private static final Map<AbstractClientPlayer, Layer> LAYERS = new WeakHashMap<>();
    /**
     * Identity map, so entities are matched by reference. Each entry is removed by the render Post
     * listener or by tick(), which restores every remaining entry.
     */
    private static final Map<LivingEntity, Facing> FACING = new IdentityHashMap<>();

    public static int grabPoseFrames;

    public static int throwPoseFrames;

    public static int handFrames;

    /**
     * Distance between the sampled hand point and the grip goal, written by hand().
     */
    public static double lastGripDistance;
    /**
     * Written by aim(): the length of the model-space delta scaled back by 0.9375, before any
     * clamp.
     */
    public static double lastUnclampedReach;

    public static double lastThrowAge;

    /**
     * Stays ZERO until hand() records its first sample.
     */
    public static Vec3 lastGripHand = Vec3.f_82478_;

    private record Facing(float yaw, float pitch, float oldYaw, float oldPitch,
                          float body, float oldBody, float head, float oldHead) {
        /**
         * Snapshots the current and previous yaw, pitch, body and head rotations so restore() can
         * write back exactly these eight values.
         */
        Facing(LivingEntity e) {
            this(e.m_146908_(), e.m_146909_(), e.f_19859_, e.f_19860_,
                    e.f_20883_, e.f_20884_, e.f_20885_, e.f_20886_);
        }

        void restore(LivingEntity e) {
            e.m_146922_(yaw);
            e.m_146926_(pitch);
            e.f_19859_ = oldYaw;
            e.f_19860_ = oldPitch;
            e.f_20883_ = body;
            e.f_20884_ = oldBody;
            e.f_20885_ = head;
            e.f_20886_ = oldHead;
        }
    }

    private static void restoreFacing(LivingEntity e) {
        Facing f = FACING.remove(e);
        if (f != null) {
            f.restore(e);
        }
    }

    public static Vec3 lastGripGoal = Vec3.f_82478_;

    private Grab26Client() {
    }


    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void targetFacing(RenderLivingEvent.Pre<?, ?> pre) {
    }

    /**
     * HIGHEST priority runs this before other Post listeners, so they see the restored rotations.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void restoreFacing(RenderLivingEvent.Post<?, ?> event) {
        restoreFacing(event.getEntity());
    }

    public static double throwAge(AbstractClientPlayer p, float partial) {
        Layer layer = LAYERS.get(p);
        // Time since the throw began, in ticks, with the partial tick added: throwAt 100, game
        // time 103, partial 0.5 gives 3.5. It is -1 when the player has no layer or no throw.
        return layer == null || layer.throwAt < 0L ? -1
                : p.m_9236_().m_46467_() - layer.throwAt + partial;
    }

    private static boolean usable(AbstractClientPlayer p) {
        // All four checks must pass. The last one reads a boolean from the player's persistent
        // data, which counts as false when absent.
        return p.m_6084_() && ClientPowers.suited(p) && !Combo24Client.active(p)
                && !p.getPersistentData().m_128471_("sr_ultimate26_active");
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Puts back every snapshot the Post event did not already consume, so no altered rotation
        // survives into the next tick.
        for (var entry : FACING.entrySet()) {
            entry.getValue().restore(entry.getKey());
        }
        FACING.clear();
        Minecraft mc = Minecraft.m_91087_();
        // A new or unloaded level invalidates every cached layer.
        if (level != mc.f_91073_) {
            LAYERS.clear();
            level = mc.f_91073_;
        }
        // The early return while paused leaves LAYERS filled and weights unchanged, so hand()
        // still finds layers during a pause.
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        // Refilled from the players currently in the level, so players who left are dropped here.
        LAYERS.clear();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            var data = PlayerAnimationAccess.getPlayerAssociatedData(p);
            Layer layer;
            if (data.get(KEY) instanceof Layer old) {
                layer = old;
            } else {
                // A layer is created and added at priority 1160 only when the player's data has
                // none, so each player gets one layer.
                layer = new Layer(p);
                data.set(KEY, layer);
                PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(1160, layer);
            }
            LAYERS.put(p, layer);
            layer.update();
        }
        return;
    }

    /**
     * Last seen level, compared by reference only.
     */
    private static Object level;

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float ease(double t, double a, double b) {
        // Smoothstep of t over [a, b], clamped to 0..1: ease(7, 6, 8) gives q 0.5 and returns 0.5;
        // ease(6.5, 6, 8) gives q 0.25 and returns 0.15625.
        float q = (float) Math.max(0d, Math.min(1d, (t - a) / (b - a)));
        return q * q * (3f - 2f * q);
    }

    private static float wrap(float v) {
        // Java's % keeps the sign, so both corrections are needed: 270 becomes -90, -200 becomes
        // 160, and 540 becomes 180 and then -180. The result lies in [-180, 180).
        v %= 360f;
        if (v >= 180f) v -= 360f;
        if (v < -180f) v += 360f;
        return v;
    }

    private static Vec3 position(LivingEntity p, float partial) {
        // Blends from the entity's stored coordinate fields at partial 0 to its current
        // coordinates at partial 1.
        return new Vec3(
                p.f_19790_ + (p.m_20185_() - p.f_19790_) * partial,
                p.f_19791_ + (p.m_20186_() - p.f_19791_) * partial,
                p.f_19792_ + (p.m_20189_() - p.f_19792_) * partial);
    }

    private static Vec3 forward(float yaw) {
        double a = Math.toRadians(yaw);
        // Horizontal unit vector for a yaw in degrees: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1,
        // 0, 0).
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    private static final class Layer implements IAnimation {
        final AbstractClientPlayer player;
        /**
         * -1 means no target. It keeps the last grabbed id after release, so goal() can still
         * follow the target during the first ticks of a throw.
         */
        int targetId = -1;
        int previousThrow;
        long throwAt = -1L;
        float oldWeight;
        float weight;
        /**
         * Hand goal as an offset from the player's position. It is null until a living target has
         * been resolved.
         */
        Vec3 heldLocal;

        Layer(AbstractClientPlayer p) {
            this.player = p;
        }

        void update() {
            ClientPowers.AbilityState a = ClientPowers.getAbilities(player);
            long now = player.m_9236_().m_46467_();
            // A jump in throw ticks marks a new throw; back-date its start by the ticks already elapsed.
            if (a.throwTicks() > previousThrow + 2) {
                // A jump from 0 to 16 sets throwAt to now; a jump to 14 sets it to now - 2, so
                // age() reads 2 right away.
                throwAt = now - Math.max(0, 16 - a.throwTicks());
            }
            previousThrow = a.throwTicks();
            if (a.grabbedEntityId() >= 0) targetId = a.grabbedEntityId();
            boolean throwing = throwAt >= 0L && now - throwAt < 16L;
            boolean active = usable(player) && (a.grabbedEntityId() >= 0 || throwing);
            oldWeight = weight;
            // The weight rises by 0.25 per tick (4 ticks to full) and falls by about 0.1667 per
            // tick (6 ticks to zero).
            weight = active ? Math.min(1, weight + 0.25f) : Math.max(0, weight - 0.166667f);
            // Losing usability drops the throw, target and held offset at once, while the weight
            // still fades out.
            if (!usable(player)) {
                throwAt = -1L;
                targetId = -1;
                heldLocal = null;
            }
            if (!active && weight == 0) {
                throwAt = -1L;
                targetId = -1;
                heldLocal = null;
            }
        }

        float amount(float partial) {
            float t = mix(oldWeight, weight, partial);
            // Smoothstep of the interpolated weight: oldWeight 0.25, weight 0.5 and partial 0.5
            // give t 0.375 and return about 0.316.
            return t * t * (3f - 2f * t);
        }

        @Override
        public boolean isActive() {
            return GrabPose35.held(player);
        }

        @Override
        public void setupAnim(float partial) {
        }

        double age(float partial) {
            return throwAt < 0L ? -1 : player.m_9236_().m_46467_() - throwAt + partial;
        }

        Vec3 goal(float partial) {
            double age = age(partial);
            Vec3 own = position(player, partial);
            Entity entity = player.m_9236_().m_6815_(targetId);
            // While no throw is under way, or during its first 6 ticks, the goal follows the
            // target. After that, the offset stored last is reused, so the goal moves with the
            // player.
            if ((age < 0 || age < 6) && entity instanceof LivingEntity target) {
                Vec3 f = forward(player.m_146908_());
                // r is f turned a quarter turn about the vertical axis: yaw 0 gives f (0, 0, 1)
                // and r (1, 0, 0).
                Vec3 r = new Vec3(f.f_82481_, 0, -f.f_82479_);
                // For a target whose m_20205_ is 0.6, the point moves 0.25 against f and 0.18
                // against r. It is raised by m_20192_ minus 0.35, but never by less than 0.15.
                Vec3 point = position(target, partial)
                        .m_82549_(f.m_82490_(-Math.min(0.25d, target.m_20205_() * 0.45d)))
                        .m_82549_(r.m_82490_(-Math.min(0.2d, target.m_20205_() * 0.3d)))
                        .m_82520_(0, Math.max(0.15d, target.m_20192_() - 0.35d), 0);
                heldLocal = point.m_82546_(own);
            }
            // With no held offset, the goal sits 0.5 ahead of the player and 1.29 up.
            return own.m_82549_(heldLocal == null
                    ? forward(player.m_146908_()).m_82490_(0.5d).m_82520_(0, 1.29d, 0)
                    : heldLocal);
        }

        /**
         * Body lean: held at -0.22 while gripping, dips towards -0.4 as the throw starts,
         * then eases back to upright by tick 16.
         */
        float body(double age) {
            return age < 6
                    ? -0.22f
                    : mix(mix(-0.22f, -0.40f, ease(age, 6, 8)), 0f, ease(age, 8, 16));
        }

        float[] aim(float partial, Vec3 goal, float body) {
            // wrap picks the short way around: from 170 to -170 the step is +20, not -340.
            float yaw = player.f_20884_ + wrap(player.f_20883_ - player.f_20884_) * partial;
            var stack = new PoseStack();
            stack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180f - yaw)));
            stack.m_85837_(0, 0.7d, 0);
            stack.m_252781_(new Quaternionf().rotationX(body));
            stack.m_85837_(0, -0.7d, 0);
            stack.m_85841_(-0.9375f, -0.9375f, 0.9375f);
            stack.m_85837_(0, -1.501d, 0);
            Vec3 relative = goal.m_82546_(position(player, partial));
            // Inverting the stacked rotate, lean, scale and shift maps the world-space offset to
            // the goal into model coordinates.
            Vector3f local = new Matrix4f(stack.m_85850_().m_252922_()).invert()
                    .transformPosition(new Vector3f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_));
            Vec3 delta = new Vec3(local.x() + 0.3125d, local.y() - 0.125d, local.z());
            Vec3 unit = delta.m_82541_();
            lastUnclampedReach = delta.m_82553_() * 0.9375d;
            // The first angle comes from acos of the y component, clamped so float rounding cannot
            // produce NaN: 0 when the delta points along +y, and -π/2 when it is perpendicular to
            // y. The second angle is the heading in the x-z plane.
            return new float[] {(float) -Math.acos(Math.max(-1, Math.min(1, unit.f_82480_))),
                    (float) Math.atan2(-unit.f_82479_, -unit.f_82481_)};
        }

        @Override
        public Vec3f get3DTransform(String s, TransformType type, float f, Vec3f vec3f) {
            return GrabPose35.transform(player, amount(f), s, type, f, vec3f);
        }
    }

    public static int facingScopeCount() {
        return FACING.size();
    }

    /** Records where the right hand ended up against the grip goal while fully holding. */
    @SubscribeEvent
    public static void hand(RenderPlayerEvent.Post event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer p)) return;
        Layer layer = LAYERS.get(p);
        // Samples only while the layer is active, the blend is nearly full and the throw is under
        // 6 ticks old or absent (age -1).
        if (layer == null || !layer.isActive()) return;
        float amount = layer.amount(event.getPartialTick());
        if (amount < 0.99f) return;
        double age = layer.age(event.getPartialTick());
        if (age >= 6) return;
        var model = (PlayerModel<AbstractClientPlayer>) event.getRenderer().m_7200_();
        lastGripHand = Solar26Client.nativePartPoint(p, event.getPartialTick(),
                model.f_102811_, new Vec3(0, 0.53125d, 0));
        lastGripGoal = layer.goal(event.getPartialTick());
        lastGripDistance = lastGripHand.m_82554_(lastGripGoal);
        handFrames++;
    }
}
