/*
 * Runs the client side of the Uplift ability and its Combo variant. It keeps one Session per
 * caster in SESSIONS, keyed by entity id; trigger creates a session as a local prediction, and
 * accept creates or updates one from server state packets. tick advances every session once per
 * client tick: it drops stale sessions, binds a pose layer, ramps beam and eye intensity, and
 * spawns contact particles. Render-tick and render hooks smooth the flown caster and any held
 * victim, pull the local aim toward the lock point, and shift the body and camera by the smoothed
 * offset. Input hooks consume key presses, block other keys and movement while a session runs, and
 * restore physical key state afterwards; shake state is shared between packet handling and the
 * camera hook.
 */
package dev.brivilia.uplift37;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.BriviLia;
import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.HeroInput9;
import dev.brivilia.client.SkillBar36;
import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.cut25.Cut25Client;
import dev.brivilia.punch24.Punch24Client;
import dev.brivilia.ultimate26.Ultimate26Client;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/** Owns local Uplift predictions, remote sessions, installed poses, input, camera, and combat feedback. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Uplift37Client {
    /**
     * Registered in Setup.keys with key code -1; input consumes its queued presses at tick START
     * and passes each one to press as a plain cast.
     */
    public static final KeyMapping KEY = new KeyMapping("key.brivilia.uplift", -1, "key.categories.brivilia");
    /**
     * Same as KEY, but each queued press goes to press with combo set, which sends action 2
     * instead of 0.
     */
    public static final KeyMapping COMBO_KEY = new KeyMapping("key.brivilia.uplift_combo", -1, "key.categories.brivilia");

    /**
     * Key for the player-associated animation data; install looks it up so it reuses an existing
     * Uplift37Pose instead of adding a second layer.
     */
    static final ResourceLocation POSE_KEY = new ResourceLocation("brivilia", "uplift37");
    /**
     * Layer priority passed to addAnimLayer, only when install creates a new pose.
     */
    public static final int POSE_PRIORITY = 1_195;

    /**
     * Persistent-data key checked by castBlocked and castBlockedQuiet; the energy test runs only
     * when the tag exists, so a player without it is never blocked for energy.
     */
    private static final String ENERGY_TAG = "sr_energy26";
    /**
     * Particles allowed per client tick; input resets particleBudget to this at tick START, and
     * spend draws from it.
     */
    private static final int PARTICLE_BUDGET = 16;

    /** Client view of one caster's Uplift, predicted locally or driven by state packets. */
    static final class Session {
        /**
         * Entity id of the caster, also the key of this session in SESSIONS.
         */
        final int casterId;
        /**
         * -1 means no target; target() and both lockPoint forms treat any negative id as none.
         */
        int targetId = -1;
        /**
         * 0 means ended. The code treats 1 as windup, 5 as the dash, 2 and 3 as the hold and
         * laser, 4 as recovery, and 6 and 7 as the combo smash and strike beats.
         */
        int phase;
        /**
         * Ticks since the session began. tick adds one per client tick, and accept may move it
         * forward to a packet's elapsed value.
         */
        float clock;
        /**
         * Clock stamps for each transition; -1 means the event has not been seen.
         */
        float impactAt = -1f, laserAt = -1f, recoverAt = -1f;
        // Game time of the last state packet for this session.
        long lastPacket;
        /**
         * predicted is set by trigger, and confirmed by the first packet; tick drops a prediction
         * still unconfirmed after 12 ticks.
         */
        boolean predicted, confirmed;
        /**
         * Last known target point: from the packet, or the target box centre at prediction;
         * lockPoint uses it only once confirmed.
         */
        double px, py, pz;
        /**
         * Current and previous-tick values, each kept in 0..1 by tick, so render code can blend
         * them by the partial tick.
         */
        float beam, beamO, eye, eyeO;
        /**
         * Pose layer currently bound to this session; end clears the link in both directions.
         */
        Uplift37Pose pose;
        Object intro, loop;

        /**
         * Bit field from the packet: bit 1 is read as dashed, 8 as clench, 0x20 as combo;
         * comboEvents reads 0x40 and 0x80 straight from the packet.
         */
        int flags;
        boolean dashed;
        /**
         * Further clock stamps for dash, windup and laser timing, each -1 until set.
         */
        float dashAt = -1f, dashEndAt = -1f, windupAt = -1f, plannedLaser = -1f, laserEndAt = -1f;
        /**
         * accept only overwrites this when the packet carries a positive rise, so a zero keeps the
         * last value.
         */
        float rise;
        boolean chaseFx;

        // Uplift+Combo state carried by the same session.
        boolean combo;
        /**
         * Combo beat stamps; comboEvents fires each beat's effects only while its stamp is still
         * negative, so each beat plays once per session.
         */
        float smashAt = -1f, strikeAt = -1f, groundAt = -1f, explodedAt = -1f;
        // Where the combo strike and the crater landed.
        double strikeX, strikeY, strikeZ;
        /**
         * Set with craterX..Z when the ground-hit flag first arrives.
         */
        boolean hasCrater;
        double craterX, craterY, craterZ;
        /**
         * Eased caster position, run by smoothFrame on every render frame while the session is
         * flown.
         */
        final Uplift37Smooth smooth = new Uplift37Smooth();

        Session(int casterId) {
            this.casterId = casterId;
        }

        /**
         * Clock in ticks plus the frame fraction; the other time helpers measure from this.
         */
        float time(float partial) {
            return clock + partial;
        }

        /**
         * Ticks since the windup began, or -1 without one; with windupAt 0, clock 7 and partial
         * 0.5 it returns 7.5.
         */
        float windupTime(float partial) {
            return windupAt < 0f ? -1f : time(partial) - windupAt;
        }

        /**
         * Same as windupTime, measured from laserAt.
         */
        float laserAge(float partial) {
            return laserAt < 0f ? -1f : time(partial) - laserAt;
        }

        /**
         * Reads bit 8 of the packet flags.
         */
        boolean clench() {
            return (flags & 8) != 0;
        }

        /**
         * Blends beamO to beam by partial, then eases with t*t*(3-2t); a blend of 0.5 stays 0.5
         * and 0.25 becomes 0.15625.
         */
        float beamIntensity(float partial) {
            float t = Mth.m_14179_(partial, beamO, beam);
            return t * t * (3f - 2f * t);
        }

        /**
         * Linear blend of the eye glow, without the easing that beamIntensity applies.
         */
        float eyeIntensity(float partial) {
            return Mth.m_14179_(partial, eyeO, eye);
        }

        /**
         * Null when there is no level or targetId is negative; otherwise the level lookup by id,
         * which can also be null.
         */
        Entity target() {
            Minecraft mc = Minecraft.m_91087_();
            return mc.f_91073_ == null || targetId < 0 ? null : mc.f_91073_.m_6815_(targetId);
        }

        /**
         * Aims 55% up a live target's height from its interpolated feet, so a 1.8-tall target
         * gives feet y + 0.99. Without a live target, the packet point is returned only for a
         * confirmed session.
         */
        Vec3 lockPoint(float partial) {
            Entity target = target();
            if (target != null && !target.m_213877_()) {
                Vec3 p = target.m_20318_(partial);
                return new Vec3(p.f_82479_, p.f_82480_ + target.m_20206_() * 0.55, p.f_82481_);
            }
            return targetId < 0 || !confirmed ? null : new Vec3(px, py, pz);
        }

        /**
         * Allocation-free twin of lockPoint(float): it writes the same point into out and returns
         * false where the other returns null.
         */
        boolean lockPoint(float partial, double[] out) {
            Entity target = target();
            if (target != null && !target.m_213877_()) {
                out[0] = Mth.m_14139_(partial, target.f_19854_, target.m_20185_());
                out[1] = Mth.m_14139_(partial, target.f_19855_, target.m_20186_()) + target.m_20206_() * 0.55;
                out[2] = Mth.m_14139_(partial, target.f_19856_, target.m_20189_());
                return true;
            }
            if (targetId < 0 || !confirmed) return false;
            out[0] = px;
            out[1] = py;
            out[2] = pz;
            return true;
        }

        /**
         * First point of the target's interpolated hitbox along {@code eye->aim}. Falls back
         * to {@code aim} when no entity is available, the eye is inside, or the segment misses.
         */
        Vec3 impactPoint(Vec3 eye, Vec3 aim, float partial) {
            Entity target = target();
            if (target == null || target.m_213877_()) return aim;
            Vec3 now = target.m_20318_(partial);
            // Moves the current box by the difference between the frame's interpolated position
            // and the entity's position, so the test matches what is drawn.
            AABB box = target.m_20191_().m_82386_(now.f_82479_ - target.m_20185_(), now.f_82480_ - target.m_20186_(),
                now.f_82481_ - target.m_20189_());
            // From inside the box the segment enters no face, so clip would report nothing; aim is
            // returned directly.
            if (box.m_82390_(eye)) return aim;
            return box.m_82371_(eye, aim).orElse(aim);
        }

        /**
         * Where the beam meets the target. Mechs are asked for their own surface hit when that
         * hook is present; everything else uses the hitbox.
         */
        Vec3 hitPoint(Vec3 eye, Vec3 aim, float partial) {
            Entity target = target();
            // The mech path needs both the entity type check and the reflective hook; otherwise
            // the hitbox path below is used.
            if (target != null && !target.m_213877_() && isMech(target) && mechSurfaceAvailable()) {
                Vec3 surface = mechSurface(target, eye, aim);
                // A mech hook that finds no surface falls back to aim, not to the hitbox.
                return surface != null ? surface : aim;
            }
            return impactPoint(eye, aim, partial);
        }

        /**
         * Where along {@code from->to} the segment enters the target's interpolated hitbox, as
         * a fraction. 1 when it misses or starts inside.
         */
        double impactFraction(double fx, double fy, double fz, double ax, double ay, double az, float partial) {
            // Same target checks as impactPoint, but the result is a fraction along the segment,
            // with 1.0 meaning no earlier hit.
            Entity target = target();
            if (target == null || target.m_213877_()) return 1.0;
            AABB b = target.m_20191_();
            // Shift the box to the interpolated position for this frame.
            double ox = Mth.m_14139_(partial, target.f_19854_, target.m_20185_()) - target.m_20185_();
            double oy = Mth.m_14139_(partial, target.f_19855_, target.m_20186_()) - target.m_20186_();
            double oz = Mth.m_14139_(partial, target.f_19856_, target.m_20189_()) - target.m_20189_();
            double minX = b.f_82288_ + ox, minY = b.f_82289_ + oy, minZ = b.f_82290_ + oz;
            double maxX = b.f_82291_ + ox, maxY = b.f_82292_ + oy, maxZ = b.f_82293_ + oz;

            // Strict comparisons, so an origin on a face counts as outside and goes through the
            // slab test.
            if (fx > minX && fx < maxX && fy > minY && fy < maxY && fz > minZ && fz < maxZ) return 1.0;

            // Slab test along the segment; tightest interval of the three axes.
            SLAB[0] = 0.0;
            SLAB[1] = 1.0;
            // Each slab call narrows SLAB to the overlap of the three per-axis intervals, and
            // SLAB[0] is the entry fraction. From x=0 to x=10 through a box spanning x 2..4, with
            // y and z wide, the result is 0.2. SLAB is one shared static array, so each call's
            // result comes from its own reset and three slab calls.
            return slab(fx, ax - fx, minX, maxX) && slab(fy, ay - fy, minY, maxY)
                && slab(fz, az - fz, minZ, maxZ) ? SLAB[0] : 1.0;
        }

        /**
         * For a near-zero direction the axis passes only if the origin lies inside the slab, edges
         * included. Otherwise the entry and exit fractions are computed, swapped when the
         * direction is negative, and intersected into SLAB; an empty interval means a miss.
         */
        private static boolean slab(double o, double d, double lo, double hi) {
            if (Math.abs(d) < 1.0e-9) return o >= lo && o <= hi;
            double t1 = (lo - o) / d;
            double t2 = (hi - o) / d;
            if (t1 > t2) {
                double tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            SLAB[0] = Math.max(SLAB[0], t1);
            SLAB[1] = Math.min(SLAB[1], t2);
            return SLAB[0] <= SLAB[1];
        }

        /**
         * Holds the entry and exit fractions; impactFraction resets them to 0 and 1 first, which
         * clamps hits to the segment.
         */
        private static final double[] SLAB = new double[2];
    }

    /**
     * Every put, remove and clear on this map is followed by mods++, which sessionArray relies on.
     */
    private static final Int2ObjectOpenHashMap<Session> SESSIONS = new Int2ObjectOpenHashMap<>();
    /**
     * Live read-only view over the map's values, returned by sessions().
     */
    private static final Collection<Session> VIEW = Collections.unmodifiableCollection(SESSIONS.values());

    /**
     * Smoother for the local player while another player's session holds them; victimFrame starts
     * it and stops it.
     */
    private static final Uplift37Smooth VICTIM = new Uplift37Smooth();

    /**
     * Scratch arrays reused per frame: VECTOR by victimCamera, AIM_LOCK and AIM_EYE by aim.
     */
    private static final double[] VECTOR = new double[3];
    private static final double[] AIM_LOCK = new double[3];
    private static final double[] AIM_EYE = new double[3];

    /**
     * Keys released by blockInput; restoreInput re-reads their physical state and then empties the
     * set.
     */
    private static final Set<KeyMapping> SUPPRESSED = new HashSet<>();
    /**
     * Last level seen by input; when it changes, input calls clear so no session outlives its
     * level.
     */
    private static Object level;
    private static long localReadyAt;
    /**
     * 0 means no earlier frame, and aim then assumes a 0.016-second step.
     */
    private static long lastFrameNanos;
    /**
     * Long.MIN_VALUE means no shake; shake() and shakeNear test for it.
     */
    private static long shakeStart = Long.MIN_VALUE;
    /**
     * Strength and length in ticks of the current shake; both setters replace them together with
     * shakeStart.
     */
    private static float shakeStrength;
    private static float shakeLength = 7f;
    /**
     * Particles left this tick; input resets it and spend lowers it.
     */
    private static int particleBudget;
    /** Whether the last render hook pushed its offset (and so must pop it). */
    private static boolean renderPushed;

    /**
     * Public counters and last-value fields, updated throughout this class; clear does not reset
     * them.
     */
    public static int keyPresses, comboKeyPresses, comboCastsSent;
    public static int strikesSeen, groundHitsSeen, explosionsSeen, comboShakes;
    public static float lastComboShake;
    public static int castsSent, localRejects;
    /**
     * Holds the reason string of the last local refusal, such as "active", "no-target" or one
     * returned by castBlocked.
     */
    public static String lastLocalReject = "";
    public static int predictedDrops, packets;
    public static int impactsSeen, lasersSeen, endsSeen, lastPhase;
    public static int aimAssistFrames;
    public static float lastAimError;
    public static int suppressedTicks, movementBlocked;
    public static int armFrames, contactParticles, poseInstalls, cameraKeyDrains, dashesSeen, predictedDashes, arrivalsSeen;
    public static int dashSmoothFrames;
    public static double lastSmoothLag;
    public static double lastPickDistance;
    public static boolean lastPredictedDash;
    public static int particlesSkipped;
    public static int victimSmoothStarts, victimCameraFrames, victimInputTicks;

    private Uplift37Client() {
    }

    /** Phases in which the aim hold follows the lock point. */
    static boolean filmed(int phase) {
        // Since && binds tighter than ||, this means phases 1 to 3, 5, 6 and 7; only 0 and 4 turn
        // the aim hold off.
        return phase == 5 || phase >= 1 && phase <= 3 || phase == 6 || phase == 7;
    }

    /** True while an Uplift+Combo session, not the plain cast, is running. */
    public static boolean comboActive(Player player) {
        Session session = SESSIONS.get(player.m_19879_());
        // A combo session counts only while its phase is not 0.
        return session != null && session.combo && session.phase != 0;
    }

    public static boolean active(Player player) {
        Session session = SESSIONS.get(player.m_19879_());
        // True for any session with a nonzero phase, predicted or confirmed.
        return session != null && session.phase != 0;
    }

    public static boolean firing(Player player) {
        Session session = SESSIONS.get(player.m_19879_());
        return session != null && session.phase == 3;
    }

    /** The airborne close-in. */
    public static boolean dashing(Player player) {
        Session session = SESSIONS.get(player.m_19879_());
        return session != null && session.phase == 5;
    }

    public static int phase(Player player) {
        Session session = SESSIONS.get(player.m_19879_());
        // 0 both when no session exists and when one has ended.
        return session == null ? 0 : session.phase;
    }

    public static int sessionCount() {
        return SESSIONS.size();
    }

    static Collection<Session> sessions() {
        // Live view; callers can read sessions but not add or remove them.
        return VIEW;
    }

    /**
     * Snapshot handed out by sessionArray; it is replaced, never edited in place.
     */
    private static Session[] array = new Session[0];
    // Counts map changes so the cached array is rebuilt only when needed.
    private static int arrayMods = -1;
    /**
     * Starts at 0 while arrayMods starts at -1, so the first sessionArray call always builds the
     * array.
     */
    private static int mods;

    /** Sessions as an array, rebuilt only when the map changes. */
    static Session[] sessionArray() {
        if (arrayMods != mods) {
            array = SESSIONS.values().toArray(new Session[0]);
            arrayMods = mods;
        }
        return array;
    }

    static Session session(int casterId) {
        return SESSIONS.get(casterId);
    }

    public static Vec3 lockPoint(AbstractClientPlayer caster, float partial) {
        Session session = SESSIONS.get(caster.m_19879_());
        // Null when the caster has no session or the session has no usable point.
        return session == null ? null : session.lockPoint(partial);
    }

    /**
     * Where to draw an Uplift-flown {@code player}: the smoothed position while a session
     * smooths them.
     *
     * @return the player's own interpolated position when no smoothing is active
     */
    public static Vec3 heroPosition(AbstractClientPlayer player, float partial) {
        Session session = SESSIONS.get(player.m_19879_());
        // The smoothed position wins only while this session's smoother is active.
        if (session != null && session.smooth.active) {
            return new Vec3(session.smooth.x, session.smooth.y, session.smooth.z);
        }
        return player.m_20318_(partial);
    }

    /** {@link #heroPosition} raised to the eye, for callers that need the look origin. */
    public static Vec3 heroEye(AbstractClientPlayer player, float partial) {
        Session session = SESSIONS.get(player.m_19879_());
        if (session != null && session.smooth.active) {
            // Adds the player's eye height to the smoothed feet position.
            return new Vec3(session.smooth.x, session.smooth.y + player.m_20192_(), session.smooth.z);
        }
        return player.m_20299_(partial);
    }

    /** Allocation-free eye position for per-frame code. */
    static void heroEye(AbstractClientPlayer player, float partial, double[] out) {
        Session session = SESSIONS.get(player.m_19879_());
        if (session != null && session.smooth.active) {
            out[0] = session.smooth.x;
            out[1] = session.smooth.y + player.m_20192_();
            out[2] = session.smooth.z;
            return;
        }
        // Without smoothing, blends the previous and current position by partial and adds the eye
        // height.
        out[0] = Mth.m_14139_(partial, player.f_19854_, player.m_20185_());
        out[1] = Mth.m_14139_(partial, player.f_19855_, player.m_20186_()) + player.m_20192_();
        out[2] = Mth.m_14139_(partial, player.f_19856_, player.m_20189_());
    }

    /**
     * How far to shift an Uplift-flown player's rendered body: the difference between the
     * eased position and the interpolated one. False when nothing flies them.
     *
     * @return true when {@code out} now holds the offset; the caller applies it
     */
    static boolean heroOffset(AbstractClientPlayer player, float partial, double[] out) {
        Session session = SESSIONS.get(player.m_19879_());
        // The caster's own session smoother takes precedence; VICTIM applies only to the local
        // player.
        Uplift37Smooth source = session != null && session.smooth.active ? session.smooth
            : player == Minecraft.m_91087_().f_91074_ && VICTIM.active ? VICTIM
                : null;
        if (source == null) return false;
        // Smoothed position minus the player's own partial-tick position. With smooth.x 10.4 and
        // an interpolated x of 10.0, the body is drawn 0.4 further along x.
        out[0] = source.x - Mth.m_14139_(partial, player.f_19790_, player.m_20185_());
        out[1] = source.y - Mth.m_14139_(partial, player.f_19791_, player.m_20186_());
        out[2] = source.z - Mth.m_14139_(partial, player.f_19792_, player.m_20189_());
        return true;
    }

    /**
     * Velocity on the eased position rather than the server's.
     *
     * @return the eased step, or null when no Uplift moves this player
     */
    public static Vec3 visualVelocity(Player player) {
        if (player == null) return null;
        Session session = SESSIONS.get(player.m_19879_());
        if (session != null && session.smooth.active) {
            // The step fields of whichever smoother is active, checked in the same order as
            // heroOffset.
            return new Vec3(session.smooth.stepX, session.smooth.stepY, session.smooth.stepZ);
        }
        if (player == Minecraft.m_91087_().f_91074_ && VICTIM.active) {
            return new Vec3(VICTIM.stepX, VICTIM.stepY, VICTIM.stepZ);
        }
        return null;
    }

    /** The session holding {@code player} as its target in a holding phase, or null. */
    static Session heldBy(Player player) {
        // Scans the cached array; when several sessions hold the same player, the first in array
        // order is returned.
        Session[] sessions = sessionArray();
        int me = player.m_19879_();
        for (int i = 0; i < sessions.length; i++) {
            Session session = sessions[i];
            if (session.targetId == me && (session.phase == 2 || session.phase == 3
                    || session.phase == 6 || session.phase == 7)) {
                return session;
            }
        }
        return null;
    }

    /** Plain Uplift hold, or Combo's smash and ground beats. */
    public static boolean held(Player player) {
        return heldBy(player) != null;
    }

    /**
     * Smooth the local player's position while another hero holds them; stops once the hold
     * is over and the position has settled.
     */
    private static void victimFrame(Minecraft mc, LocalPlayer player, float partial) {
        Session held = heldBy(player);
        // Measured in world game time plus partial, unlike smoothFrame, which uses the session
        // clock.
        double now = (double) mc.f_91073_.m_46467_() + partial;
        if (!VICTIM.active) {
            // Starting needs a hold in phase 2 or 7; phases 3 and 6 keep an active smoother
            // running but never start one.
            if (held == null || held.phase != 2 && held.phase != 7) return;
            VICTIM.start(now, player.m_20185_(), player.m_20186_(), player.m_20189_());
            victimSmoothStarts++;
        }
        // Feeds the server-driven position each frame, then samples the eased value that
        // heroOffset reads.
        VICTIM.observe(now, player.m_20185_(), player.m_20186_(), player.m_20189_());
        VICTIM.sample(now);
        // Once the hold leaves phases 2 and 7, smoothing continues until settled reports true, so
        // the release eases out.
        if ((held == null || held.phase != 2 && held.phase != 7)
            && VICTIM.settled(player.m_20185_(), player.m_20186_(), player.m_20189_())) VICTIM.stop();
    }

    /** Shift the held victim's camera by the same smoothed offset as their body. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void victimCamera(ViewportEvent.ComputeCameraAngles event) {
        // LOWEST priority runs this after other handlers of the event have moved the camera.
        if (!VICTIM.active) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Only when the camera entity is the local player.
        if (player == null || mc.m_91288_() != player) return;
        // Our own camera takes precedence.
        if (Uplift37Camera.owns()) return;
        float partial = (float) event.getPartialTick();

        if (!heroOffset(player, partial, VECTOR)) return;

        // Relative to the current camera position.
        Vec3 camera = event.getCamera().m_90583_();
        // Adds the offset to the camera's current position, so earlier adjustments to that
        // position are kept.
        event.getCamera().m_90581_(new Vec3(camera.f_82479_ + VECTOR[0], camera.f_82480_ + VECTOR[1],
            camera.f_82481_ + VECTOR[2]));
        victimCameraFrames++;
    }

    /** Ease this session's flight. Called every frame, not only while the session is filmed. */
    private static void smoothFrame(LocalPlayer player, Session session, float partial) {
        Uplift37Smooth smooth = session.smooth;
        // Uses the session clock, so it stays aligned with the session's own stamps.
        double now = session.clock + partial;
        // Flown means the dash phase, or a combo session in any phase other than 0 and 1.
        boolean flown = session.phase == 5
            || session.combo && session.phase != 1 && session.phase != 0;
        // Smoothing starts only when the session is flown.
        if (!smooth.active) {
            if (!flown) return;
            smooth.start(now, player.m_20185_(), player.m_20186_(), player.m_20189_());
        }
        smooth.observe(now, player.m_20185_(), player.m_20186_(), player.m_20189_());
        smooth.sample(now);
        lastSmoothLag = smooth.lag;
        // While flown the smoother keeps running; afterwards it stops only once settled reports
        // true.
        if (flown || !smooth.settled(player.m_20185_(), player.m_20186_(), player.m_20189_())) return;
        smooth.stop();
    }

    public static void accept(Uplift37Net.State packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        packets++;
        // A caster entity absent from the level still gets its packet applied; only a present
        // entity with a different UUID causes the packet to be ignored.
        Entity caster = mc.f_91073_.m_6815_(packet.casterId());
        boolean local = mc.f_91074_ != null && packet.casterId() == mc.f_91074_.m_19879_();
        if (caster != null && !caster.m_20148_().equals(packet.casterUuid())) return;

        Session session = SESSIONS.get(packet.casterId());
        // Phase 0 ends and removes the session and clears lastPhase for the local caster.
        if (packet.phase() == 0) {
            if (session != null) {
                if (local) {
                    // An unconfirmed prediction ended without a target was dropped, not cast.
                    if (packet.targetId() < 0 && session.predicted && !session.confirmed) predictedDrops++;
                    else localReadyAt = mc.f_91073_.m_46467_();
                }
                // end runs before the removal so the pose, smoother and loop are shut down while
                // the session is still reachable.
                end(session);
                SESSIONS.remove(packet.casterId());
                mods++;
            }
            // Counted even when no session existed for the caster.
            endsSeen++;
            if (local) lastPhase = 0;
            return;
        }

        boolean fresh = session == null;
        if (fresh) {
            session = new Session(packet.casterId());
            // Join at the emitter's clock so a mid-cast snapshot starts in sync.
            session.clock = packet.elapsed();
            SESSIONS.put(packet.casterId(), session);
            mods++;
        }
        // Any packet confirms the session, including one that began as a local prediction.
        session.confirmed = true;
        session.lastPacket = mc.f_91073_.m_46467_();
        session.targetId = packet.targetId();
        session.px = packet.x();
        session.py = packet.y();
        session.pz = packet.z();
        session.flags = packet.flags();
        session.dashed = (packet.flags() & 1) != 0;
        session.combo = (packet.flags() & 0x20) != 0;

        if (packet.phase() == 5) {
            // The dash has no windup yet.
            session.windupAt = -1f;
        } else if (packet.windupAt() >= 0 && (session.windupAt < 0 || !session.dashed)) {
            // A dashed cast keeps the windup stamped at its arrival.
            session.windupAt = packet.windupAt();
        }
        // Negative plannedLaser and non-positive rise leave the earlier values in place.
        if (packet.plannedLaser() >= 0) session.plannedLaser = packet.plannedLaser();
        if (packet.rise() > 0) session.rise = packet.rise();

        // The local caster only jumps forward, keeping its predicted lead; a remote session
        // resyncs when it is more than 2 ticks off either way. With local clock 10 and packet 8
        // the clock stays 10; with remote clock 10 and packet 13 it becomes 13.
        float drift = packet.elapsed() - session.clock;
        if (local ? drift > 0f : Math.abs(drift) > 2f) session.clock = packet.elapsed();

        // The previous phase, kept so the checks below fire only on transitions.
        int old = session.phase;
        session.phase = packet.phase();
        if (local) lastPhase = session.phase;

        AbstractClientPlayer player = caster instanceof AbstractClientPlayer remote ? remote : null;

        // A session first seen from another player starts its opening effects here.
        if (fresh && !local && player != null) {
            if (session.phase == 5) {
                session.dashAt = 0f;
                dashesSeen++;
                Uplift37Fx.dashStart(session, player);
            } else if (session.phase == 1 && !session.dashed) {
                Uplift37Fx.windup(session, player);
            }
        }

        // The dashAt guard skips the effects for a local prediction, because trigger already
        // stamped dashAt 0 and played them.
        if (session.phase == 5 && old != 5 && !fresh && session.dashAt < 0f) {
            // A predicted dash already fired this at press time.
            session.dashAt = session.clock;
            dashesSeen++;
            if (player != null) Uplift37Fx.dashStart(session, player);
        }
        // Dash into windup: the windup is back-dated 2 ticks, floored at 0, so at clock 9 windupAt
        // becomes 7 and windupTime reads 2 on arrival.
        if (session.phase == 1 && old == 5 && session.dashed) {
            session.dashEndAt = session.clock;
            session.windupAt = Math.max(0f, session.clock - 2f);
            arrivalsSeen++;
            if (player != null) Uplift37Fx.dashArrive(session, player);
        }
        // A plain windup that arrives without a stamp starts at clock 0.
        if (session.phase == 1 && !session.dashed && session.windupAt < 0f) {
            session.windupAt = 0f;
        }
        // Entering 2 from phase 3 is not a new impact, so returning from the laser does not replay
        // it.
        if (session.phase == 2 && old != 2 && old != 3) {
            session.impactAt = session.clock;
            impactsSeen++;
            Uplift37Fx.impact(session, new Vec3(packet.x(), packet.y(), packet.z()),
                local || mc.f_91074_ != null && packet.targetId() == mc.f_91074_.m_19879_());
            // Here the shake is replaced outright, unlike shakeNear. The victim gets 1.6 and the
            // caster 1.0, both for 7 ticks.
            if (local || mc.f_91074_ != null && packet.targetId() == mc.f_91074_.m_19879_()) {
                shakeStart = mc.f_91073_.m_46467_();
                shakeStrength = local ? 1.0f : 1.6f;
                shakeLength = 7;
            }
        }
        if (session.phase == 3 && old != 3) {
            session.laserAt = session.clock;
            lasersSeen++;
            if (player != null) {
                Uplift37Fx.laserStart(session, player);
            }
        }
        if (session.phase != 3 && old == 3) {
            session.laserEndAt = session.clock;
        }
        // For a late joiner the impact time is estimated as the smaller of the clock and
        // windupAt+6, or 6 without a windup; with windupAt 3 and clock 20 it is 9.
        if (session.phase == 4 && old != 4) {
            session.recoverAt = session.clock;
            // A late joiner may never have seen the impact.
            if (session.impactAt < 0f) session.impactAt = Math.min(session.clock,
                session.windupAt >= 0f ? session.windupAt + 6f : 6f);
        }

        // Combo beats run after the shared transitions, using the same old phase.
        if (session.combo) comboEvents(session, packet, old, player, mc);
    }

    private static void comboEvents(Session session, Uplift37Net.State packet, int old, AbstractClientPlayer player, Minecraft mc) {
        Vec3 at = new Vec3(packet.x(), packet.y(), packet.z());

        if (session.phase == 6 && old != 6) {
            session.smashAt = session.clock;
            if (player != null) UpliftCombo40Fx.windup(session, player);
        }
        // The strike is stamped once, with the packet position, and shakes viewers within 28
        // blocks at strength 1.2 for 8 ticks.
        if (session.phase == 7 && old != 7 && session.strikeAt < 0f) {
            session.strikeAt = session.clock;
            session.strikeX = at.f_82479_;
            session.strikeY = at.f_82480_;
            session.strikeZ = at.f_82481_;
            strikesSeen++;
            UpliftCombo40Fx.strike(session, at);
            shakeNear(mc, at, 1.2f, 8);
        }
        // The ground-hit flag is honoured in any phase, but only the first time.
        if ((packet.flags() & 0x40) != 0 && session.groundAt < 0f) {
            session.groundAt = session.clock;
            session.craterX = at.f_82479_;
            session.craterY = at.f_82480_;
            session.craterZ = at.f_82481_;
            session.hasCrater = true;
            groundHitsSeen++;
            UpliftCombo40Fx.groundHit(session, at);
            shakeNear(mc, at, 1.8f, 10);
        }
        // The explosion flag is likewise handled once, with the strongest and longest shake.
        if ((packet.flags() & 0x80) != 0 && session.explodedAt < 0f) {
            session.explodedAt = session.clock;
            explosionsSeen++;
            UpliftCombo40Fx.explosion(session, at);
            shakeNear(mc, at, 2.6f, 16);
        }
    }

    /** Distance-attenuated shake for everyone near the point, not only the victim. */
    private static void shakeNear(Minecraft mc, Vec3 at, float strength, float length) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        double distance = mc.f_91074_.m_20182_().m_82554_(at);
        // Viewers further than 28 blocks get nothing.
        if (distance > 28) return;
        float near = (float) (1.0 - distance / 28.0);
        // Falls off with the square of nearness down to 35%: distance 0 gives full strength, 14
        // gives 0.5125 of it, and 28 gives 0.35.
        float scaled = strength * (0.35f + 0.65f * near * near);

        // Replace a running shake only when the new one is at least as strong as what remains.
        long now = mc.f_91073_.m_46467_();
        float age = now - shakeStart;
        boolean running = shakeStart != Long.MIN_VALUE && age >= 0 && age < shakeLength;
        // Compares with a linear estimate of what remains. A 1.6 shake of 7 ticks at age 3.5 has
        // 0.8 left, so a new 1.0 replaces it.
        if (!running || scaled >= shakeStrength * (1f - age / shakeLength)) {
            shakeStart = now;
            shakeStrength = scaled;
            shakeLength = length;
        }
        // Counted even when the running shake was kept.
        comboShakes++;
        lastComboShake = scaled;
    }

    /**
     * Shuts the session down but leaves it in SESSIONS; every caller removes it and bumps mods
     * itself.
     */
    private static void end(Session session) {
        session.phase = 0;
        if (session.pose != null) {
            session.pose.session = null;
            session.pose = null;
        }
        session.smooth.stop();
        Uplift37Fx.stopLoop(session);
    }

    /**
     * Called by input on a level change: ends every session, resets the victim smoother and shake,
     * returns suppressed keys and resets the camera, effect and beam helpers.
     */
    public static void clear() {
        for (Session session : SESSIONS.values()) {
            end(session);
        }
        SESSIONS.clear();
        mods++;
        VICTIM.stop();
        restoreInput();
        Uplift37Camera.clear();
        Uplift37Fx.clear();
        Uplift37Beam.clear();
        localReadyAt = 0L;
        shakeStart = Long.MIN_VALUE;
    }

    /** Return the first local condition that blocks a cast, or null. */
    private static String castBlocked(LocalPlayer player, boolean combo) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.m_91104_()) return "screen";
        if (!ClientPowers.suited(player) || !player.m_6084_() || player.m_5833_()
            || player.m_20159_() || player.m_5803_()) return "unusable";
        if (SESSIONS.containsKey(player.m_19879_())) return "active";
        if (player.getPersistentData().m_128471_("sr_combo24") || Combo24Client.active(player)
            || Combo24Client.targetActive(player)) return "combo";
        if (Ultimate26Client.active(player) || Punch24Client.charging() || HeroInput9.phase(player) != 0
            || Cut25Client.inputActive()) return "busy";

        ClientPowers.AbilityState state = ClientPowers.getAbilities(player);
        if (state.ultimatePhase() != 0 || state.blastTicks() > 0 || state.coldTicks() > 0
            || state.superBreathTicks() > 0 || state.punchTicks() > 0 || state.clapTicks() > 0 || state.throwTicks() > 0
            || state.grabbedEntityId() >= 0) return "ability";
        if (ClientEvents.HEAT.m_90857_() || ClientPowers.get(player).heating()) return "heat";
        if (player.m_21023_(BriviLia.FROZEN.get())) return "frozen";
        CompoundTag data = player.getPersistentData();
        if (data.m_128441_(ENERGY_TAG) && data.m_128457_(ENERGY_TAG) < (combo ? UpliftCombo40Config.energyCost() : 25.0f)) {
            return "energy";
        }
        return null;
    }

    /** Poll without touching the input queue or showing messages. */
    public static boolean ready(boolean combo) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return false;
        String blocked = castBlockedQuiet(player, combo);
        return blocked == null;
    }

    private static String castBlockedQuiet(LocalPlayer player, boolean combo) {
        // An already running session is reported as "unusable" here, not "active".
        if (!ClientPowers.suited(player) || !player.m_6084_() || player.m_5833_() || SESSIONS.containsKey(player.m_19879_())) {
            return "unusable";
        }
        CompoundTag data = player.getPersistentData();
        return data.m_128441_(ENERGY_TAG)
            && data.m_128457_(ENERGY_TAG) < (combo ? UpliftCombo40Config.energyCost() : 25.0f)
            ? "energy" : null;
    }

    /** Targets the cast never accepts. */
    static boolean clientRejects(LivingEntity target) {
        // Refuses dead, removed and m_5833_ targets, and armor stands for which m_31677_ is true.
        return !target.m_6084_() || target.m_213877_() || target.m_5833_()
            || target instanceof ArmorStand stand && stand.m_31677_();
    }

    private static Component rejectMessage(String reason, boolean combo) {
        // Any reason other than "energy" or "bad-target" gets the busy message for its variant.
        String key = switch (reason) {
            case "energy" -> combo ? "message.brivilia.uplift_combo_energy" : "message.brivilia.uplift_energy";
            case "bad-target" -> "message.brivilia.uplift_invalid";
            default -> combo ? "message.brivilia.uplift_combo_busy" : "message.brivilia.uplift_busy";
        };
        return Uplift37Server.message(key);
    }

    public static Component tooltip() {
        return Component.m_237110_("tip.brivilia.uplift", Uplift37Tuning.tooltipArgs());
    }

    private static boolean pickable(LocalPlayer player, LivingEntity entity) {
        // Candidate filter for clientTarget: never the player itself, and the entity must satisfy
        // m_6087_ or be multipart.
        return entity != player && entity.m_6084_() && !entity.m_5833_()
            && (entity.m_6087_() || entity.isMultipartEntity()) && !entity.m_7307_(player)
            && (!(entity instanceof ArmorStand stand) || !stand.m_31677_());
    }

    /** Distance to the first hit of segment {@code eye->end} on the padded box, 0 inside it, or -1. */
    private static double rayHit(AABB box, double margin, Vec3 eye, Vec3 end) {
        // Pads the box on every side by margin before the hit test.
        AABB b = box.m_82400_(margin);
        // Inside the box the segment enters no face, so clip() would report nothing.
        if (b.m_82390_(eye)) return 0.0;
        Optional<Vec3> hit = b.m_82371_(eye, end);
        return hit.map(point -> point.m_82554_(eye)).orElse(-1.0);
    }

    /**
     * The entity the player is aiming at: the nearest padded hitbox along the look ray up to
     * the first block, otherwise the nearest close entity roughly ahead.
     */
    static LivingEntity clientTarget(LocalPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // Casts 32.5 blocks along the look vector, then shortens the ray to the first colliding
        // block.
        Vec3 far = eye.m_82549_(look.m_82490_(32.5));
        Vec3 endPoint = player.m_9236_().m_45547_(new ClipContext(eye, far,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
        // The tiny epsilon lets an entity touching that block still win over it.
        double best = eye.m_82554_(endPoint) + 1.0e-4;
        LivingEntity hit = null;

        // Candidates are gathered in the ray's bounding box grown by 7 blocks and reused by both
        // passes.
        List<LivingEntity> candidates = player.m_9236_().m_6443_(LivingEntity.class,
            new AABB(eye, endPoint).m_82400_(7.0), entity -> pickable(player, entity));

        // Padding grows slightly with range.
        for (LivingEntity entity : candidates) {
            // Padding of 0.5 plus 1.2% of the distance to the box centre; at 20 blocks it is 0.74.
            double margin = 0.5 + 0.012 * eye.m_82554_(entity.m_20191_().m_82399_());
            double d = rayHit(entity.m_20191_(), margin, eye, endPoint);
            // For multipart entities, the nearest hit among the main box and its parts counts.
            if (entity.isMultipartEntity() && entity.getParts() != null) {
                for (PartEntity<?> part : entity.getParts()) {
                    double pd = rayHit(part.m_20191_(), margin, eye, endPoint);
                    if (pd >= 0.0 && (d < 0.0 || pd < d)) d = pd;
                }
            }
            // The nearest padded hit before the block wins.
            if (d >= 0.0 && d < best) { best = d; hit = entity; }
        }
        if (hit != null) return hit;

        // The ray missed. Fall back to the nearest close entity within a cone, sized per entity.
        double nearest = Double.MAX_VALUE;
        for (LivingEntity entity : candidates) {
            Vec3 to = entity.m_20191_().m_82399_().m_82546_(eye);
            double distance = to.m_82553_();
            // The fallback reaches 4.5 blocks plus half the entity's width; a 0.6-wide entity is
            // found up to 4.8 away.
            if (distance <= 1.0e-4 || distance > 4.5 + entity.m_20205_() * 0.5) continue;
            // Direction dot look of at least 0.75 keeps entities within about 41 degrees of the
            // view.
            if (to.m_82490_(1.0 / distance).m_82526_(look) < 0.75) continue;
            if (distance < nearest) { nearest = distance; hit = entity; }
        }
        return hit;
    }

    private static void press(LocalPlayer player, boolean combo) {
        Session own = SESSIONS.get(player.m_19879_());
        // With a session already open, a press can only cancel: action 1 is sent during windup or
        // dash once 2 ticks have passed, and otherwise the press is ignored.
        if (own != null) {
            // Pressing again during the windup or dash asks the server to cancel.
            if ((own.phase == 1 || own.phase == 5) && own.clock >= 2f) {
                Uplift37Net.action(1);
            }
            return;
        }
        trigger(combo);
    }

    /** True when a cast was predicted locally and sent to the server. */
    public static boolean trigger(boolean combo) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return false;
        // Checked before castBlocked so an open session is refused without a message.
        if (SESSIONS.containsKey(player.m_19879_())) {
            localRejects++;
            lastLocalReject = "active";
            return false;
        }
        String blocked = castBlocked(player, combo);
        if (blocked != null) {
            if (!blocked.equals("screen")) {
                player.m_5661_(rejectMessage(blocked, combo), true);
            }
            localRejects++;
            lastLocalReject = blocked;
            return false;
        }

        LivingEntity target = clientTarget(player);
        if (target == null) {
            player.m_5661_(Uplift37Server.message("message.brivilia.uplift_target"), true);
            localRejects++;
            lastLocalReject = "no-target";
            return false;
        }
        if (clientRejects(target)) {
            player.m_5661_(rejectMessage("bad-target", combo), true);
            localRejects++;
            lastLocalReject = "bad-target";
            return false;
        }

        // The prediction uses the caster id like a server session, so a later packet finds and
        // confirms it.
        Session session = new Session(player.m_19879_());
        session.predicted = true;
        session.combo = combo;
        if (combo) session.flags |= 0x20;

        // Predict whether the server will open with a dash.
        double reach = Uplift37Tuning.eyeToBox(player.m_146892_(), target.m_20191_());
        lastPickDistance = reach;
        lastPredictedDash = reach > 3.5;
        if (lastPredictedDash) {
            session.phase = 5;
            session.dashAt = 0f;
            predictedDashes++;
        } else {
            session.phase = 1;
            session.windupAt = 0f;
        }
        session.targetId = target.m_19879_();
        Vec3 center = target.m_20191_().m_82399_();
        session.px = center.f_82479_;
        session.py = center.f_82480_;
        session.pz = center.f_82481_;
        // lastPacket is stamped now, but an unconfirmed session is dropped by its 12-tick clock
        // rule in tick.
        session.lastPacket = mc.f_91073_.m_46467_();
        SESSIONS.put(player.m_19879_(), session);
        mods++;

        // Action 2 asks for a combo cast and 0 for a plain one, both with the target id.
        Uplift37Net.action(combo ? 2 : 0, target.m_19879_());
        castsSent++;
        if (combo) comboCastsSent++;
        lastPhase = session.phase;
        // The caster's own opening effects play at the press.
        if (lastPredictedDash) {
            dashesSeen++;
            Uplift37Fx.dashStart(session, player);
        } else {
            Uplift37Fx.windup(session, player);
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs in both tick phases at HIGHEST priority, so a level change is detected before any
        // other handler here.
        if (level != mc.f_91073_) {
            clear();
            level = mc.f_91073_;
        }
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            while (KEY.m_90859_()) keyPresses++;
            return;
        }
        // Presses and the particle budget are handled once per tick, at START.
        if (event.phase == TickEvent.Phase.START) {
            particleBudget = PARTICLE_BUDGET;
            while (KEY.m_90859_()) {
                keyPresses++;
                press(player, false);
            }
            while (COMBO_KEY.m_90859_()) {
                comboKeyPresses++;
                press(player, true);
            }
        }

        // While a session is active and no screen is open, keys are released every tick; otherwise
        // suppressed keys are returned.
        if (active(player) && mc.f_91080_ == null) {
            blockInput(mc);
            suppressedTicks++;
        } else {
            if (!SUPPRESSED.isEmpty() && !active(player)) {
                // A session ended: hand the suppressed keys back.
                restoreInput();
            }
            drainCameraKeys(mc);
        }
    }

    /** Drain the combo key while a session runs and the perspective key while our camera is active. */
    private static void drainCameraKeys(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        boolean camera = Uplift37Camera.active();
        boolean running = active(player);
        if (!camera && !running) return;

        while (running && Combo24Client.COMBO.m_90859_()) cameraKeyDrains++;
        if (camera) {
            while (mc.f_91066_.f_92103_.m_90859_()) cameraKeyDrains++;
        }
    }

    @SubscribeEvent
    public static void keyInput(InputEvent.Key event) {
        drainCameraKeys(Minecraft.m_91087_());
    }

    @SubscribeEvent
    public static void mouseInput(InputEvent.MouseButton.Post event) {
        drainCameraKeys(Minecraft.m_91087_());
    }

    private static void blockInput(Minecraft mc) {
        Options options = mc.f_91066_;
        // Release and drain the power and action keys while the caster is busy.
        KeyMapping[] keys = {ClientEvents.FLIGHT, ClientEvents.HEAT, ClientEvents.COLD, ClientEvents.BREATH,
            ClientEvents.PUNCH, ClientEvents.CLAP, ClientEvents.GRAB, ClientEvents.ULTIMATE,
            Combo24Client.COMBO, options.f_92089_, options.f_92090_, options.f_92096_, options.f_92095_,
            Uplift37Camera.active() ? options.f_92103_ : null};
        for (KeyMapping key : keys) {
            if (key != null) {
                SUPPRESSED.add(key);
                // Marks the key released, then the loop below empties its click queue.
                key.m_7249_(false);
                while (key.m_90859_()) {
                    // Drain queued clicks.
                }
            }
        }
    }

    private static void restoreInput() {
        if (SUPPRESSED.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        long window = mc.m_91268_().m_85439_();

        for (KeyMapping key : SUPPRESSED) {
            boolean down = false;
            // Re-read the physical state so a key still held stays down; never while a screen is open.
            if (mc.f_91080_ == null && mc.f_91074_ != null) {
                // Keyboard keys with a non-negative code and mouse buttons are read from the
                // window; any other type is restored as released.
                InputConstants.Key physical = key.getKey();
                if (physical.m_84868_() == InputConstants.Type.KEYSYM && physical.m_84873_() >= 0) {
                    down = InputConstants.m_84830_(window, physical.m_84873_());
                } else if (physical.m_84868_() == InputConstants.Type.MOUSE) {
                    down = GLFW.glfwGetMouseButton(window, physical.m_84873_()) == GLFW.GLFW_PRESS;
                }
            }
            key.m_7249_(down);
        }
        // Cleared after the loop, so each key is restored once.
        SUPPRESSED.clear();
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        // Zeroes both impulses and every input flag for an active caster or a held victim, so
        // neither moves while the session runs.
        boolean caster = active(event.getEntity());
        // A held victim cannot move either.
        boolean victim = !caster && held(event.getEntity());
        if (!caster && !victim) return;
        if (victim) victimInputTicks++;
        Input input = event.getInput();
        input.f_108567_ = 0f;
        input.f_108566_ = 0f;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
        movementBlocked++;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        // LOWEST priority and END phase only, so this runs after input and the client's own tick
        // work.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        long now = mc.f_91073_.m_46467_();
        ObjectIterator<Session> iterator = SESSIONS.values().iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next();
            // The clock advances before the drop checks, so the 12-tick and 240-tick limits count
            // this tick.
            session.clock++;

            Entity entity = mc.f_91073_.m_6815_(session.casterId);
            // A session whose caster entity is missing, not a player or dead is dropped.
            boolean drop = !(entity instanceof AbstractClientPlayer) || !entity.m_6084_();
            if (session.predicted && !session.confirmed && session.clock > 12f) {
                drop = true;
                predictedDrops++;
            }
            // A confirmed session is dropped after more than 40 game ticks without a packet, and
            // any session after 240 clock ticks.
            if (session.confirmed && now - session.lastPacket > 40L) drop = true;
            if (session.clock > 240f) drop = true;
            if (drop) {
                end(session);
                // Removal goes through the iterator because the loop is walking the map's values.
                iterator.remove();
                mods++;
                if (entity == mc.f_91074_) lastPhase = 0;
                continue;
            }

            AbstractClientPlayer player = (AbstractClientPlayer) entity;
            // Rebinds the pose layer if the caster entity changed, for example after the player
            // entity was replaced.
            install(player, session);
            if (session.phase == 5) {
                // Turn the body toward the target during the dash.
                faceTarget(session, player);
                Uplift37Fx.dashTrail(session, player);
            }

            session.beamO = session.beam;
            // Rises 0.22 per tick in phase 3, reaching 1 after 5 ticks; falls 0.28 per tick,
            // emptying in 4.
            session.beam = Mth.m_14036_(session.beam + (session.phase == 3 ? 0.22f : -0.28f), 0f, 1f);
            session.eyeO = session.eye;
            // The eye glows during the laser, in a plain hold more than 6 ticks after impact, and
            // in the combo strike more than 1 tick after the ground hit.
            boolean eyesOn = session.phase == 3
                || !session.combo && session.phase == 2 && session.clock - session.impactAt > 6f
                || session.combo && session.phase == 7 && session.groundAt >= 0f
                && session.clock - session.groundAt > 1.0f;
            // Rises 0.30 per tick, full in 4 ticks, and fades 0.08 per tick, about 13 ticks.
            session.eye = Mth.m_14036_(session.eye + (eyesOn ? 0.30f : -0.08f), 0f, 1f);
            // The first phase-3 tick already lifts beam to 0.22, so contact effects start on that
            // tick.
            if (session.beam > 0.2f && session.phase == 3) {
                contact(session, player);
                heatMech(session, player);
            }
            Uplift37Fx.tickSession(session, player);
            if (session.combo) UpliftCombo40Fx.tickSession(session, player);
        }
        // A second chance to return keys once the local session is gone, since input skips the
        // return while a screen is open.
        if (mc.f_91074_ != null && !active(mc.f_91074_) && !SUPPRESSED.isEmpty()) restoreInput();
        Uplift37Fx.tick();
        Uplift37Camera.tick(mc);
    }

    /** Optional mech heat hook, looked up reflectively once. */
    private static Method mechHeat;

    private static boolean mechHeatLooked;
    public static int mechHeatCalls;
    public static boolean mechHeatFound;

    private static void heatMech(Session session, AbstractClientPlayer caster) {
        Entity target = session.target();
        if (target == null || target.m_213877_() || !isMech(target)) return;
        // Looked up on first use only; if the class or method is absent it stays null for the rest
        // of the run.
        if (!mechHeatLooked) {
            mechHeatLooked = true;
            try {
                mechHeat = Class.forName("dev.brivilia.lexmech40.client.LexMechHeat40").getMethod(
                    "addHeat", int.class, double.class, double.class, double.class, float.class, float.class);
            } catch (Throwable absent) {
                mechHeat = null;
            }
            mechHeatFound = mechHeat != null;
        }
        Method method = mechHeat;
        // Uses the full-tick lock point and eye, since this runs per tick, not per frame.
        Vec3 aim = session.lockPoint(1f);
        if (method == null || aim == null) return;

        Vec3 hit = session.hitPoint(heroEye(caster, 1f), aim, 1f);
        try {
            method.invoke(null, target.m_19879_(), hit.f_82479_, hit.f_82480_, hit.f_82481_, 0.05f, 0.8f);
            mechHeatCalls++;
        } catch (Throwable absent) {
            // A failed call clears the method, and because mechHeatLooked stays true it is not
            // looked up again.
            mechHeat = null;
        }
    }

    /** Optional mech surface-hit hook, looked up reflectively once. */
    private static Method mechSurface;

    private static boolean mechSurfaceLooked;
    public static int mechSurfaceHits, mechSurfaceMisses;

    /**
     * Returns the hook's point when it is a Vec3 and null otherwise, counting hits and misses; an
     * exception clears the hook for good.
     */
    static Vec3 mechSurface(Entity mech, Vec3 from, Vec3 to) {
        Method method = mechSurfaceMethod();
        if (method == null) return null;
        try {
            Object value = method.invoke(null, mech, from, to);
            if (value instanceof Vec3 hit) {
                mechSurfaceHits++;
                return hit;
            }
            mechSurfaceMisses++;
            return null;
        } catch (Throwable absent) {
            mechSurface = null;
            return null;
        }
    }

    private static Method mechSurfaceMethod() {
        // Single lookup; later calls return whatever was found or cleared.
        if (!mechSurfaceLooked) {
            mechSurfaceLooked = true;
            try {
                mechSurface = Class.forName("dev.brivilia.lexmech40.client.LexMechHeat40")
                    .getMethod("surfaceHit", Entity.class, Vec3.class, Vec3.class);
            } catch (Throwable absent) {
                mechSurface = null;
            }
        }
        return mechSurface;
    }

    static boolean mechSurfaceAvailable() {
        return mechSurfaceMethod() != null;
    }

    static boolean isMech(Entity target) {
        // Matches only the registry id brivilia:lexcorp_mech.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        return id != null && "brivilia".equals(id.m_135827_()) && "lexcorp_mech".equals(id.m_135815_());
    }

    /** Turn the caster's body toward the lock point. */
    private static void faceTarget(Session session, AbstractClientPlayer caster) {
        Vec3 aim = session.lockPoint(1f);
        if (aim == null) return;
        double dx = aim.f_82479_ - caster.m_20185_();
        double dz = aim.f_82481_ - caster.m_20189_();
        // Within 0.1 blocks horizontally there is no stable direction, so the body is left alone.
        if (dx * dx + dz * dz < 0.01) return;
        // Converts the angle from radians to degrees and shifts it by 90 to match the yaw
        // convention that aim also uses.
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90f;
        caster.f_20884_ = caster.f_20883_;
        // Covers 60% of the wrapped difference each tick; from 0 toward 90 the body turns to 54.
        caster.f_20883_ += Mth.m_14177_(yaw - caster.f_20883_) * 0.6f;
    }

    /** Take {@code n} from this tick's particle allowance; false when not enough is left. */
    static boolean spend(int n) {
        // All or nothing: a request larger than what is left takes nothing and counts as skipped.
        if (particleBudget < n) {
            particlesSkipped++;
            return false;
        }
        particleBudget -= n;
        return true;
    }

    private static void contact(Session session, AbstractClientPlayer caster) {
        Vec3 aim = session.lockPoint(1f);
        if (aim == null) return;
        Vec3 eye = heroEye(caster, 1f);
        Vec3 toward = aim.m_82546_(eye);
        double len = toward.m_82553_();
        if (len < 1.0e-3) return;
        toward = toward.m_82490_(1.0 / len);
        // Place the particles just off the hit surface, back toward the caster.
        Vec3 at = session.hitPoint(eye, aim, 1f).m_82546_(toward.m_82490_(0.08));
        RandomSource rng = caster.m_217043_();
        // The whole-tick clock drives each particle type's cadence: every 2, 4, 6, 3 and 10 ticks
        // at different offsets. On tick 0 with laser age 0 the draws are 1, 2, 1 and 3, which is 7
        // of the budget of 16.
        int tick = (int) session.clock;
        float age = session.clock - session.laserAt;

        if ((tick & 1) == 0 && spend(1)) {
            caster.m_9236_().m_7106_(ParticleTypes.f_123762_,
                at.f_82479_, at.f_82480_, at.f_82481_,
                -toward.f_82479_ * 0.04 + (rng.m_188500_() - 0.5) * 0.03, 0.035,
                -toward.f_82481_ * 0.04 + (rng.m_188500_() - 0.5) * 0.03);
            contactParticles++;
        }
        if (tick % 4 == 1 && spend(1)) {
            caster.m_9236_().m_7106_(ParticleTypes.f_123796_,
                at.f_82479_ + (rng.m_188500_() - 0.5) * 0.2, at.f_82480_ + 0.1,
                at.f_82481_ + (rng.m_188500_() - 0.5) * 0.2,
                -toward.f_82479_ * 0.02, 0.05 + rng.m_188500_() * 0.02, -toward.f_82481_ * 0.02);
            contactParticles++;
        }
        if (tick % 6 == 3 && spend(1)) {
            caster.m_9236_().m_7106_(ParticleTypes.f_123755_,
                at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, 0.0, 0.045, 0.0);
            contactParticles++;
        }
        if (tick % 3 == 0 && spend(2)) {
            for (int i = 0; i < 2; i++) {
                caster.m_9236_().m_7106_(ParticleTypes.f_123744_,
                    at.f_82479_ + rng.m_188583_() * 0.15, at.f_82480_ + rng.m_188583_() * 0.15,
                    at.f_82481_ + rng.m_188583_() * 0.15, rng.m_188583_() * 0.03,
                    rng.m_188583_() * 0.03 + 0.01, rng.m_188583_() * 0.03);
            }
            contactParticles += 2;
        }
        if (tick % 10 == 0 && spend(1)) {
            caster.m_9236_().m_7106_(ParticleTypes.f_123756_,
                at.f_82479_, at.f_82480_, at.f_82481_, 0.0, 0.0, 0.0);
            contactParticles++;
        }
        // A burst of three every 8 ticks of laser age.
        if (age >= 0f && age % 8f < 1f && spend(3)) {
            for (int i = 0; i < 3; i++) {
                caster.m_9236_().m_7106_(ParticleTypes.f_175830_,
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    -toward.f_82479_ * 0.12 + (rng.m_188500_() - 0.5) * 0.2,
                    -toward.f_82480_ * 0.12 + rng.m_188500_() * 0.14,
                    -toward.f_82481_ * 0.12 + (rng.m_188500_() - 0.5) * 0.2);
            }
            contactParticles += 3;
        }
    }

    private static void install(AbstractClientPlayer player, Session session) {
        // Skips the lookup while the bound pose already belongs to this player.
        if (session.pose != null && session.pose.player == player) return;

        // Reuse the pose layer already registered for this player, or add one.
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(player);
        IAnimation existing = data.get(POSE_KEY);
        Uplift37Pose pose;
        // A pose left by an earlier session is reused and repointed at this one, so no second
        // layer is added.
        if (existing instanceof Uplift37Pose own) {
            pose = own;
        } else {
            pose = new Uplift37Pose();
            data.set(POSE_KEY, pose);
            PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(POSE_PRIORITY, pose);
            poseInstalls++;
        }
        pose.player = player;
        pose.session = session;
        session.pose = pose;
    }

    /**
     * Scratch offset written by heroOffset for renderPre.
     */
    private static final double[] OFFSET = new double[3];

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderPre(RenderLivingEvent.Pre<?, ?> event) {
        // Reset on every call, so renderPost pops only after a push made in this same render pass.
        renderPushed = false;
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_ || !(event.getEntity() instanceof AbstractClientPlayer player)) return;
        float partial = event.getPartialTick();
        if (partial >= 1f && mc.f_91080_ != null) return;
        if (!heroOffset(player, partial, OFFSET)) return;

        // Draw the body at the smoothed position.
        PoseStack pose = event.getPoseStack();
        // Pushes before translating, so renderPost's pop undoes the shift for this entity only.
        pose.m_85836_();
        pose.m_85837_(OFFSET[0], OFFSET[1], OFFSET[2]);
        renderPushed = true;
        dashSmoothFrames++;
    }

    /** Pop what {@link #renderPre} pushed. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void renderPost(RenderLivingEvent.Post<?, ?> event) {
        if (!renderPushed || event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        renderPushed = false;
        event.getPoseStack().m_85849_();
    }

    /** Aim-assist rate outside the plain windup. */
    private static final float AIM_DAMP = 14f;

    /**
     * Client-only aim hold toward the lock point while the session is filmed, measured from
     * the smoothed eye.
     */
    @SubscribeEvent
    public static void aim(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        // Frame time drives an exponential approach, so the hold is frame-rate independent.
        long nanos = Util.m_137569_();
        // The frame time is clamped to 0..0.1 seconds, so a stall does not snap the view.
        float dt = lastFrameNanos == 0L ? 0.016f : Mth.m_14036_((nanos - lastFrameNanos) / 1.0e9f, 0f, 0.1f);
        lastFrameNanos = nanos;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;
        Session session = SESSIONS.get(player.m_19879_());
        // Smoothing runs every frame, even while paused or outside filmed phases, so positions
        // keep easing.
        if (session != null) smoothFrame(player, session, event.renderTickTime);
        victimFrame(mc, player, event.renderTickTime);
        if (mc.m_91104_() || session == null || !filmed(session.phase)) return;
        float partial = event.renderTickTime;
        if (!session.lockPoint(partial, AIM_LOCK)) return;
        heroEye(player, partial, AIM_EYE);
        double dx = AIM_LOCK[0] - AIM_EYE[0];
        double dy = AIM_LOCK[1] - AIM_EYE[1];
        double dz = AIM_LOCK[2] - AIM_EYE[2];
        double h = Math.sqrt(dx * dx + dz * dz);
        // Within 0.2 blocks the direction is unstable, so no turn is made.
        if (h * h + dy * dy < 0.04) return;
        float wantYaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90f;
        // Pitch is clamped to ±89 degrees, so the aim never flips over the vertical.
        float wantPitch = Mth.m_14036_((float) -(Mth.m_14136_(dy, h) * 57.2957763671875), -89f, 89f);
        // The plain windup turns more gently.
        float rate = session.phase == 1 && !session.dashed ? 6f : AIM_DAMP;
        float k = 1f - (float) Math.exp(-dt * rate);
        float yaw = player.m_146908_();
        float pitch = player.m_146909_();
        float dYaw = Mth.m_14177_(wantYaw - yaw);
        float dPitch = wantPitch - pitch;
        yaw += dYaw * k;
        pitch = Mth.m_14036_(pitch + dPitch * k, -89f, 89f);
        player.m_146922_(yaw);
        // The other rotation fields are set to the same values, so nothing is interpolated back
        // toward the old view this frame.
        player.f_19859_ = yaw;
        player.m_146926_(pitch);
        player.f_19860_ = pitch;
        player.f_20885_ = yaw;
        player.f_20886_ = yaw;
        // Remaining error in degrees after this frame's step, yaw plus pitch.
        lastAimError = Math.abs(Mth.m_14177_(wantYaw - yaw)) + Math.abs(wantPitch - pitch);
        aimAssistFrames++;
    }

    /** Coil and strike the first-person main arm through the windup. */
    @SubscribeEvent
    public static void hand(RenderArmEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || event.getPlayer() != mc.f_91074_ || event.getArm() != mc.f_91074_.m_5737_()) return;
        Session session = SESSIONS.get(mc.f_91074_.m_19879_());
        if (session == null || session.phase == 0) return;
        // Only the local player's main arm, and only once a windup stamp exists.
        float t = session.windupTime(mc.m_91296_());
        if (t < 0f) return;

        // Ticks 0 to 6 of the windup drive the coil, 6 to 9 the strike, and 12 to 20 the return,
        // all through Uplift37Tuning.smooth.
        float coil = Uplift37Tuning.smooth(t / 6f);
        float strike = Uplift37Tuning.smooth((t - 6f) / 3f);
        float back = 1f - Uplift37Tuning.smooth((t - 12f) / 8f);
        // c is the coil weight, faded out as the strike rises; u is the strike weight, faded out
        // as back falls.
        float c = coil * (1f - strike);
        float u = strike * back;
        // Mirrors the sideways offset, yaw and roll for a left main arm.
        float side = event.getArm() == HumanoidArm.RIGHT ? 1f : -1f;

        PoseStack pose = event.getPoseStack();
        pose.m_85837_(side * (0.08 * c - 0.12 * u), -0.28 * c + 0.38 * u, 0.18 * c - 0.55 * u);
        pose.m_252781_(new Quaternionf().rotationXYZ(
            0.45f * c - 1.15f * u,             // X: curl, then strike
            side * (-0.20f * c + 0.15f * u),   // Y yaw
            side * 0.12f * c));                // Z roll
        armFrames++;
    }

    /** Apply the screen shake unless our own camera owns the view. */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // Skipped while Uplift37Camera owns the view; otherwise the shake degrees are added to the
        // event's angles.
        if (Uplift37Camera.owns() || !shake(event.getPartialTick(), SHAKE)) return;
        event.setPitch(event.getPitch() + SHAKE[0]);
        event.setYaw(event.getYaw() + SHAKE[1]);
        event.setRoll(event.getRoll() + SHAKE[2]);
    }

    /**
     * Scratch array filled by shake for the camera hook.
     */
    private static final float[] SHAKE = new float[3];

    /** Write {degrees pitch, degrees yaw, degrees roll} to {@code out}. */
    static boolean shake(double partial, float[] out) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || shakeStart == Long.MIN_VALUE) return false;
        // Age in ticks including the frame fraction; a shake ends once age passes shakeLength.
        float age = (float) (mc.f_91073_.m_46467_() - shakeStart) + (float) partial;
        if (age < 0f || age > shakeLength) return false;
        // Three decorrelated sines under a squared falloff.
        float falloff = 1f - age / shakeLength;
        // Squared falloff times strength: at half the length with strength 1 this gives 0.25, so
        // pitch swings at most 0.35 degrees.
        falloff = falloff * falloff * shakeStrength;
        out[0] = Mth.m_14031_(age * 5.1f) * 1.4f * falloff;
        out[1] = Mth.m_14031_(age * 4.3f + 1.3f) * 0.8f * falloff;
        out[2] = Mth.m_14031_(age * 6.7f) * 0.9f * falloff;
        return true;
    }

    /**
     * Subscribes on the mod bus, where key mappings and reload listeners are registered.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            // Both mappings must be registered here before input can read them.
            event.register(KEY);
            event.register(COMBO_KEY);
        }

        /** Skill bar icons are invalidated on every resource reload. */
        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent e) {
            // A reload listener that only tells the skill bar to drop its icons.
            e.registerReloadListener((ResourceManagerReloadListener)
                (ResourceManager rm) -> SkillBar36.invalidateIcons());
        }
    }

    /** casterId, phase, targetId, tick age */
    public static List<int[]> debugSessions() {
        // A fresh list built on each call; the clock is truncated to whole ticks.
        List<int[]> out = new ArrayList<>();
        for (Session session : SESSIONS.values()) {
            out.add(new int[] {session.casterId, session.phase, session.targetId, (int) session.clock});
        }
        return out;
    }
}
