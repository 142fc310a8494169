/*
 * While the client draws living entities, poses any entity that a clone is grabbing (action 9) or
 * comboing (action 10). pre scans the level for the first clone whose target is the entity being
 * drawn and whose action age is in range. It then overwrites the entity's yaw and pitch fields,
 * adds a tilt to the pose stack for the combo, and saves the old state in SCOPES. post undoes
 * both. The end-of-tick handler restores any entry post never removed, so no override outlasts the
 * tick. Lowest priority on pre and highest on post keep these changes closest to the draw.
 */
package dev.brivilia.clone27.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.combo24.Combo24Math;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(
   modid = "brivilia",
   value = {Dist.CLIENT}
)
public final class CloneVictimPose27 {
   // Identity keys match the exact entity object that post receives.
   private static final Map<LivingEntity, CloneVictimPose27.Scope> SCOPES = new IdentityHashMap<LivingEntity, CloneVictimPose27.Scope>();
   public static int renderedVictims;

   // Forces the victim of a clone grab or combo to face the clone and tilts it; undone in post().
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void pre(RenderLivingEvent.Pre<?, ?> event) {
      LivingEntity target = event.getEntity();
      if (target.m_6084_()) {
         Minecraft minecraft = Minecraft.m_91087_();
         if (minecraft.f_91073_ != null) {
            Iterator<Entity> entities = minecraft.f_91073_.m_104735_().iterator();

            while(true) {
               Entity entity;
               do {
                  if (!entities.hasNext()) {
                     return;
                  }

                  entity = entities.next();
               } while(!(entity instanceof SupermanClone27));

               SupermanClone27 clone = (SupermanClone27)entity;
               if (clone.targetId() == target.m_19879_()) {
                  int action = clone.action();
                  float age = clone.actionAge(event.getPartialTick());
                  // Grab applies for ages 6 up to 40; the combo applies from the start up to 117.
                  if (action == 9 && age >= 6.0F && age < 40.0F || action == 10 && age < 117.0F) {
                     CloneVictimPose27.Rotation saved = new CloneVictimPose27.Rotation(target);
                     // In a grab the victim turns to face the clone; in the combo it keeps its own
                     // yaw.
                     float yaw = action == 9 ? clone.m_146908_() + 180.0F : target.m_146908_();
                     target.m_146922_(yaw);
                     // Current and previous values are all set, so every partial tick gets the
                     // same yaw.
                     target.f_20886_ = yaw;
                     target.f_20885_ = yaw;
                     target.f_20884_ = yaw;
                     target.f_20883_ = yaw;
                     target.f_19859_ = yaw;
                     target.m_146926_(0.0F);
                     target.f_19860_ = 0.0F;
                     boolean pushed = false;
                     // Three phases: an ease up to 1.05 over 12–28, two hit pulses up to 89 with
                     // start and end set by age (40–66, then 69–89), then victimTilt, the same
                     // curve gripGoal uses.
                     if (action == 10 && age >= 12.0F) {
                        double tilt;
                        if (age < 28.0F) {
                           tilt = 1.05D * ComboModelEase(age, 12, 28);
                        } else if (age < 89.0F) {
                           int hit = age < 69.0F ? 40 : 69;
                           int end = age < 69.0F ? 66 : 89;
                           tilt = 1.05D * ComboModelEase(age, hit, hit + 4) * (1.0D - ComboModelEase(age, end - 8, end));
                        } else {
                           tilt = Combo24Math.victimTilt((double)age);
                        }

                        PoseStack poseStack = event.getPoseStack();
                        // This push is balanced by the pop in post, marked through pushed.
                        poseStack.m_85836_();
                        poseStack.m_85837_(0.0D, (double)target.m_20206_() * 0.5D, 0.0D);
                        float originYaw = (float)Math.toRadians((double)(yaw - 180.0F));
                        // Tilts about the victim's mid-height on an axis set by its yaw, matching
                        // comboRotation's conjugation.
                        poseStack.m_252781_((new Quaternionf()).rotationY(-originYaw).rotateX((float)tilt).rotateY(originYaw));
                        poseStack.m_85837_(0.0D, -((double)target.m_20206_()) * 0.5D, 0.0D);
                        pushed = true;
                     }

                     // The event's stack is kept so post pops the same one.
                     SCOPES.put(target, new CloneVictimPose27.Scope(saved, event.getPoseStack(), pushed));
                     ++renderedVictims;
                     return;
                  }
               }
            }
         }
      }
   }

   private static double ComboModelEase(double t, int a, int b) {
      return Combo24Math.progress(t, a, b);
   }

   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void post(RenderLivingEvent.Post<?, ?> event) {
      // Removed first so a failure below cannot leave the entry behind.
      CloneVictimPose27.Scope scope = SCOPES.remove(event.getEntity());
      if (scope != null) {
         try {
            if (scope.pushed) {
               scope.stack.m_85849_();
            }
         } finally {
            // In finally so the rotation comes back even if the pop throws.
            scope.rotation.restore(event.getEntity());
         }

      }
   }

   @SubscribeEvent
   public static void tick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         // Restores entities whose post event never arrived.
         SCOPES.forEach((entity, scope) -> {
            scope.rotation.restore(entity);
         });
         SCOPES.clear();
      }
   }

   private static record Scope(CloneVictimPose27.Rotation rotation, PoseStack stack, boolean pushed) {
   }

   // Holds the eight rotation values pre overwrites, current and previous.
   private static record Rotation(float yaw, float oldYaw, float pitch, float oldPitch, float body, float oldBody, float head, float oldHead) {
      Rotation(LivingEntity entity) {
         this(entity.m_146908_(), entity.f_19859_, entity.m_146909_(), entity.f_19860_, entity.f_20883_, entity.f_20884_, entity.f_20885_, entity.f_20886_);
      }

      void restore(LivingEntity entity) {
         entity.m_146922_(this.yaw);
         entity.f_19859_ = this.oldYaw;
         entity.m_146926_(this.pitch);
         entity.f_19860_ = this.oldPitch;
         entity.f_20883_ = this.body;
         entity.f_20884_ = this.oldBody;
         entity.f_20885_ = this.head;
         entity.f_20886_ = this.oldHead;
      }
   }
}
