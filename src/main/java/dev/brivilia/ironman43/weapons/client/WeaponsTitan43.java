package dev.brivilia.ironman43.weapons.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side entry points for Titan weapons: slashes, ram impacts, the
 * ground anchor, ignition and flame timings, talons, stab chips and the
 * per-tube orbital missile lookup.
 */
public final class WeaponsTitan43 {
    private WeaponsTitan43() {}

    // Event counters.
    public static long blows;
    public static long impacts;
    public static long plants;
    public static long lifts;
    public static long ignitions;

    /** Last slash kind. */
    public static int lastBlowKind = -1;

    /**
     * Starts a slash of this kind at the current time, plays its sound, records the kind and
     * counts the blow.
     */
    public static void blow(Player p, int kind, float bodyYaw) {
        WeaponsVis43 v = WeaponsVis43.of(p.m_19879_());
        v.slash(kind, WeaponsVis43.now(), bodyYaw, -1);
        WeaponsSounds43.slash(p, kind);
        lastBlowKind = kind;
        blows++;
    }

    public static void impact(Vec3 at, Vec3 dir, int kind, boolean self) {
        double now = WeaponsVis43.now();
        WeaponsFx43.hit(at, now, kind, dir);
        WeaponsSounds43.ramHit(at, kind);
        if (self) WeaponsFx43.ramKick(now, kind);
        impacts++;
    }

    public static void anchor(LocalPlayer p, boolean on) {
        WeaponsVis43 me = WeaponsVis43.of(p.m_19879_());
        double now = WeaponsVis43.now();
        if (on) {
            me.anchor = true;
            me.anchorAt = now;
            // Resets the end time to the -1e9 unset value so that a lift from an earlier anchor
            // does not carry into this one.
            me.anchorEndAt = -1e9;
            // Assume the anchor locally ahead of the server.
            WeaponsClient43.serverAnchor = true;
            WeaponsSounds43.anchorPlant(p);
            plants++;
        } else if (me.anchor) {
            me.anchor = false;
            me.anchorEndAt = now;
            lifts++;
        }
    }

    public static void ignition(Player p, double ticks) {
        // The ignite time is stored as an absolute time, the given ticks ahead of now.
        WeaponsVis43.of(p.m_19879_()).titanIgniteAt = WeaponsVis43.now() + ticks;
        ignitions++;
    }

    public static void flames(Player p, double a0, double a1, double b0, double b1) {
        WeaponsVis43 v = WeaponsVis43.of(p.m_19879_());
        double now = WeaponsVis43.now();
        // The six slots hold two windows, each a start, an end and a third value (3 for the first,
        // 1 for the second). The offsets are relative to now.
        v.titanFlame[0] = now + a0; v.titanFlame[1] = now + a1; v.titanFlame[2] = 3;
        v.titanFlame[3] = now + b0; v.titanFlame[4] = now + b1; v.titanFlame[5] = 1;
    }

    public static void talons(Player p, boolean on) {
        WeaponsVis43.of(p.m_19879_()).titanStab = on;
        talonSets++;
    }

    public static long talonSets;

    /** Stab-clamp block chips: while the talon tips are fresh, spray particles
     *  of the block under each tip (five per tip). */
    public static void stabChips(Player p) {
        Minecraft mc = Minecraft.m_91087_();
        WeaponsVis43 v = WeaponsVis43.of(p.m_19879_());
        // Chips spray only while the clamp tips were set within the last 4 frames, and only when a
        // level is loaded.
        if (mc.f_91073_ == null || v.clampTipFrame < WeaponsFx43.frame - 4) return;
        chipBursts++;
        for (Vec3 tip : v.clampTips) {
            if (tip == null) continue;
            // Look just under the tip, then one block lower if that is air.
            BlockPos at = BlockPos.m_274561_(tip.f_82479_, tip.f_82480_ - 0.05, tip.f_82481_);
            BlockState st = mc.f_91073_.m_8055_(at);
            if (st.m_60795_()) st = mc.f_91073_.m_8055_(at.m_7495_());
            // Air and invisible blocks have nothing to draw as block particles.
            if (st.m_60795_() || st.m_60799_() == RenderShape.INVISIBLE) continue;
            BlockParticleOption chip = new BlockParticleOption(ParticleTypes.f_123794_, st);
            for (int i = 0; i < 5; i++) {
                // Each chip gets a random horizontal heading, a horizontal speed of 0.05 to 0.14
                // and an upward speed of 0.16 to 0.32.
                double a = CHIP_RNG.m_188500_() * Math.PI * 2.0;
                double sp = 0.05 + CHIP_RNG.m_188500_() * 0.09;
                mc.f_91073_.m_7106_(chip, tip.f_82479_, tip.f_82480_ + 0.06, tip.f_82481_,
                        Math.cos(a) * sp, 0.16 + CHIP_RNG.m_188500_() * 0.16, Math.sin(a) * sp);
                chips++;
            }
        }
    }

    public static long chipBursts;
    public static long chips;

    private static final RandomSource CHIP_RNG = RandomSource.m_216327_();

    /**
     * Fills {@code pos}/{@code tan} for tube {@code i} of the newest kind-1
     * salvo cast by {@code caster}. False when there is no level or no such
     * salvo, or when {@link MissilesClient43#missileAt} reports none.
     */
    public static boolean missile(int caster, int i, float partial, double[] pos, double[] tan) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return false;
        double t = WeaponsVis43.time(partial);
        MissilesClient43.Salvo best = null;
        for (MissilesClient43.Salvo s : MissilesClient43.SALVOS)
            if (s.caster == caster && s.kind == 1 && (best == null || s.start > best.start)) best = s;
        return best != null && MissilesClient43.missileAt(mc, best, i, t, partial, pos, tan);
    }

    public static float boost(Player p) {
        if (p == null) return 0;
        WeaponsVis43 v = WeaponsVis43.of(p.m_19879_());
        double now = WeaponsVis43.now();
        // The stronger of the two ram boosts, slots 0 and 1, is used.
        return Math.max(v.ramBoost(now, 0, 0), v.ramBoost(now, 1, 0));
    }

    /** True if this player is anchored in the ground. */
    public static boolean anchored(Player p) {
        return p != null && WeaponsVis43.of(p.m_19879_()).anchor;
    }
}
