/*
 * Drives the client-side sounds and visuals for SupermanClone27 entities. On each client tick end
 * it resets every cache when the level object changes and advances CloneBeams40. It also updates
 * per-clone flight-trail (Flow) and solar-aura state keyed by entity id, then expires stale
 * entries, waves and bursts by level time. At the AFTER_PARTICLES render stage a Frame per visible
 * clone fires one-shot timed events (clap waves, punch and jab FX, combo hits with sounds and
 * dust), then beams, frost, rings, sparkles and fist glows are drawn, and trails last. Render
 * draws nothing until a tick has recorded the current level in `level`. The public counters and
 * last* fields record what was fired or drawn.
 */
package dev.brivilia.clone27.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.client.CloneBeams40;
import dev.brivilia.client.FlightVfxRenderer;
import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.combo24.Combo24Math;
import dev.brivilia.punch24.ClonePunch40;
import dev.brivilia.punch24.Punch24Fx;
import dev.brivilia.punch24.Punch24Net;
import dev.brivilia.solar26.SolarAura;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Clone'lar için client tarafı efektler: uçuş izleri, lazer ve frost ışınları,
 * alkış dalgası, kombo halkaları, yumruk parıltısı ve solar sparkle.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class CloneFx27 {

    /**
     * COMBO_HIT is played by comboHit for every combo beat except the final one, which plays
     * COMBO_SLAM instead.
     */
    private static final SoundEvent COMBO_HIT = SoundEvent.m_262824_(
            new ResourceLocation("brivilia", "punch_sonic24"));
    private static final SoundEvent COMBO_SLAM = SoundEvent.m_262824_(
            new ResourceLocation("brivilia", "hero_landing20"));
    /**
     * Action ages in ticks during combo action 10 at which a swing sound plays. Tick 24 also
     * spawns an upward gust burst, and ticks 101 and later are louder and lower. Their Frame bits
     * follow the HIT_TICKS bits, so both arrays together must fit in the 32 bits of Frame.events.
     */
    private static final int[] COMBO_MOTION = {24, 58, 84, 89, 101, 107};

    /**
     * Keyed weakly by clone, so the Frame of a clone nobody else references can be collected; it
     * is also emptied on level change.
     */
    private static final Map<SupermanClone27, Frame> FRAMES = new WeakHashMap<>();
    /**
     * Keyed by entity id. An entry is created only once a clone is flying and is removed 40 ticks
     * after its last update.
     */
    private static final Map<Integer, Flow> FLOWS = new HashMap<>();
    /**
     * Per clone id: [0] is the current aura level in 0..1, [1] the previous tick's level for
     * interpolation, [2] the level time of the last update stored as a float.
     */
    private static final Map<Integer, float[]> AURA = new HashMap<>();
    /**
     * Capped at 24 entries by addWave; BURSTS is capped at 32 by addBurst, and both drop the
     * oldest entry first.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Only compared by reference, to notice when the client level object is replaced or becomes
     * null.
     */
    private static Object level;
    /**
     * Counters that only ever grow; clear() does not reset them.
     */
    public static long renderedFrames, laserFrames, coldFrames, clapFrames, punchFrames, jabFrames,
            comboFrames, trailFrames, sparkleFrames;
    /**
     * clear() resets activeCloneCount and lastLaserCount but leaves lastAction untouched.
     */
    public static int lastAction = -1, activeCloneCount, lastLaserCount;
    public static float lastAge, lastTrailStrength;
    public static Vec3 lastClapOrigin = Vec3.f_82478_, lastPunchAt = Vec3.f_82478_;

    private CloneFx27() {
    }

    /**
     * Counts clap waves and ring bursts together.
     */
    public static int activeWaves() {
        return WAVES.size() + BURSTS.size();
    }

    /**
     * Drops all per-clone and per-effect state but leaves the statistics fields alone.
     */
    public static void clear() {
        FRAMES.clear();
        FLOWS.clear();
        AURA.clear();
        WAVES.clear();
        BURSTS.clear();
        activeCloneCount = 0;
        lastLaserCount = 0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so the state advances once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Checked before the null test, so leaving a level also clears everything and stores null.
        // render() then refuses to draw until a tick sees the new level.
        if (level != mc.f_91073_) {
            clear();
            level = mc.f_91073_;
        }
        // With no level, or while m_91104_ returns true, no per-clone state advances and existing
        // effects simply hold still.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        CloneBeams40.tick(mc);
        long now = mc.f_91073_.m_46467_();
        for (SupermanClone27 c : SupermanClone27.clientClones()) {
            // Skipped clones get no refresh, so their Flow and aura entries age out through the
            // 40-tick removal below.
            if (c.m_9236_() != mc.f_91073_ || c.m_213877_()) {
                continue;
            }
            flow(c, now);
            aura(c, now);
        }
        // flow() refreshes `seen` on every tick even for a grounded clone, so an entry survives
        // until the clone stops appearing in clientClones. Waves expire after 12 ticks and bursts
        // after their own life. The `now < at - 1` test drops entries stamped more than a tick in
        // the future, which happens when level time moves backwards.
        FLOWS.values().removeIf(f -> now - f.seen > 40);
        AURA.values().removeIf(a -> now - (long) a[2] > 40);
        WAVES.removeIf(w -> now - w.at >= 12 || now < w.at - 1);
        BURSTS.removeIf(b -> now - b.at >= b.life || now < b.at - 1);
    }

    /**
     * Turns raw movement into a smoothed speed, heading and trail strength, keeping the previous
     * strength and heading so trails() can interpolate between ticks.
     */
    private static void flow(SupermanClone27 c, long now) {
        Flow f = FLOWS.get(c.m_19879_());
        // Counts as flying only while alive (m_6084_), flying() is true and m_20096_ is false.
        boolean flying = c.m_6084_() && c.flying() && !c.m_20096_();
        if (f == null) {
            if (!flying) {
                return;
            }
            f = new Flow();
            FLOWS.put(c.m_19879_(), f);
        }
        f.seen = now;
        f.oldStrength = f.strength;
        f.oldDirection = f.direction;
        Vec3 pos = c.m_20182_();
        // The first update after an entry is created sees zero displacement.
        Vec3 delta = f.position == null ? Vec3.f_82478_ : pos.m_82546_(f.position);
        f.position = pos;
        // A squared step above 16, more than 4 blocks, is treated as a teleport and zeroes the
        // trail, the same as not flying.
        if (delta.m_82556_() <= 16 && flying) {
            Vec3 v = c.m_20184_();
            // Uses whichever is longer, the m_20184_ velocity or the actual displacement since the
            // last tick.
            if (delta.m_82556_() > v.m_82556_()) {
                v = delta;
            }
            // Speed is capped at 3, and the smoothed speed moves 30% of the way to it each tick;
            // from 0 with a steady 1.0 it reads 0.3, then 0.51.
            double speed = Math.min(3, v.m_82553_());
            f.speed += (speed - f.speed) * 0.3;
            if (speed > 0.025) {
                // The heading is turned 48% toward the new direction. If the blend nearly cancels,
                // as with opposite vectors, it snaps straight to the new direction.
                Vec3 d = f.direction.m_165921_(v.m_82541_(), 0.48);
                f.direction = d.m_82556_() < 0.01 ? v.m_82541_() : d.m_82541_();
            }
            boolean moving = speed > 0.1;
            // Maps the smoothed speed from 0.18..0.98 onto 0..1 before CloneAnimator37.smooth; a
            // speed of 0.58 gives an input of 0.5.
            float s = CloneAnimator37.smooth((float) ((f.speed - 0.18) / 0.8));
            // Full strength needs action 13 or a smoothed speed above 0.95. Otherwise a moving
            // clone's target is only a tenth, and a clone moving at 0.1 or less targets 0.
            boolean boosted = c.action() == 13 || f.speed > 0.95;
            float target = moving ? s * (boosted ? 1 : 0.1F) : 0;
            // Strength rises 30% per tick toward its target but falls 48% per tick, so trails fade
            // faster than they build.
            f.strength += (target - f.strength) * (target > f.strength ? 0.3F : 0.48F);
            // Snapping near-zero strength to exactly 0 lets trails() skip the clone.
            if (f.strength < 0.003F) {
                f.strength = 0;
            }
        } else {
            // Zeroing oldStrength too stops the trail from fading in from a stale value after a
            // teleport or landing.
            f.strength = 0;
            f.oldStrength = 0;
            f.speed = 0;
        }
    }

    /**
     * Advances the aura level once per tick. An entry is created only when the clone starts
     * absorbing, and afterwards it is stepped whether or not absorption continues.
     */
    private static void aura(SupermanClone27 c, long now) {
        float[] a = AURA.get(c.m_19879_());
        boolean absorbing = c.m_6084_() && c.absorbing();
        if (a == null) {
            if (!absorbing) {
                return;
            }
            a = new float[3];
            AURA.put(c.m_19879_(), a);
        }
        a[1] = a[0];
        // SolarAura chooses a mode from alive, absorbing, the Y coordinate (m_20186_) and the
        // current level; the stepped result is clamped to 0..1.
        int mode = SolarAura.mode(c.m_6084_(), absorbing, c.m_20186_(), a[0]);
        a[0] = Mth.m_14036_(SolarAura.step(a[0], mode), 0, 1);
        a[2] = now;
    }

    /**
     * Interpolates between the previous and current tick levels by partial, then eases the result;
     * it returns 0 for clones without an entry.
     */
    public static float aura(SupermanClone27 c, float partial) {
        float[] a = AURA.get(c.m_19879_());
        return a == null ? 0 : SolarAura.ease(Mth.m_14179_(partial, a[1], a[0]));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A level mismatch means the tick handler has not yet cleared the old level's state, so
        // nothing is drawn for this frame.
        if (mc.f_91073_ == null || level != mc.f_91073_) {
            return;
        }
        Camera camera = event.getCamera();
        float partial = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        Vec3 cam = camera.m_90583_();
        // Fractional time in ticks, so timed effects move smoothly between ticks.
        double now = (double) mc.f_91073_.m_46467_() + partial;
        int visible = 0;
        for (SupermanClone27 c : SupermanClone27.clientClones()) {
            // Clones farther than 160 blocks from the camera are neither counted nor given events.
            if (c.m_9236_() != mc.f_91073_ || c.m_213877_() || !c.m_6084_()
                    || c.m_20182_().m_82554_(cam) > 160) {
                continue;
            }
            visible++;
            int action = c.action();
            double age = c.actionAge(partial);
            // A non-finite or negative age skips the clone before its Frame is touched, so its
            // fired-beat bits survive.
            if (!Double.isFinite(age) || age < 0) {
                continue;
            }
            Frame frame = FRAMES.computeIfAbsent(c, k -> new Frame());
            frame.update(action, age, now);
            lastAction = action;
            lastAge = (float) age;
            renderedFrames++;
            // Timed events fire from the render pass. Frame bits keep each beat to one firing per
            // action run however many frames land in its window.
            events(mc.f_91073_, c, frame, action, age, partial);
        }
        activeCloneCount = visible;
        lastLaserCount = CloneBeams40.render(pose, camera, partial);
        if (lastLaserCount > 0) {
            laserFrames++;
        }
        CloneBeams40.frost(pose, camera, partial);

        // This check spans every client clone; the drawing loop further down filters by level and
        // m_20145_.
        boolean glows = false;
        for (SupermanClone27 c : SupermanClone27.clientClones()) {
            CloneAnimator37.Rig rig = CloneAnimator37.current(c);
            if (rig != null && rig.punch().isActive()) {
                glows = true;
                break;
            }
        }
        // True whenever any aura entry exists, even at level 0; sparkle() is further gated per
        // clone by a level above 0.01.
        boolean sparkles = !AURA.isEmpty();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Waves, bursts, sparkles and fist glows all share one vertex consumer of this render type
        // and are flushed together at the end.
        if (!WAVES.isEmpty() || !BURSTS.isEmpty() || glows || sparkles) {
            pose.m_85836_();
            // Shifting by the negative camera position lets every vertex below be written in
            // absolute world coordinates.
            pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            Matrix4f m = pose.m_85850_().m_252922_();
            RenderType type = RenderType.m_110502_();
            VertexConsumer out = buffers.m_6299_(type);
            for (Wave w : WAVES) {
                clapWave(out, m, w, now);
            }
            for (Burst b : BURSTS) {
                burst(out, m, b, now);
            }
            if (sparkles) {
                // The two camera axis vectors give star() its screen-facing diamond.
                Vector3f l3 = camera.m_252775_();
                Vector3f u3 = camera.m_253028_();
                for (SupermanClone27 c : SupermanClone27.clientClones()) {
                    float a = aura(c, partial);
                    if (a > 0.01F && c.m_9236_() == mc.f_91073_ && !c.m_20145_()) {
                        sparkle(out, m, c, partial, a, now, l3, u3);
                    }
                }
            }
            // Popped before the glow loop, so the view matrix read below no longer carries the
            // camera translation.
            pose.m_85849_();
            if (glows) {
                // Yumruk parıltısı kamera ötelemesi uygulanmamış view matrisiyle,
                // kamera konumu ayrıca verilerek çizilir.
                Matrix4f view = event.getPoseStack().m_85850_().m_252922_();
                Vector3f l3 = camera.m_252775_();
                Vector3f u3 = camera.m_253028_();
                for (SupermanClone27 c : SupermanClone27.clientClones()) {
                    CloneAnimator37.Rig rig = CloneAnimator37.current(c);
                    if (rig == null || c.m_9236_() != mc.f_91073_ || c.m_20145_()) {
                        continue;
                    }
                    ClonePunch40 punch = rig.punch();
                    if (!punch.isActive()) {
                        continue;
                    }
                    // glowSide 0 selects the right hand.
                    boolean right = punch.glowSide() == 0;
                    Vec3 fist = CloneRenderer27.handPoint(c, partial, right);
                    // The fist position and the level time are written back onto the ClonePunch40
                    // each frame the glow is drawn.
                    punch.fistX = fist.f_82479_;
                    punch.fistY = fist.f_82480_;
                    punch.fistZ = fist.f_82481_;
                    punch.fistTick = mc.f_91073_.m_46467_();
                    punch.renderGlow(out, view, cam, fist,
                            l3.x(), l3.y(), l3.z(), u3.x(), u3.y(), u3.z());
                }
            }
            // A single flush for the whole batch of this render type.
            buffers.m_109912_(type);
        }
        // Trails use another render type and manage their own pose push.
        trails(event, mc, partial);
    }

    /**
     * Here `a` is the action id and `t` its age in ticks. Each beat fires once per action run, in
     * a 3-tick window starting at its tick.
     */
    private static void events(ClientLevel lvl, SupermanClone27 c, Frame f, int a, double t, float partial) {
        LivingEntity target = target(c);
        // Clap (action 8) at tick 12: a wave starts midway between the two hands and travels along
        // the clone's yaw direction.
        if (a == 8 && f.beat(1, t, 12)) {
            Vec3 right = CloneRenderer27.handPoint(c, partial, true);
            Vec3 left = CloneRenderer27.handPoint(c, partial, false);
            Vec3 origin = right.m_82549_(left).m_82490_(0.5);
            addWave(new Wave(origin, Combo24Math.forward(c.m_146908_()), lvl.m_46467_()));
            lastClapOrigin = origin;
            clapFrames++;
        }
        // Action 7 at tick 40 needs a live target within 6 blocks (squared distance 36). The FX
        // sits at 55% of the target's height and points from the clone's eye (m_146892_) to there,
        // with power from the rig or 1 if there is none.
        if (a == 7 && f.beat(1, t, 40) && target != null && c.m_20280_(target) <= 36) {
            Vec3 at = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
            Vec3 dir = at.m_82546_(c.m_146892_()).m_82541_();
            CloneAnimator37.Rig rig = CloneAnimator37.current(c);
            float power = rig != null ? rig.punch().power() : 1F;
            Punch24Fx.accept(new Punch24Net.State(c.m_19879_(), c.m_20148_(), 3, 0,
                    power, at.f_82479_, at.f_82480_, at.f_82481_,
                    (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_));
            lastPunchAt = at;
            punchFrames++;
        }
        // Jab (action 18) at tick 6 starts at the right hand along m_20154_. A target closer than
        // about 3.46 blocks (squared 12) for which m_142582_ holds retargets it onto the target
        // and sets flags to 10.
        if (a == 18 && f.beat(1, t, 6)) {
            Vec3 dir = c.m_20154_();
            Vec3 at = CloneRenderer27.handPoint(c, partial, true);
            int flags = 0;
            if (target != null && c.m_20280_(target) < 12.0 && c.m_142582_(target)) {
                at = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
                dir = at.m_82546_(c.m_146892_()).m_82541_();
                flags = 10;
            }
            Punch24Fx.accept(new Punch24Net.State(c.m_19879_(), c.m_20148_(), 5, flags,
                    0F, at.f_82479_, at.f_82480_, at.f_82481_,
                    (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_));
            jabFrames++;
        }
        // Combo (action 10). The bit doubles for each HIT_TICKS entry and keeps doubling through
        // COMBO_MOTION, so every beat owns a distinct bit; with four hit ticks the motion bits
        // start at 16.
        if (a == 10) {
            int bit = 1;
            for (int i = 0; i < Combo24Math.HIT_TICKS.length; i++, bit <<= 1) {
                if (f.beat(bit, t, Combo24Math.HIT_TICKS[i])) {
                    comboHit(lvl, c, target, i);
                }
            }
            for (int k = 0; k < COMBO_MOTION.length; k++, bit <<= 1) {
                if (f.beat(bit, t, COMBO_MOTION[k])) {
                    int tick = COMBO_MOTION[k];
                    // The tick-24 swing sounds at the clone; the other swings sound at the target
                    // when there is one.
                    Vec3 at = tick == 24 || target == null ? c.m_20182_() : target.m_20182_();
                    lvl.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12317_,
                            SoundSource.HOSTILE, tick >= 101 ? 0.6F : 0.35F, tick >= 101 ? 0.7F : 0.85F, false);
                    if (tick == 24) {
                        addBurst(new Burst(c.m_20182_().m_82520_(0, 0.2, 0), new Vec3(0, 1, 0),
                                lvl.m_46467_(), 12, 0, 0, 0, true));
                    }
                }
            }
        }
    }

    /**
     * Plays one combo hit: the final beat (Combo24Math.finalBeat) becomes a ground slam with an
     * extra wide ring, a second sound and block dust, and earlier beats give a single small ring.
     */
    private static void comboHit(ClientLevel lvl, SupermanClone27 c, LivingEntity target, int beat) {
        boolean slam = Combo24Math.finalBeat(beat);
        // Without a target the impact point is 1.5 blocks ahead of the clone along its yaw.
        Vec3 victim = target != null ? target.m_20182_()
                : c.m_20182_().m_82549_(Combo24Math.forward(c.m_146908_()).m_82490_(1.5));
        double impactY = victim.f_82480_;
        // A slam ring lies just above the victim's feet; other hits sit 1 block up.
        Vec3 pos = slam ? new Vec3(victim.f_82479_, impactY + 0.12, victim.f_82481_)
                : victim.m_82520_(0, 1, 0);
        double yaw = Math.toRadians(c.m_146908_());
        // Slam rings lie flat (vertical axis). The first beat is tilted slightly off vertical, and
        // later beats face along the clone's yaw as (-sin, 0.05, cos).
        Vec3 axis = slam ? new Vec3(0, 1, 0)
                : (beat == 0 ? new Vec3(0, 0.8, 0.2).m_82541_()
                : new Vec3(-Math.sin(yaw), 0.05, Math.cos(yaw)).m_82541_());
        long now = lvl.m_46467_();
        // Slams last 18 ticks and grow to radius 6; normal hits last 10 ticks and grow to 1.75.
        addBurst(new Burst(pos, axis, now, slam ? 18 : 10, slam ? 6 : 1.75F,
                slam ? 0.12F : 0.07F, 0.68F, false));
        lvl.m_7785_(pos.f_82479_, pos.f_82480_, pos.f_82481_,
                slam ? COMBO_SLAM : COMBO_HIT, SoundSource.HOSTILE,
                slam ? 1 : 0.6F, slam ? 0.84F : 1.05F + beat * 0.045F, false);
        comboFrames++;
        if (!slam) {
            return;
        }
        // The slam adds a broad, faint shock ring at the same position with radius 11 that lasts
        // 26 ticks.
        addBurst(new Burst(new Vec3(pos.f_82479_, impactY + 0.05, pos.f_82481_),
                axis, now, 26, 11, 0.06F, 0.32F, false));
        lvl.m_7785_(pos.f_82479_, pos.f_82480_, pos.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 0.55F, 0.72F, false);
        // Samples the block just below the impact height. If m_60795_ reports true for it, no dust
        // spawns.
        BlockState ground = lvl.m_8055_(BlockPos.m_274561_(pos.f_82479_, impactY - 0.05, pos.f_82481_));
        if (ground.m_60795_()) {
            return;
        }
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, ground);
        // Each of the 36 particles turns about 2.4 radians further, so they spread around the
        // point instead of lining up. The radius cycles through 7 steps from 0.3 to 1.62, and the
        // speed through 5 steps from 0.18 to 0.30.
        for (int i = 0; i < 36; i++) {
            double a = i * 2.3999632297;
            double r = 0.3 + (i % 7) * 0.22;
            double speed = 0.18 + 0.03 * (i % 5);
            lvl.m_7106_(dust, pos.f_82479_ + Math.cos(a) * r, impactY + 0.06,
                    pos.f_82481_ + Math.sin(a) * r, Math.cos(a) * speed,
                    0.06 + 0.02 * (i % 4), Math.sin(a) * speed);
        }
    }

    /**
     * Resolves targetId in the clone's own level and keeps it only if it is a living entity that
     * is still alive; anything else gives null.
     */
    private static LivingEntity target(SupermanClone27 c) {
        Entity e = c.m_9236_().m_6815_(c.targetId());
        return e instanceof LivingEntity l && l.m_6084_() ? l : null;
    }

    private static void addWave(Wave wave) {
        // Drops the oldest wave so that a burst of claps cannot grow the list past 24.
        if (WAVES.size() >= 24) {
            WAVES.remove(0);
        }
        WAVES.add(wave);
    }

    private static void addBurst(Burst burst) {
        // Same rule as addWave, but with a cap of 32.
        if (BURSTS.size() >= 32) {
            BURSTS.remove(0);
        }
        BURSTS.add(burst);
    }

    /**
     * Each wave is a 40-segment ellipse of tubes that travels 30 blocks forward and fades over 12
     * ticks. At age 6, k is 0.5, alpha 0.275 and the centre sits 15.3 blocks ahead.
     */
    private static void clapWave(VertexConsumer out, Matrix4f m, Wave w, double now) {
        float age = (float) (now - w.at);
        float k = Mth.m_14036_(age / 12, 0, 1);
        float open = CloneAnimator37.smooth(age / 3);
        float alpha = (1 - k) * 0.55F;
        if (alpha <= 0.002F) {
            return;
        }
        Vec3 center = w.origin.m_82549_(w.forward.m_82490_(0.3 + 30 * k));
        // The horizontal perpendicular of forward; a straight up or down forward falls back to the
        // X axis.
        Vec3 side = new Vec3(w.forward.f_82481_, 0, -w.forward.f_82479_);
        side = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
        for (int j = 0; j < 40; j++) {
            double a0 = j * Math.PI * 2 / 40;
            double a1 = (j + 1) * Math.PI * 2 / 40;
            // The ellipse opens to a half-width of 0.45 + 4.55·open and a half-height of 0.35 +
            // 2.15·open, so 5 by 2.5 once fully open.
            Vec3 p0 = center.m_82549_(side.m_82490_(Math.cos(a0) * (0.45 + 4.55 * open)))
                    .m_82520_(0, Math.sin(a0) * (0.35 + 2.15 * open), 0);
            Vec3 p1 = center.m_82549_(side.m_82490_(Math.cos(a1) * (0.45 + 4.55 * open)))
                    .m_82520_(0, Math.sin(a1) * (0.35 + 2.15 * open), 0);
            tube(out, m, p0, p1, 0.055F, 0.8F, 0.92F, 1, alpha);
        }
    }

    private static void tube(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b,
            float radius, float r, float g, float blue, float alpha) {
        // Identical endpoints normalize to zero length, and the segment is skipped.
        Vec3 dir = b.m_82546_(a).m_82541_();
        if (dir.m_82556_() < 0.1) {
            return;
        }
        // A vertical segment crossed with up gives zero, so X is used instead.
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        if (side.m_82556_() < 0.1) {
            side = new Vec3(1, 0, 0);
        }
        Vec3 up = dir.m_82537_(side).m_82541_();
        // Six faces with four vertices each: corners 0 and 1 lie at a, 2 and 3 at b, and corners 1
        // and 2 take the next angle step.
        for (int i = 0; i < 6; i++) {
            for (int corner = 0; corner < 4; corner++) {
                double angle = (i + (corner == 1 || corner == 2 ? 1 : 0))
                        * Math.PI * 2 / 6;
                Vec3 v = (corner < 2 ? a : b)
                        .m_82549_(side.m_82490_(Math.cos(angle) * radius))
                        .m_82549_(up.m_82490_(Math.sin(angle) * radius));
                out.m_252986_(m, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                        .m_85950_(r, g, blue, alpha).m_5752_();
            }
        }
    }

    /**
     * A gust is three stacked rings rising 0.4 blocks along the axis over 12 ticks. Each later
     * ring is offset 0.15 further and starts growing 0.1 later, and alpha falls with the square of
     * the remaining life. Its radius, thick and alpha fields are not used.
     */
    private static void burst(VertexConsumer out, Matrix4f m, Burst b, double now) {
        if (b.gust) {
            float f = (float) Mth.m_14008_((now - b.at) / 12, 0, 1);
            for (int j = 0; j < 3; j++) {
                float grow = (float) Math.max(0, Math.min(1, f * 1.3 - j * 0.1));
                Vec3 c = b.pos.m_82549_(b.axis.m_82490_(0.15 * j + f * 0.4));
                ring(out, m, c, b.axis, 0.45F + grow * (2.1F + j * 0.35F),
                        0.025F + (1 - f) * 0.02F, (1 - f) * (1 - f) * (0.26F - j * 0.05F));
            }
            return;
        }
        float f = (float) Mth.m_14008_((now - b.at) / b.life, 0, 1);
        // The radius eases out from 0.12 to 0.12 + radius; halfway through the life it has covered
        // 75% of the way.
        float radius = 0.12F + b.radius * (1 - (1 - f) * (1 - f));
        float fade = (1 - f) * (1 - f);
        ring(out, m, b.pos, b.axis, radius, b.thick * (1 - f) + 0.015F,
                fade * b.alpha);
        // A faint, thicker companion ring at 15% alpha softens the edge.
        ring(out, m, b.pos, b.axis, radius * 0.97F, 0.16F * (1 - f) + 0.025F,
                fade * b.alpha * 0.15F);
    }

    /**
     * Draws a torus of 48 segments around the axis and 6 around the tube cross-section. The
     * in-plane basis u is horizontal, (-az, 0, ax), and v is axis × u.
     */
    private static void ring(VertexConsumer out, Matrix4f m, Vec3 center, Vec3 axis,
            float radius, float thick, float alpha) {
        if (alpha <= 0.002F) {
            return;
        }
        double ax = axis.f_82479_, ay = axis.f_82480_, az = axis.f_82481_;
        double ux = -az, uy = 0, uz = ax;
        double ul = Math.sqrt(ux * ux + uz * uz);
        // A nearly vertical axis has a horizontal length below 0.3, and then u becomes the X axis.
        if (ul < 0.3) {
            ux = 1;
            uz = 0;
            ul = 1;
        }
        ux /= ul;
        uz /= ul;
        double vx = ay * uz - az * uy;
        double vy = az * ux - ax * uz;
        double vz = ax * uy - ay * ux;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl > 1.0E-6) {
            vx /= vl;
            vy /= vl;
            vz /= vl;
        }
        // Quad corners 1 and 2 step the ring angle and corners 2 and 3 step the tube angle, so
        // each quad covers one ring-by-tube cell.
        for (int i = 0; i < 48; i++) {
            for (int j = 0; j < 6; j++) {
                for (int k = 0; k < 4; k++) {
                    double ringAngle = (i + (k == 1 || k == 2 ? 1 : 0))
                            * Math.PI * 2 / 48;
                    double tubeAngle = (j + (k >= 2 ? 1 : 0))
                            * Math.PI * 2 / 6;
                    double cosA = Math.cos(ringAngle);
                    double sinA = Math.sin(ringAngle);
                    double r = radius + Math.cos(tubeAngle) * thick;
                    double h = Math.sin(tubeAngle) * thick;
                    float x = (float) (center.f_82479_ + (ux * cosA + vx * sinA) * r + ax * h);
                    float y = (float) (center.f_82480_ + (uy * cosA + vy * sinA) * r + ay * h);
                    float z = (float) (center.f_82481_ + (uz * cosA + vz * sinA) * r + az * h);
                    out.m_252986_(m, x, y, z).m_85950_(0.77F, 0.9F, 1, alpha).m_5752_();
                }
            }
        }
    }

    /**
     * Twelve stars spiral upward 2.1 blocks around the clone. Each loop takes about 83 ticks
     * (1/0.012), staggered by a twelfth, and they turn 0.01 radian per tick. Size and alpha peak
     * mid-rise through sin(life·π), and alpha also scales with the aura level.
     */
    private static void sparkle(VertexConsumer out, Matrix4f m, SupermanClone27 c,
            float partial, float level, double now, Vector3f l, Vector3f u) {
        Vec3 base = c.m_20318_(partial);
        int n = 12;
        for (int i = 0; i < n; i++) {
            double life = (now * 0.012 + i * 0.0833) % 1;
            double a = i * 2.3999632 + now * 0.01;
            double r = 0.42 + 0.12 * Math.sin(i * 1.7);
            double x = base.f_82479_ + Math.cos(a) * r;
            double y = base.f_82480_ + 0.1 + life * 2.1;
            double z = base.f_82481_ + Math.sin(a) * r;
            float s = (float) (0.035 + 0.03 * Math.sin(life * Math.PI));
            float alpha = (float) Math.sin(life * Math.PI) * level * 0.8F;
            star(out, m, x, y, z, s, l, u, 1, 0.85F, 0.4F, alpha);
        }
        sparkleFrames++;
    }

    /**
     * Writes twelve vertices, read four at a time. The first four span the whole diamond (±l, ±u)
     * at zero alpha. The next eight are two halves that each pull corners to the centre at alpha
     * a, giving a glow that fades toward the tips.
     */
    private static void star(VertexConsumer out, Matrix4f m, double x, double y, double z,
            float s, Vector3f l, Vector3f u, float r, float g, float b, float a) {
        float lx = l.x() * s, ly = l.y() * s, lz = l.z() * s;
        float ux = u.x() * s, uy = u.y() * s, uz = u.z() * s;
        out.m_252986_(m, (float) (x - lx), (float) (y - ly), (float) (z - lz)).m_85950_(r, g, b, 0).m_5752_();
        out.m_252986_(m, (float) (x - ux), (float) (y - uy), (float) (z - uz)).m_85950_(r, g, b, 0).m_5752_();
        out.m_252986_(m, (float) (x + lx), (float) (y + ly), (float) (z + lz)).m_85950_(r, g, b, 0).m_5752_();
        out.m_252986_(m, (float) (x + ux), (float) (y + uy), (float) (z + uz)).m_85950_(r, g, b, 0).m_5752_();
        out.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_5752_();
        out.m_252986_(m, (float) (x - lx), (float) (y - ly), (float) (z - lz)).m_85950_(r, g, b, 0).m_5752_();
        out.m_252986_(m, (float) (x - ux), (float) (y - uy), (float) (z - uz)).m_85950_(r, g, b, 0).m_5752_();
        out.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_5752_();
        out.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_5752_();
        out.m_252986_(m, (float) (x + lx), (float) (y + ly), (float) (z + lz)).m_85950_(r, g, b, 0).m_5752_();
        out.m_252986_(m, (float) (x + ux), (float) (y + uy), (float) (z + uz)).m_85950_(r, g, b, 0).m_5752_();
        out.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Draws eight scrolling streaks behind each flying clone, using the tick-smoothed Flow state.
     * The pose is pushed and the buffer opened only once the first clone passes the filters, and
     * popped only in that case.
     */
    private static void trails(RenderLevelStageEvent event, Minecraft mc, float partial) {
        if (FLOWS.isEmpty()) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType type = FlightVfxRenderer.groundType9();
        VertexConsumer out = null;
        double now = (double) mc.f_91073_.m_46467_() + partial;
        for (SupermanClone27 c : SupermanClone27.clientClones()) {
            Flow f = FLOWS.get(c.m_19879_());
            if (f == null || c.m_9236_() != mc.f_91073_ || c.m_20145_() || !c.m_6084_()
                    || c.m_20238_(cam) > 4096) {
                continue;
            }
            float strength = Mth.m_14179_(partial, f.oldStrength, f.strength);
            if (strength < 0.008F) {
                continue;
            }
            // A blended heading that collapses, as opposite directions can, skips the clone for
            // this frame.
            Vec3 axis = f.oldDirection.m_165921_(f.direction, partial).m_82541_();
            if (axis.m_82556_() < 0.5) {
                continue;
            }
            if (out == null) {
                pose.m_85836_();
                pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
                out = buffers.m_6299_(type);
            }
            Matrix4f m = pose.m_85850_().m_252922_();
            // The yaw is interpolated from f_19859_ to the current yaw, converted to radians, and
            // then projected onto the plane perpendicular to the flight axis. Fallbacks cover an
            // axis that lines up with it.
            float yaw = Mth.m_14189_(partial, c.f_19859_, c.m_146908_()) * 0.017453292F;
            Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
            right = right.m_82546_(axis.m_82490_(right.m_82526_(axis))).m_82541_();
            if (right.m_82556_() < 0.1) {
                right = axis.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            }
            if (right.m_82556_() < 0.1) {
                right = new Vec3(1, 0, 0);
            }
            Vec3 up = right.m_82537_(axis).m_82541_();
            // Streaks start from 60% of the clone's height.
            Vec3 center = c.m_20318_(partial).m_82520_(0, c.m_20206_() * 0.6, 0);
            // Even streaks go left and odd ones right; k pairs them into four bands at different
            // spreads and heights.
            for (int j = 0; j < 8; j++) {
                double side = j % 2 == 0 ? -1 : 1;
                int k = j / 2;
                // The head loops from -0.12 to 1.30 so each streak fully enters and leaves the
                // 0..1 trail. Its scroll rate rises with speed, and a phase from the id modulo 7
                // keeps clones out of step. With the head at 0.2, the tail is -0.16 and the drawn
                // range is 0..0.2.
                double head = frac(now * (0.054 + Math.min(1.6, f.speed) * 0.015)
                        + j * 0.173 + (c.m_19879_() % 7) * 0.11) * 1.42 - 0.12;
                double tail = head - 0.36;
                double from = Math.max(0, tail);
                double to = Math.min(1, head);
                if (to <= from) {
                    continue;
                }
                // Trails lengthen from 1.7 to 3.5 blocks as strength goes from 0 to 1.
                double length = 1.7 + strength * 1.8;
                double lateral = 0.36 + k * 0.115;
                double height = (k - 1.5) * 0.18;
                float alpha = strength * 0.44F;
                Vec3 face = right.m_82490_(side).m_82549_(up.m_82490_((k - 1.5) * 0.16)).m_82541_();
                for (int l = 0; l < 10; l++) {
                    double t0 = Mth.m_14139_(l / 10.0, from, to);
                    double t1 = Mth.m_14139_((l + 1) / 10.0, from, to);
                    Vec3 a = point(center, axis, right, up, side, lateral, height, 0.48, length, t0);
                    Vec3 b = point(center, axis, right, up, side, lateral, height, 0.48, length, t1);
                    Vec3 d = b.m_82546_(a).m_82541_();
                    // Two ribbons cross along each segment. The second is narrower, at 70% width
                    // and 28% alpha, and adds depth from other viewing angles.
                    Vec3 w1 = face.m_82537_(d).m_82541_();
                    Vec3 w2 = d.m_82537_(w1).m_82541_();
                    float fa = alpha * envelope(t0, tail, head);
                    float fb = alpha * envelope(t1, tail, head);
                    double width = 0.035 + strength * 0.035;
                    ribbon(out, m, a, b, w1, width, fa, fb);
                    ribbon(out, m, a, b, w2, width * 0.7, fa * 0.28F, fb * 0.28F);
                }
            }
            lastTrailStrength = strength;
            trailFrames++;
        }
        if (out != null) {
            buffers.m_109912_(type);
            pose.m_85849_();
        }
    }

    /**
     * Maps trail parameter t to world space. It starts 0.48 ahead of the centre and moves back by
     * t·length, bows outward by up to 0.16 mid-trail, widens by 0.12 toward the end, and waves up
     * and down by 0.1.
     */
    private static Vec3 point(Vec3 center, Vec3 axis, Vec3 right, Vec3 up, double side,
            double lateral, double height, double front, double length, double t) {
        double bow = Math.sin(t * Math.PI) * 0.16;
        return center.m_82549_(axis.m_82490_(front - t * length))
                .m_82549_(right.m_82490_(side * (lateral + bow + t * 0.12)))
                .m_82549_(up.m_82490_(height + Math.sin(t * Math.PI * 1.2) * 0.1));
    }

    /**
     * Zero at the streak's tail and head and at both trail ends. For tail 0.3, head 0.7 and t 0.5,
     * both sines are 1.
     */
    private static float envelope(double t, double tail, double head) {
        double a = Math.sin(Math.PI * Mth.m_14008_((t - tail) / (head - tail), 0, 1));
        return (float) (a * Math.sin(Math.PI * Mth.m_14008_(t, 0, 1)));
    }

    /**
     * Offsets across a ribbon; alpha is zero at the outer edges and full within ±0.16, so the
     * edges feather out.
     */
    private static final double[] RIBBON_W = {-1, -0.16, 0.16, 1};
    private static final float[] RIBBON_A = {0, 1, 1, 0};

    private static void ribbon(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b,
            Vec3 width, double radius, float aAlpha, float bAlpha) {
        // Three quads across the width, a to b along the segment.
        for (int i = 0; i < 3; i++) {
            trailVertex(out, m, a, width, radius * RIBBON_W[i], aAlpha * RIBBON_A[i]);
            trailVertex(out, m, b, width, radius * RIBBON_W[i], bAlpha * RIBBON_A[i]);
            trailVertex(out, m, b, width, radius * RIBBON_W[i + 1], bAlpha * RIBBON_A[i + 1]);
            trailVertex(out, m, a, width, radius * RIBBON_W[i + 1], aAlpha * RIBBON_A[i + 1]);
        }
    }

    private static void trailVertex(VertexConsumer out, Matrix4f m, Vec3 p, Vec3 w,
            double s, float alpha) {
        // All trail vertices share one grey colour, and alpha is clamped to 0..1.
        out.m_252986_(m, (float) (p.f_82479_ + w.f_82479_ * s),
                        (float) (p.f_82480_ + w.f_82480_ * s),
                        (float) (p.f_82481_ + w.f_82481_ * s))
                .m_85950_(0.74F, 0.75F, 0.76F, Mth.m_14036_(alpha, 0, 1))
                .m_5752_();
    }

    /**
     * Fractional part that stays in [0, 1) for negative input too: -0.3 gives 0.7.
     */
    private static double frac(double v) {
        return v - Math.floor(v);
    }

    private record Wave(Vec3 origin, Vec3 forward, long at) {
    }

    /**
     * `life` is the duration in ticks used for both expiry and fading. `gust` switches burst() to
     * the three-ring style.
     */
    private record Burst(Vec3 pos, Vec3 axis, long at, int life,
            float radius, float thick, float alpha, boolean gust) {
    }

    private record Visible(SupermanClone27 actor, Frame frame, int action, double age, Vec3 center) {
    }

    private record Core(Vec3 start, Vec3 end, float radius, float red, float green,
            float blue, float alpha) {
    }


    /**
     * Tracks one clone's current action run and which timed beats have already fired in it.
     */
    private static final class Frame {

        int action = -1, events;
        double start;

        void update(int next, double age, double now) {
            // The start time is estimated as now minus age. A change of action, or a start moving
            // by more than 2 ticks (a restart of the same action), clears the fired bits.
            double s = now - age;
            if (next != action || Math.abs(s - start) > 2) {
                action = next;
                start = s;
                events = 0;
            }
        }

        /**
         * Fires once per bit while age is in [at, at + 3). A frame that jumps over the whole
         * window misses the beat.
         */
        boolean beat(int bit, double age, double at) {
            if ((events & bit) == 0 && age >= at && age < at + 3) {
                events |= bit;
                return true;
            }
            return false;
        }
    }

    private static final class Flow {

        Vec3 position;
        /**
         * Defaults to +Z, and oldDirection starts equal to it, so the first interpolation is well
         * defined.
         */
        Vec3 direction = new Vec3(0, 0, 1);
        Vec3 oldDirection = direction;
        double speed;
        float strength, oldStrength;
        long seen;
    }

}
