/*
 * Turns each strike packet from the server into short-lived client effects and keeps the state
 * that later frames read. accept records a Flash, a Reaction for the target and a pose-freeze
 * deadline for the striker. It also starts bursts, sparks, rings, ground debris and camera shake
 * through Shazam42Fx, Shazam42Storm and Shazam42Camera. Renderers then call poseFrozen, apply and
 * drawGlow each frame, tick prunes old entries, and clear drops them. Flash and reaction timing
 * uses Shazam42Fx.time, while pose freezes use System.nanoTime deadlines.
 */
package dev.brivilia.shazam42.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.shazam42.Shazam42;
import dev.brivilia.shazam42.Shazam42Net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Клиентские эффекты удара: вспышка в точке, кольца, обломки, тряска камеры,
 * короткая заморозка позы и отклик тела цели.
 */
public final class Shazam42Impact {
    /**
     * Colour of the middle glow layer in drawGlow.
     */
    static final float[] HALO = {0.62f, 0.78f, 1.0f};

    /** Вспышка в точке. */
    static final class Flash {
        Vec3 at;
        /**
         * Start on the Shazam42Fx.time clock; drawGlow fades the flash over 2 + k units of it.
         */
        double start;
        float k;
        long seed;
    }

    /** Отклик цели на удар: окно реакции и короткая заморозка позиции. */
    static final class Reaction {
        /**
         * Start on the same clock as Flash.start.
         */
        double start;
        float k;
        /**
         * Normalised strike direction; only its horizontal part tilts the body.
         */
        Vec3 dir;
        /**
         * A System.nanoTime deadline equal to the striker's freeze.
         */
        long freezeUntil;
        /**
         * The target's position when the packet arrived, or null if the id resolved to no entity,
         * which turns the hold off.
         */
        Vec3 frozenAt;
    }

    private static final List<Flash> FLASHES = new ArrayList<>();
    /**
     * Entity id of the striker to the nanoTime when its pose freeze ends.
     */
    private static final Map<Integer, Long> POSE_FREEZE = new HashMap<>();
    /**
     * Entity id of the target to its latest Reaction; a new hit replaces the old one.
     */
    private static final Map<Integer, Reaction> REACTIONS = new HashMap<>();
    /**
     * Raised to the larger of its value and the new punch on the local player's own strikes; only
     * clear resets it here.
     */
    static float fovPunch;
    public static int received;
    public static int flashFrames;
    public static int reactionFrames;
    public static int frozenPoses;
    public static float lastStrength;
    public static int liftShakesSkipped;

    private Shazam42Impact() {}

    /**
     * Drops flashes, freezes, reactions and the FOV punch; bursts and rings held in other classes
     * are kept.
     */
    static void clear() {
        FLASHES.clear();
        POSE_FREEZE.clear();
        REACTIONS.clear();
        fovPunch = 0f;
    }

    /** Приём пакета удара от сервера. */
    static void accept(Shazam42Net.Fx fx) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets arriving with no level are dropped before they are counted.
        if (mc.f_91073_ == null) return;
        received++;
        float k = Mth.m_14036_(fx.power(), 0f, 1f);
        lastStrength = k;
        double now = Shazam42Fx.time(0f);
        Vec3 at = new Vec3(fx.x(), fx.y(), fx.z());
        Vec3 dir = new Vec3(fx.x2(), fx.y2(), fx.z2());
        // A near-zero direction falls back to +Z instead of normalising a zero vector.
        dir = dir.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();

        // короткая заморозка позы бьющего и отклик цели
        long nanos = System.nanoTime();
        // The freeze is 35 ms plus 75 ms times k: k = 0.5 gives 72.5 ms.
        long freeze = (long) ((0.035 + 0.075 * k) * 1.0e9);
        POSE_FREEZE.put(fx.a(), nanos + freeze);
        // A negative target id means no target; an id that resolves to no entity still gets a
        // Reaction, only without a hold position.
        if (fx.b() >= 0) {
            Entity e = mc.f_91073_.m_6815_(fx.b());
            Reaction r = new Reaction();
            r.start = now;
            r.k = k;
            r.dir = dir;
            r.freezeUntil = nanos + freeze;
            r.frozenAt = e == null ? null : e.m_20318_(mc.m_91296_());
            REACTIONS.put(fx.b(), r);
        }

        // вспышка и искры в точке удара
        Flash f = new Flash();
        f.at = at;
        f.start = now;
        f.k = k;
        f.seed = fx.seed();
        FLASHES.add(f);
        // extra below 1 adds a directional burst with power 0.25 to 0.9, slowed from k 0.75 up;
        // its seed is offset from the flash seed.
        if (fx.extra() < 1f) {
            Shazam42Fx.BurstFx b = new Shazam42Fx.BurstFx();
            b.at = at;
            b.dir = dir;
            b.start = now;
            b.power = 0.25f + 0.65f * k;
            b.seed = fx.seed() + 77L;
            b.slow = k >= 0.75f;
            Shazam42Fx.BURSTS.add(b);
        }
        // k = 0.5 gives 21 sparks.
        Shazam42Fx.sparks(at, 6 + Math.round(30f * k), 0.35f + 0.8f * k);
        Shazam42Storm.ring(at, now, 1f + 3.2f * k, 5f + 4f * k,
                Shazam42Fx.PALE, false, 0.18f + 0.4f * k);

        // Ground height is looked up from half a block above the hit; a hit within 1.8 blocks of
        // it with k at least 0.3 adds dust and debris.
        double g = Shazam42Fx.groundY(at.m_82520_(0, 0.5, 0));
        if (at.f_82480_ - g < 1.8 && k >= 0.3f) {
            // удар у земли: пыльное кольцо и обломки
            Vec3 ground = new Vec3(at.f_82479_, g + 0.05, at.f_82481_);
            // The dust ring is lifted 0.05 above the ground height.
            Shazam42Storm.ring(ground, now, 1.4f + 3.6f * k, 10f + 6f * k,
                    Shazam42Storm.DUST, true, 0.45f + 0.6f * k);
            debris(mc, ground, k);
        }

        Shazam42Fx.flashNear(at, 0.04f + 0.16f * k);

        // тряска камеры у бьющего (кроме режима подъёма) и у цели
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == fx.a()) {
            Shazam42.St st = Shazam42.state(mc.f_91074_);
            // While the local striker is lifting, shake and FOV punch are skipped and only
            // counted.
            if (st != null && st.lifting) {
                liftShakesSkipped++;
            } else {
                Shazam42Camera.shake(0.15f + 0.65f * k, at);
                // Max keeps a weaker follow-up hit from cutting a stronger punch short.
                fovPunch = Math.max(fovPunch, 0.02f + 0.06f * k);
            }
        } else if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == fx.b()) {
            // A struck local player gets a stronger base shake, 0.25 instead of 0.15, that grows
            // less with k.
            Shazam42Camera.shake(0.25f + 0.55f * k, at);
        }
    }

    /** Частицы блока под точкой удара; сами блоки не меняются. */
    static void debris(Minecraft mc, Vec3 at, float k) {
        // The block 0.2 below the point, i.e. under the dust ring's height.
        BlockPos pos = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.2, at.f_82481_);
        BlockState state = mc.f_91073_.m_8055_(pos);
        // This state check returns early and spawns no particles.
        if (state.m_60795_()) return;
        RandomSource r = mc.f_91073_.f_46441_;
        // 4 to 22 particles; k = 0.5 gives 13.
        int n = 4 + Math.round(18f * k);
        for (int i = 0; i < n; i++) {
            // Each particle starts on a 0.4-radius circle and flies outward at the same angle,
            // rising at 0.18 plus up to 0.35k.
            double a = r.m_188500_() * Math.PI * 2.0;
            double sp = 0.12 + 0.3 * k * r.m_188500_();
            mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    at.f_82479_ + Math.cos(a) * 0.4, at.f_82480_ + 0.1, at.f_82481_ + Math.sin(a) * 0.4,
                    Math.cos(a) * sp, 0.18 + 0.35 * k * r.m_188500_(), Math.sin(a) * sp);
        }
    }

    /** Заморожена ли сейчас поза сущности; истёкшая запись удаляется. */
    static boolean poseFrozen(int id) {
        Long until = POSE_FREEZE.get(id);
        if (until == null) return false;
        // Expired entries are removed as they are read rather than left for tick; each true result
        // increments frozenPoses.
        if (System.nanoTime() >= until) {
            POSE_FREEZE.remove(id);
            return false;
        }
        frozenPoses++;
        return true;
    }

    static void tick() {
        double now = Shazam42Fx.time(0f);
        // Flashes are kept 8 units and reactions 10, beyond drawGlow's 3 and apply's 9, and freeze
        // deadlines are kept one second past expiry.
        FLASHES.removeIf(f -> now - f.start > 8.0);
        REACTIONS.values().removeIf(r -> now - r.start > 10.0);
        long nanos = System.nanoTime();
        POSE_FREEZE.values().removeIf(u -> nanos > u + 1_000_000_000L);
    }

    /**
     * Отклик тела цели: на время заморозки удерживает её на месте, затем
     * наклоняет по направлению удара и слегка закручивает вокруг середины тела.
     */
    static boolean apply(LivingEntity e, PoseStack poseStack, float partial) {
        Reaction r = REACTIONS.get(e.m_19879_());
        if (r == null) return false;
        double t = Shazam42Fx.time(partial) - r.start;
        // Outside 0..9 the pose is left alone and false is returned.
        if (t < 0 || t > 9.0) return false;
        // The hold applies only while the deadline is ahead and a start position was captured; the
        // offset moves the rendered body back to where it was hit.
        boolean frozen = System.nanoTime() < r.freezeUntil && r.frozenAt != null;
        Vec3 hold = frozen ? r.frozenAt.m_82546_(e.m_20318_(partial)) : Vec3.f_82478_;
        // огибающая: быстрый подъём полусинусом, затем линейный спад
        double u = Mth.m_14008_(t / 6.0, 0, 1);
        double env = Math.sin(Math.min(1.0, u * 2.2) * Math.PI * 0.5) * (1.0 - u);
        // Degrees are converted to radians: at k = 1 tilt peaks at 34° and twist at 22°, scaled by
        // env; even ids twist one way and odd ids the other.
        float tilt = (float) ((8.0 + 26.0 * r.k) * env) * 0.017453292f;
        float twist = (float) ((6.0 + 16.0 * r.k) * env * ((e.m_19879_() & 1) == 0 ? 1.0 : -1.0)) * 0.017453292f;
        Vec3 flat = new Vec3(r.dir.f_82479_, 0, r.dir.f_82481_);
        double mid = e.m_20206_() * 0.5;
        // Returning true means a pose was pushed onto the stack; returning false leaves the stack
        // untouched.
        poseStack.m_85836_();
        poseStack.m_85837_(hold.f_82479_, hold.f_82480_, hold.f_82481_);
        // A strike with no horizontal part skips the lean but keeps the hold.
        if (flat.m_82556_() > 1.0e-4 && tilt != 0f) {
            flat = flat.m_82541_();
            poseStack.m_85837_(0, mid, 0);
            // The axis (z, 0, -x) is horizontal and at right angles to the strike, so the body
            // leans along the hit, pivoting at mid-height.
            poseStack.m_252781_(new Quaternionf().rotationAxis(tilt, (float) flat.f_82481_, 0f, -(float) flat.f_82479_)
                    .rotateY(twist));
            poseStack.m_85837_(0, -mid, 0);
        }
        reactionFrames++;
        return true;
    }

    /** Свечение вспышек удара: три слоя, гаснущие за время жизни вспышки. */
    static void drawGlow(VertexConsumer vertexConsumer, Matrix4f matrix, Bolt42.View view, double now) {
        // Expired flashes are only skipped here; tick removes them.
        Iterator<Flash> it = FLASHES.iterator();
        while (it.hasNext()) {
            Flash f = it.next();
            double t = now - f.start;
            // Life grows from 2 at k = 0 to 3 at k = 1, and a falls linearly from 1 to 0 over it.
            double life = 2.0 + 1.0 * f.k;
            if (t < 0 || t > life) continue;
            float a = (float) (1.0 - t / life);
            float grow = 1f + 0.6f * (1f - a); // ядро расширяется по мере угасания
            // Three layers: a white core, the HALO middle and Bolt42.OUTER, with radii of 0.15 to
            // 0.5, 0.4 to 1.3 and 0.7 to 2.0 by k, and alphas of 0.9, 0.4 and 0.12 times a.
            Bolt42.glow(vertexConsumer, matrix, view, f.at.f_82479_, f.at.f_82480_, f.at.f_82481_,
                    (0.15f + 0.35f * f.k) * grow, Shazam42Fx.WHITE, 0.9f * a);
            Bolt42.glow(vertexConsumer, matrix, view, f.at.f_82479_, f.at.f_82480_, f.at.f_82481_,
                    (0.4f + 0.9f * f.k) * grow, HALO, 0.4f * a);
            Bolt42.glow(vertexConsumer, matrix, view, f.at.f_82479_, f.at.f_82480_, f.at.f_82481_,
                    (0.7f + 1.3f * f.k) * grow, Bolt42.OUTER, 0.12f * a);
            // Counts each flash drawn, so one frame can add several.
            flashFrames++;
        }
    }

}
