/*
 * Keeps one extra animation layer per client player that eases the flight pose through damped
 * springs and adds bank, lean, climb, shooting-up and hover adjustments. The client tick handler
 * creates and registers a layer when the player data holds none for that player, then calls
 * tick(), which samples flight, ability and movement state into fields. The render tick handler
 * bumps a shared frame counter, and setupAnim advances the layer's shared springs once per counter
 * value, with dt taken from world time plus the partial tick. get3DTransform, called per bone and
 * transform type, runs a per-channel spring toward the incoming pose, blends it by the layer
 * weight and applies the extras. Arm and leg rotations read the lift, tip and trailing state last
 * written by the body rotation case.
 */
package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.HeroInput9;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side animation layer that smooths the heroic flight pose with damped springs and adds
 * bank, lean, climb, shooting and hover poses on top of it.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class FlightSmooth46 implements IAnimation {
    /**
     * Stack position passed to addAnimLayer when the layer is registered.
     */
    public static final int PRIORITY = 1152;
    /**
     * Player-data slot holding each player's layer; smoothTick46 reads it to find an existing
     * layer before creating one.
     */
    static final ResourceLocation KEY =
        new ResourceLocation("brivilia", "anim46_flight_smooth");
    /**
     * Another layer looked up in the same player data; while it reports active, every channel
     * spring runs 1.8 times faster.
     */
    static final ResourceLocation TRANSITIONS =
        new ResourceLocation("brivilia", "flight_lifecycle8");

    /**
     * Bones handled by get3DTransform; any other bone name gets its input transform back
     * untouched.
     */
    static final String[] BONES =
        {"body", "torso", "head", "rightArm", "leftArm", "rightLeg", "leftLeg"};
    // Values are natural frequencies for damped springs (rad/s).
    static final float W_BODY = 9F;
    static final float W_TORSO = 10F;
    static final float W_HEAD = 9F;
    static final float W_ARM = 8F;
    static final float W_LEG = 7F;
    /**
     * Follow-spring rates used by followBody; the trail terms are built from the gap between the
     * body and these followers.
     */
    static final float W_ARM_FOLLOW = 7.5F;
    static final float W_LEG_FOLLOW = 6F;

    /**
     * Trail gains scale the gap between body and follower angle before soft() limits it; a 0.3 rad
     * arm gap gives 0.105, softened to about 0.097 rad.
     */
    static final float ARM_TRAIL = 0.35F;
    static final float LEG_TRAIL = 0.5F;
    static final float TRAIL_MAX = 0.20943952F; // 12 degrees, cap on how far limbs trail behind

    /**
     * Bank target is minus yawRate times BANK_GAIN, limited to BANK_MAX degrees, then scaled by a
     * speed ramp from BANK_SPEED0 to BANK_SPEED1; at speed 0.475 the ramp is 0.5.
     */
    static final float BANK_GAIN = 3F, BANK_MAX = 16F;
    static final float BANK_SPEED0 = 0.25F, BANK_SPEED1 = 0.7F, W_BANK = 6F;
    /**
     * LEAN_MAX caps the path angle used as lean, LEAN_S0 starts the lean speed ramp, and
     * LEAN_ROUND caps the smin blend radius on body pitch.
     */
    static final float LEAN_MAX = 78F, LEAN_S0 = 0.25F, LEAN_S1 = 1F, W_LEAN = 9F, LEAN_ROUND = 8F;
    /**
     * A straight-dive angle of STEEP0 degrees begins fading the lean; the fade completes 20
     * degrees later.
     */
    static final float STEEP0 = 30F, STEEP1 = 50F;
    /**
     * Time constant in seconds with which trailW decays once flight stops being plain.
     */
    static final float TRAIL_OUT = 0.05F;
    /**
     * The lift ramp starts when the lean target passes LIFT0 degrees and reaches full weight 35
     * degrees beyond it.
     */
    static final float LIFT0 = 10F, LIFT1 = 45F, W_LIFT = 7F;
    /**
     * Arms are limited to ARM_CAP degrees ahead of the body tip.
     */
    static final float ARM_CAP = 100F;

    // Forward flight limb targets in degrees (pitch, yaw, roll).
    static final float[] ARM_FWD_R = {-175F, -2F, 3F};
    static final float[] ARM_FWD_L = {-171F, 2F, -3F};
    static final float[] LEG_FWD_R = {2F, -1F, -2F};
    static final float[] LEG_FWD_L = {-2F, 1F, 2F};
    /**
     * Body position rise at a full 78-degree lean; smaller leans raise it proportionally.
     */
    static final float BODY_RISE = 0.13F;
    // Climb and shooting-up phases: path angle and speed bands.
    static final float CLIMB_A0 = 20F, CLIMB_A1 = 50F;
    /**
     * Climb weight is band(angle, CLIMB_A0, CLIMB_A1) times band(path speed, CLIMB_S0, CLIMB_S1).
     */
    static final float CLIMB_S0 = 0.35F, CLIMB_S1 = 0.8F, W_CLIMB = 7F;
    /**
     * Shoot weight uses the same climb angle with a steeper band, multiplied by a band on upward
     * speed alone.
     */
    static final float SHOOT_A0 = 55F, SHOOT_A1 = 75F;
    static final float SHOOT_V0 = 0.75F, SHOOT_V1 = 0.9F, W_SHOOT = 8F;
    static final float HEAD_SHOOT = -0.45F; // radians
    static final float[] ARM_DOWN_L = {12F, 2F, -6F}; // left arm pose while shooting up
    static final float[] LEG_SHOOT = {5F, 0F, 0F};
    // Hover when nearly still; bob amplitude and angular frequency.
    static final float HOVER_SPEED = 0.08F;
    /**
     * Time constant in seconds; dt is world ticks divided by 20.
     */
    static final float HOVER_TAU = 0.5F;
    static final float HOVER_BOB = 0.04F;
    /**
     * Applied to world time in seconds; the bob adds a quarter-amplitude sine at 2.13 times this
     * rate, so the peak offset stays under 1.25 times HOVER_BOB.
     */
    static final double HOVER_W = 2.42;

    /**
     * Acceleration lean target is minus accel times ACCEL_GAIN, limited to ACCEL_MAX degrees.
     */
    static final float ACCEL_GAIN = 45F, ACCEL_MAX = 8F, W_ACCEL = 6F;
    /**
     * Negative acceleration lean is softly limited so pitch plus it stays above LEAN_PRONE; at a
     * total of -60 it can add less than 22 degrees.
     */
    static final float LEAN_PRONE = -82F;
    /**
     * Bounds the visible yaw offset from body yaw and is the soft limit for yawAdd.
     */
    static final float W_YAW = 9F, YAW_MAX = 80F;
    /**
     * plainW eases with EXTRAS_TAU, and with the slower EXTRAS_OUT_MOVE while not plain during a
     * hero move; W_OUT drives the fade of w after disengaging.
     */
    static final float W_OUT = 7F, EXTRAS_TAU = 0.12F, EXTRAS_OUT_MOVE = 0.30F;

    // Ticks after leaving flight during which the layer stays fully engaged.
    static final int AFTER_LANDING = 16;
    /**
     * Largest dt in seconds, so one slow frame advances springs by at most two ticks of time.
     */
    static final float DT_MAX = 0.10F;
    /**
     * A time jump beyond this many ticks sets dt to zero and restarts every channel rather than
     * integrating across it.
     */
    static final double GAP_TICKS = 5.0;

    /**
     * Shared by all layers: the render frame count and its partial tick, so each layer advances
     * once per frame however many bone queries arrive.
     */
    static long frameSeq;
    static float framePartial;

    /**
     * Spring state for one bone and transform type: x is the smoothed value, v its velocity, last
     * the previous input, out the result cached for frame.
     */
    static final class Chan {
        final float[] x = new float[3], v = new float[3], last = new float[3];
        Vec3f out;
        long frame = Long.MIN_VALUE;
        boolean init;
    }

    final AbstractClientPlayer player;
    /**
     * Keyed by bone name, '#', and transform type name; entries are created on first query.
     */
    final Map<String, Chan> chans = new HashMap<>();

    /**
     * Written by tick(): hero gates the layer, engaged holds full weight, busy cuts it to zero,
     * heroMove slows the fade of extras.
     */
    boolean hero, engaged, busy, heroMove;
    float bodyTick;
    boolean plain;
    /**
     * Starts above AFTER_LANDING so a freshly created layer is not engaged until the player flies.
     */
    int groundTicks = AFTER_LANDING + 1;
    float yawRate;
    float lastLook;
    boolean lookSeen;
    double speed;
    float fwd, vy, accel;
    boolean transition;

    /**
     * frame is the frameSeq last handled by setupAnim; t is the last sampled world time in ticks,
     * NaN until the first frame.
     */
    long frame = Long.MIN_VALUE;
    double t = Double.NaN;
    boolean gap;
    /**
     * w is the overall smoothing weight, plainW the weight of the flight extras, vis the visible
     * body yaw, yawAdd the radians added to body and head yaw.
     */
    float dt, w, wv, bank, bankV, vis, visV, plainW, yawAdd, lookX, lookY;
    boolean visInit;
    float armP, armR, armPv, armRv, legP, legR, legPv, legRv, bodyX, bodyZ;
    float leanT, leanTV, leanTarget, leanAdd, accelLean, accelLeanV, leanShown;
    float lift, trailW, liftS, liftV, tip;
    float climbW, climbWV, climbP, climbPV, shootW, shootWV, hoverW;

    FlightSmooth46(AbstractClientPlayer player) { this.player = player; }

    /**
     * Counts render frames once, in the start phase, and records the partial tick setupAnim uses
     * for every layer.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void smoothFrame46(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        frameSeq++;
        framePartial = event.renderTickTime;
    }

    @SubscribeEvent
    public static void smoothTick46(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            var data = PlayerAnimationAccess.getPlayerAssociatedData(p);
            FlightSmooth46 layer;
            // A stored layer is reused only if it belongs to this same player object; otherwise a
            // new one replaces it in the data and joins the animation stack.
            if (data.get(KEY) instanceof FlightSmooth46 own && own.player == p) {
                layer = own;
            } else {
                layer = new FlightSmooth46(p);
                data.set(KEY, layer);
                PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, layer);
                qaInstalls++;
            }
            layer.tick(data);
        }
    }

    /**
     * Samples state once per client tick; setupAnim reads these fields between ticks.
     */
    void tick(PlayerAnimationAccess.PlayerAssociatedAnimationData data) {
        var p = player;
        // hero needs heroFlight and every listed player check to pass; once it is false, isActive
        // depends only on the fading weights.
        boolean hero = HeroMoves40.heroFlight(p) && p.m_6084_()
            && !p.m_5833_() && !p.m_20159_() && !p.m_5803_()
            && !p.m_6069_() && !p.m_21255_();
        this.hero = hero;
        boolean flying = hero && WalkLayer42.flyingNow(p) && !p.m_20096_();
        // Flying resets the count to zero; otherwise it climbs and stops at AFTER_LANDING + 1, so
        // the layer stays engaged 16 ticks after flight ends and drops on the 17th.
        groundTicks = flying ? 0 : Math.min(groundTicks + 1, AFTER_LANDING + 1);
        engaged = hero && groundTicks <= AFTER_LANDING;

        // Any grab, ability timer, heating or input phase marks the player busy, which makes
        // setupAnim set w to zero at once; outside hero flight busy stays false.
        boolean busy = false;
        if (hero) {
            ClientPowers.AbilityState ability = ClientPowers.getAbilities(p);
            busy = ability.grabbedEntityId() >= 0
                || ability.throwTicks() > 0 || ability.ultimatePhase() > 0
                || ability.blastTicks() > 0 || ability.punchTicks() > 0
                || ability.clapTicks() > 0 || ability.coldTicks() > 0
                || ability.superBreathTicks() > 0
                || ClientPowers.get(p).heating()
                || HeroInput9.phase(p) != 0;
        }
        this.busy = busy;
        heroMove = hero && HeroInput9.phase(p) != 0;
        // Plain flight gates the lean, climb, shoot, hover and acceleration targets and the plainW
        // and trailW weights.
        plain = flying && !busy;

        float look = p.m_146908_();
        // The first sample contributes zero change, so a new layer does not start with a turn.
        float d = lookSeen ? Mth.m_14177_(look - lastLook) : 0F;
        lastLook = look; lookSeen = true;
        bodyTick = p.f_20883_;
        yawRate = Mth.m_14179_(0.35F, yawRate, Mth.m_14036_(d, -20F, 20F));
        double dx = p.m_20185_() - p.f_19854_, dz = p.m_20189_() - p.f_19856_;
        speed = Math.sqrt(dx * dx + dz * dz);
        double yr = Math.toRadians(look);
        // Projects the horizontal motion onto the unit vector (-sin yaw, cos yaw): motion along it
        // gives f equal to speed, sideways motion gives zero.
        float f = (float) (dx * -Math.sin(yr) + dz * Math.cos(yr));
        // Tracks the tick-to-tick change in forward speed only while flying; otherwise it is
        // pulled toward zero.
        accel = Mth.m_14179_(0.35F, accel, flying ? f - fwd : 0F);
        fwd = f;
        vy = (float) (p.m_20186_() - p.f_19855_);
        IAnimation tr = data.get(TRANSITIONS);
        transition = tr != null && tr.isActive();
    }

    @Override
    public boolean isActive() { return hero || w > 0.002F || plainW > 0.002F; }

    /**
     * Smoothstep of x from a to b: zero at or below a, one at or above b; a quarter of the way in
     * gives 0.156.
     */
    static float band(float x, float a, float b) {
        float t = Mth.m_14036_((x - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Slope one near zero, never reaching plus or minus max; soft(10, 16) is about 8.9.
     */
    static float soft(float x, float max) {
        return max * (float) Math.tanh(x / max);
    }

    /** Smooth minimum with blend radius k. */
    static float smin(float a, float b, float k) {
        if (k <= 0.001F) return Math.min(a, b);
        // With a=-18, b=-20, k=8, h is 0.75 and the result is -21.125, below both inputs; values
        // more than k apart return the plain minimum.
        float h = Math.max(k - Math.abs(a - b), 0F) / k;
        return Math.min(a, b) - h * h * k * 0.25F;
    }

    /**
     * Critically damped spring step towards g; writes the new velocity to vo[i] and returns the
     * new position.
     */
    static float step(float x, float v, float g, float w, float dt, float[] vo, int i) {
        // Closed form, so any dt stays stable: from x=1, v=0, g=0, w=10, dt=0.05 it returns about
        // 0.91 with velocity about -3.03; dt zero leaves x and v unchanged.
        float y = x - g, e = (float) Math.exp(-w * dt);
        float a = v + w * y;
        vo[i] = (v - w * a * dt) * e;
        return g + (y + a * dt) * e;
    }

    @Override
    public void setupAnim(float partial) {
        long seq = frameSeq;
        // Later bone queries in the same render frame return here, so the shared springs advance
        // once per frame.
        if (seq == frame) return;
        frame = seq;
        var p = player;
        // Before any render frame has been counted, the caller's partial is used instead.
        float pt = seq == 0L ? partial : framePartial;
        double now = (double) p.m_9236_().m_46467_() + pt;
        // The first frame and any jump beyond GAP_TICKS get dt zero; otherwise one tick of elapsed
        // time gives dt 0.05 s, capped at DT_MAX.
        gap = !Double.isNaN(t) && Math.abs(now - t) > GAP_TICKS;
        dt = Double.isNaN(t) || gap ? 0F : (float) Mth.m_14008_((now - t) / 20D, 0D, DT_MAX);
        t = now;
        // One-slot buffer receiving each step() velocity, copied into the matching field right
        // after.
        float[] tmp = new float[1];
        // Busy moves take over at once, engaged flight is full weight, otherwise fade out.
        if (busy) { w = 0F; wv = 0F; }
        else if (engaged) { w = 1F; wv = 0F; }
        else {
            // Outside engaged flight and not busy, w springs to zero and snaps there below 0.002
            // so isActive can turn false.
            w = step(w, wv, 0F, W_OUT, dt, tmp, 0);
            wv = tmp[0];
            if (w < 0.002F) { w = 0F; wv = 0F; }
        }

        // Bank from the turn rate, scaled in by horizontal speed, only while airborne.
        float fast = Mth.m_14036_((float) ((speed - BANK_SPEED0) / (BANK_SPEED1 - BANK_SPEED0)), 0F, 1F);
        // Bank only has a nonzero target on ticks where the player is flying; ground and
        // post-landing ticks spring it back to zero.
        float bankTarget = groundTicks == 0
            ? Mth.m_14036_(-yawRate * BANK_GAIN, -BANK_MAX, BANK_MAX) * fast
            : 0F;
        bank = step(bank, bankV, bankTarget, W_BANK, dt, tmp, 0); bankV = tmp[0];

        float body = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
        // Visible body yaw lags the real body yaw by a bounded spring offset.
        if (!visInit || (plainW <= 0F && !plain)) { vis = body; visV = 0F; visInit = true; }
        else {
            // The spring runs on the offset of vis from the tick body yaw, which is kept within
            // YAW_MAX either side; vis resets to body when no extras remain.
            float target = bodyTick;
            float off = Mth.m_14177_(vis - target);
            off = step(off, visV, 0F, W_YAW, dt, tmp, 0); visV = tmp[0];
            vis = target + Mth.m_14036_(off, -YAW_MAX, YAW_MAX);
        }
        float tau = !plain && heroMove ? EXTRAS_OUT_MOVE : EXTRAS_TAU;
        float afterglow = plain ? EXTRAS_TAU : TRAIL_OUT;
        // trailW rises with EXTRAS_TAU and falls with the short TRAIL_OUT, so limb trailing ends
        // soon after plain flight stops; dt zero leaves both weights still.
        trailW += ((plain ? 1f : 0f) - trailW) * (dt <= 0 ? 0f
            : 1 - (float) Math.exp(-dt / afterglow));
        plainW += ((plain ? 1f : 0f) - plainW) * (dt <= 0 ? 0f : 1 - (float) Math.exp(-dt / tau));
        if (!plain && plainW < 0.002F) plainW = 0F;
        // The gap between interpolated and visible body yaw, soft-limited to YAW_MAX degrees,
        // converted to radians and scaled by plainW.
        yawAdd = soft(Mth.m_14177_(body - vis), YAW_MAX) * 0.017453292F * plainW;

        // Forward lean follows the flight-path angle atan2(forward, up), faded out on steep descents.
        float fw = Math.max(0f, fwd), up = Math.max(0f, vy);
        // With fwd 0.3 and vy 0.4 the path angle is 36.9 degrees and path speed 0.5, so k is
        // 0.333, its smoothstep 0.259, and the lean target about -9.5 when level is one.
        float path = up > 0f ? (float) Math.toDegrees(Math.atan2(fw, up))
            : fw > 0f ? 90f : 0f;
        float k = Mth.m_14036_(((float) Math.sqrt(fw * fw + up * up) - LEAN_S0) / 0.75f, 0f, 1f);
        float descent = Math.max(0f, -vy);
        // A descent of 0.3 against fw 0.3 is a 45-degree dive: st 0.75 and level 0.156, removing
        // most of the lean.
        float straightDive = descent > 0f
            ? (float) Math.toDegrees(Math.atan2(descent, fw)) : 0f;
        float st = Mth.m_14036_((straightDive - STEEP0) / 20f, 0f, 1f);
        float level = 1f - st * st * (3f - 2f * st);
        float leanTarget = plain ? -Math.min(LEAN_MAX, path) * k * k * (3f - 2f * k) * level : 0f;
        this.leanTarget = leanTarget;
        leanT = step(leanT, leanTV, leanTarget, W_LEAN, dt, tmp, 0);
        leanTV = tmp[0];

        // Upward flight-path angle only; downward travel contributes no climb.
        float climbA = up > 0f ? (float) Math.toDegrees(Math.atan2(up, fw)) : 0f;
        float pathSpeed = (float) Math.sqrt(fw * fw + up * up);
        // With fwd 0.3 and vy 0.4 the climb angle is 53.1, past CLIMB_A1, so climbTarget is
        // band(0.5, 0.35, 0.8), 0.259.
        float climbTarget = plain ? band(climbA, CLIMB_A0, CLIMB_A1) * band(pathSpeed, CLIMB_S0, CLIMB_S1) : 0f;
        climbW = Mth.m_14036_(step(climbW, climbWV, climbTarget, W_CLIMB, dt, tmp, 0), 0f, 1f);
        climbWV = tmp[0];
        // Straight up gives pitch 0, level forward gives -90.
        float pathPitch = -(90f - climbA);
        // While the climb is off, climbP tracks the path pitch directly so a new climb starts from
        // the right value.
        if (climbW < 0.005f && climbTarget <= 0f) { climbP = pathPitch; climbPV = 0f; }
        else { climbP = step(climbP, climbPV, pathPitch, W_BODY, dt, tmp, 0); climbPV = tmp[0]; }

        float shootTarget = plain ? band(climbA, SHOOT_A0, SHOOT_A1)
            * band(up, SHOOT_V0, SHOOT_V1) : 0f;
        shootW = Mth.m_14036_(step(shootW, shootWV, shootTarget, W_SHOOT, dt, tmp, 0), 0f, 1f);
        shootWV = tmp[0];
        // Hover needs plain flight with both horizontal speed and the size of vertical speed under
        // HOVER_SPEED.
        float hoverTarget = plain && speed < HOVER_SPEED && Math.abs(vy) < HOVER_SPEED ? 1f : 0f;
        hoverW += (hoverTarget - hoverW) * (dt <= 0 ? 0f
            : 1 - (float) Math.exp(-dt / HOVER_TAU));
        if (p == Minecraft.m_91087_().f_91074_) {
            qaClimbMax = Math.max(qaClimbMax, climbW);
            qaShootMax = Math.max(qaShootMax, shootW);
            qaHoverMax = Math.max(qaHoverMax, hoverW);
        }

        float accelTarget = plain ? Mth.m_14036_(-accel * ACCEL_GAIN, -ACCEL_MAX, ACCEL_MAX) : 0f;
        accelLean = step(accelLean, accelLeanV, accelTarget, W_ACCEL, dt, tmp, 0);
        accelLeanV = tmp[0];

        // lookX and lookY, in radians, are removed from the head input before smoothing and added
        // back after, so the spring does not delay the look.
        lookX = Mth.m_14179_(pt, p.f_19860_, p.m_146909_()) * 0.017453292F;
        lookY = Mth.m_14177_(Mth.m_14189_(pt, p.f_20886_, p.f_20885_) - body)
            * 0.017453292F;
        if (p == Minecraft.m_91087_().f_91074_) {
            qaMaxBank = Math.max(qaMaxBank, Math.abs(bank));
            qaMaxYawLag = Math.max(qaMaxYawLag, Math.abs(Mth.m_14177_(body - vis)));
        }
    }

    /**
     * Any bone not matched, which among BONES means the legs, uses W_LEG.
     */
    static float freq(String bone) { return switch (bone) {
        case "body" -> W_BODY; case "head" -> W_HEAD; case "torso" -> W_TORSO;
        case "leftArm", "rightArm" -> W_ARM; default -> W_LEG;
    }; }

    /**
     * Returns the smoothed transform for one bone channel; a repeat query of the same channel
     * within a frame returns the cached result.
     */
    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f prev) {
        boolean known = false;
        for (String b : BONES) if (b.equals(bone)) { known = true; break; }
        if (!known) return prev;
        setupAnim(partial);

        var c = chans.computeIfAbsent(bone + "#" + type.name(), k -> new Chan());
        if (c.frame == frame && c.out != null) return c.out;
        float[] in = {prev.getX(), prev.getY(), prev.getZ()};
        boolean head = "head".equals(bone) && type == TransformType.ROTATION;
        if (head) { in[0] -= lookX; in[1] -= lookY; }
        float dt = this.dt;
        // fresh means the channel ran on the directly preceding frame; stale means it skipped more
        // than three frames or a gap occurred, forcing a restart.
        boolean fresh = c.frame == frame - 1L && !gap;
        boolean stale = c.frame < frame - 3L || gap;
        c.frame = frame;

        float w = this.w;
        float ox, oy, oz;
        if (!c.init || w <= 0f || stale) {
            // (Re)start the channel at the input; velocity is only estimated from a fresh previous frame.
            for (int i = 0; i < 3; i++) {
                // Velocity is estimated only from a fresh previous input, so a restart after
                // skipped frames starts at rest.
                c.v[i] = c.init && fresh && dt > 0F ? (in[i] - c.last[i]) / dt : 0f;
                c.x[i] = in[i];
                c.last[i] = in[i];
            }
            c.init = true;
            ox = in[0]; oy = in[1]; oz = in[2];
        } else {
            // Springs run faster while a takeoff/landing transition is active.
            float f = transition ? 1.8F : 1F;
            float wf = freq(bone) * f;
            for (int i = 0; i < 3; i++) {
                // Each axis chases the current input; last keeps it so a later restart can
                // estimate velocity.
                c.x[i] = step(c.x[i], c.v[i], in[i], wf, dt, c.v, i);
                c.last[i] = in[i];
            }
            // w of one shows the spring value, zero the raw input.
            ox = Mth.m_14179_(w, in[0], c.x[0]);
            oy = Mth.m_14179_(w, in[1], c.x[1]);
            oz = Mth.m_14179_(w, in[2], c.x[2]);
        }
        if (head) { ox += lookX; oy += lookY; }

        // plainW scales every flight extra below.
        float e = plainW;
        if (type == TransformType.ROTATION) switch (bone) {
            case "body" -> {
                float pitch = ox * 57.295776F;
                // Smoothly take the lower of the current pitch and the lean target.
                float total = smin(pitch, leanT, Math.min(LEAN_ROUND, -leanT * 0.5f));
                // Climb weight then pulls the result toward the path pitch; leanAdd is the degrees
                // added to the incoming pitch.
                total = Mth.m_14179_(climbW, total, climbP);
                leanAdd = total - pitch;
                float acc = accelLean;
                if (acc < 0f) acc = soft(acc, Math.max(0.01f, total - LEAN_PRONE));
                leanShown = (leanAdd + acc) * e;
                ox += leanShown * 0.017453292F;
                // tip is the negated final body pitch in degrees, read by the arm cap.
                tip = -(pitch + leanShown);
                // Limbs lift towards the forward flight pose as the lean deepens.
                float u = Mth.m_14036_((-leanTarget - LIFT0) / 35f, 0f, 1f);
                float[] tmp = new float[1];
                lift = Mth.m_14036_(step(liftS, liftV, u * u * (3f - 2f * u), W_LIFT,
                    dt, tmp, 0), 0f, 1f);
                liftS = lift; liftV = tmp[0];
                lift *= e;
                oz += bank * 0.017453292F * e;
                oy += yawAdd;
                // Snaps followers to the body when neither weight is active, so no old trailing
                // offset returns later.
                followBody(ox, oz, dt, e <= 0f && w <= 0f);
                qa(ox, oz);
            }
            case "head" -> {
                oy += yawAdd;
                ox += leanShown * 0.017453292F;
                ox = Mth.m_14179_(shootW * e, ox, HEAD_SHOOT);
            }
            case "rightArm", "leftArm" -> {
                float[] to = "rightArm".equals(bone) ? ARM_FWD_R : ARM_FWD_L;
                // Limit the lift so the arm does not swing past ARM_CAP degrees from the body tip.
                float lift = this.lift;
                // For the right arm at ox 0, span is 175; with tip 30 the cap is 130/175, about
                // 0.74, which smin blends against lift.
                float span = -to[0] + ox * 57.295776F;
                if (span > 1f) {
                    lift = smin(lift, (tip + ARM_CAP + ox * 57.295776F) / span, 0.10f);
                }
                lift = Mth.m_14036_(lift, 0f, 1f);
                // Trailing fades with the smaller of plainW and trailW.
                float tw = Math.min(e, trailW);
                ox = Mth.m_14179_(lift, ox, to[0] * 0.017453292F)
                    + soft((bodyX - armP) * ARM_TRAIL, TRAIL_MAX) * tw;
                oy = Mth.m_14179_(lift, oy, to[1] * 0.017453292F);
                oz = Mth.m_14179_(lift, oz, to[2] * 0.017453292F)
                    + soft((armR - bodyZ) * ARM_TRAIL, TRAIL_MAX) * tw;
                // While shooting up, the right arm blends toward its forward pose and the left arm
                // toward ARM_DOWN_L.
                float ks = shootW * e;
                if (ks > 0f) {
                    float[] sh = "rightArm".equals(bone) ? ARM_FWD_R : ARM_DOWN_L;
                    ox = Mth.m_14179_(ks, ox, sh[0] * 0.017453292F);
                    oy = Mth.m_14179_(ks, oy, sh[1] * 0.017453292F);
                    oz = Mth.m_14179_(ks, oz, sh[2] * 0.017453292F);
                }
            }
            case "rightLeg", "leftLeg" -> {
                float[] to = "rightLeg".equals(bone) ? LEG_FWD_R : LEG_FWD_L;
                float tw = Math.min(e, trailW);
                // Legs use the lift from the latest body query with no arm-style cap.
                ox = Mth.m_14179_(lift, ox, to[0] * 0.017453292F)
                    + soft((bodyX - legP) * LEG_TRAIL, TRAIL_MAX) * tw;
                oy = Mth.m_14179_(lift, oy, to[1] * 0.017453292F);
                oz = Mth.m_14179_(lift, oz, to[2] * 0.017453292F)
                    + soft((legR - bodyZ) * LEG_TRAIL, TRAIL_MAX) * tw;
                float ks = shootW * e;
                if (ks > 0f) {
                    ox = Mth.m_14179_(ks, ox, LEG_SHOOT[0] * 0.017453292F);
                    oy = Mth.m_14179_(ks, oy, LEG_SHOOT[1] * 0.017453292F);
                    oz = Mth.m_14179_(ks, oz, LEG_SHOOT[2] * 0.017453292F);
                }
            }
            default -> {}
        } else if (type == TransformType.POSITION && "body".equals(bone)) {
            // Raise the body in proportion to the applied lean, plus a hover bob.
            oy += BODY_RISE * Mth.m_14036_(-leanAdd / 78F, 0f, 1f) * e;
            // Bob amplitude is scaled by hoverW and plainW, and is skipped before any time has
            // been sampled.
            if (hoverW > 0.001f && !Double.isNaN(t)) {
                double ts = t / 20D;
                oy += (float) (HOVER_BOB * (Math.sin(ts * HOVER_W)
                    + 0.25 * Math.sin(ts * HOVER_W * 2.13 + 1.1))) * hoverW * e;
            }
        }
        // With both weights zero the input object is returned, so the layer adds nothing.
        c.out = w <= 0f && e <= 0f ? prev : new Vec3f(ox, oy, oz);
        return c.out;
    }

    /**
     * Stores body pitch and roll, then springs arm and leg followers toward them; the trail terms
     * use body minus follower.
     */
    private void followBody(float bx, float bz, float dt, boolean snap) {
        // Limbs follow the body pitch/roll through their own springs to produce the trailing offset.
        bodyX = bx; bodyZ = bz;
        if (snap) { armP = legP = bx; armR = legR = bz; armPv = armRv = legPv = legRv = 0F; return; }
        float[] tmp = new float[1];
        armP = step(armP, armPv, bx, W_ARM_FOLLOW, dt, tmp, 0); armPv = tmp[0];
        armR = step(armR, armRv, bz, W_ARM_FOLLOW, dt, tmp, 0); armRv = tmp[0];
        legP = step(legP, legPv, bx, W_LEG_FOLLOW, dt, tmp, 0); legPv = tmp[0];
        legR = step(legR, legRv, bz, W_LEG_FOLLOW, dt, tmp, 0); legRv = tmp[0];
    }

    /** Debug telemetry for the local player. */
    public static float qaA, qaB, qaC;
    /**
     * qaInstalls counts layers created by smoothTick46 for all players.
     */
    public static long qaFrames, qaInstalls;
    public static float qaMaxBank, qaMaxYawLag;
    public static float qaClimbMax, qaShootMax, qaHoverMax;
    public static String qaSummary = "";

    /**
     * Only the local player's body rotation updates the telemetry, once per channel per frame
     * because of the channel cache.
     */
    private void qa(float bx, float bz) {
        if (player != Minecraft.m_91087_().f_91074_) return;
        qaFrames++;
        qaA = bx * 57.295776F;
        qaB = bz * 57.295776F;
        qaC = w;
        qaSummary = String.format(Locale.ROOT,
            "frames %d installs %d weight %.2f bank %.1f maxBank %.1f maxYawLag %.1f engaged %b",
            qaFrames, qaInstalls, w, bank, qaMaxBank, qaMaxYawLag, engaged);
    }
}
