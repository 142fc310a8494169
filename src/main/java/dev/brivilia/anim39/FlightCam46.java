package dev.brivilia.anim39;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.client.SonicBoomRenderer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * Flight camera layer. While the local player is flying as a hero (or with the Vision Stone):
 * <ul>
 *   <li><b>Boost FOV</b> — the lens widens with airspeed, with an extra sonic band, a punch on
 *       every Sonic Boom, additive kicks and a ground-rush tunnel, soft-capped above a knee.</li>
 *   <li><b>Bank on turn</b> — the camera rolls into turns, scaled down in first person.</li>
 *   <li><b>Shake</b> — wobble by speed, sonic band, boom, kicks and ground rush; softened in
 *       first person.</li>
 *   <li><b>Roll-kick lean</b> — a short horizon lean when a pilot roll fires ({@link #rollKick}).</li>
 *   <li><b>Kinetic offsets</b> — the camera lags the body by inertia against a smoothed velocity
 *       track, exposed through {@link #shoulderZoom}.</li>
 *   <li><b>Cinematic third person</b> — each Sonic Boom starts a short orbit pulse (offset, yaw
 *       swing and pitch rise) in third-person back view.</li>
 *   <li><b>Speed lines</b> — a GUI overlay of edge vignette ribbons and radial streaks.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class FlightCam46 {
  private FlightCam46() {}

  // ====================================================================== GATE
  /** Flying envelope. Off when dead, spectating, riding, sleeping, elytra-gliding or grounded. */
  static boolean flyingHero(LocalPlayer p) {
    if (!p.m_6084_() || p.m_5833_() || p.m_20159_()
        || p.m_5803_() || p.m_21255_() || p.m_20096_()) return false;
    boolean hero = HeroMoves40.heroFlight(p) && WalkLayer42.flyingNow(p);
    return (hero || visionFlying(p)) && !WalkLayer42.busy(p);
  }

  static boolean visionFlying(LocalPlayer p) {
    return p.m_150110_().f_35935_ && !HeroMoves40.heroFlight(p) &&
        VISION_STONE.equals(ForgeRegistries.ITEMS.getKey(
            p.m_6844_(EquipmentSlot.HEAD).m_41720_()));
  }

  // ====================================================================== TUNING
  // Airspeed bands (blocks per tick).
  static final float SPEED0 = 0.30F, SPEED1 = 2.9F;   // band over airspeed — standard flight
  static final float SONIC0 = 3.6F, SONIC1 = 5.8F;    // sonic band — hero flight only
  // Vision Stone flight is slower, so it uses its own lower speed band.
  static final float V_SPEED0 = 0.15F, V_SPEED1 = 1.25F;

  static final ResourceLocation VISION_STONE =
      new ResourceLocation("brivilia", "vision_mind_stone");

  // ---- boost FOV
  static final float FOV_BOOST = 7.0F;             // + deg at full speed band
  static final float FOV_SONIC = 6.0F;             // + deg at full sonic band
  static final float FOV_PUNCH = 5.0F;             // + deg peak on a Sonic Boom

  // ---- bank on turn (roll)
  static final float BANK_GAIN = 0.030F;           // deg of roll per (deg/s) of turn rate
  static final float BANK_MAX = 9.0F;              // max bank
  static final float BANK_FP = 0.45F;              // 1st-person scale

  // ---- shake by speed + boom + ground rush
  static final float SHAKE_BOOST = 0.05F;          // wobble at full speed band
  static final float SHAKE_SONIC = 0.14F;          // added at full sonic band
  static final float SHAKE_BOOM = 0.9F;            // one-shot on a Sonic Boom
  static final float BOOM_SECONDS = 0.25F;         // boom punch decay
  static final float INERTIA_SECONDS = 0.3F;       // smoothed velocity track time constant
  // Kinetic offsets: gains on the body's deviation from its smoothed track along look/right/up,
  // and the clamps on the resulting offsets (blocks).
  static final float G_FWD = 1.6F, G_SIDE = 2.0F, G_UP = 1.4F;
  static final float IN_BACK = 1.0F, IN_CLOSER = 0.5F, IN_SIDE = 0.8F, IN_UP = 0.8F;
  // Ground rush: fast flight close above the ground.
  static final float RUSH_S0 = 1.2F, RUSH_S1 = 2.6F;   // band on airspeed
  static final float RUSH_H0 = 1.5F, RUSH_H1 = 5.0F;   // ground clearance band (blocks)
  static final float FOV_GROUND = 3.0F;            // + deg tunnel at full rush
  static final float SHAKE_GROUND = 0.10F;         // faint rumble added by rush
  // Cinematic third-person pulse started by each Sonic Boom.
  static final float CINE_SECONDS = 1.1F;          // pulse duration
  static final float CINE_BACK = 0.9F;             // max pull-back
  static final float CINE_SIDE = 1.6F;             // max lateral swing
  static final float CINE_UP = 0.6F;               // max rise
  static final float CINE_YAW = 15.0F;             // deg of yaw swing at the peak (subtracted)
  static final float CINE_PITCH = 4.0F;            // + deg pitch at the peak
  static final float FLASH_SECONDS = 0.12F;        // flash decay
  // Roll-kick lean.
  static final float ROLL_FOV = 3.0F;
  static final float ROLL_CAM_LEAN = 3.5F;         // deg peak lean
  static final float ROLL_CAM_SECONDS = 0.6F;      // lean pulse duration
  static final float FOV_KNEE = 12.0F;             // above this the FOV add is soft-capped
  static final float FOV_CAP = 18.0F;              // asymptote of the soft cap

  // ====================================================================== STATE (client thread)
  private static boolean active;
  private static boolean vision;
  private static float airspeed;                   // smoothed |d(pos)| per tick, blocks/tick
  private static int lastBooms = -1;
  private static long boomNanos;
  // Additive kick (FOV + shake).
  private static long kickNanos;
  private static float kickFov;
  private static float kickShake;
  private static float lastBand;
  private static int sinceBoostKick = 100;

  // Brightness flash set by flash().
  private static long flashNanos;
  private static float flashAlpha;
  static final float KICK_SECONDS = 0.3F;          // kick decay
  // QA seams.
  public static int qaFlashes;
  private static float speedNow;
  private static float sonicNow;
  private static float fovNow;
  private static float bankNow;
  private static float turnRate;
  private static float lastYaw;
  private static boolean yawSeen;
  private static long lastNanos;
  private static float frameDt;

  // QA seams.
  public static long qaFrames, qaLineFrames; public static int qaBooms, qaKicks;
  public static float qaFov, qaBank, qaShake, qaSpeed; public static boolean qaActive;

  // ====================================================================== KINETIC STATE
  private static Vec3 vTick = Vec3.f_82478_;       // body's per-tick displacement
  private static Vec3 vPrevTick = Vec3.f_82478_;
  private static Vec3 vSmooth = Vec3.f_82478_;     // slow EMA = intended track
  private static float inBack, inSide, inLift;     // smoothed camera offsets (blocks)
  private static float offX, offY, offZ;           // eye offset, world coords
  private static float rushTarget, rushNow;        // ground rush 0..1
  private static long cineNanos;
  private static long rollNanos;              // roll-kick lean pulse start
  private static int rollDir;                 // lean direction sign
  public static float qaInertiaMax; public static float qaRushMax;
  public static float qaCineMax; public static float qaRollLeanMax;
  public static float qaOffset; public static int qaCines;
  public static int qaRollLeans;

  // ====================================================================== TICK pass
  @SubscribeEvent
  public static void flightCamTick46(TickEvent.ClientTickEvent e) {
    if (e.phase != TickEvent.Phase.END) return;
    Minecraft mc = Minecraft.m_91087_();
    LocalPlayer p = mc.f_91074_;
    // Resetting lastBooms here keeps booms counted while out of the world from firing one punch on
    // the next join.
    if (p == null || mc.f_91073_ == null) { active = false; airspeed = 0; lastBooms = -1; return; }
    if (mc.m_91104_()) return;

    active = mc.m_91288_() == p && flyingHero(p);
    vision = active && visionFlying(p);

    // per-tick displacement; more than 16 blocks in a tick is a teleport, not motion
    double dx = p.m_20185_() - p.f_19854_, dy = p.m_20186_() - p.f_19855_, dz = p.m_20189_() - p.f_19856_;
    float sp = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    // This is a per-tick EMA at half weight. At a steady 2 blocks/tick from rest it reads 1.0, 1.5
    // and then 1.75. Teleport ticks leave it as it was, and it drops to 0 as soon as flight stops.
    if (sp <= 16.0F) airspeed = active ? airspeed + (sp - airspeed) * 0.5F : 0.0F;

    // tick velocities for the kinetic offsets; a teleport resets them
    if (sp <= 16.0F) {
      vPrevTick = vTick;
      vTick = new Vec3(dx, dy, dz);
    } else vSmooth = vTick = vPrevTick = Vec3.f_82478_;

    // Sonic Boom event count advanced for this player -> start the boom punch
    int booms = SonicBoomRenderer.receivedEvents();
    // lastBooms of -1 means not yet primed, so the first tick after a reset only records the
    // count. A boom also starts while not flying, but FOV and shake use it only when active.
    if (lastBooms >= 0 && booms != lastBooms && SonicBoomRenderer.isActiveFor(p.m_19879_())) {
      boomNanos = System.nanoTime();
      qaBooms++;
      // third-person back view also starts the cinematic pulse
      if (active && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) { cineNanos = boomNanos; qaCines++; }
    }
    lastBooms = booms;
    qaActive = active; qaSpeed = airspeed;

    float band = !active ? 0.0F : vision ? band(airspeed, V_SPEED0, V_SPEED1) : band(airspeed, SPEED0, SPEED1);
    // kick on the rising edge through the middle of the speed band, at most every 40 ticks
    sinceBoostKick++;
    // sinceBoostKick starts at 100, so the first crossing can kick at once. After that there is at
    // most one kick per 40 ticks.
    if (active && band >= 0.5F && lastBand < 0.5F && sinceBoostKick > 40) {
      kick(4.0F, 0.4F); sinceBoostKick = 0;
    }
    // This updates every tick, inactive ticks included (band 0), so re-entering flight above
    // mid-band counts as a fresh rising edge.
    lastBand = band;

    // ground rush: fast flight with ground within 5.5 blocks below, stronger the closer it is
    float rush = 0.0F;
    if (active) {
      // Vision Stone flight reuses its speed band for rush instead of the RUSH_S band.
      float fast = vision ? band(airspeed, V_SPEED0, V_SPEED1) : band(airspeed, RUSH_S0, RUSH_S1);
      if (fast > 0.0F) {
        Vec3 from = p.m_20182_();
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(from, from.m_82520_(0, -5.5, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        if (hit.m_6662_() != HitResult.Type.MISS) {
          float hh = (float) (from.f_82480_ - hit.m_82450_().f_82480_);
          // Full rush at 1.5 blocks of clearance or less, none at 5 or more. For example, 3.25
          // blocks gives a band of 0.5, so rush = fast * 0.5. The 5.5-block ray reaches past
          // RUSH_H1.
          rush = fast * (1.0F - band(hh, RUSH_H0, RUSH_H1));
        }
      }
    }
    rushTarget = rush;
    qaRushMax = Math.max(qaRushMax, rush);
  }

  /** Shoulder camera state: {on, zoom, offX, offY, offZ}. When not flying, on and zoom are 0. */
  public static float[] shoulderZoom() {
    if (!active) return new float[] { 0, 0, offX, offY, offZ };
    // Zoom is the larger of sonicNow and 0.6 of speedNow; full standard speed with no sonic gives
    // 0.6. The offsets are returned even when off so they can ease home.
    return new float[] { 1.0F, Math.max(sonicNow, 0.6F * speedNow), offX, offY, offZ };
  }

  /** Smoothstep 0->1 over [a,b]. */
  static float band(float x, float a, float b) {
    // All callers pass b > a.
    float t = Mth.m_14036_((x - a) / (b - a), 0.0F, 1.0F);
    return t * t * (3.0F - 2.0F * t);
  }

  /** Frame-rate-independent ease factor for dt seconds and time-constant tau. */
  static float ease(float dt, float tau) {
    // Example: at dt = 1/60 s and tau = 0.25 s the factor is about 0.065 of the remaining gap per
    // frame.
    return dt <= 0.0F ? 0.0F : 1.0F - (float) Math.exp(-dt / tau);
  }

  // ====================================================================== IMPACT FLASH
  /** Starts a brightness flash of the given alpha. */
  public static void flash(float alpha) { flashNanos = System.nanoTime(); flashAlpha = alpha; qaFlashes++; }

  /** Live flash brightness, decaying off the last flash. */
  static float flashK() {
    if (flashNanos == 0L) return 0.0F;
    float age = (System.nanoTime() - flashNanos) * 1e-9F;
    // After 1 s the flash has decayed to about exp(-8.3), so it is cut to 0. A negative age also
    // gives 0.
    if (age < 0.0F || age > 1.0F) return 0.0F;
    return flashAlpha * (float) Math.exp(-age / FLASH_SECONDS);
  }

  // ====================================================================== ADDITIVE KICK
  /** One-shot add to FOV and shake, max-blended with what is left of the previous kick and
   *  decaying on {@link #KICK_SECONDS}. */
  public static void kick(float fov, float shake) {
    float keep = kickK();
    // The max-blend means a new kick never lowers a stronger leftover. A 4.0 kick decayed to 2.0
    // and hit by a new 3.0 leaves 3.0.
    kickFov = Math.max(fov, kickFov * keep);
    kickShake = Math.max(shake, kickShake * keep);
    kickNanos = System.nanoTime();
    qaKicks++;
  }

  // ====================================================================== ROLL-KICK LEAN
  /** Pilot roll kick: a light kick plus a horizon lean in the sign of dir over
   *  {@link #ROLL_CAM_SECONDS}. */
  public static void rollKick(int dir) {
    kick(ROLL_FOV, 0.12F);
    rollNanos = System.nanoTime();
    rollDir = dir;
    qaRollLeans++;
  }

  /** Live lean in degrees: a sin^2 pulse, zero at both ends. */
  static float rollLean() {
    if (rollNanos == 0L) return 0.0F;
    float u = (System.nanoTime() - rollNanos) * 1e-9F / ROLL_CAM_SECONDS;
    if (u <= 0.0F || u >= 1.0F) return 0.0F;
    float s = Mth.m_14031_(u * 3.14159265F);
    // Peaks at u = 0.5 (0.3 s) at ROLL_CAM_LEAN times dir. dir is not clamped, so a dir of 2
    // doubles the lean.
    return rollDir * ROLL_CAM_LEAN * s * s;
  }

  // ====================================================================== CINE PULSE
  /** [0,1] cinematic envelope over {@link #CINE_SECONDS}: rises over the first quarter, holds,
   *  then eases out from 45% to the end. */
  static float cineK() {
    if (cineNanos == 0L) return 0.0F;
    float u = (System.nanoTime() - cineNanos) * 1e-9F / CINE_SECONDS;
    if (u <= 0.0F || u >= 1.0F) return 0.0F;
    // The envelope is 1 from u = 0.25 to 0.45 and falls to 0.5 at u = 0.725, about 0.8 s in.
    return band(u, 0.0F, 0.25F) * (1.0F - band(u, 0.45F, 1.0F));
  }

  // ====================================================================== KINETIC OFFSETS
  /** Springs the camera offsets: the body's deviation from its smoothed velocity track, split
   *  along look/right/up, plus the cinematic pulse. */
  static void offsets(float dt) {
    Minecraft mc = Minecraft.m_91087_();
    LocalPlayer p = mc.f_91074_;
    if (p == null) { offX = offY = offZ = inBack = inSide = inLift = 0.0F; return; }
    float pt = mc.m_91296_();
    Vec3 v = vPrevTick.m_165921_(vTick, pt);                  // interpolate between ticks
    // When not flying, the track snaps to the live velocity, so flight always starts with zero
    // lag.
    vSmooth = active ? vSmooth.m_165921_(v, ease(dt, INERTIA_SECONDS)) : v;
    Vec3 lag = active ? v.m_82546_(vSmooth) : Vec3.f_82478_;  // body minus intended track
    float yaw = p.m_5675_(pt), pitch = p.m_5686_(pt);
    Vec3 look = Vec3.m_82498_(pitch, yaw);
    float yr = yaw * 0.017453292F;
    // The right vector is horizontal, built from yaw alone. up = right x look is perpendicular to
    // both, so it tilts with pitch.
    Vec3 right = new Vec3(-Mth.m_14089_(yr), 0, -Mth.m_14031_(yr));
    Vec3 up = right.m_82537_(look);                           // right x look
    // A positive value pulls the camera back. It is asymmetric: up to 1.0 block back but only 0.5
    // closer. For example, a lag of 0.5 blocks/tick along look gives 0.8 back.
    float back = Mth.m_14036_((float) lag.m_82526_(look) * G_FWD, -IN_CLOSER, IN_BACK);
    float side = Mth.m_14036_((float) -lag.m_82526_(right) * G_SIDE, -IN_SIDE, IN_SIDE);
    float lift = Mth.m_14036_((float) -lag.m_82526_(up) * G_UP, -IN_UP, IN_UP);
    // Time constants are 0.06 s while flying and 0.25 s afterwards. The offsets spring back to
    // zero because lag is forced to zero when inactive.
    float k = ease(dt, active ? 0.06F : 0.25F);               // track fast, relax home after
    inBack += (back - inBack) * k;
    inSide += (side - inSide) * k;
    inLift += (lift - inLift) * k;
    float ck = cineK();
    float b = inBack + CINE_BACK * ck, s = inSide + CINE_SIDE * ck, l = inLift + CINE_UP * ck;
    Vec3 off = look.m_82490_(-b).m_82549_(right.m_82490_(s)).m_82549_(up.m_82490_(l));
    offX = (float) off.f_82479_;
    offY = (float) off.f_82480_;
    offZ = (float) off.f_82481_;
    qaInertiaMax = Math.max(qaInertiaMax, (float) Math.sqrt(inBack * inBack + inSide * inSide + inLift * inLift));
    qaCineMax = Math.max(qaCineMax, ck);
    qaOffset = (float) off.m_82553_();
  }

  /** [0,1] kick intensity: exponential decay off the last kick, gone after 2 s. */
  static float kickK() {
    if (kickNanos == 0L) return 0.0F;
    float age = (System.nanoTime() - kickNanos) * 1e-9F;
    if (age < 0.0F || age > 2.0F) return 0.0F;
    return (float) Math.exp(-age / KICK_SECONDS);
  }

  /** [0,1] boom punch intensity: exponential decay off the last boom, gone after 3 s. */
  static float boom() {
    if (boomNanos == 0L) return 0.0F;
    float age = (System.nanoTime() - boomNanos) * 1e-9F;
    if (age < 0.0F || age > 3.0F) return 0.0F;
    return (float) Math.exp(-age / BOOM_SECONDS);
  }

  // ====================================================================== compute: FOV
  @SubscribeEvent(priority = EventPriority.LOW)
  public static void flightFov46(ViewportEvent.ComputeFov e) {
    // Returning here also skips the frame timing and offsets(), so the shoulder offsets and
    // frameDt hold still for such frames.
    if (!e.usedConfiguredFov()) return; // only adjust the configured FOV
    // real frame delta from wall time, clamped to 0.1 s
    long now = System.nanoTime();
    // The first frame gets dt 0, and ease() then moves nothing. The 0.1 s clamp keeps a frame
    // hitch from snapping the eased values.
    float dt = lastNanos == 0L ? 0.0F : Mth.m_14036_((now - lastNanos) * 1e-9F, 0.0F, 0.1F);
    lastNanos = now;
    // The angles handler reads this value, so its damping uses the dt of this handler's latest
    // run.
    frameDt = dt;
    float s = !active ? 0.0F : vision ? band(airspeed, V_SPEED0, V_SPEED1) : band(airspeed, SPEED0, SPEED1);
    float so = active && !vision ? band(airspeed, SONIC0, SONIC1) : 0.0F; // hero flight only
    // the sonic band rises faster than it falls
    speedNow += (s - speedNow) * ease(dt, 0.25F);
    sonicNow += (so - sonicNow) * ease(dt, so > sonicNow ? 0.18F : 0.5F);
    float target = FOV_BOOST * speedNow + FOV_SONIC * sonicNow;
    fovNow += (target - fovNow) * ease(dt, target > fovNow ? 0.30F : 0.6F);
    rushNow += (rushTarget - rushNow) * ease(dt, 0.3F);
    // soft cap: above FOV_KNEE the add approaches FOV_CAP
    float add = fovNow + (active
        ? FOV_PUNCH * boom() + kickFov * kickK() + FOV_GROUND * rushNow
        : 0.0F);
    // Soft cap: this curve meets the straight line at FOV_KNEE with the same slope and never
    // reaches FOV_CAP. For example, a raw add of 18 becomes 12 + 6 * tanh(1), about 16.6 degrees.
    if (add > FOV_KNEE) add = FOV_KNEE + (FOV_CAP - FOV_KNEE) * (float) Math.tanh((add - FOV_KNEE) / (FOV_CAP - FOV_KNEE));
    if (add > 0.05F) e.setFOV(e.getFOV() + add);
    qaFov = add;
    // The offsets are sprung here with the same dt as the FOV easing.
    offsets(dt);
  }

  // ====================================================================== compute: ANGLES
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void flightAngles46(ViewportEvent.ComputeCameraAngles e) {
    Minecraft mc = Minecraft.m_91087_();
    // The floor keeps d / dt finite when frameDt is still 0.
    float dt = Math.max(frameDt, 0.001F);
    float yaw = e.getYaw();
    float d = yawSeen ? Mth.m_14177_(yaw - lastYaw) : 0.0F;
    lastYaw = yaw; yawSeen = true;
    boolean fp = mc.f_91066_.m_92176_().m_90612_();
    // roll-kick lean, scaled down in first person
    float lean = rollLean() * (fp ? 0.45F : 1.0F);
    qaRollLeanMax = Math.max(qaRollLeanMax, Math.abs(lean));
    if (!active) {
      // ease out any residual bank so we never strand a tilted horizon
      turnRate = 0.0F; bankNow += (0.0F - bankNow) * ease(dt, 0.2F);
      // Roll is only touched while the bank is still visible or a lean is live, so idle frames
      // leave it alone.
      if (Math.abs(bankNow) > 0.02F || lean != 0.0F) e.setRoll(e.getRoll() + bankNow + lean);
      qaBank = bankNow; qaShake = 0.0F;
      return;
    }
    // bank into turns: damp the turn rate (|d|/dt is spiky) then bank + ease
    turnRate += (d / dt - turnRate) * ease(dt, 0.12F);
    float target = Mth.m_14036_(turnRate * BANK_GAIN, -BANK_MAX, BANK_MAX)
        * (0.4F + 0.6F * Math.max(speedNow, sonicNow)) * (fp ? BANK_FP : 1.0F);
    bankNow += (target - bankNow) * ease(dt, 0.22F);

    // shake amplitude: speed, sonic band, boom, kick and ground rush; softened in 1P
    float amp = (SHAKE_BOOST * speedNow + SHAKE_SONIC * sonicNow + SHAKE_BOOM * boom()
        + kickShake * kickK()
        + SHAKE_GROUND * rushNow
        ) * (fp ? 0.6F : 1.0F);
    // sums of sines at unrelated frequencies so the wobble does not settle into a steady beat
    double ts = System.nanoTime() * 1e-9;
    // Weights sum to 1, so n1, n2 and n3 stay in [-1, 1]. Pitch wobbles by up to amp degrees, yaw
    // by 0.6 amp and roll by 0.8 amp; a fresh boom alone gives 0.9 deg.
    float n1 = (float) (Math.sin(ts * 71.0) * 0.55 + Math.sin(ts * 113.0 + 1.3) * 0.45);
    float n2 = (float) (Math.sin(ts * 83.0 + 0.7) * 0.6 + Math.sin(ts * 131.0 + 2.1) * 0.4);
    float n3 = (float) Math.sin(ts * 97.0 + 2.9);
    e.setPitch(e.getPitch() + amp * n1);
    e.setYaw(e.getYaw() + amp * 0.6F * n2);
    e.setRoll(e.getRoll() + bankNow + lean + amp * 0.8F * n3);
    // cinematic pulse: yaw swing and pitch rise, third person only
    float ck = fp ? 0.0F : cineK();
    if (ck > 0.0F) {
      e.setYaw(e.getYaw() - CINE_YAW * ck);
      // Clamped to ±90 so the pitch rise cannot flip the view.
      e.setPitch(Mth.m_14036_(e.getPitch() + CINE_PITCH * ck, -90.0F, 90.0F));
    }
    qaBank = bankNow; qaShake = amp; qaFrames++;
  }

  /** 32-bit mix hash -> [0,1]. */
  static float hash(int i, int k) {
    int h = i * 374761393 + k * 668265263;
    h = (h ^ (h >>> 13)) * 1274126177;
    // Only the low 16 bits are kept and divided by 65535, so the result spans [0, 1] inclusive.
    // The same (i, k) always gives the same value, so each streak keeps its angle and speed from
    // frame to frame.
    return ((h ^ (h >>> 16)) & 0xFFFF) / 65535.0F;
  }

  // ====================================================================== SPEED LINES (GUI overlay)
  @SubscribeEvent(priority = EventPriority.LOW)
  public static void flightStreaks46(RenderGuiEvent.Pre e) {
    Minecraft mc = Minecraft.m_91087_();
    // skipped while the HUD is hidden or when not flying
    if (mc.f_91066_.f_92062_ || !active) return;
    // k is 0 at speedNow 0.35 and 1 at speedNow 1.
    float k = Math.max(speedNow - 0.35F, 0.0F) / 0.65F;                     // fade in above cruise
    float so = sonicNow;
    if (k < 0.02F && so < 0.02F) return;
    GuiGraphics g = e.getGuiGraphics();
    int w = g.m_280182_(), h = g.m_280206_();
    float cx = w * 0.5F, cy = h * 0.5F;
    // Half the screen diagonal, so streak radii can reach the corners.
    float half = (float) Math.sqrt(cx * cx + cy * cy);
    double t = System.nanoTime() * 1e-9;
    RenderSystem.enableBlend();
    RenderSystem.disableDepthTest();
    RenderSystem.disableCull();
    RenderSystem.setShader(GameRenderer::m_172811_);
    Matrix4f m = g.m_280168_().m_85850_().m_252922_();
    Tesselator tess = Tesselator.m_85913_();
    BufferBuilder buf = tess.m_85915_();
    // sonic band: one dark ribbon per screen edge, full alpha at the border and zero at the inset
    if (so > 0.02F) {
      // The ribbons use normal alpha blending, so they darken the edges.
      RenderSystem.defaultBlendFunc();
      buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
      float a = 0.18F * so;
      // The inset is 20% of the shorter screen side. The four trapezoids meet along the corner
      // diagonals as a frame.
      float in = Math.min(w, h) * 0.20F; // ribbon inset
      edge(buf, m, 0, 0, w, 0, w - in, in, in, in, a);     // top
      edge(buf, m, w, h, 0, h, in, h - in, w - in, h - in, a); // bottom
      edge(buf, m, 0, h, 0, 0, in, in, in, h - in, a);     // left
      edge(buf, m, w, 0, w, h, w - in, h - in, w - in, in, a);  // right
      BufferUploader.m_231202_(buf.m_231175_());
    }
    // additive radial streaks rushing outward from the screen centre
    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
    // Between 26 and 40 streaks, rising with the sonic band.
    int n = 26 + Math.round(14.0F * so);
    float lk = Math.max(k, so);
    for (int i = 0; i < n; i++) {
      float ang = hash(i, 1) * 6.2831853F;
      float speed = 1.3F + 1.5F * hash(i, 2) + 1.8F * so;            // cycles per second
      // ph stays in [0, 1) and wraps, so each streak loops outward.
      float ph = (float) ((t * speed + hash(i, 3)) % 1.0);           // rushes outward
      float r0 = half * (0.48F + 0.6F * ph);                          // start radius
      float len = half * (0.09F + 0.13F * hash(i, 4)) * (0.6F + 0.8F * so); // sonic -> longer tail
      // Fades in over the first sixth of the cycle and out linearly toward its end.
      float a = lk * (0.14F + 0.12F * so) * (1.0F - ph) * Math.min(1.0F, ph * 6.0F);
      if (a < 0.004F) continue;
      float dx = Mth.m_14031_(ang), dy = -Mth.m_14089_(ang);
      float px = -dy, py = dx; // perpendicular for width
      float wd = 0.5F + 0.6F * hash(i, 5); // half width at the outer end
      float x0 = cx + dx * r0, y0 = cy + dy * r0;
      float x1 = cx + dx * (r0 + len), y1 = cy + dy * (r0 + len); // outer end
      buf.m_252986_(m, x0 + px * wd * 0.2F, y0 + py * wd * 0.2F, 0).m_85950_(1,1,1,0).m_5752_(); // inner end, transparent
      buf.m_252986_(m, x0 - px * wd * 0.2F, y0 - py * wd * 0.2F, 0).m_85950_(1,1,1,0).m_5752_(); // inner end, transparent
      buf.m_252986_(m, x1 - px * wd, y1 - py * wd, 0).m_85950_(1,1,1,a).m_5752_(); // outer end
      buf.m_252986_(m, x1 + px * wd, y1 + py * wd, 0).m_85950_(1,1,1,a).m_5752_(); // outer end
    }
    BufferUploader.m_231202_(buf.m_231175_());
    // Put blending, cull and depth test back for the GUI drawn after this.
    RenderSystem.defaultBlendFunc();
    RenderSystem.enableCull();
    RenderSystem.enableDepthTest();
    RenderSystem.disableBlend();
    qaLineFrames++;
  }

  /** One ribbon quad: full alpha at its screen edge (x0,y0)-(x1,y1), zero at its
   *  inner border (x2,y2)-(x3,y3). */
  static void edge(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                   float x2, float y2, float x3, float y3, float a) {
    b.m_252986_(m, x0, y0, 0).m_85950_(0.02F, 0.03F, 0.06F, a).m_5752_();
    b.m_252986_(m, x3, y3, 0).m_85950_(0.02F, 0.03F, 0.06F, 0.0F).m_5752_();
    b.m_252986_(m, x2, y2, 0).m_85950_(0.02F, 0.03F, 0.06F, 0.0F).m_5752_();
    b.m_252986_(m, x1, y1, 0).m_85950_(0.02F, 0.03F, 0.06F, a).m_5752_();
  }
}
