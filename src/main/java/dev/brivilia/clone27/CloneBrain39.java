/*
 * Runs a clone mob's combat AI on two per-tick paths that share one set of fields. think() keeps
 * or finds a target, draws a power at random weighted by the static per-power tables, telegraphs
 * it through a windup, and then issues it through the clone. Meanwhile space() picks a movement
 * tactic that keeps the clone inside the chosen power's distance band. steer() probes the ground,
 * decides between flying and walking, detects stalls and dispatches each action to a movement
 * routine that ends in fly() (direct velocity writes) or walk() (path navigation).
 * onActionStarted, onActionFinished and interrupted reset the timing fields (decisionAt, readyAt,
 * planned, winding), and the nested Mover and NoLook replace the inherited move and look controls.
 */
package dev.brivilia.clone27;

import dev.brivilia.cut25.Cut25Server;
import dev.brivilia.power.Owners37;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Combat brain: tactics, weighted power choice, telegraphing, flight, pathing and recovery. */
final class CloneBrain39 {
    /**
     * Tactic ids double as indexes into TACTICS, so the two must stay in the same order.
     */
    static final int T_IDLE = 0;
    static final int T_APPROACH = 1;
    static final int T_ORBIT = 2;
    static final int T_RETREAT = 3;
    static final int T_WINDUP = 4;
    static final int T_HOLD = 5;
    static final int T_SEARCH = 6;
    static final int T_RECOVER = 7;
    static final int T_LAND = 8;
    /**
     * Only read by setTactic, which copies the name of the new tactic into
     * SupermanClone27.lastTactic.
     */
    static final String[] TACTICS = {"idle", "approach", "orbit", "retreat", "windup", "hold", "search", "recover",
            "land"};
    /**
     * Minimum dwell before one moving tactic (approach, orbit, retreat) may switch to another;
     * forced switches in setTactic skip it.
     */
    static final int MIN_TACTIC_TICKS = 16;
    /**
     * Speed modifiers handed to path navigation by walk(); DASH_MOD is used only by runMove for
     * power 15.
     */
    static final double WALK_MOD = 0.95;
    static final double JOG_MOD = 1.27;
    static final double RUN_MOD = 1.65;
    static final double DASH_MOD = 2.4;
    /**
     * Degrees per radian, used for every yaw, pitch and turn-rate conversion here.
     */
    private static final double DEG = 57.29577951308232;
    /**
     * Size of every per-power table; power ids run 1 to 18, and 0 means no plan or no action.
     */
    private static final int ACTIONS = 19;

    private final SupermanClone27 clone;

    /**
     * orbitSign comes from the parity of clone.m_19879_(): even gives +1, odd gives -1. phase is
     * that value times 0.618034 modulo 2π, so clones with different values bob and wobble out of
     * step. For example, 7 gives orbitSign -1 and phase 4.326. orbitFlipAt 90 delays the first
     * orbit reversal until tick 90.
     */
    CloneBrain39(SupermanClone27 clone) { this.clone = clone; this.orbitSign = (clone.m_19879_() & 1) == 0 ? 1 : -1; this.phase = clone.m_19879_() * 0.618034d % (Math.PI * 2); this.orbitFlipAt = 90; }
    private RandomSource rng() { return clone.m_217043_(); }

    // --- decision flow -----------------------------------------------------
    void think() {
        // f_19797_ serves as the tick clock for every timer in this class, so decisionAt, readyAt
        // and the other deadlines are absolute tick values.
        int now = clone.f_19797_;
        LivingEntity target = acquire(now);
        if (target == null) { noTarget(now); return; }
        trackTarget(target);
        // no new decisions while recovering from being stuck
        if (tactic == T_RECOVER && now < recoverUntil) return;
        // Cached for approach(), which runs from steer() and has no sight check of its own.
        boolean see = clone.m_21574_().m_148306_(target);
        sight = see;
        double dist = clone.m_20270_(target);

        // While winding, windup() owns the whole decision: it either fires the plan or cancels it,
        // and no new plan is drawn.
        if (winding) { windup(target, dist, see, now); return; }

        float energy = clone.energy();
        // Below 12 energy the clone does not draw powers at all. It tries power 17 at most once
        // every 20 ticks and otherwise just keeps its default spacing.
        if (energy < 12.0F) { // exhausted: try a solar recharge in daylight
            if (now >= decisionAt) {
                if (clone.daylight() && !clone.flightLocked() && start(17, null)) return;
                decisionAt = now + 20;
            }
            space(target, dist, see, 0, now);
            return;
        }

        // planned persists across ticks, so a drawn power stays committed until it fires, is
        // abandoned after PATIENCE, or stops being ready.
        int plan = planned;
        if (plan == 0) {
            if (now < decisionAt) { space(target, dist, see, 0, now); return; }
            plan = choose(target, dist, see, now);
            plannedSince = now;
            planned = plan;
            if (plan == 0) { decisionAt = now + 10; space(target, dist, see, 0, now); return; }
        }
        // A plan can stop being ready after it was drawn, for example when the laser cooldown is
        // restarted, so it is dropped here instead of waiting out its patience.
        if (!ready(plan, now)) { planned = 0; space(target, dist, see, 0, now); return; }

        // Powers 12, 13 and 16 need no sight; choose() and windup() make the same exception.
        boolean lineOfSight = see || plan == 16 || plan == 12 || plan == 13;
        // Windup starts only inside the plan's band. For plan 8 (NEAR 3, FAR 15), a distance of 10
        // passes and a distance of 2 fails.
        if (dist >= NEAR[plan] && dist <= FAR[plan] && lineOfSight && fits(plan, target)) {
            startWindup(plan, now);
            return;
        }
        // committed to a plan but the gate keeps failing -> abandon and put it on cooldown
        if (now - plannedSince > PATIENCE[plan]) {
            // Math.max keeps any longer cooldown already set, so abandoning never shortens it.
            readyAt[plan] = Math.max(readyAt[plan], now + 40);
            planned = 0;
            decisionAt = now + 6;
            SupermanClone27.replans++;
            space(target, dist, see, 0, now);
            return;
        }
        // Passing the plan makes space() use that plan's NEAR/FAR band, so movement carries the
        // clone into firing range.
        space(target, dist, see, plan, now);
    }

    /** Issues a power, marking it as started by the AI for the duration of the call. */
    private boolean start(int power, LivingEntity target) {
        // aiStart is read during issuePower by onActionStarted (gap statistic) and by faceNow. The
        // finally clears it even if issuePower throws.
        aiStart = true;
        try { return clone.issuePower(power, target); } finally { aiStart = false; }
    }

    /**
     * Powers for which SupermanClone27.laser is true also wait for the clone's shared
     * laserCooldown to reach 0. Every power also waits for its own readyAt tick.
     */
    private boolean ready(int p, int now) { return (!SupermanClone27.laser(p) || clone.laserCooldown() == 0) && now >= readyAt[p]; }

    /** Per-power situation gates that the weight matrix alone cannot express. */
    private boolean fits(int p, LivingEntity target) {
        switch (p) {
            // Vertical gates: 5 and 6 need the height difference under 6 blocks, and 8 needs it
            // under 5.
            case 5, 6 -> { return Math.abs(target.m_20186_() - clone.m_20186_()) < 6.0; }
            case 8 -> { return Math.abs(target.m_20186_() - clone.m_20186_()) < 5.0; }
            // Powers 9 and 10 refuse targets that Cut25Server.boss or Owners37.owned accept; 10
            // also needs flight to be unlocked.
            case 9 -> { return !Cut25Server.boss(target) && !Owners37.owned(target); }
            case 10 -> { return !clone.flightLocked() && !Cut25Server.boss(target) && !Owners37.owned(target); }
            case 12, 13 -> { return !clone.flightLocked(); }
            // Power 15 needs the clone to be out of flight and target.m_20096_() to hold.
            case 15 -> { return !clone.flying() && target.m_20096_(); }
        }
        // Powers without a case here (1–4, 7, 11, 14, 16–18) have no extra gate.
        return true;
    }

    /**
     * Weighted random draw over powers 1–18: each weight starts at BASE, is scaled by situation
     * factors, and is stored in weights. One roll then walks the cumulative sum. The result is 0
     * when no power has positive weight.
     */
    private int choose(LivingEntity target, double dist, boolean see, int now) {
        float total = 0;
        double dy = target.m_20186_() - clone.m_20186_();
        boolean flying = clone.flying(), locked = clone.flightLocked();
        // Health fraction; the Math.max(1f, …) keeps a zero maximum from dividing by zero.
        float hp = clone.m_21223_() / Math.max(1f, clone.m_21233_());
        RandomSource rng = rng();
        for (int p = 1; p < ACTIONS; p++) {
            float w = BASE[p];
            // Without sight, power 16 is the only one boosted; every other power except 12 and 13
            // keeps 12% of its base weight.
            if (p == 16) w = see ? 0f : 1.4f; // only cast at unseen targets
            else if (!see && p != 13 && p != 12) w *= 0.12f;
            if (p == 11 || p == 17) w = 0f; // never picked by the weighted choice
            if (!ready(p, now)) w = 0f;
            // A failed gate zeroes powers 9, 10, 12, 13 and 15, while the others keep 15%, so they
            // can still be drawn and then wait for the gate in think().
            if (w > 0 && !fits(p, target)) w = (p == 15 || p == 9 || p == 10 || p == 12
                    || p == 13) ? 0f : w * 0.15f;
            if (p == 15 && flying) w = 0f;
            if (w <= 0f) { weights[p] = 0f; continue; }
            if (p == 4 && CombatProfile27.powered(target)) w *= 0.5f;
            // Distance outside the band. For example, power 13 (NEAR 8) at distance 4 has a gap of
            // 4, so the weight is multiplied by exp(-4/7) ≈ 0.56.
            double gap = dist < NEAR[p] ? NEAR[p] - dist : (dist > FAR[p] ? dist - FAR[p] : 0);
            w *= (float) Math.exp(-gap / 7.0); // falls off outside the distance band
            // FAR ≤ 6 covers powers 7, 9, 10 and 18. With flight locked, the clone cannot climb to
            // use them on a target more than 3 blocks above or below.
            if (locked && FAR[p] <= 6 && Math.abs(dy) > 3) w *= 0.1f; // close-range power, target out of vertical reach
            // Below 35% health, powers with FAR of at least 8 get ×1.35 and the short ones ×0.7.
            if (hp < 0.35f) w *= FAR[p] >= 8 ? 1.35f : 0.7f; // wounded prefer long range
            // Damps an immediate repeat of the last started power to 30% of its weight.
            if (p == lastStarted) w *= 0.3f;
            // Random jitter of 0.75 plus half a draw from m_188501_, so similar weights do not
            // always resolve the same way.
            w *= 0.75f + 0.5f * rng.m_188501_();
            weights[p] = w; total += w;
        }
        // A zero return makes think() wait 10 ticks before the next draw.
        if (total <= 0.0001f) return 0;
        // Cumulative draw. With weights p1 = 0.5 and p3 = 1.0, total is 1.5; if roll is 0.8,
        // subtracting p1 leaves 0.3 and subtracting p3 leaves -0.7, so 3 is returned.
        float roll = rng.m_188501_() * total;
        for (int p = 1; p < ACTIONS; p++) {
            if (weights[p] <= 0) continue;
            roll -= weights[p];
            if (roll <= 0) return p;
        }
        // Reached only if float rounding leaves the roll slightly positive; the last power with
        // positive weight wins.
        int last = 0;
        for (int p = 1; p < ACTIONS; p++) if (weights[p] > 0) last = p;
        return last;
    }

    // --- tactics ------------------------------------------------------------
    private void space(LivingEntity target, double dist, boolean see, int plan, int now) {
        // Chooses the [lo, hi] distance band and a tactic that moves the clone into it; the band
        // is stored for the movement routines that read spacingLo/spacingHi.
        double lo, hi;
        if (plan == 0) {
            float hp = clone.m_21223_() / Math.max(1f, clone.m_21233_());
            // With no plan, the band depends on health and laser readiness: 10–20 when wounded,
            // 7–16 when the laser is ready, and 4.5–12 otherwise.
            if (hp < 0.35f) { lo = 10; hi = 20; } // wounded: keep more distance
            else if (clone.laserCooldown() == 0) { lo = 7; hi = 16; }
            else { lo = 4.5; hi = 12; }
        } else { lo = NEAR[plan]; hi = FAR[plan]; }
        spacingLo = lo; spacingHi = hi;
        int want;
        // Without sight the clone always closes in, except for plan 16, which is cast at unseen
        // targets.
        if (!see && plan != 16) want = T_APPROACH;
        else if (dist > hi) want = T_APPROACH;
        else if (dist < lo) want = T_RETREAT;
        else want = T_ORBIT;
        // hysteresis so the clone does not chatter between approach and retreat
        if (tactic == T_APPROACH && want == T_ORBIT && dist > hi - 1.0 && plan == 0) want = T_APPROACH;
        // Retreat keeps running until the clone is at least 1 block beyond lo.
        if (tactic == T_RETREAT && want == T_ORBIT && dist < lo + 1.0) want = T_RETREAT;
        setTactic(want, now, false);
    }

    private static boolean moving(int t) { return t == T_APPROACH || t == T_ORBIT || t == T_RETREAT; }

    /**
     * Setting the current tactic again is a no-op, so tacticSince and the counters change only on
     * a real switch.
     */
    private void setTactic(int next, int now, boolean force) {
        if (next == tactic) return;
        // For example, orbit entered at tick 100 cannot become approach at tick 110, because 10 is
        // less than MIN_TACTIC_TICKS (16).
        if (!force && moving(tactic) && moving(next) && now - tacticSince < MIN_TACTIC_TICKS) return;
        // Clearing anchored makes hold() and descend() compute a fresh anchor for the new tactic.
        tactic = next; tacticSince = now; anchored = false;
        SupermanClone27.tacticSwitches++;
        SupermanClone27.lastTactic = TACTICS[next];
    }

    private void startWindup(int plan, int now) {
        // WINDUP[plan] is jittered by rng().m_188503_(3) minus one and floored at 3 ticks.
        int ticks = Math.max(3, WINDUP[plan] + rng().m_188503_(3) - 1);
        winding = true; windupStart = now; windupLen = ticks; windupBlind = 0;
        // Publishes the telegraph to the clone; every exit from the windup clears it with
        // setIntent(0, 0).
        clone.setIntent(plan, ticks);
        // Forced, so the windup starts at once even within the moving-tactic dwell.
        setTactic(T_WINDUP, now, true);
        SupermanClone27.telegraphs++;
        SupermanClone27.lastTelegraph = plan;
    }

    /**
     * Each tick of a windup, the plan is revalidated with extra slack. It fires once the windup
     * length has passed and the clone faces the target closely enough.
     */
    private void windup(LivingEntity target, double dist, boolean see, int now) {
        int plan = planned;
        boolean needSight = plan != 16 && plan != 12 && plan != 13;
        // Counts consecutive unseen ticks for powers that need sight; the count resets to 0 on
        // sight or for 12, 13 and 16.
        windupBlind = see || !needSight ? 0 : windupBlind + 1;
        boolean closeMelee = FAR[plan] <= 6;
        // Slack on the band. Plan 7 (FAR 4, melee) stays valid up to 6 blocks, and its lower bound
        // of -2.5 never bites. Plan 8 (3–15) stays valid from 0.5 to 18. Eight blind ticks cancel
        // the windup.
        boolean stillValid = dist <= FAR[plan] + (closeMelee ? 2.0 : 3.0) && dist >= NEAR[plan] - 2.5
                && windupBlind < 8 && (!closeMelee || dist <= 6.0) && fits(plan, target) && ready(plan, now);
        if (!stillValid) { cancelWindup(now); return; }
        int age = now - windupStart;
        // Powers 7, 8, 9, 10 and 18 need the facing error within 12°; all others accept 30°.
        float tolerance = (plan == 8 || plan == 10 || plan == 9 || plan == 7 || plan == 18) ? 12f : 30f;
        // fire once facing the target, or give up on aiming ten ticks after the windup ends
        if (age >= windupLen && (!(facingError(target) > tolerance) || age >= windupLen + 10)) {
            // Plan and intent are cleared before the power is issued, so a failed issue leaves no
            // stale windup.
            winding = false; planned = 0; clone.setIntent(0, 0);
            // A refused issue puts the power on a 30-tick cooldown, delays the next decision by 8
            // ticks and forces orbiting.
            if (!start(plan, target)) {
                readyAt[plan] = Math.max(readyAt[plan], now + 30);
                decisionAt = now + 8;
                SupermanClone27.issueRefusals++;
                setTactic(T_ORBIT, now, true);
            }
        }
    }

    /**
     * No-op when not winding, so noTarget can call it every tick.
     */
    private void cancelWindup(int now) {
        if (!winding) return;
        winding = false; clone.setIntent(0, 0);
        // Range check guards readyAt, since planned may be 0 when this runs.
        if (planned > 0 && planned < ACTIONS) readyAt[planned] = Math.max(readyAt[planned], now + 20);
        planned = 0;
        decisionAt = now + 10;
        SupermanClone27.telegraphCancels++;
        setTactic(T_ORBIT, now, true);
    }

    private void noTarget(int now) {
        cancelWindup(now);
        planned = 0;
        // searchYaw is captured when the target is first lost, or when entering search or landing
        // from another tactic. lookAround then sweeps around a fixed heading instead of a drifting
        // one.
        if (hadTarget) { hadTarget = false; SupermanClone27.lostTargetRecoveries++; searchYaw = clone.m_146908_(); }
        else if (tactic != T_SEARCH && tactic != T_LAND) searchYaw = clone.m_146908_();
        // A flying clone switches to the landing tactic; idleMove then descends it toward groundY.
        setTactic(clone.flying() ? T_LAND : T_SEARCH, now, true);
        // recharge while idle in daylight
        if (clone.energy() < 40 && clone.daylight() && now >= decisionAt) { start(17, null); decisionAt = now + 20; }
    }

    // --- targeting -----------------------------------------------------------
    private LivingEntity acquire(int now) {
        // The current target is kept while liveTarget accepts it; no scan happens then.
        LivingEntity current = clone.m_5448_();
        if (clone.liveTarget(current)) { hadTarget = true; return current; }
        // With no target, the player scan runs at most every 10 ticks. A target that exists but
        // fails liveTarget triggers an immediate scan.
        if (current == null && now < nextScan) return null;
        nextScan = now + 10;
        // bestD starts at 80*80, so only players nearer than that limit, and accepted by
        // liveTarget, can win; the nearest one is kept.
        LivingEntity best = null; double bestD = 80.0 * 80.0;
        var players = clone.m_9236_().m_6907_();
        for (int i = 0; i < players.size(); i++) {
            Player player = players.get(i);
            if (!clone.liveTarget(player)) continue;
            double d = clone.m_20280_(player);
            if (d < bestD) { bestD = d; best = player; }
        }
        // Called even when best is null, so the clone's target is replaced by the scan result
        // either way.
        clone.retarget(best);
        if (best != null) hadTarget = true;
        return best;
    }

    private void trackTarget(LivingEntity target) {
        // A new target id resets the airborne counter so the previous target's history does not
        // trigger flight.
        if (target.m_19879_() != lastTargetId) { lastTargetId = target.m_19879_(); targetAirTicks = 0; }
        // The counter grows while neither check holds and is capped at 200. computeWantAir treats
        // more than 14 as an airborne target.
        targetAirTicks = !target.m_20096_() && !target.m_20069_() ? Math.min(200, targetAirTicks + 1) : 0;
    }

    // --- execution events ----------------------------------------------------
    void onActionStarted(int power, LivingEntity target) {
        int now = clone.f_19797_;
        winding = false;
        planned = 0;
        // Powers with COOLDOWN 0 (1–4) keep their readyAt, so they are limited only by decision
        // pacing.
        if (power > 0 && power < ACTIONS && COOLDOWN[power] > 0) readyAt[power] = now + COOLDOWN[power];
        // only measure the gap between actions started by the AI
        if (aiStart && lastEndTick != Integer.MIN_VALUE && power != 17) {
            int gap = now - lastEndTick;
            if (SupermanClone27.minActionGap < 0 || gap < SupermanClone27.minActionGap) SupermanClone27.minActionGap = gap;
        }
        lastStarted = power;
        // HOLD is forced for the action's duration; onActionFinished moves it back to orbit.
        setTactic(T_HOLD, now, true);
        anchored = false;
        // Powers 12 and 13 fix their waypoints here, once, from the positions at start.
        if (target != null) prepareManeuver(power, target);
    }

    void onActionFinished(int action, int age, boolean natural) {
        int now = clone.f_19797_;
        // The next decision waits at least RECOVERY of the finished action plus the random term;
        // Math.max keeps any later deadline. For example, action 10 waits 40 ticks or more.
        decisionAt = Math.max(decisionAt, now + (action > 0 && action < ACTIONS ? RECOVERY[action] : 12) + rng().m_188503_(13));
        lastEndTick = now;
        anchored = false;
        // After action 10, airSince is back-dated by 70 ticks, so the 70-tick flying dwell in
        // computeWantAir has already expired and the clone may land at once.
        if (action == 10) airSince = now - 70;
        if (natural && action != 17) {
            // shortest naturally finished action
            if (SupermanClone27.minActionTicks < 0 || age < SupermanClone27.minActionTicks) SupermanClone27.minActionTicks = age;
        }
        // Only HOLD is replaced, so a tactic set during the action (such as RECOVER) survives.
        if (tactic == T_HOLD) setTactic(T_ORBIT, now, true);
    }

    /** Clears windup, intent and steering state after the current action was interrupted. */
    void interrupted() {
        // Counted as a telegraph cancel, like cancelWindup, but without its readyAt penalty or
        // forced orbit.
        if (winding) { winding = false; SupermanClone27.telegraphCancels++; }
        if (clone.intent() != 0) clone.setIntent(0, 0);
        planned = 0;
        anchored = false;
        // NaN lastYaw makes the next turnBody drop any remaining angular velocity.
        yawVel = 0; lastYaw = Float.NaN;
        // Math.max keeps any later decision deadline already set.
        decisionAt = Math.max(decisionAt, clone.f_19797_ + 10);
    }

    private void prepareManeuver(int power, LivingEntity target) {
        double dx = clone.m_20185_() - target.m_20185_(), dz = clone.m_20189_() - target.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the clone stands on the target, the +x direction is used so the normalization below
        // never divides by zero.
        if (len < 1.0e-3) { dx = 1; dz = 0; len = 1; }
        dx /= len; dz /= len; // horizontal unit vector from target toward the clone
        if (power == 12) {
            // offset waypoint rotated around the target
            double turn = orbitSign * (1.0 + rng().m_188500_() * 0.7);
            double c = Math.cos(turn), s = Math.sin(turn);
            // Waypoint radius is the current horizontal distance clamped to 6–14; a clone 3 blocks
            // away gets 6.
            double r = Mth.m_14008_(len, 6.0, 14.0);
            // Standard 2D rotation of (dx, dz) by turn, scaled to radius r; flightMove adds it to
            // the target's live position.
            offX = (dx * c - dz * s) * r; offZ = (dx * s + dz * c) * r;
            // The waypoint also sits 3 blocks or more above the target, scaled by a random draw.
            offY = 3.0 + rng().m_188500_() * 3.0;
        } else if (power == 13) {
            // The dash point is 5 blocks past the target on the side away from the clone, so the
            // dash crosses the target. Its height is 0.6 below the target's eye height.
            dashX = target.m_20185_() - dx * 5.0; dashZ = target.m_20189_() - dz * 5.0;
            dashY = target.m_20188_() - 0.6;
        }
    }

    // --- movement --------------------------------------------------------------
    void steer() {
        int now = clone.f_19797_;
        int act = clone.action();
        // During action 10, all steering and yaw smoothing stop, leaving movement to whatever
        // drives that action.
        if (act == 10) { lastYaw = Float.NaN; yawVel = 0; anchored = false; return; }
        LivingEntity target = clone.m_5448_();
        // A target that fails liveTarget is handled as no target by every movement routine.
        if (target != null && !clone.liveTarget(target)) target = null;
        updateGround(now);
        updateAir(target, act, now);
        // Runs before the dispatch, so it sees the wantSpeed left by the previous tick's fly() or
        // walk() and then zeroes it.
        trackProgress(now, act);
        switch (act) {
            case 0 -> idleMove(target, now);
            case 7 -> punchMove(target, now);
            case 9 -> grabMove(target, now);
            case 12 -> flightMove(target, now);
            case 13 -> sonicMove(target, now);
            case 14 -> chase(target, now, 2.2, 0.45, JOG_MOD);
            case 15 -> runMove(target, now);
            case 16 -> chase(target, now, 3.0, 0.4, JOG_MOD);
            case 17 -> solarMove();
            case 18 -> meleeMove(target, now);
            // Actions without their own routine (1–6, 8, 11) hold position and track the target at
            // 12°/tick.
            default -> hold(target, now, 12f);
        }
    }

    // --- flight decision -----------------------------------------------------
    private void updateGround(int now) {
        // The ground probe is throttled to once per 5 ticks; nearFloor can force an early one.
        if (now < groundAt) return;
        probeGround(now);
    }

    /**
     * Scans the clone's column from just above its feet down at most 32 blocks (not below the
     * world minimum). groundY becomes the top of the first non-empty collision shape, or the scan
     * bottom if none is found.
     */
    private void probeGround(int now) {
        groundAt = now + 5;
        Level level = clone.m_9236_();
        int x = Mth.m_14107_(clone.m_20185_()), z = Mth.m_14107_(clone.m_20189_());
        int top = Mth.m_14107_(clone.m_20186_() + 0.5);
        int bottom = Math.max(level.m_141937_(), top - 32);
        groundY = bottom;
        for (int y = top; y >= bottom; y--) {
            probe.m_122178_(x, y, z);
            BlockState state = level.m_8055_(probe);
            if (state.m_60795_()) continue;
            VoxelShape shape = state.m_60812_(level, probe);
            if (shape.m_83281_()) continue;
            // Uses the shape's top, so slabs and similar partial blocks give fractional floor
            // heights.
            groundY = (double) y + shape.m_83297_(Direction.Axis.Y);
            return;
        }
    }

    private void updateAir(LivingEntity target, int act, int now) {
        boolean flying = clone.flying();
        // dwell timers for the current air/ground state
        if (flying) { if (airSince < 0) airSince = now; groundSince = -1; } else { if (groundSince < 0) groundSince = now; airSince = -1; }
        // During an action, the altitude decision is not made here; wantAir only mirrors the
        // current state for airY.
        if (act != 0) { wantAir = flying; return; } // powers set their own altitude
        boolean want = computeWantAir(target, now);
        wantAir = want;
        if (!flying && want && !clone.flightLocked()) {
            clone.setFlying(true);
            // Checked again because setFlying(true) may not take effect; the lift, path stop and
            // statistics apply only to a real takeoff.
            if (clone.flying()) {
                Vec3 v = clone.m_20184_();
                clone.m_20334_(v.f_82479_, Math.max(v.f_82480_, 0.3), v.f_82481_); // a lift, not a vertical stop
                airSince = now; groundSince = -1;
                // Path navigation is stopped so it does not keep steering against the velocity
                // that fly() writes.
                stopGround();
                SupermanClone27.takeoffs++;
            }
        } else if (flying && !want && now - airSince > 8 && nearFloor(now)) {
            clone.setFlying(false);
            groundSince = now; airSince = -1;
            SupermanClone27.landings++;
        }
    }

    /** Landing is instant, so only allow it right above probed floor. */
    private boolean nearFloor(int now) {
        // The cached groundY decides first; the extra probe runs only when the cache places the
        // clone within 0.1 of the floor.
        if (clone.m_20096_()) return true;
        if (clone.m_20186_() - groundY >= 0.1) return false;
        probeGround(now);
        double dy = clone.m_20186_() - groundY;
        // Landing is allowed only from 0.5 below to 0.1 above the floor.
        return dy < 0.1 && dy > -0.5;
    }

    private boolean computeWantAir(LivingEntity target, int now) {
        if (clone.flightLocked()) return false;
        // Stuck recovery with recoverAir set forces flight for its 30 ticks.
        if (tactic == T_RECOVER && now < recoverUntil && recoverAir) return true;
        if (target == null) return false;
        boolean flying = clone.flying();
        double dx = target.m_20185_() - clone.m_20185_(), dz = target.m_20189_() - clone.m_20189_();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // A flying clone measures target height from the probed floor, not its own altitude, so
        // hovering does not make a high target look low.
        double ground = flying ? groundY : clone.m_20186_();
        // For example, a target standing 4 blocks above a grounded clone counts as high.
        boolean highTarget = target.m_20186_() - ground > 3.2;
        boolean targetAirborne = targetAirTicks > 14;
        boolean blocked = pathBad && now < pathBadUntil;
        // Any one reason triggers flight: high target, airborne target, a blocked ground path or
        // more than 26 blocks of horizontal distance.
        boolean need = highTarget || targetAirborne || blocked || horiz > 26;
        // Once flying, the clone stays up for 70 ticks, or while the target is over 18 blocks
        // away, below the 26-block takeoff threshold.
        if (flying) return now - airSince < 70 || need || horiz > 18; // dwell: no altitude ping-pong
        // stay grounded shortly after landing unless the target is high or airborne
        if (groundSince >= 0 && now - groundSince < 30 && !highTarget && !targetAirborne) return false;
        return need;
    }

    // --- stall detection -----------------------------------------------------
    private void trackProgress(int now, int act) {
        // Counts ticks in which a movement routine asked for more than 0.05 speed, so standing
        // still on purpose never counts as a stall.
        if (wantSpeed > 0.05) wantTicks++;
        wantSpeed = 0;
        if (now < checkAt) return;
        double dx = clone.m_20185_() - checkX, dy = clone.m_20186_() - checkY, dz = clone.m_20189_() - checkZ;
        // 0.81 is 0.9 squared: a stall is 14 or more wanting ticks in a 20-tick window with under
        // 0.9 blocks moved.
        boolean stalled = wantTicks >= 14 && dx * dx + dy * dy + dz * dz < 0.81; // <0.9 blocks moved
        // re-anchor every window so slow progress is not summed into a stall
        checkX = clone.m_20185_(); checkY = clone.m_20186_(); checkZ = clone.m_20189_();
        checkAt = now + 20; wantTicks = 0;
        // Recovery starts only between actions, outside a windup and not on top of an ongoing
        // recovery.
        if (stalled && act == 0 && !winding && tactic != T_RECOVER) startRecover(now);
    }

    private void startRecover(int now) {
        SupermanClone27.stuckRecoveries++;
        // Each recovery sidesteps to the opposite side from the previous one.
        recoverSide = -recoverSide;
        recoverAir = !clone.flightLocked();
        recoverUntil = now + 30;
        recoverX = clone.m_20185_(); recoverY = clone.m_20186_(); recoverZ = clone.m_20189_();
        setTactic(T_RECOVER, now, true);
        // Zeroing nextRepath makes the next walk() path again at once.
        nextRepath = 0;
        if (!recoverAir && clone.m_20096_()) clone.m_21569_().m_24901_();
    }

    // --- per-tactic movement -------------------------------------------------
    private void idleMove(LivingEntity target, int now) {
        // With no target, the clone descends if flying, otherwise stops, and sweeps its view.
        if (target == null) {
            if (clone.flying()) descend(now); else stopGround();
            lookAround(now);
            return;
        }
        // Separation is recomputed every 10 ticks and reused in between.
        if (now >= sepAt) updateSeparation(now);
        switch (tactic) {
            case T_APPROACH -> approach(target, now);
            case T_RETREAT -> retreat(target, now);
            case T_WINDUP -> windupMove(target, now);
            case T_RECOVER -> recover(target, now);
            // SEARCH, HOLD and the remaining tactics fall back to orbiting when a target exists.
            default -> orbit(target, now);
        }
    }

    private double airY(LivingEntity target, int now) {
        // Aims below the floor when not wanting air, so fly() sinks the clone toward landing
        // range.
        if (!wantAir) return groundY - 0.25;
        int plan = planned;
        double h; // altitude above the target: low for close powers, gentle bob otherwise
        // Hover height above the target: 0.1 for melee plans (FAR ≤ 6), 0.6 for plans 5, 6 and 8,
        // and otherwise a bob between 1.3 and 3.9.
        if (plan > 0 && plan < ACTIONS && FAR[plan] <= 6) h = 0.1;
        else if (plan == 8 || plan == 5 || plan == 6) h = 0.6;
        else h = 2.6 + 1.3 * Math.sin(now * 0.021 + phase);
        return target.m_20186_() + h;
    }

    private void approach(LivingEntity target, int now) {
        int plan = planned;
        // Standoff is the band midpoint, capped at hi - 0.6 and floored at 1.6. For the default
        // 7–16 band, that is min(15.4, 11.5) = 11.5.
        double standoff = Math.max(1.6, Math.min(spacingHi - 0.6, (spacingLo + spacingHi) * 0.5));
        // Melee plans stand 1 block inside FAR; plan 18 (FAR 2.6) gives 1.6.
        if (plan > 0 && plan < ACTIONS && FAR[plan] <= 6) standoff = Math.max(1.6, FAR[plan] - 1.0);
        double tx = target.m_20185_(), tz = target.m_20189_();
        double dx = clone.m_20185_() - tx, dz = clone.m_20189_() - tz;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-3) { dx = 1; dz = 0; len = 1; }
        dx /= len; dz /= len;
        // Without sight, the standoff is pulled to 4 blocks short of the current distance, down to
        // 2; at 10 blocks away with standoff 11.5 it becomes 6.
        if (!sight) standoff = Math.max(2.0, Math.min(standoff, len - 4.0)); // unseen: creep up close
        // when far, approach at an angle instead of head-on
        double lead = len > 8 ? Math.min(5.0, (len - 8) * 0.35) : 0.0, side = orbitSign * lead;
        double sx = sepX, sz = sepZ; // spread so the pack does not pile on one column
        // Removes the part of the separation push that lies along the target line, so pack spread
        // cannot push a melee clone out of reach.
        if (plan > 0 && plan < ACTIONS && FAR[plan] <= 6) { // melee: drop the separation component along the target line
            double against = sx * dx + sz * dz;
            sx -= against * dx; sz -= against * dz;
        }
        // Goal = target + away × standoff + perpendicular × side + separation.
        double gx = tx + dx * standoff - dz * side + sx;
        double gz = tz + dz * standoff + dx * side + sz;
        // Flying speed steps down with distance: 0.78 beyond 20, 0.6 beyond 10, and 0.42 closer.
        if (clone.flying()) fly(gx, airY(target, now), gz, len > 20 ? 0.78 : (len > 10 ? 0.6 : 0.42), 0.055, 8.0, 0.14);
        else walk(gx, target.m_20186_(), gz, len > 12 ? RUN_MOD : JOG_MOD, now, target);
        lookAt(target, 11);
    }

    private void orbit(LivingEntity target, int now) {
        // The orbit direction reverses every 70 ticks or more, adjusted by a random term.
        if (now >= orbitFlipAt) { orbitSign = -orbitSign; orbitFlipAt = now + 70 + rng().m_188503_(90); }
        double tx = target.m_20185_(), tz = target.m_20189_();
        double dx = clone.m_20185_() - tx, dz = clone.m_20189_() - tz;
        double len = Math.sqrt(dx * dx + dz * dz);
        // The band is tightened by half a block at each end, with lo at least 2.5 and hi at least
        // lo + 0.5.
        double lo = Math.max(2.5, spacingLo + 0.5), hi = Math.max(lo + 0.5, spacingHi - 0.5);
        // The radius keeps the current distance inside the band, plus a ±0.8 wobble driven by
        // phase.
        double r = Mth.m_14008_(len, lo, hi) + 0.8 * Math.sin(now * 0.035 + phase);
        boolean flying = clone.flying();
        // The goal sits 0.35 rad (0.45 when flying) ahead of the clone's current angle, so chasing
        // it circles the target.
        double ang = Math.atan2(dz, dx) + orbitSign * (flying ? 0.45 : 0.35);
        double gx = tx + Math.cos(ang) * r + sepX, gz = tz + Math.sin(ang) * r + sepZ;
        if (flying) fly(gx, airY(target, now), gz, 0.34, 0.035, 6.0, 0.12);
        else if (!walk(gx, target.m_20186_(), gz, WALK_MOD, now, null) && now - orbitBlockedAt > 40) {
            orbitBlockedAt = now; orbitSign = -orbitSign; orbitFlipAt = now + 70 + rng().m_188503_(90);
        }
        lookAt(target, 9);
    }

    private void retreat(LivingEntity target, int now) {
        // For the default 7–16 band, the retreat standoff is min(15.5, 9.5) = 9.5.
        double standoff = Math.min(spacingHi - 0.5, spacingLo + 2.5);
        double tx = target.m_20185_(), tz = target.m_20189_();
        double dx = clone.m_20185_() - tx, dz = clone.m_20189_() - tz;
        double len = Math.sqrt(dx * dx + dz * dz);
        // When standing on the target, the away direction is the negated horizontal part of
        // clone.m_20154_().
        if (len < 1.0e-3) { dx = clone.m_20154_().f_82479_; dz = clone.m_20154_().f_82481_; len = Math.max(1.0e-3, Math.sqrt(dx * dx + dz * dz)); dx = -dx; dz = -dz; }
        dx /= len; dz /= len;
        double drift = orbitSign * 1.5;
        // The goal adds a 1.5-block sideways drift in orbitSign's direction plus separation.
        double gx = tx + dx * standoff - dz * drift + sepX, gz = tz + dz * standoff + dx * drift + sepZ;
        if (clone.flying()) fly(gx, airY(target, now), gz, 0.5, 0.05, 8.0, 0.14);
        else if (!walk(gx, target.m_20186_(), gz, JOG_MOD, now, null) && now - orbitBlockedAt > 40) {
            orbitBlockedAt = now; orbitSign = -orbitSign;
        }
        lookAt(target, 10);
    }

    private void windupMove(LivingEntity target, int now) {
        int plan = planned;
        double dist = clone.m_20270_(target);
        // A melee plan closes in once beyond FAR - 0.6. For plan 18 (FAR 2.6), that happens past
        // 2.0 blocks, with a stand distance of max(1.6, 1.4) = 1.6.
        if (plan > 0 && plan < ACTIONS && FAR[plan] <= 6 && dist > FAR[plan] - 0.6) // hold just inside melee range
            closeIn(target, now, Math.max(1.6, FAR[plan] - 1.2), 0.18, WALK_MOD);
        else hold(target, now, 0);
        lookAt(target, 15);
    }

    private void recover(LivingEntity target, int now) {
        // When the recovery time ends, the tactic is forced to orbit and orbit runs in the same
        // tick.
        if (now >= recoverUntil) { setTactic(T_ORBIT, now, true); orbit(target, now); return; }
        double fx = target.m_20185_() - recoverX, fz = target.m_20189_() - recoverZ;
        double len = Math.sqrt(fx * fx + fz * fz);
        if (len < 1.0e-3) { fx = 1; fz = 0; len = 1; }
        fx /= len; fz /= len;
        // A sideways unit vector perpendicular to the line from the recovery point to the target,
        // with recoverSide choosing the side.
        double sx = -fz * recoverSide, sz = fx * recoverSide;
        // Flying recovery climbs 4.5 blocks, moving 3 sideways and 1.5 toward the target; walking
        // recovery steps 4 blocks sideways from where the stall was detected.
        if (clone.flying()) fly(recoverX + sx * 3 + fx * 1.5, recoverY + 4.5, recoverZ + sz * 3 + fz * 1.5, 0.4, 0.07, 12.0, 0.2);
        else walk(recoverX + sx * 4, recoverY, recoverZ + sz * 4, JOG_MOD, now, null);
        lookAt(target, 9);
    }

    private void punchMove(LivingEntity target, int now) {
        if (target == null) { hold(null, now, 0); return; }
        // The punch is timed by action age: drift to 2.4 blocks before tick 36, lunge during ticks
        // 36–40 if still beyond 2.2, then hold.
        int age = (int) clone.actionAge(0f);
        if (age < 36) closeIn(target, now, 2.4, 0.14, WALK_MOD); // windup drift
        else if (age <= 40 && clone.m_20270_(target) > 2.2) lunge(target, 0.65, 0.25); // strike: dash through the hit
        else hold(target, now, 0);
        lookAt(target, 16);
    }

    private void meleeMove(LivingEntity target, int now) {
        if (target == null) { hold(null, now, 0); return; }
        int age = (int) clone.actionAge(0f);
        // The melee lunge runs only on ticks 1–5 of the action, and only beyond 2 blocks.
        if (age >= 1 && age <= 5 && clone.m_20270_(target) > 2.0) lunge(target, 0.4, 0.2);
        else hold(target, now, 0);
        lookAt(target, 16);
    }

    private void grabMove(LivingEntity target, int now) {
        if (target == null) { hold(null, now, 0); return; }
        // The clone closes in for the first 6 ticks; after that it holds with level pitch and head
        // aligned to the body.
        if (clone.actionAge(0f) < 6) { closeIn(target, now, 2.2, 0.15, WALK_MOD); lookAt(target, 14); }
        else { hold(target, now, 0); turnPitch(0, 4); turnHead(clone.m_146908_()); } // grab landed: stand and carry
    }

    private void flightMove(LivingEntity target, int now) {
        if (target == null) { hold(null, now, 0); return; }
        // The waypoint offset was fixed in prepareManeuver but is added to the target's current
        // position, so it follows the target.
        fly(target.m_20185_() + offX, target.m_20186_() + offY, target.m_20189_() + offZ, 0.75, 0.07, 8.0, 0.14);
        lookAt(target, 10);
    }

    private void sonicMove(LivingEntity target, int now) {
        // The clone dashes toward the fixed dash point for the first 22 ticks, at speed up to 1.4
        // and acceleration up to 0.2, then holds.
        if (clone.actionAge(0f) < 22) fly(dashX, dashY, dashZ, 1.4, 0.2, 12.0, 0.35); else hold(target, now, 0);
        faceVelocity(target, 18);
    }

    private void chase(LivingEntity target, int now, double standoff, double accel, double jogMod) {
        if (target == null) { hold(null, now, 0); return; }
        closeIn(target, now, standoff, accel, jogMod);
        lookAt(target, 12);
    }

    private void runMove(LivingEntity target, int now) {
        if (target == null || clone.flying()) { hold(target, now, 10); return; }
        // Power 15 is a ground run at DASH_MOD that stops within 1.8 blocks; a flying clone only
        // holds.
        if (clone.m_20270_(target) > 1.8) walk(target.m_20185_(), target.m_20186_(), target.m_20189_(), DASH_MOD, now, target);
        else stopGround();
        faceVelocity(target, 14);
    }

    private void solarMove() {
        // climb towards y=250 while slowing horizontal drift
        double y = clone.m_20186_();
        // Target climb rate is 0.15 per block still to go, capped at 0.75; at y = 246 it is
        // min(0.75, 0.615) = 0.615.
        double rise = y < 250.0 ? Math.min(0.75, (250.1 - y) * 0.15) : 0.0;
        Vec3 v = clone.m_20184_();
        // Dividing by 0.98 undoes vertical drag, as fly() does, so the rate builds toward rise.
        double vy = v.f_82480_ / 0.98;
        // The vertical change is limited to 0.05 per tick.
        vy += Mth.m_14008_(rise - vy, -0.05, 0.05);
        // Horizontal velocity is cut by 20% each tick, so the clone slows its drift while
        // climbing.
        clone.m_20334_(v.f_82479_ * 0.8, vy, v.f_82481_ * 0.8);
        stopGround();
        turnPitch(-30, 3);
    }

    // --- movement primitives -------------------------------------------------
    private void fly(double gx, double gy, double gz, double maxSpeed, double maxAccel, double maxTurnDegrees, double gain) {
        // Steers by writing velocity directly: it seeks a capped speed toward the goal, limits
        // horizontal turn rate and acceleration, and reports its wanted speed for stall detection.
        stopGround();
        Vec3 cur = clone.m_20184_();
        double vx = cur.f_82479_ / 0.91, vy = cur.f_82480_ / 0.98, vz = cur.f_82481_ / 0.91; // velocity before vanilla friction
        double dx = gx - clone.m_20185_(), dy = gy - clone.m_20186_(), dz = gz - clone.m_20189_();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Speed is proportional to distance: at 3 blocks with gain 0.14, it is 0.42 unless
        // maxSpeed is lower.
        double speed = Math.min(maxSpeed, dist * gain); // slow down near the goal
        double wx = 0, wy = 0, wz = 0;
        if (dist > 1.0e-4) { double k = speed / dist; wx = dx * k; wy = dy * k; wz = dz * k; }
        // Vertical seek speed is capped at 0.45 either way.
        wy = Mth.m_14008_(wy, -0.45, 0.45);
        if (clone.f_19862_) wy = Math.max(wy, 0.3); // rise over a horizontal blocker
        double hs = Math.sqrt(vx * vx + vz * vz), whs = Math.sqrt(wx * wx + wz * wz);
        if (hs > 0.15 && whs > 0.001) { // limit horizontal turn rate, keep heading momentum
            double headingRad = Math.atan2(vz, vx);
            double diff = Mth.m_14175_((Math.atan2(wz, wx) - headingRad) * DEG);
            // Past the turn cap, the heading rotates only maxTurnDegrees and the speed is scaled
            // down by the blend. For a 60° request with an 8° cap, the heading turns 8° and the
            // blend is 0.55 + 0.45 × cos 60° = 0.775.
            if (Math.abs(diff) > maxTurnDegrees) {
                headingRad += Math.copySign(maxTurnDegrees, diff) / DEG;
                double blend = 0.55 + 0.45 * Math.cos(Math.min(Math.abs(diff), 90.0) / DEG);
                wx = Math.cos(headingRad) * whs * blend;
                wz = Math.sin(headingRad) * whs * blend;
            }
        }
        double ax = wx - vx, ay = wy - vy, az = wz - vz;
        double alen = Math.sqrt(ax * ax + ay * ay + az * az);
        // Limits the change in velocity per tick to maxAccel in 3D.
        if (alen > maxAccel) { double k = maxAccel / alen; ax *= k; ay *= k; az *= k; }
        clone.m_20334_(vx + ax, vy + ay, vz + az);
        // Within 1.5 blocks of the goal, nothing is reported, so a hovering clone never counts as
        // stalled.
        if (dist > 1.5) wantSpeed = Math.max(wantSpeed, speed);
    }

    /**
     * Drives path navigation toward a goal and returns whether the last computed path reaches it.
     * With a critical target, a direct path to that target is tried as a fallback, and repeated
     * failures set pathBad.
     */
    private boolean walk(double gx, double gy, double gz, double mod, int now, LivingEntity critical) {
        PathNavigation nav = clone.m_21573_();
        double sx = gx - clone.m_20185_(), sz = gz - clone.m_20189_();
        // Within 1.2 blocks horizontally and 1.5 vertically, the clone is treated as arrived: it
        // stops and reports success.
        if (sx * sx + sz * sz < 1.44 && Math.abs(gy - clone.m_20186_()) < 1.5) { stopGround(); return true; }
        wantSpeed = Math.max(wantSpeed, 0.1 * mod);
        // While airborne, the return value is the cached result from the last path computed.
        if (!clone.m_20096_() && !clone.m_20069_()) { nav.m_26517_(mod); return lastPathOk; } // keep momentum airborne
        double dx = gx - goalX, dz = gz - goalZ;
        // The goal counts as new after moving more than 1.5 blocks horizontally or 2 vertically;
        // goalY starts as NaN, so the first call is always new.
        boolean newGoal = Double.isNaN(goalY) || dx * dx + dz * dz > 2.25 || Math.abs(gy - goalY) > 2.0;
        // Paths are rebuilt at most once every 5 ticks; otherwise they are rebuilt on a new goal,
        // every 12 ticks, or when navigation reports done.
        if ((newGoal || now >= nextRepath || nav.m_26571_()) && now - lastPathAt >= 5) {
            lastPathAt = now;
            nextRepath = now + 12;
            goalX = gx; goalY = gy; goalZ = gz;
            // The goal block's height comes from floorAt, so the path targets a standable surface.
            Path path = nav.m_148218_(BlockPos.m_274561_(gx, floorAt(gx, gy, gz), gz), 1, 40);
            boolean reached = path != null && path.m_77403_();
            // goal unreachable: try a path straight to the target instead
            if (!reached && critical != null) {
                Path direct = nav.m_148218_(critical.m_20183_(), 1, 40);
                // The direct path replaces the original when it reaches the target or when no
                // original path exists.
                if (direct != null && (direct.m_77403_() || path == null)) { path = direct; reached = direct.m_77403_(); }
            }
            if (path != null) nav.m_26536_(path, mod);
            lastPathOk = reached;
            // Any reaching path clears both the failure streak and the blocked flag.
            if (reached) { failStreak = 0; pathBad = false; }
            else if (critical != null && ++failStreak >= 2) { pathBad = true; pathBadUntil = now + 40; SupermanClone27.groundBlocked++; }
            return reached;
        }
        // Between repaths, only the speed modifier is refreshed on the current path.
        nav.m_26517_(mod);
        return lastPathOk;
    }

    // Scan the goal column for a solid block with two free cells above, so the path
    // node sits on the surface instead of inside terrain.
    private double floorAt(double gx, double gy, double gz) {
        Level level = clone.m_9236_();
        int x = Mth.m_14107_(gx), z = Mth.m_14107_(gz), base = Mth.m_14107_(gy);
        probe.m_122178_(x, base, z);
        // When level.m_46805_ rejects the column position, gy is returned unchanged.
        if (!level.m_46805_(probe)) return gy;
        // Scans from 2 above to 4 below the goal height; the first match from the top wins, one
        // block above the solid block.
        for (int y = base + 2; y >= base - 4; y--) {
            if (solid(level, x, y, z) && !solid(level, x, y + 1, z) && !solid(level, x, y + 2, z))
                return y + 1.0;
        }
        return gy;
    }

    /**
     * Counts as solid any block that is not air and has a non-empty collision shape; probe is
     * reused, so it holds the last checked position afterwards.
     */
    private boolean solid(Level level, int x, int y, int z) {
        probe.m_122178_(x, y, z);
        BlockState state = level.m_8055_(probe);
        return !state.m_60795_() && !state.m_60812_(level, probe).m_83281_();
    }

    private void stopGround() {
        PathNavigation nav = clone.m_21573_();
        // Stops navigation only if it has not already finished.
        if (!nav.m_26571_()) nav.m_26573_();
    }

    private void hold(LivingEntity target, int now, float trackDegrees) {
        if (clone.flying()) {
            // anchor at the braking distance ahead of the current velocity rather than
            // at the current position, so holding does not yank the clone backwards
            if (!anchored || now - anchorTick > 1) {
                Vec3 v = clone.m_20184_();
                double speed = v.m_82553_();
                // Coast distance is speed² / 0.08, capped at 4 blocks. At speed 0.4, the anchor
                // sits 2 blocks ahead; at speed 1, 4 blocks ahead.
                double coast = speed > 1.0e-3 ? Math.min(4.0, speed * speed / 0.08) / speed : 0.0;
                anchorX = clone.m_20185_() + v.f_82479_ * coast;
                anchorY = clone.m_20186_() + v.f_82480_ * coast;
                anchorZ = clone.m_20189_() + v.f_82481_ * coast;
                anchored = true;
            }
            anchorTick = now;
            fly(anchorX, anchorY, anchorZ, 0.20, 0.04, 10.0, 0.15);
        } else stopGround();
        if (target != null && trackDegrees > 0) lookAt(target, trackDegrees);
    }

    private void descend(int now) {
        // Keeps the horizontal position where the descent began and sinks toward below the probed
        // floor.
        if (!anchored || now - anchorTick > 1) { anchorX = clone.m_20185_(); anchorZ = clone.m_20189_(); anchored = true; }
        anchorTick = now;
        fly(anchorX, groundY - 0.25, anchorZ, 0.25, 0.03, 6.0, 0.1);
    }

    private void closeIn(LivingEntity target, int now, double stand, double accel, double jogMod) {
        anchored = false;
        double tx = target.m_20185_(), tz = target.m_20189_();
        double dx = clone.m_20185_() - tx, dz = clone.m_20189_() - tz;
        double len = Math.sqrt(dx * dx + dz * dz);
        // When standing on the target, the +x direction is used to avoid dividing by zero.
        if (len < 1.0e-3) { dx = 1; dz = 0; len = 1; }
        double gx = tx + dx / len * stand, gz = tz + dz / len * stand;
        // When flying, accel is passed to fly() as its maxSpeed; the goal height is 0.1 above the
        // target.
        if (clone.flying()) fly(gx, target.m_20186_() + 0.1, gz, accel, 0.05, 9.0, 0.14);
        else if (len > stand + 0.3) walk(gx, target.m_20186_(), gz, jogMod, now, target);
        else stopGround();
    }

    private void lunge(LivingEntity target, double maxSpeed, double accel) {
        anchored = false;
        double dx = target.m_20185_() - clone.m_20185_(), dz = target.m_20189_() - clone.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Skipped when standing on the target, since no direction exists.
        if (len < 1.0e-3) return;
        if (clone.flying()) {
            fly(target.m_20185_() - dx / len * 1.6, target.m_20186_() + 0.1, target.m_20189_() - dz / len * 1.6, maxSpeed, accel, 20.0, 0.3);
            return;
        }
        stopGround();
        // Speed decays to 0 at 1.6 blocks. At 2 blocks with maxSpeed 0.4, speed is min(0.4, 0.14)
        // = 0.14, divided by len to scale the raw offset.
        double v = Math.min(maxSpeed, (len - 1.6) * 0.35) / len; // decay into the target, do not overshoot through them
        // Vertical velocity is kept, so a lunge never cancels a fall or jump.
        if (v > 0) clone.m_20334_(dx * v, clone.m_20184_().f_82480_, dz * v);
    }

    // --- pack spread ----------------------------------------------------------
    private void updateSeparation(int now) {
        sepAt = now + 10;
        // Rebuilt from zero each time; only other living clones in the same level count.
        sepX = 0; sepZ = 0;
        for (SupermanClone27 other : SupermanClone27.live()) {
            if (other == clone || other.m_9236_() != clone.m_9236_() || !other.m_6084_()) continue;
            double dx = clone.m_20185_() - other.m_20185_(), dz = clone.m_20189_() - other.m_20189_();
            double d2 = dx * dx + dz * dz;
            // Only clones within 6 blocks push; a coincident clone is skipped to avoid dividing by
            // zero.
            if (d2 >= 36 || d2 <= 1.0e-4) continue;
            double d = Math.sqrt(d2);
            // Push falls linearly from 3 at contact to 0 at 6 blocks; at 3 blocks it is 1.5.
            double push = (6 - d) / 6 * 3;
            sepX += dx / d * push; sepZ += dz / d * push;
        }
    }

    // --- cutscene/QA hold control ---------------------------------------------
    void qaHold(LivingEntity target, Vec3 velocity, float yaw) {
        if (clone.action() == 10) { lastYaw = Float.NaN; yawVel = 0; return; }
        // once the grab has landed, keep the pose level instead of tracking the target
        if (clone.action() == 9 && clone.actionAge(0f) >= 6f) { turnPitch(0, 4f); turnHead(clone.m_146908_()); }
        else if (target != null && clone.liveTarget(target)) lookAt(target, 18);
        else if (!Float.isNaN(yaw)) { turnBody(yaw, 18); turnPitch(0, 6); turnHead(yaw); }
        Vec3 v = clone.m_20184_();
        // A flying clone takes the whole given velocity; a grounded one keeps its own vertical
        // velocity. With no velocity given, horizontal motion stops.
        if (velocity != null) clone.m_20256_(clone.flying() ? velocity : new Vec3(velocity.f_82479_, v.f_82480_, velocity.f_82481_));
        else clone.m_20334_(0, clone.flying() ? 0 : v.f_82480_, 0);
    }

    /**
     * Skipped while an AI-issued start is in progress, so power start-up facing is left to the
     * brain's own turning.
     */
    void faceNow(LivingEntity target) { if (target != null && !aiStart) lookAt(target, 18); }

    // --- rotation helpers -----------------------------------------------------
    private void lookAt(LivingEntity target, float yawRate) {
        // Aims at the target's eye height, since faceTo compares it against the clone's own eye
        // height.
        faceTo(target.m_20185_(), target.m_20188_(), target.m_20189_(), yawRate);
    }

    private void faceTo(double x, double eyeY, double z, float yawRate) {
        double dx = x - clone.m_20185_(), dz = z - clone.m_20189_(), dy = eyeY - clone.m_20188_();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // When the point coincides with the clone's eyes, no direction exists, so nothing turns.
        if (hd < 1.0e-4 && Math.abs(dy) < 1.0e-4) return;
        // Yaw convention: atan2(-dx, dz) in degrees, so +z is 0° and +x is -90°.
        float wantYaw = (float) (Math.atan2(-dx, dz) * DEG);
        float wantPitch = (float) (-Math.atan2(dy, Math.max(1.0e-4, hd)) * DEG);
        turnBody(wantYaw, yawRate);
        // Pitch is clamped to ±80° and turns at 70% of the yaw rate.
        turnPitch(Mth.m_14036_(wantPitch, -80, 80), yawRate * 0.7f);
        turnHead(wantYaw);
    }

    private void faceVelocity(LivingEntity target, float yawRate) {
        Vec3 v = clone.m_20184_();
        if (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ > 0.0144) { // > 0.12 b/t horizontal
            turnBody((float) (Math.atan2(-v.f_82479_, v.f_82481_) * DEG), yawRate);
            turnPitch(0f, yawRate * 0.5f);
            if (target != null) {
                double tdx = target.m_20185_() - clone.m_20185_(), tdz = target.m_20189_() - clone.m_20189_();
                // While moving, the body faces the direction of travel and the head turns toward
                // the target, within turnHead's 45° limit.
                turnHead((float) (Math.atan2(-tdx, tdz) * DEG));
            } else turnHead(clone.m_146908_());
        } else if (target != null) lookAt(target, yawRate);
    }

    /**
     * Turns the body with smoothed angular velocity: the desired rate is 35% of the remaining
     * angle, clamped to maxDegsPerTick, and approached by at most 4°/tick each tick.
     */
    private void turnBody(float wantYaw, float maxDegsPerTick) {
        float cur = clone.m_146908_();
        if (Float.isNaN(lastYaw) || Math.abs(Mth.m_14177_(cur - lastYaw)) > 0.5f) yawVel = 0; // body was snapped elsewhere
        float diff = Mth.m_14177_(wantYaw - cur);
        float desired = Mth.m_14036_(diff * 0.35f, -maxDegsPerTick, maxDegsPerTick);
        yawVel += Mth.m_14036_(desired - yawVel, -4f, 4f); // limited angular acceleration
        if (yawVel * diff > 0 && Math.abs(yawVel) > Math.abs(diff)) yawVel = diff; // never overshoot the target
        cur += yawVel;
        clone.m_146922_(cur);
        // Body rotation is set to the same yaw, so the rendered body follows the turned heading.
        clone.f_20883_ = cur;
        lastYaw = cur;
    }

    private void turnPitch(float wantPitch, float maxDegsPerTick) {
        float cur = clone.m_146909_();
        // Moves pitch 35% of the way to the wanted pitch each tick, capped at maxDegsPerTick, with
        // no velocity smoothing.
        clone.m_146926_(cur + Mth.m_14036_((wantPitch - cur) * 0.35f, -maxDegsPerTick, maxDegsPerTick));
    }

    private void turnHead(float wantYaw) {
        float body = clone.m_146908_();
        // The head aims at the wanted yaw but stays within 45° of the body, and moves at most 18°
        // per tick.
        float target = body + Mth.m_14036_(Mth.m_14177_(wantYaw - body), -45, 45);
        clone.f_20885_ += Mth.m_14036_(Mth.m_14177_(target - clone.f_20885_), -18f, 18f);
    }

    private void lookAround(int now) {
        // Sweeps the body up to 55° to either side of searchYaw at a slow 4°/tick.
        turnBody(searchYaw + 55.0f * Mth.m_14031_(now * 0.05f), 4);
        turnPitch(0f, 3);
        turnHead(clone.m_146908_());
    }

    /**
     * The absolute horizontal yaw error to the target, wrapped to 0–180°; windup() compares it
     * with its tolerance.
     */
    float facingError(LivingEntity target) {
        double dx = target.m_20185_() - clone.m_20185_(), dz = target.m_20189_() - clone.m_20189_();
        float wantYaw = (float) (Math.atan2(-dx, dz) * DEG);
        return Math.abs(Mth.m_14177_(wantYaw - clone.m_146908_()));
    }

    // --- state -----------------------------------------------------------------
    int tactic = T_IDLE;
    /**
     * Tick of the last real tactic switch, used for the MIN_TACTIC_TICKS dwell.
     */
    private int tacticSince;
    /**
     * Committed power id, or 0 for none; windup() and the movement routines read it.
     */
    int planned = 0;
    private int plannedSince;
    boolean winding;
    private int windupStart, windupLen, windupBlind;
    /**
     * No decision is made before tick 20.
     */
    private int decisionAt = 20, lastStarted = -1;
    private int lastEndTick = Integer.MIN_VALUE; private boolean aiStart;
    private int orbitSign, orbitFlipAt;
    private final double phase;
    private double spacingLo = 5, spacingHi = 14;
    private double goalX, goalY = Double.NaN, goalZ;
    private int nextRepath;
    private boolean pathBad; private int pathBadUntil, failStreak;
    private boolean lastPathOk = true;
    /**
     * lastPathAt starts far in the past, so the first walk() passes its 5-tick repath limit.
     */
    private int orbitBlockedAt, lastPathAt = -1073741824;
    // air/ground dwell timers
    private int airSince = -1, groundSince = -1;
    boolean wantAir;
    private double groundY;
    private int groundAt;
    /**
     * anchorTick starts at Integer.MIN_VALUE, so the first hold or descend always sets a new
     * anchor.
     */
    private double anchorX, anchorY, anchorZ; private boolean anchored; private int anchorTick = Integer.MIN_VALUE;
    private double offX, offY, offZ, dashX, dashY, dashZ;
    private double checkX, checkY, checkZ; private int checkAt, wantTicks; private double wantSpeed;
    private int recoverUntil, recoverSide = 1; private boolean recoverAir; private double recoverX, recoverY, recoverZ;
    /**
     * Starts true, so approach() does not creep in before think() has checked sight.
     */
    private boolean sight = true;
    private int nextScan;
    private boolean hadTarget;
    private int targetAirTicks; private int lastTargetId = -1;
    private float searchYaw;
    // body yaw dynamics
    private float yawVel, lastYaw = Float.NaN;
    // pack separation
    private double sepX, sepZ; private int sepAt;
    /**
     * Per-draw weights written by choose(); index 0 is never used.
     */
    private final float[] weights = new float[ACTIONS];
    /**
     * Tick at which each power may be drawn or fired again; every entry starts at 0, so every
     * power is ready from the start.
     */
    private final int[] readyAt = new int[ACTIONS];
    /**
     * One mutable position shared by probeGround, floorAt and solid; each call overwrites it.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    /**
     * Overrides m_8128_ with an empty body, so rotation comes only from turnBody, turnPitch and
     * turnHead.
     */
    static final class NoLook extends LookControl {
        NoLook(Mob mob) { super(mob); }
        @Override public void m_8128_() {}
    }

    /**
     * Move control that keeps its own heading, separate from body yaw, and turns it toward each
     * move target. It splits speed into forward and sideways inputs, so the clone can walk one way
     * while facing another.
     */
    static final class Mover extends MoveControl {
        private float heading;
        private boolean moving;
        static final float TURN = 24f;

        Mover(Mob mob) { super(mob); }

        @Override public void m_8126_() {
            if (f_24981_ == Operation.MOVE_TO) {
                // MOVE_TO is consumed and becomes WAIT, so it takes effect only when navigation
                // sets it again.
                f_24981_ = Operation.WAIT;
                double dx = f_24975_ - f_24974_.m_20185_(), dz = f_24977_ - f_24974_.m_20189_(), dy = f_24976_ - f_24974_.m_20186_();
                if (dx * dx + dy * dy + dz * dz < 2.500000277905201e-7) { idle(); return; }
                float want = (float) (Mth.m_14136_(dz, dx) * DEG) - 90f;
                // When movement begins, the heading is seeded from current velocity if its
                // horizontal part is large enough, otherwise from the wanted direction, so the
                // path does not cause a sudden snap.
                if (!moving) { Vec3 v = f_24974_.m_20184_(); heading = v.m_165925_() > 9.0e-4 ? (float) (Mth.m_14136_(v.f_82481_, v.f_82479_) * DEG) - 90f : want; moving = true; }
                heading = Mth.m_14148_(heading, want, TURN);
                float speed = (float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_));
                f_24974_.m_7910_(speed);
                // Speed is projected onto forward and sideways inputs by the angle between heading
                // and body yaw.
                split(speed);
                BlockPos pos = f_24974_.m_20183_();
                BlockState state = f_24974_.m_9236_().m_8055_(pos);
                VoxelShape shape = state.m_60812_(f_24974_.m_9236_(), pos);
                // Jumps when the goal is above step height within the clone's width horizontally.
                // It also jumps when the clone's feet are inside the collision shape of its own
                // block, unless the block carries either of the two tags.
                if ((dy > (double) f_24974_.getStepHeight() && dx * dx + dz * dz < (double) Math.max(1f, f_24974_.m_20205_()))
                        || (!shape.m_83281_() && f_24974_.m_20186_() < shape.m_83297_(Direction.Axis.Y) + (double) pos.m_123342_()
                            && !state.m_204336_(BlockTags.f_13103_) && !state.m_204336_(BlockTags.f_13039_))) {
                    f_24974_.m_21569_().m_24901_();
                    f_24981_ = Operation.JUMPING;
                }
            } else if (f_24981_ == Operation.JUMPING) {
                float speed = (float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_));
                f_24974_.m_7910_(speed);
                split(speed);
                if (f_24974_.m_20096_()) f_24981_ = Operation.WAIT;
            } else if (f_24981_ == Operation.STRAFE) {
                // Strafing hands control to the inherited behaviour and clears moving, so the next
                // MOVE_TO reseeds the heading.
                moving = false;
                super.m_8126_();
            } else {
                idle();
            }
        }

        private void split(float speed) {
            // Heading minus body yaw, in radians; a difference of zero puts all the speed into
            // forward input.
            float delta = (heading - f_24974_.m_146908_()) * (float) (Math.PI / 180.0);
            f_24974_.m_21564_(speed * Mth.m_14089_(delta));
            f_24974_.m_21570_(-speed * Mth.m_14031_(delta));
        }

        private void idle() {
            moving = false;
            f_24974_.m_21564_(0f);
            f_24974_.m_21570_(0f);
        }
    }

    /**
     * Per-power tables indexed by power id, filled only in the static block through def(); ids
     * without a def call keep 0 in every column except RECOVERY for 11 and 17.
     */
    private static final float[] BASE = new float[ACTIONS], NEAR = new float[ACTIONS], FAR = new float[ACTIONS];
    private static final int[] WINDUP = new int[ACTIONS], RECOVERY = new int[ACTIONS], COOLDOWN = new int[ACTIONS], PATIENCE = new int[ACTIONS];
    private static void def(int p, float w, float near, float far, int windup, int recovery, int cooldown, int patience) {
        BASE[p] = w; NEAR[p] = near; FAR[p] = far; WINDUP[p] = windup; RECOVERY[p] = recovery; COOLDOWN[p] = cooldown; PATIENCE[p] = patience;
    }
    /**
     * Returns 0 for out-of-range ids instead of throwing.
     */
    static int windupTicks(int p) { return p > 0 && p < ACTIONS ? WINDUP[p] : 0; }
    static {
        // Columns: base weight, NEAR, FAR, windup ticks, recovery ticks, cooldown ticks, patience
        // ticks.
        def(1,  0.90f, 6.0f, 22f,   8,  20, 0,   80);
        def(2,  0.45f, 6.0f, 20f,   8,  20, 0,   80);
        def(3,  0.70f, 6.0f, 20f,   12, 26, 0,   80);
        def(4,  0.35f, 6.0f, 18f,   12, 26, 0,   80);
        def(5,  0.60f, 2.5f,  8f,   10, 22, 200, 90);
        def(6,  0.40f, 2.5f,  8.5f, 10, 18, 160, 90);
        def(7,  0.80f, 0.0f,  4f,   6,  30, 160, 110);
        def(8,  0.90f, 3.0f, 15f,   8,  24, 140, 90);
        def(9,  0.60f, 0.0f,  3.5f, 8,  28, 240, 110);
        def(10, 0.35f, 0.0f,  4f,   10, 40, 420, 110);
        // Power 12 has a 0–40 band and the shortest windup; prepareManeuver sets up its waypoint.
        def(12, 0.35f, 0.0f, 40f,   4,  6,  90,  40);
        def(13, 0.50f, 8.0f, 32f,   8,  14, 140, 60);
        def(14, 0.25f, 0.0f, 10f,   10, 20, 500, 80);
        def(15, 0.35f, 6.0f, 30f,   6,  14, 220, 60);
        // Base weight 0: choose() sets power 16's weight itself, 1.4 only when the target is
        // unseen.
        def(16, 0.00f, 0.0f, 48f,   6,  8,  160, 40);
        def(18, 1.00f, 0.0f,  2.6f, 4,  12, 20,  90);
        // Powers 11 and 17 get only a recovery time: choose() never draws them, and 17 is issued
        // directly for recharging.
        RECOVERY[17] = 20; RECOVERY[11] = 20;
    }
}
