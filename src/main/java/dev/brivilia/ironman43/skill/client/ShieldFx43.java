package dev.brivilia.ironman43.skill.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.ironman43.skill.RepulsorMath43;
import dev.brivilia.ironman43.skill.ShieldGeo43;
import dev.brivilia.ironman43.skill.ShieldShape43;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The shield dome, drawn in layers off one evaluated surface per guard per frame:
 *
 * <br>
 * 1. body — the glass surface, brightened toward grazing angles.
 * 2. lines — the line texture over the body (a separate bitmap in first person).
 * 3. wash — haze, shimmer band, ignition front and hit ripples as emitted colour.
 * 4. emitter — glow sprites at the dome centre, plus impact flashes and ring light.
 * …plus a projection ribbon from the hand ring to the dome centre.
 */
public final class ShieldFx43
{
    // ── textures ──────────────────────────────────────────────────────────────────
    static final ResourceLocation T_BODY = tex("rep_shield_body");
    /** Line texture for third-person panels. */
    static final ResourceLocation T_LINES = tex("rep_shield_lines");
    /** Line texture for first-person panels. */
    static final ResourceLocation T_LINES_FP = tex("rep_shield_lines_fp");
    /** Texture for the emitted wash pass. */
    static final ResourceLocation T_MASK = tex("rep_shield_mask");

    static ResourceLocation tex(final String path)
    {
        return new ResourceLocation("brivilia", "textures/fx/ironman43/" + path + ".png");
    }

    // ── geometry ──────────────────────────────────────────────────────────────────
    /** Surface inset (model units). */
    static final double MARGIN = 0.04;

    /** Surface grid: columns across × rows up. */
    static final int NU = 24;
    static final int NV = 50;

    // ── palette ───────────────────────────────────────────────────────────────────
    static final EnergyPalette43.Scheme SC = EnergyPalette43.SHIELD;
    static final float[] GLASS = SC.glass;
    static final float[] LINE = SC.inner;
    static final float[] HAZE = SC.outer;
    /** Strength of the emitted haze wash. */
    static final float HAZE_K = SC.hazeK;
    static final float[] SHIMMER = SC.inner;
    static final float[] FRONT = SC.core;
    static final float[] RIPPLE = SC.inner;
    static final float[] RING_LIGHT = SC.inner;
    static final float[] HALO = SC.outer;
    static final float[] CORE = SC.core;

    /** First-person dimming: lines and wash scale by FP_LINES, the body by FP_BODY. */
    static final float FP_LINES = 0.55f;
    static final float FP_BODY = 0.85f;

    private ShieldFx43() {}

    // ── per-side facing ───────────────────────────────────────────────────────────
    /** Hand index opposite the shield's side. */
    public static int offHand(final Player player)
    {
        // A negative shield side maps to hand 1, and any other value maps to hand 0.
        return ShieldGeo43.offSide(player) < 0 ? 1 : 0;
    }

    /** A guard's shield front direction, eased toward the interpolated look direction
     *  so the dome turns with the head; resets when the stored state is missing or
     *  stale. */
    public static Vec3 facing(final Player player, final RepulsorVis43 vis, final float partial)
    {
        final double t = RepulsorVis43.time(partial);
        final float yaw = Mth.m_14189_(partial, player.f_20886_, player.f_20885_);
        final float pitch = Mth.m_14179_(partial, player.f_19860_, player.m_146909_());
        final Vec3 target = ShieldGeo43.facing(yaw, pitch);
        // The stored facing restarts at the target when there is none, when it holds the -1e9
        // sentinel, when the clock has run backwards, or when more than 20 time units have passed.
        // Easing from a stale direction would otherwise swing the dome across the screen.
        if (vis.shieldF == null || vis.shieldFAt == -1e9 || t < vis.shieldFAt || t - vis.shieldFAt > 20)
        {
            vis.shieldF = target;
            vis.shieldFAt = t;
            return target;
        }
        final double dt = t - vis.shieldFAt;
        if (dt > 0) // same-clock repeats hold
        {
            // Exponential easing gives the same result whatever the frame rate. After 1.6 time
            // units the dome covers about 63% of the gap to the look direction, and about 86%
            // after 3.2.
            final double k = 1.0 - Math.exp(-dt / 1.6);
            // The eased vector is normalized again, because a straight blend between two unit
            // vectors is shorter than unit length.
            vis.shieldF = vis.shieldF.m_82549_(target.m_82546_(vis.shieldF).m_82490_(k)).m_82541_();
            vis.shieldFAt = t;
        }
        return vis.shieldF;
    }

    /** The live dome geometry for a guard this frame. */
    public static ShieldGeo43 geo(final Player player, final RepulsorVis43 vis, final float partial)
    {
        return ShieldGeo43.of(player.m_20299_(partial), player.m_20318_(partial).f_82480_,
                facing(player, vis, partial), ShieldGeo43.offSide(player));
    }

    /** Cheap pre-check: does any guard have an active shield or pending hits. */
    static boolean anything(final double t)
    {
        for (RepulsorVis43 vis : RepulsorVis43.ALL.values())
        {
            if (vis.shieldActive(t) || !vis.shieldHits.isEmpty()) return true;
        }
        return false;
    }

    // ── pass 1: glass body ────────────────────────────────────────────────────────
    // One surface walk per guard per frame — the body pass and the light pass read the
    // same panels. The cache is keyed on the global frame stamp.
    private static int panelsFrame = Integer.MIN_VALUE;
    private static final List<Panel> FRAME_PANELS = new ArrayList<>();

    static List<Panel> panels(final Minecraft minecraft, final RepulsorFx43.View view,
                              final float partial, final double t)
    {
        // Only the first call in a frame builds the panels. Later calls in the same frame return
        // the cached list and ignore their own view, partial and t, so both passes draw one
        // evaluation.
        if (panelsFrame == RepulsorFx43.frame) return FRAME_PANELS;
        panelsFrame = RepulsorFx43.frame;
        FRAME_PANELS.clear();
        for (RepulsorVis43 vis : RepulsorVis43.ALL.values())
        {
            final Panel panel = panel(minecraft, vis, view, partial, t);
            if (panel != null) FRAME_PANELS.add(panel);
        }
        return FRAME_PANELS;
    }

    /** Draws the dome glass of every panel in one batch. */
    static void drawBodies(final Minecraft minecraft, final MultiBufferSource.BufferSource buffers,
                           final Matrix4f pose, final RepulsorFx43.View view, final float partial,
                           final double t)
    {
        final List<Panel> panels = panels(minecraft, view, partial, t);
        if (panels.isEmpty()) return;
        final RenderType rt = RepulsorFx43.Types.mip(T_BODY, false);
        final VertexConsumer vc = buffers.m_6299_(rt);
        for (Panel panel : panels) panel.emit(vc, pose, 0);
        // The glass batch is flushed here, so it is drawn before any of the light layers.
        buffers.m_109912_(rt);
    }

    // ── pass 2: additive light ────────────────────────────────────────────────────
    static void drawLight(final Minecraft minecraft, final MultiBufferSource.BufferSource buffers,
                          final Matrix4f pose, final RepulsorFx43.View view, final float partial,
                          final double t)
    {
        final List<Panel> panels = panels(minecraft, view, partial, t);
        boolean hits = false;
        boolean rings = false;
        for (RepulsorVis43 vis : RepulsorVis43.ALL.values())
        {
            hits |= !vis.shieldHits.isEmpty();
            rings |= vis.ringLight(t) > 0.01f;
        }
        // Nothing is drawn when there are no panels, no pending hits and no ring light above 0.01.
        if (panels.isEmpty() && !hits && !rings) return;

        if (!panels.isEmpty())
        {
            // line layer — third-person panels on one texture, first-person panels on
            // the other
            for (int fp = 0; fp < 2; fp++)
            {
                final RenderType rt = RepulsorFx43.Types.mip(fp == 1 ? T_LINES_FP : T_LINES, true);
                VertexConsumer vc = null;
                for (Panel panel : panels)
                {
                    // Each line texture gets its own batch. The consumer is only opened when a
                    // panel of that kind exists, so no empty batch is started.
                    if (panel.firstPerson != (fp == 1)) continue;
                    if (vc == null) vc = buffers.m_6299_(rt);
                    panel.emit(vc, pose, 1);
                }
                if (vc != null) buffers.m_109912_(rt);
            }
            // emitted wash layer for all panels
            final RenderType rt = RepulsorFx43.Types.mip(T_MASK, true);
            final VertexConsumer vc = buffers.m_6299_(rt);
            for (Panel panel : panels) panel.emit(vc, pose, 2);
            buffers.m_109912_(rt);
        }

        // projections — ribbons from the hand ring to the dome centre
        final RenderType beam = RepulsorFx43.Types.of(RepulsorFx43.T_BEAM);
        VertexConsumer bc = null;
        for (RepulsorVis43 vis : RepulsorVis43.ALL.values())
        {
            final float k = vis.projection(t);
            // A ring is looked up only when the projection strength exceeds 0.01.
            final Vec3[] ring = k > 0.01f ? ringOf(minecraft, vis) : null;
            if (ring == null) continue;
            if (bc == null) bc = buffers.m_6299_(beam);
            projection(bc, pose, view, minecraft, vis, ring, k, partial, t);
        }
        if (bc != null) buffers.m_109912_(beam);

        // emitters + impact flashes + ring light — one glow pass
        final RenderType rt = RepulsorFx43.Types.of(RepulsorFx43.T_GLOW);
        final VertexConsumer vc = buffers.m_6299_(rt);
        for (Panel panel : panels) panel.glows(vc, pose, view, t);
        for (RepulsorVis43 vis : RepulsorVis43.ALL.values())
        {
            flashes(minecraft, vc, pose, view, vis, partial, t);
            final float light = vis.ringLight(t);
            final Vec3[] ring = light > 0.01f ? ringOf(minecraft, vis) : null;
            if (ring != null)
            {
                final Vec3 at = RepulsorFx43.toward(view, ring[0], 0.05);
                RepulsorFx43.sprite(vc, pose, view, at, 0.42f, HALO, 0.30f * light, 0);
                RepulsorFx43.sprite(vc, pose, view, RepulsorFx43.toward(view, ring[0], 0.15),
                        0.15f, RING_LIGHT, 0.30f * light, 0);
            }
        }
        buffers.m_109912_(rt);
    }

    static Vec3[] ringOf(final Minecraft minecraft, final RepulsorVis43 vis)
    {
        final Entity e = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(vis.id);
        // No ring when there is no level, the id is not a player, the player is invisible, or the
        // player is the local player seen in first person.
        if (!(e instanceof Player player) || player.m_20145_() || RepulsorHand43.firstPersonSelf(player))
        {
            return null;
        }
        return RepulsorHand43.ringAnchor(player, offHand(player));
    }

    /** The projection: two layered ribbons from just ahead of the hand ring to the
     *  dome centre, gently pulsing. */
    static void projection(final VertexConsumer vc, final Matrix4f pose, final RepulsorFx43.View view,
                           final Minecraft minecraft, final RepulsorVis43 vis, final Vec3[] ring,
                           final float k, final float partial, final double t)
    {
        // f_91073_ is not null-checked here. A ring is only passed in after ringOf found the
        // player in that level.
        final Entity e = minecraft.f_91073_.m_6815_(vis.id);
        if (!(e instanceof Player player)) return;
        final ShieldGeo43 geo = geo(player, vis, partial);
        final Vec3 to = geo.center;
        // The ribbon starts 0.07 along ring[1] from the anchor point.
        final Vec3 from = ring[0].m_82549_(ring[1].m_82490_(0.07));
        // The projection pulses between 0.70 and 1.0. The phase is offset by id so different
        // guards don't pulse in step.
        final float f = 0.85f + 0.15f * Mth.m_14031_((float) t * 3.1f + vis.id);
        RepulsorFx43.ribbon(vc, pose, view, from, to, 0.13f, 0.09f,
                HALO, 0.45f * k * f, 0.30f * k * f, 6);
        RepulsorFx43.ribbon(vc, pose, view, from, to, 0.035f, 0.025f,
                CORE, 0.65f * k * f, 0.45f * k * f, 6);
        projectionFrames++;
    }

    // ── the surface painter ───────────────────────────────────────────────────────
    /** One guard's evaluated surface for one frame — built once, emitted per pass. */
    static Panel panel(final Minecraft minecraft, final RepulsorVis43 vis,
                       final RepulsorFx43.View view, final float partial, final double t)
    {
        final float form = vis.shieldForm(t);
        // Domes with form at or below 0.002 produce no panel and no emitter glow.
        if (form <= 0.002f) return null;
        final Entity e = minecraft.f_91073_.m_6815_(vis.id);
        if (!(e instanceof Player player) || player.m_20145_()) return null; // dome + guard hide together
        final Panel out = new Panel();
        out.player = player;
        out.vis = vis;
        out.form = form;
        out.dropping = !vis.shieldOn;
        out.geom = geo(player, vis, partial);
        out.firstPerson = RepulsorHand43.firstPersonSelf(player);
        // third person uses the hand's palm; otherwise fall back to the geometry's palm point
        final Vec3 palm = out.firstPerson ? null
                : RepulsorHand43.palm(player, offHand(player), partial);
        out.palm = palm != null ? palm : out.geom.palm;
        out.build(view, t);
        lastForm = form;
        shieldFrames++;
        return out;
    }

    /** Shared per-column scratch: surface columns and normals for the panel being built. */
    private static final Vec3[] COL = new Vec3[NU + 1];
    private static final Vec3[] NRM = new Vec3[NU + 1];

    /** A guard's evaluated dome surface for one frame — the body and light passes both
     *  read this one evaluation. */
    static final class Panel
    {
        /**
         * (24 + 1) × (50 + 1) = 1275 vertices per panel.
         */
        static final int N = (NU + 1) * (NV + 1);

        Player player;
        RepulsorVis43 vis;
        ShieldGeo43 geom;
        Vec3 palm;
        float form;
        boolean dropping;
        boolean firstPerson;

        final double[] px = new double[N], py = new double[N], pz = new double[N];
        final float[] tu = new float[N], tv = new float[N];
        final float[] body = new float[N], lines = new float[N];
        final float[] outR = new float[N], outG = new float[N], outB = new float[N];
        private final float[] rgb = new float[3];

        float flicker, anchorK, anchorFade = 1, pulse;

        void build(final RepulsorFx43.View view, final double t)
        {
            final ShieldGeo43 geom = this.geom;
            final double H = 2.25;
            final double ringY = 0.940985;
            final double uw = 0.49264399999999997;     // half-width of the surface grid

            // ignition anchor strength
            anchorK = RepulsorMath43.smooth(form / 0.35f);
            // ignition front: a wave walks outward from the ring line as the dome forms
            final float sweep = RepulsorMath43.smooth((form - 0.1f) / 0.9f);
            // The front reaches REACH + 0.2 when sweep is 1. That lets it pass the furthest edge
            // before the dome finishes. sweep stays at 0 until form exceeds 0.1.
            final double front = (ShieldShape43.REACH + 0.2) * sweep;
            // The front ring shows only while form is below 0.999.
            final float frontK = form < 0.999f ? 1 : 0;     // front ring only while building
            // A dropping dome dims with its form, for example to 0.65 at form 0.5. It never dims
            // below 0.3 while it is still drawn.
            final float fade = dropping ? 0.3f + 0.7f * form : 1;

            // flicker with occasional hashed dips, and a slow pulse
            final int step = (int) Math.floor(t * 2.5);
            // The dip is keyed on the guard and on a step that changes every 0.4 time units. It
            // lowers brightness to 0.88 whenever the hash for that step exceeds 0.96.
            final float dip = RepulsorMath43.hash(vis.id * 31L + 7L, step) > 0.96f ? 0.88f : 1.0f;
            flicker = (0.95f + 0.05f * Mth.m_14031_((float) t * 1.9f)
                    * Mth.m_14031_((float) t * 5.3f + 1)) * dip;
            pulse = 0.93f + 0.07f * Mth.m_14031_((float) t * 0.25f);

            // the shimmer: one bright band sweeps down the dome
            final double cycle = (t * 0.025 - Math.floor(t * 0.025));
            // The band runs from H + 0.3 = 2.55 down to -0.3. Both ends lie outside the grid's
            // -0.04 to 2.29 rows, so the band enters and leaves fully.
            final double shimmerY = H + 0.3 - (H + 0.6) * cycle;
            final List<double[]> hits = hits(t);
            final float fpLines = firstPerson ? FP_LINES : 1;
            final float fpBody = firstPerson ? FP_BODY : 1;

            // build the column positions and normals once per panel
            final Vec3[] COL = ShieldFx43.COL, NRM = ShieldFx43.NRM;
            for (int i = 0; i <= NU; i++)
            {
                // Columns run from -uw to uw in 24 steps of about 0.041.
                final double x = -uw + 2 * uw * i / NU;
                COL[i] = geom.column(x);
                NRM[i] = geom.normal(x);
            }
            for (int j = 0; j <= NV; j++)
            {
                // Rows run from -0.04 to 2.29 in 50 steps of about 0.047.
                final double y = -MARGIN + (H + 2 * MARGIN) * j / NV;
                final float shimmerRow = (float) Math.exp(-Math.pow((y - shimmerY) / 0.16, 2));
                for (int i = 0; i <= NU; i++)
                {
                    final double x = -uw + 2 * uw * i / NU;
                    // Vertices are stored row-major, with NU + 1 entries per row.
                    final int k = j * (NU + 1) + i;

                    final Vec3 p = geom.atColumn(COL[i], y);
                    px[k] = p.f_82479_;
                    py[k] = p.f_82480_;
                    pz[k] = p.f_82481_;
                    tu[k] = (float) i / NU;
                    tv[k] = (float) j / NV;

                    // Distance in panel coordinates from the ring line's centre point at (0,
                    // ringY).
                    final double d = Math.hypot(x, y - ringY);
                    final float reveal = RepulsorMath43.smooth((float) ((front - d) / 0.14));
                    // The front ring peaks 0.05 inside the reveal edge with a width of 0.07, so it
                    // rides just behind the newly revealed glass.
                    final float fr = frontK * (float) Math.exp(-Math.pow((d - front + 0.05) / 0.07, 2));

                    // fresnel: 1 at grazing view angles, 0 face-on
                    final Vec3 n = NRM[i];
                    final double vx = p.f_82479_ - view.cx, vy = p.f_82480_ - view.cy,
                            vz = p.f_82481_ - view.cz;
                    // The 1e-6 keeps the divisions finite when a vertex sits at the camera.
                    final double vl = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-6;
                    final float fres = (float) (1.0
                            - Math.abs((n.f_82479_ * vx + n.f_82480_ * vy + n.f_82481_ * vz) / vl));
                    // first person: dim toward screen centre, full again from ~31° off-axis
                    float centre = 1;
                    if (firstPerson)
                    {
                        // Rounding can push the dot product slightly past ±1. The clamp keeps acos
                        // from returning NaN.
                        final double ang = Math.toDegrees(Math.acos(Mth.m_14008_(
                                (vx * view.lx + vy * view.ly + vz * view.lz) / vl, -1, 1)));
                        // The fade is 0.3 at 9° off-axis and rises to full at 31°.
                        centre = 0.3f + 0.7f * RepulsorMath43.smooth((float) ((ang - 9) / 22));
                        // This is a running minimum across all first-person vertices built.
                        minCentreFade = Math.min(minCentreFade, centre);
                        if (i == NU / 2 && Math.abs(y - ringY) < 0.03) lastCentreFade = centre;
                    }
                    final float lit = reveal * fade * flicker;

                    // body: brighter toward grazing angles
                    body[k] = fpBody * lit * centre * (1 + 0.55f * fres * fres);
                    // lines: grazing fresnel + the ignition front's bright ring
                    lines[k] = Math.min(1, fpLines * (lit * Math.max(0.6f, centre)
                            * (0.9f + 0.25f * fres)
                            + 0.7f * fr));

                    // the emitted wash: haze, shimmer band, ignition front and hit ripples
                    final float haze = HAZE_K * fpLines * lit * centre;
                    final float shimmer = 0.07f * fpLines * lit * centre * shimmerRow;
                    final float rip = hits.isEmpty() ? 0
                            : fpLines * lit * Math.max(0.6f, centre) * ripple(hits, t, x, y);
                    final float frontLight = (firstPerson ? 0.3f : 0.6f) * fpLines * fr * Math.max(0.6f, centre);
                    // Each channel is capped at 1, so overlapping haze, shimmer, front and ripple
                    // cannot overflow.
                    outR[k] = Math.min(1, HAZE[0] * haze + SHIMMER[0] * shimmer
                            + FRONT[0] * frontLight + RIPPLE[0] * rip);
                    outG[k] = Math.min(1, HAZE[1] * haze + SHIMMER[1] * shimmer
                            + FRONT[1] * frontLight + RIPPLE[1] * rip);
                    outB[k] = Math.min(1, HAZE[2] * haze + SHIMMER[2] * shimmer
                            + FRONT[2] * frontLight + RIPPLE[2] * rip);
                }
            }

            // first person: the emitter glow fades by the dome centre's angle off screen centre
            if (firstPerson)
            {
                final Vec3 c = geom.center;
                final double vx = c.f_82479_ - view.cx, vy = c.f_82480_ - view.cy,
                        vz = c.f_82481_ - view.cz;
                final double vl = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-6;
                final double ang = Math.toDegrees(Math.acos(Mth.m_14008_(
                        (vx * view.lx + vy * view.ly + vz * view.lz) / vl, -1, 1)));
                // The emitter is capped at 0.8 and falls to 0.24 near screen centre. In third
                // person anchorFade keeps its initial 1, because each Panel is new every frame.
                anchorFade = 0.8f * (0.3f + 0.7f * RepulsorMath43.smooth((float) ((ang - 9) / 22)));
            }
            if (!hits.isEmpty()) rippleFrames += hits.size();
        }

        /** Panel-local hits (age, x, y) for the ripple pass. */
        List<double[]> hits(final double t)
        {
            final List<double[]> out = new ArrayList<>(2);
            for (double[] hit : vis.shieldHits)
            {
                final double a = t - hit[0];
                // A hit stamped in the future is skipped. The 14-unit cutoff covers the last ring,
                // which ends at 2.2 × 2 + 9 = 13.4.
                if (a < 0 || a > 14.0) continue;
                final double[] l = geom.local(new Vec3(hit[1], hit[2], hit[3]));
                // Hits are clamped inside the inset grid. 0.452644 is the half-width 0.492644 less
                // MARGIN 0.04, and the y range 0 to 2.25 matches H.
                final double x = Mth.m_14008_(l[0], -0.452644, 0.452644);
                final double y = Mth.m_14008_(l[1], 0, 2.25);
                out.add(new double[]{a, x, y});
            }
            return out;
        }

        /** Up to three staggered rings walking outward from each hit, plus a short
         *  bright spot at the impact point. */
        static float ripple(final List<double[]> hits, final double t, final double x, final double y)
        {
            float sum = 0;
            for (double[] hit : hits)
            {
                final double a = hit[0];
                final double dd = Math.hypot(x - hit[1], y - hit[2]);
                for (int i = 0; i < 3; i++)
                {
                    // Ring i starts 2.2 units after the hit and lives 9 units. Its radius grows
                    // from 0.04 to 0.74 and its width from 0.035 to 0.06. Its amplitude starts at
                    // 0.55, 0.40 or 0.25 and fades to zero.
                    final double ai = a - 2.2 * i;
                    if (ai < 0 || ai > 9.0) continue;
                    final double rr = 0.04 + 0.7 * RepulsorFx43.easeOut((float) (ai / 9.0));
                    final double sigma = 0.035 + 0.025 * ai / 9.0;
                    final double amp = (0.55 - 0.15 * i) * (1 - RepulsorMath43.smooth(
                            (float) (ai / 9.0)));
                    sum += (float) (amp * Math.exp(-Math.pow((dd - rr) / sigma, 2)));
                }
                if (a < 3)
                {
                    // The impact spot has a radius of about 0.1 and fades linearly to nothing over
                    // its first 3 units.
                    sum += (float) (0.4 * (1 - a / 3) * Math.exp(-Math.pow(dd / 0.1, 2)));
                }
            }
            return Math.min(1, sum);
        }

        /** Emit one pass's quads off the evaluated surface. {@code pass}: 0 = body in
         *  {@code GLASS}; 1 = lines in {@code LINE}; 2 = the emitted wash colours at
         *  full alpha. Quads whose summed weight is negligible are skipped. */
        void emit(final VertexConsumer vc, final Matrix4f pose, final int pass)
        {
            for (int j = 0; j < NV; j++)
            {
                for (int i = 0; i < NU; i++)
                {
                    // a, b, c, d walk the cell as bottom-left, bottom-right, top-right, top-left.
                    // This keeps one winding for every quad.
                    final int a = j * (NU + 1) + i, b = a + 1,
                            c = a + (NU + 1) + 1, d = a + (NU + 1);
                    if (pass == 0)
                    {
                        // A quad is skipped when its four weights sum to 0.004 or less.
                        if (body[a] + body[b] + body[c] + body[d] <= 0.004f) continue;
                        putVertex(vc, pose, a, GLASS, body[a]);
                        putVertex(vc, pose, b, GLASS, body[b]);
                        putVertex(vc, pose, c, GLASS, body[c]);
                        putVertex(vc, pose, d, GLASS, body[d]);
                    }
                    else if (pass == 1)
                    {
                        if (lines[a] + lines[b] + lines[c] + lines[d] <= 0.004f) continue;
                        putVertex(vc, pose, a, LINE, lines[a]);
                        putVertex(vc, pose, b, LINE, lines[b]);
                        putVertex(vc, pose, c, LINE, lines[c]);
                        putVertex(vc, pose, d, LINE, lines[d]);
                    }
                    else
                    {
                        // The wash skip tests only the blue channel. A quad with red or green but
                        // no blue is dropped.
                        if (outB[a] + outB[b] + outB[c] + outB[d] <= 0.004f) continue;
                        putOutVertex(vc, pose, a);
                        putOutVertex(vc, pose, b);
                        putOutVertex(vc, pose, c);
                        putOutVertex(vc, pose, d);
                    }
                }
            }
        }

        void putVertex(final VertexConsumer vc, final Matrix4f pose, final int k,
                       final float[] rgb, final float a)
        {
            RepulsorFx43.vertex(vc, pose, px[k], py[k], pz[k], rgb, a, tu[k], tv[k]);
        }

        void putOutVertex(final VertexConsumer vc, final Matrix4f pose, final int k)
        {
            // rgb is per-panel scratch and is overwritten for every vertex.
            rgb[0] = outR[k];
            rgb[1] = outG[k];
            rgb[2] = outB[k];
            RepulsorFx43.vertex(vc, pose, px[k], py[k], pz[k], rgb, 1, tu[k], tv[k]);
        }

        /** Emitter glow at the dome centre, plus an ignition burst while the dome is
         *  still forming. */
        void glows(final VertexConsumer vc, final Matrix4f pose, final RepulsorFx43.View view, final double t)
        {
            final float k = anchorK * flicker * anchorFade;
            final Vec3 at = RepulsorFx43.toward(view, geom.center, 0.05);
            RepulsorFx43.sprite(vc, pose, view, at,
                    firstPerson ? 0.16f : 0.22f,
                    HALO, (firstPerson ? 0.08f : 0.16f) * k * pulse, 0);
            // The burst shows only while the dome is rising and form is below 0.6. It is strongest
            // at form 0 and gone at 0.6.
            if (!dropping && form < 0.6f) // ignition burst
            {
                final float ig = 1 - RepulsorMath43.smooth(form / 0.6f);
                RepulsorFx43.sprite(vc, pose, view, at, 0.1f + 0.12f * form, CORE, 0.5f * ig * anchorFade, 0);
                RepulsorFx43.sprite(vc, pose, view, at, 0.26f,
                        HALO, 0.3f * ig * anchorFade, 0);
            }
            emitterFrames++;
        }
    }

    /** Impact flashes — a growing core and a wider ring at each recent hit point. */
    static void flashes(final Minecraft minecraft, final VertexConsumer vc, final Matrix4f pose,
                        final RepulsorFx43.View view, final RepulsorVis43 vis, final float partial, final double t)
    {
        for (double[] hit : vis.shieldHits)
        {
            final double a = t - hit[0];
            if (a < 0 || a > 6.0) continue;
            final Vec3 at = RepulsorFx43.toward(view, new Vec3(hit[1], hit[2], hit[3]), 0.06);
            final float k = (float) a;
            // The flash holds full strength for 1 unit, then falls linearly to zero at 6, which is
            // where hits stop being drawn.
            final float f = k < 1 ? 1 : Math.max(0, 1 - (k - 1) / 5.0f);
            // The core grows from 0.12 to 0.24 over the first 3 units.
            RepulsorFx43.sprite(vc, pose, view, at, 0.12f
                    + 0.12f * RepulsorMath43.smooth(k / 3), CORE, 0.7f * f, 0);
            RepulsorFx43.sprite(vc, pose, view, at, 0.4f,
                    RIPPLE, 0.28f * f, 0);
        }
    }

    /**
     * These counters only ever increase here. They count built shields, drawn hit ripples, emitter
     * draws and projection draws.
     */
    public static long shieldFrames, rippleFrames, emitterFrames, projectionFrames;
    public static float lastForm;
    /** First-person centre fade: the value at the middle column on the ring line last
     *  built, and the lowest value any vertex produced. */
    public static float lastCentreFade = 1, minCentreFade = 1;
}
