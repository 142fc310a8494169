package dev.brivilia.ironman43.flight;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.item.SuitPieces;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Free-fall assist — shared server+client math. Two manoeuvres:
 *    • DIVE (0x01)
 *    • SAVE (0x02)
 *  plus fall-damage prediction, the shared assist primitives and the flare salvo. */
public final class IronFall43 {

    /**
     * Match the 0x01 and 0x02 codes above.
     */
    public static final int KIND_DIVE = 1, KIND_SAVE = 2;

    // ── dive (intent-down) ─────────────────────────────────────────────────────
    /** Start no higher than this above ground. */
    public static final double DIVE_AIR = 25.0;
    public static final int DIVE_WINDOW = 14;
    public static final float DIVE_TAP = 0.2f;
    public static final float DIVE_RATE = 2.05f;

    // ── save (no-weave) ────────────────────────────────────────────────────────
    public static final double PULL_ACCEL = 0.3;
    public static final int PULL_SWING = 8;
    public static final float SAVE_RATE = 4.1f;
    public static final int SAVE_LEAD = 3;
    /** Minimum save height above ground. */
    public static final double SAVE_MIN_H = 15.0;
    public static final double SAVE_ACCEL = 0.32, SAVE_ACCEL_MAX = 0.9;
    public static final double SAVE_RISE = 1.5;
    public static final int SAVE_RISE_TICKS = 16, SAVE_SPIN_TICKS = 14;

    // ── traversal (both manoeuvres) ────────────────────────────────────────────
    public static final int X_MIN = 6, X_MAX = 22;
    /** Traversal speed cap. */
    public static final double X_CAP = 1.6;

    public static final int ROLL_TICKS = 14;
    public static final double ROLL_SHIFT = 2.4;
    public static final long ROLL_TAP_NANOS = 300_000_000L;
    public static final int ROLL_GAP = 4;

    /** FLARES: 7 flares per side, launched sideways + rearward. */
    public static final int FLARE_COOLDOWN = 160, FLARE_SALVOS = 2, FLARE_GAP = 5;
    public static final int FLARES_SIDE = 7, FLARE_LIFE_MIN = 56, FLARE_LIFE_RANDOM = 24;
    public static final double LURE_RANGE = 64.0, LURE_HIT = 1.6;

    /** A living, non-spectator player wearing the MK43 housing whose flight form isn't formed and
     *  who doesn't wear a full suit set. */
    public static boolean unsuited(Player p) {
        // Null-safe: a null player is never unsuited.
        return p != null && p.m_6084_() && !p.m_5833_()
                && IronMan43.wearsHousing(p)
                && !IronFlight43.formed(p)
                && !SuitPieces.full(p);
    }

    /** In an actual fall — airborne, not flying, gliding, riding, swimming, in lava or climbing, and
     *  without slow falling or levitation. */
    public static boolean freeFall(Player p) {
        return !p.m_20096_() && !p.m_150110_().f_35935_ && !p.m_21255_() && !p.m_20159_() && !p.m_20069_()
                && !p.m_20077_() && !p.m_6147_()
                && !p.m_21023_(MobEffects.f_19591_)
                && !p.m_21023_(MobEffects.f_19620_);
    }

    /** Clearance to the nearest collidable volume beneath the player within {@code max} blocks,
     *  probed from the centre and the four corners of the hitbox (server + client identical). */
    public static double airBelow(Level lvl, Player p, double max) {
        AABB bb = p.m_20191_();
        // Rays start 0.05 above the hitbox bottom, so they don't begin inside the block underfoot.
        // The 0.05 is taken back off the result. Example: feet at 65.0 over a surface at 62.0
        // gives 65.05 - 62.0 - 0.05 = 3.0.
        double minY = bb.f_82289_ + 0.05, res = max;
        // Centre plus four corners inset by 0.04, so a ledge under any corner counts as ground.
        double[][] pts = {
                {p.m_20185_(), p.m_20189_()},
                {bb.f_82288_ + 0.04, bb.f_82290_ + 0.04}, {bb.f_82291_ - 0.04, bb.f_82290_ + 0.04},
                {bb.f_82288_ + 0.04, bb.f_82293_ - 0.04}, {bb.f_82291_ - 0.04, bb.f_82293_ - 0.04}};
        for (double[] pt : pts) {
            Vec3 from = new Vec3(pt[0], minY, pt[1]);
            // Each ray reaches only as far as the best clearance so far, so later rays can only
            // find nearer ground.
            BlockHitResult hr = lvl.m_45547_(new ClipContext(
                    from, from.m_82492_(0, res + 0.05, 0),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, p));
            if (hr.m_6662_() != HitResult.Type.MISS)
                res = Math.min(res, Math.max(0, minY - hr.m_82450_().f_82480_ - 0.05));
        }
        // Returns max when every ray misses; never negative.
        return res;
    }

    /** Centre-only probe of the clearance beneath the player within {@code max} blocks. */
    public static double airBelowMiddle(Level lvl, Player p, double max) {
        AABB bb = p.m_20191_();
        Vec3 from = new Vec3(p.m_20185_(), bb.f_82289_ + 0.05, p.m_20189_());
        BlockHitResult hr = lvl.m_45547_(new ClipContext(
                from, from.m_82492_(0, max + 0.05, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, p));
        return hr.m_6662_() == HitResult.Type.MISS
                ? max
                : Math.max(0, from.f_82480_ - hr.m_82450_().f_82480_ - 0.05);
    }

    /** The block a fall from the player's current feet position would hit within {@code max}
     *  blocks. Null in open air. Probes along the centre ray of {@link #airBelow}. */
    public static BlockPos landing(Level lvl, Player p, double max) {
        Vec3 from = new Vec3(p.m_20185_(), p.m_20191_().f_82289_ + 0.05, p.m_20189_());
        BlockHitResult hr = lvl.m_45547_(new ClipContext(
                from, from.m_82492_(0, max, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, p));
        return hr.m_6662_() == HitResult.Type.MISS ? null : hr.m_82425_();
    }

    /** Estimates the fall damage on landing after falling {@code dist} more blocks, including the
     *  landing surface, jump boost, resistance and enchantment protection. */
    public static float fallDamage(Player p, double dist) {
        if (p.m_150110_().f_35934_ || p.m_150110_().f_35936_) return 0f;
        Level lvl = p.m_9236_();
        // Probes 2 blocks past the predicted fall, so a surface just beyond it is still found.
        BlockPos bp = landing(lvl, p, dist + 2);
        float mult = 1f, extra = 0f;
        if (bp != null) {
            BlockState st = lvl.m_8055_(bp);
            // Landing surfaces that take all of the fall damage.
            if ((!lvl.m_6425_(bp).m_76178_() && lvl.m_6425_(bp).m_205070_(FluidTags.f_13131_))   // water
                    || (st.m_60713_(Blocks.f_50374_) && !p.m_20162_())
                    || st.m_60713_(Blocks.f_152499_) || st.m_60713_(Blocks.f_50033_)
                    || st.m_60713_(Blocks.f_50616_)) return 0f;
            if (st.m_60713_(Blocks.f_50335_) || st.m_60713_(Blocks.f_50719_)) mult = 0.2f;
            else if (st.m_60734_() instanceof BedBlock) mult = 0.5f;  // bed
            else if (st.m_60713_(Blocks.f_152588_)) { mult = 2f; extra = 2f; }
            else if (st.m_60713_(Blocks.f_49991_) || (!lvl.m_6425_(bp).m_76178_() && lvl.m_6425_(bp).m_205070_(FluidTags.f_13132_)))
                return Float.MAX_VALUE;                                             // lava: lethal
        }
        float jump = p.m_21124_(MobEffects.f_19603_) == null ? 0
                : p.m_21124_(MobEffects.f_19603_).m_19564_() + 1;
        // Worked example: fall distance so far 10, 20 more blocks, no extra, no jump boost,
        // multiplier 1: 10 + 20 - 3 = 27. With Jump Boost amplifier 1, jump is 2, giving 25.
        float dmg = Mth.m_14167_((p.f_19789_ + (float) dist + extra - 3f - jump) * mult);
        if (dmg <= 0) return 0f;
        MobEffectInstance res = p.m_21124_(MobEffects.f_19606_);
        // Each Resistance level removes 5 of 25: amplifier 0 gives × 0.8, and amplifier 4 or
        // higher gives 0.
        if (res != null) dmg *= Math.max(0, 25 - (res.m_19564_() + 1) * 5) / 25f;      // % reduction factor
        try {                                                   // enchantment protection against the fall
            DamageSource fall = p.m_269291_().m_268989_();
            int epf = EnchantmentHelper.m_44856_(p.m_6168_(), fall);
            // Protection is clamped to 0–20, at 4% per point: epf 8 gives × 0.68.
            if (epf > 0) dmg *= (1f - Mth.m_14045_(epf, 0, 20) / 25f);
        } catch (Throwable ignored) {}
        return dmg;
    }

    /** Would the current fall be lethal from here? */
    public static boolean lethal(Player p, double dist) {
        if (p.m_7500_() || p.m_150110_().f_35934_) return false;
        // Lethal when the predicted damage reaches health plus m_6103_; creative and the f_35934_
        // ability are never lethal.
        return fallDamage(p, dist) >= p.m_21223_() + p.m_6103_();
    }

    // ── Shared assist primitives ──────────────────────────────────────────────────────────────────

    /** Corrective (SAVE) height for a descent of {@code vy} blocks/tick, never below {@link #SAVE_MIN_H}. */
    public static double saveHeight(double vy) { vy = Math.max(0, vy); return Math.max(SAVE_MIN_H, 3.0 * vy + vy * vy / 0.64 + 3.0); }

    /** Height needed to pull out of a descent of {@code vy} blocks/tick. */
    public static double pullHeight(double vy) {
        vy = Math.max(0, vy);
        // Example: vy 1.5 needs 2.25 / 0.6 + 3.0 + 2.5 = 9.25 blocks; vy 0 or below needs 2.5.
        return vy * vy / 0.6 + vy * 2.0 + 2.5;
    }
    /**
     * Constant form times: 24 ticks to dive, 10 to save.
     */
    public static int diveFormTicks() { return (int) Math.ceil(24.0); }
    public static int saveFormTicks() { return (int) Math.ceil(10.0); }

    private static Method setTimed; private static boolean timedLooked;

    /** Deploys the timed suit through NanoSuit43.setTimed, looked up once by reflection. */
    public static boolean deploy(LivingEntity e, float tapSec, float rate, boolean force) {
        // One lookup only; if it fails, deploy returns false from then on.
        if (!timedLooked) { timedLooked = true;
            try { setTimed = Class.forName("dev.brivilia.ironman43.NanoSuit43").getMethod("setTimed",
                    LivingEntity.class, float.class, float.class, boolean.class); } catch (Throwable t) { setTimed = null; } }
        if (setTimed == null) return false;
        try { return Boolean.TRUE.equals(setTimed.invoke(null, e, tapSec, rate, force)); } catch (Throwable t) { return false; }
    }

    /** The Mk85Changed stamp on the housing, or Long.MIN_VALUE when there is none. */
    public static long changed(LivingEntity e) {
        ItemStack st = IronMan43.housing(e);
        // No housing, no tag or no stamp all give Long.MIN_VALUE.
        return st.m_41619_() || !st.m_41782_() || !st.m_41783_().m_128441_("Mk85Changed")
                ? Long.MIN_VALUE : st.m_41783_().m_128454_("Mk85Changed");
    }

    // ── flares ──────────────────────────────────────────────────────────────────────────────────

    /** One flare's position, velocity, lifetime and age. */
    public static final class Flare { public double x, y, z, vx, vy, vz; public int life, age; }

    /** One volley from both ports; the same seed always yields the same trajectories. */
    public static Flare[] salvo(Vec3 portR, Vec3 portL, Vec3 outR, Vec3 back, Vec3 carrier, long seed) {
        // Everything is drawn from this seeded source. Changing the number or order of draws
        // changes every trajectory the same seed produces.
        RandomSource r = RandomSource.m_216335_(seed);
        // Right flares go in slots 0–6, left flares in 7–13.
        Flare[] out = new Flare[FLARES_SIDE * 2];
        for (int side = 0; side < 2; side++) {
            // sx mirrors the outward push for the left port.
            Vec3 port = side == 0 ? portR : portL; double sx = side == 0 ? 1 : -1;
            for (int i = 0; i < FLARES_SIDE; i++) {
                Flare f = new Flare(); f.x = port.f_82479_; f.y = port.f_82480_; f.z = port.f_82481_;
                double spread = 0.55;
                double vx = outR.f_82479_ * sx * 0.62 + back.f_82479_ * 0.55 + (r.m_188500_() - 0.5) * spread;
                // An extra -0.32 tilts every flare downward.
                double vy = outR.f_82480_ * sx * 0.62 + back.f_82480_ * 0.55 - 0.32 + (r.m_188500_() - 0.5) * spread;
                double vz = outR.f_82481_ * sx * 0.62 + back.f_82481_ * 0.55 + (r.m_188500_() - 0.5) * spread;
                // The 1e-4 floor keeps a zero vector from dividing by zero.
                double d = Math.max(1.0E-4, Math.sqrt(vx * vx + vy * vy + vz * vz));
                // Speed is 0.42–0.64, then 90% of the carrier's velocity is added.
                double sp = 0.42 + r.m_188500_() * 0.22;
                f.vx = vx / d * sp + carrier.f_82479_ * 0.9;
                f.vy = vy / d * sp + carrier.f_82480_ * 0.9;
                f.vz = vz / d * sp + carrier.f_82481_ * 0.9;
                // Lifetime is 56 to 79 ticks.
                f.life = FLARE_LIFE_MIN + r.m_188503_(FLARE_LIFE_RANDOM);
                out[side * FLARES_SIDE + i] = f;
            }
        }
        return out;
    }

    public static void step(Flare f) {
        f.x += f.vx; f.y += f.vy; f.z += f.vz;
        // Each step keeps 94% of the velocity and adds 0.025 of downward pull.
        f.vx *= 0.94; f.vy = f.vy * 0.94 - 0.025; f.vz *= 0.94;
        f.age++;
    }

    /** Right and left flare ports (prone-shifted), then the right and backward directions. */
    public static Vec3[] ports(Player p, boolean prone) {
        // Yaw in degrees converted to radians.
        float yaw = p.m_146908_() * 0.017453292F;
        Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
        // Ports sit 0.75 up when standing; prone, 0.7 up and 0.1 back.
        Vec3 b = p.m_20182_().m_82520_(0, prone ? 0.7 : 0.75, 0).m_82549_(prone ? fwd.m_82490_(-0.1) : Vec3.f_82478_);
        // Ports are 0.27 to either side of centre, followed by the right vector and the backward
        // unit vector.
        return new Vec3[]{ b.m_82549_(right.m_82490_(0.27)), b.m_82549_(right.m_82490_(-0.27)), right, fwd.m_82490_(-1) };
    }

    private IronFall43() {}
}
