/*
 * Replaces the normal player model, on each player render event, with a posed mesh from
 * Suit2025.mesh, drawn whenever a suited player is in HeroInput9 phase 1 or 3, or in phase 2 while
 * its age is below 7. A per-player Display cache keeps the mesh together with the phase, age, game
 * time and style it was built for, so the mesh is rebuilt only when one of those changes. The mesh
 * is drawn in up to four material passes, then an optional model head with a wig and heat-glow
 * passes, and finally the event is canceled. Each vertex is rotated by the interpolated body yaw
 * and scaled by 0.9375. Public fields record the last style and frame counts.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.item.SuitPieces;
import dev.brivilia.item.SuitStyle;

import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class GroundPoseRenderer12 {
    /**
     * Default suit texture, used when the style is null or S2025; further down it is compared by
     * reference to decide whether a frame counts as styled.
     */
    private static final ResourceLocation SUIT = new ResourceLocation("brivilia", "textures/entity/suit.png");
    private static final ResourceLocation CAPE = new ResourceLocation("brivilia", "textures/entity/cape.png");
    private static final ResourceLocation EYES = new ResourceLocation("brivilia", "textures/entity/eyes_glow8.png");

    /**
     * Weak keys let entries for players that are no longer referenced elsewhere disappear; entries
     * are also removed explicitly whenever a player stops qualifying.
     */
    private static final WeakHashMap<AbstractClientPlayer, Display> DISPLAY = new WeakHashMap<>();
    public static String lastStyle = "none";
    /**
     * Counts frames whose suit texture differs from the default one.
     */
    public static long styledFrames;
    /**
     * Counts only frames rejected by the phase test, not the earlier early exits.
     */
    public static long inertFrames;

    private GroundPoseRenderer12() {
    }

    /**
     * Cached build inputs and the resulting mesh for one player, read and overwritten on every
     * drawn frame.
     */
    private static final class Display {
        int phase;
        double age;
        long time;
        SuitStyle style;
        List<GroundPoseMesh12.Quad> mesh;
    }

    /**
     * Either returns without touching the event or draws the whole mesh and cancels the event, so
     * both models are never drawn in the same frame.
     */
    @SubscribeEvent
    public static void render(RenderPlayerEvent.Pre event) {
        if (CapeRender24.preview(event.getPoseStack())) return;
        Player player = event.getEntity();
        if (!(player instanceof AbstractClientPlayer p)) return;
        // Any of these failures drops the cache entry, so the next qualifying frame starts with no
        // cached age or mesh.
        if (!ClientPowers.suited(p) || !p.m_6084_() || p.m_5833_() || p.m_20145_()
                || p.m_20159_() || p.m_5803_() || HeroInput9.priority(p)) {
            DISPLAY.remove(p);
            return;
        }
        int phase = HeroInput9.phase(p);
        // Phases 1 and 3 always pass; phase 2 passes only while its age is below 7, so phase 2 at
        // age 7 removes the entry and counts an inert frame.
        if (phase != 1 && phase != 3 && (phase != 2 || HeroInput9.age(p) >= 7)) {
            DISPLAY.remove(p);
            inertFrames++;
            return;
        }
        // The partial tick is clamped to 0..1 because it is added to the age and used to
        // interpolate the yaw.
        float partial = Math.max(0f, Math.min(1f, event.getPartialTick()));
        // The local player in first person is left to the vanilla renderer.
        Minecraft mc = Minecraft.m_91087_();
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) return;

        // The age is kept from running backwards within a phase. If the cached phase matches and
        // fewer than 20 game ticks have passed, the larger age wins: cached 5.8 against a new 5.3
        // keeps 5.8. If time went backwards or the gap is 20 ticks or more, the new age is used.
        Display display = DISPLAY.computeIfAbsent(p, ignored -> new Display());
        long time = p.m_9236_().m_46467_();
        double age = HeroInput9.age(p) + partial;
        if (display.phase == phase && time >= display.time && time - display.time < 20L) {
            age = Math.max(age, display.age);
        }
        SuitStyle style = SuitPieces.chestStyle(p);
        // The mesh is rebuilt on the first frame, on a change of phase or chest style, or on any
        // age change above 1e-4. Because the age includes the partial tick, it is rebuilt on
        // nearly every frame while the animation runs.
        if (display.mesh == null || display.phase != phase || display.style != style
                || Math.abs(display.age - age) > 1.0e-4) {
            display.mesh = Suit2025.mesh(phase, age, "slim".equals(p.m_108564_()), p, partial);
        }
        display.age = age;
        display.phase = phase;
        display.time = time;
        display.style = style;
        // Null or S2025 uses the built-in textures, and any other style asks Suit2025. A null cape
        // texture from that call later skips the cape pass.
        ResourceLocation suitTexture = style == null || style == SuitStyle.S2025 ? SUIT : Suit2025.wholeTexture(style);
        ResourceLocation capeTexture = style == null || style == SuitStyle.S2025 ? CAPE : Suit2025.capeTexture(style);
        lastStyle = style == null ? "none" : style.id;
        if (suitTexture != SUIT) styledFrames++;

        PoseStack stack = event.getPoseStack();
        stack.m_85836_();
        try {
            // The yaw delta is wrapped, so interpolation takes the short way round: a previous yaw
            // of 170 and a current yaw of -170 give a delta of -340, which wraps to 20, so half a
            // tick yields 180.
            float bodyYaw = p.f_20884_ + wrap(p.f_20883_ - p.f_20884_) * partial;
            // Negated yaw in radians; the cos and sin of this angle rotate every vertex and normal
            // about the vertical axis in emit.
            double yawRadians = Math.toRadians(-bodyYaw);
            double cos = Math.cos(yawRadians);
            double sin = Math.sin(yawRadians);
            float eye = FlightClient8.eyeIntensity(0f, p, partial);
            SuitStyle head = SuitHead40.style(p);
            // Material passes in order: 0 skin, 1 suit texture, 2 cape texture, 3 glowing eyes.
            for (int material = 0; material < 4; material++) {
                // The eye pass is skipped when its intensity is under 0.001 or when a model head
                // is present, because the head draws its own glow.
                if (material == 3 && (eye < 0.001f || head != null)) continue;
                if (material == 2 && capeTexture == null) continue;
                ResourceLocation texture = material == 0 ? p.m_108560_()
                        : material == 1 ? suitTexture
                        : material == 2 ? capeTexture : EYES;
                // The eye pass uses a different render type from the three textured passes.
                VertexConsumer out = event.getMultiBufferSource().m_6299_(material == 3
                        ? RenderType.m_110488_(texture)
                        : RenderType.m_110458_(texture));
                // Eyes use the packed light 0xf000f0 and fade through alpha; the other passes use
                // the event's light with full alpha.
                int light = material == 3 ? 0xf000f0 : event.getPackedLight();
                float alpha = material == 3 ? eye : 1f;
                // Each pass walks the whole mesh and keeps only the quads of its own material.
                for (GroundPoseMesh12.Quad quad : display.mesh) {
                    if (quad.material() != material) continue;
                    // A resolved model head replaces the skin's head quads.
                    if (material == 0 && head != null
                            && headQuad(quad, false)) continue;
                    emit(out, stack, quad.a(), quad.normal(), cos, sin, light, alpha);
                    emit(out, stack, quad.b(), quad.normal(), cos, sin, light, alpha);
                    emit(out, stack, quad.c(), quad.normal(), cos, sin, light, alpha);
                    emit(out, stack, quad.d(), quad.normal(), cos, sin, light, alpha);
                }
            }
            if (head != null) {
                // The model head, drawn fully opaque over the head quads.
                VertexConsumer ghead = event.getMultiBufferSource().m_6299_(
                        RenderType.m_110458_(SuitHead40.readyTexture(head)));
                // chest=true limits this to base-layer head quads, drawn with the event's light
                // and full colour.
                emitHead(ghead, stack, display.mesh, true, cos, sin, event.getPackedLight(), 1f, 1f);
                // The wig reuses the same buffer and texture as the head, so it is batched with
                // the head.
                emitWig(ghead, stack, display.mesh, head, cos, sin, event.getPackedLight());
                SuitHead40.groundPoseHeads++;
                // Heat glow: an eye pass, then a core pass when it is strong enough.
                float heat = SuitHead40.heat(p, partial);
                float ea = SuitHead40.eyeAlpha(heat);
                // The eye pass needs both the heat and its alpha above 0.002; the core pass is
                // nested inside it, so it never appears without the eye pass.
                if (heat > 0.002f && ea > 0.002f) {
                    emitHead(event.getMultiBufferSource().m_6299_(SuitHead40.eyeType(head)),
                            stack, display.mesh, true, cos, sin, 0xf000f0,
                            SuitHead40.eyeScale(heat), ea);
                    SuitHead40.eyePasses++;
                    float ca = SuitHead40.coreAlpha(heat);
                    if (ca > 0.002f) {
                        emitHead(event.getMultiBufferSource().m_6299_(SuitHead40.coreType(head)),
                                stack, display.mesh, true, cos, sin, 0xf000f0, 1f, ca);
                        SuitHead40.corePasses++;
                    }
                }
            }
            // The event is canceled only after every pass has been queued, which suppresses the
            // vanilla model for this frame.
            event.setCanceled(true);
        } finally {
            // This runs in the finally block, so it executes even when a pass throws.
            stack.m_85849_();
        }
    }

    /**
     * Brings an angle into -180..180 (180 itself maps to -180). Java's % keeps the sign, so 350
     * becomes -10 and -350 becomes 10.
     */
    private static float wrap(float degrees) {
        degrees %= 360f;
        if (degrees >= 180f) degrees -= 360f;
        if (degrees < -180f) degrees += 360f;
        return degrees;
    }

    /**
     * Uses full white colour and passes only the alpha through.
     */
    private static void emit(VertexConsumer out, PoseStack stack, GroundPoseMesh12.Vertex vertex,
            GroundPoseMesh12.V n, double cos, double sin, int light, float alpha) {
        emit(out, stack, vertex, n, cos, sin, light, 1f, alpha);
    }

    private static void emit(VertexConsumer out, PoseStack stack, GroundPoseMesh12.Vertex vertex,
            GroundPoseMesh12.V n, double cos, double sin, int light, float rgb, float alpha) {
        GroundPoseMesh12.V p = vertex.p();
        // The position is rotated about Y by the yaw and then scaled by 0.9375; the normal below
        // gets the same rotation without the scale.
        float x = (float) ((p.x() * cos + p.z() * sin) * 0.9375);
        float y = (float) (p.y() * 0.9375);
        float z = (float) ((-p.x() * sin + p.z() * cos) * 0.9375);
        out.m_252986_(stack.m_85850_().m_252922_(), x, y, z)
                .m_85950_(rgb, rgb, rgb, alpha)
                .m_7421_(vertex.u(), vertex.v())
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(stack.m_85850_().m_252943_(), (float) (n.x() * cos + n.z() * sin),
                        (float) n.y(), (float) (-n.x() * sin + n.z() * cos))
                .m_5752_();
    }

    /**
     * A quad counts as head when it is skin material and the midpoint of its a and c UVs lies in
     * the top quarter of the texture. For example, v values of 0 and 0.125 give 0.0625, which is
     * below 0.25. With chest set, the midpoint u must also be below 0.5.
     */
    static boolean headQuad(GroundPoseMesh12.Quad q, boolean chest) {
        float centerU = (q.a().u() + q.c().u()) * 0.5f;
        float centerV = (q.a().v() + q.c().v()) * 0.5f;
        return q.material() == 0 && centerV < 0.25f && (!chest || centerU < 0.5f);
    }

    /**
     * Draws the skin's head quads (only the base layer, u < 0.5, when {@code chest} is set)
     * with the given light, color and alpha.
     */
    private static void emitHead(VertexConsumer out, PoseStack stack,
            List<GroundPoseMesh12.Quad> mesh, boolean chest, double cos, double sin,
            int light, float rgb, float alpha) {
        // Head quads keep their own UVs and go through the same yaw rotation and scale as the main
        // mesh.
        for (GroundPoseMesh12.Quad q : mesh) {
            if (!headQuad(q, chest)) continue;
            emit(out, stack, q.a(), q.normal(), cos, sin, light, rgb, alpha);
            emit(out, stack, q.b(), q.normal(), cos, sin, light, rgb, alpha);
            emit(out, stack, q.c(), q.normal(), cos, sin, light, rgb, alpha);
            emit(out, stack, q.d(), q.normal(), cos, sin, light, rgb, alpha);
        }
    }

    /**
     * Draws the model head's wig, scaled and centered onto the bounds of the
     * base head quads. Skipped when {@code SuitHead40.qaHideWig} is set.
     */
    private static void emitWig(VertexConsumer out, PoseStack stack,
            List<GroundPoseMesh12.Quad> mesh, SuitStyle style, double cos, double sin,
            int light) {
        if (SuitHead40.qaHideWig) return;
        // Min x, y, z followed by max x, y, z, starting at the infinities so the first point sets
        // all six bounds.
        double[] b = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (GroundPoseMesh12.Quad q : mesh) {
            if (!headQuad(q, true)) continue;
            bound(b, q.a().p());
            bound(b, q.b().p());
            bound(b, q.c().p());
            bound(b, q.d().p());
        }
        if (!(b[3] > b[0])) return; // head geometry unavailable — no bounds to map by
        // The head's x span is mapped to the wig's 16 model units, so scale equals span times 2: a
        // span of 0.5 gives 1.0.
        double scale = (b[3] - b[0]) / 8.0 * 16.0; // 16-unit model → ground-head span
        // The wig is centred on the middle of the head bounds.
        double ox = (b[0] + b[3]) * 0.5;
        double oy = (b[1] + b[4]) * 0.5;
        double oz = (b[2] + b[5]) * 0.5;
        SuitHead40.Wig wig = SuitHead40.Wig.of(style);
        Matrix4f pose = stack.m_85850_().m_252922_();
        Matrix3f normal = stack.m_85850_().m_252943_();
        // Each wig quad has 12 position floats (4 corners of x, y, z), two UV floats shared by all
        // four corners, and one direction index.
        for (int quad = 0; quad < wig.quads; quad++) {
            int d = wig.dir[quad];
            // Wig directions are mirrored on Y and Z.
            double bnx = SuitHead40.Wig.NX[d], bny = -SuitHead40.Wig.NY[d],
                    bnz = -SuitHead40.Wig.NZ[d];
            float ngx = (float) (bnx * cos + bnz * sin);
            float ngy = (float) bny;
            float ngz = (float) (-bnx * sin + bnz * cos);
            float u0 = wig.uv[quad * 2];
            float v0 = wig.uv[quad * 2 + 1];
            for (int c = 0; c < 4; c++) {
                int p = quad * 12 + c * 3;
                double mx = ox + wig.pos[p] * scale;
                // Y is shifted by 0.25 model units and then negated, and Z is negated, which keeps
                // the mirroring used for the normals.
                double my = oy - (wig.pos[p + 1] + 0.25) * scale;
                double mz = oz - wig.pos[p + 2] * scale;
                float x = (float) ((mx * cos + mz * sin) * 0.9375);
                float y = (float) (my * 0.9375);
                float z = (float) ((-mx * sin + mz * cos) * 0.9375);
                out.m_252986_(pose, x, y, z)
                        .m_85950_(1f, 1f, 1f, 1f)
                        .m_7421_(u0, v0)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(light)
                        .m_252939_(normal, ngx, ngy, ngz)
                        .m_5752_();
            }
        }
        // Counted only when bounds were found and the wig was actually emitted.
        SuitHead40.wigFrames++;
    }

    /**
     * Widens the six-slot box in place to contain p.
     */
    private static void bound(double[] b, GroundPoseMesh12.V p) {
        b[0] = Math.min(b[0], p.x());
        b[1] = Math.min(b[1], p.y());
        b[2] = Math.min(b[2], p.z());
        b[3] = Math.max(b[3], p.x());
        b[4] = Math.max(b[4], p.y());
        b[5] = Math.max(b[5], p.z());
    }

}
