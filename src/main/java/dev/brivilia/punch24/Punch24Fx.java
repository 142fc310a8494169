/*
 * Turns punch state messages into client-side effects: sounds, particles, camera shake and
 * expanding translucent rings drawn around the punch direction. accept picks effects by phase and
 * queues Burst records into a bounded list. tick drops expired bursts, camera applies the current
 * shake, and render draws the live bursts plus any glows from Punch24Client at the particle stage.
 * Burst ages, shake timing and expiry are all measured against the level's game time from
 * m_46467_, plus partial tick when drawing. The public counters only ever grow, except
 * renderedQuads, which clear resets.
 */
package dev.brivilia.punch24;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Punch24Fx {
    /**
     * Oldest first; add caps it at 32 entries by evicting index 0, and tick removes entries once
     * their life has run out.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();

    static final SoundEvent SONIC = SoundEvent.m_262824_(new ResourceLocation("brivilia", "punch_sonic24"));
    private static final int RING = 40, TUBE = 6, FAN = 16;
    /**
     * Each table holds one more entry than its segment count, so index N repeats angle 0 and loops
     * can read i + 1 on the last segment without wrapping.
     */
    private static final float[] RING_COS = new float[RING + 1], RING_SIN = new float[RING + 1];
    private static final float[] TUBE_COS = new float[TUBE + 1], TUBE_SIN = new float[TUBE + 1];
    static final float[] FAN_COS = new float[FAN + 1], FAN_SIN = new float[FAN + 1];
    static final Matrix4f IDENTITY = new Matrix4f();

    /**
     * One shake at a time: amplitude, game time it began and its length in ticks; shakeAmp of 0
     * means none is active.
     */
    private static float shakeAmp;
    private static long shakeStart;
    private static float shakeLength = 10.0F;
    static long frame;

    public static int renderedQuads;
    public static int soundsPlayed;
    public static int glowsRendered;
    public static int jabBursts;
    public static int impactBursts;
    public static int shakes;
    public static float lastShake;

    static {
        for (int i = 0; i <= RING; i++) {
            RING_COS[i] = (float) Math.cos(Math.PI * 2.0 * i / RING);
            RING_SIN[i] = (float) Math.sin(Math.PI * 2.0 * i / RING);
        }
        for (int i = 0; i <= TUBE; i++) {
            TUBE_COS[i] = (float) Math.cos(Math.PI * 2.0 * i / TUBE);
            TUBE_SIN[i] = (float) Math.sin(Math.PI * 2.0 * i / TUBE);
        }
        for (int i = 0; i <= FAN; i++) {
            FAN_COS[i] = (float) Math.cos(Math.PI * 2.0 * i / FAN);
            FAN_SIN[i] = (float) Math.sin(Math.PI * 2.0 * i / FAN);
        }
    }

    private Punch24Fx() {}

    /**
     * Rejects a direction shorter than 0.3 before normalising, so the burst basis and particle
     * velocities get a unit axis; self is true when the message is about the local player.
     */
    public static void accept(Punch24Net.State p) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        double ax = p.dx(), ay = p.dy(), az = p.dz();
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len < 0.3) return;
        ax /= len; ay /= len; az /= len;
        float power = PunchCharge24.clamp01(p.power());
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == p.id();
        RandomSource r = level.f_46441_;

        switch (p.phase()) {
            case Punch24Net.PHASE_HIT -> {
                add(p.x(), p.y(), p.z(), ax, ay, az, level.m_46467_(), power, 1.0F + 0.35F * power, 12);
                // A second, wider ring for strong hits is stamped two ticks in the future; render
                // skips it while its age is negative, so it appears as a delayed echo.
                if (power > 0.45F) add(p.x(), p.y(), p.z(), ax, ay, az, level.m_46467_() + 2, power, 0.7F + 0.6F * power, 12);
                level.m_7785_(p.x(), p.y(), p.z(), SONIC, SoundSource.PLAYERS, 0.65F + 0.35F * power, 1.12F - 0.25F * power, false);
                soundsPlayed++;
                // Particle count grows with power: 6 at power 0, 16 at power 1.
                for (int i = 0; i < 6 + (int) (10.0F * power); i++) {
                    level.m_7106_(ParticleTypes.f_123797_, p.x(), p.y(), p.z(), ax * 0.6 + r.m_188583_() * 0.35, 0.15 + r.m_188583_() * 0.25, az * 0.6 + r.m_188583_() * 0.35);
                }
                if (power > 0.6F) level.m_7106_(ParticleTypes.f_123813_, p.x(), p.y(), p.z(), 0.0, 0.0, 0.0);
                // The local puncher gets a milder shake that reaches them from up to 64 blocks;
                // others get a stronger one only within 6 blocks, e.g. power 1 at 3 blocks gives
                // 2.5 × 0.65 = 1.625.
                shakeNear(mc.f_91074_, p.x(), p.y(), p.z(), self ? 0.45F + 1.2F * power : 0.9F + 1.6F * power, self ? 64.0 : 6.0, 8.0F + 6.0F * power);
            }
            case Punch24Net.PHASE_IMPACT -> {
                impactBursts++;
                add(p.x(), p.y(), p.z(), ax, ay, az, level.m_46467_(), power, 0.8F + 0.5F * power, 12);
                level.m_7785_(p.x(), p.y(), p.z(), SONIC, SoundSource.PLAYERS, 0.55F + 0.3F * power, 1.0F - 0.2F * power, false);
                soundsPlayed++;
                // ticks carries the impact size in tenths, e.g. 25 gives radius 2.5 and 16 + 20 =
                // 36 particles scattered between 0.6 and 1.2 radii out.
                float radius = p.ticks() / 10.0F;
                // With no radius only the local player shakes, and nothing else after the sound is
                // spawned.
                if (radius <= 0.0F) {
                    if (self) shake(0.25F + 0.4F * power, 6.0F);
                    return;
                }
                int count = 16 + (int) (radius * 8.0F);
                for (int i = 0; i < count; i++) {
                    double a = r.m_188500_() * Math.PI * 2.0;
                    double d = radius * (0.6 + 0.6 * r.m_188500_());
                    level.m_7106_(ParticleTypes.f_123796_, p.x() + Math.cos(a) * d, p.y() + r.m_188500_() * radius * 0.6, p.z() + Math.sin(a) * d, Math.cos(a) * 0.15, 0.05 + r.m_188500_() * 0.1, Math.sin(a) * 0.15);
                }
                level.m_7106_(radius > 3.0F ? ParticleTypes.f_123812_ : ParticleTypes.f_123813_, p.x(), p.y(), p.z(), 0.0, 0.0, 0.0);
                shakeNear(mc.f_91074_, p.x(), p.y(), p.z(), 0.8F + 2.2F * power, 18.0 + radius * 3.0, 10.0F + 6.0F * power);
            }
            case Punch24Net.PHASE_JAB -> {
                // ticks is read as bit flags here: ticks = 10 sets both contact and damaged;
                // damaged only matters when contact is set.
                boolean contact = (p.ticks() & 2) != 0;
                boolean damaged = (p.ticks() & 8) != 0;
                if (contact) {
                    jabBursts++;
                    // Jab rings use charge 0, a fixed 0.55 size and a shorter 9-tick life.
                    add(p.x(), p.y(), p.z(), ax, ay, az, level.m_46467_(), 0.0F, 0.55F, 9);
                    level.m_7785_(p.x(), p.y(), p.z(), SONIC, SoundSource.PLAYERS, 0.45F, 1.35F + r.m_188501_() * 0.2F, false);
                    level.m_7785_(p.x(), p.y(), p.z(), damaged ? SoundEvents.f_12316_ : SoundEvents.f_12314_, SoundSource.PLAYERS, 0.7F, 0.8F + r.m_188501_() * 0.2F, false);
                    soundsPlayed += 2;
                    for (int i = 0; i < 5; i++) {
                        level.m_7106_(ParticleTypes.f_123797_, p.x(), p.y(), p.z(), ax * 0.4 + r.m_188583_() * 0.25, 0.1 + r.m_188583_() * 0.2, az * 0.4 + r.m_188583_() * 0.25);
                    }
                    // The local player always gets a fixed light shake; others only within 3
                    // blocks.
                    if (self) shake(0.3F, 5.0F); else shakeNear(mc.f_91074_, p.x(), p.y(), p.z(), 0.6F, 3.0, 5.0F);
                } else {
                    level.m_7785_(p.x(), p.y(), p.z(), SoundEvents.f_12315_, SoundSource.PLAYERS, 0.6F, 1.2F + r.m_188501_() * 0.2F, false);
                    soundsPlayed++;
                }
            }
            default -> {}
        }
    }

    private static void add(double x, double y, double z, double ax, double ay, double az, long at, float charge, float size, int life) {
        // Evicting the oldest keeps at most 32 bursts, bounding the per-frame torus work.
        if (BURSTS.size() >= 32) BURSTS.remove(0);
        BURSTS.add(new Burst(x, y, z, ax, ay, az, at, charge, size, life));
    }

    /**
     * Scales amplitude linearly from full at distance 0 down to 30% at the range edge, e.g. range
     * 6 and distance 3 gives amp × 0.65; a null player or distance at or past range does nothing.
     */
    private static void shakeNear(LocalPlayer player, double x, double y, double z, float amp, double range, float length) {
        if (player == null) return;
        double d = Math.sqrt(player.m_20275_(x, y, z));
        if (d >= range) return;
        shake(amp * (float) (1.0 - d / range * 0.7), length);
    }

    /**
     * A new shake replaces the current one only if it is at least as strong as what remains of it.
     * Example: amp 2 and length 10 after 4 ticks leaves 1.2, so 1.0 is ignored and 1.5 takes over.
     * Length is floored at 1 so the decay divisions never divide by zero.
     */
    public static void shake(float amp, float length) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        float remaining = shakeAmp * Math.max(0.0F, 1.0F - (now - shakeStart) / shakeLength);
        if (amp < remaining) return;
        shakeAmp = amp;
        shakeStart = now;
        shakeLength = Math.max(1.0F, length);
        lastShake = amp;
        shakes++;
    }

    /**
     * Without a level every burst and the shake are dropped, so nothing carries over into the next
     * world.
     */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        BURSTS.removeIf(b -> now - b.at >= b.life);
    }

    public static int activeCount() { return BURSTS.size(); }

    /**
     * Only renderedQuads among the counters is reset; the others keep counting across worlds.
     */
    public static void clear() {
        BURSTS.clear();
        renderedQuads = 0;
        shakeAmp = 0.0F;
    }

    /**
     * Adds a decaying wobble to pitch, yaw and roll using three different frequencies; the squared
     * factor k makes it fade quickly near the end.
     */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        if (shakeAmp <= 0.0F) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            shakeAmp = 0.0F;
            return;
        }
        float t = (mc.f_91073_.m_46467_() - shakeStart) + (float) e.getPartialTick();
        float k = 1.0F - t / shakeLength;
        // A negative t means the level time moved behind shakeStart; either way the shake ends and
        // later frames return at the first check.
        if (k <= 0.0F || t < 0.0F) {
            shakeAmp = 0.0F;
            return;
        }
        float a = shakeAmp * k * k;
        e.setPitch(e.getPitch() + a * (float) Math.sin(t * 7.3F));
        e.setYaw(e.getYaw() + a * 0.7F * (float) Math.cos(t * 6.1F));
        e.setRoll(e.getRoll() + a * 0.35F * (float) Math.sin(t * 9.7F));
    }

    /**
     * The AFTER_SKY stage only advances frame, which the glow queries use; all drawing happens at
     * AFTER_PARTICLES.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            frame++;
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        boolean glows = Punch24Client.anyGlow(frame);
        // Skips the buffer work entirely when there is nothing to draw.
        if (BURSTS.isEmpty() && !glows) return;
        PoseStack ps = e.getPoseStack();
        Camera camera = e.getCamera();
        Vec3 cam = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        VertexConsumer out = buffers.m_6299_(type);
        Matrix4f m = ps.m_85850_().m_252922_();
        float partial = e.getPartialTick();
        long now = mc.f_91073_.m_46467_();

        for (int i = 0; i < BURSTS.size(); i++) {
            Burst b = BURSTS.get(i);
            // f is the burst's age as a fraction of its life, so an echo stamped in the future
            // gives f < 0 and is skipped.
            float f = (now - b.at + partial) / (float) b.life;
            if (f < 0.0F || f > 1.0F) continue;
            float fade = (1.0F - f) * (1.0F - f);
            // Radius grows from 0.10 × size at birth towards (1.75 + 0.7 × charge) × size; e.g.
            // charge 1, size 1.35 at f = 0.5 gives fade 0.25 and radius about 2.51.
            float radius = (0.10F + (1.65F + 0.70F * b.charge) * (1.0F - fade)) * b.size;
            // Centre drifts half a block along the punch axis over the life and is made relative
            // to the camera position before the pose matrix is applied.
            double cx = b.x + b.ax * f * 0.5 - cam.f_82479_;
            double cy = b.y + b.ay * f * 0.5 - cam.f_82480_;
            double cz = b.z + b.az * f * 0.5 - cam.f_82481_;
            // Drawn twice: a thin, brighter core ring and a slightly smaller, thicker, faint halo
            // ring.
            torus(out, m, b, cx, cy, cz, radius, (0.075F * (1.0F - f) + 0.015F) * b.size, fade * 0.72F);
            torus(out, m, b, cx, cy, cz, radius * 0.96F, (0.170F * (1.0F - f) + 0.025F) * b.size, fade * 0.12F);
        }

        if (glows) {
            Vector3f left = camera.m_252775_();
            Vector3f up = camera.m_253028_();
            Punch24Client.renderGlows(out, m, frame, cam, left, up);
        }
        // Called once at the end, after both bursts and glows have written into out.
        buffers.m_109912_(type);
    }

    /**
     * warm blends the tint from (0.55, 0.80, 1.0) at 0 to (1.0, 0.95, 0.55) at 1; three stacked
     * discs give a wide faint halo, the main glow and a small white core.
     */
    static void glow(VertexConsumer out, Matrix4f m, float x, float y, float z, float lx, float ly, float lz, float ux, float uy, float uz, float radius, float intensity, float warm) {
        if (intensity <= 0.01F) return;
        float r1 = 0.55F + 0.45F * warm, g1 = 0.80F + 0.15F * warm, b1 = 1.0F - 0.45F * warm;
        disc(out, m, x, y, z, lx, ly, lz, ux, uy, uz, radius * 2.4F, r1, g1, b1, 0.22F * intensity);
        disc(out, m, x, y, z, lx, ly, lz, ux, uy, uz, radius, r1, g1, b1, 0.70F * intensity);
        disc(out, m, x, y, z, lx, ly, lz, ux, uy, uz, radius * 0.4F, 1.0F, 1.0F, 1.0F, 0.85F * intensity);
        glowsRendered++;
    }

    /**
     * Each of the FAN segments writes a fan wedge twice with opposite vertex order, so the two
     * quads face opposite ways; the centre repeats as the fourth vertex and carries alpha a while
     * the rim fades to 0.
     */
    private static void disc(VertexConsumer out, Matrix4f m, float x, float y, float z, float lx, float ly, float lz, float ux, float uy, float uz, float r, float cr, float cg, float cb, float a) {
        for (int i = 0; i < FAN; i++) {
            float c0 = FAN_COS[i] * r, s0 = FAN_SIN[i] * r;
            float c1 = FAN_COS[i + 1] * r, s1 = FAN_SIN[i + 1] * r;
            float x0 = x + lx * c0 + ux * s0, y0 = y + ly * c0 + uy * s0, z0 = z + lz * c0 + uz * s0;
            float x1 = x + lx * c1 + ux * s1, y1 = y + ly * c1 + uy * s1, z1 = z + lz * c1 + uz * s1;
            out.m_252986_(m, x, y, z).m_85950_(cr, cg, cb, a).m_5752_();
            out.m_252986_(m, x0, y0, z0).m_85950_(cr, cg, cb, 0.0F).m_5752_();
            out.m_252986_(m, x1, y1, z1).m_85950_(cr, cg, cb, 0.0F).m_5752_();
            out.m_252986_(m, x, y, z).m_85950_(cr, cg, cb, a).m_5752_();
            out.m_252986_(m, x, y, z).m_85950_(cr, cg, cb, a).m_5752_();
            out.m_252986_(m, x1, y1, z1).m_85950_(cr, cg, cb, 0.0F).m_5752_();
            out.m_252986_(m, x0, y0, z0).m_85950_(cr, cg, cb, 0.0F).m_5752_();
            out.m_252986_(m, x, y, z).m_85950_(cr, cg, cb, a).m_5752_();
            renderedQuads += 2;
        }
    }

    /**
     * Each of the 40 × 6 cells emits one four-vertex quad, 240 per call. The ring lies in the
     * plane of the Burst's u and v vectors, and the tube cross-section bulges along the axis.
     */
    private static void torus(VertexConsumer out, Matrix4f m, Burst b, double cx, double cy, double cz, float radius, float thickness, float alpha) {
        for (int i = 0; i < RING; i++) {
            for (int j = 0; j < TUBE; j++) {
                for (int k = 0; k < 4; k++) {
                    // k = 0..3 walks the cell corners (i, j), (i+1, j), (i+1, j+1), (i, j+1) in
                    // order.
                    int ri = i + (k == 1 || k == 2 ? 1 : 0);
                    int ti = j + (k >= 2 ? 1 : 0);
                    double rc = RING_COS[ri], rs = RING_SIN[ri];
                    double ring = radius + TUBE_COS[ti] * thickness, off = TUBE_SIN[ti] * thickness;
                    double px = cx + (b.ux * rc + b.vx * rs) * ring + b.ax * off;
                    double py = cy + (b.uy * rc + b.vy * rs) * ring + b.ay * off;
                    double pz = cz + (b.uz * rc + b.vz * rs) * ring + b.az * off;
                    // The outward-facing side of the tube (positive TUBE_COS) is brightened from
                    // 0.85 up to 1.0.
                    float shade = 0.85F + 0.15F * Math.max(0.0F, TUBE_COS[ti]);
                    out.m_252986_(m, (float) px, (float) py, (float) pz).m_85950_(shade * 0.83F, shade * 0.94F, shade, alpha).m_5752_();
                }
                renderedQuads++;
            }
        }
    }

    /**
     * Holds one ring's spawn data plus two unit vectors u and v perpendicular to the axis a, which
     * torus uses as the ring plane.
     */
    private static final class Burst {
        final double x, y, z, ax, ay, az, ux, uy, uz, vx, vy, vz;
        final long at;
        final float charge, size;
        final int life;

        Burst(double x, double y, double z, double ax, double ay, double az, long at, float charge, float size, int life) {
            this.x = x; this.y = y; this.z = z; this.ax = ax; this.ay = ay; this.az = az;
            this.at = at; this.charge = charge; this.size = size; this.life = life;
            // (-az, 0, ax) is always perpendicular to the axis; when the axis is near vertical it
            // becomes too short, so (0, az, -ay) is used instead. For a = (0, 1, 0) this gives u =
            // (0, 0, -1) and v = a × u = (-1, 0, 0).
            double tx = -az, ty = 0.0, tz = ax, tl = Math.sqrt(tx * tx + tz * tz);
            if (tl < 0.3) { tx = 0.0; ty = az; tz = -ay; tl = Math.max(1.0E-6, Math.sqrt(ty * ty + tz * tz)); }
            ux = tx / tl; uy = ty / tl; uz = tz / tl;
            double wx = ay * uz - az * uy, wy = az * ux - ax * uz, wz = ax * uy - ay * ux;
            double wl = Math.max(1.0E-6, Math.sqrt(wx * wx + wy * wy + wz * wz));
            vx = wx / wl; vy = wy / wl; vz = wz / wl;
        }
    }
}
