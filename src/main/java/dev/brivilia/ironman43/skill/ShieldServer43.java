package dev.brivilia.ironman43.skill;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.power.Energy26;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The holo shield: a ward in front of the holder, owned here and resolved every
 * server tick. It stops incoming projectiles, optionally blocks bullets, softens
 * blows from the front, and drains energy while up and for every hit it takes.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class ShieldServer43 {

    /** Damage type of LexCorp bullets, counted as ranged for the ward. */
    static final ResourceKey<DamageType> LEX_BULLET =
            ResourceKey.m_135785_(Registries.f_268580_,
                    new ResourceLocation("brivilia", "lexcorp_bullet"));

    /** @return the side the holder's shield went up on, or -1 when it is down */
    public static int side(Player p) {
        // A null player or one with no entry reads as down, so callers need no null check.
        Sh s = p == null ? null : SHIELDS.get(p.m_20148_());
        return s != null && s.up ? s.side : -1;
    }

    /** The status byte sent to clients for a raised shield: bit 2 always set, bit 0 set for side 1. */
    static int onByte(Sh s) { return 4 | (s.side == 1 ? 1 : 0); }

    // ── state ─────────────────────────────────────────────────────────────
    public static final double FAST = 0.30;   // horizontal blocks/tick counted as fast movement
    /**
     * At 20 ticks a second, FAST 0.30 is 6 blocks a second; three such ticks in a row drop the
     * shield, and any slower tick resets the count.
     */
    public static final int FAST_TICKS = 3;   // …for this many in a row drops the shield

    /** Reason codes sent with the shield fx. */
    public static final int WHY_KEY = 0, WHY_ENERGY = 1, WHY_AUTO = 2, WHY_REFUSED = 3;
    /** Ripple kinds for what the ward stopped. */
    public static final int HIT_PROJECTILE = 0, HIT_BLOW = 1, HIT_EXPLOSION = 2, HIT_BULLET = 3;

    static final class Sh {
        WeakReference<ServerPlayer> holder = new WeakReference<>(null);
        boolean up;
        int side = -1;
        long since;
        long beat;
        /** The ward's facing, eased toward the live look every tick. */
        Vec3 f;
        Vec3 lastPos;
        int fastTicks;
    }

    /**
     * Keyed by player UUID. An entry outlives a lowered shield and is pruned only at the end of a
     * tick once its holder is gone, on logout, or when the server stops.
     */
    static final Map<UUID, Sh> SHIELDS = new HashMap<>();

    // counters for QA inspection
    public static long raises, drops, dropsNoEnergy, refused, autoOffs;
    public static String lastAutoOff = "", lastRefuse = "";
    public static double lastSpeed, maxSpeedUp;
    public static long projectilesStopped, bulletsStopped, blowsSoftened, explosionsSoftened;
    public static float lastBefore, lastAfter, energySpent;
    public static String lastStopped = "";

    private ShieldServer43() {}

    static Sh sh(ServerPlayer p) {
        Sh s = SHIELDS.computeIfAbsent(p.m_20148_(), k -> new Sh());
        // The reference is refreshed whenever a different ServerPlayer object carries the same
        // UUID, so a stale object is never ticked.
        if (s.holder.get() != p) s.holder = new WeakReference<>(p);
        return s;
    }

    static ServerPlayer holder(Sh s) {
        ServerPlayer p = s.holder.get();
        // A cleared reference, or a player for which m_213877_ is true, counts as no holder.
        return p == null || p.m_213877_() ? null : p;
    }

    public static boolean up(Player p) {
        Sh s = p == null ? null : SHIELDS.get(p.m_20148_());
        return s != null && s.up;
    }

    static Vec3 look(ServerPlayer p) { return ShieldGeo43.facing(p.m_6080_(), p.m_146909_()); }

    /** The live ward geometry of a player. */
    public static ShieldGeo43 geo(ServerPlayer p) {
        Sh s = SHIELDS.get(p.m_20148_());
        // Before the first raise there is no eased facing, so the live look is used.
        Vec3 f = s != null && s.f != null ? s.f : look(p);
        return ShieldGeo43.of(p.m_146892_(), p.m_20186_(), f, ShieldGeo43.offSide(p));
    }

    // ── the key ───────────────────────────────────────────────────────────

    /**
     * Shield actions: 8 raises the shield (refused when energy is low, a repulsor
     * is firing or the auto-off rule objects), 10 lowers it.
     */
    public static void act(ServerPlayer p, int action) {
        Sh s = sh(p);
        long now = p.m_9236_().m_46467_();
        switch (action) {
            case 8 -> {
                if (s.up) return;
                String why = null;
                // Below 1.0 energy the raise is refused before the other checks run.
                if (Energy26.energy(p) < 1.0f) why = "energy";
                else if (Repulsor43.anyFiring(p)) why = "firing";
                else why = autoOff(p, null);
                if (why != null) {
                    refused++;
                    lastRefuse = why;
                    if ("suit".equals(why) && Repulsor43.wearer(p))
                        Repulsor43.refuse(p, Repulsor43.handPieces(1 << Repulsor43.shieldHand(p)), "holo shield");
                    // The refusal goes out through RepulsorNet43.to for the presser only, while
                    // raise and drop go through RepulsorNet43.fx.
                    RepulsorNet43.to(p, RepulsorNet43.Fx.simple(5, p.m_19879_(), WHY_REFUSED, 0));
                    return;
                }
                raise(p, s, now);
            }
            case 10 -> { if (s.up) drop(p, s, WHY_KEY); }
            default -> {}
        }
    }

    static void raise(ServerPlayer p, Sh s, long now) {
        s.side = Repulsor43.shieldSideFor(Repulsor43.twoHands(p), Repulsor43.leftHand(p), p);
        s.up = true;
        s.since = now;
        s.beat = now;
        s.f = look(p);
        s.lastPos = p.m_20182_();  // so the first speed delta isn't the whole travel distance
        s.fastTicks = 0;
        raises++;
        lastSide = s.side;
        RepulsorNet43.fx(p, RepulsorNet43.Fx.simple(5, p.m_19879_(), onByte(s), 1));
    }

    public static int lastSide = -1;

    // Reflective handle to NanoDamage43.FINAL, the per-player suit damage that
    // gets scaled down when the ward softens a hit.
    private static Field suitFinal;
    private static boolean suitLooked;
    public static long suitScaled;

    /** The reason the shield must drop for this holder, or null to hold. */
    static String autoOff(ServerPlayer p, Sh s) {
        if (!Repulsor43.shieldReady(p)) return "suit";
        if (!p.m_6084_()) return "death";
        if (p.m_5803_()) return "sleep";
        if (p.m_150110_().f_35935_ || p.m_21255_()) return "flight";
        if (p.m_20142_()) return "sprint";
        // At key press s is null, so the fast rule only applies to a shield already up.
        if (s != null && s.fastTicks >= FAST_TICKS) return "fast";
        return null;
    }

    static void drop(ServerPlayer p, Sh s, int why) {
        s.up = false;
        drops++;
        if (why == WHY_ENERGY) dropsNoEnergy++;
        RepulsorNet43.fx(p, RepulsorNet43.Fx.simple(5, p.m_19879_(), why, 0));
    }

    static void spend(ServerPlayer p, float amount) {
        // Zero or negative amounts are ignored and are not added to energySpent.
        if (amount <= 0) return;
        Energy26.setEnergy(p, Energy26.energy(p) - amount);
        energySpent += amount;
    }

    static void ripple(ServerPlayer holder, Vec3 at, int kind) {
        RepulsorNet43.fx(holder, new RepulsorNet43.Fx((byte) 6, holder.m_19879_(),
                (byte) kind, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_,
                -1, 0, 0, holder.m_217043_().m_188502_()));
    }

    // ── the tick ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void ironmanShieldTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // The loop walks a snapshot, so map changes made while a shield ticks cannot break it;
        // removal waits until after the loop.
        for (Sh s : SHIELDS.values().toArray(new Sh[0])) {
            if (!s.up) continue;
            ServerPlayer p = holder(s);
            // A vanished holder is only marked down here; the prune below removes the entry.
            if (p == null) { s.up = false; continue; }
            tickShield(p, s);
        }

        // energy regenerates for deployed, living players whose shield is down
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Regen runs only while the shield is down. The per-second rate is split over 20 ticks
            // and capped at 100, so 5 a second adds 0.25 a tick.
            if (up(p) || !IronMan43.deployed(p) || !p.m_6084_()) continue;
            float en = Energy26.energy(p);
            if (en < 100f)
                Energy26.setEnergy(p, Math.min(100f, en + RepulsorConfig43.energyRegenPerSecond() / 20f));
        }

        // Only entries that are both down and holderless are removed, so an entry is never lost
        // while up.
        if (!SHIELDS.isEmpty()) SHIELDS.entrySet().removeIf(en -> !en.getValue().up && holder(en.getValue()) == null);
    }

    static void tickShield(ServerPlayer p, Sh s) {
        // horizontal speed since last tick; consecutive fast ticks drop the shield
        Vec3 pos = p.m_20182_();
        if (s.lastPos != null) {
            double dx = pos.f_82479_ - s.lastPos.f_82479_, dz = pos.f_82481_ - s.lastPos.f_82481_;
            double v = Math.sqrt(dx * dx + dz * dz);
            s.fastTicks = v > FAST ? s.fastTicks + 1 : 0;
            lastSpeed = v;
            maxSpeedUp = Math.max(maxSpeedUp, v);
        }
        s.lastPos = pos;

        String why = autoOff(p, s);
        if (why != null) { autoOffs++; lastAutoOff = why; drop(p, s, WHY_AUTO); return; }

        // ease halfway toward the live look each tick
        Vec3 target = look(p);
        // The eased vector is the normalised midpoint of the old facing and the look. A 90° turn
        // leaves the ward at 45° after one tick, then 67.5°.
        s.f = s.f == null ? target : s.f.m_82549_(target.m_82546_(s.f).m_82490_(0.5)).m_82541_();

        // Energy is spent before the check, so the tick that reaches zero still charges the holder
        // and then drops the shield.
        spend(p, RepulsorConfig43.shieldEnergyPerSecond() / 20f);
        if (Energy26.energy(p) <= 0) { drop(p, s, WHY_ENERGY); return; }

        if (RepulsorConfig43.shieldBlocksProjectiles() && p.m_9236_() instanceof ServerLevel sl)
            stopProjectiles(p, sl, geo(p));
    }

    // ── interception ──────────────────────────────────────────────────────

    /**
     * Stop every live projectile within the ward's reach whose path crosses the
     * ward, or that is headed into the holder's body from in front of it.
     */
    static void stopProjectiles(ServerPlayer p, ServerLevel sl, ShieldGeo43 g) {
        // The box is a cube around the ward centre, with half-size equal to the ward's reach.
        AABB box = new AABB(g.center, g.center).m_82400_(g.reach());
        for (Projectile pr : sl.m_6443_(Projectile.class, box, Entity::m_6084_)) {
            if (pr.m_19749_() == p) continue;             // the holder's own projectiles pass
            Vec3 v = pr.m_20184_();
            // Near-stationary projectiles are skipped.
            if (v.m_82556_() < 1.0e-4) continue;
            // The path is tested from the projectile's mid-height, not its feet.
            Vec3 startPos = pr.m_20182_().m_82520_(0, pr.m_20206_() * 0.5, 0);
            // local depth below 1.95: not handled by the ward
            if (g.local(startPos)[2] < 1.95) continue;

            // The segment runs one tick of travel plus 0.4 blocks, so a projectile that would pass
            // the ward between ticks is still caught; 0.2 widens the outline.
            Vec3 hit = g.crossing(startPos, startPos.m_82549_(v).m_82549_(v.m_82541_().m_82490_(0.4)), 0.2);
            // The path misses the ward, but the start lies in covered space. The projectile still
            // counts if it would reach the holder's box, grown by 0.3 plus half the projectile
            // width.
            if (hit == null && g.covers(startPos)) {
                AABB body = p.m_20191_().m_82400_(0.3 + 0.5 * pr.m_20205_());
                Vec3 end = startPos.m_82549_(v).m_82549_(v.m_82541_().m_82490_(0.4));
                if (body.m_82390_(end) || body.m_82371_(startPos, end).isPresent()) {
                    double[] l = g.local(startPos);
                    // The ripple point is clamped onto the ward face because no real crossing
                    // exists.
                    double lx = Math.max(-0.38474739999999996, Math.min(0.38474739999999996, l[0]));
                    double ly = Math.max(0.3, Math.min(1.95, l[1]));
                    hit = g.at(lx, ly);
                }
            }
            if (hit == null) continue;

            lastStopped = pr.m_6095_().m_147048_();
            // Each stopped projectile costs one hit's energy on top of the upkeep.
            pr.m_146870_();
            projectilesStopped++;
            spend(p, RepulsorConfig43.shieldHitEnergy());
            ripple(p, hit, HIT_PROJECTILE);
        }
    }

    /** Projectile damage, LexCorp bullets, or repulsor damage while a blast hit is active. */
    static boolean ranged(DamageSource src) {
        return src.m_269533_(DamageTypeTags.f_268524_)
                || src.m_276093_(LEX_BULLET)
                || (src.m_276093_(Repulsor43.DAMAGE)
                    && RepulsorServer43.BLAST_HIT.get()[0] > 0);
    }

    /**
     * The ward stops bullets: a ranged hit by someone else whose line from the
     * shooter's eyes to the victim crosses a raised ward is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ironmanShieldBullets(LivingAttackEvent e) {
        if (SHIELDS.isEmpty() || !RepulsorConfig43.shieldBlocksBullets()) return;
        if (e.getEntity().m_9236_().f_46443_) return;
        DamageSource src = e.getSource();
        Entity shooter = src.m_7639_();
        if (shooter == null || !ranged(src)) return;
        LivingEntity victim = e.getEntity();
        Vec3 from = shooter.m_146892_(), to = victim.m_20191_().m_82399_();

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // The first ward that crosses the line cancels the hit and ends the loop, so only one
        // holder pays for it.
        for (Map.Entry<UUID, Sh> en : SHIELDS.entrySet()) {
            // A shooter's own ward never blocks the shooter's shots.
            if (!en.getValue().up || en.getKey().equals(shooter.m_20148_())) continue;
            ServerPlayer holder = holder(en.getValue());
            if (holder == null || holder.m_9236_() != victim.m_9236_()) continue;
            ShieldGeo43 g = geo(holder);
            // same depth cut as stopProjectiles
            if (g.local(from)[2] < 1.95) continue;
            Vec3 hit = g.crossing(from, to, 0.2);
            if (hit == null) continue;

            // HIGH priority lets the cancel happen before normal-priority listeners see the
            // attack; a cancelled attack event means no damage follows.
            e.setCanceled(true);
            bulletsStopped++;
            lastStopped = src.m_19385_();
            spend(holder, RepulsorConfig43.shieldHitEnergy());
            ripple(holder, hit, HIT_BULLET);
            return;
        }
    }

    // ── the ward as armour ────────────────────────────────────────────────

    /**
     * Damage to a shielded holder coming from a point the ward covers is cut by
     * the configured melee or explosion reduction, the holder's pending suit
     * damage is scaled by the same factor, and a ripple opens where the hit met
     * the ward.
     */
    public static void soften(LivingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer holder) || e.getAmount() <= 0) return;
        Sh s = SHIELDS.get(holder.m_20148_());
        if (s == null || !s.up) return;
        DamageSource src = e.getSource();
        if (src.m_7639_() == holder) return;                      // self-inflicted damage passes
        if (src.m_269533_(DamageTypeTags.f_268738_)) return;      // damage bypassing shields passes

        Vec3 from = src.m_7270_();
        Entity direct = src.m_7640_();
        // The direct entity's box centre is preferred over the source position, so a projectile or
        // attacker is judged from where it actually is.
        if (direct != null) from = direct.m_20191_().m_82399_();
        if (from == null) return;

        ShieldGeo43 g = geo(holder);
        if (!g.covers(from)) return;

        boolean blast = src.m_269533_(DamageTypeTags.f_268415_);
        float cut = blast ? RepulsorConfig43.shieldExplosionReduction()
                            : RepulsorConfig43.shieldMeleeReduction();
        // With cut 0.4, 10 damage becomes 6, and the pending suit damage is multiplied by the same
        // 0.6.
        float before = e.getAmount(), after = before * (1f - cut);
        e.setAmount(after);
        scaleSuitDamage(holder, 1f - cut);
        lastBefore = before;
        lastAfter = after;
        if (blast) explosionsSoftened++; else blowsSoftened++;

        spend(holder, RepulsorConfig43.shieldHitEnergy());

        // The ripple point is where the line from the source to the holder's eyes meets the ward,
        // widened by 0.3.
        Vec3 hit = g.crossing(from, holder.m_146892_(), 0.3);
        if (hit == null) {
            // no crossing found: clamp the source's local position onto the ward
            double[] l = g.local(from);
            double lx = Math.max(-0.3168508, Math.min(0.3168508, l[0]));
            hit = g.at(lx, Math.max(0.35, Math.min(1.8, l[1])));
        }
        ripple(holder, hit, blast ? HIT_EXPLOSION : HIT_BLOW);
    }

    /** Multiply the holder's entry in NanoDamage43.FINAL by {@code k}, if that class and entry exist. */
    static void scaleSuitDamage(ServerPlayer p, float k) {
        // The flag is set before the lookup, so a failed lookup is never retried.
        if (!suitLooked) {
            suitLooked = true;
            try {
                Class<?> nd = Class.forName("dev.brivilia.ironman43.NanoDamage43");
                suitFinal = nd.getDeclaredField("FINAL");
                suitFinal.setAccessible(true);
            } catch (Throwable t) { suitFinal = null; }   // no nano-damage: nothing to scale
        }
        if (suitFinal == null) return;
        try {
            @SuppressWarnings("unchecked")
            var m = (Map<UUID, Float>) suitFinal.get(null);
            Float f = m.get(p.m_20148_());
            // Only an existing entry is scaled; a player with no entry is left without one.
            if (f != null) { m.put(p.m_20148_(), f * k); suitScaled++; }
        } catch (Throwable ignored) {}
    }

    // ── lifecycle ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void ironmanShieldLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logout removes the entry without sending a drop fx.
        SHIELDS.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void ironmanShieldDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            Sh s = SHIELDS.get(p.m_20148_());
            if (s != null && s.up) drop(p, s, WHY_AUTO);
        }
    }

    @SubscribeEvent
    public static void ironmanShieldDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            Sh s = SHIELDS.get(p.m_20148_());
            if (s != null && s.up) drop(p, s, WHY_AUTO);
        }
    }

    /** A player starting to track a shielded holder is sent the raised state. */
    @SubscribeEvent
    public static void ironmanShieldTracking(PlayerEvent.StartTracking e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !(e.getTarget() instanceof ServerPlayer t)) return;
        // Late trackers get the same status byte as the one sent on raise.
        if (up(t)) RepulsorNet43.to(p, RepulsorNet43.Fx.simple(5, t.m_19879_(), onByte(SHIELDS.get(t.m_20148_())), 1));
    }

    @SubscribeEvent
    public static void ironmanShieldStopped(ServerStoppedEvent e) {
        SHIELDS.clear();
    }

    // ── QA entry points ───────────────────────────────────────────────────

    /** Raise or lower the shield directly, without the key's checks. */
    public static void qaShield(ServerPlayer p, boolean on) {
        Sh s = sh(p);
        // The key's checks are skipped, but the next tick still drops the shield if autoOff
        // objects or energy is out.
        if (on) { if (!s.up) raise(p, s, p.m_9236_().m_46467_()); }
        else { if (s.up) drop(p, s, WHY_KEY); }
    }

    /** Press the shield key: raise when down (8), lower when up (10). */
    public static void qaPress(ServerPlayer p) { act(p, up(p) ? 10 : 8); }

    public static boolean qaUp(ServerPlayer p) { return up(p); }
}
