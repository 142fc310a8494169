/*
 * Client-side handlers that make flight with fewer than four counted suit parts feel unstable. On
 * each tick, the END phase updates the airborne counter, the sputter flag and a smoothed camera
 * roll. The other phase changes the player's velocity: with all four parts it holds the player
 * below a ceiling, and with fewer it adds layered sine wobble. The camera handler and the HUD
 * handler read the state left by END, and the velocity phase uses the sputter value from the
 * previous END. The public counters only ever increase.
 */
package dev.brivilia.ironman43.flight.client;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.flight.PartsFlight43;

import java.lang.reflect.Method;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "brivilia",
    value = Dist.CLIENT
)
public final class PartsFlightClient43 {
   private static int air;
   private static float roll;
   private static float rollO;
   private static boolean sputter;
   /**
    * Starting this far below zero lets the first ceiling notice pass the 70-tick throttle
    * immediately, since f_19797_ - aiAt is then huge.
    */
   private static int aiAt = -1073741824;
   static final int AI_EVERY = 70;
   public static long aiNotices;
   public static long wobbleTicks;
   public static long ceilingHolds;
   public static float lastRoll;
   public static double lastWobble;
   public static long barFrames;
   private static Method fridayM;
   private static boolean fridayLooked;

   private PartsFlightClient43() {
   }

   /**
    * Returns false for a null player; otherwise all three player checks and PartsFlight43.eligible
    * must hold.
    */
   static boolean flying(LocalPlayer p) {
      return p != null && p.m_150110_().f_35935_ && !p.m_20096_() && PartsFlight43.eligible(p);
   }

   // Optional HUD voice; looked up once by reflection, falls back to chat when absent.
   static boolean friday(String text, int kind) {
      // The lookup runs once; a failed lookup stays cached as null, so later calls return false
      // without retrying.
      if (!fridayLooked) {
         fridayLooked = true;

         try {
            fridayM = Class.forName("dev.brivilia.ironman43.hud.IronFriday43").getMethod("say", String.class, int.class);
         } catch (Throwable t) {
            fridayM = null;
         }
      }

      try {
         if (fridayM == null) {
            return false;
         } else {
            fridayM.invoke(null, text, kind);
            return true;
         }
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * The weights 0.5, 0.3 and 0.2 sum to 1, so the result stays within [-1, 1]; ch shifts each
    * phase so channels drift independently.
    */
   static double noise(double t, int ch) {
      return 0.5 * Math.sin(t * 1.31 + (double)ch * 1.9)
         + 0.3 * Math.sin(t * 2.71 + (double)ch * 4.1)
         + 0.2 * Math.sin(t * 5.17 + (double)ch * 0.7);
   }

   @SubscribeEvent
   public static void partsFlightTick43(TickEvent.ClientTickEvent e) {
      Minecraft mc = Minecraft.m_91087_();
      LocalPlayer p = mc.f_91074_;
      if (p != null && mc.f_91073_ != null && !mc.m_91104_()) {
         if (e.phase == TickEvent.Phase.END) {
            IronFlightVis43 vis = IronFlightVis43.get(p.m_19879_());
            sputter = vis != null && vis.stall;
            boolean flying = flying(p);
            // Air climbs by one per flying tick and drains three per tick otherwise, floored at
            // zero; 30 airborne ticks clear after 10 grounded ticks.
            air = flying ? air + 1 : Math.max(0, air - 3);
            // The previous roll is kept so the camera can interpolate between ticks.
            rollO = roll;
            int bars = flying ? PartsFlight43.count(p) : 4;
            // The shortfall scale is 0 at four bars, 1/3 at three and 1 at one. The value 4
            // substituted when not flying makes target zero.
            float short_ = bars >= 4 ? 0.0F : (float)(4 - bars) / 3.0F;
            float target = flying
               ? (float)(noise((double)p.f_19797_ * 0.09, 3) * 4.0 * (double)short_)
                  + (sputter ? (float)noise((double)p.f_19797_ * 0.9, 5) * 5.0F : 0.0F)
               : 0.0F;
            // The roll moves 35% of the way toward target each tick: from 0 toward 4 it reads 1.4,
            // then 2.31.
            roll += (target - roll) * 0.35F;
            lastRoll = roll;
         } else if (flying(p)) {
            int bars = PartsFlight43.count(p);
            Vec3 v = p.m_20184_();
            double head = PartsFlight43.headroom(p, bars);
            // The notice needs headroom of at most 0.25, either a missing part or the f_108572_
            // flag, no deployed suit, and 70 ticks since the last one. The clause f_19797_ < aiAt
            // re-arms it when the tick counter falls below the stored value.
            if (head <= 0.25 && (bars < 4 || p.f_108618_ != null && p.f_108618_.f_108572_) && (p.f_19797_ - aiAt >= AI_EVERY || p.f_19797_ < aiAt) && !IronMan43.deployed(p)) {
               aiAt = p.f_19797_;
               if (!friday("Please wear the whole suit to fly higher.", 0)) {
                  mc.f_91065_
                     .m_93063_(
                        Component.m_237113_("F.R.I.D.A.Y  \u203a  ")
                           .m_130940_(ChatFormatting.AQUA)
                           .m_7220_(Component.m_237113_("Please wear the whole suit to fly higher.").m_130940_(ChatFormatting.WHITE)),
                        false
                     );
               }

               mc.m_91106_()
                  .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12170_.m_203334_(), 1.5F, 0.35F));
               aiNotices++;
            }

            if (bars >= 4) {
               // A negative headroom means the player is past the limit. Taking the min keeps any
               // faster fall and otherwise forces a descent of 0.15, or 0.25 beyond 0.5.
               double over = -head;
               if (over > 0.0) {
                  p.m_20334_(v.f_82479_, Math.min(v.f_82480_, over > 0.5 ? -0.25 : -0.15), v.f_82481_);
                  ceilingHolds++;
               }

            } else {
               // The wobble weight is 1/3 with three bars and 1 with one bar, giving horizontal
               // pushes of at most 0.02 * w per tick.
               double w = (double)(4 - bars) / 3.0;
               double t = (double)p.f_19797_ * 0.11;
               double ax = noise(t, 0) * 0.02 * w;
               double az = noise(t, 1) * 0.02 * w;
               double ay = noise(t * 1.3, 2) * 0.016 * w;
               // A rare flick spike adds an extra sudden drop.
               if (IronFlightVis43.flick(p.f_19797_, 11) > 0.965F) {
                  ay -= 0.07 * w;
               }

               if (sputter) {
                  // Subtracting max(0, vy) cancels any upward speed, and a further 0.155 pulls the
                  // player down while the horizontal shake grows 1.8 times.
                  ay -= 0.035 + Math.max(0.0, v.f_82480_) + 0.12;
                  ax *= 1.8;
                  az *= 1.8;
               }

               p.m_20334_(v.f_82479_ + ax, v.f_82480_ + ay, v.f_82481_ + az);
               lastWobble = Math.sqrt(ax * ax + ay * ay + az * az);
               wobbleTicks++;
            }
         }
      }
   }

   @SubscribeEvent
   public static void partsFlightCamera43(ViewportEvent.ComputeCameraAngles e) {
      // The roll is blended by partial tick for smooth frames, and values near zero leave the roll
      // untouched.
      float r = Mth.m_14179_((float)e.getPartialTick(), rollO, roll);
      if (Math.abs(r) > 0.01F) {
         e.setRoll(e.getRoll() + r);
      }
   }

   @SubscribeEvent
   public static void partsFlightHud43(RenderGuiEvent.Post e) {
      Minecraft mc = Minecraft.m_91087_();
      LocalPlayer p = mc.f_91074_;
      if (p != null && !mc.f_91066_.f_92062_ && flying(p)) {
         int bars = PartsFlight43.count(p);
         if (bars >= 4) {
            return;
         }

         GuiGraphics g = e.getGuiGraphics();
         int cx = g.m_280182_() / 2;
         int y = g.m_280206_() / 2 + 19;
         int half = 18;
         // Fuel is the share of airLimit not yet used; air 50 with a limit of 200 gives 0.75.
         float fuel = Mth.m_14036_(1.0F - (float)air / PartsFlight43.airLimit(bars), 0.0F, 1.0F);
         // During sputter the colour flashes, two ticks on and two ticks off.
         boolean warn = sputter && p.f_19797_ / 2 % 2 == 0;
         int col = warn ? 16730682 : (fuel < 0.25F ? 16738874 : 16756800);
         g.m_280509_(cx - half - 1, y - 1, cx + half + 1, y + 2, 2013925400);
         // The fill spans up to 36 pixels, 27 at fuel 0.75; OR-ing 0xe6000000 adds alpha to the
         // RGB colour.
         g.m_280509_(cx - half, y, cx - half + Math.round(2.0F * (float)half * fuel), y + 1, 0xe6000000 | col);
         String txt = sputter ? "THRUST FAILING" : "THRUST " + bars + "/4";
         int w = mc.f_91062_.m_92895_(txt);
         // The push, translate and scale draw the label at half size centred below the bar, and
         // the pop restores the pose.
         g.m_280168_().m_85836_();
         g.m_280168_().m_252880_((float)cx, (float)(y + 4), 0.0F);
         g.m_280168_().m_85841_(0.5F, 0.5F, 1.0F);
         g.m_280056_(mc.f_91062_, txt, -w / 2, 0, 0xe6000000 | col, false);
         g.m_280168_().m_85849_();
         barFrames++;
      }
   }

   public static int air() {
      return air;
   }

   static int flags() {
      // Always returns the constant 16.
      return 16;
   }
}
