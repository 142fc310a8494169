/*
 * Client-side prediction of a hero jump charged by holding Space, kept in step with server flight
 * packets. processSpace reads the jump key once per player tick: a short tap queues a plain jump,
 * and a press held for 4 ticks or more sends a charge request that is re-sent every 4 ticks until
 * the server answers. Server states are stored per entity in STATES by accept(), and local guesses
 * (a charge, or a landing brace seen by observeLanding) are held in the predicted fields. phase,
 * age and serial choose between the two, and apply() uses the result to move the local player. All
 * state is static, and ensureWorld wipes it through clear() whenever the level or local player
 * object changes.
 */
package dev.brivilia.client;

import dev.brivilia.common.GroundContact11;
import dev.brivilia.common.HeroTuning9;
import dev.brivilia.network.HeroFlight9Packet;
import dev.brivilia.network.ModNetwork;
import dev.brivilia.shazam42.Shazam42;
import dev.brivilia.shazam42.client.Shazam42Client;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;

/** Predicted Space semantics shared by flight, the air braces and jump bursts. */
public final class HeroInput9 {
   /**
    * Server states keyed by entity id; tick() drops any entry not refreshed for 80 world ticks.
    */
   static final Map<Integer, Visual> STATES = new HashMap<>();
   /**
    * Identity of the level and local player the state belongs to; a different object triggers
    * clear().
    */
   private static Object world, owner;
   /**
    * wasDown is the key state from the previous input tick, pending marks a held press, sentCharge
    * marks action 17 as sent, and blockUntilRelease ignores Space until it is let go.
    */
   private static boolean wasDown, pending, sentCharge, diveHeld, blockUntilRelease,
      jumpQueued, chargeAcknowledged;
   /**
    * The Integer.MIN_VALUE sentinels make "age <= jumpGuardUntil" false and "lastTick == age"
    * never match until the first real tick.
    */
   private static int pressedAt, nextHeartbeat, nextDive, lastTick = Integer.MIN_VALUE,
      requestAt, lastInputTick = Integer.MIN_VALUE,
      jumpGuardUntil = Integer.MIN_VALUE;
   /**
    * predictedSerial counts down from -1, so each call to predict() gives a new serial value.
    */
   private static int predictedPhase, predictedStart, predictedSerial = -1;
   /**
    * observed means lastX/Y/Z hold a real sample; flightSeen records flying off the ground since
    * the last landing.
    */
   private static boolean observed, wasGround, flightSeen;
   /** The server's landing arm, mirrored so a brace is predicted only where the server lands. */
   private static int armedUntil;
   private static double lastX, lastY, lastZ;
   /**
    * Look y threshold for an Iron Man dive, matching the -0.8 literal in tick().
    */
   static final double IRON_DIVE_LOOK43 = -0.8;

   private HeroInput9() {}

   /**
    * Compared by identity, so a respawn or world switch resets predictions instead of carrying
    * them over.
    */
   private static void ensureWorld() {
      Minecraft client = Minecraft.m_91087_();
      if (world != client.f_91073_ || owner != client.f_91074_) {
         clear();
         world = client.f_91073_;
         owner = client.f_91074_;
      }
   }

   /**
    * Also resets the ground audio and crack effects, so no visuals outlive the world they were
    * made in.
    */
   public static void clear() {
      GroundAudio20.clear();
      STATES.clear();
      world = owner = null;
      wasDown = pending = sentCharge = diveHeld = blockUntilRelease = jumpQueued =
         chargeAcknowledged = false;
      pressedAt = requestAt = nextDive = nextHeartbeat = 0;
      lastTick = jumpGuardUntil = lastInputTick = Integer.MIN_VALUE;
      predictedPhase = predictedStart = 0;
      predictedSerial = -1;
      observed = wasGround = flightSeen = false;
      armedUntil = 0;
      lastX = lastY = lastZ = 0D;
      GroundCracks9.clear();
   }

   /**
    * For these action codes, any charge in progress is withdrawn (action 19 only if 17 was sent).
    * blockUntilRelease is set when Space is still down, so that press cannot start a new charge or
    * jump.
    */
   public static void legacyAction(int action) {
      if (action == 0 || action == 1
         || (action >= 3 && action <= 10)
         || action == 12) {
         if (sentCharge) ModNetwork.sendAction(19);
         chargeAcknowledged = false;
         jumpQueued = sentCharge = pending = false;
         predictedPhase = 0;
         Minecraft client = Minecraft.m_91087_();
         blockUntilRelease = client.f_91066_.f_92089_.m_90857_();
      }
      FlightClient8.legacyAction(action);
   }

   /** True for a transformed Shazam who is neither suited nor striking. */
   static boolean shazam(Player player) {
      return player != null && Shazam42.isTransformed(player)
         && !ClientPowers.suited(player) && !Shazam42.striking(player);
   }

   /**
    * A null state counts as not busy; a pending charge is any chargeAt other than Long.MIN_VALUE.
    */
   static boolean shazamBusy(Player player) {
      Shazam42.St state = Shazam42.state(player);
      return state != null
         && (state.firing || state.lifting || state.ulting
            || state.chargeAt != Long.MIN_VALUE || Shazam42.striking(player));
   }

   private static boolean ironLooked43;
   private static Method ironDeployed43, ironSprint43;
   /** Looks up the optional Iron Man module by reflection; true while its armor is deployed (and sprint is held, if asked). */
   static boolean ironMan43(Player player, boolean speed) {
      // The reflective lookup runs only once; later calls reuse the cached Method fields.
      if (!ironLooked43) {
         ironLooked43 = true;
         try {
            ironDeployed43 = Class.forName("dev.brivilia.ironman43.IronMan43")
               .getMethod("deployed", LivingEntity.class);
            // If this second lookup throws, the catch also clears ironDeployed43, so the check
            // stays false unless both classes resolve.
            ironSprint43 = Class.forName("dev.brivilia.ironman43.flight.client.IronFlightClient43")
               .getMethod("sprintHeld");
         } catch (Throwable ignored) { ironDeployed43 = null; }
      }
      // Any failure while invoking either method counts as not deployed.
      try {
         return ironDeployed43 != null && player != null && !ClientPowers.suited(player)
            && Boolean.TRUE.equals(ironDeployed43.invoke(null, player))
            && (!speed || ironSprint43 != null && Boolean.TRUE.equals(ironSprint43.invoke(null)));
      } catch (Throwable ignored) { return false; }
   }

   /**
    * Gate for every input and motion change here. It needs a player and level, no open screen, the
    * game not paused, a hero form (suited, Shazam, or deployed Iron Man armor), and passes the
    * remaining player-state checks.
    */
   static boolean allowed() {
      Minecraft client = Minecraft.m_91087_();
      LocalPlayer player = client.f_91074_;
      return player != null && client.f_91073_ != null && client.f_91080_ == null
         && !client.m_91104_() && (ClientPowers.suited(player) || shazam(player)
            || ironMan43(player, false)) && player.m_6084_()
         && !player.m_5833_() && !player.m_5803_() && !player.m_20159_()
         && !player.m_20069_() && !player.m_20077_();
   }

   /** True while another active power takes priority over hero flight input. */
   public static boolean priority(AbstractClientPlayer player) {
      // Any running ability listed here takes over Space: processSpace and tick cancel holds and
      // skip apply() while this is true.
      ClientPowers.AbilityState a = ClientPowers.getAbilities(player);
      return shazamBusy(player) || ClientPowers.get(player).heating()
         || a.ultimatePhase() > 0 || a.blastTicks() > 0 || a.punchTicks() > 0
         || a.clapTicks() > 0 || a.throwTicks() > 0 || a.grabbedEntityId() >= 0
         || a.coldTicks() > 0 || a.superBreathTicks() > 0;
   }

   public static boolean boosted(AbstractClientPlayer player) {
      // Sonic state counts for every player; otherwise the local player uses held keys and other
      // players fall back to m_20142_.
      if (FlightClient8.sonicActive(player.m_19879_())) return true;
      return player instanceof LocalPlayer
         ? FlightClient8.boostHeld9()
            || shazam(player) && Shazam42Client.sprintHeld()
            || ironMan43(player, true)
         : player.m_20142_();
   }

   public static void beforeTick(TickEvent.ClientTickEvent event) {
      // FlightClient8 sees both tick phases; the prediction here reapplies motion only at START,
      // before the player ticks.
      FlightClient8.beforeTick(event);
      if (event.phase != TickEvent.Phase.START) return;
      ensureWorld();
      LocalPlayer player = Minecraft.m_91087_().f_91074_;
      if (player == null) return;
      if (allowed() && !priority(player)) apply(player);
   }

   /** Filters the local player's movement input for Space charges and queued jumps. */
   public static void movement(MovementInputUpdateEvent event) {
      ensureWorld();
      LocalPlayer player = Minecraft.m_91087_().f_91074_;
      // Only the local player's own input object is filtered.
      if (player == null || event.getInput() != player.f_108618_) return;
      // The event can fire more than once per tick; processSpace runs once per player tick so key
      // edges and counters advance once.
      if (lastInputTick != player.f_19797_) {
         lastInputTick = player.f_19797_;
         processSpace(player, allowed());
      }
      if (!(allowed() && !priority(player))) return;
      int local = phase(player);
      // During a charge, or the first 42 ticks of a brace, movement and jump input are cleared.
      // Otherwise a pending or queued press suppresses the vanilla jump so Space does not jump at
      // once.
      if (local == 1 || local == 3 && age(player) < 42) {
         event.getInput().f_108567_ = 0F;
         event.getInput().f_108566_ = 0F;
         event.getInput().f_108572_ = false;
      } else if (holding24() || jumpQueued) {
         event.getInput().f_108572_ = false;
      }
      if (jumpQueued) {
         jumpQueued = false;
         // The queued jump fires only from supported ground with f_35935_ off and no phase
         // showing, so a press during a charge never jumps.
         if (GroundContact11.supported(player)
               && !player.m_150110_().f_35935_ && local == 0) {
            // For the next 12 ticks phase() shows charge or brace as 0 for this player, so a late
            // server state cannot freeze the jump.
            jumpGuardUntil = player.f_19797_ + 12;
            player.m_6135_();
         }
      }
   }

   private static void predict(int phase, int start) {
      predictedPhase = phase;
      predictedStart = start;
      // A new serial per prediction lets users of serial() tell predicted states apart.
      predictedSerial--;
   }

   /**
    * send withdraws a sent charge with action 19; wait keeps Space ignored until release. Only a
    * predicted charge is dropped, so a predicted brace survives.
    */
   private static void cancelHold(boolean send, boolean wait) {
      if (send && sentCharge) ModNetwork.sendAction(19);
      chargeAcknowledged = jumpQueued = sentCharge = pending = false;
      blockUntilRelease = wait;
      if (predictedPhase == 1) predictedPhase = 0;
   }

   private static void processSpace(LocalPlayer player, boolean allowed) {
      Minecraft client = Minecraft.m_91087_();
      boolean now = client.f_91066_.f_92089_.m_90857_();
      int age = player.f_19797_;
      // Blocked or overridden input cancels any hold, and keeps a still-held key from acting once
      // input is allowed again.
      if (!allowed || priority(player)) {
         cancelHold(true, now);
         wasDown = now;
         return;
      }
      int presses = 0;
      while (presses < 64 && client.f_91066_.f_92089_.m_90859_()) presses++;
      int server = serverPhase(player);
      // A fresh press on the ground during a landing brace, server or predicted, ends the brace
      // and jumps instead of starting a charge.
      if (now && !wasDown && GroundContact11.supported(player)
            && (server == 3 || predictedPhase == 3)) {
         ModNetwork.sendAction(19);
         cancelHold(false, true);
         predictedPhase = 0;
         jumpGuardUntil = age + 12;
         jumpQueued = true;
         wasDown = true;
         return;
      }
      if (sentCharge && server == 1) chargeAcknowledged = true;
      // Once the server reports thrust the charge is done; a key still held is blocked so it
      // cannot start a second charge.
      if (server == 2) {
         chargeAcknowledged = sentCharge = pending = false;
         if (now) blockUntilRelease = true;
      }
      // Starts a hold only on a new press from the ground, with f_35935_ off, the server idle and
      // no predicted brace. The predicted charge starts at age + 4, the same tick action 17 would
      // be sent.
      if (now && !wasDown && !blockUntilRelease
            && GroundContact11.supported(player)
            && !player.m_150110_().f_35935_
            && server == 0 && predictedPhase != 3) {
         pending = true;
         sentCharge = chargeAcknowledged = false;
         jumpGuardUntil = Integer.MIN_VALUE;
         pressedAt = age;
         predict(1, age + 4);
      }
      if (pending) {
         if (!now) {
            // Releasing before thrust is a plain jump if still supported, e.g. pressed at tick 100
            // and released at 102 is a jump.
            boolean jump = server != 2 && GroundContact11.supported(player);
            cancelHold(true, false);
            if (jump) { jumpGuardUntil = age + 12; jumpQueued = true; }
         } else if (!GroundContact11.supported(player) && server != 2) {
            cancelHold(true, true);
         } else if (age - pressedAt >= 4) {
            if (!sentCharge) {
               ModNetwork.sendAction(17);
               sentCharge = true;
               requestAt = age;
               nextHeartbeat = age + 4;
            } else if (!chargeAcknowledged && age - requestAt > 24) {
               cancelHold(true, true);
            } else if (age >= nextHeartbeat) {
               ModNetwork.sendAction(18);
               nextHeartbeat = age + 4;
            }
         }
      }
      // A tap that went down and up between samples queues a plain jump under the same ground and
      // idle rules as a new hold.
      if (!now && !wasDown && presses > 0 && !pending && !blockUntilRelease
            && GroundContact11.supported(player)
            && !player.m_150110_().f_35935_ && server == 0
            && predictedPhase == 0) {
         jumpQueued = true;
      }
      if (!now) blockUntilRelease = false;
      wasDown = now;
   }

   /**
    * Runs at most once per player age; repeat calls that tick only advance the ground audio.
    */
   public static void tick(boolean active) {
      ensureWorld();
      Minecraft client = Minecraft.m_91087_();
      LocalPlayer player = client.f_91074_;
      if (player == null || client.f_91073_ == null) { GroundAudio20.tick(); return; }
      int age = player.f_19797_;
      if (lastTick == age) { GroundAudio20.tick(); return; }
      lastTick = age;
      long time = client.f_91073_.m_46467_();
      STATES.entrySet().removeIf(entry -> time - entry.getValue().seen > 80L);
      active = active && allowed();
      if (!active || priority(player)) {
         // Like processSpace, an overridden or inactive state withdraws any charge and blocks a
         // still-held key.
         cancelHold(true, client.f_91066_.f_92089_.m_90857_());
      }
      if (!active) {
         // Leaving the active state ends a held dive with action 21, so the server is not left
         // diving.
         if (diveHeld) ModNetwork.sendAction(21);
         diveHeld = false;
         predictedPhase = 0;
         flightSeen = observed = false;
         GroundAudio20.tick();
         return;
      }
      observeLanding(player);
      // A running dive (phase 4) keeps the -0.55 threshold even for Iron Man, so a dive begun
      // below -0.8 goes on until the look rises above -0.55.
      double diveLook = phase(player) == 4 ? -0.55
         : ironMan43(player, false) ? -0.8 : -0.55;
      boolean diving = player.m_150110_().f_35935_ && !GroundContact11.supported(player)
         && !priority(player) && !pending && player.f_108618_ != null
         && player.f_108618_.f_108567_ > 0.1F && boosted(player)
         && player.m_20154_().f_82480_ < diveLook
         && (phase(player) == 0 || phase(player) == 4);
      // Action 20 is sent when a dive starts and repeated every 4 ticks while it lasts; action 21
      // is sent once when it stops.
      if (diving && (!diveHeld || age >= nextDive)) {
         ModNetwork.sendAction(20);
         nextDive = age + 4;
      }
      if (!diving && diveHeld) ModNetwork.sendAction(21);
      diveHeld = diving;
      if (!priority(player)) apply(player);
      GroundAudio20.tick();
   }

   private static void observeLanding(LocalPlayer player) {
      boolean supported = GroundContact11.supported(player);
      double dx = player.m_20185_() - lastX, dy = player.m_20186_() - lastY,
         dz = player.m_20189_() - lastZ;
      // A move of more than 10 blocks in one tick (squared distance > 100), or a non-finite delta,
      // is treated as a teleport and drops any landing prediction.
      if (observed && (!Double.isFinite(dx + dy + dz) || dx * dx + dy * dy + dz * dz > 100D)) {
         flightSeen = observed = false;
         predictedPhase = 0;
      }
      if (!supported && player.m_150110_().f_35935_ && !pending) flightSeen = true;
      // As on the server: a dive-speed descent arms the landing for 3 ticks; levelling out disarms it.
      double look = player.m_20154_().f_82480_;
      if (observed && !supported && player.m_150110_().f_35935_ && phase(player) != 1 && phase(player) != 2) {
         if (HeroTuning9.dive(dx, dy, dz, look, player.m_20142_()
               || FlightClient8.sonicActive(player.m_19879_()) || phase(player) == 4)) armedUntil = player.f_19797_ + 3;
         else if (look > -0.6 || dy > -0.1) armedUntil = 0;
      }
      // A brace is predicted only on the first supported tick after flight, within 3 ticks of a
      // dive arm and looking down. For example, armed at tick 200 (armedUntil 203) and landing at
      // 202 with look -0.7 predicts phase 3 from tick 202.
      if (observed && supported && !wasGround && flightSeen) {
         flightSeen = false;
         if (armedUntil > 0 && player.f_19797_ <= armedUntil && look <= -0.6) predict(3, player.f_19797_);
         armedUntil = 0;
      }
      // A predicted brace ends when the player leaves the ground or after 50 ticks, whichever
      // comes first.
      if (predictedPhase == 3 && (!supported
            || player.f_19797_ - predictedStart >= 50)) predictedPhase = 0;
      lastX = player.m_20185_(); lastY = player.m_20186_(); lastZ = player.m_20189_();
      wasGround = supported; observed = true;
   }

   public static void accept(HeroFlight9Packet packet) {
      ensureWorld();
      Minecraft client = Minecraft.m_91087_();
      // Packets out of range are dropped whole, before any state is created or changed.
      if (client.f_91073_ == null || packet.phase() < 0 || packet.phase() > 4
            || packet.age() < 0 || packet.age() > 20_000
            || packet.remaining() < 0 || packet.remaining() > 120
            || !Double.isFinite(packet.x() + packet.y() + packet.z())
            || Math.abs(packet.x()) > 30_000_000D
            || Math.abs(packet.z()) > 30_000_000D
            || !Float.isFinite(packet.radius())
            || packet.radius() < 0F || packet.radius() > 8F) return;
      Visual state = STATES.computeIfAbsent(packet.entityId(), id -> new Visual());
      // Older serials are ignored; an equal serial still refreshes the entry's timing and
      // position.
      if (packet.serial() < state.serial) return;
      boolean phaseChanged = state.serial != packet.serial() || state.phase != packet.phase();
      state.serial = packet.serial();
      state.phase = packet.phase();
      state.age = packet.age();
      state.remaining = packet.remaining();
      state.seen = client.f_91073_.m_46467_();
      state.x = packet.x();
      state.y = packet.y();
      state.z = packet.z();
      state.radius = packet.radius();
      // Cracks are spawned once per new serial or phase, and never for idle or dive.
      if (phaseChanged && packet.phase() != 0 && packet.phase() != 4) {
         GroundCracks9.add(packet);
      }
      if (client.f_91074_ == null || packet.entityId() != client.f_91074_.m_19879_()) return;
      if (packet.phase() == 1 && sentCharge) chargeAcknowledged = true;
      // The server charging without a local held press is told to stop.
      if (packet.phase() == 1 && !pending) {
         ModNetwork.sendAction(19);
      }
      if (packet.phase() == 0) {
         cancelHold(false, client.f_91066_.f_92089_.m_90857_());
         predictedPhase = 0;
      } else if (packet.phase() == 2) {
         cancelHold(false, client.f_91066_.f_92089_.m_90857_());
         predictedPhase = 0;
      } else if (predictedPhase == packet.phase()) {
         predictedPhase = 0;
      }
      // Clearing flightSeen stops observeLanding from predicting a second brace for the same
      // landing.
      if (packet.phase() == 3) flightSeen = false;
      if (allowed() && !priority(client.f_91074_)) apply(client.f_91074_);
   }

   /**
    * An entry is used only within 16 world ticks of arrival and within remaining + 2 ticks. For
    * example, remaining 5 seen at 1000 is valid through 1007, and a clock that went backwards also
    * gives null.
    */
   private static Visual current(Player player) {
      Visual state = STATES.get(player.m_19879_());
      if (state == null || player.m_9236_() != world) return null;
      long age = player.m_9236_().m_46467_() - state.seen;
      return age < 0 || age > 16 || age > state.remaining + 2 ? null : state;
   }
   private static int serverPhase(Player player) {
      Visual state = current(player); return state == null ? 0 : state.phase;
   }
   private static boolean predicted(Player player) {
      // A predicted charge stays hidden until predictedStart, 4 ticks after the press.
      if (predictedPhase == 1 && player.f_19797_ < predictedStart)
         return false;
      return player == Minecraft.m_91087_().f_91074_ && predictedPhase != 0
         && allowed() && !priority((AbstractClientPlayer) player);
   }
   /**
    * Prediction wins only when the server has no active state, or when a predicted ground brace
    * overrides a server dive that has not caught up.
    */
   private static boolean usePrediction(Player player, Visual server) {
      return predicted(player) && (server == null || server.phase == 0
         || predictedPhase == 3 && GroundContact11.supported(player)
            && server.phase == 4);
   }
   public static int phase(Player player) {
      Visual state = current(player);
      int phase = usePrediction(player, state) ? predictedPhase
         : state != null ? state.phase : 0;
      // For the local player, a charge without a held press and any charge or brace inside the
      // jump guard both read as idle.
      if (player == Minecraft.m_91087_().f_91074_) {
         if (phase == 1 && !pending) return 0;
         if ((phase == 1 || phase == 3)
               && player.f_19797_ <= jumpGuardUntil) return 0;
      }
      return phase;
   }
   public static int age(Player player) {
      Visual state = current(player);
      // A server age is extrapolated: age 10 received 3 world ticks ago gives 13.
      return usePrediction(player, state) ? Math.max(0, player.f_19797_ - predictedStart)
         : state != null && state.phase != 0
            ? state.age + (int) (player.m_9236_().m_46467_() - state.seen) : 0;
   }
   static int serial(Player player) {
      Visual state = current(player);
      return usePrediction(player, state) ? predictedSerial
         : state == null ? 0 : state.serial;
   }

   static void apply(LocalPlayer player) {
      int phase = phase(player), age = age(player);
      // A charge, or a brace under 42 ticks, pins the player with flight off and no movement
      // input.
      if (phase == 1
            || phase == 3 && age < 42) {
         GroundContact11.brace(player);
         player.m_150110_().f_35935_ = false;
         if (player.f_108618_ != null) {
            player.f_108618_.f_108567_ = player.f_108618_.f_108566_ = 0F;
            player.f_108618_.f_108572_ = false;
         }
      } else if (phase == 2 && age < 14) {
         // Thrust needs clear space for its full height plus 1.8; if blocked, velocity is zeroed
         // that tick.
         double needed = HeroTuning9.thrust(age) + 1.8;
         if (!ceilingClear(player, needed)) { player.m_20256_(Vec3.f_82478_); return; }
         player.m_150110_().f_35935_ = true;
         player.m_6853_(false); player.f_19789_ = 0F;
         Vec3 motion = player.m_20184_();
         // Horizontal speed keeps 75% each thrust tick while vertical speed is replaced by the
         // tuned thrust.
         player.m_20256_(new Vec3(motion.f_82479_ * 0.75D, HeroTuning9.thrust(age),
            motion.f_82481_ * 0.75D));
      } else if (phase == 4 && diveHeld && player.m_150110_().f_35935_
            && !GroundContact11.supported(player)) {
         // A held dive sets velocity straight along the look vector at the tuned dive speed.
         Vec3 look = player.m_20154_();
         double speed = HeroTuning9.diveSpeed(FlightClient8.sonicActive(player.m_19879_()));
         player.m_20256_(new Vec3(look.f_82479_ * speed, look.f_82480_ * speed,
            look.f_82481_ * speed));
      }
   }

   static boolean ceilingClear(LocalPlayer player, double amount) {
      Level level = player.m_9236_();
      // Samples four corners 0.29 out from the centre, from 1.7 above the feet up to the amount in
      // 0.2 steps. For 2.5 that is 5 heights and 20 checks; the 0.01 absorbs drift from adding up
      // doubles.
      for (double y = 1.7D; y <= amount + 0.01D; y += 0.2D) {
         for (double x : new double[]{-0.29D, 0.29D}) for (double z : new double[]{-0.29D, 0.29D}) {
            Vec3 from = new Vec3(player.m_20185_() + x, player.m_20186_() + y, player.m_20189_() + z);
            BlockPos position = BlockPos.m_274446_(from);
            // An unloaded position fails the check just as a block whose state fails m_60795_
            // does.
            if (!level.m_46805_(position) || !level.m_8055_(position).m_60795_()) return false;
         }
      }
      return true;
   }
   /** True while a Space press is pending or must be released before jumping again. */
   private static boolean holding24() {
      return pending | blockUntilRelease;
   }
   /** True for the local player while the guard window after a plain jump lasts. */
   public static boolean plainJump24(Player player) {
      return player == Minecraft.m_91087_().f_91074_
         && player.f_19797_ <= jumpGuardUntil;
   }

   /** Last server-reported flight state of an entity; phase 0 idle, 1 charge, 2 thrust, 3 landing brace, 4 dive. */
   static final class Visual {
      /**
       * seen is the world time of the last accepted packet; remaining limits how long current()
       * trusts it.
       */
      int serial, phase, age, remaining; long seen;
      double x, y, z; float radius;
   }
}
