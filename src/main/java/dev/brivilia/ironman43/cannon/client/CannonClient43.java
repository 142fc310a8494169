/*
 * Runs the client side of the Mk.85 cannon each client tick: key and mouse events only set edge
 * flags, and the END-phase tick consumes them to form or retract the gun, open the weapon wheel,
 * start and stop firing and queue claw bolts. It predicts energy, heat and cooldown locally and
 * sends each request through CannonNet43.act, while acceptState, acceptSelf and acceptFx overwrite
 * that prediction with the server's packets. Per-player visual state lives in CannonVis43, keyed
 * by m_19879_, and the static block exposes it to IronManCannon43 through lambdas. Every static
 * field is reset when the level object changes, so no press, burst or cooldown outlives the world
 * it started in.
 */
package dev.brivilia.ironman43.cannon.client;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.cannon.CannonConfig43;
import dev.brivilia.ironman43.cannon.CannonNet43;
import dev.brivilia.ironman43.cannon.IronManCannon43;
import dev.brivilia.ironman43.client.Mk85Hands43;
import dev.brivilia.ironman43.client.Mk85Render43;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client side of the Mk.85 cannon: reads the keys, predicts the local firing state, energy and heat,
 * sends requests through {@link CannonNet43}, and applies the server's State, Self and Fx packets.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class CannonClient43 {

    private CannonClient43() {}

    /** Denial code shown when another weapon already holds the firing line. */
    static final int DENY_FIRING = 4;

    /**
     * Counts refusals from refuseFiring and from fire presses blocked by the finWait and
     * clawFireWait checks in the tick.
     */
    public static long firingRefusals;

    /** True when the renderer accepted a separate left-arm cut. */
    public static boolean perArmCut;

    /** Ticks a menu request may wait for the player to be able to act. */
    static final int WHEEL_BUFFER = 20;

    /**
     * The three edge flags are OR-ed by the input events and cleared at the start of every tick,
     * so several presses within one tick act as one; lastH and lastR hold the previous tick's key
     * state for edge detection, and firing is the local prediction that a fire request is live.
     */
    private static boolean menuEdge, hEdge, cancelEdge, lastH, lastR, firing;
    /**
     * Time of the last heartbeat (act 4); while firing, one is sent whenever 4 ticks have passed
     * since it.
     */
    private static double beatAt;
    /**
     * Time of a pending wheel request; the -1e9 sentinel means none is pending.
     */
    private static double wheelWantAt = -1_000_000_000D;
    /**
     * Compared by identity each tick; any change, including to or from null, triggers reset().
     */
    private static Object lastLevel;
    /** Last denial: when it happened and its code. */
    static double denyAt = -1_000_000_000D;
    /**
     * Codes used in this file: 1 = not enough energy, 2 = cooling down, 3 = gun not formed,
     * DENY_FIRING = firing line taken; Fx denials pass the server's own code through.
     */
    static int denyWhat;
    /** Predicted stored energy, overwritten by each Self packet. */
    public static float localEnergy = 100f;
    /** Predicted heat; mirrors the server's burst and cooldown timing. */
    public static float localHeat;
    /** When our own gun may fire again. {@code -1e9} when nothing is cooling. */
    public static double localCoolUntil = -1_000_000_000D;
    /**
     * qaFire counts as a held fire key for as long as it stays set; qaMenu is a one-shot menu
     * press that the tick clears.
     */
    public static boolean qaFire, qaMenu;
    /**
     * These counters, and those that follow, are only ever incremented here and read elsewhere.
     */
    public static long hPresses, arrayAsks, wheelOpens, selectsSent, firesSent, beatsSent;
    public static long releasesSent, localOverheats, statesSeen, selfSeen, hitsSeen, launchesSeen, denials;
    public static long fistRequests;

    public static long dustBursts;

    /** Claw press/bolt state. */
    static boolean clawPending, boltQueued;

    /**
     * nextBoltAt is set 5 ticks after each bolt, so queued bolts are spaced by at least 5 ticks.
     */
    static double clawPressAt = -1_000_000_000D, nextBoltAt = -1_000_000_000D;

    /** Alternates per bolt when both arms are out. */
    static int boltNext;

    public static long boltsSent, boltsSeen, cycleMelts, cycleRefusals;

    /** Last FRIDAY line. */
    public static String lastFriday = "";

    /**
     * fridayLooked is set before the lookup, so a failed lookup is not retried and fridaySay
     * simply stays null.
     */
    private static Method fridaySay;
    private static boolean fridayLooked;

    /**
     * Looked up reflectively once; a null handle means the default applies (two hands, or the side
     * from m_5737_).
     */
    private static Method twoHands;
    private static Field soloLeft;
    private static boolean handsLooked;

    /** Last computed local arm mask (bit 0 = right, bit 1 = left). */
    public static int lastLocalArms = 3;

    /**
     * Counts per-arm transitions made by applyHands while the gun was already up.
     */
    public static long handChanges;

    /** Ticks in which the off hand was left to other code. */
    public static long offHandFree;

    /** Last drawn hand mask and per-arm cuts of the local player. */
    public static int lastSideMask;
    /**
     * NaN means that arm is not covered by the gun.
     */
    public static double lastCutRight = Double.NaN, lastCutLeft = Double.NaN;

    /**
     * Resolved once by localShield; null makes it report -1.
     */
    private static Field shieldF;
    private static boolean shieldLooked;

    /** Form or fire presses refused because the zone owns no gun hand. */
    public static long zoneRefused;

    /** How long an automatic form or fire request stays live, in ticks. */
    static final double AUTO_WAIT = 80.0;

    /**
     * Start times of the automatic form and fire windows, each live for AUTO_WAIT ticks; -1e9
     * means off.
     */
    static double autoFormAt = -1_000_000_000D, autoFireAt = -1_000_000_000D;

    /** The last zone ask, for the spaced retry. */
    static double autoAskAt = -1_000_000_000D;

    public static long autoForms;

    static {
        // Installs the queries that IronManCannon43 calls; each reads the player's CannonVis43 and
        // treats a missing entry as "not firing", "no arms" or "ARRAY". A fin that is armed counts
        // as taking fire even when takesFire is false.
        IronManCannon43.clientTakesFire = pl -> {
            CannonVis43 v = CannonVis43.get(pl.m_19879_());
            return v != null && (v.takesFire(CannonVis43.time(0.0F)) || v.fin && IronManCannon43.armed(pl));
        };
        // True only while the gun fires (fire 1 or 2) and m_20096_ holds.
        IronManCannon43.clientPose = pl -> {
            CannonVis43 v = CannonVis43.get(pl.m_19879_());
            return v != null && v.fire != 0 && pl.m_20096_();
        };
        IronManCannon43.clientArmsBusy = pl -> {
            CannonVis43 v = CannonVis43.get(pl.m_19879_());
            return v != null && (v.fire != 0 || v.claw && v.on);
        };
        // A claw reports its per-side mask only while on or firing; other guns report their arm
        // bits only while firing, and 0 otherwise.
        IronManCannon43.clientArmsMask = pl -> {
            CannonVis43 v = CannonVis43.get(pl.m_19879_());
            if (v == null) return 0;
            if (v.claw) return !v.on && v.fire == 0 ? 0 : v.sideMask(CannonVis43.time(0.0F));
            return v.fire != 0 ? v.arms & 3 : 0;
        };
        IronManCannon43.clientHeavy = pl -> {
            CannonVis43 v = CannonVis43.get(pl.m_19879_());
            return v != null && v.ours() ? "FIN" : "ARRAY";
        };
        IronManCannon43.clientWeapon = pl -> {
            CannonVis43 v = CannonVis43.get(pl.m_19879_());
            return v == null ? "ARRAY" : v.claw ? "CLAW" : v.fin ? "FIN" : "ARRAY";
        };
        // The local player also counts as firing while a claw press or bolt is pending; any player
        // counts within 10 ticks of its last bolt or while its bolts are still in flight.
        IronManCannon43.clientFiring = pl -> {
            CannonVis43 v = CannonVis43.get(pl.m_19879_());
            double t = CannonVis43.time(0.0F);
            boolean self = pl == Minecraft.m_91087_().f_91074_;
            return self && (firing || clawPending || boltQueued)
                    || v != null && (v.fire != 0 || v.boltLast != -1_000_000_000D && t - v.boltLast < 10.0)
                    || CannonFx43.boltsInFlight(pl.m_19879_());
        };
        // Runs once, at class initialisation, so the renderer hooks exist before the first frame
        // asks for them.
        installArmCut();
    }

    /** Refuses (and counts) when another weapon holds the firing line. */
    static boolean refuseFiring(LocalPlayer p, int except, double now) {
        // except is handed to othersFiring: 0 from the wheel and form checks here; the fire path
        // uses 8 for a fin and 12 for a claw.
        if (!IronManCannon43.othersFiring(p, except)) return false;
        deny(DENY_FIRING, now);
        firingRefusals++;
        IronManCannon43.firingRefusals++;
        return true;
    }

    /** Hooks the lower-arm cut into the renderer, per arm when the renderer supports it. */
    static void installArmCut() {
        // If Mk85Render43 has no public lowerArmCutLeft field, perArmCut stays false and the
        // single lowerArmCut hook combines both arms' cuts with Math.max.
        try {
            Mk85Render43.class.getField("lowerArmCutLeft")
                    .set(null, (ToDoubleFunction<LivingEntity>) e -> clawCut(e, 1));
            perArmCut = true;
        } catch (Throwable missing) {
            perArmCut = false;
        }
        Mk85Render43.lowerArmCut = e -> perArmCut ? clawCut(e, 0) : Math.max(clawCut(e, 0), clawCut(e, 1));
    }

    /** Where the gun covers the lower arm of {@code side}, or NaN when it does not. */
    static double clawCut(LivingEntity e, int side) {
        // Without a CannonVis43 entry, no gun is drawn, so no cut.
        CannonVis43 v = CannonVis43.get(e.m_19879_());
        if (v == null) return Double.NaN;
        double t = CannonVis43.time(Minecraft.m_91087_().m_91296_());
        // Non-claw guns cover an arm fully whenever that arm is on, at CannonRender43.finHandCut's
        // depth.
        if (!v.claw) return v.armOn(side) ? CannonRender43.finHandCut(v, t) : Double.NaN;
        int m = v.sideMode(t, side);
        float s = v.sideSeconds(t, side);
        // Mode 2 always covers; mode 1 covers once s reaches 45% of formS() (a 2-second form
        // covers from 0.9 s); mode 3 covers until s passes 55% of sideMeltS().
        boolean covered = m == 2 || m == 1 && s >= 0.45F * v.formS() || m == 3 && s <= 0.55F * v.sideMeltS(t, side);
        return covered ? 3.4F : Double.NaN;
    }

    @SubscribeEvent
    public static void ironmanCannonKey(InputEvent.Key e) {
        // Only action 1 counts, only with a local player and while f_91080_ is null; a key may
        // match both bindings and set both edges.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91080_ == null && e.getAction() == 1) {
            int k = e.getKey();
            int s = e.getScanCode();
            menuEdge |= ClientEvents.MENU.m_90832_(k, s);
            hEdge |= ClientEvents.CLAP.m_90832_(k, s);
        }
    }

    @SubscribeEvent
    public static void ironmanCannonMouse(InputEvent.MouseButton.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91080_ == null && e.getAction() == 1) {
            int b = e.getButton();
            menuEdge |= ClientEvents.MENU.m_90830_(b);
            hEdge |= ClientEvents.CLAP.m_90830_(b);
        }
    }

    /**
     * Gate for every local action: the player exists, f_91080_ is null, m_91104_ is false, m_6084_
     * holds and m_5803_ does not, and the player is armed.
     */
    static boolean canAct(Minecraft mc, LocalPlayer p) {
        return p != null && mc.f_91080_ == null && !mc.m_91104_() && p.m_6084_() && !p.m_5803_()
                && IronManCannon43.armed(p);
    }

    /** Skill {@code 0} is a valid repulsor, so "no shield known" is its own value. -1 = two free hands. */
    static int localShield(LocalPlayer p) {
        // The shield source is looked up once; a missing class or field, a value that is not a
        // ToIntFunction, or any exception all yield -1.
        if (!shieldLooked) {
            shieldLooked = true;
            try {
                shieldF = Class.forName("dev.brivilia.ironman43.skill.Repulsor43")
                        .getField("clientShield");
            } catch (Throwable awayFromRepulsor) {
                shieldF = null;
            }
        }
        if (shieldF == null) return -1;
        try {
            Object f = shieldF.get(null);
            return f instanceof ToIntFunction<?> fn ? ((ToIntFunction<LocalPlayer>) fn).applyAsInt(p) : -1;
        } catch (Throwable weLost) {
            return -1;
        }
    }

    /** The local arms that the zone also allows; falls back to the local arms when none overlap. */
    static int zoneArms(LocalPlayer p) {
        // Example: local arms 3 and zone mask 2 give 2; a zone mask of 0 gives no overlap, so the
        // local 3 is returned unchanged.
        int b = localArms(p);
        int a = b & IronManCannon43.handsMask(p);
        return a != 0 ? a : b;
    }

    /** Whether the zone lets this gun form, or fire when {@code fire} is set. */
    static boolean zoneReady(LocalPlayer p, CannonVis43 me, boolean fire) {
        // A claw needs just one local arm inside the zone's hand mask; other guns need piece 2,
        // plus the hand pieces of the local arms when firing.
        if (me.claw) return (localArms(p) & IronManCannon43.handsMask(p)) != 0;
        return IronManCannon43.has(p, 2 | (fire ? IronManCannon43.handPieces(localArms(p)) : 0));
    }

    /**
     * Our usable hands as one mask (bit 0 = right, bit 1 = left): both unless a shield takes one, or the
     * single preferred hand when only one may be used.
     */
    static int localArms(LocalPlayer p) {
        // Two-hand mode defaults to true; with one hand, the side comes from
        // RepulsorClient43.localLeft when present, else from m_5737_.
        if (!handsLooked) {
            handsLooked = true;
            try {
                twoHands = Class.forName("dev.brivilia.ironman43.weapons.ShieldBridge43")
                        .getMethod("clientTwoHands");
            } catch (Throwable awayFromTheBridge) {
                twoHands = null;
            }
            try {
                soloLeft = Class.forName("dev.brivilia.ironman43.skill.client.RepulsorClient43")
                        .getField("localLeft");
            } catch (Throwable awayFromRepulsor) {
                soloLeft = null;
            }
        }
        boolean two = true;
        if (twoHands != null) {
            try {
                // Any result except Boolean.FALSE, null included, counts as two hands.
                two = !Boolean.FALSE.equals(twoHands.invoke(null));
            } catch (Throwable theyLost) { two = true; }
        }
        int shield = localShield(p);
        // A shield on side 0 leaves mask 2 (left); on side 1 it leaves mask 1 (right); no shield
        // (-1) leaves 3.
        int arms = shield < 0 ? 3 : 1 << (1 - shield);
        if (!two) {
            int side = p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
            if (soloLeft != null) {
                try { side = soloLeft.getBoolean(null) ? 1 : 0; } catch (Throwable sideLost) { }
            }
            // The single hand moves off the shield's side: side 1 with shield 1 gives 1 << 0 = 1;
            // shield -1 never matches, so the preferred side stands.
            arms = 1 << (side == shield ? 1 - side : side);
        }
        // Stored for readers outside this class, each time the mask is computed.
        lastLocalArms = arms;
        return arms;
    }

    /**
     * Moves the drawn hands to the wanted mask: per arm while the gun is already up, at once when it is
     * fresh or off.
     */
    static void applyHands(CannonVis43 v, double now) {
        // Works only when the drawn mask differs from the wanted one.
        if (v.arms == v.armsWant) return;
        // A gun still forming (at is the sentinel or not yet reached) snaps at once instead of
        // animating per arm.
        boolean fresh = v.on && (v.at == -1_000_000_000D || now <= v.at);
        if (v.on && !fresh) {
            // The XOR marks the arms that change: arms 3 wanting 1 gives changed 2, so only
            // armAt[1] restarts.
            int changed = v.arms ^ v.armsWant;
            for (int side = 0; side < 2; side++) {
                if (((changed >> side) & 1) != 0) v.armAt[side] = now;
            }
            v.armsBefore = v.arms;
            v.arms = v.armsWant;
            v.handsAt = now;
            handChanges++;
        } else if (fresh || v.mode(now) == 0) {
            v.arms = v.armsWant;
            v.armsBefore = v.arms;
            v.armAt[0] = v.armAt[1] = -1_000_000_000D;
            v.handsAt = -1_000_000_000D;
        }
    }

    public static void selectHeavy(boolean fin) {
        selectKind(fin ? 1 : 0);
    }

    /** Selects the weapon kind (0 = array, 1 = fin, 2 = claw), lowering a live gun first. */
    public static void selectKind(int kind) {
        // Without a local player nothing is sent.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        CannonVis43 me = CannonVis43.of(mc.f_91074_.m_19879_());
        double now = CannonVis43.now();
        boolean fin = kind == 1;
        boolean claw = kind == 2;
        if (me.fin != fin || me.claw != claw) {
            // A live or firing gun is released and put on a fast lowering before the kind flips,
            // so the old weapon never keeps firing as the new one.
            if (me.on || me.fire != 0) {
                stopFiring();
                me.lower(now);
                me.fire = 0;
                me.on = false;
                me.at = now;
                me.fast = true;
            }
            me.fin = fin;
            me.claw = claw;
        }
        // Sent even when the kind is unchanged, letting the server confirm the selection.
        CannonNet43.act(1, kind);
        selectsSent++;
    }

    public static boolean finSelected() { return selectedKind() == 1; }

    /**
     * Falls back to 0 (array) when there is no player or no state yet.
     */
    public static int selectedKind() {
        Minecraft mc = Minecraft.m_91087_();
        CannonVis43 v = mc.f_91074_ == null ? null : CannonVis43.get(mc.f_91074_.m_19879_());
        return v == null ? 0
                : v.claw ? 2
                : v.fin ? 1 : 0;
    }

    /** Fires one claw bolt from an arm that is out, alternating when both are. */
    static void fireBolt(CannonVis43 me, double now) {
        // Example: both arms out and boltNext 0 fire the right arm and set boltNext to 1, so the
        // next bolt uses the left.
        boolean r = me.sideMode(now, 0) != 0;
        boolean l = me.sideMode(now, 1) != 0;
        if (!r && !l) return;
        int side = r && l ? boltNext : r ? 0 : 1;
        boltNext = 1 - side;
        // Spacing for queued bolts: none fires before now + 5 ticks.
        nextBoltAt = now + 5.0;
        me.boltLast = now;
        CannonNet43.act(6, side);
        boltsSent++;
    }

    static void stopFiring() {
        // Does nothing unless a local fire request is live, so repeated calls send only one
        // release.
        if (!firing) return;
        firing = false;
        CannonNet43.act(5, 0);
        releasesSent++;
        Minecraft mc = Minecraft.m_91087_();
        CannonVis43 me = mc.f_91074_ == null ? null : CannonVis43.get(mc.f_91074_.m_19879_());
        if (me != null) {
            me.boltHeld = false;
            double now = CannonVis43.now();
            // fire 2 is the burst phase that follows the fire 1 charge; only a burst records its
            // end time.
            if (me.fire == 2) {
                me.endAt = now;
                // A fin that stops mid-burst retracts and starts its cooldown.
                if (me.fin && !me.claw) {
                    me.on = false;
                    me.at = now;
                    me.fast = false;
                    // Math.max keeps a longer cooldown already running; with coolTicks 60 at tick
                    // 200, the fin may fire again from 260.
                    localCoolUntil = Math.max(localCoolUntil, now + Math.round(coolTicks()));
                    cycleMelts++;
                }
            }
            // Every other gun just lowers and returns to fire 0.
            me.lower(now);
            me.fire = 0;
        }
    }

    /** Records a denial. */
    static void deny(int what, double now) {
        // Stores the time and code read by the denial display, and counts it.
        denyAt = now;
        denyWhat = what;
        denials++;
    }

    /** FRIDAY's voice is optional in every respect, so it is looked up once and left alone. */
    static void friday(String line) {
        // The lookup runs once; lastFriday is stored even when no speaking method exists.
        if (!fridayLooked) {
            fridayLooked = true;
            try {
                fridaySay = Class.forName("dev.brivilia.ironman43.hud.IronFriday43").getMethod(
                        "say", String.class, int.class);
            } catch (Throwable notInstalled) {
                fridaySay = null;
            }
        }
        lastFriday = line;
        if (fridaySay != null) {
            try {
                fridaySay.invoke(null, line, 1);
            } catch (Throwable notTonight) { /* FRIDAY is optional */ }
        }
    }

    /** Burst length in ticks, never below half a second. */
    static float burstTicks() {
        // With maxBurstSeconds 3, the burst lasts 60 ticks, and heat gains 1/60 per burst tick, so
        // it reaches 1 after 60 ticks.
        return Math.max(10F, CannonConfig43.maxBurstSeconds() * 20F);
    }

    static float coolTicks() {
        // The 1-tick floor keeps the divisions by coolTicks() in the tick's heat decay away from
        // zero.
        return Math.max(1F, CannonConfig43.cooldownSeconds() * 20F);
    }

    @SubscribeEvent
    public static void ironmanCannonTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, in the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // reset() clears every per-world visual, sound and prediction before anything in the new
        // level is read.
        if (lastLevel != mc.f_91073_) {
            lastLevel = mc.f_91073_;
            reset();
            HeavyKeys43.reset(); // a press may never leak out of the world that was playing it
        }
        // With no level or player, pending edges are dropped so they cannot fire on the next
        // world's first tick.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            cancelEdge = false;
            hEdge = false;
            menuEdge = false;
            return;
        }
        LocalPlayer p = mc.f_91074_;
        double now = CannonVis43.now();
        CannonVis43 me = CannonVis43.of(p.m_19879_());
        boolean armed = IronManCannon43.armed(p);
        boolean act = canAct(mc, p);
        // While the QA clock is frozen, all local input and prediction is skipped, but the
        // per-player loop still runs with fire-driven body turns, sounds and dust skipped.
        boolean frozen = !Double.isNaN(CannonVis43.qaClock); // the QA clock is frozen

        boolean hKey = ClientEvents.CLAP.m_90857_();
        // The H edge also counts a rising edge seen by polling; step 1 is taken as a form press
        // and step 2 as a menu press, and a form picked elsewhere through takePickForm counts as a
        // press too.
        int hStep = HeavyKeys43.hold.step(hEdge || (hKey && !lastH), hKey, act);
        boolean hPress = hStep == 1 || HeavyKeys43.takePickForm(me);
        boolean menuPress = hStep == 2 || qaMenu;
        if (menuEdge && act) HeavyKeys43.hintO(p);
        boolean cancel = cancelEdge;
        lastH = hKey;
        // Edges are consumed here, whether or not anything below acts on them.
        hEdge = cancelEdge = menuEdge = false;
        qaMenu = false;

        if (!frozen) {
            // ── the wheel ────────────────────────────────────────────────────────
            // A menu request waits at most WHEEL_BUFFER ticks for the player to be able to act.
            if (menuPress && armed && !refuseFiring(p, 0, now)) wheelWantAt = now;
            // Example: a request at tick 100 that still cannot act is dropped at tick 121, and at
            // once if the player becomes unarmed.
            if (wheelWantAt != -1_000_000_000D && (!armed
                    || now - wheelWantAt > WHEEL_BUFFER)) wheelWantAt = -1_000_000_000D;
            // Opening the wheel releases any live fire first.
            if (wheelWantAt != -1_000_000_000D && act && mc.f_91080_ == null) {
                wheelWantAt = -1_000_000_000D;
                stopFiring();
                CannonWheel43.open(mc);
                wheelOpens++;
            }

            // ── H: form or retract the selected gun ─────────────────────────────
            if (hPress && act && me.ours() && me.fire == 0 && !firing
                    && (me.on || !refuseFiring(p, 0, now))) {
                hPresses++;
                boolean want = !me.on;
                // Only a fin has this local cooldown block; 30 remaining ticks print as READY IN
                // 1.5 S.
                if (want && me.fin && !me.claw && now < localCoolUntil) {
                    deny(2, now);
                    friday(String.format(Locale.ROOT,
                            "CLUSTER CANNON COOLING DOWN  \u2022  READY IN %.1f S",
                            (localCoolUntil - now) / 20D));
                    cycleRefusals++;
                }
                // The zone has no gun hand: ask the server anyway and let the autopilot retry.
                else if (want && !zoneReady(p, me, false)) {
                    // The gun is not predicted on here; the auto window opens only when autoState
                    // is nonzero, and the server decides.
                    CannonNet43.act(2, 1);
                    zoneRefused++;
                    autoFormAt = IronManCannon43.autoState(p) != 0 ? now : -1_000_000_000D;
                    autoAskAt = now;
                } else {
                    // Predicts the new state locally before the server confirms it.
                    me.on = want;
                    me.at = now;
                    me.fast = false;
                    CannonNet43.act(2, want ? 1 : 0);
                }
            }

            // Fire is only read while f_91080_ is null; rPress is its rising edge.
            boolean rKey = (ClientEvents.HEAT.m_90857_() || qaFire) && mc.f_91080_ == null;
            boolean rPress = rKey && !lastR;
            lastR = rKey;

            // A live burst ends when the player can no longer act, on a cancel, or when the gun
            // has gone off.
            if (firing && (!act || cancel || !me.on)) stopFiring();

            // ── automatic forming while the zone grants a hand ──────────────────
            if (autoFormAt != -1_000_000_000D) {
                int st = IronManCannon43.autoState(p);
                if (!act || !me.ours() || me.on || me.fire != 0 || firing
                        || st == 0 || now - autoFormAt > AUTO_WAIT) {
                    autoFormAt = -1_000_000_000D;
                } else if (zoneReady(p, me, false)) {
                    autoFormAt = -1_000_000_000D;
                    me.on = true;
                    me.at = now;
                    me.fast = false;
                    CannonNet43.act(2, 1);
                    autoForms++;
                } else if (st == 2 && now - autoAskAt >= 10.0) {
                    autoAskAt = now;
                    CannonNet43.act(2, 1);
                }
            }

            // A fin counts as ready even when not yet on, because the fire press below forms it.
            boolean ready = act && me.ours() && (me.on || me.fin)
                    && me.fire == 0 && !firing;
            // Without a gun hand the press only asks the server (fire and release at once), retried while held.
            if (ready && !zoneReady(p, me, true)) {
                if (rPress) autoFireAt = now;
                if (rPress || (rKey && autoFireAt != -1_000_000_000D && now - autoFireAt <= AUTO_WAIT
                        && IronManCannon43.autoState(p) == 2 && now - autoAskAt >= 10.0)) {
                    CannonNet43.act(3, 0);
                    CannonNet43.act(5, 0);
                    autoAskAt = now;
                    if (rPress) zoneRefused++;
                }
                ready = false;
            }
            // A fin is always treated as formed; other guns must be fully in mode 2.
            boolean formed = me.fin || me.mode(now) == 2;
            // Firing needs 1 energy, plus formEnergy() when the gun must form first: with
            // formEnergy 20, an off fin needs 21.
            float need = 1 + (me.on ? 0 : CannonConfig43.formEnergy());

            // These waits block firing while another weapon holds the line, using 8 for the fin
            // and 12 for the claw.
            boolean finWait = rKey && ready && me.fin && !me.claw && IronManCannon43.othersFiring(p, 8);
            boolean clawFireWait = rKey && ready && me.claw && IronManCannon43.othersFiring(p, 12);
            // Only the first failing reason is recorded per press, in this order: not formed, line
            // taken, cooling, energy.
            if (rPress && ready) {
                if (!formed) {
                    deny(3, now);
                } else if (finWait || clawFireWait) {
                    deny(DENY_FIRING, now);
                    firingRefusals++;
                    IronManCannon43.firingRefusals++;
                } else if (now < localCoolUntil) {
                    deny(2, now);
                } else if (localEnergy < need) {
                    deny(1, now);
                }
            }

            // Claw: a short tap queues a single bolt, a long hold becomes a continuous burst.
            boolean clawWait = false;
            // A release within 6 ticks of the press queues one bolt; holding 6 ticks or more
            // clears clawWait, and the fire block below starts a continuous burst.
            if (me.claw) {
                if (rPress && ready && formed && now >= localCoolUntil && !clawFireWait) {
                    clawPending = true;
                    clawPressAt = now;
                    // The bolt arm raise restarts only when the arms are down (boltArms at most
                    // 0.01).
                    if (me.boltArms(now) <= 0.01F) me.boltUp = now;
                    me.boltHeld = true;
                }
                // A gun that is no longer ready or formed cancels the pending press without a
                // bolt.
                if (clawPending && (!ready || !formed)) { clawPending = false; me.boltHeld = false; }
                if (clawPending && !rKey) {
                    clawPending = false;
                    me.boltHeld = false;
                    if (now - clawPressAt < 6.0) boltQueued = true;
                }
                clawWait = clawPending && now - clawPressAt < 6.0;
                if (boltQueued && (!ready || !formed)) boltQueued = false;
                // A queued bolt waits for bolt spacing, cooldown and a free firing line, and is
                // dropped if the gun stops being ready.
                if (boltQueued && now >= nextBoltAt && now >= localCoolUntil
                        && !IronManCannon43.othersFiring(p, 12)) {
                    boltQueued = false;
                    fireBolt(me, now);
                }
            } else {
                // Switching away from the claw drops any claw press or bolt.
                boltQueued = clawPending = false;
            }

            // For a claw, clawPending must still hold, which here means the key was held past the
            // 6-tick tap window.
            if (rKey && ready && formed && !finWait && !clawWait
                    && (!me.claw || clawPending)
                    && now >= localCoolUntil && localEnergy >= need) {
                clawPending = false;
                firing = true;
                if (!me.on) {
                    me.on = true;
                    me.at = now;
                    me.fast = false;
                }
                // Non-claw guns take the current local arms at the start of a burst, with no
                // per-arm animation.
                if (!me.claw && me.fire == 0) {
                    int localArms = localArms(p);
                    me.armsWant = me.armsBefore = me.arms = localArms;
                }
                // Starts in fire 1 (charging); the burst phase follows below after the charge.
                me.raise(now);
                me.fire = 1;
                me.fireAt = now;
                me.endAt = -1_000_000_000D;
                beatAt = now;
                CannonNet43.act(3, 0);
                firesSent++;
            }

            if (firing) {
                if (!rKey) {
                    stopFiring();
                } else {
                    // While the key is held, a heartbeat is sent every 4 ticks.
                    if (now - beatAt >= 4.0) {
                        beatAt = now;
                        CannonNet43.act(4, 0);
                        beatsSent++;
                    }
                    // The charge lasts 10 ticks after chargeStart(), then the local prediction
                    // enters the burst.
                    if (me.fire == 1 && now >= me.chargeStart() + 10.0) {
                        me.fire = 2;
                        me.fireAt = now;
                    }
                    if (me.fire == 2) {
                        // Heat grows only in the burst; reaching 1 sets the full cooldown and
                        // releases the fire.
                        localHeat += 1f / burstTicks();
                        if (localHeat >= 1) {
                            localHeat = 1;
                            localCoolUntil = now + Math.round(coolTicks());
                            localOverheats++;
                            stopFiring();
                        }
                    }
                }
            } else if (localHeat > 0 && me.fire != 2) {
                // While cooling down, heat never exceeds the remaining share of the cooldown.
                if (now < localCoolUntil) localHeat = Math.min(localHeat,
                        (float) ((localCoolUntil - now) / coolTicks()));
                else localHeat = Math.max(0, localHeat - 1f / coolTicks());
            }
        }

        // ── all players in the level ─────────────────────────────────────────────
        double t = CannonVis43.time(0);
        // Runs for every player wearing the housing, including the local one, even while the clock
        // is frozen.
        for (AbstractClientPlayer pl : mc.f_91073_.m_6907_()) {
            if (!IronMan43.wearsHousing(pl)) continue;
            CannonPose43.install(pl);
            CannonVis43 v = CannonVis43.get(pl.m_19879_());
            if (v == null) continue;
            if (v.claw) {
                // Only the local player's wanted arms come from this client; other players' come
                // from State packets.
                if (pl == p) v.armsWant = zoneArms(p);
                applyHands(v, now);
                if (pl == p) {
                    lastSideMask = v.sideMask(t);
                    lastCutRight = clawCut(p, 0);
                    lastCutLeft  = clawCut(p, 1);
                }
            } else if (v.fin) {
                if (pl == p) v.armsWant = localArms(p);
                // A fin changes its hands only when not firing and once its drawn arms have fully
                // retracted.
                if (v.fire == 0 && v.arms(t) <= 0f) {
                    v.arms = v.armsBefore = v.armsWant;
                }
                if (pl == p) lastSideMask = v.arms;
            }
            // Each drawn gun arm gets a fixed hand pose; a local off hand without a gun is left to
            // other code and counted.
            if (v.hands(t)) {
                boolean right = v.claw ? v.sideMode(t, 0) != 0 : v.armOn(0);
                if (right) Mk85Hands43.want(pl, true, 0f, -90f, 0f);
                boolean left = v.claw ? v.sideMode(t, 1) != 0 : v.armOn(1);
                if (left) Mk85Hands43.want(pl, false, 0f, -90f, 0f); else if (pl == p) offHandFree++;
                fistRequests++;
            }
            // A firing body turns halfway toward where the head looks.
            if (v.fire != 0 && !frozen) {
                pl.m_5618_(Mth.m_14189_(0.5F, pl.f_20883_, pl.f_20885_));
            }
            if (!frozen) {
                CannonSounds43.tick(pl, v, t);
                // Dust every 4 ticks of a burst: with fireAt 100, at 100, 104, 108 and so on.
                if (v.fire == 2 && v.fireAt != -1_000_000_000D
                        && (long) (now - v.fireAt) % 4L == 0) {
                    CannonFx43.strikeDust(pl);
                }
            }
        }
    }

    /**
     * Clears per-world visuals, sounds and hits, the fire flag, every pending timer, heat and
     * cooldown, and refills energy to 100.
     */
    static void reset() {
        CannonVis43.clear();
        CannonSounds43.clear();
        CannonFx43.HITS.clear();
        firing = false;
        wheelWantAt = autoFireAt = autoFormAt = denyAt = nextBoltAt = autoAskAt = -1_000_000_000D;
        localHeat = 0;
        localCoolUntil = -1_000_000_000D;
        localEnergy = 100;
    }

//region QA

    public static void qaResetLocal() {
        // Clears the local fire and menu state and heat, but leaves energy and the visual state
        // alone.
        firing = qaFire = qaMenu = lastR = false;
        wheelWantAt = -1_000_000_000D;
        localHeat = 0;
        localCoolUntil = -1_000_000_000D;
    }

    /** What this client currently predicts about its own gun. */
    public static String qaLocal() {
        return String.format("firing=%s heat=%.2f cool=%.0f energy=%.1f",
                firing, localHeat, localCoolUntil, localEnergy);
    }

//endregion

    /** Applies a server State packet; our own gun only takes the server's stops and fire steps. */
    public static void acceptState(CannonNet43.State s) {
        // Any entity's State creates its CannonVis43 entry if it is missing.
        statesSeen++;
        Minecraft mc = Minecraft.m_91087_();
        boolean self = mc.f_91074_ != null && s.entity() == mc.f_91074_.m_19879_();
        double now = CannonVis43.now();
        CannonVis43 v = CannonVis43.of(s.entity());
        int f = s.flags();
        // Flag bits: 1 fin, 2 on, 4 fast, 8 claw, 0x10 one arm, 0x20 that arm is the left.
        v.fin = (f & 1) != 0;
        v.claw = (f & 8) != 0;
        boolean on = (f & 2) != 0;
        boolean wasOn = v.on;
        double wasAt = v.at;
        // Small drifts of the formation time are ignored.
        if (on != v.on || Math.abs(s.at() - v.at) > 3.0) {
            // Server times at or below -999999 mean none and become the -1e9 sentinel.
            v.at = s.at() <= -999999L ? -1_000_000_000D : s.at();
        }
        v.on = on;
        v.fast = (f & 4) != 0;
        if (!self) {
            // Example: flags 0x30 give 2 (left only), 0x10 gives 1 (right only), no 0x10 gives 3.
            v.armsWant = (f & 0x10) == 0 ? 3 : (f & 0x20) != 0 ? 2 : 1;
            // A new or restarted formation snaps the arms with no per-arm animation.
            if (v.on && (!wasOn || v.at != wasAt)) {
                v.arms = v.armsBefore = v.armsWant;
                v.armAt[0] = v.armAt[1] = -1_000_000_000D;
            }
        }
        v.coolUntil = s.coolUntil() <= -999999L ? -1_000_000_000D : s.coolUntil();
        int fire = s.fire();
        // Our own gun takes only the server's stops and its charge-to-burst step; every other
        // change stays predicted locally.
        if (self) {
            if (fire == 0 && (firing || v.fire != 0)) {
                firing = false;
                if (v.fire == 2) v.endAt = now;
                v.lower(now);
                v.fire = 0;
            } else if (fire == 2 && v.fire == 1) {
                v.fire = 2;
                v.fireAt = s.fireAt();
            }
            return;
        }
        // The burst end time is recorded only when a burst, not a charge, stops.
        if (v.fire == 2 && fire == 0) v.endAt = now;
        if (v.fire != 0 && fire == 0) {
            v.lower(now);
        } else if (v.fire == 0 && fire != 0) {
            v.raise(now);
            if (!v.claw) v.arms = v.armsBefore = v.armsWant;
        }
        // A new fire phase clears any old end time.
        if (fire != 0 && v.fire != fire) v.endAt = -1_000_000_000D;
        v.fire = fire;
        v.fireAt = s.fireAt() <= -999999L ? -1_000_000_000D : s.fireAt();
    }

    /** Applies the server's energy, heat and cooldown for our own gun. */
    public static void acceptSelf(CannonNet43.Self p) {
        selfSeen++;
        // Energy is always taken from the server; heat only while not firing, so an ongoing burst
        // keeps its local prediction.
        localEnergy = p.energy();
        if (!firing) localHeat = p.heat();
        localCoolUntil = p.coolUntil() <= -999999L ? -1_000_000_000D : p.coolUntil();
    }

    /** Plays a server effect: 1 = hit, 2 = launch, 3 = denial, 4 = claw bolt. */
    public static void acceptFx(CannonNet43.Fx fx) {
        double now = CannonVis43.now();
        Minecraft mc = Minecraft.m_91087_();
        // The target is looked up only with a level and an id of 0 or more.
        Entity target = mc.f_91073_ != null && fx.target() >= 0 ? mc.f_91073_.m_6815_(fx.target()) : null;
        Vec3 at = new Vec3(fx.x(), fx.y(), fx.z());
        CannonVis43 shooter = CannonVis43.get(fx.caster());
        // Effects are drawn gold when the shooter uses the claw.
        boolean gold = shooter != null && shooter.claw;
        switch (fx.kind()) {
            case 1: {
                hitsSeen++;
                // arg 1 is the main hit: style 1 plus dust; any other arg gives style 3 without
                // dust.
                boolean main = fx.arg() == 1;
                CannonFx43.hit(at, now, main ? 1 : 3, target, gold);
                if (main) {
                    CannonFx43.dust(at, target, false);
                    dustBursts++;
                }
                CannonSounds43.hit(at, now);
                break;
            }
            case 2:
                launchesSeen++;
                CannonFx43.hit(at, now, 2, target, gold);
                CannonFx43.dust(at, target, true);
                dustBursts++;
                CannonSounds43.launch(at);
                break;
            case 3:
                // The server's denial code is shown as is; a denial for our own gun also releases
                // the local fire.
                deny(fx.arg(), now);
                if (mc.f_91074_ != null && fx.caster() == mc.f_91074_.m_19879_()) stopFiring();
                break;
            case 4:
                boltsSeen++;
                if (shooter != null) {
                    // Restarts the shooter's bolt arm raise only when its arms are down.
                    if (shooter.boltArms(now) <= 0.01F) shooter.boltUp = now;
                    shooter.boltLast = now;
                }
                // arg 1 fires from the left arm (1); anything else from the right (0).
                CannonFx43.bolt(fx.caster(), fx.arg() == 1 ? 1 : 0, at, fx.target(), now);
                break;
            default:
                break;
        }
    }
}
