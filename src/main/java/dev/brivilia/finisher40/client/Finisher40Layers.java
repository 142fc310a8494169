/*
 * Draws a finisher's effects over entity heads on the client. Once per frame, at the after-sky
 * stage, finisherView stores the inverse view matrix and the camera position. A CaptureLayer,
 * added to player and living-entity renderers, then handles each involved entity: it poses the
 * model's head, turns that pose into a world-space origin and axes, and stores the result per
 * entity id as a Cap. It also reads the head's bounds and face UVs from a per-part HeadInfo cache,
 * which a recording vertex consumer fills. The same layer draws charred holes and heat quads on
 * victims' heads, and the caster's eye glow, whose fade is driven by Glow state that tickGlow
 * updates and pruneGlows evicts. No capture happens until finisherView has run at least once.
 */
package dev.brivilia.finisher40.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.finisher40.Finisher40;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The finisher's client-side visuals:
 * <ul>
 *   <li><b>Captured model heads.</b> A capture layer on the player and living-mob renderers
 *       records where each involved entity's head sits in the world and which UV rectangles
 *       its faces use.</li>
 *   <li><b>Hero glow.</b> The caster's eye glow, drawn over a suit head or a visible head.</li>
 *   <li><b>Impact holes.</b> Charred holes and heat over the victim's head.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Finisher40Layers {
    /**
     * Holds only static state and event hooks, so it is never instantiated.
     */
    private Finisher40Layers() {}

    /**
     * Each of these four textures backs one HoleType render type, and quad and hole stretch it
     * over a whole quad with UVs from 0 to 1.
     */
    static final ResourceLocation HOLE_GLOW =
            new ResourceLocation("brivilia", "textures/fx/finisher40_hole_glow.png");
    static final ResourceLocation HOLE_CHAR =
            new ResourceLocation("brivilia", "textures/fx/finisher40_hole_char.png");
    static final ResourceLocation HEAT_FACE_TEXTURE =
            new ResourceLocation("brivilia", "textures/fx/finisher40_heat_face.png");
    static final ResourceLocation HEAT_SIDE_TEXTURE =
            new ResourceLocation("brivilia", "textures/fx/finisher40_heat_side.png");

    /**
     * Passed as the light of every vertex and cube drawn here, so the effects ignore the light
     * argument the layer receives.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Scratch objects shared by every capture, so no allocation happens per entity; their contents
     * are only valid during a single capture call.
     */
    private static final Matrix4f VIEW_INV = new Matrix4f();
    private static final Matrix4f WORLD = new Matrix4f();
    private static final Vector3f V = new Vector3f();
    /**
     * Camera position from the last finisherView, added to camera-relative offsets to get world
     * coordinates.
     */
    private static double camX;
    private static double camY;
    private static double camZ;
    /**
     * Stays false until the first frame, while VIEW_INV is still an identity matrix that would
     * give wrong positions.
     */
    private static boolean viewOk;
    /**
     * Advances once per rendered frame and is compared with Cap.frame by fresh and recent.
     */
    static long frame;

    /** Once per frame: stores the inverse view matrix and camera position used by captures */
    @SubscribeEvent
    public static void finisherView(RenderLevelStageEvent e) {
        // The event fires for several stages each frame; filtering to one stage makes frame
        // advance exactly once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        frame++;
        // Inverting the level pose matrix lets capture multiply it with an entity's pose matrix,
        // which leaves only the camera-relative placement of the head.
        VIEW_INV.set(e.getPoseStack().m_85850_().m_252922_()).invert();
        Vec3 cam = e.getCamera().m_90583_();
        camX = cam.f_82479_;
        camY = cam.f_82480_;
        camZ = cam.f_82481_;
        viewOk = true;
    }

    // ---- Captured heads ----------------------------------------------------------------------

    /**
     * The world-space footprint of one entity's head for the frame it was last drawn: the
     * world position of the head's local origin plus its three local axis directions.
     */
    static final class Cap {
        /**
         * World position of the head's local origin, in blocks.
         */
        double ox, oy, oz;
        /**
         * Written by transformDirection, so any scale in the pose stays in their lengths; one
         * local unit along ax moves ax's length in the world.
         */
        final Vector3f ax = new Vector3f();
        final Vector3f ay = new Vector3f();
        final Vector3f az = new Vector3f();
        // Head box in the part's local units
        float minX = -0.25F, minY = -0.5F, minZ = -0.25F, maxX = 0.25F, maxY = 0.0F, maxZ = 0.25F;
        /**
         * Stays -1 until capture sets it to the current frame.
         */
        long frame = -1;
        /** Entity tick of the capture. */
        int tick;
        /** Head origin relative to the interpolated entity position. */
        double relX, relY, relZ;
        /**
         * Stays null when the renderer threw while its texture was being looked up.
         */
        ResourceLocation texture;
        /** UV rectangle (u0, v0, u1, v1) of the face with normal -z / +z / +x / -x / -y / +y;
         *  {@code null} = face not seen. */
        float[][] faces;

        /**
         * Maps a head-local point to the world by adding the axis vectors, each scaled by its
         * local coordinate, to the origin; for example (0, -0.25, 0) gives origin minus 0.25 times
         * ay, and out needs room for three values.
         */
        void world(float lx, float ly, float lz, double[] out) {
            out[0] = ox + ax.x() * lx + ay.x() * ly + az.x() * lz;
            out[1] = oy + ax.y() * lx + ay.y() * ly + az.y() * lz;
            out[2] = oz + ax.z() * lx + ay.z() * ly + az.z() * lz;
        }

        /**
         * With the default box the center is (0, -0.25, 0).
         */
        float centerX() { return (minX + maxX) * 0.5F; }
        float centerY() { return (minY + maxY) * 0.5F; }
        float centerZ() { return (minZ + maxZ) * 0.5F; }

        /** Eye line height within the head box */
        float eyeY() { return minY + 0.571F * (maxY - minY); }
        /** Horizontal eye offset from the center, capped */
        float eyeX() { return Math.min(0.1415625F, 0.283F * (maxX - minX)); }
        /** One texture pixel of the head's width (heads are 8 px wide) */
        float px() { return (maxX - minX) / 8.0F; }
        /** Eye aim point: five pixels down from the top, two pixels out from the center */
        float aimY() { return minY + 5.0F * px(); }
        float aimX() { return 2.0F * px(); }
    }

    /**
     * One Cap per entity id, reused and overwritten by each capture; entries leave only through
     * clear.
     */
    private static final Int2ObjectOpenHashMap<Cap> CAPS = new Int2ObjectOpenHashMap<>();

    /**
     * Null for an entity that was never captured or was cleared.
     */
    static Cap cap(int entityId) {
        return CAPS.get(entityId);
    }

    /** Drawn already this frame */
    static boolean fresh(Cap c) {
        return c != null && c.frame == frame;
    }

    /** Drawn within the last two frames */
    static boolean recent(Cap c) {
        // Accepts captures from this frame and the two before it: a capture made at frame 10 still
        // counts at frame 12 but not at frame 13.
        return c != null && frame - c.frame <= 2;
    }

    /** At least one frame's camera has been seen */
    static boolean viewReady() {
        return viewOk;
    }

    /**
     * Bounds and per-face UV rectangles of a head part's own cubes, in blocks.
     */
    static final class HeadInfo {
        /**
         * Starting at the extremes lets the first cube set the bounds, and minX > maxX afterwards
         * means no cube was seen.
         */
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        /**
         * Indexed in the same face order as Cap.faces; a slot stays null when no quad with that
         * normal and a positive UV area was recorded.
         */
        final float[][] faces = new float[6][];
        /** Largest quad UV area seen per face, so the biggest cube's face wins */
        final float[] area = new float[6];
    }

    /**
     * Computed once per ModelPart and cached in HEADS; the part's cubes are visited with an
     * identity pose, so bounds and normals come out in the part's own axes.
     */
    private static HeadInfo headInfo(ModelPart head) {
        HeadInfo info = HEADS.get(head);
        if (info != null) return info;
        HeadInfo h = new HeadInfo();
        PoseStack identity = new PoseStack();
        VertexConsumer rec = new Recorder(h);
        try {
            head.m_171309_(identity, (pose, path, index, cube) -> {
                // An empty path means the cube belongs to the head part itself, so the cubes of
                // child parts are left out of the bounds and UVs.
                if (path.isEmpty()) {
                    // Cube corners are in pixels and are divided by 16 to give blocks; a cube from
                    // -4 to 4 becomes -0.25 to 0.25.
                    h.minX = Math.min(h.minX, Math.min(cube.f_104335_, cube.f_104338_) / 16.0F);
                    h.minY = Math.min(h.minY, Math.min(cube.f_104336_, cube.f_104339_) / 16.0F);
                    h.minZ = Math.min(h.minZ, Math.min(cube.f_104337_, cube.f_104340_) / 16.0F);
                    h.maxX = Math.max(h.maxX, Math.max(cube.f_104335_, cube.f_104338_) / 16.0F);
                    h.maxY = Math.max(h.maxY, Math.max(cube.f_104336_, cube.f_104339_) / 16.0F);
                    h.maxZ = Math.max(h.maxZ, Math.max(cube.f_104337_, cube.f_104340_) / 16.0F);
                    // Rendering each cube into the Recorder, with a fresh untransformed pose, is
                    // what fills in the per-face UV rectangles; the colour values do not matter.
                    cube.m_171332_(new PoseStack().m_85850_(), rec, 0, 0, 1F, 1F, 1F, 1F);
                }
            });
        } catch (RuntimeException ignored) {
            // Bounds fall back to the default head box below
        }
        // When no head cube was visited, or the visit threw before one was, the default head box
        // is used; if the visit threw partway, the bounds gathered so far are kept.
        if (h.minX > h.maxX) {
            h.minX = -0.25F; h.minY = -0.5F; h.minZ = -0.25F;
            h.maxX = 0.25F; h.maxY = 0.0F; h.maxZ = 0.25F;
        }
        // Fallback results are cached as well, so each head part is inspected only once.
        HEADS.put(head, h);
        headInfos++;
        return h;
    }

    /** Records the UV rectangle of the largest quad per face normal */
    private static final class Recorder implements VertexConsumer {
        final HeadInfo info;
        final float[] us = new float[4];
        final float[] vs = new float[4];
        /**
         * Number of vertices collected for the current quad, from 0 to 3.
         */
        int n;

        Recorder(HeadInfo info) {
            this.info = info;
        }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a,
                            float u, float v, int overlay, int light, float nx, float ny, float nz) {
            us[n] = u;
            vs[n] = v;
            if (++n == 4) {
                n = 0;
                int face;
                // The checks run z first, then x, then y; a normal that passes none of them, even
                // a zero one, lands in face 5.
                if (nz < -0.5F) {
                    face = 0;
                } else if (nz > 0.5F) {
                    face = 1;
                } else if (nx > 0.5F) {
                    face = 2;
                } else if (nx < -0.5F) {
                    face = 3;
                } else if (ny < -0.5F) {
                    face = 4;
                } else {
                    face = 5;
                }
                // The rectangle is the bounding box of the four UVs; for example, us of 0.125,
                // 0.25, 0.25, 0.125 give u0 0.125 and u1 0.25.
                float u0 = Math.min(Math.min(us[0], us[1]), Math.min(us[2], us[3]));
                float u1 = Math.max(Math.max(us[0], us[1]), Math.max(us[2], us[3]));
                float v0 = Math.min(Math.min(vs[0], vs[1]), Math.min(vs[2], vs[3]));
                float v1 = Math.max(Math.max(vs[0], vs[1]), Math.max(vs[2], vs[3]));
                float area = (u1 - u0) * (v1 - v0);
                // The comparison is strict and areas start at 0, so zero-area quads are never
                // recorded and a tie keeps the first quad seen.
                if (area > info.area[face]) {
                    info.area[face] = area;
                    info.faces[face] = new float[] { u0, v0, u1, v1 };
                }
            }
        }

        /**
         * The step-by-step builder calls are ignored and return this so chained calls still work;
         * only the all-in-one call above is recorded.
         */
        @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override public void m_5752_() { }
        @Override public void m_7404_(int r, int g, int b, int a) { }
        @Override public void m_141991_() { }
    }

    /**
     * Weak keys allow the cached info for a discarded model part to be collected.
     */
    private static final Map<ModelPart, HeadInfo> HEADS = new WeakHashMap<>();

    private static void capture(LivingEntity entity, PoseStack pose, ModelPart head,
                                net.minecraft.resources.ResourceLocation texture, float partial) {
        // Without a frame's view the inverse matrix would be meaningless, so nothing is recorded.
        if (!viewOk) return;
        Cap c = CAPS.get(entity.m_19879_());
        if (c == null) {
            c = new Cap();
            CAPS.put(entity.m_19879_(), c);
        }
        // The inverse view times the current pose maps head-local coordinates to a world offset
        // from the camera, and the camera position is added back next.
        WORLD.set(VIEW_INV).mul(pose.m_85850_().m_252922_());
        WORLD.transformPosition(0, 0, 0, V);
        c.ox = V.x() + camX;
        c.oy = V.y() + camY;
        c.oz = V.z() + camZ;
        // transformDirection ignores translation, which leaves only the head's rotation and scale
        // in the three axes.
        WORLD.transformDirection(1, 0, 0, c.ax);
        WORLD.transformDirection(0, 1, 0, c.ay);
        WORLD.transformDirection(0, 0, 1, c.az);
        HeadInfo info = headInfo(head);
        c.minX = info.minX;
        c.minY = info.minY;
        c.minZ = info.minZ;
        c.maxX = info.maxX;
        c.maxY = info.maxY;
        c.maxZ = info.maxZ;
        // The faces array is the HeadInfo's own array, shared rather than copied, so every Cap for
        // the same head part points at it.
        c.faces = info.faces;
        c.texture = texture;
        c.frame = frame;
        c.tick = entity.f_19797_;
        // Interpolates the entity position the same way the renderer does: a previous x of 10, a
        // current x of 11 and a partial of 0.25 give 10.25, and that value is subtracted from the
        // head origin.
        c.relX = c.ox - (entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partial);
        c.relY = c.oy - (entity.f_19855_ + (entity.m_20186_() - entity.f_19855_) * partial);
        c.relZ = c.oz - (entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partial);
        captures++;
    }

    // ---- Caster glow ----

    private static final Int2ObjectOpenHashMap<Glow> GLOWS = new Int2ObjectOpenHashMap<>();
    /**
     * Built lazily by suitCube(), then reused and re-posed for every suit-head glow draw.
     */
    private static ModelPart suitCube;
    // Diagnostic counters
    public static int layersAdded;
    /**
     * These counters and last values are only written while drawing, and clear does not reset
     * them.
     */
    public static long captures;
    public static long glowFrames;
    public static long suitHeadGlowFrames;
    public static long sharedGlowFrames;
    public static long holeFrames;
    public static float lastGlow;
    public static float lastHole;
    public static int headInfos;
    public static long heatFrames;
    public static float lastHeat;

    /**
     * Drops captures and glow state but keeps the head caches, the frame counter and the counters.
     */
    static void clear() {
        CAPS.clear();
        GLOWS.clear();
    }

    /**
     * peak is the highest heat seen while firing, start is the peak frozen at release, releasedAt
     * is NaN until the first release, and seen is the last tick given to tickGlow.
     */
    private static final class Glow {
        float peak;
        boolean firing;
        double releasedAt = Double.NaN;
        float start;
        long seen;
    }

    /**
     * Tracks the caster's heat peak while firing and the time it was released, so the glow can
     * fade out afterwards.
     */
    static void tickGlow(Finisher40Client.Session s, long now) {
        // No entry is created while heat is zero or below, so casters who never heat up leave no
        // state behind.
        float heat = s.heat;
        Glow g = GLOWS.get(s.casterId);
        if (g == null) {
            if (heat <= 0.0F) return;
            g = new Glow();
            GLOWS.put(s.casterId, g);
        }
        g.seen = now;
        // Heat above 0 but at or below 0.01 keeps the entry alive without counting as firing; for
        // example heats of 0.4, 0.9, 0.6 and then 0 give start 0.9 and a release at the tick of
        // the 0.
        boolean firing = heat > 0.01F;
        if (firing) {
            g.firing = true;
            g.peak = Math.max(g.peak, heat);
        } else if (g.firing) {
            g.firing = false;
            g.start = g.peak;
            g.releasedAt = now;
            g.peak = 0.0F;
        }
    }

    /** Evicts glow state not seen for 120 ticks; checked every 32 ticks */
    static void pruneGlows(long now) {
        // Runs only on ticks where now is a multiple of 32, so an idle entry can last up to 151
        // ticks past its last seen value.
        if ((now & 31) != 0 || GLOWS.isEmpty()) return;
        GLOWS.int2ObjectEntrySet().removeIf(en -> now - en.getValue().seen > 120);
    }

    /**
     * The caster's eye heat: the session's eye heat, held up by a tail that fades over 70 ticks
     * after release.
     */
    static float heroHeat(AbstractClientPlayer p, float partial) {
        // Uses the session's eye heat, or 0 when the player has no session.
        Finisher40Client.Session s = Finisher40Client.session(p.m_19879_());
        float heat = s == null ? 0.0F : s.eyeHeat(partial);
        Glow g = GLOWS.get(p.m_19879_());
        Minecraft mc = Minecraft.m_91087_();
        if (g != null && !Double.isNaN(g.releasedAt) && mc.f_91073_ != null) {
            // u is the time since release in units of 70 ticks; it is measured with the level's
            // m_46467_ value, so the now passed to tickGlow must come from the same clock.
            double u = ((double) mc.f_91073_.m_46467_() + partial - g.releasedAt) / 70.0;
            // The tail only raises the heat, never lowers it, and negative u is clamped to 0; once
            // u reaches 1 the tail is dropped.
            if (u < 1.0) heat = Math.max(heat, g.start * (1.0F - Finisher40.smooth((float) Math.max(0, u))));
        }
        return Math.min(1.0F, heat);
    }

    // ---- Caster eyes -------------------------------------------------------------------------

    private static ModelPart suitCube() {
        // A single 8-pixel cube at the default head position on a 64 by 64 texture, built once and
        // shared by every suit-head glow.
        if (suitCube == null) {
            MeshDefinition mesh = new MeshDefinition();
            mesh.m_171576_().m_171599_("head", CubeListBuilder.m_171558_()
                    .m_171514_(0, 0).m_171481_(-4, -8, -4, 8, 8, 8), PartPose.f_171404_);
            suitCube = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_().m_171324_("head");
        }
        return suitCube;
    }

    private static void heroEyes(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer p,
                                 ModelPart head, float partial) {
        float mine = heroHeat(p, partial);
        lastGlow = mine;
        // Another mod draws the firing glow itself; only count it
        if (Finisher40ClientLinks.markFiringAvailable()) {
            if (mine > 0.003F) sharedGlowFrames++;
            return;
        }
        if (mine <= 0.003F) return;
        if (Finisher40ClientLinks.wearsSuitHead(p)) {
            Object style = Finisher40ClientLinks.headStyle(p);
            RenderType eye = Finisher40ClientLinks.eyeType(style, false);
            if (eye == null) return;
            float theirs = Finisher40ClientLinks.headHeat(p, partial);
            // Draws only when this glow is brighter than the suit's own, by more than 0.002, so
            // the glow is not drawn twice at the same strength.
            if (mine <= theirs + 0.002F) return;
            float a = Finisher40ClientLinks.eyeAlpha(mine);
            float s = Finisher40ClientLinks.eyeScale(mine);
            ModelPart cube = suitCube();
            // Match the head's pose, then the suit head's scale
            cube.m_104315_(head);
            float k = Finisher40ClientLinks.headScale(p);
            // The cube is scaled by the suit head's scale k on all three axes.
            cube.f_233553_ *= k;
            cube.f_233554_ *= k;
            cube.f_233555_ *= k;
            // Forced visible so the render call below draws it.
            cube.f_104207_ = true;
            // The eye scale s is passed as the three colour channels and the eye alpha as alpha.
            cube.m_104306_(pose, buffers.m_6299_(eye), FULL_BRIGHT, OverlayTexture.f_118083_,
                    s, s, s, a);
            float c = Finisher40ClientLinks.coreAlpha(mine);
            float ct = Finisher40ClientLinks.coreAlpha(theirs);
            RenderType core = Finisher40ClientLinks.eyeType(style, true);
            if (core != null && c > ct + 0.002F) {
                // Only the part of the core not already drawn by the suit's own glow
                float add = (c - ct) / Math.max(0.05F, 1.0F - ct);
                cube.m_104306_(pose, buffers.m_6299_(core), FULL_BRIGHT, OverlayTexture.f_118083_,
                        1, 1, 1, Math.min(1.0F, add));
            }
            suitHeadGlowFrames++;
            return;
        }
        // Visible plain head: draw the eyes on top of whatever glow is already there
        if (head.f_104207_ && Finisher40ClientLinks.drawEyesAvailable()) {
            float theirs = Finisher40ClientLinks.irisHeat(p, partial);
            if (mine <= theirs + 0.002F) return;
            // Same blending as the core: mine 0.6 and theirs 0.2 give 0.4 / 0.8 = 0.5.
            float a = (mine - theirs) / Math.max(0.05F, 1.0F - theirs);
            pose.m_85836_();
            head.m_104299_(pose);
            Finisher40ClientLinks.drawEyes(pose, buffers, Math.min(1.0F, a),
                    Finisher40ClientLinks.hdFace(p));
            pose.m_85849_();
            glowFrames++;
        }
    }

    // ---- Victim holes --------------------------------------------------------------------------

    private static final Vector3f HOLE_ANCHOR = new Vector3f();

    /**
     * Charred holes over the victim's eyes, on the front and optionally the back of the head,
     * with a flickering glow on top.
     */
    private static void holes(PoseStack pose, MultiBufferSource buffers, LivingEntity entity,
                              ModelPart head, float partial, boolean suitHead) {
        // A negative value means no holes at all; values from 0 up to 0.003 draw the char without
        // the glow.
        float glow = Finisher40Fx.holeGlow(entity.m_19879_(), partial);
        if (glow < 0) return;
        lastHole = glow;
        HeadInfo info = headInfo(head);
        // Suit heads carry their own scale
        float k = suitHead ? Finisher40ClientLinks.headScale(entity) : 1.0F;
        // One head pixel scaled by k; the default head with k of 1 gives 0.0625, so the eyes sit 2
        // pixels, 0.125, either side of center.
        float px = (info.maxX - info.minX) / 8.0F * k;
        float lx = -2.0F * px;
        float rx = 2.0F * px;
        // Five pixels below the top of the box: -0.5 + 0.3125 = -0.1875 for the default head, the
        // same point as Cap.aimY.
        float ly = info.minY * k + 5.0F * px;
        float ry = ly;
        if (suitHead) {
            // HOLE_ANCHOR is reused, so each side's x and y must be read before the next eyeAnchor
            // call overwrites them.
            Finisher40ClientLinks.eyeAnchor(entity, -1, HOLE_ANCHOR);
            lx = HOLE_ANCHOR.x();
            ly = HOLE_ANCHOR.y();
            Finisher40ClientLinks.eyeAnchor(entity, 1, HOLE_ANCHOR);
            rx = HOLE_ANCHOR.x();
            ry = HOLE_ANCHOR.y();
        }
        // Hole depths are scaled by k directly instead of through the pose, unlike heat, which
        // scales the pose.
        float front = info.minZ * k;
        float rear = info.maxZ * k;
        // Used as a half extent, so each hole is two head pixels wide.
        float size = px;

        pose.m_85836_();
        VertexConsumer ch = buffers.m_6299_(HoleType.CHAR);
        boolean back = !Finisher40Fx.holeFrontOnly(entity.m_19879_());
        hole(ch, pose, lx, ly, front, size, false, 1, 1, 1, 1);
        hole(ch, pose, rx, ry, front, size, false, 1, 1, 1, 1);
        if (back) {
            hole(ch, pose, lx, ly, rear, size, true, 1, 1, 1, 1);
            hole(ch, pose, rx, ry, rear, size, true, 1, 1, 1, 1);
        }
        if (glow > 0.003F) {
            VertexConsumer gl = buffers.m_6299_(HoleType.GLOW);
            // The alpha multiplier swings between 0.76 and 1.0 as the entity's age advances.
            float flicker = 0.88F + 0.12F * (float) Math.sin((entity.f_19797_ + partial) * 1.7F);
            float a = Math.min(1.0F, glow * flicker);
            hole(gl, pose, lx, ly, front, size, false, 1, 1, 1, a);
            hole(gl, pose, rx, ry, front, size, false, 1, 1, 1, a);
            if (back) {
                // Back holes glow at 85 percent of the front.
                hole(gl, pose, lx, ly, rear, size, true, 1, 1, 1, a * 0.85F);
                hole(gl, pose, rx, ry, rear, size, true, 1, 1, 1, a * 0.85F);
            }
        }
        pose.m_85849_();
        holeFrames++;
    }

    // ---- Victim heat ---------------------------------------------------------------------------

    /**
     * Heat over the victim's head box: the front face first, then the sides as the burn spreads.
     */
    private static void heat(PoseStack pose, MultiBufferSource buffers, LivingEntity entity,
                             ModelPart head, float partial, boolean suitHead) {
        Finisher40Client.Session s = Finisher40Client.ofTarget(entity.m_19879_());
        // Only a session whose move is 1 heats its target.
        if (s == null || s.move != 1) return;
        float burn = s.burn(partial);
        if (burn <= 0.01F) return;
        HeadInfo info = headInfo(head);
        // The multiplier stays between 0.84 and 1.0.
        float flicker = 0.92F + 0.08F * (float) Math.sin((entity.f_19797_ + partial) * 0.83F);
        // The front always has a base of 0.12, so a burn of 0.5 gives 0.12 + 0.415 = 0.535 before
        // flicker.
        float front = Math.min(1.0F, (0.12F + 0.83F * burn) * flicker);
        // The argument to smooth is 0 at a burn of 0.3 and 1 at a burn of 1, so the sides only
        // start to spread once the burn passes 0.3.
        float spread = Math.min(1.0F, 0.80F * Finisher40.smooth((burn - 0.30F) / 0.70F) * flicker);
        pose.m_85836_();
        if (suitHead) {
            float k = Finisher40ClientLinks.headScale(entity);
            // Scaling the pose here lets the unscaled head bounds below be used as they are.
            pose.m_85841_(k, k, k);
        }
        VertexConsumer face = buffers.m_6299_(HoleType.HEAT_FACE);
        float x0 = info.minX, x1 = info.maxX;
        float y0 = info.minY, y1 = info.maxY;
        float z0 = info.minZ, z1 = info.maxZ;
        // The front face lies at the minimum z with normal -z, the same side as the front holes.
        quad(face, pose, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1, front);
        if (spread > 0.01F) {
            VertexConsumer side = buffers.m_6299_(HoleType.HEAT_SIDE);
            // The sides drawn are -x, +x, the minimum-y face at 90 percent and the maximum-z face
            // at 75 percent; the maximum-y face is not drawn.
            quad(side, pose, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0, spread);
            quad(side, pose, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0, spread);
            quad(side, pose, x0, y0, z1, x1, y0, z1, x1, y0, z0, x0, y0, z0, 0, -1, 0, spread * 0.9F);
            quad(side, pose, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1, spread * 0.75F);
        }
        pose.m_85849_();
        heatFrames++;
        lastHeat = burn;
    }

    /**
     * Emits corners a to d in order with UVs (0,0), (1,0), (1,1) and (0,1), white colour with
     * alpha a, and the normal transformed by the pose's normal matrix; the corner order fixes how
     * the texture is laid on the quad.
     */
    private static void quad(VertexConsumer out, PoseStack pose, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz,
                             float dx, float dy, float dz, float nx, float ny, float nz, float a) {
        Matrix4f m = pose.m_85850_().m_252922_();
        out.m_252986_(m, ax, ay, az).m_85950_(1, 1, 1, a).m_7421_(0, 0).m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
        out.m_252986_(m, bx, by, bz).m_85950_(1, 1, 1, a).m_7421_(1, 0).m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
        out.m_252986_(m, cx, cy, cz).m_85950_(1, 1, 1, a).m_7421_(1, 1).m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
        out.m_252986_(m, dx, dy, dz).m_85950_(1, 1, 1, a).m_7421_(0, 1).m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
    }

    /**
     * A square of side 2 * half, centered on (cx, cy), at depth z; v is 1 on the y1 edge and 0 on
     * the y0 edge.
     */
    private static void hole(VertexConsumer out, PoseStack pose, float cx, float cy, float z,
                             float half, boolean back, float r, float g, float b, float a) {
        Matrix4f m = pose.m_85850_().m_252922_();
        float nz = back ? 1 : -1;   // charred shells face outward from the skull, on both ends
        float x0 = cx - half, x1 = cx + half;
        float y0 = cy - half, y1 = cy + half;
        out.m_252986_(m, x0, y1, z).m_85950_(r, g, b, a).m_7421_(0, 1).m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_85850_().m_252943_(), 0, 0, nz).m_5752_();
        out.m_252986_(m, x1, y1, z).m_85950_(r, g, b, a).m_7421_(1, 1).m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_85850_().m_252943_(), 0, 0, nz).m_5752_();
        out.m_252986_(m, x1, y0, z).m_85950_(r, g, b, a).m_7421_(1, 0).m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_85850_().m_252943_(), 0, 0, nz).m_5752_();
        out.m_252986_(m, x0, y0, z).m_85950_(r, g, b, a).m_7421_(0, 0).m_85969_(FULL_BRIGHT)
                .m_252939_(pose.m_85850_().m_252943_(), 0, 0, nz).m_5752_();
    }

    /**
     * Extends RenderType so that `of` can use its inherited factory and state shards; the four
     * types differ only in name and texture.
     */
    static final class HoleType extends RenderType {
        static final RenderType CHAR =
                of("brivilia_finisher40_hole_char", HOLE_CHAR);
        static final RenderType GLOW =
                of("brivilia_finisher40_hole_glow", HOLE_GLOW);
        static final RenderType HEAT_FACE =
                of("brivilia_finisher40_heat_face", HEAT_FACE_TEXTURE);
        static final RenderType HEAT_SIDE =
                of("brivilia_finisher40_heat_side", HEAT_SIDE_TEXTURE);

        private HoleType(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                         com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int size,
                         boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        /**
         * Each type draws QUADS with a buffer size of 256 and the sort flag set, and binds its
         * texture without blur or mipmapping.
         */
        private static RenderType of(String name, ResourceLocation texture) {
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85811_,
                    com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 256, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173068_)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(RenderStateShard.f_110139_)
                            .m_110661_(RenderStateShard.f_110110_)
                            .m_110663_(RenderStateShard.f_110113_)
                            .m_110669_(RenderStateShard.f_110118_)
                            .m_110687_(RenderStateShard.f_110115_)
                            .m_110691_(false));
        }
    }

    // ---- The capture layer -------------------------------------------------------------------

    static final class CaptureLayer<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {
        CaptureLayer(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                            float limbSwing, float limbAmount, float partial, float age,
                            float headYaw, float headPitch) {
            // When cutCapturing is true the layer does nothing at all: no capture and no effects.
            if (Finisher40ClientLinks.cutCapturing()) return;
            // Skip entities not involved in any finisher
            int id = entity.m_19879_();
            // Keeping glow state counts as being a caster, so the fade tail is still drawn after
            // the session ends.
            boolean caster = entity instanceof AbstractClientPlayer
                    && (Finisher40Client.active(entity) || GLOWS.containsKey(id));
            boolean victim = Finisher40Client.ofTarget(id) != null
                    || Finisher40Fx.tracked(id);
            // Candidates are captured even though nothing is drawn for them.
            if (!caster && !victim && !Finisher40Client.candidate(entity)) return;
            // poseHead applies the head transforms on top of this push, and every path that leaves
            // after it pops once.
            pose.m_85836_();
            ModelPart head = poseHead(m_117386_(), pose);
            if (head == null) { pose.m_85849_(); return; }
            ResourceLocation texture;
            try {
                texture = m_117347_(entity);
            } catch (RuntimeException e) {
                // Some entities throw when asked for their texture
                texture = null;
            }
            // Captured whether the head is shown or hidden.
            capture(entity, pose, head, texture, partial);
            // A hidden head may still be worn as a suit head
            boolean suitHead = !head.f_104207_ && Finisher40ClientLinks.wearsSuitHead(entity);
            // Holes and heat only on a shown head that is still attached
            if (victim && (head.f_104207_ || suitHead) && !Finisher40Fx.headless(id)) {
                holes(pose, buffers, entity, head, partial, suitHead);
                heat(pose, buffers, entity, head, partial, suitHead);
            }
            // Popped before heroEyes, which therefore receives the layer's original pose.
            pose.m_85849_();
            // Skipped when m_20145_ is true for the player or when the player is not suited.
            if (caster && entity instanceof AbstractClientPlayer p && !p.m_20145_()
                    && Finisher40ClientLinks.suited(p)) {
                heroEyes(pose, buffers, p, head, partial);
            }
        }
    }

    /**
     * Caches, per model class, the path to the head part; an empty array means no head and is
     * never retried.
     */
    private static final Map<Class<?>, String[]> HEAD_PATHS = new HashMap<>();

    /**
     * Finds the model's head part and applies its transforms from the root down; {@code null}
     * when the model has no head.
     */
    static ModelPart poseHead(EntityModel<?> model, PoseStack pose) {
        // A headed model supplies its head directly, and only the head's own transform is applied.
        if (model instanceof HeadedModel headed) {
            ModelPart head = headed.m_5585_();
            head.m_104299_(pose);
            return head;
        }
        // Every part along the path, starting with the root, applies its transform, so the pose
        // ends up in the head's frame.
        if (model instanceof HierarchicalModel<?> tree) {
            ModelPart root = tree.m_142109_();
            // The path comes from the first model of each class, on the assumption that every
            // model of that class has the same part tree.
            String[] path = HEAD_PATHS.computeIfAbsent(model.getClass(), c -> findHead(root));
            if (path.length == 0) return null;
            try {
                ModelPart part = root;
                part.m_104299_(pose);
                for (String name : path) {
                    part = part.m_171324_(name);
                    part.m_104299_(pose);
                }
                return part;
            } catch (RuntimeException e) {
                // A head path that stops resolving is cached as missing for this model class
                HEAD_PATHS.put(model.getClass(), new String[0]);
                return null;
            }
        }
        return null;
    }

    /**
     * The model's head part without posing it; {@code null} when the model has no head.
     */
    static ModelPart headPart(EntityModel<?> model) {
        // Matches poseHead's lookup but changes no pose, and a failure here is not cached.
        if (model instanceof HeadedModel headed) {
            return headed.m_5585_();
        }
        if (model instanceof HierarchicalModel<?> tree) {
            ModelPart root = tree.m_142109_();
            String[] path = HEAD_PATHS.computeIfAbsent(model.getClass(), c -> findHead(root));
            try {
                ModelPart part = root;
                for (String name : path) part = part.m_171324_(name);
                // An empty path would leave part at the root, so null is returned instead.
                return path.length == 0 ? null : part;
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /** Path of part names from the root to the first part named "head"; empty when there is
     *  none */
    private static String[] findHead(ModelPart root) {
        // A one-slot array holds the first match, since the lambda can only write to effectively
        // final variables.
        String[] found = new String[1];
        try {
            root.m_171309_(new PoseStack(), (p, path, index, cube) -> {
                // Match by path tail, since the head may sit under intermediate parts
                if (found[0] == null && (path.equals("/head") || path.endsWith("/head"))) {
                    found[0] = path;
                }
            });
        } catch (RuntimeException ignored) {
            // Treated as no head found
        }
        if (found[0] == null) return new String[0];
        // Splits the path and drops empty names, so "/body/head" becomes ["body", "head"].
        return Arrays.stream(found[0].split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    // ---- Layer installation ------------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class FinisherLayerSetup {
        private FinisherLayerSetup() {}

        @SubscribeEvent
        public static void finisherLayers(EntityRenderersEvent.AddLayers e) {
            // Every player skin renderer gets its own capture layer.
            for (String skin : e.getSkins()) {
                PlayerRenderer renderer = (PlayerRenderer) (LivingEntityRenderer<?, ?>) e.getSkin(skin);
                if (renderer != null) {
                    renderer.m_115326_(new CaptureLayer<>(renderer));
                    layersAdded++;
                }
            }
            // Add the layer to every living-entity renderer so any mob can be a victim
            for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
                // EntityType.f_20532_ is skipped.
                if (type == EntityType.f_20532_) continue;
                EntityRenderer<?> renderer;
                try {
                    // A type whose renderer lookup throws is passed over, so one failing type does
                    // not stop the others from getting layers.
                    renderer = e.getEntityRenderer(type);
                } catch (RuntimeException ex) {
                    continue;
                }
                // Each living renderer gets both the capture layer and the arm layer, and
                // layersAdded counts it once.
                if (renderer instanceof LivingEntityRenderer living) {
                    living.m_115326_(new CaptureLayer<>(living));
                    Finisher40Victim.insertArmLayer(living);
                    layersAdded++;
                }
            }
        }
    }
}
