/*
 * Plays the client-side sounds, particles and expanding ground rings for each power phase, called
 * with a caster's session at windup, dash start, trail, arrival, impact and beam start. Rings are
 * kept in one shared list, stamped with the level's game time: the add helpers append and cap it,
 * tick() drops expired ones, and render() draws the live ones every frame after particles. The
 * heat-blast sound runs as two BlastSound voices stored on the session, an intro and a loop, whose
 * volumes follow blastMix() and the session's phase and beam level. tickSession() must run each
 * tick so that finished voices are released and the loop can restart during the laser phase.
 */
package dev.brivilia.uplift37;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client effects for the power phases: sounds, particles, the heat-blast
 *  voices and the shock rings drawn in the level stage pass. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Uplift37Fx {
    private Uplift37Fx() {
    }

    /**
     * Each sound event is built from an id in the "brivilia" namespace, once, when the class
     * loads.
     */
    static final SoundEvent CHARGE =
        SoundEvent.m_262824_( new ResourceLocation( "brivilia", "hero_charge21" ));
    static final SoundEvent SONIC =
        SoundEvent.m_262824_( new ResourceLocation( "brivilia", "punch_sonic24" ));
    static final SoundEvent THUD =
        SoundEvent.m_262824_( new ResourceLocation( "brivilia", "hero_landing20" ));

    /** Heat vision: an intro clip and a looping sustain (see {@link BlastSound}). */
    static final SoundEvent BLAST_START =
        SoundEvent.m_262824_( new ResourceLocation( "brivilia", "heat_blast_start" ));
    static final SoundEvent BLAST_LOOP =
        SoundEvent.m_262824_( new ResourceLocation( "brivilia", "heat_blast_loop" ));
    static final SoundEvent TAKEOFF =
        SoundEvent.m_262824_( new ResourceLocation( "brivilia", "hero_takeoff20" ));
    static final SoundEvent DIVE =
        SoundEvent.m_262824_( new ResourceLocation( "brivilia", "hero_dive23" ));

    /**
     * Peak volume of a blast voice, scaled down by blastMix() and by the session's beam level.
     */
    static final float BLAST_GAIN = 0.72f;
    /** Crossfade window from intro to loop, in ticks of blast age. */
    static final float BLAST_SUSTAIN_AT = 14.0f;
    /**
     * With the sustain point at 14, the crossfade lasts 2 ticks, and an intro voice stops itself
     * once its elapsed age reaches this value.
     */
    static final float BLAST_INTRO_END = 16.0f;

    /**
     * A ring's start is stamped in level game time and its life is counted in ticks; rise is the
     * upward lift at full growth and alpha is its peak opacity.
     */
    private record Ring( Vec3 center, float radius, float rise, long at, int life, float alpha ) {
    }

    private static final int MAX_RINGS = 32;
    private static final List<Ring> RINGS = new ArrayList<>();

    static void clear() {
        RINGS.clear();
    }

    static int activeRings() {
        return RINGS.size();
    }

    // ===== windup: charge sound + particles around the feet =====

    static void windup( Uplift37Client.Session s, AbstractClientPlayer caster ) {
        // Every effect method returns quietly when no level is loaded, so callers need no check of
        // their own.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if( level == null) return;
        level.m_7785_( caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(), CHARGE, SoundSource.PLAYERS, 0.55f, 1.35f, false );
        Uplift37Fx.soundsPlayed++;
        RandomSource r = caster.m_217043_();
        // Six particles start at random angles on a 0.4 circle at foot height and drift outward
        // along the same angle.
        for( int i = 0; i < 6; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            level.m_7106_( ParticleTypes.f_123796_, caster.m_20185_() + Math.cos( a ) * 0.4, caster.m_20186_() + 0.05, caster.m_20189_() + Math.sin( a ) * 0.4, Math.cos( a ) * 0.06, 0.01, Math.sin( a ) * 0.06 );
        }
    }

    // ===== dash: ring + burst at launch, trail points behind the motion =====

    static void dashStart( Uplift37Client.Session s, AbstractClientPlayer caster ) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if( level == null) return;
        level.m_7785_( caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(), TAKEOFF, SoundSource.PLAYERS, 0.8f, 1.15f, false );
        level.m_7785_( caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(), DIVE,    SoundSource.PLAYERS, 0.55f, 1.30f, false );
        Uplift37Fx.soundsPlayed += 2;
        // The ring is stamped with the current game time, so it grows and fades over the 9 ticks
        // that follow.
        long now = level.m_46467_();
        addRing( new Ring( new Vec3( caster.m_20185_(), caster.m_20186_() + 0.08, caster.m_20189_() ), 1.9f, 0, now, 9, 0.55f ));
        RandomSource r = caster.m_217043_();
        for( int i = 0; i < 10; i++) {
            // The angle is i times 0.628 plus up to 0.3 of jitter, so the ten particles spread
            // over one full turn instead of bunching together.
            double a = (i * 0.6283185307179586) + r.m_188500_() * 0.3;
            level.m_7106_( ParticleTypes.f_123796_, caster.m_20185_() + Math.cos( a ) * 0.35, caster.m_20186_() + 0.10, caster.m_20189_() + Math.sin( a ) * 0.35, Math.cos( a ) * 0.16, 0.02, Math.sin( a ) * 0.16 );
        }
        Uplift37Fx.dustParticles += 10;
        Uplift37Fx.dashStarts++;
    }

    static void dashTrail( Uplift37Client.Session s, AbstractClientPlayer caster ) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if( level == null) return;
        // Trail points wait until at least 1 unit of clock has passed since the dash began, and a
        // negative dashAt is clamped to 0. They are also emitted only when Uplift37Client.spend(2)
        // accepts, so one call adds no particles or exactly two.
        if( s.clock - Math.max( 0f, s.dashAt ) < 1.0f || !Uplift37Client.spend( 2 )) return;
        Vec3 at = Uplift37Client.heroPosition( caster, 1.0f );
        // The step per tick comes from the smoothed motion while it is active, otherwise from the
        // current position minus the previous tick's position.
        double vx = s.smooth.active ? s.smooth.stepX : caster.m_20185_() - caster.f_19854_;
        double vy = s.smooth.active ? s.smooth.stepY : caster.m_20186_() - caster.f_19855_;
        double vz = s.smooth.active ? s.smooth.stepZ : caster.m_20189_() - caster.f_19856_;
        RandomSource r = caster.m_217043_();
        for( int i = 0; i < 2; i++) {
            // With k at 0.3 and 0.7, the two points sit 0.3 and 0.7 of one tick's travel behind
            // the hero, jittered by up to ±0.15 on each axis, and drift backward at 5% of the
            // step.
            double k = 0.3 + 0.4 * i;   // two points behind the motion
            level.m_7106_( ParticleTypes.f_123796_,
                at.f_82479_ - vx * k + (r.m_188500_() - 0.5) * 0.3,
                at.f_82480_ + 0.9 - vy * k + (r.m_188500_() - 0.5) * 0.3,
                at.f_82481_ - vz * k + (r.m_188500_() - 0.5) * 0.3,
                -vx * 0.05, -vy * 0.05, -vz * 0.05 );
        }
        Uplift37Fx.trailParticles += 2;
    }

    /** Arrival: charge sound + a particle ring at the hero. */
    static void dashArrive( Uplift37Client.Session s, AbstractClientPlayer caster ) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if( level == null) return;
        level.m_7785_( caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(), CHARGE, SoundSource.PLAYERS, 0.5f, 1.5f, false );
        Uplift37Fx.soundsPlayed++;
        Vec3 at = Uplift37Client.heroPosition( caster, 1.0f );
        RandomSource r = caster.m_217043_();
        for( int i = 0; i < 8; i++) {
            // Eight particles at eighth-turn steps, each with up to 0.4 of jitter, form a ring of
            // radius 0.4 at about chest height of the rendered hero position.
            double a = i * 0.7853981633974483 + r.m_188500_() * 0.4;
            level.m_7106_( ParticleTypes.f_123759_, at.f_82479_ + Math.cos( a ) * 0.4, at.f_82480_ + 0.9, at.f_82481_ + Math.sin( a ) * 0.4, Math.cos( a ) * 0.10, 0.01, Math.sin( a ) * 0.10 );
        }
        Uplift37Fx.dustParticles += 8;
        Uplift37Fx.dashArrivals++;
    }

    // ===== impacts: ground rings + dust + sounds, ice shards when flagged =====

    /** Impact at {@code point}: rings on the ground below, block dust, burst
     *  particles and the impact sounds. */
    static void impact( Uplift37Client.Session s, Vec3 point, boolean close ) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if( level == null) return;
        // resolve the surface block, scanning down from the strike point
        double y = point.f_82480_ - 0.8;
        BlockState ground = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos( Mth.m_14107_( point.f_82479_ ), Mth.m_14107_( point.f_82480_ ), Mth.m_14107_( point.f_82481_ ));
        // The scan starts at the block holding the strike point and walks down at most 5 blocks.
        // It stops at the first block that is not air and has a non-empty shape, and takes that
        // block's Y plus the top of its shape as the ground height. For example, a full block at Y
        // 63 gives a ground height of 64.
        for( int i = 0; i < 5; i++) {
            BlockState st = level.m_8055_( pos );
            if( !st.m_60795_() && !st.m_60812_( level, pos ).m_83281_()) {
                y = pos.m_123342_() + st.m_60812_( level, pos ).m_83297_( Direction.Axis.Y );
                ground = st;
                break;
            }
            pos.m_122184_( 0, -1, 0 );
        }
        long now = level.m_46467_();
        // Two flat rings lie on the ground and one ring rises at the strike point. The second flat
        // ring is stamped 2 ticks ahead, so render() skips it while its progress is negative and
        // it appears as a delayed echo.
        addRing( new Ring( new Vec3( point.f_82479_, y + 0.06, point.f_82481_ ), 3.6f, 0, now, 14, 0.8f ));
        addRing( new Ring( new Vec3( point.f_82479_, y + 0.10, point.f_82481_ ), 2.2f, 0, now + 2, 12, 0.45f ));
        addRing( point, 1.7f, 1.4f, now, 10, 0.7f );

        RandomSource r = level.m_213780_();
        // Block dust is only emitted when a ground block was found and it renders as something
        // visible. The 30 particles sit at angle steps of about 0.209, which together make one
        // full turn.
        if( ground != null && ground.m_60799_() != RenderShape.INVISIBLE) {
            BlockParticleOption dust = new BlockParticleOption( ParticleTypes.f_123794_, ground );
            for( int i = 0; i < 30; i++) {
                double a = i * 0.20943951023931953 + r.m_188500_() * 0.2;
                double sp = 0.18 + r.m_188500_() * 0.22;
                level.m_7106_( dust, point.f_82479_ + Math.cos( a ) * 0.6, y + 0.10, point.f_82481_ + Math.sin( a ) * 0.6, Math.cos( a ) * sp, 0.15 + r.m_188500_() * 0.25, Math.sin( a ) * sp );
            }
            Uplift37Fx.dustParticles += 30;
        }
        for( int i = 0; i < 14; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            double sp = 0.08 + r.m_188500_() * 0.12;
            level.m_7106_( ParticleTypes.f_123759_, point.f_82479_ + Math.cos( a ) * 0.5, y + 0.15, point.f_82481_ + Math.sin( a ) * 0.5, Math.cos( a ) * sp, 0.02, Math.sin( a ) * sp );
        }
        // burst particles plus one extra particle on the hit itself
        for( int i = 0; i < 16; i++) {
            level.m_7106_( ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_, (r.m_188500_() - 0.5) * 0.8, r.m_188500_() * 0.9, (r.m_188500_() - 0.5) * 0.8 );
        }
        level.m_7106_( ParticleTypes.f_123813_, point.f_82479_, point.f_82480_, point.f_82481_, 0, 0, 0 );

        // 31 counts the 14 ground particles, the 16 burst particles and the one particle on the
        // hit.
        Uplift37Fx.dustParticles += 31;
        level.m_7785_( point.f_82479_, point.f_82480_, point.f_82481_, SONIC, SoundSource.PLAYERS, 0.95f, 0.82f, false );
        level.m_7785_( point.f_82479_, point.f_82480_, point.f_82481_, THUD, SoundSource.PLAYERS, close ? 0.5f : 0.35f, 1.4f, false );
        Uplift37Fx.soundsPlayed += 2;

        // Bit 4 of the session flags adds the ice burst on top of the normal impact.
        if( (s.flags & 4) != 0) iceBurst( level, point, r );
    }

    private static void iceBurst( ClientLevel level, Vec3 point, RandomSource r ) {
        BlockParticleOption ice = new BlockParticleOption( ParticleTypes.f_123794_, Blocks.f_50126_.m_49966_());
        // 24 ice-block shards plus 12 other particles make up the 36 added to the counter below.
        for( int i = 0; i < 24; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            double sp = 0.15 + r.m_188500_() * 0.25;
            level.m_7106_( ice, point.f_82479_ + Math.cos( a ) * 0.3, point.f_82480_ + (r.m_188500_() - 0.3) * 0.8, point.f_82481_ + Math.sin( a ) * 0.3, Math.cos( a ) * sp, 0.10 + r.m_188500_() * 0.35, Math.sin( a ) * sp );
        }
        for( int i = 0; i < 12; i++) {
            level.m_7106_( ParticleTypes.f_175821_, point.f_82479_, point.f_82480_, point.f_82481_, (r.m_188500_() - 0.5) * 0.5, r.m_188500_() * 0.3, (r.m_188500_() - 0.5) * 0.5 );
        }
        Uplift37Fx.dustParticles += 36;
        level.m_7785_( point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 0.75f, false );
        Uplift37Fx.soundsPlayed++;
        Uplift37Fx.iceBursts++;
    }

    /** Beam fired: restart the intro and loop voices that follow the caster. */
    static void laserStart( Uplift37Client.Session s, AbstractClientPlayer caster ) {
        // Stopping first is required: startLoop() does nothing while s.loop is set, so without the
        // call an old loop would keep playing and no fresh one would start. Both new voices begin
        // at the laser's current age.
        if( Minecraft.m_91087_().f_91073_ == null) return;
        stopLoop( s );
        BlastSound intro = new BlastSound( caster, s, false );
        s.intro = intro;
        Minecraft.m_91087_().m_91106_().m_120367_( intro );
        Uplift37Fx.introsStarted++;
        Uplift37Fx.soundsPlayed++;
        startLoop( s, caster );
    }

    /** Drops finished blast voices and restarts the loop while the laser phase
     *  still holds. */
    static void tickSession( Uplift37Client.Session s, AbstractClientPlayer caster ) {
        // A stopped voice is released here so that startLoop()'s null check can pass again; as
        // long as phase 3 holds, a loop that stopped is recreated on the next tick.
        if( s.intro instanceof BlastSound bs && bs.m_7801_()) s.intro = null;
        if( s.loop instanceof BlastSound bs && bs.m_7801_()) s.loop = null;
        if( s.loop == null && s.phase == 3 )
            startLoop( s, caster );
    }

    private static void startLoop( Uplift37Client.Session s, AbstractClientPlayer caster ) {
        // This guard keeps a session at no more than one loop voice started from here.
        if( s.loop != null) return;
        BlastSound loop = new BlastSound( caster, s, true );
        s.loop = loop;
        Minecraft.m_91087_().m_91106_().m_120367_( loop );
        Uplift37Fx.loopsStarted++;
    }

    static void stopLoop( Uplift37Client.Session s ) {
        // finish() only stops voices that are still playing, and clearing both fields afterwards
        // leaves the session ready for laserStart() or startLoop().
        if( s.intro instanceof BlastSound b) b.finish();
        if( s.loop instanceof BlastSound b) b.finish();
        s.intro = null;
        s.loop = null;
    }

    /** Equal-power blend between intro and loop: the intro alone up to
     *  {@value #BLAST_SUSTAIN_AT}, a sine/cosine crossfade up to
     *  {@value #BLAST_INTRO_END}, then the loop alone. */
    static float blastMix( boolean loop, float age ) {
        if( age <= BLAST_SUSTAIN_AT) return loop ? 0f : 1f;
        if( age >= BLAST_INTRO_END) return loop ? 1f : 0f;
        // The age is mapped onto a quarter turn, so the intro follows the cosine and the loop the
        // sine. At age 15, f is π/4 and both gains are about 0.707; their squares add to 1, which
        // keeps the loudness even through the crossfade.
        float f = ( age - BLAST_SUSTAIN_AT) / ( BLAST_INTRO_END - BLAST_SUSTAIN_AT) * 1.5707964f;
        return loop ? Mth.m_14031_( f ) : Mth.m_14089_( f );
    }

    /** Drops expired rings; clears them all when no level is loaded. */
    static void tick() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if( level == null) {
            RINGS.clear();
            return;
        }
        long now = level.m_46467_();
        // A ring stamped in the future has a negative age and is kept. A ring of life 14 is
        // removed once 14 ticks have passed, and by then render() has already stopped drawing it.
        RINGS.removeIf( ring -> now - ring.at() >= ring.life());
    }

    private static void addRing( Vec3 center, float radius, float rise, long at, int life, float alpha ) {
        addRing( new Ring( center, radius, rise, at, life, alpha ));
    }

    /**
     * Entry point for other classes: the ring is stamped with the current game time and is
     * silently dropped when no level is loaded.
     */
    static void ring( Vec3 center, float radius, float rise, int life, float alpha ) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if( level != null) addRing( new Ring( center, radius, rise, level.m_46467_(), life, alpha ));
    }

    /** Adds a ring, dropping the oldest once {@value #MAX_RINGS} are live. */
    private static void addRing( Ring ring ) {
        // Rings are appended in creation order, so index 0 is the oldest. Once 32 are live, adding
        // another first drops that one, so the list never holds more than 32.
        if( RINGS.size() >= MAX_RINGS) RINGS.remove( 0 );
        RINGS.add( ring );
        Uplift37Fx.ringsSpawned++;
    }

    @SubscribeEvent
    public static void render( RenderLevelStageEvent e ) {
        // The rings draw only in the after-particles stage, and the method returns at once when
        // there are none.
        if( e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || RINGS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if( mc.f_91073_ == null) return;
        PoseStack ps = e.getPoseStack();
        Vec3 cam = e.getCamera().m_90583_();
        ps.m_85836_();
        // Translating by the negative camera position lets each ring use its world coordinates
        // directly. The matching pop below restores the stack for the rest of the stage.
        ps.m_85837_( -cam.f_82479_, -cam.f_82480_, -cam.f_82481_ );
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_();
        VertexConsumer out = buffers.m_6299_( type );
        Matrix4f m = ps.m_85850_().m_252922_();
        float partial = e.getPartialTick();
        long now = mc.f_91073_.m_46467_();
        for( Ring ring : RINGS ) {
            // Progress adds the partial tick so that growth is smooth between ticks. For example,
            // with life 14 and 7 ticks elapsed, f is 0.5, fade is 0.25, grow is 0.75 and an impact
            // ring's radius is 0.15 + 3.6 × 0.75 = 2.85.
            float f = ( now - ring.at() + partial ) / ring.life();
            if( f < 0f || f > 1f) continue;
            // fades out while growing outward (and upward by its rise)
            float fade = ( 1f - f ) * ( 1f - f );
            float grow = 1f - ( 1f - f ) * ( 1f - f );
            float radius = 0.15f + ring.radius() * grow;
            double cy = ring.center().f_82480_ + ring.rise() * grow;
            // Each ring draws two tori at the same place: a thin bright core, and a ring at 0.95
            // of the radius that is thicker, fainter at 16% of the alpha and acts as a glow. Both
            // thin out as f nears 1.
            torus( out, m, ring.center().f_82479_, cy, ring.center().f_82481_, radius, 0.07f * ( 1f - f ) + 0.015f, fade * ring.alpha() );
            torus( out, m, ring.center().f_82479_, cy, ring.center().f_82481_, radius * 0.95f, 0.18f * ( 1f - f ) + 0.025f, fade * ring.alpha() * 0.16f );
        }
        // Ending the batch for this render type draws every quad written to it this frame.
        buffers.m_109912_( type );
        ps.m_85849_();
    }

    /** Horizontal torus of 40 segments by 6 sides, one quad per section. */
    private static void torus( VertexConsumer out, Matrix4f m, double cx, double cy, double cz, float radius,
                               float thickness, float alpha ) {
        // That makes 240 quads per torus and 480 per ring each frame, since each ring draws two.
        for( int i = 0; i < 40; i++) {
            for( int j = 0; j < 6; j++) {
                for( int k = 0; k < 4; k++) {
                    // k walks the four corners of a quad, (i,j), (i+1,j), (i+1,j+1) and (i,j+1).
                    // Angle a goes around the ring and angle b goes around the tube.
                    double a = ( i + ( k == 1 || k == 2 ? 1 : 0 )) * Math.PI * 2 / 40;
                    double b = ( j + ( k >= 2 ? 1 : 0 )) * Math.PI * 2 / 6;
                    double rr = radius + Math.cos( b ) * thickness;
                    float x = (float) ( cx + Math.cos( a ) * rr );
                    float y = (float) ( cy + Math.sin( b ) * thickness );
                    float z = (float) ( cz + Math.sin( a ) * rr );
                    // Brightness runs from 0.85 on the inner and lower parts to 1.0 on the outer
                    // side. Green and blue are scaled to 0.9 and 0.8 of it, which gives a warm
                    // tint.
                    float shade = (float) ( 0.85 + 0.15 * Math.max( 0.0, Math.cos( b )));
                    out.m_252986_( m, x, y, z ).m_85950_( shade, shade * 0.9f, shade * 0.8f, alpha ).m_5752_();
                }
                Uplift37Fx.ringQuads++;
            }
        }
    }

    /** A heat-blast voice bound to one caster session: follows the caster and
     *  fades with the session's beam. */
    static final class BlastSound extends AbstractTickableSoundInstance {
        private final AbstractClientPlayer caster;
        private final Uplift37Client.Session session;
        private final boolean loop;
        private final float startAge;
        private int ticks;

        BlastSound( AbstractClientPlayer caster, Uplift37Client.Session session, boolean loop ) {
            // The loop variant plays the sustain event and the other plays the intro; both use the
            // players sound source.
            super( loop ? BLAST_LOOP : BLAST_START, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.caster = caster;
            this.session = session;
            this.loop = loop;
            // join at the laser's current age when started mid-beam
            startAge = session.laserAt >= 0 ? Math.max( 0f, session.clock - session.laserAt ): 0f;
            // The loop flag is stored on the instance itself. Volume and position are set at
            // construction so the voice starts at the right level and place before its first tick.
            f_119578_ = loop;
            f_119579_ = 0;
            f_119573_ = gain();
            follow();
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        private float elapsed() {
            return startAge + ticks;
        }

        private float gain() {
            // full swell during the laser phase, otherwise the beam level
            float swell = session.phase == 3
                ? 1f : Mth.m_14036_( session.beam, 0f, 1f );
            float gain = BLAST_GAIN * blastMix( loop, elapsed() ) * swell;
            // The last computed gains are published to the static fields, one per voice kind.
            if( loop) Uplift37Fx.lastLoopGain = gain;
            else Uplift37Fx.lastIntroGain = gain;
            return gain;
        }

        private void follow() {
            // The voice is placed at the caster's X and Z and at the height from the caster's
            // second accessor, and it moves with the caster each tick.
            f_119575_ = caster.m_20185_();
            f_119576_ = caster.m_20188_();
            f_119577_ = caster.m_20189_();
        }

        void finish() {
            if( !m_7801_()) m_119609_();
        }

        @Override
        public void m_7788_() {
            // Ticks count up before the stop checks, so elapsed age advances even on the tick that
            // stops the voice.
            ticks++;
            // A voice stops when its caster is removed or the session returns to phase 0, and
            // outside phase 3 also once the beam reaches zero.
            if( caster.m_213877_() || session.phase == 0) {
                m_119609_();
                return;
            }
            if( session.phase != 3 && session.beam <= 0f ) {
                m_119609_();
                return;
            }
            // Only the intro ends on its own by age. The loop ends only through the checks above
            // or finish().
            if( !loop && elapsed() >= BLAST_INTRO_END) {
                m_119609_();
                return;
            }
            f_119573_ = gain();
            follow();
        }
    }

    // ===== sound counters =====

    public static int soundsPlayed, introsStarted, loopsStarted;
    /**
     * The last gains written by BlastSound.gain(), one for the intro voice and one for the loop
     * voice.
     */
    public static float lastIntroGain, lastLoopGain;

    // ===== effect counters =====

    /** Rings added and ring quads emitted. */
    public static int ringsSpawned, ringQuads;
    /** Particles fired by the dash and impact effects. */
    public static int dustParticles;
    /**
     * The dash counters go up once per dashStart() and dashArrive() call, and the trail count by
     * two for each emitted trail.
     */
    public static int dashStarts, dashArrivals, trailParticles;
    /**
     * Counts iceBurst() runs, one for each impact whose session has flag bit 4 set.
     */
    public static int iceBursts;

}
