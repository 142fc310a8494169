package dev.brivilia.ironman43.laser.client;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.ironman43.laser.IronManLaser43;
import dev.brivilia.ironman43.laser.LaserNet43;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client input for the laser. Captures press edges of {@code ClientEvents.XRAY} and drives a
 * press/hold/release state machine: a press starts the form locally and tells the server,
 * holding keeps it alive, releasing cancels the form or ends the beam. Form, beam start,
 * burst end and cooldown are predicted locally and corrected by inbound Fx/Self packets.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class LaserClient43 {
    private LaserClient43() {}

    private static boolean xPressedEdge;
    private static boolean lastX;
    private static boolean holding;
    private static double beatAt;            // last hold-beat send
    private static Object lastLevel;

    /** Synced values so client gates match the server; refreshed by acceptSelf(). */
    public static float localEnergy = 100f;
    public static double localCoolUntil = -1e9;
    public static double localRange = 40;
    public static int localMaxBurst = 80, localCooldown = 40; public static float localEnergyStart = 5f;

    /** Refusal toast state. */
    static double toastAt = -1e9;
    static int toastWhy;
    static double toastCoolEnd;

    public static long localPresses, localBursts, localReleases, localCancels, localDenied;
    public static long fxSeen, selfSeen, toasts, deniedByServer, fists;
    public static double lastPressTime = -1e9;

    /**
     * Trigger edges refused only because another player's beam is active. Kept apart
     * from {@link #localDenied}, which also counts busy, cooldown and energy refusals.
     */
    public static long firingRefusals;
    /** Hand mask picked by the last accepted press. */
    public static int lastHands = 3;

    /** Visual-clock time of the last local beam start/end. -1e9 = never. */
    public static double lastBeamStart = -1e9, lastBeamEnd = -1e9;

    /** Last toast reason kind. */
    public static String lastToast = "";

    /** Presses by a suit wearer who could not act yet; each asks the server to arm. */
    public static long zoneRefused;

    /** Auto-form window opened by such a press while the key stays held. */
    static double autoAt = -1e9, autoAsk = -1e9;
    public static long autoForms;

    /** Reflective hook into Mk85Hands43, looked up once; null if unavailable. */
    private static Method want;
    private static boolean wantLooked;

    /** Records press edges from keyboard and mouse so a quick tap is not missed by the tick. */
    @SubscribeEvent
    public static void ironmanLaserKey(InputEvent.Key e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        // GLFW action 1 is a press, so repeats and releases are ignored. OR-ing keeps the edge
        // until the tick consumes it.
        if (e.getAction() == 1) xPressedEdge |= ClientEvents.XRAY.m_90832_(e.getKey(), e.getScanCode());
    }

    @SubscribeEvent
    public static void ironmanLaserMouse(InputEvent.MouseButton.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (e.getAction() == 1) xPressedEdge |= ClientEvents.XRAY.m_90830_(e.getButton());
    }

    static boolean canAct(Minecraft mc, LocalPlayer p) {
        return canAct(mc, p, -1);
    }
    /** hands<0 -> any armed hand counts; otherwise the given hand mask must be armed. */
    static boolean canAct(Minecraft mc, LocalPlayer p, int hands) {
        return p != null && mc.f_91080_ == null && !mc.m_91104_()
            && (hands < 0 ? IronManLaser43.armed(p) : IronManLaser43.armed(p, hands)) && !p.m_5803_();
    }

    /** On the ground and not flying, riding, crouching, swimming or gliding. */
    static boolean grounded(Player p) {
        return p.m_20096_() && !p.m_150110_().f_35935_ && !p.m_20159_() && !p.m_6047_() && !p.m_6069_() && !p.m_21255_();
    }

    @SubscribeEvent
    public static void ironmanLaserTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Runs before the null check, so entering, switching or leaving a level (null included)
        // resets once. lastLevel is compared by identity only.
        if (lastLevel != mc.f_91073_) { lastLevel = mc.f_91073_; reset(); }
        if (mc.f_91073_ == null || mc.f_91074_ == null) { xPressedEdge = false; return; }
        LocalPlayer p = mc.f_91074_;
        double now = LaserVis43.now();

        LaserVis43 me = LaserVis43.of(p.m_19879_());
        // While holding or active, gate on the hands already chosen.
        boolean act = canAct(mc, p, !holding && !me.on() ? -1 : me.hands);
        boolean xKey = ClientEvents.XRAY.m_90857_();
        boolean xPress = xPressedEdge || (xKey && !lastX);
        lastX = xKey;
        // The edge is cleared once per tick whether or not it was used.
        xPressedEdge = false;

        // Suit worn but not able to act: ask the server and open the auto-form window.
        if (xPress && !act && !holding && !me.on() && mc.f_91080_ == null && !mc.m_91104_()
            && !p.m_5803_() && IronManLaser43.wearer(p)) {
            LaserNet43.act(1);
            zoneRefused++;
            autoAt = IronManLaser43.autoState(p) != 0 ? now : -1e9;
            autoAsk = now;
        } else if (autoAt != -1e9) {
            int st = IronManLaser43.autoState(p);
            // The window closes on key release, an active hold, autoState 0, or after 80 ticks
            // without being able to act.
            if (!xKey || holding || st == 0 || now - autoAt > 80) autoAt = -1e9;
            else if (act) {
                // Turning the window into a press lets the edge-fire block below start the form in
                // this same tick, so this block must stay before it.
                autoAt = -1e9; xPress = true;
                autoForms++;
            } else if (st == 2 && now - autoAsk >= 10) {
                autoAsk = now;
                LaserNet43.act(1);       // ask again
            }
        }

        // Edge-fire starts the form locally first and sends form.
        if (xPress && act && !holding && !me.on()) {
            // Refusals are checked in order: busy, another beam, cooldown, energy. Only the first
            // match counts and toasts.
            if (IronManLaser43.busy(p)) { localDenied++; toast(3, now); }
            else if (IronManLaser43.othersFiring(p)) {
                localDenied++;
                firingRefusals++;
                IronManLaser43.firingRefusals++;
                toast(4, now);
            }
            else if (localCoolUntil != -1e9 && now < localCoolUntil) { localDenied++; toast(1, now); }
            else if (localEnergy < localEnergyStart) { localDenied++; toast(2, now); }
            else {
                holding = true; beatAt = now;
                // Seed the ground blend only when no pose is showing.
                if (me.pose(LaserVis43.time(0)) <= 0) me.ground = me.oldGround = grounded(p) ? 1 : 0;
                me.hands = IronManLaser43.pickHands(p); lastHands = me.hands;
                me.startForm(now);
                lastPressTime = now;
                localPresses++;
                LaserSounds43.form(p);
                LaserNet43.act(1);
            }
        }

        if (holding) {
            if (xKey && act) {
                // Keep-alives go out every 5 ticks. beatAt was set at the press, so the first one
                // comes 5 ticks after it.
                if (now - beatAt >= 5) { beatAt = now; LaserNet43.act(2); } // keep-alive
                // The form lasts 14 ticks. The beam start is stamped at formAt + 14, not now, so a
                // late tick does not shift it. For example, formAt 100 and a tick at 115 give a
                // start of 114.
                if (me.forming && now - me.formAt >= 14) startBeam(p, me, me.formAt + 14);
                // Predict the end of a full-length burst.
                if (me.beaming && now - me.beamAt >= localMaxBurst) {
                    holding = false;
                    endBeam(p, me, me.beamAt + localMaxBurst);
                }
            } else {
                holding = false;
                localReleases++;
                LaserNet43.act(3);
                if (me.forming) { me.cancel(now); localCancels++; LaserSounds43.cancel(p); }
                // A beam lasts at least 4 ticks; a shorter release defers the end.
                else if (me.beaming) {
                    // For example, beamAt 200 and a release at 202 set stopDue to 204. The check
                    // after this block then ends the beam at 204.
                    if (now - me.beamAt >= 4) endBeam(p, me, now);
                    else me.stopDue = me.beamAt + 4;
                }
            }
        }
        // Deferred end of a short beam.
        if (me.beaming && me.stopDue != -1e9 && now >= me.stopDue) endBeam(p, me, me.stopDue);

        // Per-player kinematics, fists, body turn and sounds. A QA clock override freezes the body turn.
        boolean frozen = !Double.isNaN(LaserVis43.qaClock);
        for (AbstractClientPlayer pl : mc.f_91073_.m_6907_()) {
            if (IronManLaser43.deployed(pl) || IronManLaser43.armed(pl)) LaserPose43.install(pl);
            LaserVis43 v = LaserVis43.get(pl.m_19879_());
            if (v == null) continue;
            v.oldGround = v.ground;
            float want = grounded(pl) ? 1f : 0f;
            // Ground moves by 1/4 per tick toward its target, so 0 to 1 takes 4 ticks. oldGround
            // keeps the previous tick's value.
            v.ground = v.ground < want ? Math.min(want, v.ground + 1f / 4)
                                       : Math.max(want, v.ground - 1f / 4);
            if (v.pose(LaserVis43.time(0)) > 0.2f) {
                if (v.hand(0)) fist(pl, true);
                if (v.hand(1)) fist(pl, false);
            }
            if (v.on() && !frozen) pl.m_5618_(Mth.m_14189_(0.5f, pl.f_20883_, pl.f_20885_));  // turn the body halfway toward the head

            if (v.beaming) {
                LaserSounds43.loop(pl, v);
                // Fallback for a remote beam whose end never arrived.
                if (pl != p && now - v.beamAt > localMaxBurst + 40) v.end(now);
            }
            // Fallback for a remote form that never turned into a beam.
            if (v.forming && pl != p && now - v.formAt > 14 + 40) v.cancel(now);
        }
        // Every 40 ticks of player age, visuals whose entity id is gone from the level are
        // dropped.
        if (p.f_19797_ % 40 == 0)
            LaserVis43.ALL.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
    }

    /** Asks Mk85Hands43, when present, to hold the given arm in a fist pose. */
    static void fist(AbstractClientPlayer p, boolean right) {
        if (!wantLooked) {
            // This is set before the lookup so a failed lookup is never retried.
            wantLooked = true;
            try {
                Class<?> h = Class.forName("dev.brivilia.ironman43.client.Mk85Hands43");
                want = h.getMethod("want", AbstractClientPlayer.class, boolean.class, float.class, float.class, float.class);
            } catch (Throwable t) { /* mk85 absent */ }
        }
        if (want == null) return;
        // Failures are swallowed. fists counts only calls that returned.
        try { want.invoke(null, p, right, 0f, -90f, 0f); fists++; } catch (Throwable e) { }
    }

    static void startBeam(Player p, LaserVis43 v, double t0) {
        v.startBeam(t0);
        if (p == Minecraft.m_91087_().f_91074_) { lastBeamStart = t0; localBursts++; }
        LaserSounds43.fire(p, v);
    }

    /** Ends the beam; for the local player this also starts the predicted cooldown. */
    static void endBeam(Player p, LaserVis43 v, double t0) {
        boolean was = v.beaming;
        v.end(t0);
        if (p == Minecraft.m_91087_().f_91074_) {
            // Cooldown counts from t0, not from the call. For example, t0 280 with localCooldown
            // 40 gives 320.
            lastBeamEnd = t0; localCoolUntil = t0 + localCooldown; holding = false;
        }
        if (was) LaserSounds43.end(p);
    }

    static void toast(int why, double now) {
        toastAt = now; toastWhy = why; toastCoolEnd = localCoolUntil;
        // Codes 1, 2 and 4 have their own text. Any other code reads as "busy".
        lastToast = why == 1 ? "cooldown" : why == 2 ? "energy" : why == 4 ? "firing" : "busy"; toasts++;
    }

    static void reset() {
        LaserVis43.clear();
        LaserSounds43.clear();
        holding = false;
        // Energy is kept here. Only logout restores it to 100.
        localCoolUntil = -1e9;
    }

    @SubscribeEvent
    public static void ironmanLaserLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        reset(); localEnergy = 100f;
    }

    /** Inbound Fx triage. */
    public static void acceptFx(LaserNet43.Fx p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        fxSeen++;
        double now = LaserVis43.now();
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == p.caster();
        LaserVis43 v = LaserVis43.of(p.caster());

        Entity e = mc.f_91073_.m_6815_(p.caster());
        Player caster = e instanceof Player pl ? pl : null;

        switch (p.kind()) {
            case 1 -> {
                // Form: the local player's own form already started on the key press.
                if (!self) {
                    if (caster != null && v.pose(LaserVis43.time(0)) <= 0)
                        v.ground = v.oldGround = grounded(caster) ? 1 : 0;
                    v.hands = IronManLaser43.mask(p.reason());
                    // The start is backdated by the packet's age.
                    v.startForm(now - p.age());
                    if (caster != null) LaserSounds43.form(caster);
                }
            }
            case 2 -> {
                // Beam start.
                v.hands = IronManLaser43.mask(p.reason());
                if (self) {
                    // The local beam was usually already predicted. A start arrives here only if
                    // the prediction has not run, and it is stamped now.
                    if (!v.beaming && caster != null) startBeam(caster, v, now);
                } else {
                    if (caster != null && v.pose(LaserVis43.time(0)) <= 0)
                        v.ground = v.oldGround = grounded(caster) ? 1 : 0;
                    if (caster != null) startBeam(caster, v, now - p.age());
                    else v.startBeam(now - p.age());
                }
            }
            case 3 -> {
                // Beam end.
                if (v.beaming) {
                    if (caster != null) endBeam(caster, v, now);
                    else v.end(now);
                }
                if (self) holding = false;
            }
            case 4 -> {
                // Server cancel.
                if (self) { deniedByServer++; holding = false; }
                if (v.forming) { v.cancel(now); if (caster != null) LaserSounds43.cancel(caster); }
                else if (v.beaming) v.end(now);
            }
            default -> {}
        }
    }

    /** Inbound Self triage. */
    public static void acceptSelf(LaserNet43.Self p) {
        selfSeen++;
        double now = LaserVis43.now();
        localEnergy = p.energy();
        // The relative cooldown becomes an absolute end. A value of 0 or less clears it to -1e9.
        localCoolUntil = p.cooldownLeft() > 0 ? now + p.cooldownLeft() : -1e9;
        localRange = p.range();
        // The floor of 4 matches the minimum beam length.
        localMaxBurst = Math.max(4, p.maxBurstTicks());
        localCooldown = Math.max(0, p.cooldownTicks());
        localEnergyStart = p.energyToStart();
        // Any deny code other than 1, 2 or 4 is shown as busy (3).
        if (p.deny() != 0) toast(p.deny() == 1 ? 1 : p.deny() == 2 ? 2 : p.deny() == 4 ? 4 : 3, now);
    }

    /** QA reads the visual's phase. */
    public static String qaVis(int id) {
        LaserVis43 v = LaserVis43.get(id);
        if (v == null) return "none";
        return String.format("forming=%s beaming=%s form=%.1f beam=%.1f end=%.1f cancel=%.1f ground=%.2f",
            v.forming, v.beaming, v.formAt, v.beamAt, v.endAt, v.cancelAt, v.ground);
    }
}
