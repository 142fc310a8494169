/*
 * Keeps entities held by a player, as reported by GrabClient36.holder, visually attached to that
 * holder on the client. The highest-priority tick handler pins a held non-local entity in place
 * and cancels its tick, and the movement-input handler blanks the held local player's input.
 * Render Pre pushes one PoseStack entry and overrides body, head and pitch rotations, saving the
 * old values in SCOPES. Render Post pops that entry and restores them, so each successful draw
 * must be followed by post for the same entity. Flight limb overrides live in ARMS and are drawn
 * by an ArmLayer that LayerSetup adds to every living renderer.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.power.GrabRig36;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side presentation of entities held by a player: freezes their ticking, cancels their movement input,
 * and repositions/rotates their render so they hang from the holder, blending into the flight placement.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class HeldVisual33 {
    /**
     * Weak keys, so a saved Scope does not keep an entity alive; entries are removed by restore.
     */
    private static final Map<LivingEntity, Scope> SCOPES =
            new WeakHashMap<>();
    /**
     * A single placement shared by every call to draw; GrabFly45.place overwrites it, so its
     * fields only describe the entity placed most recently.
     */
    private static final GrabFly45.Placement PLACE = new GrabFly45.Placement();

    private HeldVisual33() { }

    /**
     * Highest-priority tick handler. For a non-local held entity on the client: snap it to the holder's feet
     * position, zero its velocity, count down its hurt time, drive its walk animation from the flight amount,
     * and cancel the rest of the tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void freeze(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.m_9236_().f_46443_) {
            return;
        }
        if (entity instanceof LocalPlayer) {
            return;
        }
        AbstractClientPlayer holder = GrabClient36.holder(entity);
        if (holder == null) {
            return;
        }
        Vec3 pivot = GrabClient36.renderFeet(holder, entity, 1.0F);
        float flown = GrabFly45.flight(holder, 1.0F);
        // Snaps to the pivot only while flying or when the pivot is within 16 blocks (squared
        // distance under 256); otherwise the entity keeps its position but is still frozen.
        if (pivot != null && (flown > 0.0F || pivot.m_82557_(entity.m_20182_()) < 256.0)) {
            entity.m_6034_(pivot.f_82479_, pivot.f_82480_, pivot.f_82481_);
        }
        entity.m_20256_(Vec3.f_82478_);
        // The canceled tick skips the entity's own update, so the hurt countdown is done here and
        // a hurt flash still ends.
        if (entity.f_20916_ > 0) {
            entity.f_20916_--;
        }
        // Walk animation speed follows the flight amount with a slow wobble.
        float age = (float) entity.f_19797_;
        // With flown 1 the target speed swings between 0.2 and 0.4 (0.3 ± 0.1); with flown 0 the
        // walk animation is driven to rest.
        entity.f_267362_.m_267566_(flown * (0.3F + 0.1F * Mth.m_14031_(age * 0.21F)), 0.5F);
        event.setCanceled(true);
    }

    /**
     * Lowest-priority {@link RenderLivingEvent.Pre}: for a held entity, build the swaying ground-hang rotation
     * tilted away from the holder and hand off to {@link #draw}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity target = event.getEntity();
        AbstractClientPlayer holder = GrabClient36.holder(target);
        if (holder == null) {
            return;
        }
        float partial = event.getPartialTick();
        Vec3 floor = GrabClient36.groundFeet(holder, target, partial);
        Quaternionf presentation = new Quaternionf();
        if (floor != null) {
            // Horizontal direction from the holder to the ground hang point; the Y component is
            // dropped so the tilt never depends on height.
            Vec3 toward = floor.m_82546_(holder.m_20318_(partial)).m_82542_(1.0, 0.0, 1.0);
            // Avoids normalizing a near-zero vector when the hang point is straight above or below
            // the holder; the rotation then stays identity.
            if (toward.m_82556_() > 1.0E-6) {
                toward = toward.m_82541_();
                float clock = target.f_19797_ + partial;
                float surge = GrabClient36.windup(holder, partial);
                // Tilt away from the holder (more during windup), plus a small sideways sway.
                float reach = 5.0F + 2.5F * Mth.m_14031_(clock * 0.18F) + 9.0F * surge;
                float clutch = 2.0F * Mth.m_14031_(clock * 0.11F + 1.3F);
                // The axis (z, 0, -x) is horizontal and perpendicular to toward, so this tips the
                // entity within the vertical plane through the holder and the hang point.
                presentation.rotationAxis((float) Math.toRadians(reach), (float) toward.f_82481_, 0.0F, (float) -toward.f_82479_);
                // A second rotation about toward itself gives the sideways roll of about ±2
                // degrees.
                presentation.mul(new Quaternionf().rotationAxis((float) Math.toRadians(clutch),
                        (float) toward.f_82479_, 0.0F, (float) toward.f_82481_));
            }
        }
        float col = (float) GrabRig36.collar(target);
        draw(event, holder, target, partial, floor, presentation, col);
    }

    /**
     * Returns true only when it has pushed a pose entry and saved a Scope; post relies on that
     * pair to pop exactly once.
     */
    public static boolean draw(RenderLivingEvent.Pre<?, ?> event, AbstractClientPlayer holder,
                                LivingEntity target, float partial, Vec3 floor, Quaternionf base, float col) {
        float flown = GrabFly45.flight(holder, partial);
        // place is only called when flown is positive, so PLACE is not refreshed for entities on
        // the ground.
        boolean flightPlaced = flown > 0.0F && GrabFly45.place(holder, target, partial, PLACE);
        if (flightPlaced) {
            GrabFly45.drawn(holder, PLACE);
        }
        if (floor == null && !flightPlaced) {
            return false;
        }
        // With no ground point but a valid flight placement, the flight origin stands in for the
        // floor and the blend is forced to full flight.
        if (floor == null) {
            floor = PLACE.origin;
            flown = 1.0F;
        }
        Vec3 targetPos = target.m_20318_(partial);
        // Rotate around the collar point rather than the feet.
        Vector3f local = new Vector3f(0.0F, col, 0.0F);
        // Corrects the anchor so that rotating about the pose origin leaves the collar point
        // fixed; adding local minus tilted moves the rotated collar back to floor plus (0, col,
        // 0).
        Vector3f tilted = base.transform(new Vector3f(local));
        Vec3 anchorFloor = floor.m_82520_(
                local.x - tilted.x, local.y - tilted.y, local.z - tilted.z);
        // The holder's yaw at this partial tick, turned half a turn.
        float bodyBase = holder.m_5675_(partial) + 180.0F;
        float pitch = 0.0F;
        Vec3 anchor;
        Quaternionf anchorBase;
        float bodyYaw;
        if (flightPlaced) {
            // Blend position, rotation and facing from the ground hang toward the flight placement.
            anchor = anchorFloor.m_165921_(PLACE.origin, flown);
            anchorBase = new Quaternionf(base).slerp(PLACE.turn, flown);
            // Blends along the wrapped difference so the turn takes the short way: bodyBase 350
            // and faceYaw 10 give a difference of 20, and flown 0.5 gives 360.
            bodyYaw = bodyBase + Mth.m_14177_(PLACE.faceYaw - bodyBase) * flown;
            pitch = -24.0F * flown;
        } else {
            anchor = anchorFloor;
            anchorBase = base;
            bodyYaw = bodyBase;
        }
        Vec3 offset = anchor.m_82546_(targetPos);
        // On the ground only, the held entity is not drawn specially when the anchor is more than
        // 8 blocks (squared 64) from its render position.
        if (offset.m_82556_() > 64.0 && !flightPlaced) {
            return false;
        }

        // In the holder's own first-person view, push the held entity forward, right and down.
        Minecraft mc = Minecraft.m_91087_();
        // Applies only when the holder is the local player, is the camera entity and the camera is
        // in first person.
        if (holder == mc.f_91074_ && mc.m_91288_() == holder && mc.f_91066_.m_92176_().m_90612_()) {
            float camYaw = holder.m_5675_(partial);
            offset = offset.m_82549_(GrabRig36.forward(camYaw).m_82490_(0.55 + 0.35 * flown))
                    .m_82549_(GrabRig36.right(camYaw).m_82490_(0.12 + 0.1 * flown))
                    .m_82520_(0.0, -0.12 - 0.1 * flown, 0.0);
        }

        // Puts back any rotations still saved for this entity first, so the Scope saved below
        // captures untouched values rather than ones already overridden.
        restore(target);
        PoseStack poses = event.getPoseStack();
        poses.m_85836_();
        poses.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        poses.m_252781_(anchorBase);

        // The argument order must match the Scope constructor: body, old body, head, old head,
        // pitch, old pitch.
        SCOPES.put(target, new Scope(
                target.f_20883_, target.f_20884_, target.f_20885_, target.f_20886_, target.m_146909_(), target.f_19860_));
        target.f_20885_ = bodyYaw; // head = body yaw, so the head does not turn relative to the body
        target.f_20886_ = bodyYaw;
        target.f_20883_ = bodyYaw;
        target.f_20884_ = bodyYaw;
        if (flightPlaced) {
            target.m_146926_(pitch);
            target.f_19860_ = pitch;
            // Limb overrides are only set up for the flight placement; ground-hung entities keep
            // their normal pose.
            holdArms(event, target, flown, target.f_19797_ + partial);
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void post(RenderLivingEvent.Post<?, ?> event) {
        // Pops only when draw saved a Scope, matching its single push.
        if (restore(event.getEntity())) {
            event.getPoseStack().m_85849_();
        }
        // Limb overrides last one frame and are cleared here whether or not a Scope was found.
        Limbs armed = ARMS.remove(event.getEntity());
        if (armed != null) {
            armed.restore();
        }
    }

    /** Put the rotations changed by {@link #draw} back as they were; returns whether anything was saved. */
    private static boolean restore(LivingEntity target) {
        Scope scope = SCOPES.remove(target);
        if (scope == null) {
            return false;
        }
        target.f_20883_ = scope.body;
        target.f_20884_ = scope.bodyOld;
        target.f_20885_ = scope.head;
        target.f_20886_ = scope.headOld;
        target.m_146926_(scope.pitch);
        target.f_19860_ = scope.pitchOld;
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(MovementInputUpdateEvent event) {
        if (GrabClient36.holder(event.getEntity()) == null) {
            return;
        }
        // Zeroes both impulse axes and clears both boolean flags, so the held player cannot steer,
        // jump or sneak.
        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
    }

    /**
     * Values captured before draw overrides the rotations, read back by restore.
     */
    private static final class Scope {
        final float body;
        final float bodyOld;
        final float head;
        final float headOld;
        final float pitch;
        final float pitchOld;

        Scope(float body, float bodyOld, float head, float headOld, float pitch, float pitchOld) {
            this.body = body;
            this.bodyOld = bodyOld;
            this.head = head;
            this.headOld = headOld;
            this.pitch = pitch;
            this.pitchOld = pitchOld;
        }
    }

    /** Arm rotations (rx, ry, rz per arm, right then left) for the clutching pose in flight. */
    private static final float[] CLUTCH = {-2.18F, -0.54F, 0.0F, -2.18F, 0.54F, 0.0F};
    /**
     * Identity map holding at most one Limbs per entity; entries leave in post or when limbs
     * replaces them.
     */
    private static final Map<LivingEntity, Limbs> ARMS =
            new IdentityHashMap<>();

    /** Clutching arms with a small alternating wobble. */
    private static void holdArms(RenderLivingEvent.Pre<?, ?> event, LivingEntity target, float flown, float clock) {
        // The phase offset of 2.1 makes the two arms wobble out of step; the x rotation swings by
        // ±0.1 and y by ±0.05.
        float sway = Mth.m_14031_(clock * 0.55F);
        float counter = Mth.m_14031_(clock * 0.55F + 2.1F);
        limbs(event, target,
                new float[]{CLUTCH[0] + 0.1F * sway, CLUTCH[1] + 0.05F * counter, CLUTCH[2],
                        CLUTCH[3] + 0.1F * counter, CLUTCH[4] - 0.05F * sway, CLUTCH[5]},
                null, flown);
    }

    private static final class Limbs {
        final ModelPart[] parts; // 0 rA, 1 lA, 2 rSleeve, 3 lSleeve, 4 rL, 5 lL, 6 rPant, 7 lPant (null = N/A)
        /**
         * The hide flag each present part had before hide, written back by restore; absent slots
         * save false.
         */
        final boolean[] saved = new boolean[8];
        final float[] arms;
        final float[] legs;
        /**
         * Blend factor from the model's current rotation (0) to the override rotation (1).
         */
        final float weight;

        Limbs(ModelPart[] parts, float[] arms, float[] legs, float weight) {
            this.parts = parts;
            this.arms = arms;
            this.legs = legs;
            this.weight = weight;
            for (int i = 0; i < 8; i++) {
                saved[i] = parts[i] != null && parts[i].f_233556_;
            }
        }

        /**
         * Marks every present part so the main model pass skips it and only ArmLayer draws it.
         */
        void hide() {
            for (ModelPart part : parts) {
                if (part != null) {
                    part.f_233556_ = true;
                }
            }
        }

        void apply() {
            float w = weight;
            if (arms != null) {
                pose(parts[0], arms, 0, w);
                pose(parts[1], arms, 3, w);
                follow(parts[2], parts[0]);
                follow(parts[3], parts[1]);
            }
            if (legs != null) {
                pose(parts[4], legs, 0, w);
                pose(parts[5], legs, 3, w);
                follow(parts[6], parts[4]);
                follow(parts[7], parts[5]);
            }
        }

        private static void pose(ModelPart part, float[] values, int offset, float w) {
            if (part == null) {
                return;
            }
            // Linear blend: a current x rotation of 0, a target of -2.18 and w 0.5 give -1.09.
            part.f_104203_ = Mth.m_14179_(w, part.f_104203_, values[offset]);
            part.f_104204_ = Mth.m_14179_(w, part.f_104204_, values[offset + 1]);
            part.f_104205_ = Mth.m_14179_(w, part.f_104205_, values[offset + 2]);
        }

        /**
         * Copies the limb's pose onto its sleeve or pant layer so both move together.
         */
        private static void follow(ModelPart cover, ModelPart part) {
            if (cover != null && part != null) {
                cover.m_104315_(part);
            }
        }

        void restore() {
            for (int i = 0; i < 8; i++) {
                if (parts[i] != null) {
                    parts[i].f_233556_ = saved[i];
                }
            }
        }
    }

    /** Applies the limb overrides and draws the overridden limbs, which the main model pass skipped. */
    static final class ArmLayer<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {
        ArmLayer(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                            float limbSwing, float limbAmount, float partialTick, float age,
                            float headYaw, float headPitch) {
            Limbs limbs = ARMS.get(entity);
            if (limbs == null) {
                return;
            }
            // Rotations are applied here, after the model's own animation has run, so the blend
            // starts from that frame's pose.
            limbs.apply();
            ResourceLocation texture;
            try {
                texture = m_117347_(entity);
            } catch (RuntimeException ignored) {
                return;
            }
            if (texture == null) {
                return;
            }
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(texture));
            int overlay = LivingEntityRenderer.m_115338_(entity, 0.0F);
            for (ModelPart part : limbs.parts) {
                // Clears the skip flag just while drawing each visible part and sets it again, so
                // the part stays hidden from any other pass until post restores it.
                if (part != null && part.f_104207_) {
                    part.f_233556_ = false;
                    part.m_104301_(pose, consumer, light, overlay);
                    part.f_233556_ = true;
                }
            }
            qaArmFrames++;
        }
    }

    /**
     * Cached reflective handle to the renderer's layer list; layersLooked makes the lookup run
     * only once, even when it finds nothing.
     */
    private static Field layersField;
    private static boolean layersLooked;

    /** Inserts the arm layer first in the renderer's layer list, or appends it if the list can't be reached. */
    static void insertArmLayer(LivingEntityRenderer renderer) {
        try {
            if (!layersLooked) {
                layersLooked = true;
                // Takes the first non-static List field declared by LivingEntityRenderer as the
                // layer list.
                for (Field f : LivingEntityRenderer.class.getDeclaredFields()) {
                    if (List.class.isAssignableFrom(f.getType())
                            && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        layersField = f;
                        break;
                    }
                }
            }
            if (layersField != null
                    && layersField.get(renderer) instanceof List<?> list) {
                @SuppressWarnings("unchecked")
                List<RenderLayer<?, ?>> raw =
                        (List<RenderLayer<?, ?>>) list;
                // Index 0 puts the arm layer ahead of layers added earlier.
                raw.add(0, new ArmLayer(renderer));
                qaArmLayers++;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // Reached when reflection fails or finds no list; the layer is then appended through the
        // renderer's own method.
        renderer.m_115326_(new ArmLayer(renderer));
        qaArmLayers++;
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class LayerSetup {
        private LayerSetup() {
        }

        @SubscribeEvent
        public static void heldArmLayers(EntityRenderersEvent.AddLayers e) {
            for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
                // This entity type is skipped, so its renderers get no arm layer.
                if (type == EntityType.f_20532_) {
                    continue;
                }
                EntityRenderer<?> renderer;
                try {
                    // Types with no renderer, or whose lookup throws, are skipped.
                    renderer = e.getEntityRenderer(type);
                } catch (RuntimeException ignored) {
                    continue;
                }
                if (renderer instanceof LivingEntityRenderer living) {
                    insertArmLayer(living);
                }
            }
        }
    }

    /** Diagnostic counters. */
    public static long qaArmOverrides;
    public static int qaArmLayers;
    public static long qaArmFrames;

    /** Override a non-player living entity's limbs for one frame: the overridden parts are hidden from the main
     *  model pass and drawn by {@link ArmLayer} with the blended rotations.
     *
     *  @param arms 6 rotations in model space (rx,ry,rz per arm) or null
     *  @param legs 6 rotations for the legs or null
     *  @param weight 0..1 blend from the vanilla pose to these rotations */
    public static void limbs(RenderLivingEvent.Pre<?, ?> event, LivingEntity e,
                             float[] arms, float[] legs, float weight) {
        // Does nothing for players, when m_20145_ is true, for a weight of 0 or less, or when
        // there is nothing to override.
        if (e instanceof Player || e.m_20145_() || weight <= 0.0F || (arms == null && legs == null)) {
            return;
        }
        EntityModel<?> model = event.getRenderer().m_7200_();
        ModelPart[] parts = new ModelPart[8];
        if (model instanceof HumanoidModel<?> humanoid) {
            parts[0] = humanoid.f_102811_; // rA
            parts[1] = humanoid.f_102812_; // lA
            parts[4] = humanoid.f_102813_; // rL
            parts[5] = humanoid.f_102814_; // lL
        } else if ((Object) model instanceof IllagerModel<?> illager) {
            try {
                parts[0] = illager.m_142109_().m_171324_("right_arm");
                parts[1] = illager.m_142109_().m_171324_("left_arm");
                parts[4] = illager.m_142109_().m_171324_("right_leg");
                parts[5] = illager.m_142109_().m_171324_("left_leg");
            } catch (RuntimeException ignored) {
                return; // missing part: leave the model as it is
            }
        } else {
            return; // unsupported model
        }
        // Sleeve and pant slots are only filled for player-style models; for other models they
        // stay null.
        if (model instanceof PlayerModel<?> pm) {
            parts[2] = pm.f_103375_; // rSleeve
            parts[3] = pm.f_103374_; // lSleeve
            parts[6] = pm.f_103377_; // rPants
            parts[7] = pm.f_103376_; // lPants
        }
        // Drops the arm and sleeve slots when no arm rotations are given, so they are neither
        // hidden nor redrawn.
        if (arms == null) {
            parts[3] = null;
            parts[2] = null;
            parts[1] = null;
            parts[0] = null;
        }
        if (legs == null) {
            parts[7] = null;
            parts[6] = null;
            parts[5] = null;
            parts[4] = null;
        }
        // Earlier overrides are undone before the new Limbs records visibility; otherwise it would
        // save the already hidden state.
        Limbs old = ARMS.remove(e);
        if (old != null) {
            old.restore();
        }
        Limbs limbs = new Limbs(parts, arms, legs, weight);
        ARMS.put(e, limbs);
        limbs.hide();
        qaArmOverrides++;
    }
}
