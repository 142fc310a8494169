/*
 * Turns shots received from the server into client-side effects: onShot queues each shot with a
 * due time, and process, run from both the client tick and the level render event, fires due shots
 * through trigger. Firing a shot spawns a muzzle flash, sometimes smoke, a tracer, near and far
 * reports and a flyby check, then schedules an Impact at the time the tracer head reaches the
 * endpoint, which impact dispatches to block, body or ricochet effects. Effects live in capped
 * static lists: sparks and smoke age once per client tick, while flashes and tracers expire
 * against the tick clock from now. draw renders them camera-relative into an additive pass and an
 * on-top pass whose on-body sparks and stars must pass a facing and line-of-sight test. All effect
 * state is static and is cleared on a level change, on logout and after a render error.
 */
package dev.brivilia.lex40.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.config37.Config37;
import dev.brivilia.lex40.LexBallistics40;
import dev.brivilia.lex40.LexNet40;
import dev.brivilia.lex40.LexRegistry40;
import dev.brivilia.lex40.LexSoldier40;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client FX system. Shots received from the server are queued and, once due, spawn the tracer,
 * muzzle flash, muzzle smoke and shot sounds; impact effects (block dust and sparks, body hits,
 * ricochets) follow when the bullet reaches its endpoint.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class LexFx40 {
    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private LexFx40() {
    }

    // ---- limits -----------------------------------------------------------------------------------

    static final int MAX_TRACERS = 64;
    /**
     * Each pool list evicts its oldest entry when it reaches its cap, so a burst of fire replaces
     * old effects instead of growing without bound.
     */
    static final int MAX_SPARKS = 900;
    static final int MAX_FLASHES = 128;
    static final int MAX_SMOKE = 160;
    /**
     * onShot discards the oldest queued shot, without firing it, once this many are waiting.
     */
    static final int MAX_PENDING = 256;
    /**
     * play skips non-important sounds once this many of its own instances are playing, and skips
     * every sound at 16 above it.
     */
    static final int MAX_SOUNDS = 56;

    // ---- diagnostics counters ---------------------------------------------------------------------

    public static int shotsReceived;
    /**
     * Diagnostic counters are only incremented here and are not reset by clearAll.
     */
    public static int shotsTriggered;
    public static int tracersSpawned;
    public static long tracerQuads;
    public static int muzzleFlashes;

    public static long muzzleFlashQuads;
    public static int ricochetEffects;
    public static int sparksSpawned;

    public static long sparkQuads;
    public static int ricochetStreaks;
    public static int blockImpacts;
    public static int bodyImpacts;
    public static int soundsPlayed;
    public static int soundsSkipped;
    public static int flybys;
    public static int muzzleRecords;
    public static int muzzleFromModel;

    public static int muzzleFromServer;
    public static int drawFrames;
    public static int renderErrors;
    public static double ricochetMaxRadial;
    /**
     * Starting at 99 and -99 makes the first measured ricochet height replace both bounds.
     */
    public static double ricochetMinHeight = 99.0;
    public static double ricochetMaxHeight = -99.0;
    public static int ricochetsMeasured;
    /**
     * Rebuilt each time a ricochet's horizontal distance from its victim beats the previous
     * maximum.
     */
    public static volatile String worstRicochet = "-";
    public static long onBodyFlashFrames;
    public static int pistolShots;
    public static int sparkBursts;

    public static volatile Vec3 lastRicochet = Vec3.f_82478_;
    /**
     * Stays -1 until the first ricochet; both fields are rewritten on every ricochet, even when no
     * victim entity is found.
     */
    public static volatile int lastRicochetTarget = -1;

    static final float TRACER_SPEED = 18.0F; // blocks per client tick
    /**
     * Tracer streak length in blocks; pistol tracers use 0.7 of it, 2.52 blocks.
     */
    static final float TRACER_LEN = 3.6F;
    /**
     * Reflected streaks advance at this speed instead of TRACER_SPEED, both in draw and in
     * travelTicks, so they expire on their own timing.
     */
    static final float RICOCHET_SPEED = 6.0F;

    // ---- state ------------------------------------------------------------------------------------

    private record Pending(LexNet40.Shot shot, float due) {
    }

    /**
     * Kept in arrival order, not due order; process only inspects the head, so a shot queued
     * behind one with a later due time waits for it.
     */
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    private static final List<Tracer> TRACERS = new ArrayList<>();

    private static final List<Spark> SPARKS = new ArrayList<>();
    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final List<Smoke> SMOKES = new ArrayList<>();

    private static final List<Impact> IMPACTS = new ArrayList<>();
    /**
     * Last recorded muzzle per entity id, stamped with the render frame counter so trigger and
     * draw can judge freshness.
     */
    private static final Map<Integer, Muzzle> MUZZLES = new HashMap<>();
    /**
     * Only sounds started by play are tracked, so the cap counts this class's own sounds and
     * nothing else.
     */
    private static final List<SoundInstance> PLAYING = new ArrayList<>();
    private static final RandomSource RNG = RandomSource.m_216327_();

    /**
     * Compared by identity in process to detect a world switch, including a switch to or from no
     * level.
     */
    private static ClientLevel lastLevel;
    /**
     * Counts render frames, not ticks; muzzle freshness checks of 2 and 3 frames and the 600-frame
     * prune all use it.
     */
    private static long frame;
    /**
     * Starting far in the past lets the first flyby play without waiting out the 2.5-tick
     * throttle.
     */
    private static float lastFlybyTime = -100;

    /**
     * Counted even when dropped; with no level the shot is discarded instead of being queued.
     */
    public static void onShot(LexNet40.Shot s) {
        shotsReceived++;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (PENDING.size() >= MAX_PENDING) PENDING.pollFirst();
        // The shot's delay is divided by 50 to give ticks, so a delay of 100 becomes a due time 2
        // ticks after now.
        PENDING.add(new Pending(s, now(mc) + s.delay() / 50.0F));
    }

    /** Records an entity's muzzle position and direction, used as the tracer origin while fresh. */
    public static void recordMuzzle(int entity, double x, double y, double z, float dx, float dy,
                                    float dz) {
        // Reuses the entity's existing record, so a stream of records for one shooter allocates
        // once.
        Muzzle m = MUZZLES.computeIfAbsent(entity, k -> new Muzzle());
        // The direction is normalised; a length at or below 1e-5 falls back to (0, 0, 1) instead
        // of dividing by almost zero.
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        m.x = x;
        m.y = y;
        m.z = z;
        m.dx = l > 1.0e-5F ? dx / l : 0;
        m.dy = l > 1.0e-5F ? dy / l : 0;
        m.dz = l > 1.0e-5F ? dz / l : 1;
        m.frame = frame;
        muzzleRecords++;
    }

    // ---- scheduling -------------------------------------------------------------------------------

    static float now(Minecraft mc) {
        // Tick clock used for every due time and effect start: the level's counter modulo 100000
        // plus the client's fractional value, or 0 with no level. The wrap makes the clock jump
        // backwards, which the 20- and 40-tick guards elsewhere treat as a clock jump.
        return mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_() % 100000L + mc.m_91296_();
    }

    /**
     * Fires one shot at time t, which process has already clamped to no later than now, so a late
     * shot's effects start at their due time and appear part-way along.
     */
    private static void trigger(Minecraft mc, LexNet40.Shot s, float t) {
        shotsTriggered++;
        ClientLevel level = mc.f_91073_;
        Entity shooter = level.m_6815_(s.shooter());
        Vec3 start = new Vec3(s.sx(), s.sy(), s.sz());
        // ex, ey, ez are offsets from the server's start; end is fixed here, before start may be
        // moved to the model muzzle below, so the impact point always stays the server's.
        Vec3 end = start.m_82520_(s.ex(), s.ey(), s.ez());

        Muzzle mz = MUZZLES.get(s.shooter());
        // The model muzzle is used only if it was recorded within the last 3 render frames, the
        // shooter exists on this client, its y is above -1e6, and it lies within the 4.0 threshold
        // of the server's start point.
        boolean fromModel = mz != null && frame - mz.frame <= 3
                && shooter != null && mz.y > -1.0e6
                && new Vec3(mz.x, mz.y, mz.z).m_82557_(start) < 4.0;
        if (fromModel) {
            start = new Vec3(mz.x, mz.y, mz.z);
            muzzleFromModel++;
        } else {
            muzzleFromServer++;
        }

        // Gives the shooting soldier a recoil timestamp and a random side in the range -1 to 1.
        if (shooter instanceof LexSoldier40 soldier) {
            soldier.lastShotTime = t;
            soldier.recoilSide = RNG.m_188501_() * 2 - 1;
        }

        // weapon class drives flash size, tracer shape and sounds
        int weapon = s.weapon();
        // Weapon 3 is the pistol and 2 or any value above 3 is heavy; weapons 0 and 1 are neither,
        // with 0 getting its own flash colour and 1 the M4 sounds.
        boolean pistol = weapon == 3;
        boolean heavy = weapon == 2 || weapon > 3;
        if (pistol) pistolShots++;

        // muzzle flash
        Flash f = flash();
        f.kind = 0;
        // With -1, draw keeps the flash at its spawn point instead of following a later muzzle
        // record.
        f.entity = fromModel ? s.shooter() : -1;
        f.x = start.f_82479_;
        f.y = start.f_82480_;
        f.z = start.f_82481_;
        // Direction from the possibly-moved start to the server endpoint, shared by the flash,
        // smoke, tracer and impact.
        Vec3 dir = end.m_82546_(start).m_82541_();
        f.dx = (float) dir.f_82479_;
        f.dy = (float) dir.f_82480_;
        f.dz = (float) dir.f_82481_;
        f.t0 = t;
        // pistol flash is shorter and smaller
        f.life = pistol ? 0.65F : 0.8F;
        // Worked size: weapon 0 gives 0.19 times 0.8 to 1.2, 0.152 to 0.228; heavy weapon 2 gives
        // 0.16 times the same spread times 1.8, 0.23 to 0.35.
        f.size = (pistol ? 0.12F : weapon == 0 ? 0.19F : 0.16F)
                * (0.8F + RNG.m_188501_() * 0.4F) * (heavy ? 1.8F : 1.0F);
        f.rot = RNG.m_188501_() * (float) Math.PI * 2;
        f.r = 1.0F;
        f.g = weapon == 0 ? 0.72F : (pistol ? 0.84F : 0.8F);
        f.b = weapon == 0 ? 0.35F : (pistol ? 0.52F : 0.45F);
        muzzleFlashes++;

        // muzzle smoke puff, less often for pistols
        if (RNG.m_188501_() < (pistol ? 0.4F : 0.6F)) {
            Smoke sm = smoke();
            sm.x = start.f_82479_ + dir.f_82479_ * 0.15;
            sm.y = start.f_82480_ + dir.f_82480_ * 0.15;
            sm.z = start.f_82481_ + dir.f_82481_ * 0.15;
            sm.vx = dir.f_82479_ * 0.03 + (RNG.m_188500_() - 0.5) * 0.01;
            // The puff drifts forward only horizontally; its vertical speed is a fixed small rise
            // regardless of aim.
            sm.vy = 0.012;
            sm.vz = dir.f_82481_ * 0.03 + (RNG.m_188500_() - 0.5) * 0.01;
            // Lives 16 to 26 ticks, aged by clientTick.
            sm.life = 16 + RNG.m_188501_() * 10;
            sm.size = 0.07F;
            sm.grow = 0.018F;
            sm.r = sm.g = sm.b = 0.66F;
            sm.a = 0.2F;
        }

        // tracer from the muzzle out to the server's endpoint
        Tracer tr = tracer();
        tr.sx = start.f_82479_;
        tr.sy = start.f_82480_;
        tr.sz = start.f_82481_;
        tr.ex = end.f_82479_;
        tr.ey = end.f_82480_;
        tr.ez = end.f_82481_;
        tr.t0 = t;
        // heavy rounds get wider tracers; pistol a shorter, thinner one
        tr.len = pistol ? TRACER_LEN * 0.7F : TRACER_LEN;
        tr.width = heavy ? 0.10F : (pistol ? 0.036F : 0.05F);
        tr.r = 1.0F;
        tr.g = 0.82F;
        tr.b = 0.5F;
        // Trail is the glow strip's starting brightness; draw fades it to zero over 3.5 ticks.
        tr.trail = pistol ? 0.12F : 0.22F;
        tr.ricochet = false;
        tracersSpawned++;

        // sound: close vs far report
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Distance from the camera, not the player, picks which reports play.
        double d = cam.m_82554_(start);
        SoundEvent near = pistol ? LexRegistry40.PISTOL_FIRE
                : (weapon == 1 ? LexRegistry40.M4_FIRE : LexRegistry40.AK_FIRE);
        SoundEvent far = pistol ? LexRegistry40.PISTOL_FAR
                : (weapon == 1 ? LexRegistry40.M4_FAR : LexRegistry40.AK_FAR);
        // Heavy rounds are pitched down to 0.75, and every report varies by plus or minus 4
        // percent.
        float pitch = (heavy ? 0.75F : 1.0F) * (0.96F + RNG.m_188501_() * 0.08F);
        // near report within 72 blocks; far report beyond 18 blocks, always past 60 and
        // half the time in between
        if (d < 72.0) {
            play(mc, near, start, pistol ? 0.85F : (weapon == 1 ? 0.95F : 0.78F), pitch, true);
        }
        if (d > 18.0 && (d > 60.0 || RNG.m_188501_() < 0.5F)) {
            // Far volume grows with distance: at 43 blocks it is 0.35 + 25/50 = 0.85, capped at
            // 1.0 from about 50.5 blocks; it counts as important only beyond 60 blocks.
            play(mc, far, start, (float) Math.min(1.0, 0.35 + (d - 18.0) / 50.0), pitch, d > 60.0);
        }
        flyby(mc, start, end, t, s);

        // schedule impact effects at bullet arrival
        float travel = (float) (start.m_82554_(end) / TRACER_SPEED);
        IMPACTS.add(new Impact(s, end, dir, t + travel));
    }

    /**
     * Dispatches on the shot kind: 1 block hit, 2 body hit, 3 ricochet; for kinds 1 and 3 the
     * shot's n components serve as the surface normal and the outgoing direction respectively.
     */
    private static void impact(Minecraft mc, Impact im) {
        LexNet40.Shot s = im.shot();
        Vec3 at = im.at();
        Vec3 dir = im.dir();
        switch (s.kind()) {
            case 1 -> blockImpact(mc, at, new Vec3(s.nx(), s.ny(), s.nz()), s.state(), im.due());
            case 2 -> bodyImpact(mc, at, dir);
            case 3 -> ricochet(mc, at, dir, new Vec3(s.nx(), s.ny(), s.nz()), s.target(), im.due());
            default -> {
            } // miss: tracer flies to endpoint, nothing else
        }
    }

    /**
     * in is the incoming bullet direction and out the reflected direction; t is the impact time
     * used for the star and streak.
     */
    private static void ricochet(Minecraft mc, Vec3 at, Vec3 in, Vec3 out, int target, float t) {
        ricochetEffects++;
        lastRicochet = at;
        lastRicochetTarget = target;
        // diagnostics: horizontal distance and height of the ricochet point relative to the victim
        Entity victim = mc.f_91073_.m_6815_(target);
        if (victim != null) {
            // Horizontal distance in the x–z plane between the strike point and the victim's
            // position.
            double radial = Math.sqrt((at.f_82479_ - victim.m_20185_()) * (at.f_82479_ - victim.m_20185_())
                    + (at.f_82481_ - victim.m_20189_()) * (at.f_82481_ - victim.m_20189_()));
            double h = at.f_82480_ - victim.m_20186_();
            if (radial > ricochetMaxRadial) {
                // Built before the maximum is updated, so it records the shot that just set the
                // new maximum.
                worstRicochet = "at=" + at + " victim=" + victim.m_20182_() + " id=" + target
                        + " type=" + victim.m_6095_().m_147048_()
                        + " t=" + t + " in=" + in
                        + " gameTime=" + mc.f_91073_.m_46467_();
            }
            ricochetMaxRadial = Math.max(ricochetMaxRadial, radial);
            ricochetMinHeight = Math.min(ricochetMinHeight, h);
            ricochetMaxHeight = Math.max(ricochetMaxHeight, h);
            ricochetsMeasured++;
        }
        // small orange strike, spark spray, an occasional reflected streak and a ricochet sound
        Vec3 n = out.m_82546_(in);
        n = n.m_82556_() < 1.0e-6 ? out : n.m_82541_();
        // The small lift keeps the star and sparks in front of the surface so the visibility ray
        // does not hit it.
        at = at.m_82549_(n.m_82490_(0.045)); // move slightly off the surface along the normal

        Flash star = flash();
        star.kind = 1;
        star.x = at.f_82479_;
        star.y = at.f_82480_;
        star.z = at.f_82481_;
        star.t0 = t;
        star.life = 2.0F + RNG.m_188501_();
        star.size = 0.12F + RNG.m_188501_() * 0.04F;
        star.rot = RNG.m_188501_() * 6.283F;
        star.r = 1.0F;
        star.g = 0.68F + RNG.m_188501_() * 0.12F;
        star.b = 0.16F + RNG.m_188501_() * 0.08F;
        star.onBody = true; // drawn in the on-top pass with its own visibility test
        star.nx = (float) n.f_82479_;
        star.ny = (float) n.f_82480_;
        star.nz = (float) n.f_82481_;

        // Four to seven sparks; every third aims along the normal, the rest along the reflection,
        // each jittered by Gaussian noise.
        int count = 4 + RNG.m_188503_(4);
        for (int i = 0; i < count; i++) {
            Vec3 v = (i % 3 == 2 ? n : out)
                    .m_82549_(new Vec3(RNG.m_188583_(), RNG.m_188583_(), RNG.m_188583_()).m_82490_(0.55))
                    .m_82541_();
            // A spark pointing almost sideways or into the surface, with a dot product below 0.1,
            // is pushed back out along the normal.
            if (v.m_82526_(n) < 0.1) v = v.m_82549_(n.m_82490_(0.6)).m_82541_();
            double speed = 0.05 + RNG.m_188500_() * 0.12;
            Spark sp = spark();
            // Previous position equals the spawn point so the first interpolated frame draws no
            // streak from the origin.
            sp.x = sp.px = at.f_82479_ + n.f_82479_ * 0.02;
            sp.y = sp.py = at.f_82480_ + n.f_82480_ * 0.02;
            sp.z = sp.pz = at.f_82481_ + n.f_82481_ * 0.02;
            sp.vx = v.f_82479_ * speed;
            sp.vy = v.f_82480_ * speed + 0.02;
            sp.vz = v.f_82481_ * speed;
            sp.life = 2.0F + RNG.m_188501_() * 2.8F;
            sp.width = 0.012F + RNG.m_188501_() * 0.008F;
            sp.hot = RNG.m_188501_() < 0.5F;
            sp.onBody = true;
            sp.nx = (float) n.f_82479_;
            sp.ny = (float) n.f_82480_;
            sp.nz = (float) n.f_82481_;
            sparksSpawned++;
        }
        // reflected fragment streak
        if (RNG.m_188501_() < 0.4F) {
            // A 40 percent chance of a short streak 1.2 to 2.6 times out's length along the
            // reflection, drawn at RICOCHET_SPEED with no glow trail.
            Vec3 end = at.m_82549_(out.m_82490_(1.2 + RNG.m_188500_() * 1.4));
            Tracer tr = tracer();
            tr.sx = at.f_82479_;
            tr.sy = at.f_82480_;
            tr.sz = at.f_82481_;
            tr.ex = end.f_82479_;
            tr.ey = end.f_82480_;
            tr.ez = end.f_82481_;
            tr.t0 = t;
            tr.len = 0.55F;
            tr.width = 0.018F;
            tr.r = 1.0F;
            tr.g = 0.8F;
            tr.b = 0.45F;
            tr.trail = 0.0F;
            tr.ricochet = true;
            ricochetStreaks++;
        }
        // Marked important so the ricochet sound can use the 16 extra slots above MAX_SOUNDS.
        play(mc, LexRegistry40.RICOCHET, at, 0.9F, 0.92F + RNG.m_188501_() * 0.22F, true);
    }

    /**
     * Block hit: dust from the block, sparks and a hot point only on hard surfaces, then two
     * sounds.
     */
    private static void blockImpact(Minecraft mc, Vec3 at, Vec3 normal, int stateId, float t) {
        blockImpacts++;
        // pos comes from LexBallistics40.impactBlock; when the state decoded from the server id
        // fails the same test that makes dust return early, the client's block at pos is read
        // instead.
        BlockState bs = Block.m_49803_(stateId);
        BlockPos pos = LexBallistics40.impactBlock(at, normal);
        if (bs.m_60795_()) {
            bs = mc.f_91073_.m_8055_(pos);
        }
        dust(mc, at, normal, bs, pos, 1.0F);

        SoundType st = bs.m_60827_();
        // Thirteen sound types count as hard; membership decides the sparks, the hot-point flash
        // and the higher pitch.
        boolean hard = st == SoundType.f_56742_ || st == SoundType.f_56743_
                || st == SoundType.f_154677_ || st == SoundType.f_154678_
                || st == SoundType.f_154680_ || st == SoundType.f_56721_
                || st == SoundType.f_154663_ || st == SoundType.f_56749_
                || st == SoundType.f_56725_ || st == SoundType.f_56728_
                || st == SoundType.f_56762_ || st == SoundType.f_154659_
                || st == SoundType.f_154660_;
        if (hard) {
            // hot sparks off hard surfaces
            int n = 2 + RNG.m_188503_(3);
            for (int i = 0; i < n; i++) {
                Vec3 v = normal.m_82549_(new Vec3(RNG.m_188583_(), RNG.m_188583_(), RNG.m_188583_()).m_82490_(0.6)).m_82541_();
                double speed = 0.07 + RNG.m_188500_() * 0.15;
                Spark sp = spark();
                sp.x = sp.px = at.f_82479_;
                sp.y = sp.py = at.f_82480_;
                sp.z = sp.pz = at.f_82481_;
                sp.vx = v.f_82479_ * speed;
                sp.vy = v.f_82480_ * speed + 0.04;
                sp.vz = v.f_82481_ * speed;
                sp.life = 2.0F + RNG.m_188501_() * 2.5F;
                sp.width = 0.012F + RNG.m_188501_() * 0.008F;
                sp.hot = true;
                sparksSpawned++;
            }
            // tiny hot point at the strike
            Flash fl = flash();
            // Kind 2 is drawn in draw's else branch as a small shrinking glow.
            fl.kind = 2;
            fl.x = at.f_82479_ + normal.f_82479_ * 0.05;
            fl.y = at.f_82480_ + normal.f_82480_ * 0.05;
            fl.z = at.f_82481_ + normal.f_82481_ * 0.05;
            fl.t0 = t;
            fl.life = 1.2F;
            fl.size = 0.11F;
            fl.r = 1.0F;
            fl.g = 0.7F;
            fl.b = 0.35F;
        }
        float pitch;
        if (hard) {
            pitch = 1.12F;
        } else if (st == SoundType.f_56736_ || st == SoundType.f_243772_
                || st == SoundType.f_271497_ || st == SoundType.f_244244_) {
            pitch = 0.88F;
        } else {
            pitch = 0.95F;
        }
        // Example: a hard surface gives 1.12 times 0.92 to 1.08, about 1.03 to 1.21; the block's
        // own sound follows at 0.35 volume, neither marked important.
        play(mc, LexRegistry40.IMPACT, at, 0.8F, pitch * (0.92F + RNG.m_188501_() * 0.16F), false);
        play(mc, st.m_56778_(), at, 0.35F, st.m_56774_() * 0.9F, false);
    }

    /** Spawns a burst of hot sparks thrown out along the given normal. */
    public static void sparkBurst(Vec3 at, Vec3 normal, int n) {
        // Counted even when n is zero or negative, in which case no sparks are made.
        sparkBursts++;
        for (int i = 0; i < n; i++) {
            Vec3 v = normal.m_82549_(new Vec3(RNG.m_188583_(), RNG.m_188583_(), RNG.m_188583_()).m_82490_(0.7)).m_82541_();
            double speed = 0.05 + RNG.m_188500_() * 0.1;
            Spark sp = spark();
            sp.x = sp.px = at.f_82479_;
            sp.y = sp.py = at.f_82480_;
            sp.z = sp.pz = at.f_82481_;
            sp.vx = v.f_82479_ * speed;
            // The absolute value sends every spark upward, even with a downward normal; onBody
            // stays false, so these draw in the world pass.
            sp.vy = Math.abs(v.f_82480_) * speed + 0.03;
            sp.vz = v.f_82481_ * speed;
            sp.life = 2.0F + RNG.m_188501_() * 2.0F;
            sp.width = 0.01F + RNG.m_188501_() * 0.006F;
            sp.hot = true;
            sparksSpawned++;
        }
    }

    /**
     * strength scales the crumb count; the only call here passes 1.0.
     */
    private static void dust(Minecraft mc, Vec3 at, Vec3 normal, BlockState bs, BlockPos pos, float strength) {
        // The same state test that blockImpact uses to fall back to the world block ends the
        // effect here.
        if (bs.m_60795_()) return;
        // block crumbs thrown out along the normal with some spread
        int chunks = Math.round((5 + RNG.m_188503_(5)) * strength);
        for (int i = 0; i < chunks; i++) {
            // Each crumb flies along the jittered normal at 0.12 to 0.30 blocks per tick plus 0.08
            // upward.
            Vec3 v = normal.m_82549_(new Vec3(RNG.m_188583_(), RNG.m_188583_(), RNG.m_188583_()).m_82490_(0.5)).m_82541_()
                    .m_82490_(0.12 + RNG.m_188500_() * 0.18);
            mc.f_91073_.m_7106_(
                    new BlockParticleOption(ParticleTypes.f_123794_, bs).setPos(pos),
                    at.f_82479_, at.f_82480_, at.f_82481_, v.f_82479_, v.f_82480_ + 0.08, v.f_82481_);
        }
        // dust puffs tinted by the block's map colour
        int col = bs.m_284242_(mc.f_91073_, pos).f_283871_;
        // The colour is a packed 0xRRGGBB int split into channels of 0 to 1.
        float r = ((col >> 16) & 0xff) / 255.0F;
        float g = ((col >> 8) & 0xff) / 255.0F;
        float b = (col & 0xff) / 255.0F;
        int puffs = strength >= 1.0F ? 3 : 2;
        for (int i = 0; i < puffs; i++) {
            Smoke sm = smoke();
            sm.x = at.f_82479_ + normal.f_82479_ * 0.06;
            sm.y = at.f_82480_ + normal.f_82480_ * 0.06;
            sm.z = at.f_82481_ + normal.f_82481_ * 0.06;
            Vec3 v = normal.m_82490_(0.03 + RNG.m_188500_() * 0.04)
                    .m_82520_((RNG.m_188500_() - 0.5) * 0.03, 0.01, (RNG.m_188500_() - 0.5) * 0.03);
            sm.vx = v.f_82479_;
            sm.vy = v.f_82480_;
            sm.vz = v.f_82481_;
            sm.life = 12 + RNG.m_188501_() * 10;
            sm.size = 0.1F;
            sm.grow = 0.026F;
            // Channels are blended toward grey so the tint stays between 0.35 and 0.95; a pure
            // black colour still gives visible grey puffs.
            sm.r = 0.35F + r * 0.60F;
            sm.g = 0.35F + g * 0.60F;
            sm.b = 0.35F + b * 0.60F;
            sm.a = 0.55F;
        }
    }

    private static void bodyImpact(Minecraft mc, Vec3 at, Vec3 dir) {
        bodyImpacts++;
        // red or grey dust depending on the gore setting
        boolean gore = true;
        try {
            // When Config37.cutGore() returns true, or throws anything at all, the dust is red;
            // only a false result gives grey.
            gore = Config37.cutGore();
        } catch (Throwable ignored) {
        }
        Vector3f color = gore ? new Vector3f(0.45F, 0.03F, 0.03F) : new Vector3f(0.35F, 0.33F, 0.3F);
        for (int i = 0; i < 6; i++) {
            // Six particles thrown back against the bullet at 0.12, with horizontal Gaussian
            // jitter and only non-negative vertical jitter.
            Vec3 v = dir.m_82490_(-0.12).m_82520_(RNG.m_188583_() * 0.05, RNG.m_188500_() * 0.06, RNG.m_188583_() * 0.05);
            mc.f_91073_.m_7106_(
                    new DustParticleOptions(color, 0.9F),
                    at.f_82479_, at.f_82480_, at.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
        }
        play(mc, LexRegistry40.BODY, at, 0.9F, 0.9F + RNG.m_188501_() * 0.2F, false);
    }

    /** Whiz: only when the bullet's path passes near the camera, at most once per 2.5 ticks. */
    private static void flyby(Minecraft mc, Vec3 a, Vec3 b, float t, LexNet40.Shot s) {
        // Skipped when there is no camera entity or when that entity fired the shot.
        Entity camEntity = mc.m_91288_();
        if (camEntity == null || camEntity.m_19879_() == s.shooter()) return;
        if (t - lastFlybyTime < 2.5F) return;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        Vec3 d = b.m_82546_(a);
        double len2 = d.m_82556_();
        // A path shorter than one block never plays a flyby.
        if (len2 < 1.0) return;
        // k is the fraction along a-to-b of the point closest to the camera; only 15 to 98 percent
        // counts, so no whiz plays beside the muzzle or at the impact.
        double k = cam.m_82546_(a).m_82526_(d) / len2;
        if (k < 0.15 || k > 0.98) return;
        Vec3 p = a.m_82549_(d.m_82490_(k));
        double dist = p.m_82554_(cam);
        // The closest approach must be 0.25 to 3.2 blocks; volume falls from 0.9375 at 0.25 to 0.2
        // at 3.2.
        if (dist > 3.2 || dist < 0.25) return;
        lastFlybyTime = t;
        flybys++;
        play(mc, LexRegistry40.FLYBY, p, (float) (1.0 - dist / 4.0),
                0.9F + RNG.m_188501_() * 0.25F, false);
    }

    private static void play(Minecraft mc, SoundEvent e, Vec3 at, float volume, float pitch, boolean important) {
        // A null event or a volume of 0.01 or less plays nothing and is not counted as skipped.
        if (e == null || volume <= 0.01F) return;
        // Instances for which the sound manager's m_120403_ returns false are dropped before the
        // cap is checked.
        PLAYING.removeIf(inst -> !mc.m_91106_().m_120403_(inst));
        // Non-important sounds stop at 56 tracked instances; important ones may go up to 71 more
        // before also being skipped.
        if ((PLAYING.size() >= MAX_SOUNDS && !important) || PLAYING.size() >= MAX_SOUNDS + 16) {
            soundsSkipped++;
            return;
        }
        // Each instance gets its own random source seeded from RNG.
        SimpleSoundInstance si = new SimpleSoundInstance(e, SoundSource.HOSTILE, volume, pitch,
                RandomSource.m_216335_(RNG.m_188505_()), at.f_82479_, at.f_82480_, at.f_82481_);
        mc.m_91106_().m_120367_(si);
        PLAYING.add(si);
        soundsPlayed++;
    }

    // ---- effect pools -----------------------------------------------------------------------------

    private static Tracer tracer() {
        // Each pool allocates a new record per call, so every field a caller does not set stays at
        // zero or false, such as onBody, age and entity; the oldest entry, at index 0, is evicted
        // at the cap.
        if (TRACERS.size() >= MAX_TRACERS) TRACERS.remove(0);
        Tracer t = new Tracer();
        TRACERS.add(t);
        return t;
    }

    private static Spark spark() {
        if (SPARKS.size() >= MAX_SPARKS) SPARKS.remove(0);
        Spark s = new Spark();
        SPARKS.add(s);
        return s;
    }

    private static Flash flash() {
        if (FLASHES.size() >= MAX_FLASHES) FLASHES.remove(0);
        Flash f = new Flash();
        FLASHES.add(f);
        return f;
    }

    private static Smoke smoke() {
        if (SMOKES.size() >= MAX_SMOKE) SMOKES.remove(0);
        Smoke s = new Smoke();
        SMOKES.add(s);
        return s;
    }

    /**
     * Drops every queued and live effect, muzzle record and tracked sound; the counters, frame,
     * lastLevel and lastFlybyTime survive it.
     */
    private static void clearAll() {
        PENDING.clear();
        TRACERS.clear();
        SPARKS.clear();
        FLASHES.clear();
        SMOKES.clear();
        IMPACTS.clear();
        MUZZLES.clear();
        PLAYING.clear();
    }

    // ---- ticking ----------------------------------------------------------------------------------

    private static void process(Minecraft mc) {
        // Any change of level identity, including to or from no level, wipes state before anything
        // fires.
        if (mc.f_91073_ != lastLevel) {
            lastLevel = mc.f_91073_;
            clearAll(); // level changed: recorded muzzles would be stale cross-world
        }
        if (mc.f_91073_ == null) return;
        float t = now(mc);
        // trigger due shots; a due time 20 or more ticks ahead means the clock jumped,
        // so those fire immediately instead of waiting
        while (!PENDING.isEmpty()) {
            Pending p = PENDING.peekFirst();
            // Example with t = 100: due 103 waits; due 100 fires; due 130, 30 ahead, fires now
            // with time min(130, 100) = 100. The loop stops at the first waiting head.
            if (p.due() > t + 0.001F && p.due() - t < 20.0F) break;
            PENDING.pollFirst();
            trigger(mc, p.shot(), Math.min(p.due(), t));
        }
        // apply arrived impacts (guard against clock resets that would strand them)
        Iterator<Impact> it = IMPACTS.iterator();
        while (it.hasNext()) {
            Impact im = it.next();
            if (im.due() <= t || im.due() - t > 20.0F) {
                // impact never adds to IMPACTS, which removing through this iterator relies on.
                it.remove();
                impact(mc, im);
            }
        }
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the end phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // While paused nothing fires and nothing ages; the render path still calls process.
        if (mc.m_91104_()) return; // paused: neither schedule shots nor age effects
        process(mc);

        // sparks: gravity integration
        Iterator<Spark> it = SPARKS.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            // The previous position is saved before moving so drawSpark can interpolate between
            // ticks.
            s.px = s.x;
            s.py = s.y;
            s.pz = s.z;
            s.x += s.vx;
            s.y += s.vy;
            s.z += s.vz;
            s.vx *= 0.9;
            s.vz *= 0.9;
            // Horizontal drag 0.9 and gravity 0.045: an upward speed of 0.1 becomes 0.045 the next
            // tick.
            s.vy = s.vy * 0.9 - 0.045;
            s.age += 1;
            if (s.age >= s.life) it.remove();
        }
        // smoke: rise and expand
        Iterator<Smoke> smokeIt = SMOKES.iterator();
        while (smokeIt.hasNext()) {
            Smoke s = smokeIt.next();
            s.x += s.vx;
            s.y += s.vy;
            s.z += s.vz;
            s.vx *= 0.92;
            // Drag 0.92 with a small buoyant lift of 0.002 per tick.
            s.vy = s.vy * 0.92 + 0.002;
            s.vz *= 0.92;
            s.size += s.grow;
            // Growth decays geometrically, so total extra size approaches grow / 0.06; a muzzle
            // puff at 0.018 tends toward 0.07 + 0.3 if it lived long enough.
            s.grow *= 0.94F;
            s.age += 1;
            if (s.age >= s.life) smokeIt.remove();
        }
        // expire flashes and tracers by time, also those far in the future after a clock jump
        float t = now(mc);
        // Flashes outlive their life by 0.5 ticks and tracers their travel by 4 ticks; anything
        // more than 40 ticks in the future is treated as stranded by a clock jump.
        FLASHES.removeIf(f -> t - f.t0 > f.life + 0.5F || f.t0 - t > 40.0F);
        TRACERS.removeIf(tr -> tr.t0 - t > 40.0F || t - tr.t0 > travelTicks(tr) + 4.0F);

        // Muzzle records are pruned only once more than 256 exist, removing those unrefreshed for
        // over 600 render frames.
        if (MUZZLES.size() > 256) MUZZLES.entrySet().removeIf(entry -> frame - entry.getValue().frame > 600L);
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut e) {
        clearAll();
    }

    @SubscribeEvent
    public static void renderTick(TickEvent.RenderTickEvent e) {
        // Incremented once per rendered frame, at the start phase.
        if (e.phase == TickEvent.Phase.START) frame++;
    }

    // ---- rendering --------------------------------------------------------------------------------

    private static float travelTicks(Tracer tr) {
        // Ticks for the head to cover the whole segment: 36 blocks at 18 per tick take 2 ticks.
        double dx = tr.ex - tr.sx;
        double dy = tr.ey - tr.sy;
        double dz = tr.ez - tr.sz;
        return (float) (Math.sqrt(dx * dx + dy * dy + dz * dz) / (tr.ricochet ? RICOCHET_SPEED : TRACER_SPEED));
    }

    // draws after particles with Fabulous graphics, otherwise after weather
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws in exactly one stage per frame: after particles when m_91085_ is true, otherwise
        // after weather.
        boolean fabulous = Minecraft.m_91085_();
        if (event.getStage() != (fabulous ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
                : RenderLevelStageEvent.Stage.AFTER_WEATHER)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Running process here as well lets due shots fire at frame rate rather than only on
        // ticks.
        process(mc);
        if (TRACERS.isEmpty() && SPARKS.isEmpty() && FLASHES.isEmpty() && SMOKES.isEmpty()) return;
        try {
            draw(mc, event);
            drawFrames++;
        } catch (RuntimeException ex) {
            // finish the pending batch and drop all effects so the next frame starts clean
            renderErrors++;
            // A draw failure ends the buffer source's batch through m_109911_ and discards all
            // effects.
            mc.m_91269_().m_110104_().m_109911_();
            clearAll();
        }
    }

    private static void draw(Minecraft mc, RenderLevelStageEvent event) {
        // extra alpha for additive quads under Fabulous graphics
        LexDraw40.additiveAlpha = Minecraft.m_91085_() ? 0.08F : 0.0F;
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        float partial = event.getPartialTick();
        float t = now(mc);
        PoseStack ps = event.getPoseStack();
        // undo the current model-view matrix and apply the event's pose instead
        Matrix4f pose = new Matrix4f(RenderSystem.getModelViewMatrix()).invert().mul(ps.m_85850_().m_252922_());
        Matrix3f normal = ps.m_85850_().m_252943_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // One fx buffer carries smoke, tracers, world sparks and flashes, and is ended before the
        // on-top buffer starts.
        VertexConsumer vc = buffers.m_6299_(LexDraw40.fx());

        // Camera axes for every billboard; all positions below are camera-relative, which ribbon
        // depends on.
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();

        // smoke first
        for (Smoke s : SMOKES) {
            float life = (s.age + partial) / s.life;
            if (life >= 1.0F) continue;
            // Alpha ramps in until life reaches about 0.13, then falls linearly; at half life it
            // is half of a. Colours are premultiplied by alpha.
            float a = s.a * (1.0F - life) * Math.min(1.0F, life * 6.0F + 0.2F);
            // Position is extrapolated along the velocity by the partial tick rather than
            // interpolated from a previous position.
            float px = (float) (s.x + s.vx * partial - cam.f_82479_);
            float py = (float) (s.y + s.vy * partial - cam.f_82480_);
            float pz = (float) (s.z + s.vz * partial - cam.f_82481_);
            billboard(vc, pose, normal, left, up, px, py, pz, s.size + s.grow * partial,
                    s.age * 0.05F, LexDraw40.SMOKE, s.r * a, s.g * a, s.b * a, a);
        }

        // tracers
        for (Tracer tr : TRACERS) {
            float dt = t - tr.t0;
            // A tracer whose start lies in the future is skipped until then.
            if (dt < 0) continue;
            Vec3 a = new Vec3(tr.sx, tr.sy, tr.sz);
            Vec3 b = new Vec3(tr.ex, tr.ey, tr.ez);
            double total = a.m_82554_(b);
            if (total < 0.001) continue;
            Vec3 dir = b.m_82546_(a).m_82490_(1.0 / total);
            double speed = tr.ricochet ? RICOCHET_SPEED : TRACER_SPEED;
            // Example with total 36: at dt 1, head 18 and tail 14.4; at dt 2.1 the head is clamped
            // to 36 and the tail is 34.2; once the tail reaches 36 the streak stops drawing.
            double head = Math.min(total, dt * speed);
            double tail = Math.max(0, dt * speed - tr.len);
            if (tail < total) {
                Vec3 h = a.m_82549_(dir.m_82490_(head)).m_82546_(cam);
                Vec3 tl = a.m_82549_(dir.m_82490_(tail)).m_82546_(cam);
                // fade once the head has reached the endpoint
                float fade = head >= total ? (float) Math.max(0, 1.0 - (dt * speed - total) / tr.len) : 1.0F;
                // distance-scaled width so long-range tracers stay visible
                float w = tr.ricochet ? tr.width
                        : Math.max(tr.width, (float) h.m_82549_(tl).m_82490_(0.5).m_82553_() * 0.0024F);
                ribbon(vc, pose, normal, tl, h, w, LexDraw40.TRACER, tr.r * fade, tr.g * fade, tr.b * fade);
                tracerQuads++;
            }
            // The glow strip runs from the start to the head and fades out over 3.5 ticks;
            // reflected streaks have trail 0, so they never get one.
            float trailA = tr.trail * Math.max(0.0F, 1.0F - dt / 3.5F);
            if (trailA > 0.01F) {
                Vec3 h = a.m_82549_(dir.m_82490_(head)).m_82546_(cam);
                Vec3 s0 = a.m_82546_(cam);
                ribbon(vc, pose, normal, s0, h, tr.width * 0.45F, LexDraw40.GLOW_STRIP, trailA, trailA * 0.85F, trailA * 0.6F);
            }
        }

        // world sparks, impact flashes, muzzle flashes (additive pass)
        for (Spark s : SPARKS) if (!s.onBody) drawSpark(vc, pose, normal, cam, s, partial);
        for (Flash f : FLASHES) {
            float dt = t - f.t0;
            if (dt < 0 || dt > f.life) continue;
            // k falls linearly from 1 at spawn to 0 at end of life.
            float k = 1.0F - dt / f.life;
            if (f.kind == 0) {
                // muzzle: follow the latest recorded muzzle while it is fresh
                double x = f.x, y = f.y, z = f.z;
                float dx = f.dx, dy = f.dy, dz = f.dz;
                Muzzle m = f.entity >= 0 ? MUZZLES.get(f.entity) : null;
                // Only a record from the last 2 render frames is followed, one frame tighter than
                // trigger's test.
                if (m != null && frame - m.frame <= 2) {
                    x = m.x;
                    y = m.y;
                    z = m.z;
                    dx = m.dx;
                    dy = m.dy;
                    dz = m.dz;
                }
                float px = (float) (x - cam.f_82479_);
                float py = (float) (y - cam.f_82480_);
                float pz = (float) (z - cam.f_82481_);
                // The wide glow fades quadratically while the star, flame and core fade linearly,
                // so the glow dies first.
                float kk = k * k;
                // warm glow, star core, 3D flame body and a small hot point
                billboard(vc, pose, normal, left, up, px + dx * 0.08F, py + dy * 0.08F, pz + dz * 0.08F,
                        f.size * 2.4F, 0.0F, LexDraw40.GLOW, 0.50F * kk * f.r, 0.30F * kk * f.g, 0.12F * kk * f.b, 0);
                billboard(vc, pose, normal, left, up, px + dx * 0.05F, py + dy * 0.05F, pz + dz * 0.05F,
                        f.size * (0.8F + 0.4F * k), f.rot, LexDraw40.STAR,
                        1.4F * k * f.r, 1.25F * k * f.g, 1.0F * k * f.b, 0);
                // For a size of 0.19 at k = 1 the flame is 0.49 long with a half-width of 0.114.
                flame(vc, pose, normal, px, py, pz, dx, dy, dz, f.size * 2.6F * (0.7F + 0.3F * k),
                        f.size * 0.6F, f.rot, k * f.r, 0.85F * k * f.g, 0.5F * k * f.b);
                billboard(vc, pose, normal, left, up, px + dx * 0.04F, py + dy * 0.04F, pz + dz * 0.04F,
                        f.size * 0.45F, f.rot * 1.7F, LexDraw40.GLOW, k, k, 0.9F * k, 0);
                muzzleFlashQuads++;
            } else {
                float px = (float) (f.x - cam.f_82479_);
                float py = (float) (f.y - cam.f_82480_);
                float pz = (float) (f.z - cam.f_82481_);
                if (f.kind == 1) {
                    if (!f.onBody) drawStar(vc, pose, normal, left, up, px, py, pz, f, k);
                } else {
                    // block impact: small glow only
                    billboard(vc, pose, normal, left, up, px, py, pz, f.size * (0.6F + 0.4F * k), 0, LexDraw40.GLOW,
                            0.8F * k * f.r, 0.8F * k * f.g, 0.8F * k * f.b, 0);
                }
            }
        }
        // Ending the fx batch here flushes it before the on-top pass begins.
        buffers.m_109912_(LexDraw40.fx());

        // ---- on-body sparks and ricochet stars: drawn on top after a facing and line-of-sight check ----
        VertexConsumer top = buffers.m_6299_(LexDraw40.fxOnTop());
        for (Spark s : SPARKS) {
            if (!s.onBody) continue;
            if (onBodyVisible(mc, cam, s.x, s.y, s.z, s.nx, s.ny, s.nz)) drawSpark(top, pose, normal, cam, s, partial);
        }
        for (Flash f : FLASHES) {
            float dt = t - f.t0;
            if (f.kind != 1 || !f.onBody || dt < 0 || dt > f.life) continue;
            if (onBodyVisible(mc, cam, f.x, f.y, f.z, f.nx, f.ny, f.nz)) {
                drawStar(top, pose, normal, left, up, (float) (f.x - cam.f_82479_), (float) (f.y - cam.f_82480_),
                        (float) (f.z - cam.f_82481_), f, 1.0F - dt / f.life);
                onBodyFlashFrames++;
            }
        }
        buffers.m_109912_(LexDraw40.fxOnTop());
    }

    /**
     * True if the point (x,y,z) faces the camera along its normal and no block's visual shape
     * lies between the camera and a point just short of it.
     */
    private static boolean onBodyVisible(Minecraft mc, Vec3 cam, double x, double y, double z, float nx, float ny, float nz) {
        // The vector to the camera must point along the stored normal, or the point is on a face
        // turned away.
        double dx = cam.f_82479_ - x;
        double dy = cam.f_82480_ - y;
        double dz = cam.f_82481_ - z;
        if (dx * nx + dy * ny + dz * nz <= 0.0) return false;
        Vec3 p = new Vec3(x, y, z);
        Vec3 c = new Vec3(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        double d = c.m_82554_(p);
        // Within 0.4 blocks no ray is cast and the point counts as visible.
        if (d < 0.4) return true;
        // stop the ray 0.35 blocks before the point
        Vec3 stop = c.m_82549_(p.m_82546_(c).m_82490_((d - 0.35) / d));
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(c, stop,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.m_91288_()));
        // Visible only when the ray to the stop point hits no block's visual shape; fluids are
        // ignored.
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    private static void drawSpark(VertexConsumer vc, Matrix4f pose, Matrix3f normal, Vec3 cam, Spark s, float partial) {
        // Skipped once age plus partial reaches life.
        float life = (s.age + partial) / s.life;
        if (life >= 1.0F) return;
        double x = s.px + (s.x - s.px) * partial;
        double y = s.py + (s.y - s.py) * partial;
        double z = s.pz + (s.z - s.pz) * partial;
        Vec3 p = new Vec3(x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_);
        Vec3 v = new Vec3(s.vx, s.vy, s.vz);
        double sp = v.m_82553_();
        // The tail trails the head by the velocity times a factor from 1.1 up to a cap of 1.4:
        // speed 0.5 gives 1.2, while speed 0.1 would give 1.6 and is capped.
        Vec3 tail = p.m_82546_(v.m_82490_(Math.min(1.4, 0.05 / Math.max(sp, 0.001) + 1.1)));
        // spark cools and fades over its life
        float heat = s.hot ? 1.0F - life * 0.6F : 0.75F - life * 0.5F;
        float fade = (1.0F - life * life);
        float r = fade;
        float g = fade * (0.35F + 0.6F * heat);
        float b = fade * (0.08F + 0.6F * heat * heat);
        // Only on-body sparks widen with distance, at 0.0032 per block.
        float w = s.onBody ? Math.max(s.width, (float) p.m_82553_() * 0.0032F) : s.width;
        ribbon(vc, pose, normal, tail, p, w, LexDraw40.SPARK, r * 1.2F, g * 1.2F, b * 1.2F);
        sparkQuads++;
    }

    /** Ricochet star: orange bloom, two star layers and a small hot core */
    private static void drawStar(VertexConsumer vc, Matrix4f pose, Matrix3f normal, Vector3f left,
                                 Vector3f up, float px, float py, float pz, Flash f, float k) {
        // The exponent 1.2 makes the star fade slightly faster than linear.
        float kk = (float) Math.pow(k, 1.2);
        // grows with distance so it stays visible far away
        float dist = (float) Math.sqrt(px * px + py * py + pz * pz);
        // At 20 blocks the distance term gives 0.31, overriding a base size of 0.12 to 0.16.
        float size = Math.max(f.size, dist * 0.0155F) * (0.7F + 0.3F * k);
        // broad deep orange bloom
        billboard(vc, pose, normal, left, up, px, py, pz, size * 1.6F, 0, LexDraw40.GLOW,
                0.55F * kk, 0.30F * kk, 0.05F * kk, 0);
        // star rays
        billboard(vc, pose, normal, left, up, px, py, pz, size, f.rot, LexDraw40.HIT,
                kk * f.r, kk * f.g, kk * f.b, 0);
        // second, dimmer star layer
        billboard(vc, pose, normal, left, up, px, py, pz, size, f.rot, LexDraw40.HIT,
                0.6F * kk * f.r, 0.45F * kk * f.g, 0.20F * kk * f.b, 0);
        // small hot-white core
        billboard(vc, pose, normal, left, up, px, py, pz, size * 0.42F, 0, LexDraw40.GLOW,
                kk, 0.97F * kk, 0.85F * kk, 0);
    }

    /** A camera-facing quad with the given per-corner UVs */
    private static void billboard(VertexConsumer vc, Matrix4f pose, Matrix3f normal, Vector3f left,
                                  Vector3f up, float x, float y, float z, float size, float rot,
                                  float[] uv, float r, float g, float b, float a) {
        // Rotates the camera's left and up axes by rot within the view plane; each axis is scaled
        // by size, so the quad spans 2 × size on each side.
        float c = (float) Math.cos(rot) * size;
        float s = (float) Math.sin(rot) * size;
        float ax = left.x() * c + up.x() * s;
        float ay = left.y() * c + up.y() * s;
        float az = left.z() * c + up.z() * s;
        float bx = -left.x() * s + up.x() * c;
        float by = -left.y() * s + up.y() * c;
        float bz = -left.z() * s + up.z() * c;
        // uv holds u0, v0, u1, v1: the first corner takes u0 with v1, and opposite corners swap
        // both.
        LexDraw40.vertex(vc, pose, normal, x - ax - bx, y - ay - by, z - az - bz, uv[0], uv[3], r, g, b, a);
        LexDraw40.vertex(vc, pose, normal, x + ax - bx, y + ay - by, z + az - bz, uv[2], uv[3], r, g, b, a);
        LexDraw40.vertex(vc, pose, normal, x + ax + bx, y + ay + by, z + az + bz, uv[2], uv[1], r, g, b, a);
        LexDraw40.vertex(vc, pose, normal, x - ax + bx, y - ay + by, z - az + bz, uv[0], uv[1], r, g, b, a);
    }

    /** A camera-facing ribbon between two points */
    private static void ribbon(VertexConsumer vc, Matrix4f pose, Matrix3f normal, Vec3 a, Vec3 b,
                               float width, float[] uv, float r, float g, float bl) {
        // With the camera at the origin, the cross product of the segment and its midpoint is
        // perpendicular to both the segment and the line of sight, so the ribbon faces the viewer;
        // this needs camera-relative inputs.
        Vec3 d = b.m_82546_(a);
        Vec3 mid = a.m_82549_(b).m_82490_(0.5);
        Vec3 side = d.m_82537_(mid);
        double l = side.m_82553_();
        // A segment pointing straight at the camera has no side vector and draws nothing.
        if (l < 1.0e-6) return;
        side = side.m_82490_(width * 0.5 / l);
        LexDraw40.vertex(vc, pose, normal, (float) (a.f_82479_ - side.f_82479_), (float) (a.f_82480_ - side.f_82480_),
                (float) (a.f_82481_ - side.f_82481_), uv[0], uv[3], r, g, bl, 0);
        LexDraw40.vertex(vc, pose, normal, (float) (b.f_82479_ - side.f_82479_), (float) (b.f_82480_ - side.f_82480_),
                (float) (b.f_82481_ - side.f_82481_), uv[2], uv[3], r, g, bl, 0);
        LexDraw40.vertex(vc, pose, normal, (float) (b.f_82479_ + side.f_82479_), (float) (b.f_82480_ + side.f_82480_),
                (float) (b.f_82481_ + side.f_82481_), uv[2], uv[1], r, g, bl, 0);
        LexDraw40.vertex(vc, pose, normal, (float) (a.f_82479_ + side.f_82479_), (float) (a.f_82480_ + side.f_82480_),
                (float) (a.f_82481_ + side.f_82481_), uv[0], uv[1], r, g, bl, 0);
    }

    /** Two crossed planes along the muzzle direction, forming a 3D flame */
    private static void flame(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                              float x, float y, float z, float dx, float dy, float dz,
                              float len, float half, float rot, float r, float g, float b) {
        Vector3f d = new Vector3f(dx, dy, dz);
        // A helper up axis is chosen away from the muzzle direction, switching to x when the
        // direction is nearly vertical, so the cross product does not vanish.
        Vector3f u = Math.abs(dy) < 0.95F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        Vector3f s1 = new Vector3f(d).cross(u).normalize();
        Vector3f s2 = new Vector3f(d).cross(s1).normalize();
        // roll the plane pair around the direction by rot
        float c = (float) Math.cos(rot);
        float s = (float) Math.sin(rot);
        // a1 and a2 stay perpendicular after rolling by rot, giving two planes crossed at right
        // angles, each 2 × half wide.
        Vector3f a1 = new Vector3f(s1).mul(c).add(new Vector3f(s2).mul(s)).mul(half);
        Vector3f a2 = new Vector3f(s2).mul(c).sub(new Vector3f(s1).mul(s)).mul(half);
        float ex = x + dx * len;
        float ey = y + dy * len;
        float ez = z + dz * len;
        float[] uv = LexDraw40.FLAME;
        for (Vector3f a : new Vector3f[]{a1, a2}) {
            LexDraw40.vertex(vc, pose, normal, x - a.x, y - a.y, z - a.z, uv[0], uv[3], r, g, b, 0);
            LexDraw40.vertex(vc, pose, normal, ex - a.x, ey - a.y, ez - a.z, uv[2], uv[3], r, g, b, 0);
            LexDraw40.vertex(vc, pose, normal, ex + a.x, ey + a.y, ez + a.z, uv[2], uv[1], r, g, b, 0);
            LexDraw40.vertex(vc, pose, normal, x + a.x, y + a.y, z + a.z, uv[0], uv[1], r, g, b, 0);
        }
    }

    // ---- plain effect records ---------------------------------------------------------------------

    private static final class Tracer {
        /**
         * World-space start and end; t0 is on the now() clock, len the streak length and trail the
         * glow strip's starting brightness.
         */
        double sx, sy, sz, ex, ey, ez;
        float t0, len, width, r, g, b, trail;
        boolean ricochet;
    }

    private static final class Spark {
        /**
         * px, py, pz hold the previous tick's position for interpolation; age and life are in
         * ticks; the normal is only read when onBody is set.
         */
        double x, y, z, px, py, pz, vx, vy, vz;
        float age, life, width;
        boolean hot, onBody;
        float nx, ny, nz;
    }

    private static final class Flash {
        /**
         * 0 is a muzzle flash, 1 a ricochet star and 2 a block-impact glow; entity is -1 when the
         * flash follows no muzzle record.
         */
        int kind;
        int entity;
        double x, y, z;
        float dx, dy, dz; // muzzle direction
        float t0, life, size, rot, r, g, b;
        boolean onBody;
        float nx, ny, nz; // on-body world space normal
    }

    private static final class Smoke {
        /**
         * Velocity is applied per tick; age, life and the grow rate are in ticks.
         */
        double x, y, z, vx, vy, vz;
        float age, life, size, grow, r, g, b, a;
    }

    private static final class Muzzle {
        /**
         * frame is the render frame counter value at the last record.
         */
        double x, y, z;
        float dx, dy, dz;
        long frame;
    }

    /**
     * due is the arrival time on the now() clock; dir is the unit direction from the shot's start
     * to at.
     */
    private record Impact(LexNet40.Shot shot, Vec3 at, Vec3 dir, float due) {
    }
}
