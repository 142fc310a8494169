/*
 * Renders the client-side laser effect for players. It captures the projection and view matrices
 * at earlier render stages, then, at the end of the level pass, builds one Draw per visible player
 * from LaserVis43 state, working out a lens point, direction and hit point for each active hand.
 * Those Draws go first to LaserVfx43; when that returns false, four fallback passes emit
 * camera-facing quads (ribbons, sprites, discs and spark streaks) into two blended and two
 * additive render types. The premul flag, the frame counter and the per-player aim cache are
 * shared state that the event handler resets or advances in its finally block.
 */
package dev.brivilia.ironman43.laser.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.ironman43.laser.IronManLaser43;
import dev.brivilia.ironman43.laser.LaserAim43;
import dev.brivilia.ironman43.laser.LaserConfig43;

import java.lang.reflect.Method;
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
import net.minecraft.world.entity.LivingEntity;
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

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class LaserFx43 {

    static final ResourceLocation T_GLOW = new ResourceLocation("brivilia", "textures/fx/ironman43/uni_glow.png");
    static final ResourceLocation T_BEAM = new ResourceLocation("brivilia", "textures/fx/ironman43/uni_beam.png");

    /**
     * Passed unchanged as the light value of every vertex emitted by vertex().
     */
    static final int FULL_BRIGHT = 15728880;

    /**
     * RGB triples in the 0 to 1 range, read by index 0 to 2 in vertex() and scaled there by alpha
     * when premul is set.
     */
    static final float[] CORE = { 1f, 0.90f, 0.86f };
    static final float[] RED = { 1f, 0.14f, 0.07f };
    static final float[] BODY = { 0.95f, 0.07f, 0.04f };
    static final float[] HALO = { 1f, 0.16f, 0.08f };
    static final float[] MOLTEN = { 1f, 0.45f, 0.10f };

    /**
     * Offsets in blocks used when the lens is placed from a palm: LENS_ALONG toward the aim point,
     * LENS_OUT along the back-of-hand direction.
     */
    static final double LENS_ALONG = 0.05;
    static final double LENS_OUT = 0.17;

    /**
     * VIEW and PROJ are reused across frames; the two flags say whether this frame's stage events
     * have filled them in.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static boolean viewCaptured;
    private static boolean projSet;

    /**
     * Advanced once per AFTER_LEVEL event in the finally block, so it serves as the frame half of
     * the aim cache key.
     */
    static int frame;
    /**
     * When true, vertex() multiplies colour by alpha; draw() clears it only for the two blended
     * passes and the handler restores it after every frame.
     */
    private static boolean premul = true;

    /**
     * Both maps are keyed by the entity's m_19879_ value; AIM_KEY holds {f_19797_ + partial,
     * frame} for the point stored in AIM.
     */
    private static final Map<Integer, Vec3> AIM = new HashMap<>();
    private static final Map<Integer, double[]> AIM_KEY = new HashMap<>();

    /**
     * Running counters and last-seen strings updated by collect() and draw(); nothing in this
     * class reads them back.
     */
    public static long framesDrawn;
    public static long formFrames;
    public static long laserFrames;
    public static long lasersDrawn;
    public static long handsFromRecord;
    public static long handsEstimated;
    public static long lensFromDevice;
    public static long lensFromPalm;
    public static long impactsDrawn;
    public static int lastLasers;
    public static String lastLens = "";
    public static String lastEnd = "";

    private LaserFx43() {
    }

    /**
     * Subclasses RenderType only to reach its protected factory and state shards, and hands out
     * one cached type per texture for each of the two blend kinds.
     */
    static final class Types extends RenderType {

        private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean c, boolean sort, Runnable st,
                Runnable cl) {
            super(n, f, m, s, c, sort, st, cl);
        }

        /**
         * Filled lazily through computeIfAbsent, so repeated add or blend calls with the same
         * texture return the same RenderType instance.
         */
        private static final Map<ResourceLocation, RenderType> ADD = new HashMap<>();
        private static final Map<ResourceLocation, RenderType> BLEND = new HashMap<>();

        /**
         * The type name is built from the kind and the texture path with '/' replaced by '_'. For
         * example, "add" with textures/fx/ironman43/uni_glow.png gives
         * brivilia_ironman43_laser_add_textures_fx_ironman43_uni_glow.png. The mode is QUADS,
         * so every shape below must emit vertices in groups of four.
         */
        private static RenderType make(String kind, ResourceLocation t, TransparencyStateShard trans) {
            return m_173215_("brivilia_ironman43_laser_" + kind + "_" + t.m_135815_().replace('/', '_'),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, false,
                    CompositeState.m_110628_().m_173292_(f_173073_)
                            .m_173290_(new RenderStateShard.TextureStateShard(t, true, false))
                            .m_110685_(trans).m_110661_(f_110110_).m_110663_(f_110113_)
                            .m_110687_(f_110115_).m_110691_(false));
        }

        static RenderType add(ResourceLocation t) {
            return ADD.computeIfAbsent(t, k -> make("add", k, f_110135_));
        }

        static RenderType blend(ResourceLocation t) {
            return BLEND.computeIfAbsent(t, k -> make("blend", k, f_110139_));
        }
    }

    /**
     * Returns the aim point for a player, running LaserAim43.aim at most once per player per
     * frame. A cached point is reused only when both the f_19797_ + partial key and the current
     * frame match, so a second call in the same frame hits the cache while the next frame always
     * recomputes. The local player uses LaserClient43.localRange and every other player
     * LaserConfig43.range().
     */
    static Vec3 aimPoint(Player p, float partial) {
        double key = (double) p.f_19797_ + partial;
        double[] k = AIM_KEY.get(p.m_19879_());
        Vec3 cached = AIM.get(p.m_19879_());
        if (k != null && cached != null && k[0] == key && k[1] == frame) {
            return cached;
        }
        double range = p == Minecraft.m_91087_().f_91074_ ? LaserClient43.localRange : LaserConfig43.range();
        Vec3 at = LaserAim43.aim(p, p.m_20299_(partial), p.m_20252_(partial), range).pos;
        AIM.put(p.m_19879_(), at);
        AIM_KEY.put(p.m_19879_(), new double[] { key, frame });
        return at;
    }

    /**
     * Gives the tangent used for screen-size maths: 1 / m11 of the captured projection when one
     * was set and m11 exceeds 0.001, otherwise the tangent of half the options angle converted
     * from degrees.
     */
    static float worldTan() {
        if (projSet && PROJ.m11() > 0.001f) {
            return 1f / PROJ.m11();
        }
        return (float) Math.tan(Math.toRadians(Minecraft.m_91087_().f_91066_.m_231837_().m_231551_()) / 2.0);
    }

    /**
     * Handles three stages of one frame: AFTER_SKY stores the projection, AFTER_PARTICLES stores
     * the pose matrix as VIEW, and AFTER_LEVEL does the drawing. Every other stage returns at
     * once.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanLaserRender(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            PROJ.set(e.getProjectionMatrix());
            projSet = true;
            return;
        }
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VIEW.set(e.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The flag is read and cleared before any early return, so a view matrix captured in an
        // earlier frame is never treated as this frame's.
        boolean captured = viewCaptured;
        viewCaptured = false;
        try {
            if (mc.f_91073_ == null || LaserVis43.ALL.isEmpty()) {
                return;
            }
            float partial = e.getPartialTick();
            double t = LaserVis43.time(partial);
            List<Draw> draws = collect(mc, partial, t);
            if (draws.isEmpty()) {
                return;
            }
            // Without a captured pose, VIEW is rebuilt from the camera's two angles; 0.017453292
            // converts degrees to radians and the extra 180 on the second angle is part of that
            // rebuild.
            if (!captured) {
                VIEW.rotationX(e.getCamera().m_90589_() * 0.017453292f)
                        .rotateY((e.getCamera().m_90590_() + 180.0f) * 0.017453292f);
            }
            // When m_91085_ is true and a translucent target exists, the main target calls
            // m_83945_ with it and then m_83947_(false) before the laser quads are drawn.
            if (Minecraft.m_91085_()) {
                RenderTarget translucent = mc.f_91060_.m_109828_();
                if (translucent != null) {
                    RenderTarget main = mc.m_91385_();
                    main.m_83945_(translucent);
                    main.m_83947_(false);
                }
            }
            draw(mc, e.getCamera(), draws, t);
            framesDrawn++;
        } finally {
            // Runs on every AFTER_LEVEL path, including the early returns, so premul never stays
            // false and the aim cache key moves on each frame.
            premul = true;
            frame++;
        }
    }

    /**
     * Per-hand geometry in world coordinates: lens is where the beam starts, along is the
     * direction from lens toward the aim point, end is the hit point and face is the hit side's
     * normal or null. end and face are set only when the beam is above zero.
     */
    static final class Hand {
        Vec3 lens, along, end, face;
    }

    /**
     * Everything draw() needs for one player; hands holds index 0 and 1 and an entry stays null
     * when that hand is inactive.
     */
    static final class Draw {
        Player player;
        float build, beam, beamAge;
        final Hand[] hands = new Hand[2];
    }

    private static Method repulsorM;
    private static boolean repulsorLooked;

    /**
     * Asks Mk85Hands43.repulsor, found by reflection, to fill out with six values: palm position
     * in 0 to 2 and palm normal in 3 to 5. The method is looked up only once; a failed lookup
     * leaves it null and makes every later call return false, and an exception from the call also
     * returns false.
     */
    static boolean palm(Player p, boolean right, double[] out) {
        if (!repulsorLooked) {
            repulsorLooked = true;
            try {
                repulsorM = Class.forName("dev.brivilia.ironman43.client.Mk85Hands43").getMethod("repulsor",
                        LivingEntity.class, boolean.class, double[].class);
            } catch (Throwable t) {
                repulsorM = null;
            }
        }
        if (repulsorM == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(repulsorM.invoke(null, p, right, out));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds the Draw list for this frame from every LaserVis43 entry that shows at time t.
     */
    static List<Draw> collect(Minecraft mc, float partial, double t) {
        List<Draw> out = new ArrayList<>(2);
        for (LaserVis43 vis : LaserVis43.ALL.values()) {
            if (!vis.shows(t)) {
                continue;
            }
            Entity e = mc.f_91073_.m_6815_(vis.id);
            // Skips entries whose entity is missing or not a player, or for which m_20145_ or
            // m_213877_ is true.
            if (!(e instanceof Player p) || p.m_20145_() || p.m_213877_()) {
                continue;
            }
            Draw d = new Draw();
            d.player = p;
            d.build = vis.build(t);
            d.beam = vis.beam(t);
            d.beamAge = vis.beamAge(t);
            // A player with neither build-up nor beam adds nothing, so it is left out rather than
            // kept as an empty Draw.
            if (d.build <= 0f && d.beam <= 0f) {
                continue;
            }

            Vec3 aim = aimPoint(p, partial);
            double[] r = new double[6];
            Vec3[] drawn = new Vec3[2];

            for (int h = 0; h < 2; h++) {
                if (!vis.hand(h)) {
                    continue;
                }
                Hand hd = new Hand();
                // The lens comes from one of three sources, in this order: LaserRender43.lens, the
                // repulsor record, or an estimate from the shoulder; each bumps its own counter.
                if (LaserRender43.lens(p, h, drawn)) {
                    hd.lens = drawn[0];
                    lensFromDevice++;
                } else {
                    Vec3 palm;
                    Vec3 normal;
                    if (palm(p, h == 0, r)) {
                        palm = new Vec3(r[0], r[1], r[2]);
                        normal = new Vec3(r[3], r[4], r[5]);
                        handsFromRecord++;
                    } else {
                        // The estimate places the palm 0.609375 blocks from the shoulder toward
                        // the aim point and uses the negated upAcross of that direction as the
                        // palm normal.
                        Vec3 s = IronManLaser43.shoulder(p, h, partial);
                        Vec3 dir = aim.m_82546_(s).m_82541_();
                        palm = s.m_82549_(dir.m_82490_(0.609375));
                        normal = IronManLaser43.upAcross(dir).m_82490_(-1);
                        handsEstimated++;
                    }
                    // When palm and aim point coincide (below the 1e-6 threshold), the player's
                    // m_20252_ vector stands in as the direction.
                    Vec3 along = aim.m_82546_(palm);
                    along = along.m_82556_() < 1e-6 ? p.m_20252_(partial) : along.m_82541_();
                    Vec3 back = normal.m_82490_(-1);
                    // Removes from back its part lying along `along`, so the LENS_OUT offset is
                    // sideways to the beam; if nothing is left, upAcross(along) is used instead.
                    back = back.m_82546_(along.m_82490_(back.m_82526_(along)));
                    back = back.m_82556_() < 1e-6 ? IronManLaser43.upAcross(along) : back.m_82541_();
                    // Example: with along = (0,0,1) and back = (1,0,0), the lens sits at palm +
                    // (0.17, 0, 0.05).
                    hd.lens = palm.m_82549_(along.m_82490_(LENS_ALONG)).m_82549_(back.m_82490_(LENS_OUT));
                    lensFromPalm++;
                }

                // along is recomputed from the final lens rather than the palm, so the beam points
                // from where it is drawn to the aim point.
                Vec3 along = aim.m_82546_(hd.lens);
                hd.along = along.m_82556_() < 1e-6 ? p.m_20252_(partial) : along.m_82541_();

                // The line trace runs from the lens to the aim point; its hit position becomes the
                // beam end and its face, when present, is turned into a unit axis vector for the
                // impact disc and sparks.
                if (d.beam > 0f) {
                    LaserAim43.Hit line = LaserAim43.line(p, hd.lens, aim);
                    hd.end = line.pos;
                    hd.face = line.face == null ? null
                            : new Vec3(line.face.m_122429_(), line.face.m_122430_(), line.face.m_122431_());
                }
                d.hands[h] = hd;
            }

            // For the local player the first non-null hand is written to the debug strings, with
            // hand 0 preferred over hand 1.
            if (p == mc.f_91074_) {
                Hand r0 = d.hands[0] != null ? d.hands[0] : d.hands[1];
                lastLens = String.format("%.2f %.2f %.2f", r0.lens.f_82479_, r0.lens.f_82480_, r0.lens.f_82481_);
                if (r0.end != null) {
                    lastEnd = String.format("%.2f %.2f %.2f", r0.end.f_82479_, r0.end.f_82480_, r0.end.f_82481_);
                }
            }
            out.add(d);
        }
        return out;
    }

    /**
     * Camera position plus the view's right and up vectors, used to turn sprites and ribbons
     * toward the viewer.
     */
    static final class View {
        double cx, cy, cz;
        float rx, ry, rz, ux, uy, uz;
    }

    /**
     * Emits the fallback effect in world coordinates: the pose starts from VIEW and is shifted by
     * the negated camera position, so vertex() can take world positions directly.
     */
    static void draw(Minecraft mc, Camera camera, List<Draw> draws, double t) {
        Vec3 cam = camera.m_90583_();
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(VIEW);
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();

        View v = new View();
        v.cx = cam.f_82479_;
        v.cy = cam.f_82480_;
        v.cz = cam.f_82481_;
        // Right is stored as the negation of the camera's left vector.
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        v.rx = -left.x;
        v.ry = -left.y;
        v.rz = -left.z;
        v.ux = up.x;
        v.uy = up.y;
        v.uz = up.z;

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        int lasers = 0;

        // When the VFX path has drawn the effect, the fallback passes below are skipped.
        if (dev.brivilia.ironman43.laser.client.LaserVfx43.draw(mc, camera, draws, t)) {
            return;
        }

        // The two blended passes draw with straight alpha; premul goes back to true before the
        // additive passes.
        premul = false;

        // Pass one: a wide faint HALO ribbon and a narrower BODY ribbon per beam, both widened by
        // shimmer and faded by the beam value.
        VertexConsumer vc = buffers.m_6299_(Types.blend(T_BEAM));
        for (Draw d : draws) {
            if (d.beam <= 0f) {
                continue;
            }
            for (int h = 0; h < 2; h++) {
                Hand hd = d.hands[h];
                if (hd == null) {
                    continue;
                }
                float sh = shimmer(t, h, d.player.m_19879_());
                int segs = segments(hd);
                ribbon(vc, m, v, hd.lens, hd.end, 0.070f * sh, 0.070f * sh, HALO, 0.20f * d.beam, 0.20f * d.beam, segs);
                ribbon(vc, m, v, hd.lens, hd.end, 0.030f * sh, 0.030f * sh, BODY, 0.80f * d.beam, 0.80f * d.beam, segs);
            }
        }
        // Each pass ends its own type before the next type is requested from the buffer source.
        buffers.m_109912_(Types.blend(T_BEAM));

        // Pass two: a 0.45-radius HALO glow at each beam end.
        vc = buffers.m_6299_(Types.blend(T_GLOW));
        for (Draw d : draws) {
            if (d.beam <= 0f) {
                continue;
            }
            for (int h = 0; h < 2; h++) {
                if (d.hands[h] != null) {
                    sprite(vc, m, v, d.hands[h].end, 0.45f, HALO, 0.16f * d.beam, 0f);
                }
            }
        }
        buffers.m_109912_(Types.blend(T_GLOW));

        premul = true;

        // Pass three, additive: a RED ribbon scaled by flicker and a thin CORE ribbon, plus sparks
        // where the trace hit a face. Only this pass counts lasers.
        vc = buffers.m_6299_(Types.add(T_BEAM));
        for (Draw d : draws) {
            if (d.build > 0f) {
                formFrames++;
            }
            if (d.beam <= 0f) {
                continue;
            }
            float f = flicker(t, d.player.m_19879_());
            for (int h = 0; h < 2; h++) {
                Hand hd = d.hands[h];
                if (hd == null) {
                    continue;
                }
                float sh = shimmer(t, h, d.player.m_19879_());
                int segs = segments(hd);
                ribbon(vc, m, v, hd.lens, hd.end, 0.024f * sh, 0.024f * sh, RED, 0.60f * d.beam * f, 0.60f * d.beam * f,
                        segs);
                ribbon(vc, m, v, hd.lens, hd.end, 0.009f, 0.009f, CORE, d.beam, d.beam, segs);
                lasers++;

                if (hd.face != null) {
                    sparks(vc, m, v, hd, d, t, h);
                }
            }
        }
        buffers.m_109912_(Types.add(T_BEAM));

        // Pass four, additive glows: lens charge sprites, a muzzle glow just ahead of the lens, an
        // end glow and the molten impact disc.
        vc = buffers.m_6299_(Types.add(T_GLOW));
        for (Draw d : draws) {
            // The charge glow grows with build past 0.45 and is cancelled by the beam: (1 - beam)
            // is zero at full beam. For example, build 0.625 gives smooth(0.5) before that factor.
            float ready = IronManLaser43.smooth((d.build - 0.45f) / 0.35000002f) * (1f - d.beam);
            float f = flicker(t, d.player.m_19879_());
            for (int h = 0; h < 2; h++) {
                Hand hd = d.hands[h];
                if (hd == null) {
                    continue;
                }
                if (ready > 0f) {
                    sprite(vc, m, v, hd.lens, 0.09f, RED, 0.40f * ready, 0f);
                    sprite(vc, m, v, hd.lens, 0.03f, CORE, 0.85f * ready, 0f);
                }
                if (d.beam > 0f) {
                    // Only this RED muzzle sprite rotates, with angle t * 0.2; all the others pass
                    // 0.
                    sprite(vc, m, v, hd.lens.m_82549_(hd.along.m_82490_(0.02)), 0.10f * f, RED, 0.70f * d.beam,
                            (float) t * 0.2f);
                    sprite(vc, m, v, hd.lens.m_82549_(hd.along.m_82490_(0.02)), 0.045f, CORE, d.beam, 0f);

                    // The end glow sits 0.05 blocks back from the hit toward the lens, and the
                    // disc 0.012 out along the face, so neither lies exactly on the hit surface.
                    Vec3 c = hd.end.m_82546_(hd.along.m_82490_(0.05));
                    sprite(vc, m, v, c, 0.11f * f, CORE, d.beam, 0f);
                    sprite(vc, m, v, c, 0.28f, RED, 0.60f * d.beam, 0f);

                    if (hd.face != null) {
                        // Seed 7 + h fixes each hand's disc angle, so the disc does not spin from
                        // frame to frame.
                        disc(vc, m, hd.end.m_82549_(hd.face.m_82490_(0.012)), hd.face, 0.09f + 0.020f * f, MOLTEN,
                                0.80f * d.beam, 7 + h);
                    }
                    impactsDrawn++;
                }
            }
        }
        buffers.m_109912_(Types.add(T_GLOW));

        lastLasers = lasers;
        if (lasers > 0) {
            laserFrames++;
            lasersDrawn += lasers;
        }
    }

    /**
     * One segment per block of beam, kept between 2 and 48: a value of 10.3 gives 11, 0.5 gives 2
     * and 100 gives 48.
     */
    static int segments(Hand hd) {
        return Math.max(2, Math.min(48, (int) Math.ceil(hd.lens.m_82554_(hd.end))));
    }

    /**
     * Brightness factor around 0.88 built from two m_14031_ terms at different rates, offset by
     * player id so players do not pulse together.
     */
    static float flicker(double t, int id) {
        return 0.88f + 0.12f * Mth.m_14031_((float) (t * 2.9 + id * 0.7))
                * Mth.m_14031_((float) (t * 1.3 + id));
    }

    /**
     * Width factor like flicker but with one term, also offset by hand so the two beams of one
     * player differ.
     */
    static float shimmer(double t, int h, int id) {
        return 0.88f + 0.12f * Mth.m_14031_((float) (t * 2.3 + h * 1.9 + id * 0.37));
    }

    /**
     * Draws spark streaks at a beam end in three overlapping bursts. A new burst starts every 2
     * time units and each lives 6, so at t = 9.5 the live bursts are 4, 3 and 2 with ages 1.5, 3.5
     * and 5.5. Each burst has four sparks whose angle, spread and speed come from hash of the same
     * seed, so a burst looks the same on every frame it is drawn.
     */
    static void sparks(VertexConsumer vc, Matrix4f m, View v, Hand hd, Draw d, double t, int h) {
        Vec3 n = hd.face;
        Vec3 u = perp(n);
        Vec3 w = n.m_82537_(u);
        // The seed mixes player id and hand so different players and hands get different spark
        // patterns.
        long seed = d.player.m_19879_() * 7919L + h * 104729L;
        int now = (int) Math.floor(t / 2.0);
        for (int b = 0; b < 3; b++) {
            int burst = now - b;
            float age = (float) (t - burst * 2.0);
            if (age < 0f || age > 6f) {
                continue;
            }
            for (int i = 0; i < 4; i++) {
                float ang = 6.2831855f * IronManLaser43.hash(seed + burst, i * 3);
                float spread = 0.30f + 0.90f * IronManLaser43.hash(seed + burst, i * 3 + 1);
                float speed = 0.08f + 0.10f * IronManLaser43.hash(seed + burst, i * 3 + 2);
                Vec3 vel = n.m_82549_(u.m_82490_(Mth.m_14089_(ang) * spread))
                        .m_82549_(w.m_82490_(Mth.m_14031_(ang) * spread)).m_82541_().m_82490_(speed);
                // The position moves along vel by age and drops by 0.006·age² on y; the tail
                // trails 0.9 of vel behind it.
                Vec3 pos = hd.end.m_82549_(vel.m_82490_(age)).m_82520_(0, -0.006 * age * age, 0);
                Vec3 tail = pos.m_82546_(vel.m_82490_(0.9));
                float fade = 1f - age / 6f;
                // A one-segment ribbon tapering from zero width and alpha at the tail; only the
                // newest burst (age below 2) uses CORE, and fade goes from 1 at age 0 to 0 at age
                // 6.
                ribbon(vc, m, v, tail, pos, 0f, 0.008f, age < 2f ? CORE : RED, 0f, 0.9f * fade * d.beam, 1);
            }
        }
    }

    /**
     * Uses the x axis as reference instead of y when n is close to vertical (|y| of 0.9 or more),
     * so the product with n does not collapse.
     */
    static Vec3 perp(Vec3 n) {
        Vec3 a = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return n.m_82537_(a).m_82541_();
    }

    /**
     * Writes one vertex, transformed by m into view space through the shared V4, always with full
     * light and normal (0,1,0). With alpha 0.5, RED becomes 0.5, 0.07, 0.035 when premul is set
     * and stays 1, 0.14, 0.07 when it is not.
     */
    static void vertex(VertexConsumer vc, Matrix4f m, double x, double y, double z, float[] rgb, float a, float u,
            float v) {
        float k = Mth.m_14036_(a, 0f, 1f);
        float c = premul ? k : 1f;
        Vector4f w = m.transform(V4.set((float) x, (float) y, (float) z, 1f));
        vc.m_5954_(w.x, w.y, w.z, rgb[0] * c, rgb[1] * c, rgb[2] * c, k, u, v, OverlayTexture.f_118083_, FULL_BRIGHT,
                0f, 1f, 0f);
    }

    /**
     * Shared scratch vector for vertex(); it is reused on every call.
     */
    private static final Vector4f V4 = new Vector4f();

    /**
     * A square quad of half-size r centred on p and facing the camera; a and b mix the view's
     * right and up vectors by the two values derived from rot. Near-invisible or zero-size sprites
     * emit nothing, which keeps the quad stream in whole groups of four.
     */
    static void sprite(VertexConsumer vc, Matrix4f m, View v, Vec3 p, float r, float[] rgb, float a, float rot) {
        if (a <= 0.003f || r <= 0f) {
            return;
        }
        float c = Mth.m_14089_(rot);
        float s = Mth.m_14031_(rot);
        float ax = (v.rx * c + v.ux * s) * r, ay = (v.ry * c + v.uy * s) * r, az = (v.rz * c + v.uz * s) * r;
        float bx = (v.ux * c - v.rx * s) * r, by = (v.uy * c - v.ry * s) * r, bz = (v.uz * c - v.rz * s) * r;
        vertex(vc, m, p.f_82479_ - ax - bx, p.f_82480_ - ay - by, p.f_82481_ - az - bz, rgb, a, 0, 1);
        vertex(vc, m, p.f_82479_ + ax - bx, p.f_82480_ + ay - by, p.f_82481_ + az - bz, rgb, a, 1, 1);
        vertex(vc, m, p.f_82479_ + ax + bx, p.f_82480_ + ay + by, p.f_82481_ + az + bz, rgb, a, 1, 0);
        vertex(vc, m, p.f_82479_ - ax + bx, p.f_82480_ - ay + by, p.f_82481_ - az + bz, rgb, a, 0, 0);
    }

    /**
     * A square quad lying in the plane across n, turned by an angle fixed by seed.
     */
    static void disc(VertexConsumer vc, Matrix4f m, Vec3 p, Vec3 n, float r, float[] rgb, float a, int seed) {
        if (a <= 0.003f || r <= 0f) {
            return;
        }
        Vec3 u = perp(n), w = n.m_82537_(u);
        float ang = 6.2831855f * IronManLaser43.hash(seed, 3);
        Vec3 e1 = u.m_82490_(Mth.m_14089_(ang) * r).m_82549_(w.m_82490_(Mth.m_14031_(ang) * r));
        Vec3 e2 = n.m_82537_(e1);
        vertex(vc, m, p.f_82479_ - e1.f_82479_ - e2.f_82479_, p.f_82480_ - e1.f_82480_ - e2.f_82480_,
                p.f_82481_ - e1.f_82481_ - e2.f_82481_, rgb, a, 0, 1);
        vertex(vc, m, p.f_82479_ + e1.f_82479_ - e2.f_82479_, p.f_82480_ + e1.f_82480_ - e2.f_82480_,
                p.f_82481_ + e1.f_82481_ - e2.f_82481_, rgb, a, 1, 1);
        vertex(vc, m, p.f_82479_ + e1.f_82479_ + e2.f_82479_, p.f_82480_ + e1.f_82480_ + e2.f_82480_,
                p.f_82481_ + e1.f_82481_ + e2.f_82481_, rgb, a, 1, 0);
        vertex(vc, m, p.f_82479_ - e1.f_82479_ + e2.f_82479_, p.f_82480_ - e1.f_82480_ + e2.f_82480_,
                p.f_82481_ - e1.f_82481_ + e2.f_82481_, rgb, a, 0, 0);
    }

    /**
     * Draws a camera-facing strip from a to b split into segs quads. Width and alpha at each cut
     * are taken from w0→w1 and a0→a1 at that cut's fraction, and the side vector is recomputed at
     * each cut so long beams keep facing the viewer. Texture u follows the fraction along the
     * strip and v goes from 0 to 1 across it.
     */
    static void ribbon(VertexConsumer vc, Matrix4f m, View v, Vec3 a, Vec3 b, float w0, float w1, float[] rgb,
            float a0, float a1, int segs) {
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        if (len < 1e-5) {
            return;
        }
        Vec3 dir = d.m_82490_(1.0 / len);
        for (int i = 0; i < segs; i++) {
            double t0 = (double) i / segs, t1 = (double) (i + 1) / segs;
            Vec3 p0 = a.m_82549_(d.m_82490_(t0));
            Vec3 p1 = a.m_82549_(d.m_82490_(t1));
            Vec3 s0 = side(v, p0, dir).m_82490_(Mth.m_14179_((float) t0, w0, w1));
            Vec3 s1 = side(v, p1, dir).m_82490_(Mth.m_14179_((float) t1, w0, w1));
            float al0 = Mth.m_14179_((float) t0, a0, a1), al1 = Mth.m_14179_((float) t1, a0, a1);
            vertex(vc, m, p0.f_82479_ - s0.f_82479_, p0.f_82480_ - s0.f_82480_, p0.f_82481_ - s0.f_82481_, rgb, al0,
                    (float) t0, 0);
            vertex(vc, m, p0.f_82479_ + s0.f_82479_, p0.f_82480_ + s0.f_82480_, p0.f_82481_ + s0.f_82481_, rgb, al0,
                    (float) t0, 1);
            vertex(vc, m, p1.f_82479_ + s1.f_82479_, p1.f_82480_ + s1.f_82480_, p1.f_82481_ + s1.f_82481_, rgb, al1,
                    (float) t1, 1);
            vertex(vc, m, p1.f_82479_ - s1.f_82479_, p1.f_82480_ - s1.f_82480_, p1.f_82481_ - s1.f_82481_, rgb, al1,
                    (float) t1, 0);
        }
    }

    /**
     * Crosses the vector from camera to p with dir and normalises the result, giving the sideways
     * direction of a strip seen from the camera.
     */
    static Vec3 side(View v, Vec3 p, Vec3 dir) {
        double tx = p.f_82479_ - v.cx, ty = p.f_82480_ - v.cy, tz = p.f_82481_ - v.cz;
        double sx = ty * dir.f_82481_ - tz * dir.f_82480_;
        double sy = tz * dir.f_82479_ - tx * dir.f_82481_;
        double sz = tx * dir.f_82480_ - ty * dir.f_82479_;
        double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // When the camera looks straight along the beam the product vanishes, so the view's up
        // vector is used instead.
        if (l < 1e-7) {
            return new Vec3(v.ux, v.uy, v.uz);
        }
        return new Vec3(sx / l, sy / l, sz / l);
    }
}
