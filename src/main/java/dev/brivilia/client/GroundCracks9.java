/*
 * Turns each accepted packet into a short-lived ground mark made of cracked block-top tiles around
 * a point, then draws those tiles every frame with the destroy-stage textures. add samples the
 * blocks in a circle, keeps tiles whose surface can be reached by an unblocked ray from just above
 * the point, and stores the mark in a shared static list. render prunes expired marks, grows each
 * tile's crack stage outward from the centre and fades the whole mark near its end. Both methods
 * clear the list when the client level object changes, so marks never carry over between levels.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.network.HeroFlight9Packet;
import dev.brivilia.power.GroundImpact9;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

public final class GroundCracks9 {
    /**
     * Ordered oldest first; add drops index 0 once six marks are held.
     */
    static final List<Mark> MARKS = new ArrayList<>();
    /**
     * Level the marks belong to, compared by identity so a new level object clears everything.
     */
    private static Object world;
    /**
     * Lazily filled cache of one render type per destroy stage 0 to 9, indexed by stage.
     */
    private static final RenderType[] TYPES = new RenderType[10];
    /**
     * Per-frame counters reset at the start of each render call; the running total is never reset.
     */
    public static int lastRenderedTiles24;
    public static int lastRenderedQuads24;
    public static long totalRenderedQuads24;

    record Edge(double ax, double az, double bx, double bz, double y, float width, float progress) {}

    /**
     * One impact: id and serial identify it, kind picks lifetime and growth speed, start is
     * back-dated by the packet age.
     */
    static final class Mark {
        int id, serial, kind, duration; long start; float radius; final List<Tile> tiles = new ArrayList<>();
    }
    /**
     * radial is distance divided by radius (0 centre, 1 rim), peakStage caps the crack stage and
     * rotation picks one of four texture turns.
     */
    record Tile(int x, int z, double y, float radial, int peakStage, int rotation) {}

    private GroundCracks9() {}

    public static void clear() {
        MARKS.clear(); world = null;
        lastRenderedQuads24 = 0; lastRenderedTiles24 = 0;
    }

    public static void add(HeroFlight9Packet p) {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        if (level == null || client.f_91074_ == null) return;
        if (world != level) { clear(); world = level; }
        // Rejects NaN, infinite, non-positive and over-8 radii before the block loop, which scales
        // with radius squared.
        if (!Float.isFinite(p.radius()) || p.radius() <= 0F || p.radius() > 8F) return;
        // A repeated entity id and serial pair is ignored, so resent packets do not stack.
        if (MARKS.stream().anyMatch(m -> m.id == p.entityId() && m.serial == p.serial())) return;
        Mark mark = new Mark();
        mark.id = p.entityId(); mark.serial = p.serial(); mark.kind = p.phase();
        // The age is capped at 30 ticks so a late packet starts partway through its animation
        // instead of nearly expired.
        mark.radius = p.radius(); mark.start = level.m_46467_() - Math.min(p.age(), 30);
        mark.duration = mark.kind == 1 ? 36 : mark.kind == 3 ? 120 : 85;
        // A kind 2 mark replaces any kind 1 mark from the same entity.
        if (mark.kind == 2) MARKS.removeIf(item -> item.id == mark.id && item.kind == 1);
        int minX = (int)Math.floor(p.x() - mark.radius), maxX = (int)Math.floor(p.x() + mark.radius);
        int minZ = (int)Math.floor(p.z() - mark.radius), maxZ = (int)Math.floor(p.z() + mark.radius);
        Vec3 eye = new Vec3(p.x(), p.y() + 0.35, p.z());
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            double dist = Math.hypot(x + 0.5 - p.x(), z + 0.5 - p.z());
            if (dist > mark.radius) continue;
            var found = GroundImpact9.surface(level, x + 0.5, p.y() + 0.2, z + 0.5);
            if (found == null) continue;
            // Lifts the quad a little above the found block's top so it sits over the surface.
            double surfaceY = found.m_123342_() + 1.004;
            Vec3 tileTarget = new Vec3(x + 0.5, surfaceY + 0.025, z + 0.5);
            boolean loaded = true;
            // Thirteen sample points along the ray; one unloaded block position drops the tile
            // before the clip test is made.
            for (int i = 0; i <= 12; i++) {
                double t = i / 12.0;
                BlockPos at = BlockPos.m_274446_(new Vec3(
                        p.x() + (tileTarget.f_82479_ - p.x()) * t,
                        eye.f_82480_ + (tileTarget.f_82480_ - eye.f_82480_) * t,
                        p.z() + (tileTarget.f_82481_ - p.z()) * t));
                if (!level.m_46805_(at)) { loaded = false; break; }
            }
            if (!loaded) continue;
            var hit = level.m_45547_(new ClipContext(eye, tileTarget,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.f_91074_));
            // Any hit means the surface is hidden from the impact point, so no crack is drawn
            // there.
            if (hit.m_6662_() != HitResult.Type.MISS) continue;
            int h = x * 73428767 ^ z * 912931 ^ mark.id * 31 ^ mark.serial;
            float r = (float)(dist / mark.radius);
            // Example: r 0.5 gives 9 minus 3, so 6, plus the hash bit, so 6 or 7; at the centre 9
            // or 10 is capped to 9, and at the rim it gives 3 or 4.
            int peak = Math.max(2, Math.min(9, (int)(9F - r * 6F) + (h & 1)));
            mark.tiles.add(new Tile(x, z, surfaceY, r, peak, h & 3));
        }
        if (mark.tiles.isEmpty()) return;
        // The list holds at most six marks; the oldest is evicted.
        if (MARKS.size() >= 6) MARKS.remove(0);
        MARKS.add(mark);
    }

    public static void render(RenderLevelStageEvent event) {
        // Draws only once per frame, in the stage after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        lastRenderedQuads24 = 0; lastRenderedTiles24 = 0;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.f_91073_ != world) { clear(); return; }
        long now = client.f_91073_.m_46467_();
        // Drops finished marks and any whose start is more than two ticks ahead of now.
        MARKS.removeIf(item -> now - item.start > item.duration || now < item.start - 2);
        if (MARKS.isEmpty()) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        boolean[] stageUsed = new boolean[10];
        // Everything is shifted by minus the camera so tiles use world coordinates; finally pops
        // the pose even if drawing throws.
        pose.m_85836_();
        try {
            pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
            for (Mark mark : MARKS) {
                float age = (now - mark.start) + event.getPartialTick();
                // Kind 1 spreads over 22 ticks and the others over 8; alpha falls from 1 to 0 over
                // the last 25 ticks.
                float growth = clamp(age / (mark.kind == 1 ? 22F : 8F));
                float alpha = clamp((mark.duration - age) / 25F);
                for (Tile tile : mark.tiles) {
                    // Centre tiles start at growth 0 and rim tiles at 0.45; for example growth 0.5
                    // and radial 0.5 give t 0.5, so peak 6 reaches stage 3.
                    float t = clamp((growth - tile.radial * 0.45F) / 0.55F);
                    if (t <= 0F || alpha <= 0F) continue;
                    int stage = Math.max(0, Math.min(9, (int)(t * tile.peakStage)));
                    if (TYPES[stage] == null) TYPES[stage] =
                            RenderType.m_110494_(new ResourceLocation("minecraft",
                                    "textures/block/destroy_stage_" + stage + ".png"));
                    VertexConsumer consumer = buffers.m_6299_(TYPES[stage]);
                    float strength = alpha * (mark.kind == 1 ? 0.82F : 0.94F);
                    drawTile(consumer, pose, tile, strength);
                    stageUsed[stage] = true;
                    lastRenderedTiles24++; lastRenderedQuads24++; totalRenderedQuads24++;
                }
            }
            // m_109912_ is called once per stage type that received tiles this frame.
            for (int i = 0; i < 10; i++) if (stageUsed[i]) buffers.m_109912_(TYPES[i]);
        } finally { pose.m_85849_(); }
    }

    private static float clamp(float value) { return Math.max(0F, Math.min(1F, value)); }

    /**
     * One horizontal quad covering the block cell at tile.y, white with alpha a and an upward
     * normal.
     */
    private static void drawTile(VertexConsumer c, PoseStack pose, Tile tile, float a) {
        double[] x = {tile.x, tile.x, tile.x + 1, tile.x + 1};
        double[] z = {tile.z, tile.z + 1, tile.z + 1, tile.z};
        float[] u = {0, 0, 1, 1};
        float[] v = {0, 1, 1, 0};
        for (int i = 0; i < 4; i++) {
            // Shifting the UV index by rotation turns the texture in 90 degree steps on the same
            // corners.
            int n = (i + tile.rotation) & 3;
            // 15728880 is full-bright packed light
            c.m_252986_(pose.m_85850_().m_252922_(), (float)x[i], (float)tile.y, (float)z[i])
                    .m_85950_(1F, 1F, 1F, a).m_7421_(u[n], v[n])
                    .m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(), 0F, 1F, 0F)
                    .m_5752_();
        }
    }
}
