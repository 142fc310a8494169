/*
 * Tracks a short-lived swirl for each player and draws it on the client. start records the swirl's
 * direction, duration and kind. Once per game tick, the client tick handler samples four nozzle
 * positions into trails held in each swirl, emits a single ring of puffs, spawns streaks while the
 * turn lasts, and drops swirls that outlive their duration plus FADE. The level-render handler
 * turns those trails into Catmull-Rom ribbons and adds two rotating arcs and the streaks, writing
 * through static scratch arrays that every draw call reuses. The FOV and GUI handlers read the
 * local player's progress through localU, and every swirl is cleared when the client world object
 * changes.
 */
package dev.brivilia.ironman43.flight.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side swirl effect: vapour trails dragged from the nozzles, two arcs
 * circling the body and streaks thrown off while a player turns, plus a
 * screen overlay and FOV kick for the local player.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronSwirl43 {
    private IronSwirl43() {}

    /** 0 = roll, 1 = spin. */
    public static final int ROLL = 0, SPIN = 1;
    /**
     * Number of samples kept per nozzle trail; push keeps the newest TRAIL samples and drops older
     * ones.
     */
    static final int TRAIL = 22;
    /** ticks a swirl is kept after the turn ends */
    static final int FADE = 12;

    /**
     * Base trail colour; draw multiplies each channel by the light level sampled at the player.
     */
    static final float[] VAPOUR = {0.88f, 0.94f, 1f};
    /**
     * Base colour of the two body arcs, scaled by light the same way.
     */
    static final float[] SWOOSH = {0.92f, 0.96f, 1f};
    static final ResourceLocation T_VAPOUR = IronThrustFx43.tex("vapour");
    /**
     * Spline samples that vortex generates per trail segment; the last control point gets a single
     * sample.
     */
    static final int SUB = 4;

    /**
     * Swirl state for one player. start is in IronFlightVis43.time units and ticks is the turn
     * length in those units. Each row of x, y, z and at is a newest-first trail for one nozzle
     * index, with n[i] valid entries.
     */
    static final class S {
        final int id, dir, ticks, kind;
        final double start;
        final float yaw;
        final double[][] x = new double[4][TRAIL], y = new double[4][TRAIL],
                z = new double[4][TRAIL];
        /**
         * Game time at which each sample was pushed; draw subtracts it from t to get the sample's
         * age.
         */
        final long[][] at = new long[4][TRAIL];
        final int[] n = new int[4];
        /**
         * Game time of the last tick that updated this swirl; MIN_VALUE means none yet, so the
         * first tick always runs.
         */
        long lastTick = Long.MIN_VALUE;
        /**
         * Set once the ring of puffs has been emitted, so it is not repeated.
         */
        boolean puffed;
        S(int id, int dir, int ticks, int kind, double start, float yaw) {
            this.id = id;
            this.dir = dir;
            this.ticks = ticks;
            this.kind = kind;
            this.start = start;
            this.yaw = yaw;
        }
    }

    /**
     * Streak moved by its velocity once per tick and removed once age reaches life; len is half
     * its drawn length.
     */
    static final class Streak {
        double x, y, z, vx, vy, vz;
        float life, age, len;
    }

    /**
     * Active swirls keyed by the player's m_19879_ value, which m_6815_ resolves back to an
     * entity; a new start for the same player replaces the old swirl.
     */
    static final java.util.Map<Integer, S> ALL = new java.util.HashMap<>();
    /**
     * The tick handler stops adding once 400 are live.
     */
    static final java.util.List<Streak> STREAKS = new java.util.ArrayList<>();
    /**
     * Created with a constant seed.
     */
    private static final net.minecraft.util.RandomSource RNG = net.minecraft.util.RandomSource.m_216335_(4747L);
    /**
     * Last seen client world, compared by identity; any change, including to null, clears all
     * swirls and streaks.
     */
    private static Object world;
    /**
     * Smoothed FOV offset carried from one ComputeFov event to the next.
     */
    private static float fovNow;
    // debug counters
    public static long started, framesDrawn, ribbonQuads, arcQuads, streaksDrawn,
            screenFrames, fovFrames;
    /**
     * Latest smoothed FOV offset, recorded even when it is too small to be applied.
     */
    public static float lastFov;

    public static void start(net.minecraft.client.player.AbstractClientPlayer p,
                             int dir, int ticks, int kind) {
        // Start time and the player's m_146908_ value are captured now; frame uses that value to
        // fix the right vector of a SPIN.
        ALL.put(p.m_19879_(), new S(p.m_19879_(), dir, ticks, kind,
                IronFlightVis43.time(0f), p.m_146908_()));
        started++;
    }

    /**
     * Maps elapsed time onto 0..1 over ticks, clamping to 0 before the start and returning NaN
     * after the end, which callers treat as no turn. With ticks 10: 4 elapsed gives 0.4, and 11
     * elapsed gives NaN.
     */
    static float progress(S s, double t) {
        float u = (float) ((t - s.start) / s.ticks);
        return u < 0f ? 0f : u > 1f ? Float.NaN : u;
    }

    static float ease(float u) {
        // Smootherstep 6u^5−15u^4+10u^3: 0→0, 0.5→0.5, 1→1, with zero slope at both ends so the
        // rotation starts and stops gently.
        return u * u * u * (u * (u * 6 - 15) + 10);
    }

    /** origin, spin axis and right vector at body height. */
    static net.minecraft.world.phys.Vec3[] frame(
            net.minecraft.client.player.AbstractClientPlayer p, S s, float a) {
        net.minecraft.world.phys.Vec3 pos = p.m_20318_(a);
        // Angle interpolated by a between f_20886_ and f_20885_, converted from degrees to
        // radians; r is f turned a quarter turn about the vertical.
        float y = net.minecraft.util.Mth.m_14189_(a, p.f_20886_, p.f_20885_)
                * 0.017453292f;
        net.minecraft.world.phys.Vec3 f = new net.minecraft.world.phys.Vec3(-net.minecraft.util.Mth.m_14031_(y), 0,
                net.minecraft.util.Mth.m_14089_(y));
        net.minecraft.world.phys.Vec3 r = new net.minecraft.world.phys.Vec3(-net.minecraft.util.Mth.m_14089_(y), 0,
                -net.minecraft.util.Mth.m_14031_(y));
        // SPIN spins about the world vertical from an origin one block up, with the right vector
        // frozen at the start yaw so arc angles are measured from a fixed direction. Every other
        // kind spins about the horizontal heading from 0.75 up.
        if (s.kind == SPIN) {
            float y0 = s.yaw * 0.017453292f;
            return new net.minecraft.world.phys.Vec3[]{pos.m_82520_(0, 1, 0),
                    new net.minecraft.world.phys.Vec3(0, 1, 0),
                    new net.minecraft.world.phys.Vec3(-net.minecraft.util.Mth.m_14089_(y0), 0,
                    -net.minecraft.util.Mth.m_14031_(y0))};
        }
        return new net.minecraft.world.phys.Vec3[]{pos.m_82520_(0, 0.75, 0), f, r};
    }

    @SubscribeEvent
    public static void ironSwirlTick43(TickEvent.ClientTickEvent e) {
        // Only the END phase is handled, so the work runs once per client tick.
        if (e.phase != TickEvent.Phase.END) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ != world) {
            world = mc.f_91073_;
            ALL.clear();
            STREAKS.clear();
        }
        // Checked after the reset, so leaving a world still clears the lists.
        if (mc.f_91073_ == null) return;
        // Level time from m_46467_, which keys the once-per-tick guard and stamps trail samples.
        long now = mc.f_91073_.m_46467_();
        double t = IronFlightVis43.time(0f);
        // A streak with life 6.4 moves seven times and is removed on the tick its age reaches 7.
        java.util.Iterator<Streak> si = STREAKS.iterator();
        while (si.hasNext()) {
            Streak k = si.next();
            k.x += k.vx;
            k.y += k.vy;
            k.z += k.vz;
            if (++k.age >= k.life) si.remove();
        }
        java.util.Iterator<java.util.Map.Entry<Integer, S>> it = ALL.entrySet().iterator();
        while (it.hasNext()) {
            S s = it.next().getValue();
            net.minecraft.world.entity.Entity en = mc.f_91073_.m_6815_(s.id);
            // A swirl is removed when its entity is gone or not a client player, or once more than
            // ticks + FADE + 2 has passed; ticks 10 lasts until 24 after start.
            if (!(en instanceof net.minecraft.client.player.AbstractClientPlayer p)
                    || t - s.start > s.ticks + FADE + 2) {
                it.remove();
                continue;
            }
            // Keeps a single game-time value from sampling the trail twice.
            if (s.lastTick == now) continue;
            s.lastTick = now;
            // Trails grow only while turning; afterwards they stay fixed and fade by age in draw.
            boolean turning = t - s.start <= s.ticks;
            IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
            // Records element [0] of each of the four nozzle results at partial 1 into that
            // nozzle's trail.
            if (turning && v != null)
                for (int i = 0; i < 4; i++)
                    push(s, i, IronThrustFx43.nozzle(p, v, i, 1f)[0], now);
            net.minecraft.world.phys.Vec3[] f = frame(p, s, 1f);
            net.minecraft.world.phys.Vec3 ax = f[1], r = f[2];
            // up completes the frame as r × axis, normalised, so puffs, streak rings and arcs lie
            // in the plane of r and up.
            net.minecraft.world.phys.Vec3 up = r.m_82537_(ax).m_82541_();
            // Player motion derived from the previous-position fields, used as the velocity that
            // puffs and streaks inherit.
            net.minecraft.world.phys.Vec3 vel = new net.minecraft.world.phys.Vec3(
                    p.m_20185_() - p.f_19854_,
                    p.m_20186_() - p.f_19855_, p.m_20189_() - p.f_19856_);
            if (!s.puffed) {          // once per swirl: a ring of vapour puffs
                s.puffed = true;     // around the body, drifting outward
                // Puffs keep 0.2 of that velocity for SPIN and 0.6 otherwise, plus an outward
                // speed of 0.12.
                double carry = s.kind == SPIN ? 0.2 : 0.6;
                for (int i = 0; i < 10; i++) {
                    // Ten puffs 36 degrees apart at radius 0.55 from the origin.
                    double a = i * 6.2831855f / 10.0;
                    net.minecraft.world.phys.Vec3 rr = r.m_82490_(Math.cos(a)).m_82549_(
                            up.m_82490_(Math.sin(a)));
                    net.minecraft.world.phys.Vec3 at = f[0].m_82549_(rr.m_82490_(0.55));
                    IronThrustFx43.puff(at.f_82479_, at.f_82480_, at.f_82481_,
                            rr.f_82479_ * 0.12 + vel.f_82479_ * carry,
                            rr.f_82480_ * 0.12 + vel.f_82480_ * carry,
                            rr.f_82481_ * 0.12 + vel.f_82481_ * carry,
                            0.3f, 0.07f, 14f, 0.96f, 0.32f);
                }
            }
            if (turning) {        // streaks thrown off round the whole turn
                // Streaks fly backward along the axis at a speed of at least 0.6 that grows with
                // the player's speed; at speed 0.4, sp is 0.9.
                double sp = Math.max(0.6, vel.m_82553_() + 0.5);
                for (int i = 0; i < 6; i++) {
                    double a = RNG.m_188500_() * 6.2831854820251465;
                    // A random angle, a radial distance from 0.7 and an offset from 1.2 along the
                    // axis place each streak on a ring ahead of the body.
                    double rr = 0.7 + RNG.m_188500_() * 0.9;
                    net.minecraft.world.phys.Vec3 off = r.m_82490_(Math.cos(a) * rr).m_82549_(
                            up.m_82490_(Math.sin(a) * rr)).m_82549_(ax.m_82490_(
                            1.2 + RNG.m_188500_() * 0.8));
                    Streak k = new Streak();
                    k.x = f[0].f_82479_ + off.f_82479_;
                    k.y = f[0].f_82480_ + off.f_82480_;
                    k.z = f[0].f_82481_ + off.f_82481_;
                    k.vx = vel.f_82479_ - ax.f_82479_ * sp;
                    k.vy = vel.f_82480_ - ax.f_82480_ * sp;
                    k.vz = vel.f_82481_ - ax.f_82481_ * sp;
                    k.life = 5f + RNG.m_188501_() * 3f;
                    k.len = 0.5f + RNG.m_188501_() * 0.6f;
                    // Six streaks per turning swirl per tick; once 400 exist, new ones are
                    // discarded rather than old ones evicted.
                    if (STREAKS.size() < 400) STREAKS.add(k);
                }
            }
        }
    }

    /**
     * Shifts the trail one slot toward the old end and writes the new sample at index 0. With n at
     * TRAIL, only TRAIL−1 entries are copied, so the oldest falls off and n never exceeds TRAIL.
     * With n=3, three entries move to 1..3 and n becomes 4.
     */
    static void push(S s, int i, net.minecraft.world.phys.Vec3 a, long now) {
        int m = Math.min(TRAIL - 1, s.n[i]);
        System.arraycopy(s.x[i], 0, s.x[i], 1, m);
        System.arraycopy(s.y[i], 0, s.y[i], 1, m);
        System.arraycopy(s.z[i], 0, s.z[i], 1, m);
        System.arraycopy(s.at[i], 0, s.at[i], 1, m);
        s.x[i][0] = a.f_82479_;
        s.y[i][0] = a.f_82480_;
        s.z[i][0] = a.f_82481_;
        s.at[i][0] = now;
        s.n[i] = Math.min(TRAIL, s.n[i] + 1);
    }

    // scratch buffers: Catmull-Rom control points and the strip samples
    private static final double[] CX = new double[TRAIL + 1], CY = new double[TRAIL + 1],
            CZ = new double[TRAIL + 1];
    /**
     * Control ages: 0 for a live nozzle point, otherwise the time since the sample was pushed.
     */
    private static final float[] CA = new float[TRAIL + 1];
    /**
     * Room for vortex's worst case: TRAIL+1 = 23 control points give 22·SUB+1 = 89 samples; arcs
     * use 25.
     */
    private static final int MAXP = 93;
    /**
     * SX/SY/SZ receive strip's side vector for each sample.
     */
    private static final double[] PX = new double[MAXP], PY = new double[MAXP],
            PZ = new double[MAXP], SX = new double[MAXP], SY = new double[MAXP],
            SZ = new double[MAXP];
    private static final float[] PW = new float[MAXP], PA = new float[MAXP];

    /**
     * Lowest priority, AFTER_LEVEL only, and skipped entirely when there are no swirls and no
     * streaks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ironSwirlDraw43(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || (ALL.isEmpty() && STREAKS.isEmpty())) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        net.minecraft.client.Camera cam0 = e.getCamera();
        net.minecraft.world.phys.Vec3 cp = cam0.m_90583_();
        if (net.minecraft.client.Minecraft.m_91085_()) {
            // shader transparency: copy the translucent target's depth into the main target
            com.mojang.blaze3d.pipeline.RenderTarget tgt =
                    mc.f_91060_.m_109828_();
            if (tgt != null) {
                com.mojang.blaze3d.pipeline.RenderTarget to =
                        mc.m_91385_();
                to.m_83945_(tgt);
                to.m_83947_(false);
            }
        }
        // Fresh pose seeded with IronThrustFx43.VIEW and translated by minus the camera position,
        // so vertices are passed in world coordinates.
        com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
        pose.m_85850_().m_252922_().set(IronThrustFx43.VIEW);
        pose.m_85837_(-cp.f_82479_, -cp.f_82480_, -cp.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Camera position and axes that strip and ribbonBlend use to face geometry toward the
        // viewer.
        IronThrustFx43.View view = new IronThrustFx43.View();
        view.cx = cp.f_82479_;
        view.cy = cp.f_82480_;
        view.cz = cp.f_82481_;
        org.joml.Vector3f lf = cam0.m_252775_(), up0 = cam0.m_253028_();
        view.rx = -lf.x;
        view.ry = -lf.y;
        view.rz = -lf.z;
        view.ux = up0.x;
        view.uy = up0.y;
        view.uz = up0.z;                             // cam right = -cam left
        float pt = e.getPartialTick();
        double t = IronFlightVis43.time(pt);
        // The local player's own swirl is skipped below only when fp holds and that player is also
        // m_91288_.
        boolean fp = mc.f_91066_.m_92176_()
                .m_90612_();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buf =
                mc.m_91269_().m_110104_();
        // Trails, arcs and streaks all go into this one blended vapour buffer.
        com.mojang.blaze3d.vertex.VertexConsumer vc = buf.m_6299_(
                IronThrustFx43.Types.blend(T_VAPOUR));
        for (S s : ALL.values()) {
            net.minecraft.world.entity.Entity en = mc.f_91073_.m_6815_(s.id);
            if (!(en instanceof net.minecraft.client.player.AbstractClientPlayer p)
                    || (fp && p == mc.f_91074_
                    && mc.m_91288_() == p)) continue;
            // Light sampled one block above the player's feet scales every colour for this swirl.
            float light = IronThrustFx43.lightAt(mc, p.m_20185_(),
                    p.m_20186_() + 1, p.m_20189_());
            float[] tc = {VAPOUR[0] * light, VAPOUR[1] * light, VAPOUR[2] * light};
            IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
            boolean turning = t - s.start <= s.ticks;
            for (int i = 0; i < 4; i++) {
                // While turning, a live nozzle point at partial pt is prepended with age 0 so the
                // ribbon reaches the nozzle between ticks; the stored samples follow newest first.
                int c = 0;
                if (turning && v != null && s.n[i] > 0) {
                    net.minecraft.world.phys.Vec3 h = IronThrustFx43.nozzle(p, v, i, pt)[0];
                    CX[c] = h.f_82479_;
                    CY[c] = h.f_82480_;
                    CZ[c] = h.f_82481_;
                    CA[c++] = 0f;
                }
                for (int j = 0; j < s.n[i]; j++) {
                    CX[c] = s.x[i][j];
                    CY[c] = s.y[i][j];
                    CZ[c] = s.z[i][j];
                    CA[c++] = (float) Math.max(0, t - s.at[i][j]);
                }
                // A spline needs at least two control points.
                if (c >= 2) ribbonQuads += vortex(vc, m, view, c, tc);
            }
            // Arcs are drawn only between 2% and 98% of the turn.
            float u = progress(s, t);
            if (Float.isNaN(u) || u <= 0.02f || u >= 0.98f) continue;
            net.minecraft.world.phys.Vec3[] f = frame(p, s, pt);
            net.minecraft.world.phys.Vec3 ax = f[1], r = f[2];
            net.minecraft.world.phys.Vec3 up = r.m_82537_(ax).m_82541_();
            // Eased full turn in radians; a negative dir reverses it.
            float ang = s.dir * 360f * ease(u) * 0.017453292f;
            // velocity bloom: flares out mid-swing, dies at the ends
            float speed = 30f * u * u * (1 - u) * (1 - u);
            float sweep = (0.6f + 1.6f * speed) * s.dir;
            float bright = 0.3f * net.minecraft.util.Mth.m_14036_(speed * 1.2f, 0.15f, 1f);
            float[] sc = {SWOOSH[0] * light, SWOOSH[1] * light, SWOOSH[2] * light};
            // Arc radius around the origin.
            double R = s.kind == SPIN ? 0.5 : 0.62;
            int steps = 24;
            for (int side = 0; side < 2; side++) {   // two opposite arcs
                // The second arc sits half a turn from the first.
                float base = ang + side * 3.1415927f;
                for (int k = 0; k <= steps; k++) {
                    float kk = (float) k / steps;
                    // Each arc runs back from its head at base by sweep. Alpha falls quadratically
                    // toward the tail and ramps in over the first samples (1/3, 2/3, 1), while
                    // width narrows from 0.15 to 0.075.
                    net.minecraft.world.phys.Vec3 rr = rot(s, r, up, ax, base - sweep * kk);
                    PX[k] = f[0].f_82479_ + rr.f_82479_ * R;
                    PY[k] = f[0].f_82480_ + rr.f_82480_ * R;
                    PZ[k] = f[0].f_82481_ + rr.f_82481_ * R;
                    PA[k] = bright * (1f - kk) * (1f - kk)
                            * Math.min(1f, (k + 1) / 3f);
                    PW[k] = 0.15f * (1f - 0.5f * kk);
                }
                arcQuads += strip(vc, m, view, steps + 1, sc);
            }
        }
        for (Streak k : STREAKS) {
            // Alpha ramps in over 1.5 of age and out over the last 2.5 before life, peaking at
            // 0.28.
            float age = k.age + pt;
            float a = 0.28f * net.minecraft.util.Mth.m_14036_(age / 1.5f, 0, 1)
                    * net.minecraft.util.Mth.m_14036_((k.life - age) / 2.5f, 0, 1);
            if (a <= 0.004f) continue;
            double sp = Math.sqrt(k.vx * k.vx + k.vy * k.vy + k.vz * k.vz);
            if (sp < 1e-4) continue;
            // Position interpolated by pt; the segment extends len on each side along the velocity
            // direction.
            double x = k.x + k.vx * pt,
                    y = k.y + k.vy * pt,
                    zz = k.z + k.vz * pt;
            double hx = k.vx / sp * k.len, hy = k.vy / sp * k.len,
                    hz = k.vz / sp * k.len;
            float light = IronThrustFx43.lightAt(mc, x, y, zz);
            float[] c = {0.95f * light, 0.97f * light, 1f * light};
            IronThrustFx43.ribbonBlend(vc, m, view, x - hx, y - hy, zz - hz,
                    x + hx, y + hy, zz + hz, 0.008f, 0.016f, c, c, 0f, a, 0f, 1f);
            streaksDrawn++;
        }
        // Called after every quad above has been written, with the same render type used to get
        // vc.
        buf.m_109912_(IronThrustFx43.Types.blend(T_VAPOUR));
        framesDrawn++;
    }

    /**
     * Densifies CX/CY/CZ/CA into PX/PY/PZ with SUB Catmull-Rom samples per segment, clamping
     * neighbour indices at the ends, then passes them to strip. The final control point yields one
     * sample at u=0, which is the point itself, so c points give (c−1)·SUB+1 samples.
     */
    static int vortex(com.mojang.blaze3d.vertex.VertexConsumer vc,
            Matrix4f m, IronThrustFx43.View view, int c, float[] tc) {
        int k = 0;
        for (int j = 0; j < c; j++) {
            int pc = j + 1 < c ? SUB : 1;
            int j0 = Math.max(0, j - 1), j1 = j, j2 = Math.min(c - 1, j + 1),
                    j3 = Math.min(c - 1, j + 2);
            for (int q = 0; q < pc; q++) {
                double u = q / (double) SUB;
                PX[k] = cr(CX[j0], CX[j1], CX[j2], CX[j3], u);
                PY[k] = cr(CY[j0], CY[j1], CY[j2], CY[j3], u);
                PZ[k] = cr(CZ[j0], CZ[j1], CZ[j2], CZ[j3], u);
                // Age is interpolated linearly between the segment's two control ages.
                float age = CA[j1] + (CA[j2] - CA[j1]) * (float) u;
                // fade out samples close to the camera
                double dx = PX[k] - view.cx, dy = PY[k] - view.cy,
                        dz = PZ[k] - view.cz;
                // Samples within 1.2 of the camera are invisible and fully visible from 4.0; at
                // 2.6, near is 0.5.
                float near = (float) net.minecraft.util.Mth.m_14008_(
                        (Math.sqrt(dx * dx + dy * dy + dz * dz) - 1.2) / 2.8,
                        0, 1);
                // Trail life reaches zero at age TRAIL−4 = 18. Age 9 gives life 0.5 and width
                // 0.024+0.0198 = 0.0438.
                float life = net.minecraft.util.Mth.m_14036_(1f - age / (TRAIL - 4f), 0, 1);
                // k/3 fades in the first three samples as 0, 1/3 and 2/3.
                PA[k] = 0.36f * life * near * Math.min(1f, k / 3f);
                // the trail widens as it ages
                PW[k] = 0.024f + 0.0022f * age;
                k++;
            }
        }
        return strip(vc, m, view, k, tc);
    }

    static double cr(double a, double b, double c, double d, double u) {
        // Catmull-Rom with tension 0.5 between b (u=0) and c (u=1); a and d shape the tangents,
        // and u=0 returns b exactly.
        return 0.5 * ((2 * b) + (c - a) * u + (2 * a - 5 * b + 4 * c - d) * u * u
                + (3 * b - a - 3 * c + d) * u * u * u);
    }

    /** Camera-facing strip through PX/PY/PZ with widths PW and alphas PA;
     *  side vectors are kept on one side so the strip never flips. */
    static int strip(com.mojang.blaze3d.vertex.VertexConsumer vc,
                     Matrix4f m, IronThrustFx43.View view, int n, float[] tc) {
        // first is the index of the first usable side vector; px/py/pz hold the previous one.
        int first = -1;
        double px = 0, py = 0, pz = 0;
        for (int i = 0; i < n; i++) {
            // Central-difference tangent, one-sided at both ends.
            int a = Math.max(0, i - 1), b = Math.min(n - 1, i + 1);
            double tx = PX[b] - PX[a], ty = PY[b] - PY[a], tz = PZ[b] - PZ[a];
            double cx = view.cx - PX[i], cy = view.cy - PY[i], cz = view.cz - PZ[i];
            // Side = tangent × (camera − point), perpendicular to both, so the strip lies flat
            // toward the viewer.
            double sx = ty * cz - tz * cy, sy = tz * cx - tx * cz,
                    sz = tx * cy - ty * cx;
            double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // Degenerate when the tangent is zero or points at the camera; the previous side is
            // reused, or zero before any was found.
            if (sl < 1e-9) {
                sx = px;
                sy = py;
                sz = pz;
            } else {
                sx /= sl;
                sy /= sl;
                sz /= sl;
                // Flipping keeps neighbouring sides within a half turn, which stops a quad from
                // crossing into a bow tie.
                if (first >= 0 && sx * px + sy * py + sz * pz < 0) {
                    sx = -sx;
                    sy = -sy;
                    sz = -sz;
                }
                // first non-degenerate side vector; earlier samples are back-filled below
                if (first < 0) {
                    first = i;
                }
            }
            SX[i] = sx;
            SY[i] = sy;
            SZ[i] = sz;
            px = sx;
            py = sy;
            pz = sz;
        }
        // With n below 2 or every sample degenerate, nothing is drawn and 0 quads are reported.
        if (first < 0) return 0;
        for (int i = 0; i < first; i++) {
            SX[i] = SX[first];
            SY[i] = SY[first];
            SZ[i] = SZ[first];
        }
        int quads = 0;
        // One quad per consecutive pair, skipped when both ends are nearly transparent; corners go
        // minus, plus at i, then plus, minus at i+1.
        for (int i = 0; i + 1 < n; i++) {
            if (PA[i] <= 0.004f && PA[i + 1] <= 0.004f) continue;
            double w0 = PW[i], w1 = PW[i + 1];
            IronThrustFx43.vertexBlend(vc, m, PX[i] - SX[i] * w0, PY[i] - SY[i] * w0,
                    PZ[i] - SZ[i] * w0, tc, PA[i], 0, 0.5f);
            IronThrustFx43.vertexBlend(vc, m, PX[i] + SX[i] * w0, PY[i] + SY[i] * w0,
                    PZ[i] + SZ[i] * w0, tc, PA[i], 1, 0.5f);
            IronThrustFx43.vertexBlend(vc, m, PX[i + 1] + SX[i + 1] * w1, PY[i + 1] + SY[i + 1] * w1,
                    PZ[i + 1] + SZ[i + 1] * w1, tc, PA[i + 1], 1, 0.5f);
            IronThrustFx43.vertexBlend(vc, m, PX[i + 1] - SX[i + 1] * w1, PY[i + 1] - SY[i + 1] * w1,
                    PZ[i + 1] - SZ[i + 1] * w1, tc, PA[i + 1], 0, 0.5f);
            quads++;
        }
        return quads;
    }

    /**
     * SPIN rotates r by th about the vertical, keeping y at 0; other kinds rotate within the r–up
     * plane around the axis. th=0 returns r either way.
     */
    static net.minecraft.world.phys.Vec3 rot(S s, net.minecraft.world.phys.Vec3 r, net.minecraft.world.phys.Vec3 up,
                                  net.minecraft.world.phys.Vec3 ax, float th) {
        if (s.kind == SPIN) {
            double c = Math.cos(th), sn = Math.sin(th);
            return new net.minecraft.world.phys.Vec3(r.f_82479_ * c + r.f_82481_ * sn, 0,
                    -r.f_82479_ * sn + r.f_82481_ * c);
        }
        return r.m_82490_(Math.cos(th)).m_82549_(up.m_82490_(Math.sin(th)));
    }

    /** Swirl progress of the local player. NaN = none running. */
    static float localU(float partial) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // No local player or no swirl gives NaN, the same as a finished swirl.
        S s = mc.f_91074_ == null ? null : ALL.get(mc.f_91074_.m_19879_());
        return s == null ? Float.NaN : progress(s, IronFlightVis43.time(partial));
    }

    /** the swirl's FOV kick — on the engine's configured FOV, bell-shaped */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ironSwirlFov43(
            net.minecraftforge.client.event.ViewportEvent.ComputeFov e) {
        // Adjusts only events based on the configured FOV.
        if (!e.usedConfiguredFov()) return;
        float u = localU((float) e.getPartialTick());
        // The target is 0 at both ends of the turn and 6 mid-turn; NaN maps to 0, so the offset
        // decays back.
        float target = Float.isNaN(u) ? 0f : 6f * net.minecraft.util.Mth.m_14031_(3.1415927f * u);
        // Closes 35% of the remaining gap per event: from 0 toward 6 it goes 2.1, then 3.47.
        fovNow += (target - fovNow) * 0.35f;
        // Offsets of 0.05 or less are still tracked but not applied.
        if (Math.abs(fovNow) > 0.05f) {
            e.setFOV(e.getFOV() + fovNow);
            fovFrames++;
        }
        lastFov = fovNow;
    }

    /** Screen-space swirl streaks around the centre while the local player turns. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironSwirlScreen43(RenderGuiEvent.Pre e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Returns when the f_92062_ option flag is set or there is no local player.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        S s = ALL.get(mc.f_91074_.m_19879_());
        float u = localU(e.getPartialTick());
        if (s == null || Float.isNaN(u)) return;
        // k scales every streak's alpha; near the start and end of the turn it drops below 0.03
        // and nothing is drawn.
        float k = net.minecraft.util.Mth.m_14031_(3.1415927f * u);
        if (k < 0.03f) return;
        GuiGraphics g = e.getGuiGraphics();
        int w = g.m_280182_(), h = g.m_280206_();
        // half is the distance from the centre to a corner; streak radii are fractions of it.
        float cx = w * 0.5f, cy = h * 0.5f, half = (float) Math.sqrt(cx * cx + cy * cy);
        // Additive blending with depth test and culling off; defaults are restored after the
        // upload.
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        com.mojang.blaze3d.vertex.BufferBuilder b = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        b.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85815_);
        // Same eased turn as the world arcs; each streak rotates at its own rate of 0.7 + 0.6·hash
        // times it.
        float turn = s.dir * 360f * ease(u) * 0.017453292f;
        // 22 streaks of 6 segments each, so 132 quads per frame.
        int n = 22;
        for (int i = 0; i < n; i++) {
            float base = IronFlightCam43.hash(i, 11) * 6.2831855f
                    + turn * (0.7f + 0.6f * IronFlightCam43.hash(i, 12));
            float r = half * (0.62f + 0.36f * IronFlightCam43.hash(i, 13));
            // Angular length whose sign follows dir, so the tail trails the rotation.
            float len = (0.18f + 0.22f * IronFlightCam43.hash(i, 14)) * s.dir;   // comet tail
            float a = k * (0.1f + 0.12f * IronFlightCam43.hash(i, 15));
            // Half-width, applied along the radius.
            float wd = 0.6f + 0.8f * IronFlightCam43.hash(i, 16);
            int seg = 6;      // alpha fades toward the tail
            for (int j = 0; j < seg; j++) {
                // Alpha falls linearly from the head at t0=0 to zero at the tail end.
                float t0 = j / (float) seg, t1 = (j + 1) / (float) seg;
                float th0 = base - len * t0, th1 = base - len * t1;
                float a0 = a * (1 - t0), a1 = a * (1 - t1);
                float x0 = cx + net.minecraft.util.Mth.m_14089_(th0) * r, y0 = cy + net.minecraft.util.Mth.m_14031_(th0) * r,
                        x1 = cx + net.minecraft.util.Mth.m_14089_(th1) * r, y1 = cy + net.minecraft.util.Mth.m_14031_(th1) * r;
                // The width offset points radially, (cos, sin)·wd, so each streak is a thick arc
                // segment.
                float nx0 = net.minecraft.util.Mth.m_14089_(th0) * wd, ny0 = net.minecraft.util.Mth.m_14031_(th0) * wd,
                        nx1 = net.minecraft.util.Mth.m_14089_(th1) * wd, ny1 = net.minecraft.util.Mth.m_14031_(th1) * wd;
                b.m_252986_(m, x0 - nx0, y0 - ny0, 0).m_85950_(0.85f, 0.95f, 1f, a0).m_5752_();
                b.m_252986_(m, x0 + nx0, y0 + ny0, 0).m_85950_(0.85f, 0.95f, 1f, a0).m_5752_();
                b.m_252986_(m, x1 + nx1, y1 + ny1, 0).m_85950_(0.85f, 0.95f, 1f, a1).m_5752_();
                b.m_252986_(m, x1 - nx1, y1 - ny1, 0).m_85950_(0.85f, 0.95f, 1f, a1).m_5752_();
            }
        }
        // Uploads and draws the batch before the render state is restored.
        com.mojang.blaze3d.vertex.BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        screenFrames++;
    }
}
