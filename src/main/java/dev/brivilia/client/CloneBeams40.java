/*
 * Drives client-side beam effects for SupermanClone27 entities. tick runs once per client tick: it
 * resets the per-clone envelopes when the level changes, ramps the beam and eye-glow values of
 * firing clones up and of the others down, spawns impact particles, and discards idle or unseen
 * envelopes. render interpolates those envelopes by the partial tick, re-traces each beam, and
 * emits eye beams, flares and impact sparks into HeatVisionRenderer's frost and solar buffers
 * before flushing them. frost separately draws a short jet for clones doing action 5. The public
 * static fields record values from the latest draw.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.clone27.client.CloneRenderer27;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CloneBeams40 {
    /**
     * Keyed by clone entity id. tick creates an entry only when a clone starts firing and is the
     * only place entries are removed; render skips clones that have no entry.
     */
    private static final Map<Integer, Envelope> ENVELOPES = new HashMap<>();
    /**
     * Held only for an identity comparison against the current client level; a change clears every
     * envelope so ids from the old level are not reused.
     */
    private static Object level;
    /**
     * beamFrames counts each clone drawn per render call; frostFrames counts each frost jet drawn.
     */
    public static long beamFrames, frostFrames;
    /**
     * Number of eye beams (two per clone) in the last render, set to 0 on its early exits.
     */
    public static int lastBeamCount;
    public static float lastIntensity, lastHalfWidth;
    public static boolean lastBlast, lastHit;
    public static Vec3 lastStart = Vec3.f_82478_, lastEnd = Vec3.f_82478_;

    private CloneBeams40() {}

    // Per-clone fade state for the beam and the eye glow
    static final class Envelope {
        /**
         * Each value stays in 0..1; the previous/current pairs let render interpolate by the
         * partial tick.
         */
        float previous, value, previousEye, eye;
        /**
         * Set only while firing, so a fading beam keeps the style of its last action.
         */
        boolean blast;
        /**
         * Game time of the last tick update, used by tick's cleanup.
         */
        long seen;
    }

    /**
     * The beam is shown while the clone is alive, its action is a laser action and the action age
     * is under 30 ticks, whatever that action's full duration.
     */
    public static boolean firing(SupermanClone27 clone) {
        int action = clone.action();
        return clone.m_6084_() && SupermanClone27.laser(action) && clone.actionAge(0F) < 30F;
    }

    /**
     * Actions 3 and 4 select the wider, longer-range blast style.
     */
    static boolean blast(int action) { return action == 3 || action == 4; }

    public static void tick(Minecraft mc) {
        if (level != mc.f_91073_) {
            ENVELOPES.clear();
            level = mc.f_91073_;
        }
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        for (SupermanClone27 clone : SupermanClone27.clientClones()) {
            if (clone.m_9236_() != mc.f_91073_ || clone.m_213877_()) continue;
            boolean active = firing(clone);
            Envelope envelope = ENVELOPES.get(clone.m_19879_());
            // Envelopes are created only for active clones, so clones that never fire get no
            // entry.
            if (envelope == null) {
                if (!active) continue;
                envelope = new Envelope();
                ENVELOPES.put(clone.m_19879_(), envelope);
            }
            if (active) envelope.blast = blast(clone.action());
            envelope.previous = envelope.value;
            // Active clones gain 0.22 per tick and reach 1 on the fifth tick (0.22, 0.44, 0.66,
            // 0.88, 1). Inactive ones lose 0.28 per tick, so from 1 they go 0.72, 0.44, 0.16, then
            // 0.
            envelope.value = Mth.m_14036_(envelope.value + (active ? 0.22F : -0.28F), 0F, 1F);
            envelope.previousEye = envelope.eye;
            // The eye glow rises 0.3 per tick (full after four ticks) but fades only 0.05 per tick
            // (twenty ticks), so it lingers after the beam is gone.
            envelope.eye = Mth.m_14036_(envelope.eye + (active ? 0.3F : -0.05F), 0F, 1F);
            envelope.seen = now;
            if (!active || envelope.value <= 0.2F) continue;
            // A partial tick of 1 traces from current-tick positions.
            Trace trace = trace(clone, 1F, envelope.blast);
            // Impact particles are spawned only on hits and only on even clone tick counts.
            if (!trace.hit || clone.f_19797_ % 2 != 0) continue;
            // Impact particles just in front of the hit point
            Vec3 direction = trace.dir, point = trace.end.m_82546_(direction.m_82490_(0.07D));
            RandomSource random = clone.m_217043_();
            for (int i = 0; i < 3; i++) {
                // Drifts back along the beam at 0.1, with horizontal jitter of ±0.08 and an upward
                // push of 0 to 0.11.
                Vec3 velocity = direction.m_82490_(-0.1D).m_82520_((random.m_188500_() - 0.5D) * 0.16D,
                        random.m_188500_() * 0.11D, (random.m_188500_() - 0.5D) * 0.16D);
                mc.f_91073_.m_7106_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                        velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
            }
            // Every sixth clone tick a second particle rises slowly from the same point.
            if (clone.f_19797_ % 6 == 0)
                mc.f_91073_.m_7106_(ParticleTypes.f_123762_, point.f_82479_, point.f_82480_, point.f_82481_,
                        0D, 0.025D, 0D);
        }
        // Removes envelopes not updated for more than 40 ticks, for example when the clone has
        // left clientClones or the level. Fully faded envelopes are also removed, but only once
        // the previous values are zero too, so render's interpolation has reached zero first.
        var iterator = ENVELOPES.entrySet().iterator();
        while (iterator.hasNext()) {
            Envelope envelope = iterator.next().getValue();
            if (now - envelope.seen > 40L || (envelope.value <= 0F && envelope.previous <= 0F
                    && envelope.eye <= 0F && envelope.previousEye <= 0F)) iterator.remove();
        }
    }

    /**
     * Linear interpolation followed by smoothstep easing; a raw value of 0.22 eases to 0.0484 ×
     * 2.56 ≈ 0.124, and 0.5 stays 0.5.
     */
    public static float intensity(SupermanClone27 clone, float partial) {
        Envelope envelope = ENVELOPES.get(clone.m_19879_());
        if (envelope == null) return 0F;
        float t = Mth.m_14179_(partial, envelope.previous, envelope.value);
        // Smoothstep easing
        return t * t * (3F - 2F * t);
    }

    /**
     * Linear interpolation only, with no easing, unlike intensity.
     */
    public static float eyeIntensity(SupermanClone27 clone, float partial) {
        Envelope envelope = ENVELOPES.get(clone.m_19879_());
        return envelope == null ? 0F : Mth.m_14179_(partial, envelope.previousEye, envelope.eye);
    }

    /**
     * eye is the origin, dir the unit aim, end the block hit, entity hit or maximum reach, and hit
     * tells whether anything was struck.
     */
    record Trace(Vec3 eye, Vec3 dir, Vec3 end, boolean hit) {}
    /**
     * Aims from the clone's eye at a live living target's eye. The clone's own look vector is used
     * when there is no such target or when the target is within 0.01 blocks (squared 1e-4), which
     * avoids normalising a near-zero vector.
     */
    static Vec3 aim(SupermanClone27 clone, float partial) {
        Vec3 eye = clone.m_20299_(partial);
        Entity entity = clone.m_9236_().m_6815_(clone.targetId());
        if (entity instanceof LivingEntity living && living.m_6084_()) {
            Vec3 to = living.m_20299_(partial).m_82546_(eye);
            if (to.m_82556_() > 1.0E-4D) return to.m_82541_();
        }
        return clone.m_20252_(partial);
    }

    /**
     * Blast beams reach 36 blocks and pass through entities; normal beams reach 32 and stop at the
     * nearest entity. The block clip uses collision shapes and ignores fluids.
     */
    static Trace trace(SupermanClone27 clone, float partial, boolean blast) {
        Vec3 eye = clone.m_20299_(partial), dir = aim(clone, partial);
        int range = blast ? 36 : 32;
        Level world = clone.m_9236_();
        BlockHitResult block = world.m_45547_(new ClipContext(eye, eye.m_82549_(dir.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, clone));
        Vec3 end = block.m_82450_();
        boolean hit = block.m_6662_() != HitResult.Type.MISS;
        // Non-blast beams stop at the nearest living entity in their path
        if (!blast) {
            // Searches a box around the segment grown by 1 block, clips the segment against each
            // candidate's bounding box grown by 0.15, and keeps the hit closest to the eye by
            // squared distance. The clone itself, dead entities and entities failing the m_6087_
            // and m_5833_ checks are excluded.
            double best = eye.m_82557_(end);
            for (LivingEntity living : world.m_6443_(LivingEntity.class,
                    new AABB(eye, end).m_82400_(1D), e -> e != clone && e.m_6084_()
                            && e.m_6087_() && !e.m_5833_())) {
                Optional<Vec3> clip = living.m_20191_().m_82400_(0.15D).m_82371_(eye, end);
                if (clip.isPresent() && eye.m_82557_(clip.get()) < best) {
                    end = clip.get();
                    best = eye.m_82557_(end);
                    hit = true;
                }
            }
        }
        return new Trace(eye, dir, end, hit);
    }

    /**
     * Returns the number of eye beams drawn. Nothing is drawn unless both buffers are available,
     * and the pose push is matched by the pop at the end.
     */
    public static int render(PoseStack pose, Camera camera, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || ENVELOPES.isEmpty()) return lastBeamCount = 0;
        VertexConsumer frost = HeatVisionRenderer.frostBuffer(mc), solar = HeatVisionRenderer.solarBuffer(mc);
        if (frost == null || solar == null) return lastBeamCount = 0;
        Vec3 cam = camera.m_90583_();
        // Rotating unit X and Y by the camera orientation gives screen-right and screen-up, so
        // flares and sparks face the camera.
        Vector3f rightAxis = new Vector3f(1F, 0F, 0F).rotate(camera.m_253121_());
        Vector3f upAxis = new Vector3f(0F, 1F, 0F).rotate(camera.m_253121_());
        Vec3 right = new Vec3(rightAxis.x, rightAxis.y, rightAxis.z), up = new Vec3(upAxis.x, upAxis.y, upAxis.z);
        // Animation time in seconds; wrapping the game time at 24000 ticks keeps the float small.
        float phase = (mc.f_91073_.m_46467_() % 24000L + partial) / 20F;
        pose.m_85836_();
        // Vertices are built relative to the camera position.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        int beams = 0;
        for (SupermanClone27 clone : SupermanClone27.clientClones()) {
            // Clones that are in another level, removed or fail the m_20145_ check are skipped.
            if (clone.m_9236_() != mc.f_91073_ || clone.m_213877_() || clone.m_20145_()) continue;
            Envelope envelope = ENVELOPES.get(clone.m_19879_());
            float strength = intensity(clone, partial);
            if (envelope == null || strength < 0.002F) continue;
            boolean blast = envelope.blast;
            Trace trace = trace(clone, partial, blast);
            Vec3 dir = trace.dir, end = trace.end;
            // Head yaw interpolated by the partial tick and converted from degrees to radians;
            // side is the horizontal unit vector (cos, 0, sin) of that yaw.
            float yaw = Mth.m_14189_(partial, clone.f_20886_, clone.f_20885_) * 0.017453292F;
            Vec3 side = new Vec3(Mth.m_14089_(yaw), 0D, Mth.m_14031_(yaw));
            VertexConsumer core = HeatVisionRenderer.frostBuffer(mc);
            for (int eye = 0; eye < 2; eye++) {
                // Eye 0 passes -1 and eye 1 passes +1 to eyePoint.
                Vec3 start = CloneRenderer27.eyePoint(clone, partial, eye == 0 ? -1 : 1);
                // Keep each eye's sideways offset at the far end, limited to a small spread
                double forward = Mth.m_14008_(start.m_82546_(trace.eye).m_82526_(side), -0.16D, 0.16D);
                // An eye offset by 0.06 along side shifts its end point by 0.06; an offset of 0.3
                // is clamped to 0.16.
                Vec3 endPoint = end.m_82549_(side.m_82490_(forward));
                // Blast beams take their wobble from BeamLook5; normal beams pulse by ±3.5% with a
                // per-eye phase shift.
                float pulse = blast ? BeamLook5.coreWobble(phase, eye)
                        : 1F + 0.035F * Mth.m_14031_(phase * 37F + eye * 1.7F);
                // Base width 0.128 for a blast and 0.08 otherwise, scaled by the pulse and then
                // passed through FirstPersonBeam23.profileSize.
                float width = (blast ? 0.128F : 0.08F) * pulse;
                width = FirstPersonBeam23.profileSize(width, blast, false, false);
                if (blast) BeamLook5.drawBlast(core, matrix, start, endPoint, cam, width, width,
                        strength, phase, eye, false);
                else BeamLook5.draw(core, matrix, start, endPoint, cam, width, width,
                        strength, phase, eye, false);
                // Each eye gets two flares pulled 0.006 back toward the clone: a roughly square
                // glow and a wide, thin streak.
                Vec3 flareOrigin = start.m_82546_(dir.m_82490_(0.006D));
                float flare = blast ? 1.35F : 1F;
                flare(core, matrix, flareOrigin, right, up, 0.25F * flare, 0.21F * flare,
                        strength * 0.92F);
                flare(core, matrix, flareOrigin, right, up, 0.48F * flare, 0.032F,
                        strength * 0.44F);
                lastStart = start;
                lastEnd = endPoint;
                // A width of 0.08 gives 0.08 × 2.87 = 0.2296; widths below 0.025 count as 0.025.
                lastHalfWidth = (float) (Math.max(0.025D, width) * 2.87D);
                beams++;
            }
            // Impact flares sit 0.06 before the hit point, pulse by ±7%, and are 2.2 times larger
            // for blasts.
            if (trace.hit) {
                VertexConsumer flare = HeatVisionRenderer.solarBuffer(mc);
                Vec3 point = end.m_82546_(dir.m_82490_(0.06D));
                float size = (1F + 0.07F * Mth.m_14031_(phase * 43F)) * (blast ? 2.2F : 1F);
                flare(flare, matrix, point, right, up, 0.42F * size, 0.42F * size, strength);
                flare(flare, matrix, point, right, up, 0.73F * size, 0.035F * size,
                        strength * 0.5F);
                // Sparks flying outward from the impact point
                for (int i = 0; i < 6; i++) {
                    // Each of the six sparks cycles progress from 0 to 1 about 5.3 times per
                    // second, offset from the others by 0.173. Each time a spark wraps, its angle
                    // advances by 0.61, so successive sparks fly in new directions.
                    float progress = (phase * 5.3F + i * 0.173F) % 1F;
                    float angle = i * 2.399F + (float) Math.floor(phase * 5.3F + i * 0.173F) * 0.61F;
                    Vec3 radial = right.m_82490_(Mth.m_14089_(angle)).m_82549_(up.m_82490_(Mth.m_14031_(angle)));
                    // A spark moves outward from 0.08 to 0.42 and 0.12 back along the beam, fading
                    // as (1 − progress) × 0.7.
                    Vec3 start = point.m_82549_(radial.m_82490_(0.08D + progress * 0.34D))
                            .m_82549_(dir.m_82490_(-progress * 0.12D));
                    Vec3 ember = start.m_82549_(radial.m_82490_(0.07D + progress * 0.10D));
                    glow(flare, matrix, start, ember, cam, 0.023F, 0.023F,
                            strength * (1F - progress) * 0.70F);
                }
            }
            lastIntensity = strength;
            lastBlast = blast;
            lastHit = trace.hit;
            beamFrames++;
        }
        // Both buffers and HeatGlow23 are flushed before the pose is popped.
        HeatVisionRenderer.finishSolar(mc);
        HeatVisionRenderer.finishFrost(mc);
        HeatGlow23.flush();
        pose.m_85849_();
        lastBeamCount = beams;
        return beams;
    }

    /**
     * For live clones doing action 5 and still within that action's duration, the buffer is
     * fetched and the pose pushed only at the first match. No pose is pushed when no clone
     * qualifies, and the method returns before pushing if the buffer is unavailable; open records
     * whether finish and pop are needed.
     */
    public static void frost(PoseStack pose, Camera camera, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        VertexConsumer buffer = null;
        Vec3 cam = camera.m_90583_();
        float time = (mc.f_91073_.m_46467_() % 24000L + partial) / 20F;
        boolean open = false;
        for (SupermanClone27 clone : SupermanClone27.clientClones()) {
            if (clone.m_9236_() != mc.f_91073_ || clone.m_213877_() || clone.m_20145_()
                    || !clone.m_6084_() || clone.action() != 5
                    || clone.actionAge(0F) >= SupermanClone27.duration(5)) continue;
            if (buffer == null) {
                buffer = HeatVisionRenderer.frostBuffer(mc);
                if (buffer == null) return;
                pose.m_85836_();
                pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
                open = true;
            }
            Vec3 look = clone.m_20252_(partial), eye = clone.m_20299_(partial);
            // The jet starts 0.3 ahead of and 0.13 below the eye. The block clip runs from that
            // start toward a target 8 blocks along the look vector from the eye.
            Vec3 start = eye.m_82549_(look.m_82490_(0.30D)).m_82520_(0D, -0.13D, 0D);
            Vec3 end = clone.m_9236_().m_45547_(new ClipContext(start, eye.m_82549_(look.m_82490_(8D)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, clone)).m_82450_();
            HeatVisionRenderer.frostJet(buffer, pose.m_85850_().m_252922_(), start, end,
                    cam, time, 1F);
            frostFrames++;
        }
        if (open) {
            HeatVisionRenderer.finishFrost(mc);
            pose.m_85849_();
        }
    }

    /**
     * Builds a four-vertex quad around center with half extents along right and up; every vertex
     * is red with the given alpha.
     */
    private static void flare(VertexConsumer buffer, Matrix4f matrix, Vec3 center, Vec3 right,
                              Vec3 up, float halfWidth, float halfHeight, float alpha) {
        Vec3 horizontal = right.m_82490_(halfWidth), vertical = up.m_82490_(halfHeight);
        vertex(buffer, matrix, center.m_82546_(horizontal).m_82549_(vertical), -1F, 0F, alpha);
        vertex(buffer, matrix, center.m_82546_(horizontal).m_82546_(vertical), -1F, 1F, alpha);
        vertex(buffer, matrix, center.m_82549_(horizontal).m_82546_(vertical), -2F, 1F, alpha);
        vertex(buffer, matrix, center.m_82549_(horizontal).m_82549_(vertical), -2F, 0F, alpha);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point,
                               float u, float v, float alpha) {
        buffer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(1F, 0F, 0F, alpha).m_7421_(u, v).m_5752_();
    }

    /**
     * Crosses the direction with world up, and falls back to the X axis when the direction is
     * nearly vertical (squared length below 1e-5).
     */
    private static Vec3 perpendicular(Vec3 dir) {
        Vec3 value = dir.m_82537_(new Vec3(0D, 1D, 0D));
        if (value.m_82556_() < 1.0E-5D) value = dir.m_82537_(new Vec3(1D, 0D, 0D));
        return value.m_82541_();
    }

    /**
     * Eases from near to far over the first 2 blocks, then stays at far; a distance of 1 gives the
     * midpoint.
     */
    private static float radiusAt(float near, float far, float distance) {
        float t = Mth.m_14036_(distance / 2F, 0F, 1F);
        t = t * t * (3F - 2F * t);
        return Mth.m_14179_(t, near, far);
    }

    /**
     * Draws a camera-facing ribbon in ceil(length / 1.5) segments, clamped to 2..20. A spark ember
     * of 0.07 to 0.17 blocks therefore uses 2 segments.
     */
    private static void glow(VertexConsumer buffer, Matrix4f matrix, Vec3 start, Vec3 end,
                             Vec3 camera, float nearRadius, float farRadius, float alpha) {
        Vec3 delta = end.m_82546_(start);
        float length = (float) delta.m_82553_();
        // Too short a segment is skipped because axis divides by length.
        if (length < 0.001F) return;
        Vec3 axis = delta.m_82490_(1F / length);
        // Face the ribbon towards the camera
        Vec3 normal = axis.m_82537_(camera.m_82546_(start.m_82549_(end).m_82490_(0.5D))).m_82541_();
        // Viewing straight along the axis makes the cross product vanish, so any perpendicular is
        // used instead.
        if (normal.m_82556_() < 0.01D) normal = perpendicular(axis);
        int parts = Math.min(20, Math.max(2, (int) Math.ceil(length / 1.5D)));
        for (int i = 0; i < parts; i++) {
            float a0 = length * i / parts, a1 = length * (i + 1) / parts;
            Vec3 s0 = start.m_82549_(axis.m_82490_(a0)), s1 = start.m_82549_(axis.m_82490_(a1));
            Vec3 e0 = normal.m_82490_(radiusAt(nearRadius, farRadius, a0));
            Vec3 e1 = normal.m_82490_(radiusAt(nearRadius, farRadius, a1));
            glowVertex(buffer, matrix, s0.m_82549_(e0), a0, 0F, alpha);
            glowVertex(buffer, matrix, s0.m_82546_(e0), a0, 1F, alpha);
            glowVertex(buffer, matrix, s1.m_82546_(e1), a1, 1F, alpha);
            glowVertex(buffer, matrix, s1.m_82549_(e1), a1, 0F, alpha);
        }
    }

    /**
     * Same vertex format as vertex; here u carries the distance along the ribbon.
     */
    private static void glowVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point,
                                   float u, float v, float alpha) {
        buffer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(1F, 0F, 0F, alpha).m_7421_(u, v).m_5752_();
    }
}
