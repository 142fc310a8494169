package dev.brivilia.combo24;

import static dev.brivilia.combo24.CloneCombo40.blend;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.uplift37.Uplift37Client;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of the combo: the combo key, the sessions the server broadcasts, the caster's pose
 * layer, the path-smoothed bodies of caster and victim, the directed camera and the hit effects.
 *
 * <p>The server moves both fighters along {@link ComboPath37} and marks them with the NBT flag
 * {@code sr_combo24}; that flag is not synced, so the client copy here sets it on the client
 * twins while a session runs and removes it when the session ends.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Combo24Client {
    /** The combo key, M by default: starts the combo, or runs {@link #pressHook} when one is set. */
    public static final KeyMapping COMBO = new KeyMapping("key.brivilia.combo", GLFW.GLFW_KEY_M, "key.categories.brivilia");

    /** Replaces the direct start on a press when set (the combo wheel installs itself here). */
    public static Runnable pressHook;

    static final ResourceLocation POSE_KEY = new ResourceLocation("brivilia", "combo24");
    public static final int POSE_PRIORITY = 1_190;
    private static final String TAG = "sr_combo24";
    /** A session with no state packet for this many ticks is dropped (the server syncs every 10). */
    private static final int STALE_TICKS = 40;

    /** One caster's combo as the server last described it. */
    static final class Session {
        final int casterId;
        Combo24Net.State state;
        ComboPath37 path;
        long lastPacket;
        /** Combo time up to which hits and motion effects have played. */
        double fxTime;
        Entity caster, target;

        Session(int casterId) {
            this.casterId = casterId;
        }

        boolean air() {
            return state.air35();
        }

        /** Combo time at the partial tick, capped for the air variant. */
        double time(float partial) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return state.elapsed();
            double raw = mc.f_91073_.m_46467_() - state.startWorldTick() + partial;
            return ComboRules35.visualTime(Math.max(0.0, raw), air());
        }
    }

    private static final Int2ObjectOpenHashMap<Session> SESSIONS = new Int2ObjectOpenHashMap<>();
    private static Object level;

    // --- camera ---
    private static boolean camera;
    private static CameraType savedType;
    private static final ComboCamera37.Rig RIG = new ComboCamera37.Rig();
    private static final ComboCamera37.Shot SHOT = new ComboCamera37.Shot();
    private static final ComboCamera37.Shot SCRATCH = new ComboCamera37.Shot();
    /** Entities whose render the pre hook shifted, so the post hook pops exactly those. */
    private static final Map<Entity, Boolean> PUSHED = new IdentityHashMap<>();

    public static int keyPresses, hookedPresses, startsSent, cancelsSent, packets, endsSeen, staleDrops;
    public static int cameraBegins, cameraEnds, cameraFrames, poseInstalls, renderShifts, movementBlocked;
    public static int hitsPlayed;
    public static float lastShake;

    private Combo24Client() {}

    // ------------------------------------------------------------------ queries

    private static Session casterSession(Entity e) {
        return e == null ? null : SESSIONS.get(e.m_19879_());
    }

    private static Session targetSession(Entity e) {
        if (e == null || SESSIONS.isEmpty()) return null;
        int id = e.m_19879_();
        for (Session s : SESSIONS.values()) if (s.state.targetId() == id) return s;
        return null;
    }

    /** True while the player is the caster of a combo the client knows about. */
    public static boolean active(Player player) {
        return casterSession(player) != null;
    }

    /** True while the entity is the victim of a running combo. */
    public static boolean targetActive(Entity entity) {
        return targetSession(entity) != null;
    }

    /** True while the combo's directed camera owns the view. */
    public static boolean cameraActive() {
        return camera;
    }

    /**
     * The eye point to build a camera from: on the smoothed combo path while the player is in a
     * combo, the player's own interpolated eye otherwise.
     */
    public static Vec3 cameraEyes(Player player, float partial) {
        Session s = casterSession(player);
        if (s != null) return s.path.caster(s.time(partial)).m_82520_(0.0, player.m_20192_(), 0.0);
        s = targetSession(player);
        if (s != null) return s.path.target(s.time(partial)).m_82520_(0.0, player.m_20192_(), 0.0);
        return player.m_20299_(partial);
    }

    /** Per-tick step along the combo path for a fighter, or null when no combo moves it. */
    public static Vec3 visualVelocity(Player player) {
        if (player == null) return null;
        Minecraft mc = Minecraft.m_91087_();
        float partial = mc.m_91296_();
        Session s = casterSession(player);
        if (s != null) {
            double t = s.time(partial);
            return s.path.caster(ComboRules35.visualTime(t + 1.0, s.air())).m_82546_(s.path.caster(t));
        }
        s = targetSession(player);
        if (s != null) {
            double t = s.time(partial);
            return s.path.target(ComboRules35.visualTime(t + 1.0, s.air())).m_82546_(s.path.target(t));
        }
        return null;
    }

    // ------------------------------------------------------------------ sessions

    /** State broadcast: phase 1 starts or updates a session, 2 (completed) and 3 (cancelled) end it. */
    public static void accept(Combo24Net.State packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        packets++;
        Entity caster = mc.f_91073_.m_6815_(packet.casterId());
        // An id now held by another entity drops the packet.
        if (caster != null && !caster.m_20148_().equals(packet.casterUuid())) return;
        Session session = SESSIONS.get(packet.casterId());
        if (packet.phase() != 1) {
            if (session != null) end(session);
            endsSeen++;
            return;
        }
        boolean fresh = session == null;
        if (fresh) {
            session = new Session(packet.casterId());
            SESSIONS.put(packet.casterId(), session);
        }
        session.state = packet;
        session.path = ComboPath37.of(packet);
        session.lastPacket = mc.f_91073_.m_46467_();
        // A session first seen mid-combo does not replay the beats that already landed.
        if (fresh) session.fxTime = Math.max(0, packet.elapsed()) - 1.0E-3;
        tag(mc, session);
    }

    /** Marks both fighters' client twins with the combo flag the client-side readers look for. */
    private static void tag(Minecraft mc, Session s) {
        Entity caster = mc.f_91073_.m_6815_(s.state.casterId());
        Entity target = mc.f_91073_.m_6815_(s.state.targetId());
        if (caster != null && caster.m_20148_().equals(s.state.casterUuid())) {
            caster.getPersistentData().m_128379_(TAG, true);
            s.caster = caster;
        }
        if (target != null && target.m_20148_().equals(s.state.targetUuid())) {
            target.getPersistentData().m_128379_(TAG, true);
            s.target = target;
        }
    }

    private static void untag(Entity e) {
        if (e != null) e.getPersistentData().m_128473_(TAG);
    }

    private static void end(Session s) {
        SESSIONS.remove(s.casterId);
        untag(s.caster);
        untag(s.target);
    }

    public static void clear() {
        for (Session s : new ArrayList<>(SESSIONS.values())) end(s);
        SESSIONS.clear();
        PUSHED.clear();
        endCamera(Minecraft.m_91087_());
        Combo24Fx.clear();
    }

    public static int sessionCount() {
        return SESSIONS.size();
    }

    // ------------------------------------------------------------------ input

    @SubscribeEvent
    public static void input(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        while (COMBO.m_90859_()) {
            keyPresses++;
            if (player == null || mc.f_91073_ == null || mc.f_91080_ != null) continue;
            press(player);
        }
    }

    private static void press(LocalPlayer player) {
        // A press during one's own combo asks the server to cancel it.
        if (active(player)) {
            Combo24Net.cancel();
            cancelsSent++;
            return;
        }
        Runnable hook = pressHook;
        if (hook != null) {
            hookedPresses++;
            hook.run();
            return;
        }
        if (!ClientPowers.suited(player) || targetActive(player) || Uplift37Client.active(player)) return;
        Combo24Net.start();
        startsSent++;
    }

    /** Neither fighter steers while the server flies them along the path. */
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        Player p = event.getEntity();
        if (!active(p) && !targetActive(p)) return;
        Input input = event.getInput();
        input.f_108567_ = 0F;
        input.f_108566_ = 0F;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
        movementBlocked++;
    }

    // ------------------------------------------------------------------ tick

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Any change of world ends every session and hands the camera back.
        if (level != mc.f_91073_) {
            clear();
            level = mc.f_91073_;
        }
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        for (Session s : new ArrayList<>(SESSIONS.values())) {
            double t = s.time(0F);
            if (now - s.lastPacket > STALE_TICKS || t > Combo24Math.DURATION + 20) {
                staleDrops++;
                end(s);
                continue;
            }
            tag(mc, s);
            if (s.caster instanceof AbstractClientPlayer player) install(player);
            effects(s, t);
        }
        Combo24Fx.tick();
        LocalPlayer p = mc.f_91074_;
        if (camera && p != null) {
            Session s = viewed(p);
            if (s != null) {
                fillRig(s, s.time(0F));
                ComboCamera37.chooseSwing(mc.f_91073_, p, RIG, SHOT, SCRATCH);
            }
        }
    }

    /** Plays the beats and motion cues whose ticks the combo clock crossed since the last tick. */
    private static void effects(Session s, double t) {
        if (t <= s.fxTime) return;
        double from = s.fxTime;
        int limit = ComboRules35.beatLimit(Combo24Math.HIT_TICKS.length, s.air());
        for (int beat = 0; beat < limit; beat++) {
            int at = Combo24Math.HIT_TICKS[beat];
            if (from < at && t >= at) {
                Combo24Fx.hit(s.path, s.state, beat);
                hitsPlayed++;
            }
        }
        Combo24Fx.motion(s.path, s.state, from, t);
        s.fxTime = t;
    }

    private static void install(AbstractClientPlayer player) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(player);
        IAnimation existing = data.get(POSE_KEY);
        if (existing instanceof ComboPose own) {
            own.player = player;
            return;
        }
        ComboPose pose = new ComboPose(player);
        data.set(POSE_KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(POSE_PRIORITY, pose);
        poseInstalls++;
    }

    // ------------------------------------------------------------------ bodies

    /**
     * Draws each fighter on the exact path at the partial tick, tilted into the dive and dropped
     * by the visual drop, instead of at the tick positions the server sent.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderPre(RenderLivingEvent.Pre<?, ?> event) {
        if (SESSIONS.isEmpty()) return;
        LivingEntity e = event.getEntity();
        float partial = event.getPartialTick();
        Session s = casterSession(e);
        boolean caster = s != null;
        if (s == null) s = targetSession(e);
        if (s == null) return;
        double t = s.time(partial);
        ComboPath37 path = s.path;
        Vec3 want = caster ? path.caster(t) : path.target(t);
        double tilt = caster ? path.casterTilt(t) : path.victimTilt(t);
        double drop = caster ? path.casterVisualDrop(t) : path.targetVisualDrop(t);
        double pivot = caster ? 0.9 : path.height * 0.5;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(want.f_82479_ - Mth.m_14139_(partial, e.f_19790_, e.m_20185_()),
                want.f_82480_ - Mth.m_14139_(partial, e.f_19791_, e.m_20186_()) - drop,
                want.f_82481_ - Mth.m_14139_(partial, e.f_19792_, e.m_20189_()));
        if (Math.abs(tilt) > 1.0E-4) {
            // The tilt swings the body's up toward the duel's forward axis, about up x forward.
            Vec3 f = path.forward();
            pose.m_85837_(0.0, pivot, 0.0);
            pose.m_252781_(new Quaternionf().rotationAxis((float) tilt, (float) f.f_82481_, 0F, (float) -f.f_82479_));
            pose.m_85837_(0.0, -pivot, 0.0);
        }
        PUSHED.put(e, Boolean.TRUE);
        renderShifts++;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void renderPost(RenderLivingEvent.Post<?, ?> event) {
        if (PUSHED.remove(event.getEntity()) != null) event.getPoseStack().m_85849_();
    }

    // ------------------------------------------------------------------ camera

    /** The session the local player takes part in, as caster or as victim. */
    private static Session viewed(LocalPlayer p) {
        Session s = casterSession(p);
        return s != null ? s : targetSession(p);
    }

    private static void fillRig(Session s, double t) {
        ComboPath37 path = s.path;
        RIG.path = path;
        RIG.scale = ComboCamera37.sizeScale(path);
        RIG.t = t;
        double mid = path.height * 0.55;
        RIG.heroFeet = path.caster(t);
        RIG.hero = RIG.heroFeet.m_82520_(0.0, 1.1, 0.0);
        RIG.victim = path.target(t).m_82520_(0.0, mid, 0.0);
        RIG.victimStill58 = path.target(58.0).m_82520_(0.0, mid, 0.0);
        RIG.victimStill87 = path.target(87.0).m_82520_(0.0, mid, 0.0);
        RIG.impact = path.impact();
        Vec3 f = path.forward();
        RIG.fwd = f;
        // Right of the duel's facing: yaw 0 faces +Z and has its right toward -X.
        RIG.right = new Vec3(-f.f_82481_, 0.0, f.f_82479_);
    }

    /** Takes the view when the local player's combo starts, hands it back when it ends. */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        Session s = p == null || mc.f_91073_ == null ? null : viewed(p);
        if (s != null && !camera && mc.m_91288_() == p) beginCamera(mc, p, event.renderTickTime);
        else if (s == null && camera) endCamera(mc);
    }

    private static void beginCamera(Minecraft mc, LocalPlayer p, float partial) {
        var cam = mc.f_91063_.m_109153_();
        Vec3 from = cam.m_90592_() == p ? cam.m_90583_() : p.m_20299_(partial);
        Vec3 look = from.m_82549_(p.m_20252_(partial).m_82490_(4.0));
        ComboCamera37.begin(from, look);
        savedType = mc.f_91066_.m_92176_();
        // The body has to be drawn, so the view leaves first person while the combo runs.
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        camera = true;
        cameraBegins++;
    }

    private static void endCamera(Minecraft mc) {
        if (!camera) return;
        camera = false;
        if (savedType != null && mc.f_91066_ != null) mc.f_91066_.m_92157_(savedType);
        savedType = null;
        ComboCamera37.reset();
        cameraEnds++;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (!camera) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        Session s = p == null || mc.f_91073_ == null ? null : viewed(p);
        if (s == null) return;
        float partial = (float) event.getPartialTick();
        double t = s.time(partial);
        fillRig(s, t);
        ComboCamera37.solve(mc.f_91073_, p, RIG, SHOT, SCRATCH);
        Vec3 cam = SHOT.cam;
        Vec3 d = SHOT.look.m_82546_(cam);
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        float yaw = (float) Math.toDegrees(Mth.m_14136_(d.f_82481_, d.f_82479_)) - 90F;
        float pitch = (float) -Math.toDegrees(Mth.m_14136_(d.f_82480_, Math.max(1.0E-6, h)));
        // Shake: three out-of-step sines scaled by the director's kick strength.
        float shake = (float) ComboCamera37.shake(t, s.air());
        lastShake = shake;
        float roll = 0F;
        if (shake > 0F) {
            float a = (float) t;
            pitch += Mth.m_14031_(a * 5.1F) * 0.9F * shake;
            yaw += Mth.m_14031_(a * 4.3F + 1.3F) * 0.6F * shake;
            roll += Mth.m_14031_(a * 6.7F) * 0.5F * shake;
        }
        pitch = Mth.m_14036_(pitch, -89.9F, 89.9F);
        event.getCamera().m_90581_(cam);
        event.getCamera().m_90572_(yaw, pitch);
        event.setYaw(yaw);
        event.setPitch(pitch);
        event.setRoll(roll);
        ComboCamera37.recordFraming(cam, SHOT.look, RIG.hero, RIG.victim, s.target != null && !s.target.m_213877_());
        cameraFrames++;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fov(ViewportEvent.ComputeFov event) {
        if (!camera || !event.usedConfiguredFov()) return;
        Minecraft mc = Minecraft.m_91087_();
        Session s = mc.f_91074_ == null ? null : viewed(mc.f_91074_);
        if (s == null) return;
        double delta = ComboCamera37.fov(s.time((float) event.getPartialTick()), s.air());
        ComboCamera37.lastFovDelta = (float) delta;
        event.setFOV(Mth.m_14008_(event.getFOV() + delta, 20.0, 140.0));
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(COMBO);
        }
    }

    // ------------------------------------------------------------------ pose

    /**
     * The caster's combo pose: an authored key table over the combo's ticks, sampled into the
     * 18-value layout {@link CloneCombo40} reads, and the player layer that plays it. Every
     * transform is blended against the incoming pose by the fade-in/fade-out weight.
     *
     * <p>Layout: 0-2 right-arm rotation x, y, z; 3 right-arm bend; 4-6 left-arm rotation; 7
     * left-arm bend; 8-10 body rotation; 11 body bend; 12 right-leg pitch; 13 right-leg bend; 14
     * left-leg pitch; 15 left-leg bend; 16 body y offset (pixels); 17 head-track blend 0..1.
     */
    public static final class ComboPose implements IAnimation {
        /** Key ticks, ascending; KEYS holds one row per tick. */
        private static final float[] TICKS = {
            0, 6, 10, 12, 15, 19, 23, 26, 29, 34, 37, 40, 44, 58, 63, 66, 69, 73, 84, 89, 93, 98,
            101, 105, 112, 117, 121, 128, 135};
        private static final float[][] KEYS = {
            // ra x, y, z, bend | la x, y, z, bend | body x, y, z, bend | rl, rlb, ll, llb | dy, track
            {0F, 0F, 0.10F, 0F, 0F, 0F, -0.10F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0.4F},            // 0 stand
            {-0.90F, 0.20F, 0.05F, -1.20F, -1.10F, -0.20F, -0.05F, -1.40F, 0.10F, 0F, 0F, 0F,
                -0.25F, 0.35F, 0.30F, 0.30F, -0.5F, 1F},                                                     // 6 guard
            {0.45F, 0.30F, 0.20F, -1.10F, -1.20F, -0.25F, -0.05F, -1.40F, 0.25F, -0.20F, 0F, 0.10F,
                -0.55F, 0.90F, 0.40F, 0.70F, -2.0F, 1F},                                                     // 10 crouch to uppercut
            {-2.90F, 0.15F, -0.10F, -0.15F, -0.60F, -0.20F, -0.20F, -1.20F, -0.25F, 0.30F, 0F, -0.05F,
                -0.10F, 0.10F, 0.35F, 0.40F, 0.5F, 1F},                                                      // 12 uppercut
            {-2.60F, 0.10F, -0.05F, -0.40F, -0.80F, -0.20F, -0.10F, -1.10F, -0.15F, 0.20F, 0F, 0F,
                0.05F, 0.20F, 0.25F, 0.45F, 0F, 1F},                                                         // 15 rise
            {-0.95F, 0.20F, 0.05F, -1.20F, -1.10F, -0.20F, -0.05F, -1.40F, 0.05F, 0F, 0F, 0F,
                0.10F, 0.25F, 0.30F, 0.40F, 0F, 1F},                                                         // 19 guard in the air
            {-0.60F, 0.10F, 0.25F, -0.90F, -0.60F, -0.10F, -0.25F, -0.90F, 0.40F, 0F, 0F, 0.15F,
                -0.70F, 1.10F, -0.60F, 1.10F, -2.5F, 0.6F},                                                  // 23 crouch to launch
            {0.60F, 0F, 0.35F, -0.30F, 0.60F, 0F, -0.35F, -0.30F, -0.20F, 0F, 0F, 0F,
                0.30F, 0.10F, 0.35F, 0.20F, 0.5F, 0.6F},                                                     // 26 leap, arms back
            {-0.95F, 0.20F, 0.05F, -1.20F, -1.10F, -0.20F, -0.05F, -1.40F, 0.10F, 0F, 0F, 0F,
                0.20F, 0.25F, 0.35F, 0.45F, 0F, 1F},                                                         // 29 face-off
            {-0.95F, 0.20F, 0.05F, -1.20F, -1.10F, -0.20F, -0.05F, -1.40F, 0.10F, 0F, 0F, 0F,
                0.20F, 0.25F, 0.35F, 0.45F, 0F, 1F},                                                         // 34 hold
            {-0.40F, 0.60F, 0.20F, -1.50F, -1.20F, -0.30F, -0.05F, -1.40F, 0.15F, 0.45F, 0F, 0F,
                0.15F, 0.25F, 0.40F, 0.45F, 0F, 1F},                                                         // 37 wind right
            {-1.57F, 0.05F, 0F, -0.05F, -0.90F, -0.40F, -0.10F, -1.50F, 0.20F, -0.50F, 0F, 0F,
                0.30F, 0.20F, 0.10F, 0.40F, 0F, 1F},                                                         // 40 punch 1
            {-0.95F, 0.20F, 0.05F, -1.20F, -1.10F, -0.20F, -0.05F, -1.40F, 0.10F, 0F, 0F, 0F,
                0.20F, 0.25F, 0.35F, 0.45F, 0F, 1F},                                                         // 44 guard
            {-0.95F, 0.20F, 0.05F, -1.20F, -1.10F, -0.20F, -0.05F, -1.40F, 0.10F, 0F, 0F, 0F,
                0.20F, 0.25F, 0.35F, 0.45F, 0F, 1F},                                                         // 58 chase starts
            {-2.90F, 0.10F, 0.10F, -0.10F, 0.30F, 0F, -0.15F, -0.20F, 1.10F, 0F, 0F, 0F,
                0.20F, 0.10F, 0.30F, 0.15F, 0F, 1F},                                                         // 63 flying chase
            {-1.20F, 0.30F, 0.10F, -1.30F, -0.30F, -0.60F, -0.20F, -1.50F, 0.15F, -0.40F, 0F, 0F,
                0.15F, 0.25F, 0.40F, 0.45F, 0F, 1F},                                                         // 66 wind left
            {-0.90F, 0.40F, 0.10F, -1.40F, -1.57F, -0.05F, 0F, -0.05F, 0.20F, 0.50F, 0F, 0F,
                0.10F, 0.40F, 0.30F, 0.20F, 0F, 1F},                                                         // 69 punch 2
            {-0.95F, 0.20F, 0.05F, -1.20F, -1.10F, -0.20F, -0.05F, -1.40F, 0.10F, 0F, 0F, 0F,
                0.20F, 0.25F, 0.35F, 0.45F, 0F, 1F},                                                         // 73 guard
            {-0.95F, 0.20F, 0.05F, -1.20F, -1.10F, -0.20F, -0.05F, -1.40F, 0.10F, 0F, 0F, 0F,
                0.20F, 0.25F, 0.35F, 0.45F, 0F, 1F},                                                         // 84 dash starts
            {-1.25F, 0.10F, 0.05F, -0.30F, -0.40F, 0F, -0.30F, -0.60F, 0.30F, 0F, 0F, 0F,
                0.15F, 0.20F, 0.30F, 0.30F, 0F, 1F},                                                         // 89 reach for the head
            {-1.70F, 0.05F, 0.05F, -0.45F, 0.20F, 0F, -0.40F, -0.40F, 0.05F, 0F, 0F, 0F,
                0.05F, 0.25F, 0.20F, 0.35F, 0F, 1F},                                                         // 93 grip
            {-2.30F, 0.05F, 0.05F, -0.20F, 0.40F, 0F, -0.50F, -0.30F, -0.10F, 0F, 0F, 0F,
                0.10F, 0.30F, 0.25F, 0.40F, 0F, 1F},                                                         // 98 lift
            {-2.10F, 0F, 0.05F, -0.15F, 0.50F, 0F, -0.55F, -0.25F, 0F, 0F, 0F, 0F,
                0.05F, 0.10F, 0.10F, 0.20F, 0F, 0.5F},                                                       // 101 throw
            {-1.60F, 0F, 0.05F, -0.05F, 0.80F, 0F, -0.60F, -0.20F, 0.10F, 0F, 0F, 0F,
                0.30F, 0.05F, 0.30F, 0.10F, 0F, 0.2F},                                                       // 105 dive
            {-1.55F, 0F, 0.05F, -0.05F, 0.85F, 0F, -0.65F, -0.20F, 0.10F, 0F, 0F, 0F,
                0.35F, 0.05F, 0.35F, 0.10F, 0F, 0.2F},                                                       // 112 dive held
            {-1.20F, 0.10F, 0.10F, -0.40F, 0.40F, 0F, -0.50F, -0.50F, 0.55F, 0F, 0F, 0.25F,
                -0.90F, 1.40F, -0.30F, 1.20F, -3.5F, 0.3F},                                                  // 117 impact crouch
            {-0.80F, 0.10F, 0.10F, -0.60F, 0.20F, 0F, -0.40F, -0.60F, 0.40F, 0F, 0F, 0.20F,
                -0.70F, 1.10F, -0.20F, 0.90F, -2.5F, 0.6F},                                                  // 121 hold
            {-0.20F, 0.05F, 0.10F, -0.30F, -0.10F, 0F, -0.15F, -0.30F, 0.10F, 0F, 0F, 0.05F,
                -0.15F, 0.30F, 0F, 0.25F, -0.5F, 0.8F},                                                      // 128 rising
            {0F, 0F, 0.10F, 0F, 0F, 0F, -0.10F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0.4F},            // 135 stand
        };

        AbstractClientPlayer player;
        private final float[] pose = new float[18];
        private float weight, headX, headY;
        /** NaN until the first sample, so a fresh layer passes the incoming pose through. */
        private double frameT = Double.NaN;

        public ComboPose(AbstractClientPlayer player) {
            this.player = player;
        }

        /** Pose time for a combo tick: the key table spans the combo, clamped at both ends. */
        public static double poseTime(double t) {
            return Math.max(0.0, Math.min(Combo24Math.DURATION, t));
        }

        /** Writes the pose at pose time poseT into out18, easing between the neighbouring keys. */
        public static void sample(double poseT, float[] out18) {
            int i = 0;
            while (i + 1 < TICKS.length && poseT >= TICKS[i + 1]) i++;
            float[] a = KEYS[i];
            if (i + 1 >= TICKS.length) {
                System.arraycopy(a, 0, out18, 0, 18);
                return;
            }
            float[] b = KEYS[i + 1];
            float u = (float) ComboPath37.smooth(poseT, TICKS[i], TICKS[i + 1]);
            for (int k = 0; k < 18; k++) out18[k] = a[k] + (b[k] - a[k]) * u;
        }

        private Session session() {
            return player == null ? null : SESSIONS.get(player.m_19879_());
        }

        @Override
        public boolean isActive() {
            return session() != null;
        }

        @Override
        public void setupAnim(float partial) {
            Session s = session();
            if (s == null) return;
            double t = s.time(partial);
            if (t == frameT) return;
            frameT = t;
            sample(poseTime(t), pose);
            // The spin over the dash rolls the body in one arc.
            pose[10] += (float) (0.55 * Math.sin(Math.PI * ComboPath37.seg(t, 86.5, 90.0)));
            weight = (float) (Combo24Math.progress(t, 0, 4) * (1.0 - Combo24Math.progress(t, 129, 135)));
            headTrack(s, t, partial);
        }

        /** Head turned at the victim's head, blended by the table's track value. */
        private void headTrack(Session s, double t, float partial) {
            double trackX = 0.0, trackY = 0.0;
            Entity target = s.target;
            if (target != null && !target.m_213877_()) {
                Vec3 eye = s.path.caster(t).m_82520_(0.0, 1.62, 0.0);
                Vec3 head = s.path.target(t).m_82520_(0.0, target.m_20192_(), 0.0);
                double dx = head.f_82479_ - eye.f_82479_, dy = head.f_82480_ - eye.f_82480_, dz = head.f_82481_ - eye.f_82481_;
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                double lean = -s.path.casterTilt(t) - pose[8] * weight;
                double pitch = Math.atan2(-dy, Math.max(1.0E-4, horizontal));
                double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
                double bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_) - Math.toDegrees(pose[9] * weight);
                double relYaw = Math.toRadians(Mth.m_14175_(targetYaw - bodyYaw));
                trackX = Mth.m_14008_(pitch - lean, -1.0, 1.1);
                trackY = Mth.m_14008_(relYaw, -1.1, 1.1);
            }
            double track = pose[17];
            headX = (float) Mth.m_14139_(track, -pose[8] * 0.65F, trackX);
            headY = (float) Mth.m_14139_(track, -pose[9] * 0.50F, trackY);
        }

        @Override
        public Vec3f get3DTransform(String bone, TransformType kind, float partial, Vec3f previous) {
            if (!isActive() || Double.isNaN(frameT)) return previous;
            float[] a = pose;
            float w = weight;
            if (kind == TransformType.POSITION) {
                return switch (bone) {
                    case "body" -> blend(previous, 0F, a[16], 0F, w);
                    default -> previous;
                };
            }
            if (kind == TransformType.BEND) {
                return switch (bone) {
                    case "body" -> blend(previous, 0F, a[11], 0F, w);
                    case "rightArm" -> blend(previous, 0F, -a[3], 0F, w);
                    case "leftArm" -> blend(previous, 0F, -a[7], 0F, w);
                    case "rightLeg" -> blend(previous, 0F, a[13], 0F, w);
                    case "leftLeg" -> blend(previous, 0F, a[15], 0F, w);
                    default -> previous;
                };
            }
            if (kind != TransformType.ROTATION) return previous;
            return switch (bone) {
                case "body" -> blend(previous, a[8], a[9], a[10], w);
                case "head" -> blend(previous, headX, headY, 0F, w);
                case "rightArm" -> blend(previous, a[0], a[1], a[2], w);
                case "leftArm" -> blend(previous, a[4], a[5], a[6], w);
                case "rightLeg" -> blend(previous, a[12], 0F, 0.06F, w);
                case "leftLeg" -> blend(previous, a[14], 0F, -0.06F, w);
                default -> previous;
            };
        }
    }
}
