package dev.brivilia.lex40;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tactical combat AI for soldiers.
 *
 * GOALS: Combat (strafe / approach / fire), Stroll while able to walk.
 * TARGETING: players (optionally Superman-only), hostile monsters, and retaliation. Calm
 * entities are excluded by LexFaction40.
 * MOVEMENT: flank arc, strafe, approach when out of sight or range, retreat when crowded,
 * swap strafe direction when stuck.
 */
public final class LexAi40 {
    private LexAi40() {}

    static final double MIN_RANGE = 8.0, MAX_RANGE = 24.0, FIRE_RANGE = 30.0;
    // Pistol standoff + engage band (shorter)
    static final double PISTOL_MIN = 6.0, PISTOL_MAX = 18.0, PISTOL_FIRE = 24.0;
    /** AI activity counters. */
    public static int strafeFlips, approaches, retreats, monsterTargets, immobileTicks, groundHoldTicks;

    /** Target validation: alive, not a spectator, not calm, not a creative/spectator player, within follow range. */
    static boolean valid(LexSoldier40 s, LivingEntity t) {
        if (t == null || !t.m_6084_() || t.m_5833_() || LexFaction40.calm(s, t)) return false;
        // never engage creative or spectator players
        if (t instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) return false;
        double follow = s.m_21133_(Attributes.f_22277_);
        // Compares squared distances. Scaling the squared range by 1.2 widens the reach about
        // 9.5%, so a follow value of 32 allows about 35 blocks.
        return s.m_20280_(t) <= follow * follow * 1.2;
    }

    /** Ticks the target must be seen before the weapon fires. */
    static final int AIM_SETTLE = 8;

    /** Firefight: strafe, re-approach via a flank point when out of sight or range, retreat if crowded. */
    static final class Combat extends Goal {
        private final LexSoldier40 s;
        private int strafeTicks, repath, stuck;
        private boolean strafeLeft, hold; // hold = stand still for this strafe segment
        private final float flank;
        private Vec3 lastPos = Vec3.f_82478_;

        Combat(LexSoldier40 s) { this.s = s; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
            // Maps the low 16 bits of the hash into [-1, 1], so each soldier keeps one fixed flank
            // side for life. For example, 0x8000 gives 32768/65535*2-1, about 0. Multiplied by 40
            // degrees in flankPoint, this spreads soldiers up to 40 degrees either side.
            flank = ((s.m_20148_().hashCode() & 0xFFFF) / 65535f) * 2f - 1f; }

        public boolean m_8036_() { return valid(s, s.m_5448_()); }
        /**
         * After 240 ticks without sight (12 seconds at 20 ticks per second), the goal ends even if
         * the target is still valid.
         */
        public boolean m_8045_() { return valid(s, s.m_5448_()) && lost < 240; }
        public boolean m_183429_() { return true; }

        private int lost; // ticks without LOS while engaged
        @Override public void m_8056_() { s.m_21561_(true); strafeTicks = 0; repath = 0; lost = 0; s.seeTicks = 0; }
        @Override public void m_8041_() { s.m_21561_(false); s.setAimingRifle(false); s.m_21573_().m_26573_();
            s.m_21570_(0f); s.m_21564_(0f); s.seeTicks = 0; s.weaponTick(null, false); }

        @Override
        public void m_8037_() {
            LivingEntity t = s.m_5448_();
            if (t == null) return;
            int ws = s.weaponState();
            // State 3 counts as both pistol and rifle mode. State 2 uses the pistol bands but
            // never fires and never walks.
            boolean pistolMode = ws == 3 || ws == 2;
            boolean rifleMode = ws == 0 || ws == 3; // weapon states that may fire
            double minRange = pistolMode ? PISTOL_MIN : MIN_RANGE;
            double maxRange = pistolMode ? PISTOL_MAX : MAX_RANGE;
            double fireRange = pistolMode ? PISTOL_FIRE : FIRE_RANGE;
            double d = Math.sqrt(s.m_20280_(t));
            boolean see = s.m_21574_().m_148306_(t);
            if (see) { s.seeTicks++; lost = 0; } else { s.seeTicks = 0; lost++; }
            Vec3 aim = LexSoldier40.aimPoint(t);
            s.m_21563_().m_24950_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 40f, 40f);
            boolean grounded = s.groundAllowsFire();

            // Aiming holds while within 40 blocks and either sight was lost under 50 ticks ago or
            // a reload is running. It always drops in state 1 or when the ground disallows fire.
            boolean aimRifle = (((lost < 50 && d < 40) || (s.isReloading() && d < 40))) && ws != 1 && grounded;
            s.setAimingRifle(aimRifle);
            boolean canWalk = s.canWalk() && ws != 2;
            if (!canWalk) {
                // no ground movement; keep facing the target only while airborne
                immobileTicks++;
                s.m_21573_().m_26573_();
                s.m_21566_().m_24988_(0f, 0f);
                if (!s.grounded()) s.m_21391_(t, 30f, 30f);
                else if (!grounded) groundHoldTicks++;
            } else if (!see || d > maxRange) {
                // out of sight or too far: periodically path toward a flank point
                if (--repath <= 0) {
                    // Repaths every 12 to 21 ticks rather than every tick. Beyond 32 blocks the
                    // approach speed rises to 1.15.
                    repath = 12 + s.m_217043_().m_188503_(10);
                    Vec3 goal = flankPoint(t, d, maxRange);
                    double speed = d > 32.0 ? 1.15 : 1.0;
                    s.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, speed);
                    approaches++;
                }
            } else {
                s.m_21573_().m_26573_(); // stop pathing, steer manually
                // Strafe segments last 18 to 57 ticks. More than 12 wedged ticks cuts the segment
                // short and reverses the direction.
                if (--strafeTicks <= 0 || stuck > 12) { // pick a new segment; flip direction when wedged
                    strafeTicks = 18 + s.m_217043_().m_188503_(40);
                    strafeLeft = stuck > 12 ? !strafeLeft : s.m_217043_().m_188499_();
                    hold = s.m_217043_().m_188501_() < 0.3f; // ~30% planted, ~70% on the move
                    stuck = 0; strafeFlips++;
                }
                // back off when crowded, close in near the edge of the band
                float fwd = d < minRange + 1.0 ? -0.7f : d > maxRange - 5 ? 0.35f : d < minRange + 3 ? -0.25f : 0f;
                if (d < minRange + 1.0) retreats++;
                float s2 = hold ? 0f : (strafeLeft ? 0.42f : -0.42f);
                // The min caps fwd at -0.2, so a reloading soldier never advances.
                if (s.isReloading()) { s2 *= 1.3f; fwd = Math.min(fwd, -0.2f); } // slide faster + back off while reloading
                if (pistolMode) s2 *= 0.6f; // slower footwork with a pistol
                s.m_21566_().m_24988_(fwd, s2);
                s.m_21391_(t, 30f, 30f); // face the target so strafing is sideways
                // wedge detection: attempted movement but negligible displacement
                Vec3 p = s.m_20182_();
                // A squared step under 1e-4 means less than 0.01 blocks moved this tick.
                if ((s2 != 0 || fwd != 0) && p.m_82557_(lastPos) < 1.0e-4) stuck++; else stuck = 0;
                lastPos = p;
            }
            // Bearing from atan2(dz, dx) in degrees, shifted by -90 to the entity yaw convention.
            float yaw = (float)(Mth.m_14136_(aim.f_82481_ - s.m_20189_(), aim.f_82479_ - s.m_20185_()) * (180.0/Math.PI)) - 90f;
            // settled only when it faces the target
            boolean aimed = Math.abs(Mth.m_14118_(s.m_6080_(), yaw)) < 24f;
            // the ray from the muzzle to the aim point must be clear
            boolean clearShot = rifleMode && grounded && see && d <= fireRange && s.seeTicks >= AIM_SETTLE && aimed && !s.isReloading()
                && LexBallistics40.lineOfFireClear(s, s.muzzle(), aim);
            s.weaponTick(t, clearShot);
        }

        /** Flank point: lateral arc around the target at firing standoff. */
        private Vec3 flankPoint(LivingEntity t, double d, double maxRange) {
            Vec3 from = s.m_20182_().m_82546_(t.m_20182_());
            // A near-zero offset has no usable direction, so +x is used instead. Otherwise the
            // offset is flattened to horizontal before normalizing.
            Vec3 out = from.m_165925_() < 1.0E-4 ? new Vec3(1, 0, 0)
                    : new Vec3(from.f_82479_, 0, from.f_82481_).m_82541_();
            double ang = flank * Math.toRadians(40); double cos = Math.cos(ang), sin = Math.sin(ang);
            Vec3 rot = new Vec3(out.f_82479_*cos - out.f_82481_*sin, 0, out.f_82479_*sin + out.f_82481_*cos);
            // Radius is 11 in pistol mode (PISTOL_MAX is below MAX_RANGE) and 15 otherwise. It
            // never exceeds the current distance, so the goal point is never farther out than the
            // soldier already is.
            double r = Math.min(d, maxRange < MAX_RANGE ? 11.0 : 15.0);
            return t.m_20182_().m_82549_(rot.m_82490_(r));
        }
    }

    /** Random stroll, only while the soldier is able to walk. */
    static final class Stroll extends WaterAvoidingRandomStrollGoal {
        private final LexSoldier40 s;
        Stroll(LexSoldier40 s, double v) { super(s, v); this.s = s; }
        private boolean able() {
            if (!s.canWalk()) return false;
            // no ground movement in weapon state 2
            return s.weaponState() != 2;
        }
        @Override public boolean m_8036_() { return able() && super.m_8036_(); }
        @Override public boolean m_8045_() { return able() && super.m_8045_(); }
    }

    /** Targets the nearest eligible player (optionally Superman only) and alerts idle squadmates. */
    static final class Hunt extends TargetGoal {
        private final boolean supermanOnly; private LivingEntity found; private int cooldown;
        Hunt(LexSoldier40 s, boolean supermanOnly) {
            super(s, true, false); // mustSee=true
            this.supermanOnly = supermanOnly;
            m_7021_(EnumSet.of(Flag.TARGET));
            m_26146_(200);
        }
        @Override public boolean m_8036_() {
            // throttle the scan to every 6-11 ticks
            if (--this.cooldown > 0) { return false; }
            // Rescans every 6 to 11 ticks.
            this.cooldown = 6 + this.f_26135_.m_217043_().m_188503_(6);
            LivingEntity cur = this.f_26135_.m_5448_();
            // A live current target is kept. In Superman-only mode a non-Superman target is
            // dropped and the scan goes ahead.
            if (cur != null && cur.m_6084_() && (!this.supermanOnly || LexFaction40.superman(cur))) { return false; }
            // Seeding bd with range squared limits candidates to the goal's follow range.
            double range = this.m_7623_(); Player best = null; double bd = range * range;
            for (Player p : this.f_26135_.m_9236_().m_6907_())
                if (p.m_6084_() && !p.m_5833_() && !p.m_7500_() && this.f_26135_.m_6779_(p) && (!this.supermanOnly || LexFaction40.superman(p))) {
                    double d = this.f_26135_.m_20280_(p);
                    if (d < bd && (d < 256.0 || this.f_26135_.m_21574_().m_148306_(p))) { best = p; bd = d; } // within 16 blocks no sight is needed
                }
            this.found = best;
            return best != null;
        }
        @Override public void m_8056_() {
            this.f_26137_ = this.found; this.f_26135_.m_6710_(this.found); super.m_8056_();
            // squad call-to-arms: alert idle same-type teammates within 24 blocks
            List<LexSoldier40> mates = this.f_26135_.m_9236_().m_6443_(LexSoldier40.class,
                new AABB(this.f_26135_.m_20183_()).m_82400_(24.0),
                m -> m != this.f_26135_ && m.m_6084_() && m.m_5448_() == null && m.m_6095_() == this.f_26135_.m_6095_());
            // Only mates with no target are given one, so existing fights are never redirected.
            for (LexSoldier40 m : mates) m.m_6710_(this.found);
        }
    }

    /** Search range for hostile mobs. */
    static final double MONSTER_RANGE = 20.0;

    /** Targets the nearest hostile mob (LexMonsters41.hostile) within MONSTER_RANGE. */
    static final class HuntMonsters extends TargetGoal {
        private LivingEntity found; private int cooldown;
        HuntMonsters(LexSoldier40 s) {
            super(s, true, false); // mustSee=true
            m_7021_(EnumSet.of(Flag.TARGET));
            m_26146_(100);
        }
        @Override public boolean m_8036_() {
            // throttle the scan to every 8-13 ticks
            if (--this.cooldown > 0) { return false; }
            // Rescans every 8 to 13 ticks.
            this.cooldown = 8 + this.f_26135_.m_217043_().m_188503_(6);
            // don't re-pick while already on a live non-player target
            LivingEntity cur = this.f_26135_.m_5448_();
            // A player target does not block the scan, so a nearer hostile mob can replace it.
            if (cur != null && cur.m_6084_() && !(cur instanceof Player)) { return false; }
            double r = MONSTER_RANGE; Mob best = null; double bd = r * r;
            // The search box reaches MONSTER_RANGE horizontally but only 10 blocks vertically.
            for (Mob m : this.f_26135_.m_9236_().m_6443_(Mob.class, this.f_26135_.m_20191_().m_82377_(r, 10.0, r),
                    LexMonsters41::hostile)) {
                double d = this.f_26135_.m_20280_(m);
                if (d < bd && (d < 36.0 || this.f_26135_.m_21574_().m_148306_(m))) { best = m; bd = d; } // within 6 blocks no sight is needed
            }
            this.found = best;
            return best != null;
        }
        @Override public void m_8056_() {
            this.f_26137_ = this.found; this.f_26135_.m_6710_(this.found); LexAi40.monsterTargets++;
            super.m_8056_();
        }
    }

    /** Retaliate: fight back when hit, except against calm entities; only same-type allies are alerted. */
    static final class Retaliate extends HurtByTargetGoal {
        Retaliate(LexSoldier40 s) { super(s); m_26044_(); }
        @Override public boolean m_8036_() {
            LivingEntity attacker = f_26135_.m_21188_();
            if (attacker != null && LexFaction40.calm(f_26135_, attacker)) return false;
            return super.m_8036_(); // vanilla revenge target selection
        }
        @Override protected void m_5766_(Mob mob, LivingEntity target) {
            // Only mobs of the same type are given the attacker as target.
            if (mob.m_6095_() == this.f_26135_.m_6095_()) super.m_5766_(mob, target);
        }
    }
}
