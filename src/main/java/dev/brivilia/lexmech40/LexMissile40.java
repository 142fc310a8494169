/*
 * A homing projectile whose target entity id is held in synced entity data. For its first five
 * ticks, or while it has no live target, it accelerates along its heading. After that it steers
 * towards a randomized point near the target, with a turn limit that grows with age and a spiral
 * wobble that fades near the target. On the server, a ray hit, the proximity fuse, running out of
 * fuel or falling below the world all call explode, and so does taking damage. explode runs once
 * per missile: it deals blast damage when the owner is a LexMech40, plays a sound, sends an effect
 * message and discards the entity.
 */
package dev.brivilia.lexmech40;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LexMissile40 extends Projectile {
    /**
     * Holds the target entity id; -1 means no target, and tick treats an id that resolves to no
     * entity the same way.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET = SynchedEntityData.m_135353_(
            LexMissile40.class, EntityDataSerializers.f_135028_);
    /**
     * Lifetime in ticks before the missile detonates on its own.
     */
    public static final int FUEL = 140;
    /**
     * These counters are shared by all missiles: targetHits counts entity and proximity hits, and
     * exploded counts detonations.
     */
    public static int targetHits;
    public static int exploded;
    public Object clientState;
    private double offX;
    private double offY;
    private double offZ;
    private float wobble;
    /**
     * Set by the first explode, so damage, sound and effect happen once even if both hurt and tick
     * try to detonate.
     */
    private boolean done;

    public LexMissile40(EntityType<? extends LexMissile40> type, Level level) {
        super(type, level);
        // noPhysics is on; tick does its own hit detection and moves the missile with setPos.
        f_19794_ = true;
        // Gives each missile a random starting phase of 0 to about 2π, so missiles in a volley
        // spiral out of step.
        wobble = level.f_46441_.m_188501_() * 6.28F;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_TARGET, -1);
    }

    public void setTargetId(int id) {
        f_19804_.m_135381_(DATA_TARGET, id);
    }

    public int targetId() {
        return f_19804_.m_135370_(DATA_TARGET);
    }

    // Random spot around the target so a volley spreads out instead of stacking
    public void aimOffset(RandomSource r) {
        // Offsets the aim point 0.6 to 2.2 blocks horizontally at a random angle, and -0.3 to 0.5
        // blocks vertically.
        double a = r.m_188500_() * Math.PI * 2.0;
        double d = 0.6 + r.m_188500_() * 1.6;
        offX = Math.cos(a) * d;
        offZ = Math.sin(a) * d;
        offY = r.m_188500_() * 0.8 - 0.3;
    }

    @Override
    public boolean m_6783_(double d) {
        // Renders only within 192 blocks; the incoming distance is squared.
        return d < 192.0 * 192.0;
    }

    /**
     * The missile is pickable with a 0.4 radius so it can be struck, and the hurt override below
     * detonates it.
     */
    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public float m_6143_() {
        return 0.4F;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return false;
        }
        // Only the server detonates, at the current position with no direct entity; any damage the
        // missile is not immune to is reported as taken.
        if (!m_9236_().f_46443_ && !done) {
            explode(m_20182_(), null);
        }
        return true;
    }

    @Override
    protected boolean m_5603_(Entity e) {
        // Never collides with other missiles or with entities that LexMechCombat40.ally accepts.
        return super.m_5603_(e) && !(e instanceof LexMissile40)
                && !LexMechCombat40.ally(e);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 v = m_20184_();
        int age = f_19797_;
        Entity t = m_9236_().m_6815_(targetId());
        // Boost phase: used for ticks 0 to 5, or when the target is missing or dead.
        if (age <= 5 || t == null || !t.m_6084_()) {
            // Speed grows 0.05 per tick through age 5 and 0.06 after that, capped at 1.25; for
            // example 0.5 becomes 0.55 after one early tick.
            double speed = Math.min(1.25, v.m_82553_() + (age < 6 ? 0.05 : 0.06));
            Vec3 dir = v.m_82556_() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : v.m_82541_();
            // Only when the id resolves to no entity at all, the heading sags 0.02 downward each
            // tick so an untargeted missile arcs down.
            if (age > 5 && t == null) {
                dir = dir.m_82520_(0.0, -0.02, 0.0).m_82541_();
            }
            v = dir.m_82490_(speed);
        } else {
            // Aims at the target's mid-height.
            Vec3 aim = t.m_20182_().m_82520_(0.0, t.m_20206_() * 0.5, 0.0);
            double dist = aim.m_82554_(m_20182_());
            // Inside 18 blocks the offset shrinks linearly: at 9 blocks half remains and at 0
            // none, so a volley converges as it arrives.
            double shrink = Math.min(1.0, dist / 18.0);
            aim = aim.m_82520_(offX * shrink, offY * shrink, offZ * shrink);
            Vec3 want = aim.m_82546_(m_20182_()).m_82541_();
            Vec3 dir = v.m_82556_() < 1.0E-6 ? want : v.m_82541_();
            // The turn limit starts at 4° and grows 0.22° per tick; it is 6.2° at age 10 and
            // reaches the 13° cap at age 41.
            double turn = Math.toRadians(Math.min(13.0, 4.0 + age * 0.22));
            dir = rotateTowards(dir, want, turn);
            Vec3 side = dir.m_82537_(new Vec3(0.0, 1.0, 0.0));
            // The cross product with up vanishes when flying straight up or down, where no side
            // axis exists, so the wobble is skipped.
            if (side.m_82556_() > 1.0E-4) {
                // Spiral wobble, fading out close to the target
                side = side.m_82541_();
                Vec3 up = side.m_82537_(dir);
                // Wobble amplitude is 0.045 beyond 8 blocks and is halved at 4 blocks.
                double w = 0.045 * Math.min(1.0, dist / 8.0);
                float ph = wobble + age * 0.55F;
                dir = dir.m_82549_(side.m_82490_(Mth.m_14031_(ph) * w))
                        .m_82549_(up.m_82490_(Mth.m_14089_(ph) * w)).m_82541_();
            }
            // Homing speed rises 0.07 per tick up to a 1.45 cap.
            double speed = Math.min(1.45, v.m_82553_() + 0.07);
            v = dir.m_82490_(speed);
        }
        // Velocity is stored first so the ray test and the proximity check below use this tick's
        // motion.
        m_20256_(v);
        if (!m_9236_().f_46443_) {
            HitResult hit = ProjectileUtil.m_278158_(
                    this, this::m_5603_);
            // On a block hit, the blast point is pushed 0.3 along the struck face's normal so it
            // lies outside the block.
            if (hit.m_6662_() != HitResult.Type.MISS) {
                if (hit instanceof EntityHitResult eh) {
                    targetHits++;
                    explode(eh.m_82450_(), eh.m_82443_());
                } else {
                    BlockHitResult bh = (BlockHitResult) hit;
                    explode(bh.m_82450_().m_82549_(Vec3.m_82528_(
                            bh.m_82434_().m_122436_()).m_82490_(0.3)), null);
                }
                return;
            }
            // Proximity fuse: detonates when the point half a step ahead lies inside the target's
            // box grown by 1, catching near misses the ray test lets through.
            if (t != null && t.m_6084_() && t.m_20191_().m_82400_(1.0).m_82390_(
                    m_20182_().m_82549_(v.m_82490_(0.5)))) {
                targetHits++;
                explode(m_20182_().m_82549_(v.m_82490_(0.5)), t);
                return;
            }
            // Detonates once age reaches 140 or when the missile is 8 blocks below the minimum
            // build height.
            if (age >= FUEL || m_20186_() < m_9236_().m_141937_() - 8) {
                explode(m_20182_(), null);
                return;
            }
        }
        // Client and server both advance the position; only the client runs the visual hook.
        m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
        m_37283_();
        if (m_9236_().f_46443_) {
            LexMechHooks40.missileTick(this);
        }
    }

    // Spherical interpolation from one unit vector towards another, limited to maxAngle radians
    private static Vec3 rotateTowards(Vec3 from, Vec3 to, double maxAngle) {
        // Clamped because rounding can push the dot product of unit vectors just past ±1, where
        // acos returns NaN.
        double dot = Mth.m_14008_(from.m_82526_(to), -1.0, 1.0);
        double ang = Math.acos(dot);
        // Within reach, the target direction is returned as is; tiny angles also avoid dividing by
        // a near-zero sine.
        if (ang <= maxAngle || ang < 1.0E-5) {
            return to;
        }
        // This is the fraction of the arc allowed this step; 30° apart with a 6° limit gives t =
        // 0.2, rotating one fifth of the way.
        double t = maxAngle / ang;
        double s = Math.sin(ang);
        double a = Math.sin((1.0 - t) * ang) / s;
        double b = Math.sin(t * ang) / s;
        return from.m_82490_(a).m_82549_(to.m_82490_(b)).m_82541_();
    }

    @Override
    protected void m_37283_() {
        Vec3 v = m_20184_();
        double h = v.m_165924_();
        // Yaw comes from atan2 of x and z, and pitch from vertical over horizontal speed, both in
        // degrees. Previous rotations are copied on the first ticks so rendering does not
        // interpolate from zero.
        m_146922_((float) (Mth.m_14136_(v.f_82479_, v.f_82481_) * 57.2957763671875));
        m_146926_((float) (Mth.m_14136_(v.f_82480_, h) * 57.2957763671875));
        if (f_19797_ <= 1) {
            f_19859_ = m_146908_();
            f_19860_ = m_146909_();
        }
    }

    private void explode(Vec3 at, Entity direct) {
        if (done) {
            return;
        }
        done = true;
        exploded++;
        ServerLevel level = (ServerLevel) m_9236_();
        // Blast damage applies only when the owner is a LexMech40; otherwise only the sound and
        // effect play.
        LexMech40 mech = m_19749_() instanceof LexMech40 m ? m : null;
        // Block-breaking power stays 0 unless missile block damage is enabled in the config.
        float power = LexMechConfig40.missileBlockDamage()
                ? LexMechConfig40.missileBlockPower() : 0.0F;
        if (mech != null) {
            LexMechCombat40.blast(level, mech, this, at, 3.2,
                    LexMechConfig40.missileDamage(), LexMechConfig40.supermanMissileDamage(),
                    1.15, power, LexMechRegistry40.MISSILE_BLAST);
        }
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, LexMechRegistry40.EXPLOSION,
                SoundSource.HOSTILE, 3.2F, 0.92F + f_19796_.m_188501_() * 0.16F);
        // Sends clients an effect message carrying the missile id, the blast position and a random
        // seed.
        LexMechNet40.send(level, new LexMechNet40.Fx(2, this.m_19879_(),
                (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_, 0.0F, 0.0F, 0.0F, 1.0F, 3, 0.0F, 0.0F,
                0.0F, f_19796_.m_188502_()));
        m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Age is the only extra field written.
        tag.m_128405_("Age", f_19797_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // On load, age becomes at least 120, leaving a reloaded missile at most 20 ticks of fuel;
        // the saved Age is not read here.
        f_19797_ = Math.max(f_19797_, 120);
    }

    public LivingEntity shooter() {
        // Returns the owner only when it is a living entity, otherwise null.
        return m_19749_() instanceof LivingEntity l ? l : null;
    }
}
