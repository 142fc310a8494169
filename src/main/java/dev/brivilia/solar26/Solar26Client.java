/*
 * Drives three blended player poses and a clap shockwave on the client. Each end-of-tick pass
 * finds or creates a Layer for every world player through layer(), which also registers it with
 * the player's animation stack. Layer.update then picks the active pose and eases its weights. The
 * animation library later pulls bone transforms through get3DTransform, which blends three Frame
 * poses. Clap waves enter WAVES either from hand positions measured while rendering (nativeClap)
 * or from a tick-time backup, and render draws them as expanding rings; Layers and waves are
 * cleared whenever the level object changes.
 */
package dev.brivilia.solar26;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.shazam42.Shazam42;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Solar26Client {
    /**
     * Key under which each Layer is stored in the player's associated animation data, so layer()
     * can recover an existing Layer after its LAYERS entry is gone instead of registering a second
     * one.
     */
    private static final ResourceLocation KEY = new ResourceLocation("brivilia", "solar_vertical_clap26");
    /**
     * Weakly keyed so unreferenced players can drop out; tick also trims it to the players
     * currently in the world.
     */
    static final Map<AbstractClientPlayer, Layer> LAYERS = new WeakHashMap<>();
    /**
     * Holds at most 24 waves (wave() evicts the oldest), and tick removes each one 13 ticks after
     * it was created.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    /**
     * Number of ticks the solar pose survives after the "sr_solar26" flag turns off, as long as
     * the player stays nearly still.
     */
    private static final int HOLD_TICKS = 6;
    /**
     * Number of Layer updates during which a received server aura value keeps pulling the local
     * aura; auraServerAge starts here, so there is no pull until the first acceptAura.
     */
    private static final int SERVER_TRUST = 50;
    /**
     * Kept only for an identity comparison against the current level, so a world change or leaving
     * the world can be detected.
     */
    private static Object level;
    /**
     * These counters and the last* fields below are written by the tick, render and animation
     * paths, and nothing here resets them.
     */
    public static int solarPoseFrames, solarFxFrames, absorbRays, verticalPoseFrames, clapPoseFrames,
            clapWaveEvents, clapWaveQuads;
    public static float lastSolarWeight, lastVerticalWeight, lastClapAge;
    public static double lastClapHandDistance;
    public static Vec3 lastClapRight = Vec3.f_82478_, lastClapLeft = Vec3.f_82478_, lastClapOrigin = Vec3.f_82478_;
    public static float lastSolarArmRoll, lastSolarHeadPitch, lastSolarBodyBend;
    public static Vec3 lastChest = Vec3.f_82478_;
    public static int chestAnchors, holdTicksUsed;
    public static int activeWaves() { return WAVES.size(); }

    /**
     * Eased weight of pose index 0 at partial tick pt, or 0 for a player without a Layer; this
     * lookup never creates one.
     */
    public static float solarWeight(AbstractClientPlayer p, float pt) {
        Layer L = LAYERS.get(p); return L == null ? 0f : L.amount(0, pt); }

    public static float verticalWeight(AbstractClientPlayer p, float pt) {
        Layer L = LAYERS.get(p); return L == null ? 0f : L.amount(1, pt); }

    public static int absorbTicks(AbstractClientPlayer p) {
        Layer L = LAYERS.get(p); return L == null ? 0 : L.absorbTicks; }

    public static int goldenPulses = 0;

    public static int pulseFrames = 0;
    public static float lastPulseRadius = 0f;
    public static Vec3 lastPulseOrigin = Vec3.f_82478_;
    /**
     * Interpolated, eased aura level, or 0 when the player has no Layer.
     */
    public static float auraLevel(AbstractClientPlayer p, float pt) {
        Layer l = LAYERS.get(p); return l == null ? 0f : l.aura(pt); }

    public static int auraMode(AbstractClientPlayer p) {
        Layer l = LAYERS.get(p); return l == null ? 0 : l.auraMode; }

    /**
     * Accepts an aura value for entity id: non-finite amounts and a missing level are ignored, and
     * the amount is clamped to 0..1 (for example 1.7 becomes 1). Resetting auraServerAge to 0
     * makes the next SERVER_TRUST Layer updates blend toward this value. A Layer is created when
     * none exists yet.
     */
    public static void acceptAura(int id, float amount, int mode) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !Float.isFinite(amount)) return;
        Entity e = mc.f_91073_.m_6815_(id);
        if (e instanceof AbstractClientPlayer p) {
            Layer l = layer(p);
            l.auraServer = Math.max(0f, Math.min(1f, amount)); l.auraServerMode = mode; l.auraServerAge = 0;
            SolarAbsorbFx.auraPackets++;
        }
    }

    /**
     * Looks up the Layer in LAYERS first, then in the player's animation data under KEY. Only when
     * both are empty does it build a new Layer and add it to the animation stack at priority 1150,
     * so each player gets one registered layer.
     */
    static Layer layer(AbstractClientPlayer p) {
        Layer L = LAYERS.get(p);
        if (L != null) return L;
        PlayerAnimationAccess.PlayerAssociatedAnimationData d = PlayerAnimationAccess.getPlayerAssociatedData(p);
        if (d.get(KEY) instanceof Layer found) L = found;
        else { L = new Layer(p); d.set(KEY, L);
            PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(1150, L); }
        LAYERS.put(p, L); return L;
    }

    /**
     * Ticks since the clap started plus pt, or -1 when no clap is pending; for example clapAt 100,
     * game time 108 and pt 0.5 give 8.5.
     */
    public static float clapAge(AbstractClientPlayer p, float pt) {
        Layer L = LAYERS.get(p);
        return L == null || L.clapAt < 0 ? -1f : p.m_9236_().m_46467_() - L.clapAt + pt;
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, in the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Compared before the null check, so leaving a world also clears layers, waves and
        // SolarAbsorbFx state.
        if (level != mc.f_91073_) {
            LAYERS.clear(); WAVES.clear(); SolarAbsorbFx.reset(mc); level = mc.f_91073_;
        }
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        long now = mc.f_91073_.m_46467_();
        // Drops layers of players no longer in the world; layer() below re-adds any that are still
        // present.
        LAYERS.keySet().retainAll(mc.f_91073_.m_6907_());
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            Layer L = layer(p); L.update(now);
            // Backup wave for clap ages 9 through 19 when nativeClap has not already fired one
            // (for example when the player was not rendered). It is placed 0.45 ahead of the
            // interpolated position and 1.2 up.
            if (L.clapAt >= 0 && !L.wave && now - L.clapAt >= 9 && now - L.clapAt < 20) {
                Vec3 f = forward(p.m_146908_());
                wave(L, position(p, 1f).m_82549_(f.m_82490_(0.45)).m_82520_(0, 1.2, 0), f, now);
            }
        }
        // Waves die at age 13, one tick after render's travel reaches its end at 12.
        WAVES.removeIf(w -> now - w.at >= 13);
        SolarAbsorbFx.tick(mc, now);
    }

    /**
     * A player can use these poses when m_6084_ holds, they are suited or transformed, and
     * Combo24Client reports no active combo.
     */
    static boolean usable(AbstractClientPlayer p) {
        return p.m_6084_() && (ClientPowers.suited(p) || shazam(p)) && !Combo24Client.active(p); }

    static boolean shazam(AbstractClientPlayer p) {
        // A LinkageError from Shazam42 is treated as not transformed, so a failed class link does
        // not break the tick.
        try { return Shazam42.isTransformed(p); } catch (LinkageError ignored) { return false; } }

    static boolean shazamBusy(AbstractClientPlayer p) {
        try {
            // Busy when Shazam42 state reports firing, lifting, ulting, a set chargeAt or
            // striking; a null state or a LinkageError counts as not busy.
            Shazam42.St s = Shazam42.state(p); return s != null && (s.firing || s.lifting || s.ulting
                    || s.chargeAt != Long.MIN_VALUE || Shazam42.striking(p));
        } catch (LinkageError ignored) { return false; }
    }

    /**
     * Converts a yaw in degrees to a horizontal unit vector (-sin, 0, cos); yaw 0 gives (0,0,1)
     * and yaw 90 gives (-1,0,0).
     */
    private static Vec3 forward(float yaw) {
        double r = Math.toRadians(yaw); return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * Linearly interpolates each axis from the f_19790_/f_19791_/f_19792_ fields toward
     * m_20185_/m_20186_/m_20189_ by pt.
     */
    static Vec3 position(AbstractClientPlayer p, float pt) {
        return new Vec3(p.f_19790_ + (p.m_20185_() - p.f_19790_) * pt, p.f_19791_ + (p.m_20186_() - p.f_19791_) * pt,
                p.f_19792_ + (p.m_20189_() - p.f_19792_) * pt);
    }

    private static float mix(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Smoothstep of time between a and b, clamped to 0..1; for a=0, b=4, time 1 gives p 0.25 and a
     * result of 0.15625. Callers always pass b greater than a.
     */
    private static float progress(double time, double a, double b) {
        float p = (float) Math.max(0, Math.min(1, (time - a) / (b - a)));
        return p * p * (3 - 2 * p);
    }

    /**
     * Rebuilds the player body transform: body-yaw rotation, animated body position and rotation
     * about a pivot 0.7 up, a mirrored 0.9375 scale, a 1.501 shift, body bend, then the part's own
     * transform. It maps local through that chain and adds the interpolated player position,
     * giving a world point that follows the animated part.
     */
    public static Vec3 nativePartPoint(AbstractClientPlayer p, float pt, ModelPart part, Vec3 local) {
        AnimationApplier anim = ((IAnimatedPlayer) p).playerAnimator_getAnimation();
        Vec3f rot = anim.get3DTransform("body", TransformType.ROTATION, Vec3f.ZERO);
        Vec3f pos = anim.get3DTransform("body", TransformType.POSITION, Vec3f.ZERO);
        // Wrapping the yaw difference keeps interpolation on the short arc; for 170 to -170 the
        // difference becomes 20, so pt 0.5 gives 180 rather than 0.
        float bodyYaw = p.f_20884_ + wrap(p.f_20883_ - p.f_20884_) * pt;
        PoseStack pose = new PoseStack();
        pose.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180 - bodyYaw)));
        pose.m_85837_(pos.getX(), pos.getY() + 0.7, pos.getZ());
        pose.m_252781_(new Quaternionf().rotationZYX(rot.getZ(), rot.getY(), rot.getX()));
        pose.m_85837_(0, -0.7, 0);
        pose.m_85841_(-0.9375f, -0.9375f, 0.9375f);
        pose.m_85837_(0, -1.501, 0);
        IBendHelper.rotateMatrixStack(pose, anim.getBend("body"));
        part.m_104299_(pose);
        Vector3f world = pose.m_85850_().m_252922_().transformPosition(
                new Vector3f((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_));
        return position(p, pt).m_82520_(world.x(), world.y(), world.z());
    }

    /**
     * Wraps an angle into [-180, 180); 350 becomes -10 and -190 becomes 170.
     */
    private static float wrap(float a) {
        a %= 360; if (a >= 180) a -= 360; if (a < -180) a += 360; return a;
    }

    /**
     * Lowest priority, after the player is rendered; it reads the renderer's model and does
     * nothing for players without an existing Layer.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void nativeClap(RenderPlayerEvent.Post e) {
        if (!(e.getEntity() instanceof AbstractClientPlayer p)) return;
        Layer L = LAYERS.get(p); if (L == null) return;
        PlayerModel<AbstractClientPlayer> m = e.getRenderer().m_7200_();
        float pt = e.getPartialTick();
        // Records a chest anchor while the solar weight is nonzero or was nonzero in the previous
        // tick.
        if (L.weight[0] > 0 || L.old[0] > 0) {
            L.chest = nativePartPoint(p, pt, m.f_102810_, new Vec3(0, 0.25, -0.13));
            L.chestTime = p.m_9236_().m_46467_(); L.chestPartial = pt;
            lastChest = L.chest; chestAnchors++;
        }
        if (L.clapAt >= 0) {
            float age = clapAge(p, pt);
            // Hand positions are sampled from clap age 7.5 to 10, and the wave leaves from their
            // midpoint once age reaches 8. Because wave sets L.wave, each clap produces one wave
            // from either this path or tick.
            if (age >= 7.5f && age <= 10f) {
                Vec3 r = nativePartPoint(p, pt, m.f_102811_, new Vec3(0, 0.53125, 0));
                Vec3 l = nativePartPoint(p, pt, m.f_102812_, new Vec3(0, 0.53125, 0));
                lastClapRight = r; lastClapLeft = l;
                lastClapHandDistance = r.m_82554_(l); lastClapAge = age;
                if (age >= 8 && !L.wave)
                    wave(L, r.m_82549_(l).m_82490_(0.5), forward(p.m_146908_()), p.m_9236_().m_46467_());
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW) public static void arm(RenderArmEvent e) {
        SolarAuraFx.arm(e);
    }

    /**
     * Marks the clap's wave as spent, evicts the oldest wave at the cap of 24, and queues a new
     * one in a fixed colour.
     */
    static void wave(Layer L, Vec3 origin, Vec3 forward, long now) {
        L.wave = true;
        if (WAVES.size() >= 24) WAVES.remove(0);
        WAVES.add(new Wave(origin, forward, now, 0.80f, 0.92f, 1f));
        lastClapOrigin = origin; clapWaveEvents++;
    }

    /**
     * AFTER_SKY starts the aura frame. The aura is submitted at AFTER_WEATHER when the m_91085_
     * result held in fabulous is false, and at AFTER_PARTICLES otherwise. Waves are drawn only at
     * AFTER_PARTICLES.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent e) {
        RenderLevelStageEvent.Stage stage = e.getStage();
        Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ == null) return;
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) { SolarAuraFx.beginFrame(mc); return; }
        boolean fabulous = Minecraft.m_91085_();
        if (stage == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            if (!fabulous) SolarAuraFx.submit(mc); return;
        }
        if (stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (fabulous) SolarAuraFx.submit(mc);
        if (WAVES.isEmpty()) return;
        PoseStack pose = e.getPoseStack(); Vec3 camera = e.getCamera().m_90583_();
        // Translating by the negative camera position lets waves use world coordinates; the push
        // is matched by the pop after drawing.
        pose.m_85836_(); pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        double time = (double) mc.f_91073_.m_46467_() + e.getPartialTick();
        RenderType type = RenderType.m_110502_();
        VertexConsumer out = buf.m_6299_(type);
        for (Wave w : WAVES) {
            // travel runs 0..1 over 12 ticks, ring opens over the first 3, and alpha fades from
            // 0.55 to 0. At age 6, travel is 0.5, ring is 1 and fade is 0.275, and the centre is
            // 15.3 blocks ahead.
            float age = (float) (time - w.at),
                    travel = Math.max(0f, Math.min(1f, age / 12f)),
                    ring = progress(age, 0, 3), fade = (1f - travel) * 0.55f;
            Vec3 center = w.origin.m_82549_(w.forward.m_82490_(0.30 + 30 * travel));
            // Horizontal vector perpendicular to forward; the X axis is used if forward has no
            // horizontal part.
            Vec3 side = new Vec3(w.forward.f_82481_, 0, -w.forward.f_82479_);
            side = side.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            for (int seg = 0;
                seg < 40;
                seg++) {
                // Forty segments trace an ellipse whose horizontal radius grows from 0.45 to 5 and
                // whose vertical radius grows from 0.35 to 2.5 as ring goes 0 to 1.
                double a = Math.PI * 2 * seg / 40, b = Math.PI * 2 * (seg + 1) / 40;
                Vec3 s1 = center.m_82549_(side.m_82490_(Math.cos(a) * (0.45 + 4.55 * ring)))
                        .m_82520_(0, Math.sin(a) * (0.35 + 2.15 * ring), 0),
                        s2 = center.m_82549_(side.m_82490_(Math.cos(b) * (0.45 + 4.55 * ring)))
                                .m_82520_(0, Math.sin(b) * (0.35 + 2.15 * ring), 0);
                tube(out, m, s1, s2, 0.055f, w.r, w.g, w.b, fade);
                // Each segment adds six quads, one per side of the tube.
                clapWaveQuads += 6;
            }
        }
        buf.m_109912_(type); pose.m_85849_();
    }

    /**
     * Draws a hexagonal tube of radius r from a to b as six quads, each with corners a at angle i,
     * a at i+1, b at i+1, then b at i. It returns early when the normalized direction's squared
     * length is below 0.1. A nearly vertical segment falls back to the X axis for side.
     */
    private static void tube(VertexConsumer c, Matrix4f m, Vec3 a, Vec3 b, float r,
                             float red, float g, float blue, float alpha) {
        Vec3 forward = b.m_82546_(a).m_82541_(); if (forward.m_82556_() < 0.1) return;
        Vec3 side = forward.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        side = side.m_82556_() < 0.1 ? new Vec3(1, 0, 0) : side; Vec3 up = forward.m_82537_(side).m_82541_();
        for (int i = 0; i < 6; i++) for (int v = 0; v < 4; v++) {
            int k = i + (v == 1 || v == 2 ? 1 : 0);
            double ang = Math.PI * 2 * k / 6;
            Vec3 p = (v < 2 ? a : b)
                    .m_82549_(side.m_82490_(Math.cos(ang) * r))
                    .m_82549_(up.m_82490_(Math.sin(ang) * r));
            c.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(red, g, blue, alpha).m_5752_();
        }
    }

    /**
     * Per-player animation layer. Index 0, 1 and 2 of old and weight hold the solar, vertical and
     * clap poses, while the frames cache the evaluated poses for one time value.
     */
    static final class Layer implements IAnimation {
        final AbstractClientPlayer player; final float[] old = new float[3], weight = new float[3];
        private final Frame solarFrame = new Frame(), verticalFrame = new Frame(), clapFrame = new Frame(),
                blended = new Frame();
        /**
         * NaN never equals any time, so the first get3DTransform always evaluates the frames.
         */
        private final float[] scratch = new float[3]; private double cachedTime = Double.NaN;
        /**
         * clapAt of -1 means no clap; wave records whether this clap already spawned its wave.
         */
        int previousClap; long clapAt = -1; boolean wave;
        int hold; int absorbTicks; float lastEnergy = -1f; Vec3 chest;
        long chestTime = -1; float chestPartial;
        float aura, auraOld; int auraMode;
        float auraServer; int auraServerMode; int auraServerAge = SERVER_TRUST;
        /**
         * Computes the aura mode and step through SolarAura. While a server value is trusted, the
         * local step is moved 25% toward it (0.2 toward 0.6 gives 0.3). The result is clamped to
         * 0..1.
         */
        void updateAura() {
            AbstractClientPlayer p = player;
            boolean able = p.m_6084_() && !p.m_5833_() && ClientPowers.suited(p);
            int act = SolarAura.mode(able, p.getPersistentData().m_128471_("sr_solar26"), p.m_20186_(), aura);
            auraOld = aura; float next = SolarAura.step(aura, act);
            if (auraServerAge < SERVER_TRUST) {
                auraServer = SolarAura.step(auraServer, auraServerMode);
                next += (auraServer - next) * 0.25f; auraServerAge++;
            }
            aura = next < 0 ? 0 : next > 1 ? 1 : next; auraMode = act;
        }
        float aura(float pt) { return SolarAura.ease(mix(auraOld, aura, pt)); }

        Layer(AbstractClientPlayer p) { player = p; }

        /**
         * A clap starts when clapTicks jumps by more than 2 since the last tick. clapAt is
         * backdated by 20 minus ticks, so ticks of 18 start the animation 2 ticks in, and ticks of
         * 20 or more start it now.
         */
        void update(long now) {
            ClientPowers.AbilityState state = ClientPowers.getAbilities(player);
            int ticks = state.clapTicks();
            if (usable(player) && ticks > previousClap + 2) {
                clapAt = now - Math.max(0, 20 - ticks); wave = false;
            } previousClap = ticks;
            boolean usable = usable(player), suited = ClientPowers.suited(player),
                    busy = state.ultimatePhase() > 0 || state.blastTicks() > 0
                    || state.punchTicks() > 0 || state.throwTicks() > 0
                    || state.grabbedEntityId() >= 0 || (!suited && shazamBusy(player)),
                    clap = usable && !busy && clapAt >= 0 && now - clapAt < 20;
            if (!usable || busy) { clap = false; clapAt = -1; }
            boolean hit = player.getPersistentData().m_128471_("sr_solar26");
            // The "sr_solar26" flag refills hold. Without it, each tick that moves at most 0.3
            // blocks while "sr_ultimate26_active" is off spends one hold tick and keeps hit true;
            // any larger move ends the hold.
            if (hit) hold = HOLD_TICKS;
            else if (hold > 0) {
                double dx = player.m_20185_() - player.f_19854_, dy = player.m_20186_() - player.f_19855_,
                        dz = player.m_20189_() - player.f_19856_;
                if (dx * dx + dy * dy + dz * dz <= 0.09
                        && !player.getPersistentData().m_128471_("sr_ultimate26_active")) {
                    hold--; hit = true; holdTicksUsed++;
                } else hold = 0;
            }
            boolean solar = usable && suited && !clap && !busy && hit;
            Vec3 movement = player.m_20184_();
            // Vertical pose needs flying, upward speed above 0.06 and horizontal speed squared
            // below 0.012, with no heating, cold or super-breath state.
            boolean vertical = usable && !solar && !clap && !busy
                    && !ClientPowers.get(player).heating() && state.coldTicks() == 0
                    && state.superBreathTicks() == 0 && ClientPowers.get(player).flying()
                    && movement.f_82480_ > 0.06
                    && movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_ < 0.012;
            // Counts consecutive solar ticks and resets to 0 otherwise.
            absorbTicks = solar ? absorbTicks + 1 : 0;
            boolean[] active = {solar, vertical, clap}; for (int i = 0; i < 3; i++) {
                // Weights step toward 0 or 1 without overshooting. Clap moves 0.5 per tick (2
                // ticks), solar rises over 12 ticks and falls over 8, and vertical moves over 8
                // both ways.
                old[i] = weight[i]; float target = active[i] ? 1 : 0,
                        step = i == 2 ? 0.5f : (i == 0 ? (active[i] ? 0.083333336f : 0.125f) : 0.125f);
                weight[i] = target > weight[i] ? Math.min(target, weight[i] + step)
                        : Math.max(target, weight[i] - step);
            } updateAura();
        }

        /**
         * Smoothstep of the tick-interpolated weight.
         */
        float amount(int i, float pt) {
            float t = mix(old[i], weight[i], pt); return t * t * (3 - 2 * t);
        }

        @Override public boolean isActive() {
            return usable(player) && weight[0] + weight[1] + weight[2] + old[0] + old[1] + old[2] > 1e-4f;
        }

        /**
         * Nothing to prepare, because get3DTransform evaluates and caches poses itself.
         */
        @Override public void setupAnim(float pt) {}

        @Override
        public Vec3f get3DTransform(String bone, TransformType type, float pt, Vec3f value) {
            if (!isActive()) return value;
            float ws = amount(0, pt), wv = amount(1, pt), wc = amount(2, pt);
            float total = ws + wv + wc; if (total < 1e-4f) return value;
            float strength = Math.min(1f, total);
            double time = (double) player.m_9236_().m_46467_() + pt;
            if (time != cachedTime) {
                cachedTime = time;
                // With no clap, an age of 20 puts the clap frame fully released.
                double age = clapAt < 0 ? 20 : time - clapAt;
                solarFrame.solar(time); verticalFrame.vertical(); clapFrame.clap(age);
                blended.blend(solarFrame, ws, verticalFrame, wv, clapFrame, wc);
                if (ws > 0.01f) {
                    solarPoseFrames++;
                    lastSolarArmRoll = blended.rollR;
                    lastSolarHeadPitch = blended.head;
                    lastSolarBodyBend = blended.bodyBend;
                }
                if (wv > 0.01f) verticalPoseFrames++; if (wc > 0.01f) clapPoseFrames++;
                lastSolarWeight = ws; lastVerticalWeight = wv;
            }
            // Bones or types the blended frame does not handle keep the incoming value.
            float[] out = scratch; if (!blended.value(bone, type, out)) return value;
            return new Vec3f(mix(value.getX(), out[0], strength),
                    mix(value.getY(), out[1], strength),
                    mix(value.getZ(), out[2], strength));
        }
    }

    /**
     * One pose of the arm, leg, head and body values that get3DTransform blends; leg rolls default
     * to ±0.015.
     */
    static final class Frame {
        float armR, armL, yawR, yawL, rollR, rollL, bendR, bendL, legR, legL, legRollR = 0.015f,
                legRollL = -0.015f, kneeR, kneeL, head, bodyBend, body, bodyY;
        void clear() {
            head = bodyBend = body = bodyY = 0;
            armR = armL = yawR = yawL = rollR = rollL = bendR = bendL = 0;
            legR = legL = kneeR = kneeL = 0;
            legRollR = 0.015f;
            legRollL = -0.015f;
        }

        /**
         * Idle solar pose. breath repeats every 2π/0.08 ≈ 78.5 ticks and sway every ≈ 139.6 ticks,
         * giving slow motion on the body, head, arms and legs.
         */
        void solar(double t) {
            clear();
            float breath = (float) Math.sin(t * 0.08),
                    sway = (float) Math.sin(t * 0.045 + 1.3);
            body = -0.12f + 0.012f * breath;
            bodyY = 0.025f * breath;
            bodyBend = -0.24f - 0.02f * breath;
            head = -0.55f - 0.03f * breath;
            armR = 0.22f + 0.02f * sway;
            armL = 0.22f - 0.02f * sway;
            rollR = 1.68f + 0.04f * breath;
            rollL = -1.68f - 0.04f * breath;
            yawR = -0.35f;
            yawL = 0.35f;
            bendL = bendR = -0.08f;
            legR = 0.10f + 0.015f * sway;
            legL = 0.05f - 0.015f * sway;
            legRollR = 0.05f;
            legRollL = -0.05f;
            kneeR = 0.14f;
            kneeL = 0.10f;
        }

        void vertical() {
            clear();
            head = -0.48f;
            armR = -2.8f;
            armL = -2.55f;
            rollR = 0.10f;
            rollL = -0.10f;
            bendR = -0.20f;
            bendL = -0.32f;
            legR = legL = -0.08f;
            kneeR = kneeL = 0.18f;
        }

        /**
         * Clap timeline: gather over ticks 0–4, clap 4–8, a hold 8–10, ready 10–14, then release
         * over 14–20 scales the values to zero. At age 8 the arms sit at -1.386 with yaw -0.505,
         * roll 0 and bend -0.08.
         */
        void clap(double age) {
            clear();
            float gather = progress(age, 0, 4), clap = progress(age, 4, 8),
                    ready = progress(age, 10, 14), release = progress(age, 14, 20);
            armR = armL = mix(mix(mix(-0.30f, 0.15f, gather), -1.386f, clap), -0.8f, ready);
            yawR = mix(mix(-0.1f, -0.505f, clap), -0.2f, ready);
            yawL = -yawR;
            rollR = mix(mix(mix(0.4f, 1f, gather), 0f, clap), 0.32f, ready);
            rollL = -rollR;
            bendR = bendL = mix(mix(mix(-0.4f, -0.6f, gather), -0.08f, clap), -0.5f, ready);
            legR = legL = 0.05f;
            kneeR = kneeL = 0.25f;
            // The leg rolls are left unscaled, so the fully released frame keeps the cleared
            // ±0.015.
            float keep = 1 - release;
            armR *= keep;
            armL *= keep;
            yawR *= keep;
            yawL *= keep;
            rollR *= keep;
            rollL *= keep;
            bendR *= keep;
            bendL *= keep;
            legR *= keep;
            legL *= keep;
            kneeR *= keep;
            kneeL *= keep;
        }

        /**
         * Weighted average with weights normalized by their sum; the caller guarantees the sum is
         * at least 1e-4, so the division is never by zero.
         */
        void blend(Frame a, float wa, Frame b, float wb, Frame c, float wc) {
            float total = wa + wb + wc, ka = wa / total, kb = wb / total,
                    kc = wc / total;
            body = a.body * ka + b.body * kb + c.body * kc;
            bodyY = a.bodyY * ka + b.bodyY * kb + c.bodyY * kc;
            bodyBend = a.bodyBend * ka + b.bodyBend * kb + c.bodyBend * kc;
            head = a.head * ka + b.head * kb + c.head * kc;
            armR = a.armR * ka + b.armR * kb + c.armR * kc;
            armL = a.armL * ka + b.armL * kb + c.armL * kc;
            yawR = a.yawR * ka + b.yawR * kb + c.yawR * kc;
            yawL = a.yawL * ka + b.yawL * kb + c.yawL * kc;
            rollR = a.rollR * ka + b.rollR * kb + c.rollR * kc;
            rollL = a.rollL * ka + b.rollL * kb + c.rollL * kc;
            bendR = a.bendR * ka + b.bendR * kb + c.bendR * kc;
            bendL = a.bendL * ka + b.bendL * kb + c.bendL * kc;
            legR = a.legR * ka + b.legR * kb + c.legR * kc;
            legL = a.legL * ka + b.legL * kb + c.legL * kc;
            legRollR = a.legRollR * ka + b.legRollR * kb + c.legRollR * kc;
            legRollL = a.legRollL * ka + b.legRollL * kb + c.legRollL * kc;
            kneeR = a.kneeR * ka + b.kneeR * kb + c.kneeR * kc;
            kneeL = a.kneeL * ka + b.kneeL * kb + c.kneeL * kc;
        }

        /**
         * Writes a bone's values into out and returns false for unhandled pairs. POSITION only
         * sets body Y, BEND uses the middle slot, and "torso" returns zeros as handled, which
         * pulls it toward zero by the blend strength.
         */
        boolean value(String bone, TransformType type, float[] out) {
            out[0] = out[1] = out[2] = 0;
            if (type == TransformType.POSITION) {
                if (!bone.equals("body")) return false;
                out[1] = bodyY;
                return true;
            }
            if (type == TransformType.BEND) {
                switch (bone) {
                    case "rightArm" -> out[1] = bendR; case "leftArm" -> out[1] = bendL;
                    case "rightLeg" -> out[1] = kneeR; case "leftLeg" -> out[1] = kneeL;
                    case "body" -> out[1] = bodyBend;
                    case "torso" -> {}
                    default -> { return false; }
                }
                return true;
            }
            if (type != TransformType.ROTATION) return false;
            switch (bone) {
                case "rightArm" -> { out[0] = armR; out[1] = yawR; out[2] = rollR; }
                case "leftArm" -> { out[0] = armL; out[1] = yawL; out[2] = rollL; }
                case "rightLeg" -> { out[0] = legR; out[2] = legRollR; }
                case "leftLeg" -> { out[0] = legL; out[2] = legRollL; }
                case "body" -> out[0] = body;
                case "torso" -> {}
                case "head" -> out[0] = head;
                default -> { return false; }
            }
            return true;
        }
    }

    /**
     * A queued clap wave: its world origin, horizontal travel direction, the game tick it was
     * created and its RGB colour.
     */
    private record Wave(Vec3 origin, Vec3 forward, long at, float r, float g, float b) {}
}
