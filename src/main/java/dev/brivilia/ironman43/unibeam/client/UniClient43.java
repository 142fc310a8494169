/*
 * Drives the client side of the unibeam. Key and mouse events buffer a press, and each client tick
 * turns presses, holds and releases into a charge, beam and cancel timeline on the local player's
 * UniVis43, sending UniNet43 action 1 for a press, 2 as a heartbeat and 3 for a release. acceptFx
 * replays other casters' states from server packets, back-dated by their age, and acceptSelf
 * overwrites the local energy, cooldown and limits that the press checks read. The tick also eases
 * each player's ground blend, fist and body pose and prunes state for entities that have left the
 * level. All state is static and shared, and reset clears it on a level change or logout.
 */
package dev.brivilia.ironman43.unibeam.client;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.ironman43.unibeam.UniNet43;
import dev.brivilia.ironman43.unibeam.Unibeam43;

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

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class UniClient43 {
    /**
     * Set by the input events so that a press and release falling between two ticks still counts;
     * the tick consumes and clears it.
     */
    private static boolean cPressedEdge;

    /**
     * Auto-charge times in visual-clock ticks; -1e9 marks them idle, and the tick compares against
     * that exact value.
     */
    static double autoAt = -1e9;
    static double autoAsk = -1e9;
    public static long autoCharges;

    /**
     * Local copies of server values, overwritten by acceptSelf; these defaults apply until the
     * first sync.
     */
    public static float localEnergy = 100f;
    public static double localCoolUntil = -1e9;
    public static double localRange = 48.0;
    public static int localMaxBeam = 60;
    public static int localCooldown = 80;
    public static float localEnergyStart = 25f;

    /**
     * The last refusal toast: when it fired, its reason code, and the cooldown end captured at
     * that moment.
     */
    static double toastAt = -1e9;
    static int toastWhy;
    static double toastCoolEnd;

    public static long firingRefusals;

    private UniClient43() {}

    /**
     * Only action 1 is buffered, and only while a player exists and no screen is open, so releases
     * are ignored.
     */
    @SubscribeEvent
    public static void ironmanUnibeamKey(InputEvent.Key e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        if (e.getAction() == 1) {
            cPressedEdge |= ClientEvents.COLD.m_90832_(e.getKey(), e.getScanCode());
        }
    }

    @SubscribeEvent
    public static void ironmanUnibeamMouse(InputEvent.MouseButton.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        if (e.getAction() == 1) {
            cPressedEdge |= ClientEvents.COLD.m_90830_(e.getButton());
        }
    }

    /**
     * Starting or keeping a local charge needs a player, no open screen, the game-state check
     * clear, Unibeam43 reporting the player armed, and the player state check clear.
     */
    static boolean canAct(Minecraft mc, LocalPlayer p) {
        return p != null && mc.f_91080_ == null && !mc.m_91104_() && Unibeam43.armed(p) && !p.m_5803_();
    }

    /**
     * All six checks must pass; the result is the target of the ground blend and the seed for a
     * fresh sub-pose.
     */
    static boolean grounded(Player p) {
        return p.m_20096_() && !p.m_150110_().f_35935_ && !p.m_20159_() && !p.m_6047_() && !p.m_6069_() && !p.m_21255_();
    }

    /**
     * lastC holds the previous tick's key state for edge detection, holding is true while the
     * local player keeps a charge or beam going, beatAt paces heartbeats, and lastLevel detects a
     * level change.
     */
    private static boolean lastC;
    private static boolean holding;
    private static double beatAt;
    private static Object lastLevel;

    @SubscribeEvent
    public static void ironmanUnibeamTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A new or absent level wipes all visual, sound and anchor state, so nothing carries over
        // between worlds.
        if (lastLevel != mc.f_91073_) {
            lastLevel = mc.f_91073_;
            reset();
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            cPressedEdge = false; // drop the buffered press
            return;
        }
        LocalPlayer p = mc.f_91074_;
        double now = UniVis43.now();
        boolean act = canAct(mc, p);
        boolean cKey = ClientEvents.COLD.m_90857_();
        // A press counts if an event buffered one or the held state rose since last tick; the
        // buffer is then cleared so each press is used once.
        boolean cPress = cPressedEdge || (cKey && !lastC);
        lastC = cKey;
        cPressedEdge = false;

        // The branch below is only for a wearer who can't act yet; it still tells the server about
        // the press.
        UniVis43 me = UniVis43.of(p.m_19879_());
        // a wearer who can't act yet: send the press and watch for the auto-charge
        if (cPress && !act && !holding && mc.f_91080_ == null && !mc.m_91104_() && !p.m_5803_() && Unibeam43.wearer(p)) {
            UniNet43.act(1);
            // Waiting only starts if Unibeam43 already reports a nonzero auto state; otherwise the
            // press is just sent.
            autoAt = Unibeam43.autoState(p) != 0 ? now : -1e9;
            autoAsk = now;
        } else if (autoAt != -1e9) {
            int st = Unibeam43.autoState(p);
            // The wait is given up once the key is released, a hold starts, the auto state drops
            // to 0, or 80 ticks pass.
            if (!cKey || holding || st == 0 || now - autoAt > 80) {
                autoAt = -1e9;
            } else if (act) {
                autoAt = -1e9;
                cPress = true; // fire it as a real press
                autoCharges++;
            } else if (st == 2 && now - autoAsk >= 10) {
                autoAsk = now;
                UniNet43.act(1); // re-send the press every 10 ticks while waiting
            }
        }

        // A refused press never sets holding. The reasons are checked in order, so others firing
        // beats cooldown and cooldown beats low energy; for example, energy 20 against the default
        // start cost of 25 shows toast 2.
        if (cPress && act && !holding && !me.on()) {
            if (Unibeam43.othersFiring(p)) {
                localDenied++;
                firingRefusals++;
                toast(3, now);
            } else if (localCoolUntil != -1e9 && now < localCoolUntil) {
                localDenied++;
                toast(1, now); // cooling down, not out of charge
            } else if (localEnergy < localEnergyStart) {
                localDenied++;
                toast(2, now); // not enough energy to start
            } else {
                holding = true;
                beatAt = now;
                // The ground blend is only snapped to the current state when the pose is fully
                // retracted, so a pose already in motion keeps its blend.
                if (me.pose(UniVis43.time(0f)) <= 0f) {
                    me.ground = me.oldGround = grounded(p) ? 1f : 0f; // idle, seed the sub-pose
                }
                me.startCharge(now);
                lastPressTime = now;
                localPresses++;
                UniSounds43.charge(p);
                UniNet43.act(1);
            }
        }
        if (holding) {
            if (cKey && act) {
                // A heartbeat goes out every 5 ticks while the key stays down and acting stays
                // possible.
                if (now - beatAt >= 5) {
                    beatAt = now;
                    UniNet43.act(2);
                }
                // local beam timing
                if (me.charging && now - me.chargeAt >= 33) {
                    // Dated at chargeAt + 33 rather than now, so a late tick doesn't stretch the
                    // 33-tick charge; the end below is dated at beamAt + localMaxBeam for the same
                    // reason.
                    startBeam(p, me, me.chargeAt + 33);
                }
                if (me.beaming && now - me.beamAt >= localMaxBeam) {
                    holding = false;
                    endBeam(p, me, me.beamAt + localMaxBeam);
                }
            } else {
                // The key was released or acting is no longer possible: the server gets a release
                // and whichever phase is running is wound down.
                holding = false;
                localReleases++;
                UniNet43.act(3);
                if (me.charging) {
                    me.cancel(now); // wind back, no beam
                    lastCancelTime = now;
                    localCancels++;
                    UniSounds43.cancel(p);
                } else if (me.beaming) {
                    // a beam lasts at least 6 ticks
                    if (now - me.beamAt >= 6) {
                        endBeam(p, me, now);
                    } else {
                        // On an early release the end is deferred to beamAt + 6 and carried out by
                        // the stopDue check below.
                        me.stopDue = me.beamAt + 6;
                    }
                }
            }
        }
        // This also carries out a deferred end; endBeam is given the due time, not now.
        if (me.beaming && me.stopDue != -1e9 && now >= me.stopDue) {
            endBeam(p, me, me.stopDue);
        }

        // A non-NaN qaClock means the visual clock is frozen, which turns off the body rotation
        // blend.
        boolean frozen = !Double.isNaN(UniVis43.qaClock);
        // Runs for every player in the level, the local one included; pose hooks go to anyone with
        // the unibeam deployed or armed.
        for (AbstractClientPlayer pl : mc.f_91073_.m_6907_()) {
            if (Unibeam43.deployed(pl) || Unibeam43.armed(pl)) {
                UniPose43.install(pl);
            }
            UniVis43 v = UniVis43.get(pl.m_19879_());
            if (v == null) {
                continue;
            }
            v.oldGround = v.ground;
            float want = grounded(pl) ? 1f : 0f; // 1 on the ground, 0 in the air, eased by 0.25 a tick
            // The blend moves at most 0.25 toward the target per tick, so a full swing from air to
            // ground takes 4 ticks; oldGround keeps the previous value for interpolation.
            v.ground = v.ground < want ? Math.min(want, v.ground + 0.25f) : Math.max(want, v.ground - 0.25f);
            // Above a pose of 0.3, each hand not already claimed in armTaken gets a fist request.
            if (v.pose(UniVis43.time(0f)) > 0.3f) {
                for (int h = 0; h < 2; h++) {
                    if (!v.armTaken[h]) {
                        fist(pl, h == 0); // fist pose while the body is deployed
                    }
                }
            }
            if (v.on() && !frozen) {
                pl.m_5618_(Mth.m_14189_(0.5f, pl.f_20883_, pl.f_20885_));
            }
            if (v.beaming) {
                UniSounds43.loop(pl, v);
                // Remote states are only ended here when no end packet arrived: beams after
                // localMaxBeam + 40 ticks (100 with the default 60), and charges after 73 ticks,
                // which is 40 past the 33-tick charge.
                if (pl != p && now - v.beamAt > localMaxBeam + 40) {
                    v.end(now); // remote safety net
                }
            }
            if (v.charging && pl != p && now - v.chargeAt > 73) {
                v.cancel(now); // remote safety net
            }
        }
        // Every 40 ticks of the local player's tick count, visual state for entities missing from
        // the level is dropped, and anchors keep only ids that still have visual state.
        if (p.f_19797_ % 40 == 0) {
            UniVis43.ALL.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
            UniAnchor43.ANCHORS.keySet().retainAll(UniVis43.ALL.keySet());
        }
    }

    /**
     * A cached reflective hook. wantLooked makes the lookup run once, so a missing class leaves
     * want null and fist returns at once from then on.
     */
    private static Method want;
    private static boolean wantLooked;
    public static long fists; // fist poses driven

    // optional hand hook, looked up once by reflection
    static void fist(AbstractClientPlayer p, boolean right) {
        if (!wantLooked) {
            wantLooked = true;
            try {
                want = Class.forName("dev.brivilia.ironman43.client.Mk85Hands43")
                    .getMethod("want", AbstractClientPlayer.class, boolean.class, float.class);
            } catch (Throwable t) {
                want = null;
            }
        }
        if (want == null) {
            return;
        }
        // Any failure of the call is swallowed, and fists only counts calls that returned.
        try {
            want.invoke(null, p, right, 0.0f);
            fists++;
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * The local bookkeeping only happens when p is the client's own player; the sound plays for
     * anyone.
     */
    static void startBeam(Player p, UniVis43 v, double t0) {
        v.startBeam(t0);
        if (p == Minecraft.m_91087_().f_91074_) {
            lastBeamStart = t0;
            localBeams++;
        }
        UniSounds43.fire(p, v);
    }

    static void endBeam(Player p, UniVis43 v, double t0) {
        boolean was = v.beaming; // read before end() clears it
        v.end(t0);
        // For the local player, an end starts the cooldown at the end time plus localCooldown (an
        // end at 500 with 80 gives 580) and clears holding.
        if (p == Minecraft.m_91087_().f_91074_) {
            lastBeamEnd = t0;
            localCoolUntil = t0 + localCooldown;
            holding = false;
        }
        if (was) {
            UniSounds43.tail(p);
        }
    }

    /**
     * lastToast gets a short label; any code other than 1 or 3 is labelled energy.
     */
    static void toast(int why, double now) { // 1 cooldown, 2 out of energy, 3 others firing
        toastAt = now;
        toastWhy = why;
        toastCoolEnd = localCoolUntil;
        lastToast = why == 1 ? "cooldown" : why == 3 ? "firing" : "energy";
        toasts++;
    }

    /**
     * localEnergy and the synced limits are left alone; the logout handler also restores energy to
     * 100.
     */
    static void reset() {
        UniVis43.clear();
        UniSounds43.clear();
        UniAnchor43.ANCHORS.clear();
        holding = false;
        localCoolUntil = -1e9;
    }

    @SubscribeEvent
    public static void ironmanUnibeamLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        reset();
        localEnergy = 100f; // default energy
    }

    /**
     * Kind 1 starts a charge, 2 a beam, 3 a beam end and 4 a server denial. Age back-dates the
     * starts so remote timelines line up: age 5 at now 200 starts the charge at 195.
     */
    public static void acceptFx(UniNet43.Fx p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        fxSeen++;
        double now = UniVis43.now();
        // The local player's own charge is driven by the tick, so kind 1 is ignored for self.
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == p.caster();
        UniVis43 v = UniVis43.of(p.caster());
        Entity e = mc.f_91073_.m_6815_(p.caster());
        // The caster may not be loaded; the visual state is still updated, but sounds and ground
        // seeding need the entity.
        Player caster = e instanceof Player pl ? pl : null;
        switch (p.kind()) {
            case 1 -> {
                if (!self) {
                    if (caster != null && v.pose(UniVis43.time(0f)) <= 0f) {
                        v.ground = v.oldGround = grounded(caster) ? 1f : 0f; // seed the sub-pose
                    }
                    v.startCharge(now - p.age());
                    if (caster != null) {
                        UniSounds43.charge(caster);
                    }
                }
            }
            case 2 -> {
                if (self) {
                    // start the local beam if the press logic hasn't already
                    if (!v.beaming && caster != null) {
                        startBeam(caster, v, now);
                    }
                } else {
                    if (caster != null && v.pose(UniVis43.time(0f)) <= 0f) {
                        v.ground = v.oldGround = grounded(caster) ? 1f : 0f; // seed the sub-pose
                    }
                    if (caster != null) {
                        startBeam(caster, v, now - p.age());
                    } else {
                        v.startBeam(now - p.age());
                    }
                }
            }
            case 3 -> {
                if (v.beaming) {
                    if (caster != null) {
                        endBeam(caster, v, now);
                    } else {
                        v.end(now);
                    }
                }
                if (self) {
                    holding = false;
                }
            }
            // For self this also clears holding, so the tick stops sending heartbeats.
            case 4 -> {
                if (self) {
                    deniedByServer++;
                    holding = false;
                }
                // end whichever phase is running
                if (v.charging) {
                    v.cancel(now);
                    if (caster != null) {
                        UniSounds43.cancel(caster);
                    }
                } else if (v.beaming) {
                    v.end(now);
                }
            }
            default -> {
            }
        }
    }

    public static void acceptSelf(UniNet43.Self p) {
        selfSeen++;
        double now = UniVis43.now();
        localEnergy = p.energy();
        // cooldownLeft is relative; it becomes an absolute visual time, or the idle marker when
        // nothing remains.
        localCoolUntil = p.cooldownLeft() > 0 ? now + p.cooldownLeft() : -1e9;
        localRange = p.range();
        // Floored at 6 to match the minimum beam length enforced on release.
        localMaxBeam = Math.max(6, p.maxBeamTicks());
        localCooldown = Math.max(0, p.cooldownTicks());
        localEnergyStart = p.energyToStart();
        if (p.deny() != 0) {
            // Server deny codes 1 and 3 pass through as toast reasons, and any other nonzero value
            // becomes 2.
            toast(p.deny() == 1 ? 1 : p.deny() == 3 ? 3 : 2, now);
        }
    }

    public static double lastPressTime = -1e9;

    public static double lastBeamStart = -1e9;

    public static double lastBeamEnd = -1e9;

    public static double lastCancelTime = -1e9;

    public static String lastToast = "";

    /**
     * A debug readout of one entity's visual timeline, or "none" when it has no state.
     */
    public static String qaVis(int id) {
        UniVis43 v = UniVis43.get(id);
        if (v == null) {
            return "none";
        }
        return String.format("charging=%s beaming=%s charge=%.1f beam=%.1f end=%.1f cancel=%.1f ground=%.2f",
            v.charging, v.beaming, v.chargeAt, v.beamAt, v.endAt, v.cancelAt, v.ground);
    }

    public static float qaPose(int id) {
        UniVis43 v = UniVis43.get(id);
        return v == null ? 0f : v.pose(UniVis43.time(0f));
    }

    /**
     * These counters are only ever incremented in this class.
     */
    public static long localPresses, localBeams, localReleases, localCancels, localDenied;
    public static long fxSeen, selfSeen, toasts, deniedByServer;
}
