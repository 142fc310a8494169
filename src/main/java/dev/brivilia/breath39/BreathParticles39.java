/*
 * Holds every breath particle in fixed-capacity struct-of-arrays pools, then advances and draws
 * them without creating per-particle objects. Spawners call mist, glint or a pool's add method.
 * tick advances ages and physics once per game tick and removes expired entries by moving the last
 * entry into their slot. The render methods read the same arrays with a partial-tick factor,
 * interpolating between previous and current values. A full pool overwrites the entry with the
 * least life left and bumps recycled; mist and debris share solid for block tests, streaks follow
 * emitters looked up by slot and generation, and draw counters accumulate across render calls.
 */
package dev.brivilia.breath39;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Breath particle system.
 *
 * Everything here is batched in struct-of-arrays pools (no Particle objects) and drawn as
 * camera-facing quads and ribbons. Particles belong to one of three families:
 *
 *   ICE, WIND, FROZEN
 *
 * Collision uses one shared BlockPos.MutableBlockPos and tests the block's collision shape.
 */
final class BreathParticles39 {

    /**
     * Family codes; count() tallies ICE and WIND by name and every other value, FROZEN included,
     * as frozen.
     */
    static final byte ICE = 1, WIND = 2, FROZEN = 3;
    /**
     * Kind codes for the mist pool; renderMist gives K_VAPOR and K_WISP a slower fade-in and a
     * faster fade-out and K_DUST a quicker fade-in, while collide only leaves frost decals for
     * K_MIST.
     */
    static final byte K_MIST = 1, K_CORE = 2, K_WISP = 3, K_SPLASH = 4, K_VAPOR = 5, K_DUST = 6, K_AIR = 7, K_SPRAY = 8;
    /**
     * Kind codes for the glint pool that pick the twinkle curve in renderGlints; any other value,
     * G_DROP included, keeps a steady twinkle factor of 1.
     */
    static final byte G_SPARK = 1, G_FLAKE = 2, G_CRYSTAL = 3, G_DROP = 4, G_SHARD = 5;
    /**
     * Bit flags in Pool.flags: F_COLLIDE opts a particle into block tests, F_DECALED marks that it
     * already left a frost decal, and F_STUCK stops further collision once a glint has stuck.
     */
    static final int F_COLLIDE = 1, F_DECALED = 2, F_STUCK = 4;
    /**
     * Flash kinds; renderFlashes draws F_ICE_FLASH as a camera-facing sprite and treats every
     * other kind as a flat ring quad on the flash's own in-plane axes.
     */
    static final byte F_ICE_FLASH = 1, F_WIND_RING = 2;

    /**
     * Capacities are fixed; once a pool is full, each new spawn overwrites the entry closest to
     * expiry instead of failing.
     */
    static final Pool MIST = new Pool(640);     // soft sprite particles
    static final Pool GLINT = new Pool(512);    // small twinkling sprites
    static final Debris DEBRIS = new Debris(256);
    static final Streaks STREAKS = new Streaks(320);     // swirl-locked streamlines
    static final Flashes FLASHES = new Flashes(24);

    // frame counters
    static int drops, recycled, iceDrawn, windDrawn, frozenDrawn;

    private BreathParticles39() {}

    /**
     * Mist, glint, streak and flash pools are reset by count alone, since add overwrites every
     * slot field it reads before the slot is drawn; debris also drops its sprite references.
     */
    static void clear() {
        MIST.n = 0;
        GLINT.n = 0;
        DEBRIS.clear();
        STREAKS.n = 0;
        FLASHES.n = 0;
    }

    /**
     * True only when all five pools hold no entries.
     */
    static boolean empty() {
        return MIST.n == 0 && GLINT.n == 0 && DEBRIS.n == 0 && STREAKS.n == 0 && FLASHES.n == 0;
    }

    // ---------------------------------------------------------------- spawn

    static int mist(byte kind, byte fam, double x, double y, double z, float vx, float vy, float vz, float size, float grow, float maxSize, int life, float r, float g, float b, float over, float add, float lit, float drag, float grav, int cell, int owner, int flags) {
        // Spawns one soft particle; Pool.add clamps life to 1..400 ticks and randomizes rotation,
        // spin and twinkle phase. The returned index stays valid only until a later kill or tick
        // moves entries around.
        return MIST.add(kind, fam, x, y, z, vx, vy, vz, size, grow, maxSize, life, r, g, b, over, add, lit, drag, grav, cell, owner, flags);
    }

    static int glint(byte kind, byte fam, double x, double y, double z, float vx, float vy, float vz, float size, int life, float r, float g, float b, float over, float add, float lit, float drag, float grav, int cell, int owner, int flags) {
        // Glints never grow: grow is 0 and maxSize equals size, so the cap in Pool.tick keeps
        // their size fixed.
        return GLINT.add(kind, fam, x, y, z, vx, vy, vz, size, 0f, size, life, r, g, b, over, add, lit, drag, grav, cell, owner, flags);
    }

    // ---------------------------------------------------------------- tick

    static void tick(ClientLevel level, int tick) {
        // Only the mist pool passes true, which makes collide spread particles along contact
        // planes; glints instead stick where they hit.
        MIST.tick(level, tick, true);
        GLINT.tick(level, tick, false);
        // Debris tests blocks on every tick without any flag, while streaks and flashes have no
        // collision at all.
        DEBRIS.tick(level);
        STREAKS.tick();
        FLASHES.tick();
    }

    // without a level, everything below this height counts as solid
    static double previewFloor = -Double.MAX_VALUE;

    /**
     * Scratch position reused by every solid call, so each call overwrites the coordinates left by
     * the previous one.
     */
    private static final BlockPos.MutableBlockPos MPOS = new BlockPos.MutableBlockPos();

    // A point is solid when its block is not air and has a non-empty collision shape.
    static boolean solid(ClientLevel level, double x, double y, double z) {
        // Without a level, solidity falls back to the preview floor; with the default of
        // -Double.MAX_VALUE nothing counts as solid.
        if (level == null) return y < previewFloor;
        MPOS.m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        BlockState s = level.m_8055_(MPOS);
        return !s.m_60795_() && !s.m_60812_(level, MPOS).m_83281_();
    }

    // --------------------------------------------------------------- render

    // Camera-facing quads with our own motion-interpolated positions: no Particle subclasses.
    static void renderMist(VertexConsumer out, float partial, int selfId, boolean selfFirstPerson) {
        Pool p = MIST;
        for (int i = 0; i < p.n; i++) {
            float a = p.age[i] + partial, t = a / p.life[i];
            // Entries whose interpolated age has reached their life are skipped, since the tick
            // that kills them may not have run yet.
            if (t >= 1f) continue;
            byte k = p.kind[i];
            // Fade-in lasts 6 ticks for vapor and wisps, 2 for dust and 2.5 otherwise, so a vapor
            // puff at age 3 draws at half strength.
            float fin = Math.min(1f, a / (k == K_VAPOR || k == K_WISP ? 6f : k == K_DUST ? 2f : 2.5f));
            // Vapor and wisps fade as (1-t)^1.5, so at t = 0.75 fout is 0.25 × 0.5 = 0.125; every
            // other kind uses 1 minus BreathDraw39.smooth(0.30, 1, t).
            float fout = (k == K_VAPOR || k == K_WISP)
                    ? (1f - t) * (float) Math.sqrt(1f - t)    // fast dissipation: thin wisps, then gone
                    : 1f - BreathDraw39.smooth(0.30f, 1f, t);
            // Position and size are blended between previous-tick and current values by partial,
            // and the position is made camera-relative so dist below is the distance to the
            // camera.
            float x = (float) (Mth.m_14139_(partial, p.xo[i], p.x[i]) - BreathDraw39.camX);
            float y = (float) (Mth.m_14139_(partial, p.yo[i], p.y[i]) - BreathDraw39.camY);
            float z = (float) (Mth.m_14139_(partial, p.zo[i], p.z[i]) - BreathDraw39.camZ);
            float sz = Mth.m_14179_(partial, p.sizeO[i], p.size[i]);
            float dist = Mth.m_14116_(x * x + y * y + z * z);
            // The owner's own breath in first person gets 0.45 of the fade and bounds that grow
            // faster with size, so it does not fill the player's view.
            float nearFade = (selfFirstPerson && p.owner[i] == selfId)
                    ? 0.45f * BreathDraw39.nearFade(dist, 0.75f + sz * 0.5f, 2.8f + sz * 1.6f)
                    : BreathDraw39.nearFade(dist, 0.20f + sz * 0.55f, 0.9f + sz * 2.0f);
            float alpha = fin * fout * nearFade;
            // Nearly invisible particles are skipped, as are any for which BreathDraw39.color
            // returns false; color receives overlay and additive terms already scaled by alpha.
            if (alpha <= 0.003f || !BreathDraw39.color(p.r[i], p.g[i], p.b[i], p.over[i] * alpha, p.add[i] * alpha, p.lit[i])) continue;
            BreathDraw39.spriteCell(out, x, y, z, sz, Mth.m_14179_(partial, p.rotO[i], p.rot[i]), p.cell[i]);
            // Only particles that were actually drawn count toward the per-family counters.
            count(p.fam[i]);
        }
    }

    // Twinkling point sprites.
    static void renderGlints(VertexConsumer out, float partial, int selfId, boolean selfFirstPerson) {
        Pool p = GLINT;
        for (int i = 0; i < p.n; i++) {
            float a = p.age[i] + partial, t = a / p.life[i];
            if (t >= 1f) continue;
            // Glints fade in over 1.5 ticks and hold full strength until 65% of their life, then
            // fall linearly: at t = 0.8 fout is 0.2 / 0.35 ≈ 0.57.
            float fin = Math.min(1f, a / 1.5f);
            float fout = t < 0.65f ? 1f : (1f - t) / 0.35f;
            byte k = p.kind[i];
            float sz = p.size[i], tw = 1f;
            // Sparks raise s to the fourth power, so tw never drops below 0.2, and their size
            // scales by 0.7 + 0.3·tw along with it.
            if (k == G_SPARK) {
                float s = Mth.m_14031_(a * 0.8f + p.phase[i]);
                tw = 0.2f + 0.8f * s * s * s * s;         // sharp blinks
                sz *= 0.7f + 0.3f * tw;
            } else if (k == G_CRYSTAL || k == G_SHARD) {
                float s = Mth.m_14031_(a * 0.45f + p.phase[i]);
                tw = 0.45f + 0.55f * s * s;
            } else if (k == G_FLAKE) {
                tw = 0.85f + 0.15f * Mth.m_14031_(a * 0.3f + p.phase[i]);
            }

            float x = (float) (Mth.m_14139_(partial, p.xo[i], p.x[i]) - BreathDraw39.camX);
            float y = (float) (Mth.m_14139_(partial, p.yo[i], p.y[i]) - BreathDraw39.camY);
            float z = (float) (Mth.m_14139_(partial, p.zo[i], p.z[i]) - BreathDraw39.camZ);
            float dist = Mth.m_14116_(x * x + y * y + z * z);
            // Own glints in first person use wider near-fade bounds than everyone else's.
            float nearFade = (selfFirstPerson && p.owner[i] == selfId)
                    ? BreathDraw39.nearFade(dist, 0.45f, 1.6f)
                    : BreathDraw39.nearFade(dist, 0.12f, 0.55f);
            float alpha = fin * fout * nearFade;
            // tw scales only the additive term, so twinkling changes the glow while the overlay
            // stays steady.
            if (alpha <= 0.003f || !BreathDraw39.color(p.r[i], p.g[i], p.b[i], p.over[i] * alpha, p.add[i] * alpha * tw, p.lit[i])) continue;
            BreathDraw39.spriteCell(out, x, y, z, sz, Mth.m_14179_(partial, p.rotO[i], p.rot[i]), p.cell[i]);
            count(p.fam[i]);
        }
    }

    // Tumbling shards drawn with a random sub-rectangle of their block sprite
    static void renderDebris(VertexConsumer out, float partial) {
        Debris d = DEBRIS;
        for (int i = 0; i < d.n; i++) {
            float a = d.age[i] + partial, t = a / d.life[i];
            // Slots without a sprite are skipped.
            if (t >= 1f || d.sprite[i] == null) continue;
            // Debris keeps full alpha for three quarters of its life, then fades linearly: at t =
            // 0.9 fade is 0.1 / 0.25 = 0.4.
            float fade = t > 0.75f ? (1f - t) / 0.25f : 1f;
            float x = (float) (Mth.m_14139_(partial, d.xo[i], d.x[i]) - BreathDraw39.camX);
            float y = (float) (Mth.m_14139_(partial, d.yo[i], d.y[i]) - BreathDraw39.camY);
            float z = (float) (Mth.m_14139_(partial, d.zo[i], d.z[i]) - BreathDraw39.camZ);
            float dist = Mth.m_14116_(x * x + y * y + z * z);
            float alpha = d.alpha[i] * fade * Math.min(1f, a / 1.5f) * BreathDraw39.nearFade(dist, 0.15f, 0.5f);
            if (alpha <= 0.01f) continue;
            float l = d.lit[i];
            // Debris sets BreathDraw39's colour fields directly, with lit multiplied into RGB,
            // instead of going through color.
            BreathDraw39.cr = d.r[i] * l;
            BreathDraw39.cg = d.g[i] * l;
            BreathDraw39.cb = d.b[i] * l;
            BreathDraw39.ca = alpha;
            BreathDraw39.sprite(out, x, y, z, d.size[i], Mth.m_14179_(partial, d.rotO[i], d.rot[i]),
                    d.u0[i], d.v0[i], d.u1[i], d.v1[i]);
            // Every drawn debris piece counts as wind in the draw counters.
            windDrawn++;
        }
    }

    // ------------------------------------------------------------- swirl

    // Swirl-locked streaklines: each tracer runs along its emitter's plume at a polar angle that
    // advances over time, and is drawn as a five-point ribbon trailing behind its head.
    private static final float[] PTS = new float[24], HW = new float[8], COL = new float[32], TU = new float[8];

    /**
     * Slots index into emitters, which has to be the same table Streaks.tick reads, or a streak
     * would be placed on another emitter's plume.
     */
    static void renderStreaks(VertexConsumer out, float partial, BreathEmitter39[] emitters) {
        Streaks st = STREAKS;
        for (int i = 0; i < st.n; i++) {
            BreathEmitter39 e = emitters[st.slot[i]];
            // A streak whose emitter slot is empty or was reused under a new generation is skipped
            // here, and the next tick kills it.
            if (e == null || e.gen != st.gen[i]) continue;
            if (e.fenv <= 0f && st.age[i] > 2) continue;            // emitter faded out: hide at once
            float a = st.age[i] + partial, t = a / st.life[i];
            if (t >= 1f) continue;
            float fin = Math.min(1f, a / 2f);
            float fout = t < 0.6f ? 1f : (1f - t) / 0.4f;
            // Head distance along the plume, polar angle and radius scale are each blended between
            // their previous and current tick values.
            float head = Mth.m_14179_(partial, st.sO[i], st.s[i]);
            float th = Mth.m_14179_(partial, st.thO[i], st.th[i]);
            float rr = Mth.m_14179_(partial, st.rrO[i], st.rr[i]);
            float len = st.len[i];
            // Speed is floored at 0.2 because it divides the angular lag below, and the wall
            // distance is kept at least 0.3.
            float speed = Math.max(0.2f, st.speed[i]);
            float flen = Math.max(0.3f, e.fwall);

            // Five ribbon points run from tail (f = 0) to head (f = 1); with head 4 and len 2
            // their distances are 2, 2.5, 3, 3.5 and 4. The scratch arrays have room for eight
            // points.
            int n = 5, m = 0;
            for (int k = 0; k < n; k++) {
                float f = (float) k / (n - 1);                       // 0 = tail .. 1 = head
                float s = head - len * (1f - f);                     // body trails the head
                if (s < 0.05f) s = 0.05f;
                float over = 0f;
                if (s > flen) {                                      // clamp at the wall, push the excess outward
                    // With flen 3.2 in that example, the last two points clamp to 3.2 with over
                    // 0.3 and 0.8, which widens their radius by 0.27 and 0.72.
                    over = s - flen;
                    s = flen;
                }
                // The tail lags the head by omega·len/speed radians; for example, omega 0.3, len 2
                // and speed 1 give 0.6.
                float ang = th - st.omega[i] * (len * (1f - f)) / speed;  // angular lag along the chord
                // The radius follows the plume profile from BreathFx39.windRadius scaled by rr,
                // plus 0.9 of any overshoot past the wall.
                float rad = BreathFx39.windRadius(s) * rr + over * 0.9f;
                float c = Mth.m_14089_(ang), sn = Mth.m_14031_(ang);
                // Each point sits on the emitter axis at distance s, offset around it in the
                // emitter's u/v frame, with the y offset scaled by 0.8 to flatten the swirl. No
                // camera offset is subtracted, and dist uses the point as it is.
                float px = e.fox + e.fax * s + (e.fux * c + e.fvx * sn) * rad;
                float py = e.foy + e.fay * s + (e.fuy * c + e.fvy * sn) * rad * 0.8f;
                float pz = e.foz + e.faz * s + (e.fuz * c + e.fvz * sn) * rad;
                PTS[m * 3] = px;
                PTS[m * 3 + 1] = py;
                PTS[m * 3 + 2] = pz;

                float dist = Mth.m_14116_(px * px + py * py + pz * pz);
                // When e.fSelf is set, the near fade uses wider bounds at 0.85 strength.
                float nf = e.fSelf ? 0.85f * BreathDraw39.nearFade(dist, 0.7f, 2.4f) : BreathDraw39.nearFade(dist, 0.35f, 1.6f);
                float alpha = st.alpha[i] * fin * fout * e.fenv * nf;
                // Half-width tapers from 0.55 at the tail to 1.0 at the head and grows by up to
                // 35% as s approaches 12.
                HW[m] = st.width[i] * (0.55f + 0.45f * f) * (1f + 0.35f * Math.min(1f, s / 12f));
                // Points that color rejects get fully transparent colour instead of being dropped,
                // so the ribbon always keeps all five points.
                if (BreathDraw39.color(0.95f, 0.97f, 1f, alpha * 0.7f, alpha * 0.45f, e.light)) {
                    COL[m * 4] = BreathDraw39.cr;
                    COL[m * 4 + 1] = BreathDraw39.cg;
                    COL[m * 4 + 2] = BreathDraw39.cb;
                    COL[m * 4 + 3] = BreathDraw39.ca;
                } else {
                    COL[m * 4] = COL[m * 4 + 1] = COL[m * 4 + 2] = COL[m * 4 + 3] = 0f;
                }
                // U runs along the ribbon from tail to head within a fixed band of the texture,
                // and the V range is passed to ribbonU.
                TU[m] = 0.001953125f + 0.49609375f * (0.06f + 0.82f * f);
                m++;
            }
            BreathDraw39.ribbonU(out, PTS, HW, COL, TU, m, 0.7519531f, 0.9980469f);
            // Each streak counts once as wind.
            windDrawn++;
        }
    }

    // -------------------------------------------------------------- flashes

    static void renderFlashes(VertexConsumer out, float partial, int selfId, boolean selfFirstPerson) {
        Flashes f = FLASHES;
        for (int i = 0; i < f.n; i++) {
            float a = f.age[i] + partial, t = a / f.life[i];
            if (t >= 1f || a < 0f) continue;        // a<0 = start delay, hidden
            // Flashes do not move, so their stored position is used without interpolation.
            float x = (float) (f.x[i] - BreathDraw39.camX);
            float y = (float) (f.y[i] - BreathDraw39.camY);
            float z = (float) (f.z[i] - BreathDraw39.camZ);
            // At t = 0.5 ease is 0.75, so the size is three quarters of the way from size0 to
            // size1.
            float ease = 1f - (1f - t) * (1f - t);          // ease-out expansion
            float size = f.size0[i] + (f.size1[i] - f.size0[i]) * ease;
            float dist = Mth.m_14116_(x * x + y * y + z * z);
            boolean self = selfFirstPerson && f.owner[i] == selfId;

            if (f.kind[i] == F_ICE_FLASH) {
                // Ice flashes fade as (1-t)^2; for the owner in first person they are halved and
                // use wider near-fade bounds.
                float alpha = f.alpha[i] * (1f - t) * (1f - t) * (self ? 0.5f * BreathDraw39.nearFade(dist, 0.9f, 2.6f) : BreathDraw39.nearFade(dist, 0.2f, 0.9f));
                // The overlay term is only 12% of alpha, so ice flashes are mostly additive glow.
                if (!BreathDraw39.color(f.r[i], f.g[i], f.b[i], alpha * 0.12f, alpha, f.lit[i])) continue;
                BreathDraw39.spriteCell(out, x, y, z, size, 0f, 4);
                iceDrawn++;
            } else {
                // Rings fade as (1-t)^1.5, and their near-fade bounds grow with the current size.
                float fade = (1f - t) * (float) Math.sqrt(1f - t);
                float alpha = f.alpha[i] * fade * (self ? 0.45f : 1f) * BreathDraw39.nearFade(dist, 0.3f + size * 0.3f, 1.2f + size);
                if (!BreathDraw39.color(f.r[i], f.g[i], f.b[i], alpha * 0.4f, alpha * 0.3f, f.lit[i])) continue;
                // Corners are centre ± u ± v with both axes scaled by size, so the ring lies in
                // the plane of its stored axes rather than facing the camera.
                float ux = f.ux[i] * size, uy = f.uy[i] * size, uz = f.uz[i] * size;
                float vx = f.vx[i] * size, vy = f.vy[i] * size, vz = f.vz[i] * size;
                float u0 = BreathDraw39.cellU0(14), v0 = BreathDraw39.cellV0(14);
                float u1 = BreathDraw39.cellU1(14), v1 = BreathDraw39.cellV1(14);
                BreathDraw39.quad(out,
                        x - ux - vx, y - uy - vy, z - uz - vz, u0, v0,
                        x + ux - vx, y + uy - vy, z + uz - vz, u1, v0,
                        x + ux + vx, y + uy + vy, z + uz + vz, u1, v1,
                        x - ux + vx, y - uy + vy, z - uz + vz, u0, v1);
                windDrawn++;
            }
        }
    }

    /**
     * Mist and glint draws are credited by family; anything that is neither ICE nor WIND goes to
     * frozen.
     */
    private static void count(byte fam) {
        if (fam == ICE) iceDrawn++;
        else if (fam == WIND) windDrawn++;
        else frozenDrawn++;
    }

    // ---------------------------------------------------------------- pools

    // Struct-of-arrays pool with O(1) swap-kill.
    static final class Pool {
        /**
         * Entries 0..n-1 are live and kept dense by kill; cap never changes after construction.
         */
        final int cap;
        int n;

        /**
         * The o arrays hold the previous tick's values and exist only for render interpolation.
         */
        final double[] x, y, z, xo, yo, zo;
        final float[] vx, vy, vz;
        /**
         * grow is added to size each tick and decays, and maxSize caps the result.
         */
        final float[] size, sizeO, grow, maxSize;
        final float[] rot, rotO, spin;
        final float[] r, g, b, over, add, lit;      // pre-baked color terms
        final float[] drag, grav, phase;
        /**
         * Ages and lives are shorts; add clamps life to 400, well within range.
         */
        final short[] age, life;
        final byte[] kind, fam, cell;
        final int[] flags, owner;
        final byte[] cAxis, cSide;                  // flat-contact axis + side
        /**
         * cAxis 0 means no contact; 1, 2 and 3 select x, y and z, cPlane holds that plane's
         * coordinate and cSide which side the particle must stay on.
         */
        final double[] cPlane;

        Pool(int cap) {
            this.cap = cap;
            x = new double[cap];
            y = new double[cap];
            z = new double[cap];
            xo = new double[cap];
            yo = new double[cap];
            zo = new double[cap];
            vx = new float[cap];
            vy = new float[cap];
            vz = new float[cap];
            size = new float[cap];
            sizeO = new float[cap];
            grow = new float[cap];
            maxSize = new float[cap];
            rot = new float[cap];
            rotO = new float[cap];
            spin = new float[cap];
            r = new float[cap];
            g = new float[cap];
            b = new float[cap];
            over = new float[cap];
            add = new float[cap];
            lit = new float[cap];
            drag = new float[cap];
            grav = new float[cap];
            phase = new float[cap];
            age = new short[cap];
            life = new short[cap];
            kind = new byte[cap];
            fam = new byte[cap];
            cell = new byte[cap];
            flags = new int[cap];
            owner = new int[cap];
            cAxis = new byte[cap];
            cSide = new byte[cap];
            cPlane = new double[cap];
        }

        /**
         * Negative indices are ignored; side +1 keeps the particle on the greater-coordinate side
         * of the plane.
         */
        void contact(int i, int axis, int side, double plane) {
            if (i < 0) return;
            cAxis[i] = (byte) axis;
            cSide[i] = (byte) side;
            cPlane[i] = plane;
        }

        int add(byte kind, byte fam, double x, double y, double z, float vx, float vy, float vz, float size, float grow, float maxSize, int life, float r, float g, float b, float over, float add, float lit, float drag, float grav, int cell, int owner, int flags) {
            int i;
            if (n < cap) {
                i = n++;
            } else {
                i = weakest();
                recycled++;
            }
            this.kind[i] = kind;
            this.fam[i] = fam;
            // The previous position starts equal to the current one, so the first frame
            // interpolates from the spawn point.
            this.x[i] = xo[i] = x;
            this.y[i] = yo[i] = y;
            this.z[i] = zo[i] = z;
            this.vx[i] = vx;
            this.vy[i] = vy;
            this.vz[i] = vz;
            this.size[i] = sizeO[i] = size;
            this.grow[i] = grow;
            this.maxSize[i] = maxSize;
            // Rotation starts random, and spin stays within ±0.06 radians per tick.
            rot[i] = rotO[i] = BreathFx39.rand() * (float) (Math.PI * 2);
            spin[i] = (BreathFx39.rand() - 0.5f) * 0.12f;
            this.r[i] = r;
            this.g[i] = g;
            this.b[i] = b;
            this.over[i] = over;
            this.add[i] = add;
            this.lit[i] = lit;
            this.drag[i] = drag;
            this.grav[i] = grav;
            phase[i] = BreathFx39.rand() * (float) (Math.PI * 2);
            this.age[i] = 0;
            // Life is at least 1 because the renderers divide age by it, and at most 400 to fit
            // the short array.
            this.life[i] = (short) Math.max(1, Math.min(400, life));
            this.cell[i] = (byte) cell;
            this.flags[i] = flags;
            this.owner[i] = owner;
            // Contact is cleared so a recycled slot does not inherit the previous occupant's
            // plane; cSide and cPlane are only read while cAxis is nonzero.
            cAxis[i] = 0;
            return i;
        }

        /**
         * Between ticks every live entry has age below life, so a rest of 1 is the smallest
         * possible and the early exit still returns a minimum; ties go to the lowest index.
         */
        int weakest() {
            int best = 0, bestRest = Integer.MAX_VALUE;
            for (int k = 0; k < n; k++) {
                int rest = life[k] - age[k];
                if (rest < bestRest) {
                    bestRest = rest;
                    best = k;
                    if (rest <= 1) break;
                }
            }
            return best;
        }

        /**
         * The last entry moves into slot i and n shrinks, so order is not preserved and a caller
         * looping over slots must re-examine i instead of advancing.
         */
        void kill(int i) {
            int j = --n;
            if (i == j) return;
            x[i] = x[j];
            y[i] = y[j];
            z[i] = z[j];
            xo[i] = xo[j];
            yo[i] = yo[j];
            zo[i] = zo[j];
            vx[i] = vx[j];
            vy[i] = vy[j];
            vz[i] = vz[j];
            size[i] = size[j];
            sizeO[i] = sizeO[j];
            grow[i] = grow[j];
            maxSize[i] = maxSize[j];
            rot[i] = rot[j];
            rotO[i] = rotO[j];
            spin[i] = spin[j];
            r[i] = r[j];
            g[i] = g[j];
            b[i] = b[j];
            over[i] = over[j];
            add[i] = add[j];
            lit[i] = lit[j];
            drag[i] = drag[j];
            grav[i] = grav[j];
            phase[i] = phase[j];
            age[i] = age[j];
            life[i] = life[j];
            kind[i] = kind[j];
            fam[i] = fam[j];
            cell[i] = cell[j];
            flags[i] = flags[j];
            owner[i] = owner[j];
            cAxis[i] = cAxis[j];
            cSide[i] = cSide[j];
            cPlane[i] = cPlane[j];
        }

        void tick(ClientLevel level, int tick, boolean mist) {
            int i = 0;
            while (i < n) {
                // age is incremented before the check; after a kill the loop continues without i++
                // because slot i now holds the former last entry, which still needs its tick.
                if (++age[i] >= life[i]) {
                    kill(i);
                    continue;
                }
                xo[i] = x[i];
                yo[i] = y[i];
                zo[i] = z[i];
                sizeO[i] = size[i];
                rotO[i] = rot[i];
                // Drag scales all three components, then grav is added to vy, so a negative grav
                // pulls down: vy 0.1, drag 0.9 and grav -0.01 give 0.08.
                float d = drag[i];
                vx[i] *= d;
                vy[i] = vy[i] * d + grav[i];
                vz[i] *= d;

                double nx = x[i] + vx[i], ny = y[i] + vy[i], nz = z[i] + vz[i];
                // Only particles with F_COLLIDE and without F_STUCK test the block at their new
                // position; on a hit, collide sets the final position and velocity.
                if ((flags[i] & F_COLLIDE) != 0 && (flags[i] & F_STUCK) == 0 && solid(level, nx, ny, nz)) {
                    collide(level, i, tick, mist);
                } else {
                    x[i] = nx;
                    y[i] = ny;
                    z[i] = nz;
                }

                // Growth slows by 3% per tick: a grow of 0.1 adds 0.1, then 0.097, then about
                // 0.094, until maxSize stops it.
                float s = size[i] + grow[i];
                size[i] = s > maxSize[i] ? maxSize[i] : s;
                grow[i] *= 0.97f;
                rot[i] += spin[i];

                // a particle in contact stays on its side of the plane, kept off it by its size
                if (cAxis[i] != 0) {
                    // A particle resting on a floor whose top is at y 64, with size 0.5 and side
                    // +1, is held at y ≥ 64.35; k takes the sign of the side.
                    double k = size[i] * 0.7 * cSide[i], lim = cPlane[i] + k;
                    if (cAxis[i] == 2) {
                        if (cSide[i] > 0 ? y[i] < lim : y[i] > lim) y[i] = lim;
                    } else if (cAxis[i] == 1) {
                        if (cSide[i] > 0 ? x[i] < lim : x[i] > lim) x[i] = lim;
                    } else {
                        if (cSide[i] > 0 ? z[i] < lim : z[i] > lim) z[i] = lim;
                    }
                }
                i++;
            }
        }

        /**
         * Resolves the step one axis at a time: x first, then y using the resolved x, then z using
         * both. A blocked axis keeps its old coordinate while free axes still move, and its
         * velocity reverses at 8%. When several axes are blocked, the last one sets the face and
         * hit point.
         */
        private void collide(ClientLevel level, int i, int tick, boolean mist) {
            // resolve axis-by-axis so particles slide along surfaces
            double px = x[i], py = y[i], pz = z[i];
            int face = -1;
            int bx = 0, by = 0, bz = 0;
            double hx = px, hy = py, hz = pz;
            double cx = px + vx[i];
            if (solid(level, cx, py, pz)) {
                // Face codes are 0/1 for y, 2/3 for z and 4/5 for x, with the even code used for
                // positive velocity.
                face = vx[i] > 0 ? 4 : 5;
                bx = Mth.m_14107_(cx);
                by = Mth.m_14107_(py);
                bz = Mth.m_14107_(pz);
                // The hit coordinate is the block's near face: its lower edge when moving in the
                // positive direction, lower edge + 1 when moving in the negative direction.
                hx = vx[i] > 0 ? bx : bx + 1;
                cx = px;
                vx[i] *= -0.08f;
            }
            double cy = py + vy[i];
            if (solid(level, cx, cy, pz)) {
                face = vy[i] > 0 ? 0 : 1;
                bx = Mth.m_14107_(cx);
                by = Mth.m_14107_(cy);
                bz = Mth.m_14107_(pz);
                hx = cx;
                hy = vy[i] > 0 ? by : by + 1;
                hz = pz;
                cy = py;
                vy[i] *= -0.08f;
            }
            double cz = pz + vz[i];
            if (solid(level, cx, cy, cz)) {
                face = vz[i] > 0 ? 2 : 3;
                bx = Mth.m_14107_(cx);
                by = Mth.m_14107_(cy);
                bz = Mth.m_14107_(cz);
                hx = cx;
                hy = cy;
                hz = vz[i] > 0 ? bz : bz + 1;
                cz = pz;
                vz[i] *= -0.08f;
            }
            x[i] = cx;
            y[i] = cy;
            z[i] = cz;
            if (face < 0) return;

            // A falling hit (face 1) records axis y with side +1 at the block top, keeping the
            // particle above it; face 0 gives side -1 under a ceiling, and the wall faces map to z
            // and x the same way.
            if (mist) {
                // mist hitting a face: remember the contact plane and spread along it
                if (face <= 1) contact(i, 2, face == 1 ? 1 : -1, hy);
                else if (face <= 3) contact(i, 3, face == 3 ? 1 : -1, hz);
                else contact(i, 1, face == 5 ? 1 : -1, hx);
                // A random push of 0.05 to 0.10 along the surface, with the vertical part halved
                // on walls so mist spreads more sideways than up or down.
                float spread = 0.05f + 0.05f * BreathFx39.rand();
                float ang = BreathFx39.rand() * (float) (Math.PI * 2);
                float c = Mth.m_14089_(ang) * spread, s = Mth.m_14031_(ang) * spread;
                if (face <= 1) {
                    vx[i] += c;
                    vz[i] += s;
                } else if (face <= 3) {
                    vx[i] += c;
                    vy[i] += s * 0.5f;
                } else {
                    vz[i] += c;
                    vy[i] += s * 0.5f;
                }
                // The growth bump makes puffs widen on impact.
                grow[i] += 0.03f;
                // ice mist touching a block may leave a frost decal, once per particle
                if (kind[i] == K_MIST && fam[i] == ICE && (flags[i] & F_DECALED) == 0 && BreathFx39.rand() < 0.2f) {
                    // Setting F_DECALED means later collisions of the same particle skip the decal
                    // roll.
                    flags[i] |= F_DECALED;
                    FrostDecals39.hit(level, bx, by, bz, face, hx, hy, hz, 0.12f, tick);
                }
            } else {
                // glints stick where they hit
                vx[i] = vy[i] = vz[i] = 0f;
                // Clearing gravity along with velocity leaves Pool.tick computing zero motion from
                // now on, and F_STUCK skips further collision tests.
                grav[i] = 0f;
                spin[i] *= 0.2f;
                flags[i] |= F_STUCK;
            }
        }
    }

    // Block debris: simple physics and a random sprite sub-rectangle per piece
    static final class Debris {
        /**
         * Unlike Pool, debris subtracts gravity, always tests blocks, and keeps a sprite reference
         * per slot that kill and clear set back to null.
         */
        final int cap;
        int n;
        final double[] x, y, z, xo, yo, zo;
        final float[] vx, vy, vz, size, rot, rotO, spin, r, g, b, alpha, lit, grav;
        final float[] u0, v0, u1, v1;
        final short[] age, life;
        final TextureAtlasSprite[] sprite;

        Debris(int cap) {
            this.cap = cap;
            x = new double[cap];
            y = new double[cap];
            z = new double[cap];
            xo = new double[cap];
            yo = new double[cap];
            zo = new double[cap];
            vx = new float[cap];
            vy = new float[cap];
            vz = new float[cap];
            size = new float[cap];
            rot = new float[cap];
            rotO = new float[cap];
            spin = new float[cap];
            r = new float[cap];
            g = new float[cap];
            b = new float[cap];
            alpha = new float[cap];
            lit = new float[cap];
            grav = new float[cap];
            u0 = new float[cap];
            v0 = new float[cap];
            u1 = new float[cap];
            v1 = new float[cap];
            age = new short[cap];
            life = new short[cap];
            sprite = new TextureAtlasSprite[cap];
        }

        void clear() {
            for (int i = 0; i < n; i++) sprite[i] = null;
            n = 0;
        }

        int add(double x, double y, double z, float vx, float vy, float vz, float size, int life,
                TextureAtlasSprite sprite, float r, float g, float b, float lit, float grav) {
            // A null sprite spawns nothing and returns -1.
            if (sprite == null) return -1;
            int i;
            if (n < cap) {
                i = n++;
            } else {
                // recycle the one about to expire
                i = 0;
                // Full scan for the smallest life - age, without Pool.weakest's early exit.
                int best = Integer.MAX_VALUE;
                for (int k = 0; k < n; k++) {
                    int rest = this.life[k] - age[k];
                    if (rest < best) {
                        best = rest;
                        i = k;
                    }
                }
                recycled++;
            }
            this.x[i] = xo[i] = x;
            this.y[i] = yo[i] = y;
            this.z[i] = zo[i] = z;
            this.vx[i] = vx;
            this.vy[i] = vy;
            this.vz[i] = vz;
            this.size[i] = size;
            rot[i] = rotO[i] = BreathFx39.rand() * (float) (Math.PI * 2);
            // Debris spins up to ±0.35 radians per tick, much faster than pool particles.
            spin[i] = (BreathFx39.rand() - 0.5f) * 0.7f;
            this.r[i] = r;
            this.g[i] = g;
            this.b[i] = b;
            this.alpha[i] = 1f;
            this.lit[i] = lit;
            this.grav[i] = grav;
            // uo and vo lie in [0, 3), so each piece takes a window 4 units wide that starts
            // between 0 and just under 12 in 0–16 sprite coordinates; uo 1.5 gives 6..10.
            float uo = BreathFx39.rand() * 3f, vo = BreathFx39.rand() * 3f;
            u0[i] = sprite.m_118367_(uo / 4f * 16f);
            u1[i] = sprite.m_118367_((uo + 1f) / 4f * 16f);
            v0[i] = sprite.m_118393_(vo / 4f * 16f);
            v1[i] = sprite.m_118393_((vo + 1f) / 4f * 16f);
            this.age[i] = 0;
            this.life[i] = (short) Math.max(1, Math.min(400, life));
            this.sprite[i] = sprite;
            return i;
        }

        /**
         * Swap-kill like Pool.kill, but the vacated tail slot's sprite is always set to null, even
         * when i is the last entry, so no reference stays past n.
         */
        void kill(int i) {
            int j = --n;
            if (i != j) {
                x[i] = x[j];
                y[i] = y[j];
                z[i] = z[j];
                xo[i] = xo[j];
                yo[i] = yo[j];
                zo[i] = zo[j];
                vx[i] = vx[j];
                vy[i] = vy[j];
                vz[i] = vz[j];
                size[i] = size[j];
                rot[i] = rot[j];
                rotO[i] = rotO[j];
                spin[i] = spin[j];
                r[i] = r[j];
                g[i] = g[j];
                b[i] = b[j];
                alpha[i] = alpha[j];
                lit[i] = lit[j];
                grav[i] = grav[j];
                u0[i] = u0[j];
                v0[i] = v0[j];
                u1[i] = u1[j];
                v1[i] = v1[j];
                age[i] = age[j];
                life[i] = life[j];
                sprite[i] = sprite[j];
            }
            sprite[j] = null;
        }

        void tick(ClientLevel level) {
            int i = 0;
            while (i < n) {
                if (++age[i] >= life[i]) {
                    kill(i);
                    continue;
                }
                xo[i] = x[i];
                yo[i] = y[i];
                zo[i] = z[i];
                rotO[i] = rot[i];
                vx[i] *= 0.96f;
                // Horizontal drag is 0.96 and vertical 0.98, and grav is subtracted, so a positive
                // grav pulls down.
                vy[i] = vy[i] * 0.98f - grav[i];
                vz[i] *= 0.96f;
                double nx = x[i] + vx[i], ny = y[i] + vy[i], nz = z[i] + vz[i];
                // When the full step lands in a solid block, moving only vertically is tried
                // first; if that is free, the horizontal move was blocked, so x and z stay and
                // their velocity bounces back at 20%.
                if (solid(level, nx, ny, nz)) {
                    if (!solid(level, x[i], ny, z[i])) {
                        nx = x[i];
                        nz = z[i];
                        vx[i] *= -0.2f;
                        vz[i] *= -0.2f;
                    } else {
                        // Otherwise the vertical move was blocked: falling stops, ground friction
                        // of 0.55 and spin damping apply, and x and z also stay if the horizontal
                        // step at the old height is still solid.
                        ny = y[i];
                        vy[i] = 0f;
                        vx[i] *= 0.55f;
                        vz[i] *= 0.55f;
                        spin[i] *= 0.4f;
                        if (solid(level, nx, ny, nz)) {
                            nx = x[i];
                            nz = z[i];
                        }
                    }
                }
                x[i] = nx;
                y[i] = ny;
                z[i] = nz;
                rot[i] += spin[i];
                i++;
            }
        }
    }

    // ------------------------------------------------------------ streaks

    static final class Streaks {
        /**
         * Each streak stores its emitter slot and generation, distance s along the plume, polar
         * angle th and radius scale rr, each with a previous value for interpolation.
         */
        final int cap;
        int n;
        final int[] slot, gen;
        final float[] s, sO, th, thO, rr, rrO, speed, omega, len, alpha, width;
        final short[] age, life;

        Streaks(int cap) {
            this.cap = cap;
            slot = new int[cap];
            gen = new int[cap];
            s = new float[cap];
            sO = new float[cap];
            th = new float[cap];
            thO = new float[cap];
            rr = new float[cap];
            rrO = new float[cap];
            speed = new float[cap];
            omega = new float[cap];
            len = new float[cap];
            alpha = new float[cap];
            width = new float[cap];
            age = new short[cap];
            life = new short[cap];
        }

        int add(int slot, int gen, float s, float speed, float th, float omega, float rr, float len, float alpha, float width, int life) {
            int i;
            if (n < cap) {
                i = n++;
            } else {
                i = 0;
                int best = Integer.MAX_VALUE;
                for (int k = 0; k < n; k++) {
                    int rest = this.life[k] - age[k];
                    if (rest < best) {
                        best = rest;
                        i = k;
                    }
                }
                recycled++;
            }
            this.slot[i] = slot;
            this.gen[i] = gen;
            sO[i] = this.s[i] = s;
            thO[i] = this.th[i] = th;
            rrO[i] = this.rr[i] = rr;
            this.speed[i] = speed;
            this.omega[i] = omega;
            this.len[i] = len;
            this.alpha[i] = alpha;
            this.width[i] = width;
            age[i] = 0;
            // Life is clamped to 1..200 ticks.
            this.life[i] = (short) Math.max(1, Math.min(200, life));
            return i;
        }

        void kill(int i) {
            int j = --n;
            if (i == j) return;
            slot[i] = slot[j];
            gen[i] = gen[j];
            s[i] = s[j];
            sO[i] = sO[j];
            th[i] = th[j];
            thO[i] = thO[j];
            rr[i] = rr[j];
            rrO[i] = rrO[j];
            speed[i] = speed[j];
            omega[i] = omega[j];
            len[i] = len[j];
            alpha[i] = alpha[j];
            width[i] = width[j];
            age[i] = age[j];
            life[i] = life[j];
        }

        void tick() {
            // Reads the global emitter table directly, so renderStreaks has to be given the same
            // table.
            BreathEmitter39[] emitters = BreathFx39.EMITTERS;
            int i = 0;
            while (i < n) {
                BreathEmitter39 e = emitters[slot[i]];
                // age is only incremented while the emitter still matches, and a streak is killed
                // as soon as its emitter is gone or its slot holds a new generation.
                if (e == null || e.gen != gen[i] || ++age[i] >= life[i]) {
                    kill(i);
                    continue;
                }
                sO[i] = s[i];
                thO[i] = th[i];
                rrO[i] = rr[i];
                s[i] += speed[i];
                th[i] += omega[i];
                // Past the emitter's length, each tick adds 0.12 to rr and cuts speed to 70%, so
                // speed 1.0 becomes 0.7, 0.49, then about 0.34.
                if (s[i] > e.len) {            // past the emitter's length: widen and slow down
                    rr[i] += 0.12f;
                    speed[i] *= 0.7f;
                }
                i++;
            }
        }
    }

    // ------------------------------------------------------------- flashes

    static final class Flashes {
        final int cap;
        int n;
        final byte[] kind;
        final double[] x, y, z;
        final float[] ux, uy, uz, vx, vy, vz;     // in-plane axes
        final float[] size0, size1, alpha, r, g, b, lit;
        final short[] age, life;             // age starts negative = start delay
        final int[] owner;

        Flashes(int cap) {
            this.cap = cap;
            kind = new byte[cap];
            x = new double[cap];
            y = new double[cap];
            z = new double[cap];
            ux = new float[cap];
            uy = new float[cap];
            uz = new float[cap];
            vx = new float[cap];
            vy = new float[cap];
            vz = new float[cap];
            size0 = new float[cap];
            size1 = new float[cap];
            alpha = new float[cap];
            r = new float[cap];
            g = new float[cap];
            b = new float[cap];
            lit = new float[cap];
            age = new short[cap];
            life = new short[cap];
            owner = new int[cap];
        }

        int add(byte kind, double x, double y, double z, float ux, float uy, float uz, float vx, float vy, float vz, int life, int delay, float size0, float size1, float alpha, float r, float g, float b, float lit, int owner) {
            int i;
            if (n < cap) {
                i = n++;
            } else {
                // Recycling compares life - age, which includes any remaining delay, so delayed
                // flashes are the last to be replaced.
                i = 0;
                int best = Integer.MAX_VALUE;
                for (int k = 0; k < n; k++) {
                    int rest = this.life[k] - age[k];
                    if (rest < best) {
                        best = rest;
                        i = k;
                    }
                }
                recycled++;
            }
            this.kind[i] = kind;
            this.x[i] = x;
            this.y[i] = y;
            this.z[i] = z;
            this.ux[i] = ux;
            this.uy[i] = uy;
            this.uz[i] = uz;
            this.vx[i] = vx;
            this.vy[i] = vy;
            this.vz[i] = vz;
            this.size0[i] = size0;
            this.size1[i] = size1;
            this.alpha[i] = alpha;
            this.r[i] = r;
            this.g[i] = g;
            this.b[i] = b;
            this.lit[i] = lit;
            // Age counts up through the delay first, and the renderer hides negative ages; delay 3
            // and life 10 become visible after 3 ticks and are removed after 13.
            age[i] = (short) -delay;
            // Life is only floored at 1 here, with no upper clamp before the short cast.
            this.life[i] = (short) Math.max(1, life);
            this.owner[i] = owner;
            return i;
        }

        void tick() {
            int i = 0;
            while (i < n) {
                // Same swap-kill as the other pools, inlined; continue re-examines slot i, which
                // now holds the former last entry.
                if (++age[i] >= life[i]) {
                    // swap kill
                    int j = --n;
                    if (i != j) {
                        kind[i] = kind[j];
                        x[i] = x[j];
                        y[i] = y[j];
                        z[i] = z[j];
                        ux[i] = ux[j];
                        uy[i] = uy[j];
                        uz[i] = uz[j];
                        vx[i] = vx[j];
                        vy[i] = vy[j];
                        vz[i] = vz[j];
                        size0[i] = size0[j];
                        size1[i] = size1[j];
                        alpha[i] = alpha[j];
                        r[i] = r[j];
                        g[i] = g[j];
                        b[i] = b[j];
                        lit[i] = lit[j];
                        age[i] = age[j];
                        life[i] = life[j];
                        owner[i] = owner[j];
                    }
                    continue;
                }
                i++;
            }
        }
    }
}
