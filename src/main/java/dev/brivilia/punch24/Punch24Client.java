/*
 * Runs the client side of a charged punch, from the input that starts it to what is drawn on
 * screen. Key and mouse events count presses between ticks. The client tick turns those counts and
 * the held key into charge, release, jab or cancel steps, sends a numbered action through
 * Punch24Net and drives one Pose per player, stored in POSES by entity id. Pose is registered with
 * the player animation library as a layer and blends charge, guard, jab and punch targets onto the
 * bones, with the legs handed to PunchLegs24. accept applies server states, starting poses for
 * other players and passing hit effects to Punch24Fx. The HUD, the first-person arm and the
 * third-person fist glow all read the same Pose, and the fist glow is stashed per frame for a
 * later world pass.
 */
package dev.brivilia.punch24;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.client.ClientEvents;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.HeroInput9;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of the charged punch: the charge/release/jab input state machine,
 * the charge HUD, the animation layer for arms, body and legs, the first-person
 * arm and the fist glow position that {@link Punch24Fx} renders from.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Punch24Client {

    /**
     * Names the layer in each player's associated animation data, so pose() can adopt a Pose that
     * is already registered and install() can tell whether the registration still points at the
     * current Pose.
     */
    private static final ResourceLocation KEY = new ResourceLocation("brivilia", "charged_punch24");
    /**
     * One Pose per player, keyed by entity id; entries leave only through remove() or clear(), and
     * both reset the Pose so the library layer stops reporting itself active.
     */
    private static final Map<Integer, Pose> POSES = new HashMap<>();
    /**
     * Scratch objects shared by every call: FIST_MATRIX and FIST hold the fist transform, set()
     * writes layer targets into TARGET, and VALUE accumulates the blended bone value, so each use
     * must finish before the next one starts.
     */
    private static final Matrix4f FIST_MATRIX = new Matrix4f();
    private static final Vector3f FIST = new Vector3f();
    private static final float[] TARGET = new float[3];
    private static final float[] VALUE = new float[3];

    /**
     * The last world seen by tick(), compared by reference; a different instance clears all punch
     * state, which also covers leaving the world, when it becomes null.
     */
    private static Object level;
    /**
     * held mirrors the key's down state from the previous tick, and rejected marks a hold that was
     * refused, either for lack of energy or by a server phase 0, so ending it sends nothing.
     */
    private static boolean held;
    private static boolean rejected;
    /**
     * started is the local tick when the current hold began; heartbeat counts the held ticks since
     * the last action 2 was sent.
     */
    private static int started;
    private static int heartbeat;
    private static int localTick;
    /**
     * nextJabSide alternates 0 and 1; lastJabTick starts at -1000 so the first jab always resets
     * to side 0.
     */
    private static int nextJabSide;
    private static int lastJabTick = -1000;
    /**
     * Presses counted by the input events since the last START tick, which lets several taps
     * inside one tick each take effect.
     */
    private static int pendingPresses;

    /**
     * Public counters and last-seen values; this class only writes them and never reads them back.
     */
    public static int hitEvents;
    public static int releaseEvents;
    public static int jabEvents;
    public static int jabMainEvents;
    public static int jabOffEvents;
    public static int rejectedEvents;
    public static int drainedClicks;
    public static int quickTapJabs;
    public static int keyPresses;
    public static float lastHitDamage;
    public static float lastReleasePower = -1;
    public static int lastJabSide = -1;
    public static int hudFrames;
    public static int hudTextDraws;
    public static float lastHudProgress;
    public static int lastHudFillColor;
    public static int poseFrames;
    public static int firstPersonFrames;
    public static int chargeSounds;
    public static float lastLegPitchR;
    public static float lastLegPitchL;
    public static float lastKneeBendR;
    public static float lastKneeBendL;
    public static int stepFrames;
    public static int driveStepFrames;
    public static int chargeStanceFrames;
    public static int kneeHyperextendFrames;
    public static int walkBlendFrames;
    public static float lastWalkBlend;
    public static float lastBounce;
    public static float lastContactLift;
    public static int contactLiftFrames;
    public static int walkContactFrames;
    public static float lastDropScale = 1;

    private Punch24Client() {
    }

    /** Whether the player is in a state where punching is allowed at all. */
    private static boolean permitted(AbstractClientPlayer player) {
        // A set "sr_combo24" flag in the persistent data blocks punching before any other check
        // runs.
        if (player.getPersistentData().m_128471_("sr_combo24")) {
            return false;
        }
        if (!ClientPowers.suited(player) || !player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_5803_()) {
            return false;
        }
        ClientPowers.AbilityState s = ClientPowers.getAbilities(player);
        // The HEAT key only counts for the local player, since key state reflects this client's
        // input and says nothing about other players.
        boolean heat = player == Minecraft.m_91087_().f_91074_ && ClientEvents.HEAT.m_90857_();
        // Every listed ability timer must be zero and no entity may be grabbed (an id below 0
        // means none); if any other ability is busy, the punch is refused.
        return s.ultimatePhase() == 0 && s.blastTicks() == 0 && s.clapTicks() == 0
                && s.throwTicks() == 0 && s.grabbedEntityId() < 0 && s.coldTicks() == 0
                && s.superBreathTicks() == 0 && HeroInput9.phase(player) == 0 && !heat;
    }

    /** Whether the local player has enough energy; a missing or non-finite value does not block. */
    private static boolean hasEnergy(LocalPlayer player) {
        // With no "sr_energy26" entry, the energy check passes.
        if (!player.getPersistentData().m_128441_("sr_energy26")) {
            return true;
        }
        float e = player.getPersistentData().m_128457_("sr_energy26");
        // NaN or infinite values pass; otherwise at least 1 energy is needed, so 0.99 blocks and
        // 1.0 allows.
        return !Float.isFinite(e) || e >= 1f;
    }

    /**
     * The key's queued clicks are drained in both the START and the END phase, but the state
     * machine only runs in START.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ClientTickEvent e) {
        // Consume the key's queued clicks every tick; presses are counted by the input events instead.
        while (ClientEvents.PUNCH.m_90859_()) {
            drainedClicks++;
        }
        if (e.phase != TickEvent.Phase.START) {
            return;
        }
        // The count is taken and zeroed before any early return, so presses made while no player
        // exists are dropped rather than replayed later.
        int clicks = pendingPresses;
        pendingPresses = 0;
        Minecraft mc = Minecraft.m_91087_();
        // On the first tick in a new world the old poses belong to entities that are gone, so
        // everything is cleared before the new world is remembered.
        if (level != mc.f_91073_) {
            clear();
            level = mc.f_91073_;
        }
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            return;
        }
        // The player's own tick count is the clock for the hold start, jab spacing and pose
        // timing, and it stays consistent with pose.updated.
        localTick = player.f_19797_;

        // Punching is allowed only with no screen open, the game not paused and permitted()
        // passing.
        boolean allowed = mc.f_91080_ == null && !mc.m_91104_() && permitted(player);
        boolean down = allowed && ClientEvents.PUNCH.m_90857_();
        // Presses made while punching is not allowed are discarded, so they cannot fire once it
        // becomes allowed again.
        if (!allowed) {
            clicks = 0;
        }
        // A hold ends when the key is up, or when fresh clicks arrive while it is held, since that
        // means a release and press happened inside the tick. Example: held, down and clicks=1
        // gives endHold and newPress together with quickTaps 0. Not held, up and clicks=2 gives
        // two quick taps.
        boolean endHold = held && (!down || clicks > 0);
        boolean newPress = down && (!held || clicks > 0);
        // Clicks beyond the one spent on a new press become quick taps. Example: not held, down
        // and clicks=3 gives newPress and quickTaps=2.
        int quickTaps = Math.max(0, clicks - (newPress ? 1 : 0));

        // A rejected hold ends silently. An allowed one becomes a jab or a release, and a hold
        // that ends because punching became disallowed sends cancel action 3 and drops the pose.
        if (endHold) {
            if (rejected) {
                rejected = false;
            } else if (allowed) {
                int ticks = localTick - started;
                // The threshold of 5 ticks matches chargeVisible(), so a tap never shows the
                // charge bar. Held 3 ticks, the hold becomes a jab; held 12 ticks, it releases
                // with progress(12) as its power.
                if (ticks < 5) {
                    jab(player);
                } else {
                    float p = PunchCharge24.progress(ticks);
                    Punch24Net.action(1);
                    pose(player).release(localTick, p);
                    lastReleasePower = p;
                    releaseEvents++;
                }
            } else {
                Punch24Net.action(3);
                remove(player.m_19879_());
            }
            held = false;
        }

        // At most 2 quick-tap jabs fire per tick, and only with energy; the rest are lost.
        if (quickTaps > 0 && hasEnergy(player)) {
            int n = Math.min(2, quickTaps);
            for (int i = 0; i < n; i++) {
                jab(player);
            }
            quickTapJabs += n;
        }

        // A new press restarts the hold clock. Without energy the hold is marked rejected and
        // sends no action and builds no pose.
        if (newPress) {
            started = localTick;
            heartbeat = 0;
            rejected = !hasEnergy(player);
            if (!rejected) {
                Punch24Net.action(0);
                pose(player).charge(localTick, 0);
            }
        } else if (down && held && !rejected && ++heartbeat >= 10) {
            heartbeat = 0;
            Punch24Net.action(2);
        }
        // held follows the key even for a rejected hold, so the hold is still ended exactly once
        // when the key comes up.
        held = down;
        // Refreshing updated on each held tick keeps the local pose inside the 35-tick staleness
        // window checked below.
        if (down && !rejected) {
            pose(player).updated = localTick;
        }

        // Only players present in the world's player list are checked here, and each pose is
        // re-installed in case the animation data lost it before the pose ticks its sounds and
        // sparks.
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            Pose pose = POSES.get(p.m_19879_());
            if (pose == null) {
                continue;
            }
            // A pose survives only while it belongs to this player entity, the player may punch,
            // it was refreshed within 35 ticks and it is still active. Anything else is removed
            // and reset.
            if (pose.player == p && permitted(p) && p.f_19797_ - pose.updated <= 35 && pose.isActive()) {
                install(p, pose);
                pose.tick(mc.f_91073_, p);
            } else {
                remove(p.m_19879_());
            }
        }
        // Effects advance once per START tick, after the poses.
        Punch24Fx.tick();
    }

    /** Counts punch presses so that several taps within one tick are not lost. */
    @SubscribeEvent
    public static void key(InputEvent.Key e) {
        // Action 1 is the GLFW press action, so key repeats (2) and releases (0) are not counted,
        // and presses made while a screen is open are ignored.
        if (e.getAction() == 1 && Minecraft.m_91087_().f_91080_ == null
                && ClientEvents.PUNCH.isActiveAndMatches(InputConstants.m_84827_(e.getKey(), e.getScanCode()))) {
            pendingPresses++;
            keyPresses++;
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre e) {
        if (e.getAction() == 1 && Minecraft.m_91087_().f_91080_ == null
                && ClientEvents.PUNCH.isActiveAndMatches(InputConstants.Type.MOUSE.m_84895_(e.getButton()))) {
            // Mouse buttons bound to the punch key count the same way as keys.
            pendingPresses++;
            keyPresses++;
        }
    }

    private static void jab(LocalPlayer player) {
        // The side restarts at 0 after a gap of more than 20 ticks, or when the clock went
        // backwards. Jabs at ticks 100, 105 and 130 get sides 0, 1 and 0, because 130 - 105 = 25.
        if (localTick - lastJabTick > 20 || localTick < lastJabTick) {
            nextJabSide = 0;
        }
        int side = nextJabSide;
        nextJabSide ^= 1;
        lastJabTick = localTick;
        // Side 0 (main arm) is sent as action 4 and side 1 (off arm) as action 5.
        Punch24Net.action(side == 0 ? 4 : 5);
        pose(player).jab(localTick, side);
        jabEvents++;
        if (side == 0) {
            jabMainEvents++;
        } else {
            jabOffEvents++;
        }
        lastJabSide = side;
    }

    // ---------------------------------------------------------------------------------------------
    // State queries
    // ---------------------------------------------------------------------------------------------

    public static int chargeTicks() {
        // Zero when not holding or when rejected; the max guards against a start tick ahead of the
        // clock.
        return held && !rejected ? Math.max(0, localTick - started) : 0;
    }

    public static boolean charging() {
        return held && !rejected;
    }

    public static boolean chargeVisible() {
        // Matches the 5-tick jab threshold in tick(), so only holds that will release as charged
        // punches are shown.
        return charging() && chargeTicks() >= 5;
    }

    public static float chargeProgress() {
        return PunchCharge24.progress(chargeTicks());
    }

    /** 0 none, 1 charging, 2 release, 3 jab. */
    public static int poseMode(int id) {
        Pose pose = POSES.get(id);
        return pose == null ? 0 : pose.mode;
    }

    /**
     * Each pose is reset before the map is dropped, so layers still registered with the animation
     * library report inactive. The jab side history is kept.
     */
    public static void clear() {
        for (Pose pose : POSES.values()) {
            pose.reset();
        }
        POSES.clear();
        held = false;
        rejected = false;
        heartbeat = 0;
        started = 0;
        pendingPresses = 0;
        Punch24Fx.clear();
    }

    private static void remove(int id) {
        Pose pose = POSES.remove(id);
        if (pose != null) {
            pose.reset();
        }
    }

    /**
     * When no pose is mapped, a Pose already stored under KEY is reused, which avoids registering
     * a second layer. The seed is the id times 0.618 modulo 6.28: id 10 gives 6.18 and id 11 gives
     * 0.518. ground starts from the current state, so the legs do not blend in from a wrong value.
     */
    private static Pose pose(AbstractClientPlayer player) {
        Pose pose = POSES.get(player.m_19879_());
        if (pose == null) {
            IAnimation existing = PlayerAnimationAccess.getPlayerAssociatedData(player).get(KEY);
            pose = existing instanceof Pose found ? found : new Pose();
            pose.seed = player.m_19879_() * 0.618f % 6.28f;
            pose.ground = grounded(player) ? 1 : 0;
            pose.groundO = pose.ground;
            POSES.put(player.m_19879_(), pose);
        }
        install(player, pose);
        return pose;
    }

    /** On the ground and not flying, fall-flying, swimming or spin-attacking. */
    static boolean grounded(AbstractClientPlayer player) {
        return player.m_20096_() && !player.m_150110_().f_35935_ && !player.m_21255_()
                && !player.m_6067_() && !player.m_21209_();
    }

    private static void install(AbstractClientPlayer player, Pose pose) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(player);
        // The layer is added at priority 1190 only when the associated data does not already hold
        // this Pose.
        if (data.get(KEY) != pose) {
            data.set(KEY, pose);
            PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1190, pose);
        }
        // player is reassigned on every call, so a pose follows a new entity instance that reuses
        // the same id.
        pose.player = player;
    }

    public static void accept(Punch24Net.State s) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // The entity must still exist and its UUID must match, which discards states for an id
        // that now belongs to someone else.
        Entity entity = mc.f_91073_.m_6815_(s.id());
        if (!(entity instanceof AbstractClientPlayer player) || !player.m_20148_().equals(s.uuid())) {
            return;
        }
        boolean self = player == mc.f_91074_;
        // Phase 0 cancels the pose, and for the local player an ongoing hold becomes rejected.
        // Phases 1 and 2 drive only other players, because the local pose is driven by tick().
        // Phase 3 records a hit with its damage carried in the ticks field. Phase 4 is effects
        // only. Phase 5 is a jab whose side is the low bit of ticks.
        switch (s.phase()) {
            case 0 -> {
                remove(s.id());
                if (self && held) {
                    rejected = true;
                    rejectedEvents++;
                }
            }
            case 1 -> {
                if (!self && permitted(player)) {
                    // Remote charges pass the elapsed ticks, so the pose starts partway into the
                    // charge instead of at zero.
                    pose(player).charge(player.f_19797_, s.ticks());
                }
            }
            case 2 -> {
                if (!self && permitted(player)) {
                    pose(player).release(player.f_19797_, s.power());
                }
            }
            case 3 -> {
                hitEvents++;
                lastHitDamage = s.ticks();
                Punch24Fx.accept(s);
            }
            case 4 -> Punch24Fx.accept(s);
            case 5 -> {
                if (!self && permitted(player)) {
                    pose(player).jab(player.f_19797_, s.ticks() & 1);
                }
                Punch24Fx.accept(s);
            }
            default -> {
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The charge HUD
    // ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn before the charge becomes visible, without a local player, when the
        // f_92062_ option is set, or while a screen is open.
        if (!chargeVisible() || mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) {
            return;
        }
        GuiGraphics g = e.getGuiGraphics();
        float partial = e.getPartialTick();
        // Partial ticks make the bar move every frame. The alpha fades in over 3 ticks after tick
        // 5, so t=6.5 gives fade 0.5 and alpha 128.
        float t = chargeTicks() + partial;
        float p = PunchCharge24.progress(t);
        float fade = PunchCharge24.clamp01((t - 5f) / 3f);
        int a = Math.round(255 * fade);
        int w = 120;
        // A 120-pixel bar centred horizontally, 62 pixels above the bottom of the screen.
        int x = g.m_280182_() / 2 - w / 2;
        int y = g.m_280206_() - 62;
        boolean full = p >= 1f;

        // At full charge a gold halo 3 pixels wide pulses behind the bar, between 25% and 60% of
        // the current alpha.
        if (full) {
            float pulse = 0.5f + 0.5f * Mth.m_14031_(t * 0.6f);
            int glowA = Math.round(a * (0.25f + 0.35f * pulse));
            g.m_280509_(x - 3, y - 3, x + w + 3, y + 8, argb(glowA, 0xFFD34D));
        }
        // A dark frame one pixel wide, then the empty track.
        g.m_280509_(x - 1, y - 1, x + w + 1, y + 6, argb(Math.round(a * 0.75f), 0x101119));
        g.m_280509_(x, y, x + w, y + 5, argb(a, 0x2A1E22));
        // The fill is cut into 30 segments of 4 pixels, each coloured at its midpoint. At p=0.5
        // the fill is 60, segments 0 to 14 are drawn, and segment 15 starts at x+60 and stops the
        // loop; the last segment is clipped to the fill edge.
        int fill = Math.round(w * p);
        int segments = 30;
        int lastColor = 0;
        for (int i = 0; i < segments; i++) {
            int x0 = x + (i * w) / segments;
            int x1 = x + ((i + 1) * w) / segments;
            if (x0 >= x + fill) {
                break;
            }
            x1 = Math.min(x1, x + fill);
            lastColor = gradient((x0 + x1) * 0.5f - x, w);
            // a stays within 0..255 because fade is clamped, so it can be shifted into the alpha
            // byte directly.
            g.m_280509_(x0, y, x1, y + 5, (a << 24) | lastColor);
            // A faint white line on the top pixel of each drawn segment.
            g.m_280509_(x0, y, x1, y + 1, argb(Math.round(a * 0.35f), 0xFFFFFF));
        }
        // A white marker at the fill edge is drawn only while the bar is partly filled.
        if (fill > 0 && fill < w) {
            g.m_280509_(x + fill - 1, y - 1, x + fill, y + 6, argb(a, 0xFFFFFF));
        }
        // Quarter marks at 30, 60 and 90 pixels.
        for (int q = 1; q <= 3; q++) {
            int tx = x + (q * w) / 4;
            g.m_280509_(tx, y, tx + 1, y + 5, argb(Math.round(a * 0.55f), 0xFFFFFF));
        }
        // At full charge the whole bar also gets a pulsing white overlay.
        if (full) {
            float pulse = 0.5f + 0.5f * Mth.m_14031_(t * 0.6f);
            g.m_280509_(x, y, x + w, y + 5, argb(Math.round(a * (0.15f + 0.35f * pulse)), 0xFFFFFF));
        }
        // The progress and the last segment colour are kept for inspection only.
        lastHudProgress = p;
        lastHudFillColor = lastColor;
        hudFrames++;
    }

    private static int argb(int alpha, int rgb) {
        // Alpha is clamped to 0..255 and rgb masked to 24 bits, so out-of-range inputs cannot
        // spill into other channels.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    private static int gradient(float pos, int width) {
        // Blue turns to gold over the first half of the width and gold to red over the second; at
        // f=0.25 the colour is halfway from blue to gold.
        float f = pos / width;
        if (f < 0.5f) {
            return lerpColor(0x3FA9FF, 0xFFD34D, f * 2f);
        }
        return lerpColor(0xFFD34D, 0xFF4A2A, (f - 0.5f) * 2f);
    }

    private static int lerpColor(int from, int to, float t) {
        // Each 8-bit channel is interpolated and rounded separately, then repacked without alpha.
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    // ---------------------------------------------------------------------------------------------
    // First person: the arm follows the pose state, and the fist gets its glow
    // ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void hand(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Only a present, visible local player whose event item stack passes the m_41619_ check
        // gets the custom arm.
        if (player == null || player.m_20145_() || !e.getItemStack().m_41619_()) {
            return;
        }
        Pose pose = POSES.get(player.m_19879_());
        // Without an active pose the event is left alone and the normal hand renders.
        if (pose == null || !pose.isActive()) {
            return;
        }
        float partial = e.getPartialTick();
        pose.compute(partial);
        boolean main = e.getHand() == InteractionHand.MAIN_HAND;
        // The main arm always shows. The off arm shows as far as guard, off-side jab or 80% of the
        // charge weight call for it, and below 0.01 the normal rendering is kept.
        float show = main ? 1f : pose.offArmVisibility();
        if (show <= 0.01f) {
            return;
        }
        // Cancelling stops the normal hand from drawing over the custom one.
        e.setCanceled(true);
        // The off arm is the side opposite the main arm.
        HumanoidArm arm = main ? player.m_5737_() : player.m_5737_().m_20828_();
        PoseStack ps = e.getPoseStack();
        ps.m_85836_();
        // As the off arm's visibility rises it slides up into view: show 1 gives equip 0, fully
        // raised, and show 0 gives equip 1, lowered.
        float equip = main ? e.getEquipProgress() : 1f - PunchCharge24.smooth(show);
        // The normal swing is dropped during any strike so it does not fight the jab or punch
        // offsets.
        float swing = main && !pose.anyStrike() ? e.getSwingProgress() : 0f;
        renderArm(ps, e.getMultiBufferSource(), e.getPackedLight(), equip, swing, arm, player, pose, main);
        ps.m_85849_();
        firstPersonFrames++;
    }

    private static void renderArm(PoseStack ps, MultiBufferSource buffers, int light, float equip, float swing,
                                  HumanoidArm arm, AbstractClientPlayer player, Pose pose, boolean main) {
        // s mirrors every sideways offset and rotation for a left arm.
        float s = arm == HumanoidArm.RIGHT ? 1f : -1f;
        float tx = 0f;
        float ty = 0f;
        float tz = 0f;
        float rx = 0f;
        float rz = 0f;
        // Reads the values compute() just produced for this partial tick.
        float t = pose.now;
        float wC = pose.wCharge;
        float d = pose.depth;
        if (main) {
            // pulled back and down while charging, deeper as the charge fills
            tx += s * (0.06f + 0.10f * d) * wC;
            ty -= (0.08f + 0.14f * d) * wC;
            tz += (0.16f + 0.30f * d) * wC;
            rz += s * (10f + 12f * d) * wC;
            rx += (8f + 14f * d) * wC;
            // The tremor only runs while actually charging, not during the fade after it.
            float amp = pose.tremble * 0.35f * (pose.charging ? 1f : 0f);
            tx += amp * Mth.m_14031_(t * 2.9f + pose.seed);
            ty += amp * 0.8f * Mth.m_14089_(t * 3.7f + pose.seed);
            // The thrust goes forward (negative z) and deepens with power: at full weight and
            // power 1, tz moves by -0.85.
            float wP = pose.wPunch;
            tx -= s * 0.20f * wP;
            ty += 0.06f * wP;
            tz -= (0.55f + 0.30f * pose.power) * wP;
            rx -= 12f * wP;
        } else {
            // The off arm only lifts slightly while the charge is held.
            ty += 0.04f * wC;
            tz += 0.04f * wC;
        }
        // Guard raises both arms and tilts them inward; the jab thrusts the jabbing arm 0.62
        // forward.
        float wG = pose.wGuard;
        ty += 0.10f * wG;
        tz += 0.05f * wG;
        rz -= s * 6f * wG;
        float wJ = pose.jabWeight(main ? 0 : 1);
        tx -= s * 0.16f * wJ;
        ty += 0.07f * wJ;
        tz -= 0.62f * wJ;
        // The pose offsets are applied before the normal placement, so they act in view space.
        ps.m_252880_(tx, ty, tz);
        // vanilla first-person arm placement with swing and equip progress
        float f1 = Mth.m_14116_(swing);
        float f2 = -0.3f * Mth.m_14031_(f1 * 3.1415927f);
        float f3 = 0.4f * Mth.m_14031_(f1 * 6.2831855f);
        float f4 = -0.4f * Mth.m_14031_(swing * 3.1415927f);
        ps.m_252880_(s * (f2 + 0.64000005f), f3 - 0.6f + equip * -0.6f, f4 - 0.71999997f);
        // The pose rotations sit between the placement translation and the 45-degree yaw, so they
        // turn the arm around its placed origin.
        if (rx != 0f) {
            ps.m_252781_(Axis.f_252529_.m_252977_(rx));
        }
        if (rz != 0f) {
            ps.m_252781_(Axis.f_252403_.m_252977_(rz));
        }
        ps.m_252781_(Axis.f_252436_.m_252977_(s * 45f));
        float f5 = Mth.m_14031_(swing * swing * 3.1415927f);
        float f6 = Mth.m_14031_(f1 * 3.1415927f);
        ps.m_252781_(Axis.f_252436_.m_252977_(s * f6 * 70f));
        ps.m_252781_(Axis.f_252403_.m_252977_(s * f5 * -20f));
        // The arm is drawn with the player's own skin.
        RenderSystem.setShaderTexture(0, player.m_108560_());
        ps.m_252880_(s * -1f, 3.6f, 3.5f);
        ps.m_252781_(Axis.f_252403_.m_252977_(s * 120f));
        ps.m_252781_(Axis.f_252529_.m_252977_(200f));
        ps.m_252781_(Axis.f_252436_.m_252977_(s * -135f));
        ps.m_252880_(s * 5.6f, 0f, 0f);
        // The player's renderer draws the bare right or left arm with the stack as posed here.
        PlayerRenderer renderer = (PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(player);
        if (arm == HumanoidArm.RIGHT) {
            renderer.m_117770_(ps, buffers, light, player);
        } else {
            renderer.m_117813_(ps, buffers, light, player);
        }
        // glow at the fist, placed in hand space and drawn as a camera-facing quad
        float glow = main ? pose.glowMain() : pose.glowOff();
        if (glow > 0.01f) {
            // A fixed point near the fist in the arm's model space is moved by the current matrix
            // into view space. The glow therefore uses the identity matrix and plain x and y axes,
            // with a size from 0.06 to 0.16 as the glow rises.
            FIST.set(-0.375f * s, 0.72f, 0f);
            ps.m_85850_().m_252922_().transformPosition(FIST);
            VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
            Punch24Fx.glow(out, Punch24Fx.IDENTITY, FIST.x, FIST.y, FIST.z,
                    1f, 0f, 0f, 0f, 1f, 0f, 0.06f + 0.10f * glow, glow, pose.warmth());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Third person: stash the fist position and glow for the world renderer
    // ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void renderPlayer(RenderPlayerEvent.Post e) {
        // Runs after each player model is drawn, and only for players with an active pose.
        if (!(e.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }
        Pose pose = POSES.get(player.m_19879_());
        if (pose == null || !pose.isActive()) {
            return;
        }
        float partial = e.getPartialTick();
        pose.compute(partial);
        // The off-arm glow is used only during the short off-side jab window; otherwise the main
        // arm is used.
        int side = pose.glowSide();
        float glow = side == 0 ? pose.glowMain() : pose.glowOff();
        if (glow <= 0.01f) {
            return;
        }
        // side 0 is the main arm, so the model arm depends on handedness
        boolean rightArm = (player.m_5737_() == HumanoidArm.RIGHT) == (side == 0);
        PlayerModel<AbstractClientPlayer> model = e.getRenderer().m_7200_();
        ModelPart part = rightArm ? model.f_102811_ : model.f_102812_;
        // The body yaw is interpolated the same way the model is, so the fist follows the drawn
        // body.
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        Matrix4f m = FIST_MATRIX.identity();
        // Rebuilds the model chain: body yaw, the body pose pivoting 0.7 above its origin, the
        // renderer's flip and 0.9375 scale with its -1.501 offset, then the arm pivot in model
        // units of 1/16.
        m.rotateY((float) Math.toRadians(180f - bodyYaw));
        m.translate(pose.outBodyPosX, pose.outBodyPosY + 0.7f, pose.outBodyPosZ);
        m.rotateZ(pose.outBodyRotZ).rotateY(pose.outBodyRotY).rotateX(pose.outBodyRotX);
        m.translate(0f, -0.7f, 0f);
        m.scale(-0.9375f, -0.9375f, 0.9375f);
        m.translate(0f, -1.501f, 0f);
        m.translate(part.f_104200_ / 16f, part.f_104201_ / 16f, part.f_104202_ / 16f);
        m.rotateZYX(part.f_104205_, part.f_104204_, part.f_104203_);
        float bend = Math.abs(rightArm ? pose.outBendRight : pose.outBendLeft);
        float cx = rightArm ? -1f : 1f;
        // The fist point slides along the bent forearm: bend 0 gives y 8.5/16 and z 0, and bend
        // pi/2 gives y 4/16 and z -4.5/16.
        FIST.set(cx / 16f, (4f + 4.5f * Mth.m_14089_(bend)) / 16f, (-4.5f * Mth.m_14031_(bend)) / 16f);
        m.transformPosition(FIST);
        // When m_6047_ is true the fist is lowered by 0.125.
        double crouch = player.m_6047_() ? -0.125 : 0;
        // The world position is the interpolated entity position plus the model-space offset.
        pose.fistX = Mth.m_14139_(partial, player.f_19854_, player.m_20185_()) + FIST.x;
        pose.fistY = Mth.m_14139_(partial, player.f_19855_, player.m_20186_()) + crouch + FIST.y;
        pose.fistZ = Mth.m_14139_(partial, player.f_19856_, player.m_20189_()) + FIST.z;
        pose.fistGlow = glow;
        // The frame stamp limits renderGlows to glows from this frame, and fistTick lets tick()
        // place sparks only at a recent position.
        pose.fistFrame = Punch24Fx.frame;
        pose.fistTick = player.f_19797_;
    }

    /** Whether any pose stashed a visible fist glow in the given frame. */
    static boolean anyGlow(long frame) {
        // Only poses stamped with the given frame and a glow above 0.01 count.
        for (Pose pose : POSES.values()) {
            if (pose.fistFrame == frame && pose.fistGlow > 0.01f) {
                return true;
            }
        }
        return false;
    }

    /** Draws the fist glows stashed in the given frame, relative to the camera. */
    static void renderGlows(VertexConsumer out, Matrix4f m, long frame, Vec3 cam, Vector3f left, Vector3f up) {
        for (Pose pose : POSES.values()) {
            if (pose.fistFrame != frame || pose.fistGlow <= 0.01f) {
                continue;
            }
            float g = pose.fistGlow;
            // Positions are made camera-relative and the quad faces the camera through the given
            // left and up axes, with a size from 0.12 to 0.42.
            Punch24Fx.glow(out, m, (float) (pose.fistX - cam.f_82479_), (float) (pose.fistY - cam.f_82480_),
                    (float) (pose.fistZ - cam.f_82481_), left.x(), left.y(), left.z(), up.x(), up.y(), up.z(),
                    0.12f + 0.30f * g, g, pose.warmth());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The pose: charge, guard, jab and punch layers blended over the body, plus the legs
    // ---------------------------------------------------------------------------------------------

    public static final class Pose implements IAnimation {
        /**
         * A per-player animation layer whose timing fields are ticks of that player's clock;
         * compute() turns them into weights that get3DTransform, the renderers and the glows all
         * read.
         */
        final PunchLegs24 legs = new PunchLegs24();
        AbstractClientPlayer player;

        /**
         * mode follows poseMode(): 0 none, 1 charging, 2 release, 3 jab; 0 makes isActive false.
         */
        int mode;
        /**
         * Tick of the last refresh, checked against a 35-tick limit in Punch24Client.tick.
         */
        int updated;
        float seed;

        boolean charging;
        int chargeStart;
        /**
         * Timestamps start at -1000 so their ages fall outside every curve and weigh zero.
         */
        int chargeEnd = -1000;
        /**
         * Charge weight and depth frozen at the charge's end, faded out over chargeFade ticks.
         */
        float chargeEndWeight;
        float chargeEndDepth;
        float chargeFade = 2.5f;
        int released = -1000;
        float power;
        int jabTick = -1000;
        int jabSide;
        int prevJabTick = -1000;
        int prevJabSide;
        /**
         * First jab of a run; guard ramps up from here.
         */
        int rushStart = -1000;
        /**
         * ground eases toward 1 on the ground and 0 otherwise; groundO keeps the previous tick's
         * value for interpolation.
         */
        float ground = 1f;
        float groundO = 1f;
        boolean fullSoundPlayed;

        float bounceDip;
        float bounceShift;

        float now;
        /**
         * Cache keys, so repeated compute() calls for the same tick and partial return at once.
         */
        float lastPartial = -1f;
        int lastTick = Integer.MIN_VALUE;
        /**
         * Layer weights and shaping values produced by compute().
         */
        float wCharge;
        float depth;
        float progress;
        float tremble;
        float wPunch;
        float follow;
        float punchAge;
        float wGuard;
        float wJab;
        float wJabPrev;
        float gNow = 1f;
        float contactLift;
        float bodyDeltaX;
        float bodyDeltaY;

        /**
         * Final body and arm-bend values recorded by get3DTransform for renderPlayer's fist math.
         */
        float outBodyPosX;
        float outBodyPosY;
        float outBodyPosZ;
        float outBodyRotX;
        float outBodyRotY;
        float outBodyRotZ;
        float outBendRight;
        float outBendLeft;

        /**
         * World-space fist position and glow stashed by renderPlayer for renderGlows and the
         * sparks.
         */
        double fistX;
        double fistY;
        double fistZ;
        float fistGlow;
        long fistFrame = -1L;
        int fistTick;

        /**
         * Clears only what makes the pose inactive and stops its glow; power, rushStart, depth and
         * seed stay as they were.
         */
        void reset() {
            mode = 0;
            charging = false;
            released = -1000;
            jabTick = -1000;
            prevJabTick = -1000;
            chargeEnd = -1000;
            fistGlow = 0f;
            bounceDip = 0f;
            bounceShift = 0f;
        }

        /**
         * The first call backdates chargeStart by the elapsed ticks: ticks=12 at tick 200 gives
         * 188. Later calls with ticks above 0 resync the start, and 0 keeps the running start.
         */
        void charge(int tick, int ticks) {
            if (!charging) {
                charging = true;
                chargeStart = tick - ticks;
                fullSoundPlayed = false;
                bounceDip = 0f;
                bounceShift = 0f;
            } else if (ticks > 0) {
                chargeStart = tick - ticks;
            }
            mode = 1;
            updated = tick;
        }

        /**
         * The weight and depth are snapshotted at partial 0 so the fade starts from the current
         * level and not from a jump; releases fade over 2.5 ticks and jabs over 1.2.
         */
        private void endCharge(int tick, float fade) {
            if (charging) {
                compute(0f);
                chargeEndWeight = wCharge;
                chargeEndDepth = depth;
                chargeEnd = tick;
                chargeFade = fade;
            }
            charging = false;
        }

        /**
         * Invalidating lastTick forces the next compute() to recalculate even on the same tick and
         * partial. At power 1 the sound plays at volume 0.9 and pitch 0.55.
         */
        void release(int tick, float power) {
            endCharge(tick, 2.5f);
            mode = 2;
            released = tick;
            this.power = PunchCharge24.clamp01(power);
            updated = tick;
            lastTick = Integer.MIN_VALUE;
            if (player != null && player.m_9236_() != null) {
                player.m_9236_().m_7785_(player.m_20185_(), player.m_20188_(), player.m_20189_(),
                        SoundEvents.f_12317_, SoundSource.PLAYERS,
                        0.5f + 0.4f * this.power, 0.75f - 0.2f * this.power, false);
            }
        }

        void jab(int tick, int side) {
            endCharge(tick, 1.2f);
            // A gap of more than 16 ticks starts a new run, which restarts the guard ramp.
            if (tick - jabTick > 16) {
                rushStart = tick;
            }
            // The previous jab is kept so its 6-tick curve can overlap the new one.
            prevJabTick = jabTick;
            prevJabSide = jabSide;
            jabTick = tick;
            jabSide = side;
            mode = 3;
            updated = tick;
            lastTick = Integer.MIN_VALUE;
        }

        void tick(ClientLevel level, AbstractClientPlayer p) {
            groundO = ground;
            // ground moves 35% of the way each tick: from 0, it reaches 0.35 and then 0.5775.
            ground += ((grounded(p) ? 1f : 0f) - ground) * 0.35f;
            if (!charging) {
                return;
            }
            int tc = p.f_19797_ - chargeStart;
            float pr = PunchCharge24.progress(tc);
            // One sound at tick 5 of the charge, then every 8 ticks (13, 21 and so on) while not
            // full, and a paired sound once when full.
            if (tc == 5) {
                level.m_7785_(p.m_20185_(), p.m_20188_(), p.m_20189_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.35f, 1.4f, false);
                chargeSounds++;
            } else if (tc > 5 && (tc - 5) % 8 == 0 && pr < 1f) {
                level.m_7785_(p.m_20185_(), p.m_20188_(), p.m_20189_(), SoundEvents.f_11737_, SoundSource.PLAYERS,
                        0.25f + 0.35f * pr, 0.7f + 0.9f * pr, false);
                chargeSounds++;
            }
            if (pr >= 1f && !fullSoundPlayed) {
                fullSoundPlayed = true;
                level.m_7785_(p.m_20185_(), p.m_20188_(), p.m_20189_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1f, 1.6f, false);
                level.m_7785_(p.m_20185_(), p.m_20188_(), p.m_20189_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.5f, 2f, false);
                chargeSounds += 2;
            }
            // sparks around the stashed fist position while it is recent, more as the charge fills
            if (tc >= 5 && p.f_19797_ - fistTick <= 2 && fistFrame >= 0L && level.f_46441_.m_188501_() < 0.15f + pr * pr) {
                int n = pr >= 1f ? 3 : 1;
                for (int i = 0; i < n; i++) {
                    level.m_7106_(ParticleTypes.f_175830_,
                            fistX + level.f_46441_.m_188583_() * 0.12, fistY + level.f_46441_.m_188583_() * 0.12,
                            fistZ + level.f_46441_.m_188583_() * 0.12,
                            level.f_46441_.m_188583_() * 0.05, level.f_46441_.m_188583_() * 0.05,
                            level.f_46441_.m_188583_() * 0.05);
                }
            }
        }

        @Override
        public boolean isActive() {
            // Stays active while charging, 15 ticks after a release, 22 after a jab (guard
            // included) and 4 after a charge ends.
            if (player == null || mode == 0) {
                return false;
            }
            int t = player.f_19797_;
            return charging
                    || t - released < 15
                    || t - jabTick < 22
                    || t - chargeEnd < 4;
        }

        boolean anyStrike() {
            return wPunch > 0f || wJab > 0f || wJabPrev > 0f;
        }

        @Override
        public void setupAnim(float partial) {
            // only computes while active; otherwise the pose is left untouched
            if (isActive()) {
                compute(partial);
            }
        }

        void compute(float partial) {
            if (player == null) {
                return;
            }
            int tick = player.f_19797_;
            // Calls with the same tick and partial reuse the previous results.
            if (tick == lastTick && partial == lastPartial) {
                return;
            }
            lastTick = tick;
            lastPartial = partial;
            float t = tick + partial;
            now = t;
            if (charging) {
                float tc = t - chargeStart;
                // The weight rises over the first 5 ticks. Depth eases toward 1 as 1-(1-p)²: p=0.5
                // gives 0.75.
                wCharge = PunchCharge24.smooth(tc / 5f);
                progress = PunchCharge24.progress(tc);
                float q = 1f - progress;
                depth = 1f - q * q;
                // tremor grows with the charge and pulses once it is full
                float pulse = progress >= 1f ? 0.025f * (0.5f + 0.5f * Mth.m_14031_(t * 1.9f)) : 0f;
                // The tremor grows from 0.012 to 0.057 with progress squared, plus a pulse of up
                // to 0.025 once full.
                tremble = 0.012f + 0.045f * progress * progress + pulse;
            } else {
                float r = t - chargeEnd;
                // After a charge ends the frozen weight fades to 0 over chargeFade ticks, and
                // depth holds its last value.
                wCharge = r < chargeFade ? chargeEndWeight * (1f - PunchCharge24.smooth(r / chargeFade)) : 0f;
                depth = chargeEndDepth;
                tremble = 0f;
            }
            float r = t - released;
            punchAge = r;
            // The punch weight peaks within 2.5 ticks and fades between ticks 7 and 15;
            // follow-through rises between ticks 2.5 and 6.
            if (r >= 0f && r < 15f) {
                wPunch = PunchCharge24.easeOut(r / 2.5f)
                        * (1f - PunchCharge24.smooth((r - 7f) / 8f));
                follow = PunchCharge24.smooth((r - 2.5f) / 3.5f);
            } else {
                wPunch = 0f;
                follow = 0f;
            }
            wJab = jabCurve(t - jabTick);
            wJabPrev = jabCurve(t - prevJabTick);
            float sinceJab = t - jabTick;
            // Guard rises over 1.5 ticks from the run's first jab and falls between 12 and 20
            // ticks after the latest one.
            if (sinceJab >= 0f && sinceJab < 22f) {
                wGuard = PunchCharge24.smooth((t - rushStart) / 1.5f)
                        * (1f - PunchCharge24.smooth((sinceJab - 12f) / 8f));
            } else {
                wGuard = 0f;
            }
            gNow = PunchCharge24.lerp(groundO, ground, partial);
            // bouncing stance while charging
            if (charging) {
                float tc = t - chargeStart;
                float amp = PunchLegs24.bounceAmp(tc, progress);
                float ph = PunchLegs24.bouncePhase(tc) + seed;
                bounceDip = amp * (0.5f - 0.5f * Mth.m_14089_(ph));
                bounceShift = amp * Mth.m_14031_(0.5f * ph);
                lastBounce = bounceDip * 0.018f;
            }
            boolean left = player.m_5737_() == HumanoidArm.LEFT;
            // Legs get every layer weight and age plus the walk values, and compute their layer
            // weights from them.
            legs.update(left, wCharge, depth, bounceDip, bounceShift, wGuard, wJabPrev, t - prevJabTick,
                    prevJabSide, wJab, t - jabTick, jabSide, wPunch, r, power,
                    player.f_267362_.m_267711_(partial), player.f_267362_.m_267590_(partial));
            contactLift = contact();
            // A finished charge fade drops mode to 0, which ends isActive when nothing else is
            // running.
            if (!charging && mode == 1 && wCharge <= 0f) {
                mode = 0;
            }
        }

        // body lift from the weighted lean and drop of the active leg layers
        private float contact() {
            // No lift in the air or when m_6047_ is true.
            if (gNow < 0.01f || player.m_6047_()) {
                return 0f;
            }
            float lean = 0f;
            float drop = 0f;
            // Leg layers 0 to 4 map to pose layers 0, 1, 2, 2 and 3, so both jab layers use the
            // jab target. Each active one pulls lean (body pitch) and drop (body height) toward
            // its target by its weight, in order.
            for (int k = 0; k < 5; k++) {
                float w = legs.weight[k];
                if (w > 0.001f) {
                    int layer = k == 4 ? 3 : Math.min(k, 2);
                    if (target("body", TransformType.ROTATION, false, layer)) {
                        lean += (TARGET[0] - lean) * w;
                    }
                    if (target("body", TransformType.POSITION, false, layer)) {
                        drop += (TARGET[1] - drop) * w;
                    }
                }
            }
            return legs.contactLift(lean, drop);
        }

        private static float jabCurve(float r) {
            // A jab lasts 6 ticks: it rises within 1.5 and fades between 2.5 and 6.
            if (r < 0f || r >= 6f) {
                return 0f;
            }
            return PunchCharge24.easeOut(r / 1.5f)
                    * (1f - PunchCharge24.smooth((r - 2.5f) / 3.5f));
        }

        float jabWeight(int side) {
            // The stronger of the current and previous jab counts for a side, so alternating jabs
            // overlap smoothly.
            float w = 0f;
            if (jabSide == side) {
                w = Math.max(w, wJab);
            }
            if (prevJabSide == side) {
                w = Math.max(w, wJabPrev);
            }
            return w;
        }

        float offArmVisibility() {
            return Math.max(Math.max(wGuard, jabWeight(1)), 0.8f * wCharge);
        }

        float glowMain() {
            float g = 0f;
            if (charging) {
                // The charge glow runs from 25% to 100% of the weight with progress, pulsing
                // between 0.7 and 1.0 times once full. After a release it fades over 4 ticks from
                // 0.4+0.6×power.
                g = wCharge * (0.25f + 0.75f * progress);
                if (progress >= 1f) {
                    g *= 0.85f + 0.15f * Mth.m_14031_(now * 1.9f);
                }
            } else if (punchAge >= 0f && punchAge < 4f) {
                g = (0.4f + 0.6f * power) * (1f - punchAge / 4f);
            }
            if (jabSide == 0) {
                g = Math.max(g, jabGlow(now - jabTick));
            }
            return g;
        }

        float glowOff() {
            return jabSide == 1 ? jabGlow(now - jabTick) : 0f;
        }

        private static float jabGlow(float r) {
            // Jab glow is 0.5 at impact and falls to 0 over 3 ticks.
            return r >= 0f && r < 3f ? 0.5f * (1f - r / 3f) : 0f;
        }

        int glowSide() {
            // The off arm is chosen only in the 3 ticks after an off-side jab and never while
            // charging.
            return !charging && jabSide == 1 && now - jabTick < 3f && now - jabTick >= 0f ? 1 : 0;
        }

        float warmth() {
            // While charging the glow warms with progress; afterwards with the release power.
            return charging ? progress : power;
        }

        /** Charge pose: arm cocked back, off arm forward, body turned; deeper as the charge fills. */
        private boolean chargeTarget(String bone, TransformType type) {
            // Values are for a right-handed player and get mirrored in target(); depth 0 gives the
            // first value of each mix and depth 1 the second.
            float d = depth;
            switch (type) {
                case ROTATION:
                    return switch (bone) {
                        case "rightArm" -> set(mix(0.75f, 1.15f, d), mix(-0.4f, -0.55f, d), mix(0.3f, 0.48f, d));
                        case "leftArm" -> set(mix(-0.85f, -1.1f, d), mix(0.3f, 0.45f, d), mix(-0.05f, 0.05f, d));
                        case "body" -> set(mix(0.04f, 0.1f, d), mix(-0.28f, -0.5f, d), 0f);
                        default -> false;
                    };
                case POSITION:
                    return switch (bone) {
                        case "rightArm" -> set(-5f + 0.3f * d, 2f + 0.6f * d, 1.2f * d);
                        // The body sinks with depth and bounce, and shifts forward while grounded.
                        case "body" -> set(0f, -PunchLegs24.chargeDrop(d) - 0.018f * bounceDip,
                                0.05f * d - 0.012f * bounceShift * gNow);
                        default -> false;
                    };
                case BEND:
                    return switch (bone) {
                        case "rightArm" -> set(0f, -mix(1.15f, 1.75f, d), 0f);
                        case "leftArm" -> set(0f, -mix(0.9f, 1.25f, d), 0f);
                        case "body" -> set(0f, 0.06f * d, 0f);
                        default -> false;
                    };
                default:
                    return false;
            }
        }

        /** Guard pose held between jabs: both hands raised and bent. */
        private static boolean guardTarget(String bone, TransformType type) {
            return switch (type) {
                case ROTATION -> switch (bone) {
                    case "rightArm" -> set(-0.95f, -0.38f, 0.05f);
                    case "leftArm" -> set(-1.05f, 0.4f, -0.05f);
                    case "body" -> set(0.02f, -0.1f, 0f);
                    default -> false;
                };
                // Guard holds the body at the origin, which pulls it back from other layers'
                // offsets in proportion to the guard weight.
                case POSITION -> bone.equals("body") && set(0f, 0f, 0f);
                case BEND -> switch (bone) {
                    case "rightArm" -> set(0f, -1.4f, 0f);
                    case "leftArm" -> set(0f, -1.35f, 0f);
                    default -> false;
                };
                default -> false;
            };
        }

        /** Jab pose: striking arm straight forward, the other kept in guard. */
        private static boolean jabTarget(String bone, TransformType type) {
            return switch (type) {
                case ROTATION -> switch (bone) {
                    case "rightArm" -> set(-1.58f, 0.18f, 0f);
                    case "leftArm" -> set(-1.0f, 0.4f, 0f);
                    case "body" -> set(-0.08f, 0.22f, 0f);
                    default -> false;
                };
                case POSITION -> switch (bone) {
                    case "rightArm" -> set(-5f, 2f, -1.3f);
                    case "body" -> set(0f, -0.03f, -0.1f);
                    default -> false;
                };
                case BEND -> switch (bone) {
                    case "rightArm" -> set(0f, -0.08f, 0f);
                    case "leftArm" -> set(0f, -1.35f, 0f);
                    default -> false;
                };
                default -> false;
            };
        }

        /** Released punch: arm thrown forward with the body lunging, reach scaled by power. */
        private boolean punchTarget(String bone, TransformType type) {
            float f = follow;
            float p = power;
            float r = punchAge;
            return switch (type) {
                case ROTATION -> switch (bone) {
                    case "rightArm" -> {
                        // small damped wobble of the arm just after the punch lands
                        float recoil = r > 2.5f && r < 6.0f ? 0.05f * p * (1f - (r - 2.5f) / 3.5f) * Mth.m_14031_(r * 9f) : 0f;
                        yield set(-1.62f - 0.12f * f + recoil, 0.25f, -0.05f);
                    }
                    case "leftArm" -> set(0.45f, 0.1f, -0.15f);
                    case "body" -> set(-0.2f - 0.04f * f, 0.36f + 0.06f * f, 0f);
                    default -> false;
                };
                case POSITION -> switch (bone) {
                    case "rightArm" -> set(-5f, 2f, -1.5f - 1.5f * p);
                    case "body" -> set(0f, -PunchLegs24.punchDrop(p), -(0.15f + 0.3f * p));
                    default -> false;
                };
                case BEND -> switch (bone) {
                    case "rightArm" -> set(0f, -0.05f, 0f);
                    case "leftArm" -> set(0f, -1.2f, 0f);
                    case "body" -> set(0f, 0.12f, 0f);
                    default -> false;
                };
                default -> false;
            };
        }

        /**
         * Returning true lets each switch arm record a target and report success in one
         * expression.
         */
        private static boolean set(float x, float y, float z) {
            TARGET[0] = x;
            TARGET[1] = y;
            TARGET[2] = z;
            return true;
        }

        private static float mix(float from, float to, float t) {
            return from + (to - from) * t;
        }

        /** Blends the active layers onto the incoming bone transform; legs are handled separately. */
        @Override
        public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f previous) {
            // Inactive poses hand back the incoming transform unchanged.
            if (!isActive()) {
                return previous;
            }
            compute(partial);
            // Leg positions are never changed; leg rotation and bend come from PunchLegs24.
            if (bone.equals("rightLeg") || bone.equals("leftLeg")) {
                return type == TransformType.POSITION ? previous
                        : leg(bone.equals("rightLeg") ? 0 : 1, type, previous);
            }
            boolean left = player.m_5737_() == HumanoidArm.LEFT;
            float g = gNow;
            VALUE[0] = previous.getX();
            VALUE[1] = previous.getY();
            VALUE[2] = previous.getZ();
            boolean touched = false;
            // Layers apply in the order charge, guard, previous jab, jab, punch, each moving VALUE
            // toward its target, so later layers win at equal weight. A jab is mirrored when
            // exactly one of left-handedness and an off-side jab holds, since == binds before ^.
            if (wCharge > 0f && target(bone, type, left, 0)) {
                touched |= blend(bone, type, previous, wCharge, g);
            }
            if (wGuard > 0f && target(bone, type, left, 1)) {
                touched |= blend(bone, type, previous, wGuard, g);
            }
            if (wJabPrev > 0f && target(bone, type, left ^ prevJabSide == 1, 2)) {
                touched |= blend(bone, type, previous, wJabPrev, g);
            }
            if (wJab > 0f && target(bone, type, left ^ jabSide == 1, 2)) {
                touched |= blend(bone, type, previous, wJab, g);
            }
            if (wPunch > 0f && target(bone, type, left, 3)) {
                touched |= blend(bone, type, previous, wPunch, g);
            }
            float x = VALUE[0];
            float y = VALUE[1];
            float z = VALUE[2];
            // The tremor is added after blending, on the striking arm's rotation, the other arm
            // and the body, mirrored for left-handed players.
            if (charging && wCharge > 0f) {
                float a = tremble * wCharge;
                float t = now;
                String b = left ? swap(bone) : bone;
                float m = left ? -1f : 1f;
                if (type == TransformType.ROTATION && b.equals("rightArm")) {
                    x += a * Mth.m_14031_(t * 2.9f + seed);
                    z += m * a * 0.7f * Mth.m_14089_(t * 3.7f + seed);
                    touched = true;
                } else if (type == TransformType.ROTATION && b.equals("leftArm")) {
                    x += a * 0.5f * Mth.m_14031_(t * 3.3f + seed);
                    touched = true;
                } else if (type == TransformType.POSITION && b.equals("body")) {
                    x += m * a * 0.12f * Mth.m_14031_(t * 4.3f);
                    touched = true;
                } else if (type == TransformType.ROTATION && b.equals("body")) {
                    z += m * a * 0.3f * Mth.m_14031_(t * 5.1f);
                    touched = true;
                }
            }
            // The lift is added only when a layer actually moved the body, scaled by the ground
            // factor.
            if (type == TransformType.POSITION && bone.equals("body") && touched) {
                // raise the body so the feet stay on the ground, scaled by how grounded the player is
                float lift = contactLift * g;
                y += lift;
                lastContactLift = lift;
                lastDropScale = legs.dropScale();
                if (lift > 0.005859375f) {
                    contactLiftFrames++;
                    if (legs.walk >= 0.1f) {
                        walkContactFrames++;
                    }
                }
            }
            // The body's rotation change is remembered so the head, asked for later, turns with
            // 85% of it.
            if (type == TransformType.ROTATION && bone.equals("body")) {
                bodyDeltaX = x - previous.getX();
                bodyDeltaY = y - previous.getY();
                outBodyRotX = x;
                outBodyRotY = y;
                outBodyRotZ = z;
            } else if (type == TransformType.POSITION && bone.equals("body")) {
                outBodyPosX = x;
                outBodyPosY = y;
                outBodyPosZ = z;
            } else if (type == TransformType.BEND && bone.equals("rightArm")) {
                outBendRight = y;
            } else if (type == TransformType.BEND && bone.equals("leftArm")) {
                outBendLeft = y;
            } else if (type == TransformType.ROTATION && bone.equals("head")) {
                x += 0.85f * bodyDeltaX;
                y += 0.85f * bodyDeltaY;
                touched = true;
            }
            // An untouched bone returns the incoming instance rather than a copy.
            if (!touched) {
                return previous;
            }
            poseFrames++;
            return new Vec3f(x, y, z);
        }

        private Vec3f leg(int i, TransformType type, Vec3f previous) {
            float g = gNow;
            VALUE[0] = previous.getX();
            VALUE[1] = previous.getY();
            VALUE[2] = previous.getZ();
            if (type == TransformType.ROTATION) {
                // Returning previous when PunchLegs24 makes no change leaves the leg to other
                // layers.
                if (!legs.rotation(i, g, VALUE)) {
                    return previous;
                }
                // The step and stance counters are kept on the right leg only, so each frame is
                // counted once.
                if (i == 0) {
                    lastLegPitchR = VALUE[0];
                    float[] w = legs.weight;
                    if (legs.stepWeight() * g >= 0.05f) {
                        stepFrames++;
                    }
                    if (w[4] * g >= 0.05f) {
                        driveStepFrames++;
                    }
                    if (charging && w[0] * g >= 0.05f) {
                        chargeStanceFrames++;
                    }
                    if (legs.walk >= 0.1f) {
                        walkBlendFrames++;
                    }
                    lastWalkBlend = legs.walk;
                } else {
                    lastLegPitchL = VALUE[0];
                }
            } else if (type == TransformType.BEND) {
                if (!legs.bend(i, g, VALUE)) {
                    return previous;
                }
                // A negative flex is treated as a knee bending backwards and clamps the bend to 0.
                if (PunchLegs24.flex(VALUE[0], VALUE[1]) < -0.001f) {
                    kneeHyperextendFrames++;
                    VALUE[1] = 0f;
                }
                if (i == 0) {
                    lastKneeBendR = VALUE[1];
                } else {
                    lastKneeBendL = VALUE[1];
                }
            } else {
                return previous;
            }
            poseFrames++;
            return new Vec3f(VALUE[0], VALUE[1], VALUE[2]);
        }

        /**
         * Blends TARGET into VALUE with weight w. The body mixes absolute and additive
         * blending by the ground factor g; arm positions are taken relative to the previous value.
         */
        private static boolean blend(String bone, TransformType type, Vec3f previous, float w, float g) {
            // Body blending weighs absolute and additive results by g. With VALUE 0.2, TARGET 0.3
            // and w 0.5, absolute gives 0.25 and additive 0.35, so g=0.5 gives 0.30. The height
            // target is scaled by g first, so drops vanish in the air.
            if (bone.equals("body")) {
                if (type == TransformType.POSITION) {
                    TARGET[1] *= g;
                }
                for (int i = 0; i < 3; i++) {
                    float abs = PunchCharge24.lerp(VALUE[i], TARGET[i], w);
                    float add = VALUE[i] + TARGET[i] * w;
                    VALUE[i] = add + (abs - add) * g;
                }
                return true;
            }
            // Arm position targets use the default pivots (-5,2,0) and (5,2,0), so they become
            // offsets on the incoming value; a jab's rightArm (-5,2,-1.3) keeps x and y and moves
            // z by -1.3.
            if (type == TransformType.POSITION && (bone.equals("rightArm") || bone.equals("leftArm"))) {
                TARGET[0] = previous.getX() + TARGET[0] - (bone.equals("rightArm") ? -5f : 5f);
                TARGET[1] = previous.getY() + TARGET[1] - 2f;
                TARGET[2] = previous.getZ() + TARGET[2];
            }
            VALUE[0] = PunchCharge24.lerp(VALUE[0], TARGET[0], w);
            VALUE[1] = PunchCharge24.lerp(VALUE[1], TARGET[1], w);
            VALUE[2] = PunchCharge24.lerp(VALUE[2], TARGET[2], w);
            return true;
        }

        private static String swap(String bone) {
            return switch (bone) {
                case "rightArm" -> "leftArm";
                case "leftArm" -> "rightArm";
                case "rightLeg" -> "leftLeg";
                case "leftLeg" -> "rightLeg";
                default -> bone;
            };
        }

        /** Writes the layer's target for the bone into TARGET, mirrored for the other side if asked. */
        private boolean target(String bone, TransformType type, boolean mirror, int layer) {
            // Mirroring swaps left and right bones, then negates yaw and roll for rotations and x
            // for positions.
            String b = mirror ? swap(bone) : bone;
            boolean ok = switch (layer) {
                case 0 -> chargeTarget(b, type);
                case 1 -> guardTarget(b, type);
                case 2 -> jabTarget(b, type);
                default -> punchTarget(b, type);
            };
            if (ok && mirror) {
                if (type == TransformType.ROTATION) {
                    TARGET[1] = -TARGET[1];
                    TARGET[2] = -TARGET[2];
                } else if (type == TransformType.POSITION) {
                    TARGET[0] = -TARGET[0];
                }
            }
            // The original bone name is checked so only the body's drop is scaled by the legs'
            // drop factor.
            if (ok && type == TransformType.POSITION && bone.equals("body")) {
                TARGET[1] *= legs.dropScale();
            }
            return ok;
        }
    }
}
