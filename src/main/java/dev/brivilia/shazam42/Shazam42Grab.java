package dev.brivilia.shazam42;

import com.mojang.logging.LogUtils;

import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.power.AdvancedPowers;
import dev.brivilia.power.GrabFlyServer45;
import dev.brivilia.power.GrabHold33;
import dev.brivilia.power.GrabRig36;
import dev.brivilia.power.GrabThrow26;
import dev.brivilia.power.Owners37;
import dev.brivilia.uplift37.Uplift37Server;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class Shazam42Grab {

    private static final Logger LOG = LogUtils.getLogger();

    /** the ability states carried in Shazam42Net.Grab.phase. */
    public static final int NONE = 0;
    public static final int HOLD = 1;
    public static final int WINDUP = 2;
    public static final int THROW = 3;

    /** ticks of windup before the launch. */
    public static final int WINDUP_TICKS = 6;
    /** ticks after a throw during which the caster cannot grab again. */
    public static final int FOLLOW_TICKS = 10;
    /** ticks a fresh grip lasts before it may expire. */
    public static final int HOLD_TICKS = 100;
    /** reach of the grab ray, in blocks. */
    public static final double RANGE = 5.0D;
    /** forgiving aim: target boxes are inflated by this much. */
    public static final double EXTRA_RADIUS = 0.5D;

    /** one live grasp and the target state to restore on release. */
    static final class Hold {
        final ServerPlayer caster;
        final LivingEntity target;
        final ServerLevel level;
        final boolean gravity;
        final boolean noAI;
        final LivingEntity mobTarget;
        final float body, bodyOld, head, headOld, yaw, yawOld, pitch, pitchOld;
        final Vec3 from;
        final long start;
        long expires;
        /**
         * Long.MIN_VALUE means no windup has started.
         */
        long throwAt = Long.MIN_VALUE;

        Hold(ServerPlayer p, LivingEntity t, long now) {
            caster = p;
            target = t;
            level = p.m_284548_();
            gravity = t.m_20068_();
            noAI = t instanceof Mob m && m.m_21525_();
            mobTarget = t instanceof Mob m ? m.m_5448_() : null;
            body = t.f_20883_;
            bodyOld = t.f_20884_;
            head = t.f_20885_;
            headOld = t.f_20886_;
            yaw = t.m_146908_();
            yawOld = t.f_19859_;
            pitch = t.m_146909_();
            pitchOld = t.f_19860_;
            from = t.m_20182_();
            start = now;
            expires = now + HOLD_TICKS;
        }

        /** Both caster and target still alive, present, and in the level the grab began in. */
        boolean valid() {
            return target.m_6084_() && !target.m_213877_()
                    && caster.m_6084_() && !caster.m_213877_()
                    && target.m_9236_() == level && caster.m_9236_() == level;
        }

        /** Hands the target's body back exactly as it was found. */
        void restore() {
            target.m_20242_(gravity);
            if (target instanceof Mob m) {
                m.m_21557_(noAI);
                // A remembered attack target is restored only if it is still alive.
                m.m_6710_(mobTarget != null && mobTarget.m_6084_() ? mobTarget : null);
            }
            target.f_20883_ = body;
            target.f_20884_ = bodyOld;
            target.f_20885_ = head;
            target.f_20886_ = headOld;
            target.m_146922_(yaw);
            target.f_19859_ = yawOld;
            target.m_146926_(pitch);
            target.f_19860_ = pitchOld;
        }
    }

    /**
     * HOLDS is keyed by caster id and HELD by target id. Both map to the same Hold, and release
     * removes it from both.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();
    private static final Map<UUID, Hold> HELD = new HashMap<>();
    /** thrown targets still in the air, for the server side impact and spark. */
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    /** caster id -> tick its follow through ends, reused to block re-grab. */
    private static final Map<UUID, Long> FOLLOW = new HashMap<>();
    /**
     * Null when the reflective lookup fails. serverTick then uses its ground check.
     */
    private static final Field THROWN = thrownField();

    /** Running counters and last values of the grab ability. */
    public static int grabs, windups, throwsDone, impacts, drops;
    public static String lastDrop = "";
    public static double lastThrowSpeed;
    public static Vec3 lastImpact = Vec3.f_82478_;

    private Shazam42Grab() {
    }

    private static Field thrownField() {
        try {
            Field f = GrabThrow26.class.getDeclaredField("THROWN");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Shazam42Grab cannot see GrabThrow26.THROWN; the landing sparks fall back to a ground check", e);
            return null;
        }
    }

    /** True while this target is in flight from a throw by this caster. */
    static boolean inFlight(LivingEntity t, ServerPlayer p) {
        Flight f = FLIGHTS.get(t.m_20148_());
        return f != null && f.caster == p;
    }

    /** A thrown target tracked until it lands. */
    static final class Flight {
        final ServerPlayer caster;
        final LivingEntity target;
        final long start;
        int impactsSeen;
        Vec3 last;

        Flight(ServerPlayer caster, LivingEntity target, long start) {
            this.caster = caster;
            this.target = target;
            this.start = start;
            // Snapshot of the shared impact counter at launch. serverTick compares against it to
            // detect a new impact.
            this.impactsSeen = GrabThrow26.impacts;
            this.last = target.m_20182_();
        }
    }

    /** True while this player holds anything. */
    public static boolean holding(ServerPlayer p) {
        return HOLDS.containsKey(p.m_20148_());
    }

    /** True while this body is in anyone's grasp. */
    public static boolean held(Entity e) {
        Hold h = e == null ? null : HELD.get(e.m_20148_());
        // The identity check guards against a different entity object that shares the id.
        return h != null && h.target == e;
    }

    /** How many bodies are held right now. */
    public static int heldCount() {
        return HOLDS.size();
    }

    /** How many thrown targets are still tracked in flight. */
    public static int flightCount() {
        return FLIGHTS.size();
    }

    /** Bodies another power owns right now, which the grip must not take. */
    static boolean taken(LivingEntity t) {
        try {
            return GrabHold33.held(t)
                    || Combo24Server.targetActive(t)
                    || Uplift37Server.targetActive(t)
                    || Owners37.cloneHeld(t)
                    || Shazam42Lift.isTarget(t)
                    || Shazam42Ult.isTarget(t);
        } catch (RuntimeException | LinkageError e) {
            // A failing check in another power counts as not taken.
            return false;
        }
    }

    /** Grabs the target under the crosshair, or starts the windup when already holding. */
    static void press(ServerPlayer p, Shazam42.St s, long now) {
        Hold h = HOLDS.get(p.m_20148_());
        if (h != null) {
            // The windup starts only once per hold.
            if (h.throwAt == Long.MIN_VALUE) {
                h.throwAt = now + WINDUP_TICKS;
                // Once throwAt is set, tick skips the expiry check. This keeps expires at least
                // one tick past the launch: at now 100, throwAt is 106 and expires is at least
                // 107.
                h.expires = Math.max(h.expires, now + WINDUP_TICKS + 1L);
                windups++;
                p.m_284548_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        Shazam42Server.SND_ZAP, SoundSource.PLAYERS, 0.8F, 0.8F);
                send(p, h.target.m_19879_(), WINDUP, 0);
            }
            return;
        }
        Long follow = FOLLOW.get(p.m_20148_());
        // FOLLOW holds the tick at which the lock ends. Until then, presses do nothing.
        if (follow != null && now < follow) {
            return;
        }
        LivingEntity t = firstTarget(p, RANGE, EXTRA_RADIUS);
        // held(t) keeps one body from being in two grasps at once.
        if (t == null || taken(t) || held(t)) {
            return;
        }
        t.m_8127_();
        h = new Hold(p, t, now);
        HOLDS.put(p.m_20148_(), h);
        HELD.put(t.m_20148_(), h);
        // A thrown body that is grabbed again stops being tracked, so serverTick cannot fire a
        // landing impact on a body that is held.
        FLIGHTS.remove(t.m_20148_());
        s.heldId = t.m_19879_();
        tag(h);
        grabs++;
        Shazam42Server.zap(p, t, Shazam42Config.grabDamage(), 0.0F, Shazam42Server.PUNCH, null, "grab");
        p.m_284548_().m_6263_(null, t.m_20185_(), t.m_20186_(), t.m_20189_(),
                SoundEvents.f_12316_, SoundSource.PLAYERS, 0.8F, 0.7F);
        p.m_284548_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                Shazam42Server.SND_ZAP, SoundSource.PLAYERS, 0.7F, 1.25F);
        Vec3 c = t.m_20191_().m_82399_();
        Shazam42Net.around(p, new Shazam42Net.Fx(6, p.m_19879_(), t.m_19879_(),
                (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_, 0.0F, 1.0F, 0.0F,
                p.m_217043_().m_188505_(), 0.3F, 0.0F));
        send(p, t.m_19879_(), HOLD, 0);
    }

    /** Nearest living body on the shared look ray, forgiving by extra radius. */
    static LivingEntity firstTarget(ServerPlayer p, double range, double extra) {
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        Vec3 end = p.m_284548_().m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_82450_();
        LivingEntity best = null;
        // Distances are squared. Starting from the block hit point means a body behind a wall
        // never wins, because its hit lies farther than the block.
        double bestD = eye.m_82557_(end);
        List<LivingEntity> list = p.m_284548_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(extra + 1.0D),
                o -> AdvancedPowers.canAffect(p, o) && Shazam42Server.valid(p, o));
        for (LivingEntity e : list) {
            Vec3 hit = e.m_20191_().m_82400_(extra).m_82371_(eye, end).orElse(null);
            if (hit != null && eye.m_82557_(hit) < bestD) {
                bestD = eye.m_82557_(hit);
                best = e;
            }
        }
        return best;
    }

    /** One server tick of an active hold: ends, throws, or re-anchors. */
    static void tick(ServerPlayer p, Shazam42.St s, long now) {
        Hold h = HOLDS.get(p.m_20148_());
        if (h == null) {
            return;
        }
        LivingEntity t = h.target;
        String why = null;
        if (!h.valid()) {
            why = "gone";
        } else if (!Shazam42Server.ready(p) || s.lifting || s.ulting) {
            why = "caster";
        } else if (!AdvancedPowers.canAffect(p, t) || p.m_20280_(t) > 100.0D) {
            why = "reach";
        } else if (taken(t)) {
            why = "taken";
        } else if (h.throwAt == Long.MIN_VALUE) {
            // Line of sight keeps the hold from expiring.
            if (p.m_142582_(t)) {
                // Max only lengthens the grip. The first 100 ticks are kept, and sight then keeps
                // the expiry at least 40 ticks ahead.
                h.expires = Math.max(h.expires, now + 40L);
            }
            if (now >= h.expires) {
                why = "expired";
            }
        }
        if (why != null) {
            drop(p, s, why);
            return;
        }
        // Only reached when every check above passed. A failing check drops the body instead of
        // throwing it.
        if (h.throwAt != Long.MIN_VALUE && now >= h.throwAt) {
            doThrow(p, s, h, now);
            return;
        }
        position(p, h, now);
        // A zap sound plays every 20 ticks, first at tick 10 of the hold.
        if ((now - h.start) % 20L == 10L) {
            p.m_284548_().m_6263_(null, t.m_20185_(), t.m_20186_(), t.m_20189_(),
                    Shazam42Server.SND_ZAP, SoundSource.PLAYERS, 0.35F, 1.4F + p.m_217043_().m_188501_() * 0.3F);
        }
    }

    /** Owns the body: ai off, gravity off, intent cleared, body placed at the grip anchor. */
    static void position(ServerPlayer p, Hold h, long now) {
        LivingEntity t = h.target;
        if (t instanceof Mob m) {
            m.m_21557_(true);
            m.m_6710_(null);
            m.m_21573_().m_26573_();
        }
        t.m_20242_(true);
        // The body turns to face the caster.
        float face = p.m_146908_() + 180.0F;
        t.m_146922_(face);
        t.f_19859_ = face;
        t.f_20885_ = face;
        t.f_20886_ = face;
        t.f_20883_ = face;
        t.f_20884_ = face;
        t.m_146926_(-p.m_146909_() * 0.25F);
        t.f_19860_ = t.m_146909_();
        float windup = h.throwAt == Long.MIN_VALUE
                ? 0.0F
                : Mth.m_14036_(1.0F - (float) (h.throwAt - now) / (float) WINDUP_TICKS, 0.0F, 1.0F);
        Vec3 anchor = GrabRig36.anchor(h.level, p, t, p.m_20182_(),
                p.m_146908_(), p.m_146909_(), windup);
        // While the caster flies (and no windup runs), the aerial spot from
        // GrabFlyServer45 replaces or is blended into the rig anchor.
        boolean flying = p.m_150110_().f_35935_ && !p.m_20096_()
                && !p.m_20159_() && h.throwAt == Long.MIN_VALUE;
        Vec3 fly = GrabFlyServer45.spot(h.level, p, t, flying, now);
        if (fly != null) {
            anchor = anchor == null ? fly : anchor.m_165921_(fly, GrabFlyServer45.flight(p));
        }
        // With neither a rig anchor nor an aerial spot, the body stays where it is.
        Vec3 goal = anchor == null ? t.m_20182_() : anchor;
        // k reaches 1 after 5 ticks. Until then the body slides from where it was grabbed toward
        // the anchor. If the blended spot is blocked, the body goes straight to the anchor.
        float k = (float) (now - h.start) / 5.0F;
        if (anchor != null && k < 1.0F) {
            Vec3 blend = h.from.m_165921_(anchor, GrabRig36.smooth(k));
            if (GrabRig36.clear(h.level, t, blend)) {
                goal = blend;
            }
        }
        if (t instanceof ServerPlayer sp) {
            sp.f_8906_.m_9774_(goal.f_82479_, goal.f_82480_, goal.f_82481_, sp.m_146908_(), sp.m_146909_());
        } else {
            t.m_6034_(goal.f_82479_, goal.f_82480_, goal.f_82481_);
        }
        t.m_20256_(Vec3.f_82478_);
        t.f_19789_ = 0.0F;
        t.f_19864_ = true;
    }

    /** The launch: release, guards, velocity, the shared throw hook, sounds and sync. */
    static void doThrow(ServerPlayer p, Shazam42.St s, Hold h, long now) {
        LivingEntity t = h.target;
        // Releasing first restores the body's own gravity and AI flags and removes the hold, so
        // tick no longer places the body while it flies.
        release(h);
        // -1 marks no held body in the caster state.
        s.heldId = -1;
        // The follow-through lock is set even when the launch below is abandoned, so an aborted
        // throw still blocks an instant re-grab.
        FOLLOW.put(p.m_20148_(), now + FOLLOW_TICKS);
        if (!t.m_6084_() || !AdvancedPowers.canAffect(p, t)
                || p.m_20280_(t) > 100.0D || !p.m_142582_(t)) {
            // Nothing left to fly; only the release happens.
            send(p, -1, NONE, 0);
            return;
        }
        GrabThrow26.launchNoDamage(t, p.m_269291_().m_269075_(p), 8.0F);
        // Look direction times 4, plus 0.8 upward. A level look gives sqrt(16 + 0.64), about 4.08
        // blocks per tick.
        Vec3 v = p.m_20154_().m_82490_(4.0D).m_82520_(0.0D, 0.8D, 0.0D);
        t.m_20256_(v);
        t.f_19864_ = true;
        lastThrowSpeed = v.m_82553_();
        FLIGHTS.put(t.m_20148_(), new Flight(p, t, now));
        throwsDone++;
        p.m_284548_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.75F, 0.8F);
        p.m_284548_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                Shazam42Server.SND_ZAP, SoundSource.PLAYERS, 1.0F, 0.9F);
        p.m_284548_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_12089_, SoundSource.PLAYERS, 0.5F, 1.6F);
        send(p, t.m_19879_(), THROW, 0);
    }

    /** Frees one grasp: bookkeeping removed, body restored, marker cleared. */
    static void release(Hold h) {
        // Both maps are cleared before the body is restored, so a restore that throws still leaves
        // the body out of every grasp. The failure is only logged.
        HOLDS.remove(h.caster.m_20148_());
        HELD.remove(h.target.m_20148_());
        try {
            h.restore();
        } catch (RuntimeException e) {
            LOG.warn("Shazam42Grab could not restore a released body", e);
        }
        untag(h.target);
    }

    /** Drops any grip of this caster and returns the body cleanly, no fling. */
    static void drop(ServerPlayer p, Shazam42.St s, String why) {
        Hold h = HOLDS.get(p.m_20148_());
        if (h == null) {
            return;
        }
        release(h);
        if (s != null) {
            s.heldId = -1;
        }
        drops++;
        lastDrop = why;
        if (!p.m_9232_()) {
            send(p, -1, NONE, 0);
        }
    }

    /** Cancels the current grip without any impulse. */
    static void cancel(ServerPlayer p, Shazam42.St s) {
        if (HOLDS.containsKey(p.m_20148_())) {
            drop(p, s, "cancel");
        }
    }

    /** Sends the grab state to the caster and everyone tracking them. */
    static void send(ServerPlayer p, int target, int phase, int age) {
        Shazam42Net.around(p, new Shazam42Net.Grab(p.m_19879_(), target, phase, age));
    }

    /** A snapshot of the current grip, or null when nothing is held. */
    static Shazam42Net.Grab packet(ServerPlayer p, long now) {
        Hold h = HOLDS.get(p.m_20148_());
        if (h == null) {
            return null;
        }
        // HOLD reports the hold age capped at 1000. WINDUP reports the ticks spent winding up,
        // never below 0: throwAt - now = 4 gives 2.
        return h.throwAt == Long.MIN_VALUE
                ? new Shazam42Net.Grab(p.m_19879_(), h.target.m_19879_(), HOLD,
                (int) Math.min(1000L, now - h.start))
                : new Shazam42Net.Grab(p.m_19879_(), h.target.m_19879_(), WINDUP,
                (int) Math.max(0L, WINDUP_TICKS - (h.throwAt - now)));
    }

    /** Stores the target's original gravity and AI flags in its persistent data. */
    private static void tag(Hold h) {
        CompoundTag data = h.target.getPersistentData();
        // Type 10 is a compound tag. An existing marker is left as it is, so the flags recorded
        // first are the ones kept.
        if (!data.m_128425_("sr_hold37", 10)) {
            CompoundTag tag = new CompoundTag();
            tag.m_128379_("NoGravity", h.gravity);
            tag.m_128379_("NoAI", h.noAI);
            data.m_128365_("sr_hold37", tag);
        }
    }

    /** Forgets the marker; if GrabHold33 still holds this body, keep it. */
    private static void untag(LivingEntity t) {
        // The marker stays while GrabHold33 still holds the body.
        if (!GrabHold33.held(t)) {
            t.getPersistentData().m_128473_("sr_hold37");
        }
    }

    /** Tracks every thrown target and fires the impact once it lands. */
    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent e) {
        // Runs once per tick at the start phase, and not at all with nothing in flight.
        if (e.phase != TickEvent.Phase.START || FLIGHTS.isEmpty()) {
            return;
        }
        Map<?, ?> thrown = null;
        try {
            // A null or unreadable table switches every flight to the ground check.
            thrown = THROWN == null ? null : (Map<?, ?>) THROWN.get(null);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            thrown = null;
        }
        Iterator<Flight> it = FLIGHTS.values().iterator();
        while (it.hasNext()) {
            Flight f = it.next();
            LivingEntity t = f.target;
            long age = t.m_9236_().m_46467_() - f.start;
            // With GrabThrow26's table a target flies until it leaves the table;
            // without it, until it touches the ground (after a short grace).
            boolean flying = thrown != null
                    ? thrown.containsKey(t.m_20148_())
                    : age < 40L && (!t.m_20096_() || age <= 2L);
            // A flight ends after 200 ticks, or when the target is removed, even if it still
            // counts as flying.
            if (flying && age <= 200L && !t.m_213877_()) {
                f.last = t.m_20182_();
                // GrabThrow26.impacts is one shared counter. It is re-read on every airborne tick,
                // so only impacts after the last airborne tick count as a hit.
                f.impactsSeen = GrabThrow26.impacts;
                continue;
            }
            it.remove();
            // With the table, only a new GrabThrow26 impact counts as a hit.
            boolean hit = thrown == null || GrabThrow26.impacts > f.impactsSeen;
            // Impacts from stale flights, or with the caster in another level, are dropped
            // silently.
            if (hit && age <= 200L && f.caster.m_9236_() == t.m_9236_()) {
                impact(f, t);
            }
        }
    }

    /** Server truth for a landed throw: bigger hit, spark, dust, crack. */
    static void impact(Flight f, LivingEntity t) {
        impacts++;
        if (!t.m_213877_() && t.m_6084_()) {
            Shazam42Server.zap(f.caster, t, Shazam42Config.throwDamage(), 0.0F,
                    Shazam42Server.PUNCH, null, "throw");
        }
        // A removed target uses its last tracked position.
        Vec3 at = t.m_213877_() ? f.last : t.m_20182_();
        Vec3 c = at.m_82520_(0.0D, t.m_20206_() * 0.5D, 0.0D);
        lastImpact = c;
        ServerPlayer p = f.caster;
        long seed = p.m_217043_().m_188505_();
        // A body with a squared speed at or below 1.0e-4 (about 0.01 per tick) gets a
        // straight-down impact direction.
        Shazam42Server.impact(p, t, c, t.m_20184_().m_82556_() > 1.0e-4D
                ? t.m_20184_() : new Vec3(0.0D, -1.0D, 0.0D), 0.75F);
        Shazam42Net.around(t, new Shazam42Net.Fx(4, p.m_19879_(), t.m_19879_(),
                (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_, 0.0F, 1.0F, 0.0F, seed, 0.75F, 0.0F));
        Shazam42Net.around(t, new Shazam42Net.Fx(7, p.m_19879_(), t.m_19879_(),
                (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_, 0.0F, 0.0F, 0.0F, seed + 1L, 1.0F, 3.2F));
        if (t.m_6084_()) {
            Shazam42Net.around(t, new Shazam42Net.Fx(2, t.m_19879_(), p.m_19879_(),
                    (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_, 0.0F, 0.0F, 0.0F, seed + 2L, 0.8F, 24.0F));
        }
        t.m_9236_().m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvents.f_12089_, SoundSource.PLAYERS, 1.3F, 1.2F);
        t.m_9236_().m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                Shazam42Server.SND_ZAP, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /** Freezes a held body's own living tick. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void livingTick(LivingEvent.LivingTickEvent e) {
        LivingEntity t = e.getEntity();
        // Server side only. Cancelling stops the body's own movement and AI for that tick.
        if (t.m_9236_().f_46443_ || !held(t)) {
            return;
        }
        // The hurt and invulnerability timers still count down while the tick is cancelled.
        if (t.f_20916_ > 0) {
            t.f_20916_--;
        }
        if (t.f_19802_ > 0) {
            t.f_19802_--;
        }
        t.m_20256_(Vec3.f_82478_);
        t.f_19789_ = 0.0F;
        e.setCanceled(true);
    }

    /** Knockback cast on a held body must not reach it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void knockback(LivingKnockBackEvent e) {
        if (e.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (held(e.getEntity())) {
            // Cancelling keeps the body at its grip anchor.
            e.setCanceled(true);
        }
    }

    /** A held body cannot land attacks of its own. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent e) {
        Entity src = e.getSource().m_7639_();
        // The source is the attacking entity. Its attack is cancelled while it is held.
        if (src instanceof LivingEntity l && !l.m_9236_().f_46443_ && held(l)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // A player can be both a caster and a held body, so both roles are ended on logout.
        Hold own = HOLDS.get(p.m_20148_());
        if (own != null) {
            drop(p, Shazam42.state(p), "logout");
        }
        Hold on = HELD.get(p.m_20148_());
        // The identity check matches held(). A stale entry under the same id is ignored.
        if (on != null && on.target == p) {
            drop(on.caster, Shazam42.state(on.caster), "logout");
        }
        FLIGHTS.remove(p.m_20148_());
        FOLLOW.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        if (!(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The copy is needed because drop removes entries from HOLDS during the loop.
        for (Hold h : HOLDS.values().toArray(new Hold[0])) {
            if (h.level == level) {
                drop(h.caster, Shazam42.state(h.caster), "unload");
            }
        }
        // Flights in the unloading level are dropped without an impact.
        FLIGHTS.values().removeIf(f -> f.target.m_9236_() == level);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) {
        // Release restores each body without counters, drop reasons or packets. Clear then wipes
        // every remaining map.
        for (Hold h : HOLDS.values().toArray(new Hold[0])) {
            release(h);
        }
        clear();
    }

    /** Drops every hold, every flight and every follow through lock. */
    static void clear() {
        HOLDS.clear();
        HELD.clear();
        FLIGHTS.clear();
        FOLLOW.clear();
    }
}
