/*
 * Runs a server-side, tick-driven ultimate attack for a player against one living target, keeping
 * one Session per player UUID in a static map. start picks the target, takes energy, seizes the
 * target and enters LOAD. tick then advances the phases LOAD, DASH, LAUNCH, STORM, COMBO,
 * TELEPORT, SLAM and CRASH, using each phase's age since enter to time hits, teleports and
 * effects. Damage goes through hit by SHARE slot, while spare can hold back killing damage that
 * release deals at the end. enter and the periodic sync broadcast phase state to nearby clients,
 * and both cancel and finish hand the target back through release.
 */
package dev.brivilia.shazam42;

import dev.brivilia.config37.Config37;
import dev.brivilia.power.Energy26;
import dev.brivilia.power.GrabHold33;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

/** Shazam ultimate: charge, launch, sky combo, slam and ground crash. */
public final class Shazam42Ult {
    private Shazam42Ult() {}

    /**
     * Phase codes, stored in Session.phase and sent by sync. tick compares them by order: DASH and
     * LAUNCH through SLAM force flight, and any code below CRASH is handled specially when the
     * target is lost.
     */
    public static final int NONE = 0, POWER = 1, DASH = 2, LOAD = 3, LAUNCH = 4, STORM = 5, COMBO = 6, TELEPORT = 7, SLAM = 8, CRASH = 9;
    public static final int POWER_TICKS = 0, DASH_MAX = 5;
    /**
     * LOAD lasts 24 ticks. Side bolts fire at ages 2, 7, 12 and 17, because age 22 fails the age <
     * LOAD_TICKS - 2 test. The single sky bolt fires at LOAD_SKY_BOLT.
     */
    public static final int LOAD_TICKS = 24, LOAD_BOLT_EVERY = 5;
    /**
     * LAUNCH timeline: the uppercut lands at age 2 and the target is held still through the 5-tick
     * hit stop. It then rises over the next 6 ticks, with the rise's smoothing argument reaching 1
     * at age 13, and the cut to STORM happens at age 15.
     */
    public static final int LAUNCH_HIT = 2, LAUNCH_STOP = 5, LAUNCH_RISE = 6, LAUNCH_CUT = 15;
    /**
     * STORM timeline: the target eases up by STORM_DROP times its height scale over 18 ticks. The
     * hero blinks beside it at age 20, and the combo starts at 24.
     */
    public static final int STORM_TICKS = 24, STORM_RISE = 18, STORM_BLINK = 20;
    public static final double STORM_DROP = 9.0;
    public static final int LOAD_SKY_BOLT = 8;

    /**
     * Combo segment k starts at SEG_START[k], and its punch lands SWING + WIND = 8 ticks later,
     * giving the ages 8, 27 and 46 kept in COMBO_HITS. The combo ends at COMBO_TICKS, so the last
     * segment runs 23 ticks.
     */
    public static final int[] SEG_START = {0, 19, 38};
    public static final int WIND = 6, SWING = 2, REACT = 6, SLOW_BEAT = 10;
    public static final int[] HIT_STOP = {5, 5, 5}, COMBO_HITS = {8, 27, 46};
    public static final int COMBO_TICKS = 61;
    /**
     * Gap between the target's near side and the hero for each combo segment, passed to front as
     * its reach.
     */
    static final double[] REACH_GAP = {0.6, 0.6, 0.5};
    static final double LAUNCH_GAP = 0.72, SIDE_SHIFT = 0.7;

    /**
     * TELEPORT_BOLT works out to age 5 of the 8-tick teleport phase.
     */
    public static final int TELEPORT_TICKS = 8, TELEPORT_BOLT = LOAD_SKY_BOLT - 3;
    /**
     * SLAM timeline: the swing waits 3 ticks, closes in over ages 3 to 6 and hits at 6, and the
     * fall starts at SLAM_FALL (11). fallY spends SLAM_FALL_FAST ticks on its first ease, and the
     * phase ends when the fall age reaches SLAM_FALL again, at phase age 22.
     */
    public static final int SLAM_SWING = 3, SLAM_HIT = 6, SLAM_STOP = 5,
            SLAM_FALL = SLAM_HIT + 5, SLAM_FALL_FAST = 4;
    public static final double FALL_NEAR = 4.0;
    public static final int SLAM_CUT = 16;
    public static final int CRASH_TICKS = 36;
    /**
     * Crash bolt hit ages within CRASH. Each bolt is sent BOLT_LEAD ticks earlier, so sends fall
     * at ages 12 to 15 and hits at 15 to 18, around the hero's touchdown at CRASH_LAND.
     */
    public static final int[] CRASH_BOLTS = {15, 16, 17, 18};

    /** Crash phase timings: fly-in start, touchdown and bolt lead. */
    public static final int STAND_AT = 12, STAND_TICKS = 3, CRASH_DROP = 4, CRASH_LAND = 16, BOLT_LEAD = 3;

    /**
     * Base height the target is lifted above its launch Y. launch adds 2 for big targets and
     * clamps the result to a ceiling under the level's upper limit.
     */
    public static final double RISE = 22.0;
    /**
     * Screen-transition style codes passed to cut. Only the acting player receives them, and 0
     * sends nothing.
     */
    public static final int CUT_WHITEOUT = 1, CUT_WHIPPAN = 2, CUT_FADEBLACK = 3, CUT_HARD = 4;

    /** Damage share per hit index. */
    static final float[] SHARE = {0.13333334f, 0.100f, 0.100f, 0.13333334f, 0.200f, 0.13333334f, 0.050f, 0.050f, 0.050f, 0.050f};

    /**
     * Blocks carrying this tag are refused by fling.
     */
    private static final TagKey<Block> IMMUNE = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("brivilia", "ultimate_immune"));

    static final SoundEvent SONIC = SoundEvent.m_262824_(new ResourceLocation("brivilia", "punch_sonic24"));
    static final SoundEvent LANDING = SoundEvent.m_262824_(new ResourceLocation("brivilia", "hero_landing20"));

    /**
     * Per-player state of one running ultimate. launch fixes cx, cz, baseY, skyY and cloudY, and
     * TELEPORT later re-centres cx and cz. groundY stays NaN until TELEPORT ends or the target is
     * lost, and readers fall back to baseY or the player's Y while it is NaN.
     */
    public static final class Session {
        public int phase; public long phaseAt, startAt; public LivingEntity target;
        public int targetId; public float yaw; public boolean big; public float size = 1f;
        public double baseY, skyY, cloudY, cx, cz, groundY = Double.NaN,
                knockSide, knockUp; public Vec3 slamAt, moveFrom; public double fallV;
        public Vec3 fallFrom;
        /**
         * owed accumulates damage held back by spare. anchor is the combo's resting spot,
         * knockFrom and knockTo bracket the current knock-back glide, and spin is that glide's
         * full yaw turn.
         */
        public float owed; public Vec3 anchor, knockFrom, knockTo; public float spin;
        /**
         * Flags saved by start and hold so that cancel and free can put the player and the target
         * back as they were. The Taken flags stop a second hold from overwriting the saved values.
         */
        public boolean wasFlying, hadNoGravity, gravityTaken, hadNoAi, aiTaken;
        /**
         * Player tick count at the last sync. tick resends once two ticks have passed since then.
         */
        public int lastSync = Integer.MIN_VALUE;
    }

    /**
     * Keyed by player UUID, so there is at most one ultimate per player, and a new start replaces
     * any earlier entry.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * Running counters and last-run readings written by the methods below. start sets lastBig and
     * resets lastTotal, lastRise and hits; nothing in this class resets the others.
     */
    public static int starts;
    public static int launches;
    public static int comboHits;
    public static int cuts;
    public static int crashes;
    public static int crashBolts;
    public static int completes;
    public static int landings;
    public static int aborts;
    public static int flungBlocks;
    public static int deniedBlocks;
    public static float lastTotal;
    public static double lastRise;
    public static boolean lastBig;
    public static int lastDuration;
    public static double lastFistToTop;
    public static double lastSlamFeetToTop;
    public static String hits = "";
    public static long lastImpactAt;
    /**
     * The -99 and -1 values are what these hold before the first landing or bolt writes them.
     */
    public static long lastLandToImpact = -99L;
    public static double lastLandDist = -1.0;
    public static double lastCraterRadius;
    public static long lastBoltFirst = -99L;
    public static long lastBoltLast = -99L;
    public static boolean lastBoltTargetAlive;
    public static double lastTargetFloorDrop;
    public static int spared;
    public static int deferredKills;

    public static Session session(Player p) { return SESSIONS.get(p.m_20148_()); }

    /**
     * Linear identity scan over every session, so a target of any player's ultimate counts.
     */
    public static boolean isTarget(Entity e) {
        for (Session s : SESSIONS.values()) if (s.target == e) return true;
        return false;
    }

    static void clear() { SESSIONS.clear(); }

    static void start(ServerPlayer p, Shazam42.St st, int hint) {
        // The player needs at least the configured cost, and never less than 1 energy even when
        // the cost is configured lower. Without it, only a low-pitched zap sound plays and nothing
        // else happens.
        if (Energy26.energy(p) < Math.max(1f, Shazam42Config.ultEnergy())) {
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    Shazam42Server.SND_ZAP, SoundSource.PLAYERS, 0.6f, 0.5f);
            return;
        }
        // Target choice runs in three tiers, each only if the previous one found nothing. First
        // the hinted entity id, if it is valid, visible and within range plus 2. Then the living
        // entity hit by an aim ray. Last, the closest valid, visible entity whose box centre is
        // within range and whose unit offset from the eye has a dot product of at least 0.7 with
        // the look vector.
        double range = Shazam42Config.ultRange(); LivingEntity t = null;
        Entity e = hint >= 0 ? p.m_9236_().m_6815_(hint) : null;
        if (e instanceof LivingEntity le && Shazam42Server.valid(p, le)
                && le.m_20270_(p) <= range + 2 && p.m_142582_(le)) t = le;
        if (t == null) { HitResult hit = Shazam42Server.aim(p, range, 0.8);
            if (hit instanceof EntityHitResult eh && eh.m_82443_() instanceof LivingEntity le1) t = le1; }
        if (t == null) {
            Vec3 eye = p.m_146892_(), look = p.m_20154_(); double best = Double.MAX_VALUE;
            for (LivingEntity c : p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(range),
                    x -> Shazam42Server.valid(p, x))) {
                Vec3 d = c.m_20191_().m_82399_().m_82546_(eye); double len = d.m_82553_();
                // Candidates under 0.5 blocks from the eye are skipped along with those out of
                // range, outside the cone or not visible.
                if (len > range || len < 0.5 || d.m_82541_().m_82526_(look) < 0.7 || !p.m_142582_(c)) continue;
                if (len < best) { best = len; t = c; }
            }
        }
        // No target found: the ult does not start and no energy is spent.
        if (t == null) return;

        Session s = new Session();
        s.target = t; s.targetId = t.m_19879_(); s.startAt = p.m_9236_().m_46467_();
        s.wasFlying = p.m_150110_().f_35935_ && !p.m_20096_();
        // big uses the same thresholds as big(Entity). size is the larger ratio to a 1.8-tall,
        // 0.9-wide body, clamped to 1..5. A 3.6-tall, 1.2-wide target gives max(2.0, 1.33) = 2.0.
        s.big = t.m_20206_() > 2.7f || t.m_20205_() > 1.5f;
        s.size = Mth.m_14036_(Math.max(t.m_20206_() / 1.8f, t.m_20205_() / 0.9f), 1f, 5f);
        // yaw points from the hero to the target and is the reference direction for fwd and place.
        // Of the phases, only POWER recomputes it.
        s.yaw = yawTo(t.m_20185_() - p.m_20185_(), t.m_20189_() - p.m_20189_());
        SESSIONS.put(p.m_20148_(), s); st.ulting = true;

        // Energy is deducted only once a target is found. hold then freezes the target before LOAD
        // starts, and the run's totals restart.
        Energy26.setEnergy(p, Energy26.energy(p) - Shazam42Config.ultEnergy());
        starts++; lastBig = s.big; lastTotal = 0; lastRise = 0; hits = ""; hold(s);
        enter(p, s, LOAD);
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                Shazam42Server.SND_TRANSFORM, SoundSource.PLAYERS, 1.2f, 1.25f);
    }

    /**
     * Converts a horizontal offset to a yaw in degrees. dx 0, dz 1 gives atan2(1, 0) = 90 degrees,
     * minus 90 = 0, and fwd of yaw 0 is (0, 0, 1), so the two agree.
     */
    static float yawTo(double dx, double dz) { return (float)(Mth.m_14136_(dz, dx) * 57.2957763671875) - 90f; }

    /**
     * Every phase change goes through here, so phaseAt, which all phase ages count from, is reset
     * and clients get the new phase at once.
     */
    static void enter(ServerPlayer p, Session s, int phase) {
        s.phase = phase; s.phaseAt = p.m_9236_().m_46467_();
        sync(p, s); Shazam42Server.markDirty(p);
    }

    static void sync(ServerPlayer p, Session s) {
        s.lastSync = p.f_19797_;
        // The packet carries the phase age clamped at 0, and sends baseY in place of groundY while
        // groundY is still NaN.
        Shazam42Net.around(p, new Shazam42Net.Ult(p.m_19879_(), s.phase,
                (int)Math.max(0, p.m_9236_().m_46467_() - s.phaseAt), s.targetId,
                s.yaw, (float)s.baseY, (float)s.skyY, (float)s.cloudY, (float)s.cx, (float)s.cz,
                (float)(Double.isNaN(s.groundY) ? s.baseY : s.groundY), s.size));
    }

    /**
     * The session is removed first, so later ticks find none. aborts counts only runs stopped
     * before CRASH. Flight is revoked only if the player was not flying at start. The target is
     * then released, including any owed damage, and clients are told the phase is NONE.
     */
    static void cancel(ServerPlayer p, Shazam42.St st) {
        Session s = SESSIONS.remove(p.m_20148_()); st.ulting = false;
        if (s == null) return;
        if (s.phase != NONE && s.phase != CRASH) aborts++;
        Abilities a = p.m_150110_();
        if (!s.wasFlying && a.f_35935_) { a.f_35935_ = false; p.m_6885_(); }
        release(p, s); s.phase = NONE; sync(p, s);
    }

    /**
     * Normal end, called from CRASH. Unlike cancel, it leaves flight to the caller, and it records
     * the run's length in ticks since start.
     */
    static void finish(ServerPlayer p, Shazam42.St st, Session s) {
        SESSIONS.remove(p.m_20148_()); st.ulting = false; completes++;
        lastDuration = (int)(p.m_9236_().m_46467_() - s.startAt);
        release(p, s); s.phase = NONE; sync(p, s); Shazam42Server.markDirty(p);
    }

    /** Take the target over (no AI, no gravity) so it cannot wander off during the ult. */
    static void hold(Session s) {
        // Runs at start and again in launch; the Taken flags make the second call skip anything
        // already saved. Only Mob targets lose their AI and current target, while other targets
        // only lose gravity. The saved flags are also written to persistent data under sr_hold37
        // unless that tag already exists, in which case the earlier record is kept.
        LivingEntity t = s.target;
        if (t == null) return;
        if (!s.gravityTaken) { s.hadNoGravity = t.m_20068_(); s.gravityTaken = true; t.m_20242_(true); }
        if (!(t instanceof Mob m)) return;
        if (!s.aiTaken) {
            s.hadNoAi = m.m_21525_(); s.aiTaken = true; m.m_21557_(true); m.m_6710_(null);
            CompoundTag data = t.getPersistentData();
            if (!data.m_128441_("sr_hold37")) {
                CompoundTag tag = new CompoundTag(); tag.m_128379_("NoGravity", s.hadNoGravity);
                tag.m_128379_("NoAI", s.hadNoAi); data.m_128365_("sr_hold37", tag);
            }
        }
    }

    /** Ult ends: free the target, then deal any held-back damage as one final bolt. */
    static void release(ServerPlayer p, Session s) {
        // phase is read before free, and free does not change it, so the CRASH check below sees
        // the phase the run ended in.
        LivingEntity t = s.target; int phase = s.phase;
        free(s);
        if (t == null || !t.m_6084_() || t.m_213877_()) return;
        // Owed damage becomes one lightning zap, sized at current health plus absorption plus owed
        // plus 1 for both the PvE and PvP amounts. A run ending in CRASH with nothing owed instead
        // gives the target a 60-tick effect at amplifier 5.
        if (s.owed > 0) {
            float need = t.m_21223_() + t.m_6103_() + s.owed + 1f; s.owed = 0; deferredKills++;
            Shazam42Server.zap(p, t, need, need, Shazam42Server.LIGHTNING, null, "ult-end");
        } else if (phase == CRASH) {
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 5, false, false));
        }
    }

    public static float spare(ServerPlayer p, LivingEntity t, float amount) {
        Session s = SESSIONS.get(p.m_20148_());
        // While any phase is active, a hit on the session's target that would not reach its health
        // passes unchanged. Otherwise the target is left at health minus 1, never below 0, and the
        // rest is owed. For example, health 10 and a 15 hit return 9 and add 6 to owed, which
        // release pays out later.
        if (s == null || s.target != t || s.phase == NONE || amount < t.m_21223_()) return amount;
        float keep = Math.max(0f, t.m_21223_() - 1f);
        s.owed += amount - keep; spared++;
        return keep;
    }

    static void free(Session s) {
        LivingEntity t = s.target; if (t == null) return;
        // Restores only what hold recorded and clears the Taken flags, so a second call restores
        // nothing. The sr_hold37 tag stays while GrabHold33 still holds the mob. The target's fall
        // distance is zeroed as well.
        if (s.gravityTaken) { t.m_20242_(s.hadNoGravity); s.gravityTaken = false; }
        if (t instanceof Mob m && s.aiTaken) {
            m.m_21557_(s.hadNoAi); s.aiTaken = false;
            if (!GrabHold33.held(m)) t.getPersistentData().m_128473_("sr_hold37");
        }
        t.f_19789_ = 0f;
    }

    static Vec3 fwd(Session s) {
        // Horizontal unit facing for s.yaw, in degrees converted to radians. The right vector used
        // elsewhere is built from it as (-f.z, 0, f.x).
        return new Vec3(-Mth.m_14031_(s.yaw * 0.017453292f), 0, Mth.m_14089_(s.yaw * 0.017453292f));
    }

    /** Instant regroup to a fixed frame. Hero jumps to {@code hero}, target snaps to the
     *  cut's framing, both sides get a streak. Style: 0 none, 1 whiteout, 2 whip-pan, 3 fade black, 4 hard. */
    static void cut(ServerPlayer p, Session s, Vec3 hero, Vec3 target, int style) {
        // The hero teleport keeps rotation relative, so the view is not turned, and it zeroes
        // velocity and fall distance. Each moved body gets an effect spanning its old and new
        // positions, and the style effect goes only to the acting player.
        cuts++;
        Vec3 heroFrom = p.m_20182_();
        if (hero != null) {
            p.f_8906_.m_9780_(hero.f_82479_, hero.f_82480_, hero.f_82481_,
                    p.m_146908_(), p.m_146909_(), EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
            p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0;
            Shazam42Net.around(p, new Shazam42Net.Fx(11, p.m_19879_(), -1,
                    (float) heroFrom.f_82479_, (float) heroFrom.f_82480_, (float) heroFrom.f_82481_,
                    (float) hero.f_82479_, (float) hero.f_82480_, (float) hero.f_82481_,
                    p.m_217043_().m_188505_(), 1f, 0f));
        }
        LivingEntity t = s.target;
        // The target is moved only if it is still alive; a null target position leaves it where it
        // is.
        if (target != null && t != null && t.m_6084_()) {
            Vec3 from = t.m_20182_();
            place(t, target.f_82479_, target.f_82480_, target.f_82481_, s.yaw);
            Shazam42Net.around(p, new Shazam42Net.Fx(11, t.m_19879_(), -1,
                    (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_,
                    (float) target.f_82479_, (float) target.f_82480_, (float) target.f_82481_,
                    p.m_217043_().m_188505_(), 0.7f, 0f));
        }
        if (style > 0)
            Shazam42Net.to(p, new Shazam42Net.Fx(12, p.m_19879_(), s.targetId, 0, 0, 0, 0, 0, 0,
                    p.m_217043_().m_188505_(), 1f, style));
    }

    static void tick(ServerPlayer p, Shazam42.St st, long now) {
        Session s = SESSIONS.get(p.m_20148_());
        // Each call advances the session by one step. now is the level time that phaseAt was taken
        // from, so age counts ticks in the current phase.
        if (s == null) { st.ulting = false; return; }
        // The run is cancelled when the player dies, no longer wears the full set, or is no longer
        // transformed.
        if (!p.m_6084_() || !Shazam42.isShazamSet(p) || !st.transformed) { cancel(p, st); return; }
        LivingEntity t = s.target;
        // The target counts as lost when it is dead, removed, or in another level. Before CRASH, a
        // lost target cancels the run in LOAD or DASH. Every other earlier phase skips straight to
        // CRASH with a fade to black, placing the hero 3 blocks back and 3 up from the crash point
        // so the ending still plays.
        boolean ok = t != null && t.m_6084_() && !t.m_213877_() && t.m_9236_() == p.m_9236_();
        long age = now - s.phaseAt;
        if (!ok && s.phase < CRASH) {
            if (s.phase == LOAD || s.phase == DASH) { cancel(p, st); return; }
            if (Double.isNaN(s.groundY)) s.groundY = s.baseY;
            Vec3 f = fwd(s);
            cut(p, s, new Vec3(s.cx - f.f_82479_ * 3.0, s.groundY + 3.0, s.cz - f.f_82481_ * 3.0), null, CUT_FADEBLACK);
            lastImpactAt = now; enter(p, s, CRASH); age = 0;
        }
        // Fall distance is cleared every tick, so none builds up across the teleports and drops.
        p.f_19789_ = 0f;
        Abilities a = p.m_150110_();
        // DASH and LAUNCH through SLAM keep the player flying. LOAD is excluded even though its
        // code lies above DASH.
        if (s.phase != LOAD && s.phase >= DASH && s.phase < CRASH && !a.f_35935_) {
            a.f_35936_ = true; a.f_35935_ = true; p.m_6885_();
        }
        Vec3 f = fwd(s);
        Vec3 right = new Vec3(-f.f_82481_, 0, f.f_82479_);

        switch (s.phase) {
            case POWER -> {
                // Holds the player in place, allowing only downward motion when not flying.
                // POWER_TICKS is 0, so the first tick in this phase already re-aims and moves to
                // DASH.
                Vec3 v = p.m_20184_();
                p.m_20334_(0, a.f_35935_ ? 0 : Math.min(0, v.f_82480_), 0);
                p.f_19864_ = true;
                if (age % 6 == 2) p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(),
                        p.m_20189_(), SoundEvents.f_12089_, SoundSource.PLAYERS, 0.8f, 1.5f + age * 0.01f);
                if (age >= POWER_TICKS) {
                    s.yaw = yawTo(t.m_20185_() - p.m_20185_(), t.m_20189_() - p.m_20189_());
                    enter(p, s, DASH);
                    p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            SONIC, SoundSource.PLAYERS, 1.2f, 1.2f);
                }
            }
            case DASH -> {
                // The dash goal lies short of the target, on the hero's side: half its width plus
                // LAUNCH_GAP back along the facing, plus 0.15 per size unit for big targets. It is
                // shifted left by SIDE_SHIFT and raised by half the target's height minus 1.3 when
                // that is positive.
                Vec3 goal = t.m_20182_().m_82546_(f.m_82490_(t.m_20205_() * 0.5 + LAUNCH_GAP + (s.big ? 0.15 * s.size : 0)))
                        .m_82546_(right.m_82490_(SIDE_SHIFT)).m_82520_(0, Math.max(0, t.m_20206_() * 0.5 - 1.3), 0);
                double d = goal.m_82554_(p.m_20182_());
                // Speed grows with distance as 0.8 + 0.6d, capped at 3.4, and steer caps it again
                // at 0.6d, so d = 5 moves at 3. Arriving within 0.8, or reaching DASH_MAX ticks,
                // ends the dash, with a snap to the goal if the hero is still short.
                steer(p, goal, Math.min(3.4, 0.8 + d * 0.6));
                if (d < 0.8 || age >= DASH_MAX) {
                    if (d >= 0.8) p.f_8906_.m_9780_(goal.f_82479_, goal.f_82480_, goal.f_82481_,
                            p.m_146908_(), p.m_146909_(), EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
                    hover(p); launch(p, s, t);
                }
            }
            case LOAD -> {
                hover(p);
                // Re-placing the target every tick pins it and keeps it facing back toward the
                // hero.
                place(t, t.m_20185_(), t.m_20186_(), t.m_20189_(), s.yaw);
                // Side bolt origins spread up to about 1.05 radians either way around the
                // direction from target to hero. Each is either 30 blocks up at radius 6, or low
                // at radius 5 and 1 to 5 blocks up.
                if (age >= 2 && (age - 2) % LOAD_BOLT_EVERY == 0 && age < LOAD_TICKS - 2) {
                    double back = Math.atan2(p.m_20189_() - t.m_20189_(), p.m_20185_() - t.m_20185_());
                    double ang = back + (p.m_217043_().m_188500_() - 0.5) * 2.1; boolean sky = p.m_217043_().m_188499_();
                    Vec3 from = sky ? p.m_20182_().m_82520_(Math.cos(ang) * 6, 30, Math.sin(ang) * 6)
                            : p.m_20182_().m_82520_(Math.cos(ang) * 5, 1 + p.m_217043_().m_188500_() * 4, Math.sin(ang) * 5);
                    Shazam42Net.around(p, new Shazam42Net.Fx(13, p.m_19879_(), -1,
                            (float) p.m_20185_(), (float) p.m_20186_(), (float) p.m_20189_(),
                            (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_,
                            p.m_217043_().m_188505_(), 0.6f + 0.08f * age / 5f, 1f));
                    p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            SoundEvents.f_12089_, SoundSource.PLAYERS, 0.9f, 1.3f + age * 0.01f);
                }
                if (age == LOAD_SKY_BOLT) {
                    // One sky bolt from 32 blocks above the hero, with up to 2 blocks of random
                    // horizontal jitter on each axis.
                    Vec3 top = p.m_20182_().m_82520_((p.m_217043_().m_188500_() - 0.5) * 4, 32,
                            (p.m_217043_().m_188500_() - 0.5) * 4);
                    Shazam42Net.around(p, new Shazam42Net.Fx(13, p.m_19879_(), -1,
                            (float) p.m_20185_(), (float) p.m_20186_(), (float) p.m_20189_(),
                            (float) top.f_82479_, (float) top.f_82480_, (float) top.f_82481_,
                            p.m_217043_().m_188505_(), 1.3f, 2f));
                    p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            SoundEvents.f_12090_, SoundSource.WEATHER, 3.0f, 1.1f);
                }
                // LOAD hands over to DASH rather than POWER, so the yaw chosen at start is kept.
                if (age >= LOAD_TICKS) {
                    enter(p, s, DASH);
                    p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            SONIC, SoundSource.PLAYERS, 1.2f, 1.2f);
                }
            }
            case LAUNCH -> {
                // launchHit runs once, at LAUNCH_HIT. Before and after it, the target is held on
                // the launch column and raised by up to 3.2 blocks once the hit stop ends.
                if (age == LAUNCH_HIT) launchHit(p, s, t, f);
                double rise = age < LAUNCH_HIT + LAUNCH_STOP ? 0
                        : 3.2 * Shazam42.smooth(Math.min(1f, (age - LAUNCH_HIT - LAUNCH_STOP) / (float) LAUNCH_RISE));
                place(t, s.cx, s.baseY + rise, s.cz, s.yaw);
                hover(p);
                // kk scales the drop for targets taller than 1.8 blocks. A 3.6-tall target gives
                // 2, so the cut places it 18 blocks below skyY, and STORM starts from exactly that
                // spot.
                if (age >= LAUNCH_CUT) { double kk = Math.max(1.0, t.m_20206_() / 1.8);
                    Vec3 below = new Vec3(s.cx, s.skyY - STORM_DROP * kk, s.cz);
                    cut(p, s, null, below, CUT_WHITEOUT); enter(p, s, STORM); }
            }
            case STORM -> {
                double kk = Math.max(1.0, t.m_20206_() / 1.8);
                double u = Math.min(1.0, age / (double) STORM_RISE);
                // e = 1 - (1 - u)^2 eases out. At age 9, u = 0.5 and e = 0.75, so a target with kk
                // 1 sits 2.25 blocks below skyY. From age 18 it rests at skyY.
                double e = 1 - (1 - u) * (1 - u);
                place(t, s.cx, s.skyY - STORM_DROP * kk * (1 - e), s.cz, s.yaw);
                if (age == STORM_BLINK) {
                    Vec3 apex = new Vec3(s.cx, s.skyY, s.cz);
                    // The blink to the apex uses segment 0's reach, so the first combo punch
                    // starts from its own spot; on every other tick the hero hovers.
                    cut(p, s, front(s, apex, f, REACH_GAP[0]), null, 0);
                } else hover(p);
                // lastRise first takes the full launch height; combo knock-backs can only raise
                // it.
                if (age >= STORM_TICKS) { lastRise = s.skyY - s.baseY;
                    s.anchor = new Vec3(s.cx, s.skyY, s.cz); enter(p, s, COMBO); }
            }
            case COMBO -> {
                // k is the combo segment and ts the age within it. At the start of segments 1 and
                // 2, the anchor moves to where the last knock-back ended, or to the target's
                // position if none was set, and the hero's current spot becomes the start of a
                // 3-tick slide.
                int k = segment((int) age); long ts = age - SEG_START[k];
                if (s.anchor == null) s.anchor = new Vec3(s.cx, s.skyY, s.cz);
                if (ts == 0 && k > 0) {
                    s.anchor = s.knockTo == null ? t.m_20182_() : s.knockTo;
                    s.knockFrom = null; s.knockTo = null; s.moveFrom = p.m_20182_();
                }
                int contact = SWING + WIND;
                // lastFistToTop compares a point 1.45 above the hero's feet with the target's top.
                // The punch uses SHARE slot 1 + k.
                if (ts == contact) { lastFistToTop = p.m_20186_() + 1.45 - (t.m_20186_() + t.m_20206_());
                    hit(p, s, t, 1 + k); comboHits++; impact(p, s, t, k, f, right);
                }
                Vec3 pos = s.anchor; float spin = 0, headSnap = 0, pitch = 0;
                // since counts from the punch, and react from the end of its hit stop. During the
                // stop, the head is held at its full snap: yaw 60, yaw -60, or for the uppercut a
                // pitch of -70. Over REACT or SLOW_BEAT ticks it then eases back to 40 percent;
                // for example, segment 0 at react 3 gives back 0.7 and a 42-degree snap.
                long since = ts - contact, react = since - HIT_STOP[k];
                if (since >= 0) {
                    double back = react <= 0 ? 1
                            : 1 - Mth.m_14008_(react / (double)(k == 2 ? SLOW_BEAT : REACT), 0, 1) * 0.6;
                    headSnap = (float)((k == 0 ? 60 : k == 1 ? -60 : 0) * back);
                    pitch = k == 2 ? (float)(-70 * back) : 0;
                }
                // After the hit stop, the target glides from knockFrom to knockTo with ease-out e
                // and turns by e times spin. Segment 0 at react 3 has u 0.5, e 0.75, and a turn of
                // 120 of its 160 degrees.
                if (react >= 0 && s.knockFrom != null && s.knockTo != null) {
                    double u = Mth.m_14008_(react / (double)(k == 2 ? SLOW_BEAT : REACT), 0, 1);
                    double e = 1 - (1 - u) * (1 - u);
                    pos = s.knockFrom.m_165921_(s.knockTo, e); spin = (float)(s.spin * e);
                    lastRise = Math.max(lastRise, pos.f_82480_ - s.baseY);
                }
                place(t, pos.f_82479_, pos.f_82480_, pos.f_82481_, s.yaw + spin);
                // Head and pitch are forced only on non-player targets, matching place, which also
                // leaves a player's rotation alone.
                if (!(t instanceof ServerPlayer) && (headSnap != 0 || pitch != 0)) {
                    t.m_5616_(t.m_146908_() + headSnap); t.m_146926_(pitch); t.f_19860_ = pitch;
                }
                // Hero movement: a 3-tick slide to the new reach spot at the start of segments 1
                // and 2, then steering at 0.6 until contact. After the hit stop comes a 0.4-block
                // follow-through for 4 ticks, and otherwise the hero hovers.
                if (k > 0 && ts <= 3 && s.moveFrom != null) {
                    Vec3 goal = front(s, s.anchor, f, REACH_GAP[k]);
                    Vec3 at = s.moveFrom.m_165921_(goal, Shazam42.smooth(ts / 3f));
                    p.f_8906_.m_9780_(at.f_82479_, at.f_82480_, at.f_82481_,
                            p.m_146908_(), p.m_146909_(), EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
                    p.m_20256_(Vec3.f_82478_);
                } else if (ts < contact) steer(p, front(s, s.anchor, f, REACH_GAP[k]), 0.6);
                else if (react >= 0 && react < 4) steer(p, front(s, s.anchor, f, REACH_GAP[k]).m_82549_(f.m_82490_(0.4)), 0.25);
                else hover(p);
                // Ending the combo cuts the hero to the slam wind-up point and levels a non-player
                // target's pitch before TELEPORT.
                if (age >= COMBO_TICKS) {
                    cut(p, s, windUp(t, f), null, 0);
                    if (!(t instanceof ServerPlayer)) { t.m_146926_(0); t.f_19860_ = 0; }
                    enter(p, s, TELEPORT);
                }
            }
            case TELEPORT -> { hover(p); place(t, t.m_20185_(), t.m_20186_(), t.m_20189_(), s.yaw);
                // A single bolt at TELEPORT_BOLT, from 2 blocks above cloudY, within 1.5 blocks of
                // the crash column.
                if (age == TELEPORT_BOLT) { Vec3 from = new Vec3(s.cx + (p.m_217043_().m_188500_() - 0.5) * 3,
                                s.cloudY + 2, s.cz + (p.m_217043_().m_188500_() - 0.5) * 3);
                        Shazam42Net.around(p, new Shazam42Net.Fx(13, p.m_19879_(), -1,
                                (float) p.m_20185_(), (float) p.m_20186_(), (float) p.m_20189_(),
                                (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_,
                                p.m_217043_().m_188505_(), 1.2f, 1f));
                        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                                SoundEvents.f_12090_, SoundSource.WEATHER, 4.0f, 1.0f);
                }
                // The crash column is re-centred on the target's current spot, where the combo
                // knock-backs left it, and the ground beneath it is probed before SLAM.
                if (age >= TELEPORT_TICKS) { s.cx = t.m_20185_(); s.cz = t.m_20189_();
                    s.groundY = safeGround(p, s); enter(p, s, SLAM); } }
            case SLAM -> {
                // slamAt lies 0.10 blocks from the wind-up point toward the contact point,
                // measured flat; if that flat offset is near zero, the swing stays in place. It is
                // computed on the first SLAM tick, or whenever it is missing.
                if (age == 0 || s.slamAt == null) {
                    s.moveFrom = windUp(t, f); Vec3 toward = hammerAt(t, f).m_82546_(s.moveFrom).m_82542_(1, 0, 1);
                    s.slamAt = s.moveFrom.m_82549_(toward.m_82556_() < 1.0e-4 ? Vec3.f_82478_ : toward.m_82541_().m_82490_(0.10));
                }
                if (age <= SLAM_HIT) {
                    // u stays 0 until SLAM_SWING, then runs 1/3, 2/3 and 1 at ages 4, 5 and 6.
                    // Squaring it makes the hero accelerate into the hit.
                    double u = age < SLAM_SWING ? 0 : (age - SLAM_SWING) / (double)(SLAM_HIT - SLAM_SWING);
                    Vec3 at = s.moveFrom.m_165921_(s.slamAt, u * u);
                    p.f_8906_.m_9780_(at.f_82479_, at.f_82480_, at.f_82481_,
                            p.m_146908_(), p.m_146909_(), EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
                    p.m_20256_(Vec3.f_82478_);
                } else if (age < SLAM_FALL) hover(p);

                // Before the fall, the target is pinned on every tick except the hit tick, which
                // takes the next branch.
                if (age < SLAM_FALL && age != SLAM_HIT) { place(t, t.m_20185_(), t.m_20186_(), t.m_20189_(), s.yaw); }
                else if (age == SLAM_HIT) {
                    lastSlamFeetToTop = p.m_20186_() + 0.9 - hammerAt(t, f).f_82480_;
                    // Slot 4 is the slam share. The bolt top normally sits 4 above cloudY over the
                    // crash column. For supine targets it is instead pushed along the facing by as
                    // much as it rises, slanting the bolt.
                    hit(p, s, t, 4); Shazam42Server.impact(p, t, contact(t, f, 4), new Vec3(0, -1, 0), 1f);
                    Vec3 cHit = hammerAt(t, f);
                    Vec3 top = new Vec3(s.cx + (p.m_217043_().m_188500_() - 0.5) * 3, s.cloudY + 4, s.cz + (p.m_217043_().m_188500_() - 0.5) * 3);
                    if (supine(t)) { double rise = s.cloudY + 4 - cHit.f_82480_;
                            top = cHit.m_82549_(f.m_82490_(rise)).m_82520_(0, rise, 0); }
                    Shazam42Net.around(p, new Shazam42Net.Fx(1, -1, p.m_19879_(),
                            (float) cHit.f_82479_, (float) cHit.f_82480_, (float) cHit.f_82481_,
                            (float) top.f_82479_, (float) top.f_82480_, (float) top.f_82481_,
                            p.m_217043_().m_188505_(), 1.3f, -1f));
                    Shazam42Net.around(p, new Shazam42Net.Fx(8, p.m_19879_(), t.m_19879_(),
                            (float) t.m_20185_(), (float) hammerAt(t, f).f_82480_, (float) t.m_20189_(), 0, -1, 0,
                            p.m_217043_().m_188505_(), 1.0f, 5 + s.size));
                    burstAt(p, t, contact(t, f, 4), 1.0f, 4f);
                    Vec3 c4 = contact(t, f, 4); Shazam42Net.around(p, new Shazam42Net.Fx(15, p.m_19879_(), t.m_19879_(),
                            (float) c4.f_82479_, (float) c4.f_82480_, (float) c4.f_82481_, 0, -1, 0,
                            p.m_217043_().m_188505_(), 1.0f, 4.5f + 0.6f * s.size));
                    ServerLevel level = p.m_284548_();
                    level.m_6263_(null, t.m_20185_(), t.m_20186_(), t.m_20189_(),
                            SoundEvents.f_12090_, SoundSource.WEATHER, 8.0f, 0.7f);
                    level.m_6263_(null, t.m_20185_(), t.m_20186_(), t.m_20189_(),
                            SONIC, SoundSource.PLAYERS, 2.6f, 0.7f);
                    level.m_6263_(null, t.m_20185_(), t.m_20186_(), t.m_20189_(), Shazam42Server.SND_STRIKE,
                            SoundSource.PLAYERS, 2.5f, 0.85f);
                } else {
                    // fallFrom is captured on the first fall tick (phase age 11, fall age 0), so
                    // the drop starts where the slam left the target, and it aims 0.05 above
                    // groundY. The phase ends at fall age 11, when fallY has reached the ground.
                    if (s.fallFrom == null) s.fallFrom = t.m_20182_();
                    long fa = age - SLAM_HIT - SLAM_STOP;
                    double kk = Math.max(1.0, t.m_20206_() / 1.8);
                    double y = fallY(s.fallFrom.f_82480_, s.groundY + 0.05, kk, fa);
                    place(t, s.cx, y, s.cz, s.yaw);
                    hover(p);
                    if (fa >= SLAM_FALL) { crash(p, s, t); enter(p, s, CRASH); }
                }
            }
            case CRASH -> {
                for (int i = 0; i < CRASH_BOLTS.length; i++) {
                    // Each crash bolt is sent BOLT_LEAD ticks early and lands at its CRASH_BOLTS
                    // age.
                    if (age == CRASH_BOLTS[i] - BOLT_LEAD) sendBolt(p, s, t, i);
                    if (age == CRASH_BOLTS[i]) boltHit(p, s, t, i);
                }
                double g = Double.isNaN(s.groundY) ? p.m_20186_() : s.groundY;
                // The landing spot lies behind the crash point by 2.2 plus 0.6 per size unit, and
                // 1.2 to the left, at ground height.
                Vec3 land = new Vec3(s.cx - f.f_82479_ * (2.2 + s.size * 0.6) - right.f_82479_ * 1.2, g,
                        s.cz - f.f_82481_ * (2.2 + s.size * 0.6) - right.f_82481_ * 1.2);
                // The landing glide starts wherever the hero is at CRASH_DROP and eases in by u
                // squared over 12 ticks. Age 10 gives u = 0.5, covering a quarter of the way.
                if (age == CRASH_DROP) s.moveFrom = p.m_20182_();
                if (age > CRASH_DROP && age <= CRASH_LAND && s.moveFrom != null) {
                    double u = (age - CRASH_DROP) / (double)(CRASH_LAND - CRASH_DROP);
                    Vec3 at = s.moveFrom.m_165921_(land, u * u);
                    p.f_8906_.m_9780_(at.f_82479_, at.f_82480_, at.f_82481_,
                            p.m_146908_(), p.m_146909_(), EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
                    p.m_20256_(Vec3.f_82478_);
                } else hover(p);
                // At touchdown, flight is revoked for players who were not flying at start, and
                // the landing is recorded. lastLandDist is the flat distance from the crash
                // centre.
                if (age == CRASH_LAND) { if (!s.wasFlying && a.f_35935_) { a.f_35935_ = false; p.m_6885_(); }
                        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                                LANDING, SoundSource.PLAYERS, 1.4f, 0.9f);
                        Shazam42Net.around(p, new Shazam42Net.Fx(7, p.m_19879_(), -1,
                                (float) p.m_20185_(), (float) p.m_20186_(), (float) p.m_20189_(),
                                0, 0, 0, p.m_217043_().m_188505_(), 1f, 3f));
                        landings++; lastLandToImpact = age;
                        lastLandDist = Math.sqrt((p.m_20185_() - s.cx) * (p.m_20185_() - s.cx)
                                + (p.m_20189_() - s.cz) * (p.m_20189_() - s.cz)); }
                // Flight is checked again here because finish itself does not touch it.
                if (age >= CRASH_TICKS) { if (!s.wasFlying && a.f_35935_) { a.f_35935_ = false; p.m_6885_(); }
                        finish(p, st, s); return; }
            }
            // Any other phase code, including NONE, cancels the run.
            default -> { cancel(p, st); return; }
        }
        // Phase changes are already synced through enter; otherwise clients are refreshed every
        // two ticks.
        if (p.f_19797_ - s.lastSync >= 2) sync(p, s);
    }

    /** Slam fall height: ease down to just above the ground first, then drop onto it. */
    public static double fallY(double from, double ground, double kk, double fa) {
        // near is FALL_NEAR times kk above the ground, or the start height if that is lower. With
        // from 30, ground 10 and kk 1, near is 14. Fall age 2 gives 30 - 16 * 0.25 = 26, and age 4
        // reaches 14. Over 7 more ticks, the factor u(0.35 + 0.65u) closes the last 4 blocks,
        // landing exactly at age 11.
        double near = Math.min(from, ground + FALL_NEAR * kk);
        if (fa <= 0) return from;
        if (fa <= SLAM_FALL_FAST) { double a1 = fa / (double) SLAM_FALL_FAST;
                return from + (near - from) * a1 * a1; }
        double u = Math.min(1.0, (fa - SLAM_FALL_FAST) / 7.0);
        return near + (ground - near) * u * (0.35 + 0.65 * u);
    }

    /** Slam contact point on the target; differs for supine and upright bodies. */
    public static Vec3 hammerAt(LivingEntity t, Vec3 f) {
        // Supine targets, which is every one but the dragon and the wither, are struck at a point
        // raised by depth plus front. That point is shifted along the facing by 0 for big bodies
        // and -0.08h for others, and big bodies are also shifted sideways by half their width
        // minus 0.35. Upright bosses are struck at mid-height on the near face.
        Vec3 p = t.m_20182_(); double w = t.m_20205_(), h = t.m_20206_();
        if (supine(t)) {
            Vec3 right = new Vec3(-f.f_82481_, 0, f.f_82479_);
            double along = (big(t) ? h * 0.5 : h * 0.42) - h * 0.5;
            double toward = big(t) ? -(w * 0.5 - 0.35) : 0.0;
            return p.m_82520_(0, depth(t) + front(t), 0).m_82549_(f.m_82490_(along))
                    .m_82549_(right.m_82490_(toward));
        }
        return p.m_82520_(0, h * 0.5, 0).m_82546_(f.m_82490_(w * 0.5));
    }

    /** Where Shazam starts the slam swing, offset from the contact point. */
    public static Vec3 windUp(LivingEntity t, Vec3 f) {
        // For supine targets, the wind-up sits 0.85 left of and below the contact point. For
        // upright ones, it sits 0.7 back, 0.7 left and 0.9 down.
        Vec3 right = new Vec3(-f.f_82481_, 0, f.f_82479_); Vec3 c = hammerAt(t, f);
        if (supine(t)) return c.m_82546_(right.m_82490_(0.85)).m_82492_(0, 0.85, 0);
        return c.m_82546_(f.m_82490_(0.70)).m_82546_(right.m_82490_(0.70)).m_82492_(0, 0.90, 0);
    }

    public static boolean supine(Entity t) { return t != null && !(t instanceof EnderDragon) && !(t instanceof WitherBoss); }

    public static boolean big(Entity t) { return t.m_20206_() > 2.7f || t.m_20205_() > 1.5f; }

    public static double depth(Entity t) { return t.m_20205_() * (big(t) ? 0.56 : 0.40); }

    public static double front(Entity t) { return t.m_20205_() * (big(t) ? 0.45 : 0.40); }

    /** Combo segment (0-2) for a combo phase age. */
    public static int segment(int age) { return age >= SEG_START[2] ? 2 : age >= SEG_START[1] ? 1 : 0; }

    /** Punch {@code k} fires at age SEG_START[k]+SWING+WIND. */
    static void impact(ServerPlayer p, Session s, LivingEntity t, int k, Vec3 f, Vec3 right) {
        // Punches aim along the flat direction from hero to target: combo punches at 0.85 of its
        // height, and the uppercut (k 2) at 0.78. Segments 0 and 1 knock forward-right and
        // forward-left by 2.2 plus 0.3 per size unit, lifted 0.4. Segment 2 sends the target
        // mostly upward, by 4.5 plus 0.5 per size unit.
        Vec3 c = contact(t, toward(p, t, f), k == 2 ? 3 : 1);
        Vec3 dir; double dist; float power;
        if (k == 0) { dir = f.m_82490_(0.5).m_82549_(right.m_82490_(0.85)).m_82541_();
                dist = 2.2 + 0.3 * s.size; s.spin = 160; } else
        if (k == 1) { dir = f.m_82490_(0.5).m_82546_(right.m_82490_(0.85)).m_82541_();
                dist = 2.2 + 0.3 * s.size; s.spin = -170; } else
                    { dir = new Vec3(f.f_82479_ * 0.25, 1.0, f.f_82481_ * 0.25).m_82541_();
                dist = 4.5 + 0.5 * s.size; s.spin = 360; }
        s.knockFrom = s.anchor; Vec3 to = s.anchor.m_82549_(dir.m_82490_(dist))
                .m_82520_(0, k < 2 ? 0.4 : 0, 0);
        // knockTo is capped so the target's top stays 2 blocks under cloudY, but never below the
        // anchor. For example, cloudY 96.8 and height 1.8 cap it at 93.
        double maxY = s.cloudY - t.m_20206_() - 2.0;
        s.knockTo = to.f_82480_ > maxY
                ? new Vec3(to.f_82479_, Math.max(s.anchor.f_82480_, maxY), to.f_82481_) : to;
        power = k == 2 ? 1.5f : 1.0f;
        Shazam42Server.impact(p, t, c, dir, k == 2 ? 1.0f : 0.8f, true);
        burstAt(p, t, c, k == 2 ? 1.0f : 0.85f, k == 2 ? 4f : 3f);
        Shazam42Net.around(p, new Shazam42Net.Fx(15, p.m_19879_(), t.m_19879_(),
                (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_,
                p.m_217043_().m_188505_(), power, k == 2 ? 6.5f + s.size : 4.5f + 0.6f * s.size));
        ServerLevel level = p.m_284548_();
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                Shazam42Server.SND_PUNCH, SoundSource.PLAYERS, 2.4f, k == 2 ? 0.7f : 0.95f + 0.1f * k);
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvents.f_12089_, SoundSource.PLAYERS, 1.4f, 1.3f);
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_12090_,
                SoundSource.WEATHER, k == 2 ? 4.0f : 2.6f, k == 2 ? 0.75f : 1.15f + 0.0f);
    }

    /** Where Shazam floats to strike a target at {@code target}, offset to the side. */
    static Vec3 front(Session s, Vec3 target, Vec3 f, double reach) {
        // Without a target, a 0.6-wide, 1.8-tall body is assumed. lift places the hero's feet
        // relative to the target's feet: h - 1.6 for big targets, 0.62h - 1.35 for others. A
        // 1.8-tall target therefore puts the hero about 0.23 lower.
        LivingEntity t = s.target; double w = t == null ? 0.6 : t.m_20205_();
        double h = t == null ? 1.8 : t.m_20206_(); boolean big = s.big;
        double gap = w * 0.5 + reach + (big ? 0.15 * s.size : 0);
        double lift = big ? h - 1.6 : h * 0.62 - 1.35;
        double rx = -f.f_82481_, rz = f.f_82479_;
        return new Vec3(target.f_82479_ - f.f_82479_ * gap - rx * SIDE_SHIFT, target.f_82480_ + lift,
                target.f_82481_ - f.f_82481_ * gap - rz * SIDE_SHIFT);
    }

    static void launch(ServerPlayer p, Session s, LivingEntity t) {
        // Freezes the launch column at the target's current spot. For baseY 64 and a 1.8-tall,
        // non-big target, skyY is 86 unless the ceiling (the upper limit minus 11.8) is lower, and
        // cloudY is 86 + 1.8 + 9 = 96.8.
        s.cx = t.m_20185_(); s.cz = t.m_20189_(); s.baseY = t.m_20186_();
        double ceiling = p.m_9236_().m_151558_() - 6 - t.m_20206_() - 4;
        s.skyY = Math.min(ceiling, s.baseY + RISE + (s.big ? 2.0 : 0));
        s.cloudY = s.skyY + t.m_20206_() + 9.0 + (s.big ? 1.5 * s.size : 0);
        hold(s); enter(p, s, LAUNCH);
    }

    /** Unit vector ground-flat to target, falling back to facing. */
    static Vec3 toward(ServerPlayer p, LivingEntity t, Vec3 f) {
        Vec3 d = new Vec3(t.m_20185_() - p.m_20185_(), 0, t.m_20189_() - p.m_20189_());
        return d.m_82556_() < 1.0e-4 ? f : d.m_82541_();
    }

    /** Body-relative contact point; kinds: 0 launch, 1 combo punch, 3 uppercut, 4 slam. */
    static Vec3 contact(LivingEntity t, Vec3 f, int kind) {
        double w = t.m_20205_(), h = t.m_20206_(); Vec3 p = t.m_20182_();
        return switch (kind) {
            case 0 -> p.m_82520_(0, h * 0.55, 0).m_82546_(f.m_82490_(w * 0.5));
            case 3 -> p.m_82520_(0, h * 0.78, 0).m_82546_(f.m_82490_(w * 0.4));
            case 4 -> hammerAt(t, f);
            default -> p.m_82520_(0, h * 0.85, 0).m_82546_(f.m_82490_(w * 0.5));
        };
    }

    static void launchHit(ServerPlayer p, Session s, LivingEntity t, Vec3 f) {
        // Slot 0 is the launch share; the impact pushes half-forward and fully upward.
        launches++; Vec3 at = contact(t, toward(p, t, f), 0);
        hit(p, s, t, 0); Shazam42Server.impact(p, t, at, new Vec3(f.f_82479_ * 0.5, 1.0, f.f_82481_ * 0.5), 0.95f);
        burstAt(p, t, at, 1.0f, 3f);
        p.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                Shazam42Server.SND_PUNCH, SoundSource.PLAYERS, 2.6f, 0.75f);
        p.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12089_, SoundSource.PLAYERS, 2.0f, 1.1f);
        p.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SONIC, SoundSource.PLAYERS, 2.0f, 1.0f);
        p.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12090_,
                SoundSource.WEATHER, 2.4f, 1.2f);
    }

    /** Deals share {@code i} of the ult damage, using the PvE or PvP total. */
    static void hit(ServerPlayer p, Session s, LivingEntity t, int i) {
        // SHARE slots are 0 for the launch, 1 to 3 for the combo, 4 for the slam, 5 for the crash
        // and 6 to 9 for the crash bolts, summing to 1.0 of the configured total. Slots 4 and 6 to
        // 9 use the lightning damage kind and the rest the punch kind. Only a zap that reports
        // success adds to lastTotal and to the hits log, which keeps one decimal, so 13.333
        // becomes 13.3.
        float pve = Shazam42Config.ultDamage() * SHARE[i];
        float pvp = Shazam42Config.ultPvp() * SHARE[i];
        if (Shazam42Server.zap(p, t, pve, pvp,
                i >= 4 && i != 5 ? Shazam42Server.LIGHTNING : Shazam42Server.PUNCH, null, "ult" + i)) {
            float dealt = Shazam42Server.pvpTarget(t) ? pvp : pve; lastTotal += dealt;
            hits = hits + (hits.isEmpty() ? "" : ",") + Math.round(dealt * 10f) / 10f;
        }
        // Velocity and fall distance are cleared after every hit, whether or not the zap
        // succeeded.
        t.m_20256_(Vec3.f_82478_); t.f_19789_ = 0f;
    }

    static void burst(ServerPlayer p, LivingEntity t, float power, float extra) {
        burstAt(p, t, t.m_20191_().m_82399_(), power, extra);
    }

    /** Impact burst effect at {@code c}. */
    static void burstAt(ServerPlayer p, LivingEntity t, Vec3 c, float power, float extra) {
        Shazam42Net.around(p, new Shazam42Net.Fx(4, p.m_19879_(), t.m_19879_(),
                (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_, 0, 1, 0,
                p.m_217043_().m_188505_(), power, extra));
    }

    /** Ground crash: crater, central damage, FX and sounds. */
    static void crash(ServerPlayer p, Session s, LivingEntity t) {
        // The crater needs the config switch, the game rule tested here, the shared punchTerrain
        // setting and the player's ability flag all to be true. Its radius is 2.4 plus 0.5 per
        // size unit, so 3.4 for size 2. A live target takes slot 5, is levelled, and is placed on
        // the first floor within 4 blocks below groundY; lastTargetFloorDrop records that
        // distance.
        crashes++; ServerLevel level = p.m_284548_(); lastImpactAt = level.m_46467_();
        Vec3 at = new Vec3(s.cx, s.groundY, s.cz);
        float radius = 2.4f + 0.5f * s.size; lastCraterRadius = radius;
        if (Shazam42Config.ultCrater() && level.m_46469_().m_46207_(GameRules.f_46132_)
                && Config37.punchTerrain() && p.m_150110_().f_35938_) fling(p, level, at, radius, false);
        if (t != null && t.m_6084_()) {
            hit(p, s, t, 5);
            Shazam42Server.impact(p, t, at.m_82520_(0, 0.6, 0), new Vec3(0, -1, 0), 1f);
            double floor = floorAt(p, s.cx, s.groundY, s.cz); lastTargetFloorDrop = s.groundY - floor;
            t.m_146926_(0); t.f_19860_ = 0; place(t, s.cx, floor, s.cz, s.yaw);
        }
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 2.2f, 0.7f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12090_,
                SoundSource.WEATHER, 6.0f, 0.6f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                LANDING, SoundSource.PLAYERS, 2.0f, 0.7f);
        Shazam42Net.around(p, new Shazam42Net.Fx(9, p.m_19879_(),
                t == null ? -1 : t.m_19879_(), (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_,
                0, 0, 0, p.m_217043_().m_188505_(), 1f, radius * 2.6f));
    }

    /**
     * Sends crash bolt {@code i} BOLT_LEAD ticks before its hit, so the strike's leader reaches the
     * target as the hit lands. With the target gone it falls on the crash point.
     */
    static void sendBolt(ServerPlayer p, Session s, LivingEntity t, int i) {
        boolean alive = t != null && t.m_6084_() && !t.m_213877_();
        // Aims at the top of a live target's box, and otherwise at the crash column's ground
        // height.
        double x = alive ? t.m_20185_() : s.cx, z = alive ? t.m_20189_() : s.cz;
        double y = alive ? t.m_20191_().f_82292_ : Double.isNaN(s.groundY) ? s.baseY : s.groundY;
        // The last bolt is the heaviest.
        Shazam42Net.around(p, new Shazam42Net.Fx(1, alive ? t.m_19879_() : -1, p.m_19879_(),
                (float) x, (float) y, (float) z, 0f, 0f, 0f, p.m_217043_().m_188505_(),
                i == CRASH_BOLTS.length - 1 ? 1.25f : 0.9f, BOLT_LEAD));
    }

    /** Crash bolt {@code i} lands: share 6 + i of the ult damage and a shock on a live target, thunder always. */
    static void boltHit(ServerPlayer p, Session s, LivingEntity t, int i) {
        // Slot 6 + i carries this bolt's share. Bolts on a dead or missing target still sound at
        // the crash column, but deal no damage and record the target as gone.
        crashBolts++;
        // Ages are counted from crash entry, like lastLandToImpact.
        long age = p.m_9236_().m_46467_() - s.phaseAt;
        if (i == 0) lastBoltFirst = age;
        if (i == CRASH_BOLTS.length - 1) lastBoltLast = age;
        boolean alive = t != null && t.m_6084_() && !t.m_213877_();
        lastBoltTargetAlive = alive;
        ServerLevel level = p.m_284548_();
        double x = alive ? t.m_20185_() : s.cx, z = alive ? t.m_20189_() : s.cz;
        double y = alive ? t.m_20186_() : Double.isNaN(s.groundY) ? s.baseY : s.groundY;
        if (alive) {
            hit(p, s, t, 6 + i);
            Shazam42Server.impact(p, t, t.m_20191_().m_82399_(), new Vec3(0, -1, 0),
                    i == CRASH_BOLTS.length - 1 ? 0.8f : 0.5f);
            Shazam42Net.around(t, new Shazam42Net.Fx(2, t.m_19879_(), p.m_19879_(),
                    (float) t.m_20185_(), (float) t.m_20186_(), (float) t.m_20189_(),
                    0f, 0f, 0f, p.m_217043_().m_188505_(), 1.0f, 24f));
        }
        // Pitches rise bolt by bolt.
        level.m_6263_(null, x, y, z, SoundEvents.f_12090_, SoundSource.WEATHER, 4.0f, 0.8f + 0.1f * i);
        level.m_6263_(null, x, y, z, SoundEvents.f_12089_, SoundSource.PLAYERS, 2.0f, 0.8f + 0.08f * i);
    }

    /** Flings blocks within the radius as falling blocks; deep also takes one layer lower near the centre. */
    static void fling(ServerPlayer p, ServerLevel level, Vec3 at, float radius, boolean deep) {
        // Scans a square of side 2r + 1 around the block half a block below the point, keeps cells
        // within the radius, and stops after 40 flung blocks. Radius 3.4 gives r = 4.
        BlockPos c = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_);
        int r = (int) Math.ceil(radius); int n = 0;
        for (int dx = -r; dx <= r && n < 40; dx++)
            for (int dz = -r; dz <= r && n < 40; dz++) {
                double h = Math.sqrt(dx * dx + dz * dz) / radius; if (h > 1.0) continue;
                int depth = deep && h < 0.5 ? 1 : 0;
                for (int dy = 0; dy >= -depth && n < 40; dy--) {
                    BlockPos pos = c.m_7918_(dx, dy, dz); BlockState bs = level.m_8055_(pos);
                    // Blocks are refused if they are air, hold a fluid, carry the tag, have a
                    // block entity, have negative hardness, or are harder than 50. After that come
                    // the player's permission at the position, the world border and the Forge
                    // break event. Every refusal counts in deniedBlocks.
                    if (bs.m_60795_() || !bs.m_60819_().m_76178_() || bs.m_204336_(IMMUNE) || bs.m_155947_()
                            || bs.m_60800_(level, pos) < 0 || bs.m_60800_(level, pos) > 50.0f) { deniedBlocks++; continue; }
                    if (!level.m_7966_(p, pos) || !level.m_6857_().m_61937_(pos)) { deniedBlocks++; continue; }
                    if (ForgeHooks.onBlockBreakEvent(level, p.f_8941_.m_9290_(), p, pos) < 0) { deniedBlocks++; continue; }
                    FallingBlockEntity fb = FallingBlockEntity.m_201971_(level, pos, bs);
                    // If the spawned falling block is not the entity registered under its UUID,
                    // the block state is put back when its cell turned to air, and the cell is
                    // skipped.
                    if (level.m_8791_(fb.m_20148_()) != fb) { if (level.m_8055_(pos).m_60795_()) level.m_46597_(pos, bs); continue; }
                    fb.f_31943_ = false;
                    Vec3 out = new Vec3(pos.m_123341_() + 0.5 - at.f_82479_, 0, pos.m_123343_() + 0.5 - at.f_82481_);
                    // The push points outward from the centre, in a random flat direction for a
                    // block at the centre. Speed is 0.35 plus 0.15 per block of distance, with an
                    // upward 0.6 to 0.9 that cycles with the count.
                    double d = out.m_82553_(); out = d < 0.01 ? new Vec3(p.m_217043_().m_188500_() - 0.5, 0, p.m_217043_().m_188500_() - 0.5).m_82541_() : out.m_82490_(1 / d);
                    fb.m_20256_(out.m_82490_(0.35 + d * 0.15).m_82520_(0, 0.6 + (n % 4) * 0.1, 0)); fb.f_19864_ = true; n++;
                }
            }
        flungBlocks += n;
    }

    /** Ground below the sky point; falls back to the launch height if nothing close is hit. */
    static double safeGround(ServerPlayer p, Session s) {
        // Casts from skyY down to 8 below the launch height, counting fluids as hits. A miss, or a
        // hit more than 6 below baseY, yields baseY.
        Vec3 from = new Vec3(s.cx, s.skyY, s.cz);
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(from,
                from.m_82520_(0, -(s.skyY - s.baseY) - 8.0, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, p));
        if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().f_82480_ < s.baseY - 6.0) return s.baseY;
        return hit.m_82450_().f_82480_;
    }

    /** First floor within a few blocks below the ground point, else the ground height. */
    static double floorAt(ServerPlayer p, double x, double groundY, double z) {
        // Unlike safeGround, this ray ignores fluids and reaches only 4 blocks down from half a
        // block above the ground point.
        Vec3 from = new Vec3(x, groundY + 0.5, z);
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(from,
                from.m_82520_(0, -4, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.m_6662_() == HitResult.Type.MISS ? groundY : hit.m_82450_().f_82480_;
    }

    static void steer(ServerPlayer p, Vec3 goal, double max) {
        // Sets a velocity toward the goal of the smaller of max and 60 percent of the remaining
        // distance, and stops within 1e-4 of the goal. The changed-motion flag is set and fall
        // distance cleared.
        Vec3 d = goal.m_82546_(p.m_20182_()); double len = d.m_82553_();
        Vec3 v = len < 1.0e-4 ? Vec3.f_82478_ : d.m_82490_(Math.min(max, len * 0.6) / len);
        p.m_20256_(v); p.f_19864_ = true; p.f_19789_ = 0f;
    }

    /**
     * Zeroes velocity and sets the changed-motion flag.
     */
    static void hover(ServerPlayer p) { p.m_20334_(0, 0, 0); p.f_19864_ = true; }

    /** Re-seat on the server, rebroadcast to clients, drop the stale path. */
    static void place(LivingEntity t, double x, double y, double z, float yaw) {
        // Players are moved through their connection with their rotation kept. Other entities are
        // turned to yaw plus 180, facing back toward the hero, their navigation is stopped, and a
        // teleport packet is broadcast for them.
        if (t == null || !t.m_6084_()) return;
        t.m_20256_(Vec3.f_82478_); t.f_19789_ = 0f;
        if (t instanceof ServerPlayer sp) { sp.f_8906_.m_9780_(x, y, z, sp.m_146908_(), sp.m_146909_(),
                EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT)); return; }
        t.m_7678_(x, y, z, yaw + 180f, t.m_146909_()); t.m_5618_(yaw + 180f);
        t.m_5616_(yaw + 180f); t.f_19864_ = true;
        if (t instanceof Mob m) m.m_21573_().m_26573_();
        if (t.m_9236_() instanceof ServerLevel sl) sl.m_7726_().m_8445_(t, new ClientboundTeleportEntityPacket(t));
    }
}
