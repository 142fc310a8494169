package dev.brivilia.shazam42.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.client.HeroInput9;
import dev.brivilia.shazam42.Shazam42;
import dev.brivilia.shazam42.Shazam42Net;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side storm effects: ultimate storm clouds, lightning trails, rings,
 * ground arcs, blink flashes, clap fans, impact domes and sonic boom arcs.
 * Driven by server packets ({@link Shazam42Net.Fx}).
 */
public final class Shazam42Storm {

    private Shazam42Storm() {}

    /** Cloud palette (RGB). */
    static final float[] CLOUD = {0.24f, 0.25f, 0.29f};
    /** Near-black colour of the storm wall drawn in the sky phases. */
    static final float[] STORM_BLACK = {0.085f, 0.095f, 0.115f};
    static final float[] CLOUD_DARK = {0.15f, 0.16f, 0.19f};
    static final float[] DUST = {0.52f, 0.47f, 0.41f};
    static final float[] FLASH = {0.62f, 0.74f, 1f};

    // ---- live state (client) ---------------------------------------------

    /** Storm clouds per caster id. */
    static final Map<Integer, Clouds> CLOUDS = new HashMap<>();
    /** Lightning trails per entity id (negative ids: hand speed trails),
     *  oldest point first. */
    static final Map<Integer, ArrayDeque<Vec3>> TRAILS = new HashMap<>();
    /**
     * Expiry tick per trail key, in the local player's tick count.
     */
    static final Map<Integer, Integer> TRAIL_UNTIL = new HashMap<>();
    /** Last seen movement phase per player id. */
    static final Map<Integer, Integer> HERO_PHASE = new HashMap<>();
    /**
     * Effect lists are reaped by age in tick().
     */
    static final List<Ring> RINGS = new ArrayList<>();
    static final List<GroundArcs> ARCS = new ArrayList<>();
    static final List<Flash> FLASHES = new ArrayList<>();
    static final List<Fan> FANS = new ArrayList<>();

    // ---- debug counters ---------------------------------------------------

    public static int cloudFrames;
    public static int trailFrames;
    public static int airRings;
    public static int hitRings;
    public static int snaps;
    public static int crashes;
    public static int takeoffBursts;
    public static int landingRings;
    public static float lastShake;
    public static int blinks;
    public static int claps;

    /** Drop all live effects. */
    static void clear() {
        CLOUDS.clear();
        TRAILS.clear();
        TRAIL_UNTIL.clear();
        HERO_PHASE.clear();
        RINGS.clear();
        ARCS.clear();
        FLASHES.clear();
        FANS.clear();
        DOMES.clear();
        SONICS.clear();
    }

    /** True while any system has live FX. */
    static boolean anything() {
        return !CLOUDS.isEmpty() || !TRAILS.isEmpty() || !RINGS.isEmpty()
            || !ARCS.isEmpty() || !FLASHES.isEmpty() || !FANS.isEmpty()
            || !SONICS.isEmpty();
    }

    // ---- sonic boom arcs --------------------------------------------------

    /** One sonic boom: origin, direction, start time and seed. */
    static final class SonicArcs {
        Vec3 at;
        Vec3 dir;
        double start;
        long seed;
    }

    static final List<SonicArcs> SONICS = new ArrayList<>();

    // counters: sonic booms started and frames their arcs were drawn
    public static int sonicBooms;
    public static int sonicArcFrames;

    /** Starts a sonic boom from an incoming FX packet; ignored when the
     *  direction is zero. */
    static void sonic(Shazam42Net.Fx p) {
        Vec3 d = new Vec3(p.x2(), p.y2(), p.z2());
        // Near-zero directions are dropped before normalizing, since they give no usable
        // direction.
        if (d.m_82556_() < 1.0e-4) return;
        SonicArcs s = new SonicArcs();
        s.at = new Vec3(p.x(), p.y(), p.z());
        s.dir = d.m_82541_();
        s.start = Shazam42Fx.time(0f);
        s.seed = p.seed();
        SONICS.add(s);
        sonicBooms++;
    }

    /** Draws four lightning tendrils from an expanding rim toward the apex
     *  ahead of each boom, fading out over its life. */
    static void drawSonic(VertexConsumer vc, Matrix4f m,
        Bolt42.View v, double now, int tick) {
        for (SonicArcs s : SONICS) {
            double age = now - s.start;
            // The 9-unit window matches the reap in tick and the linear fade below, which reaches
            // zero at age 9.
            if (age < 0 || age > 9) continue;
            // grow runs over 20 units but the boom lives only 9, so grow tops out at 0.45. At that
            // point the rim sits at 0.35 + 7.5 × (1 − 0.55²) ≈ 5.6 blocks and the apex 1.76 blocks
            // ahead of the centre.
            float grow = (float) Mth.m_14008_(age / 20.0, 0, 1);
            double ring = 0.35 + 7.5 * (1 - (1 - grow) * (1 - grow));
            Vec3 centre = s.at.m_82549_(s.dir.m_82490_(-0.3 + 0.8 * grow));

            // apex ahead of the centre and a frame perpendicular to the direction
            Vec3 apex = centre.m_82549_(
                s.dir.m_82490_(3.2 * (1 - grow)));
            Vec3 u = s.dir.m_82537_(new Vec3(0, 1, 0));
            // When the direction is nearly vertical the first perpendicular nearly vanishes, so
            // the x axis is used to build the frame instead.
            if (u.m_82556_() < 1e-2) u = s.dir.m_82537_(new Vec3(1, 0, 0));
            u = u.m_82541_();
            Vec3 w = s.dir.m_82537_(u).m_82541_();

            // linear fade over the boom's life
            float fade = (float) (1 - age / 9.0);

            // Tendril shapes are reseeded every two time units. Their base angles use only the
            // boom seed and stay fixed for the whole life.
            int slot = (int) Math.floor(age / 2.0);
            for (int i = 0; i < 4; i++) {                    // ring tendrils
                long sd = s.seed + i * 977L + slot * 131L;
                double ang = Math.PI / 2 * i
                    + Bolt42.hash01(s.seed, i, 3) * 1.2;
                Vec3 rim = centre.m_82549_(u.m_82490_(Math.cos(ang) * ring))
                    .m_82549_(w.m_82490_(Math.sin(ang) * ring));
                Vec3 mid = rim.m_82549_(apex.m_82546_(rim)
                    .m_82490_(0.35 + 0.2 * Bolt42.hash01(sd, i, 5)));
                Bolt42.Shape shape = Bolt42.arc(
                    sd, rim, mid, 0.01f, 0.45, 0);
                Bolt42.draw(vc, m, v, shape, 1f, 0.45f * fade * fade, 1f, sd, tick);
            }
            sonicArcFrames++;
        }
    }

    // ---- effect records ---------------------------------------------------

    static final class Clouds {
        double cx, cy, cz;
        float radius;
        double start;
        double end = Double.NaN; // NaN while the cloud is alive
        long seed;
        // sky height the storm wall is drawn around; NaN = none
        double sky = Double.NaN;
        /** size factor from the target's height (1 for normal size) */
        double k = 1.0;
    }
    static final class Ring {
        Vec3 at;
        double start;
        float radius, life;
        float[] rgb;
        boolean smoke; // drawn in the smoke pass (else glow pass)
        float thick;
    }
    static final class GroundArcs {
        Vec3 at;
        double start;
        float life, reach;
        int count;
        long seed;
    }
    static final class Flash {
        Vec3 at;
        double start;
        float life;
        long seed;
        float power;
    }
    static final class Fan {
        Vec3 origin, dir;
        float length;
        double start;
        long seed;
    }

    /** An impact dome: lightning arcs across a small sphere around the
     *  hit point. */
    static final class Dome {
        Vec3 at;
        double start;
        float radius;
        long seed;
    }
    static final List<Dome> DOMES = new ArrayList<>();
    public static int domeFrames;

    // ---- incoming FX ------------------------------------------------------

    /** Follows a caster's ultimate: creates or updates the storm cloud in
     *  phases 4-9, ends it at phase 0, and starts trails on caster and target. */
    static void ultPhase(int caster, int old, Shazam42Client.Remote r) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        double now = Shazam42Fx.time(0f);
        int phase = r.ultPhase;
        if (phase >= 4 && phase <= 9) {
            Clouds c = CLOUDS.get(caster);
            // A cloud that has already ended is replaced rather than revived. Its fade-in restarts
            // from zero, and the new seed gives a new puff layout.
            if (c == null || !Double.isNaN(c.end)) {
                c = new Clouds();
                c.start = now;
                // The seed mixes the caster id with the truncated time, so two clouds of the same
                // caster get different layouts.
                c.seed = caster * 7919L + (long) now;
                CLOUDS.put(caster, c);
            }
            c.cx = r.ultCx;
            c.cy = r.ultCloudY;
            c.cz = r.ultCz;
            // For example, ultSize 2 gives a radius of 22 blocks.
            c.radius = 15f + 3.5f * r.ultSize;
            // taller targets get a larger storm wall
            Entity te = mc.f_91073_.m_6815_(r.ultTarget);
            // Target height over 1.8 gives the size factor, never below 1. A 3.6-block target
            // gives k = 2; a target not found on the client gives 1.
            c.k = te == null ? 1.0 : Math.max(1.0, te.m_20206_() / 1.8);
            c.sky = r.ultSkyY;
        } else if (phase == 0) {
            Clouds c = CLOUDS.get(caster);
            // end is only set while it is still NaN, so repeated phase-0 updates do not push the
            // fade-out further away.
            if (c != null && Double.isNaN(c.end)) c.end = now;
        }
        // The caster gets a 30-tick trail on phases 2 and 4 and a 26-tick trail on phase 9. The
        // target trails for 26 ticks on phases 4 and 8 when there is one.
        if (phase == 2 || phase == 4 || phase == 9) {
            trail(caster, phase == 9 ? 26 : 30);
        }
        if ((phase == 4 || phase == 8) && r.ultTarget >= 0) {
            trail(r.ultTarget, 26);
        }
    }

    /** Impact FX by kind: 8 air ring, 15 hit with dome, 9 ground crash. */
    static void fx(Shazam42Net.Fx p) {
        double now = Shazam42Fx.time(0f);
        Minecraft mc = Minecraft.m_91087_();
        if (p.kind() == 8) {
            Vec3 at = new Vec3(p.x(), p.y(), p.z());
            ring(at, now, p.extra(), 7f, Shazam42Fx.WHITE, false, 0.55f);
            // This ring starts 2 units later at 70% of the radius, so the pale ring follows the
            // white one.
            ring(at, now + 2.0, p.extra() * 0.7f, 7f, Shazam42Fx.PALE, false, 0.3f);
            Shazam42Fx.flashNear(at, 0.2f);
            Shazam42Fx.sparks(at, 18, 0.9f);
            airRings++;
        } else if (p.kind() == 15) {
            Vec3 at = new Vec3(p.x(), p.y(), p.z());
            float k = p.power();
            ring(at, now, p.extra(), 6f, Shazam42Fx.WHITE, false, 0.35f * k);
            ring(at, now + 0.5, p.extra() * 0.75f, 6f, Shazam42Fx.BLUE, false, 0.4f * k);
            ring(at.m_82520_(0, -0.2, 0), now + 1.0, p.extra() * 1.7f, 16f,
                Shazam42Fx.SMOKE_RGB, true, 1.3f * k);
            Dome dm = new Dome();
            dm.at = at;
            dm.start = now;
            // Dome radius grows with power: power 1 gives 1.65 blocks.
            dm.radius = 1.3f + 0.35f * k;
            dm.seed = p.seed();
            DOMES.add(dm);
            Shazam42Fx.flashNear(at, 0.16f * k);
            Shazam42Fx.sparks(at, Math.round(36f * k), 1.1f * k);
            Shazam42Camera.shake(0.35f * k, at);
            hitRings++;
        } else if (p.kind() == 9) {
            Vec3 at = new Vec3(p.x(), p.y(), p.z());
            ring(at.m_82520_(0, 0.05, 0), now, p.extra(), 16f, DUST, true, 0.9f);
            ring(at.m_82520_(0, 0.06, 0), now, p.extra() * 0.6f, 9f,
                Shazam42Fx.BLUE, false, 0.4f);
            GroundArcs g = new GroundArcs();
            g.at = at;
            g.start = now;
            g.life = 14f;
            // Arcs reach 45% of the ring radius, e.g. extra 10 gives 4.5 blocks.
            g.reach = p.extra() * 0.45f;
            g.count = 9;
            g.seed = p.seed();
            ARCS.add(g);
            debris(mc, at, p.extra());
            Shazam42Fx.flashNear(at, 0.3f);
            Shazam42Camera.shake(1f, at);
            crashes++;
        }
    }

    // ---- hand speed trails ------------------------------------------------

    /** Sample points each hand trail keeps. */
    static final int SPEED_POINTS = 6;

    /** Maximum length in blocks of a hand trail. */
    static final double SPEED_LENGTH = 3.0;
    /** Alpha factor for speed trails. */
    static final float SPEED_GLOW = 0.45f;

    /** Speed-trail segments drawn in the last frame, and the maximum seen. */
    public static int lastSpeedSegments;
    public static int maxSpeedSegments;

    /** Frames in which the sky storm wall was drawn. */
    public static int stormSkyFrames;

    /**
     * Feeds short lightning trails from both hands of a moving player; each
     * trail stays alive for a few ticks after its last update.
     */
    static void speedTrail(Player p) {
        Minecraft mc = Minecraft.m_91087_();
        // keep the trail alive for 4 ticks after the last update
        int until = (mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_) + 4;
        // hand anchors, or points beside the body when none are available
        Shazam42Fx.Anchors a = Shazam42Fx.anchors(p, true);
        float yaw = p.f_20883_ * (float) (Math.PI / 180);
        Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
        Vec3 feet = p.m_20182_();
        Vec3[] parts = {a != null ? a.rightHand : feet.m_82549_(right.m_82490_(0.36)).m_82520_(0, 1.0, 0),
            a != null ? a.leftHand : feet.m_82549_(right.m_82490_(-0.36)).m_82520_(0, 1.0, 0)};

        for (int i = 0; i < parts.length; i++) {
            // negative ids keyspace = client speed trails (never a real entity id)
            int key = -(p.m_19879_() * 8 + i + 1);
            ArrayDeque<Vec3> q = TRAILS.computeIfAbsent(key, k -> new ArrayDeque<>());
            q.addLast(parts[i]);
            while (q.size() > SPEED_POINTS) q.removeFirst(); // sample budget
            while (q.size() > 2 && length(q) > SPEED_LENGTH) q.removeFirst(); // length cap
            TRAIL_UNTIL.merge(key, until, Math::max);
        }
    }

    /** Total polyline length in blocks. */
    static double length(ArrayDeque<Vec3> q) {
        double d = 0;
        Vec3 last = null;
        for (Vec3 v : q) {
            if (last != null) d += v.m_82554_(last);
            last = v;
        }
        return d;
    }

    /**
     * A confirmed blink: flashes and sparks at both ends, a light bloom at
     * the destination scaled by {@code power}, and other entities snapped to
     * the landing point.
     */
    static void blink(Shazam42Net.Fx p) {
        double now = Shazam42Fx.time(0f);
        Vec3 from = new Vec3(p.x(), p.y(), p.z());
        Vec3 to = new Vec3(p.x2(), p.y2(), p.z2());
        for (Vec3 at : new Vec3[] {from, to}) {
            Flash f = new Flash();
            f.at = at;
            f.start = now;
            f.life = 6;
            // The height term gives the two ends different seeds unless both sit at the same
            // height.
            f.seed = p.seed() + (long) (at.f_82480_ * 31);
            f.power = p.power();
            FLASHES.add(f);
            Shazam42Fx.sparks(at.m_82520_(0, 1.0, 0), 14, 0.7f);
        }
        Shazam42Fx.flashNear(to, 0.18f * p.power());
        blinks++;

        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_ == null ? null
            : mc.f_91073_.m_6815_(p.a());
        // The local player is never moved here. Every position field is set to the landing point,
        // so the entity is not drawn sliding between the two ends.
        if (e != null && e != mc.f_91074_) {
            e.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
            e.f_19854_ = e.f_19790_ = to.f_82479_;
            e.f_19855_ = e.f_19791_ = to.f_82480_;
            e.f_19856_ = e.f_19792_ = to.f_82481_;
            e.m_6453_(to.f_82479_, to.f_82480_, to.f_82481_,
                e.m_146908_(), e.m_146909_(), 1, false);
            snaps++;
        }
    }
    /**
     * Starts a clap fan from an FX packet, with a ground ring, sparks, flash and shake at the
     * hands. The hands sit one dir-length out and 1.3 blocks up.
     */
    static void clap(Shazam42Net.Fx p) {
        double now = Shazam42Fx.time(0f);
        Fan f = new Fan();
        f.origin = new Vec3(p.x(), p.y(), p.z());
        // The vertical part is dropped so the fan stays flat. dir is not normalized here, so its
        // length scales particle spacing, particle velocity and the whole fan geometry.
        f.dir = new Vec3(p.x2(), 0, p.z2());
        f.length = p.extra();
        f.start = now;
        f.seed = p.seed();
        FANS.add(f);
        // sparks and flash at the hands, ground ring under the hero
        Vec3 hands = f.origin.m_82549_(f.dir.m_82490_(1.0)).m_82520_(0, 1.3, 0);
        ring(f.origin.m_82520_(0, 0.05, 0), now, 3.5f, 8f, Shazam42Fx.WHITE, false, 0.35f);
        Shazam42Fx.sparks(hands, 26, 0.9f);
        Shazam42Fx.flashNear(hands, 0.3f);
        Shazam42Camera.shake(0.5f, hands);
        // particles along the fan, drifting outward
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            for (int i = 0; i < 16; i++) {
                // Particles sit 2.0 to 26.0 dir-lengths out: 16 steps of 1.6.
                double d = 2.0 + i * 1.6;
                Vec3 at = f.origin.m_82549_(f.dir.m_82490_(d));
                mc.f_91073_.m_7106_(ParticleTypes.f_123796_,
                    at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                    f.dir.f_82479_ * 0.3, 0.05, f.dir.f_82481_ * 0.3);
            }
        }
        claps++;
    }

    // ---- effect helpers ---------------------------------------------------

    static void ring(Vec3 at, double start, float radius, float life,
        float[] rgb, boolean smoke, float thick) {
        Ring r = new Ring();
        r.at = at;
        r.start = start;
        r.radius = radius;
        r.life = life;
        r.rgb = rgb;
        r.smoke = smoke;
        r.thick = thick;
        RINGS.add(r);
    }

    /** Ground debris (real block textures) + dust ring: the crash impact. */
    static void debris(Minecraft mc, Vec3 at, float radius) {
        if (mc.f_91073_ == null) return;
        RandomSource r = mc.f_91073_.f_46441_;
        BlockState ground = mc.f_91073_.m_8055_(
            BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
        for (int i = 0; i < 60; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            // Debris lands within 40% of the radius, while the dust ring below sits at 25%.
            double d = r.m_188500_() * radius * 0.4;
            double sp = 0.25 + r.m_188500_() * 0.5;
            if (!ground.m_60795_()) {
                mc.f_91073_.m_7106_(
                    new BlockParticleOption(ParticleTypes.f_123794_, ground),
                    at.f_82479_ + Math.cos(a) * d, at.f_82480_ + 0.2,
                    at.f_82481_ + Math.sin(a) * d,
                    Math.cos(a) * sp, 0.3 + r.m_188500_() * 0.6, Math.sin(a) * sp);
            }
        }
        for (int i = 0; i < 28; i++) {                 // pale dust ring
            double a = Math.PI * 2 * i / 28;
            mc.f_91073_.m_7106_(ParticleTypes.f_123777_,
                at.f_82479_ + Math.cos(a) * radius * 0.25, at.f_82480_ + 0.3,
                at.f_82481_ + Math.sin(a) * radius * 0.25,
                Math.cos(a) * 0.12, 0.02, Math.sin(a) * 0.12);
        }
        // a single burst particle at the centre
        mc.f_91073_.m_7106_(ParticleTypes.f_123812_,
            at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 0, 0, 0);
    }

    // ---- tick: trail upkeep, thunder, reaping -----------------------------

    static void tick(Minecraft mc) {
        // Leaving the world or losing the local player drops every effect, so nothing carries over
        // to the next world.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            clear();
            return;
        }
        double now = Shazam42Fx.time(0f);
        int tick = mc.f_91074_.f_19797_;

        // takeoff and landing effects on phase changes of transformed
        // players; the first sighting only records the phase
        for (Player p : mc.f_91073_.m_6907_()) {
            Shazam42.St st = Shazam42.state(p);
            if (st == null || !st.transformed) continue;
            int phase = HeroInput9.phase(p);
            Integer old = HERO_PHASE.put(p.m_19879_(), phase);
            // A player first seen mid-flight or mid-landing gets no burst. Only a change between
            // two observed phases triggers one.
            if (old == null || old == phase) continue;     // first sight / no change
            if (phase == 2) takeoff(mc, p, now);
            else if (phase == 3) landing(mc, p, now);
        }

        Iterator<Map.Entry<Integer, ArrayDeque<Vec3>>> it =
            TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ArrayDeque<Vec3>> e = it.next();
            // A trail with no expiry entry counts as expired from the start and only shrinks.
            int until = TRAIL_UNTIL.getOrDefault(e.getKey(), 0);
            ArrayDeque<Vec3> q = e.getValue();
            if (e.getKey() < 0) {
                // hand trails are fed by speedTrail; once expired they
                // shrink from the tail
                if (tick > until && !q.isEmpty()) q.removeFirst();
                if (q.isEmpty() && tick > until) {
                    it.remove();
                    TRAIL_UNTIL.remove(e.getKey());
                }
                continue;
            }
            Entity ent = mc.f_91073_.m_6815_(e.getKey());
            // Entity trails sample the box centre only while the entity is present and unexpired.
            // Otherwise they lose one point per tick and are removed once empty.
            if (ent != null && tick <= until) {
                q.addLast(ent.m_20191_().m_82399_()); // trail the box centre
                while (q.size() > 12) q.removeFirst();
            } else if (!q.isEmpty()) q.removeFirst();   // tail snaps in
            if (q.isEmpty() && (ent == null || tick > until)) {
                it.remove();
                TRAIL_UNTIL.remove(e.getKey());
            }
        }

        // drop clouds a while after they end; live clouds thunder now and then
        CLOUDS.values().removeIf(c -> !Double.isNaN(c.end) && now > c.end + 60);
        for (Clouds c : CLOUDS.values()) {
            if (Double.isNaN(c.end)
                && Bolt42.hash01(c.seed, tick, 33) < 0.06f) {
                mc.f_91073_.m_7785_(c.cx, c.cy, c.cz, SoundEvents.f_12090_,
                    SoundSource.WEATHER, 1.6f,
                    1.2f + mc.f_91073_.f_46441_.m_188501_() * 0.3f, false);
            }
        }
        // These lifetimes must match the draw code: fans fade over 14 units, domes over 8 and
        // sonic booms over 9. Rings, arcs and flashes are reaped at start plus life, so a ring
        // queued with a later start is not shortened by the delay.
        RINGS.removeIf(r -> now > r.start + r.life);
        ARCS.removeIf(g -> now > g.start + g.life);
        FLASHES.removeIf(f -> now > f.start + f.life);
        FANS.removeIf(f -> now > f.start + 14);
        DOMES.removeIf(dm -> now > dm.start + 8);
        SONICS.removeIf(s -> now > s.start + 9);
        // phase memory leaves with its body
        HERO_PHASE.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
    }

    /** Takeoff burst: blue and white ground rings, ground arcs, sparks,
     *  crackle and whoosh, and a short trail. */
    static void takeoff(Minecraft mc, Player p, double now) {
        Vec3 at = p.m_20182_().m_82520_(0, 0.05, 0);
        ring(at, now, 3.6f, 9f, Shazam42Fx.BLUE, false, 0.45f);
        ring(at.m_82520_(0, 0.01, 0), now, 2.6f, 7f, Shazam42Fx.WHITE,
            false, 0.18f);
        GroundArcs g = new GroundArcs();
        g.at = at;
        g.start = now;
        g.life = 9f;
        g.reach = 2.4f;
        g.count = 7;
        g.seed = p.m_19879_() * 31L + (long) now;
        ARCS.add(g);
        // sparks + crackle
        Shazam42Fx.sparks(at.m_82520_(0, 0.3, 0), 22, 0.8f);
        mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_,
            Shazam42Sounds.CRACKLE, SoundSource.PLAYERS, 1.2f, 1.5f, false);
        // whoosh
        mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_,
            SoundEvents.f_12089_, SoundSource.PLAYERS, 0.8f, 1.6f, false);
        // a short trail behind the hero
        trail(p.m_19879_(), 14);
        takeoffBursts++;
    }

    /** Landing burst: blue and white ground rings, ground arcs, sparks, a
     *  quiet flash and two sounds. */
    static void landing(Minecraft mc, Player p, double now) {
        Vec3 at = p.m_20182_().m_82520_(0, 0.05, 0);
        ring(at, now, 4.5f, 11f, Shazam42Fx.BLUE, false, 0.6f);
        ring(at.m_82520_(0, 0.01, 0), now + 1.0, 3.4f, 9f, Shazam42Fx.WHITE,
            false, 0.2f);
        GroundArcs g = new GroundArcs();
        g.at = at;
        g.start = now;
        g.life = 12f;
        g.reach = 3.2f;
        g.count = 10;
        g.seed = p.m_19879_() * 53L + (long) now;
        ARCS.add(g);
        Shazam42Fx.sparks(at.m_82520_(0, 0.2, 0), 30, 0.9f);
        Shazam42Fx.flashNear(at, 0.12f);
        mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_,
            SoundEvents.f_12089_, SoundSource.PLAYERS, 1.6f, 0.9f, false);
        mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_,
            SoundEvents.f_12090_, SoundSource.WEATHER, 1.2f, 1.4f, false);
        landingRings++;
    }

    /** Start or extend the trail of an entity for the given number of ticks. */
    static void trail(int id, int ticks) {
        Minecraft mc = Minecraft.m_91087_();
        // This uses the same clock as speedTrail: the local player's tick count plus the requested
        // ticks. The merge keeps the later expiry, so a shorter request never cuts a running trail
        // short.
        int until = (mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_) + ticks;
        TRAIL_UNTIL.merge(id, until, Math::max);
        TRAILS.computeIfAbsent(id, k -> new ArrayDeque<>());
    }

    // ---- sky view ---------------------------------------------------------

    /** True while the caster's ultimate is in its sky phases (5-7, or
     *  shortly into 8). */
    static boolean inSky(int caster) {
        Minecraft mc = Minecraft.m_91087_();
        Shazam42Client.Remote r = Shazam42Client.remote(caster);
        if (mc.f_91073_ == null || r == null) return false;
        double t = mc.f_91073_.m_46467_() - r.ultPhaseAt;
        // Phase 8 still counts as sky for its first 16 game ticks, so the storm wall does not
        // vanish the moment phase 8 starts.
        return r.ultPhase == 5 || r.ultPhase == 6 || r.ultPhase == 7
            || (r.ultPhase == 8 && t < 16);
    }

    /** A copy of the view whose billboard axes follow the camera rotation. */
    static Bolt42.View lensView(Bolt42.View v) {
        Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
        // 0.017453292 converts degrees to radians.
        Quaternionf q = new Quaternionf().rotationYXZ(
            -cam.m_90590_() * 0.017453292f,
            cam.m_90589_() * 0.017453292f, 0);
        Vector3f l = q.transform(new Vector3f(1, 0, 0));
        Vector3f u = q.transform(new Vector3f(0, 1, 0));
        Bolt42.View o = new Bolt42.View();
        o.cx = v.cx; o.cy = v.cy; o.cz = v.cz;
        o.rx = -l.x; o.ry = -l.y; o.rz = -l.z;
        o.ux = u.x; o.uy = u.y; o.uz = u.z;
        return o;
    }

    /** A sky puff that fades out as the camera gets close to it. */
    private static void puff(VertexConsumer smoke, Matrix4f m, Bolt42.View v,
        double x, double y, double z, float size, float[] rgb, float a) {
        double dx = x - v.cx, dy = y - v.cy, dz = z - v.cz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Alpha is zero within 1.2 sizes of the camera and full beyond 2 sizes. A size-10 puff is
        // hidden closer than 12 blocks and fully shown past 20.
        float near = (float) Mth.m_14008_(
            (d - 1.2 * size) / (0.8 * size), 0, 1);
        Bolt42.glow(smoke, m, v, x, y, z, size, rgb, a * near);
    }

    // ---- drawing ----------------------------------------------------------

    /**
     * Smoke pass: cloud puffs (54 per cloud, a third of them dark), the sky
     * storm wall, and smoke rings.
     */
    static void drawSmoke(VertexConsumer smoke, Matrix4f m,
        Bolt42.View v, double now) {
        // one lens view shared by all sky clouds this frame
        Bolt42.View lens = null;
        Bolt42.View v0 = v;
        for (Map.Entry<Integer, Clouds> en : CLOUDS.entrySet()) {
            Clouds c = en.getValue();
            // The cloud fades in over 12 units and out over 60 after end. Clouds whose combined
            // factor is 1% or less are skipped.
            float in = (float) Mth.m_14008_((now - c.start) / 12.0, 0, 1);
            float out = Double.isNaN(c.end) ? 1f
                : (float) Mth.m_14008_(1 - (now - c.end) / 60.0, 0, 1);
            float k = in * out;
            if (k <= 0.01f) continue;
            // sky phase with a known sky height: storm wall with the lens view
            boolean sky = inSky(en.getKey()) && !Double.isNaN(c.sky);
            // v is swapped for the lens view on sky clouds, so it must be reset for every cloud.
            // Otherwise a ground cloud drawn after a sky cloud would use the camera-rotation axes.
            v = v0;
            if (sky) {
                // The lens view is built lazily and only once per frame, since every sky cloud
                // shares the same camera.
                if (lens == null) lens = lensView(v0);
                v = lens;
            }

            // main cloud mass
            int n = 54;
            double spin = now * 0.0025;  // slow rotation
            for (int i = 0; i < n; i++) {
                float a = Bolt42.hash01(c.seed, i, 1);     // angle
                float b = Bolt42.hash01(c.seed, i, 2);     // radius
                double ang = a * Math.PI * 2 + spin;
                // The square root spreads puffs evenly over the disc area instead of bunching them
                // at the centre.
                double rad = c.radius * Math.sqrt(b);      // area-uniform
                double x = c.cx + Math.cos(ang) * rad;
                double z = c.cz + Math.sin(ang) * rad;
                // random height offset
                double y = c.cy
                    + (Bolt42.hash01(c.seed, i, 3) - 0.5) * 5.0;
                float size = 3.0f + 3.5f * Bolt42.hash01(c.seed, i, 4);
                float[] rgb = (i % 3 == 0) ? CLOUD_DARK : CLOUD;
                Bolt42.glow(smoke, m, v, x, y, z, size, rgb, 0.78f * k);
            }
            if (sky) {
                // storm wall around the target, centred near the sky height
                double wallR = Math.max(c.radius, 11.0 * c.k + 8.0);
                double mid = c.sky + 0.9 * c.k;
                // Puff size scale: 1 for k = 1, 1.5 for k = 2.
                float grow = (float) (0.5 + 0.5 * c.k);
                for (int i = 0; i < 90; i++) {       // wall puffs
                    double ang = Math.PI * 2 * Bolt42.hash01(c.seed, i, 21) + spin * 0.7;
                    // Wall puffs lie between 1 and 1.5 times wallR.
                    double rad = wallR * (1.0 + 0.5 * Bolt42.hash01(c.seed, i, 22));
                    double y = mid + (Bolt42.hash01(c.seed, i, 23) - 0.5)
                        * (18.0 + 6.0 * c.k);
                    float size = (6f + 6f * Bolt42.hash01(c.seed, i, 24))
                        * grow;
                    puff(smoke, m, v, c.cx + Math.cos(ang) * rad, y,
                        c.cz + Math.sin(ang) * rad, size,
                        (i % 5) == 0 ? CLOUD : (i % 5) == 1 ? CLOUD_DARK : STORM_BLACK,
                        0.85f * k);
                }
                for (int i = 0; i < 50; i++) {       // storm floor below the sky height
                    double ang = Math.PI * 2 * Bolt42.hash01(c.seed, i, 31) + spin * 0.4;
                    // Floor puffs spread over 1.4 times the wall radius, centred 14 + 4k blocks
                    // below the sky height.
                    double rad = wallR * 1.4 * Math.sqrt(Bolt42.hash01(c.seed, i, 32));
                    double y = c.sky - (14.0 + 4.0 * c.k)
                        + (Bolt42.hash01(c.seed, i, 33) - 0.5) * 4.0;
                    float size = (7f + 5f * Bolt42.hash01(c.seed, i, 34))
                        * grow;
                    puff(smoke, m, v, c.cx + Math.cos(ang) * rad, y,
                        c.cz + Math.sin(ang) * rad, size,
                        (i % 4) == 0 ? CLOUD_DARK : STORM_BLACK, 0.8f * k);
                }
                stormSkyFrames++;
            } else {
                for (int i = 0; i < 40; i++) {
                    double ang = Math.PI * 2 * Bolt42.hash01(c.seed, i, 21) + spin * 0.7;
                    double spread = c.radius * (0.95 + 0.45         // outer ring
                        * Bolt42.hash01(c.seed, i, 22));
                    double y = c.cy - 9.0                // below the cloud
                        + (Bolt42.hash01(c.seed, i, 23) - 0.5) * 16.0;
                    float size = 5.0f
                        + 4.0f * Bolt42.hash01(c.seed, i, 24);
                    Bolt42.glow(smoke, m, v, c.cx + Math.cos(ang) * spread, y,
                        c.cz + Math.sin(ang) * spread, size,
                        (i % 2) == 0 ? CLOUD_DARK : CLOUD,
                        0.7f * k);
                }
            }
            for (int i = 0; i < 18; i++) {            // dark ring on top
                double ang = Math.PI * 2 * i / 18 + spin * 0.5;
                double rad = c.radius * (0.3 + 0.7
                    * Bolt42.hash01(c.seed, i, 7));
                Bolt42.glow(smoke, m, v, c.cx + Math.cos(ang) * rad,
                    c.cy + 4.5, c.cz + Math.sin(ang) * rad, 8f,
                    CLOUD_DARK, 0.6f * k);
            }
            cloudFrames++;
        }
        // smoke rings also in the smoke plane (they ARE smoke)
        for (Ring r : RINGS) {
            if (r.smoke) drawRing(smoke, m, r, now);
        }
    }

    /** Glow pass: cloud lightning, trails, sonic arcs, rings, domes,
     *  flashes, clap fans and ground arcs. */
    static void drawGlow(VertexConsumer vc, Matrix4f m,
        Bolt42.View v, double now, float partial, int tick) {
        // cloud lightning: a chance of a new bolt every other tick
        for (Clouds c : CLOUDS.values()) {
            // Ended clouds stop throwing bolts 20 units after end, while their puffs keep fading
            // until 60.
            if (!Double.isNaN(c.end) && now > c.end + 20) continue;
            // Bolts change only every other tick. A slot carries a bolt when its hash falls under
            // 0.42.
            int slot = tick / 2;                 // half-rate
            if (Bolt42.hash01(c.seed, slot, 11) < 0.42f) {
                long seed = c.seed + slot * 131L;
                Vec3 a = cloudPoint(c, seed, now);
                Vec3 b = cloudPoint(c, seed + 7, now);
                Bolt42.Shape s = Bolt42.arc(seed, a, b,
                    0.07f, 0.3, 3);
                Bolt42.draw(vc, m, v, s, 1f, 0.9f + 0.5f * Bolt42.hash01(seed, tick, 1), 1f, seed, tick);
                // glow at the bolt's midpoint
                Vec3 g = a.m_82549_(b).m_82490_(0.5);
                Bolt42.glow(vc, m, v, g.f_82479_, g.f_82480_, g.f_82481_, 7f,
                    FLASH, 0.22f);
            }
        }
        // trails: arc chains along each polyline
        Minecraft mc = Minecraft.m_91087_();
        int speedSegments = 0;
        for (Map.Entry<Integer, ArrayDeque<Vec3>> e : TRAILS.entrySet()) {
            ArrayDeque<Vec3> q = e.getValue();
            // At least two stored points are required. For entity trails the live body point is
            // added after this test, so a single stored point draws nothing.
            if (q.size() < 2) continue;
            boolean speed = e.getKey() < 0;       // hand speed trails
            Entity ent = mc.f_91073_ == null ? null
                : mc.f_91073_.m_6815_(e.getKey());
            List<Vec3> pts = new ArrayList<>(q);
            // entity trails end at the interpolated body centre
            if (ent != null && e.getKey() >= 0) {
                pts.add(ent.m_20318_(partial).m_82520_(0, ent.m_20206_() * 0.5, 0));
            }
            int n = pts.size();
            // new seed every other tick
            long seed = e.getKey() * 977L + (tick / 2) * 31L;
            float width = (e.getKey() < 0) ? 0.008f : 0.012f; // thinner for speed trails
            for (int i = 1; i < n; i++) {
                Vec3 a = pts.get(i - 1), b = pts.get(i);
                if (a.m_82557_(b) < 0.0025) continue; // skip tiny segments
                // n is at least 2 here, so there is no division by zero. The newest segment gets
                // full fade and the oldest 1/(n-1).
                float fade = (float) i / (n - 1);
                Bolt42.Shape s = Bolt42.arc(seed + i * 7L, a, b, width,
                    speed ? 0.3 : 0.55, 0);
                // brighter toward the head; speed trails dimmer
                Bolt42.draw(vc, m, v, s, 1f,
                    (0.35f + 0.65f * fade) * (0.8f + 0.4f
                    * Bolt42.hash01(seed, i, 9))
                    * (speed ? 0.45f : 1f), 1f, seed, tick);
                if (speed) speedSegments++;
            }
            trailFrames++;
        }
        lastSpeedSegments = speedSegments;
        maxSpeedSegments = Math.max(maxSpeedSegments, speedSegments);
        drawSonic(vc, m, v, now, tick);

        // glow-plane rings; smoke-plane rings are drawn in drawSmoke
        for (Ring r : RINGS) {
            if (!r.smoke) drawRing(vc, m, r, now);
        }
        // impact domes: arcs along the surface of a small sphere plus a
        // faint glow
        for (Dome dm : DOMES) {
            double age = now - dm.start;
            if (age < 0 || age > 8) continue;
            // Fade rises linearly over the first unit, then falls to zero at age 8; age 4.5 gives
            // 0.5.
            float fade = (float) (age < 1 ? age : 1 - (age - 1) / 7.0);
            double rad = dm.radius * (0.7 + 0.3 * Math.min(1.0, age / 3.0));
            // keep the dome well inside the distance to the camera
            double lens = Math.sqrt(
                (dm.at.f_82479_ - v.cx) * (dm.at.f_82479_ - v.cx)
                + (dm.at.f_82480_ - v.cy) * (dm.at.f_82480_ - v.cy)
                + (dm.at.f_82481_ - v.cz) * (dm.at.f_82481_ - v.cz));
            // Caps the radius at 30% of the camera distance: a dome 3 blocks away is limited to
            // 0.9.
            rad = Math.min(rad, 0.3 * lens);
            int slot = (int) Math.floor(age / 2.0);
            for (int i = 0; i < 9; i++) {
                long sd = dm.seed + i * 977L + slot * 131L;
                // 4 segments between two random directions on the sphere
                Vec3 a0 = Shazam42Fx.sphere(sd, 1.0).m_82541_();
                Vec3 b0 = Shazam42Fx.sphere(sd + 7L, 1.0).m_82541_();
                Vec3 prev = dm.at.m_82549_(a0.m_82490_(rad));
                for (int j = 1; j <= 4; j++) {
                    double u = j / 4.0;
                    // slerp-ish: lerp the directions, renormalize
                    Vec3 dirv = a0.m_82490_(1 - u).m_82549_(b0.m_82490_(u));
                    // Opposite directions make the blended vector vanish. That step is skipped,
                    // and the next segment starts from the last drawn point.
                    if (dirv.m_82556_() < 1e-4) continue;
                    Vec3 next = dm.at.m_82549_(dirv.m_82541_().m_82490_(rad));
                    Bolt42.Shape s = Bolt42.arc(sd + j, prev, next,
                        0.018f, 0.3, 0);
                    Bolt42.draw(vc, m, v, s, 1f, 0.9f * fade, 1f, sd, tick);
                    prev = next;
                }
            }
            Bolt42.glow(vc, m, v, dm.at.f_82479_, dm.at.f_82480_,
                dm.at.f_82481_, (float) rad * 1.15f, Bolt42.OUTER, 0.12f * fade);
            domeFrames++;
        }
        // flashes: white bloom, outer glow and a short vertical bolt
        for (Flash fl : FLASHES) {
            double t = now - fl.start;
            float k = (float) Math.max(0, 1 - t / fl.life);
            Bolt42.glow(vc, m, v, fl.at.f_82479_, fl.at.f_82480_ + 1.0,
                fl.at.f_82481_, 1.6f + 1.6f * k,
                Shazam42Fx.WHITE, 0.6f * k * fl.power);
            Bolt42.glow(vc, m, v, fl.at.f_82479_, fl.at.f_82480_ + 1.0,
                fl.at.f_82481_, 3.5f, Bolt42.OUTER, 0.3f * k * fl.power);
            long seed = fl.seed + (tick / 2) * 7L;
            Bolt42.Shape s = Bolt42.arc(seed,
                fl.at.m_82520_(0, -0.3, 0), fl.at.m_82520_(0, 2.6, 0),
                0.05f, 0.3, 2);
            Bolt42.draw(vc, m, v, s, 1f, 1.3f * k, 1f, seed, tick);
        }
        // clap fans: arcs along an advancing front and a glow at the front
        for (Fan fan : FANS) {
            double t = now - fan.start;
            float fade = (float) Math.max(0, 1 - t / 14.0);
            // the front advances to full length
            double front = Math.min(fan.length, fan.length * t / 7.0);
            Vec3 side = new Vec3(-fan.dir.f_82481_, 0, fan.dir.f_82479_);
            int slot = tick / 2;
            for (int i = 0; i < 10; i++) {
                long seed = fan.seed + i * 911L + slot * 13L;
                // Each arc starts up to 5 blocks behind the front, but never closer than 0.5 to
                // the origin.
                double d = Math.max(0.5, front - 5.0
                    * Bolt42.hash01(seed, 1, 1));
                // Spread widens with distance: about 0.56 at d = 0.5 and 4.0 at 30 blocks.
                double half = 3.5 * d / 30.0 + 0.5;   // cone spread
                double lat = (Bolt42.hash01(seed, 2, 2) * 2 - 1) * half;
                Vec3 a = fan.origin.m_82549_(fan.dir.m_82490_(d))
                    .m_82549_(side.m_82490_(lat)).m_82520_(0, 0.08, 0);
                Vec3 b = a.m_82549_(fan.dir.m_82490_(1.5 + 2.0
                    * Bolt42.hash01(seed, 3, 3)))
                    .m_82549_(side.m_82490_((Bolt42.hash01(seed, 4, 4) - 0.5) * 1.5));
                Bolt42.Shape s = Bolt42.arc(seed, a, b,
                    0.035f, 0.32, 1);
                Bolt42.draw(vc, m, v, s, 1f, 1.1f * fade, 1f, seed, tick);
            }
            Vec3 c = fan.origin.m_82549_(fan.dir.m_82490_(front))
                .m_82520_(0, 0.6, 0);
            Bolt42.glow(vc, m, v, c.f_82479_, c.f_82480_, c.f_82481_, 2.5f,
                Bolt42.OUTER, 0.25f * fade);
        }
        // ground arcs fanning out from each point
        for (GroundArcs g : ARCS) {
            double t = now - g.start;
            if (t < 0) continue;                  // not started yet
            float fade = (float) Math.max(0, 1 - t / g.life);
            int slot = tick / 2;
            for (int i = 0; i < g.count; i++) {
                long seed = g.seed + i * 1009L + slot * 17L;
                double ang = Bolt42.hash01(seed, 1, 1) * Math.PI * 2;
                double len = g.reach * (0.4 + 0.6
                    * Bolt42.hash01(seed, 2, 2));
                Vec3 a = g.at.m_82520_(Math.cos(ang) * 0.3, 0.05,
                    Math.sin(ang) * 0.3);
                Vec3 b = g.at.m_82520_(Math.cos(ang) * len,
                    0.05 + 0.15 * Bolt42.hash01(seed, 3, 3),
                    Math.sin(ang) * len);
                Bolt42.Shape s = Bolt42.arc(seed, a, b,
                    0.03f, 0.32, 1);
                Bolt42.draw(vc, m, v, s, 1f, 1.1f * fade, 1f, seed, tick);
            }
        }
    }

    /**
     * Picks a point within 80% of the cloud radius and within 1.5 blocks of its height, spread
     * evenly over the area. The same seed always gives the same point.
     */
    static Vec3 cloudPoint(Clouds c, long seed, double now) {
        double ang = Bolt42.hash01(seed, 1, 5) * Math.PI * 2;
        double rad = c.radius * 0.8
            * Math.sqrt(Bolt42.hash01(seed, 2, 5));
        return new Vec3(c.cx + Math.cos(ang) * rad,
            c.cy + (Bolt42.hash01(seed, 3, 5) - 0.5) * 3.0,
            c.cz + Math.sin(ang) * rad);
    }

    /**
     * Draws one ring growing from 0.3 blocks with a cubic ease-out, fading linearly to zero over
     * its life.
     */
    static void drawRing(VertexConsumer vc, Matrix4f m, Ring r, double now) {
        double t = now - r.start;
        // Rings queued with a later start are not drawn until that start.
        if (t < 0) return;
        float k = (float) Math.min(1.0, t / r.life);
        // k = 0.5 already gives 0.875, so most of the growth happens early.
        float grow = 1f - (1f - k) * (1f - k) * (1f - k); // cubic ease-out
        float alpha = (r.smoke ? 0.75f : 0.95f) * (1f - k);
        // Radius starts at 0.3 blocks. Thickness shrinks to 40% of thick, plus 0.05.
        Bolt42.ring(vc, m, r.at.f_82479_, r.at.f_82480_, r.at.f_82481_,
            0.3f + r.radius * grow, r.thick * (1f - 0.6f * k) + 0.05f,
            r.rgb, alpha);
    }
}
