/*
 * Drives client-side effects for the powers tracked by ClientPowers: per-tick particles and
 * sounds, plus ice shells, frost jets and solar auras drawn in the world during level rendering.
 * tick is given one player at a time and updates three static maps keyed by player.m_19879_(): the
 * last ultimate phase, the active roar sound and the SolarAura fade state. render later reads
 * SOLAR through solarIntensity to draw. Aura values change only when updateSolar runs from tick,
 * and stale entries are purged every 80 ticks. clear cancels roars, empties all maps and resets
 * BreathAudio7 and ColdInput7.
 */
package dev.brivilia.client;

import dev.brivilia.BriviLia;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PowerVisuals {
    /**
     * Last ultimatePhase seen by tick for each key, so the charge and beam sounds start only when
     * the phase changes; a missing key counts as phase 0.
     */
    private static final Map<Integer, Integer> PHASES = new HashMap<>();
    /**
     * Holds at most one roar per key; tick checks it so a second roar is not started while one is
     * held.
     */
    private static final Map<Integer, SolarSound> ROARS = new HashMap<>();
    /**
     * Aura fade state per key, written by updateSolar and read by solarIntensity and renderSolar.
     */
    private static final Map<Integer, SolarAura> SOLAR = new HashMap<>();

    /**
     * Roars are cancelled before the map is cleared, so no held sound keeps playing after its
     * entry is gone.
     */
    public static void clear() {
        BreathAudio7.clear();
        ColdInput7.reset();
        ROARS.values().forEach(SolarSound::cancel);
        ROARS.clear();
        PHASES.clear();
        SOLAR.clear();
    }

    private PowerVisuals() {
    }

    public static void tick(AbstractClientPlayer player, ClientPowers.AbilityState state) {
        BreathAudio7.tick(player, state);
        var mc = Minecraft.m_91087_();
        var roar = ROARS.get(player.m_19879_());
        // A held roar is cancelled when it belongs to a different player object under the same
        // key, when its player fails validPlayer, or when phase 1 begins a new charge.
        if (roar != null
            && (roar.player != player || !roar.validPlayer() || state.ultimatePhase() == 1)) {
            roar.cancel();
            roar = null;
            ROARS.remove(player.m_19879_());
        }
        // In phase 0 a roar may still be finishing after the beam; once m_120403_ on mc.m_91106_()
        // returns false for it, the entry is dropped so a later charge can start a fresh roar.
        if (roar != null && state.ultimatePhase() == 0 && !mc.m_91106_().m_120403_(roar)) {
            roar = null;
            ROARS.remove(player.m_19879_());
        }
        // The old phase is read before updateSolar and the put below, so a change such as 1 to 2
        // starts solar_charge exactly once.
        int old = PHASES.getOrDefault(player.m_19879_(), 0);
        updateSolar(player, state.ultimatePhase());
        if (state.ultimatePhase() != old) {
            if (state.ultimatePhase() == 2) mc.m_91106_().m_120367_(new SolarSound(player, "solar_charge", 2, 0.8f));
            if (state.ultimatePhase() == 3) mc.m_91106_().m_120367_(new SolarSound(player, "solar_beam", 3, 0.8f));
            PHASES.put(player.m_19879_(), state.ultimatePhase());
        }
        // Ticks left in the current phase, counted from when the state was received, with negative
        // elapsed time treated as 0. E.g. ultimateTicks 60, receivedAt 1000 and game time 1045
        // give 15, inside the 20-tick roar window.
        long remaining = state.ultimateTicks() - Math.max(0, player.m_9236_().m_46467_() - state.receivedAt());
        // Start the roar during the last second of the charge phase
        if (state.ultimatePhase() == 2
            && remaining > 0 && remaining <= 20 && roar == null
            && player.m_6084_() && ClientPowers.suited(player)) {
            roar = new SolarSound(player, "solar_roar", 2, 1.15f, true);
            ROARS.put(player.m_19879_(), roar);
            mc.m_91106_().m_120367_(roar);
        }
        var look = player.m_20154_();
        // Particle origin sits 0.28 ahead of the eye along the look vector and 0.15 below it.
        var mouth = player.m_146892_().m_82549_(look.m_82490_(0.28)).m_82520_(0, -0.15, 0);
        var random = player.m_217043_();
        // Cold wins when both timers run: 2 slow, tight dust particles per tick instead of 4
        // faster, wider ones.
        if (state.coldTicks() > 0 || state.superBreathTicks() > 0) {
            boolean cold = state.coldTicks() > 0;
            for (int i = 0; i < (cold ? 2 : 4); i++) {
                double spread = cold ? 0.035 : 0.16;
                var velocity = look.m_82490_(cold ? 0.52 : 1.0).m_82520_((random.m_188500_() - 0.5) * spread, (random.m_188500_() - 0.5) * spread, (random.m_188500_() - 0.5) * spread);
                player.m_9236_().m_7106_(cold
                    ? new DustParticleOptions(new Vector3f(0.30F, 0.82F, 1.0F), 0.82F)
                    : ParticleTypes.f_123796_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
            }
        }
        if (state.ultimatePhase() == 1 || state.ultimatePhase() == 2) {
            // Dust drawn in from above toward the player's chest
            for (int i = 0; i < 8; i++) {
                // Spawn points lie on a ring 1 to 2.5 out and 2 to 5 above the feet, and each
                // moves at 0.18 toward the point 1.2 above the feet.
                double angle = random.m_188500_() * Math.PI * 2;
                double radius = 1 + random.m_188500_() * 1.5;
                var point = player.m_20182_().m_82520_(Math.cos(angle) * radius, 2 + random.m_188500_() * 3, Math.sin(angle) * radius);
                var pointVelocity = player.m_20182_().m_82520_(0, 1.2, 0).m_82546_(point).m_82541_().m_82490_(0.18);
                player.m_9236_().m_7106_(new DustParticleOptions(new Vector3f(1.0F, 0.74F, 0.16F), 1.1F), point.f_82479_, point.f_82480_, point.f_82481_, pointVelocity.f_82479_, pointVelocity.f_82480_, pointVelocity.f_82481_);
            }
        }
        // Every 80 ticks of this player's counter: phases whose key no longer resolves through
        // m_6815_ are dropped, auras not updated for over 80 game ticks are dropped, and roars
        // that are invalid or report m_7801_ are cancelled and removed.
        if (player.f_19797_ % 80 == 0) {
            PHASES.keySet().removeIf(id -> player.m_9236_().m_6815_(id) == null);
            SOLAR.entrySet().removeIf(entry -> player.m_9236_().m_46467_() - entry.getValue().seen > 80);
            ROARS.entrySet().removeIf(entry -> {
                var sound = entry.getValue();
                if (sound.validPlayer() && !sound.m_7801_()) return false;
                sound.cancel();
                return true;
            });
        }
    }

    /**
     * Acts only at AFTER_PARTICLES; the pose is translated by minus the camera so every pass below
     * can take world coordinates, and it is popped at the end.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        var pose = event.getPoseStack();
        var camera = event.getCamera().m_90583_();
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        var buffers = mc.m_91269_().m_110104_();
        var ice = RenderType.m_110473_(TextureAtlas.f_118259_);
        var sprite = mc.m_91258_(TextureAtlas.f_118259_).apply(new ResourceLocation("minecraft", "block/ice"));
        // Candidates are living entities within 40 of the local player's box, except the local
        // player.
        for (var entity : mc.f_91073_.m_45976_(LivingEntity.class, mc.f_91074_.m_20191_().m_82400_(40))) {
            if (!entity.m_6084_() || entity == mc.f_91074_) continue;
            var pos = entity.m_20318_(event.getPartialTick());
            // The box is shifted by the interpolated offset so the shell follows the entity
            // smoothly between ticks.
            var box = entity.m_20191_().m_82383_(pos.m_82546_(entity.m_20182_()));
            // A shell is drawn when the entity has FROZEN or m_146888_() is at least 100.
            if (!entity.m_21023_(BriviLia.FROZEN.get())
                && entity.m_146888_() < 100) continue;
            iceBox(buffers.m_6299_(ice), pose.m_85850_().m_252922_(), sprite, box.m_82377_(0.08, 0.04, 0.08));
        }
        // The ice batch is ended before the frost and solar passes draw.
        buffers.m_109912_(ice);
        renderCold(event, mc, pose.m_85850_().m_252922_(), camera);
        renderSolar(event, mc, pose.m_85850_().m_252922_(), camera);
        pose.m_85849_();
    }

    /**
     * Draws one frost jet per living, suited, visible player with positive coldTicks; when
     * frostBuffer returns null the whole pass is skipped, finishFrost included.
     */
    private static void renderCold(RenderLevelStageEvent event, Minecraft mc, Matrix4f matrix, Vec3 camera) {
        var out = HeatVisionRenderer.frostBuffer(mc);
        if (out == null) return;
        float partial = event.getPartialTick();
        // Animation time in twentieths of game ticks, wrapped every 24000 ticks so the float stays
        // small; partial keeps it smooth between ticks.
        float time = (mc.f_91073_.m_46467_() % 24000 + partial) / 20F;
        for (var player : mc.f_91073_.m_6907_()) {
            if (ClientPowers.getAbilities(player).coldTicks() <= 0
                || !ClientPowers.suited(player)
                || !player.m_6084_() || player.m_20145_()) continue;
            var look = player.m_20252_(partial);
            var eye = player.m_20299_(partial);
            var mouth = eye.m_82549_(look.m_82490_(0.30)).m_82520_(0, -0.13, 0);
            // The jet aims 8 ahead of the eye and is clipped against block colliders, ignoring
            // fluids, so it stops at the first solid block.
            var target = eye.m_82549_(look.m_82490_(8.0));
            var end = player.m_9236_().m_45547_(new ClipContext(mouth, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
            HeatVisionRenderer.frostJet(out, matrix, mouth, end, camera, time, 1.0F);
        }
        HeatVisionRenderer.finishFrost(mc);
    }

    /**
     * Steps the aura once per tick: phase 1 climbs 0.018 per tick to a 0.36 cap (20 ticks from
     * zero), phase 2 climbs 0.040 to 1 (16 ticks from 0.36), and a dead or unsuited player drops
     * straight to 0.
     */
    private static void updateSolar(AbstractClientPlayer player, int phase) {
        var aura = SOLAR.computeIfAbsent(player.m_19879_(), ignored -> new SolarAura());
        aura.previous = aura.value;
        if (!player.m_6084_() || !ClientPowers.suited(player)) {
            aura.value = 0;
        } else if (phase == 1) {
            aura.value = Math.min(0.36F, aura.value + 0.018F);
            aura.releaseAge = 0;
        } else if (phase == 2) {
            aura.value = Math.min(1F, aura.value + 0.040F);
            aura.releaseAge = 0;
        } else if (phase == 3) {
            // releaseStart is captured only on entering phase 3, so the fade starts from whatever
            // level the charge reached.
            if (aura.phase != 3) {
                aura.releaseStart = aura.value;
                aura.releaseAge = 0;
            }
            // Smoothstep fade-out over 50 ticks after release
            float t = Mth.m_14036_(++aura.releaseAge / 50F, 0F, 1F);
            // E.g. releaseAge 25 gives t 0.5 and factor 0.5; from 50 ticks on the value is 0.
            aura.value = aura.releaseStart * (1F - t * t * (3F - 2F * t));
        } else aura.value = Math.max(0F, aura.value - 0.120F);
        aura.phase = phase;
        // seen feeds the 80-tick purge in tick.
        aura.seen = player.m_9236_().m_46467_();
    }

    /**
     * Blends previous and value by partial; keys updateSolar never stored give 0.
     */
    public static float solarIntensity(AbstractClientPlayer player, float partial) {
        var aura = SOLAR.get(player.m_19879_());
        return aura == null ? 0F : Mth.m_14179_(partial, aura.previous, aura.value);
    }

    /**
     * Runs two passes over all players: soft aura glows into solarAuraBuffer, then inward streaks
     * into solarBuffer; each pass is skipped when its buffer is null, and the streak pass also
     * when the aura pass was skipped.
     */
    private static void renderSolar(RenderLevelStageEvent event, Minecraft mc, Matrix4f matrix, Vec3 camera) {
        var softAura = HeatVisionRenderer.solarAuraBuffer(mc);
        if (softAura == null) return;
        float partial = event.getPartialTick();
        float time = (mc.f_91073_.m_46467_() % 24000 + partial) / 20F;
        // Camera-aligned right and up vectors let the glow quads face the camera.
        var xr = new Vector3f(1, 0, 0).rotate(event.getCamera().m_253121_());
        var yu = new Vector3f(0, 1, 0).rotate(event.getCamera().m_253121_());
        var right = new Vec3(xr.x, xr.y, xr.z);
        var up = new Vec3(yu.x, yu.y, yu.z);
        for (var player : mc.f_91073_.m_6907_()) {
            var aura = SOLAR.get(player.m_19879_());
            float energy = solarIntensity(player, partial);
            if (aura == null || energy < 0.002F || !player.m_6084_() || !ClientPowers.suited(player) || player.m_20145_()) continue;
            var center = player.m_20318_(partial).m_82520_(0, 1.02, 0);
            // The soft aura is skipped for the camera player in first-person view, and when
            // m_82557_ from the center to the camera is 0.80 or less.
            boolean firstPerson = mc.m_91288_() == player && mc.f_91066_.m_92176_().m_90612_();
            // Pulses the aura size 2.5 percent around its base.
            float breath = 1F + 0.025F * Mth.m_14031_(time * 4.5F);
            if (!firstPerson && center.m_82557_(camera) > 0.80) {
                HeatVisionRenderer.solarAura(softAura, matrix, center, right, up, 0.96F * breath, 1.65F * breath, energy * 0.90F);
                HeatVisionRenderer.solarGlow(softAura, matrix, center, right, up, 0.68F, 1.30F, energy * 0.34F);
                // An extra glow sits 0.43 from the center toward the camera.
                var front = center.m_82549_(camera.m_82546_(center).m_82541_().m_82490_(0.43));
                HeatVisionRenderer.solarGlow(softAura, matrix, front, right, up, 0.46F, 1.08F, energy * 0.22F);
            }
        }
        HeatVisionRenderer.finishSolarAura(mc);
        var out = HeatVisionRenderer.solarBuffer(mc);
        if (out == null) return;
        for (var player : mc.f_91073_.m_6907_()) {
            var aura = SOLAR.get(player.m_19879_());
            float energy = solarIntensity(player, partial);
            if (aura == null || energy < 0.002F || !player.m_6084_() || !ClientPowers.suited(player) || player.m_20145_())
                continue;
            var center = player.m_20318_(partial).m_82520_(0, 1.02, 0);
            // During the beam the streams fade over 16 release ticks, faster than the 50-tick aura
            // fade; e.g. releaseAge 8 halves them.
            float streamEnergy = energy * (aura.phase == 3 ? Mth.m_14036_(1F - aura.releaseAge / 16F, 0F, 1F) : 1F);
            if (aura.phase == 0 || streamEnergy < 0.002F) continue;
            for (int ray = 0; ray < 12; ray++) {
                // Golden-angle spacing spreads the rays evenly around the player
                double angle = ray * 2.39996323 + player.m_19879_() * 0.37;
                // Over the 12 rays, radii cycle from 2.5 to 3.79 and heights from 2.2 to 3.7.
                double radius = 2.5 + (ray % 4) * 0.43;
                double height = 2.2 + (ray % 3) * 0.75;
                for (int packet = 0; packet < 2; packet++) {
                    // Two packets per ray run half a cycle apart, each crossing the path once per
                    // 1/0.65, about 1.54 time units; the tail trails the head by 0.19 of the path
                    // and is clamped at the outer end.
                    float u = (time * 0.65F + ray * 0.137F + packet * 0.5F) % 1F;
                    float tail = Math.max(0F, u - 0.19F);
                    var start = solarPath(center, angle, radius, height, tail);
                    var end = solarPath(center, angle, radius, height, u);
                    // Segments whose head is within 0.36 by m_82557_ of the camera are skipped.
                    if (end.m_82557_(camera) < 0.36) continue;
                    // sqrt(sin(u·π)) is 0 at both path ends and 1 at u 0.5, so each streak fades
                    // in and out.
                    float fade = Mth.m_14031_(u * (float) Math.PI);
                    fade = Mth.m_14116_(Math.max(0F, fade)) * streamEnergy;
                    HeatVisionRenderer.solarStreak(out, matrix, start, end, camera, 0.068F, fade * 0.86F);
                    HeatVisionRenderer.solarGlow(out, matrix, end, right, up, 0.115F, 0.115F, fade * 0.72F);
                }
            }
        }
        HeatVisionRenderer.finishSolar(mc);
    }

    /**
     * Maps u from 0 at the outer point to 1 at the center: the radius shrinks as (1-u)^1.4, the
     * height as (1-u)^1.1, and the angle bends by up to 0.22 radians midway. E.g. u 0.5 with
     * radius 2.5 gives about 0.95 out and 0.47 of the height.
     */
    private static Vec3 solarPath(Vec3 center, double angle, double radius, double height, float u) {
        double inward = 1F - u;
        double currentRadius = radius * Math.pow(inward, 1.4);
        double twist = angle + 0.22 * Math.sin(u * Math.PI);
        return center.m_82520_(Math.cos(twist) * currentRadius, height * Math.pow(inward, 1.1), Math.sin(twist) * currentRadius);
    }

    /**
     * previous and value give interpolation endpoints; releaseStart and releaseAge drive the
     * phase-3 fade; seen is the game time of the last update.
     */
    private static final class SolarAura {
        float previous, value;
        float releaseStart;
        int phase, releaseAge;
        long seen;
    }

    /**
     * Emits both sides along z, both along x, and the top; no bottom face is drawn.
     */
    private static void iceBox(com.mojang.blaze3d.vertex.VertexConsumer out, Matrix4f m, net.minecraft.client.renderer.texture.TextureAtlasSprite s, AABB b) {
        float x1 = (float) b.f_82288_, x2 = (float) b.f_82291_, y1 = (float) b.f_82289_;
        float y2 = (float) b.f_82292_, z1 = (float) b.f_82290_, z2 = (float) b.f_82293_;
        face(out, m, s, new float[][]{{x1, y1, z1}, {x1, y2, z1}, {x2, y2, z1}, {x2, y1, z1}}, 0, 0, -1);
        face(out, m, s, new float[][]{{x2, y1, z2}, {x2, y2, z2}, {x1, y2, z2}, {x1, y1, z2}}, 0, 0, 1);
        face(out, m, s, new float[][]{{x1, y1, z2}, {x1, y2, z2}, {x1, y2, z1}, {x1, y1, z1}}, -1, 0, 0);
        face(out, m, s, new float[][]{{x2, y1, z1}, {x2, y2, z1}, {x2, y2, z2}, {x2, y1, z2}}, 1, 0, 0);
        face(out, m, s, new float[][]{{x1, y2, z1}, {x1, y2, z2}, {x2, y2, z2}, {x2, y2, z1}}, 0, 1, 0);
    }

    /**
     * Corners 0 and 1 take one horizontal sprite edge and 2 and 3 the other, while corners 0 and 3
     * share a vertical edge, so the whole sprite spans the face with a fixed translucent blue
     * tint.
     */
    private static void face(com.mojang.blaze3d.vertex.VertexConsumer out, Matrix4f m, net.minecraft.client.renderer.texture.TextureAtlasSprite s, float[][] v, int nx, int ny, int nz) {
        for (int i = 0; i < 4; i++) {
            out.m_252986_(m, v[i][0], v[i][1], v[i][2]).m_85950_(0.65F, 0.88F, 1F, 0.55F).m_7421_(i < 2 ? s.m_118409_() : s.m_118410_(), i == 0 || i == 3 ? s.m_118412_() : s.m_118411_()).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(nx, ny, nz).m_5752_();
        }
    }

    /**
     * Positional sound that follows its player and stops itself once the ultimate phase no longer
     * fits it; the roar variant may outlive phase 2 into the beam and its end.
     */
    private static final class SolarSound extends AbstractTickableSoundInstance {
        private final AbstractClientPlayer player;
        private final int phase;
        private final net.minecraft.world.level.Level world;
        private final boolean roar;
        private boolean reachedFiring;
        private long expectedEnd;

        SolarSound(AbstractClientPlayer player, String id, int phase, float volume) {
            this(player, id, phase, volume, false);
        }

        SolarSound(AbstractClientPlayer player, String id, int phase, float volume, boolean roar) {
            // The sound id is resolved in the brivilia namespace.
            super(SoundEvent.m_262824_(new ResourceLocation("brivilia", id)), SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.player = player;
            this.phase = phase;
            f_119573_ = volume;
            f_119578_ = false;
            world = player.m_9236_();
            this.roar = roar;
            var state = ClientPowers.getAbilities(player);
            // The first end estimate allows 60 ticks beyond the received duration; a roar replaces
            // it once it sees phase 3.
            expectedEnd = state.receivedAt() + state.ultimateTicks() + 60L;
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20186_();
            f_119577_ = player.m_20189_();
        }

        /**
         * Holds only while the current level is the captured one, the player is still in it,
         * lookup by key returns this same object, and the player is alive and suited.
         */
        private boolean validPlayer() {
            return Minecraft.m_91087_().f_91073_ == world && player.m_9236_() == world
                && world.m_6815_(player.m_19879_()) == player
                && !player.m_213877_() && player.m_6084_() && ClientPowers.suited(player);
        }

        /**
         * Stops this instance and also passes it to m_120399_ on mc.m_91106_().
         */
        private void cancel() {
            m_119609_();
            Minecraft.m_91087_().m_91106_().m_120399_(this);
        }

        /**
         * Stops on an invalid player; otherwise it moves the sound to the player's current
         * position.
         */
        public void m_7788_() {
            if (!validPlayer()) {
                m_119609_();
                return;
            }
            var state = ClientPowers.getAbilities(player);
            int current = state.ultimatePhase();
            // A roar keeps playing through phase 2 and 3; in phase 0 it survives only after firing
            // and within 2 ticks of expectedEnd. E.g. expectedEnd 600: phase 0 at 597 stops it, at
            // 598 it plays on. Other sounds stop once the phase differs from their own.
            if (roar) {
                if (current == 3) {
                    reachedFiring = true;
                    expectedEnd = state.receivedAt() + state.ultimateTicks();
                } else if (current != 2 && (current != 0 || !reachedFiring || world.m_46467_() + 2 < expectedEnd)) {
                    // Keep the roar only if the beam finished its full run
                    m_119609_();
                    return;
                }
            } else if (current != phase) {
                m_119609_();
                return;
            }
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20186_();
            f_119577_ = player.m_20189_();
        }
    }
}
