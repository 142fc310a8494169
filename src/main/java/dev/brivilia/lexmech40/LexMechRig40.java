package dev.brivilia.lexmech40;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Per-robot locomotion/animation state: auto-stepping procedural feet with gait bob,
 * sway, pitch and antenna inertia. Foot positions are WORLD-integrated and footfalls are
 * ground-raycast, so planted feet stay put while the hull moves above them.
 * The rig publishes each footfall ({@link #plantX}/{@link #plantY}/{@link #plantZ}/
 * {@link #lastPlantStrength}); call {@link #tick} once per game tick.
 */
public final class LexMechRig40 {
    static final double SPREAD = 1.125;     // sideways foot offset from the body centre
    static final double FORWARD = 0.375;    // forward foot offset from the body centre
    // the feet (mutable internal state; read via the accessors below)
    final double[] x = new double[2], y = new double[2], z = new double[2]; // current sole world pos
    final double[] px = new double[2], py = new double[2], pz = new double[2]; // previous tick
    final boolean[] planted = {true, true}, wasPlanted = {true, true};
    final double[] stepT = {-1, -1};        // -1 idle, else 0..1 swing progress
    final double[] stepDur = new double[2];
    final double[] fromX = new double[2], fromY = new double[2], fromZ = new double[2];
    final double[] toX = new double[2], toY = new double[2], toZ = new double[2];
    final double[] lift = new double[2];
    final int[] plantedAt = new int[2];     // last footfall tick (throttle)
    // animation targets (damped springs)
    double bob, bobPrev;
    private double bobVel;
    double sway, swayPrev;
    // stomp animation state: the foot lifts, then plunges onto its target
    private int stompFoot = -1;
    private double stompT = -1, stompDur;
    private final double[] stFrom = new double[3], stTo = new double[3];
    double pitch, pitchPrev, bodyY, bodyYPrev, antenna, antennaPrev;
    private double antennaVel;
    /** Position of the latest footfall. */
    public double plantX, plantY, plantZ;
    public float lastPlantStrength;
    /** True when the last footfall was a drag step of the fallen crawl; set false by the
     *  fallen foot-set and by stomp landings. */
    public boolean lastPlantDrag;
    // locomotion telemetry: footfalls, steps, stride, worst sole slippage
    public static int steps, plants;
    /**
     * These counters are static, so they add up across every rig.
     */
    public static double lastStepLength, maxFootSlip;
    /** Stomp telemetry: stomps started / landings completed, and drag steps of the fallen crawl. */
    public static int stompsAnimated, stompLandings, dragSteps;
    private boolean init;
    private int ticks;
    private double vx, vz, avx, avz;

    /** Advance one tick. Call exactly once per game tick, after positions are set. */
    public void tick(LexMech40 m) {
        ticks++;
        double ex = m.m_20185_(), ey = m.m_20186_(), ez = m.m_20189_();
        float yaw = m.f_20883_;
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad), fz = Math.cos(rad); // body forward
        double rx = -Math.cos(rad), rz = -Math.sin(rad); // body right
        double nvx = ex - m.f_19854_, nvz = ez - m.f_19856_; // actor tick delta
        avx = nvx - vx; avz = nvz - vz;
        vx = nvx; vz = nvz;
        double speed = Math.sqrt(vx * vx + vz * vz);

        // snapshot every tick: render interpolates rig(partialTick)
        for (int i = 0; i < 2; i++) { wasPlanted[i] = planted[i]; px[i] = x[i]; py[i] = y[i]; pz[i] = z[i]; phasePrev[i] = phase[i]; }
        // Snapshot every previous value before anything below changes, so each render accessor
        // blends last tick into this tick; moving this after an update would hide one tick of
        // motion.
        bobPrev = bob;
        swayPrev = sway;
        pitchPrev = pitch;
        bodyYPrev = bodyY;
        antennaPrev = antenna;
        crouchPrev = crouch;
        lurchPrev = lurch;

        // (re)build the stance when uninitialised or when the body jumped far from the feet
        if (!init || Math.abs(ey - bodyY) > 4.0 || horizontal(x[0] - ex, z[0] - ez) > 6.0) {
            // A rebuild sets the previous and current positions to the same value, so render does
            // not sweep the feet across the jump; the return skips all animation on this tick.
            init = true;
            bodyYPrev = ey; bodyY = ey;
            for (int i = 0; i < 2; i++) {
                double side = i == 0 ? 1.0 : -1.0;
                x[i] = px[i] = ex + rx * SPREAD * side + fx * FORWARD;
                z[i] = pz[i] = ez + rz * SPREAD * side + fz * FORWARD;
                y[i] = py[i] = ground(m, x[i], z[i], ey);
                planted[i] = true; stepT[i] = -1;
                phasePrev[i] = phase[i] = -1;
            }
            return;
        }

        // apply a stomp that arrived before the rig was built, if enough time is left
        if (pendFoot >= 0) {
            // Time already spent waiting is taken off the requested length: 20 ticks requested and
            // 5 spent waiting leaves 15. With fewer than 4 ticks left the stomp is dropped;
            // pendFoot is cleared first either way.
            int left = pendTicks - (ticks - pendSince);
            int pf = pendFoot;
            pendFoot = -1;
            if (left >= 4) stomp(pf, pendAt[0], pendAt[1], pendAt[2], left);
        }
        boolean dying = m.m_21224_();
        // airborne: off the ground, not dying, and well above the surface below
        boolean airborne = !m.m_20096_() && !dying && ey - ground(m, ex, ez, ey) > 0.7;
        // bodyY closes 60% of the gap per tick in the air and 22% on the ground, then snaps once
        // within 0.002 so it does not creep forever.
        bodyY += (ey - bodyY) * (airborne ? 0.6 : 0.22);
        if (Math.abs(ey - bodyY) < 0.002) bodyY = ey;

        // broken-leg fall: separate animation branch
        if (m.fallen()) {
            tickFallen(m, ex, ey, ez, yaw, airborne, dying);
            return;
        }

        int swinging = -1;
        for (int i = 0; i < 2; i++) {
            double side = i == 0 ? 1.0 : -1.0;
            double hx = ex + rx * SPREAD * side + fx * FORWARD;
            double hz = ez + rz * SPREAD * side + fz * FORWARD;
            // While airborne the stomp foot hangs like the other, and stompT does not advance
            // until the body lands again.
            if (i == stompFoot && stompT >= 0 && !airborne) { // the stomp owns this foot
                swinging = i;
                tickStomp(m, i);
                continue;
            }
            if (airborne) { // a jump/knockback leaves feet in the sky; hang them below the body
                planted[i] = false; stepT[i] = -1; phase[i] = -1;
                double hy = ey - 0.15;
                x[i] += (hx - x[i]) * 0.35;
                y[i] += (hy - y[i]) * 0.35;
                z[i] += (hz - z[i]) * 0.35;
                continue;
            }
            if (!planted[i] && stepT[i] < 0) { // re-land where the foot is
                planted[i] = true;
                y[i] = ground(m, x[i], z[i], ey);
                plant(m, i, 1f);
                continue;
            }
            if (planted[i]) continue;
            // swinging: retarget mid-flight (moving targets), sample the arc, land
            swinging = i;
            // stepDur is always set before stepT becomes 0 (11 to 18 ticks here, 12 or 16 in the
            // fallen crawl), so this never divides by zero.
            double t = stepT[i] + 1.0 / stepDur[i];
            stepT[i] = t;
            // Retargeting stops at 60% swing so the landing spot is fixed for the last part of the
            // arc. Lead is the remaining ticks times 0.55: stepDur 14 at t 0.5 leads by 3.85 ticks
            // of velocity.
            if (t < 0.6) {
                double lead = stepDur[i] * (1.0 - t) * 0.55; // follow the body's drift
                double tx = hx + vx * lead;
                double tz = hz + vz * lead;
                toX[i] += (tx - toX[i]) * 0.35;
                toZ[i] += (tz - toZ[i]) * 0.35;
                if (ticks % 3 == 0) toY[i] = ground(m, toX[i], toZ[i], ey); // re-sample ground every third tick
            }
            double u = Math.min(1.0, t);
            // Smoothstep runs from 0 to 1 with zero slope at both ends, so the foot leaves and
            // lands without a jolt.
            double e = u * u * (3.0 - 2.0 * u); // smoothstep ground track
            // The 0.8 power fattens the arc near its peak; the arc is still 0 at u 0 and 1.
            double arc = Math.pow(Math.sin(Math.PI * u), 0.8) * lift[i]; // vertical only
            x[i] = fromX[i] + (toX[i] - fromX[i]) * e;
            z[i] = fromZ[i] + (toZ[i] - fromZ[i]) * e;
            y[i] = fromY[i] + (toY[i] - fromY[i]) * e + arc;
            phase[i] = u; // render reads the arc position from this
            if (t >= 1.0) {
                x[i] = toX[i]; y[i] = toY[i]; z[i] = toZ[i];
                planted[i] = true; stepT[i] = -1; phase[i] = -1;
                // Harder plants at speed and high lift: speed 0.05 and lift 0.5 give 0.45 + 0.35 +
                // 0.2, capped at 1.0.
                plant(m, i, (float) Math.min(1.0, 0.45 + speed * 7.0 + lift[i] * 0.4));
            }
        }

        // At most one foot swings at a time; a new step starts only on a tick when no foot swung
        // or stomped.
        if (swinging < 0 && !dying && stompT < 0) {
            // pick the foot furthest from its (velocity-led) home spot, throttled by recent plants
            int best = -1;
            double bestD = 0.0;
            boolean moving = speed > 0.008;
            double lead = moving ? 9.0 : 0.0;
            for (int i = 0; i < 2; i++) {
                double side = i == 0 ? 1.0 : -1.0;
                double hx = ex + rx * SPREAD * side + fx * FORWARD + vx * lead;
                double hz = ez + rz * SPREAD * side + fz * FORWARD + vz * lead;
                double d = horizontal(x[i] - hx, z[i] - hz);
                double need = moving ? 0.62 : 0.3;
                // A foot may step only when it has been planted more than 3 ticks and the other
                // foot more than 2 ticks when moving or 6 at rest, which stops rapid alternation.
                if (d > need && ticks - plantedAt[i] > 3 && ticks - plantedAt[1 - i] > (moving ? 2 : 6) && d > bestD) {
                    best = i; bestD = d;
                }
            }
            if (best >= 0) startStep(m, best, ex, ey, ez, rx, rz, fx, fz, speed);
        }

        // body life: bob dips on swing + settles on hard plants; sway shifts weight
        double target = 0.0, swayTarget = 0.0;
        if (swinging >= 0) {
            double u = Math.max(0, stepT[swinging]);
            // Bob target dips to -0.9 at mid-swing and returns to 0 on landing.
            target = -0.9 * Math.sin(Math.PI * Math.min(1.0, u));
            swayTarget = swinging == 0 ? -0.035 : 0.035;
        }
        if (dying) { target = 0; swayTarget = 0; }
        if (stompT >= 0) { target = 0; swayTarget = 0; } // the stomp owns the posture
        double crouchTarget = 0;
        if (stompT >= 0) {
            // stompDur is at least 6, so this ratio is defined whenever stompT is not negative.
            double u = stompT / stompDur;
            // crouch charges to 0.75 during the lift, then goes full for the plunge
            crouchTarget = u < 0.6 ? 0.75 * (u / 0.6) : 1.0;
        }
        // Crouch rises at 35% per tick but relaxes at 12%, so it lingers after the landing.
        crouch += (crouchTarget - crouch) * (crouchTarget > crouch ? 0.35 : 0.12);
        // Damped spring with stiffness 0.22 and damping 0.38; plant() adds impulses straight to
        // bobVel.
        bobVel += (target - bob) * 0.22 - bobVel * 0.38;
        bob += bobVel;
        sway += (swayTarget - sway) * 0.15;

        // PITCH: the hull leans with forward speed (positive leans forward), clamped,
        // and eases back level at rest.
        double forwardSpeed = vx * fx + vz * fz;
        // Forward lean is capped at 0.06 and backward lean at 0.05.
        double pitchTarget = Mth.m_14008_(forwardSpeed * 0.9, -0.05, 0.06);
        pitch += (pitchTarget - pitch) * 0.10;

        // antenna inertia: whip opposite the forward accel, decay to vertical
        double acc = avx * fx + avz * fz;
        // Only the antenna angle is clamped to plus or minus 0.3; its velocity is not.
        antennaVel += (-acc * 0.9) - antenna * 0.18 - antennaVel * 0.12;
        antenna = Mth.m_14008_(antenna + antennaVel, -0.3, 0.3);

        // telemetry: worst sole slippage on planted feet
        for (int i = 0; i < 2; i++)
            if (planted[i] && wasPlanted[i])
                maxFootSlip = Math.max(maxFootSlip, horizontal(x[i] - px[i], z[i] - pz[i]));
    }

    // ── stomp ──────────────────────────────────────────────────────────────────
    private int pendFoot = -1;
    private final double[] pendAt = new double[3];
    private int pendTicks, pendSince;
    private int crouchFoot;

    /** Drive a stomp: the foot swings high, crashes at (x,y,z) late in the animation. */
    public void stomp(int foot, double x, double y, double z, int ticks) {
        if (foot < 0 || foot > 1) return;
        if (!init) { // rig not built yet — defer until it is
            pendFoot = foot;
            pendAt[0] = x; pendAt[1] = y; pendAt[2] = z;
            pendTicks = ticks;
            pendSince = this.ticks;
            return;
        }
        // crouchFoot outlives the stomp so stompFoot() can still name the foot while the crouch
        // decays.
        stompFoot = foot; crouchFoot = foot; stompT = 0; stompDur = Math.max(6, (double) ticks);
        stFrom[0] = this.x[foot]; stFrom[1] = this.y[foot]; stFrom[2] = this.z[foot];
        stTo[0] = x; stTo[1] = y; stTo[2] = z;
        // With planted false and stepT -1, a stomp cut short by a fall re-lands the foot through
        // the fallen path.
        planted[foot] = false; stepT[foot] = -1; // its steps auto-suppress while stomping
        stompsAnimated++;
    }

    private void tickStomp(LexMech40 m, int i) {
        stompT += 1.0;
        double u = Math.min(1.0, stompT / stompDur);
        double e, arc;
        // At u 0.6 both phases give e 0.3 and arc 1.5, so the switch to the plunge is continuous.
        if (u < 0.6) { // lift: ease 30% of the way while rising up to 1.5 above the track
            double a = u / 0.6;
            e = 0.3 * a * a * (3 - 2 * a);
            arc = 1.5 * Math.sin(a * Math.PI * 0.5);
        } else { // plunge: quadratic accelerate into the stomp — impact comes FAST
            double a = (u - 0.6) / 0.4;
            e = 0.3 + 0.7 * a * a;
            arc = 1.5 * (1.0 - a * a);
        }
        x[i] = stFrom[0] + (stTo[0] - stFrom[0]) * e;
        y[i] = stFrom[1] + (stTo[1] - stFrom[1]) * e + arc;
        z[i] = stFrom[2] + (stTo[2] - stFrom[2]) * e;
        // Stomps report at most 0.5 swing phase to render.
        phase[i] = 0.5 * u;
        if (u >= 1.0) {
            x[i] = stTo[0]; y[i] = stTo[1]; z[i] = stTo[2];
            planted[i] = true; phase[i] = -1; stompT = -1; stompFoot = -1;
            stompLandings++;
            lastPlantDrag = false;
            plant(m, i, 1f); // impact footfall + bob kick
            // Together with plant() the landing kick is 0.55 + 0.6 = 1.15.
            bobVel += 0.6; // extra bob kick on top of plant()'s
        }
    }

    // ── broken-leg scramble ────────────────────────────────────────────────────
    /** Fallen animation: lost legs are ignored, steps in flight finish, and the remaining
     *  feet drag toward their fallen pose. */
    private void tickFallen(LexMech40 m, double ex, double ey, double ez, float yaw,
                            boolean airborne, boolean dying) {
        int mask = m.broken();
        stompT = -1; stompFoot = -1; // a fall cancels any stomp
        // Feet hold still for the first 24 ticks after the fall before they start dragging.
        int since = (int) m.m_9236_().m_46467_() - m.fallAt();
        for (int i = 0; i < 2; i++) {
            // A lost leg counts as planted, so stepping() ignores it.
            if (LexMechParts41.legLost(mask, i)) { // destroyed limb: no foot to move
                planted[i] = true; stepT[i] = -1; phase[i] = -1;
                continue;
            }
            if (!planted[i] && stepT[i] >= 0) { // finish the step in flight
                double t = stepT[i] + 1.0 / stepDur[i];
                stepT[i] = t;
                double u = Math.min(1.0, t);
                double e = u * u * (3.0 - 2.0 * u); // smoothstep ground track
                double arc = Math.sin(Math.PI * u) * lift[i];
                x[i] = fromX[i] + (toX[i] - fromX[i]) * e;
                y[i] = fromY[i] + (toY[i] - fromY[i]) * e + arc;
                z[i] = fromZ[i] + (toZ[i] - fromZ[i]) * e;
                phase[i] = u;
                if (t >= 1.0) {
                    planted[i] = true; stepT[i] = -1; phase[i] = -1;
                    lastPlantDrag = true; // drag step landing
                    plant(m, i, 0.7f);
                    lurchVel += 0.9; // body lurch kick
                    dragSteps++;
                }
                continue;
            }
            double[] w = new double[3];
            float sign = i == 0 ? -1f : 1f;
            // The model offset is mirrored by side, so each foot drags toward its own side of the
            // hull.
            LexMechPose40.modelToWorld(sign * 32f, 24f, -30f, ex, ey, ez, yaw, 1.0, w);
            if (airborne) {
                planted[i] = false; stepT[i] = -1; phase[i] = -1;
                x[i] += (w[0] - x[i]) * 0.35;
                y[i] += (ey + 0.2 - y[i]) * 0.35;
                z[i] += (w[2] - z[i]) * 0.35;
                continue;
            }
            if (!planted[i]) { // land exactly where the foot is
                planted[i] = true;
                y[i] = ground(m, x[i], z[i], ey);
                lastPlantDrag = false;
                plant(m, i, 0.8f);
                continue;
            }
            if (dying || since < 24) continue;
            double gy = ground(m, w[0], w[2], ey) + 0.625;
            double d = horizontal(x[i] - w[0], z[i] - w[2]);
            if (d > 0.5 || Math.abs(y[i] - gy) > 0.6) {
                fromX[i] = x[i]; fromY[i] = y[i]; fromZ[i] = z[i];
                toX[i] = w[0]; toY[i] = gy; toZ[i] = w[2];
                // Lift grows with distance: d 1.0 gives 0.55, bounded to 0.3 to 0.8.
                lift[i] = Mth.m_14008_(0.25 + 0.3 * d, 0.3, 0.8);
                stepDur[i] = d > 1.5 ? 16.0 : 12.0;
                stepT[i] = 0; planted[i] = false;
                steps++;
            }
        }
        // body springs settle back to rest
        bobVel += (0 - bob) * 0.22 - bobVel * 0.38;
        bob += bobVel;
        sway += (0 - sway) * 0.20;
        pitch += (0 - pitch) * 0.20;
        crouch += (0 - crouch) * 0.30;
        lurchVel += -lurch * 0.25 - lurchVel * 0.35;
        lurch += lurchVel;
        antennaVel += -antenna * 0.18 - antennaVel * 0.12;
        antenna = Mth.m_14008_(antenna + antennaVel, -0.3, 0.3);
    }

    // ── lurch + stomp crouch (render reads these) ──────────────────────────────
    private double lurch, lurchPrev, lurchVel, crouch, crouchPrev;

    public float lurch(float pt) { return (float) (lurchPrev + (lurch - lurchPrev) * pt); }
    /** Foot bending for a stomp (while stomping or still crouched), or -1. */
    public int stompFoot() { return (crouch > 0.01 || stompT >= 0) ? crouchFoot : -1; }
    public float stompCrouch(float pt) { return (float) (crouchPrev + (crouch - crouchPrev) * pt); }
    /** Whether a stomp is in progress. */
    public boolean stomping() { return stompT >= 0; }

    private void startStep(LexMech40 m, int i, double ex, double ey, double ez,
                           double rx, double rz, double fx, double fz, double speed) {
        double side = i == 0 ? 1.0 : -1.0;
        // Duration shortens with speed: speed 0.1 gives 18 - 5 = 13 ticks; speed 0.14 or more hits
        // the 11-tick floor.
        double dur = Mth.m_14008_(18.0 - speed * 50.0, 11.0, 18.0); // faster gait, shorter steps
        double lead = dur * 0.55;
        double hx = ex + rx * SPREAD * side + fx * FORWARD + vx * lead; // LEAD the landing forward
        double hz = ez + rz * SPREAD * side + fz * FORWARD + vz * lead;
        fromX[i] = x[i]; fromY[i] = y[i]; fromZ[i] = z[i];
        toX[i] = hx; toZ[i] = hz; toY[i] = ground(m, hx, hz, ey);
        double len = horizontal(hx - x[i], hz - z[i]);
        // The clamp covers only stride length; climbing adds 0.6 per block of rise on top, so len
        // 1 up one block lifts 0.7 + 0.6 = 1.3.
        lift[i] = Mth.m_14008_(0.28 + 0.42 * len, 0.3, 0.85)
            + Math.max(0, toY[i] - fromY[i]) * 0.6; // stair-climb steps lift HIGHER
        stepDur[i] = dur; stepT[i] = 0; planted[i] = false;
        steps++; lastStepLength = len;
    }

    private void plant(LexMech40 m, int i, float strength) {
        // plantedAt feeds the step throttle in tick().
        plantedAt[i] = ticks;
        bobVel += 0.55 * strength;
        plantX = x[i]; plantY = y[i]; plantZ = z[i];
        lastPlantStrength = strength;
        plants++;
        LexMechHooks40.footPlant(m, i);
    }

    private static double horizontal(double dx, double dz) { return Math.sqrt(dx * dx + dz * dz); }

    /** Ground height under {@code (x,z)}, raycast from {@code refY + 2.2} down to
     *  {@code refY - 3}; {@code refY} when nothing is hit. */
    static double ground(LexMech40 m, double x, double z, double refY) {
        Vec3 a = new Vec3(x, refY + 2.2, z);
        Vec3 b = new Vec3(x, refY - 3.0, z);
        BlockHitResult hit = m.m_9236_().m_45547_(
            new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, m));
        // Hits block collision shapes only and ignores fluids; with nothing between refY + 2.2 and
        // refY - 3 the reference height is returned.
        return hit.m_6662_() == HitResult.Type.MISS ? refY : hit.m_82450_().f_82480_;
    }

    // ── render accessors ───────────────────────────────────────────────────────
    public double soleX(int i, float pt) { return px[i] + (x[i] - px[i]) * pt; }
    public double soleY(int i, float pt) { return py[i] + (y[i] - py[i]) * pt; }
    public double soleZ(int i, float pt) { return pz[i] + (z[i] - pz[i]) * pt; }
    /** Swing progress of foot i (interpolated), or -1 planted. */
    final double[] phasePrev = {-1, -1}, phase = {-1, -1};
    public double phase(int i, float pt) {
        double a = phasePrev[i], b = phase[i];
        // Blend only when both ticks are mid-swing; a foot that just lifted reports its current
        // phase, and a planted foot reports -1.
        if (a < 0 || b < 0) return b < 0 ? -1 : b;
        return a + (b - a) * pt;
    }
    public float bob(float pt) { return (float) (bobPrev + (bob - bobPrev) * pt); }
    public float sway(float pt) { return (float) (swayPrev + (sway - swayPrev) * pt); }
    public float pitch(float pt) { return (float) (pitchPrev + (pitch - pitchPrev) * pt); }
    /** Smoothed body height. */
    public double bodyY(float pt) { return bodyYPrev + (bodyY - bodyYPrev) * pt; }
    public float antenna(float pt) { return (float) (antennaPrev + (antenna - antennaPrev) * pt); }
    public boolean ready() { return init; }
    public boolean stepping() { return !planted[0] || !planted[1]; }

}
