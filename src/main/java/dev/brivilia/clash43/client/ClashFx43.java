/*
 * Draws the client-side visuals of active clashes as textured quads during level rendering. Each
 * frame the AFTER_PARTICLES stage stores the view matrix in VIEW. The later AFTER_LEVEL stage
 * fills Sink's camera fields, clears both Quads buffers, turns each clash in ClashClient43.ALL
 * into a ClashLook43.State through state and origin, and lets ClashLook43.draw push world-space
 * quads through Sink into ADDQ or BLENDQ. emit then makes those quads camera-relative, applies
 * VIEW and writes them into the translucent render type first and the additive one second. SINK,
 * STATE, the buffers and the statistics are single static instances reused every frame.
 */
package dev.brivilia.clash43.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Registered for the client side only, so clash43Render receives render stage events without being
 * called directly.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class ClashFx43 {
    /**
     * Static holder only; every field and entry point here is static.
     */
    private ClashFx43() {}

    /**
     * ADD samples this texture and BLEND samples ATLAS_ALPHA; both are read as a 4 by 4 grid of
     * cells through Sink.cu and Sink.cv.
     */
    static final ResourceLocation ATLAS = new ResourceLocation("brivilia",
            "textures/clash43/atlas.png");
    static final ResourceLocation ATLAS_ALPHA = new ResourceLocation("brivilia",
            "textures/clash43/atlas_alpha.png");

    /** View transform captured at AFTER_PARTICLES. */
    static final Matrix4f VIEW = new Matrix4f();
    /** Whether this frame delivered an AFTER_PARTICLES stage to capture the view
     * from; otherwise the view is synthesized from the camera. */
    static boolean viewCaptured;

    /** One quad list per blend mode, in world coordinates. */
    static final Quads ADDQ = new Quads();
    /**
     * ADDQ collects quads with blend 0 and BLENDQ all others; both are cleared before each build
     * pass, so only the current frame's clashes are drawn from them.
     */
    static final Quads BLENDQ = new Quads();

    /** Draw statistics. */
    public static long framesDrawn, quadsDrawn;
    /**
     * framesDrawn and quadsDrawn grow only on frames that emitted at least one quad; lastQuads
     * holds the quad count of the most recent such frame.
     */
    public static int lastQuads;

    /**
     * Render types for the clash effects: POSITION_TEX_COLOR quads textured
     * from the atlas, one additive and one translucent, without depth write.
     */
    static final class Types extends RenderType {
        /**
         * Never called in this code; the class serves as a scope for the two render types below,
         * which name inherited shard fields through Types.
         */
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int s,
                      boolean ds, boolean ws, Runnable su, Runnable c) {
            super(n, f, m, s, ds, ws, su, c);
        }

        /**
         * Shares vertex format and quad mode with BLEND, so emit can write either buffer the same
         * way; it samples ATLAS and gets a 256 * 1024 buffer size against 64 * 1024 for BLEND.
         */
        static final RenderType ADD = RenderType.m_173215_(
                "brivilia_clash43_add", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_173073_)
                        .m_173290_(new RenderStateShard.TextureStateShard(ATLAS, true, false))
                        .m_110685_(Types.f_110135_)      // additive
                        .m_110661_(Types.f_110110_)
                        .m_110663_(Types.f_110113_)
                        .m_110687_(Types.f_110115_)      // no depth write
                        .m_110691_(false));

        /**
         * Translucent counterpart sampling ATLAS_ALPHA; clash43Render writes and flushes it before
         * ADD.
         */
        static final RenderType BLEND = RenderType.m_173215_(
                "brivilia_clash43_blend", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 64 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_234323_)
                        .m_173290_(new RenderStateShard.TextureStateShard(ATLAS_ALPHA, true, false))
                        .m_110685_(Types.f_110139_)      // translucent
                        .m_110661_(Types.f_110110_)
                        .m_110663_(Types.f_110113_)
                        .m_110687_(Types.f_110115_)      // no depth write
                        .m_110677_(Types.f_110154_)
                        .m_110691_(false));
    }

    /** Capacity-doubling float buffer of world-space x,y,z,u,v,r,g,b,a vertices. */
    static final class Quads {
        /**
         * Nine interleaved floats per vertex; the initial 18 * 1024 floats hold 2048 vertices,
         * that is 512 quads, before the first doubling.
         */
        float[] v = new float[18 * 1024];
        /**
         * Counts floats written, not vertices; it advances by 9 per put, and clear resets it
         * without shrinking v.
         */
        int n;

        void clear() {
            n = 0;
        }

        void put(double x, double y, double z, float u, float vv,
                 float r, float g, float b, float a) {
            // Grows when the next nine floats would not fit, e.g. length 18432 with n 18432
            // doubles to 36864; one doubling is enough because the length never drops below 9.
            if (n + 9 > v.length) {
                v = Arrays.copyOf(v, v.length * 2);
            }
            v[n++] = (float) x;
            v[n++] = (float) y;
            v[n++] = (float) z;
            v[n++] = u;
            v[n++] = vv;
            v[n++] = r;
            v[n++] = g;
            v[n++] = b;
            v[n++] = a;
        }

        /**
         * Each quad is four put calls of nine floats, so 36 floats make one quad.
         */
        int quads() {
            return n / 36;
        }
    }

    /** ClashLook43.Sink implementation: builds quads into the two Quads buffers,
     * using the camera position and basis captured once per frame. */
    static final class Sink implements ClashLook43.Sink {
        /** Camera world position and right/up vectors, set once per frame. */
        double camX, camY, camZ;
        /**
         * rx..rz is the billboard right vector and ux..uz the up vector, copied from the camera in
         * clash43Render before any clash is drawn; every draw method reads them as current.
         */
        float rx, ry, rz;
        float ux, uy, uz;

        /**
         * Writes the four corners in P order with UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1), so the
         * first two corners share edge v0; quads with alpha at or below 0.003 never reach either
         * buffer.
         */
        void quad(double[] p, float u0, float v0, float u1, float v1,
                  float r, float g, float b, float a, int blend) {
            if (a <= 0.003f) {
                return;
            }
            Quads q = blend == 0 ? ADDQ : BLENDQ;
            // Example: r 1.0 at alpha 0.4 becomes r 0.4 with alpha 1.0, so fading dims the added
            // light rather than relying on the alpha channel.
            if (blend == 0) {
                // Additive: fold alpha into the color.
                r *= a;
                g *= a;
                b *= a;
                a = 1.0f;
            }
            q.put(p[0], p[1], p[2], u0, v0, r, g, b, a);
            q.put(p[3], p[4], p[5], u1, v0, r, g, b, a);
            q.put(p[6], p[7], p[8], u1, v1, r, g, b, a);
            q.put(p[9], p[10], p[11], u0, v1, r, g, b, a);
        }

        /** Reusable corner scratch for one quad. */
        final double[] P = new double[12];

        /**
         * Fills the shared scratch array P, which cellQuad then reads, as o-a+b, o+a+b, o+a-b,
         * o-a-b, so a spans the width and b the height; every draw method reuses P, so it must be
         * filled immediately before cellQuad.
         */
        void corners(double ox, double oy, double oz,
                     double ax, double ay, double az, double bx, double by, double bz) {
            P[0] = ox - ax + bx;  P[1] = oy - ay + by;  P[2] = oz - az + bz;
            P[3] = ox + ax + bx;  P[4] = oy + ay + by;  P[5] = oz + az + bz;
            P[6] = ox + ax - bx;  P[7] = oy + ay - by;  P[8] = oz + az - bz;
            P[9] = ox - ax - bx;  P[10] = oy - ay - by; P[11] = oz - az - bz;
        }

        /**
         * Example on the 4 by 4 grid: cell 6 gives u = (6 % 4) * 0.25 = 0.5 and, through cv, v =
         * (6 / 4) * 0.25 = 0.25; cells 0 to 15 stay within the unit texture range.
         */
        static float cu(int cell) {
            return (cell % 4) * 0.25f;
        }

        static float cv(int cell) {
            return (cell / 4) * 0.25f;
        }

        /**
         * Maps a cell index to its quarter-by-quarter UV square and emits the corners currently
         * held in P.
         */
        void cellQuad(int cell, float r, float g, float b, float a, int blend) {
            float u0 = cu(cell), v0 = cv(cell);
            quad(P, u0, v0, u0 + 0.25f, v0 + 0.25f, r, g, b, a, blend);
        }

        @Override
        public void sprite(double x, double y, double z, float hw, float hh, float rot,
                           int cell, float r, float g, float b, float a, int blend) {
            // Camera basis rotated by rot: r' = c*right + s*up; u' = -s*right + c*up.
            float c = Mth.m_14089_(rot);
            // a is the rotated right axis times half width hw and b the rotated up axis times half
            // height hh, so the sprite spans 2*hw by 2*hh around x, y, z.
            float s = Mth.m_14031_(rot);
            double ax = (rx * c + ux * s) * hw, ay = (ry * c + uy * s) * hw, az = (rz * c + uz * s) * hw;
            double bx = (-rx * s + ux * c) * hh, by = (-ry * s + uy * c) * hh, bz = (-rz * s + uz * c) * hh;
            corners(x, y, z, ax, ay, az, bx, by, bz);
            cellQuad(cell, r, g, b, a, blend);
        }

        @Override
        public void upright(double x, double y, double z, float hw, float h, int cell,
                            float r, float g, float b, float a, int blend) {
            // Vertical quad rising from y, turned about the world up axis to face the camera.
            double tx = camX - x, tz = camZ - z;
            // Horizontal distance to the camera; when the camera is within 0.0001 of straight
            // above or below, no facing direction exists and the quad is skipped.
            double l = Math.sqrt(tx * tx + tz * tz);
            if (l < 0.0001) {
                return;
            }
            // Example: a camera due +x of the point gives tx = l and tz = 0, so the span is (0, 0,
            // -hw), across the line of sight.
            double sx = tz / l * hw, sz = -tx / l * hw; // horizontal span = cross(world-up, toCam)
            // The centre is raised by h/2 with half-height h/2, so the quad covers y to y + h with
            // its v0 edge on top.
            corners(x, y + h * 0.5, z, sx, 0, sz, 0, h * 0.5, 0);
            cellQuad(cell, r, g, b, a, blend);
        }

        @Override
        public void streak(double x, double y, double z, double dx, double dy, double dz,
                           float halfLen, float halfW, int cell,
                           float r, float g, float b, float a, int blend) {
            // Camera-facing quad along dir: width dir = cross(dir, toCam).
            double tx = camX - x, ty = camY - y, tz = camZ - z;
            // c is dir crossed with the vector to the camera; it vanishes when dir is zero or
            // points straight at or away from the camera, where the streak would be edge-on, so
            // such streaks are skipped.
            double cx = dy * tz - dz * ty;
            double cy = dz * tx - dx * tz;
            double cz = dx * ty - dy * tx;
            double l = Math.sqrt(cx * cx + cy * cy + cz * cz);
            if (l < 1.0e-6) {
                return;
            }
            // Scaling c to length halfW gives a constant full width of 2*halfW, while the length
            // is dir times halfLen, so a non-unit dir stretches the streak.
            cx *= halfW / l;
            cy *= halfW / l;
            cz *= halfW / l;
            double ax = dx * halfLen, ay = dy * halfLen, az = dz * halfLen;
            // Corners run tail on one side, head on that side, head on the other side, tail on the
            // other side, so u0 lies at the tail and u1 at the head.
            P[0] = x - ax - cx;  P[1] = y - ay - cy;  P[2] = z - az - cz;
            P[3] = x + ax - cx;  P[4] = y + ay - cy;  P[5] = z + az - cz;
            P[6] = x + ax + cx;  P[7] = y + ay + cy;  P[8] = z + az + cz;
            P[9] = x - ax + cx;  P[10] = y - ay + cy; P[11] = z - az + cz;
            cellQuad(cell, r, g, b, a, blend);
        }

        @Override
        public void flat(double x, double y, double z,
                         double ux, double uy, double uz, double vx, double vy, double vz,
                         float hu, float hv, int cell,
                         float r, float g, float b, float a, int blend) {
            // The axes are used as passed, without normalising, so their lengths multiply hu and
            // hv, and axes that are not perpendicular give a parallelogram.
            double ax = ux * hu, ay = uy * hu, az = uz * hu;
            double bx = vx * hv, by = vy * hv, bz = vz * hv;
            P[0] = x - ax - bx;  P[1] = y - ay - by;  P[2] = z - az - bz;
            P[3] = x + ax - bx;  P[4] = y + ay - by;  P[5] = z + az - bz;
            P[6] = x + ax + bx;  P[7] = y + ay + by;  P[8] = z + az + bz;
            P[9] = x - ax + bx;  P[10] = y - ay + by; P[11] = z - az + bz;
            cellQuad(cell, r, g, b, a, blend);
        }

        /**
         * Builds a strip of n - 1 quads between consecutive points in pts (three doubles each),
         * widening each point by halfW[i] across the camera-facing side; n below 2 emits nothing.
         */
        @Override
        public void ribbon(double[] pts, float[] halfW, float[] a, int n, int cell,
                           float r, float g, float b, int blend) {
            // One cell's full 0.25 width is stretched along the whole strip; pl and pr carry the
            // previous point's left and right edge so segments join without gaps.
            float u0 = cu(cell), v0 = cv(cell);
            double plx = 0, ply = 0, plz = 0, prx = 0, pry = 0, prz = 0;
            for (int i = 0; i < n; i++) {
                double px = pts[i * 3], py = pts[i * 3 + 1], pz = pts[i * 3 + 2];
                // The tangent uses neighbours i-1 and i+1, clamped at both ends, so interior
                // points get a central difference and end points a one-sided one.
                int i0 = Math.max(0, i - 1), i1 = Math.min(n - 1, i + 1);
                double tx = pts[i1 * 3] - pts[i0 * 3];
                double ty = pts[i1 * 3 + 1] - pts[i0 * 3 + 1];
                double tz = pts[i1 * 3 + 2] - pts[i0 * 3 + 2];
                double cx = camX - px, cy = camY - py, cz = camZ - pz;
                double sx = ty * cz - tz * cy, sy = tz * cx - tx * cz, sz = tx * cy - ty * cx;
                double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
                if (l < 1.0e-9) { // degenerate span: avoid dividing by zero
                    l = 1;
                }
                // Scales the side vector to length halfW[i]; after the degenerate case forces l to
                // 1 it stays near zero, so that point collapses onto the centre line.
                double w = halfW[i] / l;
                double lx = px - sx * w, ly = py - sy * w, lz = pz - sz * w;
                double rxx = px + sx * w, ryy = py + sy * w, rzz = pz + sz * w;
                if (i > 0) {
                    // Segment alpha averages its two end points; with n = 5 the segment ending at
                    // i = 2 spans u0 + 0.0625 to u0 + 0.125.
                    float aa = (a[i - 1] + a[i]) * 0.5f;
                    float ua = u0 + 0.25f * (i - 1) / (n - 1);
                    float ub = u0 + 0.25f * i / (n - 1);
                    // Corners go previous left, current left, current right, previous right,
                    // matching quadAlong's UV order so u runs along the ribbon and v across it.
                    P[0] = plx;  P[1] = ply;  P[2] = plz;
                    P[3] = lx;   P[4] = ly;   P[5] = lz;
                    P[6] = rxx;  P[7] = ryy;  P[8] = rzz;
                    P[9] = prx;  P[10] = pry; P[11] = prz;
                    quadAlong(ua, ub, v0, r, g, b, aa, blend);
                }
                plx = lx;
                ply = ly;
                plz = lz;
                prx = rxx;
                pry = ryy;
                prz = rzz;
            }
        }

        /**
         * Same alpha cut and additive folding as quad, but reads P directly and puts v0 to v0 +
         * 0.25 across the width with caller-given u values along it.
         */
        void quadAlong(float ua, float ub, float v0,
                       float r, float g, float b, float a, int blend) {
            if (a <= 0.003f) {
                return;
            }
            Quads q = blend == 0 ? ADDQ : BLENDQ;
            if (blend == 0) {
                r *= a;
                g *= a;
                b *= a;
                a = 1.0f;
            }
            q.put(P[0], P[1], P[2], ua, v0, r, g, b, a);
            q.put(P[3], P[4], P[5], ub, v0, r, g, b, a);
            q.put(P[6], P[7], P[8], ub, v0 + 0.25f, r, g, b, a);
            q.put(P[9], P[10], P[11], ua, v0 + 0.25f, r, g, b, a);
        }

        @Override
        public void flare(double x, double y, double z, float halfLen, float halfH, int cell,
                          float r, float g, float b, float a) {
            // Aligned to the unrotated camera right and up vectors, spanning 2*halfLen by 2*halfH.
            corners(x, y, z, rx * halfLen, ry * halfLen, rz * halfLen, ux * halfH, uy * halfH, uz * halfH);
            cellQuad(cell, r, g, b, a, 0); // always additive
        }
    }

    /**
     * STATE is refilled by state for each clash just before ClashLook43.draw reads it.
     */
    static final Sink SINK = new Sink();
    static final ClashLook43.State STATE = new ClashLook43.State();

    /** AFTER_PARTICLES captures the view transform; geometry is built and
     * flushed in AFTER_LEVEL. */
    @SubscribeEvent
    public static void clash43Render(RenderLevelStageEvent e) {
        // The pose matrix from this stage is kept for the AFTER_LEVEL pass; nothing is drawn here.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VIEW.set(e.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // The flag is consumed and cleared at once, so a capture from an earlier frame is never
        // reused when AFTER_PARTICLES does not fire.
        boolean captured = viewCaptured;
        viewCaptured = false;
        Minecraft mc = Minecraft.m_91087_();
        // Leaves when f_91073_ is null, which state and ground both dereference, or when no clash
        // exists.
        if (mc.f_91073_ == null || ClashClient43.ALL.isEmpty()) {
            return;
        }
        Camera camera = e.getCamera();
        // The fallback holds rotation only, which is enough because emit subtracts the camera
        // position itself.
        if (!captured) {
            // No view captured this frame: build a rotation-only view from the camera.
            VIEW.rotationX(camera.m_90589_() * (float) (Math.PI / 180.0))
                    .rotateY((camera.m_90590_() + 180.0f) * (float) (Math.PI / 180.0));
        }
        // The partial tick interpolates live clash points and times between game ticks.
        float pt = e.getPartialTick();
        Vec3 cam = camera.m_90583_();
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        SINK.camX = cam.f_82479_;
        SINK.camY = cam.f_82480_;
        SINK.camZ = cam.f_82481_;
        // Billboard right vector is the negated camera left vector.
        SINK.rx = -left.x;
        SINK.ry = -left.y;
        SINK.rz = -left.z;
        SINK.ux = up.x;
        SINK.uy = up.y;
        SINK.uz = up.z;
        // Both buffers are emptied before building, so stale quads from an earlier frame are never
        // drawn.
        ADDQ.clear();
        BLENDQ.clear();

        // state returns false for clashes lacking points or fully faded out; only the rest are
        // drawn, each through the same STATE and SINK.
        for (ClashClient43.Clash c : ClashClient43.ALL.values()) {
            if (state(mc, c, pt, STATE)) {
                ClashLook43.draw(STATE, SINK);
            }
        }
        // With nothing built the method returns before any render target or buffer work, and the
        // frame is not counted in the statistics.
        int quads = ADDQ.quads() + BLENDQ.quads();
        if (quads == 0) {
            return;
        }
        // With the Fabulous pipeline, copy the translucent target into the main
        // target before drawing and rebind the main target.
        if (Minecraft.m_91085_()) {
            RenderTarget translucent = mc.f_91060_.m_109828_();
            if (translucent != null) {
                RenderTarget main = mc.m_91385_();
                main.m_83945_(translucent);
                main.m_83947_(false);
            }
        }
        // The fresh pose is loaded with VIEW only to obtain the matrix emit applies by hand, so
        // vertices reach the consumer already in view space.
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(VIEW);
        Matrix4f m = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Translucent quads are written and flushed first, so the additive quads are blended onto
        // the result of that pass.
        emit(buffers.m_6299_(Types.BLEND), m, cam, BLENDQ);
        buffers.m_109912_(Types.BLEND);
        emit(buffers.m_6299_(Types.ADD), m, cam, ADDQ);
        buffers.m_109912_(Types.ADD);

        framesDrawn++;
        quadsDrawn += quads;
        lastQuads = quads;
    }

    /** Transform world-space quads relative to the camera by the view and write them. */
    static void emit(VertexConsumer vc, Matrix4f m, Vec3 cam, Quads q) {
        // Each vertex is made camera-relative in double before the float cast, which keeps
        // precision at large world coordinates, then transformed by m with w = 1.
        float[] d = q.v;
        Vector4f w = new Vector4f();
        for (int i = 0; i < q.n; i += 9) {
            m.transform(w.set((float) (d[i] - cam.f_82479_),
                    (float) (d[i + 1] - cam.f_82480_),
                    (float) (d[i + 2] - cam.f_82481_), 1.0f));
            // Floats 5 to 8 are colour and 3 to 4 the atlas UV, in put order; the overlay and
            // light arguments are the same for every vertex.
            vc.m_5954_(w.x, w.y, w.z, d[i + 5], d[i + 6], d[i + 7], d[i + 8],
                    d[i + 3], d[i + 4],
                    OverlayTexture.f_118083_, 15728880, 0.0f, 1.0f, 0.0f);
        }
    }

    /** Fill the render state for one clash; ended clashes use their cached
     * contact point. False = skip this clash. */
    static boolean state(Minecraft mc, ClashClient43.Clash c, float pt, ClashLook43.State st) {
        // Live clashes (negative endTick) take an interpolated contact point, ended ones the
        // cached lastC; a missing point or a missing lastA or lastB skips the clash.
        Vec3 p = c.endTick < 0L ? ClashClient43.point(c, pt) : c.lastC;
        if (p == null || c.lastA == null || c.lastB == null) {
            return false;
        }
        // Either entity may be absent; origin then treats that participant as not the first-person
        // player.
        Entity ea = mc.f_91073_.m_6815_(c.a);
        Entity eb = mc.f_91073_.m_6815_(c.b);
        Vec3 oa = origin(mc, ea, c.kindA, c.lastA, p, pt);
        Vec3 ob = origin(mc, eb, c.kindB, c.lastB, p, pt);
        st.ax = oa.f_82479_;
        st.ay = oa.f_82480_;
        st.az = oa.f_82481_;
        st.bx = ob.f_82479_;
        st.by = ob.f_82480_;
        st.bz = ob.f_82481_;
        st.cx = p.f_82479_;
        st.cy = p.f_82480_;
        st.cz = p.f_82481_;
        st.kindA = c.kindA;
        st.kindB = c.kindB;
        st.growA = c.growA;
        st.growB = c.growB;
        st.force = c.force;
        // The seed depends only on the clash id, e.g. id 2 gives 2 * 7919 + 13 = 15851, so it
        // stays the same across frames.
        st.seed = c.id * 7919L + 13L;
        // Defaults for a live clash: full fade, end -1 for not ending, and no end ground.
        st.fade = 1.0f;
        st.end = -1.0f;
        st.endGround = false;
        if (c.endTick >= 0L) {
            // Seconds since the clash ended, at 20 ticks per second plus the partial tick.
            float s = (ClashClient43.tick - c.endTick + pt) / 20.0f;
            if (c.broken) {
                // Broken clashes fade over 0.3 s: 3 ticks after the end s = 0.15 and fade = 0.5;
                // from 6 ticks on fade reaches 0 and the clash is not drawn.
                st.fade = Math.max(0.0f, 1.0f - s / 0.3f);
                if (st.fade <= 0.0f) {
                    return false;
                }
            } else {
                // Unbroken ends keep full fade and pass the elapsed time and end point instead,
                // with a ground probe up to 4 blocks below that point.
                st.end = s;
                st.ex = c.ex;
                st.ey = c.ey;
                st.ez = c.ez;
                double gy = ground(mc, new Vec3(c.ex, c.ey, c.ez), 4.0);
                st.endGround = !Double.isNaN(gy);
                st.endGroundY = st.endGround ? gy : 0.0;
            }
        }
        // After the end, t is frozen at (age + 1) / 20 seconds, e.g. age 39 gives 2.0; live
        // clashes use the interpolated time.
        st.t = c.endTick >= 0L ? (c.age + 1) / 20.0f : ClashClient43.time(c, pt);
        // The ground under the contact point is probed up to 5 blocks down; NaN from ground
        // becomes ground false with groundY 0.
        double g = ground(mc, p, 5.0);
        st.ground = !Double.isNaN(g);
        st.groundY = st.ground ? g : 0.0;
        return true;
    }

    /** Render origin for one participant: a point from its eye toward the
     * contact point, placed by kind and by whether it is the first-person player. */
    static Vec3 origin(Minecraft mc, Entity e, int kind, Vec3 eye,
                       Vec3 to, float pt) {
        // d runs from the participant's eye point toward the contact; when the two lie within
        // 0.001 there is no direction and the eye point itself is used.
        Vec3 d = to.m_82546_(eye);
        double l = d.m_82553_();
        if (l < 0.001) {
            return eye;
        }
        d = d.m_82490_(1.0 / l);
        boolean firstPerson = e != null && e == mc.m_91288_()
                && mc.f_91066_.m_92176_().m_90612_();
        // BLAST starts 0.9 along d for the first-person player and 0.27 otherwise.
        if (kind == ClashLook43.BLAST) {
            return eye.m_82549_(d.m_82490_(firstPerson ? 0.9 : 0.27));
        }
        if (kind == ClashLook43.STAR) {
            // STAR sits halfway to the contact, at most 1 block out.
            return eye.m_82549_(d.m_82490_(Math.min(l * 0.5, 1.0)));
        }
        // Other kinds go 40% of the way, capped at 2.4 in first person or 1.5 otherwise, then drop
        // 0.3; e.g. 5 blocks away in third person gives min(2.0, 1.5) = 1.5 along and 0.3 lower.
        return eye.m_82549_(d.m_82490_(Math.min(l * 0.4, firstPerson ? 2.4 : 1.5))).m_82520_(0.0, -0.3, 0.0);
    }

    /** Y of the first colliding block below p within depth, or NaN if none. */
    static double ground(Minecraft mc, Vec3 p, double depth) {
        // Casts from p straight down by depth against block collision shapes;
        // ClipContext.Fluid.ANY lets fluids stop the ray too, and the result is the hit point's y.
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(p, p.m_82520_(0.0, -depth, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, mc.f_91074_));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ : Double.NaN;
    }
}
