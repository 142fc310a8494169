package dev.brivilia.ironman43.unibeam.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.ironman43.unibeam.UniAim43;
import dev.brivilia.ironman43.unibeam.UniConfig43;
import dev.brivilia.ironman43.unibeam.Unibeam43;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Unibeam renderer. Draws the beam layers, the charge gathering, the reactor faces, rings and impact
 * effects as camera-facing quads once the level has been rendered.
 * Passes, by blend mode:
 *   - BLEND passes: the wide haze layer, the charge aura, the muzzle/impact halos and the impact pulses.
 *   - ADD passes:   plasma layers, white core, beads, sparks, gathering, glows, rings and flares.
 * Billboarding uses the camera's left/up/look vectors against a pose that carries the view rotation
 * followed by the camera translation.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class UniFx43 {

    // --- textures ---
    static final ResourceLocation T_GLOW  = new ResourceLocation("brivilia", "textures/fx/ironman43/uni_glow.png");
    static final ResourceLocation T_BEAM  = new ResourceLocation("brivilia", "textures/fx/ironman43/uni_beam.png");
    static final ResourceLocation T_CORE  = new ResourceLocation("brivilia", "textures/fx/ironman43/uni_core.png");
    static final ResourceLocation T_RING  = new ResourceLocation("brivilia", "textures/fx/ironman43/uni_ring.png");
    static final ResourceLocation T_FLARE = new ResourceLocation("brivilia", "textures/fx/ironman43/uni_flare.png");

    /**
     * Packed light with both halves at 0xF0, so these quads ignore world lighting.
     */
    static final int FULL_BRIGHT = 0xF000F0;

    // White-hot at the core; cyan → blue in the outer envelope. The halo is a softer blue.
    static final float[] WHITE = {0.92f, 0.97f, 1.00f};
    static final float[] ICE   = {0.62f, 0.86f, 1.00f};
    static final float[] CYAN  = {0.30f, 0.70f, 1.00f};
    static final float[] BLUE  = {0.16f, 0.40f, 1.00f};
    static final float[] HALO  = {0.45f, 0.72f, 1.00f};

    /** Render statistics and telemetry of the local player's last beam. */
    public static long framesDrawn, chargeFrames, beamFrames, impactFrames, reactorFrames,
            streaksDrawn, motesDrawn, filamentsDrawn, vortexDrawn, ringsDrawn;
    public static int lastReactorQuads;
    public static float lastBeamLength;
    public static String lastBeamFrom = "", lastBeamTo = "", lastHit = "";

    // --- camera capture ---
    /** View rotation captured at AFTER_PARTICLES; rebuilt from the camera angles when that stage did not
     * run this frame. */
    private static final Matrix4f VIEW = new Matrix4f();
    private static boolean viewCaptured;

    /** Inverse of the AFTER_SKY pose matrix. Valid only for the frame it was set on
     * ({@code earlyFrame == frame}). */
    static final Matrix4f EARLY_INV = new Matrix4f();
    /** Projection captured at AFTER_SKY. */
    static final Matrix4f PROJ = new Matrix4f();
    /** Frame counter; {@code earlyFrame} is the frame of the last AFTER_SKY capture. */
    static int frame;
    static int earlyFrame = -1;

    private UniFx43() {}

    /** Cached quad RenderType per texture, one set for additive and one for translucent blending. */
    static final class Types extends RenderType {
        private Types(final String s, final VertexFormat vf, final VertexFormat.Mode vfcm, final int i,
                      final boolean b1, final boolean b2, final Runnable r1, final Runnable r2) { super(s, vf, vfcm, i, b1, b2, r1, r2); }

        private static RenderType make(final String kind, final ResourceLocation tex, final RenderStateShard.TransparencyStateShard transparency) {
            // The name joins the blend kind and the texture path, with '/' replaced, so each
            // cached type is distinct.
            return m_173215_("brivilia_ironman43_uni_" + kind + "_" + tex.m_135815_().replace('/', '_'),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173073_)
                            .m_173290_(new RenderStateShard.TextureStateShard(tex, true, false))
                            .m_110685_(transparency)
                            .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_)
                            .m_110691_(false));
        }

        private static final Map<ResourceLocation, RenderType> ADD = new HashMap<>(), BLEND = new HashMap<>();

        static RenderType add(final ResourceLocation tex) { return ADD.computeIfAbsent(tex, t -> make("add", t, f_110135_)); }
        static RenderType blend(final ResourceLocation tex) { return BLEND.computeIfAbsent(tex, t -> make("blend", t, f_110139_)); }
    }

    /** Captures matrices at AFTER_SKY and AFTER_PARTICLES and draws everything at AFTER_LEVEL. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanUnibeamRender(final RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            EARLY_INV.set(event.getPoseStack().m_85850_().m_252922_()).invert();
            PROJ.set(event.getProjectionMatrix());
            earlyFrame = frame;
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VIEW.set(event.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        final Minecraft mc = Minecraft.m_91087_();
        // Read and cleared together, so the next frame must capture AFTER_PARTICLES again;
        // otherwise a stale rotation would be used.
        final boolean captured = viewCaptured;
        viewCaptured = false;
        try {
            // Returning inside try still runs the finally block.
            if (mc.f_91073_ == null || UniVis43.ALL.isEmpty()) return;
            final double t = UniVis43.time(event.getPartialTick());
            final List<Draw> draws = collect(mc, event.getPartialTick(), t);
            if (draws.isEmpty()) return;

            if (!captured) { // no PARTICLES stage this frame: rebuild the view rotation from the camera
                // 0.017453292 is π/180 (degrees to radians). Pitch is applied first, then yaw +
                // 180. entityViewInverse() undoes this with the negated angles in the reverse
                // order.
                VIEW.rotationX(event.getCamera().m_90589_() * 0.017453292f)
                        .rotateY((event.getCamera().m_90590_() + 180.0f) * 0.017453292f);
            }
            // With shader transparency, copy the translucent target's depth into the main target and
            // bind the main target for writing.
            if (Minecraft.m_91085_()) {
                final RenderTarget translucent = mc.f_91060_.m_109828_();
                if (translucent != null) {
                    final RenderTarget main = mc.m_91385_();
                    main.m_83945_(translucent);
                    main.m_83947_(false);
                }
            }
            draw(mc, event.getCamera(), draws, t);
            framesDrawn++;
        } finally {
            // Reset here so an exception in a BLEND pass cannot leave premul false for the next
            // frame. This also covers the early returns above, which skip the passes that set it.
            premul = true;
            // Advanced in finally, even when nothing is drawn, so EARLY_INV is only trusted for
            // the frame whose AFTER_SKY ran. AFTER_SKY stores earlyFrame = frame before this
            // increment, so earlyFrame == frame holds only until this frame's AFTER_LEVEL ends.
            frame++;
            UniAnchor43.frame++;
        }
    }

    /** Inverse view rotation: the AFTER_SKY capture when it is from this frame, else rebuilt from the
     * camera yaw and pitch. */
    static Matrix4f entityViewInverse() {
        if (earlyFrame == frame) return EARLY_INV;
        final Camera c = Minecraft.m_91087_().f_91063_.m_109153_();
        // Inverse of rotationX(pitch)·rotateY(yaw + 180): the Y rotation is undone first, then X,
        // each with the negated angle.
        return new Matrix4f()
                .rotationY(-(c.m_90590_() + 180.0f) * 0.017453292f)
                .rotateX(-c.m_90589_() * 0.017453292f);
    }

    // --- collection ---

    /** Per-player resolved draw state. Lengths in blocks (len already reach-scaled). */
    static final class Draw {
        Player player;
        UniVis43 vis;
        boolean firstPerson;
        Vec3 origin, normal, to, front, dir; double len; boolean hitBlock; Vec3 hitNormal;
        float charge, chargeAge, fade = 1f, beam, reach, ignite, reactor;
        UniAnchor43.Anchor quads; // may be null
    }

    static List<Draw> collect(final Minecraft mc, final float partial, final double t) {
        final List<Draw> out = new ArrayList<>(2);
        for (final UniVis43 vis : UniVis43.ALL.values()) {
            if (!vis.shows(t)) continue;
            final Entity entity = mc.f_91073_.m_6815_(vis.id);
            if (!(entity instanceof final Player player) || player.m_20145_() || player.m_213877_()) continue;
            final Draw d = new Draw();
            d.player = player; d.vis = vis;
            d.firstPerson = UniAnchor43.firstPersonSelf(player);
            d.charge = vis.charge(t); d.chargeAge = vis.chargeAge(t);
            // After a charge is cancelled, fade the gathering out over the next 6 ticks.
            if (vis.cancelAt != -1E09 && vis.cancelAt >= vis.chargeAt && t >= vis.cancelAt) {
                d.fade = 1f - Unibeam43.smooth((float) ((t - vis.cancelAt) / 6.0));
            }
            d.beam = vis.beam(t); d.reach = vis.reach(t);
            d.ignite = vis.ignite(t); d.reactor = vis.reactor(t);
            // Players with no charge, beam or reactor light get no draw state.
            if (d.charge <= 0f && d.beam <= 0f && d.reactor <= 0f) continue;

            d.origin = UniAnchor43.origin(player, partial);
            d.normal = UniAnchor43.normal(player, partial);
            d.quads = UniAnchor43.quads(player);

            if (d.beam > 0f) {
                final Vec3 eye = player.m_20299_(partial), look = player.m_20252_(partial);
                final double range = player == mc.f_91074_ ? UniClient43.localRange : UniConfig43.range();
                final UniAim43.Hit aim = UniAim43.aim(player, eye, look, range);
                final UniAim43.Hit hit = UniAim43.beam(player, d.origin, aim, UniConfig43.beamRadius());
                d.to = hit.pos;
                final Vec3 v = d.to.m_82546_(d.origin);
                final double full = v.m_82553_();
                // Under 0.05 blocks there is no usable direction. The beam is switched off, and
                // dir stays null, which rings() checks before using it.
                if (full < 0.05) { d.beam = 0f; } else {
                    d.dir = v.m_82490_(1.0 / full);
                    // Example: a 20-block hit distance at reach 0.5 gives a 10-block beam.
                    d.len = full * d.reach; // scaled by the beam's current reach
                    d.front = d.origin.m_82549_(d.dir.m_82490_(d.len));
                    // An entity hit takes precedence. Even with a block also set, it counts as no
                    // block hit.
                    d.hitBlock = hit.block != null && hit.entity == null;
                    d.hitNormal = d.hitBlock && hit.face != null
                            ? new Vec3(hit.face.m_122429_(), hit.face.m_122430_(), hit.face.m_122431_())
                            : d.dir.m_82490_(-1.0);
                    if (player == mc.f_91074_) { // telemetry for the local player
                        lastBeamFrom = String.format("%.2f %.2f %.2f", d.origin.f_82479_, d.origin.f_82480_, d.origin.f_82481_);
                        lastBeamTo = String.format("%.2f %.2f %.2f", d.to.f_82479_, d.to.f_82480_, d.to.f_82481_);
                        lastBeamLength = (float) full;
                        lastHit = hit.entity != null ? hit.entity.m_6095_().m_147048_()
                                : hit.block != null ? "block" : "air";
                    }
                }
            }
            out.add(d);
        }
        return out;
    }

    /** Camera position and basis vectors for billboarding. */
    static final class View {
        double cx, cy, cz; // camera world position
        /**
         * Only lz defaults to 1; draw() overwrites all of these before use.
         */
        float rx, ry, rz, ux, uy, uz, lx, ly, lz = 1f;
    }

    // --- the render passes ---

    static void draw(final Minecraft mc, final Camera camera, final List<Draw> draws, final double t) {
        final Vec3 cam = camera.m_90583_();
        final PoseStack pose = new PoseStack();
        // Translation is appended after the view rotation, so vertices are given in world
        // coordinates. The camera position is subtracted first and the result is then rotated.
        pose.m_85850_().m_252922_().set(VIEW); // view rotation, then translate by the camera position
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        final Matrix4f matrix = pose.m_85850_().m_252922_();

        final View view = new View();
        view.cx = cam.f_82479_; view.cy = cam.f_82480_; view.cz = cam.f_82481_;
        final Vector3f left = camera.m_252775_(), up = camera.m_253028_();
        view.rx = -left.x; view.ry = -left.y; view.rz = -left.z; // right = -left
        view.ux = up.x; view.uy = up.y; view.uz = up.z;
        final Vector3f look = camera.m_253058_();
        view.lx = look.x; view.ly = look.y; view.lz = look.z; // camera forward

        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // When UniVfx43 renders the effect, only the reactor faces are drawn here.
        if (UniVfx43.draw(mc, camera, draws, t)) {
            final RenderType rq = Types.add(T_GLOW);
            final VertexConsumer vq = buffers.m_6299_(rq);
            for (final Draw d : draws) reactor(vq, matrix, d);
            // Each pass is flushed before the next buffer is fetched. This keeps all BLEND passes
            // drawn before the ADD passes, and keeps the ADD passes in the order written.
            buffers.m_109912_(rq);
            return;
        }

        premul = false;

        // BLEND passes — the wide haze layer, the charge aura and the muzzle/impact halos.
        RenderType rt = Types.blend(T_BEAM);
        VertexConsumer vc = buffers.m_6299_(rt);
        for (final Draw d : draws) if (d.beam > 0f) beamLayer(vc, matrix, view, d, t, 0);
        buffers.m_109912_(rt);

        rt = Types.blend(T_GLOW);
        vc = buffers.m_6299_(rt);
        for (final Draw d : draws) {
            // Charge aura around the origin, third person only.
            if (d.charge > 0f && d.chargeAge >= 0f && !d.firstPerson) {
                final float lv = UniGather43.level(d.chargeAge) * d.fade;
                sprite(vc, matrix, view, toward(view, d.origin, 0.2), 1.4f * UniGather43.halo(d.chargeAge),
                        HALO, 0.22f * lv * lv, 0f);
            }
            // Firing: a halo at the origin (third person) and at the hit point once at full reach.
            if (d.beam > 0f) {
                if (!d.firstPerson) sprite(vc, matrix, view, toward(view, d.origin, 0.2), 1.25f, HALO, 0.20f * d.beam, 0f);
                if (d.reach >= 0.999f) {
                    final float f = 0.85f + 0.15f * flicker(t, d.vis.id + 11);
                    sprite(vc, matrix, view, toward(view, d.to, 0.6), 1.9f * f, HALO, 0.32f * d.beam, 0f);
                }
            }
        }
        buffers.m_109912_(rt);

        // Impact pulses — expanding rings at the hit point.
        rt = Types.blend(T_RING);
        vc = buffers.m_6299_(rt);
        for (final Draw d : draws) if (d.beam > 0f && d.reach >= 0.999f) impactPulses(vc, matrix, d, t);
        buffers.m_109912_(rt);

        // ADD passes — plasma, white core, beads, sparks, gathering, glows, rings and flares.
        premul = true;
        // Plasma layers, beads, sparks at the hit, and the gathering ribbons.
        rt = Types.add(T_BEAM);
        vc = buffers.m_6299_(rt);
        for (final Draw d : draws) {
            if (d.beam > 0f) {
                beamLayer(vc, matrix, view, d, t, 1);
                beamLayer(vc, matrix, view, d, t, 2);
                beads(vc, matrix, view, d, t);
                if (d.reach >= 0.999f) sparks(vc, matrix, view, d, t);
            }
            if (d.charge > 0f && d.chargeAge >= 0f) gathering(vc, matrix, view, d, t, 0);
        }
        buffers.m_109912_(rt);

        // Thin white core line.
        rt = Types.add(T_CORE);
        vc = buffers.m_6299_(rt);
        for (final Draw d : draws) if (d.beam > 0f) beamLayer(vc, matrix, view, d, t, 3);
        buffers.m_109912_(rt);

        rt = Types.add(T_GLOW);
        vc = buffers.m_6299_(rt);
        for (final Draw d : draws) {
            reactor(vc, matrix, d);
            chestGlow(vc, matrix, view, d, t);
            if (d.charge > 0f && d.chargeAge >= 0f) gathering(vc, matrix, view, d, t, 1);
            // Impact core: a white and a cyan glow at the hit point.
            if (d.beam > 0f && d.reach >= 0.999f) {
                final Vec3 at = toward(view, d.to, 0.35);
                final float f = 0.85f + 0.15f * flicker(t, d.vis.id + 5);
                sprite(vc, matrix, view, at, 0.32f * f, WHITE, 0.95f * d.beam, 0f);
                sprite(vc, matrix, view, at, 0.90f * f, CYAN, 0.5f * d.beam, 0f);
                impactFrames++;
            }
        }
        buffers.m_109912_(rt);

        rt = Types.add(T_RING);
        vc = buffers.m_6299_(rt);
        for (final Draw d : draws) rings(vc, matrix, d, t);
        buffers.m_109912_(rt);

        // Flares at the origin and, at full reach, at the hit point.
        rt = Types.add(T_FLARE);
        vc = buffers.m_6299_(rt);
        for (final Draw d : draws) {
            if (d.beam <= 0f) continue;
            final float f = 0.85f + 0.15f * flicker(t, d.vis.id + 21);
            final float s = d.firstPerson ? 0.3f : 1f;
            // Muzzle flare, slowly spinning.
            sprite(vc, matrix, view, toward(view, d.origin.m_82549_(d.normal.m_82490_(0.03)), 0.12),
                    0.8f * f * s, ICE, 0.55f * d.beam, (float) t * 0.01f);
            if (d.reach >= 0.999f) {
                sprite(vc, matrix, view, toward(view, d.to, 0.4), 0.65f * f, ICE, 0.4f * d.beam, (float) t * -0.013f + 0.4f);
            }
        }
        buffers.m_109912_(rt);
    }

    /** One beam layer as a camera-facing strip of quads from the origin along the beam, sampled more
     * finely near the origin and near the tip of a growing beam. */
    static void beamLayer(final VertexConsumer vc, final Matrix4f matrix, final View view,
                          final Draw d, final double t, final int pass) {
        // The haze layer is skipped in first person, and so is any beam shorter than 0.02 blocks.
        if (d.len < 0.02 || pass == 0 && d.firstPerson) return; // no haze layer in first person

        // Four layers: 0 wide haze · 1 cyan plasma · 2 inner ice layer · 3 thin white core.
        final float hw, alpha, shimmer;
        final float[] rgb;
        switch (pass) {
            case 0 -> { hw = 0.50f; alpha = 0.42f; rgb = HALO; shimmer = 1f; }
            case 1 -> { hw = 0.28f; alpha = d.firstPerson ? 0.55f : 0.8f; rgb = CYAN; shimmer = 1f; }
            case 2 -> { hw = 0.17f; alpha = 0.85f; rgb = ICE; shimmer = 0.5f; }
            default -> { hw = 0.105f; alpha = 1f; rgb = WHITE; shimmer = 0.15f; }
        }
        // Fine steps up to this distance from the origin; coarser steps beyond.
        final double fineTo = d.firstPerson ? 4.0 : 1.2;

        Vec3 prevP = null, prevS = null;
        float prevA = 0f;
        final float flick = 0.92f + 0.08f * flicker(t, d.vis.id * 3 + pass);
        double s = 0;
        // Caps the strip at 320 segments. In third person that is 15 fine steps to 1.2 blocks plus
        // 305 coarse ones, about 62 blocks, before the loop ends short of len.
        for (int i = 0; i <= 320; i++) {
            final Vec3 p = d.origin.m_82549_(d.dir.m_82490_(s));
            final Vec3 side = side(view, p, d.dir);
            // Narrower right at the origin, widening over the first 0.22 blocks.
            final float near = 0.55f + 0.45f * Unibeam43.smooth((float) (s / 0.22));
            // In first person the strip starts thin and widens over the first two blocks.
            final float fp = d.firstPerson ? 0.3f + 0.7f * Unibeam43.smooth((float) ((s - 0.20) / 1.8)) : 1f;
            // Shimmer waves travelling along the beam.
            final double ph = t / 20.0;
            // The two waves add up to at most ±0.12, scaled by shimmer and further by 0.4 in first
            // person.
            final float wave = (float) (
                   Math.sin(2 * Math.PI * (s / 1.6 - ph * 18.0)) * 0.08
                 + Math.sin(2 * Math.PI * (s / 0.8 - ph * 30.0 + 0.3)) * 0.04);
            final float width = hw * near * fp * (1f + shimmer * (d.firstPerson ? 0.4f : 1f) * wave);
            // While the beam is still growing, fade its tip.
            final float tip = d.reach < 0.999f ? Unibeam43.smooth((float) ((d.len - s) / 0.6)) : 1f;
            final float a = alpha * d.beam * flick * tip;
            final Vec3 sv = side.m_82490_(width);
            // Each quad joins the previous sample to this one. U runs 0→1 across every segment and
            // V runs across the width.
            if (prevP != null) { // one quad per segment
                vertex(vc, matrix, prevP.f_82479_ - prevS.f_82479_, prevP.f_82480_ - prevS.f_82480_, prevP.f_82481_ - prevS.f_82481_, rgb, prevA, 0f, 0f);
                vertex(vc, matrix, prevP.f_82479_ + prevS.f_82479_, prevP.f_82480_ + prevS.f_82480_, prevP.f_82481_ + prevS.f_82481_, rgb, prevA, 0f, 1f);
                vertex(vc, matrix, p.f_82479_ + sv.f_82479_, p.f_82480_ + sv.f_82480_, p.f_82481_ + sv.f_82481_, rgb, a, 1f, 1f);
                vertex(vc, matrix, p.f_82479_ - sv.f_82479_, p.f_82480_ - sv.f_82480_, p.f_82481_ - sv.f_82481_, rgb, a, 1f, 0f);
            }
            prevP = p; prevS = sv; prevA = a;
            if (s >= d.len) break;
            // The step is clamped to len, so the last sample lands exactly on the beam front.
            // Steps are also fine within 0.8 blocks of a growing tip, so the tip fade has enough
            // samples.
            s = Math.min(d.len, s + (s < fineTo || (d.reach < 0.999f && d.len - s < 0.8) ? 0.08 : 0.20));
        }
        if (pass == 3) beamFrames++;
    }

    /** Bead sprites every 0.7 blocks along the beam, shown only when the beam is seen nearly end-on. */
    static void beads(final VertexConsumer vc, final Matrix4f matrix, final View view, final Draw d, final double t) {
        final Vec3 mid = d.origin.m_82549_(d.dir.m_82490_(d.len * 0.5));
        final Vec3 toMid = mid.m_82492_(view.cx, view.cy, view.cz);
        final double l = toMid.m_82553_();
        if (l < 1e-3) { return; }
        // |cos| of the angle between the camera-to-midpoint ray and the beam. The ramp input
        // crosses 0 at 0.82 (about 35°) and 1 at 0.97 (about 14°).
        final float al = (float) Math.abs(toMid.m_82490_(1.0 / l).m_82526_(d.dir));
        final float k = Unibeam43.smooth((al - 0.82f) / 0.15f);
        if (k <= 0f) { return; }

        // At most 60 beads, so beads reach no further than 42 blocks. Example: a 10-block beam
        // gets 14 beads.
        final int n = Math.min(60, (int) (d.len / 0.7));
        for (int i = 1; i <= n; i++) {
            final Vec3 p = d.origin.m_82549_(d.dir.m_82490_(i * 0.7));
            sprite(vc, matrix, view, p, 0.2f, ICE, 0.22f * k * d.beam, 0f);
        }
    }

    // --- reactor faces ---

    /** Additive quads over the anchor's reactor faces, tinted from ice toward white as the reactor
     * level rises. */
    static void reactor(final VertexConsumer vc, final Matrix4f matrix, final Draw d) {
        final float k = d.reactor;
        if (k <= 0.01f || d.quads == null) return;
        // Twelve floats per quad: four corners of x, y, z. They go through the world-space matrix
        // as given. UV 0.5, 0.5 samples the centre of the glow texture.
        final float[] q = d.quads.quads;
        // Tint the faces toward white-hot, keeping full blue.
        final float r = Mth.m_14179_(k, ICE[0], 1f);
        final float g = Mth.m_14179_(k, ICE[1], 1f);
        final float b = 1f;
        final float[] rgb = {r, g, b};
        // Example: k = 0.5 gives alpha 0.675. Alpha reaches 1 at k ≈ 0.88.
        final float alpha = Math.min(1f, 0.25f + 0.85f * k);
        for (int i = 0; i < d.quads.quadCount; i++) {
            final int o = i * 12;
            for (int c = 0; c < 4; c++) {
                vertex(vc, matrix, q[o + c * 3], q[o + c * 3 + 1], q[o + c * 3 + 2], rgb, alpha, 0.5f, 0.5f);
            }
        }
        // Overwritten per player, so it holds the quad count of the last player drawn.
        lastReactorQuads = d.quads.quadCount;
        reactorFrames++;
    }

    /** Glows at the origin: the reactor point, the charge halo, the firing hot spot and the ignite
     * flash; scaled down in first person. */
    static void chestGlow(final VertexConsumer vc, final Matrix4f matrix, final View view, final Draw d, final double t) {
        final float s = d.firstPerson ? 0.3f : 1f;
        final Vec3 at = toward(view, d.origin.m_82549_(d.normal.m_82490_(0.03)), 0.10);
        final float lvl = d.reactor;
        if (lvl > 0f) sprite(vc, matrix, view, at, (0.05f + 0.07f * lvl) * s, WHITE, 0.9f * lvl, 0f);

        if (d.charge > 0f && d.chargeAge >= 0f) {
            final float lv = UniGather43.level(d.chargeAge) * d.fade;
            final float halo = UniGather43.halo(d.chargeAge) * s;
            final float pulse = 0.92f + 0.08f * Mth.m_14031_(d.chargeAge * (0.9f + 1.6f * d.charge));
            sprite(vc, matrix, view, at, halo * 0.42f * pulse, ICE, 0.8f * lv, 0f);
            sprite(vc, matrix, view, at, halo, CYAN, 0.42f * lv, 0f);
            if (!d.firstPerson) {
                // The lifted sprite fades out as the charge age passes from 30 to 33.
                final float open = Unibeam43.smooth((d.chargeAge - 30f) / 3f);
                final Vec3 lift = d.origin.m_82549_(d.normal.m_82490_(0.3)).m_82520_(0, 0.13, 0);
                sprite(vc, matrix, view, toward(view, lift, 0.04), 0.34f, CYAN, 0.1f * lv * (1f - open), 0f);
            }
            chargeFrames++;
        }
        if (d.beam > 0f) { // firing hot spot
            final float f = 0.9f + 0.1f * flicker(t, d.vis.id + 31);
            sprite(vc, matrix, view, at, 0.17f * f * s, WHITE, d.beam, 0f);
            sprite(vc, matrix, view, at, 0.40f * f * s, ICE, 0.6f * d.beam, 0f);
            sprite(vc, matrix, view, at, 0.90f * s, CYAN, 0.32f * d.beam, 0f);
        }
        if (d.ignite > 0f) { // ignite flash, growing as it fades
            final float x = 1f - d.ignite;
            // x grows as ignite falls, so the flash widens from 0.45 to 0.9 while it fades.
            sprite(vc, matrix, view, at, (0.45f + 0.45f * x) * s, WHITE, 0.9f * d.ignite, 0f);
        }
    }

    /** Charge gathering. Pass 0 draws filaments, mote streaks and the vortex as ribbons; pass 1 draws
     * the motes as glowing points. */
    static void gathering(final VertexConsumer vc, final Matrix4f matrix, final View view,
                          final Draw d, final double t, final int pass) {
        final Vec3 n = d.normal;
        final Vec3 u = perp(n);
        // n, u and w form the frame for gathering offsets, with u and w perpendicular to n.
        final Vec3 w = n.m_82537_(u).m_82541_();
        final float age = d.chargeAge, fade = d.fade;
        // A charge with no start time uses seed 0. Otherwise the seed changes per charge and per
        // player, so each charge gets its own layout.
        final long seed = d.vis.chargeAt == -1E09 ? 0 : (long) d.vis.chargeAt * 31 + d.vis.id;
        // Five slots: o[0..2] are offsets along n, u and w for at(). mote() also writes progress
        // to o[3] and brightness to o[4].
        final double[] o = new double[5], q = new double[5];

        if (pass == 0) {
            // 1) FILAMENTS — ribbons growing outward, brightest at the growing end.
            final double[] pr = new double[1];
            for (int j = 0; j < 8; j++) {
                final float k = UniGather43.filament(seed, j, age, pr) * fade;
                if (k <= 0.004f) continue;
                Vec3 prev = null;
                final int segs = 18;
                for (int i = 0; i <= segs; i++) {
                    final float x = (float) i / segs;
                    if (x > pr[0]) break; // only up to the filament's current extent
                    UniGather43.filamentPoint(seed, j, x, o);
                    final Vec3 p = at(d.origin, n, u, w, o);
                    if (prev != null) {
                        // Gaussian bump at the growing end: 1 at pr[0], about 0.37 at 0.1 behind
                        // it.
                        final float pulse = (float) Math.exp(-Math.pow((x - pr[0]) / 0.10, 2));
                        final float b = (0.22f + 0.90f * pulse) * k;
                        ribbon(vc, matrix, view, prev, p, 0.008f, 0.008f, WHITE, 0.75f * b, 0.75f * b, 1);
                        ribbon(vc, matrix, view, prev, p, 0.026f, 0.026f, CYAN, 0.28f * b, 0.28f * b, 1);
                    }
                    prev = p;
                }
                filamentsDrawn++;
            }
            // 2) MOTE STREAKS — a tapered ribbon from a slightly earlier point on each mote's path.
            for (int i = 0; i < 72; i++) {
                if (!UniGather43.mote(seed, i, age, o)) continue;
                final float x = (float) o[3];
                final float k = (float) o[4] * fade;
                final Vec3 p = at(d.origin, n, u, w, o);
                // The tail is sampled 0.18 earlier on the mote's path, clamped at the start.
                UniGather43.moteAt(seed, i, Math.max(0f, x - 0.18f), q);
                final Vec3 tail = at(d.origin, n, u, w, q);
                // Zero width and alpha at the tail make a tapered streak.
                ribbon(vc, matrix, view, tail, p, 0f, 0.010f, x > 0.55f ? ICE : CYAN, 0f, 0.75f * k, 2);
                streaksDrawn++;
            }
            // 3) VORTEX — three arms while the vortex light is up.
            final float vl = UniGather43.vortexLight(age) * fade;
            if (vl > 0.01f) {
                for (int k = 0; k < 3; k++) {
                    Vec3 prev = null;
                    for (int i = 0; i <= 14; i++) {
                        final float x = (float) i / 14;
                        UniGather43.vortex(k, x, age, o);
                        final Vec3 p = at(d.origin, n, u, w, o);
                        if (prev != null) {
                            final float b = vl * (0.25f + 0.75f * x);
                            ribbon(vc, matrix, view, prev, p, 0.009f, 0.009f, ICE, 0.85f * b, 0.85f * b, 1);
                            ribbon(vc, matrix, view, prev, p, 0.028f, 0.028f, CYAN, 0.28f * b, 0.28f * b, 1);
                        }
                        prev = p;
                    }
                }
                vortexDrawn++;
            }
        } else { // pass 1 — glowing points at the motes
            for (int i = 0; i < 72; i++) {
                if (!UniGather43.mote(seed, i, age, o)) continue;
                final float x = (float) o[3];
                final float k = (float) o[4] * fade;
                final Vec3 p = at(d.origin, n, u, w, o);
                sprite(vc, matrix, view, p, 0.022f + 0.012f * x, x > 0.6f ? WHITE : x > 0.3f ? ICE : CYAN, 0.95f * k, 0f);
                sprite(vc, matrix, view, p, 0.055f, CYAN, 0.3f * k, 0f);
                motesDrawn++;
            }
        }
    }

    static Vec3 at(final Vec3 c, final Vec3 n, final Vec3 u, final Vec3 w, final double[] o) {
        return new Vec3(c.f_82479_ + n.f_82479_ * o[0] + u.f_82479_ * o[1] + w.f_82479_ * o[2],
                c.f_82480_ + n.f_82480_ * o[0] + u.f_82480_ * o[1] + w.f_82480_ * o[2],
                c.f_82481_ + n.f_82481_ * o[0] + u.f_82481_ * o[1] + w.f_82481_ * o[2]);
    }

    // --- rings ---

    /** Charge rings at the origin, the ignite launch ring and the muzzle disc while firing. */
    static void rings(final VertexConsumer vc, final Matrix4f matrix, final Draw d, final double t) {
        final float s = d.firstPerson ? 0.35f : 1f;
        final Vec3 at = d.origin.m_82549_(d.normal.m_82490_(0.05));
        if (d.charge > 0f && d.chargeAge >= 0f) {
            final float[] rg = new float[2];
            // Ring brightness builds over the first 30 ticks of the charge.
            final float g = Unibeam43.smooth(d.chargeAge / 30f);
            for (int i = 0; i < 3; i++) {
                UniGather43.ring(i, d.chargeAge, rg);
                // A negative radius marks a ring that is not shown at this age.
                if (rg[0] < 0f) continue;
                disc(vc, matrix, at, d.normal, rg[0] * s, ICE, (0.3f + 0.35f * g) * rg[1] * d.fade, 3 + i);
                ringsDrawn++;
            }
        }
        // dir is null when the beam was not resolved this frame.
        if (d.ignite > 0f && d.dir != null) { // launch ring moving out along the beam
            final float x = 1f - d.ignite;
            disc(vc, matrix, at.m_82549_(d.dir.m_82490_(0.05 + 0.25 * x)), d.dir,
                    (0.18f + 1.1f * easeOut(x)) * s, WHITE, 0.85f * d.ignite, 9);
        }
        if (d.beam > 0f && d.dir != null && !d.firstPerson) { // muzzle disc, third person only
            // The fixed seed 7 keeps the muzzle disc from turning between frames.
            disc(vc, matrix, at.m_82549_(d.dir.m_82490_(0.02)), d.dir, 0.15f + 0.015f * flicker(t, d.vis.id + 41),
                    WHITE, 0.6f * d.beam, 7);
        }
    }

    /** Expanding ring pulses at the hit point: a new one every 3 ticks, each lasting 6. */
    static void impactPulses(final VertexConsumer vc, final Matrix4f matrix, final Draw d, final double t) {
        final Vec3 n = d.hitNormal;
        // Lifted 0.03 off a block face, or 0.30 toward the origin for entity or air hits.
        final Vec3 at = d.to.m_82549_(n.m_82490_(d.hitBlock ? 0.03 : 0.30));
        for (int i = 0; i < 2; i++) {
            // Pulses start on multiples of 3 ticks and last 6, so at most two are alive and two
            // iterations suffice. Example: at t = 10, base 3 has age 1 and base 2 has age 4.
            final double base = Math.floor(t / 3.0) - i; // start time of this pulse, in 3-tick steps
            final float a = (float) (t - base * 3.0);
            if (a < 0f || a > 6f) continue;
            final float r = 0.25f + 1.0f * easeOut(a / 6f);
            // Casting base to int gives each pulse a fixed turn for its whole life. The radius
            // grows from 0.25 to 1.25 while alpha falls linearly to 0 at age 6.
            disc(vc, matrix, at, n, r, HALO, 0.55f * d.beam * (1f - a / 6f), (int) base);
        }
    }

    /** Staggered spark bursts at the hit point, a new burst every 2 ticks. */
    static void sparks(final VertexConsumer vc, final Matrix4f matrix, final View view,
                       final Draw d, final double t) {
        final Vec3 n = d.hitNormal;
        final Vec3 at = d.to.m_82549_(n.m_82490_(d.hitBlock ? 0.05 : 0.25));
        final int now = (int) Math.floor(t / 2.0);
        for (int i = 0; i < 5; i++) {
            final int burst = now - i;
            final float age = (float) (t - burst * 2.0);
            // The seed depends only on the player and burst index, so a burst's sparks follow the
            // same paths on every frame. Five bursts cover the last 10 ticks.
            sparkBurst(vc, matrix, view, at, n, d.vis.id * 977L + burst, 6, age, 0.55f, d.beam);
        }
    }

    /** Spark streaks flying off around the normal, slowed by drag and pulled down by gravity. */
    static void sparkBurst(final VertexConsumer vc, final Matrix4f matrix, final View view,
                           final Vec3 at, final Vec3 n, final long seed, final int count,
                           final float age, final float speed, final float alpha) {
        final Vec3 u = perp(n);
        final Vec3 w = n.m_82537_(u);
        for (int i = 0; i < count; i++) {
            final float life = 5f + 6f * Unibeam43.hash(seed, i * 5);
            if (age >= life || age < 0f) continue;
            final float ang = 6.2831855f * Unibeam43.hash(seed, i * 5 + 1);
            final float spread = 0.3f + 1.0f * Unibeam43.hash(seed, i * 5 + 2);
            final float sp = speed * (0.45f + 0.75f * Unibeam43.hash(seed, i * 5 + 3));
            final Vec3 vel = n.m_82549_(u.m_82490_(Mth.m_14089_(ang) * spread))
                    .m_82549_(w.m_82490_(Mth.m_14031_(ang) * spread)).m_82541_().m_82490_(sp);
            // Position is the integral of vel·e^(−0.35a), which is vel·(1 − e^(−0.35a))/0.35. At
            // age 2 that factor is about 1.44.
            final double drag = 1.0 - Math.exp(-age * 0.35);
            final Vec3 pos = at.m_82549_(vel.m_82490_(drag / 0.35))
                    .m_82520_(0, -0.025 * age * age, 0); // position under drag plus gravity
            final Vec3 velNow = vel.m_82490_(Math.exp(-age * 0.35)).m_82520_(0, -0.05 * age, 0);
            // The tail trails by 1.6 × the current velocity, so streaks shorten as sparks slow.
            final Vec3 tail = pos.m_82546_(velNow.m_82490_(1.6));
            final float f = 1f - Unibeam43.smooth(age / life);
            final float[] col = age < 2f ? WHITE : age < 5f ? ICE : BLUE;
            ribbon(vc, matrix, view, tail, pos, 0.012f, 0.035f, col, 0f, alpha * f, 1);
        }
    }

    // --- math ---

    /** Moves a point toward the camera by {@code by}, at most half the distance. */
    static Vec3 toward(final View view, final Vec3 point, final double by) {
        final double dx = view.cx - point.f_82479_, dy = view.cy - point.f_82480_, dz = view.cz - point.f_82481_;
        final double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A point at the camera position has no direction to move in and is returned unchanged.
        if (l < 1e-4) return point;
        // Moving at most half the distance keeps the point in front of the camera. Example: by =
        // 0.6 at 0.8 blocks away moves it 0.4.
        final double k = Math.min(by, l * 0.5) / l;
        return new Vec3(point.f_82479_ + dx * k, point.f_82480_ + dy * k, point.f_82481_ + dz * k);
    }

    static float flicker(final double t, final int salt) {
        final float sinA = Mth.m_14031_((float) (t * 2.7 + salt));
        final float sinB = Mth.m_14031_((float) (t * 7.3 + salt * 1.7));
        // The hash input changes every half tick, giving stepped noise on top of the two sines.
        final float noise = Unibeam43.hash(salt, (int) Math.floor(t * 2.0)) - 0.5f;
        // Clamped to [0, 1]. Callers map it as 0.85 + 0.15f, for example, giving a range of 0.85
        // to 1.
        return Mth.m_14036_(0.5f + 0.25f * sinA + 0.15f * sinB + 0.3f * noise, 0f, 1f);
    }

    static float easeOut(final float x) {
        final float t = Mth.m_14036_(x, 0f, 1f);
        // Cubic ease-out, for example 0.5 → 0.875. Input is clamped, so values past 1 hold at 1.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    static Vec3 perp(final Vec3 n) {
        // The helper axis is switched when n is within about 26° of vertical (|y| ≥ 0.9), so the
        // cross product does not collapse.
        final Vec3 other = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return n.m_82537_(other).m_82541_();
    }

    /**
     * Must be false while BLEND passes emit vertices and true for ADD passes. vertex() reads it
     * for every call, so the order of the assignments in draw() matters.
     */
    private static boolean premul = true; // additive passes scale RGB by alpha; blend passes keep full RGB
    private static final org.joml.Vector4f V4 = new org.joml.Vector4f();

    /** Emit one full-bright vertex. With {@code premul} set, RGB is multiplied by the clamped alpha. */
    static void vertex(final VertexConsumer vc, final Matrix4f matrix, final double x, final double y,
                       final double z, final float[] rgb, final float alpha, final float texU, final float texV) {
        final float clamped = Mth.m_14036_(alpha, 0f, 1f);
        final float colorScale = premul ? clamped : 1f;
        // One scratch vector is shared by every vertex; the transformed values are consumed before
        // the next call.
        final Vector4f w = matrix.transform(V4.set((float) x, (float) y, (float) z, 1f));
        vc.m_5954_(w.x, w.y, w.z, rgb[0] * colorScale, rgb[1] * colorScale, rgb[2] * colorScale, clamped,
                texU, texV, OverlayTexture.f_118083_, FULL_BRIGHT, 0f, 1f, 0f);
    }

    /** Camera-facing sprite quad, rotated by rot radians in the view plane. */
    static void sprite(final VertexConsumer vc, final Matrix4f matrix, final View view, final Vec3 center,
                       final float r, final float[] rgb, final float alpha, final float rot) {
        // Near-invisible or zero-sized sprites emit no vertices.
        if (alpha <= 0.003f || r <= 0f) return;
        final float c = Mth.m_14089_(rot), s = Mth.m_14031_(rot);
        // a is the right axis turned by rot and b is the up axis turned by rot. The corners are ±a
        // ± b, so the sprite spans 2r.
        final float ax = (view.rx * c + view.ux * s) * r, ay = (view.ry * c + view.uy * s) * r, az = (view.rz * c + view.uz * s) * r;
        final float bx = (view.ux * c - view.rx * s) * r, by = (view.uy * c - view.ry * s) * r, bz = (view.uz * c - view.rz * s) * r;
        vertex(vc, matrix, center.f_82479_ - ax - bx, center.f_82480_ - ay - by, center.f_82481_ - az - bz, rgb, alpha, 0f, 1f);
        vertex(vc, matrix, center.f_82479_ + ax - bx, center.f_82480_ + ay - by, center.f_82481_ + az - bz, rgb, alpha, 1f, 1f);
        vertex(vc, matrix, center.f_82479_ + ax + bx, center.f_82480_ + ay + by, center.f_82481_ + az + bz, rgb, alpha, 1f, 0f);
        vertex(vc, matrix, center.f_82479_ - ax + bx, center.f_82480_ - ay + by, center.f_82481_ - az + bz, rgb, alpha, 0f, 0f);
    }

    /** Quad in the plane perpendicular to {@code n}, turned by an angle derived from {@code seed}. */
    static void disc(final VertexConsumer vc, final Matrix4f matrix, final Vec3 center, final Vec3 n,
                     final float r, final float[] rgb, final float alpha, final int seed) {
        if (alpha <= 0.003f || r <= 0f) return;
        final Vec3 u = perp(n), w = n.m_82537_(u);
        // The angle depends only on the seed, so a fixed seed gives the same orientation every
        // frame.
        final float ang = 6.2831855f * Unibeam43.hash(seed, 3);
        final Vec3 e1 = u.m_82490_(Mth.m_14089_(ang) * r).m_82549_(w.m_82490_(Mth.m_14031_(ang) * r));
        // n × e1 has length r only when n is a unit vector. With that, the quad is a square of
        // side 2r.
        final Vec3 e2 = n.m_82537_(e1);
        vertex(vc, matrix, center.f_82479_ - e1.f_82479_ - e2.f_82479_, center.f_82480_ - e1.f_82480_ - e2.f_82480_, center.f_82481_ - e1.f_82481_ - e2.f_82481_, rgb, alpha, 0f, 1f);
        vertex(vc, matrix, center.f_82479_ + e1.f_82479_ - e2.f_82479_, center.f_82480_ + e1.f_82480_ - e2.f_82480_, center.f_82481_ + e1.f_82481_ - e2.f_82481_, rgb, alpha, 1f, 1f);
        vertex(vc, matrix, center.f_82479_ + e1.f_82479_ + e2.f_82479_, center.f_82480_ + e1.f_82480_ + e2.f_82480_, center.f_82481_ + e1.f_82481_ + e2.f_82481_, rgb, alpha, 1f, 0f);
        vertex(vc, matrix, center.f_82479_ - e1.f_82479_ + e2.f_82479_, center.f_82480_ - e1.f_82480_ + e2.f_82480_, center.f_82481_ - e1.f_82481_ + e2.f_82481_, rgb, alpha, 0f, 0f);
    }

    /** Camera-facing ribbon from start to end in {@code segs} quads, width and alpha interpolated
     * along it. */
    static void ribbon(final VertexConsumer vc, final Matrix4f matrix, final View view, final Vec3 start, final Vec3 end,
                       final float w0, final float w1, final float[] rgb, final float a0, final float a1, final int segs) {
        final Vec3 d = end.m_82546_(start);
        final double len = d.m_82553_();
        if (len < 1e-5) return;
        final Vec3 dir = d.m_82490_(1.0 / len);
        for (int i = 0; i < segs; i++) {
            final double t0 = (double) i / segs, t1 = (double) (i + 1) / segs;
            final Vec3 p0 = start.m_82549_(d.m_82490_(t0)), p1 = start.m_82549_(d.m_82490_(t1));
            final Vec3 s0 = side(view, p0, dir).m_82490_(Mth.m_14179_((float) t0, w0, w1));
            final Vec3 s1 = side(view, p1, dir).m_82490_(Mth.m_14179_((float) t1, w0, w1));
            final float al0 = Mth.m_14179_((float) t0, a0, a1), al1 = Mth.m_14179_((float) t1, a0, a1);
            vertex(vc, matrix, p0.f_82479_ - s0.f_82479_, p0.f_82480_ - s0.f_82480_, p0.f_82481_ - s0.f_82481_, rgb, al0, (float) t0, 0f);
            vertex(vc, matrix, p0.f_82479_ + s0.f_82479_, p0.f_82480_ + s0.f_82480_, p0.f_82481_ + s0.f_82481_, rgb, al0, (float) t0, 1f);
            vertex(vc, matrix, p1.f_82479_ + s1.f_82479_, p1.f_82480_ + s1.f_82480_, p1.f_82481_ + s1.f_82481_, rgb, al1, (float) t1, 1f);
            vertex(vc, matrix, p1.f_82479_ - s1.f_82479_, p1.f_82480_ - s1.f_82480_, p1.f_82481_ - s1.f_82481_, rgb, al1, (float) t1, 0f);
        }
    }

    /** Unit vector across a beam along {@code dir} at {@code point}, perpendicular to the beam and to
     * the camera-to-point ray. */
    static Vec3 side(final View view, final Vec3 point, final Vec3 dir) {
        final double tx = point.f_82479_ - view.cx, ty = point.f_82480_ - view.cy, tz = point.f_82481_ - view.cz;
        // The side vector is (point − camera) × dir, so the strip always faces the camera.
        final double sx = ty * dir.f_82481_ - tz * dir.f_82480_;
        final double sy = tz * dir.f_82479_ - tx * dir.f_82481_;
        final double sz = tx * dir.f_82480_ - ty * dir.f_82479_;
        final double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // When the camera looks straight along the beam the cross product vanishes, so the camera
        // up vector is used.
        if (l < 1e-7) return new Vec3(view.ux, view.uy, view.uz); // looking down the beam
        return new Vec3(sx / l, sy / l, sz / l);
    }
}
