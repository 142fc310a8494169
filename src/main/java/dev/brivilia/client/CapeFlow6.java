/*
 * Simulates and draws a per-player cloth cape. Each player gets a Flow in a weak map that advances
 * a CapeCloth23 simulation at most once per game tick, and draw asks it for an interpolated mesh
 * every frame. captureView must run each render pass before render, because without the cached
 * view matrix draw can only show the preview mesh. Velocity comes first from optional reflective
 * hooks into the combo and uplift clients, then from position deltas or entity motion. It is
 * filtered, mapped to a 0–1 speed factor and turned into cape-space wind, gravity and
 * acceleration. Static scratch matrices are reused by every call, so calls must not overlap;
 * public static fields record diagnostics, most for the local player only.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CapeFlow6 {
    private static final ResourceLocation CAPE =
            new ResourceLocation("brivilia", "textures/entity/cape.png");
    /**
     * Weak keys let a Flow go once its player object is no longer referenced elsewhere; clear()
     * empties the map on demand.
     */
    private static final Map<AbstractClientPlayer, Flow> FLOWS = new WeakHashMap<>();
    /**
     * 2000π is 1000 full turns, so subtracting it leaves every sine and cosine of the phase
     * unchanged while keeping the float small enough to stay precise.
     */
    private static final float PHASE_WRAP = (float) (Math.PI * 2000.0);
    static final float GUST_PER_GEAR = 0.12f; // constant added per Sonic Boost Gear
    private static final double COMBO_CAP = 6.0D; // length cap for a published visual velocity
    private static final double REMOTE_ACCEL_CAP = 0.35;
    /**
     * Scratch objects shared by all players and calls; each result must be used before the next
     * call overwrites it.
     */
    private static final Matrix4f MODEL = new Matrix4f();
    private static final Matrix4f CAPE_INVERSE = new Matrix4f();
    private static final Matrix3f GROUND_FRAME = new Matrix3f();
    private static final Matrix4f VIEW_INVERSE = new Matrix4f();
    private static final Vector3f G_ORIGIN = new Vector3f();
    private static final Vector3f G_FEET = new Vector3f();
    private static final Vector3f G_UP = new Vector3f();
    /**
     * Landing weight falls by 1/8 per tick, so a full landing of 1 reaches 0 eight ticks after the
     * hero phase ends.
     */
    static final float LANDING_FADE = 8.0f;
    /**
     * The bounce flag stays on during the first 14 ticks after a hero landing reaches full weight.
     */
    static final int BOUNCE_TICKS = 14;
    /**
     * Cast weight holds at 1 until age 56 and eases out by 64; after the cast ends it drops by
     * 1/CAST_OUT per tick instead.
     */
    static final float CAST_FADE0 = 56.0f;
    static final float CAST_FADE1 = 64.0f;
    static final float CAST_OUT = 6.0f;
    /**
     * The kick fires once, when the cast age first falls in the window from 56 up to 64.
     */
    static final float CAST_KICK_AT = 56.0f;
    static final float CAST_KICK = 0.2f;
    /**
     * At full cast weight shapeKeep becomes 1 - 0.9 = 0.1.
     */
    static final float CAST_SHAPE_OFF = 0.9f;
    /**
     * Set after a LinkageError from HeroInput9; heroLanding then returns false without calling it
     * again.
     */
    private static boolean heroBroken;
    private static Method castActive;
    private static Method castElapsed;
    /**
     * Guards the one-time reflective lookup, so a failed lookup is never retried.
     */
    private static boolean castLooked;
    /**
     * Null until captureView runs; clear() nulls it again, which sends draw back to the preview
     * mesh.
     */
    private static Matrix4f worldToView;
    private static Method comboVelocity;
    private static boolean comboLooked;
    private static Method upliftVelocity;
    private static boolean upliftLooked;
    private static boolean sonicBroken;
    public static long previewFrames;
    public static long worldFrames;
    public static float lastPreviewMaxEdge;
    public static float lastWorldMaxEdge;
    public static float flutterStrength = 1.0f;
    public static long steps;
    public static long teleports;
    public static long regimeSnaps;
    public static int comboFailureStreak;
    public static boolean lastHeadMeasured;
    public static long settles;
    public static long comboVelocityTicks;
    public static boolean comboHookPresent;
    public static long overlayFrames;
    public static float lastSpeed;
    public static float lastS;
    public static float lastGust = 1.0f;
    public static float lastWindX;
    public static float lastWindY;
    public static float lastWindZ;
    public static float lastAccel;
    public static int lastSubsteps;
    public static int lastIterations;
    public static int lastLod;
    public static int lastVelocitySource;
    public static int lastLegCount;
    public static int lastLegPushes;
    public static float lastMaxVertexSpeed;
    public static float lastTipZ;
    public static float lastTipSpread;
    public static float lastOverlayAmp;
    public static long lastStepNanos;
    public static long maxStepNanos;
    public static float lastMaxAngleDeg;
    public static int lastCapHits;
    public static float lastMinY;
    public static long overHeadFrames;
    public static float lastKnLow;
    public static float lastKeptDeg;
    public static float lastLanding;
    public static int lastGroundHits;
    public static int lastGroundDrawn;
    public static int lastArmPushes;
    public static float lastHipDrop;
    public static float lastCast;
    public static float lastCastAge = -1.0f;
    public static float lastWaist;
    public static long castKicks;
    public static float lastGravInto;
    public static float lastHangDeg = Float.NaN;
    public static int lastBounces;
    public static long totalBounces;
    public static float lastTipGround = Float.NaN;
    public static float lastGroundMin = Float.NaN;
    public static long landingTicks;
    public static int lastLimbPushes;
    public static float lastLimbPushMax;
    /**
     * While walking, bendFade eases from 1 down to WALK_BEND_KEEP as horizontal speed goes from V0
     * to V1.
     */
    static final float WALK_BEND_KEEP = 0.3f;
    static final float WALK_BEND_V0 = 0.03f;
    static final float WALK_BEND_V1 = 0.11f;
    public static float lastHSpeed;

    private CapeFlow6() {}

    /** Caches the world→view matrix of the current render pass. */
    public static void captureView(RenderLevelStageEvent event) {
        // The values are copied into a reused matrix, so later changes to the event's matrix do
        // not alter the cache.
        final Matrix4f view = event.getPoseStack().m_85850_().m_252922_();
        if (worldToView == null) {
            worldToView = new Matrix4f(view);
        } else {
            worldToView.set(view);
        }
    }

    /**
     * Resets per-world state and reopens the combo hook lookup so it is searched again; the cast
     * and uplift lookups and their failure flags stay as they are.
     */
    public static void clear() {
        FLOWS.clear();
        worldToView = null;
        CapeCollision13.clear();
        worldFrames = previewFrames = 0;
        comboLooked = false;
        comboVelocity = null;
        comboFailureStreak = 0;
        comboHookPresent = false;
    }

    /** Current speed factor of the player's cape flow; 0 when there is none. */
    public static float speedFactor(AbstractClientPlayer player) {
        final Flow flow = FLOWS.get(player);
        return flow == null ? 0.0f : flow.s;
    }

    /** The speed factor while flying; 0 on the ground or without a flow. */
    static float floorRelax(AbstractClientPlayer player) {
        final Flow flow = FLOWS.get(player);
        return flow != null && flow.flying ? flow.s : 0.0f;
    }

    /** Landing weight of the player's flow; 0 without one. */
    static float landing(AbstractClientPlayer player) {
        final Flow flow = FLOWS.get(player);
        return flow == null ? 0.0f : flow.landing;
    }

    /**
     * Angle in degrees between the summed top-row-to-bottom-row vector and gravity; NaN when either
     * is degenerate.
     */
    static float hangDeg(float[] p, float lx, float ly, float lz) {
        float ex = 0.0F;
        float ey = 0.0F;
        float ez = 0.0F;
        // Positions hold 13 vertices per row as x,y,z triples; row 24 starts at vertex 24 × 13 =
        // 312, so each pass adds the vector from a top-row vertex to the bottom-row vertex in the
        // same column.
        for (int c = 0; c <= 12; c++) {
            final int inner = c * 3;
            final int outer = (312 + c) * 3;
            ex += p[outer] - p[inner];
            ey += p[outer + 1] - p[inner + 1];
            ez += p[outer + 2] - p[inner + 2];
        }
        final float chord = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        final float gravity = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        // The negated comparisons also reject NaN lengths, not just zero ones.
        if (!(chord > 1e-6f) || !(gravity > 1e-9f)) return Float.NaN;
        final float cosine = (ex * lx + ey * ly + ez * lz) / (chord * gravity);
        // Rounding can push the cosine slightly past ±1, where acos would return NaN, so it is
        // clamped first; a cape hanging exactly along gravity gives cosine 1 and 0 degrees.
        return (float) Math.toDegrees(Math.acos(Math.max(-1.0F, Math.min(1.0F, cosine))));
    }

    /** Hip drop of the player's flow; 0 without one. */
    static float hipDrop(AbstractClientPlayer player) {
        final Flow flow = FLOWS.get(player);
        return flow == null ? 0.0f : flow.hipDrop;
    }

    /** The stronger of the landing and cast weights; 0 without a flow. */
    static float drape(AbstractClientPlayer player) {
        final Flow flow = FLOWS.get(player);
        return flow == null ? 0.0f : Math.max(flow.landing, flow.cast);
    }

    /** Elapsed time of the player's active cast, read reflectively; -1 when there is none. */
    static float castAge(AbstractClientPlayer player) {
        // The lookup runs only on the first call; both methods must be static or they stay null,
        // and every later call then returns -1.
        if (!castLooked) {
            castLooked = true;
            try {
                final Class<?> holder = Class.forName("dev.brivilia.ultimate26.Ultimate26Client");
                final Method active = holder.getMethod("activeCast", Player.class);
                final Method elapsed = holder.getMethod("elapsedFor", int.class, float.class);
                if (Modifier.isStatic(active.getModifiers()) && Modifier.isStatic(elapsed.getModifiers())) {
                    castActive = active;
                    castElapsed = elapsed;
                }
            } catch (final Throwable ignored) {
                castActive = null;
                castElapsed = null;
            }
        }
        final Method active = castActive;
        final Method elapsed = castElapsed;
        if (active == null || elapsed == null) return -1.0f;
        try {
            final Object casting = active.invoke(null, player);
            if (!(casting instanceof Boolean) || !((Boolean) casting)) return -1.0f;
            // The elapsed time is asked for with the entity id and a partial tick of 0; only a
            // finite, non-negative number is accepted.
            final Object age = elapsed.invoke(null, player.m_19879_(), 0.0f);
            return age instanceof Number && Double.isFinite(((Number) age).doubleValue())
                    && ((Number) age).doubleValue() >= 0.0D ? ((Number) age).floatValue() : -1.0f;
        } catch (final Throwable error) {
            // Clearing just the active method is enough, because the null check above needs both
            // methods and so every later call returns -1.
            castActive = null;
            return -1.0f;
        }
    }

    /** Cast weight: 1 until the fade starts, easing to 0 at its end; 0 with no cast. */
    static float castWeight(float lockedAge) {
        if (lockedAge < 0.0f) return 0.0f;
        return 1.0f - CapeShape6.smoothstep(CAST_FADE0, CAST_FADE1, lockedAge);
    }

    /**
     * Phase 3 counts as a hero landing; a LinkageError disables the check for good, while a
     * RuntimeException fails only this call.
     */
    private static boolean heroLanding(AbstractClientPlayer player) {
        if (heroBroken) return false;
        try {
            return HeroInput9.phase(player) == 3;
        } catch (final LinkageError missing) {
            heroBroken = true;
            return false;
        } catch (final RuntimeException error) {
            return false;
        }
    }

    /**
     * Writes the ground plane under the player's feet in cape space (normal, offset) to {@code out};
     * false when it cannot be computed.
     */
    private static boolean groundPlane(Matrix4f capeToView, AbstractClientPlayer player,
                                       float partialTicks, Matrix3f worldToCape, float[] out) {
        if (worldToView == null) return false;
        final Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The cape origin transformed into view space.
        final Vector3f tip = capeToView.transformPosition(G_ORIGIN.set(0.0F, 0.0F, 0.0F));
        // Each coordinate is interpolated between its previous-tick and current value by
        // partialTicks, then made relative to the camera so it shares the origin of the cached
        // view matrix.
        final double feetX = player.f_19790_ + (player.m_20185_() - player.f_19790_) * partialTicks - camera.f_82479_;
        final double feetY = player.f_19791_ + (player.m_20186_() - player.f_19791_) * partialTicks - camera.f_82480_;
        final double feetZ = player.f_19792_ + (player.m_20189_() - player.f_19792_) * partialTicks - camera.f_82481_;
        final Vector3f feet = worldToView.transformPosition(G_FEET.set((float) feetX, (float) feetY, (float) feetZ));
        // The offset from feet to cape origin is taken back through the inverse view into
        // world-aligned axes, so its y is the height of the cape origin above the feet.
        final Vector3f local = VIEW_INVERSE.set(worldToView).invert().transformDirection(tip.sub(feet));
        final float height = local.y;
        // Length of the first column of the cape-to-view matrix, the view-space size of one cape
        // unit, used to turn the world height into cape units.
        final float unit = (float) Math.sqrt(capeToView.m00() * capeToView.m00()
                + capeToView.m01() * capeToView.m01()
                + capeToView.m02() * capeToView.m02());
        // World up expressed in cape space becomes the plane normal; a length at or below 0.5
        // means a degenerate frame and the plane is rejected.
        final Vector3f up = worldToCape.transform(G_UP.set(0.0F, 1.0F, 0.0F));
        final float upLength = up.length();
        if (!(unit > 0.0001F) || !(upLength > 0.5F) || !Float.isFinite(height + unit + upLength)) return false;
        out[0] = up.x / upLength;
        out[1] = up.y / upLength;
        out[2] = up.z / upLength;
        // The ground lies height/unit below the cape origin along the normal; for example, an
        // origin 1.5 above the feet with unit 1 gives offset -1.5.
        out[3] = -height / unit;
        return Float.isFinite(out[0] + out[1] + out[2] + out[3]);
    }

    /**
     * Returns 1 with no flow. Walking goes from 1 down to 0.3 as hspeed rises from 0.03 to 0.11,
     * and flying fades to 0 as s rises from 0.25 to 0.6.
     */
    static float bendFade(AbstractClientPlayer player) {
        final Flow flow = FLOWS.get(player);
        if (flow == null) return 1.0F;
        if (!flow.flying) return 1.0F - 0.7F * CapeShape6.smoothstep(WALK_BEND_V0, WALK_BEND_V1, flow.hspeed);
        return 1.0F - CapeShape6.smoothstep(0.25F, 0.6F, flow.s);
    }

    public static float lastBendKeep = 1.0F;

    /**
     * Builds a simulated mesh outside draw, using the flying state from ClientPowers; update's
     * per-tick guard means this and draw step the flow only once per tick between them.
     */
    static CapeShape6.Mesh ground(AbstractClientPlayer player, float partialTicks, Matrix3f worldToCape) {
        final Matrix3f rotation = CapeRender24.rotation(worldToCape, GROUND_FRAME);
        final Flow flow = FLOWS.computeIfAbsent(player, owner -> new Flow());
        flow.update(player, ClientPowers.get(player).flying(), rotation);
        final CapeShape6.Mesh mesh = flow.mesh(partialTicks, rotation);
        CapeRender24.constrain(mesh);
        return mesh;
    }

    /** Renders the cloth cape; players with a Shazam chest are skipped here. */
    public static void render(PoseStack pose, MultiBufferSource buffers,
                              PlayerModel<AbstractClientPlayer> parent,
                              AbstractClientPlayer player, float partialTicks, int light, boolean flying) {
        // NaN as the front value and null as the glow texture keep draw from adding the sweep
        // edge, and 24 rows is the full-length cape.
        if (ShazamCape42.shazamChest(player)) { shazamSkips += 1; return; }
        draw(pose, buffers, parent, player, partialTicks, light, flying,
                RenderType.m_110452_(CAPE), 24, Float.NaN, null);
    }

    /**
     * Z lifts for the first three rows of a shortened cape, largest at the top row.
     */
    static final float[] SHAZAM_SEAM_LIFT = {0.0085f, 0.005f, 0.002f};

    public static long shazamSkips;
    static CapeShape6.Mesh lastShazamMesh;
    static AbstractClientPlayer lastShazamPlayer;

    /** Draws the cape with a custom render type, row count, front and optional glow edge. */
    static void renderShazam(PoseStack pose, MultiBufferSource buffers,
                             PlayerModel<AbstractClientPlayer> parent, AbstractClientPlayer player,
                             float partialTicks, int light, boolean flying,
                             RenderType stitch, int rows, float stitchFront, RenderType cape) {
        // Cleared first so these fields only hold values when this draw reaches the point where it
        // stores them.
        lastShazamMesh = null;
        lastShazamPlayer = null;
        draw(pose, buffers, parent, player, partialTicks, light, flying, stitch, rows, stitchFront, cape);
    }

    public static int lastDrawRows = 24;

    private static void draw(PoseStack pose, MultiBufferSource buffers,
                             PlayerModel<AbstractClientPlayer> parent, AbstractClientPlayer player,
                             float partialTicks, int light, boolean flying,
                             RenderType front, int rows, float capeFront, RenderType capeTexture) {
        // NaN or infinite partial ticks become 0, and finite ones are clamped to [0, 1] because
        // they are used as interpolation weights.
        partialTicks = Float.isFinite(partialTicks) ? CapeShape6.clamp(partialTicks, 0.0f, 1.0f) : 0.0f;
        // The pose is copied before the push below changes it; MODEL is shared scratch.
        final Matrix4f model = MODEL.set(pose.m_85850_().m_252922_());
        // Without a captured view matrix only the preview mesh can be drawn.
        final boolean preview = worldToView == null || CapeRender24.preview(model);
        // Pushed here and popped in the finally block, so the stack stays balanced even if drawing
        // throws.
        pose.m_85836_();
        try {
            // Applies the parent model part's transform, then a small fixed offset, so the cape
            // follows that part.
            parent.f_102810_.m_104299_(pose);
            pose.m_85837_(0.0D, 0.02D, 0.11D);
            // subdivision per cell; 1 for distant players
            int renderColumns = 4;
            CapeShape6.Mesh mesh;
            if (preview) {
                // The preview mesh is not simulated; only its edge constraint result is recorded.
                mesh = CapeRender24.previewMesh();
                previewFrames += 1;
                lastPreviewMaxEdge = CapeRender24.constrain(mesh);
            } else {
                final Matrix3f rotation = CapeRender24.frame(
                        pose.m_85850_().m_252922_(), worldToView);
                Flow flow = FLOWS.computeIfAbsent(player, owner -> new Flow());
                // The plane is only worth computing when the landing or cast weight is active or a
                // hero landing has begun; groundTick lets update reject a plane older than 3
                // ticks.
                if (flow.landing > 0.0F || flow.cast > 0.0F || heroLanding(player)) {
                    flow.groundValid = groundPlane(
                            pose.m_85850_().m_252922_(), player, partialTicks, rotation, flow.ground);
                    flow.groundTick = player.f_19797_;
                } else {
                    // Without this, update could keep using a plane captured during an earlier
                    // landing.
                    flow.groundValid = false; // un-publish while idle
                }
                // Runs after the plane capture so a plane taken this frame can feed this tick's
                // step; later draws in the same tick skip the step.
                flow.update(player, flying, rotation);
                mesh = flow.mesh(partialTicks, rotation);
                // CAPE_INVERSE is filled here with the inverse pose and reused by pushLimbs below,
                // so nothing may change it in between.
                CapeCollision13.constrain(mesh, parent, player, partialTicks,
                        model, CAPE_INVERSE.set(pose.m_85850_().m_252922_()).invert());

                // Collision can push vertices below the ground, so they are projected back onto
                // the plane before the edge constraint.
                if (flow.groundOn && flow.groundValid) {
                    final float[] g = flow.ground;
                    final int grounded = CapeCloth23.ground(mesh.positions, null,
                            g[0], g[1], g[2], g[3], 0.0F);
                    if (player == Minecraft.m_91087_().f_91074_) lastGroundDrawn = grounded;
                }
                lastWorldMaxEdge = CapeRender24.constrain(mesh);
                final int limbPushes = CapeCollision13.pushLimbs(mesh, parent, player, partialTicks,
                        model, CAPE_INVERSE);
                // Limb pushes can move vertices through the ground again, so grounding is
                // repeated, and normals are rebuilt only if a vertex moved.
                if (limbPushes > 0 && flow.groundOn && flow.groundValid) {
                    final float[] g = flow.ground;
                    if (CapeCloth23.ground(mesh.positions, null, g[0], g[1], g[2], g[3], 0.0F) > 0) {
                        CapeShape6.normals(mesh);
                    }
                }
                if (player == Minecraft.m_91087_().f_91074_) {
                    lastLimbPushes = limbPushes;
                    lastLimbPushMax = CapeCollision13.lastLimbPushMax;
                }
                worldFrames += 1;
                // Flows at distance level 1 or 2 draw one column per cell instead of four.
                if (flow.lod > 0) renderColumns = 1;
                if (player == Minecraft.m_91087_().f_91074_) {
                    final float minimum = CapeCloth23.minY(mesh.positions);
                    lastMinY = minimum;
                    // Counts frames in which some vertex sits below y = -0.03 in cape space.
                    if (minimum < -0.03F) overHeadFrames += 1;
                }
            }
            // Applied only to a simulated mesh shortened below 24 rows, and normals are rebuilt
            // because positions changed.
            if (rows < 24 && !preview) {
                // Lift the first rows slightly along Z on a shortened cape.
                final float[] positions = mesh.positions;
                for (int row = 0; row < SHAZAM_SEAM_LIFT.length; row++) {
                    for (int column = 0; column <= 12; column++) {
                        positions[mesh.index(row, column) + 2] += SHAZAM_SEAM_LIFT[row];
                    }
                }
                CapeShape6.normals(mesh);
            }
            final VertexConsumer backBuffer = buffers.m_6299_(front);
            CapeRender24.draw(backBuffer, pose, mesh,
                    light, renderColumns, rows, capeFront);
            // The glow edge is drawn only when a glow texture is given and the front value is
            // finite, so render's NaN front turns it off.
            if (capeTexture != null && Float.isFinite(capeFront)) {
                CapeRender24.sweepEdge(buffers.m_6299_(capeTexture), pose, renderColumns,
                        rows, capeFront, ShazamCape42.flicker(player, partialTicks));
            }
            if (player == Minecraft.m_91087_().f_91074_) lastDrawRows = rows;
            // Kept for later use whenever this draw was a shortened or glow-edged cape.
            if (rows < 24 || capeTexture != null) {
                lastShazamMesh = mesh;
                lastShazamPlayer = player;
            }
        } finally {
            pose.m_85849_();
        }
    }

    private static Vec3 comboVelocity(AbstractClientPlayer player) {
        // Parameter types are tried from the most specific to the widest; the first static method
        // returning a Vec3 is used.
        if (!comboLooked) {
            comboLooked = true;
            try {
                final Class<?> holder = Class.forName("dev.brivilia.combo24.Combo24Client");
                for (final Class<?> type : new Class<?>[]{
                        AbstractClientPlayer.class, Player.class, Entity.class}) {
                    try {
                        final Method method = holder.getMethod("visualVelocity", type);
                        if (Modifier.isStatic(method.getModifiers())
                                && Vec3.class.isAssignableFrom(method.getReturnType())) {
                            comboVelocity = method;
                            break;
                        }
                    } catch (final NoSuchMethodException ignored) {
                    }
                }
            } catch (final Throwable ignored) {
                comboVelocity = null;
            }
            comboHookPresent = comboVelocity != null;
        }
        final Method method = comboVelocity;
        if (method == null) return null;
        try {
            final Object value = method.invoke(null, player);
            // Any call that does not throw resets the streak, even when it returns something other
            // than a Vec3.
            comboFailureStreak = 0;
            if (!(value instanceof Vec3)) return null;
            final Vec3 vector = (Vec3) value;
            return Double.isFinite(vector.f_82479_ + vector.f_82480_ + vector.f_82481_) ? vector : null;
        } catch (final Throwable failure) {
            comboFailureStreak += 1;
            // After 20 failures in a row the hook is dropped until clear() reopens the lookup.
            if (comboFailureStreak >= 20) {
                comboVelocity = null;
                comboHookPresent = false;
            }
            return null;
        }
    }

    private static Vec3 upliftVelocity(AbstractClientPlayer player) {
        if (!upliftLooked) {
            upliftLooked = true;
            try {
                final Method method = Class.forName("dev.brivilia.uplift37.Uplift37Client")
                        .getMethod("visualVelocity", Player.class);
                upliftVelocity = Modifier.isStatic(method.getModifiers())
                        && Vec3.class.isAssignableFrom(method.getReturnType()) ? method : null;
            } catch (final Throwable ignored) {
                upliftVelocity = null;
            }
        }
        final Method method = upliftVelocity;
        if (method == null) return null;
        try {
            final Object value = method.invoke(null, player);
            return value instanceof Vec3 && Double.isFinite(((Vec3) value).f_82479_
                    + ((Vec3) value).f_82480_ + ((Vec3) value).f_82481_) ? (Vec3) value : null;
        } catch (final Throwable failure) {
            // A single failure disables the uplift hook, and clear() does not reopen this lookup.
            upliftVelocity = null;
            return null;
        }
    }

    private static int sonicGear(AbstractClientPlayer player) {
        if (sonicBroken) return 0;
        try {
            // Clamped to 0–3, so gust ranges from 1 to 1 + 3 × 0.12 = 1.36.
            return Math.max(0, Math.min(3, FlightClient8.sonicGear(player.m_19879_())));
        } catch (final LinkageError missing) {
            sonicBroken = true;
            return 0;
        } catch (final RuntimeException error) {
            return 0;
        }
    }

    private static int lod(AbstractClientPlayer player, boolean local) {
        // The local player is always simulated at full detail.
        if (local) return 0;
        try {
            final Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            final double distance = player.m_20238_(camera);
            // Squared distances are compared with squared thresholds: beyond 96 gives level 2,
            // beyond 48 gives level 1.
            return distance > 96.0D * 96.0D ? 2 : distance > 48.0D * 48.0D ? 1 : 0;
        } catch (final RuntimeException error) {
            return 0;
        }
    }

    /**
     * Per-player simulation state; old and new pairs of s and renderPhase let mesh interpolate
     * between ticks.
     */
    static final class Flow {
        /**
         * MIN_VALUE marks a flow that has never stepped.
         */
        int tick = Integer.MIN_VALUE;
        final CapeCloth23.Velocity velocity = new CapeCloth23.Velocity();
        float s;
        float oldS;
        float gust = 1.0F;
        float phase;
        float edgePhase;
        float renderPhase;
        float oldRenderPhase;
        boolean flying;
        float hspeed;
        int lod;
        float landing;
        int landingAge;
        float hipDrop;
        float cast;
        float castAge = -1.0F;
        float waist;
        boolean groundOn;
        boolean kicked;
        /**
         * Ground plane as normal x, y, z and offset, written by groundPlane.
         */
        final float[] ground = new float[4];
        boolean groundValid;
        int groundTick = Integer.MIN_VALUE;
        final CapeCloth23.State cloth = new CapeCloth23.State();
        final CapeCloth23.Drive drive = new CapeCloth23.Drive();
        final Matrix3f capeToWorld = new Matrix3f();
        boolean hasFrame;
        private final Matrix3f delta = new Matrix3f();
        private final Matrix3f rotation = new Matrix3f();
        private final Vector3f v3 = new Vector3f();
        private final float[] rebase = new float[9];
        private final float[] frameRot = new float[9];

        void update(AbstractClientPlayer player, boolean flying, Matrix3f worldToCape) {
            // At most one simulation step per game tick, however many frames draw the cape.
            if (tick == player.f_19797_) return;
            final long start = System.nanoTime();
            final boolean local = player == Minecraft.m_91087_().f_91074_;
            // A first step resets the velocity filter and tells cloth.step to start fresh.
            final boolean first = tick == Integer.MIN_VALUE || !cloth.ready();
            // More than 10 skipped ticks, or a tick counter that went backwards, is passed to the
            // filter as a gap.
            final boolean gap = !first && (player.f_19797_ - tick > 10 || player.f_19797_ < tick);
            int source = 0;
            // Per-tick displacement is the default velocity, with source code 0.
            double dx = player.m_20185_() - player.f_19854_;
            double dy = player.m_20186_() - player.f_19855_;
            double dz = player.m_20189_() - player.f_19856_;
            // Prefer a visual velocity published by the combo or uplift client.
            boolean trusted = false;
            Vec3 vectorVisual = comboVelocity(player);
            if (vectorVisual == null) vectorVisual = upliftVelocity(player);
            if (vectorVisual != null) {
                dx = vectorVisual.f_82479_;
                dy = vectorVisual.f_82480_;
                dz = vectorVisual.f_82481_;
                final double combo = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Example: a published length of 12 is scaled by 6 / 12 = 0.5 down to length 6.
                if (combo > COMBO_CAP) {
                    final double comboScale = COMBO_CAP / combo;
                    dx *= comboScale;
                    dy *= comboScale;
                    dz *= comboScale;
                }
                trusted = true;
                source = 2;
                comboVelocityTicks += 1;
            } else if (dx * dx + dy * dy + dz * dz < 1.0E-8D && !player.m_20096_()) {
                final Vec3 motion = player.m_20184_();
                dx = motion.f_82479_;
                dy = motion.f_82480_;
                dz = motion.f_82481_;
                source = 1;
            }
            if (first) velocity.reset();
            final boolean hero = heroLanding(player);
            // landingAge only starts counting once landing is already 1, so the first hero tick
            // gives age 0 and the next gives 1.
            landingAge = hero ? (landing >= 1.0f ? landingAge + 1 : 0) : 0;
            landing = hero ? 1.0f : Math.max(0.0f, landing - 1.0f / LANDING_FADE);
            castAge = castAge(player);
            // During a cast, castWeight applies. After it ends, the weight decays from its last
            // value, for example 0.5 becomes about 0.33. The check below also turns a NaN or
            // negative weight into 0.
            cast = Math.max(castWeight(castAge),
                    castAge < 0.0f ? cast - 1.0f / CAST_OUT : 0.0f);
            if (!(cast > 0.0f)) cast = 0.0f;
            final float posture = Math.max(landing, cast);
            final CapeCloth23.Velocity filter = velocity;
            double smoothing = local ? 0.5 : 0.35;
            // While landing, smoothing is at least 0.5 even for remote players.
            if (landing > 0.0f) smoothing = Math.max(smoothing, 0.5);
            final int verdict = filter.update(dx, dy, dz, gap, trusted, smoothing,
                    local ? 0.6 : 0.4, local ? 0.75 : 0.35);
            final boolean settle = filter.settle;
            // Verdict 2 counts a settle, 3 a teleport (source code 3) and 4 a regime snap.
            if (verdict == 2) settles += 1;
            else if (verdict == 3) {
                source = 3;
                teleports += 1;
            } else if (verdict == 4) {
                regimeSnaps += 1;
            }
            final double ax = filter.ax;
            final double ay = filter.ay;
            final double az = filter.az;
            final double steadyAcceleration = filter.accel();
            final double speed = filter.speed();
            // 34.2857… is 12 / 0.35, so s reaches 1 at speed 12; speed 0.35 gives ln 2 / ln 35.29
            // ≈ 0.19.
            float sNew = (float) Math.max(0.0D, Math.min(1.0D,
                    Math.log1p(speed / 0.35D) / Math.log1p(34.285714285714285D)));
            // On the ground the speed factor is capped at 0.6.
            if (!flying) sNew *= 0.6F;
            if (!Float.isFinite(sNew)) sNew = 0.0f;
            this.flying = flying;
            hspeed = (float) Math.sqrt(filter.vx * filter.vx + filter.vz * filter.vz);
            if (!Float.isFinite(hspeed)) hspeed = 0.0f;
            gust = 1.0F + GUST_PER_GEAR * sonicGear(player);
            lod = lod(player, local);

            final CapeCloth23.Drive d = drive;
            // Wind opposes the filtered velocity, is expressed in cape space and limited to length
            // 2.6.
            v3.set((float) -filter.vx, (float) -filter.vy, (float) -filter.vz);
            worldToCape.transform(v3);
            final float windLength = v3.length();
            if (windLength > 2.6F) v3.mul(2.6F / windLength);
            d.windX = v3.x;
            d.windY = v3.y;
            d.windZ = v3.z;
            // Gravity is a fixed -0.045 along world y, rotated into cape space.
            v3.set(0.0F, -0.045F, 0.0F);
            worldToCape.transform(v3);
            d.gravX = v3.x;
            d.gravY = v3.y;
            d.gravZ = v3.z;
            // The inertial push is the negative of the filtered acceleration.
            v3.set((float) -ax, (float) -ay, (float) -az);
            worldToCape.transform(v3);
            d.accX = v3.x;
            d.accY = v3.y;
            d.accZ = v3.z;
            d.s = sNew;
            d.gust = gust;
            d.flutter = Float.isFinite(flutterStrength)
                    ? CapeShape6.clamp(flutterStrength, 0.0F, 2.0F) : 1.0F;
            d.flying = flying;
            d.settle = settle;
            d.time = player.f_19797_;
            d.phase = phase;
            // Flutter phase advances by 0.08 per tick at rest and by 0.63 at s = 1.
            d.phaseRate = 0.08F + 0.55F * sNew;
            d.edgePhase = edgePhase;
            d.edgeRate = Math.min(0.8F, 0.10F + 0.60F * sNew);
            // Distance level 1 uses one substep and 8 iterations, and level 2 uses one substep and
            // 4; level 0 passes zeros.
            d.substeps = lod == 0 ? 0 : 1;
            d.iterations = lod == 0 ? 0 : lod == 1 ? 8 : 4;
            d.legCount = CapeCollision13.legs(player, player.f_19797_, d.legs);
            final boolean measuredHead = CapeCollision13.head(player, player.f_19797_, d);
            // With Java precedence this reads landing, or (cast and m_20096_).
            groundOn = landing > 0.0f || cast > 0.0f && player.m_20096_();
            // the captured plane is used for at most 3 ticks after it was taken
            d.ground = groundOn && groundValid && player.f_19797_ - groundTick <= 3
                    && player.f_19797_ >= groundTick;
            if (d.ground) {
                d.groundNX = ground[0];
                d.groundNY = ground[1];
                d.groundNZ = ground[2];
                d.groundD = ground[3];
            }
            final float gravityLength = (float) Math.sqrt(d.gravX * d.gravX + d.gravY * d.gravY
                    + d.gravZ * d.gravZ);
            // How much gravity points along -Z in cape space, eased between 0.3 and 0.7, scales
            // the hip drop by the posture weight.
            final float cargoBend = gravityLength > 1.0E-6F
                    ? CapeShape6.smoothstep(0.3F, 0.7F, -d.gravZ / gravityLength) : 0.0F;
            hipDrop = posture * cargoBend;
            d.hipDrop = hipDrop;
            waist = CapeCollision13.waistFloor(player, posture);
            d.waistBend = waist;
            d.shapeKeep = 1.0F - CAST_SHAPE_OFF * cast;
            d.kick = 0.0F;
            // The kick re-arms when there is no cast or the age is below 50; kicked stays true
            // until then, so one cast fires at most once.
            if (castAge < 0.0f || castAge < CAST_KICK_AT - 6.0f) kicked = false;
            else if (!kicked && castAge >= CAST_KICK_AT && castAge < CAST_KICK_AT + 8.0f) {
                kicked = true;
                d.kick = CAST_KICK;
                castKicks += 1;
            }
            d.legRadius = posture > 0.0f ? 0.2F : 0.0f;
            d.bounce = hero && landingAge < BOUNCE_TICKS;
            // rebase is the new world-to-cape rotation times the previous cape-to-world rotation,
            // the frame change since the last step, and identity before any frame exists.
            if (hasFrame) {
                delta.set(worldToCape).mul(capeToWorld);
                delta.get(rebase);
            } else {
                rebase[0] = rebase[4] = rebase[8] = 1.0F;
                rebase[1] = rebase[2] = rebase[3] = rebase[5] = rebase[6] = rebase[7] = 0.0F;
            }
            cloth.step(d, rebase, first);
            phase += d.phaseRate;
            edgePhase += d.edgeRate;
            if (phase > PHASE_WRAP) phase -= PHASE_WRAP;
            if (edgePhase > PHASE_WRAP) edgePhase -= PHASE_WRAP;
            // On a first step the old value equals the new one, so interpolation does not jump
            // from a stale s.
            oldS = first ? sNew : s;
            s = sNew;
            oldRenderPhase = renderPhase;
            renderPhase += 0.2F + 1.0F * sNew;
            // Both are shifted together so their interpolated difference survives the wrap.
            if (renderPhase > PHASE_WRAP) {
                renderPhase -= PHASE_WRAP;
                oldRenderPhase -= PHASE_WRAP;
            }
            // The inverse is stored for the next step's rebase and for mesh's frame delta.
            capeToWorld.set(worldToCape).invert();
            hasFrame = true;
            tick = player.f_19797_;
            steps += 1;
            final long stepNanos = System.nanoTime() - start;
            // Diagnostics are recorded only for the local player's flow.
            if (local) {
                lastSpeed = (float) speed;
                lastS = sNew;
                lastGust = gust;
                lastWindX = d.windX;
                lastWindY = d.windY;
                lastWindZ = d.windZ;
                lastAccel = (float) steadyAcceleration;
                lastSubsteps = cloth.lastSubsteps;
                lastIterations = cloth.lastIterations;
                lastLod = lod;
                lastVelocitySource = source;
                lastLegCount = d.legCount;
                lastHeadMeasured = measuredHead;
                lastLegPushes = cloth.lastLegPushes;
                lastMaxVertexSpeed = cloth.lastMaxSpeed;
                lastTipZ = cloth.lastTipZ;
                lastTipSpread = cloth.lastTipSpread;
                lastMaxAngleDeg = cloth.lastMaxAngleDeg;
                lastCapHits = cloth.lastCapHits;
                lastKnLow = cloth.lastKnLow;
                lastKeptDeg = cloth.lastKeptDeg;
                lastLanding = landing;
                lastHSpeed = hspeed;
                lastBendKeep = bendFade(player);
                lastGroundHits = cloth.lastGroundHits;
                lastArmPushes = CapeCollision13.lastArmPushes;
                lastHipDrop = hipDrop;
                lastCast = cast;
                lastCastAge = castAge;
                lastWaist = waist;
                lastGravInto = gravityLength > 1.0E-6F ? -d.gravZ / gravityLength : 0.0f;
                lastHangDeg = hangDeg(cloth.positions(), d.gravX, d.gravY, d.gravZ);
                lastBounces = cloth.lastBounces;
                totalBounces += cloth.lastBounces;
                if (d.ground) {
                    final float[] cp = cloth.positions();
                    lastTipGround = CapeCloth23.rowAbove(cp, 24,
                            d.groundNX, d.groundNY, d.groundNZ, d.groundD);
                    lastGroundMin = CapeCloth23.minAbove(cp, d.groundNX, d.groundNY, d.groundNZ,
                            d.groundD);
                } else {
                    lastTipGround = lastGroundMin = Float.NaN;
                }
                if (landing > 0.0f) landingTicks += 1;
                lastStepNanos = stepNanos;
                maxStepNanos = Math.max(maxStepNanos, stepNanos);
            }
        }

        CapeShape6.Mesh mesh(float partialTicks, Matrix3f worldToCape) {
            final CapeShape6.Mesh mesh = cloth.mesh(partialTicks);
            // Flutter overlay is added only at full detail, using s and phase interpolated by
            // partialTicks.
            if (lod == 0) {
                final float interpolatedS = oldS + (s - oldS) * partialTicks;
                final float interpolatedPhase = oldRenderPhase
                        + (renderPhase - oldRenderPhase) * partialTicks;
                final float amplitude = cloth.overlay(mesh, interpolatedPhase, interpolatedS, gust,
                        Float.isFinite(flutterStrength) ? flutterStrength : 1.0F);
                if (amplitude > 0.0F) overlayFrames += 1;
                // Identity comparison with the local player's cloth limits the recorded amplitude
                // to that player.
                if (cloth == localCloth()) lastOverlayAmp = amplitude;
            }
            // Rows are rotated by the frame change since the last step, blended by frameKeep(s),
            // so the cape follows rotations that happen between ticks.
            if (hasFrame) {
                final Matrix3f delta = CapeRender24.rotation(
                        this.delta.set(worldToCape).mul(capeToWorld), rotation);
                delta.get(frameRot);
                CapeCloth23.blendRotation(frameRot, CapeCloth23.frameKeep(s), frameRot);
                CapeCloth23.rotateRows(mesh.positions, frameRot);
            }
            final CapeCloth23.Drive d = drive;
            // The speed factor is passed to the floors only while flying, and the posture weight
            // is the larger of landing and cast.
            CapeCloth23.floors(mesh.positions, flying ? s : 0.0F,
                    d.headZ, d.headX, d.headHalf, hipDrop, Math.max(landing, cast), waist, true);
            return mesh;
        }
    }

    /**
     * Null when there is no local player or it has no flow yet.
     */
    private static CapeCloth23.State localCloth() {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return null;
        final Flow flow = FLOWS.get(minecraft.f_91074_);
        return flow == null ? null : flow.cloth;
    }
}
