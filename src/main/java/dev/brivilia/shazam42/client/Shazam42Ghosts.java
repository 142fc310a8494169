/*
 * Draws fading, tinted after-images ("ghosts") behind transformed players who are moving fast.
 * `tick` runs once per client tick and does two things: it records a snapshot of position, body
 * yaw and animated body offset into `GHOSTS` every fifth tick while `fast` holds, and it expires
 * old snapshots. `ghosts` reads those queues during each player's render-post event and redraws
 * the player model at every stored snapshot. Both sides share `GHOSTS` and the clock from
 * `Shazam42Fx.time`, so ages are compared in that clock's units.
 */
package dev.brivilia.shazam42.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.client.HeroInput9;
import dev.brivilia.shazam42.Shazam42;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Shazam42Ghosts {
   static final int EVERY = 5;
   static final int MAX_GHOSTS = 2;
   static final float ALPHA = 0.11F;
   static final float LIFE = 6.0F;
   /**
    * Per-player queue of live ghosts, keyed by the integer from `m_19879_()`; oldest at the head,
    * newest at the tail, and a key is removed as soon as its queue empties.
    */
   static final Map<Integer, ArrayDeque<Shazam42Ghosts.Ghost>> GHOSTS = new HashMap<>();
   /**
    * Running counters that are only ever incremented here; `clear` does not reset them.
    */
   public static int spawned;
   public static int drawn;
   public static int fastTicks;

   private Shazam42Ghosts() {
   }

   /**
    * A null state or an untransformed player is never fast. Otherwise, in the order tested: phase
    * 4 of `HeroInput9`; flying with a per-tick 3D step over 0.9; or running on foot with a
    * horizontal step over 0.5. For example, a running non-flyer moving 0.6 horizontally qualifies,
    * but one moving 0.4 does not.
    */
   static boolean fast(Player p, Shazam42.St st) {
      if (st == null || !st.transformed) {
         return false;
      } else {
         // Length of the position change since the previous tick with the vertical part zeroed;
         // the next line keeps the vertical part.
         double moved = new Vec3(p.m_20185_() - p.f_19854_, 0.0, p.m_20189_() - p.f_19856_).m_82553_();
         double movedAll = new Vec3(p.m_20185_() - p.f_19854_, p.m_20186_() - p.f_19855_, p.m_20189_() - p.f_19856_).m_82553_();
         boolean flying = p.m_150110_().f_35935_ || st.flying;
         if (HeroInput9.phase(p) == 4) {
            return true;
         } else if (flying && movedAll > 0.9) {
            return true;
         } else {
            return st.running && !flying && moved > 0.5;
         }
      }
   }

   static void tick(Minecraft mc) {
      // With no level loaded, all ghosts are dropped so that none survive into the next world.
      if (mc.f_91073_ == null) {
         clear();
      } else {
         double now = Shazam42Fx.time(0.0F);

         for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            Shazam42.St st = Shazam42.state(p);
            if (fast(p, st)) {
               fastTicks++;
               Shazam42Storm.speedTrail(p);
               // The tick counter modulo 5 spaces snapshots five ticks apart, so at most one ghost
               // is added per player per call.
               if (p.f_19797_ % 5 == 0) {
                  Shazam42Ghosts.Ghost g = new Shazam42Ghosts.Ghost();
                  g.pos = p.m_20182_();
                  g.bodyYaw = p.f_20883_;
                  g.time = now;
                  bodyTransform(p, g);
                  ArrayDeque<Shazam42Ghosts.Ghost> q = GHOSTS.computeIfAbsent(p.m_19879_(), k -> new ArrayDeque<>());
                  q.addLast(g);

                  // Trims from the head so only the two newest ghosts remain; a third snapshot
                  // evicts the oldest.
                  while (q.size() > 2) {
                     q.removeFirst();
                  }

                  spawned++;
               }
            }
         }

         Iterator<java.util.Map.Entry<Integer, ArrayDeque<Shazam42Ghosts.Ghost>>> it = GHOSTS.entrySet().iterator();

         // Drop expired ghosts and forget players with none left
         while (it.hasNext()) {
            ArrayDeque<Shazam42Ghosts.Ghost> q = it.next().getValue();
            // Example: a ghost stamped at 10.0 is removed once `now` passes 16.0, matching the
            // six-unit fade in the renderer.
            q.removeIf(g -> now - g.time > 6.0);
            if (q.isEmpty()) {
               it.remove();
            }
         }
      }
   }

   @SubscribeEvent(priority = EventPriority.LOW)
   public static void ghosts(RenderLivingEvent.Post<?, ?> e) {
      // Runs after the player has been drawn, so the pose stack is back at the entity's origin and
      // the model already holds this frame's limb pose. Only the body transform captured at spawn
      // is re-applied.
      if (e.getEntity() instanceof AbstractClientPlayer p) {
         ArrayDeque<Shazam42Ghosts.Ghost> q = GHOSTS.get(p.m_19879_());
         if (q != null && !q.isEmpty() && e.getRenderer().m_7200_() instanceof PlayerModel model) {
            float partial = e.getPartialTick();
            double now = Shazam42Fx.time(partial);
            Vec3 here = p.m_20318_(partial);
            PoseStack ps = e.getPoseStack();
            MultiBufferSource buffers = e.getMultiBufferSource();
            RenderType type = RenderType.m_234338_(p.m_108560_());

            for (Shazam42Ghosts.Ghost g : q) {
               float age = (float)(now - g.time);
               // Negative ages or ages past 6 are skipped in case the two clocks disagree.
               // Example: age 3 gives alpha 0.11 × 0.5 = 0.055.
               if (!(age < 0.0F) && !(age > 6.0F)) {
                  // Fade out over the ghost's lifetime
                  float a = 0.11F * (1.0F - age / 6.0F);
                  ps.m_85836_();
                  // Offsets from the player's current interpolated position, so the ghost stays at
                  // the world spot where it was recorded.
                  ps.m_85837_(g.pos.f_82479_ - here.f_82479_, g.pos.f_82480_ - here.f_82480_, g.pos.f_82481_ - here.f_82481_);
                  ps.m_252781_(Axis.f_252436_.m_252977_(180.0F - g.bodyYaw));
                  // Applies the captured animation translation and rotation about a pivot 0.7
                  // above the origin, then undoes the pivot.
                  ps.m_252880_(g.px, g.py + 0.7F, g.pz);
                  ps.m_252781_(Axis.f_252403_.m_252961_(g.rz));
                  ps.m_252781_(Axis.f_252436_.m_252961_(g.ry));
                  ps.m_252781_(Axis.f_252529_.m_252961_(g.rx));
                  ps.m_252880_(0.0F, -0.7F, 0.0F);
                  // Repeats the flip, 0.9375 scale and downward offset a living-entity renderer
                  // applies before drawing its model, so the ghost lines up with the real body.
                  ps.m_85841_(-1.0F, -1.0F, 1.0F);
                  ps.m_85841_(0.9375F, 0.9375F, 0.9375F);
                  ps.m_252880_(0.0F, -1.501F, 0.0F);
                  // Draws with a tint of red 0.62, green 0.8 and blue 1.0, and the fading alpha.
                  model.m_7695_(ps, buffers.m_6299_(type), 15728880, OverlayTexture.f_118083_, 0.62F, 0.8F, 1.0F, a);
                  ps.m_85849_();
                  drawn++;
               }
            }

            return;
         }
      }
   }

   /**
    * Leaves all six transform fields at zero when no animation layer is active or when a lookup
    * throws; the fields are assigned only after both lookups succeed.
    */
   static void bodyTransform(AbstractClientPlayer p, Shazam42Ghosts.Ghost g) {
      try {
         AnimationStack stack = PlayerAnimationAccess.getPlayerAnimLayer(p);
         if (stack == null || !stack.isActive()) {
            return;
         }

         // Reads the "body" part at tick delta 1.0, with zero as the fallback for rotation and
         // position.
         Vec3f r = stack.get3DTransform("body", TransformType.ROTATION, 1.0F, Vec3f.ZERO);
         Vec3f t = stack.get3DTransform("body", TransformType.POSITION, 1.0F, Vec3f.ZERO);
         g.rx = r.getX();
         g.ry = r.getY();
         g.rz = r.getZ();
         g.px = t.getX();
         g.py = t.getY();
         g.pz = t.getZ();
      } catch (RuntimeException ignored) {
      }
   }

   static void clear() {
      GHOSTS.clear();
   }

   /**
    * Clamps to [0,1] and applies 3v²−2v³, e.g. 0.25 → 0.15625 and 0.5 → 0.5.
    */
   static float smooth(float v) {
      v = Mth.m_14036_(v, 0.0F, 1.0F);
      return v * v * (3.0F - 2.0F * v);
   }

   static boolean renderer(LivingEntityRenderer<?, ?> r) {
      return r != null;
   }

   /**
    * Snapshot of one after-image, fixed at creation. `time` uses the `Shazam42Fx.time` clock, the
    * r-fields are rotations and the p-fields are translations of the body part.
    */
   static final class Ghost {
      Vec3 pos;
      float bodyYaw;
      double time;
      float rx;
      float ry;
      float rz;
      float px;
      float py;
      float pz;
   }
}
