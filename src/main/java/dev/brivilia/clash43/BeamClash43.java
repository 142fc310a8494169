/*
 * Tracks beams fired by server players, pairs roughly head-on beams into clashes, advances each
 * clash once per server tick and settles it as a break or a blast. fire records or refreshes a
 * Beam in BEAMS and may lock it at once. clash43Tick expires stale beams and cooldowns, updates
 * every clash from its two beams, then sweeps the free beams for new locks. BEAMS, CLASHES,
 * BY_OWNER and COOL are shared static state keyed by owner id. A clash's pos runs from 0 at A's
 * origin to 1 at B's, and the event handlers use BY_OWNER to shield entities and blocks past that
 * point.
 */
package dev.brivilia.clash43;

import dev.brivilia.power.ClashBlast43;
import dev.brivilia.power.Energy26;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server authority for the clash. Beams fire here, pairs of beams lock into a
 * clash, the clash evolves a shared position, and the outcome is decided here.
 *
 * <p>When two beams lock, the one with the lower kind becomes side A.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class BeamClash43 {
    /**
     * These must match the ClashMath43 constants, since power and grow test kind ==
     * ClashMath43.BLAST; lockOrdered also compares them, so the lower number becomes side A.
     */
    public static final int FIN = 1;
    public static final int STAR = 2;
    public static final int BLAST = 3;
    /**
     * Lock tests are stricter than keep tests: holds allows KEEP_GAP, KEEP_DOT, ranges plus 4 and
     * a 1.2 minimum distance, so a pair that just locked is not dropped by the same small drift.
     */
    static final double LOCK_GAP = ClashMath43.END_GAP;
    static final double KEEP_GAP = 2.4;
    /**
     * For unit directions, -0.80 means the aims are at least about 143 degrees apart; KEEP_DOT of
     * -0.50 relaxes that to about 120.
     */
    static final double LOCK_DOT = -0.80;       // beams roughly head on
    static final double KEEP_DOT = -0.50;
    static final double MIN_DIST = 2.0;
    static final int COOL_BLAST = 40;           // ticks before the same pair can immediately re lock
    /**
     * end stores tick plus this value in COOL, so a broken pair is held off 10 ticks against 40
     * after a blast.
     */
    static final int COOL_BREAK = 10;
    /**
     * Used both as the range fire records for blast beams and as the ray length in putOutFire.
     */
    static final double BLAST_RANGE = 36.0;

    /**
     * One per owner in BEAMS; fire rewrites every field on each call, so seen is the last tick
     * fired while since survives a refresh.
     */
    static final class Beam {
        int owner;
        int kind;
        ServerPlayer player;
        Vec3 origin;
        Vec3 dir;
        double range;
        long seen;
        long since;     // tick this beam started
    }

    /**
     * State of one locked pair; age counts ticks since lock, force is the signed edge (+ favours
     * A), growA and growB are only sent to clients.
     */
    static final class Clash {
        int id;
        int ownerA;
        int ownerB;
        int kindA;
        int kindB;
        int age;
        float pos;
        float pos0;     // where the line opened
        float force;
        float growA = 1.0f;
        float growB = 1.0f;
        Vec3 originA;
        Vec3 originB;
        ServerLevel level;

        /**
         * The world point at fraction pos from originA to originB; sync, the shield and terrain
         * handlers and putOutFire all measure against it.
         */
        Vec3 point() {
            return originA.m_165921_(originB, pos);
        }
    }

    static final Map<Integer, Beam> BEAMS = new HashMap<>();
    static final List<Clash> CLASHES = new ArrayList<>();
    /**
     * Maps both owners to their clash, so an owner is in at most one; lock adds both keys and end
     * removes both.
     */
    static final Map<Integer, Clash> BY_OWNER = new HashMap<>();

    // key is min(id) << 32 | max(id)
    static final Map<Long, Long> COOL = new HashMap<>();
    /** Set on the client; used only when the owner's level is client side. */
    public static volatile Function<Entity, Vec3> clientEnd;
    /**
     * Pre-incremented in lock, so clash ids start at 1.
     */
    static int nextId;

    // counters for diagnostics
    public static long fires;
    public static long locks;
    public static long blasts;
    public static long breaks;
    public static long shielded;
    public static long blocksSpared;
    public static long firesPutOut;
    public static long slides;

    /**
     * Latest readable event, overwritten by each lock, break and blast.
     */
    public static String last = "none";
    public static float lastU0 = Float.NaN;
    public static float lastDamage = Float.NaN;
    /**
     * kindA * 10 + kindB, so FIN against BLAST gives 13.
     */
    public static int lastKinds;
    public static int lastLoser = -1;
    public static int lastWinner = -1;

    private BeamClash43() {
    }

    /** Called by the beam mod hooks when an eligible beam is fired. */
    public static void fire(Player p, int kind, double range) {
        // Only ServerPlayers are tracked, and nothing happens when the level's f_46443_ flag is
        // set.
        if (!(p instanceof ServerPlayer sp) || p.m_9236_().f_46443_) {
            return;
        }
        // A beam refreshed within a few ticks with the same kind keeps its
        // original since stamp.
        long tick = sp.f_8924_.m_129921_();
        Beam b = BEAMS.get(sp.m_19879_());
        // A gap over 3 ticks or a new kind starts a fresh Beam with since set to now, which lock
        // feeds to ClashMath43.start.
        if (b == null || tick - b.seen > 3 || b.kind != kind) {
            b = new Beam();
            b.since = tick;
            BEAMS.put(sp.m_19879_(), b);
        }
        b.owner = sp.m_19879_();
        b.kind = kind;
        b.player = sp;
        b.origin = p.m_146892_();
        b.dir = p.m_20252_(1.0f);
        b.range = range;
        b.seen = tick;
        fires++;
        // try to lock at once against the first beam already here; the tick
        // sweep catches the rest.
        if (!BY_OWNER.containsKey(b.owner) && BEAMS.size() >= 2) {
            for (Beam other : BEAMS.values()) {
                // Partners must have fired this tick or the last, be unlocked and share the level;
                // HashMap order decides which one wins when several qualify.
                if (other == b || !free(other, tick) || other.player.m_9236_() != sp.m_9236_()) {
                    continue;
                }
                if (COOL.containsKey(pair(b, other)) || !meets(b, other)) {
                    continue;
                }
                lockOrdered(b, other, tick);
                return;
            }
        }
    }

    static boolean free(Beam b, long tick) {
        return tick - b.seen <= 1 && !BY_OWNER.containsKey(b.owner)
                && b.player.m_6084_() && !b.player.m_213877_();
    }

    /**
     * Equal kinds keep argument order; BLAST (3) against FIN (1) puts the FIN beam on side A.
     */
    static void lockOrdered(Beam a, Beam b, long tick) {
        if (a.kind > b.kind) {
            lock(b, a, tick);
        } else {
            lock(a, b, tick);
        }
    }

    /**
     * The current clash point for an owner of a live clash, or null. On the
     * client this defers to {@link #clientEnd}.
     */
    public static Vec3 lockedEnd(Entity owner) {
        if (owner == null) {
            return null;
        }
        // With f_46443_ set the server maps are not consulted at all; the answer comes from
        // clientEnd, or null if none is installed.
        if (owner.m_9236_().f_46443_) {
            Function<Entity, Vec3> f = clientEnd;
            return f == null ? null : f.apply(owner);
        }
        Clash c = BY_OWNER.get(owner.m_19879_());
        return c == null ? null : c.point();
    }

    /** True while the owner is in a live clash (server side only). */
    public static boolean locked(Entity owner) {
        return owner != null && !owner.m_9236_().f_46443_ && BY_OWNER.containsKey(owner.m_19879_());
    }

    /** Registers a blast beam for every server player currently blasting. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void clash43Blast(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER
                || !(event.player instanceof ServerPlayer sp)) {
            return;
        }
        // fire is called every qualifying tick, which is what keeps the beam's seen stamp fresh
        // for free and the clash loop.
        if (ClashBlast43.blasting(sp)) {
            fire(sp, BLAST, BLAST_RANGE);
        }
    }

    @SubscribeEvent
    public static void clash43Tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at START only, and skips all work when nothing is tracked.
        if (event.phase != TickEvent.Phase.START || (BEAMS.isEmpty() && CLASHES.isEmpty())) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        long tick = server.m_129921_();

        // expire stale beams and cooldowns
        BEAMS.values().removeIf(b -> tick - b.seen > 40 || b.player.m_213877_());
        COOL.values().removeIf(v -> v < tick);

        // 1. clashes: read the beams, advance, resolve
        Iterator<Clash> it = CLASHES.iterator();
        while (it.hasNext()) {
            Clash c = it.next();
            Beam a = BEAMS.get(c.ownerA);
            Beam b = BEAMS.get(c.ownerB);
            // A side counts as on only if it fired this tick or the one before; a null beam breaks
            // the clash before holds would dereference it.
            boolean aOn = a != null && tick - a.seen <= 1 && a.player.m_6084_();
            boolean bOn = b != null && tick - b.seen <= 1 && b.player.m_6084_();
            // Removal goes through the iterator because CLASHES is being walked.
            if (!aOn || !bOn || !holds(a, b, c.age)) {
                end(c, ClashNet43.BROKEN, null, COOL_BREAK);
                it.remove();
                breaks++;
                last = String.format("break: %s %s", aOn ? "A on" : "A off", bOn ? "B on" : "B off");
                continue;
            }
            // Origins are refreshed each tick so the clash point follows moving shooters.
            c.originA = a.origin;
            c.originB = b.origin;
            // Seconds of lock at 20 ticks per second, taken before age++; age 30 gives 1.5 s.
            float s = c.age / 20f;
            float pa = ClashMath43.power(a.kind, s, energy(a.player));
            float pb = ClashMath43.power(b.kind, s, energy(b.player));
            // After easing, pos moves PUSH * force / 20 per tick: pa 1.2 and pb 0.8 give force
            // 0.2, so pos rises 0.0062 toward B.
            c.pos = ClashMath43.step(c.pos, c.pos0, c.age, pa, pb);
            // Force is reported as 0 while easing even when powers differ.
            c.force = c.age < ClashMath43.LOCK_TICKS ? 0f : ClashMath43.force(pa, pb);
            c.growA = ClashMath43.look(a.kind, s);
            c.growB = ClashMath43.look(b.kind, s);
            c.age++;

            double len = a.origin.m_82554_(b.origin);
            // endA is min(0.2, 0.9 / len): at 9 blocks pos at or below 0.1 means B wins and at or
            // above 0.9 A wins; at 3 blocks the cap makes it 0.2 and 0.8.
            if (c.age > ClashMath43.LOCK_TICKS && (c.pos <= ClashMath43.endA(len) || c.pos >= ClashMath43.endB(len))) {
                boolean bWins = c.pos <= ClashMath43.endA(len);
                blast(c, bWins ? b : a, bWins ? a : b, s);
                it.remove();
                continue;
            }
            // Every fourth tick the losing side slides: pos 0.3 gives A pressure 0.4 and B zero.
            if (c.age % 4 == 0) {
                // the side being pushed back slides away from the clash, a touch
                slide(a, Math.max(0f, 1f - c.pos * 2f));
                slide(b, Math.max(0f, c.pos * 2f - 1f));
            }
            // Only BLAST beams are affected.
            putOutFire(c, a);
            putOutFire(c, b);
            // Clients get a LOCKED update every tick the clash survives.
            sync(c, ClashNet43.LOCKED, null);
        }

        // 2. new locks among free beams
        if (BEAMS.size() >= 2) {
            List<Beam> free = new ArrayList<>();
            for (Beam b : BEAMS.values()) {
                if (free(b, tick)) {
                    free.add(b);
                }
            }
            for (int i = 0; i < free.size(); i++) {
                for (int j = i + 1; j < free.size(); j++) {
                    Beam a = free.get(i);
                    Beam b = free.get(j);
                    // BY_OWNER is checked again because a lock made earlier in this loop may
                    // already have taken a or b.
                    if (BY_OWNER.containsKey(a.owner) || BY_OWNER.containsKey(b.owner)
                            || a.player.m_9236_() != b.player.m_9236_()
                            || COOL.containsKey(pair(a, b)) || !meets(a, b)) {
                        continue;
                    }
                    lockOrdered(a, b, tick);
                }
            }
        }
    }

    /**
     * Order-free key: lower id in the high 32 bits, the higher one masked so a negative id does
     * not sign-extend; end builds the same key inline and must match.
     */
    static long pair(Beam a, Beam b) {
        int lo = Math.min(a.owner, b.owner);
        int hi = Math.max(a.owner, b.owner);
        return ((long) lo << 32) | (hi & 0xffffffffL);
    }

    /**
     * Energy 50 gives 0.5, which power turns into a factor of 0.6 + 0.4 * 0.5 = 0.8; unlimited
     * mode or any Throwable gives full 1.0.
     */
    static float energy(ServerPlayer p) {
        try {
            return Energy26.unlimited()
                    ? 1.0f
                    : Energy26.energy(p) / 100.0f;
        } catch (Throwable t) {
            return 1.0f;
        }
    }

    static boolean meets(Beam a, Beam b) {
        Vec3 da = b.origin.m_82546_(a.origin);
        double d = da.m_82553_();
        // Origins must be between MIN_DIST and the shorter range apart, with aims head-on.
        if (d < MIN_DIST || d > Math.min(a.range, b.range) || a.dir.m_82526_(b.dir) > LOCK_DOT) {
            return false;
        }
        // da points from A to B, so A must aim toward B and B back toward A.
        if (da.m_82526_(a.dir) <= 0 || da.m_82526_(b.dir) >= 0) {
            return false;
        }
        if (gap(a.origin, a.dir, a.range, b.origin, b.dir, b.range) > LOCK_GAP) {
            return false;
        }
        // The last test is a block ray between the origins, cast with A's player as context.
        return clear(a.player, a.origin, b.origin);
    }

    /**
     * Looser than meets; the wall ray runs only on ages divisible by 5, saving four ray casts in
     * five.
     */
    static boolean holds(Beam a, Beam b, int age) {
        Vec3 da = b.origin.m_82546_(a.origin);
        double d = da.m_82553_();
        if (d < 1.2 || d > Math.min(a.range, b.range) + 4) {
            return false;
        }
        if (a.dir.m_82526_(b.dir) > KEEP_DOT) {
            return false;
        }
        if (gap(a.origin, a.dir, a.range + 4, b.origin, b.dir, b.range + 4) > KEEP_GAP) {
            return false;
        }
        // periodic wall check between the two origins
        return (age % 5 != 0) || clear(a.player, a.origin, b.origin);
    }

    /** Minimum distance between two ray segments. */
    static double gap(Vec3 p1, Vec3 d1, double len1, Vec3 p2, Vec3 d2, double len2) {
        // Closest points of two segments starting at p1 and p2, where s and t are distances along
        // d1 and d2 if those are unit; s is solved and clamped, then t is derived and clamped, and
        // s re-solved if t hit a bound.
        Vec3 r = p1.m_82546_(p2);
        double a = d1.m_82526_(d2);
        double b = d1.m_82526_(r);
        double c = d2.m_82526_(r);
        double denom = 1.0 - a * a;
        // Parallel aims pin s to 0: p1 (0,0,0) along +x, p2 (10,1,0) along -x, lengths 20, gives t
        // = 10, q2 (0,1,0) and gap 1.
        double s = denom < 1e-8 ? 0 : (a * c - b) / denom;
        s = Math.max(0, Math.min(len1, s));
        double t = a * s + c;
        if (t < 0) {
            t = 0;
            s = Math.max(0, Math.min(len1, -b));
        } else if (t > len2) {
            t = len2;
            s = Math.max(0, Math.min(len1, a * t - b));
        }
        Vec3 q1 = p1.m_82549_(d1.m_82490_(s));
        Vec3 q2 = p2.m_82549_(d2.m_82490_(t));
        return q1.m_82554_(q2);
    }

    /**
     * True only when a COLLIDER ray between the points hits nothing; fluids are ignored.
     */
    static boolean clear(ServerPlayer p, Vec3 a, Vec3 b) {
        return p.m_9236_().m_45547_(new ClipContext(a, b,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_6662_()
                == HitResult.Type.MISS;
    }

    static void lock(Beam a, Beam b, long tick) {
        Clash c = new Clash();
        c.id = ++nextId;
        c.ownerA = a.owner;
        c.ownerB = b.owner;
        c.kindA = a.kind;
        c.kindB = b.kind;
        c.originA = a.origin;
        c.originB = b.origin;
        c.level = (ServerLevel) a.player.m_9236_();
        // since minus tick is minus the firing age: A since 100, B since 110 at tick 120 gives
        // lead 10, so pos0 is 0.82, then step eases it to 0.5 over LOCK_TICKS.
        c.pos0 = ClashMath43.start((int) (a.since - tick), (int) (b.since - tick));
        c.pos = c.pos0;
        CLASHES.add(c);
        BY_OWNER.put(a.owner, c);
        BY_OWNER.put(b.owner, c);
        locks++;
        lastU0 = c.pos0;
        lastKinds = a.kind * 10 + b.kind;
        last = String.format("lock %d: %s (%d) vs %s (%d) at %.2f, %.1f blocks",
                c.id, a.player.m_7755_().getString(), a.kind,
                b.player.m_7755_().getString(), b.kind, c.pos0, a.origin.m_82554_(b.origin));
        sync(c, ClashNet43.LOCKED, null);
    }

    static void blast(Clash c, Beam win, Beam lose, float s) {
        ServerPlayer w = win.player;
        ServerPlayer l = lose.player;
        // A point 0.6 of m_20206_ above the loser's m_20182_ position, sent to clients as the
        // pick.
        Vec3 pick = l.m_20182_().m_82520_(0, l.m_20206_() * 0.6, 0);
        // end runs first so BY_OWNER no longer holds the winner and clash43Shield does not cancel
        // this hit.
        end(c, win.owner == c.ownerA ? ClashNet43.A_WINS : ClashNet43.B_WINS, pick, COOL_BLAST);

        // Knockback follows the winner's horizontal aim, falls back to loser minus winner
        // flattened, and is zero if both vanish.
        Vec3 push = new Vec3(win.dir.f_82479_, 0, win.dir.f_82481_);
        if (push.m_82556_() < 0.0001) {
            push = l.m_20182_().m_82546_(w.m_20182_()).m_82542_(1, 0, 1);
        }
        push = push.m_82556_() < 1.0e-6 ? Vec3.f_82478_ : push.m_82541_();
        float dmg = ClashMath43.damage(s);
        l.f_19802_ = 0;     // a clash hit lands even during invulnerability frames
        l.m_6469_(w.m_269291_().m_269036_(w, w), dmg);
        // Fixed knockback: 2.1 along the push direction and 0.75 upward.
        l.m_20334_(push.f_82479_ * 2.1, 0.75, push.f_82481_ * 2.1);
        l.f_19864_ = true;
        l.f_19789_ = 0;
        blasts++;
        lastDamage = dmg;
        lastLoser = l.m_19879_();
        lastWinner = w.m_19879_();
        last = String.format("blast %d: %s beat %s after %.1f s, %.1f damage",
                c.id, w.m_7755_().getString(), l.m_7755_().getString(), s, dmg);
    }

    /**
     * Frees both owners, sets the cooldown from the level's server tick and sends the final phase.
     */
    static void end(Clash c, int phase, Vec3 pick, int cool) {
        BY_OWNER.remove(c.ownerA);
        BY_OWNER.remove(c.ownerB);
        COOL.put(((long) Math.min(c.ownerA, c.ownerB) << 32) | (Math.max(c.ownerA, c.ownerB) & 0xffffffffL),
                (long) c.level.m_7654_().m_129921_() + cool);
        sync(c, phase, pick);
    }

    static void sync(Clash c, int phase, Vec3 pick) {
        Vec3 p = c.point();
        // Age is capped at 32767 to fit a short; pick becomes zeros when null.
        ClashNet43.near(c.level, p.f_82479_, p.f_82480_, p.f_82481_, new ClashNet43.Sync(
                c.id, c.ownerA, c.ownerB, (byte) c.kindA, (byte) c.kindB, (byte) phase,
                (short) Math.min(32767, c.age), c.pos, c.force, c.growA, c.growB,
                pick == null ? 0 : (float) pick.f_82479_,
                pick == null ? 0 : (float) pick.f_82480_,
                pick == null ? 0 : (float) pick.f_82481_));
    }

    /** Nudge the shooter back against their beam direction, harder under more pressure. */
    static void slide(Beam b, float pressure) {
        ServerPlayer p = b.player;
        Vec3 away = new Vec3(-b.dir.f_82479_, 0, -b.dir.f_82481_);
        if (away.m_82556_() < 0.0001) {
            return;
        }
        // Pressure 0.4 gives 0.072 when m_20096_ is true and 0.0216 otherwise, added to the
        // current velocity.
        double s = (0.04 + 0.08 * pressure) * (p.m_20096_() ? 1.0 : 0.3);
        p.m_20256_(p.m_20184_().m_82549_(away.m_82541_().m_82490_(s)));
        p.f_19864_ = true;
        slides++;
    }

    /** Entities along a locked beam past the clash point are not hit by its owner. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void clash43Shield(LivingAttackEvent event) {
        if (BY_OWNER.isEmpty() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Only attacks whose m_7639_ source is a locked owner with a live beam are considered.
        Entity src = event.getSource().m_7639_();
        if (src == null) {
            return;
        }
        Clash c = BY_OWNER.get(src.m_19879_());
        Beam b = c == null ? null : BEAMS.get(src.m_19879_());
        if (b == null) {
            return;
        }
        LivingEntity victim = event.getEntity();
        Vec3 vc = victim.m_20191_().m_82399_();
        double tClash = c.point().m_82546_(b.origin).m_82526_(b.dir);
        double tVictim = vc.m_82546_(b.origin).m_82526_(b.dir);
        double off = vc.m_82554_(b.origin.m_82549_(b.dir.m_82490_(tVictim)));
        // Compares distances along the beam: clash at 6, victim at 7 and 1 off the line with
        // m_20205_ 0.6 is cancelled, since 7 > 5.6 and 1 < 3.1.
        if (tVictim > tClash - 0.4 && off < 2.5 + victim.m_20205_()) {
            event.setCanceled(true);
            shielded++;
        }
    }

    /** A locked player cannot break blocks past the clash point along their beam. */
    @SubscribeEvent
    public static void clash43Terrain(BlockEvent.BreakEvent event) {
        Player p = event.getPlayer();
        if (p == null || BY_OWNER.isEmpty()) {
            return;
        }
        Clash c = BY_OWNER.get(p.m_19879_());
        Beam b = c == null ? null : BEAMS.get(p.m_19879_());
        if (b == null) {
            return;
        }
        Vec3 bc = Vec3.m_82512_(event.getPos());
        double tBlock = bc.m_82546_(b.origin).m_82526_(b.dir);
        double tClash = c.point().m_82546_(b.origin).m_82526_(b.dir);
        // Clash at 5 along the beam cancels a block whose centre projects to 5.6.
        if (tBlock > tClash + 0.5) {
            event.setCanceled(true);
            blocksSpared++;
        }
    }

    /**
     * For a blast beam, removes vanilla fire at the block the beam hits when
     * that hit lies behind the clash point.
     */
    static void putOutFire(Clash c, Beam b) {
        // Casts the full BLAST_RANGE ray every tick and only acts when its hit lies more than 0.5
        // past the clash point.
        if (b.kind != BLAST) {
            return;
        }
        BlockHitResult hit = b.player.m_9236_().m_45547_(new ClipContext(b.origin,
                b.origin.m_82549_(b.dir.m_82490_(BLAST_RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, b.player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        if (hit.m_82450_().m_82546_(b.origin).m_82526_(b.dir)
                <= c.point().m_82546_(b.origin).m_82526_(b.dir) + 0.5) {
            return; // the hit is in front of or level with our own clash
        }
        // The neighbour on the hit face is checked against Blocks.f_50083_ and removed.
        BlockPos fire = hit.m_82425_().m_121945_(hit.m_82434_());
        if (b.player.m_9236_().m_8055_(fire).m_60713_(Blocks.f_50083_)) {
            b.player.m_9236_().m_7471_(fire, false);
            firesPutOut++;
        }
    }

    @SubscribeEvent
    public static void clash43Stop(ServerStoppedEvent event) {
        // Counters, last values and nextId survive a stop.
        BEAMS.clear();
        CLASHES.clear();
        BY_OWNER.clear();
        COOL.clear();
    }

    /** QA: the live clash state for a player, or "none". */
    public static String qaState(Entity owner) {
        // Reports growB but not growA.
        Clash c = owner == null ? null : BY_OWNER.get(owner.m_19879_());
        if (c == null) {
            return "none";
        }
        return String.format("clash %d age %d u %.3f force %.2f growB %.2f",
                c.id, c.age, c.pos, c.force, c.growB);
    }

    /** QA: drop every beam and clash immediately, leaving counters intact. */
    public static void qaReset() {
        // Clears the same maps as clash43Stop, sending no sync, so clients receive no final phase
        // for dropped clashes.
        BEAMS.clear();
        CLASHES.clear();
        BY_OWNER.clear();
        COOL.clear();
    }
}
