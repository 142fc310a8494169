package dev.brivilia.finisher40.client;

import dev.brivilia.finisher40.Finisher40;
import dev.brivilia.finisher40.Finisher40Net;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The client-side effects of the finisher. Reacts to {@link Finisher40Net.Fx}
 * packets and spawns the burst chunks, lingering embers, flashes, scorch holes
 * and smolder smoke.
 *
 * <p>The per-tick spawns are budgeted ({@link #PARTICLE_BUDGET} particles per
 * client tick) and counted in the public counters below.
 */
public final class Finisher40Fx {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private Finisher40Fx() {}

    /* #region audio events */
    static final SoundEvent SONIC = SoundEvent.m_262824_(new ResourceLocation("brivilia", "punch_sonic24"));
    static final SoundEvent CHARGE = SoundEvent.m_262824_(new ResourceLocation("brivilia", "hero_charge21"));
    static final SoundEvent BLAST_START = SoundEvent.m_262824_(new ResourceLocation("brivilia", "heat_blast_start"));
    static final SoundEvent HEAT_START = SoundEvent.m_262824_(new ResourceLocation("brivilia", "heat_start"));
    static final SoundEvent TAKEOFF = SoundEvent.m_262824_(new ResourceLocation("brivilia", "hero_takeoff20"));
    static final SoundEvent DIVE = SoundEvent.m_262824_(new ResourceLocation("brivilia", "hero_dive23"));
    static final SoundEvent THUD = SoundEvent.m_262824_(new ResourceLocation("brivilia", "hero_landing20"));
    static final SoundEvent BEAM_LOOP = SoundEvent.m_262824_(new ResourceLocation("brivilia", "heat_blast_loop"));
    /* #endregion */

    /** Particles the budgeted spawns may spend per client tick. */
    private static final int PARTICLE_BUDGET = 40;

    /** Headless entities → the game tick their entry expires (cleanup backstop). */
    private static final Int2LongOpenHashMap HEADLESS = new Int2LongOpenHashMap();
    /** Entities wearing a scorch hole. */
    private static final Int2ObjectOpenHashMap<Hole> HOLES = new Int2ObjectOpenHashMap<>();
    /** Smoldering victims → smoke-until tick. */
    private static final Int2LongOpenHashMap SMOLDER = new Int2LongOpenHashMap();

    /** Flying head chunks. */
    static final List<Chunk> CHUNKS = new ArrayList<>();
    /** Lingering embers — bursts, beam drift, burn and the smolder wisps. */
    static final List<Ember> EMBERS = new ArrayList<>();
    /** Hit flashes. */
    static final List<Flash> FLASHES = new ArrayList<>();

    /** Per-client-tick particle spend; refilled by {@link #beginTick}. */
    private static int budget;

    /** Drops all effect state. */
    static void clear() {
        // The counters and the budget are left as they are.
        HEADLESS.clear();
        HOLES.clear();
        SMOLDER.clear();
        CHUNKS.clear();
        EMBERS.clear();
        FLASHES.clear();
    }

    /** Is {@code id} currently headless (chunks flying instead of a head)? */
    static boolean headless(int id) {
        // The emptiness test skips the hash lookup in the common case where nothing is tracked.
        return !HEADLESS.isEmpty() && HEADLESS.containsKey(id);
    }

    /** Is {@code id} currently tracked by the fx layer (headless/holed/smoldering)? */
    static boolean tracked(int id) {
        return headless(id) || (!HOLES.isEmpty() && HOLES.containsKey(id))
            || (!SMOLDER.isEmpty() && SMOLDER.containsKey(id));
    }

    /**
     * Hole heat at {@code partial}: ramps up as the hole opens and cools over
     * 60 ticks once cooling starts. Negative = no hole.
     */
    static float holeGlow(int id, float partial) {
        Hole h = HOLES.get(id);
        if (h == null) {
            return -1f;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return -1f;
        }
        double now = (double) mc.f_91073_.m_46467_() + partial;
        double age = now - h.start;
        // A hole whose start lies ahead reads as absent (−1) until game time plus partial reaches
        // it.
        if (age < 0) {
            return -1f;
        }
        // Before cooling the heat stays 1. Once coolAt is set it falls through smooth over 60
        // ticks of (now − coolAt). The opening ramp uses age / 1.5, so a new hole reaches full
        // heat within about a tick and a half. The product is clamped to 0..1.
        double hot = h.coolAt < 0 ? 1.0 : 1.0 - Finisher40.smooth((now - h.coolAt) / 60.0);
        return (float) Math.max(0.0, Math.min(1.0, hot * Finisher40.smooth(age / 1.5)));
    }

    /** Is the hole on {@code id} marked front-only? */
    static boolean holeFrontOnly(int id) {
        Hole h = HOLES.get(id);
        return h != null && h.frontOnly;
    }

    /** Spend {@code n} particles against the budget; false = over budget (dropped). */
    private static boolean spend(int n) {
        // A refused request counts as one skip however many particles it asked for, and takes
        // nothing from the budget.
        if (budget < n) {
            particlesSkipped++;
            return false;
        }
        budget -= n;
        return true;
    }

    private static void sound(ClientLevel level, double x, double y, double z,
                              SoundEvent e, float volume, float pitch) {
        level.m_7785_(x, y, z, e, SoundSource.PLAYERS, volume, pitch, false);
        sounds++;
    }

    private static void particle(ClientLevel level, ParticleOptions o, double x, double y, double z,
                                 double vx, double vy, double vz) {
        level.m_7106_(o, x, y, z, vx, vy, vz);
    }

    /** Reused transform scratch (render/tick are single-threaded on the client). */
    private static final double[] P = new double[3];
    /**
     * Writes into P and Q hold only until the next call that writes the same array. headCenter,
     * burst, scorch, tick and tickSession all write P.
     */
    private static final double[] Q = new double[3];

    /**
     * Head center of {@code e} into {@code out}: the cap's transformed center
     * when the cap is at most 3 ticks old, otherwise the entity's eye position.
     * False only for a null entity.
     */
    static boolean headCenter(Entity e, double[] out) {
        Finisher40Layers.Cap c = e == null ? null : Finisher40Layers.cap(e.m_19879_());
        // The window here is 3 ticks, while burst accepts 4. A null e leaves c null, so the null
        // return below is reached rather than a dereference.
        if (c != null && e.f_19797_ - c.tick <= 3) {
            c.world(c.centerX(), c.centerY(), c.centerZ(), out);
            return true;
        }
        if (e == null) {
            return false;
        }
        out[0] = e.m_20185_();
        out[1] = e.m_20188_();
        out[2] = e.m_20189_();
        return true;
    }

    /* #region dispatch */

    static void onFx(Finisher40Net.Fx p, Finisher40Client.Session s) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }

        Entity caster = level.m_6815_(p.casterId());
        // A negative target id means there is no target.
        Entity target = p.targetId() < 0 ? null : level.m_6815_(p.targetId());
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        Vec3 dir = new Vec3(p.dx(), p.dy(), p.dz());
        RandomSource r = level.m_213780_();

        switch (p.kind()) {
            case 1 -> burst(level, s, target, at, dir, p.extra());
            case 2 -> pierceKill(level, s, target, at, dir);
            // Kind 3 is the heavy scorch, kind 4 the light one.
            case 3, 4 -> {
                // Dropping the hole first means holeGlow reads −1 for this target after any
                // scorch.
                if (target != null) {
                    // each scorch drops any hole the target was wearing
                    HOLES.remove(target.m_19879_());
                }
                scorch(level, target, at, dir, p.kind() == 3);
            }
            case 5 -> {
                sound(level, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12314_, 0.85f, 0.7f);
                sound(level, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11678_, 0.9f, 0.6f);
            }
            case 6 -> {
                sound(level, at.f_82479_, at.f_82480_, at.f_82481_, TAKEOFF, 0.75f, 1.2f);
                sound(level, at.f_82479_, at.f_82480_, at.f_82481_, DIVE, 0.5f, 1.35f);
                for (int i = 0; i < 10; i++) {
                    // Ten particles 36° apart on a ring of radius 0.4, 0.9 below the event point,
                    // pushed outward.
                    double a = i * Math.PI * 2.0 / 10;
                    particle(level, ParticleTypes.f_123796_, at.f_82479_ + Math.cos(a) * 0.4,
                        at.f_82480_ - 0.9, at.f_82481_ + Math.sin(a) * 0.4,
                        Math.cos(a) * 0.12, 0.02, Math.sin(a) * 0.12);
                }
            }
            case 7 -> {
                // charge: a small gather of particles and the charge sound
                sound(level, at.f_82479_, at.f_82480_, at.f_82481_, CHARGE, 0.45f, 1.55f);
                for (int i = 0; i < 6; i++) {
                    particle(level, ParticleTypes.f_123796_, at.f_82479_ + r.m_188583_() * 0.3,
                        at.f_82480_ + r.m_188583_() * 0.3, at.f_82481_ + r.m_188583_() * 0.3,
                        r.m_188583_() * 0.04, 0.01, r.m_188583_() * 0.04);
                }
            }
            case 8 -> {
                // fireStart checks the flag again, so this test only spares the call.
                if (s != null && caster instanceof AbstractClientPlayer hero && !s.fireSoundPlayed) {
                    fireStart(s, hero);
                }
            }
            default -> { }
        }
    }

    /** The heat-blast onset: the start sound, the beam loop and, for move 2, the hole. */
    static void fireStart(Finisher40Client.Session s, AbstractClientPlayer caster) {
        if (s.fireSoundPlayed) {
            return;
        }
        // The flag is set before the level check, so a call made with no level still uses up the
        // one-shot onset.
        s.fireSoundPlayed = true;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        Finisher40Beam.beginMeasures();
        Vec3 eye = Finisher40Client.heroEye(caster, 1f);
        sound(level, eye.f_82479_, eye.f_82480_, eye.f_82481_, BLAST_START,
            0.8f, s.move == 1 ? 1.15f : 1.05f);
        try {
            // Any runtime failure while starting the loop is swallowed; loops counts only
            // successful starts.
            mc.m_91106_().m_120367_(new BeamLoop(s));
            loops++;
        } catch (RuntimeException ignored) {
            // the loop is optional; the beam plays without it
        }
        // Only a move-2 session with outcome 0 and a target opens a hole here.
        if (s.move == 2 && s.outcome == 0 && s.targetId >= 0) {
            Hole h = new Hole();
            // Because holeGlow reports −1 while age is negative, the hole stays invisible for the
            // rest of the current tick.
            h.start = level.m_46467_() + 1;     // the hole opens a tick into the beam
            h.frontOnly = false;
            HOLES.put(s.targetId, h);
            holesStarted++;
        }
    }

    /** Each wind-up beat: the charge sound, plus the heat start for move 2. */
    static void beatStart(Finisher40Client.Session s, AbstractClientPlayer caster) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        Vec3 eye = Finisher40Client.heroEye(caster, 1f);
        sound(level, eye.f_82479_, eye.f_82480_, eye.f_82481_, CHARGE,
            0.4f, s.move == 1 ? 1.2f : 1.45f);
        if (s.move == 2) {
            sound(level, eye.f_82479_, eye.f_82480_, eye.f_82481_, HEAT_START, 0.3f, 0.8f);
        }
    }

    /* #endregion */

    /* #region burst */

    private static void burst(ClientLevel level, Finisher40Client.Session s, Entity target,
                              Vec3 at, Vec3 dir, float width) {
        bursts++;
        RandomSource r = level.m_213780_();
        long now = level.m_46467_();

        double cx = at.f_82479_;
        double cy = at.f_82480_;
        double cz = at.f_82481_;
        // A cap at most 4 ticks old gives the burst center; textured chunks
        // additionally need the cap's texture and front face UVs.
        Finisher40Layers.Cap cap = target == null ? null : Finisher40Layers.cap(target.m_19879_());
        // headed needs the same 4-tick freshness as the center below, plus a texture and face 0
        // UVs. A fresh cap without them still moves the burst center but yields a generic burst
        // with no chunks.
        boolean headed = cap != null
            && target.f_19797_ - cap.tick <= 4
            && cap.texture != null && cap.faces != null && cap.faces[0] != null;
        if (cap != null && target.f_19797_ - cap.tick <= 4) {
            cap.world(cap.centerX(), cap.centerY(), cap.centerZ(), P);
            cx = P[0];
            cy = P[1];
            cz = P[2];
        }
        // A new array on each burst, so an array already handed out is not overwritten.
        lastBurstPos = new double[] {cx, cy, cz};

        if (target != null) {
            // The burst gives HEADLESS a 200-tick backstop and SMOLDER a 34-tick deadline. put
            // replaces any earlier deadline for the same id.
            HEADLESS.put(target.m_19879_(), now + 200);     // cleanup backstop
            SMOLDER.put(target.m_19879_(), now + 34);
        }

        FLASHES.add(new Flash(cx, cy, cz, now, 6, 2.2f, true));

        sound(level, cx, cy, cz, SONIC, 1.0f, 1.3f);
        sound(level, cx, cy, cz, SoundEvents.f_11913_, 0.35f, 1.75f);
        sound(level, cx, cy, cz, SoundEvents.f_11937_, 0.6f, 1.25f);

        for (int i = 0; i < 10; i++) {
            double vx = r.m_188583_() * 0.06 + dir.f_82479_ * 0.05;
            double vy = r.m_188583_() * 0.04 + 0.04;
            double vz = r.m_188583_() * 0.06 + dir.f_82481_ * 0.05;
            particle(level, ParticleTypes.f_123755_, cx, cy, cz, vx, vy, vz);
        }
        for (int i = 0; i < 12; i++) {
            particle(level, ParticleTypes.f_123762_,
                cx + r.m_188583_() * 0.15, cy + r.m_188583_() * 0.15, cz + r.m_188583_() * 0.15,
                r.m_188583_() * 0.05, 0.03 + r.m_188500_() * 0.04, r.m_188583_() * 0.05);
        }

        for (int i = 0; i < 7; i++) {
            particle(level, ParticleTypes.f_123759_, cx, cy, cz,
                r.m_188583_() * 0.07 + dir.f_82479_ * 0.08, r.m_188583_() * 0.05 + 0.03,
                r.m_188583_() * 0.07 + dir.f_82481_ * 0.08);
        }
        particle(level, ParticleTypes.f_123756_, cx, cy, cz, 0, 0, 0);
        particle(level, ParticleTypes.f_123756_, cx, cy, cz, 0, 0, 0);
        // These 31 particles are spawned without spend, so bursts never draw on the per-tick
        // budget; the counter only tallies them.
        smokeSpawned += 10 + 12 + 7 + 2;

        for (int i = 0; i < 18; i++) {
            Ember e = new Ember();
            e.x = cx + r.m_188583_() * 0.1;
            e.y = cy + r.m_188583_() * 0.1;
            e.z = cz + r.m_188583_() * 0.1;
            double sp = 0.06 + r.m_188500_() * 0.16;
            Vec3 v = new Vec3(r.m_188583_(), r.m_188583_() * 0.6 + 0.5, r.m_188583_())
                .m_82541_().m_82490_(sp).m_82549_(dir.m_82490_(0.06));
            e.vx = v.f_82479_;
            e.vy = v.f_82480_;
            e.vz = v.f_82481_;
            e.life = 22 + r.m_188503_(26);
            e.size = 0.025f + r.m_188501_() * 0.035f;
            e.hue = r.m_188501_();
            e.seed = r.m_188502_();
            e.prime();
            EMBERS.add(e);
        }
        embersSpawned += 18;

        if (!headed) {
            genericBursts++;
            return;
        }
        // Set only for bursts that throw chunks.
        lastBurstTexture = String.valueOf(cap.texture);
        // 26 chunks inside the cap box, each textured with a quarter-tile
        // patch of one of the cap's faces; size scales with the box.
        float hw = cap.maxX - cap.minX;
        float hh = cap.maxY - cap.minY;
        float hd = cap.maxZ - cap.minZ;
        // The chunk unit is a quarter of the smallest box side, at least 0.05. A 0.5 cube gives
        // 0.125, so chunk sizes fall between about 0.094 and 0.169.
        float unit = Math.max(0.05f, Math.min(hw, Math.min(hh, hd)) / 4f);
        int n = 26;
        // 26 entries, one per chunk. Face 0 gets 11, faces 2, 3 and 4 get 4 each, face 1 gets 3
        // and face 5 gets one. The modulo keeps the index in range if n changes.
        int[] faceOrder = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 2, 2, 3, 3, 3, 4, 4, 4,
            1, 1, 1, 0, 2, 3, 5};
        for (int i = 0; i < n; i++) {
            Chunk c = new Chunk();
            // spawn inside the cap box, kept off the face planes
            float lx = cap.minX + hw * (0.12f + 0.76f * r.m_188501_());
            float ly = cap.minY + hh * (0.12f + 0.76f * r.m_188501_());
            float lz = cap.minZ + hd * (0.12f + 0.76f * r.m_188501_());
            cap.world(lx, ly, lz, P);
            c.x = P[0];
            c.y = P[1];
            c.z = P[2];
            // velocity: outward from the burst center, plus beam push and lift
            double ox = c.x - cx;
            double oy = c.y - cy;
            double oz = c.z - cz;
            double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
            // A chunk spawned at the burst center has no outward direction, so a random Gaussian
            // vector stands in.
            if (ol < 0.001) {
                ox = r.m_188583_();
                oy = r.m_188583_();
                oz = r.m_188583_();
                ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
            }
            double sp = 0.13 + r.m_188500_() * 0.2;
            c.vx = ox / ol * sp + dir.f_82479_ * 0.1 + r.m_188583_() * 0.025;
            c.vy = oy / ol * sp + 0.11 + r.m_188500_() * 0.08;
            c.vz = oz / ol * sp + dir.f_82481_ * 0.1 + r.m_188583_() * 0.025;
            c.size = unit * (0.75f + 0.6f * r.m_188501_());

            // a quarter-tile patch of the chosen face (falls back to face 0)
            int face = faceOrder[i % faceOrder.length];
            // A missing face falls back to face 0, which headed already requires to be non-null.
            float[] uv = cap.faces[face] != null ? cap.faces[face] : cap.faces[0];
            int cu = r.m_188503_(4);
            int cvv = r.m_188503_(4);
            // Each face's UV span is split 4×4; cu and cvv pick one of the 16 cells.
            float du = (uv[2] - uv[0]) / 4f;
            float dv = (uv[3] - uv[1]) / 4f;
            c.u0 = uv[0] + du * cu;
            c.v0 = uv[1] + dv * cvv;
            c.u1 = c.u0 + du;
            c.v1 = c.v0 + dv;
            c.texture = cap.texture;

            // 6.28 is roughly 2π, giving each axis a random angle over a full turn.
            c.rot.rotationXYZ(r.m_188501_() * 6.28f, r.m_188501_() * 6.28f, r.m_188501_() * 6.28f);
            // tumble axis (unnormalized, normalized at use) and rate
            c.spinAxisX = (float) r.m_188583_();
            c.spinAxisY = (float) r.m_188583_();
            c.spinAxisZ = (float) r.m_188583_();
            c.spin = 0.25f + r.m_188501_() * 0.45f;
            c.life = 48 + r.m_188503_(30);
            c.prime();
            CHUNKS.add(c);
        }
        chunksSpawned += n;
        lastBurstChunks = n;
        maxChunksAlive = Math.max(maxChunksAlive, CHUNKS.size());
    }

    /* #endregion */

    /* #region pierce */

    private static void pierceKill(ClientLevel level, Finisher40Client.Session s, Entity target,
                                   Vec3 at, Vec3 dir) {
        pierces++;
        long now = level.m_46467_();
        // The target keeps (or gets) a hole that starts cooling now, and smolders.
        if (target != null) {
            Hole h = HOLES.get(target.m_19879_());
            if (h == null) {
                h = new Hole();
                h.start = now;
                HOLES.put(target.m_19879_(), h);
                holesStarted++;
            }
            // Cooling starts at the pierce, whether the hole is old or created just now.
            h.coolAt = now;
            // The victim smolders for 40 ticks from the pierce, replacing any burst deadline.
            SMOLDER.put(target.m_19879_(), now + 40);
        }
        // exit smoke along the beam
        RandomSource r = level.m_213780_();
        for (int i = 0; i < 8; i++) {
            particle(level, ParticleTypes.f_123762_,
                at.f_82479_ + r.m_188583_() * 0.08, at.f_82480_ + r.m_188583_() * 0.06,
                at.f_82481_ + r.m_188583_() * 0.08,
                dir.f_82479_ * 0.04 + r.m_188583_() * 0.01, 0.03,
                dir.f_82481_ * 0.04 + r.m_188583_() * 0.01);
        }
        smokeSpawned += 8;
        sound(level, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11937_, 0.5f, 1.4f);
        sound(level, at.f_82479_, at.f_82480_, at.f_82481_, THUD, 0.25f, 1.6f);
    }

    /* #endregion */

    /* #region scorch */

    private static void scorch(ClientLevel level, Entity target, Vec3 at, Vec3 dir, boolean heavy) {
        heavyFlashes += heavy ? 1 : 0;
        long now = level.m_46467_();
        // The flash sits just in front of the head when one is known.
        double cx = at.f_82479_ - dir.f_82479_ * 0.2;
        double cy = at.f_82480_ - dir.f_82480_ * 0.2;
        double cz = at.f_82481_ - dir.f_82481_ * 0.2;
        // The fallback sits 0.2 back along dir from the hit point; with a head it sits 0.25 back
        // from the head center.
        if (target != null && headCenter(target, P)) {
            cx = P[0] - dir.f_82479_ * 0.25;
            cy = P[1] - dir.f_82480_ * 0.25;
            cz = P[2] - dir.f_82481_ * 0.25;
        }
        // Heavy flashes last 6 ticks at size 1.6, light ones 4 ticks at 1.0.
        FLASHES.add(new Flash(cx, cy, cz, now, heavy ? 6 : 4, heavy ? 1.6f : 1.0f, false));

        RandomSource r = level.m_213780_();
        for (int i = 0; i < 8; i++) {
            particle(level, ParticleTypes.f_123762_, cx, cy, cz,
                r.m_188583_() * 0.04 - dir.f_82479_ * 0.04, 0.04,
                r.m_188583_() * 0.04 - dir.f_82481_ * 0.04);
        }
        for (int i = 0; i < 6; i++) {
            particle(level, ParticleTypes.f_175830_,
                cx, cy, cz,
                -dir.f_82479_ * 0.15 + r.m_188583_() * 0.1, r.m_188500_() * 0.15,
                -dir.f_82481_ * 0.15 + r.m_188583_() * 0.1);
        }
        smokeSpawned += 8;
        sound(level, cx, cy, cz, SONIC, heavy ? 0.85f : 0.6f, heavy ? 0.85f : 1.05f);
        if (heavy) {
            sound(level, cx, cy, cz, SoundEvents.f_12313_, 0.9f, 0.8f);
        }
    }

    /* #endregion */

    /* #region beam loop */

    /** The beam's looping sound. Follows the caster's eye; volume follows the
     *  sustain phase (and, for move 1, the burn), and it stops once the
     *  session is no longer sustaining and the volume has faded out. */
    static final class BeamLoop extends AbstractTickableSoundInstance {
        private final Finisher40Client.Session session;

        BeamLoop(Finisher40Client.Session s) {
            super(BEAM_LOOP, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.session = s;
            f_119578_ = true;       // loops until stopped
            f_119579_ = 0;          // no delay
            f_119573_ = 0.05f;      // fade in
            f_119574_ = s.move == 1 ? 0.88f : 1.12f;
            follow();
        }

        /** Moves the sound to the caster's eye; false when the caster is gone. */
        private boolean follow() {
            AbstractClientPlayer p = session.caster();
            if (p == null) {
                return false;
            }
            Vec3 eye = Finisher40Client.heroEye(p, 1f);
            f_119575_ = eye.f_82479_;
            f_119576_ = eye.f_82480_;
            f_119577_ = eye.f_82481_;
            return true;
        }

        @Override
        public void m_7788_() {
            Finisher40Client.Session s = session;
            // The loop counts as on only while this same session is still the caster's current one
            // and in phase 4. A replaced session makes it fade out.
            boolean on = Finisher40Client.session(s.casterId) == s && s.phase == 4;
            // A vanished caster stops the loop at once, without the fade.
            if (!follow()) {
                m_119609_();
                return;
            }
            // Move 1 targets 0.45 plus 0.30 per unit of burn, so 0.75 at burn 1. Move 2 holds 0.5,
            // and off targets silence.
            float burn = s.burn(1f);
            // ease toward the target volume; fade out once off
            float want = on ? (s.move == 1 ? 0.45f + 0.30f * burn : 0.5f) : 0f;
            // Closes 35% of the gap per tick while on and 50% while off. From 0.5 once off, the
            // volume runs 0.25, 0.125, 0.0625, 0.031, 0.016, so the loop stops on the fifth tick.
            f_119573_ += (want - f_119573_) * (on ? 0.35f : 0.5f);
            if (s.move == 1) {
                // Pitch rises from 0.88 to 1.18 at burn 1.
                f_119574_ = 0.88f + 0.3f * burn;
            }
            if (!on && f_119573_ < 0.02f) {
                m_119609_();
            }
        }
    }

    /* #endregion */

    /* #region per-client-tick: fx upkeep */

    static void beginTick() {
        // Refills to 40; once those are spent, spend refuses every request until the next call.
        budget = PARTICLE_BUDGET;
    }

    /**
     * Per-client-tick fx upkeep: chunk physics, ember drift, flash expiry,
     * headless and hole cleanup, smolder wisps.
     */
    static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) {
            return;
        }
        long now = level.m_46467_();
        Finisher40Layers.pruneGlows(now);

        // Walking backwards lets remove(i) run without skipping the next element.
        for (int i = CHUNKS.size() - 1; i >= 0; i--) {
            Chunk c = CHUNKS.get(i);
            if (!c.step(level)) {
                CHUNKS.remove(i);
            }
        }
        for (int i = EMBERS.size() - 1; i >= 0; i--) {
            if (!EMBERS.get(i).step()) {
                EMBERS.remove(i);
            }
        }
        // A flash is kept for its length plus 2 ticks. Started at 100 with length 6, it is removed
        // at tick 109.
        FLASHES.removeIf(f -> now - f.start > f.length + 2);

        // headless: expire at the backstop tick, or earlier once the entity is
        // gone and 20 ticks have passed since the burst
        if (!HEADLESS.isEmpty()) {
            // Each entry is set to the burst tick plus 200, so it always goes 200 ticks after the
            // burst. The second test drops it sooner once the entity is no longer in the level and
            // the tick is past expiry minus 180, i.e. more than 20 ticks after the burst. For a
            // burst at 1000 the expiry is 1200, and a departed entity's entry can go from 1021.
            HEADLESS.int2LongEntrySet().removeIf(en -> now > en.getLongValue()
                || (level.m_6815_(en.getIntKey()) == null && now > en.getLongValue() - 180));
        }

        // scorch holes: dropped with their entity or after 400 ticks
        if (!HOLES.isEmpty()) {
            // Holes go 400 ticks after their start even while the entity exists. A hole that was
            // never cooled stays at full heat until this removal.
            HOLES.int2ObjectEntrySet().removeIf(en -> level.m_6815_(en.getIntKey()) == null
                || (now - en.getValue().start) > 400.0);
        }

        // smolder: smoke and embers off the victim until its deadline; a fresh
        // cap gives the anchor, otherwise the entity's eye height
        if (!SMOLDER.isEmpty()) {
            RandomSource r = level.m_213780_();
            ObjectIterator<Int2LongMap.Entry> it = SMOLDER.int2LongEntrySet().iterator();
            while (it.hasNext()) {
                Int2LongMap.Entry en = it.next();
                Entity e = level.m_6815_(en.getIntKey());
                // Entries are dropped through it.remove() because the loop is still iterating the
                // map.
                if (e == null || now > en.getLongValue()) {
                    it.remove();
                    continue;
                }
                double x;
                double y;
                double z;
                Finisher40Layers.Cap c = Finisher40Layers.cap(e.m_19879_());
                // The cap counts as fresh for 3 ticks. For a headless victim the smoke rises from
                // c.ox, c.oy, c.oz; with a head, from the cap center at eye height on its min-Z
                // face.
                if (c == null || e.f_19797_ - c.tick > 3) {
                    x = e.m_20185_();
                    y = e.m_20188_() - 0.2;
                    z = e.m_20189_();
                } else {
                    x = c.ox;
                    y = c.oy;
                    z = c.oz;
                    if (!headless(e.m_19879_())) {
                        c.world(c.centerX(), c.eyeY(), c.minZ, P);
                        x = P[0];
                        y = P[1];
                        z = P[2];
                    }
                }
                // Smoke on even ticks and an ember every fifth tick, each costing 1 from the
                // budget; when it is used up they are skipped for that tick.
                if ((now & 1) == 0 && spend(1)) {
                    particle(level, ParticleTypes.f_123762_,
                        x + r.m_188583_() * 0.05, y, z + r.m_188583_() * 0.05,
                        r.m_188583_() * 0.01, 0.035, r.m_188583_() * 0.01);
                    smokeSpawned++;
                }
                if (now % 5 == 0 && spend(1)) {
                    Ember em = new Ember();
                    em.x = x;
                    em.y = y;
                    em.z = z;
                    em.vx = r.m_188583_() * 0.02;
                    em.vy = 0.04 + r.m_188500_() * 0.03;
                    em.vz = r.m_188583_() * 0.02;
                    em.life = 14 + r.m_188503_(10);
                    em.size = 0.018f + r.m_188501_() * 0.015f;
                    em.hue = r.m_188501_();
                    em.seed = r.m_188502_();
                    em.prime();
                    EMBERS.add(em);
                    embersSpawned++;
                }
            }
        }
    }

    /**
     * The session's own client tick: glow upkeep, caster particles while
     * phase 1, and during the sustain phase (4) the smoke, sparks, embers and
     * sizzle at the target's head.
     */
    static void tickSession(Finisher40Client.Session s, AbstractClientPlayer caster) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) {
            return;
        }
        Finisher40Layers.tickGlow(s, level.m_46467_());
        RandomSource r = caster.m_217043_();
        // Spends 2 up front; when refused, no trail particles spawn this tick.
        if (s.phase == 1 && spend(2)) {
            for (int i = 0; i < 2; i++) {
                particle(level, ParticleTypes.f_123796_,
                    caster.m_20185_() + r.m_188583_() * 0.15,
                    caster.m_20186_() + 0.9 + r.m_188583_() * 0.2,
                    caster.m_20189_() + r.m_188583_() * 0.15,
                    0, 0.01, 0);
            }
            trailParticles += 2;
        }

        if (s.phase != 4) {
            return;
        }
        Entity target = s.target();
        // headCenter fails only for a null entity, so past here P holds the head center.
        if (target == null || !headCenter(target, P)) {
            return;
        }
        Vec3 eye = Finisher40Client.heroEye(caster, 1f);
        double dx = P[0] - eye.f_82479_;
        double dy = P[1] - eye.f_82480_;
        double dz = P[2] - eye.f_82481_;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // If the caster's eye and the head center coincide, there is no direction to aim along.
        if (len < 0.001) {
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        // The cadence checks below use the session clock truncated to whole ticks.
        int tick = (int) s.clock;

        // Move 2 without an outcome burns through: effects at the exit side.
        if (s.move == 2 && s.outcome == 0) {
            Finisher40Layers.Cap c = Finisher40Layers.cap(target.m_19879_());
            double bx = P[0] + dx * 0.3;            // exit fallback: just past the head center
            double by = P[1] + dy * 0.3;
            double bz = P[2] + dz * 0.3;
            // Once the beam has been measured, its direction and exit point replace the
            // head-center estimate, nudged 0.04 further along.
            if (s.beamSeen) {
                // the measured beam direction and exit point
                dx = s.beamDirX;
                dy = s.beamDirY;
                dz = s.beamDirZ;
                bx = s.exitX + dx * 0.04;
                by = s.exitY + dy * 0.04;
                bz = s.exitZ + dz * 0.04;
            } else if (c != null) {
                c.world(c.centerX(), c.aimY(), c.maxZ + 0.02f, Q);
                bx = Q[0];
                by = Q[1];
                bz = Q[2];
            }
            // Costs 3 every time, although the flame is added only on every third tick.
            if (spend(3)) {
                for (int i = 0; i < 2; i++) {
                    double sp = 0.05 + r.m_188500_() * 0.08;
                    particle(level, ParticleTypes.f_123762_, bx, by, bz,
                        dx * sp + r.m_188583_() * 0.008, dy * sp + 0.012, dz * sp + r.m_188583_() * 0.008);
                }
                if (tick % 3 == 0) {
                    particle(level, ParticleTypes.f_123755_, bx + dx * 0.4, by + dy * 0.4, bz + dz * 0.4,
                        dx * 0.06, 0.02, dz * 0.06);
                }
                trailParticles += 3;
            }
            // side particles at both aim points on the cap's min-Z face
            if (tick % 3 == 0 && c != null && spend(2)) {
                float ex = c.aimX();
                for (int side = -1; side <= 1; side += 2) {
                    // One particle at aimX and one at its negation.
                    c.world(ex * side, c.aimY(), c.minZ - 0.02f, Q);
                    particle(level, ParticleTypes.f_175834_, Q[0], Q[1], Q[2],
                        -dx * 0.01, 0.01, -dz * 0.01);
                }
                trailParticles += 2;
            }
            // embers carried along the beam
            if (tick % 4 == 1) {
                // Beam embers are not charged against the budget.
                Ember e = new Ember();
                e.x = bx;
                e.y = by;
                e.z = bz;
                e.vx = dx * 0.12 + r.m_188583_() * 0.03;
                e.vy = dy * 0.12 + 0.03;
                e.vz = dz * 0.12 + r.m_188583_() * 0.03;
                e.life = 16 + r.m_188503_(12);
                e.size = 0.02f + r.m_188501_() * 0.02f;
                e.hue = r.m_188501_();
                e.seed = r.m_188502_();
                e.prime();
                EMBERS.add(e);
                embersSpawned++;
            }
            return;
        }
        // Otherwise the head burns on the caster's side, scaled by the burn.
        double fx = P[0] - dx * 0.3;
        double fy = P[1] - dy * 0.3;
        double fz = P[2] - dz * 0.3;
        float burn = s.burn(1f);
        // Burn 0 gives 1 smoke particle, 0.25 gives 2, and 1 gives 3.
        int smoke = 1 + Math.round(2f * burn);
        // smoke every other tick at low burn, every tick above 0.3
        if (((tick & 1) == 0 || burn > 0.3f) && spend(smoke)) {
            for (int i = 0; i < smoke; i++) {
                particle(level, ParticleTypes.f_123762_,
                    fx + r.m_188583_() * 0.06 * burn, fy + r.m_188583_() * 0.05 * burn,
                    fz + r.m_188583_() * 0.06 * burn,
                    -dx * 0.03 + r.m_188583_() * 0.012, 0.04 + 0.03 * burn,
                    -dz * 0.03 + r.m_188583_() * 0.012);
            }
            trailParticles += smoke;
        }
        if (burn > 0.45f && tick % 5 == 0 && spend(1)) {
            particle(level, ParticleTypes.f_123755_, fx, fy + 0.05, fz, -dx * 0.02, 0.05, -dz * 0.02);
            trailParticles++;
        }
        // Every second tick above burn 0.5, every third tick otherwise.
        if (tick % (burn > 0.5f ? 2 : 3) == 0 && spend(1)) {
            particle(level, ParticleTypes.f_175834_,
                fx + r.m_188583_() * 0.05, fy + r.m_188583_() * 0.05, fz + r.m_188583_() * 0.05,
                r.m_188583_() * 0.01, 0.015, r.m_188583_() * 0.01);
            trailParticles++;
        }
        if (burn > 0f) {
            // ember cadence quickens with the burn
            int every = burn < 0.4f ? 4 : (burn < 0.75f ? 2 : 1);
            // An ember every 4th tick below burn 0.4, every 2nd below 0.75, and every tick above
            // that.
            if (tick % every == 0) {
                Ember e = new Ember();
                e.x = fx + r.m_188583_() * 0.08;
                e.y = fy + r.m_188583_() * 0.08;
                e.z = fz + r.m_188583_() * 0.08;
                e.vx = -dx * 0.05 + r.m_188583_() * 0.05;
                e.vy = 0.05 + r.m_188500_() * 0.06;
                e.vz = -dz * 0.05 + r.m_188583_() * 0.05;
                e.life = 12 + r.m_188503_(12);
                e.size = 0.018f + r.m_188501_() * 0.022f;
                e.hue = r.m_188501_();
                e.seed = r.m_188502_();
                e.prime();
                EMBERS.add(e);
                embersSpawned++;
                burnEmbers++;
            }
            // sizzle, louder and lower with the burn
            if (tick % 7 == 0) {
                // Every 7th tick; volume goes from 0.12 to 0.40 and pitch from 1.75 down to 1.25
                // as burn goes from 0 to 1.
                sound(level, fx, fy, fz, SoundEvents.f_11937_,
                    0.12f + 0.28f * burn, 1.75f - 0.5f * burn);
                sizzles++;
            }
        }
    }

    /* #endregion */

    /* #region state holders */

    /** A flying head chunk: ballistic position, UV patch and tumble. */
    static final class Chunk {
        double x;
        double y;
        double z;
        double xo;
        double yo;
        double zo;
        double vx;
        double vy;
        double vz;
        float size;
        float u0;
        float v0;
        float u1;
        float v1;           // this chunk's UV window
        ResourceLocation texture;
        final Quaternionf rot = new Quaternionf();
        final Quaternionf rotO = new Quaternionf();
        float spinAxisX;        // unnormalized tumble axis, normalized at use
        float spinAxisY;
        float spinAxisZ;
        float spin;             // radians per tick
        int age;
        int life;
        boolean resting;        // settled: no more physics

        void prime() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.rotO.set(this.rot);
        }

        /** Ballistic step; false once expired. */
        boolean step(ClientLevel level) {
            // Previous position and rotation are copied on every step, resting or not, so
            // interpolation between them shows no drift once a chunk settles.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.rotO.set(this.rot);
            if (++this.age > this.life) {
                return false;
            }
            if (!this.resting) {
                this.vy -= 0.045;
                this.vx *= 0.97;
                this.vy *= 0.98;
                this.vz *= 0.97;
                // Collision is resolved one axis at a time, Y first, so a chunk blocked on one
                // axis still moves on the others.
                double h = this.size * 0.5;
                // per-axis collision against blocks and unloaded chunks
                if (blocked(level, this.x, this.y + this.vy, this.z, h)) {
                    // Only landings faster than 0.08 per tick count as hard bounces.
                    if (Math.abs(this.vy) > 0.08) {
                        chunkBounces++;
                    }
                    // The bounce keeps 28% of the vertical speed, reversed, and cuts horizontal
                    // speed and spin by 40%.
                    this.vy = -this.vy * 0.28;
                    this.vx *= 0.6;
                    this.vz *= 0.6;
                    this.spin *= 0.6f;
                    // a slow enough landing settles the chunk for good
                    if (Math.abs(this.vy) < 0.03 && this.vx * this.vx + this.vz * this.vz < 0.0004) {
                        // 0.0004 is 0.02 squared: the chunk settles when vertical speed is under
                        // 0.03 and horizontal speed under 0.02.
                        this.resting = true;
                        this.vy = 0;
                    }
                } else {
                    this.y += this.vy;
                }
                if (blocked(level, this.x + this.vx, this.y, this.z, h)) {
                    this.vx = -this.vx * 0.3;
                } else {
                    this.x += this.vx;
                }
                if (blocked(level, this.x, this.y, this.z + this.vz, h)) {
                    this.vz = -this.vz * 0.3;
                } else {
                    this.z += this.vz;
                }
                if (this.spin > 0.001f) {
                    float l = (float) Math.sqrt(this.spinAxisX * this.spinAxisX
                        + this.spinAxisY * this.spinAxisY + this.spinAxisZ * this.spinAxisZ);
                    if (l > 1.0E-4f) {
                        this.rot.rotateAxis(this.spin, this.spinAxisX / l, this.spinAxisY / l, this.spinAxisZ / l);
                    }
                }
            }
            return true;
        }

        /** Scale envelope: full size, shrinking away over the chunk's last 10 ticks. */
        float scale(float partial) {
            // With life 60, at age 55 the scale is 0.5, and it reaches 0 at the end of life.
            float left = this.life - (this.age + partial);
            return left >= 10 ? 1f : Math.max(0f, left / 10f);
        }

        private static boolean blocked(ClientLevel level, double x, double y, double z, double h) {
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            // Positions in unloaded terrain count as blocked, so chunks stop there rather than
            // fall through.
            if (!level.m_46805_(pos)) {
                return true;
            }
            return !level.m_45772_(new AABB(x - h, y - h, z - h, x + h, y + h, z + h));
        }
    }

    /** A lingering ember. */
    static final class Ember {
        double x;
        double y;
        double z;
        double xo;
        double yo;
        double zo;
        double vx;
        double vy;
        double vz;
        float size;
        float hue;
        int seed;
        int age;
        int life;

        void prime() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
        }

        /** Drifts upward with a small wobble; false once expired. */
        boolean step() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            if (++this.age > this.life) {
                return false;
            }
            // Lift and damping pull vy toward 0.004 / 0.07 ≈ 0.057 per tick, whatever the spawn
            // speed.
            this.vy = this.vy * 0.93 + 0.004;       // slight lift
            this.vx *= 0.92;
            this.vz *= 0.92;
            // The seed offsets the wobble phase so embers spawned together do not sway in step.
            // The amplitude is 0.008 per tick.
            this.x += this.vx + 0.008 * Math.sin(this.age * 0.6 + this.seed);
            this.y += this.vy;
            this.z += this.vz + 0.008 * Math.cos(this.age * 0.5 + this.seed);
            return true;
        }

        /** Brightness: linear fade over the life, with a flicker. */
        float alpha(float partial) {
            float u = (this.age + partial) / this.life;
            // Flicker ranges from 0.5 to 1.0, i.e. 0.75 ± 0.25 of a sine. Every ember made in this
            // class has life 12 or more.
            float flicker = 0.75f + 0.25f * Mth.m_14031_((this.age + partial) * 1.9f + this.seed);
            return Math.max(0f, (1f - u) * flicker);
        }
    }

    /** A short flash (burst or scorch). */
    record Flash(double x, double y, double z, long start, int length, float size, boolean burst) { }

    /** A scorch hole's state. */
    static final class Hole {
        double start;       // game tick the hole started
        double coolAt = -1; // tick cooling began; -1 while hot
        boolean frontOnly;
    }

    /* #endregion */

    /* #region small world helpers */

    /** Block-only clip from {@code a} to {@code b}; the hit location or null. */
    static Vec3 blockHit(ClientLevel level, Vec3 a, Vec3 b, Entity viewer) {
        // Tests block collider shapes only; fluids are ignored and entities are not tested.
        BlockHitResult hit = level.m_45547_(new ClipContext(a, b,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : null;
    }

    static boolean isLiving(Entity e) {
        return e instanceof LivingEntity;
    }

    /* #endregion */

    // --- debug counters ---
    public static int bursts;
    public static int genericBursts;      // bursts without a textured cap
    public static int pierces;
    public static int heavyFlashes;
    public static int chunksSpawned;
    public static int embersSpawned;
    public static int smokeSpawned;       // burst + pierce + scorch + smolder smoke
    public static int trailParticles;
    public static int holesStarted;
    public static int maxChunksAlive;
    public static int chunkBounces;       // hard chunk landings
    public static String lastBurstTexture = "";
    public static int lastBurstChunks;
    public static double[] lastBurstPos = new double[0];
    public static int sounds;
    public static int particlesSkipped;
    public static int loops;
    public static int sizzles;
    public static int burnEmbers;

}
