/*
 * Turns key and mouse input into Shazam actions, predicts their local effects, and applies the
 * server's state to each player on the client. The key and mouse handlers latch press and release
 * edges into static flags. The END-phase client tick reads those flags once, checks canAct and the
 * hold state, sends numbered actions through send, writes predicted timings into the shared state,
 * and then clears every edge. Incoming Sync, Ult, Grab and Fx packets update per-id Remote records
 * and the shared state. Their timestamps are back-dated by packet age and merged within 2 ticks so
 * repeated packets do not reset animations. A level change or logout clears all caches, and
 * movement input is locked or damped while a power runs.
 */
package dev.brivilia.shazam42.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.ExtraClient24;
import dev.brivilia.shazam42.Shazam42;
import dev.brivilia.shazam42.Shazam42Math;
import dev.brivilia.shazam42.Shazam42Net;
import dev.brivilia.shazam42.Shazam42Ult;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client seam: keys, edge detection, keepalive, and smoothed release prediction. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Shazam42Client {
    // Default keys: K (75) and I (73).
    public static final KeyMapping TRANSFORM = new KeyMapping("key.brivilia.shazam_transform",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 75,
            "key.categories.brivilia");
    /**
     * Keys registers both mappings during key-mapping registration, and tick drains them, where
     * each queued press counts once.
     */
    public static final KeyMapping HOOD = new KeyMapping("key.brivilia.shazam_hood",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 73,
            "key.categories.brivilia");
    /**
     * Holds one record per entity id. A record is created on the first Sync, Ult or Grab packet
     * for that id and is dropped on a level change or logout. tick reads it to steer remote
     * bodies, and ultFall reads it to move fall targets.
     */
    private static final Map<Integer, Remote> REMOTES = new HashMap<>();
    /**
     * tick compares this by identity with the current level; any change, including to or from
     * null, resets every client cache and the local hold flags.
     */
    private static Object lastLevel;
    /**
     * Key and mouse events set these press and release flags between ticks by OR-ing, tick reads
     * them once, and tick clears them at its end, so each edge acts on one tick only.
     */
    private static boolean flightPressed;
    private static boolean punchPressed;
    private static boolean punchReleased;
    private static boolean blastPressed;
    private static boolean blastReleased;
    private static boolean liftPressed;
    private static boolean ultPressed;
    private static boolean runPressed;
    private static boolean clapPressed;
    private static boolean grabPressed;
    private static boolean wheelPressed;
    private static boolean shotPressed;
    /** Tick of the last bolt shot; shots are spaced at least 4 ticks apart. */
    private static int lastShotTick = Integer.MIN_VALUE;
    /** Hand of the last bolt shot; alternates with each shot. */
    private static int shotHand = 1;
    /** Prevents stale Sync replay from overwriting the type the local player just chose. */
    private static long localTypeAt = Long.MIN_VALUE;
    /**
     * Set when action 4 is sent and cleared when action 6 is sent. accept checks it so that a
     * firing flag from a sync is not applied to the local player while the hand is held.
     */
    private static boolean handDown;
    /**
     * punchDown and blastDown are true from a charge start (action 7 or 9) until its release
     * (action 8 or 10). While either is set, accept leaves the local player's charge fields alone.
     */
    private static boolean punchDown;
    private static boolean blastDown;
    /**
     * Polled key states from the previous tick, so a held key with no input event still yields one
     * press edge.
     */
    private static boolean lastPunchKey;
    private static boolean lastBlastKey;
    /**
     * Player tick of the last hand beam send, used to space the keepalive 4 ticks apart.
     */
    private static int handBeatAt;
    /**
     * Time of the charge start in the same units as now; on release, now minus this value is sent
     * as the held duration.
     */
    private static long punchPressAt = Long.MIN_VALUE;
    private static long blastPressAt = Long.MIN_VALUE;
    /**
     * Switches between 0 and 1 on each tap release, so successive jabs alternate hands.
     */
    private static int jabHand;
    /**
     * Time of the pending menu press, or Long.MIN_VALUE when no press is buffered.
     */
    private static long wheelWantedAt = Long.MIN_VALUE;

    /** Ticks a menu press stays buffered before it is dropped. */
    static final int WHEEL_BUFFER = 20;

    /** Two sprint taps this close request one sonic burst. */
    static final long SONIC_TAP_NANOS = 450_000_000L;
    /**
     * nanoTime of an unpaired first tap, or Long.MIN_VALUE when the next tap starts a new pair.
     */
    private static long sonicLastTap = Long.MIN_VALUE;
    /**
     * Set on press and cleared on release, so key repeat and held presses never count as extra
     * taps.
     */
    private static boolean sonicKeyDown;
    /**
     * Completed double taps not yet sent, capped at 3; sonicTick sends them all in one request.
     */
    private static int sonicBursts;
    /**
     * True from sending action 19 until the closing action 21.
     */
    private static boolean sonicRequested;
    private static int sonicStarted;
    private static int sonicNextBeat;
    private static int sonicIdle;
    /**
     * Counters that grow as packets arrive and actions are sent.
     */
    public static int syncs;
    public static int fxs;
    public static int actionsSent;
    public static int lastAction;
    public static int lockedTicks;
    public static int fallFrames;
    public static int grabThrowsSeen;
    public static int wheelOpens;
    public static int shotsSent;
    public static int sonicRequests;
    /** Buffered menu presses that were dropped. */
    public static int wheelDropped;
    /** Menu presses that were buffered. */
    public static int wheelBuffered;
    /**
     * When true, tick treats the heat, punch or cold key as held down.
     */
    public static boolean qaHand;
    public static boolean qaPunch;
    public static boolean qaBlast;

    private Shazam42Client() {
    }

    /**
     * Stores the last known lift, ult and grab phases for one entity id, with each phase start
     * kept as a double so partial ticks can be compared against it. Target ids use -1 for none.
     * fallFromY stays NaN until ultFall records a start height.
     */
    public static final class Remote {
        public Vec3 aim = Vec3.f_82478_;
        public int[] chain = new int[0];
        public int liftPhase;
        public double liftPhaseAt;
        public int liftTarget = -1;
        public float liftYaw;
        public float liftRise;
        public float liftSize = 1.0F;
        public int ultPhase;
        public double ultPhaseAt;
        public double fallFromY = Double.NaN;
        public int ultTarget = -1;
        public float ultYaw;
        public double ultBaseY;
        public double ultSkyY;
        public double ultCloudY;
        public double ultCx;
        public double ultCz;
        public double ultGroundY;
        public float ultSize = 1.0F;
        public int grabPhase;
        public double grabPhaseAt;
        public int grabTarget = -1;
    }

    /**
     * Returns null for ids that have sent no Sync, Ult or Grab packet since the last clear.
     */
    public static Remote remote(int id) {
        return REMOTES.get(id);
    }

    public static void acceptGrab(Shazam42Net.Grab packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Creates the record on first contact, so a grab can arrive before any sync for this id.
        Remote remote = REMOTES.computeIfAbsent(packet.id(), key -> new Remote());
        int old = remote.grabPhase;
        // The phase start is back-dated by the packet age. The stored start is replaced only on a
        // new phase, a new target or drift over 2 ticks. Example: stored 100 with a new estimate
        // of 101 keeps 100.
        double at = now - packet.age();
        if (old != packet.phase() || remote.grabTarget != packet.target()
                || Math.abs(at - remote.grabPhaseAt) > 2.0) {
            remote.grabPhaseAt = at;
        }
        remote.grabPhase = packet.phase();
        remote.grabTarget = packet.target();
        Shazam42.St st = Shazam42.client(packet.id());
        // Only phases 1 and 2 set heldId. Every other phase clears it to -1, and tick tests that
        // value before grab, lift and bolt shots.
        st.heldId = packet.phase() == 1 || packet.phase() == 2 ? packet.target() : -1;
        // The old != 3 check plays the shock once per throw, even if phase 3 arrives in several
        // packets.
        if (packet.phase() == 3 && old != 3 && packet.target() >= 0) {
            Shazam42Fx.shockOn(packet.target(), 22.0F, 0.55F);
            grabThrowsSeen++;
        }
        // Installs the pose on whatever remote player the id resolves to.
        if (mc.f_91073_.m_6815_(packet.id()) instanceof AbstractClientPlayer remotePlayer) {
            Shazam42Pose.install(remotePlayer);
        }
    }

    /** Body yaw for a player during the ultimate. */
    public static float ultFaceYaw(Player player, Remote remote, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Phase 7, and phase 8 before 11 ticks have passed, face the stored yaw plus 90. Phase 8
        // also takes this branch when no level is loaded.
        if (remote != null && (remote.ultPhase == 7
                || remote.ultPhase == 8 && (mc.f_91073_ == null
                        || (double) mc.f_91073_.m_46467_() + partialTick - remote.ultPhaseAt < 11.0))) {
            return remote.ultYaw + 90.0F;
        }
        Entity target = mc.f_91073_ == null || remote == null ? null
                : mc.f_91073_.m_6815_(remote.ultTarget);
        // arrest covers phase 9 and phase 8 from 11 ticks on, which is the same moment ultFall
        // starts moving the target.
        boolean arrest = remote != null && mc.f_91073_ != null
                && (remote.ultPhase == 9
                || remote.ultPhase == 8
                        && (double) mc.f_91073_.m_46467_() + partialTick - remote.ultPhaseAt >= 11.0);
        // target is null whenever remote is null, so remote is set whenever this branch runs. The
        // yaw is derived from the interpolated horizontal offset between player and target.
        if (target != null && (arrest
                || remote.ultPhase >= 3
                        && remote.ultPhase <= 6)) {
            Vec3 from = player.m_20318_(partialTick);
            Vec3 to = target.m_20318_(partialTick);
            double dx = to.f_82479_ - from.f_82479_;
            double dz = to.f_82481_ - from.f_82481_;
            // When the horizontal squared distance is under 1 (arrest) or 0.0001 (otherwise), the
            // stored yaw is returned instead of an angle from a near-zero offset.
            if (dx * dx + dz * dz < (arrest ? 1.0 : 1.0E-4)) {
                return remote.ultYaw;
            }
            return (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
        }
        // With no record, the player's own yaw is kept.
        return remote == null ? player.m_146908_() : remote.ultYaw;
    }

    /** Moves the ult target along its fall locally during phase 8. */
    static void ultFall(Minecraft mc) {
        // Runs once per tick before input handling. Any record that is not in phase 8 with a
        // target gets its start height reset, so the next fall records a fresh one.
        for (Remote remote : REMOTES.values()) {
            if (remote.ultPhase != 8 || remote.ultTarget < 0) {
                remote.fallFromY = Double.NaN;
                continue;
            }
            Entity target = mc.f_91073_.m_6815_(remote.ultTarget);
            // fallAge is the number of ticks since phase 8 began, minus 11. Example: phase start
            // 100 and now 115 give 4; a negative age waits.
            double fallAge = mc.f_91073_.m_46467_() - remote.ultPhaseAt - 6.0
                    - 5.0;
            // The local player, missing targets and dead targets are never moved here.
            if (target == null || target == mc.f_91074_ || !target.m_6084_() || fallAge < 0.0) {
                remote.fallFromY = Double.NaN;
                continue;
            }
            // The first moving tick records the height the fall starts from.
            if (Double.isNaN(remote.fallFromY)) {
                remote.fallFromY = target.m_20186_();
            }
            // Scale rises only for targets taller than 1.8. Example: a height of 3.6 gives 2, and
            // anything shorter uses 1.
            double scale = Math.max(1.0, target.m_20206_() / 1.8);
            double y = Shazam42Ult.fallY(remote.fallFromY, remote.ultGroundY + 0.05,
                    scale, fallAge);
            // Pins the target to the ult centre in x and z at the height from Shazam42Ult.fallY.
            target.m_6034_(remote.ultCx, y, remote.ultCz);
            fallFrames++;
        }
    }

    /** Selects bolts or the hand beam for the heat key. */
    public static void selectType(boolean bolts) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        Shazam42.St st = Shazam42.client(mc.f_91074_.m_19879_());
        st.rBolts = bolts;
        // Stamps the choice so accept ignores the synced type flag for the next 10 ticks. The
        // choice is then sent as action 17 with 1 for bolts and 0 for the beam.
        localTypeAt = mc.f_91073_ == null ? Long.MIN_VALUE : mc.f_91073_.m_46467_();
        send(17, -1, bolts ? 1.0F : 0.0F);
    }

    /** Whether the local player has bolts selected. */
    public static boolean boltsSelected() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns false when there is no player or no state.
        Shazam42.St st = mc.f_91074_ == null ? null : Shazam42.state(mc.f_91074_);
        return st != null && st.rBolts;
    }

    public static void acceptUlt(Shazam42Net.Ult packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Creates the record on first contact, so an ult can arrive before any sync for this id.
        Remote u = REMOTES.computeIfAbsent(packet.id(), key -> new Remote());
        double at = now - packet.age();
        // The start changes only on a new phase or on drift over 2 ticks, so repeated packets for
        // the same phase keep the animation timing.
        if (u.ultPhase != packet.phase() || Math.abs(at - u.ultPhaseAt) > 2.0) {
            u.ultPhaseAt = at;
        }
        // old is read before the phase is overwritten, so Shazam42Fx.ultPhase sees the transition
        // from the old phase to the new one.
        int old = u.ultPhase;
        u.ultPhase = packet.phase();
        u.ultTarget = packet.target();
        u.ultYaw = packet.yaw();
        u.ultBaseY = packet.baseY();
        u.ultSkyY = packet.skyY();
        u.ultCloudY = packet.cloudY();
        u.ultCx = packet.cx();
        u.ultCz = packet.cz();
        u.ultGroundY = packet.groundY();
        u.ultSize = packet.size();
        Shazam42.St st = Shazam42.client(packet.id());
        // Any nonzero phase marks the player as ulting, ahead of the next sync.
        st.ulting = packet.phase() != 0;
        Shazam42Fx.ultPhase(packet.id(), old, u);
        if (mc.f_91073_.m_6815_(packet.id()) instanceof AbstractClientPlayer remote) {
            Shazam42Pose.install(remote);
        }
    }

    /** Keeps the present estimate when a sync still names the same change. */
    static long merge(long old, long candidate) {
        // A missing candidate clears the time. Otherwise the old value survives when it is within
        // 2 ticks of the candidate. Example: old 100 with candidate 101 gives 100, and with
        // candidate 104 gives 104.
        if (candidate == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        return old != Long.MIN_VALUE && Math.abs(old - candidate) <= 2L ? old : candidate;
    }

    public static void accept(Shazam42Net.Sync packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Each flag bit of the packet maps to one boolean below; the time fields arrive as ages,
        // where a negative age means none.
        ++syncs;
        long now = mc.f_91073_.m_46467_();
        Shazam42.St st = Shazam42.client(packet.id());
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == packet.id();
        st.transformed = (packet.flags() & 1) != 0;
        boolean hood = (packet.flags() & 2) != 0;
        // hoodAt is Long.MIN_VALUE when no hood age was sent.
        long hoodAt = packet.hoodAge() >= 0 ? now - packet.hoodAge() : Long.MIN_VALUE;
        if (hood != st.hood || hoodAt != Long.MIN_VALUE) {
            // A flip without an age is stamped at now, and an aged time is merged. An unchanged
            // flag with no age keeps hoodAt as it was.
            st.hoodAt = hood != st.hood && hoodAt == Long.MIN_VALUE ? now
                    : merge(st.hoodAt, hoodAt);
        }
        st.hood = hood;
        boolean firing = (packet.flags() & 4) != 0;
        // Skipped only for the local player when the packet says firing and the hand is held. A
        // packet saying not firing still clears the local flag, and firing is only set while
        // transformed.
        if (!self || !firing || !handDown) {
            st.firing = firing && st.transformed;
        }
        st.flying = (packet.flags() & 8) != 0;
        st.lifting = (packet.flags() & 0x10) != 0;
        st.ulting = (packet.flags() & 0x20) != 0;
        st.running = (packet.flags() & 0x40) != 0;
        // A delayed sync keeps the local type choice briefly, then the synced value resumes.
        if (!self || localTypeAt == Long.MIN_VALUE || now - localTypeAt > 10L) {
            // Example: a choice stamped at 500 ignores synced flags through 510 and takes them
            // again at 511.
            st.rBolts = (packet.flags() & 0x80) != 0;
        }
        long strikeAt = packet.strikeAge() >= 0 ? now - packet.strikeAge() : Long.MIN_VALUE;
        // Updates when the packet has a strike age, or when the stored strike is older than its
        // length plus 60 ticks. In the second case, with no age sent, merge returns Long.MIN_VALUE
        // and the strike ends.
        if (strikeAt != Long.MIN_VALUE || st.strikeAt != Long.MIN_VALUE
                && now - st.strikeAt > Shazam42.strikeTicks(st.strikeDir) + 60) {
            st.strikeAt = merge(st.strikeAt, strikeAt);
            // A zero direction keeps the previous direction.
            if (packet.strikeDir() != 0) {
                st.strikeDir = packet.strikeDir();
            }
        }
        // While our own punch or blast key holds a charge, the local charge state wins.
        if (!self || !punchDown && !blastDown) {
            // A negative charge age clears the charge time.
            st.chargeKind = packet.chargeKind();
            st.chargeAt = packet.chargeAge() >= 0
                    ? merge(st.chargeAt, now - packet.chargeAge()) : Long.MIN_VALUE;
        }
        // Only packets carrying a release age touch the release fields. The start is reset on a
        // new kind, on no stored start, or on drift over 2 ticks, so the same release seen again
        // keeps its start.
        if (packet.releaseAge() >= 0) {
            long at = now - packet.releaseAge();
            if (st.releaseKind != packet.releaseKind()
                    || st.releaseAt == Long.MIN_VALUE
                    || Math.abs(st.releaseAt - at) > 2L) {
                st.releaseAt = at;
            }
            st.releaseKind = packet.releaseKind();
            st.releasePower = packet.releasePower();
            st.releaseHand = packet.releaseHand();
        }
        // A negative summon age clears the summon time; otherwise the time is merged.
        st.summonAt = packet.summonAge() >= 0
                ? merge(st.summonAt, now - packet.summonAge()) : Long.MIN_VALUE;
        // Aim and chain are replaced wholesale on every sync, with no merging.
        Remote r = REMOTES.computeIfAbsent(packet.id(), key -> new Remote());
        r.aim = new Vec3(packet.aimX(), packet.aimY(), packet.aimZ());
        r.chain = packet.chain();
        int oldPhase = r.liftPhase;
        r.liftPhase = packet.liftPhase();
        // The lift start resets on a phase change, or on drift over 2 ticks when an age is given.
        // A phase change without an age is stamped at now.
        if (r.liftPhase != oldPhase
                || packet.liftAge() >= 0
                        && Math.abs(now - packet.liftAge() - r.liftPhaseAt) > 2.0) {
            r.liftPhaseAt = packet.liftAge() >= 0 ? now - packet.liftAge() : now;
        }
        r.liftTarget = packet.liftTarget();
        r.liftYaw = packet.liftYaw();
        r.liftRise = packet.liftRise();
        r.liftSize = packet.liftSize();
        Entity entity = mc.f_91073_.m_6815_(packet.id());
        if (entity instanceof Player player) {
            // When transformed and not suited, ClientPowers receives a state for this id with the
            // synced flying flag and the player's current position.
            if (st.transformed && !ClientPowers.suited(player)) {
                ClientPowers.acceptState(packet.id(), false, st.flying,
                        false, 100.0F, player.m_20185_(), player.m_20186_(), player.m_20189_());
            }
            if (entity instanceof AbstractClientPlayer remote) {
                Shazam42Pose.install(remote);
            }
        }
    }

    public static void acceptFx(Shazam42Net.Fx packet) {
        ++fxs;
        // Every effect packet is forwarded to Shazam42Fx before any strike check.
        Shazam42Fx.fx(packet);
        // A beam without a target starts the caster's strike pose unless one began recently.
        if (packet.kind() == 1 && packet.b() < 0
                && Minecraft.m_91087_().f_91073_ != null
                && Minecraft.m_91087_().f_91073_.m_6815_(packet.a()) instanceof AbstractClientPlayer remote) {
            Shazam42.St st = Shazam42.client(remote.m_19879_());
            // A strike is restarted only when none is stored or the stored one is more than 4
            // ticks old, so a strike already begun by a sync or an earlier beam keeps its start.
            // The direction is -1 when transformed and 1 otherwise.
            if (st.strikeAt == Long.MIN_VALUE
                    || Minecraft.m_91087_().f_91073_.m_46467_() - st.strikeAt > 4L) {
                st.strikeAt = Minecraft.m_91087_().f_91073_.m_46467_();
                st.strikeDir = st.transformed ? -1 : 1;
            }
            Shazam42Pose.install(remote);
        }
    }

    /**
     * Every outgoing action passes through here, so actionsSent and lastAction always reflect the
     * latest send.
     */
    static void send(int action, int target, float value) {
        ++actionsSent;
        lastAction = action;
        Shazam42Net.act(action, target, value);
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing latches without a player or while mc.f_91080_ is set.
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        int key = event.getKey();
        int scan = event.getScanCode();
        // The flight, punch, cold and breath mappings feed edge, which latches flight, punch,
        // blast and lift.
        edge(ClientEvents.FLIGHT.m_90832_(key, scan), ClientEvents.PUNCH.m_90832_(key, scan),
                ClientEvents.COLD.m_90832_(key, scan), ClientEvents.BREATH.m_90832_(key, scan),
                event.getAction());
        // The sprint key is never consumed; a normal sprint remains independent of Shazam.
        if (mc.f_91066_.f_92091_.m_90832_(key, scan)) {
            sprintEdge(event.getAction(), System.nanoTime());
        }
        // Only presses (action 1) latch these flags; releases and any other action are ignored.
        if (event.getAction() == 1) {
            grabPressed |= ClientEvents.GRAB.m_90832_(key, scan);
            wheelPressed |= ClientEvents.MENU.m_90832_(key, scan);
            shotPressed |= ClientEvents.HEAT.m_90832_(key, scan);
        }
        if (event.getAction() == 1 && ClientEvents.ULTIMATE.m_90832_(key, scan)) {
            ultPressed = true;
        }
        if (event.getAction() == 1 && ExtraClient24.RUN.m_90832_(key, scan)) {
            runPressed = true;
        }
        if (event.getAction() == 1 && ClientEvents.CLAP.m_90832_(key, scan)) {
            clapPressed = true;
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre event) {
        // Mirrors key for mouse buttons, matching mappings by button number instead of key and
        // scan code.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        int b = event.getButton();
        edge(ClientEvents.FLIGHT.m_90830_(b), ClientEvents.PUNCH.m_90830_(b),
                ClientEvents.COLD.m_90830_(b), ClientEvents.BREATH.m_90830_(b),
                event.getAction());
        if (mc.f_91066_.f_92091_.m_90830_(b)) {
            sprintEdge(event.getAction(), System.nanoTime());
        }
        if (event.getAction() == 1) {
            grabPressed |= ClientEvents.GRAB.m_90830_(b);
            wheelPressed |= ClientEvents.MENU.m_90830_(b);
            shotPressed |= ClientEvents.HEAT.m_90830_(b);
        }
        if (event.getAction() == 1 && ClientEvents.ULTIMATE.m_90830_(b)) {
            ultPressed = true;
        }
        if (event.getAction() == 1 && ExtraClient24.RUN.m_90830_(b)) {
            runPressed = true;
        }
        if (event.getAction() == 1 && ClientEvents.CLAP.m_90830_(b)) {
            clapPressed = true;
        }
    }

    /** Detects a double tap of the sprint key (action 1 = press, 0 = release). */
    static void sprintEdge(int action, long nanos) {
        if (action == 0) {
            sonicKeyDown = false;
            return;
        }
        // Any other action, and a press while the key is already down, are ignored.
        if (action != 1 || sonicKeyDown) {
            return;
        }
        sonicKeyDown = true;
        Minecraft mc = Minecraft.m_91087_();
        // A press while sonic is not allowed also forgets a pending first tap, so a pair cannot
        // straddle a disallowed moment.
        if (!sonicAllowed(mc, mc.f_91074_)) {
            sonicLastTap = Long.MIN_VALUE;
            return;
        }
        // A missing first tap yields Long.MAX_VALUE, which falls outside the window and records
        // this tap.
        long gap = sonicLastTap == Long.MIN_VALUE ? Long.MAX_VALUE : nanos - sonicLastTap;
        // Example: taps at 0 and 300 ms give a gap of 300,000,000 ns, within 450,000,000. One
        // burst is counted and the pair resets, so a third tap starts a new pair. A negative gap
        // is treated as a first tap.
        if (gap >= 0L && gap <= Shazam42Client.SONIC_TAP_NANOS) {
            sonicBursts = Math.min(3, sonicBursts + 1);
            sonicLastTap = Long.MIN_VALUE;
        } else {
            sonicLastTap = nanos;
        }
    }

    static boolean sonicAllowed(Minecraft mc, LocalPlayer player) {
        if (player == null || mc.f_91073_ == null || mc.f_91080_ != null || mc.m_91104_()
                || !player.m_6084_() || player.m_5833_() || player.m_20159_()
                || player.m_5803_()) {
            return false;
        }
        Shazam42.St st = Shazam42.state(player);
        // sonicTick also checks this every tick, so losing any condition, such as starting a lift,
        // ends an active burst.
        return st != null && st.transformed && !ClientPowers.suited(player)
                && !Shazam42.striking(player) && !st.lifting && !st.ulting
                && player.m_150110_().f_35935_ && !player.m_20096_();
    }

    static void sonicTick(Minecraft mc, LocalPlayer player) {
        int tick = player.f_19797_;
        boolean allowed = sonicAllowed(mc, player);
        if (!allowed) {
            // Clears pending taps. If a request was active, action 21 is sent once to end it.
            sonicBursts = 0;
            sonicLastTap = Long.MIN_VALUE;
            sonicKeyDown = false;
            if (sonicRequested) {
                sonicRequested = false;
                send(21, -1, 0.0F);
            }
            return;
        }
        if (sonicBursts > 0) {
            // All pending bursts go out as one action 19 carrying the count, from 1 to 3. The
            // first beat falls 4 ticks later.
            int n = sonicBursts;
            sonicBursts = 0;
            sonicRequested = true;
            sonicStarted = tick;
            sonicNextBeat = tick + 4;
            sonicIdle = 0;
            ++sonicRequests;
            send(19, -1, n);
        }
        if (!sonicRequested) {
            return;
        }
        // moving is true when the two input axes together exceed 0.05 in absolute value, or when
        // either of two option mappings is down.
        boolean moving = player.f_108618_ != null
                && (Math.abs(player.f_108618_.f_108567_) + Math.abs(player.f_108618_.f_108566_) > 0.05F
                        || mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_());
        sonicIdle = moving ? 0 : sonicIdle + 1;
        // Ends once more than 10 ticks have passed and input has been idle 2 ticks in a row.
        // Example: a burst started at 100 with idle ticks 111 and 112 ends at 112. A tick below
        // sonicStarted also ends it.
        if (tick - sonicStarted > 10 && sonicIdle >= 2 || tick < sonicStarted) {
            sonicRequested = false;
            send(21, -1, 0.0F);
            return;
        }
        // While the burst runs, a beat is sent as action 20 every 4 ticks.
        if (tick >= sonicNextBeat) {
            sonicNextBeat = tick + 4;
            send(20, -1, 0.0F);
        }
    }

    /** Whether the sprint key is physically down. */
    public static boolean sprintHeld() {
        // sonicTick clears this whenever sonic is not allowed, so it can read false while the key
        // is still down.
        return sonicKeyDown;
    }

    /**
     * Two deterministic edges through the same detector used by the key mapping.
     * Callers still supply every production precondition.
     */
    public static void qaSonicTap() {
        long now = System.nanoTime();
        // The two presses are 100 ms apart, well inside the 450 ms window, so one burst is
        // counted, provided sonicAllowed holds at both presses.
        sprintEdge(1, now - 100000000L);
        sprintEdge(0, now - 60000000L);
        sprintEdge(1, now);
        sprintEdge(0, now);
    }

    /** Edges latched from any reported input source and consumed by the next tick. */
    private static void edge(boolean flight, boolean punch, boolean blast, boolean lift,
            int action) {
        // Flags are OR-ed, so several sources or events in one tick collapse into one edge. Only
        // presses of all four and releases of punch and blast are kept.
        if (action == 1) {
            flightPressed |= flight;
            punchPressed |= punch;
            blastPressed |= blast;
            liftPressed |= lift;
        } else if (action == 0) {
            punchReleased |= punch;
            blastReleased |= blast;
        }
    }

    /** One predicate shared by immediate actions and the wheel buffer. */
    static boolean canAct(Minecraft mc, LocalPlayer player) {
        Shazam42.St st = Shazam42.state(player);
        // Returns false when there is no state, so callers may read state fields once this is
        // true.
        return st != null && st.transformed && player.m_6084_() && !player.m_5833_()
                && mc.f_91080_ == null && !mc.m_91104_()
                && Shazam42.isShazamSet(player) && !Shazam42.striking(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Resets all caches and hold flags when the level changes. Without this, records and
        // timings keyed by entity id would carry over to unrelated entities in the new level.
        if (lastLevel != mc.f_91073_) {
            lastLevel = mc.f_91073_;
            Shazam42.clearClient();
            REMOTES.clear();
            Shazam42Fx.clear();
            Shazam42Sounds.clear();
            Shazam42Camera.reset();
            blastDown = false;
            punchDown = false;
            handDown = false;
            wheelWantedAt = Long.MIN_VALUE;
            sonicRequested = false;
            sonicBursts = 0;
        }
        // With no level or player, every latched edge and pending sonic tap is dropped, so presses
        // made before joining are never acted on.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            clapPressed = false;
            runPressed = false;
            ultPressed = false;
            liftPressed = false;
            blastReleased = false;
            blastPressed = false;
            punchReleased = false;
            punchPressed = false;
            flightPressed = false;
            shotPressed = false;
            wheelPressed = false;
            grabPressed = false;
            wheelWantedAt = Long.MIN_VALUE;
            sonicBursts = 0;
            sonicRequested = false;
            sonicLastTap = Long.MIN_VALUE;
            return;
        }
        LocalPlayer player = mc.f_91074_;
        long now = mc.f_91073_.m_46467_();
        // Runs before input handling so fall positions update even on ticks where no action is
        // taken.
        ultFall(mc);
        boolean set = Shazam42.isShazamSet(player);
        // Presses are drained even when they cannot act, so none stays queued for later.
        while (TRANSFORM.m_90859_()) {
            if (set && player.m_6084_() && mc.f_91080_ == null) {
                send(1, -1, 0.0F);
            }
        }
        while (HOOD.m_90859_()) {
            if (set && player.m_6084_() && mc.f_91080_ == null) {
                Shazam42.St st = Shazam42.client(player.m_19879_());
                // The hood is flipped and stamped locally before the server confirms; accept's
                // merge keeps this stamp when the synced time lies within 2 ticks.
                st.hood = !st.hood;
                st.hoodAt = now;
                send(2, -1, 0.0F);
            }
        }
        // One predicate gates every activation below.
        boolean act = canAct(mc, player);
        // act is true only when canAct found a state, and the st.lifting reads below sit behind
        // act.
        Shazam42.St st = Shazam42.state(player);
        // A charge counts as busy only when no local punch or blast hold owns it, which means it
        // came from a sync.
        boolean busy = st != null && (st.lifting || st.ulting || st.chargeAt != Long.MIN_VALUE && !punchDown && !blastDown);
        if (flightPressed && act && !st.lifting) {
            send(3, -1, 0.0F);
        }
        boolean punchKey = ClientEvents.PUNCH.m_90857_() || qaPunch;
        boolean blastKey = ClientEvents.COLD.m_90857_() || qaBlast;
        // Example: the key is down this tick but was up last tick, so a press edge is set even if
        // no input event arrived.
        punchPressed |= punchKey && !lastPunchKey;
        blastPressed |= blastKey && !lastBlastKey;
        lastPunchKey = punchKey;
        lastBlastKey = blastKey;
        // A menu press stays buffered for a short while until the wheel can open.
        if (wheelPressed) {
            wheelWantedAt = now;
            ++wheelBuffered;
        }
        // While striking, the timer restarts so the press waits out the strike. The press is
        // dropped when Shazam is unavailable or it is older than 20 ticks, for example pressed at
        // 100 and still blocked at 121. Otherwise the wheel opens on the first tick act holds.
        if (wheelWantedAt != Long.MIN_VALUE) {
            boolean striking = Shazam42.striking(player);
            boolean shazam = st != null && (st.transformed || striking)
                    && set && player.m_6084_() && !ClientPowers.suited(player);
            if (striking) {
                wheelWantedAt = now;
            }
            if (!shazam || now - wheelWantedAt > WHEEL_BUFFER) {
                wheelWantedAt = Long.MIN_VALUE;
                ++wheelDropped;
            } else if (act && mc.f_91080_ == null) {
                wheelWantedAt = Long.MIN_VALUE;
                Shazam42Wheel.open(mc);
                ++wheelOpens;
            }
        }
        sonicTick(mc, player);
        boolean firePress = ClientEvents.HEAT.m_90857_() || qaHand;
        // With bolts selected, the heat key fires spaced shots instead of the held hand beam.
        if (st != null && st.rBolts) {
            // Shots are blocked while holding an entity or charging a punch or blast.
            boolean can = act && !st.lifting && !st.ulting
                    && st.heldId < 0 && !punchDown && !blastDown;
            // Shots need 4 player ticks between them, so a held key fires every 4 ticks. Example:
            // a shot at 40 allows the next at 44.
            if (can && (shotPressed || firePress)
                    && (lastShotTick == Integer.MIN_VALUE || player.f_19797_ - lastShotTick >= 4)) {
                lastShotTick = player.f_19797_;
                // The hand alternates before the predicted release, and the same hand value is
                // sent as the action's value.
                shotHand = 1 - shotHand;
                st.releaseKind = 5;
                st.releaseAt = now;
                st.releasePower = 1.0F;
                st.releaseHand = shotHand;
                st.activeAt = now;
                ++shotsSent;
                send(18, -1, shotHand);
            }
            // Clearing firePress keeps the held beam below from starting while bolts are selected.
            firePress = false;
        }
        boolean want = act && firePress && !st.lifting && !punchDown && !blastDown && st.heldId < 0;
        // The first tick of a held key starts the beam with action 4; later ticks only refresh it.
        if (want && !handDown) {
            handDown = true;
            st.firing = true;
            st.activeAt = now;
            handBeatAt = player.f_19797_;
            send(4, -1, 0.0F);
        } else if (want) {
            if (player.f_19797_ - handBeatAt >= 4) {  // keepalive every 4 ticks while held.
                handBeatAt = player.f_19797_;
                send(5, -1, 0.0F);
            }
            st.activeAt = now;  // keep local activity fresh while the key is held.
        } else if (handDown) {
            handDown = false;
            if (st != null) {
                st.firing = false;
            }
            send(6, -1, 0.0F);
        }
        // Punch, blast and hand beam are mutually exclusive, so only one charge is ever held.
        if (punchPressed && act && !punchDown && !handDown && !blastDown && !st.lifting) {
            punchDown = true;
            punchPressAt = now;
            st.chargeKind = 1;
            st.chargeAt = now;
            send(7, -1, 0.0F);
        }
        // Ends on a release edge, on the polled key being up, or on losing act, so a charge cannot
        // stay stuck.
        if (punchDown && (punchReleased || !punchKey || !act)) {
            punchDown = false;
            float held = now - punchPressAt;
            if (st != null) {
                st.chargeAt = Long.MIN_VALUE;
                st.chargeKind = 0;
                // A release is predicted only while act holds. A forced end still sends action 8
                // with the held time.
                if (act) {
                    // Holds under 5 ticks are taps. Example: held 3 gives kind 3, power 0.35 and
                    // the alternating jab hand. Held 20 gives kind 1 with
                    // Shazam42Math.punchProgress(20) and hand 0.
                    boolean tap = held < 5.0F;
                    jabHand = tap ? 1 - jabHand : jabHand;
                    st.releaseKind = tap ? 3 : 1;
                    st.releaseAt = now;
                    st.releasePower = tap ? 0.35F : Shazam42Math.punchProgress(held);
                    st.releaseHand = tap ? jabHand : 0;
                }
            }
            send(8, -1, held);
        }
        if (blastPressed && act && !blastDown && !handDown && !punchDown && !st.lifting) {
            blastDown = true;
            blastPressAt = now;
            st.chargeKind = 2;
            st.chargeAt = now;
            send(9, -1, 0.0F);
        }
        // Mirrors the punch release, sending action 10 with power from Shazam42Math.blastProgress.
        if (blastDown && (blastReleased || !blastKey || !act)) {
            blastDown = false;
            float held = now - blastPressAt;
            if (st != null) {
                st.chargeAt = Long.MIN_VALUE;
                st.chargeKind = 0;
                if (act) {
                    st.releaseKind = 2;
                    st.releaseAt = now;
                    st.releasePower = Shazam42Math.blastProgress(held);
                    st.releaseHand = 0;
                }
            }
            send(10, -1, held);
        }
        // While something is held, grab is always allowed so it can be let go.
        if (grabPressed && act && (st.heldId >= 0 || !busy && !handDown && !punchDown && !blastDown)) {
            // The action carries no target; heldId decides on the server side whether this grabs
            // or lets go.
            send(16, -1, 0.0F);
        }
        if (liftPressed && act && !busy && !handDown && !punchDown && !blastDown
                && !st.lifting && st.heldId < 0) {
            // The target is the id from crosshairTarget, or -1 when the ray hits no living entity.
            send(11, crosshairTarget(mc, player), 0.0F);
        }
        if (ultPressed && act && !busy && !handDown && !punchDown && !blastDown) {
            send(13, crosshairTarget(mc, player), 0.0F);
        }
        // Run ignores busy and holds, and is blocked only while lifting or ulting.
        if (runPressed && act && !st.lifting && !st.ulting) {
            send(14, -1, 0.0F);
        }
        // The clap is predicted locally; repeated claps wait 20 ticks.
        if (clapPressed && act && !busy && !handDown && !punchDown && !blastDown
                && (st.releaseKind != 4 || st.releaseAt == Long.MIN_VALUE
                        || now - st.releaseAt >= 20L)) {
            // The clap is predicted locally and sent as action 15; the 20-tick gap is measured
            // from this stamp.
            st.releaseKind = 4;
            st.releaseAt = now;
            st.releasePower = 1.0F;
            send(15, -1, 0.0F);
        }
        // Every latched edge is cleared after use, whether or not it acted.
        clapPressed = false;
        runPressed = false;
        ultPressed = false;
        liftPressed = false;
        blastReleased = false;
        blastPressed = false;
        punchReleased = false;
        punchPressed = false;
        flightPressed = false;
        shotPressed = false;
        wheelPressed = false;
        grabPressed = false;
        for (AbstractClientPlayer remote : mc.f_91073_.m_6907_()) {
            Shazam42.St s = Shazam42.state(remote);
            if (s == null) {
                continue;
            }
            if (s.transformed || s.strikeAt != Long.MIN_VALUE) {
                // Installs the pose on any player that is transformed or has a strike stored.
                Shazam42Pose.install(remote);
            }
            Remote u = REMOTES.get(remote.m_19879_());
            // While ulting, turn the body toward the ult face yaw.
            if (u != null && s.ulting && u.ultPhase >= 2) {
                // Uses a partial tick of 1.0, since this runs once per tick rather than per frame.
                remote.m_5618_(Mth.m_14189_(0.5F, remote.f_20883_, ultFaceYaw(remote, u, 1.0F)));
                continue;
            }
            // During the lift, follow the lift yaw.
            if (u != null && s.lifting && u.liftPhase >= 2 && u.liftPhase <= 5) {
                remote.m_5618_(Mth.m_14189_(0.6F, remote.f_20883_, u.liftYaw));
                continue;
            }
            // Approaching the lift target, turn the body toward it.
            if (u != null && s.lifting && u.liftPhase == 1) {
                // While approaching the lift target, the body turns toward it only when the
                // horizontal squared distance exceeds 0.04.
                Entity target = mc.f_91073_.m_6815_(u.liftTarget);
                if (target != null) {
                    double dx = target.m_20185_() - remote.m_20185_();
                    double dz = target.m_20189_() - remote.m_20189_();
                    if (dx * dx + dz * dz > 0.04) {
                        remote.m_5618_(Mth.m_14189_(0.5F, remote.f_20883_,
                                (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F));
                    }
                }
                continue;
            }
            // Firing, charging, holding, a recent blast or shot, or a fresh throw: face the head's yaw.
            if (!s.firing && s.chargeAt == Long.MIN_VALUE && s.heldId < 0
                    && !(Shazam42.releaseAge(remote, 2, 0.0F, 14.0F)
                    >= 0.0F)
                    && !(Shazam42.releaseAge(remote, 5, 0.0F, 10.0F)
                    >= 0.0F)
                    && !(u != null && u.grabPhase == 3
                    && mc.f_91073_.m_46467_() - u.grabPhaseAt < 12.0)) {
                // Reached when none of the facing reasons applies: firing, charging, holding,
                // either releaseAge check, or a throw started under 12 ticks ago.
                continue;
            }
            // Eases the body yaw toward the head's yaw with factor 0.5.
            remote.m_5618_(Mth.m_14189_(0.5F, remote.f_20883_, remote.f_20885_));
        }
        // Sounds, effects and camera update after all state changes of this tick.
        Shazam42Sounds.tick(mc);
        Shazam42Fx.tick(mc);
        Shazam42Camera.tick(mc);
    }

    /** Id of the nearest living entity along the look ray within 24 blocks, or -1. */
    static int crosshairTarget(Minecraft mc, LocalPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        double range = 24.0;
        Vec3 far = eye.m_82549_(look.m_82490_(range));
        BlockHitResult block = mc.f_91073_.m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The ray stops at the first block collider, so an entity behind a wall is never chosen.
        Vec3 end = block.m_6662_() == HitResult.Type.MISS ? far : block.m_82450_();
        // best starts at the distance to the ray's end, and only entities hit closer than that
        // replace it.
        double best = eye.m_82557_(end);
        int id = -1;
        // The search box sweeps the player's box along the full 24-block look vector and is grown
        // by 1.5.
        AABB box = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.5);
        for (Entity entity : mc.f_91073_.m_6249_(player, box, x -> x instanceof LivingEntity && x.m_6084_() && !x.m_5833_())) {
            // Each entity's box is grown by 0.6 before the ray test, which makes thin targets
            // easier to pick.
            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.6).m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < best) {
                best = eye.m_82557_(hit.get());
                id = entity.m_19879_();
            }
        }
        return id;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void movement(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's input is changed; the LOW priority lets earlier listeners write
        // the input first.
        if (!(event.getEntity() instanceof LocalPlayer player) || player != mc.f_91074_) {
            return;
        }
        Shazam42.St st = Shazam42.state(player);
        if (st == null) {
            return;
        }
        if (Shazam42.striking(player) || st.lifting || st.ulting) {
            // Striking, lifting or ulting locks movement input.
            event.getInput().f_108567_ = 0.0F;
            event.getInput().f_108566_ = 0.0F;
            event.getInput().f_108572_ = false;
            event.getInput().f_108573_ = false;
            ++lockedTicks;
        } else if (st.transformed && st.chargeAt != Long.MIN_VALUE) {
            // Charging while transformed scales both axes to 30%, so an input of 1.0 becomes 0.3,
            // and the first boolean input is cleared.
            event.getInput().f_108567_ *= 0.3F;
            event.getInput().f_108566_ *= 0.3F;
            event.getInput().f_108572_ = false;
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the same caches as a level change but leaves the hold flags; the next tick that
        // sees a different level resets those.
        Shazam42.clearClient();
        REMOTES.clear();
        Shazam42Fx.clear();
        Shazam42Sounds.clear();
        Shazam42Camera.reset();
    }

    /**
     * Registered on the mod bus, where Forge posts RegisterKeyMappingsEvent.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Keys {
        private Keys() {
        }

        @SubscribeEvent
        public static void shazamKeys(RegisterKeyMappingsEvent event) {
            event.register(TRANSFORM);
            event.register(HOOD);
        }
    }

    public static void qaAction(int action, int target, float value) {
        // Sends through send, so the counters track these actions too.
        send(action, target, value);
    }
}
