/*
 * AI goals that make the mech fight and idle. Retaliate and Hunt choose and set the mech's target.
 * Combat reads that target each tick and passes it to the mech's combatTick. Watch and LookAround
 * only turn the head, and only while the mech has no target or is not held by qaStand. qaPeaceful
 * stops both targeting goals, and a live qaTarget takes over from Hunt's scan.
 */
package dev.brivilia.lexmech40;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

final class LexMechGoals40 {
    private LexMechGoals40() {}

    /** Runs the mech's combat every tick while it has a live target. */
    static final class Combat extends Goal {
        private final LexMech40 mech;
        /**
         * Claiming MOVE and LOOK keeps goals with either flag from running at the same time as
         * this one, so idle looking stops during combat.
         */
        Combat(LexMech40 mech) { this.mech = mech; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        public boolean m_8036_() {
            LivingEntity t = mech.m_5448_();
            // Runs only with a target that passes m_6084_ while the mech does not report m_21224_.
            // Reusing this test as the continue check ends combat as soon as either side drops
            // out.
            return t != null && t.m_6084_() && !mech.m_21224_();
        }
        public boolean m_8045_() { return m_8036_(); }
        /**
         * Returning true has the tick run on every game tick, not every other one, so combatTick
         * sees each tick.
         */
        public boolean m_183429_() { return true; }
        /**
         * On ending, stops the mech's path and zeroes both movement inputs so no combat motion
         * carries over.
         */
        public void m_8041_() { mech.m_21573_().m_26573_(); mech.m_21566_().m_24988_(0.0F, 0.0F); }
        /**
         * The target can be cleared between the start check and this tick, hence the null check.
         */
        public void m_8037_() { LivingEntity t = mech.m_5448_(); if (t != null) mech.combatTick(t); }
    }

    /** Now and then, with no target, looks at the nearest player for a while. */
    static final class Watch extends Goal {
        private final LexMech40 mech;
        private Player watched;
        /**
         * Ticks left to keep watching; set on start and counted down each tick.
         */
        private int time;
        Watch(LexMech40 mech) { this.mech = mech; m_7021_(EnumSet.of(Flag.LOOK)); }
        public boolean m_8036_() {
            if (mech.m_5448_() != null || mech.qaStand) return false;
            // The random roll must be at or below 0.03, so about 3 checks in 100 go on to look for
            // a player.
            if (mech.m_217043_().m_188501_() > 0.03F) return false;
            watched = mech.m_9236_().m_45930_(mech, 28.0);
            return watched != null;
        }
        public boolean m_8045_() {
            return watched != null && watched.m_6084_() && time > 0
                    && mech.m_5448_() == null && !mech.qaStand;
        }
        /**
         * m_188503_(60) gives 0 to 59, so the watch lasts 60 to 119 ticks.
         */
        public void m_8056_() { time = 60 + mech.m_217043_().m_188503_(60); }
        public void m_8037_() {
            time--;
            mech.m_21563_().m_24950_(watched.m_20185_(), watched.m_20188_(), watched.m_20189_(), 3.0F, 3.0F);
        }
    }

    /** Idle looking around, disabled while standing still for QA. */
    static final class LookAround extends RandomLookAroundGoal {
        private final LexMech40 mech;
        LookAround(LexMech40 mech) { super(mech); this.mech = mech; }
        /**
         * qaStand is tested first, so the parent's own start test is skipped entirely while
         * standing.
         */
        @Override public boolean m_8036_() { return !mech.qaStand && super.m_8036_(); }
        @Override public boolean m_8045_() { return !mech.qaStand && super.m_8045_(); }
    }

    /** Targets whoever last hurt the mech, unless it is an ally, a boss or a neutral mob. */
    static final class Retaliate extends TargetGoal {
        private final LexMech40 mech;
        /**
         * The hurt stamp this goal last acted on; an equal stamp means the same hit was already
         * answered.
         */
        private int timestamp;
        Retaliate(LexMech40 mech) { super(mech, true); this.mech = mech; m_7021_(EnumSet.of(Flag.TARGET)); }
        public boolean m_8036_() {
            if (mech.qaPeaceful || mech.qaTarget != null) return false;
            LivingEntity by = mech.m_21188_();
            int stamp = mech.m_21213_();
            if (by == null || stamp == timestamp || LexMechCombat40.ally(by)
                    || LexMechCombat40.boss(by) || by instanceof NeutralMob
                    || !LexMechCombat40.hostile(mech, by)) return false;
            LivingEntity current = mech.m_5448_();
            // Keeps a superman target when the attacker is not a superman.
            if (current != null && LexMechCombat40.superman(current) && !LexMechCombat40.superman(by))
                return false;
            return m_26150_(by, TargetingConditions.m_148352_().m_148355_().m_26893_());
        }
        @Override public void m_8056_() {
            mech.m_6710_(mech.m_21188_());
            // Storing the stamp makes the next start check reject the same hit, so one hit starts
            // retaliation once.
            timestamp = mech.m_21213_();
            f_26138_ = 300;
            super.m_8056_();
        }
    }

    /**
     * Picks a target: the nearest hostile superman player first, then the
     * nearest monster, then the nearest other hostile player. A QA target
     * overrides the scan.
     */
    static final class Hunt extends TargetGoal {
        private final LexMech40 mech;
        private LivingEntity pick;
        /**
         * Tick count before which no new scan is made.
         */
        private int nextScan;
        /**
         * Also serves as the vertical half-height of the player search box.
         */
        static final double MONSTER_RANGE = 24.0;
        Hunt(LexMech40 mech) { super(mech, false); this.mech = mech; m_7021_(EnumSet.of(Flag.TARGET)); }
        public boolean m_8036_() {
            if (mech.qaPeaceful) return false;
            if (mech.qaTarget != null) {
                pick = mech.qaTarget.m_6084_() ? mech.qaTarget : null;
                // Starts only if the QA target is not already the current target, so the goal does
                // not restart every check.
                return pick != null && pick != mech.m_5448_();
            }
            if (mech.f_19797_ < nextScan) return false;
            // Limits scans to one per 10 ticks: a scan at tick 100 allows the next at 110.
            nextScan = mech.f_19797_ + 10;
            pick = best();
            LivingEntity current = mech.m_5448_();
            if (pick == null || pick == current) return false;
            if (current != null && current.m_6084_()) {
                // A superman pick replaces the current target only when the current one is not a
                // superman.
                if (LexMechCombat40.superman(pick)) return !LexMechCombat40.superman(current);
                // Switch from a player to a monster only if that player is not superman and has not hit us recently.
                boolean currentAttacker = current == mech.m_21188_() && (mech.f_19797_ - mech.m_21213_()) < 200;
                // With the player's last hit at tick 1000, at tick 1150 the gap is 150, which is
                // below 200, so there is no switch. At tick 1250 a monster pick may replace that
                // player.
                return LexMechCombat40.monster(pick) && current instanceof Player
                        && !LexMechCombat40.superman(current) && !currentAttacker;
            }
            // With no live current target, any pick is taken.
            return true;
        }
        private LivingEntity best() {
            // The search radius comes from the f_22277_ attribute. The box pre-filter is followed
            // by a true distance check, so players in the box corners beyond range are dropped.
            double range = mech.m_21133_(Attributes.f_22277_);
            List<Player> players = mech.m_9236_().m_6443_(Player.class,
                    mech.m_20191_().m_82377_(range, MONSTER_RANGE, range),
                    p -> LexMechCombat40.hostile(mech, p) && p.m_20280_(mech) <= range * range);
            Player suited = null, other = null;
            double ds = Double.MAX_VALUE, dO = Double.MAX_VALUE;
            for (Player p : players) {
                boolean see = mech.m_21574_().m_148306_(p);
                // Targets out of sight count as twice as far away.
                double d = p.m_20280_(mech) * (see ? 1.0 : 4.0);
                if (LexMechCombat40.superman(p)) { if (d < ds) { ds = d; suited = p; } }
                else if (d < dO) { dO = d; other = p; }
            }
            // A superman player wins over any monster, whatever the distance.
            if (suited != null) return suited;
            LivingEntity monster = null;
            double dm = Double.MAX_VALUE, r = MONSTER_RANGE;
            // The monster box is 24 wide each way and 16 up or down, then cut to a 24-block
            // sphere.
            for (Mob m : mech.m_9236_().m_6443_(Mob.class,
                    mech.m_20191_().m_82377_(r, 16.0, r),
                    e -> LexMechCombat40.monster(e) && e.m_20280_(mech) <= r * r)) {
                boolean see = mech.m_21574_().m_148306_(m);
                double d = m.m_20280_(mech) * (see ? 1.0 : 4.0);
                if (d < dm) { dm = d; monster = m; }
            }
            // Any monster in range beats a player who is not a superman. monsterPicks counts these
            // choices.
            if (monster != null) { LexMech40.monsterPicks++; return monster; }
            return other;
        }
        @Override public void m_8056_() { mech.m_6710_(pick); f_26137_ = pick; super.m_8056_(); }
        @Override public boolean m_8045_() {
            // With a QA target, keeps running only while it is alive and still the mech's target;
            // otherwise the parent's rules decide.
            if (mech.qaTarget != null) return mech.qaTarget.m_6084_() && mech.m_5448_() == mech.qaTarget;
            return super.m_8045_();
        }
    }
}
