/*
 * Keeps the latest landing per entity id and, when a non-player living entity with an active
 * landing renders, moves, tilts and turns its model into the pose for the current fractional tick.
 * accept() fills LANDS and the client tick prunes it, clearing everything when the level changes.
 * pre() and post() form a pair: pre() pushes the pose stack and saves rotations into SCOPES, and
 * post() restores them and pops only when a saved Scope exists.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.power.ThrowLand45;
import dev.brivilia.power.ThrowLand45Pose;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Renders the received landing poses on non-player living entities, blending from the
 * live position by the pose weight and restoring the entity's rotations after rendering.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class ThrowLand45Client {
    /**
     * Keyed by entity id; a new landing for the same id replaces the old one.
     */
    private static final Map<Integer, ThrowLand45.Land> LANDS = new HashMap<>();
    private static final Map<LivingEntity, Scope> SCOPES = new IdentityHashMap<>();
    private static final ThrowLand45Pose POSE = new ThrowLand45Pose();
    /**
     * Compared by reference with the current level, so both maps are emptied whenever it changes,
     * including to null.
     */
    private static Object level;
    public static int received;
    public static long drawnFrames;
    public static int lastKind;
    public static float lastPitch;
    public static float lastHip;
    public static float lastLegs;

    private ThrowLand45Client() {}

    public static void accept(ThrowLand45.Land land) {
        LANDS.put(land.entityId(), land);
        received++;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (level != minecraft.f_91073_) { LANDS.clear(); SCOPES.clear(); level = minecraft.f_91073_; }
        if (minecraft.f_91073_ == null || LANDS.isEmpty()) return;
        long now = minecraft.f_91073_.m_46467_();
        // Entries outlive their pose by two ticks: a landing of a kind other than 2 starting at
        // tick 100 is removed once now reaches 163.
        LANDS.values().removeIf(land -> now - land.start() > (land.kind() == 2 ? 64 : 60) + 2L);
    }

    /**
     * True for as long as an entry is held, including before its start and during the two-tick
     * grace after the pose ends.
     */
    public static boolean reacting(LivingEntity entity) { return LANDS.containsKey(entity.m_19879_()); }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void pre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player || !entity.m_6084_()) return;
        ThrowLand45.Land land = LANDS.get(entity.m_19879_());
        Minecraft minecraft = Minecraft.m_91087_();
        if (land == null || minecraft.f_91073_ == null) return;
        float partial = event.getPartialTick();
        // The partial tick gives a fractional time so the pose moves between game ticks; outside
        // 0..length the entity renders untouched.
        double tick = (double) minecraft.f_91073_.m_46467_() + partial - land.start();
        int length = land.kind() == 2 ? 64 : 60;
        if (tick < 0 || tick > length) return;

        ThrowLand45Pose pose = POSE;
        pose.pose(land.kind(), tick, land.pinned());
        float blend = pose.weight;
        boolean humanoid = event.getRenderer().m_7200_() instanceof HumanoidModel<?>
            || event.getRenderer().m_7200_() instanceof IllagerModel<?>;
        // Height relative to 1.95, clamped to 0.30..3.0; a 1.95-high humanoid gets scale 1 and a
        // modelHip of 0.75.
        double scale = Mth.m_14008_(entity.m_20206_() / 1.95D, 0.30D, 3.0D);
        double modelHip = humanoid ? 0.75D * scale : entity.m_20206_() * 0.45D;
        // pose.hip is measured against a 0.75 hip and rescaled to this model: 0.375 on a 0.9-high
        // non-humanoid (modelHip 0.405) gives 0.2025.
        double hip = pose.hip / 0.75F * modelHip;
        Vec3 base = entity.m_20318_(partial);
        float face = land.face();
        Vec3 standTarget = new Vec3(base.f_82479_, land.floor(), base.f_82481_);
        if (land.kind() == 2) {
            // Kind 2 shifts the target along the land's nx, nz direction by a size-scaled offset
            // plus pose.wall, minus land.gap.
            double distance = 0.26D * scale + pose.wall - land.gap();
            standTarget = standTarget.m_82520_(land.nx() * distance, 0.0D, land.nz() * distance);
        }
        Vec3 desiredHip = standTarget.m_82520_(0.0D, hip, 0.0D);
        Vec3 liveHip = base.m_82520_(0.0D, modelHip, 0.0D);
        desiredHip = liveHip.m_165921_(desiredHip, blend);

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        Vec3 visibleDelta = desiredHip.m_82546_(base);
        // Moving to the hip, rotating about the horizontal axis (-cos face, 0, -sin face) and then
        // moving back down by modelHip makes the tilt pivot at the hip.
        poseStack.m_85837_(visibleDelta.f_82479_, visibleDelta.f_82480_, visibleDelta.f_82481_);
        double horizontalX = -Math.cos(Math.toRadians(face));
        double horizontalZ = -Math.sin(Math.toRadians(face));
        float tilt = (float) Math.toRadians(-pose.pitch * blend);
        poseStack.m_252781_(new Quaternionf().rotationAxis(tilt, (float) horizontalX, 0.0F, (float) horizontalZ));
        poseStack.m_85837_(0.0D, -modelHip, 0.0D);

        // Saved before any overwrite so post() can restore the exact values; the identity-keyed
        // map gives each entity object its own Scope.
        SCOPES.put(entity, new Scope(entity.f_20883_, entity.f_20884_, entity.f_20885_,
            entity.f_20886_, entity.m_146909_(), entity.f_19860_));
        // Turn body and head to the landing direction for this frame; post() restores them.
        entity.f_20886_ = face;
        entity.f_20885_ = face;
        entity.f_20884_ = face;
        entity.f_20883_ = face;
        float headPitch = pose.head * blend;
        entity.m_146926_(headPitch);
        entity.f_19860_ = headPitch;

        if (humanoid) {
            // Pose angles are in degrees; the second arm and leg reuse the pitch with mirrored
            // roll.
            float armPitch = (float) Math.toRadians(pose.armPitch);
            float armRoll = (float) Math.toRadians(pose.armRoll);
            float legPitch = (float) Math.toRadians(pose.legs);
            HeldVisual33.limbs(event, entity,
                new float[] {armPitch, 0, armRoll, armPitch, 0, -armRoll},
                new float[] {legPitch, 0, 0.05F, legPitch, 0, -0.05F}, blend);
        }
        drawnFrames++; lastKind = land.kind(); lastPitch = pose.pitch; lastHip = pose.hip; lastLegs = pose.legs;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void post(RenderLivingEvent.Post<?, ?> event) {
        // Removing the Scope ties the pop to a push from pre(), leaving the stack untouched for
        // entities pre() skipped.
        Scope scope = SCOPES.remove(event.getEntity());
        if (scope == null) return;
        LivingEntity entity = event.getEntity();
        entity.f_20883_ = scope.body;
        entity.f_20884_ = scope.bodyOld;
        entity.f_20885_ = scope.head;
        entity.f_20886_ = scope.headOld;
        entity.m_146926_(scope.pitch);
        entity.f_19860_ = scope.pitchOld;
        event.getPoseStack().m_85849_();
    }

    private record Scope(float body, float bodyOld, float head, float headOld, float pitch, float pitchOld) {}
}
