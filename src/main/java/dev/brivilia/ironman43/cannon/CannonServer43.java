package dev.brivilia.ironman43.cannon;

import dev.brivilia.balance42.Balance42;
import dev.brivilia.clash43.BeamClash43;
import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.power.Energy26;
import dev.brivilia.pvp26.Pvp26;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Mark 43 cluster cannon / claw blasters, server side.
 *
 * <p>Keeps the selected weapon (persisted under {@link #KEY}), the forming state, charge and burst
 * state, heat and cooldown, claw plasma bolts in flight, and resolves all damage, knockback, launches
 * and optional block breaking on the server. State changes are mirrored to clients through
 * {@link CannonNet43}.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class CannonServer43 {
    private CannonServer43() {
    }

    /** Sentinel tick long before any real game time. */
    static final long OLD = -1_000_000L;

    /** Persistent-data key of the selected weapon. */
    static final String KEY = "sr_irm43_heavy";
    /** Ticks between two damage pulses of a burst. */
    static final int PULSE_T = 4;
    /** Ticks without a client heartbeat before a burst stops (0.5 s). */
    static final int BEAT_LOST = 10;
    /** Refusal code sent when another fire path is active. */
    static final int DENY_FIRING = 4;

    /**
     * Per-player state, kept in STATES by UUID. An arm mask of 3 means both arms.
     */
    static final class St {
        boolean fin, claw;
        /* forming */
        boolean on; long at = OLD; boolean fast;
        /** 0 idle, 1 charging, 2 firing. */
        int fire; long fireAt = OLD;
        /** Last client heartbeat tick of the current charge or burst. */
        long beat;
        /** Tick of the next pulse of the current burst. */
        long nextPulse;
        /** Pulses delivered by the current burst. */
        int pulses;
        /** 0..1 barrel heat. */
        float heat;
        long coolUntil = OLD;
        /** Entity id to tick of its last pulse hit, used by the release launch. */
        final java.util.Map<Integer, Long> recent = new java.util.HashMap<>();
        /** Plasma bolts of this shooter still in flight. */
        final java.util.List<Bolt> bolts = new java.util.ArrayList<>();
        long nextBolt = OLD;
        /* sync bookkeeping */
        boolean sent; int sentFlags; long sentAt, sentFireAt, sentCool; int sentFire;
        long selfAt = OLD; float sentEnergy = -1f, sentHeat = -1f; long sentSelfCool = OLD;
        /** Last engaged arm mask (pose). */
        int arms = 3;
    }

    /**
     * A claw plasma bolt in flight: lands at tick {@code due} at the aim-resolved point {@code at}.
     * {@code body} is the struck entity id or -1, {@code block} the struck block or null.
     */
    record Bolt(long due, Vec3 at, int body, BlockPos block, Vec3 dir) {
    }

    /**
     * Entries are created by state and removed on logout, on server stop, or at the tick once the
     * player has left the player list.
     */
    static final java.util.Map<UUID, St> STATES = new java.util.HashMap<>();
    private static final ThreadLocal<Final> FINAL = new ThreadLocal<>();

    public static long selects, forms, melts, charges, fires, bursts, overheats, pulses, hits, pveHits, pvpHits, launches,
            denied, arrayMelts, cycleMelts, cycleDenied, bossLimited, blocksBroken, bolts, boltsLanded, boltHits;

    /** Last claw bolt: side, impact point, target and flight ticks (QA). */
    public static String lastBolt = "";

    /** Arm-mask changes picked up by the state sync. */
    public static long handSwitches;
    /** Amounts of the last landed hit. */
    public static float lastPve, lastPvp;
    /** Final amount the damage handler saw for the last cannon hit. */
    public static float lastFinal;
    /** Targets processed by the most recent pulse. */
    public static int lastTargets;
    /** Pulse count and tick span of the last finished burst. */
    public static int lastBurstPulses, lastBurstTicks;
    /** Last refusal reason (QA). */
    public static String lastDenied = "";
    /** Last pulse impact: point and struck entity or "block". */
    public static String lastImpact = "";
    /** Last launch: target and resulting velocity. */
    public static String lastLaunch = "";

    /** Rolling trace of the damage path's decisions, capped to its last part. */
    public static String hurtTrace = "";

    static void trace(String s) {
        // Only the last 360 characters are kept before appending, so the trace stays under 360
        // characters plus one entry.
        String t = hurtTrace.length() > 360 ? hurtTrace.substring(hurtTrace.length() - 360) : hurtTrace;
        hurtTrace = t + s + "; ";
    }

    /** Pulse damage multiplier of the claw blasters. */
    static final float CLAW_BEAM_K = 1.25f;

    /* claw plasma bolt: fixed energy and heat per shot, splash around the impact */
    static final float BOLT_ENERGY = 3.0f;
    static final float BOLT_HEAT = 0.18f;
    static final float BOLT_PVE = 12.0f, BOLT_PVP = 1.5f;
    static final float BOLT_SPLASH_K = 0.55f;
    static final double BOLT_RADIUS = 0.6, BOLT_SPLASH = 2.6, BOLT_PUSH = 1.25, BOLT_LIFT = 0.42;
    /** Pulse push multiplier of the claw blasters. */
    static final double CLAW_PUSH_K = 1.8;

    /**
     * The damage source of a cannon hit: the claw type while the claw is selected, falling back to the
     * cannon type if the claw type is missing from the registry.
     */
    static DamageSource source(ServerPlayer caster) {
        // The damage type is looked up anew for each hit; if the claw type fails, the cannon type
        // is used.
        St s = STATES.get(caster.m_20148_());
        boolean claw = s != null && s.claw;
        try {
            return new DamageSource(caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(claw ? IronManCannon43.DAMAGE_CLAW : IronManCannon43.DAMAGE), caster);
        } catch (RuntimeException missing) {
            return new DamageSource(caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(IronManCannon43.DAMAGE), caster);
        }
    }

    record Final(LivingEntity target, DamageSource source, float amount) {
    }

    /* ================= selection + forming ================= */

    /** "ARRAY" when the array is selected, otherwise "FIN". */
    static String selected(Player p) {
        String w = weapon(p);
        // The claw also reports "FIN" here; only the array reports "ARRAY".
        return "ARRAY".equals(w) ? "ARRAY" : "FIN";
    }

    /** The selected weapon: from the live state if present, else from the stored key. */
    static String weapon(Player p) {
        St s = STATES.get(p.m_20148_());
        if (s != null) {
            return s.claw ? "CLAW" : (s.fin ? "FIN" : "ARRAY");
        }
        String k = p.getPersistentData().m_128461_(KEY);
        return "CLAW".equals(k) ? "CLAW" : ("FIN".equals(k) ? "FIN" : "ARRAY");
    }

    /** Whether the cannon owns the fire input: formed, firing, or an armed cluster cannon. */
    static boolean takesFire(Player p) {
        St s = STATES.get(p.m_20148_());
        // An armed cluster cannon takes the input even before it is formed, since a charge forms
        // it.
        return s != null && (s.on || s.fire != 0 || (s.fin && IronManCannon43.armed(p)));
    }

    /** The arms are in use: a charge or burst, or a formed claw. */
    static boolean armsBusy(Player p) {
        St s = STATES.get(p.m_20148_());
        return s != null && (s.fire != 0 || (s.claw && s.on));
    }

    /** Any fire path is in motion - a charge or burst, a bolt in flight, or a recent bolt shot. */
    static boolean firing(Player p) {
        St s = STATES.get(p.m_20148_());
        if (s == null) {
            return false;
        }
        long now = p.m_9236_().m_46467_();
        // nextBolt is the shot tick plus 5, so this holds for 10 ticks after a bolt shot. While
        // nextBolt is OLD the difference is about a million, so a player who never shot is not
        // held.
        return s.fire != 0 || !s.bolts.isEmpty() || now - (s.nextBolt - 5L) < 10L;
    }

    /** Whether a charge or burst holds the pose on the ground. */
    static boolean holdsPose(Player p) {
        St s = STATES.get(p.m_20148_());
        return s != null && s.fire != 0 && p.m_20096_();
    }

    /** The lifted arms as a hand mask for the pose, only while firing or a claw is formed. */
    static int armsMask(Player p) {
        St s = STATES.get(p.m_20148_());
        return s != null && (s.fire != 0 || (s.claw && s.on)) ? (s.arms & 3) : 0;
    }

    /** Forming completes 20 (claw) or 26 (cluster) ticks after the raise, counted one tick early. */
    static boolean formed(St s, long now) {
        // For example, a claw raised at tick 100 counts as formed from tick 119, and a cluster
        // cannon from tick 125.
        return s.on && (now >= s.at + (s.claw ? 20 : 26) - 1);
    }

    static int burstTicks() {
        // The minimum of 10 ticks also keeps the release threshold 1 - 3/burstTicks at 0.7 or
        // above.
        return Math.max(10, Math.round(CannonConfig43.maxBurstSeconds() * 20f));
    }

    static int coolTicks() {
        // The floor of 1 keeps the heat formulas in tick from dividing by zero.
        return Math.max(1, Math.round(CannonConfig43.cooldownSeconds() * 20f));
    }

    /**
     * Entry point for client actions: 1 select, 2 form/melt, 3 charge or heartbeat, 4 heartbeat,
     * 5 release, 6 claw bolt.
     */
    public static void act(ServerPlayer p, int action, int arg) {
        if (p == null) {
            return;
        }
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        boolean armed = IronManCannon43.armed(p) && !p.m_5803_();
        /* a fresh raise or charge needs the suit pieces it uses */
        if (armed && ours(s) && s.fire == 0 && ((action == 2 && arg != 0 && !s.on)
                || action == 3)) {
            boolean ok;
            if (s.claw) {
                // For the claw, any engaged arm carrying its hand pieces is enough; zoneOk is
                // consulted only when none does.
                ok = clawArms(p) != 0 || IronManCannon43.zoneOk(p, IronManCannon43.handPieces(arms(p)),
                        "claw blasters");
            } else {
                ok = IronManCannon43.zoneOk(p, 0x2 | (action == 3 ? IronManCannon43.handPieces(arms(p)) : 0),
                        "cluster cannon");
            }
            if (!ok) {
                armed = false;
            }
        }
        switch (action) {
            case 1 -> {
                boolean fin = arg == 1, claw = arg == 2;
                /* a weapon swap is refused while another fire path is active */
                if ((fin != s.fin || claw != s.claw) && IronManCannon43.othersFiring(p, 0)) {
                    IronManCannon43.firingRefusals++;
                    deny(p, DENY_FIRING, "firing");
                    sync(p, s, true);
                    return;
                }
                if (fin != s.fin || claw != s.claw) {
                    // An active form or burst melts with the fast fade before the selection
                    // changes, so the new weapon always starts unformed.
                    if (s.on || s.fire != 0) {
                        s.fire = 0;
                        s.recent.clear();
                        melt(s, now, true);
                    }
                    s.fin = fin;
                    s.claw = claw;
                    p.getPersistentData().m_128359_(KEY, claw ? "CLAW" : (fin ? "FIN" : "ARRAY"));
                    selects++;
                    if (fin || claw) {
                        /* selecting the cannon melts the array */
                        meltArray(p);
                    }
                }
                sync(p, s, true);
            }
            case 2 -> {
                // Only a real change of forming state is handled. Raising when already formed, or
                // melting when unformed, does nothing but still syncs.
                if (armed && ours(s) && ((arg != 0) != s.on) && s.fire == 0) {
                    if (arg != 0) {
                        /* a cooling cluster cannon cannot be re-formed */
                        if (cycles(s) && now < s.coolUntil) {
                            deny(p, 2, "cooling");
                            cycleDenied++;
                        } else if (IronManCannon43.othersFiring(p, 0)) {
                            IronManCannon43.firingRefusals++;
                            deny(p, DENY_FIRING, "firing");
                        } else if (spend(p, CannonConfig43.formEnergy())) {
                            s.on = true;
                            s.at = now;
                            s.fast = false;
                            forms++;
                        } else {
                            deny(p, 1, "energy");
                        }
                    } else {
                        melt(s, now, false);
                    }
                }
                sync(p, s, true);
            }
            case 3 -> {
                if (armed && ours(s)) {
                    /* while charging or firing, a start is a heartbeat, not a new shot */
                    if (s.fire != 0) {
                        s.beat = now;
                    } else if (s.claw && !formed(s, now)) {
                        deny(p, 3, "not formed");
                    } else if (s.claw && IronManCannon43.othersFiring(p, 12)) {
                        IronManCannon43.firingRefusals++;
                        deny(p, DENY_FIRING, "firing");
                    } else if (!s.claw && IronManCannon43.othersFiring(p, 8)) {
                        IronManCannon43.firingRefusals++;
                        deny(p, DENY_FIRING, "firing");
                    } else if (now < s.coolUntil) {
                        deny(p, 2, "cooling");
                    } else if (Energy26.energy(p) < 1f + (s.on ? 0f : CannonConfig43.formEnergy())) {
                        deny(p, 1, "energy");
                    } else {
                        /* an unformed cannon forms in the same action, paying the raise cost */
                        if (!s.on) {
                            spend(p, CannonConfig43.formEnergy());
                            s.on = true;
                            s.at = now;
                            s.fast = false;
                            forms++;
                        }
                        s.fire = 1;
                        s.fireAt = now;
                        s.beat = now;
                        s.pulses = 0;
                        s.recent.clear();
                        charges++;
                    }
                }
                sync(p, s, true);
            }
            case 4 -> {
                /* heartbeat, accepted only while charging or firing */
                if (s.fire != 0) {
                    s.beat = now;
                }
            }
            case 5 -> {
                if (s.fire != 0) {
                    // With 60 burst ticks the threshold is 1 - 3/60 = 0.95. A release within the
                    // last three heat steps before the ceiling counts as an overheat and gets the
                    // full cooldown.
                    if (s.fire == 2 && s.heat >= 1f - 3f / burstTicks()) {
                        /* a release at the heat ceiling overheats instead of stopping cleanly */
                        overheat(p, s, now);
                    } else {
                        stop(p, s, now);
                    }
                }
            }
            case 6 -> {
                if (armed && ours(s) && s.claw && s.fire == 0) {
                    if (!formed(s, now)) {
                        deny(p, 3, "not formed");
                    } else if (IronManCannon43.othersFiring(p, 12)) {
                        IronManCannon43.firingRefusals++;
                        deny(p, DENY_FIRING, "firing");
                    } else if (now < s.coolUntil) {
                        deny(p, 2, "cooling");
                    } else if (now >= s.nextBolt) {
                        if (spend(p, BOLT_ENERGY)) {
                            // arg 1 picks side 1; any other value picks side 0.
                            bolt(p, s, now, arg == 1 ? 1 : 0);
                        } else {
                            deny(p, 1, "energy");
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    static void deny(ServerPlayer p, int what, String why) {
        denied++;
        lastDenied = why;
        CannonNet43.to(p, CannonNet43.Fx.simple(3, p.m_19879_(), what));
    }

    /** Spends the cost if the player can afford it; never leaves a negative balance. */
    static boolean spend(ServerPlayer p, float cost) {
        // A zero or negative cost is free and does not read the balance.
        if (cost <= 0f) {
            return true;
        }
        float e = Energy26.energy(p);
        if (e < cost) {
            return false;
        }
        Energy26.setEnergy(p, e - cost);
        return true;
    }

    /** Melts a formed cannon; {@code fast} marks an aborted, faster fade. */
    static void melt(St s, long now, boolean fast) {
        // Melting an unformed cannon changes nothing, so repeated melts keep the first melt tick
        // and are counted once.
        if (s.on) {
            s.on = false;
            s.at = now;
            s.fast = fast;
            melts++;
        }
    }

    /** Reflective hook into WeaponsServer43 to melt the array. */
    private static Method arrayAct;
    private static boolean arrayLooked;

    static void meltArray(ServerPlayer p) {
        // The flag is set before the lookup, so a failed lookup is never retried.
        if (!arrayLooked) {
            arrayLooked = true;
            try {
                arrayAct = Class.forName("dev.brivilia.ironman43.weapons.WeaponsServer43")
                        .getMethod("act", ServerPlayer.class, int.class, int.class);
            } catch (Throwable t) {
                arrayAct = null;
            }
        }
        Method m = arrayAct;
        if (m == null) {
            return;
        }
        try {
            m.invoke(null, p, 2, 0);
            arrayMelts++;
        } catch (Throwable ignored) {
            /* the array absent or throwing never blocks the cannon */
        }
    }

    static void stop(ServerPlayer p, St s, long now) {
        // Only a burst that reached firing launches and is counted; a stop during the charge just
        // clears it.
        boolean fired = s.fire == 2;
        if (fired) {
            launch(p, s, now);
            lastBurstPulses = s.pulses;
            lastBurstTicks = (int) (now - s.fireAt);
            bursts++;
        }
        s.fire = 0;
        s.recent.clear();
        /* a fired cluster burst melts the cannon and never shortens a longer cooldown */
        if (fired && cycles(s)) {
            melt(s, now, false);
            // max keeps any longer cooldown that overheat has already set.
            s.coolUntil = Math.max(s.coolUntil, now + coolTicks());
            cycleMelts++;
        }
        sync(p, s, true);
    }

    /** Only the cluster cannon melts and cools after each fired burst. */
    static boolean cycles(St s) {
        return s.fin && !s.claw;
    }

    /** Full heat, a full cooldown, and the burst ends. */
    static void overheat(ServerPlayer p, St s, long now) {
        s.heat = 1f;
        // Set before stop, whose max keeps this value.
        s.coolUntil = now + coolTicks();
        overheats++;
        stop(p, s, now);
    }

    static void burstTick(ServerPlayer p, St s, long now) {
        /* the charge window ends into the real burst */
        if (s.fire == 1 && now >= IronManCannon43.chargeStart(s.claw, s.at, s.fireAt) + 10.0) {
            s.fire = 2;
            s.fireAt = now;
            s.nextPulse = now;
            s.pulses = 0;
            fires++;
            sync(p, s, true);
        }
        /* a lost client heartbeat ends the charge or burst */
        if (s.fire != 0 && now - s.beat > BEAT_LOST) {
            stop(p, s, now);
            return;
        }
        if (s.fire != 2) {
            return;
        }
        // The drain per tick is a twentieth of the per-second cost; for example, 10 per second
        // takes 0.5 each tick. A drain that would reach zero or below leaves energy at exactly 0
        // and ends the burst with an energy refusal.
        float e = Energy26.energy(p) - CannonConfig43.energyPerSecond() / 20f;
        if (e <= 0f) {
            Energy26.setEnergy(p, 0f);
            deny(p, 1, "energy");
            stop(p, s, now);
            return;
        }
        Energy26.setEnergy(p, e);
        // Heat reaches 1 after burstTicks firing ticks; for example, 3 s gives 60 ticks at 1/60
        // each. The overheat check comes before the pulse, so the overheating tick delivers no
        // pulse.
        s.heat += 1f / burstTicks();
        if (s.heat >= 1f) {
            overheat(p, s, now);
            return;
        }
        if (!s.claw) {
            BeamClash43.fire(p, 1, CannonConfig43.range());
        }
        if (now >= s.nextPulse) {
            s.nextPulse = now + PULSE_T;
            pulse(p, s, now);
        }
    }

    /* ================= pulse ================= */

    /**
     * One pulse: server-side beam probe, splash around the impact, damage and push on valid living
     * targets up to the per-pulse cap, and an optional block break every second pulse.
     */
    static void pulse(ServerPlayer p, St s, long now) {
        pulses++;
        s.pulses++;
        Vec3 look = p.m_20252_(1f);
        LivingEntity[] first = new LivingEntity[1];
        BlockHitResult[] block = new BlockHitResult[1];
        Vec3 impact = IronManCannon43.shot(p, 1f, CannonConfig43.range(),
                CannonConfig43.beamRadius(), e -> valid(p, e), first, block);
        lastImpact = String.format("%.2f %.2f %.2f %s", impact.f_82479_, impact.f_82480_, impact.f_82481_,
                first[0] == null ? "block" : first[0].m_7755_().getString());
        /* the directly struck entity first, then the splash sorted by distance to the impact */
        java.util.List<LivingEntity> targets = new java.util.ArrayList<>();
        if (first[0] != null) {
            targets.add(first[0]);
        }
        double r = CannonConfig43.splashRadius();
        if (r > 0) {
            java.util.List<LivingEntity> near = p.m_9236_().m_6443_(LivingEntity.class,
                    new AABB(impact, impact).m_82400_(r + 1), e -> valid(p, e) && !targets.contains(e)
                            && e.m_20191_().m_82400_(r).m_82390_(impact));
            near.sort(Comparator.comparingDouble(e -> e.m_20238_(impact)));
            targets.addAll(near);
        }
        int max = CannonConfig43.maxTargets();
        /* per-second damage split over the 5 pulses of a second */
        float k = 0.2f * (s.claw ? CLAW_BEAM_K : 1f);
        float pve = CannonConfig43.damagePerSecond() * k, pvp = CannonConfig43.pvpPerSecond() * k;
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        /* claw blasters push harder than the cluster cannon */
        Vec3 push = flat.m_82556_() < 1e-6 ? Vec3.f_82478_
                : flat.m_82541_().m_82490_(CannonConfig43.pulsePush() * (s.claw ? CLAW_PUSH_K : 1f));
        double lift = CannonConfig43.pulseLift();
        int n = 0;
        for (LivingEntity t : targets) {
            if (n >= max) {
                break;
            }
            if (hurt(p, t, pve, pvp, push, lift, s.claw ? "claw-blaster" : "fin-cannon")) {
                s.recent.put(t.m_19879_(), now);
                Vec3 at = t.m_20191_().m_82399_();
                CannonNet43.all(p, new CannonNet43.Fx((byte) 1, p.m_19879_(),
                        (byte) (t == first[0] ? 1 : 0), (float) at.f_82479_, (float) at.f_82480_,
                        (float) at.f_82481_, t.m_19879_()));
            }
            // n also counts refused targets, so a refused hit still uses one slot of the per-pulse
            // cap.
            n++;
        }
        lastTargets = n;
        /* optional block breaking at the impact cell, on every second pulse */
        if (first[0] == null && block[0] != null && CannonConfig43.breaksBlocks() && s.pulses % 2 == 0
                && p.m_9236_() instanceof ServerLevel level) {
            breakBlock(p, level, block[0].m_82425_());
        }
    }

    /**
     * Fires one claw plasma bolt: resolves the aim on the server, schedules its landing after a
     * distance-scaled delay and adds heat.
     */
    static void bolt(ServerPlayer p, St s, long now, int side) {
        LivingEntity[] first = new LivingEntity[1];
        BlockHitResult[] block = new BlockHitResult[1];
        Vec3 at = IronManCannon43.shot(p, 1f, CannonConfig43.range(), BOLT_RADIUS,
                e -> valid(p, e), first, block);
        /* flight time at 3 blocks per tick, at least 1 tick */
        Vec3 eye = p.m_20299_(1f);
        double dist = eye.m_82554_(at);
        Vec3 dir = dist < 1e-3 ? p.m_20252_(1f) : at.m_82546_(eye).m_82490_(1.0 / dist);
        // For example, a point 30 blocks away lands 10 ticks later. At 1 block the delay rounds to
        // 0 and is raised to 1, so a bolt never lands in the tick it was fired.
        long due = now + Math.max(1L, Math.round(dist / 3.0));
        s.bolts.add(new Bolt(due, at, first[0] == null ? -1 : first[0].m_19879_(),
                block[0] == null ? null : block[0].m_82425_(), dir));
        // Bolts are spaced at least 5 ticks apart; act drops an early request without sending a
        // refusal.
        s.nextBolt = now + 5L;
        // From cold, six bolts reach the cap (6 * 0.18 = 1.08, clamped to 1) and overheat, less
        // any bleed between shots. The bolt just queued still lands.
        s.heat = Math.min(1f, s.heat + BOLT_HEAT);
        if (s.heat >= 1f) {
            overheat(p, s, now);
        }
        bolts++;
        lastBolt = String.format("side %d to %.2f %.2f %.2f %s in %d ticks", side, at.f_82479_,
                at.f_82480_, at.f_82481_, first[0] == null ? "block" : first[0].m_7755_().getString(),
                due - now);
        CannonNet43.all(p, new CannonNet43.Fx((byte) 4, p.m_19879_(),
                (byte) side, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_,
                first[0] == null ? -1 : first[0].m_19879_()));
    }

    /**
     * A bolt lands: the struck entity (if still valid and near the impact) takes the full hit, the
     * others in the splash take a reduced one; with no entity struck it may break the struck block.
     */
    static void land(ServerPlayer p, St s, Bolt b, long now) {
        boltsLanded++;
        Vec3 at = b.at();
        java.util.List<LivingEntity> targets = new java.util.ArrayList<>();
        Entity e = b.body() < 0 ? null : p.m_9236_().m_6815_(b.body());
        // The struck body must still be valid, and its box grown by 2.1 must still contain the aim
        // point. Otherwise the bolt lands at the aim point with splash only. When the body
        // qualifies, the splash centre moves to the centre of its box.
        LivingEntity first = e instanceof LivingEntity le && valid(p, le)
                && le.m_20191_().m_82400_(2.1).m_82390_(at) ? le : null;
        if (first != null) {
            targets.add(first);
            at = first.m_20191_().m_82399_();
        }
        Vec3 c = at;
        java.util.List<LivingEntity> near = p.m_9236_().m_6443_(LivingEntity.class,
                        new AABB(c, c).m_82400_(BOLT_SPLASH + 1),
                        x -> valid(p, x) && !targets.contains(x) && x.m_20191_().m_82400_(BOLT_SPLASH).m_82390_(c));
        near.sort(Comparator.comparingDouble(x -> x.m_20238_(c)));
        targets.addAll(near);
        int n = 0;
        for (LivingEntity t : targets) {
            if (n >= CannonConfig43.maxTargets()) {
                break;
            }
            boolean main = t == first;
            /* the struck body is pushed along the bolt, the splash away from the impact */
            Vec3 away = t.m_20191_().m_82399_().m_82546_(c);
            // A splash target almost at the centre has no usable away direction, so it is pushed
            // along the bolt like the struck body.
            Vec3 flat = (main || away.m_165925_() < 1e-4) ? new Vec3(b.dir().f_82479_, 0, b.dir().f_82481_)
                    : new Vec3(away.f_82479_, 0, away.f_82481_);
            Vec3 push = flat.m_82556_() < 1e-6 ? Vec3.f_82478_
                    : flat.m_82541_().m_82490_(BOLT_PUSH * (main ? 1.0 : 0.75));
            float k = main ? 1f : BOLT_SPLASH_K;
            if (hurt(p, t, BOLT_PVE * k, BOLT_PVP * k, push, BOLT_LIFT, "claw-plasma")) {
                boltHits++;
                Vec3 h = t.m_20191_().m_82399_();
                CannonNet43.all(p, new CannonNet43.Fx((byte) 1, p.m_19879_(),
                        (byte) (main ? 1 : 0), (float) h.f_82479_, (float) h.f_82480_,
                        (float) h.f_82481_, t.m_19879_()));
            }
            n++;
        }
        if (first == null && b.block() != null && CannonConfig43.breaksBlocks()
                && p.m_9236_() instanceof ServerLevel level) {
            breakBlock(p, level, b.block());
        }
    }

    /**
     * Breaks one block if it is not air, has hardness between 0 and 3, mob griefing is allowed and no
     * listener cancels the break event; drops are kept.
     */
    static void breakBlock(ServerPlayer p, ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        float hardness = state.m_60800_(level, pos);
        if (state.m_60795_() || hardness < 0 || hardness > 3 || !level.m_46469_().m_46207_(GameRules.f_46132_)) {
            return;
        }
        /* protection mods veto through the break event */
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p))) {
            return;
        }
        level.m_46953_(pos, true, p);
        blocksBroken++;
    }

    /**
     * Release launch: every entity the burst hit within the last 12 ticks is thrown forward and up,
     * scaled down by its knockback resistance.
     */
    static void launch(ServerPlayer p, St s, long now) {
        Vec3 look = p.m_20252_(1f);
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (flat.m_82556_() < 1e-6) {
            return;
        }
        flat = flat.m_82541_();
        java.util.Iterator<java.util.Map.Entry<Integer, Long>> it = s.recent.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            // Every entry is removed whether or not it launches, so the map is empty after a
            // release. The 12-tick window covers the last three 4-tick pulses.
            it.remove();
            if (now - en.getValue() > 12L) {
                continue;
            }
            Entity e = p.m_9236_().m_6815_(en.getKey());
            if (e instanceof LivingEntity t && t.m_6084_()) {
                double resist = t.m_21133_(Attributes.f_22278_);
                // The floor is 0.15. A resistance of 0.5 gives k = 0.65 and 1.0 gives 0.3; the
                // floor only takes over above about 1.21.
                double k = Math.max(0.15, 1.0 - resist * 0.7);
                t.m_20256_(t.m_20184_().m_82549_(flat.m_82490_(CannonConfig43.launchForward() * k))
                        .m_82520_(0.0, CannonConfig43.launchLift() * k, 0.0));
                t.f_19864_ = true;
                t.f_19812_ = true;
                launches++;
                Vec3 v = t.m_20184_();
                lastLaunch = String.format("%s v %.2f %.2f %.2f", t.m_7755_().getString(), v.f_82479_, v.f_82480_,
                        v.f_82481_);
                Vec3 at = t.m_20191_().m_82399_();
                CannonNet43.all(p, new CannonNet43.Fx((byte) 2, p.m_19879_(),
                        (byte) 0, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_, t.m_19879_()));
            }
        }
    }

    /* ================= damage path ================= */

    /** PVP rule: the balance layer decides, else a player with a deployed suit counts as PVP. */
    public static boolean pvpTarget(LivingEntity t) {
        try {
            // A false from the balance layer does not exclude the target; the suit check can still
            // make it PVP.
            if (Balance42.pvpTarget(t)) {
                return true;
            }
        } catch (Throwable ignored) {
            /* a missing or throwing balance layer falls back to the suit check */
        }
        return t instanceof Player pl && IronMan43.deployed(pl);
    }

    /**
     * Target guard: a living entity other than the shooter, alive, not removed, not an armor stand,
     * not a creative or spectator player, and allowed by the combat profile (or, if that throws, not
     * an ally).
     */
    static boolean valid(ServerPlayer caster, Entity e) {
        if (!(e instanceof LivingEntity t) || e == caster || !t.m_6084_() || t.m_213877_()
                || t instanceof ArmorStand) {
            return false;
        }
        if (t instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) {
            return false;
        }
        try {
            return CombatProfile27.allowed(caster, t);
        } catch (RuntimeException ex) {
            // Used only when the combat profile throws; in that case an ally is not a valid
            // target.
            return !caster.m_7307_(t);
        }
    }

    /**
     * Applies one cannon hit. PVP targets take the PVP amount, pinned through {@link #FINAL} and
     * reported to the balance layer; other targets go through {@code Pvp26.hurtBalanced}. Push and
     * lift are applied only when the hit landed, scaled by knockback resistance.
     */
    public static boolean hurt(ServerPlayer caster, LivingEntity t, float pve, float pvp, Vec3 push, double lift, String kind) {
        if (!valid(caster, t)) {
            trace(t.m_7755_().getString() + " not a valid target");
            return false;
        }
        boolean vs = pvpTarget(t);
        float amount = vs ? pvp : pve;
        // The negated test also rejects NaN, because every comparison with NaN is false. A zero or
        // negative amount is no hit, so no push follows.
        if (!(amount > 0f)) { return false; }
        float hpBefore = t.m_21223_();
        DamageSource src = source(caster);
        Vec3 before = t.m_20184_();
        boolean ground = t.m_20096_();
        t.f_19802_ = 0;
        boolean hurt;
        if (vs) {
            // The pin exists only around the damage call and is cleared in finally, so a call that
            // throws never leaves a stale pin for a later hit on this thread.
            FINAL.set(new Final(t, src, pvp));
            try {
                hurt = t.m_6469_(src, pvp);
            } finally {
                FINAL.remove();
            }
            if (hurt) {
                pvpHits++;
                try {
                    Balance42.note(kind, pvp, true);
                } catch (Throwable ignored) {
                }
            }
        } else {
            hurt = Pvp26.hurtBalanced(t, src, pve, pvp, kind);
            if (hurt) {
                pveHits++;
            }
        }
        trace(String.format("%s %s %.2f %s hp %.1f->%.1f", t.m_7755_().getString(),
                vs ? "pvp" : "pve", amount, hurt ? "hit" : "refused", hpBefore, t.m_21223_()));
        if (!hurt) {
            return false;
        }
        hits++;
        lastPve = pve;
        lastPvp = pvp;
        double kb = Math.max(0.0, 1.0 - t.m_21133_(Attributes.f_22278_) * 0.7);
        // Velocity is rebuilt from the value read before the hit, so anything the damage call did
        // to the target's motion is replaced by that value plus the scaled push. With knockback
        // resistance 1.0, kb = max(0, 1 - 0.7) = 0.3, so 30% of push and lift remain. There is no
        // floor here, unlike the release launch.
        Vec3 v = push == null ? before : before.m_82549_(push.m_82490_(kb));
        // Lift applies only to targets that were on the ground before the hit. It raises the
        // vertical speed to lift * kb rather than adding to it, so repeated pulses do not stack
        // height.
        if (ground && lift > 0 && v.f_82480_ < lift * kb) {
            v = new Vec3(v.f_82479_, lift * kb, v.f_82481_);
        }
        t.m_20256_(v);
        t.f_19864_ = true;
        t.f_19812_ = true;
        return true;
    }

    /**
     * Last in the damage pipeline: restores the exact amount of a pinned PVP hit, and records the
     * final amount of any cannon hit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ironmanCannonFinal(LivingDamageEvent e) {
        // The pinned amount is put back only when both the target and the source are the same
        // objects that hurt stored. hurt builds one source per hit and passes that same object to
        // the damage call, so the identity check holds. This is the lowest-priority listener, so a
        // pinned PVP hit always ends at its pinned amount.
        Final fin = FINAL.get();
        if (fin != null && fin.target() == e.getEntity() && fin.source() == e.getSource()) {
            e.setAmount(fin.amount());
            lastFinal = fin.amount();
        } else if (e.getSource().m_276093_(IronManCannon43.DAMAGE)
                || e.getSource().m_276093_(IronManCannon43.DAMAGE_CLAW)) {
            lastFinal = e.getAmount();
        }
    }

    /** Limits cannon damage against bosses through the balance layer. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanCannonBoss(LivingDamageEvent e) {
        LivingEntity t = e.getEntity();
        if (t.m_9236_().f_46443_ || e.getAmount() <= 0f) {
            return;
        }
        if (!(e.getSource().m_276093_(IronManCannon43.DAMAGE)
                || e.getSource().m_276093_(IronManCannon43.DAMAGE_CLAW))) {
            return;
        }
        if (!(e.getSource().m_7639_() instanceof ServerPlayer attacker)) {
            return;
        }
        try {
            if (Balance42.boss(t)) {
                float before = e.getAmount();
                float after = Balance42.limitBoss(t, attacker, before);
                if (after < before) {
                    e.setAmount(after);
                    bossLimited++;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /* ================= server tick ================= */

    @SubscribeEvent
    public static void ironmanCannonTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || STATES.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        java.util.Iterator<java.util.Map.Entry<UUID, St>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            // States of players no longer on the player list are dropped here as well as on
            // logout.
            ServerPlayer p = server.m_6846_().m_11259_(en.getKey());
            if (p == null) {
                it.remove();
                continue;
            }
            tick(p, en.getValue(), p.m_9236_().m_46467_());
        }
    }

    static void tick(ServerPlayer p, St s, long now) {
        /* land due bolts, removed before landing */
        java.util.Iterator<Bolt> bi = s.bolts.iterator();
        while (bi.hasNext()) {
            Bolt b = bi.next();
            if (now >= b.due()) {
                bi.remove();
                land(p, s, b, now);
            }
        }
        boolean armed = IronManCannon43.armed(p) && !p.m_5803_();
        if (!armed && (s.on || s.fire != 0)) {
            /* disarmed: drop the charge or burst and melt; the selection survives */
            s.fire = 0;
            s.recent.clear();
            melt(s, now, true);
        } else if (ours(s) && (s.on || s.fire != 0)) {
            /* the required suit pieces are gone: stop firing and melt, no cooldown */
            if (s.claw ? clawArms(p) == 0 : !IronManCannon43.has(p, 0x2)) {
                s.fire = 0;
                s.recent.clear();
                melt(s, now, true);
                IronManCannon43.zoneMelts++;
                sync(p, s, true);
            } else if (s.fin && s.fire != 0) {
                /* a cluster burst also needs the pieces of the hands it uses */
                if (!IronManCannon43.has(p, IronManCannon43.handPieces((s.arms & 3) != 0 ? s.arms & 3 : 3))) {
                    stop(p, s, now);
                    IronManCannon43.zoneMelts++;
                }
            }
        }
        burstTick(p, s, now);
        /* heat bleeds outside a burst; while cooling it follows the remaining cooldown fraction */
        if (s.fire != 2 && s.heat > 0f) {
            if (now < s.coolUntil) {
                // While cooling, heat is capped at the remaining fraction; for example, 10 of 40
                // ticks left caps it at 0.25. After cooling, heat drops by 1/coolTicks per tick,
                // so full heat clears in one cooldown length.
                s.heat = Math.min(s.heat, (float) (s.coolUntil - now) / coolTicks());
            } else {
                s.heat = Math.max(0f, s.heat - 1f / coolTicks());
            }
        }
        sync(p, s, false);
        if (armed && ours(s)) {
            self(p, s, now, false);
        }
    }

    /* ================= state sync ================= */

    static int flags(St s) {
        // Bits: 1 fin, 2 formed, 4 fast melt, 8 claw. Mask 3 adds nothing, mask 1 adds 0x10 and
        // mask 2 adds 0x30. The highest value, 0x3F, fits the byte it is sent as.
        return (s.fin ? 1 : 0) | (s.claw ? 8 : 0)
                | (s.on ? 2 : 0) | (s.fast ? 4 : 0)
                /* bit4: not both arms; bit5: the arm mask is 0x2 */
                | (s.arms == 0x3 ? 0 : (0x10 | (s.arms == 0x2 ? 0x20 : 0)));
    }

    /* reflective lookups of the shield bridge and the repulsor hand, resolved once */
    private static Method twoHandsM, leftHandM;
    private static boolean handsLooked;

    /** Engaged arm mask: both arms, or the one hand not carrying a raised shield. */
    static int arms(ServerPlayer p) {
        if (!handsLooked) {
            handsLooked = true;
            try {
                twoHandsM = Class.forName("dev.brivilia.ironman43.weapons.ShieldBridge43")
                        .getMethod("twoHands", Player.class);
            } catch (Throwable t) {
                twoHandsM = null;
            }
            try {
                leftHandM = Class.forName("dev.brivilia.ironman43.skill.Repulsor43")
                        .getMethod("leftHand", Player.class);
            } catch (Throwable t) {
                leftHandM = null;
            }
        }
        boolean two = true;
        if (twoHandsM != null) {
            try {
                two = !Boolean.FALSE.equals(twoHandsM.invoke(null, p));
            } catch (Throwable ignored) {
                /* a failing probe keeps the two-handed default */
            }
        }
        int shield = shieldHand(p);
        if (two) {
            /* a raised shield leaves only the other hand */
            return shield < 0 ? 0x3 : (1 << (1 - shield));
        }
        int side = p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
        if (leftHandM != null) {
            try {
                side = Boolean.TRUE.equals(leftHandM.invoke(null, p)) ? 1 : 0;
            } catch (Throwable ignored) {
                /* a failing probe keeps the main-arm side */
            }
        }
        /* the weapon hand moves to the other side when the shield is on it */
        return 1 << (side == shield ? (1 - side) : side);
    }

    /** Hand holding a raised shield (0 or 1), or -1, via the shield bridge looked up reflectively. */
    private static Method shieldUpM, shieldHandM;
    private static boolean shieldLooked;

    static int shieldHand(ServerPlayer p) {
        if (!shieldLooked) {
            shieldLooked = true;
            try {
                Class<?> c = Class.forName("dev.brivilia.ironman43.weapons.ShieldBridge43");
                shieldUpM = c.getMethod("serverUp", Player.class);
                shieldHandM = c.getMethod("shieldHand", Player.class);
            } catch (Throwable t) {
                shieldUpM = null;
            }
        }
        if (shieldUpM == null) {
            return -1;
        }
        try {
            // Masked to 0 or 1 so the result can serve as a shift for the arm mask.
            return Boolean.TRUE.equals(shieldUpM.invoke(null, p)) ? ((Integer) shieldHandM.invoke(null, p)) & 1 : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** The engaged arms that also carry their suit hand pieces. */
    static int clawArms(ServerPlayer p) {
        return arms(p) & IronManCannon43.handsMask(p);
    }

    static CannonNet43.State packet(ServerPlayer p, St s) {
        return new CannonNet43.State(p.m_19879_(), (byte) flags(s), s.at, (byte) s.fire, s.fireAt,
                s.coolUntil);
    }

    static void sync(ServerPlayer p, St s, boolean force) {
        /* refresh the arm mask, except during a cluster charge or burst */
        if (s.claw || (s.fin && s.fire == 0)) {
            int a = clawArms(p);
            if (a != 0 && a != s.arms) {
                s.arms = a;
                handSwitches++;
            }
        }
        /* send only on change unless forced */
        int f = flags(s);
        // The first call always sends, because sent starts false. Every send also forces the
        // owner-only update.
        boolean changed = !s.sent || f != s.sentFlags || s.at != s.sentAt || s.fire != s.sentFire
                || s.fireAt != s.sentFireAt || s.coolUntil != s.sentCool;
        if (!changed && !force) {
            return;
        }
        s.sent = true;
        s.sentFlags = f;
        s.sentAt = s.at;
        s.sentFire = s.fire;
        s.sentFireAt = s.fireAt;
        s.sentCool = s.coolUntil;
        CannonNet43.all(p, packet(p, s));
        self(p, s, p.m_9236_().m_46467_(), true);
    }

    /**
     * Sends energy, heat and cooldown end to the owner only. Unless forced, only on a noticeable
     * change and at most every 3 ticks.
     */
    static void self(ServerPlayer p, St s, long now, boolean force) {
        float en = dev.brivilia.power.Energy26.energy(p);
        // sentEnergy and sentHeat start at -1, so the first check always counts as moved. After
        // that it takes at least 0.5 energy or 0.02 heat.
        boolean moved = Math.abs(en - s.sentEnergy) >= 0.5f || Math.abs(s.heat - s.sentHeat) >= 0.02f
                || s.coolUntil != s.sentSelfCool;
        if (!force && (!moved || now - s.selfAt < 3)) {
            return;
        }
        s.sentEnergy = en;
        s.sentHeat = s.heat;
        s.sentSelfCool = s.coolUntil;
        s.selfAt = now;
        CannonNet43.to(p, new CannonNet43.Self(en, s.heat, s.coolUntil));
    }

    /* ================= lifecycle ================= */

    @SubscribeEvent
    public static void ironmanCannonLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            sync(p, state(p), true);
        }
    }

    @SubscribeEvent
    public static void ironmanCannonLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        STATES.remove(e.getEntity().m_20148_());
    }

    /** The stored selection carries over to the cloned player. */
    @SubscribeEvent
    public static void ironmanCannonClone(PlayerEvent.Clone e) {
        String pick = e.getOriginal().getPersistentData().m_128461_(KEY);
        if (!pick.isEmpty()) {
            e.getEntity().getPersistentData().m_128359_(KEY, pick);
        }
    }

    @SubscribeEvent
    public static void ironmanCannonRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            reset(p, state(p));
        }
    }

    @SubscribeEvent
    public static void ironmanCannonDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            reset(p, state(p));
        }
    }

    /** On death the charge or burst drops and the cannon melts; the selection is kept. */
    @SubscribeEvent
    public static void ironmanCannonDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            St s = STATES.get(p.m_20148_());
            if (s != null) {
                // Death keeps heat and cooldown; respawn and dimension change clear them through
                // reset.
                s.fire = 0;
                s.recent.clear();
                melt(s, p.m_9236_().m_46467_(), true);
                sync(p, s, true);
            }
        }
    }

    /** Resets forming, firing, heat and cooldown; the selection is reloaded from storage. */
    static void reset(ServerPlayer p, St s) {
        s.on = false;
        s.at = OLD;
        s.fire = 0;
        s.fireAt = OLD;
        s.heat = 0f;
        s.coolUntil = OLD;
        s.recent.clear();
        s.bolts.clear();
        pick(s, p.getPersistentData().m_128461_(KEY));
        sync(p, s, true);
    }

    /** The player's state, created with the stored selection on first use. */
    static St state(ServerPlayer p) {
        // The stored key is read only when the state is created; later selections update the state
        // and the key together.
        return STATES.computeIfAbsent(p.m_20148_(), k -> {
            St s = new St();
            pick(s, p.getPersistentData().m_128461_(KEY));
            return s;
        });
    }

    static void pick(St s, String key) {
        s.fin = "FIN".equals(key);
        s.claw = "CLAW".equals(key);
    }

    static boolean ours(St s) {
        return s.fin || s.claw;
    }

    @SubscribeEvent
    public static void ironmanCannonTracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer p && e.getTarget() instanceof ServerPlayer with) {
            St s = STATES.get(with.m_20148_());
            // Sent only to the new tracker, and only when there is a weapon, a form or a burst to
            // show.
            if (s != null && (ours(s) || s.on || s.fire != 0)) {
                CannonNet43.to(p, packet(with, s));
            }
        }
    }

    @SubscribeEvent
    public static void ironmanCannonStopped(ServerStoppedEvent e) {
        STATES.clear();
    }

    /* ================= QA hooks ================= */

    public static void qaSet(ServerPlayer p, boolean fin, boolean on, boolean instant) {
        qaSetKind(p, fin ? 1 : 0, on, instant);
    }

    /** Kind-addressed selection: 0 array / 1 cluster / 2 claw. */
    public static void qaSetKind(ServerPlayer p, int kind, boolean on, boolean instant) {
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        s.fin = kind == 1;
        s.claw = kind == 2;
        p.getPersistentData().m_128359_(KEY, s.claw ? "CLAW" : (s.fin ? "FIN" : "ARRAY"));
        s.fire = 0;
        if (s.on != on || instant) {
            s.on = on;
            // Setting the raise 1000 ticks back puts formed() past both the 20- and 26-tick
            // forming times at once.
            s.at = instant ? now - 1000L : now;
            s.fast = false;
        }
        sync(p, s, true);
    }

    public static void qaReset(ServerPlayer p) {
        St s = state(p);
        s.fire = 0;
        s.heat = 0f;
        s.coolUntil = OLD;
        s.recent.clear();
        sync(p, s, true);
    }

    public static String qaState(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        if (s == null) {
            return "none";
        }
        long now = p.m_9236_().m_46467_();
        return String.format("fin=%s claw=%s on=%s/%d fire=%d/%d heat=%.2f cool=%d pulses=%d energy=%.1f",
                s.fin, s.claw, s.on, now - s.at, s.fire, now - s.fireAt, s.heat,
                Math.max(0L, s.coolUntil - now), s.pulses, dev.brivilia.power.Energy26.energy(p));
    }

    public static boolean qaOn(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s != null && s.on;
    }

    public static int qaArms(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s == null ? 0x3 : s.arms;
    }

    public static int qaFire(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s == null ? 0 : s.fire;
    }

    public static float qaHeat(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s == null ? 0f : s.heat;
    }

    /** Ticks left on the cooldown. */
    public static long qaCool(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s == null ? 0 : Math.max(0, s.coolUntil - p.m_9236_().m_46467_());
    }
}
