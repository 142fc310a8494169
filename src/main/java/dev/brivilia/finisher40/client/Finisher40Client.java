package dev.brivilia.finisher40.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.finisher40.Finisher40;
import dev.brivilia.finisher40.Finisher40Config;
import dev.brivilia.finisher40.Finisher40Net;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of the finisher: keeps the session table mirrored from server
 * packets, owns the input suppression, and drives the per-frame smoothing,
 * leveling and aim.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Finisher40Client {
    private Finisher40Client() {
    }

    /**
     * A client mirror of one caster's finisher, keyed by the caster's entity id. Time marks are in
     * session ticks, with -1 meaning unset.
     */
    static final class Session {
        static final float IGNITE_TICKS = 6.0F;
        final int casterId;
        int targetId = -1;
        int move;
        int phase;
        int outcome;
        /** Flag bits, mirrored from the packet. */
        int flags;
        float frameYaw;
        float holdF;
        float holdR;
        float holdU;
        float heroLift;
        double sx;
        double sy;
        double sz;
        float grabAt = -1;
        float beatAt = -1;
        float fireAt = -1;
        float releaseAt = -1;
        float hitAt = -1;
        /** Eye beam intensity 0..1, ramped up while firing and down otherwise. */
        float beam;
        float beamO;
        /** Eye heat 0..1. */
        float heat;
        float heatO;
        /** Local timeline in ticks, synced from the server's packets and
         *  advanced locally every unpaused tick. */
        float clock;
        long lastPacket;
        /** Smoothed position of the caster. */
        final Finisher40Smooth smooth = new Finisher40Smooth();
        /**
         * Starts at the minimum int, so the first trail tick always differs from it.
         */
        int lastTrailTick = Integer.MIN_VALUE;
        boolean fireSoundPlayed;
        /** Vertical leveling offset for the held victim. */
        float levelDy;
        /** Hold mode from the packet; 1 is the collar. */
        int mode;
        /** Vertical leveling offset applied to the hero. */
        float heroDy;
        double beamDirX;
        double beamDirY;
        double beamDirZ;
        double exitX;
        double exitY;
        double exitZ;
        boolean beamSeen;
        final double[] frozenMid = new double[5];
        final double[][] frozenBeam = new double[2][7];
        boolean frozen;

        Session(int casterId) {
            this.casterId = casterId;
        }

        float time(float partial) {
            return clock + partial;
        }

        /**
         * An unset mark (negative) gives age -1. Checks like limp's f >= 3 therefore fail until
         * the mark is set.
         */
        private float age(float at, float partial) {
            return at < 0 ? -1 : time(partial) - at;
        }

        float grabAge(float partial) {
            return age(grabAt, partial);
        }

        float beatAge(float partial) {
            return age(beatAt, partial);
        }

        float fireAge(float partial) {
            return age(fireAt, partial);
        }

        float releaseAge(float partial) {
            return age(releaseAt, partial);
        }

        float hitAge(float partial) {
            return age(hitAt, partial);
        }

        boolean airborne() {
            return (flags & 1) != 0;
        }

        boolean killed() {
            return (flags & 4) != 0;
        }

        boolean holding() {
            // Holding covers phases 2 to 4 only while flag bit 8 is clear. Once bit 8 is set, the
            // victim is no longer treated as held, even inside those phases.
            return phase >= 2
                    && phase <= 4
                    && (flags & 8) == 0;
        }

        boolean limp(float partial) {
            float f = fireAge(partial);
            return move == 2
                    && outcome == 0
                    && f >= 3F;
        }

        float burn(float partial) {
            if (move != 1 || fireAt < 0)
                return 0;
            // After a release, the burn fades from the value reached at release to zero over 8
            // ticks. For example, fireAt 30 and releaseAt 40 fade burn(10). A release mark before
            // the fire mark is ignored.
            if (releaseAt >= fireAt) {
                float ra = releaseAge(partial);
                if (ra >= 0) {
                    float last = Finisher40.burn(releaseAt - fireAt);
                    return last * (1 - Finisher40.smooth(ra / 8F));
                }
            }
            // Before a release: the live burn while firing, nothing otherwise.
            return phase == 4 ? Finisher40.burn(fireAge(partial)) : 0;
        }

        float beamIntensity(float partial) {
            float f = Mth.m_14179_(partial, beamO, beam);
            // Eases the blended value with 3f² - 2f³: 0, 0.5 and 1 map to themselves, and the ends
            // are flat.
            return f * f * (3 - 2 * f);
        }

        /** Eye heat target: full while firing, rising through the beat,
         *  otherwise cold. */
        float eyeHeatTarget(float partial) {
            if (phase == 4)
                return 1F;
            if (phase == 3) {
                float b = beatAge(partial);
                float len = Finisher40.beatTicks(move);
                // The heat ramp starts 3 ticks into the beat for move 1 and 1 tick in otherwise,
                // and spans beatTicks - 2 ticks. It needs beatTicks above 2.
                return Finisher40.smooth((b - (move == 1 ? 3F : 1F)) / (len - 2F));
            }
            return 0;
        }

        float eyeHeat(float partial) {
            return Mth.m_14179_(partial, heatO, heat);
        }

        /** True while firing and during the last six ticks of the beat. */
        boolean eyesFiring() {
            if (phase == 4)
                return true;
            return phase == 3
                    && beatAge(1) >= Finisher40.beatTicks(move) - 6F;
        }

        AbstractClientPlayer caster() {
            Minecraft mc = Minecraft.m_91087_();
            return mc.f_91073_ != null && mc.f_91073_.m_6815_(casterId)
                    instanceof AbstractClientPlayer p ? p : null;
        }

        Entity target() {
            Minecraft mc = Minecraft.m_91087_();
            return mc.f_91073_ != null && targetId >= 0 ? mc.f_91073_.m_6815_(targetId) : null;
        }
    }

    private static final Int2ObjectOpenHashMap<Session> SESSIONS =
            new Int2ObjectOpenHashMap<>();
    /** Flat mirror of SESSIONS, rebuilt only after insert/remove. */
    private static Session[] array = new Session[0];
    private static boolean arrayDirty = true;

    /**
     * Returns null when the caster has no session.
     */
    static Session session(int casterId) {
        return SESSIONS.get(casterId);
    }

    /** Array view of the sessions map. Callers must not retain or mutate
     *  the result. */
    static Session[] sessions() {
        // Every put or remove on SESSIONS must set arrayDirty, otherwise this returns a stale
        // array that still lists ended sessions.
        if (arrayDirty) {
            array = SESSIONS.values().toArray(new Session[0]);
            arrayDirty = false;
        }
        return array;
    }

    /** The session currently holding this entity, if any. */
    static Session holding(Entity e) {
        // Returns the first holding session found; the order follows the map's iteration.
        if (e == null || SESSIONS.isEmpty())
            return null;
        Session[] all = sessions();
        int id = e.m_19879_();
        for (int i = 0; i < all.length; i++) {
            Session s = all[i];
            if (s.targetId == id && s.holding())
                return s;
        }
        return null;
    }

    /** The session targeting a given entity id, if any. */
    static Session ofTarget(int id) {
        if (SESSIONS.isEmpty())
            return null;
        Session[] all = sessions();
        for (int i = 0; i < all.length; i++) {
            if (all[i].targetId == id)
                return all[i];
        }
        return null;
    }

    public static boolean active(Entity p) {
        return p != null && SESSIONS.containsKey(p.m_19879_());
    }

    /** Zero the high-water marks behind the QA probes. */
    public static void qaReset() {
        maxHeroStep = 0;
        Finisher40Pose.maxStep = 0F;
        Finisher40Victim.maxPlaceGap = 0;
        Finisher40Camera.maxLensSpeed = 0;
        Finisher40Camera.maxTurnSpeed = 0;
        maxHeroRiseStep = 0;
    }

    public static int phase(Entity p) {
        Session s = p == null ? null : SESSIONS.get(p.m_19879_());
        return s == null ? 0 : s.phase;
    }

    public static boolean held(Entity e) {
        return holding(e) != null;
    }

    static void heroFeet(AbstractClientPlayer p, float partial, double[] out) {
        Session s = SESSIONS.get(p.m_19879_());
        // Only the local caster's smoother is ever started, so remote casters always take the
        // interpolated branch. heroDy is added in both cases.
        if (s != null && s.smooth.active) {
            out[0] = s.smooth.x;
            out[1] = s.smooth.y;
            out[2] = s.smooth.z;
        } else {
            out[0] = Mth.m_14139_(partial, p.f_19854_, p.m_20185_());
            out[1] = Mth.m_14139_(partial, p.f_19855_, p.m_20186_());
            out[2] = Mth.m_14139_(partial, p.f_19856_, p.m_20189_());
        }
        if (s != null)
            out[1] += s.heroDy;
    }

    static Vec3 heroEye(AbstractClientPlayer p, float partial) {
        heroFeet(p, partial, HERO);
        return new Vec3(HERO[0], HERO[1] + p.m_20192_(), HERO[2]);
    }

    /** The held victim's feet in this frame. In collar mode they are the
     *  packet's position; otherwise they follow the hero's smoothed feet
     *  along the victim curve. */
    static boolean victimFeet(Session s, float partial, double[] out) {
        if (s == null || s.grabAt < 0
                || (s.flags & 8) != 0
                || s.phase < 2)
            return false;
        AbstractClientPlayer caster = s.caster();
        if (caster == null)
            return false;
        // In collar mode the packet position is used as is, with no curve and no leveling.
        if (s.mode == 1) {
            out[0] = s.sx;
            out[1] = s.sy;
            out[2] = s.sz;
            return true;
        }
        // HERO is shared scratch space, and heroFeet and heroEye also write it. A caller must read
        // HERO only after its last call into these helpers, which is why aim calls victimFeet
        // before heroFeet.
        heroFeet(caster, partial, HERO);
        double k = Finisher40.victimCurve(s.move, s.grabAge(partial));
        Finisher40.holdFeet(HERO[0], HERO[1], HERO[2], s.frameYaw,
                s.holdF, s.holdR, s.holdU, s.sx, s.sy, s.sz, k, out);
        if (s.move == 2)
            out[1] += s.levelDy * k;
        return true;
    }

    private static final double[] EYES = new double[3];
    private static final double[] AIM = new double[3];

    static boolean heroEyeMid(AbstractClientPlayer caster, double[] mid) {
        Finisher40Layers.Cap hc = Finisher40Layers.cap(caster.m_19879_());
        if (!Finisher40Layers.fresh(hc))
            return false;
        heroEyeMid(caster, hc, mid);
        return true;
    }

    private static final Vector3f ANCHOR = new Vector3f();

    static void heroEyeMid(AbstractClientPlayer caster, Finisher40Layers.Cap hc,
            double[] mid) {
        // Midpoint of both eye anchors, in world space.
        Finisher40ClientLinks.eyeAnchor(caster, -1, ANCHOR);
        hc.world(ANCHOR.x(), ANCHOR.y(), ANCHOR.z(), EYES);
        double x = EYES[0];
        double y = EYES[1];
        double z = EYES[2];
        Finisher40ClientLinks.eyeAnchor(caster, 1, ANCHOR);
        hc.world(ANCHOR.x(), ANCHOR.y(), ANCHOR.z(), EYES);
        mid[0] = (x + EYES[0]) * 0.5;
        mid[1] = (y + EYES[1]) * 0.5;
        mid[2] = (z + EYES[2]) * 0.5;
    }

    static boolean victimEyeMid(Entity target, double[] mid) {
        Finisher40Layers.Cap vc = Finisher40Layers.cap(target.m_19879_());
        if (!Finisher40Layers.fresh(vc))
            return false;
        victimEyes(target, vc, VA, VB);
        mid[0] = (VA[0] + VB[0]) * 0.5;
        mid[1] = (VA[1] + VB[1]) * 0.5;
        mid[2] = (VA[2] + VB[2]) * 0.5;
        return true;
    }

    private static final double[] VA = new double[3];
    private static final double[] VB = new double[3];
    private static final Vector3f VICTIM_ANCHOR = new Vector3f();

    static boolean victimEyes(Entity target, Finisher40Layers.Cap vc,
            double[] a, double[] b) {
        // Suit heads use their eye anchors; anything else uses the layer's
        // aim point on its front face. Returns whether the anchors were used.
        if (target instanceof LivingEntity living
                && Finisher40ClientLinks.wearsSuitHead(living)) {
            Finisher40ClientLinks.eyeAnchor(living, -1, VICTIM_ANCHOR);
            vc.world(VICTIM_ANCHOR.x(), VICTIM_ANCHOR.y(), VICTIM_ANCHOR.z(), a);
            Finisher40ClientLinks.eyeAnchor(living, 1, VICTIM_ANCHOR);
            vc.world(VICTIM_ANCHOR.x(), VICTIM_ANCHOR.y(), VICTIM_ANCHOR.z(), b);
            return true;
        }
        float ex = vc.aimX();
        float y = vc.aimY();
        // Without suit anchors, the two points sit symmetrically at ±aimX on the box's front face
        // at aim height.
        vc.world(-ex, y, vc.minZ, a);
        vc.world(ex, y, vc.minZ, b);
        return false;
    }

    static double[] anchorsOf(Entity t) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(t.m_6095_());
        return id == null ? null : Finisher40.anchors(id.toString());
    }

    /** A point on the entity relative to the given feet: the per-type anchors
     *  when known, otherwise derived from its eye height and width. */
    static void entityPoint(Session s, Entity t, double fx, double fy, double fz,
            boolean grip, double[] out) {
        double[] a = anchorsOf(t);
        double up;
        double front;
        if (a != null) {
            up = grip ? a[2] : a[0];
            front = grip ? a[3] : a[1];
        } else {
            // Without anchors, the grip point is 0.42 below the eye. For example, a width of 0.6
            // puts the point 0.3 ahead of the feet against the frame yaw.
            up = grip ? t.m_20192_() - 0.42 : t.m_20192_();
            front = 0.5 * t.m_20205_();
        }
        out[0] = fx - Finisher40.fx(s.frameYaw) * front;
        out[1] = fy + up;
        out[2] = fz - Finisher40.fz(s.frameYaw) * front;
    }

    /** Rendered head scale of a suit-headed entity, 1 otherwise. */
    static float headScale(Entity target) {
        return target instanceof LivingEntity living
                && Finisher40ClientLinks.wearsSuitHead(living)
                        ? Finisher40ClientLinks.headScale(living) : 1F;
    }

    private static long levelNanos;

    /** QA probes: level-solver cadence and last values. */
    public static int levelFrames;
    public static float lastLevelDy;
    public static float lastLevelError;

    static void levelFrame(float partial) {
        long nanos = Util.m_137569_();
        // The first frame assumes about 60 fps, and later gaps are clamped to 0..0.1 s so a stall
        // cannot overshoot the seek. levelNanos is updated before the empty check so the next busy
        // frame measures its own interval.
        float dt = levelNanos == 0 ? 0.016F
                : Mth.m_14036_((nanos - levelNanos) / 1e9F, 0F, 0.1F);
        levelNanos = nanos;
        if (SESSIONS.isEmpty())
            return;
        // Frame-rate independent exponential seek.
        float gain = 1F - (float) Math.exp(-dt * 12F);
        Session[] all = sessions();
        for (Session s : all) {
            boolean collar = s.mode == 1;
            if (collar && !s.holding()) {
                // Outside the hold the hero offset decays back to zero.
                s.heroDy -= s.heroDy * gain;
                continue;
            }
            if (s.move != 2 || !s.holding())
                continue;
            AbstractClientPlayer caster = s.caster();
            Entity target = s.target();
            if (caster == null || target == null || target.m_213877_())
                continue;
            if (collar) {
                // Collar: move the hero so its eye line meets the victim's.
                double k = Finisher40.collarCurve(s.grabAge(partial));
                // heroEyeMid runs first because it uses EYES as scratch space; victimEyeMid or
                // entityPoint then writes the victim's mid into EYES. Swapping the two calls would
                // compare the hero against itself.
                if (k < 0.6 || !heroEyeMid(caster, AIM))
                    continue;
                if (!victimEyeMid(target, EYES))
                    entityPoint(s, target, s.sx, s.sy, s.sz, false, EYES);
                // A positive error means the victim's eyes are higher, so the hero is raised. The
                // target is clamped to ±0.6 around zero, not around the current offset.
                double error = EYES[1] - AIM[1];
                double want = Mth.m_14008_(s.heroDy + error, -0.6D, 0.6D);
                s.heroDy += (float) ((want - s.heroDy) * gain);
                levelFrames++;
                lastLevelDy = s.heroDy;
                lastLevelError = (float) error;
                continue;
            }
            // Otherwise move the victim so its eyes meet the hero's.
            double k = Finisher40.victimCurve(s.move, s.grabAge(partial));
            // Same order as the collar branch: the hero mid goes into AIM before victimEyeMid
            // writes EYES, since heroEyeMid clobbers EYES.
            if (k < 0.6 || !heroEyeMid(caster, AIM)
                    || !victimEyeMid(target, EYES))
                continue;
            double error = AIM[1] - EYES[1];
            // Downward travel is bounded by the hold height unless airborne.
            double room = s.airborne()
                    ? 0.6
                    : Math.max(0, s.holdU + s.heroLift - 0.01);
            double want = Mth.m_14008_(s.levelDy + error, -room, 0.45);
            s.levelDy += (float) ((want - s.levelDy) * gain);
            levelFrames++;
            lastLevelDy = s.levelDy;
            lastLevelError = (float) error;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Networking ingress.                                                 */
    /* ------------------------------------------------------------------ */

    /** QA probes - packet counters. */
    public static int packets;

    public static void accept(Finisher40Net.State p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null)
            return;
        packets++;
        Entity entity = mc.f_91073_.m_6815_(p.casterId());
        // Ignore packets whose caster id now names a different entity.
        if (entity != null && !entity.m_20148_().equals(p.casterUuid()))
            return;
        boolean local = mc.f_91074_ != null && p.casterId() == mc.f_91074_.m_19879_();
        Session s = SESSIONS.get(p.casterId());
        // Phase 0 means the session has ended. Local cleanup runs before removal so the pose and
        // victim hooks still see the session's last state.
        if (p.phase() == 0) {
            if (s != null) {
                end(s);
                SESSIONS.remove(p.casterId());
                arrayDirty = true;
            }
            endsSeen++;
            if (local) {
                lastPhase = 0;
                lastPhaseName = "none";
            }
            return;
        }
        // A new session starts its clock at the packet's time, so ages computed from grabAt and
        // the other marks line up with the server at once.
        boolean fresh = s == null;
        if (fresh) {
            s = new Session(p.casterId());
            s.clock = p.t();
            SESSIONS.put(p.casterId(), s);
            arrayDirty = true;
        }
        s.lastPacket = mc.f_91073_.m_46467_();
        s.targetId = p.targetId();
        s.move = p.move();
        s.outcome = p.outcome();
        int oldFlags = s.flags;
        s.flags = p.flags();
        s.frameYaw = p.frameYaw();
        s.holdF = p.holdF();
        s.holdR = p.holdR();
        s.holdU = p.holdU();
        s.heroLift = p.heroLift();
        s.sx = p.sx();
        s.sy = p.sy();
        s.sz = p.sz();
        s.grabAt = p.grabAt();
        s.beatAt = p.beatAt();
        s.fireAt = p.fireAt();
        s.releaseAt = p.releaseAt();
        s.hitAt = p.hitAt();
        s.mode = p.mode();
        // Resync the local clock: for the local caster only forward, for
        // others once it drifts more than two ticks either way.
        float drift = p.t() - s.clock;
        // The local caster's clock is only ever pulled forward, so its own animation never jumps
        // back when a packet arrives late. For example, a clock at 50.4 with packet t 50 is kept.
        // A remote caster at 53 with packet t 50 drifts by -3 and snaps back.
        if (local ? drift > 0 : Math.abs(drift) > 2)
            s.clock = p.t();
        int old = s.phase;
        s.phase = p.phase();
        // Effects start only on a phase edge, so repeated packets with the same phase never
        // restart them.
        if (old != s.phase) {
            phaseEdges++;
            AbstractClientPlayer caster = s.caster();
            if (s.phase == 2)
                grabsSeen++;
            else if (s.phase == 4) {
                firesSeen++;
                if (caster != null)
                    Finisher40Fx.fireStart(s, caster);
            } else if (s.phase == 5)
                releasesSeen++;
            else if (s.phase == 3 && caster != null) {
                Finisher40Fx.beatStart(s, caster);
            }
        }
        // The release hook fires once, on the edge where bit 8 goes from clear to set.
        if ((oldFlags & 8) == 0
                && (s.flags & 8) != 0)
            Finisher40Victim.released(s);
        if (local) {
            lastPhase = s.phase;
            lastPhaseName = Finisher40.phaseName(s.phase);
            lastMove = s.move;
            lastOutcome = s.outcome;
        }
    }

    /** QA probes - effect packets. */
    public static int fxPackets;

    public static void acceptFx(Finisher40Net.Fx p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null)
            return;
        fxPackets++;
        Finisher40Fx.onFx(p, SESSIONS.get(p.casterId()));
    }

    private static void end(Session s) {
        s.phase = 0;
        s.smooth.stop();
        Finisher40Pose.release(s);
        Finisher40VictimPose.release(s);
        Finisher40Victim.released(s);
    }

    /** Drop every session and all client state. */
    public static void clear() {
        for (Session s : SESSIONS.values()) {
            end(s);
        }
        SESSIONS.clear();
        arrayDirty = true;
        VICTIM_SMOOTH.stop();
        restoreInput();
        Finisher40Camera.clear();
        Finisher40Fx.clear();
        Finisher40Layers.clear();
        Finisher40Victim.clear();
        lastHeroX = Double.NaN;
    }

    /* ------------------------------------------------------------------ */
    /* Cast input.                                                         */
    /* ------------------------------------------------------------------ */

    /** Whether casting is currently possible. Reads local state only - no
     *  crosshair trace. */
    public static boolean available() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        return p != null && mc.f_91073_ != null && p.m_6084_() && !p.m_5833_()
                && Finisher40ClientLinks.suited(p) && !SESSIONS.containsKey(p.m_19879_())
                && holding(p) == null;
    }

    /** QA probes: trigger funnel counters. */
    public static int triggers;
    public static int castsSent;
    public static int localRejects;
    public static String lastLocalReject = "";

    /** Eye distance to the last picked target's center, or -1 when none. */
    public static double lastPickDistance;

    /** QA probes - phase transitions from server packets. */
    public static int phaseEdges;
    public static int grabsSeen;
    public static int firesSeen;
    public static int releasesSeen;
    public static int endsSeen;
    public static int lastPhase;
    public static String lastPhaseName = "none";
    public static int lastMove;
    public static int lastOutcome = -1;

    public static void trigger(int move) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        triggers++;
        if (p == null || mc.f_91073_ == null)
            return;
        // Local checks before sending the cast.
        String why = null;
        if (SESSIONS.containsKey(p.m_19879_()))
            why = "running";
        else if (holding(p) != null)
            why = "held";
        else if (!Finisher40ClientLinks.suited(p) || !p.m_6084_() || p.m_5833_()) {
            // Only this reject shows the player a message; the other two are counted silently.
            why = "unsuited";
            p.m_5661_(
                    Component.m_237115_("message.brivilia.finisher_busy"), true);
        }
        if (why != null) {
            localRejects++;
            lastLocalReject = why;
            return;
        }
        double range = Finisher40Config.range();
        LivingEntity target = clientTarget(p, range);
        lastPickDistance = target == null ? -1
                : p.m_146892_().m_82554_(target.m_20191_().m_82399_());
        // The target's face relative to its feet and body yaw; NaN when no
        // recent snapshot exists.
        float faceForward = Float.NaN;
        float faceHeight = Float.NaN;
        if (target != null && measureFace(target, FACE)) {
            faceForward = (float) FACE[0];
            faceHeight = (float) FACE[1];
        }
        // A new array is stored on each cast, so a reader holding the old one never sees it
        // change.
        lastFaceMeasure = new double[] {faceForward, faceHeight};
        Finisher40Net.action(move, target == null ? -1 : target.m_19879_(), faceForward, faceHeight);
        castsSent++;
    }

    private static final double[] FACE = new double[3];
    /** Last measured face {forward, up}; NaN components when there was no
     *  recent snapshot, empty before any cast. */
    public static double[] lastFaceMeasure = new double[0];

    /** Measures the target's aim point from its recent layer snapshot:
     *  out[0] is the distance ahead along its body yaw, out[1] the height
     *  above its feet. */
    static boolean measureFace(Entity target, double[] out) {
        Finisher40Layers.Cap c = Finisher40Layers.cap(target.m_19879_());
        if (!Finisher40Layers.recent(c))
            return false;
        c.world(c.centerX(), c.aimY(), c.minZ, out);
        // The origin less the layer's relative offset is taken as the feet, so both outputs are
        // measured from the feet. out[2] keeps its world value.
        double px = c.ox - c.relX;
        double py = c.oy - c.relY;
        double pz = c.oz - c.relZ;
        float body = target instanceof LivingEntity living ? living.f_20883_ : target.m_146908_();
        double ahead = (out[0] - px) * Finisher40.fx(body)
                + (out[2] - pz) * Finisher40.fz(body);
        double above = out[1] - py;
        out[0] = ahead;
        out[1] = above;
        return true;
    }

    /** Whether the local player could target this living entity: roughly in
     *  front, within range plus four blocks, and wearing the suit. */
    static boolean candidate(Entity e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || e == p || !(e instanceof LivingEntity)
                || SESSIONS.containsKey(p.m_19879_()))
            return false;
        Vec3 eye = p.m_146892_();
        Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eye);
        double d2 = to.m_82556_();
        double range = Finisher40Config.range() + 4;
        // d2 below 1e-4 is rejected before normalizing. A dot product of at least 0.60 keeps
        // targets within about 53 degrees of the look direction.
        if (d2 > range * range || d2 < 1e-4 || to.m_82541_().m_82526_(p.m_20154_()) < 0.60)
            return false;
        return Finisher40ClientLinks.suited(p);
    }

    /** Trigger a move by its string id. */
    public static void trigger(String id) {
        trigger(Finisher40.move(id));
    }

    /** Distance along the ray to the inflated box, 0 when the eye is inside,
     *  -1 on a miss. */
    private static double rayHit(AABB box, double margin, Vec3 eye, Vec3 end) {
        AABB b = box.m_82400_(margin);
        // A box that already contains the eye scores 0, so it beats every positive hit distance.
        if (b.m_82390_(eye))
            return 0.0;
        Optional<Vec3> clip = b.m_82371_(eye, end);
        return clip.map(v -> v.m_82554_(eye)).orElse(-1.0);
    }

    /** Picks the living entity hit first along the crosshair ray, else the
     *  nearest one close by in the look direction. */
    static LivingEntity clientTarget(LocalPlayer p, double range) {
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        // The ray ends at the first solid block, so nothing behind a wall
        // can be picked.
        Vec3 end = p.m_9236_()
                .m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(range)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                .m_82450_();
        // The 1e-4 slack lets an entity touching the blocking wall still count as hit before it.
        double best = eye.m_82554_(end) + 1e-4;
        LivingEntity hit = null;
        List<LivingEntity> list = p.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(4),
                e -> e != p && e.m_6084_() && !e.m_5833_() && !(e instanceof ArmorStand));
        for (LivingEntity e : list) {
            // The hit margin grows with distance.
            double margin = 0.4 + 0.012 * eye.m_82554_(e.m_20191_().m_82399_());
            double d = rayHit(e.m_20191_(), margin, eye, end);
            if (d >= 0 && d < best && p.m_142582_(e)) {
                best = d;
                hit = e;
            }
        }
        if (hit != null)
            return hit;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity e : list) {
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double d = to.m_82553_();
            // The fallback takes only entities within 4 blocks plus half their width of the eye,
            // with a dot product of at least 0.80 (about 37 degrees). Ties keep the first one
            // found.
            if (d < 1e-4 || d > 4 + e.m_20205_() * 0.5
                    || to.m_82490_(1 / d).m_82526_(look) < 0.80 || d >= nearest
                    || !p.m_142582_(e))
                continue;
            nearest = d;
            hit = e;
        }
        return hit;
    }

    private static Object level; // last seen level; a change resets every session

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void finisherInput(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START)
            return;
        Minecraft mc = Minecraft.m_91087_();
        // The comparison is by identity, so any world swap, including to null, clears every
        // session and restores input before anything else runs.
        if (level != mc.f_91073_) {
            clear();
            level = mc.f_91073_;
        }
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null)
            return;
        boolean caster = SESSIONS.containsKey(p.m_19879_());
        // A caster is never also treated as a victim. The extra bind is suppressed only for a
        // caster or while the finisher camera is active.
        boolean victim = !caster && holding(p) != null;
        // Input is blocked while casting or held, unless a screen is open.
        boolean active = caster || victim;
        // Keys are forced up on every tick, because a physical press would otherwise set them down
        // again between ticks.
        if (active && mc.f_91080_ == null) {
            blockInput(mc, caster);
            suppressedTicks++;
        } else {
            if (!SUPPRESSED.isEmpty())
                restoreInput();
            drainKeys(mc);
        }
    }

    /** While the finisher camera is active, throw away buffered clicks of
     *  the mod keys and one vanilla bind. */
    private static void drainKeys(Minecraft mc) {
        if (!Finisher40Camera.active())
            return;
        for (KeyMapping k : Finisher40ClientLinks.modKeys()) {
            while (k.m_90859_()) keyDrains++;
        }
        while (mc.f_91066_.f_92103_.m_90859_()) keyDrains++;
    }

    /** Drains buffered clicks as soon as a key event arrives during a cast
     *  or while the finisher camera is active. */
    @SubscribeEvent
    public static void finisherKeyInput(InputEvent.Key e) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs while the local player casts or the finisher camera is active, and drains keys on
        // every key event.
        if (mc.f_91074_ == null || (!SESSIONS.containsKey(mc.f_91074_.m_19879_()) && !Finisher40Camera.active()))
            return;
        drainAll(mc);
    }

    @SubscribeEvent
    public static void finisherMouseInput(InputEvent.MouseButton.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || (!SESSIONS.containsKey(mc.f_91074_.m_19879_()) && !Finisher40Camera.active()))
            return;
        drainAll(mc);
    }

    private static void drainAll(Minecraft mc) {
        for (KeyMapping k : Finisher40ClientLinks.modKeys()) {
            while (k.m_90859_()) keyDrains++;
        }
        while (mc.f_91066_.f_92103_.m_90859_()) keyDrains++;
    }

    /** QA probe: buffered clicks thrown away. */
    public static int keyDrains;

    /** Keys currently forced up; restored from their physical state later. */
    private static final Set<KeyMapping> SUPPRESSED = new HashSet<>();

    /** QA probes: input ownership. */
    public static int suppressedTicks;
    public static int movementBlocked;

    private static void blockInput(Minecraft mc, boolean caster) {
        Options o = mc.f_91066_;
        List<KeyMapping> keys = new ArrayList<>(Finisher40ClientLinks.modKeys());
        keys.add(o.f_92096_);
        keys.add(o.f_92095_);
        keys.add(o.f_92089_);
        keys.add(o.f_92090_);
        if (caster || Finisher40Camera.active())
            keys.add(o.f_92103_);
        for (KeyMapping k : keys) {
            // SUPPRESSED is a set, so adding the same keys each tick keeps one entry per key for
            // restoreInput.
            SUPPRESSED.add(k);
            // Release the key and drop any buffered clicks.
            k.m_7249_(false);
            while (k.m_90859_()) keyDrains++;
        }
    }

    private static void restoreInput() {
        if (SUPPRESSED.isEmpty())
            return;
        Minecraft mc = Minecraft.m_91087_();
        long window = mc.m_91268_().m_85439_();
        for (KeyMapping k : SUPPRESSED) {
            // Read the physical key state from GLFW.
            boolean down = false;
            // With a screen open or no player, every suppressed key is restored as up. Key codes
            // below zero are also left up.
            if (mc.f_91080_ == null && mc.f_91074_ != null) {
                InputConstants.Key key = k.getKey();
                if (key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() >= 0)
                    down = InputConstants.m_84830_(window, key.m_84873_());
                else if (key.m_84868_() == InputConstants.Type.MOUSE)
                    down = GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
            }
            k.m_7249_(down);
        }
        // The set is cleared only after every key has been given its state, so a later restore
        // does nothing.
        SUPPRESSED.clear();
    }

    /** Zeroes all movement input of casters and held victims. */
    @SubscribeEvent
    public static void finisherMovement(MovementInputUpdateEvent e) {
        // Movement is zeroed for casters and for anyone a session holds.
        Entity p = e.getEntity();
        if (!SESSIONS.containsKey(p.m_19879_()) && holding(p) == null)
            return;
        Input in = e.getInput();
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108568_ = false;
        in.f_108569_ = false;
        in.f_108570_ = false;
        in.f_108571_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
        movementBlocked++;
    }

    /* ------------------------------------------------------------------ */
    /* Tick: session lifecycle, poses, beam state and effects.             */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finisherTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END)
            return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null)
            return;
        // World game time is used for the packet timeout, while the session clock below stops when
        // the game is paused.
        long now = mc.f_91073_.m_46467_();
        Finisher40Fx.beginTick();
        var it = SESSIONS.values().iterator();
        while (it.hasNext()) {
            Session s = it.next();
            // The local clock does not advance while the game is paused.
            if (!mc.m_91104_())
                s.clock += 1.0F;
            Entity entity = mc.f_91073_.m_6815_(s.casterId);
            // Drop sessions whose caster is gone, whose packets stopped for
            // two seconds, or that ran longer than 600 ticks.
            if (!(entity instanceof AbstractClientPlayer) || now - s.lastPacket > 40
                    || s.clock > 600F) {
                end(s);
                // Removal goes through the iterator because the loop walks the map's live values;
                // arrayDirty must then be set so sessions() rebuilds.
                it.remove();
                arrayDirty = true;
                continue;
            }
            AbstractClientPlayer caster = (AbstractClientPlayer) entity;
            Finisher40Pose.install(caster, s);
            Entity target = s.target();
            if (target instanceof AbstractClientPlayer victimPlayer) {
                Finisher40VictimPose.install(victimPlayer, s);
            }
            // The beam ramps up while firing and down otherwise.
            s.beamO = s.beam;
            // At +0.45 per tick the beam reaches full in three ticks (0.45, 0.9, 1.0). At -0.30 it
            // falls from full to zero in four (0.7, 0.4, 0.1, 0).
            s.beam = Mth.m_14036_(s.beam + (s.phase == 4 ? 0.45F : -0.30F), 0, 1);
            s.heatO = s.heat;
            // Heat is set straight to its target each tick. heatO keeps the previous value so
            // eyeHeat can blend across the frame.
            s.heat = s.eyeHeatTarget(1F);
            if (s.eyesFiring() && Finisher40ClientLinks.markFiringAvailable()) {
                Finisher40ClientLinks.markFiring(s.casterId);
                markFiringCalls++;
            }
            if (s.holding() || s.phase == 1)
                faceVictim(s, caster);
            Finisher40Fx.tickSession(s, caster);
        }
        Finisher40Fx.tick(mc);
        Finisher40Victim.tick(mc);
        Finisher40Camera.tick(mc);
        // Give input back once the local player is neither casting nor held.
        if (mc.f_91074_ != null && !SESSIONS.containsKey(mc.f_91074_.m_19879_())
                && holding(mc.f_91074_) == null && !SUPPRESSED.isEmpty())
            restoreInput();
    }

    /** Turns the caster's body halfway toward the target (phase 1) or the
     *  hold frame's yaw each tick. */
    private static void faceVictim(Session s, AbstractClientPlayer caster) {
        float yaw;
        if (s.phase == 1) {
            Entity t = s.target();
            if (t == null)
                return;
            double dx = t.m_20185_() - caster.m_20185_();
            double dz = t.m_20189_() - caster.m_20189_();
            // Under 0.1 block of horizontal separation the yaw is undefined.
            if (dx * dx + dz * dz < 0.01)
                return; // overlapping: keep the current facing
            yaw = Finisher40.yawTo(dx, dz);
        } else {
            yaw = s.frameYaw;
        }
        // The previous body yaw is copied first so the frame blend spans only this tick's turn.
        // Each tick halves the gap, so 90 degrees goes to 45, then 22.5.
        caster.f_20884_ = caster.f_20883_;
        caster.f_20883_ += Mth.m_14177_(yaw - caster.f_20883_) * 0.5F;
    }

    /* ------------------------------------------------------------------ */
    /* Per-frame smoothing + camera aim.                                   */
    /* ------------------------------------------------------------------ */

    private static long lastFrameNanos;

    private static boolean renderPushed;
    private static Entity renderPushedFor;
    private static final double[] OFFSET = new double[3];
    private static final double[] HERO = new double[3];
    private static final double[] VICTIM = new double[3];

    /** Last observed hero feet and the largest per-frame step (QA probe). */
    private static double lastHeroX = Double.NaN;
    private static double lastHeroY;
    private static double lastHeroZ;
    public static double maxHeroStep;

    /** Largest per-frame vertical hero step during collar motion (QA probe). */
    public static double maxHeroRiseStep;

    /** QA probes: per-frame smoothing and aim counters. */
    public static int smoothFrames;
    public static int aimFrames;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finisherRenderPre(RenderLivingEvent.Pre<?, ?> e) {
        // Reset first so a pop can never apply to a push from another frame.
        renderPushed = false;
        renderPushedFor = null;
        Minecraft mc = Minecraft.m_91087_();
        if (!(e.getEntity() instanceof AbstractClientPlayer p))
            return;
        Session s = SESSIONS.get(p.m_19879_());
        float partial = e.getPartialTick();
        OFFSET[0] = 0;
        OFFSET[1] = 0;
        OFFSET[2] = 0;
        boolean any = false;
        if (p == mc.f_91074_) {
            // Move the local player's model by the same smoothed offset the
            // camera uses.
            Finisher40Smooth sm = s != null && s.smooth.active ? s.smooth
                    : VICTIM_SMOOTH.active ? VICTIM_SMOOTH : null;
            // With a screen open, the smoothed offset is skipped when partial is 1 or more.
            if (sm != null && (!(partial >= 1F) || mc.f_91080_ == null)) {
                // The offset is the smoothed position minus the drawn position, so the model lands
                // exactly where the camera was moved.
                OFFSET[0] = sm.x - Mth.m_14139_(partial, p.f_19790_, p.m_20185_());
                OFFSET[1] = sm.y - Mth.m_14139_(partial, p.f_19791_, p.m_20186_());
                OFFSET[2] = sm.z - Mth.m_14139_(partial, p.f_19792_, p.m_20189_());
                any = true;
            }
        }
        // Hero leveling offset.
        if (s != null && Math.abs(s.heroDy) > 1e-4F) {
            OFFSET[1] += s.heroDy;
            any = true;
        }
        if (!any)
            return;
        PoseStack ps = e.getPoseStack();
        ps.m_85836_();
        ps.m_85837_(OFFSET[0], OFFSET[1], OFFSET[2]);
        // The two fields must be set together. The post hook pops only when the same entity is
        // rendered with a push pending.
        renderPushed = true;
        renderPushedFor = p;
    }

    /** Pops only what the pre hook pushed, for exactly the entity it pushed
     *  for. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void finisherRenderPost(RenderLivingEvent.Post<?, ?> e) {
        if (!renderPushed || e.getEntity() != renderPushedFor)
            return;
        renderPushed = false;
        renderPushedFor = null;
        e.getPoseStack().m_85849_();
    }

    private static final Finisher40Smooth VICTIM_SMOOTH = new Finisher40Smooth();

    /** QA probe: frames the victim camera offset was applied. */
    public static int victimCameraFrames;

    /** QA probe: calls marking the caster's eyes as firing. */
    public static int markFiringCalls;

    @SubscribeEvent
    public static void finisherFrame(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START)
            return;
        long nanos = Util.m_137569_();
        float dt = lastFrameNanos == 0 ? 0.016F
                : Mth.m_14036_((nanos - lastFrameNanos) / 1e9F, 0F, 0.1F);
        lastFrameNanos = nanos;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null)
            return;
        // Victim smoothing runs before the session lookup, because a held local player usually has
        // no session of its own.
        victimFrame(p, e.renderTickTime);
        Session s = SESSIONS.get(p.m_19879_());
        if (s == null) {
            // Resetting the last position stops the gap between two holds from counting as a
            // single step.
            lastHeroX = Double.NaN;
            return;
        }
        float partial = e.renderTickTime;
        smoothFrame(p, s, partial);
        boolean collarMotion = s.mode == 1 && (s.holding() || s.phase == 5);
        if (!s.holding() && !collarMotion) {
            lastHeroX = Double.NaN;
        } else {
            heroFeet(p, partial, HERO);
            if (!Double.isNaN(lastHeroX)) {
                double dx = HERO[0] - lastHeroX;
                double dy = HERO[1] - lastHeroY;
                double dz = HERO[2] - lastHeroZ;
                maxHeroStep = Math.max(maxHeroStep, Math.sqrt(dx * dx + dy * dy + dz * dz));
                if (collarMotion)
                    maxHeroRiseStep = Math.max(maxHeroRiseStep, Math.abs(dy));
            }
            lastHeroX = HERO[0];
            lastHeroY = HERO[1];
            lastHeroZ = HERO[2];
        }
        if (!mc.m_91104_() && (s.phase == 1 || s.holding()))
            aim(p, s, partial, dt);
    }

    /** Smooths the local player's position while held, and afterwards until
     *  it has settled. */
    private static void victimFrame(LocalPlayer p, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        Session held = holding(p);
        // The victim smoother runs on world time plus partial, while the caster's smoother runs on
        // the session clock.
        double now = (double) mc.f_91073_.m_46467_() + partial;
        if (!VICTIM_SMOOTH.active) {
            if (held == null)
                return;
            VICTIM_SMOOTH.start(now, p.m_20185_(), p.m_20186_(), p.m_20189_());
        }
        VICTIM_SMOOTH.observe(now, p.m_20185_(), p.m_20186_(), p.m_20189_());
        VICTIM_SMOOTH.sample(now);
        // The smoother starts only while held. It keeps running after the release until the
        // player's position has settled.
        if (held == null && VICTIM_SMOOTH.settled(p.m_20185_(), p.m_20186_(), p.m_20189_()))
            VICTIM_SMOOTH.stop();
    }

    /** Smooths the local caster's position while the finisher moves it, and
     *  afterwards until it has settled. */
    private static void smoothFrame(LocalPlayer p, Session s, float partial) {
        Finisher40Smooth sm = s.smooth;
        double now = s.clock + partial;
        boolean collar = s.mode == 1;
        // Movement is smoothed in phase 1, while held with collar mode, hero lift or the airborne
        // bit, and in phase 5 with collar mode or upward lift.
        boolean moving = s.phase == 1
                || s.holding() && (collar || Math.abs(s.heroLift) > 0.01F
                        || (s.flags & 1) != 0)
                || s.phase == 5
                        && (collar || s.heroLift > 0.01F);
        if (!sm.active) {
            if (!moving)
                return;
            sm.start(now, p.m_20185_(), p.m_20186_(), p.m_20189_());
        }
        sm.observe(now, p.m_20185_(), p.m_20186_(), p.m_20189_());
        sm.sample(now);
        smoothFrames++;
        if (!moving && sm.settled(p.m_20185_(), p.m_20186_(), p.m_20189_()))
            sm.stop();
    }

    /** Shifts the camera by the victim smoothing offset unless the finisher
     *  camera owns it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finisherVictimCamera(ViewportEvent.ComputeCameraAngles e) {
        if (!VICTIM_SMOOTH.active)
            return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // The camera is shifted only when it follows the local player and the finisher camera does
        // not own it.
        if (p == null || mc.m_91288_() != p || Finisher40Camera.owns())
            return;
        float partial = (float) e.getPartialTick();
        double ox = VICTIM_SMOOTH.x - Mth.m_14139_(partial, p.f_19790_, p.m_20185_());
        double oy = VICTIM_SMOOTH.y - Mth.m_14139_(partial, p.f_19791_, p.m_20186_());
        double oz = VICTIM_SMOOTH.z - Mth.m_14139_(partial, p.f_19792_, p.m_20189_());
        Vec3 cam = e.getCamera().m_90583_();
        e.getCamera().m_90581_(new Vec3(cam.f_82479_ + ox, cam.f_82480_ + oy, cam.f_82481_ + oz));
        victimCameraFrames++;
    }

    /** Eases the local caster's view toward the target's eyes. */
    private static void aim(LocalPlayer p, Session s, float partial, float dt) {
        Entity t = s.target();
        if (t == null || t.m_213877_())
            return;
        double tx, ty, tz;
        if (victimFeet(s, partial, VICTIM)) {
            tx = VICTIM[0];
            ty = VICTIM[1] + t.m_20192_();
            tz = VICTIM[2];
        } else {
            tx = Mth.m_14139_(partial, t.f_19854_, t.m_20185_());
            ty = Mth.m_14139_(partial, t.f_19855_, t.m_20186_()) + t.m_20192_();
            tz = Mth.m_14139_(partial, t.f_19856_, t.m_20189_());
        }
        heroFeet(p, partial, HERO);
        double dx = tx - HERO[0];
        double dy = ty - (HERO[1] + p.m_20192_());
        double dz = tz - HERO[2];
        double h = Math.sqrt(dx * dx + dz * dz);
        // Within 0.1 block of the eye, the direction is undefined, so the view is left alone.
        if (h * h + dy * dy < 0.01)
            return;
        float yaw = Finisher40.yawTo(dx, dz);
        // 57.2957763671875 is 180/π as a float, turning radians into degrees. Looking up gives
        // negative pitch, and the ±89 clamp keeps away from straight up or down.
        float pitch = Mth.m_14036_((float) -(Mth.m_14136_(dy, h) * 57.2957763671875), -89F, 89F);
        // Frame-rate independent ease, faster in phase 1.
        float k = 1F - (float) Math.exp(-dt * (s.phase == 1 ? 14F : 9F));
        // Yaw takes the shortest way around.
        float ny = p.m_146908_() + Mth.m_14177_(yaw - p.m_146908_()) * k;
        float np = Mth.m_14036_(p.m_146909_() + (pitch - p.m_146909_()) * k, -89F, 89F);
        p.m_146922_(ny);
        p.f_19859_ = ny;
        p.m_146926_(np);
        p.f_19860_ = np;
        p.f_20885_ = ny;
        p.f_20886_ = ny;
        aimFrames++;
    }
}
