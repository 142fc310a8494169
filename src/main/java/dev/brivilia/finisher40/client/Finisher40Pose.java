package dev.brivilia.finisher40.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.finisher40.Finisher40;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Animation layer that poses the caster during a finisher: the dash crouch and
 * flight, and the chokehold, pierce and collar holds. Arms are aimed at the
 * victim with a small inverse-kinematics solve; the head follows the target.
 */
final class Finisher40Pose implements IAnimation {

    static final ResourceLocation KEY = new ResourceLocation("brivilia", "finisher40_pose");
    static final int PRIORITY = 1240;

    private static final int RIGHT_ARM = 0;
    private static final int LEFT_ARM = 1;
    private static final int BODY = 2;
    private static final int RIGHT_LEG = 3;
    private static final int LEFT_LEG = 4;

    /**
     * Upper-arm and forearm lengths used by elbowLead.
     */
    private static final float ELBOW_BELOW_SHOULDER = 4.0f;
    private static final float HAND_BELOW_ELBOW = 4.5f;

    /** Takeoff crouch, per bone (pitch, yaw, roll). */
    private static final float[][] CROUCH = {{0.7f, -0.4f, 0.3f}, {-0.6f, 0.3f, -0.2f}, {-0.35f, 0.0f, 0.0f},
            {-0.55f, 0.0f, 0.08f}, {-0.2f, 0.0f, -0.08f}};
    /** Takeoff crouch bends: right arm, left arm, right leg, left leg. */
    private static final float[] CROUCH_BEND = {-1.4f, -1.1f, 1.0f, 0.6f};
    /** Flight pose, arms raised overhead. */
    private static final float[][] FLIGHT = {{-2.95f, 0.1f, -0.12f}, {-2.95f, -0.1f, 0.12f}, {0.0f, 0.0f, 0.0f},
            {0.06f, 0.0f, 0.03f}, {0.16f, 0.0f, -0.03f}};
    private static final float[] FLIGHT_BEND = {-0.15f, -0.15f, 0.12f, 0.38f};
    /** Arms at rest. */
    private static final float[] REST_RIGHT = {0.05f, 0.0f, 0.08f};
    private static final float[] REST_LEFT = {0.05f, 0.0f, -0.08f};

    AbstractClientPlayer player;
    Finisher40Client.Session session;
    /**
     * Scratch buffers reused every frame. victim is overwritten by victimFeet, collarPoint and the
     * drawn-eye lookup, so read it only right after one of those.
     */
    private final float[][] bones = new float[5][3];
    private final float[] bends = new float[4];
    private final float[] ik = new float[2];
    private final double[] feet = new double[3];
    private final double[] victim = new double[3];
    private final double[] eyes = new double[3];
    // Smoothed correction between the tracked pitch and the rendered gaze;
    // fixFrame keeps it to one update per drawn frame.
    private float headFix;
    private long fixFrame = -1;
    private float weight;
    private float legWeight;
    private float bodyDrop;
    private float headX;
    private float headY;
    private float headZ;
    private float headWeight;
    private float torsoX;
    private float torsoWeight;
    // compute() is reached from setupAnim and from every bone query; it only
    // recomputes when the tick or the partial tick changes.
    private int cacheTick = Integer.MIN_VALUE;
    private float cachePartial = -1.0f;

    // Head yaw/pitch toward the target, smoothed, reset for each new session.
    private Finisher40Client.Session tracked;
    private float lastTime = -1.0f;
    private float trackYaw;
    private float trackPitch;
    private boolean tracking;

    /**
     * Counters and last values shared by every instance; compute() increments or overwrites them
     * each pass.
     */
    public static int poseFrames;
    public static int holdFrames;
    public static int collarFrames;
    public static int dashPoseFrames;
    public static int airFrames;
    public static int installs;
    public static float lastWeight;
    public static float lastRightArmPitch;
    public static float lastLeftArmPitch;
    public static float lastRightBend;
    public static float lastHeadPitch;
    public static float lastHeadError;
    public static float maxStep;

    private float prevRightX = Float.NaN;
    private float prevLeftX;
    private float prevTorso;
    private float prevHeadX;

    /**
     * Reuses a layer already stored under KEY, so installing again never stacks a second layer on
     * the player.
     */
    static void install(AbstractClientPlayer avatar, Finisher40Client.Session s) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(avatar);
        IAnimation existing = data.get(KEY);
        Finisher40Pose pose;
        if (existing instanceof Finisher40Pose own) {
            pose = own;
        } else {
            pose = new Finisher40Pose();
            data.set(KEY, pose);
            PlayerAnimationAccess.getPlayerAnimLayer(avatar).addAnimLayer(PRIORITY, pose);
            installs++;
        }
        pose.player = avatar;
        pose.session = s;
    }

    /**
     * Clears only when the layer still belongs to this session; a newer session installed since is
     * left alone.
     */
    static void release(Finisher40Client.Session s) {
        AbstractClientPlayer p = s.caster();
        if (p == null) {
            return;
        }
        if (PlayerAnimationAccess.getPlayerAssociatedData(p).get(KEY)
                instanceof Finisher40Pose pose && pose.session == s) {
            pose.session = null;
        }
    }

    @Override
    public boolean isActive() {
        Finisher40Client.Session s = session;
        // Phase 0 turns the layer off.
        return s != null && player != null && s.phase != 0;
    }

    /** Solve this frame's pose before any bone read, not lazily inside one. */
    @Override
    public void setupAnim(float partial) {
        if (isActive()) {
            compute(partial);
        }
    }

    private static float smooth(float x) {
        return Finisher40.smooth(x);
    }

    private void compute(float partial) {
        Finisher40Client.Session s = session;
        if (s == null || player == null) {
            return;
        }
        int tick = player.f_19797_;
        // Ticks and partial ticks repeat across bone queries within one frame. The tolerance lets
        // those reuse the cached pose instead of solving again.
        if (tick == cacheTick && Math.abs(partial - cachePartial) < 0.0001f) {
            return;
        }
        cacheTick = tick;
        cachePartial = partial;

        // Reset the look follow when a new session begins.
        if (tracked != s) {
            tracked = s;
            lastTime = -1.0f;
            tracking = false;
            // NaN marks no previous sample, so the step tracking below skips the first frame of a
            // new session.
            prevRightX = Float.NaN;
        }
        float t = s.time(partial);
        // The first frame of a session gets dt 0, so nothing is smoothed. Gaps longer than 3 ticks
        // count as 3, so a stall cannot make one huge step.
        float dt = lastTime < 0.0f ? 0.0f : Mth.m_14036_(t - lastTime, 0.0f, 3.0f);
        lastTime = t;
        // Frame-rate independent follow rate for the head.
        float follow = 1.0f - (float) Math.exp(-dt / 2.0f);

        boolean airborne = s.airborne();
        boolean chokehold = s.move == 1;
        Entity target = s.target();
        float ga = s.grabAge(partial);
        float ra = s.releaseAge(partial);
        boolean collar = s.mode == 1;
        // A landing time only exists for a collar hold on the ground.
        float landT = collar && !airborne ? Finisher40.landTicks(Math.max(0.0f, s.heroLift)) : 0.0f;

        // The fade-in argument goes from 0 to 1 over the first 2 ticks of the dash phase.
        float in = s.phase == 1 ? smooth(t / 2.0f) : 1.0f;
        // The fade-out waits max(8, landT) ticks after release, then runs over 10 ticks. With
        // landT = 12 its argument goes from 0 to 1 as ra goes from 12 to 22.
        float out = ra >= 0.0f ? 1.0f - smooth((ra - Math.max(8.0f, landT)) / 10.0f) : 1.0f;
        weight = in * out;
        // Legs are left to the base animation while airborne, except when holding by the collar.
        legWeight = airborne && !collar ? 0.0f : weight;

        headWeight = 0.0f;
        if (target != null && !target.m_213877_()) {
            // Aim at the drawn eye point when both models were rendered recently.
            boolean drawnEyes = !chokehold && s.holding()
                    && Finisher40Layers.recent(Finisher40Layers.cap(target.m_19879_()))
                    && Finisher40Layers.recent(Finisher40Layers.cap(player.m_19879_()));
            double tx;
            double ty;
            double tz;
            if (drawnEyes) {
                Finisher40Layers.Cap vc = Finisher40Layers.cap(target.m_19879_());
                vc.world(vc.centerX(), vc.aimY(), vc.minZ, victim);
                tx = victim[0];
                ty = victim[1];
                tz = victim[2];
            } else if (Finisher40Client.victimFeet(s, partial, victim)) {
                tx = victim[0];
                ty = victim[1] + target.m_20192_() * (chokehold ? 0.94 : 1.0);
                tz = victim[2];
            } else {
                tx = Mth.m_14139_(partial, target.f_19854_, target.m_20185_());
                ty = Mth.m_14139_(partial, target.f_19855_, target.m_20186_()) + target.m_20192_();
                tz = Mth.m_14139_(partial, target.f_19856_, target.m_20189_());
            }
            Finisher40Client.heroFeet(player, partial, feet);
            double fromY = feet[1] + player.m_20192_();
            if (drawnEyes) {
                Finisher40Client.heroEyeMid(player, Finisher40Layers.cap(player.m_19879_()), eyes);
                fromY = eyes[1];
            }
            double dx = tx - feet[0];
            double dy = ty - fromY;
            double dz = tz - feet[2];
            double h = Math.sqrt(dx * dx + dz * dz);
            // Skips aiming when the target is within 0.1 block, where yaw and pitch are undefined.
            if (h * h + dy * dy > 0.01) {
                float yawDeg = Finisher40.yawTo(dx, dz);
                // Radians to degrees, negated so looking up gives a negative pitch.
                float pitchDeg = (float) -(Mth.m_14136_(dy, h) * 57.2957763671875);
                float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
                // Wrapped relative to the body's yaw and limited to ±70 degrees so the head never
                // turns past the shoulders.
                float rel = Mth.m_14036_(Mth.m_14177_(yawDeg - bodyYaw), -70.0f, 70.0f);
                // Snap to the target on the first frame; smooth afterwards.
                if (!tracking) {
                    trackYaw = rel;
                    trackPitch = pitchDeg;
                    tracking = true;
                } else {
                    // Follow at least half the gap per frame during the dash.
                    float k = s.phase == 1 ? Math.max(follow, 0.5f) : follow;
                    // Wrapping the difference makes the head turn the short way across ±180.
                    trackYaw += Mth.m_14177_(rel - trackYaw) * k;
                    trackPitch += (pitchDeg - trackPitch) * k;
                }
                // The head starts fading 4 ticks after release, ahead of the body's 8.
                headWeight = weight * (ra >= 0.0f ? 1.0f - smooth((ra - 4.0f) / 10.0f) : 1.0f);
            }
        }

        headY = trackYaw * 0.017453292f;
        // Degrees to radians; pitch is kept between 1.1 rad up and 1.0 rad down.
        headX = Mth.m_14036_(trackPitch * 0.017453292f, -1.1f, 1.0f);
        headZ = 0.0f;
        // Every pose blends into or adds onto these values. They must be reset each compute, or
        // the previous frame's pose would leak into this one.
        for (float[] b : bones) {
            b[0] = 0.0f;
            b[1] = 0.0f;
            b[2] = 0.0f;
        }
        bends[0] = -0.1f;
        bends[1] = -0.1f;
        bends[2] = 0.05f;
        bends[3] = 0.05f;
        torsoX = 0.0f;
        torsoWeight = 0.0f;
        bodyDrop = 0.0f;

        // Hold poses run before the dash so the dash can blend over them with dashW. The dash also
        // scales down the torsoWeight the hold just set.
        if (ga >= 0.0f) {
            if (collar) {
                collar(s, partial, ga, ra, airborne, target, landT);
                Finisher40Pose.collarFrames++;
            } else if (chokehold) {
                chokehold(s, partial, ga, ra, airborne, target);
            } else {
                pierce(s, partial, ga, ra, airborne, target);
            }
            holdFrames++;
        }

        // Dash posing has its own weight and can run before any grab exists.
        float dashW = dashWeight(s, t, ga);
        if (dashW > 0f) {
            dash(s, t, dashW);
            Finisher40Pose.dashPoseFrames++;
        }

        // The body's pitch and yaw offsets, scaled by weight, are added to the head, then clamped
        // again.
        headX = Mth.m_14036_(headX + bones[2][0] * weight, -1.1f, 1.0f);
        headY += bones[2][1] * weight;
        // Correct the pitch by the gap between the wanted and the rendered gaze,
        // once per drawn frame; fade the correction out otherwise.
        Finisher40Layers.Cap own = Finisher40Layers.cap(player.m_19879_());
        if (chokehold || !s.holding() || !Finisher40Layers.recent(own)) {
            headFix *= 1.0f - follow;
        } else {
            float len = own.az.length();
            // compute() can run several times per drawn frame as the partial tick changes. Keying
            // on own.frame integrates the correction once per frame; without it the 0.25 gain
            // would apply repeatedly and overshoot.
            if (len > 0.0001f && own.frame != fixFrame) {
                fixFrame = own.frame;
                // Elevation of the rendered gaze vector: asin of its normalised y. The clamp
                // guards against rounding past ±1.
                float lookDown = (float) Math.asin(Mth.m_14036_(own.az.y() / len, -1.0f, 1.0f));
                float want = Mth.m_14036_(trackPitch * 0.017453292f, -1.1f, 1.0f);
                // Closes a quarter of the gap per frame and never corrects by more than 0.35 rad.
                headFix = Mth.m_14036_(headFix + (want - lookDown) * 0.25f, -0.35f, 0.35f);
                lastHeadError = want - lookDown;
            }
        }
        headX = Mth.m_14036_(headX + headFix, -1.1f, 1.0f);

        if (airborne) {
            Finisher40Pose.airFrames++;
        }
        Finisher40Pose.poseFrames++;
        Finisher40Pose.lastWeight = weight;
        Finisher40Pose.lastRightArmPitch = bones[RIGHT_ARM][0];
        Finisher40Pose.lastLeftArmPitch = bones[LEFT_ARM][0];
        Finisher40Pose.lastRightBend = bends[RIGHT_ARM];
        Finisher40Pose.lastHeadPitch = headX;
        // The step rate is sampled only while holding and before release. Frames with dt of 0.05
        // tick or less are skipped so the division cannot blow up.
        if (ga >= 0.0f && ra < 0.0f) {
            if (!Float.isNaN(prevRightX)) {
                float step = Math.max(Math.max(Math.abs(bones[RIGHT_ARM][0] - prevRightX),
                        Math.abs(bones[LEFT_ARM][0] - prevLeftX)),
                        Math.max(Math.abs(torsoX - prevTorso), Math.abs(headX - prevHeadX)));
                if (dt > 0.05f) {
                    Finisher40Pose.maxStep = Math.max(Finisher40Pose.maxStep, step / dt);
                }
            }
            prevRightX = bones[RIGHT_ARM][0];
            prevLeftX = bones[LEFT_ARM][0];
            prevTorso = torsoX;
            prevHeadX = headX;
        }
    }

    /** Full during the dash phase, fading out over the first ticks of the grab. */
    private float dashWeight(Finisher40Client.Session s, float t, float ga) {
        // Dash posing only when bit 2 of flags is set.
        if ((s.flags & 2) == 0) {
            return 0.0f;
        }
        if (s.phase == 1) {
            return 1.0f;
        }
        // After the dash phase the argument reaches 1 at 2.5 ticks into the grab.
        return ga >= 0.0f ? 1.0f - smooth(ga / 2.5f) : 0.0f;
    }

    /** Blends from the takeoff crouch into the flight pose. */
    private void dash(Finisher40Client.Session s, float t, float dashW) {
        // Crouch until t = 0.5; the blend argument reaches 1 at t = 2.1.
        float fly = s.phase == 1 ? smooth((t - 0.5f) / 1.6f) : 1.0f;
        // Body tilt in flight follows the tracked pitch.
        float climb = Mth.m_14036_(-trackPitch * 0.017453292f, -0.9f, 0.9f);
        // Level flight gives a body pitch of -1.45. Climbing at climb 0.9 gives 1.45 - 0.72 =
        // 0.73, so the body tips less; the result is kept within 0.6..1.95.
        float tilt = Mth.m_14036_(1.45f - 0.8f * climb, 0.6f, 1.95f);
        boolean both = s.move == 2;
        for (int b = 0; b < 5; b++) {
            for (int a = 0; a < 3; a++) {
                float flight = b == BODY && a == 0 ? -tilt : Finisher40Pose.FLIGHT[b][a];
                if (b == LEFT_ARM && !both) {
                    // With a one-fist dash the left arm stays low.
                    flight = a == 0 ? 0.35f : a == 1 ? -0.05f : -0.1f;
                }
                float d = Finisher40Pose.CROUCH[b][a] + (flight - Finisher40Pose.CROUCH[b][a]) * fly;
                // Blends from whatever the hold pose wrote toward the dash pose. At dashW = 1 the
                // hold pose is fully replaced.
                bones[b][a] += (d - bones[b][a]) * dashW;
            }
        }
        for (int i = 0; i < 4; i++) {
            float target = i == 1 && !both ? -0.3f : Finisher40Pose.FLIGHT_BEND[i];
            float d = Finisher40Pose.CROUCH_BEND[i] + (target - Finisher40Pose.CROUCH_BEND[i]) * fly;
            bends[i] += (d - bends[i]) * dashW;
        }
        // The hip sinks in the crouch and lifts in flight; the legs are blended
        // in so the drop is applied.
        float lift = -0.12f * (1.0f - fly) + 0.25f * fly;
        bodyDrop += (lift - bodyDrop) * dashW;
        // Legs are pulled toward full weight even in the air, so the body drop is actually
        // applied.
        legWeight += (weight - legWeight) * dashW;
        // The aim tracking must not fight the dash pose.
        torsoWeight *= 1.0f - dashW;
    }

    /**
     * Solves the arm pitch and yaw that point the shoulder at the given world
     * point, in the body frame (yaw turned by twist, tilted by lean). The result
     * goes into ik; it is left unchanged when the point sits on the shoulder.
     */
    private void aimArm(float partial, float twist, float lean, boolean right,
                        double gx, double gy, double gz) {
        Finisher40Client.heroFeet(player, partial, feet);
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_)
                - (float) Math.toDegrees(twist);
        double fx = Finisher40.fx(bodyYaw);
        double fz = Finisher40.fz(bodyYaw);
        double rx = Finisher40.rx(bodyYaw);
        double rz = Finisher40.rz(bodyYaw);
        double scale = 0.9375;
        // Shoulder height above the 0.7 pivot the body leans around.
        double shoulderUp = 1.376 * scale - 0.7;
        double cos = Math.cos(lean);
        double sin = Math.sin(lean);
        double side = (right ? 1 : -1) * 0.3125 * scale;
        // Leaning by lean swings the shoulder about the pivot: it moves back along forward by
        // shoulderUp*sin and keeps shoulderUp*cos of its height.
        double sx = feet[0] + fx * (-shoulderUp * sin) + rx * side;
        double sy = feet[1] + 0.7 + shoulderUp * cos + bodyDrop;
        double sz = feet[2] + fz * (-shoulderUp * sin) + rz * side;
        double dx = gx - sx;
        double dy = gy - sy;
        double dz = gz - sz;
        // Into the body frame: forward and right, then undo the lean.
        double df = dx * fx + dz * fz;
        double dr = dx * rx + dz * rz;
        // Rotates the offset in the forward/up plane by the lean, so the solve happens in the
        // tilted body frame.
        double up = dy * cos - df * sin;
        double fwd = dy * sin + df * cos;
        double len = Math.sqrt(up * up + fwd * fwd + dr * dr);
        // Here ik is left as it was. Chokehold presets it to -1.4/0 before the call so a point on
        // the shoulder falls back to that pose. Pierce and collar do not preset it, so they keep
        // the previous solve.
        if (len < 0.0001) {
            return;
        }
        // Pitch 0 hangs down, -pi points up; yaw is clamped per side.
        ik[0] = (float) Mth.m_14008_(-Math.acos(Mth.m_14008_(-up / len, -1.0, 1.0)), -3.05, -0.15);
        double yaw = Math.atan2(dr / len, fwd / len);
        // The yaw limits are mirrored per side: each arm can swing 1.9 rad outward but only 1.2
        // rad across the body.
        ik[1] = (float) (right ? Mth.m_14008_(yaw, -1.2, 1.9) : Mth.m_14008_(yaw, -1.9, 1.2));
    }

    /** Angle by which a bent elbow moves the hand off the upper arm's line. */
    private static float elbowLead(float bend) {
        // The upper arm is aimed off by this lead so the bent forearm puts the hand, not the
        // elbow, on the aim line. With bend -0.5: atan2(4.5*sin(-0.5), 4 + 4.5*cos(-0.5)) =
        // atan2(-2.16, 7.95), about -0.265 rad.
        return (float) Math.atan2(HAND_BELOW_ELBOW * Math.sin(bend),
                ELBOW_BELOW_SHOULDER + HAND_BELOW_ELBOW * Math.cos(bend));
    }

    /**
     * How far the hips drop, in blocks, for the given thigh and knee angles:
     * the smaller loss of leg height of the two legs.
     */
    private static float brace(float rightThigh, float rightKnee, float leftThigh, float leftKnee) {
        // Each leg is two 6-unit segments, so straight it is 12 tall. The height lost is 12 minus
        // both projected segments, converted to blocks by /16 and scaled by 0.9375. With thigh
        // -0.22 and knee 0.35: 12 - 5.85 - 5.95 = 0.2, which gives about 0.012 blocks. The smaller
        // loss is used so the straighter leg stays on the ground, and a negative value is floored
        // at 0.
        float right = 12.0f - 6.0f * Mth.m_14089_(rightThigh) - 6.0f * Mth.m_14089_(rightThigh + rightKnee);
        float left = 12.0f - 6.0f * Mth.m_14089_(leftThigh) - 6.0f * Mth.m_14089_(leftThigh + leftKnee);
        return Math.max(0.0f, Math.min(right, left)) / 16.0f * 0.9375f;
    }

    private void chokehold(Finisher40Client.Session s, float partial, float ga, float ra, boolean airborne, Entity target) {
        float reach = smooth(ga / 4.0f);
        float lift = smooth((ga - 5.0f) / 9.0f);
        float ba = s.beatAge(partial);
        float fa = s.fireAge(partial);
        float letGo = ra >= 0.0f ? smooth(ra / 7.0f) : 0.0f;

        float lean = airborne ? 0.04f * lift : 0.09f * lift;
        float blast = fa >= 0.0f ? smooth(fa / 3.0f)
                * (ra >= 0.0f ? 1.0f - smooth(ra / 6.0f) : 1.0f) * 0.75f
                : 0.0f;
        float burnP = s.burn(partial);
        lean += 0.02f * burnP;
        // One breath every 34 ticks, eased in over 6 ticks and gone once released.
        float breath = ba >= 0.0f ? Mth.m_14031_(ba * (float) Math.PI * 2.0f / 34.0f)
                * smooth(ba / 6.0f) * (1.0f - letGo) : 0.0f;
        float twist = 0.16f * reach * (1.0f - letGo);
        lean *= 1.0f - letGo;
        bones[BODY][0] = lean + 0.004f * breath;
        bones[BODY][1] = twist;

        // The right hand reaches for the victim's throat.
        float rightBend = Mth.m_14179_(lift, -0.08f, -0.28f);
        float rx = -1.4f;
        float ry = 0.0f;
        if (target != null && Finisher40Client.victimFeet(s, partial, victim)) {
            double h = target.m_20206_();
            double neck = Finisher40.neck(h, target.m_20192_());
            double depth = Finisher40.throatDepth(target.m_20205_()) * 0.85;
            double gx = victim[0] - Finisher40.fx(s.frameYaw) * depth;
            double gy = victim[1] + neck;
            double gz = victim[2] - Finisher40.fz(s.frameYaw) * depth;
            // Defaults for the degenerate aim case; see aimArm.
            ik[0] = -1.4f;
            ik[1] = 0.0f;
            aimArm(partial, twist, lean, true, gx, gy, gz);
            rx = ik[0] - elbowLead(rightBend);
            ry = ik[1];
        }
        float armOn = reach * (1.0f - letGo);
        bones[RIGHT_ARM][0] = Mth.m_14179_(armOn, REST_RIGHT[0] - 0.3f, rx)
                + 0.006f * breath;
        bones[RIGHT_ARM][1] = Mth.m_14179_(armOn, 0.0f, ry);
        bones[RIGHT_ARM][2] = Mth.m_14179_(armOn, REST_RIGHT[2], 0.05f);
        bends[RIGHT_ARM] = Mth.m_14179_(armOn, -0.35f, rightBend + 0.05f * blast
                - 0.05f * burnP);
        // The left arm comes up as a guard.
        float guard = smooth(ga / 6.0f) * (1.0f - letGo);
        bones[LEFT_ARM][0] = Mth.m_14179_(guard, REST_LEFT[0], -0.32f - 0.12f * burnP)
                + 0.006f * breath;
        bones[LEFT_ARM][1] = Mth.m_14179_(guard, 0.0f, 0.12f);
        bones[LEFT_ARM][2] = Mth.m_14179_(guard, REST_LEFT[2], -0.22f);
        bends[LEFT_ARM] = Mth.m_14179_(guard, -0.12f, -1.05f - 0.25f * burnP);

        torsoX = -0.07f * lift * (1.0f - letGo) - 0.05f * blast
                + 0.012f * breath;
        torsoWeight = weight;

        // Head tilts during the hold and recoils on the blast.
        float tilt = ba >= 0.0f ? smooth(ba / 10.0f) * (1.0f - smooth(fa / 4.0f)) : 0.0f;
        headZ = 0.11f * tilt * (1.0f - letGo);
        headX -= 0.06f * blast;

        if (!airborne) {
            float st = smooth(ga / 5.0f) * (1.0f - letGo);
            float rThigh = 0.26f * st;
            float lThigh = -0.22f * st;
            float rKnee = 0.05f + 0.24f * st;
            float lKnee = 0.05f + 0.3f * st;
            // Thighs carry the body pitch so the legs follow the leaning torso.
            bones[RIGHT_LEG][0] = rThigh + bones[BODY][0];
            bones[LEFT_LEG][0] = lThigh + bones[BODY][0];
            bones[RIGHT_LEG][1] = -twist;
            bones[LEFT_LEG][1] = -twist;
            bones[RIGHT_LEG][2] = 0.07f * st;
            bones[LEFT_LEG][2] = -0.07f * st;
            bends[2] = rKnee;
            bends[3] = lKnee;
            // Negative, so the hips sink by the bent-leg height loss.
            bodyDrop = -brace(rThigh, rKnee, lThigh, lKnee);
        }
    }

    private void pierce(Finisher40Client.Session s, float partial, float ga, float ra, boolean airborne, Entity target) {
        float reach = smooth(ga / 5.0f);
        float ba = s.beatAge(partial);
        float fa = s.fireAge(partial);
        float letGo = ra >= 0.0f ? smooth(ra / 7.0f) : 0.0f;

        float leanIn = ba >= 0.0f ? smooth(ba / 8.0f) : 0.0f;
        float press = fa >= 0.0f ? 0.4f * smooth(fa / 6.0f) : 0.0f;
        float breath = ba >= 0.0f && fa < 0.0f
                ? Mth.m_14031_(ba * (float) Math.PI * 2.0f / 30.0f)
                * smooth(ba / 6.0f) : 0.0f;
        float lean = (airborne ? -0.03f : -0.05f) * (leanIn + press) * (1.0f - letGo);
        bones[BODY][0] = lean + 0.003f * breath;
        // Both hands aim at points either side of the victim's upper body.
        float rx = -1.45f;
        float ry = 0.25f;
        float lx = -1.45f;
        float ly = -0.25f;
        float bend = Mth.m_14179_(reach, -0.15f, -0.5f) - 0.06f * leanIn;
        if (target != null && Finisher40Client.victimFeet(s, partial, victim)) {
            double w = target.m_20205_();
            double h = target.m_20206_();
            // Taller targets (over 1.2) are grabbed at 0.77 of their height, shorter ones at 0.62.
            double shoulder = h * (h > 1.2 ? 0.77 : 0.62);
            // For width 0.6: 0.6*0.42 = 0.252, kept within 0.12..0.3.
            double side = Math.min(0.3, Math.max(0.12, w * 0.42));
            double front = w * 0.32;
            double fx = Finisher40.fx(s.frameYaw);
            double fz = Finisher40.fz(s.frameYaw);
            double rxv = Finisher40.rx(s.frameYaw);
            double rzv = Finisher40.rz(s.frameYaw);
            double cx = victim[0] - fx * front;
            double cy = victim[1] + shoulder;
            double cz = victim[2] - fz * front;
            aimArm(partial, 0.0f, lean, true, cx + rxv * side, cy, cz + rzv * side);
            rx = ik[0] - elbowLead(bend);
            ry = ik[1];
            aimArm(partial, 0.0f, lean, false, cx - rxv * side, cy, cz - rzv * side);
            lx = ik[0] - elbowLead(bend);
            ly = ik[1];
        }
        float armOn = reach * (1.0f - letGo);
        bones[RIGHT_ARM][0] = Mth.m_14179_(armOn, REST_RIGHT[0], rx) + 0.005f * breath;
        bones[RIGHT_ARM][1] = Mth.m_14179_(armOn, 0.0f, ry);
        bones[RIGHT_ARM][2] = Mth.m_14179_(armOn, REST_RIGHT[2], 0.0f);
        bones[LEFT_ARM][0] = Mth.m_14179_(armOn, REST_LEFT[0], lx) + 0.005f * breath;
        bones[LEFT_ARM][1] = Mth.m_14179_(armOn, 0.0f, ly);
        bones[LEFT_ARM][2] = Mth.m_14179_(armOn, REST_LEFT[2], 0.0f);
        bends[RIGHT_ARM] = Mth.m_14179_(armOn, -0.12f, bend);
        bends[LEFT_ARM] = Mth.m_14179_(armOn, -0.12f, bend);

        torsoX = (0.1f * leanIn + 0.03f * press) * (1.0f - letGo)
                + 0.01f * breath;
        torsoWeight = weight;

        if (!airborne) {
            // Planted stance on the ground, blended toward a hover stance when lifted.
            float st = smooth(ga / 5.0f) * (1.0f - letGo);
            // Hover blending applies only when heroLift exceeds 0.01.
            float hover = s.heroLift > 0.01f
                    ? (float) Finisher40.heroLiftCurve(s.move, false, ga, ra) : 0.0f;
            float planted = 1.0f - hover;
            float rThigh = (0.14f * planted + 0.09f * hover) * st;
            float lThigh = (-0.12f * planted - 0.03f * hover) * st;
            float rKnee = 0.05f + (0.14f * planted + 0.2f * hover) * st;
            float lKnee = 0.05f + (0.18f * planted + 0.3f * hover) * st;
            bones[RIGHT_LEG][0] = rThigh + bones[BODY][0];
            bones[LEFT_LEG][0] = lThigh + bones[BODY][0];
            bones[RIGHT_LEG][2] = (0.05f * planted + 0.02f * hover) * st;
            bones[LEFT_LEG][2] = (-0.05f * planted - 0.02f * hover) * st;
            bends[2] = rKnee;
            bends[3] = lKnee;
            // Scaled by planted, so a hovering caster does not sink.
            bodyDrop = -brace(rThigh, rKnee, lThigh, lKnee) * planted;
        }
    }

    /**
     * Where the hands grab a collared victim, written to out in world
     * coordinates; false when no point is known.
     */
    private boolean collarPoint(Finisher40Client.Session s, float partial, Entity target, double[] out) {
        // Use the victim's drawn box while it is recent, else the entity position.
        Finisher40Layers.Cap vc = Finisher40Layers.cap(target.m_19879_());
        if (Finisher40Layers.recent(vc)) {
            // Scale the drawn box by the victim's head scale.
            float k = Finisher40Client.headScale(target);
            // Aims 0.04 above the top of the drawn box, with every coordinate scaled by the head
            // scale.
            vc.world(vc.centerX() * k, vc.maxY * k + 0.04f, vc.minZ * k, out);
            return true;
        }
        if (!Finisher40Client.victimFeet(s, partial, victim)) {
            return false;
        }
        Finisher40Client.entityPoint(s, target, victim[0], victim[1], victim[2], true, out);
        return true;
    }

    /** Holds a victim by the collar, hanging in the air and landing on release. */
    private void collar(Finisher40Client.Session s, float partial, float ga, float ra,
                        boolean airborne, Entity target, float landT) {
        float reach = smooth((ga - 1.0f) / 4.0f);
        float letGo = ra >= 0.0f ? smooth(ra / 7.0f) : 0.0f;
        float fa = s.fireAge(partial);
        float t = s.time(partial);
        boolean pierce = s.move == 2;
        // The hover bob stops once the pierce begins.
        float ba = s.beatAge(partial);
        // Once firing starts the bob is fully stopped; before that it eases out over the first 6
        // ticks of the beat.
        float still = pierce ? (fa >= 0f ? 1f : ba >= 0f ? Finisher40.smooth(ba / 6f) : 0f) : 0f;
        // Hover bob on a 46-tick cycle.
        float bob = 0.028f * Mth.m_14031_(t * (float) Math.PI * 2f / 46f) * (1f - still) * (1f - letGo);
        float lean = -0.045f * reach * (1f - letGo);
        bones[BODY][0] = lean;

        // Each hand goes to one side of the grab point.
        float rx = -1.5f;
        float ry = 0.2f;
        float lx = -1.5f;
        float ly = -0.2f;
        float bend = -0.42f;
        if (target != null && collarPoint(s, partial, target, victim)) {
            // For width 0.6: 0.18, kept within 0.12..0.24.
            double side = Math.min(0.24, Math.max(0.12, 0.30 * target.m_20205_()));
            double rxv = Finisher40.rx(s.frameYaw);
            double rzv = Finisher40.rz(s.frameYaw);
            double cx = victim[0];
            double cy = victim[1];
            double cz = victim[2];
            aimArm(partial, 0f, lean, true, cx + rxv * side, cy, cz + rzv * side);
            rx = ik[0] - elbowLead(bend);
            ry = ik[1];
            aimArm(partial, 0f, lean, false, cx - rxv * side, cy, cz - rzv * side);
            lx = ik[0] - elbowLead(bend);
            ly = ik[1];
        }
        float armOn = reach * (1f - letGo);
        bones[RIGHT_ARM][0] = Mth.m_14179_(armOn, REST_RIGHT[0], rx);
        bones[RIGHT_ARM][1] = Mth.m_14179_(armOn, 0f, ry);
        bones[RIGHT_ARM][2] = Mth.m_14179_(armOn, REST_RIGHT[2], 0f);
        bones[LEFT_ARM][0] = Mth.m_14179_(armOn, REST_LEFT[0], lx);
        bones[LEFT_ARM][1] = Mth.m_14179_(armOn, 0f, ly);
        bones[LEFT_ARM][2] = Mth.m_14179_(armOn, REST_LEFT[2], 0f);
        bends[RIGHT_ARM] = Mth.m_14179_(armOn, -0.12f, bend);
        bends[LEFT_ARM] = Mth.m_14179_(armOn, -0.12f, bend);

        torsoX = 0.05f * reach * (1f - letGo);
        torsoWeight = weight;

        // Legs tuck while hanging, then straighten on landing with a knee dip.
        float hang = smooth(ga / 6f);
        float stand = 0f;
        float dip = 0f;
        if (ra >= 0f && landT > 0f) {
            // With landT = 10, the legs straighten as ra goes from 5 to 10.
            stand = smooth((ra - landT * 0.5f) / (landT * 0.5f));
            // The knee dip is a half sine from ra = landT - 2 to landT + 6, peaking at landT + 2.
            float u = (ra - landT + 2f) / 8f;
            dip = u > 0f && u < 1f ? Mth.m_14031_(u * (float) Math.PI) : 0f;
        } else if (ra >= 0f) {
            stand = 0f;
        }
        float h = hang * (1f - stand);

        bones[RIGHT_LEG][0] = 0.14f * h + bones[BODY][0] * (1f - h);
        bones[LEFT_LEG][0] = 0.04f * h + bones[BODY][0] * (1f - h);
        bones[RIGHT_LEG][2] = 0.04f * h;
        bones[LEFT_LEG][2] = -0.04f * h;
        bends[2] = 0.05f + 0.32f * h + 0.4f * dip;
        bends[3] = 0.05f + 0.42f * h + 0.4f * dip;

        bodyDrop = bob - 0.08f * dip;
    }

    /**
     * Fades the bend toward {@code target} by {@code w}; a bend to the wrong
     * side (arms and legs fold opposite ways) is flattened to zero.
     */
    private static Vec3f bend(Vec3f previous, float target, float w, boolean arm) {
        // The bend axis fades toward 0 and the angle toward the target, both by w.
        float axis = (float) previous.getX() + (0f - (float) previous.getX()) * w;
        float angle = (float) previous.getY() + (target - (float) previous.getY()) * w;
        float c = Mth.m_14089_(axis);
        // Arms fold with a negative angle*cos(axis), legs with a positive one. A bend the other
        // way is zeroed rather than bent backward.
        if (arm ? angle * c > 0f : angle * c < 0f) {
            angle = 0f;
        }
        return new Vec3f(axis, angle, (float) previous.getZ());
    }

    private static float armPitch(float from, float to, float t) {
        // Wrap both ends into the same window before interpolating, so the arm
        // never swings the long way round.
        float a = window(from);
        float b = window(to);
        return a + (b - a) * t;
    }

    /** Wraps an angle so pitches from 2.78 rad upward come out negative. */
    private static float window(float r) {
        // Wraps to degrees in [-180, 180) first, so any number of full turns collapses to one
        // window.
        r = Mth.m_14177_(r * 57.295776f) * 0.017453292f;
        // 2.78 rad is about 159 degrees. A pitch of 3.0 becomes -3.28, so blending toward -3.0
        // moves 0.28 rad instead of about 6 rad.
        return r >= 2.78f ? r - 6.2831855f : r;
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f previous) {
        if (!isActive()) {
            return previous;
        }
        compute(partial);
        float w = weight;
        if (w <= 0.0f) {
            return previous;
        }
        if (type == TransformType.POSITION) {
            // Raise or lower the body by the drop while the legs are posed.
            if ("body".equals(bone) && bodyDrop != 0.0f && legWeight > 0.0f) {
                return new Vec3f((float) previous.getX(), (float) previous.getY() + bodyDrop * legWeight,
                        (float) previous.getZ());
            }
            return previous;
        }
        if (type == TransformType.BEND) {
            return switch (bone) {
                // Arm bends are limited to -2.3..0 and leg bends to 0..1.2.
                case "rightArm" ->   bend(previous, Mth.m_14036_(bends[RIGHT_ARM], -2.3f, 0.0f), w, true);
                case "leftArm" ->    bend(previous, Mth.m_14036_(bends[LEFT_ARM], -2.3f, 0.0f), w, true);
                case "rightLeg" ->   legWeight > 0.0f ? bend(previous, Mth.m_14036_(bends[2], 0.0f, 1.2f), legWeight, false) : previous;
                case "leftLeg" ->    legWeight > 0.0f ? bend(previous, Mth.m_14036_(bends[3], 0.0f, 1.2f), legWeight, false) : previous;
                default ->           previous;
            };
        }
        if (type != TransformType.ROTATION) {
            return previous;
        }
        return switch (bone) {
            case "head" -> {
                float hw = headWeight;
                if (hw <= 0.0f) {
                    yield previous;
                }
                yield new Vec3f((float) previous.getX() + (headX - (float) previous.getX()) * hw,
                        (float) previous.getY() + (headY - (float) previous.getY()) * hw,
                        (float) previous.getZ() + (headZ - (float) previous.getZ()) * hw);
            }
            // Torso pitch blends to torsoX; yaw and roll fade out.
            case "torso" -> {
                float tw = torsoWeight;
                if (tw <= 0.0f) {
                    yield previous;
                }
                yield new Vec3f((float) previous.getX() + (torsoX - (float) previous.getX()) * tw,
                        (float) previous.getY() * (1.0f - tw),
                        (float) previous.getZ() * (1.0f - tw));
            }
            // Angle-modulo interpolation so a crossing never re-winds the arm
            // through 2*pi.
            case "rightArm", "leftArm" -> {
                float[] v = bones[bone.equals("rightArm") ? RIGHT_ARM : LEFT_ARM];
                yield new Vec3f(armPitch((float) previous.getX(), v[0], w),
                        (float) previous.getY() + (v[1] - (float) previous.getY()) * w,
                        (float) previous.getZ() + (v[2] - (float) previous.getZ()) * w);
            }
            // Without posed legs the body offsets add on top of the base pose;
            // otherwise the body blends to them and its roll fades out.
            case "body" -> {
                float[] v = bones[BODY];
                // Without posed legs the body offsets are added to the base pose, so the base pose
                // still shows through.
                if (legWeight <= 0.0f) {
                    yield new Vec3f((float) previous.getX() + v[0] * w,
                            (float) previous.getY() + v[1] * w,
                            (float) previous.getZ());
                }
                yield new Vec3f((float) previous.getX() + (v[0] - (float) previous.getX()) * w,
                        (float) previous.getY() + (v[1] - (float) previous.getY()) * w,
                        (float) previous.getZ() * (1.0f - w));
            }
            case "rightLeg", "leftLeg" -> {
                // Eased by legWeight, not w.
                float lw = legWeight;
                if (lw <= 0.0f) {
                    yield previous;
                }
                float[] v = bones[bone.equals("rightLeg") ? RIGHT_LEG : LEFT_LEG];
                yield new Vec3f(
                        (float) previous.getX() + (v[0] - (float) previous.getX()) * lw,
                        (float) previous.getY() + (v[1] - (float) previous.getY()) * lw,
                        (float) previous.getZ() + (v[2] - (float) previous.getZ()) * lw);
            }
            default -> previous;
        };
    }

}
