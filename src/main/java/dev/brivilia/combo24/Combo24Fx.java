/*
 * Client-side combo effects: hit and motion callbacks spawn expanding rings, sounds and slam dust,
 * and a render hook draws the live rings each frame. Rings live in two static lists, bursts and
 * gusts, stamped with the level's game time; tick() drops entries whose age reaches their life and
 * empties both lists when no level is loaded, and render() turns each remaining entry into torus
 * quads sized and faded by its age. The public counters only record how many events, sounds,
 * particles and quads were produced.
 */
package dev.brivilia.combo24;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Combo24Fx {
    /**
     * life is in game ticks counted from at; radius is the final growth, thick the tube
     * half-thickness, alpha the starting opacity.
     */
    private record Burst(Vec3 pos, Vec3 axis, long at, int life, float radius, float thick, float alpha) {}
    /**
     * Gusts carry no size: render uses a fixed 12-tick life and fixed ring sizes.
     */
    private record Gust(Vec3 pos, Vec3 axis, long at) {}
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static final List<Gust> GUSTS = new ArrayList<>();
    private static final SoundEvent HIT = SoundEvent.m_262824_(new ResourceLocation("brivilia", "punch_sonic24"));
    private static final SoundEvent SLAM = SoundEvent.m_262824_(new ResourceLocation("brivilia", "hero_landing20"));
    private static final SoundEvent WHIZZ =
            SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.player.attack.sweep"));
    /**
     * Combo times at which a whoosh plays when crossed; on an air path only 24 and 58 are used.
     */
    private static final int[] MOTION_TICKS = { 24, 58, 84, 89, 101, 107 };
    /**
     * Each ring is 48 segments around by 6 sides of tube, so 288 quads per drawn ring.
     */
    private static final int SEGMENTS = 48;
    private static final int SIDES = 6;
    public static int hitEvents;
    public static int slamEvents;
    public static int soundsPlayed;
    public static int renderedQuads;
    public static int motionSoundsPlayed;
    public static int diveEvents;
    public static int windEvents;
    public static int windRenderedQuads;
    public static int slamDustParticles;
    public static int shockwaveEvents;

    private Combo24Fx() {}

    public static void hit(Combo24Net.State state, int beat) {
        hit(ComboPath37.of(state), state, beat);
    }

    public static void hit(ComboPath37 path, Combo24Net.State state, int beat) {
        Minecraft mc = Minecraft.m_91087_();
        // No effect when no level is loaded or beat falls outside HIT_TICKS.
        if (mc.f_91073_ == null || beat < 0 || beat >= Combo24Math.HIT_TICKS.length) return;
        boolean slam = Combo24Math.finalBeat(beat);
        double at = Combo24Math.HIT_TICKS[beat];
        // The point is taken at the beat's scheduled tick, not the current time, raised by 1 plus
        // strikeLift weighted by sceneWeight.
        Vec3 pos = path.target(at).m_82520_(0.0, 1.0 + path.strikeLift * path.sceneWeight(at), 0.0);
        // Extra reach pushes the point horizontally toward the caster by extra + 0.15; within
        // 0.001 horizontally no direction exists and it stays put.
        if (path.extra > 0.0 && !slam) {
            Vec3 hero = path.caster(at);
            Vec3 offset = new Vec3(hero.f_82479_ - pos.f_82479_, 0.0, hero.f_82481_ - pos.f_82481_);
            if (offset.m_82556_() > 1.0E-6) {
                pos = pos.m_82549_(offset.m_82541_().m_82490_(path.extra + 0.15));
            }
        }
        // A slam instead uses the grip's x and z just above the impact height.
        if (slam) {
            Vec3 grip = path.grip(at);
            pos = new Vec3(grip.f_82479_, state.impactY() + 0.12, grip.f_82481_);
        }
        double yawRad = Math.toRadians(state.yaw());
        // Slams ring around a vertical axis, the first beat leans mostly upward, others face along
        // yaw: yaw 0 gives about (0, 0.05, 1), yaw 90 about (-1, 0.05, 0).
        Vec3 axis = slam
                ? new Vec3(0.0, 1.0, 0.0)
                : beat == 0
                        ? new Vec3(0.0, 0.8, 0.2).m_82541_()
                        : new Vec3(-Math.sin(yawRad), 0.05, Math.cos(yawRad)).m_82541_();
        long now = mc.f_91073_.m_46467_();
        // Slams last 18 ticks and grow to radius 6; other hits last 10 ticks at 1.75.
        add(new Burst(pos, axis, now, slam ? 18 : 10, slam ? 6.0F : 1.75F, slam ? 0.12F : 0.07F, 0.68F));
        hitEvents++;
        // Hit pitch rises 0.045 per beat, so beat 2 plays at 1.14.
        mc.f_91073_.m_7785_(pos.f_82479_, pos.f_82480_, pos.f_82481_, slam ? SLAM : HIT, SoundSource.PLAYERS,
                slam ? 1.0F : 0.60F, slam ? 0.84F : 1.05F + beat * 0.045F, false);
        soundsPlayed++;
        if (!slam) return;
        slamEvents++;
        // Second, flatter burst at ground level: radius 11, 26 ticks, lower opacity.
        add(new Burst(new Vec3(pos.f_82479_, state.impactY() + 0.05, pos.f_82481_),
                axis, now, 26, 11.0F, 0.06F, 0.32F));
        shockwaveEvents++;
        mc.f_91073_.m_7785_(pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.55F, 0.72F, false);
        soundsPlayed++;
        // Dust takes the block just below the impact height under the point; when
        // ground.m_60795_() is true no dust is spawned.
        BlockState ground = mc.f_91073_.m_8055_(BlockPos.m_274561_(pos.f_82479_, state.impactY() - 0.05, pos.f_82481_));
        if (!ground.m_60795_()) {
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, ground);
            // Dust spread on a golden-angle spiral around the impact point.
            for (int i = 0; i < 36; i++) {
                double angle = i * 2.3999632297;
                // dist cycles through seven radii 0.3 to 1.62, speed through five values 0.18 to
                // 0.30, rise through 0.06 to 0.12; i = 8 gives dist 0.52, speed 0.27, rise 0.06.
                double dist = 0.3 + (i % 7) * 0.22;
                double speed = 0.18 + 0.03 * (i % 5);
                mc.f_91073_.m_7106_(dust,
                        pos.f_82479_ + Math.cos(angle) * dist, state.impactY() + 0.06,
                        pos.f_82481_ + Math.sin(angle) * dist,
                        Math.cos(angle) * speed, 0.06 + 0.02 * (i % 4), Math.sin(angle) * speed);
                slamDustParticles++;
            }
        }
    }

    private static void add(Burst b) {
        // New bursts are appended, so removing index 0 drops the oldest and caps the list at 32.
        if (BURSTS.size() >= 32) BURSTS.remove(0);
        BURSTS.add(b);
    }

    public static void motion(Combo24Net.State state, double previous, double now) {
        motion(ComboPath37.of(state), state, previous, now);
    }

    public static void motion(ComboPath37 path, Combo24Net.State state, double previous, double now) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        for (int tick : MOTION_TICKS) {
            // A tick fires when previous < tick ≤ now, once per crossing even if several pass in
            // one call; previous 57, now 60 plays only 58.
            if (previous < tick && now >= tick && (!path.air || tick <= 58)) {
                // The first whoosh sits at the caster, later ones at the grip.
                Vec3 at = tick == 24 ? path.caster(24.0) : path.grip(tick);
                // Ticks 101 and 107 play louder (0.60) and lower (0.70) than the others.
                mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, WHIZZ, SoundSource.PLAYERS,
                        tick >= 101 ? 0.60F : 0.35F, tick >= 101 ? 0.70F : 0.85F, false);
                motionSoundsPlayed++;
                if (tick == 101) diveEvents++;
                // Crossing tick 24 also spawns a gust.
                if (tick == 24) wind(path);
            }
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded every live effect is dropped.
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Age is counted in whole game ticks: a 10-tick burst made at 100 is removed once the time
        // reaches 110.
        BURSTS.removeIf(burst -> now - burst.at >= burst.life);
        GUSTS.removeIf(gust -> now - gust.at >= 12L);
    }

    public static void clear() {
        BURSTS.clear();
        GUSTS.clear();
    }

    public static int activeCount() { return BURSTS.size(); }
    public static int activeWindCount() { return GUSTS.size(); }

    private static void wind(ComboPath37 path) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 pos = path.caster(23.0).m_82520_(0.0, 0.20, 0.0);
        // Same oldest-first cap as bursts, at 8; the level reference is used unchecked, relying on
        // motion having checked it.
        if (GUSTS.size() >= 8) GUSTS.remove(0);
        GUSTS.add(new Gust(pos, new Vec3(0.0, 1.0, 0.0), mc.f_91073_.m_46467_()));
        windEvents++;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame after particles, and only when something is live.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || (BURSTS.isEmpty() && GUSTS.isEmpty())) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        PoseStack stack = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        stack.m_85836_();
        // Shifting by minus the camera position lets world coordinates go straight into ring.
        stack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        // All rings share this one consumer, flushed once by buffers.m_109912_(type) before the
        // pose is popped.
        VertexConsumer out = buffers.m_6299_(type);
        Matrix4f m = stack.m_85850_().m_252922_();
        long now = mc.f_91073_.m_46467_();
        float partial = event.getPartialTick();
        for (Burst burst : BURSTS) {
            // Adding partial moves rings smoothly between ticks; the clamp keeps progress in 0..1.
            float progress = Math.max(0.0F, Math.min(1.0F, (now - burst.at + partial) / burst.life));
            // Ease-out growth: at progress 0.5 a slam's radius 6 gives 0.12 + 6·0.75 = 4.62.
            float radius = 0.12F + burst.radius * (1.0F - (1.0F - progress) * (1.0F - progress));
            float fade = (1.0F - progress) * (1.0F - progress);
            ring(out, m, burst.pos, burst.axis, radius,
                    burst.thick * (1.0F - progress) + 0.015F, fade * burst.alpha);
            // A slightly smaller, thicker halo at 15% of the main opacity.
            ring(out, m, burst.pos, burst.axis, radius * 0.97F, 0.16F * (1.0F - progress) + 0.025F,
                    fade * burst.alpha * 0.15F);
        }
        for (Gust gust : GUSTS) {
            float progress = Math.max(0.0F, Math.min(1.0F, (now - gust.at + partial) / 12.0F));
            int before = renderedQuads;
            for (int j = 0; j < 3; j++) {
                // Each of the three rings starts growing 0.1 later and sits 0.15 higher; j = 2 at
                // progress 0.5 has grow 0.45 and radius 1.71.
                float grow = (float) Math.max(0.0, Math.min(1.0, progress * 1.3 - j * 0.10));
                Vec3 center = gust.pos.m_82549_(gust.axis.m_82490_(0.15 * j + progress * 0.40));
                ring(out, m, center, gust.axis, 0.45F + grow * (2.1F + j * 0.35F),
                        0.025F + (1.0F - progress) * 0.02F,
                        (1.0F - progress) * (1.0F - progress) * (0.26F - j * 0.05F));
            }
            // ring increments the shared renderedQuads, so gust quads are counted by the
            // difference.
            windRenderedQuads += renderedQuads - before;
        }
        buffers.m_109912_(type);
        stack.m_85849_();
    }

    // Emits a torus around the given axis as quads.
    private static void ring(VertexConsumer out, Matrix4f m, Vec3 center, Vec3 axis,
            float radius, float thick, float alpha) {
        // Faded rings emit nothing and add no quads.
        if (alpha <= 0.002F) return;
        double ax = axis.f_82479_, ay = axis.f_82480_, az = axis.f_82481_;
        // u is horizontal and perpendicular to the axis; when the axis's horizontal length is
        // under 0.3, as with the straight-up slam and gust axes, u falls back to +x.
        double ux = -az, uy = 0.0, uz = ax;
        double ul = Math.sqrt(ux * ux + uz * uz);
        if (ul < 0.3) { ux = 1.0; uz = 0.0; ul = 1.0; }
        ux /= ul; uz /= ul;
        // v = axis × u completes the basis of the ring plane, normalized unless degenerate.
        double vx = ay * uz - az * uy, vy = az * ux - ax * uz, vz = ax * uy - ay * ux;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl > 1.0E-6) { vx /= vl; vy /= vl; vz /= vl; }
        for (int i = 0; i < SEGMENTS; i++) {
            for (int j = 0; j < SIDES; j++) {
                for (int k = 0; k < 4; k++) {
                    // k walks the corners (i,j), (i+1,j), (i+1,j+1), (i,j+1), so each quad spans
                    // one segment and one side.
                    double theta = ((i + (k == 1 || k == 2 ? 1 : 0))
                            * Math.PI * 2.0) / SEGMENTS;
                    double phi = ((j + (k >= 2 ? 1 : 0)) * Math.PI * 2.0) / SIDES;
                    double ca = Math.cos(theta), sa = Math.sin(theta);
                    // Tube cross-section: cos(phi) widens the circle within the ring plane and
                    // sin(phi) offsets along the axis, each by up to thick.
                    double ringRadius = radius + Math.cos(phi) * thick;
                    double offsetH = Math.sin(phi) * thick;
                    float x = (float) (center.f_82479_ + (ux * ca + vx * sa) * ringRadius + ax * offsetH);
                    float y = (float) (center.f_82480_ + (uy * ca + vy * sa) * ringRadius + ay * offsetH);
                    float z = (float) (center.f_82481_ + (uz * ca + vz * sa) * ringRadius + az * offsetH);
                    // Every quad gets the same pale blue colour; only alpha varies between rings.
                    out.m_252986_(m, x, y, z).m_85950_(0.77F, 0.90F, 1.0F, alpha).m_5752_();
                }
                renderedQuads++;
            }
        }
    }
}
