/*
 * Moves, pitches or tilts an entity's rendered body while another player's client-side
 * `Shazam42Client.Remote` state says it is lifted, grabbed, tumbled or slammed. Each lookup scans
 * every player in the level for a `Remote` whose target id equals the entity's id, and derives a
 * time in ticks from the level's game time, the partial tick and a phase start stamp. `heldPre`
 * picks one effect in a fixed priority (lift hold, grab, slam, tumble, impact), pushes a pose and
 * remembers the stack in `SCOPES`. `heldPost` pops that pose in the matching post event. `visual`
 * and `belly` apply the same hold transform to single points, and the static block exposes grab
 * state to `GrabFly45`.
 */
package dev.brivilia.shazam42.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.client.GrabFly45;
import dev.brivilia.client.HeldVisual33;
import dev.brivilia.power.GrabRig36;
import dev.brivilia.shazam42.Shazam42Lift;
import dev.brivilia.shazam42.Shazam42Ult;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Shazam42Held {
   /**
    * Stacks pushed in `heldPre`, keyed by entity identity. Each entry must be popped exactly once
    * by `heldPost`, so every branch that stores a stack pushes exactly one pose.
    */
   private static final Map<LivingEntity, PoseStack> SCOPES = new IdentityHashMap<>();
   /**
    * Per-frame counters and the last hold pitch and grip distance, written only by the render
    * hooks.
    */
   public static int placedFrames;
   public static float lastPitch;
   public static double lastGap;
   public static int grabFrames;
   public static int tumbleFrames;
   public static int slamFrames;

   private Shazam42Held() {
   }

   /**
    * A lift counts only if the holder is not the entity itself and `liftSize` is not above 1.5. It
    * lasts through phases 2–4 and for the first 7 ticks of phase 5. Example: with `liftPhaseAt`
    * 100, game time 106 still returns the holder, but 107 does not.
    */
   static Player holder(Entity e) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91073_ != null && e != null) {
         for (Player p : mc.f_91073_.m_6907_()) {
            Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
            if (r != null && r.liftTarget == e.m_19879_() && !(r.liftSize > 1.5F) && p != e) {
               if (r.liftPhase >= 2 && r.liftPhase <= 4) {
                  return p;
               }

               if (r.liftPhase == 5 && (double)mc.f_91073_.m_46467_() - r.liftPhaseAt < 7.0) {
                  return p;
               }
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Returns degrees, with `t` in ticks since the phase began. Phase 2 eases 0→18 over 7 ticks,
    * phase 3 eases 18→80 over 12.8 ticks, phase 4 holds 80 plus jolts, and phase 5 eases 80→0 over
    * 6 ticks.
    */
   static float pitch(Shazam42Client.Remote r, float t, float age) {
      return switch (r.liftPhase) {
         case 2 -> 18.0F * smooth(t / 7.0F);
         case 3 -> 18.0F + 62.0F * smooth(t / 12.8F);
         case 4 -> {
            // Short decaying jolt after each strike
            float jolt = 0.0F;

            for (int s : Shazam42Lift.STRIKES) {
               float d = t - s;
               if (d >= 0.0F && d < 6.0F) {
                  // Each strike within the last 6 ticks adds a sine bump that shrinks as it ages.
                  // Negative halves lose to the 0 start in `max`. Example: 1 tick after a strike,
                  // sin(1.6) × 5 × 0.9 ≈ 4.5 degrees.
                  jolt = Math.max(jolt, (float)Math.sin(d * 1.6F) * (6.0F - d) * 0.9F);
               }
            }

            yield 80.0F + jolt;
         }
         case 5 -> 80.0F * (1.0F - smooth(t / 6.0F));
         default -> 0.0F;
      };
   }

   static float smooth(float v) {
      v = Mth.m_14036_(v, 0.0F, 1.0F);
      return v * v * (3.0F - 2.0F * v);
   }

   /**
    * Prefers the animated hand anchors: the midpoint of the hands, pulled a quarter of the way
    * toward the chest and raised 0.32. Without anchors it falls back to 0.4 forward along
    * `liftYaw` at height 1.35.
    */
   static Vec3 waist(Player holder, Shazam42Client.Remote r, float partial) {
      Shazam42Fx.Anchors a = Shazam42Fx.anchors(holder, true);
      if (a != null) {
         Vec3 hands = a.rightHand.m_82549_(a.leftHand).m_82490_(0.5);
         return hands.m_82549_(a.chest.m_82546_(hands).m_82490_(0.25)).m_82520_(0.0, 0.32, 0.0);
      } else {
         double fx = (double)(-Mth.m_14031_(r.liftYaw * (float) (Math.PI / 180.0)));
         double fz = (double)Mth.m_14089_(r.liftYaw * (float) (Math.PI / 180.0));
         return holder.m_20318_(partial).m_82520_(fx * 0.4, 1.35, fz * 0.4);
      }
   }

   /**
    * Returns null when nobody holds the entity. Otherwise `shift` is the vector that carries the
    * body's middle (half its height above the render position) onto the holder's grip, and
    * `fx`/`fz` form the horizontal forward unit vector for `liftYaw`.
    */
   static Shazam42Held.Hold hold(LivingEntity e, float partial) {
      Player h = holder(e);
      if (h == null) {
         return null;
      } else {
         Minecraft mc = Minecraft.m_91087_();
         Shazam42Client.Remote r = Shazam42Client.remote(h.m_19879_());
         float t = (float)((double)mc.f_91073_.m_46467_() + partial - r.liftPhaseAt);
         Shazam42Held.Hold o = new Shazam42Held.Hold();
         o.pitch = pitch(r, t, h.f_19797_ + partial);
         o.pivot = e.m_20206_() * 0.5;
         o.renderPos = e.m_20318_(partial);
         Vec3 w = waist(h, r, partial);
         Vec3 own = o.renderPos.m_82520_(0.0, o.pivot, 0.0);
         // While being released, ease back toward the entity's own position
         if (r.liftPhase == 5) {
            // Example: at t = 3, `smooth(0.5)` = 0.5 puts the target halfway between grip and
            // body, and from t = 6 onward `shift` is zero.
            w = w.m_82549_(own.m_82546_(w).m_82490_(smooth(t / 6.0F)));
         }

         o.shift = w.m_82546_(own);
         o.fx = (double)(-Mth.m_14031_(r.liftYaw * (float) (Math.PI / 180.0)));
         o.fz = (double)Mth.m_14089_(r.liftYaw * (float) (Math.PI / 180.0));
         return o;
      }
   }

   /**
    * Maps a world point on the entity into its displayed position while held. The point is taken
    * relative to the body's middle, rotated by −pitch about the horizontal axis perpendicular to
    * forward (the same axis and angle as `heldPre`), and then re-added at the shifted middle.
    * Points pass through unchanged when the entity is not held.
    */
   static Vec3 visual(LivingEntity e, Vec3 point, float partial) {
      Shazam42Held.Hold o = hold(e, partial);
      if (o == null) {
         return point;
      } else {
         Vec3 pivot = o.renderPos.m_82520_(0.0, o.pivot, 0.0);
         Vec3 rel = point.m_82546_(e.m_20318_(partial)).m_82492_(0.0, o.pivot, 0.0);
         Vec3 axis = new Vec3(o.fz, 0.0, -o.fx);
         Vec3 rot = rotate(rel, axis, -o.pitch * (float) (Math.PI / 180.0));
         return pivot.m_82549_(o.shift).m_82549_(rot);
      }
   }

   static Vec3 belly(LivingEntity e, float partial) {
      Shazam42Held.Hold o = hold(e, partial);
      if (o == null) {
         return null;
      } else {
         Vec3 pivot = o.renderPos.m_82520_(0.0, o.pivot, 0.0).m_82549_(o.shift);
         // Tilts the forward vector with the body, then steps out half the entity's width plus
         // 0.05 from the shifted middle, giving a point just in front of the belly.
         Vec3 front = rotate(new Vec3(o.fx, 0.0, o.fz), new Vec3(o.fz, 0.0, -o.fx), -o.pitch * (float) (Math.PI / 180.0));
         return pivot.m_82549_(front.m_82490_(e.m_20205_() * 0.5 + 0.05));
      }
   }

   /**
    * Only grab phases 1 and 2 count; the first matching player in the level's list wins.
    */
   static Player grabHolder(Entity e) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91073_ != null && e != null) {
         for (Player p : mc.f_91073_.m_6907_()) {
            Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
            if (r != null && p != e && r.grabTarget == e.m_19879_() && (r.grabPhase == 1 || r.grabPhase == 2)) {
               return p;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   static Vec3 grabFeet(LivingEntity t, float partial) {
      Player h = grabHolder(t);
      if (h == null) {
         return null;
      } else {
         Minecraft mc = Minecraft.m_91087_();
         Shazam42Client.Remote r = Shazam42Client.remote(h.m_19879_());
         double age = (double)mc.f_91073_.m_46467_() + partial - r.grabPhaseAt;
         // Wind-up ramps 0→1 over the first 6 ticks of phase 2 and is 0 in phase 1.
         float windup = r.grabPhase == 2 ? (float)Mth.m_14008_(age / 6.0, 0.0, 1.0) : 0.0F;
         Vec3 anchor = GrabRig36.anchor(h.m_9236_(), h, t, h.m_20318_(partial), h.m_5675_(partial), h.m_5686_(partial), windup);
         if (anchor == null) {
            return null;
         } else {
            // During the first 5 ticks of phase 1, the feet blend from the entity's own render
            // position to the anchor. Example: at age 2.5 the blend weight is
            // `GrabRig36.smooth(0.5)`. After that the anchor is used directly.
            return r.grabPhase == 1 && age < 5.0
               ? t.m_20318_(partial).m_165921_(anchor, GrabRig36.smooth((float)(age / 5.0)))
               : anchor;
         }
      }
   }

   static Quaternionf tumble(LivingEntity e, float partial) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91073_ == null) {
         return null;
      } else {
         for (Player p : mc.f_91073_.m_6907_()) {
            Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
            if (r != null && r.ultTarget == e.m_19879_() && r.ultPhase == 6) {
               double age = (double)mc.f_91073_.m_46467_() + partial - r.ultPhaseAt;
               // Ult phase 6 is split into segments; `ts` is time within segment `k`. Nothing
               // tilts until 8 ticks into it, and then `u` stays 0 for `HIT_STOP[k]` ticks before
               // ramping to 1 over 10 ticks (segment 2) or 6 ticks.
               int k = Shazam42Ult.segment((int)age);
               double ts = age - Shazam42Ult.SEG_START[k];
               double since = ts - 6.0 - 2.0;
               if (since < 0.0) {
                  return null;
               }

               double stop = Shazam42Ult.HIT_STOP[k];
               double dur = k == 2 ? 10.0 : 6.0;
               double u = since < stop ? 0.0 : Mth.m_14008_((since - stop) / dur, 0.0, 1.0);
               double fx = (double)(-Mth.m_14031_(r.ultYaw * (float) (Math.PI / 180.0)));
               double fz = (double)Mth.m_14089_(r.ultYaw * (float) (Math.PI / 180.0));
               tumbleFrames++;
               if (k == 2) {
                  // Segment 2 pitches about the axis perpendicular to forward, from −40 to −60
                  // degrees, and reaches −60 once u ≥ 1/1.3 ≈ 0.77.
                  float a = (float)(-(40.0 + 20.0 * Math.sin(Math.min(1.0, u * 1.3) * Math.PI * 0.5))) * (float) (Math.PI / 180.0);
                  return new Quaternionf().rotationAxis(a, (float)(-fz), 0.0F, (float)fx);
               }

               // Tilt sideways, to opposite sides for the first and second segment
               double side = k == 0 ? 0.85 : -0.85;
               double ax = fx * 0.5 + -fz * side;
               double az = fz * 0.5 + fx * side;
               double len = Math.sqrt(ax * ax + az * az);
               // Tilt amount 30 + 14·sin(πu) − 20u degrees, e.g. 30 at u = 0, 34 at u = 0.5 and 10
               // at u = 1. The axis mixes half of forward with 0.85 of sideways and is normalised.
               float a = (float)((k == 0 ? 1.0 : -1.0) * (30.0 + 14.0 * Math.sin(u * Math.PI) - 20.0 * u)) * (float) (Math.PI / 180.0);
               return new Quaternionf().rotationAxis(a, (float)(ax / len), 0.0F, (float)(az / len));
            }
         }

         return null;
      }
   }

   public static float slamTilt(LivingEntity e, float partial) {
      float[] sl = slam(e, partial);
      return sl == null ? 0.0F : sl[0];
   }

   /**
    * Only for entities `Shazam42Ult.supine` accepts. Phase 7 eases the angle from −60 to −90 and
    * `flat` from 0 to 1 over 6 ticks. Phase 8 holds −90. Phase 9 waits until tick 12, eases back
    * over 3 ticks, and returns null once finished. Example: phase 9 at age 13.5 gives −45 degrees
    * with `flat` 0.5.
    */
   static float[] slam(LivingEntity e, float partial) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91073_ != null && Shazam42Ult.supine(e)) {
         for (Player p : mc.f_91073_.m_6907_()) {
            Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
            if (r != null && r.ultTarget == e.m_19879_()) {
               int ph = r.ultPhase;
               if (ph == 7 || ph == 8 || ph == 9) {
                  double age = (double)mc.f_91073_.m_46467_() + partial - r.ultPhaseAt;
                  double angle;
                  double flat;
                  if (ph == 7) {
                     double u = Mth.m_14008_(age / 6.0, 0.0, 1.0);
                     u = u * u * (3.0 - 2.0 * u);
                     angle = -(60.0 + 30.0 * u);
                     flat = u;
                  } else if (ph == 8) {
                     angle = -90.0;
                     flat = 1.0;
                  } else {
                     double u = Mth.m_14008_((age - 12.0) / 3.0, 0.0, 1.0);
                     if (u >= 1.0) {
                        return null;
                     }

                     u = u * u * (3.0 - 2.0 * u);
                     angle = -90.0 * (1.0 - u);
                     flat = 1.0 - u;
                  }

                  double fx = (double)(-Mth.m_14031_(r.ultYaw * (float) (Math.PI / 180.0)));
                  double fz = (double)Mth.m_14089_(r.ultYaw * (float) (Math.PI / 180.0));
                  // Lowers the body by its half-height minus `Shazam42Ult.depth`, scaled by how
                  // flat it is.
                  float drop = (float)((e.m_20206_() * 0.5 - Shazam42Ult.depth(e)) * flat);
                  // angle in degrees, vertical drop, rotation axis x and z
                  return new float[]{(float)angle, drop, (float)(-fz), (float)fx};
               }
            }
         }

         return null;
      } else {
         return null;
      }
   }

   // Rodrigues rotation of v around a unit axis
   static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
      // Requires a unit axis. Example: rotating (1,0,0) about (0,0,1) by π/2 gives (0,1,0).
      double c = Math.cos(angle);
      double s = Math.sin(angle);
      Vec3 cross = axis.m_82537_(v);
      double dot = axis.m_82526_(v);
      return v.m_82490_(c).m_82549_(cross.m_82490_(s)).m_82549_(axis.m_82490_(dot * (1.0 - c)));
   }

   /**
    * Lowest priority runs this after other pre-render listeners. The branch order decides which
    * effect wins when several apply, and only entities passing `m_6084_()` are transformed.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void heldPre(RenderLivingEvent.Pre<?, ?> e) {
      LivingEntity t = e.getEntity();
      if (t.m_6084_()) {
         Shazam42Held.Hold o = hold(t, e.getPartialTick());
         if (o == null) {
            Vec3 feet = grabFeet(t, e.getPartialTick());
            Player gh = grabHolder(t);
            // When the grab is in flight and `HeldVisual33.draw` reports it handled the frame,
            // nothing is pushed or stored, so `heldPost` has nothing to pop.
            if (gh instanceof AbstractClientPlayer holder
               && GrabFly45.flight(holder, e.getPartialTick()) > 0.0F
               && HeldVisual33.draw(e, holder, t, e.getPartialTick(), feet, new Quaternionf(), (float)GrabRig36.collar(t))) {
               grabFrames++;
               return;
            }

            if (feet != null) {
               Vec3 shift = feet.m_82546_(t.m_20318_(e.getPartialTick()));
               PoseStack ps = e.getPoseStack();
               ps.m_85836_();
               ps.m_85837_(shift.f_82479_, shift.f_82480_, shift.f_82481_);
               SCOPES.put(t, ps);
               grabFrames++;
               return;
            }

            float[] sl = slam(t, e.getPartialTick());
            if (sl != null) {
               double mid = t.m_20206_() * 0.5;
               PoseStack ps = e.getPoseStack();
               ps.m_85836_();
               ps.m_85837_(0.0, mid - (double)sl[1], 0.0);
               ps.m_252781_(new Quaternionf().rotationAxis(sl[0] * (float) (Math.PI / 180.0), sl[2], 0.0F, sl[3]));
               ps.m_85837_(0.0, -mid, 0.0);
               SCOPES.put(t, ps);
               slamFrames++;
               return;
            }

            Quaternionf q = tumble(t, e.getPartialTick());
            if (q != null) {
               double mid = t.m_20206_() * 0.5;
               PoseStack ps = e.getPoseStack();
               ps.m_85836_();
               ps.m_85837_(0.0, mid, 0.0);
               ps.m_252781_(q);
               ps.m_85837_(0.0, -mid, 0.0);
               SCOPES.put(t, ps);
               return;
            }

            // The stored stack is popped once in `heldPost`, which balances only if `apply` pushed
            // one pose when it returned true.
            if (Shazam42Impact.apply(t, e.getPoseStack(), e.getPartialTick())) {
               SCOPES.put(t, e.getPoseStack());
            }
         } else {
            // Move to the holder's grip and pitch around the body's middle
            PoseStack ps = e.getPoseStack();
            ps.m_85836_();
            ps.m_85837_(o.shift.f_82479_, o.shift.f_82480_, o.shift.f_82481_);
            ps.m_85837_(0.0, o.pivot, 0.0);
            ps.m_252781_(new Quaternionf().rotationAxis(-o.pitch * (float) (Math.PI / 180.0), (float)o.fz, 0.0F, (float)(-o.fx)));
            ps.m_85837_(0.0, -o.pivot, 0.0);
            SCOPES.put(t, ps);
            placedFrames++;
            lastPitch = o.pitch;
            lastGap = o.shift.m_82553_();
         }
      }
   }

   /**
    * Highest priority pops the pose before other post listeners, such as the ghost renderer at low
    * priority, use the stack.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void heldPost(RenderLivingEvent.Post<?, ?> e) {
      PoseStack ps = SCOPES.remove(e.getEntity());
      if (ps != null) {
         ps.m_85849_();
      }
   }

   static {
      // Hooks for `GrabFly45`: the grab target id during grab phases 1–2 (otherwise −1), and
      // whether the grab is in its wind-up phase 2.
      GrabFly45.otherHeld = p -> {
         Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
         return r != null && r.grabTarget >= 0 && (r.grabPhase == 1 || r.grabPhase == 2) ? r.grabTarget : -1;
      };
      GrabFly45.otherWindup = p -> {
         Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
         return r != null && r.grabPhase == 2;
      };
   }

   /**
    * Result of `hold` for one frame: grip offset, half-height pivot, pitch in degrees, forward
    * vector and interpolated render position.
    */
   static final class Hold {
      Vec3 shift;
      double pivot;
      float pitch;
      double fx;
      double fz;
      Vec3 renderPos;
   }
}
