/*
 * Tracks a smoothed flight "flow" per player and draws wind streaks around flying players. tick
 * updates each player's Flow in a shared static map, covering smoothed speed, heading and a
 * strength value with its previous-tick copies. render runs in the after-particles stage and reads
 * those flows through intensity. In that pass it drops flows not ticked for more than 40 game
 * ticks and builds an orthonormal frame from each flow's heading. It then emits stream ribbons
 * made of translucent quads. render draws nothing for a player until tick has created that
 * player's flow.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class FlightVfxRenderer {
    /**
     * Shared by tick and render; entries are removed only by clear or by the staleness prune in
     * render.
     */
    private static final Map<UUID, Flow> FLOWS = new HashMap<>();
    /**
     * Number of quads emitted by the last after-particles pass, three for each ribbon call.
     */
    private static int renderedQuads;

    private static final class Flow {
        Vec3 position;
        Vec3 direction = new Vec3(0, 0, 1);
        Vec3 oldDirection = direction;
        double speed;
        float strength;
        float oldStrength;
        /**
         * World game time of the last tick for this flow.
         */
        long seen;
    }

    private FlightVfxRenderer() { }

    public static void tick(AbstractClientPlayer player, boolean flying, boolean ultimateLocked) {
        Minecraft mc = Minecraft.m_91087_();
        Flow flow = FLOWS.computeIfAbsent(player.m_20148_(), ignored -> new Flow());
        flow.seen = player.m_9236_().m_46467_();
        // The previous values are kept so that intensity and render can interpolate by partial
        // tick.
        flow.oldStrength = flow.strength;
        flow.oldDirection = flow.direction;
        // A jump of more than four blocks in one tick resets the flow instead of counting as motion.
        Vec3 current = player.m_20182_();
        // The first tick for a flow has no previous position and so counts as zero movement.
        Vec3 movement = flow.position == null ? Vec3.f_82478_ : current.m_82546_(flow.position);
        flow.position = current;
        if (movement.m_82556_() > 16.0D || !ClientPowers.suited(player) || !player.m_6084_() || player.m_5833_()
            || player.m_20159_() || ultimateLocked || !flying || player.m_20096_()) {
            // Strength drops to zero with no fade-out, while the heading is kept; position was
            // already updated, so the next tick measures from here.
            flow.strength = 0.0F; flow.oldStrength = 0.0F; flow.speed = 0.0D;
            return;
        }

        Vec3 deltaMovement = player.m_20184_();
        // Use whichever is larger: the observed position change or the entity's own motion.
        Vec3 velocity = movement.m_82556_() > deltaMovement.m_82556_() ? movement : deltaMovement;
        // Capped at 3 blocks per tick so that one odd sample can't push the smoothed speed too
        // far.
        double measured = Math.min(3.0D, velocity.m_82553_());
        // Exponential smoothing at 30% per tick; for example, starting from 0 with a steady 1.0
        // gives 0.3 and then 0.51.
        flow.speed += (measured - flow.speed) * 0.30D;
        // Very slow motion leaves the heading unchanged instead of steering it with noise.
        if (measured > 0.025D) {
            Vec3 bent = flow.direction.m_165921_(velocity.m_82541_(), 0.48D);
            // The heading moves 48% of the way to the new direction; a near reversal makes the
            // blend almost vanish. For example, (0,0,1) toward (0,0,-1) gives (0,0,0.04), with a
            // squared length of 0.0016, so the heading snaps to the new direction.
            flow.direction = bent.m_82556_() < 0.01D ? velocity.m_82541_() : bent.m_82541_();
        }

        // The local player only shows wind while actively steering with no screen open and the game running.
        boolean moving = measured > 0.10D;
        if (player == mc.f_91074_) {
            moving &= mc.f_91080_ == null && !mc.m_91104_()
                && (Math.abs(mc.f_91074_.f_108618_.f_108567_) + Math.abs(mc.f_91074_.f_108618_.f_108566_) > 0.01F
                || mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_());
        }
        // Maps a speed of 0.18 to 0 and 0.98 to 1 through smoothstep; a speed of 0.58 gives 0.5.
        float motion = smooth((float) ((flow.speed - 0.18D) / 0.80D));
        boolean throttle = player.m_20142_() || flow.speed > 0.95D;
        // Without throttle the streaks are held to 10% of their motion-based strength.
        float target = moving ? motion * (throttle ? 1.0F : 0.10F) : 0.0F;
        // Strength rises at 30% per tick but falls at 48%, so the effect fades out faster than it
        // fades in; tiny leftovers snap to zero.
        flow.strength += (target - flow.strength) * (target > flow.strength ? 0.30F : 0.48F);
        if (flow.strength < 0.003F) flow.strength = 0.0F;
    }

    public static void clear() { FLOWS.clear(); renderedQuads = 0; }

    public static float intensity(Player player, float partialTick) {
        Flow flow = FLOWS.get(player.m_20148_());
        // Unknown players get zero; otherwise strength is blended from the previous tick to the
        // current one by partialTick.
        return flow == null ? 0.0F : Mth.m_14179_(partialTick, flow.oldStrength, flow.strength);
    }

    public static int lastRenderedQuads() { return renderedQuads; }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Reset before the early returns, so the count reads 0 on frames where nothing is drawn.
        renderedQuads = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Prunes flows whose last tick is more than 40 game ticks old, such as those of players
        // who stopped being ticked.
        FLOWS.entrySet().removeIf(entry -> mc.f_91073_.m_46467_() - entry.getValue().seen > 40L);
        if (FLOWS.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        // The pose is pushed and shifted by the negative camera position so that world coordinates
        // can be written directly; the pop at the end balances this push.
        pose.m_85836_(); pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType type = groundType9();
        // One consumer serves all players and is flushed once with endBatch after the loop.
        VertexConsumer vertex = buffers.m_6299_(type);
        float partial = event.getPartialTick();
        for (AbstractClientPlayer other : mc.f_91073_.m_6907_()) {
            Flow flow = FLOWS.get(other.m_20148_());
            float intensity = intensity(other, partial);
            // A squared distance of 4096 means the player is skipped beyond 64 blocks from the
            // camera.
            if (flow == null || intensity < 0.008F || other.m_20238_(camera) > 4096.0D
                || !ClientPowers.suited(other) || !other.m_6084_()) continue;

            Vec3 forward = flow.oldDirection.m_165921_(flow.direction, partial).m_82541_();
            // Blending two nearly opposite headings can leave a vector too short to normalize, so
            // such frames are skipped.
            if (forward.m_82556_() < 0.5D) continue;
            float bodyYaw = Mth.m_14189_(partial, other.f_19859_, other.m_146908_()) * 0.017453292F;
            Vec3 facingRight = new Vec3(-Mth.m_14089_(bodyYaw), 0, -Mth.m_14031_(bodyYaw));
            // Removes the forward component from the body's right-facing vector; when that vector
            // lines up with forward, the fallbacks use forward crossed with world up, then the X
            // axis.
            Vec3 right = facingRight.m_82546_(forward.m_82490_(facingRight.m_82526_(forward))).m_82541_();
            if (right.m_82556_() < 0.1D) right = forward.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            if (right.m_82556_() < 0.1D) right = new Vec3(1, 0, 0);
            Vec3 up = right.m_82537_(forward).m_82541_();
            boolean firstPerson = other == mc.f_91074_ && mc.m_91288_() == other && mc.f_91066_.m_92176_().m_90612_();
            // In first person, streaks are drawn only when the flow heading and the player's
            // m_20252_ vector have a dot product of at least 0.60.
            if (firstPerson && forward.m_82526_(other.m_20252_(partial)) < 0.60D) continue;

            Vec3 center = other.m_20318_(partial).m_82520_(0.0D, other.m_20206_() * 0.60D, 0.0D);
            if (firstPerson) center = other.m_20299_(partial);
            double clock = (double) mc.f_91073_.m_46467_() + partial;
            // In third person, even and odd lines alternate sides and line/2 gives rows 0 to 3; in
            // first person there are two lines, both in row 0.
            int streamLines = firstPerson ? 2 : 8;
            for (int line = 0; line < streamLines; line++) {
                double side = line % 2 == 0 ? -1.0D : 1.0D;
                int vertical = line / 2;
                // The phase cycles from 0 to 1 at a rate that grows with speed; the per-line and
                // entity-id offsets keep lines and players out of step.
                double phase = frac(clock * (0.054D + Math.min(1.6D, flow.speed) * 0.015D)
                    + line * 0.173D + (other.m_19879_() % 7) * 0.11D);
                // The head sweeps from -0.12 to 1.30 with the tail 0.36 behind; the visible part
                // is clamped to [0,1]. At phase 0.05 the head is -0.049, so the line is skipped;
                // at phase 0.5 it spans 0.23 to 0.59.
                double head = phase * 1.42D - 0.12D;
                double tail = head - 0.36D;
                double begin = Math.max(0.0D, tail);
                double end = Math.min(1.0D, head);
                if (end <= begin) continue;

                double length = firstPerson ? 2.20D : 1.70D + intensity * 1.80D;
                double lateral = firstPerson ? 0.95D : 0.36D + vertical * 0.115D;
                // Rows 0 to 3 sit at -0.27, -0.09, 0.09 and 0.27 along the up axis.
                double vertical0 = firstPerson ? -0.04D : (vertical - 1.5D) * 0.18D;
                double back = firstPerson ? 1.15D : 0.48D;
                float strength = intensity * (firstPerson ? 0.14F : 0.44F);
                final int points = 10;
                Vec3 crossAxis = right.m_82490_(side).m_82549_(up.m_82490_((vertical - 1.5D) * 0.16D)).m_82541_();
                for (int i = 0; i < points; i++) {
                    // Splits the visible span into ten segments, each drawn as a pair of crossed
                    // ribbons.
                    double t0 = Mth.m_14139_(i / (double) points, begin, end);
                    double t1 = Mth.m_14139_((i + 1) / (double) points, begin, end);
                    Vec3 a = point(center, forward, right, up, side, lateral, vertical0, back, length, t0);
                    Vec3 b = point(center, forward, right, up, side, lateral, vertical0, back, length, t1);
                    Vec3 streamDirection = b.m_82546_(a).m_82541_();
                    // The blade faces across the stream and away from the line's side and row
                    // offset; depthNormal is perpendicular to both the blade and the stream.
                    Vec3 bladeNormal = crossAxis.m_82537_(streamDirection).m_82541_();
                    Vec3 depthNormal = streamDirection.m_82537_(bladeNormal).m_82541_();
                    float aAlpha = strength * envelope(t0, tail, head);
                    float bAlpha = strength * envelope(t1, tail, head);
                    double width = firstPerson ? 0.025D : 0.035D + intensity * 0.035D;
                    ribbon(vertex, pose.m_85850_().m_252922_(), a, b, bladeNormal, width, aAlpha, bAlpha);
                    // A second, crossed ribbon gives the flat strip some depth.
                    ribbon(vertex, pose.m_85850_().m_252922_(), a, b, depthNormal, width * 0.70D, aAlpha * 0.28F, bAlpha * 0.28F);
                }
            }
        }
        buffers.m_109912_(type);
        pose.m_85849_();
    }

    private static Vec3 point(Vec3 center, Vec3 forward, Vec3 right, Vec3 up,
                              double side, double lateral, double vertical0, double back, double length, double t) {
        // At t=0 the point is `back` ahead of center along forward, and at t=1 it is length-back
        // behind; the sideways spread grows with t and bulges by up to 0.16 at mid-stream.
        double wave = Math.sin(t * Math.PI) * 0.16D;
        return center.m_82549_(forward.m_82490_(back - t * length))
            .m_82549_(right.m_82490_(side * (lateral + wave + t * 0.12D)))
            .m_82549_(up.m_82490_(vertical0 + Math.sin(t * Math.PI * 1.2D) * 0.10D));
    }

    private static float envelope(double t, double tail, double head) {
        // Two sine arches, one over the moving tail-to-head window and one over the whole line,
        // make alpha zero at both ends of each; at the middle of both it is 1.
        double life = Math.sin(Math.PI * Mth.m_14008_((t - tail) / (head - tail), 0.0D, 1.0D));
        return (float) (life * Math.sin(Math.PI * Mth.m_14008_(t, 0.0D, 1.0D)));
    }

    private static void ribbon(VertexConsumer vertex, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 side,
                               double width, float alphaA, float alphaB) {
        // Three quads span the width: the middle band, between ±0.16, is at full alpha and the
        // outer bands fade to zero at the edges.
        final double[] offset = {-1.0D, -0.16D, 0.16D, 1.0D};
        final float[] profile = {0.0F, 1.0F, 1.0F, 0.0F};
        for (int i = 0; i < 3; i++) {
            vertex(vertex, matrix, a.m_82549_(side.m_82490_(width * offset[i])), alphaA * profile[i]);
            vertex(vertex, matrix, b.m_82549_(side.m_82490_(width * offset[i])), alphaB * profile[i]);
            vertex(vertex, matrix, b.m_82549_(side.m_82490_(width * offset[i + 1])), alphaB * profile[i + 1]);
            vertex(vertex, matrix, a.m_82549_(side.m_82490_(width * offset[i + 1])), alphaA * profile[i + 1]);
            renderedQuads++;
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 p, float alpha) {
        // Every vertex gets the same near-grey color; only alpha varies, clamped to [0,1].
        consumer.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
            .m_85950_(0.74F, 0.75F, 0.76F, Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
    }

    private static float smooth(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep on the clamped input: 0.5 gives 0.5 and 0.25 gives 0.15625.
        return t * t * (3.0F - 2.0F * t);
    }

    private static double frac(double value) { return value - Math.floor(value); }

    public static RenderType groundType9() { return AirType.WISPS; }

    private static final class AirType extends RenderType {
        private AirType(String name, VertexFormat format, VertexFormat.Mode mode, int buffer, boolean crumbling, boolean sort,
                        Runnable begin, Runnable end) {
            super(name, format, mode, buffer, crumbling, sort, begin, end);
        }

        /**
         * Quad mode matches the four-vertex groups that ribbon emits; the buffer size is 8192 and
         * the sort flag is true.
         */
        private static final RenderType WISPS = m_173215_("superman_flight_air", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 8192, false, true,
            RenderType.CompositeState.m_110628_().m_173292_(AirType.f_173104_).m_110685_(AirType.f_110139_)
                .m_110661_(AirType.f_110110_).m_110663_(AirType.f_110113_).m_110687_(AirType.f_110115_)
                .m_110691_(false));
    }
}
