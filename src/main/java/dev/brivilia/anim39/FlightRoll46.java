package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Barrel roll: a double-tap of strafe left/right while flying plain turns the
 * whole body once around its travel axis, with a short sideways dodge push.
 *
 * <ul>
 *   <li><b>The turn itself.</b> The incoming body rotation triple is turned
 *       into a matrix, rotated about its own y axis by the roll angle and
 *       read back as a triple that stays continuous with the previous
 *       frame's.</li>
 *   <li><b>Upright</b> the body also leans toward the roll side.</li>
 *   <li><b>Prone</b> the roll turns the other way round and does not lean.</li>
 *   <li><b>Arms</b> move to their targets (forward when prone, tucked in when
 *       upright) and straighten; the legs straighten.</li>
 *   <li><b>Glide</b> the dodge push goes into the glide velocity when gliding
 *       is engaged, else into the player's motion.</li>
 * </ul>
 *
 * qa*: counters and last values for checking the roll.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class FlightRoll46 {

    public static final int PRIORITY = 1152 + 1;
    static final ResourceLocation KEY = new ResourceLocation("brivilia", "anim46_flight_roll");

    /** Two A/D taps this close (ms) = a roll request. */
    static final long TAP_MS = 300;
    static final float ROLL_TICKS = 12f;
    /** Ticks before another roll may start. */
    static final float GAP_TICKS = 3f;

    /** Total sideways push over a roll. */
    static final double DODGE = 0.60;

    /** Ticks the dodge push is spread over. */
    static final int DODGE_TICKS = 6;
    /** Sum of the sine weights, so the pushes add up to DODGE. */
    static final double DODGE_SUM;
    static {
        double s = 0;
        for (int k = 0; k < DODGE_TICKS; k++)
            s += Math.sin(Math.PI * (k + 0.5) / DODGE_TICKS);
        // For 6 ticks the sum is 2·(sin 15° + sin 45° + sin 75°) ≈ 3.864, so the pushes run about
        // 0.040, 0.110, 0.150, 0.150, 0.110, 0.040.
        DODGE_SUM = s;
    }

    /** Smoothed tip at or past which the roll counts as prone. */
    static final float PRONE_AT = 40f;
    /** Upright side lean at its peak, degrees. */
    static final float LEAN = 16f;
    /** Speed-up once the roll's flight conditions no longer hold. */
    static final float RUSH = 2.5f;
    /** Upright arm targets in degrees [pitch, yaw, roll]. */
    static final float[] ARM_IN_R  = {-6f, 0f,  4f};
    static final float[] ARM_IN_L  = {-6f, 0f, -4f};

    static final class Roll {
        final int dir; final boolean prone; final double start;
        /** NaN until the rush starts; then the roll plays RUSH times faster
         *  from rushU, kept continuous by rebasing. */
        double rushFrom = Double.NaN; float rushU;
        /** Ticks of the dodge push already applied. */
        int inputTicks;
        /** Position and yaw at the start, for qaLastShift. */
        final net.minecraft.world.phys.Vec3 from;
        final float fromYaw;
        /** Rotation triple last read by body(). */
        float r0x, r0y, r0z;
        /** Body position last read. */
        float px, py, pz;
        /** Render frame the cached output belongs to. */
        long frame = Long.MIN_VALUE;
        /** Continuity base for the Euler readout and this frame's result. */
        final double[] ref = new double[3], cur = new double[3];
        boolean hasRef, hasCur;
        /** The triple the cached output was built from. */
        float cacheX = Float.NaN, cacheY = Float.NaN, cacheZ = Float.NaN;
        Vec3f out;

        Roll(int dir, boolean prone, double start, net.minecraft.world.phys.Vec3 from, float fromYaw) {
            this.dir = dir; this.prone = prone; this.start = start; this.from = from; this.fromYaw = fromYaw;
        }

        /** 0 → 1 over the roll. */
        float progress(double now) {
            if (Double.isNaN(rushFrom))
                return (float)((now - start) / ROLL_TICKS);
            // Rebased at rushFrom so progress does not jump. If the rush starts at u = 0.5, the
            // remaining 6 ticks play out in 2.4.
            return rushU + (float)((now - rushFrom) * RUSH / ROLL_TICKS);
        }

        /** Roll angle in radians at progress u; prone turns the other way. */
        double angle(float u) {
            int sign = prone ? dir : -dir;
            // One full turn per roll: ±2π at u = 1.
            return sign * 2 * Math.PI * ease(u);
        }
    }

    static Roll roll(int id) { return ROLLS.get(id); }

    private FlightRoll46() {}

    public static long qaTaps, qaDoubleTaps, qaRolls, qaRefused, qaFrames, qaRushed;
    public static int qaProne, qaUpright;
    /** Last / widest roll angle observed, in degrees. */
    public static float qaLastAngle, qaMaxAngle;
    /** Sideways shift of the last completed roll, measured across the start yaw. */
    public static double qaLastShift;
    /** Sum of the dodge amounts pushed. */
    public static double qaPushSum;
    public static int qaGlidePushes, qaMotionPushes;

    // ═════════════════════════════════════════════════════════ TRIGGER ══════

    @SubscribeEvent
    public static void rollKey46(InputEvent.Key e) {
        // Key repeats and releases do not count as taps.
        if (e.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || mc.f_91080_ != null) return;

        boolean left  = mc.f_91066_.f_92086_.m_90832_(e.getKey(), e.getScanCode());
        boolean right = mc.f_91066_.f_92088_.m_90832_(e.getKey(), e.getScanCode());
        if (left == right) return;                        // neither strafe key, or bound to both
        qaTaps++;

        int dir = right ? 1 : -1;
        long now = System.nanoTime();
        // Both taps must be on the same strafe key. TAP_MS is converted to nanoseconds: 300 ms =
        // 300,000,000 ns.
        if (lastTap != Long.MIN_VALUE && lastTapDir == dir && now - lastTap <= TAP_MS * 1_000_000) {
            lastTap = Long.MIN_VALUE;                     // a triple-tap must not chain a second
            qaDoubleTaps++;
            request(mc, p, dir);
        } else {
            lastTap = now;
            lastTapDir = dir;
        }
    }

    private static long lastTap = Long.MIN_VALUE;
    private static int lastTapDir;

    // ═══════════════════════════════════════════════════════ REQUEST ══════

    static FlightSmooth46 smoothing(AbstractClientPlayer p) {
        return PlayerAnimationAccess.getPlayerAssociatedData(p).get(FlightSmooth46.KEY) instanceof
                FlightSmooth46 fs && fs.player == p ? fs : null;
    }

    static void request(Minecraft mc, LocalPlayer p, int dir) {
        FlightSmooth46 fs = smoothing(p);
        // Game time plus partial tick, the same clock get3DTransform reads.
        double now = (double) p.m_9236_().m_46467_() + mc.m_91296_();
        // Refused outside plain flight, while a roll is already running, or within GAP_TICKS of
        // the local player's last roll end.
        if (fs == null || !fs.plain || !p.m_6084_() || p.m_20096_()
                || WalkLayer42.busy(p) || ROLLS.containsKey(p.m_19879_())
                || now - lastEnd < GAP_TICKS) {
            qaRefused++;
            return;
        }
        // Prone or upright is fixed at request time for the whole roll.
        boolean prone = fs.tip >= PRONE_AT;
        ROLLS.put(p.m_19879_(), new Roll(dir, prone, now, p.m_20182_(), p.m_146908_()));
        install(p);
        qaRolls++;
        if (prone) qaProne++; else qaUpright++;
        try {   // client-side sound; failures are ignored
            mc.m_91106_().m_120367_(new EntityBoundSoundInstance(SoundEvents.f_12517_,
                    SoundSource.PLAYERS, 0.5f, 1.3f, p, p.m_217043_().m_188505_()));
        } catch (RuntimeException ignored) {}
        FlightCam46.rollKick(dir);
        FlightFx46.rollPop(p, dir);
    }

    static void install(AbstractClientPlayer p) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(p);
        // The layer is added once per player and stays. It is inactive between rolls, and the next
        // roll reuses it.
        if (data.get(KEY) instanceof Pose own && own.player == p)
            return;
        var pose = new Pose(p);
        data.set(KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
    }

    static final Map<Integer, Roll> ROLLS = new HashMap<>();

    // ═════════════════════════════════════════════════════════ GEOMETRY ═══

    static double ease(float u) {
        double x = Mth.m_14036_(u, 0f, 1f);
        // This is 6x² - 8x³ + 3x⁴: 0 at 0 and 1 at 1, with slope 12x(1 - x)², so the turn starts
        // and ends at rest. ease(0.5) = 0.6875, so the turn is past halfway at mid-roll.
        return x * x * (6 - 8 * x + 3 * x * x);
    }
    static float smooth(float a, float b, float x) {
        // Requires a < b; every caller passes a constant range that satisfies this.
        float t = Mth.m_14036_((x - a) / (b - a), 0f, 1f);
        return t * t * (3 - 2 * t);
    }

    /** Envelopes over the roll's progress for the limbs and the upright lean. */
    static float limbs(float u) { return smooth(0f, 0.14f, u) * (1 - smooth(0.78f, 1f, u)); }
    /**
     * limbs is at full strength from u = 0.14 to 0.78, and leanEnv from 0.20 to 0.55. Both are 0
     * at u = 0 and u = 1, so the pose blends in from and out to the layers below.
     */
    static float leanEnv(float u) { return smooth(0f, 0.20f, u) * (1 - smooth(0.55f, 1f, u)); }

    /** Rotation matrix (row-major) of the triple x, y, z applied as Rz * Ry * Rx. */
    static void matrix(double x, double y, double z, double[] m) {
        double ca = Math.cos(x), sa = Math.sin(x);
        double cb = Math.cos(y), sb = Math.sin(y);
        double cc = Math.cos(z), sc = Math.sin(z);
        m[0] = cc * cb;
        m[1] = cc * sb * sa - sc * ca;
        m[2] = cc * sb * ca + sc * sa;
        m[3] = sc * cb;
        m[4] = sc * sb * sa + cc * ca;
        m[5] = sc * sb * ca - cc * sa;
        m[6] = -sb;
        m[7] = cb * sa;
        m[8] = cb * ca;
    }

    /** Post-multiplies m by a rotation of t about y. */
    static void turnY(double[] m, double t) {
        // Post-multiplying turns about the body's own y axis, not the world's, and only columns 0
        // and 2 change. With t = π/2, column 0 becomes minus the old column 2, and column 2
        // becomes the old column 0.
        double c = Math.cos(t), s = Math.sin(t);
        for (int row = 0; row < 3; row++) {
            double a = m[row * 3];
            double b = m[row * 3 + 2];
            m[row * 3] = a * c - b * s;
            m[row * 3 + 2] = a * s + b * c;
        }
    }

    /** v shifted by whole turns to lie closest to ref. */
    static double near(double v, double ref) {
        // Example: v = 0.1 and ref = 6.3 give 0.1 + 2π ≈ 6.38.
        return v + Math.rint((ref - v) / (2 * Math.PI)) * 2 * Math.PI;
    }

    /** Reads the triple back from m, picking whichever of the two equivalent
     *  solutions lies closest to ref; at gimbal lock the x angle is kept from ref. */
    static void euler(double[] m, double[] ref, double[] out) {
        // Clamped because rounding can push this entry slightly past ±1, where asin returns NaN.
        double sb = Mth.m_14008_(-m[6], -1.0, 1.0);
        double b = Math.asin(sb);
        double cb = Math.cos(b);
        double a, c;
        if (cb > 1e-6) {
            a = Math.atan2(m[7], m[8]);
            c = Math.atan2(m[3], m[0]);
        } else if (sb > 0) {
            // At b = +90° the matrix fixes only a - c (m[1] = sin(a - c), m[2] = cos(a - c)), so a
            // is held at ref and c follows from it.
            a = ref[0];
            c = a - Math.atan2(m[1], m[2]);
        } else {
            // At b = -90° the matrix fixes only a + c (m[1] = -sin(a + c), m[2] = -cos(a + c)).
            a = ref[0];
            c = Math.atan2(-m[1], -m[2]) - a;
        }
        double a1 = near(a, ref[0]), b1 = near(b, ref[1]), c1 = near(c, ref[2]);
        // The second solution (a + π, π - b, c + π) builds the same matrix. Without comparing both
        // against ref, the readout would flip between them as the turn passes b = ±90°, and the
        // body would snap.
        double a2 = near(a + Math.PI, ref[0]), b2 = near(Math.PI - b, ref[1]), c2 = near(c + Math.PI, ref[2]);
        double d1 = (a1 - ref[0]) * (a1 - ref[0]) + (b1 - ref[1]) * (b1 - ref[1]) + (c1 - ref[2]) * (c1 - ref[2]);
        double d2 = (a2 - ref[0]) * (a2 - ref[0]) + (b2 - ref[1]) * (b2 - ref[1]) + (c2 - ref[2]) * (c2 - ref[2]);
        // On a tie the first solution is kept.
        if (d1 <= d2) {
            out[0] = a1; out[1] = b1; out[2] = c1;
        } else {
            out[0] = a2; out[1] = b2; out[2] = c2;
        }
    }

    /** Game time the local player's last roll ended. */
    private static double lastEnd = Double.NEGATIVE_INFINITY;

    /** Reflective grip on the glide module's velocity and engaged flag —
     *  optional module, null when absent. */
    private static java.lang.reflect.Field glideVelocity, glideEngaged;
    private static boolean glideLooked;

    /** Adds the push to the glide velocity when gliding is engaged,
     *  returning whether it was taken. */
    static boolean glide(net.minecraft.world.phys.Vec3 push) {
        // The lookup runs once; a failed lookup stays null, and every later push falls back to
        // motion.
        if (!glideLooked) {
            glideLooked = true;
            try {
                Class<?> c = Class.forName("dev.brivilia.client.FlightGlide36");
                var v = c.getDeclaredField("velocity");
                var en = c.getDeclaredField("engaged");
                v.setAccessible(true); en.setAccessible(true);
                glideVelocity = v; glideEngaged = en;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                glideVelocity = null; glideEngaged = null;
            }
        }
        if (glideVelocity == null || glideEngaged == null) return false;
        try {
            if (!glideEngaged.getBoolean(null)) return false;
            // A velocity that is not a Vec3 also falls back to the motion push.
            if (!(glideVelocity.get(null) instanceof net.minecraft.world.phys.Vec3 v)) return false;
            glideVelocity.set(null, v.m_82549_(push));
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    // ═══════════════════════════════════════════════════════════ MOTION ═════

    /** Sideways dodge push over the roll's first ticks, sine-weighted. */
    @SubscribeEvent
    public static void rollMotion46(MovementInputUpdateEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || e.getEntity() != p) return;
        Roll r = ROLLS.get(p.m_19879_());
        // Each movement-input update spends one of the DODGE_TICKS pushes; nothing is pushed once
        // the rush has begun.
        if (r == null || r.inputTicks >= DODGE_TICKS || !Double.isNaN(r.rushFrom)) return;
        int k = r.inputTicks++;
        double amount = DODGE * Math.sin(Math.PI * (k + 0.5) / DODGE_TICKS) / DODGE_SUM;
        float yaw = p.m_146908_() * 0.017453292f;
        // Horizontal unit vector across the current yaw, scaled by dir, so the two tap sides push
        // opposite ways. The yaw is read on every push, not fixed at the start.
        Vec3 push = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw)).m_82490_(amount * r.dir);
        qaPushSum += amount;
        // Each push goes into either the glide velocity or the motion, never both.
        if (glide(push)) {
            qaGlidePushes++;
        } else {
            p.m_20256_(p.m_20184_().m_82549_(push));
            qaMotionPushes++;
        }
    }

    private static Object world;

    @SubscribeEvent
    public static void rollTick46(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // A new or absent world clears rolls and tap/gap state, since entity ids from the old
        // world can name other entities.
        if (mc.f_91073_ != world) { world = mc.f_91073_; ROLLS.clear();
            lastEnd = Double.NEGATIVE_INFINITY; lastTap = Long.MIN_VALUE; }
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        // Whole ticks only; get3DTransform adds the partial tick to the same clock.
        double now = mc.f_91073_.m_46467_();
        LocalPlayer self = mc.f_91074_;

        for (var it = ROLLS.entrySet().iterator(); it.hasNext();) {
            var en = it.next();
            Roll r = en.getValue();
            // Entries whose id no longer resolves to a present player are dropped. Removal goes
            // through the iterator because the map is being walked.
            if (!(mc.f_91073_.m_6815_(en.getKey()) instanceof AbstractClientPlayer p) || p.m_213877_()) {
                it.remove();
                continue;
            }
            float u = r.progress(now);
            if (u >= 1f) {
                if (p == self) {
                    // Only the local player's roll end starts the GAP_TICKS wait in request.
                    lastEnd = now;
                    // drift across the heading the roll started with
                    float hyaw = r.fromYaw * 0.017453292f;
                    // The displacement is projected on the sideways axis the push uses, at the
                    // start yaw, and kept as a size only.
                    qaLastShift = Math.abs((p.m_20185_() - r.from.f_82479_) * Mth.m_14089_(hyaw)
                            + (p.m_20189_() - r.from.f_82481_) * Mth.m_14031_(hyaw));
                }
                it.remove();
                continue;
            }
            if (Double.isNaN(r.rushFrom)) {
                FlightSmooth46 fs = smoothing(p);
                // These are the flight conditions request checks, apart from the roll and gap
                // checks. Once any of them fails, the roll finishes at RUSH speed rather than
                // stopping.
                if (fs != null && fs.plain && !p.m_20096_() && !WalkLayer42.busy(p))
                    continue;                           // still flying: normal speed
                // Clamped because tick-time progress can be just below 0 when start carries a
                // partial tick.
                r.rushU = Math.max(0, u);
                r.rushFrom = now;
                qaRushed++;
            }
        }
    }

    // ═════════════════════════════════════════════════════════════ POSE ═════

    /** Animation layer that applies the roll on top of the layers below. */
    static final class Pose implements IAnimation {
        final AbstractClientPlayer player;

        Pose(AbstractClientPlayer player) { this.player = player; }

        @Override public boolean isActive() {
            return !player.m_213877_() && ROLLS.containsKey(player.m_19879_());
        }

        @Override public void setupAnim(float partialTick) {}

        @Override
        public Vec3f get3DTransform(String bone, TransformType type, float tick, Vec3f prev) {
            Roll r = ROLLS.get(player.m_19879_());
            if (r == null) return prev;
            // Render-time progress including the partial tick, so the turn advances between ticks.
            float u = r.progress((double) player.m_9236_().m_46467_() + tick);
            // Past the end, the layer passes values through until the tick handler removes the
            // roll.
            if (u >= 1f) return prev;
            u = Math.max(0, u);

            switch (bone) {
                case "body" -> {
                    if (type == TransformType.POSITION) {
                        // record the body position, pass it through unchanged
                        r.px = prev.getX();
                        r.py = prev.getY();
                        r.pz = prev.getZ();
                        return prev;
                    }
                    return type == TransformType.ROTATION ? body(player, r, u, prev) : prev;
                }
                case "rightArm", "leftArm" -> {
                    float k = limbs(u);
                    if (k <= 0) return prev;
                    // Easing BEND y toward 0 straightens the limb.
                    if (type == TransformType.BEND)
                        return new Vec3f(prev.getX(), Mth.m_14179_(k, prev.getY(), 0f), prev.getZ());
                    if (type != TransformType.ROTATION) return prev;
                    boolean right = "rightArm".equals(bone);
                    // prone: arms reach forward; upright: arms tuck in
                    float[] to = r.prone ? (right ? FlightSmooth46.ARM_FWD_R
                                                  : FlightSmooth46.ARM_FWD_L)
                                         : (right ? ARM_IN_R : ARM_IN_L);
                    return new Vec3f(
                            Mth.m_14179_(k, prev.getX(), to[0] * 0.017453292f),
                            Mth.m_14179_(k, prev.getY(), to[1] * 0.017453292f),
                            Mth.m_14179_(k, prev.getZ(), to[2] * 0.017453292f));
                }
                case "rightLeg", "leftLeg" -> {
                    float k = limbs(u);
                    if (k <= 0) return prev;
                    if (type == TransformType.BEND)
                        return new Vec3f(prev.getX(), Mth.m_14179_(k, prev.getY(), 0f), prev.getZ());
                    if (type != TransformType.ROTATION) return prev;
                    return new Vec3f(Mth.m_14179_(k, prev.getX(), 0f),
                            Mth.m_14179_(k, prev.getY(), 0f), Mth.m_14179_(k, prev.getZ(), 0f));
                }
                default -> { return prev; }
            }
        }
    }

    /** The whole-body rotation: triple -> matrix, turned about its own y axis
     *  by the roll angle, matrix -> triple with continuity, plus the upright
     *  lean on z. Cached per render frame and input triple. */
    static Vec3f body(AbstractClientPlayer p, Roll r, float u, Vec3f prev) {
        long frame = FlightSmooth46.frameSeq;
        // The same frame can ask again with the same input. The cached result is then returned, so
        // ref is not advanced twice.
        if (r.frame == frame && r.out != null
                && prev.getX() == r.cacheX && prev.getY() == r.cacheY
                && prev.getZ() == r.cacheZ)
            return r.out;
        // ref advances only when the frame changes, so repeated calls within one frame solve
        // against the same base.
        if (r.frame != frame) {
            // last frame's result becomes the continuity base
            if (r.hasCur) { System.arraycopy(r.cur, 0, r.ref, 0, 3); r.hasRef = true; }
            r.frame = frame;
        }
        if (!r.hasRef) {
            // first frame: the incoming triple is the base
            r.ref[0] = prev.getX(); r.ref[1] = prev.getY();
            r.ref[2] = prev.getZ(); r.hasRef = true;
        }
        r.cacheX = prev.getX(); r.cacheY = prev.getY(); r.cacheZ = prev.getZ();
        r.r0x = prev.getX(); r.r0y = prev.getY(); r.r0z = prev.getZ();
        double[] m = new double[9];
        matrix(prev.getX(), prev.getY(), prev.getZ(), m);
        double s = r.angle(u);
        turnY(m, s);
        euler(m, r.ref, r.cur);
        r.hasCur = true;
        // Upright only: up to 16° on z, with the opposite sign to dir.
        double lean = r.prone ? 0 : -r.dir * Math.toRadians(LEAN) * leanEnv(u);
        r.out = new Vec3f((float) r.cur[0], (float) r.cur[1], (float) (r.cur[2] + lean));
        if (p == Minecraft.m_91087_().f_91074_) {
            qaFrames++;
            qaLastAngle = (float) Math.toDegrees(s);
            qaMaxAngle = Math.max(qaMaxAngle, Math.abs(qaLastAngle));
        }
        return r.out;
    }
}
