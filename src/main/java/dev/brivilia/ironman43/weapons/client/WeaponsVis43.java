/*
 * Keeps client-side weapon animation state for each integer id in a static map and turns recorded
 * tick stamps into animation phases and strengths. Callers read a clock with time or now and pass
 * that value as t to the query methods, which compare it against stored stamps where NONE means no
 * event and a stamp later than t counts as not yet happened. Event setters such as setSides,
 * moveSides, slash and trailAdd write the stamps. The mode methods map elapsed seconds to GONE,
 * FORMING, OUT or RETRACTING, and the barrage, anchor and ram methods build smoothed curves from
 * the same stamps, several reading each other: ramPower and ramBoost use activeSlash,
 * anchorCharging and anchorCharge.
 */
package dev.brivilia.ironman43.weapons.client;

import dev.brivilia.ironman43.weapons.IronManWeapons43;
import dev.brivilia.ironman43.weapons.WeaponsServer43;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side weapons visual state, one per id.
 */
public final class WeaponsVis43 {

    /**
     * Sentinel tick stamp for "no event". It is tested with == and !=, so a stamp must be assigned
     * this exact constant, never a value computed from it.
     */
    public static final double NONE = -1e9;

    /** One {@code WeaponsVis43} per id. {@link #of} adds, {@link #get} only reads. */
    static final Map<Integer, WeaponsVis43> ALL = new HashMap<>();

    /** Overrides the clock when not {@code NaN}. */
    public static double qaClock = Double.NaN;

    /**
     * Phase codes returned by mode, sideMode and anchorMode; SLASHES is reused as the size of the
     * slash ring.
     */
    public static final int GONE = 0;
    public static final int FORMING = 1;
    public static final int OUT = 2;
    public static final int RETRACTING = 3;
    public static final int SLASHES = 4;

    /** Clock: game time plus the partial tick, or {@link #qaClock} when set. */
    public static double time(float partial) {
        // A set qaClock bypasses the game clock, so every curve can be sampled at a fixed time.
        if (!Double.isNaN(qaClock)) return qaClock;
        var mc = Minecraft.m_91087_();
        // With no level loaded the clock reads 0; otherwise, for example, game time 1000 with
        // partial 0.5 gives 1000.5.
        return mc.f_91073_ == null ? 0 : (double) mc.f_91073_.m_46467_() + partial;
    }

    /** Whole-tick clock. */
    public static double now() {
        // Flooring keeps the override on whole ticks, like the game-time branch below.
        if (!Double.isNaN(qaClock)) return Math.floor(qaClock);
        var mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
    }

    /** Seconds elapsed between {@code sinceTick} and {@code t}. */
    static float sec(double t, double sinceTick) {
        // Twenty ticks per second: t 1010 and sinceTick 1000 give 0.5 seconds. The result is
        // negative when the stamp lies after t.
        return (float) ((t - sinceTick) / 20.0);
    }

    final int id;

    WeaponsVis43(int id) {
        this.id = id;
    }

    public static WeaponsVis43 get(int id) {
        return ALL.get(id);
    }

    public static WeaponsVis43 of(int id) {
        // The first request for an id creates its instance and later calls return that same one,
        // while get returns null for ids never created.
        return ALL.computeIfAbsent(id, WeaponsVis43::new);
    }

    /**
     * After clearing, of builds fresh instances whose stamps all start at NONE.
     */
    static void clear() {
        ALL.clear();
    }

    // --- slot vocabulary ------------------------------------------------------------------

    public boolean blade;
    /**
     * Slot flags; blades() is true only when none of ram, mallet and katar is set.
     */
    public boolean ram;
    public boolean mallet;
    public boolean katar;

    // --- blade ----------------------------------------------------------------------------

    /** When the switch last flipped. {@code NONE} = never moved. */
    public double bladeAt = NONE;
    /** Use the short retract time. */
    public boolean bladeFast;

    /**
     * offOwn compares bothAt with bladeAt to tell whether this switch moved after the blade
     * switch.
     */
    public boolean both = true;
    public double bothAt = NONE;

    /**
     * Index 0 and 1 are the two sides, packed into bits 0 and 1 by sides().
     */
    public final boolean[] sideOn = {true, true};
    /** Per-hand switch clocks. */
    public final double[] sideAt = {NONE, NONE};
    /** {@code -1} = none. */
    public int lead = -1;
    /**
     * Stamp of the last side switch sound, kept to debounce repeats.
     */
    double sideSoundAt = NONE;

    // --- array ----------------------------------------------------------------------------

    public boolean array;
    public double arrayAt = NONE;
    public boolean arrayFast;

    /**
     * Retract durations in seconds, chosen by the fast flag.
     */
    float bladeRetractS() {
        return bladeFast ? 0.25f : 0.35f;
    }

    float arrayRetractS() {
        return arrayFast ? 0.25f : 0.6f;
    }

    /**
     * The blade forms over 0.6 seconds and retracts over bladeRetractS.
     */
    public int bladeMode(double t) {
        return mode(blade, bladeAt, t, 0.6f, bladeRetractS());
    }

    public int arrayMode(double t) {
        return mode(array, arrayAt, t, 0.8f, arrayRetractS());
    }

    /** Phase of a switch: never moved shows the steady state, otherwise forming/retracting by elapsed seconds. */
    static int mode(boolean on, double at, double t, float form, float retract) {
        // Example: on with at 1000 gives FORMING at t 1006 (0.3 s) and OUT at t 1020 (1.0 s). When
        // off and t is still before at, the switch has not happened yet, so it stays OUT.
        if (at == NONE) return on ? OUT : GONE;
        float s = sec(t, at);
        if (on) return s < 0f ? GONE : s < form ? FORMING : OUT;
        return s < 0f ? OUT : s < retract ? RETRACTING : GONE;
    }

    public float bladeSeconds(double t) {
        // Clamped so a stamp later than t gives 0; a NONE stamp gives a very large value.
        return Math.max(0f, sec(t, bladeAt));
    }

    public float arraySeconds(double t) {
        return Math.max(0f, sec(t, arrayAt));
    }

    public boolean arrayTakesFire() {
        return array;
    }

    public boolean arrayReady(double t) {
        return arrayMode(t) == OUT;
    }

    public boolean bladeReady(double t) {
        return bladeMode(t) == OUT;
    }

    boolean offOwn() {
        // True when the blade is on and the both switch has a clock newer than the blade's, or the
        // blade clock never moved.
        return blade && bothAt != NONE && (bladeAt == NONE || bothAt > bladeAt);
    }

    boolean blades() {
        return !ram && !mallet && !katar;
    }

    /** {@code sides()} packs {@code sideOn} as bit 0 and bit 1. */
    public int sides() {
        // Example: only side 1 on gives 2, and both sides on give 3.
        return (sideOn[0] ? 1 : 0) | (sideOn[1] ? 2 : 0);
    }

    /** Sets both sides at once and clears their clocks. */
    public void setSides(int sides, int lead) {
        // Clearing both clocks makes sideOwn false, so sideMode follows the blade clock and the
        // change shows at once, with no per-side animation.
        sideOn[0] = (sides & 1) != 0;
        sideOn[1] = (sides & 2) != 0;
        sideAt[0] = sideAt[1] = NONE;
        this.lead = lead;
    }

    /** Flips each side whose bit changed at {@code now}; returns whether any side moved. */
    public boolean moveSides(int sides, int lead, double now) {
        // lead is stored even when no side changes.
        this.lead = lead;
        boolean moved = false;
        for (int h = 0; h < 2; h++) {
            boolean on = ((sides >> h) & 1) != 0;
            // Sides that did not change keep their clock, so an animation that is running is not
            // restarted.
            if (on == sideOn[h]) continue;
            sideOn[h] = on;
            sideAt[h] = now;
            moved = true;
        }
        return moved;
    }

    /** Whether a side has its own switch clock newer than the blade's. */
    boolean sideOwn(int h) {
        double at = sideAt[h];
        // A side uses its own clock only when it switched after the blade did; otherwise the blade
        // clock governs it.
        return blade && at != NONE && (bladeAt == NONE || at > bladeAt);
    }

    /** The only side that is on, or {@code main} when both sides match. */
    public int bladeMain(int main) {
        // Example: sideOn {false, true} returns 1 whatever main is.
        if (sideOn[0] == sideOn[1]) return main;
        return sideOn[0] ? 0 : 1;
    }

    /** Per-side mode, falling back to the blade clock when the side has no own clock. */
    public int sideMode(double t, int h, int main) {
        // An own-clock side always uses the 0.35 second retract and ignores bladeFast, which
        // matches sideFast returning false here.
        if (sideOwn(h)) return mode(sideOn[h], sideAt[h], t, 0.6f, 0.35f);
        // An off side with no clock of its own is GONE at once instead of retracting.
        return sideOn[h] ? bladeMode(t) : GONE;
    }

    public float sideSeconds(double t, int h, int main) {
        return sideOwn(h) ? Math.max(0f, sec(t, sideAt[h])) : bladeSeconds(t);
    }

    /** Short retract only when the side follows the blade clock and {@code bladeFast} is set. */
    public boolean sideFast(int h, int main) {
        return !sideOwn(h) && bladeFast;
    }

    /**
     * Same choice of 0.25 or 0.35 seconds as bladeRetractS, but gated by sideFast.
     */
    public float sideRetractS(int h, int main) {
        return sideFast(h, main) ? 0.25f : 0.35f;
    }

    // --- blade position trails ------------------------------------------------------------

    /** Cap per side. */
    static final int TRAIL_N = 96;
    /** Ticks a trail point is kept. */
    static final double TRAIL_KEEP = 8;
    /**
     * Per-side point times, oldest at index 0; only the first trailN entries are valid.
     */
    final double[][] trailT = new double[2][TRAIL_N];
    /** ix, iy, iz, tx, ty, tz per point. */
    final double[][] trailP = new double[2][TRAIL_N * 6];
    final int[] trailN = new int[2];

    /** Resting ram power, added to the boost in {@link #ramPower}. */
    public static final float RAM_REST = 0.55F;

    /**
     * Appends a trail point. Points older than {@link #TRAIL_KEEP} are dropped and at most
     * {@link #TRAIL_N} are kept; a clock jump backwards restarts the trail.
     */
    void trailAdd(int side, double t, double ix, double iy, double iz, double tx, double ty, double tz) {
        int n = trailN[side];
        double[] ts = trailT[side];
        if (n > 0) {
            double last = ts[n - 1];
            // A point not later than the last one (within 0.0001) is ignored as a repeat when it
            // is at most 0.25 ticks behind. Further back counts as a clock rewind, and the trail
            // restarts from empty.
            if (t <= last + 0.0001) {
                if (!(t < last - 0.25)) return;
                n = 0;
            }
        }
        // Drops the oldest prefix older than TRAIL_KEEP; at t 100 every point stamped before 92
        // goes.
        int drop = 0;
        while (drop < n && t - ts[drop] > TRAIL_KEEP) drop++;
        // Ensures room for the new point: with n at 96 and nothing stale, drop becomes 1, leaving
        // 95 plus the new one.
        if (n - drop >= TRAIL_N) drop = n - TRAIL_N + 1;
        double[] ps = trailP[side];
        if (drop > 0) {
            // Moves the survivors to the front of both arrays, six doubles per point in trailP.
            System.arraycopy(ts, drop, ts, 0, n - drop);
            System.arraycopy(ps, drop * 6, ps, 0, (n - drop) * 6);
            n -= drop;
        }
        ts[n] = t;
        int o = n * 6;
        ps[o] = ix;
        ps[o + 1] = iy;
        ps[o + 2] = iz;
        ps[o + 3] = tx;
        ps[o + 4] = ty;
        ps[o + 5] = tz;
        trailN[side] = n + 1;
    }

    void trailClear(int side) {
        // Resetting the count is enough, because trailAdd overwrites old slots before they are
        // read.
        trailN[side] = 0;
    }

    // --- barrage --------------------------------------------------------------------------

    public int barrage;

    /** {@code NONE} = not charging. */
    public double chargeAt = NONE;
    public double fireAt = NONE;
    public double endAt = NONE;

    /**
     * The pose starts at chargeAt, and the smooth argument reaches 1 three ticks later.
     */
    public float barragePose(double t) {
        if (chargeAt != NONE && !(t < chargeAt)) {
            float in = IronManWeapons43.smooth((float) ((t - chargeAt) / 3.0));
            // The pose fades only for barrage 0 when endAt is at or after chargeAt and t is past
            // it; the fade argument reaches 1 six ticks after endAt.
            if (barrage == 0 && endAt != NONE && !(endAt < chargeAt) && !(t <= endAt)) {
                return in * (1f - IronManWeapons43.smooth((float) ((t - endAt) / 6.0)));
            }
            return in;
        }
        return 0f;
    }

    public float charge(double t) {
        if (chargeAt != NONE && !(t < chargeAt)) {
            // Charge drops to 0 once a fire stamped at or after the charge start is reached, or
            // once a barrage-0 end is reached.
            if (fireAt != NONE && fireAt >= chargeAt && t >= fireAt) return 0f;
            if (barrage == 0 && endAt != NONE && endAt >= chargeAt && t >= endAt) return 0f;
            return IronManWeapons43.smooth((float) ((t - chargeAt) / 6.0));
        }
        return 0f;
    }

    public float beams(double t) {
        // Beams need a fire stamp that is reached and not earlier than any recorded charge start.
        if (fireAt != NONE && !(t < fireAt) && (chargeAt == NONE || !(fireAt < chargeAt))) {
            float in = IronManWeapons43.smooth((float) ((t - fireAt) / 2.0));
            // Barrage 2 keeps the beams at full after endAt; any other value fades them with an
            // argument that reaches 1 after three ticks.
            if (barrage != 2 && endAt != NONE && !(endAt < fireAt) && !(t <= endAt)) {
                return in * (1f - IronManWeapons43.smooth((float) ((t - endAt) / 3.0)));
            }
            return in;
        }
        return 0f;
    }

    /** Full strength for two ticks after firing, otherwise the stronger of charge and beams. */
    public float energy(double t) {
        float e = Math.max(charge(t), beams(t));
        // With fireAt 100, energy is 1 for t from 100 to just before 102, while charge has dropped
        // to 0 and beams start from smooth(0).
        if (fireAt != NONE && chargeAt != NONE && fireAt >= chargeAt && t >= fireAt && t < fireAt + 2.0) {
            e = 1f;
        }
        return e;
    }

    public float aimSwing(double t) {
        return 0.35f * barragePose(t);
    }

    public boolean barrageActive(double t) {
        return barragePose(t) > 0f || beams(t) > 0f;
    }

    // --- slash kinds: a ring, because melee overlaps --------------------------------------

    final int[] slashKind = new int[4];
    /**
     * Four-slot ring; a stamp of NONE marks a slot that was never used.
     */
    final double[] slashAt = {NONE, NONE, NONE, NONE};
    /** Yaw recorded with each slash. */
    final float[] slashYaw = new float[4];
    /** Arm override per slash, or -1 = derive it from {@link #bladeMain}. */
    final int[] slashArm = {-1, -1, -1, -1};
    int slashHead;

    void slash(int kind, double at, float yaw) {
        slash(kind, at, yaw, -1);
    }

    void slash(int kind, double at, float yaw, int arm) {
        // The head advances before writing, so slashHead always indexes the newest slash and a
        // fifth slash overwrites the oldest.
        slashHead = (slashHead + 1) % SLASHES;
        slashKind[slashHead] = kind;
        slashAt[slashHead] = at;
        slashYaw[slashHead] = yaw;
        // An arm outside 0..1 is stored as -1, meaning use bladeMain.
        slashArm[slashHead] = arm >= 0 && arm <= 1 ? arm : -1;
    }

    public int slashMain(int slot, int main) {
        // An out-of-range slot also falls back to bladeMain.
        int a = slot >= 0 && slot < SLASHES ? slashArm[slot] : -1;
        return a >= 0 ? a : bladeMain(main);
    }

    /** The newest slash still running at {@code t}, or -1. */
    public int activeSlash(double t) {
        int best = -1;
        double at = NONE;
        for (int i = 0; i < SLASHES; i++) {
            double a = slashAt[i];
            // A slash is running for t in [a, a + length). A strict > keeps the lower index when
            // two slots share a stamp.
            if (a != NONE && t >= a && t - a < slashLength(slashKind[i]) && a > at) {
                at = a;
                best = i;
            }
        }
        return best;
    }

    /** Length of a slash in ticks. */
    public static double slashLength(int kind) {
        // Lengths are in ticks; any kind not listed runs 9 ticks.
        switch (kind) {
            case 2:
            case 5:
            case 8:
            case 10:
                return 12.0;
            case 3:
            case 11:
                return 16.0;
            case 12:
                return 15.0;
            case 13:
                return 22.0;
            case 14:
                return 8.0;
            case 15:
            case 18:
                return 10.0;
            case 16:
                return 16.0;
            case 30:
                return 18.0;
            default:
                return 9.0;
        }
    }

    // --- heavy charge ---------------------------------------------------------------------

    public double heavyChargeAt = NONE;

    public double titanIgniteAt = NONE;

    /** Use the titan bite curve in {@link #clampBite}. */
    public boolean titanStab;

    /** Triples of {@code {startAt, endAt, side mask}}. */
    public final double[] titanFlame = {NONE, NONE, 0, NONE, NONE, 0};

    public boolean anchor;
    public double anchorAt = NONE;

    /** End of the anchor, {@code NONE} while it is up. */
    public double anchorEndAt = NONE;

    /** Ticks from the anchor start until the clamp bites. */
    public static final double STAB_T = 6.5;

    final net.minecraft.world.phys.Vec3[] clampTips = new net.minecraft.world.phys.Vec3[8];
    int clampTipFrame = -100;
    double stabAt = NONE;

    final Vec3[] muzzle = new Vec3[6];
    final Vec3[] palm = new Vec3[2];
    int anchorFrame = -100;
    boolean shingDone;

    double lastSoundAt = NONE;

    // --- sound debounce ---
    double bothSoundAt = NONE, arraySoundAt = NONE;
    double chargeSoundAt = NONE, fireSoundAt = NONE;

    public float ramPower(double t) {
        float k = 0f;
        int slot = activeSlash(t);
        if (slot >= 0 && (IronManWeapons43.ramKind(slashKind[slot]) || IronManWeapons43.malletKind(slashKind[slot]))) {
            int kind = slashKind[slot];
            // since is in ticks. At since equal to hit the decay factor is exactly 1, so kind 30
            // peaks at 1.7 there.
            float since = (float) (t - slashAt[slot]);
            float hit = WeaponsServer43.hitDelay(kind);
            float big = kind == 30 ? 1.7f
                    : kind == 11 || kind == 13 ? 1.5f
                    : IronManWeapons43.ramBig(kind) || kind == 12 ? 1.2f : 1.0f;
            // rises until the hit lands, then decays
            k = big * (since < hit ? 0.45f * IronManWeapons43.smooth(since / hit)
                    : (float) Math.exp(-(since - hit) / 3.0) * (0.45f + 0.55f * (float) Math.exp(-(since - hit) / 1.2)));
        }
        // Heavy charge adds up to 0.6, with the argument reaching 1 ten ticks after heavyChargeAt.
        if (heavyChargeAt != NONE && t >= heavyChargeAt) {
            k = Math.max(k, 0.6f * IronManWeapons43.smooth((float) ((t - heavyChargeAt) / 10.0)));
        }
        // A NONE titanIgniteAt passes this test, so an anchor charge without ignition still
        // counts.
        if (anchorCharging(t) && t >= titanIgniteAt) {
            k = Math.max(k, 0.35f + 0.65f * anchorCharge(t));
        }
        // The result never falls below RAM_REST, because k starts at 0 and only grows through max.
        return RAM_REST + k;
    }

    public float ramBoost(double t, int side, int main) {
        float k = 0f;
        int slot = activeSlash(t);
        // Only sides whose bit is set in the movers mask for this slash kind and arm get the slash
        // boost.
        if (slot >= 0 && IronManWeapons43.ramKind(slashKind[slot])
                && ((WeaponsPose43.movers(slashKind[slot], slashMain(slot, main)) >> side) & 1) != 0) {
            int kind = slashKind[slot];
            boolean anchored = kind == 30;
            boolean heavy = kind == 11 || anchored;
            float len = (float) slashLength(kind);
            float since = (float) (t - slashAt[slot]);
            float[] ph = WeaponsPose43.phases(kind);
            // Phase fractions scaled to ticks: the burn holds full until s1 and then decays,
            // slower for heavy kinds.
            float s0 = ph[0] * len;
            float s1 = ph[1] * len;
            // The rise begins 0.6 ticks before s0, and its argument reaches 1 after 0.8 ticks.
            if (since >= s0 - 0.6f) {
                float peak = anchored ? 1.9f : heavy ? 1.7f : IronManWeapons43.ramBig(kind) ? 1.3f : 1.0f;
                float rise = IronManWeapons43.smooth((since - (s0 - 0.6f)) / 0.8f);
                float burn = since <= s1 ? 1f : (float) Math.exp(-(since - s1) / (heavy ? 2.4f : 1.4f));
                // Kick is 1.25 until since reaches s0 and then decays back toward 1.
                float kick = 1f + 0.25f * (float) Math.exp(-Math.max(0f, since - s0) / 0.8f);
                k = peak * rise * burn * kick;
            }
        }
        if (ram && heavyChargeAt != NONE && t >= heavyChargeAt) {
            k = Math.max(k, 0.35f * IronManWeapons43.smooth((float) ((t - heavyChargeAt) / 10.0)));
        }
        if (ram && anchorCharging(t) && t >= titanIgniteAt) {
            // Ignition adds a burst of up to 1.6 that decays with a 1.5-tick time constant.
            float burst = titanIgniteAt == NONE ? 1f : 1f + 0.6f * (float) Math.exp(-(t - titanIgniteAt) / 1.5);
            k = Math.max(k, (0.3f + 0.55f * IronManWeapons43.smooth(anchorCharge(t))) * burst);
        }
        // titanFlame holds two triples; bit side of each mask selects the sides that burn during
        // [start, end).
        for (int w = 0; w < titanFlame.length; w += 3) {
            double a = titanFlame[w];
            double b = titanFlame[w + 1];
            if (ram && a != NONE && t >= a && t < b && (((int) titanFlame[w + 2] >> side) & 1) != 0) {
                float burst = 1f + 0.6f * (float) Math.exp(-(t - a) / 1.5);
                // The flame fades linearly over the last 1.5 ticks; with 0.75 ticks left it is at
                // half strength before the burst.
                k = Math.max(k, 0.85f * burst * (float) Math.min(1.0, (b - t) / 1.5));
            }
        }
        return k;
    }

    public float anchorGrowth(double t) {
        if (anchorAt != NONE && !(t < anchorAt)) {
            // An end stamp counts only when it is at or after anchorAt; an older one is stale.
            double end = anchorEndAt != NONE && anchorEndAt >= anchorAt ? anchorEndAt : NONE;
            // With no valid end and the anchor off, there is nothing to show.
            if (end == NONE && !anchor) return 0f;
            float form = 6f;
            // Growth uses t capped at end, so it holds its value while the fade-out runs.
            float in = IronManWeapons43.smooth((float) ((Math.min(t, end == NONE ? t : end) - anchorAt) / form));
            float out = end != NONE && !(t < end) ? 1f - IronManWeapons43.smooth((float) ((t - end) / form)) : 1f;
            return in * out;
        }
        return 0f;
    }

    public float clampBite(double t) {
        // -2 is the resting bite when no anchor has started.
        if (anchorAt == NONE) return -2f;
        float ts = (float) (t - anchorAt);
        float st = 6.5f;
        float bite;
        if (titanStab) {
            bite = titanBite(ts, st);
        } else if (ts < st - 1.2f) {
            bite = -2f;
        } else if (ts < st) {
            // Quadratic from -2 to 2 over the last 1.2 ticks before the bite; at ts 6.2, k is 0.75
            // and bite is 0.25.
            float k = (ts - (st - 1.2f)) / 1.2f;
            bite = -2f + 4f * k * k;
        } else {
            // After the bite it starts at 2.0 and settles toward 1.6.
            bite = 1.6f + 0.4f * (float) Math.exp(-(ts - st) / 0.7f);
        }
        double end = anchorEndAt != NONE && anchorEndAt >= anchorAt ? anchorEndAt : NONE;
        if (end != NONE && t > end) {
            // After a valid end, the bite blends back toward -2, with the argument reaching 1
            // after 2.5 ticks.
            bite += (-2f - bite) * IronManWeapons43.smooth((float) ((t - end) / 2.5));
        }
        return bite;
    }

    static float titanBite(float ts, float st) {
        // With st 6.5: -5 until ts 3.5, easing toward -6.5 by 5.0, then a quadratic from -6.5 to 3
        // at 6.5, then decaying toward 2.4.
        if (ts < st - 3f) return -5f;
        if (ts < st - 1.5f) return -5f - 1.5f * IronManWeapons43.smooth((ts - (st - 3f)) / 1.5f);
        if (ts < st) {
            float k = (ts - (st - 1.5f)) / 1.5f;
            return -6.5f + 9.5f * k * k;
        }
        return 2.4f + 0.6f * (float) Math.exp(-(ts - st) / 0.6f);
    }

    public int anchorMode(double t) {
        if (anchorAt != NONE && !(t < anchorAt) && !(anchorGrowth(t) <= 0f)) {
            double end = anchorEndAt != NONE && anchorEndAt >= anchorAt ? anchorEndAt : NONE;
            if (end != NONE && t >= end) return RETRACTING;
            // FORMING covers the first six ticks, the same span as the form time in anchorGrowth.
            return t - anchorAt < 6.0 ? FORMING : OUT;
        }
        return GONE;
    }

    public float anchorSeconds(double t) {
        double end = anchorEndAt != NONE && anchorEndAt >= anchorAt ? anchorEndAt : NONE;
        // Counts seconds from the end while retracting and from the start otherwise.
        return Math.max(0f, end != NONE && t >= end ? sec(t, end) : sec(t, anchorAt));
    }

    /** Start of the newest anchored blow since the anchor began, or {@code NONE}. */
    public double anchorBlowAt() {
        double at = NONE;
        if (anchorAt == NONE) return at;
        for (int i = 0; i < SLASHES; i++) {
            double a = slashAt[i];
            // Kind 30 is the anchored blow; only blows started at or after anchorAt count.
            if (slashKind[i] == 30 && a != NONE && a >= anchorAt && a > at) at = a;
        }
        return at;
    }

    public boolean anchorCharging(double t) {
        // Charging lasts from the anchor start until a valid end or the first anchored blow.
        return anchor && anchorAt != NONE && t >= anchorAt && (anchorEndAt == NONE || anchorEndAt < anchorAt)
                && anchorBlowAt() == NONE;
    }

    public float anchorCharge(double t) {
        if (anchorAt != NONE && !(t < anchorAt)) {
            double blow = anchorBlowAt();
            double until = blow != NONE ? Math.min(t, blow) : t;
            // The charge fills over 24 ticks and freezes at the blow: 12 ticks in gives 0.5.
            return Math.max(0f, Math.min(1f, (float) ((until - anchorAt) / 24.0)));
        }
        return 0f;
    }

    public float anchorCock(double t) {
        if (!ram) return 0f;
        float g = anchorGrowth(t);
        if (g <= 0f) return 0f;
        double blow = anchorBlowAt();
        // After a blow, the cock holds for four ticks and then releases, with the argument
        // reaching 1 five ticks later.
        return blow == NONE ? g : g * (1f - IronManWeapons43.smooth((float) ((t - blow - 4.0) / 5.0)));
    }

    /** The newest slash older than {@code newest} that is still running at {@code t}, or -1. */
    public int previousSlash(double t, int newest) {
        if (newest < 0) return -1;
        double na = slashAt[newest];
        int best = -1;
        double at = NONE;
        for (int i = 0; i < SLASHES; i++) {
            double a = slashAt[i];
            // A candidate must start strictly before the newest slash and still be within its
            // length; unlike activeSlash, there is no t >= a test.
            if (i != newest && a != NONE && a < na && t - a < slashLength(slashKind[i]) && a > at) {
                at = a;
                best = i;
            }
        }
        return best;
    }

    public int slashKind(int slot) {
        return slashKind[slot];
    }

    public double slashAt(int slot) {
        return slashAt[slot];
    }

    public float slashYaw(int slot) {
        return slashYaw[slot];
    }
}
