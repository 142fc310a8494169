package dev.brivilia.ironman43.weapons.client;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.ExtraClient24;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.client.Mk85Hands43;
import dev.brivilia.ironman43.weapons.IronManWeapons43;
import dev.brivilia.ironman43.weapons.ShieldBridge43;
import dev.brivilia.ironman43.weapons.WeaponsConfig43;
import dev.brivilia.ironman43.weapons.WeaponsNet43;
import dev.brivilia.ironman43.weapons.WeaponsServer43;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the f43 weapons: key input, local prediction of the
 * blades, rams, mallet, katar, anchor stance and repulsor barrage, their
 * sounds, and the receivers for the server's state and effect packets.
 * The public counters are read by the client QA.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class WeaponsClient43 {

    /**
     * Press edges latched by the input handlers between ticks; the tick clears them all together
     * once its inputs are read.
     */
    private static boolean vEdge, hEdge, jEdge, nEdge, cancelEdge;
    private static boolean lastV, lastH, lastR, lastJ, lastN;
    // N key (katar): press count and QA mirror
    public static long nPresses;
    public static boolean qaN;

    private static boolean jDown, jHeld, jRefused;
    /**
     * -1e9 means "never". Several checks compare against exactly -1e9, so every reset must use the
     * same literal.
     */
    private static double jPressAt = -1e9;
    private static boolean lastTwo, lastLeft;
    private static boolean vDown;          // blades key currently held
    private static double vPressAt = -1e9;
    private static boolean attackQueued;
    private static double nextSlashAt = -1e9;
    // Ram dash — the kick lands at the strike frame
    private static double boostAt = -1e9;
    private static double boostPush;
    /**
     * Kick speed added horizontally; airborne it is 0.65 of this, so 0.247 here and 0.325 for
     * RAM_PUSH_BIG.
     */
    static final double RAM_PUSH = 0.38;
    static final double RAM_PUSH_BIG = 0.50;
    public static long boostPushes;
    private static double lastSlashAt = -1e9;
    private static int combo;
    // Barrage — firing interlocks weapon changes; blades are dropped
    // for the stream and come back when it ends
    private static boolean firing, bladeSuspended;
    private static double beatAt;
    private static double localFireTick;
    private static Object lastLevel;
    /**
     * Starts full; acceptSelf overwrites both from the server.
     */
    public static float localEnergy = 100f, localHeat;
    public static double localCoolUntil = -1e9;
    // Last denial shown on the HUD
    static double denyAt = -1e9;
    static int denyWhat;

    // QA input mirrors and counters
    public static boolean qaV, qaFire;
    public static boolean qaAttack;
    public static long vPresses, hPresses, jPresses;
    public static boolean qaJ;
    public static long malletToggles, attacksIntercepted, slashesSent, heaviesSent, barrageSent, beatsSent,
            barrageStops;
    public static long statesSeen, palmForward;
    public static long handToggles, handStates;
    // Counters for packets received from the server
    public static long fxSeen, hitsSeen, ramHitsSeen, malletHitsSeen, denials, selfSeen;
    public static String lastSlashKinds = "", lastDenyKey = "";
    public static long zoneRefused;
    // Autopilot — a shortcut on a part you do not own asks the server to
    // fit it and latches here; it fires the moment the part lands
    static final double AUTO_WAIT = 80;
    static int autoAction, autoNeed;
    static double autoAt = -1e9, autoAsk = -1e9;
    public static long autoDone, autoGaveUp, shiftJPresses;
    /** Anchor stance counters and state. */
    public static long anchorPlants, anchorStrikesSent, anchorMovesHeld, anchorPushesHeld;
    static boolean anchorQueued, serverAnchor;
    public static long katarToggles, firingRefusals, barrageHealed, flightRefusals;
    public static int lastSlashArm = -1;

    // Pose and hand hooks read by the shared weapons code
    static {
        IronManWeapons43.clientArray = id -> {
            WeaponsVis43 v = WeaponsVis43.get(id);
            return v != null && v.arrayTakesFire();
        };
        IronManWeapons43.clientPose = pl -> {
            WeaponsVis43 v = WeaponsVis43.get(pl.m_19879_());
            if (v == null) return false;
            double t = WeaponsVis43.now();
            int slot = v.activeSlash(t);
            if (slot >= 0 && lunge(v.slashKind(slot))) return false; // the body pose owns lunges
            return v.bladeMode(t) != 0 || slot >= 0 || v.barragePose(t) > 0f;
        };
        IronManWeapons43.clientHand = pl -> {
            WeaponsVis43 v = WeaponsVis43.get(pl.m_19879_());
            if (v == null) return false;
            int bm = v.bladeMode(WeaponsVis43.now());
            return bm == 1 || bm == 2;
        };
        IronManWeapons43.clientFiring = pl -> {
            WeaponsVis43 v = WeaponsVis43.get(pl.m_19879_());
            double t = WeaponsVis43.now();
            // Bit 2 is our barrage, bit 4 a missile launch.
            int m = v != null && v.barrage != 0 ? 2 : 0;
            if (MissilesClient43.launching(pl.m_19879_(), t)) m |= 4;
            return m;
        };
        IronManWeapons43.clientBusy = pl -> {
            WeaponsVis43 v = WeaponsVis43.get(pl.m_19879_());
            if (v == null || !v.blade) return 0;
            double t = WeaponsVis43.now();
            int main = pl.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
            int m = 0;
            for (int h = 0; h < 2; h++) {
                int sm = v.sideMode(t, h, main);
                // Bit h is set while side h is in mode 1 or 2; main is 1 for a left main arm.
                if (sm == 1 || sm == 2) m |= 1 << h;
            }
            return m;
        };
        IronManWeapons43.clientBody = pl -> {
            WeaponsVis43 v = WeaponsVis43.get(pl.m_19879_());
            if (v == null) return false;
            int slot = v.activeSlash(WeaponsVis43.now());
            return slot >= 0 && lunge(v.slashKind(slot));
        };
    }

    /** Slash kinds that move the whole body (the heavies). */
    public static boolean lunge(int kind) {
        // Must stay in step with the kinds heavy() picks: 3 blade, 11 rams, 13 mallet, 16 katar.
        return kind == 3 || kind == 11 || kind == 13 || kind == 16;
    }

    private WeaponsClient43() {}


    @SubscribeEvent
    public static void ironmanWeaponsKey(InputEvent.Key e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || e.getAction() != 1) return; // 1 = press
        int k = e.getKey();
        int s = e.getScanCode();
        // The |= folds several presses within one tick into a single edge.
        vEdge |= ClientEvents.PUNCH.m_90832_(k, s);
        hEdge |= ClientEvents.CLAP.m_90832_(k, s);
        jEdge |= ClientEvents.GRAB.m_90832_(k, s);
        nEdge |= ExtraClient24.RUN.m_90832_(k, s);
    }

    /** Mouse buttons too — a bound LMB/RMB must work like a key. */
    @SubscribeEvent
    public static void ironmanWeaponsMouse(InputEvent.MouseButton.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || e.getAction() != 1) return;
        int b = e.getButton();
        vEdge |= ClientEvents.PUNCH.m_90830_(b);
        hEdge |= ClientEvents.CLAP.m_90830_(b);
        jEdge |= ClientEvents.GRAB.m_90830_(b);
        nEdge |= ExtraClient24.RUN.m_90830_(b);
    }

    /**
     * Attack key while the blades are out: cancel the vanilla swing; a
     * ready blade queues a slash for the client tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ironmanWeaponsAttack(InputEvent.InteractionKeyMappingTriggered e) {
        // At HIGH priority the cancel happens before normal-priority listeners see the attack.
        // Modes other than 0 and 2 swallow the attack without a slash.
        if (!e.isAttack()) return;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || !IronManWeapons43.armed(p)) return;
        WeaponsVis43 v = WeaponsVis43.get(p.m_19879_());
        if (v == null) return;
        int bm = v.bladeMode(WeaponsVis43.now());
        if (bm == 0) return; // stowed: normal interaction stands
        e.setCanceled(true);
        e.setSwingHand(false);
        if (bm == 2) attackQueued = true; // fired from the client tick
        attacksIntercepted++;
    }

    /**
     * The gate every press path shares.
     */
    static boolean canAct(Minecraft mc, LocalPlayer p) {
        return p != null && mc.f_91080_ == null && !mc.m_91104_() && p.m_6084_()
                && !p.m_5803_() && IronManWeapons43.armed(p);
    }

    @SubscribeEvent
    public static void ironmanWeaponsTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the end phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // A change of level by reference, including to null, wipes all weapon state so nothing
        // carries across worlds.
        if (lastLevel != mc.f_91073_) {
            lastLevel = mc.f_91073_;
            reset();
        }
        // Edges are dropped with no world, so presses made while joining do not fire later.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            cancelEdge = nEdge = jEdge = hEdge = vEdge = false;
            return;
        }
        LocalPlayer p = mc.f_91074_;
        double now = WeaponsVis43.now();
        WeaponsVis43 me = WeaponsVis43.of(p.m_19879_());
        boolean act = canAct(mc, p);
        // Frozen means a QA clock is set. Input and prediction stop, while poses, hand wants and
        // effects still run below.
        boolean frozen = !Double.isNaN(WeaponsVis43.qaClock);

        // V, J and N are read from the QA mirrors; H from the clap key
        boolean vKey = qaV, hKey = ClientEvents.CLAP.m_90857_(), jKey = qaJ, nKey = qaN;
        boolean vPress = vKey && !lastV, hPress = MeleeKeys43.hTap(hEdge || (hKey && !lastH), hKey, act),
                jPress = jKey && !lastJ, nPress = nKey && !lastN;
        boolean cancel = cancelEdge;
        // The last-key states update even while frozen, so a key held through a freeze does not
        // register as a press afterwards.
        lastV = vKey;
        lastH = hKey;
        lastJ = jKey;
        lastN = nKey;
        cancelEdge = nEdge = jEdge = hEdge = vEdge = false;

        if (!frozen) MeleeKeys43.tick(mc, p, me, now, act);

        // V: a tap toggles the blades; with a blade ready, a hold charges
        // a heavy and the release decides between heavy and toggle
        if (!frozen) {
            if (vPress && act) {
                vPresses++;
                if (firing) refuseFiring(p, now);
                else {
                    int bm = me.bladeMode(now);
                    if (bm == 2) { vDown = true; vPressAt = now; }
                    else toggleBlades(p, me, now);
                }
            }
            if (vDown) {
                if (vKey && act) {
                    // The 8-tick hold is the heavy threshold. Pressed at 100, a release at 107
                    // toggles and one at 108 fires the heavy. heavyChargeAt is stamped once, at
                    // the threshold.
                    if (now - vPressAt >= 8 && me.heavyChargeAt == -1e9)
                        me.heavyChargeAt = now;
                } else {
                    double held = now - vPressAt;
                    // release: a long hold fires the heavy, a short one toggles
                    if (act && me.bladeMode(now) == 2) {
                        if (held >= 8) heavy(p, me, now); else toggleBlades(p, me, now);
                    }
                    vDown = false;
                    me.heavyChargeAt = -1e9;
                }
            }

            // J: shift-tap toggles the mallet, a hold on the ground plants
            // the anchor stance, a tap toggles the rams
            if (jPress && act) {
                jPresses++;
                if (firing) refuseFiring(p, now);
                else if (p.m_6144_()) { ++shiftJPresses; toggleMallet(p, me, now, !me.blade || !me.mallet); }
                else { jDown = true; jPressAt = now; jHeld = false; jRefused = false; }
            }
            // N: toggles the katar
            if (nPress && act) {
                nPresses++;
                if (firing) refuseFiring(p, now);
                else toggleKatar(p, me, now, !me.blade || !me.katar);
            }
            // anchor plant/cancel/strike
            if (jDown) {
                if (!act) { jDown = false; anchorLift(me, now); }
                else if (!jHeld && jKey && (now - jPressAt) >= 8) {
                    jHeld = true;
                    if (p.m_20096_()) anchorPlant(p, me, now);
                    else if (refuseFlight(p, now, "FOOT CLAMPS")) jRefused = true;
                } else if (!jKey) {
                    jDown = false;
                    // Release while planted and unstruck strikes. Otherwise a plain tap toggles
                    // the rams, but a refused hold or a hold that planted does nothing.
                    if (me.anchor && me.anchorEndAt == -1e9) anchorStrike(p, me, now);
                    else if (!jRefused && !(jHeld && me.anchor)) toggleRams(p, me, now);
                    jRefused = false;
                }
            }
            // A queued strike is retried every tick until the blade is ready and the slash pace
            // allows it, and dropped once the stance has ended or struck.
            if (anchorQueued && !jDown) {
                if (!act) anchorLift(me, now);
                else if (me.anchor && me.anchorEndAt == -1e9) {
                    if (me.bladeMode(now) == 2 && now >= nextSlashAt) anchorStrike(p, me, now);
                } else anchorQueued = false;
            }
            // anchor keeps you planted: no drift, no rising
            if (me.anchor) {
                Vec3 dm = p.m_20184_();
                // Horizontal motion is zeroed and only downward vertical motion is kept. For
                // example, (0.2, 0.1, -0.3) becomes (0, 0, 0), and (0, -0.4, 0) stays.
                if (dm.f_82479_ != 0 || dm.f_82481_ != 0 || dm.f_82480_ > 0) {
                    p.m_20334_(0, Math.min(0, dm.f_82480_), 0);
                    anchorPushesHeld++;
                }
            }
            // end the stance after a strike; lift it if the server never
            // confirmed the plant
            if (me.anchor && me.anchorEndAt != -1e9 && now >= me.anchorEndAt) me.anchor = false;
            else if (me.anchor && me.anchorEndAt == -1e9 && !serverAnchor && now - me.anchorAt > 20) anchorLift(me, now);

            // takeoff cancels blades and anchor to stowed
            if (IronManWeapons43.flying(p) && (me.blade || me.anchor)) {
                if (me.blade) { me.blade = false; me.bladeAt = now; me.bladeFast = true; }
                vDown = false;
                me.heavyChargeAt = -1e9;
                anchorLift(me, now);
                me.anchor = false;
                bladeSuspended = false;
            }
            autoTick(p, me, now, act, jKey);
            if (hPress && act && !IronManWeapons43.finSelected(p)) {
                hPresses++;
                if (firing) stopBarrage(p, me, now); // beam off before the array toggles
                toggleArray(p, me, now);
            }

            // ---- barrage: charge 6 ticks (blades dropped), beat, heat ----
            boolean rKey = (ClientEvents.HEAT.m_90857_() || qaFire) && mc.f_91080_ == null;
            boolean rPress = rKey && !lastR;
            lastR = rKey;
            // interlocks: unable to act, a cancel, a screen or a stowed
            // array end the barrage
            if (firing && (!act || cancel || mc.f_91080_ != null || !me.array)) stopBarrage(p, me, now);

            // another beam already firing blocks the barrage
            boolean otherBeam = me.array && !firing
                    && IronManWeapons43.firing(p, 6) != 0;
            // asking to fire over another beam is refused
            if (rPress && act && otherBeam && me.arrayReady(now)) refuseFiring(p, now);

            // a press while cooling or out of energy is denied once
            if (rPress && act && me.array && !firing && !otherBeam
                    && me.arrayReady(now) && (now < localCoolUntil || localEnergy < 1f)) deny(3, now);

            // Start needs ability, a deployed and ready array, no other beam, the cooldown past
            // and at least 1 energy.
            if (act && me.array && rKey && !firing && !otherBeam && me.arrayReady(now)
                    && now >= localCoolUntil && localEnergy >= 1f) {
                firing = true;
                me.barrage = 1;
                me.chargeAt = now;
                me.fireAt = -1e9;
                me.endAt = -1e9;
                beatAt = now;
                localFireTick = 0.0;
                if (me.blade) { // drop the blades; they return on stop
                    me.blade = false;
                    me.bladeAt = now;
                    me.bladeFast = true;
                    bladeSuspended = true;
                    vDown = false;
                }
                WeaponsNet43.act(5, 0);
                barrageSent++;
            }
            if (firing) {
                if (!rKey) stopBarrage(p, me, now);
                else {
                    // A beat goes out every 4 ticks while the key stays held.
                    if (now - beatAt >= 4) {
                        beatAt = now;
                        WeaponsNet43.act(6, 0);
                        beatsSent++;
                    }
                    // The first 6 ticks after the press are the charge; firing and heat start
                    // after that.
                    if (me.barrage == 1 && now - me.chargeAt >= 6) {
                        me.barrage = 2;
                        me.fireAt = now;
                    }
                    if (me.barrage == 2) { // heat builds while firing
                        // Heat per tick is 1 / (max seconds × 20), with at least 10 ticks. For 5 s
                        // that is 0.01 a tick and cook-off after 100 ticks; for 0.2 s the floor
                        // gives 10 ticks.
                        localHeat += 1f / Math.max(10f, WeaponsConfig43.barrageMaxSeconds() * 20f);
                        if (localHeat >= 1f) {
                            // The cooldown in ticks, so 3 s becomes 60 ticks past now.
                            localCoolUntil = now + Math.round(
                                    WeaponsConfig43.barrageCooldownSeconds() * 20f);
                            stopBarrage(p, me, now); // cook-off
                        }
                    }
                }
            } else if (localHeat > 0f && me.barrage != 2) {
                // Full heat drains in cooldown seconds × 20 ticks, at least one tick; for 3 s that
                // is 1/60 a tick.
                localHeat = Math.max(0f, localHeat - 1f / Math.max(1f,
                        WeaponsConfig43.barrageCooldownSeconds() * 20f));
            }

            // a change of hand state moves standing blades to the sides
            // now wanted
            boolean two = ShieldBridge43.clientTwoHands(), left = ShieldBridge43.clientLeftHand();
            if (two != lastTwo || left != lastLeft) {
                lastTwo = two;
                lastLeft = left;
                if (me.blade) {
                    int s = wantSides();
                    me.both = s == 3;
                    // The combo resets only when the sides really moved.
                    if (me.moveSides(s, leadOf(s), now)) { combo = 0; handToggles++; }
                }
            }

            // the ram KICK lands at the strike frame, not at key-down
            if (boostAt != -1e9 && now >= boostAt) {
                boostAt = -1e9;
                Vec3 look = p.m_20252_(1f);
                Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
                // The 1e-6 test skips the kick when looking straight up or down, where the flat
                // vector cannot be normalised.
                if (act && !me.anchor && flat.m_82556_() > 1e-6) {
                    // airborne kicks are weaker
                    flat = flat.m_82541_().m_82490_(boostPush * (p.m_20096_() ? 1.0 : 0.65));
                    p.m_20256_(p.m_20184_().m_82520_(flat.f_82479_, 0, flat.f_82481_));
                    boostPushes++;
                }
            }

            // attacks: a queued press or a held attack key slashes when ready
            boolean attackHeld = mc.f_91066_.f_92096_.m_90857_() && mc.f_91080_ == null;
            if (qaAttack) { attackQueued = true; qaAttack = false; }
            // While V is held with a ready blade, attacks wait so the hold can become a heavy.
            if ((attackQueued || attackHeld) && act && me.bladeMode(now) == 2 && !firing
                    && !vDown && now >= nextSlashAt)
                slash(p, me, now);
            // An unslashed queued press is dropped, not carried to the next tick.
            attackQueued = false;
        }
        double t = WeaponsVis43.time(0);
        for (AbstractClientPlayer pl : mc.f_91073_.m_6907_()) {
            if (!IronMan43.wearsHousing(pl)) continue;
            // the pose hook is installed even while frozen
            WeaponsPose43.install(pl);
            WeaponsVis43 v = WeaponsVis43.get(pl.m_19879_());
            if (v == null) continue;
            if ((v.barragePose(t) > 0 || v.activeSlash(t) >= 0) && !frozen)
                pl.m_5618_(Mth.m_14189_(0.5f, pl.f_20883_, pl.f_20885_));
            // barrage stance: palms forward on every hand not holding a
            // raised shield
            if (v.barragePose(t) > 0.2f) {
                int shieldSide = ShieldBridge43.shieldHand(pl);
                // A shield counts as raised for the barrage stance above 0.3; wantBoth uses any
                // value above 0.
                boolean shieldUp = ShieldBridge43.clientArm(pl, 0f) > 0.3f;
                for (int side = 0; side < 2; side++) {
                    if (shieldUp && side == shieldSide) continue;
                    try {
                        Mk85Hands43.want(pl, side == 0, 1f, -90f, -85f);
                        palmForward++;
                    } catch (Throwable ig) { /* hand model unavailable */ }
                }
            }
            if (!frozen) {
                sounds(pl, v, now);
                WeaponsSounds43.loop(pl, v);
            }
        }
        WeaponsFx43.tick(now);
    }

    // ---- press paths: flight refusals, zone demands, autopilot ---------
    static boolean zoneOk(LocalPlayer p, int need, int action) {
        // Each refusal sends a fit request, and when autopilot is on it overwrites any earlier
        // latch, so only one pending action exists at a time.
        if (IronManWeapons43.has(p, need)) return true;
        WeaponsNet43.act(action, 1); // ask the server for the missing part
        zoneRefused++;
        if (IronManWeapons43.autoState(p) != 0) {
            double now = WeaponsVis43.now();
            autoAction = action;
            autoNeed = need;
            autoAt = now;
            autoAsk = now;
        }
        return false;
    }

    /** Re-ask the server and fire the latched action when the part lands. */
    static void autoTick(LocalPlayer p, WeaponsVis43 me, double now, boolean act, boolean jKey) {
        if (autoAction == 0) return;
        int st = IronManWeapons43.autoState(p);
        // Gives up on losing the ability to act, autopilot off, or AUTO_WAIT elapsed. An anchor
        // request also dies once J is released.
        if (!act || st == 0 || now - autoAt > AUTO_WAIT
                || (autoAction == 40 && !jKey)) {
            autoAction = 0;
            autoGaveUp++;
            return;
        }
        if (!IronManWeapons43.has(p, autoNeed)) {
            // Only in state 2 is the request repeated, every 10 ticks. Asked at 100, it re-asks at
            // 110, 120 and so on until 180, when AUTO_WAIT ends it.
            if (st == 2 && now - autoAsk >= 10) {
                autoAsk = now;
                WeaponsNet43.act(autoAction, 1);
            }
            return;
        }
        // The latch is cleared before the toggle runs, so a toggle that fails zoneOk again can
        // latch a fresh request instead of having it wiped.
        int a = autoAction;
        autoAction = 0;
        autoDone++;
        // Cases use the same action numbers the toggles send: 1 blades, 2 array, 8 rams, 9 mallet,
        // 10 katar, 40 anchor.
        switch (a) {
            case 1 -> {
                // Skipped when a plain blade is already out, since toggleBlades would stow it
                // instead.
                if (me.blade && !me.ram && !me.mallet && !me.katar) return;
                toggleBlades(p, me, now);
            }
            case 2 -> {
                if (me.array || IronManWeapons43.finSelected(p)) return;
                toggleArray(p, me, now);
            }
            case 9 -> {
                if (me.blade && me.mallet) return;
                toggleMallet(p, me, now, true);
            }
            case 10 -> {
                if (me.blade && me.katar) return;
                toggleKatar(p, me, now, true);
            }
            case 8 -> {
                if (me.blade && me.ram) return;
                toggleRams(p, me, now);
            }
            // the anchor waits for J to stay held
            case 40 -> { if (p.m_20096_()) anchorPlant(p, me, now); }
            default -> {}
        }
    }

    // ---- weapon toggles (refusal grammar lives here; the server re-checks)
    static void toggleBlades(LocalPlayer p, WeaponsVis43 me, double now) {
        // The refusals are skipped when this call would stow a plain blade, so stowing is never
        // refused.
        if (!(me.blade && !me.ram && !me.mallet && !me.katar)
                && (refuseFiring(p, now) || refuseFlight(p, now, "ENERGY BLADE")
                        || refuseHands(p, now, 0))) return;
        if ((me.blade && !me.ram && !me.mallet && !me.katar)
                || zoneOk(p, IronManWeapons43.sideNeed(wantSides(0)),
                        1)) {
        // From another weapon this switches to the blade and sends 1,1, never a stow.
        if (me.blade && (me.ram || me.mallet || me.katar)) {
            // another weapon is out: switch back to the blade without stowing
            me.ram = false;
            me.mallet = false;
            me.katar = false;
            me.bladeAt = now;
            me.bladeFast = false;
            me.both = wantBoth();
            me.setSides(wantSides(), wantLead());
            combo = 0;
            WeaponsNet43.act(1, 1); // sword, never a stow
            return;
        }
        boolean on = !me.blade;
        // Energy is checked only when forming; stowing with no energy still works.
        if (on && localEnergy < WeaponsConfig43.bladeEnergy()) {
            deny(1, now);
            return; // pulling weapons is not free on an empty battery
        }
        me.blade = on;
        if (on) {
            me.ram = false;
            me.mallet = false;
            me.katar = false;
        }
        me.bladeAt = now;
        me.bladeFast = false;
        me.both = wantBoth();
        if (on) me.setSides(wantSides(), wantLead());
        combo = 0;
        WeaponsNet43.act(1, on ? 1 : 0);
        }
    }

    static void toggleRams(LocalPlayer p, WeaponsVis43 me, double now) {
        // Turns on unless the rams are already out, in which case the blade stows.
        boolean on = !me.blade || !me.ram;
        if (on && (refuseFiring(p, now) || refuseFlight(p, now, "BATTERING RAMS")
                || refuseHands(p, now, 1))) return;
        if (on && !zoneOk(p, IronManWeapons43.sideNeed(wantSides(1)),
                8)) return;
        if (on && !me.blade && localEnergy < WeaponsConfig43.bladeEnergy()) {
            deny(1, now);
            return;
        }
        // turning the rams off stows; turning them on forms the blade
        if (on && !me.blade) { me.blade = true; me.both = wantBoth(); }
        else if (!on) me.blade = false;
        me.ram = true;
        me.mallet = false;
        me.katar = false;
        if (on) me.setSides(wantSides(), wantLead());
        me.bladeAt = now;
        me.bladeFast = false;
        combo = 0;
        vDown = false; // a tap is a tap, not a setup for a heavy
        me.heavyChargeAt = -1e9;
        WeaponsNet43.act(8, on ? 1 : 0);
    }

    /** Plants the anchor stance, forming the rams first if needed. */
    static void anchorPlant(LocalPlayer p, WeaponsVis43 me, double now) {
        if (refuseFlight(p, now, "FOOT CLAMPS")) return; // ground only
        if (!zoneOk(p, 0x280 | IronManWeapons43.sideNeed(
                wantSides(1)), 40)) return;
        // Here toggleRams always turns on, since blade or rams are missing. If a refusal stopped
        // it, the plant is abandoned.
        if (!me.blade || !me.ram) {
            toggleRams(p, me, now);
            if (!me.blade || !me.ram) return;
        }
        me.anchor = true;
        me.anchorAt = now; // optimistic; the server's flag corrects
        me.anchorEndAt = -1e9;
        anchorQueued = false;
        WeaponsNet43.act(40, 1);
        WeaponsSounds43.anchorPlant(p);
        anchorPlants++;
    }

    /** One anchored strike; queued until the blade is ready, otherwise the stance lifts. */
    static void anchorStrike(LocalPlayer p, WeaponsVis43 me, double now) {
        anchorQueued = false;
        // A stance with no usable blade, a barrage, or blade mode 0 or 3 lifts instead of
        // striking.
        if (firing || !me.blade || !me.ram || me.bladeMode(now) == 3
                || me.bladeMode(now) == 0) { anchorLift(me, now); return; }
        if (me.bladeMode(now) != 2 || now < nextSlashAt) { anchorQueued = true; return; }
        int kind = 30; // anchored strike
        combo = 0;
        lastSlashAt = now;
        nextSlashAt = now + WeaponsServer43.blowTicks(kind);
        me.slash(kind, now, p.m_146908_());
        // The stance ends hitDelay + 10 ticks after the strike.
        me.anchorEndAt = now + WeaponsServer43.hitDelay(kind) + 10;
        WeaponsNet43.act(40, 2);
        WeaponsSounds43.slash(p, kind);
        anchorStrikesSent++;
        slashesSent++;
    }

    /** Stands up locally at once and tells the server. */
    static void anchorLift(WeaponsVis43 me, double now) {
        anchorQueued = false;
        // Only an unstruck stance is lifted; a struck one ends on its own timer.
        if (me.anchor && me.anchorEndAt == -1e9) {
            me.anchor = false; // assume the stand-up; the server decides
            me.anchorEndAt = now;
            WeaponsNet43.act(40, 0);
        }
    }

    /** Anchored: the stance owns movement before the key reaches vanilla. */
    @SubscribeEvent
    public static void ironmanWeaponsAnchorMove(MovementInputUpdateEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's input is pinned.
        if (e.getEntity() != mc.f_91074_) return;
        WeaponsVis43 me = WeaponsVis43.get(mc.f_91074_.m_19879_());
        if (me == null || !me.anchor) return;
        Input in = e.getInput();
        if (in.f_108567_ != 0 || in.f_108566_ != 0 || in.f_108572_) anchorMovesHeld++;
        in.f_108567_ = in.f_108566_ = 0;
        in.f_108571_ = in.f_108570_ = in.f_108569_ = in.f_108568_ = false;
        in.f_108572_ = in.f_108573_ = false; // no jump spam fighting the pin
    }

    static void toggleKatar(LocalPlayer p, WeaponsVis43 me, double now, boolean on) {
        if (on && !(me.blade && me.katar) && (refuseFiring(p, now) || refuseFlight(p, now, "KATAR")
                || refuseHands(p, now, 2))) return;
        if (on && !zoneOk(p, IronManWeapons43.sideNeed(wantSides(2)),
                10)) return;
        if (on && !me.blade && localEnergy < WeaponsConfig43.bladeEnergy()) {
            deny(1, now);
            return;
        }
        if (on) {
            me.blade = true;
            me.katar = true;
            me.mallet = false;
            me.ram = false;
            me.both = wantBoth();
            me.setSides(wantSides(), wantLead());
        } else me.blade = false; // stow
        me.bladeAt = now;
        me.bladeFast = false;
        combo = 0;
        vDown = false;
        me.heavyChargeAt = -1e9;
        WeaponsNet43.act(10, on ? 1 : 0);
        katarToggles++;
    }

    static void toggleMallet(LocalPlayer p, WeaponsVis43 me, double now, boolean on) {
        if (on && !(me.blade && me.mallet) && (refuseFiring(p, now) || refuseFlight(p, now, "POWER MALLET")
                || refuseHands(p, now, 3))) return;
        if (on && !zoneOk(p, IronManWeapons43.sideNeed(wantSides(3)),
                9)) return;
        if (on && !me.blade && localEnergy < WeaponsConfig43.bladeEnergy()) {
            deny(1, now);
            return;
        }
        if (on) {
            me.blade = true;
            me.mallet = true;
            me.ram = false;
            me.katar = false;
            me.both = wantBoth();
            me.setSides(wantSides(), wantLead());
        } else me.blade = false;
        me.bladeAt = now;
        me.bladeFast = false;
        combo = 0;
        vDown = false;
        me.heavyChargeAt = -1e9;
        WeaponsNet43.act(9, on ? 1 : 0);
        malletToggles++;
    }

    static void toggleArray(LocalPlayer p, WeaponsVis43 me, double now) {
        boolean on = !me.array;
        if (on && refuseFiring(p, now)) return; // own beam down first
        if (on && !zoneOk(p, 2, 2)) return;
        if (on && localEnergy < WeaponsConfig43.arrayEnergy()) {
            deny(2, now);
            return;
        }
        me.array = on;
        me.arrayAt = now;
        me.arrayFast = false;
        WeaponsNet43.act(2, on ? 1 : 0);
    }

    /** Ends the barrage and brings suspended blades back. */
    static void stopBarrage(LocalPlayer p, WeaponsVis43 me, double now) {
        // Repeat calls do nothing once the barrage has ended.
        if (!firing) return;
        firing = false;
        // The end sound plays only if the charge reached firing.
        boolean wasFiring = me.barrage == 2;
        me.barrage = 0;
        me.endAt = now;
        WeaponsNet43.act(7, 0);
        barrageStops++;
        if (wasFiring) WeaponsSounds43.end(p);
        resumeBlades(me, now);
    }

    /** Re-forms blades that were dropped for the barrage, if a hand allows. */
    static void resumeBlades(WeaponsVis43 me, double now) {
        if (!bladeSuspended) return;
        bladeSuspended = false;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (!me.blade && p != null && IronManWeapons43.armed(p)
                && (wantSides() & IronManWeapons43.handsOk(p)) != 0) {
            me.blade = true;
            me.bladeAt = now;
            me.bladeFast = false;
            me.both = wantBoth();
            me.setSides(wantSides(), wantLead());
            combo = 0;
        }
    }

    // ---- hand model: shield and device hands, both-hand blades ----------
    /** Both hands only with no raised shield and both sides free. */
    static boolean wantBoth() {
        Minecraft mc = Minecraft.m_91087_();
        // Any shield raise above 0 rules out both hands.
        boolean shield = mc.f_91074_ != null
                && ShieldBridge43.clientArm(mc.f_91074_, 0f) > 0.0f;
        return mc.f_91074_ != null && !shield && wantSides(0) == 3;
    }

    /** The sides wanted for the weapon kind currently out. */
    static int wantSides() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        WeaponsVis43 me = p == null ? null : WeaponsVis43.get(p.m_19879_());
        int kind = me == null ? 0 : me.ram ? 1
                : me.katar ? 2
                : me.mallet ? 3 : 0;
        return wantSides(kind);
    }

    static int wantSides(int kind) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        boolean shield = p != null && ShieldBridge43.clientArm(p, 0f) > 0f;
        int main = p != null && p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
        int shieldHand = shield ? ShieldBridge43.shieldHand(p) : -1;
        int sides = ShieldBridge43.weaponSides(kind,
                ShieldBridge43.clientTwoHands(), ShieldBridge43.clientLeftHand(),
                shieldHand, main,
                WeaponsConfig43.bothHands());
        // a device owns its socket hand — the blade takes the FREE hand
        sides = WeaponsServer43.freeSides(sides,
                IronManWeapons43.deviceHands(p) | (shieldHand >= 0 ? 1 << shieldHand : 0));
        // both hands narrow to the hands able to hold a weapon
        if (sides == 3 && p != null) {
            int ok = IronManWeapons43.handsOk(p);
            // If no hand reports ok, both sides are kept rather than narrowed to none.
            if (ok != 0) sides &= ok;
        }
        return sides;
    }

    /** Lead hand for the wanted sides. */
    static int wantLead() { return leadOf(wantSides()); }

    /** Both hands lead with the main arm; a single hand leads itself. */
    static int leadOf(int sides) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        int main = p != null && p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
        // Sides 3 lead with the main arm, 2 leads side 1, and 1 or 0 lead side 0.
        return sides == 3 ? main : sides == 2 ? 1 : 0;
    }

    // ---- strikes ------------------------------------------------------
    static void slash(LocalPlayer p, WeaponsVis43 me, double now) {
        // A gap over 22 ticks restarts the combo. Last slash at 100: a slash at 122 continues it,
        // at 123 it starts over.
        if (now - lastSlashAt > 22) combo = 0;
        int kind = me.katar ? IronManWeapons43.katarCombo(combo)
                : me.mallet ? 12
                : me.ram ? WeaponsServer43.ramComboKind(combo, me.both)
                        : WeaponsServer43.comboKind(combo, me.both);
        // the swinging arm for this blow
        int arm = WeaponsServer43.slashArm(me.katar, me.mallet, me.sides(), combo,
                p.m_5737_() == HumanoidArm.LEFT ? 1 : 0);
        lastSlashArm = arm;
        combo++;
        lastSlashAt = now;
        nextSlashAt = now + WeaponsServer43.blowTicks(kind); // the arm is spent until the blow ends
        me.slash(kind, now, p.m_146908_(), arm);
        WeaponsNet43.act(3, kind);
        WeaponsSounds43.slash(p, kind);
        if (IronManWeapons43.ramKind(kind)) {
            // the dash arrives with the strike, not with the tap
            boostAt = now + WeaponsPose43.phases(kind)[0] * WeaponsVis43.slashLength(kind);
            boostPush = IronManWeapons43.ramBig(kind) ? RAM_PUSH_BIG : RAM_PUSH;
        }
        slashesSent++;
        // Keeps the last 30 characters and appends the new kind, so the string stays short.
        lastSlashKinds = (lastSlashKinds.length() > 30 ? lastSlashKinds.substring(lastSlashKinds.length() - 30)
                : lastSlashKinds) + kind;
    }

    static void heavy(LocalPlayer p, WeaponsVis43 me, double now) {
        if (localEnergy < WeaponsConfig43.heavyEnergy()) { // a heavy is a spend
            deny(1, now);
            return;
        }
        int kind = me.katar ? 16
                : me.mallet ? 13
                : me.ram ? 11 : 3;
        combo = 0; // a finisher resets the combo
        lastSlashAt = now;
        nextSlashAt = now + WeaponsServer43.blowTicks(kind); // same pace rules
        me.slash(kind, now, p.m_146908_());
        WeaponsNet43.act(4, 0);
        WeaponsSounds43.slash(p, kind);
        Vec3 look = p.m_20252_(1f);
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (flat.m_82556_() > 1e-6) {
            if (me.mallet) {
                // the mallet heavy hops up and forward
                Vec3 push = flat.m_82541_().m_82490_(0.32);
                // The mallet adds 0.62 upward on the ground and 0.1 in the air.
                p.m_20256_(p.m_20184_().m_82520_(push.f_82479_, p.m_20096_() ? 0.62 : 0.1, push.f_82481_));
            } else {
                // a charged strike lunges you forward; rams lunge further
                Vec3 push = flat.m_82541_().m_82490_(
                        WeaponsConfig43.heavyLunge() * (me.ram ? 1.8 : 1.0));
                p.m_20256_(p.m_20184_().m_82520_(push.f_82479_, p.m_20096_() ? 0.18 : 0.05, push.f_82481_));
            }
        }
        heaviesSent++;
    }

    // ---- denials ------------------------------------------------------
    static void deny(int what, double now) {
        denyAt = now;
        denyWhat = what;
        denials++;
        // HUD key for the denial cause
        lastDenyKey = what == 9 ? "hud.brivilia.ironman43w.firing"
                : what == 11 ? "hud.brivilia.ironman43w.flight"
                : what == 10 ? "hud.brivilia.ironman43w.hands"
                : what == 3 && localCoolUntil > now
                        ? "hud.brivilia.ironman43w.cooling"
                : "hud.brivilia.ironman43w.no_energy";
    }

    /** Refuses while a beam is firing. */
    static boolean refuseFiring(LocalPlayer p, double now) {
        if (IronManWeapons43.firing(p, 0) == 0) return false;
        IronManWeapons43.firingRefusals++;
        firingRefusals++;
        deny(9, now);
        return true;
    }

    /** Refuses while flying, with a FRIDAY line naming the weapon. */
    static boolean refuseFlight(LocalPlayer p, double now, String what) {
        if (!IronManWeapons43.flying(p)) return false;
        IronManWeapons43.flightRefusals++;
        flightRefusals++;
        deny(11, now);
        friday("IN FLIGHT  •  HANDS ON THRUSTERS  •  " + what + " OFFLINE  •  LAND FIRST");
        return true;
    }

    /** Refuses when no hand is free for the weapon kind. */
    public static long handsRefusals;

    static boolean refuseHands(LocalPlayer p, double now, int kind) {
        if (wantSides(kind) != 0) return false;
        handsRefusals++;
        deny(10, now);
        return true;
    }

    /** FRIDAY voice line, looked up once by reflection. */
    private static Method fridaySay;
    private static boolean fridayLooked;
    public static String lastFriday = "";

    static void friday(String line) {
        // The lookup runs once; when the class or method is absent, lines are still recorded in
        // lastFriday but not spoken.
        if (!fridayLooked) {
            fridayLooked = true;
            try {
                fridaySay = Class.forName("dev.brivilia.ironman43.hud.IronFriday43")
                        .getMethod("say", String.class, int.class);
            } catch (Throwable ig) {
                fridaySay = null;
            }
        }
        lastFriday = line;
        if (fridaySay != null) try {
            fridaySay.invoke(null, line, 1);
        } catch (Throwable ig) {
        }
    }

    // ---- sounds, self and others ---------------------------------------
    static void sounds(AbstractClientPlayer pl, WeaponsVis43 v, double now) {
        // anchor: the stab cue plays once, 6.5 ticks after the plant
        if (v.anchor && v.anchorAt != -1e9 && v.stabAt != v.anchorAt
                && now - v.anchorAt >= 6.5) {
            v.stabAt = v.anchorAt;
            // A stab noticed more than 14 ticks late is marked done but not played.
            if (now - v.anchorAt < 14) {
                WeaponsSounds43.anchorStab(pl);
                // stab effects only with fresh clamp tip positions
                if (v.clampTipFrame >= WeaponsFx43.frame - 4)
                    WeaponsFx43.anchorStab(v.id, v.anchorAt, v.clampTips, now);
            }
        }
        if (v.bladeAt != v.lastSoundAt && v.bladeAt != -1e9) {
            v.lastSoundAt = v.bladeAt;
            v.shingDone = false;
            if (now - v.bladeAt < 10) { // not on the login replay flood
                if (v.blade) WeaponsSounds43.bladeForm(pl);
                else WeaponsSounds43.bladeRetract(pl);
            }
        }
        // both-hands change on the rams
        if (v.bothAt != v.bothSoundAt && v.bothAt != -1e9) {
            v.bothSoundAt = v.bothAt;
            if (now - v.bothAt < 10 && v.blade && v.ram) {
                if (v.both) WeaponsSounds43.bladeForm(pl);
                else WeaponsSounds43.bladeRetract(pl);
            }
        }
        {
            // a single side forming or retracting
            double sa = Math.max(v.sideAt[0], v.sideAt[1]);
            if (sa != v.sideSoundAt && sa != -1e9) {
                v.sideSoundAt = sa;
                if (now - sa < 10 && v.blade) {
                    // && binds before ||, so each side's time and state are tested as a pair.
                    if (v.sideAt[0] == sa && v.sideOn[0] || v.sideAt[1] == sa && v.sideOn[1])
                        WeaponsSounds43.bladeForm(pl);
                    else
                        WeaponsSounds43.bladeRetract(pl);
                }
            }
        }
        // The ring sounds once the blade has been formed 0.53 s, and only within 20 ticks of
        // bladeAt.
        if (v.blade && !v.shingDone && v.bladeMode(now) != 0
                && v.bladeSeconds(now) >= 0.53f) {
            v.shingDone = true;
            if (now - v.bladeAt < 20) {
                // the ram/mallet reform ends in a LOCK, not a ring
                if (!v.ram && !v.mallet)
                    WeaponsSounds43.shing(pl); else WeaponsSounds43.ramLock(pl);
            }
        }
        if (v.arrayAt != v.arraySoundAt && v.arrayAt != -1e9) {
            v.arraySoundAt = v.arrayAt;
            if (now - v.arrayAt < 10) {
                if (v.array) WeaponsSounds43.arrayDeploy(pl);
                else WeaponsSounds43.arrayRetract(pl);
            }
        }
        // Charge and fire cues play only within 6 ticks of their start, so late packets stay
        // silent.
        if (v.chargeAt != v.chargeSoundAt && v.chargeAt != -1e9 && now - v.chargeAt < 6) {
            v.chargeSoundAt = v.chargeAt;
            WeaponsSounds43.charge(pl);
        }
        if (v.fireAt != v.fireSoundAt && v.fireAt != -1e9 && now - v.fireAt < 6) {
            v.fireSoundAt = v.fireAt;
            WeaponsSounds43.impact(WeaponsFx43.aim(pl, 0));
        }
    }

    // ---- bookkeeping ----------------------------------------------------
    static void reset() {
        autoAction = 0; // a world change kills any unfired autopilot
        bladeSuspended = false;
        // Energy is not reset on a world change; only logout restores 100.
        WeaponsVis43.clear();
        WeaponsFx43.clear();
        WeaponsSounds43.clear();
        firing = false;
        vDown = false;
        jDown = false;
        jHeld = false;
        jRefused = false;
        anchorQueued = false;
        serverAnchor = false;
        attackQueued = false;
        nextSlashAt = -1e9;
        lastSlashAt = -1e9;
        boostAt = -1e9;
        combo = 0;
        localHeat = 0;
        localCoolUntil = -1e9;
    }

    @SubscribeEvent
    public static void ironmanWeaponsLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        reset();
        // Energy returns to full until the server's next self packet.
        localEnergy = 100f;
    }

    // ---- packet receivers -----------------------------------------------
    public static void acceptState(WeaponsNet43.State s) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        statesSeen++;
        double now = WeaponsVis43.now();
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == s.entity();
        WeaponsVis43 v = WeaponsVis43.of(s.entity());
        int f = s.flags();
        // State flag bits: 1 blade, 2 array, 4 fast blade, 8 fast array, 0x10 both hands, 0x20
        // rams, 0x40 mallet, 0x80 katar, 0x100 lead side, 0x4000 anchor. Any bit change here must
        // match the sender.
        boolean blade = (f & 1) != 0, array = (f & 2) != 0,
                ram = (f & 0x20) != 0, mallet = (f & 0x40) != 0, katar = (f & 0x80) != 0;
        boolean wasBlade = v.blade;
        double wasAt = v.bladeAt;
        // our own kind changes are made locally; an echo of the same
        // change must not restart the forming
        if (!self || v.blade != blade || v.ram != ram || v.mallet != mallet
                || v.katar != katar || !(Math.abs(v.bladeAt - s.bladeAt()) <= 4)) {
            v.blade = blade;
            v.ram = ram;
            v.mallet = mallet;
            v.katar = katar;
            v.bladeAt = s.bladeAt();
        }
        v.bladeFast = (f & 4) != 0;
        boolean both = (f & 0x10) != 0;
        v.both = both;
        // sides from the flags: an unchanged standing blade animates the
        // move, anything else is applied directly
        int lead = (f & 0x100) != 0 ? 1 : 0;
        // With both set the sides are 3; otherwise the lead bit picks one side, so lead 0 gives 1
        // and lead 1 gives 2.
        int sides = both ? 3 : 1 << lead;
        // The side move only animates when the blade stayed formed and this packet left bladeAt
        // unchanged; a fresh forming or a stow snaps the sides instead.
        if (wasBlade && blade && v.bladeAt == wasAt) {
            if (v.moveSides(sides, lead, now)) handStates++;
        } else {
            v.setSides(sides, lead);
        }
        if (!self || v.array != array || !(Math.abs(v.arrayAt - s.arrayAt()) <= 4)) {
            v.array = array;
            v.arrayAt = s.arrayAt();
        }
        v.arrayFast = (f & 8) != 0;
        boolean anchor = (f & 0x4000) != 0;
        if (!self) {
            // other players: plant or lift from the flag
            if (anchor && !v.anchor) {
                v.anchor = true;
                v.anchorAt = now;
                v.anchorEndAt = -1e9;
                if (mc.f_91073_.m_6815_(s.entity()) instanceof Player anchorPl)
                    WeaponsSounds43.anchorPlant(anchorPl);
            } else if (!anchor && v.anchor) {
                v.anchor = false;
                v.anchorEndAt = now;
            }
        } else {
            serverAnchor = anchor;
            // The 6-tick grace keeps a state packet sent before the server saw our plant from
            // lifting a stance that was just planted.
            if (!anchor && v.anchor && v.anchorEndAt == -1e9 && now - v.anchorAt > 6) {
                // server says stood, client lost the lift tap: correct
                v.anchor = false;
                v.anchorEndAt = now;
                anchorQueued = false;
            }
        }
        int b = s.barrage();
        if (self) {
            // Server stop while we still think we fire: the blades dropped for the barrage are not
            // brought back, unlike a local stop.
            if (b == 0 && firing) { // the server cut the stream
                firing = false;
                bladeSuspended = false;
                if (v.barrage != 0) v.endAt = now; // cut mid-stream: the teardown plays
                v.barrage = 0;
            }
            if (b == 2 && v.barrage == 1) { // the server reached firing first
                v.barrage = 2;
                v.fireAt = s.barrageAt();
            }
            if (b == 0 && !firing && v.barrage != 0) { // end beat lost too
                v.barrage = 0;
                v.endAt = now;
                barrageHealed++;
            }
            // For the local player the barrage is otherwise predicted here, so nothing below
            // overwrites its timing.
            return;
        }
        if (b == 1 && v.barrage != 1) {
            v.chargeAt = s.barrageAt();
            v.fireAt = -1e9;
            v.endAt = -1e9;
        } else if (b == 2 && v.barrage != 2) {
            v.fireAt = s.barrageAt();
            // A missed charge packet is back-filled 6 ticks before the fire, the same charge
            // length the local prediction uses.
            if (v.chargeAt == -1e9 || v.chargeAt > v.fireAt)
                v.chargeAt = v.fireAt - 6;
            v.endAt = -1e9;
        } else if (b == 0 && v.barrage != 0) {
            v.endAt = s.barrageAt();
            Entity e = mc.f_91073_.m_6815_(s.entity());
            if (e instanceof Player pl && v.barrage == 2) WeaponsSounds43.end(pl);
        }
        v.barrage = b;
    }

    public static void acceptFx(WeaponsNet43.Fx p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        fxSeen++;
        double now = WeaponsVis43.now();
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == p.caster();
        switch (p.kind()) {
            case 1 -> {
                if (!self) {
                    WeaponsVis43 v = WeaponsVis43.of(p.caster());
                    // The arm travels in x offset by one, so x = 0 gives -1 and x = 2 gives arm 1.
                    v.slash(p.arg(), now, p.a(), Math.round(p.x()) - 1);
                    Entity e = mc.f_91073_.m_6815_(p.caster());
                    if (e instanceof Player pl) WeaponsSounds43.slash(pl, p.arg());
                }
                // own slashes already started locally at the press
            }
            case 2 -> { // the server's authoritative hit point
                hitsSeen++;
                Vec3 at = new Vec3(p.x(), p.y(), p.z());
                Entity caster = mc.f_91073_.m_6815_(p.caster());
                // direction from the caster's eyes to the hit
                Vec3 dir = caster == null ? null
                        : at.m_82546_(caster.m_146892_()).m_82541_();
                WeaponsFx43.hit(at, now, p.arg(), dir);
                if (IronManWeapons43.ramKind(p.arg())) {
                    ramHitsSeen++;
                    WeaponsSounds43.ramHit(at, p.arg());
                    // the kick is felt only by the one who struck
                    if (self) WeaponsFx43.ramKick(now, p.arg());
                } else if (IronManWeapons43.malletKind(p.arg())) {
                    malletHitsSeen++;
                    WeaponsSounds43.malletHit(at, p.arg());
                    if (self) WeaponsFx43.ramKick(now, p.arg());
                } else {
                    WeaponsSounds43.hit(at);
                }
            }
            case 3 -> {
                // The denial shows only for the player it was meant for.
                if (self) deny(p.arg(), now);
            }
            case 4 -> {
                Vec3 at = new Vec3(p.x(), p.y(), p.z());
                // Impacts are drawn as hit kind 20.
                WeaponsFx43.hit(at, now, 20);
                WeaponsSounds43.impact(at);
            }
            default -> {
            }
        }
    }

    public static void acceptSelf(WeaponsNet43.Self p) {
        selfSeen++;
        // Energy and cooldown always follow the server.
        localEnergy = p.energy();
        // while firing the local heat leads; a late server echo must not
        // overwrite it
        if (!firing) localHeat = p.heat();
        localCoolUntil = p.coolUntil();
    }

    /** QA: the live weapons numbers the client holds. */
    public static String qaLocal() {
        return String.format("firing=%s heat=%.2f cool=%.0f energy=%.1f combo=%d",
                firing, localHeat, localCoolUntil, localEnergy, combo);
    }

    /** QA: clear transient input and heat state, stopping any barrage. */
    public static void qaResetLocal() {
        anchorQueued = false;
        jDown = false;
        jHeld = false;
        jRefused = false;
        nextSlashAt = -1e9;
        lastSlashAt = -1e9;
        boostAt = -1e9;
        combo = 0;
        localHeat = 0;
        localCoolUntil = -1e9;
        // Heat and cooldown are cleared before the stop; energy is left as it is.
        if (firing) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) stopBarrage(mc.f_91074_, WeaponsVis43.of(mc.f_91074_.m_19879_()),
                    WeaponsVis43.now());
        }
    }
}
