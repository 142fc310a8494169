/*
 * Draws the clone entity and, after each draw, records world-space points for its eyes, hands and
 * mouth so other code can place effects on it. During rotation setup (m_7523_) the animator rig is
 * prepared, frame-to-frame jumps are logged by measure, the combo pitch is applied when action is
 * 10, and the rig's body pose is added after the base rotation. m_7392_ then rebuilds the same
 * chain with rootMatrix from entity state alone and pushes each model part through SCRATCH,
 * caching the points in a per-clone Anchor. eyePoint, handPoint and mouthPoint use that cache only
 * when it carries the current game tick, and otherwise estimate the point from position and yaw.
 * The static stacks, ROOT_MATRIX, TURN and POINT are shared scratch state, so each result is
 * copied out before the next call reuses them.
 */
package dev.brivilia.clone27.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.clone27.CloneRegistry27;
import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.combo24.Combo24Math;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CloneRenderer27 extends MobRenderer<SupermanClone27, CloneModel27> {
   public static final ResourceLocation TEXTURE = new ResourceLocation("brivilia", "textures/entity/superman_clone.png");
   public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("brivilia", "superman_clone"), "main");
   /**
    * Used both for the drawn model and in rootMatrix, so cached anchors line up with what is
    * drawn.
    */
   public static final float SCALE = 0.97499996F;
   public static final float YAW_SNAP_DEGREES = 20.0F;
   public static final double POSITION_SNAP_BLOCKS = 1.5D;
   /**
    * Weak keys let an entry go once its clone is no longer referenced elsewhere, so no explicit
    * removal is needed.
    */
   private static final Map<SupermanClone27, CloneRenderer27.Anchor> ANCHORS = new WeakHashMap<SupermanClone27, CloneRenderer27.Anchor>();
   private static final PoseStack SCRATCH = new PoseStack();
   private static final PoseStack ROOT = new PoseStack();
   /**
    * Reused by m_7392_; the two-argument rootMatrix fills it, and the one-argument overload
    * returns a copy.
    */
   private static final Matrix4f ROOT_MATRIX = new Matrix4f();
   private static final Quaternionf TURN = new Quaternionf();
   private static final Vector3f POINT = new Vector3f();
   /**
    * Diagnostic counters written by measure, bodyTransform and m_7392_; nothing here resets them.
    */
   public static long renderedFrames;
   public static int lastAction;
   public static Vec3 lastRightHand;
   public static Vec3 lastHead;
   public static float lastBodyPitch;
   public static long yawSnapFrames;
   public static long positionSnapCount;
   public static long choreoFastFrames;
   public static float maxYawStep;
   public static float lastYawStep;
   public static double maxPositionStep;
   public static double maxPositionExcess;
   public static long measuredFrames;

   public CloneRenderer27(EntityRendererProvider.Context context) {
      super(context, new CloneModel27(context.m_174023_(LAYER)), 0.5F);
      this.m_115326_(new CloneEyes40(this));
   }

   @Override
   public ResourceLocation m_5478_(SupermanClone27 clone) {
      return TEXTURE;
   }

   @Override
   protected void m_7546_(SupermanClone27 clone, PoseStack poseStack, float partialTick) {
      poseStack.m_85841_(SCALE, SCALE, SCALE);
   }

   @Override
   protected void m_7523_(SupermanClone27 clone, PoseStack poseStack, float bob, float bodyYaw, float partialTick) {
      // The rig must be prepared before measure reads its frame baseline and before bodyTransform
      // reads its pose.
      CloneAnimator37.Rig rig = CloneAnimator37.prepare(clone, partialTick);
      measure(clone, rig, bodyYaw, partialTick);
      // Combo pitch goes before super so the order matches rootMatrix: pitch, then body yaw, then
      // the rig's body pose.
      if (clone.action() == 10) {
         comboRotation(poseStack, clone, partialTick);
      }

      super.m_7523_(clone, poseStack, bob, bodyYaw, partialTick);
      bodyTransform(poseStack, rig);
   }

   // Records per-frame yaw and position jumps against the previous frame for diagnostics.
   private static void measure(SupermanClone27 clone, CloneAnimator37.Rig rig, float bodyYaw, float partialTick) {
      // Time is counted in ticks, so dt below is a fraction or multiple of a tick.
      double time = (double)clone.m_9236_().m_46467_() + (double)partialTick;
      double x = Mth.m_14139_(partialTick, clone.f_19790_, clone.m_20185_());
      double y = Mth.m_14139_(partialTick, clone.f_19791_, clone.m_20186_());
      double z = Mth.m_14139_(partialTick, clone.f_19792_, clone.m_20189_());
      // A NaN frameTime means no baseline yet; -1 forces the reset branch.
      double dt = Double.isNaN(rig.frameTime) ? -1.0D : time - rig.frameTime;
      // Only 1e-4 < dt <= 3 is measured. A negative dt, a first frame or a gap over 3 ticks resets
      // the baseline; dt in [0, 1e-4], the same instant drawn again, keeps it.
      if (!(dt > 1.0E-4D) || !(dt <= 3.0D)) {
         if (dt < 0.0D || dt > 1.0E-4D) {
            rig.frameTime = time;
            rig.frameYaw = bodyYaw;
            rig.frameX = x;
            rig.frameY = y;
            rig.frameZ = z;
         }
      } else {
         // Clamping to one tick makes sub-tick frames face the full per-tick limits rather than
         // tighter ones.
         double ticks = Math.max(1.0D, dt);
         float yawStep = Math.abs(Mth.m_14177_(bodyYaw - rig.frameYaw));
         lastYawStep = yawStep;
         maxYawStep = Math.max(maxYawStep, (float)((double)yawStep / ticks));
         // Example: dt 0.5 and a 25-degree change count as a snap (25 > 20); dt 2 and 30 degrees
         // does not, since 30 is not above 40.
         if (yawStep > YAW_SNAP_DEGREES && (double)yawStep > YAW_SNAP_DEGREES * ticks) {
            ++yawSnapFrames;
         }

         double dx = x - rig.frameX;
         double dy = y - rig.frameY;
         double dz = z - rig.frameZ;
         double step = Math.sqrt(dx * dx + dy * dy + dz * dz);
         // Allowed travel is the clone's speed times dt plus 15%. Example: 0.4 per tick over one
         // tick allows 0.46, so a 2.0-block step leaves 1.54 excess, above 1.5, and is counted.
         double expected = clone.m_20184_().m_82553_() * dt * 1.15D;
         double excess = step - expected;
         boolean choreo = clone.action() == 10;
         // Jumps during the combo go to a separate counter and stay out of the maxima below, since
         // the combo moves the clone on purpose.
         if (excess > POSITION_SNAP_BLOCKS && excess > POSITION_SNAP_BLOCKS * ticks) {
            if (choreo) {
               ++choreoFastFrames;
            } else {
               ++positionSnapCount;
            }
         }

         if (!choreo) {
            maxPositionStep = Math.max(maxPositionStep, step / ticks);
            maxPositionExcess = Math.max(maxPositionExcess, excess / ticks);
         }

         ++measuredFrames;
         // The baseline moves forward only after a real gap, so each measurement covers one frame
         // interval.
         if (dt < 0.0D || dt > 1.0E-4D) {
            rig.frameTime = time;
            rig.frameYaw = bodyYaw;
            rig.frameX = x;
            rig.frameY = y;
            rig.frameZ = z;
         }

      }
   }

   /**
    * Adds the rig's body offset, then Z, Y and X rotations about a pivot 0.7 up; with no active
    * rig it does nothing. Shared by the renderer and rootMatrix so both chains stay identical.
    */
   static void bodyTransform(PoseStack poseStack, CloneAnimator37.Rig rig) {
      if (rig != null && rig.active()) {
         Vec3f pos = rig.get("body", TransformType.POSITION, Vec3f.ZERO);
         poseStack.m_252880_(pos.getX().floatValue(), pos.getY().floatValue() + 0.7F, pos.getZ().floatValue());
         Vec3f rot = rig.get("body", TransformType.ROTATION, Vec3f.ZERO);
         poseStack.m_252781_(Axis.f_252403_.m_252961_(rot.getZ().floatValue()));
         poseStack.m_252781_(Axis.f_252436_.m_252961_(rot.getY().floatValue()));
         poseStack.m_252781_(Axis.f_252529_.m_252961_(rot.getX().floatValue()));
         poseStack.m_252880_(0.0F, -0.7F, 0.0F);
         lastBodyPitch = rot.getX().floatValue();
      }
   }

   @Override
   public void m_7392_(SupermanClone27 clone, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
      // super runs first so the model parts carry this frame's pose before they are sampled.
      super.m_7392_(clone, yaw, partialTick, poseStack, buffers, light);
      CloneModel27 model = this.m_7200_();
      // Built from identity plus the clone's position, not from the passed stack, so the anchors
      // come out in world coordinates.
      Matrix4f root = rootMatrix(clone, partialTick, ROOT_MATRIX);
      CloneRenderer27.Anchor anchor = ANCHORS.computeIfAbsent(clone, k -> new CloneRenderer27.Anchor());
      anchor.tick = clone.m_9236_().m_46467_();
      anchor.partial = partialTick;
      // Offsets are in model units about the head part; the eyes mirror on X at ±0.10625.
      anchor.leftEye = part(root, model.f_102808_, -0.10625F, -0.28125F, -0.279F);
      anchor.rightEye = part(root, model.f_102808_, 0.10625F, -0.28125F, -0.279F);
      // Hands go through the upper arm and then the forearm, 0.28125 down the forearm.
      anchor.rightHand = joint(root, model.f_102811_, model.rightForearm, 0.0F, 0.28125F, 0.0F);
      anchor.leftHand = joint(root, model.f_102812_, model.leftForearm, 0.0F, 0.28125F, 0.0F);
      anchor.mouth = part(root, model.f_102808_, 0.0F, -0.1125F, -0.279F);
      lastRightHand = anchor.rightHand;
      // lastHead is the midpoint between the two eyes.
      lastHead = anchor.leftEye.m_82549_(anchor.rightEye).m_82490_(0.5D);
      lastAction = clone.action();
      ++renderedFrames;
   }

   private static Vec3 part(Matrix4f root, ModelPart part, float x, float y, float z) {
      // Seeds the top of SCRATCH with root, applies the part's own transform, and maps the local
      // point; the closing call keeps the stack depth unchanged.
      SCRATCH.m_85836_();
      SCRATCH.m_85850_().m_252922_().set(root);
      part.m_104299_(SCRATCH);
      SCRATCH.m_85850_().m_252922_().transformPosition(x, y, z, POINT);
      SCRATCH.m_85849_();
      // A new Vec3 is needed because POINT is overwritten by the next call.
      return new Vec3((double)POINT.x(), (double)POINT.y(), (double)POINT.z());
   }

   private static Vec3 joint(Matrix4f root, ModelPart upper, ModelPart lower, float x, float y, float z) {
      SCRATCH.m_85836_();
      SCRATCH.m_85850_().m_252922_().set(root);
      upper.m_104299_(SCRATCH);
      lower.m_104299_(SCRATCH);
      SCRATCH.m_85850_().m_252922_().transformPosition(x, y, z, POINT);
      SCRATCH.m_85849_();
      return new Vec3((double)POINT.x(), (double)POINT.y(), (double)POINT.z());
   }

   /**
    * Only the tick is compared, not the partial, so a cache from an earlier frame in the same tick
    * still counts; Anchor's MIN_VALUE start is never fresh.
    */
   private static boolean fresh(SupermanClone27 clone, CloneRenderer27.Anchor a) {
      return a != null && a.tick == clone.m_9236_().m_46467_() && a.leftEye != null;
   }

   public static Vec3 eyePoint(SupermanClone27 clone, float partialTick, int side) {
      CloneRenderer27.Anchor anchor = ANCHORS.get(clone);
      if (fresh(clone, anchor)) {
         return side < 0 ? anchor.leftEye : anchor.rightEye;
      } else {
         // Fallback: eye height plus 0.25 along facing, moved 0.1 per unit of side along a
         // horizontal perpendicular; -1 and 1 give opposite eyes.
         Vec3 forward = Combo24Math.forward(clone.m_146908_());
         Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
         return position(clone, partialTick).m_82520_(0.0D, (double)clone.m_20192_(), 0.0D).m_82549_(forward.m_82490_(0.25D)).m_82549_(right.m_82490_((double)side * 0.1D));
      }
   }

   public static Vec3 handPoint(SupermanClone27 clone, float partialTick, boolean right) {
      CloneRenderer27.Anchor anchor = ANCHORS.get(clone);
      if (fresh(clone, anchor)) {
         return right ? anchor.rightHand : anchor.leftHand;
      } else {
         // Fallback puts both hands at the same spot, 1.2 up and 0.5 ahead.
         return position(clone, partialTick).m_82520_(0.0D, 1.2D, 0.0D).m_82549_(Combo24Math.forward(clone.m_146908_()).m_82490_(0.5D));
      }
   }

   public static Vec3 mouthPoint(SupermanClone27 clone, float partialTick) {
      CloneRenderer27.Anchor anchor = ANCHORS.get(clone);
      // Fallback is the midpoint of the two estimated eyes, lowered 0.2.
      return fresh(clone, anchor) ? anchor.mouth : eyePoint(clone, partialTick, 1).m_82549_(eyePoint(clone, partialTick, -1)).m_82490_(0.5D).m_82520_(0.0D, -0.2D, 0.0D);
   }

   static Vec3 position(LivingEntity entity, float t) {
      return new Vec3(Mth.m_14139_(t, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(t, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(t, entity.f_19792_, entity.m_20189_()));
   }

   private static float bodyYaw(SupermanClone27 clone, float t) {
      return Mth.m_14189_(t, clone.f_20884_, clone.f_20883_);
   }

   public static float tilt(SupermanClone27 clone, float partialTick) {
      CloneAnimator37.Rig rig = CloneAnimator37.current(clone);
      // Returns the rig's body X rotation, or 0 when no active rig exists.
      return rig != null && rig.active() ? rig.get("body", TransformType.ROTATION, Vec3f.ZERO).getX().floatValue() : 0.0F;
   }

   // Pitches the clone around a pivot 0.9 blocks up, facing the combo target.
   private static void comboRotation(PoseStack poseStack, SupermanClone27 clone, float partialTick) {
      double age = (double)clone.actionAge(partialTick);
      // Active only for age 12 up to but not including 135.
      if (!(age < 12.0D) && !(age >= 135.0D)) {
         Entity target = clone.m_9236_().m_6815_(clone.targetId());
         // Faces opposite the target's yaw, or uses the clone's own yaw if the target is not
         // found.
         float yaw = target == null ? clone.m_146908_() : target.m_146908_() - 180.0F;
         poseStack.m_85837_(0.0D, 0.9D, 0.0D);
         // rotY(-yaw)·rotX(tilt)·rotY(yaw) tilts about a horizontal axis set by yaw rather than
         // the world X axis.
         poseStack.m_252781_(TURN.rotationY((float)Math.toRadians((double)(-yaw))).rotateX((float)Combo24Math.casterTilt(age)).rotateY((float)Math.toRadians((double)yaw)));
         poseStack.m_85837_(0.0D, -0.9D, 0.0D);
      }
   }

   static Matrix4f rootMatrix(SupermanClone27 clone, float partialTick) {
      // Copied so callers own the result while ROOT_MATRIX keeps being reused.
      return new Matrix4f(rootMatrix(clone, partialTick, ROOT_MATRIX));
   }

   static Matrix4f rootMatrix(SupermanClone27 clone, float partialTick, Matrix4f out) {
      PoseStack stack = ROOT;
      stack.m_85836_();
      // Both matrices are reset so nothing from an earlier use of ROOT carries over.
      stack.m_85850_().m_252922_().identity();
      stack.m_85850_().m_252943_().identity();
      stack.m_85837_(Mth.m_14139_(partialTick, clone.f_19790_, clone.m_20185_()), Mth.m_14139_(partialTick, clone.f_19791_, clone.m_20186_()), Mth.m_14139_(partialTick, clone.f_19792_, clone.m_20189_()));
      if (clone.action() == 10) {
         comboRotation(stack, clone, partialTick);
      }

      stack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw(clone, partialTick)));
      bodyTransform(stack, CloneAnimator37.current(clone));
      // The negative X and Y flip into model space.
      stack.m_85841_(-SCALE, -SCALE, SCALE);
      // Moves down 1.501 after the flip into model space.
      stack.m_85837_(0.0D, -1.501D, 0.0D);
      out.set(stack.m_85850_().m_252922_());
      stack.m_85849_();
      return out;
   }

   /**
    * Returns the world point where the clone's hand should grip the target.
    */
   static Vec3 gripGoal(SupermanClone27 clone, LivingEntity target, float partialTick, boolean combo) {
      Vec3 base = position(target, partialTick);
      float yaw = combo ? target.m_146908_() - 180.0F : clone.m_146908_();
      Vec3 forward = Combo24Math.forward(yaw);
      Vec3 side = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
      if (!combo) {
         // Grab: eye height less 0.35, at least 0.15, moved back and sideways by width-capped
         // amounts. Example width 0.6: back min(0.25, 0.27) = 0.25, side min(0.2, 0.18) = 0.18.
         return base.m_82520_(0.0D, Math.max(0.15D, (double)target.m_20192_() - 0.35D), 0.0D).m_82549_(forward.m_82490_(-Math.min(0.25D, (double)target.m_20205_() * 0.45D))).m_82549_(side.m_82490_(-Math.min(0.2D, (double)target.m_20205_() * 0.3D)));
      } else {
         double age = (double)clone.actionAge(partialTick);
         double height = (double)target.m_20206_();
         double back = Combo24Math.headContactBack(age);
         // Combo: the offset is measured from the target's mid-height, so the rotation below tilts
         // it about the same pivot CloneVictimPose27 uses.
         Vec3 offset = forward.m_82490_(back).m_82549_(side.m_82490_(0.08D)).m_82520_(0.0D, (double)target.m_20192_() - height * 0.5D, 0.0D);
         Vector3f v = new Vector3f((float)offset.f_82479_, (float)offset.f_82480_, (float)offset.f_82481_);
         (new Quaternionf()).rotationY((float)Math.toRadians((double)(-yaw))).rotateX((float)Combo24Math.victimTilt(age)).rotateY((float)Math.toRadians((double)yaw)).transform(v);
         // Adds back the half height removed from the offset.
         return base.m_82520_((double)v.x(), (double)v.y() + height * 0.5D, (double)v.z());
      }
   }

   static {
      // Gives readers a non-null value before the first render.
      lastRightHand = Vec3.f_82478_;
      lastHead = Vec3.f_82478_;
   }

   private static final class Anchor {
      long tick = Long.MIN_VALUE;
      /**
       * Stored with tick but not read by fresh.
       */
      float partial;
      Vec3 leftEye;
      Vec3 rightEye;
      Vec3 rightHand;
      Vec3 leftHand;
      Vec3 mouth;
   }

   @Mod.EventBusSubscriber(
      modid = "brivilia",
      value = {Dist.CLIENT},
      bus = Mod.EventBusSubscriber.Bus.MOD
   )
   public static final class Setup {
      @SubscribeEvent
      public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
         event.registerLayerDefinition(CloneRenderer27.LAYER, CloneModel27::layer);
      }

      @SubscribeEvent
      public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
         event.registerEntityRenderer(CloneRegistry27.TYPE, CloneRenderer27::new);
      }
   }
}
