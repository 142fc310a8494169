/*
 * Tracks frozen mobs near the camera in parallel per-slot arrays and draws ice shards on them.
 * tick finds mobs within 48 blocks of the camera's box that pass frozen, keeps each in its
 * existing slot or the first empty one, then updates each slot's growth, spawns mist and glints
 * while the freeze holds, calls shatter when a grown freeze ends, and frees finished slots. render
 * blends GROW_O into GROW by the partial tick p and calls drawMob. drawMob lays out shards from
 * hash, so a mob keeps the same layout every frame, and shard emits their faces.
 */
package dev.brivilia.breath39;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Ice shards clinging to frozen mobs. Client-side only.
 * A mob counts as frozen while its frozen ticks are at least 100, below the full-freeze limit,
 * and it is not standing in powdered snow. Shards grow in while the freeze holds, shrink while it
 * wears off, and shatter into a burst of particles when a well-grown freeze ends. At most 24 mobs
 * are tracked; new mobs only take free slots.
 */
final class FrozenShards39 {
    static final int SLOTS = 24;
    private static final LivingEntity[] ENT = new LivingEntity[SLOTS];
    /**
     * Growth in [0, 1], set by tick; GROW_O holds the previous tick's value so render can blend
     * between the two.
     */
    private static final float[] GROW = new float[SLOTS];
    private static final float[] GROW_O = new float[SLOTS];
    private static final boolean[] FROZEN = new boolean[SLOTS];
    /**
     * Scratch flags: cleared at the start of tick and set for each slot whose mob the scan found
     * this tick.
     */
    private static final boolean[] SEEN = new boolean[SLOTS];
    /**
     * Frozen-tick reading from the previous tick, or -1 when there is none, so a slot needs one
     * reading before it can count as frozen.
     */
    private static final int[] PREV = new int[SLOTS];
    /**
     * Light direction for shard shading; its length is about 0.99, so lam stays close to a true
     * cosine.
     */
    private static final float LX = 0.3176F, LY = 0.9075F, LZ = 0.2269F;

    /**
     * active counts slots with growth this tick; lastShards keeps the shard count of the last
     * render.
     */
    static int active, lastShards;

    private FrozenShards39() {
    }

    /**
     * Puts every slot in the same empty state that tick gives a newly claimed slot; SEEN needs no
     * reset because tick clears it first.
     */
    static void clear() {
        for (int i = 0; i < SLOTS; i++) {
            ENT[i] = null;
            GROW[i] = 0;
            GROW_O[i] = 0;
            FROZEN[i] = false;
            PREV[i] = -1;
        }
        active = 0;
    }

    /** True for a living, visible mob other than the local player that is partly frozen outside powdered snow. */
    static boolean frozen(LivingEntity e) {
        if (!e.m_6084_() || e.m_5833_() || e.m_20145_() || e == Minecraft.m_91087_().f_91074_)
            return false;
        int f = e.m_146888_(), mx = e.m_146891_();
        // The band excludes the maximum itself: if m_146891_ gave 140, readings 100 through 139
        // pass and 140 does not.
        if (f < 100 || f >= mx)
            return false;
        return !e.f_146808_ && !e.f_146809_ && !e.m_146900_().m_60713_(Blocks.f_152499_);
    }

    static void tick(Minecraft mc, ClientLevel lvl, float density) {
        Entity cam = mc.m_91288_();
        // Without a camera entity nothing changes, so every slot keeps its growth until a later
        // tick.
        if (cam == null)
            return;
        for (int i = 0; i < SLOTS; i++)
            SEEN[i] = false;
        AABB box = cam.m_20191_().m_82400_(48.0);
        List<LivingEntity> ents = lvl.m_6443_(LivingEntity.class, box, FrozenShards39::frozen);
        for (int k = 0; k < ents.size(); k++) {
            LivingEntity e = ents.get(k);
            int slot = -1, free = -1;
            // One pass both finds the mob's slot and notes the first empty one; free is only read
            // when no match turned up, so stopping early at a match is harmless.
            for (int i = 0; i < SLOTS; i++) {
                if (ENT[i] == e) {
                    slot = i;
                    break;
                }
                if (free < 0 && ENT[i] == null)
                    free = i;
            }
            if (slot < 0) {
                // With all 24 slots taken, further frozen mobs get no shards until a slot frees.
                if (free < 0)
                    continue;
                slot = free;
                // A claimed slot is reset in full so nothing from its last mob leaks into the new
                // one.
                ENT[slot] = e;
                GROW[slot] = 0;
                GROW_O[slot] = 0;
                FROZEN[slot] = false;
                PREV[slot] = -1;
            }
            SEEN[slot] = true;
        }
        active = 0;
        for (int i = 0; i < SLOTS; i++) {
            LivingEntity e = ENT[i];
            if (e == null)
                continue;
            GROW_O[i] = GROW[i];
            // A slot the scan did not find reads -1, which can never satisfy the check below.
            boolean seen = SEEN[i] && !e.m_213877_() && e.m_9236_() == lvl;
            int freeze = seen ? e.m_146888_() : -1;
            // Still frozen while the frozen ticks hold or keep rising since last tick.
            boolean now = seen && PREV[i] >= 0 && freeze >= PREV[i] - 1;
            PREV[i] = freeze;
            // Fires only on the tick the freeze ends, and only after growth passed 0.5, which
            // takes at least 4 ticks at 0.14 per tick.
            if (!now && FROZEN[i] && GROW[i] > 0.5F && !e.m_213877_())
                shatter(e, density);
            FROZEN[i] = now;
            // Growth reaches 1 after 8 frozen ticks (7 steps give 0.98) and falls from 1 to 0 in 5
            // thawing ticks.
            GROW[i] = now ? Math.min(1, GROW[i] + 0.14F) : Math.max(0, GROW[i] - 0.2F);
            // An unseen mob keeps its slot until its growth is gone, so its shards shrink away
            // instead of vanishing.
            if ((!seen && GROW[i] <= 0) || e.m_213877_() || e.m_9236_() != lvl) {
                ENT[i] = null;
                GROW[i] = 0;
                GROW_O[i] = 0;
                FROZEN[i] = false;
                PREV[i] = -1;
                continue;
            }
            // A slot whose growth just reached 0 still counts while GROW_O is above 0, so the last
            // fading frame is drawn.
            if (GROW[i] <= 0 && GROW_O[i] <= 0)
                continue;
            active++;
            if (now) {
                float w = e.m_20205_();
                float h = e.m_20206_();
                // The chance per tick is 0.3 times density, so any density of about 3.34 or more
                // spawns a mist every tick.
                if (BreathFx39.rand() < 0.3F * density) {
                    double x = e.m_20185_() + (BreathFx39.rand() - 0.5F) * w * 1.1F;
                    double y = e.m_20186_() + h * (0.3F + 0.6F * BreathFx39.rand());
                    double z = e.m_20189_() + (BreathFx39.rand() - 0.5F) * w * 1.1F;
                    // The final ternary groups as rand() < 0.5 ? 15 : (0 + …), so half the mists
                    // get 15 and the rest 0 to 3.
                    BreathParticles39.mist((byte) 5, (byte) 3, x, y, z,
                            (BreathFx39.rand() - 0.5F) * 0.012F, -0.012F, (BreathFx39.rand() - 0.5F) * 0.012F, 0.22F,
                            0.03F, 0.75F, 30 + (int) (BreathFx39.rand() * 12.0F), 0.88F, 0.95F, 1.0F, 0.085F, 0F,
                            BreathFx39.lightAt(lvl, x, y, z), 0.96F, -0.0015F,
                            BreathFx39.rand() < 0.5F ? 15 : 0 + (int) (BreathFx39.rand() * 3.99F), -1, 0);
                }
                if (BreathFx39.rand() < 0.22F * density) {
                    double x = e.m_20185_() + (BreathFx39.rand() - 0.5F) * w * 1.15F;
                    double y = e.m_20186_() + h * BreathFx39.rand();
                    double z = e.m_20189_() + (BreathFx39.rand() - 0.5F) * w * 1.15F;
                    BreathParticles39.glint((byte) 1, (byte) 3, x, y, z, 0F, 0F, 0F,
                            0.05F + 0.04F * BreathFx39.rand(), 10 + (int) (BreathFx39.rand() * 8.0F), 0.88F, 0.97F,
                            1.0F, 0.05F, .9F, BreathFx39.lightAt(lvl, x, y, z), .9F, 0F, 5, -1, 0);
                }
            }
        }
    }

    private static void shatter(LivingEntity e, float density) {
        // Reads the mob's own level, assuming it is a ClientLevel, as frozen only ever admits mobs
        // found in the client level.
        ClientLevel lvl = (ClientLevel) e.m_9236_();
        float w = e.m_20205_(), h = e.m_20206_();
        // At least 2 glints and 1 puff: density 0.5 gives 4 glints (4.5 truncated) and 1 puff,
        // density 0.1 gives the minimum of 2 glints.
        int count = Math.max(2, (int) (9 * density));
        for (int k = 0; k < count; k++) {
            double x = e.m_20185_() + (BreathFx39.rand() - 0.5F) * w;
            double y = e.m_20186_() + h * (0.2F + 0.8F * BreathFx39.rand());
            double z = e.m_20189_() + (BreathFx39.rand() - 0.5F) * w;
            BreathParticles39.glint((byte) 5, (byte) 3, x, y, z, (BreathFx39.rand() - 0.5F) * .16F,
                    .05F + .12F * BreathFx39.rand(), (BreathFx39.rand() - 0.5F) * .16F,
                    0.06F + 0.05F * BreathFx39.rand(), 18 + (int) (BreathFx39.rand() * 10.0F), 0.8F, 0.94F, 1.0F,
                    .55F, .35F, BreathFx39.lightAt(lvl, x, y, z), .97F, -0.035F, 7, -1, 1);
        }
        int puffs = Math.max(1, (int) (3 * density));
        for (int k = 0; k < puffs; k++) {
            double x = e.m_20185_() + (BreathFx39.rand() - 0.5F) * w;
            double y = e.m_20186_() + h * (0.3F + 0.5F * BreathFx39.rand());
            double z = e.m_20189_() + (BreathFx39.rand() - 0.5F) * w;
            BreathParticles39.mist((byte) 5, (byte) 3, x, y, z,
                    (BreathFx39.rand() - 0.5F) * 0.04F, 0.01F, (BreathFx39.rand() - 0.5F) * 0.04F, 0.3F, 0.06F, 1.1F,
                    20, .9F, .96F, 1.0F, .14F, .02F, BreathFx39.lightAt(lvl, x, y, z), .93F, 0F, k % 4, -1, 0);
        }
        BreathFx39.shatterBursts++;
    }

    static int render(VertexConsumer out, float p, double time) {
        int shards = 0;
        for (int i = 0; i < SLOTS; i++) {
            LivingEntity e = ENT[i];
            if (e == null || e.m_213877_())
                continue;
            // Growth blended by the partial tick; a slot at or below 0.01 is skipped.
            float g = Mth.m_14179_(p, GROW_O[i], GROW[i]);
            if (g <= 0.01F)
                continue;
            // The position is blended from the previous to the current coordinates, then made
            // relative to BreathDraw39's camera.
            double ex = Mth.m_14139_(p, e.f_19854_, e.m_20185_());
            double ey = Mth.m_14139_(p, e.f_19855_, e.m_20186_());
            double ez = Mth.m_14139_(p, e.f_19856_, e.m_20189_());
            float x0 = (float) (ex - BreathDraw39.camX), y0 = (float) (ey - BreathDraw39.camY),
                    z0 = (float) (ez - BreathDraw39.camZ);
            // 4096 is 64 squared, so mobs more than 64 blocks from the camera are skipped.
            if (x0 * x0 + y0 * y0 + z0 * z0 > 4096.0F)
                continue;
            float h = e.m_20206_();
            // Light is sampled at 0.6 of the mob's height.
            shards += drawMob(out,x0,y0,z0,e.m_20205_(),h,e.m_19879_(),g,FROZEN[i],
                    BreathFx39.lightAt(e.m_9236_(),ex,ey+h*.6,ez),time);
        }
        lastShards = shards;
        return shards;
    }
    /**
     * Draws the shard crown and twinkling specks for one mob at camera-relative position
     * (x0, y0, z0); returns the number of shards drawn.
     */
    static int drawMob(VertexConsumer out, float x0,float y0,float z0,float w,float h,
                                       int id,float g,boolean frozen,float lit,double time){
        float twinkle = BreathFx39.angle(time, 3.1), gm = g - 1.0F;
        // Back-out overshoot while freezing, quadratic shrink while thawing.
        float ease = frozen ? 1.0F + 2.70158F * gm * gm * gm + 1.70158F * gm * gm : g * g;
        // Caps the overshoot at 1.15 and keeps the value at or above 0.
        ease = Mth.m_14036_(ease, 0.0F, 1.15F);
        float hw = w * 0.5F;
        // For width 0.6 and height 1.8, max(0.6, 1.08) gives 0.55 + 0.486 ≈ 1.04.
        float scale = Math.min(1.5F, 0.55F + 0.45F * Math.max(w, h * 0.6F));
        int shards = 0;
        // Same mob size: 0.6 × 1.8 × 4 = 4.32 adds 4, giving 11 shards, clamped to 7 to 16.
        int count = Mth.m_14045_(7 + (int) (w * h * 4.0F), 7, 16);
        for (int k = 0; k < count; k++) {
            // Five hash channels per shard index, fixed by mob id, so the layout is stable from
            // frame to frame.
            float r0 = hash(id, k, 0), r1 = hash(id, k, 1), r2 = hash(id, k, 2);
            float r3 = hash(id, k, 3), r4 = hash(id, k, 4);
            float bx, by, bz, dx, dy, dz;
            // r0 below 0.22 puts a shard on top pointing up; from 0.22 to 0.72 it sticks out
            // sideways; above 0.72 it hangs down as an icicle.
            if (r0 < 0.22F) {
                bx = (r1 - 0.5F) * w * 0.8F;
                bz = (r2 - 0.5F) * w * 0.8F;
                by = h;
                dx = (r1 - 0.5F) * 1.2F + (r3 - 0.5F) * 0.5F;
                dy = 1;
                dz = (r2 - 0.5F) * 1.2F + (r4 - 0.5F) * 0.5F;
            } else {
                // Sides 0 to 3 are the +x, −x, +z and −z faces at half width, and along slides the
                // shard across the face.
                int side = (int) (r1 * 3.999F);
                float along = (r2 - 0.5F) * w * 0.85F;
                boolean icicle = r0 > 0.72F;
                float hy = icicle ? h * (0.25F + 0.45F * r3) : h * (0.15F + 0.8F * r3);
                bx = side == 0 ? hw : (side == 1 ? -hw : along);
                by = hy;
                bz = side == 2 ? hw : (side == 3 ? -hw : along);
                float nx = side == 0 ? 1 : (side == 1 ? -1 : 0), nz = side == 2 ? 1 : (side == 3 ? -1 : 0);
                if (icicle) {
                    dx = nx * 0.25F + (r4 - 0.5F) * 0.2F;
                    dy = -1;
                    dz = nz * 0.25F + (r4 - 0.5F) * 0.2F;
                } else {
                    dx = nx + (r4 - 0.5F) * 0.7F;
                    dy = (r3 - 0.35F) * 1.1F;
                    dz = nz + (r2 - 0.5F) * 0.7F;
                }
            }
            float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
            dx /= dl;
            dy /= dl;
            dz /= dl;
            // Judged again from the normalized direction: a hanging shard ends with dy at or below
            // about −0.94, while sideways shards stay above −0.8.
            boolean icicle = dy < -0.8F;
            float len = (icicle ? 0.2F + 0.32F * r4 : 0.16F + 0.3F * r3) * scale * ease;
            float rad = len * (icicle ? 0.17F : 0.24F + 0.08F * r1);
             // Root sunken slightly into the surface so it reads as growing out of the ice.
             float px=x0+bx-dx*len*.15F,py=y0+by-dy*len*.15F,pz=z0+bz-dz*len*.15F;
             // r2 turns the root square by 0 to 2π.
             shard(out,px,py,pz,dx,dy,dz,len,rad,r2*6.2831855F,lit,g); shards++;
        }
        // Twinkling specks on the surface.
        for (int k = 0; k < 4; k++) {
            float ph = hash(id, k + 40, 0) * (float) Math.PI * 2.0F;
            // Squaring, then cubing, gives sin⁶, which stays near 0 most of the time and peaks
            // briefly; specks under 0.05 are skipped.
            float s = Mth.m_14031_(twinkle + ph);
             s*=s;
             float tw = s * s * s * g;
             // A false result from BreathDraw39.color skips the speck.
             if (tw < 0.05F || !BreathDraw39.color(0.9F, 0.97F, 1.0F, 0.04F * tw, 0.95F * tw, lit))
                continue;
            float gx=x0+(hash(id,k+40,1)-.5f)*w*1.1f,gy=y0+h*hash(id,k+40,2),gz=z0+(hash(id,k+40,3)-.5f)*w*1.1f;
            BreathDraw39.spriteCell(out,gx,gy,gz,.08f+.06f*tw,ph,5);
        }
        return shards;
    }
    /**
     * A shard: four faces running from the corners of a rotated root square to the tip, each
     * shaded by its own face normal against a fixed light direction.
     */
    private static void shard(VertexConsumer out, float px, float py, float pz, float dx, float dy, float dz,
            float len, float rad, float spin, float lit, float alpha) {
        // Perpendicular frame.
        float ax, ay, az;
        // When not near vertical, (dz, 0, −dx) is perpendicular to the direction (their dot
        // product is 0); near vertical the x axis is close enough to perpendicular.
        if (Math.abs(dy) < 0.9F) {
            ax = dz;
            ay = 0;
            az = -dx;
        } else {
            ax = 1;
            ay = 0;
            az = 0;
        }
        float al = Mth.m_14116_(ax * ax + ay * ay + az * az);
        ax /= al;
        ay /= al;
        az /= al;
        // b = d × a completes the frame around the shard's axis.
        float bx = dy * az - dz * ay, by = dz * ax - dx * az, bz = dx * ay - dy * ax;
        float c = Mth.m_14089_(spin), s = Mth.m_14031_(spin);
        // The frame is turned by spin and scaled to the root half-width rad.
        float e1x = (ax * c + bx * s) * rad, e1y = (ay * c + by * s) * rad, e1z = (az * c + bz * s) * rad;
        float e2x = (bx * c - ax * s) * rad, e2y = (by * c - ay * s) * rad, e2z = (bz * c - az * s) * rad;
        float tx = px + dx * len, ty = py + dy * len, tz = pz + dz * len;
        for (int f = 0; f < 4; f++) {
            // The corner signs walk the square: (1,1)→(−1,1), (−1,1)→(−1,−1), (−1,−1)→(1,−1),
            // (1,−1)→(1,1), so the four faces close around it.
            float s0 = f != 0 && f != 3 ? -1 : 1, t0 = f < 2 ? 1 : -1;
            float s1 = f != 0 && f != 1 ? 1 : -1, t1 = f != 0 && f != 3 ? -1 : 1;
            float c0x = px+e1x*s0+e2x*t0,c0y=py+e1y*s0+e2y*t0,c0z=pz+e1z*s0+e2z*t0;
            float c1x = px+e1x*s1+e2x*t1,c1y=py+e1y*s1+e2y*t1,c1z=pz+e1z*s1+e2z*t1;
            // The face normal points from the root centre to the edge's midpoint and tilts toward
            // the tip; 1e-5 keeps the divisions finite.
            float mx = (c0x + c1x) * 0.5F - px, my = (c0y + c1y) * 0.5F - py, mz = (c0z + c1z) * 0.5F - pz;
            float ml = Mth.m_14116_(mx * mx + my * my + mz * mz) + 1.0e-5F;
            float nx = mx / ml * 0.8F + dx * 0.35F, ny = my / ml * 0.8F + dy * 0.35F,
                    nz = mz / ml * 0.8F + dz * 0.35F;
            float nl = Mth.m_14116_(nx * nx + ny * ny + nz * nz) + 1.0e-5F;
            float lam = (nx * LX + ny * LY + nz * LZ) / nl;
            float sh = 0.72F + 0.28F * lam;
            // Highlight only for faces with lam above 0.6, rising to 0.48 at lam 1.
            float spec = lam > 0.6F ? (lam - 0.6F) * 1.2F : 0.0F;
            if (!BreathDraw39.color(0.66F * sh, 0.86F * sh, 1.0F * sh, 0.5F * alpha, (0.1F + spec) * alpha, lit))
                continue;
            // color leaves its result in static fields, so the base colour is copied before the
            // tip colour overwrites it.
            float br = BreathDraw39.cr,bg=BreathDraw39.cg,bb=BreathDraw39.cb,ba=BreathDraw39.ca;
            BreathDraw39.color(0.92F, 0.98F, 1.0F, 0.72F * alpha, (0.22F + spec) * alpha, lit);
            float tr = BreathDraw39.cr,tg=BreathDraw39.cg,tb=BreathDraw39.cb,ta=BreathDraw39.ca;
            BreathDraw39.put(out, c0x, c0y, c0z, br, bg, bb, ba, .125f, .375f);
            BreathDraw39.put(out, c1x, c1y, c1z, br, bg, bb, ba, .125f, .375f);
            // The tip is sent twice so each triangular face fills the four vertices of one quad.
            BreathDraw39.put(out, tx, ty, tz, tr, tg, tb, ta, .125f, .375f);
            BreathDraw39.put(out, tx, ty, tz, tr, tg, tb, ta, .125f, .375f);
            BreathDraw39.quads++;
        }
    }

    /** Deterministic value in [0, 1) from mob id, shard index and channel. */
    static float hash(int id, int k, int c) {
        // Mixes the three inputs with multiply and xor-shift steps, so nearby ids and indices give
        // unrelated values.
        int h = id * 668265261 + k * 374761393 + c * -1640531527;
        h ^= h >>> 15;
        h *= -2048144789;
        h ^= h >>> 13;
        h *= -1028477387;
        h ^= h >>> 16;
        // The low 24 bits divided by 2^24 fall in [0, 1).
        return (h & 0xffffff) / 1.6777216E07F;
    }

}
