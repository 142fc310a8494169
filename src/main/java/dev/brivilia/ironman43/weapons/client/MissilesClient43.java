package dev.brivilia.ironman43.weapons.client;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.sound.IronSoundEvents43;
import dev.brivilia.ironman43.weapons.IronManMissiles43;
import dev.brivilia.ironman43.weapons.IronManWeapons43;
import dev.brivilia.ironman43.weapons.MissilesNet43;
import dev.brivilia.ironman43.weapons.MissilesRules43;
import dev.brivilia.ironman43.weapons.ShieldBridge43;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the missile ult: the tap/hold key with its pick wheel, salvos mirrored from
 * the server, launch effects, trails and impact shake.
 *
 * Salvo kinds: 1 back launcher, 2 shoulder pods, 3 arm pods.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class MissilesClient43 {
    static final int MAX_MISSILES = 6;
    static final double NONE = -1e9;
    static final double SMOKE_T = 34, BOOM_T = 32;
    /** ticks the ult key must be held before a tap turns into a hold */
    static final int HOLD_T = 6;

    static final SoundEvent OPEN = event("ironman43w.missile_open");
    static final SoundEvent SHOOT = event("ironman43w.missile_shoot");
    static final SoundEvent FLY = event("ironman43w.missile_fly");
    static final SoundEvent CLOSE = event("ironman43w.missile_close");
    static final SoundEvent BOOM = event("ironman43w.missile_boom");

    /** One live salvo, mirrored from a {@link MissilesNet43.Salvo}. */
    static final class Salvo {
        final int caster, seed, target, kind, sides, n;
        final long start;
        final net.minecraft.world.phys.Vec3 base;
        final float w, h, flight;
        final boolean body;
        final net.minecraft.world.phys.Vec3[] origin = new net.minecraft.world.phys.Vec3[MAX_MISSILES],
                axis = new net.minecraft.world.phys.Vec3[MAX_MISSILES],
                fwd = new net.minecraft.world.phys.Vec3[MAX_MISSILES],
                strike = new net.minecraft.world.phys.Vec3[MAX_MISSILES];
        final float[] dur = new float[MAX_MISSILES];
        final double[] boomAt = new double[MAX_MISSILES];
        /** whether the launch effects of each missile have played. */
        final boolean[] launched = new boolean[MAX_MISSILES];
        final java.util.List<double[]>[] trail = new java.util.List[MAX_MISSILES];
        /** muzzle tip and axis published by the renderer, seen at {@link #tipAt}; preferred over
         * the formula while fresh, {@code null} until first seen. */
        final net.minecraft.world.phys.Vec3[] tip = new net.minecraft.world.phys.Vec3[MAX_MISSILES],
                tipAxis = new net.minecraft.world.phys.Vec3[MAX_MISSILES];
        double tipAt = -1e9;
        boolean closed;

        Salvo(MissilesNet43.Salvo m) {
            this.caster = m.caster();
            this.start = m.start();
            this.seed = m.seed();
            this.target = m.target();
            this.base = new net.minecraft.world.phys.Vec3(m.x(), m.y(), m.z());
            this.w = m.w();
            this.h = m.h();
            this.flight = m.flight();
            this.body = (m.flags() & 1) != 0;
            // any kind other than shoulder or arm pods is drawn as the back launcher
            this.kind = m.kind() == 2 || m.kind() == 3 ? m.kind() : 1;
            // Only the low two bits of sides are kept, so it ranges 0 to 3.
            this.sides = m.sides() & 3;
            this.n = IronManMissiles43.count(kind, sides);
            for (int i = 0; i < MAX_MISSILES; i++) {
                boomAt[i] = NONE;
                trail[i] = new java.util.ArrayList<>();
                // Strike points are filled for every slot up to MAX_MISSILES, not just the n in
                // use.
                strike[i] = base.m_82549_(IronManMissiles43.strikeOffset(i, seed, w, h, body));
            }
        }

        boolean pod() {
            return kind != 1;
        }

        /** tick missile {@code i} leaves its launcher. */
        double launchAt(int i) {
            return start + IronManMissiles43.launchTick(kind, i);
        }

        /** tick the launch bays are fully sealed. */
        double socketsMeltAt() {
            if (kind == 2) {
                return start + 15;
            }
            if (kind == 3) {
                return start + 13;
            }
            // The back launcher seals 10 ticks after its last socket fires, counted on socket
            // MAX_MISSILES - 1 whatever n is.
            return launchAt(MAX_MISSILES - 1) + 10;
        }

        double goneAt() {
            if (kind == 2) {
                return start + 23;
            }
            if (kind == 3) {
                return start + 18;
            }
            // The back launcher is gone 7 ticks after its bays seal.
            return socketsMeltAt() + 7;
        }

        /** finished: past {@link #goneAt()} with no missile still in flight and no trail left. */
        boolean over(double t) {
            if (t < goneAt()) return false;
            for (int i = 0; i < n; i++) {
                // A missile that has not boomed counts as in flight until 12 ticks after its
                // flight time runs out; dur is in seconds, so launch at tick 100 with dur 1.5
                // keeps the salvo until tick 142. dur stays 0 until ensureLaunched runs, so a
                // missile never queried in flight holds the salvo only 12 ticks past its launch.
                if (boomAt[i] == NONE && t < launchAt(i) + dur[i] * 20 + 12) return false;
                // Trail points leave only through layTrails, after SMOKE_T ticks, so smoke
                // outlives the salvo's own timings.
                if (!trail[i].isEmpty()) return false;
            }
            return true;
        }
    }

    static final java.util.List<Salvo> SALVOS = new java.util.ArrayList<>();

    /** true while {@code caster} has a salvo whose launch bays are still open at {@code t}. */
    public static boolean launching(int caster, double t) {
        for (Salvo s : SALVOS) {
            // Bays count as open from start up to, but not at, the sealing tick.
            if (s.caster == caster && t >= s.start && t < s.socketsMeltAt()) return true;
        }
        return false;
    }

    /** impact booms: {x, y, z, time, flags, seed}. */
    static final java.util.List<double[]> BOOMS = new java.util.ArrayList<>();
    /** launch smoke puffs: {x, y, z, vx, vy, vz, birth, size}. */
    static final java.util.List<double[]> PUFFS = new java.util.ArrayList<>();
    /** launch sparks: {x, y, z, vx, vy, vz, birth, life seconds}. */
    static final java.util.List<double[]> SPARKS = new java.util.ArrayList<>();
    static final double PUFF_S = 1.5;

    private static boolean uEdge, lastU;
    private static int uHeld;
    private static boolean latchU;
    private static Object lastLevel;
    private static float shake;

    private MissilesClient43() {
    }

    static SoundEvent event(String name) {
        return SoundEvent.m_262824_(
                new net.minecraft.resources.ResourceLocation("brivilia", name));
    }

    // ---- wheel -------------------------------------------------------------

    static int picked = 1;

    public static int picked() {
        return picked;
    }

    /** equipment mask the suit must have before an auto-fire of {@code kind} goes out. */
    static int autoNeed(int kind) {
        // Kinds other than 3 and 4 need mask 2; those two need the arm mask for the hands held,
        // and kind 4 also needs bit 2.
        if (kind != 3 && kind != 4) {
            return 2;
        }
        // Two hands give sides 3, the left hand alone 2, otherwise 1.
        int sides = ShieldBridge43.clientTwoHands()
                ? 3
                : ShieldBridge43.clientLeftHand()
                        ? 2 : 1;
        int need = MissilesRules43.need(3, sides);
        return kind == 4
                ? need | 2 : need;
    }

    public static void pick(int kind) {
        // Kinds outside 1 to 4 are ignored and no counter moves.
        if (kind < 1 || kind > 4) return;
        picked = kind;
        lastPicked = kind;
        picks++;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "ironman43.missiles.picked", net.minecraft.network.chat.Component.m_237115_(
                    "gui.brivilia.ironman43m_wheel.k" + kind)), true);
        }
    }

    // ---- keys: tap = the picked missile, hold = the wheel ------------------

    /** record presses of the ult key, from the keyboard and from mouse buttons. */
    @SubscribeEvent
    public static void ironmanMissilesKey(InputEvent.Key e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Action 1 is a press; repeats and releases are ignored, as is anything while a screen is
        // open.
        if (mc.f_91074_ == null || mc.f_91080_ != null || e.getAction() != 1) return;
        // Presses are OR-ed in, so several events between two ticks still make one edge; the tick
        // clears it.
        uEdge |= ClientEvents.ULTIMATE.m_90832_(e.getKey(), e.getScanCode());
    }

    @SubscribeEvent
    public static void ironmanMissilesMouse(net.minecraftforge.client.event.InputEvent.MouseButton.Pre e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || e.getAction() != 1) return;
        uEdge |= ClientEvents.ULTIMATE.m_90830_(e.getButton());
    }

    /** the tap/hold decision for one tick; returns true on the tick a tap completes. Holding for
     * HOLD_T ticks opens the wheel instead, and input stays latched until the wheel is closed and
     * its key released. */
    static boolean uTap(net.minecraft.client.Minecraft mc,
                        net.minecraft.client.player.LocalPlayer p, boolean began, boolean down) {
        // While latched, taps and holds are ignored until the wheel key is up and the wheel screen
        // is closed, so the press that opened the wheel cannot also fire.
        if (latchU) {
            if (!MissilesWheel43.down() && !(mc.f_91080_ instanceof MissilesWheel43)) latchU = false;
            uHeld = 0;
            return false;
        }
        boolean usable = mc.f_91080_ == null && !mc.m_91104_() && p.m_6084_()
                && IronManWeapons43.armed(p);
        // The press tick sets the count to 1; with HOLD_T at 6, the wheel opens on the fifth
        // following tick the key stays down.
        if (uHeld == 0) {
            if (began && usable) {
                // qaU fires on the edge itself, so no hold is possible and the wheel never opens.
                if (qaU) {                 // QA: fire on the edge itself
                    lastFiredKind = picked;
                    return true;
                }
                uHeld = 1;
            }
            return false;
        }
        if (down && usable) {
            if (++uHeld >= HOLD_T) {
                uHeld = 0;
                latchU = true;
                wheelOpens++;
                MissilesWheel43.open(mc);
            }
            return false;
        }
        // A tap needs the key released before HOLD_T and the player still usable; losing usability
        // while held resets the count without firing.
        boolean tap = !down && uHeld < HOLD_T && usable;
        uHeld = 0;
        if (tap) lastFiredKind = picked;
        return tap;
    }

    @SubscribeEvent
    public static void ironmanMissilesTick(net.minecraftforge.event.TickEvent.ClientTickEvent e) {
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Any change of level, including to none, drops every mirrored salvo and effect, since
        // entity ids and times from the old level no longer apply.
        if (lastLevel != mc.f_91073_) {
            lastLevel = mc.f_91073_;
            SALVOS.clear();
            BOOMS.clear();
            PUFFS.clear();
            SPARKS.clear();
        }
        // Clearing the edge and count here keeps a press made without a player from firing on the
        // next tick that has one.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            uEdge = false;
            uHeld = 0;
            return;
        }
        net.minecraft.client.player.LocalPlayer p = mc.f_91074_;
        // the key counts as down while held or while a QA flag is set; uEdge keeps presses
        // caught by the input events between ticks
        boolean uKey = ClientEvents.ULTIMATE.m_90857_() || qaU || qaHold;
        // A press counts if an input event caught it or if polling sees the key go from up to
        // down.
        boolean press = uTap(mc, p, uEdge || (uKey && !lastU), uKey);
        lastU = uKey;
        uEdge = false;
        double now = WeaponsVis43.now();
        if (press && mc.f_91080_ == null && !mc.m_91104_() && p.m_6084_()
                && IronManWeapons43.armed(p)) {
            uPresses++;
            MissilesNet43.fire();
            firesAsked++;
            autoKind = picked;
            // suit not ready for this kind yet but arming: wait and fire once it is
            autoWaitAt = !IronManWeapons43.has(p, autoNeed(autoKind))
                    && IronManWeapons43.autoState(p) != 0 ? now : NONE;
            autoAskAt = now;
        }
        // auto-fire: give up after 80 ticks or when arming stops; fire as soon as the suit has
        // what the kind needs, and while the state is 2 ask again every 10 ticks
        if (autoWaitAt != NONE) {
            int st = IronManWeapons43.autoState(p);
            // Waiting ends after 80 ticks, when arming stops, or when the player dies or is no
            // longer armed.
            if (st == 0 || now - autoWaitAt > 80 || !p.m_6084_() || !IronManWeapons43.armed(p)) {
                autoWaitAt = NONE;
            } else if (IronManWeapons43.has(p, autoNeed(autoKind))) {
                autoWaitAt = NONE;
                MissilesNet43.fire(autoKind);  // the wheel pick stays unchanged
                firesAsked++;
                autoFires++;
            } else if (st == 2 && now - autoAskAt >= 10) {
                autoAskAt = now;
                MissilesNet43.fire(autoKind);
            }
        }

        double t = WeaponsVis43.now();
        // launch effects once per missile, close sound once per salvo, drop finished salvos
        for (java.util.Iterator<Salvo> it = SALVOS.iterator(); it.hasNext(); ) {
            Salvo s = it.next();
            Entity c = mc.f_91073_.m_6815_(s.caster);
            for (int i = 0; i < s.n; i++) {
                // Each missile's launch effects play once, even if several launch times were
                // passed within one tick.
                if (!s.launched[i] && t >= s.launchAt(i)) {
                    s.launched[i] = true;
                    launchFx(mc, s, i, c);
                }
            }
            if (!s.closed && t >= s.socketsMeltAt()) {
                s.closed = true;
                closes++;
                if (c instanceof net.minecraft.world.entity.player.Player pl) {
                    on(pl, CLOSE, s.pod() ? 0.6f : 0.8f,
                            s.pod() ? 1.25f : 1f, "close");
                }
            }
            if (s.over(t)) it.remove();
        }
        boolean frozen = !Double.isNaN(WeaponsVis43.qaClock);
        // while a back or arm salvo is active, ease the body toward the head and clench the fists
        for (net.minecraft.client.player.AbstractClientPlayer pl : mc.f_91073_.m_6907_()) {
            if (!IronMan43.wearsHousing(pl)) continue;
            MissilesPose43.install(pl);
            if (!frozen && (onBack(pl.m_19879_(), t) != null
                    || onArm(pl.m_19879_(), t) != null)) {
                // Body yaw moves halfway toward head yaw each tick.
                pl.m_5618_(Mth.m_14189_(0.5f, pl.f_20883_, pl.f_20885_));
                MissilesPose43.fists(pl, t);
            }
        }
        // Entries more than 40 ticks in the future are dropped as well, which clears effects left
        // behind when the clock jumps backward.
        BOOMS.removeIf(b -> t - b[3] > BOOM_T || t < b[3] - 40);
        PUFFS.removeIf(b -> t - b[6] > 30 || t < b[6] - 40);
        SPARKS.removeIf(b -> t - b[6] > b[7] * 20 || t < b[6] - 40);
        // Shake decays by 0.78 per tick; from 1 it drops under the 0.01 cutoff after 19 ticks.
        shake *= 0.78f;
    }

    /** launch smoke, sparks and sound for missile {@code i}. */
    static void launchFx(net.minecraft.client.Minecraft mc, Salvo s, int i, Entity c) {
        launchesSeen++;
        // prefer the renderer's recently published tip over the formula
        Vec3 at = (s.tip[i] != null && s.tipAt != NONE && WeaponsVis43.now() - s.tipAt < 4.0)
                ? s.tip[i] : formulaTip(s, i, c, 1.0f);
        // With no fresh tip and the caster not loaded there is no position, so this missile plays
        // no effects even though it is marked launched.
        if (at == null) return;
        var r = mc.f_91073_.f_46441_;
        Vec3 ax = s.tipAxis[i] != null ? s.tipAxis[i]
                : (c != null ? formulaAxis(s, i, c, 1.0f) : new Vec3(0, 1, 0));
        double now = WeaponsVis43.now();
        if (s.pod()) {
            podLaunches++;
            if (s.kind == 3) armLaunches++;
            // sparks thrown out along the axis, plus a few puffs of smoke at the muzzle
            for (int k = 0; k < 14; k++) {
                // Sparks leave along the axis at 2 to 7 per second plus jitter; the 0.3 offset
                // skews vertical jitter upward, from -1.05 to 2.45.
                Vec3 d = ax.m_82490_(2.0 + 5.0 * r.m_188500_()).m_82520_(
                        (r.m_188500_() - 0.5) * 4.0, (r.m_188500_() - 0.3) * 3.5,
                        (r.m_188500_() - 0.5) * 4.0);
                SPARKS.add(new double[]{at.f_82479_, at.f_82480_, at.f_82481_,
                        d.f_82479_, d.f_82480_, d.f_82481_, now,
                        0.18 + 0.22 * r.m_188500_()});
                sparksLaid++;
            }
            for (int k = 0; k < 4; k++) {
                double f = 0.05 + 0.12 * k;
                double sp = 0.25 + 0.6 * r.m_188500_();
                PUFFS.add(new double[]{at.f_82479_ + ax.f_82479_ * f,
                        at.f_82480_ + ax.f_82480_ * f, at.f_82481_ + ax.f_82481_ * f,
                        ax.f_82479_ * sp + (r.m_188500_() - 0.5) * 0.4,
                        0.18 + r.m_188500_() * 0.2,
                        ax.f_82481_ * sp + (r.m_188500_() - 0.5) * 0.4,
                        now, 0.06 + 0.05 * r.m_188500_()});
            }
            // every pod missile: launch tone rising per missile, plus the quieter flight layer
            if (c instanceof net.minecraft.world.entity.player.Player pl) {
                // Launch pitch rises 0.1 per missile: 1.15 for the first, 1.65 for the sixth.
                on(pl, SHOOT, 0.9f, 1.15f + 0.1f * i, "shoot");
                on(pl, FLY, 0.55f, 1.2f, "fly");
            }
            return;
        }
        for (int k = 0; k < 5; k++) {
            double f = 0.04 + 0.1 * k;
            double sp = 0.35 + 0.9 * r.m_188500_();
            // Back-launcher smoke is laid behind the tip, against the axis, where pod smoke goes
            // ahead of it.
            PUFFS.add(new double[]{at.f_82479_ - ax.f_82479_ * f + (r.m_188500_() - 0.5) * 0.1,
                    at.f_82480_ - ax.f_82480_ * f + (r.m_188500_() - 0.5) * 0.1,
                    at.f_82481_ - ax.f_82481_ * f + (r.m_188500_() - 0.5) * 0.1,
                    ax.f_82479_ * sp + (r.m_188500_() - 0.5) * 0.5,
                    0.25 + ax.f_82480_ * sp * 0.6 + r.m_188500_() * 0.2,
                    ax.f_82481_ * sp + (r.m_188500_() - 0.5) * 0.5,
                    now, 0.1 + 0.07 * r.m_188500_()});
        }
        // sound once per pair of missiles, pitch stepping per pair
        if (i % 2 == 0 && c instanceof net.minecraft.world.entity.player.Player pl) {
            int pair = i / 2;
            on(pl, SHOOT, 1.1f, 0.95f + 0.07f * pair, "shoot");
            on(pl, FLY, 0.7f, 1.05f + 0.05f * pair, "fly");
        }
    }

    /** interpolated body yaw, or the plain yaw for non-living entities. */
    static float bodyYaw(Entity c, float partial) {
        return c instanceof net.minecraft.world.entity.LivingEntity le
                ? le.f_20884_ + (le.f_20883_ - le.f_20884_) * partial : c.m_146908_();
    }

    static Vec3 formulaTip(Salvo s, int i, Entity c, float partial) {
        if (c == null) return null;
        float yaw = bodyYaw(c, partial);
        double neck = c.m_6047_() ? 1.17 : 1.4071874999999998;
        Vec3 feet = c.m_20318_(partial);
        if (s.kind == 2) {
            return IronManMissiles43.shoulderMuzzle(i, feet, yaw, neck,
                    formulaAxis(s, i, c, partial));
        }
        if (s.kind == 3) {
            return IronManMissiles43.armMuzzle(IronManMissiles43.armSide(s.sides, i), feet, yaw, neck, c.m_20252_(partial));
        }
        return IronManMissiles43.socketWorld(i, feet, yaw, neck)
                .m_82549_(IronManMissiles43.axisWorld(i, yaw).m_82490_(0.1171875));
    }

    /** launch axis: pods point from the eyes toward their strike point, the back launcher uses
     *  each socket's fixed axis. */
    static Vec3 formulaAxis(Salvo s, int i, Entity c, float partial) {
        if (s.pod()) {
            Vec3 d = s.strike[i].m_82546_(c.m_20299_(partial));
            // A strike point at the eyes gives no direction, so the look vector is used.
            return d.m_82556_() < 1e-6 ? c.m_20252_(partial) : d.m_82541_();
        }
        return IronManMissiles43.axisWorld(i, bodyYaw(c, partial));
    }

    // ---- network in --------------------------------------------------------

    public static void acceptSalvo(MissilesNet43.Salvo m) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        salvosSeen++;
        SALVOS.removeIf(s -> s.caster == m.caster() && s.start == m.start()
                && s.kind == m.kind()); // a resend of the same salvo replaces it
        Salvo s = new Salvo(m);
        SALVOS.add(s);
        if (mc.f_91073_.m_6815_(m.caster()) instanceof Player pl) {
            on(pl, OPEN, s.pod() ? 0.7f : 1f, s.pod() ? 1.3f : 1f, "open");
            if (pl == mc.f_91074_) {
                on(pl, IronSoundEvents43.MISSILE_LOCK, 0.8f, 1f, "lock");
            }
        }
    }

    public static void acceptBoom(MissilesNet43.Boom m) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        boomsSeen++;
        double t = WeaponsVis43.now();
        int i = m.index();
        // The salvo kind sits in bits 1 to 3 of the flags; 0 matches any salvo of that caster and
        // start.
        int kind = (m.flags() >> 1) & 7;
        for (Salvo s : SALVOS) {
            if (s.caster != m.caster() || s.start != m.start()) continue;
            if (kind != 0 && s.kind != kind) continue; // kind 0 matches any salvo
            // An index outside the salvo still plays the boom but ends no missile.
            if (i >= 0 && i < s.n) { // end the flight and close the trail on the impact point
                s.boomAt[i] = t;
                s.trail[i].add(new double[]{m.x(), m.y(), m.z(), t});
            }
        }
        // Seed mixes start, index and kind so that booms of one salvo differ.
        BOOMS.add(new double[]{m.x(), m.y(), m.z(), t, m.flags(), m.start() * 31L + i + kind * 7L});
        var r = mc.f_91073_.f_46441_;
        mc.f_91073_.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123813_, m.x(), m.y(), m.z(), 1, 0, 0);
        for (int k = 0; k < (kind == 3 ? 8 : 4); k++) {
            mc.f_91073_.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123744_, m.x(), m.y() + 0.2, m.z(),
                    (r.m_188500_() - 0.5) * 0.35, r.m_188500_() * 0.25, (r.m_188500_() - 0.5) * 0.35);
        }
        mc.f_91073_.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123756_, m.x(), m.y() + 0.2, m.z(), 0, 0, 0);
        // A failed sound is dropped; the counters change only when it plays.
        try {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(BOOM, SoundSource.PLAYERS, kind == 3 ? 2.8f : 2.4f,
                    0.88f + 0.24f * r.m_188501_(), r, m.x(), m.y(), m.z()));
            soundsPlayed++;
            lastSound = "boom";
        } catch (Throwable ignored) {
        }
        if (mc.f_91074_ != null) {
            double d = mc.f_91074_.m_20182_().m_82554_(
                    new net.minecraft.world.phys.Vec3(m.x(), m.y(), m.z()));
            // Shake applies within 14 blocks and falls off linearly: 0.55 at the impact, 0.275 at
            // 7 blocks, with the total capped at 1.
            if (d < 14) shake = Math.min(1f, shake + (float) (0.55 * (1 - d / 14)));
        }
    }

    static void on(Player p, SoundEvent ev, float volume, float pitch, String name) {
        try {
            net.minecraft.client.Minecraft.m_91087_().m_91106_().m_120367_(
                    new net.minecraft.client.resources.sounds.EntityBoundSoundInstance(
                            ev, SoundSource.PLAYERS, volume, pitch, p, p.m_217043_().m_188505_()));
            soundsPlayed++;
            lastSound = name;
        } catch (Throwable ignored) {
        }
    }

    // ---- impact shake: camera angles only -----------------------------------

    @SubscribeEvent
    public static void ironmanMissilesShake(
            net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles e) {
        // Below 0.01 the offsets are too small to matter, so the camera is left as is.
        if (shake < 0.01f) return;
        double t = WeaponsVis43.time((float) e.getPartialTick());
        float k = shake * 0.9f;
        e.setPitch(e.getPitch() + (float) Math.sin(t * 2.7) * k);
        e.setYaw(e.getYaw() + (float) Math.sin(t * 3.3 + 1) * k * 0.7f);
        e.setRoll(e.getRoll() + (float) Math.sin(t * 2.1 + 2) * k * 0.5f);
    }

    // ---- the render-side query the pose layer runs from ---------------------

    /** newest salvo of {@code kind} by {@code caster} that is still active at {@code t}. */
    static Salvo onBody(int caster, int kind, double t) {
        Salvo best = null;
        for (Salvo s : SALVOS) {
            if (s.caster != caster || s.kind != kind
                    || t < s.start || t >= s.goneAt()) continue;
            // When salvos overlap, the one with the latest start wins.
            if (best == null || s.start > best.start) best = s;
        }
        return best;
    }

    /** newest back-launcher salvo. */
    static Salvo onBack(int caster, double t) {
        return onBody(caster, 1, t);
    }

    /** newest shoulder salvo. */
    static Salvo onShoulder(int caster, double t) {
        return onBody(caster, 2, t);
    }

    /** newest arm salvo. */
    static Salvo onArm(int caster, double t) {
        return onBody(caster, 3, t);
    }

    /** fix a missile's start point, axis, forward direction and flight time the first time it
     * is asked for in flight; cached per missile. */
    static void ensureLaunched(net.minecraft.client.Minecraft mc, Salvo s, int i,
                               double t, float partial) {
        // Origin, axis, facing and flight time are fixed on the first in-flight query; later tips
        // from the renderer do not move a missile already under way.
        if (s.origin[i] != null) return;
        var c = mc.f_91073_.m_6815_(s.caster);
        // The tip counts as fresh for 3 ticks here, against 4 in launchFx.
        boolean seen = s.tip[i] != null && s.tipAt != NONE && t - s.tipAt < 3;
        var origin = seen ? s.tip[i] : formulaTip(s, i, c, partial);
        if (origin == null) origin = s.base.m_82520_(0, 1, 0);  // caster not loaded: start above the salvo base
        float yaw = c == null ? 0 : bodyYaw(c, partial);
        var ax = seen && s.tipAxis[i] != null ? s.tipAxis[i]
                : (c != null ? formulaAxis(s, i, c, partial) : new net.minecraft.world.phys.Vec3(0, 1, 0));
        // horizontal facing at launch, from the look direction or, looking straight up/down, the yaw
        net.minecraft.world.phys.Vec3 f;
        if (c != null) {
            var look = c.m_20252_(partial);
            f = new net.minecraft.world.phys.Vec3(look.f_82479_, 0, look.f_82481_);
            double r = Math.toRadians(yaw);
            // Looking straight up or down leaves no horizontal look, so facing comes from the body
            // yaw instead.
            f = f.m_82556_() < 1e-6 ? new net.minecraft.world.phys.Vec3(-Math.sin(r), 0, Math.cos(r)) : f.m_82541_();
        } else {
            f = new net.minecraft.world.phys.Vec3(0, 0, 1);
        }
        s.origin[i] = origin;
        s.axis[i] = ax;
        s.fwd[i] = f;
        s.dur[i] = s.pod()
                ? IronManMissiles43.podFlight(s.kind, s.strike[i].m_82554_(origin))
                : IronManMissiles43.flight(s.flight, s.seed, i);
    }

    /** position (and, when {@code tan} is not null, tangent) of missile {@code i} at {@code t};
     * false before launch, after its boom and once its flight has run out. */
    static boolean missileAt(net.minecraft.client.Minecraft mc, Salvo s, int i,
                             double t, float partial, double[] out, double[] tan) {
        if (i >= s.n) return false;
        double lt = s.launchAt(i);
        if (t < lt || (s.boomAt[i] != NONE && t >= s.boomAt[i])) return false;
        ensureLaunched(mc, s, i, t, partial);
        // Body salvos re-aim every strike point at the living target on each call; once the target
        // is gone or dead, the last aimed point stays.
        if (s.body) {
            var e = mc.f_91073_.m_6815_(s.target);
            if (e != null && e.m_6084_()) {
                s.strike[i] = e.m_20318_(partial).m_82549_(
                        IronManMissiles43.strikeOffset(i, s.seed, e.m_20205_(), e.m_20206_(), true));
            }
        }
        // dur is in seconds and t in ticks, hence the factor of 20.
        double k = (t - lt) / (s.dur[i] * 20);
        // Progress may run to 1.25 while the ease is clamped at 1, so the missile rests at its
        // strike point for a quarter of its flight time longer; dur 2 gives 40 ticks of travel and
        // false after 50.
        if (k > 1.25) return false;
        if (s.pod()) {
            IronManMissiles43.podPath(s.origin[i], s.axis[i], s.strike[i],
                    IronManMissiles43.podEase(Math.min(1, k)), out, tan);
        } else {
            IronManMissiles43.path(i, s.seed, s.origin[i], s.axis[i], s.fwd[i], s.strike[i],
                    IronManMissiles43.ease(Math.min(1, k)), out, tan);
        }
        return true;
    }

    /** extend each flying missile's smoke trail once it has moved far enough or a tick has
     * passed, and drop old trail points. */
    static void layTrails(net.minecraft.client.Minecraft mc, double t, float partial) {
        for (Salvo s : SALVOS) {
            for (int i = 0; i < s.n; i++) {
                var tr = s.trail[i];
                tr.removeIf(pt -> t - pt[3] > SMOKE_T || t < pt[3] - 40); // dissipate + post-rewind cut
                if (missileAt(mc, s, i, t, partial, POINT, null)) {
                    var last = tr.isEmpty() ? null : tr.get(tr.size() - 1);
                    // The first point of a trail is always laid, since the fake distance of 1 per
                    // axis passes the check.
                    double dx = last == null ? 1 : POINT[0] - last[0], dy = last == null ? 1 : POINT[1] - last[1], dz = last == null ? 1 : POINT[2] - last[2];
                    // A point is added after moving more than 0.2 blocks (0.04 squared) or after
                    // more than a tick, up to 600 points per missile.
                    if ((last == null || dx * dx + dy * dy + dz * dz > 0.04 || t - last[3] > 1)
                            && tr.size() < 600) {
                        tr.add(new double[]{POINT[0], POINT[1], POINT[2], t});
                        trailPoints++;
                    }
                }
            }
        }
    }

    /**
     * Scratch buffer shared by every missileAt call from layTrails; read it before the next call.
     */
    private static final double[] POINT = new double[3];

    // ---- QA switches and counters ------------------------------------------

    /** QA: the ult key counts as held, and its first edge fires straight away. */
    public static boolean qaU;

    /** QA: the ult key counts as held. */
    public static boolean qaHold;
    /** auto-fire bookkeeping: when waiting began, when the last request went out, and the kind
     * picked at the press. */
    static double autoWaitAt = NONE, autoAskAt = NONE;
    static int autoKind = 1;
    /** auto-fires sent after waiting for the suit. */
    public static long autoFires;
    /** ult taps that passed the fire checks. */
    public static long uPresses;
    public static long firesAsked, salvosSeen, boomsSeen, launchesSeen, trailPoints, closes;
    public static long soundsPlayed;
    public static String lastSound = "none";
    /** wheel counters: opens and pick changes. */
    public static long wheelOpens, picks;
    public static int lastPicked = 1;
    public static int lastFiredKind;
    /** launch counters. */
    public static long podLaunches, sparksLaid, armLaunches;
}
