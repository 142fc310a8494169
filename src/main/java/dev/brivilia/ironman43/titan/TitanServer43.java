package dev.brivilia.ironman43.titan;

import dev.brivilia.config37.Config37;
import dev.brivilia.ironman43.weapons.IronManWeapons43;
import dev.brivilia.ironman43.weapons.MissilesServer43;
import dev.brivilia.ironman43.weapons.ShieldBridge43;
import dev.brivilia.ironman43.weapons.WeaponsServer43;
import dev.brivilia.power.Energy26;
import dev.brivilia.power.Owners37;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Titan combo - the server owns this feature: the target and positions are validated
 * server-side at activation, both bodies are driven every tick from vectors frozen at
 * take-off (see {@link TitanPose43}), and damage lands only at scheduled ticks.
 *
 * Abort: caster death/logout, target gone/logout/dimension change, suit off, or an
 * error - the target is restored and the combo cancelled. Every session end, finished
 * or cancelled, starts the cooldown.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class TitanServer43 {
    private static final Logger LOG = LogManager.getLogger("brivilia/ironman43-titan");

    private TitanServer43() {
    }

    // ------------------------------------------------------------------ live state --

    /** Client-side view of whether a player is in a Titan session. */
    public static volatile Predicate<Player> clientActive = p -> false;

    /**
     * Each live session sits in both maps, under its caster and its target. The two maps are kept
     * in step by ask() and end().
     */
    static final Map<UUID, State> BY_CASTER = new HashMap<>();
    static final Map<UUID, State> BY_TARGET = new HashMap<>();
    /**
     * Game tick at which each caster may ask again. Kept after the session ends.
     */
    static final Map<UUID, Long> NEXT = new HashMap<>();

    public static long asks, starts, refusals, finishes, cancels;
    public static long salvos, kicks, ramBlows, lastBlows, deathsHeld, attacksBlocked, repairs, capped;
    public static String lastRefusal = "", lastCancel = "";
    public static int lastTarget = -1;
    public static float lastD0, lastH;
    public static boolean lastBoss;

    /** PvE damage of the last scheduled blow and the target's health after it. */
    public static float lastHit, lastHealthAfter;

    // ----------------------------------------------------------- combat profile --
    // Ground profile sampling (local z from PROFILE_FROM in PROFILE_STEP steps) and the
    // target limits checked at activation.

    public static final double PROFILE_FROM = -3.5, PROFILE_STEP = 0.5;
    public static final int NEED = 682;
    public static final double MAX_WIDTH = 2.6, MAX_HEIGHT = 4.2, MIN_RANGE = 3.0;

    // Persistent-data keys marking a held target and its saved flags.
    static final String TAG = "sr_titan43";
    static final String TAG_NG = "sr_titan43_ng";
    static final String TAG_AI = "sr_titan43_ai";

    // Schedule bits for State.fired.
    static final int E_SALVO = 1;
    static final int E_KICK = 2;
    static final int E_ANCHOR = 4;
    static final int E_RAMS = 8;
    static final int E_RAM1 = 16;
    static final int E_RAM2 = 32;
    static final int E_LIFT = 64;

    public static final double T_SALVO = 30.0;

    // ------------------------------------------------------------ data movement --

    public static boolean active(Player p) {
        return p != null && BY_CASTER.containsKey(p.m_20148_());
    }

    public static boolean targetActive(Entity e) {
        return e != null && BY_TARGET.containsKey(e.m_20148_());
    }

    /** Server ticks into the caster's active session, or -1 when none/inactive. */
    public static double elapsed(Player p) {
        State s = p == null ? null : BY_CASTER.get(p.m_20148_());
        // Counted on the caster's level clock.
        return s == null ? -1 : s.caster.m_9236_().m_46467_() - s.start;
    }

    static final class State {
        final ServerPlayer caster;
        final LivingEntity target;
        final long start;
        final Vec3 origin;     // shared anchor = the target's position at take-off
        final double fx, fz;   // forward direction (caster -> target, frozen)
        final TitanPose43 pose;
        final boolean boss;
        final float[] ground;  // local height profile of the battleground
        boolean savedNoGravity, savedNoAi;
        /**
         * Bits from E_SALVO..E_LIFT.
         */
        int fired; // per-feature schedule bits

        State(ServerPlayer caster, LivingEntity target, long start, Vec3 origin, double fx, double fz,
              TitanPose43 pose, boolean boss, float[] ground) {
            this.caster = caster;
            this.target = target;
            this.start = start;
            this.origin = origin;
            this.fx = fx;
            this.fz = fz;
            this.pose = pose;
            this.boss = boss;
            this.ground = ground;
        }

        /** Local rig coordinates -> world, lifted by the session's ground profile. */
        Vec3 world(double x, double y, double z) {
            // Local z grows from the target back toward the caster and local x runs to the right.
            // With fx=1, fz=0 (target due east of the caster), local (0, 0, 2) lands 2 blocks west
            // of the origin, and the caster's own spot is about local z = d0.
            double rx = -fz, rz = fx; // right axis of the rotation
            double g = groundAt(ground, z);
            return new Vec3(origin.f_82479_ + rx * x - fx * z, origin.f_82480_ + g + y,
                    origin.f_82481_ + rz * x - fz * z);
        }

        float yawF() {
            // Yaw facing along the forward direction. fx=1, fz=0 gives -90.
            return (float) Math.toDegrees(Math.atan2(-fx, fz));
        }
    }

    // ------------------------------------------------------------ activation ask --

    static void deny(ServerPlayer p, int reason, String why, float seconds) {
        refusals++;
        lastRefusal = why;
        TitanNet43.to(p, new TitanNet43.Deny((byte) reason, seconds));
    }

    /** C->S ask: validate fully SERVER-side, then start the combo. */
    static void ask(ServerPlayer p, int targetId) {
        asks++;
        // A caster with a live session is ignored without a Deny.
        if (p == null || BY_CASTER.containsKey(p.m_20148_())
                || BY_TARGET.containsKey(p.m_20148_())) return; // already on or held
        if (!IronManWeapons43.suited(p) || !IronManWeapons43.armed(p)
                || p.m_5803_() || p.m_5833_()) {
            deny(p, 1, "suit", 0);
            return;
        }
        if (p.m_150110_().f_35935_ || p.m_21255_() || p.m_20159_() || !groundish(p)) {
            deny(p, 6, "air", 0); // the caster has to stand on the ground
            return;
        }
        if (IronManWeapons43.firing(p, 0) != 0) {
            deny(p, 7, "firing", 0);
            return;
        }
        // An active shield or another Titan-blocking device keeps the hands busy.
        if (ShieldBridge43.serverUp(p) || IronManWeapons43.titanDevices(p) != 0) {
            deny(p, 10, "hands", 0);
            return;
        }
        ServerLevel l = p.m_284548_();
        long now = l.m_46467_();
        Long next = NEXT.get(p.m_20148_());
        if (next != null && now < next) {
            // Sent in seconds: 50 ticks left gives 2.5.
            deny(p, 8, "cooldown", (next - now) / 20f);
            return;
        }
        if (!IronManWeapons43.zoneOk(p, NEED, "titan combo")) {
            // Counted as a refusal, but no Deny packet is sent from here.
            refusals++;
            lastRefusal = "zone";
            return;
        }
        Entity e = targetId < 0 ? null : l.m_6815_(targetId);
        // Targets already held, already casting, or owned are refused.
        if (!(e instanceof LivingEntity t) || !WeaponsServer43.titanValid(p, t)
                || t.m_20159_() || t.m_20160_()
                || BY_TARGET.containsKey(t.m_20148_()) || BY_CASTER.containsKey(t.m_20148_())
                || Owners37.owned(t)) {
            deny(p, 2, "target", 0);
            return;
        }
        if (t.m_20205_() > MAX_WIDTH || t.m_20206_() > MAX_HEIGHT) {
            deny(p, 11, "big", 0);
            return;
        }
        double dx = t.m_20185_() - p.m_20185_(), dz = t.m_20189_() - p.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < MIN_RANGE) {
            deny(p, 13, "near", 0);
            return;
        }
        // The height difference between caster and target is limited to 3 blocks.
        if (d > TitanConfig43.range() || Math.abs(t.m_20186_() - p.m_20186_()) > 3.0) {
            deny(p, 3, "far", 0);
            return;
        }
        Vec3 chest = t.m_20182_().m_82520_(0, t.m_20206_() * 0.6, 0);
        // The line of sight runs from the caster's eye to 60% of the target's height. Only block
        // colliders stop it, not fluids.
        if (l.m_45547_(new ClipContext(p.m_146892_(), chest, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.BLOCK) {
            deny(p, 4, "sight", 0);
            return;
        }
        // A target off the ground needs solid ground within 1.5 blocks below it.
        if (!t.m_20096_() && Float.isNaN(groundBelow(l, t.m_20185_(), t.m_20189_(),
                t.m_20186_(), 1.5))) {
            deny(p, 5, "ground", 0);
            return;
        }
        // A unit vector. d is at least MIN_RANGE here, so the division is never by zero.
        double fx = dx / d, fz = dz / d;
        Vec3 origin = t.m_20182_();
        // Sample the ground along the whole combo line; the heights become the terrain
        // profile for the session, null means the combo can't be staged here.
        float[] ground = profile(l, origin, fx, fz, d);
        if (ground == null) {
            deny(p, 14, "space", 0);
            return;
        }
        // Energy is taken only after every other check passes, so a refused ask costs nothing.
        if (Config37.consumeEnergy()) {
            float en = Energy26.energy(p);
            if (en < TitanConfig43.energy()) {
                deny(p, 9, "energy", 0);
                return;
            }
            Energy26.setEnergy(p, en - TitanConfig43.energy());
        }
        // Height is clamped to 0.5..MAX_HEIGHT and radius to 0.2..1.3. A 0.6-wide target gets r =
        // 0.3.
        double h = Mth.m_14008_(t.m_20206_(), 0.5, MAX_HEIGHT);
        double r = Mth.m_14008_(t.m_20205_() * 0.5, 0.2, 1.3);
        TitanPose43 pose = new TitanPose43(h, r, d);
        boolean boss = boss(t);
        State s = new State(p, t, now, origin, fx, fz, pose, boss, ground);
        // Saves the target's flags before overriding them. This must run before the session is
        // published in the maps.
        take(s);
        BY_CASTER.put(p.m_20148_(), s);
        BY_TARGET.put(t.m_20148_(), s);
        WeaponsServer43.titanWeapons(p, false, true); // guns down
        starts++;
        lastTarget = t.m_19879_();
        lastD0 = (float) d;
        lastH = (float) h;
        lastBoss = boss;
        // The session packet goes out before the first placement.
        TitanNet43.around(p, t, packet(s));
        place(s, 0); // position both bodies at tick zero
    }

    static TitanNet43.Session packet(State s) {
        return new TitanNet43.Session(s.caster.m_19879_(), s.target.m_19879_(), s.start,
                s.origin.f_82479_, s.origin.f_82480_, s.origin.f_82481_,
                (float) s.fx, (float) s.fz, (float) s.pose.h, (float) s.pose.r,
                (float) s.pose.d0, s.boss, s.ground);
    }

    static boolean groundish(ServerPlayer p) {
        return p.m_20096_() || !Float.isNaN(groundBelow(p.m_284548_(),
                p.m_20185_(), p.m_20189_(), p.m_20186_(), 0.7));
    }

    public static boolean boss(LivingEntity t) {
        // Any entity with at least 200 max health counts as a boss, along with the three listed
        // types.
        return t instanceof WitherBoss || t instanceof Warden || t instanceof ElderGuardian
                || t.m_21233_() >= 200f;
    }

    /** Top face of the first block with a collision shape scanning down from y to
     *  y - depth; NaN when there is none, or when that top lies above y or deeper than
     *  depth below it. */
    static float groundBelow(ServerLevel l, double x, double z, double y, double depth) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int top = Mth.m_14107_(y), bottom = Mth.m_14107_(y - depth);
        for (int by = top; by >= bottom; by--) {
            // Only the single block column under (x, z) is scanned.
            m.m_122178_(Mth.m_14107_(x), by, Mth.m_14107_(z));
            VoxelShape sh = l.m_8055_(m).m_60812_(l, m);
            if (sh.m_83281_()) continue;
            double topY = by + sh.m_83297_(Direction.Axis.Y);
            // The first block with a shape decides the result, even if its top is above y. Then it
            // gives NaN rather than scanning further down. With y = 64.3 and depth 0.7, blocks 64
            // and 63 are scanned, and a full block at 63 gives 64.0. The 1e-3 slack lets a body
            // standing exactly on a top face count.
            return topY <= y + 1e-3 && (y - topY) <= depth ? (float) topY : Float.NaN;
        }
        return Float.NaN;
    }

    /**
     * The battleground height profile along the combo axis, sampled from PROFILE_FROM to
     * d0 + 2 every PROFILE_STEP. Each sample searches for ground starting from the
     * previous sample's height, so steps up and down are followed. Null when a sample
     * finds no ground, lies more than 3 blocks above or below the origin, or has no free
     * headroom above it. Inner samples are smoothed with 1-2-1 weights.
     */
    static float[] profile(ServerLevel l, Vec3 o, double fx, double fz, double d0) {
        // Covers local z from PROFILE_FROM (behind the target) to d0 + 2 (past the caster). For d0
        // = 5: (5 + 2 + 3.5) / 0.5 = 21, plus 1 gives 22 samples, at z = -3.5, -3.0 … 7.0.
        int n = (int) Math.ceil((d0 + 2.0 - PROFILE_FROM) / PROFILE_STEP) + 1;
        float[] g = new float[n];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        float last = 0f;
        for (int i = 0; i < n; i++) {
            double z = PROFILE_FROM + i * PROFILE_STEP;
            double x = o.f_82479_ - fx * z, zz = o.f_82481_ - fz * z;
            // The search starts 1.6 above the previous sample and reaches 4.5 down, so a rise of
            // up to 1.6 between neighbouring samples is still followed.
            float top = groundBelow(l, x, zz, o.f_82480_ + last + 1.6, 4.5);
            if (Float.isNaN(top)) return null;
            float rel = (float) (top - o.f_82480_);
            if (Math.abs(rel) > 3f) return null;
            // Checks headroom at top + 0.3 and top + 1.1 only. 1.9 is excluded by the loop bound.
            for (double up = 0.3; up < 1.9; up += 0.8) {
                m.m_122178_(Mth.m_14107_(x), Mth.m_14107_(top + up), Mth.m_14107_(zz));
                if (!l.m_8055_(m).m_60812_(l, m).m_83281_()) return null;
            }
            g[i] = rel;
            last = rel;
        }
        float[] s = g.clone();
        // The two end samples keep their raw heights. Raw heights 0, 0, 1, 1 become 0, 0.25, 0.75,
        // 1.
        for (int i = 1; i < n - 1; i++) s[i] = (g[i - 1] + 2f * g[i] + g[i + 1]) * 0.25f;
        return s;
    }

    /** Local ground height at local-z from the session profile (linear between samples). */
    public static double groundAt(float[] g, double z) {
        if (g == null || g.length == 0) return 0;
        // Fractional sample index. z = -0.25 gives f = 6.5, halfway between g[6] and g[7]. z
        // outside the profile clamps to the first or last sample.
        double f = (z - PROFILE_FROM) / PROFILE_STEP;
        if (f <= 0) return g[0];
        if (f >= g.length - 1) return g[g.length - 1];
        int i = (int) f;
        double k = f - i;
        return g[i] + (g[i + 1] - g[i]) * k;
    }

    // ------------------------------------------------------------- target hold --

    static void take(State s) {
        LivingEntity t = s.target;
        s.savedNoGravity = t.m_20068_();
        s.savedNoAi = t instanceof Mob mob && mob.m_21525_();
        CompoundTag tag = t.getPersistentData();
        // The saved flags are also written to persistent data, so ironmanTitanRepair can restore
        // them if the session ends without release().
        tag.m_128379_(TAG, true);
        tag.m_128379_(TAG_NG, s.savedNoGravity);
        tag.m_128379_(TAG_AI, s.savedNoAi);
        // The target is held without gravity for the whole session. Mobs also lose their AI.
        t.m_20242_(true);
        if (t instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21573_().m_26573_(); // drop the path it walked in with
        }
    }

    static void release(State s) {
        LivingEntity t = s.target;
        // Restores exactly the flags saved in take(), not fixed defaults.
        t.m_20242_(s.savedNoGravity);
        if (t instanceof Mob mob) mob.m_21557_(s.savedNoAi);
        CompoundTag tag = t.getPersistentData();
        tag.m_128473_(TAG);
        tag.m_128473_(TAG_NG);
        tag.m_128473_(TAG_AI);
    }

    // ----------------------------------------------------------- session cycle --

    @SubscribeEvent
    public static void ironmanTitanTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || BY_CASTER.isEmpty()) return;
        // Iterates over a copy because end() removes entries from BY_CASTER during the loop.
        List<State> all = new ArrayList<>(BY_CASTER.values());
        for (State s : all) {
            try {
                tick(s);
            } catch (RuntimeException ex) {
                LOG.warn("Titan combo tick failed, cancelled", ex);
                end(s, true, "error");
            }
        }
    }

    static void tick(State s) {
        ServerPlayer p = s.caster;
        LivingEntity t = s.target;
        boolean gone = !t.m_6084_() || t.m_213877_();
        String why = !p.m_6084_() || p.m_213877_() ? "caster gone"
                : !gone && p.m_9236_() != t.m_9236_() ? "dimension"
                : !IronManWeapons43.suited(p) ? "suit off"
                : gone && (s.fired & 0x20) == 0 ? "target gone" // after the last blow it just runs out
                : !gone && Owners37.owned(t) ? "taken" : null;
        if (why != null) {
            end(s, true, why);
            return;
        }
        double time = p.m_9236_().m_46467_() - s.start;
        // The timeline runs: salvo at 30, kick at 120, anchor at 130, weapons out at 144, rams at
        // 161, last blow at 168, lift at 175, end at 185.
        if (time >= 185.0) {
            end(s, false, "done");
            return;
        }
        place(s, time);
        events(s, time);
    }

    /** Drive both bodies from the take-off vectors at this session time (every tick). */
    static void place(State s, double time) {
        TitanPose43 a = s.pose;
        a.at(time);
        ServerPlayer p = s.caster;
        LivingEntity t = s.target;
        float yawF = s.yawF();
        // 1) The caster: body placed on the rig, head aimed at the target's chest.
        Vec3 im = s.world(a.x, a.y, a.z);
        float casterYaw = (float) (yawF - a.yaw);
        // A boss target stays at the anchor instead of following the rig.
        Vec3 tg = s.boss ? s.world(0, 0, 0) : s.world(a.tx, a.ty, a.tz);
        Vec3 eye = im.m_82520_(0, 1.62, 0);
        Vec3 chest = tg.m_82520_(0, a.h * 0.6, 0);
        // The horizontal distance has a floor of 0.1, and pitch is clamped to ±60 degrees, so a
        // near-vertical line gives no steep head angle.
        float pitch = (float) Mth.m_14008_(-Math.toDegrees(Math.atan2(chest.f_82480_ - eye.f_82480_,
                Math.max(0.1, Math.hypot(chest.f_82479_ - eye.f_82479_,
                        chest.f_82481_ - eye.f_82481_)))), -60, 60);
        p.f_8906_.m_9774_(im.f_82479_, im.f_82480_, im.f_82481_, casterYaw, pitch);
        // Velocity and fall distance are reset every tick, so the driven caster neither drifts nor
        // takes fall damage on release.
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0;
        // 2) The held target: skipped once removed, or once a held player is dead.
        if (t.m_213877_() || !t.m_6084_() && t instanceof ServerPlayer) return;
        // Turned half a circle from the forward yaw.
        float targetYaw = yawF + 180f; // facing the caster
        if (t instanceof ServerPlayer tp) {
            tp.f_8906_.m_9774_(tg.f_82479_, tg.f_82480_, tg.f_82481_, targetYaw, 0);
        } else {
            t.m_6034_(tg.f_82479_, tg.f_82480_, tg.f_82481_);
            t.m_146922_(targetYaw);
            t.m_5616_(targetYaw);
            t.f_20883_ = targetYaw;
        }
        t.m_20256_(Vec3.f_82478_);
        t.f_19789_ = 0;
        t.f_19864_ = true;
    }

    // ---------------------------------------------------------- scheduled events --

    static boolean once(State s, int bit, double time, double at) {
        // Fires at most once, on the first tick at or after `at`. If ticks are skipped, several
        // due events can fire on the same tick.
        if ((s.fired & bit) != 0 || time < at) return false;
        s.fired |= bit;
        return true;
    }

    static void events(State s, double time) {
        ServerPlayer p = s.caster;
        LivingEntity t = s.target;
        if (once(s, E_SALVO, time, T_SALVO)
                && MissilesServer43.fireTitan(p, t, TitanConfig43.missile(), TitanConfig43.missilePvp(), 2f)) {
            salvos++;
        }
        if (once(s, E_KICK, time, TitanPose43.T_KICK)) {
            kicks++;
            hit(s, TitanConfig43.kick(), TitanConfig43.kickPvp(), "titan_kick");
        }
        if (once(s, E_ANCHOR, time, TitanPose43.T_PLANT)) {
            WeaponsServer43.titanAnchor(p, true, 49);
        }
        if (once(s, E_RAMS, time, TitanPose43.T_RAMS)) {
            WeaponsServer43.titanWeapons(p, true, false);
        }
        if (once(s, E_RAM1, time, TitanPose43.T_RAM1)) {
            ramBlows++;
            hit(s, TitanConfig43.rams(), TitanConfig43.ramsPvp(), "titan_rams");
        }
        if (once(s, E_RAM2, time, TitanPose43.T_RAM2)) {
            lastBlows++;
            hit(s, TitanConfig43.last(), TitanConfig43.lastPvp(), "titan_last");
        }
        if (once(s, E_LIFT, time, TitanPose43.T_LIFT)) {
            WeaponsServer43.titanAnchor(p, false, 0);
            WeaponsServer43.titanWeapons(p, false, false);
        }
    }

    static void hit(State s, float pve, float pvp, String kind) {
        lastHit = pve;
        WeaponsServer43.hurt(s.caster, s.target, pve, pvp, Vec3.f_82478_, kind,
                IronManWeapons43.RAM_DAMAGE);
        lastHealthAfter = s.target.m_21223_();
    }

    // ------------------------------------------------------------- end handling --

    static void end(State s, boolean cancelled, String why) {
        // Only the State still mapped to its caster is ended. The maps are cleared before the
        // target is released, so events raised by the restore no longer see the session.
        if (BY_CASTER.get(s.caster.m_20148_()) != s) return; // never double-restore
        BY_CASTER.remove(s.caster.m_20148_());
        BY_TARGET.remove(s.target.m_20148_());
        if (cancelled) {
            cancels++;
            lastCancel = why;
        } else {
            finishes++;
        }
        try {
            release(s);
        } catch (RuntimeException ex) {
            LOG.warn("Titan combo: target restore failed", ex);
        }
        try {
            // 64 is the lift bit (E_LIFT). On a finished session it has already run at 175 and
            // released the anchor and weapons.
            if ((s.fired & E_LIFT) == 0) { // the lift event never ran: release anchor and weapons here
                WeaponsServer43.titanAnchor(s.caster, false, 0);
                WeaponsServer43.titanWeapons(s.caster, false, false);
            }
        } catch (RuntimeException ex) {
            LOG.warn("Titan combo: weapons restore failed", ex);
        }
        long now = s.caster.m_9236_().m_46467_();
        // Every end, cancelled or finished, starts the cooldown. 3.5 seconds gives 70 ticks,
        // counted on the caster's level clock.
        int cool = (int) Math.round(TitanConfig43.cooldownSeconds() * 20);
        NEXT.put(s.caster.m_20148_(), now + cool);
        try {
            TitanNet43.around(s.caster, s.target, new TitanNet43.End(s.caster.m_19879_(),
                    cancelled, now, cool));
        } catch (RuntimeException ex) {
            LOG.debug("Titan combo: end packet unavailable", ex);
        }
    }

    // --------------------------------------------------------- damage protection --

    /** A held target can only be attacked by its caster (or by sources that bypass
     *  invulnerability). */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ironmanTitanGuard(LivingAttackEvent e) {
        State s = BY_TARGET.get(e.getEntity().m_20148_());
        if (s == null || e.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        Entity by = e.getSource().m_7639_();
        // Everything except the caster is cancelled, including attacks with no causing entity.
        if (by != s.caster) {
            e.setCanceled(true);
            attacksBlocked++;
        }
    }

    /** Until the last blow is due, the caster's damage to the held target is capped so it
     *  keeps at least 1 health; from then on the damage is left as it is. */
    public static void capIntermediate(LivingDamageEvent e) {
        LivingEntity v = e.getEntity();
        State s = BY_TARGET.get(v.m_20148_());
        if (s == null || e.getSource().m_7639_() != s.caster
                || e.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        // 168 is the last-blow tick, so that blow is never capped, while the kick and rams are.
        if (v.m_9236_().m_46467_() - s.start >= 168.0) return;
        // With 7.5 health the room is 6.5, so a 10-damage hit is cut to 6.5 and leaves exactly 1.
        float room = Math.max(0f, v.m_21223_() - 1f);
        if (e.getAmount() > room) {
            e.setAmount(room);
            capped++;
        }
    }

    /** Before the last blow is due, a death of the held target caused by its caster is
     *  cancelled and the target kept at 1 health. A dying caster ends its session. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ironmanTitanHold(LivingDeathEvent e) {
        LivingEntity v = e.getEntity();
        State s = BY_TARGET.get(v.m_20148_());
        if (s != null) {
            double time = v.m_9236_().m_46467_() - s.start;
            // Only deaths caused by the caster before the last blow are held. Any other death goes
            // through, and tick() then ends the session.
            if (time < 168.0 && e.getSource().m_7639_() == s.caster
                    && !e.getSource().m_269533_(DamageTypeTags.f_268738_)) {
                e.setCanceled(true);
                v.m_21153_(1f);
                deathsHeld++;
            }
            // A held target is handled above and never treated as a caster. ask() refuses targets
            // that are casters.
            return;
        }
        if (v instanceof ServerPlayer p) {
            State own = BY_CASTER.get(p.m_20148_());
            if (own != null) end(own, true, "caster died");
        }
    }

    @SubscribeEvent
    public static void ironmanTitanLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        State s = BY_CASTER.get(p.m_20148_());
        if (s != null) end(s, true, "logout");
        // A player can be both a caster and a target, so both maps are checked.
        State t = BY_TARGET.get(p.m_20148_());
        if (t != null) end(t, true, "target logout");
    }

    /** A tagged entity joining while not held (its session ended without restoring it)
     *  gets its saved flags back and its tags cleared. */
    @SubscribeEvent
    public static void ironmanTitanRepair(EntityJoinLevelEvent e) {
        // Only on the server. An entity that is still held keeps its tags.
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof LivingEntity t)) return;
        CompoundTag tag = t.getPersistentData();
        if (!tag.m_128471_(TAG) || BY_TARGET.containsKey(t.m_20148_())) return;
        t.m_20242_(tag.m_128471_(TAG_NG));
        if (t instanceof Mob mob) mob.m_21557_(tag.m_128471_(TAG_AI));
        tag.m_128473_(TAG);
        tag.m_128473_(TAG_NG);
        tag.m_128473_(TAG_AI);
        repairs++;
    }

    @SubscribeEvent
    public static void ironmanTitanStopped(ServerStoppedEvent e) {
        // Drop all sessions and cooldowns; leftover target tags are cleaned on the next join.
        BY_CASTER.clear();
        BY_TARGET.clear();
        NEXT.clear();
    }

    /** Server QA door: clear transient cooldowns (live sessions untouched). */
    public static void qaReset() {
        NEXT.clear();
    }

    // --------------------------------------------------------------- boot wiring --

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class TitanSetup43 {
        private TitanSetup43() {
        }

        @SubscribeEvent
        public static void titanSetup43(FMLCommonSetupEvent e) {
            // Client side reads the mirrored state, server side the live sessions.
            e.enqueueWork(() -> IronManWeapons43.titanCheck = p -> p.m_9236_().m_5776_()
                    ? clientActive.test(p) : active(p));
        }

        private static boolean capAdded;

        @SubscribeEvent
        public static void titanLoadComplete43(FMLLoadCompleteEvent e) {
            // The damage cap is registered once at LOWEST so it sees the amount left by
            // the other listeners.
            e.enqueueWork(() -> {
                // Guards against adding the listener twice if the event is seen again.
                if (capAdded) return;
                capAdded = true;
                MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                        LivingDamageEvent.class, TitanServer43::capIntermediate);
            });
        }
    }
}
