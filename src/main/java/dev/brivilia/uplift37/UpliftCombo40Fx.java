/*
 * Draws the Uplift Combo's client-side effects from sounds, particles and Uplift37Fx rings.
 * tickSession is the per-frame entry: it reads the session's phase, clock and impact time, plays
 * the lift-off once, guarded by the session's chaseFx flag, and draws chase streaks and falling
 * smoke. windup, strike, groundHit and explosion are one-shot calls. Every entry first fetches the
 * client level and returns when there is none, and each effect that plays adds to a public static
 * counter, while the per-frame streams ask Uplift37Client.spend before drawing.
 */
package dev.brivilia.uplift37;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visuals of the Uplift Combo: the lift-off, the chase streaks, the
 * smoke of the falling target, the strike, the ground hit and the final explosion.
 */
public final class UpliftCombo40Fx {

    /** Counters of the effects played. */
    public static int takeoffs;
    public static int chaseParticles;
    public static int windups;
    public static int strikes;
    public static int smokeParticles;
    public static int groundHits;
    public static int craterParticles;
    public static int explosions;
    /** Particles spawned by the final explosions. */
    public static int fireballParticles;

    private UpliftCombo40Fx() {
    }

    /** Chase particles closer than this to the camera are skipped. */
    private static final double LENS_CLEAR = 4.5;

    // --- Per-frame: lift-off at 2s + the chase ------------------------------------

    static void tickSession(Uplift37Client.Session s, AbstractClientPlayer hero) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // -1 marks that no impact has been recorded; because the phase-2 test needs at least 2, no
        // chase effects play before then.
        float sinceImpact = s.impactAt >= 0 ? s.clock - s.impactAt : -1;

        // From 2 to 15 clock units after impact in phase 2, the lift-off fires on the first
        // qualifying frame only because chaseFx stays set, while streaks are attempted on every
        // frame of that window.
        if (s.phase == 2 && sinceImpact >= 2) {
            if (!s.chaseFx) {
                s.chaseFx = true;
                takeoff(level, hero);
            }
            if (sinceImpact <= 15.0f) {
                streaks(level, s, hero);
            }
        }

        // Smoke trail of the target while it falls, until it reaches the ground.
        if (s.phase == 7 && s.groundAt < 0) {
            // Both streams run on each frame of phase 7 until groundAt is set, each subject to its
            // own spend check.
            smoke(level, s);
            streaks(level, s, hero);
        }
    }

    private static void takeoff(ClientLevel level, AbstractClientPlayer hero) {
        Vec3 c = Uplift37Client.heroPosition(hero, 1.0f);
        level.m_7785_(c.f_82479_, c.f_82480_ + 1, c.f_82481_, Uplift37Fx.TAKEOFF, SoundSource.PLAYERS, 0.95f, 1.0f, false);
        level.m_7785_(c.f_82479_, c.f_82480_ + 1, c.f_82481_, Uplift37Fx.DIVE, SoundSource.PLAYERS, 0.7f, 1.15f, false);
        Uplift37Fx.ring(new Vec3(c.f_82479_, c.f_82480_ + 0.1, c.f_82481_), 2.4f, 0.0f, 10, 0.6f);
        RandomSource r = hero.m_217043_();
        // Twelve directions 30 degrees apart (PI/6), each nudged by up to 0.3 radians, start 0.4
        // from the centre and move outward at 0.18.
        for (int i = 0; i < 12; i++) {
            double a = i * (Math.PI / 6.0) + r.m_188500_() * 0.3;
            level.m_7106_(ParticleTypes.f_123796_, c.f_82479_ + Math.cos(a) * 0.4, c.f_82480_ + 0.1,
                    c.f_82481_ + Math.sin(a) * 0.4, Math.cos(a) * 0.18, 0.03, Math.sin(a) * 0.18);
        }
        takeoffs++;
    }

    /** Two particle streams trailing behind the hero while he moves. */
    private static void streaks(ClientLevel level, Uplift37Client.Session s, AbstractClientPlayer hero) {
        // If spend(4) refuses, this frame draws no streaks; 4 matches the particles this call
        // budgets.
        if (!Uplift37Client.spend(4)) {
            return;
        }
        Vec3 c = Uplift37Client.heroPosition(hero, 1.0f);
        // The per-frame movement comes from the smoothing steps while they are active, and
        // otherwise from the difference between two of the hero's position readings.
        double vx = s.smooth.active ? s.smooth.stepX : hero.m_20185_() - hero.f_19854_;
        double vy = s.smooth.active ? s.smooth.stepY : hero.m_20186_() - hero.f_19855_;
        double vz = s.smooth.active ? s.smooth.stepZ : hero.m_20189_() - hero.f_19856_;
        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // A step shorter than 0.2 draws nothing; a step of (0.3, 0.4, 0) has length 0.5 and
        // passes.
        if (speed < 0.2) {
            return;
        }
        RandomSource r = hero.m_217043_();
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        for (int i = 0; i < 2; i++) {
            // The two trail particles sit 0.3 and 0.8 steps behind the hero and 0.9 up, are
            // jittered by up to 0.15 on each axis, and drift backward at 4% of the step.
            double back = 0.3 + i * 0.5;
            double px = c.f_82479_ - vx * back + (r.m_188500_() - 0.5) * 0.3;
            double py = c.f_82480_ + 0.9 - vy * back + (r.m_188500_() - 0.5) * 0.3;
            double pz = c.f_82481_ - vz * back + (r.m_188500_() - 0.5) * 0.3;
            // Squared distances avoid a square root: 4.5 squared is 20.25, so trail particles
            // within 4.5 of the eye point are dropped.
            if (eye.m_82531_(px, py, pz) < LENS_CLEAR * LENS_CLEAR) {
                continue;
            }
            level.m_7106_(ParticleTypes.f_123796_, px, py, pz, -vx * 0.04, -vy * 0.04, -vz * 0.04);
        }
        for (int i = 0; i < 2; i++) {
            // The second pair is scattered in a box 1.4 wide and 1.8 tall around the hero, skipped
            // within 2.5 of the eye point (6.25 squared), and thrown backward at 35% of the step.
            double px = (r.m_188500_() - 0.5) * 1.4;
            double py = r.m_188500_() * 1.8;
            double pz = (r.m_188500_() - 0.5) * 1.4;
            if (eye.m_82531_(c.f_82479_ + px, c.f_82480_ + py, c.f_82481_ + pz) < 2.5 * 2.5) {
                continue;
            }
            level.m_7106_(ParticleTypes.f_123815_, c.f_82479_ + px, c.f_82480_ + py, c.f_82481_ + pz,
                    -vx * 0.35, -vy * 0.35, -vz * 0.35);
        }
        // Adds 4 for each call past the speed check, which is what both loops budget, and this
        // includes any particles the distance checks skipped.
        chaseParticles += 4;
    }

    /** Smoke left behind the falling target, plus one rising particle. */
    private static void smoke(ClientLevel level, Uplift37Client.Session s) {
        Entity t = s.target();
        if (t == null || !Uplift37Client.spend(3)) {
            return;
        }
        RandomSource r = level.m_213780_();
        double x = t.m_20185_();
        // 60% up the target's height.
        double y = t.m_20186_() + t.m_20206_() * 0.6;
        double z = t.m_20189_();
        // sp is the target's vertical step and is negative while it falls, so y - sp * k places
        // the two puffs above the centre on the path already travelled; with sp = -1 they sit 0.3
        // and 0.7 above.
        double sp = t.m_20186_() - t.f_19855_;
        for (int i = 0; i < 2; i++) {
            level.m_7106_(ParticleTypes.f_123755_,
                    x + (r.m_188500_() - 0.5) * t.m_20205_(), y - sp * (0.3 + i * 0.4),
                    z + (r.m_188500_() - 0.5) * t.m_20205_(), 0.0, 0.06, 0.0);
        }
        // The third particle rises at 0.2 with a small random sideways drift, making 3 per call to
        // match spend(3) and the counter.
        level.m_7106_(ParticleTypes.f_123744_, x, y, z, (r.m_188500_() - 0.5) * 0.1, 0.2, (r.m_188500_() - 0.5) * 0.1);
        smokeParticles += 3;
    }

    // --- One-shot events ------------------------------------------------------------

    /** Winding up: a charge sound and particles drawn in above the hero's head. */
    static void windup(Uplift37Client.Session s, AbstractClientPlayer hero) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        Vec3 c = Uplift37Client.heroPosition(hero, 1.0f);
        double y = c.f_82480_ + 2.0;
        level.m_7785_(c.f_82479_, y, c.f_82481_, Uplift37Fx.CHARGE, SoundSource.PLAYERS, 0.7f, 0.85f, false);
        RandomSource r = hero.m_217043_();
        // Ten particles sit on a circle of radius 0.9 to 1.5 around the hero, 2.3 up give or take
        // 0.3, with velocity pointing back toward the centre so they converge.
        for (int i = 0; i < 10; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            double d = 0.9 + r.m_188500_() * 0.6;
            level.m_7106_(ParticleTypes.f_123759_,
                    c.f_82479_ + Math.cos(a) * d, c.f_82480_ + 2.3 + (r.m_188500_() - 0.5) * 0.6,
                    c.f_82481_ + Math.sin(a) * d,
                    -Math.cos(a) * 0.08, 0.0, -Math.sin(a) * 0.08);
        }
        windups++;
    }

    /** The strike landing: sounds, shockwave rings and a burst at the hit point. */
    static void strike(Uplift37Client.Session s, Vec3 c) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, Uplift37Fx.SONIC, SoundSource.PLAYERS, 1.0f, 0.7f, false);
        level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, Uplift37Fx.THUD, SoundSource.PLAYERS, 0.7f, 0.9f, false);
        Uplift37Fx.ring(c, 3.6f, -0.4f, 11, 0.85f);
        Uplift37Fx.ring(c.m_82520_(0, 0.3, 0), 2.2f, -0.2f, 8, 0.5f);
        RandomSource r = level.m_213780_();
        // The vertical term r - 0.6 ranges from -0.48 to 0.32, which biases the 18-particle burst
        // downward, while x and z spread evenly up to 0.5 either way.
        for (int i = 0; i < 18; i++) {
            level.m_7106_(ParticleTypes.f_123797_, c.f_82479_, c.f_82480_, c.f_82481_,
                    (r.m_188500_() - 0.5) * 1.0, (r.m_188500_() - 0.6) * 0.8, (r.m_188500_() - 0.5) * 1.0);
        }
        for (int i = 0; i < 14; i++) {
            // Fourteen particles at equal steps of 2PI/14 on a 0.4 radius, each moving straight
            // outward at 0.25 and slightly down.
            double a = i * (Math.PI * 2 / 14);
            level.m_7106_(ParticleTypes.f_123759_, c.f_82479_ + Math.cos(a) * 0.4, c.f_82480_,
                    c.f_82481_ + Math.sin(a) * 0.4,
                    Math.cos(a) * 0.25, -0.05, Math.sin(a) * 0.25);
        }
        level.m_7106_(ParticleTypes.f_123747_, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0);
        strikes++;
    }

    /** The first visible, solid block at or up to three below the point; a fallback block otherwise. */
    private static BlockState groundBlock(ClientLevel level, Vec3 c) {
        // The scan starts 0.2 above the point before flooring, so a point at y 63.9 begins at
        // block 64 and one at 63.7 begins at 63; it then checks four blocks downward.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                Math.floor(c.f_82479_), Math.floor(c.f_82480_ + 0.2), Math.floor(c.f_82481_));
        for (int i = 0; i < 4; i++) {
            BlockState s = level.m_8055_(p);
            // A block is accepted only when all three tests pass, and the first match from the top
            // wins.
            if (!s.m_60795_() && s.m_60799_() != RenderShape.INVISIBLE
                    && !s.m_60812_(level, p).m_83281_()) {
                return s;
            }
            p.m_122173_(Direction.DOWN);
        }
        // Used when none of the four positions passes, so the dust particles always get a block
        // state.
        return Blocks.f_50493_.m_49966_();
    }

    /** The ground impact: sounds, crater rings, a dust cloud and a burst. */
    static void groundHit(Uplift37Client.Session s, Vec3 c) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, Uplift37Fx.THUD, SoundSource.PLAYERS, 1.0f, 0.6f, false);
        level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.45f, 0.7f, false);
        Uplift37Fx.ring(new Vec3(c.f_82479_, c.f_82480_ + 0.06, c.f_82481_), 5.2f, 0.0f, 15, 0.85f);
        Uplift37Fx.ring(new Vec3(c.f_82479_, c.f_82480_ + 0.12, c.f_82481_), 3.0f, 0.0f, 11, 0.5f);

        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, groundBlock(level, c));
        RandomSource r = level.m_213780_();
        for (int i = 0; i < 48; i++) {
            // 48 particles at even 7.5-degree steps, plus up to 0.2 radians of jitter, start 0.8
            // out and fly outward at 0.2 to 0.5 and upward at 0.2 to 0.55.
            double a = i * (Math.PI * 2 / 48) + r.m_188500_() * 0.2;
            double sp = 0.2 + r.m_188500_() * 0.3;
            level.m_7106_(dust, c.f_82479_ + Math.cos(a) * 0.8, c.f_82480_ + 0.1, c.f_82481_ + Math.sin(a) * 0.8,
                    Math.cos(a) * sp, 0.20 + r.m_188500_() * 0.35, Math.sin(a) * sp);
        }
        // 24 particles from a 0.8-wide square, 0.3 up, shoot upward at 0.5 to 1.0 with up to 0.25
        // sideways drift.
        for (int i = 0; i < 24; i++) {
            level.m_7106_(dust, c.f_82479_ + (r.m_188500_() - 0.5) * 0.8, c.f_82480_ + 0.3,
                    c.f_82481_ + (r.m_188500_() - 0.5) * 0.8,
                    (r.m_188500_() - 0.5) * 0.5, 0.5 + r.m_188500_() * 0.5, (r.m_188500_() - 0.5) * 0.5);
        }
        for (int i = 0; i < 20; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            double sp = 0.1 + r.m_188500_() * 0.15;
            level.m_7106_(ParticleTypes.f_123796_, c.f_82479_ + Math.cos(a) * 0.9, c.f_82480_ + 0.2,
                    c.f_82481_ + Math.sin(a) * 0.9,
                    Math.cos(a) * sp, 0.03, Math.sin(a) * sp);
        }
        level.m_7106_(ParticleTypes.f_123813_, c.f_82479_, c.f_82480_ + 0.4, c.f_82481_, 0, 0, 0);
        // 48 ring, 24 fountain and 20 scattered particles make 92; the single particle after the
        // loops is not counted.
        craterParticles += 92;
        groundHits++;
    }

    // --- The last moment: the explosion ----------------------------------------------

    /** The final explosion: shockwave rings, fireball billows, flames, smoke and rubble. */
    static void explosion(Uplift37Client.Session s, Vec3 c) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, Uplift37Fx.SONIC, SoundSource.PLAYERS, 1.0f, 0.5f, false);
        // Shockwave rings: two on the ground, one higher up and rising.
        Uplift37Fx.ring(new Vec3(c.f_82479_, c.f_82480_ - 0.35, c.f_82481_), 9.5f, 0.0f, 18, 0.9f);
        Uplift37Fx.ring(new Vec3(c.f_82479_, c.f_82480_ - 0.25, c.f_82481_), 6.0f, 0.3f, 14, 0.6f);
        Uplift37Fx.ring(c.m_82520_(0, 1.2, 0), 3.5f, 2.5f, 12, 0.45f);

        RandomSource r = level.m_213780_();
        level.m_7106_(ParticleTypes.f_123747_, c.f_82479_, c.f_82480_ + 0.8, c.f_82481_, 0, 0, 0);
        // The billows: thrown outward in all directions, mostly upward.
        for (int i = 0; i < 110; i++) {
            double theta = r.m_188500_() * Math.PI * 2;
            // phi runs from -0.075PI to 0.425PI, about -13.5 to 76.5 degrees of elevation, so most
            // billows head upward, and the extra 0.1 of vertical speed lifts the rest.
            double phi = (r.m_188500_() - 0.15) * Math.PI * 0.5;
            double sp = 0.12 + r.m_188500_() * 0.50;
            double rr = r.m_188500_() * 0.8;
            // Every third billow, where i is divisible by 3 (37 of the 110), uses the other
            // particle type.
            level.m_7106_(i % 3 == 0 ? ParticleTypes.f_175834_ : ParticleTypes.f_123744_,
                    c.f_82479_ + Math.cos(theta) * rr, c.f_82480_ + 0.4 + r.m_188500_() * 0.8,
                    c.f_82481_ + Math.sin(theta) * rr,
                    Math.cos(theta) * Math.cos(phi) * sp, Math.sin(phi) * sp + 0.1,
                    Math.sin(theta) * Math.cos(phi) * sp);
        }
        // The core: flames, a rising smoke column and a few long-range plumes.
        double hem = 0.5;
        for (int i = 0; i < 22; i++) {
            level.m_7106_(ParticleTypes.f_123756_, c.f_82479_ + (r.m_188500_() - 0.5) * 1.2, c.f_82480_ + 0.4,
                    c.f_82481_ + (r.m_188500_() - 0.5) * 1.2, 0, 0, 0);
        }
        // Thirty smoke particles fill a column 2.4 wide, from 0.5 to 3.0 above the centre, and
        // rise at 0.10 to 0.22.
        for (int i = 0; i < 30; i++) {
            level.m_7106_(ParticleTypes.f_123755_, c.f_82479_ + (r.m_188500_() - 0.5) * 2.4,
                    c.f_82480_ + 0.5 + r.m_188500_() * 2.5, c.f_82481_ + (r.m_188500_() - 0.5) * 2.4,
                    (r.m_188500_() - 0.5) * 0.12, 0.10 + r.m_188500_() * 0.12, (r.m_188500_() - 0.5) * 0.12);
        }
        // With hem at 0.5, the five plumes spread over 1.4, that is 0.7 either side of the centre,
        // and rise slowly at 0.06 to 0.09.
        for (int i = 0; i < 5; i++) {
            level.m_6485_(ParticleTypes.f_123777_, true,
                    c.f_82479_ + (r.m_188500_() - 0.5) * hem * 2.8, c.f_82480_ + 0.3,
                    c.f_82481_ + (r.m_188500_() - 0.5) * hem * 2.8,
                    0, 0.06 + r.m_188500_() * 0.03, 0);
        }
        // The rubble: pieces of the ground block thrown up and outward.
        BlockParticleOption fall = new BlockParticleOption(ParticleTypes.f_123794_,
                groundBlock(level, c.m_82520_(0, -0.5, 0)));
        // The rubble block is looked up half a block below the centre so the scan starts nearer
        // the ground under the blast; the 40 pieces fly outward at 0.25 to 0.7 and up at 0.45 to
        // 1.05.
        for (int i = 0; i < 40; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            double sp = 0.25 + r.m_188500_() * 0.45;
            level.m_7106_(fall, c.f_82479_, c.f_82480_ + 0.2, c.f_82481_,
                    Math.cos(a) * sp, 0.45 + r.m_188500_() * 0.6, Math.sin(a) * sp);
        }
        // 110 billows, 22 flames, 30 smoke, 5 plumes and 40 rubble make 207, and the single core
        // particle makes 208.
        fireballParticles += 208;
        explosions++;
    }
}
