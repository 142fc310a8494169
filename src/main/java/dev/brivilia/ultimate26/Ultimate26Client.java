/*
 * Drives the client-side visuals and audio for one timed cast, keyed by player entity id. accept()
 * creates, updates or cancels a Session from incoming start messages and attaches a shared
 * animation Layer to the player. Each client tick then advances or expires every Session. Layer,
 * the first-person hand handler and the screen overlay all read the same Session to derive pose,
 * weight and fade from elapsed ticks. Sessions are wiped whenever the client world object changes,
 * so ids and start times from an old world never match a new one.
 */
package dev.brivilia.ultimate26;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.combo24.Combo24Client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Ultimate26Client {
    /**
     * Key under which the single Layer per player is stored in the animation library's per-player
     * data; accept() looks it up to reuse the layer instead of stacking new ones.
     */
    private static final ResourceLocation KEY =
            new ResourceLocation("brivilia", "radial_ultimate26");
    /**
     * Live sessions keyed by entity id; all handlers look a player up by id and then compare the
     * stored player reference, so a reused id cannot pick up someone else's session.
     */
    private static final Map<Integer, Session> SESSIONS = new HashMap<>();
    /**
     * Identity of the world the sessions belong to; compared by reference in accept() and tick()
     * to trigger clear().
     */
    private static Object level;
    // Debug counters and last sampled values of the cast.
    public static int receivedStarts;
    public static int chargePoseFrames;
    public static int screamPoseFrames;
    public static int blastPoseFrames;
    public static int chargeFxFrames;
    public static int blastFxFrames;
    public static int chargeRays;
    public static int blastQuads;
    public static int chargeSounds;
    public static int roarSounds;
    public static double lastElapsed;
    public static double lastRadius;
    public static int auraFrames;
    public static int auraQuads;
    public static int softRayQuads;
    public static float lastAuraAlpha;
    public static float lastBodyPitch;
    public static float lastArmBend;
    public static int curlPoseFrames;
    public static int burstPoseFrames;
    public static int holdPoseFrames;
    public static int releasePoseFrames;
    public static float lastCurl;
    public static float lastBurst;
    public static float lastAir;
    public static float lastWeight;
    public static float lastArmRoll;
    public static float lastHeadPitch;
    public static float lastBodyBend;
    public static float lastKneeBend;
    public static float lastLegPitch;
    public static float lastGlow;
    public static float lastFlare;
    public static int fpArmFrames;
    public static int fpOverlayFrames;
    public static float lastFpGlow;
    public static int hoverCasts40;
    public static int hoverTicks40;
    public static int hoverDips40;
    public static float lastHoverSpeed;

    /**
     * A capsule between two points with a radius and alpha.
     */
    private record Core(Vec3 a, Vec3 b, float radius, float alpha) {
    }

    private Ultimate26Client() {
    }

    /**
     * Ticks since the cast start plus the frame fraction, floored at zero so a start time slightly
     * ahead of the local clock reads as 0 rather than negative.
     */
    private static double elapsed(Session s, float partial) {
        return Math.max(0F, s.player.m_9236_().m_46467_() - s.start + partial);
    }

    /**
     * True during the first 100 ticks of an uncancelled cast; activeCast below uses the longer
     * 120-tick window.
     */
    public static boolean active(Player p) {
        Session s = p == null ? null : SESSIONS.get(p.m_19879_());
        return s != null && !s.cancelled && elapsed(s, 0F) < 100D;
    }

    public static boolean activeCast(Player p) {
        Session s = p == null ? null : SESSIONS.get(p.m_19879_());
        return s != null && !s.cancelled && elapsed(s, 0F) < 120D;
    }

    /**
     * Returns -1 when the id has no session, which callers can tell apart from any real elapsed
     * value, since elapsed() is never negative.
     */
    public static double elapsedFor(int id, float partial) {
        Session s = SESSIONS.get(id);
        return s == null ? -1D : elapsed(s, partial);
    }

    public static int sessionCount() {
        return SESSIONS.size();
    }

    // Fills out with age, glow, flare and fade; returns whether any effect is visible.
    public static boolean castFx(Player p, float partial, float[] out) {
        // The player reference check rejects a session left under the same id by another entity.
        // out needs at least four slots.
        Session s = p == null ? null : SESSIONS.get(p.m_19879_());
        if (s == null || s.player != p) {
            return false;
        }
        float fade = s.fade(partial);
        if (fade <= 0F) {
            return false;
        }
        float age = s.age(partial);
        float glow = CastPose40.glow(age) * fade;
        float flare = CastPose40.flare(age) * fade;
        out[0] = age;
        out[1] = glow;
        out[2] = flare;
        out[3] = fade;
        // Tiny residual values under 0.002 count as invisible, so callers can skip drawing during
        // the tail of a fade.
        return glow > 0.002F || flare > 0.002F;
    }

    // Starts or updates a cast session; phase 3 cancels a matching session that is still early enough.
    public static void accept(int id, UUID uuid, long start, int phase) {
        Minecraft mc = Minecraft.m_91087_();
        // Valid phases are 0 to 3. Phases 0 and 1 mark the cast active, 2 keeps the session but
        // clears the flag, and 3 cancels.
        if (mc.f_91073_ == null || uuid == null || phase < 0 || phase > 3) {
            return;
        }
        // A message arriving in a new world first drops every session from the previous one.
        if (level != mc.f_91073_) {
            clear();
            level = mc.f_91073_;
        }
        Entity entity = mc.f_91073_.m_6815_(id);
        // The id must resolve to a client player whose UUID matches, so a stale id that now
        // belongs to another entity is ignored.
        if (!(entity instanceof AbstractClientPlayer player) || !player.m_20148_().equals(uuid)) {
            return;
        }
        Session session = SESSIONS.get(id);
        if (phase == 3) {
            player.getPersistentData().m_128379_("sr_ultimate26_active", false);
            // Cancel only applies to the same cast (matching start) and only before tick 117; a
            // later cancel leaves the cast to finish on its own. The age is frozen at cancelAge so
            // the pose holds while fade() runs.
            if (session != null && session.start == start && elapsed(session, 0F) < 117D) {
                session.cancelled = true;
                session.cancelAt = player.m_9236_().m_46467_();
                session.cancelAge = (float) elapsed(session, 0F);
                session.stopSounds();
            }
            return;
        }
        // A different start time means a new cast: the old session's sounds are stopped before it
        // is replaced.
        if (session == null || session.start != start) {
            if (session != null) {
                session.stopSounds();
            }
            session = new Session(player, start);
            SESSIONS.put(id, session);
            PlayerAnimationAccess.PlayerAssociatedAnimationData data =
                    PlayerAnimationAccess.getPlayerAssociatedData(player);
            IAnimation existing = data.get(KEY);
            Layer layer;
            // The Layer is registered once per player at priority 1170 and then reused. Only its
            // session pointer is swapped, so repeated casts do not add layers.
            if (existing instanceof Layer l) {
                layer = l;
            } else {
                layer = new Layer();
                data.set(KEY, layer);
                PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1170, layer);
            }
            layer.session = session;
            receivedStarts++;
        }
        // Re-sent on every message so the flag follows the latest phase; audio() is called here
        // too so sound starts without waiting for the next tick.
        player.getPersistentData().m_128379_("sr_ultimate26_active", phase < 2);
        session.audio();
    }

    /**
     * Only unhooks the layer if it still points at this session, so removing an old session cannot
     * blank a newer one already attached.
     */
    private static void detach(Session s) {
        Object object = PlayerAnimationAccess.getPlayerAssociatedData(s.player).get(KEY);
        if (object instanceof Layer layer && layer.session == s) {
            layer.session = null;
        }
    }

    /**
     * Stops sounds and clears the active flag for every session before emptying the map; the map
     * is cleared after the loop to avoid modifying it while iterating.
     */
    public static void clear() {
        for (Session session : SESSIONS.values()) {
            detach(session);
            session.stopSounds();
            session.player.getPersistentData().m_128379_("sr_ultimate26_active", false);
        }
        SESSIONS.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the END phase; hover40 uses the START phase of the same event.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The world check comes before the null check, so leaving a world (world becomes null)
        // also clears all sessions.
        if (level != mc.f_91073_) {
            clear();
            level = mc.f_91073_;
        }
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        var iterator = SESSIONS.values().iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next();
            double age = elapsed(session, 0F);
            // A session stays only while the entity id still maps to the same player, that player
            // is alive and passes the ClientPowers and Combo24Client checks, the cast is at most
            // 180 ticks old, and, if cancelled, fewer than 6 ticks have passed. Those 6 ticks
            // match the 6-tick span in fade(), so the fade-out can finish.
            boolean alive = mc.f_91073_.m_6815_(session.player.m_19879_()) == session.player
                    && session.player.m_6084_()
                    && ClientPowers.suited(session.player) && !Combo24Client.active(session.player)
                    && age <= 180D
                    && (!session.cancelled || mc.f_91073_.m_46467_() - session.cancelAt < 6L);
            if (!alive) {
                detach(session);
                session.stopSounds();
                session.player.getPersistentData().m_128379_("sr_ultimate26_active", false);
                iterator.remove();
                continue;
            }
            // The active flag is true only before tick 100 of an uncancelled cast.
            session.player.getPersistentData().m_128379_("sr_ultimate26_active", !session.cancelled && age < 100D);
            session.audio();
            session.tickAir();
            // Normal end: from tick 120 the session is dropped as soon as the roar has stopped.
            // For example, a roar still audible at tick 130 keeps the session until it ends or
            // tick 180 is reached.
            if (age >= 120D && !session.playingRoar()) {
                detach(session);
                session.stopSounds();
                iterator.remove();
            }
        }
    }

    /**
     * Linear blend: t = 0 gives a, t = 1 gives b, t = 0.5 the midpoint.
     */
    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Keeps the local player aloft during a cast started in the air: eases upward, settles,
     * then dips briefly at ticks 61 and 62.
     */
    @SubscribeEvent
    public static void hover40(TickEvent.ClientTickEvent event) {
        // Runs before the player's own movement for the tick, so the velocity set here is what
        // that tick applies.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        Session s = SESSIONS.get(p.m_19879_());
        if (s == null || s.player != p) {
            return;
        }
        // Whether to hover is decided once per session, on its first check. The player must be
        // airborne and clear of the excluded states, and the cast must be under 10 ticks old, so
        // joining a cast late never starts a hover.
        if (!s.hoverChecked) {
            s.hoverChecked = true;
            s.hover = !p.m_20096_() && !p.m_20069_() && !p.m_20077_() && !p.m_21255_() && !p.m_20159_() && elapsed(s, 0F) < 10D;
            if (s.hover) {
                hoverCasts40++;
            }
        }
        if (!s.hover || s.cancelled) {
            return;
        }
        int age = (int) elapsed(s, 0F);
        // Past tick 120 or in any excluded state no velocity is forced. Only the flag tested by
        // f_35935_ skips a single tick and leaves hover on; every other early-exit case before
        // tick 120 ends it.
        if (age >= 120 || p.m_20096_() || p.m_150110_().f_35935_
                || p.m_20069_() || p.m_20077_() || p.m_21255_() || p.m_20159_()) {
            if (age < 120 && !p.m_150110_().f_35935_) {
                // Landing, swimming, gliding or riding ends the hover for the rest of the cast.
                s.hover = false;
            }
            return;
        }
        float vy;
        // Lift ramps over the first 8 ticks (age 4 gives 0.045 times smooth(0.5)), holds until
        // tick 40, then eases back to zero across ticks 40 to 45.
        if (age < 40) {
            vy = 0.045F * CastPose40.smooth(age / 8F);
        } else if (age < 46) {
            vy = 0.045F
                    * (1F - CastPose40.smooth((age - 40) / 6F));
        } else if (age != 61 && age != 62) {
            vy = 0F;
        } else {
            vy = -0.04F;
            hoverDips40++;
        }
        Vec3 v = p.m_20184_();
        // Horizontal speed is cut to 55% every hovered tick, so drift dies out quickly while the
        // vertical speed is replaced outright.
        p.m_20334_(v.f_82479_ * 0.55D, vy, v.f_82481_ * 0.55D);
        p.m_183634_();
        lastHoverSpeed = vy;
        hoverTicks40++;
    }

    /**
     * Moves the first-person hands through the cast. With an item held only the main hand is
     * shifted; an empty hand is replaced by a directly rendered bare arm.
     */
    @SubscribeEvent
    public static void castHand40(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Skipped when the player is invisible or the camera is not on the local player.
        if (player == null || player.m_20145_() || mc.m_91288_() != player) {
            return;
        }
        Session s = SESSIONS.get(player.m_19879_());
        if (s == null || s.player != player) {
            return;
        }
        float partial = e.getPartialTick();
        // Below a weight of 0.003 the vanilla hand is drawn untouched.
        float w = s.weight(partial);
        if (w <= 0.003F) {
            return;
        }
        float age = s.age(partial);
        boolean main = e.getHand() == InteractionHand.MAIN_HAND;
        HumanoidArm arm = main ? player.m_5737_() : player.m_5737_().m_20828_();
        float side = arm == HumanoidArm.RIGHT ? 1F : -1F;
        float burst = CastPose40.burst(age);
        // As the burst value rises the curl is suppressed, so the fist curl gives way to the
        // raised arm.
        float hold = CastPose40.clamp01(burst);
        float curl = CastPose40.curl(age) * (1F - hold);
        // A cancelled cast lowers the raised hand with the fading weight.
        float up = s.cancelled ? burst * w : burst * (age < 102F ? 1F : w);
        // Tremble fades in from tick 10 over 45 ticks and is removed by the hold. The two sines
        // use different rates and phase offsets per hand, so the hands do not shake in sync.
        float tremble = 0.012F * CastPose40.smooth((age - 10F) / 45F) * (1F - hold);
        float t1 = Mth.m_14031_(age * 1.13F + (main ? 0F : 2.1F));
        float t2 = Mth.m_14031_(age * 1.61F + (main ? 1.3F : 0.4F));
        float tx = side * (-0.34F * curl + 1.05F * up) + tremble * t1;
        float ty = 0.13F * curl + 1.55F * up + tremble * t2;
        float tz = 0.06F * curl - 0.32F * up;
        float rx = 14F * curl - 40F * up;
        float rz = side * (24F * curl - 38F * up);
        // With an item, the translation is applied to the shared pose stack and vanilla continues
        // drawing, so the offset is scaled by weight directly.
        if (!e.getItemStack().m_41619_()) {
            // Holding an item: keep the vanilla item render and only shift the main hand.
            if (main) {
                e.getPoseStack().m_252880_(tx * w, ty * w, tz * w);
                fpArmFrames++;
            }
            return;
        }
        // An empty off hand only appears before tick 64 and only while curl times weight exceeds
        // 0.02; otherwise vanilla draws it as usual.
        float show = main ? 1F : age < 64F ? CastPose40.curl(age) * w : 0F;
        if (!main && show <= 0.02F) {
            return;
        }

        // Cancelling the event suppresses the vanilla hand so the bare arm drawn below replaces
        // it. The push here must stay paired with the pop at the end.
        e.setCanceled(true);
        PoseStack ps = e.getPoseStack();
        ps.m_85836_();
        // The main hand scales its cast offsets by weight. The off hand uses full offsets and
        // instead slides in through equip, e.g. show 1 gives equip 0 (fully raised) and show 0
        // gives equip 1 (fully lowered).
        float k = main ? w : 1F;
        float equip = main ? e.getEquipProgress() : 1F - CastPose40.smooth(show);
        ps.m_252880_(tx * k, ty * k, tz * k);
        // Vanilla arm swing motion.
        float swing = main ? e.getSwingProgress() : 0F;
        float swingRoot = Mth.m_14116_(swing);
        float swingX = -0.3F * Mth.m_14031_(swingRoot * 3.1415927F);
        float swingY = 0.4F * Mth.m_14031_(swingRoot * 6.2831855F);
        float swingZ = -0.4F * Mth.m_14031_(swing * 3.1415927F);
        // The constants place the arm at the usual first-person hand position, with equip lowering
        // it by up to 0.6.
        ps.m_252880_(side * (swingX + 0.64000005F), swingY - 0.6F + equip * -0.6F, swingZ - 0.71999997F);
        if (rx != 0F) {
            ps.m_252781_(Axis.f_252529_.m_252977_(rx * k));
        }
        if (rz != 0F) {
            ps.m_252781_(Axis.f_252403_.m_252977_(rz * k));
        }
        ps.m_252781_(Axis.f_252436_.m_252977_(side * 45F));
        float swingRoll = Mth.m_14031_(swing * swing * 3.1415927F);
        float swingYaw = Mth.m_14031_(swingRoot * 3.1415927F);
        ps.m_252781_(Axis.f_252436_.m_252977_(side * swingYaw * 70F));
        ps.m_252781_(Axis.f_252403_.m_252977_(side * swingRoll * -20F));
        // The arm is drawn with the player's own skin texture; the following translations and
        // rotations orient the arm model in front of the camera.
        RenderSystem.setShaderTexture(0, player.m_108560_());
        ps.m_252880_(side * -1F, 3.6F, 3.5F);
        ps.m_252781_(Axis.f_252403_.m_252977_(side * 120F));
        ps.m_252781_(Axis.f_252529_.m_252977_(200F));
        ps.m_252781_(Axis.f_252436_.m_252977_(side * -135F));
        ps.m_252880_(side * 5.6F, 0F, 0F);
        PlayerRenderer renderer = (PlayerRenderer) mc.m_91290_().m_114382_(player);
        MultiBufferSource buffers = e.getMultiBufferSource();
        // The arm picked for this hand decides which renderer call draws it, so left-handed
        // players get the mirrored arm.
        if (arm == HumanoidArm.RIGHT) {
            renderer.m_117770_(ps, buffers, e.getPackedLight(), player);
        } else {
            renderer.m_117813_(ps, buffers, e.getPackedLight(), player);
        }
        ps.m_85849_();
        fpArmFrames++;
    }

    /** First-person screen tint: gold rim while charging and a pale flash at the burst. */
    static void castOverlay(GuiGraphics graphics, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Drawn only for the local player as camera and only when the camera option check passes.
        if (player == null || mc.m_91288_() != player || !mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        Session s = SESSIONS.get(player.m_19879_());
        if (s == null || s.player != player) {
            return;
        }
        float fade = s.fade(partial);
        if (fade <= 0F) {
            return;
        }
        float age = s.age(partial);
        float glow = CastPose40.glow(age) * fade;
        float flare = CastPose40.flare(age) * fade;
        if (glow < 0.01F && flare < 0.01F) {
            return;
        }
        // With full glow and no flare, rim is 0.22, so the top band starts at alpha 0.55 × 0.22 ×
        // 255 ≈ 30.
        float rim = 0.22F * glow + 0.2F * flare;
        int gold = 0xFFC43D;
        int pale = 0xFFF0C0;
        // Vertical gradients over the top and bottom thirds run between rim alpha and the same
        // gold at zero alpha, so the colour does not shift toward black as it fades.
        graphics.m_280024_(0, 0, width, height / 3, argb(0.55F * rim, gold), gold & 0xFFFFFF);
        graphics.m_280024_(0, height - height / 3, width, height, gold & 0xFFFFFF, argb(0.45F * rim, gold));
        // Side vignette made of 8 strips whose alpha falls off with the square of distance from
        // the edge. Width 854 gives edge 122, so strips about 15 px wide. Strips that round to
        // zero width are skipped.
        int edge = Math.max(8, width / 7);
        for (int i = 0; i < 8; i++) {
            float f = 1F - (i + 0.5F) / 8F;
            int color = argb(0.4F * rim * f * f, gold);
            int x0 = edge * i / 8;
            int x1 = edge * (i + 1) / 8;
            if (x1 > x0) {
                graphics.m_280509_(x0, 0, x1, height, color);
                graphics.m_280509_(width - x1, 0, width - x0, height, color);
            }
        }
        // Full-screen pale flash that peaks around tick 57.5 of the burst and is scaled by the
        // cancel fade.
        float flash = 0.42F
                * CastPose40.bump(age, 54F, 57.5F, 66F) * fade;
        if (flash > 0.004F) {
            graphics.m_280509_(0, 0, width, height, argb(flash, pale));
        }
        // Debug counters for the overlay.
        lastFpGlow = rim;
        fpOverlayFrames++;
    }

    /**
     * Alpha is clamped to 0..255 and placed in the top byte; any alpha bits already in rgb are
     * discarded.
     */
    private static int argb(float a, int rgb) {
        return Mth.m_14045_((int) (a * 255F), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Animation layer that blends the cast pose over lower layers by the session's weight; it does
     * nothing while session is null.
     */
    private static final class Layer implements IAnimation {
        Session session;

        @Override
        public boolean isActive() {
            // Weight is sampled at both ends of the tick, so the layer stays active while weight
            // is non-zero anywhere in the interval.
            return session != null && session.player.m_6084_() && ClientPowers.suited(session.player)
                    && !Combo24Client.active(session.player)
                    && session.weight(0F) + session.weight(1F) > 1.0E-5F;
        }

        @Override
        public void setupAnim(float partial) {
        }

        @Override
        public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f previous) {
            Session s = session;
            if (s == null || !isActive()) {
                return previous;
            }
            float weight = s.weight(partial);
            if (weight <= 0F) {
                return previous;
            }
            CastPose40.Frame f = s.pose(partial);
            float x = 0F;
            float y = 0F;
            float z = 0F;
            // Position is overridden only for the body; other bones keep their incoming position.
            if (type == TransformType.POSITION) {
                if (!bone.equals("body")) {
                    return previous;
                }
                x = f.posX;
                y = f.posY;
                z = f.posZ;
            } else if (type == TransformType.BEND) {
                switch (bone) {
                    case "body" -> y = f.bend;
                    // The torso has no case of its own in the pose, so it is blended toward zero
                    // and the body values carry the motion.
                    case "torso" -> {
                    }
                    case "rightArm" -> y = f.armRBend;
                    case "leftArm" -> y = f.armLBend;
                    case "rightLeg" -> y = f.legRBend;
                    case "leftLeg" -> y = f.legLBend;
                    default -> {
                        return previous;
                    }
                }
            } else if (type == TransformType.ROTATION) {
                switch (bone) {
                    case "body" -> {
                        x = f.bodyX;
                        y = f.bodyY;
                        z = f.bodyZ;
                    }
                    case "torso" -> {
                    }
                    case "head" -> {
                        x = f.headX;
                        y = f.headY;
                        z = f.headZ;
                    }
                    case "rightArm" -> {
                        x = f.armRX;
                        y = f.armRY;
                        z = f.armRZ;
                    }
                    case "leftArm" -> {
                        x = f.armLX;
                        y = f.armLY;
                        z = f.armLZ;
                    }
                    case "rightLeg" -> {
                        x = f.legRX;
                        y = f.legRY;
                        z = f.legRZ;
                    }
                    case "leftLeg" -> {
                        x = f.legLX;
                        y = f.legLY;
                        z = f.legLZ;
                    }
                    default -> {
                        return previous;
                    }
                }
            } else {
                return previous;
            }
            // Each axis moves from the incoming value toward the pose value by the weight; weight
            // 0.5 lands halfway.
            return new Vec3f(mix(previous.getX(), x, weight), mix(previous.getY(), y, weight),
                    mix(previous.getZ(), z, weight));
        }
    }

    /**
     * Per-cast state for one player: timing, cancel state, sound handles, the airborne blend,
     * hover decision and a reused pose frame.
     */
    private static final class Session {
        final AbstractClientPlayer player;
        final long start;
        /**
         * Per-player seed passed to the pose computation; for example id 10 gives 317.
         */
        final int salt;
        boolean chargePlayed;
        boolean roarPlayed;
        boolean cancelled;
        long cancelAt;
        float cancelAge;
        SoundInstance charge;
        SoundInstance roar;
        float air;
        float airOld;
        boolean airSet;
        boolean hover;
        boolean hoverChecked;
        /**
         * One Frame is reused and refilled in place; pose() returns this same object every time.
         */
        final CastPose40.Frame frame = new CastPose40.Frame();
        /**
         * Time of the last pose computation. NaN never equals any time, so the first call always
         * computes.
         */
        double cachedTime = Double.NaN;

        Session(AbstractClientPlayer p, long start) {
            this.player = p;
            this.start = start;
            salt = p.m_19879_() * 31 + 7;
            setAir();
        }

        /**
         * Starts the blend at the current ground state with no interpolation, so the first frame
         * does not ease in from the wrong value.
         */
        private void setAir() {
            air = player.m_20096_() ? 0F : 1F;
            airOld = air;
            airSet = true;
        }

        // Eases the airborne blend toward the current ground state by one step per client tick.
        void tickAir() {
            if (!airSet) {
                setAir();
            }
            airOld = air;
            float target = player.m_20096_() ? 0F : 1F;
            float d = target - air;
            // Each tick moves at most 0.125, so a full ground/air switch takes 8 ticks; airOld
            // keeps the previous value for interpolation in pose().
            air += Math.max(-0.125F, Math.min(0.125F, d));
        }

        float age(float partial) {
            // After a cancel the age freezes at cancelAge, holding the pose where it was while
            // fade() lowers the weight.
            return cancelled ? cancelAge : (float) elapsed(this, partial);
        }

        float fade(float partial) {
            if (!cancelled) {
                return 1F;
            }
            // Goes from 1 to 0 over the 6 ticks after cancelAt, which is why tick() keeps a
            // cancelled session for 6 ticks.
            return 1F - CastPose40.smooth((player.m_9236_().m_46467_() - cancelAt + partial) / 6F);
        }

        float weight(float partial) {
            return CastPose40.weight(age(partial)) * fade(partial);
        }

        CastPose40.Frame pose(float partial) {
            // Every bone asks for the pose in the same frame, so the frame is recomputed only when
            // the tick plus partial value changes; the other bones reuse it.
            double time = (double) player.m_9236_().m_46467_() + partial;
            if (time != this.cachedTime) {
                this.cachedTime = time;
                float age = age(partial);
                float a = airOld + (air - airOld) * partial;
                CastPose40.compute(age, a, salt, frame);
                float burst = CastPose40.burst(age);
                // Debug counters by phase boundaries (55, 64, 100 for the pose; 60 and 100 for the
                // scream/blast split).
                if (age < 55F) {
                    curlPoseFrames++;
                    chargePoseFrames++;
                } else if (age < 64F) {
                    burstPoseFrames++;
                } else if (age < 100F) {
                    holdPoseFrames++;
                } else {
                    releasePoseFrames++;
                }
                if (age >= 60F && age < 100F) {
                    screamPoseFrames++;
                } else if (age >= 100F) {
                    blastPoseFrames++;
                }
                lastElapsed = age;
                lastCurl = CastPose40.curl(age) * (1F - CastPose40.clamp01(burst));
                lastBurst = burst;
                lastAir = a;
                lastWeight = weight(partial);
                lastArmRoll = frame.armRZ;
                lastArmBend = frame.armRBend;
                lastHeadPitch = frame.headX;
                lastBodyBend = frame.bend;
                lastBodyPitch = frame.bodyX;
                lastKneeBend = frame.legRBend;
                lastLegPitch = frame.legRX;
            }
            return frame;
        }

        void audio() {
            // Called on each message and tick; the played flags make each sound a one-shot
            // decision even if that call was too late to play it.
            if (cancelled) {
                return;
            }
            double age = elapsed(this, 0F);
            SoundManager sounds = Minecraft.m_91087_().m_91106_();
            if (!chargePlayed) {
                chargePlayed = true;
                // The charge sound only plays if the first check comes within 12 ticks, so a late
                // join stays silent instead of starting mid-charge.
                if (age < 12D) {
                    charge = sound("solar_charge", 0.85F);
                    sounds.m_120367_(charge);
                    chargeSounds++;
                }
            }
            // At tick 60 the charge is stopped and the roar started, but only before tick 100.
            if (age >= 60D && !roarPlayed) {
                roarPlayed = true;
                if (charge != null) {
                    sounds.m_120399_(charge);
                }
                if (age < 100D) {
                    roar = sound("solar_roar", 1.15F);
                    sounds.m_120367_(roar);
                    roarSounds++;
                }
            }
        }

        SoundInstance sound(String name, float volume) {
            // Non-looping, linear attenuation, fixed at the player's position one block above
            // their feet; the sound stays at that spot and does not follow later movement.
            return new SimpleSoundInstance(new ResourceLocation("brivilia", name), SoundSource.PLAYERS,
                    volume, 1F, RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.LINEAR,
                    player.m_20185_(), player.m_20186_() + 1D, player.m_20189_(), false);
        }

        boolean playingRoar() {
            // Keeps tick() from dropping a session past tick 120 while its roar is still audible.
            return roar != null && Minecraft.m_91087_().m_91106_().m_120403_(roar);
        }

        void stopSounds() {
            SoundManager sounds = Minecraft.m_91087_().m_91106_();
            if (charge != null) {
                sounds.m_120399_(charge);
            }
            if (roar != null) {
                sounds.m_120399_(roar);
            }
        }
    }

    /**
     * Registered on the mod event bus, because overlay registration happens there and not on the
     * game event bus used by the outer class.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class CastOverlay40 {
        private CastOverlay40() {
        }

        @SubscribeEvent
        public static void registerCastOverlay40(RegisterGuiOverlaysEvent event) {
            // Added above all other overlays so the tint covers the whole HUD; the lambda forwards
            // to castOverlay.
            event.registerAboveAll("ultimate_cast40",
                    (gui, graphics, partial, width, height) -> castOverlay(graphics, partial, width, height));
        }
    }
}
