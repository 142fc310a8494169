package dev.brivilia.ironman43.titan.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.ShoulderCamera;
import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.ironman43.flight.client.TitanFlight43;
import dev.brivilia.ironman43.titan.TitanConfig43;
import dev.brivilia.ironman43.titan.TitanNet43;
import dev.brivilia.ironman43.titan.TitanPose43;
import dev.brivilia.ironman43.titan.TitanServer43;
import dev.brivilia.ironman43.titan.TitanShots43;
import dev.brivilia.ironman43.weapons.IronManWeapons43;
import dev.brivilia.ironman43.weapons.client.WeaponsTitan43;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * The titan engagement on this client: the trigger, the session mirrors sent
 * by the server, moving and drawing caster and target along the simulated
 * pose, the one-shot effects and sounds, the own player's cameras, FOV and
 * lock-on overlay, and the input lockout with restoration of held keys.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class TitanClient43 {

    /** One engagement as this client sees it: caster, target, start, origin, facing, ground snapshot and flags. */
    static final class Active {
        final int casterId;
        final int targetId;
        final long start;
        final double ox;
        final double oy;
        final double oz;
        final double fx;
        final double fz;
        final float[] ground;
        final boolean boss;
        /** Pose for this session's body sizes. */
        final TitanPose43 frame = new TitanPose43();
        /** The time {@link #frame} was last evaluated at. */
        double frameT = Double.NaN;
        /** Game time on this client's clock where the flight ended, or Long.MIN_VALUE while it runs. */
        long endAt = Long.MIN_VALUE;
        boolean cancelled;
        /** One-shot event bits already fired. */
        int done;
        /** Per launcher ({@link TitanPose43#MISSILE_LAUNCH} order), whether its smoke has been drawn. */
        long smokeDone;
        /** Ticks from a missile's launch to its hit. */
        final double hitTick;

        Active(TitanNet43.Session s) {
            casterId = s.caster();
            targetId = s.target();
            start = s.start();
            ox = s.ox();
            oy = s.oy();
            oz = s.oz();
            fx = s.fx();
            fz = s.fz();
            ground = s.ground();
            boss = s.boss();
            frame.h = s.h();
            frame.r = s.r();
            frame.d0 = s.d0();
            hitTick = 40.0;
            // Derived from the session, so every client gets the same wind.
            double wind = (s.start() * 0.37 + s.caster() * 1.7) % (Math.PI * 2.0);
            windX = Math.cos(wind) * 0.0045;
            windZ = Math.sin(wind) * 0.0045;
        }

        /** The smoke's wind, fixed for the whole session. */
        final double windX;
        final double windZ;

        /**
         * Whether the chase camera has reached the missile, and the time at
         * which it lost it (NaN while it has not).
         */
        boolean chaseSeen;
        double chaseLostAt = Double.NaN;

        /** True until the session has ended on this client. */
        boolean running() {
            return endAt == Long.MIN_VALUE;
        }

        /** A fresh pose with this session's sizes. */
        TitanPose43 copy() {
            return new TitanPose43(frame.h, frame.r, frame.d0);
        }

        /** Session-local coordinates to world, following the ground snapshot. */
        Vec3 world(double x, double y, double z) {
            // Local x runs sideways along (-fz, fx). Local +z runs against the facing, and y sits
            // on the snapshot ground height at that z. For example, facing +z (fx=0, fz=1) maps
            // (x, y, z) to (ox-x, oy+g+y, oz-z).
            double g = TitanServer43.groundAt(ground, z);
            return new Vec3(
                    ox - fz * x - fx * z,
                    oy + g + y,
                    oz + fx * x - fz * z);
        }

        /** Yaw in degrees, the way a rotating entity wants it. */
        float yawF() {
            // 0° faces +z and 90° faces -x. For example, fx=0, fz=1 gives 0, and fx=-1, fz=0 gives
            // 90.
            return (float) Math.toDegrees(Math.atan2(-fx, fz));
        }

        /** The pose advanced to {@code t}, cached per time. */
        TitanPose43 at(double t) {
            // frameT starts as NaN, which never equals any t, so the first call always evaluates.
            // The returned object is the shared frame, and a later call with another time
            // overwrites it.
            if (t != frameT) {
                frame.at(t);
                frameT = t;
            }
            return frame;
        }

        /** Where the caster stands, in the world. */
        Vec3 casterAt(TitanPose43 a) {
            return world(a.x, a.y, a.z);
        }

        /** Where the target stands; a boss stays at the origin. */
        Vec3 targetAt(TitanPose43 a) {
            return boss ? world(0, 0, 0) : world(a.tx, a.ty, a.tz);
        }
    }

    /** Active sessions, caster id to session. */
    static final Map<Integer, Active> ALL = new HashMap<>();
    /** Target id to session. */
    static final Map<Integer, Active> TARGETS = new HashMap<>();
    /** Per-caster cooldown deadline in this client's game clock. */
    static final Map<Integer, Long> COOL_UNTIL = new HashMap<>();
    /** Per-caster full cooldown in ticks, so the HUD can draw the sweep. */
    static final Map<Integer, Integer> COOL_TOTAL = new HashMap<>();

    /** Refusal lang key suffixes, indexed by reason. */
    static final String[] DENY_KEYS = {
        "refused", "not_formed", "refused_target", "refused_far",
        "refused_sight", "refused_ground", "refused_air", "firing",
        "cooldown", "energy", "busy", "refused_big",
        "lost", "refused_near", "refused_space",
    };

    /** Scripted camera shots for the own session. */
    static final TitanShots43 SHOT = new TitanShots43();

    /** Name of the shot the camera used last. */
    public static String lastShot = "";
    /** Last refusal cause shown, so a scanner can read it without localization. */
    public static String lastDeny = "";

    // Camera and input state saved while the own session runs.
    private static CameraType savedPerspective;
    private static boolean savedShoulder;
    /**
     * Null means the GUI hide has not been saved.
     */
    private static Boolean savedHideGui;
    /**
     * Filled by blockInput and emptied by restoreInput.
     */
    private static final Set<KeyMapping> SUPPRESSED = new HashSet<>();
    private static float lockYaw;
    private static float lockPitch;

    private TitanClient43() {
    }

    /** Sound event in the mod's namespace. */
    static SoundEvent sound(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("brivilia", name));
    }

    /** Booster takeoff, also used for the relights. */
    static final SoundEvent SND_TAKEOFF = sound("ironman43.flight_takeoff");
    /** The booster fuse. */
    static final SoundEvent SND_FUSE = sound("ironman43.flight_booster_fuse");
    /** The boost kick. */
    static final SoundEvent SND_KICK = sound("ironman43.flight_boost_kick");
    /** Impact at the target's chest on the kick. */
    static final SoundEvent SND_IMPACT = sound("ironman43c.impact");
    /** The whoosh after the kick. */
    static final SoundEvent SND_WHOOSH = sound("ironman43.flight_dive");
    /** A hard landing. */
    static final SoundEvent SND_LAND = sound("ironman43.flight_land_hard");
    /** Zoom steps of the lens ramp. */
    static final SoundEvent SND_ZOOM = sound("ironman43.titan.zoom");
    /** The lock. */
    static final SoundEvent SND_LOCK = sound("ironman43.titan.lock");

    /** First zoom step. */
    static final int EV_ZOOM1 = 1 << 14;
    /** Second zoom step. */
    static final int EV_ZOOM2 = 1 << 15;
    /** The lock. */
    static final int EV_LOCK = 1 << 16;

    /** Diag: camera samples taken during the lock hold. */
    public static long lockFrames;

    /** Diag: chase camera frames, frames without a chase, missile hits and when the last one landed. */
    public static long chaseFrames;
    public static long chaseFallbackFrames;
    public static long chaseHits;
    public static double lastChaseHitAt = -1.0;

    /** Diag: ticks with input blocked, and ticks bodies were moved along their path. */
    public static long blockedTicks;
    public static long followTicks;

    // One-shot event bits, one per beat, each fired once per session.
    static final int EV_TAKEOFF = 1;
    static final int EV_FUSE = 1 << 1;
    static final int EV_KICK = 1 << 2;
    static final int EV_FLIP = 1 << 3;
    static final int EV_LAND = 1 << 4;
    static final int EV_BLOW1 = 1 << 5;
    static final int EV_HIT1 = 1 << 6;
    static final int EV_BLOW2 = 1 << 7;
    static final int EV_HIT2 = 1 << 8;
    static final int EV_LIFT = 1 << 9;
    /** Switch to the third-person camera. */
    static final int EV_THIRD = 1 << 10;
    /** First booster relight. */
    static final int EV_IGNITE = 1 << 11;
    /** Talons out and forearms anchored. */
    static final int EV_PLANT = 1 << 12;
    /** Stab chips. */
    static final int EV_STAB = 1 << 13;
    /** Second booster relight. */
    static final int EV_IGNITE2 = 1 << 17;

    /** First cannon blow. */
    static final double BLOW1_AT = 157.0;
    /** Second cannon blow. */
    static final double BLOW2_AT = 165.0;
    /** Tick the smoke puffs are sized against. */
    static final double SMOKE_GONE = 118.0;

    /** Diag: smoke puffs spawned. */
    public static long smokePuffs;

    /** Diag and scanner fixture: a refusal arrived on this client. */
    public static long denies;

    /** Diag and scanner fixture: the last refusal's reason number. */
    public static int lastDenyReason = -1;

    /** Diag and scanner fixture: one-shot events fired. */
    public static long eventsFired;

    /** Diag and scanner fixture: frames the camera was placed. */
    public static long cameraFrames;

    /** Diag and scanner fixture: the trigger's verdict on the last keypress (see {@link #lastDeny} for refusals): {@code -2} no press, {@code -1} no target in view, otherwise the entity id. */
    public static int lastAskTarget = -2;

    /** Diag and scanner fixture: sessions the server started for this client. */
    public static long sessionsIn;

    /** Diag and scanner fixture: sessions seen to end. */
    public static long endsIn;

    /** Diag and scanner fixture: the last session's start tick. */
    public static long lastStart = Long.MIN_VALUE;
    /** Diag and scanner fixture: the last engagement's caster. */
    public static int lastCaster = -1;
    /** Diag and scanner fixture: the last caster's target. */
    public static int lastTargetId = -1;
    /** Diag and scanner fixture: the camera's distance to its look point. */
    public static double lastCameraDist;
    /** Diag and scanner fixture: where the own caster was last drawn. */
    public static Vec3 lastCasterDrawn = Vec3.f_82478_;
    /** Same, for the target. */
    public static Vec3 lastTargetDrawn = Vec3.f_82478_;

    /** Where the camera sat on the last frame. */
    public static Vec3 lastCamera = Vec3.f_82478_;

    /** Diagnostic: frames where the camera stayed inside a block. */
    public static int insideBlockFrames;

    /** Diag and scanner fixture: the highest lens zoom reached (1 before the engagement). */
    public static double lastZoom = 1.0;
    /** Diag and scanner fixture: the two zoom beeps, and the lock. */
    public static long zoomSounds;
    public static long lockSounds;

    /** Builds a client session from the wire form: caster, target, launch tick and ground snapshot. */
    public static void accept(TitanNet43.Session s) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // A new session for the same caster replaces the old one, and drops the old target link so
        // TARGETS does not point at a stale session.
        Active old = ALL.remove(s.caster());
        if (old != null) {
            TARGETS.remove(old.targetId);
        }
        Active c = new Active(s);
        ALL.put(c.casterId, c);
        TARGETS.put(c.targetId, c);
        sessionsIn++;
        lastStart = c.start;
        lastCaster = c.casterId;
        lastTargetId = c.targetId;
        // Both players get the titan layer, in their own role.
        Entity caster = mc.f_91073_.m_6815_(c.casterId);
        if (caster instanceof AbstractClientPlayer p) {
            TitanLayer43.install(p, false);
        }
        Entity target = mc.f_91073_.m_6815_(c.targetId);
        if (target instanceof AbstractClientPlayer tp) {
            TitanLayer43.install(tp, true);
        }
        // Only the own caster's camera is taken over. A local player who is the target keeps their
        // view.
        if (mc.f_91074_ != null && c.casterId == mc.f_91074_.m_19879_()) {
            beginCamera(mc);
        }
    }

    /** Accepts a server-driven finish or cancel: ends the session and applies the cooldown timer. */
    public static void accept(TitanNet43.End e) {
        // Cooldown is recorded per caster whether or not a session mirror is
        // found below.
        Minecraft now = Minecraft.m_91087_();
        if (now.f_91073_ != null) {
            COOL_UNTIL.put(e.caster(), now.f_91073_.m_46467_() + e.cooldown());
            COOL_TOTAL.put(e.caster(), e.cooldown());
            // Talons retract.
            if (now.f_91073_.m_6815_(e.caster()) instanceof Player pl) {
                WeaponsTitan43.talons(pl, false);
            }
        }
        Active c = ALL.get(e.caster());
        if (c == null) {
            return;
        }
        endsIn++;
        if (c.running()) {
            // The end is stamped on this client's own clock, so the blend-out and the drop delay
            // count local ticks. The server's tick is used only when no level is loaded.
            c.endAt = Minecraft.m_91087_().f_91073_ == null ? e.at() : Minecraft.m_91087_().f_91073_.m_46467_();
            c.cancelled = e.cancelled();
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && c.casterId == mc.f_91074_.m_19879_()) {
            // Release the anchor unless the lift already did.
            if ((c.done & EV_LIFT) == 0) {
                WeaponsTitan43.anchor(mc.f_91074_, false);
            }
            restoreCamera(mc);
        }
    }

    /** Shows a localized refusal message on the caster's HUD. */
    public static void accept(TitanNet43.Deny d) {
        denies++;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        int r = d.reason();
        String key = "ironman43.titan."
                + (r > 0 && r < DENY_KEYS.length ? DENY_KEYS[r] : "refused");
        lastDeny = key;
        lastDenyReason = r;
        // A cooldown refusal carries the time left, so seed the cooldown from
        // it; the total is only set when none is known yet.
        if (r == 8 && mc.f_91073_ != null) {
            // Reason 8 is the cooldown entry of DENY_KEYS. At 20 ticks per second, 3.5 s left
            // becomes 70 ticks.
            COOL_UNTIL.put(mc.f_91074_.m_19879_(), mc.f_91073_.m_46467_() + Math.round(d.seconds() * 20f));
            COOL_TOTAL.putIfAbsent(mc.f_91074_.m_19879_(), Math.round(d.seconds() * 20f));
        }
        mc.f_91074_.m_5661_(r == 8
                ? Component.m_237110_(key, String.format(Locale.ROOT, "%.1f", d.seconds()))
                : Component.m_237115_(key), true);
    }

    /** Whether this client sees the player's session running. */
    public static boolean active(Player p) {
        Active c = p == null ? null : ALL.get(p.m_19879_());
        return c != null && c.running();
    }

    /**
     * Seconds left on the firing cooldown. Zero once it has run out or was
     * never told about.
     */
    public static float cooldownLeft(Player p) {
        Minecraft mc = Minecraft.m_91087_();
        Long until = p == null || mc.f_91073_ == null ? null : COOL_UNTIL.get(p.m_19879_());
        // Ticks to seconds at 20 per second. For example, 50 ticks left returns 2.5.
        return until == null ? 0f : Math.max(0f, (until - mc.f_91073_.m_46467_()) / 20f);
    }

    /** Fraction of the cooldown left, 0 = ready, 1 = just fired. */
    public static float cooldown01(Player p) {
        Integer total = p == null ? null : COOL_TOTAL.get(p.m_19879_());
        // For example, 100 of 200 ticks left gives 0.5. A missing or non-positive total gives 0
        // rather than dividing by it.
        return total == null || total <= 0
                ? 0f
                : Mth.m_14036_(cooldownLeft(p) * 20f / total, 0f, 1f);
    }

    // ---- Trigger --------------------------------------------------------

    /** Ticks since the session started, on this client's clock. */
    static double time(Active c, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0 : (mc.f_91073_.m_46467_() - c.start) + partial;
    }

    // ---- Drawing --------------------------------------------------------

    /** The session a player is in, caster role or target role. */
    static Active sessionOf(Entity e, boolean victim) {
        return e == null ? null : victim ? TARGETS.get(e.m_19879_()) : ALL.get(e.m_19879_());
    }

    /**
     * Blend weight: ramps in over two ticks after the start and out over four
     * ticks after the end.
     */
    static float weight(AbstractClientPlayer p, boolean victim, float partial) {
        Active c = sessionOf(p, victim);
        if (c == null) {
            return 0f;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return 0f;
        }
        double now = mc.f_91073_.m_46467_() + (double) partial;
        if (!c.running()) {
            // For example, 2 ticks after the end the weight is 0.5. Ramping in, 1 tick after the
            // start also gives 0.5.
            return (float) Mth.m_14008_(1.0 - (now - c.endAt) / 4.0, 0, 1);
        }
        return (float) Mth.m_14008_((now - c.start) / 2.0, 0, 1);
    }

    /**
     * What the client thinks the body should be doing right now, frozen at the
     * end tick once the session has ended, capped at tick 185 while it runs.
     */
    static TitanPose43 poseFor(AbstractClientPlayer p, boolean victim,
                               float partial) {
        Active c = sessionOf(p, victim);
        if (c == null) {
            return null;
        }
        // The time is clamped at 0 when this clock reads before the start, so the pose is never
        // asked for negative time.
        double t = Math.min(time(c, partial), c.running() ? 185.0 : c.endAt - c.start);
        return c.at(Math.max(0, t));
    }

    /** Shared scratch pose for jets, follow and events. */
    static final TitanPose43 SCRATCH = new TitanPose43();

    /**
     * Booster geometry for a player in a running session, sampled at this
     * tick, or null: jet scales for both packs, a stage flag and stage age,
     * and the boost kick's blast.
     */
    static float[] jets(AbstractClientPlayer p) {
        Active c = ALL.get(p.m_19879_());
        if (c == null || !c.running()) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return null;
        }
        // Whole ticks only, so the jet shape changes once per tick. SCRATCH is shared with follow
        // and events, and each caller resets its sizes before use.
        double t = mc.f_91073_.m_46467_() - c.start;
        TitanPose43 a = SCRATCH;
        a.h = c.frame.h;
        a.r = c.frame.r;
        a.d0 = c.frame.d0;
        a.at(t);
        // Layout: 0-1 and 2-3 are the two packs' jet scales, and 4-5 and 6-7 are the same scaled
        // by 1.7 and 2.4. 8 is the stage and 9 the stage age. 10 is the blast and 11 the blast
        // scaled by 2.6.
        float[] o = new float[12];
        for (int i = 0; i < 2; i++) {
            o[i] = (float) a.jet[i];
            o[4 + i] = (float) (1.7 * a.jet[i]);
            o[2 + i] = (float) a.jet[2 + i];
            o[6 + i] = (float) (2.4 * a.jet[2 + i]);
        }
        // Stage flag and stage age around the swoop and the kick.
        final double swoop = 110.0;
        final double kick = 120.0;
        // Stage 1 covers ticks 110..116 with its age, stage 2 covers 117..121, and stage 3 covers
        // 122..127 with its age. Everything else is stage 0.
        if (t >= swoop && t < swoop + 7.0) {
            o[8] = 1;
            o[9] = (float) (t - swoop);
        } else if (t >= swoop + 7.0 && t < kick + 2) {
            o[8] = 2;
        } else if (t >= kick + 2 && t < kick + 8) {
            o[8] = 3;
            o[9] = (float) (t - kick - 2);
        } else {
            o[8] = 0;
        }
        // The boost kick's blast.
        double blast = TitanPose43.hat(t, kick - 4, kick - 1, kick, kick + 4);
        o[10] = (float) blast;
        o[11] = (float) (2.6 * blast);
        return o;
    }

    /** Keeps input blocked every tick while the own session runs and no screen is open. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ironmanTitanKeys(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) {
            return;
        }
        // Input stays usable while a screen is open.
        if (active(p) && mc.f_91080_ == null) {
            blockInput(mc);
        }
    }

    /** Combo key pressed. */
    @SubscribeEvent
    public static void ironmanTitanKeyPress(InputEvent.Key e) {
        if (e.getAction() == GLFW.GLFW_PRESS && Combo24Client.COMBO.m_90832_(e.getKey(), e.getScanCode())) {
            pressed();
        }
    }

    /** Combo bound to a mouse button pressed. */
    @SubscribeEvent
    public static void ironmanTitanMousePress(InputEvent.MouseButton.Post e) {
        if (e.getAction() == GLFW.GLFW_PRESS && Combo24Client.COMBO.m_90830_(e.getButton())) {
            pressed();
        }
    }

    /** Asks to fire when in game, unpaused, not already engaged and wearing this suit. */
    static void pressed() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || mc.f_91080_ != null || mc.m_91104_() || active(p)) {
            return;
        }
        if (IronManWeapons43.suited(p) && !ClientPowers.suited(p)) {
            ask(mc, p);
        }
    }

    /** Picks a target and sends the fire request. */
    static void ask(Minecraft mc, LocalPlayer p) {
        LivingEntity t = pick(mc, p);
        lastAskTarget = t == null ? -1 : t.m_19879_();
        asks++;
        // -1 asks the server to find its own.
        TitanNet43.ask(t == null ? -1 : t.m_19879_());
    }

    /** Diag: asks sent. */
    public static long asks;

    /**
     * The living entity under the crosshair, or else the best living body
     * close to the look ray, within range and in sight.
     */
    static LivingEntity pick(Minecraft mc, LocalPlayer p) {
        if (mc.f_91076_ instanceof LivingEntity le && le.m_6084_() && le != p) {
            return le;
        }
        double range = TitanConfig43.range();
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        // The ray from the eye out to range, grown 4 blocks on every side to find bodies near the
        // ray.
        AABB box = new AABB(eye, eye.m_82549_(look.m_82490_(range))).m_82400_(4.0);
        LivingEntity best = null;
        double score = Double.MAX_VALUE;
        for (Entity e : mc.f_91073_.m_6249_(p, box,
                x -> x instanceof LivingEntity l && l.m_6084_() && !x.m_5833_())) {
            Vec3 c = e.m_20191_().m_82399_();
            Vec3 d = c.m_82546_(eye);
            double along = d.m_82526_(look);
            // Bodies nearer than 1.5 along the look, or behind the eye, are skipped.
            if (along < 1.5 || along > range) {
                continue;
            }
            double off = d.m_82546_(look.m_82490_(along)).m_82553_();
            // Tolerance widens with distance and body width. For example, 20 blocks out with width
            // 0.6 allows 0.8 + 1.2 + 0.3 = 2.3.
            double tol = 0.8 + along * 0.06 + e.m_20205_() * 0.5;
            if (off > tol) {
                continue;
            }
            // Sight is tested from the eye to the bounding-box centre against collision shapes,
            // ignoring fluids.
            if (mc.f_91073_.m_45547_(new ClipContext(eye, c,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_6662_()
                    == HitResult.Type.BLOCK) {
                continue;
            }
            // Lower wins, and being centred weighs more than being near. For example, off 1.15 of
            // 2.3 at 20 of 40 blocks scores 0.5 + 0.15 = 0.65.
            double sc = off / tol + along / range * 0.3;
            if (sc < score) {
                score = sc;
                best = (LivingEntity) e;
            }
        }
        return best;
    }

    /**
     * Releases and drains every binding except a few interface keys, and
     * remembers the held ones so {@link #restoreInput} can set them back.
     */
    static void blockInput(Minecraft mc) {
        Options o = mc.f_91066_;
        for (KeyMapping k : o.f_92059_) {
            if (k == o.f_92098_ || k == o.f_92100_ || k == o.f_92102_
                    || k == o.f_92105_ || k == o.f_92099_ || k == o.f_92101_
                    || k == o.f_92092_ || k == o.f_92055_) {
                continue;
            }
            // Remember held keys.
            if (k.m_90857_() || SUPPRESSED.contains(k)) {
                SUPPRESSED.add(k);
            }
            k.m_7249_(false);
            // Each call consumes one queued click. Draining them all keeps a press made during the
            // lockout from firing once it ends.
            while (k.m_90859_()) {
                // drain queued clicks
            }
        }
        blockedTicks++;
    }

    /**
     * Sets each suppressed binding back to what the hardware reports, so a
     * key still held when the lockout ends stays down.
     */
    static void restoreInput(Minecraft mc) {
        long window = mc.m_91268_().m_85439_();
        for (KeyMapping key : SUPPRESSED) {
            boolean down = false;
            // With a screen open or no player, every binding comes back released. Keyboard keys
            // with a negative code, and any other key type, also come back released.
            if (mc.f_91080_ == null && mc.f_91074_ != null) {
                InputConstants.Key k = key.getKey();
                if (k.m_84868_() == InputConstants.Type.KEYSYM
                        && k.m_84873_() >= 0) {
                    down = InputConstants.m_84830_(
                            window, k.m_84873_());
                } else if (k.m_84868_() == InputConstants.Type.MOUSE) {
                    down = GLFW.glfwGetMouseButton(
                            window, k.m_84873_())
                            == GLFW.GLFW_PRESS;
                }
            }
            key.m_7249_(down);
        }
        SUPPRESSED.clear();
    }

    /** Zeroes movement, jump and sneak input for the own player in an active session. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ironmanTitanMove(MovementInputUpdateEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (e.getEntity() != mc.f_91074_ || !active(mc.f_91074_)) {
            return;
        }
        Input in = e.getInput();
        // Runs at the lowest priority, so the zeroing applies after every other handler has set
        // movement.
        in.f_108566_ = 0;
        in.f_108567_ = 0;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    // ---- Frame sync and cameras -----------------------------------------

    /**
     * End-of-tick sync: clears everything without a level, drops ended
     * sessions, times out overlong ones, moves bodies and fires events, and
     * for the own session switches to third person and hides the GUI.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanTitanTick(TickEvent.ClientTickEvent e) {
        // Only at the end of the tick, after the level has ticked for it.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // Without a level, the camera is restored only if something was saved. Then every
            // session and cooldown is forgotten, because entity ids do not carry over to the next
            // level.
            if (savedHideGui != null || savedPerspective != null) {
                restoreCamera(mc);
            }
            ALL.clear();
            TARGETS.clear();
            COOL_UNTIL.clear();
            COOL_TOTAL.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        List<Active> drop = new ArrayList<>();
        for (Active c : ALL.values()) {
            if (!c.running()) {
                // Keep ended sessions a few ticks for the blend-out.
                if (now - c.endAt > 6) {
                    drop.add(c);
                }
                continue;
            }
            double t = now - c.start;
            // A session that never receives an End message is ended locally after 225 ticks. It
            // stays marked as not cancelled, and it does not count toward endsIn.
            if (t > 225.0) {
                c.endAt = now;
                if (mc.f_91074_ != null && c.casterId == mc.f_91074_.m_19879_()) {
                    restoreCamera(mc);
                }
                continue;
            }
            follow(mc, c, t);
            events(mc, c, t);
        }
        // Removed after the loop, because removing from ALL while iterating its values would
        // throw.
        for (Active c : drop) {
            ALL.remove(c.casterId);
            TARGETS.remove(c.targetId);
        }
        if (mc.f_91074_ != null) {
            Active own = ALL.get(mc.f_91074_.m_19879_());
            // Mid-flight HUD hide.
            if (own != null && own.running()
                    && now - own.start >= TitanShots43.START[1]) {
                // Switch to third person once.
                if ((own.done & EV_THIRD) == 0) {
                    own.done |= EV_THIRD;
                    ensureThird(mc);
                }
                if (savedHideGui == null) {
                    savedHideGui = mc.f_91066_.f_92062_;
                }
                mc.f_91066_.f_92062_ = true;
            }
        }
    }

    /** Moves the remote caster and target along their paths for this tick. */
    static void follow(Minecraft mc, Active c, double t) {
        TitanPose43 a = SCRATCH;
        a.h = c.frame.h;
        a.r = c.frame.r;
        a.d0 = c.frame.d0;
        a.at(t);
        Vec3 ca = c.casterAt(a);
        Vec3 ta = c.targetAt(a);
        float cy = (float) (c.yawF() - a.yaw);
        // Next tick's pose, the end of this tick's segment.
        a.at(t + 1.0);
        Vec3 cb = c.casterAt(a);
        Vec3 tb = c.targetAt(a);
        float cy2 = (float) (c.yawF() - a.yaw);
        Entity caster = mc.f_91073_.m_6815_(c.casterId);
        // The own player is never moved here. Its motion comes only from input, which is zeroed
        // while the session runs.
        if (caster != null && caster != mc.f_91074_) {
            followPath(caster, ca, cb, cy2);
        }
        Entity target = mc.f_91073_.m_6815_(c.targetId);
        if (target != null && target != mc.f_91074_) {
            followPath(target, ta, tb, c.yawF() + 180f);
        }
        followTicks++;
    }

    /**
     * Puts an entity on the segment from {@code a} to {@code b}: old
     * positions at {@code a}, current at {@code b}, facing {@code yaw}.
     */
    static void followPath(Entity e, Vec3 a, Vec3 b, float yaw) {
        // Both previous-position field pairs are set to the segment start, and the current
        // position to its end. Render interpolation then slides the body along the segment across
        // the tick. The velocity is set to the segment delta.
        e.f_19854_ = e.f_19790_ = a.f_82479_;
        e.f_19855_ = e.f_19791_ = a.f_82480_;
        e.f_19856_ = e.f_19792_ = a.f_82481_;
        e.m_6034_(b.f_82479_, b.f_82480_, b.f_82481_);
        e.m_20256_(b.m_82546_(a));
        if (e instanceof LivingEntity living) {
            living.m_6453_(b.f_82479_, b.f_82480_, b.f_82481_, yaw, 0f, 1, false);
            living.f_20883_ = yaw;
            living.f_20884_ = yaw;
            living.m_5616_(yaw);
        }
    }

    /** Sets {@code bit} and returns true the first time {@code t} reaches {@code at}. */
    static boolean once(Active c, int bit, double t, double at) {
        // Fires on the first tick at or past the beat, not only on the exact tick. A session first
        // seen late fires every earlier beat together on that tick.
        if ((c.done & bit) != 0 || t < at) {
            return false;
        }
        c.done |= bit;
        eventsFired++;
        return true;
    }

    /**
     * Per-tick beats: smoke, sounds, weapon effects and camera shake, each
     * one-shot fired once.
     */
    static void events(Minecraft mc, Active c, double t) {
        Entity ce = mc.f_91073_.m_6815_(c.casterId);
        if (!(ce instanceof AbstractClientPlayer caster)) {
            return;
        }
        boolean self = caster == mc.f_91074_;
        TitanPose43 a = SCRATCH;
        a.h = c.frame.h;
        a.r = c.frame.r;
        a.d0 = c.frame.d0;
        a.at(t);
        Vec3 feet = c.casterAt(a);
        Vec3 target = c.targetAt(a);
        Vec3 chest = target.m_82520_(0, a.h * 0.6, 0);
        Vec3 dirF = new Vec3(c.fx, 0, c.fz);
        float bodyYaw = (float) (c.yawF() - a.yaw);

        // One smoke puff per missile as it hits.
        for (int i = 0; i < 6; i++) {
            // One bit per launcher: the smoke fires 40 ticks after that launcher's launch. The
            // size is 118−t clamped to 14..30, so at t=100 it is 18.
            double hit = TitanPose43.MISSILE_LAUNCH[i] + c.hitTick;
            long bit = 1L << i;
            if ((c.smokeDone & bit) == 0 && t >= hit) {
                c.smokeDone |= bit;
                // The seed comes from start and launcher index, so every client draws the same
                // puffs.
                TitanFlight43.smoke(chest, target.f_82480_, c.start * 31L + i,
                        (float) Mth.m_14008_(SMOKE_GONE - t, 14, 30),
                        c.windX, c.windZ);
                smokePuffs++;
            }
        }
        // Drifting smoke after the last hit, every other tick.
        {
            double lastHit = TitanPose43.MISSILE_LAUNCH[5] + c.hitTick;
            // Drifts on even ticks for up to 14 ticks after the last hit, and never past tick 110.
            // The size is 116−t clamped to 8..22.
            if (t > lastHit && t < Math.min(lastHit + 14, 110)
                    && (long) t % 2 == 0) {
                TitanFlight43.smokeDrift(target.m_82520_(0, a.h * 0.35, 0),
                        c.start * 17 + (long) t,
                        (float) Mth.m_14008_(116 - t, 8, 22), c.windX, c.windZ,
                        t - lastHit);
                smokePuffs++;
            }
        }

        // Zoom and lock beeps, own screen only.
        if (once(c, EV_ZOOM1, t, 7) && self) {
            ui(mc, SND_ZOOM, 1f, 0.9f);
            zoomSounds++;
        }
        if (once(c, EV_ZOOM2, t, 15) && self) {
            ui(mc, SND_ZOOM, 1.12f, 0.9f);
            zoomSounds++;
        }
        if (once(c, EV_LOCK, t, 22) && self) {
            ui(mc, SND_LOCK, 1f, 1f);
            lockSounds++;
        }

        if (once(c, EV_TAKEOFF, t, TitanPose43.T_TAKEOFF)) {
            TitanFlight43.takeoff(feet);
            play(mc, caster, SND_TAKEOFF, 1f, 1.05f);
        }
        // Fuse and the boost kick.
        if (once(c, EV_FUSE, t, 110.0)) {
            play(mc, caster, SND_FUSE, 1f, 1f);
        }
        if (once(c, EV_KICK, t, TitanPose43.T_KICK)) {
            TitanFlight43.kickBlast(chest, dirF);
            play(mc, caster, SND_KICK, 1f, 1f);
            playAt(mc, chest, SND_IMPACT, 1f, 1.1f);
            if (self) {
                shakeUntil = mc.f_91073_.m_46467_() + 6;
            }
        }
        if (once(c, EV_FLIP, t, 123.0)) {
            play(mc, caster, SND_WHOOSH, 0.8f, 1.3f);
        }
        // Talons out, ignition and flames scheduled, forearms anchored.
        if (once(c, EV_PLANT, t, TitanPose43.T_PLANT)) {
            WeaponsTitan43.talons(caster, true);
            // Timings are passed as delays from now. At t=130, ignition comes 25 ticks later.
            WeaponsTitan43.ignition(caster, 155.0 - t);
            WeaponsTitan43.flames(caster, 155.0 - t,
                    161.5 - t, 164.0 - t,
                    168.5 - t);
            if (self) {
                WeaponsTitan43.anchor(mc.f_91074_, true);
            }
        }
        if (once(c, EV_LAND, t, TitanPose43.T_LAND)) {
            play(mc, caster, SND_LAND, 1f, 1f);
            if (self) {
                mc.f_91061_.m_107342_(mc.f_91073_);
            }
        }
        // The stab lands and throws chips.
        if (once(c, EV_STAB, t, TitanPose43.T_STAB)) {
            WeaponsTitan43.stabChips(caster);
            if (self) {
                shakeUntil = mc.f_91073_.m_46467_() + 5;
            }
        }
        // Booster relights.
        if (once(c, EV_IGNITE, t, TitanPose43.T_IGNITE)) {
            play(mc, caster, SND_TAKEOFF, 0.8f, 1.3f);
        }
        if (once(c, EV_IGNITE2, t, 164.0)) {
            play(mc, caster, SND_TAKEOFF, 0.7f, 1.45f);
        }
        // Skid dust after the landing.
        if (t >= 134.0
                && t < 134.0 + 8) {
            TitanFlight43.skid(feet, dirF.m_82490_(-1), t < 135.0);
        }
        // The cannon blows and their impacts.
        if (once(c, EV_BLOW1, t, BLOW1_AT)) {
            WeaponsTitan43.blow(caster, 30, bodyYaw);
        }
        if (once(c, EV_HIT1, t, 161.0)) {
            WeaponsTitan43.impact(chest, dirF, 30, self);
            if (self) {
                shakeUntil = mc.f_91073_.m_46467_() + 5;
            }
        }
        if (once(c, EV_BLOW2, t, BLOW2_AT)) {
            WeaponsTitan43.blow(caster, 6, bodyYaw);
        }
        if (once(c, EV_HIT2, t, 168.0)) {
            WeaponsTitan43.impact(chest, dirF, 6, self);
            if (self) {
                shakeUntil = mc.f_91073_.m_46467_() + 7;
            }
        }
        // Release the anchor.
        if (once(c, EV_LIFT, t, TitanPose43.T_LIFT)) {
            if (self) {
                WeaponsTitan43.anchor(mc.f_91074_, false);
            }
        }
    }

    /** Plays a sound that follows an entity. */
    static void play(Minecraft mc, Entity at, SoundEvent ev, float volume,
                     float pitch) {
        try {
            mc.m_91106_().m_120367_(new EntityBoundSoundInstance(ev,
                    SoundSource.PLAYERS, volume, pitch, at,
                    at.m_9236_().m_213780_().m_188505_()));
        } catch (Throwable ignored) {
            // sound failures are ignored
        }
    }

    /** Plays an unpositioned UI sound, the zoom steps and the lock. */
    static void ui(Minecraft mc, SoundEvent ev, float pitch, float volume) {
        try {
            // The sound factory takes pitch before volume, the same order as this method's
            // parameters.
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev, pitch, volume));
        } catch (Throwable ignored) {
            // sound failures are ignored
        }
    }

    /** Plays a sound at a fixed point. */
    static void playAt(Minecraft mc, Vec3 p, SoundEvent ev, float volume,
                       float pitch) {
        try {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(ev, SoundSource.PLAYERS,
                    volume, pitch, RandomSource.m_216327_(), p.f_82479_, p.f_82480_,
                    p.f_82481_));
        } catch (Throwable ignored) {
            // sound failures are ignored
        }
    }

    /**
     * Shifts and turns a session body's model from where the engine draws it
     * to where the pose puts it, tilting a non-boss target about its hip.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ironmanTitanRenderPre(RenderLivingEvent.Pre<?, ?> e) {
        LivingEntity ent = e.getEntity();
        Active c = ALL.get(ent.m_19879_());
        boolean caster;
        // An entity that is the caster of a running session takes the caster role, even if it is
        // also someone's target.
        if (c == null || c.casterId != ent.m_19879_() || !c.running()) {
            caster = false;
            c = TARGETS.get(ent.m_19879_());
            if (c == null || !c.running() || c.targetId != ent.m_19879_()) {
                return;
            }
        } else {
            caster = true;
        }
        Minecraft mc = Minecraft.m_91087_();
        float partial = e.getPartialTick();
        // A frame drawn with a screen open at partial tick exactly 1 is left unshifted and never
        // enters SHIFTED.
        if (mc.f_91080_ != null && partial == 1f) {
            return;
        }
        // Clamped to the same 0..185 range as poseFor, so the drawn shift matches the pose used
        // elsewhere.
        double t = Math.max(0, Math.min(time(c, partial), 185));
        TitanPose43 a = c.at(t);
        PoseStack pose = e.getPoseStack();
        pose.m_85836_();
        // Registered right after the push. The post handler pops only entities in this set, so
        // every early return above leaves the stack balanced. Identity semantics count each entity
        // object once, whatever its equals does.
        SHIFTED.add(ent);

        // Where the engine will draw the body this frame, interpolated between old and current
        // position. The shift moves that onto the pose. For example, drawn at x=10.2 and desired
        // at x=11.0 gives a shift of +0.8.
        Vec3 drawnNative = new Vec3(
                Mth.m_14139_(partial, ent.f_19790_, ent.m_20185_()),
                Mth.m_14139_(partial, ent.f_19791_, ent.m_20186_()),
                Mth.m_14139_(partial, ent.f_19792_, ent.m_20189_()));
        Vec3 desired = caster ? c.casterAt(a) : c.targetAt(a);
        Vec3 shift = desired.m_82546_(drawnNative);
        pose.m_85837_(shift.f_82479_, shift.f_82480_, shift.f_82481_);

        float desiredYaw = caster ? (float) (c.yawF() - a.yaw) : c.yawF() + 180f;
        // Pitch and roll the target about its hip.
        if (!caster && !c.boss && (Math.abs(a.tPitch) > 0.01
                || Math.abs(a.tRoll) > 0.01)) {
            // Translate up, rotate, translate back, so the tilt pivots about a point at 0.375 of
            // the body height. Pitch turns about the horizontal axis across the target's facing,
            // roll about the facing itself.
            double hip = 0.375 * a.h;
            double tfx = -c.fx;
            double tfz = -c.fz;
            pose.m_85837_(0, hip, 0);
            Quaternionf q = new Quaternionf()
                    .rotateAxis((float) Math.toRadians(a.tPitch),
                            (float) -tfz, 0, (float) tfx)
                    .rotateAxis((float) Math.toRadians(-a.tRoll),
                            (float) tfx, 0, (float) tfz);
            pose.m_252781_(q);
            pose.m_85837_(0, -hip, 0);
        }
        // The living renderer then turns the model by its own interpolated body yaw. This extra
        // turn, wrapped to -180..180, cancels that native yaw, so the net facing is desiredYaw. It
        // is pushed after the tilt, so the tilt axes stay in world space.
        float nativeYaw = Mth.m_14189_(partial, ent.f_20884_, ent.f_20883_);
        float rot = Mth.m_14177_(nativeYaw - desiredYaw);
        pose.m_252781_(new Quaternionf().rotationY(
                (float) Math.toRadians(rot)));

        if (caster && ent == mc.f_91074_) {
            lastCasterDrawn = desired;
        } else if (!caster) {
            lastTargetDrawn = desired;
        }
        shiftFrames++;
    }

    /** Entities whose pose stack got a push in the pre-render handler. */
    private static final Set<Entity> SHIFTED = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Pops the push made in the pre-render handler. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanTitanRenderPost(RenderLivingEvent.Post<?, ?> e) {
        if (SHIFTED.remove(e.getEntity())) {
            e.getPoseStack().m_85849_();
        }
    }

    /** Diag and scanner fixture: frames a body was shifted. */
    public static long shiftFrames;

    /** Game time until which the own camera shakes. */
    private static long shakeUntil = Long.MIN_VALUE;

    /** Saves the player's perspective and view angles and switches to first person. */
    static void beginCamera(Minecraft mc) {
        // Saved only once, so a second session start during the first does not replace the
        // originals with the first-person state.
        if (savedPerspective == null) {
            savedPerspective = mc.f_91066_.m_92176_();
            savedShoulder = ShoulderCamera.isShoulderActive();
            lockYaw = mc.f_91074_.m_146908_();
            lockPitch = mc.f_91074_.m_146909_();
        }
        // First person for the lens ramp. Third person starts at the first scripted shot.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
    }

    /** Switches to third person, through the shoulder camera when it is off. */
    static void ensureThird(Minecraft mc) {
        if (!ShoulderCamera.isShoulderActive()) {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            // With the shoulder camera off, start from first person and cycle through it.
            ShoulderCamera.cyclePerspective(mc);
        } else if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    /** Restores the GUI hide, the saved perspective and shoulder-camera state, and the input. */
    static void restoreCamera(Minecraft mc) {
        if (savedHideGui != null) {
            mc.f_91066_.f_92062_ = savedHideGui;
            savedHideGui = null;
        }
        // The input is restored even when no camera was saved, so keys held through a lockout come
        // back either way.
        if (savedPerspective == null) {
            // Nothing saved: only input needs restoring.
            restoreInput(mc);
            return;
        }
        CameraType type = savedPerspective;
        boolean shoulder = savedShoulder;
        // Cleared before switching cameras, so a second restore call finds nothing saved and only
        // restores input.
        savedPerspective = null;
        if (mc.f_91074_ != null) {
            // Put the shoulder camera back the way it was.
            if (type == CameraType.THIRD_PERSON_BACK
                    && mc.m_91288_() == mc.f_91074_ && ShoulderCamera.isShoulderActive() != shoulder) {
                mc.f_91066_.m_92157_(shoulder
                        ? CameraType.FIRST_PERSON
                        : CameraType.THIRD_PERSON_BACK);
                ShoulderCamera.cyclePerspective(mc);
            }
            mc.f_91066_.m_92157_(type);
        }
        restoreInput(mc);
    }

    /** Own client's running session, the gate for every camera hook. */
    static Active own(Minecraft mc) {
        if (mc.f_91074_ == null) {
            return null;
        }
        Active c = ALL.get(mc.f_91074_.m_19879_());
        return c != null && c.running() ? c : null;
    }

    /**
     * The own session's camera.
     *
     * <p>Before {@code START[1]} the view eases from the saved angles onto the
     * target's chest. After that the scripted shots take over, and while the
     * last missile flies the camera rides behind it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ironmanTitanCamera(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.m_91087_();
        Active c = own(mc);
        if (c == null || mc.f_91073_ == null) {
            return;
        }
        float partial = (float) e.getPartialTick();
        double t = time(c, partial);
        TitanPose43 a = c.at(Math.min(t, 185));
        // Before the first scripted shot the view eases from the angles saved at the start onto
        // the target's chest.
        if (t < TitanShots43.START[1]) {
            Vec3 eye = mc.f_91074_.m_20299_(partial);
            Vec3 chest = c.targetAt(a).m_82520_(0, a.h * 0.62, 0);
            Vec3 d = chest.m_82546_(eye);
            float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
            float pitch = (float) Mth.m_14008_(-Math.toDegrees(Math.atan2(d.f_82480_,
                    Math.max(0.001, Math.hypot(d.f_82479_, d.f_82481_)))), -89, 89);
            // Smoothstep over the first 5 ticks. For example, t=2.5 gives k=0.5 and stays 0.5
            // after easing. Yaw uses the wrap-aware lerp, so it never turns the long way round.
            float k = (float) Mth.m_14008_(t / 5.0, 0, 1);
            k = k * k * (3 - 2 * k);
            e.setYaw(Mth.m_14189_(k, lockYaw, yaw));
            e.setPitch(Mth.m_14179_(k, lockPitch, pitch));
            lockFrames++;
            lastShot = TitanShots43.NAMES[0];
            return;
        }

        // A separate pose, so the shot script does not overwrite the frame cached for time t.
        TitanPose43 shotPose = c.copy();
        SHOT.at(shotPose, Math.min(t, 185));
        Vec3 look = c.world(SHOT.look[0], SHOT.look[1], SHOT.look[2]);
        Vec3 eye = c.world(SHOT.eye[0], SHOT.eye[1], SHOT.eye[2]);
        // The chase covers the shots from START[4] up to START[6] and follows launcher 5, the last
        // of the six.
        if (t >= TitanShots43.START[4] && t < TitanShots43.START[6]) {
            Vec3 chest = c.targetAt(a).m_82520_(0, a.h * 0.6, 0);
            if (WeaponsTitan43.missile(c.casterId, 5, partial, MP, MT)) {
                Vec3 p = new Vec3(MP[0], MP[1], MP[2]);
                Vec3 head = new Vec3(MT[0], MT[1], MT[2]);
                // Horizontal course from the missile's heading, or toward the
                // target when the heading is too short.
                Vec3 toTarget = chest.m_82546_(p);
                Vec3 course = new Vec3(head.f_82479_, 0, head.f_82481_);
                // A squared length below 0.04 means less than 0.2 blocks of horizontal heading.
                // Below 1e-6 the session facing is used instead.
                if (course.m_82556_() < 0.04) {
                    course = new Vec3(toTarget.f_82479_, 0, toTarget.f_82481_);
                }
                course = course.m_82556_() < 1e-6 ? new Vec3(c.fx, 0, c.fz)
                        : course.m_82541_();
                // Seat behind and above the missile.
                chaseEye = p.m_82546_(course.m_82490_(2.6)).m_82520_(0, 1.2, 0);
                // Look most of the way from the missile to the target.
                chaseLook = p.m_82549_(toTarget.m_82490_(0.85));
                // Keep the seat out of the target's body, measured flat; when
                // pushed out, look at the chest.
                {
                    Vec3 base = c.targetAt(a);
                    double rx = chaseEye.f_82479_ - base.f_82479_;
                    double rz = chaseEye.f_82481_ - base.f_82481_;
                    double flat = Math.sqrt(rx * rx + rz * rz);
                    // Applies only while the seat is lower than 0.6 above the target's head. For
                    // example, r=0.5 keeps the seat at least 1.9 blocks out, measured flat.
                    double keep = c.frame.r + 1.4;
                    if (flat < keep
                            && chaseEye.f_82480_ < base.f_82480_ + a.h + 0.6) {
                        // A seat almost exactly above the target's centre has no usable direction,
                        // so it is pushed back against the facing.
                        if (flat < 1e-3) {
                            rx = -c.fx;
                            rz = -c.fz;
                            flat = 1.0;
                        }
                        chaseEye = new Vec3(base.f_82479_ + rx / flat * keep,
                                chaseEye.f_82480_,
                                base.f_82481_ + rz / flat * keep);
                        chaseLook = chest;
                    }
                }
                c.chaseSeen = true;
                c.chaseLostAt = Double.NaN;
                chaseFrames++;
            } else if (c.chaseSeen && Double.isNaN(c.chaseLostAt)) {
                // The missile is gone: hold the chase a moment before
                // handing the frame back.
                c.chaseLostAt = t;
                chaseHits++;
                lastChaseHitAt = t;
            }
            boolean riding = c.chaseSeen && chaseEye != null
                    && (Double.isNaN(c.chaseLostAt) || t - c.chaseLostAt < 3.0);
            if (riding) {
                eye = chaseEye;
                look = chaseLook;
                // The chase uses shot 4's name and lens.
                SHOT.shot = 4;
                SHOT.fov = TitanShots43.FOV[4];
            } else if (c.chaseSeen) {
                // After the chase, switch to shot 5.
                SHOT.force(shotPose, 5, Math.min(t, 185));
                look = c.world(SHOT.look[0], SHOT.look[1], SHOT.look[2]);
                eye = c.world(SHOT.eye[0], SHOT.eye[1], SHOT.eye[2]);
            } else {
                chaseFallbackFrames++;
            }
        } else if (SHOT.shot > 5) {
            // Past the chase, forget the seat.
            chaseEye = null;
        }
        // Keep the camera out of blocks.
        eye = safe(mc, look, eye);
        double dx = look.f_82479_ - eye.f_82479_;
        double dy = look.f_82480_ - eye.f_82480_;
        double dz = look.f_82481_ - eye.f_82481_;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Mth.m_14008_(-Math.toDegrees(Math.atan2(dy,
                Math.max(0.0001, Math.hypot(dx, dz)))), -89, 89);
        float roll = 0f;
        // Screen shake.
        long now = mc.f_91073_.m_46467_();
        if (now < shakeUntil) {
            // Strength falls linearly to zero at shakeUntil. A 6-tick shake starts at 6/7 and a
            // 7-tick shake at full. The differing sine rates keep the axes from moving in step.
            float s = (float) ((shakeUntil - now) / 7.0);
            double tt = now + partial;
            yaw += (float) Math.sin(tt * 2.9) * 1.2f * s;
            pitch += (float) Math.sin(tt * 3.7 + 0.4) * 1.6f * s;
            roll += (float) Math.sin(tt * 2.3) * 0.8f * s;
        }
        e.getCamera().m_90581_(eye);
        e.getCamera().m_90572_(yaw, pitch);
        e.setYaw(yaw);
        e.setPitch(pitch);
        e.setRoll(roll);
        lastCamera = eye;
        lastShot = TitanShots43.NAMES[SHOT.shot];
        lastCameraDist = eye.m_82554_(look);
        cameraFrames++;
    }

    /**
     * Pulls the eye toward {@code look} when blocks lie between them, stopping
     * short of the hit but no closer than 0.6 blocks, then lifts it out of
     * solid blocks.
     */
    static Vec3 safe(Minecraft mc, Vec3 look, Vec3 eye) {
        // VISUAL shapes, so the camera stays out of what is drawn.
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(look, eye,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            // Stop short of the hit.
            Vec3 d = eye.m_82546_(look);
            double len = d.m_82553_();
            // The eye stops 0.3 short of the first visual-shape hit, but never nearer than 0.6 to
            // the look point, and never beyond its original distance. For example, length 5 with a
            // hit at 3 puts the eye 2.7 out.
            double keep = Math.max(0.6, hit.m_82450_().m_82554_(look) - 0.3);
            eye = look.m_82549_(d.m_82490_(Math.min(1.0, keep / Math.max(1e-4, len))));
        }
        // Lift out of solid blocks, a quarter block at a time, up to 8 steps.
        for (int i = 0; i < 8 && inBlock(mc, eye); i++) {
            eye = eye.m_82520_(0, 0.25, 0);
        }
        if (inBlock(mc, eye)) {
            insideBlockFrames++;
        }
        return eye;
    }

    /** Whether a point lies in the block's collision bounds, grown by 0.1. */
    static boolean inBlock(Minecraft mc, Vec3 p) {
        BlockPos b = BlockPos.m_274446_(p);
        // Only the single block containing the point is checked. An empty collision shape never
        // counts, and otherwise its outer bounds are grown by 0.1.
        return !mc.f_91073_.m_8055_(b).m_60812_(mc.f_91073_, b).m_83281_()
                && mc.f_91073_.m_8055_(b).m_60812_(mc.f_91073_, b).m_83215_()
                        .m_82338_(b).m_82400_(0.1).m_82390_(p);
    }

    /** The own session's FOV: the lens ramp before the launch, the shot lens after. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanTitanFov(ViewportEvent.ComputeFov e) {
        Minecraft mc = Minecraft.m_91087_();
        Active c = own(mc);
        // A FOV not taken from the configured value is left as it is.
        if (c == null || !e.usedConfiguredFov()) {
            return;
        }
        double t = time(c, (float) e.getPartialTick());
        if (t < TitanShots43.START[1]) {
            double z = TitanShots43.zoom(t);
            lastZoom = Math.max(lastZoom, z);
            // The lens ramp divides the configured FOV. For example, 70 at zoom 4 gives 17.5,
            // clamped to 5..140.
            e.setFOV(Mth.m_14008_(e.getFOV() / z, 5, 140));
            return;
        }
        // Shot lenses are given against a 70° base and scale the player's own FOV. For example, 90
        // with a 50° shot gives about 64.3, clamped to 20..140.
        e.setFOV(Mth.m_14008_(e.getFOV() * SHOT.fov / 70.0, 20, 140));
    }

    /** Hides the crosshair during the own session. */
    @SubscribeEvent
    public static void ironmanTitanCrosshair(RenderGuiOverlayEvent.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        if (own(mc) != null && e.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type()) {
            e.setCanceled(true);
        }
    }

    /** Suppresses first-person hand rendering during the own session. */
    @SubscribeEvent
    public static void ironmanTitanHand(RenderHandEvent e) {
        if (own(Minecraft.m_91087_()) != null) {
            e.setCanceled(true);
        }
    }

    /** Draws the scope brackets and the lock readout over the lens ramp. */
    @SubscribeEvent
    public static void ironmanTitanLockOn(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        Active c = own(mc);
        if (c == null) {
            return;
        }
        double t = time(c, e.getPartialTick());
        if (t >= TitanShots43.START[1] + 1) {
            return;
        }
        GuiGraphics g = e.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        int cx = w / 2;
        int cy = h / 2;

        TitanPose43 a = c.at(Math.min(t, 185));
        Vec3 eye = mc.f_91074_.m_20299_(e.getPartialTick());
        double dist = Math.max(1.0, eye.m_82554_(c.targetAt(a)
                .m_82520_(0, a.h * 0.6, 0)));
        double zoom = TitanShots43.zoom(t);
        double fov = Math.toRadians(Mth.m_14008_(
                mc.f_91066_.m_231837_().m_231551_() / zoom, 5, 140));
        // The bracket's size fits the target's height at its distance and
        // the current lens.
        double fit = h * 0.5
                * Math.tan(Math.atan(a.h * 0.55 / dist)) / Math.tan(fov * 0.5);
        // Searching: the bracket starts wide and narrows after each zoom
        // step. Locked: it holds just outside the fit.
        final double JIT = 7;
        final double TXN = 15;
        final double LOCK = 22;
        boolean locked = t >= LOCK;
        double stepAt = t >= TXN ? TXN : t >= JIT ? JIT : 0;
        // Searching starts at 1.6 times the fit right after each step at tick 0, 7 or 15. It
        // decays toward 1.25 with a 2-tick time constant, then holds 1.08 once locked at tick 22.
        double search = locked ? 1.08 : 1.25 + 0.35
                * Math.exp(-(t - stepAt) / 2.0);
        int half = (int) Mth.m_14008_(fit * search, 10, h * 0.46);
        int arm = Math.max(6, half / 3);
        int col = locked ? 0xFFFF5A46 : 0xD06FD8FF;
        // A fading flash at the lock.
        double since = t - LOCK;
        if (locked && since < 2) {
            // The flash alpha falls from 120 to 0 over the 2 ticks after the lock.
            int fa = (int) (120 * (1 - since / 2.0));
            g.m_280509_(cx - half, cy - half, cx + half, cy + half,
                    (fa << 24) | 0xFF8070);
        }
        // Four corner brackets.
        bracket(g, cx - half, cy - half, arm, 1, 1, col);
        bracket(g, cx + half, cy - half, arm, -1, 1, col);
        bracket(g, cx - half, cy + half, arm, 1, -1, col);
        bracket(g, cx + half, cy + half, arm, -1, -1, col);
        g.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, col);
        Component label = Component.m_237115_(locked
                ? "ironman43.titan.locked" : "ironman43.titan.locking");
        g.m_280614_(mc.f_91062_, label, cx + half + 6, cy - half, col, true);
        // Name, and the lens factor.
        g.m_280614_(mc.f_91062_, Component.m_237115_("ironman43.titan.name"),
                cx + half + 6, cy - half + 11, 0xC07FE8FF, true);
        g.m_280614_(mc.f_91062_, Component.m_237110_("ironman43.titan.zoom",
                Math.round(zoom)), cx + half + 6, cy - half + 22,
                0xC07FE8FF, true);
    }

    /** One L-shaped corner bracket, {@code sx} and {@code sy} point INTO the frame. */
    static void bracket(GuiGraphics g, int x, int y,
                        int arm, int sx, int sy, int col) {
        int x2 = x + sx * arm;
        int y2 = y + sy * arm;
        // Each arm is 2 px thick, drawn on the inner side of the corner along both axes.
        g.m_280509_(Math.min(x, x2), y - (sy > 0 ? 0 : 1),
                Math.max(x, x2), y + (sy > 0 ? 2 : 1), col);
        g.m_280509_(x - (sx > 0 ? 0 : 1), Math.min(y, y2),
                x + (sx > 0 ? 2 : 1), Math.max(y, y2), col);
    }

    /** Installs the booster jet source and the client active check on the client dist. */
    @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class TitanClientSetup43 {
        private TitanClientSetup43() {
        }

        /** Points flight's jet hook and the server's client-active hook at this class. */
        @SubscribeEvent
        public static void titanClientSetup43(FMLClientSetupEvent e) {
            // Queued work runs on the main thread after the parallel setup, so both hooks are set
            // from there.
            e.enqueueWork(() -> {
                TitanFlight43.source = TitanClient43::jets;
                TitanServer43.clientActive = TitanClient43::active;
            });
        }
    }

    // ---- QA hooks -------------------------------------------------------

    /** Drops every session, restores the camera, clears caches. */
    public static void qaClear() {
        Minecraft mc = Minecraft.m_91087_();
        // Removed through the iterator, so ALL can be cleared while walking it.
        for (Iterator<Active> it = ALL.values().iterator(); it.hasNext();) {
            Active c = it.next();
            if (mc.f_91074_ != null && c.casterId == mc.f_91074_.m_19879_()) {
                restoreCamera(mc);
            }
            it.remove();
        }
        TARGETS.clear();
        COOL_UNTIL.clear();
        COOL_TOTAL.clear();
        chaseEye = null;
        lastZoom = 1.0;
    }

    private static Vec3 chaseEye;
    private static Vec3 chaseLook;
    /**
     * Reused buffers that missile() fills with position and heading. They are read only in the
     * same frame.
     */
    private static final double[] MP = new double[3];
    private static final double[] MT = new double[3];
}
