/*
 * Client-side repulsor and shield control for the local player, plus visual state for every
 * player. Key and mouse events only set edge flags; ironmanRepulsorTick consumes them at the end
 * of each client tick, in this order: mode cycling, shield toggling with auto-off checks, then a
 * press state machine that either becomes a beam or queues a shot, then the shot queue, then
 * per-player visuals. Each local action is predicted into RepulsorVis43 at once and sent with
 * RepulsorNet43.act. acceptFx and acceptSelf fold server packets into the same state, and all of
 * it is static and cleared by reset on level change or logout.
 */
package dev.brivilia.ironman43.skill.client;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.ExtraClient24;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.skill.Repulsor43;
import dev.brivilia.ironman43.skill.RepulsorMath43;
import dev.brivilia.ironman43.skill.RepulsorNet43;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Static subscriber for client events; all of its state lives in static fields shared by the event
 * handlers, the tick, the packet handlers and the callbacks installed in Repulsor43.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class RepulsorClient43 {

    /**
     * The edge flags are OR-set by input events and cleared once the tick reads them; lastR and
     * lastB hold the previous tick's polled key state so a held key also yields one rising edge.
     */
    private static boolean rPressedEdge, bPressedEdge, lastR, lastB, pressActive;
    /**
     * Start time of the current press; the beam begins 6.0 after it, and a tap's shot is due 3.0
     * after it.
     */
    private static double pressAt;
    private static int pressHand;
    private static boolean beamHeld;
    /**
     * Time of the last BEAM_BEAT sent; a new beat goes out once 4.0 has passed.
     */
    private static double beamBeatAt;
    /**
     * Earliest time the next queued shot may fire; -1e9 means no shot has been paced yet.
     */
    private static double nextShotAt = -1e9;
    /**
     * Hand to use for the next two-hand shot; -1 means not yet chosen, so nextHand starts from the
     * main hand.
     */
    private static int nextTwoHand = -1;
    /**
     * Pending shots as {hand, due time}; a release adds one only while fewer than two are waiting.
     */
    private static final ArrayDeque<double[]> QUEUE = new ArrayDeque<>();
    /**
     * Compared by identity with the current level each tick to detect a level switch.
     */
    private static Object lastLevel;

    /**
     * Locally predicted fire mode; both false means right hand, localLeft means left hand,
     * localTwo means two hands.
     */
    public static boolean localTwo, localLeft;
    public static float localHeat;
    public static boolean localOver;
    /**
     * Time of the last local mode change; for 10 units after it, server Mode and Self packets do
     * not overwrite localTwo and localLeft.
     */
    static double localTwoAt = -1e9;
    static double toastAt = -1e9;
    static boolean toastTwo;
    static int toastMode;

    public static boolean qaHold, qaShield;
    public static boolean qaShieldPress, qaNoAutoOff;
    private static boolean lastQaShield;
    private static boolean zPressedEdge, lastZ;
    public static long shieldRaises, shieldToggleOffs, shieldRefusedLocal, zoneRefused;
    /**
     * Time at which a press or shield request was refused while Repulsor43.autoState was non-zero;
     * the tick retries it for up to 80 units, and -1e9 means no retry is pending.
     */
    static double autoRAt = -1e9, autoZAt = -1e9;
    public static long autoShots, autoShields;
    public static long shieldAutoOffs;
    public static String lastAutoOff = "";
    public static long shieldHitsSeen, shieldDropsSeen;
    public static double lastShieldStart = -1e9, lastShieldEnd = -1e9, lastShieldHit = -1e9;
    public static boolean qaToggle;
    public static long localPresses, localFires, localBeams, toggles, shotsSeen, chargesSeen, beamsSeen, modesSeen, selfSeen, toasts;
    public static double lastShotTime = -1e9, lastPressTime = -1e9, lastBeamStart = -1e9, lastBeamEnd = -1e9;
    public static String lastToast = "";
    public static int lastShotHandSeen = -1;
    /**
     * Toast codes start at 3 so they share toastMode with the mode numbers 0 to 2.
     */
    static final int TOAST_BUSY = 3;
    static final int TOAST_FIRING = 4;
    static final int TOAST_OVER = 5;
    public static long overRefusals;
    public static long busyRefusals;
    public static int lastFreeHands = -1;
    public static long modeFiringRefusals, shieldFiringRefusals;
    /**
     * Time the last FIRE was sent; firing reports the local player as firing for 10 units after
     * it.
     */
    private static double lastFireSent = -1e9;

    static {
        // Shield hand for a player, but only while that player's visual state has the shield on;
        // otherwise -1.
        Repulsor43.clientShield = pl -> {
            RepulsorVis43 v = RepulsorVis43.get(pl.m_19879_());
            return v != null && v.shieldOn ? Repulsor43.shieldHand(pl) : -1;
        };
        Repulsor43.clientShieldSide = pl -> {
            RepulsorVis43 v = RepulsorVis43.get(pl.m_19879_());
            if (v != null && v.shieldSide >= 0 && (v.shieldOn || v.shieldActive(RepulsorVis43.now()))) {
                return v.shieldSide;
            }
            // With no stored side in use, the local player gets the side implied by its predicted
            // mode, while other players get the stored side, or -1 when they have no visual state.
            return pl == Minecraft.m_91087_().f_91074_ ? Repulsor43.shieldSideFor(localTwo, localLeft, pl) : v != null ? v.shieldSide : -1;
        };
        Repulsor43.clientFiring = RepulsorClient43::firing;
    }

    /**
     * The local player counts as firing while a press or beam is held, a shot is queued, or a FIRE
     * was sent within 10 units. Any player also counts while its beam is on or either hand charged
     * or shot within 10 units.
     */
    static boolean firing(Player pl) {
        double now = RepulsorVis43.now();
        if (pl == Minecraft.m_91087_().f_91074_ && (pressActive || beamHeld || !QUEUE.isEmpty() || now - lastFireSent < 10)) return true;
        RepulsorVis43 v = RepulsorVis43.get(pl.m_19879_());
        if (v == null) return false;
        if (v.beamOn) return true;
        for (int h = 0; h < 2; h++) if (now - v.chargeAt[h] < 10 || now - v.shotAt[h] < 10) return true;
        return false;
    }

    private RepulsorClient43() {}

    public static int mainHand(Player p) {
        // Hand indices are 0 and 1; the main hand is 1 only for a LEFT main arm.
        return p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
    }

    static int soloHand(Player p, boolean shielding) {
        int h = Repulsor43.soloHand(localLeft);
        // A shielding player's repulsor hand is moved off the shield hand, so the two never share
        // a hand.
        if (shielding && h == Repulsor43.shieldHand(p)) h = RepulsorMath43.other(h);
        return h;
    }

    @SubscribeEvent
    public static void ironmanRepulsorKey(InputEvent.Key e) {
        Minecraft mc = Minecraft.m_91087_();
        // Only presses count, and only with a player present and mc.f_91080_ null; OR-ing keeps a
        // quick tap that is released before the next tick.
        if (mc.f_91074_ == null || mc.f_91080_ != null || e.getAction() != GLFW.GLFW_PRESS) return;
        rPressedEdge |= ClientEvents.HEAT.m_90832_(e.getKey(), e.getScanCode());
        bPressedEdge |= ClientEvents.BREATH.m_90832_(e.getKey(), e.getScanCode());
        zPressedEdge |= ExtraClient24.SLOW.m_90832_(e.getKey(), e.getScanCode());
    }

    @SubscribeEvent
    public static void ironmanRepulsorMouse(InputEvent.MouseButton.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || e.getAction() != GLFW.GLFW_PRESS) return;
        rPressedEdge |= ClientEvents.HEAT.m_90830_(e.getButton());
        bPressedEdge |= ClientEvents.BREATH.m_90830_(e.getButton());
        zPressedEdge |= ExtraClient24.SLOW.m_90830_(e.getButton());
    }

    /**
     * Checks run in a fixed order and the first failure names the reason, so "suit" wins over the
     * others; the tick tests for exactly "suit" when a shield raise is refused.
     */
    public static String autoOff(Player p) {
        if (!Repulsor43.shieldReady(p)) return "suit";
        if (!p.m_6084_()) return "death";
        if (p.m_5803_()) return "sleep";
        if (p.m_150110_().f_35935_ || p.m_21255_()) return "flight";
        if (p.m_20142_()) return "sprint";
        return null;
    }

    static void shieldDown(Player p, RepulsorVis43 me, double now) {
        // Returning early when the shield is already down keeps the drop sound and end time from
        // repeating.
        if (!me.shieldOn) return;
        me.shieldOn = false;
        me.shieldEnd = now;
        lastShieldEnd = now;
        RepulsorSounds43.shieldDrop(p);
    }

    @SubscribeEvent
    public static void ironmanRepulsorTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Any change of level, including to or from null, wipes the per-level state before
        // anything else runs.
        if (lastLevel != mc.f_91073_) { lastLevel = mc.f_91073_; reset(); }

        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Edges are discarded while there is no level or player, so a stale press cannot fire
            // on the next join.
            zPressedEdge = bPressedEdge = rPressedEdge = false; return;
        }
        LocalPlayer p = mc.f_91074_;
        double now = RepulsorVis43.now();

        boolean act = canAct(mc, p);
        boolean rKey = ClientEvents.HEAT.m_90857_() || qaHold;
        boolean bKey = ClientEvents.BREATH.m_90857_();
        boolean rPress = rPressedEdge || (rKey && !lastR);

        // B cycles the mode: two-hand, right, left
        boolean bPress = bPressedEdge || (bKey && !lastB) || qaToggle;
        // Previous key states are saved only after both edges are computed, so each press is seen
        // once.
        lastR = rKey; lastB = bKey;
        bPressedEdge = rPressedEdge = qaToggle = false;

        // A mode change is refused with the firing toast while any hand is firing.
        if (bPress && mc.f_91080_ == null && Repulsor43.armed(p) && p.m_6084_()
                && Repulsor43.anyFiring(p)) {
            toast(TOAST_FIRING, now);
            modeFiringRefusals++; Repulsor43.firingRefusals++;
        } else if (bPress && mc.f_91080_ == null && Repulsor43.armed(p) && p.m_6084_()) {
            // Steps to the next mode modulo 3 and decodes it with 0 as two-hand and 2 as left;
            // anything else is right. So two-hand (0) goes to right (1), then left (2), then back
            // to two-hand.
            int mode = (Repulsor43.mode(localTwo, localLeft) + 1) % 3;
            localTwo = mode == 0; localLeft = mode == 2;
            localTwoAt = now; toast(mode, now); toggles++;
            RepulsorNet43.act(RepulsorNet43.MODE, 0);
            RepulsorVis43.of(p.m_19879_()).two = localTwo;
        }
        RepulsorVis43 me = RepulsorVis43.of(p.m_19879_());

        // Z toggles the shield
        boolean zKey = ExtraClient24.SLOW.m_90857_();
        boolean zPress = zPressedEdge || (zKey && !lastZ);
        lastZ = zKey; zPressedEdge = false;

        // A change in qaShield becomes a Z press only when it differs from the current shield
        // state.
        if (qaShield != lastQaShield) { lastQaShield = qaShield; zPress |= qaShield != me.shieldOn; }
        if (qaShieldPress) { qaShieldPress = false; zPress = true; }

        if (zPress && mc.f_91080_ == null && (!p.m_150110_().f_35935_ || p.m_20096_())) {
            // Lowering does not depend on canAct; only raising does.
            if (me.shieldOn) {
                shieldToggleOffs++;
                shieldDown(p, me, now); RepulsorNet43.act(RepulsorNet43.SHIELD_OFF, 0);
            } else if (act && Repulsor43.anyFiring(p)) {
                toast(TOAST_FIRING, now); shieldFiringRefusals++; Repulsor43.firingRefusals++;
                shieldRefusedLocal++;
            } else if (act && (qaNoAutoOff || autoOff(p) == null)) {
                shieldRaises++; me.shieldStart = now; lastShieldStart = now;
                me.shieldSide = Repulsor43.shieldSideFor(localTwo, localLeft, p);
                me.shieldOn = true;
                RepulsorSounds43.shieldForm(p);
                RepulsorNet43.act(RepulsorNet43.SHIELD_ON, 0);
            } else {
                shieldRefusedLocal++;
                // When the only obstacle is "suit" for a wearer, the request still goes to the
                // server, and a retry is armed if autoState is non-zero.
                if (!qaNoAutoOff && "suit".equals(autoOff(p)) && !p.m_5803_() && Repulsor43.wearer(p)) {
                    RepulsorNet43.act(RepulsorNet43.SHIELD_ON, 0);
                    zoneRefused++; autoZAt = Repulsor43.autoState(p) != 0 ? now : -1e9;
                }
            }
        } else if (autoZAt != -1e9 && mc.f_91080_ == null) {
            // The retry is dropped once the shield is up, autoState is 0, or 80 units have passed;
            // otherwise it raises the shield as soon as canAct and autoOff allow.
            if (me.shieldOn || Repulsor43.autoState(p) == 0 || now - autoZAt > 80) autoZAt = -1e9;
            else if (act && autoOff(p) == null) {
                autoZAt = -1e9; shieldRaises++; autoShields++;
                me.shieldStart = now; lastShieldStart = now;
                me.shieldSide = Repulsor43.shieldSideFor(localTwo, localLeft, p);
                me.shieldOn = true;
                RepulsorSounds43.shieldForm(p);
                RepulsorNet43.act(RepulsorNet43.SHIELD_ON, 0);
            }
        }

        // Runs every tick, so a shield that is already up drops as soon as any autoOff condition
        // appears.
        if (me.shieldOn && !qaNoAutoOff) {
            String why = autoOff(p);
            if (why != null) {
                shieldAutoOffs++; lastAutoOff = why;
                shieldDown(p, me, now); RepulsorNet43.act(RepulsorNet43.SHIELD_OFF, 0);
            }
        }
        boolean shielding = me.shieldOn;

        boolean twoNow = localTwo && Repulsor43.bothHands(p);
        // A shield occupies one hand, so the visual stays out of two-hand pose while shielding,
        // even in two-hand mode.
        me.two = twoNow && !shielding;

        // repulsor presses
        boolean busy = rPress && act && !pressActive && !localOver
                && !Repulsor43.weaponsTakeFire(p)
                && Repulsor43.allHandsBusy(p);

        // the overheat toast only shows on a press
        if (rPress && act && !pressActive && localOver && !Repulsor43.weaponsTakeFire(p)) {
            toast(TOAST_OVER, now); overRefusals++;
        }
        if (busy) { toast(TOAST_BUSY, now); busyRefusals++; }

        // With no hands available to a wearer, the press goes to the server on the solo hand and
        // is consumed here instead of starting a local charge; a retry is armed if autoState is
        // non-zero.
        if (!busy && rPress && mc.f_91080_ == null && !mc.m_91104_() && !pressActive
                && !p.m_5803_() && Repulsor43.hands(p) == 0 && Repulsor43.wearer(p)
                && !Repulsor43.weaponsTakeFire(p)) {
            RepulsorNet43.act(RepulsorNet43.PRESS, soloHand(p, shielding));
            zoneRefused++;
            rPress = false;
            autoRAt = Repulsor43.autoState(p) != 0 ? now : -1e9;
        } else if (autoRAt != -1e9) {
            // The retry needs the key still held; once hands become available within 80 units it
            // fakes a fresh press.
            if (!rKey || pressActive || Repulsor43.autoState(p) == 0 || now - autoRAt > 80) autoRAt = -1e9;
            else if (Repulsor43.hands(p) != 0 && act) { autoRAt = -1e9; rPress = true; autoShots++; }
        }

        if (rPress && act && !pressActive && !localOver && !busy && !Repulsor43.weaponsTakeFire(p)) {
            lastFreeHands = Repulsor43.hands(p);
            pressActive = true; pressAt = now; beamHeld = false;
            // Two-hand without a shield alternates hands, two-hand with a shield uses the main
            // hand, and single-hand mode uses the solo hand; a non-negative fireHand result then
            // overrides the choice.
            int hand = twoNow && !shielding ? nextHand(p)
                    : twoNow ? mainHand(p) : soloHand(p, shielding);
            int fh = Repulsor43.fireHand(p, hand); hand = fh < 0 ? hand : fh;
            pressHand = hand;
            // The visual window covers the 6.0 wind-up plus 12.0 of activity, so now + 18.
            me.activity(hand, now, now + 12.0 + 6.0);
            me.chargeAt[hand] = now;
            lastPressTime = now;
            localPresses++;
            RepulsorSounds43.charge(p);
            RepulsorNet43.act(RepulsorNet43.PRESS, hand);
        }

        // hold past the wind-up and it becomes a beam, otherwise release fires
        if (pressActive) {
            if (rKey && act) {
                // Weapons that take the fire end the press at the wind-up point, with neither a
                // beam nor a queued shot.
                if (!beamHeld && now - pressAt >= 6.0 && Repulsor43.weaponsTakeFire(p)) {
                    // weapons take the fire: the press ends without a beam
                    pressActive = false;
                } else if (!beamHeld && now - pressAt >= 6.0) {
                    beamHeld = true; beamBeatAt = now; localBeams++;
                    // A two-hand beam uses both bits (3); otherwise only the press hand's bit is
                    // set, so hand 1 gives mask 2.
                    int mask = twoNow && !shielding ? 3 : 1 << pressHand;
                    RepulsorNet43.act(RepulsorNet43.BEAM_ON, pressHand);
                    beamOn(p, me, mask, now);
                } else if (beamHeld) {
                    me.activity(pressHand, now, now + 12.0);
                    // While the beam is held, a keepalive beat goes to the server at most every
                    // 4.0 units.
                    if (now - beamBeatAt >= 4.0) {
                        beamBeatAt = now; RepulsorNet43.act(RepulsorNet43.BEAM_BEAT, pressHand);
                    }
                } else me.activity(pressHand, now, now + 12.0);
            } else {
                if (beamHeld) {
                    beamHeld = false;
                    RepulsorNet43.act(RepulsorNet43.BEAM_OFF, pressHand);
                    beamOff(me, now);
                } else if (act && QUEUE.size() < 2) QUEUE.add(new double[]{pressHand, pressAt + 3.0});
                pressActive = false;
            }
        }

        // Queued shots are discarded when the player cannot act or weapons take the fire.
        if (!QUEUE.isEmpty() && (!act || Repulsor43.weaponsTakeFire(p))) QUEUE.clear();
        while (!QUEUE.isEmpty()) {
            double[] q = QUEUE.peek();
            // A shot waits for both its own due time and the pacing limit: a press at 100 is due
            // at 103, but with nextShotAt at 105 it fires at 105.
            double at = Math.max(q[1], nextShotAt);
            if (now < at) break;
            QUEUE.poll();
            int hand = (int) q[0];
            int fh = Repulsor43.fireHand(p, hand);
            // Unavailable shots are dropped inside the loop; the break after a real shot limits
            // firing to one per tick.
            if (fh < 0 && Repulsor43.allHandsBusy(p)) {
                // no free hand: drop this shot and try the next queued one
                continue;
            }
            hand = fh < 0 ? hand : fh;
            nextShotAt = RepulsorMath43.nextShot(nextShotAt, now, RepulsorMath43.interval(localTwo));
            localFires++;
            // With no fresh charge (never charged, or already shot since), the charge time is set
            // 3.0 back so the visual shows a finished charge.
            if (me.chargeAt[hand] == -1e9 || me.shotAt[hand] >= me.chargeAt[hand]) me.chargeAt[hand] = now - 3.0;
            me.activity(hand, now, now + 12.0);
            lastFireSent = now;
            RepulsorNet43.act(RepulsorNet43.FIRE, hand);
            break;
        }

        // update the visuals of every player wearing the housing
        double t = RepulsorVis43.time(0f);
        for (AbstractClientPlayer pl : mc.f_91073_.m_6907_()) {
            if (!IronMan43.wearsHousing(pl)) continue;
            RepulsorPose43.install(pl);
            RepulsorVis43 v = RepulsorVis43.get(pl.m_19879_());
            if (v == null) continue;
            // A live beam keeps each hand in its mask raised for another 12.0 every tick.
            if (v.beamOn) { int mask = v.beamMask; for (int h = 0; h < 2; h++) if ((mask & 1 << h) != 0) v.raise(h, now, now + 12.0); }
            if (v.active(t)) {
                if (Double.isNaN(RepulsorVis43.qaClock)) pl.m_5618_(Mth.m_14189_(0.5f, pl.f_20883_, pl.f_20885_));
            }
            RepulsorSounds43.beamLoop(pl, v);
            RepulsorSounds43.shieldLoop(pl, v);
            if (!v.shieldHits.isEmpty() && Double.isNaN(RepulsorVis43.qaClock) && !RepulsorFx43.qaKeepBolts) {
                // Shield hits are pruned 24.0 after they land, unless qaClock is set or
                // qaKeepBolts is on.
                v.shieldHits.removeIf(hit -> now - hit[0] > 24.0);
            }
        }
        RepulsorFx43.tick(mc, now);
    }

    /** Whether this client can act on a press. */
    static boolean canAct(Minecraft mc, LocalPlayer p) {
        // Being alive is not checked here; the mode and shield paths test m_6084_ separately where
        // they need it.
        return p != null && mc.f_91080_ == null && !mc.m_91104_()
                && Repulsor43.armed(p) && !p.m_5803_();
    }

    static int nextHand(Player p) {
        double now = RepulsorVis43.now();
        // The alternation restarts from the main hand when it is unset or more than 20 units have
        // passed since nextShotAt, so a right-handed player fires 0, 1, 0 and so on.
        if (nextTwoHand < 0 || (nextShotAt != -1e9 && now - nextShotAt > 20)) nextTwoHand = mainHand(p);
        int h = nextTwoHand; nextTwoHand = RepulsorMath43.other(h);
        return h;
    }

    static void beamOn(Player p, RepulsorVis43 v, int mask, double now) {
        // A new beam stamps its start and clears both join times; widening a live beam sets a join
        // time 2.4 ahead only for hands newly in the mask, e.g. mask 1 to 3 sets beamJoin[1].
        if (!v.beamOn) { v.beamStart = now; v.beamJoin[0] = v.beamJoin[1] = -1e9; }
        else for (int h = 0; h < 2; h++) if ((mask & 1 << h & ~v.beamMask) != 0) v.beamJoin[h] = now + 2.4000000953674316;
        v.beamOn = true; v.beamMask = mask;
        for (int h = 0; h < 2; h++) if ((mask & 1 << h) != 0) v.raise(h, now, now + 12.0);
        // Only the local player's beam start is recorded in lastBeamStart.
        if (p == Minecraft.m_91087_().f_91074_) lastBeamStart = v.beamStart;
    }

    static void beamOff(RepulsorVis43 v, double now) {
        if (v.beamOn) v.beamEnd = now;
        v.beamOn = false;
        // Each hand that was beaming stays raised at least 6.0 after the beam stops.
        for (int h = 0; h < 2; h++) if ((v.beamMask & 1 << h) != 0) v.until[h] = Math.max(v.until[h], now + 6.0);
        lastBeamEnd = now;
    }

    static void toast(int mode, double now) {
        // Codes 0 to 2 name modes and 3 to 5 name refusals; toastTwo is true only for code 0.
        toastAt = now; toastMode = mode; toastTwo = mode == 0;
        lastToast = mode == TOAST_FIRING ? "firing" : mode == TOAST_BUSY ? "busy"
                : mode == TOAST_OVER ? "overheat" : mode == 0 ? "two" : mode == 2 ? "left" : "right";
        toasts++;
    }

    static void reset() {
        // Clears the visual, effect and sound state along with any in-flight press, queue and
        // pacing; the mode fields survive, and only logout clears them.
        RepulsorVis43.clear(); RepulsorFx43.clear(); RepulsorSounds43.clear();
        QUEUE.clear(); beamHeld = false; pressActive = false;
        zPressedEdge = false;
        nextShotAt = -1e9; lastFireSent = -1e9; nextTwoHand = -1; localHeat = 0; localOver = false;
    }

    @SubscribeEvent
    public static void ironmanRepulsorLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing both mode flags leaves the local mode on right hand.
        reset(); localTwo = false; localLeft = false;
    }

    /**
     * Applies one server effect packet to the caster's visual state, creating that state if
     * needed; the caster entity may be missing, in which case sounds are skipped.
     */
    public static void acceptFx(RepulsorNet43.Fx p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        double now = RepulsorVis43.now();
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == p.caster();
        RepulsorVis43 v = RepulsorVis43.of(p.caster());
        Entity caster = mc.f_91073_.m_6815_(p.caster());
        switch (p.kind()) {
            case 1 -> {
                chargesSeen++;
                // The low bit picks the hand; bit value 4 marks two-hand and can only turn v.two
                // on here.
                int hand = p.hand() & 1; v.two = (p.hand() & 4) != 0 || v.two;
                v.activity(hand, now, now + 12.0 + 6.0);
                v.chargeAt[hand] = now;
                if (caster instanceof Player pl) RepulsorSounds43.charge(pl);
            }
            case 2 -> {
                shotsSeen++;
                // Other players' two-hand flag follows the packet, while the local player keeps
                // its predicted one.
                int hand = p.hand() & 1; if (!self) v.two = (p.hand() & 4) != 0;
                // The charge time is set 3.0 back when there is no charge, it predates the last
                // shot, or it is older than 20 units.
                if (v.chargeAt[hand] == -1e9 || v.chargeAt[hand] <= v.shotAt[hand] || now - v.chargeAt[hand] > 20.0) v.chargeAt[hand] = now - 3.0;
                v.shotAt[hand] = now;
                v.activity(hand, now, now + 12.0);
                RepulsorFx43.shot(mc, p, now);
                if (caster instanceof Player pl) RepulsorSounds43.fire(pl);
                if (self) { lastShotTime = now; lastShotHandSeen = hand; }
            }
            case 3 -> {
                beamsSeen++;
                boolean on = p.a() > 0.5f;
                // The beam is on when a() is above 0.5; the low two bits are the hand mask, and
                // two-hand means both bits are set.
                if (on) { v.two = Integer.bitCount(p.hand() & 3) > 1; beamOn(caster instanceof Player pl ? pl : null, v, p.hand() & 3, now); }
                else beamOff(v, now);
            }
            case 4 -> {
                modesSeen++;
                boolean forced = (p.hand() & 8) != 0;
                // The low three bits encode the mode: 2 is two-hand, 3 is left, anything else is
                // right; bit value 8 marks a forced change.
                boolean two = (p.hand() & 7) == 2, left = (p.hand() & 7) == 3;
                v.two = two;
                // A forced change overrides even a recent local choice and clears localTwoAt; an
                // unforced one is ignored for 10 units after a local change.
                if (self && forced) {
                    toast(TOAST_FIRING, now); localTwoAt = -1e9; localTwo = two; localLeft = left;
                } else if (self && (localTwoAt == -1e9 || now - localTwoAt > 10)) {
                    if (localTwo != two || localLeft != left) toast(Repulsor43.mode(two, left), now);
                    localTwo = two; localLeft = left;
                }
            }
            case 5 -> {
                boolean on = p.a() > 0.5f;
                if (on) {
                    // bit 4 carries an explicit side; otherwise it is derived from the caster
                    v.shieldSide = (p.hand() & 4) != 0 ? p.hand() & 1
                            : caster instanceof Player op ? Repulsor43.shieldSideFor(true, false, op) : -1;
                    // The form sound plays only for other players, since the local raise already
                    // played it.
                    if (!v.shieldOn) { v.shieldStart = now;
                        if (caster instanceof Player pl && !self) RepulsorSounds43.shieldForm(pl);
                    }
                    v.shieldOn = true;
                } else {
                    if (v.shieldOn) { v.shieldEnd = now;
                        // the local player's own plain drop already played its sound
                        if (caster instanceof Player pl && (!self || p.hand() != 0)) RepulsorSounds43.shieldDrop(pl);
                        if (self) lastShieldEnd = now;
                    }
                    v.shieldOn = false;
                    shieldDropsSeen++;
                    // A non-zero drop code names the reason: 1 is energy, 3 is refused, and any
                    // other is server; code 0 leaves lastAutoOff as it was.
                    if (self && p.hand() != 0) lastAutoOff = p.hand() == 1 ? "energy"
                            : p.hand() == 3 ? "refused" : "server";
                }
            }
            case 6 -> { shieldHitsSeen++; lastShieldHit = now;
                // Each hit is stored as {time, x, y, z, hand, seed}; the tick prunes entries older
                // than 24.0.
                v.shieldHits.add(new double[] {now, p.x(), p.y(), p.z(), p.hand(), p.seed()});
                RepulsorSounds43.shieldHit(new Vec3(p.x(), p.y(), p.z()), p.hand());
            }
            default -> {
            }
        }
    }

    /**
     * Heat and overheat are always taken from the server; the mode is taken only when there has
     * been no local change in the last 10 units.
     */
    public static void acceptSelf(RepulsorNet43.Self p) {
        selfSeen++;
        localHeat = p.heat(); localOver = p.overheated();
        double now = RepulsorVis43.now();
        if (localTwoAt == -1e9 || now - localTwoAt > 10) { localTwo = p.two(); localLeft = p.left(); }
    }

    public static Vec3 aim(Player p, float partial) { return RepulsorFx43.aim(p, partial); }

    /**
     * Debug text of one entity's visual state, or "none" when it has no state.
     */
    public static String qaVis(int id) {
        RepulsorVis43 v = RepulsorVis43.get(id);
        if (v == null) return "none";
        return String.format("two=%s from=[%.1f,%.1f] until=[%.1f,%.1f] charge=[%.1f,%.1f] shot=[%.1f,%.1f] beam=%s/%d [%.1f,%.1f]",
                v.two, v.from[0], v.from[1], v.until[0], v.until[1], v.chargeAt[0], v.chargeAt[1],
                v.shotAt[0], v.shotAt[1], v.beamOn, v.beamMask, v.beamStart, v.beamEnd);
    }

    /**
     * Hand weight at the current time, or 0 when the entity has no visual state.
     */
    public static float qaWeight(int id, int hand) {
        RepulsorVis43 v = RepulsorVis43.get(id);
        return v == null ? 0 : v.weight(hand, RepulsorVis43.time(0f));
    }
}
